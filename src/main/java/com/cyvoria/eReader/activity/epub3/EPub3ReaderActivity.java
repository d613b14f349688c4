/*
 * Hosts the reading screen for an EPUB3 book whose content may still be arriving as streamed
 * downloads, switching between a loading overlay and the render view as chapters and pages land.
 * onCreate reads the launch extras and wires the header controls. initView then loads book info
 * and the chapter and page maps, hands them to EPub3RenderView, and starts streaming through
 * DownloadLogic. Download callbacks, render-view callbacks and gestures feed one Handler whose
 * message codes do the UI work, while mNowChapter and mNowPage record what the screen is waiting
 * for so that finished downloads can be matched to it. initHandler has to run before initStreaming
 * and initReader, because both post through mHandler.
 */
package com.cyvoria.eReader.activity.epub3;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvoria.eReader.BaseReaderActivity;
import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.OnFragmentAction;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.actionbar.QuickAction;
import com.cyvoria.eReader.activity.WebLoginActivity;
import com.cyvoria.eReader.book.data.BookInfo;
import com.cyvoria.eReader.book.data.MyDocumentData;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.business.logic.DownloadLogic;
import com.cyvoria.eReader.data.BookChapterItem;
import com.cyvoria.eReader.data.BookPageItem;
import com.cyvoria.eReader.db.book.data.BookDrawLine;
import com.cyvoria.eReader.db.book.table.BookDrawLineTable;
import com.cyvoria.eReader.downloader.streaming.DownloadTaskProgressEvent;
import com.cyvoria.eReader.fragment.personal.MyDocumentDrawlineFragment;
import com.cyvoria.eReader.fragment.personal.MyDocumentNoteFragment;
import com.cyvoria.eReader.fragment.reader.ReaderQuickMenuFragment;
import com.cyvoria.eReader.manager.BookLogManager;
import com.cyvoria.eReader.manager.BookManager;
import com.cyvoria.eReader.manager.CommunicationsManager;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.communication.RequestEvent;
import com.cyvoria.eReader.manager.communication.RequestType;
import com.cyvoria.eReader.manager.communication.ResultCodeReciver;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.util.events.BusProvider;
import com.cyvoria.eReader.viewer.newepub.SelectionObj;
import com.cyvoria.eReader.view.CustomAlertDialogBuilder;
import com.cyvoria.eReader.view.MyDocumentDrawlineDialog;
import com.cyvoria.eReader.view.QuickPopupView;
import com.cyvoria.eReader.view.QuickPopupViewC;
import com.cyvoria.eReader.view.ReaderAlertView;
import com.cyvoria.eReader.view.ReaderEndPageView;
import com.cyvoria.eReader.view.ReaderHeaderView;
import com.cyvoria.eReader.view.ReaderQuickMenuView;
import com.cyvoria.eReader.view.ReaderQuickToolBar;
import com.cyvoria.eReader.view.ReaderSettingView;
import com.cyvoria.eReader.view.ReaderStatisticView;
import com.cyvoria.eReader.view.ScrollToolView;
import com.cyvoria.eReader.view.TurnPageAlertView;
import com.cyvoria.eReader.viewer.BookEnumType;
import com.cyvoria.eReader.viewer.ReaderSeekBarActionView;
import com.cyvoria.eReader.viewer.epub3.EPub3RenderView;
import com.cyvoria.eReader.viewer.epub3.EPub3Structure;
import com.cyvoria.eReader.viewer.epub3.Epub3GestureFilter;
import com.cyvoria.eReader.viewer.ppdf.ReaderLoadingView;
import com.cyvoria.eReader.viewer.view.ChapterGalleryAdapter;
import com.cyvoria.eReader.viewer.view.ImageViewerActionBar;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Besides extending the reader base class, it is the OnFragmentAction host for fragments placed in
 * popLayout, the cursor-loader callback that feeds the chapter gallery, and the click listener for
 * items in that gallery.
 */
public class EPub3ReaderActivity extends BaseReaderActivity implements OnFragmentAction,
		LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener {
	private static final String LOGTAG = EPub3ReaderActivity.class.getSimpleName();

	public final static String ADD_CONTENT_TAG = "quick_tool_frame";
	/**
	 * Intent extra keys. onCreate reads bookid, chapter and pageNo through the same literal
	 * strings rather than through these constants, so a changed value here has to be matched
	 * there; the other extras it reads use literal keys with no constant at all.
	 */
	public static final String EXTRAS_BOOKID_STRING = "bookid";
	public final static String EXTRAS_CHAPTER_INT = "chapter";
	public final static String EXTRAS_PAGENO = "pageNo";
	public final static String EXTRAS_BOOKTYPE_INT = "booktype";
	public static final String EXTRAS_BOOK_IS_RECOMMEND = "isRecommenBook";
	public static final String EXTRAS_BOOK_IS_ARTICLE = "isClassical";
	public static final String EXTRAS_BOOK_IS_CATALOG = "isCatalog";
	public static final String EXTRAS_BOOK_WORKPATH_STRING = "workingDir";

	public static final String EXTRAS_BOOK_SHELF_TYPE = "BookLogShelfType";// int

	/**
	 * Id of the one loader this activity runs; initLoader, onCreateLoader, onLoadFinished and
	 * onLoaderReset all compare against it, so any further loader needs a distinct id.
	 */
	private static final int LOADER_ID_GET_CHAPTER = 10;

	/**
	 * Message codes handled by mHandler in initHandler. Only their distinctness matters: the
	 * handler switches on what and reads obj, and every sender passes zero for both int arguments.
	 */
	private static final int ONCREATE_MESSAGE = 0;
	private static final int ONCHANGE_PAGE = 2;
	private static final int ONINIT_DATA_RENDER = 3;
	private static final int ERROR_MESSAGE = 1;
	private static final int CREATE_CHAPTER_IMG = 4;
	private static final int SHOW_ERROR_MESSAGE = 5;
	private static final int SET_DOWNLOAD_PROGESS = 6;
	private static final int TOGGLE_MENU = 7;
	private static final int CLOSE_TOOL_BAR = 8;

	protected static QuickAction settingQuickAction;

	ImageViewerActionBar actionBarEx;
	AnimationDrawable animDrawable;
	Dialog customButton;
	private ImageView btnBack, btnPublics, btnReport, btnSetting, btnPrevChapter, btnNextChapter, btnMenu;
	/**
	 * QuickMenu
	 */
	ReaderQuickMenuFragment mQuickMenuFragment;
	private EPub3RenderView eRenderView;
	private RelativeLayout mEReaderLayout;
	private ReaderEndPageView mReaderEndPageView;
	private TextView mPageTextView;
	private String mBookId;
	private String mBookName;
	private String mChapter;
	private int mPageNo;
	private boolean isMonthly;
	private String mPackageId;
	private int mOrderType;
	private String isbn;
	/**
	 * Ticket ids returned by BookLogic when mNotifyBtnClick sends a track or untrack request. The
	 * two broadcast receivers act only on a notification whose ticket equals the stored one; both
	 * stay zero until a request has been sent.
	 */
	private long orderTicket, deleteTicket;

	String mWorkingDirectory;
	EPub3Structure mEpub3;
	/**
	 * Page and chapter maps keyed by string, filled by initChapterData and handed to the render
	 * view, first in initView and again after the book metadata has downloaded.
	 */
	Map<String, BookPageItem> mPageList;

	Map<String, BookChapterItem> mChapterList;
	/**
	 * HeaderBar
	 */
	private ReaderHeaderView mReaderHeaderBar;
	private SeekBar mSeek;
	private ImageView mToolBtn;
	/**
	 * setting panel
	 */
	QuickPopupViewC popoutSettingView, popoutReportView;
	private ReaderSettingView mReaderSettingView;
	protected ReaderLoadingView loadingView, progressView;
	private View mReaderAlertView;
	private View mTurnPageAlertView;
	private ReaderStatisticView mReaderStatisticView;
	Dialog showJoinRentDialog;
	// import book
	private boolean isImportBook;
	/**
	 * Created in initHandler and null before then; closeReaderLoading, downloadingProgress,
	 * initReader, sendActivityMessage and the error-dialog helpers all post through it.
	 */
	private Handler mHandler;
	ChapterGalleryAdapter mGalleryAdapter;
	protected ReaderQuickToolBar quickBottomToolBar;
	protected ScrollToolView scrollToolView;
	protected FrameLayout popLayout;
	protected DownloadLogic.DownloadingListener streamingListener;
	private ResultCodeReciver rcr;
	private BookInfo mBookInfo;
	/**
	 * Becomes true once bookMetaIsFinish reports that the metadata is present; checkMetaDownload
	 * queries only while it is false, so it never returns to false.
	 */
	protected boolean isMetaReady;
	/**
	 * Millisecond timestamps kept as strings: mStartReadTime comes from startReadLog and
	 * mReadChapterTime from crateReadChapterLog. endLogChapter uses the chapter time as the log
	 * start and falls back to mStartReadTime when the chapter time is null or empty.
	 */
	private String mStartReadTime, mReadChapterTime;
	/**
	 * Counts onPageChange calls since the last crateReadChapterLog and is written as the page hit
	 * of the chapter log.
	 */
	private int mChapterPageHit;
	private boolean mIsEDMBook = false;
	private boolean isShowAlert = false;
	/**
	 * Chapter whose streaming initStreaming started while metadata was missing. ONCREATE_MESSAGE
	 * compares it with mNowChapter so that the same chapter is not requested a second time; zero
	 * means no chapter was started there.
	 */
	private int mNowChapterStreaming = 0;
	/**
	 * Chapter the screen is showing or waiting to download. changeChapte and the streaming
	 * branches set it before a download starts, so onDownloadFinish and onDownloadError can tell
	 * whether a finished or failed chapter is the awaited one.
	 */
	private int mNowChapter = 0;
	private int mTotalPage = 0;
	/**
	 * Page number the screen shows or waits for. changePageIndex sets it when it starts page
	 * streaming, so onDownloadFinish can also match a finished download by page, and onPageChange
	 * overwrites it after every turn.
	 */
	private int mNowPage = 0;
	private Dialog showEndOfPageDialog;

	/**
	 * Popup Menu
	 */
	private QuickAction pageQuickAction;

	Map<String, ImageView> mDrawLineNotViewMap = new HashMap<String, ImageView>();
	boolean mIsClassicalDocument = false; // 國學文章
	boolean mIsCatalog = false; // 檢視目錄
	private boolean mTrialBook = false; // 是否試閱
	private boolean mRecommendBook = false; // 編輯推薦
	private boolean mRecommendReadAll = false; // 編輯推薦試閱完整作品
	private int mBookLogShelfType;
	/**
	 * Page index held back when the awaited download finishes before ONCREATE_MESSAGE has run;
	 * that message swipes to it for ordinary books and resets it to zero. Zero therefore means
	 * nothing is queued, so index zero itself cannot be queued.
	 */
	private int isWaitChangePage = 0;
	/**
	 * isInitReader makes initReader schedule ONCREATE_MESSAGE at most once. isInitReaderFinish
	 * turns true inside that message and decides whether a finished download swipes at once or is
	 * queued in isWaitChangePage.
	 */
	private boolean isInitReader = false;
	private boolean isInitReaderFinish = false; // init swipe reader

	boolean isShowDialog = false;
	/**
	 * True from the moment closeActionBar starts hiding the chapter gallery until 200 ms after its
	 * animation ends. onItemClick and closeActionBar ignore input while it is set, so one tap
	 * cannot start a second close or page jump.
	 */
	boolean actionBarExCloseing = false;
	/**
	 * Set by initEpub when the package direction is rtl. It selects the mirrored bookmark
	 * drawables, is passed to the alert views, and is negated to give the catalog loader's order
	 * flag.
	 */
	private boolean mIsReverse = false;
	/**
	 * Reported to ScrollToolView through filterOnTouch; nothing in this class changes it from
	 * false.
	 */
	protected boolean filterViewPagerOnTouch = false;

	/**
	 * Registered in onStart and unregistered in onStop, so untrack results that arrive while the
	 * activity is stopped are not seen here. The extras carry the result enum under event and the
	 * request ticket under ticket. On success a toast names the book and checkOrderBook refreshes
	 * the publish button's selected state.
	 */
	private BroadcastReceiver deleteReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			RequestEvent.DeleteOrderBookNotification event = (RequestEvent.DeleteOrderBookNotification) intent
					.getExtras().getSerializable("event");
			long ticket = intent.getExtras().getLong("ticket");

			if (deleteTicket == ticket) {
				switch (event) {
				case SUCCEED:
					String text = "已將\"" + mBookName + "\"取消追蹤";
					Toast.makeText(EPub3ReaderActivity.this, text, Toast.LENGTH_SHORT).show();
					checkOrderBook();
					break;
				case ERROR:
					showDeleteBookOrderFail();
					break;
				default:
					break;
				}
			}
		}
	};

	/**
	 * Shown when an untrack request fails; back and outside touches do not close it, only the OK
	 * button does.
	 */
	protected void showDeleteBookOrderFail() {
		AlertDialog.Builder mDialog = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialog));
		mDialog.setCancelable(false);
		mDialog.setMessage("取消新刊追蹤失敗");
		mDialog.setPositiveButton(getString(R.string.reader_button_ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		mDialog.show();
	}

	protected void showOrderBookOrderFail() {
		AlertDialog.Builder mDialog = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialog));
		mDialog.setCancelable(false);
		mDialog.setMessage("加入新刊追蹤失敗");
		mDialog.setPositiveButton(getString(R.string.reader_button_ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		mDialog.show();
	}

	/**
	 * Mirror of deleteReceiver for track requests, matched against orderTicket. Success also ends
	 * in checkOrderBook so the button shows the new state.
	 */
	private BroadcastReceiver orderReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			RequestEvent.OrderBookNotification event = (RequestEvent.OrderBookNotification) intent.getExtras()
					.getSerializable("event");
			long ticket = intent.getExtras().getLong("ticket");

			if (orderTicket == ticket) {
				switch (event) {
				case SUCCEED:
					String text = "已將\"" + mBookName + "\"加入追蹤";
					Toast.makeText(EPub3ReaderActivity.this, text, Toast.LENGTH_SHORT).show();
					checkOrderBook();
					break;
				case ERROR:
					showOrderBookOrderFail();
					break;
				default:
					break;
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.epub3_reader_layout);

		// getExtras is dereferenced without a check, so the launching intent has to carry extras.
		Bundle bundle = this.getIntent().getExtras();
		mBookName = bundle.getString("bookname");
		mBookId = bundle.getString("bookid");

		// mChapter stays a string. The classical, catalog and EDM paths parse it with
		// Integer.valueOf, so for those books it must hold a decimal chapter number.
		this.mChapter = bundle.getString("chapter");
		this.mPageNo = bundle.getInt("pageNo");
		this.mTrialBook = bundle.getBoolean("isTrial");
		this.mIsEDMBook = bundle.getBoolean("isEDM");
		this.isImportBook = bundle.getBoolean("isImportBook", false);
		this.mRecommendBook = bundle.getBoolean(EXTRAS_BOOK_IS_RECOMMEND);
		this.mPackageId = bundle.getString("package");
		this.mOrderType = bundle.getInt("OrderType");
		this.isbn = bundle.getString("bookISBN");
		this.mIsClassicalDocument = bundle.getBoolean(EXTRAS_BOOK_IS_ARTICLE);
		this.mIsCatalog = bundle.getBoolean(EXTRAS_BOOK_IS_CATALOG);
		this.mBookLogShelfType = bundle.getInt(EXTRAS_BOOK_SHELF_TYPE);

		this.mEReaderLayout = (RelativeLayout) this.findViewById(R.id.epub_reader_layout);

		this.eRenderView = (EPub3RenderView) this.findViewById(R.id.epub_reader_layout_renderview);

		this.mPageTextView = (TextView) this.findViewById(R.id.epub_pagetext);

		mToolBtn = (ImageView) this.findViewById(R.id.epub3_tool_btn);
		actionBarEx = (ImageViewerActionBar) this.findViewById(R.id.epub3_book_actionbarex);
		popLayout = (FrameLayout) this.findViewById(R.id.popLayout);

		scrollToolView = (ScrollToolView) this.findViewById(R.id.scroll_tool_view);
		quickBottomToolBar = new ReaderQuickToolBar(this);
		scrollToolView.setBottomToolView(quickBottomToolBar);

		mReaderHeaderBar = (ReaderHeaderView) this.findViewById(R.id.reader_actionbar);
		mSeek = (SeekBar) mReaderHeaderBar.findViewById(R.id.reader_actionbar_seeker);
		mReaderHeaderBar.findViewById(R.id.reader_actionbar_layout_seek).setVisibility(View.GONE);
		btnMenu = (ImageView) mReaderHeaderBar.findViewById(R.id.reader_actionbar_menu);
		btnBack = (ImageView) mReaderHeaderBar.findViewById(R.id.reader_actionbar_back);
		btnPublics = (ImageView) mReaderHeaderBar.findViewById(R.id.reader_actionbar_publish);
		btnReport = (ImageView) mReaderHeaderBar.findViewById(R.id.reader_actionbar_report);
		btnSetting = (ImageView) mReaderHeaderBar.findViewById(R.id.reader_actionbar_setting);
		btnPrevChapter = (ImageView) mReaderHeaderBar.findViewById(R.id.reader_action_prevchapter);
		btnNextChapter = (ImageView) mReaderHeaderBar.findViewById(R.id.reader_action_nextchapter);
		mSeek.setOnSeekBarChangeListener(mSeekBarChangeListener);
		mToolBtn.setOnClickListener(mToolImgBtnClick);
		btnBack.setOnClickListener(mBackImgBtnClick);
		btnPublics.setOnClickListener(mNotifyBtnClick);
		btnReport.setOnClickListener(mReportBtnClick);
		btnSetting.setOnClickListener(mSettingBtnClick);
		btnMenu.setOnClickListener(mMenuBtnClick);
		btnPrevChapter.setOnClickListener(mPrevChapterBtnClick);
		btnNextChapter.setOnClickListener(mNextChapterBtnClick);

		// The overlay is built first because initView may call ShowLoading, which does nothing
		// while loadingView is null.
		initReaderLoading();
		initView();
	}

	/**
	 * Every exit that goes through finish, including the back button, the end-of-book dialog and
	 * the loading overlay's back action, saves the last document log first.
	 */
	@Override
	public void finish() {
		BookLogManager.getInstance().saveLastMyDocLog();
		super.finish();
	}

	/**
	 * Loads book info and the maps and prepares the render view. It then either opens the book at
	 * once when metadata is ready, or shows loading and waits for the download callbacks to call
	 * initReader.
	 */
	protected void initView() {
		this.mBookInfo = BookLogic.getInstance().getBookInfo(SystemManager.getInstance().getCurrentUser(), mBookId);
		if (this.mBookInfo != null) {
			// An order type of 1 marks a monthly book, which changes what the publish button does
			// in mNotifyBtnClick.
			isMonthly = mBookInfo.getOrderType() == 1 ? true : false;
			BookLogic.ReaderBuyOrTruckStatus status = BookLogic.getInstance().getReaderBuyOrTruckStatus(mBookInfo);
			this.mReaderHeaderBar.setReaderBuyOrTruckStatus(status);
			this.mReaderHeaderBar.setIsImportBook(isImportBook);
		}
		// Recommended reading is limited to trial pages only when BookLogic returns a non-empty
		// list of allowed pages. With no such list, mRecommendReadAll stays false and the book
		// reads without page checks.
		if (this.mRecommendBook) {
			ArrayList<Integer> trialPagesList = BookLogic.getInstance().getBookLimitationCanReadListByPage(mBookId);
			if (trialPagesList != null && trialPagesList.size() > 0) {
				this.mRecommendReadAll = mRecommendBook;
			}
		}
		if (mIsClassicalDocument) {
			this.mReaderHeaderBar.isClassicalDocument();
		}

		// The maps must be loaded before eRenderView.initView, which receives them.
		initChapterData(mBookId);
		this.eRenderView.initView(this, readerListener, gestureListener, mBookId, mTrialBook, mIsClassicalDocument,
				getBookExtractDirPath(mBookId, mTrialBook), this.mRecommendReadAll, mChapterList, mPageList, mIsEDMBook,
				isImportBook);
		initQuickToolBar();
		// initHandler has to come before checkMetaDownload, initStreaming and initReader:
		// initStreaming can call ShowLoading, which starts the progress ticker on mHandler, and
		// initReader posts on it.
		initHandler();
		checkMetaDownload();
		initStreaming();
		// Without metadata, initReader runs later from onDownloadFinish, and initEpub runs from
		// ONINIT_DATA_RENDER once the metadata chapter arrives.
		if (isMetaReady) {
			initEpub();
			initReader();
		} else {
			ShowLoading();
		}

		rcr = new ResultCodeReciver(this);
		rcr.registerReceiver();
		checkOrderBook();
	}

	/**
	 * Child to override，you can use local data or server data.
	 * 
	 * @param bookId
	 */
	protected void initChapterData(String bookId) {
		// Called from initView, from ONINIT_DATA_RENDER and from initStreaming, so the maps are
		// read again once the metadata has downloaded.
		setChapterList(getBookChapterInfo(bookId));
		setPageList(getBookPageList(bookId));
	}

	/**
	 * Child to override，you can assign the value
	 * 
	 * @param list
	 */
	protected void setChapterList(Map<String, BookChapterItem> list) {
		mChapterList = list;
	}

	/**
	 * Child to override，you can assign the value
	 * 
	 * @param list
	 */
	protected void setPageList(Map<String, BookPageItem> list) {
		mPageList = list;
	}

	/**
	 * Replaces any previous overlay before adding a new one, so repeated calls do not stack views.
	 * The local isMetaReady shadows the field and asks DownloadLogic directly, and the overlay is
	 * put in its init state only when metadata already exists. Its listener finishes the activity
	 * on back. On a failure or timeout it resets progress to zero and restarts streaming of
	 * mNowChapter.
	 */
	public void initReaderLoading() {
		boolean isMetaReady = bookMetaIsFinish(mBookId);
		popLayout.removeView(this.loadingView);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT);
		this.loadingView = new ReaderLoadingView(this);
		this.loadingView.setReaderLoadingBgStyle(ReaderLoadingView.ReaderLoadingViewBgStyle.WHITE);
		popLayout.addView(this.loadingView, params);
		if (isMetaReady) {
			showLoadingView(loadingView, ReaderLoadingView.ReaderLoadingViewStatus.DISPLAY_INIT);
		}
		this.loadingView.setReaderLoadingViewListener(new ReaderLoadingView.ReaderLoadingViewListener() {
			@Override
			public void press(ReaderLoadingView.ReaderLoadingViewType type) {
				switch (type) {
				case PRESS_BACK:
					finish();
					break;
				// Retry path, using the same three-way choice as changeChapte: EDM books use the
				// trial chapter stream, classical and catalog books the chapter-only stream, and
				// all others the full chapter stream. The overlay then shows loading again and
				// restarts its ticker.
				case PRESS_FAIL:
				case PRESS_TIMEOUT:
					if (loadingView != null) {
						loadingView.setProgress(0);
					}
					if (mIsEDMBook) {
						DownloadLogic.getInstance().startOnlyChapterStreamingByTrial(
								SystemManager.getInstance().getCurrentUser(), mBookId, mNowChapter, mBookLogShelfType);
					} else if (mIsClassicalDocument || mIsCatalog) {
						DownloadLogic.getInstance().startOnlyChapterStreaming(
								SystemManager.getInstance().getCurrentUser(), mBookId, mNowChapter, mBookLogShelfType);
					} else {
						Log.d(LOGTAG, "startChapterStreaming mChapter: " + mChapter);
						DownloadLogic.getInstance().startChapterStreaming(
								SystemManager.getInstance().getCurrentUser(), mBookId, mNowChapter, mBookLogShelfType);
					}
					showLoadingView(loadingView, ReaderLoadingView.ReaderLoadingViewStatus.DISPLAY_LOADING);
					break;
				default:
					break;
				}
			}
		});
	}

	/**
	 * The removal is posted, so it happens after the current message finishes. Setting loadingView
	 * to null turns later ShowLoading calls and SET_DOWNLOAD_PROGESS messages into no-ops.
	 */
	public void closeReaderLoading() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				popLayout.removeView(loadingView);
				loadingView = null;
			}
		});
	}

	/**
	 * Does nothing when the overlay is already gone. A timeout shows the timed-out state and every
	 * other error type the generic failure state; the failure and timeout buttons lead to the
	 * retry path in initReaderLoading.
	 */
	private void openLoadingError(DownloadLogic.DownloadErrorType type) {
		if (this.loadingView != null) {
			final DownloadLogic.DownloadErrorType errorType = type;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ReaderLoadingView.ReaderLoadingViewStatus status;
					if (errorType == DownloadLogic.DownloadErrorType.DOWNLOAD_TIMEOUT) {
						status = ReaderLoadingView.ReaderLoadingViewStatus.DISPLAY_TIMED_OUT;
					} else {
						status = ReaderLoadingView.ReaderLoadingViewStatus.DISPLAY_FAIL;
					}
					showLoadingView(loadingView, status);
				}
			});
		}
	}

	/**
	 * Queries only while the flag is false, so once the metadata has been seen it is not checked
	 * again.
	 */
	public void checkMetaDownload() {
		if (!isMetaReady) {
			isMetaReady = bookMetaIsFinish(mBookId);
		}
	}

	/**
	 * Only the loading status makes the view the current progressView and starts the simulated
	 * ticker; other statuses just change what the view displays.
	 */
	private void showLoadingView(ReaderLoadingView loadingv, ReaderLoadingView.ReaderLoadingViewStatus status) {
		if (loadingv != null) {
			loadingv.setReaderLoadingStatus(status);
			if (status == ReaderLoadingView.ReaderLoadingViewStatus.DISPLAY_LOADING) {
				progressView = loadingv;
				downloadingProgress(loadingv);
			}
		}
	}

	/**
	 * Simulated progress: every 150 ms the bar rises by one until it reaches 20, so from zero it
	 * takes 20 ticks, about three seconds. The loop stops as soon as another view becomes
	 * progressView or the value reaches 20. Real download events in downloadProgressChanged can
	 * then push the bar higher, since they only ever raise it.
	 */
	private void downloadingProgress(final ReaderLoadingView loadingv) {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (loadingv != null) {
					int progress = loadingv.getProgress() + 1;
					if (progress <= 20) {
						loadingv.setProgress(progress);
					}
					if (progressView == loadingv && loadingv.getProgress() < 20) {
						downloadingProgress(loadingv);
					}
				}
			}
		}, 150L);
	}

	/**
	 * UI work triggered from download and render callbacks goes through this handler. It is
	 * created during onCreate, so its messages run on the main thread in the order they were sent.
	 */
	@SuppressLint("HandlerLeak")
	private void initHandler() {
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {

				// First display of the book, scheduled once by initReader. It builds the chapter
				// preview and the gallery, starts the read-time logs, marks initialization
				// finished, and then opens the requested chapter or page.
				case ONCREATE_MESSAGE:
					// Any exception below, including a chapter string that is not a number, lands
					// in the catch and opens the chapter error dialog.
					try {
						eRenderView.initPreview(Integer.valueOf(mChapter));
						initGalleryAdapter();
						startReadLog();
						crateReadChapterLog();
						isInitReaderFinish = true;
						// Classical, catalog and EDM books open by chapter number; every other
						// book opens by page.
						if ((mIsClassicalDocument || mIsCatalog || mIsEDMBook)) {
							BookShelfLogic.getInstance().updateChapterDownloadedRecommendId(mBookId, mChapter);
							if (isChapterDownloaded(mBookId, Integer.valueOf(mChapter))) {
								Log.d(LOGTAG, "2...changeChapte");
								changeChapte(Integer.valueOf(mChapter));
							} else {
								mNowChapter = Integer.valueOf(mChapter);
								// The request is skipped when initStreaming already started this
								// chapter before the metadata arrived.
								if (mNowChapterStreaming != mNowChapter) {
									Log.d(LOGTAG, "4.startOnlyChapterStreaming mChapter: " + mChapter);
									if (mIsEDMBook) {
										DownloadLogic.getInstance().startOnlyChapterStreamingByTrial(
												SystemManager.getInstance().getCurrentUser(), mBookId, mNowChapter,
												mBookLogShelfType);
									} else {
										DownloadLogic.getInstance().startOnlyChapterStreaming(
												SystemManager.getInstance().getCurrentUser(), mBookId, mNowChapter,
												mBookLogShelfType);
									}
									ShowLoading();
								}
							}

						} else {
							// Recommended trial reading: resume the last or requested page if it
							// is readable; otherwise find the first readable page from page 1 and
							// stream its chapter if it is not yet downloaded.
							if (mRecommendReadAll) {
								int mReadPage = BookLogic.getInstance().getLastReadPage(mBookId);
								// A positive pageNo extra overrides the saved last-read page.
								if (mPageNo > 0) {
									mReadPage = mPageNo;
								}
								int pageindex = eRenderView.getPageIndex(mReadPage);
								if (BookLogic.getInstance().checkTrialBookPage(mBookId, mReadPage)) {
									Log.d(LOGTAG, "1.mRecommendReadAll pageindex: " + pageindex);
									changePageIndex(pageindex, false);
								} else {
									// Example: if pages 1 and 2 fail the trial check and page 3
									// passes and has a page index, pg is 3 and the reader moves to
									// its index. pg is -1 when the book has no trial page data,
									// and then the reader does not move.
									int pg = getIsTrialPage(1);
									if (pg >= 0) {
										int ccchapter = eRenderView.getChapterByPageIndex(eRenderView
												.getPageIndex(pg));
										if (!isChapterDownloaded(mBookId, ccchapter)) {
											mNowChapter = ccchapter;
											if (mNowChapterStreaming != mNowChapter) {
												Log.d(LOGTAG, "5.startOnlyChapterStreaming mChapter: " + mChapter);
												DownloadLogic.getInstance().startOnlyChapterStreaming(
														SystemManager.getInstance().getCurrentUser(), mBookId,
														mNowChapter, mBookLogShelfType);
												ShowLoading();
											}
										} else {
											changePageIndex(eRenderView.getPageIndex(pg), false);
										}
									}
									Log.d(LOGTAG, "2.mRecommendReadAll pageindex: " + eRenderView.getPageIndex(pg)
											+ ",pg:" + pg);
								}
							} else {
								// Ordinary books: apply a page that finished downloading before
								// this message ran.
								if (isWaitChangePage > 0) {
									changePageIndex(isWaitChangePage, false);
									isWaitChangePage = 0;
								}
							}
						}

						// The loader starts after initGalleryAdapter, so onLoadFinished has an
						// adapter to swap the cursor into.
						initLoader();

						Log.d("", "mNowChapter: " + mNowChapter);
						// Aligns the gallery's highlighted item with the mNowChapter decided
						// above.
						SpinnerAdapter spinnerAdapter = actionBarEx.getChapterBrowser().getAdapter();
						if (spinnerAdapter instanceof ChapterGalleryAdapter) {
							ChapterGalleryAdapter adapter = (ChapterGalleryAdapter) spinnerAdapter;
							adapter.setChapter(mNowChapter);
							adapter.notifyDataSetChanged();

							int index = adapter.getSelected();
							actionBarEx.getChapterBrowser().setSelection(index);
						}
					} catch (Exception e) {
						e.printStackTrace();
						openBookChapterError();
					}
					break;
				// obj carries a page index, not a page number. After the swipe, the current
				// chapter's hidden page is loaded as well.
				case ONCHANGE_PAGE:
					int page = (Integer) msg.obj;
					changePageIndex(page, false);
					eRenderView.loadHiddenURL(mNowChapter);
					break;
				// Sent when chapter 0, the metadata, finishes downloading: parse the package if
				// initView could not yet, read the maps again and hand them to the render view.
				case ONINIT_DATA_RENDER:
					checkMetaDownload();
					if (mEpub3 == null) {
						initEpub();
					}
					initChapterData(mBookId);
					eRenderView.initData(mChapterList, mPageList);
					eRenderView.setBookMarkImg();
					break;
				// A non-null obj is a DownloadErrorType from onDownloadError and puts the overlay
				// in an error state. A null obj comes from onOpenBookError: the current chapter's
				// files are removed and the chapter is streamed again.
				case ERROR_MESSAGE:
					Log.d(LOGTAG, "ERROR_MESSAGE....");
					if (msg.obj != null) {
						DownloadLogic.DownloadErrorType type = (DownloadLogic.DownloadErrorType) msg.obj;
						openLoadingError(type);
					} else {
						DownloadLogic.getInstance().removeChapter(mBookId, eRenderView.getCurrentChapter());
						DownloadLogic.getInstance().startChapterStreaming(SystemManager.getInstance().getCurrentUser(),
								mBookId, eRenderView.getCurrentChapter(), mBookLogShelfType);
						ShowLoading();
					}
					break;
				// A chapter other than the awaited one finished after initialization; loading it
				// hidden prepares it before the reader reaches it.
				case CREATE_CHAPTER_IMG:
					int chapter = (Integer) msg.obj;
					eRenderView.loadHiddenURL(chapter);
					break;
				// onDownloadFinish sends 100 here for any chapter other than 0; it has no effect
				// once the overlay is closed.
				case SET_DOWNLOAD_PROGESS:
					int progess = (Integer) msg.obj;
					if (loadingView != null) {
						loadingView.setProgress(progess);
					}
					break;
				case SHOW_ERROR_MESSAGE:
					openBookErrorMsg();
					break;
				// In recommended trial reading, taps count only while the preview pager reports a
				// current page. Each tap then does exactly one thing, in priority order: close the
				// report popup, else the settings popup, else the bottom toolbar, else toggle the
				// header.
				case TOGGLE_MENU:
					if (mRecommendReadAll && eRenderView.getPreViewCurrentPage() != -1 || !mRecommendReadAll) {
						if ((popoutReportView != null && popoutReportView.isShowing())) {
							popoutReportView.dismiss();
						} else if ((popoutSettingView != null && popoutSettingView.isShowing())) {
							popoutSettingView.dismiss();
						} else {
							if (scrollToolView.isToolBarShown()) {
								scrollToolView.hideBottomToolBar();
							} else {
								toggleMenu();
							}
						}
					}
					break;
				case CLOSE_TOOL_BAR:
					closeHeaderToolBar();
					break;
				}
			}
		};
	}

	/**
	 * restartLoader discards any earlier catalog cursor and queries again, so calling it more than
	 * once is harmless.
	 */
	private void initLoader() {
		// load the chapter catalog for the gallery
		getSupportLoaderManager().restartLoader(LOADER_ID_GET_CHAPTER, null, this);
	}

	/**
	 * The adapter starts without a cursor and is filled by onLoadFinished. A swipe up on the
	 * gallery closes it with layout 0, which uses the slide-out animation.
	 */
	private void initGalleryAdapter() {
		mGalleryAdapter = new ChapterGalleryAdapter(this, null, 2, 0, eRenderView.getRootDir(),
				getBookExtractDirPath(mBookId, mTrialBook));
		this.actionBarEx.setAdapter(mGalleryAdapter, new ImageViewerActionBar.GalleryListener() {

			@Override
			public void onSwipeUp() {
				closeActionBar(0);
			}
		});
		this.actionBarEx.getChapterBrowser().setOnItemClickListener(this);
	}

	/**
	 * Parses the book package from the extracted directory and reads its page direction. The key
	 * argument is taken from the device's android_id secure setting, with a fixed string used when
	 * that setting is null.
	 */
	protected void initEpub() {
		mWorkingDirectory = this.getBookExtractDirPath(mBookId, false);
		String aesKey = Settings.Secure.getString(getContentResolver(), "android_id");
		if (aesKey == null) {
			aesKey = "AES_KEY_PLACEHOLDER";
		}
		mEpub3 = new EPub3Structure(mWorkingDirectory, aesKey, BookEnumType.EncryptType.UNENCRPT);
		if (!mEpub3.parse()) {
			this.openBookErrorMsg();
		}
		// Only the exact string rtl counts as reversed; any other direction value, upper case
		// included, leaves mIsReverse false.
		this.mIsReverse = mEpub3.getmDirection().equals("rtl") ? true : false;
	}

	/**
	 * Connects the scroll tool view and the bottom quick toolbar to this activity. Showing the
	 * bottom bar refreshes its bookmark state and hides the header with its popups, so the two
	 * tool surfaces are not open together. Classical documents get the bookmark and catalog
	 * buttons disabled.
	 */
	private void initQuickToolBar() {
		scrollToolView.setListener(new ScrollToolView.ScrollToolViewListener() {

			@Override
			public boolean isOnBottomSide() {
				// Any exception from the render view is swallowed and reported as not being at the
				// bottom.
				boolean isOnBottom = false;
				try {
					Log.d(LOGTAG,
							"isOnBottomSide()...." + eRenderView.isScrollView() + ", isOnBottomSide: "
									+ eRenderView.isOnBottomSide());
					isOnBottom = eRenderView.isOnBottomSide();
				} catch (Exception e) {
				}
				return isOnBottom;
			}

			@Override
			public boolean filterOnTouch() {
				return filterViewPagerOnTouch;
			}

			@Override
			public void isToolBarVisibile(boolean isVisibile) {
				if (isVisibile) {
					quickBottomToolBar.setBookMarkOn(checkBookmark());
					if (mReaderHeaderBar.isShown()) {
						if ((popoutReportView != null && popoutReportView.isShowing())) {
							popoutReportView.dismiss();
						}
						if ((popoutSettingView != null && popoutSettingView.isShowing())) {
							popoutSettingView.dismiss();
						}
						mReaderHeaderBar.setVisibility(View.GONE);
					}
				}
			}
		});
		quickBottomToolBar.setListener(new ReaderQuickToolBar.ReaderQuickToolBarListener() {

			@Override
			public void clickPrev() {
			}

			@Override
			public void clickNext() {
			}

			@Override
			public boolean isBookMarkOn() {
				return checkBookmark();
			}

			@Override
			public void clickCatalog() {
				scrollToolView.hideBottomToolBar();
				showGalleryMenu();
			}

			@Override
			public void clickBookMark() {
				toggleBookMark();
				getSupportFragmentManager().popBackStack();
				BookLogManager.getInstance().saveMyDocStartLog(BookLogManager.MyDocMainType.BOOKMARK,
						BookLogManager.MyDocSubType.BOOKMARK_TOOL, true);
			}

			@Override
			public void clickBack() {
				finish();
			}

			@Override
			public void clickPublish() {
			}
		});
		if ((mIsClassicalDocument && quickBottomToolBar != null)) {
			quickBottomToolBar.isEnableBookMarkBtn(false);
			quickBottomToolBar.isEnableCatalogBtn(false);
		}
	}

	/**
	 * Hides the header, pops any overlay fragment, slides the chapter gallery in, and moves its
	 * selection to the chapter the reader is actually on.
	 */
	private void showGalleryMenu() {
		mReaderHeaderBar.setVisibility(View.GONE);
		Animation anim1 = AnimationUtils.loadAnimation(this, R.anim.chapter_gallery_top_in);
		getSupportFragmentManager().popBackStack();
		actionBarEx.setVisibility(View.VISIBLE);
		actionBarEx.startAnimation(anim1);

		SpinnerAdapter spinnerAdapter = actionBarEx.getChapterBrowser().getAdapter();
		if (spinnerAdapter instanceof ChapterGalleryAdapter) {
			ChapterGalleryAdapter adapter = (ChapterGalleryAdapter) spinnerAdapter;
			adapter.setChapter(eRenderView.getCurrenActualityChapter());
			adapter.notifyDataSetChanged();
			int index = adapter.getSelected();
			actionBarEx.getChapterBrowser().setSelection(index);
		}

	}

	/**
	 * Moves to a page index, the render view's position, after converting it to a book page number
	 * with getActualityPage. In recommended trial reading an unreadable page stops here, after
	 * checkTrialPage has swiped to the finish view. Otherwise a page not yet downloaded is
	 * streamed (the whole chapter for EDM, classical and catalog books, the single page for the
	 * rest), mNowPage remembers it and loading shows. A downloaded page, or index 0, is swiped to
	 * directly.
	 */
	private void changePageIndex(int pageIndex, boolean isShowChapterAlert) {
		int topage = 0;
		// Example: index 5 might map to page 7; the trial check, the download check and mNowPage
		// then use 7, while swipeToPage uses 5.
		topage = eRenderView.getActualityPage(pageIndex);
		Log.d(LOGTAG, "changePageIndex topage:" + topage + ",pageIndex:" + pageIndex);
		if (checkTrialPage(topage)) {
			Log.d(LOGTAG, "changePageIndex topage isPageDownloaded:" + isPageDownloaded(mBookId, topage));
			if (pageIndex > 0 && !isPageDownloaded(mBookId, topage)) {
				Log.d(LOGTAG, "startPageStreaming topage: " + topage);
				if (mIsEDMBook) {
					DownloadLogic.getInstance().startOnlyChapterStreamingByTrial(
							SystemManager.getInstance().getCurrentUser(), mBookId, mNowChapter, mBookLogShelfType);
				} else if (mIsClassicalDocument || mIsCatalog) {
					Log.d(LOGTAG, "1.startOnlyChapterStreaming mChapter: " + mChapter);
					DownloadLogic.getInstance().startOnlyChapterStreaming(
							SystemManager.getInstance().getCurrentUser(), mBookId, mNowChapter, mBookLogShelfType);
				} else {
					Log.d(LOGTAG, "startChapterStreaming mChapter: " + mChapter);
					DownloadLogic.getInstance().startPageStreaming(SystemManager.getInstance().getCurrentUser(), mBookId,
							topage, mBookLogShelfType);
				}
				// onDownloadFinish matches pageNo against mNowPage and then swipes to this page
				// through ONCHANGE_PAGE.
				mNowPage = topage;
				ShowLoading();
			} else {
				eRenderView.swipeToPage(pageIndex);
			}
		}
	}

	/**
	 * Sets mNowChapter before anything else so the download callbacks recognize this chapter. A
	 * chapter not yet downloaded is streamed with the call that fits the book kind, and loading
	 * shows. A downloaded one is swiped to its first page, unless the trial check blocks it or
	 * mNowPage already equals that page.
	 */
	private void changeChapte(int toChapter) {
		Log.d(LOGTAG, "changeChapte mNowPage: " + mNowPage + ",mNowChapter:" + mNowChapter);
		mNowChapter = toChapter;
		if (!isChapterDownloaded(mBookId, toChapter)) { // chapter not downloaded yet, stream it
			if (mIsEDMBook) {
				DownloadLogic.getInstance().startOnlyChapterStreamingByTrial(
						SystemManager.getInstance().getCurrentUser(), mBookId, mNowChapter, mBookLogShelfType);
			} else if (mIsClassicalDocument || mIsCatalog) {
				Log.d(LOGTAG, "1.startOnlyChapterStreaming mChapter: " + mChapter);
				DownloadLogic.getInstance().startOnlyChapterStreaming(
						SystemManager.getInstance().getCurrentUser(), mBookId, mNowChapter, mBookLogShelfType);
			} else {
				Log.d(LOGTAG, "startChapterStreaming mChapter: " + mChapter);
				DownloadLogic.getInstance().startChapterStreaming(SystemManager.getInstance().getCurrentUser(), mBookId,
						mNowChapter, mBookLogShelfType);
			}
			ShowLoading();
		} else {
			int isChangePage = eRenderView.getChapterFirstPage(toChapter);
			if (checkTrialPage(isChangePage) && mNowPage != isChangePage) {
				Log.d(LOGTAG, "changeChapte: " + toChapter + ",isChangePage:" + isChangePage);
				eRenderView.swipeToPage(isChangePage);
			}
		}
	}

	/**
	 * Asks before streaming a chapter. Load streams it and sets mNowChapter so the finished
	 * download moves the reader there; cancel moves the preview pager back through
	 * setPreviewPagerCurrentItem.
	 */
	public void showReadAllChapterDlg(final Activity activity, final int chapter, final String bookId) {
		Dialog mDialog = new CustomAlertDialogBuilder(activity, R.style.ShelfBookInfoDialog, new StringBuilder()
				.append(activity.getString(R.string.kbook_alert)).append("\n\n")
				.append(activity.getString(R.string.reader_chapter_streaming)).toString(), "取消", "載入",

		new CustomAlertDialogBuilder.CustomAlertDialogListener() {

			@Override
			public void onRightBtnOnClick() {
				DownloadLogic.getInstance().startChapterStreaming(SystemManager.getInstance().getCurrentUser(), bookId,
						chapter, mBookLogShelfType);
				ShowLoading();
				mNowChapter = Integer.valueOf(chapter);
			}

			@Override
			public void onLeftBtnOnClick() {
				eRenderView.setPreviewPagerCurrentItem();
			}
		});
		mDialog.show();
	}

	/**
	 * Takes a pooled message from mHandler and sends it; the handler cases read only what and obj.
	 */
	private void sendActivityMessage(int what, int arg1, int arg2, Object obj) {
		Message msg = mHandler.obtainMessage();
		msg.what = what;
		msg.arg1 = arg1;
		msg.arg2 = arg2;
		msg.obj = obj;
		mHandler.sendMessage(msg);
	}

	/**
	 * Runs once; the calls that come later from each onDownloadFinish are ignored.
	 * ONCREATE_MESSAGE is sent 100 ms later, after the current call has returned.
	 */
	private void initReader() {
		if (!this.isInitReader) {
			this.isInitReader = true;
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					sendActivityMessage(ONCREATE_MESSAGE, 0, 0, null);
				}
			}, 100);
		}
	}

	/**
	 * Registers the download listener and opens the starting position. With metadata already
	 * present it loads the maps and opens the requested chapter or the resume page. Without it, it
	 * starts streaming the requested chapter, or page 1 for page-based books, and waits for the
	 * callbacks. The callbacks pass UI work to mHandler through sendActivityMessage.
	 */
	private void initStreaming() {
		streamingListener = new DownloadLogic.DownloadingListener() {

			@Override
			public void onDownloadFinish(String bookid, int chapter, int pageNo) {
				Log.d(LOGTAG, "onDownloadFinish..." + bookid + ",chapter:" + chapter + ",mWaitChapter:" + mNowChapter
						+ ",mNowPage:" + mNowPage);

				if (mBookId.equals(bookid)) {
					// Chapter 0 is the metadata download and triggers ONINIT_DATA_RENDER; any
					// other finished chapter sets the overlay to 100.
					if (chapter == 0) {
						sendActivityMessage(ONINIT_DATA_RENDER, 0, 0, pageNo);
					} else {
						sendActivityMessage(SET_DOWNLOAD_PROGESS, 0, 0, 100);
					}
					checkMetaDownload();
					initReader();
					// Matches by chapter or by page, because changeChapte waits on mNowChapter
					// while changePageIndex waits on mNowPage. Example: after changePageIndex has
					// streamed page 7, a finish with pageNo 7 sends ONCHANGE_PAGE with
					// getPageIndex(7).
					if (chapter == mNowChapter || pageNo == mNowPage) {
						if (isInitReaderFinish) {
							sendActivityMessage(ONCHANGE_PAGE, 0, 0, eRenderView.getPageIndex(pageNo));
						} else {
							// Before ONCREATE_MESSAGE has run, the index is stored, and that
							// message applies it for ordinary books.
							isWaitChangePage = eRenderView.getPageIndex(pageNo);
						}
						Log.d(LOGTAG, "onDownloadFinish...change mNowPage: " + mNowPage + ",pageIndex:"
								+ eRenderView.getPageIndex(pageNo) + ",firstPage:"
								+ eRenderView.getChapterFirstPage(chapter));
					} else {
						// Chapters that are not awaited are prepared hidden once the reader is
						// initialized, and are ignored before that.
						if (isInitReaderFinish) {
							sendActivityMessage(CREATE_CHAPTER_IMG, 0, 0, chapter);
						}
					}
				}
			}

			@Override
			public void pageIsFinish(String bookid, int chapter, int pageNo, boolean isPage) {

			}

			@Override
			public void onDownloadError(String bookId, int chapter, int pageNo,
					DownloadLogic.DownloadErrorType errorType) {
				Log.d(LOGTAG, "onDownloadFinish...onDownloadError:" + chapter + ",mNowChapter:" + mNowChapter
						+ ",errorType:" + errorType + ",mBookId:" + mBookId + ",bookId:" + bookId);
				if (mBookId.equals(bookId)) {
					// Errors are shown only for the metadata or the awaited chapter; failures of
					// other chapters are only logged.
					if (chapter == 0 || mNowChapter == chapter) {
						sendActivityMessage(ERROR_MESSAGE, 0, 0, errorType);
					}
				}
			}
		};
		// Resume page: the saved last-read page, replaced by the pageNo extra when that is
		// positive.
		int mReadPage = BookLogic.getInstance().getLastReadPage(mBookId);
		if (mPageNo > 0) {
			mReadPage = mPageNo;
		}
		DownloadLogic.getInstance().registerDownloadingListener(streamingListener);
		int pageindex = eRenderView.getPageIndex(mReadPage);
		// Metadata present: the maps are loaded into the render view before choosing where to
		// open.
		if (bookMetaIsFinish(mBookId)) {
			initChapterData(mBookId);
			eRenderView.initData(mChapterList, mPageList);
			eRenderView.setBookMarkImg();
			// mNowChapter is set before changeChapte or streaming, so the finished download is
			// matched to it.
			if (mIsClassicalDocument || mIsCatalog || mIsEDMBook) {
				BookShelfLogic.getInstance().updateChapterDownloadedRecommendId(mBookId, mChapter);
				mNowChapter = Integer.valueOf(mChapter);
				if (isChapterDownloaded(mBookId, Integer.valueOf(mChapter))) {
					Log.d(LOGTAG, "1...changeChapte");
					changeChapte(Integer.valueOf(mChapter));
				} else {
					Log.d(LOGTAG, "2.startOnlyChapterStreaming mChapter: " + mChapter);
					if (mIsEDMBook) {
						DownloadLogic.getInstance().startOnlyChapterStreamingByTrial(
								SystemManager.getInstance().getCurrentUser(), mBookId, mNowChapter, mBookLogShelfType);
					} else {
						DownloadLogic.getInstance().startOnlyChapterStreaming(
								SystemManager.getInstance().getCurrentUser(), mBookId, mNowChapter, mBookLogShelfType);
					}
					ShowLoading();
				}

			} else {
				if (mRecommendReadAll) {
					if (BookLogic.getInstance().checkTrialBookPage(mBookId, mReadPage)) {
						changePageIndex(pageindex, false);
					} else {
						int pg = getIsTrialPage(1);
						if (pg >= 0) {
							changePageIndex(eRenderView.getPageIndex(pg), false);
						}
					}
				} else {
					// A positive index resumes that page; otherwise the reader opens the first
					// page of the first chapter in the render view's chapter array.
					if (pageindex > 0) {
						mNowPage = mReadPage;
						mNowChapter = eRenderView.getChpaterByPageNo(mReadPage);
						changePageIndex(pageindex, false);
					} else {
						int toChapter = eRenderView.getChapterArrayIndex()[0];
						mNowChapter = toChapter;
						mNowPage = eRenderView.getChapterFirstPage(mNowChapter);
						changePageIndex(eRenderView.getPageIndex(mNowPage), false);
					}
				}
			}
		} else {
			// No metadata yet: chapter-based books stream the requested chapter and record it in
			// mNowChapterStreaming, so ONCREATE_MESSAGE does not request it again.
			if (mIsClassicalDocument || mIsCatalog || mIsEDMBook) {
				mNowChapter = Integer.valueOf(mChapter);
				BookShelfLogic.getInstance().updateChapterDownloadedRecommendId(mBookId, mChapter);
				Log.d(LOGTAG, "3.startOnlyChapterStreaming mChapter: " + mChapter);
				mNowChapterStreaming = mNowChapter;
				if (mIsEDMBook) {
					DownloadLogic.getInstance().startOnlyChapterStreamingByTrial(
							SystemManager.getInstance().getCurrentUser(), mBookId, mNowChapter, mBookLogShelfType);
				} else {
					DownloadLogic.getInstance().startOnlyChapterStreaming(
							SystemManager.getInstance().getCurrentUser(), mBookId, mNowChapter, mBookLogShelfType);
				}
				ShowLoading();
			} else {
				// Page-based books start by streaming page 1, and onDownloadFinish treats both
				// chapter 1 and page 1 as awaited.
				mNowChapter = 1;
				mNowPage = 1;
				Log.d(LOGTAG, "startPageStreaming mNowPage: " + mNowPage);
				DownloadLogic.getInstance().startPageStreaming(SystemManager.getInstance().getCurrentUser(), mBookId, 1,
						mBookLogShelfType);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	protected Intent createIntent(Context c) {
		Intent intent = new Intent();
		intent.putExtra("finish", true);
		return intent;
	}

	protected void toggleMenu() {
		Log.d("", "toggleMenu():" + mReaderHeaderBar.isShown());
		if (mReaderHeaderBar.isShown()) {
			mReaderHeaderBar.setVisibility(View.GONE);
		} else {
			mReaderHeaderBar.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Has no effect once closeReaderLoading has nulled loadingView, so loading cannot reappear
	 * after the overlay is removed.
	 */
	private void ShowLoading() {
		if (loadingView != null) {
			showLoadingView(loadingView, ReaderLoadingView.ReaderLoadingViewStatus.DISPLAY_LOADING);
			eRenderView.setShowStreamingLoading(true);
		}
	}

	/**
	 * The overlay removal is posted, but the render view's streaming flag is cleared at once.
	 */
	private void DismissLoading() {
		closeReaderLoading();
		eRenderView.setShowStreamingLoading(false);
	}

	/**
	 * Closes both header popups and hides the header; it runs after each page change and through
	 * CLOSE_TOOL_BAR.
	 */
	private void closeHeaderToolBar() {
		if ((popoutReportView != null && popoutReportView.isShowing())) {
			popoutReportView.dismiss();
		}

		if ((popoutSettingView != null && popoutSettingView.isShowing())) {
			popoutSettingView.dismiss();
		}

		if (mReaderHeaderBar.isShown()) {
			mReaderHeaderBar.setVisibility(View.GONE);
		}
	}

	/**
	 * Writes the counter as now/total, for example 12/240.
	 */
	protected void setPage(int nowPage, int totalPage) {
		mPageTextView.setText(new StringBuilder(String.valueOf(nowPage)).append("/").append(totalPage).toString());
	}

	public void restoreHightLight() {

	}

	/**
	 * Toggles the settings popup. The report popup is dismissed first, so at most one of the two
	 * is open. A new popup and ReaderSettingView are built on each open, and the dismiss listener
	 * restores the button background and nulls the field, which the isShowing checks elsewhere
	 * rely on.
	 */
	protected View.OnClickListener mSettingBtnClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if ((popoutReportView != null && popoutReportView.isShowing())) {
				popoutReportView.dismiss();
			}

			if ((popoutSettingView != null && popoutSettingView.isShowing())) {
				popoutSettingView.dismiss();
			} else {
				btnSetting.setBackgroundResource(R.drawable.btn_setting);
				popoutSettingView = new QuickPopupViewC(v.getContext(), QuickPopupView.QuickOrientation.VERTICAL,
						QuickPopupView.QuickPositionPriority.DOWN, true, SystemManager.getInstance().convertDpToPixel(196f),
						SystemManager.getInstance().convertDpToPixel(139f), SystemManager.getInstance()
								.convertDpToPixel(9f));
				popoutSettingView.setArrowUpImageResource(R.drawable.setting_arrow);
				mReaderSettingView = new ReaderSettingView(EPub3ReaderActivity.this, 1);
				popoutSettingView.addChildView(mReaderSettingView);
				popoutSettingView.setTouchable(true);
				popoutSettingView.setOutsideTouchable(false);
				popoutSettingView.setOnDismissListener(new PopupWindow.OnDismissListener() {

					@Override
					public void onDismiss() {
						btnSetting.setBackgroundResource(R.drawable.btn_setting_selector);
						popoutSettingView = null;
					}
				});
				popoutSettingView.setFocusable(false);
				popoutSettingView.showAt(v, QuickPopupView.QuickPosition.BOTTOM);
			}
		}
	};

	protected View.OnClickListener mToolImgBtnClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			toggleMenu();
		}
	};

	/**
	 * Closes the popups and toggles the header, then acts only with a network connection.
	 * Non-monthly books open the store. Monthly books send an untrack request when already tracked
	 * and a track request otherwise; the returned ticket is stored so deleteReceiver or
	 * orderReceiver can recognize the reply.
	 */
	protected View.OnClickListener mNotifyBtnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			if ((popoutReportView != null && popoutReportView.isShowing())) {
				popoutReportView.dismiss();
			}
			if ((popoutSettingView != null && popoutSettingView.isShowing())) {
				popoutSettingView.dismiss();
			}
			toggleMenu();

			if (SystemManager.checkNetWorkState(EPub3ReaderActivity.this)) {
				if (!isMonthly) {
					SystemManager.getInstance().gotoBookStore(EPub3ReaderActivity.this);
				} else if (checkOrderBook()) {
					BookLogic.getInstance().buyOrJoinOrSubscribe(EPub3ReaderActivity.this, mBookId, mBookName, isbn,
							mPackageId, mRecommendBook, true, mOrderType, new BookLogic.BookNotifyTicketListener() {
								@Override
								public void onReceivedTicket(long ticketId) {
									deleteTicket = ticketId;
								}
							});
				} else {
					BookLogic.getInstance().buyOrJoinOrSubscribe(EPub3ReaderActivity.this, mBookId, mBookName, isbn,
							mPackageId, mRecommendBook, false, mOrderType, new BookLogic.BookNotifyTicketListener() {
								@Override
								public void onReceivedTicket(long ticketId) {
									orderTicket = ticketId;
								}
							});
				}
			}
		}
	};

	/**
	 * Same toggle pattern as the settings popup, showing reading statistics for this book; the
	 * settings popup is closed first.
	 */
	protected View.OnClickListener mReportBtnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if ((popoutSettingView != null && popoutSettingView.isShowing())) {
				popoutSettingView.dismiss();
			}

			if ((popoutReportView != null && popoutReportView.isShowing())) {
				popoutReportView.dismiss();
			} else {
				btnReport.setBackgroundResource(R.drawable.btn_report_on);
				popoutReportView = new QuickPopupViewC(v.getContext(), QuickPopupView.QuickOrientation.VERTICAL,
						QuickPopupView.QuickPositionPriority.DOWN, true, SystemManager.getInstance().convertDpToPixel(290f),
						SystemManager.getInstance().convertDpToPixel(320f), SystemManager.getInstance()
								.convertDpToPixel(9f));
				mReaderStatisticView = new ReaderStatisticView(EPub3ReaderActivity.this, mBookId, 2);
				popoutReportView.setArrowUpImageResource(R.drawable.setting_arrow);
				popoutReportView.addChildView(mReaderStatisticView);
				popoutReportView.setOutsideTouchable(false);
				popoutReportView.setOnDismissListener(new PopupWindow.OnDismissListener() {
					@Override
					public void onDismiss() {
						btnReport.setBackgroundResource(R.drawable.btn_report_selector);
						popoutReportView = null;
						Log.d("", "popoutReportView dismiss...");
					}
				});
				popoutReportView.setFocusable(false);
				popoutReportView.showAt(v, QuickPopupView.QuickPosition.BOTTOM);
			}
		}
	};

	protected View.OnClickListener mBackImgBtnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};

	protected View.OnClickListener mBookMarkImgBtnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			toggleBookMark();
		}
	};

	protected View.OnClickListener mBookDrawLineImgBtnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			showEditNoteView(false);
		}
	};

	public void CloseKeybord() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		View view = this.getCurrentFocus();
		if (view != null && view.getWindowToken() != null) {
			try {
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
			} catch (NullPointerException e) {
			}
		}
	}

	/**
	 * Import books are never tracked and leave the button untouched; for other books the button's
	 * selected state follows the stored tracking state.
	 */
	protected boolean checkOrderBook() {
		boolean exist = false;
		if (isImportBook) {
			exist = false;
		} else {
			exist = BookLogic.getInstance().checkBooOrder(isbn, mBookId);
			btnPublics.setSelected(exist);
		}

		return exist;
	}

	/**
	 * Shows the draw-line marker when the current actual page has any draw line, and tells the
	 * render view the same.
	 */
	protected boolean checkBookDrawline() {
		boolean exist = BookLogic.getInstance().checkBookDrawLineExistByPage(mBookId,
				eRenderView.getCurrenActualityPage());
		eRenderView.getBookDrawLineImg().setVisibility(exist ? View.VISIBLE : View.GONE);
		eRenderView.setBookDrawLineImgShow(exist);
		return exist;
	}

	/**
	 * Looks up a bookmark for the current actual page and shows the matching drawable, using the
	 * mirrored set for right-to-left books; the quick toolbar is kept in step.
	 */
	protected boolean checkBookmark() {
		boolean exist = BookLogic.getInstance().checkBookMarkExistByPage(mBookId,
				eRenderView.getCurrenActualityPage());
		if (!mIsReverse) {
			eRenderView.getMbookMarkImg().setBackgroundResource(
					exist ? R.drawable.bookmark_done : R.drawable.bookmark_none);
		} else {
			eRenderView.getMbookMarkImg().setBackgroundResource(
					exist ? R.drawable.bookmark2_done : R.drawable.bookmark2_none);
		}
		if (quickBottomToolBar != null) {
			quickBottomToolBar.setBookMarkOn(exist);
		}
		return exist;
	}

	/**
	 * Adds a bookmark with an empty note for the current page and chapter, or removes the existing
	 * one, then refreshes the indicators through checkBookmark.
	 */
	protected void toggleBookMark() {
		boolean exist = BookLogic.getInstance().checkBookMarkExistByPage(mBookId,
				eRenderView.getCurrenActualityPage());
		if (!exist) {
			BookLogic.getInstance().insertBookMark(SystemManager.getInstance().getCurrentUser(), mBookId,
					String.valueOf(eRenderView.getCurrentChapter()), eRenderView.getCurrenActualityPage(), "");
		} else {
			BookLogic.getInstance().deleteCurrentUserBookmarkByPage(mBookId, String.valueOf(eRenderView.getCurrentChapter()),
					eRenderView.getCurrenActualityPage());
		}
		checkBookmark();
	}

	/**
	 * Opens the note editor for the current page's draw line. Pads get a dialog. Phones get a
	 * fragment: a note editor when onlyShowEditView is true and a draw-line view otherwise. Each
	 * closing callback rechecks the draw-line marker.
	 */
	void showEditNoteView(boolean onlyShowEditView) {
		boolean isOpenBookOrInfo = false;
		Cursor cursor = BookLogic.getInstance().getBookDrawByPage(mBookId, eRenderView.getCurrenActualityPage());
		Log.d(LOGTAG, "showEditNoteView " + cursor.getCount());
		MyDocumentData mydocdata = new MyDocumentData();
		mydocdata.setBookid(mBookId);
		mydocdata.setUserid(SystemManager.getInstance().getCurrentUser());
		mydocdata.setBookname(mBookName);
		mydocdata.setChaptername(eRenderView.getCurrentChapterName());
		mydocdata.setChapter(String.valueOf(eRenderView.getCurrenActualityChapter()));
		mydocdata.setPageno(String.valueOf(eRenderView.getCurrenActualityPage()));
		// Only the first draw line of the page is used; when the page has none, the index id, note
		// and time keep MyDocumentData's defaults.
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			mydocdata.setIndexId(cursor.getString(cursor.getColumnIndexOrThrow(BookDrawLineTable._id)));
			mydocdata.setNote(cursor.getString(cursor.getColumnIndexOrThrow("note")));
			mydocdata.setLastModifiedTime(cursor.getString(cursor.getColumnIndexOrThrow("lastModifiedTime")));
		}
		// The cursor is closed before any dialog or fragment opens, since its values have already
		// been copied into mydocdata.
		cursor.close();

		// On pads the dialog resizes for the keyboard. The second setSoftInputMode call replaces
		// the first flag, so it repeats adjust-resize together with the always-hidden state.
		if (SystemManager.getInstance().isPad()) {
			Dialog editdialog = new MyDocumentDrawlineDialog(this, R.style.MydocumentDialog, mydocdata,
					onlyShowEditView, isOpenBookOrInfo, new MyDocumentDrawlineDialog.DrawLineEditNoteDialogListener() {
						@Override
						public void onSave() {
						}

						@Override
						public void onDelete() {
						}

						@Override
						public void onFinish() {
							if (scrollToolView.isToolBarShown()) {
								scrollToolView.hideBottomToolBar();
							}
							checkBookDrawline();
						}
					});
			editdialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			editdialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			editdialog.show();
		} else {
			// The note fragment takes chapter and page as ints, while the draw-line fragment below
			// takes them as strings.
			Bundle bundle = new Bundle();
			bundle.putString("type", "DrawLineNote");
			bundle.putString("BookId", mBookId);
			bundle.putString("UserId", SystemManager.getInstance().getCurrentUser());
			if (onlyShowEditView) {
				bundle.putInt("Chapter", eRenderView.getCurrentChapter());
				bundle.putInt("PageNo", eRenderView.getCurrenActualityPage());
				MyDocumentNoteFragment fragment = new MyDocumentNoteFragment();
				fragment.setArguments(bundle);
				fragment.setEditNoteDialogListener(new MyDocumentNoteFragment.NoteEditListener() {
					@Override
					public void onSave() {
					}

					@Override
					public void onDelete() {
					}

					@Override
					public void onFinish() {
						if (scrollToolView.isToolBarShown()) {
							scrollToolView.hideBottomToolBar();
						}
						checkBookDrawline();
					}
				});
				addFragment(fragment, R.anim.bottom_in, R.anim.fragment_out, R.anim.fragment_out, R.anim.bottom_out);
			} else {
				MyDocumentDrawlineFragment fragment = new MyDocumentDrawlineFragment();
				bundle.putString("Chapter", String.valueOf(eRenderView.getCurrentChapter()));
				bundle.putString("PageNo", String.valueOf(eRenderView.getCurrenActualityPage()));
				bundle.putString("indexId", mydocdata.getIndexId());
				bundle.putString("Content", mydocdata.getContent());
				bundle.putString("ChapterName", mydocdata.getChaptername());
				bundle.putString("getNote", mydocdata.getNote());
				bundle.putString("PageNo", mydocdata.getPageno());
				bundle.putString("LastModifiedTime", mydocdata.getLastModifiedTime());
				bundle.putString("fileName", mydocdata.getFilename());
				bundle.putString("bookName", mydocdata.getBookname());
				bundle.putBoolean("isOpenBookOrInfo", true);
				fragment.setArguments(bundle);
				fragment.setEditNoteDialogListener(new MyDocumentDrawlineFragment.DrawLineEditNoteListener() {
					@Override
					public void onSave() {
					}

					@Override
					public void onDelete() {
					}

					@Override
					public void onFinish() {
						checkBookDrawline();
					}
				});
				addFragment(fragment, R.anim.right_in, R.anim.fragment_out, R.anim.fragment_out, R.anim.right_out);
			}
		}
	}

	/**
	 * percent is a fraction from 0 to 1 mapped onto a 0 to 100 bar; for example 0.375 becomes 37
	 * after truncation.
	 */
	protected void setSeekBar(float percent) {
		int setPercent = (int) (100f * percent);
		mSeek.setKeyProgressIncrement(1);
		mSeek.setMax(100);
		mSeek.setProgress(Integer.valueOf(setPercent));
	}

	/**
	 * Turns seek progress into a page: each page covers 100 / total progress points, so with 200
	 * pages a point is half a page and progress 50 gives page 100. The result is clamped to
	 * between 1 and the total. While dragging, a popup shows the chapter name and page; on release
	 * the reader jumps and the header is toggled.
	 */
	protected SeekBar.OnSeekBarChangeListener mSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

		ReaderSeekBarActionView view;

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			int totalpage = eRenderView.getTotalPages();
			float percent = 100f / (float) totalpage;
			int page = (int) (seekBar.getProgress() / percent);
			if (page > totalpage) {
				page = totalpage;
			}
			if (page == 0) {
				page = 1;
			}
			if (view != null) {
				view.setChapter(eRenderView.getChapterName(page));
				view.setPage(new StringBuilder(String.valueOf(page)).append("/").append(totalpage).toString());
			}

		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			pageQuickAction = new QuickAction(EPub3ReaderActivity.this, 1,
					R.layout.reader_chapter_popup, false);
			view = new ReaderSeekBarActionView(EPub3ReaderActivity.this);

			int totalpage = eRenderView.getTotalPages();
			float percent = 100f / (float) totalpage;
			int page = (int) (seekBar.getProgress() / percent);
			if (page > totalpage) {
				page = totalpage;
			}
			if (page == 0) {
				page = 1;
			}
			view.setChapter(eRenderView.getChapterName(page));
			view.setPage(new StringBuilder(String.valueOf(page)).append("/").append(totalpage).toString());

			// Popup size follows the seek bar's width: half of it by three tenths on pads, four
			// fifths by half on phones.
			int w, h;
			if (SystemManager.getInstance().isPad()) {
				w = (int) (seekBar.getWidth() * 0.5f);
				h = (int) (seekBar.getWidth() * 0.3f);
			} else {
				w = (int) (seekBar.getWidth() * 0.8f);
				h = (int) (seekBar.getWidth() * 0.5f);
			}

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(w, h);
			pageQuickAction.addView(view, params);
			pageQuickAction.show(seekBar);
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			int totalpage = eRenderView.getTotalPages();
			float percentPerChapter = 100f / (float) totalpage;

			int page = (int) (seekBar.getProgress() / percentPerChapter);
			if (page > totalpage) {
				page = totalpage;
			}
			if (page == 0) {
				page = 1;
			}
			// The computed page number is passed to changePageIndex as its index.
			changePageIndex(page, false);
			toggleMenu();
			mSeek.setThumb(getResources().getDrawable(R.drawable.epb_drag_x));
			if (pageQuickAction != null) {
				pageQuickAction.dismiss();
			}
		}
	};

	protected View.OnClickListener mNextChapterBtnClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			NextChapter();
		}
	};

	protected View.OnClickListener mPrevChapterBtnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			PeviousChapter(false);
		}
	};

	/**
	 * Stops when the current chapter number equals the total chapter count; otherwise it asks the
	 * render view for the next chapter and moves there if checkTrialChapter allows.
	 */
	public void NextChapter() {
		int nowChapter = eRenderView.getCurrentChapter();
		if (nowChapter != eRenderView.getTotalChapter()) {
			int nextChapter = eRenderView.getNextChapter(eRenderView.getCurrentChapter());
			Log.d(LOGTAG, "nextChapter:" + nextChapter);
			if (checkTrialChapter(nextChapter)) {
				changeChapte(nextChapter);
			}
		}
	}

	/**
	 * Moves to the chapter the render view reports before the current one, subject to the same
	 * trial check.
	 */
	public void PeviousChapter(boolean isShowEndPage) {
		int prevChapter = eRenderView.getPrevChapter(eRenderView.getCurrentChapter());
		Log.d(LOGTAG, "prevChapter:" + prevChapter);
		if (checkTrialChapter(prevChapter)) {
			changeChapte(prevChapter);
		}
	}

	/**
	 * Classical documents and recommended books get no top-of-book toast.
	 */
	protected void showTopOfPageDialog() {
		if (!mIsClassicalDocument && !mRecommendBook) {
			Toast.makeText(this, "已經是頁首", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Opens the quick menu fragment over popLayout. The fragment and its listener are built once
	 * and reused. It is added under the tag quick_menu only when no fragment with that tag is
	 * present, and executePendingTransactions makes it findable for the next tap.
	 */
	protected View.OnClickListener mMenuBtnClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			if ((popoutSettingView != null && popoutSettingView.isShowing())) {
				popoutSettingView.dismiss();
			}
			if ((popoutReportView != null && popoutReportView.isShowing())) {
				popoutReportView.dismiss();
			}
			toggleMenu();
			if (mQuickMenuFragment == null) {
				mQuickMenuFragment = new ReaderQuickMenuFragment();
				Bundle bundle = new Bundle();
				bundle.putString("bookId", mBookId);
				bundle.putInt("format", BookDBManager.BOOK_FORMAT_EPUB_FIX);
				if (mEpub3 != null) {
					bundle.putString("MediaDir", mEpub3.getMediaPath());
				}
				mQuickMenuFragment.setArguments(bundle);
				mQuickMenuFragment.setQuickMenuListener(new ReaderQuickMenuFragment.QuickMenuListener() {

					@Override
					public void selected(ReaderQuickMenuView.QuickMenuItem item,
							ReaderQuickMenuView.SelectedCursorItem selected) {
						// Bookmark and note entries jump to their page, and catalog entries jump
						// to the chapter's first page through changeChapte. Each sets mNowChapter
						// first, so a download started by the jump is matched.
						if (item == ReaderQuickMenuView.QuickMenuItem.MARK) {
							mNowChapter = Integer.valueOf(selected.chapter);
							changePageIndex(eRenderView.getPageIndex(selected.pageNo), false);
						} else if (item == ReaderQuickMenuView.QuickMenuItem.CATALOG) {
							mNowChapter = Integer.valueOf(selected.chapter);
							changeChapte(mNowChapter);
						} else if (item == ReaderQuickMenuView.QuickMenuItem.NOTE) {
							mNowChapter = Integer.valueOf(selected.chapter);
							changePageIndex(eRenderView.getPageIndex(selected.pageNo), false);
						}
					}

					// Refreshes the bookmark and draw-line markers after the menu closes, since
					// entries may have changed inside it.
					@Override
					public void closeQuickMenu() {
						getSupportFragmentManager().popBackStack();
						checkBookmark();
						checkBookDrawline();
					}

					@Override
					public String getNowChapter() {
						return String.valueOf(eRenderView.getCurrenActualityChapter());
					}

					@Override
					public void openLink(String href) {
					}

					@Override
					public void editMemo(String drawId) {
					}

					@Override
					public void editNote(SelectionObj selectionObj) {
					}
				});
			}
			Fragment f = getSupportFragmentManager().findFragmentByTag("quick_menu");
			if (f == null) {
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				ft.setCustomAnimations(R.anim.right_in, R.anim.fragment_out, R.anim.fragment_out, R.anim.right_out);
				ft.replace(R.id.popLayout, mQuickMenuFragment, "quick_menu");
				ft.addToBackStack(null);
				ft.commit();
				getSupportFragmentManager().executePendingTransactions();
			}
		}
	};

	/**
	 * Only ordinary books reach the end dialog; classical, recommended and recommended-trial books
	 * do nothing here. The chapter log is closed first. The dialog is built once and reused, and
	 * its yes button finishes the activity.
	 */
	protected void showEndOfPageView() {
		if (!mIsClassicalDocument && !mRecommendBook && !mRecommendReadAll) {
			endLogChapter(mNowChapter, mNowPage);
			if (!mRecommendReadAll) {
				if (showEndOfPageDialog == null) {
					showEndOfPageDialog = new CustomAlertDialogBuilder(this, R.style.ShelfBookInfoDialog,
							getString(R.string.reader_view_page_is_end), "否", "是",
							new CustomAlertDialogBuilder.CustomAlertDialogListener() {
								@Override
								public void onRightBtnOnClick() {
									finish();
								}

								@Override
								public void onLeftBtnOnClick() {
								}
							});
					showEndOfPageDialog.show();
				} else {
					showEndOfPageDialog.show();
				}
			}
		}
	}

	/**
	 * Writes a type 4 reading log for a chapter: start from the chapter timer or the session
	 * start, end at the current time, page hits clamped at zero, plus package, import flag, and
	 * category when book info is loaded. Called when the chapter changes, at the end of the book,
	 * and in onPause.
	 */
	protected void endLogChapter(int Chapter, int mChapterReadPage) {
		com.cyvoria.eReader.db.book.data.Log log = BookLogManager.getInstance().saveDefaultLog(4);
		log.setBookId(mBookId);
		if (mReadChapterTime == null || mReadChapterTime.equals("")) {
			mReadChapterTime = this.mStartReadTime;
		}
		log.setStartTime(mReadChapterTime);
		log.setEndTime(String.valueOf(System.currentTimeMillis()));
		log.setChapter(String.valueOf(Chapter));
		if (mChapterPageHit < 0) {
			log.setPageHit("0");
		} else {
			log.setPageHit(String.valueOf(mChapterPageHit));
		}

		log.setPackageId(mPackageId);
		log.setIsImport(isImportBook ? "1" : "0");
		if (mBookInfo != null) {
			log.setCategoryId(mBookInfo.getBook_category());
		}

		long durationMillis = 0;

		if (log.getEndTime() != null && log.getStartTime() != null) {
			durationMillis = Long.valueOf(log.getEndTime()) - Long.valueOf(log.getStartTime());
		}
		BookLogManager.getInstance().insertReadingLog(log);
	}

	/**
	 * Saves chapter, page and fraction read as the book's last-read position.
	 */
	protected void updateReadState(int chapter, int page, float percent) {
		BookLogic.getInstance().updateBookLastReadTimeByPage(mBookId, String.valueOf(chapter), String.valueOf(page),
				percent);
	}

	protected void startReadLog() {
		mStartReadTime = String.valueOf(System.currentTimeMillis());
	}

	/**
	 * Starts timing a new chapter and resets its page-hit count; onRestart calls it too, so time
	 * spent stopped is not counted toward the next log.
	 */
	protected void crateReadChapterLog() {
		mReadChapterTime = String.valueOf(System.currentTimeMillis());
		mChapterPageHit = 0;
	}

	/**
	 * Places the page-turn hint above the bottom of a 3:4 page box centered in the render view.
	 * Example at density 2 with a 720 px wide screen and a 1280 px render view: width 360 dp,
	 * height 640 dp, webHeight 360 / 3 * 4 = 480 dp, margin (640 - 480) / 2 * 2 = 160 px.
	 */
	void turnPageAlert() {
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager manager = (WindowManager) HBApplication.getAppContext().getSystemService(Context.WINDOW_SERVICE);
		manager.getDefaultDisplay().getMetrics(dm);

		int width = (int) (dm.widthPixels / dm.density);

		int height = (int) (eRenderView.getHeight() / dm.density);
		int webHeight = width / 3 * 4;
		int marginBottom = (int) ((height - webHeight) / 2 * dm.density);
		Log.d("", "marginBottom : " + marginBottom);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(0, 0, 0, marginBottom);

		mTurnPageAlertView = new TurnPageAlertView(this, this.mIsReverse);
		mEReaderLayout.addView(mTurnPageAlertView, params);
	}

	void removeChgPageAlert() {
		if (mTurnPageAlertView != null) {
			mEReaderLayout.removeView(mTurnPageAlertView);
			mTurnPageAlertView = null;
		}
	}

	/**
	 * Not shown for classical documents. When the indicator is cancelled it is removed, and the
	 * page-turn hint takes its place.
	 */
	void invokeIndicatorView() {
		if (!mIsClassicalDocument) {
			boolean isVipView = false;
			mReaderAlertView = new ReaderAlertView(this, this.mIsReverse, true, isVipView,
					new ReaderAlertView.readerAletrListen() {

						@Override
						public void cancelAlert() {
							if (mReaderAlertView != null) {
								popLayout.removeView(mReaderAlertView);
							}
							turnPageAlert();
						}
					});
			popLayout.addView(mReaderAlertView);
		}
	}

	/**
	 * Gestures from the render view. Each handler first closes the header's popups or the header
	 * itself.
	 */
	protected Epub3GestureFilter.GestureListener gestureListener = new Epub3GestureFilter.GestureListener() {

		@Override
		public void onSwipe(Epub3GestureFilter.GestureType type) {
			if (mReaderHeaderBar.isShown()) {
				if ((popoutReportView != null && popoutReportView.isShowing())) {
					popoutReportView.dismiss();
				} else if ((popoutSettingView != null && popoutSettingView.isShowing())) {
					popoutSettingView.dismiss();
				} else {
					mReaderHeaderBar.setVisibility(View.GONE);
				}
			}
			// An end page view absorbs the swipe: it is removed and nothing else happens.
			if (mReaderEndPageView != null) {
				mEReaderLayout.removeView(mReaderEndPageView);
				mReaderEndPageView = null;
			} else {
				Log.d(LOGTAG, "onSwipe getOnClickListener: " + eRenderView.getOnClickListener());
				// When the render view has flagged the touch as its own click, the swipe is
				// ignored. Otherwise a downward swipe opens the chapter gallery unless the page is
				// zoomed, in scroll mode, or a classical document. The flag is cleared afterwards.
				if (!eRenderView.getOnClickListener()) {
					if (type == Epub3GestureFilter.GestureType.SWIPE_DOWN) {
						if (!eRenderView.isZoomOut()) {
							if (scrollToolView != null) {
								scrollToolView.hideBottomToolBar();
							}
							if (!mIsClassicalDocument && !eRenderView.isScrollView()) {
								showGalleryMenu();
							}
						}
					}
					eRenderView.setOnClickListener(false);
				}
			}
		}

		@Override
		public void onSingleTap(float x, float y) {
			if (mTurnPageAlertView != null) {
				removeChgPageAlert();
			}
			// A tap that only closes a popup does nothing more.
			if (mReaderHeaderBar.isShown()) {
				if ((popoutReportView != null && popoutReportView.isShowing())) {
					popoutReportView.dismiss();
					return;
				}
				if ((popoutSettingView != null && popoutSettingView.isShowing())) {
					popoutSettingView.dismiss();
					return;
				}
			}
			if (mReaderEndPageView != null) {
				mEReaderLayout.removeView(mReaderEndPageView);
				mReaderEndPageView = null;
			} else {
				// wait briefly so the render view can report whether the tap hit a link
				mEReaderLayout.postDelayed(new Runnable() {
					@Override
					public void run() {
						// Toggles only when no link was hit, the gallery is hidden and the trial
						// preview allows it. An open bottom toolbar is hidden instead, and in
						// scroll mode the header is never toggled.
						if (!eRenderView.getOnClickListener() && actionBarEx.getVisibility() == View.GONE
								&& (mRecommendReadAll && eRenderView.getPreViewCurrentPage() != -1 || !mRecommendReadAll)) {
							if (scrollToolView.isToolBarShown()) {
								scrollToolView.hideBottomToolBar();
							} else if (!eRenderView.isScrollView()) {
								toggleMenu();
							}
						}
						eRenderView.setOnClickListener(false);
					}
				}, 300L);
			}
		}

		@Override
		public void onDoubleTap(float x, float y) {
			if (mReaderHeaderBar.isShown()) {
				if ((popoutReportView != null && popoutReportView.isShowing())) {
					popoutReportView.dismiss();
				} else if ((popoutSettingView != null && popoutSettingView.isShowing())) {
					popoutSettingView.dismiss();
				} else {
					mReaderHeaderBar.setVisibility(View.GONE);
				}
			}
			// A double tap switches between a 2.5 times zoom at the tap point and the normal
			// scale.
			if (!eRenderView.isZoomOut()) {
				eRenderView.setScaleIn(2.5f, (int) x, (int) y);
			} else {
				eRenderView.setScaleOut();
			}
		}

		@Override
		public void onLongPress(float x, float y) {
			if (mReaderHeaderBar.isShown()) {
				if ((popoutReportView != null && popoutReportView.isShowing())) {
					popoutReportView.dismiss();
				} else if ((popoutSettingView != null && popoutSettingView.isShowing())) {
					popoutSettingView.dismiss();
				} else {
					mReaderHeaderBar.setVisibility(View.GONE);
				}
			}
			if (mTurnPageAlertView != null) {
				removeChgPageAlert();
			}
			if (eRenderView.isZoomOut()) {
			}
		}

		@Override
		public void onDrawLine() {
		}

		@Override
		public void onSingleTapUp(float x, float y) {
			Log.d(LOGTAG, "onSingleTapUp...");
		}
	};

	/**
	 * Callbacks from the render view. Several forward to mHandler instead of acting directly, so
	 * their work runs in message order on the handler's thread.
	 */
	protected EPub3RenderView.EPub3RenderListener readerListener = new EPub3RenderView.EPub3RenderListener() {
		@Override
		public void onShowBookImage() {
		}

		@Override
		public void onShowBookImageFinish() {
		}

		@Override
		public void onPageChange(float percent, int nowPage, int totalPage, int nowChapter) {
			mChapterPageHit++;
			// A change to a different chapter closes the previous chapter's log and starts timing
			// the new one; nothing is logged while mNowChapter is 0.
			if (mNowChapter > 0 && mNowChapter != nowChapter) {
				endLogChapter(mNowChapter, mNowPage);
				startReadLog();
				crateReadChapterLog();
			}
			removeChgPageAlert();
			mNowChapter = nowChapter;
			mTotalPage = totalPage;
			mNowPage = nowPage;
			setPage(mNowPage, mTotalPage);

			// Example: page 30 of 240 gives 0.125, a seek position of 12.
			float mPagePercent = (float) nowPage / (float) mTotalPage;
			Log.d(LOGTAG, "getCurrentPage:" + eRenderView.getCurrentPage() + ",mNowPage:" + mNowPage + ",mTotalPage:"
					+ mTotalPage + ",getActualityPage:" + eRenderView.getCurrenActualityPage() + ",nowChapter:"
					+ nowChapter);
			setSeekBar(mPagePercent);
			updateReadState(eRenderView.getCurrenActualityChapter(), eRenderView.getCurrenActualityPage(),
					mPagePercent);
			checkBookmark();
			checkBookDrawline();
			closeHeaderToolBar();
		}

		@Override
		public void onBookIsTop() {
			// 已經是第一頁
			showTopOfPageDialog();
		}

		@Override
		public void onBookIsEnd() {
			// 已經是最後一頁
			showEndOfPageView();
		}

		@Override
		public void onOpenBookError() {
			sendActivityMessage(ERROR_MESSAGE, 0, 0, null);
		}

		@Override
		public void showLoading(ReaderLoadingView v, ReaderLoadingView.ReaderLoadingViewStatus status) {
			showLoadingView(v, status);
			eRenderView.setShowStreamingLoading(true);
		}

		@Override
		public void dismissLoading() {
			DismissLoading();
		}

		// The first finished page shows the reading hint once. Classical documents get the
		// page-turn hint; other books get the indicator when the reader alert preference is 0 and
		// the page-turn hint otherwise. The tool button's animation starts at the same time.
		// Zoomed pages are reset to normal scale.
		@Override
		public void onPageFinished() {
			if (!isShowAlert) {
				int readeralert = UserPreferencesManager.getInstance().mReaderAlert;
				if (mIsClassicalDocument) {
					turnPageAlert();
				} else {
					if (readeralert == 0) {
						invokeIndicatorView();
					} else {
						turnPageAlert();
					}
				}
				isShowAlert = true;
				initAnimationDrawable(mToolBtn);
			}

			Log.d(LOGTAG, "onPageFinished " + eRenderView.isZoomOut() + "," + eRenderView.getScale());
			if (eRenderView.isZoomOut()) {
				eRenderView.setScaleOut();
			}
		}

		// Both gates answer false for every request.
		@Override
		public boolean allowChapterChange(int preChapter, int prePage, int nowChapter) {
			return false;
		}

		@Override
		public boolean allowPageChange(int toPage, int nowChapter) {
			return false;
		}

		@Override
		public void onEditCommentPop(String content) {
			// Turns the one-based mNowPage into a zero-based page, leaving 0 when mNowPage is 0 or
			// less.
			int page = 0;
			if (mNowPage > 0)
				page = mNowPage - 1;
			BookDrawLine drawLine = BookLogic.getInstance().parseHightLightContent("epub3test", content);
			drawLine.setPageNo(page);
		}

		@Override
		public void onScaled(float scale) {
			Log.d(LOGTAG, "onScaled...:" + scale);
			// Above a scale of 1.04 the hint is taken off. Otherwise it is removed and added
			// again, because addView throws when the view still has a parent.
			if (scale > 1.04f && mTurnPageAlertView != null) {
				mEReaderLayout.removeView(mTurnPageAlertView);
			} else if (mTurnPageAlertView != null) {
				mEReaderLayout.removeView(mTurnPageAlertView);
				mEReaderLayout.addView(mTurnPageAlertView);
			}
		}

		@Override
		public void togglebookMark() {
			toggleBookMark();
			BookLogManager.getInstance().saveMyDocStartLog(BookLogManager.MyDocMainType.BOOKMARK,
					BookLogManager.MyDocSubType.BOOKMARK_MARK, true);
		}

		@Override
		public void showeditNoteView(boolean onlyShowEditView) {
			showEditNoteView(onlyShowEditView);
		}

		@Override
		public void showLoadingFail() {
			showLoadingView(loadingView, ReaderLoadingView.ReaderLoadingViewStatus.DISPLAY_FAIL);
		}

		// In recommended trial reading only readable pages are loaded; otherwise every request
		// goes to changePageIndex.
		@Override
		public void loadPage(int pageindex) {
			boolean isCanRead = BookLogic.getInstance().checkTrialBookPage(mBookId,
					eRenderView.getActualityPage(pageindex));
			Log.d(LOGTAG, "loadPage..." + eRenderView.getActualityPage(pageindex) + ",isCanRead: " + isCanRead);
			if (!mRecommendReadAll || isCanRead) {
				changePageIndex(pageindex, false);
			}
		}

		@Override
		public void removechgPageAlert() {
			removeChgPageAlert();
		}

		@Override
		public void onShowOpenBookErrorMsg() {
			sendActivityMessage(SHOW_ERROR_MESSAGE, 0, 0, null);
		}

		// These forward as messages, so the toggle and the close run on the handler's thread and
		// read the popup state there.
		@Override
		public void toggleMenu() {
			sendActivityMessage(TOGGLE_MENU, 0, 0, null);
		}

		@Override
		public void closeHeaderToolBar() {
			sendActivityMessage(CLOSE_TOOL_BAR, 0, 0, null);
		}

		@Override
		public void isEnableCatalogBtn(boolean b) {
			quickBottomToolBar.isEnableCatalogBtn(b);
		}

		// Enabling the bookmark button also refreshes its on state.
		@Override
		public void isEnableBookMarkBtn(boolean b) {
			quickBottomToolBar.isEnableBookMarkBtn(b);
			if (b) {
				quickBottomToolBar.setBookMarkOn(checkBookmark());
			}
		}
	};

	/**
	 * Adds a fragment over popLayout on the back stack. Two animation ids set enter and exit, four
	 * also set the pop animations, and any other count uses none. The transaction is executed at
	 * once, so the fragment exists when this returns.
	 */
	@Override
	public void addFragment(Fragment fragment, int... args) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		switch (args.length) {
		case 0:
			break;
		case 2:
			ft.setCustomAnimations(args[0], args[1]);
			break;
		case 4:
			ft.setCustomAnimations(args[0], args[1], args[2], args[3]);
			break;
		default:
			break;
		}
		ft.add(R.id.popLayout, fragment);
		ft.addToBackStack(null);
		// use commitAllowingStateLoss intend of commit
		ft.commitAllowingStateLoss();
		getSupportFragmentManager().executePendingTransactions();
	}

	@Override
	public void login() {

	}

	@Override
	public Activity getActivity() {

		return null;
	}

	/**
	 * Receivers and media are started here and paired with onStop, so tracking replies are not
	 * handled and media is paused while the screen is hidden.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		IntentFilter deleteIntentFilter = new IntentFilter(RequestType.DELETE_ORDER_BOOK_NOTIFICATION.toString());
		CommunicationsManager.getInstance().registerReceiver(deleteReceiver, deleteIntentFilter);

		IntentFilter orderIntentFilter = new IntentFilter(RequestType.ORDER_BOOK_NOTIFICATION.toString());
		CommunicationsManager.getInstance().registerReceiver(orderReceiver, orderIntentFilter);

		if (this.eRenderView != null) {
			eRenderView.onStartMusic();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		CommunicationsManager.getInstance().unRegisterReceiver(deleteReceiver);
		CommunicationsManager.getInstance().unRegisterReceiver(orderReceiver);
		if (this.eRenderView != null) {
			eRenderView.onPauseMusic();
		}
	}

	/**
	 * Releases the web view and media, detaches the download listener, and pauses streaming for
	 * this book.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (eRenderView != null) {
			eRenderView.stopAllMidea();
			eRenderView.destoryWebView();
		}
		DownloadLogic.getInstance().unRegisterDownloadingListener(streamingListener);
		DownloadLogic.getInstance().pauseStreaming(mBookId);
		if (rcr != null) {
			rcr.unregisterReceiver();
		}
	}

	/**
	 * The view's background must be an AnimationDrawable, or the cast fails. Starting is posted to
	 * the view, and the drawable is kept in animDrawable for Starter to start.
	 */
	private void initAnimationDrawable(ImageView view) {

		Drawable background = view.getBackground();

		animDrawable = (AnimationDrawable) background;
		view.post(new Starter());

	}

	class Starter implements Runnable {
		@Override
		public void run() {
			animDrawable.start();
		}
	}

	/**
	 * True unless recommended trial reading is on and the page is outside the trial; in that case
	 * it also swipes to the finish view before returning false.
	 */
	public boolean checkTrialPage(int page) {
		boolean isCanRead = true;
		if (mRecommendReadAll) {
			isCanRead = BookLogic.getInstance().checkTrialBookPage(mBookId, page);
			if (!isCanRead) {
				eRenderView.swipeToFinishView();
			}
			Log.d(LOGTAG, "checkTrialPage isCanRead:" + isCanRead + ",page:" + page);
		}
		return isCanRead;
	}

	/**
	 * Outside recommended trial reading every chapter is allowed; inside it, BookLogic decides and
	 * may show a dialog.
	 */
	public boolean checkTrialChapter(int chapter) {
		if (mRecommendReadAll) {
			return BookLogic.getInstance().checkTrialBookPageDialog(this, mBookId, chapter);
		}
		return true;
	}

	/**
	 * Returns null for any id other than the chapter loader. The catalog cursor's order flag is
	 * the negation of mIsReverse.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
		Loader<Cursor> loader = null;
		switch (id) {
		case LOADER_ID_GET_CHAPTER:
			loader = BookLogic.getInstance().getMonitorBookInfoCatalogByMaskCursorLoader(this, mBookId, !mIsReverse);
			break;
		}
		return loader;
	}

	/**
	 * Swaps the new catalog cursor into the gallery adapter. mGalleryAdapter must exist by then,
	 * and ONCREATE_MESSAGE creates it before starting the loader.
	 */
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		if (loader.getId() == LOADER_ID_GET_CHAPTER) {
			mGalleryAdapter.swapCursor(cursor);
			Log.d("", "ChapterGalleryAdapter getItemId " + mGalleryAdapter.getItemId(0) + ","
					+ mGalleryAdapter.getItemId(1) + ", cursor=" + mGalleryAdapter.getCount());
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		if (loader.getId() == LOADER_ID_GET_CHAPTER) {
			mGalleryAdapter.swapCursor(null);
		}
	}

	/**
	 * Gallery item ids are page numbers. In touch layout 1, the first tap on an item only selects
	 * it, and a second tap on the selected item jumps and closes. Other layouts jump and close on
	 * the first tap. Taps during the close animation are ignored.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (!actionBarExCloseing) {
			SpinnerAdapter adapter = actionBarEx.getChapterBrowser().getAdapter();
			int page = (int) adapter.getItemId(position);

			ChapterGalleryAdapter cAdapter = (ChapterGalleryAdapter) actionBarEx.getChapterBrowser().getAdapter();
			Log.d("", "cAdapter.getTouchLayout() : " + cAdapter.getTouchLayout());
			if (cAdapter.getTouchLayout() == 1) {
				int index = (int) actionBarEx.getChapterBrowser().getSelectedItemId();
				if (index == page) {
					changePageIndex(eRenderView.getPageIndex(page), false);
					closeActionBar(cAdapter.getTouchLayout());
				} else {
					cAdapter.setSelected(page);
				}
			} else {
				changePageIndex(eRenderView.getPageIndex(page), false);
				closeActionBar(cAdapter.getTouchLayout());
			}

		}
	}

	/**
	 * The dialog is built on the first call and reused; later calls keep the message, button text
	 * and action that match the login state captured at that first call.
	 */
	public void showJoinRentDlg() {
		final boolean isLogin = UserPreferencesManager.getInstance().isSessionExist();
		final String msg;
		final String btnStr;
		if (isLogin) {
			msg = getString(R.string.kbook_alert_add_to_monthly);
			btnStr = "加入";
		} else {
			msg = getString(R.string.kbook_alert_no_login);
			btnStr = "確定";
		}

		if (showJoinRentDialog == null) {
			showJoinRentDialog = new CustomAlertDialogBuilder(EPub3ReaderActivity.this, R.style.ShelfBookInfoDialog,
					new StringBuilder().append(getString(R.string.kbook_alert)).append("\n\n").append(msg).toString(),
					"取消", btnStr, new CustomAlertDialogBuilder.CustomAlertDialogListener() {
						@Override
						public void onRightBtnOnClick() {
							// Logged-in users are sent to the monthly package only when there is a
							// network connection; otherwise the dialog just closes. Logged-out
							// users go to the login screen. Both paths that navigate also finish
							// this activity.
							if (isLogin) {
								if (HBApplication.getInstance().isNetworkConnectivity()) {
									SystemManager.getInstance().addToMonthPkgURI(EPub3ReaderActivity.this);
									finish();
								}
							} else {
								Intent intent = new Intent();
								intent.setClass(EPub3ReaderActivity.this, WebLoginActivity.class);
								intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
								EPub3ReaderActivity.this.startActivity(intent);
								finish();
							}
						}

						@Override
						public void onLeftBtnOnClick() {
						}
					});

			showJoinRentDialog.show();
		} else {
			showJoinRentDialog.show();
		}
	}

	/**
	 * Hides the chapter gallery once, even if called again during the animation. Layout 1 fades
	 * out, other layouts slide up, and any overlay fragment is popped. The flag is released 200 ms
	 * after the animation ends, so taps landing during the animation cannot start another jump.
	 */
	private void closeActionBar(int touchLayout) {
		Log.d("", "actionBarExCloseing:" + actionBarExCloseing);
		if (!actionBarExCloseing) {
			actionBarExCloseing = true;

			Animation anim1 = AnimationUtils.loadAnimation(EPub3ReaderActivity.this, R.anim.chapter_gallery_top_out);
			if (touchLayout == 1) {
				anim1 = AnimationUtils.loadAnimation(EPub3ReaderActivity.this, android.R.anim.fade_out);
			}
			getSupportFragmentManager().popBackStack();
			anim1.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					actionBarExCloseing = true;
				}
				@Override
				public void onAnimationRepeat(Animation animation) {
					actionBarExCloseing = true;
				}
				@Override
				public void onAnimationEnd(Animation animation) {
					actionBarEx.setVisibility(View.GONE);
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							actionBarExCloseing = false;
						}
					}, 200L);
				}
			});
			actionBarEx.startAnimation(anim1);
		}
	}

	/**
	 * Otto subscriber, active between onResume and onPause. Download percentages are mapped onto
	 * the overlay: metadata chapter 0 fills 0 to 20, and other chapters fill 20 to 100. Example:
	 * 50 percent of chapter 0 gives 10, and 50 percent of chapter 3 gives 20 + 40 = 60. The bar
	 * only rises, and the update runs on the UI thread.
	 */
	@Subscribe
	public void downloadProgressChanged(final DownloadTaskProgressEvent downloadProgressEvent) {
		final ReaderLoadingView loadingView = this.loadingView;

		try {
			if (loadingView != null && downloadProgressEvent != null) {
				if (this.mBookId.equals(downloadProgressEvent.getBookId())) {
					int percentage;
					// The chapter is compared with the string 0, so a metadata event must report
					// its chapter in that form.
					if ("0".equals(downloadProgressEvent.getChapter())) {
						percentage = (int) (downloadProgressEvent.getPercentage() * 0.2);

					} else {
						percentage = 20;
						percentage += (int) (downloadProgressEvent.getPercentage() * 0.8);
					}
					final int mPercentage = percentage;
					if (downloadProgressEvent != null) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (EPub3ReaderActivity.this.loadingView != null) {
									try {
										if (progressView != null && progressView.getProgress() < mPercentage) {
											progressView.setProgress(mPercentage);
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}
						});
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		BusProvider.getInstance().register(this);
	}

	/**
	 * Each pause closes the current chapter's reading log before unregistering from the bus.
	 */
	@Override
	protected void onPause() {
		endLogChapter(mNowChapter, mNowPage);
		super.onPause();
		BusProvider.getInstance().unregister(this);
	}

	@Override
	protected void onRestart() {
		crateReadChapterLog();
		super.onRestart();
	}

	/**
	 * A back release while the bottom toolbar is open only hides the toolbar and returns false
	 * without calling the superclass; all other cases go to the default handling.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && scrollToolView != null
				&& scrollToolView.isToolBarShown()) {
			scrollToolView.hideBottomToolBar();
			return false;
		}
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * These wrappers are protected, so a subclass can replace the download checks, paths and data
	 * sources.
	 */
	protected boolean isChapterDownloaded(String bookId, int chapter) {
		return DownloadLogic.getInstance().isChapterDownloaded(bookId, chapter);
	}

	protected boolean isPageDownloaded(String bookId, int topage) {
		return DownloadLogic.getInstance().isPageDownloaded(bookId, topage);
	}

	protected String getBookExtractDirPath(String bookId, boolean isTrial) {
		return BookManager.getInstance().getBookExtractDirPath(bookId, isTrial);
	}

	protected boolean bookMetaIsFinish(String bookId) {
		return DownloadLogic.getInstance().bookMetaIsFinish(bookId);
	}

	protected Map<String, BookPageItem> getBookPageList(String bookId) {
		return BookLogic.getInstance().getBookPageList(bookId, !isImportBook);
	}

	protected Map<String, BookChapterItem> getBookChapterInfo(String bookId) {
		return BookLogic.getInstance().getBookChapterInfo(bookId);
	}

	/**
	 * Finds the first page at or after page that passes the trial check and has a render-view
	 * index, stepping one page at a time. Example: starting at 1, with pages 1 and 2 unreadable
	 * and page 3 readable, it returns 3. When the book has no trial chapter-page data, it opens
	 * the chapter error dialog and returns -1.
	 */
	private int getIsTrialPage(int page) {
		int result = -1;
		if (!BookLogic.getInstance().checkTrialChPageByBook(mBookId)) {
			openBookChapterError();
		} else {
			boolean isCanRead = BookLogic.getInstance().checkTrialBookPage(mBookId, page);
			Log.d(LOGTAG, "getIsTrialPage page " + page + ",isCanRead:" + isCanRead);
			if (isCanRead && eRenderView.getPageIndex(page) != -1) {
				result = page;
			} else {
				result = getIsTrialPage(page + 1);
			}
		}
		return result;
	}

	/**
	 * Posted, so the dialog opens after the current work. It reports mNowChapter as it stands when
	 * the post runs, with code 6 and the book error type.
	 */
	private void openBookErrorMsg() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				String mUserId = SystemManager.getInstance().getCurrentUser();
				BookLogic.getInstance().openBookErrorDialog(EPub3ReaderActivity.this, mUserId, mBookId, String.valueOf(mNowChapter),
						6, BookLogic.BookErrorType.BookError);
			}
		});
	}

	/**
	 * Same as openBookErrorMsg but with the chapter error type. It is used when initialization
	 * throws and when the book has no trial page data.
	 */
	private void openBookChapterError() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				String mUserId = SystemManager.getInstance().getCurrentUser();
				BookLogic.getInstance().openBookErrorDialog(EPub3ReaderActivity.this, mUserId, mBookId, String.valueOf(mNowChapter),
						6, BookLogic.BookErrorType.ChapterError);
			}
		});
	}
}
