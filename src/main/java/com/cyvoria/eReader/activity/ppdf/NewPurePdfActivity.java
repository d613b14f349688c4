package com.cyvoria.eReader.activity.ppdf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.Handler;
import android.os.Messenger;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.loader.app.LoaderManager;

import com.cyvoria.eReader.BaseReaderActivity;
import com.cyvoria.eReader.OnFragmentAction;
import com.cyvoria.eReader.book.data.BookInfo;
import com.cyvoria.eReader.business.logic.DownloadLogic;
import com.cyvoria.eReader.data.SummaryData;
import com.cyvoria.eReader.db.book.data.BookMemo;
import com.cyvoria.eReader.db.book.data.BookSetting;
import com.cyvoria.eReader.downloader.streaming.DownloadTaskProgressEvent;
import com.cyvoria.eReader.fragment.OperationTipsFragment;
import com.cyvoria.eReader.fragment.reader.ReaderQuickMenuFragment;
import com.cyvoria.eReader.manager.KollectDialogFragment;
import com.cyvoria.eReader.server.data.ServerChapter;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyOpenHamikoFromMainEvent;
import com.cyvoria.eReader.util.events.RequestEvent.RequestBusEvent;
import com.cyvoria.eReader.view.CustomAlertDialogBuilder;
import com.cyvoria.eReader.view.PdfPaintBarView;
import com.cyvoria.eReader.view.QuickPopupView;
import com.cyvoria.eReader.view.ReaderAlertView;
import com.cyvoria.eReader.view.ReaderChgPageAlertView;
import com.cyvoria.eReader.view.ReaderToolViewV6;
import com.cyvoria.eReader.view.crop.CropImageView;
import com.cyvoria.eReader.view.draw.DrawViewEx;
import com.cyvoria.eReader.viewer.ppdf.PDFViewPager;
import com.cyvoria.eReader.viewer.ppdf.PDFViewer;
import com.cyvoria.eReader.viewer.ppdf.PPdfGestureFilter;
import com.cyvoria.eReader.viewer.ppdf.PdfExtendLayout;
import com.cyvoria.eReader.viewer.ppdf.PreviewSlidePagerAdapter;
import com.cyvoria.eReader.viewer.ppdf.ReaderLoadingView;
import com.cyvoria.eReader.viewer.purepdf.PPdfBook;
import com.cyvoria.eReader.viewer.view.ImageViewerActionBar;
import com.cyvoria.eReader.widget.CommentLabelBar;
import com.facebook.FacebookCallback;
import com.facebook.share.Sharer;
import com.squareup.otto.Subscribe;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;

import me.grantland.widget.AutofitTextView;

/**
 * Reader screen for PDF books.
 */
public class NewPurePdfActivity extends BaseReaderActivity implements DownloadLogic.DownloadingListener,
        LoaderManager.LoaderCallbacks<Cursor>, OnFragmentAction {
    protected static boolean DEBUG = false;
    /**
     * Loader ids must stay distinct from each other, because the shared LoaderCallbacks tell which
     * query finished only by its id.
     */
    protected static final int LOADER_ID_BOOK_SETTING    	= 0;
	protected static final int LOADER_ID_GET_CHAPTER    	= 10;
	/**
	 * Kept private and far from the protected ids, so a subclass that adds its own loaders is
	 * unlikely to reuse this value.
	 */
	private static final int LOADER_ID_MONITOR_DL_PDF    	= 1005;
	public static final String TAG = NewPurePdfActivity.class.getSimpleName();
	protected ReaderAlertView mReaderAlertView;

	private CustomAlertDialogBuilder mEditTipsDialog;
	private boolean isShowEditTips;
	private boolean isNeverOpen;				// 判斷是第一次開啟

	protected boolean isAlert;
	protected boolean isOpenBookInit; 	// open book 檢查 user settings
	
	protected int pdfTotalPages;
	protected int minReadPageIndex;

	/**
	 * Zero until a real scale is computed from the loaded page.
	 */
	protected float maxScaleSize = 0f;
	/**
	 * Begins as STREAMING_NONE, so no streaming state is assumed until a download actually starts.
	 */
	protected STREAMING_TYPE streamType = STREAMING_TYPE.STREAMING_NONE;	
    /**
     * Tells a streaming load that only fills in the current page apart from one that moves to
     * another page or chapter.
     */
    protected enum STREAMING_TYPE{
    	STREAMING_NONE,						// 下載停止
    	STREAMING_PAGE,						// 串流同頁,在同章節下可已快速下到同頁內容
    	STREAMING_SWITCH_PAGE,				// 切換頁,載入同章節的其他頁時
    	STREAMING_CHAPTER,					// 串流同章,在同章節下可能會變更頁
    	STREAMING_SWITCH_CHAPTER			// 切換章,載入其他章
    };

    public interface BookDownloadStateListener {
        void onBookDownloadFinish();
    }
    
	/**
	 * Zero-based, so the first page of the PDF is 0.
	 */
	protected int currentPage = 0;					// pdf current page from 0 start
	/**
	 * Starts at -1, which never matches a real page index. This way the first load of page 0 is
	 * not skipped as a repeat of the same page.
	 */
	protected int prePage = -1;						// for do not reload the same page index
	protected int currentIndex = 0;
	protected int preIndex = 0;

	protected ImageView mMarkView;
	protected ImageView mBookmark_l_ImgV;
	protected ImageView mBookmark_r_ImgV;

	/**
	 * Maps each memo icon on screen to its memo, so a tap on the icon can find the memo behind it.
	 */
	private HashMap<ImageView, BookMemo> memoList;
	/**
	 * Indexes the same memos by id, for lookups that start from stored data rather than from a
	 * view.
	 */
	private HashMap<String, BookMemo> memoListById;

	protected HashMap<String, BookInfo> mMultipleBookInfo;
	protected HashMap<Integer, String> mMultipleBookFromat;

	protected Dialog mPasswordDialog;
	protected Dialog mEndDialog;
	protected Dialog mChangePageDialog;
	protected Dialog mLowMemoryDialog;
	protected ReaderChgPageAlertView mChangePageAlertView;
	private OperationTipsFragment mOperationTipsFragment;

	
	protected float screenDensity;
	protected int screenWidth;

	protected ReaderToolViewV6 mToolView;	
	protected ReaderQuickMenuFragment mQuickMenuFragment;

	protected FrameLayout popLayout;

	protected QuickPopupView toolBarPopup;
	
	// 各工具列關閉時間
	protected long titleBarCloseTime;							// title bar 按下off 
	protected int titleBarCloseTimeLimit;

	protected long checkOpenTrailTime;
	
	/**
	 * Pressing a direction on the tool bar clears the close-time records of the top and bottom
	 * bars, so their auto-close timing restarts.
	 */
	protected long toolBarClearTime;				// 工具列點選,上下左右功能時,需清除top bar,bottom bar的關閉時間記錄

	protected FrameLayout readerAlertLayout;
	protected FrameLayout changePageAlertLayout;
	/**
	 * Parent layout holding every view that the crop tool can cut.
	 */
	protected RelativeLayout cutMarkLayout;			// all view been cutting layout
	/**
	 * The area that can actually be cut.
	 */
	protected RelativeLayout cropLayout;			// who could been cutting
	private CropImageView cutView;
	protected ImageView displayImgV;
	
	protected ReaderLoadingView progressView;		// 轉頁進度條繪製
	protected ReaderLoadingView loadingView;		// loading view 
	protected CommentLabelBar commentLabelBar;

	protected int alertPage;
	
	// for alert parameter
	private long orderTicketId;
	private long deleteTicketId;

	protected String articleTitle;			// for alert live article's title
	protected String articleId;
	protected int articleType;
	protected String articlePic;
	protected String packageId;
	
	protected boolean isRecommend;	// 是否從活頁/主推進來

	protected boolean isImportBook;
	/*
	 *  此 str 需經過 *＃ json 格式的 rule
	 */
	protected String articleChapter;

	protected String userID;
	protected String bookID;
	protected String bookFilePath;
	protected String workingDirectory;

	protected String mAppName;
	protected String mTuyaFileName;
	protected int mTuyaSeqId;										// current data sequence id

	protected Toast mToast;
	protected String logChapter;
	protected int logPage;
	protected int maxReadIndex;
	protected int minReadIndex;
	protected int logPageHit;
	protected int tmpPageNo;
	protected long startTime;
	
	private ExecutorService init_executor;
	private LinkedBlockingQueue<Runnable> init_queue;
	
	private ExecutorService log_executor;
	private LinkedBlockingQueue<Runnable> log_queue;

	// for  pdf structure
	protected PDFViewer pdfViewer;
	protected PPdfBook pdfBook;

	protected int bookLogShelfType;
	private boolean mIsLastPage;
	private long mStartReadTime;
	private boolean mIsLastChapter;

	public String ga_category;
	public String ga_action;
	public String ga_label;
	public int ga_value;
	/**
	 * Records whether the event proxy is registered, so register and unregister calls stay paired.
	 */
	private boolean isOTTORegistered;
	protected boolean isChangeChapter;

	// for 點選與拖曳
	protected PPdfGestureFilter gesture;
	protected BookSetting settingData;

	protected Handler mHandler;
	
	// Streaming object
	private Messenger messenger;
	
	/**
	 * streming service binder method
	 */
	private boolean isBound = false;
				
	protected int orientation;

		
	protected PDFViewPager mPreviewPager;
	protected PreviewSlidePagerAdapter mPreviewPagerAdapter;
	protected String mReadChapterTime;

	protected ImageView previewImgV;
	protected List<String> mPreviewList;
	protected ProgressDialog mSaveProgressDlg;


	private boolean enableTurnByClick;
	private RelativeLayout mClickTurnPageModRl;		// 點選換頁
	private FrameLayout mainContainer;

	protected boolean isCatalog;

	protected BookInfo bookInfo;

	private boolean isObfuscate = false;

	/**
	 * Used as the quick-change index while pages are flipped rapidly.
	 */
	protected int lastReadingPage = 0;							// 用以作為快速改變的索引值
	/**
	 * Request code for returning from the permission settings screen.
	 */
	private static int REQUESTCODE_ASK_PERMISSION_SETTING = 1001;
	private boolean showCommentLabelBar = true;
	
	// quick menu variable
	public static final String ADD_CONTENT_TAG = "quick_tool_frame";

	protected ImageViewerActionBar galleryBar;
	protected boolean actionBarExCloseing;			// action bar extend is closing or not
	protected boolean openGallery;					// open gallery 

	// draw tool tag
	private final int DRAW_TOOL_COLOR_RED;
	private final int DRAW_TOOL_COLOR_YELLOW;
	private final int DRAW_TOOL_COLOR_GREEN;
	private final int DRAW_TOOL_COLOR_BLUE;
	private int DRAW_STROKE_2;
	private int DRAW_STROKE_4;
	private int DRAW_STROKE_6;
	private int DRAW_STROKE_8;
	private int ERASER_RATIO;	
	private boolean isCloseBookExtendInfo;
	
	/*
	 * chapter list
	 */
	private List<ServerChapter> mServerChapter;

	protected final int ON_SIDE_DISTANCE;		
	
	protected boolean isSingleChapter;
	protected boolean isEDM;
	
	/**
	 * When true, key events of the activity have been taken over by the view pager gesture
	 * handling.
	 */
	protected boolean isViewPagerGesture = false;				// activity key event 是否被viewpager gesture hook
	protected boolean filterViewPagerOnTouch = false;
	
	// down- streaming information
	protected boolean isMetaReady;	
	
	private boolean mHasBeenDownloaded;
	protected boolean isRightDirection;
	private BookDownloadStateListener mBookDownloadStateListener;
	protected ServiceConnection SConn;
	private boolean mEverGetChapterInfo;
	private String subscribeName;
	//for download bar
	private int progressLimit;
    private boolean is_two_page_mode;
    /**
     * Together with is_two_page_mode, records the layout the pages were last arranged for.
     */
    private boolean is_portrait_mode;
    private int gobackPageNo;
    private String mNextChapterId;
	private String mNextChapterTitle;
	private List<SummaryData> mSummaryData;
	private KollectDialogFragment permissionAskingDialogFragment;
	/**
	 * Holds the page to show once streaming finishes, because the page asked for may not be
	 * downloaded yet.
	 */
	protected int loadPageIndex;					// for get the page index when the streaming is done
	private CustomAlertDialogBuilder mDownloadDialog;
	/**
	 * Pages whose download has completed. A page missing from this list is not ready to be
	 * rendered yet.
	 */
	protected ArrayList<Integer> pageIsFinishList;		// for record which pages downloading is finished
	protected ArrayList<Integer> trialPagesList;
	private List<Integer> mMarkPageList;				// mark flag page list

	protected DrawViewEx drawViewEx;					// draw view for tuya module
	protected PdfPaintBarView drawToolLayout;				// draw bar +toolbar zoom in out
	protected PdfExtendLayout pdf_extend_layout;         // extend area for pdf page
    private ImageView mPageLeftIv;
	private ImageView mPageRightIv;
	/**
	 * Minimum interval between accepted clicks. A click that comes sooner is treated as a
	 * duplicate.
	 */
	protected final int PREVENT_DUPLICATE_CLICK_TIME;
	protected DownloadLogic.DownloadErrorType errorType;

	public final ActivityResultLauncher<PickVisualMediaRequest> pickEmailLauncher;

	public final ActivityResultLauncher<PickVisualMediaRequest> pickCoverLauncher;
	private AutofitTextView mWatermark;

	private FacebookCallback<Sharer.Result> mFBShareCallback;
	private FacebookCallback<Sharer.Result> mFBShareAtricleCallback;
	private ReaderToolViewV6.ReaderToolViewListener mReaderToolListener;
	private ReaderToolViewV6.ReaderToolViewDataProcessListener mReaderToolDataListener;
	private PPdfGestureFilter.GestureListener mListener;
	private BroadcastReceiver deleteReceiver;
	private BroadcastReceiver orderReceiver;

	/**
	 * Forwards Otto bus events to the activity through a weak reference, so the bus never keeps a
	 * finished activity alive. Once the activity has been collected, incoming events are silently
	 * dropped rather than delivered to a dead screen.
	 */
	private static class EventBusProxy {
		private final WeakReference<NewPurePdfActivity> activityRef;

		public EventBusProxy(NewPurePdfActivity activity) {
			this.activityRef = new WeakReference<>(activity);
		}

		@Subscribe
		public void downloadProgressChanged(DownloadTaskProgressEvent event) {
			// May be null after the activity is gone. Every handler checks this before forwarding,
			// and new handlers must do the same.
			NewPurePdfActivity activity = activityRef.get();
			if (activity != null) {
				activity.downloadProgressChanged(event);
			}
		}

		@Subscribe
		public void recommendArticleReceived(RequestBusEvent event) {
			NewPurePdfActivity activity = activityRef.get();
			if (activity != null) {
				activity.recommendArticleReceived(event);
			}
		}

		@Subscribe
		public void onNotifyOpenHamikoFromMainEvent(NotifyOpenHamikoFromMainEvent event) {
			NewPurePdfActivity activity = activityRef.get();
			if (activity != null) {
				activity.onNotifyOpenHamikoFromMainEvent(event);
			}
		}
	}

	/**
	 * The bus registers this proxy, not the activity itself, so the weak-reference rule above
	 * holds for every subscribed event.
	 */
	private EventBusProxy mEventBusProxy;
}
