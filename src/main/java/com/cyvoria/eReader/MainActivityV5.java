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

public class MainActivityV5 extends AppCompatActivity implements
        OnFragmentAction,
        LoaderManager.LoaderCallbacks<Cursor> {

    public enum NEW_SUBSCRIBE_OPEN {
        NONE, BY_MAINACTIVITY, BY_DIALOGACTIVITY
    }

    public enum NEW_ARTICLE_OPEN {
        NONE, 
        BY_ARTICLEFRAGMENT,
        BY_READER_EXTEND
    }

    public interface AudioPlayerUpdateProgressListener {
        void updateProgress(long elapsedTime, long totalTime);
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
    /**
     * Final loader ids, which must be distinct so that the loader callbacks can tell their cursors
     * apart.
     */
    private final int LOADER_ID_PKG;
    private final int LOADER_ID_MISSION_MSG_COUNT;
    private final int LOADER_ID_USER_BOUGHT_BOOK_INFO;
    private boolean mIsOnPause;
    private boolean isOTTORegistered;
    
    public boolean isBookShelfEditShow;
    public boolean isBookShelfFilterShow;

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

    private Dialog check18XDialog;
    private KollectDialogFragment passwordDialog;
    private BookLogic.BookSelfType mBookSelfType;
    private DownloadBroadcastReceiver mDownloadBroadcastReceiver;
    private EventBusProxy mEventBusProxy;
    protected MainBroadCastObserver mainBroadCastObserver;
    private ResultCodeReciver resultCodeReciver;
    private RotateLoading rotateLoading;
    private ScreenshotObserver screenshotObserver;
    private FrameLayout transparentBgView;
    private WindowInfoTrackerCallbackAdapter windowInfoTracker;

    private boolean isShelfCategoryListOpen;
    /**
     * Volatile because the edit and filter mode flags can be read from threads other than the one
     * that sets them. Each single read or write is atomic, but a read-then-write sequence is not.
     */
    private volatile boolean mIsEditModeOn;
    private volatile boolean mIsFilterModeOn;
    private boolean isShowImportBookComment;

    // 轮播图片高度
    public static int BannerH;

    // Header 高度
    private static int headerHeight;
    // Swipe 高度
    private static int swipeHeight;
    // 分类列表高度
    private static int categoryHeight;

    private int swipe_action_id;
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
    protected boolean isServerOpenBook;
    protected boolean isServerDownloadBook;

    protected String dataForWebReturn;

    public boolean isDownloadRecordCheck;
    protected String tmpDownloadCheckBookId;

    public static final String BLOG_GET_SINGLEBOOK_MSG_PREFIX = "blogarticle";
    public static final String BLOG_RECOMMEND_GET_SINGLEBOOK_MSG_PREFIX = "blogRecommend";

    public boolean isBlogArticleCheck;

    // GAにbook_openのカウントを行う際、使用する変数
    public String ga_category;
    public String ga_action;
    public String ga_label;
    public int ga_value;
    public boolean ga_book_opened;
    public String ga_recommend_category;
    public String ga_recommend_action;
    public String ga_recommend_label;
    public String ga_recommend_book_opened;

    private String qrcodeFromWeb;
    /**
     * The foreground start and stop actions share one prefix. A receiver matching these must use
     * the exact strings.
     */
    public static final String ACTION_STOP_FOREGROUND 
                            = "com.weldevan.eReader.action_stop_foreground";

    private int mNewMissionCount;
    private boolean isKillProcessAfterOnDestroy;
    private Intent missionIntent;
    private Bitmap mCoverBitmap;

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
    protected static H mHandler;

    public static boolean showScreenOverlaysWarningFlag = true;
    /**
     * Created once per process and shared by all instances of this activity.
     */
    public static ScreenOverlayWarningNotifyObj screenOverlayWarningNotifyObj = new ScreenOverlayWarningNotifyObj();

    private static final String TAG = MainActivityV5.class.getSimpleName();
    private static Runnable mStopRefreshingRunnable = null;
    private static PlayerManager playerManager;

    private KollectDialogFragment mAppStoreScoreDialog;

    /**
     * Progress listeners are held weakly for the same reason. Entries whose referent is gone stay
     * in the list until removed, so callers must null-check each get().
     */
    private List<WeakReference<AudioPlayerUpdateProgressListener>> updateProgressListenerRefs;
    private final Consumer<WindowLayoutInfo> layoutInfoListener;
    private final BroadcastReceiver mBluetoothStateReceiver;
    private final FragmentManager.OnBackStackChangedListener backStackChangedListener;
    private final PkgListFragmentV5.PkgListListener mPkgListListener;
    private final ShelfListFragmentV5.ShelfListListener mShelfListListener;
    private final MainHeaderFragmentV5.OnMainHeaderTabListener mHeaderTabListener;
    private final MainFooterFragmentV5.OnMainFooterTabListener mFooterTabListener;
    private boolean isViveGlassesSdkInitialized;
    private final CollectArticleLogic.CollectArticleListener collectListener;
    private final ArticleLoadingFragment.ArticleLoadingListener loadingListener;
    private final SwipeRefreshLayout.OnRefreshListener onSwipeToRefresh;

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
    private Timer mFamilyCheckTimer;
    private TextToSpeech systemTts;
    protected ProgressDialog mLoadingDialog;
}
