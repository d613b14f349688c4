package com.cyvoria.eReader.business.logic;
import android.content.ContentValues;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cyvoria.eReader.BuildFlag;
import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.data.OrderBookNotificationParam;
import com.cyvoria.eReader.data.SetPushClickLogRequestParam;
import com.cyvoria.eReader.db.provider.BookDBProvider;
import com.cyvoria.eReader.manager.CommunicationsManager;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.communication.RequestType;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.server.data.ServerAPPVersion;
import com.cyvoria.eReader.server.data.ServerBannerArticlePackage;
import com.cyvoria.eReader.server.data.ServerBookInfo;
import com.cyvoria.eReader.server.data.ServerBookInfos;
import com.cyvoria.eReader.server.data.ServerBookList;
import com.cyvoria.eReader.server.data.ServerPackages;
import com.cyvoria.eReader.server.data.ServerPushItems;
import com.cyvoria.eReader.server.data.ServerRecommendArticleTypes;
import com.cyvoria.eReader.server.data.ServerRecommendArticles;
import com.cyvoria.eReader.server.data.ServerRecommendBooks;
import com.cyvoria.eReader.server.data.ServerRecommendKeyword;
import com.cyvoria.eReader.server.data.ServerSummary;
import com.cyvoria.eReader.server.data.ServerUserSeriesBook;
import com.cyvoria.eReader.server.data.ServerUserSeriesBooks;
import com.cyvoria.eReader.server.data.ServerWebArticleTypes;
import com.cyvoria.eReader.server.data.ServerWebArticles;
import com.cyvoria.eReader.util.LogUtil;
import com.cyvoria.eReader.util.events.BusProvider;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import android.database.Cursor;
import com.cyvoria.eReader.db.provider.BookMutliCmdProvider;
import com.cyvoria.eReader.db.provider.CloudUpdateProvider;
import com.cyvoria.eReader.manager.BookManager;
import com.cyvoria.eReader.server.data.ServerBannerInfo;
import com.cyvoria.eReader.server.data.ServerBannerInfos;
import com.cyvoria.eReader.server.data.ServerBuyRecommend;
import com.cyvoria.eReader.server.data.ServerBuyRecommends;
import com.cyvoria.eReader.server.data.ServerHomeBanner;
import com.cyvoria.eReader.server.data.ServerPackage;
import com.cyvoria.eReader.server.data.ServerSuggestBooks;
import com.cyvoria.eReader.server.data.ServerTickets;
import com.cyvoria.eReader.util.FileUtil;
import com.google.gson.Gson;
import com.scottyab.aescrypt.AESCrypt;
import java.io.File;
import java.io.FileOutputStream;
import java.security.GeneralSecurityException;
import java.text.SimpleDateFormat;
import com.cyvoria.eReader.db.book.data.ChapterDetail;
import com.cyvoria.eReader.db.book.data.ChapterDownloaded;
import com.cyvoria.eReader.db.book.data.ItemDetail;
import com.cyvoria.eReader.server.data.IBookInfo;
import com.cyvoria.eReader.server.data.ServerBook;
import com.cyvoria.eReader.server.data.ServerBookChapter;
import com.cyvoria.eReader.server.data.ServerChapterMask;
import com.cyvoria.eReader.server.data.ServerDefault;
import com.cyvoria.eReader.server.data.ServerPushItem;
import com.cyvoria.eReader.util.StringUtil;
import org.json.JSONObject;
import com.cyvoria.eReader.server.data.ServerBannerArticles;
import com.cyvoria.eReader.server.data.ServerChapter;
import com.cyvoria.eReader.server.data.ServerRecommendBook;
import java.util.Iterator;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Pair;
import androidx.core.app.NotificationCompat;
import com.cyvoria.eReader.MainActivityV5;
import com.cyvoria.eReader.NotificationPublisher;
import com.cyvoria.eReader.db.book.data.PushItem;
import com.cyvoria.eReader.db.book.table.PushItemTable;
import com.cyvoria.eReader.server.data.ServerArticle;
import com.cyvoria.eReader.server.data.ServerArticleType;
import com.cyvoria.eReader.server.data.ServerRecommendArticleType;
import com.cyvoria.eReader.util.TimeUtil;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyNewPushMsgEvent;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONArray;
import com.cyvoria.eReader.book.data.BookLogData;
import com.cyvoria.eReader.manager.BookLogManager;
import com.cyvoria.eReader.manager.communication.PisResultCode;
import com.cyvoria.eReader.request.feed.UploadGCMTokenRequest;
import com.cyvoria.eReader.server.data.ServerPisPreference;
import com.cyvoria.eReader.server.data.ServerPisReading;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import org.json.JSONException;
import zk.android.networking.Request;
import com.cyvoria.eReader.db.book.data.SeriesCount;
import com.cyvoria.eReader.request.feed.GetSingleBookRequestV5;
import com.cyvoria.eReader.request.pis.DeleteArticlesInteractionRequest;
import com.cyvoria.eReader.request.pis.PostArticlesInteractionRequest;
import com.cyvoria.eReader.server.data.ServerArticleInteractionList;
import com.cyvoria.eReader.server.data.ServerPkgCategory;
import com.cyvoria.eReader.server.data.ServerBookListV5;
import android.content.ContentResolver;
import com.cyvoria.eReader.StaticResource;
import com.cyvoria.eReader.data.MissionExchangeRecordRequestParam;
import com.cyvoria.eReader.server.data.ServerMissionActivities;
import com.cyvoria.eReader.server.data.ServerMissionActivitityContent;
import com.cyvoria.eReader.server.data.ServerMissionAwards;
import com.cyvoria.eReader.server.data.ServerMissionAwardsContent;
import com.cyvoria.eReader.server.data.ServerMissionExchangeRecord;
import com.cyvoria.eReader.server.data.ServerMissionExchanges;
import com.cyvoria.eReader.server.data.ServerSignInData;
import java.text.ParseException;
import java.util.Collections;
import java.util.Comparator;
import com.cyvoria.eReader.adapter.MissionExchangeAdapter;
import com.cyvoria.eReader.data.BlogCategoriesRequestParam;
import com.cyvoria.eReader.data.BlogCategoryDataRequestParam;
import com.cyvoria.eReader.data.MissionActivityAnswerDownloadListRequestParam;
import com.cyvoria.eReader.data.MissionActivityContentRequestParam;
import com.cyvoria.eReader.data.MissionActivityRequestParam;
import com.cyvoria.eReader.data.MissionActivitySearchListRequestParam;
import com.cyvoria.eReader.data.MissionAuthTokenRequestParam;
import com.cyvoria.eReader.data.MissionAwardsRequestParam;
import com.cyvoria.eReader.data.MissionDoExchangeRequestParam;
import com.cyvoria.eReader.data.MissionExchangeRequestParam;
import com.cyvoria.eReader.data.MissionOTPRequestParam;
import com.cyvoria.eReader.data.MissionPointsRequestParam;
import com.cyvoria.eReader.data.MissionSignInRequestParam;
import com.cyvoria.eReader.data.MissionTokenLogoutRequestParam;
import com.cyvoria.eReader.fragment.mission.MissionFragment;
import com.cyvoria.eReader.request.feed.GetMissionActivityRequestV5;
import com.cyvoria.eReader.request.feed.GetMissionAwardsRequestV5;
import com.cyvoria.eReader.request.feed.GetMissionExchangeRequestV5;
import com.cyvoria.eReader.request.feed.GetMissionTokenLogoutRequestV5;
import com.cyvoria.eReader.server.data.ServerAudioPkgCategory;
import com.cyvoria.eReader.server.data.ServerBlogCategories;
import com.cyvoria.eReader.server.data.ServerBlogCategoryData;
import com.cyvoria.eReader.server.data.ServerMissionActivityAnswerDownloadList;
import com.cyvoria.eReader.server.data.ServerMissionActivitySearchList;
import com.cyvoria.eReader.server.data.Audio;
import com.cyvoria.eReader.server.data.ServerAudioBookList;
import com.cyvoria.eReader.server.data.ServerAudioInfo;
import com.cyvoria.eReader.server.data.ServerListenBooklist;
import com.cyvoria.eReader.server.data.ServerOMIAEventArticle;
import com.cyvoria.eReader.util.ShePair;
import com.cyvoria.eReader.server.data.ServerHomeData;
import com.cyvoria.eReader.server.data.ServerPopular;
import android.os.Bundle;
import com.cyvoria.eReader.activity.BlogArticleReaderActivity;
import com.cyvoria.eReader.data.CookieClickLogRequestParam;
import com.cyvoria.eReader.data.HideBookDownloadLogRequestParam;
import com.cyvoria.eReader.data.IapUnSendData;
import com.cyvoria.eReader.data.UserDownloadLogRequestParam;
import com.cyvoria.eReader.fragment.blog.BlogArticleFragment;
import com.cyvoria.eReader.server.data.ServerNewRelease;
import com.cyvoria.eReader.server.data.ServerReadUsual;
import com.cyvoria.eReader.server.data.ServerSearchResult;
import com.cyvoria.eReader.server.data.ServerUserDownloadRecord;
import com.cyvoria.eReader.server.data.ServerUserDownloadRecords;
import com.cyvoria.eReader.data.AudioBookListRequestParam;
import com.cyvoria.eReader.data.AudioDownloadLogRequestParam;
import com.cyvoria.eReader.data.AudioInfoRequestParam;
import com.cyvoria.eReader.data.AudioPkgCategoryRequestParam;
import com.cyvoria.eReader.data.FamilyCheckParam;
import com.cyvoria.eReader.data.Get3DBookPicturesRequestParam;
import com.cyvoria.eReader.data.GetArDataRequestParam;
import com.cyvoria.eReader.data.GetBookSearchResultParam;
import com.cyvoria.eReader.data.GetCompanyArDataRequestParam;
import com.cyvoria.eReader.data.GetFavoriteParam;
import com.cyvoria.eReader.data.GetNewARObjZipRequestParam;
import com.cyvoria.eReader.data.GetOMIAEventArticleRecommendRequestParam;
import com.cyvoria.eReader.data.GetOMIAEventArticleRequestParam;
import com.cyvoria.eReader.data.GetRecommenderRequestParam;
import com.cyvoria.eReader.data.GetTtsAudioRequestParam;
import com.cyvoria.eReader.data.HomeModeRequestParam;
import com.cyvoria.eReader.data.ListenBooklistRequestParam;
import com.cyvoria.eReader.data.PrivacyStatementConfirmLogRequestParam;
import com.cyvoria.eReader.data.SummaryData;
import com.cyvoria.eReader.data.TokenOnlyParam;
import com.cyvoria.eReader.data.WorldBookDayUserLocationParam;
import com.cyvoria.eReader.request.feed.GetHomeDataRequest;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetMissionAuthToken;
import com.squareup.otto.Subscribe;

public class SyncDataLogic {

	private static final String LOGTAG = "SyncDataLogic";

	public static final String GET_SINGLE_BOOK_PARAM_ARBOOKSHELF = "ar_book_list";
	public static final String GET_SINGLE_BOOK_PARAM_LBS_ARBOOKSHELF = "company_ar_book_list";
	public static final String GET_SINGLE_BOOK_PARAM_NEW_HOME_FAVORITE = "new_home_favorite";

	public static final String ACTION_VIP = "vip";
	public static final String ACTION_RSS = "rss";
	public static final String ACTOIN_LIKE = "like";
	public static final String ACTOIN_LATER = "later";
	public static final String ACTOIN_READ = "read";

	public static final String UpdateIntentACTION = "APP_UPDATE_STATUS";

	/**
     * 定义当前状态是更新失败还是更新成功.
     */
    public enum AppUpdateState {
        APP_UPDATE_FAIL, //更新失败
        APP_UPDATEING,   //更新中
        APP_UPDATE_SUCCESS, //更新成功(已有最新更新)
        APP_UPDATE_TIMEOUT, //更新超時
        APP_SESSION_KEY_FAIL; //sessionKey timeout

    }

	private static SyncDataLogic syncLogic;
	private Context cxt;
    private String mAppName;
	private Map<String, AppUpdateState> APPUpdateStatus;
    private LocalBroadcastManager mLocalBroadcastManager;

	public int mPushId = -1;
	public String mPushText;

	/**
	 * Lazily created under the class lock; the singleton always uses the application context,
	 * never an activity context.
	 */
	public static synchronized SyncDataLogic getInstance() {
		if (syncLogic == null) {
			syncLogic = new SyncDataLogic(HBApplication.getAppContext());
		}
		return syncLogic;
	}

    // Interface
    public interface SyncBookListListener {
        void onSyncBookListFinish(String bookListKey, long start);
    }

	/**
     * Called from insertTrialBook with the book id once that book's rows have been written.
     */
    public interface SyncTrialBookListener {
        void onSyncBookInfoFinish(String isbn);
    }
	
	private SyncTrialBookListener syncTrialBookListener;
    private ArrayList<SyncBookListListener> syncBookListListeners = new ArrayList<SyncBookListListener>();

    public void registerSyncTrialBookListener(SyncTrialBookListener listener) {
        // Only one trial book listener is kept; registering a new one replaces the previous one.
        syncTrialBookListener = listener;
    }

    /**
     * The listener argument is ignored; whatever listener is currently registered is cleared.
     */
    public void unRegisterSyncTrialBookListener(SyncTrialBookListener listener) {
    	syncTrialBookListener = null;
    }

    private void printCallStack() {
        StackTraceElement[] stackElements = Thread.currentThread().getStackTrace();
        for (StackTraceElement tmpStrackElements : stackElements) {
            Log.d("StackTrace", tmpStrackElements.toString());
        }
    }

	private SyncDataLogic(Context context) {
		cxt = context;
		APPUpdateStatus = new HashMap<String, AppUpdateState>();
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(HBApplication.getAppContext());
        mAppName = context.getString(R.string.app_name_hami);

		// The instance registers itself on the event bus once, when it is created, and the
		// singleton is never unregistered.
		BusProvider.getInstance().register(this);
	}

	public long syncBookInfo(String bookId, boolean forceSync, boolean onlyCheckSyncBool) {
		String userId = SystemManager.getInstance().getCurrentUser();

        // With onlyCheckSyncBool set, the request is always queued and every local cache check
        // below is skipped.
        if(onlyCheckSyncBool) {
            return HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_BOOK_INFO, getLoginDeviceParam(), bookId, userId, forceSync, onlyCheckSyncBool);
        }

		if (BookLogic.getInstance().getBookInfo(userId, bookId) == null) {
			return HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_BOOK_INFO, getLoginDeviceParam(), bookId, userId, forceSync, onlyCheckSyncBool);
		} else {
	        String sDetail = BookDBManager.getInst().getBookDetailDescription(bookId);
	        String sHasAR = BookDBManager.getInst().getBookDetailHasArImages(bookId);
	        String sLastModified = BookDBManager.getInst().getBookDetailLastModifiedTime(bookId);

            int hasCover = BookDBManager.getInst().checkPDFHasChapterCover(userId, bookId);
            // A value of 2 from checkPDFHasChapterCover forces a fresh GET_BOOK_INFO even when all
            // cached detail fields are present; any other value falls through to the field checks
            // below.
            if(hasCover == 2){
                return HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_BOOK_INFO, getLoginDeviceParam(), bookId, userId, forceSync, onlyCheckSyncBool);
            }
			// The cached detail counts as missing when any of description, AR flag or
			// last-modified time is null, empty, or the literal text "null" (compared ignoring
			// case). sLastModified is only tested for null and empty, not for "null".
			if (sDetail == null || sDetail.equalsIgnoreCase("null") || sLastModified == null || "".equals(sDetail)|| "".equals(sLastModified) ||
				sHasAR == null || sHasAR.equalsIgnoreCase("null") || "".equals(sHasAR)) {
				return HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_BOOK_INFO, getLoginDeviceParam(), bookId, userId, forceSync, onlyCheckSyncBool);
			} else {
                if(!BookLogic.getInstance().isHaveBookStructure(userId, bookId)){
                    return HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_BOOK_INFO, getLoginDeviceParam(), bookId, userId, forceSync, onlyCheckSyncBool);
                } else {
                    // -1 means no task was queued because the local book info, detail fields and
                    // book structure are all present; callers must treat it as "nothing to wait
                    // for", not as a task id.
                    return -1;
                }
            }
		}
	}

    public long syncBookInfo(String bookId, boolean forceSync) {
        return syncBookInfo(bookId, forceSync, false);
    }
	public long syncBookInfo(String bookUuid) {
		return syncBookInfo(bookUuid, true, false);
	}

    public long syncOrderBookNotify(OrderBookNotificationParam param){

        return HamiBookTaskLogic.getInstance().addRequestTask(RequestType.ORDER_BOOK_NOTIFICATION, param);
    }

    public long syncCancelBookNotify(OrderBookNotificationParam param){

        return HamiBookTaskLogic.getInstance().addRequestTask(RequestType.DELETE_ORDER_BOOK_NOTIFICATION, param);
    }

	public void syncBookList(boolean clearPkg) {
		HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_ALL_BOOK_LIST, SystemManager.getInstance().getCurrentUser(), UserPreferencesManager.getInstance().getSessionId(), clearPkg);
	}

    public boolean syncBookList(Context cxt, boolean clearPkg) {
        boolean bool = false;
        // The task is queued only while a network is available; the return value tells the caller
        // whether it was queued.
        if(SystemManager.checkNetWorkState(cxt)) {
            HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_ALL_BOOK_LIST, SystemManager.getInstance().getCurrentUser(), UserPreferencesManager.getInstance().getSessionId(), clearPkg);
            bool = true;
        }

        return bool;
    }

    public boolean syncPkgBookListOnly(boolean clearPkg) {
        boolean canSync = false;
        
        // Any exception from the network check is logged and counts as no network, so no task is
        // queued and false is returned.
        try {
			canSync = SystemManager.getInstance().checkNetWorkState();
		} catch (Exception e) {
			SystemManager.dbgLog("syncPkgBookListOnly", e.toString());
		}
        
        if(canSync){
        	HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_PKG_BOOK_LIST_ONLY, SystemManager.getInstance().getCurrentUser(), UserPreferencesManager.getInstance().getSessionId(), clearPkg);
        }
        
        return canSync;
    }

	public long syncSearchKeywords(String userId) {
		// "10" is passed as a string parameter along with the keyword request.
		return HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_RECOMMEND_KEYWORD, userId, getLoginDeviceParam(), "10");
	}

	public long syncUserPackageInfo(String userId) {
		SystemManager.dbgLog(LOGTAG, "syncUserPackageInfo");
		Object[] o = { UserPreferencesManager.getInstance().getSessionId(), userId };
		return HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_MR_PACKAGE_LIST, o);
	}

	public long syncPushlist(boolean firstLogin) {

		String userId = SystemManager.getInstance().getCurrentUser();
		String lastPushTime = UserPreferencesManager.getInstance().getSessionId();


		// The session id is passed in the position of the last push time, and the flag is sent as
		// "1" or "0".
		return HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_PUSH_LIST, userId, lastPushTime, firstLogin  ? "1" : "0");
	}

	public long setPushClickLogV5(String id) {
        long genId = -1;
        String token = UserPreferencesManager.getInstance().getGCMToken();
        // The click log is sent only when a push token exists; otherwise -1 is returned. A null
        // token would throw here.
        if(!token.isEmpty()){
            String account = SystemManager.getInstance().getCurrentUser();

            Object[] o = { new SetPushClickLogRequestParam(token, id, account) };
            genId = HamiBookTaskLogic.getInstance().addRequestTask(RequestType.SET_PUSH_CLICK_LOG_V5, o);
        }
        return genId;
	}

	public long syncTrialBook(String bookId) {
		String userId = SystemManager.getInstance().getCurrentUser();
		return HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_TRAIL_BOOK, getLoginDeviceParam(), bookId, userId);
	}

	public long syncRecommendBook(String userId) {
		String lastLoginTime = UserPreferencesManager.getInstance().getSessionId();
		return HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_RECOMMEND_BOOK, getLoginDeviceParam(), userId, lastLoginTime);
	}

	public long syncRecommendArticle(String typeId) {
		String lastLoginTime = UserPreferencesManager.getInstance().getSessionId();
		return HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_RECOMMEND_ARTICLE, lastLoginTime, getLoginDeviceParam(), typeId);
	}

	public synchronized String getLastBookListUpdateTime(String sessionId) {
		String lastUpdateTime = "0";
		String bookListVersion = UserPreferencesManager.getInstance().getLastBookListVersion(UserPreferencesManager.getInstance().getAccount());
        SystemManager.dbgLog(LOGTAG, "比對書單版本，本地：" + bookListVersion + ",遠端：" + CommunicationsManager.getInstance().getBookListVersion());
		// bookListVersion is dereferenced, so the stored version must not be null; a null server
		// version just counts as a mismatch.
		if (bookListVersion.equals(CommunicationsManager.getInstance().getBookListVersion())) {
			// Matching book list versions allow a differential sync from the last update time; any
			// mismatch leaves "0" so the whole list is fetched again.
			lastUpdateTime = checkLastUpdateTime(sessionId);
			LogUtil.d(LOGTAG, "syncBookList 差異更新");
			if (SystemManager.DBG_MSG && BuildFlag.OPEN_PRINT_SYNC_BOOK_LIST_MSG) {
                Toast.makeText(cxt, "差異更新", Toast.LENGTH_SHORT).show();
			}
		} else {
			LogUtil.d(LOGTAG, "syncBookList 全部更新");
            // 重設webArticleType最後更新的時間
            UserPreferencesManager.getInstance().setWebArticleTypeLastUpdateTime(0);
            // 重設vipArticle最後更新的時間
            UserPreferencesManager.getInstance().setVipArticleTypeLastUpdateTime(0);
			if (SystemManager.DBG_MSG && BuildFlag.OPEN_PRINT_SYNC_BOOK_LIST_MSG) {
                Toast.makeText(cxt, "完整更新", Toast.LENGTH_SHORT).show();
			}
		}

		return lastUpdateTime;
	}

    public String checkLastUpdateTime(String sessionId) {
		SystemManager.dbgLog(LOGTAG, "檢查上一次更新時間");

		// Both sides are in seconds: Date.getTime() is milliseconds, so it is divided by 1000 to
		// match the stored last-update value.
		long nowDate = (new Date()).getTime() / 1000;
		// Long.valueOf throws NumberFormatException if the stored value is null or not numeric;
		// nothing here catches it.
		long lastUpdate = Long.valueOf(PersonalLogic.getInstance().getLastUpdate(sessionId)).longValue();
		
		// last update older than 30 days: request the whole list again
		if((nowDate - lastUpdate) >= 2592000){
			return "0";
		}

		
		return PersonalLogic.getInstance().getLastUpdate(sessionId);	
	}

	public void parseAppVersion(String userId, ServerAPPVersion serverAppVersionList) {
		SystemManager.dbgLog(LOGTAG, "parseAppVersion");
		if (serverAppVersionList.getResultCode().equals("0")) {
			String serverVersion = serverAppVersionList.getVersion();
			String serverBeyondCloud = serverAppVersionList.getBookListVersion();

            String serverTime  = serverAppVersionList.getServerTime();
            String articleReadLimit  = serverAppVersionList.getArticleLimit();

            try{
                // If the article limit is not a number, the exception is only printed; the server
                // time set just before it stays saved.
                UserPreferencesManager.getInstance().setAppServerTime(serverTime);
                UserPreferencesManager.getInstance().setArticleReadLimit(Integer.valueOf(articleReadLimit));
            }catch (Exception e){
                e.printStackTrace();
            }

			SystemManager.dbgLog(LOGTAG, "AppVersion get version:" + serverVersion + ",booklist:" + serverBeyondCloud);

			// The saved book list version is the one getLastBookListUpdateTime compares against
			// the local version.
			CommunicationsManager.getInstance().saveVersion(serverVersion, serverBeyondCloud);
		} else {
			SystemManager.dbgLog(LOGTAG, "AppVersion result code error:" + serverAppVersionList.getResultCode());
		}
	}

	public void parseBookInfos(ServerBookInfos serverBookInfos, String userId) {
		if (serverBookInfos.getResultCode().equals("0")) {
			insertBookInfos(serverBookInfos, userId);
		} else {
			SystemManager.dbgLog(LOGTAG, "BookInfo result code error:" + serverBookInfos.getResultCode());
		}
	}

	public void parseSummary(ServerSummary summary, String userId, String bookId) {
		if (summary.getResultCode().equals("0") && summary.getData() != null) {
			insertSummary(summary, userId, bookId);
		} else {
			SystemManager.dbgLog(LOGTAG, "BookInfo result code error:" + summary.getResultCode());
		}
	}

	public int insertSummary(ServerSummary summary, String userId, String bookId) {
		// Existing summary rows for this user and book are deleted first, so the insert replaces
		// the old rows instead of adding to them.
		clearSummary(userId, bookId);
		int result = -1;
		ArrayList<ContentValues> summaryList = new ArrayList<ContentValues>();

		if (summary.getData() != null) {
			if (summary.getData().getGuide() != null && summary.getData().getGuide().getContent() != null) {
				ContentValues summaryValue = new ContentValues();
				// Row type 0 with chapter_no "-2" holds the guide, type 1 with "-1" holds the
				// whole-book summary, and type 2 rows carry the real chapter numbers.
				summaryValue.put("type", Integer.valueOf(0));
				summaryValue.put("userId", userId);
				summaryValue.put("bookId", bookId);
				summaryValue.put("chapter_no", "-2");
				summaryValue.put("title", "");
				summaryValue.put("content", summary.getData().getGuide().getContent());
				summaryList.add(summaryValue);
			}

			if (summary.getData().getBook() != null && summary.getData().getBook().getContent() != null) {
				ContentValues summaryValue = new ContentValues();
				summaryValue.put("type", Integer.valueOf(1));
				summaryValue.put("userId", userId);
				summaryValue.put("bookId", bookId);
				summaryValue.put("chapter_no", "-1");
				summaryValue.put("title", "");
				summaryValue.put("content", summary.getData().getBook().getContent());
				summaryList.add(summaryValue);
			}

			if (summary.getData().getBook() != null && summary.getData().getBook().getChapters() != null && summary.getData().getBook().getChapters().size() > 0) {
				for (ServerSummary.Chapter chapter : summary.getData().getBook().getChapters()) {
					ContentValues summaryValue = new ContentValues();
					summaryValue.put("type", Integer.valueOf(2));
					summaryValue.put("userId", userId);
					summaryValue.put("bookId", bookId);
					summaryValue.put("chapter_no", chapter.getChapter_no());
					summaryValue.put("title", chapter.getTitle());
					summaryValue.put("content", chapter.getContent());
					summaryList.add(summaryValue);
				}
			}
		}

		// bulkInsert runs only when there is at least one row; with no rows, -1 is returned, while
		// the old rows have still been deleted.
		if (!summaryList.isEmpty()) {
			result = cxt.getContentResolver().bulkInsert(BookDBProvider.URI_Summary, summaryList.toArray(new ContentValues[summaryList.size()]));
		}

		return result;
	}

	public int clearSummary(String userId, String bookId) {
		int result = -1;

		String sWhere = "userId = ? AND bookId = ? ";
		String[] params = new String[] { userId, bookId };
		result = cxt.getContentResolver().delete(BookDBProvider.URI_Summary, sWhere, params);

		return result;
	}

	public void parseCloudBookList(String userId, ServerBookList cloudBookList) throws Exception{
		// A null list throws; a non-null list is inserted without its result code being checked.
		// The logging branch inside the else can never run because cloudBookList is always null
		// there.
		if (cloudBookList != null) {
			insertCloudBookList(cloudBookList, userId);
		}
		else{
			if (cloudBookList != null) {
				SystemManager.dbgLog(LOGTAG, "CloudBookList result code error:"+ cloudBookList.getResultCode());
			}
			
			throw new Exception("CloudBookList result code error");
		}
	}

	public void parseSearchKeywords(ServerRecommendKeyword boolSearchKeywords, String userId) {
		if (boolSearchKeywords.getResultCode().equals("0")) {
			// All stored keywords are deleted before the new ones are inserted, and only when the
			// result code is "0".
			BookDBManager.getInst().deleteAllBookSearchKeyword();
			insertSearchKeywords(boolSearchKeywords);
		} else {
			SystemManager.dbgLog(LOGTAG, "SearchKeywords result code error:" + boolSearchKeywords.getResultCode());
		}
	}

	public void parseSubscription(ServerUserSeriesBooks subscribe, String userId) {
		if (subscribe.getResultCode().equals("0")) {
			insertSubscription(subscribe.getBooks(), userId);
		} else {
			SystemManager.dbgLog(LOGTAG, "Subscription result code error:" + subscribe.getResultCode());
		}
	}

	public void parseSubscription(List<ServerUserSeriesBook> subscribes, String userId) {
		insertSubscription(subscribes, userId);
	}

	/**
	 * Synchronized so that two package list responses are not inserted at the same time.
	 */
	public synchronized void parseUserPackageInfo(ServerPackages serverPackages, String userId) {
		if (serverPackages.getResultCode().equals("0")) {
			insertUserPackageInfo(serverPackages, userId);
		} else {
			SystemManager.dbgLog(LOGTAG, "UserPackegeInfo result code error:" + serverPackages.getResultCode());
		}
	}

	public void parsePushlist(ServerPushItems serverPushItems, String userId, Class receiverClass) {
		if( serverPushItems.getResultCode().equals("0")) {
			insertPushlist(serverPushItems, userId);
			// The receiver is notified only after the push items have been inserted.
			pushReceivedSucceed(receiverClass);
		} else {
			SystemManager.dbgLog(LOGTAG, "Pushlist result code error:" + serverPushItems.getResultCode());
		}
	}

	public void parseTrialBook(ServerBookInfos serverBookInfos, String bookId) {
		if (serverBookInfos.getResultCode().equals("0")) {
			// Only the first book in the response is used; an empty list makes get(0) throw.
			insertTrialBook(serverBookInfos.getBooks().get(0), bookId);
		} else {
			SystemManager.dbgLog(LOGTAG, "TrialBook result code error:" + serverBookInfos.getResultCode());
		}
	}

	public void parseRecommendArticle(ServerRecommendArticles articles, String userId, String typeIndex) {
		if (articles.getResultCode().equals("0")) {
			String lastSelectedId = UserPreferencesManager.getInstance().getVipArticleLastSelectedTypeId();

			if(lastSelectedId.equals("-1")){
				//第一次執行
				UserPreferencesManager.getInstance().setVipArticleLastSelectedTypeId(typeIndex);
			}
			else{
				// A request made with type "-1" is taken to mean the previously selected type, so
				// its results are stored under that selection.
				if(typeIndex.equals("-1") && !typeIndex.equals(lastSelectedId)){
					typeIndex = lastSelectedId;
				}
			}

			// Results are stored only on the first run, or when the type matches the last selected
			// type; responses for any other type are dropped.
			if(!lastSelectedId.equals("-1") && !typeIndex.equals(lastSelectedId)){
				// nothing to do.
			}
			else{
				insertRecommendArticle(articles, userId);
			}
		} else {
			SystemManager.dbgLog(LOGTAG, "RecommendArticle result code error:" + articles.getResultCode());
		}
	}

	public void parseBannerArticlePackage(ServerBannerArticlePackage sbap, String userId) {
		// This response type reports success as code "200", unlike the "0" result code the other
		// parsers check.
		if (sbap.getCode().equals(String.valueOf(200))) {
			insertBannerArticlePackage(sbap, userId);
		} else {
			SystemManager.dbgLog(LOGTAG, "RecommendArticle result code error:" + sbap.getCode());
		}
	}

	public void parseRecommendArticle(ServerRecommendArticles articles, String userId) {
		if (articles.getResultCode().equals("0")) {
			insertRecommendArticle(articles, userId);
		}
	}

	public void parseRecommendArticleTypes(ServerRecommendArticleTypes ServerRecommendArticleTypes) {
		if (ServerRecommendArticleTypes.getResultCode().equals("0")) {
			insertRecommendArticlesCategories(ServerRecommendArticleTypes);
		} else {
			SystemManager.dbgLog(LOGTAG, "RecommendArticleTypes result code error:" + ServerRecommendArticleTypes.getResultCode());
		}
	}

	public void parseWebArticle(ServerWebArticles articles, String userId, String typeId) {
		if (articles.getResultCode().equals("0")) {
			String lastSelectedId = UserPreferencesManager.getInstance().getWebArticleLastSelectedTypeId();
			// Only the type the user last selected is written, so a late response for a type the
			// user has already left is ignored.
			if (typeId.equals(lastSelectedId)) {
				insertWebArticles(articles, userId);
			}
		} else {
			SystemManager.dbgLog(LOGTAG, "WebArticle result code error:" + articles.getResultCode());
		}
	}

	public void parseWebArticleTypes(ServerWebArticleTypes webArticleTypes) {
		if (webArticleTypes.getResultCode().equals("0")) {
			insertWebArticlesCategories(webArticleTypes);
		} else {
			SystemManager.dbgLog(LOGTAG, "WebArticleTypes result code error:" + webArticleTypes.getResultCode());
		}
	}

	public void parseRecommendBook(ServerRecommendBooks recommendBooks, String userId) {
		// Every recommended book is marked unavailable before the result code is checked, so a
		// failed response leaves none shown as available.
		BookDBManager.getInst().updateRecommendBookAvailable(userId, "0");
		if (recommendBooks.getResultCode().equals("0")) {
			insertRecommendBook(recommendBooks, userId);
		} else {
			SystemManager.dbgLog(LOGTAG, "RecommendBook result code error:" + recommendBooks.getResultCode());
		}
	}

    /**
     * 解析banner资讯，并插入到数据库
     * @param serverBannerInfos
     * @param userId 当前用户
     */
    public void parseBannerInfo(ServerBannerInfos serverBannerInfos,String userId){
        // Only result code "0" is treated as success. Any other code is logged and the stored
        // banners are left untouched.
        if(serverBannerInfos.getResultCode().equals("0")){
            insertBannerInfo(serverBannerInfos,userId);
        }else{
            SystemManager.dbgLog(LOGTAG, "get banner data code error:" + serverBannerInfos.getResultCode());
        }
    }

    /**
     * 解析buyrecommend，并插入到数据库
     * @param serverBuyRecommends
     * @param userId 当前用户
     */
    public void parseBuyRecommend(ServerBuyRecommends serverBuyRecommends,String userId){
        // A non-"0" code leaves the existing buy recommendations in place, since only
        // insertBuyRecommend deletes them.
        if(serverBuyRecommends.getResultCode().equals("0")){
            insertBuyRecommend(serverBuyRecommends,userId);
        }else{
            SystemManager.dbgLog(LOGTAG, "get buyrecommend data code error:" + serverBuyRecommends.getResultCode());
        }
    }

    /**
     * 解析猜你喜欢,并插入数据库
     * @param sugBooks
     * @param userId 当前用户
     * @param packageId 套餐ID
     */
    public void parseSuggestBook(ServerSuggestBooks sugBooks,String userId,String packageId){
        // A non-"0" code skips the write, so the previously stored suggestions remain.
        if(sugBooks.getResultCode().equals("0")){
            insertBookListV5(null,sugBooks, userId,packageId, false);
        }else{
            SystemManager.dbgLog(LOGTAG, "get suggestbook data code error:" + sugBooks.getResultCode());
        }
    }

    /**  将搜索推荐关键字全表替换至数据库
     * @param keyword
     */
    private void insertSearchKeywords(ServerRecommendKeyword keyword) {
        if(keyword != null && keyword.getBooks() != null && keyword.getBooks().size() > 0) {
            //将搜索关键字实体类数据 转换成ContentValues，并封装到map中
            HashMap<String,ContentValues> m = new HashMap<String,ContentValues>();
            ContentValues sv = null;
            for(String ks : keyword.getBooks()) {
                sv = new ContentValues();
                sv.put("keyword", ks);

                // Keying by the keyword drops duplicates. HashMap iteration order is not the
                // server order, so the order of the inserted rows is unspecified.
                m.put(ks, sv);
            }

            if(m.size() > 0) {
                ContentValues[] valueList = new ContentValues[m.size()];
                m.values().toArray(valueList);
                // This URI deletes the existing keywords and inserts the new set. A null or empty
                // keyword list never reaches it, so the old keywords are kept.
                cxt.getContentResolver().bulkInsert(CloudUpdateProvider.URI_DeleteAndInsert_BookSearch, valueList);
                cxt.getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetRecommendKeyword, null);
            }
        }
    }

    /** 输出用户的package到text的log，for分析issue
     */
    private void debugLogPackage(ServerPackages pkgs, String userId) {

        FileOutputStream os = null;

        try {
            // "kk" gives hours 1 to 24, so midnight is written as 24 rather than 00.
            String now = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss").format(System.currentTimeMillis());

            // The millisecond timestamp in the name gives each dump its own file, so repeated
            // calls don't overwrite earlier logs.
            String fileName = BookManager.getInstance().getSDCardPath() + "/package_" + System.currentTimeMillis() + ".txt";
            os = new FileOutputStream(new File(fileName));

            os.write((now + "\n").getBytes());

            os.write((userId + "\n").getBytes());



            Gson gson = new Gson();
            String json = gson.toJson(pkgs);

            os.write(json.getBytes());

            os.flush();

        }  catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closing in finally releases the stream even when a write throws. The exception is
            // only printed.
            FileUtil.safeClose(os);
        }

    }


    /* ************************************************ 用户pkg，start ************************************************ */
    /**
     * 将服务器返回的用户套餐写入数据库
     *
     * @param serverPkgs
     * @param userId
     */
    private void insertUserPackageInfo(ServerPackages serverPkgs, String userId) {

        String enrypthEmail = UserPreferencesManager.getInstance().getEmail();
        long starttime = System.currentTimeMillis();
        if(serverPkgs != null && serverPkgs.getPackages() != null && serverPkgs.getPackages().size() > 0) {
            //判断用户是否有申租历史（是否为第一次申租）
            UserPreferencesManager.getInstance().setIsExistRentHistory(userId,serverPkgs.isRentHistory);

            HashMap<String, ContentValues> map = new HashMap<String, ContentValues>();
            HashMap<String,ContentValues> mapPainfo = new HashMap<String,ContentValues>();
            HashMap<String,ContentValues> mapTicketsPlaninfo = new HashMap<String,ContentValues>();
            // 1.先取出原本的cloudOrder中的packageId、type
            Cursor orderC = BookDBManager.getInst().getUserPackageHistory(userId);
            HashMap<String,String> serOrderMap = new HashMap<String,String>();
            HashMap<String,String> cliOrderMap = new HashMap<String,String>();
            List<String> newRentPackageIds = new ArrayList<String>();

            //每次将用户preferences中的有自动申领优惠拟真套餐pkgId清空
            UserPreferencesManager.getInstance().setPrefUserHasVirtualPkg(userId, "");
            // When the history cursor is null, neither map is filled. The comparison loops below
            // then find no change, the book list version is not reset, and no package is marked as
            // newly rented.
            if(orderC != null) {
                // 服务器中所有的packageid和type
                for (ServerPackage po : serverPkgs.getPackages()) {
                    String key = po.getPkgid();
                    // A server id that starts with "PKG_10001_" is stored in preferences in full
                    // but collapsed to "PKG_10001" as the map key, so it lines up with the
                    // packageId written to cloudPackages further down. If several packages match,
                    // the last one in server order is the one left in preferences.
                    if (key.contains("PKG_10001_")) {//判断服务器返回的pkg是否包含自动申领优惠拟真套餐ID字段，有则写入preferences
                        UserPreferencesManager.getInstance().setPrefUserHasVirtualPkg(userId, key);
                        key = "PKG_10001";
                    }else if(key.equalsIgnoreCase("PKG_10001")){
                        UserPreferencesManager.getInstance().setPrefUserHasVirtualPkg(userId, "");
                    }
                    serOrderMap.put(key, po.getType());
                }

                // 本地资料表中的packageid和type
                for (orderC.moveToPosition(-1); orderC.moveToNext(); ) {
                    String serPkgId = orderC.getString(orderC.getColumnIndexOrThrow("packageId"));
                    String type = orderC.getString(orderC.getColumnIndexOrThrow("type"));
                    cliOrderMap.put(serPkgId, type);
                    int isNewRentPkg  = orderC.getInt(orderC.getColumnIndexOrThrow("isNewRentPkg"));

                    //记录本地标记为新申租的packageId
                    if (isNewRentPkg == 1){
                        newRentPackageIds.add(serPkgId);
                    }
                }

                orderC.close();
                orderC = null;
            }

            //判断本地资料表中的packageid和type，只要packageid、type是有异动(申租状态)的就要执行整个快取清空工作
            for (String serPkgId: cliOrderMap.keySet()) {
                String pkgType = cliOrderMap.get(serPkgId);
                // 申租过期
                if ("rent".equals(pkgType) && !serOrderMap.containsKey(serPkgId)) {
                    LogUtil.i(getClass().getSimpleName(), "申租狀態變動(退租) 需完整更新" +" user:"+userId+" packageId:" +serPkgId);
                    // 清空快取
                    UserPreferencesManager.getInstance().saveBookListVersion(SystemManager.getInstance().getCurrentUser(), "");
                    BookDBManager.getInst().updateCloudOrderDetialOrderTime(userId, serPkgId);

                } else if (serOrderMap.containsKey(serPkgId)) {
                    String serType = serOrderMap.get(serPkgId);
                    // A package whose type changed is added to newRentPackageIds whatever its new
                    // type is. So a change away from "rent" also gets isNewRentPkg = 1.
                    if (!serType.equals(cliOrderMap.get(serPkgId))) {
                        // 清空快取
                        LogUtil.i(getClass().getSimpleName(), "申租狀態變動(申租) 需完整更新" +" user:"+userId+" packageId:" +serPkgId);
                        UserPreferencesManager.getInstance().saveBookListVersion(SystemManager.getInstance().getCurrentUser(), "");
                        newRentPackageIds.add(serPkgId);
                    }
                }
            }

            // 新申的packageid
            for (String serPkgId : serOrderMap.keySet()) {
                // A package the server has and the local table lacks always resets the cache. Only
                // "rent" packages are flagged as newly rented.
                if (!cliOrderMap.containsKey(serPkgId)) {
                    UserPreferencesManager.getInstance().saveBookListVersion(SystemManager.getInstance().getCurrentUser(), "");
                    LogUtil.i(getClass().getSimpleName(), "申租狀態變動(新申租) 需完整更新" + " user:"+userId+" packageId:" +serPkgId);
                    if(serOrderMap.get(serPkgId).equalsIgnoreCase("rent")){
                        newRentPackageIds.add(serPkgId);
                    }
                }
            }

            for(ServerPackage p : serverPkgs.getPackages()) {
                ContentValues initialValues = new ContentValues();
                initialValues.put("userId", userId);

                //服务器返回的pkg在自动申领拟真套餐ID的情况下，写入cloudPackages表的packageId写成自动申领拟真套餐ID：PKG_10001
                String type = p.getType();
                if(type != null && type.equals("rent")) {
                    // Only the exact type "rent" counts as available. Any other or null type
                    // stores 0.
                    initialValues.put("available", 1);
                }else {
                    initialValues.put("available", 0);
                }

                String packageId = p.getPkgid();
                if(packageId.contains("PKG_10001_")){
                    packageId = "PKG_10001";
                }
                initialValues.put("packageId", packageId);
                initialValues.put("type", p.getType());
                initialValues.put("item_type", p.getItem_type());
                initialValues.put("startDate", p.getStartdate_t());
                initialValues.put("endDate", p.getEnddate_t());
                initialValues.put("lastDate", p.getLastdate_t());
                try {
                    // If encryption throws, the email column is simply left out and the row is
                    // still written.
                    initialValues.put("email", AESCrypt.encrypt("EMAIL_ENCRYPTION_PASSWORD", enrypthEmail));
                } catch (GeneralSecurityException e) {
                    e.printStackTrace();
                }

                //判断申租的方案是否为7天以内的试用期
                String startDateTimeStr = p.getStartdate_t();
                String endDateTimeStr = p.getEnddate_t();
                // The check reads `type` directly, so it assumes every package has a type.
                // Non-numeric dates make Long.valueOf throw NumberFormatException.
                if (type.equalsIgnoreCase("rent")&&startDateTimeStr!= null && startDateTimeStr.length()>0 && endDateTimeStr != null && endDateTimeStr.length()>0) {
                    long startDateTime = Long.valueOf(startDateTimeStr);
                    long endDateTime = Long.valueOf(endDateTimeStr);
                    //7天或再少
                    if (endDateTime - startDateTime <= 7 * 24 * 60 * 60) {
                        UserPreferencesManager.getInstance().setIs7DaysEvaluationUser(SystemManager.getInstance().getCurrentUser(), true);
                    }else{
                        UserPreferencesManager.getInstance().setIs7DaysEvaluationUser(SystemManager.getInstance().getCurrentUser(), false);
                    }
                }

                //判断是服务器返回的申租套餐是否为新申租套餐,是更新数据库字段(是，是新申租 否，不是新申租)
                boolean isFound = false;
                if(newRentPackageIds.size() > 0){
                    for(String packageId_stored: newRentPackageIds){
                        // Matching is case-insensitive, and it uses the collapsed packageId, so a
                        // "PKG_10001_" package matches an entry stored as "PKG_10001".
                        if(packageId_stored.equalsIgnoreCase(packageId)){
                            isFound = true;
                            break;
                        }
                    }

                }
                if(isFound){
                    initialValues.put("isNewRentPkg", 1);
                }else{
                    initialValues.put("isNewRentPkg", 0);
                }

                if ("true".equals(p.getShow_subcategory())){
                    initialValues.put("showSubCategory", 1);
                } else {
                    initialValues.put("showSubCategory", 0);
                }

                if ("true".equals(p.getShow_publish_time())){
                    initialValues.put("showPublishTime", 1);
                } else {
                    initialValues.put("showPublishTime", 0);
                }

                // The same last_time_bought_book and days_show_new_book values from the response
                // are copied into every package row.
                initialValues.put("last_time_bought_book", serverPkgs.last_time_bought_book);
                initialValues.put("days_show_new_book", serverPkgs.days_show_new_book);
                //对应到不同的servicePlan
                map.put(packageId, initialValues);


                //packageInfo
                ContentValues values_ = new ContentValues();
                values_.put("packageId", packageId);
                values_.put("packageName", p.getPkg_name());
                values_.put("planId", p.getPlanid());
                values_.put("planName", p.getPlan_name());
                values_.put("mainTitle", p.getMain_title());
                values_.put("subTitle", p.getSub_title());
                values_.put("backgroundPhone", p.getBackground_phone());
                values_.put("backgroundPad", p.getBackground_pad());
                mapPainfo.put(packageId,values_);

                //如果有isFamily字段代表是家庭方案，可进行家庭分享
                if (p.getIsFamily()) {
                    UserPreferencesManager.getInstance().setIsFamily(userId, p.getIsFamily());//如果是家庭套餐就会有familyid
                    UserPreferencesManager.getInstance().setFamilyId(userId, p.getFamilyId());
                } else {//如果不是家庭套餐就设置为false,并把familyId置为空
                    UserPreferencesManager.getInstance().setIsFamily(userId, false);
                    String familyId = p.getFamilyId();
                    UserPreferencesManager.getInstance().setFamilyId(userId, familyId == null ? "" : familyId);
                }



            }

            // 套餐的体验券(以userId、planId为键)
            ServerTickets serverTickets = serverPkgs.getTickets();
            if (serverTickets != null) {

                List<ServerTickets.Exp> tickets = serverTickets.getExp();
                if (tickets != null && tickets.size() > 0) {
                    for (int i = 0; i < tickets.size(); i++) {
                        ServerTickets.Exp ticket = tickets.get(i);
                        ContentValues values = new ContentValues();
                        values.put("userId", userId);
                        values.put("packageId", ticket.getPkg_id());
                        values.put("planId", ticket.getPlan_id());
                        values.put("planName", ticket.getPlan_name());
                        // The key is userId + "_" + planId, so tickets that share a plan collapse
                        // into the last one. Its packageId and planName win.
                        mapTicketsPlaninfo.put(userId + "_" + ticket.getPlan_id(), values);
                    }
                }
            }

            // Package info is written before the user package rows. Both maps hold one entry per
            // collapsed packageId.
            if (mapPainfo.size() > 0) {
                ContentValues[] valueList = new ContentValues[mapPainfo.size()] ;
                mapPainfo.values().toArray(valueList) ;
                cxt.getContentResolver().bulkInsert(CloudUpdateProvider.URI_InsertOrUpdate_Package, valueList) ;
            }

            if (map.size() > 0) {
                ContentValues[] valueList = new ContentValues[map.size()] ;
                map.values().toArray(valueList) ;

                //更新，将当前登录用户的所有申租的packageId状态清零
                BookDBManager.getInst().updateUserAllPkgUnRent(userId);

                cxt.getContentResolver().bulkInsert(CloudUpdateProvider.URI_InsertOrUpdate_UserPKG, valueList);
            }

            if(mapTicketsPlaninfo.size()>0){
                ContentValues[] valueList = new ContentValues[mapTicketsPlaninfo.size()];
                mapTicketsPlaninfo.values().toArray(valueList);
                cxt.getContentResolver().bulkInsert(CloudUpdateProvider.URI_DeleteAndInsert_Tickets, valueList);
            } else {
                // An empty or missing ticket list removes all of this user's tickets, so the local
                // table matches the server.
                BookDBManager.getInst().deleteTicketsByUser(userId);
            }


            // This is notified once after all tables are written, so bookshelf filters see
            // packages and tickets that agree with each other.
            cxt.getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetBookshelfUserFilterPackage, null);

            newRentPackageIds.clear();
            long usetime = System.currentTimeMillis() - starttime;
            SystemManager.dbgLog(LOGTAG, "UserPackageInfo execute time =" + usetime + "ms");
        }
    }
    /* ************************************************ 用户pkg，end ************************************************ */

    /* ************************************************ 追踪系列start ************************************************ */
    private void insertSubscription(List<ServerUserSeriesBook> userSeriesBooks,String userId) {
        long starttime = System.currentTimeMillis();
        // Old subscriptions are deleted before the new ones are built. An empty server list
        // therefore leaves the table empty, and no change is notified for that case.
        BookDBManager.getInst().deleteAllSubscription(userId);
        List<ContentValues> valuesList = new ArrayList<ContentValues>();

        for (ServerUserSeriesBook userSeriesbookList : userSeriesBooks) {
            ContentValues values = new ContentValues();
            values.put("userId", userId);
            values.put("bookId", userSeriesbookList.getBook_id());
            values.put("bookISBN", userSeriesbookList.getISBN());
            values.put("type", userSeriesbookList.getType());
            values.put("createDate", userSeriesbookList.getCreateDate());
            values.put("article_id", userSeriesbookList.getArticle_id());
            values.put("uniqueId", userSeriesbookList.getUniqueId());
            values.put("originBookID", userSeriesbookList.originBookID);
            valuesList.add(values);
        }
        if (valuesList.size() > 0) {
            ContentValues[] cvs = new ContentValues[valuesList.size()];
            valuesList.toArray(cvs);
            cxt.getContentResolver().bulkInsert(BookDBProvider.URI_Subscription, cvs);
            cxt.getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetTrackBooks, null);
            cxt.getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetTrackSeriesBooks, null);
            cxt.getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetTrackBooksCount, null);
            cxt.getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetSubFilterCategories, null);
        }
        long usetime = System.currentTimeMillis() - starttime;
        SystemManager.dbgLog(LOGTAG, "UserSeriesBooks execute time =" + usetime + "ms");
    }
    /* ************************************************ 追踪系列end ************************************************ */


    /* ************************************************ 推荐购买start ************************************************ */
    private void insertBuyRecommend(ServerBuyRecommends serverBuyRecommends, String userId) {

        if(serverBuyRecommends!=null){
            //做全表更新
            BookDBManager.getInst().deleteAllBuyRecommend(userId);

            if(serverBuyRecommends.getData() == null || serverBuyRecommends.getData().size() <=0){ //服务器数据为0, 本地数据更新
                cxt.getContentResolver().notifyChange(BookDBProvider.URI_BuyRecommendBook, null);
                return;
            }else{
            List<ContentValues> valuesList = new ArrayList<ContentValues>();
            for (ServerBuyRecommend s : serverBuyRecommends.getData()) {
                ContentValues values_ = new ContentValues();
                values_.put("userId", userId);
                values_.put("data_id", s.getId());
                values_.put("book_id", s.getBook_id());
                values_.put("book_name", s.getBook_name());
                values_.put("book_author", s.getBook_author());
                values_.put("pc_link", s.getPc_link());
                values_.put("platform", s.getPlatform());
                values_.put("start_time", s.getStart_time());
                values_.put("end_time", s.getEnd_time());
                values_.put("book_cover_larage", s.getBook_cover_large());
                values_.put("device", s.getDevice());
                values_.put("active", s.getActive());

                valuesList.add(values_);
            }
            if (valuesList.size() > 0) {
                ContentValues[] cvs = new ContentValues[valuesList.size()];
                valuesList.toArray(cvs);
                cxt.getContentResolver().bulkInsert(BookDBProvider.URI_BuyRecommendBook, cvs);
            }
            }
        }
    }
    /* start 会员 首页Banner图*/
    public void parseHomeBanner(List<ServerHomeBanner> banners,String userId,String packageId) {
        //当获取不到广告时为空，不需要处理 ，保持原状
        if (banners != null && banners.size() != 0) {
            //全表刷新
            BookDBManager.getInst().deleteAllHomeBanner(userId,packageId);
            List<ContentValues> valuesList = new ArrayList<ContentValues>();
            for (ServerHomeBanner ad : banners) {
                ContentValues values_ = new ContentValues();
                values_.put("userId", userId);
                values_.put("packageId", packageId);
                values_.put("dataId", ad.id);
                values_.put("title",ad.title);
                values_.put("pic",ad.image);
                values_.put("url",ad.url);
                values_.put("device",ad.device);
                valuesList.add(values_);
            }
            if (valuesList.size() > 0) {
                ContentValues[] cvs = new ContentValues[valuesList.size()];
                valuesList.toArray(cvs);
                cxt.getContentResolver().bulkInsert(BookDBProvider.URI_HomeBanner, cvs);
            }
        }

    }
    private void insertBannerInfo(ServerBannerInfos serverBannerInfos,String userId) {
        long now = System.currentTimeMillis()/1000;
        // With no banner data, the old banner rows are kept, because the delete happens only
        // inside this branch.
        if(serverBannerInfos!=null && serverBannerInfos.getData()!=null && serverBannerInfos.getData().size()>0){
            //做全表更新
            BookDBManager.getInst().deleteAllBannerInfo(userId);
            List<ContentValues> valuesList = new ArrayList<ContentValues>();
            for (ServerBannerInfo s : serverBannerInfos.getData()) {
                ContentValues values_ = new ContentValues();
                values_.put("userId", userId);
                values_.put("dataId", s.getId());
                values_.put("title", s.getTitle());
                values_.put("pic", s.getPic());
                values_.put("url", s.getUrl());
                values_.put("device", s.getDevice());
                values_.put("priority", s.getPriority());
                values_.put("startTime", s.getStart_time());
                values_.put("endTime", s.getEnd_time());
                values_.put("type", s.getType());
                values_.put("platform", s.getPlatform());

                valuesList.add(values_);
            }
            if (valuesList.size() > 0) {
                ContentValues[] cvs = new ContentValues[valuesList.size()];
                valuesList.toArray(cvs);
                cxt.getContentResolver().bulkInsert(BookDBProvider.URI_BannerInfo, cvs);
            }
        }
    }
    

    private void insertPushlist(ServerPushItems pushlist,String userId)
    {
        long start = System.currentTimeMillis();

        // A null list or an empty message list writes nothing and logs nothing.
        if (pushlist == null || pushlist.getPushMessage() == null || pushlist.getPushMessage().size() <= 0)
        {
            return;
        }
        
        List<ContentValues> pushValues = new ArrayList<ContentValues>();
        
        List<String> packageList = new ArrayList<String>();
        
        // These are the package ids the user owns, used below to filter typed pushes. Rows without
        // a packageId column are skipped. The cursor is closed only after it has been read
        // completely.
        Cursor c = BookDBManager.getInst().getUserAllPackageOnId(userId);
        if(c != null)
        {        
            if (c.moveToFirst())
            {
                do
                {
                    int packageIndex = c.getColumnIndex("packageId"); 
                    if (packageIndex > -1)
                    {
                        packageList.add(c.getString(packageIndex));
                    }
                    
                }while(c.moveToNext());
            }
            
            c.close();
        }
        
        boolean isShowAll = false;
        // Trial users see the "0" audience and are hidden from the "1" audience.
        if(PersonalLogic.getInstance().isTrialUser())
        {
            //试用用户
            isShowAll = true;
        }
    
        for (ServerPushItem item:pushlist.getPushMessage())
        {
            long pushTime = 0;

            try
            {
                pushTime = Long.parseLong(item.push_time);
            }
            catch (NumberFormatException e)
            {
                e.printStackTrace();
            }
            long firstStartAppTime = UserPreferencesManager.getInstance().getFirstStartAppTime();// in milliseconds
            // push_time is compared in seconds and the first-start time is stored in milliseconds,
            // hence the division. For example, a first start at 1,500,000,000,000 ms becomes
            // 1,500,000,000 s. An unparsable push_time leaves pushTime at 0, so that item is
            // skipped whenever the first start is at least one second after the epoch.
            if (pushTime > (firstStartAppTime / 1000))
            {
                ContentValues cv = new ContentValues();
                cv.put("pushId",item.id);
                cv.put("title", item.title);
                cv.put("push_time", item.push_time);
                cv.put("data", item.data);
                cv.put("content", item.content);
                cv.put("userId",userId);
                
                // rent_status picks the audience. "0" items reach only trial users, "1" items only
                // non-trial users, and "2" items everyone. Items from those three cases then go on
                // to the push_type mapping below.
                if ("0".equals(item.rent_status))
                {
                    //普通公版用户
                    if(!isShowAll)
                    {
                        continue;
                    }
                }
                else if ("1".equals(item.rent_status))
                {
                    //付费用户
                    if(isShowAll)
                    {
                        continue;
                    }
                }
                else if ("2".equals(item.rent_status))
                {
                    //全部显示
                }
                else if(item.type!=null && !"".equals(item.type))
                {
                    String type =item.type;
                    // Any type containing "pkg_10001_", in any letter case, collapses to the
                    // single key "PKG_10001". That key always takes the else branch below, so such
                    // items are always added.
                    if(type.toLowerCase().contains("pkg_10001_"))//目前只考虑时光里的情况
                    {
                        type = "PKG_10001";
                    }
                    // A type is accepted when the user owns that package or it is the collapsed
                    // key. Otherwise only the literal types "url" and "blog" get through.
                    if(!packageList.contains(type)&&!type.contains("PKG_10001"))
                    {
                        if("url".equals(type))
                        {
                            
                            pushValues.add(cv);
                        }
                        else if("blog".equals(type))
                        {
                            pushValues.add(cv);
                        }                        
                        continue;
                    }
                    else
                    {
                        pushValues.add(cv);
                        continue;
                    }
                }                
                else
                {
                    continue;//当文字类型为空，且没有控制属性，则过滤此广播
                }
                // push_type sets the stored "type": "2" gives book, "1" gives url, "0" gives the
                // item's pkg_id, "3" gives blog and "4" gives omia. Any other value, or null,
                // drops the item even after it passed the rent_status filter.
                if(item.push_type!=null && "2".equals(item.push_type))
                {
                    cv.put("type", "book");
                    pushValues.add(cv);
                }
                else if(item.push_type!=null && "1".equals(item.push_type))
                {
                    cv.put("type", "url");
                    pushValues.add(cv);
                }
                else if(item.push_type!=null && "0".equals(item.push_type))
                {
                    cv.put("type", item.pkg_id);
                    pushValues.add(cv);
                }
                else if(item.push_type!=null && "3".equals(item.push_type))
                {
                    cv.put("type", "blog");
                    pushValues.add(cv);
                }
                else if(item.push_type!=null && "4".equals(item.push_type))
                {
                    cv.put("type", "omia");
                    pushValues.add(cv);
                }
            }
        }
        
        // bulkInsert runs only when at least one item survived the filters.
        if(pushValues.size()>0)
        {
            ContentValues[] cvArray = new ContentValues[pushValues.size()];
            pushValues.toArray(cvArray);
            cxt.getContentResolver().bulkInsert(CloudUpdateProvider.URI_InsertOrUpdate_PushItem,
                    cvArray);
        }  
        
        SystemManager.dbgLog(LOGTAG, "Pushlist execute time ="
                + (System.currentTimeMillis() - start) + "ms");
    }

    /**
     * This writes masks, description and AR flag every time. It builds the chapter, download and
     * item structure only when that structure is missing, or when checkPDFHasChapterCover reports
     * 2.
     */
    private void insertBookInfo(IBookInfo serverBook,String userId)
    {
        String bookId = serverBook.getBook_id();
        String description = serverBook.getDesc();
        String has_ar_images = serverBook.getHas_ar_images();
        String modified_date_t = serverBook.getModified_date_t();
        int format = -1;
        if(serverBook.getFormat()!=null && !"".equals(serverBook.getFormat()))
        {
            // A non-empty format that is not an integer throws NumberFormatException here. A
            // missing format stays -1 and takes the per-chapter path.
            format = Integer.valueOf(serverBook.getFormat());
        }
        
        List<ServerChapterMask> serverMask = serverBook.getChapter_mask();
        if (serverMask != null && serverMask.size() > 0)
        {
            // 处理书籍本地配置信息 - 书籍掩码
            HashMap<String, ContentValues> valueMap = new HashMap<String, ContentValues>();
            for (ServerChapterMask mask : serverMask)
            {
                ContentValues cv = new ContentValues();
                cv.put("bookId", bookId);
                cv.put("chapter", mask.getChapter_order());
                cv.put("availableTime", mask.getAvailable_time_t());
                // Masks are keyed by chapter order, so a duplicate order keeps the last mask seen.
                valueMap.put(mask.getChapter_order(), cv);
            }
            if(valueMap.size() > 0)
            {
                ContentValues[] values = new ContentValues[valueMap.size()];
                valueMap.values().toArray(values);
                cxt.getContentResolver().bulkInsert(
                        CloudUpdateProvider.URI_DeleteAndInsert_BookMask, values);
            }
        }

        // 更新Book Description 、 modified_date 、 是否含有我的AR

        String modified_date = BookDBManager.getInst().getBookDetailLastModifiedTime(bookId);
        String detail_modified_time ;
        if(modified_date == null || "".equals(modified_date))
        {
            detail_modified_time = null; // 为了保证两次都比较，在前一次为null时，无论后台说的时间是多少，都为不同
        }
        else 
        {
            detail_modified_time = modified_date_t;
            if("".equals(detail_modified_time))
            {
                detail_modified_time = null;
            }
        }
        BookDBManager.getInst().updateBookDetailDescription(bookId, description, modified_date_t);

        // Null, empty or the literal text "null" are all stored as "0".
        if(has_ar_images == null || has_ar_images.equalsIgnoreCase("null") || has_ar_images.length() == 0)
        {
            has_ar_images = "0";
        }
        BookDBManager.getInst().updateBookDetailHasArImages(bookId, has_ar_images);

        // 此处需要对本地数据进行分册处理
        ArrayList<ChapterDownloaded> cdValueList = new ArrayList<ChapterDownloaded>();
        ArrayList<ChapterDetail> cdetailList = new ArrayList<ChapterDetail>();
        ArrayList<ItemDetail> idetailList = new ArrayList<ItemDetail>();
         
        int pdfHasCover = BookDBManager.getInst().checkPDFHasChapterCover(userId, bookId);
        // This returns after the description, mask and AR updates have already run. Only the
        // structure rebuild is skipped.
        if (BookDBManager.getInst().isHaveBookStructure(userId,bookId) && pdfHasCover != 2)
        {
            // 已经存在，且如果为PDF书籍，新的处理逻辑是在解析章节信息是填入章节pdfImg。
            return;
        }
        
        // Formats 1, 2 and 3 are stored as one whole-book entry. The book id doubles as chapter,
        // item and file id, and -1 marks chapter, page and rank as "not per chapter".
        if(format == BookDBManager.BOOK_FORMAT_FAKEPDF ||format == BookDBManager.BOOK_FORMAT_TPDF ||format == BookDBManager.BOOK_FORMAT_CMC)
        {
            ChapterDownloaded cdValue = new ChapterDownloaded();
            cdValue.userId = userId;
            cdValue.bookId = bookId;
            cdValue.chapterId = bookId;
            cdValue.chapter = -1;
            cdValue.BDId = userId + "_" + bookId;
            cdValueList.add(cdValue);
            
            ChapterDetail cdetail = new ChapterDetail();
            cdetail.bookId = bookId;
            cdetail.chapterId = bookId;
            cdetail.chapter = -1;
            cdetail.name = "";
            cdetailList.add(cdetail);

            ItemDetail idetail = new ItemDetail();
            idetail.chapterId = bookId;
            idetail.bookId = bookId;
            idetail.itemId = bookId;
            idetail.fileName = bookId;
            idetail.urlFileName = "";
            idetail.pageNo =  -1;
            idetail.chapter = -1;
            idetail.rank = -1;
            idetailList.add(idetail);
        }
        else
        {
            List<ServerBookChapter> chapterList = serverBook.getBook_chapter();
            if (chapterList != null && chapterList.size() > 0)
            {
                for (ServerBookChapter chapter : chapterList)
                {
                    // Chapter ids are bookId_serial, e.g. book "B1" with serial "3" gives "B1_3".
                    String chapterId = bookId + "_" + chapter.getSerial_no();
                    // ChapterDownload 表
                    ChapterDownloaded cdValue = new ChapterDownloaded();
                    cdValue.userId = userId;
                    cdValue.chapterId = chapterId;
                    cdValue.bookId = bookId;
                    // Serial numbers must be integers, otherwise Integer.valueOf throws and
                    // nothing for this book is inserted.
                    cdValue.chapter = Integer.valueOf(chapter.getSerial_no());
                    cdValue.BDId = userId + "_" + bookId;
                    cdValue.isDownloaded = false;
                    cdValueList.add(cdValue);

                    // ChapterDetail 表
                    ChapterDetail cdetail = new ChapterDetail();
                    cdetail.bookId = bookId;
                    cdetail.chapterId = chapterId;
                    cdetail.chapter = Integer.valueOf(chapter.getSerial_no());
                    cdetail.name = chapter.getChapter_name();
                    cdetail.pdfImg = chapter.getPdfImg();
                    cdetailList.add(cdetail);

                    // Item Detail 表
                    String pagesInChapter = chapter.getChapter_page_in_chapter();
                    // The chapter's page list is comma separated, so "4,5,6" yields three item
                    // rows. A null page string would throw here.
                    String[] pageList = pagesInChapter.split(",");

                    for (int i = 0; i < pageList.length; i++)
                    {
                        ItemDetail idetail = new ItemDetail();
                        idetail.bookId = bookId;
                        idetail.chapterId = chapterId;

                        // For formats 0, 6 and 7, every page after the first in a chapter is
                        // marked downloaded up front. Only the first row is left to be fetched.
                        if(format == BookDBManager.BOOK_FORMAT_EPUB ||format == BookDBManager.BOOK_FORMAT_EPUB_FIX ||format == BookDBManager.BOOK_FORMAT_EPUB_REFLOW)
                        {
                            if(i>0)
                            {
                                idetail.isDownloaded = true;
                            }
                        }
                        idetail.fileName = "";
                        idetail.urlFileName = chapter.getSerial_no();
                        if (pageList[i] != "")
                        {
                            try
                            {
                                // Item ids are chapterId_page, e.g. "B1_3_12" with pageNo 12. A
                                // non-numeric page falls back to suffix "_1" with pageNo -1.
                                idetail.itemId = chapterId + "_" +Integer.valueOf(pageList[i]);
                                idetail.pageNo = Integer.valueOf(pageList[i]);
                            }
                            catch (Exception ex)
                            {
                                idetail.itemId = chapterId + "_" + "1";
                                idetail.pageNo = -1;
                            }
                        }
                        else
                        {
                            // 页码为空，使用默认条目
                            idetail.itemId = chapterId + "_" + "1";
                            idetail.pageNo = -1;
                        }

                        // Rank comes from the chapter order and must be an integer, like the
                        // serial.
                        idetail.rank = Integer.valueOf(chapter.getChapter_order());
                        idetail.chapter = Integer.valueOf(chapter.getSerial_no());
                        idetailList.add(idetail);
                    }
                }
            }
        }
        // The three tables are written in this order, and only after them are observers on the
        // mask-based download view notified.
        BookDBManager.getInst().insertChapterDownloaded(cdValueList);
        BookDBManager.getInst().insertChapterDetail(cdetailList);
        BookDBManager.getInst().insertItemDetail(idetailList);

        cxt.getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetBookChapterDownloadInfoByMask,
                null);
    }

    /**
     * Only the first book of the response is processed, so the list must hold at least one entry.
     */
    private void insertBookInfos(ServerBookInfos serverBooks,String userId)
    {
        if (serverBooks != null && serverBooks.getBooks() != null)
        {
            ServerBookInfo bookObj = serverBooks.getBooks().get(0); 
            insertBookInfo(bookObj, userId);
        }
    }

    /**
     * Maps are keyed so that a repeated book id, or a repeated book and package pair, keeps only
     * the last row built.
     */
    private void insertCloudBookList(ServerBookList serverBookList,String userId)
    {
        long start = System.currentTimeMillis();
        
        //Server book detail 主要用来直接插到本地数据库的
        HashMap<String, ContentValues> bookDetails = new HashMap<String, ContentValues>();
        
        //为公版书本准备的数据
        HashMap<String, ContentValues> cloudBookList = new HashMap<String, ContentValues>();
        HashMap<String, ContentValues> cloudOrderDetails = new HashMap<String, ContentValues>();
        
        HashMap<String, ContentValues> categoryDetails = new HashMap<String, ContentValues>();  
        HashMap<String, ContentValues> subCategoryDetails = new HashMap<String, ContentValues>();
        

        // 公版书
        ServerDefault bookDefault = serverBookList.getDefault();
        if (bookDefault != null)
        {
            // Modified time is recorded in whole seconds, e.g. 1,500,000,000,123 ms becomes
            // "1500000000".
            String modified_time = String.valueOf(System.currentTimeMillis()/1000);
            List<ServerBook> defaultBooks = serverBookList.getDefault().getBook();
            if (defaultBooks != null && defaultBooks.size() > 0)
            {
                for (ServerBook book : defaultBooks)
                {
                    ContentValues cv2 = new ContentValues();
                    cv2.put("allformat", book.allformat);
                    cv2.put("bookAuthor", book.book_author);
                    cv2.put("bookCoverGiantURL", book.book_cover_giant);
                    cv2.put("bookCoverHugeURL", book.book_cover_huge);
                    cv2.put("bookCoverLargeURL", book.book_cover_large);
                    cv2.put("bookCoverURL", book.book_cover);
                    cv2.put("bookCP", book.book_cp);
                    cv2.put("bookId", book.book_id);
                    cv2.put("categoryId", book.getBook_category());
                    cv2.put("bookMd5", book.book_md5);
                    cv2.put("ISBNId", book.book_ISBN);
                    cv2.put("ISBNName", book.book_isbn_name);
                    cv2.put("bookName", book.book_name);
                    cv2.put("format", book.format);
                    cv2.put("fileSize", book.filesize);

                    // A missing ttsflag defaults to "2" and a missing special_reader to "0".
                    cv2.put("ttsflag", book.ttsflag != null ? book.ttsflag : "2");
                    cv2.put("special_reader", (book.special_reader != null ? book.special_reader : "0"));
                    
                    // Both an unparsable value and -1 end up stored as 0.
                    int summary_flag = StringUtil.parseInt(book.summary_flag, 0);
                    if (summary_flag == -1)
                    {
                        summary_flag = 0;
                    }
                    cv2.put("summary_flag", summary_flag);

                    int tts_audio_flag = StringUtil.parseInt(book.tts_audio_flag, 0);
                    if (tts_audio_flag == -1)
                    {
                        tts_audio_flag = 0;
                    }
                    cv2.put("tts_audio_flag", tts_audio_flag);

                    cv2.put("bookNamePinyin", book.book_product_name_pinyin);
                    cv2.put("bookAuthorPinyin", book.book_author_pinyin);
                    cv2.put("bookCPPinyin", book.book_cp_pinyin);
                    
                    // bookVersion is the ISBN followed by the version, e.g. "X" and "3" give "X3".
                    // When the version is absent, empty or the text "null", the book id is
                    // appended instead.
                    if (book.book_version != null && !"".equals(book.book_version) &&
                            !"null".equals(book.book_version))
                    {
                        cv2.put("bookVersion", book.book_ISBN + book.book_version);
                    } 
                    else 
                    {
                        cv2.put("bookVersion", book.book_ISBN + book.book_id);
                    }
                    
                    if(book.book_subcategory != null)
                    {
                        cv2.put("subCategoryId", book.book_subcategory);
                    }
                    
                    //针对多媒体进行的修改
                    if(book.multimedia == null || !book.multimedia.equals("1"))
                    {
                        cv2.put("multiMedia", 0);
                    }
                    else
                    {
                        cv2.put("multiMedia", 1);
                    }
                  
                    bookDetails.put(book.book_id, cv2);

                    cv2 = new ContentValues();
                    cv2.put("CBLId", userId
                            + "_" + book.book_id);
                    cv2.put("userId", userId);
                    cv2.put("bookId", book.book_id);
                    cv2.put("bookIsTrial", book.book_isTrial);
                    cv2.put("rank", 0);
                    cloudBookList.put(book.book_id, cv2);

                    cv2 = new ContentValues();
                    cv2.put("CBLId", userId
                            + "_" + book.book_id);
                    cv2.put("userId", userId);
                    cv2.put("bookId", book.book_id);
                    cv2.put("available", 1);
                    cv2.put("publishTime", book.getBook_orderTime_t()); 
                    cv2.put("unAvailableTime", book.getBook_end_time());
                    cv2.put("orderId", book.orderId);
                    // Only 10-character release times are kept, which is the length of a
                    // seconds-resolution epoch value.
                    if(book.getBook_releaseTime_t()!=null && book.getBook_releaseTime_t().length()==10)
                    {
                        cv2.put("CPPublishTime", book.getBook_releaseTime_t());
                    }
                    // A JSON null order time is stored as "-1" in orderTime, while publishTime and
                    // serverOrderTime take the raw value.
                    if(JSONObject.NULL.equals(book.getBook_orderTime_t()))
                    {
                        cv2.put("orderTime", "-1");
                    }
                    else
                    {
                        cv2.put("orderTime", book.getBook_orderTime_t());
                    }
                    
                    cv2.put("orderType",0);                    
                    cv2.put("serverOrderTime", book.getBook_orderTime_t());                    
                    cv2.put("modifiedTime", modified_time);
                    // The "_general" suffix keeps the default-book order row apart from paid
                    // package rows of the same book.
                    cloudOrderDetails.put(book.book_id+"_"+"general", cv2);
                }
            }
        }

        // 付费书
        if (serverBookList.getPkg() != null)
        {
            String modified_time = String.valueOf(System.currentTimeMillis()/1000);
            List<ServerBook> payBooks = serverBookList.getPkg().getBook();
            if (payBooks != null && payBooks.size() > 0)
            {
                for (ServerBook payBook : payBooks)
                {
                    ContentValues cv2 = new ContentValues();
                    cv2.put("allformat", payBook.allformat);
                    cv2.put("bookAuthor", payBook.book_author);
                    cv2.put("bookCoverGiantURL", payBook.book_cover_giant);
                    cv2.put("bookCoverHugeURL", payBook.book_cover_huge);
                    cv2.put("bookCoverLargeURL", payBook.book_cover_large);
                    cv2.put("bookCoverURL", payBook.book_cover);
                    cv2.put("bookCP", payBook.book_cp);
                    cv2.put("bookId", payBook.book_id);
                    cv2.put("categoryId", payBook.getBook_category());
                    cv2.put("bookMd5", payBook.book_md5);
                    cv2.put("ISBNId", payBook.book_ISBN);
                    cv2.put("ISBNName", payBook.book_isbn_name);
                    cv2.put("bookName", payBook.book_name);
                    cv2.put("format", payBook.format);
                    cv2.put("fileSize", payBook.filesize);
                    cv2.put("ttsflag", payBook.ttsflag != null ?  payBook.ttsflag : "2");
                    cv2.put("bookNamePinyin",payBook.book_product_name_pinyin);
                    cv2.put("bookAuthorPinyin",payBook.book_author_pinyin);
                    cv2.put("bookCPPinyin", payBook.book_cp_pinyin);
                    
                    if (payBook.book_version != null && !"".equals(payBook.book_version) &&
                            !"null".equals(payBook.book_version))
                    {
                        cv2.put("bookVersion", payBook.book_ISBN + payBook.book_version);
                    } 
                    else 
                    {
                        cv2.put("bookVersion", payBook.book_ISBN + payBook.book_id);
                    }
                    
                    if(payBook.book_subcategory != null)
                    {
                        cv2.put("subCategoryId", payBook.book_subcategory);
                    }
                    
                    //针对多媒体进行的修改
                    if(payBook.multimedia == null || !payBook.multimedia.equals("1"))
                    {
                        cv2.put("multiMedia", 0);
                    }
                    else
                    {
                        cv2.put("multiMedia", 1);
                    }
                    
                    bookDetails.put(payBook.book_id, cv2);

                    cv2 = new ContentValues();
                    cv2.put("CBLId", userId
                            + "_" + payBook.book_id);
                    cv2.put("userId", userId);
                    cv2.put("bookId", payBook.book_id);
                    cv2.put("bookIsTrial", payBook.book_isTrial);
                    cv2.put("rank", 0);
                    cloudBookList.put(payBook.book_id, cv2);


                    List<ServerBook.PkgEx> pkgExs = payBook.getBook_pkg_ex();

                    // Extended package entries carry their own start and end times. Without them,
                    // each plain package id uses the book's own start and end time.
                    if(pkgExs!= null)
                    {
                        for (int i = 0; i < pkgExs.size(); i++)
                        {
                            ServerBook.PkgEx pkg = pkgExs.get(i);
                            String packageId = pkg.id;
                            // Any "pkg_10001_" package, in any letter case, collapses to
                            // "PKG_10001". This matches the key the push filter compares against.
                            if(packageId.toLowerCase().contains("pkg_10001_"))//目前只考虑时光里的情况
                            {
                                packageId = "PKG_10001";
                            }
                            String pkgExStart = pkg.start_time;
                            String pkgExEnd = pkg.end_time;
                            cv2 = new ContentValues();
                            cv2.put("CBLId", userId + "_" + payBook.book_id);
                            cv2.put("userId", userId);
                            cv2.put("bookId", payBook.book_id);
                            cv2.put("available", 1);
                            cv2.put("packageId", packageId);
                            cv2.put("publishTime", pkgExStart);
                            cv2.put("unAvailableTime", pkgExEnd);
                            cv2.put("orderId", payBook.orderId);
                            cv2.put("orderTime", payBook.book_orderTime_t);
                            // orderType 1 marks a paid package order and 0 marks a default book.
                            cv2.put("orderType",1);
                            if(payBook.getBook_releaseTime_t()!= null && payBook.getBook_releaseTime_t().length()==10)
                            {
                                cv2.put("CPPublishTime", payBook.getBook_releaseTime_t());
                            }
                            cv2.put("serverOrderTime", payBook.getBook_orderTime_t());
                            cv2.put("modifiedTime", modified_time);
                            cloudOrderDetails.put(payBook.book_id + "_"+ pkg, cv2);
                        }
                    }
                    else
                    {
                        for(String pkgId:payBook.getBook_pkg_id())
                        {
                            String packageId = pkgId;
                            if(packageId.toLowerCase().contains("pkg_10001_"))//目前只考虑时光里的情况
                            {
                                packageId = "PKG_10001";
                            }
                            cv2 = new ContentValues();
                            cv2.put("CBLId", userId + "_" + payBook.book_id);
                            cv2.put("userId", userId);
                            cv2.put("bookId", payBook.book_id);
                            cv2.put("available", 1);
                            cv2.put("packageId", packageId);
                            cv2.put("publishTime", payBook.getBook_start_time());
                            cv2.put("unAvailableTime", payBook.getBook_end_time());
                            cv2.put("orderId", payBook.orderId);
                            cv2.put("orderTime", payBook.book_orderTime_t);
                            cv2.put("orderType",1);
                            if(payBook.getBook_releaseTime_t()!= null && payBook.getBook_releaseTime_t().length()==10)
                            {
                                cv2.put("CPPublishTime", payBook.getBook_releaseTime_t());
                            }
                            cv2.put("serverOrderTime", payBook.getBook_orderTime_t());
                            cv2.put("modifiedTime", modified_time);
                            // One order row is written per book and package, while the book detail
                            // and cloud list rows stay one per book.
                            cloudOrderDetails.put(payBook.book_id + "_"+ packageId, cv2);
                        }
                    }
                }
            }
            // book本体信息
            if (bookDetails.size() > 0)
            {
                // Category and subcategory maps are never filled in this method, so saveBookList
                // skips those inserts.
                saveBookList(bookDetails, cloudBookList, cloudOrderDetails, categoryDetails,subCategoryDetails);
            }
            // The maps are cleared once saving is done.
            bookDetails.clear();
            cloudBookList.clear();
            cloudOrderDetails.clear();
        }

        // 通知Adapter 更新
        cxt.getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetSeriesBooks, null);

        // 通知PDFAdapter 更新
        cxt.getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetLocalDownloadedContent,
                null);

        // 刷新UI (我的文档)
        cxt.getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetMyDocDataByUser, null);

        SystemManager.dbgLog(LOGTAG, "CloudBookList execute time ="
                + (System.currentTimeMillis() - start) + "ms");
   }

    /**
     * Each map is bulk-inserted only when it is non-empty. The order is book details, categories,
     * cloud book list, order details, then subcategories. The map keys are used only for
     * de-duplication and are not written.
     */
    private void saveBookList(HashMap<String, ContentValues> bookDetailMap,
            HashMap<String, ContentValues> cloudBookListMap,
            HashMap<String, ContentValues> cloudOrderDetailMap,
            HashMap<String, ContentValues> categoryDetailMap,
            HashMap<String, ContentValues> subCategoryDetailMap)
    {
        if (bookDetailMap.size() > 0)
        {
            ContentValues[] bookDetailArray = new ContentValues[bookDetailMap.size()];
            bookDetailMap.values().toArray(bookDetailArray);
            cxt.getContentResolver().bulkInsert(CloudUpdateProvider.URI_InsertOrUpdate_BookDetail,
                    bookDetailArray);
        }

        if (categoryDetailMap.size() > 0)
        {
            ContentValues[] categoryDetailArray = new ContentValues[categoryDetailMap.size()];
            categoryDetailMap.values().toArray(categoryDetailArray);
            cxt.getContentResolver().bulkInsert(
                    CloudUpdateProvider.URI_InsertOrUpdate_Categories, categoryDetailArray);
        }
        
        if (cloudBookListMap.size() > 0)
        {
            ContentValues[] cloudBookListArray = new ContentValues[cloudBookListMap.size()];
            cloudBookListMap.values().toArray(cloudBookListArray);
            cxt.getContentResolver().bulkInsert(
                    CloudUpdateProvider.URI_InsertOrUpdate_CloudBookList, cloudBookListArray);
        }

        if (cloudOrderDetailMap.size() > 0)
        {
            ContentValues[] cloudOrderDetailArray = new ContentValues[cloudOrderDetailMap.size()];
            cloudOrderDetailMap.values().toArray(cloudOrderDetailArray);
            cxt.getContentResolver().bulkInsert(
                    CloudUpdateProvider.URI_InsertOrUpdate_CloudOrderDetail, cloudOrderDetailArray);
        }
        
        if (subCategoryDetailMap.size() > 0)
        {
            ContentValues[] subCategoryDetailArray = new ContentValues[subCategoryDetailMap.size()];
            subCategoryDetailMap.values().toArray(subCategoryDetailArray);
            
            cxt.getContentResolver().bulkInsert(CloudUpdateProvider.URI_InsertOrUpdate_SubCategory, subCategoryDetailArray);
        }
    }

    /**
     * Writes one trial book as four single-row inserts: detail, the "trial" category, the cloud
     * book list and the order detail. It then notifies observers and reports the book id to the
     * listener. A null book does nothing, and the listener is not called in that case.
     */
    private void insertTrialBook(ServerBookInfo book, String userId) {
        long start_time = System.currentTimeMillis();
        if (book != null) {
            // Order, publish and unavailable times are all set to the same current time in
            // seconds.
            final String timeSeconds = String.valueOf(System.currentTimeMillis() / 1000);
            // Despite its name, this holds the book id, and that id is what the listener receives.
            final String ISBN = book.getBook_id();
            ContentValues contentValues = new ContentValues();
            contentValues.put("allformat", "0");
            contentValues.put("bookCoverGiantURL",
                    book.getBook_cover_giant());
            contentValues.put("bookCoverHugeURL",
                    book.getBook_cover_huge());
            contentValues.put("bookCoverLargeURL",
                    book.getBook_cover_large());
            contentValues.put(
                    "bookCoverURL",
                    book.getBook_cover());
            contentValues.put("ISBNName",
                    book.getBook_isbn_name());
            contentValues.put("format",
                    book.getFormat());
            contentValues.put("ISBNId",
                    book.getISBN());
            contentValues.put("bookId",
                    book.getBook_id());
            contentValues.put("bookName",
                    book.getBook_name());
            contentValues.put(
                    "bookCPPinyin",
                    book.getBook_cp_pinyin());
            contentValues.put(
                    "bookAuthorPinyin",
                    book.getBook_author_pinyin());
            contentValues.put(
                    "bookNamePinyin",
                    book.getBook_product_name_pinyin());
            // The file size is unknown for trial entries, so -1 is stored.
            contentValues.put("fileSize", -1);
            contentValues.put("categoryId",
                    "trial");
            // When the version is null or empty, bookVersion falls back to ISBN + book id, as in
            // insertRecommendBook. Unlike that method, the literal string "null" is treated as a
            // real version here.
            if (book.getBook_version() != null
                    && !"".equals(book.getBook_version())) {
                contentValues.put("bookVersion",book.getISBN() + book.getBook_version());
            }else
                contentValues.put("bookVersion",
                        book.getISBN() + book.getBook_id());

            ContentValues contentValues2 = new ContentValues();
            contentValues2.put("categoryId", "trial");
            contentValues2.put("categoryName", "\u8a66\u95b1\u66f8\u7c4d");

            ContentValues contentValues3 = new ContentValues();
            // CBLId is userId_bookId, and the same key is used for the order detail row below.
            contentValues3.put("CBLId", userId + "_" + book.getBook_id());
            contentValues3.put("userId", userId);
            contentValues3.put("bookId", book.getBook_id());
            contentValues3.put("bookIsTrial", 1);

            ContentValues contentValues4 = new ContentValues();
            contentValues4.put("CBLId", userId + "_" + book.getBook_id());
            contentValues4.put("userId", userId);
            contentValues4.put("bookId", book.getBook_id());
            contentValues4.put("available", 1);
            contentValues4.put("orderType", 0);
            contentValues4.put("orderTime", timeSeconds);
            contentValues4.put("publishTime", timeSeconds);
            contentValues4.put("unAvailableTime", timeSeconds);

            ContentValues[] valueBookDetail = new ContentValues[1];
            valueBookDetail[0] = contentValues;
            // The order of these inserts is detail, category, book list, order detail. Observers
            // are notified only after all four have been written.
            cxt.getContentResolver().bulkInsert(CloudUpdateProvider.URI_InsertOrUpdate_BookDetail, valueBookDetail);

            ContentValues[] valueCategories = new ContentValues[1];
            valueCategories[0] = contentValues2;
            cxt.getContentResolver().bulkInsert(CloudUpdateProvider.URI_InsertOrUpdate_Categories, valueCategories);

            ContentValues[] valueBookList = new ContentValues[1];
            valueBookList[0] = contentValues3;
            cxt.getContentResolver().bulkInsert(CloudUpdateProvider.URI_InsertOrUpdate_CloudBookList, valueBookList);

            ContentValues[] valueOrderList = new ContentValues[1];
            valueOrderList[0] = contentValues4;
            cxt.getContentResolver().bulkInsert(CloudUpdateProvider.URI_InsertOrUpdate_CloudOrderDetail, valueOrderList);

            cxt.getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetCloudExContent, null);
            cxt.getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetSeriesBooks, null);
            cxt.getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetCloudContentCount, null);
            cxt.getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetLocalDownloadedContent, null);

            cxt.getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetCustomCategoryContent, null);

            long end_time = System.currentTimeMillis();
            SystemManager.dbgLog(LOGTAG, "TrialBook execute time ="
                    + (end_time - start_time) + "ms");

            // The listener is optional and is called only after the inserts and notifications have
            // finished.
            if (syncTrialBookListener != null) {
                syncTrialBookListener.onSyncBookInfoFinish(ISBN);
            }
        }
    }

    /**
     * Builds recommend-article rows from banner chapters. Nothing is written when the package or
     * its chapter list is null or empty.
     */
    private void insertBannerArticlePackage(
            ServerBannerArticlePackage banner, String userId) {
        long start_time = System.currentTimeMillis();

        if (banner != null && banner.getChapters() != null
                && banner.getChapters().size() > 0) {
            List<ContentValues> articleValues = new ArrayList<ContentValues>();

            for (ServerBannerArticles article : banner.getChapters()) {
                if (article.getPkgId() != null && article.getPkgId().length > 0) {

                    // One row is written per package id, so an article listed under three packages
                    // produces three rows that differ only in packageId.
                    for (int i = 0; i < article.getPkgId().length; i++) {
                        ContentValues chapterValue = new ContentValues();

                        chapterValue.put(
                                "userId",
                                userId);
                        chapterValue.put(
                                "bookId",
                                article.getProduct_id());
                        chapterValue.put(
                                "available",
                                1);
                        chapterValue.put(
                                "packageId",
                                article.getPkgId()[i]);
                        chapterValue.put(
                                "name",
                                article.getBookName());
                        chapterValue.put(
                                "title",
                                article.getTitle());
                        chapterValue.put(
                                "chapterId",
                                article.getProduct_id() + "_"
                                        + article.getChapter_id());
                        chapterValue.put(
                                "banner_id",
                                article.getBanner_id());
                        chapterValue.put(
                                "trial_pages",
                                article.getTrial_pages());
                        chapterValue.put(
                                "order_url",
                                article.getOrder_url());
                        chapterValue.put(
                                "ISBN",
                                article.getISBN());
                        chapterValue.put(
                                "button_name",
                                article.getButton_name());
                        chapterValue.put(
                                "theme_description",
                                article.getDescription());

                        // Rows whose chapter id is null or empty are never added to articleValues.
                        String chapter = article.getChapter_id();
                        if (chapter != null && !"".equals(chapter)) {

                            // A non-empty article id is used as recommendId. Otherwise recommendId
                            // is product_id_chapter_id, which matches chapterId.
                            if (article.getId() != null
                                    && !"".equals(article.getId())) {
                                chapterValue
                                        .put("recommendId",
                                                article.getId());
                            } else {
                                chapterValue
                                        .put("recommendId",
                                                article.getProduct_id() + "_"
                                                        + article.getChapter_id());
                            }
                            chapterValue.put(
                                    "chapter",
                                    chapter);
                            chapterValue.put(
                                    "picURL",
                                    article.getPic());
                            chapterValue.put(
                                    "picWidth",
                                    article.getPicWidth());
                            chapterValue.put(
                                    "picHeight",
                                    article.getPicHeight());
                            chapterValue.put(
                                    "logo",
                                    article.getLogoPic());
                            chapterValue.put(
                                    "startTime",
                                    article.getStart_time());
                            chapterValue.put(
                                    "endTime",
                                    article.getEnd_time());
                            chapterValue.put(
                                    "description",
                                    article.getContent());
                            chapterValue.put(
                                    "priority",
                                    article.getPriority());
                            chapterValue.put(
                                    "categoryId",
                                    article.getCat_id());
                            articleValues.add(chapterValue);
                        }
                    }
                }
            }

            // bulkInsert runs only when at least one row survived the filters.
            if (articleValues.size() > 0) {
                ContentValues[] recommendArticleValues = new ContentValues[articleValues.size()];
                articleValues.toArray(recommendArticleValues);
                cxt.getContentResolver().bulkInsert(
                        CloudUpdateProvider.URI_InsertOrUpdate_RecommendArticle, recommendArticleValues);
            }

            long end_time = System.currentTimeMillis();
            SystemManager.dbgLog(
                    LOGTAG,
                    "insert BannerArticlePackage execute time ="
                            + (end_time - start_time) + "ms");

        }
    }

    /**
     * Builds recommend-article rows from recommendation chapters. It follows the same rules as the
     * banner variant and also stores bgColor, counts, pdfBookId and a top-based priority.
     */
    private void insertRecommendArticle(ServerRecommendArticles articles,
            String userId) {
        long start_time = System.currentTimeMillis();

        if (articles != null && articles.getChapters() != null
                && articles.getChapters().size() > 0) {
            List<ContentValues> articleValues = new ArrayList<ContentValues>();

            for (ServerChapter chapterItem : articles.getChapters()) {
                if (chapterItem.getPkgId() == null
                        || chapterItem.getPkgId().length <= 0) {
                    continue;
                }

                // One row is written per package id. Items with a null or empty pkgId array are
                // skipped above.
                for (int i = 0; i < chapterItem.getPkgId().length; i++) {

                    String pkgId = chapterItem.getPkgId()[i];
                    // Every package id that contains "pkg_10001_" (case-insensitive) is stored as
                    // the single id "PKG_10001". For example, "Pkg_10001_abc" becomes "PKG_10001".
                    // Each item's pkgId entries must be non-null, because toLowerCase is called on
                    // them.
                    if (pkgId.toLowerCase().contains("pkg_10001_")) {
                        pkgId = "PKG_10001";
                    }

                    ContentValues chapterValue = new ContentValues();

                    chapterValue.put(
                            "userId",
                            userId);
                    chapterValue.put(
                            "bookId",
                            chapterItem.getBookId());
                    chapterValue.put(
                            "available",
                            1);
                    chapterValue.put(
                            "packageId",
                            pkgId);
                    chapterValue.put(
                            "name",
                            chapterItem.getBookName());
                    chapterValue.put(
                            "title",
                            chapterItem.getTitle());
                    chapterValue.put(
                            "chapterId",
                            chapterItem.getBookId() + "_"
                                    + chapterItem.getChapterOrder());

                    // The chapterId above is built before this check, but a row is only added when
                    // chapterOrder is non-empty. Rows without it are dropped entirely.
                    String chapter = chapterItem.getChapterOrder();
                    if (chapter == null || "".equals(chapter)) {
                        continue;
                    }

                    // A non-empty server id is used as recommendId. Otherwise recommendId is
                    // bookId_chapterOrder, which is the same string as chapterId.
                    if (chapterItem.getId() != null
                            && !"".equals(chapterItem.getId())) {
                        chapterValue.put(
                                "recommendId",
                                chapterItem.getId());
                    } else {
                        chapterValue.put(
                                "recommendId",
                                chapterItem.getBookId() + "_"
                                        + chapterItem.getChapterOrder());
                    }
                    chapterValue.put(
                            "chapter",
                            chapter);
                    chapterValue.put(
                            "picURL",
                            chapterItem.getPic());
                    chapterValue.put(
                            "picWidth",
                            chapterItem.getPicWidth());
                    chapterValue.put(
                            "picHeight",
                            chapterItem.getPicHeight());
                    chapterValue.put(
                            "logo",
                            chapterItem.getLogoPic());
                    chapterValue.put(
                            "startTime",
                            chapterItem.getStartTime());
                    chapterValue.put(
                            "endTime",
                            chapterItem.getEndTime());
                    chapterValue.put(
                            "description",
                            chapterItem.getContent());
                    chapterValue.put(
                            "bgColor",
                            chapterItem.getColor());

                    // items not marked as top ("0") keep their own priority, the rest go first
                    if ("0".equals(chapterItem.getTop())) {
                        chapterValue
                                .put("priority",
                                        chapterItem.getPriority());
                    } else {
                        chapterValue
                                .put("priority",
                                        String.valueOf(Integer.MAX_VALUE));
                    }

                    // add like/collect/read count
                    chapterValue.put(
                            "likeCount",
                            Integer.valueOf(chapterItem.getLikeCount()));
                    chapterValue.put(
                            "collectCount",
                            Integer.valueOf(chapterItem.getReadLaterCount()));
                    chapterValue.put(
                            "readCount",
                            Integer.valueOf(chapterItem.getReadCount()));

                    chapterValue.put(
                            "pdfBookId",
                            chapterItem.getPpdf_id());

                    chapterValue.put(
                            "categoryId",
                            chapterItem.getCategory());

                    articleValues.add(chapterValue);
                }
            }

            if (articleValues.size() > 0) {
                ContentValues[] recommendArticleValues = new ContentValues[articleValues
                        .size()];
                articleValues.toArray(recommendArticleValues);
                cxt.getContentResolver()
                        .bulkInsert(
                                CloudUpdateProvider.URI_InsertOrUpdate_RecommendArticle,
                                recommendArticleValues);
            }

            long end_time = System.currentTimeMillis();
            SystemManager.dbgLog(LOGTAG, "RecommendArticle execute time ="
                    + (end_time - start_time) + "ms");
        }
    }

    /**
     * For each recommended book this writes its book info through saveBookList, then bulk-writes
     * the recommend-book rows and page limits for all books. Nothing happens when the book list is
     * null or empty.
     */
    private void insertRecommendBook(
            ServerRecommendBooks recommendBook, String userId) {
        long start_time = System.currentTimeMillis();

        if (recommendBook != null && recommendBook.getBooks() != null
                && recommendBook.getBooks().size() > 0) {
            List<ContentValues> bookValues = new ArrayList<ContentValues>();
            List<ContentValues> limitValues = new ArrayList<ContentValues>();
            for (ServerRecommendBook book : recommendBook.getBooks()) {
                // add book.pkgId
                Iterator<String> iterator = book.getPkgId().iterator();
                while (iterator.hasNext()){
                    String pkgId = iterator.next();
                    // Same package-id collapsing as in insertRecommendArticle. getPkgId() must
                    // return a non-null collection, because iterator() is called on it directly.
                    if (pkgId.toLowerCase().contains("pkg_10001_")) {
                        pkgId = "PKG_10001";
                    }
                    ContentValues bookValue = new ContentValues();

                    bookValue.put("userId",
                            userId);
                    bookValue.put("available",
                            1);
                    bookValue.put("bookId",
                            book.getBookId());
                    bookValue.put("packageId",
                            pkgId);

                    bookValue.put("name",
                            book.getBookName());
                    bookValue.put("title",
                            book.getBookName());
                    bookValue.put("picURL",
                            book.getPic());
                    bookValue.put("startTime",
                            book.getStartTime());
                    bookValue.put("endTime",
                            book.getEndTime());
                    bookValue.put("picWidth",
                            book.getPicWidth());
                    bookValue.put("picHeight",
                            book.getPicHeight());
                    bookValue.put("bgColor",
                            book.getColor());
                    bookValue.put("bookAuthor",
                            book.getAuthor());

                    bookValues.add(bookValue);
                }

                // One limit row is written per page entry, carrying the book's chapter and bookId.
                // A null page array adds none.
                String bookPage[] = book.getPage();
                if (bookPage != null) {
                    for (String page : bookPage) {
                        ContentValues value = new ContentValues();
                        value.put(
                                "chapter",
                                book.getChapter());
                        value.put("page",
                                page);
                        value.put(
                                "bookId",
                                book.getBookId());
                        limitValues.add(value);
                    }
                }

                // add book list others info
                HashMap<String, ContentValues> bookDetailValueList = new HashMap<String, ContentValues>();
                HashMap<String, ContentValues> cloudBookListValueList = new HashMap<String, ContentValues>();
                HashMap<String, ContentValues> cloudOrderDetailValueList = new HashMap<String, ContentValues>();
                HashMap<String, ContentValues> categoriesValueList = new HashMap<String, ContentValues>();
                HashMap<String, ContentValues> subCategoriesValueList = new HashMap<String, ContentValues>();
                // A single timestamp in seconds is used as modifiedTime for all order rows of this
                // book.
                final String timeSeconds = String.valueOf(System
                        .currentTimeMillis() / 1000);
                if (book.getBookInfo() != null && book.getBookInfo().size() > 0) {
                    for (ServerBook serverBook : book.getBookInfo()) {
                        // bookdetail
                        ContentValues contentValues = new ContentValues();
                        contentValues.put(
                                "allformat",
                                serverBook.allformat);
                        contentValues.put(
                                "bookAuthor",
                                serverBook.book_author);
                        contentValues.put(
                                "bookCoverGiantURL",
                                serverBook.book_cover_giant);
                        contentValues.put(
                                "bookCoverHugeURL",
                                serverBook.book_cover_huge);
                        contentValues.put(
                                "bookCoverLargeURL",
                                serverBook.book_cover_large);
                        contentValues.put(
                                "bookCoverURL",
                                serverBook.book_cover);
                        contentValues.put(
                                "bookCP",
                                serverBook.book_cp);
                        contentValues.put(
                                "bookId",
                                serverBook.book_id);
                        contentValues.put(
                                "categoryId",
                                serverBook.getBook_category());
                        contentValues.put(
                                "bookMd5",
                                serverBook.book_md5);
                        contentValues.put(
                                "ISBNId",
                                serverBook.book_ISBN);
                        contentValues.put(
                                "ISBNName",
                                serverBook.book_isbn_name);
                        contentValues.put(
                                "bookName",
                                serverBook.book_name);
                        contentValues.put(
                                "format",
                                serverBook.format);
                        contentValues.put(
                                "fileSize",
                                serverBook.filesize);
                        // A null ttsflag is stored as "2".
                        contentValues
                                .put("ttsflag",
                                        (serverBook.ttsflag != null) ? serverBook.ttsflag
                                                : "2");
                        contentValues.put(
                                "bookNamePinyin",
                                serverBook.book_product_name_pinyin);

                        contentValues.put(
                                "bookAuthorPinyin",
                                serverBook.book_author_pinyin);

                        contentValues.put(
                                "bookCPPinyin",
                                serverBook.book_cp_pinyin);

                        // The literal string "null" counts as missing here, as do null and "".
                        // Missing versions fall back to ISBN + book_id. For example, ISBN "978"
                        // with id "B1" gives "978B1".
                        if (serverBook.book_version == null
                                || "".equals(serverBook.book_version)
                                || "null".equals(serverBook.book_version)) {

                            contentValues.put(
                                    "bookVersion",
                                    serverBook.book_ISBN + serverBook.book_id);
                        } else {
                            contentValues.put(
                                    "bookVersion",
                                    serverBook.book_ISBN
                                            + serverBook.book_version);
                        }

                        if (serverBook.book_subcategory != null) {
                            contentValues
                                    .put("subCategoryId",
                                            serverBook.book_subcategory);
                        }

                        // multiMedia is 1 only when the server sends exactly "1". null and every
                        // other value store 0.
                        contentValues.put(
                                "multiMedia",
                                (serverBook.multimedia != null && serverBook.multimedia.equals("1")) ? 1
                                        : 0);

                        bookDetailValueList.put(serverBook.book_id,
                                contentValues);

                        ContentValues contentCategoryValues = new ContentValues();
                        contentCategoryValues
                                .put("categoryId",
                                        serverBook.book_category);
                        contentCategoryValues
                                .put("categoryName",
                                        serverBook.book_category_name);
                        // The second character of the category id decides first: any id whose
                        // second character is '2' gets type 2 before the exact "150000" and
                        // "130000" checks run. charAt(1) needs book_category to be non-null and at
                        // least two characters long.
                        if ('2' == serverBook.book_category.charAt(1)) {
                            contentCategoryValues
                                    .put("categoryType",
                                            2);
                        } else if ("150000".equals(serverBook.book_category)) {
                            contentCategoryValues
                                    .put("categoryType",
                                            1);
                        } else if ("130000".equals(serverBook.book_category)) {
                            contentCategoryValues
                                    .put("categoryType",
                                            2);
                        } else {
                            contentCategoryValues
                                    .put("categoryType",
                                            1);
                        }
                        // Categories are keyed by category id. If several books share a category,
                        // the last book's name and type win.
                        categoriesValueList.put(serverBook.book_category, contentCategoryValues);
                        String subCategoryId = serverBook.book_subcategory;
                        if (subCategoryId != null && !"".equals(subCategoryId)) {
                            ContentValues subCategoryValues = new ContentValues();
                            subCategoryValues.put(
                                    "categoryId",
                                    serverBook.book_category);
                            subCategoryValues.put(
                                    "subCategoryId",
                                    subCategoryId);
                            subCategoryValues.put(
                                    "subCategoryName",
                                    serverBook.book_subcategory_name);
                            // Only non-empty subcategory ids produce a subcategory row. The
                            // bookdetail row above stores subCategoryId even when it is empty.
                            subCategoriesValueList.put(subCategoryId, subCategoryValues);
                        }

                        // add cloud book list
                        ContentValues cloudBookListValue = new ContentValues();
                        cloudBookListValue
                                .put("CBLId",
                                        userId + "_" + serverBook.book_id);
                        cloudBookListValue
                                .put("userId",
                                        userId);
                        cloudBookListValue
                                .put("bookId",
                                        serverBook.book_id);
                        cloudBookListValue
                                .put("bookIsTrial",
                                        serverBook.book_isTrial);
                        // Rank is always 0 for rows written from recommendations.
                        cloudBookListValue.put(
                                "rank",
                                0);
                        cloudBookListValueList.put(serverBook.book_id,
                                cloudBookListValue);

                        // add cloud order detail
                        List<ServerBook.PkgEx> pkgExs = serverBook.getBook_pkg_ex();
                        if (pkgExs != null) {
                            for (int i = 0; i < pkgExs.size(); i++) {
                                ServerBook.PkgEx pkgEx = pkgExs.get(i);
                                String orderPkgId = pkgEx.id;
                                // Order rows with a PkgEx list use that list's id and start/end
                                // times. Without the list, the branch below uses the book-level
                                // package ids and times instead.
                                if (orderPkgId.toLowerCase().contains(
                                        "pkg_10001_")) {
                                    orderPkgId = "PKG_10001";
                                }

                                String orderStartTime = pkgEx.start_time;
                                String orderEndTime = pkgEx.end_time;
                                ContentValues cloudOrderDetailValue = new ContentValues();

                                cloudOrderDetailValue
                                        .put("CBLId",
                                                userId + "_"
                                                        + serverBook.book_id);
                                cloudOrderDetailValue
                                        .put("userId",
                                                userId);
                                cloudOrderDetailValue
                                        .put("bookId",
                                                serverBook.book_id);
                                cloudOrderDetailValue
                                        .put("available",
                                                1);
                                cloudOrderDetailValue
                                        .put("packageId",
                                                orderPkgId);
                                cloudOrderDetailValue
                                        .put("publishTime",
                                                orderStartTime);
                                cloudOrderDetailValue
                                        .put("unAvailableTime",
                                                orderEndTime);
                                cloudOrderDetailValue
                                        .put("orderId",
                                                serverBook.orderId);
                                cloudOrderDetailValue
                                        .put("orderTime",
                                                serverBook.book_orderTime_t);
                                cloudOrderDetailValue
                                        .put("orderType",
                                                1);
                                // CPPublishTime is set only when the release time is exactly 10
                                // characters long, for example "1400000000". Any other length
                                // leaves the column out of the row.
                                if (serverBook.getBook_releaseTime_t() != null
                                        && serverBook.getBook_releaseTime_t()
                                                .length() == 10) {
                                    cloudOrderDetailValue
                                            .put("CPPublishTime",
                                                    serverBook.getBook_releaseTime_t());
                                }
                                cloudOrderDetailValue
                                        .put("serverOrderTime",
                                                serverBook.getBook_orderTime_t());
                                cloudOrderDetailValue
                                        .put("modifiedTime",
                                                timeSeconds);

                                cloudOrderDetailValueList.put(serverBook.book_id
                                        + "_" + pkgEx,
                                        cloudOrderDetailValue);
                            }
                        } else {
                            // This fallback runs only when getBook_pkg_ex() is null, and it needs
                            // getBook_pkg_id() to be non-null. The map key is book_id + "_" +
                            // packageId, so a package id that repeats after collapsing overwrites
                            // the earlier row.
                            for (String packageId : serverBook
                                    .getBook_pkg_id()) {
                                if (packageId.toLowerCase().contains(
                                        "pkg_10001_")) {
                                    packageId = "PKG_10001";
                                }
                                ContentValues cloudOrderDetailValue = new ContentValues();
                                cloudOrderDetailValue
                                        .put("CBLId",
                                                userId + "_"
                                                        + serverBook.book_id);
                                cloudOrderDetailValue
                                        .put("userId",
                                                userId);
                                cloudOrderDetailValue
                                        .put("bookId",
                                                serverBook.book_id);
                                cloudOrderDetailValue
                                        .put("available",
                                                1);
                                cloudOrderDetailValue
                                        .put("packageId",
                                                packageId);
                                cloudOrderDetailValue
                                        .put("publishTime",
                                                serverBook.getBook_start_time());
                                cloudOrderDetailValue
                                        .put("unAvailableTime",
                                                serverBook.getBook_end_time());
                                cloudOrderDetailValue
                                        .put("orderId",
                                                serverBook.orderId);
                                cloudOrderDetailValue
                                        .put("orderTime",
                                                serverBook.book_orderTime_t);
                                cloudOrderDetailValue
                                        .put("orderType",
                                                1);
                                // This uses the same 10-character release-time check as the PkgEx
                                // branch.
                                if (serverBook.getBook_releaseTime_t() != null
                                        && serverBook.getBook_releaseTime_t()
                                                .length() == 10) {
                                    cloudOrderDetailValue
                                            .put("CPPublishTime",
                                                    serverBook.getBook_releaseTime_t());
                                }
                                cloudOrderDetailValue
                                        .put("serverOrderTime",
                                                serverBook.getBook_orderTime_t());
                                cloudOrderDetailValue
                                        .put("modifiedTime",
                                                timeSeconds);

                                cloudOrderDetailValueList.put(serverBook.book_id
                                        + "_" + packageId,
                                        cloudOrderDetailValue);
                            }
                        }
                    }
                }

                // saveBookList is skipped when no bookInfo was present. The notifications below
                // still fire either way.
                if(bookDetailValueList.size() > 0)
                    saveBookList(bookDetailValueList, cloudBookListValueList,
                        cloudOrderDetailValueList, categoriesValueList, subCategoriesValueList);

                // The maps are cleared after saving, and new maps are created on the next
                // iteration anyway.
                bookDetailValueList.clear();
                cloudBookListValueList.clear();
                cloudOrderDetailValueList.clear();
                categoriesValueList.clear();
                subCategoriesValueList.clear();
                cxt.getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetCloudExContent, null);
                cxt.getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetSeriesBooks, null);
                cxt.getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetCloudContentCount, null);
                cxt.getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetLocalDownloadedContent, null);
                cxt.getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetCustomCategoryContent, null);
                cxt.getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetCloudFilterCategories, null);
                cxt.getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetBookshelfUserFilterPackage, null);
                cxt.getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetMyDocDataByUser, null);
            }

            // The recommend-book rows for all books are written once, after the loop. This URI's
            // name indicates delete-and-insert, unlike the insert-or-update URIs used elsewhere.
            // An empty list writes nothing, so existing rows stay.
            if (bookValues.size() > 0) {
                ContentValues[] recommendBookValues = new ContentValues[bookValues
                        .size()];
                bookValues.toArray(recommendBookValues);
                cxt.getContentResolver()
                        .bulkInsert(
                                CloudUpdateProvider.URI_DeleteAndInsert_RecommendBook,
                                recommendBookValues);
                cxt.getContentResolver().notifyChange(
                        BookMutliCmdProvider.URI_GetRecommendBook, null);
                cxt.getContentResolver().notifyChange(
                        BookMutliCmdProvider.URI_GetRecommendBookCount, null);
                cxt.getContentResolver().notifyChange(
                        BookMutliCmdProvider.URI_GetCloudExContent, null);
                cxt.getContentResolver().notifyChange(
                        BookMutliCmdProvider.URI_GetSeriesBooks, null);
                cxt.getContentResolver().notifyChange(
                        BookMutliCmdProvider.URI_GetCloudContentCount, null);
                // The filter-category and filter-package observers are notified here only for the
                // "guest" user.
                if ("guest".equals(userId)) {
                    cxt.getContentResolver()
                            .notifyChange(BookMutliCmdProvider.URI_GetCloudFilterCategories,
                                    null);
                    cxt.getContentResolver()
                            .notifyChange(
                                    BookMutliCmdProvider.URI_GetBookshelfUserFilterPackage,
                                    null);
                }
            }

            // Page-limit rows are written in one call, only when at least one book had a page
            // array.
            if (limitValues.size() > 0) {
                ContentValues[] recommendBookLimitValues = new ContentValues[limitValues
                        .size()];
                limitValues.toArray(recommendBookLimitValues);
                cxt.getContentResolver().bulkInsert(
                        CloudUpdateProvider.URI_DeleteAndInsert_BookLimit, recommendBookLimitValues);
            }

            long end_time = System.currentTimeMillis();
            SystemManager.dbgLog(LOGTAG, "RecommendBook execute time ="
                    + (end_time - start_time) + "ms");
        }
    }

    private void insertWebArticles(ServerWebArticles articleList, String categoryId) {

        long start = System.currentTimeMillis();

        // A null result or an empty list writes nothing, and the timing log is skipped.
        if (null != articleList) {

            List<ServerArticle> articles = articleList.getArticles();

            if (null != articles && articles.size() > 0) {
                List<ContentValues> values = new ArrayList<ContentValues>();

                for (ServerArticle article : articles) {
                    ContentValues contentvalues = new ContentValues();
                    // The category id is stored in the userId column, which keys these articles by
                    // category.
                    contentvalues.put("userId", categoryId);
                    contentvalues.put("articleId", article.getId());
                    contentvalues.put("title", article.getTitle());
                    contentvalues.put("subTitle", article.getSubtitle());
                    contentvalues.put("pic", article.getPic());
                    contentvalues.put("picWidth", article.getPicWidth());
                    contentvalues.put("picHeight", article.getPicHeight());
                    contentvalues.put("sourceName", article.getSource_user());
                    contentvalues.put("link", article.getLink());
                    contentvalues.put("likeCount", article.getLikeCount());
                    contentvalues.put("readCount", article.getReadCount());
                    contentvalues.put("collectCount", article.getReadLaterCount());
                    contentvalues.put("lastModiftedTime",article.getModified_date_t());
                    contentvalues.put("likeCount",article.getLikeCount());
                    // Priority is the insert time in milliseconds as a string. Rows built within
                    // the same millisecond get equal priority, for example 1700000000000 for all
                    // of them.
                    contentvalues.put("priority", System.currentTimeMillis() + "");

                    contentvalues.put("isLike", article.isLike());
                    contentvalues.put("isRead", article.isRead());
                    contentvalues.put("isCollected", article.isLater());


                    contentvalues.put("logo", article.getSourceLogo());
                    contentvalues.put("categoryId", article.getCategory());
                    values.add(contentvalues);
                }

                if (values.size()>0) {
                    ContentValues[] values1 = new ContentValues[values.size()];
                    values.toArray(values1);
                    // All rows go through one bulkInsert to the InsertOrUpdate URI, so articles
                    // already stored are updated rather than duplicated.
                    cxt.getContentResolver().bulkInsert(CloudUpdateProvider.URI_InsertOrUpdate_WebArticles, values1);
                }

                SystemManager.dbgLog(LOGTAG,"WebArticles ("+values.size() +") execute time =" + (System.currentTimeMillis() - start) + "ms");
            }
        }
    }

    private void insertWebArticlesCategories(ServerWebArticleTypes types) {
        long start = System.currentTimeMillis();


        List<ContentValues> values = new ArrayList<ContentValues>();

        // types must not be null; only its list may be null or empty.
        List<ServerArticleType> typeList = types.getArticlesTypeList();

        if (null != typeList && typeList.size() > 0) {

            ContentValues contentvalues = new ContentValues();
            // A synthetic "all" category with id -1 and priority Integer.MAX_VALUE is added ahead
            // of the server list, so it sorts at the top when ordering by priority descending.
            contentvalues.put("categoryId", -1);
            contentvalues.put("categoryName",  cxt.getString(R.string.category_all));

            contentvalues.put("priority", Integer.MAX_VALUE);
            // Category type 3 marks web-article categories and type 4 marks recommend categories.
            // Both share one table through the DeleteAndInsert URI.
            contentvalues.put("categoryType", 3);
            values.add(contentvalues);

            for (ServerArticleType type : typeList) {
                contentvalues = new ContentValues();
                contentvalues.put("categoryId", type.getId());
                contentvalues.put("categoryName", type.getName());

                contentvalues.put("priority", type.getPriority());
                contentvalues.put("categoryType", 3);
                values.add(contentvalues);
            }

        }
        else
        {
            // An empty or missing server list clears the stored web categories instead of leaving
            // stale ones. Nothing is inserted afterwards.
            BookDBManager.getInst().deleteWebArticleCategories();;
        }
        if (values.size()>0) {
            ContentValues[] values1 = new ContentValues[values.size()];
            values.toArray(values1);
            cxt.getContentResolver().bulkInsert(CloudUpdateProvider.URI_DeleteAndInsert_Article_Categories, values1);
        }
        SystemManager.dbgLog(LOGTAG, "WebArticlesCategories (" + values.size() + ") execute time =" + (System.currentTimeMillis() - start) + "ms");
    }

    private void insertRecommendArticlesCategories(ServerRecommendArticleTypes types) {
        long start = System.currentTimeMillis();


        List<ContentValues> values = new ArrayList<ContentValues>();
        List<ServerRecommendArticleType> typeList = types.getArticlesTypeList();
        if (null != typeList && typeList.size() > 0) {

            ContentValues contentvalues = new ContentValues();
            contentvalues.put("categoryId", -1);
            contentvalues.put("categoryName",  cxt.getString(R.string.category_all));

            contentvalues.put("priority", Integer.MAX_VALUE);
            contentvalues.put("categoryType", 4);
            values.add(contentvalues);

            for (ServerRecommendArticleType type : typeList) {
                contentvalues = new ContentValues();
                contentvalues.put("categoryId", type.getId());
                contentvalues.put("categoryName", type.getName());

                contentvalues.put("priority", type.getPriority());
                contentvalues.put("categoryType", 4);
                values.add(contentvalues);
            }
        }
        else
        {
            // The same rule holds for recommend categories: an empty list deletes the stored ones.
            BookDBManager.getInst().deleteVIPArticleCategories();
        }
        if (values.size()>0) {
            ContentValues[] values1 = new ContentValues[values.size()];
            values.toArray(values1);
            cxt.getContentResolver().bulkInsert(CloudUpdateProvider.URI_DeleteAndInsert_Article_Categories, values1);
        }
        SystemManager.dbgLog(LOGTAG, "RecommendArticlesCategories (" + values.size() + ") execute time =" + (System.currentTimeMillis() - start) + "ms");
    }

    public String getLoginDeviceParam()
    {
        String loginDeviceType;
        // Tablets report "gpad" and every other device reports "gphone".
        if (SystemManager.getInstance().isPad()) {
            loginDeviceType = "gpad";
        }
        else
        {
            loginDeviceType = "gphone";
        }

        return loginDeviceType;
    }

    private void pushReceivedSucceed(Class<?> mainActivity) {
        String userId = SystemManager.getInstance().getCurrentUser();
        List<PushItem> pushItems = new ArrayList<PushItem>();

        // The cursor holds push items not yet marked received for the current user. Only their ids
        // are read.
        Cursor cursor = BookDBManager.getInst().getPushItemNotReceive(userId);

        if (null  != cursor)
        {
            if (cursor.moveToFirst())
            {
                do{
                    PushItem item = new PushItem();
                    item.setId(cursor.getInt(cursor.getColumnIndexOrThrow(PushItemTable._id)) );
                    pushItems.add(item);
                }while(cursor.moveToNext());
            }
            cursor.close();
        }

        // The build flag forces the event even when no unreceived items were found. In that case
        // the count is 0 and only mPushText is delivered.
        if (pushItems.size()>0 || BuildFlag.OPEN_SYNC_PUSH_LIST_MSG) {

            NotifyNewPushMsgEvent notifyNewPushMsgEvent = new NotifyNewPushMsgEvent(pushItems.size(), mPushText);
            BusProvider.getInstance().post(notifyNewPushMsgEvent);


            UserPreferencesManager.getInstance().setGCMMessage(""); //Only cleared when the push event is sent


            // Items are marked received only after the event is posted, so a failure before this
            // point leaves them to be picked up on the next call.
            for (int i = 0; i < pushItems.size(); i++) {

                PushItem item = pushItems.get(i);
               BookDBManager.getInst().updatePushItemReceivedById(item.getId());

           }
        }

        pushItems.clear();




    }

    public void setPushData(String pushText,int pushId)
    {
        this.mPushText = pushText;
        this.mPushId = pushId;

        // The text is persisted so that a later sendPushtoUser can still show it if this object's
        // field is empty.
        UserPreferencesManager.getInstance().setGCMMessage(mPushText);



    }


    public void sendNormalPushtoUser(String pushText,String pushTitle, String pushMsg,String photoUrl,Class<?> mainActivity) {

        long when = System.currentTimeMillis();
        if (pushText != null && pushText.length()>0)
        {
        }

        String title = mAppName+"訊息通知";
        if (pushTitle != null && pushTitle.length() > 0)
        {
            title = pushTitle;
        }

        // the stored push text is shown only when a message is given
        String contentText = "";
        if (pushMsg != null && pushMsg.length() > 0)
        {
            // The shown text is the stored mPushText, not pushMsg. pushMsg only decides whether
            // text appears and becomes the big picture summary.
            contentText = mPushText;
        }

        // The random request code lies between 1 and Integer.MAX_VALUE. It is used both as the
        // PendingIntent request code and as the notification id, so each push gets its own
        // notification and its own click intent. With FLAG_CANCEL_CURRENT, an earlier intent is
        // dropped only if the code repeats.
        int requestID = (int) ((Math.random() * (Integer.MAX_VALUE)) + 1);
        Intent notificationIntent = new Intent();
        notificationIntent.setClass(cxt, mainActivity);
        PendingIntent contentIntent = PendingIntent.getActivity(cxt, requestID,
                notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        android.net.Uri sound = RingtoneManager
                .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationManager m_notificationManager =
                (NotificationManager) cxt.getSystemService(Context.NOTIFICATION_SERVICE);
        m_notificationManager.createNotificationChannel(new NotificationChannel("push_notification_fcm","push notification control for fcm", NotificationManager.IMPORTANCE_HIGH));

        NotificationCompat.Builder mBuilder =
        new NotificationCompat.Builder(cxt,"push_notification_fcm")
                .setOnlyAlertOnce(true)
                .setSmallIcon(R.drawable.push_icon)
                .setColor(Color.BLUE)
                .setContentTitle(title)
                .setContentText(contentText);


        mBuilder.setContentIntent(contentIntent);

        Notification notification = null;
        // With no photo, the plain notification is posted at once. With a photo, nothing is posted
        // here; the picture branch below posts it instead.
        if (photoUrl == null || photoUrl.length() == 0) {
            notification = mBuilder.build();
            notification.flags = Notification.FLAG_AUTO_CANCEL;
            m_notificationManager.notify(requestID, notification);
        }

        // The picture notification is posted only when the main activity exists and the bitmap
        // loads. Otherwise no notification is shown for this push.
        if (photoUrl != null && !photoUrl.isEmpty()){
            // download the picture first, then post it as a big picture notification
            MainActivityV5 currentActivity = HBApplication.getInstance().getMainActivity();
            if (currentActivity != null) {
                currentActivity.runOnUiThread(
                        () -> {
                            // Picasso loading is started on the UI thread. The Target is an
                            // anonymous object, so Picasso may keep only a weak reference to it,
                            // and a collected target never gets its callback.
                            Picasso.get().load(photoUrl).into(
                                    new Target () {
                                        @Override
                                        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                            NotificationCompat.BigPictureStyle s =
                                                    null;
                                            try {
                                                s = new NotificationCompat.BigPictureStyle().bigPicture(bitmap);
                                                s.setSummaryText(pushMsg);
                                                mBuilder.setStyle(s);
                                                Notification pictureNotification = mBuilder.build();
                                                pictureNotification.flags = Notification.FLAG_AUTO_CANCEL;
                                                // This reuses requestID and the same builder, so the
                                                // picture notification carries the same title, text
                                                // and click intent as the plain one.
                                                m_notificationManager.notify(requestID, pictureNotification);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }

                                        @Override
                                        public void onBitmapFailed(Exception e, Drawable errorDrawable) {

                                        }

                                        @Override
                                        public void onPrepareLoad(Drawable placeHolderDrawable) {

                                        }
                                    }
                            );
                        }
                );
            }
        }
    }


    public void sendPushtoUser(String bookID,Class<?> mainActivity, int actionType,
                                  Pair<String, String> urlData, String notificationTime) {

        long when = System.currentTimeMillis();

        String title = mAppName+"訊息通知";

        String pushText = bookID;

        // A stored push text takes precedence over the book id as the notification body.
        if (this.mPushText != null && this.mPushText.length()>0)
        {
            pushText = this.mPushText;
        }


        int requestID = (int) ((Math.random() * (Integer.MAX_VALUE)) + 1);
        Intent notificationIntent = new Intent();
        notificationIntent.setClass(cxt, mainActivity);

        notificationIntent.putExtra("push","notify_fcm_action");
        notificationIntent.putExtra("actionType", actionType);
        // urlData itself must not be null. Only its non-empty parts become extras, so the
        // receiving activity must treat actionId and extraId as optional.
        if (urlData.first != null && urlData.first.length() > 0){
            notificationIntent.putExtra("actionId", urlData.first);
        }
        if (urlData.second != null && urlData.second.length() > 0){
            notificationIntent.putExtra("extraId", urlData.second);
        }
        notificationIntent.putExtra("actionTime", notificationTime);
        PendingIntent contentIntent = PendingIntent.getActivity(cxt, requestID,
                notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        android.net.Uri sound = RingtoneManager
                .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationManager m_notificationManager =
                (NotificationManager) cxt.getSystemService(Context.NOTIFICATION_SERVICE);
        m_notificationManager.createNotificationChannel(new NotificationChannel("push_notification_fcm","push notification control for fcm", NotificationManager.IMPORTANCE_HIGH));

        Notification notification = new NotificationCompat.Builder(cxt,"push_notification_fcm")
                .setOnlyAlertOnce(true)
                .setSmallIcon(R.drawable.push_icon)
                .setColor(Color.BLUE)
                .setContentTitle(title)
                .setContentText(pushText)
                .setContentIntent(contentIntent)
                .build();



        notification.flags = Notification.FLAG_AUTO_CANCEL;

        m_notificationManager.notify(requestID, notification);

    }

    private void sendPushtoUser(int count,Class<Activity> mainActivity) {

        long when = System.currentTimeMillis();

        String title = mAppName+"訊息通知";

        // When no text was set in this session, fall back to the message saved by setPushData.
        // This lets the text survive a restart until pushReceivedSucceed clears it.
        if (mPushText == null || mPushText.length() == 0) {
            mPushText = UserPreferencesManager.getInstance().getGCMMessage();
        }

        String pushText = "" ;

        if (mPushText != null && mPushText.length()>0)
        {
            pushText = mPushText;
        }
        else
        {
            // The count-based default is used only when neither the in-memory nor the saved
            // message is present.
            pushText = "您有"+count+"個訊息通知";
        }

        Intent notificationIntent = new Intent();
        notificationIntent.setClass(cxt, mainActivity);

        notificationIntent.putExtra("push","notify_new_book");

        // The fixed request code and notification id 5678 mean each new-book notification replaces
        // the previous one instead of stacking.
        PendingIntent contentIntent = PendingIntent.getActivity(cxt, 5678,
                notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        android.net.Uri sound = RingtoneManager
                .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationManager m_notificationManager =
                (NotificationManager) cxt.getSystemService(Context.NOTIFICATION_SERVICE);
        m_notificationManager.createNotificationChannel(new NotificationChannel("push_notification_new_book","push notification control for new book", NotificationManager.IMPORTANCE_HIGH));

        Notification notification = new NotificationCompat.Builder(cxt,"push_notification_new_book")
                .setOnlyAlertOnce(true)
                .setSmallIcon(R.drawable.push_icon)
                .setColor(Color.BLUE)
                .setContentTitle(title)
                .setContentText(pushText)
                .setContentIntent(contentIntent)
                .build();



        notification.flags = Notification.FLAG_AUTO_CANCEL;

        m_notificationManager.notify(5678, notification);

    }

    public void cancelNotification() {
        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager manager = (NotificationManager) HBApplication
                .getAppContext().getSystemService(ns);
        // Only the notification with id 1 is removed. Ids created by the push methods above are
        // random or 5678, so they are not touched here.
        manager.cancel(1);

    }

    public void scheduleNotification(Activity activity,int id, long delay, String title, String content) {

        Intent notificationIntent = new Intent(activity, NotificationPublisher.class);

        if(id == 0){
            notificationIntent.setData(Uri.parse(NotificationPublisher.ALERT_DATA_TYPE_NOT_LOGIN_USER));
        }
        if(id == 1){
            notificationIntent.setData(Uri.parse(NotificationPublisher.ALERT_DATA_TYPE_UNREAD_BOOKS));
        }
        if(id == 3){
            notificationIntent.setData(Uri.parse(NotificationPublisher.ALERT_DATA_TYPE_WORLD_BOOK_DAY));
        }

        notificationIntent.putExtra(NotificationPublisher.NOTIFICATION_ID, id);
        notificationIntent.putExtra(NotificationPublisher.NOTIFICATION_TITLE, title);
        notificationIntent.putExtra(NotificationPublisher.NOTIFICATION_CONTENT, content);
        // Request code 0 is shared by every id. Alarms are told apart by the data URI set above,
        // since extras do not take part in PendingIntent matching. For the same id, a new schedule
        // replaces the earlier alarm and its extras. An id without a URI (for example 2) matches
        // any other such id.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        long futureInMillis = System.currentTimeMillis() + delay;
        AlarmManager alarmManager = (AlarmManager)activity.getSystemService(Context.ALARM_SERVICE);
        // The delay is in milliseconds from now in wall-clock time, and RTC_WAKEUP wakes the
        // device. A delay of 0 or less fires as soon as possible.
        alarmManager.set(AlarmManager.RTC_WAKEUP, futureInMillis, pendingIntent);
    }

    public void cancelNotification(Activity activity,int id) {
        ExecutorService executor = Executors.newSingleThreadExecutor();

        executor.submit(
                ()->{
                    // If the activity is finishing or destroyed, nothing is cancelled and the
                    // alarm stays set.
                    if (!activity.isFinishing() && !activity.isDestroyed()) {
                        // Cancelling works only if this intent matches the scheduled one: the same
                        // component, the same data URI for the id and the same request code 0. The
                        // extras do not matter.
                        Intent notificationIntent = new Intent(activity, NotificationPublisher.class);
                        if (id == 0) {
                            notificationIntent.setData(Uri.parse(NotificationPublisher.ALERT_DATA_TYPE_NOT_LOGIN_USER));
                        }
                        if(id == 1){
                            notificationIntent.setData(Uri.parse(NotificationPublisher.ALERT_DATA_TYPE_UNREAD_BOOKS));
                        }
                        if(id == 3){
                            notificationIntent.setData(Uri.parse(NotificationPublisher.ALERT_DATA_TYPE_WORLD_BOOK_DAY));
                        }
                        notificationIntent.putExtra(NotificationPublisher.NOTIFICATION_ID, id);
                        PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                        AlarmManager alarm = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);

                        try {
                            alarm.cancel(pendingIntent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

        );

        // shutdown() still lets the submitted task run. It only stops the executor from taking
        // further tasks, so the thread ends after the task.
        executor.shutdown();

    }

    public Notification getNotification(Context context,PendingIntent intent,String title, String content) {
        // The title is passed as the channel id. On Android 8 and later, the notification shows
        // only if a channel with that exact id exists.
        Notification notification = new NotificationCompat.Builder(context,title)
                .setOnlyAlertOnce(true)
                .setSmallIcon(R.drawable.push_icon)
                .setColor(Color.GREEN)
                .setContentTitle(title)
                .setContentText(content)
                .setContentIntent(intent)
                .build();

        return notification;
    }


    public void updateBookListFinished(String url, long start){
        UserPreferencesManager.getInstance().saveBookListVersion(url,
                CommunicationsManager.getInstance().getBookListVersion());

        // The version is saved before listeners run, so a listener reading the stored book-list
        // version sees the new one.
        for (SyncBookListListener listener : syncBookListListeners){
            listener.onSyncBookListFinish(url,start);
        }
    }


    private String getOS() {
        String PlatForm = "Android";
        return PlatForm;
    }

    public void setAPPUpdateStatus(String bookID, AppUpdateState state)
    {

        // The map keeps only the latest state per bookID. Every call is also broadcast locally,
        // even when the state is unchanged.
        APPUpdateStatus.put(bookID,state);
        Intent intent = new Intent("APP_UPDATE_STATUS");
        intent.putExtra("appUpdateState", state.toString());
        SystemManager.dbgLog("LocalBoardCast", "broadcast appUpdate status: " + state.toString());

        mLocalBroadcastManager.sendBroadcast(intent);
    }

    public void syncLog()
    {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.submit(
                ()->{
                    String user = SystemManager.getInstance().getCurrentUser();
                    JSONArray logJsonArray = getJsonObject(user);
                    // Logs are sent only when there are pending entries. They are marked waiting
                    // before the task is queued, so a repeated call does not pick them up again.
                    if (logJsonArray.length() > 0) {
                        BookDBManager.getInst().updatePISLogWaiting(user);
                        HamiBookTaskLogic.getInstance().addRequestTask(RequestType.SEND_LOG_TO_SERVER,
                                logJsonArray, user, false);
                    }
                }
        );
        executor.shutdown();
    }

    public void syncLogAndGetReadReport(){
        //Log sync - start
        String user = SystemManager.getInstance().getCurrentUser();
        JSONArray logJsonArray = getJsonObject(user);
        // Unlike syncLog, this marks and queues the logs even when the array is empty. The true
        // argument asks for the read report as part of the request.
        BookDBManager.getInst().updatePISLogWaiting(user);
        HamiBookTaskLogic.getInstance().addRequestTask(RequestType.SEND_LOG_TO_SERVER,
                new Object[]{logJsonArray, user, true});
    }

    public void checkPISReadReportByDate() {
        String user = SystemManager.getInstance().getCurrentUser();
        // The report is synced at most once per calendar day per user. The sync time is stored
        // right after the request starts, not after it succeeds.
        if (!TimeUtil.isSameDay(System.currentTimeMillis(),
                UserPreferencesManager.getInstance().getPisReadingRepoetSyncTime(user))) {
            // start sync pis reading report
            getInstance().syncPisReadingReport();
            UserPreferencesManager.getInstance().setPisReadingRepoetSyncTime(user);
        }
    }

    /**
     * Builds one JSON object per stored log row for userId, in cursor order.
     */
    private JSONArray getJsonObject(String userId) {
        Cursor cursor = null;
        JSONArray array = new JSONArray();
        try {
            cursor = BookDBManager.getInst().gePISLogs(userId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // No cursor means an empty array, so a failed query looks the same as a user with no logs.
        if (cursor == null)
            return array;
        if (cursor == null)
            return array;
        SystemManager.dbgLog("Push", "Receive push message count: " + cursor.getCount());
        // Any exception inside the loop ends the walk silently, so the array may hold only the
        // rows read so far; the cursor is still closed below.
        if (cursor.moveToFirst()) {
            try {
                do {
                    BookLogData data = new BookLogData();
                    SystemManager.dbgLog("Push", "userId=" + cursor.getString(cursor.getColumnIndexOrThrow("userId")));

                    data.user = cursor.getString(cursor.getColumnIndexOrThrow("userId"));
                    data.startSec = cursor.getLong(cursor.getColumnIndexOrThrow("startTime"));
                    data.endSec = cursor.getLong(cursor.getColumnIndexOrThrow("endTime"));
                    data.type = cursor.getInt(cursor.getColumnIndexOrThrow("logType"));
                    data.bookID = cursor.getString(cursor.getColumnIndexOrThrow("bookId"));
                    data.chapterID = cursor.getString(cursor.getColumnIndexOrThrow("chapter"));
                    data.pageHit = cursor.getString(cursor.getColumnIndexOrThrow("pageHit"));
                    data.pkgID = cursor.getString(cursor.getColumnIndexOrThrow("packageId"));
                    data.uuid = cursor.getString(cursor.getColumnIndexOrThrow("uuid"));
                    data.isStreaming = cursor.getInt(cursor.getColumnIndexOrThrow("isStreaming"));
                    data.bookshelftype = cursor.getInt(cursor.getColumnIndexOrThrow("bookShelfType"));
                    data.device = cursor.getString(cursor.getColumnIndexOrThrow("device"));
                    data.sessionKey = cursor.getString(cursor.getColumnIndexOrThrow("sessionKey"));
                    data.orderId = cursor.getString(cursor.getColumnIndexOrThrow("orderId"));
                    data.message = cursor.getString(cursor.getColumnIndexOrThrow("message"));
                    data.pushId = cursor.getString(cursor.getColumnIndexOrThrow("pushId"));
                    data.rent = cursor.getString(cursor.getColumnIndexOrThrow("rent"));
                    // The rent package list depends only on userId, yet it is fetched again for
                    // every row and attached to each entry.
                    data.rentlist = BookShelfLogic.getInstance().getUserRentPackageList(userId);

                    data.isHot = cursor.getInt(cursor.getColumnIndexOrThrow("isHot"));
                    data.keyword = cursor.getString(cursor.getColumnIndexOrThrow("keyword"));
                    data.categoryId = cursor.getString(cursor.getColumnIndexOrThrow("categoryId"));
                    data.articleType = cursor.getString(cursor.getColumnIndexOrThrow("articleType"));
                    data.articleId = cursor.getString(cursor.getColumnIndexOrThrow("articleId"));
                    data.articleAuthor = cursor.getString(cursor.getColumnIndexOrThrow("articleAuthor"));
                    data.articleSource = cursor.getString(cursor.getColumnIndexOrThrow("articleSource"));
                    data.articleLink = cursor.getString(cursor.getColumnIndexOrThrow("articleLink"));
                    // These flags are read as strings: only the exact text "1" gives 1; null, "0"
                    // or "true" all give 0.
                    data.isLater = "1".equals(cursor.getString(cursor.getColumnIndexOrThrow("isLater"))) ? 1 : 0;
                    data.isSource = "1".equals(cursor.getString(cursor.getColumnIndexOrThrow("isSource"))) ? 1 : 0;
                    data.isImport = "1".equals(cursor.getString(cursor.getColumnIndexOrThrow("isImport"))) ? 1 : 0;
                    data.mainItem = cursor.getString(cursor.getColumnIndexOrThrow("mainItem"));
                    data.subItem = cursor.getString(cursor.getColumnIndexOrThrow("subItem"));
                    JSONObject jObj = null;
                    try {
                        jObj = BookLogManager.getJSONObject(data);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // A row whose JSON build fails is skipped rather than ending the batch.
                    if (jObj != null) {
                        array.put(jObj);
                    }
                } while (cursor.moveToNext());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        cursor.close();
        return array;
    }

    /**
     * Returns null for a version with no recorded state.
     */
    public AppUpdateState getAPPUpdateStatus(String appVersion) {
        return APPUpdateStatus.get(appVersion);
    }

    public void clearAPPUpdateStatus() {
        APPUpdateStatus.clear();
    }

    @Deprecated
    public long syncWelecome() {
        SystemManager.dbgLog(LOGTAG, "syncWelecome");
        return HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_WELECOME_LIST, getLoginDeviceParam());
    }

    public long syncPrefererence() {
        SystemManager.dbgLog(LOGTAG, "syncPrefererence");
        UserPreferencesManager ump = UserPreferencesManager.getInstance();
        String sessionKey = "guest";
        // The account is URL-decoded before it is sent as the session key; if decoding fails the
        // raw account is kept. An empty or null account sends "guest".
        if (ump.getAccount() != null && !ump.getAccount().equals("")) {
            sessionKey = UserPreferencesManager.getInstance().getAccount();
            try {
                sessionKey = URLDecoder.decode(UserPreferencesManager.getInstance().getAccount(), "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        // Device info is the device and model joined by one space.
        String deviceInfo = new StringBuilder(SystemManager.getInstance().getDevice())
                .append(" ")
                .append(SystemManager.getInstance().getModel())
                .toString();
        Object[] paramArr = new Object[]{sessionKey, SystemManager.getInstance().getManufacturer(), deviceInfo};
        return HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_PREFERENCE, paramArr);
    }

    public void unRegisterSyncBookListListener(SyncBookListListener syncBookListListener) {
        syncBookListListeners.remove(syncBookListListener);
    }

    public void registerSyncBookListListener(SyncBookListListener syncBookListListener) {
        syncBookListListeners.add(syncBookListListener);
    }

    public void parsePreference(ServerPisPreference input) {

        // Any return code other than OK changes no stored setting and only logs the code.
        if (PisResultCode.OK.equals(PisResultCode.fromInt(input.getReturnCode()))) {
            float newLatestVersion = input.getPreference().getLatest();
            float newMinimalVersion = input.getPreference().getMin();
            boolean tts = input.getPreference().isTts();
            LogUtil.v(LOGTAG, "latestVersion:" + newLatestVersion + " ,minimalVersion:" + newMinimalVersion + ", tts=" + tts);
            String introvid = input.getPreference().getIntrovid();
            String universal_mima = input.getPreference().getPassword();
            // for Notification Dialog
            String notificationVersion = input.getPreference().getNotificationVersion();
            // A null notification version leaves the stored notification settings as they are; the
            // block runs only when the version differs from the stored one.
            if (null != notificationVersion && !notificationVersion.equals(UserPreferencesManager.getInstance().getNotificationVersion())) { // DIFF version
                String notificationDay = input.getPreference().getNotificationDay();
                String notificationLink = input.getPreference().getNotificationLink();
                String notificationWord = input.getPreference().getNotificationWord();
                String notificationPushword = input.getPreference().getNotificationPushword();
                // Null texts become "" so the stored strings are never null.
                notificationWord = notificationWord == null ? "" : notificationWord;
                notificationPushword = notificationPushword == null ? "" : notificationPushword;
                notificationLink = notificationLink == null ? "" : notificationLink;
                UserPreferencesManager.getInstance().setNotificationVersion(notificationVersion);
                // notificationDay is parsed as a float and truncated, so "3.7" stores 3; a null or
                // non-numeric value throws and aborts the whole parse, leaving the later settings
                // unsaved.
                UserPreferencesManager.getInstance().setNotificationDay(Float.valueOf(notificationDay).intValue());
                UserPreferencesManager.getInstance().setNotificationLink(notificationLink);
                UserPreferencesManager.getInstance().setPrefNotificationWord(notificationWord);
                UserPreferencesManager.getInstance().setPrefNotificationPushword(notificationPushword);
            }

            /* for Notification Dialog 2.0 */
            // 判斷是否需要執行🔴行為🔴
            String ndiaVersion = input.getPreference().getNoti_dia_version();
            // An empty or null dialog version skips the whole 2.0 block, and the stored dialog
            // settings stay as they were.
            if (null != ndiaVersion && ndiaVersion.length() > 0) { // isDIFF ndiaVersion
                String localVersion = UserPreferencesManager.getInstance().getNotificationDiaVersion();
                // Shown and notified flags are reset only when a stored version exists and
                // differs, ignoring case; on the first save nothing is reset.
                if (null != localVersion && localVersion.length() > 0 && !ndiaVersion.equalsIgnoreCase(localVersion)) {
                    // 不相同時, 重置Notification Dialog 2.0狀態
                    UserPreferencesManager.getInstance().setNotificationDiaIsShowDialog(false);
                    UserPreferencesManager.getInstance().setNotificationDiaIsNotified(false);
                }

                // 獲取屬性內容
                long startTime = input.getPreference().getNoti_dia_starttime();
                long endTime = input.getPreference().getNoti_dia_endtime();
                String pushTitle = input.getPreference().getNoti_dia_pushtitle();
                String pushNote = input.getPreference().getNoti_dia_pushnote();
                int pushClick = input.getPreference().getNoti_dia_pushclick();
                String dialogNoteUser = input.getPreference().getNoti_dia_dialog_note_user();
                String dialogNoteGuest = input.getPreference().getNoti_dia_dialog_note_guest();
                int dialogClick = input.getPreference().getNoti_dia_dialog_click();
                int missionClick = input.getPreference().getNoti_dia_mission_click();
                String dialogNoteLogin = input.getPreference().getNoti_dia_dialog_note_login();
                String dialogUrl = input.getPreference().getNoti_dia_dialog_url();

                int dlHistorySize = input.getPreference().getDlHistorySize();

                pushTitle = (null == pushTitle) ? "" : pushTitle;
                pushNote = (null == pushNote) ? "" : pushNote;
                dialogNoteUser = (null == dialogNoteUser) ? "" : dialogNoteUser;
                dialogNoteGuest = (null == dialogNoteGuest) ? "" : dialogNoteGuest;
                // exception : dlHistorySize==0? // default limit is 6000
                dlHistorySize = (dlHistorySize <= 0) ? 6000 : dlHistorySize;

                UserPreferencesManager.getInstance().setNotificationDiaVersion(ndiaVersion);
                // Numbers are stored as text, for example 0 becomes "0".
                UserPreferencesManager.getInstance().setNotificationDiaStartTime("" + startTime);
                UserPreferencesManager.getInstance().setNotificationDiaEndTime("" + endTime);
                UserPreferencesManager.getInstance().setNotificationDiaPushTitle(pushTitle);
                UserPreferencesManager.getInstance().setNotificationDiaPushNote(pushNote);
                UserPreferencesManager.getInstance().setNotificationDiaPushClick("" + pushClick);
                UserPreferencesManager.getInstance().setNotificationDiaDialogNoteForUser(dialogNoteUser);
                UserPreferencesManager.getInstance().setNotificationDiaDialogNoteForGuest(dialogNoteGuest);
                UserPreferencesManager.getInstance().setNotificationDiaDialogClick("" + dialogClick);
                UserPreferencesManager.getInstance().setNotificationDiaMissionClick("" + missionClick);
                UserPreferencesManager.getInstance().setNotificationDiaDialogNoteLogin(dialogNoteLogin);
                UserPreferencesManager.getInstance().setNotificationDiaDialogUrl(dialogUrl);
                UserPreferencesManager.getInstance().setDlHistorySize(dlHistorySize);
            }
            /* end for Notification Dialog 2.0 */

            UserPreferencesManager.getInstance().saveDemoVideoUrl(introvid);
            String storeurl = input.getPreference().getStoreurl();
            if (storeurl != null) {
                storeurl = storeurl.trim();
                if (storeurl.length() > 0 && storeurl.startsWith("http")) {
                    UserPreferencesManager.getInstance().setStoreEntryUrl(storeurl);
                } else {
                    UserPreferencesManager.getInstance().setStoreEntryUrl("");
                }
            }
            String saleurl = input.getPreference().getSaleurl();
            if (saleurl != null) {
                saleurl = saleurl.trim();
                if (saleurl.length() > 0 && saleurl.startsWith("http")) {
                    UserPreferencesManager.getInstance().setSaleEntryUrl(saleurl);
                } else {
                    UserPreferencesManager.getInstance().setSaleEntryUrl("");
                }
            }
            String devicelimiturl = input.getPreference().getDevicelimiturl();
            if (devicelimiturl != null) {
                devicelimiturl = devicelimiturl.trim();
                if (devicelimiturl.length() > 0 && devicelimiturl.startsWith("http")) {
                    UserPreferencesManager.getInstance().setDeviceLimitUrl(devicelimiturl);
                } else {
                    UserPreferencesManager.getInstance().setDeviceLimitUrl("");
                }
            }
            String faqUrl = input.getPreference().getFaqUrl();
            if (faqUrl != null) {
                faqUrl = faqUrl.trim();
                if (faqUrl.length() > 0 && faqUrl.startsWith("http")) {
                    UserPreferencesManager.getInstance().setFaqUrl(faqUrl);
                } else {
                    UserPreferencesManager.getInstance().setFaqUrl("");
                }
            }
            String searchUrl = input.getPreference().getSearchurl();
            if (searchUrl != null) {
                searchUrl = searchUrl.trim();
                if (searchUrl.length() > 0 && searchUrl.startsWith("http")) {
                    UserPreferencesManager.getInstance().setSearchUrl(searchUrl);
                } else {
                    UserPreferencesManager.getInstance().setSearchUrl("");
                }
            }
            String termsUrl = input.getPreference().getTermsurl();
            if (termsUrl != null) {
                termsUrl = termsUrl.trim();
                if (termsUrl.length() > 0 && termsUrl.startsWith("http")) {
                    UserPreferencesManager.getInstance().setTermsUrl(termsUrl);
                } else {
                    UserPreferencesManager.getInstance().setTermsUrl("");
                }
            }
            PersonalLogic.getInstance().setMinimalVersion(newMinimalVersion);
            PersonalLogic.getInstance().setLatestVersion(newLatestVersion);
            PersonalLogic.getInstance().setUniversalMiMa(universal_mima);
            BookShelfLogic.getInstance().setTTSFunction(tts);

            // ar_book_list
            String ar_book_list = input.getPreference().getArBookList();
            // The AR list is stored and fetched only when it is non-null and differs from the
            // stored one, so an unchanged list causes no request.
            if (null != ar_book_list && !ar_book_list.equals(UserPreferencesManager.getInstance().getPrefArBookList())) {
                UserPreferencesManager.getInstance().setPrefArBookList(ar_book_list);
                getInstance().getSingleBookV5("ar_book_list", ar_book_list);
            }
            // for About privacy
            int prefPrivacyDeclarant = input.getPreference().getPrivacyDeclarant();
            // Unlike the fields above, these values are written even when null or zero.
            UserPreferencesManager.getInstance().setPrivacyDeclarant(prefPrivacyDeclarant);
            // for platform company name
            String companyName = input.getPreference().getSettingCompanyName();
            UserPreferencesManager.getInstance().setSettingCompanyName(companyName);
            // for auto login
            boolean autologin = input.getPreference().isAutologin();
            UserPreferencesManager.getInstance().setAutoLogin(autologin);
            // for promotion_dialog_text
            String promotion_text = input.getPreference().getPromotion_dialog_text();
            String promotion_url = input.getPreference().getPromotion_target_url();
            UserPreferencesManager.getInstance().setPrefPromotionDialogTitle(promotion_text);
            UserPreferencesManager.getInstance().setPrefPromotionDialogUrl(promotion_url);
        } else {
            LogUtil.v(LOGTAG, "ReturnCode:" + input.getReturnCode());
        }
    }

    public void syncPisReadingReport() {
        Object[] paramArr = new Object[]{SystemManager.getInstance().getCurrentUser()};
        HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_PIS_READING, paramArr);
    }

    /**
     * A null output does nothing and deletes nothing; otherwise the server's update time bounds
     * which local logs get removed for currentUser.
     */
    public void parsePisReadingReport(ServerPisReading output, String currentUser) {
        if (output != null) {
            String responseSyncTime = output.updateTime;
            try {
                // All lists feed one try block, so a null list or id, or a failing insert, stops
                // every later insert and the change notifications, and the error is only printed.
                ArrayList categories = new ArrayList<>();
                ArrayList favorites = new ArrayList<>();
                // Each rated list is tagged with its period code (1 month, 2 week, -1 total) and
                // entries whose id is "UNKNOWN" are dropped in place; i-- after remove keeps the
                // next element, which shifted into slot i, from being skipped. Example: [A,
                // UNKNOWN, B] removes index 1, steps back to 0, then checks B at index 1.
                for (int i = 0; i < output.month.favorites.size(); i++) {
                    output.month.favorites.get(i).type = 1;   // month
                    if (output.month.favorites.get(i).id.equals("UNKNOWN")) {
                        output.month.favorites.remove(i--);
                    }
                }
                favorites.addAll(output.month.favorites);
                for (int i = 0; i < output.week.favorites.size(); i++) {
                    output.week.favorites.get(i).type = 2; // week
                    if (output.week.favorites.get(i).id.equals("UNKNOWN")) {
                        output.week.favorites.remove(i--);
                    }
                }
                favorites.addAll(output.week.favorites);
                for (int i = 0; i < output.total.favorites.size(); i++) {
                    output.total.favorites.get(i).type = -1;  // total
                    if (output.total.favorites.get(i).id.equals("UNKNOWN")) {
                        output.total.favorites.remove(i--);
                    }
                }
                favorites.addAll(output.total.favorites);
                SystemManager.dbgLog("SyncDataLogic", "favorites size " + favorites.size());
                BookDBManager.getInst().insertPisReadingFavorites(favorites, currentUser);

                for (int i = 0; i < output.month.categories.size(); i++) {
                    output.month.categories.get(i).type = 1; // month
                    if (output.month.categories.get(i).id.equals("UNKNOWN")) {
                        output.month.categories.remove(i--);
                    }
                }
                categories.addAll(output.month.categories);
                for (int i = 0; i < output.week.categories.size(); i++) {
                    output.week.categories.get(i).type = 2; // week
                    if (output.week.categories.get(i).id.equals("UNKNOWN")) {
                        output.week.categories.remove(i--);
                    }
                }
                categories.addAll(output.week.categories);
                for (int i = 0; i < output.total.categories.size(); i++) {
                    output.total.categories.get(i).type = -1; // total
                    if (output.total.categories.get(i).id.equals("UNKNOWN")) {
                        output.total.categories.remove(i--);
                    }
                }
                categories.addAll(output.total.categories);
                SystemManager.dbgLog("SyncDataLogic", "categories size " + categories.size());
                BookDBManager.getInst().insertPisReadingCategories(categories, currentUser);

                // Stats get the same period codes as the lists and are stored as exactly three
                // rows in month, week, total order. Any of the three being null throws before the
                // insert.
                ArrayList<ServerPisReading.Stats> stats = new ArrayList<>();
                output.month.stats.type = 1;  // month
                output.week.stats.type = 2;   // week
                output.total.stats.type = -1; // total
                stats.add(output.month.stats);
                stats.add(output.week.stats);
                stats.add(output.total.stats);
                BookDBManager.getInst().insertPisReadingStats(stats, currentUser);

                // The delete runs inside the log argument, so it happens even when debug logging
                // prints nothing; it comes after the three inserts, so a failure above leaves the
                // local logs in place.
                SystemManager.dbgLog("SyncDataLogic", "responseSyncTime " + responseSyncTime + ", deleteCount="
                        + BookDBManager.getInst().deleteLogBySynTime(currentUser, responseSyncTime));

                // Notifications go out only after all inserts and the delete succeed; observers of
                // these URIs reload from the new data. This needs cxt to be set, or the call
                // throws and is swallowed by the catch below.
                cxt.getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetFavoriteBook, null);
                cxt.getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetFavoriteType, null);
                cxt.getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetOtherRecord, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    public void couponTicket(int type, String data) {
        String userEmail = SystemManager.getInstance().getCurrentUser();
        String sessionKey = UserPreferencesManager.getInstance().getSessionId();
        Object[] paramArr = new Object[]{userEmail, sessionKey, type, data};
        HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_COUPON_TICKET, paramArr);
    }

    public void uploadGCMToken() {
        String token = UserPreferencesManager.getInstance().getGCMToken();
        // The identity sent is the third-party prefix joined straight to the email, with no
        // separator.
        String userEmail = SystemManager.getInstance().getCurrentUserTPA() + UserPreferencesManager.getInstance().getEmail();
        String sessionKey = UserPreferencesManager.getInstance().getSessionId();
        String loginDeviceType = getLoginDeviceParam();
        // An empty token sends nothing. A null token throws here, since only emptiness is checked.
        if (!token.isEmpty()) {
            long reqId = Request.generateRequestId(UploadGCMTokenRequest.class, true);
            UploadGCMTokenRequest request = new UploadGCMTokenRequest(reqId, sessionKey, token, userEmail, loginDeviceType);
            // The upload runs on its own thread with no callback; any failure is only printed.
            Runnable r = () -> {
                try {
                    request.executeHttp();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            };

            new Thread(r).start();
        } else {
            LogUtil.w(LOGTAG, "GCM Token is empty !");
        }
    }

    public void syncSelectionRecommendArticle(int page, int dayRange, boolean reset, String category) {
        String userEmail = SystemManager.getInstance().getCurrentUser();
        String sessionKey = UserPreferencesManager.getInstance().getSessionId();
        String deviceInfo = getInstance().getLoginDeviceParam();
        Object[] paramArr = new Object[]{sessionKey, deviceInfo, userEmail, page, dayRange, reset, category};
        HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_RECOMMEND_ARTICLE, paramArr);
    }

    public void syncBannerArticlePackage(String id) {
        String userEmail = SystemManager.getInstance().getCurrentUser();
        Object[] paramArr = new Object[]{userEmail, id};
        HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_BANNER_ARTICLE_PACKAGE_V5, paramArr);
    }

    // ////////////////////////////////////////////////////////////////////////////////
    // 值精选
    /** 单篇精选文章http请求*/
    public void syncSelectionSingleArticle(String articleId) {
        String userId = SystemManager.getInstance().getCurrentUser();
        // The session id goes first and the device parameter last. The same layout is used by the
        // recommend request below.
        Object[] params = new Object[]{
                UserPreferencesManager.getInstance().getSessionId(),//session id
                articleId,   //文章id
                userId,   //user id
                SyncDataLogic.getInstance().getLoginDeviceParam()   //设置请求参数
        };
        HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_SELECTION_SINGLE_ARTICLE, params);
    }

    /** 单篇精选文章推荐http请求*/
    public void syncSelectionSingleArticleRecommend(String articleId) {
        String userId = SystemManager.getInstance().getCurrentUser();
        Object[] params = new Object[]{
                UserPreferencesManager.getInstance().getSessionId(),//session id
                articleId,   //文章id
                userId,   //user id
                SyncDataLogic.getInstance().getLoginDeviceParam()   //设置请求参数
        };
        HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_SELECTION_SINGLE_ARTICLE_RECOMMEND, params);
    }

    /**
     * 同步值精选最新列车 时间倒叙.
     */
    public void syncSelectionLastest(String category, String timeKey) {
        // User id comes before session id here, unlike most requests in this class, so the order
        // must match GET_SELECTION_LASTEST.
        Object[] params = new Object[]{
                SystemManager.getInstance().getCurrentUser(),  //user id
                UserPreferencesManager.getInstance().getSessionId(),//session id
                category,
                timeKey
        };
        HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_SELECTION_LASTEST, params);
    }

    /**获取用户推荐精选文章的类型*/
    public long syncSelectionRecommendArticleTypes() {
        Object[] params = new Object[]{
                UserPreferencesManager.getInstance().getSessionId(),//session id
        };

        // The id of the queued task is returned so the caller can match the response.
        return HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_RECOMMEND_ARTICLE_TYPE, params);
    }

    public void sendVisitWebSite(String url) {
        HamiBookTaskLogic.getInstance().addRequestTask(RequestType.SEND_VISIT_WEB_SITE, url);
    }

    public void syncWebArticles(String timeKey) {
        // System type 0 is the default for web article lists.
        syncWebArticles(0, timeKey);
    }

    /**get rss article list.*/
    public void syncWebArticles(int systemType, String timeKey) {
        Object[] params = new Object[]{
                UserPreferencesManager.getInstance().getSessionId(),//session id
                SystemManager.getInstance().getCurrentUser(),//user id
                systemType,//system type
                timeKey
        };
        HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_WEB_ARTICLE, params);
    }

    /**get web article interaction.
     * @param source
     * @param articleId
     * @param pageNo
     * @param pageSize*/
    public void syncArticleInterAction(String source, String articleId, int pageNo, int pageSize) {
        Object[] params = new Object[]{
                SystemManager.getInstance().getCurrentUser(),//user id
                source,//source
                articleId,//article id
                "" + pageNo,//pageNo
                "" + pageSize
        };
        HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_WEB_ARTICLE_INTERACTION, params);
    }

    public void syncWebArticleTypes() {
        HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_WEB_ARTICLE_TYPES);
    }

    /**get web article interaction.
     * @param articleId*/
    public void getWebArticleInteraction(String articleId) {
        // Page number and size are sent as 0. They are passed as strings.
        syncArticleInterAction("rss", articleId, 0, 0);
    }

    /**get vip article interaction.
     * @param articleId*/
    public void getVipArticleInteraction(String articleId) {
        syncArticleInterAction("vip", articleId, 0, 0);
    }

    /**post article interaction.
     * @param source
     * @param articleId
     * @param interaction*/
    public void postArticleInterAction(String source, String articleId, String interaction) {
        // The same parameter order is used for posting and deleting an interaction. source is
        // "rss" or "vip", and interaction is "like", "later" or "read".
        Object[] params = new Object[]{
                SystemManager.getInstance().getCurrentUser(),//user id
                source,//article source
                articleId,//articleId id
                interaction
        };
        HamiBookTaskLogic.getInstance().addRequestTask(RequestType.POST_WEB_ARTICLE_INTERACTION, params);
    }

    /**like web article.
     * @param articleId*/
    public void likeWebArticle(String articleId) {
        postArticleInterAction("rss", articleId, "like");
    }

    /**mark web article as read later.
     * @param articleId*/
    public void laterWebArticle(String articleId) {
        postArticleInterAction("rss", articleId, "later");
    }

    /**mark web article as read.
     * @param articleId*/
    public void readedWebArticle(String articleId) {
        postArticleInterAction("rss", articleId, "read");
    }

    /**like vip article.
     * @param articleId*/
    public void likeVipArticle(String articleId) {
        postArticleInterAction("vip", articleId, "like");
    }

    /**mark vip article as read later.
     * @param articleId*/
    public void laterVipArticle(String articleId) {
        postArticleInterAction("vip", articleId, "later");
    }

    /**mark vip article as read.
     * @param articleId*/
    public void readedVipArticle(String articleId) {
        postArticleInterAction("vip", articleId, "read");
    }

    /**delete article interaction.
     * @param source
     * @param articleId
     * @param interaction*/
    public void deleteArticleInterAction(String source, String articleId, String interaction) {
        // Delete wrappers exist only for "like" and "later". No unread call is offered.
        Object[] params = new Object[]{
                SystemManager.getInstance().getCurrentUser(),//user id
                source,//article source
                articleId,//article id
                interaction
        };
        HamiBookTaskLogic.getInstance().addRequestTask(RequestType.DELETE_WEB_ARTICLE_INTERACTION, params);
    }

    /**unlike web article.
     * @param articleId*/
    public void unLikeWebArticle(String articleId) {
        deleteArticleInterAction("rss", articleId, "like");
    }

    /**remove web article from read later.
     * @param articleId*/
    public void unLaterWebArticle(String articleId) {
        deleteArticleInterAction("rss", articleId, "later");
    }

    /**unlike vip article.
     * @param articleId*/
    public void unLikeVipArticle(String articleId) {
        deleteArticleInterAction("vip", articleId, "like");
    }

    /**remove vip article from read later.
     * @param articleId*/
    public void unLaterVipArticle(String articleId) {
        deleteArticleInterAction("vip", articleId, "later");
    }

    /**get rss article content.*/
    public void syncWebArticleContent(String articleId) {
        Object[] params = new Object[]{
                UserPreferencesManager.getInstance().getSessionId(),//session id
                SystemManager.getInstance().getCurrentUser(),//user id
                articleId,//article id
        };
        HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_WEB_ARTICLE_CONTENT, params);
    }

    public void syncSendErrorBackToServer(String userId, String deviceType, String laguage, int verCode, String errorInfo) {
        // The arguments are passed in the order userId, deviceType, language, version code, error
        // info.
        HamiBookTaskLogic.getInstance().addRequestTask(RequestType.SEND_ERROR_BACK_TO_SERVER, userId, deviceType, laguage, verCode, errorInfo);
    }

    /**uncollect article.
     * @param ids1
     * @param ids2*/
    public void unCollectArticles(String ids1, String ids2) {
        Object[] params = new Object[]{
                SystemManager.getInstance().getCurrentUser(),//user id
                ids1,//ids1
                ids2,//ids2
        };
        HamiBookTaskLogic.getInstance().addRequestTask(RequestType.UNCOLLECT_ARTICLES, params);
    }

    /**
     * parse response
     * @param bookList
     * @param source
     * @param articleId
     */
    public void parseArticleInterAction(ServerArticleInteractionList bookList, String source, String articleId) {
        insertArticleInterAction(bookList, source, articleId);
    }

    /**
     * ids1 entries are recorded with type 1 and ids2 entries with type 2, in that order, so the
     * two lists stay index-aligned. Empty input and empty pieces such as the one in "a,,b" are
     * skipped. A null ids1 or ids2 would throw on split.
     */
    public void parseDeleteCollectArticles(String userId, String ids1, String ids2, boolean isError) {
        ArrayList<String> articleIds = new ArrayList<String>();
        ArrayList<Integer> articleTypes = new ArrayList<Integer>();
        if (!"".equals(ids1)) {
            String[] strs = ids1.split(",");
            for (int i = 0; i < strs.length; i++) {
                String articleId = strs[i];
                if (!"".equals(articleId)) {
                    articleIds.add(articleId);
                    articleTypes.add(1);
                }
            }
        }

        if (!"".equals(ids2)) {
            String[] strs = ids2.split(",");
            for (int i = 0; i < strs.length; i++) {
                String articleId = strs[i];
                if (!"".equals(articleId)) {
                    articleIds.add(articleId);
                    articleTypes.add(2);
                }
            }
        }

        // The same id lists go to the success handler or the error handler depending on isError.
        if (!isError) {
            CollectArticleLogic.getInstance().deleteCollerctArticleFileForResponse(userId, articleIds, articleTypes);
        } else {
            CollectArticleLogic.getInstance().deleteCollerctArticleFileErrorForResponse(userId, articleIds, articleTypes);
        }
    }

    /**
     * parse response
     * @param bookList
     * @param userId
     */
    public void parseArticleInterActionCount(ServerArticleInteractionList.ServerArticleInteractionCount bookList,
                                             String userId, String articleId, String source, String interaction, Object request) {
        insertArticleInterActionCount(bookList, userId, articleId, source, interaction, request);
    }

    private void insertArticleInterAction(ServerArticleInteractionList bookList, String source, String articleId) {
        if (bookList != null) {
            bookList.getList();
        }
    }

    /**
     * Any source other than "vip" or "rss" is ignored, as is a null count object.
     */
    private void insertArticleInterActionCount(ServerArticleInteractionList.ServerArticleInteractionCount bookInteraction, String userId, String articleId, String source, String interaction, Object request) {
        if (bookInteraction != null) {
            // The count columns are always updated for a known source. The per-user flag depends
            // on the interaction and on the request class: a post sets the flag, and a delete
            // clears only "like". For "read" and "later", a delete request changes only the
            // counts.
            if ("vip".equals(source)) {
                BookDBManager.getInst().updateVIPArticlesCountState(userId, articleId, bookInteraction.likeCount, bookInteraction.readCount, bookInteraction.laterCount);
                if ("read".equals(interaction)) {
                    if (request instanceof PostArticlesInteractionRequest) {
                        BookDBManager.getInst().updateVIPArticleReadState(userId, articleId);
                    }
                } else if ("like".equals(interaction)) {
                    if (request instanceof PostArticlesInteractionRequest) {
                        BookDBManager.getInst().updateVIPArticleLikeState(userId, articleId);
                    } else if (request instanceof DeleteArticlesInteractionRequest) {
                        BookDBManager.getInst().removeVIPArticleLikeState(userId, articleId);
                    }
                } else if ("later".equals(interaction)) {
                    if (request instanceof PostArticlesInteractionRequest) {
                        BookDBManager.getInst().updateVIPArticleCollectState(userId, articleId);
                    }
                }
            } else if ("rss".equals(source)) {
                BookDBManager.getInst().updateWebArticlesCountState(userId, articleId, bookInteraction.likeCount, bookInteraction.readCount, bookInteraction.laterCount);
                if ("read".equals(interaction)) {
                    if (request instanceof PostArticlesInteractionRequest) {
                        BookDBManager.getInst().updateWebArticleReadState(userId, articleId);
                    }
                } else if ("like".equals(interaction)) {
                    if (request instanceof PostArticlesInteractionRequest) {
                        BookDBManager.getInst().updateWebArticleLikeState(userId, articleId);
                    } else if (request instanceof DeleteArticlesInteractionRequest) {
                        BookDBManager.getInst().removeWebArticleLikeState(userId, articleId);
                    }
                } else if ("later".equals(interaction)) {
                    if (request instanceof PostArticlesInteractionRequest) {
                        BookDBManager.getInst().updateWebArticleCollectState(userId, articleId);
                    }
                }
            }
        }
    }

    public void getUserRentHistory(String bookId) {

        Object[] params = new Object[]{
                UserPreferencesManager.getInstance().getSessionId(),//session id
                SystemManager.getInstance().getCurrentUser(),//sync user
                bookId
        };
        HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_USER_RENT_HISTOY, params);
    }

    /**
     * This returns the queued task id, which the caller uses to match the one-time-password
     * response.
     */
    public long sessionKey2OTP() {
        Object[] params = new Object[]{
                UserPreferencesManager.getInstance().getSessionId(),//session id
        };
        return HamiBookTaskLogic.getInstance().addRequestTask(RequestType.SESSION_KEY_2_OTP, params);
    }

    public long OTP2sessionKey(String otp) {
        // The device type is "gpad" on tablets and "gphone" otherwise. Spaces in the brand, model
        // and OS version become underscores before they are sent.
        String deviceType = "gphone";
        if (SystemManager.getInstance().isPad()) {
            deviceType = "gpad";
        }
        Object[] params = new Object[]{
                otp,
                deviceType,
                SystemManager.getInstance().getIMEI(),
                SystemManager.getInstance().getBrand().replace(" ", "_"),
                SystemManager.getInstance().getModel().replace(" ", "_"),
                SystemManager.getInstance().getOSVersion().replace(" ", "_"),
        };
        return HamiBookTaskLogic.getInstance().addRequestTask(RequestType.OTP_2_SESSION_KEY, params);
    }

    public long pisPostUserUpgrade(String ciid) {
        Object[] params = new Object[]{
                SystemManager.getInstance().getCurrentUser(), ciid
        };
        return HamiBookTaskLogic.getInstance().addRequestTask(RequestType.PIS_POST_USER_UPGRADE, params);
    }

    public void deleteAllSeriesCount(String userId) {
        BookDBManager.getInst().deleteAllSeriesCount(userId);
    }

    /**
     * The series counts are read from the cloud table for the current user and passed on as a
     * list. A null or empty cursor still leads to a call with an empty list. The cursor is closed
     * after reading.
     */
    public void insertOrUpdateSeriesCount() {
        ArrayList<SeriesCount> seriesCountList = new ArrayList<SeriesCount>();
        String userId = SystemManager.getInstance().getCurrentUser();
        Cursor seriesCursor = BookDBManager.getInst().getSeriesCountFromCloud(userId);
        if (null != seriesCursor) {
            if (seriesCursor.moveToFirst()) {
                do {
                    SeriesCount seriesCount = new SeriesCount();
                    seriesCount.setUserId(userId);
                    // getColumnIndexOrThrow fails loudly if the cloud query lacks seriesNumber or
                    // bookVersion.
                    seriesCount.setSeriesCount(seriesCursor.getInt(seriesCursor.getColumnIndexOrThrow("seriesNumber")));
                    seriesCount.setBookVersion(seriesCursor.getString(seriesCursor.getColumnIndexOrThrow("bookVersion")));
                    seriesCountList.add(seriesCount);
                } while (seriesCursor.moveToNext());
            }

            seriesCursor.close();
        }

        BookDBManager.getInst().insertOrUpdateSeriesCount(seriesCountList);
    }

    /**
     * PIS parsePkgCategory
     * @param bookResponse
     * @param userId
     */
    public synchronized void parsePkgCategory(ServerPkgCategory bookResponse, String userId) {
        // The result code is read before any null check, so bookResponse must not be null here.
        // Only a "0" code writes to the database; any other code is only logged.
        if (bookResponse.getResultCode().equals("0")) {
            insertPkgCategory(bookResponse, userId);
        } else {
            SystemManager.dbgLog(LOGTAG, "parsePkgCategory result code error:" + bookResponse.getResultCode());
        }
    }

    /**
     * insert or update the UserPackageInfo data
     */
    private void insertPkgCategory(ServerPkgCategory bookResponse, String userId) {
        if (bookResponse == null) {
            return;
        }

        // startTime stamps every row written in this run. Rows of the same package and user that
        // still hold an older stamp are deleted afterwards. Example: rows written at 1000 survive,
        // while rows left from 900 are removed.
        long startTime = System.currentTimeMillis();
        ArrayList<String> packageIds = new ArrayList<String>();
        ArrayList<ContentValues> values = new ArrayList<ContentValues>();

        boolean isNeedAddCategoryRecentBuyAvaliable = false;
        if (bookResponse.getPkg() != null
                && bookResponse.getPkg().size() > 0) {
            Map<String, Map<String, ServerPkgCategory.ServerPkgCategoryObj>> pkgs = bookResponse.getPkg();
            for (Map.Entry<String, Map<String, ServerPkgCategory.ServerPkgCategoryObj>> pkg : pkgs.entrySet()) {
                String packageId = pkg.getKey();
                // Every package key containing "pkg_10001_" (any case) collapses into the single
                // id "PKG_10001", so its categories are stored, and later pruned, under that one
                // package.
                if (packageId.toLowerCase().contains("pkg_10001_")) {
                    packageId = "PKG_10001";
                }
                // The list is kept free of duplicates because several keys can collapse to the
                // same id, and each id later costs one delete.
                if (!packageIds.contains(packageId)) {
                    packageIds.add(packageId);
                }

                Map<String, ServerPkgCategory.ServerPkgCategoryObj> categoryMap = pkg.getValue();
                for (Map.Entry<String, ServerPkgCategory.ServerPkgCategoryObj> category : categoryMap.entrySet()) {
                    String customCategoryId = category.getKey();
                    ServerPkgCategory.ServerPkgCategoryObj categoryObj = category.getValue();
                    ContentValues cv = new ContentValues();
                    cv.put("customCategoryId", customCategoryId);
                    cv.put("name", categoryObj.name);
                    cv.put("rank", categoryObj.id);
                    cv.put("userId", userId);
                    cv.put("packageId", packageId);                        //套餐Id
                    cv.put("categorySourceType", "1");
                    cv.put("lastModifiedTime", startTime);

                    // Package category ids must have at least two characters, or charAt(1) throws.
                    // The second character decides the type first: '0' gives 0 and '2' gives 2.
                    // The literal ids are checked only when that character matches neither.
                    if (customCategoryId.charAt(1) == '0') {
                        cv.put("categoryType", 0);
                    } else if (customCategoryId.charAt(1) == '2') {
                        cv.put("categoryType", 2);
                    } else if ("150000".equals(customCategoryId)) {
                        cv.put("categoryType", 1);
                    } else if ("130000".equals(customCategoryId)) {
                        cv.put("categoryType", 2);
                    } else {
                        cv.put("categoryType", 1);
                    }
                    values.add(cv);
                }
            }
        }

        if (bookResponse.getUserBook() != null
                && bookResponse.getUserBook().size() > 0) {
            Map<String, ServerPkgCategory.ServerPkgCategoryObj> pkgs = bookResponse.getUserBook();
            for (Map.Entry<String, ServerPkgCategory.ServerPkgCategoryObj> category : pkgs.entrySet()) {
                String customCategoryId = category.getKey();
                ServerPkgCategory.ServerPkgCategoryObj categoryObj = category.getValue();

                // The flag is set only when "999999" appears among the user-book categories. It is
                // written on every run, so when that id is absent the flag is reset to false.
                if (customCategoryId.equalsIgnoreCase("999999")) {
                    isNeedAddCategoryRecentBuyAvaliable = true;
                }

                ContentValues cv = new ContentValues();
                cv.put("customCategoryId", customCategoryId);
                cv.put("name", categoryObj.name);
                cv.put("rank", categoryObj.id);
                cv.put("userId", userId);
                cv.put("packageId", "-1");    //不是套餐包
                cv.put("categorySourceType", "2");
                cv.put("lastModifiedTime", startTime);

                // Unlike package rows, user-book rows never get categoryType 0: a '0' second
                // character falls through to the default 1. Ids must have at least two characters
                // here too.
                if (customCategoryId.charAt(1) == '2') {
                    cv.put("categoryType", 2);
                } else if ("150000".equals(customCategoryId)) {
                    cv.put("categoryType", 1);
                } else if ("130000".equals(customCategoryId)) {
                    cv.put("categoryType", 2);
                } else {
                    cv.put("categoryType", 1);
                }
                values.add(cv);
            }
        }

        UserPreferencesManager.getInstance().setCategoryRecentBuyAvailable(userId, isNeedAddCategoryRecentBuyAvaliable);
        // "-1" is the package id of the user-book rows, so adding it here prunes stale user-book
        // categories as well.
        packageIds.add("-1");

        ContentValues[] contentValues = null;
        // bulkInsert is skipped when the response held no categories. The delete loop below still
        // runs, so every category of the listed packages, including the "-1" rows, is removed.
        if (values.size() > 0) {
            contentValues = new ContentValues[values.size()];
            values.toArray(contentValues);
            cxt.getContentResolver().bulkInsert(CloudUpdateProvider.URI_InsertOrUpdate_PkgCategory, contentValues);
        }

        // remove categories of each package that were not refreshed in this run
        for (String pkgId : packageIds) {
            String[] sms = new String[]{pkgId, userId, "" + startTime};
            String SELECT = "packageId = ? AND userId = ? AND lastModifiedTime <> ? ";
            cxt.getContentResolver().delete(
                    BookDBProvider.URI_CustomCategories,
                    SELECT, sms);
        }

        // Observers of the bookshelf package filter are told to reload only after both the insert
        // and the delete are done.
        cxt.getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetBookshelfUserFilterPackage, null);

        long endTime = System.currentTimeMillis();
        SystemManager.dbgLog(LOGTAG, "UserPackageInfo execute time =" + (endTime - startTime) + "ms");
    }

    public void getBookListV5(String categoryType, String categoryId, String pageIndex) {
        // An empty isbn means the list is fetched by category.
        getBookListV5(categoryType, categoryId, "", pageIndex, false);
    }

    public void getBookListByISBNV5(String categoryType, String isbn, String pageIndex) {
        // An empty category id means the search is by isbn.
        getBookListV5(categoryType, "", isbn, pageIndex, false);
    }

    /**
     * get category contains book data.
     * @param categoryType
     * @param categoryId
     * @param pageIndex
     */
    public void getBookListV5(String categoryType, String categoryId, String isbn, String pageIndex, boolean isReverse) {
        String userId = SystemManager.getInstance().getCurrentUser();
        String sessionId = UserPreferencesManager.getInstance().getSessionId();

        // The last-update lookup is skipped for extra category ids. The request is queued either
        // way.
        if (!BookLogic.isExtraCategoryId(categoryId)) {
            PersonalLogic.getInstance().getBookListLastUpdate(userId, categoryType, categoryId);
        }

        Object[] params = new Object[]{
                userId,
                sessionId,
                categoryType,
                categoryId,
                isbn,   //根据isbn搜索图书
                isReverse ? "-1" : "0",
                pageIndex,
                ""      //latestkey
        };
        HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_BOOK_LIST_V5, params);
    }

    /**
     * This uses the same request as getBookListV5, but with no isbn or page index, and the latest
     * key in the last slot.
     */
    public void getBookListForLatestV5(String categoryType, String categoryId, String latestkey) {
        Object[] params = new Object[]{
                SystemManager.getInstance().getCurrentUser(),
                UserPreferencesManager.getInstance().getSessionId(),
                categoryType,
                categoryId,
                "",
                "0",
                "",
                latestkey      //latestkey
        };
        HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_BOOK_LIST_V5, params);
    }

    public void getBuyRecommendV5() {
        Object[] params = new Object[]{
                UserPreferencesManager.getInstance().getSessionId()
        };
        HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_USER_BUY_RECOMMEND_V5, params);

    }

    //get suggest books by current book
    public void getSuggestBooks(String bookid, String loginDevice) {
        Object[] params = new Object[]{
                UserPreferencesManager.getInstance().getSessionId(),
                SystemManager.getInstance().getCurrentUser(),
                bookid,
                loginDevice
        };
        HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_SUGGEST_BOOKS_V5, params);
    }

    //get feed books
    public void getRecommendBookV5() {
        Object[] params = new Object[]{
                UserPreferencesManager.getInstance().getSessionId(),
                SystemManager.getInstance().getCurrentUser(),
                SyncDataLogic.getInstance().getLoginDeviceParam()
        };
        HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_RECOMMEND_BOOK, params);
    }

    /**
     * get book info.
     * @param loginDevice
     * @param bookIds
     */
    public boolean getSingleBookNow(String loginDevice, List<String> bookIds) {
        String userId = SystemManager.getInstance().getCurrentUser();
        String sessionId = UserPreferencesManager.getInstance().getSessionId();
        String bookIdStr = "";
        // Ids are joined with commas, and the trailing comma is cut. Example: ["12","34"] becomes
        // "12,34". An empty list gives "".
        for (String bookId : bookIds) {
            bookIdStr = bookIdStr + bookId;
            bookIdStr = bookIdStr + ",";
        }
        if (bookIdStr.endsWith(",")) {
            bookIdStr = bookIdStr.substring(0, bookIdStr.length() - 1);
        }
        boolean more = true;
        // This runs the HTTP request on the calling thread instead of queueing it, so it must not
        // be called from the UI thread. Any exception is reported as false.
        long requestId = Request.generateRequestId(GetSingleBookRequestV5.class, true);
        GetSingleBookRequestV5 request = new GetSingleBookRequestV5(requestId, userId, sessionId, loginDevice, bookIdStr, more);
        try {
            return request.executeHttp();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * get book info.
     * @param loginDevice
     * @param bookList
     */
    public long getSingleBookV5(String loginDevice, List<String> bookList) {
        String userId = SystemManager.getInstance().getCurrentUser();
        String sessionId = UserPreferencesManager.getInstance().getSessionId();
        String bookIds = "";
        // Ids are joined the same way as in getSingleBookNow, then queued, and the queued task id
        // is returned.
        for (String bookId : bookList) {
            bookIds = bookIds + bookId;
            bookIds = bookIds + ",";
        }
        if (bookIds.endsWith(",")) {
            bookIds = bookIds.substring(0, bookIds.length() - 1);
        }
        return HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_SINGLE_BOOK_V5, userId, sessionId, loginDevice, bookIds, "0");
    }

    /**
     * get book info.
     * @param loginDevice
     * @param bookId
     */
    public long getSingleBookV5(String loginDevice, String bookId) {
        String userId = SystemManager.getInstance().getCurrentUser();
        String sessionId = UserPreferencesManager.getInstance().getSessionId();
        Object[] params = new Object[]{
                userId,
                sessionId,
                loginDevice,
                bookId,
                "0"
        };
        return HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_SINGLE_BOOK_V5, params);
    }

    /**
     * parse response
     * @param userId
     * @param bookList
     * @throws Exception
     */
    public void parseBookListV5(String userId, List<ServerBook> bookList) throws Exception {
        // A null list is reported as an exception, so the caller treats it as an error response.
        if (bookList == null) {
            throw new Exception("parseBookListV5 result code error");
        } else {
            insertBookListV5(bookList, userId);
        }
    }

/**
 * Flattens the server book list into three row maps and hands them to the map-based
 * insertBookListV5 overload. It is synchronized on this instance, so two syncs on the same object
 * cannot build and write their batches at the same time. A null or empty list builds nothing, but
 * the change notifications at the end still fire.
 */
private synchronized void insertBookListV5(List<ServerBook> bookList, String userId) {
        // Insert book information.
        long start = System.currentTimeMillis();

        // Row maps are keyed by bookId, bookId_packageId or bookId_general. A book or package that
        // appears twice in the list replaces its earlier row, so the last one wins.
        HashMap<String, ContentValues> bookValues = new HashMap<String, ContentValues>();
        HashMap<String, ContentValues> bookUserValues = new HashMap<String, ContentValues>();
        HashMap<String, ContentValues> bookPackageValues = new HashMap<String, ContentValues>();

        // The time is stored in whole seconds, so 1700000000123 ms becomes "1700000000". Every
        // package row in this batch gets the same value.
        String modifiedTime = String.valueOf(System.currentTimeMillis()/1000);
        ContentValues values = null;

        if (bookList != null && bookList.size() > 0) {
            if (bookList != null && bookList.size() > 0) {
                for (ServerBook book : bookList) {
                    // A book with both package fields set gets one purchased row per package, with
                    // orderType 1. Any other book falls to the else branch and gets a single
                    // "general" row with orderType 0.
                    if (book.book_pkg_id != null && book.book_pkg_ex != null) {
                        values = new ContentValues();
                        values.put("allformat", book.allformat);
                        values.put("bookAuthor", book.book_author);
                        values.put("bookCoverGiantURL", book.book_cover_giant);
                        values.put("bookCoverHugeURL", book.book_cover_huge);
                        values.put("bookCoverLargeURL", book.book_cover_large);
                        values.put("bookCoverURL", book.book_cover);
                        values.put("bookCP", book.book_cp);
                        values.put("bookId", book.book_id);
                        values.put("categoryId", book.getBook_category());
                        values.put("bookMd5", book.book_md5);
                        values.put("ISBNId", book.book_ISBN);
                        values.put("ISBNName", book.book_isbn_name);
                        values.put("bookName", book.book_name);
                        values.put("format", book.format);
                        values.put("fileSize", book.filesize);
                        // A missing ttsflag is stored as "2" and a missing special_reader as "0",
                        // so these columns are never written as null.
                        values.put("ttsflag", book.ttsflag!= null?book.ttsflag:"2");
                        values.put("special_reader", book.special_reader!= null?book.special_reader:"0");
                        // An unparseable or missing value becomes 0, and -1 is also folded to 0,
                        // so this column never receives -1.
                        int summaryFlag = StringUtil.parseInt(book.summary_flag, 0);
                        if(summaryFlag == -1){
                            summaryFlag = 0;
                        }
                        values.put("summary_flag", summaryFlag);
                        int ttsflag = StringUtil.parseInt(book.tts_audio_flag, 0);
                        if(ttsflag == -1){
                            ttsflag = 0;
                        }
                        values.put("tts_audio_flag", ttsflag);
                        values.put("bookNamePinyin", book.book_product_name_pinyin);
                        values.put("bookAuthorPinyin", book.book_author_pinyin);
                        values.put("bookCPPinyin", book.book_cp_pinyin);
                        // The version key is ISBN plus the version, for example "978X" + "3" =
                        // "978X3". When the version is null, empty or the literal text "null", the
                        // bookId is used in its place. Java string concatenation turns a null ISBN
                        // into the text "null".
                        if(book.book_version == null || "".equals(book.book_version) || "null".equals(book.book_version)){
                            values.put("bookVersion", book.book_ISBN + book.book_id);
                        }else{
                            values.put("bookVersion", book.book_ISBN + book.book_version);
                        }
                        // The subCategoryId key is left out of the row entirely when the server
                        // sends none.
                        if(book.book_subcategory != null){
                            values.put("subCategoryId", book.book_subcategory);
                        }
                        // Only the exact string "1" marks the book as multimedia. Null or any
                        // other value stores 0.
                        values.put("multiMedia", (book.multimedia != null && book.multimedia.equals("1"))?1:0);//0 是否为多媒体书籍。 1表示多媒体 ，0则表示非多媒体；
                        values.put("extraCategoryId", "");
                        bookValues.put(book.book_id, values);

                        values = new ContentValues();
                        // CBLId joins user and book, for example "u1" and "b9" give "u1_b9". The
                        // user row and every package row for that book share this value.
                        values.put("CBLId", userId + "_" + book.book_id);
                        values.put("userId", userId);
                        values.put("bookId", book.book_id);
                        values.put("bookIsTrial", book.book_isTrial);
                        values.put("rank", 0);
                        bookUserValues.put(book.book_id, values);
                        // When extended package entries exist, each entry supplies its own start
                        // and end time. Otherwise the plain package id list is used with the
                        // book-level times.
                        if (book.getBook_pkg_ex() != null) {
                            List<ServerBook.PkgEx> book_pkg_ex = book.getBook_pkg_ex();
                            for (int i = 0; i < book_pkg_ex.size(); i++) {
                                ServerBook.PkgEx p_ex = book_pkg_ex.get(i);
                                String publishTime = null;
                                String unAvailableTime = null;
                                String packageId = p_ex.id;

                                // Any id containing "pkg_10001_", in any letter case, collapses to
                                // "PKG_10001". For example "PKG_10001_A" becomes "PKG_10001".
                                if(packageId.toLowerCase().contains("pkg_10001_")){
                                	packageId = "PKG_10001";
                                }

                                publishTime = p_ex.start_time;
                                unAvailableTime = p_ex.end_time;
                                values = new ContentValues();
                                values.put("CBLId", userId + "_" + book.book_id);
                                values.put("userId", userId);
                                values.put("bookId", book.book_id);
                                values.put("available", 1);
                                values.put("packageId", packageId);
                                values.put("publishTime", publishTime);
                                values.put("unAvailableTime", unAvailableTime);
                                values.put("orderId", book.orderId);
                                values.put("orderTime", book.book_orderTime_t);
                                values.put("orderType", 1);
                                // CPPublishTime is written only when the release time is exactly
                                // 10 characters long. Any other length leaves the key out of the
                                // row.
                                if(book.getBook_releaseTime_t() != null && book.getBook_releaseTime_t().length() == 10){
                                    values.put("CPPublishTime", book.getBook_releaseTime_t());
                                }
                                values.put("serverOrderTime", book.getBook_orderTime_t());
                                values.put("modifiedTime", modifiedTime);
                                bookPackageValues.put(book.book_id + "_" + p_ex, values);
                            }
                        } else {
                            for (String packageId : book.getBook_pkg_id()) {
                            	
                            	// As above, every matching id collapses to "PKG_10001". Several
                            	// such ids on one book therefore share the key bookId_PKG_10001,
                            	// and only the last one is kept.
                            	if(packageId.toLowerCase().contains("pkg_10001_")){
                                	packageId = "PKG_10001";
                                }
                            	
                                values = new ContentValues();
                                values.put("CBLId", userId + "_" + book.book_id);
                                values.put("userId", userId);
                                values.put("bookId", book.book_id);
                                values.put("available", 1);
                                values.put("packageId", packageId);
                                values.put("publishTime", book.getBook_start_time());
                                values.put("unAvailableTime", book.getBook_end_time());
                                values.put("orderId", book.orderId);
                                values.put("orderTime", book.book_orderTime_t);
                                values.put("orderType", 1);
                                if(book.getBook_releaseTime_t() != null && book.getBook_releaseTime_t().length() == 10){
                                    values.put("CPPublishTime", book.getBook_releaseTime_t());
                                }
                                values.put("serverOrderTime", book.getBook_orderTime_t());
                                values.put("modifiedTime", modifiedTime);
                                bookPackageValues.put(book.book_id + "_" + packageId, values);
                            }
                        }
                    }
                    else {
                        // This block builds the same book row and user row as the package branch.
                        // A column change made there must also be made here.
                        values = new ContentValues();
                        values.put("allformat", book.allformat);
                        values.put("bookAuthor", book.book_author);
                        values.put("bookCoverGiantURL", book.book_cover_giant);
                        values.put("bookCoverHugeURL", book.book_cover_huge);
                        values.put("bookCoverLargeURL", book.book_cover_large);
                        values.put("bookCoverURL", book.book_cover);
                        values.put("bookCP", book.book_cp);
                        values.put("bookId", book.book_id);
                        values.put("categoryId", book.getBook_category());
                        values.put("bookMd5", book.book_md5);
                        values.put("ISBNId", book.book_ISBN);
                        values.put("ISBNName", book.book_isbn_name);
                        values.put("bookName", book.book_name);
                        values.put("format", book.format);
                        values.put("fileSize", book.filesize);
                        values.put("ttsflag", book.ttsflag!= null?book.ttsflag:"2");
                        values.put("special_reader", book.special_reader!= null?book.special_reader:"0");
                        int summaryFlag = StringUtil.parseInt(book.summary_flag, 0);
                        if(summaryFlag == -1){
                            summaryFlag = 0;
                        }
                        values.put("summary_flag", summaryFlag);
                        int ttsflag = StringUtil.parseInt(book.tts_audio_flag, 0);
                        if(ttsflag == -1){
                            ttsflag = 0;
                        }
                        values.put("tts_audio_flag", ttsflag);
                        values.put("bookNamePinyin", book.book_product_name_pinyin);
                        values.put("bookAuthorPinyin", book.book_author_pinyin);
                        values.put("bookCPPinyin", book.book_cp_pinyin);
                        if(book.book_version == null || "".equals(book.book_version) || "null".equals(book.book_version)){
                            values.put("bookVersion", book.book_ISBN + book.book_id);
                        }else{
                            values.put("bookVersion", book.book_ISBN + book.book_version);
                        }
                        if(book.book_subcategory != null){
                            values.put("subCategoryId", book.book_subcategory);
                        }
                        values.put("multiMedia", (book.multimedia != null && book.multimedia.equals("1"))?1:0);//0 是否为多媒体书籍。 1表示多媒体 ，0则表示非多媒体；
                        values.put("extraCategoryId", "");
                        bookValues.put(book.book_id, values);

                        values = new ContentValues();
                        values.put("CBLId", userId + "_" + book.book_id);
                        values.put("userId", userId);
                        values.put("bookId", book.book_id);
                        values.put("bookIsTrial", book.book_isTrial);
                        values.put("rank", 0);
                        bookUserValues.put(book.book_id, values);
    
                        values = new ContentValues();
                        values.put("CBLId", userId + "_" + book.book_id);
                        values.put("userId", userId);
                        values.put("bookId", book.book_id);
                        values.put("available", 1);
                        // In the general row, publishTime takes the order time instead of a start
                        // time.
                        values.put("publishTime", book.getBook_orderTime_t());
                        values.put("unAvailableTime", book.getBook_end_time());
                        values.put("orderId", book.orderId);
                        if(book.getBook_releaseTime_t() != null && book.getBook_releaseTime_t().length() == 10){
                            values.put("CPPublishTime", book.getBook_releaseTime_t());
                        }
                        // The server's JSON null marker for the order time is stored as "-1". Any
                        // other value, including a Java null, is passed through unchanged.
                        if (JSONObject.NULL.equals(book.getBook_orderTime_t())) {
                            values.put("orderTime", "-1");
                        } else {
                            values.put("orderTime", book.getBook_orderTime_t());
                        }
                        values.put("orderType", 0);
                        values.put("serverOrderTime", book.getBook_orderTime_t());
                        values.put("modifiedTime", modifiedTime);
                        // A book without package data gets exactly one package row, under the key
                        // bookId_general.
                        bookPackageValues.put(book.book_id + "_general", values);
                    }
                }
            }
        }

        // The overload is called only when at least one book row was built. bookValues is filled
        // for every book, so a non-empty input list always reaches it.
        if (bookValues.size() > 0) {
            insertBookListV5(bookValues, bookUserValues, bookPackageValues);
        }
        // The maps are emptied after the write whether or not the write happened.
        bookValues.clear();
        bookUserValues.clear();
        bookPackageValues.clear();
        
        // All six cursor URIs below are notified on every call, even when nothing was inserted, so
        // observers of those lists may requery.
        cxt.getContentResolver().notifyChange(
                com.cyvoria.eReader.db.provider.BookMutliCmdProvider.URI_GetSeriesBooks, null);
        cxt.getContentResolver()
                .notifyChange(
                        com.cyvoria.eReader.db.provider.BookMutliCmdProvider.URI_GetLocalDownloadedContent,
                        null);
        cxt.getContentResolver().notifyChange(
                com.cyvoria.eReader.db.provider.BookMutliCmdProvider.URI_GetMyDocDataByUser, null);
        cxt.getContentResolver()
                .notifyChange(
                        com.cyvoria.eReader.db.provider.BookMutliCmdProvider.URI_GetTrackBooks,
                        null);
        cxt.getContentResolver()
                .notifyChange(
                        com.cyvoria.eReader.db.provider.BookMutliCmdProvider.URI_GetTrackSeriesBooks,
                        null);
        cxt.getContentResolver().notifyChange(
                com.cyvoria.eReader.db.provider.BookMutliCmdProvider.URI_GetTrackBooksCount, null);
    }

    /**
     * Passes a non-null list on to the five-argument insertBookListV5 overload, with no package
     * list, together with the caller's sync time and first-request flag. A null list throws, so
     * callers must treat that as a failed sync.
     */
    public void parseBookListV5(String userId, ServerBookListV5 serverBookList,
            String lastSyncTime, boolean isFirstReq) throws Exception {
        if (serverBookList != null) {
            insertBookListV5(serverBookList, null, userId,
                    lastSyncTime, isFirstReq);
        } else {
            if(serverBookList != null)
            	SystemManager.dbgLog(LOGTAG, "parseBookListV5 result code error:" + serverBookList.getResultCode());
            throw new Exception("parseBookListV5 result code error");
        }
    }

	
	/**
	 * Synchronized so two syncs on one instance cannot interleave their clear-then-insert of extra
	 * category rows. When serverApiBookListV5 is null or has no book list, suggestBook is used
	 * instead; if both are empty, nothing is written but the change notifications still fire.
	 */
	private synchronized void insertBookListV5(ServerBookListV5 serverApiBookListV5, ServerSuggestBooks suggestBook, String userId, String categoryId, boolean isSaveBookInfo){
		String extraCategoryId = "";
		// Only an extra category id is copied onto each book row; for other categories
		// extraCategoryId is stored as an empty string, so a later clear by category does not
		// match ordinary rows.
		if(BookLogic.isExtraCategoryId(categoryId)){
			extraCategoryId = categoryId;
		}

		long start = System.currentTimeMillis();
		
	    HashMap<String, ContentValues> hashValues_bookDetail = new HashMap<String, ContentValues>(); 
	    HashMap<String, ContentValues> hashValues_cloudBookList = new HashMap<String, ContentValues>(); 
	    HashMap<String, ContentValues> hashValues_orderDetail = new HashMap<String, ContentValues>(); 
	    // Taken once in whole seconds, so every order row in one call shares the same
	    // modifiedTime, e.g. 1700000000123 ms becomes "1700000000".
	    String sTime = String.valueOf(System.currentTimeMillis()/1000);
	    
	    if(serverApiBookListV5 != null && serverApiBookListV5.getBook_lists() != null){
			List<ServerBook> serverBooks = serverApiBookListV5.getBook_lists();
			
		    if(serverBooks != null && serverBooks.size() > 0){
	            for(ServerBook book : serverBooks){
	            	// Books that carry both package id and package detail lists get per-package
	            	// order rows below; any other book gets a single general order row in the else
	            	// branch.
	            	if(book.book_pkg_id != null && book.book_pkg_ex != null){
		            	// book表
		            	ContentValues valueBook = new ContentValues();
		                valueBook.put("allformat", book.allformat);
		                valueBook.put("bookAuthor", book.book_author);
		                valueBook.put("bookCoverGiantURL", book.book_cover_giant);
		                valueBook.put("bookCoverHugeURL", book.book_cover_huge);
		                valueBook.put("bookCoverLargeURL", book.book_cover_large);
		                valueBook.put("bookCoverURL", book.book_cover);
		                valueBook.put("bookCP", book.book_cp);
		                valueBook.put("bookId", book.book_id);
		                valueBook.put("categoryId", book.getBook_category());
		                valueBook.put("bookMd5", book.book_md5);
		                valueBook.put("ISBNId", book.book_ISBN);
		                valueBook.put("ISBNName", book.book_isbn_name);
		                valueBook.put("bookName", book.book_name);
		                valueBook.put("format", book.format);
		                valueBook.put("fileSize", book.filesize);
		                // A missing ttsflag is stored as "2" and a missing special_reader as "0",
		                // so those columns are never left null.
		                valueBook.put("ttsflag", book.ttsflag != null ? book.ttsflag : "2");
		                valueBook.put("special_reader", book.special_reader != null ? book.special_reader : "0");
		                int summary_flag_tmp = StringUtil.parseInt(book.summary_flag, 0);
		                // StringUtil.parseInt is given 0 as its default, and -1 is folded into 0
		                // as well, so the stored flag is never -1.
		                summary_flag_tmp = summary_flag_tmp == -1 ? 0 : summary_flag_tmp;
		                valueBook.put("summary_flag", summary_flag_tmp);
		                int tts_audio_flag_tmp = StringUtil.parseInt(book.tts_audio_flag, 0);
		                tts_audio_flag_tmp = tts_audio_flag_tmp == -1 ? 0 : tts_audio_flag_tmp;
		                valueBook.put("tts_audio_flag", tts_audio_flag_tmp);
		                valueBook.put("bookNamePinyin", book.book_product_name_pinyin);
		                valueBook.put("bookAuthorPinyin", book.book_author_pinyin);
		                valueBook.put("bookCPPinyin", book.book_cp_pinyin);
	
		            	// The literal string "null" is treated like a missing version. Without a
		            	// version, the book id stands in, e.g. ISBN "978X" with id "B1" gives
		            	// "978XB1".
		            	if(book.book_version!=null && !"".equals(book.book_version) && !"null".equals(book.book_version)){
		            		valueBook.put("bookVersion", book.book_ISBN+book.book_version);
		            	}else{
		            		valueBook.put("bookVersion", book.book_ISBN+book.book_id);
		            	}
		            	
		                if(book.book_subcategory != null){
		                	valueBook.put("subCategoryId", book.book_subcategory);
		                }
		                
		                // Only the exact string "1" counts as multimedia; any other value, or
		                // none, stores 0.
		                if(book.multimedia!=null){
		                	if (book.multimedia.equals("1")){
		                		valueBook.put("multiMedia",1);
		                	}else
		                		valueBook.put("multiMedia",0);
		                }else{
		                	valueBook.put("multiMedia",0);
		                }
		                
		                valueBook.put("extraCategoryId", extraCategoryId);
	
		                //插入bookdetail表
		                hashValues_bookDetail.put(book.book_id, valueBook);
	                    
		                // Cloud BookList Table
		                ContentValues valueCloud = new ContentValues(); 

		                // CBLId joins user and book ids with an underscore, e.g. "u1_B1". The same
		                // key is used in the order rows, which ties them to this cloud list row.
		                valueCloud.put("CBLId", userId+"_"+book.book_id);
		                valueCloud.put("userId", userId);
		                valueCloud.put("bookId", book.book_id);
		                valueCloud.put("bookIsTrial", book.book_isTrial);
		                valueCloud.put("rank", 0);
		                //插入cloudbooklist表
		                hashValues_cloudBookList.put(book.book_id, valueCloud);
	
		                // A list whose pkg is "books" holds individually bought books. They get
		                // one row with orderType 0 and no packageId, keyed "<bookId>_general".
		                if (serverApiBookListV5.getPkg()!=null && serverApiBookListV5.getPkg().equals("books")){
		    	            ContentValues valueOrderDetail = new ContentValues();
		    	            
		    	            valueOrderDetail.put("CBLId", userId + "_" + book.book_id);
		    	            valueOrderDetail.put("userId", userId);
		    	            valueOrderDetail.put("bookId", book.book_id);
		    	            valueOrderDetail.put("available", 1);

		    	            valueOrderDetail.put("publishTime", book.getBook_orderTime_t());
		    	            valueOrderDetail.put("unAvailableTime", book.getBook_end_time());
		    	            valueOrderDetail.put("orderId", book.orderId);
		    	            // The release time is stored only when it is exactly 10 characters
		    	            // long, the length of a seconds timestamp such as "1700000000"; any
		    	            // other form leaves CPPublishTime unset.
		    	            if (book.getBook_releaseTime_t()!=null && book.getBook_releaseTime_t().length()==10){
		    	            	valueOrderDetail.put("CPPublishTime", book.getBook_releaseTime_t());
		    	            }
		    	            // A JSON null order time is stored as "-1" so the column still gets a
		    	            // value; serverOrderTime below keeps the raw value.
		    	            if(JSONObject.NULL.equals(book.getBook_orderTime_t())){
		    	                valueOrderDetail.put("orderTime", "-1");
		    	            }else{
		    	                valueOrderDetail.put("orderTime", book.getBook_orderTime_t());
		    	            }
		    	            valueOrderDetail.put("orderType", 0);
		    	            valueOrderDetail.put("serverOrderTime", book.getBook_orderTime_t());
		    	            valueOrderDetail.put("modifiedTime", sTime);
		    	            hashValues_orderDetail.put(book.book_id+"_general", valueOrderDetail);
		                }else{
		                	//补充订单信息
		    	            List<ServerBook.PkgEx> idPkgs = book.getBook_pkg_ex();
		    	            // Package detail entries, when present, take precedence and supply
		    	            // per-package start and end times. Otherwise, the plain package id
		    	            // list is used with the book-level times.
		    	            if (idPkgs!=null){
		    	            	for (int pos=0; pos<idPkgs.size(); pos++){
		    	            		ServerBook.PkgEx pkgEx = idPkgs.get(pos);
		    	            		String pkg = pkgEx.id;
		    	            		// Every package id containing "pkg_10001_", in any letter
		    	            		// case, is merged into "PKG_10001", so its variants share one
		    	            		// packageId value.
		    	            		if (pkg.toLowerCase().contains("pkg_10001_")){
			    	            		pkg = "PKG_10001";
		    	            		}
		    	            		
		    	            		String start_time = pkgEx.start_time;
		    	            		String end_time = pkgEx.end_time;
		    		    	            
		    	            		ContentValues valueOrderDetail = new ContentValues();
		    	            		valueOrderDetail.put("CBLId", userId + "_" + book.book_id);
		    	            		valueOrderDetail.put("userId", userId);
		    	            		valueOrderDetail.put("bookId", book.book_id);
		    	            		valueOrderDetail.put("available", 1);
		    	            		
		    	            		valueOrderDetail.put("packageId", pkg);
		    	            		
		    	            		valueOrderDetail.put("publishTime", start_time);
		    	            		valueOrderDetail.put("unAvailableTime", end_time);
		    	            		valueOrderDetail.put("orderId", book.orderId);
		    	            		valueOrderDetail.put("orderTime", book.book_orderTime_t);
		    	            		// Package-based orders use orderType 1, as opposed to 0 for
		    	            		// general orders.
		    	            		valueOrderDetail.put("orderType", 1);
		    	            		if (book.getBook_releaseTime_t()!=null && book.getBook_releaseTime_t().length()==10){
		    	            			valueOrderDetail.put("CPPublishTime", book.getBook_releaseTime_t());
		    	            		}
		    	            		valueOrderDetail.put("serverOrderTime", book.getBook_orderTime_t());
		    	            		valueOrderDetail.put("modifiedTime", sTime);
		    	            		hashValues_orderDetail.put(book.book_id + "_" + pkgEx, valueOrderDetail);
		    	            	}
		    	            }else{
		    	            	// This loop runs only when there is no package detail list. Each
		    	            	// package id becomes its own order row, keyed "<bookId>_<pkg>"
		    	            	// after the PKG_10001 merge, so two ids that collapse to PKG_10001
		    	            	// leave one row.
		    	            	for (String pkg : book.getBook_pkg_id()){
		    	            		if (pkg.toLowerCase().contains("pkg_10001_")){
		    	            			pkg = "PKG_10001";
		    	            		}
		    	            		
		    	            		String start_time = book.getBook_start_time();
		    	            		String end_time = book.getBook_end_time();
		    	            		
		    	            		ContentValues valueOrderDetail = new ContentValues();
		    	            		valueOrderDetail.put("CBLId", userId + "_" + book.book_id);
		    	            		valueOrderDetail.put("userId", userId);
		    	            		valueOrderDetail.put("bookId", book.book_id);
		    	            		valueOrderDetail.put("available", 1);
		    	            		
		    	            		valueOrderDetail.put("packageId", pkg);
		    	            		
		    	            		valueOrderDetail.put("publishTime", start_time);
		    	            		valueOrderDetail.put("unAvailableTime", end_time);
		    	            		valueOrderDetail.put("orderId", book.orderId);
		    	            		valueOrderDetail.put("orderTime", book.book_orderTime_t);
		    	            		valueOrderDetail.put("orderType", 1);
		    	            		if (book.getBook_releaseTime_t()!=null && book.getBook_releaseTime_t().length()==10){
		    	            			valueOrderDetail.put("CPPublishTime", book.getBook_releaseTime_t());
		    	            		}
		    	            		valueOrderDetail.put("serverOrderTime", book.getBook_orderTime_t());
		    	            		valueOrderDetail.put("modifiedTime", sTime);
		    	            		hashValues_orderDetail.put(book.book_id + "_" + pkg, valueOrderDetail);
		    	            	}
		    	            }
		                }
	            	}else{
	            		// book表
		            	ContentValues valueBook = new ContentValues();
		                valueBook.put("allformat", book.allformat);
		                valueBook.put("bookAuthor", book.book_author);
		                valueBook.put("bookCoverGiantURL", book.book_cover_giant);
		                valueBook.put("bookCoverHugeURL", book.book_cover_huge);
		                valueBook.put("bookCoverLargeURL", book.book_cover_large);
		                valueBook.put("bookCoverURL", book.book_cover);
		                valueBook.put("bookCP", book.book_cp);
		                valueBook.put("bookId", book.book_id);
		                valueBook.put("categoryId", book.getBook_category());
		                valueBook.put("bookMd5", book.book_md5);
		                valueBook.put("ISBNId", book.book_ISBN);
		                valueBook.put("ISBNName", book.book_isbn_name);
		                valueBook.put("bookName", book.book_name);
		                valueBook.put("format", book.format);
		                valueBook.put("fileSize", book.filesize);
		                valueBook.put("ttsflag", book.ttsflag != null ? book.ttsflag : "2");
		                valueBook.put("special_reader", book.special_reader != null ? book.special_reader : "0");
		                int summary_flag_tmp = StringUtil.parseInt(book.summary_flag, 0);
		                summary_flag_tmp = summary_flag_tmp == -1 ? 0 : summary_flag_tmp;
		                valueBook.put("summary_flag", summary_flag_tmp);
		                int tts_audio_flag_tmp = StringUtil.parseInt(book.tts_audio_flag, 0);
		                tts_audio_flag_tmp = tts_audio_flag_tmp == -1 ? 0 : tts_audio_flag_tmp;
		                valueBook.put("tts_audio_flag", tts_audio_flag_tmp);
		                valueBook.put("bookNamePinyin", book.book_product_name_pinyin);
		                valueBook.put("bookAuthorPinyin", book.book_author_pinyin);
		                valueBook.put("bookCPPinyin", book.book_cp_pinyin);

		            	if(book.book_version!=null && !"".equals(book.book_version) && !"null".equals(book.book_version)){
		            		valueBook.put("bookVersion", book.book_ISBN+book.book_version);
		            	}else{
		            		valueBook.put("bookVersion", book.book_ISBN+book.book_id);
		            	}
		                if(book.book_subcategory != null){
		                	valueBook.put("subCategoryId", book.book_subcategory);
		                }
		                
		                if(book.multimedia!=null){
		                	if (book.multimedia.equals("1")){
		                		valueBook.put("multiMedia",1);
		                	}else
		                		valueBook.put("multiMedia",0);
		                }else{
		                	valueBook.put("multiMedia",0);
		                }
		                
		                valueBook.put("extraCategoryId", extraCategoryId);

		                //插入bookdetail表
		                hashValues_bookDetail.put(book.book_id, valueBook);

		                // Cloud BookList Table
		                ContentValues valueCloud = new ContentValues(); 

		                valueCloud.put("CBLId", userId+"_"+book.book_id);
		                valueCloud.put("userId", userId);
		                valueCloud.put("bookId", book.book_id);
		                valueCloud.put("bookIsTrial", book.book_isTrial);
		                valueCloud.put("rank", 0);
		                //插入cloudbooklist表
		                hashValues_cloudBookList.put(book.book_id, valueCloud);

		                //补充订单信息
		                ContentValues valueOrderDetail = new ContentValues();
		                valueOrderDetail.put("CBLId", userId + "_" + book.book_id);
		                valueOrderDetail.put("userId", userId);
		                valueOrderDetail.put("bookId", book.book_id);
		                valueOrderDetail.put("available", 1);

		                valueOrderDetail.put("publishTime", book.getBook_orderTime_t());
		                valueOrderDetail.put("unAvailableTime", book.getBook_end_time());
		                valueOrderDetail.put("orderId", book.orderId);
		                if (book.getBook_releaseTime_t()!=null && book.getBook_releaseTime_t().length()==10){
		                	valueOrderDetail.put("CPPublishTime", book.getBook_releaseTime_t());
		                }
		                if(JSONObject.NULL.equals(book.getBook_orderTime_t())){
			                valueOrderDetail.put("orderTime", "-1");
			            }else{
			                valueOrderDetail.put("orderTime", book.getBook_orderTime_t());
			            }
		                valueOrderDetail.put("orderType", 0);
		                valueOrderDetail.put("serverOrderTime", book.getBook_orderTime_t());
		                valueOrderDetail.put("modifiedTime", sTime);
		                hashValues_orderDetail.put(book.book_id+"_general", valueOrderDetail);
	            	}
	                
	                //插入本体bookinfo表
	                if(isSaveBookInfo){
	                	insertBookInfo(book,userId);
	                }
	            }
		    }
	    }else if(suggestBook != null && suggestBook.getData() != null){
            // Suggested books always produce a package order row from their single book_pkg, with
            // orderType 1. The order and server order times come from the book start time.
            List<ServerSuggestBooks.SuggestBookData.SuggestBook> books = suggestBook.getData().getBooks();
            if(books != null && books.size() > 0){
                for(ServerSuggestBooks.SuggestBookData.SuggestBook book : books){
                    // book表
                    ContentValues valueBook = new ContentValues();
                    valueBook.put("bookAuthor", book.getBook_author());
                    valueBook.put("bookCoverHugeURL", book.getBook_cover_huge());
                    valueBook.put("bookCoverLargeURL", book.getBook_cover_large());
                    valueBook.put("bookCP", book.getBook_cp());
                    valueBook.put("bookId", book.getBook_id());
                    valueBook.put("categoryId", book.getBook_category());
                    valueBook.put("bookMd5", book.getBook_md5());
                    valueBook.put("ISBNId", book.getBook_ISBN());
                    valueBook.put("ISBNName", book.getBook_isbn_name());
                    valueBook.put("bookName", book.getBook_name());
                    valueBook.put("format", book.getFormat());
                    valueBook.put("fileSize", book.getFilesize());
                    // Suggested books set no special_reader, summary_flag or tts_audio_flag, and
                    // no giant or plain cover URL. Only ttsflag gets a default.
                    valueBook.put("ttsflag", book.getTtsflag() != null ? book.getTtsflag() : "2");
                    valueBook.put("bookNamePinyin", book.getBook_product_name_pinyin());
                    valueBook.put("bookAuthorPinyin", book.getBook_author_pinyin());
                    valueBook.put("bookCPPinyin", book.getBook_cp_pinyin());
                    
                    if(book.getBook_version()!=null && !"".equals(book.getBook_version()) && !"null".equals(book.getBook_version())){
                        valueBook.put("bookVersion", book.getBook_ISBN()+book.getBook_version());
                    }else{
                        valueBook.put("bookVersion", book.getBook_ISBN()+book.getBook_id());
                    }
                    if(book.getBook_subcategory() != null){
                        valueBook.put("subCategoryId", book.getBook_subcategory());
                    }
                    
                    if(book.getMultimedia()!=null){
                        if (book.getMultimedia().equals("1")){
                            valueBook.put("multiMedia",1);
                        }else
                            valueBook.put("multiMedia",0);
                    }else{
                        valueBook.put("multiMedia",0);
                    }

                    valueBook.put("extraCategoryId", extraCategoryId);
                    
                    //插入bookdetail表
                    hashValues_bookDetail.put(book.getBook_id(), valueBook);
                    
                    // Cloud BookList Table
                    ContentValues valueCloud = new ContentValues(); 
    
                    valueCloud.put("CBLId", userId+"_"+book.getBook_id());
                    valueCloud.put("userId", userId);
                    valueCloud.put("bookId", book.getBook_id());
                    // Integer.valueOf parses the trial flag text, so a non-numeric value throws
                    // NumberFormatException and stops the whole call before anything is written.
                    valueCloud.put("bookIsTrial", Integer.valueOf(book.getBook_isTrial()));
                    valueCloud.put("rank", 0);
                    //插入cloudbooklist表
                    hashValues_cloudBookList.put(book.getBook_id(), valueCloud);
    
                    //补充订单信息
                    ContentValues valueOrderDetail = new ContentValues();
                    valueOrderDetail.put("CBLId", userId + "_" + book.getBook_id());
                    valueOrderDetail.put("userId", userId);
                    valueOrderDetail.put("bookId", book.getBook_id());
                    valueOrderDetail.put("available", 1);
    
                    valueOrderDetail.put("packageId", book.getBook_pkg().getId());
                    valueOrderDetail.put("publishTime", book.getBook_pkg().getStart_time());
                    valueOrderDetail.put("unAvailableTime", book.getBook_pkg().getEnd_time());

                    valueOrderDetail.put("orderTime", book.getBook_start_time());
                    valueOrderDetail.put("orderType", 1);
                    if (book.getBook_releaseTime()!=null && book.getBook_releaseTime().length()==10){
                        valueOrderDetail.put("CPPublishTime", book.getBook_releaseTime());
                    }
                    valueOrderDetail.put("serverOrderTime", book.getBook_start_time());
                    valueOrderDetail.put("modifiedTime", sTime);
                    hashValues_orderDetail.put(book.getBook_id()+"_"+book.getBook_pkg(), valueOrderDetail);
                }
            }
        }
		
	    // insert
	    if (hashValues_bookDetail.size() > 0){
	    	// 额外分类：先清空旧的额外分类标记
	    	if(BookLogic.isExtraCategoryId(categoryId)){
	    		clearBookDetailExtraCategoryId(categoryId);
	    	}
	    	
	    	// The cloud list and order rows are written only together with book rows. A call with
	    	// no book rows skips all three tables.
	    	insertBookListV5(hashValues_bookDetail, hashValues_cloudBookList, hashValues_orderDetail);
	    }
	    
	    // The maps are emptied after use; they are local, so this only drops the references
	    // sooner.
	    hashValues_bookDetail.clear();
	  	hashValues_cloudBookList.clear();
	  	hashValues_orderDetail.clear();
    	
	    // notify
        cxt.getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetSeriesBooks, null);
        cxt.getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetLocalDownloadedContent, null);
        cxt.getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetMyDocDataByUser, null);
        cxt.getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetTrackBooks, null);
        cxt.getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetTrackSeriesBooks, null);
        cxt.getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetTrackBooksCount, null);
        
	    
	    long end = System.currentTimeMillis();
	    SystemManager.dbgLog(LOGTAG, "CloudBookList execute time ="+(end-start) + "ms");
	}

	/* Utilities */
    private void insertBookListV5(HashMap<String, ContentValues> hashValues_bookDetail, HashMap<String, ContentValues> hashValues_cloudBookList,
    		HashMap<String, ContentValues> hashValues_orderDetail){
        
        ContentResolver cr = cxt.getContentResolver();
        
        // Insert bookdetail (format:book.book_id)
        if (hashValues_bookDetail.size() > 0){
            ContentValues[] value = new ContentValues[hashValues_bookDetail.size()];
            hashValues_bookDetail.values().toArray(value);
            
            // The provider URI names an insert-or-update, so rows already stored for the same book
            // are expected to be updated rather than duplicated.
            cr.bulkInsert(CloudUpdateProvider.URI_InsertOrUpdate_BookDetail, value);
        }
            
        // Insert CloudBookList (format:bookId)
        if (hashValues_cloudBookList.size() > 0){
            ContentValues[] value = new ContentValues[hashValues_cloudBookList.size()];
            hashValues_cloudBookList.values().toArray(value);
            
            cr.bulkInsert(CloudUpdateProvider.URI_InsertOrUpdate_CloudBookList, value);
        }
        
        // InsertBookOrder
        if (hashValues_orderDetail.size() > 0){
            ContentValues[] value = new ContentValues[hashValues_orderDetail.size()];
            hashValues_orderDetail.values().toArray(value);
            
            cr.bulkInsert(CloudUpdateProvider.URI_InsertOrUpdate_CloudOrderDetail, value);
        }
    }
    /**
     * Resets the extra category mark on book detail rows whose extraCategoryId equals the given
     * value, and returns the count the provider reports. The values are empty, so the provider
     * decides what the columns become.
     */
    public int clearBookDetailExtraCategoryId(String NamerForMedia){
        // Clear
        ContentResolver cr = cxt.getContentResolver();
        
        // The value is placed inside single quotes in the where clause, so a value containing a
        // quote changes the clause. The params array is empty because nothing is bound.
        String where = "extraCategoryId = '"+ NamerForMedia +"'";
        String[] params = {};
        
        ContentValues values = new ContentValues();
        
        return cr.update(CloudUpdateProvider.URI_Clear_ExtraCategoryId, values, where, params);
    }

	/**
	 * 获取Banner
	 */
	public long syncBannerInfoV5(){
		// Queues a banner request for the current user with the login device parameters. The
		// returned id identifies the queued task.
		return HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_BANNER_INFO, SystemManager.getInstance().getCurrentUser(), getLoginDeviceParam());
	}
	
	
	/**
	 * 获取我的下载历史
	 */
    public long syncUserDownloadRecordV5(String param1, String param2, String param3){
        // The shared flag keeps a second download history request from being queued while one is
        // running. It is set here and must be reset elsewhere when the request finishes, or later
        // calls keep returning -1.
        if(!StaticResource.isDownloadHistoryUpdating.get()){
            StaticResource.isDownloadHistoryUpdating.set(true);
            return HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_USER_DOWNLOAD_RECORD_V5, UserPreferencesManager.getInstance().getSessionId(), param1, param2, param3);
        }else{
            // -1 tells the caller that no task was queued because an update is already in
            // progress.
            return -1;
        }

    }

	public void parseMissionActivity(String userId, ServerMissionActivities result) {
		List<ServerMissionActivities.ActivityData> dataList = null;
		List<ContentValues> resultsList = new ArrayList<ContentValues>();
		List<ContentValues> awardsList = new ArrayList<ContentValues>();
		// The read ids are loaded before the delete on the next lines, which is what lets the read
		// flags survive the rows being wiped and rebuilt.
		ArrayList<Integer> readMissionActivityList = BookDBManager.getInst().getMissionActivityReadMissionIds(userId);
		String[] selectionArgs = {userId};
		// Both tables are cleared for this user before anything is inserted, so an empty or null
		// response leaves them empty.
		cxt.getContentResolver().delete(BookDBProvider.URI_MissionActivity, "userId = ? ", selectionArgs);
		cxt.getContentResolver().delete(BookDBProvider.URI_MissionActivityAwards, "userId = ? ", selectionArgs);
		long deltaPriority = 0;
		// There are two passes: pass 0 reads the main list and pass 1 reads the calculating list.
		// Both passes feed the same insert lists.
		int size = 2;
		for(int i = 0; i < size; i ++) {
			int end = 0;
			if(i == 0) {
				// dataList is reassigned on each pass. If a list is null, that pass is skipped.
				dataList = result.getData().getMain();
			}
			if(i == 1) {
				dataList = result.getData().getCalculating();
			}

			if(dataList != null) {
				//排序
				Collections.sort(dataList, new Comparator<ServerMissionActivities.ActivityData>() {

					@Override
					public int compare(ServerMissionActivities.ActivityData o1, ServerMissionActivities.ActivityData o2) {

						// The comparator sorts in descending order, so the highest priority comes
						// first.
						return o2.getPriority() - o1.getPriority();
					}
				});

				final int dataSize = dataList.size();
				if(dataSize > 0) {

					if(i == 1) {
						// The list is sorted by descending priority, so the last element has the
						// lowest calculating priority. Subtracting it rebases that group to end at
						// zero. For example, priorities 30, 20 and 10 give a delta of 10 and are
						// stored as 20, 10 and 0.
						deltaPriority = dataList.get(dataSize - 1).getPriority() - 0;
					}

					for(int j = 0; j < dataSize; j ++) {
						//活动
						ServerMissionActivities.ActivityData data = dataList.get(j);

						ContentValues cvs = new ContentValues();
						cvs.put("userId", userId);
						int mission_id = data.getMission_id();
						cvs.put("dataId", mission_id);
						cvs.put("name", data.getName());
						cvs.put("title", data.getTitle());
						cvs.put("type", data.getType());
						cvs.put("start_time", data.getStart_time());
						cvs.put("end_time", data.getEnd_time());
						if(i == 0) {
							end = 0;
						}
						else if(i == 1) {
							if(j == 0) {
								// The "end" flag is 0 for every main-list row. In the calculating
								// list it is 2 for the highest-priority row and 1 for the rest.
								end = 2;
							}
							else {
								end = 1;
							}
						}
						cvs.put("end", end);
						cvs.put("image_type", data.getImage_type());
						cvs.put("image_pointer", data.getImage_pointer());
						//判断是否被阅读
						boolean isExist = false;
						for(int k = 0, readSize = readMissionActivityList.size(); k < readSize; k ++) {
							if(mission_id == readMissionActivityList.get(k)) {
								//找到之后先删除id
								readMissionActivityList.remove(k);
								isExist = true;
								break;
							}
						}
						if(isExist) {
							cvs.put("read", 1);
						}
						else {
							cvs.put("read", 0);
						}

						long priority = data.getPriority();
						if(i == 0) {
							cvs.put("priority", priority);
						}
						else {
							// Main-list rows keep the server priority. Calculating rows are
							// shifted by the delta.
							cvs.put("priority", priority - deltaPriority);
						}

						List<ServerMissionActivities.ActivityData.AwardData> awards = data.getAwards();
						// getAwards() must not return null, otherwise this line throws.
						int awardsSize = awards.size();
						//附加奖励
						if(awardsSize > 0) {
							String historyString = "";
							for(int k = 0; k < awardsSize; k ++) {
								ServerMissionActivities.ActivityData.AwardData awardData = awards.get(k);

								ContentValues cvsAward = new ContentValues();
								cvsAward.put("userId", userId);
								cvsAward.put("dataId", data.getMission_id());

								cvsAward.put("type", awardData.getType());
								cvsAward.put("limitation", awardData.getLimitation());
								cvsAward.put("type_name", awardData.getType_name());
								cvsAward.put("points", awardData.getPoints());

								awardsList.add(cvsAward);

								String typeName = "";
								// Type 1 is always labelled "Points". Other types use type_name
								// when it is non-empty, or an empty label otherwise.
								if(awardData.getType() == 1) {
									typeName = "Points";
								}
								else if(awardData.getType_name() != null && awardData.getType_name().length() > 0) {
									typeName = awardData.getType_name();
								}

								// Each award is appended to one string. It is stored on the
								// activity row as well as in the separate awards table.
								historyString = historyString + StringUtil.concatFormatString(StringUtil.RECORD_DELIMITER, StringUtil.FIELD_DELIMITER,
										awardData.getType() + "", awardData.getLimitation() + "", typeName, awardData.getPoints());
							}
							cvs.put("awards", historyString);
						}
						resultsList.add(cvs);
					}
				}
			}
		}

		//插入数据库
		if(resultsList.size() > 0) {
			ContentValues[] cvs = new ContentValues[resultsList.size()];
			resultsList.toArray(cvs);
			cxt.getContentResolver().bulkInsert(BookDBProvider.URI_MissionActivity, cvs);
		}
		//插入数据库
		if(awardsList.size() > 0) {
			ContentValues[] cvs = new ContentValues[awardsList.size()];
			awardsList.toArray(cvs);
			cxt.getContentResolver().bulkInsert(BookDBProvider.URI_MissionActivityAwards, cvs);
		}
		resultsList.clear();
		awardsList.clear();
	}

	public void parseMissionActivityContent(String userId, String dataID, ServerMissionActivitityContent result) {
		// The clicked product ids are loaded before the delete further down removes the
		// download-list rows they come from.
		ArrayList<String> downloadListItems = BookDBManager.getInst().getMissionActivityDownloadListClicked(userId, dataID);

		List<ContentValues> resultsList = new ArrayList<ContentValues>();
		List<ContentValues> conditionsList = new ArrayList<ContentValues>();
		List<ContentValues> bookList = new ArrayList<ContentValues>();
		ContentValues cvs = new ContentValues();
		cvs.put("userId", userId);
		cvs.put("dataId", result.getData().getMission_id());
		cvs.put("name", result.getData().getName());
		cvs.put("title", result.getData().getTitle());
		cvs.put("type", result.getData().getType());
		cvs.put("type_name", result.getData().getType_name());
		cvs.put("start_time", result.getData().getStart_time());
		cvs.put("end_time", result.getData().getEnd_time());
		cvs.put("image_type", result.getData().getImage_type());
		cvs.put("image_pointer", result.getData().getImage_pointer());
		cvs.put("book_list_flag", result.getData().getBook_list_flag());
		cvs.put("description", result.getData().getContent().getDescription());
		cvs.put("activity_url", result.getData().getContent().getActivity_url());
		cvs.put("button_label", result.getData().getContent().getButton_label());
		cvs.put("button_action", result.getData().getContent().getButton_action());
		cvs.put("reply_status", result.getData().getContent().getReply_status());

		List<ServerMissionActivitityContent.ContentData.Conditions> conditions = result.getData().getConditions();
		// getConditions() must not return null.
		int size = conditions.size();
		//条件
		if(size > 0) {
			String historyString = "";
			for(int k = 0; k < size; k ++) {
				ServerMissionActivitityContent.ContentData.Conditions awardData = conditions.get(k);

				ContentValues cvsAward = new ContentValues();
				cvsAward.put("userId", userId);
				cvsAward.put("dataId", result.getData().getMission_id());
				cvsAward.put("name", awardData.getName());
				cvsAward.put("type", awardData.getType());

				if(awardData.getType() == 1) {
					cvsAward.put("rent_status", awardData.getRent_status());

					historyString = historyString + StringUtil.concatFormatString(StringUtil.RECORD_DELIMITER, StringUtil.
							FIELD_DELIMITER, awardData.getName(), awardData.getType() + "", awardData.getRent_status());
				}
				else if(awardData.getType() == 2) {
					cvsAward.put("sign_in_times", awardData.getSign_in_times());

					historyString = historyString + StringUtil.concatFormatString(StringUtil.RECORD_DELIMITER, StringUtil.
							FIELD_DELIMITER, awardData.getName(), awardData.getType() + "");
				} else if(awardData.getType() == 4) {
					historyString = historyString + StringUtil.concatFormatString(StringUtil.RECORD_DELIMITER, StringUtil.
							FIELD_DELIMITER, awardData.getName(), awardData.getType() + "", awardData.getCost());

				} else if(awardData.getType() == 5) {
					cvsAward.put("cost", awardData.getCost());

					historyString = historyString + StringUtil.concatFormatString(StringUtil.RECORD_DELIMITER, StringUtil.
							FIELD_DELIMITER, awardData.getName(), awardData.getType() + "", awardData.getCost());
				} else if(awardData.getType() == 6) {
					cvsAward.put("book_type", awardData.getBook_type());
					historyString = historyString + StringUtil.concatFormatString(StringUtil.RECORD_DELIMITER, StringUtil.
							FIELD_DELIMITER, awardData.getName(), awardData.getType() + "", awardData.getBook_type());

					// 非 isbn 类型时保存书单
					if(!awardData.getBook_type().equalsIgnoreCase("isbn")) {
						List<ServerMissionActivitityContent.ContentData.BookList> bookListItems = awardData.getBook_list();
						String bookListString = "";
						for(int m = 0; m < bookListItems.size(); m ++) {
							ContentValues cvsBookItems = new ContentValues();
							ServerMissionActivitityContent.ContentData.BookList bookItem = bookListItems.get(m);
							cvsBookItems.put("userId", userId);
							// Book rows are keyed by the dataID argument, which is the same key
							// the delete below uses.
							cvsBookItems.put("dataId", dataID);
							cvsBookItems.put("productId", bookItem.getProductId());
							cvsBookItems.put("productName", bookItem.getProductName());
							cvsBookItems.put("coverImage", bookItem.getCoverImage());
							cvsBookItems.put("big_image", bookItem.getBig_image());

							boolean isClicked = false;
							for(int n = 0; n < downloadListItems.size(); n ++) {
								if(bookItem.getProductId().equals(downloadListItems.get(n))) {
									// Removing the matched id means each stored click marks only
									// one book row, even if a product id appears twice.
									downloadListItems.remove(n);
									isClicked = true;
									break;
								}
							}

							if(isClicked) {
								cvsBookItems.put("isClicked", 1);
							}
							else {
								cvsBookItems.put("isClicked", 0);
							}
							bookList.add(cvsBookItems);

							bookListString = bookListString + StringUtil.concatFormatString(StringUtil.RECORD_DELIMITER, StringUtil.
									FIELD_DELIMITER, bookItem.getProductId(), bookItem.getProductName(), bookItem.getCoverImage(), bookItem.getBig_image());
						}
						cvsAward.put("book_list", bookListString);
						// The book list string goes on both the condition row and the activity
						// content row. If there are several type-6 conditions, the last one is
						// what stays on the content row.
						cvs.put("book_list", bookListString);
					}
				} else if(awardData.getType() == 7) {//阅读时长
					// Reading time is stored under the book_type column.
					cvsAward.put("book_type", awardData.getReading_time());
					historyString = historyString + StringUtil.concatFormatString(StringUtil.RECORD_DELIMITER, StringUtil.FIELD_DELIMITER,
							awardData.getName(), awardData.getType() + "", awardData.getReading_time());
				} else if(awardData.getType() == 8) {//任务包
					// The package id is also stored under book_type.
					cvsAward.put("book_type", awardData.getPkg_id());
					historyString = historyString + StringUtil.concatFormatString(StringUtil.RECORD_DELIMITER, StringUtil.FIELD_DELIMITER,
							awardData.getName(), awardData.getType() + "", awardData.getPkg_id());
				}
				conditionsList.add(cvsAward);
			}
			cvs.put("", historyString);
		}
		resultsList.add(cvs);

		//删除旧数据
		String[] selectionArgs = {userId, dataID};
		// The old content, condition and download rows for this user and activity are deleted
		// together just before the insert. The read of clicked items at the top happens before
		// this delete.
		cxt.getContentResolver().delete(BookDBProvider.URI_MissionActivityContent, "userId = ? AND "
				+ "dataId = ? ", selectionArgs);
		cxt.getContentResolver().delete(BookDBProvider.URI_MissionActivityCondition, "userId = ? AND "
				+ "dataId = ? ", selectionArgs);
		cxt.getContentResolver().delete(BookDBProvider.URI_MissionActivityDownloadList, "userId = ? AND "
				+ "dataId = ? ", selectionArgs);

		//插入数据库
		if(resultsList.size() > 0) {
			ContentValues[] contentValues = new ContentValues[resultsList.size()];
			resultsList.toArray(contentValues);
			cxt.getContentResolver().bulkInsert(BookDBProvider.URI_MissionActivityContent, contentValues);
		}
		//插入数据库
		if(conditionsList.size() > 0) {
			ContentValues[] conditionValues = new ContentValues[conditionsList.size()];
			conditionsList.toArray(conditionValues);
			cxt.getContentResolver().bulkInsert(BookDBProvider.URI_MissionActivityCondition, conditionValues);
		}

		//插入数据库
		if(bookList.size() > 0) {
			ContentValues[] contentValues = new ContentValues[bookList.size()];
			bookList.toArray(contentValues);
			cxt.getContentResolver().bulkInsert(BookDBProvider.URI_MissionActivityDownloadList, contentValues);
		}
		downloadListItems.clear();
		resultsList.clear();
		conditionsList.clear();
		bookList.clear();
	}

	public void parseMissionSignIn(String userId, String dateTime, ServerSignInData result) {
		String[] selectionArgs = {userId, dateTime};
		// For sign-in rows, dataId holds the dateTime argument, so each call replaces only that
		// date's entries.
		cxt.getContentResolver().delete(BookDBProvider.URI_MissionSignIn, "userId = ? AND " + "dataId = ? ", selectionArgs);

		List<ContentValues> list = new ArrayList<ContentValues>();
		for(int i = 0, size = result.getData().size(); i < size; i ++) {
			ContentValues cvs = new ContentValues();
			cvs.put("userId", userId);
			cvs.put("dataId", dateTime);
			// Each entry stores only its created_at value.
			cvs.put("created_at", result.getData().get(i).getCreated_at());
			list.add(cvs);
		}
		//插入数据库
		if(list.size() > 0) {
			ContentValues[] cvs = new ContentValues[list.size()];
			list.toArray(cvs);
			cxt.getContentResolver().bulkInsert(BookDBProvider.URI_MissionSignIn, cvs);
		}
		list.clear();
	}

	public void parseMissionExchange(String userId, ServerMissionExchanges result) {
		//删除旧的记录
		String[] selectionArgs = {userId};
		// All of the user's exchange rows are replaced, and getData() must not be null.
		cxt.getContentResolver().delete(BookDBProvider.URI_MissionExchange, "userId = ? ", selectionArgs);

		List<ContentValues> list = new ArrayList<ContentValues>();
		List<ServerMissionExchanges.ExchangeData> dataList = result.getData();
		for(int i = 0, size = dataList.size(); i < size; i ++) {
			ContentValues cvs = new ContentValues();
			ServerMissionExchanges.ExchangeData data = dataList.get(i);
			cvs.put("userId", userId);
			cvs.put("dataId", data.getId());
			cvs.put("main_title", data.getMain_title());
			cvs.put("sub_title", data.getSub_title());
			cvs.put("point_id", data.getPoint_id());
			cvs.put("start_time", data.getStart_time());
			cvs.put("end_time", data.getEnd_time());
			cvs.put("icon_image", data.getIcon_image());
			cvs.put("point", data.getPoint());
			cvs.put("pkg_id", data.getPkg_id());
			cvs.put("name", data.getName());
			cvs.put("subname", data.getSubname());
			cvs.put("days", data.getDays());
			list.add(cvs);
		}
		//插入数据库
		if(list.size() > 0) {
			ContentValues[] cvs = new ContentValues[list.size()];
			list.toArray(cvs);
			cxt.getContentResolver().bulkInsert(BookDBProvider.URI_MissionExchange, cvs);
		}
		list.clear();
	}

	public void parseMissionExchangeRecord(String userId, ServerMissionExchangeRecord result,MissionExchangeRecordRequestParam.EXCHANGE_RECORD_TYPE type) {
		//删除旧的记录
		String[] selectionArgs = {userId,type.ordinal() + ""};
		cxt.getContentResolver().delete(BookDBProvider.URI_MissionExchangeRecord, "userId = ? AND " + "recordType = ? ", selectionArgs);

		// The delete above runs before this code check, so a response with any code other than 200
		// leaves this record type empty. No bulkInsert follows on that path, so observers are
		// notified here instead.
		if(result.getCode() != 200){
			cxt.getContentResolver().notifyChange(BookDBProvider.URI_MissionExchangeRecord, null);
			return;
		}

		List<ContentValues> list = new ArrayList<ContentValues>();
		List<ServerMissionExchangeRecord.RecordData> dataList = result.getData();
		for(int i = 0, size = dataList.size(); i < size; i ++) {
			ContentValues cvs = new ContentValues();
			ServerMissionExchangeRecord.RecordData data = dataList.get(i);
			cvs.put("userId", userId);
			cvs.put("recordType", type.ordinal() + "");
			try {
				// The pattern is parsed in the device's default time zone, and the result is
				// stored as epoch milliseconds. If parsing fails, the current time is stored
				// instead, as a string.
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				long time  = format.parse(data.getCreated_at()).getTime();
				cvs.put("dataId", time);
			} catch (ParseException e) {
				e.printStackTrace();
				// This fallback keeps a row's dataId set even when created_at cannot be parsed.
				cvs.put("dataId", System.currentTimeMillis() + "");
			}
			cvs.put("item_name", data.getItem_name());
			cvs.put("created", data.getCreated_at());
			// Points are stored as text.
			cvs.put("point", data.getPoints() + "");
			list.add(cvs);
		}
		//插入数据库
		if(list.size() > 0) {
			ContentValues[] cvs = new ContentValues[list.size()];
			list.toArray(cvs);
			cxt.getContentResolver().bulkInsert(BookDBProvider.URI_MissionExchangeRecord, cvs);
		}
		list.clear();
	}

	public void parseMissionAwards(String userId, List<ServerMissionAwards.AwardsData> dataList) {
		// A null list returns before the delete, so the stored awards are kept. An empty list
		// still clears them.
		if(dataList == null) {
			return;
		}
		ArrayList<Integer> readAwardsIds = BookDBManager.getInst().getMissionAwardsReadMissionIds(userId);
		//删除旧的奖励记录
		String[] selectionArgs = {userId};
		cxt.getContentResolver().delete(BookDBProvider.URI_MissionAwards, "userId = ? ", selectionArgs);

		List<ContentValues> awardsList = new ArrayList<ContentValues>();
		List<ContentValues> awardsResourceList = new ArrayList<ContentValues>();
		for(int i = 0, size = dataList.size(); i < size; i ++) {
			ContentValues cvs = new ContentValues();
			ServerMissionAwards.AwardsData data = dataList.get(i);
			int id = data.getId();

			cvs.put("userId", userId);
			cvs.put("dataId", id);
			cvs.put("name", data.getName());
			cvs.put("title", data.getTitle());
			cvs.put("image_type", data.getImage_type());
			cvs.put("image_pointer", data.getImage_pointer());
			cvs.put("expiration", data.getExpiration());
			// The read flag is kept for any award id that was stored as read before the delete.
			cvs.put("read", readAwardsIds.contains(id)? "1" : "0");

			List<ServerMissionAwards.AwardsData.ResourcesData> resources = data.getResources();
			int awardsSize = resources.size();
			//附加奖励
			if(awardsSize > 0) {
				String historyString = "";
				for(int k = 0; k < awardsSize; k ++) {
					ServerMissionAwards.AwardsData.ResourcesData resource = resources.get(k);

					ContentValues cvsAward = new ContentValues();
					cvsAward.put("userId", userId);
					cvsAward.put("dataId", id);
					cvsAward.put("type", resource.getType());
					cvsAward.put("limitation", resource.getLimitation());
					cvsAward.put("type_name", resource.getType_name());
					cvsAward.put("points", resource.getPoints());
					cvsAward.put("reply_status", resource.getReply_status());
					// data_reply is written only when present, so null leaves the column at its
					// default.
					if (resource.getData_reply()!=null){
						cvsAward.put("data_reply", resource.getData_reply());
					}

					awardsResourceList.add(cvsAward);

					// A null data_reply or type_name appears in this string as the text "null".
					historyString = historyString + StringUtil.concatFormatString(StringUtil.RECORD_DELIMITER, StringUtil.FIELD_DELIMITER,
							resource.getType() + "", resource.getLimitation() + "", resource.getType_name() + "",
							resource.getPoints() + "", resource.getData_reply() + "",resource.getReply_status()+"");
				}
				cvs.put("resources", historyString);
			}
			awardsList.add(cvs);
		}
		//插入数据库
		if(awardsList.size() > 0) {
			ContentValues[] cvs = new ContentValues[awardsList.size()];
			awardsList.toArray(cvs);
			cxt.getContentResolver().bulkInsert(BookDBProvider.URI_MissionAwards, cvs);
		}
		//插入数据库
		if(awardsResourceList.size() > 0) {
			ContentValues[] cvs = new ContentValues[awardsResourceList.size()];
			awardsResourceList.toArray(cvs);
			cxt.getContentResolver().bulkInsert(BookDBProvider.URI_MissionAwardsResources, cvs);
		}
		awardsList.clear();
		awardsResourceList.clear();
	}

	public void parseMissionAwardsContent(String userId, ServerMissionAwardsContent.AwardsData result) {
		// A null result returns before the delete, so the stored award row is kept.
		if(result == null) {
			return;
		}

		//删除旧的奖励记录
		String[] selectionArgs = {userId, String.valueOf(result.getId())};
		// Only this one award's row is replaced; the user's other awards stay untouched.
		cxt.getContentResolver().delete(BookDBProvider.URI_MissionAwards, "userId = ? AND " +
				"dataId = ?", selectionArgs);

		List<ContentValues> awardsList = new ArrayList<ContentValues>();
		List<ContentValues> awardsResourceList = new ArrayList<ContentValues>();
		ServerMissionAwardsContent.AwardsData data = result;
		int id = data.getId();
		ContentValues cvs = new ContentValues();
		cvs.put("userId", userId);
		cvs.put("dataId", id);
		cvs.put("name", data.getName());
		cvs.put("title", data.getTitle());
		cvs.put("image_type", data.getImage_type());
		cvs.put("image_pointer", data.getImage_pointer());
		cvs.put("expiration", data.getExpiration());
		// Loading an award's details stores it as read, regardless of any earlier flag.
		cvs.put("read", "1");
		
		ServerMissionAwardsContent.AwardsData.InfoData infoData = data.getInfo();
		// getInfo() must not return null.
		cvs.put("description", infoData.getDescription());
		cvs.put("notice", infoData.getNotice());
		cvs.put("action_type", infoData.getAction_type());
		cvs.put("action_pointer", infoData.getAction_pointer());
		cvs.put("button_label", infoData.getButton_label());
		cvs.put("figure_label", infoData.getFigure_label());
		cvs.put("slogan", infoData.getSlogan());
		cvs.put("info_name", infoData.getName());
		
		List<ServerMissionAwardsContent.AwardsData.ResourcesData> resources = data.getResources();
		int awardsSize = resources.size();
		//附加奖励
		if(awardsSize > 0) {
			String historyString = "";
			for(int k = 0; k < awardsSize; k ++) {
				ServerMissionAwardsContent.AwardsData.ResourcesData resource = resources.get(k);

				ContentValues cvsAward = new ContentValues();
				cvsAward.put("userId", userId);
				cvsAward.put("dataId", id);
				cvsAward.put("type", resource.getType());
				cvsAward.put("limitation", resource.getLimitation());
				cvsAward.put("type_name", resource.getType_name());
				cvsAward.put("points", resource.getPoints());
				// Only the detail view stores serial_no for each resource.
				cvsAward.put("serial_no", resource.getSerial_no());
				cvsAward.put("reply_status", resource.getReply_status());
				if (resource.getData_reply()!=null){
					cvsAward.put("data_reply", resource.getData_reply());
				}
				awardsResourceList.add(cvsAward);

				historyString = historyString + StringUtil.concatFormatString(StringUtil.RECORD_DELIMITER, StringUtil.FIELD_DELIMITER,
						resource.getType() + "", resource.getLimitation() + "", resource.getType_name() + "",
						resource.getPoints() + "", resource.getData_reply() + "",resource.getReply_status()+"");
			}
			cvs.put("resources", historyString);
		}
		awardsList.add(cvs);

		//插入数据库
		if(awardsList.size() > 0) {
			ContentValues[] contentValues = new ContentValues[awardsList.size()];
			awardsList.toArray(contentValues);
			cxt.getContentResolver().bulkInsert(BookDBProvider.URI_MissionAwards, contentValues);
		}
		//插入数据库
		if(awardsResourceList.size() > 0) {
			ContentValues[] contentValues = new ContentValues[awardsResourceList.size()];
			awardsResourceList.toArray(contentValues);
			cxt.getContentResolver().bulkInsert(BookDBProvider.URI_MissionAwardsResources, contentValues);
		}
		awardsList.clear();
		awardsResourceList.clear();
	}

    // mission
    public void parseMissionActivitySearchList(ServerMissionActivitySearchList rspData){
        String userId = SystemManager.getInstance().getCurrentUser();
        // The current user's earlier rows are deleted before inserting, so each call leaves
        // exactly the rows written below.
        cxt.getContentResolver().delete(BookDBProvider.URI_MissionActivitySearchList,
                "userId = ? ",
                new String[]{userId});

        ContentValues cv = null;
        List<ContentValues> values = new ArrayList<>();
        String dataId = System.currentTimeMillis()/1000L + "";
        // Three placeholder rows are written, each with a dataId one higher than the last,
        // starting at the current time in seconds. For example, 1700000000 gives 1700000000,
        // 1700000001 and 1700000002. The response content is not stored.
        for (int i=0; i<3; i++) {
            cv = new ContentValues();
            cv.put("userId", userId);
            cv.put("dataId", dataId);
            values.add(cv);
            dataId = (Long.parseLong(dataId)+1)+"";
        }
        if (values.size() > 0) {
            ContentValues[] _cv = new ContentValues[values.size()];

            values.toArray(_cv);
            cxt.getContentResolver().bulkInsert(BookDBProvider.URI_MissionActivitySearchList, _cv);
        }

        values.clear();
    }

    public void parseMissionActivityAnswerDownloadList(ServerMissionActivityAnswerDownloadList rspData){
        String userId = SystemManager.getInstance().getCurrentUser();
        // The current user's rows are deleted first, so only the row written by this call remains.
        cxt.getContentResolver().delete(BookDBProvider.URI_MissionActivityAnswerDownloadList,
                "userId = ? ",
                new String[]{userId});

        ContentValues cv = null;
        List<ContentValues> values = new ArrayList<>();
        // Only one placeholder row is stored. Its dataId is the current time in whole seconds, and
        // the response content is not copied.
        String dataId = System.currentTimeMillis()/1000L + "";
        cv = new ContentValues();
        cv.put("userId", userId);
        cv.put("dataId", dataId);
        values.add(cv);
        if (values.size() > 0) {
            ContentValues[] _cv = new ContentValues[values.size()];

            values.toArray(_cv);
            cxt.getContentResolver().bulkInsert(BookDBProvider.URI_MissionActivityAnswerDownloadList, _cv);
        }

        values.clear();
    }

    //任務Log-in
    public long getMissionAuthTokenV5(MissionAuthTokenRequestParam requestParam) {
        // The task number returned by addRequestTask is passed back so that callers can match its
        // later result. Each sync and get method below returns the number the same way.
        long taskNo = HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_MISSION_AUTH_TOKEN_v5, requestParam);
        return taskNo;
    }
    //任務Logout
    public boolean clearMissionAuthTokenV5(MissionTokenLogoutRequestParam requestParam) {
        // A null parameter returns false without any network call.
        if (requestParam == null) return false;
        boolean bReturn = true;
        long requestId = Request.generateRequestId(GetMissionTokenLogoutRequestV5.class, true);
        GetMissionTokenLogoutRequestV5 request = new GetMissionTokenLogoutRequestV5(requestId, requestParam);
        try {
            // The result of executeHttp is returned as it is. Any exception becomes false.
            bReturn = request.executeHttp();
        } catch (Exception e) {
            bReturn = false;
            e.printStackTrace();
        }
        return bReturn;
    }
    //任務點數
    public long getMissionPointsV5(MissionPointsRequestParam requestParam) {
        long taskNo = HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_MISSION_POINTS_v5, requestParam);
        return taskNo;
    }
    public boolean syncMissionPointsV5() {
        String userId = SystemManager.getInstance().getCurrentUser();
        UserPreferencesManager.MissionToken token = UserPreferencesManager.getInstance().getMissionAuthToken(userId);
        // With no stored token for the current user, nothing is queued and false is returned. The
        // send and get methods below follow the same rule.
        if (token == null) return false;
        MissionPointsRequestParam requestParam = new MissionPointsRequestParam(token.getX_CSRF_TOKEN(), token.getX_AUTH_TOKEN(), userId);
        // The request goes through the singleton instance rather than this object.
        SyncDataLogic.getInstance().getMissionPointsV5(requestParam);
        return true;
    }
    //任務列表
    public long syncMissionActivityV5(MissionActivityRequestParam requestParam) {
        long taskNo = HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_MISSION_ACTIVITY_V5, requestParam);
        return taskNo;
    }
    //任務內容
    public long syncMissionActivityContentV5(MissionActivityContentRequestParam requestParam) {
        long taskNo = HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_MISSION_ACTIVITY_CONTENT_V5, requestParam);
        return taskNo;
    }
    //簽到獎勵
    public long syncMissionSignInV5(MissionSignInRequestParam requestParam) {
        long taskNo = HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_MISSION_SIGNIN_V5, requestParam);
        return taskNo;
    }
    //得獎紀錄列表
    public long syncMissionAwardsV5(MissionAwardsRequestParam requestParam) {
        long taskNo = HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_MISSION_AWARDS_V5, requestParam);
        return taskNo;
    }
    //得獎記錄檢視
    public long syncMissionAwardsContentV5(MissionAwardsRequestParam requestParam) {
        long taskNo = HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_MISSION_AWARDS_CONTENT_V5, requestParam);
        return taskNo;
    }
    //點數兌換
    public long syncMissionExchangeV5(MissionExchangeRequestParam requestParam) {
        long taskNo = HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_MISSION_EXCHANGE_V5, requestParam);
        return taskNo;
    }
    //開始兌換
    public long syncMissionDoExchangeV5(MissionDoExchangeRequestParam requestParam) {
        long taskNo = HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_MISSION_DOEXCHANGE_V5, requestParam);
        return taskNo;
    }
    //兌換紀錄
    public long syncMissionExchangeRecordV5(MissionExchangeRecordRequestParam requestParam) {
        long taskNo = HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_MISSION_EXCHANGE_RECORD_V5, requestParam);
        return taskNo;
    }
    //答題帳號列表
    public long syncMissionActivitySearchListV5(MissionActivitySearchListRequestParam requestParam) {
        long taskNo = HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_MISSION_ACTIVITY_SEARCH_LIST_V5, requestParam);
        return taskNo;
    }
    //答題帳號使用
    public long syncMissionActivityAnswerDownloadListV5(MissionActivityAnswerDownloadListRequestParam requestParam) {
        long taskNo = HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_MISSION_ACTIVITY_ANSWER_DOWNLOAD_LIST_V5, requestParam);
        return taskNo;
    }
    public boolean sendMissionRequest(boolean isSyncCurrentPage) {
        String userId = SystemManager.getInstance().getCurrentUser();
        UserPreferencesManager.MissionToken token = UserPreferencesManager.getInstance().getMissionAuthToken(userId);
        if (token == null) return false;

        // The tab stored as "0", "1" or "2" is refreshed first. The other two tabs are queued only
        // when isSyncCurrentPage is true. Any other stored value queues nothing but still returns
        // true.
        if (UserPreferencesManager.getInstance().getMissionCategoryLastSelected(userId).equals("0")) {
            sendMissionActivityRequest();
            if (isSyncCurrentPage) {
                // The awards request is queued only for a logged-in user, in every branch.
                if (PersonalLogic.getInstance().isLogin())
                    sendMissionAwardsRequest();
                sendMissionExchangeRequest();
            }
        } else if (UserPreferencesManager.getInstance().getMissionCategoryLastSelected(userId).equals("1")) {
            if (PersonalLogic.getInstance().isLogin())
                sendMissionAwardsRequest();
            if (isSyncCurrentPage) {
                sendMissionActivityRequest();
                sendMissionExchangeRequest();
            }
        } else if (UserPreferencesManager.getInstance().getMissionCategoryLastSelected(userId).equals("2")) {
            sendMissionExchangeRequest();
            if (isSyncCurrentPage) {
                sendMissionActivityRequest();
                if (PersonalLogic.getInstance().isLogin())
                    sendMissionAwardsRequest();
            }
        }
        return true;
    }

    /**
     * Unlike sendMissionRequest, this always covers all three tabs, regardless of the tab last
     * selected.
     */
    public boolean sendMissionRequestV2() {
        String userId = SystemManager.getInstance().getCurrentUser();
        UserPreferencesManager.MissionToken token = UserPreferencesManager.getInstance().getMissionAuthToken(userId);
        if (token == null) return false;

        // Runs the activity, awards and exchange requests synchronously
        try {
            MissionActivityRequestParam requestParam = new MissionActivityRequestParam(token.getX_CSRF_TOKEN(), token.getX_AUTH_TOKEN(), userId);
            long taskNo = Request.generateRequestId(GetMissionActivityRequestV5.class, true);
            GetMissionActivityRequestV5 request = new GetMissionActivityRequestV5(taskNo, requestParam);
            // executeHttp runs on the calling thread, so this method must not be called on the
            // main thread.
            request.executeHttp();

            // For a logged-in user the awards task is queued and the awards request is also run
            // directly. Both paths reach the server.
            if (PersonalLogic.getInstance().isLogin()) {
                sendMissionAwardsRequest();

                MissionAwardsRequestParam vRequestParam = new MissionAwardsRequestParam(token.getX_CSRF_TOKEN(), token.getX_AUTH_TOKEN(), userId);
                long _taskNo = Request.generateRequestId(GetMissionAwardsRequestV5.class, true);
                GetMissionAwardsRequestV5 _request = new GetMissionAwardsRequestV5(_taskNo, vRequestParam);
                _request.executeHttp();
            }

            // The exchange request is queued as well as run inline below.
            sendMissionExchangeRequest();
            MissionExchangeRequestParam eRequestParam = new MissionExchangeRequestParam(token.getX_CSRF_TOKEN(), token.getX_AUTH_TOKEN(), userId);
            long eTaskNo = Request.generateRequestId(GetMissionExchangeRequestV5.class, true);
            GetMissionExchangeRequestV5 eRequest = new GetMissionExchangeRequestV5(eTaskNo, eRequestParam);
            eRequest.executeHttp();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    public boolean sendMissionActivityRequest() {
        String userId = SystemManager.getInstance().getCurrentUser();
        UserPreferencesManager.MissionToken token = UserPreferencesManager.getInstance().getMissionAuthToken(userId);
        if (token == null) return false;

        MissionActivityRequestParam requestParam = new MissionActivityRequestParam(token.getX_CSRF_TOKEN(), token.getX_AUTH_TOKEN(), userId);
        SyncDataLogic.getInstance().syncMissionActivityV5(requestParam);
        return true;
    }

    public boolean getMissionActivityContent(MissionFragment.MissionActivityType type, String book_list_id, String book_id, String book_name) {
        String userId = SystemManager.getInstance().getCurrentUser();
        UserPreferencesManager.MissionToken token = UserPreferencesManager.getInstance().getMissionAuthToken(userId);
        if (token == null) return false;

        MissionActivityContentRequestParam requestParam = new MissionActivityContentRequestParam(token.getX_CSRF_TOKEN(), token.getX_AUTH_TOKEN(), userId,
                type, book_list_id, book_id, book_name);
        SyncDataLogic.getInstance().syncMissionActivityContentV5(requestParam);
        return true;
    }

    public boolean sendMissionAwardsRequest() {
        String userId = SystemManager.getInstance().getCurrentUser();
        UserPreferencesManager.MissionToken token = UserPreferencesManager.getInstance().getMissionAuthToken(userId);
        if (token == null) return false;

        MissionAwardsRequestParam requestParam = new MissionAwardsRequestParam(token.getX_CSRF_TOKEN(), token.getX_AUTH_TOKEN(), userId);
        SyncDataLogic.getInstance().syncMissionAwardsV5(requestParam);
        return true;
    }

    public boolean getMissionAwardsContent(MissionFragment.MissionAwardsType type, String HamiBook_book_id, String book_id, String book_name, String book_list_id) {
        String userId = SystemManager.getInstance().getCurrentUser();
        UserPreferencesManager.MissionToken token = UserPreferencesManager.getInstance().getMissionAuthToken(userId);
        if (token == null) return false;

        MissionAwardsRequestParam requestParam = new MissionAwardsRequestParam(token.getX_CSRF_TOKEN(), token.getX_AUTH_TOKEN(), userId, type,
                HamiBook_book_id, book_id, book_name, book_list_id);
        SyncDataLogic.getInstance().syncMissionAwardsContentV5(requestParam);
        return true;
    }

    public boolean sendMissionExchangeRequest() {
        String userId = SystemManager.getInstance().getCurrentUser();
        UserPreferencesManager.MissionToken token = UserPreferencesManager.getInstance().getMissionAuthToken(userId);
        if (token == null) return false;

        MissionExchangeRequestParam requestParam = new MissionExchangeRequestParam(token.getX_CSRF_TOKEN(), token.getX_AUTH_TOKEN(), userId);
        SyncDataLogic.getInstance().syncMissionExchangeV5(requestParam);
        return true;
    }

    public boolean sendMissionDoExchangeRequest(MissionExchangeAdapter.DoExchangeData doExchangeData) {
        String userId = SystemManager.getInstance().getCurrentUser();
        UserPreferencesManager.MissionToken token = UserPreferencesManager.getInstance().getMissionAuthToken(userId);
        if (token == null) return false;

        // The request takes doExchangeData.clone() rather than the caller's instance. A null
        // doExchangeData throws before anything is queued.
        MissionDoExchangeRequestParam requestParam = new MissionDoExchangeRequestParam(token.getX_CSRF_TOKEN(), token.getX_AUTH_TOKEN(), userId, doExchangeData.clone());
        SyncDataLogic.getInstance().syncMissionDoExchangeV5(requestParam);
        return true;
    }

    public boolean sendMissionExchangeRecordRequest(MissionExchangeRecordRequestParam.EXCHANGE_RECORD_TYPE type) {
        String userId = SystemManager.getInstance().getCurrentUser();
        UserPreferencesManager.MissionToken token = UserPreferencesManager.getInstance().getMissionAuthToken(userId);
        if (token == null) return false;

        MissionExchangeRecordRequestParam requestParam = new MissionExchangeRecordRequestParam(token.getX_CSRF_TOKEN(), token.getX_AUTH_TOKEN(), userId, type);
        SyncDataLogic.getInstance().syncMissionExchangeRecordV5(requestParam);
        return true;
    }
    /**
     * No token check is made here. Without a token, the call below returns false and nothing is
     * queued.
     */
    public void sendMissionAllTypeExchangeRecordRequest() {
        String userId = SystemManager.getInstance().getCurrentUser();

        // Stored value "0" selects POINTS and "1" selects EXCHANGES. Any other value, including an
        // unexpected one, selects COUPONS.
        if (UserPreferencesManager.getInstance().getMissionExchangeRecord(userId).equals("0")) {
            sendMissionExchangeRecordRequest(MissionExchangeRecordRequestParam.EXCHANGE_RECORD_TYPE.POINTS);
        } else if (UserPreferencesManager.getInstance().getMissionExchangeRecord(userId).equals("1")) {
            sendMissionExchangeRecordRequest(MissionExchangeRecordRequestParam.EXCHANGE_RECORD_TYPE.EXCHANGES);
        } else {
            sendMissionExchangeRecordRequest(MissionExchangeRecordRequestParam.EXCHANGE_RECORD_TYPE.COUPONS);
        }
    }

    public boolean syncMissionSignInRecord(String nowdate, boolean isAdd) {
        String userId = SystemManager.getInstance().getCurrentUser();
        UserPreferencesManager.MissionToken token = UserPreferencesManager.getInstance().getMissionAuthToken(userId);
        if (token == null) return false;

        MissionSignInRequestParam requestParam = new MissionSignInRequestParam(token.getX_CSRF_TOKEN(), token.getX_AUTH_TOKEN(), userId, nowdate, isAdd);
        SyncDataLogic.getInstance().syncMissionSignInV5(requestParam);
        return true;
    }

    public long getMissionOTPRequest() {
        String userId = SystemManager.getInstance().getCurrentUser();
        UserPreferencesManager.MissionToken token = UserPreferencesManager.getInstance().getMissionAuthToken(userId);
        // -1 signals that there is no token, in place of a task number.
        if (token == null) return -1;

        // The OTP parameter carries only the two tokens, with no user id.
        Object requestParam = new MissionOTPRequestParam(token.getX_CSRF_TOKEN(), token.getX_AUTH_TOKEN());
        long taskNo = HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_MISSION_OTP_V5, requestParam);
        return taskNo;
    }

    /**
     * The value is whatever BookDBManager returns for the click update.
     */
    public int setMissionBookDownloadListClicked(String isbn, String bookId, String bookName) {
        int bReturn = 0;
        bReturn = BookDBManager.getInst().setMissionBookDownloadListClicked(isbn, bookId, bookName);
        return bReturn;
    }

    /**
     * Builds a Cookie header value from the two stored values for dataName. For example, values
     * "a" and "b" give "XSRF-TOKEN=a;hami_missions=b".
     */
    public String getMissionAuthCookies(String dataName) {
        return String.format("XSRF-TOKEN=%s;hami_missions=%s",
                UserPreferencesManager.getInstance().getMissionXSRFTOKEN(dataName),
                UserPreferencesManager.getInstance().getMissionHamiSessions(dataName));
    }

	public long getBlogCategoriesV5(BlogCategoriesRequestParam requestParam) {
        long taskNo = HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_BLOG_CATEGORIES_V5, requestParam);
        return taskNo;
    }

    public long getBlogCategoryDataV5(BlogCategoryDataRequestParam requestParam) {
        long taskNo = HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_BLOG_CATEGORY_DATA_V5, requestParam);
        return taskNo;
    }

    public void parseBlogCategories(String userId, ServerBlogCategories rspData) {
        // Whole seconds are used as the stamp that marks rows written by this call, for the
        // cleanup delete below.
        long lastModified = System.currentTimeMillis() / 1000L;

        List<ServerBlogCategories.Category> data = rspData.getData();
        int size = data.size();
        List<ContentValues> values = new ArrayList<>();
        for (int i = 0 ; i<size; i++) {
            ServerBlogCategories.Category category = data.get(i);
            ContentValues cv = new ContentValues();
            cv.put("userId", userId);
            cv.put("categoryId", category.getId());
            cv.put("categoryName", category.getName());
            cv.put("lastModified", lastModified);
            // listorder is 1-based and follows the server's list order.
            cv.put("listorder", i + 1);
            values.add(cv);
        }

        // The new rows are inserted before the old ones are deleted, so this user always has
        // category rows in the table during a refresh.
        if (values.size() > 0) {
            ContentValues[] _cv = new ContentValues[values.size()];
            values.toArray(_cv);
            cxt.getContentResolver().bulkInsert(BookDBProvider.URI_BlogCategories, _cv);
        }

        values.clear();

        // Every row for this user not stamped with this call's lastModified is removed, leaving
        // only this response's categories. If the response list is empty, nothing is inserted and
        // all of this user's categories are deleted. Two calls within the same second share a
        // stamp, so both sets of rows would survive.
        cxt.getContentResolver().delete(BookDBProvider.URI_BlogCategories,
                "userId = ? AND lastModified <> ?",
                new String[]{userId, lastModified + ""});
    }

    public void parseBlogCategoryData(String userId, String categoryId, ServerBlogCategoryData rspData) {
        // The stamp is the same seconds value as in parseBlogCategories, cast to int. The delete
        // compares it as a string, so insert and delete must use the same value.
        int lastModified = (int) (System.currentTimeMillis() / 1000L);
        List<ServerBlogCategoryData.CategoryData> data = rspData.getData();

        List<ContentValues> values = new ArrayList<>();
        for (int i = 0; i < data.size(); i++) {
            ServerBlogCategoryData.CategoryData categoryData = data.get(i);
            ContentValues cv = new ContentValues();
            cv.put("userId", userId);
            cv.put("categoryId", categoryId);
            cv.put("articleId", categoryData.getId());
            cv.put("post_excerpt", categoryData.getPost_excerpt());
            cv.put("guid", categoryData.getGuid());
            cv.put("pic", categoryData.getPic());
            cv.put("post_title", categoryData.getPost_title());
            cv.put("listorder", i + 1);
            cv.put("book_id", categoryData.getBook_id());
            cv.put("lastModified", lastModified);
            values.add(cv);
        }

        if (!values.isEmpty()) {
            ContentValues[] _cv = new ContentValues[values.size()];
            values.toArray(_cv);
            cxt.getContentResolver().bulkInsert(BookDBProvider.URI_BlogCategoryData, _cv);
        }

        values.clear();

        // The cleanup is limited to one user and one category, so other categories' articles are
        // kept. An empty response clears this category entirely.
        cxt.getContentResolver().delete(BookDBProvider.URI_BlogCategoryData,
                "userId = ? AND categoryId = ? AND lastModified != ?",
                new String[]{userId, categoryId, String.valueOf(lastModified)});
    }

    // set audio category
    public int parseAudioPkgCategory(ServerAudioPkgCategory response){
        // A null response returns -1 before anything is cleared, so existing rows stay in place.
        if (response == null )
            return -1;
        String userId = SystemManager.getInstance().getCurrentUser();
        ArrayList<ContentValues> values = new ArrayList<ContentValues>();
        ContentValues cv = null;
        ServerAudioPkgCategory.Data data = response.getData();
        if (data != null) {
            Map<String, Map<String, ServerAudioPkgCategory.ServerPkgCategoryObj>> pkg = data.pkg;
            if (pkg != null && pkg.size() > 0) {
                for (Map.Entry<String, Map<String, ServerAudioPkgCategory.ServerPkgCategoryObj>> entry : pkg.entrySet()) {
                    String packageId = entry.getKey();
                    Map<String, ServerAudioPkgCategory.ServerPkgCategoryObj> value = entry.getValue();
                    if (value != null && value.size() > 0) {
                        for (Map.Entry<String, ServerAudioPkgCategory.ServerPkgCategoryObj> e : value.entrySet()) {
                            String id = e.getKey();
                            ServerAudioPkgCategory.ServerPkgCategoryObj category = e.getValue();
                            cv = new ContentValues();
                            cv.put("userId", userId);
                            cv.put("packageId", packageId);
                            cv.put("categoryId", id);
                            cv.put("categoryName", category.name);
                            // priority comes from the object's id parsed as an integer. A
                            // non-numeric id throws NumberFormatException before the old rows are
                            // cleared.
                            cv.put("priority", Integer.valueOf(category.id));
                            values.add(cv);
                        }
                    }
                }
            }
        }
        // The existing categories are cleared even when the response gave no rows, so an empty or
        // missing data section leaves the table empty and returns -1.
        clearAudioPkgCategory();
        if (values.size() > 0) {
            ContentValues[] cvArray = new ContentValues[values.size()];
            values.toArray(cvArray);
            // The return value is the count reported by bulkInsert. Empty input returns -1 instead
            // of 0.
            return cxt.getContentResolver().bulkInsert(BookDBProvider.URI_AudioCategories, cvArray);
        }else
            return -1;
    }

	public int clearAudioPkgCategory() {
		int deleteCount = 0;
		String userId = SystemManager.getInstance().getCurrentUser();
		String where = "userId = ? ";
		String[] selectionArgs = {userId};
		deleteCount = cxt.getContentResolver().delete(BookDBProvider.URI_AudioCategories, where, selectionArgs);
		return deleteCount;
	}
	
	public int parseListenBooklist(ServerListenBooklist serverListenBooklistRsp, String packageId) {
		int parseCount = -1;
		// Returns -1 without touching the database when the response or its data is null.
		if (serverListenBooklistRsp == null || serverListenBooklistRsp.getData() == null) {
			return parseCount;
		}

		String userId = SystemManager.getInstance().getCurrentUser();
		List<ContentValues> audioBookInfoToInsert = new ArrayList<ContentValues>();
		List<ContentValues> audioBookTracksToInsert = new ArrayList<ContentValues>();
		List<ShePair> audioBookTracksToClear = new ArrayList<ShePair>();
		
		ServerListenBooklist.BooklistData booklistData = serverListenBooklistRsp.getData();
		collectListenData(booklistData.getNewest(), packageId, userId, audioBookInfoToInsert, audioBookTracksToInsert,
				audioBookTracksToClear);
		collectListenData(booklistData.getCommute(), packageId, userId, audioBookInfoToInsert, audioBookTracksToInsert,
				audioBookTracksToClear);
		collectListenData(booklistData.getBedtime(), packageId, userId, audioBookInfoToInsert, audioBookTracksToInsert,
				audioBookTracksToClear);
		
		// Tracks for every (category, product) pair that carries tracks are deleted before the
		// bulk insert, so a resync replaces them instead of duplicating them. Pairs with no tracks
		// keep their old rows.
		for (ShePair pair : audioBookTracksToClear) {
			clearAudioTrack(packageId, pair.first, pair.second);
		}
		
		// audioBookInfoToInsert is filled but never written here; only track rows reach the
		// database.
		if (!audioBookTracksToInsert.isEmpty()) {
			ContentValues[] cvs = new ContentValues[audioBookTracksToInsert.size()];
			audioBookTracksToInsert.toArray(cvs);
			parseCount = cxt.getContentResolver().bulkInsert(BookDBProvider.URI_AudioTrack, cvs);
		}
		// The result is -1 when no track rows were collected, even after some deletes ran.
		return parseCount;
	}
	
	// 收集书目与音轨数据，并记录需先清除音轨的(分类, 产品)组合
	private void collectListenData(List<ServerAudioInfo.AudioInfo> audioInfoList, String packageId, String userId,
			List<ContentValues> audioBookInfoToInsert, List<ContentValues> audioBookTracksToInsert,
			List<ShePair> audioBookTracksToClear) {
		if (audioInfoList == null || audioInfoList.isEmpty()) {
			return;
		}
		for (ServerAudioInfo.AudioInfo audioInfo : audioInfoList) {
			String categoryId = audioInfo.getCat_id();
			String productId = audioInfo.getProduct_id();

			ContentValues cv = new ContentValues();
			cv.put("userId", userId);
			cv.put("packageId", packageId);
			cv.put("categoryId", categoryId);
			cv.put("ori_categoryId", categoryId);
			// uniqueId joins user, package, category and product with no separator. For example
			// "u1"+"p"+"c2"+"9" gives "u1pc29", which other inputs could also produce.
			cv.put("uniqueId", userId + packageId + categoryId + productId);
			cv.put("uniqueId2", userId + packageId + productId);
			cv.put("product_id", productId);
			cv.put("product_name", audioInfo.getProduct_name());
			cv.put("cover_path", audioInfo.getCover_path());
			cv.put("author", audioInfo.getAuthor());
			cv.put("author_ori", audioInfo.getAuthor_ori());
			cv.put("cp", audioInfo.getCp());
			cv.put("cp_ori", audioInfo.getCp_ori());
			cv.put("desc", audioInfo.getDesc());
			cv.put("online_date", audioInfo.getOnline_date());
			cv.put("offline_date", audioInfo.getOffline_date());
			cv.put("released", audioInfo.getReleased());
			audioBookInfoToInsert.add(cv);
			
			List<ServerAudioInfo.AudioTrack> audioTrackList = audioInfo.getAudio_tracks();
			if (audioTrackList == null || audioTrackList.isEmpty()) {
				continue;
			}
			
			boolean cleared = false;
			// A linear scan keeps the clear list free of duplicates, so each pair is deleted only
			// once per call.
			for (ShePair pair : audioBookTracksToClear) {
				if (pair.first.equals(categoryId) && pair.second.equals(productId)) {
					cleared = true;
					break;
				}
			}
			if (!cleared) {
				audioBookTracksToClear.add(new ShePair(categoryId, productId));
			}
			
			for (ServerAudioInfo.AudioTrack audioTrack : audioTrackList) {
				int id = audioTrack.getId();
				cv = new ContentValues();
				cv.put("userId", userId);
				cv.put("packageId", packageId);
				cv.put("categoryId", categoryId);
				cv.put("product_id", productId);
				cv.put("id", id);
				// The track uniqueId appends the numeric track id. For example "u1pc29" followed
				// by id 5 gives "u1pc295".
				cv.put("uniqueId", userId + packageId + categoryId + productId + id);
				cv.put("priority", audioTrack.getPriority());
				cv.put("name", audioTrack.getName());
				cv.put("content", audioTrack.getContent());
				cv.put("file_length", audioTrack.getFile_length());
				cv.put("url", audioTrack.getUrl());
				audioBookTracksToInsert.add(cv);
			}
		}
	}
	
	public int parseAudioInfo(ServerAudioInfo serverAudioInfo, String packageId, String categoryId) {
		int parseCount = -1;
		if (serverAudioInfo == null) {
			return parseCount;
		}

		List<String> productIds = new ArrayList<String>();
		String userId = SystemManager.getInstance().getCurrentUser();
		List<ContentValues> lst = new ArrayList<ContentValues>();
		ServerAudioInfo.Data data = serverAudioInfo.getData();
		if (data != null && data.getAudios() != null && !data.getAudios().isEmpty()) {
			for (ServerAudioInfo.AudioInfo audioInfo : data.getAudios()) {
				String productId = audioInfo.getProduct_id();
				// Each product is recorded once, so its tracks are deleted a single time before
				// the insert.
				if (!productIds.contains(productId)) {
					productIds.add(productId);
				}
				List<ServerAudioInfo.AudioTrack> audioTrackList = audioInfo.getAudio_tracks();
				// Throws NullPointerException if a book has no audio_tracks list;
				// collectListenData skips that case instead.
				for (ServerAudioInfo.AudioTrack audioTrack : audioTrackList) {
					int id = audioTrack.getId();
					ContentValues cv = new ContentValues();
					cv.put("userId", userId);
					cv.put("packageId", packageId);
					cv.put("categoryId", categoryId);
					cv.put("product_id", productId);
					cv.put("id", id);
					cv.put("uniqueId", userId + packageId + categoryId + productId + id);
					cv.put("priority", audioTrack.getPriority());
					cv.put("name", audioTrack.getName());
					cv.put("content", audioTrack.getContent());
					cv.put("file_length", audioTrack.getFile_length());
					cv.put("url", audioTrack.getUrl());
					lst.add(cv);
				}
			}
		}
		// The clearing runs even when nothing will be inserted, so an empty response wipes the
		// tracks of the listed products.
		for (String productDetailId : productIds) {
			clearAudioTrack(packageId, categoryId, productDetailId);
		}
		if (lst.size() > 0) {
			ContentValues[] cvs = new ContentValues[lst.size()];
			lst.toArray(cvs);
			parseCount = cxt.getContentResolver().bulkInsert(BookDBProvider.URI_AudioTrack, cvs);
		}

		return parseCount;
	}

	public int clearAudioTrack(String packageId, String categoryId, String productDetailId) {
		int deleteCount = 0;
		String userId = SystemManager.getInstance().getCurrentUser();
		String where = "userId = ? AND packageId = ? AND categoryId = ? AND product_id = ? ";
		String[] selectionArgs = {userId, packageId, categoryId, productDetailId};
		deleteCount = cxt.getContentResolver().delete(BookDBProvider.URI_AudioTrack, where, selectionArgs);
		return deleteCount;
	}

	public int parseAudioBookList(List<Audio> audios, String packageId) {
		int parseCount = -1;
		if (audios == null) {
			return parseCount;
		}

		// updateTime and categoryList are computed in this overload but are not used for any
		// write.
		long updateTime = System.currentTimeMillis() / 1000;
		String userId = SystemManager.getInstance().getCurrentUser();
		List<ContentValues> lst = new ArrayList<ContentValues>();
		List<String> categoryList = new ArrayList<String>();
		// The list is never null here; an empty list yields -1 and inserts nothing.
		if (audios != null && audios.size() > 0) {
			for (Audio audio : audios) {
				String catId = audio.getCat_id();
				if (!categoryList.contains(catId)) {
					categoryList.add(catId);
				}

				ContentValues cv = new ContentValues();
				cv.put("userId", userId);
				String productId = audio.getProduct_id();
				cv.put("categoryId", catId);
				cv.put("ori_categoryId", catId);
				cv.put("uniqueId", userId + packageId + catId + productId);
				cv.put("uniqueId2", userId + packageId + productId);
				cv.put("packageId", packageId);
				cv.put("product_id", productId);
				cv.put("product_name", audio.getProduct_name());
				cv.put("cover_path", audio.getCover_path());
				cv.put("author", audio.getAuthor());
				cv.put("author_ori", audio.getAuthor_ori());
				cv.put("cp", audio.getCp());
				cv.put("cp_ori", audio.getCp_ori());
				cv.put("desc", audio.getDesc());
				cv.put("online_date", audio.getOnline_date());
				cv.put("offline_date", audio.getOffline_date());
				cv.put("released", audio.getReleased());

				lst.add(cv);
			}
		}
		if (lst.size() > 0) {
			ContentValues[] cvs = new ContentValues[lst.size()];
			lst.toArray(cvs);
			parseCount = cxt.getContentResolver().bulkInsert(BookDBProvider.URI_AudioBookList, cvs);
		}
		return parseCount;

	}
	
    public int parseAudioBookList(ServerAudioBookList serverAudioListRsp, String packageId, String categoryId, 
    		boolean isHistory, boolean notSetLastUpdateTime) {
		int parseCount = -1;
		if (serverAudioListRsp == null) {
			return parseCount;
		}

		// Seconds since the epoch, stored as a string through the preferences manager.
		long updateTime = System.currentTimeMillis() / 1000;
		String userId = SystemManager.getInstance().getCurrentUser();
		List<ContentValues> lst = new ArrayList<ContentValues>();
		List<String> categoryList = new ArrayList<String>();
		ServerAudioBookList.Data data = serverAudioListRsp.getData();
		if (data != null && data.getAudios() != null && data.getAudios().size() > 0) {
			for (Audio audio : data.getAudios()) {
				String catId = audio.getCat_id();
				// History rows are filed under the fixed history category, so their source
				// categories are not tracked for clearing. Only that history category is added
				// after the loop.
				if (!isHistory && !categoryList.contains(catId)) {
					categoryList.add(catId);
				}

				ContentValues cv = new ContentValues();
				cv.put("userId", userId);
				String productId = audio.getProduct_id();
				
				// ori_categoryId keeps the server category while categoryId and uniqueId use the
				// history category, so the same product can exist both in its own category and in
				// history.
				if (isHistory) {
					cv.put("ori_categoryId", catId);
					cv.put("categoryId", BookDBManager.CATEGORY_AUDIOBOOK_HISTORY);
					cv.put("uniqueId", userId + packageId + BookDBManager.CATEGORY_AUDIOBOOK_HISTORY + productId);
					cv.put("uniqueId2", userId + packageId + productId);
				} else {
					cv.put("categoryId", catId);
					cv.put("ori_categoryId", catId);
					cv.put("uniqueId", userId + packageId + catId + productId);
					cv.put("uniqueId2", userId + packageId + productId);	
				}

				cv.put("packageId", packageId);
				cv.put("product_id", productId);
				cv.put("product_name", audio.getProduct_name());
				cv.put("cover_path", audio.getCover_path());
				cv.put("author", audio.getAuthor());
				cv.put("author_ori", audio.getAuthor_ori());
				cv.put("cp", audio.getCp());
				cv.put("cp_ori", audio.getCp_ori());
				cv.put("desc", audio.getDesc());
				cv.put("online_date", audio.getOnline_date());
				cv.put("offline_date", audio.getOffline_date());
				cv.put("released", audio.getReleased());

				lst.add(cv);
			}
		}
		
		if (isHistory) {
			categoryList.add(BookDBManager.CATEGORY_AUDIOBOOK_HISTORY);			
		}
		
		// With notSetLastUpdateTime set, nothing is cleared and no timestamp is saved; new rows
		// are only added.
		if (!notSetLastUpdateTime) {
			// With exactly one category, old rows are cleared only when no categoryId was passed.
			// A caller that names the category keeps its existing rows, and the timestamp is still
			// updated.
			if (categoryList.size() == 1) {
				for (String catId : categoryList) {
					if (categoryId == null || categoryId.length() == 0) {
						clearAudioBookList(packageId, catId, isHistory);
					}
					UserPreferencesManager.getInstance().setAudioBookListLastUpdate(
						userId, packageId, catId, updateTime + "");
				}
			} else if (categoryList.size() >1) {
				for (String catId : categoryList) {
					clearAudioBookList(packageId, catId, isHistory);
					UserPreferencesManager.getInstance().setAudioBookListLastUpdate(
						userId, packageId, catId, updateTime + "");
				}
			}
		}

		if (lst.size() > 0) {
			ContentValues[] cvs = new ContentValues[lst.size()];
			lst.toArray(cvs);
			parseCount = cxt.getContentResolver().bulkInsert(BookDBProvider.URI_AudioBookList, cvs);
		}
		return parseCount;

	}
	
	public int clearAudioBookList(String packageId, String categoryId, boolean isHistory) {
		int deleteCount = 0;
		String userId = SystemManager.getInstance().getCurrentUser();
		String where = "userId = ? AND packageId = ? AND categoryId = ? ";
		// When isHistory is set the categoryId argument is ignored and the history category is
		// cleared instead.
		String[] selectionArgs = {userId, packageId, isHistory ? BookDBManager.CATEGORY_AUDIOBOOK_HISTORY : categoryId};
		deleteCount = cxt.getContentResolver().delete(BookDBProvider.URI_AudioBookList, where, selectionArgs);
		return deleteCount;
	}
	
	/**
	 * Synchronized so that the clear and the insert for one user do not interleave with another
	 * call on this instance.
	 */
	public synchronized int parseOMIAEventArticle(String userId, ServerOMIAEventArticle serverOMIAEventArticleRsp) {
		int parseCount = -1;
		if (serverOMIAEventArticleRsp == null) {
			return parseCount;
		}
		
		// The old articles are deleted even when the response holds no lists, leaving the table
		// empty for this user.
		clearOMIAEventArticle(userId); // 上次数据先清空
		List<ContentValues> lst = new ArrayList<ContentValues>();
		
		if(serverOMIAEventArticleRsp.getData() != null) {
			if (serverOMIAEventArticleRsp.getData().getNew_list() != null) {
				if (serverOMIAEventArticleRsp.getData().getNew_list().getData() != null) {
					List<ServerOMIAEventArticle.ArticleData> articleDataList = serverOMIAEventArticleRsp.getData().getNew_list().getData();
					ContentValues cv;
					if (articleDataList.size() > 0) {
						for (ServerOMIAEventArticle.ArticleData articleData : articleDataList) {
							cv = new ContentValues();
							cv.put("userId", userId);
							// The fixed blog_type strings tell apart rows from new_list and
							// rand_list in the shared table.
							cv.put("blog_type", "88888888");
							cv.put("image_url", articleData.getImage_url());
							cv.put("project_and_article_title", articleData.getProject_and_article_title());
							cv.put("author_name_and_title", articleData.getAuthor_name_and_title());
							cv.put("book_id", articleData.getBook_id());
							cv.put("url", articleData.getUrl());
							cv.put("priority", articleData.getIndex());
							cv.put("project_title", articleData.getProject_title());
							cv.put("article_title", articleData.getArticle_title());
							cv.put("author_name", articleData.getAuthor_name());
							cv.put("author_title", articleData.getAuthor_title());
							cv.put("article_id", articleData.getArticle_id());
							cv.put("project_tag_id", articleData.getProject_tag_id());
							cv.put("project_tag_title", articleData.getProject_tag_title());
							cv.put("mission", articleData.getMission());
							// uniqueId is the book id followed by the article id with no
							// separator, so it is not scoped by user.
							cv.put("uniqueId", articleData.getBook_id() + articleData.getArticle_id());
							lst.add(cv);
						}
					}
				}
			}
			
			if (serverOMIAEventArticleRsp.getData().getRand_list() != null) {
				if (serverOMIAEventArticleRsp.getData().getRand_list().getData() != null) {
					List<ServerOMIAEventArticle.ArticleData> articleDataList = serverOMIAEventArticleRsp.getData().getRand_list().getData();
					ContentValues cv;
					if (articleDataList.size() > 0) {
						for (ServerOMIAEventArticle.ArticleData articleData : articleDataList) {
							cv = new ContentValues();
							cv.put("userId", userId);
							cv.put("blog_type", "omia01");
							cv.put("image_url", articleData.getImage_url());
							cv.put("project_and_article_title", articleData.getProject_and_article_title());
							cv.put("author_name_and_title", articleData.getAuthor_name_and_title());
							cv.put("book_id", articleData.getBook_id());
							cv.put("url", articleData.getUrl());
							cv.put("priority", articleData.getIndex());
							cv.put("project_title", articleData.getProject_title());
							cv.put("article_title", articleData.getArticle_title());
							cv.put("author_name", articleData.getAuthor_name());
							cv.put("author_title", articleData.getAuthor_title());
							cv.put("article_id", articleData.getArticle_id());
							cv.put("project_tag_id", articleData.getProject_tag_id());
							cv.put("project_tag_title", articleData.getProject_tag_title());
							cv.put("mission", articleData.getMission());
							cv.put("uniqueId", articleData.getBook_id() + articleData.getArticle_id());
							lst.add(cv);
						}
					}
				}
			}
		}
		if (lst.size() > 0) {
			ContentValues[] cvs = new ContentValues[lst.size()];
			lst.toArray(cvs);
			parseCount = cxt.getContentResolver().bulkInsert(BookDBProvider.URI_OMIAEventArticle, cvs);
		}
		return parseCount;
	}
	
	
	public int clearOMIAEventArticle(String userId) {
		int deleteCount = 0;
		String where = "userId = ? ";
		String[] selectionArgs = {userId};
		deleteCount = cxt.getContentResolver().delete(BookDBProvider.URI_OMIAEventArticle, where, selectionArgs);
		return deleteCount;
	}
	
	public int clearModule(String userId, String packageId, String categoryId) {
		int deleteCount = 0;
		String where = null;
		String[] selectionArgs = null;
		if (categoryId == null || categoryId.isEmpty()) {
			where = "userId = ? AND packageId = ? AND cat_id NOT LIKE ? ESCAPE '\\'";
			// The pattern "%\_0" with ESCAPE '\' matches cat_id values ending in a literal "_0",
			// since an unescaped underscore would match any single character. Rows whose cat_id
			// ends that way are kept.
			selectionArgs = new String[]{userId, packageId, "%\\_0"};
		} else {
			where = "userId = ? AND packageId = ? AND cat_id = ?";
			selectionArgs = new String[]{userId, packageId, categoryId};
		}
		deleteCount = cxt.getContentResolver().delete(BookDBProvider.URI_CommonModule, where, selectionArgs);
		return deleteCount;
	}

	public int clearModuleData(String userId, String packageId, String categoryId) {
		int deleteCount = 0;
		String where = null;
		String[] selectionArgs = null;
		// Null and empty categoryId are treated alike and switch from an exact match to the broad
		// NOT LIKE delete.
		if (categoryId == null || categoryId.isEmpty()) {
			where = "userId = ? AND packageId = ? AND cat_id NOT LIKE ? ESCAPE '\\'";
			selectionArgs = new String[]{userId, packageId, "%\\_0"};
		} else {
			where = "userId = ? AND packageId = ? AND cat_id = ?";
			selectionArgs = new String[]{userId, packageId, categoryId};
		}
		
		deleteCount = cxt.getContentResolver().delete(BookDBProvider.URI_CommonModuleData, where, selectionArgs);
		return deleteCount;
	}
	
	/**
	 * 解析ServerBookListV5里的书单，写入模块与模块数据
	 * @param bookListInfo ServerBookListV5数据
	 * @param userId 用户ID
	 * @param packageId 包ID
	 * @param categoryID 分类ID
	 * @return 模块与模块数据的插入数量，未插入时为-1
	 */
	public Pair<Integer, Integer> parseModuleByModeCategory(ServerBookListV5 bookListInfo, String userId, String packageId, String categoryID) {
		// Throws NullPointerException when bookListInfo is null; no null guard runs before this
		// dereference, unlike the other parse methods.
		List<ServerBook> serverBookList = bookListInfo.getBook_lists();
		List<ContentValues> moduleToSet = new ArrayList<ContentValues>();
		List<ContentValues> moduleDataToSet = new ArrayList<ContentValues>();

		// An empty or null book list leaves the module tables untouched, so the previous rows
		// survive and both counts in the returned pair stay -1.
		if (serverBookList != null && !serverBookList.isEmpty()) {
			// The priority is never incremented, so the module row and every data row are written
			// with priority 0.
			int priority = 0;
			// Old rows are deleted before the new ones are built; with a null or empty categoryID
			// this clears every cat_id for the package that does not end in "_0".
			clearModule(userId, packageId, categoryID);
			clearModuleData(userId, packageId, categoryID);

			// A single module row heads all the data rows of this call; hasSecondLayer and
			// isBookOnly are added only after the loop, just before it is queued.
			ContentValues cv1stlayer = new ContentValues();
			cv1stlayer.put("cat_id", categoryID);
			cv1stlayer.put("name", "最新上架");
			cv1stlayer.put("priority", priority);
			cv1stlayer.put("userId", userId);
			cv1stlayer.put("packageId", packageId);

			for (ServerBook serverBook : serverBookList) {
				ContentValues cv2ndlayer = new ContentValues();
				cv2ndlayer.put("cat_id", categoryID);
				cv2ndlayer.put("name", "最新上架");
				cv2ndlayer.put("priority", priority);
				cv2ndlayer.put("userId", userId);
				cv2ndlayer.put("packageId", packageId);

				cv2ndlayer.put("type", 0);

				cv2ndlayer.put("allformat", serverBook.allformat);
				cv2ndlayer.put("bookAuthor", serverBook.book_author);
				cv2ndlayer.put("bookCoverGiantURL", serverBook.book_cover_giant);
				cv2ndlayer.put("bookCoverHugeURL", serverBook.book_cover_huge);
				cv2ndlayer.put("bookCoverLargeURL", serverBook.book_cover_large);
				cv2ndlayer.put("bookCoverURL", serverBook.book_cover);
				cv2ndlayer.put("bookCP", serverBook.book_cp);
				cv2ndlayer.put("bookId", serverBook.book_id);
				cv2ndlayer.put("categoryId", serverBook.getBook_category());
				cv2ndlayer.put("bookMd5", serverBook.book_md5);
				cv2ndlayer.put("ISBNId", serverBook.book_ISBN);
				cv2ndlayer.put("ISBNName", serverBook.book_isbn_name);
				cv2ndlayer.put("bookName", serverBook.book_name);
				cv2ndlayer.put("format", serverBook.format);
				cv2ndlayer.put("fileSize", serverBook.filesize);

				cv2ndlayer.put("book_orderTime", serverBook.book_orderTime);
				cv2ndlayer.put("book_orderTime_t", serverBook.book_orderTime_t);
				
				cv2ndlayer.put("book_end_time", serverBook.book_end_time);
				cv2ndlayer.put("book_start_time", serverBook.book_start_time);

				// A missing ttsflag is stored as "2" and a missing special_reader as "0", so these
				// columns are never null.
				String ttsflag = serverBook.ttsflag == null ? "2" : serverBook.ttsflag;
				cv2ndlayer.put("ttsflag", ttsflag);

				String special_reader = serverBook.special_reader == null ? "0" : serverBook.special_reader;
				cv2ndlayer.put("special_reader", special_reader);

				// uniqueId is the ISBN alone, so two books with the same ISBN in one list collide
				// on that key.
				cv2ndlayer.put("uniqueId", serverBook.book_ISBN);

				cv2ndlayer.put("bookNamePinyin", serverBook.book_product_name_pinyin);
				cv2ndlayer.put("bookAuthorPinyin", serverBook.book_author_pinyin);
				cv2ndlayer.put("bookCPPinyin", serverBook.book_cp_pinyin);
				
				// A null, empty or literal "null" version falls back to ISBN + book id. For
				// example ISBN "978X" with id "12" gives "978X12", and with version "3" gives
				// "978X3".
				if (serverBook.book_version == null || "".equals(serverBook.book_version) 
						|| "null".equals(serverBook.book_version)) {
					cv2ndlayer.put("bookVersion", serverBook.book_ISBN + serverBook.book_id);
				} else {
					cv2ndlayer.put("bookVersion", serverBook.book_ISBN + serverBook.book_version);
				}
				
				if(serverBook.book_subcategory != null) {
					cv2ndlayer.put("subCategoryId", serverBook.book_subcategory);
				}
				
				// Only the exact string "1" counts as multimedia; any other value, including null,
				// stores 0.
				boolean has_multimedia = "1".equals(serverBook.multimedia);
				cv2ndlayer.put("multiMedia", has_multimedia ? 1 : 0);
				cv2ndlayer.put("layer_1_seq", serverBook.book_start_time);
				cv2ndlayer.put("layer_2_seq", serverBook.book_start_time);

				moduleDataToSet.add(cv2ndlayer);
			}
			
			cv1stlayer.put("hasSecondLayer", 1);
			cv1stlayer.put("isBookOnly", 1);

			moduleToSet.add(cv1stlayer);
		}

		// Each count is the number of rows bulkInsert reports, or -1 when nothing was queued for
		// that table.
		int modulecount = -1;
		if (!moduleToSet.isEmpty()) {
			ContentValues[] insertvalue = new ContentValues[moduleToSet.size()];
			moduleToSet.toArray(insertvalue);
			modulecount = cxt.getContentResolver().bulkInsert(com.cyvoria.eReader.db.provider.BookDBProvider.URI_CommonModule,
					insertvalue);
		}
		int datacount = -1;
		if (!moduleDataToSet.isEmpty()) {
			ContentValues[] insertvalue = new ContentValues[moduleDataToSet.size()];
			moduleDataToSet.toArray(insertvalue);
			datacount = cxt.getContentResolver().bulkInsert(com.cyvoria.eReader.db.provider.BookDBProvider.URI_CommonModuleData,
					insertvalue);
		}

		return new Pair<Integer, Integer>(modulecount, datacount);
	}

	/**
	 * Deletes every read-usual row that matches both userId and packageId, and returns the number
	 * of rows the provider reports as deleted. The -1 starting value is always replaced by the
	 * delete result.
	 */
	public int clearReadUsual(String userId, String packageId){
		int result = -1;
		String where = "userId = ?  AND packageId = ? ";
		String[] args = new String[] { userId, packageId };
		result = cxt.getContentResolver().delete(BookDBProvider.URI_ReadUsual, where, args);
		return result;
	}

	/**
	 * Rebuilds the home module rows and their item rows for one user and package. Each module gets
	 * one row in URI_CommonModule. Each of its books (type 0), audios (type 1) and articles (type
	 * 2) gets a row in URI_CommonModuleData that repeats the module's cat_id, name and priority.
	 * Returns the two bulkInsert counts, with -1 for a table that got no rows.
	 */
	public Pair<Integer, Integer> parseModuleByHome(
			List<ServerHomeData.ModuleData> datas, String userId, String packageId) {
		int resultHome = -1;
		int resultHomeData = -1;

		// Old rows for this user and package are cleared before any new row is built. The call
		// always rebuilds the tables rather than merging into them, even when the list holds
		// nothing to insert.
		clearModule(userId, packageId, "");
		clearModuleData(userId, packageId , "");

		List<ContentValues> contentValuesHome = new ArrayList<ContentValues>();
		List<ContentValues> contentValuesHomeData = new ArrayList<ContentValues>();
		for (ServerHomeData.ModuleData module : datas) {
			boolean hasSecondLayer = true;
			ContentValues cvh = new ContentValues();
			String cat_id = module.cat_id;
			String name = module.name;
			// A priority that is not a number throws NumberFormatException here. The module tables
			// have already been cleared above, so the exception leaves them empty for this user
			// and package.
			int priority = Integer.parseInt(module.priority);
			cvh.put("cat_id", cat_id);
			cvh.put("name", name);
			cvh.put("priority", priority);
			cvh.put("userId", userId);
			cvh.put("packageId", packageId);
			if(module.data !=null && (module.data.books !=null && module.data.books.size() > 0)){
				for(ServerBook book : module.data.books){
					ContentValues cvhd = new ContentValues();
					cvhd.put("cat_id", cat_id);
					cvhd.put("name", name);
					cvhd.put("priority", priority);
					cvhd.put("userId", userId);
					cvhd.put("packageId", packageId);
					cvhd.put("type", 0);
					
					cvhd.put("allformat", book.allformat);
					cvhd.put("bookAuthor", book.book_author);
					cvhd.put("bookCoverGiantURL",
							book.book_cover_giant);
					cvhd.put("bookCoverHugeURL",
							book.book_cover_huge);
					cvhd.put("bookCoverLargeURL",
							book.book_cover_large);
					cvhd.put("bookCoverURL", book.book_cover);
					cvhd.put("bookCP", book.book_cp);
					cvhd.put("bookId", book.book_id);
					cvhd.put("categoryId", book.getBook_category());
					cvhd.put("bookMd5", book.book_md5);
					cvhd.put("ISBNId", book.book_ISBN);
					cvhd.put("ISBNName", book.book_isbn_name);
					cvhd.put("bookName", book.book_name);
					cvhd.put("format", book.format);
					cvhd.put("fileSize", book.filesize);
					cvhd.put("book_orderTime", book.book_orderTime);
					cvhd.put("book_orderTime_t", book.book_orderTime_t);
					cvhd.put("book_end_time", book.book_end_time);
					cvhd.put("book_start_time",
							book.book_start_time);
					// A missing ttsflag is stored as "2" and a missing special_reader as "0", so
					// these columns always get a value, never null.
					cvhd.put("ttsflag",
							book.ttsflag != null ? book.ttsflag : "2");
					cvhd.put("special_reader",
							book.special_reader != null ? book.special_reader
									: "0");
					// For books, the ISBN alone is the uniqueId. Two books with the same ISBN get
					// the same uniqueId, even under different modules or users.
					cvhd.put("uniqueId", book.book_ISBN);
					cvhd.put("bookNamePinyin",
							book.book_product_name_pinyin);
					cvhd.put("bookAuthorPinyin",
							book.book_author_pinyin);
					cvhd.put("bookCPPinyin", book.book_cp_pinyin);
					// The version is used only when it is non-null, non-empty and not the literal
					// text "null". For example, ISBN "978X" with version "3" gives "978X3".
					// Otherwise the book id is appended instead, so "978X" with id "12" gives
					// "978X12".
					if (book.book_version != null
							&& !"".equals(book.book_version)
							&& !"null".equals(book.book_version))
						cvhd.put("bookVersion",
								book.book_ISBN + book.book_version);
					else {
						cvhd.put("bookVersion", book.book_ISBN
								+ book.book_id);
					}
					// The subcategory column is left out of the row, not set to null, when the
					// server sends none.
					if(book.book_subcategory!=null){
						cvhd.put("subCategoryId", book.book_subcategory);
					}
					// Only the exact string "1" maps to 1. Null or any other value is stored as 0.
					cvhd.put("multiMedia", ((book.multimedia!=null&&book.multimedia.equals("1"))?1:0));
					// One item whose layer_2_seq is Integer.MAX_VALUE marks the whole module as
					// having no second layer. Books, audios and articles all feed the same flag,
					// and nothing sets it back to true within a module.
					if(book.layer_2_seq == Integer.MAX_VALUE)
						hasSecondLayer = false;
					cvhd.put("layer_1_seq", book.layer_1_seq);
					cvhd.put("layer_2_seq", book.layer_2_seq);
					contentValuesHomeData.add(cvhd);
				}
			}
			
			if(module.data !=null && (module.data.audios !=null && module.data.audios.size() > 0)){
				for(Audio audio : module.data.audios){
					ContentValues cvhd = new ContentValues();
					// The audio's own category id goes into both categoryId and ori_categoryId.
					// The module's cat_id is still stored separately.
					String div_cat_id = audio.getCat_id();
					cvhd.put("cat_id", cat_id);
					cvhd.put("name", name);
					cvhd.put("priority", priority);
					cvhd.put("userId", userId);
					cvhd.put("packageId", packageId);
					cvhd.put("type", 1);
					cvhd.put("categoryId", div_cat_id);
					cvhd.put("ori_categoryId", div_cat_id);
					// An audio's uniqueId joins the user, package and product id with no
					// separator. For example, "u1", "p2" and "55" give "u1p255".
					cvhd.put("uniqueId", userId + packageId + audio.getProduct_id());
					cvhd.put("product_id", audio.getProduct_id());
					cvhd.put("product_name", audio.getProduct_name());
					cvhd.put("cover_path", audio.getCover_path());
					cvhd.put("author", audio.getAuthor());
					cvhd.put("author_ori", audio.getAuthor_ori());
					cvhd.put("cp", audio.getCp());
					cvhd.put("cp_ori", audio.getCp_ori());
					cvhd.put("desc", audio.getDesc());
					// These values are turned into strings with +"" before storing. A null object
					// reference would become the text "null".
					cvhd.put("online_date", audio.getOnline_date()+"");
					cvhd.put("offline_date", audio.getOffline_date()+"");
					cvhd.put("released", audio.getReleased()+"");
					if(audio.layer_2_seq == Integer.MAX_VALUE)
						hasSecondLayer = false;
					cvhd.put("layer_1_seq", audio.layer_1_seq);
					cvhd.put("layer_2_seq", audio.layer_2_seq);
					contentValuesHomeData.add(cvhd);
				}
			}
			if(module.data !=null && (module.data.omias !=null && module.data.omias.size() > 0)){
				for(ServerOMIAEventArticle.ArticleData omia : module.data.omias){
					ContentValues cvhd = new ContentValues();
					cvhd.put("cat_id", cat_id);
					cvhd.put("name", name);
					cvhd.put("priority", priority);
					cvhd.put("userId", userId);
					cvhd.put("packageId", packageId);
					cvhd.put("type", 2);
					cvhd.put("image_url", omia.image_url);
					cvhd.put("project_and_article_title", omia.project_and_article_title);
					cvhd.put("author_name_and_title", omia.author_name_and_title);
					cvhd.put("bookId", omia.book_id);
					cvhd.put("url", omia.url);
					cvhd.put("project_title", omia.project_title);
					cvhd.put("article_title", omia.article_title);
					cvhd.put("author_name", omia.author_name);
					cvhd.put("author_title", omia.author_title);
					cvhd.put("article_id", omia.article_id);
					cvhd.put("project_tag_id", omia.project_tag_id);
					cvhd.put("project_tag_title", omia.project_tag_title);
					cvhd.put("mission", omia.mission);
					if(omia.layer_2_seq == Integer.MAX_VALUE)
						hasSecondLayer = false;
					cvhd.put("layer_1_seq", omia.layer_1_seq);
					cvhd.put("layer_2_seq", omia.layer_2_seq);
					// An article's uniqueId is the book id followed by the article id. If both are
					// numbers, + adds them instead of joining them, so check their types before
					// changing this.
					cvhd.put("uniqueId", omia.book_id + omia.article_id);
					contentValuesHomeData.add(cvhd);
				}
			}
			// This is written only after all three item loops, because any of them can clear
			// hasSecondLayer. Moving this put above the loops would always store 1.
			cvh.put("hasSecondLayer", hasSecondLayer ? 1 : 0);
			// Set to 1 when the module has no data at all, or when both the audio and article
			// lists are null or empty. A module with no books and no other items still counts as
			// book-only.
			cvh.put("isBookOnly", module.data == null || ((module.data.audios == null || module.data.audios .size() <= 0) && 
					(module.data.omias == null || module.data.omias.size() <= 0)) ? 1: 0);
			contentValuesHome.add(cvh);
		}
		// bulkInsert runs only when at least one row was built. With an empty module list the
		// result stays -1, and the tables remain cleared.
		if (contentValuesHome.size() > 0) {
			ContentValues[] bidv = new ContentValues[contentValuesHome.size()];
			contentValuesHome.toArray(bidv);
			resultHome = cxt.getContentResolver().bulkInsert(
					BookDBProvider.URI_CommonModule, bidv);
		}
		if(contentValuesHomeData.size() > 0){
			ContentValues[] bidv = new ContentValues[contentValuesHomeData.size()];
			contentValuesHomeData.toArray(bidv);
			resultHomeData = cxt.getContentResolver().bulkInsert(
					BookDBProvider.URI_CommonModuleData, bidv);
		}
		return new Pair<>(resultHome, resultHomeData);
	}
	
	/**
	 * Rebuilds the popular rows for one user and package from the home data. Books, audios and
	 * articles share URI_Popular, told apart by type 0, 1 and 2. Returns the bulkInsert count, or
	 * -1 if nothing was inserted.
	 */
	public int parsePopularByHome(ServerHomeData.HomeData homeData, String userId,
			String packageId) {
		int result = -1;
		// The popular rows are cleared first, so an empty or null list in homeData leaves the
		// table empty for this user and package.
		clearPopular(userId, packageId);
		List<ContentValues> contentValues = new ArrayList<ContentValues>();
		// A null list and an empty list are both skipped, and neither stops the later lists from
		// being processed.
		if(homeData.books !=null && homeData.books.size() > 0){
			for(ServerBook book : homeData.books){
				ContentValues cv = new ContentValues();
				cv.put("userId", userId);
				cv.put("packageId", packageId);
				cv.put("type", 0);
				cv.put("allformat", book.allformat);
				cv.put("bookAuthor", book.book_author);
				cv.put("bookCoverGiantURL",
						book.book_cover_giant);
				cv.put("bookCoverHugeURL",
						book.book_cover_huge);
				cv.put("bookCoverLargeURL",
						book.book_cover_large);
				cv.put("bookCoverURL", book.book_cover);
				cv.put("bookCP", book.book_cp);
				cv.put("bookId", book.book_id);
				cv.put("categoryId", book.getBook_category());
				cv.put("bookMd5", book.book_md5);
				cv.put("ISBNId", book.book_ISBN);
				cv.put("ISBNName", book.book_isbn_name);
				cv.put("bookName", book.book_name);
				cv.put("format", book.format);
				cv.put("fileSize", book.filesize);
				cv.put("book_orderTime", book.book_orderTime);
				cv.put("book_orderTime_t", book.book_orderTime_t);
				cv.put("book_end_time", book.book_end_time);
				cv.put("book_start_time",
						book.book_start_time);
				cv.put("ttsflag",
						book.ttsflag != null ? book.ttsflag : "2");
				cv.put("special_reader",
						book.special_reader != null ? book.special_reader
								: "0");
				cv.put("uniqueId", book.book_ISBN);
				cv.put("bookNamePinyin",
						book.book_product_name_pinyin);
				cv.put("bookAuthorPinyin",
						book.book_author_pinyin);
				cv.put("bookCPPinyin", book.book_cp_pinyin);
				if (book.book_version != null
						&& !"".equals(book.book_version)
						&& !"null".equals(book.book_version))
					cv.put("bookVersion",
							book.book_ISBN + book.book_version);
				else {
					cv.put("bookVersion", book.book_ISBN
							+ book.book_id);
				}
				if(book.book_subcategory!=null){
					cv.put("subCategoryId", book.book_subcategory);
				}
				cv.put("multiMedia", ((book.multimedia!=null&&book.multimedia.equals("1"))?1:0));
				cv.put("layer_1_seq", book.layer_1_seq);
				cv.put("layer_2_seq", book.layer_2_seq);
				
				contentValues.add(cv);
			}
		}
		
		if(homeData.audios !=null && homeData.audios.size() > 0){
			for(Audio audio : homeData.audios){
				ContentValues cv = new ContentValues();
				String div_cat_id = audio.getCat_id();
				cv.put("userId", userId);
				cv.put("packageId", packageId);
				cv.put("type", 1);
				cv.put("categoryId", div_cat_id);
				cv.put("ori_categoryId", div_cat_id);
				cv.put("uniqueId", userId + packageId + audio.getProduct_id());
				cv.put("product_id", audio.getProduct_id());
				cv.put("product_name", audio.getProduct_name());
				cv.put("cover_path", audio.getCover_path());
				cv.put("author", audio.getAuthor());
				cv.put("author_ori", audio.getAuthor_ori());
				cv.put("cp", audio.getCp());
				cv.put("cp_ori", audio.getCp_ori());
				cv.put("desc", audio.getDesc());
				cv.put("online_date", audio.getOnline_date()+"");
				cv.put("offline_date", audio.getOffline_date()+"");
				cv.put("released", audio.getReleased()+"");
				cv.put("layer_1_seq", audio.layer_1_seq);
				cv.put("layer_2_seq", audio.layer_2_seq);
				contentValues.add(cv);
			}
		}
		
		if(homeData.omias !=null && homeData.omias.size() > 0){
			for(ServerOMIAEventArticle.ArticleData omia : homeData.omias){
				ContentValues cv = new ContentValues();
				cv.put("userId", userId);
				cv.put("packageId", packageId);
				cv.put("type", 2);
				cv.put("image_url", omia.image_url);
				cv.put("project_and_article_title", omia.project_and_article_title);
				cv.put("author_name_and_title", omia.author_name_and_title);
				cv.put("bookId", omia.book_id);
				cv.put("url", omia.url);
				cv.put("project_title", omia.project_title);
				cv.put("article_title", omia.article_title);
				cv.put("author_name", omia.author_name);
				cv.put("author_title", omia.author_title);
				cv.put("article_id", omia.article_id);
				cv.put("project_tag_id", omia.project_tag_id);
				cv.put("project_tag_title", omia.project_tag_title);
				cv.put("mission", omia.mission);
				cv.put("layer_1_seq", omia.layer_1_seq);
				cv.put("layer_2_seq", omia.layer_2_seq);
				cv.put("uniqueId", omia.book_id + omia.article_id);
				contentValues.add(cv);
			}
		}
		
		if (contentValues.size() > 0) {
			ContentValues[] cv = new ContentValues[contentValues.size()];
			contentValues.toArray(cv);
			result = cxt.getContentResolver().bulkInsert(
					BookDBProvider.URI_Popular, cv);
		}
		return result;
	}

	/**
	 * This does the same popular rebuild as parsePopularByHome, but reads the lists from
	 * popular.data. popular.data must be non-null, or the first list check throws.
	 */
	public int parsePopular(ServerPopular popular, String userId,
			String packageId) {
		int result = -1;
		clearPopular(userId, packageId);
		List<ContentValues> contentValues = new ArrayList<ContentValues>();
		if(popular.data.books !=null && popular.data.books.size() > 0){
			for(ServerBook book : popular.data.books){
				ContentValues cv = new ContentValues();
				cv.put("userId", userId);
				cv.put("packageId", packageId);
				cv.put("type", 0);
				cv.put("allformat", book.allformat);
				cv.put("bookAuthor", book.book_author);
				cv.put("bookCoverGiantURL",
						book.book_cover_giant);
				cv.put("bookCoverHugeURL",
						book.book_cover_huge);
				cv.put("bookCoverLargeURL",
						book.book_cover_large);
				cv.put("bookCoverURL", book.book_cover);
				cv.put("bookCP", book.book_cp);
				cv.put("bookId", book.book_id);
				cv.put("categoryId", book.getBook_category());
				cv.put("bookMd5", book.book_md5);
				cv.put("ISBNId", book.book_ISBN);
				cv.put("ISBNName", book.book_isbn_name);
				cv.put("bookName", book.book_name);
				cv.put("format", book.format);
				cv.put("fileSize", book.filesize);
				cv.put("book_orderTime", book.book_orderTime);
				cv.put("book_orderTime_t", book.book_orderTime_t);
				cv.put("book_end_time", book.book_end_time);
				cv.put("book_start_time",
						book.book_start_time);
				cv.put("ttsflag",
						book.ttsflag != null ? book.ttsflag : "2");
				cv.put("special_reader",
						book.special_reader != null ? book.special_reader
								: "0");
				cv.put("uniqueId", book.book_ISBN);
				cv.put("bookNamePinyin",
						book.book_product_name_pinyin);
				cv.put("bookAuthorPinyin",
						book.book_author_pinyin);
				cv.put("bookCPPinyin", book.book_cp_pinyin);
				if (book.book_version != null
						&& !"".equals(book.book_version)
						&& !"null".equals(book.book_version))
					cv.put("bookVersion",
							book.book_ISBN + book.book_version);
				else {
					cv.put("bookVersion", book.book_ISBN
							+ book.book_id);
				}
				if(book.book_subcategory!=null){
					cv.put("subCategoryId", book.book_subcategory);
				}
				cv.put("multiMedia", ((book.multimedia!=null&&book.multimedia.equals("1"))?1:0));
				cv.put("layer_1_seq", book.layer_1_seq);
				cv.put("layer_2_seq", book.layer_2_seq);
				
				contentValues.add(cv);
			}
		}
		
		if(popular.data.audios !=null && popular.data.audios.size() > 0){
			for(Audio audio : popular.data.audios){
				ContentValues cv = new ContentValues();
				String div_cat_id = audio.getCat_id();
				cv.put("userId", userId);
				cv.put("packageId", packageId);
				cv.put("type", 1);
				cv.put("categoryId", div_cat_id);
				cv.put("ori_categoryId", div_cat_id);
				cv.put("uniqueId", userId + packageId + audio.getProduct_id());
				cv.put("product_id", audio.getProduct_id());
				cv.put("product_name", audio.getProduct_name());
				cv.put("cover_path", audio.getCover_path());
				cv.put("author", audio.getAuthor());
				cv.put("author_ori", audio.getAuthor_ori());
				cv.put("cp", audio.getCp());
				cv.put("cp_ori", audio.getCp_ori());
				cv.put("desc", audio.getDesc());
				cv.put("online_date", audio.getOnline_date()+"");
				cv.put("offline_date", audio.getOffline_date()+"");
				cv.put("released", audio.getReleased()+"");
				cv.put("layer_1_seq", audio.layer_1_seq);
				cv.put("layer_2_seq", audio.layer_2_seq);
				contentValues.add(cv);
			}
		}
		
		if(popular.data.omias !=null && popular.data.omias.size() > 0){
			for(ServerOMIAEventArticle.ArticleData omia : popular.data.omias){
				ContentValues cv = new ContentValues();
				cv.put("userId", userId);
				cv.put("packageId", packageId);
				cv.put("type", 2);
				cv.put("image_url", omia.image_url);
				cv.put("project_and_article_title", omia.project_and_article_title);
				cv.put("author_name_and_title", omia.author_name_and_title);
				cv.put("bookId", omia.book_id);
				cv.put("url", omia.url);
				cv.put("project_title", omia.project_title);
				cv.put("article_title", omia.article_title);
				cv.put("author_name", omia.author_name);
				cv.put("author_title", omia.author_title);
				cv.put("article_id", omia.article_id);
				cv.put("project_tag_id", omia.project_tag_id);
				cv.put("project_tag_title", omia.project_tag_title);
				cv.put("mission", omia.mission);
				cv.put("layer_1_seq", omia.layer_1_seq);
				cv.put("layer_2_seq", omia.layer_2_seq);
				cv.put("uniqueId", omia.book_id + omia.article_id);
				contentValues.add(cv);
			}
		}
		
		if (contentValues.size() > 0) {
			ContentValues[] cv = new ContentValues[contentValues.size()];
			contentValues.toArray(cv);
			result = cxt.getContentResolver().bulkInsert(
					BookDBProvider.URI_Popular, cv);
		}
		return result;
	}

	/**
	 * Rebuilds the "read usual" rows for one user and package from the home data. Only books and
	 * audios are stored here; articles are not read. Rows carry layer_1_seq but no layer_2_seq.
	 * Returns the bulkInsert count, or -1 if nothing was inserted.
	 */
	public int parseReadUsualByHome(ServerHomeData.HomeData homeData, String userId, String packageId) {
		int result = -1;
		// The old rows are deleted before the new ones are built, so any exception while building
		// leaves this user's rows removed.
		clearReadUsual(userId, packageId);
		List<ContentValues> contentValues = new ArrayList<ContentValues>();
		if(homeData.books !=null && homeData.books.size() > 0){
			for(ServerBook book : homeData.books){
				ContentValues cv = new ContentValues();
				cv.put("userId", userId);
				cv.put("packageId", packageId);
				cv.put("type", 0);
				cv.put("allformat", book.allformat);
				cv.put("bookAuthor", book.book_author);
				cv.put("bookCoverGiantURL",
						book.book_cover_giant);
				cv.put("bookCoverHugeURL",
						book.book_cover_huge);
				cv.put("bookCoverLargeURL",
						book.book_cover_large);
				cv.put("bookCoverURL", book.book_cover);
				cv.put("bookCP", book.book_cp);
				cv.put("bookId", book.book_id);
				cv.put("categoryId", book.getBook_category());
				cv.put("bookMd5", book.book_md5);
				cv.put("ISBNId", book.book_ISBN);
				cv.put("ISBNName", book.book_isbn_name);
				cv.put("bookName", book.book_name);
				cv.put("format", book.format);
				cv.put("fileSize", book.filesize);
				cv.put("book_orderTime", book.book_orderTime);
				cv.put("book_orderTime_t", book.book_orderTime_t);
				cv.put("book_end_time", book.book_end_time);
				cv.put("book_start_time",
						book.book_start_time);
				cv.put("ttsflag",
						book.ttsflag != null ? book.ttsflag : "2");
				cv.put("special_reader",
						book.special_reader != null ? book.special_reader
								: "0");
				cv.put("uniqueId", book.book_ISBN);
				cv.put("bookNamePinyin",
						book.book_product_name_pinyin);
				cv.put("bookAuthorPinyin",
						book.book_author_pinyin);
				cv.put("bookCPPinyin", book.book_cp_pinyin);
				if (book.book_version != null
						&& !"".equals(book.book_version)
						&& !"null".equals(book.book_version))
					cv.put("bookVersion",
							book.book_ISBN + book.book_version);
				else {
					cv.put("bookVersion", book.book_ISBN
							+ book.book_id);
				}
				if(book.book_subcategory!=null){
					cv.put("subCategoryId", book.book_subcategory);
				}
				cv.put("multiMedia", ((book.multimedia!=null&&book.multimedia.equals("1"))?1:0));
				cv.put("layer_1_seq", book.layer_1_seq);
				
				contentValues.add(cv);
			}
		}
		
		if(homeData.audios !=null && homeData.audios.size() > 0){
			for(Audio audio : homeData.audios){
				ContentValues cv = new ContentValues();
				String div_cat_id = audio.getCat_id();
				cv.put("userId", userId);
				cv.put("packageId", packageId);
				cv.put("type", 1);
				cv.put("categoryId", div_cat_id);
				cv.put("ori_categoryId", div_cat_id);
				cv.put("uniqueId", userId + packageId + audio.getProduct_id());
				cv.put("product_id", audio.getProduct_id());
				cv.put("product_name", audio.getProduct_name());
				cv.put("cover_path", audio.getCover_path());
				cv.put("author", audio.getAuthor());
				cv.put("author_ori", audio.getAuthor_ori());
				cv.put("cp", audio.getCp());
				cv.put("cp_ori", audio.getCp_ori());
				cv.put("desc", audio.getDesc());
				cv.put("online_date", audio.getOnline_date()+"");
				cv.put("offline_date", audio.getOffline_date()+"");
				cv.put("released", audio.getReleased()+"");
				cv.put("layer_1_seq", audio.layer_1_seq);
				contentValues.add(cv);
			}
		}
		
		if (contentValues.size() > 0) {
			ContentValues[] cv = new ContentValues[contentValues.size()];
			contentValues.toArray(cv);
			result = cxt.getContentResolver().bulkInsert(
					BookDBProvider.URI_ReadUsual, cv);
		}
		return result;
	}

	/**
	 * Replaces every ReadUsual row for this user and package: old rows are deleted first, then
	 * books (type 0) and audios (type 1) are inserted in one bulk call. Returns the provider's
	 * inserted count, or -1 when there was nothing to insert; the delete still happens in that
	 * case, so an empty response leaves the table empty for this pair. readUsual.data must be
	 * non-null.
	 */
	public int parseReadUsual(ServerReadUsual readUsual, String userId, String packageId) {
		// Deleting before building the rows means a failure while reading the server data still
		// leaves the old rows removed.
		clearReadUsual(userId, packageId);

		List<ContentValues> contentValuesList = new ArrayList<ContentValues>();
		if (readUsual.data.books != null && readUsual.data.books.size() > 0) {
			for (ServerBook book : readUsual.data.books) {
				ContentValues values = new ContentValues();
				values.put("userId", userId);
				values.put("packageId", packageId);
				values.put("type", 0);

				values.put("allformat", book.allformat);
				values.put("bookAuthor", book.book_author);
				values.put("bookCoverGiantURL", book.book_cover_giant);
				values.put("bookCoverHugeURL", book.book_cover_huge);
				values.put("bookCoverLargeURL", book.book_cover_large);
				values.put("bookCoverURL", book.book_cover);
				values.put("bookCP", book.book_cp);
				values.put("bookId", book.book_id);

				values.put("categoryId", book.getBook_category());

				values.put("bookMd5", book.book_md5);
				values.put("ISBNId", book.book_ISBN);
				values.put("ISBNName", book.book_isbn_name);
				values.put("bookName", book.book_name);
				values.put("format", book.format);
				values.put("fileSize", book.filesize);
				values.put("book_orderTime", book.book_orderTime);
				values.put("book_orderTime_t", book.book_orderTime_t);
				values.put("book_end_time", book.book_end_time);
				values.put("book_start_time", book.book_start_time);
				// A missing ttsflag is stored as "2" and a missing special_reader as "0", so these
				// columns are never null for book rows.
				values.put("ttsflag", book.ttsflag != null ? book.ttsflag : "2" );
				values.put("special_reader", book.special_reader != null ? book.special_reader : "0" );
				// Book rows use the ISBN alone as uniqueId, unlike audio rows, which include user
				// and package.
				values.put("uniqueId", book.book_ISBN);

				values.put("bookNamePinyin", book.book_product_name_pinyin);
				values.put("bookAuthorPinyin", book.book_author_pinyin);
				values.put("bookCPPinyin", book.book_cp_pinyin);

				// The version key is the ISBN joined to the version, or to the book id when the
				// version is null, empty or the text "null" (case-sensitive here). For ISBN "A1"
				// and version "3" this stores "A13"; with no version and id "77" it stores "A177".
				if(book.book_version == null || "".equals(book.book_version) || "null".equals(book.book_version)){
					// use Book Id
					values.put("bookVersion", book.book_ISBN + book.book_id);
				}else{
					// use Book Version
					values.put("bookVersion", book.book_ISBN + book.book_version);
				}
				// subCategoryId is left out of the row when null rather than written as null, so
				// the provider's column default applies.
				if(book.book_subcategory != null){
					values.put("subCategoryId", book.book_subcategory);
				}

				// Only the exact string "1" counts as multimedia; any other value or null stores
				// 0.
				boolean isMultiMedia = (book.multimedia != null) && (book.multimedia.equals("1"));
				values.put("multiMedia", isMultiMedia ? 1 : 0 );

				values.put("layer_1_seq", book.layer_1_seq);

				contentValuesList.add(values);
			}
		}

		if (readUsual.data.audios != null && readUsual.data.audios.size() > 0) {
			for (Audio book : readUsual.data.audios) {
				String categoryId = book.getCat_id();

				ContentValues values = new ContentValues();
				values.put("userId", userId);
				values.put("packageId", packageId);
				values.put("type", 1);
				values.put("categoryId", categoryId);
				values.put("ori_categoryId", categoryId);
				// Audio rows have no ISBN, so uniqueId is built from user, package and product id
				// joined with no separator; for user "u1", package "p2", product "9" it is
				// "u1p29".
				values.put("uniqueId", userId + packageId + book.getProduct_id());

				values.put("product_id", book.getProduct_id());
				values.put("product_name", book.getProduct_name());
				values.put("cover_path", book.getCover_path());
				values.put("author", book.getAuthor());
				values.put("author_ori", book.getAuthor_ori());
				values.put("cp", book.getCp());
				values.put("cp_ori", book.getCp_ori());
				values.put("desc", book.getDesc());
				values.put("online_date", "" + book.getOnline_date());
				values.put("offline_date", "" + book.getOffline_date());
				values.put("released", "" + book.getReleased());

				values.put("layer_1_seq", book.layer_1_seq);

				contentValuesList.add(values);
			}
		}

		// bulkInsert is only called with at least one row; -1 separates "nothing to insert" from a
		// provider result of 0.
		if (contentValuesList.size() > 0) {
			ContentValues[] contentValuesArray = new ContentValues[contentValuesList.size()];
			contentValuesList.toArray(contentValuesArray);
			return (cxt.getContentResolver().bulkInsert(BookDBProvider.URI_ReadUsual, contentValuesArray));

		}

		return -1;
	}

	/**
	 * Returns the number of Popular rows deleted for this user and package.
	 */
	public int clearPopular(String userId, String packageId) {
		String selection = "userId = ?  AND packageId = ? ";
		String[] selectionArgs = new String[] { userId, packageId };
		int deletedRows = cxt.getContentResolver().delete(BookDBProvider.URI_Popular, selection, selectionArgs);
		return deletedRows;
	}

	/**
	 * Same replace-then-insert as parseNewRelease, but reads the lists straight from home data.
	 * Both write to the NewRelease table, so whichever runs last wins for this user and package.
	 */
	public int parseNewReleaseByHome(ServerHomeData.HomeData homeData, String userId, String packageId) {
		clearNewRelease(userId, packageId);

		List<ContentValues> contentValuesList = new ArrayList<ContentValues>();

		// Parse book
		if (homeData.books != null && homeData.books.size() > 0) {
			for (ServerBook book : homeData.books) {
				ContentValues values = new ContentValues();
				values.put("userId", userId);
				values.put("packageId", packageId);
				values.put("type", 0);

				values.put("allformat", book.allformat);
				values.put("bookAuthor", book.book_author);
				values.put("bookCoverGiantURL", book.book_cover_giant);
				values.put("bookCoverHugeURL", book.book_cover_huge);
				values.put("bookCoverLargeURL", book.book_cover_large);
				values.put("bookCoverURL", book.book_cover);
				values.put("bookCP", book.book_cp);
				values.put("bookId", book.book_id);

				values.put("categoryId", book.getBook_category());

				values.put("bookMd5", book.book_md5);
				values.put("ISBNId", book.book_ISBN);
				values.put("ISBNName", book.book_isbn_name);
				values.put("bookName", book.book_name);
				values.put("format", book.format);
				values.put("fileSize", book.filesize);
				values.put("book_orderTime", book.book_orderTime);
				values.put("book_orderTime_t", book.book_orderTime_t);
				values.put("book_end_time", book.book_end_time);
				values.put("book_start_time", book.book_start_time);
				values.put("ttsflag", book.ttsflag != null ? book.ttsflag : "2" );
				values.put("special_reader", book.special_reader != null ? book.special_reader : "0" );
				values.put("uniqueId", book.book_ISBN);

				values.put("bookNamePinyin", book.book_product_name_pinyin);
				values.put("bookAuthorPinyin", book.book_author_pinyin);
				values.put("bookCPPinyin", book.book_cp_pinyin);

				if(book.book_version == null || "".equals(book.book_version) || "null".equals(book.book_version)){
					// use Book Id
					values.put("bookVersion", book.book_ISBN + book.book_id);
				}else{
					// use Book Version
					values.put("bookVersion", book.book_ISBN + book.book_version);
				}
				if(book.book_subcategory != null){
					values.put("subCategoryId", book.book_subcategory);
				}

				boolean isMultiMedia = (book.multimedia != null) && (book.multimedia.equals("1"));
				values.put("multiMedia", isMultiMedia ? 1 : 0 );

				values.put("layer_1_seq", book.layer_1_seq);

				contentValuesList.add(values);
			}
		}

		// Parse audio
		if (homeData.audios != null && homeData.audios.size() > 0) {
			for (Audio book : homeData.audios) {
				String categoryId = book.getCat_id();

				ContentValues values = new ContentValues();
				values.put("userId", userId);
				values.put("packageId", packageId);
				values.put("type", 1);
				values.put("categoryId", categoryId);
				values.put("ori_categoryId", categoryId);
				values.put("uniqueId", userId + packageId + book.getProduct_id());

				values.put("product_id", book.getProduct_id());
				values.put("product_name", book.getProduct_name());
				values.put("cover_path", book.getCover_path());
				values.put("author", book.getAuthor());
				values.put("author_ori", book.getAuthor_ori());
				values.put("cp", book.getCp());
				values.put("cp_ori", book.getCp_ori());
				values.put("desc", book.getDesc());
				values.put("online_date", "" + book.getOnline_date());
				values.put("offline_date", "" + book.getOffline_date());
				values.put("released", "" + book.getReleased());

				values.put("layer_1_seq", book.layer_1_seq);

				contentValuesList.add(values);
			}
		}

		if (contentValuesList.size() > 0) {
			ContentValues[] contentValuesArray = new ContentValues[contentValuesList.size()];
			contentValuesList.toArray(contentValuesArray);
			return (cxt.getContentResolver().bulkInsert(BookDBProvider.URI_NewRelease, contentValuesArray));

		}

		return -1;
	}

	/**
	 * Clears NewRelease rows for this user and package, then bulk-inserts books as type 0 and
	 * audios as type 1. Returns the inserted count, or -1 when both lists are empty or null.
	 * newRelease.data must be non-null.
	 */
	public int parseNewRelease(ServerNewRelease newRelease, String userId, String packageId) {
		clearNewRelease(userId, packageId);

		List<ContentValues> contentValuesList = new ArrayList<ContentValues>();
		if (newRelease.data.books != null && newRelease.data.books.size() > 0) {
			for (ServerBook book : newRelease.data.books) {
				ContentValues values = new ContentValues();
				values.put("userId", userId);
				values.put("packageId", packageId);
				values.put("type", 0);

				values.put("allformat", book.allformat);
				values.put("bookAuthor", book.book_author);
				values.put("bookCoverGiantURL", book.book_cover_giant);
				values.put("bookCoverHugeURL", book.book_cover_huge);
				values.put("bookCoverLargeURL", book.book_cover_large);
				values.put("bookCoverURL", book.book_cover);
				values.put("bookCP", book.book_cp);
				values.put("bookId", book.book_id);

				values.put("categoryId", book.getBook_category());

				values.put("bookMd5", book.book_md5);
				values.put("ISBNId", book.book_ISBN);
				values.put("ISBNName", book.book_isbn_name);
				values.put("bookName", book.book_name);
				values.put("format", book.format);
				values.put("fileSize", book.filesize);
				values.put("book_orderTime", book.book_orderTime);
				values.put("book_orderTime_t", book.book_orderTime_t);
				values.put("book_end_time", book.book_end_time);
				values.put("book_start_time", book.book_start_time);
				values.put("ttsflag", book.ttsflag != null ? book.ttsflag : "2" );
				values.put("special_reader", book.special_reader != null ? book.special_reader : "0" );
				values.put("uniqueId", book.book_ISBN);

				values.put("bookNamePinyin", book.book_product_name_pinyin);
				values.put("bookAuthorPinyin", book.book_author_pinyin);
				values.put("bookCPPinyin", book.book_cp_pinyin);

				if(book.book_version == null || "".equals(book.book_version) || "null".equals(book.book_version)){
					// use Book Id
					values.put("bookVersion", book.book_ISBN + book.book_id);
				}else{
					// use Book Version
					values.put("bookVersion", book.book_ISBN + book.book_version);
				}
				if(book.book_subcategory != null){
					values.put("subCategoryId", book.book_subcategory);
				}

				boolean isMultiMedia = (book.multimedia != null) && (book.multimedia.equals("1"));
				values.put("multiMedia", isMultiMedia ? 1 : 0 );

				values.put("layer_1_seq", book.layer_1_seq);

				contentValuesList.add(values);
			}
		}

		if (newRelease.data.audios != null && newRelease.data.audios.size() > 0) {
			for (Audio book : newRelease.data.audios) {
				String categoryId = book.getCat_id();

				ContentValues values = new ContentValues();
				values.put("userId", userId);
				values.put("packageId", packageId);
				values.put("type", 1);
				values.put("categoryId", categoryId);
				values.put("ori_categoryId", categoryId);
				values.put("uniqueId", userId + packageId + book.getProduct_id());

				values.put("product_id", book.getProduct_id());
				values.put("product_name", book.getProduct_name());
				values.put("cover_path", book.getCover_path());
				values.put("author", book.getAuthor());
				values.put("author_ori", book.getAuthor_ori());
				values.put("cp", book.getCp());
				values.put("cp_ori", book.getCp_ori());
				values.put("desc", book.getDesc());
				values.put("online_date", "" + book.getOnline_date());
				values.put("offline_date", "" + book.getOffline_date());
				values.put("released", "" + book.getReleased());

				values.put("layer_1_seq", book.layer_1_seq);

				contentValuesList.add(values);
			}
		}

		if (contentValuesList.size() > 0) {
			ContentValues[] contentValuesArray = new ContentValues[contentValuesList.size()];
			contentValuesList.toArray(contentValuesArray);
			return (cxt.getContentResolver().bulkInsert(BookDBProvider.URI_NewRelease, contentValuesArray));

		}

		return -1;
	}

	public int clearNewRelease(String userId, String packageId) {
		String selection = "userId = ?  AND packageId = ? ";
		String[] selectionArgs = new String[] { userId, packageId };
		int deletedRows = cxt.getContentResolver().delete(BookDBProvider.URI_NewRelease, selection, selectionArgs);
		return deletedRows;
	}

	public int clearSearchResult(String userId) {
		String selection = "userId = ? ";
		String[] selectionArgs = new String[] { userId };
		int deletedRows = cxt.getContentResolver().delete(BookDBProvider.URI_WebSearchResult, selection, selectionArgs);
		return deletedRows;
	}

	/**
	 * Deletes every earlier search result for the user, whatever its searchId, then stores the new
	 * one. Types: 0 user books, 1 rent books, 2 single books. A null data block still clears the
	 * table and returns -1.
	 */
	public int parseSearchResult(ServerSearchResult searchResult, String userId, String searchId) {
		clearSearchResult(userId);

		List<ContentValues> contentValuesList = new ArrayList<ContentValues>();

		if ( searchResult.data != null ) {

			// 1. user book 
			if (searchResult.data.user_books != null && searchResult.data.user_books.size() > 0) {
				for (ServerSearchResult.BookResult book : searchResult.data.user_books) {
					ContentValues values = new ContentValues();
					values.put("userId", userId);
					values.put("type", 0);

					values.put("book_id", book.book_id);
					values.put("book_name", book.book_name);
					values.put("author", book.book_author);
					values.put("cover_path", book.cover_path);
					values.put("cp", book.cp);
					values.put("format", book.format);
					// Only single books carry a store page; user and rent books store an empty
					// string.
					values.put("store_page", "");
					values.put("searchId", searchId);

					contentValuesList.add(values);
				}
			}

			// 2. rent book 
			if (searchResult.data.rent_books != null && searchResult.data.rent_books.size() > 0) {
				for (ServerSearchResult.BookResult book : searchResult.data.rent_books) {
					ContentValues values = new ContentValues();
					values.put("userId", userId);
					values.put("type", 1);

					values.put("book_id", book.book_id);
					values.put("book_name", book.book_name);
					values.put("author", book.book_author);
					values.put("cover_path", book.cover_path);
					values.put("cp", book.cp);
					values.put("format", book.format);
					values.put("store_page", "");
					values.put("searchId", searchId);

					contentValuesList.add(values);
				}
			}

			// 3. single book 
			if (searchResult.data.single_books != null && searchResult.data.single_books.size() > 0) {
				for (ServerSearchResult.BookResult book : searchResult.data.single_books) {

					ContentValues values = new ContentValues();
					values.put("userId", userId);
					values.put("type", 2);

					values.put("book_id", book.book_id);
					values.put("book_name", book.book_name);
					values.put("author", book.book_author);
					values.put("cover_path", book.cover_path);
					values.put("cp", book.cp);
					values.put("format", book.format);
					values.put("store_page", book.store_page);
					values.put("searchId", searchId);

					contentValuesList.add(values);
				}
			}

		}

		if (contentValuesList.size() > 0) {
			ContentValues[] contentValuesArray = new ContentValues[contentValuesList.size()];
			contentValuesList.toArray(contentValuesArray);
			return (cxt.getContentResolver().bulkInsert(BookDBProvider.URI_WebSearchResult, contentValuesArray));

		}

		return -1;
	}
	
	public int clearUserDownloadRecord(String userId){
		String selection = "userId = ? ";
		String[] selectionArgs = new String[] { userId };
		int deletedRows = cxt.getContentResolver().delete(BookDBProvider.URI_DownloadHistory, selection, selectionArgs);
		return deletedRows;
	}
	
	/**
	 * Replaces the user's whole download history. A null recordResult or empty list clears the
	 * history and returns -1.
	 */
	public int parseUserDownloadRecord(ServerUserDownloadRecords recordResult, String userId){
		clearUserDownloadRecord(userId);
		
		List<ContentValues> contentValuesList = new ArrayList<ContentValues>();
		
		if ( recordResult != null ) {
			List<ServerUserDownloadRecord> book_list = recordResult.getBooks();
			if (book_list != null && book_list.size() > 0) {
				for (ServerUserDownloadRecord book : book_list) {
					ContentValues values = new ContentValues();
					values.put("userId", userId);
					
					values.put("bookId", book.getBook_id());
					values.put("ISBN", book.getISBN());
					values.put("bookName", book.getBook_name());
					values.put("bookAuthor", book.getBook_author());
					values.put("bookCp", book.getBook_cp());
					values.put("format", book.getFormat());
					values.put("desc", book.getDesc());
					values.put("bookCategory", book.getBook_category());
					values.put("bookCategoryName", book.getBook_category_name());
					values.put("bookCoverHuge", book.getBook_cover_huge());
					values.put("bookCoverLarage", book.getBook_cover_larage());
					values.put("downloadtime", book.getDownloadtime());
					
					// An empty fixCategory, a null one or the literal text "null" in any letter
					// case falls back to the record's own book category, so the column is filled
					// whenever book_category is.
					if(book.getFix_category() == null || book.getFix_category().equalsIgnoreCase("null") || book.getFix_category().isEmpty()) {
						values.put("fixCategory", book.getBook_category());
					} else {
						values.put("fixCategory", book.getFix_category());
					}
					
					// Same fallback as fixCategory: an empty, null or "null" name is replaced by
					// the plain category name.
					if(book.getFix_category_name() == null || book.getFix_category_name().equalsIgnoreCase("null") || book.getFix_category_name().isEmpty()) {
						values.put("fixCategoryName", book.getBook_category_name());
					} else {
						values.put("fixCategoryName", book.getFix_category_name());
					}
					
					// Marked 1 when either the category or the ISBN passes the 18X check, so a
					// record with an ordinary category but a flagged ISBN still counts as 18X.
					int _18X = BookDBManager.is18xCategoryOrIsbn(book.getBook_category()) || BookDBManager.is18xCategoryOrIsbn(book.getISBN()) ? 1 : 0;
					values.put("is18X", _18X);

					contentValuesList.add(values);					
				}
			}
		}
		
		if (contentValuesList.size() > 0) {
			ContentValues[] contentValuesArray = new ContentValues[contentValuesList.size()];
			contentValuesList.toArray(contentValuesArray);
			return (cxt.getContentResolver().bulkInsert(BookDBProvider.URI_DownloadHistory, contentValuesArray));
		}
		
		return -1;		
	}

	/**
	 * Any open blog reader is closed first so only one instance is kept, then a new one is started
	 * with the article data.
	 */
	public void openBlogReader(Context context, String articleId, String bookId, String articleUrl, boolean needLogin, BlogArticleFragment.ArticleIntent articleIntent, String gaCategory) {
		if(BlogArticleReaderActivity.activityWeakRef != null){
			Activity activity = BlogArticleReaderActivity.activityWeakRef.get();
			if(activity != null){
				activity.finish();
			}
		}

		Bundle bundle = new Bundle();
		bundle.putString("BUNDLE_BLOG_ARTICLE_URL", articleUrl);
		bundle.putString("BUNDLE_BLOG_ARTICLE_ID", articleId);
		bundle.putString("BUNDLE_BLOG_BOOK_ID", bookId);
		bundle.putBoolean("BUNDLE_BLOG_NEED_LOGIN", needLogin);

		bundle.putString("BUNDLE_GA_CATEGORY", gaCategory);

		// A null articleIntent is treated as BLOG; any enum value other than BLOG or OMIA leaves
		// the key unset.
		if( articleIntent != null ){
			switch( articleIntent ){
			case BLOG: bundle.putString("BUNDLE_IS_OMIA_ARTICLE", "BLOG"); break;
			case OMIA: bundle.putString("BUNDLE_IS_OMIA_ARTICLE", "OMIA"); break;
			default: break;
			}
		}else{
			bundle.putString("BUNDLE_IS_OMIA_ARTICLE", "BLOG");
		}

		Intent intent = new Intent();
		intent.putExtras(bundle);
		intent.setClass(context, BlogArticleReaderActivity.class);
		context.startActivity(intent);
	}

	public void openBlogReader(Context context, String articleId, String bookId, String articleUrl, boolean needLogin, BlogArticleFragment.ArticleIntent articleIntent) {
		openBlogReader(context, articleId, bookId, articleUrl, needLogin, articleIntent, null);
	}

	public void openBlogReader(Context context, String articleId, String articleUrl, boolean needLogin){
		// The book id is passed as an empty string, not null, and the call goes through the
		// overload that leaves the GA category null.
		openBlogReader(context, articleId, "" /*bookid*/, articleUrl, needLogin, BlogArticleFragment.ArticleIntent.BLOG);
	}
	
	public int clearNewRentPackageFlag(String userId, String packageId){
		return BookDBManager.getInst().clearNewRentPackageFlag(userId, packageId);
	}

	/**
	 * The provider does not see the direct database change, so the bookshelf package filter URI is
	 * notified by hand to refresh its observers.
	 */
	public void clearAllNewRentPackageFlag(String userId){
		BookDBManager.getInst().clearAllNewRentPackageFlag(userId);
		
		cxt.getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetBookshelfUserFilterPackage, null);
	}
	
	/**
	 * Returns the id that addRequestTask gives for the queued task; the log is sent later by the
	 * task queue, not here.
	 */
	public long sendUserDownloadLogV5(UserDownloadLogRequestParam param) {
		return HamiBookTaskLogic.getInstance().addRequestTask(RequestType.SET_USER_DOWNLOAD_LOG_V5, param);
	}
	
	public long sendCookieClickLogV5(CookieClickLogRequestParam param) {
		return HamiBookTaskLogic.getInstance().addRequestTask(RequestType.SET_COOKIE_CLICK_LOG_V5, param);
	}
	
	public long hideBookDownloadLogV5(HideBookDownloadLogRequestParam param) {
		return HamiBookTaskLogic.getInstance().addRequestTask(RequestType.HIDE_BOOK_DOWNLOAD_LOG_V5, param);
	}
	
	public void getIapInfo(){
		HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_IAP_INFO); 
	}

	/**
	 * Queues the receipt at the given index of the stored unsent list. Returns false without
	 * queuing when the list is null or empty or the index is past its end; a negative index is not
	 * checked and makes get throw.
	 */
	public boolean sendIapReceipt(int unSend_iap_index){
		List<IapUnSendData> unsendIapList = UserPreferencesManager.getInstance().getUnSendIapTokenList();
		if((unsendIapList == null) || 
			(unsendIapList.size() == 0) || 
			(unSend_iap_index >= unsendIapList.size())){
			return false;
		}
			
		// The list is read once above, so both fields come from the same snapshot.
		HamiBookTaskLogic.getInstance().addRequestTask(RequestType.SEND_IAP_RECEIPT, 
				UserPreferencesManager.getInstance().getSessionId(), 
				unsendIapList.get(unSend_iap_index).itemId,
				unsendIapList.get(unSend_iap_index).token);
		return true;
	}

    /**
     * Returns -1 without queueing when the current user has no mission token.
     */
    public long getAudioPkgCategoryV5(boolean showProgress) {
        String currentUser = SystemManager.getInstance().getCurrentUser();
        UserPreferencesManager mgr = UserPreferencesManager.getInstance();
        UserPreferencesManager.MissionToken token = mgr.getMissionAuthToken(currentUser);
        if (token == null) {
            return -1;
        }

        Object[] params = new Object[] {
                new AudioPkgCategoryRequestParam(
                        token.getX_CSRF_TOKEN(),
                        token.getX_AUTH_TOKEN(),
                        currentUser,
                        showProgress
                )
        };
        return HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_AUDIO_PKGCATEGORY_V5, params);
    }

    /**
     * Wraps one ID in a list and never shows progress.
     */
    public long getAudioBookListV5(String srcBookId, String pkgId, boolean isUpate) {
        List<String> srcBookIDList = new ArrayList<String>();
        srcBookIDList.add(srcBookId);
        return getAudioBookListV5(srcBookIDList, pkgId, isUpate, false);
    }

    /**
     * Returns -1 and queues nothing when there is no mission token for the current user, the ID
     * list is null or empty, or pkgId is null or empty. Otherwise it returns the value from
     * addRequestTask.
     */
    public long getAudioBookListV5(List<String> srcBookIDList, String pkgId, boolean isUpate, boolean showProgress) {
        // get local audio booklist last update time
        String currentUser = SystemManager.getInstance().getCurrentUser();
        UserPreferencesManager mgr = UserPreferencesManager.getInstance();
        UserPreferencesManager.MissionToken token = mgr.getMissionAuthToken(currentUser);
        if (token == null) {
            return -1;
        }
        if (srcBookIDList == null || srcBookIDList.size() == 0) {
            return -1;
        }
        if (pkgId == null || pkgId.length() == 0) {
            return -1;
        }

        // Stays "" unless a single ID is being updated, and is sent as the last-update value.
        String lastUpdateStr = "";

        // A single ID being updated sends its stored last-update time, so the server can return
        // only changes. Otherwise the stored time is cleared to "" and an empty last-update is
        // sent. With several IDs, every stored time is cleared, so the isUpate flag has no effect.
        if (srcBookIDList.size() == 1) {   // only one item to get
            if (isUpate) {
                lastUpdateStr = UserPreferencesManager.getInstance().getAudioBookListLastUpdate(currentUser, pkgId, srcBookIDList.get(0));
            } else {
                UserPreferencesManager.getInstance().setAudioBookListLastUpdate(currentUser, pkgId, srcBookIDList.get(0), "");
            }
        } else {    // multiple items to get at one time
            for (String item : srcBookIDList) {
                UserPreferencesManager.getInstance().setAudioBookListLastUpdate(currentUser, pkgId, item, "");
            }
        }

        // Joins the IDs with commas. For example, ["A", "B"] becomes "A,B,", and the trailing
        // comma is removed below. An ID that is itself empty still adds a comma.
        StringBuilder pkgIds = new StringBuilder();
        for (String id : srcBookIDList) {
            pkgIds.append(id).append(",");
        }
        String id_value = pkgIds.toString();

        // drop the trailing comma
        int tempIndex = id_value.lastIndexOf(",");
        if (tempIndex != -1) {
            id_value = id_value.substring(0, tempIndex);
        }
        Object[] params = new Object[] {
                new AudioBookListRequestParam(
                        token.getX_CSRF_TOKEN(),
                        token.getX_AUTH_TOKEN(),
                        pkgId,
                        id_value,
                        lastUpdateStr,
                        currentUser,
                        showProgress
                )
        };
        return HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_AUDIO_BOOKLIST_V5, params);
    }

    /**
     * Wraps one ID in a list. A null srcBookId still makes a one-element list and passes the
     * empty-list check.
     */
    public long getAudioInfoV5(String srcBookId, String srcId, String srcBookIDType) {
        List<String> srcBookIDList = new ArrayList<String>();
        srcBookIDList.add(srcBookId);
        return getAudioInfoV5(srcBookIDList, srcId, srcBookIDType);
    }

    /**
     * Returns -1 when the token is missing or the list, srcId or srcBookIDType is null or empty.
     * The IDs are sent as one comma-joined string.
     */
    public long getAudioInfoV5(List<String> srcBookIDList, String srcId, String srcBookIDType) {
        String currentUser = SystemManager.getInstance().getCurrentUser();
        UserPreferencesManager mgr = UserPreferencesManager.getInstance();
        UserPreferencesManager.MissionToken token = mgr.getMissionAuthToken(currentUser);
        if (token == null) {
            return -1;
        }
        if (srcBookIDList == null || srcBookIDList.isEmpty()) {
            return -1;
        }
        if (srcId == null || srcId.isEmpty()) {
            return -1;
        }
        if (srcBookIDType == null || srcBookIDType.isEmpty()) {
            return -1;
        }
        // Same joining as the book list: ["A", "B"] is sent as "A,B".
        StringBuilder pkgIds = new StringBuilder();
        for (String id : srcBookIDList) {
            pkgIds.append(id).append(",");
        }
        String id_value = pkgIds.toString();

        // drop the trailing comma
        int tempIndex = id_value.lastIndexOf(",");
        if (tempIndex != -1) {
            id_value = id_value.substring(0, tempIndex);
        }
        Object[] params = new Object[] {
                new AudioInfoRequestParam(
                        token.getX_CSRF_TOKEN(),
                        token.getX_AUTH_TOKEN(),
                        srcId,
                        srcBookIDType,
                        id_value,
                        currentUser
                )
        };
        return HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_AUDIO_INFO_V5, params);
    }

    /**
     * Returns -1 when the current user has no mission token.
     */
    public long getListenBooklist() {
        String currentUser = SystemManager.getInstance().getCurrentUser();
        UserPreferencesManager mgr = UserPreferencesManager.getInstance();
        UserPreferencesManager.MissionToken token = mgr.getMissionAuthToken(currentUser);
        if (token == null) {
            return -1;
        }
        // This package ID is always sent, whatever package is currently selected.
        String pkgid = "PKG_10001";
        Object[] params = new Object[] {
                new ListenBooklistRequestParam(
                        token.getX_CSRF_TOKEN(),
                        token.getX_AUTH_TOKEN(),
                        pkgid,
                        currentUser
                )
        };
        return HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_LISTEN_BOOKLIST, params);
    }

    //send user's ar/audio download log
    public long sendUserAudioDownloadLogV5(String packageId, String audioInfoList, String arInfoList, String arDataList, int status) {
        String currentUser = SystemManager.getInstance().getCurrentUser();

        UserPreferencesManager mgr = UserPreferencesManager.getInstance();
        UserPreferencesManager.MissionToken token = mgr.getMissionAuthToken(currentUser);
        if (token == null) {
            return -1;
        }

        Object[] params = new Object[] {
                new AudioDownloadLogRequestParam(
                        token.getX_CSRF_TOKEN(),
                        token.getX_AUTH_TOKEN(),
                        packageId,
                        audioInfoList,
                        arInfoList,
                        arDataList,
                        status
                )
        };

        return HamiBookTaskLogic.getInstance().addRequestTask(RequestType.SET_AUDIO_DOWNLOAD_LOG_V5, params);
    }

    /**
     * The methods below that take a prepared parameter object queue it as is, with no token check,
     * and return the value from addRequestTask.
     */
    public long sendWorldBookDayUserLocation(WorldBookDayUserLocationParam param) {
        return HamiBookTaskLogic.getInstance().addRequestTask(RequestType.SEND_WORLD_BOOK_DAY_USER_LOCATION_V5, param);
    }

    public long getArDataV5(GetArDataRequestParam getArDataRequestParam) {
        return HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_AR_DATA_V5, getArDataRequestParam);
    }

    /**
     * Returns 0, not -1, when the user is not logged in. The session ID is sent in the slot named
     * lastUpdateStr.
     */
    public long getSummary(String pkgId) {
        if (!PersonalLogic.getInstance().isLogin()) {
            return 0;
        }
        String currentUser = SystemManager.getInstance().getCurrentUser();
        String lastUpdateStr = UserPreferencesManager.getInstance().getSessionId();

        Object[] params = new Object[] {
                currentUser,
                lastUpdateStr,
                pkgId
        };
        return HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_SUMMARY, params);
    }

    /**
     * Returns -1 when there is no token. cache_id is passed to setLimit, while max_length goes to
     * the constructor.
     */
    public long getRecommenderV5(int max_length, int cache_id) {
        String currentUser = SystemManager.getInstance().getCurrentUser();
        UserPreferencesManager mgr = UserPreferencesManager.getInstance();
        UserPreferencesManager.MissionToken token = mgr.getMissionAuthToken(currentUser);
        if (token == null) {
            return -1;
        }

        GetRecommenderRequestParam getRecommenderRequestParam =
                new GetRecommenderRequestParam(token.getX_CSRF_TOKEN(), token.getX_AUTH_TOKEN(), currentUser, max_length);
        getRecommenderRequestParam.setLimit(cache_id);

        Object[] params = new Object[] {
                getRecommenderRequestParam
        };
        return HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_RECOMMENDER_V5, params);
    }

    public long getCompanyArData(GetCompanyArDataRequestParam param) {
        return HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_COMPANY_AR_DATA, param);
    }

    public long get3DBookPictures(Get3DBookPicturesRequestParam param) {
        return HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_3D_BOOK_JPG, param);
    }

    public long getNewARObjZip(GetNewARObjZipRequestParam param) {
        return HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_NEW_AR_OBJ_ZIP, param);
    }

    public long getOMIAEventArticle(GetOMIAEventArticleRequestParam param) {
        return HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_OMIA_EVENT_ARTICLE, param);
    }

    public long getOMIAEventArticleRecommend(GetOMIAEventArticleRecommendRequestParam param) {
        return HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_OMIA_EVENT_ARTICLE_RECOMMEND, param);
    }

    public long familyCheck(FamilyCheckParam param) {
        return HamiBookTaskLogic.getInstance().addRequestTask(RequestType.FAMILY_CHECK, param);
    }

    public long GetPopular(TokenOnlyParam param) {
        return HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_POPULAR, param);
    }

    public long GetNewRelease(TokenOnlyParam param) {
        return HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_NEW_RELEASE, param);
    }

    public long getTtsAudio(GetTtsAudioRequestParam param) {
        return HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_TTS_AUDIO, param);
    }

    /**
     * No token or login check is made here. The Hamiko service token is built from the current
     * user and the session ID.
     */
    public long getHamikoInfo() {
        String currentUser = SystemManager.getInstance().getCurrentUser();
        Object[] params = new Object[]
                {
                        currentUser,
                        PersonalLogic.getInstance().getHamikoServiceToken(
                                currentUser,
                                UserPreferencesManager.getInstance().getSessionId())
                };
        return HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_HAMIKO_INFO, params);
    }

    /**
     * ISBNs that is18xCategoryOrIsbn matches are never written, and the method returns 0 for them.
     */
    public int updateCategorySelectedTimes(String userId, String pkgId, String bookIsbn, long selectedTimes)
    {
        if(BookDBManager.is18xCategoryOrIsbn(bookIsbn))
            return 0;

        return BookDBManager.getInst().updateCategorySelectedTimes(userId, pkgId, bookIsbn, selectedTimes);
    }

    /**
     * Reports 0 for ISBNs that is18xCategoryOrIsbn matches, without reading the database.
     */
    public long getCategorySelectedTimes(String userId, String pkgId, String bookIsbn)
    {
        if(BookDBManager.is18xCategoryOrIsbn(bookIsbn))
            return 0;

        return BookDBManager.getInst().getCategorySelectedTimes(userId, pkgId, bookIsbn);
    }

    /**
     * Categories that is18xCategoryOrIsbn matches are left untouched.
     */
    public void refreshCategorySelectedTimes(String userId, String pkgId, String category)
    {
        if(BookDBManager.is18xCategoryOrIsbn(category))
            return;

        BookDBManager.getInst().refreshCategorySelectedTimes(userId, pkgId, category);
    }

    public List<Pair<String, String>> getTop6CategorySelectedTimes(String userId, String pkgId)
    {
        return BookDBManager.getInst().getTop6CategorySelectedTimes(userId, pkgId);
    }

    public int getAudioCategoryDataCount(String userId, String pkgId, String category) {
        return BookDBManager.getInst().getAudioCategoryDataCount(userId, pkgId, category);
    }

    public long getFavorite(GetFavoriteParam param) {
        return HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_FAVORITE, param);
    }

    // Subscriptions come with the favorites request, which needs the mission token.
    public void syncSubscriptionV5() {
        String userId = SystemManager.getInstance().getCurrentUser();
        UserPreferencesManager.MissionToken token = UserPreferencesManager.getInstance().getMissionAuthToken(userId);
        if (token != null) {
            getFavorite(new GetFavoriteParam(userId, token.getX_CSRF_TOKEN(), token.getX_AUTH_TOKEN()));
        }
    }

    public long GetReadUsual(TokenOnlyParam param) {
        return HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_READ_USUAL, param);
    }

    /**
     * The forced and unforced paths queue the same request. The only difference is the running
     * check.
     */
    public long GetHomeData(TokenOnlyParam param, boolean forceUpdate) {
        boolean isCurrentRunning;
        if (forceUpdate == true) {
            return HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_HOME_DATA, param);
        } else {
            // Without forceUpdate, a home data request that is already running causes this call to
            // return -1 instead of queueing a duplicate.
            isCurrentRunning = GetHomeDataRequest.isGetHomeDataRequestRunning;
            if (isCurrentRunning) {
                return -1;
            } else {
                return HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_HOME_DATA, param);
            }
        }

    }

    public long GetBookSearchResult(GetBookSearchResultParam param) {
        return HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_BOOK_SEARCH_RESULT, param);
    }

    public long sendPrivacyStatementConfirmLog(final PrivacyStatementConfirmLogRequestParam param) {
        return HamiBookTaskLogic.getInstance().addRequestTask(RequestType.SET_PRIVACY_STATEMENT_CONFIRM_LOG, param);
    }

    public long getHomeModeData(final HomeModeRequestParam param) {
        return HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_HOME_MODE_DATA, param);
    }

    /**
     * Runs when the mission auth token request finishes. Only SUCCESS events are handled, and the
     * follow-up requests below read the token that was just stored for the current user.
     */
    @Subscribe
    public void onGetMissionAuthTokenDone(RequestEventGetMissionAuthToken event) {
        if (event.type == RequestEventGetMissionAuthToken.EventType.SUCCESS) {

            String currentUser = SystemManager.getInstance().getCurrentUser();
            UserPreferencesManager mgr = UserPreferencesManager.getInstance();

            UserPreferencesManager.MissionToken token = mgr.getMissionAuthToken(currentUser);


            if (token != null) {
                String x_auth_key = token.getX_AUTH_TOKEN();
                String x_csrf_key = token.getX_CSRF_TOKEN();

                // Home data and favorites need a non-empty auth token. A token that exists but has
                // an empty auth value skips them, yet the mission, audio and listen requests below
                // are still sent.
                if (x_auth_key != null && !(x_auth_key.isEmpty())) {
                    String pkgID = BookShelfLogic.getInstance().getDefaultPackage().first;
                    long current_time = System.currentTimeMillis();
                    long home_data_time = UserPreferencesManager.getInstance().getHomeDataLastUpdateTime(currentUser);

                    long difference = current_time - home_data_time;
                    final long TEN_MINUTES_IN_MILLISECONDS = 10 * 60 * 1000;
                    // Home data is refetched only when it has never been stored (time 0) or is at
                    // least ten minutes old. For example, a stored time of 1,000,000 and a current
                    // time of 1,600,000 gives a difference of 600,000 ms, which is exactly ten
                    // minutes and triggers a refetch.
                    if(home_data_time == 0 || (difference >= TEN_MINUTES_IN_MILLISECONDS)) {
                        TokenOnlyParam param = new TokenOnlyParam(currentUser, pkgID, x_csrf_key, x_auth_key);
                        // Passes forceUpdate as true, so the request is queued even while another
                        // home data request is marked as running.
                        GetHomeData(param, true);
                    }

                    // Favorites are fetched only for a logged-in user who is not in experience
                    // mode.
                    if (PersonalLogic.getInstance().isLogin() && (!PersonalLogic.getInstance().isExperience())) {
                        GetFavoriteParam param = new GetFavoriteParam(currentUser, x_csrf_key, x_auth_key);
                        getFavorite(param);
                    }
                }
            }

            // These requests run whenever the event succeeds. Each one checks the token again and
            // returns -1 on its own if it is still missing.
            syncMissionPointsV5();
            getAudioPkgCategoryV5(true);
            getListenBooklist();

            // Company AR data is requested only for logged-in users in experience mode. The branch
            // ID stored in preferences is used as the company ID.
            if (PersonalLogic.getInstance().isLogin()) {
                if (PersonalLogic.getInstance().isExperience()) {
                    String companyID = UserPreferencesManager.getInstance().getExperienceBranchID();

                    if (token != null) {
                        GetCompanyArDataRequestParam getCompanyArDataRequestParam = new GetCompanyArDataRequestParam(token.getX_CSRF_TOKEN(), token.getX_AUTH_TOKEN(), companyID);
                        getCompanyArData(getCompanyArDataRequestParam);
                    }
                }
            }


            sendMissionRequest(true);
        }
    }

    public interface SyncBookInfoListener {
        void onSyncBookInfoFinish(String requestId, String message);
    }

    /**
     * toString gives the value sent for the flag: "1" for ALL and "0" for NOT.
     */
    public enum ALLRESULT {
        ALL() {
            public String toString() {
                return "1";
            }
        },

        NOT() {
            public String toString() {
                return "0";
            }
        }
    }

    /**
     * toString gives the lowercase value used for each list type.
     */
    public enum ListType {
        ALL() {
            public String toString() {
                return "all";
            }
        },

        BOOKS() {
            public String toString() {
                return "books";
            }
        },

        MONTHLY() {
            public String toString() {
                return "monthly";
            }
        }
    }

    /**
     * The package IDs are passed to the database manager as the given builder.
     */
    public int removeDownloadRecord(String currentUser, StringBuilder sbPkgIDTemp) {
        return BookDBManager.getInst().removeDownloadRecord(currentUser, sbPkgIDTemp);
    }

    public void saveGcmLog(String gcmLog) {
    }

    /**
     * Reads summaries from the local database. The other getSummary overload queues a network
     * request instead.
     */
    public List<SummaryData> getSummary(String currentUser, String pkgId) {
        return BookDBManager.getInst().getSummary(currentUser, pkgId);
    }

}
