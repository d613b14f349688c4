package com.cyvoria.eReader.activity.epub3;
import android.content.BroadcastReceiver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.loader.app.LoaderManager;

import com.cyvoria.eReader.BaseReaderActivity;
import com.cyvoria.eReader.book.data.BookInfo;
import com.cyvoria.eReader.business.logic.DownloadLogic;
import com.cyvoria.eReader.data.BookChapterItem;
import com.cyvoria.eReader.data.BookPageItem;
import com.cyvoria.eReader.data.SummaryData;
import com.cyvoria.eReader.downloader.streaming.DownloadTaskProgressEvent;
import com.cyvoria.eReader.fragment.OperationTipsFragment;
import com.cyvoria.eReader.fragment.reader.ReaderQuickMenuFragment;
import com.cyvoria.eReader.manager.KollectDialogFragment;
import com.cyvoria.eReader.parser.EPubParser;
import com.cyvoria.eReader.view.CustomAlertDialogBuilder;
import com.cyvoria.eReader.view.ReaderStatisticView;
import com.cyvoria.eReader.view.ReaderToolViewV6;
import com.cyvoria.eReader.viewer.epub3.EPub3ZoomViewer;
import com.cyvoria.eReader.viewer.newepub3.NewEPub3RenderView;
import com.cyvoria.eReader.viewer.newepub3.NewEPub3WebView;
import com.cyvoria.eReader.viewer.newepub3.ThumbnailGenerator;
import com.cyvoria.eReader.viewer.ppdf.PDFViewPager;
import com.cyvoria.eReader.viewer.ppdf.PreviewSlidePagerAdapter;
import com.cyvoria.eReader.viewer.ppdf.ReaderLoadingView;
import com.cyvoria.eReader.viewer.view.ChapterGalleryAdapter;
import com.cyvoria.eReader.viewer.view.ImageViewerActionBar;
import com.facebook.FacebookCallback;
import com.facebook.share.Sharer;
import com.squareup.otto.Subscribe;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Reader activity for EPUB3 books; it is also the cursor loader callback for the loader registered
 * under LOADER_ID_GET_CHAPTER.
 */
public class NewEPub3ReaderActivity extends BaseReaderActivity implements
        LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = "NewEPub3ReaderActivity";

    public static final String ACTION_PLAY = "action_play";
    public static final String ACTION_PAUSE = "action_pause";
    /**
     * Loader id passed to LoaderManager; it must differ from any other loader id used by this
     * activity, or the callbacks would receive the wrong cursor.
     */
    private static final int LOADER_ID_GET_CHAPTER = 10;

    /**
     * Request code for returning from the permission settings screen; result handling must match
     * this value.
     */
    private static int REQUESTCODE_ASK_PERMISSION_SETTING = 1001;

    /**
     * 當無障礙音頻前景播放時會彈出此notification的id
     */
    public static final int ID_NOTIFICATION_FOR_EPUB3_AUDIO_STATUSBAR = 33;

    public static final String mPageImgDir = "page_";

    // Forwards bus events to the activity without keeping it alive.
    private static class EventBusProxy {
        /**
         * Held weakly so that a bus registration that outlives the activity does not keep it from
         * being collected; events arriving after collection are dropped.
         */
        private final WeakReference<NewEPub3ReaderActivity> activityRef;

        public EventBusProxy(NewEPub3ReaderActivity activity) {
            this.activityRef = new WeakReference<NewEPub3ReaderActivity>(activity);
        }

        @Subscribe
        public void downloadProgressChanged(DownloadTaskProgressEvent event) {
            // The referent may already be cleared, so it is read once into a local and checked
            // before use.
            NewEPub3ReaderActivity activity = activityRef.get();
            if (activity != null) {
                activity.downloadProgressChanged(event);
            }
        }
    }

    private EventBusProxy mEventBusProxy;

    /**
     * apk/書本名稱
     */
    protected String mAppName;

    protected String mUserID;

    protected String mBookID;

    protected String mPackageId;

    protected String mIsbn;

    protected boolean mIsEDMBook = false;

    protected boolean mIsImportBook = false;

    protected boolean mIsRecommendBook = false;

    protected boolean mIsRecommendBookHaveReadLimit = false;

    protected boolean mIsSingleChapter = false;

    protected boolean mIsCollected = false;

    protected String mCollectedPath;

    protected int mBookLogShelfType;

    protected String mBookName;

    protected int mOrderType;

    protected boolean mIsMonthly;

    protected boolean mIsLandscape = false;

    protected boolean mIsBookLife = false;

    protected boolean mIsReverse = false;

    protected boolean mIsMetaReady = false;

    protected Handler mHandler;

    protected Toast mToast;

    protected BookInfo mBookInfo;

    protected String articleTitle;

    protected String articlePic;

    protected String mSubscribeName;

    private RelativeLayout markLayout;

    private RelativeLayout rlContentsLayout;

    private RelativeLayout mClickTurnPageModRl;

    protected EPubParser mEPubParser;

    protected String mWorkingDirectory;

    protected String mBookHtmlRoot;

    protected Map<String, BookChapterItem> mChapterList;

    protected Map<String, BookPageItem> mShowPageList;

    private ArrayList<String> mBookLifeContentImageList;

    private List<SummaryData> mSummaryData;

    // 系統提示是否開啟
    private boolean mIsShowReadTips = false;

    private boolean mIsStartInitReader = false;

    protected ReaderLoadingView loadingView;

    private boolean mIsReaderInitFinished = false;

    private boolean mIsChangePageFromOther = false;

    private boolean enableTurnByClick = false;

    private boolean mIsNeverOpen = false;

    private ImageView mbookMarkImg;

    protected NewEPub3RenderView mRenderView;

    /** 新式epub3 電子書閱讀器 用這一個ThumbnailGenerator **/
    protected ThumbnailGenerator mThumbnailGenerator;

    /** 自訂工具欄的View **/
    protected ReaderToolViewV6 mToolView;

    ReaderQuickMenuFragment mQuickMenuFragment;

    /**
     * Starts at -1, meaning no page has been shown yet, so the first real page number always
     * counts as a change.
     */
    protected int mCurrentPageNo = -1;

    protected int mPageNo;

    protected int mCurrentPosition = 0;

    private int mChapterPageHit;

    /**
     * Starts empty rather than null so chapter comparisons can run before the first chapter is
     * known.
     */
    protected String mNowChapter = "";

    protected String mPrevChapter = "";

    protected String mChapter;

    protected boolean mIsShowBookMark = true;

    protected boolean mBookMarkOnLeftLocation = false;

    protected boolean mIsGalleryViewCloseing = false;

    protected HashMap<String, BookInfo> mMultipleBookInfo;

    protected HashMap<Integer, String> mMultipleBookFromat;

    /** 小圖視圖用 */
    protected ImageViewerActionBar mGalleryView;

    protected ChapterGalleryAdapter mGalleryAdapter;

    protected PDFViewPager mPreviewPager;

    protected PreviewSlidePagerAdapter mPreviewPagerAdapter;

    protected List<String> mPreviewList;

    protected int mPreviewCurrentScollState = 0;

    /**
     * Zero until the screen size is measured; code that divides by it must wait for that.
     */
    private int mDeviceWidth = 0;

    private int mDeviceHeight = 0;

    private int onScrollDragX = 0;

    private int onScrollDragY = 0;

    protected boolean mIsScrolled = false;

    private boolean mPreviewPagerTouch = true;

    private boolean mPreviewPagerRightTouch = true;

    private boolean mPreviewPagerLeftTouch = true;

    /**
     * Time of the last touch-up, compared against PREVENT_DUPLICATE_CLICK_TIME to ignore rapid
     * repeat taps.
     */
    private long mLastTouchUpTime = 0L;

    private boolean mIsShowEditTips = false;

    // 阻止在快速点击时出现连续调用的时间间隔(单位：ms)
    protected final int PREVENT_DUPLICATE_CLICK_TIME;

    protected long startTime = 0L;

    private CustomAlertDialogBuilder mEditTipsDialog;

    private CustomAlertDialogBuilder mDownloadDialog;

    protected FrameLayout popLayout;

    protected ReaderLoadingView progressView;

    protected EPub3ZoomViewer zoomViewer;

    private ReaderStatisticView mReaderStatisticView;

    private View mReadTipsView;

    private View mTurnPageTipsView;

    private ImageView mPageLeftIv;

    private ImageView mPageRightIv;

    private OperationTipsFragment mOperationTipsFragment;

    private long deleteTicket;

    private long orderTicket;

    private ExecutorService loadPageExecutor;

    /**
     * Backing queue for loadPageExecutor's page-loading tasks.
     */
    private LinkedBlockingQueue<Runnable> loadPageQueue;

    private AudioManager mAudioManager;

    private MediaPlayer mTmpAudioPlayer;

    /**
     * Null until a clip is first played; callers must check for null before use.
     */
    private MediaPlayer mAudioPlayer = null;

    private String mAudioCurrentSrc = "";

    private String playingAudioSrc = "";

    private boolean isPaused = false;

    private String mIsPlayingAudioFileName = "";

    /**
     * Tracks the bus registration so register and unregister are each done only once.
     */
    private boolean isOTTORegistered = false;

    private String mStartReadBookTime;

    private String mStartReadChapterTime;

    /**
     * Null until the cover bitmap is loaded.
     */
    private Bitmap mCoverBitmap = null;

    /**
     * Together with is_portrait_mode, this records the page layout currently in use.
     */
    private boolean is_two_page_mode = false;

    private boolean is_portrait_mode = true;

    private int gobackPageNo = 0;

    private KollectDialogFragment permissionAskingDialogFragment = null;

    protected DownloadLogic.DownloadingListener streamingListener;

    /**
     * A final field, so it has to be registered while the activity is being constructed, before it
     * is started.
     */
    public final ActivityResultLauncher<PickVisualMediaRequest> pickEmailLauncher;

    public final ActivityResultLauncher<PickVisualMediaRequest> pickCoverLauncher;

    private ReaderToolViewV6.ReaderToolViewListener mReaderToolListener;

    private ReaderToolViewV6.ReaderToolViewDataProcessListener mReaderToolDataListener;

    private FacebookCallback<Sharer.Result> mFBShareCallback;

    protected AdapterView.OnItemClickListener mOnGalleryItemClickListener;

    private ThumbnailGenerator.ThumbnailGeneratorListener mThumbnailGeneratorListener;

    private NewEPub3WebView.EPub3WebViewListener mEPub3WebViewListener;

    private View.OnClickListener mBookMarkImgBtnClick;

    private BroadcastReceiver mDeleteOrderBookReceiver;

    private BroadcastReceiver mAddOrderBookReceiver;

    private BroadcastReceiver mNotificationReceiver;

}
