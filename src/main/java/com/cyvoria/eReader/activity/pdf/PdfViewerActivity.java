/*
 * Runs the PDF reading screen. It reads the book id and working directory from the launching
 * intent and builds a PdfBookViewer that draws pages into a BookRenderView surface. On top of the
 * page it layers a freehand drawing view, cropped memo marks, a bookmark header, a bottom page
 * gallery and a top preview pager. Gestures, gallery clicks and quick-menu picks set the 0-based
 * currentPage and call onPageClick; the viewer then calls onPreRender and onRenderCompleted so the
 * overlays can be hidden and placed again for the new page. The book opens only when the download
 * listener's pageIsFinish calls initStreaming. Storage pages are 1-based, so the code adds or
 * subtracts one wherever it passes page numbers between the viewer and the database.
 */
package com.cyvoria.eReader.activity.pdf;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Scroller;
import android.widget.Toast;

import com.cyvoria.eReader.BaseReaderActivity;
import com.cyvoria.eReader.OnFragmentAction;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.RestartAlarmReceiver;
import com.cyvoria.eReader.actionbar.BookActionBar;
import com.cyvoria.eReader.book.data.BookInfo;
import com.cyvoria.eReader.book.data.MyDocumentData;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.DownloadLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.db.book.data.BookCut;
import com.cyvoria.eReader.db.book.data.BookMemo;
import com.cyvoria.eReader.db.provider.BookDBProvider;
import com.cyvoria.eReader.fragment.personal.MyDocumentMemoFragment;
import com.cyvoria.eReader.fragment.personal.MyDocumentNoteFragment;
import com.cyvoria.eReader.fragment.reader.LoadingFragment;
import com.cyvoria.eReader.fragment.reader.ReaderQuickMenuFragment;
import com.cyvoria.eReader.manager.BookLogManager;
import com.cyvoria.eReader.manager.CommunicationsManager;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.communication.RequestEvent;
import com.cyvoria.eReader.manager.communication.RequestType;
import com.cyvoria.eReader.manager.communication.ResultCodeReciver;
import com.cyvoria.eReader.util.LogUtil;
import com.cyvoria.eReader.view.CustomAlertDialogBuilder;
import com.cyvoria.eReader.view.MyDocumentMemoDialog;
import com.cyvoria.eReader.view.PdfPaintBarView;
import com.cyvoria.eReader.view.PdfToolBarView;
import com.cyvoria.eReader.view.QuickPopupView;
import com.cyvoria.eReader.view.QuickPopupViewC;
import com.cyvoria.eReader.view.ReaderAlertView;
import com.cyvoria.eReader.view.ReaderChgPageAlertView;
import com.cyvoria.eReader.view.ReaderHeaderView;
import com.cyvoria.eReader.view.ReaderQuickMenuView;
import com.cyvoria.eReader.view.ReaderSettingView;
import com.cyvoria.eReader.view.ReaderStatisticView;
import com.cyvoria.eReader.view.crop.CropImageView;
import com.cyvoria.eReader.view.crop.HighlightView;
import com.cyvoria.eReader.view.draw.DrawPDFView;
import com.cyvoria.eReader.viewer.BookRenderView;
import com.cyvoria.eReader.viewer.BookViewer;
import com.cyvoria.eReader.viewer.HamiBook;
import com.cyvoria.eReader.viewer.OnRenderListener;
import com.cyvoria.eReader.viewer.PageProvider;
import com.cyvoria.eReader.viewer.PdfGestureFilter;
import com.cyvoria.eReader.viewer.PdfOnGestureListener;
import com.cyvoria.eReader.viewer.pdf.PdfBook;
import com.cyvoria.eReader.viewer.pdf.PdfBookViewer;
import com.cyvoria.eReader.widget.CommentLabelBar;
import com.cyvoria.eReader.widget.ViewerActionBar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.ebookdroid.common.bitmaps.BitmapManager;
import org.ebookdroid.common.bitmaps.ByteBufferManager;

/**
 * One object serves as render listener, gallery click handler, touch blocker, fragment host,
 * download listener, draw-view listener and quick-menu listener. Callbacks from all of these
 * sources land on methods below and share the same fields, mainly currentPage, viewer, mMarkView
 * and the two memo maps, so a change to one callback's use of those fields affects the others.
 */
public class PdfViewerActivity extends BaseReaderActivity implements OnRenderListener, AdapterView.OnItemClickListener, View.OnTouchListener, OnFragmentAction, DownloadLogic.DownloadingListener, DrawPDFView.DrawPDFViewListener, ReaderQuickMenuFragment.QuickMenuListener {
	/**
	 * Id for the single loader started in initLoader; it only has to be unique within this
	 * activity's LoaderManager.
	 */
	private static final int BOOK_SETTING_LOADER_ID = 0;

	/** The log tag. */
	private static final String TAG = PdfViewerActivity.class.getSimpleName();
	
	/**
	 * Intent extra key for the book id. initBookInfo reads it, and onCreate reuses it when it
	 * schedules this activity again after a screen size change.
	 */
	public static final String EXTRAS_BOOKID_STRING = "bookid";

	/** The Constant EXTRAS_BOOK_WORKPATH_STRING. */
	public static final String EXTRAS_BOOK_WORKPATH_STRING = "workingDir";
	
	/**
	 * Optional 1-based page to open at. When the extra is absent, loadLastReadPage falls back to
	 * the stored last-read page.
	 */
	public static final String EXTRAS_PAGENO = "pageNo"; 

	/** The Constant DIALOG_DATA_SAVE. */
	private static final int DIALOG_DATA_SAVE = 0;
	
	/**
	 * Extra key holding the page index in onActivityResult data; that value becomes currentPage
	 * directly, with no one subtracted.
	 */
	public static final String LISTRESULT_DIRECTORY_GETPOS = "pos";
	
	/** The current screen width */
	protected static int mWidth = 0;
	/** The current screen height */
	protected static int mHeight = 0;
	
	String mPkgID = "";
	
	/** The book. */
	protected HamiBook book;

	/**
	 * Page index stored by renderPage after each settled render. It is separate from prevPage,
	 * which initState and onActivityResult set.
	 */
	protected int prePage = -1;
	/** The title action bar. */
	protected ViewerActionBar actionBarEx;
	/** The reader header view for KBook action bar. */
	protected ReaderHeaderView titleActionBar;
	/** The band view. */
	protected BookRenderView pdfView;
	/** The Gestures detector / listener. */
	protected PdfOnGestureListener gestureListener;

	/**
	 * Set in initPreviewPager to a PreviewSlidePagerAdapter. Because the field has the base type,
	 * calls to that adapter's own methods need a cast.
	 */
	protected FragmentPagerAdapter mPreviewPagerAdapter;

	/**
	 * Made visible by an edge tap in onPageSideClick and hidden again once onRenderCompleted runs
	 * for the next page.
	 */
	protected ViewPager mPreviewPager;
	/** The preview spineList gallery. */
	protected Gallery mGallery;
	/** The preview spineList gallery layout. */
	RelativeLayout mGalleryLayout;
	/** The mark image button. */
	ImageView mBookmarkImageView;

	/** The reading progress bar. */
	protected ProgressBar readingProgressBar;	
	/** The viewer. */
	protected BookViewer viewer;

	/** The workign directory. */
	protected String mWorkingDirectory;

	/** The invoke reader setting bar. */
	protected ImageView invokeReaderSettingBar;
	/** The reader setting view. */
	protected ReaderSettingView mReaderSettingView;
	/** The popout setting view. */
	protected QuickPopupViewC popoutSettingView;
	/** The popout report view. */
	protected QuickPopupViewC popoutReportView;


	/**
	 * Touch catcher whose events go to this activity's onTouch, which consumes every one of them.
	 */
	private View blockLayout;
	/** The animation image view. */
	protected ImageView animImageView;

	/** The end dialog. */
	protected Dialog mEndDialog;

	/**
	 * The current page index.
	 */
	protected int currentPage;
	protected int currentIndex = -1;
	/** The is reverse. */
	protected boolean mIsReverse = false;

	/**
	 * Bookmark header overlay. It is hidden before each render and placed again over the page's
	 * top edge by calculateBookMarkPos. It is also hidden while the paint bar is open and shown
	 * again when the bar closes.
	 */
	protected View pdf_activity_head;
	/**
	 * Main-thread handler built in onCreate. Delayed messages with the MSG_ codes below run
	 * through its callback, and memoObserver also delivers its change notices on it.
	 */
	protected Handler mHandler;
	/**
	 * Attached to the bookmark image at the end of onCreate. Each tap toggles the bookmark for the
	 * page the viewer currently reports.
	 */
	public View.OnClickListener mBookMarkImgBtnClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			toggleBookmark();
		}
	};

	/** The Constant MSG_OPEN_MEMO_EDIT. */
	private static final int MSG_OPEN_MEMO_EDIT = 0;  //編輯註釋
	
	/**
	 * Codes for mHandler messages. The payload differs by code: a memo id string, a book id
	 * string, a BookMemo, or the tapped header View. The handler casts msg.obj to match the code,
	 * so a sender must use the right type for the code it posts.
	 */
	private static final int MSG_OPEN_QUICK_MENU = 1;  //快速選單
	
	private static final int MSG_OPEN_MEMO_ADD = 2;   //新增註釋
	
	private static final int MSG_OPEN_QUICK_REPORT = 3;  //閱讀統計
	
	private static final int MSG_OPEN_QUICK_SETTING = 4;   //設定
	
	
	/**
	 * Dialog that cannot be cancelled, built in onCreate and shown from onLowMemory. Its only
	 * button sets an alarm for RestartAlarmReceiver and then kills this process.
	 */
	private AlertDialog mMemoryDialog;

	/** The pop layout. */
	protected FrameLayout popLayout;

	RelativeLayout settingBtn;

	/**
	 * The single loading overlay, added and removed by showInitLoading. renderPage also clears its
	 * block flag before it moves to a page.
	 */
	private LoadingFragment loadFragment = new LoadingFragment();
	/**
	 * Read from the isRecommenBook extra. It turns on the trial checks in checkLimitation and
	 * selects publish image 2 in initUiCtrl.
	 */
	protected boolean mRecommendBook;
	/**
	 * Mirrors the viewer's keep-scale setting. The setting popup toggles it, and each change is
	 * stored per user and book through BookLogic.
	 */
	protected boolean mScaleRatioLock;
	/**
	 * Current zoom relative to the fit scale, where 1.0 means fit. It is refreshed after renders,
	 * scale ends, double taps and resets, and the setting popup shows it.
	 */
	private float viewerRatio;
	
	protected String mHostBookID;
	/**
	 * Book record loaded in initWorkDirectory. It supplies the name, ISBN, package id, format and
	 * id used by memo, log, quick-menu and subscription code.
	 */
	protected BookInfo mAllBook;
	
	private ProgressDialog mLoadingDialog;
	
	/**
	 * Becomes true the first time the delayed surface setup finds a book attached. Until then
	 * onRenderCompleted does nothing and swipes do not turn pages.
	 */
	protected boolean isReaderInit = false;	
	/**
	 * Set only after initStreaming succeeds with a book that has pages, so later download
	 * callbacks skip the setup.
	 */
	protected boolean isStreamingInit = false;
	/**
	 * renderPage calls viewer.render and saves state only while this is true.
	 */
	protected boolean isSettingReady = false;
	/**
	 * Crop and memo tool bar popup. While it is showing, swipes and drag ends are ignored, and
	 * Back closes the crop instead of leaving the screen.
	 */
	private QuickPopupView toolBarPopup;	

	protected ArrayList<Integer> canReadPages;

	/**
	 * Side bar with one label per memo that has a note. Tapping a label posts MSG_OPEN_MEMO_EDIT
	 * with that memo's id.
	 */
	protected CommentLabelBar commentLabelBar;

	/** Memo **/
	protected ContentObserver memoObserver;
	/**
	 * Memos of the current page, keyed by the ImageView that draws each one. loadBookMemoInfo
	 * rebuilds it from the database, and showCutMarInfo and createCommentLabel read it.
	 */
	private HashMap<ImageView,BookMemo> memoList;
	/**
	 * The same memos keyed by their database id as a string. clickMemoEdit uses it to find the
	 * memo behind a tapped label.
	 */
	private HashMap<String,BookMemo> memoListById;
	private FrameLayout tipLayout;
	/**
	 * Reading hint view, created once by invokeIndicatorView.
	 */
	private View mReaderAlertView;
	/**
	 * Holds the page-turn hint. onPreRender hides it and calculateChangePagePos shows it again.
	 */
	private FrameLayout changePageLayout;
	/**
	 * Holds one ImageView per memo mark and is sized to the viewport by resetCropViewRange. It is
	 * hidden during drags and zooms and shown again when they end, because the marks are only
	 * placed again at that point.
	 */
	protected RelativeLayout cutMarkLayout;
	/** Crop Image */
	private CropImageView cutView;
	/**
	 * Wraps the crop view. While it is visible, showCutMarInfo does not place the marks again.
	 */
	protected RelativeLayout cropLayout;
	/**
	 * The mark being edited. It is set when the user touches a mark or when getEditBookMemo
	 * creates one, and cleared by single taps, closeCrop and saves. A mark whose memo _id is 0 or
	 * less has not been stored yet.
	 */
	protected ImageView mMarkView;
	/**
	 * Created once by changePageAlert on the first settled render. onDestroy clears its background
	 * drawables' callbacks.
	 */
	private ReaderChgPageAlertView mChangePageAlertView;
	/**
	 * Makes renderPage call changePageAlert only on the first render that passes isSettingReady.
	 */
	protected boolean isAddChangePageAlert;		

    /**
     * Result receiver registered in onCreate and unregistered in both finish and onDestroy.
     */
    private ResultCodeReciver rcr;	
    
	protected int mBookLogShelfType;

	
	/**
	 * Used by endLog to insert reading-time rows.
	 */
	private BookLogManager bookLogmgr;
	/**
	 * Start time, in epoch milliseconds, of the page-reading interval that endLog records. It is
	 * reset in onCreate, in onRestart and after each saveChapterLog.
	 */
	String mReadChapterTime;

	
    /**
     * Paint toolbar. The PAINT tool shows it, and save, cancel and delete hide it again.
     */
    PdfPaintBarView drawToolLayout;
    
	/**
	 * Drawing surface over the page. Its scale and pivot must be reset after every zoom or pan so
	 * that strokes line up with the page.
	 */
	protected DrawPDFView drawView;

	/**
	 * Hex colours that changeSetting parses with Color.parseColor.
	 */
	private final String DRAW_TOOL_COLOR_RED = "#ff0000";
	private final String DRAW_TOOL_COLOR_YELLOW = "#ffd800";
	private final String DRAW_TOOL_COLOR_GREEN = "#009e07";
	private final String DRAW_TOOL_COLOR_BLUE = "#009cff";

    /**
     * Orientation captured by initDrawView. Drawings are stored and loaded per user, book, page
     * and this orientation.
     */
    int currentOrientation;

	/**
	 * Adds the reading hint to tipLayout only when the field is null; the hint's cancel callback
	 * removes the view again. The field is never cleared here, so a cancelled hint is not added
	 * again while this activity lives. onRenderCompleted calls this when the mReaderAlert
	 * preference is 0.
	 */
	protected synchronized void invokeIndicatorView() {
		if (mReaderAlertView == null) {
			boolean isVipView = false;
			mReaderAlertView = new ReaderAlertView(this, mIsReverse, true, isVipView, new ReaderAlertView.readerAletrListen() {
				
				@Override
				public void cancelAlert() {
					if(mReaderAlertView != null) {
						tipLayout.removeView(mReaderAlertView);
					}					
				}
			});
			tipLayout.addView(mReaderAlertView);
		}
	}

	public PdfViewerActivity() {
		super();
	}

	/**
	 * Sets up the screen without opening the book; that waits for pageIsFinish. findViews must run
	 * before setActionBar, initUiCtrl and the surface callback, which use the fields it fills.
	 * initViewer must run before initUiCtrl, and loadLastReadPage sets currentPage before the
	 * surface callback reads it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		isAddChangePageAlert = false;
		setContentView(R.layout.act_pdfvieweractivity);

		// Covers the page with the loading fragment until onRenderCompleted removes it.
		showInitLoading(true);

		mPDFLayout = (FrameLayout)findViewById(R.id.pdf_reader_layout);		
		animImageView = (ImageView) findViewById(R.id.animImageView);
		changePageLayout = (FrameLayout)findViewById(R.id.pdf_reader_change_page);
		tipLayout = (FrameLayout)findViewById(R.id.tip_layout);
        
        drawView = (DrawPDFView)findViewById(R.id.pdf_activity_drawview);
        // Stroke ends are reported to onDrawEnd, which turns the undo and delete buttons back on.
        drawView.setDrawPDFViewListener(this);
		// Puts the drawing view's surface above the page render surface.
		drawView.setZOrderMediaOverlay(true);
		cutView = (CropImageView) findViewById(R.id.pdf_activity_cutview);
		BookLogic.getInstance().closeHardwareAcceleration(cutView);
		cropLayout = (RelativeLayout) findViewById(R.id.cropLayout);
		cutMarkLayout = (RelativeLayout) findViewById(R.id.cutMarkLayout);
		

		// Both memo maps start empty; loadBookMemoInfo fills them once a page has rendered.
		memoList = new HashMap<ImageView,BookMemo>();
		memoListById = new HashMap<String,BookMemo>();
		
		// Starts the first reading interval that endLog will record.
		mReadChapterTime = String.valueOf(System.currentTimeMillis());
		bookLogmgr = BookLogManager.getInstance();
		Bundle bundle = getIntent().getExtras(); 
		
		// Must run before anything reads mHostBookID, mWorkingDirectory or mAllBook.
		initBookInfo(bundle);		
		mBookLogShelfType = bundle.getInt("BookLogShelfType");
	
		Log.d("hamibook2","mHostBookID:"+mHostBookID+",mWorkingDirectory:"+mWorkingDirectory);
		
		findViews();
		
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager mWindowManager = ((WindowManager) getSystemService(WINDOW_SERVICE));
		mWindowManager.getDefaultDisplay().getMetrics(metrics);
		mRecommendBook = bundle.getBoolean("isRecommenBook");
		
		// mWidth and mHeight are static, so they survive across instances within the process. The
		// first launch records the display size. A later launch compares against it, so an
		// instance created at a different size takes the restart branch below.
		if(mWidth <= 0 || mHeight <= 0){
			mWidth = metrics.widthPixels;
			mHeight = metrics.heightPixels;
		}else{
			// screen size changed: restart this activity with the new size
			if(mWidth != metrics.widthPixels || mHeight != metrics.heightPixels){
				// The new intent carries only the book id, so the next launch resolves its working
				// directory through initWorkDirectory. The alarm fires about 100 ms later, after
				// this instance has finished, and the stored size is updated first so the new
				// instance does not restart again.
				Intent intent = new Intent(this, PdfViewerActivity.class);
				Bundle b = new Bundle();
				b.putString(EXTRAS_BOOKID_STRING,mHostBookID);
				intent.putExtras(b);
				AlarmManager mAlarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
				mAlarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 100, PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
				mWidth = metrics.widthPixels;
				mHeight = metrics.heightPixels;
				finish();
				return;
			}
		}
		
		// Built up front so onLowMemory only has to show it. Once the button has set the
		// one-second alarm and killed the process, RestartAlarmReceiver handles what happens next.
		mMemoryDialog = new AlertDialog.Builder(PdfViewerActivity.this).setMessage("系統偵測：您的裝置記憶體不足，需要重新開啟程式哦~").setNegativeButton("確定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
					Context ctx = PdfViewerActivity.this.getApplicationContext();
					assert ctx != null;
					Intent intent = new Intent(ctx, RestartAlarmReceiver.class);
					PendingIntent pi = PendingIntent.getBroadcast(ctx, 0, intent, 0);
					AlarmManager mgr = (AlarmManager)PdfViewerActivity.this.getSystemService(Context.ALARM_SERVICE);
					mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, pi);
					android.os.Process.killProcess(android.os.Process.myPid());
			}
		}).setCancelable(false).create();
		
		// The top bar starts hidden; a single tap shows it through toggleMenu.
		titleActionBar.setVisibility(View.GONE);

		// 到最後一頁是否要結束程式
		mEndDialog = new CustomAlertDialogBuilder(this, R.style.ShelfBookInfoDialog, getString(R.string.reader_view_page_is_end), "否", "是",
				new CustomAlertDialogBuilder.CustomAlertDialogListener() {

					@Override
					public void onRightBtnOnClick() {
						mEndDialog.dismiss();
						finish();
					}

					@Override
					public void onLeftBtnOnClick() {
						mEndDialog.dismiss();
					}
				});
		// The end-of-book dialog closes only through its buttons: the right one also finishes the
		// activity, and the left one just dismisses. initStreaming hands it to the viewer.
		mEndDialog.setCancelable(false);

		// Each branch returns true, so the message counts as handled whatever its code.
		mHandler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				switch (msg.what) {
				case MSG_OPEN_MEMO_EDIT:
					String id = (String) msg.obj;
					clickMemoEdit(id);
					break;
				case MSG_OPEN_QUICK_MENU:
					String bookId = (String) msg.obj;
					clickQuickMenu(bookId);
					break;
				case MSG_OPEN_MEMO_ADD:
					BookMemo bookmemo = (BookMemo) msg.obj;
					clickMemoAdd(bookmemo);
					break;
				case MSG_OPEN_QUICK_REPORT:
					View v = (View) msg.obj;
					showReportView(v);
					break;
				case MSG_OPEN_QUICK_SETTING:
					View cv = (View) msg.obj;
					showSettingView(cv);
					break;
				default:
					break;
				}
				return true;
			}
		});
		
		rcr = new ResultCodeReciver(this);
		rcr.registerReceiver();
		
		// Reloads the page's memo marks whenever the memo table changes. It is registered in
		// onResume and unregistered in onPause, and because it is built with mHandler, the reload
		// runs on the main thread.
		memoObserver = new ContentObserver(mHandler){
			@Override
			public void onChange (boolean selfChange){
				super.onChange(selfChange);
				loadBookMemoInfo();
			}
		};

		// Wires the paint bar and crop view listeners. surfaceChanged calls it again and replaces
		// them with new instances.
		initDrawTool();
		/*
		 * Initialize the basic objects here.
		 */		
		initViewer();
		
		
		/*
		 * Initialize the action bar here.
		 */
		setActionBar();

		/*
		 * Initialize the UI controls here.
		 */
		initUiCtrl();
	
		initPublicNotify();
		// Set before the surface callback is added, because the delayed setup renders this page.
		currentPage = loadLastReadPage();
		SurfaceHolder holder = pdfView.getHolder();
		assert holder != null;
		holder.addCallback(new SurfaceHolder.Callback() {
			@Override
			public void surfaceCreated(SurfaceHolder holder) {
				
			}
			@Override
			public void surfaceChanged(SurfaceHolder holder, final int format, final int width, final int height) {
				// Each surface size change waits 500 ms and then, on the main thread, sets the
				// viewer's viewport to the new size, asks for the current page and rebuilds the
				// draw view and draw tools. A rotation therefore runs the whole setup below again.
				new Handler().postDelayed(
			              new Runnable() { 
			                    public void run() { 
									Log.e("", "surfaceChanged");
									viewer.setViewPort(width, height);
									onPageClick(currentPage);
									if(drawView != null){
										// Passes the viewport size and the page's vertical offset,
										// which is half the spare height. Example: viewport height
										// 1920 and render height 1500 give (1920 - 1500) >> 1 =
										// 210.
										drawView.setPDFSize(viewer.getViewPort()[0], viewer.getViewPort()[1], (viewer.getViewPort()[1] - viewer.getPageProvider().getRenderSize()[1]) >> 1);
										Log.d("DrawView","RenderSize width:"+viewer.getPageProvider().getRenderSize()[0]+",RenderSize height:"+viewer.getPageProvider().getRenderSize()[1]+", getViewPort width:"+viewer.getViewPort()[0]+", getViewPort height:"+viewer.getViewPort()[1]);
									}
									checkBookmark();

									HamiBook pbook = viewer.getHamiBook();
									if (pbook != null) {
										// A right-to-left book sets mIsReverse, which the draw
										// view and the page-turn hint receive.
										mIsReverse = !pbook.isPageRightDirection();
										initDrawView();
										initDrawTool();
										
										BaseAdapter swl = (BaseAdapter) mGallery.getAdapter();
										if (swl != null) {
											swl.notifyDataSetChanged();// 更新Adpter
										}
										
										// From here on, onRenderCompleted places the overlays and
										// swipes are allowed to turn pages.
										isReaderInit = true;									
									}
			                    } 
			               }, 500);  
			}
			
			@Override
			public void surfaceDestroyed(SurfaceHolder holder) {
				
			}
		});

		mBookmarkImageView.setOnClickListener(mBookMarkImgBtnClick);
	}
	
	/**
	 * Acts only while the top bar is visible. Any report popup still showing is closed. The button
	 * gets its pressed image, and a new popup with a new statistics view opens below it.
	 * Dismissing the popup restores the button's selector background. mHandler calls this with the
	 * tapped header view.
	 */
	private void showReportView(View v) {
		if(titleActionBar.isShown()){
			if(popoutReportView != null && popoutReportView.isShowing()){
				popoutReportView.dismiss();
			}
			v.setBackgroundResource(R.drawable.btn_report_on);
			
			popoutReportView = new QuickPopupViewC(v.getContext(),QuickPopupView.QuickOrientation.VERTICAL,QuickPopupView.QuickPositionPriority.DOWN,true,
					SystemManager.getInstance().convertDpToPixel(290f),
					SystemManager.getInstance().convertDpToPixel(320f),
					SystemManager.getInstance().convertDpToPixel(9f));
			
			ReaderStatisticView mReaderStatisticView = new ReaderStatisticView(this, mHostBookID, 1);
			popoutReportView.setArrowUpImageResource(R.drawable.setting_arrow);
			popoutReportView.addChildView(mReaderStatisticView);

			popoutReportView.setTouchable(true);
			popoutReportView.setOutsideTouchable(false);
			popoutReportView.setOnDismissListener(new PopupWindow.OnDismissListener() {

				@Override
				public void onDismiss() {
					v.setBackgroundResource(R.drawable.btn_report_selector);
				}
			});
			popoutReportView.setFocusable(false);
			popoutReportView.showAt(v, QuickPopupView.QuickPosition.BOTTOM);
		}
	}
	
	/**
	 * Acts only while the top bar is visible. Unlike the report popup, the setting popup and its
	 * ReaderSettingView are created once and reused. The child view is added only when either
	 * object was just created, so a reused popup does not get the same child twice.
	 */
	private void showSettingView(View v) {
		if(titleActionBar.isShown()){
			boolean isnewObj = false;
			boolean isnewSubObj = false;
			if(popoutSettingView != null && popoutSettingView.isShowing()){
				popoutSettingView.dismiss();
			}
			v.setBackgroundResource(R.drawable.btn_setting);
			
			if(popoutSettingView == null){
				isnewObj = true;
				popoutSettingView = new QuickPopupViewC(v.getContext(),QuickPopupView.QuickOrientation.VERTICAL,QuickPopupView.QuickPositionPriority.DOWN,true,
						SystemManager.getInstance().convertDpToPixel(272f),
						SystemManager.getInstance().convertDpToPixel(184f),
						SystemManager.getInstance().convertDpToPixel(9f));
			}
			
			popoutSettingView.setArrowUpImageResource(R.drawable.setting_arrow);				
			
			if(mReaderSettingView == null){
				isnewSubObj = true;
				mReaderSettingView = new ReaderSettingView(this, 2);
			}
			
			mReaderSettingView.setScaleRatioLock(mScaleRatioLock);
			// Fit scale is treated as at least 1 for the display. Example: scale 3.0 with fitScale
			// 1.5 shows 2.0, while scale 3.0 with fitScale 0.8 uses 1 and shows 3.0.
			float fitScale = Math.max(viewer.fitScale, 1f);
			viewerRatio = viewer.getScaleRatio() / fitScale;
			mReaderSettingView.setScaleRatioText(viewerRatio);
			
			mReaderSettingView.setSettingOnClickListener(
					new ReaderSettingView.SettingOnClickListener() {

						@Override
						public void onClick(int event) {
							String userId = SystemManager.getInstance()
									.getCurrentUser();
							
							switch (event) {
							case 0: // reset scale ratio
								// The factor fitScale / current scale turns the current scale into
								// the fit scale; for example, 1.5 / 3.0 = 0.5 for a page at 3.0.
								// viewerRatio is then recomputed without the floor of 1 used
								// above.
								viewer.scale(viewer.fitScale / viewer.getScaleRatio());
								viewer.render();
								PdfViewerActivity.this.viewerRatio = viewer.getScaleRatio() / viewer.fitScale;								

								popoutSettingView.dismiss();
								break;

							case 1: // scale ratio lock

								mScaleRatioLock = mReaderSettingView.isScaleRatioLock();
								viewer.setKeepScaleSetting(mScaleRatioLock);
								Log.d("", "2. isKeepScaleSetting: " + viewer.isKeepScaleSetting() + "," + mScaleRatioLock);								
								
								// Locking saves the current scale and the page provider's pivot
								// per user and book through BookLogic. Unlocking calls BookLogic's
								// close method instead. Both paths dismiss the popup.
								if(mScaleRatioLock){									
									float offsetX = viewer.getPageProvider().getPivot()[0];
									float offsetY = viewer.getPageProvider().getPivot()[1];									
									BookLogic.getInstance().setReaderScaleRatioLock(userId, mHostBookID, viewer.getScaleRatio(), offsetX, offsetY);
								}else{
									BookLogic.getInstance().closeReaderScaleRatioLock(userId, mHostBookID);
								}
								popoutSettingView.dismiss();

								break;

							default:
								break;
							}
						}
					});
			
			if(isnewObj || isnewSubObj){
				popoutSettingView.addChildView(mReaderSettingView);
			}
			
			popoutSettingView.setOutsideTouchable(false);
			popoutSettingView.setTouchable(true);
			popoutSettingView.setOnDismissListener(new PopupWindow.OnDismissListener() {

				@Override
				public void onDismiss() {
					v.setBackgroundResource(R.drawable.btn_setting_selector);
				}
			});
			popoutSettingView.setFocusable(false);
			popoutSettingView.showAt(v, QuickPopupView.QuickPosition.BOTTOM);
		}
	}

	/**
	 * Opens the PDF from the working directory. The key is the device's ANDROID_ID, or a fixed
	 * literal when that is null. The book is then attached to the viewer, and both preview
	 * adapters are built from it. Exceptions propagate through initStreaming to pageIsFinish,
	 * which calls openBookFail.
	 */
	protected void initBook() throws Exception {
		String aesKey = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		if(aesKey == null){
			aesKey = "AES_KEY_PLACEHOLDER";
		}

		book = new PdfBook(mHostBookID, mWorkingDirectory, aesKey);
		viewer.setHamiBook(book);

		initGalleryAdapter();// 底部相簿預覽
		initPreviewPager(); // 上方預覽
	}

	// 上方影像預覽
	private void initPreviewPager() {
		// Builds the top preview pager from the book's thumbnail list. The touch listener below
		// returns true for every event, so the user cannot swipe the pager; it moves only through
		// setCurrentItem in onPageSideClick.
		mPreviewPager = (ViewPager) findViewById(R.id.previewPager);
		mPreviewPagerAdapter = new PreviewSlidePagerAdapter(
				getSupportFragmentManager());
		((PreviewSlidePagerAdapter) mPreviewPagerAdapter)
				.setHamiBook(book);
		mPreviewPager.setAdapter(mPreviewPagerAdapter);
		LogUtil.w(TAG, "PreviewSlidePagerAdapter, getLayoutAnimation = " + mPreviewPager.getLayoutAnimation());

		// consume all touch events on the preview pager
		mPreviewPager.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		setViewPagerTransFromEffect(mPreviewPager);
		mPreviewPager.setOnPageChangeListener(mOnPageChangeListener);	
	}
	
	protected void setViewPagerTransFromEffect(ViewPager mViewPager) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
		}
	}

	/**
	 * getItemId is used in both directions: here it maps a page to a gallery position, and in
	 * onItemClick it maps a position back to a page. The adapter's mapping therefore has to be its
	 * own inverse, as a plain or reversed order is.
	 */
	protected void initGalleryAdapter() {
		mGallery.setAdapter(new PDFPreviewAdapter(this, viewer));
		mGallery.setSelection((int) mGallery.getAdapter().getItemId(currentPage));
	}
	
	/**
	 * Creates the viewer around this activity's gesture listener and links it to the render
	 * surface in both directions. From then on the viewer reports render start and end to
	 * onPreRender and onRenderCompleted. The scale lock flag starts from the viewer's own setting.
	 */
	protected void initViewer() {
		gestureListener = getViewerOnGestureListener();
		viewer = new PdfBookViewer(gestureListener);
		pdfView.setBookViewer(viewer);
		viewer.setActionView(pdfView);
		viewer.setRenderViewAction(pdfView);
		viewer.setOnRenderListener(this);
		
		mScaleRatioLock = viewer.isKeepScaleSetting();
	}

	/**
	 * Runs once the book reports pages. It stores currentPage as the last read page and sets
	 * prevPage. The progress bar is sized to the page count and set to the page's book index plus
	 * one, so index 0 shows 1 of N.
	 */
	private void initState() {
		
		Log.i("", "last read page no: " + currentPage);
		
		saveLastReadPage();	
		Log.d("hamibook2","initState:"+currentPage);
		prevPage = currentPage;
		readingProgressBar.setMax(book.getTotalPageNum());
		int index = viewer.getHamiBook().getPageIndex(currentPage);
		readingProgressBar.setProgress(index + 1);
	}

	/**
	 * Connects the touch blocker, the header buttons and the comment label bar. It needs the
	 * viewer and the views already in place.
	 */
	private void initUiCtrl() {

		// block the touch event here.
		blockLayout.setOnTouchListener(this);

		// 上方功能列
		titleActionBar.setPublishImage(mRecommendBook ? 2 : 0);
		// Click codes: 0 back, 1 follow new issues, 2 quick menu, 3 report, 4 settings. Open
		// popups are closed first and recorded in dismissView, so tapping the report or setting
		// button while its own popup is showing only closes that popup.
		titleActionBar.setReaderHeaderViewOnClickListener(new ReaderHeaderView.ReaderHeaderViewOnClickListener() {

			@Override
			public void onClick(int click,final View v) {
				int dismissView = -1;
				if(popoutReportView != null && popoutReportView.isShowing()){
					popoutReportView.dismiss();
					dismissView = MSG_OPEN_QUICK_REPORT;
				}
				if(popoutSettingView != null && popoutSettingView.isShowing()){
					popoutSettingView.dismiss();
					dismissView = MSG_OPEN_QUICK_SETTING;
				}
				if (click == 0) {  
					// 返回
					new BookActionBar.IntentAction(PdfViewerActivity.this, createIntent(), R.drawable.btn_back_selector).performAction(null);
				} else if (click == 1) {
					// 新刊追蹤
					clearMenu();
					// Following needs a network connection. If the ISBN already has a
					// subscription, the call passes true and its ticket goes to deleteTicketId.
					// Otherwise, only when push is on, the call passes false and its ticket goes
					// to orderTicketId. The receivers match broadcasts against these tickets.
					if (SystemManager.checkNetWorkState(PdfViewerActivity.this)) {
						if (checkOrderBook()) {
							BookLogic.getInstance().buyOrJoinOrSubscribe(PdfViewerActivity.this, mAllBook.getBook_id(),
									mAllBook.getBook_name(), mAllBook.getBook_ISBN(), mAllBook.getBookPackageId(), false, true, mAllBook.getOrderType(), new BookLogic.BookNotifyTicketListener() {
										@Override
										public void onReceivedTicket(long ticketId) {
											deleteTicketId = ticketId;
										}
									});
						} else if (checkPushServerIsOpen()) {
							BookLogic.getInstance().buyOrJoinOrSubscribe(PdfViewerActivity.this, mAllBook.getBook_id(),
									mAllBook.getBook_name(), mAllBook.getBook_ISBN(), mAllBook.getBookPackageId(), false, false, mAllBook.getOrderType(), new BookLogic.BookNotifyTicketListener() {
										@Override
										public void onReceivedTicket(long ticketId) {
											orderTicketId = ticketId;
										}
									});
						}
					}
				} else if (click == 2) { //快速選單
					// The 500 ms delay and the hasMessages check mean that rapid taps open the
					// quick menu only once.
					if (mHandler.hasMessages(MSG_OPEN_QUICK_MENU)) {
						Log.i("PdfViewerActivity", "message MSG_OPEN_QUICK_MENU already exist");
					} else {
						Message msg = mHandler.obtainMessage();
						msg.what = MSG_OPEN_QUICK_MENU;
						msg.obj = mAllBook.getBook_id();
						mHandler.sendMessageDelayed(msg, 500);
					}

				} else if (click == 3 && MSG_OPEN_QUICK_REPORT != dismissView){
					if (mHandler.hasMessages(MSG_OPEN_QUICK_REPORT)) {
						Log.i("PdfViewerActivity", "message MSG_OPEN_QUICK_REPORT already exist");
					} else {
						Message msg = mHandler.obtainMessage();
						msg.what = MSG_OPEN_QUICK_REPORT;
						msg.obj = v;
						mHandler.sendMessageDelayed(msg, 10);
					}
						
				} else if (click == 4 && MSG_OPEN_QUICK_SETTING != dismissView){
					if (mHandler.hasMessages(MSG_OPEN_QUICK_SETTING)) {
						Log.i("PdfViewerActivity", "message MSG_OPEN_QUICK_SETTING already exist");
					} else {
						Message msg = mHandler.obtainMessage();
						msg.what = MSG_OPEN_QUICK_SETTING;
						msg.obj = v;
						mHandler.sendMessageDelayed(msg, 10);
					}
						
				}
			}
		});
		
		// 右側編輯文字框讓使用者編輯
		commentLabelBar.setOnLabelClickListener(new CommentLabelBar.OnLabelClickListener() {
			Message msg;
			@Override
			public void onLabelClick(final String id) {
				// Taps arriving within the 500 ms window of an earlier tap are dropped, so only
				// one editor opens.
				if (mHandler.hasMessages(MSG_OPEN_MEMO_EDIT)) {
					Log.i("PdfViewerActivity", "message MSG_OPEN_MEMO_EDIT already exist");
				} else {
					msg = mHandler.obtainMessage();
					msg.what = MSG_OPEN_MEMO_EDIT;
					msg.obj = id;
					mHandler.sendMessageDelayed(msg, 500);
				}
			}
		});
	}

	/**
	 * Only refreshes the follow icon from the subscription table.
	 */
	private void initPublicNotify() {
		checkOrderBook();
	}

	
	protected ReaderQuickMenuFragment mQuickMenuFragment;
	FrameLayout mPDFLayout;
	
	/**
	 * Starts the settings loader with this viewer and book id. initStreaming calls it only after
	 * the book has pages.
	 */
	protected void initLoader() {
		getSupportLoaderManager().initLoader(BOOK_SETTING_LOADER_ID, null, 
				new PdfSettingCallback(PdfViewerActivity.this, viewer, mHostBookID));
	}
	

	/**
	 * Init loading dialog.
	 */
	private void initLoadingDialog() {
		if(mLoadingDialog == null){
			mLoadingDialog = new ProgressDialog(this);
		}
		mLoadingDialog.setCancelable(false);
		mLoadingDialog.setMessage("Loading...");
	}

	/**
	 * Pairs with onPause: the download listener and the memo observer are registered only while
	 * the activity is in the foreground.
	 */
	@Override
	protected void onResume() {
		super.onResume();	
		DownloadLogic.getInstance().registerDownloadingListener(this);
		getContentResolver().registerContentObserver (BookDBProvider.URI_BookMemo, true, memoObserver);
	}
	
	/**
	 * Looks up the views that setActionBar, initUiCtrl and the surface setup use, so it must run
	 * before them. The page header and the seek bar start hidden.
	 */
	public void findViews() {
		pdfView = (BookRenderView) findViewById(R.id.renderview);
		actionBarEx = (ViewerActionBar) findViewById(R.id.book_actionbarex);
		settingBtn = (RelativeLayout) findViewById(R.id.setting_bg);
		mGalleryLayout = (RelativeLayout) findViewById(R.id.actionbar_layout_gallery);
		mGallery = (Gallery) findViewById(R.id.actionbar_gallery);
		mBookmarkImageView = (ImageView) findViewById(R.id.pdf_activity_bookmark);

		blockLayout = findViewById(R.id.blockLayout);
		
		readingProgressBar = (ProgressBar) findViewById(R.id.reading_progressBar);
		invokeReaderSettingBar = (ImageView) findViewById(R.id.pdf_reader_setting);
		titleActionBar = (ReaderHeaderView) findViewById(R.id.reader_actionbar);
		titleActionBar.displaySeekBar(false);
		commentLabelBar = (CommentLabelBar) findViewById(R.id.commentLabelBar);
		pdf_activity_head = findViewById(R.id.pdf_activity_head);
		
		pdf_activity_head.setVisibility(View.GONE);

		popLayout = (FrameLayout) findViewById(R.id.popLayout);
	}
	
	/** views will be set visible/invisible in this function **/
	protected void setActionBar(){
		// Hides the extended action bar, shows the page gallery and routes gallery clicks to
		// onItemClick.
		actionBarEx.setVisibility(View.GONE);
		mGalleryLayout.setVisibility(View.VISIBLE);
		mGallery.setOnItemClickListener(this);
		mGallery.setVisibility(View.VISIBLE);	
		actionBarEx.getChapterBrowser().setVisibility(View.GONE);
	}

	/**
	 * Gives the draw view the user, book, page and orientation that key its stored drawings, then
	 * sets its orientation.
	 */
	void initDrawView(){
		currentOrientation = getResources().getConfiguration().orientation;
		drawView.setDBParameter(SystemManager.getInstance().getCurrentUser(), mHostBookID, currentPage, currentOrientation);
		drawView.translateOrientation(currentOrientation);
	}
	
	/**
	 * Can run more than once: each call finds the paint bar, hides it, and installs new paint and
	 * crop listeners.
	 */
	void initDrawTool(){
        drawToolLayout = (PdfPaintBarView)findViewById(R.id.pdf_draw_tool_layout);
        drawToolLayout.setVisibility(View.GONE);
        drawToolLayout.setPaintBarListener(new PdfPaintBarView.PaintBarListener() {
			
			@Override
			public void selectUndo(View view) {
				drawView.unDo();
				
				if (drawView.isDraftEmpty())
					drawToolLayout.setUndoEnabled(false);
				
				if (drawView.isTuYaEmpty())
					drawToolLayout.setDeleteEnabled(false);

			}
			
			@Override
			public void selectSave(View view) {
				showDialog(DIALOG_DATA_SAVE);

				// Captured before the thread starts, so a page change during the save does not
				// change which page is written; the value is 1-based for storage.
				final int pageNo = currentPage + 1;

				Thread workThread = new Thread(new Runnable() {
					@Override
					public void run() {
						drawView.stopDraw();

						// 只有當有內容時才存檔
						String paintFileName = drawView.savePNG();
						
						// savePNG returns null when there is nothing to store, and then no file is
						// written.
						if (paintFileName != null) {
							Log.v(TAG,"paintFileName:"+paintFileName);

							// The saved drawing is re-created as a bitmap through BookLogic for
							// this page and book format, then written under the same file name in
							// the personal paint folder.
							Bitmap bitmap = BookLogic.getInstance().getBookPaintBitmap(
									mHostBookID, pageNo, 
									paintFileName, mAllBook.getFormat());

							// 存檔
							File f = new File(PersonalLogic.getInstance().getPersonalBookPaintDir()+paintFileName);
					
							if (!f.exists()) {
								try {
									f.createNewFile();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
							
							try {
								FileOutputStream fos = new FileOutputStream(f);
								if (fos != null) {
									bitmap.compress(Bitmap.CompressFormat.PNG, 25, fos);
									fos.close();
								}
							} catch (IOException e) {
								e.printStackTrace();
							}
							
							bitmap.recycle();
						}

						dismissDialog(DIALOG_DATA_SAVE);
					}
				});
				workThread.start();
				drawToolLayout.setVisibility(View.GONE);
				pdf_activity_head.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void selectCancel(View view) {
				drawView.cancel();

				drawToolLayout.setVisibility(View.GONE);
				pdf_activity_head.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void selectDelete(View view) {
				AlertDialog.Builder mDialog = new AlertDialog.Builder( new ContextThemeWrapper(PdfViewerActivity.this, R.style.AlertDialog));
				mDialog.setMessage(getString(R.string.kbook_alert) + "\n\n" + "是否刪除目前所有的塗鴉紀錄");
				mDialog.setPositiveButton(getString(R.string.NO), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				});
				mDialog.setNegativeButton(getString(R.string.YES), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
						
						drawView.stopDraw();
						drawView.delete();

						drawToolLayout.setVisibility(View.GONE);
						pdf_activity_head.setVisibility(View.VISIBLE);
					}
				});
				mDialog.show();
			}
			
			@Override
			public void changeSetting(View view, PdfPaintBarView.PaintType setType, PdfPaintBarView.PaintBrushType brushType,
					PdfPaintBarView.PaintColorType colorType, PdfPaintBarView.PaintAlphaValue alphaValue) {
				
				// Maps each of the four paint settings to a draw view call: pen or eraser mode,
				// stroke width 6, 10, 14 or 18 for brushes 1 to 4, colour, and alpha 255, 191, 127
				// or 63 for 100, 75, 50 and 25 percent. For example, 255 × 0.75 = 191.25 becomes
				// 191.
				switch (setType) {
				case PEN:
					drawView.switchEraseMode(false);
					break;
				case ERASER:
					drawView.switchEraseMode(true);
					break;
				}
				
				switch (brushType) {
				case Brush_1:
					drawView.setPaintStrokeWidth(6);
					break;
				case Brush_2:
					drawView.setPaintStrokeWidth(10);
					break;
				case Brush_3:
					drawView.setPaintStrokeWidth(14);
					break;
				case Brush_4:
					drawView.setPaintStrokeWidth(18);
					break;
				}
				
				switch (colorType) {
				case RED:
					drawView.setPaintColor(Color.parseColor(DRAW_TOOL_COLOR_RED));
					break;
				case YELLOW:
					drawView.setPaintColor(Color.parseColor(DRAW_TOOL_COLOR_YELLOW));
					break;
				case BLUE:
					drawView.setPaintColor(Color.parseColor(DRAW_TOOL_COLOR_BLUE));
					break;
				case GREEN:
					drawView.setPaintColor(Color.parseColor(DRAW_TOOL_COLOR_GREEN));
					break;
				}
				
				switch (alphaValue) {
				case ALPHA_100:
					drawView.setPaintAlpha(255);
					break;
				case ALPHA_75:
					drawView.setPaintAlpha(191);
					break;
				case ALPHA_50:
					drawView.setPaintAlpha(127);
					break;
				case ALPHA_25:
					drawView.setPaintAlpha(63);
					break;
				}
			}
			
			@Override
			public void move(View view) {
			}
		});
        // Keeps the paint bar drawn above the other overlays in its parent.
        drawToolLayout.bringToFront();
        
        cutView.setOnSelectItemListener(new CropImageView.OnSelectItemListener() {			
			@Override
			public void onSelect(HighlightView view, int status) {
				// Status 1 from the crop view ends cropping through closeCrop, which shows the
				// hidden mark again and clears the selection.
				if(status == 1){
					closeCrop();
					if(mMarkView != null){
						BookMemo info = (BookMemo)mMarkView.getTag();
						if(info._id <= 0){
							cutMarkLayout.removeView(mMarkView);
						}
					}
					mMarkView = null;
				}
			}
		});
        
	}
	
	/** Create return intent **/
	private Intent createIntent() {
		// Back-navigation intent with finish set to true, passed to the header's back action.
		Intent intent = new Intent();
		intent.putExtra("finish", true);
		return intent;
	}
	

	/**
	 * Reads the book id and working directory from the extras. A missing directory is worked out
	 * in initWorkDirectory.
	 */
	protected void initBookInfo(Bundle bundle) {
		if(bundle != null){
			mHostBookID = bundle.getString(EXTRAS_BOOKID_STRING);
		}
		assert bundle != null;
		initWorkDirectory(bundle.getString(EXTRAS_BOOK_WORKPATH_STRING));
		
		Log.d("hamibook2","initWorkDirectory: " + bundle.getString(EXTRAS_BOOK_WORKPATH_STRING));
	}	
	
	/**
	 * Inits the work directory.
	 *
	 * @param dir the dir
	 */
	protected void initWorkDirectory(String dir) {
		// When no directory was passed, the book record is loaded for the current user. The
		// extract directory is then derived from the book id and whether the book is a trial copy.
		mWorkingDirectory =  dir;				
		if (mWorkingDirectory == null)
		{
			String userId = SystemManager.getInstance().getCurrentUser();
			mAllBook = BookLogic.getInstance().getBookInfo(userId, mHostBookID);
			mWorkingDirectory = BookLogic.getInstance().getBookExtractDirPath(mHostBookID,mAllBook.getBookIsTrial());
		}		
	}

	/**
	 * Runs before each page is drawn. The work is posted with runOnUiThread, so it runs on the
	 * main thread whichever thread calls. Overlays are hidden and the drawing cleared so that
	 * nothing from the old page shows over the new one.
	 */
	@Override
	public void onPreRender() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				commentLabelBar.resetItem();
				pdf_activity_head.setVisibility(View.GONE);
				changePageLayout.setVisibility(View.GONE);
				cutMarkLayout.setVisibility(View.GONE);
				
				drawView.setVisibility(View.INVISIBLE);
				drawView.clear();
			}
		});
	}

	/**
	 * Last page value passed to saveChapterLog.
	 */
	int logpage = -1;
	/**
	 * Ignored until isReaderInit is set. After that, on the main thread, the overlays are rebuilt
	 * for the new page in this order: marks placed, drawing view shown, header and page-turn hint
	 * aligned to the page corner, stored drawing reloaded, memos read again, preview pager hidden,
	 * reading hint offered, and the loading cover removed.
	 */
	@Override
	public void onRenderCompleted(final Bitmap bmp) {
		
		if(isReaderInit){
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
						animImageView.setVisibility(View.GONE);
						
						showCutMarInfo();
						
						drawView.setVisibility(View.VISIBLE);
						calculateBookMarkPos();
						calculateChangePagePos();			

						changeDrawViewPage();
						
						loadBookMemoInfo();
						cutMarkLayout.setVisibility(View.VISIBLE);

						if(mPreviewPager != null)
							mPreviewPager.setVisibility(View.GONE);
						
						int readeralert = UserPreferencesManager.getInstance().mReaderAlert;
						if (readeralert == 0) {
							invokeIndicatorView();
						}
						
						showInitLoading(false);
				}
			});			
			Log.i(this.getClass().getSimpleName(), "viewer.getScaleRatio:" + viewer.getScaleRatio());
			Log.i(this.getClass().getSimpleName(), "viewer.pviot:" + viewer.getPageProvider().getLeftTopPivot()[0] + ", " + viewer.getPageProvider().getLeftTopPivot()[1]);
		}
	}
	
	/**
	 * Pins the header to the page's top-left screen corner and uses a negated right margin so its
	 * right edge meets the page's right edge. Example: a 600 px page at scale 1.5 is 900 px; with
	 * left 90 in a 1080 viewport, alighR = -(900 + 90 - 1080) = 90.
	 */
	protected void calculateBookMarkPos(){
		
		FrameLayout.LayoutParams lp=(FrameLayout.LayoutParams)pdf_activity_head.getLayoutParams(); 
		assert lp != null;
		lp.gravity = Gravity.TOP | Gravity.LEFT;
		Point pt = convertBookLeftTop2Screen();
		int alighR = (int) -(viewer.getPageProvider().getPageSize()[0] * viewer.getScaleRatio() + pt.x - viewer.getViewPort()[0]);
		lp.setMargins(pt.x, pt.y, alighR, 0);
		pdf_activity_head.setVisibility(View.VISIBLE);
		 
	}
	
	/**
	 * Fits the page-turn hint to the page's screen rectangle on both axes, in the same way as the
	 * header. The layout is made visible even when the hint has not been created yet.
	 */
	private void calculateChangePagePos(){
		
		if(mChangePageAlertView != null){
			FrameLayout.LayoutParams lp=(FrameLayout.LayoutParams)mChangePageAlertView.getLayoutParams(); 
			assert lp != null;
			lp.gravity = Gravity.TOP | Gravity.LEFT;
			Point pt = convertBookLeftTop2Screen();
			int alighR = (int) -(viewer.getPageProvider().getPageSize()[0] * viewer.getScaleRatio() + pt.x - viewer.getViewPort()[0]);
			int aloghB = (int) -(viewer.getPageProvider().getPageSize()[1] * viewer.getScaleRatio() + pt.y - viewer.getViewPort()[1]);
			lp.setMargins(pt.x, pt.y, alighR, aloghB);
		}
	
		changePageLayout.setVisibility(View.VISIBLE);
	}
	
	/**
	 * The bottom bar's visibility decides the direction. When it is showing, both bars fade out
	 * and are set GONE only when the animation ends. Otherwise both are made visible first and
	 * then faded in.
	 */
	public void toggleMenu() {
		if (actionBarEx.isShown()) {
			Animation anim = AnimationUtils.loadAnimation(this,
					android.R.anim.fade_out);
			assert anim != null;
			anim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					actionBarEx.setVisibility(View.GONE);
					titleActionBar.setVisibility(View.GONE);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}
			});
			actionBarEx.startAnimation(anim);
			titleActionBar.startAnimation(anim);
		} else {
			actionBarEx.setVisibility(View.VISIBLE);
			titleActionBar.setVisibility(View.VISIBLE);

			Animation anim = AnimationUtils.loadAnimation(this,
					android.R.anim.fade_in);
			assert anim != null;
			actionBarEx.startAnimation(anim);
			titleActionBar.startAnimation(anim);
		}
	}
	

	/**
	 * Supplies the progress dialog used by showDialog and dismissDialog for DIALOG_DATA_SAVE. Any
	 * other id gets null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;	    
	    switch (id) {
	    case DIALOG_DATA_SAVE:
			ProgressDialog pdl = new ProgressDialog(this);
			pdl.setMessage("資料儲存中");

			dialog = pdl;
    	  break;
	    default:
	      break;
	    }	    
	    return dialog;
	  }
	
	/**
	 * Hide action bar.
	 */
	public void clearMenu() {
		// Hides both bars at once, without animation. The check uses the bottom bar's visibility.
		if (actionBarEx.isShown()){
			actionBarEx.setVisibility(View.GONE);
			titleActionBar.setVisibility(View.GONE);
		}
	}


	/**
	 * Load last read page.
	 * @return the int
	 */
	public int loadLastReadPage() {
		// The extra page, or the stored last-read page when the extra is absent, is 1-based.
		// Subtracting one and clamping at zero gives the viewer index, so 5 becomes 4 and 0
		// becomes 0.
		Bundle bundle = getIntent().getExtras(); 
		int lastPage = bundle.getInt(EXTRAS_PAGENO, BookLogic.getInstance().getLastReadPage(mHostBookID)) - 1;
		return Math.max(0, lastPage);
	}

	/**
	 * Check bookmark.
	 */
	private void checkBookmark() {
		// Looks up the chapter of the 1-based page. It then shows the filled or empty icon
		// depending on whether a bookmark exists for that user, book, chapter and page.
		int pageNo = currentPage + 1;	// db page is start from 1
		String chapter = BookLogic.getInstance().getBookPageInChapter(mHostBookID, pageNo);
		String userId = SystemManager.getInstance().getCurrentUser();
		boolean	exist = BookLogic.getInstance().checkBookMarkExist(userId, mHostBookID, 
				chapter, pageNo);
		mBookmarkImageView.setImageResource(exist ? R.drawable.bookmark_done : R.drawable.bookmark_none);						
	}

	// ********************************************
	// Interface: OnItemClickListener
	// ********************************************
	
	/**
	 * paging to target page.
	 * */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {//gallery按下去
		// Closes any open popup, turns the gallery position into a page through the adapter's item
		// id, and jumps there through onPageClick.
		if(popoutReportView != null && popoutReportView.isShowing()){
			popoutReportView.dismiss();
		}
		if(popoutSettingView != null && popoutSettingView.isShowing()){
			popoutSettingView.dismiss();
		}
		int page = (int) mGallery.getAdapter().getItemId(position);
		currentPage = page;
		
		onPageClick(page);
	}

	/**
	 * When render complete, change paint for corresponding database store, or delete view
	 */
	protected void changeDrawViewPage(){	
	    // Reloads the stored drawing for currentPage, then matches the draw view to the page's
	    // zoom and pan. The ratio is scale over fit scale, and the pivot is the page provider's
	    // pivot measured from the viewport centre and negated. Example: pivot (700, 960) in a
	    // 1080x1920 viewport gives (-160, 0). Errors are only logged.
	    try {
	    	Log.d("hamibook2","changeDrawViewPage()...");
		drawView.clear();	//清除畫面
		drawView.DrawFromDB(SystemManager.getInstance().getCurrentUser(), mHostBookID, currentPage, currentOrientation);
		float ratio = viewer.getScaleRatio() / viewer.fitScale;
		drawView.setScaleNum(ratio, ratio);
		drawView.setPivot(-(viewer.getPageProvider().getPivot()[0] - (viewer.getViewPort()[0] >> 1)), -(viewer.getPageProvider().getPivot()[1] - (viewer.getViewPort()[1] >> 1)));
		drawView.setIsReverse(mIsReverse);
		drawView.refresh();
	    } catch(Exception e) {
	    	e.printStackTrace();
	    }
	}

	/**
	 * Toggle bookmark.
	 */
	protected void toggleBookmark() {
			// Uses the page the viewer reports rather than currentPage. It inserts the bookmark
			// when none exists, deletes it otherwise, and then refreshes the icon.
			String userId = SystemManager.getInstance().getCurrentUser();
			int pageNo = viewer.getPageProvider().getPageNo() + 1; //db page is 1-based.
			String chapter = BookLogic.getInstance().getBookPageInChapter(mHostBookID, pageNo);

			boolean	exist = BookLogic.getInstance().checkBookMarkExist(userId, mHostBookID, 
					chapter, pageNo);
			if (!exist) {
				BookLogic.getInstance().insertBookMark(userId, mHostBookID, chapter, pageNo, "");
			} else {
				BookLogic.getInstance().deleteBookmark(userId, mHostBookID, String.valueOf(chapter), String.valueOf(pageNo));
			}
					
			checkBookmark();
	}

	/**
	 * Frees the shared bitmap and buffer pools and releases the viewer, the dialog and the
	 * receiver. The page-turn hint's two backgrounds are detached so their drawables drop their
	 * callbacks to the views. finish runs most of the same releases earlier.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		ByteBufferManager.clear("");
		BitmapManager.clear("");
		ByteBufferManager.release();
		BitmapManager.release();
		System.gc();

		if (viewer != null) {
			viewer.release();
		}
		if (mMemoryDialog != null) {
			mMemoryDialog.dismiss();
		}
		if (rcr != null) {
			rcr.unregisterReceiver();
		}
		if (mChangePageAlertView != null) {
			View v = mChangePageAlertView.findViewById(R.id.reader_trun_page_right);
			Drawable drawable = v.getBackground();
			assert drawable != null;
			drawable.setCallback(null);
			v.setBackgroundResource(0);
			v = mChangePageAlertView.findViewById(R.id.reader_trun_page_left);
			drawable = v.getBackground();
			assert drawable != null;
			drawable.setCallback(null);
			v.setBackgroundResource(0);
		}
		closeToorBar();
	}

	/**
	 * Records the time since mReadChapterTime for the given page through endLog, which adds one to
	 * it, then starts a new interval. A negative page skips the record but still restarts the
	 * timer.
	 */
	protected void saveChapterLog(int page) {
		if (page >= 0) {
			endLog(page);
		}
		mReadChapterTime = String.valueOf(System.currentTimeMillis());
		logpage = page;
	}

	/**
	 * Every viewer gesture passes through this listener. Most handlers call the superclass first
	 * so that the viewer moves, then bring the draw view and memo marks in line with the new scale
	 * and pivot.
	 */
	protected PdfOnGestureListener getViewerOnGestureListener() {
		return new PdfOnGestureListener() {
			// Edge taps turn pages only when the keep scale is at most 1 and no fragment fills
			// popLayout. After the superclass turns the page, currentPage is read back from the
			// viewer. The preview pager is shown at that page, mirrored for right-to-left books:
			// with 20 pages, page 3 maps to item 20 - 1 - 3 = 16.
			@Override
			public void onPageSideClick(int edge) {
				if (viewer.getScaleKeep() <= 1.0f && viewer != null && viewer.getHamiBook() != null) {
					Fragment popFrag = PdfViewerActivity.this.getSupportFragmentManager().findFragmentById(R.id.popLayout);
					if (popFrag == null) {
						super.onPageSideClick(edge);
						PdfViewerActivity.this.currentPage = viewer.getPageProvider().getPageNo();
						PdfViewerActivity.this.onPageClick(PdfViewerActivity.this.currentPage);
						PdfViewerActivity.this.actionBarEx.setVisibility(View.GONE);
						if (PdfViewerActivity.this.mPreviewPager != null
								&& PdfViewerActivity.this.mPreviewPager.getVisibility() == View.GONE) {
							PdfViewerActivity.this.mPreviewPager.setVisibility(View.VISIBLE);
							int position = PdfViewerActivity.this.currentPage;
							if (!PdfViewerActivity.this.book.isPageRightDirection()) {
								position = PdfViewerActivity.this.mPreviewPager.getAdapter().getCount() - 1 - PdfViewerActivity.this.currentPage;
							}
							PdfViewerActivity.this.mPreviewPager.setCurrentItem(position, true);
						}
					}
				}
			}

			// While the top bar shows, a touch only hides the menus and is consumed. Otherwise
			// open popups are closed and the touch is passed on to the viewer.
			@Override
			public boolean onTouch(MotionEvent event) {
				if (PdfViewerActivity.this.titleActionBar.isShown()) {
					PdfViewerActivity.this.clearMenu();
					return true;
				}
				if (PdfViewerActivity.this.popoutReportView != null && PdfViewerActivity.this.popoutReportView.isShowing()) {
					PdfViewerActivity.this.popoutReportView.dismiss();
				}
				if (PdfViewerActivity.this.popoutSettingView != null && PdfViewerActivity.this.popoutSettingView.isShowing()) {
					PdfViewerActivity.this.popoutSettingView.dismiss();
				}
				return false;
			}

			// Swipes turn pages only after setup, at or below fit-page zoom, with no tool bar
			// popup showing and a keep scale of at most 1. A left swipe moves forward and a right
			// swipe moves back; for right-to-left books the two are swapped.
			@Override
			public void onSwipe(PdfGestureFilter.GestureType type) {
				if (PdfViewerActivity.this.isReaderInit && viewer.getScaleRatio() <= viewer.fitPageScale()
						&& viewer != null && viewer.getHamiBook() != null
						&& (PdfViewerActivity.this.toolBarPopup == null || !PdfViewerActivity.this.toolBarPopup.isShowing())
						&& viewer.getScaleKeep() <= 1.0f) {
					PdfViewerActivity.this.currentPage = viewer.getPageProvider().getPageNo();
					if (!PdfViewerActivity.this.book.isPageRightDirection()) {
						if (type == PdfGestureFilter.GestureType.SWIPE_LEFT) {
							PdfViewerActivity.this.currentPage--;
						} else if (type == PdfGestureFilter.GestureType.SWIPE_RIGHT) {
							PdfViewerActivity.this.currentPage++;
						}
					} else if (type == PdfGestureFilter.GestureType.SWIPE_LEFT) {
						PdfViewerActivity.this.currentPage++;
					} else if (type == PdfGestureFilter.GestureType.SWIPE_RIGHT) {
						PdfViewerActivity.this.currentPage--;
					}
					PdfViewerActivity.this.onPageClick(PdfViewerActivity.this.currentPage);
				}
			}

			// Panning applies only when zoomed past fit-page. The drawing and marks are hidden
			// during the drag, and onDragEnd places them again.
			@Override
			public void onDrag(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				if (viewer.getScaleRatio() > viewer.fitPageScale()) {
					super.onDrag(e1, e2, dx, dy);
					PdfViewerActivity.this.drawView.setVisibility(View.INVISIBLE);
					PdfViewerActivity.this.cutMarkLayout.setVisibility(View.GONE);
				}
			}

			@Override
			public void onScale(float x, float y, float scale) {
				if (viewer != null && viewer.getHamiBook() != null) {
					super.onScale(x, y, scale);
					// Overlays are hidden only when the resulting scale falls in the range
					// (fitPageScale, SCALE_MAX].
					float rScale = viewer.getScaleRatio() * scale;
					if (rScale > viewer.fitPageScale() && rScale <= viewer.SCALE_MAX) {
						PdfViewerActivity.this.drawView.setVisibility(View.INVISIBLE);
						PdfViewerActivity.this.cutMarkLayout.setVisibility(View.GONE);
					}
				}
			}

			// Opens the crop tools unless a fragment covers the page. With a mark selected, the
			// crop box starts on that mark's bounds and the mark is hidden. Otherwise a default
			// box is shown and getEditBookMemo creates a new mark with colour code 5.
			@Override
			public void onLongPress(MotionEvent e) {
				Fragment popFrag = PdfViewerActivity.this.getSupportFragmentManager().findFragmentById(R.id.popLayout);
				if (popFrag == null) {
					super.onLongPress(e);
					PdfViewerActivity.this.showToorBar();
					if (PdfViewerActivity.this.mMarkView != null) {
						PdfViewerActivity.this.cropLayout.setVisibility(View.VISIBLE);
						int l = PdfViewerActivity.this.mMarkView.getLeft();
						int t = PdfViewerActivity.this.mMarkView.getTop();
						int r = PdfViewerActivity.this.mMarkView.getRight();
						int b = PdfViewerActivity.this.mMarkView.getBottom();
						PdfViewerActivity.this.showCropView(new RectF(l, t, r, b));
						PdfViewerActivity.this.mMarkView.setVisibility(View.GONE);
					} else {
						PdfViewerActivity.this.showCropView();
						PdfViewerActivity.this.getEditBookMemo("5");
					}
				}
			}

			// After a pan past fit-page, with no tool bar showing, the draw view takes the
			// viewer's new ratio and pivot and the marks are shown again.
			@Override
			public void onDragEnd(MotionEvent e, float dx, float dy) {
				if (viewer.getScaleRatio() > viewer.fitPageScale() && viewer != null && viewer.getHamiBook() != null
						&& (PdfViewerActivity.this.toolBarPopup == null || !PdfViewerActivity.this.toolBarPopup.isShowing())) {
					super.onDragEnd(e, dx, dy);
					float ratio = viewer.getScaleRatio() / viewer.fitScale;
					PdfViewerActivity.this.drawView.setScaleNum(ratio, ratio);
					PdfViewerActivity.this.drawView.setPivot(-(viewer.getPageProvider().getPivot()[0] - (viewer.getViewPort()[0] >> 1)),
							-(viewer.getPageProvider().getPivot()[1] - (viewer.getViewPort()[1] >> 1)));
					PdfViewerActivity.this.drawView.refresh();
					PdfViewerActivity.this.cutMarkLayout.setVisibility(View.VISIBLE);
				}
			}

			// Brings the draw view in line with the final zoom and stores the new ratio in
			// viewerRatio, as the setting popup expects.
			@Override
			public void onScaleEnd(float x, float y, float scale) {
				if (viewer != null && viewer.getHamiBook() != null) {
					super.onScaleEnd(x, y, scale);
					float ratio = viewer.getScaleRatio() / viewer.fitScale;
					PdfViewerActivity.this.drawView.setScaleNum(ratio, ratio);
					PdfViewerActivity.this.drawView.setPivot(-(viewer.getPageProvider().getPivot()[0] - (viewer.getViewPort()[0] >> 1)),
							-(viewer.getPageProvider().getPivot()[1] - (viewer.getViewPort()[1] >> 1)));
					PdfViewerActivity.this.drawView.refresh();
					PdfViewerActivity.this.viewerRatio = ratio;
					PdfViewerActivity.this.cutMarkLayout.setVisibility(View.VISIBLE);
				}
			}

			// After the viewer's double-tap zoom, the draw view is matched to the new ratio and
			// pivot in the same way as after a pinch.
			@Override
			public void onDoubleTap(MotionEvent e) {
				if (viewer != null && viewer.getHamiBook() != null) {
					super.onDoubleTap(e);
					if (viewer != null) {
						float ratio = viewer.getScaleRatio() / viewer.fitScale;
						SystemManager.dbgLog(TAG, "3.onDoubleTap()...getPivot: " + viewer.getPageProvider().getPivot()[1]
								+ ",viewer.getViewPort()[1]>> 1:" + (viewer.getViewPort()[1] >> 1) + ",vHeight:" + viewer.vHeight);
						PdfViewerActivity.this.drawView.setScaleNum(ratio, ratio);
						PdfViewerActivity.this.drawView.setPivot(-(viewer.getPageProvider().getPivot()[0] - (viewer.getViewPort()[0] >> 1)),
								-(viewer.getPageProvider().getPivot()[1] - (viewer.getViewPort()[1] >> 1)));
						PdfViewerActivity.this.drawView.refresh();
						PdfViewerActivity.this.viewerRatio = ratio;
					}
				}
			}

			// Clears the mark selection, toggles the bars and shows the marks.
			@Override
			public void onSingleTap(MotionEvent e) {
				super.onSingleTap(e);
				PdfViewerActivity.this.mMarkView = null;
				PdfViewerActivity.this.toggleMenu();
				PdfViewerActivity.this.cutMarkLayout.setVisibility(View.VISIBLE);
			}

			// Builds a preview bitmap of the viewport at the target scale and offset and has the
			// render view draw it at screen size. The bitmap is recycled right after, so the draw
			// call must be done with it by the time it returns.
			@Override
			public void doDoubleTapZoomIn(float scaleFactor, float vpOffsetX, float vpOffsetY) {
				LogUtil.w(TAG, "doDoubleTapZoomIn");
				PageProvider provider = viewer.getPageProvider();
				Bitmap bmp = provider.createViewPortCahceImg(scaleFactor, vpOffsetX, vpOffsetY);
				provider.getRenderViewAction().drawZoomInPreviewImage(bmp, PdfViewerActivity.mWidth, PdfViewerActivity.mHeight);
				if (bmp != null && !bmp.isRecycled()) {
					bmp.recycle();
				}
			}

			@Override
			public void doDoubleTapZoomOut(float scaleFactor, float vpOffsetX, float vpOffsetY) {
				LogUtil.w(TAG, "doDoubleTapZoomOut");
				PageProvider provider = viewer.getPageProvider();
				Bitmap bmp = provider.createViewPortCahceImg(scaleFactor, vpOffsetX, vpOffsetY);
				provider.getRenderViewAction().drawZoomOutPreviewImage(bmp, PdfViewerActivity.mWidth, PdfViewerActivity.mHeight);
				if (bmp != null && !bmp.isRecycled()) {
					bmp.recycle();
				}
			}
		};
	}

	/**
	 * Frees the bitmap pools, the viewer and the receiver and stops drawing before the activity
	 * closes; onDestroy repeats most of these releases.
	 */
	@Override
	public void finish(){
		ByteBufferManager.clear("");
		BitmapManager.clear("");
		ByteBufferManager.release();
		BitmapManager.release();
		System.gc();

		if (viewer != null) {
			viewer.release();
		}
		if (mMemoryDialog != null) {
			mMemoryDialog.dismiss();
		}
		if (rcr != null) {
			rcr.unregisterReceiver();
		}
		drawView.stopDraw();
		super.finish();
	}
	
	/**
	 * Clears the bitmap and buffer caches first. If ActivityManager still reports low memory after
	 * that, the restart dialog is shown.
	 */
	@Override
	public void onLowMemory() {
		BitmapManager.clear("on Low Memory: ");
		ByteBufferManager.clear("on Low Memory: ");
		System.gc();
		
		ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		activityManager.getMemoryInfo(memoryInfo);
		SystemManager.dbgLog(TAG, " memoryInfo.availMem " + memoryInfo.availMem + "\n");
		SystemManager.dbgLog(TAG, " memoryInfo.lowMemory " + memoryInfo.lowMemory + "\n");
		SystemManager.dbgLog(TAG, " memoryInfo.threshold " + memoryInfo.threshold + "\n");

		if (memoryInfo.lowMemory ) {
			mMemoryDialog.show();
		}
		super.onLowMemory();
		SystemManager.dbgLog("Viewer", "low memory!");
	}

	// ********************************************
	// Interface: OnTouchListener
	// ********************************************	

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Touch handler for blockLayout. It consumes every event and hides the bars when they are
		// showing.
		if (titleActionBar.isShown())
			toggleMenu();
		return true;
	}	

	/**
	 * Starts a new reading interval so that time spent away from the screen is not logged.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		mReadChapterTime = String.valueOf(System.currentTimeMillis());
	}
	
	/**
	 * The subscription result receivers are active only between onStart and onStop.
	 */
	@Override
	protected void onStart(){
		super.onStart();
		// notify detect
		IntentFilter deleteIntentFilter = new IntentFilter(RequestType.DELETE_ORDER_BOOK_NOTIFICATION.toString());
		CommunicationsManager.getInstance().registerReceiver(deleteReceiver,deleteIntentFilter);
		
		IntentFilter orderIntentFilter = new IntentFilter(RequestType.ORDER_BOOK_NOTIFICATION.toString());
		CommunicationsManager.getInstance().registerReceiver(orderReceiver,orderIntentFilter);
	}

	@Override
	protected void onStop(){
		super.onStop();
		//Notification
		CommunicationsManager.getInstance().unRegisterReceiver(deleteReceiver);
		CommunicationsManager.getInstance().unRegisterReceiver(orderReceiver);
	}

	/**
	 * Ticket of the last unfollow request; broadcasts carrying any other ticket are ignored.
	 */
	private long deleteTicketId;
	/**
	 * For its own ticket: SUCCEED shows a toast and refreshes the follow icon through
	 * checkOrderBook, ERROR shows an alert, and other events are only logged.
	 */
	private BroadcastReceiver deleteReceiver = new BroadcastReceiver(){
		  @Override
		  public void onReceive(Context context, Intent intent){
			  Bundle bundle = intent.getExtras(); 
			  assert bundle != null;
			  RequestEvent.DeleteOrderBookNotification event = (RequestEvent.DeleteOrderBookNotification) bundle.getSerializable("event");
			  String message = bundle.getString("message");
			  long ticket = bundle.getLong("ticket");		    	
			  assert event != null;
			  if(deleteTicketId == ticket){

					switch (event) {
					case START:
						Log.v(TAG, "testDeleteOrderBookNotification START:" +  message + " ticket:" + ticket);
						break;	
					case END:
						Log.v(TAG, "testDeleteOrderBookNotification END:" +  message + " ticket:" + ticket);
						break;	
					case SUCCEED:
						String text = "已將\"" + mAllBook.getBook_name() + "\"取消追蹤";
						Toast.makeText(PdfViewerActivity.this, text, Toast.LENGTH_SHORT).show();
						Log.v(TAG, "testDeleteOrderBookNotification SUCCEED:" +  message + " ticket:" + ticket);
						checkOrderBook();
						break;	
					case ERROR:
						Log.v(TAG, "testDeleteOrderBookNotification ERROR:" +  message + " ticket:" + ticket);
						AlertDialog.Builder mDialog = new AlertDialog.Builder(PdfViewerActivity.this);
						mDialog.setMessage("取消新刊追蹤失敗");
						mDialog.setPositiveButton(getString(R.string.reader_button_ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
							}
						});
						mDialog.show();
						
						break;				
					default:
						Log.v(TAG, "testDeleteOrderBookNotification default:" +  message + " ticket:" + ticket);
						break;
					}
			  }
		  }
	};
	
	/**
	 * Ticket of the last follow request, matched by orderReceiver.
	 */
	private long orderTicketId;
	/**
	 * Mirrors deleteReceiver for follow requests: a toast and icon refresh on SUCCEED, an alert on
	 * ERROR.
	 */
	private BroadcastReceiver orderReceiver = new BroadcastReceiver(){
		  @Override
		  public void onReceive(Context context, Intent intent){
			  Bundle bundle = intent.getExtras(); 
			  assert bundle != null;
			  RequestEvent.OrderBookNotification event = (RequestEvent.OrderBookNotification) bundle.getSerializable("event");
			  String message = bundle.getString("message");
			  long ticket = bundle.getLong("ticket");		    	
			  assert event != null;
			  if(orderTicketId == ticket){

					switch (event) {
					case START:
						Log.v(TAG, " OrderBookNotification START:" +  message + " ticket:" + ticket);
						break;	
					case END:
						Log.v(TAG, " OrderBookNotification END:" +  message + " ticket:" + ticket);
						break;	
					case SUCCEED:
						Log.v(TAG, " OrderBookNotification SUCCEED:" +  message + " ticket:" + ticket);
						String text = "已將\"" + mAllBook.getBook_name() + "\"加入追蹤";
						Toast.makeText(PdfViewerActivity.this, text, Toast.LENGTH_SHORT).show();
						checkOrderBook();
						break;	
					case ERROR:
						Log.v(TAG, " OrderBookNotification ERROR:" +  message + " ticket:" + ticket);
						AlertDialog.Builder mDialog = new AlertDialog.Builder(PdfViewerActivity.this);
						mDialog.setMessage("加入新刊追蹤失敗");
						mDialog.setPositiveButton(getString(R.string.reader_button_ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
							}
						});
						mDialog.show();
						
						break;				
					default:
						Log.v(TAG, " OrderBookNotification default:" +  message + " ticket:" + ticket);
						break;
					}
			  }
		  }
	};
	
	/**
	 * End log.
	 * update data to DB when page changed
	 */
	protected void  endLog(int page) {
		// Builds a log row of type 4 covering mReadChapterTime to now, with the chapter set to
		// page + 1 as text, and inserts it unless that chapter is "0" or empty. Example: page -1
		// gives chapter "0", so nothing is stored.
		com.cyvoria.eReader.db.book.data.Log bookLog = BookLogManager.getInstance().saveDefaultLog(4);
		int intCurrentPage = page + 1;
		Log.d("hamibook2","endLog chapter"+intCurrentPage+",mPkgID:"+mAllBook.getBookPackageId());
			bookLog.setBookId(mHostBookID);
			bookLog.setStartTime(mReadChapterTime);
			bookLog.setEndTime(String.valueOf(System.currentTimeMillis()));
			bookLog.setChapter(String.valueOf(intCurrentPage));
			bookLog.setPageHit("1");
			bookLog.setPackageId(mAllBook.getBookPackageId());
			bookLog.setIsStreaming("");

		
		if (bookLog.getChapter().equals("0") || bookLog.getChapter().equals(""))
			return;
		bookLogmgr.insertLog(bookLog);   
		Log.i("", "save page no: " + currentPage);
	}
	
	/**
	 * True when the subscription table has any row for this book's ISBN. It also sets the header
	 * icon to state 1 when a row exists and 0 otherwise. The cursor is closed before returning.
	 */
	private boolean checkOrderBook(){
		boolean exist = false;
		Cursor cursor = BookLogic.getInstance().getSubscriptionDetailByISBN(SystemManager.getInstance().getCurrentUser(), mAllBook.getBook_ISBN());
		if(cursor.getCount() > 0){
			exist = true;
		}
		cursor.close();
		
		if(exist){
			titleActionBar.setPublishImage(1);
		}else{
			titleActionBar.setPublishImage(0);
		}
		return exist;
	}
	
	/**
	 * Removes the change page alert.
	 */
	protected synchronized void removeChgPageAlert() {
		// Takes the page-turn hint out of its layout but keeps the field, so changePageAlert will
		// not create a new one.
		Log.i(TAG, "removeChgPageAlert...");
		if(mChangePageAlertView != null){
			changePageLayout.removeView(mChangePageAlertView);
		}
	}
	
	
	/**
	 * Creates the page-turn hint only once, facing the reading direction, and adds it to its
	 * layout. Nothing happens while the viewer has no book.
	 */
	protected synchronized void changePageAlert() {
		if(mChangePageAlertView == null){
			HamiBook book = viewer.getHamiBook();		
			if(book != null){
				mIsReverse = !book.isPageRightDirection();		
				mChangePageAlertView = new ReaderChgPageAlertView(this, mIsReverse);
				changePageLayout.addView(mChangePageAlertView);
			}
		}
	}

	/**
	 * Records the page time before pausing, then detaches the memo observer and the download
	 * listener registered in onResume.
	 */
	@Override
	protected void onPause() {
		endLog(currentPage);
		super.onPause();
		
		getContentResolver().unregisterContentObserver(memoObserver);
		DownloadLogic.getInstance().unRegisterDownloadingListener(this);
	}
	
	/**
	 * Returns the memo behind mMarkView and creates both the view and the memo when nothing is
	 * selected. A new ImageView gets an id equal to the current memo count and is added to the
	 * mark layout; the new memo takes its page, chapter and relative rect from the crop box. In
	 * both cases the colour is set from the argument and the memo becomes the view's tag.
	 */
	protected BookMemo getEditBookMemo(String color){
		BookMemo info = null;
		if(mMarkView == null){
			String userId = SystemManager.getInstance().getCurrentUser();
			
			mMarkView = new ImageView(this);
			info = new BookMemo(userId,mHostBookID);
			info.setMaskColor("5");
			
			calculateBookMemoRect(info);

			int id = memoList.size();
			mMarkView.setId(id);
			cutMarkLayout.addView(mMarkView);

			info.maskColor = color;
		}else{
			info = memoList.get(mMarkView);
			info.maskColor = color;
		}
		mMarkView.setTag(info);
		return info;
	}

	/**
	 * Dismisses the tool bar if it is showing and always drops the reference, so showToorBar
	 * builds a new one.
	 */
	private void closeToorBar(){
		if(toolBarPopup != null && toolBarPopup.isShowing()){
			toolBarPopup.dismiss();
		}
		toolBarPopup = null;
	}
	/**
	 * Always builds the tool bar popup again. With no mark selected, it is shown centred on
	 * cropLayout after that layout's next layout pass, because the crop layout has only just been
	 * made visible; the listener removes itself after one run. With a mark selected, the popup
	 * anchors to the mark, in modify mode with the memo's colour.
	 */
	public void showToorBar(){
		
		closeToorBar();
			
		if(toolBarPopup == null){
			
			if(mMarkView == null){
				
				toolBarPopup = new QuickPopupView(this,QuickPopupView.QuickOrientation.HORIZONTAL,QuickPopupView.QuickPositionPriority.AUTO_UP,true);
				
			}else{
				toolBarPopup = new QuickPopupView(this,QuickPopupView.QuickOrientation.HORIZONTAL,QuickPopupView.QuickPositionPriority.AUTO_UP,true);
			}

			toolBarPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
				@Override
				public void onDismiss() {

				}
			});
		
			PdfToolBarView child = new PdfToolBarView(this, mMarkView == null ? false : true);
			child.setToolBarListener(new PdfToolListener());
			
			if(mMarkView != null){
				child.isModify(true);
				BookMemo info = memoList.get(mMarkView);
				if(info != null){
					child.setColor(info.maskColor);
				}
			}
			
			toolBarPopup.addChildView(child);
			
		}
	
		if(mMarkView == null){
			
			final ViewTreeObserver vto = cropLayout.getViewTreeObserver();
			assert vto != null;
			ViewTreeObserver.OnGlobalLayoutListener vtoListener = new ViewTreeObserver.OnGlobalLayoutListener() {
				public void onGlobalLayout() {
					if(toolBarPopup != null){
						toolBarPopup.showAt(cropLayout, QuickPopupView.QuickPosition.CENTER);
					}
					vto.removeGlobalOnLayoutListener(this);
				}
			};			
			vto.addOnGlobalLayoutListener(vtoListener);
		}else{
		
			toolBarPopup.showAt(mMarkView);
		}
	}
	
	/**
	 * Rebuilds every mark for the current 1-based page from the database. Each memo gets an
	 * ImageView tinted by its colour code, or the dotted drawable for the transparent code. A
	 * touch listener selects the view as mMarkView without consuming the touch. Each memo goes
	 * into both maps, and then the marks are placed.
	 */
	public void loadBookMemoInfo(){
		cutMarkLayout.removeAllViews();
		memoList.clear();
		memoListById.clear();
		
		String userId = SystemManager.getInstance().getCurrentUser();
		int pageNo = currentPage + 1;
		List<BookMemo> infoList = getBookMemoInfo(userId,mHostBookID, pageNo);
		
		for(BookMemo info:infoList){
			ImageView cropImgView = new ImageView(this);
			String bgColor = getMemoTextureResourceId(info.maskColor);
			if("#00000000".equals(bgColor)){
				cropImgView.setBackgroundResource(R.drawable.pdf_cut_dotted);
			}else{
				cropImgView.setBackgroundColor(Color.parseColor(bgColor));
			}
			cropImgView.setTag(info);
			cropImgView.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					mMarkView = (ImageView)v;
					return false;
				}
			});
			cutMarkLayout.addView(cropImgView);
			memoList.put(cropImgView, info);
			memoListById.put(String.valueOf(info._id), info);
		}
		showCutMarInfo();
		
	}
	
	/**
	 * Opens a new crop box. The rendered page is centred in the viewport, and the box starts a
	 * quarter of the page in from its top-left, at half the page's size. Example: a 1080x1920
	 * viewport and an 800x1200 render give an image origin of (140, 360) and a box from (340, 660)
	 * to (740, 1260).
	 */
	protected void showCropView(){
		if(cutView != null){
			mMarkView = null;
			resetCropViewRange();
			
			int[] viewSize = viewer.getViewPort();
			int[] renderSize = viewer.getPageProvider().getRenderSize();
			
			cropLayout.setVisibility(View.VISIBLE);

			if (cutView != null)
				cutView.clear();
			
			HighlightView hv = new HighlightView(cutView);
			
			int imgLeft = (viewSize[0] - renderSize[0]) >> 1;
			int imgTop =  (viewSize[1] - renderSize[1]) >> 1;
			
			int left = imgLeft + (renderSize[0] >> 2);
			int top = imgTop + ((renderSize[1]) >> 2);
			Rect imageRect = new Rect(imgLeft, imgTop, imgLeft + renderSize[0], imgTop + renderSize[1]);

			Matrix mImageMatrix = cutView.getImageMatrix();
		
			RectF cropRect = new RectF(left, top, left + (renderSize[0] >> 1), top + (renderSize[1] >> 1));
			hv.setup(mImageMatrix, imageRect, cropRect, false, false);
			cutView.setHighlightView(hv);
			cutView.invalidate();
			hv.setFocus(true);			
		}
	}
	
	/**
	 * Closes the tool bar, shows again the mark that the long press hid, clears the selection and
	 * hides the crop layout.
	 */
	private void closeCrop(){
		closeToorBar();
		if(mMarkView != null){
			mMarkView.setVisibility(View.VISIBLE);
		}
		mMarkView = null;
		toolBarPopup = null;
		cropLayout.setVisibility(View.GONE);
	}
	
	/**
	 * Like the no-argument version, but the box starts at the given screen rect; the long press
	 * uses it to edit an existing mark.
	 */
	protected void showCropView(RectF cropRect){
		resetCropViewRange();
		
		int[] viewSize = viewer.getViewPort();
		int[] renderSize = viewer.getPageProvider().getRenderSize();
		
		cropLayout.setVisibility(View.VISIBLE);
		
		if (cutView != null)
			cutView.clear();
		
		HighlightView hv = new HighlightView(cutView);
		
		int left = (viewSize[0] - renderSize[0]) / 2;
		int top =  (viewSize[1] - renderSize[1]) / 2;
		Rect imageRect = new Rect(left, top, left + renderSize[0], top + renderSize[1]);
		
		Matrix matrix = cutView.getImageMatrix();
		hv.setup(matrix, imageRect, cropRect, false, false);
		cutView.setHighlightView(hv);
		cutView.invalidate();
		hv.setFocus(true);				
	}
	
	/**
	 * Sizes the crop and mark layouts to the viewport, so screen coordinates in both match the
	 * viewer's. Both layouts receive the same params object.
	 */
	private void resetCropViewRange(){	
		int[] viewSize = viewer.getViewPort();
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(viewSize[0], viewSize[1]);	

		cropLayout.setGravity(Gravity.CENTER);
		cropLayout.setLayoutParams(lp);
		cutMarkLayout.setLayoutParams(lp);
	}
	
	/**
	 * Commits the crop box to the memo. The mark is styled and placed at the box, the memo's
	 * page-relative rect is recomputed, and the memo is inserted or updated. The cropped image is
	 * saved under the memo's file name, and all marks are rebuilt from the database.
	 */
	private void saveMemoScreen(BookMemo info, ImageView cropImgView){
		// Get the cropped Rect.
		HighlightView mCrop = cutView.getHighlightView();
		Rect r = mCrop.getCropRect();
		mMarkView.setVisibility(View.VISIBLE);
		calculateBookMemoRect(info);
		
		if("#00000000".equals(getMemoTextureResourceId(info.maskColor))){
			cropImgView.setBackgroundResource(R.drawable.pdf_cut_dotted);
		}else{
			cropImgView.setBackgroundColor(Color.parseColor(getMemoTextureResourceId(info.maskColor)));
		}
		cropImgView.setTag(info);
		cropImgView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mMarkView = (ImageView)v;
				return false;
			}
		});
		
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.height = r.height();
		lp.width = r.width();
		lp.leftMargin = r.left;
		lp.topMargin = r.top;
		cropImgView.setLayoutParams(lp);
		
		memoList.put(cropImgView, info);
		
		cropLayout.setVisibility(View.GONE);
		
		// An _id of 0 or less marks a memo that is not yet in the table. It gets a modified time
		// in seconds and a file name taken from the millisecond clock. A stored memo only gets a
		// new modified time.
		if(info._id <= 0){
			info.lastModifiedTime = (System.currentTimeMillis() / 1000) + "" ;
			info.fileName = System.currentTimeMillis()+ "" ;
			insertBookMemoInfo(info);	
		}else{
			info.lastModifiedTime = (System.currentTimeMillis() / 1000) + "" ;			
			updateBookMemoInfo(info);	
		}
		
		saveCutImage(info.fileName, false);
		
		memoListById.put(String.valueOf(info._id), info);
		
		if(info._id <= 0){
			cutMarkLayout.removeView(mMarkView);
		}
		mMarkView = null;
		closeCrop();
		loadBookMemoInfo();
	}
	
	/**
	 * Stores the crop box as fractions of the scaled page so the mark can be placed again at any
	 * zoom. The screen box is shifted by the page's scroll, which is the pivot minus half the
	 * viewport, and divided by the scaled page size. Example: a 600x800 page at scale 2 is
	 * 1200x1600; a box at (100, 200), 300x400 in size, with offset (200, 0) gives left 0.25, top
	 * 0.125, right 0.5, bottom 0.375.
	 */
	private void calculateBookMemoRect(BookMemo info){
		info.pageNo = viewer.getPageProvider().getPageNo() + 1;
		info.chapter = BookLogic.getInstance().getBookPageInChapter(mHostBookID, info.pageNo);

		HighlightView mCrop = cutView.getHighlightView();
		Rect r = mCrop.getCropRect();
		
		float px  = viewer.getPageProvider().getPivot()[0] - (viewer.getViewPort()[0] >> 1);
		float py =  viewer.getPageProvider().getPivot()[1] - (viewer.getViewPort()[1] >> 1);
		float pageWidth = viewer.getPageProvider().getPageSize()[0] * viewer.getScaleRatio();
		float pageHeight = viewer.getPageProvider().getPageSize()[1] * viewer.getScaleRatio();
		
		info.left = (r.left + px) / pageWidth;
		
		info.top =  (r.top + py ) / pageHeight; 
		
		info.right =  info.left + r.width() / pageWidth;
		
		info.bottom =  info.top + r.height() / pageHeight;
		
		// Zoom relative to fit at the time of saving.
		info.scale =  viewer.getScaleRatio() / viewer.fitScale;
	}
	
	
	/**
	 * With onlyCut, a clipping record is inserted first. The crop box region of the rendered page
	 * image is then copied into an RGB_565 bitmap of the box's size. A box with zero width or
	 * height writes nothing.
	 */
	private void saveCutImage(String fileName, boolean onlyCut){
		
		if(onlyCut){
			String userId = SystemManager.getInstance().getCurrentUser();
			BookCut info = new BookCut(userId,mHostBookID);
			info.fileName = fileName;
			info.lastModifiedTime = (System.currentTimeMillis() / 1000) + "" ;
			insertBookCutInfo(info);	
		}
		
		// Get the cropped Rect.
		HighlightView mCrop = cutView.getHighlightView();
		Rect r = mCrop.getCropRect();
		
		Bitmap mBitmap = viewer.getPageProvider().getRenderedImg();
		int width = r.width();
		int height = r.height();

		if(width == 0 || height == 0) return;
		// Create a new bitmap and set it to the cropped Rect.
		Bitmap croppedImage = Bitmap.createBitmap(width, height,Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(croppedImage);
		Rect srcRect = mCrop.getCropRect();
		Rect dstRect = new Rect(0, 0, width, height);

		// srcRect and dstRect have the same size here, so dx and dy are 0 and the insets below
		// leave both rects unchanged.
		int dx = (srcRect.width() - dstRect.width()) / 2;
		int dy = (srcRect.height() - dstRect.height()) / 2;

		// If the srcRect is too big, use the center part of it.
		srcRect.inset(Math.max(0, dx), Math.max(0, dy));

		// If the dstRect is too big, use the center part of it.
		dstRect.inset(Math.max(0, -dx), Math.max(0, -dy));
		Log.d("Cut", "srcRect "+srcRect);
		// The rendered image starts at the page's vertical offset in the viewport, so the source
		// rect moves up by half the spare height. Example: viewport 1920 and render 1200 give diff
		// 360, so a box top of 660 reads image row 300.
		int diff = (viewer.getViewPort()[1] - viewer.getPageProvider().getRenderSize()[1]) >> 1;
		srcRect.top -= diff;
		srcRect.bottom -= diff;
		Log.d("Cut", "dx "+dx+",dy "+dy+",diff: " + diff);
		// Draw the cropped bitmap in the center.
		canvas.drawBitmap(mBitmap, srcRect, dstRect, null);
		
		saveCropBitmap(croppedImage, fileName, onlyCut);
	}
	
	/**
	 * Writes the bitmap as PNG at quality 90 to the clipping folder or the memo folder, but only
	 * when checkBmp finds a pixel that is not white. The bitmap is recycled after it is
	 * compressed. Exceptions are only logged.
	 */
	private void saveCropBitmap(Bitmap bmp, String filename, boolean onlyCut){
		String path = "";
		
		try {
			// 建立BitmapFactory的設定
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inDither = false;
			opts.inPurgeable = true;
			opts.inInputShareable = true;
			opts.inSampleSize = 4;

			if(onlyCut)
				path = PersonalLogic.getInstance().getPersonalBookCutDir();
			else
				path = PersonalLogic.getInstance().getPersonalBookMemoDir();
			
			if(checkBmp(bmp)){
				FileOutputStream out = new FileOutputStream(path + filename);
				if(bmp != null && !bmp.isRecycled() ){
					bmp.compress(Bitmap.CompressFormat.PNG, 90, out);
					if(bmp != null && !bmp.isRecycled() ){
						bmp.recycle();
					}
				}
				out.close();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	// true when the bitmap has at least one non-white pixel
	private boolean checkBmp(Bitmap bmp){
		
		// Scans row by row and returns at the first pixel that differs from opaque white, so an
		// all-white crop costs a full width × height pass of getPixel calls.
		int w = bmp.getWidth();
		int h = bmp.getHeight();
		for ( int i =0;i<h;++i) {
			for ( int j = 0; j <w;++j) {
			int pixel = bmp.getPixel(j, i);
			if(pixel != Color.WHITE){
				return true;
			}
			}
			} 
		return false;
	}
	
	/**
	 * Skipped while the crop layout is open or no book is set. Each mark's fractional rect is
	 * scaled back to screen pixels and shifted by the scroll offset. Example: left 0.25, top 0.125
	 * on a 1200x1600 scaled page with offset (200, 0) gives screen (100, 200). The comment labels
	 * are rebuilt afterwards.
	 */
	private void showCutMarInfo(){
		
		if(viewer.getHamiBook() != null && cropLayout.getVisibility() != View.VISIBLE){
			
			int[] viewSize = viewer.getViewPort();
			resetCropViewRange();
			float px  = viewer.getPageProvider().getPivot()[0] - (viewSize[0] >> 1);
			float py =  viewer.getPageProvider().getPivot()[1] - (viewSize[1] >> 1);
	
			commentLabelBar.resetItem();
			
			if(memoList.size() > 0){
				for(ImageView view : memoList.keySet()) {
					BookMemo info = memoList.get(view);
					float pageWidth = viewer.getPageProvider().getPageSize()[0] * viewer.getScaleRatio();
					float pageHeight = viewer.getPageProvider().getPageSize()[1] * viewer.getScaleRatio();

					int l = (int) (info.left * pageWidth );
					int t = (int) (info.top * pageHeight );
					int w = (int) (info.right * pageWidth) - l;
					int h = (int) (info.bottom * pageHeight) - t;
					
					l -= px;
					t -= py ;
					
					// A mark is shown when any part of it overlaps the viewport on both axes and
					// it belongs to the page the viewer reports; otherwise it is hidden.
					if((l + w >= 0 && t + h >= 0 && l <= viewSize[0] && t <= viewSize[1]) && info.pageNo == viewer.getPageProvider().getPageNo() + 1){
						RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(w, h);
						layoutParams.setMargins(l, t, 0, 0);
						view.setLayoutParams(layoutParams);		
						view.setVisibility(View.VISIBLE);
					}else{
						view.setVisibility(View.GONE);
					}
	
				}
				createCommentLabel();
			}
		}		
	}
	
	
	// Memo Table
	public List<BookMemo> getBookMemoInfo(String userId, String bookId, int pageNo){	
		// Wrappers that pass this activity's ContentResolver to BookLogic for the memo and
		// clipping tables.
		return BookLogic.getInstance().getBookMemoInfo(getContentResolver(), userId, bookId, pageNo);
	}
	public void insertBookMemoInfo(BookMemo info){	
		BookLogic.getInstance().insertBookMemoInfo(getContentResolver(), info);
	}
	public void updateBookMemoInfo(BookMemo info){	
		BookLogic.getInstance().updateBookMemoInfo(getContentResolver(), info);
	}
	
	// Cut Table
	public void insertBookCutInfo(BookCut info){	
		BookLogic.getInstance().insertBookCutInfo(getContentResolver(), info);
	}
	
	/**
	 * Empty in this class. Gesture, gallery, quick-menu and surface callbacks all send page
	 * changes here with a 0-based index.
	 */
	protected void onPageClick(int pageIndex){
		
	}
	
	/**
	 * Previous page, set by initState and onActivityResult before currentPage changes.
	 */
	protected int prevPage = -1;
	/**
	 * On the main thread, moves the viewer to the book index of the given page, and finishes the
	 * activity when the viewer rejects that index. Rendering, last-read saving and the one-time
	 * page-turn hint happen only once isSettingReady is set, and currentPage is then read back
	 * from the viewer.
	 */
	protected void renderPage(final int page) {
		
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.i("PdfViewerActivity", "renderPage page=" + page);
				long start = System.currentTimeMillis();
				try {
					loadFragment.setBlock(false);
					int index = viewer.getHamiBook().getPageIndex(page);
					if (!viewer.setPageIndex(index)){
						Log.i("", "render setPageIndex false activity finish");
						finish();
					}
					if (isSettingReady) {				
						viewer.render();
						viewerRatio = viewer.getScaleRatio() / viewer.fitScale;				
						currentPage = viewer.getPageProvider().getPageNo();
						prePage = currentPage; 
						saveLastReadPage();
						clearMenu();
						if (isAddChangePageAlert == false) {
							changePageAlert();
							isAddChangePageAlert = true;
						}
					}
					Log.i("PdfViewerActivity", "render finish time=" + (System.currentTimeMillis() - start));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Places the label bar at the page's top-left and adds one label for each memo with a
	 * non-blank note, stopping once the bar's item count is reached. memoList is a HashMap, so the
	 * label order does not follow positions on the page.
	 */
	private void createCommentLabel(){
		commentLabelBar.resetItem();
		
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)commentLabelBar.getLayoutParams();
		if(lp != null){
			Point pt = convertBookLeftTop2Screen();
			lp.gravity = Gravity.TOP | Gravity.LEFT;
			lp.setMargins(pt.x, pt.y, pt.x, pt.y);
			commentLabelBar.setLayoutParams(lp);
		}
		
		int count = 0;
		for (BookMemo memo : memoList.values()) {
			if(memo.note != null && !memo.note.trim().equals("")){
				String id = String.valueOf(memo._id);
				int resourceId = getMemoLabelResourceId(memo.getMaskColor());
				commentLabelBar.addLabel(id, resourceId);
				
				count++;
				if(count == commentLabelBar.getItemNum()){
					break;
				}
			}
		}
	}
	
	/**
	 * Compares the numeric colour code with the ColorType ordinals to pick a tag drawable. A code
	 * that is not a number is treated as 1, and any code that matches no ordinal gets the white
	 * tag.
	 */
	private int getMemoLabelResourceId(String colorType){
		int maskColor = 1;
		try{
			maskColor = Integer.parseInt(colorType);
		}catch(Exception e){
			e.printStackTrace();
		}
		
		int ret;
		if(PdfToolBarView.ColorType.BLUE.ordinal() == maskColor){
			ret = R.drawable.tag_blue;
		}else if(PdfToolBarView.ColorType.YELLOW.ordinal() == maskColor){
			ret = R.drawable.tag_yellow;
		}else if(PdfToolBarView.ColorType.PINK.ordinal() == maskColor){
			ret = R.drawable.tag_pink;
		}else if(PdfToolBarView.ColorType.GREEN.ordinal() == maskColor){
			ret = R.drawable.tag_green;
		}else if(PdfToolBarView.ColorType.AUTO.ordinal() == maskColor){
			ret = R.drawable.tag_white;
		}else{
			ret = R.drawable.tag_white;
		}
		return ret;
	}
	
	/**
	 * Same code-to-colour mapping as the label lookup, but it returns an ARGB hex tint. The fully
	 * transparent result tells callers to use the dotted outline instead of a fill.
	 */
	private String getMemoTextureResourceId(String colorType){
		int maskColor = 1;
		try{
			maskColor = Integer.parseInt(colorType);
		}catch(Exception e){
			e.printStackTrace();
		}
		
		String ret;
		if(PdfToolBarView.ColorType.BLUE.ordinal() == maskColor){
			ret = "#700026FF";
		}else if(PdfToolBarView.ColorType.YELLOW.ordinal() == maskColor){
			ret = "#70FFD800";
		}else if(PdfToolBarView.ColorType.PINK.ordinal() == maskColor){
			ret = "#70FF0000";
		}else if(PdfToolBarView.ColorType.GREEN.ordinal() == maskColor){
			ret = "#7000FF21";
		}else if(PdfToolBarView.ColorType.AUTO.ordinal() == maskColor){
			ret = "#00000000";
		}else{
			ret = "#00000000";
		}
		return ret;
	}
	
	/**
	 * Screen position of the page's top-left corner. On each axis it is centred when the page is
	 * smaller than the viewport, and otherwise it is the negated left-top pivot. Example: render
	 * height 1200 in a 1920 viewport gives top 360, while a taller render scrolled to pivot y 300
	 * gives top -300.
	 */
	private Point convertBookLeftTop2Screen(){
		// x, y of book screen
		int top;
		int[] renderSize = viewer.getPageProvider().getRenderSize();
		int[] viewPort = viewer.getViewPort();
		
		if(renderSize[1] < viewPort[1]){
			top = (viewPort[1] - renderSize[1]) >> 1; 
		}else{
			top = -viewer.getPageProvider().getLeftTopPivot()[1];
		}
		
		int left;
		if(renderSize[0] < viewPort[0]){
			left = (viewPort[0] - renderSize[0]) >> 1;
		}else{
			left = -viewer.getPageProvider().getLeftTopPivot()[0];
		}
		
		return new Point(left, top);
	}
	
	/**
	 * Replaces popLayout's content with the fragment, using 2 or 4 animation ids when given, and
	 * pushes it onto the back stack. The transaction runs at once, so findFragmentById on
	 * popLayout sees the fragment straight away; the gesture handlers depend on that to ignore
	 * edge taps and long presses.
	 */
	@Override
	public void addFragment(final Fragment fragment, int... args) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		switch (args.length){
		case 2:
			ft.setCustomAnimations(args[0], args[1]);
			break;
		case 4:
			ft.setCustomAnimations(args[0], args[1], args[2], args[3]);
			break;
		}
		ft.replace(R.id.popLayout, fragment);

		ft.addToBackStack(null);
		ft.commit();
		getSupportFragmentManager().executePendingTransactions();
	}
	@Override
	public Activity getActivity() {
		return this;
	}

	@Override
	public void login() {
		
	}
	

	//---------------------------------Memo CallBack----------------------
	
	private void clickMemoEdit(String id){
		// Fills a MyDocumentData from the memo found by id and opens the editor, as a dialog on
		// tablets and as a fragment on phones. The page passed on is currentPage + 1. The dialog's
		// finish callback reloads the marks.
		closeCrop();
		BookMemo info = memoListById.get(id);
		MyDocumentData mydocdata = new MyDocumentData();
		
		mydocdata.setIndexId(id);
		mydocdata.setBookid(info.getBookId());
		mydocdata.setUserid(info.getUserId());
		mydocdata.setContent(info.getContents());
		StringBuilder sb = new StringBuilder();
		getChapterInfo(currentPage, sb);
		mydocdata.setChaptername(sb.toString());
		mydocdata.setNote(info.getNote());
		mydocdata.setChapter(String.valueOf(info.getChapter()));
		mydocdata.setPageno(String.valueOf(currentPage + 1));
		mydocdata.setLastModifiedTime(info.getLastModifiedTime());
		mydocdata.setFilename(info.fileName);
        mydocdata.setBookname(mAllBook.getBook_name());

		boolean onlyShowEditView = false;
		if(SystemManager.getInstance().isPad()){
			Dialog editdialog = new MyDocumentMemoDialog(this, R.style.MydocumentDialog, mydocdata, onlyShowEditView, false, new MyDocumentMemoDialog.MemoEditNoteDialogListener() {
				@Override
				public void onSave() {
					BookLogManager.getInstance().saveMyDocEndLog(BookLogManager.MyDocMainType.MEMO);
				}
				
				@Override
				public void onFinish() {
					loadBookMemoInfo();
				}
				
				@Override
				public void onDelete() {
				}
			});
			editdialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);	
			editdialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			editdialog.show();
		}else{
			MyDocumentMemoFragment fragment = new MyDocumentMemoFragment();
		      Bundle bundle = new Bundle();
			  bundle.putString("type", "Memo");
		      bundle.putString("BookId",mydocdata.getBookid());
		      bundle.putString("Chapter",mydocdata.getChapter());
		      bundle.putString("UserId",mydocdata.getUserid());
		      bundle.putString("PageNo", mydocdata.getPageno());
		      bundle.putString("indexId", mydocdata.getIndexId());
		      bundle.putString("Content", mydocdata.getContent());
		      bundle.putString("ChapterName", mydocdata.getChaptername());
		      bundle.putString("getNote", mydocdata.getNote());
		      bundle.putString("LastModifiedTime", mydocdata.getLastModifiedTime());
		      bundle.putString("fileName", mydocdata.getFilename());
		      bundle.putString("bookName",mAllBook.getBook_name());
		      bundle.putBoolean("isOpenBookOrInfo", true);
		      fragment.setArguments(bundle);
			addFragment(fragment,R.anim.right_in,R.anim.fragment_out,R.anim.fragment_out,R.anim.right_out);
		}
	
	}
	
	
	private void clickMemoAdd(BookMemo info){
		// Opens the note editor in edit-only mode for a memo that saveMemoScreen has already
		// stored. The phone path parses the chapter and page strings into ints, so both must be
		// numeric.
		closeCrop();
		MyDocumentData mydocdata = new MyDocumentData();
		mydocdata.setBookid(info.getBookId());
		mydocdata.setUserid(info.getUserId());
		mydocdata.setContent(info.getContents());
		StringBuilder sb = new StringBuilder();
		getChapterInfo(currentPage, sb);
		mydocdata.setChaptername(sb.toString());
		mydocdata.setNote(info.getNote());
		mydocdata.setChapter(String.valueOf(info.getChapter()));
		mydocdata.setPageno(String.valueOf(currentPage + 1));
		mydocdata.setLastModifiedTime(info.getLastModifiedTime());
		mydocdata.setFilename(info.fileName);
        mydocdata.setBookname(mAllBook.getBook_name());
        mydocdata.setIndexId(String.valueOf(info._id));
    	boolean onlyShowEditView = true;
		if(SystemManager.getInstance().isPad()){
			Dialog editdialog = new MyDocumentMemoDialog(this, R.style.MydocumentDialog, mydocdata, onlyShowEditView, false, new MyDocumentMemoDialog.MemoEditNoteDialogListener() {
				@Override
				public void onSave() {
					BookLogManager.getInstance().saveMyDocEndLog(BookLogManager.MyDocMainType.MEMO);
				}
				
				@Override
				public void onFinish() {
					loadBookMemoInfo();
				}
				
				@Override
				public void onDelete() {
				}
			});
			editdialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);	
			editdialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			editdialog.show();
		}else{
			Bundle bundle = new Bundle();
			bundle.putLong("indexId",info._id);
			bundle.putString("type", "Memo");
			bundle.putString("BookId",mydocdata.getBookid());
			bundle.putInt("Chapter",Integer.valueOf(mydocdata.getChapter()));
			bundle.putString("UserId",mydocdata.getUserid());
			bundle.putInt("PageNo", Integer.valueOf(mydocdata.getPageno()));
			bundle.putString("getNote", info.getNote());
	
			MyDocumentNoteFragment fragment = new MyDocumentNoteFragment();
			fragment.setArguments(bundle);
			fragment.setEditNoteDialogListener(new MyDocumentNoteFragment.NoteEditListener() {
				
				@Override
				public void onFinish() {
					loadBookMemoInfo();
				}
				
				@Override
				public void onDelete() {
					
				}
				
				@Override
				public void onSave() {
					BookLogManager.getInstance().saveMyDocEndLog(BookLogManager.MyDocMainType.MEMO);
				}
			});
			addFragment(fragment,R.anim.bottom_in,R.anim.fragment_out,R.anim.fragment_out,R.anim.bottom_out);
		}
		
	}
	
	/**
	 * Handles the crop tool bar. CUT saves the box as a clipping image named from the millisecond
	 * clock. PAINT closes cropping and opens the paint bar. NOTE saves the mark and opens the note
	 * editor 500 ms later through mHandler. DELETE removes the memo row and closes cropping.
	 */
	private class PdfToolListener implements PdfToolBarView.ToolBarListener{
		
		@Override
		public void selectTool(View v, PdfToolBarView.ToolType type) {
			if(type == PdfToolBarView.ToolType.CUT){
				String fileName = System.currentTimeMillis()+ "";
				saveCutImage(fileName, true);
				closeCrop();
				loadBookMemoInfo();
			}else if(type == PdfToolBarView.ToolType.PAINT){
				closeCrop();
				pdf_activity_head.setVisibility(View.GONE);
				drawToolLayout.setVisibility(View.VISIBLE);
				
				if (drawView.isDraftEmpty())
					drawToolLayout.setUndoEnabled(false);
				
				if (drawView.isTuYaEmpty())
					drawToolLayout.setDeleteEnabled(false);
				
				drawView.startDraw();
			}else if(type == PdfToolBarView.ToolType.NOTE){
				// The duplicate check stops a second note editor from opening. saveMemoScreen runs
				// first, and the same memo object is sent as msg.obj.
				if (!mHandler.hasMessages(MSG_OPEN_MEMO_ADD)) {
					Message msg = mHandler.obtainMessage();		
					msg.what = MSG_OPEN_MEMO_ADD;
					BookMemo info = (BookMemo)mMarkView.getTag();
					saveMemoScreen(info, mMarkView);
					msg.obj = info;
					mHandler.sendMessageDelayed(msg, 500);
					closeToorBar();
					toolBarPopup = null;
					cropLayout.setVisibility(View.GONE);
				}					
			}else if( type == PdfToolBarView.ToolType.DELETE){
				
				BookMemo info = (BookMemo)mMarkView.getTag();
				BookLogic.getInstance().deleteBookMemoInfo(getContentResolver(), info._id);
				closeCrop();
			}
		}
		/**
		 * A colour pick stores the new colour and saves the mark at once, which also closes the
		 * crop.
		 */
		@Override
		public void selectColor(View v, PdfToolBarView.ColorType type, String color) {
			BookMemo info = (BookMemo)mMarkView.getTag();
			info.setMaskColor(color);
			
			saveMemoScreen(info,mMarkView);						
		}
		
	}

	/**
	 * Turns undo and delete back on as soon as the draft holds a stroke.
	 */
	@Override
	public void onDrawEnd() {
		if (!drawView.isDraftEmpty()) {
			drawToolLayout.setUndoEnabled(true);
			drawToolLayout.setDeleteEnabled(true);
		}
	}

	/**
	 * Opens the book and, once it reports pages, sets the initial state, hands the end dialog to
	 * the viewer and starts the settings loader. If the page count is still 0, the flag stays
	 * false and the next download callback tries again.
	 */
	protected void initStreaming() throws Exception{
		Log.i("PurePdfViewerActivity", "initStreaming");
		if(!isStreamingInit) {
			initBook();
			if (book.getTotalPageNum() > 0) {
				initState();
				viewer.setEndDialog(mEndDialog);
				initLoader();
				isStreamingInit = true;
			}
		}
	}
	
	/**
	 * Shows or hides the loading fragment in loadingLayout, doing nothing when it is already in
	 * the requested state. Showing first pops the top back stack entry and then runs the
	 * transaction at once.
	 */
	protected void showInitLoading(boolean showFlag) {
		if (showFlag) {
			if (loadFragment.isAdded() == false) {
				loadFragment.setBlock(true);
				loadFragment.setLoadingText(R.string.reader_loading_loading);		
				loadFragment.startLoadingAnimation(showFlag);
				getSupportFragmentManager().popBackStack();
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
				ft.replace(R.id.loadingLayout, loadFragment);
				ft.commit();
				getSupportFragmentManager().executePendingTransactions();
			}			
		} else {
			if (loadFragment.isAdded() == true) {
				loadFragment.setBlock(false);	
				loadFragment.startLoadingAnimation(showFlag);
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				ft.remove(loadFragment);
				ft.commit();
			}			
		}
	}

	/**
	 * Download callback for a finished page. For this book it opens the book if needed and renders
	 * again when the finished 1-based page is the one on screen. If opening fails, the
	 * damaged-file toast is shown and the activity finishes.
	 */
	@Override
	public void pageIsFinish(final String bookId, int chapter, final int pageNo, boolean isFinish) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mAllBook.getBook_id().equals(bookId)) {
					try {
						initStreaming();
					} catch (Exception e) {
						openBookFail();
						e.printStackTrace();
						return;
					}
					if (pageNo == currentPage + 1) {
						renderPage(currentPage);				
					}
				}
			}
		});
	}

	@Override
	public void onDownloadFinish(String bookId, int chapter, int pageNo) {

	}

	@Override
	public void onDownloadError(String bookId, int chapter, int pageNo,
			DownloadLogic.DownloadErrorType errorType) {
		
	}

	/**
	 * Converts between 1-based database pages and 0-based viewer pages: database page 1 is viewer
	 * page 0.
	 */
	protected int cvtViewerPage(int dbPage){
		return dbPage - 1;
	}
	protected int cvtDbPage(int viewerPage){
		return (viewerPage + 1);
	}

	/**
	 * Scroller that ignores the requested duration and always scrolls for 5000 ms.
	 */
	public class FixedSpeedScroller extends Scroller {

	    private int mDuration = 5000;

	    public FixedSpeedScroller(Context context) {
	        super(context);
	    }

	    public FixedSpeedScroller(Context context, Interpolator interpolator) {
	        super(context, interpolator);
	    }

	    @SuppressLint("NewApi") 
		public FixedSpeedScroller(Context context, Interpolator interpolator, boolean flywheel) {
	        super(context, interpolator, flywheel);
	    }

	    @Override
	    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
	        // Ignore received duration, use fixed one instead
	        super.startScroll(startX, startY, dx, dy, mDuration);
	    }

	    @Override
	    public void startScroll(int startX, int startY, int dx, int dy) {
	        // Ignore received duration, use fixed one instead
	        super.startScroll(startX, startY, dx, dy, mDuration);
	    }
	}

	/**
	 * Records the last scrolled position and copies it into displayedPagePosition when scrolling
	 * settles; page selection is only logged.
	 */
	protected ViewPager.OnPageChangeListener mOnPageChangeListener = new ViewPager.OnPageChangeListener(){
		private int currentPosition;
		private int displayedPagePosition;
		
		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
			currentPosition = position;
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			switch (state) {
			case ViewPager.SCROLL_STATE_IDLE:
				displayedPagePosition = currentPosition;
				break;
			default:
				break;
			}
		}

		@Override
		public void onPageSelected(int position) {
			LogUtil.w(TAG, "onPageSelected page : " + position);
		}
	};
	
	/**
	 * Caches fragments by adapter position in a SparseArray, so getItem returns the same fragment
	 * for a position each time.
	 */
	private class PreviewSlidePagerAdapter extends FragmentPagerAdapter {
		List<String> mList = new ArrayList<String>();
		/**
		 * Must be called before the adapter is attached; until then getCount is 0.
		 */
		public void setHamiBook(HamiBook book) {
			mList = book.getThumbList();
		}
		
		private SparseArray<PreviewSlidePageFragment> previewFragmentArray = new SparseArray<PreviewSlidePageFragment>();

		public void hidePageContent(int page) {
			PreviewSlidePageFragment fragment;
			fragment = previewFragmentArray.get(page);
			if (fragment != null) {
				LogUtil.i(TAG, "hidePageContent, page : " + page);
				fragment.hidePreviewImage(page);
			}
		}
		
		public void startRenderPage(int page) {
			PreviewSlidePageFragment fragment;
			fragment = previewFragmentArray.get(page);
			if (fragment != null) {
				LogUtil.i(TAG, "startRenderPage, page : " + page);
				fragment.startRenderPage(page);
			}
		}
		
		public void showPageContent(int page) {
			PreviewSlidePageFragment fragment;
			fragment = previewFragmentArray.get(page);
			if (fragment != null) {
				LogUtil.i(TAG, "showPageContent, page : " + page);
				fragment.showPreviewImage(page);
			}
		}
		
		/**
		 * Returns -1 when no fragment is cached for that position yet.
		 */
		public int getPageVisibility(int page) {
			PreviewSlidePageFragment fragment;
			fragment = previewFragmentArray.get(page);
			int visibility = -1;
			if (fragment != null) {
				visibility = fragment.getVisibility();
			}
			return visibility;
		}

		public PreviewSlidePagerAdapter(FragmentManager fragmentManager) {
			super(fragmentManager);
		}

		/**
		 * For right-to-left books, position p shows thumbnail count - 1 - p, the same mirroring
		 * that onPageSideClick uses.
		 */
		@Override
		public Fragment getItem(int position) {
			PreviewSlidePageFragment currentFrament;
			int new_position = position;			
			if (!book.isPageRightDirection()) { // RTL: reverse the page order
				new_position = getCount() - 1 - position;
			}
			LogUtil.w(TAG, "PreviewSlidePagerAdapter, getItem, position = " + position);
			
			if (null == previewFragmentArray.get(position)) {
				currentFrament = PreviewSlidePageFragment.create(mList.get(new_position), new_position);
				previewFragmentArray.put(position, currentFrament);
			}
			currentFrament = previewFragmentArray.get(position);
			return currentFrament;
		}

		@Override
		public int getCount() {
			return mList.size();
		}
	}

	/**
	 * Always true for normal books. For recommended books, the chapter check runs first and the
	 * page check only if it passes; showDlg selects the BookLogic variants that also show dialogs.
	 */
	protected boolean checkLimitation(int chapter, int pageNo, boolean showDlg) {
			boolean res = true;
			if(mRecommendBook){
				//trial book
				if(showDlg){
					res = BookLogic.getInstance().checkTrialBookChapterDialog(getActivity(), mHostBookID, String.valueOf(chapter));
					if(res){
						res = BookLogic.getInstance().checkTrialBookPageDialog(this, mHostBookID, pageNo);
					}
				}else{
					res = BookLogic.getInstance().checkTrialBookChapter(mHostBookID, String.valueOf(chapter));
					if(res){
						res = BookLogic.getInstance().checkTrialBookPage(mHostBookID, pageNo);
					}
				}
			}
			return res;
	}

	/**
	 * Called when the book cannot be opened; shows a toast and closes the screen.
	 */
	protected void openBookFail(){
		Toast.makeText(this, "檔案格式損毀，請重新下載！", Toast.LENGTH_SHORT).show();
		finish();
	}

	/**
	 * Back first closes an open crop tool bar; the normal back handling runs only when none is
	 * showing.
	 */
	@Override
	public void onBackPressed() {
		if(toolBarPopup != null && toolBarPopup.isShowing()){
			closeCrop();
		}else{
			super.onBackPressed();
		}
	}
	
	/**
	 * Here the chapter text is the 1-based page number; page 4 appends and returns 5.
	 */
	protected int getChapterInfo(int page, StringBuilder sb) {
		int dbPage = page + 1;
		sb.append(dbPage);
		return dbPage;

	}

	/**
	 * Pops the quick menu that clickQuickMenu pushed onto the back stack.
	 */
	@Override
	public void closeQuickMenu() {
		getSupportFragmentManager().popBackStack();
	}

	/**
	 * Chapter of the current page, looked up by its 1-based number.
	 */
	@Override
	public String getNowChapter() {
		return BookLogic.getInstance().getBookPageInChapter(mHostBookID, currentPage + 1);
	}

	@Override
	public void editNote(com.cyvoria.eReader.viewer.newepub.SelectionObj selectionObj) {
	}

	/**
	 * Quick-menu memo entries open the same editor as the comment labels.
	 */
	@Override
	public void editMemo(String drawId) {
		clickMemoEdit(drawId);
	}

	@Override
	public void openLink(String href) {
	}

	/**
	 * Quick-menu picks carry a 1-based page, which is turned into the 0-based index that
	 * onPageClick expects.
	 */
	@Override
	public void selected(ReaderQuickMenuView.QuickMenuItem item, ReaderQuickMenuView.SelectedCursorItem selected) {
		if(selected != null){		
			int pageIndex = selected.pageNo - 1;
			
			onPageClick(pageIndex);
		}
	}

	/**
	 * Back with an empty fragment back stack finishes the activity directly; the event is still
	 * passed to the superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && getSupportFragmentManager().getBackStackEntryCount() == 0) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Creates the quick menu fragment once and reuses it. When it is not already added, it
	 * receives the book id, the format and this activity as its listener, and it is pushed onto
	 * popLayout with the back stack so that Back or closeQuickMenu removes it.
	 */
	private void clickQuickMenu(String bookId){
		if(mQuickMenuFragment == null){     
            mQuickMenuFragment = new ReaderQuickMenuFragment();
        }
        if(!mQuickMenuFragment.isAdded()){
                //Show
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                Bundle bundle = new Bundle();
                bundle.putString("bookId", bookId);
                bundle.putInt("format", mAllBook.getFormat());
                mQuickMenuFragment.setArguments(bundle);
                mQuickMenuFragment.setQuickMenuListener(this);
				ft.setCustomAnimations(R.anim.right_in,R.anim.fragment_out,R.anim.fragment_out,R.anim.right_out);
                ft.replace(R.id.popLayout, mQuickMenuFragment);
                ft.addToBackStack(null);
                ft.commit();
                getSupportFragmentManager().executePendingTransactions();

                clearMenu();
        }       
	}
	
	/**
	 * Handles two kinds of result. A cover pick passes the image URI to the quick menu, or shows a
	 * toast when the URI is missing. Any other result that carries data is read as a page jump
	 * that updates the progress bar, the gallery, the drawing and the last-read state, without
	 * calling onPageClick.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (data != null && requestCode == ReaderQuickMenuFragment.BOOK_COVER_PICK) {
			Uri uri = data.getData();
			if (uri != null) {
				if (mQuickMenuFragment != null) {
					mQuickMenuFragment.updateBookCover(this, mWorkingDirectory, uri);
				}
			} else {
				Toast.makeText(this, getString(R.string.reader_book_cover_error), Toast.LENGTH_SHORT).show();
			}
		} else if (data != null) {
			Bundle bundle = data.getExtras(); 
			assert bundle != null;
			int fixpos = bundle.getInt(LISTRESULT_DIRECTORY_GETPOS);
			Log.d("hamibook2","fixpos:"+fixpos);
			prevPage = currentPage;
			currentPage = fixpos;
			
			int index = viewer.getHamiBook().getPageIndex(currentPage);
			readingProgressBar.setProgress(index + 1);	
			
			mGallery.setSelection((int) mGallery.getAdapter().getItemId(currentPage));
			
			// renew drawview pageno
			changeDrawViewPage();
			saveLastReadPage();
		}
	}
	
	/**
	 * Refreshes and reselects the gallery, stores the 1-based page and the reading fraction,
	 * refreshes the bookmark icon and closes the page-time interval. Example: currentPage 9 in a
	 * 40-page book stores page 10 and fraction 0.25.
	 */
	public void saveLastReadPage(){
		BaseAdapter swl = (BaseAdapter) mGallery.getAdapter();
		if (swl != null) {
			swl.notifyDataSetChanged();// 更新Adpter
			mGallery.setSelection((int) mGallery.getAdapter().getItemId(currentPage));//更新影像
		}
		float percent = (float) (currentPage + 1) / (float) book.getTotalPageNum();
		Log.d("hamibook2","save - "+ currentPage +" "+ book.getTotalPageNum() +"percent  - "+ percent);

		String userId = SystemManager.getInstance().getCurrentUser();
		int pageno = currentPage + 1; // db page start from 1
		BookLogic.getInstance().updateLastReadState(userId, mHostBookID, pageno,pageno,percent);
		checkBookmark();
		saveChapterLog(pageno);
	}
	
	/**
	 * Asks whether to follow the series named by this book's ISBN. The negative button confirms
	 * and calls subscribeBook.
	 */
	private void setBookNotify(){
		String bookISBN = mAllBook.getBook_ISBN();
		String isbnName = BookLogic.getInstance().getSeriesBookNameByISBN(bookISBN);
		
		AlertDialog.Builder mDialog = new AlertDialog.Builder( new ContextThemeWrapper(this, R.style.AlertDialog));
		mDialog.setMessage(getString(R.string.kbook_alert)+ "\n\n"  + "是否想要收到「" +isbnName+ "」系列的新刊通知？");
		mDialog.setPositiveButton("否", null);
		mDialog.setNegativeButton("是", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {

				BookLogic.getInstance().subscribeBook(mHostBookID, mAllBook.getBook_name() , mAllBook.getBook_ISBN());

				dialog.dismiss();
			}
		});
		mDialog.show();
		
	}
	
	/**
	 * Checks whether the push server is open; if not, asks the user to open it.
	 * @return boolean      <code>true</code> if push server is open; 
	 *                   otherwise, <code>false</code>.
	 */
	private boolean checkPushServerIsOpen() {
		// When push is off, the dialog is shown and the method returns false straight away, even
		// if the user goes on to turn push on. Confirming saves the preference, notifies the push
		// server and then asks about subscribing through setBookNotify.
		boolean isOpened = UserPreferencesManager.getInstance().getPushServer();
		if (!isOpened) {
			AlertDialog.Builder mDialog = new AlertDialog.Builder(
					new ContextThemeWrapper(this, R.style.AlertDialog));
			mDialog.setMessage(getString(R.string.kbook_alert)
					+ "\n\n" + "裝置『推播通知』功能未開啟，無法設定新刊追蹤!立即開啟?");
			mDialog.setPositiveButton(getString(R.string.edit_cancel), null);
			mDialog.setNegativeButton(getString(R.string.Confirm),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							UserPreferencesManager.getInstance().savePushServer(true);
							CommunicationsManager.getInstance().sendPushServer();
							setBookNotify();
							dialog.dismiss();
						}
					});
			mDialog.show();
			return isOpened;
		}
		return isOpened;
	}
}
