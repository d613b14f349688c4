package com.cyvoria.eReader;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.util.Consumer;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.window.java.layout.WindowInfoTrackerCallbackAdapter;
import androidx.window.layout.WindowLayoutInfo;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.CollectArticleLogic;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.data.AudioInfo;
import com.cyvoria.eReader.data.FamilyCheckParam;
import com.cyvoria.eReader.data.ScreenOverlayWarningNotifyObj;
import com.cyvoria.eReader.fragment.ArticleLoadingFragment;
import com.cyvoria.eReader.fragment.ImportBookCommentFragment;
import com.cyvoria.eReader.fragment.MainFooterFragmentV5;
import com.cyvoria.eReader.fragment.MainHeaderFragmentV5;
import com.cyvoria.eReader.fragment.MessageFragment;
import com.cyvoria.eReader.fragment.OperationTipsFragment;
import com.cyvoria.eReader.fragment.ShelfCategoryListFragment;
import com.cyvoria.eReader.fragment.audio.AudioAlbumFragment;
import com.cyvoria.eReader.fragment.audio.AudioPlayerFragment;
import com.cyvoria.eReader.fragment.audio.AudioTrackTextFragment;
import com.cyvoria.eReader.fragment.bookshelf.BookShelfEditFragmentV5;
import com.cyvoria.eReader.fragment.bookshelf.BookShelfFilterFragmentPadV5;
import com.cyvoria.eReader.fragment.bookshelf.BookShelfFilterFragmentV5;
import com.cyvoria.eReader.fragment.dropdownmenu.PkgListFragmentV5;
import com.cyvoria.eReader.fragment.dropdownmenu.ShelfListFragmentV5;
import com.cyvoria.eReader.fragment.notify.DownloadListFragmentPadV5;
import com.cyvoria.eReader.manager.KollectDialogFragment;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.communication.ResultCodeReciver;
import com.cyvoria.eReader.util.MD5_SHA1;
import com.cyvoria.eReader.util.PlayerManager;
import com.cyvoria.eReader.view.MySwipeRefreshLayout;
import com.cyvoria.eReader.viewmodel.AudioFlowViewModel;
import com.victor.loading.rotate.RotateLoading;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Handler;
import android.util.Log;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.window.layout.DisplayFeature;
import androidx.window.layout.FoldingFeature;
import com.cyvoria.eReader.business.logic.DownloadLogic;
import com.cyvoria.eReader.fragment.MainHeaderFragmentV5.MainHeaderV5Tab;
import com.cyvoria.eReader.fragment.bookshelf.BookShelfFragment;
import com.cyvoria.eReader.fragment.bookshelf.MainPageFragmentV5;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyAlbumPageResumeEvent;
import com.cyvoria.eReader.util.events.BusProvider;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.util.Pair;
import androidx.core.view.WindowCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.window.layout.WindowInfoTracker;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.manager.BookLogManager;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.service.MyNotificationListenerService;
import com.cyvoria.eReader.util.LocationUtil;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyLoginRefreshUIEvent;
import com.google.firebase.messaging.FirebaseMessaging;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import android.app.ActivityManager;
import android.os.Message;
import android.widget.Toast;
import com.cyvoria.eReader.activity.WebLoginActivity;
import com.cyvoria.eReader.book.WebBookDownloader;
import com.cyvoria.eReader.util.LogUtil;
import com.cyvoria.eReader.view.CustomAlertDialogBuilder;
import android.content.res.TypedArray;
import android.icu.text.Transliterator;
import android.text.TextUtils;
import androidx.fragment.app.FragmentTransaction;
import com.cyvoria.eReader.book.data.BookInfo;
import com.cyvoria.eReader.util.events.ActionEvent.SelectedCategoryEvent;
import com.cyvoria.eReader.data.BookShelfTabItem;
import com.cyvoria.eReader.fragment.BaseFragment;
import com.cyvoria.eReader.fragment.audio.AudioBookFragment;
import com.cyvoria.eReader.fragment.blog.BlogArticleFragment;
import com.cyvoria.eReader.fragment.mission.MissionFragment;
import com.cyvoria.eReader.fragment.setting.SettingFragmentV5;
import com.cyvoria.eReader.util.ShePair;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyRefreshHomeModuleEvent;
import android.content.res.Resources;
import android.net.Uri;
import android.view.animation.AnimationUtils;
import androidx.loader.content.Loader;
import com.cyvoria.eReader.db.provider.BookMutliCmdProvider;
import com.cyvoria.eReader.fragment.notify.NotifyDownloadFragmentV5;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import java.text.DecimalFormat;
import com.cyvoria.eReader.activity.DialogActivity;
import com.cyvoria.eReader.business.logic.SyncNotesLogic;
import com.cyvoria.eReader.data.PrivacyStatementConfirmLogRequestParam;
import com.cyvoria.eReader.fragment.search.SearchFragmentV5;
import com.cyvoria.eReader.fragment.setting.NotifyMessageFragment;
import com.cyvoria.eReader.manager.BookManager;
import com.cyvoria.eReader.manager.PrivacyStatementDialogFragment;
import com.cyvoria.eReader.util.FileUtil;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyChangeToDownloadHistoryEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyHamikoCloseEvent;
import com.cyvoria.eReader.util.events.ActionEvent.SearchBookEvent;
import com.cyvoria.eReader.util.events.RequestEvent.LoginStatusChangeEvent;
import com.cyvoria.eReader.viveglass.ViveGlassesKitManager;
import com.cyvoria.eReader.activity.epub.NewEpubReaderActivity;
import com.cyvoria.eReader.activity.epub3.NewEPub3ReaderActivity;
import com.cyvoria.eReader.activity.ppdf.NewPurePdfActivity;
import com.cyvoria.eReader.data.GetOMIAEventArticleRequestParam;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyCategoryExitEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifySyncDateAfterRedemptionEvent;
import java.util.Iterator;
import java.util.Map;
import android.content.ClipData;
import android.content.pm.PackageInfo;
import android.os.Process;
import android.os.SystemClock;
import android.widget.RelativeLayout;
import com.cyvoria.eReader.business.logic.BookImportLogic;
import com.cyvoria.eReader.db.book.data.Preference;
import com.cyvoria.eReader.fragment.setting.TipsDialogFragmentV5;
import com.cyvoria.eReader.util.KVStore;
import java.util.HashMap;
import com.cyvoria.eReader.business.logic.HamiBookTaskLogic;
import com.cyvoria.eReader.fragment.OnBackPressedListener;
import com.cyvoria.eReader.manager.communication.BackgroundService;
import com.cyvoria.eReader.server.data.ServerChapter;
import com.cyvoria.eReader.server.data.ServerRecommendArticles;
import com.cyvoria.eReader.service.OverProcessService;
import com.cyvoria.eReader.service.OverProcessServiceNotify;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetArticleInfo;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetOMIAEventArticle;
import android.app.AlarmManager;
import android.app.PendingIntent;
import com.cyvoria.eReader.data.MissionAuthTokenRequestParam;
import com.cyvoria.eReader.server.data.ServerCompanyArData;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyDismissAllDialogFragmentEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyPauseAudioPlayerByReaderEvent;
import com.cyvoria.eReader.util.events.ActionEvent.ShowOperationTipsEvent;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventAuthMissionAbnormal;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventAuthTokenLogout;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetAudioPkgCategory;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetCompanyArData;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetMissionPoints;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventNotifyExperienceCountDown;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventOpenBlogReader;
import com.cyvoria.eReader.viveglass.ViveGlassesService;
import android.location.Location;
import com.cyvoria.eReader.data.WorldBookDayUserLocationParam;
import com.cyvoria.eReader.util.events.ActionEvent.ARShowLBSUserLoginDlgEvent;
import com.cyvoria.eReader.util.events.ActionEvent.CouponExchangeFinishEvent;
import com.cyvoria.eReader.util.events.ActionEvent.LBSLoginSuccessEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyAudioPlayerIndexChangedEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyAudioPlayerPlayStateChangedEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyGPSLocationDoneEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyShowAudioAlbumEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyShowAudioPlayerEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyShowAudioTrackTextEvent;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.widget.RemoteViews;
import androidx.core.app.NotificationCompat;
import com.cyvoria.eReader.fragment.BookCloubFragment;
import com.cyvoria.eReader.fragment.bookshelf.module.common.ModuleCommonFullFragmentV5;
import com.cyvoria.eReader.fragment.bookshelf.module.followed.ModuleFollowedFullFragmentV5;
import com.cyvoria.eReader.fragment.bookshelf.module.limit.ModuleLimitFullFragmentV5;
import com.cyvoria.eReader.fragment.bookshelf.module.newarrival.ModuleNewArrivalFullFragmentV5;
import com.cyvoria.eReader.fragment.bookshelf.module.popular.ModulePopularFullFragmentV5;
import com.cyvoria.eReader.fragment.bookshelf.module.readusual.ModuleReadUsualFullFragmentV5;
import com.cyvoria.eReader.service.AudioBookKeepForgroundService;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyChangeShelfToBlogEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyShowBookCloubEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyShowCommonFullEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyShowFollowedEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyShowLimitEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyShowNewArrivalEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyShowPopularEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyShowReadUsualEvent;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventPostLoginDone;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import com.cyvoria.eReader.data.HomeModeRequestParam;
import com.cyvoria.eReader.fragment.HamikoFragment;
import com.cyvoria.eReader.fragment.bookshelf.module.ModuleBookListFragmentV5;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyMainPageRefreshEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyNewPushMsgEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyOpenHamikoFromMainEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyRedirectRedemptionEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyServerAPIErrorEvent;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventFamilyCheck;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetHomeModeDataEvent;
import com.cyvoria.eReader.viveglass.ViveGlassListener;
import com.htc.viveglass.sdk.KeyEvent;
import com.squareup.otto.Subscribe;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import java.io.InputStream;
import java.net.URL;

@SuppressWarnings("deprecation")
public class MainActivityV5 extends AppCompatActivity implements
        OnFragmentAction,
        LoaderManager.LoaderCallbacks<Cursor> {

    public enum NEW_SUBSCRIBE_OPEN {
		NONE
		, BY_MAINACTIVITY
		, BY_DIALOGACTIVITY
	}

    public enum NEW_ARTICLE_OPEN {
        NONE, 
        BY_ARTICLEFRAGMENT,
        BY_READER_EXTEND
    }

    /**
     * This is implemented by components that want playback progress. Both values are in the
     * player's own units and are passed in about every 500 ms while polling runs.
     */
    public interface AudioPlayerUpdateProgressListener {
        void updateProgress(long duration, long current);
    }

    /**
     * Fragment tags used to find fragments again through the fragment manager. Changing a value
     * breaks lookups of fragments already added under the old tag.
     */
    public static final String REPLACE_NOTIFICATION_TAG = "replace_notification_frame";
    public static final String REPLACE_CONTENT_TAG = "replace_content_frame";
    public static final String REPLACE_HEADER_TAG = "replace_header_frame";
    public static final String REPLACE_HEADER_LIST_TAG = "replace_header_list_frame";
    public static final String REPLACE_FOOTER_TAG = "replace_footer_frame";
    public static final String REPLACE_FOOTER_LIST_TAG = "replace_footer_list_frame";
    public static final String REPLACE_FILTER_LIST_TAG = "replace_filter_list_frame";
    public static final String ADD_SEARCH_TAG = "add_search_frame";
    public static final String ADD_FULL_CONTENT_TAG = "add_full_content_frame";

    /**
     * Shelf type keys compared as strings, so the values must match exactly wherever they are
     * passed.
     */
    public static final String ASSIGN_SHELF_TYPE_GOODBOOK = "ASSIGN_SHELF_TYPE_GOODBOOK";
    public static final String ASSIGN_SHELF_TYPE_MISSION = "ASSIGN_SHELF_TYPE_MISSION";
    public static final String ASSIGN_SHELF_TYPE_AWARD = "ASSIGN_SHELF_TYPE_AWARD";
    public static final String ASSIGN_SHELF_TYPE_BOOKLIST = "ASSIGN_SHELF_TYPE_BOOKLIST";
    public static final String ASSIGN_SHELF_TYPE_RECENT_PURCHASE= "ASSIGN_SHELF_TYPE_RECENT_PURCHASE";
    public static final String ASSIGN_SHELF_TYPE_RECOMMEND_PURCHASE = "ASSIGN_SHELF_TYPE_RECOMMEND_PURCHASE";

    private static final String REPLACE_DOWNLOAD_LIST_TAG="replace_download_list_frame";
    protected MainHeaderFragmentV5 mHeaderFragment;
    protected MainFooterFragmentV5 mFooterFragment;

    protected ShelfCategoryListFragment mShelfCategoryListFragment;
    private ShelfListFragmentV5 mShelfListFragment;
    private FrameLayout download_list;
    protected BookShelfEditFragmentV5 mBookShelfEditFragment;
    protected BookShelfFilterFragmentV5 mBookShelfFilterFragment;
    protected BookShelfFilterFragmentPadV5 mBookShelfFilterPadFragment;
    protected FrameLayout mFilterLayoutPad;
    protected FrameLayout header_list;
    protected FrameLayout mShelfCategoryListLayout;
    protected FrameLayout mFooterListLayout;
    private DownloadListFragmentPadV5 mDownloadListPadFragment;
    private ImportBookCommentFragment mImportBookCommentFragment;
    private PkgListFragmentV5 mPkgListFragment;
    //----- Loader代號 -----
    private final int LOADER_ID_PKG = 0;
    private final int LOADER_ID_MISSION_MSG_COUNT = 1;
    private final int LOADER_ID_USER_BOUGHT_BOOK_INFO = 2;
    private boolean mIsOnPause = false;
    private boolean isOTTORegistered = false;
    
    public boolean isBookShelfEditShow = false;
    public boolean isBookShelfFilterShow = false;

    protected Fragment mContent;
    protected Fragment mAddContent;
    private Fragment mSearch;
    protected MessageFragment mMsgFragment;
    private OperationTipsFragment mOperationTips;
    private ArticleLoadingFragment loadingFragment;
    /**
     * The audio fragments are held weakly so that this activity does not keep them alive after the
     * fragment manager drops them. Callers must expect get() to return null.
     */
    protected WeakReference<AudioAlbumFragment> mAudioAlbumFragment;
    protected WeakReference<AudioPlayerFragment> mAudioPlayerFragment;
    protected WeakReference<AudioTrackTextFragment> mAudioTrackTextFragment;
    protected WeakReference<AudioAlbumFragment.TrackListFragment> mTrackListFragment;

    Animation animFilter;
    Animation animFooter;
    Animation animHeader;

    private Dialog check18XDialog = null;
    private KollectDialogFragment passwordDialog = null;
    private BookLogic.BookSelfType mBookSelfType;
    private DownloadBroadcastReceiver mDownloadBroadcastReceiver;
    private EventBusProxy mEventBusProxy;
    protected MainBroadCastObserver mainBroadCastObserver;
    private ResultCodeReciver resultCodeReciver;
    private RotateLoading rotateLoading;
    private ScreenshotObserver screenshotObserver;
    private FrameLayout transparentBgView;
    private WindowInfoTrackerCallbackAdapter windowInfoTracker;

    private boolean isShelfCategoryListOpen = false;
    /**
     * Volatile because the edit and filter mode flags can be read from threads other than the one
     * that sets them. Each single read or write is atomic, but a read-then-write sequence is not.
     */
    private volatile boolean mIsEditModeOn = false;
    private volatile boolean mIsFilterModeOn = false;
    private boolean isShowImportBookComment = true;

    // 轮播图片高度
    public static int BannerH;

    // Header 高度
    private static int headerHeight = 0;
    // Swipe 高度
    private static int swipeHeight = 0;
    // 分类列表高度
    private static int categoryHeight = 0;

    private int swipe_action_id = 0;//紀錄每次觸發的swipe_action
    private boolean reSetSwipeEnable = false;

    /**
     * Static, so the swipe-refresh enable state is shared by every instance of this activity and
     * outlives a recreated one.
     */
    private static boolean isRefreshSwipeEnable = true;
    
    /**
     * Static open-origin flags live for the whole process, not just one activity instance. Whoever
     * sets one must reset it to NONE, or the next open is attributed to the old origin.
     */
    public static NEW_ARTICLE_OPEN newArticleOpenBy = NEW_ARTICLE_OPEN.NONE;
    
    public static NEW_SUBSCRIBE_OPEN newSubscribeOpenBy = NEW_SUBSCRIBE_OPEN.NONE;

    /**
     * Request codes for activity results, numbered 1001 to 1007. A new code must not reuse one of
     * these values, or its result would be handled as the earlier request.
     */
    public static int ACTIVITY_REQUEST_CODE_FOR_DIALOGACTIVITY_ACCOUNTINFO = 1001;
    public static int ACTIVITY_REQUEST_CODE_FOR_DIALOGACTIVITY_PUSHMSG = 1002;
    public static int ACTIVITY_REQUEST_CODE_FOR_DIALOGACTIVITY_MEMORY = 1003;
    public static int ACTIVITY_REQUEST_CODE_FOR_DIALOGACTIVITY_COUPON = 1004;
    public static int ACTIVITY_REQUEST_CODE_FOR_DIALOGACTIVITY_SETPASSWORD = 1005;
    public static int ACTIVITY_REQUEST_CODE_FOR_DIALOGACTIVITY_IAP = 1006;
    public static int ACTIVITY_REQUEST_CODE_FOR_IMPORT_BOOK = 1007;

    public static String ARTICLE_READER_BACK_ACTION = "com.cyvoria.eReader.action.ARTICLE_READER_BACK";
    public static String ARTICLE_READER_BACK_PERMISSION = "com.cyvoria.eReader.permission.ARTICLE_READER_BACK";

    /**
     * Static ids that start empty and are shared process-wide, so a value set for one open remains
     * until overwritten.
     */
    public static String CombineIdforFeed = "";
    public static String CombineIdforOpen = "";
    // 当前的操作是否是Subscribe Feed操作
    public static boolean hasSubscribeOperation = false;
    protected String mSelectedArticleId;

    public List<String> bookIdsForGetSingleBook;

    protected Bundle ServerOpenBookBundle;
    protected Bundle ServerDownloadBookBundle;
    protected boolean isServerOpenBook = false;
    protected boolean isServerDownloadBook = false;

    protected String dataForWebReturn = "";

    //decide download after purchase or not
    public boolean isDownloadRecordCheck = false;
    //decide open and download which book
    protected String tmpDownloadCheckBookId = "";

    public static final String BLOG_GET_SINGLEBOOK_MSG_PREFIX = "blogarticle";
    public static final String BLOG_RECOMMEND_GET_SINGLEBOOK_MSG_PREFIX = "blogRecommend";

    public boolean isBlogArticleCheck = false;

    // GAにbook_openのカウントを行う際、使用する変数
    public String ga_category = "";
    public String ga_action = "";
    public String ga_label = "";
    public int ga_value = 0;
    public boolean ga_book_opened = false;
    //  firebase 的推薦事件使用
    public String ga_recommend_category = "";
    public String ga_recommend_action = "";
    public String ga_recommend_label = "";
    public String ga_recommend_book_opened = "";

    //----- Mission -----
    private String qrcodeFromWeb = "";
    /**
     * The foreground start and stop actions share one prefix. A receiver matching these must use
     * the exact strings.
     */
    public static final String ACTION_STOP_FOREGROUND 
                            = "com.weldevan.eReader.action_stop_foreground";

    // Mission init Amount
    private int mNewMissionCount = 0;
    private boolean isKillProcessAfterOnDestroy = false;
    private Intent missionIntent = null;
    private Bitmap mCoverBitmap = null;

    public static final String ACTION_AUDIO_BOOK_PAUSE = "action_audio_book_pause";
    public static final String ACTION_AUDIO_BOOK_PLAY = "action_audio_book_play";

    /**
     * Static view reference shared by all instances. It must be reassigned whenever the activity's
     * layout is created again, or it points at the old layout.
     */
    public static MySwipeRefreshLayout laySwipe;

    public static final String ACTION_START_FOREGROUND = "com.weldevan.eReader.action_start_foreground";
    public static final int ID_NOTIFICATION_FOR_AUDIOBOOK_STATUSBAR = 11;

    private Thread mExperienceCountDownThread;

    public static final String ACTION_SWIPE_REFRESH_START = "action_swipe_refresh_start";

    static final int AUTH_NOTIFICATION_NONITER_SERVICE_REQUEST = 1;
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    /**
     * Message codes for the handler. They are public and non-final, so any code can reassign them,
     * and a clash between two values would route a message to the wrong branch.
     */
    public static int MSG_SERVER_AUDIO_BOOK = 1232;
    public static int MSG_SERVER_ASSIGN_SHIEF = 1233;
    public static int MSG_UPDATE_AUDIO_PLAY_STATUS = 1234;

    private static AudioInfo audioInfo;
    public static AudioFlowViewModel audioViewModel;
    /**
     * Static handler shared across instances. It carries the MSG_ codes below, which must stay
     * distinct from one another.
     */
    protected static H mHandler = null;

    public static boolean showScreenOverlaysWarningFlag = true;
    /**
     * Created once per process and shared by all instances of this activity.
     */
    public static ScreenOverlayWarningNotifyObj screenOverlayWarningNotifyObj = new ScreenOverlayWarningNotifyObj();

    private static final String TAG = MainActivityV5.class.getSimpleName();
    private static Runnable mStopRefreshingRunnable = null;
    /**
     * This is shared by all instances. The polling Handler reads it directly and does not go
     * through an activity reference.
     */
    private static PlayerManager playerManager = null;

    private KollectDialogFragment mAppStoreScoreDialog;

    /**
     * Only weak references are stored here; an entry whose referent was collected stays until the
     * next add prunes it.
     */
    private List<WeakReference<AudioPlayerUpdateProgressListener>> updateProgressListenerRefs = new CopyOnWriteArrayList<>();
    private final Consumer<WindowLayoutInfo> layoutInfoListener = info -> {
        for (DisplayFeature displayFeature : info.getDisplayFeatures()) {
            if (displayFeature instanceof FoldingFeature) {
                // When any folding feature is reported, the orientation lock is lifted so the
                // layout can follow the fold.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }
        }
    };
    // 當手機藍牙被關閉時，重置眼鏡 SDK 的初始化旗標
    private final BroadcastReceiver mBluetoothStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // A missing state extra defaults to BluetoothAdapter.ERROR, which matches no case
                // and is ignored.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        Log.w("MainActivityV5", "廣播偵測：手機藍牙已被關閉！強行重置眼鏡初始化旗標...");
                        // Turning Bluetooth off drops the glasses link, so the flag is reset to
                        // force the SDK to initialise again when Bluetooth comes back on.
                        isViveGlassesSdkInitialized = false;
                        break;
                    case BluetoothAdapter.STATE_ON:
                        Log.i("MainActivityV5", "廣播偵測：手機藍牙已重新開啟。");
                        break;
                }
            }
        }
    };
    private final FragmentManager.OnBackStackChangedListener backStackChangedListener = new FragmentManager.OnBackStackChangedListener() {
        @Override
        public void onBackStackChanged() {
            ((HBApplication) getApplication()).updateCurrentFragment(getSupportFragmentManager()
                    .findFragmentById(R.id.main_layout));
            FragmentManager fm = getSupportFragmentManager();
            // A back stack of exactly one entry with both player and album fragments alive means
            // the user returned to the album page, so the album is told to resume.
            if (getAudioPlayerFragment() != null && getAudioAlbumFragment() != null && fm.getBackStackEntryCount() == 1) {
                BusProvider.getInstance().post(new NotifyAlbumPageResumeEvent());
            }

            // 延遲開啟待處理的任務頁面
            if(missionIntent != null) {
                // A pending mission page opens 700 ms after the back stack settles, and the intent
                // is cleared once started so it opens only once.
                mHandler.postDelayed(() -> {
                    startActivity(missionIntent);
                    missionIntent = null;
                }, 700);
            }
        }
    };
    private final PkgListFragmentV5.PkgListListener mPkgListListener = (pkg_id, pkg_name) -> {
        setRefreshing(false);
        // The chosen package is saved before the list is refreshed, so refreshPkgListCurrentId can
        // read the new selection.
        UserPreferencesManager.getInstance().saveUserLastSelectedPkg(pkg_id, pkg_name);
        refreshPkgListCurrentId();
        setHeaderTitle(pkg_name);
        closeHeaderList(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The content fragment is looked up when the close animation ends, not when the
                // package is picked, so it refreshes whatever page is shown then.
                Fragment currentContentFragment = getCurrentContentFragment();
                if(currentContentFragment instanceof MainPageFragmentV5){
                    MainPageFragmentV5 fragment = (MainPageFragmentV5) currentContentFragment;
                    fragment.refresh();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    };
    private final ShelfListFragmentV5.ShelfListListener mShelfListListener = (shelf_id, shelf_name) -> {
        setRefreshing(false);
        setHeaderTitle(shelf_name);
        closeHeaderList(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                Fragment currentContentFragment = getCurrentContentFragment();
                if(currentContentFragment instanceof BookShelfFragment){
                    BookShelfFragment fragment = (BookShelfFragment) currentContentFragment;
                    fragment.onSelectedShelf(shelf_id, shelf_name);

                    refreshShelfListCurrentId();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    };
    private final MainHeaderFragmentV5.OnMainHeaderTabListener mHeaderTabListener = new MainHeaderFragmentV5.OnMainHeaderTabListener() {
        @Override
        public void onClickTab(MainHeaderV5Tab tab, Object obj) {
            if (tab == MainHeaderV5Tab.TITLE) {
                // The title tab toggles the drop-down only when the header has one; otherwise the
                // tap does nothing.
                if (mHeaderFragment.hasDropDownMenu()) {
                    if (header_list.isShown()) {
                        closeHeaderList(null);
                    } else {
                        showHeaderList();
                    }
                }
            } else if (tab == MainHeaderV5Tab.DOWNLOAD_LIST) {
                //進入下載管理
                showDownloadList();
            } else if (tab == MainHeaderV5Tab.SEARCH) {
                //進入搜尋頁
                showSearchView(null);
            } else if (tab == MainHeaderV5Tab.NOTIFY) {
                //進入訊息中心
                showPushMsgCenter();
            } else if (tab == MainHeaderV5Tab.SETTING) {
                //進入設定
                showSettingView();
            }
        }
    };
    private final MainFooterFragmentV5.OnMainFooterTabListener mFooterTabListener = (shelf_id, shelf_sub_id, shelf_name) -> changeShelf(shelf_id, shelf_sub_id, null, null);
    private boolean isViveGlassesSdkInitialized = false;
    private final CollectArticleLogic.CollectArticleListener collectListener = new CollectArticleLogic.CollectArticleListener() {
        @Override
        public void onCollectArticleFinish(String article_id, String collect_article_file_name, String user_id, int log_type) {
            BookLogic.BookSelfType type = BookLogic.getInstance().convertLogIdToShelfType(log_type);
            // The collect callback may arrive off the main thread; posting to mHandler lets the UI
            // check and fragment changes run on the main thread.
            mHandler.post(() -> {
                // 載入頁仍顯示時才開啟文章
                if (loadingFragment != null && loadingFragment.isAdded()) {
                    ga_recommend_action = getString(R.string.action_open);
                    ga_recommend_label = getString(R.string.label_recommend) + "_" + article_id;
                    HBApplication.setFirebaseLogEvent(ga_recommend_category, ga_recommend_action, ga_recommend_label, "");
                    ga_recommend_book_opened = article_id;

                    // The Firebase event and ga_recommend_book_opened are set before the article
                    // opens, so they describe this article.
                    CollectArticleLogic.getInstance().openArticle(user_id, article_id, 1, type, MainActivityV5.this, false);
                    closeArticleLoadingView();
                    DownloadLogic.getInstance().startAllDownload(user_id);
                } else {
                    // 使用者已經離開載入頁面
                    String memberId = SystemManager.getInstance().getCurrentUser();
                    CollectArticleLogic.getInstance().removeCollerctArticle(memberId, article_id, 1, MainActivityV5.this, new CollectArticleLogic.DeleteArticlesListener() {
                        @Override
                        public void deleteSuccess(String s, int i) {

                        }

                        @Override
                        public void deleteFail(String s, int i) {

                        }

                        @Override
                        public int getBookLogShelf() {
                            // The delete listener reports the same log_type the collect finished
                            // with, so removal targets the same shelf.
                            return log_type;
                        }
                    });
                }

            });
        }

        @Override
        public void onCollectArticleError(String article_id, String book_title, String user_id, DownloadLogic.DownloadErrorType error_type, int error_code) {
            setArticleLoadingStatus(true);
        }
    };
    private final ArticleLoadingFragment.ArticleLoadingListener loadingListener = new ArticleLoadingFragment.ArticleLoadingListener() {
        @Override
        public void onClickBackBtn() {
            closeArticleLoadingView();
            // The arguments must be present here; requireNonNull throws if the loading fragment
            // was created without them.
            String book_id = Objects.requireNonNull(loadingFragment.getArguments()).getString("ARTICLE_ID");
            String download_status_id = loadingFragment.getArguments().getString("ARTICLE_ID");
            // 在此刪除相關下載
            String user_id = loadingFragment.getArguments().getString("USER_ID");
            // The collected article is removed before the download is cancelled, and all downloads
            // are restarted at the end so other queued items carry on.
            CollectArticleLogic.getInstance().removeCollerctArticle(user_id, book_id, 1, null, null);
            DownloadLogic.getInstance().cancelDownload(user_id, download_status_id);

            DownloadLogic.getInstance().startAllDownload(user_id);
        }

        @Override
        public void onClickReloadBtn() {
            setArticleLoadingStatus(false);
            String book_id = Objects.requireNonNull(loadingFragment.getArguments()).getString("ARTICLE_ID");
            String user_id = loadingFragment.getArguments().getString("USER_ID");
            // 文章是否已存在
            boolean stillHasWork = loadingFragment.getArguments().getBoolean("ARTICLE_EXIST");
            BookLogic.BookSelfType type = BookLogic.BookSelfType.Re_Collect_Article;
            // The shelf id comes from the Re_Collect_Article type, so the delete listener reports
            // that shelf rather than the original one.
            int bookShelfTypeID = BookLogic.getInstance().convertLogShelfType(type);
            // If the article no longer exists locally, it is fetched again with a sync and the
            // remove-and-recollect path is skipped.
            if (!stillHasWork) {
                SyncDataLogic.getInstance().syncSelectionSingleArticle(book_id);
                return;
            }

            // Re-collecting happens only after a successful delete; if the delete fails, nothing
            // is retried.
            CollectArticleLogic.getInstance().removeCollerctArticle(user_id, book_id, 1, null, new CollectArticleLogic.DeleteArticlesListener() {
                @Override
                public void deleteSuccess(String article_id, int article_type) {
                    CollectArticleLogic.getInstance().startCollectVIPArticle(user_id, article_id, type);
                }

                @Override
                public void deleteFail(String s, int i) {

                }

                @Override
                public int getBookLogShelf() {
                    return bookShelfTypeID;
                }
            });
        }
    };
    private final SwipeRefreshLayout.OnRefreshListener onSwipeToRefresh = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {//120秒後若仍是同一次刷新則停止刷新動畫
            MainActivityV5.setRefreshing(true);
            Intent in = new Intent("action_swipe_refresh_start");
            LocalBroadcastManager.getInstance(HBApplication.getAppContext()).sendBroadcast(in);
            // The id must be bumped before it is captured on the next line; the captured copy is
            // what the delayed check compares against the live field.
            swipe_action_id++;//用於最後結束的執行確認
            final int swipe_action = swipe_action_id;
            // This static field only holds the most recent runnable; earlier ones stay queued on
            // mHandler and rely on the id check to become no-ops.
            mStopRefreshingRunnable = () -> {
                if (swipe_action == swipe_action_id) {
                    MainActivityV5.setRefreshing(false);
                }
            };
            // Each pull-to-refresh gets its own id, so this delayed stop only ends the spinner if
            // no newer refresh has started within the 120000 ms (120 s). For example, with
            // refreshes numbered 3 then 4, the runnable from refresh 3 finds swipe_action_id == 4
            // and does nothing.
            mHandler.postDelayed(mStopRefreshingRunnable, 120000L);
        }
    };

    // Verifies the family membership of the current user with the server.
    private static class FamilyCheckTimerTask extends TimerTask {
        @Override
        public void run() {
            // Every run reads the session, user and family state again, so a logout or account
            // switch between timer ticks takes effect on the next tick.
            boolean isSessionExist = UserPreferencesManager.getInstance().isSessionExist();
            String userId = SystemManager.getInstance().getCurrentUser();
            boolean isFamily = UserPreferencesManager.getInstance().getIsFamily(userId);
            
            // A missing session or a user not marked as family ends the check locally. The
            // availability flag is cleared and no request is sent. That leaves the flag false
            // until a later run finds both conditions true.
            if (!isSessionExist || !isFamily) {
                UserPreferencesManager.getInstance().setIsFamilyMemberAvailable(false);
                return;
            }
            String sessionId = UserPreferencesManager.getInstance().getSessionId();
            String familyId = UserPreferencesManager.getInstance().getFamilyId(userId);
            // The parts are joined with no separator in the fixed order user id, session id,
            // family id, then the constant suffix. The hash only matches what the server computes
            // if this order and the exact text are kept. Reordering or adding a delimiter changes
            // every hash.
            String familyCheckStr = userId + sessionId + familyId + "FAMILY_CHECK_SALT_PLACEHOLDER";
            String familyCheckHash = MD5_SHA1.calculateMD5(familyCheckStr);
            FamilyCheckParam param = new FamilyCheckParam(familyId, userId, sessionId, familyCheckHash);
            // The server request goes out through the sync logic singleton. This task does not
            // read the result, so any handling of the answer happens there.
            SyncDataLogic.getInstance().familyCheck(param);
        }
    }

    private FamilyCheckTimerTask mFamilyCheckTimerTask;
    /**
     * The timer drives the family check task. A Timer thread keeps running until cancelled, so it
     * must be cancelled when it is no longer needed.
     */
    private Timer mFamilyCheckTimer = new Timer();
    private TextToSpeech systemTts;
    protected ProgressDialog mLoadingDialog;

    public void addAudioPlayerUpdateProgressListener(AudioPlayerUpdateProgressListener listener) {
        // The list is a CopyOnWriteArrayList, so removing cleared references while iterating is
        // allowed; the loop walks a snapshot and never throws ConcurrentModificationException.
        for (WeakReference<AudioPlayerUpdateProgressListener> ref : updateProgressListenerRefs) {
            if (ref.get() == null) {
                updateProgressListenerRefs.remove(ref);
            }
        }
        // Listeners are held weakly, so registering does not keep a fragment alive. The same
        // listener added twice gets two entries, since there is no duplicate check.
        updateProgressListenerRefs.add(new WeakReference<>(listener));
    }



    public static Handler getHandler() {
        return mHandler;
    }


    public boolean isForeground(){
        return !mIsOnPause;
    }

    public static PlayerManager getPlayerManager() {
        return playerManager;
    }

    public AudioPlayerFragment getAudioPlayerFragment() {
        // Returns null both when nothing was set and when the fragment has been garbage-collected.
        if (mAudioPlayerFragment == null || mAudioPlayerFragment.get() == null) {
            return null;
        }

        return mAudioPlayerFragment.get();
    }

    public void setAudioPlayerFragment(AudioPlayerFragment audioPlayerFragment) {
        // The old reference is cleared before it is replaced; passing null leaves the field null,
        // and the getter then returns null.
        if (mAudioPlayerFragment != null) {
            mAudioPlayerFragment.clear();
        }
        mAudioPlayerFragment = null;
        if (audioPlayerFragment != null) {
            mAudioPlayerFragment = new WeakReference<>(audioPlayerFragment);
        }
    }
    public AudioTrackTextFragment getAudioTrackTextFragment() {
        if (mAudioTrackTextFragment == null || mAudioTrackTextFragment.get() == null) {
            return null;
        }

        return mAudioTrackTextFragment.get();
    }

    public void setAudioTrackTextFragment(AudioTrackTextFragment audioTrackTextFragment) {
        if (mAudioTrackTextFragment != null) {
            mAudioTrackTextFragment.clear();
        }
        mAudioTrackTextFragment = null;
        if (audioTrackTextFragment != null) {
            mAudioTrackTextFragment = new WeakReference<>(audioTrackTextFragment);
        }
    }


    public AudioAlbumFragment getAudioAlbumFragment() {
        if (mAudioAlbumFragment == null || mAudioAlbumFragment.get() == null) {
            return null;
        }

        return mAudioAlbumFragment.get();
    }

    public void setAudioAlbumFragment(AudioAlbumFragment audioAlbumFragment) {
        if (mAudioAlbumFragment != null) {
            mAudioAlbumFragment.clear();
        }
        mAudioAlbumFragment = null;
        if (audioAlbumFragment != null) {
            mAudioAlbumFragment = new WeakReference<>(audioAlbumFragment);
        }
    }

    public AudioAlbumFragment.TrackListFragment getTrackListFragment() {
        if (mTrackListFragment == null || mTrackListFragment.get() == null) {
            return null;
        }

        return mTrackListFragment.get();
    }

    public void setTrackListFragment(AudioAlbumFragment.TrackListFragment trackListFragment) {
        if (mTrackListFragment != null) {
            mTrackListFragment.clear();
        }
        mTrackListFragment = null;
        if (trackListFragment != null) {
            mTrackListFragment = new WeakReference<>(trackListFragment);
        }
    }

    public static AudioInfo getCurrentAudioInfo() {
        return audioInfo;
    }
    public void setAudioInfo(AudioInfo info) {
        audioInfo = info;
    }

    {
        // The task is created once per activity instance. A TimerTask can be scheduled only once,
        // so rescheduling needs a new instance.
        mFamilyCheckTimerTask = new FamilyCheckTimerTask();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // For Pad screen orientation
        if (SystemManager.getInstance().isPad())
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        else
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        this.windowInfoTracker = new WindowInfoTrackerCallbackAdapter(WindowInfoTracker.getOrCreate(this));
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                onBackPress();
            }
        };
        getOnBackPressedDispatcher().addCallback(MainActivityV5.this, callback);

        WindowCompat.setDecorFitsSystemWindows(getWindow(), true);
        HBApplication.getInstance().setMainActivityRef(this);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);


        // When the screen-capture preference is off, FLAG_SECURE blocks screenshots and recording
        // of this window.
        if (!UserPreferencesManager.getInstance().getPrefScreenCaptureFunOnOff()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }

        View view = this.getWindow().getDecorView();
        view.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);

        // firebase
        ExecutorService executor = Executors.newSingleThreadExecutor();
        mainBroadCastObserver = new MainBroadCastObserver(this);
        getLifecycle().addObserver(mainBroadCastObserver);
        Handler handlerLoopScreenshotObserver = new Handler(Looper.getMainLooper());
        screenshotObserver = new ScreenshotObserver(handlerLoopScreenshotObserver, this);

        executor.submit(HBApplication::setFirebaseUserID);

        boolean notificationEnabled = NotificationManagerCompat.from(this).areNotificationsEnabled();
        final String category = getString(R.string.category_appstart) + "_" + getString(R.string.category_gcm);
        final String action = notificationEnabled ?
                getString(R.string.action_open) :
                getString(R.string.action_close);
        executor.submit(() -> HBApplication.setFirebaseLogEvent(category, action, "", ""));
        ga_category = "";
        ga_action = "";

        // register EventBus proxy
        if (!isOTTORegistered) {
            isOTTORegistered = true;
            mEventBusProxy = new EventBusProxy(this);
            BusProvider.getInstance().register(mEventBusProxy);
        }

        BookShelfLogic.isRunSplash = true;
        setContentView(R.layout.activity_main_v5);

        // audioModel
        audioViewModel =
                new ViewModelProvider(this).get(AudioFlowViewModel.class);

        // onInit runs asynchronously after construction, so setLanguage is only reached once the
        // engine reports SUCCESS.
        if (systemTts == null) {
            systemTts = new TextToSpeech(MainActivityV5.this, new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    if (status == TextToSpeech.SUCCESS) {
                        systemTts
                                .setLanguage(Locale.TAIWAN);
                    }
                }
            });
        }

        // The handler is static, so each new instance replaces it. Callbacks posted by an older
        // instance still run on the old H.
        mHandler = new H(this);

        // register ResultCodeReciver
        resultCodeReciver = new ResultCodeReciver(MainActivityV5.this);
        resultCodeReciver.registerReceiver();

        mDownloadBroadcastReceiver = new DownloadBroadcastReceiver();
        // API 34+ requires an explicit export flag for runtime receivers. EXPORTED is needed
        // because the completion broadcast comes from the system download provider.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            registerReceiver(mDownloadBroadcastReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(mDownloadBroadcastReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        }

        SystemManager.dbgLog("ActivityState", TAG + " onCreate");

        // banner height
        int screenW = SystemManager.getInstance().getScreenWidth();
        int screenH = SystemManager.getInstance().getScreenHeight();
        int W;
        int H;
        if (SystemManager.getInstance().isPad()) {
            if (screenW < screenH) {
                W = 1060;
                H = 390;
            } else {
                W = 1536;
                H = 360;
            }

            // Banner height keeps the banner's aspect ratio for the screen width, plus a 10dp
            // margin. For a 1200px-wide portrait pad: 1200 * 390 / 1060 = 441 (integer division),
            // plus 10dp in pixels.
            BannerH = screenW * H / W + SystemManager.getInstance().convertDpToPixel(10f);
        } else {
            W = 640;
            H = 385;
            // Phones use a 640x385 ratio. For a 1080px width: 1080 * 385 / 640 = 649, plus 10dp in
            // pixels. The multiply comes before the divide so integer division does not truncate
            // the ratio to zero.
            BannerH = (screenW * H / W) + SystemManager.getInstance().convertDpToPixel(10f);
        }

        Log.d("###", "screenWidth = " + screenW + " screenHeight = " + screenH);
        setupAudioMiniBar();
        findView();
        init(savedInstanceState);


        // This listener keeps the application's current-fragment reference in step with whatever
        // sits in main_layout after each back-stack change.
        getSupportFragmentManager().addOnBackStackChangedListener(backStackChangedListener);

        // get user lbs
        LocationUtil.getInstance().startLocationService(this);

        String currentUserID = SystemManager.getInstance().getCurrentUser();
        String articleIDWaitForDelete = UserPreferencesManager.getInstance().getArticleIDWaitForDelete(currentUserID);
        if (articleIDWaitForDelete != null && !articleIDWaitForDelete.isEmpty()) {
            // sync data logic, remove collect article
            CollectArticleLogic.getInstance().removeCollerctArticle(
                    currentUserID,
                    articleIDWaitForDelete,
                    1,
                    this, new CollectArticleLogic.DeleteArticlesListener() {
                        @Override
                        public void deleteSuccess(String loginUserId, int resultCode) {
                            // The pending ID is cleared only on success. On failure it stays
                            // stored and is retried at the next onCreate.
                            UserPreferencesManager.getInstance().setArticleIDWaitForDelete(currentUserID, "");
                        }

                        @Override
                        public void deleteFail(String loginUserId, int resultCode) {
                        }

                        @Override
                        public int getBookLogShelf() {
                            return 21;
                        }
                    });
        }

        executor.submit(() -> FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(task -> {
                    if (!task.isSuccessful()) {
                        Log.w(TAG, "Fetching FCM registration token failed", task.getException());
                        return;
                    }

                    // new token
                    String newToken = task.getResult();

                    // old token
                    String oldToken = UserPreferencesManager.getInstance().getGCMToken();
                    // An unchanged, non-empty token is not saved or uploaded again, which avoids a
                    // redundant upload on every launch.
                    if (oldToken != null && !oldToken.isEmpty() && oldToken.equals(newToken))
                        return;

                    // save token
                    UserPreferencesManager.getInstance().saveGCMToken(newToken);

                    // sync data logic, upload token
                    SyncDataLogic.getInstance().uploadGCMToken();
                }));

        // handle launch intent
        Intent intent = getIntent();
        String bundleType = intent.getStringExtra("bundleType");
        boolean isFirstInstall = intent.getBooleanExtra("isFirstInstall", false);
        if (bundleType != null && !bundleType.isEmpty()) {
            Bundle bundle;
            switch (bundleType) {
                case "downloadbook":
                    bundle = intent.getBundleExtra("downloadbook");
                    if (bundle != null) {
                        serverDownloadBook("onCreate", bundle);
                        // Each extra is removed once handled so that the same launch intent is not
                        // acted on again.
                        intent.removeExtra("downloadbook");
                    }
                    break;
                case "openbook":
                    bundle = intent.getBundleExtra("openbook");
                    if (bundle != null) {
                        serverOpenBook("onCreate", bundle);
                        intent.removeExtra("openbook");
                    }
                    break;
                case "audiobook":
                    bundle = intent.getBundleExtra("openaudiobook");
                    if (bundle != null) {
                        serverOpenAudioBook("onCreate", bundle);
                        intent.removeExtra("openaudiobook");
                    }
                    break;
                case "blog":
                    bundle = intent.getBundleExtra("openblog");
                    if (bundle != null) {
                        serverOpenBlog("onCreate", bundle);
                        intent.removeExtra("openblog");
                    }
                    break;
                case "blogUrl":
                    bundle = intent.getBundleExtra("openblogUrl");
                    if (bundle != null) {
                        serverOpenBlog("onCreate", bundle);
                        intent.removeExtra("openblogUrl");
                    }
                    break;
                case "omiaArticle":
                    bundle = intent.getBundleExtra("openOmiaArticle");
                    if (bundle != null) {
                        serverOpenOmiaArticle("onCreate", bundle);
                        intent.removeExtra("openOmiaArticle");
                    }
                    break;
                case "lbs":
                    bundle = intent.getBundleExtra("lbs");
                    if (bundle != null) {
                        serverLBSLogin("onCreate", bundle);
                        intent.removeExtra("lbs");
                    }
                    break;
                case "specialEvent":
                    bundle = intent.getBundleExtra("openSpecialEvent");
                    if (bundle != null) {
                        serverOpenSpecialEvent("onCreate", bundle);
                        intent.removeExtra("openSpecialEvent");
                    }
                    break;
                case "specialEventUrl":
                    bundle = intent.getBundleExtra("openSpecialEventUrl");
                    if (bundle != null) {
                        serverOpenSpecialEvent("onCreate", bundle);
                        intent.removeExtra("openSpecialEventUrl");
                    }
                    break;
                case "shortcut":
                    bundle = intent.getBundleExtra("shortcut");
                    if (bundle != null) {
                        handleShortcutIntent(bundle);
                        intent.removeExtra("shortcut");
                    }
                    break;
                case "assignShelf":
                    bundle = intent.getBundleExtra("assignShelf");
                    if (bundle != null) {
                        String shelf = bundle.getString("shelf");
                        if (shelf != null && !shelf.isEmpty()) {
                            switch (shelf) {
                                case "ASSIGN_SHELF_TYPE_RECOMMEND_PURCHASE":
                                    // On a first install with a logged-in user, the cloud category
                                    // selection is left as it is; otherwise it is reset to "0".
                                    if (!isFirstInstall || !PersonalLogic.getInstance().isLogin())
                                        UserPreferencesManager.getInstance().setCloudLastSelectedTypeId("0", "FFFFFF");
                                    UserPreferencesManager.getInstance().saveUserLastShelfPosition(1);
                                    break;
                                case "ASSIGN_SHELF_TYPE_RECENT_PURCHASE":
                                    if (PersonalLogic.getInstance().isLogin())
                                        UserPreferencesManager.getInstance().saveUserLastShelfPosition(1);
                                    break;
                                case "ASSIGN_SHELF_TYPE_MISSION":
                                    UserPreferencesManager.getInstance().setMissionCategoryLastSelected(SystemManager.getInstance().getCurrentUser(), "0");
                                    UserPreferencesManager.getInstance().saveUserLastShelfPosition(4);
                                    break;
                                case "ASSIGN_SHELF_TYPE_AWARD":
                                    UserPreferencesManager.getInstance().setMissionCategoryLastSelected(SystemManager.getInstance().getCurrentUser(), "1");
                                    UserPreferencesManager.getInstance().saveUserLastShelfPosition(4);
                                    break;
                                case "ASSIGN_SHELF_TYPE_GOODBOOK":
                                    UserPreferencesManager.getInstance().setMissionCategoryLastSelected(SystemManager.getInstance().getCurrentUser(), "2");
                                    UserPreferencesManager.getInstance().saveUserLastShelfPosition(4);
                                    break;
                                case "ASSIGN_SHELF_TYPE_BOOKLIST":
                                    UserPreferencesManager.getInstance().saveUserLastShelfPosition(1);
                                    break;
                            }
                        }

                        // Each shelf case above only stores preferences. serverAssignShelf runs
                        // for every bundle, including an empty or unknown shelf value.
                        serverAssignShelf("onCreate", bundle, isFirstInstall);
                        intent.removeExtra("assignShelf");
                    }
                    break;
                case "playNewReleases":
                    playNewReleases();
                    break;
                case "commuteListening":
                    commuteListening();
                    break;
                case "bedtimeReading":
                    bedtimeReading();
                    break;
                case "resumeLastRecord":
                    resumeLastRecord();
                    break;
            }
        }

        if (getIntent().getBooleanExtra("updateFail", false)) {
            getIntent().removeExtra("updateFail");
        }
        if (getIntent().getBooleanExtra("openLogin", false)) {
            // Login opens after 800 ms rather than right away during creation.
            mHandler.postDelayed(MainActivityV5.this::login, 800);
            getIntent().removeExtra("openLogin");
        }


        LoaderManager.getInstance(this).initLoader(1, null, this);

        // 預先抓取 MyLib 書單
        executor.submit(() -> {
            // Logged-in users without a default package skip the prefetch. Users who are not
            // logged in still go on and use the default package.
            if (PersonalLogic.getInstance().isLogin() && !PersonalLogic.getInstance().hasDefaultPackage()) {
                return;
            }
            String PACKAGE_ID = BookShelfLogic.getInstance().getDefaultPackage().first;
            SyncDataLogic.getInstance().getBookListV5(PACKAGE_ID, "11H000", "-1");
        });


        playerManager = PlayerManager.getInstance().setActivityRef(this);
        playerManager.setPhoneStateListener(this);

        if (UserPreferencesManager.getInstance().getNotificationDiaVersion().equalsIgnoreCase("00")) {
            SyncDataLogic.getInstance().cancelNotification(this, 3);
        }
        SyncDataLogic.getInstance().cancelNotification(this, 0);

        LoaderManager.getInstance(this).initLoader(2, null, this);

        // check user is expired
        if (PersonalLogic.getInstance().isLogin()) {
            // The check is for the account logged in at start. An account logged in within the 3
            // seconds has its packages still syncing and is checked after the sync by onLoginStatusChange.
            String startUser = SystemManager.getInstance().getCurrentUser();
            ScheduledExecutorService scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
            scheduledExecutorService.schedule(() -> {
                if (startUser.equals(SystemManager.getInstance().getCurrentUser())) checkIfExpired();
            }, 3, TimeUnit.SECONDS);
            // shutdown() lets the pending delayed checkIfExpired still run once after 3 seconds,
            // then the thread ends.
            scheduledExecutorService.shutdown();
        }

        // Repeats every 10 minutes (10 * 60 * 1000 = 600000 ms) after a 500 ms initial delay. The
        // timer and task must already be built by init(), because nothing above assigns them.
        mFamilyCheckTimer.schedule(mFamilyCheckTimerTask, 500, 10 * 60 * 1000);
        // Already submitted tasks still run after shutdown; only new submissions are refused, so
        // the token fetch and prefetch above are not cancelled.
        executor.shutdown();
    }

    /**
     * This closes overlays in order: category list, custom dialogs, dialog fragments, then the
     * back stack.
     */
    private void clearForegroundViews() {
        closeShelfCategoryList();
        removeAllCustomDialogs();
        removeAllDialogFragments();
        removeAllFragmentsFromBackStack();
    }

    /**
     * Restores the audio mini bar from the last saved play state, only for logged-in users who are
     * not on a trial.
     */
    public void setupAudioMiniBar() {
        if (!PersonalLogic.getInstance().isLogin())
            return;

        if (PersonalLogic.getInstance().isTrialUser()) {
            return;
        }

        String CurrentUserID = SystemManager.getInstance().getCurrentUser();

        // if no lastParam, skip init audioMiniBar
        String[] audioBookLastPlayParamArray;
        String audioBookLastPlayParam = UserPreferencesManager.getInstance().getAudioBookLastPlayParam(CurrentUserID);
        // The stored param must be three non-empty parts joined by "%". Anything else skips the
        // mini bar.
        if (audioBookLastPlayParam != null && audioBookLastPlayParam.contains("%"))
            audioBookLastPlayParamArray = audioBookLastPlayParam.split("%");
        else return;

        // split drops trailing empty strings, so "a%b%" gives length 2 and is rejected here as
        // well.
        if (audioBookLastPlayParamArray.length != 3 ||
                audioBookLastPlayParamArray[0].isEmpty() ||
                audioBookLastPlayParamArray[1].isEmpty() ||
                audioBookLastPlayParamArray[2].isEmpty())
            return;

        // if no LastPlayIndex, skip init audioMiniBar
        int audioBookLastPlayIndex = UserPreferencesManager.getInstance().getAudioBookLastPlayIndex(CurrentUserID);
        if (audioBookLastPlayIndex == -1) return;

        UserPreferencesManager.MissionToken missionAuthToken = UserPreferencesManager.getInstance().getMissionAuthToken(CurrentUserID);

        playerManager = PlayerManager.getInstance().setActivityRef(this);

        AudioInfo audioInfo = BookDBManager.getInst().getAudioBookBasicInfoData(CurrentUserID,
                audioBookLastPlayParamArray[0], audioBookLastPlayParamArray[1], audioBookLastPlayParamArray[2]);

        // setActivityRef is used as if it may return null; all four values must be present before
        // any header is set on the player.
        if (playerManager == null || missionAuthToken == null || audioInfo == null || audioInfo.trackInfos.isEmpty())
            return;

        HBApplication.getInstance().getMainActivity().setAudioInfo(audioInfo);
        playerManager.setExtraHeader("X-AUTH-TOKEN", missionAuthToken.getX_AUTH_TOKEN());
        playerManager.setExtraHeader("X-CSRF-TOKEN", missionAuthToken.getX_CSRF_TOKEN());
        String cookie = SyncDataLogic.getInstance().getMissionAuthCookies(CurrentUserID);
        playerManager.setExtraHeader("Cookie", cookie);
        List<Pair<String, Object>> playerSource = new ArrayList<>();
        boolean isPlay = false;

        int targetSid = -1;
        for (int i = 0; i < audioInfo.trackInfos.size(); i++) {
            AudioInfo.TrackInfo trackInfo = audioInfo.trackInfos.get(i);
            String url = trackInfo.url;

            // A stored index at or past the track count never matches, so targetSid stays -1 in
            // the log label below.
            if (i == audioBookLastPlayIndex) {
                targetSid = trackInfo.id;
            }
            playerSource.add(new Pair<>(url, trackInfo));
        }

        // 傳送資料到後台
        String PACKAGE_ID = BookShelfLogic.getInstance().getDefaultPackage().first;
        BookLogManager.getInstance().saveAudioBookOpenLog(PACKAGE_ID, audioBookLastPlayParamArray[1], audioInfo.product_id);
        // 取得上次播放時間
        long audioPlayBackTime = UserPreferencesManager.getInstance().getAudioBookLastPlayTime(CurrentUserID);
        // isPlay is always false when passed in; the return value says whether playback actually
        // started.
        isPlay = playerManager.initPlayer(playerSource, audioBookLastPlayIndex, isPlay, audioPlayBackTime);

        if (isPlay) {
            // GA log
            ga_category = getString(R.string.category_audiobook_album) + "_" + getString(R.string.label_audiobook_track);
            ga_action = getString(R.string.action_click);
            // This indexes trackInfos by the stored index, which is only checked against -1. An
            // index at or past the track count throws here.
            ga_label = audioInfo.product_id + "_" + audioInfo.trackInfos.get(audioBookLastPlayIndex).id;
            HBApplication.setFirebaseLogEvent(ga_category, ga_action, ga_label, null);
            HBApplication.setFirebaseLogEvent(playerManager.getCategory(), playerManager.getActionOpen(), audioBookLastPlayParamArray[2] + "_" + targetSid, null);

            sendUserAudioDownloadLog();
        }
    }

    /**
     * The check passes only if this app's package is among the enabled notification listeners.
     */
    public boolean isNotificationListenerEnabled(Activity context) {
        Set<String> packageNames = NotificationManagerCompat.getEnabledListenerPackages(this);
        if (packageNames.contains(context.getPackageName())) {
            return true;
        }
        return false;
    }

    /**
     * Opens notification-access settings. If no activity handles the standard action, it falls
     * back to the settings component directly. Returns false only when both attempts fail.
     */
    private boolean gotoNotificationAccessSetting(final Activity context) {
        try {
            Intent intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivityForResult(intent, AUTH_NOTIFICATION_NONITER_SERVICE_REQUEST);
            return true;
        } catch (ActivityNotFoundException e) {
            try {
                Intent intent = new Intent();
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ComponentName cn = new ComponentName("com.android.settings", "com.android.settings.Settings$NotificationAccessSettingsActivity");
                intent.setComponent(cn);
                intent.putExtra(":settings:show_fragment", "NotificationAccessSettings");
                context.startActivityForResult(intent, AUTH_NOTIFICATION_NONITER_SERVICE_REQUEST);
                return true;
            } catch (Exception e1) {
                e1.printStackTrace();
                return false;
            }
        }
    }

    /**
     * Disabling and then re-enabling the component makes the system rebind the listener service.
     * DONT_KILL_APP keeps the process alive between the two calls.
     */
    private void toggleNotificationListenerService() {
        PackageManager pm = getPackageManager();
        pm.setComponentEnabledSetting(new ComponentName(this, MyNotificationListenerService.class),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);

        pm.setComponentEnabledSetting(new ComponentName(this, MyNotificationListenerService.class),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }

    @Override
    public void onAttachFragment(@NonNull Fragment fragment) {
        super.onAttachFragment(fragment);
        if (fragment instanceof AudioPlayerFragment) {
            // The tip is shown only until it has been marked as seen, delayed 500 ms after the
            // player fragment attaches.
            if (!PersonalLogic.getInstance().isOperationTipsIsShowOver(OperationTipsFragment.TipsType.AUDIO_BOOK_PLAYER)) {
                if (mHandler != null)
                    mHandler.postDelayed(() -> showOperationTips(OperationTipsFragment.TipsType.AUDIO_BOOK_PLAYER), 500);
            }
        }
    }

    public void OnNotifyLoginRefreshUIEvent(NotifyLoginRefreshUIEvent event) {
        checkIsLogin();
    }

    /**
     * The message fragment is created once and reused. The unlogged message is shown whenever no
     * session exists.
     */
    public void checkIsLogin() {
        if (mMsgFragment == null)
            mMsgFragment = new MessageFragment();

        replaceNotification(mMsgFragment);

        if (!UserPreferencesManager.getInstance().isSessionExist())
            mMsgFragment.toggleMsg(MessageFragment.msgType.UnLoginMsg);
        else
            mMsgFragment.removeMsg(MessageFragment.msgType.UnLoginMsg);
    }

    public void saveSwitchBookShelfLog(BookLogic.BookSelfType type) {
        // The switch is logged only when the shelf type changes, so repeat selections of the same
        // shelf are not logged again.
        if (type != mBookSelfType) {
            BookLogManager.getInstance().saveSwitchBookShelfLog(type);

        }

        mBookSelfType = type;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        wakeupViveGlassesChain();
        List<ActivityManager.RunningAppProcessInfo> appProcessInfos = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE)).getRunningAppProcesses();
        String processName = getPackageName() + ".reader";
        ActivityManager.RunningAppProcessInfo targetProcess = null;
        if (appProcessInfos != null && !appProcessInfos.isEmpty()) {
            for (ActivityManager.RunningAppProcessInfo processInfo : appProcessInfos) {
                if (processName.equals(processInfo.processName)) {
                    targetProcess = processInfo;
                    break;
                }
            }
        }

        String bundleType = intent.getStringExtra("bundleType");
        if (bundleType == null || bundleType.isEmpty()) return;

        if (targetProcess != null) {
            android.os.Process.killProcess(targetProcess.pid);
            PersonalLogic.getInstance().updateReaderOnOffStatus(false);
        }

        Bundle bundle;
        switch (bundleType) {
            case "openbook":
                bundle = intent.getBundleExtra("openbook");
                if (bundle == null) return;
                serverOpenBook("onNewIntent", bundle);
                intent.removeExtra("openbook");
                break;
            case "shortcut":
                bundle = intent.getBundleExtra("shortcut");
                if (bundle == null) return;
                handleShortcutIntent(bundle);
                intent.removeExtra("shortcut");
                break;
            case "audiobook":
                bundle = intent.getBundleExtra("openaudiobook");
                if (bundle == null) return;
                serverOpenAudioBook("onNewIntent", bundle);
                intent.removeExtra("openaudiobook");
                break;
            case "blog":
                bundle = intent.getBundleExtra("openblog");
                if (bundle == null) return;
                serverOpenBlog("onNewIntent", bundle);
                intent.removeExtra("openblog");
                break;
            case "blogUrl":
                bundle = intent.getBundleExtra("openblogUrl");
                if (bundle == null) return;
                serverOpenBlog("onNewIntent", bundle);
                intent.removeExtra("openblogUrl");
                break;
            case "omiaArticle":
                bundle = intent.getBundleExtra("openOmiaArticle");
                if (bundle == null) return;
                serverOpenOmiaArticle("onNewIntent", bundle);
                intent.removeExtra("openOmiaArticle");
                break;
            case "specialEvent":
                bundle = intent.getBundleExtra("openSpecialEvent");
                if (bundle == null) return;
                serverOpenSpecialEvent("onNewIntent", bundle);
                intent.removeExtra("openSpecialEvent");
                break;
            case "specialEventUrl":
                bundle = intent.getBundleExtra("openSpecialEventUrl");
                if (bundle == null) return;
                serverOpenSpecialEvent("onNewIntent", bundle);
                intent.removeExtra("openSpecialEventUrl");
                break;
            case "assignShelf":
                bundle = intent.getBundleExtra("assignShelf");
                if (bundle == null) return;
                serverAssignShelf("onNewIntent", bundle, false);
                intent.removeExtra("assignShelf");
                break;
            case "downloadbook":
                bundle = intent.getBundleExtra("downloadbook");
                if (bundle == null) return;
                serverDownloadBook("onNewIntent", bundle);
                intent.removeExtra("downloadbook");
                break;
            case "commuteListening":
                commuteListening();
                break;
            case "resumeLastRecord":
                resumeLastRecord();
                break;
            case "playNewReleases":
                playNewReleases();
                break;
            case "bedtimeReading":
                bedtimeReading();
                break;
            case "lbs":
                bundle = intent.getBundleExtra("lbs");
                if (bundle == null) return;
                serverLBSLogin("onNewIntent", bundle);
                intent.removeExtra("lbs");
                break;
        }
    }

    private static class BookInfoWrapper {
        private final String categoryId;
        private final String productId;

        public BookInfoWrapper(String categoryId, String productId) {
            this.categoryId = categoryId;
            this.productId = productId;
        }

        public String categoryId() {
            return categoryId;
        }

        public String productId() {
            return productId;
        }
    }

    private void serverLBSLogin(String caller, Bundle openblog) {
        clearForegroundViews();
        if (openblog != null) {
            LogUtil.i(TAG, caller + ", lbs bundle");
            String openType = openblog.getString("openType", "");
            String qrcode = openblog.getString("qrcode", "");
            String otp = openblog.getString("otp", "");
            String tp_account = openblog.getString("tp_account", "");
            String redirectUri = openblog.getString("redirect_uri", "");

            if (openType != null) {
                if (openType.equalsIgnoreCase("lbs")) {
                    if (qrcode != null && !qrcode.isEmpty()) {
                        if (this.getSupportFragmentManager().getBackStackEntryCount() > 0) {
                            this.getSupportFragmentManager().popBackStack();
                        }
                        mHandler.postDelayed(() -> {
                            if (PersonalLogic.getInstance().isLogin()) {
                                String userId = SystemManager.getInstance().getCurrentUser();
                                DownloadLogic.getInstance().cancelAllDownloadQueue(userId);
                                PersonalLogic.getInstance().logout();
                            }
                            if (mMsgFragment != null) {
                                qrcodeFromWeb = qrcode;
                                BookShelfLogic.getInstance().performLBSLogin(MainActivityV5.this, qrcodeFromWeb, null);
                            }
                        }, 800L);
                    } else {
                        if (otp == null || tp_account == null) {
                            return;
                        }
                        if (this.getSupportFragmentManager().getBackStackEntryCount() > 0) {
                            this.getSupportFragmentManager().popBackStack();
                        }
                        mHandler.postDelayed(() -> {
                            if (PersonalLogic.getInstance().isLogin()) {
                                String userId = SystemManager.getInstance().getCurrentUser();
                                DownloadLogic.getInstance().cancelAllDownloadQueue(userId);
                                PersonalLogic.getInstance().logout();
                            }
                            if (mMsgFragment != null) {
                                BookShelfLogic.getInstance().doTpuLogin(MainActivityV5.this, otp, tp_account, redirectUri);
                            }
                        }, 800L);
                    }
                }
            }
        }
    }

    private void serverDownloadBook(String caller, Bundle bundle) {
        clearForegroundViews();
        if (bundle != null) {
            LogUtil.i(TAG, caller + ", 有downloadbook bundle");
            new Handler().postDelayed(() -> {
                String openType = bundle.getString("openType", "");
                if (openType.equals("downloadbook")) {
                    dataForWebReturn = bundle.getString("bookIds");
                    String shceme = getString(R.string.app_scheme_txt) + "://download/";
                    String url = Objects.requireNonNull(dataForWebReturn).substring(shceme.length());
                    String[] bookInfo = url.split("&");
                    String[] bookId;
                    bookIdsForGetSingleBook = new ArrayList<>();
                    if (bookInfo.length > 0) {
                        for (String data : bookInfo) {
                            bookId = data.split("/");
                            if (!haveBookInfo(bookId[0])) {
                                bookIdsForGetSingleBook.add(bookId[0]);
                            }
                        }
                        if (!bookIdsForGetSingleBook.isEmpty()) {
                            isServerDownloadBook = true;
                            showLoadingView(true);
                            SyncDataLogic.getInstance().getSingleBookV5("webreturn_pkg", bookIdsForGetSingleBook.get(0));
                        } else WebBookDownloader.setWebReturn(MainActivityV5.this, dataForWebReturn);
                    }
                }
            }, 250L);
        } else LogUtil.i(TAG, caller + ", 沒有downloadbook bundle");

    }

    private void serverAssignShelf(String caller, Bundle assignShelf, boolean isFirstInstall) {
        clearForegroundViews();
        if (assignShelf != null) {
            LogUtil.i(TAG, caller + ", 有AssignShelf bundle");
            String shelf = assignShelf.getString("shelf");
            String bookId = assignShelf.getString("bookId");
            if (mFooterFragment != null && getCurrentContentFragment() != null) {
                _serverAssignShelf(Objects.requireNonNull(shelf), bookId, isFirstInstall);
            } else {
                Bundle bundle = new Bundle();
                bundle.putString("shelf", shelf);
                bundle.putString("bookId", bookId);
                bundle.putBoolean("isFirstInstall", isFirstInstall);
                Message msg = new Message();
                msg.what = MSG_SERVER_ASSIGN_SHIEF;
                msg.arg1 = 6;
                msg.setData(bundle);
                mHandler.sendMessageDelayed(msg, 500L);
            }
        } else LogUtil.i(TAG, caller + ", 沒有AssignShelf bundle");

    }

    private void bedtimeReading() {
        if (!PersonalLogic.getInstance().isLogin()) {
            showGuideLoginDialog();
            return;
        }
        loadAndInitAudioFlow(UserPreferencesManager.LISTEN_TYPE.BEDTIME);
    }
    private void commuteListening() {
        if (!PersonalLogic.getInstance().isLogin()) {
            showGuideLoginDialog();
            return;
        }
        loadAndInitAudioFlow(UserPreferencesManager.LISTEN_TYPE.COMMUTE);
    }
    private void resumeLastRecord() {
        if (!PersonalLogic.getInstance().isLogin()) {
            showGuideLoginDialog();
            return;
        }

        if (mFooterFragment.getCurrentPosition() != 6) {
            mFooterFragment.setCurrentPosition(6);
            mFooterFragment.refreshBtn(6);
            changeShelf(-1, 6, null, null, null);
        }

        String defaultShelfId = "290000";
        audioViewModel.navigateAndRequestResume(defaultShelfId);
    }
    private void playNewReleases() {
        if (!PersonalLogic.getInstance().isLogin()) {
            showGuideLoginDialog();
            return;
        }
        loadAndInitAudioFlow(UserPreferencesManager.LISTEN_TYPE.NEW_RELEASE);
    }

    private BookInfoWrapper parseBookInfoFromList(List<String> bookList, int index) {
        if (bookList == null || bookList.isEmpty() || index < 0 || index >= bookList.size()) {
            return null;
        }

        String rawString = bookList.get(index);
        if (rawString == null || rawString.trim().isEmpty()) {
            return null;
        }

        String[] parts = rawString.split(";");
        if (parts.length >= 2) {
            return new BookInfoWrapper(parts[0].trim(), parts[1].trim());
        }
        return null;
    }

    private void loadAndInitAudioFlow(UserPreferencesManager.LISTEN_TYPE listenType) {
        if (mFooterFragment.getCurrentPosition() != 6) {
            mFooterFragment.setCurrentPosition(6);
            mFooterFragment.refreshBtn(6);
            changeShelf(-1, 6, null, null, null);
        }
        String currentUserId = SystemManager.getInstance().getCurrentUser();
        List<String> listenBooklist = UserPreferencesManager.getInstance().getPrefListenBooklist(currentUserId, listenType);

        Log.d(TAG, "Raw listenBooklist (" + listenType + ") = " + listenBooklist);

        if (listenBooklist == null || listenBooklist.isEmpty()) {
            Log.e(TAG, "BookList 為空，放棄初始化連播。");
            Toast.makeText(this, "書籍資料載入中，請稍後再試。", Toast.LENGTH_SHORT).show();
            return;
        }

        List<AudioFlowViewModel.AudioNavigationEvent> playlistEvents = new ArrayList<>();

        for (int i = 0; i < listenBooklist.size(); i++) {
            BookInfoWrapper member = parseBookInfoFromList(listenBooklist, i);
            if (member == null) continue;

            String categoryId = member.categoryId();
            String productId = member.productId();

            if (categoryId.length() == 6 && productId.length() == 10) {
                String currentChoosePackage = BookShelfLogic.getInstance().getDefaultPackage().first;
                if (BookShelfLogic.getInstance().checkAudioBookListHasBooksByCategory(currentUserId, currentChoosePackage, categoryId)) {
                    playlistEvents.add(new AudioFlowViewModel.AudioNavigationEvent(
                            AudioFlowViewModel.CATEGORY_TYPE_AUDIO,
                            categoryId,
                            productId
                    ));
                }
            }
        }

        if (playlistEvents.isEmpty()) {
            Log.e(TAG, "BookList 中沒有任何項目符合 6 碼與 10 碼的合法格式或分類下無書單資料。");
            return;
        }
        String announce;
        switch (listenType) {
            case COMMUTE:
                announce = "為您開啟通勤必聽圖書";
                break;
            case BEDTIME:
                announce = "為您開啟睡前伴讀圖書";
                break;
            case NEW_RELEASE:
            default:
                announce = "為您開啟最新上架圖書";
                break;
        }
        speakDirectly(announce);
        // Start the playlist after the announcement has roughly finished
        long speechDelay = 400L + (announce.length() * 350L);
        mHandler.postDelayed(() -> audioViewModel.initMultiAlbumPlaylist(playlistEvents), speechDelay);
        Log.d(TAG, "成功驅動多專輯連續播放清單，共計 " + playlistEvents.size() + " 張專輯。");
    }

    private void showGuideLoginDialog() {
        mHandler.post(() -> {
            Dialog mDialog = new CustomAlertDialogBuilder(this, R.style.ShelfBookInfoDialog,
                    "\n" + getResources().getString(R.string.kbook_alert_no_login),
                    getResources().getString(R.string.mission_guest_guide_to_login_btn_cancel),
                    getResources().getString(R.string.mission_guest_guide_to_login_btn_login),
                    new CustomAlertDialogBuilder.CustomAlertDialogListener() {
                        @Override
                        public void onRightBtnOnClick() {
                            if (SystemManager.checkNetWorkState(MainActivityV5.this)) {
                                Intent intent = new Intent();
                                intent.setClass(MainActivityV5.this, WebLoginActivity.class);
                                startActivity(intent);
                            }
                        }
                        @Override
                        public void onLeftBtnOnClick() {
                        }
                    });
            mDialog.setCancelable(false);
            mDialog.show();
        });
    }

    private void handleShortcutIntent(Bundle shortcut) {
        if (shortcut != null) {
            String openType = shortcut.getString("openType");
            if (openType != null) {
                switch (openType) {
                    case "commuteListening":
                        commuteListening();
                        break;
                    case "resumeLastRecord":
                        resumeLastRecord();
                        break;
                    case "playNewReleases":
                        playNewReleases();
                        break;
                    case "bedtimeReading":
                        bedtimeReading();
                        break;
                }
            }
        }
    }

    /* ================= TTS 未就緒時 350ms 後重試一次 ================= */

    private void speakDirectly(String text) {
        if (systemTts == null) {
            Log.w(TAG, "[TTS防護] 語音引擎根本未初始化，略過語音。");
            return;
        }
        try {
            Log.d(TAG, "[TTS檢查] 正在向 Android 系統確認語音引擎就緒狀態...");

            Bundle params = new Bundle();
            params.putString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "DIRECT_SPEAK_ID");

            int result = systemTts.speak(
                    text,
                    TextToSpeech.QUEUE_FLUSH,
                    params,
                    "DIRECT_SPEAK_ID"
            );

            if (result == TextToSpeech.ERROR) {
                Log.w(TAG, "⚠️ [TTS未就緒] 系統引擎正在綁定服務中，啟動「350ms 熱機就緒接力賽」...");

                mHandler.postDelayed(() -> {
                    if (systemTts != null) {
                        Log.i(TAG, "⚡ [350ms 熱機結束] 系統聲音成功接力發射：[" + text + "]");
                        systemTts.speak(text, TextToSpeech.QUEUE_FLUSH, params, "DIRECT_SPEAK_ID");
                    }
                }, 350L);
            } else {
                Log.d(TAG, "◤ [TTS已就緒] 系統聲音 0 秒直接閃電輸出: [" + text + "] ◢");
            }

        } catch (Exception e) {
            Log.e(TAG, "系統語音輸出時發生非預期異常: " + e.getMessage());
        }
    }

    /**
     * Returns a Bundle with "openType" set for a recognised command, or null for null or blank
     * input, a resume-playback match, or no match at all.
     */
    private Bundle matchVoiceCommandToBundle(String spokenText) {
        if (spokenText == null || spokenText.trim().isEmpty()) return null;

        // 1. 基礎英數字與中文清洗：去除標點符號
        String text = spokenText.trim()
                .toLowerCase()
                .replaceAll("[\\p{Punct}\\p{P}&&[^_]]", "")
                .replaceAll("\\s+", " ");

        Log.d(TAG, "◤ 清洗後的語音文字: [" + text + "] ◢");

        // 2. 執行 ICU 拼音轉譯 (將語音轉為純拼音)
        String spokenPinyin = this.convertToPurePinyin(text).replaceAll("\\s+", "");
        Log.d(TAG, "◤ 語音壓扁拼音版: [" + spokenPinyin + "] ◢");

        // 3. 準備結果 Bundle
        Bundle resultBundle = new Bundle();

        // The four groups are checked in this order and the first hit wins, so a phrase containing
        // keys from two groups resolves to the earlier group. Reordering these loops changes which
        // action such phrases trigger.
        List<String> newReleasesKeys = flattenNestedArray(R.array.new_releases_keys);
        List<String> resumeProgressKeys = flattenNestedArray(R.array.resume_last_playback_keys);
        List<String> commuteListeningKeys = flattenNestedArray(R.array.commute_listening_keys);
        List<String> bedtimeReadingKeys = flattenNestedArray(R.array.bedtime_reading_keys);

        // 4. 比對引擎：優先逐項核對中文文字，其次核對拼音
        // --- 比對 [最新上架] ---
        for (String key : newReleasesKeys) {
            if (key == null) continue;
            String cleanKey = key.trim().toLowerCase().replaceAll("[\\p{Punct}\\p{P}&&[^_]]", "");
            String pKey = convertToPurePinyin(cleanKey).replaceAll("\\s+", "");
            // A key matches if its cleaned text occurs in the spoken text, or its pinyin occurs in
            // the spoken pinyin. The empty-pinyin guard matters because every string contains "",
            // so a key whose pinyin is empty would otherwise match any utterance. An empty
            // cleanKey still matches through the text check.
            if (text.contains(cleanKey) || (!pKey.isEmpty() && spokenPinyin.contains(pKey))) {
                Log.i(TAG, "[比對成功] 匹配 最新上架 關鍵字: [" + cleanKey + "] 拼音: [" + pKey + "]");
                resultBundle.putString("openType", "playNewReleases");
                return resultBundle;
            }
        }

        // --- 比對 [上次進度] ---
        for (String key : resumeProgressKeys) {
            if (key == null) continue;
            String cleanKey = key.trim().toLowerCase().replaceAll("[\\p{Punct}\\p{P}&&[^_]]", "");
            String pKey = convertToPurePinyin(cleanKey).replaceAll("\\s+", "");
            if (text.contains(cleanKey) || (!pKey.isEmpty() && spokenPinyin.contains(pKey))) {
                Log.i(TAG, "[比對成功] 匹配 上次進度 關鍵字: [" + cleanKey + "] 拼音: [" + pKey + "]");
                // A resume match starts playback on the handler and returns null, so callers see
                // the same result as no match. A null return does not mean nothing happened.
                this.mHandler.post(playerManager::Play);
                return null;
            }
        }

        // --- 比對【通勤必聽】 ---
        for (String key : commuteListeningKeys) {
            if (key == null) continue;
            String cleanKey = key.trim().toLowerCase().replaceAll("[\\p{Punct}\\p{P}&&[^_]]", "");
            String pKey = convertToPurePinyin(cleanKey).replaceAll("\\s+", "");
            if (text.contains(cleanKey) || (!pKey.isEmpty() && spokenPinyin.contains(pKey))) {
                Log.i(TAG, "[比對成功] 匹配 通勤必聽 關鍵字: [" + cleanKey + "] 拼音: [" + pKey + "]");
                resultBundle.putString("openType", "commuteListening");
                return resultBundle;
            }
        }

        // --- 比對【睡前伴讀】 ---
        for (String key : bedtimeReadingKeys) {
            if (key == null) continue;
            String cleanKey = key.trim().toLowerCase().replaceAll("[\\p{Punct}\\p{P}&&[^_]]", "");
            String pKey = convertToPurePinyin(cleanKey).replaceAll("\\s+", "");
            if (text.contains(cleanKey) || (!pKey.isEmpty() && spokenPinyin.contains(pKey))) {
                Log.i(TAG, "[比對成功] 匹配 睡前伴讀 關鍵字: [" + cleanKey + "] 拼音: [" + pKey + "]");
                resultBundle.putString("openType", "bedtimeReading");
                return resultBundle;
            }
        }

        Log.w(TAG, "語音解包完畢，未能匹配到打平後的任何項目。");
        return null;
    }

    // 將二層狀結構 arrays.xml 解構打平成單一字串清單
    private List<String> flattenNestedArray(int arrayResId) {
        List<String> flattenedList = new ArrayList<>();
        TypedArray parentTypedArray = getResources().obtainTypedArray(arrayResId);

        try {
            for (int i = 0; i < parentTypedArray.length(); i++) {
                int childArrayId = parentTypedArray.getResourceId(i, 0);
                if (childArrayId != 0) {
                    String[] innerStrings = getResources().getStringArray(childArrayId);
                    for (String s : innerStrings) {
                        if (s != null) {
                            flattenedList.add(s);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "解開巢狀 XML 陣列發生異常: " + e.getMessage());
        } finally {
            parentTypedArray.recycle();
        }
        return flattenedList;
    }

    // 將語音文字/關鍵字庫 轉成拼音
    private String convertToPurePinyin(String text) {
        if (text == null || text.isEmpty()) return "";
        try {
            // 第一步：把漢字轉成帶聲調的拼音
            Transliterator hanToLatin = Transliterator.getInstance("Han-Latin");
            String latin = hanToLatin.transliterate(text);

            // 第二步：把帶聲調的符號 (ā, ē, ě, ì) 抽離轉成純 ASCII (a, e, e, i)
            Transliterator toAscii = Transliterator.getInstance("Latin-ASCII");
            String purePinyin = toAscii.transliterate(latin);

            return purePinyin.toLowerCase().trim();
        } catch (Exception e) {
            Log.e(TAG, "ICU 拼音轉譯發生非預期異常", e);
            return text.toLowerCase().trim();
        }
    }

    private void _serverAssignShelf(String assign_shelf_type, String bookId, boolean localLaunch) {
        // The footer position and the shelf index passed to changeShelf are kept equal in every
        // case (1, 4 or 6). Changing one without the other leaves the footer button out of step
        // with the shown shelf.
        switch (assign_shelf_type) {
            case "ASSIGN_SHELF_TYPE_RECOMMEND_PURCHASE":
                //打開推薦
                mFooterFragment.setCurrentPosition(1);
                mFooterFragment.refreshBtn(1);
                if (!localLaunch && PersonalLogic.getInstance().isLogin())
                    changeShelf(-1, 1, "0", "FFFFFF");
                else
                    changeShelf(-1, 1, null, null);
                break;
            case "ASSIGN_SHELF_TYPE_RECENT_PURCHASE":
                mFooterFragment.setCurrentPosition(1);
                mFooterFragment.refreshBtn(1);
                if (!localLaunch && PersonalLogic.getInstance().isLogin()) {
                    changeShelf(-1, 1, "0", "999999");
                    if (bookId != null && !bookId.isEmpty()) {
                        String owner = SystemManager.getInstance().getCurrentUser();
                        BookInfo bookInfo = BookLogic.getInstance().getBookInfo(owner, bookId);
                        if (bookInfo != null) {
                            // The delay gives the shelf switched just above time to come up before
                            // the book info opens over it. The book is only opened if it is
                            // already known locally.
                            mHandler.postDelayed(() -> BookShelfLogic.getInstance().openBookInfo(bookId, this, BookLogic.BookSelfType.Buy, false, "", "", "", ""), 1500L);
                        }
                    }
                } else
                    changeShelf(-1, 1, null, null);
                break;
            case "ASSIGN_SHELF_TYPE_BOOKLIST":
                mFooterFragment.setCurrentPosition(1);
                mFooterFragment.refreshBtn(1);
                changeShelf(-1, 1, null, null);
                break;
            case "ASSIGN_SHELF_TYPE_AWARD":
                //打開分類書籍
                mFooterFragment.setCurrentPosition(4);
                mFooterFragment.refreshBtn(4);
                changeShelf(-1, 4, null, "1");
                break;
            case "ASSIGN_SHELF_TYPE_GOODBOOK":
                //打開分類書籍
                mFooterFragment.setCurrentPosition(4);
                mFooterFragment.refreshBtn(4);
                changeShelf(-1, 4, null, "2");
                break;
            case "ASSIGN_SHELF_TYPE_MISSION":
                //打開分類書籍
                mFooterFragment.setCurrentPosition(4);
                mFooterFragment.refreshBtn(4);
                changeShelf(-1, 4, null, "0");
                break;
            default:
                break;
        }
    }

    private void serverOpenSpecialEvent(String tag, final Bundle bundle) {
        clearForegroundViews();
        if (bundle != null) {
            LogUtil.i(TAG, tag + ", 有openSpecialEvent bundle");
            String blogId = bundle.getString("blogId");
            String blogUrl = bundle.getString("blogUrl");
            if (blogId != null && TextUtils.isDigitsOnly(blogId)) {
                openSpecialBlogReader(Integer.parseInt(blogId));
            } else if ((blogUrl != null) && !blogUrl.isEmpty()) {
                openSpecialBlogReader(0, blogUrl);
            }

        } else
            LogUtil.i(TAG, tag + ", 沒有openbook bundle");
    }

    public void serverOpenBlog(String tag, final Bundle bundle) {
        clearForegroundViews();
        if (bundle != null) {
            LogUtil.i(TAG, tag + ", 有openblog bundle");
            String blogId = bundle.getString("blogId");
            String blogUrl = bundle.getString("blogUrl");
            if (blogId != null && TextUtils.isDigitsOnly(blogId)) {
                openBlogReader(Integer.parseInt(blogId));
            } else if ((blogUrl != null) && !blogUrl.isEmpty()) {
                openBlogReader(0, blogUrl);
            }

        } else
            LogUtil.i(TAG, tag + ", 沒有openbook bundle");
    }

    private void serverOpenOmiaArticle(String tag, final Bundle bundle) {
        clearForegroundViews();
        if (bundle != null) {
            LogUtil.i(TAG, tag + ", 有openOmiaArticle bundle");
            String bundleBookId = bundle.getString("omiaBookId");
            String bundleArticleId = bundle.getString("omiaArticleId");
            if (bundleBookId != null && bundleArticleId != null && TextUtils.isDigitsOnly(bundleBookId) && TextUtils.isDigitsOnly(bundleArticleId)) {
                openOmiaArticleReader(bundleBookId, bundleArticleId);
            }

        } else
            LogUtil.i(TAG, tag + ", 沒有openOmiaArticle bundle");
    }

    public void serverOpenAudioBook(String tag, final Bundle bundle) {
        clearForegroundViews();
        if (bundle != null) {
            LogUtil.i(TAG, tag + ", 有audiobook bundle");
            String audioCategoryId = bundle.getString("categoryId", "");
            String audioBookId = bundle.getString("bookId", "");
            // 分類無效時，書籍 id 一併捨棄
            if (audioCategoryId == null || audioCategoryId.length() != 6) {
                audioCategoryId = "";
                audioBookId = "";
            }
            audioBookId = audioBookId != null && audioBookId.length() == 10 ? audioBookId : "";
            // If the footer or content fragment is not ready yet, the request is re-sent through
            // the handler after 500 ms with the cleaned ids, so it is retried once the UI exists.
            if (this.mFooterFragment != null && this.getCurrentContentFragment() != null) {
                _serverOpenAudioBook(audioCategoryId, audioBookId);
            } else {
                Bundle parm = new Bundle();
                parm.putString("categoryId", audioCategoryId);
                parm.putString("bookId", audioBookId);
                Message msg = new Message();
                msg.what = MSG_SERVER_AUDIO_BOOK;
                msg.arg1 = 6;
                msg.setData(parm);
                this.mHandler.sendMessageDelayed(msg, 500);
            }
        }
    }

    private void _serverOpenAudioBook(String audioCategoryId, String audioBookId) {
        String defaultPackage = BookShelfLogic.getInstance().getDefaultPackage().first;
        boolean exclusiveDataExit = BookShelfLogic.getInstance().checkAudioBookListHasBooksByCategory(SystemManager.getInstance().getCurrentUser(), defaultPackage, audioCategoryId);
        int position = mFooterFragment.getCurrentPosition();
        if (exclusiveDataExit) {
            // When the audio shelf (position 6) is already showing, the view model is updated in
            // place rather than rebuilding the shelf.
            if (position == 6) {
                audioViewModel.setAudioNavigationParams(audioCategoryId, audioBookId);
            } else {
                mFooterFragment.setCurrentPosition(6);
                mFooterFragment.refreshBtn(6);
                if (audioCategoryId != null && audioCategoryId.length() == 6) {
                    if (audioBookId != null && audioBookId.length() == 10) {
                        changeShelf(-1, 6, null, audioCategoryId, audioBookId);
                    } else {
                        changeShelf(-1, 6, null, audioCategoryId, null);
                    }
                } else {
                    changeShelf(-1, 6, null, null, null);
                }
            }
        } else if (position == 6) {
            if (audioCategoryId != null && audioCategoryId.length() == 6) {
                BusProvider.getInstance().post(new SelectedCategoryEvent(ShelfCategoryListFragment.CATEGORY_TYPE.AUDIO, audioCategoryId));
            }
        } else {
            mFooterFragment.setCurrentPosition(6);
            mFooterFragment.refreshBtn(6);
            if (audioCategoryId != null && audioCategoryId.length() == 6) {
                changeShelf(-1, 6, null, audioCategoryId);
            } else {
                changeShelf(-1, 6, null, null);
            }
        }
        // The audio list sync runs on every path, including when the category id is empty.
        SyncDataLogic.getInstance().getAudioBookListV5(audioCategoryId, "PKG_10001", false);
    }

    public void serverOpenBook(String tag, Bundle bundle) {
        clearForegroundViews();
        if (bundle != null) {
            LogUtil.i(TAG, tag + ", 有openbook bundle");
            String bookId = bundle.getString("bookId");
            String owner = SystemManager.getInstance().getCurrentUser();
            BookInfo bookInfo = null;
            if (bookId != null)
                bookInfo = BookLogic.getInstance().getBookInfo(owner, bookId);
            // An article open skips the book lookup. Otherwise the book must exist both in the DB
            // and as BookInfo; if not, the bundle is kept and the single book is fetched first.
            // The saved bundle and flag are what let the open resume after the fetch.
            if (bundle.getString("openType", "").equalsIgnoreCase("openarticle") || (BookDBManager.getInst().isBookIdExist(bookId) && bookInfo != null)) {
                _serverOpenBook(bundle);
            } else {
                isServerOpenBook = true;
                // The bundle is cloned so that later changes by the caller do not affect the open
                // that is still pending.
                ServerOpenBookBundle = (Bundle) bundle.clone();
                showLoadingView(true);
                List<String> ids = new ArrayList<String>();
                ids.add(bookId);
                SyncDataLogic.getInstance().getSingleBookV5("serverOpenBook", ids);
            }

        } else
            LogUtil.i(TAG, tag + ", 沒有openbook bundle");
    }

    protected void _serverOpenBook(Bundle bundle) {
        Handler handler = new Handler();
        // The open runs after a 250 ms delay. The pending-open state is cleared at the end of
        // every branch except the early return for an article that is not VIP-free, which leaves
        // the flag and bundle set.
        handler.postDelayed(() -> {
            String openType = bundle.getString("openType", "");
            if (openType.equals("openbook")) {
                String bookId = bundle.getString("bookId");
                boolean isTrial = bundle.getBoolean("isTrial");
                boolean isblog = bundle.getBoolean("blog", false);
                String chapter = bundle.getString("chapter");
                boolean openDirectly = bundle.getBoolean("openDirectly");
                LogUtil.i(TAG, "bookId to open : " + bookId + " | isTrial : " + isTrial + ", chapter=" + chapter + ", openDirectly=" + openDirectly);
                if (isblog) {
                    BookShelfLogic.getInstance().openBookInfo(bookId, this, BookLogic.BookSelfType.EDM, false, "", "", "", "blog");
                } else {
                    String owner = SystemManager.getInstance().getCurrentUser();
                    BookInfo bookInfo = BookLogic.getInstance().getBookInfo(owner, bookId);
                    if (openDirectly && bookInfo != null) {
                        BookLogic.BookSelfType openType1 = BookLogic.BookSelfType.Cloud;
                        BookLogic.getInstance().openBook(bookInfo.getBook_id(), openType1, this);
                    } else {
                        BookShelfLogic.getInstance().openBookRecordByFacebook(MainActivityV5.this, bookId, chapter, BookLogic.BookSelfType.EDM, false);
                    }
                }
            } else if (openType.equals("openinfo")) {
                String bookId = bundle.getString("bookId");
                String chapter = bundle.getString("chapter");
                BookShelfLogic.getInstance().openBookRecordByFacebook(MainActivityV5.this, bookId, chapter, BookLogic.BookSelfType.From_Facebook, Objects.equals(chapter, "-1"));
            } else if (openType.equals("openarticle")) {
                if (PersonalLogic.getInstance().hasDefaultPKG()) {
                    String owner = SystemManager.getInstance().getCurrentUser();
                    String articleId = bundle.getString("articleId");
                    if (CollectArticleLogic.getInstance().isArticleCollected(owner, articleId, 1)) {
                        // Playback is allowed only for a logged-in user who is not a trial user.
                        boolean isPlayTSArticle = PersonalLogic.getInstance().isLogin() ? !PersonalLogic.getInstance().isTrialUser() : false;
                        CollectArticleLogic.getInstance().openArticle(owner, articleId, 1, BookLogic.BookSelfType.From_Facebook, this, isPlayTSArticle);
                    } else {
                        boolean isFree = CollectArticleLogic.getInstance().isVIPFree(this, articleId);
                        if (!isFree)
                            return;
                        boolean existVipArticle = BookDBManager.getInst().isExistVIPArticleById(owner, articleId);
                        showArticleLoadingView(articleId, owner, bundle.getString("bookId"), existVipArticle, BookLogic.BookSelfType.From_Facebook);
                        if (!existVipArticle) {
                            SyncDataLogic.getInstance().syncSelectionSingleArticle(articleId);
                        } else {
                            CollectArticleLogic.getInstance().startCollectVIPArticle(owner, articleId, BookLogic.BookSelfType.From_Facebook);
                        }
                    }
                }
            }
            isServerOpenBook = false;
            ServerOpenBookBundle = null;
        }, 250);
    }

    private void findView() {
        laySwipe = findViewById(R.id.laySwipe);

        // The shorter screen side is used so that the pull distance does not change with
        // orientation: a quarter of it on tablets and a third on phones. For example, with a 1080
        // px short side a phone gets 360 px.
        int mScreenHeight = Math.min(SystemManager.getInstance().getScreenWidth(), SystemManager.getInstance().getScreenHeight());
        if (SystemManager.getInstance().isPad()) {
            swipeHeight = mScreenHeight / 4;
        } else {
            swipeHeight = mScreenHeight / 3;
        }
        categoryHeight = (int) getResources().getDimension(R.dimen.recycle_tab_height);
        headerHeight = SystemManager.getInstance().convertDpToPixel(45.0F);
        // The refresh indicator starts just below the header and the category tabs, and travels
        // swipeHeight further down from there.
        laySwipe.setProgressViewOffset(false, headerHeight + categoryHeight, headerHeight + categoryHeight + swipeHeight);

        header_list = (FrameLayout) this.findViewById(R.id.main_header_list_layout);
        mFooterListLayout = (FrameLayout) findViewById(R.id.main_footer_list_layout);
        mFilterLayoutPad = (FrameLayout) findViewById(R.id.main_filter_layout);

        mFooterListLayout.setOnTouchListener((v, event) -> {
            //當編輯模式不能攔截
            if (isEditModeOn()) {
                return false;
            } else {
                closeFilterView();
            }
            return true;
        });
        mFilterLayoutPad.setOnTouchListener((v, event) -> {
            closeFilterView();
            return true;
        });

        download_list = (FrameLayout) this.findViewById(R.id.main_download_list_layout);
        transparentBgView = (FrameLayout) this.findViewById(R.id.main_content_transparent_bg_view);
        // The transparent background acts as a tap-outside area: any touch on it closes every open
        // list and then hides the background itself.
        transparentBgView.setOnTouchListener((v, event) -> {
            //關閉所有展開的清單
            closeHeaderList(null);
            closeDownloadList();
            closeShelfCategoryList();
            closeTransparentBgView();
            return true;
        });
        mShelfCategoryListLayout = (FrameLayout) this.findViewById(R.id.shelf_category_list_layout);
        rotateLoading = (RotateLoading) findViewById(R.id.rotateloading);
    }

    private void clearAllFragments() {
        FragmentManager fm = getSupportFragmentManager();
        List<Fragment> fragments = fm.getFragments();

        if (!fragments.isEmpty()) {
            FragmentTransaction transaction = fm.beginTransaction();
            for (Fragment fragment : fragments) {
                if (fragment != null) {
                    Log.d("MainActivity", "Removing fragment: " + fragment.getClass().getSimpleName());
                    transaction.remove(fragment);
                }
            }
            // 使用 commitNow 確保 Fragment 生命週期立即執行完成
            transaction.commitNowAllowingStateLoss();
        }
    }

    private void init(Bundle savedInstanceState) {

        // After a restore, all restored fragments are removed before the new ones are built, so no
        // stale copies are left under the same tags.
        if (savedInstanceState != null) {
            clearAllFragments();
        }

        if (mHeaderFragment == null) {
            mHeaderFragment = new MainHeaderFragmentV5();
            mHeaderFragment.setOnMainHeaderTabListener(mHeaderTabListener);
        }
        replaceHeader(mHeaderFragment);

        // On the first footer selection, opens the package list home (position 1) once.
        boolean firstStart = !UserPreferencesManager.getInstance().isFooterItemSelectedFirstTime();
        if (firstStart) {
            UserPreferencesManager.getInstance().setFooterItemSelectedFirstTime(true);
            changeShelf(-1, 1, null, null);
        }

        if (mFooterFragment == null) {
            mFooterFragment = new MainFooterFragmentV5();
            mFooterFragment.setOnMainFooterTabListener(mFooterTabListener);
        }
        replaceFooter(mFooterFragment);
        int defaultPosition = 1;
        int currentPosition = UserPreferencesManager.getInstance().getUserLastShelfPosition();
        // The saved position must be within 0..6. Any other value is reset to 1 and written back.
        if (currentPosition < 0 || currentPosition > 6) {
            currentPosition = defaultPosition;
            UserPreferencesManager.getInstance().saveUserLastShelfPosition(defaultPosition);
        }
        mFooterFragment.setCurrentPosition(currentPosition);
        // A later start opens the saved tab as a touch on it does; the footer lights it.
        if (!firstStart) mFooterTabListener.onClickTab(-1, currentPosition, null);

        mPkgListFragment = PkgListFragmentV5.newInstance(mPkgListListener);
        // A saved package id containing "-2" is not kept for a guest; it is replaced with "-1" and
        // the un-rent recommend title.
        if (UserPreferencesManager.getInstance().getUserLastSelectedPkg().first.contains("-2") && !PersonalLogic.getInstance().isLogin()) {
            String pkgTitleRecommendBookUnRent = HBApplication.getAppContext().getString(R.string.pkg_main_title_recommend_book_un_rent);
            UserPreferencesManager.getInstance().saveUserLastSelectedPkg("-1", pkgTitleRecommendBookUnRent);
        }

        refreshPkgListCurrentId();
        replaceHeaderList(mPkgListFragment);

        mShelfListFragment = ShelfListFragmentV5.newInstance(mShelfListListener);

        if (SystemManager.getInstance().isPad()) {
            mDownloadListPadFragment = DownloadListFragmentPadV5.newInstance();
            replaceDownloadList(mDownloadListPadFragment);
        }

        if (mMsgFragment == null) {
            mMsgFragment = new MessageFragment();
        }
        replaceNotification(mMsgFragment);

        // Restarts loader 0 so this activity gets fresh cursor callbacks on every init.
        LoaderManager.getInstance(this).restartLoader(0, null, this);

        appUpdateCheck();
        // laySwipe is static and must be assigned before init runs, or this throws a
        // NullPointerException.
        laySwipe.setOnRefreshListener(onSwipeToRefresh);
        laySwipe.setColorSchemeResources(android.R.color.holo_red_light, android.R.color.holo_blue_light,
                android.R.color.holo_green_light, android.R.color.holo_orange_light);

        // Add shelf category fragment
        mShelfCategoryListFragment = new ShelfCategoryListFragment();
        switchContentFragment(mShelfCategoryListFragment, R.id.shelf_category_list_layout, "replace_shelf_category_frame");
    }

    private void switchHeaderList(int shelfPosition) {
        // Only positions 1 and 2 have a header dropdown; other positions keep the list that was
        // shown last.
        if (shelfPosition == 1) {
            refreshPkgListCurrentId();
            replaceHeaderList(mPkgListFragment);
        } else if (shelfPosition == 2) {
            refreshShelfListCurrentId();
            replaceHeaderList(mShelfListFragment);
        }
    }

    protected void replaceFooter(Fragment fragment, int... anim) {
        switchContentFragment(fragment, R.id.main_footer_layout, "replace_footer_frame", anim);
    }

    protected void replaceFooterList(Fragment fragment, int... anim) {
        switchContentFragment(fragment, R.id.main_footer_list_layout, "replace_footer_list_frame", anim);
    }

    protected void replaceFilterList(Fragment fragment, int... anim) {
        switchContentFragment(fragment, R.id.main_filter_layout, "replace_filter_list_frame", anim);
    }

    protected void replaceHeader(Fragment fragment, int... anim) {
        // The anim values are not passed on here, so header, header list, download list and
        // notification replacements never animate.
        switchContentFragment(fragment, R.id.main_header_layout, "replace_header_frame");
    }

    protected void replaceHeaderList(Fragment fragment, int... anim) {
        switchContentFragment(fragment, R.id.main_header_list_layout, "replace_header_list_frame");
    }

    protected void replaceDownloadList(Fragment fragment, int... anim) {
        switchContentFragment(fragment, R.id.main_download_list_layout, "replace_download_list_frame");
    }

    protected void replaceNotification(Fragment fragment, int... anim) {
        switchContentFragment(fragment, R.id.main_notification_layout, "replace_notification_frame");
    }

    private void changeShelf(int oldPosition, int newPosition, String typeID, String typeName) {
        changeShelf(oldPosition, newPosition, typeID, typeName, null);
    }

    /**
     * Positions: 1 package list home, 2 book shelf, 3 settings, 4 missions, 5 blog, 6 audio.
     * Anything outside 0..6 falls back to 1. Position 0 passes the check but matches no branch, so
     * fragment stays null and replaceContent does nothing. That position is still saved as the
     * last shelf.
     */
    private void changeShelf(final int oldPosition, int newPosition, final String typeID, final String typeName, final String audioBookId) {
        if (newPosition < 0 || newPosition > 6) {
            newPosition = 1;
        }
        final int defaultPosition = newPosition;

        // All work is posted to the handler, so it runs after the current call returns and reads
        // the content fragment as it is at that time.
        mHandler.post(() -> {
            Fragment contentFragment = getCurrentContentFragment();

            setRefreshing(false);
            switchHeaderList(defaultPosition);

            Fragment fragment = null;
            if (defaultPosition == 5) {
                setRefreshSwipeEnable(true);
                setRefreshEnable(true);
                if (contentFragment instanceof BlogArticleFragment) {
                    BlogArticleFragment fragment_blog = (BlogArticleFragment) contentFragment;
                    if (typeName != null) {
                        if (fragment_blog.isBlogHomeShown()) {
                            fragment_blog.hideBlogHome();
                        }
                        BusProvider.getInstance().post(new SelectedCategoryEvent(ShelfCategoryListFragment.CATEGORY_TYPE.BLOG, typeName));
                    } else {
                        // Show blog home
                        if (!fragment_blog.isBlogHomeShown()) {
                            fragment_blog.showBlogHome();
                        } else {
                            // scroll to top
                            fragment_blog.listScrollToTop();
                        }
                    }
                    // Tapping the current tab again, or picking a category within it, updates the
                    // existing fragment and returns early. The last position is not saved again
                    // and the content is not replaced. Positions 1, 2, 3, 4 and 6 follow the same
                    // rule.
                    return;
                } else {
                    // 首頁官方部落格 Tips
                    if (!PersonalLogic.getInstance().isOperationTipsIsShowOver(OperationTipsFragment.TipsType.BLOG)) {
                        showOperationTips(OperationTipsFragment.TipsType.BLOG);
                    }

                    if (mHeaderFragment != null && mHeaderFragment.isAdded()) {
                        mHeaderFragment.refreshArrowNumberLayout(false);
                        changeHeader(getString(R.string.footer_btn_blog), MainHeaderFragmentV5.TitleType.BLOG, false, false);
                    }
                    fragment = BlogArticleFragment.newInstance(typeName);
                }
            } else if (defaultPosition == 1) {
                setRefreshSwipeEnable(true);
                setRefreshEnable(true);
                if (contentFragment instanceof MainPageFragmentV5) {
                    MainPageFragmentV5 mainPageFragmentPad = (MainPageFragmentV5) contentFragment;
                    if (typeID != null) {
                        // Only a package id different from the one shown causes a save and
                        // refresh. The same id just scrolls the list to the top.
                        if (!mPkgListFragment.getPkgId().equals(typeID)) {
                            UserPreferencesManager.getInstance().saveUserLastSelectedPkg(typeID, "ASSIGN");
                            UserPreferencesManager.getInstance().setCloudLastSelectedTypeId(typeID, typeName);
                            refreshPkgListCurrentId();
                            mPkgListFragment.refreshListView();
                            mainPageFragmentPad.refresh();
                        } else {
                            mainPageFragmentPad.listScrollToTop();
                        }
                    } else {
                        mainPageFragmentPad.listScrollToTop();
                    }

                    BusProvider.getInstance().post(new NotifyRefreshHomeModuleEvent());
                    return;
                } else {
                    saveSwitchBookShelfLog(BookLogic.BookSelfType.Cloud);
                    // The title comes from the package list first. If that gives nothing, a
                    // fallback is picked from the saved package id: ids containing "-1" get the
                    // rent or un-rent recommend title, and ids containing "PKG_10001" get the VIP
                    // or guest title.
                    String title = "";

                    if (mPkgListFragment != null) {
                        if (typeID != null && typeName != null) {
                            UserPreferencesManager.getInstance().saveUserLastSelectedPkg(typeID, "ASSIGN");
                            UserPreferencesManager.getInstance().setCloudLastSelectedTypeId(typeID, typeName);
                        }
                        refreshPkgListCurrentId();
                        mPkgListFragment.refreshListView();
                        if (mPkgListFragment.getPkgName() != null) {
                            title = mPkgListFragment.getPkgName();
                        }
                    }

                    if ("".equals(title)) {
                        ShePair<String, String> shelf = UserPreferencesManager.getInstance().getUserLastSelectedPkg();

                        if (shelf.first.contains("-1")) {
                            if (PersonalLogic.getInstance().isTrialUser()) {
                                title = HBApplication.getAppContext().getString(R.string.pkg_main_title_recommend_book_un_rent);
                            } else {
                                title = HBApplication.getAppContext().getString(R.string.pkg_main_title_recommend_book_rent);
                            }
                        } else if (shelf.first.contains("PKG_10001")) {
                            title = (PersonalLogic.getInstance().isLogin() ?
                                    getString(R.string.recommend_article_package_name_vip) :
                                    getString(R.string.pkg_main_title_default_pkg_guest));
                        }
                    }

                    if (mHeaderFragment != null && mHeaderFragment.isAdded()) {
                        mHeaderFragment.refreshArrowNumberLayout(true);
                        String mainTitleLogo = "";
                        if (mPkgListFragment.getPkgId().startsWith("PKG_10001")) {
                            mainTitleLogo = UserPreferencesManager.getInstance().getDataArGuidedTourBnLogo();
                        }
                        changeHeader(title, MainHeaderFragmentV5.TitleType.LIST, mainTitleLogo, false, true);
                    }
                    fragment = MainPageFragmentV5.newInstance();
                }
            } else if (defaultPosition == 2) {
                setRefreshSwipeEnable(true);
                setRefreshEnable(false);
                if (contentFragment instanceof BookShelfFragment) {
                    BookShelfFragment bookShelfFragment = (BookShelfFragment) contentFragment;
                    if (typeID != null) {
                        if (!mShelfListFragment.getCurrentShelfId().equals(typeID)) {
                            // The shelf category is found by matching typeName against each item's
                            // typeId. With no match the first category, index 0, is used. This
                            // requires a non-empty category list, or get(0) throws.
                            List<BookShelfTabItem> list_Category = BookShelfLogic.getInstance().getBookShelfCategoryList();
                            int position = 0; // Default is the first category
                            for (int i = 0; i < list_Category.size(); i++) {
                                if (list_Category.get(i).typeId.equals(typeName)) {
                                    position = i;
                                    break;
                                }
                            }
                            bookShelfFragment.onSelectedShelf(list_Category.get(position).typeId, list_Category.get(position).typeName);
                            refreshShelfListCurrentId();
                            mShelfListFragment.refreshListView();
                            mHeaderFragment.setTitle(mShelfListFragment.getShelfName());
                        } else {
                            // A null typeName, or one equal to the current category, means the
                            // same tab was tapped, so the list only scrolls up.
                            if (typeName == null || bookShelfFragment.getCurrentCategoryId().equals(typeName)) {
                                bookShelfFragment.listScrollToTop();
                            } else {
                                List<BookShelfTabItem> list_Category = BookShelfLogic.getInstance().getBookShelfCategoryList();
                                int position = 0; // Default is the first category
                                for (int i = 0; i < list_Category.size(); i++) {
                                    if (list_Category.get(i).typeId.equals(typeName)) {
                                        position = i;
                                        break;
                                    }
                                }
                                bookShelfFragment.onSelectedShelf(list_Category.get(position).typeId, list_Category.get(position).typeName);
                                refreshShelfListCurrentId();
                                mShelfListFragment.refreshListView();
                                mHeaderFragment.setTitle(mShelfListFragment.getShelfName());
                            }
                        }
                    } else {
                        bookShelfFragment.listScrollToTop();
                    }
                    return;
                } else {
                    // The AR tip is shown only when the last shelf type id is "0" and the tip has
                    // not been shown before.
                    if ("0".equals(UserPreferencesManager.getInstance().getBookShelfLastSelectedTypeId()) &&
                            !PersonalLogic.getInstance().isOperationTipsIsShowOver(OperationTipsFragment.TipsType.BOOK_SHELF_AR)) {
                        showOperationTips(OperationTipsFragment.TipsType.BOOK_SHELF_AR);
                    }

                    String title = "";
                    if (mShelfListFragment != null) {
                        if (typeID != null && typeName != null) {
                            UserPreferencesManager.getInstance().setBookShelfLastSelectedTypeId(typeID);
                            UserPreferencesManager.getInstance().setBookShelfLastSelectedCategory(typeID, typeName);
                        }
                        refreshShelfListCurrentId();
                        mShelfListFragment.refreshListView();
                        if (mShelfListFragment.getShelfName() != null) {
                            title = mShelfListFragment.getShelfName();
                        }
                    }

                    if ("".equals(title)) {
                        title = getString(R.string.footer_btn_shelf);
                    }

                    if (mHeaderFragment != null && mHeaderFragment.isAdded()) {
                        mHeaderFragment.refreshArrowNumberLayout(false);
                        changeHeader(title, MainHeaderFragmentV5.TitleType.SHELF, false, true);
                    }

                    fragment = new BookShelfFragment();
                }
            } else if (defaultPosition == 3) {
                setRefreshSwipeEnable(true);
                setRefreshEnable(false);
                if (contentFragment instanceof SettingFragmentV5) {
                    return;
                }

                if (mHeaderFragment != null && mHeaderFragment.isAdded()) {
                    mHeaderFragment.refreshArrowNumberLayout(false);
                    changeHeader(getString(R.string.footer_btn_setting), MainHeaderFragmentV5.TitleType.SETTING, false, false);
                }
                fragment = new SettingFragmentV5();
            } else if (defaultPosition == 4) {
                setRefreshSwipeEnable(true);
                setRefreshEnable(true);
                if (contentFragment instanceof MissionFragment) {
                    MissionFragment fragment_missionFragment = (MissionFragment) contentFragment;
                    if (typeName != null && !fragment_missionFragment.getCurrentCategoryId().equals(typeName)) {
                        // typeName must be numeric here; parseInt throws NumberFormatException
                        // otherwise.
                        fragment_missionFragment.changeCategory(Integer.parseInt(typeName));
                    } else {
                        // scroll to top
                        fragment_missionFragment.listScrollToTop();
                    }
                    return;
                } else {
                    if (typeName != null) {
                        UserPreferencesManager.getInstance().setMissionCategoryLastSelected(SystemManager.getInstance().getCurrentUser(), typeName);
                    }
                    if (mHeaderFragment != null && mHeaderFragment.isAdded()) {
                        mHeaderFragment.refreshArrowNumberLayout(false);
                        changeHeader(getString(R.string.footer_btn_mission), MainHeaderFragmentV5.TitleType.MISSION, true, false);
                    }
                    if (!PersonalLogic.getInstance().isOperationTipsIsShowOver(OperationTipsFragment.TipsType.MISSION)) {
                        showOperationTips(OperationTipsFragment.TipsType.MISSION);
                    }
                    fragment = new MissionFragment();
                }


            } else if (defaultPosition == 6) {
                setRefreshSwipeEnable(true);
                setRefreshEnable(true);
                if (contentFragment instanceof AudioBookFragment) {
                    ((AudioBookFragment) contentFragment).listScrollToTop();
                    return;
                } else {
                    if (mHeaderFragment != null && mHeaderFragment.isAdded()) {
                        mHeaderFragment.refreshArrowNumberLayout(false);
                        changeHeader(getString(R.string.footer_btn_audio), MainHeaderFragmentV5.TitleType.AUDIO, false, false);
                    }
                    fragment = new AudioBookFragment();
                    // Navigation params are set on the shared view model right after the fragment
                    // is created but before it is committed, so the new fragment can read them
                    // once it starts.
                    audioViewModel.setAudioNavigationParams(typeName, audioBookId);
                }
            }

            closeEditView();

            // The position is saved before the content is replaced. setBookCountInToolBar and init
            // read it back as the current shelf.
            UserPreferencesManager.getInstance().saveUserLastShelfPosition(defaultPosition);
            // The content replaced drops its pending callbacks, whatever the old position (-1 from
            // init, a shortcut or a link). The cast assumes every content fragment is a BaseFragment.
            if (fragment != null && contentFragment != null) ((BaseFragment) contentFragment).removeAllCallbacks();
            replaceContent(fragment);
        });
    }

    private void changeHeader(String mTitle, MainHeaderFragmentV5.TitleType mTitleType, boolean showMission, boolean showSearch) {
        changeHeader(mTitle, mTitleType, "", showMission, showSearch);
    }

    private void changeHeader(final String mTitle, final MainHeaderFragmentV5.TitleType mTitleType, final String mLogo, boolean showMission, boolean showSearch) {
        // The header update is delayed 300 ms, probably to let a header fragment that was just
        // replaced attach first. Because of the delay, fast tab switches may apply titles in the
        // order they were posted.
        mHandler.postDelayed(() -> {
            mHeaderFragment.setTitle(mTitle, mTitleType, mLogo);
            mHeaderFragment.refreshPushLayout();
            mHeaderFragment.showMissionHeader(showMission);
            mHeaderFragment.showSearchButton(showSearch);
        }, 300);

    }

    public void setBookCountInToolBar(int bookCount, String categoryName){
        if(UserPreferencesManager.getInstance().getUserLastShelfPosition() == 2) {
            Fragment contentFragment = getSupportFragmentManager().findFragmentByTag("replace_content_frame");
            List<BookShelfTabItem> list_category = BookShelfLogic.getInstance().getBookShelfCategoryList();
            // The saved shelf type id is used as an index into the category list. It must parse as
            // an int within the list's bounds, or this throws.
            int currentPosition = Integer.parseInt(UserPreferencesManager.getInstance().getBookShelfLastSelectedTypeId());
            if (categoryName.equals(list_category.get(currentPosition).typeName) && contentFragment != null){
                ((BookShelfFragment)contentFragment).setBookCount(bookCount);
            }
        }
    }

    protected void replaceContent(Fragment fragment, int... anim) {
        if (header_list != null && header_list.isShown()) {
            closeHeaderList(null);
        }
        if (mFooterListLayout != null && mFooterListLayout.isShown()) {
            mFooterListLayout.setVisibility(View.GONE);
        }
        if (mFilterLayoutPad != null && mFilterLayoutPad.isShown()) {
            mFilterLayoutPad.setVisibility(View.GONE);
        }
        if (mShelfCategoryListLayout != null && mShelfCategoryListLayout.isShown()) {
            closeShelfCategoryList();
        }
        switchContentFragment(fragment, R.id.main_content_layout, "replace_content_frame");
    }

    /**
     * Replaces whatever sits in layoutId under the given tag. If the fragment already there has
     * the same simple class name, nothing happens. So a fresh instance of the same type never
     * replaces the old one, and its arguments are ignored. Callers that need new content of the
     * same type must update the existing instance instead.
     */
    public synchronized void switchContentFragment(Fragment fragment, final int layoutId, final String tag, int... anim) {

        if (fragment == null) {
            return;
        }

        String newFragmentName = fragment.getClass().getSimpleName();
        String oldFragmentName = "";
        Fragment old = getSupportFragmentManager().findFragmentByTag(tag);
        if (old != null) {
            oldFragmentName = old.getClass().getSimpleName();
        }
        // Only the simple class name is compared, so two different fragment classes with the same
        // simple name in different packages count as the same and block the swap.
        if (newFragmentName.equals(oldFragmentName)) {
            return;
        }

        final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        // Only 4 or 2 animation ids are applied; any other count, including none, commits without
        // custom animations. Case 2 falls through into default, which only breaks, so the result
        // is the same.
        switch (anim.length) {
            case 4:
                ft.setCustomAnimations(anim[0], anim[1], anim[2], anim[3]);
                break;
            case 2:
                ft.setCustomAnimations(anim[0], anim[1]);
            default:
                break;
        }

        ft.replace(layoutId, fragment, tag);
        // The commit is allowed after state is saved, so a replace made while the activity is
        // stopped may be lost on restore. init clears fragments on a saved state and rebuilds them
        // for that reason.
        ft.commitAllowingStateLoss();

        // Runs the transaction at once so findFragmentByTag sees the new fragment straight after
        // this call. It is skipped while finishing or destroyed, and any failure here is
        // swallowed.
        if (!isFinishing() && !isDestroyed()) {
            try {
                getSupportFragmentManager().executePendingTransactions();
            } catch (Exception e) {
            }
        }
    }

    public Fragment getCurrentContentFragment() {
        return getSupportFragmentManager().findFragmentByTag("replace_content_frame");
    }

    @Override
    public synchronized void addFragment(Fragment fragment, int... anim) {

        if (fragment == null) {
            return;
        }

        mAddContent = fragment;

        final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        switch (anim.length) {
            case 4:
                ft.setCustomAnimations(anim[0], anim[1], anim[2], anim[3]);
                break;
            case 2:
                ft.setCustomAnimations(anim[0], anim[1]);
            default:
                break;
        }
        ft.add(R.id.main_full_layout, fragment, "add_full_content_frame");
        ft.addToBackStack(null);
        // Unlike the replace path, there is no same-class check here, so calling this twice stacks
        // two copies.
        ft.commitAllowingStateLoss();

        if (!isFinishing() && !isDestroyed()) {
            try {
                getSupportFragmentManager().executePendingTransactions();
            } catch (Exception e) {
            }
        }
    }

	@Override
	public void login() {
		PersonalLogic.getInstance().startLogin(this);
	}

	/**
	 * Tagged "add_search_frame"; a fragment of the same class as the one shown is not added again.
	 * A null fragment is ignored. anims must hold 2 or 4 resource ids, any other length adds with
	 * no custom animation.
	 */
	public synchronized void addSearchFragment(Fragment mAddContent, int... anims) {
		if (mAddContent == null)
			return;
		
		String newFragment = mAddContent.getClass().getSimpleName();
		this.mSearch = getSupportFragmentManager().findFragmentByTag("add_search_frame");
		String currentFragment;
		if (this.mSearch != null) {
			currentFragment = this.mSearch.getClass().getSimpleName();
		} else {
			currentFragment = "";
		}
		
        // The comparison is by simple class name, so a new instance of the same class is dropped
        // even if it was built with other arguments.
        if (newFragment.equals(currentFragment)) {
            return;
        }
		
        this.mSearch = mAddContent;
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		// Two ids set enter/exit only; four ids also set the pop enter/exit used when the back
		// stack is popped.
		switch(anims.length) {
			case 2: {
				fragmentTransaction.setCustomAnimations(anims[0], anims[1]);
				break;
			}
			case 4: {
				fragmentTransaction.setCustomAnimations(anims[0], anims[1], anims[2], anims[3]);
				break;
			}
		}
		
		fragmentTransaction.add(R.id.search_layout, mAddContent, "add_search_frame");
		// State loss is allowed so the add still goes through after onSaveInstanceState; a
		// fragment added then may not be restored.
		fragmentTransaction.commitAllowingStateLoss();
		// Running pending transactions on a finishing or destroyed activity would fail, so it is
		// skipped, and any exception from the flush is swallowed.
		if (!isFinishing() && !isDestroyed()) {
			try {
				getSupportFragmentManager().executePendingTransactions();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * On a pad the download list is a frame that slides in from the top; on a phone it is a full
	 * content fragment. Pull-to-refresh is turned off in both cases until closeDownloadList.
	 */
	private void showDownloadList() {
    	if (isDownloadListShown()) {
    		return;
		}

		if (SystemManager.getInstance().isPad()) {
			if (animHeader != null) {
	            animHeader.cancel();
			}

			showTransparentBgView(false);

			animHeader = AnimationUtils.loadAnimation(this, R.anim.main_top_in);
			download_list.startAnimation(animHeader);
			download_list.setVisibility(View.VISIBLE);
		} else {
			addFragment(new NotifyDownloadFragmentV5(), R.anim.right_in, R.anim.fragment_out, R.anim.fragment_out, R.anim.right_out);
		}

		// To disable refresh swipe function.
		setReSetSwipeEnable();
		setRefreshEnable(false);
		setRefreshSwipeEnable(false);
	}

	/**
	 * A pad counts as shown only when the pad fragment exists and the frame is on screen; a phone
	 * checks the "add_full_content_frame" fragment's type.
	 */
	private boolean isDownloadListShown() {
    	if (SystemManager.getInstance().isPad()) {
			return mDownloadListPadFragment != null && download_list != null && download_list.isShown();
		} else {
			Fragment fragment = getSupportFragmentManager().findFragmentByTag("add_full_content_frame");
			return fragment != null && fragment.isAdded() && fragment instanceof NotifyDownloadFragmentV5;
		}
	}

	private void closeDownloadList() {
    	if (!isDownloadListShown()) {
    		return;
		}

		if (SystemManager.getInstance().isPad()) {
			if (animHeader != null) {
				animHeader.cancel();
			}

			closeTransparentBgView();

			animHeader = AnimationUtils.loadAnimation(this, R.anim.main_top_out);
			download_list.startAnimation(animHeader);
			download_list.setVisibility(View.GONE);
		} else {
			// On a phone the reference is dropped and the fragment's back-stack entry is popped.
			mAddContent = null;
			getSupportFragmentManager().popBackStack();
		}

		setRefreshSwipeEnable(true);
		// Restores the refresh state saved when the list was opened, not simply true.
		setRefreshEnable(reSetSwipeEnable);
	}

	/**
	 * Does nothing while the demo limit flag is on or the list is already visible, so the saved
	 * refresh state is not overwritten by a second open.
	 */
	public void showHeaderList() {
		if (!BuildFlag.IS_DEMO_LIMIT_ON) {
			if (!header_list.isShown()) {
				if (animHeader != null) {
		            animHeader.cancel();
				}

				showTransparentBgView(false);

				animHeader = AnimationUtils.loadAnimation(this,
						R.anim.main_top_in);

				header_list.startAnimation(animHeader);
				header_list.setVisibility(View.VISIBLE);

				// To disable refresh swipe function.
				setReSetSwipeEnable();
				setRefreshEnable(false);
				setRefreshSwipeEnable(false);
			}
		}
	}

	/**
	 * The listener, if given, is attached to the close animation. The package-list state is read
	 * before hiding, because the new-rent flags are cleared only if that list was added when
	 * closing began.
	 */
	public void closeHeaderList(Animation.AnimationListener listener) {
		if (header_list.isShown()) {

			boolean isPkgListAdded = mPkgListFragment != null && mPkgListFragment.isAdded();

			if (animHeader != null) {
                animHeader.cancel();
			}
			closeTransparentBgView();

			animHeader = AnimationUtils.loadAnimation(this, R.anim.main_top_out);
			if (listener != null) {
				animHeader.setAnimationListener(listener);
			}
			header_list.startAnimation(animHeader);
			header_list.setVisibility(View.GONE);

			setRefreshSwipeEnable(true);
			setRefreshEnable(reSetSwipeEnable);

			if (isPkgListAdded) {
				SyncDataLogic.getInstance().clearAllNewRentPackageFlag(SystemManager.getInstance().getCurrentUser());
			}
		}
	}

	public void setShelfCategoryList(ShelfCategoryListFragment.CATEGORY_TYPE category, ArrayList<BookShelfTabItem> bookshelfTabItems, String categoryId) {
		mShelfCategoryListFragment.setCategoryList(category, bookshelfTabItems, categoryId);
	}

	/**
	 * Each show/close pair cancels the running animation first, so a quick reopen does not let the
	 * old animation end over the new one.
	 */
	public void showShelfCategoryList() {
		if (!mShelfCategoryListLayout.isShown()) {
			isShelfCategoryListOpen = true;

			if (animHeader != null) {
                animHeader.cancel();
			}

			showTransparentBgView(true);
			animHeader = AnimationUtils.loadAnimation(this,
					androidx.appcompat.R.anim.abc_slide_in_bottom);

			mShelfCategoryListLayout.startAnimation(animHeader);
			mShelfCategoryListLayout.setVisibility(View.VISIBLE);

			// To disable refresh swipe function.
			setReSetSwipeEnable();
			setRefreshEnable(false);
			setRefreshSwipeEnable(false);
		}
	}

	public void closeShelfCategoryList() {
		if (mShelfCategoryListLayout.isShown()) {
			isShelfCategoryListOpen = false;

			if (animHeader != null) {
                animHeader.cancel();
			}

			closeTransparentBgView();
			animHeader = AnimationUtils.loadAnimation(this,
					androidx.appcompat.R.anim.abc_slide_out_bottom);

			mShelfCategoryListLayout.startAnimation(animHeader);
			mShelfCategoryListLayout.setVisibility(View.GONE);

			setRefreshSwipeEnable(true);
			setRefreshEnable(reSetSwipeEnable);
		}
	}

	/**
	 * Only an edit or filter footer under "replace_footer_list_frame" is removed. Its listener is
	 * detached first so no callback reaches this activity during removal, and the pending
	 * transaction is run at once so the fields and flags reset below match the fragment manager.
	 */
	private void removeBookShelfBottomMenu() {
		Fragment fragment = getSupportFragmentManager().findFragmentByTag("replace_footer_list_frame");
		if (fragment != null) { // 原本有Footer Menu 要移除
			if (fragment.getClass().getSimpleName().equals("BookShelfEditFragmentV5")) {
				((BookShelfEditFragmentV5) fragment).setBookShelfEditActionListener(null);

	            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
	            fragmentTransaction.remove(fragment);
				fragmentTransaction.commitAllowingStateLoss();
				getSupportFragmentManager().executePendingTransactions();

				mBookShelfEditFragment = null;
				isBookShelfEditShow = false;
			} else if (fragment.getClass().getSimpleName().equals("BookShelfFilterFragmentV5")) {
				((BookShelfFilterFragmentV5) fragment).setBookShelfFilterActionListener(null);
				
				FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
	            fragmentTransaction.remove(fragment);
				fragmentTransaction.commitAllowingStateLoss();
				getSupportFragmentManager().executePendingTransactions();

				mBookShelfFilterFragment = null;
				isBookShelfFilterShow = false;
			}
		}
	}

	// 處理刪除書籍後的動作
	public void setBookShelfEditMenuDeleteCount(int count) {
		if (mBookShelfEditFragment != null && mBookShelfEditFragment.isAdded()) {
			mBookShelfEditFragment.setCountForDeleteBook(count);
		}
	}

	/**
	 * Returns true only when Play services report SUCCESS. A user-resolvable error shows the
	 * platform dialog with request code 9000; otherwise it is only logged.
	 */
	private boolean checkPlayServices() {
        GoogleApiAvailability api = GoogleApiAvailability.getInstance();
        int result = api.isGooglePlayServicesAvailable(this);
        if (result != ConnectionResult.SUCCESS) {
            if (api.isUserResolvableError(result)) {
                api.getErrorDialog(this, result, 9000).show();
            } else {
                LogUtil.i(TAG, "This device is not supported.");
            }
            return false;
        }
        return true;
	}

	/**
	 * If the local version string is missing or not a number, 0.01 is used, so any server version
	 * above it starts an update prompt.
	 */
	private void appUpdateCheck() {
		// Versions are compared as floats: below the minimal version the update is forced, below
		// the latest it is suggested.
		float appVersion = 0;
		try {
			appVersion = Float.parseFloat(getResources().getString(R.string.preference_app_version));
		} catch (NumberFormatException e) {
			e.printStackTrace();
			appVersion = 0.01f;
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
			appVersion = 0.01f;
		}

		// The latest version is formatted with two decimals, so 3.15 becomes "3.15" and then
		// "3.1.5" for display; 3.1 becomes "3.10" and then "3.1.0".
		DecimalFormat df = new DecimalFormat("#.00");
		float latestVersion = PersonalLogic.getInstance().getLatestVersion();
		String latestVersionStr = df.format(latestVersion);
		// Split the two decimals into separate version parts, e.g. "3.15" -> "3.1.5"
		StringBuilder builder = new StringBuilder(latestVersionStr);
		if (!latestVersionStr.isEmpty()) {
			builder.insert(latestVersionStr.length() -1, ".");
			latestVersionStr = builder.toString();
		}

		float minimalVersion = PersonalLogic.getInstance().getMinimalVersion();

		LogUtil.v(TAG, "appVersion:" + appVersion + ","+ "minimalVersion:" + minimalVersion +
                ",latestVersion:" + latestVersion);
		String appName = getString(R.string.app_name_hami);
		final String pkgName = getPackageName();

		// Forced update: both buttons finish the activity, so the app cannot be used without
		// updating.
		if (appVersion < minimalVersion) {
			new CustomAlertDialogBuilder(this, R.style.ShelfBookInfoDialog,
					"新版 " + appName + " v" + latestVersionStr + " 上架囉！ " +
							"此版本為必要更新，請您立即更新以享有更穩定的效能及體驗更多新功能。",
					"取消", "前往更新", new CustomAlertDialogBuilder.CustomAlertDialogListener() {
						@Override
						public void onLeftBtnOnClick() {
							finish();
						}

						@Override
						public void onRightBtnOnClick() {
                            // Samsung store builds open the Samsung store page; other builds try
                            // the Play market scheme and fall back to the web page when no app
                            // handles it.
                            if (com.weldevan.eReader.HBApplication.storeType == com.weldevan.eReader.HBApplication.StoreType.SAMSUNG) {
                                Intent intent = new Intent();
                                intent.setData(Uri.parse("samsungapps://ProductDetail/com.weldevan.eReader"));
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                        Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                        Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                                startActivity(intent);
                            } else {
                                try {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkgName)));
                                } catch (ActivityNotFoundException anfe) {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + pkgName)));
                                }
                            }
							finish();
						}
					}).show();
		} else if(appVersion < latestVersion) {
			new CustomAlertDialogBuilder(this, R.style.ShelfBookInfoDialog,
					"新版 " + appName + " v" + latestVersionStr + " 上架囉！ " +
							"建議您立即更新以享有更穩定的效能及體驗更多新功能。",
					"稍後提醒", "前往更新", new CustomAlertDialogBuilder.CustomAlertDialogListener() {
						@Override
						public void onLeftBtnOnClick() {

						}

						@Override
						public void onRightBtnOnClick() {
                            if (com.weldevan.eReader.HBApplication.storeType == com.weldevan.eReader.HBApplication.StoreType.SAMSUNG) {
                                Intent intent = new Intent();
                                intent.setData(Uri.parse("samsungapps://ProductDetail/com.weldevan.eReader"));
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                        Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                        Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                                startActivity(intent);
                            } else {
                                try {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkgName)));
                                } catch (ActivityNotFoundException anfe) {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + pkgName)));
                                }
                            }
							finish();
						}
					}).show();
		}
	}

	/**
	 * Loader ids: 0 is the cloud package list, 1 the mission unread count, 2 the latest bought
	 * book. Any other id gets null.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		switch (id) {
			case 0:
				// BookShelfPagerItem Package List
				return BookShelfLogic.getInstance().getCloudPackageFilterLoader("-1");
			case 1:
				// Footer Mission Tips Count
				return BookShelfLogic.getInstance().getMissionUnreadCountLoader();
			case 2:
				// Bookshelf New Bought Book.
				return BookShelfLogic.getInstance().getBoughtBookInfoLoader();
			default:
				break;
		}
		return null;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// A null cursor is ignored for every loader.
		if (cursor != null) {
			switch (loader.getId()) {
				case 0:
					if (mPkgListFragment != null) {
						// setPkgList reads the cursor here, before a loader restart can close it;
						// UI updates go back through mHandler. A new single-thread executor is made
						// per load and shut down after the submit, which lets the queued task still run.
						final String lastPkgId = UserPreferencesManager.getInstance().getUserLastSelectedPkg().first;
						final PkgListFragmentV5.InfoFromPkgList info = mPkgListFragment.setPkgList(cursor);
						final boolean pkgPicked = !lastPkgId.equals(UserPreferencesManager.getInstance().getUserLastSelectedPkg().first);
						ExecutorService executorService = Executors.newSingleThreadExecutor();
						executorService.submit(() -> {
							mHandler.post(() -> {
								if (mPkgListFragment.isAdded()) {
									mPkgListFragment.refreshListView();
								}
								// setPkgList picks the member's package when none was chosen yet; a home built before that pick shows it now
								if (pkgPicked && getCurrentContentFragment() instanceof MainPageFragmentV5
										&& !((MainPageFragmentV5) getCurrentContentFragment()).builtPkgId.equals(UserPreferencesManager.getInstance().getUserLastSelectedPkg().first)) {
									((MainPageFragmentV5) getCurrentContentFragment()).refresh();
								}

								// Header title and coupon handling apply only while footer
								// position 1 is current.
								if (mFooterFragment!= null && mFooterFragment.getCurrentPosition() == 1) {
									refreshPkgListCurrentId();

									String newTitle = mPkgListFragment.getPkgName();
									String pkgId = mPkgListFragment.getPkgId();
									// Only packages starting with "PKG_10001" get a subtitle;
									// others get an empty string.
									String subTitle = pkgId.startsWith("PKG_10001") ? UserPreferencesManager.getInstance().getDataArGuidedTourBnLogo() : "";

									if (pkgId.startsWith("PKG_10001") ||
											pkgId.startsWith("-2")) {
										// Replace the recommend-book title with the default package title
										if (newTitle != null && (newTitle.contains(HBApplication.getAppContext().getString(R.string.pkg_main_title_recommend_book_un_rent)) ||
												newTitle.contains(HBApplication.getAppContext().getString(R.string.pkg_main_title_recommend_book_rent)))) {
											if (PersonalLogic.getInstance().isLogin()) {
												newTitle = HBApplication.getAppContext().getString(R.string.recommend_article_package_name_vip);
											} else {
												newTitle = HBApplication.getAppContext().getString(R.string.pkg_main_title_default_pkg_guest);
											}
										}
									}
									setHeaderTitle(newTitle, subTitle);

                                    String userId = SystemManager.getInstance().getCurrentUser();
                                    SyncDataLogic.AppUpdateState state = SyncDataLogic.getInstance().getAPPUpdateStatus(userId);
                                    boolean isAppUpdate = state == SyncDataLogic.AppUpdateState.APP_UPDATE_SUCCESS;

									// NewCouponPackage: 1 after a successful app update opens the
									// new coupon package after 500 ms; 1 otherwise reloads the
									// filter package URI after 1 s; -1 resyncs the book list after
									// 10 s if the update then reports success.
									if (info.NewCouponPackage == 1 && isAppUpdate) {
										// Open the new coupon package after a short delay
										mHandler.postDelayed(() -> {
											String couponNewIntroId = UserPreferencesManager.getInstance().getCouponNewPackage(userId);
											if (couponNewIntroId != null && !couponNewIntroId.isEmpty()) {
												// The fragment may have been removed during the
												// delay, so it is rechecked; -1 means the id is not
												// in the list.
												int position = (mPkgListFragment != null && mPkgListFragment.isAdded()) ? mPkgListFragment.findItemPosition(couponNewIntroId) : -1;
												if (position != -1) {
													// The stored coupon id is cleared before the click,
													// so it opens only once.
													UserPreferencesManager.getInstance().setCouponNewPackage(userId, "");
													mPkgListFragment.performItemClick(position);
												}
											}
										}, 500);
									} else if (info.NewCouponPackage == 1) {
										mHandler.postDelayed(() -> {
											getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetBookshelfUserFilterPackage, null);
										}, 1000);
									} else if (info.NewCouponPackage == -1) {
										mHandler.postDelayed(() -> {
											if (SyncDataLogic.getInstance().getAPPUpdateStatus(userId) == SyncDataLogic.AppUpdateState.APP_UPDATE_SUCCESS) {
												SyncDataLogic.getInstance().syncBookList(this, false);
											}
										}, 10000);
									}

									if (mHeaderFragment != null && mHeaderFragment.isAdded()) {
										mHeaderFragment.refreshArrowNumberLayout(info.NewRentPackage > 0, true);
									}
								}
							});
						});
						executorService.shutdown();
					} else {
						return;
					}
					break;
				case 1:
					// Count is the sum of the "Activity" and "Awards" rows; other types are
					// ignored and an empty cursor gives 0. A repeated type keeps its last row.
					int count = 0;
					if (cursor.moveToFirst()) {
						final int typeIndex = cursor.getColumnIndex("Type");
						final int dataIndex = cursor.getColumnIndex("DataCount");

						int count1 = 0;
						int count2 = 0;
						do {
							final String type = cursor.getString(typeIndex);
							final int dataCount = cursor.getInt(dataIndex);

							if (type.equals("Activity")) {
								count1 = dataCount;
							} else if (type.equals("Awards")) {
								count2 = dataCount;
							}
						} while (cursor.moveToNext());
						count = count1 + count2;
					}

					if (mFooterFragment != null && mFooterFragment.isAdded()) {
						mFooterFragment.setMissionTipsCount(count);
					}

					// Stored even when the footer is not added.
					mNewMissionCount = count;
					break;
				case 2:
					if (cursor.moveToFirst()) {
						final int boughtIndex = cursor.getColumnIndex("last_time_bought_book");
						final int daysIndex = cursor.getColumnIndex("days_show_new_book");
						String strLastBoughtTime = cursor.getString(boughtIndex);
						String strDaysShowNewBook = cursor.getString(daysIndex);

						// An empty bought time means no recent purchase. Both columns are parsed
						// as ints, so a bad days value throws.
						if (!strLastBoughtTime.isEmpty()) {
							int lastBoughtTime = Integer.parseInt(strLastBoughtTime);
							int daysShowBook = Integer.parseInt(strDaysShowNewBook);

							// Times are in seconds: with daysShowBook 7 the window is 7 * 86400 =
							// 604800 s after purchase. A purchase already stored as seen is not
							// prompted again.
							if (lastBoughtTime != UserPreferencesManager.getInstance().getLastTimeBoughtBook() && System.currentTimeMillis() / 1000 - lastBoughtTime <= daysShowBook * 24 * 60 * 60) {
								KollectDialogFragment dialogFragment = KollectDialogFragment.newInstance(KollectDialogFragment.STYLE_NO_FRAME, R.style.KollectDialog);
								dialogFragment.setTitle("您最近購買的書籍已可下載，是否前往閱讀");
								dialogFragment.setLeftButton("下次再說", (v) -> {
									dialogFragment.dismiss();
								});
								dialogFragment.setRightButton("前往", (v) -> {
									dialogFragment.dismiss();
									// The purchase is marked seen only on "go"; "later" leaves it
									// to prompt on the next load.
									UserPreferencesManager.getInstance().setLastTimeBoughtBook(lastBoughtTime);
									mFooterFragment.setCurrentPosition(1);
									mFooterFragment.refreshBtn(1);
									changeShelf(-1, 1, "0", "999999");
								});
								dialogFragment.show(getSupportFragmentManager(), "KollectDialogFragment");
								dialogFragment.setOnDismissListener((dialog) -> {
									// Loader 2 is destroyed when the dialog is dismissed, so the
									// prompt appears at most once for the life of the loader.
									LoaderManager.getInstance(MainActivityV5.this).destroyLoader(2);
								});
							}
						}
					}
					break;
			}
		}
	}
    private void refreshPkgListCurrentId() {
        if(mPkgListFragment != null) {
            ShePair<String, String> userLastSelectedPkg = UserPreferencesManager.getInstance().getUserLastSelectedPkg();
            // Only the first element of the saved pair, the package id, is passed to the list.
            mPkgListFragment.setCurrentPkgId(userLastSelectedPkg.first);
        }
    }
    private void refreshShelfListCurrentId() {
        if(mShelfListFragment != null) {
            String bookShelfLastSelectedTypeId = UserPreferencesManager.getInstance().getBookShelfLastSelectedTypeId();
            mShelfListFragment.setCurrentShelfId(bookShelfLastSelectedTypeId);
        }
    }

    public void performFileSearch() {

        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);

        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/*");

        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);

        startActivityForResult(intent, ACTIVITY_REQUEST_CODE_FOR_IMPORT_BOOK);
    }

    public void onNotifyChangeToDownloadHistoryEvent(NotifyChangeToDownloadHistoryEvent event) {

        Fragment fragment = getCurrentContentFragment();

        if(fragment instanceof BookShelfFragment) {
            final BookShelfFragment _bookShelfFragment = (BookShelfFragment) fragment;
            mHandler.post(() -> {
                List<BookShelfTabItem> _bookShelfCategoryList = BookShelfLogic.getInstance().getBookShelfCategoryList();
                // Always opens the entry at index 1 of the shelf category list, so that list must
                // hold at least two entries or get(1) throws.
                _bookShelfFragment.onSelectedShelf(_bookShelfCategoryList.get(1).typeId, _bookShelfCategoryList.get(1).typeName);
                refreshShelfListCurrentId();
                // mShelfListFragment is used without a null check here, unlike in
                // refreshShelfListCurrentId.
                mShelfListFragment.refreshListView();
                mHeaderFragment.setTitle(mShelfListFragment.getShelfName());
            });
        }
    }
    private void showSettingView() {

        if(mFooterFragment == null)
            return;

        // 立即刷新按鈕狀態，並記錄要置換的 Fragment
        mFooterFragment.refreshBtn(-1);
        // Position -1 stands for no footer tab, so no footer button stays highlighted while
        // settings are shown.
        mFooterFragment.setCurrentPosition(-1);

        // The getter returns the -1 just set, so the previous position passed here is always -1,
        // and target 3 opens the settings view.
        changeShelf(mFooterFragment.getCurrentPosition(), 3, null, null);

    }

    private void showSearchView(String searchKeyword) {

        saveSwitchBookShelfLog(BookLogic.BookSelfType.Search);

        addSearchFragment(SearchFragmentV5.newInstance(searchKeyword),
                R.anim.right_in, R.anim.fragment_out, R.anim.fragment_out, R.anim.right_out);
    }
    private void showPushMsgCenter() {

        // On phones the push centre is an overlay fragment, so a second one is not stacked; pads
        // always open DialogActivity instead.
        if(!SystemManager.getInstance().isPad() && isPushMsgCenterShown())
            return;

        saveSwitchBookShelfLog(BookLogic.BookSelfType.Push_Msg);

        //如果是平板就是開啟 DialogActivity
        if(SystemManager.getInstance().isPad()) {
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            // DialogActivity reads "Type"; 4 selects the push message view.
            bundle.putInt("Type", 4);
            intent.putExtras(bundle);
            intent.setClass(this, DialogActivity.class);
            startActivityForResult(intent, MainActivityV5.ACTIVITY_REQUEST_CODE_FOR_DIALOGACTIVITY_PUSHMSG);
        } else {
            addFragment(new NotifyMessageFragment(),
                    R.anim.right_in, R.anim.fragment_out, R.anim.fragment_out, R.anim.right_out);

            // Saves the current refresh state first so closePushMsgCenter can restore it after
            // refresh and swipe were turned off.
            setReSetSwipeEnable();
            MainActivityV5.setRefreshEnable(false);
            MainActivityV5.setRefreshSwipeEnable(false);
        }
    }

    public void closePushMsgCenter() {

        if(!SystemManager.getInstance().isPad() && isPushMsgCenterShown()) {
            // Clearing mAddContent is what makes isPushMsgCenterShown return false afterwards.
            mAddContent = null;
            MainActivityV5.setRefreshSwipeEnable(true);
            MainActivityV5.setRefreshEnable(reSetSwipeEnable);
        }
    }

    public boolean isPushMsgCenterShown() {

        if(SystemManager.getInstance().isPad())
            return false;

        return (mAddContent != null && mAddContent instanceof NotifyMessageFragment);
    }

    private void setHeaderTitle(String title) {

        // Posted to the handler so the header is updated on the handler's thread; mHeaderFragment
        // must be set by the time the post runs.
        mHandler.post(() -> mHeaderFragment.setTitle(title));
    }

    private void setHeaderTitle(String title, String description) {

        mHandler.post(() -> mHeaderFragment.setTitle(title, MainHeaderFragmentV5.TitleType.LIST, description));
    }

    public void onGetSearchBookEvent(SearchBookEvent event) {

        mHandler.post(() -> {
            if(event != null)
                showSearchView(event.getSearchKeyword());
        });
    }

    public void onLoginStatusChange(LoginStatusChangeEvent event) {

        if(PersonalLogic.getInstance().isLogin()) {
            BookLogManager.getInstance().insertAppStartLog(this);
            SyncDataLogic.getInstance().syncLog();

            ExecutorService singleThreadExecutor = Executors.newSingleThreadExecutor();
            // Runs on a one-off thread; login and experience state are checked again there because
            // they may change after the event arrives. The "720", "0" and size values are passed
            // through as given.
            singleThreadExecutor.submit(() -> {
                // 正常帳號才有下載紀錄
                if(PersonalLogic.getInstance().isLogin() && !PersonalLogic.getInstance().isExperience()) {
                    int dlHistorySize = UserPreferencesManager.getInstance().getDLHistorySize();
                    SyncDataLogic.getInstance().syncUserDownloadRecordV5("720", "0", String.valueOf(dlHistorySize));
                }
            });
            // shutdown only stops new tasks; the submitted sync still runs to the end.
            singleThreadExecutor.shutdown();

            if (!UserPreferencesManager.getInstance().getPrefIsPrivacyConfirm()) {
                PrivacyStatementDialogFragment dialogFragment = PrivacyStatementDialogFragment.newInstance(2, R.style.PrivacyStatementDialog);
                dialogFragment.setConfirmButtonOnclickListener(view -> dialogFragment.dismiss());
                dialogFragment.show(getSupportFragmentManager(), "KollectDialogFragment");

                // The loader restart, the agreement log and the expiry check wait until the
                // privacy dialog is dismissed, so they run only after the user has seen the
                // statement.
                dialogFragment.setOnDismissListener(dialogInterface -> {
                    LoaderManager.getInstance(this).restartLoader(2, null, this);

                    // Send priavcy statement agreement log
                    String X_CSRF_TOKEN = "";
                    String X_AUTH_TOKEN = "";

                    UserPreferencesManager.MissionToken token = UserPreferencesManager.getInstance().getMissionAuthToken(SystemManager.getInstance().getCurrentUser());

                    // With no saved mission token, both headers are sent as empty strings instead
                    // of being skipped.
                    if(token != null) {
                        X_CSRF_TOKEN = token.getX_CSRF_TOKEN();
                        X_AUTH_TOKEN = token.getX_AUTH_TOKEN();
                    }

                    String sessionId = UserPreferencesManager.getInstance().getSessionId();
                    PrivacyStatementConfirmLogRequestParam requestParam = new PrivacyStatementConfirmLogRequestParam(X_CSRF_TOKEN, X_AUTH_TOKEN, sessionId);
                    SyncDataLogic.getInstance().sendPrivacyStatementConfirmLog(requestParam);

                    // Check if BookSet will be expired
                    ExecutorService singleThreadExecutor2 = Executors.newSingleThreadExecutor();
                    singleThreadExecutor2.submit(this::checkIfExpired);
                    singleThreadExecutor2.shutdown();
                });
            } else {
                // Same steps as on dialog dismiss, minus the agreement log, for users who have
                // already confirmed.
                LoaderManager.getInstance(this).restartLoader(2, null, this);

                // Check if BookSet will be expired
                ExecutorService singleThreadExecutor3 = Executors.newSingleThreadExecutor();
                singleThreadExecutor3.submit(this::checkIfExpired);
                singleThreadExecutor3.shutdown();
            }

        } else {
            // On logout, AR bookcase files and the stored AR bookcase, book list and guided-tour
            // data are cleared.
            BusProvider.getInstance().post(new NotifyHamikoCloseEvent());

            // 清除 AR 資料
            FileUtil.clearFolder(BookManager.getInstance().getLBSARBookcaseDir());
            UserPreferencesManager.getInstance().setPrefLbsArBookcase("");
            UserPreferencesManager.getInstance().setPrefLbsArBookList("");
            UserPreferencesManager.getInstance().saveDataArGuidedTour(null, null, null);
        }

        if(playerManager != null && playerManager.isRunning())
            playerManager.stopPlayer();

        // Do Preferred package action - (Default Action for default package download or area package moving)
        if(PersonalLogic.getInstance().isLogin() && !PersonalLogic.getInstance().hasDefaultPackage()) {

        } else {
            String pkgId = BookShelfLogic.getInstance().getDefaultPackage().first;
            SyncDataLogic.getInstance().getBookListV5(pkgId, "11H000", "-1");
        }

        refreshPkgListCurrentId();

        LoaderManager.getInstance(this).restartLoader(0, null, this);

        checkIsLogin();

        if(mHandler != null)
            mHandler.post(() -> {
                if (mHeaderFragment != null)
                    mHeaderFragment.setBuyBookBtn();

                // -1 is passed as the previous state when there is no footer; the view is always
                // switched to position 1 after a login change.
                int preState = -1;
                int newState = 1;

                if (mFooterFragment != null) {
                    preState = mFooterFragment.getCurrentPosition();
                    mFooterFragment.setCurrentPosition(newState);
                    mFooterFragment.refreshBtn(newState);
                }

                changeShelf(preState, newState, null, null);

                HBApplication.setFirebaseUserID();
            });

        Fragment fragment = getCurrentContentFragment();
        // Only the main page refreshes Hamiko here; other content fragments are left unchanged.
        if(fragment instanceof MainPageFragmentV5)
            ((MainPageFragmentV5)fragment).refreshHamiko();
    }

    @Override
    protected void onStart() {
        super.onStart();

        if(UserPreferencesManager.getInstance().getPrefSupportViveGlasses()) {
            if(SystemManager.checkGlassesPermissions(this)) {
                // The flag keeps the glasses connection from being set up twice across repeated
                // starts; it is cleared only when the permission check fails, so a later start
                // with permission granted sets it up again.
                if(!isViveGlassesSdkInitialized) {
                    Log.i("MainActivityV5", "onStart() \u6b0a\u9650\u67e5\u6838\u901a\u904e\uff0c\u57f7\u884c\u9996\u5ea6\u773c\u93e1\u9023\u7dda\u90e8\u7f72...");
                    // Stores whether initialisation succeeded, so a failed attempt is retried on
                    // the next onStart.
                    isViveGlassesSdkInitialized = initViveGlassesConnection();
                } else {
                    Log.d("MainActivityV5", "onStart() \u6aa2\u67e5\uff1a\u773c\u93e1\u901a\u9053\u5df2\u5728\u80cc\u666f\u5e38\u99d0\uff0c\u7565\u904e\u91cd\u8907\u555f\u52d5\u3002");
                }
            } else {
                // 權限未通過，解除眼鏡監聽
                isViveGlassesSdkInitialized = false;
                ViveGlassesKitManager viveGlassesKitManager = ViveGlassesKitManager.getInstance();
                if(viveGlassesKitManager != null)
                    viveGlassesKitManager.setViveGlassListener(null);
            }
        }

        IntentFilter filter = new IntentFilter("android.bluetooth.adapter.action.STATE_CHANGED");
        // Registered on every onStart; every start needs a matching unregister, or registering the
        // same receiver again leaks it.
        registerReceiver(mBluetoothStateReceiver, filter);

        if(mFooterFragment != null && mFooterFragment.getListener() != null) {
            if(MemoryLog.getInstance(this) != null)
                MemoryLog.getInstance(this).start();

            if(UserPreferencesManager.getInstance().isNeedToCheckPISReadingReport())
                SyncDataLogic.getInstance().checkPISReadReportByDate();
            else
                UserPreferencesManager.getInstance().setNeedToCheckPISReadingReport();
        } else {
            // 畫面狀態不完整，直接結束程式
            finishAndRemoveTask();
            // Reached when the footer or its listener is missing, meaning the screen state is
            // incomplete; the task is removed first and then the whole process is killed so a
            // half-built activity is never shown or restored.
            android.os.Process.killProcess(android.os.Process.myPid());
        }

        // Registered on every onStart with a direct-run executor, so layout changes reach
        // layoutInfoListener on the calling thread; any matching removal must pair with this call,
        // or listeners stack up across start/stop cycles.
        windowInfoTracker.addWindowLayoutInfoListener(this, Runnable::run, layoutInfoListener);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        if(activityManager != null) {
            List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = activityManager.getRunningAppProcesses();
            if(runningAppProcesses != null && !runningAppProcesses.isEmpty()) {
                // 閱讀器程序仍在執行時不做背景更新
                String readerProcessName = getPackageName() + ".reader";
                for(ActivityManager.RunningAppProcessInfo processInfo : runningAppProcesses) {
                    // While the separate ".reader" process is alive, the background refresh below
                    // is skipped entirely and only notification 0 is cleared.
                    if(readerProcessName.equals(processInfo.processName)) {
                        SyncDataLogic.getInstance().cancelNotification(this, 0);
                        return;
                    }
                }
            }
        }

        SystemManager.dbgLog(TAG, "Main \u5077\u66f4\u65b0!");
        // Background refresh on return from another screen: restart loader 1 and resync book list,
        // last-read positions and notes for the current user, then clear notification 0.
        SyncDataLogic.getInstance().sendMissionRequest(true);
        LoaderManager.getInstance(this).restartLoader(1, null, this);
        SyncDataLogic.getInstance().syncBookList(false);
        SyncNotesLogic.getInstance().postUserBookLastReadNSyncId(SystemManager.getInstance().getCurrentUser(), false);
        SyncNotesLogic.getInstance().getBookLastReadRequest(SystemManager.getInstance().getCurrentUser());
        SyncNotesLogic.getInstance().syncUserNotes(SystemManager.getInstance().getCurrentUser(), true);
        SyncDataLogic.getInstance().cancelNotification(this, 0);
    }

    @Override
    protected void onResume() {

        if(mIsOnPause){
            mFamilyCheckTimerTask.cancel();
            mFamilyCheckTimer.cancel();
            mFamilyCheckTimer = new Timer();
            mFamilyCheckTimerTask = new FamilyCheckTimerTask();
            mFamilyCheckTimer.schedule(mFamilyCheckTimerTask, 500, 600000); // 每10分鐘檢查一次家庭帳號
            if (getCurrentContentFragment() instanceof MainPageFragmentV5) {
                mHandler.postDelayed(() -> BusProvider.getInstance().post(new NotifyCategoryExitEvent()), 500);
            }
            if(StaticResource.syncDataAfterRedemption.get()) {
                StaticResource.syncDataAfterRedemption.set(false);
                BusProvider.getInstance().post(new NotifySyncDateAfterRedemptionEvent());
            }
        }


        mIsOnPause = false;
        HBApplication.getNetworkConnectivity();
        CollectArticleLogic.getInstance().registerCollectArticleListener(collectListener);
        boolean readerOnOffStatus = PersonalLogic.getInstance().getReaderOnOffStatus();
        boolean isReaderServiceRunning = false;
        final ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

        ActivityManager.RunningAppProcessInfo reader = null;
        if(manager!=null) {
            final List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
            if (null!=processes && !processes.isEmpty()) {
                final String packageNameOfReader = this.getPackageName() + ".reader";
                for (ActivityManager.RunningAppProcessInfo proc : processes) {
                    if (!packageNameOfReader.equals(proc.processName)) continue;
                    isReaderServiceRunning = true;
                    reader = proc;
                    break;
                }
            }
        }
        if(!isReaderServiceRunning){
            setReaderOpenedType();
            BookLogManager.getInstance().insertAppStartLog(this);
        }

        checkIsLogin();
        super.onResume();
        checkAppStoreScored();

        if (UserPreferencesManager.getInstance().getSessionIsFail()) {
            if (PersonalLogic.getInstance().isExperience()) {
                //體驗帳號　倒數計時結束
                if(playerManager!=null){
                    if (playerManager.isRunning()) {
                        playerManager.stopPlayer();
                    }
                }
                ResultCodeReciver.showExperienceDoneDialog(this);
            } else {
                ResultCodeReciver.showLogoutDialog(this);
            }
            UserPreferencesManager.getInstance().setSessionFail(false);
        }

        if (PersonalLogic.getInstance().isLogin() && PersonalLogic.getInstance().isExperience()) {
            doExperienceCountDown();
        }



        final String readerToOpenBookId = UserPreferencesManager.getInstance().getReaderToOpenBookId();
        String readerIsOpenCollectedArticleId = UserPreferencesManager.getInstance().getReaderIsOpenCollectedArticleId();
        int openBookDelay = 0;
        if(readerToOpenBookId==null && readerIsOpenCollectedArticleId==null){
            openBookDelay = 300;
        }
        final ActivityManager.RunningAppProcessInfo reader0 = reader;
        Handler handler = new Handler();
        handler.postDelayed(() -> {
                if(null!=reader0 && !readerOnOffStatus ) {

                    android.os.Process.killProcess(reader0.pid);

                    PersonalLogic.getInstance().updateReaderOnOffStatus(false);
                    if(null!=readerToOpenBookId){
                        BookLogic.getInstance().openBook(readerToOpenBookId, BookLogic.BookSelfType.Reader, MainActivityV5.this);
                    }else if(null!=readerIsOpenCollectedArticleId){

                        boolean isTry = false;

                        if(PersonalLogic.getInstance().isLogin() && !PersonalLogic.getInstance().isTrialUser()) { //不是登入 或是 體驗 走試讀 其餘走一般模式
                            isTry = true;
                        }

                        CollectArticleLogic.getInstance().openCollectedArticleByReader(readerIsOpenCollectedArticleId, MainActivityV5.this, isTry);
                    }else {
                        DownloadLogic.getInstance().startDownloadTask();
                        SystemManager.dbgLog(TAG, "onResume startDownloadTask");
                    }
                }
                UserPreferencesManager.getInstance().setReaderIsOpenCollectedArticleInfo(-1, null);
                UserPreferencesManager.getInstance().clearReaderToOpenBookId();

                if(UserPreferencesManager.getInstance().getReaderIsOpen()){
                    final String bookId = UserPreferencesManager.getInstance().getReaderIsOpenBookId();
                    DownloadLogic.getInstance().cancelStreaming(SystemManager.getInstance().getCurrentUser(), bookId);
                    SystemManager.dbgLog(TAG, "onResume cancelStreaming bookId=" + bookId);
                }
                UserPreferencesManager.getInstance().setReaderIsClose();
         }, openBookDelay);




        // 初始上次應用程式前景啟動的時間  計算時數使用
        if(UserPreferencesManager.getInstance().getAppOnFocusTime()==0){
            UserPreferencesManager.getInstance().setAppOnFocusTime(System.currentTimeMillis());
        }

        SyncNotesLogic.getInstance().executeGetBookTuYaNotYetDownloadImages(SystemManager.getInstance().getCurrentUser());

        if (hasSubscribeOperation) {
            hasSubscribeOperation = false;
            Fragment contentFragment = getCurrentContentFragment();
            if(contentFragment instanceof MainPageFragmentV5){
                ((MainPageFragmentV5) contentFragment).updateBookShelfStatus();
            }
        }


        // 世界書店日 通知顯示與處理
        boolean isWorldBooksNotifyDialogNeedShow = false;
        String worldBookDiaVersion = UserPreferencesManager.getInstance().getNotificationDiaVersion();
        String worldBookDiaStartTime = UserPreferencesManager.getInstance().getNotificationDiaStartTime();
        String worldBookDiaEndTime = UserPreferencesManager.getInstance().getNotificationDiaEndTime();
        boolean isWorldBooksNotifyDialogShowed = UserPreferencesManager.getInstance().getNotificationDiaIsShowDialog();
        if(null!=worldBookDiaVersion && !worldBookDiaVersion.isEmpty() && !worldBookDiaVersion.equalsIgnoreCase("00") &&
                null!=worldBookDiaStartTime && !worldBookDiaStartTime.isEmpty() && null!=worldBookDiaEndTime && !worldBookDiaEndTime.isEmpty()) {
            long nowDateTime = System.currentTimeMillis();
            if((Long.parseLong(worldBookDiaStartTime)*1000) < nowDateTime && (Long.parseLong(worldBookDiaEndTime)*1000) > nowDateTime){
                    isWorldBooksNotifyDialogNeedShow = true;
            }
        }


        if(!isWorldBooksNotifyDialogShowed && isWorldBooksNotifyDialogNeedShow) {
            UserPreferencesManager.getInstance().setNotificationDiaIsShowDialog(true);
            String notifyNoteUser = UserPreferencesManager.getInstance().getNotificationDiaDialogNoteForUser();
            String notifyNoteGuest = UserPreferencesManager.getInstance().getNotificationDiaDialogNoteForGuest();
            String notifyDialogClick = UserPreferencesManager.getInstance().getNotificationDiaDialogClick();
            boolean isNotifyUser = PersonalLogic.getInstance().isTrialUser();
            boolean isNotifyLogin = !isNotifyUser;
            KollectDialogFragment kollectFragment = KollectDialogFragment.newInstance(KollectDialogFragment.STYLE_NO_FRAME, R.style.KollectDialog);
            kollectFragment.setTitle(isNotifyUser ? notifyNoteGuest : notifyNoteUser);
            kollectFragment.setLeftButton(getString(R.string.world_book_day_notify_dialog_left_btn), (v) -> {
                kollectFragment.dismiss();
                if(!isNotifyLogin) {
                    mHandler.post(() -> {
                        mFooterFragment.setCurrentPosition(4);
                        mFooterFragment.refreshBtn(4);
                        changeShelf(-1, 4, null, null);
                    });
                }
            });
            kollectFragment.setRightButton(getString(R.string.world_book_day_notify_dialog_right_btn), (v) -> {
                kollectFragment.dismiss();
                if(isNotifyLogin) {
                    if (notifyDialogClick.equalsIgnoreCase("0")) {
                        mHandler.post(() -> {
                            BookShelfLogic.getInstance().checkGPSForWorldBookDay(this, null);
                            mFooterFragment.setCurrentPosition(4);
                            mFooterFragment.refreshBtn(4);
                            changeShelf(-1, 4, null, null);
                        });
                    } else if (notifyDialogClick.equalsIgnoreCase("1")) {
                        mHandler.post(() -> {
                            mFooterFragment.setCurrentPosition(5);
                            mFooterFragment.refreshBtn(5);
                            changeShelf(-1, 5, null, null);
                        });
                    } else if (notifyDialogClick.equalsIgnoreCase("2")) {
                        mHandler.post(() -> {
                            mFooterFragment.setCurrentPosition(4);
                            mFooterFragment.refreshBtn(4);
                            changeShelf(-1, 4, null, null);
                        });
                    }
                } else {
                    if(PersonalLogic.getInstance().isLogin()){
                        final String user = SystemManager.getInstance().getCurrentUser();
                        DownloadLogic.getInstance().cancelAllDownloadQueue(user);
                        PersonalLogic.getInstance().logout();
                    }
                    BookShelfLogic.getInstance().performLBSLogin(this, "", null);
                }
            });
            kollectFragment.show( getSupportFragmentManager(), "KollectDialogFragment" );
        } else {

        Intent intent = getIntent();

        if (intent != null) {
        String fcm = intent.getStringExtra("push");
        String fcm2 = intent.getStringExtra("notification_type");

        if (fcm != null && fcm.equals("notify_fcm_action")) {
            int customActionType = intent.getIntExtra("actionType", -1);
            String dropDownActionID = intent.getStringExtra("actionId");
            String omiaArticleId = intent.getStringExtra("extraId");
            String actionTime = intent.getStringExtra("actionTime");
            boolean isFcmActionHandled = false;

            if (customActionType != -1 && dropDownActionID != null && !dropDownActionID.isEmpty()
                    && (System.currentTimeMillis() - Long.parseLong(Objects.requireNonNull(actionTime)) <= 1000 * 60 * 60 * 6)) {
                if (customActionType == 0) {
                    isFcmActionHandled = true;
                    Log.d("###","onResume parse Intent & check push notification-----C11");
                    // Change to blog article
                    try {
                        int blogIndex = Integer.parseInt(dropDownActionID);
                        openBlogReader(blogIndex);
                        HBApplication.setFirebaseLogEvent(getString(R.string.category_fcm_blogid),
                                getString(R.string.action_notify_on), dropDownActionID, "");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (customActionType == 1) {
                    isFcmActionHandled = true;
                    // Open book info
                    Log.d("###","onResume parse Intent & check push notification-----C12");
                    Bundle bundle = new Bundle();
                    bundle.putString("openType", "openinfo");
                    bundle.putString("bookId", dropDownActionID);
                    serverOpenBook("fromFCM", bundle);
                    HBApplication.setFirebaseLogEvent(getString(R.string.category_fcm_bookid),
                            getString(R.string.action_notify_on), dropDownActionID, "");
                } else if (customActionType == 2) {
                    isFcmActionHandled = true;
                    // Open url
                    if (dropDownActionID.contains("www.hamibook.com.tw") ||
                            dropDownActionID.contains("hamibook.tw") ||
                            dropDownActionID.contains("omia.tw")) {
                        Intent urlIntent = new Intent();
                        urlIntent.setAction(android.content.Intent.ACTION_VIEW);
                        urlIntent.setData(Uri.parse(dropDownActionID));
                        startActivity(urlIntent);
                    } else {
                        openBlogReader(0, dropDownActionID);
                    }
                    HBApplication.setFirebaseLogEvent(getString(R.string.category_fcm_openurl),
                            getString(R.string.action_notify_on), dropDownActionID, "");
                } else if (customActionType == 3 && omiaArticleId != null && !omiaArticleId.isEmpty()) {
                    isFcmActionHandled = true;
                    // Open omia article
                    mHandler.post(() -> {
                        String userId = SystemManager.getInstance().getCurrentUser();
                        String articleURLString = BookShelfLogic.getInstance().getOMIAEventArticleURL(userId, dropDownActionID, omiaArticleId);
                        boolean isPaidUser = PersonalLogic.getInstance().isPaidUser(SystemManager.getInstance().getCurrentUser());
                        String subscribeStatus = Boolean.toString(isPaidUser);
                        String sessionKey = UserPreferencesManager.getInstance().getSessionId();
                        String authParameters = articleURLString.contains("?") ? "&sessionKey=" : "?sessionKey=";
                        authParameters += sessionKey + "&order=" + subscribeStatus;
                        if (!articleURLString.isEmpty()) {
                            _openBlogReader(omiaArticleId, dropDownActionID, articleURLString + authParameters, BlogArticleFragment.ArticleIntent.OMIA);
                        } else {
                            GetOMIAEventArticleRequestParam.OMIAEventArticleExtraParam extraParam = new GetOMIAEventArticleRequestParam.OMIAEventArticleExtraParam(1,
                                    new android.util.Pair<>(dropDownActionID, omiaArticleId));
                            GetOMIAEventArticleRequestParam requestParam = new GetOMIAEventArticleRequestParam(sessionKey, userId, isPaidUser, extraParam);
                            SyncDataLogic.getInstance().getOMIAEventArticle(requestParam);
                        }
                        HBApplication.setFirebaseLogEvent(getString(R.string.category_fcm_omia),
                                getString(R.string.action_notify_on), dropDownActionID + "_" + omiaArticleId, "");
                    });
                }
            }
            // 無法處理的推播動作改開推播訊息中心
            if (!isFcmActionHandled) {
                SyncDataLogic.getInstance().syncPushlist(true);
                mHandler.postDelayed(this::showPushMsgCenter, 300);
            }
        } else if (fcm != null && fcm.equals("notify_new_book")) {
            closeShelfCategoryList();
            removeAllCustomDialogs();
            removeAllDialogFragments();
            removeAllFragmentsFromBackStack();
            SyncDataLogic.getInstance().syncPushlist(true);
            mHandler.postDelayed(this::showPushMsgCenter, 300);
        } else if (intent.getStringExtra("blog_id") != null) {
            closeShelfCategoryList();
            removeAllCustomDialogs();
            removeAllDialogFragments();
            removeAllFragmentsFromBackStack();
            String blogId = intent.getStringExtra("blog_id");
            if (blogId != null && TextUtils.isDigitsOnly(blogId)) {
                try {
                    int blogIndex = Integer.parseInt(blogId);
                    openBlogReader(blogIndex);
                    HBApplication.setFirebaseLogEvent(getString(R.string.category_fcm_blogid),
                            getString(R.string.action_notify_on), blogId, "");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (intent.getStringExtra("book_id") != null) {
            String bookId = intent.getStringExtra("book_id");
            if (bookId != null && !bookId.isEmpty()) {
                Bundle bundle = new Bundle();
                bundle.putString("openType", "openinfo");
                bundle.putString("bookId", bookId);
                serverOpenBook("fromFCM", bundle);
                HBApplication.setFirebaseLogEvent(getString(R.string.category_fcm_bookid),
                        getString(R.string.action_notify_on), bookId, "");
            }
        } else if (intent.getStringExtra("open_url") != null) {
            String url = intent.getStringExtra("open_url");
            if (url != null && !url.isEmpty()) {
                if (url.contains("www.hamibook.com.tw") ||
                        url.contains("hamibook.tw") ||
                        url.contains("omia.tw")) {
                    Intent urlIntent = new Intent();
                    urlIntent.setAction(android.content.Intent.ACTION_VIEW);
                    urlIntent.setData(Uri.parse(url));
                    startActivity(urlIntent);
                } else {
                    openBlogReader(0, url);
                }
                HBApplication.setFirebaseLogEvent(getString(R.string.category_fcm_openurl),
                        getString(R.string.action_notify_on), url, "");
            }
        } else if (intent.getStringExtra("omia_id") != null) {
            String id = intent.getStringExtra("omia_id");
            String article = intent.getStringExtra("omia_article");
            if (id != null && !id.isEmpty() && article != null && !article.isEmpty()) {

                mHandler.post(() -> {
                    String userId = SystemManager.getInstance().getCurrentUser();
                    String articleURLString = BookShelfLogic.getInstance().getOMIAEventArticleURL(userId, id, article);
                    boolean isPaidUser = PersonalLogic.getInstance().isPaidUser(SystemManager.getInstance().getCurrentUser());
                    String subscribeStatus = Boolean.toString(isPaidUser);
                    String sessionKey = UserPreferencesManager.getInstance().getSessionId();
                    String authParameters = articleURLString.contains("?") ? "&sessionKey=" : "?sessionKey=";
                    authParameters += sessionKey + "&order=" + subscribeStatus;
                    if (!articleURLString.isEmpty()) {
                        _openBlogReader(article, id, articleURLString + authParameters, BlogArticleFragment.ArticleIntent.OMIA);
                    } else {
                        GetOMIAEventArticleRequestParam.OMIAEventArticleExtraParam extraParam = new GetOMIAEventArticleRequestParam.OMIAEventArticleExtraParam(1,
                                new android.util.Pair<>(id, article));
                        GetOMIAEventArticleRequestParam requestParam = new GetOMIAEventArticleRequestParam(sessionKey, userId, isPaidUser, extraParam);
                        SyncDataLogic.getInstance().getOMIAEventArticle(requestParam);
                    }
                    HBApplication.setFirebaseLogEvent(getString(R.string.category_fcm_omia),
                            getString(R.string.action_notify_on), id + "_" + article, "");
                });
            }
        } else if (fcm2 != null) {
            closeShelfCategoryList();
            removeAllCustomDialogs();
            removeAllDialogFragments();
            removeAllFragmentsFromBackStack();
            try {
                int notificationType = Integer.parseInt(fcm2);
                notificationChangeShelf(notificationType);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        /**
         * 處理完fcm,關掉
         * 否則在背景一直按進入頁面會一直執行被終止的"SyncDataLogic.getInstance().syncPushlist(true);"
         * Push notification is handled and removed from intent
         */
        intent.removeExtra("updateFail");
        intent.removeExtra("push");
        intent.removeExtra("notification_type");
        intent.removeExtra("message");
        intent.removeExtra("pid");
        intent.removeExtra("blog_id");
        intent.removeExtra("book_id");
        intent.removeExtra("open_url");
        intent.removeExtra("actionType");
        intent.removeExtra("actionId");
        intent.removeExtra("actionTime");
        intent.removeExtra("omia_id");
        intent.removeExtra("omia_article");
        }
        } //世界書店日 Dialog 顯示
        if(!readerOnOffStatus && playerManager !=null) {
            if (playerManager.isRunning()) {
                buildAudioNotification(playerManager.isPlaying() ? "action_audio_book_pause" : "action_audio_book_play");
            }
        }

        SyncDataLogic.getInstance().syncLog();

        //Reader Timer Task
        final ExecutorService singleThreadExecutor = Executors.newSingleThreadExecutor();
        final boolean isReaderServiceRunning0 = isReaderServiceRunning;


        singleThreadExecutor.submit(()->{

             int readerType = getReaderOpenedType();



            mHandler.postDelayed(()->{
                if(isReaderServiceRunning0){

                   if(readerType!=-1) {
                       Intent readerIntent = new Intent();
                       switch (readerType) {
                           case 0:
                               readerIntent.setClass(this, NewEpubReaderActivity.class);
                               break;

                           case 1:
                               readerIntent.setClass(this, NewEPub3ReaderActivity.class);
                               break;

                           case 2:
                               readerIntent.setClass(this, NewPurePdfActivity.class);
                               break;
                       }

                       readerIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
                       startActivity(readerIntent);
                       return;
                   }

                    Map<String, String> hamikoOpenedType = getHamikoOpenedType();
                    setHamikoOpenedType("", "", "");
                    String bookId = hamikoOpenedType.get("bookId");
                    String categoryId = hamikoOpenedType.get("categoryId");
                    String blogId = hamikoOpenedType.get("blogId");

                    if (bookId != null && !bookId.isEmpty() && (categoryId == null || categoryId.isEmpty()) && (blogId == null || blogId.isEmpty())) {
                        // Open book info
                        Bundle bundle = new Bundle();
                        bundle.putString("openType", "openinfo");
                        bundle.putString("bookId", bookId);
                        serverOpenBook("Hamiko", bundle);
                    } else if (bookId != null && !bookId.isEmpty() && categoryId != null && !categoryId.isEmpty() && (blogId == null || blogId.isEmpty())) {
                        // Open book audio
                        Bundle bundle = new Bundle();
                        bundle.putString("categoryId", categoryId);
                        bundle.putString("bookId", bookId);
                        serverOpenAudioBook("Hamiko", bundle);
                    } else if ((bookId == null || bookId.isEmpty()) && (categoryId == null || categoryId.isEmpty()) && blogId != null && !blogId.isEmpty()) {
                        // Open blog
                        Bundle bundle = new Bundle();
                        bundle.putString("blogId", blogId);
                        serverOpenBlog("Hamiko", bundle);
                    }

                }
            }, 400);

        });


        singleThreadExecutor.shutdown();


    }

    private int getReaderOpenedType() {
        String userId = SystemManager.getInstance().getCurrentUser();
        int defNum = -1;
        // The key is the user id followed by "readerOpenedType". It returns -1 when nothing is
        // stored.
        return KVStore.getInt(HBApplication.getAppContext(), userId + "readerOpenedType", defNum);
    }

    private void setReaderOpenedType() {
        String userId = SystemManager.getInstance().getCurrentUser();
        // This writes -1 for this user through putIntMemory, which is the same value
        // getReaderOpenedType returns when nothing is stored.
        KVStore.putIntMemory(HBApplication.getAppContext(), userId + "readerOpenedType", Integer.parseInt("-1"));
    }

    private void setHamikoOpenedType(String bookId, String categoryId, String articleId) {

        Preference p = new Preference();
        p.name = "hamikoOpenedType";
        p.userId = SystemManager.getInstance().getCurrentUser();
        p.data_1 = bookId;
        p.data_2 = categoryId;
        p.data_3 = articleId;

        ArrayList<Preference> listPreferences = new ArrayList<>();
        listPreferences.add(p);
        BookDBManager.getInst().updatePreference(listPreferences);
    }

    /**
     * Only the fields that are not null are put in the map. Callers must handle a missing
     * "bookId", "categoryId" or "blogId". data_3 is read under the key "blogId".
     */
    private Map<String, String> getHamikoOpenedType() {
        Preference p = PersonalLogic.getInstance().getPreferenceByUser("hamikoOpenedType");
        Map<String, String> map = new HashMap<>();
        if (p != null && p.data_1 != null) {
            map.put("bookId", p.data_1);
        }
        if (p != null && p.data_2 != null) {
            map.put("categoryId", p.data_2);
        }
        if (p != null && p.data_3 != null) {
            map.put("blogId", p.data_3);
        }

        return map;
    }

    @Override
    protected void onPause() {
        mIsOnPause = true;
        super.onPause();

        CollectArticleLogic.getInstance().unRegisterCollectArticleListener(collectListener);
    }

    @Override
    protected void onStop() {
        windowInfoTracker.removeWindowLayoutInfoListener(layoutInfoListener);

        //=== 切換到背景時重置用戶狀態 ===
        // 判斷是否為結束 app
        boolean isFocus = true;
        // A process named "<package>.reader" counts as the app still being in use, so the
        // focus-time reset and the sync below are skipped while it runs.
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcessInfos = manager.getRunningAppProcesses();
        if (appProcessInfos != null && !appProcessInfos.isEmpty()) {
            String appPackageName = getPackageName();
            for (ActivityManager.RunningAppProcessInfo processInfo : appProcessInfos) {
                if ((appPackageName + ".reader").equals(processInfo.processName)) {
                    isFocus = false;
                    break;
                }
            }
        }
        // This runs only when no reader process was found. The stored focus time is logged and
        // then cleared to 0, so the same span is not counted again on the next stop.
        if (isFocus) {
            //閱讀計時器，當使用者按回home
            long reduceTime = UserPreferencesManager.getInstance().getAppOnFocusTime();
            if (reduceTime > 0) {
                BookLogManager.getInstance().saveAppOutFocus(reduceTime);
            }
            UserPreferencesManager.getInstance().setAppOnFocusTime(0);

            // All three sync calls use the user who is current at stop time.
            SyncNotesLogic.getInstance().postUserBookLastReadNSyncId(SystemManager.getInstance().getCurrentUser(), false);
            SyncNotesLogic.getInstance().getBookLastReadRequest(SystemManager.getInstance().getCurrentUser());
            SyncNotesLogic.getInstance().syncUserNotes(SystemManager.getInstance().getCurrentUser(), false);
        }

        //註銷藍牙接收器並清理資源
        try {
            // This receiver may already be gone. Unregistering it a second time throws
            // IllegalArgumentException, which is caught here so onStop still finishes.
            unregisterReceiver(mBluetoothStateReceiver);
        } catch (IllegalArgumentException e) {
            // 如果接收器已經被註銷，會拋出異常，這裡捕獲並記錄
            Log.e("MainActivityV5", "解除藍牙接收器異常: " + e.getMessage());
        }
        isViveGlassesSdkInitialized = false;
        // 取得 KitManager 實例
        ViveGlassesKitManager vgkMgr = ViveGlassesKitManager.getInstance();
        // getInstance may return null. The listener is cleared so the kit no longer calls into a
        // stopped activity.
        if (vgkMgr != null) {
            vgkMgr.setViveGlassListener(null);
        }

        // The notification scheduling below runs after super.onStop and does not depend on
        // activity state.
        super.onStop();
        //---- 推播 ----
        boolean isDiscount = UserPreferencesManager.getInstance().getIsNotifyDiscount();
        if (isDiscount) {
            setDiscountNotify();
        }

        boolean isNotified = UserPreferencesManager.getInstance().getNotificationDiaIsNotified();
        String version = UserPreferencesManager.getInstance().getNotificationDiaVersion();
        // The version "00" disables this notification. The comparison ignores case.
        if (!isNotified && !version.equalsIgnoreCase("00")) {
            setWorldBookDayNotify();
        }
    }

    @Override
    protected void onDestroy() {
        SystemManager.dbgLog("ActivityState", TAG + " onDestroy");

        // This cancels the timer unconditionally, so mFamilyCheckTimer must be non-null by the
        // time the activity is destroyed.
        mFamilyCheckTimer.cancel();

        // The flag guards against unregistering from the bus twice. That bus throws when an object
        // that is not registered is unregistered.
        if (isOTTORegistered) {
            isOTTORegistered = false;
            BusProvider.getInstance().unregister(mEventBusProxy);
            mEventBusProxy = null;
        }

        if (resultCodeReciver != null) {
            resultCodeReciver.unregisterReceiver();
        }

        if (mDownloadBroadcastReceiver != null) {
            unregisterReceiver(mDownloadBroadcastReceiver);
        }

        if (screenshotObserver != null) {
            this.getContentResolver().unregisterContentObserver(screenshotObserver);
        }

        if (MemoryLog.getInstance(this) != null) {
            MemoryLog.getInstance(this).stopMonitorLog();
        }

        if (systemTts != null) {
            systemTts.stop();
            systemTts.shutdown();
        }

        super.onDestroy();

        isViveGlassesSdkInitialized = false;
        // 取得 KitManager 實例
        ViveGlassesKitManager vgkMgr = ViveGlassesKitManager.getInstance();
        if (vgkMgr != null) {
            vgkMgr.setViveGlassListener(null);
        }

        // The process is killed only after super.onDestroy and all the cleanup above have run.
        // Anything placed after this call never executes.
        if (isKillProcessAfterOnDestroy) {
            LogUtil.i(TAG, "kill process:" + Process.myPid());
            Process.killProcess(Process.myPid());
        }
    }

    @Override
    public void finish() {
        // Leaving the activity resets the last shelf category to "0", "-1" before finishing.
        UserPreferencesManager.getInstance().setBookShelfLastSelectedCategory("0", "-1");
        //閱讀計時器，當使用者按回home
        long reduceTime = UserPreferencesManager.getInstance().getAppOnFocusTime();
        // This repeats the focus-time flush from onStop, because finish can come before onStop.
        // Resetting the time to 0 keeps the second pass from logging it twice.
        if (reduceTime > 0) {
            BookLogManager.getInstance().saveAppOutFocus(reduceTime);
        }
        UserPreferencesManager.getInstance().setAppOnFocusTime(0);

        BookLogManager.getInstance().saveLastMyDocLog();


        if (UserPreferencesManager.getInstance().getIsNotifyUnread()) {
            setUnreadBookNotify();
        }

        // This is cleared so the splash runs again on the next launch.
        BookShelfLogic.isRunSplash = false;
        super.finish();
    }

    /**
     * Notification id 3 is cancelled first, so repeated stops leave at most one pending
     * notification.
     */
    private void setWorldBookDayNotify() {
        /*取消通知*/
        SyncDataLogic.getInstance().cancelNotification(this, 3);

        /*設定通知*/
        String stime = UserPreferencesManager.getInstance().getNotificationDiaStartTime();
        if (stime != null && !stime.isEmpty()) {
            Long time = System.currentTimeMillis();
            // The stored start time is in seconds, so it is multiplied by 1000 to compare with
            // currentTimeMillis. For example, a stime of 2000 at a now of 1,500,000 ms gives a
            // delay of 2,000,000 − 1,500,000 = 500,000 ms.
            Long withOut = Long.parseLong(stime);
            withOut *= 1000;
            time = withOut - time;

            // A start time that is now or in the past schedules nothing.
            if (time > 0) {
                String title = UserPreferencesManager.getInstance().getNotificationDiaPushTitle();
                String msg = UserPreferencesManager.getInstance().getNotificationDiaPushNote();
                SyncDataLogic.getInstance().scheduleNotification(this, 3, time, title, msg);
            }
        }
    }

    private void setUnreadBookNotify() {
        /*一定時間後更新書櫃*/
        SyncDataLogic.getInstance().cancelNotification(this, 1);
        String title = null;
        String msg = null;
        // 259200000 ms = 3 × 86,400,000, so the delay is 3 days. Cancelling id 1 first keeps a
        // single pending reminder.
        long time = 259200000L;
        SyncDataLogic.getInstance().scheduleNotification(this, 1, time, title, msg);
    }

    private void setDiscountNotify() {
        //促銷推播
        String msg = UserPreferencesManager.getInstance().getPrefNotificationPushword();
        if (msg.isEmpty()) {
            msg = getString(R.string.notify_message_discount_default_content);
        }

        // 通知天數從偏好或設定取得
        String title = getString(R.string.notify_message_discount_title);
        // The default delay is notificationDay days in milliseconds. For example, 2 days gives
        // 172,800,000 ms.
        Long time = UserPreferencesManager.getInstance().getNotificationDay() * 86400000L;
        long notifyDay = UserPreferencesManager.getInstance().getNotificationDay();
        if (!PersonalLogic.getInstance().isTrialUser()) {
            String expiredTime = PersonalLogic.getInstance().getEndDateForRentPackage();
            if (!expiredTime.isEmpty()) {
                // The end date is in epoch seconds, so the current time is divided down to seconds
                // as well.
                Long locaTime = System.currentTimeMillis() / 1000;
                // parseInt throws NumberFormatException on a non-numeric value or a value above
                // Integer.MAX_VALUE.
                long withOut = Integer.parseInt(expiredTime);
                Long diff = withOut - locaTime;
                // For example, notifyDay = 3 and 10 days remaining (diff = 864,000 s) gives (3 +
                // (10 + 3)) × 86,400,000 = 16 days in ms. Integer division drops any partial day.
                time = (notifyDay + (diff / 86400L + notifyDay)) * 86400000L;
            }
        }

        // This uses notification id 0, so the discount reminder stays apart from the unread
        // reminder (1) and the event reminder (3).
        SyncDataLogic.getInstance().scheduleNotification(this, 0, time, title, msg);
    }

    /**
     * This is the rating prompt flow. The first prompt comes 7 days after the saved time. After it
     * is declined, the save time is reset and a second prompt comes 30 days later. Once both flags
     * are true, the prompt never shows again.
     */
    private void checkAppStoreScored() {
        if (!PersonalLogic.getInstance().isLogin()) {
            return;
        }

        if (UserPreferencesManager.getInstance().getAppStoreScoreFirstIsScored() && UserPreferencesManager.getInstance().getAppStoreScoreLastIsScored()) {
            return;
        }

        // A save time of 0 means none has been recorded. The first check only starts the clock, so
        // no dialog shows on that call.
        if (UserPreferencesManager.getInstance().getAppStoreScoreSaveTime() == 0L) {
            UserPreferencesManager.getInstance().setAppStoreScoreSaveTime(System.currentTimeMillis());
            return;
        }

        if (!UserPreferencesManager.getInstance().getAppStoreScoreFirstIsScored()) {
            // The check time is in seconds, and 86400 seconds make one day. For example, 604,800 s
            // / 86400 = 7.0 days reaches the threshold.
            float time = getAppStoreScoreCheckTime() / 86400.0F;
            if (time >= 7.0F) {
                showAppStoreScoreDialog();
                return;
            }
        } else if (!UserPreferencesManager.getInstance().getAppStoreScoreLastIsScored()) {
            float time = getAppStoreScoreCheckTime() / 86400.0F;
            if (time >= 30.0F) {
                showAppStoreScoreDialog();
                return;
            }
        }
    }

    /**
     * This returns elapsed seconds since the saved time, as a float.
     */
    private float getAppStoreScoreCheckTime() {
        long saveTime = UserPreferencesManager.getInstance().getAppStoreScoreSaveTime();
        long currentTime = System.currentTimeMillis();
        float time = (float) (currentTime - saveTime) / 1000;
        return time;
    }

    private void showAppStoreScoreDialog() {
        // The non-null field blocks a second dialog while one is pending or showing. The dismiss
        // listener clears the field so the dialog can show again later.
        if (mAppStoreScoreDialog == null) {
            KollectDialogFragment tmp = KollectDialogFragment.newInstance(KollectDialogFragment.STYLE_NO_FRAME, R.style.KollectDialog);
            tmp.setTitle(getString(R.string.app_store_score_introduction));
            tmp.setLeftButton(getString(R.string.app_store_score_no_score), view -> {
                tmp.dismiss();
                BookLogManager.getInstance().saveAppStoreLog(getString(R.string.app_store_score_no_score));
                // On the first decline, the first flag is set and the clock is restarted, which
                // starts the 30-day wait for the second prompt. A later decline sets the last flag
                // and ends prompting.
                if (!UserPreferencesManager.getInstance().getAppStoreScoreFirstIsScored()) {
                    UserPreferencesManager.getInstance().setAppStoreScoreSaveTime(System.currentTimeMillis());
                    UserPreferencesManager.getInstance().setAppStoreScoreFirstIsScored(true);
                    return;
                }

                if (!UserPreferencesManager.getInstance().getAppStoreScoreLastIsScored()) {
                    UserPreferencesManager.getInstance().setAppStoreScoreLastIsScored(true);
                }
            });
            tmp.setRightButton(getString(R.string.app_store_score_go_score), view -> {
                tmp.dismiss();
                BookLogManager.getInstance().saveAppStoreLog(getString(R.string.app_store_score_go_score));
                //兩種都設定為true
                UserPreferencesManager.getInstance().setAppStoreScoreFirstIsScored(true);
                UserPreferencesManager.getInstance().setAppStoreScoreLastIsScored(true);

                // 跳轉 APP商店 (Google Play)
                String appPackageName = getPackageName();
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // NEW_TASK is added so the store opens in its own task.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setData(Uri.parse("market://details?id=" + appPackageName));
                    startActivity(intent);
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
                }
            });
            // The dialog cannot be cancelled, so it closes only through one of its two buttons,
            // each of which records a choice.
            tmp.setCancelable(false);

            // show is posted to mHandler, so the field below is set before the dialog shows.
            mHandler.post(() -> tmp.show(getSupportFragmentManager(), "KollectDialogFragment"));

            tmp.setOnDismissListener(dialog -> {
                dialog.dismiss();
                mAppStoreScoreDialog = null;
            });

            mAppStoreScoreDialog = tmp;
        }
    }

    public void showArticleLoadingView(String articleId, String userId, String bookId, boolean articleExist, BookLogic.BookSelfType bookType) {
        // This work runs on mHandler. The isAdded check keeps repeated calls from stacking a
        // second loading fragment.
        mHandler.post(() -> {
            if (loadingFragment != null && loadingFragment.isAdded()) {
                return;
            }

            // Refresh stays disabled while loading and is enabled again in
            // closeArticleLoadingView.
            setRefreshEnable(false);
            setRefreshSwipeEnable(false);
            loadingFragment = new ArticleLoadingFragment();
            Bundle bundle = new Bundle();
            bundle.putString("ARTICLE_ID", articleId);
            bundle.putString("USER_ID", userId);
            bundle.putString("BOOK_ID", bookId);
            bundle.putBoolean("ARTICLE_EXIST", articleExist);
            // The enum is passed by name. bookType must not be null, or name() throws inside the
            // posted task.
            bundle.putString("ARTICLE_BOOKSELFTYPE", bookType.name());
            loadingFragment.setArguments(bundle);
            loadingFragment.setListener(loadingListener);
            addFragment(loadingFragment);
        });
    }

    public void setArticleLoadingStatus(boolean isLoading) {
        mHandler.post(() -> {
            if (loadingFragment != null) {
                loadingFragment.setLoadingStatus(isLoading);
            }
        });
    }

    public void closeArticleLoadingView() {
        mHandler.post(() -> {
            if (loadingFragment != null && loadingFragment.isAdded()) {
                // The loading fragment is removed by popping the back stack. Refresh is enabled
                // again even when no loading fragment was present.
                getSupportFragmentManager().popBackStack();
                loadingFragment = null;
            }
            setRefreshSwipeEnable(true);
            setRefreshEnable(true);
        });
    }

    public boolean isArticleLoadingViewRunning() {
        return loadingFragment != null && loadingFragment.isAdded();
    }

    public void showToast(String msg) {
        final TipsDialogFragmentV5 tmp = TipsDialogFragmentV5.newInstance(R.style.KollectDialog);
        tmp.setMsg(msg);
        tmp.show(getSupportFragmentManager(), "");
    }

    private void showTransparentBgView(boolean isFullScreen) {
        mHandler.post(() -> {
            if (transparentBgView != null) {
                RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT);
                if (!isFullScreen) {
                    // When not full screen, the overlay starts below the header, so the header
                    // stays visible and usable.
                    rlp.addRule(RelativeLayout.BELOW, R.id.main_header_layout);
                }
                transparentBgView.setLayoutParams(rlp);
                transparentBgView.setVisibility(View.VISIBLE);
            }
        });
    }

    private void closeTransparentBgView() {
        mHandler.post(() -> {
            if (transparentBgView != null) {
                transparentBgView.setVisibility(View.GONE);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        LogUtil.d(TAG, "onActivityResult requestCode:" + requestCode);
        if (requestCode == ACTIVITY_REQUEST_CODE_FOR_DIALOGACTIVITY_COUPON) {
            return;
        } else if (requestCode == AUTH_NOTIFICATION_NONITER_SERVICE_REQUEST) {
            if (isNotificationListenerEnabled(this)) {
                toggleNotificationListenerService();
            }
        } else if (requestCode == ACTIVITY_REQUEST_CODE_FOR_DIALOGACTIVITY_IAP) {

        } else if (requestCode == ACTIVITY_REQUEST_CODE_FOR_IMPORT_BOOK) {
            if (resultCode == Activity.RESULT_OK) {
                if (intent != null) {
                    Uri uri = intent.getData();
                    ArrayList<Uri> uris = new ArrayList<>();
                    ClipData cd = intent.getClipData();
                    // When several files are picked, they arrive in ClipData. A single pick
                    // arrives only in getData, which can be null.
                    if (cd != null) {
                        for (int i = 0; i < cd.getItemCount(); i++) {
                            uris.add(cd.getItemAt(i).getUri());
                        }
                    } else {
                        uris.add(uri);
                    }
                    BookImportLogic.getInstance().startExecuteBookImport(SystemManager.getInstance().getCurrentUser(), uris);
                }
            }
        }
    }

    // GCM Registration ID==================================================
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            // versionCode is the integer version number, used to tell whether a registration token
            // belongs to the current version.
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    private String getRegistrationId(Context context) {
        String gcmToken = UserPreferencesManager.getInstance().getGCMToken();
        // An empty token means no registration exists, so callers get "" rather than null.
        if (gcmToken.isEmpty()) {
            LogUtil.i(TAG, "Registration not found.");
            return "";
        }
        // Check if app was updated; if so, the existing registration ID is not
        // returned since it is not guaranteed to work with the new app version.
        int registeredVersion = UserPreferencesManager.getInstance().getAppVersion();
        int currentVersion = getAppVersion(context);
        // The current version is saved before the comparison. A mismatch returns "" once, and a
        // later call with the same version returns the stored token.
        UserPreferencesManager.getInstance().saveAPPVersion(currentVersion);
        if (registeredVersion != currentVersion) {
            LogUtil.i(TAG, "App version changed.");
            return "";
        }
        return gcmToken;
    }


    /**
     * Handles back in a fixed priority order and returns after the first layer it closes, so one
     * press closes only one layer. Reordering these checks changes which overlay a single press
     * dismisses first.
     */
    private void onBackPress() {
        // While the import comment fragment is set, back is ignored here entirely, so none of the
        // layers below can be closed by back.
        if (mImportBookCommentFragment != null) {
            return;
        }

        if ((mShelfCategoryListFragment != null) && isShelfCategoryListOpen) {
            closeShelfCategoryList();
            return;
        }

        // The fragment tagged "HamikoFragment" takes over back handling only when it implements
        // OnBackPressedListener and is not hidden; a hidden instance falls through to the normal
        // checks below.
        Fragment HamikoFragment = getSupportFragmentManager().findFragmentByTag("HamikoFragment");
        if (HamikoFragment instanceof OnBackPressedListener &&
                !HamikoFragment.isHidden()) {

            // 處理Audio播放中文字不知道按哪一層返回的處理
            // 在播放中 有堆疊，且此頁面在前的話要解決他
            List<Fragment> mFragments = getSupportFragmentManager().getFragments();

            boolean mAudioTrackTextVisible = false;
            for (Fragment item : mFragments) {
                if (item instanceof AudioTrackTextFragment && item.isVisible()) {
                    mAudioTrackTextVisible = true;
                    break;
                }
            }
            if (mAudioTrackTextVisible) {
                getSupportFragmentManager().popBackStack();
                return;
            }

            boolean mAudioPlayerVisible = false; // player page
            for (Fragment item : mFragments) {
                if (item instanceof AudioPlayerFragment && item.isVisible()) {
                    mAudioPlayerVisible = true;
                    break;
                }
            }
            if (mAudioPlayerVisible) {
                getSupportFragmentManager().popBackStack();
                return;
            }

            boolean mAudioAlbumVisible = false; //album selection page
            for (Fragment item : mFragments) {
                if (item instanceof AudioAlbumFragment && item.isVisible()) {
                    mAudioAlbumVisible = true;
                    break;
                }
            }
            if (mAudioAlbumVisible) {
                getSupportFragmentManager().popBackStack();
                return;
            }

            ((OnBackPressedListener) HamikoFragment).onBackPressed();
            return;
        }

        // With an empty back stack, back first closes on-screen panels and modes; only when none
        // is open does it offer to leave the app.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            if ((header_list != null) && header_list.isShown()) {
                closeHeaderList(null);
                return;
            }

            if (isDownloadListShown()) {
                closeDownloadList();
                return;
            }

            if ((mShelfCategoryListLayout != null) && mShelfCategoryListLayout.isShown()) {
                closeShelfCategoryList();
                return;
            }

            if (isEditModeOn()) {
                closeEditView();
                return;
            }

            if (isFilterModeOn()) {
                closeFilterView();
                return;
            }

            if (isMainPageEditMenuOn()) {
                closeMainPageEditMenu();
                return;
            }

            // The search fragment is removed by transaction rather than popped, since it is not on
            // the back stack in this branch.
            Fragment SearchFragment =
                    getSupportFragmentManager().findFragmentByTag("add_search_frame");
            if (SearchFragment instanceof SearchFragmentV5 &&
                    SearchFragment.isVisible()) {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.remove(SearchFragment);
                transaction.commit();
                return;
            }

            // Leaving the app happens only through the confirm button; the other button just
            // dismisses, so a stray back press never exits directly.
            KollectDialogFragment dialog_fragment =
                    KollectDialogFragment.newInstance(KollectDialogFragment.STYLE_NO_FRAME, R.style.KollectDialog);
            dialog_fragment.setTitle("是否離開程式？ ");
            dialog_fragment.setLeftButton(getString(R.string.reader_button_no), view -> dialog_fragment.dismiss());
            dialog_fragment.setRightButton(getString(R.string.reader_button_ok),
                    view -> {
                            dialog_fragment.dismiss();

                            // 全域變數 重設 -拉取資料的時間
                            UserPreferencesManager.getInstance()
                                    .setPrefLastTimeGetOmia(SystemManager.getInstance().getCurrentUser(), 0);
                            UserPreferencesManager.getInstance()
                                    .setPrefLastTimeGetBlog(SystemManager.getInstance().getCurrentUser(), "top10",
                                            0);
                            UserPreferencesManager.getInstance()
                                    .setPrefLastTimeGetBlog(SystemManager.getInstance().getCurrentUser(), "88888888",
                                            0);

                            // The play position is saved only while the player is running and
                            // reports a position other than -1, so an unknown position never
                            // overwrites the stored one.
                            if ((playerManager != null) && playerManager.isRunning()) {
                                String currentUser = SystemManager.getInstance().getCurrentUser();
                                long currentPosition = playerManager.getCurrentPosition();
                                if (currentPosition != -1) {
                                    UserPreferencesManager.getInstance()
                                            .setAudioBookLastPlayTime(currentUser, currentPosition);
                                }
                            }

                            //cancel notification for audio book if has
                            cancelAudioNotification();

                            // The countdown thread is interrupted and dropped before exiting so it
                            // does not keep working after the activity finishes.
                            if (mExperienceCountDownThread != null) {
                                if (!mExperienceCountDownThread.isInterrupted()) {
                                    mExperienceCountDownThread.interrupt();
                                }
                                mExperienceCountDownThread = null;
                            }

                            // The task stop runs on its own thread, but join blocks this one until
                            // stopAllTask returns, so services are stopped only after every task
                            // has been told to stop.
                            Thread stop_hamibook_task_thread = new Thread(() -> {
                                    HamiBookTaskLogic.getInstance().stopAllTask();
                                }
                            );

                            stop_hamibook_task_thread.start();

                            try {
                                stop_hamibook_task_thread.join();
                            }
                            catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            finally {
                                stopService(new Intent(HBApplication.getAppContext(), BackgroundService.class));
                                restartFCMService();

                                // Set before finish so the teardown that follows can tell this was
                                // a user-confirmed exit.
                                isKillProcessAfterOnDestroy = true;
                                finish();
                            }
                        }
            );
            dialog_fragment.show(getSupportFragmentManager(), "KollectDialogFragment");
            return;
        }

        // These checks run only when the back stack is not empty.
        if (isArticleLoadingViewRunning()) {
            // Cancelling the loading view also re-enables pull-to-refresh and refresh, which stay
            // off while an article is loading.
            loadingFragment.onBackPressed();
            setRefreshSwipeEnable(true);
            setRefreshEnable(true);
            return;
        }

        if (isDownloadListShown()) {
            closeDownloadList();
            return;
        }

        if (isPushMsgCenterShown()) {
            closePushMsgCenter();
            getSupportFragmentManager().popBackStack();
            return;
        }
    }

    /**
     * The dialog is created once and reused; can_cancel applies only on the first creation, so
     * later calls with a different value keep the original cancelable setting.
     */
    public void showLoadingView(final boolean can_cancel) {
        // Nothing is shown while mHandler is null, because all dialog work is posted to it.
        if (mHandler != null) {
            mHandler.post(() -> {
                    if (mLoadingDialog == null) {
                        mLoadingDialog = new ProgressDialog(MainActivityV5.this);

                        mLoadingDialog.setMessage(
                                MainActivityV5.this.getString(R.string.tips_dialog_loading));

                        mLoadingDialog.setCancelable(can_cancel);
                    }

                    mLoadingDialog.show();
                }
            );
        }
    }

    public void showLoadingView() {
        if (mHandler != null) {
            mHandler.post(() -> {
                    if (mLoadingDialog == null) {
                        mLoadingDialog = new ProgressDialog(MainActivityV5.this);

                        mLoadingDialog.setMessage(
                                MainActivityV5.this.getString(R.string.tips_dialog_loading));

                        mLoadingDialog.setCancelable(false);
                    }

                    mLoadingDialog.show();
                }
            );
        }
    }

    /**
     * The showing check runs on the calling thread while the dismiss is posted, so a show that is
     * still queued may appear after this call returns.
     */
    public void closeLoadingView() {
        if ((mHandler != null) && (mLoadingDialog != null) && mLoadingDialog.isShowing()) {
            mHandler.post(() -> mLoadingDialog.dismiss());
        }
    }

    /**
     * Receive notification from raise request get omia/recommendation events
     *
     * @param item information of the article according to the type
     */
    @SuppressWarnings("unused")
    public void onNotifyGetOMIAEventArticle(RequestEventGetOMIAEventArticle item) {
        // Only SUCCESS events act; every other event type is ignored.
        if (item.type == RequestEventGetOMIAEventArticle.EventType.SUCCESS) {
            int eventId = item.extraParam.getEventId();
            if (eventId == 1) {
                // Each event gets a one-shot single-thread executor so the URL and paid-user
                // lookups run off the calling thread; shutdown lets the queued task finish and
                // then frees the thread.
                ExecutorService openBookService = Executors.newSingleThreadExecutor();
                openBookService.submit(() -> {
                    String network_id = SystemManager.getInstance().getCurrentUser();
                    String book_id = item.extraParam.getPair().first;
                    String omia_id = item.extraParam.getPair().second;
                    String openUrl = BookShelfLogic.getInstance().getOMIAEventArticleURL(network_id, book_id, omia_id);
                    String isPaidUser = Boolean.toString(
                            PersonalLogic.getInstance().isPaidUser(SystemManager.getInstance().getCurrentUser()));
                    final String sessionKey = UserPreferencesManager.getInstance().getSessionId();
                    // The session key and paid flag are appended with "&" when the URL already has
                    // a query and with "?" otherwise. Example: "a?x=1" becomes
                    // "a?x=1&sessionKey=K&order=true", and "a" becomes
                    // "a?sessionKey=K&order=true".
                    String temp = openUrl.contains("?")
                            ? "&sessionKey=" + sessionKey + "&order=" + isPaidUser
                            : "?sessionKey=" + sessionKey + "&order=" + isPaidUser;
                    // The reader is opened through mHandler, and only for a non-empty URL.
                    mHandler.post(() -> {
                        if (!openUrl.isEmpty()) {
                            _openBlogReader(omia_id, book_id, openUrl + temp, BlogArticleFragment.ArticleIntent.OMIA);
                        }
                    });
                });
                openBookService.shutdown();
            } else if (eventId == 2) {
                ExecutorService openBookService = Executors.newSingleThreadExecutor();
                openBookService.submit(() -> {
                    String network_id = SystemManager.getInstance().getCurrentUser();
                    String book_id = item.extraParam.getPair().first;
                    String omia_id = item.extraParam.getPair().second;
                    String openUrl = BookShelfLogic.getInstance().getOMIAEventArticleURL(network_id, book_id, omia_id);
                    if (openUrl != null && !openUrl.isEmpty()) {
                        String isPaidUser = Boolean.toString(
                                PersonalLogic.getInstance().isPaidUser(SystemManager.getInstance().getCurrentUser()));
                        final String sessionKey = UserPreferencesManager.getInstance().getSessionId();
                        String temp = openUrl.contains("?")
                                ? "&sessionKey=" + sessionKey + "&order=" + isPaidUser
                                : "?sessionKey=" + sessionKey + "&order=" + isPaidUser;
                        mHandler.post(() -> _openBlogReader(omia_id, book_id, openUrl + temp, BlogArticleFragment.ArticleIntent.OMIA));
                    }
                });
                openBookService.shutdown();
            } else if (eventId == 3) {
                ExecutorService openBookService = Executors.newSingleThreadExecutor();
                openBookService.submit(() -> {
                    String network_id = SystemManager.getInstance().getCurrentUser();
                    String book_id = item.extraParam.getPair().first;
                    String omia_id = item.extraParam.getPair().second;
                    String openUrl = BookShelfLogic.getInstance().getOMIAEventArticleURL(network_id, book_id, omia_id);
                    if (openUrl != null && !openUrl.isEmpty()) {
                        String isPaidUser = Boolean.toString(
                                PersonalLogic.getInstance().isPaidUser(SystemManager.getInstance().getCurrentUser()));
                        final String sessionKey = UserPreferencesManager.getInstance().getSessionId();
                        String temp = openUrl.contains("?")
                                ? "&sessionKey=" + sessionKey + "&order=" + isPaidUser
                                : "?sessionKey=" + sessionKey + "&order=" + isPaidUser;
                        mHandler.post(() -> _openBlogReader(omia_id, book_id, openUrl + temp, BlogArticleFragment.ArticleIntent.OMIA));
                    }
                });
                openBookService.shutdown();
            }
        }
    }

    @SuppressWarnings("unused")
    public void onNotifyReceiveOverProcessService(OverProcessServiceNotify item) {
        // Acts only on OPEN_RECOMMEND_ARTICLE notifications whose article type equals the
        // Recommend_Article ordinal; anything else is ignored.
        if (item != null && item.processType == OverProcessService.OverProcessType.OPEN_RECOMMEND_ARTICLE) {
            if (item.articleType == BookLogic.BookSelfType.Recommend_Article.ordinal()) {
                String userId = item.userId;
                String cAId = item.articleId;
                String bookId = item.bookId;
                // The existence lookup runs here, before the post, and its result is captured for
                // the posted block.
                boolean isExist = CollectArticleLogic.getInstance().isCollectArticleExist(userId, cAId,
                        1);
                mSelectedArticleId = cAId;
                mHandler.post(() -> {
                    try {
                        // Nothing happens unless isVIPFree is true for this article; any exception
                        // inside the block is printed and swallowed.
                        if (CollectArticleLogic.getInstance().isVIPFree(MainActivityV5.this, cAId)) {
                            if (isExist) { //如果章節存在
                                // The analytics label is the recommend label plus "_" plus the
                                // article id, for example "<label>_123" for article 123.
                                ga_recommend_action = MainActivityV5.this.getString(R.string.action_open);
                                ga_recommend_label =
                                        MainActivityV5.this.getString(R.string.label_recommend) + "_" + cAId;
                                HBApplication.setFirebaseLogEvent(ga_recommend_category, ga_recommend_action,
                                        ga_recommend_label, "");

                                ga_recommend_book_opened = cAId;

                                CollectArticleLogic.getInstance()
                                        .openArticle(userId, cAId, 1,
                                                BookLogic.BookSelfType.From_Reader_Extension_Article,
                                                MainActivityV5.this, false);
                            } else { //如果章節不存在

                                // add full screen loading page
                                showArticleLoadingView(cAId, userId, bookId, true, BookLogic.BookSelfType.From_Reader_Extension_Article);

                                // A book counts as ready only when its row exists, its description
                                // and last-modified time are both non-empty, and its structure is
                                // present; failing any one of these sends it to a single-book
                                // sync.
                                boolean existBook = BookDBManager.getInst().isBookIdExist(bookId);
                                boolean existStructure = false;

                                if (existBook) {
                                    String description = BookDBManager.getInst().getBookDetailDescription(bookId);
                                    String last_modified_time =
                                            BookDBManager.getInst().getBookDetailLastModifiedTime(bookId);
                                    if (!TextUtils.isEmpty(description) && !TextUtils.isEmpty(last_modified_time)) {
                                        existStructure = BookLogic.getInstance().isHaveBookStructure(userId, bookId);
                                    }
                                }

                                if (!existBook || !existStructure) {  // structure not exist, or book not added

                                    // CombineIdforFeed holds "<articleId>_<bookId>" so the article
                                    // can be opened once the feed succeeds; newArticleOpenBy
                                    // records which path started the open.
                                    CombineIdforFeed = cAId + "_" + bookId;
                                    newArticleOpenBy = NEW_ARTICLE_OPEN.BY_READER_EXTEND;

                                    List<String> book_list = new ArrayList<>();
                                    book_list.add(bookId);

                                    // sync single book
                                    SyncDataLogic.getInstance().getSingleBookV5(cAId, book_list);
                                } else {
                                    if (!UserPreferencesManager.getInstance().getCollectAcimationPlayed()) {
                                        UserPreferencesManager.getInstance().setCollectAcimationPlayed(true);
                                    }
                                    // When the book is already ready, both pending-open ids are
                                    // cleared so a later feed result does not reopen this article.
                                    CombineIdforFeed = "";
                                    CombineIdforOpen = "";
                                    // Collection starts only if this article is not already
                                    // collecting, so repeat notifications do not start it twice.
                                    if (!CollectArticleLogic.getInstance()
                                            .isArticleCollecting(userId, cAId, 1)) {
                                        CollectArticleLogic.getInstance()
                                                .startCollectVIPArticle(userId, cAId,
                                                        BookLogic.BookSelfType.From_Reader_Extension_Article);
                                    }

                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
            }
        }
    }

    @SuppressWarnings({"unused"})
    @Deprecated
    public void onNotifyReceiveGetArticleInfo(RequestEventGetArticleInfo getArticleInfo) {
        // Works only while the loading fragment exists; its arguments must be non-null or
        // requireNonNull throws.
        if (loadingFragment != null) {
            Bundle bundles = loadingFragment.getArguments();
            String CAId = Objects.requireNonNull(bundles).getString("ARTICLE_ID");
            String network_id = bundles.getString("USER_ID");
            String bookId = bundles.getString("BOOK_ID");
            if ((getArticleInfo != null) &&
                    (getArticleInfo.mType == RequestEventGetArticleInfo.GetArticleInfoType.SUCCESS)) {
                ServerRecommendArticles items = getArticleInfo.mRecommendArticles;
                // A missing or empty book id is taken from the first chapter of the response, so a
                // successful response is expected to carry at least one chapter.
                if (bookId == null || bookId.isEmpty()) {
                    bookId = items.getChapters().get(0).getBookId();
                }
                boolean existBook = BookDBManager.getInst().isBookIdExist(bookId);
                boolean existStructure = false;

                ga_category = getString(R.string.category_recommend);

                if (existBook) {
                    String description = BookDBManager.getInst().getBookDetailDescription(bookId);
                    String last_modified_time = BookDBManager.getInst().getBookDetailLastModifiedTime(bookId);
                    // Null description or time leaves existStructure false, the same as empty
                    // values, so such books go to the sync path.
                    if ((description != null) && (last_modified_time != null)) {
                        existStructure = !(description.isEmpty() || last_modified_time.isEmpty()) &&
                                BookLogic.getInstance().isHaveBookStructure(network_id, bookId);
                    }
                }

                // The two blocks below are exact opposites, so exactly one of them runs for each
                // successful response.
                if (existBook && existStructure) {
                    if (!UserPreferencesManager.getInstance().getCollectAcimationPlayed()) {
                        UserPreferencesManager.getInstance().setCollectAcimationPlayed(true);
                    }

                    CombineIdforFeed = "";
                    CombineIdforOpen = "";

                    // An article already collecting only shows a toast, so it is never started
                    // twice.
                    if (CollectArticleLogic.getInstance()
                            .isArticleCollecting(network_id, CAId, 1)) {
                        Toast.makeText(this, getString(R.string.slide_menu_bookshelf_collecting), Toast.LENGTH_SHORT)
                                .show();
                    } else {
                        CollectArticleLogic.getInstance()
                                .startCollectVIPArticle(network_id, CAId, BookLogic.BookSelfType.Recommend_Article);
                    }

                }

                if (!existBook || !existStructure) {

                    Toast.makeText(this, getString(R.string.slide_menu_bookshelf_collecting), Toast.LENGTH_SHORT)
                            .show();

                    CombineIdforFeed = CAId + "_" + bookId;
                    newArticleOpenBy = NEW_ARTICLE_OPEN.BY_ARTICLEFRAGMENT;

                    List<String> book_list = new ArrayList<>();
                    book_list.add(bookId);

                    // sync single book
                    SyncDataLogic.getInstance().getSingleBookV5(CAId, book_list);
                }

            }
            else {
                // On failure or a null event, the loading status is set and any download for a
                // known book id is cancelled.
                setArticleLoadingStatus(true);
                if (bookId != null) {
                    DownloadLogic.getInstance().cancelDownload(network_id, bookId);
                }
            }
        }
    }

    public void showEditView(final BookShelfEditFragmentV5.BookShelfEditActionListener listener,
                             final BookShelfEditFragmentV5.EDIT_TARGET target) {
        // Repeated calls while edit mode is on do nothing, so the listener and target set first
        // stay in place until closeEditView.
        if (!mIsEditModeOn) {
            // The fragment is created once, so the target only matters on the first call; later
            // opens reuse the first target.
            if (mBookShelfEditFragment == null) {
                mBookShelfEditFragment = BookShelfEditFragmentV5.newInstance(target);
            }

            mFooterListLayout.setVisibility(View.VISIBLE);
            replaceFooterList(mBookShelfEditFragment, R.anim.main_bottom_in, R.anim.main_top_out);

            mBookShelfEditFragment.setBookShelfEditActionListener(listener);
            mIsEditModeOn = true;
        }
    }

    public void closeEditView() {
        // Edit mode is cleared only when the footer fragment is actually found; if it is missing
        // the flag stays on.
        if (mIsEditModeOn && (mBookShelfEditFragment != null)) {
            Fragment ReplaceFooterListFragment =
                    getSupportFragmentManager().findFragmentByTag("replace_footer_list_frame");
            if (ReplaceFooterListFragment != null) {
                FragmentTransaction transaction =
                        getSupportFragmentManager().beginTransaction();
                transaction.remove(ReplaceFooterListFragment);
                transaction.commit();

                mFooterListLayout.setVisibility(View.GONE);

                ((BookShelfEditFragmentV5) ReplaceFooterListFragment).setBookShelfEditActionListener(null);
                mIsEditModeOn = false;
            }
        }
    }

    public void showFilterView(final BookShelfFilterFragmentV5.BookShelfFilterActionListener listener) {
        // Like edit mode, repeat calls while filter mode is on do nothing, and the fragment is
        // built once and reused.
        if (!mIsFilterModeOn) {
            if (mBookShelfFilterFragment == null) {
                mBookShelfFilterFragment = new BookShelfFilterFragmentV5();
            }

            mFooterListLayout.setVisibility(View.VISIBLE);
            replaceFooterList(mBookShelfFilterFragment, R.anim.main_bottom_in, R.anim.main_top_out);

            mBookShelfFilterFragment.setBookShelfFilterActionListener(listener);
            mIsFilterModeOn = true;
        }
    }

    public void showFilterView(final BookShelfFilterFragmentPadV5.BookShelfFilterActionListener listener) {
        // 記錄目前已經處於開啟狀態了
        if (mIsFilterModeOn) return;

        // 第一次使用
        if (mBookShelfFilterPadFragment == null) {
            mBookShelfFilterPadFragment = new BookShelfFilterFragmentPadV5();
        }

        if (getCurrentContentFragment() instanceof BookShelfFragment) {
            // The saved type id is parsed as an index into the category list. A value that is not
            // numeric, or is out of range, throws here.
            final int indexLast = Integer.parseInt(UserPreferencesManager.getInstance().getBookShelfLastSelectedTypeId());
            final BookShelfLogic bookShelfLogic = BookShelfLogic.getInstance();
            final String type = bookShelfLogic.getBookShelfCategoryList().get(indexLast).typeName;

            final int headerHeight = (int) getResources().getDimension(R.dimen.main_header_layout_height);
            final int tabHeight = (int) getResources().getDimension(R.dimen.recycle_tab_height);
            final int toolBarHeight = (int) getResources().getDimension(R.dimen.book_shelf_toolbar_height);

            // The pad filter panel is pushed down below the header and toolbar. On the downloaded
            // shelf it also goes below the category tab row. Other shelf types keep the padding
            // they already had.
            if (type.equals(getString(R.string.bookshelf_type_downloaded))) {
                mFilterLayoutPad.setPadding(0, headerHeight + tabHeight + toolBarHeight, 0, 0);
            } else if (type.equals(getString(R.string.bookshelf_type_subscribe))) {
                mFilterLayoutPad.setPadding(0, headerHeight + toolBarHeight, 0, 0);
            }
        }

        mFilterLayoutPad.setVisibility(View.VISIBLE);

        // replace 再新增
        replaceFilterList(mBookShelfFilterPadFragment);

        mBookShelfFilterPadFragment.setBookShelfFilterActionListener(listener);
        mIsFilterModeOn = true;
    }

    public void closeFilterView() {
        // This method does nothing when the filter is not open. The mode flag is cleared only
        // after the tagged fragment is actually found and removed, so if the fragment is missing
        // the flag stays set.
        if (!mIsFilterModeOn) return; // 頁籤已經是關閉狀態了

        //所有頁籤的排序、檢視方式事件
        if (SystemManager.getInstance().isPad()) {
            if (mBookShelfFilterPadFragment == null) {
                return;
            }
            // The tag must match the one replaceFilterList uses on pads, or the fragment will not
            // be found.
            final String REPLACE_FRAME_KEY = "replace_filter_list_frame";
            final Fragment fragment = getSupportFragmentManager().findFragmentByTag(REPLACE_FRAME_KEY);
            if (fragment != null) {
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.remove(fragment);
                ft.commit();
                ((BookShelfFilterFragmentPadV5) fragment).setBookShelfFilterActionListener(null);

                // hide filter mode
                mFilterLayoutPad.setVisibility(View.GONE);
                mIsFilterModeOn = false;
            }

        } else {
            if (mBookShelfFilterFragment == null) {
                return;
            }
            // On phones the filter lives in the footer list frame under its own tag, so the two
            // layouts are closed separately.
            final String REPLACE_FRAME_KEY = "replace_footer_list_frame";
            final Fragment fragment = getSupportFragmentManager().findFragmentByTag(REPLACE_FRAME_KEY);
            if (fragment != null) {
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.remove(fragment);
                ft.commit();
                ((BookShelfFilterFragmentV5) fragment).setBookShelfFilterActionListener(null);

                // hide filter mode
                mFooterListLayout.setVisibility(View.GONE);
                mIsFilterModeOn = false;
            }
        }
    }

    public boolean isEditModeOn() {
        return mIsEditModeOn;
    }

    public boolean isFilterModeOn() {
        return mIsFilterModeOn;
    }

    public void showOperationTips(final OperationTipsFragment.TipsType tipsType) {
        // Only one overlay is shown at a time. A tip request is dropped while a tip or the article
        // loading page is already on screen.
        if (mOperationTips != null || loadingFragment != null) {
            return;
        }

        mOperationTips = OperationTipsFragment.newInstance();
        mOperationTips.setTipsType(tipsType);
        mOperationTips.setListener(() -> {
            // Dismissing pops the tip fragment off the back stack and clears the field so the next
            // tip can show. After the book-list package tip, the login check runs.
            getSupportFragmentManager().popBackStack();
            mOperationTips = null;
            if (tipsType == OperationTipsFragment.TipsType.BOOK_LIST_PKG)
                checkIsLogin();
        });
        addFragment(mOperationTips);
    }

    public void onShowOperationTips(final ShowOperationTipsEvent event) {
        // check main handler
        if (mHandler != null) {
            // Event callbacks may come from a worker thread, so showing the fragment is posted to
            // the main handler.
            mHandler.post(() -> showOperationTips(event.tipsType));
        }
    }

    public void showImportBookComment() {
        PersonalLogic person = PersonalLogic.getInstance();
        boolean isShow = person.getIsShowImportBookComment();
        // The field being non-null means a prompt is already queued or showing, which prevents
        // doubles.
        if (isShow && mImportBookCommentFragment == null) {
            mImportBookCommentFragment = new ImportBookCommentFragment();
            mImportBookCommentFragment.setListener(new ImportBookCommentFragment.ImportBookCommentListener() {
                @Override
                public void onClickOkBtn() {
                    PersonalLogic.getInstance().setIsShowImportBookComment(false);
                    getSupportFragmentManager().popBackStack();
                    mImportBookCommentFragment = null;
                }

                @Override
                public void onClickNextBtn() {
                    PersonalLogic.getInstance().setIsShowImportBookComment(true);
                    getSupportFragmentManager().popBackStack();
                    mImportBookCommentFragment = null;
                }
            });
            // post delay running
            mHandler.postDelayed(() -> {
                if (mImportBookCommentFragment != null) {
                    addFragment(mImportBookCommentFragment);
                }
            }, 600);
        }
    }

    // 判斷是否有書本資訊
    private boolean haveBookInfo(String bookId) {
        boolean isExist = BookDBManager.getInst().isBookIdExist(bookId);

        if (isExist) {
            String desc = BookDBManager.getInst().getBookDetailDescription(bookId);
            String updDatetime = BookDBManager.getInst().getBookDetailLastModifiedTime(bookId);
            final String userId = SystemManager.getInstance().getCurrentUser();

            if (desc != null && updDatetime != null) {
                // Book info counts as present only when the row exists, the description and
                // last-modified time are both non-empty, and the book structure exists for the
                // current user.
                if (!desc.isEmpty() && !updDatetime.isEmpty() && BookLogic.getInstance().isHaveBookStructure(userId, bookId)) {
                    return true;
                }
            }
        }
        return false;
    }

    public void onLogoutMissionAuthToken(final RequestEventAuthTokenLogout eventAuthTokenLogout) {
        final String userId = SystemManager.getInstance().getCurrentUser();
        final String sessionKey = UserPreferencesManager.getInstance().getSessionId();

        // The old token is cleared first, then a new one is requested, and the "getting token"
        // flag is set so other code can tell that a fetch is in progress.
        UserPreferencesManager.getInstance().clearMissionAuthToken(userId);
        SyncDataLogic.getInstance().getMissionAuthTokenV5(new MissionAuthTokenRequestParam().setUserId(userId).setSessionKey(sessionKey));
        UserPreferencesManager.getInstance().setIsGettingMissionAuthToken(userId, true);
    }

    public void onNotifyRequestEventGetAudioPkgCategory(RequestEventGetAudioPkgCategory event) {
        if (event.type == RequestEventGetAudioPkgCategory.EventType.SUCCESS) {
            final String userId = SystemManager.getInstance().getCurrentUser();
            final String pkgId = BookShelfLogic.getInstance().getDefaultPackage().first;
            HashMap<String, android.util.Pair<String, Integer>> catMap = BookDBManager.getInst().getAudioCategoriesData(userId, pkgId);

            List<String> catList = new ArrayList<>();
            final long timeStamp = System.currentTimeMillis();
            // Every category gets the same fetch timestamp before the audio book list for all of
            // them is requested in a single call.
            for (final String key : catMap.keySet()) {
                catList.add(key);
                UserPreferencesManager.getInstance().setPrefLastTimeGetAudio(userId, key, timeStamp);
            }

            SyncDataLogic.getInstance().getAudioBookListV5(catList, pkgId, false, true);
        }
    }

    public void onGetMissionPointsDone(RequestEventGetMissionPoints event) {
        // Points and expiry are reset to 0 only when the request failed and the user is not logged
        // in. A failure while logged in keeps the saved values.
        if ((event.type != RequestEventGetMissionPoints.EventType.SUCCESS) && !PersonalLogic.getInstance().isLogin()) {
            final String userId = SystemManager.getInstance().getCurrentUser();

            UserPreferencesManager.getInstance().setMissionPoints(userId, 0);
            UserPreferencesManager.getInstance().setPrefMissionPointsExpirationDate(userId, 0);
        }
    }

    public void onGetCompanyArData(RequestEventGetCompanyArData event) {
        if (event.type == RequestEventGetCompanyArData.EventType.SUCCESS) {
            final ServerCompanyArData arData = event.data;
            final String arBookcase = arData.getAr_bookcase_android();
            final String arBookList = arData.getBooklist();
            // The AR data is saved and its book list fetched only when the bookcase value contains
            // "http" and a book list is present. Otherwise both preferences are set to an empty
            // string.
            if (arBookcase != null && arBookcase.contains("http") && arBookList != null) {
                UserPreferencesManager.getInstance().setPrefLbsArBookcase(arBookcase);
                UserPreferencesManager.getInstance().setPrefLbsArBookList(arBookList);
                SyncDataLogic.getInstance().getSingleBookV5("company_ar_book_list", arBookList);
            } else {
                UserPreferencesManager.getInstance().setPrefLbsArBookcase("");
                UserPreferencesManager.getInstance().setPrefLbsArBookList("");
            }
        } else {
            UserPreferencesManager.getInstance().setPrefLbsArBookcase("");
            UserPreferencesManager.getInstance().setPrefLbsArBookList("");
        }
    }

    public void onAuthTokenAbnormal(RequestEventAuthMissionAbnormal event) {
        // 任務授權異常，重打次Mission Auth Token
        final String userId = SystemManager.getInstance().getCurrentUser();
        final String sessionKey = UserPreferencesManager.getInstance().getSessionId();
        SyncDataLogic.getInstance().getMissionAuthTokenV5(
                new MissionAuthTokenRequestParam()
                        .setUserId(userId)
                        .setSessionKey(sessionKey));
        UserPreferencesManager.getInstance().setIsGettingMissionAuthToken(userId, true);
    }

    public static void setRefreshing(boolean isRefreshing) {
        // refresh change to UI thread
        mHandler.post(() -> {
            if (laySwipe != null) {
                if (isRefreshing || laySwipe.isRefreshing()) {
                    laySwipe.setRefreshing(isRefreshing);
                }
                if (!isRefreshing)
                    laySwipe.setProgressViewOffset(false, headerHeight + categoryHeight,
                            headerHeight + categoryHeight + swipeHeight);
            }
        });
        // stop refreshing runnable
        if (mStopRefreshingRunnable != null) {
            mHandler.removeCallbacks(mStopRefreshingRunnable);
            mStopRefreshingRunnable = null;
        }
    }

    public static void setRefreshEnable(boolean enable) {
        // Has no effect until setRefreshSwipeEnable(true) has been called.
        if (isRefreshSwipeEnable && laySwipe != null) {
            laySwipe.setEnabled(enable);
        }
    }

    public static void setRefreshSwipeEnable(boolean enable) {
        isRefreshSwipeEnable = enable;
    }

    public void setReSetSwipeEnable() {
        reSetSwipeEnable = laySwipe != null && laySwipe.isEnabled();
    }

    private void restartFCMService() {
        Intent intent = new Intent(getApplicationContext(), MyFcmListenerService.class);
        // FLAG_IMMUTABLE is required for PendingIntents on newer Android versions. FLAG_ONE_SHOT
        // lets this intent be used only once.
        PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), 1, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // With ELAPSED_REALTIME, the trigger time is measured since boot, so the 5000 ms delay is
        // added to the current elapsed time.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 5000, pendingIntent);
    }

    private void startGlassesForegroundService() {
        try {
            Intent serviceIntent = new Intent(this, ViveGlassesService.class);
            // Starting a foreground service from the background can be refused by the system. The
            // exception is logged so the activity is not brought down.
            startForegroundService(serviceIntent);
        } catch (Exception e) {
            Log.e(TAG, "背景啟動前台服務遭系統攔截: " + e.getMessage());
        }
    }

    public void openBlogReader(int blogId, String extraURL) {
        final String strId = blogId + "";
        _openBlogReader(strId, extraURL);
    }

    public void openBlogReader(int blogId) {
        final String postId = "https://app.blog.bookapp.example/?p=" + blogId;
        final String strId = blogId + "";
        _openBlogReader(strId, postId);
    }

    public void _openBlogReader(String blogId, String extraURL) {
        _openBlogReader(blogId, "", extraURL, BlogArticleFragment.ArticleIntent.BLOG);
    }

    public void openOmiaArticleReader(String omiaEventId, String omiaArticleId) {
        _openOmiaArticleReader(omiaEventId, omiaArticleId);
    }

    public void _openBlogReader(final String blogId, final String omiaEventId, final String extraURL, BlogArticleFragment.ArticleIntent intent) {
        // Users who are not logged in do not get the reader. They are switched to footer tab 5 on
        // the UI thread, and the tab they were on is passed along as the previous index.
        if (!PersonalLogic.getInstance().isLogin()) {
            if (mHandler != null) {
                mHandler.post(() -> {
                    if (mHeaderFragment != null) {
                        mHeaderFragment.hideBuyBookBtn();
                    }
                    // Stays -1 when there is no footer fragment, so changeShelf gets no real
                    // previous tab.
                    int useFooterIndex = -1;
                    if (mFooterFragment != null) {
                        useFooterIndex = mFooterFragment.getCurrentPosition();
                        mFooterFragment.setCurrentPosition(5);
                        mFooterFragment.refreshBtn(5);
                    }
                    changeShelf(useFooterIndex, 5, null, null);
                });
            }
            return;
        }
        // Playing audio is paused first so it does not keep going while the article reader is
        // open.
        if ((playerManager != null) && playerManager.isRunning()) {
            BusProvider.getInstance().post(new NotifyPauseAudioPlayerByReaderEvent());
        }
        SyncDataLogic.getInstance().openBlogReader(MainActivityV5.this, blogId, omiaEventId, extraURL, true, intent);
    }

    public void _openOmiaArticleReader(String omiaEventId, String omiaArticleId) {
        final String userId = SystemManager.getInstance().getCurrentUser();
        final String localRelatedURL = BookShelfLogic.getInstance().getOMIAEventArticleURL(userId, omiaEventId, omiaArticleId);
        final String useRelatedURL;
        // The pay status is sent as the text "true" or "false" in the order query parameter.
        final String payStatus = Boolean.toString(PersonalLogic.getInstance().isPaidUser(SystemManager.getInstance().getCurrentUser())) ;
        final String sessionKey = UserPreferencesManager.getInstance().getSessionId();
        // The session key and pay status are appended with "&" when the stored URL already has a
        // query string, and with "?" otherwise, so the URL stays well formed.
        if (localRelatedURL.contains("?")) {
            useRelatedURL = "&sessionKey=" + sessionKey + "&order=" + payStatus;
        } else {
            useRelatedURL = "?sessionKey=" + sessionKey + "&order=" + payStatus;
        }

        // With no stored URL for this event and article, the article data is requested from the
        // server instead. The reader opens later, through the handler of that request's result.
        if (!localRelatedURL.isEmpty()) {
            _openBlogReader(omiaArticleId, omiaEventId, localRelatedURL + useRelatedURL, BlogArticleFragment.ArticleIntent.OMIA);
        } else {
            boolean isPurchased = PersonalLogic.getInstance().isPaidUser(SystemManager.getInstance().getCurrentUser());
            GetOMIAEventArticleRequestParam.OMIAEventArticleExtraParam extraParam = new GetOMIAEventArticleRequestParam.
                    OMIAEventArticleExtraParam(3,
                    new android.util.Pair<>(omiaEventId, omiaArticleId));
            GetOMIAEventArticleRequestParam getEventIdParam = new GetOMIAEventArticleRequestParam(sessionKey, userId, isPurchased, extraParam);
            SyncDataLogic.getInstance().getOMIAEventArticle(getEventIdParam);
        }
    }

    public void openSpecialBlogReader(int blogId, String extraURL) {
        final String strId = blogId + "";
        _openSpecialBlogReader(strId, extraURL);
    }

    public void openSpecialBlogReader(int blogId) {
        final String postId = "https://app.blog.bookapp.example/?p=" + blogId + "&specialevent=VIP";
        final String strId = blogId + "";
        _openSpecialBlogReader(strId, postId);
    }

    private void _openSpecialBlogReader(String blogId, String extraURL) {
        if ((playerManager != null) && playerManager.isRunning()) {
            BusProvider.getInstance().post(new NotifyPauseAudioPlayerByReaderEvent());
        }
        SyncDataLogic.getInstance().openBlogReader(MainActivityV5.this, blogId, extraURL, false);
    }

    public void onNotifyOpenBlogReader(final RequestEventOpenBlogReader event) {
        if (mHandler != null) {
            mHandler.post(() -> openBlogReader(event.getBlogId()));
        }
    }

    public void onNotifyExperienceCountDown(final RequestEventNotifyExperienceCountDown event) {
        doExperienceCountDown();
    }

    private void doExperienceCountDown() {
        // Only one countdown thread should run at a time. The old one is interrupted so its
        // canNext() check ends its loop, and then it is replaced.
        if (mExperienceCountDownThread != null) {
            if (!mExperienceCountDownThread.isInterrupted())
                mExperienceCountDownThread.interrupt();
            mExperienceCountDownThread = null;
        }
        // Runs off the UI thread because it sleeps a minute per step. Anything that touches the UI
        // or the player goes through runOnUiThread.
        mExperienceCountDownThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (canNext()) {
                    String countDownString = UserPreferencesManager.getInstance().getExperienceCountDown();
                    // The stored countdown is in seconds and drops by 60 per loop. For example,
                    // "180" is written back as "120", then "60", then "0", and the expired branch
                    // runs on the fourth check. A non-numeric value makes parseInt throw and ends
                    // this thread.
                    if (!countDownString.isEmpty() && Integer.parseInt(countDownString) > 0) {
                        int countDownTime = Integer.parseInt(countDownString) - 60;

                        // 每分鐘執行一次 count down
                        try {
                            // The new value is saved only after the full minute has passed. If the
                            // thread is interrupted during the sleep, the old value stays in
                            // place.
                            Thread.sleep(1000 * 60);
                            UserPreferencesManager.getInstance().setExperienceCountDown(countDownTime + "");
                            runOnUiThread(() -> {
                            });
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            // keep the interrupt flag so canNext() ends the loop
                            Thread.currentThread().interrupt();
                        }
                    } else {
                        // 當期體驗 count down 已經結束. 停止正在播放的音檔.
                        // 顯示當期體驗已結束通知
                        runOnUiThread(() -> {
                            if (playerManager != null && playerManager.isRunning())
                                playerManager.stopPlayer();
                            ResultCodeReciver.showExperienceDoneDialog(MainActivityV5.this);
                        });
                        // Clearing the field here, while it still holds this thread, lets the next
                        // doExperienceCountDown start fresh without interrupting a finished thread.
                        if (mExperienceCountDownThread == Thread.currentThread())
                            mExperienceCountDownThread = null;
                        break;
                    }
                }

                if (mExperienceCountDownThread == Thread.currentThread())
                    mExperienceCountDownThread = null;
            }

            // The loop keeps going only while the thread is not interrupted and the user is logged
            // in and still in the experience state. Logging out stops the countdown at its next
            // check.
            private boolean canNext() {
                return !Thread.currentThread().isInterrupted() && PersonalLogic.getInstance().isLogin() &&
                        PersonalLogic.getInstance().isExperience();
            }
        });

        mExperienceCountDownThread.start();
    }

    public void removeAllFragmentsFromBackStack() {
        try {
            final FragmentManager fragmentManager = getSupportFragmentManager();
            List<Fragment> fragmentList = fragmentManager.getFragments();
            if (fragmentList.isEmpty()) {
                return;
            }
            // Pops every back-stack entry, including the bottom one. Failures are only logged.
            fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void removeAllCustomDialogs() {
        CustomAlertDialogBuilder alert = HBApplication.getInstance().getDialogRef();
        if (alert != null) {
            alert.dismiss();
        }
    }

    public void removeAllDialogFragments() {
        // Open dialog fragments listen for this bus event and close themselves. This activity does
        // not hold references to them.
        BusProvider.getInstance().post(new NotifyDismissAllDialogFragmentEvent());
    }

    // ==========================================
    // 擴充 UI 元件 (播放器、目錄等)
    // ==========================================

    public void showAudioPlayer(String packageId) {
        AudioPlayerFragment fragment = new AudioPlayerFragment();
        Bundle args = new Bundle();
        args.putString("PackageId", packageId);
        fragment.setArguments(args);
        // Only a weak reference is held. The FragmentManager owns the fragment, and this field
        // turns to null once the fragment is gone and collected.
        mAudioPlayerFragment = new WeakReference<>(fragment);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.bottom_in, R.anim.bottom_out, R.anim.bottom_in, R.anim.bottom_out);
        transaction.add(R.id.main_full_layout, fragment);
        transaction.addToBackStack(null);
        transaction.commit();

        // Running the commit at once puts the fragment into the FragmentManager before the method
        // returns. isAudioPlayerFragmentExist depends on that, so it does not miss a fragment
        // whose commit is still pending and then open a second player.
        getSupportFragmentManager().executePendingTransactions();
    }

    public void showAudioTrackText() {
        // This reference is weak. It is read straight back on the next lines and relies on the
        // fragment still being reachable at that moment.
        mAudioTrackTextFragment = new WeakReference<>(new AudioTrackTextFragment());

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.bottom_in, R.anim.bottom_out, R.anim.bottom_in, R.anim.bottom_out);
        transaction.add(R.id.main_full_layout, mAudioTrackTextFragment.get());
        transaction.addToBackStack(null);
        transaction.commit();

        getSupportFragmentManager().executePendingTransactions();
    }

    public void showAudioAlbum(String packageId, String categoryId, String productId) {
        Log.d(TAG, "showAudioAlbum: packageId=" + packageId + ", categoryId=" + categoryId + ", productId=" + productId);
        FragmentManager fm = getSupportFragmentManager();

        // The tag is built from productId, so two albums with different products can still stack.
        // A null productId gives "AudioAlbum_null".
        String tag = "AudioAlbum_" + productId;
        Fragment existing = fm.findFragmentByTag(tag);
        if (existing != null) {
            Log.w("AudioAlbum", "Fragment 已存在，攔截重複建立");
            return;
        }

        AudioAlbumFragment fragment = AudioAlbumFragment.getInstance(packageId, categoryId, productId);
        // This uses replace, unlike the player and track-text methods, which use add. It removes
        // whatever sits in main_full_layout, and the back stack restores it. There is no
        // executePendingTransactions call, so a second request made before the commit runs will
        // not see this tag.
        fm.beginTransaction()
                .replace(R.id.main_full_layout, fragment, tag)
                .addToBackStack(null)
                .commit();
    }

    public void startUpdateAudioPlayStatus() {
        // Removing first keeps at most one status update pending, so calling this again only
        // restarts the 500 ms delay.
        mHandler.removeMessages(MSG_UPDATE_AUDIO_PLAY_STATUS);
        mHandler.sendEmptyMessageDelayed(MSG_UPDATE_AUDIO_PLAY_STATUS, 500);
    }

    // ==========================================
    // 事件監聽器 (Otto Events)
    // ==========================================

    public void onNotifyShowAudioPlayerEvent(NotifyShowAudioPlayerEvent event) {
        // The 500 ms delay and the check inside the callback run after any earlier pending show
        // has finished. This avoids adding duplicate player fragments when events arrive in
        // bursts. The player must still be running when the callback fires.
        mHandler.postDelayed(() -> {
            if (playerManager != null && playerManager.isRunning()
                    && !isAudioPlayerFragmentExist()) {
                showAudioPlayer(event.packageId);
            }
        }, 500);
    }

    public void onNotifyShowAudioTrackTextEvent(NotifyShowAudioTrackTextEvent event) {
        mHandler.postDelayed(() -> {
            if (!isAudioTrackTextFragmentExist()) {
                showAudioTrackText();
            }
        }, 500);
    }

    public void onNotifyShowAudioAlbumEvent(NotifyShowAudioAlbumEvent event) {
        mHandler.postDelayed(() -> {
            if (!isAudioAlbumFragmentExist()) {
                showAudioAlbum(event.packageId, event.categoryId, event.productId);
            }
        }, 500);
    }

    /**
     * This matches any AudioAlbumFragment no matter the product, so a second album event is
     * dropped while one is showing. showAudioAlbum's tag check is narrower.
     */
    private boolean isAudioAlbumFragmentExist() {
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof AudioAlbumFragment) return true;
        }
        return false;
    }

    private boolean isAudioPlayerFragmentExist() {
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof AudioPlayerFragment) return true;
        }
        return false;
    }

    private boolean isAudioTrackTextFragmentExist() {
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof AudioTrackTextFragment) return true;
        }
        return false;
    }

    private void checkIfUserDeniedPermanently(String[] permissions) {
        // 檢查這兩個權限中，是否有任何一個已經被永久拒絕 (勾選了"不再詢問")
        for (String permission : permissions) {
            // This returns false both for "don't ask again" and when no request has been made yet.
            // Any permission in that state opens the settings dialog.
            if (!shouldShowRequestPermissionRationale(permission)) {
                new androidx.appcompat.app.AlertDialog.Builder(this)
                        .setTitle("功能權限受限")
                        .setMessage("您先前關閉了關鍵權限且設定不再詢問。請前往應用程式設定手動開啟「藍牙與麥克風」權限，以利眼鏡正常連線。")
                        .setPositiveButton("前往設定", (dialog, which) -> {
                            // 導向系統設定頁面
                            android.content.Intent intent = new android.content.Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            android.net.Uri uri = android.net.Uri.fromParts("package", getPackageName(), null);
                            intent.setData(uri);
                            startActivity(intent);
                        })
                        .setNegativeButton("取消", null)
                        .show();
                // Only one dialog is shown even when several permissions are permanently denied.
                return; // 只要有一個被永久拒絕，顯示一次警示即可跳出
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        if (requestCode == LocationUtil.REQUESTCODE_ASK_PERMISSION_LOCATION_DEFAULT) {
            // Only the first result is checked. An empty result array, which happens when the
            // request is cancelled, counts as denied.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                // 已授權
            } else
            {
                // 權限被拒絕
                Toast.makeText(this, "需要定位權限才能提供完整服務", Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == LocationUtil.REQUESTCODE_ASK_PERMISSION_LOCATION_LBSBUTTON) {
            // 主流程：User 按 LBS 定位鍵
            LocationUtil.getInstance().fetchCurrentLocation(this, "", requestCode);
        } else if (requestCode == LocationUtil.REQUESTCODE_ASK_PERMISSION_LOCATION_LBSQRCODE) {
            // 掃 QRCode 後定位
            LocationUtil.getInstance().fetchCurrentLocation(this, qrcodeFromWeb, requestCode);
        } else if (requestCode == LocationUtil.REQUESTCODE_ASK_PERMISSION_LOCATION_EDUBUTTON) {
            // 主流程：User 按 Edu LBS 定位鍵
            LocationUtil.getInstance().fetchCurrentLocation(this, "", requestCode);
        } else if (requestCode == ViveGlassesKitManager.REQUEST_VIVE_GLASSES_PERMISSIONS) {
            // 藍牙與麥克風權限 (眼鏡連線)
            boolean allGranted = grantResults.length > 0;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    break;
                }
            }
            if (allGranted) {
                Log.d(TAG, "使用者已授權藍牙與麥克風，正在開啟功能並部署連線...");
                UserPreferencesManager.getInstance().setPrefSupportViveGlasses(true);
                // The flag reflects whether the connection started, not only whether the
                // permission was granted.
                isViveGlassesSdkInitialized = initViveGlassesConnection(); // 呼叫連線 SDK 並存入變數

            } else {
                Log.w(TAG, "使用者拒絕了藍牙或麥克風權限");
                Toast.makeText(this, "需要藍牙與麥克風權限才能正常使用眼鏡語音功能", Toast.LENGTH_SHORT).show();
                UserPreferencesManager.getInstance().setPrefSupportViveGlasses(false);
                isViveGlassesSdkInitialized = false; // 確保旗標為 false
                // This runs only on denial, so the settings dialog is never shown after a
                // successful grant.
                checkIfUserDeniedPermanently(permissions);
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public void onNotifyGPSLocationDoneEvent(NotifyGPSLocationDoneEvent event) {
        if (event.getLocation() != null) {
            int requestCode = event.getRequestCode();
            String qrCode = event.getQrCode();
            // The LBS button and QR-code paths both log in with the QR code carried on the event.
            // The button path supplies "" when it fetches the location.
            if (requestCode == LocationUtil.REQUESTCODE_ASK_PERMISSION_LOCATION_LBSBUTTON) {
                // LBS login
                BookShelfLogic.getInstance().doLBSLogin(this, qrCode);
            } else if (requestCode == LocationUtil.REQUESTCODE_ASK_PERMISSION_LOCATION_LBSQRCODE) {
                // LBS login
                BookShelfLogic.getInstance().doLBSLogin(this, qrCode);
            } else if (requestCode == LocationUtil.REQUESTCODE_ASK_PERMISSION_LOCATION_EDUBUTTON) {
                // Edu login
                BookShelfLogic.getInstance().doEduLogin(this);
            } else if (requestCode == LocationUtil.REQUESTCODE_ASK_PERMISSION_LOCATION_WORLD_BOOK_DAY) {
                String accountId = SystemManager.getInstance().getCurrentUser();
                UserPreferencesManager.MissionToken missionToken = UserPreferencesManager.getInstance().getMissionAuthToken(accountId);
                // The location is sent only when the current account has a non-empty mission
                // token. Otherwise the fix is dropped without any message.
                if (missionToken != null && missionToken.getX_AUTH_TOKEN() != null && !missionToken.getX_AUTH_TOKEN().isEmpty()) {
                    Location location = event.getLocation();
                    WorldBookDayUserLocationParam param = new WorldBookDayUserLocationParam(missionToken.getX_AUTH_TOKEN(), location.getLatitude(), location.getLongitude());
                    SyncDataLogic.getInstance().sendWorldBookDayUserLocation(param);
                }
            }
        }
    }

    public void onNotifyCouponExchangeFinish(CouponExchangeFinishEvent event) {
        if (event.isSuccess) {
            if (mHandler != null)
                mHandler.post(() -> {
                    // The original position is read before the footer is moved to tab 1, so
                    // changeShelf receives the tab being left. When there is no footer it gets -1.
                    int originalPosition = mFooterFragment != null ? mFooterFragment.getCurrentPosition() : -1;

                    // 更新 footer 的選取位置與按鈕狀態
                    if (mFooterFragment != null) {
                        mFooterFragment.setCurrentPosition(1);
                        mFooterFragment.refreshBtn(1);
                    }

                    changeShelf(originalPosition, 1, null, null);
                });

            if (event.isUpdateNeeded) {
                // This waits 2 s before syncing the book list. requireNonNull fails here if
                // mHandler is null, even though the post above checks for null.
                Objects.requireNonNull(mHandler).postDelayed(() -> SyncDataLogic.getInstance().syncBookList(this, false),
                        2000);
            }
        }
    }

    public Intent getMissionIntent() {
        return missionIntent;
    }

    public void setMissionIntent(Intent missionIntent) {
        this.missionIntent = missionIntent;
    }

    public void onNotifyAudioPlayerPlayStateChangedEvent(NotifyAudioPlayerPlayStateChangedEvent event) {
        // ENDED always cancels the notification. The error dialog is added only when playback
        // stopped because of an error.
        if (event.playState == NotifyAudioPlayerPlayStateChangedEvent.PLAY_STATE.ENDED) {
            cancelAudioNotification();
            // 播放中斷要提示使用者
            if (event.isErrorStopped) {
                if (mHandler != null)
                    mHandler.postDelayed(() -> {
                        KollectDialogFragment kollectDialogFragment = KollectDialogFragment.newInstance(KollectDialogFragment.STYLE_NO_FRAME,
                                R.style.KollectDialog);
                        kollectDialogFragment.setTitle(getString(R.string.audio_player_error_stop_message));
                        kollectDialogFragment.setLeftButton(getString(R.string.reader_button_no), view1 -> kollectDialogFragment.dismiss());
                        kollectDialogFragment.setRightButton(getString(R.string.reader_button_ok), view1 -> kollectDialogFragment.dismiss());
                        kollectDialogFragment.show(getSupportFragmentManager(), "KollectDialogFragment");
                        BusProvider.getInstance().post(new NotifyAlbumPageResumeEvent());
                    }, 1000);
            }

            Objects.requireNonNull(mHandler).post(() -> {
                if (mFooterFragment != null && mFooterFragment.isAdded()) {
                    mFooterFragment.refreshAudioTabButton();
                }
            });
        } else if (event.playState == NotifyAudioPlayerPlayStateChangedEvent.PLAY_STATE.CHANGED) {
            if (playerManager != null) {
                if (playerManager.isRunning()) {
                    // The notification shows the opposite action of the current state: "pause"
                    // while playing and "play" while paused.
                    buildAudioNotification((playerManager.isPlaying() ? "action_audio_book_pause" : "action_audio_book_play"));
                } else {
                    cancelAudioNotification();
                }

                mHandler.post(() -> {
                    if (mFooterFragment != null && mFooterFragment.isAdded()) {
                        mFooterFragment.refreshAudioTabButton();
                    }
                });
            }
        } else if (event.playState == NotifyAudioPlayerPlayStateChangedEvent.PLAY_STATE.START) {
            if (playerManager != null) {
                loadNotificationLargeIcon();
            }
        }
    }

    public void onNotifyAudioPlayerIndexChangedEvent(NotifyAudioPlayerIndexChangedEvent event) {
        if (playerManager != null) {
            if (playerManager.isRunning()) {
                buildAudioNotification((playerManager.isPlaying() ? "action_audio_book_pause" : "action_audio_book_play"));
            } else {
                cancelAudioNotification();
            }
        }
    }

    public void onNotifyPauseAudioPlayerByReaderEvent(NotifyPauseAudioPlayerByReaderEvent event) {
        if (playerManager != null && playerManager.isRunning()) {
            // This pauses without firing the player's own state event, so the notification and
            // footer are updated here directly. The notification is cancelled even when nothing
            // was playing.
            playerManager.PauseWithoutNotify();
        }
        cancelAudioNotification();
        // Refresh the footer's audio tab button state
        mHandler.post(() -> {
            if (mFooterFragment != null && mFooterFragment.isAdded()) {
                mFooterFragment.refreshAudioTabButton();
            }
        });
    }

    public void onNotifyARShowLBSUserLoginDlgEvent(ARShowLBSUserLoginDlgEvent event) {
        mHandler.postDelayed(() -> BookLogic.getInstance().showExperienceLimitDlg(this, getResources().getString(R.string.experience_dialog_limit_msg_1)), 1000);
    }

    // LBS 登入成功後，若有 redirect Uri 則開啟
    public void onLBSLoginSuccessEvent(LBSLoginSuccessEvent event) {

        // The dialog is shown on every successful login, before any redirect happens.
        show423Dialog();

        String tpuRedriectUri = event.getTpuRedriectUri();
        if (tpuRedriectUri != null && !tpuRedriectUri.isEmpty()) {
            tpuRedriectUri = "hamibook://" + tpuRedriectUri;
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(tpuRedriectUri));
            startActivity(intent);
        }
    }

    private void sendUserAudioDownloadLog() {
        AudioInfo mAudioInfo = getCurrentAudioInfo();

        if (mAudioInfo != null) {
            // String.valueOf keeps a numeric product_id from becoming a null string.
            String productId = String.valueOf(mAudioInfo.product_id);
            // Only the first part of the default package pair is used.
            String packageId = BookShelfLogic.getInstance().getDefaultPackage().first;

            String userId = SystemManager.getInstance().getCurrentUser();
            String sessionId = UserPreferencesManager.getInstance().getSessionId();
            StringBuilder strRent = new StringBuilder();

            // This runs a database query on the calling thread. Each package id becomes part of
            // the "&rent=" query fragment.
            Cursor packages = BookDBManager.getInst().getUserAllPackageOnId(userId);
            if (packages != null) {
                if (packages.getCount() > 0) {
                    strRent.append("&rent=");
                    packages.moveToFirst();
                    for (int i = 0; i < packages.getCount(); i++) {
                        String id = packages.getString(packages.getColumnIndex("packageId"));
                        if (id != null && !id.isEmpty()) {
                            // A comma is added after every id except the one at the last cursor
                            // row. If that last row's id is null or empty, the string ends with a
                            // stray comma. For ids "a","b" the result is "&rent=a,b".
                            if (i == packages.getCount() - 1) {
                                strRent.append(id);
                            } else {
                                strRent.append(id).append(",");
                            }
                        }
                        packages.moveToNext();
                    }
                } else {
                    // An empty package list and a null cursor both report "free", so the server
                    // cannot tell them apart.
                    strRent.append("&rent=").append("free");
                }
                // The cursor is closed here only on the non-null path. An exception inside the
                // loop would leave it open.
                packages.close();
            } else {
                strRent.append("&rent=").append("free");
            }

            SyncDataLogic.getInstance().sendUserAudioDownloadLogV5(productId, sessionId, packageId, strRent.toString(), 0);
        }
    }

    public void onNotifyRefreshHomeModuleEvent(NotifyRefreshHomeModuleEvent event) {
        mHandler.postDelayed(() -> {
            Fragment current = getCurrentContentFragment();
            // The refresh applies only when the main page is the current content fragment at the
            // moment the 500 ms delay ends.
            if (current instanceof MainPageFragmentV5) {
                ((MainPageFragmentV5) current).refresh();
            }
        }, 500);
    }

    // ==========================================
    // 7. 背景與工具方法 (Notification, Resources)
    // ==========================================
    private void loadNotificationLargeIcon() {
        AudioInfo mNowAudioInfo = getCurrentAudioInfo();
        if (mNowAudioInfo != null) {
            String iconPath = mNowAudioInfo.cover_path;
            // The icon download starts only when a current track has a cover path.
            if (iconPath != null) {
                new DownloadImageTask(this).execute(iconPath);
            }
        }
    }

    private PendingIntent generateAction(String action) {
        Intent it = new Intent();
        it.setAction(action);

        // Every action shares request code 1 and differs only in the Intent action, so
        // FLAG_UPDATE_CURRENT reuses one PendingIntent per action string instead of piling up new
        // ones. FLAG_IMMUTABLE keeps receivers from changing the intent.
        return PendingIntent.getBroadcast(this, 1, it, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public RotateLoading getRotateLoading() {
        return rotateLoading;
    }

    /**
     * 通知改變書櫃
     * @param type		0 顯示通知對話框
     * 					1 切換到第2個書櫃
     */
    private void notificationChangeShelf(final int type){

        H mHandler = MainActivityV5.mHandler;
        // The handler is static and may not exist yet. In that case the request is dropped.
        if (mHandler == null) {
            return;
        }
        // The dialog or shelf switch runs 300 ms after posting.
        mHandler.postDelayed(() -> {
            switch (type){
                case 0:
                    KollectDialogFragment n2DialogFragment = KollectDialogFragment.newInstance(KollectDialogFragment.STYLE_NO_TITLE, R.style.KollectDialog);

                    String notificationDiaryWordText = UserPreferencesManager.getInstance().getPrefNotificationWord();
                    String notificationDiaryDialogUrl = UserPreferencesManager.getInstance().getNotificationLink();

                    n2DialogFragment.setTitle((notificationDiaryWordText==null||notificationDiaryWordText.isEmpty())?getString(R.string.dialog_discount_default_content):notificationDiaryWordText);
                    n2DialogFragment.setRightButton("即刻前往", view -> {
                        n2DialogFragment.dismiss();

                        // An empty link, or one that starts with http, opens the default discount
                        // link. Only other values are passed to the book store as they are.
                        if(notificationDiaryDialogUrl == null || notificationDiaryDialogUrl.isEmpty() || notificationDiaryDialogUrl.startsWith("http")){
                            SystemManager.getInstance().gotoBookStore(getActivity(), getString(R.string.dialog_discount_default_link), "");
                        }else{
                            Uri uri = Uri.parse(notificationDiaryDialogUrl);
                            SystemManager.getInstance().gotoBookStore(getActivity(), notificationDiaryDialogUrl, "");
                        }
                    });
                    n2DialogFragment.setLeftButton(getString(R.string.reader_button_no), view -> n2DialogFragment.dismiss());
                    n2DialogFragment.show(getSupportFragmentManager(), "KollectDialogFragment");

                    break;
                case 1:
                    // The switch happens only once the footer and a content fragment exist.
                    if(mFooterFragment != null && getCurrentContentFragment() != null){
                        // The footer position and the shelf are set to 2 together, so the tab
                        // highlight matches the shown shelf.
                        mFooterFragment.setCurrentPosition(2);
                        mFooterFragment.refreshBtn(2);
                        changeShelf(-1, 2, "0", "-1");
                    }
                    break;
            }
        }, 300);
    }

    public void onNotifyChangeShelfToBlogEvent(final NotifyChangeShelfToBlogEvent event) {

        mHandler.post(() -> {
            // The event's blog type picks the shelf code. Any type other than LATEST or TOP10
            // falls back to "omia01".
            String blogShelfCode = "omia01";
            if(event.blogType == NotifyChangeShelfToBlogEvent.BLOG_TYPE.LATEST) {
                blogShelfCode = "88888888";
            }else if(event.blogType == NotifyChangeShelfToBlogEvent.BLOG_TYPE.TOP10){
                blogShelfCode = "top10";
            }else{
                blogShelfCode = "omia01";
            }

            // The footer is moved to position 5 with the shelf, as in notificationChangeShelf.
            mFooterFragment.setCurrentPosition(5);
            mFooterFragment.refreshBtn(5);
            changeShelf(-1, 5, null, blogShelfCode);
        });
    }

    public void onLoginDone(final RequestEventPostLoginDone eventPostLoginDone) {
        // The family check runs only after a login with result code 0, and it is delayed 2000 ms.
        if(eventPostLoginDone.getRequestResultCode() == 0) {
            mHandler.postDelayed(() -> {
                mFamilyCheckTimerTask.run();
            }, 2000);
        }
    }

    public boolean isMyForegroundServiceRunning() {
        ActivityManager manager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null) {
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                // The foreground service is found by comparing class names, ignoring case.
                if (service.service.getClassName().equalsIgnoreCase(AudioBookKeepForgroundService.class.getName())) {
                    return true;
                }
            }
        }
        return false;
    }
    private void buildAudioNotification(int ImgResourcesId,PendingIntent pi) {
        AudioInfo audioInfo = getCurrentAudioInfo();
        int trackIndex = getPlayerManager().getCurIndex();
        // A track index of -1 means nothing is playing. The method returns before the track list
        // is indexed, so no notification is posted.
        if(audioInfo == null || trackIndex == -1)return;

        AudioInfo.TrackInfo trackInfo = audioInfo.trackInfos.get(trackIndex);

        Intent intent = new Intent(getApplicationContext(), MainActivityV5.class);
        // SINGLE_TOP reuses this activity when it is already on top, instead of stacking a copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 2 is used for the open-app intent and 3 for the delete broadcast, so the
        // two PendingIntents stay apart. FLAG_UPDATE_CURRENT replaces the extras of an existing
        // one.
        PendingIntent pg = PendingIntent.getActivity(this, 2,intent, PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);

        RemoteViews views = getRemoteViews(audioInfo, trackInfo);
        views.setImageViewResource(R.id.btnAction, ImgResourcesId);
        // Without a loaded cover bitmap, the default audiobook image is shown.
        if(mCoverBitmap != null) {
            views.setImageViewBitmap(R.id.imgCover, mCoverBitmap);
        }else{
            views.setImageViewResource(R.id.imgCover, R.drawable.def_audiobook);
        }
        views.setOnClickPendingIntent(R.id.btnAction, pi);
        views.setOnClickPendingIntent(R.id.imgCover, pg);

        NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        Intent i = new Intent();
        i.setAction("action_audio_book_pause");
        // Swiping the notification away sends the pause action, the same action the pause button
        // uses.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 3, i, PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder mBuilder;
        String channelId = "audio_book";
        NotificationChannel notificationChannel = new NotificationChannel(channelId, "audio book player control",
                NotificationManager.IMPORTANCE_HIGH);

        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        // NotificationChannel needs API 26 or later. Creating a channel that already exists with
        // this id keeps the user's settings for it.
        nm.createNotificationChannel(notificationChannel);
        // From Android S on, custom views get the system decoration and the api31 layout. Older
        // versions use the plain custom view.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            mBuilder = new NotificationCompat.Builder(this, channelId)
                    .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                    .setOnlyAlertOnce(true)
                    .setSmallIcon(R.drawable.push_icon)
                    .setColor(Color.BLUE)
                    .setContentTitle(getString(R.string.app_name_hami))
                    .setContentText(audioInfo.desc)
                    .setDeleteIntent(pendingIntent)
                    .setContentIntent(pg)
                    .setCustomContentView(views).setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        }else{
            mBuilder = new NotificationCompat.Builder(this, channelId)
                    .setOnlyAlertOnce(true)
                    .setSmallIcon(R.drawable.push_icon)
                    .setColor(Color.BLUE)
                    .setContentTitle(getString(R.string.app_name_hami))
                    .setContentText(audioInfo.desc)
                    .setDeleteIntent(pendingIntent)
                    .setContentIntent(pg)
                    .setCustomContentView(views).setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        }
        Notification notification = mBuilder.build();
        // Id 11 is shared with cancelAudioNotification. Posting again with the same id updates the
        // notification in place, and setOnlyAlertOnce keeps updates silent.
        nm.notify(11, notification);
    }

    private RemoteViews getRemoteViews(AudioInfo audioInfo, AudioInfo.TrackInfo trackInfo) {
        RemoteViews views = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            views = new RemoteViews(getPackageName(), R.layout.notification_player_api31);
        } else {
            views = new RemoteViews(getPackageName(), R.layout.notification_player);
        }

        views.setTextViewText(R.id.txBookName, audioInfo.product_name);

        // The track name is always the first line. The book description is appended only when it
        // is not null.
        String desc = trackInfo.name + "\n";
        if(audioInfo.desc != null){
            desc += audioInfo.desc;
        }

        views.setTextViewText(R.id.txDescription, desc);

        return views;
    }

    protected void buildAudioNotification(String Action) {
        // The status-bar player is built only when the user preference allows it.
        if(!UserPreferencesManager.getInstance().getIsNotifyAudioStatusbar()) {
            return;
        }
        // Only the play and pause actions build a notification, matched ignoring case. Any other
        // action does nothing.
        if(Action.equalsIgnoreCase("action_audio_book_play")){
            buildAudioNotification(R.drawable.notification_play, generateAction("action_audio_book_play"));
        }else if(Action.equalsIgnoreCase("action_audio_book_pause")){
            buildAudioNotification(R.drawable.notification_pause, generateAction("action_audio_book_pause"));
        }
    }

    protected void cancelAudioNotification() {
        NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(11);
    }

    private void show423Dialog() {
        int showNotificationDia = 0;

        String notificationDiaVersion = UserPreferencesManager.getInstance().getNotificationDiaVersion();
        String notificationDiaStartTime = UserPreferencesManager.getInstance().getNotificationDiaStartTime();
        String notificationDiaEndTime = UserPreferencesManager.getInstance().getNotificationDiaEndTime();
        boolean isShowedNotificationDia = UserPreferencesManager.getInstance().getNotificationDiaIsShowDialog();

        // The dialog counts only when a version other than "00" is set and both times are present.
        // If any of them is missing, it goes straight to the questionnaire.
        if(notificationDiaVersion != null && !notificationDiaVersion.isEmpty() && !notificationDiaVersion.equalsIgnoreCase("00") &&
                notificationDiaStartTime != null && !notificationDiaStartTime.isEmpty() &&
                notificationDiaEndTime != null && !notificationDiaEndTime.isEmpty()){

            long currentTime = System.currentTimeMillis();
            // The stored times are in seconds and are multiplied by 1000 so they compare with
            // currentTimeMillis; "1700000000" becomes 1700000000000. A value that is not a number
            // throws NumberFormatException here.
            long startTime = Long.parseLong(notificationDiaStartTime)*1000;
            long endTime = Long.parseLong(notificationDiaEndTime)*1000;
            // Both ends are exclusive, so the dialog counts as due only strictly between start and
            // end.
            if(startTime < currentTime && endTime > currentTime){
                showNotificationDia = 1;
            }
        }

        // The shown flag is saved before the dialog opens, so it appears once per stored flag.
        // After that, and whenever it is not due, only the questionnaire is shown.
        if(!isShowedNotificationDia && showNotificationDia != 0) {
            UserPreferencesManager.getInstance().setNotificationDiaIsShowDialog(true);
            String notificationDiaDialogNoteLogin = UserPreferencesManager.getInstance().getNotificationDiaDialogNoteLogin();

            KollectDialogFragment n1DialogFragment = KollectDialogFragment.newInstance(KollectDialogFragment.STYLE_NO_FRAME, R.style.KollectDialog);

            n1DialogFragment.setTitle(notificationDiaDialogNoteLogin);
            n1DialogFragment.setLeftButton(getString(R.string.world_book_day_notify_dialog_left_btn), view -> {
                n1DialogFragment.dismiss();
                show423ContestQuestionnaire();
            });
            n1DialogFragment.setRightButton(getString(R.string.world_book_day_notify_dialog_right_btn), view -> {
                n1DialogFragment.dismiss();

                String notificationDiaDialogUrl = UserPreferencesManager.getInstance().getNotificationDiaDialogUrl();
                SyncDataLogic.getInstance().openBlogReader(MainActivityV5.this,"",notificationDiaDialogUrl,true);
            });
            n1DialogFragment.show(getSupportFragmentManager(), "KollectDialogFragment");
        }
        else{
            show423ContestQuestionnaire();
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {

        super.onConfigurationChanged(newConfig);
        Log.d("###", "onConfigurationChanged newConfig screenWidthDp = " + newConfig.screenWidthDp + " screenHeightDp = " + newConfig.screenHeightDp);

        Configuration newConfig2 = getResources().getConfiguration();
        Log.d("###", "MainActivityV5 onCreate Configuration screenWidthDp = " + newConfig2.screenWidthDp + " screenHeightDp = " + newConfig2.screenHeightDp);

        // The visible child of the main page is refreshed first, before the sizes below are
        // updated.
        updateVisibleChild();

        int width = SystemManager.getInstance().getScreenWidth();
        int height = SystemManager.getInstance().getScreenHeight();
        // The shorter screen side is used so the pull distance stays the same when rotating. On a
        // 1080 by 2340 phone, width divided by 3 gives 360 px.
        int shortW = (width < height)?width:height;

        if(SystemManager.getInstance().isPad()){
            swipeHeight = shortW/4;
        }else{
            swipeHeight = shortW/3;
        }

        categoryHeight = (int) getResources().getDimension(R.dimen.recycle_tab_height);

        headerHeight = SystemManager.getInstance().convertDpToPixel(45);
        // The spinner starts below the category tabs and the 45 dp header, and travels swipeHeight
        // further down. These values are recomputed here because the screen size changes with the
        // configuration.
        laySwipe.setProgressViewOffset(false, categoryHeight + headerHeight, categoryHeight + headerHeight + swipeHeight);

        if(SystemManager.getInstance().isPad()){
            if(width < height){
                // The banner keeps a fixed aspect ratio plus a 10 dp margin. A portrait pad 1060
                // px wide gets 390 px plus 10 dp, and a 2120 px one gets 780 px plus 10 dp.
                BannerH = 390 * width/1060 + SystemManager.getInstance().convertDpToPixel(10);
            }
            else {
                // Landscape pads use a different ratio. At a width of 1536 px the banner is 360 px
                // plus 10 dp.
                BannerH = 360 * width/1536 + SystemManager.getInstance().convertDpToPixel(10);
            }
        }
        else{
            // Phones use a single ratio in both orientations. A width of 640 px gives 385 px plus
            // 10 dp.
            BannerH = 385 * width/640 + SystemManager.getInstance().convertDpToPixel(10);
        }


        if(newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO){
            Log.d("###", "newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO");
        }
        else if(newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES){
            Log.d("###", "newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES");
        }
    }



    private boolean isMainPageEditMenuOn() {
        Fragment currentFragment = getCurrentContentFragment();
        // When the current content is not the main page, the edit menu counts as closed.
        if(currentFragment instanceof MainPageFragmentV5){
            return ((MainPageFragmentV5)currentFragment).isMainPageEditMenuOn();
        }
        return false;
    }

    private void closeMainPageEditMenu() {
        Fragment currentFragment = getCurrentContentFragment();
        if(currentFragment instanceof MainPageFragmentV5){
            ((MainPageFragmentV5)currentFragment).hideMainPageEditMenu();
        }
    }

    private void updateVisibleChild() {
        Fragment currentFragment = getCurrentContentFragment();
        if(currentFragment instanceof MainPageFragmentV5){
            ((MainPageFragmentV5)currentFragment).updateVisibleChild();
        }
    }

    /**
     * Each full-module page is posted through the handler and slides in from the right. It uses
     * the same four animations on the way back.
     */
    public void onNotifyShowLimitEvent(final NotifyShowLimitEvent event) {
        mHandler.post(() -> addFragment(ModuleLimitFullFragmentV5.newInstance(), R.anim.right_in, R.anim.fragment_out, R.anim.fragment_out, R.anim.right_out));
    }

    public void onNotifyShowFollowedEvent(final NotifyShowFollowedEvent event) {
        mHandler.post(() -> addFragment(ModuleFollowedFullFragmentV5.newInstance(event.hasBooks, event.hasAudios, event.hasBlogs, true), R.anim.right_in, R.anim.fragment_out, R.anim.fragment_out, R.anim.right_out));
    }

    public void onNotifyShowReadUsualEvent(final NotifyShowReadUsualEvent event) {
        mHandler.post(() -> addFragment(ModuleReadUsualFullFragmentV5.newInstance(event.hasBooks, event.hasAudios, event.hasBlogs, true), R.anim.right_in, R.anim.fragment_out, R.anim.fragment_out, R.anim.right_out));
    }

    public void onNotifyShowPopularEvent(final NotifyShowPopularEvent event) {
        mHandler.post(() -> addFragment(ModulePopularFullFragmentV5.newInstance(event.hasBooks, event.hasAudios, event.hasBlogs, true), R.anim.right_in, R.anim.fragment_out, R.anim.fragment_out, R.anim.right_out));
    }

    public void onNotifyShowNewArrivalEvent(final NotifyShowNewArrivalEvent event) {
        mHandler.post(() -> addFragment(ModuleNewArrivalFullFragmentV5.newInstance(event.hasBooks, event.hasAudios, event.hasBlogs, true), R.anim.right_in, R.anim.fragment_out, R.anim.fragment_out, R.anim.right_out));
    }

    public void onNotifyShowCommonFullEvent(final NotifyShowCommonFullEvent event) {
        mHandler.post(() -> addFragment(ModuleCommonFullFragmentV5.newInstance(event.name, event.cat_id, event.hasBooks, event.hasAudios, event.hasBlogs, true), R.anim.right_in, R.anim.fragment_out, R.anim.fragment_out, R.anim.right_out));
    }

    /**
     * Unlike the other events, this fragment is added right away on the calling thread, not posted
     * through the handler.
     */
    public void onNotifyShowBookCloubEvent(final NotifyShowBookCloubEvent event) {
        addFragment(BookCloubFragment.newInstance(), R.anim.right_in, R.anim.fragment_out, R.anim.fragment_out, R.anim.right_out);
    }

	public void onSelectedCategory(SelectedCategoryEvent event) {
		if (event != null && event.category_type == ShelfCategoryListFragment.CATEGORY_TYPE.CLOUD) {
			final ShePair<String, String> pkg = UserPreferencesManager.getInstance().getUserLastSelectedPkg();
			final String typeId = event.categoryId;
			final String typeName = event.extra;

			// Action log: [新首頁]書單分類點擊
			String sourceScreenCategory = pkg.first.equals("0") ? "購買的書/全部分類" : pkg.first + "/全部分類";
			BookLogManager.getInstance().saveLogNewHomeClickEvent(sourceScreenCategory, typeId, "");

			// Google Analytics
			if (pkg.first.equals("0")) {
				ga_category = "購買的書" + "_" + "全部分類";
			}else{
				ga_category = "書單"  + "_" + pkg.first + "_" + "全部分類";
			}
			ga_action = getString(R.string.action_open);
			ga_label = "分類" + "_" + typeId;
			HBApplication.setFirebaseLogEvent(ga_category, ga_action, ga_label, "");


			// Runs on the handler so the password dialog, the age prompt and any fragment change
			// happen after the event handler returns; pkg, typeId and typeName are captured final
			// so the deferred work sees the values from this event.
			mHandler.post(() -> {
				final String currentUser = SystemManager.getInstance().getCurrentUser();
				final boolean isModuleType = UserPreferencesManager.getInstance().getPrefHomeIsModuleType(currentUser);

				// Three paths lead to the same "remember type, then open or refresh" step: a
				// normal category goes straight through, an 18+ category with a stored protection
				// password needs that password, and an 18+ category without one needs the age
				// confirmation unless it was already given.
				if (!BookDBManager.is18xCategoryOrIsbn(typeId)) {
					UserPreferencesManager.getInstance().setCloudLastSelectedTypeId(pkg.first, typeId);
					if (isModuleType) {
						addFragment(ModuleBookListFragmentV5.newInstance(pkg.first, typeId, typeName, false)
								, R.anim.right_in, R.anim.fragment_out, R.anim.fragment_out, R.anim.right_out);
					} else {
						BusProvider.getInstance().post(new NotifyMainPageRefreshEvent());
					}
				}
				else if (!UserPreferencesManager.getInstance().get18ProtectMiMa().isEmpty()) {
					final KollectDialogFragment dialog = KollectDialogFragment.newInstance(KollectDialogFragment.STYLE_NO_FRAME, R.style.KollectDialog);
					// The dialog is kept in passwordDialog until it is dismissed, and every
					// closing path sets the field back to null.
					passwordDialog = dialog;
					dialog.setTitle(getString(R.string.check_18x_password_dlg_title));
					LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
					View view = inflater.inflate(R.layout.subview_input_password_v5, null, false);
					EditText edPass = view.findViewById(R.id.ed_pass_for_check);
					TextView txMsg = view.findViewById(R.id.tx_checkpass_err_message);
					Button button = view.findViewById(R.id.btn_get_focus);

					edPass.setOnFocusChangeListener((v, hasFocus) -> {
						if (hasFocus && txMsg.getVisibility() == View.VISIBLE) {
							txMsg.setVisibility(View.INVISIBLE);
							edPass.setTextColor(Color.parseColor("#333333"));
						}
					});

					edPass.addTextChangedListener(new TextWatcher() {
						@Override
						public void beforeTextChanged(CharSequence s, int start, int count, int after) {

						}

						@Override
						public void onTextChanged(CharSequence s, int start, int before, int count) {
							// The text watcher only clears the error on API levels from
							// VANILLA_ICE_CREAM up; on older versions only regaining focus clears
							// it.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
								if (!edPass.getText().isEmpty()) {
									txMsg.setVisibility(View.INVISIBLE);
									edPass.setTextColor(Color.parseColor("#333333"));
								}
							}
						}

						@Override
						public void afterTextChanged(Editable s) {

						}
					});

					dialog.setView(view);
					dialog.setLeftButton(getString(R.string.reader_button_no), leftView -> {
						dialog.dismiss();
						passwordDialog = null;
					});
					dialog.setRightButton(getString(R.string.reader_button_ok), rightView -> {
						// Focus is moved to the hidden button before the check, so that if the
						// password is wrong, tapping the field again fires the focus listener and
						// hides the error message.
						edPass.clearFocus();
						button.setFocusable(true);
						button.requestFocusFromTouch();

						final String inputText = edPass.getText().toString();
						// An empty entry does nothing and leaves the dialog open; because the
						// dialog cannot be cancelled, the only other way out is the left button.
						if (!inputText.isEmpty()) {
							if (inputText.equals(UserPreferencesManager.getInstance().get18ProtectMiMa())) {
								dialog.dismiss();
								passwordDialog = null;
								UserPreferencesManager.getInstance().setCloudLastSelectedTypeId(pkg.first, typeId);
								if (isModuleType) {
									addFragment(ModuleBookListFragmentV5.newInstance(pkg.first, typeId, typeName, false)
											, R.anim.right_in, R.anim.fragment_out, R.anim.fragment_out, R.anim.right_out);
								} else {
									BusProvider.getInstance().post(new NotifyMainPageRefreshEvent());
								}
							} else {
								// A wrong password keeps the dialog open, colours the text red and
								// shows the error; the focus listener and the text watcher put it
								// back to dark grey.
								edPass.setTextColor(Color.parseColor("#B01D00"));
								txMsg.setVisibility(View.VISIBLE);
							}
						}
					});
					dialog.setCancelable(false);
					dialog.show(getSupportFragmentManager(), "KollectDialogFragment");
				}
				else {
					if (!UserPreferencesManager.getInstance().get18Alert()) {
						check18XDialog = new CustomAlertDialogBuilder(this, R.style.ShelfBookInfoDialog
								, getString(R.string.kbook_alert) + "\n\n" + getResources().getString(R.string.is_18_alert)
								, getResources().getString(R.string.no_18)
								, getResources().getString(R.string.is_18)
								, new CustomAlertDialogBuilder.CustomAlertDialogListener() {
							@Override
							public void onLeftBtnOnClick() {
								// Refusing stores false, so the prompt appears again the next time
								// an 18+ category is chosen; accepting stores true and later
								// selections skip it.
								UserPreferencesManager.getInstance().is18Alert(false);
								check18XDialog = null;
							}

							@Override
							public void onRightBtnOnClick() {
								UserPreferencesManager.getInstance().is18Alert(true);
								check18XDialog = null;
								UserPreferencesManager.getInstance().setCloudLastSelectedTypeId(pkg.first, typeId);
								if (isModuleType) { //新顯示模式直接加入fragment 否則走舊作法回首頁
									ModuleBookListFragmentV5 analyze_fragment = ModuleBookListFragmentV5.newInstance(pkg.first, typeId, typeName, false);
									addFragment(analyze_fragment
											, R.anim.right_in, R.anim.fragment_out, R.anim.fragment_out, R.anim.right_out);
								} else {
									BusProvider.getInstance().post(new NotifyMainPageRefreshEvent());
								}
							}
						});
						check18XDialog.setCancelable(false);
						check18XDialog.show();
					} else {
						UserPreferencesManager.getInstance().setCloudLastSelectedTypeId(pkg.first, typeId);
						if (isModuleType) { //新顯示模式直接加入fragment 否則走舊作法回首頁
							ModuleBookListFragmentV5 analyze_fragment = ModuleBookListFragmentV5.newInstance(pkg.first, typeId, typeName, false);
							addFragment(analyze_fragment
									, R.anim.right_in, R.anim.fragment_out, R.anim.fragment_out, R.anim.right_out);
						} else {
							BusProvider.getInstance().post(new NotifyMainPageRefreshEvent());
						}
					}
				}
			});
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}

	public void onNotifyFamilyCheck(final RequestEventFamilyCheck event) {
	}

	public void refreshContents() {
	}

	/**
	 * The new home counts as visible only when the last shelf position is 1 and neither the
	 * full-content fragment nor the search fragment is present.
	 */
	public boolean isNewHomeVisibled(){
		if(UserPreferencesManager.getInstance().getUserLastShelfPosition() == 1){
			Fragment tempFrag = getSupportFragmentManager().findFragmentByTag("add_full_content_frame");
			Fragment tempFrag1 = getSupportFragmentManager().findFragmentByTag("add_search_frame");
			return tempFrag == null && tempFrag1 == null;
		}

		return false;
	}

	/**
	 * The renew flag moves between states: a paid user is set to 1; a logged-in, non-experience
	 * user who is not paid sees the expiry dialog once, and the flag is then set to 2 so it is not
	 * shown again.
	 */
	private void checkIfExpired() {
		PersonalLogic personalLogic = PersonalLogic.getInstance();
		if (!personalLogic.isLogin() || personalLogic.isExperience()) {
			return;
		}

		String user = SystemManager.getInstance().getCurrentUser();
		boolean isRegister = BookDBManager.getInst().isPaidUser(user);
		if (isRegister) {
			final int isConfirmRenewContact = UserPreferencesManager.getInstance().getPrefIsConfirmRenewContact(user);
			if (isConfirmRenewContact != 1) {
				UserPreferencesManager.getInstance().setPrefIsConfirmRenewContact(user, 1);
			}
			return;
		}

		final int isConfirmRenewContact = UserPreferencesManager.getInstance().getPrefIsConfirmRenewContact(user);

		if (isConfirmRenewContact != 2) {

			// Before the dialog is shown, the last selected package is reset to the default
			// monthly package, but only when a default package exists.
			if (PersonalLogic.getInstance().hasDefaultPKG()) {
				UserPreferencesManager.getInstance().saveUserLastSelectedPkg("PKG_10001", "月讀包全部書刊");
			}
			mHandler.post(() -> {
				final KollectDialogFragment dialog = KollectDialogFragment.newInstance(KollectDialogFragment.STYLE_NO_FRAME, R.style.KollectDialog);
				dialog.setCancelable(true);
				dialog.setTitle("提醒您，您的月讀包服務已終止，請前往書城官網續租，或按「取消」使用書城其他服務。");
				dialog.setLeftButton("取消", view -> dialog.dismiss());
				dialog.setRightButton("前往續租", view -> {
					dialog.dismiss();
					String gotoURL = "https://www.bookstore.example/Homes/monthly";
					SystemManager.getInstance().gotoBookStore(getActivity(), gotoURL, "");
				});
				dialog.show(getSupportFragmentManager(), "KollectDialogFragment");
				// The flag is written inside the posted block right after show(), so it only marks
				// the dialog as seen once it has actually been put up.
				UserPreferencesManager.getInstance().setPrefIsConfirmRenewContact(user, 2);
			});
		}
	}

	public void onNotifyServerAPIError(NotifyServerAPIErrorEvent event) {
		mHandler.post(() -> {
			final String message = getString(R.string.booklist_api_error_toast);
			final int duration = Toast.LENGTH_LONG;
			Toast.makeText(MainActivityV5.this, message, duration).show();
		});
	}

	public void onNotifyRedirectRedemptionEvent(NotifyRedirectRedemptionEvent event) {

		// The redirect waits 1.5 seconds rather than leaving right away.
		mHandler.postDelayed(
				() -> {
					SystemManager.getInstance().gotoBookStore(MainActivityV5.this
							, "https://www.bookstore.example/Experiences", null);

				}, 1500
		);

	}

	public void onNotifySyncDateAfterRedemptionEvent(NotifySyncDateAfterRedemptionEvent event) {

		mHandler.postDelayed(
				() -> {
					// Book-list sync after redemption is skipped for guests and experience
					// accounts. The audio list timestamp is cleared and the update state is set
					// only when syncBookList returns true.
					if (PersonalLogic.getInstance().isLogin() && !PersonalLogic.getInstance().isExperience()) {
						if (SyncDataLogic.getInstance().syncBookList(MainActivityV5.this, true)) {
							final String user = SystemManager.getInstance().getCurrentUser();
							PersonalLogic.getInstance().clearAudioBookListLastUpdate(user);
							SyncDataLogic.getInstance().setAPPUpdateStatus(user, SyncDataLogic.AppUpdateState.APP_UPDATEING);
						}
					}
				}, 1500
		);

	}

	public void onNotifyNewPushMsgEvent(NotifyNewPushMsgEvent event) {
		mHandler.post(() -> {
			String customMsg = event.getCustomMsg();
			// The message falls back in order: the event's own text, then the stored GCM message,
			// then a generic count message built from getMsgCount().
			if (customMsg == null || customMsg.isEmpty()) {
				customMsg = UserPreferencesManager.getInstance().getGCMMessage();
			}
			if (customMsg == null || customMsg.isEmpty()) {
				customMsg = "您有 " + event.getMsgCount() + " 個訊息通知，請至訊息中心查看。";
			}
			Toast.makeText(MainActivityV5.this, customMsg, Toast.LENGTH_SHORT).show();
		});
	}

	// 切換 Hamiko 畫面：不存在則新增，隱藏則顯示並重新載入，否則隱藏
	public void onNotifyOpenHamikoFromMainEvent(NotifyOpenHamikoFromMainEvent event) {
		// One event toggles the panel: the first time it is added, if hidden it is shown and
		// reloaded with the keyword, and if visible it is hidden, in which case the keyword is
		// ignored.
		mHandler.post(() -> {
			FragmentManager fragmentManager = getSupportFragmentManager();
			HamikoFragment hamikoFragment = (HamikoFragment) fragmentManager.findFragmentByTag("HamikoFragment");
			if (hamikoFragment == null) {
				hamikoFragment = HamikoFragment.newInstance(false, event.getKeyword());
				fragmentManager.beginTransaction().add(R.id.hamiko_layout, hamikoFragment, "HamikoFragment").commit();
			} else {
				if (hamikoFragment.isHidden()) {
					fragmentManager.beginTransaction().show(hamikoFragment).commit();
					hamikoFragment.reload(event.getKeyword());
				} else {
					fragmentManager.beginTransaction().hide(hamikoFragment).commit();
				}
			}
		});
	}
	
	public void onNotifyGetHomeModeDataEvent(RequestEventGetHomeModeDataEvent event) {
		if (event.eventType == RequestEventGetHomeModeDataEvent.EventType.FAIL) {
			// A failed home-mode fetch is retried at once when online, otherwise after 5000 ms.
			// Each retry that fails raises this event again, so retries repeat until one succeeds.
			if (HBApplication.isNetworkConnectionOK) { //立即重新取得首頁模式資料
				SyncDataLogic.getInstance().getHomeModeData(new HomeModeRequestParam());
			} else { //5秒後重取.
				mHandler.postDelayed(() -> SyncDataLogic.getInstance().getHomeModeData(new HomeModeRequestParam()), 5000);
			}
		}
	}

	/**
	 * 初始化 VIVE 眼鏡連線。
	 * @return true 表示初始化成功，false 表示失敗或被阻斷。
	 */
	private boolean initViveGlassesConnection() {
		if (!UserPreferencesManager.getInstance().getPrefSupportViveGlasses()) {
			Log.d(TAG, "使用者未啟用 VIVE 眼鏡功能，中斷連線初始化。");
			return false;
		}

		// 1. 單例尚未建立時先行初始化
		if (ViveGlassesKitManager.getInstance() == null) {
			Log.w(TAG, "偵測到 ViveGlassesKitManager 尚未建立，立刻執行動態初始化...");
			ViveGlassesKitManager.init(this.getApplicationContext());
		}

		// 2. 獲取實例
		ViveGlassesKitManager viveGlassMgr = ViveGlassesKitManager.getInstance();
		if (viveGlassMgr == null) {
			Log.e(TAG, "初始化失敗：ViveGlassesKitManager 實例為 null！");
			return false;
		}

		// 3. 啟動前景服務、設定監聽器並開始連線
		startGlassesForegroundService();
		setViveGlassesListener();
		viveGlassMgr.startConnection();

		return true;
	}


	/**
	 * 設置 VIVE 眼鏡相關監聽器。
	 */
	private void setViveGlassesListener(){
		ViveGlassesKitManager viveGlassMgr = ViveGlassesKitManager.getInstance();
		if (viveGlassMgr == null) {
			Log.e(TAG, "眼鏡模組未就緒，暫時無法使用語音功能");
			return;
		}

		Log.d(TAG, "開始設定 VIVE 眼鏡監聽器...");
		viveGlassMgr.setViveGlassListener(new ViveGlassListener() {
			@Override
			public void onConnectionChanged(boolean status) {
				if (status) {
					Log.d(TAG, "VIVE Eagle已連線");
					// Connection callbacks may arrive off the main thread, so the toasts are
					// posted with runOnUiThread.
					runOnUiThread(() -> Toast.makeText(MainActivityV5.this, "VIVE Eagle已連線", Toast.LENGTH_SHORT).show());
				} else {
					Log.d(TAG, "未偵測到VIVE Eagle");
					runOnUiThread(() -> Toast.makeText(MainActivityV5.this, "未偵測到VIVE Eagle", Toast.LENGTH_SHORT).show());
				}
			}

			@Override
			public void onSpeechTranscribed(String text) {
				Log.d(TAG, "MainActivityV5收到語音事件! Text: " + text);
				if (text != null) {
					// The text is trimmed before matching; a null text or a text with no matching
					// command is ignored.
					Bundle targetBundle = matchVoiceCommandToBundle(text.trim());
					if (targetBundle != null) {
						// 回到 UI 執行緒以操作 View
						runOnUiThread(() -> handleShortcutIntent(targetBundle));
					}
				}
			}

			@Override
			public void onKeyEvent(KeyEvent keyEvent) {
				if (keyEvent != null) {

					Log.d(TAG, "MainActivityV5 收到眼鏡硬體按鍵事件! keyEvent: " + keyEvent.name());

					// Key events that arrive before audioViewModel is set are dropped; only
					// AIBUTTON is handled, and it toggles between pause and play based on the
					// current playing state.
					if (audioViewModel == null) {
						Log.w(TAG, "拒絕執行按鍵控制：audioViewModel 尚未初始化就緒。");
						return;
					}

					// AI 按鍵切換播放與暫停
					if (keyEvent == KeyEvent.AIBUTTON) {
						// The choice between Pause and Play is made when the event arrives, not
						// when the posted action runs.
						mHandler.post(audioViewModel.isCurrentlyPlaying() ? playerManager::Pause : playerManager::Play);
						return;
					}
				}
			}
		});
	}

	/**
	 * 觸發眼鏡喚醒流程。
	 * 確認設定、權限與單例存活後，開始語音轉錄；單例不存在時重新初始化連線。
	 */
	private void wakeupViveGlassesChain() {
		if (!UserPreferencesManager.getInstance().getPrefSupportViveGlasses()) {
			Log.d(TAG, "wakeupViveGlassesChain: 使用者未啟用 VIVE 眼鏡功能，放棄喚醒。");
			return;
		}

		if (!SystemManager.checkGlassesPermissions(this)) {
			Log.w(TAG, "wakeupViveGlassesChain: 權限不足，放棄喚醒，並重置初始化旗標。");
			// If permissions are missing, the initialized flag is cleared so a later wake-up
			// starts over instead of treating the SDK as ready.
			isViveGlassesSdkInitialized = false;
			return;
		}

		// 再次確認單例存活
		ViveGlassesKitManager viveGlassMgr = ViveGlassesKitManager.getInstance();
		if (viveGlassMgr == null) {
			Log.e(TAG, "wakeupViveGlassesChain: ViveGlassesKitManager 為 null，嘗試重新初始化連線。");
			// With no instance, the full connection setup runs and its result becomes the flag;
			// with an instance, only transcription is restarted.
			isViveGlassesSdkInitialized = initViveGlassesConnection();
		} else {
			Log.i(TAG, "主動觸發 VIVE Eagle 眼鏡健康度檢查與連線喚醒...");
			viveGlassMgr.prepareAndStartTranscription();
		}
	}

	// 問卷目前停用，固定不顯示
	private boolean show423ContestQuestionnaire() {
		return false;
	}

	@Override
	public Activity getActivity() {
		// The activity returns itself, so code written against getActivity() also works here.
		return this;
	}

    /**
     * Otto holds strong references to its subscribers. This proxy is registered in place of the
     * activity and reaches it only through a weak reference, so the bus alone cannot keep the
     * activity in memory.
     */
    private static class EventBusProxy {
        /**
         * The proxy must stay unregistered from the bus while the activity is alive. Once it is
         * unregistered, the activity receives none of the events below.
         */
        private final WeakReference<MainActivityV5> activityRef;

        public EventBusProxy(MainActivityV5 activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Subscribe
        public void OnNotifyLoginRefreshUIEvent(NotifyLoginRefreshUIEvent event) {
            // Each handler forwards only while the activity is still reachable. Events that arrive
            // after it has been collected are dropped.
            MainActivityV5 activity = activityRef.get();
            if (activity != null)
                activity.OnNotifyLoginRefreshUIEvent(event);
        }

        @Subscribe
        public void onNotifyChangeToDownloadHistoryEvent(NotifyChangeToDownloadHistoryEvent event) {
            MainActivityV5 activity = activityRef.get();
            if (activity != null)
                activity.onNotifyChangeToDownloadHistoryEvent(event);
        }

        @Subscribe
        public void onGetSearchBookEvent(SearchBookEvent event) {
            MainActivityV5 activity = activityRef.get();
            if (activity != null)
                activity.onGetSearchBookEvent(event);
        }

        @Subscribe
        public void onLoginStatusChange(LoginStatusChangeEvent evt) {
            MainActivityV5 activity = activityRef.get();
            if (activity != null)
                activity.onLoginStatusChange(evt);
        }

        @Subscribe
        public void onNotifyGetOMIAEventArticle(RequestEventGetOMIAEventArticle evt) {
            MainActivityV5 activity = activityRef.get();
            if (activity != null)
                activity.onNotifyGetOMIAEventArticle(evt);
        }

        @Subscribe
        public void onNotifyReceiveOverProcessService(OverProcessServiceNotify evt) {
            MainActivityV5 activity = activityRef.get();
            if (activity != null)
                activity.onNotifyReceiveOverProcessService(evt);
        }

        @Subscribe
        public void onNotifyReceiveGetArticleInfo(RequestEventGetArticleInfo evt) {
            MainActivityV5 activity = activityRef.get();
            if (activity != null)
                activity.onNotifyReceiveGetArticleInfo(evt);
        }

        @Subscribe
        public void onShowOperationTips(ShowOperationTipsEvent evt) {
            MainActivityV5 activity = activityRef.get();
            if (activity != null)
                activity.onShowOperationTips(evt);
        }

        @Subscribe
        public void onLogoutMissionAuthToken(RequestEventAuthTokenLogout evt) {
            MainActivityV5 activity = activityRef.get();
            if (activity != null)
                activity.onLogoutMissionAuthToken(evt);
        }

        @Subscribe
        public void onNotifyRequestEventGetAudioPkgCategory(RequestEventGetAudioPkgCategory evt) {
            MainActivityV5 activity = activityRef.get();
            if (activity != null)
                activity.onNotifyRequestEventGetAudioPkgCategory(evt);
        }

        @Subscribe
        public void onGetMissionPointsDone(RequestEventGetMissionPoints evt) {
            MainActivityV5 activity = activityRef.get();
            if (activity != null)
                activity.onGetMissionPointsDone(evt);
        }

        @Subscribe
        public void onGetCompanyArData(RequestEventGetCompanyArData evt) {
            MainActivityV5 activity = activityRef.get();
            if (activity != null)
                activity.onGetCompanyArData(evt);
        }

        @Subscribe
        public void onAuthTokenAbnormal(RequestEventAuthMissionAbnormal evt) {
            MainActivityV5 activity = activityRef.get();
            if (activity != null)
                activity.onAuthTokenAbnormal(evt);
        }

        @Subscribe
        public void onNotifyOpenBlogReader(RequestEventOpenBlogReader evt) {
            MainActivityV5 activity = activityRef.get();
            if (activity != null)
                activity.onNotifyOpenBlogReader(evt);
        }

        @Subscribe
        public void onNotifyExperienceCountDown(RequestEventNotifyExperienceCountDown evt) {
            MainActivityV5 activity = activityRef.get();
            if (activity != null)
                activity.onNotifyExperienceCountDown(evt);
        }

        @Subscribe
        public void onNotifyShowAudioPlayerEvent(NotifyShowAudioPlayerEvent evt) {
            MainActivityV5 activity = activityRef.get();
            if (activity != null)
                activity.onNotifyShowAudioPlayerEvent(evt);
        }

        @Subscribe
        public void onNotifyShowAudioTrackTextEvent(NotifyShowAudioTrackTextEvent evt) {
            MainActivityV5 activity = activityRef.get();
            if (activity != null)
                activity.onNotifyShowAudioTrackTextEvent(evt);
        }

        @Subscribe
        public void onNotifyShowAudioAlbumEvent(NotifyShowAudioAlbumEvent evt) {
            MainActivityV5 activity = activityRef.get();
            if (activity != null)
                activity.onNotifyShowAudioAlbumEvent(evt);
        }

        @Subscribe
        public void onNotifyGPSLocationDoneEvent(NotifyGPSLocationDoneEvent evt) {
            MainActivityV5 activity = activityRef.get();
            if (activity != null)
                activity.onNotifyGPSLocationDoneEvent(evt);
        }

        @Subscribe
        public void onNotifyCouponExchangeFinish(CouponExchangeFinishEvent evt) {
            MainActivityV5 activity = activityRef.get();
            if (activity != null)
                activity.onNotifyCouponExchangeFinish(evt);
        }

        @Subscribe
        public void onNotifyAudioPlayerPlayStateChangedEvent(NotifyAudioPlayerPlayStateChangedEvent evt) {
            MainActivityV5 activity = activityRef.get();
            if (activity != null)
                activity.onNotifyAudioPlayerPlayStateChangedEvent(evt);
        }

        @Subscribe
        public void onNotifyAudioPlayerIndexChangedEvent(NotifyAudioPlayerIndexChangedEvent evt) {
            MainActivityV5 activity = activityRef.get();
            if (activity != null)
                activity.onNotifyAudioPlayerIndexChangedEvent(evt);
        }

        @Subscribe
        public void onNotifyPauseAudioPlayerByReaderEvent(NotifyPauseAudioPlayerByReaderEvent evt) {
            MainActivityV5 activity = activityRef.get();
            if (activity != null)
                activity.onNotifyPauseAudioPlayerByReaderEvent(evt);
        }

        @Subscribe
        public void onNotifyARShowLBSUserLoginDlgEvent(ARShowLBSUserLoginDlgEvent evt) {
            MainActivityV5 activity = activityRef.get();
            if (activity != null)
                activity.onNotifyARShowLBSUserLoginDlgEvent(evt);
        }

        /**
         * 监听 LBS 登入成功事件
         *
         * @param evt LBS 登入成功事件
         */
        @Subscribe
        public void onLBSLoginSuccessEvent(LBSLoginSuccessEvent evt) {
            MainActivityV5 activity = activityRef.get();
            if (activity != null)
                activity.onLBSLoginSuccessEvent(evt);
        }

        @Subscribe
        public void onNotifyRefreshHomeModuleEvent(NotifyRefreshHomeModuleEvent evt) {
            MainActivityV5 activity = activityRef.get();
            if (activity != null)
                activity.onNotifyRefreshHomeModuleEvent(evt);
        }

        @Subscribe
        public void onNotifyChangeShelfToBlogEvent(NotifyChangeShelfToBlogEvent evt) {
            MainActivityV5 activity = activityRef.get();
            if (activity != null)
                activity.onNotifyChangeShelfToBlogEvent(evt);
        }

        @Subscribe
        public void onLoginDone(RequestEventPostLoginDone evt) {
            MainActivityV5 activity = activityRef.get();
            if (activity != null)
                activity.onLoginDone(evt);
        }

        @Subscribe
        public void onNotifyFamilyCheck(RequestEventFamilyCheck evt) {
            MainActivityV5 activity = activityRef.get();
            if (activity != null)
                activity.onNotifyFamilyCheck(evt);
        }

        @Subscribe
        public void onNotifyShowLimitEvent(NotifyShowLimitEvent evt) {
            MainActivityV5 activity = activityRef.get();
            if (activity != null)
                activity.onNotifyShowLimitEvent(evt);
        }

        @Subscribe
        public void onNotifyShowFollowedEvent(NotifyShowFollowedEvent evt) {
            MainActivityV5 activity = activityRef.get();
            if (activity != null)
                activity.onNotifyShowFollowedEvent(evt);
        }

        @Subscribe
        public void onNotifyShowReadUsualEvent(NotifyShowReadUsualEvent evt) {
            MainActivityV5 activity = activityRef.get();
            if (activity != null)
                activity.onNotifyShowReadUsualEvent(evt);
        }

        @Subscribe
        public void onNotifyShowPopularEvent(NotifyShowPopularEvent evt) {
            MainActivityV5 activity = activityRef.get();
            if (activity != null)
                activity.onNotifyShowPopularEvent(evt);
        }

        @Subscribe
        public void onNotifyShowNewArrivalEvent(NotifyShowNewArrivalEvent evt) {
            MainActivityV5 activity = activityRef.get();
            if (activity != null)
                activity.onNotifyShowNewArrivalEvent(evt);
        }

        @Subscribe
        public void onNotifyShowCommonFullEvent(NotifyShowCommonFullEvent evt) {
            MainActivityV5 activity = activityRef.get();
            if (activity != null)
                activity.onNotifyShowCommonFullEvent(evt);
        }

        @Subscribe
        public void onNotifyShowBookCloubEvent(NotifyShowBookCloubEvent evt) {
            MainActivityV5 activity = activityRef.get();
            if (activity != null)
                activity.onNotifyShowBookCloubEvent(evt);
        }

        @Subscribe
        public void onSelectedCategory(SelectedCategoryEvent evt) {
            MainActivityV5 activity = activityRef.get();
            if (activity != null)
                activity.onSelectedCategory(evt);
        }

        @Subscribe
        public void onNotifyServerAPIError(NotifyServerAPIErrorEvent evt) {
            MainActivityV5 activity = activityRef.get();
            if (activity != null)
                activity.onNotifyServerAPIError(evt);
        }

        @Subscribe
        public void onNotifyRedirectRedemptionEvent(NotifyRedirectRedemptionEvent evt) {
            MainActivityV5 activity = activityRef.get();
            if (activity != null)
                activity.onNotifyRedirectRedemptionEvent(evt);
        }

        @Subscribe
        public void onNotifySyncDateAfterRedemptionEvent(NotifySyncDateAfterRedemptionEvent evt) {
            MainActivityV5 activity = activityRef.get();
            if (activity != null)
                activity.onNotifySyncDateAfterRedemptionEvent(evt);
        }

        @Subscribe
        public void onNotifyNewPushMsgEvent(NotifyNewPushMsgEvent evt) {
            MainActivityV5 activity = activityRef.get();
            if (activity != null)
                activity.onNotifyNewPushMsgEvent(evt);
        }

        @Subscribe
        public void onNotifyOpenHamikoFromMainEvent(NotifyOpenHamikoFromMainEvent evt) {
            MainActivityV5 activity = activityRef.get();
            if (activity != null)
                activity.onNotifyOpenHamikoFromMainEvent(evt);
        }

        @Subscribe
        public void onNotifyGetHomeModeDataEvent(RequestEventGetHomeModeDataEvent evt) {
            MainActivityV5 activity = activityRef.get();
            if (activity != null)
                activity.onNotifyGetHomeModeDataEvent(evt);
        }
    }

    // Protected Static Inner Class
    protected static class H extends Handler {

        /**
         * Holding the activity weakly stops delayed messages, queued up to 500 ms ahead, from
         * keeping a finished activity alive.
         */
        private final WeakReference<MainActivityV5> mActivity;

        public H(MainActivityV5 activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message message) {
            // The Handler holds the activity weakly, so messages still queued after the activity
            // is collected are ignored. A retry chain also stops there, because nothing is
            // re-posted.
            MainActivityV5 activity = mActivity.get();
            if (activity != null) {
                if (message.what == MSG_UPDATE_AUDIO_PLAY_STATUS) {
                    // playerManager is static and may be null or have no player. In that case the
                    // message is consumed and polling stops.
                    if (playerManager != null && playerManager.isPlayerExist()) {
                        int playbackState = playerManager.getPlaybackState();

                        // Only these two states keep the polling loop alive. Every other state
                        // stops the re-post, so progress updates end until a new
                        // MSG_UPDATE_AUDIO_PLAY_STATUS is sent from elsewhere.
                        if (playbackState == 3 || playbackState == 2) {
                            long duration = playerManager.getDuration();
                            long currentPosition = playerManager.getCurrentPosition();
                            // A duration of zero or less skips the UI updates for this tick, while
                            // the poll below is still re-posted. This keeps the fragment's range
                            // from being set to a non-positive value.
                            if (duration > 0) {
                                if (activity.mAudioPlayerFragment != null && activity.mAudioPlayerFragment.get() != null) {
                                    // The fragment's range is a float, so it is rounded before
                                    // being compared with the whole-millisecond duration. setRange
                                    // then runs only when the rounded range differs from the
                                    // duration, not on every 500 ms tick.
                                    if ((Math.round(activity.mAudioPlayerFragment.get().getRange()) != (float) duration)) {
                                        activity.mAudioPlayerFragment.get().setRange((float) duration);
                                    }
                                    activity.mAudioPlayerFragment.get().setProgress(currentPosition);
                                }

                                // Listeners are held weakly, so entries whose targets were
                                // collected read as null and are skipped. They are not removed
                                // from the list here.
                                for (WeakReference<AudioPlayerUpdateProgressListener> listenerRef : activity.updateProgressListenerRefs) {
                                    if (listenerRef.get() != null) {
                                        listenerRef.get().updateProgress(duration, currentPosition);
                                    }
                                }
                            }
                            // Poll the playback position again while playing
                            this.sendEmptyMessageDelayed(MSG_UPDATE_AUDIO_PLAY_STATUS, 500);
                        } else if (playbackState == 1) {

                        } else if (playbackState == 4) {
                            // Playback has ended
                            playerManager.stayAwake(false);
                            // The track info is cleared and the ENDED state is posted before the
                            // saved position is reset and the next album is chosen. Subscribers
                            // therefore see the end of the old track first.
                            activity.setAudioInfo(null);
                            BusProvider.getInstance().post(new NotifyAudioPlayerPlayStateChangedEvent(
                                    NotifyAudioPlayerPlayStateChangedEvent.PLAY_STATE.ENDED));

                            String sis = SystemManager.getInstance().getCurrentUser();
                            // An index of -1 and a time of 0 are stored so that the finished book
                            // is not resumed from its last position.
                            UserPreferencesManager.getInstance().setAudioBookLastPlayIndex(sis, -1);
                            UserPreferencesManager.getInstance().setAudioBookLastPlayTime(sis, 0);
                                // Continue with the next album, if there is one
                                boolean hasNext = audioViewModel.moveToNextAlbum();
                                if (hasNext) {
                                    Log.d("Player", "已切換到下一張專輯進行連播");
                                } else {
                                    Log.d("Player", "專輯列表全部播放完畢！");
                                }

                        }
                    }
                } else if (message.what == MSG_SERVER_ASSIGN_SHIEF) {
                    // arg1 is a retry budget that goes down by one on each attempt. A first
                    // message with arg1 = 3 tries at most three times, 500 ms apart, and is then
                    // dropped without notice. With arg1 of 1 or less, the request gets only this
                    // one attempt.
                    int count = message.arg1 - 1;
                    Bundle bundle = message.getData();
                    String shelf = bundle.getString("shelf");
                    String bookId = bundle.getString("bookId");
                    boolean isFirstInstall = bundle.getBoolean("isFirstInstall");

                    // The shelf can be assigned only after both the footer and the current content
                    // fragment exist. Until then, the request is re-posted with the same bundle
                    // and the reduced count.
                    if (activity.mFooterFragment != null && activity.getCurrentContentFragment() != null) {
                        activity._serverAssignShelf(shelf, bookId, isFirstInstall);
                    } else {
                        if (count > 0) {
                            // A fresh Message and Bundle are built because the Handler recycles
                            // the delivered message once handleMessage returns, so it cannot be
                            // sent again.
                            Bundle newBundle = new Bundle();
                            newBundle.putString("shelf", shelf);
                            newBundle.putString("bookId", bookId);
                            newBundle.putBoolean("isFirstInstall", isFirstInstall);
                            Message newMsg = new Message();
                            newMsg.what = MSG_SERVER_ASSIGN_SHIEF;
                            newMsg.arg1 = count;
                            newMsg.setData(newBundle);
                            sendMessageDelayed(newMsg, 500);
                        }
                    }
                } else if (message.what == MSG_SERVER_AUDIO_BOOK) {
                    // This uses the same countdown as the shelf branch. arg1 is the number of
                    // attempts left, and the request is dropped silently when it reaches zero.
                    int count = message.arg1 - 1;
                    Bundle bundle = message.getData();
                    String categoryId = bundle.getString("categoryId");
                    String bookId = bundle.getString("bookId");

                    // The audio book can be opened only once the footer and the content fragment
                    // are both present. Otherwise it is retried after 500 ms while the count
                    // allows.
                    if (activity.mFooterFragment != null && activity.getCurrentContentFragment() != null) {
                        activity._serverOpenAudioBook(categoryId, bookId);
                    } else {
                        if (count > 0) {
                            Bundle newBundle = new Bundle();
                            newBundle.putString("categoryId", categoryId);
                            newBundle.putString("bookId", bookId);
                            Message newMsg = new Message();
                            newMsg.what = MSG_SERVER_AUDIO_BOOK;
                            newMsg.arg1 = count;
                            newMsg.setData(newBundle);
                            sendMessageDelayed(newMsg, 500);
                        }
                    }
                }
            }
        }
    }

    /**
     * Downloads a cover image off the UI thread and hands it to the activity, then refreshes the
     * audio notification to match the player state.
     */
    public class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        private final static String LOG_E_TAG = "DownloadImageTask";
        /**
         * Held weakly so a pending download does not keep a destroyed activity alive;
         * onPostExecute drops the result once it is collected.
         */
        private final WeakReference<MainActivityV5> activityWeakRef;

        public DownloadImageTask(MainActivityV5 activity) {
            this.activityWeakRef = new WeakReference<>(activity);
        }

        protected Bitmap doInBackground(String... urls) {
            String urlDisplay = urls[0];
            Bitmap coverImg = null;
            try (InputStream in = new URL(urlDisplay).openStream()) {
                coverImg = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                // A missing exception message is logged as "null".
                Log.e(LOG_E_TAG, String.valueOf(e.getMessage()));
                e.printStackTrace();
            }
            // Null when the URL cannot be opened or the stream does not decode as an image.
            return coverImg;
        }

        protected void onPostExecute(Bitmap result) {
            MainActivityV5 activity = activityWeakRef.get();
            if (activity != null) {
                if (result != null) {
                    // The old bitmap is recycled before being replaced, so nothing else may still
                    // be drawing it.
                    if (activity.mCoverBitmap != null) {
                        activity.mCoverBitmap.recycle();
                        activity.mCoverBitmap = null;
                    }
                    activity.mCoverBitmap = result;
                } else {
                    // A failed download clears the old cover rather than keeping it.
                    if (activity.mCoverBitmap != null) {
                        activity.mCoverBitmap.recycle();
                        activity.mCoverBitmap = null;
                    }
                }
                if (playerManager != null) {
                    String notificationAction = "action_audio_book_play";
                    // A stopped player gets its notification cancelled; a running one shows pause
                    // while playing and play otherwise.
                    if (playerManager.isRunning()) {
                        if (playerManager.isPlaying()) {
                            notificationAction = "action_audio_book_pause";
                        }
                        buildAudioNotification(notificationAction);
                    } else {
                        cancelAudioNotification();
                    }
                }
            }
        }
    }
}
