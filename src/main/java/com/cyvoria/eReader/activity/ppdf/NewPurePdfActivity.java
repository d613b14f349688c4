/*
 * Shows a downloaded, streamed or imported PDF book one page or two-page spread at a time, and
 * layers bookmarks, memo crops, freehand drawing, watermarks and an end-of-book view over it.
 * Startup runs onCreate → initBundle/initView/initPdfViewer. Once the window has focus,
 * checkMetaDownload calls initOpenBook, but only after DownloadLogic reports the book's meta as
 * finished. initOpenBook opens the file, builds the PPdfBook page lists and the preview ViewPager,
 * then starts the cursor loaders. A page change runs onPageSelected → currentPage →
 * checkPageIsReady → renderFinishPage, which draws with PDFViewer and queues extend-info work on a
 * one-thread executor. The mode flags is_portrait_mode, is_two_page_mode and isRightDirection
 * decide, in several places, how a 0-based page index maps to a pager item, so those mappings must
 * stay in step.
 */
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
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.MotionEvent;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.FragmentTransaction;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.fragment.reader.SummaryFragment;
import com.cyvoria.eReader.manager.BookLogManager;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.communication.RequestEvent;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.util.UriUtils;
import com.facebook.FacebookException;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Looper;
import android.os.PersistableBundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import androidx.activity.OnBackPressedCallback;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import com.cyvoria.eReader.MainActivityV5;
import com.cyvoria.eReader.business.logic.CollectArticleLogic;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.business.logic.SyncNotesLogic;
import com.cyvoria.eReader.fragment.OnBackPressedListener;
import com.cyvoria.eReader.manager.CommunicationsManager;
import com.cyvoria.eReader.manager.communication.RequestType;
import com.cyvoria.eReader.service.OverProcessService;
import com.cyvoria.eReader.util.KBFacebookSDK;
import com.cyvoria.eReader.util.events.BusProvider;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import android.view.View;
import androidx.loader.content.Loader;
import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.manager.BookManager;
import com.cyvoria.eReader.server.data.ServerRecommendArticles;
import com.cyvoria.eReader.util.LogUtil;
import com.cyvoria.eReader.util.cypto.ContentProtecter;
import com.cyvoria.eReader.viewer.purepdf.PurePdfContentProtector;
import com.cyvoria.eReader.viewer.view.ChapterGalleryAdapter;
import java.io.File;
import androidx.viewpager.widget.ViewPager;
import java.util.Formatter;
import com.cyvoria.eReader.business.logic.BookImportLogic;
import com.cyvoria.eReader.viewer.ppdf.PreviewSlidePageFragment;
import java.util.concurrent.Executors;
import android.graphics.BitmapFactory;
import com.cyvoria.eReader.util.FileUtil;
import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import android.widget.AdapterView;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.widget.SpinnerAdapter;
import com.cyvoria.eReader.db.book.data.BookPaint;
import com.cyvoria.eReader.view.draw.SVGPath;
import java.io.FileOutputStream;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import com.cyvoria.eReader.view.PdfToolBarView;
import com.cyvoria.eReader.view.ReaderQuickMenuView;
import com.cyvoria.eReader.viewer.newepub.SelectionObj;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.Gravity;
import com.cyvoria.eReader.book.data.MyDocumentData;
import com.cyvoria.eReader.db.book.data.BookCut;
import com.cyvoria.eReader.fragment.personal.MyDocumentNoteFragment;
import com.cyvoria.eReader.view.MyDocumentMemoDialog;
import com.cyvoria.eReader.view.crop.HighlightView;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import com.cyvoria.eReader.book.data.BookInfoForPostPisData;
import com.cyvoria.eReader.fragment.personal.MyDocumentMemoFragment;
import android.os.Message;
import com.cyvoria.eReader.activity.WebLoginActivity;
import com.cyvoria.eReader.data.FBPublishData;
import com.cyvoria.eReader.data.OrderBookNotificationParam;
import com.cyvoria.eReader.db.book.data.BannerArticleRelatedInfo;
import com.cyvoria.eReader.service.OverProcessServiceNotify;
import com.cyvoria.eReader.view.ArticleReadFinishViewV5;
import com.cyvoria.eReader.view.BookReadFinishView;
import com.cyvoria.eReader.view.UnLoginView;
import com.cyvoria.eReader.view.UnRentView;
import com.facebook.login.LoginManager;
import java.util.Arrays;
import android.app.Activity;
import android.util.Pair;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.db.book.data.Preference;
import com.cyvoria.eReader.fragment.HamikoFragment;
import com.cyvoria.eReader.util.KVStore;
import com.cyvoria.eReader.view.SeriesBookInfoFormatViewV5;

/**
 * Reader screen for PDF books.
 */
public class NewPurePdfActivity extends BaseReaderActivity implements DownloadLogic.DownloadingListener,
        LoaderManager.LoaderCallbacks<Cursor>, OnFragmentAction {
    /**
     * Overwritten in onCreate from SystemManager.DBG_MSG; it gates the private static Log helper,
     * so a debug setting applies to every instance of this activity.
     */
    protected static boolean DEBUG = false;
    /**
     * Loader ids. initLoader and onCreateLoader repeat them as the literals 0, 10 and 1005, so a
     * changed value here must also change there.
     */
    protected static final int LOADER_ID_BOOK_SETTING    	= 0;
	protected static final int LOADER_ID_GET_CHAPTER    	= 10;
	private static final int LOADER_ID_MONITOR_DL_PDF    	= 1005;
	public static final String TAG = NewPurePdfActivity.class.getSimpleName();
	protected ReaderAlertView mReaderAlertView;

	private CustomAlertDialogBuilder mEditTipsDialog;
	private boolean isShowEditTips = false;
	/**
	 * Set by initBundle when an imported book has no stored last-read page. While it is true, the
	 * edit-tips dialog does not persist the warning flag, and it is also passed to the quick menu.
	 */
	private boolean isNeverOpen = false;				// 判斷是第一次開啟

	protected boolean isAlert;
	/**
	 * Set at the very end of initOpenBook. It makes later initOpenBook calls return early, and
	 * volume-key paging does nothing until it is true.
	 */
	protected boolean isOpenBookInit; 	// open book 檢查 user settings
	
	/**
	 * Page count reported by PDFViewer after openPdf; SaveReadingLogThread divides by it to get
	 * the reading progress fraction.
	 */
	protected int pdfTotalPages;
	/**
	 * 0-based page at which a single chapter starts; getSingleChapterPageIndex subtracts it, so
	 * within a chapter the first page becomes index 0.
	 */
	protected int minReadPageIndex;

	/**
	 * Set in onCreate to 6 on a pad and 10 elsewhere; double tap zooms to half of it, so 3 or 5.
	 */
	protected float maxScaleSize = 0f;
	protected STREAMING_TYPE streamType = STREAMING_TYPE.STREAMING_NONE;	
    protected enum STREAMING_TYPE{
    	STREAMING_NONE,						// 下載停止
    	STREAMING_PAGE,						// 串流同頁,在同章節下可已快速下到同頁內容
    	STREAMING_SWITCH_PAGE,				// 切換頁,載入同章節的其他頁時
    	STREAMING_CHAPTER,					// 串流同章,在同章節下可能會變更頁
    	STREAMING_SWITCH_CHAPTER			// 切換章,載入其他章
    };

    /**
     * Notified at most once, from loader 1005, the first time the book's BookInfo reports a
     * completed download.
     */
    public interface BookDownloadStateListener {
        void onBookDownloadFinish();
    }
    
	protected int currentPage = 0;					// pdf current page from 0 start
	protected int prePage = -1;						// for do not reload the same page index
	/**
	 * Pager item index last resolved by checkPageIsReady, with preIndex keeping the one before it.
	 */
	protected int currentIndex = 0;
	protected int preIndex = 0;

	protected ImageView mMarkView;
	protected ImageView mBookmark_l_ImgV = null;
	protected ImageView mBookmark_r_ImgV = null;

	/**
	 * Maps each memo overlay view in cutMarkLayout to its memo. It is rebuilt by initBookMemoInfo
	 * and cleared by closeBookMemo, and the crop toolbar looks up the tapped view in it.
	 */
	private HashMap<ImageView, BookMemo> memoList;
	/**
	 * Same memos keyed by the string form of their database _id, which is the id the comment label
	 * bar reports back.
	 */
	private HashMap<String, BookMemo> memoListById;

	/**
	 * Every format of the same ISBN and version keyed by book id; only filled when more than one
	 * format exists.
	 */
	protected HashMap<String, BookInfo> mMultipleBookInfo;
	/**
	 * Maps a format key to a book id: 5 for format 5, 6 for multimedia entries, 0 for any other
	 * format. onClickFormatTool and updateFormatTool read these keys.
	 */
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
	/**
	 * Milliseconds after the tool view is closed during which isTitleBarCanShow returns false, so
	 * one tap that closes the bar does not reopen it.
	 */
	protected int titleBarCloseTimeLimit = 700;

	protected long checkOpenTrailTime;
	
	protected long toolBarClearTime;				// 工具列點選,上下左右功能時,需清除top bar,bottom bar的關閉時間記錄

	protected FrameLayout readerAlertLayout;
	protected FrameLayout changePageAlertLayout;
	protected RelativeLayout cutMarkLayout;			// all view been cutting layout
	protected RelativeLayout cropLayout;			// who could been cutting
	private CropImageView cutView;
	protected ImageView displayImgV = null;
	
	protected ReaderLoadingView progressView;		// 轉頁進度條繪製
	protected ReaderLoadingView loadingView;		// loading view 
	protected CommentLabelBar commentLabelBar;

	/**
	 * Page for which the change-page alert view was created; refreshChangePageAlert tears the view
	 * down once currentPage differs from it.
	 */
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
	protected String articleChapter = "";

	protected String userID;
	protected String bookID;
	protected String bookFilePath;
	protected String workingDirectory;

	protected String mAppName;
	protected String mTuyaFileName = "";
	/**
	 * Sequence id of the last saved drawing path on this page. initBookTuYaInfo loads it from the
	 * database and saveTuYa increments it once per stored path.
	 */
	protected int mTuyaSeqId = 0;										// current data sequence id

	protected Toast mToast;
	/**
	 * Chapter whose reading time is being accumulated, together with the page-hit counter and
	 * start time used by saveChapterLog and recordReadLog.
	 */
	protected String logChapter = "";
	protected int logPage = -1;
	/**
	 * Index of the last real page in mPreviewList, always size - 2 because the final entry is the
	 * END_PAGE marker; checkIsEndPage compares against it.
	 */
	protected int maxReadIndex = -1;
	protected int minReadIndex = -1;
	protected int logPageHit = 0;
	/**
	 * 1-based start page from the "pageNo" extra for single chapters, or -1 when absent.
	 */
	protected int startPageNo = 0;
	/**
	 * Timestamp of the last click accepted by allowClick.
	 */
	protected long startTime = 0L;
	
	/**
	 * One-thread executor for InitExtendInfoThread. Its queue is cleared before each new task, so
	 * only the newest page waits behind the running one.
	 */
	private ExecutorService init_executor;
	private LinkedBlockingQueue<Runnable> init_queue;
	
	/**
	 * One-thread executor for SaveReadingLogThread, so reading-progress writes run one at a time
	 * and in order.
	 */
	private ExecutorService log_executor;
	private LinkedBlockingQueue<Runnable> log_queue;

	// for  pdf structure
	protected PDFViewer pdfViewer;
	protected PPdfBook pdfBook;

	protected int bookLogShelfType;
	private boolean mIsLastPage = false;
	private long mStartReadTime = 0L;
	private boolean mIsLastChapter = false;

	public String ga_category = "", ga_action = "", ga_label = "";
	public int ga_value = 0;
	private boolean isOTTORegistered = false;
	protected boolean isChangeChapter;

	// for 點選與拖曳
	protected PPdfGestureFilter gesture;
	protected BookSetting settingData;

	/**
	 * Bound to the main looper, so every post from a worker thread or a download callback touches
	 * views on the UI thread.
	 */
	protected Handler mHandler;
	
	// Streaming object
	private Messenger messenger;
	
	/**
	 * streming service binder method
	 */
	private boolean isBound = false;
				
	protected int orientation;

		
	/**
	 * Pager whose items are PreviewSlidePageFragment slides. In left-direction mode the item order
	 * is reversed relative to page order.
	 */
	protected PDFViewPager mPreviewPager = null;
	protected PreviewSlidePagerAdapter mPreviewPagerAdapter = null;
	protected String mReadChapterTime;

	protected ImageView previewImgV;
	/**
	 * File paths of page thumbnails from PPdfBook; after initReadingPage the last entry is the
	 * literal "END_PAGE".
	 */
	protected List<String> mPreviewList;
	protected ProgressDialog mSaveProgressDlg;


	/**
	 * Read from preferences in initView and updated from the tool view. When true, a single tap in
	 * the left or right third turns the page instead of opening the toolbar.
	 */
	private boolean enableTurnByClick = false;
	private RelativeLayout mClickTurnPageModRl;		// 點選換頁
	private FrameLayout mainContainer;

	protected boolean isCatalog;

	protected BookInfo bookInfo;

	private boolean isObfuscate = false;

	/**
	 * 0-based page to open, derived in initBundle from the 1-based "pageNo" extra or from the
	 * stored last-read page.
	 */
	protected int lastReadingPage = 0;							// 用以作為快速改變的索引值
	private static int REQUESTCODE_ASK_PERMISSION_SETTING = 1001;
	private boolean showCommentLabelBar = true;
	
	// quick menu variable
	public static final String ADD_CONTENT_TAG = "quick_tool_frame";

	protected ImageViewerActionBar galleryBar;
	protected boolean actionBarExCloseing = false;			// action bar extend is closing or not
	protected boolean openGallery = false;					// open gallery 

	// draw tool tag
	private final int DRAW_TOOL_COLOR_RED = 0xAE1342;
	private final int DRAW_TOOL_COLOR_YELLOW = 0xFDC234;
	private final int DRAW_TOOL_COLOR_GREEN = 0xCDEF79;
	private final int DRAW_TOOL_COLOR_BLUE = 0x477DD0;
	/**
	 * Stroke widths in dp units; initTuYa multiplies them by the screen density once, so density 3
	 * gives 6, 12, 18 and 24 pixels.
	 */
	private int DRAW_STROKE_2 = 2, DRAW_STROKE_4 = 4, DRAW_STROKE_6 = 6, DRAW_STROKE_8 = 8;
	private int ERASER_RATIO = 4;	
	/** 關閉/開啟 書籤/電子筆記 */
	private boolean isCloseBookExtendInfo = false;
	
	/*
	 * chapter list
	 */
	private List<ServerChapter> mServerChapter = new ArrayList<>();

	/**
	 * Edge tolerance passed to the side checks; the same value 30 also appears as a literal in
	 * those calls.
	 */
	protected final int ON_SIDE_DISTANCE = 30;		
	
	protected boolean isSingleChapter;
	protected boolean isEDM;
	
	/**
	 * Set when the pager's touch filter runs and cleared by the gesture filter's onTouch; while it
	 * is set, single tap, double tap and long press are ignored.
	 */
	protected boolean isViewPagerGesture = false;				// activity key event 是否被viewpager gesture hook
	/**
	 * True while cropping or drawing is active; the pager reads it through filterOnTouch to stop
	 * page swipes, and DrawViewEx reads it to decide whether to take touches.
	 */
	protected boolean filterViewPagerOnTouch = false;
	
	// down- streaming information
	protected boolean isMetaReady;	
	
	/**
	 * Guards the single onBookDownloadFinish notification and selects how "next chapter" opens on
	 * the article end view.
	 */
	private boolean mHasBeenDownloaded = false;
	/**
	 * Taken from PPdfBook in initBookPageInfo and flipped by setDirection. Before the book is
	 * opened it is false.
	 */
	protected boolean isRightDirection;
	private BookDownloadStateListener mBookDownloadStateListener;
	/**
	 * Keeps the Messenger of OverProcessService. openArticle sends through it when connected and
	 * falls back to the event bus otherwise.
	 */
	protected ServiceConnection SConn = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {
			messenger = new Messenger(service);
			isBound = true;
		}

		public void onServiceDisconnected(ComponentName name) {
			messenger = null;
			isBound = false;
		}
	};
	/**
	 * Makes getChapterInfo(Cursor) read next-chapter data only from the first non-empty gallery
	 * cursor.
	 */
	private boolean mEverGetChapterInfo = false;
	private String subscribeName;
	//for download bar
	private int progressLimit = 99;
    private boolean is_two_page_mode = false;
    private boolean is_portrait_mode = true;
    /**
     * -1 until the first page selection. The first selection also writes the position to
     * preferences, later selections only update the field, and onStop stores the final value.
     */
    private int gobackPageNo = -1;
    private String mNextChapterId;
	private String mNextChapterTitle;
	private List<SummaryData> mSummaryData;
	private KollectDialogFragment permissionAskingDialogFragment = null;
	protected int loadPageIndex;					// for get the page index when the streaming is done
	private CustomAlertDialogBuilder mDownloadDialog;
	/**
	 * Caches pages already known to be downloaded, so isPageDownloaded queries DownloadLogic only
	 * for pages not yet confirmed.
	 */
	protected ArrayList<Integer> pageIsFinishList;		// for record which pages downloading is finished
	protected ArrayList<Integer> trialPagesList;
	/**
	 * Pager item indexes on which the watermark is shown, picked by initRandomWatermark.
	 */
	private List<Integer> mMarkPageList;				// mark flag page list

	protected DrawViewEx drawViewEx;					// draw view for tuya module
	protected PdfPaintBarView drawToolLayout;				// draw bar +toolbar zoom in out
	protected PdfExtendLayout pdf_extend_layout;         // extend area for pdf page
    private ImageView mPageLeftIv;
	private ImageView mPageRightIv;
	/**
	 * Same 500 ms window that allowClick uses as a literal.
	 */
	protected final int PREVENT_DUPLICATE_CLICK_TIME = 500;
	protected DownloadLogic.DownloadErrorType errorType = null;

	/**
	 * Photo-picker launcher. A picked image is turned into a persistent Uri and attached in the
	 * tool view; a cancelled pick returns null and is ignored.
	 */
	public final ActivityResultLauncher<PickVisualMediaRequest> pickEmailLauncher = registerForActivityResult(
			new ActivityResultContracts.PickVisualMedia(), uri -> {
				if (uri != null) {
					Uri uriMyFile = UriUtils.getPersistentUri(this, uri);
					if (mToolView != null) {
						mToolView.setImageAttachment(uriMyFile);
					}
				}
			});

	public final ActivityResultLauncher<PickVisualMediaRequest> pickCoverLauncher = registerForActivityResult(
			new ActivityResultContracts.PickVisualMedia(), uri -> {
				if (uri != null) {
					String path = UriUtils.copyUriToFile(this, uri, "book_cover_" + bookID);
					if (path != null) {
						String coverUrl = "file://" + path;
						mToolView.setImportBookCover(Uri.parse(coverUrl));
						BookDBManager.getInst().updateBookDetailCoverURL(bookID, coverUrl);
					}
				}
			});
	private AutofitTextView mWatermark;

	/**
	 * Records a posted share log for the book when the Facebook share succeeds and a non-empty
	 * book id is known.
	 */
	private FacebookCallback<Sharer.Result> mFBShareCallback = new FacebookCallback<Sharer.Result>() {

		@Override
		public void onSuccess(Sharer.Result sharerResult) {

			if (bookInfo != null && bookInfo.getBook_id() != null && bookInfo.getBook_id().length() != 0) {
				BookLogManager.getInstance().saveFBSharePostedLog(bookInfo.getBook_id());
			}
		}

		@Override
		public void onError(FacebookException e) {
		}

		@Override
		public void onCancel() {
		}

	};
	/**
	 * Same as the book share callback but logs against articleId.
	 */
	private FacebookCallback<Sharer.Result> mFBShareAtricleCallback = new FacebookCallback<Sharer.Result>() {

		@Override
		public void onSuccess(Sharer.Result sharerResult) {

			if (articleId != null && articleId.length() != 0) {
				BookLogManager.getInstance().saveFBSharePostedArticleLog(articleId);
			}
		}

		@Override
		public void onError(FacebookException e) {
		}

		@Override
		public void onCancel() {
		}

	};
	/**
	 * Tool-view callbacks; the empty ones are tool buttons this PDF reader does not react to.
	 */
	private ReaderToolViewV6.ReaderToolViewListener mReaderToolListener = new ReaderToolViewV6.ReaderToolViewListener() {

		@Override
		public void onClickFontBtn(int fontType) {

		}

		@Override
		public void onClickPageModeBtn(boolean isCombine) {

		}
		

		@Override
		public void onClickCombineBtn(int comibine) {

		}

		@Override
		public void onClickAlignBtn(int align) {

		}

		@Override
		public void onClickResetBtn() {

		}

		@Override
		public void onClickBackBtn() {

			// Marks the reader closed before the 300 ms delayed finish, which finish() also does
			// again.
			setReaderOpenedType("-1");
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					finish();
				}
			}, 300);
		}

		@Override
		public void onClickFormatTool(int formatType, String bookId) {
			// Maps the tool's format button to a format key: 0 to PDF key 5, 1 to key 0, 2 to
			// multimedia key 6. A missing key leaves the id empty and the tap does nothing.
			String seriesID = "";
			switch (formatType) {
				case 0:
					seriesID = mMultipleBookFromat.containsKey(5) ? mMultipleBookFromat.get(5) : "";
					break;
				case 1:
					seriesID = mMultipleBookFromat.containsKey(0) ? mMultipleBookFromat.get(0) : "";
					break;
				case 2:
					seriesID = mMultipleBookFromat.containsKey(6) ? mMultipleBookFromat.get(6) : "";
					break;
			}


			if (seriesID != null && !"".equals(seriesID)) {
				BookInfo info = mMultipleBookInfo.get(seriesID);

				// A downloaded alternate format is opened by closing this reader and asking
				// preferences to open that id. Otherwise a dialog either offers the download with
				// its size, or says a download is already running.
				if (info.getIsDownloaded()) {
					//切換閱讀器
					finish();
					UserPreferencesManager.getInstance().setReaderToOpenBook(seriesID);
				} else {
					int downloadState = info.getDownloadState();
					if (downloadState == BookDBManager.DOWNLOAD_STATE_NONE) {
						showDownloadBookDialog(seriesID, bookId, (info.getFileSize() != null) ? info.getFileSize() : "0");
					} else {
						showDownloadBookDialog(null, null, null);
					}
				}
			}
		}

		@Override
		public void onClickBookmarkBtn() {
			// In landscape two-page mode it decides which half of the spread is marked. A
			// non-cover spread passes true. The cover spread passes the opposite of the direction,
			// which toggleBookMark turns into the left page. Other modes pass the direction, which
			// toggleBookMark ignores there.
			int singlePageNum = 0;
			if (!is_portrait_mode && is_two_page_mode) {

				singlePageNum = getSingleChapterPageIndex(currentPage);
				if (isRecommend || isSingleChapter || singlePageNum != 0) {
					toggleBookMark(true);
				} else {
					toggleBookMark(!isRightDirection);
				}
			} else {
				toggleBookMark(isRightDirection);
			}
		}

		@Override
		public void onClickSummaryBtn() {

			// Not logged in or a trial user: the summary is refused with a toast.
			if (!PersonalLogic.getInstance().isLogin() || PersonalLogic.getInstance().isTrialUser()) {
				Toast.makeText(NewPurePdfActivity.this, "此為書城會員專屬功能", Toast.LENGTH_SHORT).show();
				return;
			}

			// Chapter number of the current page; getSummary matches it against each summary's
			// chapter_no as a string.
			Integer chid = pdfBook.findChapterByPage(currentPage);
			SummaryData data = getSummary(chid);

			if (data != null) {
				SummaryFragment fragment = SummaryFragment.newInstance(data.getTitle(), data.getContent(), bookID, bookInfo.getBook_name(), bookInfo.isBookRent());
				// Adding the fragment under the "summary" tag only when none exists keeps repeated
				// taps from stacking summaries; back pops it through onBackPress.
				if (getSupportFragmentManager().findFragmentByTag("summary") == null) {
					FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
					ft.replace(R.id.ppdf_popLayout, fragment, "summary");
					ft.addToBackStack(null);
					ft.commitAllowingStateLoss();
					getSupportFragmentManager().executePendingTransactions();
					BookLogManager.getInstance().saveSummaryClickLog("book_summary", "reader", bookID, chid.toString());
				}
			}
		}

		@Override
		public void onClickDirectionBtn(boolean isRightDirection) {

		}

		@Override
		public void onClickReadingNotesBtn() {

			openQuickMenu(false);
		}

		@Override
		public void setFontLevel(int level) {

		}

		@Override
		public void setLineHeight(int height) {

		}

		@Override
		public void onClickPrevBtn() {
			mHandler.post(() -> {
				// The go-back position is stored as a string page index by onPageSelected and
				// onStop, then parsed here. isChangeChapter is set before the jump.
				int prevPage = Integer.parseInt(UserPreferencesManager.getInstance().getPDFGobackPosition(userID));
                isChangeChapter = true;
                moveToPage(prevPage);
			});
		}

		@Override
		public void onClickPreviewBtn() {

		}

		@Override
		public void onClickSearchBtn() {

		}

		@Override
		public void onClickQuickInfoBtn() {

			openGallery();
		}

		@Override
		public void onClickLockScaleRatioBtn() {
			// Locking stores the current zoom and scroll point for this user and book; unlocking
			// clears them. Loader 0 then reports the change back into settingData.
			if(mToolView.isScaleRatioLock()){
				try {
					PointF p = pdfViewer.getScreenPoint();
					float ratio = pdfViewer.getScaleRatio();
					BookLogic.getInstance().setReaderScaleRatioLock(userID,bookID,ratio,p.x,p.y);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}else{
				BookLogic.getInstance().closeReaderScaleRatioLock(userID,bookID);
			}
			Toast.makeText(NewPurePdfActivity.this,mToolView.isScaleRatioLock() ? "PDF鎖定縮放倍率" : "PDF解除縮放倍率鎖定",Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onClickPageMethodBtn(boolean enableChapter, boolean enableTurnByClick, boolean enableAutoCatalog) {
			
			NewPurePdfActivity.this.enableTurnByClick = enableTurnByClick;
		}

		@Override
		public void onClickThemeModeBtn(ReaderToolViewV6.ReaderColorMode mode) {

		}


		@Override
		public boolean isScaleRatioLock() {
			if(settingData != null){
				return settingData.getKeepPdfScale();
			}
			return false;
		}

		@Override
		public void enableCustomLineHeight(boolean isEnable) {

		}

		@Override
		public int getNowPage() {
			return -1;
		}

		@Override
		public int getPageCount() {
			return -1;
		}

		@Override
		public String getDirection() {
			return "";
		}

        // Computes the same 1-based page number toggleBookMark writes. For example, in two-page
        // right-direction mode on a non-cover spread with currentPage 8, it checks page 10.
        @Override
        public boolean isBookmarked() {
			String currentUser = SystemManager.getInstance().getCurrentUser();
			int singlePageNum = 0;
			if (!is_portrait_mode && is_two_page_mode) {
				singlePageNum = getSingleChapterPageIndex(currentPage);
				if (isRecommend || isSingleChapter || singlePageNum != 0) {
					singlePageNum = isRightDirection ? 1 : 0;
				}
			}

			String bookPage = BookLogic.getInstance().getBookPageInChapter(bookID,currentPage + 1 + singlePageNum);
			return BookLogic.getInstance().checkBookMarkExist(currentUser,bookID,bookPage,currentPage + 1 + singlePageNum);
        }
    };
	/**
	 * Data callbacks for the tool view; isRecommendBook reports isSingleChapter.
	 */
	private ReaderToolViewV6.ReaderToolViewDataProcessListener mReaderToolDataListener = new ReaderToolViewV6.ReaderToolViewDataProcessListener() {
		@Override
		public boolean isRecommendBook() {
			return isSingleChapter;
		}

		@Override
		public boolean isImportBook() {
			return isImportBook;
		}

		@Override
		public boolean isBuyBook() {
			return (bookInfo != null && bookInfo.getOrderType() == 0);
		}

		@Override
		public boolean isBookChapterShelf() {
			return NewPurePdfActivity.this.isBookChapterShelf();
		}

			@Override
			public String getBookId() {
				return bookID;
			}

		// False until pdfBook exists, the page maps to a chapter and the summaries loaded by
		// initSummary contain that chapter.
		@Override
		public boolean hasSummary() {

			if(pdfBook == null){
				return false;
			}
			Integer chid = pdfBook.findChapterByPage(currentPage);
			if(chid == null){
				return false;
			}
			SummaryData data = getSummary(chid);
			return data != null;
		}
	};
	/**
	 * Translates gestures into viewer actions. scaleRatio remembers the last cumulative pinch
	 * ratio so onScale can pass an incremental factor.
	 */
	private PPdfGestureFilter.GestureListener mListener = new PPdfGestureFilter.GestureListener() {

		private float scaleRatio = 1.f;
	
		@Override
		public boolean onTouch(MotionEvent event) {
			isViewPagerGesture = false;
			return false;
		}
	
		@Override
		public void onSwipe(PPdfGestureFilter.GestureType type) {
			
			// A downward swipe opens the chapter gallery only when the page is at fit scale, so
			// panning a zoomed page does not trigger it, and never for single chapters.
			if (type == PPdfGestureFilter.GestureType.SWIPE_DOWN) {
				try {
					if(pdfViewer.isFitScale() && !isSingleChapter){
						openGallery();
					}
				} catch (Exception e){
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onSingleTap(MotionEvent event) {

			if (isViewPagerGesture) {
				return;
			}

			// Splits the screen width into thirds. For a width of 1080, taps below 360 are "left",
			// above 720 "right", and the rest "middle".
			float X, Y, ONE_THIRD_SCREEN_SIZE, TWO_THIRD_SCREEN_SIZE;
			String area = "middle";

			X = event.getX();
			Y = event.getY();
			ONE_THIRD_SCREEN_SIZE = (getResources().getDisplayMetrics().widthPixels) / 3f;
			TWO_THIRD_SCREEN_SIZE = (getResources().getDisplayMetrics().widthPixels) * 2f / 3f;
			if (X < ONE_THIRD_SCREEN_SIZE) {
				area = "left";
			} else if (X > TWO_THIRD_SCREEN_SIZE) {
				area = "right";
			}
				Log.d("###","SingleTap x=" + X +", y="+Y+", area="+area);
			// A tap inside the bounds of the memo overlay last touched opens that memo's toolbar
			// instead of the normal tap action, after the login and experience-account checks.
			if(mMarkView != null){
				int[] location = new int[2];
				mMarkView.getLocationOnScreen(location);//mMarkView是被点击的书签
				int x = location[0];
				int y = location[1];
				int w = mMarkView.getWidth();
				int h = mMarkView.getHeight();
				if(X > x && X < x + w && Y > y && Y < y + h){
					if(!PersonalLogic.getInstance().isLogin()){
						if (mToast != null) {
							mToast.cancel();
						}
						mToast = Toast.makeText(NewPurePdfActivity.this,getString(R.string.slide_menu_plz_login), Toast.LENGTH_LONG);
						mToast.show();
						return;
					} else if(PersonalLogic.getInstance().isExperience()){
						showToast(getResources().getString(R.string.experience_toast_no_favorite));
						return;
					}

					showCropView(mMarkView);
					return;
				}
			}

			onSingleTapEvent(true, area);

			
		}

		@Override
		public void onDoubleTap(MotionEvent event) {

			if (isViewPagerGesture) {
				return;
			}
			try {
				// Zooms to half the maximum scale, so 3 on a pad and 5 elsewhere.
				pdfViewer.onDoubleTap(event.getX(), event.getY(), maxScaleSize / 2);
			} catch (Exception e) {
				e.printStackTrace();
			}
			clearToolBar();

		}
	
		@Override
		public void onLongPress(MotionEvent event) {

			if (isViewPagerGesture) {
				return;
			}
				
			// Ignored while the quick menu exists or when isOpenTool refuses; isOpenTool also
			// shows a toast in two-page mode.
			if (mQuickMenuFragment != null || !isOpenTool()) {
				return;
			}
			if (!PersonalLogic.getInstance().isLogin()) {
				if (mToast != null) {
					mToast.cancel();
				}
				mToast = Toast.makeText(NewPurePdfActivity.this, getString(R.string.slide_menu_plz_login), Toast.LENGTH_LONG);
				mToast.show();
				return;
			} else if (PersonalLogic.getInstance().isExperience()) {
				showToast(getResources().getString(R.string.experience_toast_no_favorite));
				return;
			}

			// Opens a fresh centred crop box, then builds a new memo for it with mask colour "5".
			showCropView();
			getEditBookMemo("5");
			clearToolBar();
		}

		@Override
		public void onScaleBegin(float focusX, float focusY) {
			scaleRatio = 1.f;
			clearToolBar();
		}

		// Converts the filter's cumulative ratio into a step factor. Ratios 1.0 → 1.2 → 1.5 give
		// factors 1.2 and then 1.25, and onScaleBegin resets the base to 1.
		@Override
		public void onScale(float focusX, float focusY, float scaleRatio) {
			
			float factor = scaleRatio / this.scaleRatio;
			this.scaleRatio = scaleRatio;
			try {
				pdfViewer.onScale(focusX, focusY, factor);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	
		@Override
		public void onScaleEnd(float focusX, float focusY, float scaleRatio) {

			try {
				pdfViewer.onScaleEnd();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	
		@Override
		public void onDragBegin(MotionEvent event) {
			
			clearToolBar();
		}

		@Override
		public void onDrag(MotionEvent event, MotionEvent prevEvent, float dx, float dy) {

			try {
				pdfViewer.onDrag(dx, dy);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	
		@Override
		public void onDragEnd(MotionEvent event, float dx, float dy) {

			try {
				pdfViewer.onDragEnd();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	/**
	 * Result of a cancel-follow request, matched by ticket. Success shows a toast naming the
	 * series. Failure shows a dialog whose right button subscribes the book again.
	 */
	private BroadcastReceiver deleteReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();
			RequestEvent.DeleteOrderBookNotification Notified = (RequestEvent.DeleteOrderBookNotification) bundle.getSerializable("event");
			long ticket = bundle.getLong("ticket");

			if (deleteTicketId == ticket) {
				switch (Notified) {
					case SUCCEED:
							Toast.makeText(NewPurePdfActivity.this, "已將\"" + subscribeName + "\"取消追蹤", Toast.LENGTH_SHORT).show();
							break;
					case ERROR:
						Dialog dialog = new CustomAlertDialogBuilder(NewPurePdfActivity.this, R.style.ShelfBookInfoDialog,"取消新刊追蹤失敗",getString(R.string.reader_button_ok),new CustomAlertDialogBuilder.CustomAlertDialogListener(){

							@Override
							public void onLeftBtnOnClick() {

							}

							@Override
							public void onRightBtnOnClick() {
								BookLogic.getInstance().subscribeBook(bookID,bookInfo.getBook_name(),bookInfo.getBook_ISBN());
							}
						});
						dialog.setCancelable(true);
						dialog.show();
						break;
					default:
						break;
				}
			}
		}
	};
	/**
	 * Result of a follow request, matched by ticket. An error with message "1" shows a short
	 * toast; other errors show a dialog whose buttons do nothing.
	 */
	private BroadcastReceiver orderReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();
			RequestEvent.OrderBookNotification Notified = (RequestEvent.OrderBookNotification) bundle.getSerializable("event");
			long ticket = bundle.getLong("ticket");

			if (orderTicketId == ticket) {
				switch (Notified) {
					case SUCCEED:
							Toast.makeText(NewPurePdfActivity.this, "已將\"" + subscribeName + "\"加入追蹤", Toast.LENGTH_SHORT).show();
							break;
					case ERROR:
						String message = bundle.getString("message");
						if (("1".equals(message))) {
							Toast.makeText(NewPurePdfActivity.this,"無此系列書籍",Toast.LENGTH_SHORT).show();
						}else{
							Dialog dialog = new CustomAlertDialogBuilder(NewPurePdfActivity.this, R.style.ShelfBookInfoDialog ,"加入新刊追蹤失敗",getString(R.string.reader_button_ok),new CustomAlertDialogBuilder.CustomAlertDialogListener(){

								@Override
								public void onLeftBtnOnClick() {

								}

								@Override
								public void onRightBtnOnClick() {

								}
							});
							dialog.setCancelable(false);
							dialog.show();

						}


						break;
					default:
						break;
				}
			}
		}
	};

	/**
	 * Registered on the Otto bus in place of the activity. It holds only a weak reference, so the
	 * bus does not keep a destroyed activity alive, and it forwards each event while the activity
	 * still exists.
	 */
	private static class EventBusProxy {
		private final WeakReference<NewPurePdfActivity> activityRef;

		public EventBusProxy(NewPurePdfActivity activity) {
			this.activityRef = new WeakReference<>(activity);
		}

		@Subscribe
		public void downloadProgressChanged(DownloadTaskProgressEvent event) {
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

	private EventBusProxy mEventBusProxy;

	/**
	 * Listener notified once from loader 1005 when the book finishes downloading.
	 */
	public void setBookDownloadStateListener(BookDownloadStateListener mBookDownloadStateListener) {
		this.mBookDownloadStateListener = mBookDownloadStateListener;
	}

	// ignores clicks that come within 500 ms of the last accepted one
	private boolean allowClick() {
		long currentTime = SystemClock.elapsedRealtime();
		if (currentTime - startTime < 500L) {
			return false;
		}
		startTime = currentTime;
		return true;
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState, PersistableBundle persistentState) {
		super.onRestoreInstanceState(savedInstanceState, persistentState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
		super.onSaveInstanceState(outState, outPersistentState);
	}

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Routes system back through onBackPress, which closes overlays in priority order before
		// finishing.
		OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                onBackPress();
            }
        };
        getOnBackPressedDispatcher().addCallback(this, callback);

		WindowCompat.setDecorFitsSystemWindows(getWindow(), true);

		// set brightness
		int screenBrightness = UserPreferencesManager.getInstance().getPrefScreenBrightness();
		if (screenBrightness < 0) {
			try {
				screenBrightness = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
				UserPreferencesManager.getInstance().setPrefScreenBrightness(screenBrightness);
			} catch (Exception e) {
				screenBrightness = 200;
				UserPreferencesManager.getInstance().setPrefScreenBrightness(screenBrightness);
			} finally {
				WindowManager.LayoutParams params = getWindow().getAttributes();
				params.screenBrightness = screenBrightness / 255.0f;
				getWindow().setAttributes(params);
			}

		} else {
			WindowManager.LayoutParams params = getWindow().getAttributes();
			params.screenBrightness = screenBrightness / 255.0f;
			getWindow().setAttributes(params);
		}

		// clean fragment
		FragmentManager fragmentManager = getSupportFragmentManager();
		// Pops the back stack and removes any fragments restored by the framework, so a recreated
		// reader starts without stale summary, menu or tips fragments.
		fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		List<Fragment> fragments = fragmentManager.getFragments();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		if (!fragments.isEmpty()) {
			for (Fragment fragment : fragments) {
				fragmentTransaction.detach(fragment).remove(fragment);
			}
		}
		fragmentTransaction.commitNowAllowingStateLoss();

		// With screen capture switched off in preferences, FLAG_SECURE blocks screenshots and
		// recording of this window.
		if (!UserPreferencesManager.getInstance().getPrefScreenCaptureFunOnOff()) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
		}

		is_two_page_mode = UserPreferencesManager.getInstance().getPrefIsReaderTwoPageMode();
		is_portrait_mode = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

		setOpenNextChapterFlag(false);
		setReaderOpenedType("2");

		PersonalLogic.getInstance().updateReaderOnOffStatus(true);

		// Starts and binds the helper service only when the app is in the foreground.
		if (SystemManager.isAppInForeground(this)) {
			Intent intent = new Intent(this, OverProcessService.class);
			startService(intent);
			isBound = bindService(intent, SConn, Context.BIND_AUTO_CREATE);
		}
		
		KBFacebookSDK.getInstance().init(this);

		DEBUG = SystemManager.DBG_MSG;

		// get screen density
		DisplayMetrics dm = getResources().getDisplayMetrics();
		this.screenDensity = dm.density;
		screenWidth = dm.widthPixels;
		setContentView(R.layout.act_ppdf_viewer);
		FrameLayout mainLayout = findViewById(R.id.ppdf_main_container);
		// Pads the main container by the system bar insets so pages and toolbars are not drawn
		// under the status or navigation bar.
		ViewCompat.setOnApplyWindowInsetsListener(mainLayout, (view, insets) -> {
			Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
			view.setPadding(0, systemBars.top, 0, systemBars.bottom);
			return insets;
		});

		// set handler
		mHandler = new Handler(Looper.getMainLooper());

		maxScaleSize = SystemManager.getInstance().isPad() ? 6f : 10f;

		userID = SystemManager.getInstance().getCurrentUser();

		// Order matters: initBundle supplies bookID and the mode flags, and initView finds the
		// layouts that initReaderLoading and initPdfViewer use. isRightDirection is still false at
		// this point, because it is only read from the book in initBookPageInfo.
		initBundle();
		initView();
		initReaderLoading();
		// Passes the density and maxScaleSize into the parameters that initPdfViewer calls
		// mPortWidth and mPortHeight.
		initPdfViewer(dm.density, maxScaleSize);
		initPdfExtendLayout();
		initReaderAlert(isRightDirection);

		// For single chapters opened from shelf type 2 or 18, the reader alert built just above is
		// attached at once.
		if (getIsVipShelf())
			openReaderAlert();

		gesture = new PPdfGestureFilter(this, mListener);

		init_queue = new LinkedBlockingQueue<Runnable>();
		// Core and max size 1 with an unbounded queue gives one worker thread; tasks run in
		// submission order.
		init_executor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, init_queue);

		log_queue = new LinkedBlockingQueue<Runnable>();
		log_executor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, log_queue);

		UserPreferencesManager.getInstance().setReaderIsOpen(bookID);
		// Rebuilt here from workingDirectory, which initBundle may have replaced with the extract
		// directory.
		bookFilePath = this.workingDirectory + "/" + this.bookID + ".pdf";
		mAppName = getString(R.string.app_name_hami);

		if (!isBookChapterShelf()) {
			SyncDataLogic.getInstance().syncSelectionSingleArticleRecommend(articleId);
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Runs on every focus gain; once isMetaReady is true, checkMetaDownload only logs, so
		// repeats are harmless.
		if (hasFocus){
			initReaderReady();
		}
	}

	protected void initReaderReady(){
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				checkMetaDownload();
			}
		}, 500);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean pagechange = UserPreferencesManager.getInstance().getPrefPageMethodByVolume();
		// While the gallery is open, any key first closes it and is not consumed.
		if (galleryBar.isShown()) {
			closeGallery(0);
			return false;
		} else {
			if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP) {
				// When volume-key paging is on, both volume keys are consumed, even before the
				// book has opened, so the system volume does not change; page turns wait for
				// isOpenBookInit.
				if (pagechange) {

					if (isOpenBookInit) {
						turnLeftPage();
					}
					return true;
				}
			} else if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN) {
				if (pagechange) {
					if (isOpenBookInit) {
						turnRightPage();
					}
					return true;
				}
			}
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	protected void onStart() {
		// If the framework's onStart throws, the reader finishes instead of running with
		// half-initialised state.
		try {
			super.onStart();

		} catch (Exception e) {
			e.printStackTrace();
			this.finish();
		}

		// check orientation
		orientation = getResources().getConfiguration().orientation;

		// Order-notification receivers live from onStart to onStop.
		IntentFilter filter = new IntentFilter(RequestType.DELETE_ORDER_BOOK_NOTIFICATION.toString());
		CommunicationsManager.getInstance().registerReceiver(deleteReceiver, filter);
		IntentFilter filter2 = new IntentFilter(RequestType.ORDER_BOOK_NOTIFICATION.toString());
		CommunicationsManager.getInstance().registerReceiver(orderReceiver, filter2);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Restarts the chapter reading timer on resume, so time spent paused is not counted.
		mReadChapterTime = String.valueOf(System.currentTimeMillis());
		DownloadLogic.getInstance().registerDownloadingListener(this);

		// Registers the bus proxy once per resume; onPause unregisters it and drops the proxy.
		if (!this.isOTTORegistered) {
			this.isOTTORegistered = true;
			mEventBusProxy = new EventBusProxy(this);
			BusProvider.getInstance().register(mEventBusProxy);
		}

	}

	@Override
	protected void onDestroy() {
		SyncDataLogic.getInstance().syncLog();

		setReaderOpenedType("-1");
		PersonalLogic.getInstance().updateReaderOnOffStatus(false);

		if (isBound) {
			try {
				unbindService(SConn);
				isBound = false;
			} catch (IllegalArgumentException e) {
			}
		}
		stopService(new Intent(this, OverProcessService.class));
		// shutdownNow drops pending extend-info tasks, while shutdown lets queued reading-progress
		// writes finish.
		init_executor.shutdownNow();
		log_executor.shutdown();
		if (pdfViewer != null) pdfViewer.close();

		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();

		try {

			if (this.isOTTORegistered) {
				this.isOTTORegistered = false;
				BusProvider.getInstance().unregister(mEventBusProxy);
				mEventBusProxy = null;
			}

			// Writes the reading time of the current chapter on every pause; recordReadLog then
			// restarts the timer and page hits.
			synchronized (this) {
				recordReadLog(logChapter, logPageHit);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onStop() {
		// Persists the go-back page so the tool view's previous-page button can return to it
		// later.
		UserPreferencesManager.getInstance().setPDFGobackPosition(userID, gobackPageNo + "");

		try {
			DownloadLogic.getInstance().unRegisterDownloadingListener(this);

			CommunicationsManager.getInstance().unRegisterReceiver(deleteReceiver);
			CommunicationsManager.getInstance().unRegisterReceiver(orderReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}

		super.onStop();
	}

	@Override
	public void finish() {
		setReaderOpenedType("-1");

		PersonalLogic.getInstance().updateReaderOnOffStatus(false);

		BookLogManager.getInstance().saveLastMyDocLog();

		DownloadLogic.getInstance().pauseStreaming(bookID);
		if (BookLogic.getInstance().isBookDownloadedStreaming(userID, bookID)) {
			DownloadLogic.getInstance().cancelStreaming(userID, bookID);
		}
		try {
			closePdf();
		} catch (Exception e) {
			e.printStackTrace();
		}

		SyncNotesLogic.getInstance().putUserBookLastReadbyBookId(SystemManager.getInstance().getCurrentUser(), bookID);

		// tell MainActivityV5 that the article reader quit
		if (isSingleChapter) {

			Intent intent = new Intent(MainActivityV5.ARTICLE_READER_BACK_ACTION);
			Bundle bundle = new Bundle();
			bundle.putBoolean("deleteArticle", true);
			bundle.putString("articleID", articleId);
			bundle.putInt("articleType", articleType);
			bundle.putInt("BookLogShelf", bookLogShelfType);
			intent.putExtras(bundle);
			this.sendBroadcast(intent, MainActivityV5.ARTICLE_READER_BACK_PERMISSION);
		}

		saveReadTimeLog();

		super.finish();
	}

	/**
	 * Back closes, in order: the crop view's own back handling, the quick menu, the summary
	 * fragment, operation tips, the tool view, and a visible Hamiko fragment; only when none
	 * applies does the reader finish.
	 */
	private void onBackPress() {
		if (this.cutView!=null){
			cutView.onBackPress();
		}

		if (mQuickMenuFragment!=null && mQuickMenuFragment.isAdded()){
			mQuickMenuFragment.closeQuickMenu();
			mQuickMenuFragment = null;
			return;
		}

		Fragment summaryFragment = getSupportFragmentManager().findFragmentByTag("summary");
		if (summaryFragment != null && summaryFragment.isVisible()) {
			getSupportFragmentManager().popBackStack();
		} else if (this.mOperationTipsFragment != null) {
			this.mOperationTipsFragment.closeCurrentTips();
		} else if (this.mToolView != null && this.mToolView.isShown()) {
			this.mToolView.close();
		} else {
			Fragment mFragment = getSupportFragmentManager().findFragmentByTag("HamikoFragment");
			if(mFragment instanceof OnBackPressedListener&&!mFragment.isHidden()) {
				((OnBackPressedListener)mFragment).onBackPressed();
				return;
			}
			setReaderOpenedType("-1");
			finish();
		}
	}

	private void saveReadTimeLog() {
		long currentTime = System.currentTimeMillis();

		// Article read time is logged only for single chapters whose first page has rendered, and
		// only once, because the start time is reset to 0.
		if (this.isSingleChapter && mStartReadTime != 0L && mStartReadTime < currentTime) {
			CollectArticleLogic.getInstance().saveReadTimeLog(userID, articleId, articleType, false, mStartReadTime, this.bookLogShelfType);
			mStartReadTime = 0L;
		}
	}

	/**
	 * Accepts zero, two or four animation ids; any other count is ignored and the fragment is
	 * added without animation, always onto the back stack.
	 */
	@Override
	public void addFragment(Fragment fragment, int... anim) {

		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

		switch (anim.length) {
			case 0:
				break;
			case 2:
				transaction.setCustomAnimations(anim[0], anim[1]);
				break;
			case 4:
				transaction.setCustomAnimations(anim[0], anim[1], anim[2], anim[3]);
				break;
		}

		transaction.replace(com.cyvoria.eReader.R.id.ppdf_popLayout, fragment);

		transaction.addToBackStack(null);

		transaction.commitAllowingStateLoss();

		getSupportFragmentManager().executePendingTransactions();

	}

	public void initReaderLoading() {
		// Shows the initial state when the meta is finished or for single chapters, and the
		// animated loading state otherwise.
		boolean isCurrentPageInit = DownloadLogic.getInstance().bookMetaIsFinish(bookID) || isSingleChapter;

		popLayout.removeAllViews();
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		loadingView = new ReaderLoadingView(this);
		loadingView.setReaderLoadingBgStyle(ReaderLoadingView.ReaderLoadingViewBgStyle.TRANSPARENT);
		popLayout.addView(loadingView, params);

		if (isCurrentPageInit) {
			showLoadingView(loadingView,
					ReaderLoadingView.ReaderLoadingViewStatus.DISPLAY_INIT);
		} else {
			showLoadingView(loadingView,
					ReaderLoadingView.ReaderLoadingViewStatus.DISPLAY_LOADING);
		}

		// Back leaves the reader; fail or timeout restarts the loading animation from 0 and clears
		// the stored error.
		loadingView.setReaderLoadingViewListener(new ReaderLoadingView.ReaderLoadingViewListener() {
			@Override
			public void press(ReaderLoadingView.ReaderLoadingViewType type) {
				switch (type) {
				case PRESS_BACK:
					finish();
					break;
				case PRESS_FAIL:
				case PRESS_TIMEOUT:
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							loadingView.setProgress(0);
							showLoadingView(loadingView,
									ReaderLoadingView.ReaderLoadingViewStatus.DISPLAY_LOADING);
							errorType = null;
						}
					});
					break;
				default:
					break;
				}
			}
		});
	}

	/**
	 * Only DISPLAY_LOADING starts the simulated progress. It adopts the view as progressView only
	 * when no page loading view or progress view is set yet.
	 */
	private void showLoadingView(final ReaderLoadingView progressView, final ReaderLoadingView.ReaderLoadingViewStatus status) {
		if (progressView != null) {
			progressView.setReaderLoadingStatus(status);
			switch (status) {
			case DISPLAY_LOADING:
				if (loadingView == null || this.progressView == null) {
					this.progressView = progressView;
				}
				downloadingProgress(progressView);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Adds 1 % every 400 ms until progressLimit, so from 0 it reaches 99 after about 40 seconds.
	 * The loop stops early once progressView points to another view.
	 */
	private synchronized void downloadingProgress(final ReaderLoadingView view) {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (view != null) {
					int p = view.getProgress() + 1;
					if (p <= progressLimit) {
						view.setProgress(p);
					}
					if (NewPurePdfActivity.this.progressView == view) {
						if (view.getProgress() < progressLimit) {
							downloadingProgress(view);
						}
					}
				}
			}
		}, 400);
	}

	public void closeReaderLoading() {
		if (loadingView == null) {
			return;
		}

		// The full-screen loader stays until the current page (1-based for DownloadLogic) is
		// downloaded, or immediately for single chapters, and then it is removed 500 ms later.
		boolean isCurrentPageDownload = DownloadLogic.getInstance().isPageDownloaded(bookID, currentPage + 1)
				|| isSingleChapter;

		if (isCurrentPageDownload) {
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					popLayout.removeAllViews();

					if (loadingView != null) {
						loadingView.recycle();
					}
					loadingView = null;
					popLayout.setBackgroundColor(Color.TRANSPARENT);
				}
			}, 500);
		}
	}

    /**
     * Restarts the gallery catalog loader (10), the zoom-lock loader (0) and the download-state
     * loader (1005) on the UI thread.
     */
    protected void initLoader() {
        runOnUiThread(new Runnable() {
            public void run() {
                LoaderManager.getInstance(NewPurePdfActivity.this).restartLoader(
                        10, null, NewPurePdfActivity.this);
                LoaderManager.getInstance(NewPurePdfActivity.this).restartLoader(
                        0, null, NewPurePdfActivity.this);
                LoaderManager.getInstance(NewPurePdfActivity.this).restartLoader(
                        1005, null, NewPurePdfActivity.this);
            }
        });
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> loader = null;
        if (id == 10) {
            // The catalog cursor depends on the reading direction, so setDirection calls
            // initLoader again after flipping it.
            loader = BookLogic.getInstance().getMonitorBookInfoCatalogByMaskCursorLoader(this, bookID, isRightDirection, false, !isImportBook);
        } else if (id == 0) {
            loader = BookLogic.getInstance().getMonitorReaderScaleRatioLock(this, userID, bookID);
        } else if (id == 1005){
            loader = DownloadLogic.getInstance().getMonitorBookDownloadedCursorLoader(getActivity(), bookID);
        }
        return loader;
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the catalog cursor from the gallery adapter when loader 10 is reset, for example
        // by closeGallery.
        if (loader.getId() == 10) {
            ((ChapterGalleryAdapter)galleryBar.getChapterBrowser().getAdapter()).swapCursor(null);
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Feeds the catalog into the gallery, refreshes its selection and, on the first non-empty
        // cursor only, records the next chapter.
        if (loader.getId() == 10) {
            ((ChapterGalleryAdapter)galleryBar.getChapterBrowser().getAdapter()).swapCursor(cursor);
            refreshGallery();
            // 獲取章節信息
            getChapterInfo(cursor);


        } else if (loader.getId() == 0) {
            // Copies the stored zoom lock, scale and offsets into settingData. It relies on
            // initBookInfo having created settingData before initLoader ran.
            if(cursor.getCount() > 0) {
                if(cursor.moveToFirst()){
                    int scaleRatioLock = cursor.getInt(cursor.getColumnIndexOrThrow("scaleRatioLock"));
                    settingData.setKeepPdfScale(scaleRatioLock>0);
                    float scaleRatio =  cursor.getFloat(cursor.getColumnIndexOrThrow("scaleRatio"));
                    settingData.setScaleRatio(scaleRatio);
                    float offX = cursor.getFloat(cursor.getColumnIndexOrThrow("offsetX"));
                    settingData.setOffsetX(offX);
                    float offY = cursor.getFloat(cursor.getColumnIndexOrThrow("offsetY"));
                    settingData.setOffsetY(offY);
                }
            }
        } else if (loader.getId() == 1005){
            // On every download-state change it refreshes book info from the server and database,
            // and fires the download listener the first time the state reads as downloaded.
            SyncDataLogic.getInstance().syncBookInfo(bookID, true);
            if (cursor!=null && cursor.moveToFirst()){
                if (cursor.getColumnIndex("downloadState")>-1){
                    bookInfo = BookLogic.getInstance().getBookInfo(userID, bookID);
                }
            }

            if (!mHasBeenDownloaded && isBookDownloaded(bookInfo)){
                mHasBeenDownloaded = true;
                BookDownloadStateListener listener = mBookDownloadStateListener;
                if (listener!=null)
                    listener.onBookDownloadFinish();
            }

        }
    }

    @Override
    public void onDownloadFinish(String bookID, String fileName, int pageNo) {
        // pageNo is 1-based and page 0 is skipped. Any finished page rechecks the meta. A finish
        // for the visible page re-enters moveToPage, which posts checkPageIsReady for the same
        // page, and removes the loader.
        if (this.bookID.equals(bookID) && pageNo>0) {
            checkMetaDownload();
            if (pageNo == currentPage+1) {
                moveToPage(currentPage);
                closeReaderLoading();
            }
        }
        else if (!this.bookID.equals(bookID) && mMultipleBookInfo!=null) {
                initMultiFormat();
                updateFormatTool();
            BookInfo bookInfo = getMultipleBookInfoByBookId(bookID);
            if(bookInfo!=null)
                showDownloadBookDialog(bookID, bookInfo.getFormat()==5 ? getString(R.string.reader_format_tool_pdf) :
                        bookInfo.getFormat()==6 ? getString(R.string.reader_format_tool_audio) :
                                getString(R.string.reader_format_tool_epub), null);
        }
    }

    @Override
    public void onDownloadError(String bookID, String fileName, int pageNo, DownloadLogic.DownloadErrorType errorType) {
        // Before the meta is ready, a download error shows the chapter error dialog and other
        // errors show the loader's fail or timeout state. Afterwards only an error on the visible
        // page is shown. When offline, every error for this book is shown on the current page.
        if (this.bookID.equals(bookID)) {
            if (!isMetaReady) {
                this.errorType = errorType;
                if (this.errorType == DownloadLogic.DownloadErrorType.DOWNLOAD_ERROR) openBookChapterError();
                else openLoadingError(this.errorType);
            } else {
                if (pageNo == currentPage+1) {
                    this.errorType = errorType;
                    moveToPage(currentPage);
                }
            }
            if (!HBApplication.getInstance().isNetworkConnectivity()) {
                this.errorType = errorType;
                moveToPage(currentPage);
            }
        }
        else if (mMultipleBookInfo!=null){
                initMultiFormat();
                updateFormatTool();
        }
    }

    /**
     * Only events for this book count. Before the meta is ready, meta progress (page 0) fills at
     * most 30 % of the bar, so 50 % becomes 15; other pages report their own percentage up to 99.
     * Later only the visible page reports. The bar never moves backwards.
     */
    public void downloadProgressChanged(DownloadTaskProgressEvent event) {
        final int pageNo = event.getPageNo();
        int percentage = 0;
        try{

                if(event!=null  ) {
                    if (!bookID.equals(event.getBookId())) return;
                    if (!isMetaReady) {
                        if (pageNo == 0) {
                            percentage = (int) (event.getPercentage() * 0.3);
                        } else if (progressView!= null) {
                            if (progressView.getProgress() < progressLimit) {
                                percentage = (int) (event.getPercentage());
                            } else {
                                percentage = progressLimit;
                            }
                        }

                    } else {
                        if (pageNo == currentPage+1) {
                            percentage = (int) (event.getPercentage());
                        }
                    }


                if( event != null){
                    final int mPercentage = percentage;
                    runOnUiThread(new Runnable() {
                        public void run() {
                            if(progressView != null){
                                try{
                                    Log(TAG, "DownloadTaskProgressEvent=" + pageNo + ", cPage=" + (currentPage+1) + ", percentage=" + progressView.getProgress() + ", mPercentage=" +mPercentage+ ", isMetaReady=" + isMetaReady);
                                    if (progressView.getProgress() < mPercentage) {
                                        progressView.setProgress(mPercentage);
                                    }
                                }catch (Exception e){

                                }
                            }
                        }
                    });
                }
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * On success, keeps the server's chapter list for the article end view.
     */
    public void recommendArticleReceived(RequestBusEvent event) {
        if(event.getRequestEvent() == RequestBusEvent.Event.SUCCEED) {
            ServerRecommendArticles data =  (ServerRecommendArticles)event.getData();

            for(ServerChapter chapter: data.getChapters()) {
                if (data.getChapters() != null) {
                    mServerChapter = data.getChapters();
                }
            }

        }
    }

    private void initView() {
        popLayout = findViewById(R.id.ppdf_popLayout);
        mainContainer = findViewById(R.id.ppdf_main_container);
        displayImgV = findViewById(R.id.display_Img);
        mPreviewPager = findViewById(R.id.previewPager);
        pdf_extend_layout = findViewById(R.id.pdf_extend_layout);
        galleryBar = findViewById(R.id.gallery_actionbar);
        mBookmark_r_ImgV = findViewById(R.id.pdf_activity_bookmark_r);
        mBookmark_l_ImgV = findViewById(R.id.pdf_activity_bookmark_l);
        refreshBookMarkLocation();
        cutView = findViewById(R.id.pdf_activity_cutview);
        // The crop view is switched away from hardware acceleration by BookLogic.
        BookLogic.getInstance().closeHardwareAcceleration(cutView);
        cropLayout = findViewById(R.id.cropLayout);
        cutMarkLayout = findViewById(R.id.cutMarkLayout);
        commentLabelBar = findViewById(R.id.commentLabelBar);

        drawViewEx = findViewById(R.id.pdf_activity_drawviewex);
        drawToolLayout =  findViewById(R.id.pdf_draw_tool_layout);

        changePageAlertLayout = (FrameLayout)findViewById(R.id.ppdf_change_page_alert_layout);
        readerAlertLayout = (FrameLayout)findViewById(R.id.ppdf_reader_alert_layout);

        // 用戶ID顯示在背景中間
        mWatermark = findViewById(R.id.reader_water_mark_tv);
        // Shows the current user id as the watermark text that refreshWatermark later positions.
        mWatermark.setText(SystemManager.getInstance().getCurrentUser());

        // 點擊翻頁設置
        enableTurnByClick = UserPreferencesManager.getInstance().getPrefPageMethodByClick();
        mClickTurnPageModRl = findViewById(R.id.rl_click_turn_page_mod);
        mClickTurnPageModRl.setVisibility(View.GONE);
        // The pager reports clicks with tag "LEFT" or "RIGHT", which become the same area names a
        // single tap would produce.
        mPreviewPager.setOnClickListener(v->{
            String tag = (String) v.getTag();
            String forward = "LEFT".equals(tag) ? "left" : "RIGHT".equals(tag) ? "right" : "middle";
            onSingleTapEvent(true, forward);
        });
    }

    /**
     * Copies intent extras into fields, and finishes when there is no intent or no extras. For
     * single chapters, "collectedPath" replaces the working directory and articleID, articleType
     * and pageNo are read.
     */
    private void initBundle() {
        Intent it = getIntent();
        if (it != null) {
            Bundle b = it.getExtras();
            if (b != null) {
                bookID = b.getString("bookid");
                bookLogShelfType = b.getInt("BookLogShelfType");
                workingDirectory = b.getString("workingDir");
                isImportBook = b.getBoolean("isImportBook", false);
                isSingleChapter = b.getBoolean("isSingleChapter", false);
                if (isSingleChapter){
                    articleId = b.getString("articleID", "");
                    articleType = b.getInt("articleType", -1);
                    workingDirectory = b.getString("collectedPath");
                    startPageNo = b.getInt("pageNo", -1);
                }
                packageId = b.getString("package", "");
                int lastReadPage = BookLogic.getInstance().getLastReadPage(bookID);
                LogUtil.e("", "lastReadPage="+lastReadPage);
                // An imported book never read before starts at page 1 and is flagged to show the
                // edit tips.
                if(isImportBook && lastReadPage <=0) {
                    isNeverOpen = true;
                    isShowEditTips = true;
                    lastReadPage = 1;
                }
                lastReadingPage = b.getInt("pageNo", lastReadPage);
                // Converts the 1-based page to 0-based and clamps it, so "pageNo" 3 gives 2 and a
                // missing or 0 value gives 0.
                lastReadingPage = Math.max(0, lastReadingPage-1);
                articleChapter = b.getString("chapter", "");
                isCatalog = b.getBoolean("isCatalog", false);
                isRecommend = b.getBoolean("isRecommenBook", false);
                isEDM = b.getBoolean("isEDM", false);
                // Without a working directory, the book's extract directory is used, the trial one
                // when the downloaded copy is a trial.
                if(workingDirectory == null) {
                    BookInfo book = BookLogic.getInstance().getBookInfo(userID, bookID); // a downloaded trial lies in the trial directory
                    workingDirectory = BookManager.getInstance().getBookExtractDirPath(bookID, book != null && book.getBookDownloadedIsTrial());
                }
                checkFileIsExist();
                // Single-chapter or catalog mode needs a chapter; with one, both become
                // single-chapter mode; without one, both are cleared and the whole book is read.
                if (isSingleChapter && !articleChapter.isEmpty() || isCatalog && !articleChapter.isEmpty()){
                    isSingleChapter = true;
                    isChangeChapter = false;
                }else {
                    isCatalog = false;
                    isSingleChapter = false;
                    isChangeChapter = true;
                }
                if(isSingleChapter){
                    UserPreferencesManager.getInstance().setArticleIDWaitForDelete(userID, articleId); //選文
                }

                articlePic = b.getString("collect_article_pic");
                articleTitle = b.getString("collect_artile_title");
            } else
                finish();
        } else
            finish();
    }

    /**
     * Only for single chapters from shelf types 2 or 18: a missing file shows the not-found
     * dialog.
     */
    protected void checkFileIsExist(){
        // 启动时查询数字书文件是否存在
        if (getIsVipShelf()){
            bookFilePath = workingDirectory + "/" + bookID + ".pdf";
            File file = new File(bookFilePath);
            if (!file.exists()){
                if (!isSingleChapter){
                    if (DownloadLogic.getInstance().isBookDownloaded(bookID))
                        DownloadLogic.getInstance().cancelDownload(userID, bookID);
                }else {
                    openBookNotFoundMsg();
                }
            }
        }
    }

    private void initPdfViewer(float mPortWidth, float mPortHeight) {
        // The loop body always leaves on its first pass, through break on success or return on
        // failure, which leaves pdfViewer null.
        do {
            try {
                // Recommended and single-chapter books ask the viewer to show single pages even in
                // two-page mode.
                pdfViewer = new PDFViewer(this, displayImgV, mPortWidth, isRightDirection, is_two_page_mode, is_portrait_mode,
                        isRecommend|| isSingleChapter /*推荐文章显示：双页模式显示单页*/, pdf_extend_layout, mPortHeight,
                        new PDFViewer.PDFViewerListener() {
                            @Override
                            public void renderCompleted(int pageNo) {
                                if (null == mOperationTipsFragment) {
                                    showBookInfoEditTips();
                                }

                                if (!isImportBook && !isObfuscate) {
                                    ContentProtecter protecter = PurePdfContentProtector.getInstance(bookFilePath);
                                    if (null != protecter) {
                                        protecter.obfuscate();
                                    }

                                    isObfuscate = true;
                                }

                                if(isSingleChapter){
                                    mStartReadTime = System.currentTimeMillis(); //记录阅读开始时间戳
                                }
                            }

                            @Override
                            public void renderError(int pageNo, Object obj) {
                                renderCatchError(pageNo, obj);
                            }

                            @Override
                            public void renderBmpCompleted(int pageNo) {
                                checkPageIsReady(pageNo);
                            }

                            @Override
                            public void preRender(int pageNo) {

                            }
                        });
                break;
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
        } while (true);
    }



    /**
     * Only OutOfMemoryError is surfaced, as a blocking dialog that finishes the reader; other
     * render errors are ignored here.
     */
    protected void renderCatchError(int pageNo, Object obj) {
        if(obj instanceof OutOfMemoryError) {
            mHandler.post(new Runnable() {
                public void run() {
                    openLowMemoryErrorDialog();
                }
            });
        }
    }

    private void initPdfExtendLayout() {
        pdf_extend_layout.setOnSizeChangedListener(new PdfExtendLayout.OnSizeChangedListener() {
            @Override
            public void onSizeChanged(int xNew, int yNew, int xOld, int yOld) {
                // A size change after the first layout refreshes the overlays, because bookmark,
                // memo and drawing positions depend on the page size.
                if (xOld > 0 && yOld > 0 && isMetaReady) {
                    refreshBookExtendInfo();
                }
                Log(TAG, "xNew="+xNew+", yNew="+yNew+", xOld="+xOld+", yOld="+yOld);
            }
        });
    }

    /**
     * Pager item count. In landscape two-page mode a full book keeps the first item single and
     * pairs the rest, while recommended and single-chapter lists pair from the start. For example,
     * 11 entries give ceil(9/2)*2+2 = 12 for a book and 10 entries give ceil(9/2)*2+1 = 11 for a
     * chapter.
     */
    private int getPagerSize() {
        if (mPreviewList == null || mPreviewList.size() == 0) {
            return 0;
        }
        if (!is_portrait_mode && is_two_page_mode) {
            // 雙頁模式下頁數補齊為兩頁一組
            if (!isRecommend && !isSingleChapter) {
                return (int) (Math.ceil((mPreviewList.size() - 2) / 2.0) * 2.0) + 2;
            }
            return (int) (Math.ceil((mPreviewList.size() - 1) / 2.0) * 2.0) + 1;
        }
        return mPreviewList.size();
    }

	/**
	 * Builds the adapter and wires the pager. Adapter assignment and the initial selection are
	 * posted, so they run after the listeners are set.
	 */
	private void initPreviewPager() {
		if(pdfBook == null)
			return;
		mPreviewPagerAdapter = new PreviewSlidePagerAdapter(
				getSupportFragmentManager(), this, mPreviewList,
				isRightDirection, 0, is_portrait_mode, isRecommend || isSingleChapter);
		mPreviewPagerAdapter.openExtendView();

		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mPreviewPager.setVisibility(View.VISIBLE);
				mPreviewPager.setSaveEnabled(false);
				mPreviewPager.setAdapter(mPreviewPagerAdapter);
			}
		});
		mPreviewPager.setPDFViewPagerListener(new PDFViewPager.PDFViewPagerListener() {

			// The pager asks whether the zoomed page has reached an edge before taking a swipe; if
			// the viewer throws, the answer is yes so paging still works.
			@Override
			public boolean isOnRightSide() {
				try {
					if (pdfViewer.isOnRightSide(30)) {
						return true;
					}
				} catch (Exception e) {
					return true;
				}
				return false;
			}

			@Override
			public boolean isOnLeftSide() {
				try {
					if (pdfViewer.isOnLeftSide(30)) {
						return true;
					}
				} catch (Exception e) {
					return true;
				}
				return false;
			}

			// Paging is allowed only at fit scale, so a zoomed page pans instead; a viewer error
			// also allows paging.
			@Override
			public boolean pagerCanScroll() {
				try {
					return pdfViewer.isFitScale();
				} catch (Exception e) {
					return true;
				}
			}

			// Marks the gesture as the pager's, which tells the gesture listener to ignore taps.
			@Override
			public boolean filterOnTouch() {
				isViewPagerGesture = true;
				return filterViewPagerOnTouch;
			}

			@Override
			public boolean isLargeImage() {
				return false;
			}

			@Override
			public boolean isPdf() {
				return true;
			}

			@Override
			public boolean isBookLife() {
				return false;
			}
		});
		mPreviewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			private int offset_batch = 0;
			private int pos_prev	 = 0;
			private int offset_cnt	 = 0;
			private boolean is_scroll = false;

			@Override
			public void onPageSelected(int position) {

				// Converts the selected item to a 0-based page. In left-direction mode the item
				// order is reversed first.
				int page = 0;
				int index = position;
				if (!isRightDirection) {//不是正翻
					index = mPreviewPagerAdapter.getCount() - 1 - position;
				}

				/* save current page for go-back */
				if (NewPurePdfActivity.this.gobackPageNo == -1) {
					NewPurePdfActivity.this.gobackPageNo = index;
					UserPreferencesManager.getInstance().setPDFGobackPosition(userID, NewPurePdfActivity.this.gobackPageNo + "");
				} else {
					NewPurePdfActivity.this.gobackPageNo = index;
				}


				if (mMarkPageList != null) {
					if (mMarkPageList.contains(index)) {
						refreshWatermark(true);
					} else {
						refreshWatermark(false);
					}
				}

				// Two-page spread mapping for a full book: item 0 is the cover, item n covers
				// pages (n-1)*2+1 and the next one, and the last item is the last page. Item 3
				// gives page 5. Recommended lists use index*2.
				if (!is_portrait_mode && is_two_page_mode) {
					if(isRightDirection) {
						if (isRecommend || isSingleChapter) {
							// pdf只知道頁碼，不是知道章節
							page = (index == mPreviewPagerAdapter.getCount() - 1) ?
									pdfBook.getPageNo(pdfBook.getTotalPageNum() -1)
									: pdfBook.getPageNo(index*2);
						} else {
							page = (index == 0) ? 0 :
									(index == mPreviewPagerAdapter.getCount() - 1) ?
											pdfBook.getPageNo(pdfBook.getTotalPageNum() -1)
											: (index-1)*2+1;
						}

					} else {
						if (isRecommend || isSingleChapter) {
							// pdf只知道頁碼，不是知道章節
							page = (index == mPreviewPagerAdapter.getCount() - 1) ?
									pdfBook.getPageNo(pdfBook.getTotalPageNum() - 1)
									: pdfBook.getPageNo(index*2);
						} else {
								page = (index == mPreviewPagerAdapter.getCount() - 1) ?
										pdfBook.getPageNo(pdfBook.getTotalPageNum() -1)
										: (index == 0) ?
												0 : (index-1)*2+1;
						}
					}
				} else {
					page = pdfBook.getPageNo(index);
				}

				// The new page is stored before checkPageIsReady, which reads currentPage and the
				// extend-info code that follows it.
				prePage = currentPage;
				currentPage = page;

				// The summary button follows the new page's chapter.
				if (mReaderToolDataListener.hasSummary()) {
					mToolView.setSummaryBtnVisibility(View.VISIBLE);
				} else {
					mToolView.setSummaryBtnVisibility(View.INVISIBLE);
				}

				checkPageIsReady(currentPage);

				pos_prev = position;
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
				// Any pixel offset marks a real scroll. Three or more callbacks without one count
				// as dragging against the edge, and either case hides the overlays.
				if (positionOffsetPixels > 0) {
					is_scroll = true;
					offset_batch = positionOffsetPixels;
				}

				if (offset_batch == 0)
					offset_cnt++;

				if (offset_cnt >= 3 || is_scroll) {
					closeBookExtendInfo();
				}

				if (positionOffsetPixels == 0) {
					refreshChangePageAlert();
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				// When a drag starts the change-page alert is hidden. When it settles, the
				// overlays are rebuilt and an edge drag without movement reports the first page.
				// Which edge counts as first depends on the direction.
				if (state == ViewPager.SCROLL_STATE_DRAGGING) {
					changePageAlertLayout.setVisibility(View.GONE);
				} else {
					if(isCloseBookExtendInfo){
						addInitBookExtendInfoThread(currentPage);
					}
					if (offset_cnt > 3 || offset_batch != 0) {
						try {
							pdfViewer.onDragEnd();
						} catch (Exception e) {
						}
						if (!isRightDirection && !is_scroll) {
							if (pos_prev == 0 && offset_batch == 0) {
								openEndPageMsg();
							} else if (pos_prev == mPreviewPagerAdapter.getCount() - 1 && offset_batch == 0) {
								openFirstPageMsg();
							}
						} else {
							if(!is_scroll) {
								if (pos_prev == 0 && offset_batch == 0) {
									openFirstPageMsg();
								} else if (pos_prev == mPreviewPagerAdapter.getCount() - 1 && offset_batch == 0) {
									openEndPageMsg();
								}
							}
						}

						offset_batch = 0;
						offset_cnt = 0;
						is_scroll = false;
					} else {
						offset_batch = 0;
						offset_cnt = 0;
						is_scroll = false;
					}

				}
			}
		});

		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// Converts currentPage to a pager item, mirroring checkPageIsReady.
				// Integer.MAX_VALUE from getPageIndex lands on the last item (right direction) or
				// item 0 (left direction). In right-direction two-page mode page index 5 becomes
				// item (5+1)/2 = 3.
				int pagePosition = pdfBook.getPageIndex(currentPage);
				if (!is_portrait_mode && is_two_page_mode) {
					if(isRightDirection) {
						if (pagePosition == Integer.MAX_VALUE) {
							pagePosition = mPreviewPagerAdapter.getCount() - 1;
						} else if (isRecommend || isSingleChapter) {
							pagePosition /= 2;
						} else {
							pagePosition = pagePosition != 0 ?
									(++pagePosition) / 2 : 0;
						}
					} else {
						if (pagePosition == Integer.MAX_VALUE) {
							pagePosition = 0;
						} else {
							pagePosition = isRecommend || isSingleChapter ?
									pagePosition / 2 : pagePosition != 0 ? (++pagePosition) / 2 : 0;
							pagePosition = mPreviewPagerAdapter.getCount() - 1 - pagePosition;
						}
					}
				} else {
					if (!isRightDirection) {
						pagePosition = mPreviewPagerAdapter.getCount() - 1 - pagePosition;
					}
				}

				mPreviewPager.setCurrentItem(pagePosition, false);

				// Setting item 0 on a fresh pager may not trigger onPageSelected, so the page
				// check and watermark are run directly here.
				if (pagePosition == 0) {
					checkPageIsReady(currentPage);

					if (mMarkPageList != null) {
						boolean isShow = mMarkPageList.contains(pagePosition);
						if (isShow) {
							refreshWatermark(true);
						} else {
							refreshWatermark(false);
						}
					}
				}
			}
		});
	}

	private void initMultiFormat() {
		// Only for downloaded full books that are not imported or recommended. It fills the format
		// maps when the same ISBN and version has more than one format; otherwise the maps keep
		// their previous value.
		if (bookInfo != null &&  !isSingleChapter && !isImportBook && !isRecommend) {
			List<BookInfo> list = null;
			String userID = SystemManager.getInstance().getCurrentUser();
			list = BookLogic.getInstance().getMultipleFormatBookList(
					userID, bookInfo.getBook_ISBN(),
					bookInfo.getBookVersion());
			if (list.size() > 1) {
				mMultipleBookInfo = new HashMap<>();
				mMultipleBookFromat = new HashMap<>();
				for (BookInfo info : list) {
					String bookID = info.getBook_id();
					if(info.isMultiMedia()){
						mMultipleBookFromat.put(6, bookID);
					}else {
						int format = info.getFormat();
						if (format == 5) {
							mMultipleBookFromat.put(5, bookID);
						} else {
							mMultipleBookFromat.put(0, bookID);
						}
					}
					mMultipleBookInfo.put(bookID, info);
				}
			}
		}
	}

	private void updateFormatTool() {
		if (mToolView == null)
			return;

		// With one or no format, the format buttons are hidden.
		if (mMultipleBookInfo == null || mMultipleBookFromat == null || mMultipleBookInfo.size() <= 1) {
			mToolView.setFormatTool(false, false, false,false);
			return;
		}

		boolean hasFormat5 = mMultipleBookFromat.containsKey(5);
		boolean hasFormat0 = mMultipleBookFromat.containsKey(0);
		boolean hasFormat6 = mMultipleBookFromat.containsKey(6);

		BookInfo bookInfo5 = null;
		if (hasFormat5)
			bookInfo5 = mMultipleBookInfo.get(mMultipleBookFromat.get(5));

		// Each format button shows as downloaded only when that entry's download state is
		// completed.
		boolean isDownload5 = bookInfo5 != null
				&& bookInfo5.getDownloadState() == BookDBManager.DOWNLOAD_STATE_COMPLETED;

		BookInfo bookInfo0 = null;
		if (hasFormat0)
			bookInfo0 = mMultipleBookInfo.get(mMultipleBookFromat.get(0));

		boolean isDownload0 = bookInfo0 != null
				&& bookInfo0.getDownloadState() == BookDBManager.DOWNLOAD_STATE_COMPLETED;

		BookInfo bookInfo6 = null;
		if (hasFormat6)
			bookInfo6 = mMultipleBookInfo.get(mMultipleBookFromat.get(6));

		boolean isDownload6 = bookInfo6 != null
				&& bookInfo6.getDownloadState() == BookDBManager.DOWNLOAD_STATE_COMPLETED;


		mToolView.setFormatTool(true, hasFormat5, hasFormat0, hasFormat6);
		mToolView.refreshFormatTool(isDownload5,isDownload0,isDownload6);
	}

	// 初始化工具条
	private void initToolView() {
		mToolView = (ReaderToolViewV6) findViewById(R.id.reader_tool_view);
		// The format tool depends on bookInfo, so this runs after initBookInfo in initOpenBook.
		mToolView.init(0, mReaderToolListener,mReaderToolDataListener);
		initMultiFormat();
		updateFormatTool();
	}

	//1MB（兆）=1024KB（千字节）
	//1KB（千字节）= 1024byte （字节)
	private String getSizeString(String sizeStr) {
		try {
			// Bytes to a label with one truncated decimal. 524288 gives 0.5 MB, below 1, so it is
			// shown as 512 KB: "512.0KB". 5000000 gives 4.7683716 MB, cut to "4.7MB". A
			// non-numeric value gives "0.0KB".
			float fileSize = Float.parseFloat(sizeStr) / 1024f / 1024f;
			if (fileSize < 1) {
				long size = Long.parseLong(sizeStr) / 1024;
				return (float) size + "KB";
			} else {
				String SizeStr = fileSize + "";
				int zeroIndex = SizeStr.indexOf(".");
				SizeStr = SizeStr.substring(0, zeroIndex) + SizeStr.substring(zeroIndex, zeroIndex + 2) + "MB";
				return SizeStr;
			}
		} catch (Exception e) {
			return "0.0KB";
		}
	}

	// 下载提示对话框
	private synchronized void showDownloadBookDialog(final String bookId,
			final String formatName, final String fileSize) {
		// With both formatName and fileSize, the dialog offers a download and its size. With only
		// formatName, it reports completion. With neither, it says a download is running, has no
		// buttons and closes itself after 3 seconds. A previous dialog is always dismissed first.
		if (NewPurePdfActivity.this.mHandler == null)
			return;

		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mDownloadDialog != null)
					mDownloadDialog.dismiss();

				String content = null;
				String leftStr = null;
				String rightStr = null;
				if(formatName != null && fileSize != null) {
					content = getString(R.string.reader_download_dialog_text_start);
					leftStr = getString(R.string.reader_button_no);
					rightStr = getString(R.string.book_info_download);
					StringBuilder builder = new StringBuilder();
					Formatter mFormatter = new Formatter(builder);
					mFormatter.format(content, formatName, getSizeString(fileSize));
					mFormatter.close();
					content = builder.toString();
				}else if(formatName != null){
					content = getString(R.string.reader_download_dialog_text_completed);
					StringBuilder builder = new StringBuilder();
					Formatter mFormatter = new Formatter(builder);
					mFormatter.format(content, formatName);
					mFormatter.close();
					content = builder.toString();
				}else{
					content = getString(R.string.reader_download_dialog_text_downloading);
				}
				mDownloadDialog = new CustomAlertDialogBuilder(NewPurePdfActivity.this,
						R.style.ShelfBookInfoDialog, content,
						leftStr,rightStr,
						new CustomAlertDialogBuilder.CustomAlertDialogListener() {
							@Override
							public void onLeftBtnOnClick() {
								mDownloadDialog = null;
							}

							@Override
							public void onRightBtnOnClick() {
								BookInfo info = getMultipleBookInfoByBookId(bookId);
								if (info != null) {
									// Marks the cached info with state 4 before starting the
									// download, so a quick second tap does not offer the download
									// again.
									info.setDownloadState(4);
									DownloadLogic.getInstance().startDownload(
											userID,
											bookId,
											BookLogic
													.getInstance()
													.convertLogShelfType(
															BookLogic.BookSelfType.Reader));
								}
								mDownloadDialog = null;
							}
						});
				mDownloadDialog.setCancelable(true);
				mDownloadDialog.show();
				if(leftStr == null && rightStr == null)
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							if(mDownloadDialog != null) {
								mDownloadDialog.dismiss();
								mDownloadDialog = null;
							}
						}
					}, 3000);
			}
		});
	}

	private BookInfo getMultipleBookInfoByBookId(String bookId) {
		if (mMultipleBookInfo != null && mMultipleBookInfo.containsKey(bookId)) {
			return mMultipleBookInfo.get(bookId);
		}
		return null;
	}

	// 需要输入密码对话框
	private void openInputPasswordDialog(final boolean isError) {
		// Shows one password dialog at a time. Confirming stores the input as the book's password
		// and runs initOpenBook again, which retries openPdf because isOpenBookInit is still
		// false.
		synchronized (NewPurePdfActivity.this) {
			if (mPasswordDialog != null && mPasswordDialog.isShowing()) {
				return;
			}

			String msg = (isError)
					? getString(R.string.book_import_need_password_fail_msg)
					: getString(R.string.book_import_need_password_msg);

			mPasswordDialog = new CustomAlertDialogBuilder(
					NewPurePdfActivity.this, R.style.ShelfBookInfoDialog, msg, getString(R.string.reader_button_ok),new CustomAlertDialogBuilder.CustomInputAlertDialogListener() {
						@Override
						public void onLeftBtnOnClick(String input) {
							mPasswordDialog = null;
							BookDBManager.getInst().updateBookDownloadedPassword(userID, bookID, input);
							
							try {
								initOpenBook();
							} catch (Exception e) {
								e.printStackTrace();
								openBookErrorMsg();
							}
						}

						@Override
						public void onRightBtnOnClick(String input) {
							mPasswordDialog = null;
						}

					});
			mPasswordDialog.setCancelable(true);
			mPasswordDialog.show();
		}
	}

    private void openLowMemoryErrorDialog() {

        synchronized (this) {

            // Shown at most once at a time; both buttons finish the reader, since rendering cannot
            // continue without memory.
            if (mLowMemoryDialog != null && mLowMemoryDialog.isShowing()) {
                return;
            }

            mLowMemoryDialog = new CustomAlertDialogBuilder(this,
                    R.style.ShelfBookInfoDialog, getString(R.string.low_memory_msg),
                    "離開", new CustomAlertDialogBuilder.CustomAlertDialogListener()
                    {

                        public void onRightBtnOnClick()
                        {
                            mLowMemoryDialog = null;
                            finish();
                        }

                        public void onLeftBtnOnClick()
                        {
                            mLowMemoryDialog = null;
                            finish();
                        }
                    }
            );

            mLowMemoryDialog.setCancelable(false);
            mLowMemoryDialog.show();
        }
    }

    /**
     * Polled on focus and on each finished download. The book opens the first time the meta is
     * complete; single chapters count as ready immediately.
     */
    public void checkMetaDownload() {

        if (!isMetaReady) {
            isMetaReady = DownloadLogic.getInstance().bookMetaIsFinish(bookID);

            if (isSingleChapter) {
                isMetaReady = true;
            }

            if (isMetaReady) {
                try {
                    initOpenBook();
                } catch (Exception e) {
                    e.printStackTrace();
                    openBookErrorMsg();
                }
            }
        }
        Log(TAG, "checkMetaDownload isMetaReady=" + isMetaReady);
    }

    /**
     * Runs once. Its order matters: book info and tools come before the file is opened; page lists
     * come before the pager; the pager comes before the gallery and loaders; and overlays come
     * last. A failed openPdf returns early and leaves isOpenBookInit false, so a later call
     * retries.
     */
    protected synchronized void initOpenBook() throws Exception {

        Log(TAG, "initOpenBook mBookID=" + this.bookID);

        if (isOpenBookInit) {
            return;
        }

        initBookInfo();

        initSummary();

        if (isImportBook) {
            if (!isShowEditTips) {
                checkIsShowEditTips();
            }
        }

        initToolView();

        if (!openPdf(this.bookFilePath)) {
            return;
        }

        initBookPageInfo();

        initReadingPage();

        initRandomWatermark();

        initPreviewPager();

        initGallery();

        initLoader();

        initBookMark();

        initBookMemo();

        initTuYa();

        showOperationTips();

        initChangePageAlert(this.isRightDirection, this.currentPage);

        this.isOpenBookInit = true;

        closeReaderLoading();
    }

    private void initBookInfo() {

        this.bookInfo = BookLogic.getInstance().getBookInfo(userID, bookID);

        // The series name used in follow toasts falls back to the book name when the ISBN name is
        // empty.
        this.subscribeName = this.bookInfo.getBook_ISBNName();

        if (this.subscribeName == null || this.subscribeName.equals("")) {
            this.subscribeName = bookInfo.getBook_name();
        }

        // A fresh settings object; loader 0 fills its zoom-lock values afterwards.
        this.settingData = new BookSetting(userID);
    }

    private void initSummary() {

        // Summaries load on a throwaway thread, so hasSummary stays false until mSummaryData is
        // assigned.
        if (this.bookInfo != null && this.bookInfo.getSummary_flag() == 1) {
            ExecutorService executorService = Executors.newSingleThreadExecutor();
            executorService.submit(() -> {
                mSummaryData = SyncDataLogic.getInstance().getSummary(userID, bookID);
            });
            executorService.shutdown();
        }
    }

    private boolean openPdf(String filePath) {

        try {
            if (!(new File(this.bookFilePath).exists())) {
                openBookNotFoundMsg();
                return false;
            }

            ContentProtecter protecter = PurePdfContentProtector.getInstance(filePath, true);

            String bookPassword = "";

            if (!isImportBook) {

                if (!protecter.deObfuscate()) {
                    throw new Exception("deObfuscate is fail.");
                }
            } else {
                bookPassword = BookDBManager.getInst().getBookDownloadedPassword(this.userID, this.bookID);
            }

            try {
                if (bookPassword != null && !"".equals(bookPassword)) {
                    pdfViewer.openPdf(filePath, bookPassword);
                } else {
                    pdfViewer.openPdf(filePath);
                }
            } catch (java.lang.NoClassDefFoundError e) {

                // A password problem surfaces here as NoClassDefFoundError; its message decides
                // between asking for a password and reporting a wrong one, and the stored password
                // is cleared first. Any other NoClassDefFoundError falls through to the page
                // count.
                if (e.getMessage().contains("MuPdfPasswordRequiredException")) {
                    BookDBManager.getInst().updateBookDownloadedPassword(
                            this.userID, this.bookID, "");
                    openInputPasswordDialog(false);
                    return false;
                } else if (e.getMessage().contains("MuPdfWrongPasswordEnteredException")) {

                    BookDBManager.getInst().updateBookDownloadedPassword(
                            this.userID, this.bookID, "");

                    openInputPasswordDialog(true);
                    return false;
                }

            } catch (Exception e) {

                if (this.isImportBook) {
                    openBookErrorOrPwdMsg();
                } else {
                    openBookErrorMsg();
                }

                return false;
            }

            pdfTotalPages = pdfViewer.getCountPages();

            // Non-imported books get a chapter structure parsed from the page count when none is
            // stored; imported books go through executeImportBookChapter.
            if (!this.isImportBook) {
                if (!BookLogic.getInstance().isHaveBookStructure(userID, bookID)) {
                    BookImportLogic.getInstance().parsePdfChapter(this.userID, this.bookID, pdfTotalPages, true);
                }
            } else {
                executeImportBookChapter();
            }

            return true;

        } catch (Exception e) {
            e.printStackTrace();

            if (this.isImportBook) {
                openBookErrorOrPwdMsg();
            } else {
                openBookErrorMsg();
            }

            return false;
        }
    }

    private void executeImportBookChapter() {

        // An imported book without a cover gets its chapters parsed and the first extracted page
        // as cover, named by index 0 formatted as "000".
        if (this.isImportBook) {
            if (this.bookInfo != null) {
                if (this.bookInfo.getBook_cover() == null ||
                        "".equals(this.bookInfo.getBook_cover())) {

                    BookImportLogic.getInstance().
                            parsePdfChapter(this.userID, this.bookID, pdfTotalPages, true);

                    String bookCoverUrl = "file://" + workingDirectory + "/" + String.format("%1$03d", 0);

                    BookDBManager.getInst().updateBookDetailCoverURL(this.bookID, bookCoverUrl);
                }
            }
        }
    }

    private void closePdf() throws Exception {

        if (!this.isImportBook) {

            if (isOpenBookInit && isObfuscate) {
                ContentProtecter protecter = PurePdfContentProtector.getInstance(this.bookFilePath);
                if (protecter != null) {
                    protecter.obfuscate();
                }
            }
        }
    }


    /**
     * Moves the pager to a 0-based page. The same page just re-runs checkPageIsReady. getPageIndex
     * returning -1 jumps to the end item, so requesting a page outside the list lands on the end
     * view.
     */
    protected void moveToPage(int page) {

        if (!isMetaReady) {
            return;
        }

        if (mPreviewPagerAdapter == null) {
            return;
        }

        if (this.currentPage == page) {


            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    checkPageIsReady(currentPage);
                }
            });

        } else {

            int targetIndex = pdfBook.getPageIndex(page);

            if (targetIndex == -1) {

                mHandler.post(new Runnable() {

                    @Override
                    public void run() {

                        int lastIndex = mPreviewPagerAdapter.getCount() - 1;

                        int showIndex = isRightDirection ? lastIndex : 0;

                        mPreviewPager.setCurrentItem(showIndex, false);
                    }
                });

                return;
            }

            int moveToIndex = targetIndex;

            // In two-page landscape mode each pager item holds a spread of two pages
            if (!is_portrait_mode && is_two_page_mode) {
                // Right direction: item (target + 1) / 2, so pages 5 and 6 both go to item 3. Left
                // direction: count - ((target + 1) / 2 + 1), so with 10 items page 5 goes to item
                // 6, which is the mirrored 3.
                if (isRightDirection) {
                    if (targetIndex == 0) {
                        moveToIndex = 0;
                    } else {
                        moveToIndex = (targetIndex + 1) / 2;
                    }
                } else {
                    // In left-direction two-page mode the pager is stored in reverse, so the
                    // book's last page goes to item 0.
                    if (targetIndex == pdfBook.getTotalPageNum() - 1) {
                        moveToIndex = 0;
                    } else {
                        moveToIndex = mPreviewPagerAdapter.getCount() - ((targetIndex + 1) / 2 + 1);
                    }
                }
            } else {
                if (!isRightDirection) {
                    moveToIndex = mPreviewPagerAdapter.getCount() - 1 - targetIndex;
                }
            }

            final int position = moveToIndex;
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    mPreviewPager.setCurrentItem(position, false);
                }
            });
        }
    }

    /**
     * Resolves the pager item for a page and then renders, loads or reports errors for it. It does
     * nothing before the meta is ready or before the adapter exists.
     */
    protected void checkPageIsReady(int checkPage) {

        long checkTimeStart = System.currentTimeMillis();

        if (!isMetaReady) {
            return;
        }

        if (mPreviewPagerAdapter == null) {
            return;
        }

        // Overlays of the previous page are hidden before the new page is drawn; renderFinishPage
        // queues their rebuild.
        closeBookExtendInfo();

        int checkPageIndex = pdfBook.getPageIndex(checkPage);

        int checkPagerIndex = checkPageIndex;

        if (!is_portrait_mode && is_two_page_mode) {
            if (isRightDirection) {
                if (this.isRecommend || isSingleChapter) {

                    // Recommended and single-chapter spreads pair from the first page, so page
                    // index 4 or 5 gives item 2. A two-page list keeps its last page on item 0,
                    // and the end page maps to the last item.
                    if (pdfBook.getTotalPageNum() == 2 && pdfBook.isLastPage(checkPage)) {
                        checkPagerIndex = 0;
                    } else if (pdfBook.isEndPage(checkPage)) {
                        checkPagerIndex = mPreviewPagerAdapter.getCount() - 1;
                    } else {
                        checkPagerIndex = checkPageIndex / 2;
                    }
                } else {
                    if (checkPageIndex == 0) {
                        checkPagerIndex = 0;
                    } else if (pdfBook.isEndPage(checkPage)) {
                        checkPagerIndex = mPreviewPagerAdapter.getCount() - 1;
                    } else {
                        checkPagerIndex = (checkPageIndex + 1) / 2;
                    }
                }
            } else {

                if (this.isRecommend || isSingleChapter) {

                    if (pdfBook.getTotalPageNum() == 2 && pdfBook.isLastPage(checkPage)) {
                        checkPagerIndex = 0;
                    } else if (pdfBook.isEndPage(checkPage)) {
                        checkPagerIndex = mPreviewPagerAdapter.getCount() - 1;
                    } else {
                        checkPagerIndex = checkPageIndex / 2;
                    }

                    // Left direction mirrors the item: with 8 items, item 2 becomes 5.
                    checkPagerIndex = mPreviewPagerAdapter.getCount() - 1 - checkPagerIndex;

                } else {
                    if (checkPageIndex == 0) {
                        checkPagerIndex = 0;
                    } else if (pdfBook.isEndPage(checkPage)) {
                        checkPagerIndex = mPreviewPagerAdapter.getCount() - 1;
                    } else {
                        checkPagerIndex = (checkPageIndex + 1) / 2;
                    }

                    checkPagerIndex = mPreviewPagerAdapter.getCount() - 1 - checkPagerIndex;
                }
            }
        } else {
            if (!isRightDirection) {
                checkPagerIndex = mPreviewPagerAdapter.getCount() - 1 - checkPageIndex;
            }
        }

        preIndex = currentIndex;
        int checkIndex = checkPagerIndex;


        currentIndex = checkIndex;

        final PreviewSlidePageFragment fragment = (PreviewSlidePageFragment) mPreviewPagerAdapter.getItem(currentIndex);

        if (fragment != null) {

            // The END_PAGE entry shows the finish view. The previous page's progress is logged and
            // chapter "-1" closes the chapter timer.
            if (checkIsEndPage(checkPageIndex, currentIndex)) {

                this.mIsLastPage = true;

                addSaveReadingLogThread(prePage);

                saveChapterLog("-1");

                Log(TAG, "addSaveReadingLogThread prePage=" + prePage + ", currentPage=" + this.currentPage);

                try {
                    pdfViewer.setFitScale();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return;
            }

            this.mIsLastPage = false;
            boolean isDownloadFinish = isPageDownloaded(checkPage);

            // This branch handles imported and downloaded books whose page has no bitmap yet but
            // is fully downloaded, and single-chapter articles (their file is the chapter alone,
            // downloaded whole before the reader opens). The page is rendered into the working directory while a
            // transparent loading view is shown.
            if (!fragment.isPageExist() && (isDownloadFinish || isSingleChapter)) {
                if (fragment.getImageView() == null) { fragment.whenViewMade(() -> checkPageIsReady(currentPage)); return; } // checked again once its view is made

                pdfViewer.drawPdfPageBmp(this.workingDirectory);

                final ReaderLoadingView loadingV = fragment.getLoadingView();

                mHandler.post(new Runnable() {

                    @Override
                    public void run() {

                        try {
                            if (!fragment.isPageExist()) {
                                loadingV.setReaderLoadingBgStyle(ReaderLoadingView.ReaderLoadingViewBgStyle.TRANSPARENT);
                                fragment.showLoadingView(false);
                                showLoadingView(loadingV, ReaderLoadingView.ReaderLoadingViewStatus.DISPLAY_INIT);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

                renderFinishPage(checkPage, fragment.getImageView());

            } else if (fragment.isPageExist() && (isDownloadFinish || isSingleChapter)) {

                // Passing null asks the viewer to draw without writing into the working directory,
                // since the page bitmap already exists.
                pdfViewer.drawPdfPageBmp(null);

                mHandler.post(new Runnable() {

                    @Override
                    public void run() {

                        fragment.closeLoadingView();
                        fragment.refreshBitmap();
                    }
                });

                ImageView imageView = fragment.getImageView();

                // Touches on the page image are all passed to the gesture filter and consumed, so
                // the image view does not handle them itself. The last-read restore can select a
                // page before its fragment has a view; the page is checked again once its view is made.
                if (imageView == null) fragment.whenViewMade(() -> checkPageIsReady(currentPage));
                else imageView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        gesture.onTouchEvent(event);
                        return true;
                    }
                });

                Log(TAG, "checkPageIsReady isPageExist 第" + (this.currentPage + 1) + "頁 init 時間 =" + (System.currentTimeMillis() - checkTimeStart));
                // Renders only when the image view exists; otherwise the whenViewMade callback
                // above re-runs the check.
                if (imageView != null) renderFinishPage(checkPage, imageView);
            } else {

                // The page is not downloaded yet: the slide refreshes and shows either the stored
                // download error or the loading animation until a download callback re-runs this
                // check.
                final ReaderLoadingView loadingV = fragment.getLoadingView();

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        refreshChangePageAlert();
                        fragment.refreshBitmap();

                        if (previewImgV != null) {
                            previewImgV.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        }
                    }
                });

                if (this.errorType != null) {
                    mHandler.post(new Runnable() {

                        @Override
                        public void run() {

                            try {
                                // A timeout shows the timed-out state and any other error the fail
                                // state. The error is consumed once shown.
                                ReaderLoadingView.ReaderLoadingViewStatus errorStatus = errorType == DownloadLogic.DownloadErrorType.DOWNLOAD_TIMEOUT ?
                                        ReaderLoadingView.ReaderLoadingViewStatus.DISPLAY_TIMED_OUT
                                        : ReaderLoadingView.ReaderLoadingViewStatus.DISPLAY_FAIL;

                                fragment.getLoadingView().setReaderLoadingBgStyle(ReaderLoadingView.ReaderLoadingViewBgStyle.TRANSPARENT);
                                fragment.getLoadingView().setReaderLoadingStatus(errorStatus);
                                fragment.showLoadingView(true);

                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            errorType = null;
                        }
                    });

                    // Retry on the slide restarts the loading animation, unless the bitmap arrived
                    // meanwhile. Tapping the slide toggles the tool view, but not within 700 ms of
                    // closing it.
                    loadingV.setReaderLoadingViewListener(new ReaderLoadingView.ReaderLoadingViewListener() {

                        public void press(ReaderLoadingView.ReaderLoadingViewType pressType) {

                            switch (pressType) {
                                case PRESS_FAIL:
                                case PRESS_TIMEOUT:

                                    mHandler.post(new Runnable() {

                                        @Override
                                        public void run() {

                                            if (!fragment.isPageExist()) {
                                                showLoadingView(loadingV, ReaderLoadingView.ReaderLoadingViewStatus.DISPLAY_LOADING);
                                                loadingV.setProgress(0);
                                            } else {
                                                loadingV.setReaderLoadingStatus(ReaderLoadingView.ReaderLoadingViewStatus.DISPLAY_NONE);
                                            }
                                        }
                                    });

                                    errorType = null;

                                    break;
                                case PRESS_VIEW:

                                    if (isTitleBarCanShow()) {
                                        toggleMenu();
                                    }
                                    break;
                            }
                        }
                    });

                } else {
                    mHandler.post(new Runnable() {

                        @Override
                        public void run() {

                            try {
                                if (!fragment.isPageExist()) {
                                    loadingV.setReaderLoadingBgStyle(ReaderLoadingView.ReaderLoadingViewBgStyle.TRANSPARENT);
                                    fragment.showLoadingView(false);
                                    showLoadingView(loadingV, ReaderLoadingView.ReaderLoadingViewStatus.DISPLAY_LOADING);
                                }
                            } catch (Exception e) {

                            }
                        }
                    });
                }
            }

            Log(TAG, "checkPageIsReady 第" + (this.currentPage + 1) + "頁 init 時間 =" + (System.currentTimeMillis() - checkTimeStart));
        }
    }

    /**
     * Sets the preview view and fits the scale at once, then after 250 ms renders the page or
     * spread, restores a locked zoom and queues the overlay rebuild. Progress is logged right
     * away.
     */
    protected void renderFinishPage(int pageIndex, final ImageView preView) {
        long startTime = System.currentTimeMillis();
        mHandler.post(new Runnable() {
            public void run() {
                try {
                    if (previewImgV != null) pdfViewer.setFitScale(); // the viewer has no page to fit before its first render
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                previewImgV = preView;
                NewPurePdfActivity.Log(TAG, "renderFinishPage previeImgV setScaleType 第" + (currentPage + 1) + "頁 render 時間 ="
                        + (System.currentTimeMillis() - startTime));
            }
        });
        mHandler.postDelayed(new Runnable() {
            public void run() {
                try {
                    final int index = getSingleChapterPageIndex(pageIndex);

                    final int rightindex;
                    final int leftindex;

                    // Single-page modes fill one side. With right direction the page goes on the
                    // left and with left direction on the right.
                    if (is_portrait_mode || !is_two_page_mode) {
                        if (!isRightDirection) {
                            rightindex = index;
                            leftindex = -1;
                        } else {
                            rightindex = -1;
                            leftindex = index;
                        }
                    } else if (isRecommend || isSingleChapter || index != 0) {
                        if (pdfBook.getTotalPageNum() == 2 && pdfBook.isFirstPage(pageIndex)) {
                            if (!isRightDirection) {
                                rightindex = index;
                                leftindex = -1;
                            } else {
                                rightindex = -1;
                                leftindex = index;
                            }
                        } else {
                            // the following page is shown only when the book has a valid index for it
                            int pageType = pdfBook.getPageIndex(pageIndex + 1);
                            int nextindex;
                            if (pageType == -1 || pageType == Integer.MAX_VALUE) {
                                nextindex = -1;
                            } else {
                                nextindex = getSingleChapterPageIndex(pageIndex + 1);
                            }
                            // Spread order: with right direction page 5 is left and page 6 right;
                            // with left direction they swap. -1 leaves a side empty.
                            if (!isRightDirection) {
                                rightindex = index;
                                leftindex = nextindex;
                            } else {
                                rightindex = nextindex;
                                leftindex = index;
                            }
                        }
                    } else {
                        if (!isRightDirection) {
                            rightindex = index;
                            leftindex = -1;
                        } else {
                            rightindex = -1;
                            leftindex = index;
                        }
                    }
                    Log(TAG, "index=" + index + ", minReadPageIndex=" + minReadPageIndex + ", pageIndex=" + pageIndex);

                    pdfViewer.renderPage(leftindex, rightindex, preView);
                    // With a locked zoom, the stored offsets and scale are re-applied after each
                    // render so every page opens at the same zoom.
                    if (settingData.keeppdfscale) {
                        float tx = settingData.getOffsetX();
                        float ty = settingData.getOffsetY();
                        float scale = settingData.getScaleRatio();
                        pdfViewer.setInitSacleRatio(tx, ty, scale);
                    }
                    addInitBookExtendInfoThread(pageIndex);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }, 250);
        addSaveReadingLogThread(pageIndex);
        Log(TAG, "renderFinishPage addSaveReadingLogThread 第" + (currentPage + 1) + "頁 render 時間 ="
                + (System.currentTimeMillis() - startTime));
    }

    /**
     * For single chapters it is relative to the chapter start. With minReadPageIndex 12, page 14
     * becomes 2. Full books return the page unchanged.
     */
    protected int getSingleChapterPageIndex(int pageIndex) {
        return isSingleChapter ? (pageIndex - minReadPageIndex) : pageIndex;
    }

    /**
     * Only positive answers are cached, so a page still downloading is asked again next time.
     */
    protected boolean isPageDownloaded(final int page) {
        if (pageIsFinishList == null) {
            pageIsFinishList = new ArrayList<Integer>();
        }
        if (pageIsFinishList.contains(page)) {
            return true;
        }
        boolean is_download = DownloadLogic.getInstance().isPageDownloaded(bookID, page + 1);
        if (is_download) {
            pageIsFinishList.add(page);
        }
        return is_download;
    }

    /**
     * True only for the END_PAGE entry, one past maxReadIndex. With 10 entries, maxReadIndex is 8
     * and index 9 is the end. Before returning, it attaches the finish view to that slide.
     */
    protected boolean checkIsEndPage(int pageIndex, int slideIndex) {
        if (pageIndex == maxReadIndex) {
            return false;
        }
        // 最後一頁 endpage
        if (pageIndex == maxReadIndex + 1) {
            setExtendView((PreviewSlidePageFragment) mPreviewPagerAdapter.getItem(slideIndex), slideIndex);
            mHandler.post(new Runnable() {
                public void run() {
                    if (previewImgV != null) previewImgV.setScaleType(ImageView.ScaleType.FIT_CENTER);
                }
            });
            return true;
        }
        return false;
    }

    protected void setExtendView(final PreviewSlidePageFragment fragment, final int pageindex) {
        if (fragment == null) {
            return;
        }
        final ViewGroup layout = fragment.getExtendView();
        if (layout == null) return;
        // Builds the finish view only once per slide: when the slide has no children yet, or its
        // height still equals the display view.
        if (layout.getChildCount() < 1 || layout.getHeight() == displayImgV.getHeight()) {
            int imgHeight = -1;
            try {
                // Height comes from the viewer's page size, then from the fitted thumbnail, then
                // from the display view.
                imgHeight = (int) pdfViewer.getPdfPageSize().y;
            } catch (Exception ex) {
            }
            try {
                if (imgHeight < 1 || imgHeight == displayImgV.getHeight()) {
                    imgHeight = getFitScaleHeight(mPreviewList.get(pageindex));
                }
            } catch (Exception ex) {
            }
            final int mHeight = imgHeight < 1 ? displayImgV.getHeight() : imgHeight;
            mHandler.post(new Runnable() {
                public void run() {
                    View lastPage_view = getLastPageView();
                    fragment.addExtendChildView(lastPage_view, mHeight);
                }
            });
        }
    }

    /**
     * Reads only the image bounds and scales them to fit the display view. A 1000×1500 image in a
     * 1080×1920 view uses min(1.08, 1.28) = 1.08 and returns 1620.
     */
    protected int getFitScaleHeight(String filePath) throws FileNotFoundException {

        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;

        BufferedInputStream stream = null;
        try {
            stream = new BufferedInputStream(new FileInputStream(filePath));
            BitmapFactory.decodeStream(stream, null, opts);
        } finally {
            FileUtil.safeClose(stream);
        }

        int imageWidth = opts.outWidth;
        int imageHeight = opts.outHeight;
        float screenWidth = displayImgV.getWidth();
        float screenHeight = displayImgV.getHeight();
        float hscale = screenWidth / (float) imageWidth;
        float vscale = screenHeight / (float) imageHeight;
        float sc = Math.min(hscale, vscale);
        return (int) ((float) imageHeight * sc);
    }

    protected View getLastPageView() {
        // Recommended and promotional readers end with a login or rent prompt. A chapter shelf on
        // its last chapter, and full books, end with the book finish view. Single chapters end
        // with the related-articles view.
        if (isRecommend || isEDM) {
            if (!PersonalLogic.getInstance().isLogin()) {
                return getUnloginView();
            } else {
                return getUnRentView();
            }
        }
        if (isBookChapterShelf() && mIsLastChapter) {
            return getBookReadFinishView();
        }
        if (isSingleChapter) {
            return getArticleFinishView(
                    CollectArticleLogic.getInstance().getBannerArticleRelatedInfo(userID, articleId));
        }
        return getBookReadFinishView();
    }


    protected void onSingleTapEvent(boolean isShowMenu, final String area) {
        Log.d("###", "NewPurePdfActivity onSingleTapEvent isShowMenu = " + isShowMenu + " area = " + area);
        mHandler.post(() -> {
            // A tap first closes an open tool view. Otherwise click paging turns the page for side
            // taps, and any other tap opens the tool view.
            if (mToolView != null && mToolView.isShown()) {
                titleBarCloseTime = System.currentTimeMillis();
                mToolView.close();
            } else {
                if (enableTurnByClick && !area.equalsIgnoreCase("middle")) {
                    if (area.equalsIgnoreCase("left")) {
                        turnLeftPage();
                    } else {
                        turnRightPage();
                    }
                } else {
                    if (mToolView != null) {
                        mToolView.show();
                    }
                }
            }
        });
    }

    protected void clearToolBar() {
        // Calls within 250 ms of the last one are dropped, since drags and pinches call this on
        // every begin.
        if (System.currentTimeMillis() - toolBarClearTime < 250) {
            return;
        }
        toolBarClearTime = System.currentTimeMillis();
        if (mToolView != null && mToolView.isShown()) {
            titleBarCloseTime = System.currentTimeMillis();
            mHandler.post(() -> mToolView.close());
        }
    }

    private void openFirstPageMsg() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // No toast for single chapters or recommended books; the toast is reused so
                // repeated taps do not queue several.
                if (isSingleChapter || isRecommend) {
                    return;
                }
                if (mToast != null) {
                    mToast.cancel();
                }
                mToast = Toast.makeText(HBApplication.getAppContext(), "已經是頁首", Toast.LENGTH_SHORT);
                mToast.show();
            }
        });
    }

    private void openLoadingError(final DownloadLogic.DownloadErrorType type) {
        if (loadingView != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The full-screen loader shows the timed-out state for timeouts and the fail
                    // state for other errors.
                    ReaderLoadingView.ReaderLoadingViewStatus status = (type ==
                            DownloadLogic.DownloadErrorType.DOWNLOAD_TIMEOUT) ?
                            ReaderLoadingView.ReaderLoadingViewStatus.DISPLAY_TIMED_OUT
                            : ReaderLoadingView.ReaderLoadingViewStatus.DISPLAY_FAIL;
                    loadingView.setReaderLoadingStatus(status);
                }
            });
        }
    }

    private void openBookErrorMsg() {
        mHandler.post(new Runnable() {
            public void run() {
                String chapterinfo = getChapterInfo(currentPage, null);
                BookLogic.getInstance().openBookErrorDialog(NewPurePdfActivity.this, userID, bookID, chapterinfo, 5, BookLogic.BookErrorType.BookError);
            }
        });
    }

    private void openBookErrorOrPwdMsg() {
        mHandler.post(new Runnable() {
            public void run() {
                try {
                    String message = getString(R.string.kbook_alert) + "\n\n檔案毀損或是需要輸入密碼";
                    String okString = "取消";
                    String cancelString = "刪除";
                    CustomAlertDialogBuilder dlgBuilder = new CustomAlertDialogBuilder(NewPurePdfActivity.this, R.style.ShelfBookInfoDialog, message,
                            okString, cancelString, "輸入密碼", new CustomAlertDialogBuilder.MultiBtnCustomAlertDialogListener() {

                        @Override
                        public void onLeftBtnOnClick() {
                            NewPurePdfActivity.this.finish();
                        }

                        @Override
                        public void onRightBtnOnClick() {
                            String userid = SystemManager.getInstance().getCurrentUser();
                            DownloadLogic.getInstance().cancelDownload(userid, bookID);
                            NewPurePdfActivity.this.finish();
                        }

                        @Override
                        public void onCenterBtnOnClick() {
                            openInputPasswordDialog(false);
                        }

                    });
                    dlgBuilder.setCancelable(false);
                    dlgBuilder.show();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    private void openBookChapterError() {
        mHandler.post(new Runnable() {
            public void run() {
                String chapterinfo = getChapterInfo(currentPage, null);
                BookLogic.getInstance().openBookErrorDialog(NewPurePdfActivity.this, userID, bookID, chapterinfo, 5, BookLogic.BookErrorType.ChapterError);
            }
        });
    }

    private void openBookNotFoundMsg() {
        mHandler.post(new Runnable() {
            public void run() {
                BookLogic.getInstance().openBookNotFoundDialog(NewPurePdfActivity.this, userID, bookID,
                        articleChapter, isImportBook, isSingleChapter);
            }
        });
    }

    protected void initBookPageInfo() throws Exception {
        // The device id is used to read the book, with a fixed fallback string when the system
        // returns null.
        String android_id = Settings.Secure.getString(NewPurePdfActivity.this.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (android_id == null) {
            android_id = "springhouse";
        }

        pdfBook = new PPdfBook(bookID, workingDirectory, android_id, is_two_page_mode, is_portrait_mode);
        mPreviewList = pdfBook.getThumbList();
        isRightDirection = pdfBook.isPageRightDirection();
        // A book with no pages shows the error dialog and aborts initOpenBook through the
        // exception.
        if (pdfBook.getTotalPageNum() <= 0) {
            openBookErrorMsg();
            throw new Exception("The book total page < 0");
        }
        StringBuffer chapterName = new StringBuffer();
        // Looks up the chapter location of the current page; the chapter name buffer is not used
        // afterwards.
        pdfBook.getPageIndexLocation(currentPage, chapterName);
    }

    protected void initReaderAlert(boolean show) {
        boolean vipflag = getIsVipShelf();
        int readerAlerCount = (vipflag) ? UserPreferencesManager.getInstance().mReaderVipAlert :
                UserPreferencesManager.getInstance().mReaderAlert;
        // The alert view is built only when the relevant counter (VIP or normal) is 0. Dismissing
        // it removes it, hides its layout and may show the edit tips.
        if (readerAlerCount == 0) {
            mReaderAlertView = new ReaderAlertView(this, show, true, vipflag, new ReaderAlertView.readerAletrListen() {
                public void cancelAlert() {
                    if (mReaderAlertView != null) {
                        readerAlertLayout.removeView(mReaderAlertView);
                    }
                    mReaderAlertView = null;
                    readerAlertLayout.setVisibility(View.GONE);
                    showBookInfoEditTips();
                    isAlert = true;
                    System.gc();
                }
            });
        }
    }

    protected void initGallery() {
        runOnUiThread(new Runnable() {
            public void run() {
                NewPurePdfActivity.this.galleryBar.getChapterBrowser().setVisibility(View.VISIBLE);
                NewPurePdfActivity.this.galleryBar.getChapterBrowser()
                        .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                // Taps are ignored while the gallery is animating closed.
                                if (!NewPurePdfActivity.this.actionBarExCloseing) {
                                    int oldSelectId = (int) NewPurePdfActivity.this.galleryBar.getChapterBrowser()
                                            .getSelectedItemId();
                                    int nowSelectId = (int) NewPurePdfActivity.this.galleryBar.getChapterBrowser()
                                            .getAdapter().getItemId(position);
                                    // Gallery item ids are already 0-based page indexes (the
                                    // adapter's getItemId is pageNo - 1).
                                    int gotoPageid = nowSelectId;
                                    NewPurePdfActivity.this.isChangeChapter = true;
                                    final ChapterGalleryAdapter cAdapter = (ChapterGalleryAdapter) NewPurePdfActivity.this.galleryBar
                                            .getChapterBrowser().getAdapter();
                                    // With touch layout 1, tapping the already selected item jumps
                                    // there and closes. Tapping another item only moves the
                                    // selection, and 400 ms later the highlight returns to the
                                    // chapter of the current page.
                                    if (cAdapter.getTouchLayout() == 1) {
                                        if (oldSelectId == nowSelectId) {
                                            NewPurePdfActivity.this.moveToPage(gotoPageid);
                                            NewPurePdfActivity.this.closeGallery(cAdapter.getTouchLayout());
                                            return;
                                        }
                                        cAdapter.setSelected(nowSelectId);
                                        NewPurePdfActivity.this.mHandler.postDelayed(new Runnable() {
                                            public void run() {
                                                int currentPageNo = NewPurePdfActivity.this.currentPage + 1;
                                                String currentChapterId = BookLogic.getInstance()
                                                        .getChapterIdByPage(NewPurePdfActivity.this.bookID,
                                                                currentPageNo);
                                                cAdapter.setChapterId(currentChapterId);
                                                cAdapter.notifyDataSetChanged();
                                            }
                                        }, 400);
                                        return;
                                    }
                                    NewPurePdfActivity.this.closeGallery(cAdapter.getTouchLayout());
                                }
                            }
                        });
                ChapterGalleryAdapter mGalleryAdapter = null;
                // Recommended readers build the gallery from a separate PPdfBook over the same
                // directory, so filtering the reader's book to trial pages does not affect it.
                if (NewPurePdfActivity.this.isRecommend) {
                    try {
                        String deviceId = Settings.Secure
                                .getString(NewPurePdfActivity.this.getContentResolver(), "android_id");
                        if (deviceId == null) {
                            deviceId = "springhouse";
                        }
                        mGalleryAdapter = new ChapterGalleryAdapter(NewPurePdfActivity.this, null, 2, 1,
                                new PPdfBook(NewPurePdfActivity.this.bookID, NewPurePdfActivity.this.workingDirectory,
                                        deviceId, NewPurePdfActivity.this.is_two_page_mode,
                                        NewPurePdfActivity.this.is_portrait_mode));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    mGalleryAdapter = new ChapterGalleryAdapter(NewPurePdfActivity.this, null, 2, 1,
                            NewPurePdfActivity.this.pdfBook);
                }
                NewPurePdfActivity.this.galleryBar.setAdapter(mGalleryAdapter, new ImageViewerActionBar.GalleryListener() {
                    public void onSwipeUp() {
                        NewPurePdfActivity.this.closeGallery(0);
                    }
                });
            }
        });
    }

    private void initReadingPage() throws Exception {
        // Each branch filters pdfBook to the readable pages and replaces the last thumbnail entry
        // with "END_PAGE", which checkIsEndPage recognises.
        this.currentPage = this.lastReadingPage;
        if (this.isSingleChapter) {
            if (this.articleChapter.isEmpty()) {
                openBookChapterError();
                throw new Exception("The book article Chapter is empty String");
            }
            // A chapter's first and last rows give 1-based pages. The first also becomes the
            // viewer offset, so a chapter starting at page 13 gets minReadPageIndex 12.
            Cursor cursor = BookDBManager.getInst().getChapterAllItemNoMask(this.bookID, this.articleChapter);
            int startPage = -1;
            int endPage = -1;
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    try {
                        int pageNoIndex = cursor.getColumnIndexOrThrow("pageNo");
                        startPage = cursor.getInt(pageNoIndex) - 1;
                        this.currentPage = startPage;
                        this.minReadPageIndex = startPage;
                        pdfViewer.setPageOffset(startPage);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (cursor.moveToLast()) {
                    try {
                        int pageNoIndex2 = cursor.getColumnIndexOrThrow("pageNo");
                        endPage = cursor.getInt(pageNoIndex2) - 1;
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                }
                cursor.close();
            }
            int pageFristIndex = this.pdfBook.getPageIndex(this.minReadPageIndex);
            int pageLastIndex = this.pdfBook.getPageIndex(endPage);


            this.pdfBook.filterPageList(pageFristIndex, pageLastIndex);
            this.mPreviewList = this.pdfBook.getThumbList();
            this.mPreviewList.remove(this.mPreviewList.size() - 1);
            this.mPreviewList.add("END_PAGE");
            this.minReadIndex = 0;
            this.maxReadIndex = this.mPreviewList.size() - 2;
            // A positive startPageNo overrides the chapter's first page as the starting page. It is
            // 1-based, so 3 opens index 2.
            if (this.isSingleChapter && this.startPageNo > 0) {
                this.currentPage = this.startPageNo - 1;

            }
            if (DEBUG) {
                Log(TAG, "minReadIndex=" + this.minReadIndex + ", maxReadIndex=" + this.maxReadIndex);
            }

        }
        if (this.isRecommend) {
            initTrailPageLimit();
            // A recommended book without trial pages falls back to a full-book reader.
            if (this.trialPagesList.size() < 1) {
                this.isRecommend = false;
            } else {
                this.pdfBook.filterPageList(this.trialPagesList);
                this.mPreviewList = this.pdfBook.getThumbList();
                this.mPreviewList.remove(this.mPreviewList.size() - 1);
                this.mPreviewList.add("END_PAGE");
                if (DEBUG) {
                    for (int i = 0; i < this.trialPagesList.size(); i++) {
                        Log(TAG, "trialPagesList =" + String.valueOf(this.trialPagesList.get(i)));
                    }
                    Log(TAG, "mPreviewList=" + this.mPreviewList.size() + ", trialPagesList=" + this.trialPagesList
                            .size());
                    for (int i2 = 0; i2 < this.mPreviewList.size(); i2++) {
                        Log(TAG, "mPreviewList =" + this.mPreviewList.get(i2));
                    }
                }
                // Trial pages are 1-based; when the restored page is not among them, reading
                // starts at the first trial page.
                if (!this.trialPagesList.contains(Integer.valueOf(this.currentPage))) {
                    this.currentPage = this.trialPagesList.get(0).intValue() - 1;

                }
                this.minReadIndex = 0;
                this.maxReadIndex = this.mPreviewList.size() - 2;
            }
        }
        // Promotional readers show only the chapter's pages but keep the full-book page numbering.
        if (this.isEDM) {
            int startPage3 = -1;
            int endPage3 = -1;
            if (this.articleChapter.isEmpty()) {
                openBookChapterError();
                throw new Exception("The book article Chapter is empty String");
            }
            Cursor cursor2 = BookDBManager.getInst().getChapterAllItemNoMask(this.bookID, this.articleChapter);
            if (cursor2 != null) {
                if (cursor2.moveToFirst()) {
                    try {
                        int pageNoIndex3 = cursor2.getColumnIndexOrThrow("pageNo");
                        startPage3 = cursor2.getInt(pageNoIndex3) - 1;
                        this.currentPage = startPage3;
                    } catch (Exception e3) {
                        e3.printStackTrace();
                    }
                }
                if (cursor2.moveToLast()) {
                    try {
                        int pageNoIndex4 = cursor2.getColumnIndexOrThrow("pageNo");
                        endPage3 = cursor2.getInt(pageNoIndex4) - 1;
                    } catch (Exception e4) {
                        e4.printStackTrace();
                    }
                }
                cursor2.close();
            }
            this.pdfBook.filterPageList(this.pdfBook.getPageIndex(startPage3), this.pdfBook.getPageIndex(endPage3));
            this.mPreviewList = this.pdfBook.getThumbList();
            this.mPreviewList.remove(this.mPreviewList.size() - 1);
            this.mPreviewList.add("END_PAGE");
            this.minReadIndex = 0;
            this.maxReadIndex = this.mPreviewList.size() - 2;
            if (DEBUG) {
                Log(TAG, "minReadIndex=" + this.minReadIndex + ", maxReadIndex=" + this.maxReadIndex);
            }
        }
        if (!this.isRecommend && !this.isSingleChapter && !this.isEDM) {
            // A full book with a chapter extra and no saved position starts at that chapter's
            // first page.
            if (!this.articleChapter.isEmpty() && this.currentPage <= 0) {
                Cursor cursor3 = BookDBManager.getInst().getChapterAllItemNoMask(this.bookID, this.articleChapter);
                if (cursor3 != null) {
                    if (cursor3.moveToFirst()) {
                        try {
                            int pageNoIndex5 = cursor3.getColumnIndexOrThrow("pageNo");
                            this.currentPage = cursor3.getInt(pageNoIndex5) - 1;
                        } catch (Exception e5) {
                            e5.printStackTrace();
                        }
                    }
                    cursor3.close();
                }
            }
            this.pdfBook.filterAllPageList();
            this.mPreviewList = this.pdfBook.getThumbList();
            this.mPreviewList.remove(this.mPreviewList.size() - 1);
            this.mPreviewList.add("END_PAGE");
            this.minReadIndex = 0;
            this.maxReadIndex = this.mPreviewList.size() - 2;
        }
    }

    /**
     * init bookmark
     */
    private void initBookMark() {
        if (this.mBookmark_l_ImgV != null) {
            // The left and right markers toggle the bookmark of their own half of the spread, only
            // while visible.
            this.mBookmark_l_ImgV.setOnClickListener((view) -> {
                if (mBookmark_l_ImgV.getVisibility() == View.VISIBLE) {
                    toggleBookMark(false);
                }
            });
        }
        if (this.mBookmark_r_ImgV != null) {
            this.mBookmark_r_ImgV.setOnClickListener((view) -> {
                if (mBookmark_r_ImgV.getVisibility() == View.VISIBLE) {
                    toggleBookMark(true);
                }
            });
        }
    }

    /**
     * toggle bookmark
     *
     * @param isCurrentRight true when the right-side bookmark was tapped
     */
    private void toggleBookMark(boolean isCurrentRight) {
        if (!PersonalLogic.getInstance().isLogin()) {
            if (this.mToast != null) {
                this.mToast.cancel();
            }
            this.mToast = Toast.makeText(this, getString(R.string.slide_menu_plz_login), Toast.LENGTH_LONG);
            mToast.show();
            return;
        }
        if (PersonalLogic.getInstance().isExperience()) {
            showToast(getResources().getString(R.string.experience_toast_no_favorite));
            return;
        }
        String userId = SystemManager.getInstance().getCurrentUser();
        int currentShowPageIndex = this.currentPage;
        // Single-page modes always mark the shown page. In left-direction spreads the sides swap,
        // because the following page sits on the left. The bookmark page number is currentPage +
        // 1, plus 1 for the second page of the spread.
        if (this.is_portrait_mode ||
                !this.is_two_page_mode) {
            isCurrentRight = false;
        } else if (!this.isRightDirection) {
            isCurrentRight = !isCurrentRight;
        }
        int showIndex = currentShowPageIndex + 1 + (isCurrentRight ? 1 : 0);
        String bookPageID = BookLogic.getInstance().getBookPageInChapter(this.bookID, showIndex);
        boolean bookMarkExist = BookLogic.getInstance().checkBookMarkExist(userId, this.bookID, bookPageID, showIndex);
        // A new bookmark stores a copy of the page thumbnail named by the current time; an
        // existing one is deleted from files and database, so each tap toggles.
        if (!bookMarkExist) {
            String fileName = String.valueOf(System.currentTimeMillis());
            String destFullPath = BookManager.getInstance().getPersonalBookMarkDir() + fileName;
            int pageIndex = this.pdfBook.getPageIndex(this.currentPage);
            FileUtil.copyFileFast(this.mPreviewList.get(pageIndex), destFullPath);
            //add bookMark
            BookLogic.getInstance()
                    .insertBookMark(userId, this.bookID, bookPageID, showIndex, fileName);
        } else {
            BookLogic.getInstance()
                    .deleteBookMarkFileByPage(this.bookID, bookPageID, showIndex);
            BookLogic.getInstance()
                    .deleteCurrentUserBookmarkByPage(this.bookID, bookPageID, showIndex);
        }
        BookLogManager.getInstance()
                .saveMyDocStartLog(BookLogManager.MyDocMainType.BOOKMARK, BookLogManager.MyDocSubType.BOOKMARK_TOOL,
                        true);

        // Redraws the marker images from the database and then their visibility.
        initBookMarkInfo(this.currentPage);

        refreshBookMark();
    }

    /**
     * init memo
     */
    private void initBookMemo() {
        this.memoList = new HashMap<>();
        this.memoListById = new HashMap<>();
        // Label taps open that memo's editor after the login and experience-account checks.
        this.commentLabelBar.setOnLabelClickListener(new CommentLabelBar.OnLabelClickListener() {
            @Override
            public void onLabelClick(String memoNoteTag) {
                if (!PersonalLogic.getInstance().isLogin()) {
                    if (NewPurePdfActivity.this.mToast != null) {
                        NewPurePdfActivity.this.mToast.cancel();
                    }
                    NewPurePdfActivity.this.mToast = Toast
                            .makeText(NewPurePdfActivity.this, NewPurePdfActivity.this.getString(R.string.slide_menu_plz_login),
                                    Toast.LENGTH_LONG);
                    NewPurePdfActivity.this.mToast.show();
                } else if (PersonalLogic.getInstance().isExperience()) {
                    NewPurePdfActivity.this.showToast(NewPurePdfActivity.this.getResources().getString(R.string.experience_toast_no_favorite));
                } else {
                    NewPurePdfActivity.this.openEditMemoNote(memoNoteTag);
                    BookLogManager.getInstance().saveMyDocStartLog(BookLogManager.MyDocMainType.MEMO, BookLogManager.MyDocSubType.MEMO_COLOR_NOTE, false);
                }
            }
        });
    }

    /**
     * init tuya
     */
    private void initTuYa() {
        // Drawing works only in portrait or single-page mode; two-page spreads hide the drawing
        // view and its toolbar.
        if (this.is_portrait_mode || !this.is_two_page_mode) {
            this.DRAW_STROKE_2 = (int) (((float) this.DRAW_STROKE_2) * this.screenDensity);
            this.DRAW_STROKE_4 = (int) (((float) this.DRAW_STROKE_4) * this.screenDensity);
            this.DRAW_STROKE_6 = (int) (((float) this.DRAW_STROKE_6) * this.screenDensity);
            this.DRAW_STROKE_8 = (int) (((float) this.DRAW_STROKE_8) * this.screenDensity);
            //init tu ya tool status
            final String[] toolsStauts = UserPreferencesManager.getInstance().getTuYaToolStatusByUser(this.userID);
            if (toolsStauts != null) {
                // Restores the saved brush, colour and alpha by enum name.
                PdfPaintBarView.PaintBrushType paintBrushType = PdfPaintBarView.PaintBrushType.valueOf(toolsStauts[0]);
                PdfPaintBarView.PaintColorType paintColorType = PdfPaintBarView.PaintColorType.valueOf(toolsStauts[1]);
                PdfPaintBarView.PaintAlphaValue paintAlphaValue = PdfPaintBarView.PaintAlphaValue.valueOf(toolsStauts[2]);
                this.drawToolLayout.setPaintBar(paintBrushType, paintColorType, paintAlphaValue);
            }

            this.drawViewEx.setDrawViewExListener(new DrawViewEx.DrawViewExListener() {

                // DrawViewEx takes touches only while drawing is active.
                @Override
                public boolean filerTouch() {
                    return !NewPurePdfActivity.this.filterViewPagerOnTouch;

                }

                @Override
                public void onDrawEnd() {
                    if (!NewPurePdfActivity.this.drawViewEx.isUndoEmpty()) {
                        //If there is any ink to be 'undone', the 'undo' and the 'delete' button are enabled.
                        NewPurePdfActivity.this.drawToolLayout.setUndoEnabled(true);
                        NewPurePdfActivity.this.drawToolLayout.setDeleteEnabled(true);
                    }
                }
            });

            this.drawToolLayout.setPaintBarListener(new PdfPaintBarView.PaintBarListener() {

                @Override
                public void changeSetting(View view, PdfPaintBarView.PaintType paintType,
                                          PdfPaintBarView.PaintBrushType paintBrushType,
                                          PdfPaintBarView.PaintColorType paintColorType,
                                          PdfPaintBarView.PaintAlphaValue paintAlphaValue) {
                    // Pen or eraser mode first; the eraser stroke is scaled by ERASER_RATIO.
                    switch (paintType) {

                        case PEN:
                            NewPurePdfActivity.this.drawViewEx.setPaintMode();
                            break;
                        case ERASER:
                            NewPurePdfActivity.this.drawViewEx.setEraseMode();
                            NewPurePdfActivity.this.drawViewEx.setEraseStrokeScaleNum(NewPurePdfActivity.this.ERASER_RATIO);
                            break;
                        default:
                            break;
                    }

                    switch (paintBrushType) {
                        case Brush_1:
                            NewPurePdfActivity.this.drawViewEx.setPaintStrokeWidth(NewPurePdfActivity.this.DRAW_STROKE_2);
                            break;
                        case Brush_2:
                            NewPurePdfActivity.this.drawViewEx.setPaintStrokeWidth(NewPurePdfActivity.this.DRAW_STROKE_4);
                            break;
                        case Brush_3:
                            NewPurePdfActivity.this.drawViewEx.setPaintStrokeWidth(NewPurePdfActivity.this.DRAW_STROKE_6);
                            break;
                        case Brush_4:
                            NewPurePdfActivity.this.drawViewEx.setPaintStrokeWidth(NewPurePdfActivity.this.DRAW_STROKE_8);
                            break;
                        default:
                            break;
                    }

                    switch (paintColorType) {
                        case BLUE:
                            NewPurePdfActivity.this.drawViewEx.setPaintColor(0x477DD0);
                            break;
                        case RED:
                            NewPurePdfActivity.this.drawViewEx.setPaintColor(0xAE1342);
                            break;
                        case GREEN:
                            NewPurePdfActivity.this.drawViewEx.setPaintColor(0xCDEF79);
                            break;
                        case YELLOW:
                            NewPurePdfActivity.this.drawViewEx.setPaintColor(0xFDC234);
                            break;
                        default:
                            break;
                    }
                    // Alpha steps 100, 75, 50 and 25 % as 255, 191, 127 and 63. The choice is
                    // saved per user so the next session starts with it.
                    switch (paintAlphaValue) {
                        case ALPHA_100:
                            NewPurePdfActivity.this.drawViewEx.setPaintAlpha(0xFF);
                            break;
                        case ALPHA_75:
                            NewPurePdfActivity.this.drawViewEx.setPaintAlpha(0xBF);
                            break;
                        case ALPHA_50:
                            NewPurePdfActivity.this.drawViewEx.setPaintAlpha(0x7F);
                            break;
                        case ALPHA_25:
                            NewPurePdfActivity.this.drawViewEx.setPaintAlpha(0x3F);
                            break;
                        default:
                            break;
                    }
                    UserPreferencesManager.getInstance()
                            .setTuYaToolStatusByUser(NewPurePdfActivity.this.userID, paintBrushType.toString(), paintColorType.toString(),
                                    paintAlphaValue.toString());
                }

                @Override
                public void move(View view) {
                }

                @Override
                public void selectSave(View view) {
                    // Saving runs on a new thread behind a blocking progress dialog; saveTuYa
                    // hides the dialog when done.
                    NewPurePdfActivity.this.filterViewPagerOnTouch = false;
                    NewPurePdfActivity.this.showProgressDialog("儲存中.....");
                    new Thread() {
                        public void run() {
                            NewPurePdfActivity.this.saveTuYa();
                        }
                    }.start();
                    BookLogManager.getInstance().saveMyDocEndLog(BookLogManager.MyDocMainType.PAINT);
                }

                @Override
                public void selectUndo(View view) {
                    NewPurePdfActivity.this.drawViewEx.unDo();
                    if (NewPurePdfActivity.this.drawViewEx.isUndoEmpty()) {
                        NewPurePdfActivity.this.drawToolLayout.setUndoEnabled(false);
                    }
                    if (NewPurePdfActivity.this.drawViewEx.isPaintingEmpty()) {
                        NewPurePdfActivity.this.drawToolLayout.setDeleteEnabled(false);
                    }
                }

                @Override
                public void selectDelete(View view) {
                    NewPurePdfActivity.this.deleteTuYa();
                }

                @Override
                public void selectCancel(View view) {
                    NewPurePdfActivity.this.cancelTuYaView();
                }
            });
            this.mHandler.post(new Runnable() {

                @Override
                public void run() {
                    NewPurePdfActivity.this.drawToolLayout.refreshPaintBarView();
                }
            });
            return;
        }
        this.drawViewEx.setVisibility(View.GONE);
        this.drawToolLayout.setVisibility(View.GONE);
    }

	protected void refreshGallery() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Highlights the gallery entry of the current page's chapter; when the gallery was
				// just opened, it also scrolls to the selection.
				int currentPage = NewPurePdfActivity.this.currentPage + 1;
				String currentChapterId = BookLogic.getInstance().getChapterIdByPage(bookID, currentPage);
				SpinnerAdapter adapter = galleryBar.getChapterBrowser().getAdapter();
				if (adapter instanceof ChapterGalleryAdapter) {
					ChapterGalleryAdapter galleryAdapter = ((ChapterGalleryAdapter) adapter);
					galleryAdapter.setChapterId(currentChapterId);
					galleryAdapter.notifyDataSetChanged();
					if (openGallery) {
						int index = galleryAdapter.getSelected();
						galleryAdapter.setSelected(index);
						galleryBar.getChapterBrowser().setSelection(index, true);
					}
					openGallery = false;
				}
			}
		});
	}


	/**
	 * Hides the toolbar, releases the pager and clears the drawing without saving.
	 */
	protected void closeTuYaView() {
		drawToolLayout.setVisibility(View.GONE);
		filterViewPagerOnTouch = false;
		//隱藏繪圖
		closeBookTuYa();
	}

	/**
	 * Hides the toolbar and lets DrawViewEx cancel its unsaved strokes.
	 */
	protected void cancelTuYaView() {
		drawToolLayout.setVisibility(View.GONE);
		filterViewPagerOnTouch = false;
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				drawViewEx.cancel();
			}
		});
	}

	/**
	 * Runs off the UI thread. An empty drawing deletes the page's stored paths and files.
	 * Otherwise it writes the overlay PNG ("_tuya") and a composite of the overlay on the page
	 * thumbnail, then stores each valid path with an increasing sequence id.
	 */
	protected void saveTuYa() {
		boolean result = false;
		try {
			String userId = SystemManager.getInstance().getCurrentUser();
			if (mTuyaFileName == null || "".equals(mTuyaFileName)) {
				mTuyaFileName = System.currentTimeMillis() + "";
			}
			String filePath = PersonalLogic.getInstance()
					.getPersonalBookPaintDir() + mTuyaFileName;

				int pageNo = currentPage + 1;
				Bitmap drawImg = drawViewEx.savePainting();
				Bitmap svgIcon;
				// A bitmap with every pixel 0 counts as empty.
				if (isNullBmp(drawImg)) {
					// 如果圖檔的點全部為透明色，則不存資料
					BookLogic.getInstance().deletePaintPath(userId, bookID, pageNo);
					File file = new File(filePath);
					if (file.exists()) {
						file.delete();
					}
					String path = PersonalLogic.getInstance()
							.getPersonalBookPaintDir() + mTuyaFileName + "_tuya";
					File tuyaFile = new File(path);
					if (tuyaFile.exists()) {
						tuyaFile.delete();
					}
					mTuyaFileName = "";
					mTuyaSeqId = 0;
					mHandler.post(new Runnable() {

						@Override
						public void run() {
							drawViewEx.clear();
						}
					});
				}else{
					String chapterId = BookLogic.getInstance().getBookPageInChapter(bookID, currentPage + 1);

					FileOutputStream fos = new FileOutputStream(
						filePath + "_tuya");
					drawImg.compress(Bitmap.CompressFormat.PNG, 90, fos);
					fos.close();

					if (pdfViewer.getScaleRatio() == 1) {
						LogUtil.w(LOGTAG, "XXXXXX scaleRatio == 1.0 XXXXXX");
						int pageIndex = pdfBook.getPageIndex(currentPage);
						svgIcon = BitmapFactory.decodeFile(
							mPreviewList.get(pageIndex)).copy(
							Bitmap.Config.RGB_565, true);
					} else {
						LogUtil.w(LOGTAG, "XXXXXX scaleRatio != 1.0 XXXXXX");
						int pageIndex = pdfBook.getPageIndex(currentPage);
						svgIcon = BitmapFactory.decodeFile(
							mPreviewList.get(pageIndex)).copy(
							Bitmap.Config.RGB_565, true);
					}

					// The overlay is scaled to the thumbnail's size before drawing, so strokes
					// line up with the page preview.
					Bitmap scaleDrawImg = Bitmap.createScaledBitmap(drawImg,
						svgIcon.getWidth(),
						svgIcon.getHeight(), true);
					Canvas canvas = new Canvas(svgIcon);
					canvas.drawBitmap(scaleDrawImg, 0, 0,
						new Paint(Paint.ANTI_ALIAS_FLAG));
					scaleDrawImg.recycle();
					FileOutputStream fos1 = new FileOutputStream(filePath);
					svgIcon.compress(Bitmap.CompressFormat.PNG,
						90, fos1);
					fos1.close();
					svgIcon.recycle();

					List<SVGPath> infos = drawViewEx.getSvgInfos();
					List<BookPaint> paints = new ArrayList<BookPaint>();
					for (int i = 0; i < infos.size(); i++) {
						SVGPath info = infos.get(i);
						if (info == null || !info.isAvalible()) {
							continue;
						}
						BookPaint paint = new BookPaint(userId, bookID);
						paint.chapter = chapterId;
						paint.pageNo = pageNo;
						paint.pathData = info.getD();
						paint.stroke = info.getStroke();
						paint.strokeWidth = info.getStroke_width();
						mTuyaSeqId ++;
						paint.SeqId = "" + mTuyaSeqId;
						paint.fileName = mTuyaFileName;
						paints.add(paint);
					}
					long i = BookLogic.getInstance().insertPaintPath(paints);
					// Pending paths are cleared only when the insert reports rows, so a failed
					// insert keeps them in the view.
					if (i > 0) {
						drawViewEx.clearSvgInfos();
					}
				}
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			renderCatchError(currentPage, e);
		}
		// The result is shown on the UI thread: the progress dialog closes, the toolbar hides and
		// a failure shows a toast.
		System.gc();
		final boolean finalResult = result;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				closeProgressDialog();
				drawToolLayout.setVisibility(View.GONE);
				if (!finalResult) {
					Toast.makeText(NewPurePdfActivity.this, "儲存失敗!!",
							Toast.LENGTH_SHORT).show();
				}
			}
		});
	}


	protected void deleteTuYa() {
		CustomAlertDialogBuilder alertDialog = new CustomAlertDialogBuilder(
			this,
			R.style.ShelfBookInfoDialog,
			getString(R.string.kbook_alert) + "\n\n" + "是否刪除目前所有的塗鴉紀錄",
			getString(R.string.NO),
			getString(R.string.YES),
			new CustomAlertDialogBuilder.CustomAlertDialogListener() {

				@Override
				public void onLeftBtnOnClick() {
				}

				@Override
				public void onRightBtnOnClick() {
					// Confirming removes all stored paths of the current page and both image
					// files, then resets the file name and sequence id.
					filterViewPagerOnTouch = false;
					String userId = SystemManager.getInstance().getCurrentUser();
					String filePath = PersonalLogic.getInstance()
							.getPersonalBookPaintDir() + mTuyaFileName;
					BookLogic.getInstance().deletePaintPath(userId, bookID, currentPage + 1);
					File file = new File(filePath);
					if (file.exists()) {
						file.delete();
					}
					String path = PersonalLogic.getInstance()
							.getPersonalBookPaintDir() + mTuyaFileName + "_tuya";
					File tuyaFile = new File(path);
					if (tuyaFile.exists()) {
						tuyaFile.delete();
					}
					mTuyaFileName = "";
					mTuyaSeqId = 0;
					drawViewEx.clear();
					drawToolLayout.setVisibility(View.GONE);
				}

			});
		alertDialog.setCancelable(false);
		alertDialog.show();
	}

	private void showProgressDialog(String msg) {
		// One progress dialog is reused and cannot be cancelled, so saving cannot be interrupted
		// from the UI.
		if (mSaveProgressDlg == null) {
			mSaveProgressDlg = new ProgressDialog(this);
		}
		mSaveProgressDlg.setCancelable(false);
		mSaveProgressDlg.setMessage(msg);
		mSaveProgressDlg.show();
	}

	private void closeProgressDialog() {
		if (mSaveProgressDlg != null && mSaveProgressDlg.isShowing()) {
			mSaveProgressDlg.dismiss();
		}
	}

	/**
	 * 頭部控制列
	 * */
	protected void toggleMenu() {
		// Posted so the tool view is always toggled on the UI thread; closing stamps the time used
		// by isTitleBarCanShow.
		mHandler.post(()->{
			if (mToolView != null) {
				if (mToolView.isShown()) {
					titleBarCloseTime = System.currentTimeMillis();
					mToolView.close();
				} else {
					mToolView.show();
				}
			}
		});
	}

	

	protected boolean isTitleBarCanShow() {
		return System.currentTimeMillis() - titleBarCloseTime >= titleBarCloseTimeLimit;
	}


	/** 初始化 書籤/電子筆記 */
	protected void initBookExtendInfo(final int pageIndex) {
		// Runs on the UI thread and only if the page is still current and the overlays are closed,
		// so late tasks for pages already left do nothing.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Log(TAG, "initBookExtendInfo pageIndex=" + pageIndex + ", currentPage=" + currentPage);
				if (currentPage == pageIndex) {
					if (isCloseBookExtendInfo) {
						isCloseBookExtendInfo = false;
						long start = System.currentTimeMillis();
						//初始化 pdf
						initPDFDisplay();
						long end1 = System.currentTimeMillis();
						Log(TAG, "initBookExtendInfo initPDFDisplay 第" + (currentPage + 1) + "頁 render 時間 =" + (end1 - start));
						initBookMarkInfo(pageIndex);
						initBookMemoInfo(pageIndex);
						initBookTuYaInfo(pageIndex);
						long end2 = System.currentTimeMillis();
						Log(TAG, "initBookExtendInfo 第" + (currentPage + 1) + "頁 init 時間 =" + (end2 - start));
					}
				}
			}
		});
	}

	/** 關閉 書籤/電子筆記 */
	private void closeBookExtendInfo() {
		// Runs when the overlays are still shown, or when the viewer is on another page than
		// currentPage.
		if (!isCloseBookExtendInfo || getViewerPageIndex() != currentPage) {
			isCloseBookExtendInfo = true;
			//關閉 pdf Display
			closePDFDisplay();
			closeBookMark();
			closeBookMemo();
			closeBookTuYa();
		}
	}

	/** 重新整理 書籤/電子筆記 */
	protected void refreshBookExtendInfo() {
		//當view非現在渲染上<center>的page，則刷新失敗
		if (getViewerPageIndex() != currentPage) {
			return;
		}
		long start = System.currentTimeMillis();

		try {
			refreshChangePageAlert();
			refreshBookMark();
			refreshBookMemo();
			refreshTuya();
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log(TAG, "refreshBookExtendInfo 第" + (currentPage + 1) + "頁 render 時間 =" + (System.currentTimeMillis() - start));

	}

	/**
	 * 開啟訊息告知介面
	 * */
	protected void openReaderAlert() {
		//單篇且非vip書櫃，不顯示訊息視窗
		if(isSingleChapter && !getIsVipShelf()) {
			mReaderAlertView = null;
			return;
		}
		if (mReaderAlertView == null) {
			return;
		}
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				readerAlertLayout.removeAllViews();
				readerAlertLayout.addView(mReaderAlertView);
			}
		}, 50);
	}

	//取得新手教學類型，跨文/非跨文版、直/横式
	private OperationTipsFragment.TipsType getTipsType(boolean isArticle) {
		Configuration configuration = getResources().getConfiguration();
		int tmpOrientation = configuration.orientation;
		// Chooses the article or book tips in a portrait or a pad layout from the current
		// orientation.
		return isArticle ?
				(tmpOrientation == Configuration.ORIENTATION_PORTRAIT ? OperationTipsFragment.TipsType.READER_ARTICLE : OperationTipsFragment.TipsType.READER_ARTICLE_PAD) :
				(tmpOrientation == Configuration.ORIENTATION_PORTRAIT ? OperationTipsFragment.TipsType.READER_BOOK : OperationTipsFragment.TipsType.READER_BOOK_PAD);
	}

	//顯示新手教學，尚未顯示過時才顯示
	private void showOperationTips() {
		//若為單本電子書無須進行操作教學
		boolean isVipShelf = getIsVipShelf();
		// Tips are shown only once per tip type and are skipped for ordinary single chapters.
		// Closing them pops the fragment and may show the edit tips.
		if(isSingleChapter && !isVipShelf) {
			return;
		}
		final OperationTipsFragment.TipsType type = getTipsType(isVipShelf);
		//若已顯示過直接跳過
		if (PersonalLogic.getInstance().isOperationTipsIsShowOver(type)) {
			return;
		}
		if(mHandler == null) {
			return;
		}
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (isFinishing() || isDestroyed() || getSupportFragmentManager() == null) {
					return;
				}
				readerAlertLayout.setVisibility(View.VISIBLE);
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				mOperationTipsFragment = new OperationTipsFragment();
				mOperationTipsFragment.setTipsType(type);
				mOperationTipsFragment.setListener(() -> {
					getSupportFragmentManager().popBackStack();
					mOperationTipsFragment = null;
					readerAlertLayout.setVisibility(View.GONE);
					showBookInfoEditTips();
				});

				ft.add(R.id.ppdf_reader_alert_layout, mOperationTipsFragment);
				ft.addToBackStack(null);
				ft.commitAllowingStateLoss();
			}
		});
	}

	
	protected void initChangePageAlert(final boolean isRightDirection, final int pageIndex) {
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				// Records the page the alert belongs to and starts its animation in the turning
				// direction; the view stays hidden until refreshChangePageAlert shows it.
				NewPurePdfActivity.this.alertPage = pageIndex;
				changePageAlertLayout.removeAllViews();
				mChangePageAlertView =  new ReaderChgPageAlertView(NewPurePdfActivity.this);
				changePageAlertLayout.addView(mChangePageAlertView);
				if (!mChangePageAlertView.isStartedAnimation()) {
					mChangePageAlertView.startTurnPageAnimation(!isRightDirection);
				}
				changePageAlertLayout.setVisibility(View.GONE);

			}
		});
	}

	protected void refreshChangePageAlert() {
		if ((mChangePageAlertView == null)) {
			return;
		}
		// After a page change the alert is removed entirely; the alert view is only created again
		// when initChangePageAlert runs.
		if (alertPage != currentPage) {
			changePageAlertLayout.removeAllViews();
			changePageAlertLayout.setVisibility(View.GONE);
			if (mChangePageAlertView != null) {
				mChangePageAlertView.stopAnimation();
				mChangePageAlertView = null;
			}
			return;
		}
		boolean hidden = true;
		try {
			// 只在頁面底端且已到翻頁方向的邊緣時顯示
			if (pdfViewer.isOnBottomSide()) {
				if (isRightDirection) {
					if (pdfViewer.isOnRightSide(30)) {
						hidden = false;
					}
				} else {
					if (pdfViewer.isOnLeftSide(30)) {
						hidden = false;
					}
				}
			}
		} catch (Exception e) {
			// 忽略，維持隱藏
		}

		changePageAlertLayout.setVisibility(hidden ? View.GONE : View.VISIBLE);
	}

	private void refreshBookMarkLocation() {
		// In landscape the margin adds the larger side inset, at least 30 dp. With density 2 and
		// no insets the margin is 40 + 60 = 100 px; in portrait it is 40 px.
		if (mBookmark_r_ImgV != null && mBookmark_l_ImgV != null) {
			int overScan = 0;
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				View ppdfMainContainer = findViewById(R.id.ppdf_main_container);
				if (ppdfMainContainer != null) {
					WindowInsetsCompat windowInsets = ViewCompat.getRootWindowInsets(ppdfMainContainer);
					if (windowInsets != null) {
						Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
						overScan = Math.max(insets.left, insets.right);
					}
				}
				overScan = Math.max(overScan, SystemManager.getInstance().convertDpToPixel(30f));
			}
			int margin = SystemManager.getInstance().convertDpToPixel(20f) + overScan;
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mBookmark_r_ImgV.getLayoutParams();
			if (params != null) {
				params.rightMargin = margin;
				mBookmark_r_ImgV.setLayoutParams(params);
			}
			params = (FrameLayout.LayoutParams) mBookmark_l_ImgV.getLayoutParams();
			if (params != null) {
				params.leftMargin = margin;
				mBookmark_l_ImgV.setLayoutParams(params);
			}
		}
	}


    private void refreshBookMark() {
        refreshBookMarkLocation();

        mBookmark_r_ImgV.setVisibility(View.GONE);
        mBookmark_l_ImgV.setVisibility(View.GONE);

        // Markers are hidden for trial users in single chapters, and for guests or experience
        // accounts in full books.
        if(isSingleChapter && PersonalLogic.getInstance().isTrialUser())
            return;

        if(!isSingleChapter && (!PersonalLogic.getInstance().isLogin() ||
                PersonalLogic.getInstance().isExperience()))
            return;

        if(is_portrait_mode || !is_two_page_mode) {
            //Portrait Mode & Landscape Mode One Page
            ImageView showImgV = mBookmark_l_ImgV;
            try {
                // In single-page modes the marker appears only when the page corner is on screen:
                // top right for right direction, top left for left direction.
                if(isRightDirection) {
                    showImgV = mBookmark_r_ImgV;
                    if(!pdfViewer.isOnRightSide(30) || !pdfViewer.isOnTopSide(30))
                        showImgV = null;
                } else {
                    if(!pdfViewer.isOnLeftSide(30) || !pdfViewer.isOnTopSide(30))
                        showImgV = null;
                }
            } catch (Exception e) {
                showImgV = null;
            }

            if(showImgV != null)
                showImgV.setVisibility(View.VISIBLE);
        } else {
            //Landscape Mode Two page
            boolean isShow_l = false;
            boolean isShow_r = false;

            int chapter = getSingleChapterPageIndex(currentPage);

            // In spreads the cover shows one marker. Other spreads show both markers, unless the
            // following page is missing.
            if(!isRecommend && !isSingleChapter && chapter == 0) {
                //single page
                if(isRightDirection)
                    isShow_l = true;
                else
                    isShow_r = true;

            } else {
                if (((pdfBook.getTotalPageNum() == 2) && pdfBook.isFirstPage(currentPage))) {
                    //single page
                    if(isRightDirection)
                        isShow_l = true;
                    else
                        isShow_r = true;

                } else {
                    //double page
                    int nextChapter = -1;
                    if(pdfBook.getPageIndex(currentPage+1) != -1 &&
                            pdfBook.getPageIndex(currentPage+1) != Integer.MAX_VALUE ) {
                        nextChapter = getSingleChapterPageIndex(currentPage+1);
                    }

                    if(isRightDirection) {
                        isShow_l = true;
                        if(nextChapter != -1)
                            isShow_r = true;
                    } else {
                        isShow_r = true;
                        if(nextChapter != -1)
                            isShow_l = true;
                    }
                }
            }

            mBookmark_r_ImgV.setVisibility(isShow_r ? View.VISIBLE : View.GONE);
            mBookmark_l_ImgV.setVisibility(isShow_l ? View.VISIBLE : View.GONE);
        }
    }

    private void refreshTuya() throws Exception {
        if(PersonalLogic.getInstance().isTrialUser())
            return;

        // Aligns the drawing view with the zoomed and scrolled page by using the viewer's scale
        // and its negated scroll point.
        PointF scrollPoint = pdfViewer.getScreenPoint();
        float scaleNum = pdfViewer.getScaleRatio();

        drawViewEx.setScaleNum(scaleNum);
        drawViewEx.setTranslat(-scrollPoint.x, -scrollPoint.y);
        drawViewEx.postInvalidate();
    }

    private void initPDFDisplay() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                displayImgV.setVisibility(View.VISIBLE);
            }
        });
    }

    private void closePDFDisplay() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                displayImgV.setVisibility(View.GONE);
                // Hiding the image also releases its bitmap through PDFViewer.recycleBmp.
                PDFViewer.recycleBmp(displayImgV);
            }
        });
    }

    /**
     * Sets each marker image from the database for the page or pages on screen. section is
     * converted to the 1-based number bookmarks use. refreshBookMark then decides the final
     * visibility.
     */
    private void initBookMarkInfo(int section) {
        refreshBookMarkLocation();

        mBookmark_r_ImgV.setVisibility(View.GONE);
        mBookmark_l_ImgV.setVisibility(View.GONE);

        if(isSingleChapter && PersonalLogic.getInstance().isTrialUser())
            return;

        if(!isSingleChapter && (!PersonalLogic.getInstance().isLogin() ||
                PersonalLogic.getInstance().isExperience()))
            return;

        String userId = SystemManager.getInstance().getCurrentUser();

        boolean isShow_l = false;
        boolean isShow_r = false;

        if(!is_portrait_mode && is_two_page_mode) {
            //Landscape Mode Two page
            int chapter = getSingleChapterPageIndex(section);

            if(!isRecommend && !isSingleChapter && chapter == 0) {
                //single page
                if(isRightDirection)
                    isShow_l = true;
                else
                    isShow_r = true;

            } else {
                if (((pdfBook.getTotalPageNum() == 2) && pdfBook.isFirstPage(section))) {
                    //single page
                    if(isRightDirection)
                        isShow_l = true;
                    else
                        isShow_r = true;

                } else {
                    //double page
                    int nextChapter = -1;
                    if(pdfBook.getPageIndex(section+1) != -1 &&
                            pdfBook.getPageIndex(section+1) != Integer.MAX_VALUE ) {
                        nextChapter = getSingleChapterPageIndex(section+1);
                    }

                    if(isRightDirection) {
                        isShow_l = true;
                        if(nextChapter != -1)
                            isShow_r = true;
                    } else {
                        isShow_r = true;
                        if(nextChapter != -1)
                            isShow_l = true;
                    }
                }
            }

            section++;
            String currentPageIndex = BookLogic.getInstance().getBookPageInChapter(bookID, section);
            boolean isBookMark = BookLogic.getInstance().checkBookMarkExist(userId, bookID, currentPageIndex, section);
            if(isRightDirection) {
                if(isBookMark)
                    mBookmark_l_ImgV.setImageResource(R.drawable.ic_bookmark_l);
                else
                    mBookmark_l_ImgV.setImageResource(R.drawable.ic_unbookmark_l);

                if(isShow_r) {
                    section++;
                    currentPageIndex = BookLogic.getInstance().getBookPageInChapter(bookID, section);
                    isBookMark = BookLogic.getInstance().checkBookMarkExist(userId, bookID, currentPageIndex, section);
                    if(isBookMark)
                        mBookmark_r_ImgV.setImageResource(R.drawable.ic_bookmark_l);
                    else
                        mBookmark_r_ImgV.setImageResource(R.drawable.ic_unbookmark_l);
                } else {
                    mBookmark_r_ImgV.setImageResource(R.drawable.ic_unbookmark_l);
                }
            } else {
                if(isBookMark)
                    mBookmark_r_ImgV.setImageResource(R.drawable.ic_bookmark_l);
                else
                    mBookmark_r_ImgV.setImageResource(R.drawable.ic_unbookmark_l);

                if(isShow_l) {
                    currentPageIndex = BookLogic.getInstance().getBookPageInChapter(bookID, section + 1);
                    // In left-to-right two-page mode section was already advanced by one, so the
                    // left-side page uses section + 1 for both the chapter lookup and the
                    // bookmark check.
                    isBookMark = BookLogic.getInstance().checkBookMarkExist(userId, bookID, currentPageIndex, section + 1);
                    if(isBookMark)
                        mBookmark_l_ImgV.setImageResource(R.drawable.ic_bookmark_l);
                    else
                        mBookmark_l_ImgV.setImageResource(R.drawable.ic_unbookmark_l);
                } else {
                    mBookmark_l_ImgV.setImageResource(R.drawable.ic_unbookmark_l);
                }
            }
        } else {
            //Portrait Mode
            section++;
            String currentPageIndex = BookLogic.getInstance().getBookPageInChapter(bookID, section);
            boolean isBookMark = BookLogic.getInstance().checkBookMarkExist(userId, bookID, currentPageIndex, section);
            if(isRightDirection) {
                if(isBookMark)
                    mBookmark_r_ImgV.setImageResource(R.drawable.ic_bookmark_l);
                else
                    mBookmark_r_ImgV.setImageResource(R.drawable.ic_unbookmark_l);
                mBookmark_r_ImgV.setVisibility(View.VISIBLE);
            } else {
                if(isBookMark)
                    mBookmark_l_ImgV.setImageResource(R.drawable.ic_bookmark_l);
                else
                    mBookmark_l_ImgV.setImageResource(R.drawable.ic_unbookmark_l);
                mBookmark_l_ImgV.setVisibility(View.VISIBLE);
            }
        }

        refreshBookMark();
    }

    private void closeBookMark() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Resets the marker images to their empty versions and hides them; single-page
                // modes touch only the marker of the current direction.
                if(is_portrait_mode || !is_two_page_mode) {
                    if(isRightDirection) {
                        mBookmark_r_ImgV.setImageResource(R.drawable.bookmark_none);
                        mBookmark_r_ImgV.setVisibility(View.GONE);
                    } else {
                        mBookmark_l_ImgV.setImageResource(R.drawable.bookmark2_none);
                        mBookmark_l_ImgV.setVisibility(View.GONE);
                    }
                } else {
                    mBookmark_r_ImgV.setImageResource(R.drawable.bookmark_none);
                    mBookmark_r_ImgV.setVisibility(View.GONE);
                    mBookmark_l_ImgV.setImageResource(R.drawable.bookmark2_none);
                    mBookmark_l_ImgV.setVisibility(View.GONE);
                }
            }
        });
    }

    private void initBookTuYaInfo(int section) {
        try {
            String userId = SystemManager.getInstance().getCurrentUser();

            PointF baseSize = pdfViewer.getPdfPageSize();

            // Loads the latest saved drawing of this page by file name and sequence id; with no
            // row the name stays empty, so a later save creates a new file.
            mTuyaFileName = "";
            mTuyaSeqId = 0;
            Cursor cursor = BookLogic.getInstance().getPaintPathLastSeqId(userId, bookID, (section +1) + "");
            if(cursor != null) {
                if(cursor.moveToFirst()){
                    mTuyaFileName = cursor.getString(cursor.getColumnIndexOrThrow("fileName"));
                    mTuyaSeqId = cursor.getInt(cursor.getColumnIndexOrThrow("seqId"));
                }
                cursor.close();
            }

            String path = PersonalLogic.getInstance().getPersonalBookPaintDir() + "" + mTuyaFileName + "_tuya";

            // The drawing view is set up only when the viewer reports a positive page size.
            if(baseSize.x > 0 && baseSize.y > 0)
                drawViewEx.init(path, (int)baseSize.x, (int)baseSize.y);

        } catch (Exception e) {
            e.printStackTrace();
        } catch (final OutOfMemoryError e) {
            e.printStackTrace();
            renderCatchError(section, e);
        }
    }

    private void closeBookTuYa() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                drawViewEx.clear();
            }
        });
    }

    @Deprecated
    private void openQuickMenu(final boolean isOpenBookInfo) {
        // Built once and reused. Its callbacks jump to a selected record's page, report the
        // current chapter and open memo editing.
        if(mQuickMenuFragment == null) {
            mQuickMenuFragment = new ReaderQuickMenuFragment();
            Bundle bundle = new Bundle();
            bundle.putString("bookId", bookID);
            bundle.putInt("format", bookInfo.getFormat());
            bundle.putBoolean("isImportBook", isImportBook);
            bundle.putBoolean("isOpenEditModel", isImportBook);
            bundle.putBoolean("isOpenBookInfo", isOpenBookInfo);
            bundle.putBoolean("isNeverOpen", isNeverOpen);
            bundle.putInt("popupId", R.id.ppdf_popLayout);
            mQuickMenuFragment.setArguments(bundle);
            mQuickMenuFragment.setQuickMenuListener(new ReaderQuickMenuFragment.QuickMenuListener() {
                @Override
                public void closeQuickMenu() {
                    closeBookExtendInfo();
                    addInitBookExtendInfoThread(currentPage);

                    if(mQuickMenuFragment != null && mQuickMenuFragment.isAdded()) {
                        mQuickMenuFragment.closeQuickMenu();
                        mQuickMenuFragment = null;
                    }
                }

                @Override
                public void selected(ReaderQuickMenuView.QuickMenuItem itemType, ReaderQuickMenuView.SelectedCursorItem selectedCursorItem) {
                    if(selectedCursorItem != null) {
                        //閱讀記錄進行直接跳頁閱讀
                        int toSection = selectedCursorItem.pageNo -1;
                        isChangeChapter = true;
                        moveToPage(toSection);
                    }
                }

                @Override
                public String getNowChapter() {
                    return BookLogic.getInstance().getBookPageInChapter(bookID, currentPage +1);
                }

                @Override
                public void openLink(String url) {

                }

                @Override
                public void editNote(SelectionObj selObj) {

                }

                @Override
                public void editMemo(String localMemoId) {
                    openEditMemoNote(localMemoId);
                }
            });
        }

        // A menu already shown under "quick_menu" is not added again.
        if (getSupportFragmentManager().findFragmentByTag("quick_menu") != null) {
            return;
        }

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.right_in, R.anim.fragment_out, R.anim.fragment_out, R.anim.right_out);
        transaction.replace(R.id.ppdf_popLayout, mQuickMenuFragment, "quick_menu");
        transaction.commitAllowingStateLoss();

        getSupportFragmentManager().executePendingTransactions();

        clearToolBar();
    }

    protected void openToolBar(){
        // Builds the popup once until closeToolBar clears it. With a tapped memo it edits that
        // memo next to it; otherwise it acts on a new crop and sits centred on the page.
        if(toolBarPopup == null) {
            cutView.setOnSelectItemListener((view, itemIndex) -> {
                // 0->裁切,1->取消
                if(itemIndex == 1){
                    closeCrop();
                    mMarkView = null;
                }
            });

            toolBarPopup = new QuickPopupView(
                    this,
                    QuickPopupView.QuickOrientation.HORIZONTAL,
                    QuickPopupView.QuickPositionPriority.AUTO_UP,
                    true,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    SystemManager.getInstance().convertDpToPixel(64.0F));
            PdfToolBarView toolBarView = new PdfToolBarView(this, mMarkView!= null);
            toolBarView.setToolBarListener(new PdfToolBarView.ToolBarListener() {
                @Override
                public void selectTool(View view, PdfToolBarView.ToolType type) {
                    if(type == PdfToolBarView.ToolType.CUT) {

                    } else if(type == PdfToolBarView.ToolType.PAINT) {
                        // Drawing closes the crop, blocks pager swipes and shows the drawing
                        // toolbar.
                        closeCrop();
                        filterViewPagerOnTouch = true;
                        drawToolLayout.setVisibility(View.VISIBLE);

                        if(drawViewEx.isUndoEmpty())
                            drawToolLayout.setUndoEnabled(false);

                        if(drawViewEx.isPaintingEmpty())
                            drawToolLayout.setUndoEnabled(false);

                        BookLogManager.getInstance().saveMyDocStartLog(BookLogManager.MyDocMainType.PAINT, BookLogManager.MyDocSubType.PAINT_TOOL, false);

                    } else if(type == PdfToolBarView.ToolType.NOTE) {
                        try {
                            // Note saves the memo held by the overlay view and opens its editor,
                            // then redraws the page's memos.
                            BookMemo bookMemo = (BookMemo) mMarkView.getTag();
                            if(bookMemo != null){
                                saveMemoScreen(bookMemo, mMarkView);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        closeCrop();
                        mMarkView = null;
                        initBookMemoInfo(currentPage);

                        BookLogManager.getInstance().saveMyDocStartLog(BookLogManager.MyDocMainType.MEMO, BookLogManager.MyDocSubType.MEMO_TOOL_NOTE, false);

                    } else if(type == PdfToolBarView.ToolType.DELETE) {
                        BookMemo bookMemo = (BookMemo) mMarkView.getTag();
                        if(bookMemo != null){
                            // Unsaved memos have _id 0 or less and only exist on screen, so only
                            // saved ones are deleted from the database.
                            if(bookMemo._id > 0){
                                BookLogic.getInstance().deleteBookMemoInfo(getContentResolver(),
                                        SystemManager.getInstance().getCurrentUser(),
                                        bookID,
                                        bookMemo._id);
                            }
                            cutMarkLayout.removeView(mMarkView);
                            memoList.remove(mMarkView);
                            memoListById.remove(String.valueOf(bookMemo._id));
                            commentLabelBar.removeLabel(String.valueOf(bookMemo._id));
                            mMarkView = null;
                        }
                        closeCrop();

                    } else if(type == PdfToolBarView.ToolType.CHATBOT) {
                        // Posts an event that onNotifyOpenHamikoFromMainEvent turns into showing
                        // the Hamiko fragment with the book name; nothing happens when offline.
                        if(SystemManager.checkNetWorkState(NewPurePdfActivity.this)){
                            closeCrop();
                            String bookName = bookInfo.getBook_name();
                            NotifyOpenHamikoFromMainEvent actionEvent = new NotifyOpenHamikoFromMainEvent(bookName);
                            BusProvider.getInstance().post(actionEvent);
                        }

                    }
                }

                @Override
                public void selectColor(View view, PdfToolBarView.ColorType type, String colorStr) {

                }
            });

            // Dismissing the popup by touching outside closes the crop and forgets the memo.
            if(mMarkView != null){
                toolBarPopup.setOutsideTouchable(true);
                toolBarPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        closeCrop();
                        mMarkView = null;
                    }
                });
                toolBarView.isModify(true);
                BookMemo bookMemo = memoList.get(mMarkView);
                if(bookMemo != null)
                    toolBarView.setColor(bookMemo.maskColor);
            }

            toolBarPopup.addChildView(toolBarView);

            if(mMarkView == null){
                if(toolBarPopup != null)
                    toolBarPopup.showAt(pdf_extend_layout, QuickPopupView.QuickPosition.CENTER);
            } else {
                if(toolBarPopup != null)
                    toolBarPopup.showAt(mMarkView);
            }
        }
    }
	
	private void closeToolBar(){
		if (toolBarPopup != null) {
			mHandler.post(new Runnable() {
				public void run() {
					if(toolBarPopup != null){
					// Posted so a popup opened later is not removed by a stale call; the field is
					// cleared in the same step.
					toolBarPopup.removeAllViews();
					toolBarPopup.dismiss();
					}
					toolBarPopup = null;
				}
			});
		}
		
	}
	
	private void closeCrop() {
		// Gives swipes back to the pager and shows the memo overlay that the crop covered.
		filterViewPagerOnTouch = false;
		closeToolBar();
		mHandler.post(new Runnable() {
			public void run() {
				if(mMarkView != null){
					mMarkView.setVisibility(View.VISIBLE);
				}
				cropLayout.setVisibility(View.GONE);
			}
		});
	}
	
	protected BookMemo getEditBookMemo(String color) {
		BookMemo bookMemo = null;
		// Without a selected overlay, a new memo is made from the crop box on the current page and
		// given a placeholder view. Otherwise the selected memo only changes colour. The memo is
		// stored as the view's tag.
		if(mMarkView == null){
			try {
				String user = SystemManager.getInstance().getCurrentUser();
				mMarkView = new ImageView(this);
				bookMemo = new BookMemo(user, bookID);
				bookMemo.pageNo = currentPage + 1;
				bookMemo.chapter = BookLogic
						.getInstance()
						.getBookPageInChapter(bookID, bookMemo.pageNo);
				bookMemo.setMaskColor("5");
				calculateBookMemoRect(bookMemo);
				mMarkView.setId(-1);
				cutMarkLayout.addView(mMarkView);
				bookMemo.maskColor = color;
			}catch (Exception e) {
				e.printStackTrace();
			}
		}else{
			bookMemo = memoList.get(mMarkView);
			bookMemo.maskColor = color;
		}
		mMarkView.setTag(bookMemo);
		return bookMemo;
	}
	
	protected void initBookMemoInfo(int currentViewPageNum) {
		// Drops the selection and rebuilds every memo overlay of the current page from the
		// database, then positions them when there are any.
		mMarkView = null;
		cutMarkLayout.setVisibility(View.VISIBLE);
		cutMarkLayout.removeAllViews();
		
		memoList.clear();
		memoListById.clear();
		
		commentLabelBar.resetItem();
		commentLabelBar.setVisibility(View.GONE);
		
		String user = SystemManager.getInstance().getCurrentUser();
		// Get current page of the view pager
		int pageNum = currentPage + 1;

		// query book memo info from memo data table by book id and page number
		for (BookMemo bookMemo : BookLogic.getInstance()
				.getBookMemoInfo(getContentResolver(), user, bookID, pageNum)) {
			ImageView markImg = new ImageView(this);
			
			// The fully transparent colour is shown as a dotted outline instead of an invisible
			// fill.
			if("#00000000".equals(getMemoTextureResourceId(bookMemo.maskColor))){
				markImg.setBackgroundResource(R.drawable.pdf_cut_dotted);
			}else{
				markImg.setBackgroundColor(Color.parseColor(getMemoTextureResourceId(bookMemo
						.maskColor)));
			}

			markImg.setTag(bookMemo);
			// Touching an overlay only remembers it and returns false, so the gesture filter still
			// sees the tap and can open its toolbar.
			markImg.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
						mMarkView = (ImageView) v;
					return false;
				}
			});
			cutMarkLayout.addView(markImg);

			memoList.put(markImg, bookMemo);
			memoListById.put(String.valueOf(bookMemo._id), bookMemo);
		}

		int listSize = memoList.size();
		if (listSize > 0) {
			try {
				refreshBookMemo();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}
	
	private void refreshBookMemo() throws Exception {
		// Nothing is shown for trial users or when labels are off.
		if (!showCommentLabelBar) return;
		if (PersonalLogic.getInstance().isTrialUser()) return;

		
		PointF pdfPageSize = pdfViewer.getPdfPageSize();
		float scale = pdfViewer.getScaleRatio();
		final PointF point = pdfViewer.getScreenPoint();

		int parentWidth = pdf_extend_layout.getWidth();
		int parentHeight = pdf_extend_layout.getHeight();

		commentLabelBar.resetItem();
		BookMemo bookMemo;
		int linesNum = memoList.size();
		if(linesNum > 0){
			for (ImageView view : memoList.keySet()) {
				bookMemo = memoList.get(view);
		
				// Memo bounds are stored as fractions of the page. With a 600×800 page at scale 2,
				// bounds 0.25–0.5 by 0.1–0.3 and scroll (200, 0), the view is 300×320 with left
				// margin 100 and top margin 160.
				int left = (int) (pdfPageSize.x * scale * bookMemo.left);
				int top = (int) (pdfPageSize.y * scale * bookMemo.top);
				float right = pdfPageSize.x * scale * bookMemo.right;
				float bottom = pdfPageSize.y * scale * bookMemo.bottom;
			
				// Display size
				int mr = (int) (parentWidth - (pdfPageSize.x * scale * bookMemo.right));
				int mb = (int) (parentHeight - (pdfPageSize.y * scale * bookMemo.bottom));
				
				int ml = (int) (left - point.x);
				int mt = (int) (top - point.y);
				
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int) (right - left), (int) (bottom - top));

				lp.setMargins(ml, mt, mr, mb);
				view.setLayoutParams(lp);
				view.setVisibility(View.VISIBLE);
			}
			// create comment label
			if(pdfViewer.isOnTopSide(30)){
				commentLabelBar.setVisibility(View.VISIBLE);
				createCommentLabel();
			}
		}
	}

	protected void saveMemoScreen(BookMemo bookMemo, ImageView markImg)
			throws Exception {
		// New memos get their page rectangle from the crop box. The overlay gets the memo's
		// colour, and the memo is saved or updated before its note editor opens.
		mMarkView.setVisibility(View.VISIBLE);
		if (bookMemo._id <= 0) {
			calculateBookMemoRect(bookMemo);
		}
		if("#00000000".equals(getMemoTextureResourceId(bookMemo.maskColor))){
			markImg.setBackgroundResource(R.drawable.pdf_cut_dotted);
		}else{
			markImg.setBackgroundColor(Color.parseColor(getMemoTextureResourceId(bookMemo
					.maskColor)));
		}
		
		markImg.setTag(bookMemo);
		markImg.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mMarkView = (ImageView) v;
				return false;
			}
		});
		memoList.put(markImg, bookMemo);
		cropLayout.setVisibility(View.GONE);
		
		bookMemo.lastModifiedTime = ""
				+ System.currentTimeMillis() / 1000;
		// Insert book memo information
		if (bookMemo._id <= 0) {
			// A new memo first stores a crop image named by the time; if memory runs out, nothing
			// is inserted. After the insert its database id is read back.
			bookMemo.fileName = "" + System.currentTimeMillis();
			try{
				saveCutImage(bookMemo.fileName, false);
			}catch(OutOfMemoryError e){
				e.printStackTrace();
				Toast.makeText(this, "儲存失敗!!", Toast.LENGTH_SHORT).show();
				return;
			}
			
			BookLogic.getInstance().insertBookMemoInfo(getContentResolver(), bookMemo);
			bookMemo._id = BookLogic.getInstance().getLastBookMemoInfoId(
					getContentResolver(), bookMemo.getUserId(),
					bookMemo.getBookId(), bookMemo.getPageNo());
		} else {
			// Update book memo information
			BookLogic.getInstance().updateBookMemoInfo(getContentResolver(), bookMemo);
		}
		memoListById.put(String.valueOf(bookMemo._id), bookMemo);
		
		if(bookMemo._id <= 0){
			cutMarkLayout.removeView(mMarkView);
		}
		
		openAddMemoNote(bookMemo);
	}

	/**
	 * Captures the crop rectangle from the rendered page and the drawing view into one bitmap and
	 * saves it, into the cut directory when isCut is true and otherwise into the memo directory.
	 */
	private void saveCutImage(String fileName , boolean isCut){
		if(isCut){
			// Insert bookCut information
			String user = SystemManager.getInstance().getCurrentUser();
			BookCut cut = new BookCut(user, bookID);
			cut.fileName = fileName;
			cut.lastModifiedTime = ""+ System.currentTimeMillis() / 1000;
			BookLogic.getInstance().insertBookCutInfo(getContentResolver(), cut);
		}
		
		int w = 0;
		int h = 0;

		HighlightView hv = cutView.getHighlightView();
		Rect croprect = hv.getCropRect();
		w = croprect.width();
		h = croprect.height();
		Bitmap overlay_bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(overlay_bmp);
		
		Rect srcRect = null;
		Rect dstRect = null;
		if((w != 0) && (h != 0)){
			canvas = new Canvas(overlay_bmp);

			// bitmap bound - in canvas position
			srcRect = hv.getCropRect();
			dstRect = new Rect( 0, 0, w, h );

			// Source and destination have the same size here, so both offsets are 0 and the insets
			// change nothing.
			int dx = (srcRect.width() - dstRect.width()) / 2;
			int dy = (srcRect.height() - dstRect.height()) / 2;
			srcRect.inset(Math.max(0, dx), Math.max(0, dy));
			dstRect.inset(Math.max(0, -dx), Math.max(0, -dy));
			
			/* Debug */
			Log(TAG, "srcRect " + srcRect);
			
			srcRect.top = srcRect.top;
			srcRect.bottom = srcRect.bottom;
		}

		Bitmap layout_bmp;
		try{
			layout_bmp = pdfViewer.getPDFViewCaptureImg();
			canvas.drawBitmap(layout_bmp, srcRect, dstRect, null);
			layout_bmp.recycle();

			layout_bmp = drawViewEx.getDrawViewCaptureImg();
			canvas.drawBitmap(layout_bmp, srcRect, dstRect, null);
			layout_bmp.recycle();
		}catch(Exception e){
			e.printStackTrace();
		}
		saveCropBitmap(overlay_bmp, fileName,
				isCut);
	}
	
	/**
	 * Inverse of refreshBookMemo. A crop left of 100 with scroll x 200 on a 600-wide page at scale
	 * 2 gives left = 300 / 1200 = 0.25.
	 */
	private void calculateBookMemoRect(BookMemo bookMemo) throws Exception {
		PointF pdfPageSize = pdfViewer.getPdfPageSize();
		float scale = pdfViewer.getScaleRatio();
		PointF pt = pdfViewer.getScreenPoint();
		HighlightView hv = cutView.getHighlightView();
		Rect cur_rect = hv.getCropRect();

		float origin_w = pdfPageSize.x * scale;
		float origin_h = pdfPageSize.y * scale;
		bookMemo.left = (cur_rect.left + pt.x) / origin_w;
		bookMemo.top = (cur_rect.top + pt.y) / origin_h;
		bookMemo.right = bookMemo.left + cur_rect.width() / origin_w;
		bookMemo.bottom = bookMemo.top + cur_rect.height() / origin_h;
		bookMemo.scale = scale;
	}
	
	private void createCommentLabel(){
		int count = 0;

		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) commentLabelBar
				.getLayoutParams();

		if (lp != null) {
			// Clear all margins. 
			Point viewPoint = new Point(0, 0);
			
			lp.gravity = Gravity.LEFT | Gravity.TOP;
			// margins
			lp.setMargins(viewPoint.x, viewPoint.y, viewPoint.x, viewPoint.y);

			commentLabelBar.setLayoutParams(lp);
		}
		// Adds a label for each memo with a non-blank note, stopping when the bar's item count is
		// reached.
		for (BookMemo bookMemo : memoList.values()) {
			if (bookMemo.note != null
					&& !bookMemo.note.trim().equals("")) {
				String id = String.valueOf(bookMemo._id);
				int imgResId = getMemoLabelResourceId(bookMemo.getMaskColor());
				commentLabelBar.addLabel(id, imgResId);
				count++;
				if (count == commentLabelBar.getItemNum()) {
					break;
				}
			}
		}
	}
	
	/**
	 * Writes the bitmap as PNG into the cut or memo directory and recycles it afterwards.
	 */
	private void saveCropBitmap(Bitmap bitmap, String fileName, boolean isCut) {
		FileOutputStream fos = null;
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inDither = false;
			options.inPurgeable = true;
			options.inInputShareable = true;
			options.inSampleSize = 4;
			String path;
			if(isCut){
				path = PersonalLogic.getInstance().getPersonalBookCutDir(); 
			}else{
				path = PersonalLogic.getInstance().getPersonalBookMemoDir();
			}
			fos = new FileOutputStream(path + fileName);
			if (bitmap != null && !bitmap.isRecycled()) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 90, fos);
				if (bitmap != null && !bitmap.isRecycled()) {
					bitmap.recycle();
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				fos.close();
			} catch (Exception e) {
			}
		}
		
	}
	
	@SuppressWarnings("unused")
	private boolean isNullBmp(Bitmap bmp) {
		int nPixel = 0;
		if (bmp == null)
			return true;
		int w = bmp.getWidth();
		int h = bmp.getHeight();
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				nPixel = bmp.getPixel(x, y);
				if (nPixel != 0)
					return false;
			}
		}
		return true;
	}
	
	private String getMemoTextureResourceId(String color) {
		// The colour is stored as an ordinal string; text that does not parse is treated as
		// ordinal 1.
		int intColor = 1;
		String textureColor = "";
		try{
			intColor = Integer.parseInt(color);
		}catch(Exception e){
			e.printStackTrace();
		}
		if (PdfToolBarView.ColorType.BLUE.ordinal() == intColor) {
			textureColor = "#700026FF";
		} else if (PdfToolBarView.ColorType.YELLOW.ordinal() == intColor) {
			textureColor = "#70FFD800";
		} else if (PdfToolBarView.ColorType.PINK.ordinal() == intColor) {
			textureColor = "#70FF0000";
		} else if (PdfToolBarView.ColorType.GREEN.ordinal() == intColor) {
			textureColor = "#7000FF21";
		} else {
			textureColor = "#00000000";
		}
		return textureColor;
	}
	/**
	 * Label drawable for a colour ordinal; AUTO and unknown values both use the white tag.
	 */
	private int getMemoLabelResourceId(String color) {
		int intColor = 1;
		try{
			intColor = Integer.parseInt(color);
		}catch(Exception e){
			e.printStackTrace();
		}
		int labelResource;
		
		if (PdfToolBarView.ColorType.BLUE.ordinal() == intColor) {
			labelResource = R.drawable.tag_blue;
		} else if (PdfToolBarView.ColorType.YELLOW.ordinal() == intColor) {
			labelResource = R.drawable.tag_yellow;
		} else if (PdfToolBarView.ColorType.PINK.ordinal() == intColor) {
			labelResource = R.drawable.tag_pink;
		} else if (PdfToolBarView.ColorType.GREEN.ordinal() == intColor) {
			labelResource = R.drawable.tag_green;
		} else if (PdfToolBarView.ColorType.AUTO.ordinal() == intColor) {
			labelResource = R.drawable.tag_white;
		} else{
			labelResource = R.drawable.tag_white;
		}
		return labelResource;
	}
	
	/**
	 * Show the cut view with a centred crop area
	 */
	protected void showCropView() {
		if(cutView == null){
			return;
		}
		
		cutView.clear();
		filterViewPagerOnTouch = true;
		mMarkView = null;
		
		openToolBar();
		
		cropLayout.setGravity(Gravity.CENTER);
		cropLayout.setVisibility(View.VISIBLE);
		
		HighlightView cropView = new HighlightView(cutView);
		
		final int width = pdf_extend_layout.getWidth();
		final int height = pdf_extend_layout.getHeight();
		int cutWidth = width / 4;
		int cropWidth = width / 2;
		int cropHeight = (height - cropWidth) / 2;
		Rect imageRect = new Rect(0, 0, width, height);

		RectF cropRect = new RectF(cutWidth , cropHeight, cutWidth + cropWidth,
				cropHeight + cropWidth);
		cropView.setup(cutView.getImageMatrix(), imageRect, cropRect, false,
				false);
		cutView.setHighlightView(cropView);
		cutView.invalidate();
		cropView.setFocus(true);
	}
	
	/**
	 * For an existing memo only the toolbar opens; the crop layout stays hidden.
	 */
	protected void showCropView(ImageView markImg) {
		if(toolBarPopup == null){
			openToolBar();

			cropLayout.setGravity(Gravity.CENTER);
			cropLayout.setVisibility(View.GONE);
		}
	}
	
	private void closeBookMemo() {
		closeCrop();
		
		// Clears the in-memory memo maps at once; the views are hidden later on the UI thread.
		memoList.clear();
		memoListById.clear();
		
		mHandler.post(new Runnable() {
			public void run() {
				commentLabelBar.resetItem();
				cutMarkLayout.setVisibility(View.GONE);
				commentLabelBar.setVisibility(View.GONE);
			}
		});
	}
	
	/**
	 * Opens the note editor for a just-saved memo: a dialog on pads, a fragment on phones. Both
	 * reload the page's memos when finished.
	 */
	private void openAddMemoNote(BookMemo memo){
		MyDocumentData mydocumentData = new MyDocumentData();
		mydocumentData.setBookid(memo.getBookId());
		mydocumentData.setUserid(memo.getUserId());
		mydocumentData.setContent(memo.getContents());
		StringBuilder sb = new StringBuilder();
		getChapterInfo(currentPage, sb);
		mydocumentData.setChaptername(sb.toString());
		mydocumentData.setNote(memo.getNote());

		mydocumentData.setChapter(String.valueOf(memo.getChapter()));
		mydocumentData.setPageno(String.valueOf(currentPage + 1));
		mydocumentData.setLastModifiedTime(memo.getLastModifiedTime());
		mydocumentData.setFilename(memo.fileName);
		mydocumentData.setBookname(bookInfo.getBook_name());
		mydocumentData.setIndexId(String.valueOf(memo._id)); 
			
			if (SystemManager.getInstance().isPad()) {// pad uses MyDocumentMemoDialog
				final MyDocumentMemoDialog editNoteDialog = new MyDocumentMemoDialog(
						this, R.style.MydocumentDialog, mydocumentData, true,
						false, new MyDocumentMemoDialog.MemoEditNoteDialogListener() {
							@Override
							public void onSave() {
								// Record the memo note save log
								BookLogManager.getInstance().saveMyDocEndLog(
										BookLogManager.MyDocMainType.MEMO);
							}

							@Override
							public void onFinish() {
								getSupportFragmentManager().popBackStack();
								// get note from database (Get note latest)
								initBookMemoInfo(currentPage);
							}

							@Override
							public void onDelete() {
							}
						});
				editNoteDialog.getWindow().setSoftInputMode(
						WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
				editNoteDialog
						.getWindow()
						.setSoftInputMode(
								WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
										| WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
				editNoteDialog.show();
			} 
			// Phone uses MyDocumentNoteFragment
			else{
				Bundle bundle = new Bundle();

				bundle.putLong("indexId", memo._id);
				bundle.putString("type", "Memo");
				bundle.putString("BookId", mydocumentData.getBookid());
				bundle.putInt("Chapter",
						Integer.valueOf(mydocumentData.getChapter()));
				bundle.putString("UserId", mydocumentData.getUserid());
				bundle.putInt("PageNo",
						Integer.valueOf(mydocumentData.getPageno()));
				bundle.putString("getNote", memo.getNote());

				MyDocumentNoteFragment editNoteDilog = new MyDocumentNoteFragment();
				editNoteDilog.setArguments(bundle);
				editNoteDilog
						.setEditNoteDialogListener(new MyDocumentNoteFragment.NoteEditListener() {
							@Override
							public void onSave() {
								// Record the memo note save log
								BookLogManager.getInstance().saveMyDocEndLog(
										BookLogManager.MyDocMainType.MEMO);

							}

							@Override
							public void onFinish() {
								// get note from database (Get note latest)
								initBookMemoInfo(currentPage);
							}

							@Override
							public void onDelete() {
							}
						});
				addFragment(editNoteDilog, R.anim.bottom_in, R.anim.fragment_out,
						R.anim.fragment_out, R.anim.bottom_out);
			}
	}

    /** 記錄讀取時間 */
    private class SaveReadingLogThread implements Runnable {
        /**
         * Saves the read page and progress. Page index 4 in a 200-page book stores page "5" and
         * progress 0.025, then feeds the chapter timer.
         */
        private int pageIndex;
        public SaveReadingLogThread(int pageIndex) {
            this.pageIndex = pageIndex;
        }
        @Override
        public void run() {
            try {
                int pageNum = pageIndex + 1;
                float progress = (float) pageNum / pdfTotalPages;
                String chapter = getChapterInfo(pageIndex, null);
                BookLogic.getInstance().updateBookLastReadTimeByPage(bookID, chapter, ""+pageNum, progress);
                saveChapterLog(chapter);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
    /**
     * 取得目前頁面頁數
     * */
    protected int getViewerPageIndex(){
        // Converts the viewer's chapter-relative index back to a book page for single chapters.
        if(isSingleChapter)
            return pdfViewer.getPdfPageIndex() + minReadPageIndex;
        else
            return pdfViewer.getPdfPageIndex();
    }
    /**
     * Equality by page lets addInitBookExtendInfoThread skip queuing the same page twice. It waits
     * 250 ms and runs only if the viewer still shows that page.
     */
    private class InitExtendInfoThread implements Runnable {
		public int pageIndex;
		public InitExtendInfoThread(int pageIndex) {
			this.pageIndex = pageIndex;
		}

		@Override
		public void run() {
			try {
				if (getViewerPageIndex() == pageIndex) {
					Thread.sleep(250);
					initBookExtendInfo(pageIndex);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public boolean equals(Object o) {
			if(o instanceof InitExtendInfoThread && ((InitExtendInfoThread)o).pageIndex == pageIndex)
				return true;
			return false;
		}
	}

    private void openEditMemoNote(final String indexId) {
        // Loads the memo by id and opens its editor. Pads use a dialog and phones a fragment, and
        // both reload the page's memos when they finish.
        BookMemo bookMemo = BookLogic.getInstance().getBookMemoInfoById(this.userID, this.bookInfo.getBook_id(), indexId);
        MyDocumentData memo = new MyDocumentData();
            memo.setIndexId(indexId);
            memo.setBookid(bookMemo.getBookId());
            memo.setUserid(bookMemo.getUserId());
            memo.setContent(bookMemo.getContents());
            StringBuilder ChapterInfoBuilder = new StringBuilder();
            getChapterInfo(currentPage, ChapterInfoBuilder);
            memo.setChaptername(ChapterInfoBuilder.toString());
            memo.setNote(bookMemo.getNote());
            memo.setChapter(String.valueOf(bookMemo.getChapter()));
            memo.setPageno(String.valueOf(this.currentPage + 1));
            memo.setLastModifiedTime(bookMemo.getLastModifiedTime());
            memo.setFilename(bookMemo.fileName);
            memo.setBookname(this.bookInfo.getBook_name());

        if (SystemManager.getInstance().isPad()) {
            Dialog itemMemoEditDialog = new MyDocumentMemoDialog(this, R.style.MydocumentDialog, memo, false, false, new MyDocumentMemoDialog.MemoEditNoteDialogListener() {
                @Override
                public void onSave() {
                    BookLogManager.getInstance().saveMyDocEndLog(BookLogManager.MyDocMainType.MEMO);
                }

                @Override
                public void onFinish() {
                    NewPurePdfActivity.this.getSupportFragmentManager().popBackStack();
                    initBookMemoInfo(currentPage);
                }

                @Override
                public void onDelete() {
                }
            });
            itemMemoEditDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            itemMemoEditDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            itemMemoEditDialog.show();
        } else {
            MyDocumentMemoFragment fragment = new MyDocumentMemoFragment();
            Bundle bundle = new Bundle();
                bundle.putString("type", "Memo");
                bundle.putString("BookId", memo.getBookid());
            bundle.putString("Chapter", memo.getChapter());
            bundle.putString("UserId", memo.getUserid());

            bundle.putString("PageNo", memo.getPageno());
            bundle.putString("indexId", memo.getIndexId());

            bundle.putString("Content", memo.getContent());
            bundle.putString("ChapterName", memo.getChaptername());
            bundle.putString("getNote", memo.getNote());
            bundle.putString("LastModifiedTime", memo.getLastModifiedTime());
            bundle.putString("fileName", memo.getFilename());

            bundle.putString("bookName", this.bookInfo.getBook_name());
            bundle.putBoolean("isOpenBookOrInfo", true);

            fragment.setArguments(bundle);
            fragment.setEditNoteDialogListener(new MyDocumentMemoFragment.MemoEditNoteListener() {
                public void onSave() {
                    BookLogManager.getInstance().saveMyDocEndLog(BookLogManager.MyDocMainType.MEMO);
                }

                public void onFinish() {
                    NewPurePdfActivity.this.getSupportFragmentManager().popBackStack();
                    initBookMemoInfo(currentPage);
                }

                public void onDelete() {
                }
            });
            addFragment(fragment, R.anim.right_in, R.anim.fragment_out, R.anim.fragment_out, R.anim.right_out);
        }
    }

    /** 是否已开启推播功能 */
    private boolean checkPushServerIsOpen() {
        // When push is off, it asks to turn it on; agreeing saves the setting, informs the server
        // and offers to follow the series. It returns the state from before the dialog.
        boolean isPushServerOpen = UserPreferencesManager.getInstance().getPushServer();
        if (!isPushServerOpen) {
            String alertMessage = getString(R.string.kbook_alert) + "\n" + "\n" + "裝置『推播通知』功能未開啟，無法設定新刊追蹤!立即開啟?";
            Dialog ShelfBookInfoDialog = new CustomAlertDialogBuilder(this, R.style.ShelfBookInfoDialog, alertMessage, getString(R.string.edit_cancel), getString(R.string.Confirm), new CustomAlertDialogBuilder.CustomAlertDialogListener() {
                @Override
                public void onRightBtnOnClick() {
                    UserPreferencesManager.getInstance().savePushServer(true);
                    CommunicationsManager.getInstance().sendPushServer();
                    setBookNotify();
                }

                @Override
                public void onLeftBtnOnClick() {

                }
            });
            ShelfBookInfoDialog.setCancelable(false);
            ShelfBookInfoDialog.show();
        }
        return isPushServerOpen;
    }

    /** 是否设定系列书新刊通知 */
    private void setBookNotify() {
        // Confirming subscribes to the series by ISBN; the result comes back through the order
        // receivers.
        String seriesBookName = BookLogic.getInstance().getSeriesBookNameByISBN(bookInfo.getBook_ISBN());
        String alertMessage = getString(R.string.kbook_alert) + "\n" + "\n" + "是否想要收到「" + seriesBookName + "」系列的新刊通知？";
        Dialog ShelfBookInfoDialog = new CustomAlertDialogBuilder(this, R.style.ShelfBookInfoDialog, alertMessage, "否", "是", new CustomAlertDialogBuilder.CustomAlertDialogListener() {
            @Override
            public void onRightBtnOnClick() {
                BookLogic.getInstance().subscribeBook(bookID, bookInfo.getBook_name(), bookInfo.getBook_ISBN());
            }

            @Override
            public void onLeftBtnOnClick() {
            }
        });
        ShelfBookInfoDialog.setCancelable(true);
        ShelfBookInfoDialog.show();
    }
    /**
     * Empty chapters are ignored. The first chapter starts the timer. "-1" closes the current
     * timer. A new chapter logs the previous one. The same chapter counts one more page hit.
     */
    protected synchronized void saveChapterLog(String chapter) {
        if (chapter.isEmpty()) return;
        if(logChapter.isEmpty()){
            mReadChapterTime = String.valueOf(System.currentTimeMillis());
            logPageHit = 0;
            logChapter = chapter;
            return;
        }else if(chapter.equalsIgnoreCase("-1")){//從位在封面切回來，重置時間避免把前面時間算上
            recordReadLog(chapter , logPageHit);
        }else if (!logChapter.equals(chapter)) {//切換章節才新增LOG
            recordReadLog(logChapter,logPageHit);
        } else {//同一個章節就不要存了但要把pageHit補上去
            logPageHit++;
        }
        logChapter = chapter;
    }
    /** 作讀取記錄 */
    protected synchronized void recordReadLog(String chapter, int pageHit) {
        try {
            if (mReadChapterTime != null && !mReadChapterTime.isEmpty() && bookID != null && !bookID.isEmpty()) {
                com.cyvoria.eReader.db.book.data.Log log = BookLogManager.getInstance().saveDefaultLog(4);
                    log.setBookId(bookID);
                    log.setStartTime(mReadChapterTime);
                long current = System.currentTimeMillis();
                long logTimeLength = current - Long.parseLong(mReadChapterTime);
                    log.setEndTime(String.valueOf(current));
                    log.setChapter(String.valueOf(chapter));
                    log.setPageHit(String.valueOf(pageHit));
                    log.setIsImport(isImportBook ? "1" : "0");

                    log.setPackageId(packageId == null ? "" : packageId);
                    log.setCategoryId((bookInfo != null && bookInfo.getBook_category() != null) ? bookInfo.getBook_category() : "");
                    mReadChapterTime = String.valueOf(System.currentTimeMillis());
                    logPageHit = 0;
                    HBApplication.setFirebaseLogEvent(getString(R.string.category_cagegory_book_readtime) + "_" + bookID, getString(R.string.action_readtime), String.valueOf(chapter), logTimeLength);

                if (chapter.equals("0")) {
                    return;
                }
                    BookLogManager.getInstance().insertReadingLog(log);
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    /**
     * Converts the 0-based page to 1-based for BookLogic; chapterName receives the chapter title
     * when given.
     */
    protected String getChapterInfo(int page, StringBuilder chapterName) {
        //书籍目录
        return BookLogic.getInstance().getChapterByPage(bookID,page+1,chapterName);
    }

    /**
     * 初始化試閱清單
     * */
    private void initTrailPageLimit() {
        /** 抓取試閱頁面 */
        trialPagesList = BookLogic.getInstance().getBookLimitationCanReadListByPage(bookID);
    }

    /**
     * Named Log, but Log.d elsewhere still resolves to android.util.Log because it is a class
     * qualifier; calls here print only when DEBUG is set.
     */
    private static void Log(String tag, String msg) {
        if (DEBUG) {
            LogUtil.d(tag, msg);
        }
    }

    private void addSaveReadingLogThread(int pageIndex) {
        // Skipped for single chapters except on the chapter shelf.
        if (isBookChapterShelf() || !isSingleChapter) {
            log_executor.execute(new SaveReadingLogThread(pageIndex));
        }
    }

    /**
     * A task for the same page already queued is kept. Otherwise the queue is cleared before the
     * new task, so fast paging drops overlay rebuilds for pages already left.
     */
    private synchronized void addInitBookExtendInfoThread(int pageIndex) {
        clearToolBar();
        final InitExtendInfoThread thread = new InitExtendInfoThread(pageIndex);
        if (!init_queue.contains(thread)) {
            init_queue.clear();
            init_executor.execute(thread);
        }
    }

    protected void openGallery() {
        //檢查是否為章節書架
        if (isBookChapterShelf()) {
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                LoaderManager.getInstance(NewPurePdfActivity.this).restartLoader(10, null, NewPurePdfActivity.this);
            }
        });

        Animation animation = AnimationUtils.loadAnimation(this, R.anim.chapter_gallery_top_in);
        galleryBar.setVisibility(View.VISIBLE);
        galleryBar.startAnimation(animation);
        openGallery = true;
    }

    protected void closeGallery(int animId) {
        // Runs once per close: after the animation, the gallery hides and its loader is destroyed,
        // and 200 ms later taps are accepted again. animId 1 uses a fade.
        if (!actionBarExCloseing) {
            actionBarExCloseing = true;
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.chapter_gallery_top_out);
            if (animId == 1) {
                animation = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
            }
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    galleryBar.setVisibility(View.GONE);
                    LoaderManager.getInstance(NewPurePdfActivity.this).destroyLoader(10);

                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            actionBarExCloseing = false;
                        }
                    }, 200);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            galleryBar.startAnimation(animation);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles the quick menu's cover pick, the write-settings permission result, and Facebook
        // callbacks.
        if (data != null && requestCode == ReaderQuickMenuFragment.BOOK_COVER_PICK) {
            Uri selectedImage = data.getData();
            if (selectedImage != null && ReaderQuickMenuFragment.isImageDocument(selectedImage)) {
                if (mQuickMenuFragment != null) {
                    mQuickMenuFragment.updateBookCover(this, workingDirectory, selectedImage);
                }
            } else {
                Toast.makeText(this, getString(R.string.reader_book_cover_error), Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == REQUESTCODE_ASK_PERMISSION_SETTING) {
            boolean canWrite = Settings.System.canWrite(this);
            if (canWrite) {
                Toast.makeText(HBApplication.getAppContext(), getString(R.string.success_open_setting_permission_for_brightness), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(HBApplication.getAppContext(), getString(R.string.fail_open_setting_permission_for_brightness), Toast.LENGTH_LONG).show();
            }
        }
        if (KBFacebookSDK.getInstance().getCallBackManager() != null) {
            //分享到FaceBook
            KBFacebookSDK.getInstance().getCallBackManager().onActivityResult(requestCode, resultCode, data);
        }
    }

    protected void checkIsShowEditTips() {
        // The edit tips are shown for an imported book only until its warning flag is set.
        isShowEditTips = !bookInfo.getIsWarning();
    }

    protected void updateIsShowEditTips(boolean isWarning) {
        String userId = SystemManager.getInstance().getCurrentUser();
        BookDBManager.getInst().updateBookDownloadedIsWarning(userId, bookID, isWarning);
    }

    protected synchronized void showBookInfoEditTips() {
        // Shows the edit tips once for imported books and opens the book info panel with it. The
        // dialog field is checked before and after the post, so two quick calls show it only once.
        if (isImportBook && isShowEditTips) {
            if (mEditTipsDialog != null) {
                return;
            }

            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mEditTipsDialog != null) {
                        return;
                    }
                    mToolView.showBookInfo();
                    mEditTipsDialog = new CustomAlertDialogBuilder(
                            NewPurePdfActivity.this,
                            R.style.ShelfBookInfoDialog,
                            getString(R.string.book_info_edit_tips_msg),
                            getString(R.string.book_info_edit_tips_write_later),
                            getString(R.string.book_info_edit_tips_write_now),
                            new CustomAlertDialogBuilder.CustomAlertDialogListener() {
                                @Override
                                public void onLeftBtnOnClick() {
                                    if (!isNeverOpen) {
                                        updateIsShowEditTips(true);
                                    }
                                    if (mEditTipsDialog != null) {
                                        mEditTipsDialog.dismiss();
                                    }
                                    mToolView.close();
                                }

                                @Override
                                public void onRightBtnOnClick() {
                                    if (!isNeverOpen) {
                                        updateIsShowEditTips(true);
                                    }
                                    if (mEditTipsDialog != null) {
                                        mEditTipsDialog.dismiss();
                                    }
                                }
                            }
                    );
                    mEditTipsDialog.setCancelable(false);
                    mEditTipsDialog.show();
                    isShowEditTips = false;
                }
            });
        }
    }

    public void setDirection() {
        // Flips the reading direction and saves it: deleting meta.xml for right direction, or
        // saving "0" to the book for left direction. Pager, loaders, bookmarks and position are
        // then rebuilt, and the server copy is updated.
        isRightDirection = !isRightDirection;
        if(isRightDirection){
            File meta = new File(workingDirectory + "/meta.xml");
            if (meta.exists()) {
                meta.delete();
            }
        }else{
            pdfBook.saveDirection("0");
        }
        initPreviewPager();
        initLoader();
        initBookMark();
        moveToPage(currentPage);
        if(mChangePageAlertView != null)
            mChangePageAlertView.startTurnPageAnimation(!isRightDirection);
        updateBookDescript();
    }

    protected void updateBookDescript() {
        BookInfo info = BookLogic.getInstance().getBookInfo(userID, bookID);
        /** BookInfoId */
        String bookInfoId = BookDBManager.getInst().getBookDetailBookSource(bookID);
        BookInfoForPostPisData pisData = new BookInfoForPostPisData(info.getBook_id(), info.getFormat(), info.getFileSize());
        // With a known server id only the direction is sent; otherwise the whole book description
        // is posted.
        if (bookInfoId != null && !bookInfoId.equals("")) {
            //PUT
            pisData.setBookInfoId(bookInfoId);
            pisData.setDirection(isRightDirection ? 1 : 0);
            SyncNotesLogic.getInstance().pisPutBookInfo(pisData);
        } else {
            //POST
            pisData.setBookName(info.getBook_name());
            pisData.setAuthor(info.getBook_author());
            pisData.setDescription(info.getDescription());
            pisData.setCoverPath(info.getBook_cover());
            pisData.setPublicationDate(info.getBook_publistTime());
            pisData.setDirection(isRightDirection ? 1 : 0);
            SyncNotesLogic.getInstance().pisPostBookInfo(pisData);
        }
    }


    private boolean isOpenTool() {
        // Crop and drawing tools are refused for shelf types 2 and 18 in single-chapter mode, and
        // with a toast in two-page mode.
        if (isSingleChapter && (bookLogShelfType == 2 || bookLogShelfType == 18)) {
            return false;
        }

        if (!is_portrait_mode && is_two_page_mode) {
            showToast(getResources().getString(R.string.two_page_toast_no_cut_tuya));
            return false;
        }
        return true;
    }

    private boolean getIsVipShelf() {
        // Shelf types 2 and 18 in single-chapter mode count as the VIP shelf.
        if (isSingleChapter && (bookLogShelfType == 2 || bookLogShelfType == 18)) {
            return true;
        }
        return false;
    }

    private void showIntroDlg(final boolean isLogin) {
        final KollectDialogFragment dialogFragment = KollectDialogFragment.newInstance(
                KollectDialogFragment.STYLE_NO_FRAME, R.style.KollectDialog);
        dialogFragment.setTitle(isLogin ? getString(R.string.intro_rent_title) :
                getString(R.string.intro_login_title));
        dialogFragment.setLeftButton(isLogin ? getString(R.string.intro_rent_btn) :
                getString(R.string.intro_login_btn), new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Logged-in users are sent to the monthly package and others to login.
                if(isLogin) {
                    SystemManager.getInstance().addToMonthPkgURI(getActivity());
                } else {
                    PersonalLogic.getInstance().startLogin(getActivity());
                }

                dialogFragment.dismiss();
            }
        });

        dialogFragment.show(getSupportFragmentManager(), "KollectDialogFragment");
    }

    private void openArticle(final String bookId, final String articleId, int bookType) {

        // Sends the request to open the article with this process id through the bound service, or
        // posts it on the bus when unbound, and then finishes this reader.
        Message msg = Message.obtain();
        msg.replyTo = new Messenger(new Handler(Looper.getMainLooper()));

        int pid = android.os.Process.myPid();
        Bundle bundle = new Bundle();
        bundle.putString("OverProcessType", OverProcessService.OverProcessType.OPEN_RECOMMEND_ARTICLE.name());
        bundle.putString("ProcessID", pid + "");
        bundle.putString("ArticleId", articleId);
        bundle.putString("BookId", bookId);
        bundle.putString("UserId", userID);
        bundle.putInt("ArticleType", bookType);
        msg.setData(bundle);

        if (messenger != null) {
            try {
                messenger.send(msg);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {

            OverProcessServiceNotify overProcessServiceNotify = new OverProcessServiceNotify(
                    OverProcessService.OverProcessType.OPEN_RECOMMEND_ARTICLE,
                    pid + "", articleId, bookId, userID, bookType);
            BusProvider.getInstance().post(overProcessServiceNotify);
        }

        finish();
    }

    /**
     * Picks the random pages on which the watermark is shown.
     */
    private void initRandomWatermark() {
        if (isSingleChapter || isImportBook) {
            return;
        }

        if( ! PersonalLogic.getInstance().isLogin()) {
            return;
        }
        if (pdfBook == null) {
            return;
        }

        mMarkPageList = new ArrayList<>();

        // Single-page modes count pages minus one and spreads use pager items. About 10 % get a
        // watermark besides item 0, at least one: 50 pages give 49 candidates and 5 extra items.
        int totalpagenum = (is_portrait_mode ||
                !is_two_page_mode) ? pdfBook.getTotalPageNum() - 1 : getPagerSize();
        int pagenum =  totalpagenum;
        double pages = Math.ceil(pagenum * 0.1F);

        if (pages < 1)
            pages = 1;

        int i = 0;
        if (isSingleChapter) {
            pages += i;
        } else {
            mMarkPageList.add(i); // make sure page 0 also displays watermark, cause I have "while loop" in below.
        }

        if (totalpagenum > 1) {
            int j = 0;
            // Random candidates are drawn until enough new ones are found; a repeated pick simply
            // draws again.
            while (j < pages) {
                int p = (int) (Math.random() * (pagenum));

                if ( ! mMarkPageList.contains(p)) {
                    mMarkPageList.add(p);
                    j++;
                }
            }
        }

        if (DEBUG) {
            String markPages = "";
            for (int j = 0; j < mMarkPageList.size(); j++) {
                markPages += ("".equals(markPages) ? "" : ", ") + mMarkPageList.get(j);
            }
            Log(TAG, "Watermark page list = [" + markPages + "]");
        }
    }

    private void refreshWatermark(final boolean isShow) {
        if (mWatermark == null || mHandler == null)
            return;

        final int parent_h = mainContainer.getHeight();
        final int parant_w = mainContainer.getWidth();
        final int child_h = mWatermark.getHeight();
        final int child_w = mWatermark.getWidth();

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (isShow) {
                    // Places the watermark at a random quarter line of the container height. With
                    // height 1600 and text height 100 the top is 350, 750 or 1150.
                    int mod = (int) (3.0d * Math.random());
                    FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) mWatermark.getLayoutParams();
                    p.width = parant_w / 2;
                    p.leftMargin = parant_w / 4;
                    p.rightMargin = parant_w / 4;
                    switch (mod) {
                        case 0:
                            p.topMargin = parent_h / 4 - child_h / 2;
                            break;
                        case 1:
                            p.topMargin = parent_h * 2 / 4 - child_h / 2;
                            break;
                        case 2:
                            p.topMargin = parent_h * 3 / 4 - child_h / 2;
                            break;
                    }

                    mWatermark.setLayoutParams(p);
                    int orderType = bookInfo.getOrderType();

                      // Purchased books (order type 0) get large, nearly transparent text.
                      if (orderType == 0) {
                          mWatermark.setTextSize(70);
                          mWatermark.setTextColor(Color.parseColor("#03000000"));
                    }
                    mWatermark.setVisibility(View.VISIBLE);
                } else {
                    mWatermark.setVisibility(View.GONE);
                }

            }

        });
    }

    // ==========================================//
    //                Private                 //
    // ======================================//

    private boolean isBookChapterShelf() {
        // Shelf type 23 is the chapter shelf.
        return bookLogShelfType == 23;
    }

    private View getUnloginView() {
        UnLoginView view = new UnLoginView(this);
        view.setOnTouch();
        // Back finishes the reader. The button opens login and finishes, reusing a login screen
        // already on top. Touches act as taps that do not open the menu.
        view.setUnLoginFinishListener(new UnLoginView.UnLoginFinishListener() {
            @Override
            public void onBackButtonPress() {
                finish();
            }

            @Override
            public void onClickButton(View view) {
                Intent intent = new Intent();
                // Set intent class (activity to transfer to)
                intent.setClass(NewPurePdfActivity.this, WebLoginActivity.class);
                // Reuse an existing login screen on top of the stack
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
            }

            @Override
            public void onTouch(View view, String action) {
                onSingleTapEvent(false, action);
            }
        });
        return view;
    }

    private View getUnRentView() {
        UnRentView view = new UnRentView(this);
        view.setOnTouch();
        view.setUnRentListener(new UnRentView.UnRentListener() {
            @Override
            public void onBackButtonPress() {
                finish();
            }

            @Override
            public void onClickButton(View view) {
                // Opens the monthly package page only when online, and then finishes.
                if(SystemManager.checkNetWorkState(NewPurePdfActivity.this)) {
                    String utm = "&utm_source=HamiBook&utm_medium=pageEnd&utm_campaign=Monthly&utm_content=" + bookID;
                    SystemManager.getInstance().addToMonthPkgURI(NewPurePdfActivity.this, "PKG_10001", utm);
                    finish();
                }
            }

            @Override
            public void onTouch(View view, String action) {
                onSingleTapEvent(false, action);
            }
        });
        return view;
    }

    private View getArticleFinishView(final BannerArticleRelatedInfo articleRelatedInfo) {

        ArticleReadFinishViewV5 view = new ArticleReadFinishViewV5(NewPurePdfActivity.this, bookID, bookLogShelfType, articleRelatedInfo, mNextChapterTitle, isRightDirection);
        view.setOnTouch();
        view.setList(mServerChapter);
        ArticleReadFinishViewV5.ArticleReadFinishStatusV5 articleReadFinishStatus  = ArticleReadFinishViewV5.ArticleReadFinishStatusV5.READ;
        //存在書籍
        if (bookInfo.getIsDownloaded()) {//存在書籍
            articleReadFinishStatus = ArticleReadFinishViewV5.ArticleReadFinishStatusV5.READ;

        } else {//書籍不存在
            articleReadFinishStatus = ArticleReadFinishViewV5.ArticleReadFinishStatusV5.DOWNLOAD;
        }

        // 當沒有登入時
        if (!PersonalLogic.getInstance().isLogin()) {
            // 按鈕會顯示前往登入
            articleReadFinishStatus = ArticleReadFinishViewV5.ArticleReadFinishStatusV5.UNLOGIN;
        } else {

            // 當登入時
            if (PersonalLogic.getInstance().isTrialUser()) {
                // 按鈕會顯示訂閱
                articleReadFinishStatus = ArticleReadFinishViewV5.ArticleReadFinishStatusV5.UNRENT;
            }
        }

        view.setMessageStatus(articleReadFinishStatus);

        view.setArticleReadFinishListener(new ArticleReadFinishViewV5.ArticleReadFinishListenerV5() {
            @Override
            public void onTouch(View view, String action) {
                onSingleTapEvent(true, action);
            }

            @Override
            public void onClickList(String bookid, String articleid) {
                openArticle(bookid, articleid, BookLogic.BookSelfType.Recommend_Article.ordinal());

            }

            @Override
            public void onClickButton(View view, ArticleReadFinishViewV5.ArticleReadFinishStatusV5 articleReadFinishStatus) {

                if (ArticleReadFinishViewV5.ArticleReadFinishStatusV5.DOWNLOAD == articleReadFinishStatus) {
                    DownloadLogic.getInstance().startDownloadByRecommendArticle(SystemManager.getInstance().getCurrentUser(), bookID, bookLogShelfType);
                    Toast.makeText(NewPurePdfActivity.this, "已將 " + bookInfo.getBook_name() + "加入下載!", Toast.LENGTH_SHORT).show();
                    finish();

                } else if (ArticleReadFinishViewV5.ArticleReadFinishStatusV5.UNLOGIN == articleReadFinishStatus) {
                    Intent intent = new Intent();
                    // Set intent class (activity to transfer to)
                    intent.setClass(NewPurePdfActivity.this, WebLoginActivity.class);
                    // Reuse an existing login screen on top of the stack
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                    finish();
                } else if (ArticleReadFinishViewV5.ArticleReadFinishStatusV5.UNRENT == articleReadFinishStatus) {

                    if(SystemManager.checkNetWorkState(NewPurePdfActivity.this)) {
                        SystemManager.getInstance().addToMonthPkgURI(NewPurePdfActivity.this);
                        finish();
                    }

                } else if(ArticleReadFinishViewV5.ArticleReadFinishStatusV5.THEME == articleReadFinishStatus){
                    BookLogManager.getInstance().saveLogBtn("前往主題包活動", articleId  + "/" + articleRelatedInfo.getOrderUrl());
                } else {
                    // The default button reopens this activity as a full book at lastReadingPage,
                    // reusing the intent with chapter mode turned off.
                    Intent backIntent = getIntent();
                    backIntent.putExtra("bookid", bookID);
                    backIntent.putExtra("BookLogShelfType", bookLogShelfType);
                    String workingDir = BookManager.getInstance().getBookExtractDirPath(bookID, bookInfo.getBookDownloadedIsTrial());
                    backIntent.putExtra("workingDir", workingDir);
                    backIntent.putExtra("pageNo", lastReadingPage);
                    backIntent.putExtra("isCatalog", false);
                    backIntent.putExtra("isSingleChapter", false);
                    backIntent.putExtra("isRecommenBook", false);
                    backIntent.putExtra("isCollected", false);
                    finish();
                    startActivity(backIntent);
                }
            }

            @Override
            public void onTrack(String track) {
                if(SystemManager.checkNetWorkState(NewPurePdfActivity.this)) {
                    BookInfo bookInfo = BookLogic.getInstance().getBookInfo(SystemManager.getInstance().getCurrentUser(), track);

                    // Books with order type 1 are followed or unfollowed by ISBN depending on the
                    // current order; the ticket is kept for the matching receiver. Other order
                    // types go to the store.
                    if(bookInfo.getOrderType() != 1){

                        SystemManager.getInstance().gotoBookStore(NewPurePdfActivity.this);
                    }else{
                        UserPreferencesManager.MissionToken token =
                                UserPreferencesManager.getInstance().getMissionAuthToken(SystemManager.getInstance().getCurrentUser());
                        if(token != null) {
                            String userEmail = SystemManager.getInstance().getCurrentUser();
                            OrderBookNotificationParam param = new OrderBookNotificationParam(
                                    token.getX_CSRF_TOKEN(),
                                    token.getX_AUTH_TOKEN(),
                                    "0",
                                    bookInfo.getBook_ISBN(),
                                    track,
                                    bookInfo.getBookPackageId(),
                                    userEmail,
                                    bookInfo.getBook_name());

                            if (BookLogic.getInstance().checkBooOrder("0", bookInfo.getBook_ISBN())) {

                                BookLogic.getInstance()
                                        .buyOrJoinOrSubscribe(NewPurePdfActivity.this, param, false, true, bookInfo.getOrderType(), new BookLogic.BookNotifyTicketListener() {
                                            @Override
                                            public void onReceivedTicket(long orderTicketId) {
                                                deleteTicketId = orderTicketId;
                                            }
                                        });

                            } else {

                                BookLogic.getInstance()
                                        .buyOrJoinOrSubscribe(NewPurePdfActivity.this, param, false, false, bookInfo.getOrderType(), new BookLogic.BookNotifyTicketListener() {
                                            @Override
                                            public void onReceivedTicket(long orderTicketId) {
                                                NewPurePdfActivity.this.orderTicketId = orderTicketId;
                                            }
                                        });
                            }
                        }
                    }
                }
            }

            @Override
            public void onClickPackage(String track) {

                if (PersonalLogic.getInstance().isTrialUser()) {
                    BookLogic.getInstance().showJoinRentDlg(NewPurePdfActivity.this, track);
                } else {
                    SystemManager.getInstance().gotoBookStore(NewPurePdfActivity.this);
                }


            }

            @Override
            public void onClickGoNextChapter() {

                // After 500 ms, a downloaded book opens the next chapter number (logChapter "4"
                // becomes "5"); otherwise the next chapter id opens as an article.
                mHandler.postDelayed(() -> {
                    if (mHasBeenDownloaded) { //have been downloaded
                        int currentChapter = Integer.parseInt(logChapter);
                        int index = currentChapter + 1;
                        startOpenBookByChapter(bookInfo, String.valueOf(index), mNextChapterTitle);

                    } else {

                        setOpenNextChapterFlag(true);

                        openArticle(bookID, mNextChapterId, BookLogic.BookSelfType.Book_Chapter.ordinal());
                    }
                }, 500L);
            }

            @Override
            public void onClickDownloadThisBook() {

                ga_category = getString(R.string.category_chapter_lastpage);
                ga_action = getString(R.string.action_download);
                ga_label = getString(R.string.label_book) + "_" + bookInfo.getBook_id();
                HBApplication.setFirebaseLogEvent(ga_category, ga_action, ga_label, "");

                startDownload(bookInfo);
            }
        });

        view.setArticleShareListener(new ArticleReadFinishViewV5.ArticleShareListener() {
            @Override
            public void onShare() {
                if (SystemManager.checkNetWorkState(NewPurePdfActivity.this) && articleId != null && articleId.length() != 0) {
                    FBPublishData publishData = new FBPublishData();
                    publishData.setName(mAppName);
                    publishData.setCaption(bookInfo.getBook_name());
                    publishData.setDescription(articleTitle);
                    publishData.setLink(SystemManager.getInstance().getPublishArticleURI(articleId));
                    publishData.setPictureUrl(articlePic);
                    BookLogManager.getInstance().saveFBShareClickArticleLog(articleId);


                    if (KBFacebookSDK.getInstance().isInitialized()) {

                        LoginManager.getInstance().logInWithReadPermissions(NewPurePdfActivity.this, Arrays.asList("public_profile", "email", "user_birthday", "user_about_me"));
                        KBFacebookSDK.getInstance().publishDialog(publishData, mFBShareAtricleCallback);

                    }
                }
            }
        });

        return view;
    }

    private View getBookReadFinishView() {

        BookReadFinishView view = new BookReadFinishView(this);
        view.setOnTouch();
        // Back, the button and finish all close the reader; touches act as taps.
        view.setBookReadFinishListener(new BookReadFinishView.BookReadFinishListener() {
            @Override
            public void onBackButtonPress() {
                NewPurePdfActivity.this.finish();
            }

            @Override
            public void onClickButton(View view) {
                NewPurePdfActivity.this.finish();
            }

            @Override
            public void onTouch(View view, String action) {
                onSingleTapEvent(true, action);
            }
        });

        return view;
    }

    private void getChapterInfo(Cursor data) {
        // Reads the row after the cursor's position for right direction, or the row before it for
        // left direction. No such row marks this as the last chapter.
        if (data == null || data.getCount() <= 0)
            return;

        if (mEverGetChapterInfo)
            return;

        mEverGetChapterInfo = true;

        if (isRightDirection) {
            if (data.moveToNext()) {

                mNextChapterTitle = data.getString(data.getColumnIndexOrThrow("name"));
                mNextChapterId = data.getString(data.getColumnIndexOrThrow("chapterId"));
                data.moveToPrevious();
                mIsLastChapter = false;
            } else {
                mIsLastChapter = true;

            }
        } else {
            if (data.moveToPrevious()) {
                mNextChapterTitle = data.getString(data.getColumnIndexOrThrow("name"));
                mNextChapterId = data.getString(data.getColumnIndexOrThrow("chapterId"));
                data.moveToNext();
                mIsLastChapter = false;
            } else {
                mIsLastChapter = true;
            }
        }

    }
	
	private void startDownload(BookInfo userBookInfo) {
        // Rental books must pass the rent-status check. Free storage must reach three times the
        // file size in whole megabytes, so a 100 MB file needs 300.
        if (SystemManager.checkNetWorkState(getActivity())) {
        	try {
               if (!userBookInfo.getIsRecommend() && !BookLogic.getInstance().isBookStatusOnByRent(getActivity(), userBookInfo, true)) {
                   return;
               }
        		long storage_size = SystemManager.getInstance().getStorageAvailaleSize(1);
        		// require about three times the book size in free storage
        		long book_file_size = (Long.parseLong(userBookInfo.getFileSize()) / (1024 * 1024)) * 3;
        		if(book_file_size > storage_size) {
        			BookShelfLogic.getInstance().showOverStorageSizeDlg(getActivity());
        			return;
        		}
        	} catch (Exception e) {
        		e.printStackTrace();
        	}

            Toast.makeText(getActivity(), userBookInfo.getBook_name() + " \u958b\u59cb\u4e0b\u8f09", Toast.LENGTH_SHORT).show();
			CollectArticleLogic.getInstance().deleteBookChapterRecord(userID, userBookInfo.getBook_id());
			DownloadLogic.getInstance().startDownload(userID,
					userBookInfo.getBook_id(),
					BookLogic.getInstance().convertLogShelfType(BookLogic.BookSelfType.Book_Chapter));
        }
    }

	public void askSettingPermission() {
		// Only one dialog at a time. OK opens the write-settings screen, and onActivityResult
		// reports the result with a toast.
		if(permissionAskingDialogFragment == null) {
			permissionAskingDialogFragment = KollectDialogFragment.newInstance(KollectDialogFragment.STYLE_NO_FRAME, R.style.KollectDialog);
			permissionAskingDialogFragment.setTitle(getString(R.string.hint_open_setting_permission_for_brightness));
			permissionAskingDialogFragment.setRightButton(getString(R.string.reader_button_ok), new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					permissionAskingDialogFragment.dismiss();
			    	Intent intent2 = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS", Uri.parse("package:" + getPackageName()));
					startActivityForResult(intent2, REQUESTCODE_ASK_PERMISSION_SETTING);
					permissionAskingDialogFragment = null;
				}
			});

			permissionAskingDialogFragment.setLeftButton(getString(R.string.reader_button_no), new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					permissionAskingDialogFragment.dismiss();
					Toast.makeText(HBApplication.getAppContext(), getString(R.string.fail_open_setting_permission_for_brightness), Toast.LENGTH_LONG).show();
					permissionAskingDialogFragment = null;
				}
			});
			
			permissionAskingDialogFragment.show(getSupportFragmentManager(), "KollectDialogFragment");
		}
	}

	private void setOpenNextChapterFlag(boolean openNextChapter){
		String userId = SystemManager.getInstance().getCurrentUser();
		// Stored per user in memory under the user id plus "openNextChapter".
		KVStore.putBooleanMemory(HBApplication.getAppContext(), userId+"openNextChapter", openNextChapter);
	}

	private void setReaderOpenedType(String readerOpenedType){
		String userId = SystemManager.getInstance().getCurrentUser();
		// Stored per user in memory; callers pass "2" on open and "-1" on close.
		KVStore.putIntMemory(HBApplication.getAppContext(), userId+"readerOpenedType", Integer.parseInt(readerOpenedType));
	}

	private void setHamikoOpenedType(String chapterNo, String bookName, String hamikoTopicID){
		// Saves the chapter, book name and topic as the "hamikoOpenedType" preference for the home
		// screen to read after this reader closes.
		ArrayList<Preference> preferences = new ArrayList<>();
		Preference preference = new Preference();
		preference.name = "hamikoOpenedType";
		preference.userId = SystemManager.getInstance().getCurrentUser();
		preference.data_1 = chapterNo;
		preference.data_2 = bookName;
		preference.data_3 = hamikoTopicID;
		preferences.add(preference);

		BookDBManager.getInst().updatePreference(preferences);
	}
	
	public boolean isBookDownloaded(BookInfo userBookInfo) {
		return ((userBookInfo != null) && checkDownloadState(userBookInfo) == SeriesBookInfoFormatViewV5.FormatState.DOWNLOAD_STATE.DOWNLOADED);
	}

	private void startOpenBookByChapter(BookInfo book, String chapter_no, String chapter_name) {
		startOpenBook(book, chapter_no, chapter_name);
	}

	private void startOpenBook(final BookInfo book, final String chapter_no, final String chapter_name) {
		String userID = SystemManager.getInstance().getCurrentUser();
 		
		// Family users opening a purchased book must pass the family check. The same three-times
		// storage rule as startDownload applies.
		boolean isFamily = UserPreferencesManager.getInstance().getIsFamily(userID);
		if(book.getOrderType() == 1 && isFamily) {
			if (!PersonalLogic.getInstance().checkFamilyAvailable(getActivity())) {
				return;
			}
		}
		
			try {
				long storage_size = SystemManager.getInstance().getStorageAvailaleSize(1);
				long book_file_size = (Long.parseLong(book.getFileSize()) / (1024 * 1024)) * 3;
				
				if(book_file_size > storage_size) {
					BookShelfLogic.getInstance().showOverStorageSizeDlg(getActivity());
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		ExecutorService excutor = Executors.newSingleThreadExecutor();
		// A background task updates the category's selection count when the category is in the
		// package, for categories whose name lacks a fixed prefix.
		excutor.submit(() -> {

			String uid = SystemManager.getInstance().getCurrentUser();
			boolean isExistCategory = BookShelfLogic.getInstance().checkCategoryExistInPackage(uid, book.getBookPackageId(), book.getBook_category());
			if(isExistCategory){
				List<Pair<String, String>> filterCategoryIDObjeLST = BookDBManager.getInst().getBookCategoryIds(book.getBook_id(), book.getBookPackageId(), BookShelfLogic.isFictionPkg(book.getBookPackageId()));
				if(filterCategoryIDObjeLST != null && filterCategoryIDObjeLST.size() > 0) {
					String categorySortID = filterCategoryIDObjeLST.get(0).first;
					String categoryName = filterCategoryIDObjeLST.get(0).second;
					if (!categoryName.startsWith("\u66f8\u7c4d-")) {
						SyncDataLogic.getInstance().refreshCategorySelectedTimes(uid, book.getBookPackageId(), categorySortID);
					}
				}
			}
		});
		excutor.shutdown();
		
		BookLogic.getInstance().openBook(book.getBook_id(), chapter_no, 0, chapter_name, BookLogic.getInstance().convertLogIdToShelfType(bookLogShelfType), getActivity());
	}

	private SeriesBookInfoFormatViewV5.FormatState.DOWNLOAD_STATE checkDownloadState(BookInfo bookInfo) {
		// Completed means downloaded. Waiting with a non-zero download type, downloading and
		// extracting all count as downloading; anything else is none.
		if (bookInfo.getDownloadState() == BookDBManager.DOWNLOAD_STATE_COMPLETED) 
			return SeriesBookInfoFormatViewV5.FormatState.DOWNLOAD_STATE.DOWNLOADED;
		else if(bookInfo.getDownloadType() != 0 && bookInfo.getDownloadState() == BookDBManager.DOWNLOAD_STATE_WAIT_FOR_DOWNLOAD)
			return SeriesBookInfoFormatViewV5.FormatState.DOWNLOAD_STATE.DOWNLOADING;
		else if(bookInfo.getDownloadState() == BookDBManager.DOWNLOAD_STATE_DOWNLOADING || bookInfo.getDownloadState() == BookDBManager.DOWNLOAD_STATE_EXTRACT)
			return SeriesBookInfoFormatViewV5.FormatState.DOWNLOAD_STATE.DOWNLOADING;
		
		return SeriesBookInfoFormatViewV5.FormatState.DOWNLOAD_STATE.NONE;
	}

	
	private void turnLeftPage() {
		
		boolean isAni = UserPreferencesManager.getInstance().getPrefPageTurningAnimation();
		// Works on pager items, not pages. With right direction, item 0 is the first page, so
		// stepping back shows the first-page toast.
		int currentPage = mPreviewPager.getCurrentItem();
		if (isRightDirection && (currentPage == 0)) {
			openFirstPageMsg();
			return;
		}
		mPreviewPager.setCurrentItem(currentPage - 1, isAni);
	}

	private void turnRightPage() {
		boolean isAni = UserPreferencesManager.getInstance().getPrefPageTurningAnimation();
		
		int currentPage = mPreviewPager.getCurrentItem();
		
		// With left direction the last item is the first page, so stepping forward from it shows
		// the first-page toast.
		if (!isRightDirection && (currentPage == (mPreviewPagerAdapter.getCount() - 1))) {
			openFirstPageMsg();
			return;
		}
		mPreviewPager.setCurrentItem(currentPage + 1, isAni);
	}
	private SummaryData searchSummary(String chapterNo) {
		// Returns a copy of the summary whose chapter_no matches the text, ignoring case, or null.
		if (chapterNo == null || mSummaryData == null || mSummaryData.isEmpty())
			return null;

		for (SummaryData summaryData : mSummaryData) {
			if (summaryData.getChapter_no().equalsIgnoreCase(chapterNo)) {
				return new SummaryData(summaryData.getType(), summaryData.getChapter_no(), summaryData.getTitle(), summaryData.getContent());
			}
		}
		return null;
	}

	private SummaryData getSummary(Integer pageIndex) {
		if ((bookInfo != null) && (bookInfo.getSummary_flag() == 1) && (mSummaryData != null) && !mSummaryData.isEmpty()
				&& (pageIndex != null)) {
			// Summaries are keyed by chapter number, so the chapter found for a page is converted
			// to text.
			return searchSummary(pageIndex.toString());
		}

		return null;
	}

	@Override
	public void login() {

	}

	@Override
	public Activity getActivity(){
		return this;
	}

	@Override
	public void pageIsFinish(String bookId, String chapterNo, int pageIndex, boolean finished) {}

	private void openEndPageMsg() {}

	// rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
		// The cast to T is erased at run time, so the throwable leaves unchanged; the return type
		// only lets callers write "throw rethrow$(e)".
		throw (T) thrown;
	}

	private class DownloadThread implements Runnable {
		private int pageNo = 0;
		private String chapter = "";
		private boolean isPageStreaming = false;
		
		/**
		 * One constructor argument is a page for page streaming and a chapter number otherwise.
		 */
		public DownloadThread(int pageNo_Chapter, boolean isPageStreaming) {
			if(isPageStreaming)
				this.pageNo = pageNo_Chapter;
			else
				this.chapter = String.valueOf(pageNo_Chapter);
			this.isPageStreaming = isPageStreaming;
		}

		@Override
		public void run() {
			try {
				String uid = SystemManager.getInstance().getCurrentUser();
				// Promotional readers always stream the chapter as a trial; others stream a page
				// or a chapter.
				if(isEDM) {
					DownloadLogic.getInstance().startOnlyChapterStreamingByTrial(uid, bookID, chapter, pageNo, bookLogShelfType);
				} else {
					if(isPageStreaming) {
						DownloadLogic.getInstance().startPageStreaming(uid, bookID, pageNo, bookLogShelfType);
					} else {
						DownloadLogic.getInstance().startOnlyChapterStreaming(uid, bookID, chapter, pageNo, bookLogShelfType);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void onNotifyOpenHamikoFromMainEvent(NotifyOpenHamikoFromMainEvent event){
		// Logs the open, then adds the Hamiko fragment over the reader the first time and toggles
		// it between hidden and shown on later events.
		mHandler.post(() -> {

			HBApplication.setFirebaseLogEvent(
					getString(R.string.category_hamiko),
					getString(R.string.action_open),
					getString(R.string.label_hamiko_reader), ""
			);

			final String HAMIKO_TAG = "HamikoFragment";
			FragmentManager fm = getSupportFragmentManager();
			HamikoFragment hf = (HamikoFragment) fm.findFragmentByTag(HAMIKO_TAG);
			if(hf == null){

				hf = HamikoFragment.newInstance(true, event.getKeyword());
				fm.beginTransaction().add(R.id.ppdf_main_container, hf, HAMIKO_TAG).commit();
			} else {
				if(hf.isHidden())
					fm.beginTransaction().show(hf).commit();
				else
					fm.beginTransaction().hide(hf).commit();
			}
		});
	}

	public void closeReaderAndOpenHomeFeatures(String chapterNo, String bookName, String hamikoTopicID) {
		// Stores the Hamiko request and closes the reader on the UI thread.
		mHandler.post(() -> {
			setHamikoOpenedType(chapterNo, bookName, hamikoTopicID);
			finish();
		});
	}
}
