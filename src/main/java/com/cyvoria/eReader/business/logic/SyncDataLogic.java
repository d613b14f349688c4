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

	public static enum AppUpdateState {
		APP_UPDATE_FAIL, APP_UPDATEING, APP_UPDATE_SUCCESS, APP_UPDATE_TIMEOUT, APP_SESSION_KEY_FAIL;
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

    public interface SyncBookListListener {
        public void onSyncBookListFinish(String sessionId, long taskId);
    }

	public interface SyncTrialBookListener {
        public void onSyncBookInfoFinish(String bookId);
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

}
