/*
 * Shows an EPUB or EPUB3 book in an EPubRenderView and streams missing chapters through
 * DownloadLogic. It also saves the reading position, bookmarks, highlights with notes, and reading
 * and search logs. onCreate reads the Intent extras and builds the handler, the views and the
 * toolbar. initStreaming then picks the chapter to open. Once the book metadata is present,
 * initReader posts ONCREATE_MESSAGE, whose handler parses the book, starts the render view and
 * starts the settings loader. From then on, render callbacks (readerListener) and gestures
 * (gestureListener) drive page changes, overlays and highlight storage. Work is funnelled through
 * mHandler, and the shared flags isInitReaderFinish and isWaitChangeChapter queue a chapter that
 * is requested before initialisation ends.
 */
package com.cyvoria.eReader.activity.epub;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvoria.eReader.BaseReaderActivity;
import com.cyvoria.eReader.OnFragmentAction;
import com.cyvoria.eReader.actionbar.QuickAction;
import com.cyvoria.eReader.book.data.BookInfo;
import com.cyvoria.eReader.business.logic.DownloadLogic;
import com.cyvoria.eReader.db.book.data.BookDrawLine;
import com.cyvoria.eReader.db.book.data.BookSetting;
import com.cyvoria.eReader.fragment.reader.ReaderQuickMenuFragment;
import com.cyvoria.eReader.manager.communication.RequestEvent;
import com.cyvoria.eReader.manager.communication.ResultCodeReciver;
import com.cyvoria.eReader.view.ArticleReadFinishView;
import com.cyvoria.eReader.view.BookReadFinishView;
import com.cyvoria.eReader.view.CustomAlertDialogBuilder;
import com.cyvoria.eReader.view.QuickPopupViewC;
import com.cyvoria.eReader.view.ReaderDownloadFormatView;
import com.cyvoria.eReader.view.ReaderEndPageView;
import com.cyvoria.eReader.view.ReaderHeaderView;
import com.cyvoria.eReader.view.ReaderQuickToolBar;
import com.cyvoria.eReader.view.ReaderSettingView;
import com.cyvoria.eReader.view.ReaderStatisticView;
import com.cyvoria.eReader.view.ScrollToolView;
import com.cyvoria.eReader.view.UnLoginView;
import com.cyvoria.eReader.view.UnRentView;
import com.cyvoria.eReader.viewer.epub.EPubRenderView;
import com.cyvoria.eReader.viewer.epub.NewEPubStructure;
import com.cyvoria.eReader.viewer.epub3.EPub3Structure;
import com.cyvoria.eReader.viewer.ppdf.ReaderLoadingView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import android.app.SearchManager;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.db.book.table.BookDrawLineTable;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.db.BookDBManager;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import android.widget.PopupWindow;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.view.QuickPopupView;
import com.cyvoria.eReader.viewer.epub.EpubGestureFilter;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.os.Bundle;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.manager.BookLogManager;
import com.cyvoria.eReader.manager.BookManager;
import com.cyvoria.eReader.viewer.ReaderSeekBarActionView;
import android.graphics.Color;
import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.activity.WebLoginActivity;
import java.util.Arrays;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.provider.Settings;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import com.cyvoria.eReader.manager.CommunicationsManager;
import com.cyvoria.eReader.manager.communication.RequestType;
import com.cyvoria.eReader.viewer.BookEnumType;
import com.cyvoria.eReader.viewer.ppdf.ReaderLoadingView.ReaderLoadingViewStatus;
import com.cyvoria.eReader.viewer.ppdf.ReaderLoadingView.ReaderLoadingViewType;
import java.lang.reflect.InvocationTargetException;
import android.app.Activity;
import android.app.Dialog;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import com.cyvoria.eReader.view.ReaderQuickMenuView;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import android.view.inputmethod.InputMethodManager;
import com.cyvoria.eReader.book.data.MyDocumentData;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.fragment.personal.MyDocumentDrawlineFragment;
import com.cyvoria.eReader.fragment.personal.MyDocumentNoteFragment;
import com.cyvoria.eReader.util.events.BusProvider;
import com.cyvoria.eReader.util.StringUtil;
import com.cyvoria.eReader.viewer.newepub.SelectionObj;
import com.cyvoria.eReader.view.MyDocumentDrawlineDialog;
import com.cyvoria.eReader.view.ReaderAlertView;
import com.cyvoria.eReader.view.TurnPageAlertView;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.ContextThemeWrapper;
import com.cyvoria.eReader.downloader.streaming.DownloadTaskProgressEvent;
import com.cyvoria.eReader.viewer.epub.ChapterItem;
import com.squareup.otto.Subscribe;
import java.io.File;
import java.util.Iterator;

public class EPubReaderActivity extends BaseReaderActivity implements OnFragmentAction {
    
    private static final String LOGTAG = EPubReaderActivity.class.getSimpleName();
    
    /**
     * Registered at the end of onCreate and unregistered in onDestroy.
     */
    private ResultCodeReciver rcr;
    /**
     * Static, so the screen size seen by the first reader instance survives into later instances.
     * onCreate compares it with the current metrics to decide whether to restart itself.
     */
    private static int mWidth = 0;
    private static int mHeight = 0;
    /**
     * Screen width in dp (pixels divided by density). checkDrawlineTag uses it as the page width
     * when it maps a highlight's x coordinate to a page number.
     */
    private int mDeviceWidth = 0;
    private float mDeviceDensity = 0;
    /**
     * Set by every action in the settings popup. The next onPageChange reopens the header and the
     * settings popup instead of hiding the menu, then clears the flag.
     */
    boolean isSettingNow = false;
    /**
     * Display density, used by onDoubleTap to turn touch pixels into the dp coordinates handed to
     * the render view.
     */
    private float density = 0;
  
    /**
     * 1-based number of the chapter being read. Chapter-change logging, error dialogs and
     * streaming retries all use it.
     */
    private int mNowChapter = 1;
    private int mTotalPage = 0;
    private int mNowPage = 0;
    /**
     * Fraction of the book, 0 to 1, from the last onPageChange. Highlight records store it
     * multiplied by 100, and clamped at 0.
     */
    private double mPagePercent = 0;
    /**
     * True until the first settings cursor arrives in onLoadFinished, which handles the first load
     * differently from reloads caused by settings changes.
     */
    private boolean firstOpen = false;
    /**
     * True from onCreate until ONCREATE_MESSAGE has been handled. While it is set, onStart skips
     * reloading the settings.
     */
    private boolean isOnCreate = false;
    
    // change color
    public static final String DAY_BACKCOLOR = "#F4F4F4";
    public static final String DAY_FONTCOLOR = "#000000";
    public static final String NIGHT_BACKCOLOR = "#252525";
    public static final String NIGHT_FONTCOLOR = "#9FB2B6";
   

    // flag
    private boolean isShowAlert = false;
    
    /**
     * Chapter and percent (0 to 100 scale) to restore when the settings cursor is delivered. The
     * settings popup actions and changeFirstChaptePage write them before a relayout.
     */
    protected int mRecordChapter;
    protected double mRecordPercent;
 
    public static final int LISTRESULT_DIRECTORY = 0;
    public static final int LISTRESULT_COMMENT = 1;
    public static final int LISTRESULT_BOOKMARK = 2;
    public static final int LISTRESULT_PDFMENU = 3;
    public static final int LISTRESULT_HIGHLIGHT = 4;
    public static final String LISTRESULT_DIRECTORY_GETPOS = "pos";
    public static final String LISTRESULT_GETPAGE = "page";
    public static final String LISTRESULT_GETCHAPTER = "chapter";
    public static final String LISTRESULT_GETPERCENT = "percent";
    
   
	public static final String EXTRAS_BOOKTYPE_INT = "booktype";
    public static final String EXTRAS_BOOKID_STRING = "bookid";
    public static final String EXTRAS_BOOK_WORKPATH_STRING 	= "workingDir";
    public static final String LISTRESULT_SETTING_GETBOOKID = "bookid";
    public static final String ADD_CONTENT_TAG = "quick_tool_frame";
    private static final String EXTRAS_PAGENO = "pageNo";
    private static final String EXTRAS_CHAPTER_INT = "chapter";
    private static final String EXTRAS_BOOK_IS_ARTICLE = "isClassical";
    
	private static final String EXTRAS_BOOK_IS_CATALOG = "isCatalog";
	private static final String EXTRAS_BOOK_IS_RECOMMEND = "isRecommenBook";
	private static final String EXTRAS_BOOK_SHELF_TYPE = "BookLogShelfType";

    
    /**
     * A non-null value means the overlay is on screen. The gesture listener and the chapter-change
     * methods test it to block or undo page turns.
     */
    protected BookReadFinishView mBookFinishView;
    protected ArticleReadFinishView mFinishView;
    
    
    /**
     * Extracted book folder. initReader only continues when it contains a META-INF folder.
     */
    private String mWorkingDirectory;
    
    /**
     * Message codes handled by initHandler. SHOW_DRAWLINE_VIEW (5) is declared further down, among
     * the fields.
     */
    private static final int ONCREATE_MESSAGE = 0;
    private static final int ERROR_MESSAGE = 1;
    private static final int ONCHANGE_CHAPTER = 2;
    private static final int CHECK_DRAWLINE_TAG = 4;
    private static final int RE_QUERY_DRAWLINE_TAG = 6;
    private static final int SET_DOWNLOAD_PROGESS = 7;
    /**
     * Page changes counted since crateReadChapterLog last reset it. It is written as the page-hit
     * value of chapter and search logs.
     */
    private int mChapterPageHit;      
    
    private LayoutInflater mInflater;
    private View mReaderAlertView;
    private View mTurnPageAlertView;
    
    
    private LinearLayout mLayoutSeek;
    private SeekBar mSeek;
    private TextView mChapterTextView;
    private TextView mPageTextView;
    
    
    /**
     * Chapter to resume. It starts from the stored last-read chapter (0 when unparsable) and is
     * replaced by a positive "chapter" extra.
     */
    private int mReadChapter;
    /**
     * Both times are epoch milliseconds kept as strings for the log records.
     */
    private String mStartReadTime;
    private String mReadChapterTime;
    
    
    // 選單相關
    protected ScrollToolView scrollToolView;
    /**
     * Guards initReader so ONCREATE_MESSAGE is posted at most once per activity.
     */
    private boolean isInitReader = false;
    /**
     * Set when ONCREATE_MESSAGE has initialised the render view. Until then, chapter requests are
     * parked in isWaitChangeChapter.
     */
    private boolean isInitReaderFinish = false;
    /**
     * Chapter waiting to be opened once initialisation finishes. 0 means none, and the ONCREATE
     * handler resets it after use.
     */
    private int isWaitChangeChapter = 0;

    boolean mIsCatalog = false;
    boolean mIsClassicalDocument = false;
    // 書籤相關
    
    private ImageButton bookMarkImg;
    
    // 螢光筆相關
    
    private ImageButton bookDrawLineImg;
    Map<String, ImageView> mDrawLineNotViewMap = new HashMap<String, ImageView>(); 
    /**
     * Note-tag icons currently attached to mEReaderLayout. cleanDrawlineTag detaches them and
     * empties the list; hide and show only change their visibility.
     */
    private List<ImageView> mDrawLineImgViewList = new ArrayList<ImageView>();

    /**
     * Mirrors the vertical-writing setting. It reverses the seek bar direction and turns
     * long-press highlighting into a toast.
     */
    private boolean mIsVertical = false;
    
    protected FrameLayout popLayout;

    /**
     * True until the first allowChapterChange, so that opening the first chapter does not log the
     * end of a previous one.
     */
    private boolean isInitChapter = true; 

	protected boolean isMetaReady;
   

	private Handler mHandler;
	
	/**
	 * After initEpub, mEpub is set for BOOK_FORMAT_EPUB and mEpub3 for any other format.
	 */
	private NewEPubStructure mEpub;
	private EPub3Structure mEpub3;
    
    
    /**
     * mRecommendReadAll becomes true only for a recommended book whose readable-chapter list is
     * non-empty. Together with mIsEDM, it enables the login and rent overlays.
     */
    private boolean mRecommendBook = false;
    private boolean mRecommendReadAll = false;
    private boolean mTrialBook = false;
    private boolean mIsEDM = false;
    private int mOrderType;
 
    private boolean isImportBook;
    private boolean isMonthly;
    private Toast mToast;
    private String bookName;
    private String isbn;
    
    private ReaderEndPageView mReaderEndPageView;
    private ReaderStatisticView mReaderStatisticView; 
    
    
    // download format
    ReaderDownloadFormatView mFormatView;
    QuickPopupViewC popouDownloadFormatView;
    QuickPopupViewC popoutReportView;
    QuickPopupViewC popoutSettingView;
    private ReaderSettingView mSettingView;
    private BookSetting settingData;
    private QuickAction pageQuickAction;
    private CustomAlertDialogBuilder mEditTipsDialog;
   
    protected ReaderLoadingView loadingView;
    
    
    protected String bookId;
    /**
     * Ticket ids returned through buyOrJoinOrSubscribe. The order and delete receivers ignore
     * broadcasts that carry any other ticket.
     */
    private long orderTicket;
    private long deleteTicket;
    
    protected DownloadLogic.DownloadingListener streamingListener;
    
    /**
     * Highlights on the current chapter keyed by the render view's highlight index.
     * mDrawLinePosMap maps the same keys to the "x,y" position string the view reports back.
     */
    private Map<Integer, BookDrawLine> mDrawLineMap = new HashMap<Integer, BookDrawLine>();
	private Map<Integer, String> mDrawLinePosMap = new HashMap<Integer, String>();
	protected ReaderQuickToolBar quickBottomToolBar;  //閱讀器toolbar
	private FrameLayout mEReaderLayout;
	private ImageView btnMenu;   // 選單
	private ImageView btnPublics;
	private ImageView btnBack;
	private ImageView btnSetting;
	private ImageView btnReport;
	private ReaderHeaderView readerHeaderBar;
	private EPubRenderView eRenderView;
	private int mBookLogShelfType;
	/**
	 * During restoreHightLight, mRestoringDLCount counts the rows re-sent to the render view and
	 * mInsertDLCount counts onInsertHighLight callbacks. Restoring ends when the two match.
	 */
	private boolean isRestoringDLing = false;
	private int mRestoringDLCount = 0;        
	    
	ReaderQuickMenuFragment mQuickMenuFragment;
	private int mInsertDLCount = 0;
	private int mDownloadingProgress = 0;
	private static final int SHOW_DRAWLINE_VIEW = 5;

	private boolean mIsNeverOpen = false;
    
    
	protected UnLoginView mUnLoginView;
	protected UnRentView mUnRentView;
	 /**
	  * Chapter from the extras as a string. onCreate replaces a missing or non-positive value with
	  * "1", and recommended books get their first readable chapter.
	  */
	 protected String mChapter;
	
	 
	private boolean mIsShowEditTips = false;
	private BookInfo mBookInfo;
    protected String mPackageId;
    
    /**
     * Chapters that must be skipped. Arrays.binarySearch is used on it, which gives meaningful
     * results only when the array is sorted ascending.
     */
    private int[] mConcealChapter;
    
    
    
    /**
     * Compared with BOOK_FORMAT_EPUB to choose between the EPUB and EPUB3 parsers.
     */
    protected int mFormat;
    /**
     * Percent from the extras on a 0 to 100 scale. A value above 0 makes changeFirstChaptePage
     * resume at that percent of mChapter.
     */
    protected double mPercent;
	
	
	 /**
	  * Handles the result of a "cancel tracking" request. The event and ticket come from the
	  * broadcast extras, and success refreshes the tracking button through checkOrderBook.
	  */
	 private BroadcastReceiver deleteReceiver = new BroadcastReceiver() {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            RequestEvent.DeleteOrderBookNotification event = (RequestEvent.DeleteOrderBookNotification) intent.getExtras().getSerializable("event");
            long ticket = intent.getExtras().getLong("ticket");
            
            /**
             * 不處理別的事件
             */
            if (deleteTicket != ticket) return;
            
            switch (event) {
            case SUCCEED:
                String text = "已將\""+bookName+"\"取消追蹤";
                showToastMsg(text);
                checkOrderBook();
                
                break;
                
            case ERROR:
                showDeleteBookOrderFail();
                break;
                
            default : break;
            }
        };
    };

   
    
    /**
     * Handles the result of an "add tracking" request, in the same way as deleteReceiver but
     * matched against orderTicket.
     */
    private BroadcastReceiver orderReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            RequestEvent.OrderBookNotification event = (RequestEvent.OrderBookNotification) intent.getExtras().getSerializable("event");
            long ticket = intent.getExtras().getLong("ticket");
            
            /**
             * 不處理別的事件
             */
            if (orderTicket != ticket) return;
            
            switch (event) {
            case SUCCEED:
                String text = "已將\""+bookName+"\"加入追蹤";
                showToastMsg(text);
                checkOrderBook();
                break;
                
            case ERROR:
                showOrderBookOrderFail();
                break;
                
            default : break;
            }
        };
    };

	/**
	 * Callbacks from the render view. Page changes update the labels, the seek bar, the read
	 * state, the bookmark icon and the note tags. Highlight callbacks persist changes through
	 * BookLogic and then post handler messages to redraw.
	 */
	protected EPubRenderView.EPubRenderListener readerListener = new EPubRenderView.EPubRenderListener() {
		@Override
		public void onPageChange(double percent,int nowPage, int totalPage,
				int nowChapter) {
			// First page change only. A classical document outside the VIP shelf shows just the
			// turn-page alert. Otherwise a preference value of 0 shows the guide view, which shows
			// the tips and turn-page alert when dismissed. Any other value shows those two
			// directly.
			if(!isShowAlert){
				if(mIsClassicalDocument&&!getIsVipShelf()){
					turnPageAlert();
				}else{
					int readeralert= getIsVipShelf()?(UserPreferencesManager.getInstance().mReaderVipAlert):(UserPreferencesManager.getInstance().mReaderAlert);
					if(readeralert == 0){
						invokeIndicatorView();
					}else{
						showBookInfoEditTips();
						turnPageAlert();
					}
				}
				isShowAlert = true;
			}
			mChapterPageHit ++;
			// Chapter names are indexed from 0 while nowChapter starts at 1, so chapter 1 reads
			// name index 0. The labels are hidden for the chapter with that literal name.
			if(eRenderView.getChapterName(nowChapter-1).equals("封面")){
				mChapterTextView.setVisibility(View.GONE);
				mPageTextView.setVisibility(View.GONE);
			}else{
				mChapterTextView.setVisibility(View.VISIBLE);
				mPageTextView.setVisibility(View.VISIBLE);
			}
			mChapterTextView.setText(eRenderView.getChapterName(nowChapter-1));
			// On a chapter change, the old chapter is logged with its last page before mNowChapter
			// is overwritten, and the chapter timer and page-hit counter restart.
			if(mNowChapter!=nowChapter){
				Log.d(LOGTAG,"mNowChapter:"+mNowChapter+",nowChapter:"+nowChapter);
				endLogChapter(mNowChapter,mNowPage);
				crateReadChapterLog();
				mNowChapter = nowChapter;
			}
			
			mTotalPage = totalPage;
			mNowPage = nowPage;
			mPagePercent = percent;
			
			setPage(mNowPage,mTotalPage);
			setSeekBar(percent);
			
			Log.d(LOGTAG,"mNowChapter:"+mNowChapter+"getBookTotalChapter:"+eRenderView.getBookTotalChapter()+"mNowPage:"+mNowPage+"mTotalPage:"+mTotalPage+"mPagePercent:"+mPagePercent);
			// Saves the last-read chapter and fraction so that the book reopens here.
			updateReadState(mNowChapter, mNowPage,mPagePercent);
			checkBookmark();
			checkDrawlineTag();
			chaeckIsTopChapter(mNowChapter-1);
			chaeckIsEndChapter(mNowChapter+1);
			// After a settings change has relaid out the book, the header and settings popup come
			// back so the user can keep adjusting. Otherwise any open menu is closed on a page
			// turn.
			if(isSettingNow){
				openMenu();
				isSettingNow = false;
				showSettingView(btnSetting);
			}else{
				clearMenu();
			}
		
		}
		
		@Override
		public void onBookIsTop() {
			showTopOfPageDialog();
		}

		@Override
		public void onBookIsEnd() {
			showEndOfPageDialog();
		}

		// While a book image is shown enlarged, all reader chrome and note tags are removed.
		// onShowBookImageFinish restores them, keeping the chapter label hidden on chapter 1.
		@Override
		public void onShowBookImage() {
			clearMenu();
			mLayoutSeek.setVisibility(View.GONE);
			mPageTextView.setVisibility(View.GONE);
			bookMarkImg.setVisibility(View.GONE);
			bookDrawLineImg.setVisibility(View.GONE);
			mChapterTextView.setVisibility(View.GONE);

			cleanDrawlineTag();
		}
		@Override
		public void onShowBookImageFinish() {
			mPageTextView.setVisibility(View.VISIBLE);
			if(mNowChapter ==1){
				mChapterTextView.setVisibility(View.GONE);
			}else{
				mChapterTextView.setVisibility(View.VISIBLE);
			}
			// Classical documents keep the seek bar, bookmark and note tags hidden.
			if(!mIsClassicalDocument){
				mLayoutSeek.setVisibility(View.VISIBLE);
				bookMarkImg.setVisibility(View.VISIBLE);
				checkBookmark();
				checkDrawlineTag();
			}
		}
		
		@Override
		public void onStartLoading() {
		}
		
		@Override
		public void onStopLoading() {
			// Loading ends when the render view reports it, and closeReaderLoading posts the
			// overlay removal.
			closeReaderLoading();
		}

		@Override
		public void onOpenBookError() {
			// A null obj makes the ERROR_MESSAGE handler show the generic book-error dialog.
			sendActivityMessage(ERROR_MESSAGE,0,0,null);
		}
		

		// Always allows the change. It logs the end of the previous chapter, except the first
		// time, and restarts the chapter timer.
		@Override
		public boolean allowChapterChange(int preChapter,int prePage,int nowChapter) {
			Log.d(LOGTAG,"allowChapterChange nowChapter:"+nowChapter+","+eRenderView.getBookTotalChapter());
			chaeckIsTopChapter(nowChapter);
			chaeckIsEndChapter(nowChapter+2);
			if(!isInitChapter()){
				endLogChapter(preChapter,prePage);
			}
			crateReadChapterLog();
			setInitChapter(false);
			return true;
		}

		@Override
		public boolean allowPageChange(int toPage, int nowChapter) {
			return true;
		}

		@Override
		public void previousChapter() {
			// Checks the chapter before the current one. The top-of-book toast appears only when
			// no readable chapter remains before it.
			if(chaeckIsTopChapter(eRenderView.getCurrentChapter()-1)){
				showTopOfPageDialog();
			}else{
				PeviousChapter(true);
			}
		}

		@Override
		public void nextChapter() {
			if(chaeckIsEndChapter(eRenderView.getCurrentChapter()+1)){
				showEndOfPageDialog();
			}else{
				NextChapter();
			}
		}
		
		// Stored highlights overlapping the edited text are deleted first. The parsed highlight
		// then gets chapter and percent, takes any note already stored for the same chapter and
		// offsets, is saved, and the note editor is shown through the handler.
		@Override
		public void onEditCommentPop(String content,String highlightIndex) {
			
			//刪除重疊劃線，不修改目前的內容
			List<BookDrawLine> overLapDLlist = BookLogic.getInstance().parseOverLapContent(bookId, content);
			if(overLapDLlist != null){
				for(BookDrawLine overLapDL:overLapDLlist){
					if(overLapDL!=null){
						overLapDL.setChapter(eRenderView.getCurrentChapter());
						// mPagePercent is a fraction, so 0.37 is stored as 37.0. Negative values
						// store 0.
						overLapDL.setPercent(mPagePercent>0?mPagePercent*100:0);
						BookLogic.getInstance().deleteDrawLineByChapter(overLapDL);
					}
				}
			}
			Log.d(LOGTAG,"onEditCommentPop ,content:"+content);
			
			BookDrawLine drawLine = BookLogic.getInstance().parseHightLightContent(bookId, content);
			if(drawLine != null){
				drawLine.setChapter(eRenderView.getCurrentChapter());
				drawLine.setPercent(mPagePercent>0?mPagePercent*100:0);
				// A stored row matches on user, book, chapter, start offset and end offset. Its
				// note is carried over so that re-saving keeps the text.
				Cursor c = BookDBManager.getInst().getBookDrawLineByObj(drawLine.getUserId(), drawLine.getBookId(),
						String.valueOf(drawLine.getChapter()), String.valueOf(drawLine.getStartOffset()),
						String.valueOf(drawLine.getEndOffset()));
				if (c.getCount() > 0) {
					c.moveToFirst();
					drawLine.setNote(c.getString(c.getColumnIndex("note")));
				}
				c.close();
				Log.d(LOGTAG,"onEditCommentPop ,getNote:"+drawLine.getNote()+",highlightIndex:"+highlightIndex);
				BookLogic.getInstance().saveDrawLineByObj(drawLine,true);
				if(highlightIndex!=null){
					// Records which render-view index belongs to this record, so that the position
					// reply can be paired with it later.
					mDrawLineMap.put(Integer.valueOf(highlightIndex), drawLine);
				}
			}
			sendActivityMessage(SHOW_DRAWLINE_VIEW,0,0,drawLine);
		}


		@Override
		public void onRemoveHighLight(String obj) {
	
			// 刪除劃線
			BookDrawLine deleteDrawLine = BookLogic.getInstance().parseHightLightContent(bookId, obj);
			deleteDrawLine.setChapter(eRenderView.getCurrentChapter());
			deleteDrawLine.setPercent(mPagePercent>0?mPagePercent*100:0);
			// The return value is the number of rows deleted. Only a real deletion triggers a full
			// highlight redraw.
			int ret = BookLogic.getInstance().deleteDrawLineByChapter(deleteDrawLine);
			
			Log.d(LOGTAG,"onRemoveHighLight showContextMenu obj "+obj+",ret:"+ret);
			if(ret >0)
				sendActivityMessage(RE_QUERY_DRAWLINE_TAG, 0, 0, true);
		}
		
		// Merges a new highlight with overlapping ones. Each overlapping stored record's non-null
		// note is kept in oldNote, so the last one found wins, and the record is deleted. If any
		// such delete removes no row, the method returns without saving.
		@Override
		public void onInsertHighLight(String obj, String highlightIndex) {
			
			//保持原note內容
			
			String oldNote ="";
			Log.d(LOGTAG,"onInsertHighLight ,obj:"+obj);
			List<BookDrawLine> overLapDLlist = BookLogic.getInstance().parseOverLapContent(bookId, obj);
			Log.d(LOGTAG,"onInsertHighLight ,overLapDLlist:"+overLapDLlist);
			if(overLapDLlist != null){
				for(BookDrawLine overLapDL:overLapDLlist){
					if(overLapDL!=null){
						overLapDL.setChapter(eRenderView.getCurrentChapter());
						overLapDL.setPercent(mPagePercent>0?mPagePercent*100:0);
						Cursor oc = BookDBManager.getInst().getBookDrawLineByObj(overLapDL.getUserId(), overLapDL.getBookId(),
								String.valueOf(overLapDL.getChapter()), String.valueOf(overLapDL.getStartOffset()),
								String.valueOf(overLapDL.getEndOffset()));
						if (oc.getCount() > 0) {
							oc.moveToFirst();
							if(oc.getString(oc.getColumnIndex("note"))!=null){
								oldNote = oc.getString(oc.getColumnIndex("note"));
							}
						}
						oc.close();
						int ret = BookLogic.getInstance().deleteDrawLineByChapter(overLapDL);
						if(ret == 0)
							return;
					}
				}
			}
			
			BookDrawLine insertDrawLine = BookLogic.getInstance().parseHightLightContent(bookId, obj);
			if(insertDrawLine != null){
				// Position of the page inside its chapter. Page 3 of 12 gives 0.25, stored as
				// 25.0. The casts avoid integer division.
				double percentinChapter =  ((double)eRenderView.getCurrentPage()/(double)eRenderView.getChapterTotalPage());
				insertDrawLine.setChapter(eRenderView.getCurrentChapter());
				insertDrawLine.setPercent(mPagePercent>0?mPagePercent*100:0);
				insertDrawLine.setPercentInChapter(percentinChapter>0?percentinChapter*100:0);
				Cursor c = BookDBManager.getInst().getBookDrawLineByObj(insertDrawLine.getUserId(), insertDrawLine.getBookId(),
						String.valueOf(insertDrawLine.getChapter()), String.valueOf(insertDrawLine.getStartOffset()),
						String.valueOf(insertDrawLine.getEndOffset()));
				if (c.getCount() > 0) {
					c.moveToFirst();
					// Reusing the existing row id makes saveDrawLineByObj update that record
					// instead of adding a duplicate.
					insertDrawLine.set_id(c.getLong(c.getColumnIndex(BookDrawLineTable._id)));
					insertDrawLine.setNote(c.getString(c.getColumnIndex("note")));
				}
				c.close();
				
				//多筆劃線把原註解加入
				if(!oldNote.equals("")){
					insertDrawLine.setNote(oldNote);
				}
				int ret = BookLogic.getInstance().saveDrawLineByObj(insertDrawLine,true);
				
				if(highlightIndex!=null){
					mDrawLineMap.put(Integer.valueOf(highlightIndex), insertDrawLine);
				}
				
				Log.d(LOGTAG,"onInsertHighLight ,ret:"+ret+",note:"+insertDrawLine.getNote()+",highlightIndex:"+highlightIndex);
			}
			
			// Overlaps force a full redraw. Otherwise, once every restored row has come back
			// through this callback, restoring ends and positions are requested for the note tags.
			mInsertDLCount ++;
			if(overLapDLlist != null){
				sendActivityMessage(RE_QUERY_DRAWLINE_TAG, 0, 0, true);
			}else{
				if(mInsertDLCount == mRestoringDLCount)
					isRestoringDLing = false;
				Log.d(LOGTAG,"onInsertHighLight ,mInsertDLCount:"+mInsertDLCount+",isRestoringDLing:"+isRestoringDLing+",mRestoringDLCount:"+mRestoringDLCount);
				if(!isRestoringDLing && mInsertDLCount == mRestoringDLCount)
					sendActivityMessage(RE_QUERY_DRAWLINE_TAG, 0, 0, false);
			}

		}

		@Override
		public void onRestoreHighLight() {
			restoreHightLight();
		}
		
		// Recolours a stored highlight. An empty colour keeps the colour parsed from obj, and a
		// successful save redraws all highlights.
		@Override
		public void onChangeHighLightColor(String obj,String color) {
			
			double percentinChapter =  (double)eRenderView.getCurrentPage()/(double)eRenderView.getChapterTotalPage();
			BookDrawLine changeDrawLine = BookLogic.getInstance().parseHightLightContent(bookId, obj);
			changeDrawLine.setChapter(eRenderView.getCurrentChapter());
			changeDrawLine.setPercent(mPagePercent>0?mPagePercent*100:0);
			changeDrawLine.setPercentInChapter(percentinChapter>0?percentinChapter*100:0);
			Cursor c = BookDBManager.getInst().getBookDrawLineByObj(changeDrawLine.getUserId(), changeDrawLine.getBookId(),
					String.valueOf(changeDrawLine.getChapter()), String.valueOf(changeDrawLine.getStartOffset()),
					String.valueOf(changeDrawLine.getEndOffset()));
			if (c.getCount() > 0) {
				c.moveToFirst();
				changeDrawLine.set_id(c.getLong(c.getColumnIndex(BookDrawLineTable._id)));
				changeDrawLine.setNote(c.getString(c.getColumnIndex("note")));
			}
			c.close();
			
			if(!color.equals("")){
				changeDrawLine.setColor(color);
			}
			int ret = BookLogic.getInstance().saveDrawLineByObj(changeDrawLine,true);
			
			if(ret>0)
				sendActivityMessage(RE_QUERY_DRAWLINE_TAG, 0, 0, true);
		
		}
		
		// Collects the position reply for one highlight index. When every mapped highlight has a
		// position (3 mapped and the 3rd reply arrives, say), the note tags are drawn.
		@Override
		public void getHighlightPositionReturn(String index, String obj) {
			mDrawLinePosMap.put(Integer.valueOf(index), obj);	
			Log.d(LOGTAG,"getHighlightPositionReturn mDrawLineMap.size(): "+mDrawLineMap.size()+",mDrawLinePosMap.size():"+mDrawLinePosMap.size());
			if(mDrawLineMap.size() == mDrawLinePosMap.size()){
				sendActivityMessage(CHECK_DRAWLINE_TAG, 0, 0, false);
			}
		}
		
		@Override
		public void showToast(String msg) {
			// An empty message is used as the signal to ask the user to log in.
			if (msg.equals(""))
				showUnLoginToast();
			else
				showToastMsg(msg);
		}
		
		@Override
		public void SearchKeyword(String content) {
			
			// Needs non-empty text and a network. It logs the search with action "1" and then
			// hands the text to the system web-search intent.
			if(content !=null &&!content.equals("")&&SystemManager.checkNetWorkState(EPubReaderActivity.this)){
				saveSearchLogChapter("1",content);
				Intent intent = new Intent(Intent.ACTION_WEB_SEARCH);
				intent.putExtra(SearchManager.QUERY, content);
				startActivity(intent);
			}
		}

		// Logs the lookup with action "0", then opens a translation web page in a browser with the
		// URL-encoded text.
		@Override
		public void TranslationKeyword(String content) {
			if(!SystemManager.getInstance().checkNetWorkState(EPubReaderActivity.this)){
				return;
			}
			try {
				saveSearchLogChapter("0",content);
				Intent myIntent = new Intent(Intent.ACTION_VIEW, 
						Uri.parse("https://translate.google.com.tw/#auto/en/"+URLEncoder.encode(content,"UTF-8")));
				startActivity(myIntent);
				
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			
		}
	};
	
			/**
			 * Turns touch gestures into page turns and menu changes. When the header is visible,
			 * one gesture first closes one open popup, or hides the menus when none is open.
			 */
			protected EpubGestureFilter.GestureListener gestureListener = new EpubGestureFilter.GestureListener() {

				@Override
				public void onDown(float x, float y) {
				}

				@Override
				public void onSwipe(EpubGestureFilter.GestureType type) {
					if (readerHeaderBar.isShown()) {
						if (popoutSettingView != null
								&& popoutSettingView.isShowing()) {
							popoutSettingView.dismiss();
						} else if (popoutReportView != null
								&& popoutReportView.isShowing()) {
							popoutReportView.dismiss();
						} else if (popouDownloadFormatView != null
								&& popouDownloadFormatView.isShowing()) {
							popouDownloadFormatView.dismiss();
						} else {
							// Hide Toolbar and Menu Bar
							toggleMenu();
						}
					}

				// An end-page view takes the swipe itself: it is removed and the read timer
				// restarts, with no page turn.
				if (mReaderEndPageView != null) {
						mEReaderLayout.removeView(mReaderEndPageView);
						mReaderEndPageView = null;
						startReadLog();
					} else {
						eRenderView.stopAllMidea();
						Log.d("", "type: " + type);
						// A left swipe means next page in horizontal mode and previous page in
						// vertical mode. Right swipes are the reverse.
						if (type == EpubGestureFilter.GestureType.SWIPE_LEFT) {
							// next page (previous page in vertical mode)
							if (!eRenderView.isVertical()) {
								
								// The finish and login/rent views block the page gesture
								if(mIsClassicalDocument && mFinishView != null && (type == EpubGestureFilter.GestureType.SWIPE_LEFT && eRenderView.isVertical() || type == EpubGestureFilter.GestureType.SWIPE_RIGHT && !eRenderView.isVertical())){
									return;
								}
								else if(((mRecommendReadAll || mIsEDM) && (mUnLoginView != null || mUnRentView != null)) || (mBookFinishView != null)){
									return;
								}
								
								eRenderView.nextPage();
							} else {


								// Vertical mode, left swipe: an article-finish overlay is removed
								// instead of turning the page.
								if(mIsClassicalDocument && mFinishView != null && (type == EpubGestureFilter.GestureType.SWIPE_LEFT && eRenderView.isVertical() || type == EpubGestureFilter.GestureType.SWIPE_RIGHT && !eRenderView.isVertical())){
									removeArticleFinishView();
									return;
								}
								
								// Any overlay removed on a backward swipe consumes the gesture, so
								// the first swipe only uncovers the text.
								boolean isReturn = false;
			
								if(mIsClassicalDocument && mFinishView != null){
									removeArticleFinishView();
									isReturn = true;
								}
								
								if (mRecommendReadAll || mIsEDM) {
									if (mUnLoginView != null) {
										removeUnLoginView();
										isReturn = true;
									}
									if (mUnRentView != null) {
										removeUnRentView();
										isReturn = true;
									}
								}
								
								if (mBookFinishView != null) {
									removeBookFinishView();
									isReturn = true;
								}
								
								if (isReturn){
									return;
								}
								eRenderView.previousPage();
							}

							removeChgPageAlert();
						}
						else if (type == EpubGestureFilter.GestureType.SWIPE_RIGHT) {
							// previous page (next page in vertical mode)
							
							if (!eRenderView.isVertical()) {
								// Horizontal mode, right swipe: an article-finish overlay is
								// removed and the page stays.
								if(mIsClassicalDocument && mFinishView != null && (type == EpubGestureFilter.GestureType.SWIPE_LEFT && eRenderView.isVertical() || type == EpubGestureFilter.GestureType.SWIPE_RIGHT && !eRenderView.isVertical())){
									removeArticleFinishView();
									return;
								}
								
								boolean isReturn = false;

								if(mIsClassicalDocument && mFinishView != null){
									removeArticleFinishView();
									isReturn = true;
								}
								
								if (mRecommendReadAll || mIsEDM) {
									if (mUnLoginView != null) {
										removeUnLoginView();
										isReturn = true;
									}
									if (mUnRentView != null) {
										removeUnRentView();
										isReturn = true;
									}
								}
								
								if (mBookFinishView != null) {
									removeBookFinishView();
									isReturn = true;
								}
								
								if (isReturn){
									return;
								}
								eRenderView.previousPage();
							} else {
								// Vertical mode, right swipe: the article-finish overlay stays and
								// no page is turned.
								if(mIsClassicalDocument  && mFinishView != null){
									if(type == EpubGestureFilter.GestureType.SWIPE_LEFT && eRenderView.isVertical() || type == EpubGestureFilter.GestureType.SWIPE_RIGHT && !eRenderView.isVertical()){
										return;
									}
									
									if(eRenderView.isVertical()){
										return;
										
									}else{
										return;
									}
								}
								
								if(((mRecommendReadAll || mIsEDM) && (mUnLoginView != null || mUnRentView != null)) || (mBookFinishView != null)){
									return;
								}
								eRenderView.nextPage();
							}
							removeChgPageAlert();
							
						} else if (type == EpubGestureFilter.GestureType.SWIPE_DOWN) {
						} else if (type == EpubGestureFilter.GestureType.SWIPE_UP) {
						}
					}
				}

				// A tap first closes popups. With the article-finish overlay shown it only toggles
				// the menu, and with the header shown it hides the header and shows the note tags.
				// Otherwise the tap goes to the render view and the menu decision waits 200 ms.
				@Override
				public void onSingleTap(float x, float y) {
					int epubW = eRenderView.getWidth();
					
					if (readerHeaderBar.isShown()) {
						if (popoutSettingView != null
								&& popoutSettingView.isShowing()) {
							popoutSettingView.dismiss();
						} else if (popoutReportView != null
								&& popoutReportView.isShowing()) {
							popoutReportView.dismiss();
						} else if (popouDownloadFormatView != null
								&& popouDownloadFormatView.isShowing()) {
							popouDownloadFormatView.dismiss();
						}
					}
					if(mFinishView != null){
						toggleMenu();
					}else if (readerHeaderBar.isShown()) {
						// Hide Toolbar and Menu Bar
						showDrawlineTag();
						readerHeaderBar.setVisibility(View.GONE);
					} else {
						if (!mIsVertical) {
							eRenderView.onSinglePress();
						}
						// The 200 ms delay lets the render view set its web-click flag first. A
						// set flag is consumed by resetting it, and the menus stay as they are.
						mHandler.postDelayed(new Runnable() {
							
							@Override
							public void run() {
								Log.d("", "isInSelectionMode: "+eRenderView.isInSelectionMode());
								if (!eRenderView.isInSelectionMode()){
									Log.d("EpubJSClient", "onSingleTap "+eRenderView.getWebOnClickListener());
									if (eRenderView.getWebOnClickListener()){
										eRenderView.setWebClickListener(false);
									} else {
										// Recommended books toggle the toolbar or menu only while
										// no login or rent overlay covers the page. Other books
										// always do.
										if ((mRecommendReadAll && mUnLoginView == null && mUnRentView == null) || !mRecommendReadAll){
											
											if (scrollToolView.isToolBarShown()){
												scrollToolView.hideBottomToolBar();
											} else {
												toggleMenu();
											}
											
										}
										removeChgPageAlert();										
									}
								}
							}
						}, 200);
					}

				}

				@Override
				public void onDoubleTap(float x, float y) {
					// Converts touch pixels to dp before passing them to the render view. For
					// example, x = 300 at density 2.0 becomes 150.
					float ex = x / density;
					float ey = y / density;

					if (readerHeaderBar.isShown()) {
						if (popoutSettingView != null
								&& popoutSettingView.isShowing()) {
							popoutSettingView.dismiss();
						} else if (popoutReportView != null
								&& popoutReportView.isShowing()) {
							popoutReportView.dismiss();
						} else if (popouDownloadFormatView != null
								&& popouDownloadFormatView.isShowing()) {
							popouDownloadFormatView.dismiss();
						} else {
							// Hide Toolbar and Menu Bar
							toggleMenu();
						}
					} else {
						eRenderView.clickView(ex, ey);
						removeChgPageAlert();
					}
				}

				@Override
				public void onLongPress(float x, float y) {
					if (readerHeaderBar.isShown()) {
						if (popoutSettingView != null
								&& popoutSettingView.isShowing()) {
							popoutSettingView.dismiss();
						} else if (popoutReportView != null
								&& popoutReportView.isShowing()) {
							popoutReportView.dismiss();
						} else if (popouDownloadFormatView != null
								&& popouDownloadFormatView.isShowing()) {
							popouDownloadFormatView.dismiss();
						} else {
							// Hide Toolbar and Menu Bar
							toggleMenu();
						}
					}
					
					// Highlighting starts from a long press only in horizontal mode. Vertical mode
					// shows a toast instead.
					if (!mIsVertical)
						eRenderView.onLongPress();
					
					if (mIsVertical)
						showToastMsg("直書模式不支援劃線功能");
					
					removeChgPageAlert();
				}
			};

			/**
			 * Tracking button. It closes popups and toggles the menu, then needs a network. For
			 * monthly books it removes tracking when checkOrderBook finds it and adds it
			 * otherwise, storing the ticket for the matching receiver. Other books open the store.
			 */
			protected View.OnClickListener mNotifyBtnClick = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (popoutSettingView != null
							&& popoutSettingView.isShowing()) {
						popoutSettingView.dismiss();
					}
					if (popoutReportView != null
							&& popoutReportView.isShowing()) {
						popoutReportView.dismiss();
					}
					if (popouDownloadFormatView != null
							&& popouDownloadFormatView.isShowing()) {
						popouDownloadFormatView.dismiss();
					}
					toggleMenu();

					if (!SystemManager.checkNetWorkState(EPubReaderActivity.this))
						return;

					if (isMonthly) {
						if (checkOrderBook()) {
							BookLogic.getInstance().buyOrJoinOrSubscribe(
									EPubReaderActivity.this, bookId, bookName,
									isbn, mPackageId, mRecommendBook, true,
									mOrderType,
									new BookLogic.BookNotifyTicketListener() {
										@Override
										public void onReceivedTicket(
												long ticketId) {
											deleteTicket = ticketId;
										}
									});
						} else {
							BookLogic.getInstance().buyOrJoinOrSubscribe(
									EPubReaderActivity.this, bookId, bookName,
									isbn, mPackageId, mRecommendBook, false,
									mOrderType,
									new BookLogic.BookNotifyTicketListener() {
										@Override
										public void onReceivedTicket(
												long ticketId) {
											orderTicket = ticketId;
										}
									});
						}

					} else {
						SystemManager.getInstance().gotoBookStore(
								EPubReaderActivity.this);
						
					}
				}
			};

			/**
			 * Toggles the reading statistics popup (290 x 320 dp). On dismiss the button icon is
			 * restored and the field is nulled, so the next click builds a new popup.
			 */
			protected View.OnClickListener mReportBtnClick = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (popoutSettingView != null
							&& popoutSettingView.isShowing()) {
						popoutSettingView.dismiss();
					}
					if (popouDownloadFormatView != null
							&& popouDownloadFormatView.isShowing()) {
						popouDownloadFormatView.dismiss();
					}

					if (popoutReportView != null
							&& popoutReportView.isShowing()) {
						popoutReportView.dismiss();
					} else {
						btnReport.setBackgroundResource(R.drawable.btn_report_on);
						popoutReportView = new QuickPopupViewC(v.getContext(),
								QuickPopupView.QuickOrientation.VERTICAL,
								QuickPopupView.QuickPositionPriority.DOWN, true,
								SystemManager.getInstance().convertDpToPixel(290.0F),
								SystemManager.getInstance().convertDpToPixel(320.0F),
								SystemManager.getInstance().convertDpToPixel(9.0F));
						
						mReaderStatisticView = new ReaderStatisticView(EPubReaderActivity.this, bookId, 0);
						popoutReportView.setArrowUpImageResource(R.drawable.setting_arrow);
						popoutReportView.addChildView(mReaderStatisticView);
						popoutReportView.setOutsideTouchable(false);
						popoutReportView
						.setOnDismissListener(new PopupWindow.OnDismissListener() {

							@Override
							public void onDismiss() {
								btnReport
										.setBackgroundResource(R.drawable.btn_report_selector);
								popoutReportView = null;
							}
						});
						
                        popoutReportView.setFocusable(false);
						popoutReportView.showAt(v,
								QuickPopupView.QuickPosition.BOTTOM);
					}
				}
			};

			/**
			 * Toggles the settings popup after closing the report and download-format popups.
			 */
			protected View.OnClickListener mSettingBtnClick = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (popoutReportView != null
							&& popoutReportView.isShowing()) {
						popoutReportView.dismiss();
					}
					if (popouDownloadFormatView != null
							&& popouDownloadFormatView.isShowing()) {
						popouDownloadFormatView.dismiss();
					}

					if (popoutSettingView != null
							&& popoutSettingView.isShowing()) {
						popoutSettingView.dismiss();
					} else {
						showSettingView(v);
					}
				}
			};

			/**
			 * Opens the quick menu after a 100 ms delay.
			 */
			protected View.OnClickListener mMenuBtnClick = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
					showQuickMenu(false);
						}
					}, 100);
				}
			};

	protected View.OnClickListener mBackImgBtnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Media playing inside the page is stopped before leaving, and finish() also cancels
			// this book's streaming.
			eRenderView.stopAllMidea();
			finish();
		}
	};

	protected View.OnClickListener mBookMarkImgBtnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			toggleBookMark();
			BookLogManager.getInstance().saveMyDocStartLog(BookLogManager.MyDocMainType.BOOKMARK,
					BookLogManager.MyDocSubType.BOOKMARK_MARK, true);
		}
	};

	protected View.OnClickListener mBookDrawLineBtnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		}
	};

	protected View.OnClickListener mToolImgBtnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			toggleMenu();
		}
	};

	/**
	 * Seek bar progress runs from 0 to 100. In vertical mode the bar is reversed, so each handler
	 * converts it back with 100 - progress.
	 */
	protected SeekBar.OnSeekBarChangeListener mSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

		// Preview popup content created in onStartTrackingTouch and updated while the thumb moves.
		ReaderSeekBarActionView view;

		@Override
		public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser) {
			int progress;
			if (mIsVertical) {
				progress = 100 - seekBar.getProgress();
			} else {
				progress = seekBar.getProgress();
			}
			// Chapter index = progress / (100 / total chapters). With 10 chapters each spans 10%,
			// so progress 37 gives name index 3. Chapters with either of the two directory names
			// leave the preview unchanged.
			float percentPerChapter = 100.0F / eRenderView.getBookTotalChapter();
			int chapter = (int) (progress / percentPerChapter);
			Log.d("", "onProgressChanged getChapterName: " + eRenderView.getChapterName(chapter));
			if (view != null && !eRenderView.getChapterName(chapter).equals("\u76ee\u9304")
					&& !eRenderView.getChapterName(chapter).equals("Index")) {
				view.setChapter(eRenderView.getChapterName(chapter));
				view.setPage(String.valueOf(progress) + "%");
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			if (popoutReportView != null && popoutReportView.isShowing()) {
				popoutReportView.dismiss();
			}
			if (popoutSettingView != null && popoutSettingView.isShowing()) {
				popoutSettingView.dismiss();
			}
			int progress;
			if (mIsVertical) {
				progress = 100 - seekBar.getProgress();
			} else {
				progress = seekBar.getProgress();
			}
			// The preview popup is sized from the seek bar width: half by 30% on a pad, 80% by
			// half on a phone. A 600 px bar on a phone gives 480 x 300.
			pageQuickAction = new QuickAction(EPubReaderActivity.this, 1, R.layout.reader_chapter_popup, false);
			view = new ReaderSeekBarActionView(EPubReaderActivity.this);
			int chapter = eRenderView.getChapterByPercent(progress / 100.0F);
			view.setChapter(eRenderView.getChapterName(chapter));
			view.setPage(String.valueOf(progress) + "%");
			int w;
			int h;
			if (SystemManager.getInstance().isPad()) {
				w = (int) (seekBar.getWidth() * 0.5F);
				h = (int) (seekBar.getWidth() * 0.3F);
			} else {
				w = (int) (seekBar.getWidth() * 0.8F);
				h = (int) (seekBar.getWidth() * 0.5F);
			}
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(w, h);
			pageQuickAction.addView(view, params);
			pageQuickAction.show(seekBar);
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			int progress;
			if (mIsVertical) {
				progress = 100 - seekBar.getProgress();
			} else {
				progress = seekBar.getProgress();
			}
			// The target chapter is clamped to the book's chapter count before it is checked for
			// readability.
			int chapter = eRenderView.getChapterByPercent((float) progress);
			if (chapter > eRenderView.getBookTotalChapter()) {
				chapter = eRenderView.getBookTotalChapter();
			}
			Log.d("", "onStopTrackingTouch chapter " + chapter);
			if (isImportBook) {
				// Imported books jump past directory chapters to the next real chapter.
				if (checkChapterIsDirectory(chapter)) {
					chapter = getNextChapterFilterDirectory(chapter);
				}
				changeChaptePagePercent(chapter, progress / 100.0F, false);
			} else if (checkTrialChapter(chapter)) {
				// A readable target of chapter 2 opens chapter 1 at its last page (isShowEndPage
				// true); other readable targets open at the seek percent.
				if (chapter == 2) {
					changeChaptePage(1, true, false);
				} else {
					changeChaptePagePercent(chapter, progress / 100.0F, false);
				}
			} else {
				// chapter not readable: restore the seek bar position
				setSeekBar(eRenderView.getPercent());
			}
			Log.d(LOGTAG, "chapter:" + chapter + "," + progress / 100.0F);
			if (pageQuickAction != null) {
				pageQuickAction.dismiss();
			}
		}
	};

	/**
	 * The handler is created in onCreate, so it runs on the main thread. Each message code selects
	 * one UI step, and msg.obj carries the data for that step.
	 */
	private void initHandler() {
		mHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) 
			{
				super.handleMessage(msg);

				final String userId = SystemManager.getInstance().getCurrentUser();

				switch (msg.what) {

				// ePub Create
				case ONCREATE_MESSAGE:

					try {
						
						// Order matters: the book is parsed before initReaderView receives the
						// parsed structure. The settings loader starts after the view exists.
						// isInitReaderFinish is set before any chapter is opened, so
						// changeFirstChaptePage displays the chapter rather than queuing it.
						initEpub(mWorkingDirectory);

						initReaderView(mWorkingDirectory);

						initLoader();

						startReadLog();

						initSettingData(userId);

						isInitReaderFinish = true;

						if ((mIsClassicalDocument || mIsCatalog || mIsEDM) && mChapter != null) {

							// Classical, catalog and EDM entries open the requested chapter, moved
							// past concealed chapters. It is streamed when not downloaded, and EDM
							// uses the trial stream.
							mNowChapter = chaeckIsConcealChapter(Integer.valueOf(mChapter), true);

							if (isChapterDownloaded(bookId, mNowChapter)) {
								changeFirstChaptePage(mNowChapter);
							} else {
								if(mIsEDM)
									DownloadLogic.getInstance().startOnlyChapterStreamingByTrial(SystemManager.getInstance().getCurrentUser(), bookId, mNowChapter, mBookLogShelfType);
								else
									DownloadLogic.getInstance().startOnlyChapterStreaming(SystemManager.getInstance().getCurrentUser(),
											bookId, mNowChapter, mBookLogShelfType);

							}

							if (mIsClassicalDocument) {
								BookShelfLogic.getInstance().updateChapterDownloadedRecommendId(bookId, String.valueOf(mNowChapter));
							}

						} else if (mRecommendReadAll) {
							mNowChapter = chaeckIsConcealChapter(Integer.valueOf(mChapter), true);

							if (isChapterDownloaded(bookId, mNowChapter)) {
								changeFirstChaptePage(mNowChapter);
							} else {
								DownloadLogic.getInstance().startOnlyChapterStreaming(SystemManager.getInstance().getCurrentUser(),
										bookId, mNowChapter, mBookLogShelfType);
							}

						} else {

							// Opens a chapter queued before initialisation, then clears the queue.
							if (isWaitChangeChapter > 0) {
								changeFirstChaptePage(isWaitChangeChapter);
								isWaitChangeChapter = 0;
							}
						}

					} catch (Exception e) {
						// Any failure during set-up shows the chapter error dialog. The break
						// skips the isOnCreate reset below.
						e.printStackTrace();
						openBookChapterError();
						break;
					}

					isOnCreate = false;

					break;

				// loading error
				case ERROR_MESSAGE:

					if (msg.obj != null) {
						// obj carries the download error type from onDownloadError. It is null for
						// render errors, which get the generic book-error dialog.
						DownloadLogic.DownloadErrorType errType = (DownloadLogic.DownloadErrorType) msg.obj;
						openLoadingError(errType);
					} else 
						openBookErrorMsg();

					break;

				// open a chapter
				case ONCHANGE_CHAPTER:

					int chapter = (Integer)msg.obj;
					changeFirstChaptePage(chapter);

					break;
					
				case CHECK_DRAWLINE_TAG:
					checkDrawlineTag();
					break;
				case SHOW_DRAWLINE_VIEW:
					BookDrawLine drawline = (BookDrawLine) msg.obj;
					showEditNoteView(drawline, true);
					
					break;
				case RE_QUERY_DRAWLINE_TAG:

					// obj is a Boolean. true clears all highlights and reloads them from the
					// database. false only asks the render view for the positions of mapped
					// highlights, which leads to the note tags.
					final boolean isrefresh=(Boolean) msg.obj;
					Log.d(LOGTAG, "RE_QUERY_DRAWLINE_TAG "+isrefresh);
					if(isrefresh)
					{
						
						removeHighlight();
						restoreHightLight();
					}
					else
						queryDrawLine(eRenderView.getCurrentChapter());
					
					
					break;
					
				// streaming progress
				case SET_DOWNLOAD_PROGESS:
					int progress = (Integer) msg.obj;
					if (loadingView != null) {
						loadingView.setProgress(progress);
					}
					break;
				default:
					break;
				}
			}
		};

	}


	private void sendActivityMessage(int mesType, int inArg1, int inArg2, Object inObj) {
		// obtainMessage reuses a pooled Message, and sending it puts the work on the handler's
		// thread in posting order.
		Message msg = mHandler.obtainMessage();
		msg.what = mesType;
		msg.arg1 = inArg1;
		msg.arg2 = inArg2;
		msg.obj = inObj;
		mHandler.sendMessage(msg);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.epub_reader_layout);

		initDeviceSize();
		mInflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		isOnCreate = true;
		// The Intent must carry extras; the getters below read from the bundle without a null
		// check.
		final Bundle bundle = getIntent().getExtras();

		bookId = bundle.getString("bookid"); 
		bookName = bundle.getString("bookname");
		isbn = bundle.getString("bookISBN");
		mChapter = bundle.getString("chapter");
		mPercent = bundle.getDouble("percent");
		mPackageId = bundle.getString("package");
		mTrialBook = bundle.getBoolean("isTrial");
		mIsEDM = bundle.getBoolean("isEDM");
		isImportBook = bundle.getBoolean("isImportBook", false);
		mFormat = bundle.getInt("format");
		mOrderType = bundle.getInt("OrderType");
		mRecommendBook = bundle.getBoolean("isRecommenBook");
		mIsClassicalDocument = bundle.getBoolean("isClassical");
		mIsCatalog = bundle.getBoolean("isCatalog");
		mBookLogShelfType = bundle.getInt("BookLogShelfType");
		mReadChapter = StringUtil.parseInt(BookLogic.getInstance().getLastReadChapter(bookId), 0);
		mConcealChapter = BookLogic.getInstance().getMaskListNotReadChapter(bookId);
		
		// An imported book with no reading record starts at chapter 1 and is marked never-opened,
		// which also turns the edit tips on.
		if (isImportBook) {
			if (mReadChapter <= 0) {
				mReadChapter = 1;
				mIsNeverOpen = true;
				mIsShowEditTips = true;
			}
		}
		
		// recommended books start from their first readable chapter
		if (!mIsEDM) {
			if (mRecommendBook) {
				// A recommended book (not EDM) starts at its first readable chapter. Read-all mode
				// is switched on only when that list is non-empty.
				ArrayList<String> trialChapterList = BookLogic.getInstance().getBookLimitationCanReadListByChapter(bookId);
				if (trialChapterList != null && trialChapterList.size() > 0) {
					mChapter = "" + String.valueOf(trialChapterList.get(0));
					mRecommendReadAll = mRecommendBook;
				}
				Log.d(LOGTAG, "trialChapterList: " + trialChapterList.size() + ",mRecommendReadAll:" + mRecommendReadAll);
			}
		}

		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		windowManager.getDefaultDisplay().getMetrics(metrics);

		density = metrics.density;

		// A positive chapter extra overrides the stored reading position. Integer.valueOf throws
		// on a non-numeric string.
		if (mChapter != null && Integer.valueOf(mChapter) > 0) {
			mReadChapter = Integer.valueOf(mChapter);
		}

		Log.d(LOGTAG, "onCreate mReadChapter: " + mReadChapter + ",mChapter:" + mChapter);

		if (mChapter == null || Integer.valueOf(mChapter) <= 0) {
			mChapter = "1";
		}

		// screen size changed: restart the reader
		if (mWidth > 0 && mHeight > 0) {
			if (mWidth != metrics.widthPixels || mHeight != metrics.heightPixels) {
				Intent startActivity = new Intent(this, EPubReaderActivity.class);
				Bundle b = new Bundle();
				b.putString("bookid", bookId);
				startActivity.putExtras(b);

				AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

				mgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 100, PendingIntent
						.getActivity(this, 0, startActivity,
								Intent.FLAG_ACTIVITY_NEW_TASK));

				mWidth = metrics.widthPixels;
				mHeight = metrics.heightPixels;

				finish();
				return;
			}
		} else {
			mWidth = metrics.widthPixels;
			mHeight = metrics.heightPixels;
		}

		// May be null. The statements that need it below are guarded.
		mBookInfo = BookLogic.getInstance().getBookInfo(SystemManager.getInstance().getCurrentUser(), bookId);

		if (isImportBook) {
			if (!mIsShowEditTips)
				checkIsShowEditTips();
		}

		Log.d(LOGTAG, mRecommendBook ? "\u63a8\u85a6\u66f8\u7c4d" : "\u4e00\u822c\u66f8\u7c4d");
		Log.d(LOGTAG, mIsClassicalDocument ? "\u7cbe\u9078\u6587\u7ae0" : "\u4e00\u822c\u66f8\u7c4d");

		mWorkingDirectory = getBookExtractDirPath(bookId, false);

		firstOpen = true;

		// The handler comes first because the later steps post to it. initView creates the
		// toolbars that initQuickToolBar wires. The loading view exists before initStreaming may
		// show it.
		initHandler();

		initView();

		initQuickToolBar();

		checkMetaDownload();

		if (mBookInfo != null) {
			// Order type 1 marks a monthly book, which enables the tracking branch of the notify
			// button.
			isMonthly = mBookInfo.getOrderType() == 1;

			BookLogic.ReaderBuyOrTruckStatus mReaderStatus = BookLogic.getInstance().getReaderBuyOrTruckStatus(mBookInfo);

			readerHeaderBar.setReaderBuyOrTruckStatus(mReaderStatus);

			readerHeaderBar.setIsImportBook(isImportBook);

		}

		// Without finished metadata, initialisation waits for onDownloadFinish, which calls
		// initReader itself.
		if (bookMetaIsFinish(bookId)) {

			initReader();

			if (mIsClassicalDocument) {
				BookShelfLogic.getInstance().updateChapterDownloadedRecommendId(bookId, mChapter);
			}
		}

		initReaderLoading();

		initStreaming();

		rcr = new ResultCodeReciver(this);
		rcr.registerReceiver();

		UserPreferencesManager.getInstance().setReaderIsOpen(bookId);
	}

	@Override
	public void finish() {
		// Saves the pending "my documents" log and stops streaming for this book before the
		// activity closes.
		BookLogManager.getInstance().saveLastMyDocLog();

		final String userId = SystemManager.getInstance().getCurrentUser();

		// stop any running streaming download of this book
		if (BookLogic.getInstance().isBookDownloadedStreaming(userId, bookId)) {
			DownloadLogic.getInstance().cancelStreaming(userId, bookId);
		}
		super.finish();
	}

	protected String getBookExtractDirPath(String bookId, boolean isTrial) {
		return BookManager.getInstance().getBookExtractDirPath(bookId,
				isTrial);
	}

	/**
	 * 取得螢幕寬度
	 */
	private void initDeviceSize() {
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager manager = (WindowManager) HBApplication.getAppContext()
				.getSystemService(Context.WINDOW_SERVICE); // 获取WindowManager对象
		manager.getDefaultDisplay().getMetrics(dm);
		mDeviceWidth = (int) (dm.widthPixels / dm.density);
		mDeviceDensity=dm.density;
		Log.d(LOGTAG, "dm.widthPixels:" + dm.widthPixels + ",dm.density:"
				+ dm.density);

	}



	/**
	 * 書本資料夾存在時，延遲送出初始化閱讀器的訊息(只做一次)
	 */
	private void initReader() {
		if (!checkBookFolderExists()) {
			openBookFolderNotFoundDialog();
		} else {
			if (!isInitReader) {
				isInitReader = true;
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						sendActivityMessage(ONCREATE_MESSAGE, 0, 0, null);
					}
				}, 100);
			}
		}
	}
	
	/**
	 * 如果是從書櫃進來這邊會判斷是否下載完成，未完成去下載
	 */
	private void initStreaming() {
		streamingListener = new DownloadLogic.DownloadingListener() {


			@Override
			public void onDownloadFinish(String bookid, int chapter, int pageNo) {
				Log.d(LOGTAG, "onDownloadFinish..." + bookid + ",chapter:"
						+ chapter + ",mNowChapter:" + mNowChapter
						+ ",mIsClassicalDocument:" + mIsClassicalDocument
						+ ",isInitReaderFinish:" + isInitReaderFinish
						+ ",mChapter:" + mChapter);
				
				if (bookId.equals(bookid)) {
					
					// A report for chapter 0 recomputes which chapter to open. It is the requested
					// chapter in classical, catalog or EDM mode, and the first trial chapter for a
					// recommended book once the reader is initialised.
					if (chapter == 0) {
						if (mIsClassicalDocument || mIsCatalog || mIsEDM) {
							mNowChapter = Integer.valueOf(mChapter);
						} else {
							if (mRecommendReadAll && isInitReaderFinish) {
								mNowChapter = getIsTrialChapter(1);
							}
						}
					}

					initReader();
					// When the current chapter arrives, it opens at once after initialisation or
					// is queued before it, and the loading bar is set to 100.
					if (chapter == mNowChapter) {
						if (isInitReaderFinish) {
							sendActivityMessage(ONCHANGE_CHAPTER, 0, 0, chapter);
						} else {
							isWaitChangeChapter = chapter;
						}
						sendActivityMessage(SET_DOWNLOAD_PROGESS, 0, 0, 100);
						Log.d(LOGTAG, "onDownloadFinish...change chapter: "
								+ chapter);
					}

				}
			}

			@Override
			public void pageIsFinish(String bookId, int chapter, int pageNo,
					boolean isFinish) {

			}

			@Override
			public void onDownloadError(String errorBookId, int chapter,
					int pageNo, DownloadLogic.DownloadErrorType errorType) {
				// Errors are shown only for chapter 0, the current chapter or the queued chapter,
				// so failures of other prefetched chapters stay silent.
				if (chapter == 0 || mNowChapter == chapter
						|| isWaitChangeChapter == chapter) {
					sendActivityMessage(ERROR_MESSAGE, 0, 0, errorType);
				}
			} // end onDownloadError

		}; // end DownloadingListener

		// A negative result means mReadChapter is not concealed.
		int find = Arrays.binarySearch(mConcealChapter, mReadChapter);

		if (bookMetaIsFinish(bookId)) {
			// && binds tighter than ||. The test is true for ordinary books, or whenever mChapter
			// is null.
			if (!mIsClassicalDocument && !mIsCatalog && !mIsEDM || mChapter == null) {
				if (mRecommendReadAll) {
					// Recommended books resume the saved chapter if it is trial-readable and not
					// concealed, otherwise the first readable chapter.
					if (BookLogic.getInstance().checkTrialBookChapter(
							bookId, String.valueOf(mReadChapter)) && find < 0) {
						changeFirstChaptePage(mReadChapter);
					} else {
						changeFirstChaptePage(getIsTrialChapter(1));
					}
				} else {
					// The saved chapter is used when it is positive and not concealed. Otherwise
					// reading starts from chapter 1, moved forward past concealed chapters.
					if (find < 0 && mReadChapter > 0) { // 隱藏chapter找不到且開始的章節大於0的章節
						mNowChapter = mReadChapter;
						changeFirstChaptePage(mNowChapter);
					} else {
						mNowChapter = chaeckIsConcealChapter(1, true);
						changeFirstChaptePage(mNowChapter);
					}
				}
			} else {
				mNowChapter = chaeckIsConcealChapter(
						Integer.valueOf(mChapter), true);

				if (isChapterDownloaded(bookId, mNowChapter)) {
					changeFirstChaptePage(mNowChapter);
				} else {
					if (mIsEDM) {
						DownloadLogic.getInstance()
								.startOnlyChapterStreamingByTrial(
										SystemManager.getInstance()
												.getCurrentUser(), bookId,
										mNowChapter, mBookLogShelfType);
					} else {
						// 經典文件與目錄的下載
						DownloadLogic.getInstance()
								.startOnlyChapterStreaming(
										SystemManager.getInstance()
												.getCurrentUser(), bookId,
										mNowChapter, mBookLogShelfType);
					}

					showLoadingView(ReaderLoadingView.ReaderLoadingViewStatus.DISPLAY_LOADING);
					Log.d(LOGTAG, "2.Loading...");
				}
				if (mIsClassicalDocument) {
					BookShelfLogic.getInstance()
							.updateChapterDownloadedRecommendId(bookId,
									String.valueOf(mNowChapter));
				}
			}
		} else { // 圖書詮釋資料未下載完成
			if (mNowChapter > 0) {// 書櫃進來mNowChapter有值
				mNowChapter = chaeckIsConcealChapter(mNowChapter, true);
			} else {
				mNowChapter = chaeckIsConcealChapter(1, true);
			}

			changeFirstChaptePage(mNowChapter);
		}

		Log.d(LOGTAG, "initChange mNowChapter:" + mNowChapter);
	}

	private void initQuickToolBar() {
		scrollToolView
				.setListener(new ScrollToolView.ScrollToolViewListener() {
					@Override
					public boolean isOnBottomSide() {
						// The bottom bar may not appear while text is being selected or the zoom
						// view is open.
						return !(eRenderView.isInSelectionMode() || 
								(eRenderView != null && eRenderView.isShowZoomInView()));
					}

					@Override
					public boolean filterOnTouch() {
						return false;
					}

					@Override
					public void isToolBarVisibile(boolean isVisibile) {
						// When the bottom bar appears, its bookmark state is refreshed and the
						// header with its popups is closed, so the two bars are not shown
						// together.
						if (isVisibile) {
							quickBottomToolBar
									.setBookMarkOn(checkBookmark());
							if (readerHeaderBar.isShown()) {
								if (popoutReportView != null	&& popoutReportView.isShowing()) {					
									popoutReportView.dismiss();
								}
								
								if (popoutSettingView != null && popoutSettingView.isShowing()) {
									popoutSettingView.dismiss();
								}
								
								if (popouDownloadFormatView!=null && popouDownloadFormatView.isShowing()  ) {
									popouDownloadFormatView.dismiss();
								}
								readerHeaderBar.setVisibility(View.GONE);
							}
						}

					}
				});

		quickBottomToolBar
				.setListener(new ReaderQuickToolBar.ReaderQuickToolBarListener() {
					@Override
					public boolean isBookMarkOn() {
						return checkBookmark();
					}

					@Override
					public void clickCatalog() {
						// 加延遲
						mHandler.postDelayed(new Runnable() {

							@Override
							public void run() {
								showQuickMenu(false);
							}

						}, 100);
						scrollToolView.hideBottomToolBar();
					}

					@Override
					public void clickBookMark() {
						toggleBookMark();
						// Pops the back stack after toggling the bookmark, closing a fragment
						// opened on top of the reader.
						getSupportFragmentManager().popBackStack();
						BookLogManager
								.getInstance()
								.saveMyDocStartLog(	BookLogManager.MyDocMainType.BOOKMARK,
													BookLogManager.MyDocSubType.BOOKMARK_TOOL,
													true);
					}

					@Override
					public void clickBack() {
						finish();
					}

					@Override
					public void clickNext() {
					}

					@Override
					public void clickPrev() {
					}

					@Override
					public void clickPublish() {
					}

				});

		// Classical documents have no bookmark or catalog buttons.
		if (mIsClassicalDocument && quickBottomToolBar != null) {// 經典文件停用書籤與目錄按鈕
			quickBottomToolBar.isEnableBookMarkBtn(false);
			quickBottomToolBar.isEnableCatalogBtn(false);
		}
	}

	/**
	 * Built once. Its login button opens WebLoginActivity and closes the reader, and back closes
	 * the reader.
	 */
	private void initUnLoginFinishView() {
		if (mUnLoginView == null) {
			mUnLoginView = new UnLoginView(EPubReaderActivity.this);
			mUnLoginView
					.setUnLoginFinishListener(new UnLoginView.UnLoginFinishListener() {

						@Override
						public void onTouch(View v, String tag) {
						}

						@Override
						public void onBackButtonPress() {
							finish();
						}

						@Override
						public void onClickButton(View v) {
							Intent intent = new Intent();
							intent.setClass(EPubReaderActivity.this,
									WebLoginActivity.class);
							startActivity(intent);
							finish();
						}

					});
		}
	}

	/**
	 * 初始化讀完書本的提示畫面，按下按鈕關閉閱讀器
	 * 
	 */
	private void initBookFinishView() {
		if (mBookFinishView == null) {
			mBookFinishView = new BookReadFinishView(EPubReaderActivity.this);
			mBookFinishView
					.setBookReadFinishListener(new BookReadFinishView.BookReadFinishListener() {
						@Override
						public void onTouch(View v, String tag) {
						}

						@Override
						public void onBackButtonPress() {
							finish();
						}

						@Override
						public void onClickButton(View v) {
							finish();
						}
					});
		}
	}

	/**
	 * 免費試看沒有狀態，直接呼叫轉新增入個月閱讀
	 */
	private void initUnRentView() {
		if (mUnRentView == null) {
			mUnRentView = new UnRentView(EPubReaderActivity.this);
			mUnRentView.setUnRentListener(new UnRentView.UnRentListener() {

				@Override
				public void onTouch(View v, String tag) {
				}

				@Override
				public void onBackButtonPress() {
					finish();
				}

				@Override
				public void onClickButton(View v) {
					if (SystemManager
							.checkNetWorkState(EPubReaderActivity.this)) {
						SystemManager.getInstance().addToMonthPkgURI(
								EPubReaderActivity.this);
						finish();
					}
				}
			});
		}
	}

	/** 初始化文章讀完的提示畫面 */
	public void initArticleFinishView() {
		if (mFinishView == null) {

			mFinishView = new ArticleReadFinishView(EPubReaderActivity.this);
			mFinishView
					.setMessageStatus(mBookInfo.getIsDownloaded() == true ? ArticleReadFinishView.ArticleReadFinishStatus.READ
							: ArticleReadFinishView.ArticleReadFinishStatus.DOWNLOAD);
			mFinishView
					.setArticleReadFinishListener(new ArticleReadFinishView.ArticleReadFinishListener() {
						@Override
						public void onTouch(View v) {
						}

						@Override
						public void onClickButton(View v,
								ArticleReadFinishView.ArticleReadFinishStatus mStatus) {
							if (ArticleReadFinishView.ArticleReadFinishStatus.DOWNLOAD == mStatus) {
								// 如果沒有下載文章下載添加列表
								boolean isBookDownloadedExist = DownloadLogic
										.getInstance().isBookDownloadedExist(
												bookId);
								if (!isBookDownloadedExist) {
									DownloadLogic.getInstance()
											.startDownloadByRecommendArticle(
													SystemManager.getInstance()
															.getCurrentUser(),
													bookId,
													mBookLogShelfType);
								}
								showToastMsg("已將 " + mBookInfo.getBook_name()
										+ "加入下載!");

								finish();
							} else {
								// Read restarts this activity on the current chapter as an
								// ordinary book, with shelf type 6 and the classical, catalog and
								// recommend flags off.
								Intent intent = getIntent();
								intent.putExtra("bookid", bookId);
								intent.putExtra(
										"BookLogShelfType",
										6);
								intent.putExtra("workingDir",
										mWorkingDirectory);
								intent.putExtra(
										"chapter",
										String.valueOf(eRenderView
												.getCurrentChapter()));
								intent.putExtra("isCatalog", false);
								intent.putExtra("isClassical",
										false);
								intent.putExtra("isRecommenBook",
										false);
								intent.putExtra("isCollected", false);
								finish();
								startActivity(intent);
							}

						}
					});

		}
	}

	public void initReaderLoading() {
		boolean isMetaReady = bookMetaIsFinish(bookId);
		BookSetting setting = BookLogic.getInstance().getBookSetting();

		// Night background when the setting holds the night colour, white otherwise.
		if (setting.getBackgroundColor()
				.equals("#252525")) {
			loadingView = new ReaderLoadingView(this,
					Color.parseColor("#252525"));
		} else {
			loadingView = new ReaderLoadingView(this,
					Color.WHITE);
		}

		Log.d(LOGTAG, "initReaderLoading()..isMetaReady: " + isMetaReady);
		// The overlay appears at creation only when the metadata is ready. Otherwise streaming
		// code shows it later.
		if (isMetaReady) {
			showLoadingView(ReaderLoadingView.ReaderLoadingViewStatus.DISPLAY_INIT);
		}

		loadingView
				.setReaderLoadingViewListener(new ReaderLoadingView.ReaderLoadingViewListener() {
					@Override
					public void press(ReaderLoadingView.ReaderLoadingViewType type) {
						switch (type) {
						// Retrying resets the bar and restarts the stream with the call for this
						// mode: trial for EDM, single chapter for catalog and classical, and the
						// general call otherwise.
						case PRESS_TIMEOUT:
						case PRESS_FAIL:
							if (loadingView != null) {
								loadingView.setProgress(0);
							}
							if (mIsEDM) {
								DownloadLogic.getInstance().startOnlyChapterStreamingByTrial(
										SystemManager.getInstance().getCurrentUser(), bookId,
										mNowChapter, mBookLogShelfType);
							} else if (mIsCatalog || mIsClassicalDocument) {
								DownloadLogic.getInstance()
										.startOnlyChapterStreaming(
												SystemManager.getInstance()
														.getCurrentUser(),
												bookId, mNowChapter,
												mBookLogShelfType);
							} else {
								DownloadLogic.getInstance().startChapterStreaming( 
										SystemManager.getInstance().getCurrentUser(),
										bookId, mNowChapter, mBookLogShelfType);
							}
							showLoadingView(ReaderLoadingView.ReaderLoadingViewStatus.DISPLAY_LOADING);
							break;
						case PRESS_BACK:
							finish();
							break;
						default:
							break;
						}
					}

				});
		
	}

	/**
	 * 關閉loading
	 */
	public void closeReaderLoading() {
		// Posted to the handler so the overlay is removed on the main thread after pending UI
		// work.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				popLayout.removeView(loadingView);
			}
		});
	}

	protected void onStart() {
		super.onStart();

		// During creation the ONCREATE handler loads the settings; on later starts they are
		// reloaded here.
		if (!isOnCreate) {
			String userId = SystemManager.getInstance()
					.getCurrentUser();
			initSettingData(userId);
		}

		// Paired with onStop, so tracking broadcasts are handled only while the activity is
		// started.
		IntentFilter deleteIntentFilter = new IntentFilter(
				RequestType.DELETE_ORDER_BOOK_NOTIFICATION.toString());
		CommunicationsManager.getInstance().registerReceiver(deleteReceiver,
				deleteIntentFilter);
		IntentFilter orderIntentFilter = new IntentFilter(
				RequestType.ORDER_BOOK_NOTIFICATION.toString());
		CommunicationsManager.getInstance().registerReceiver(orderReceiver,
				orderIntentFilter);

		if (eRenderView != null) {
			eRenderView.onStartMusic();
		}

	}

	protected void onStop() {
		super.onStop();
		CommunicationsManager.getInstance().unRegisterReceiver(deleteReceiver);
		CommunicationsManager.getInstance().unRegisterReceiver(orderReceiver);
		if (eRenderView != null) {
			eRenderView.onPauseMusic();
		}
	}

	protected void onDestroy() {
		super.onDestroy();
		if (eRenderView != null) {
			eRenderView.destoryWebView();
		}
		// Pauses streaming for this book.
		DownloadLogic.getInstance().pauseStreaming(bookId);
		if (rcr != null) {
			rcr.unregisterReceiver();
		}

	}

	/**
	 * Back closes the zoom view, or else the bottom toolbar, and returns without calling super so
	 * the reader stays open. Otherwise media is stopped and the key goes to the default handling.
	 */
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean rtrValue = false;
		if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
			rtrValue = false;
		} else if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (eRenderView != null && eRenderView.isShowZoomInView()) {
				eRenderView.closeZoomInView();
				return rtrValue;
			}
			if (scrollToolView != null && scrollToolView.isToolBarShown()) {
				scrollToolView.hideBottomToolBar();
				return rtrValue;
			}
			eRenderView.stopAllMidea();
		}
		rtrValue = super.onKeyUp(keyCode, event);
		return rtrValue;
	}

	protected void initView() {
		mEReaderLayout = (FrameLayout) findViewById(R.id.epub_reader_layout);
		eRenderView = (EPubRenderView) findViewById(R.id.epub_reader_layout_renderview);
		bookMarkImg = (ImageButton) findViewById(R.id.epub_reader_bookmark);
		bookDrawLineImg = (ImageButton) findViewById(R.id.epub_reader_booknote);
		mPageTextView = (TextView) findViewById(R.id.epub_pagetext);
		mChapterTextView = (TextView) findViewById(R.id.epub_chapter_text);
		bookMarkImg.setOnClickListener(mBookMarkImgBtnClick);
		bookDrawLineImg.setOnClickListener(mBookDrawLineBtnClick);

		popLayout = (FrameLayout) findViewById(R.id.popLayout);

		// Add scrollToolView
		scrollToolView = (ScrollToolView) findViewById(R.id.scroll_tool_view);
		quickBottomToolBar = new ReaderQuickToolBar(EPubReaderActivity.this);
		scrollToolView.setBottomToolView(quickBottomToolBar);
		
		// The bookmark button is 39 x 36 dp and right-aligned except in vertical mode.
		// onLoadFinished repeats this once the settings are known.
		FrameLayout.LayoutParams pam = new FrameLayout.LayoutParams(
				SystemManager.getInstance().convertDpToPixel(39),
				SystemManager.getInstance().convertDpToPixel(36)
				);
		
		if (!eRenderView.isVertical()) {
			pam.gravity = Gravity.RIGHT;
		}

		bookMarkImg.setLayoutParams(pam);
		settingData = BookLogic.getInstance().getBookSetting();

		readerHeaderBar = (ReaderHeaderView) findViewById(R.id.reader_actionbar);
		mSeek = (SeekBar) readerHeaderBar
				.findViewById(R.id.reader_actionbar_seeker);
		mLayoutSeek = (LinearLayout) readerHeaderBar
				.findViewById(R.id.reader_actionbar_layout_seek);
		btnBack = (ImageView) readerHeaderBar
				.findViewById(R.id.reader_actionbar_back);
		btnPublics = (ImageView) readerHeaderBar
				.findViewById(R.id.reader_actionbar_publish);
		btnMenu = (ImageView) readerHeaderBar
				.findViewById(R.id.reader_actionbar_menu);
		btnReport = (ImageView) readerHeaderBar
				.findViewById(R.id.reader_actionbar_report);
		btnSetting = (ImageView) readerHeaderBar
				.findViewById(R.id.reader_actionbar_setting);

		readerHeaderBar
				.setReaderHeaderViewOnClickListener(new ReaderHeaderView.ReaderHeaderViewOnClickListener() {
					@Override
					public void onClick(int ClickType, View v) {
						// 5 is the download button of the header bar
						if (ClickType == 5) {

							if (popoutReportView != null
									&& popoutReportView.isShowing()) {
								popoutReportView.dismiss();
							}
							if (popoutSettingView != null
									&& popoutSettingView.isShowing()) {
								popoutSettingView.dismiss();
							}
							if (popouDownloadFormatView != null
									&& popouDownloadFormatView.isShowing()) {
								popouDownloadFormatView.dismiss();
							} else
								showDownloadFormatPopup(v);
						}
					}
				});

		// Called by reflection so the code still runs where setLayerType does not exist. A missing
		// method is ignored.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			// Switch the seek bar to a software layer through reflection
			try {
				mSeek.getClass()
						.getMethod("setLayerType", int.class, Paint.class)
						.invoke(mSeek, View.LAYER_TYPE_SOFTWARE, null);
			} catch (NoSuchMethodException e) {
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}

		mSeek.setOnSeekBarChangeListener(mSeekBarChangeListener);
		btnBack.setOnClickListener(mBackImgBtnClick);
		
		btnPublics.setOnClickListener(mNotifyBtnClick);
		

		btnMenu.setOnClickListener(mMenuBtnClick);
		btnReport.setOnClickListener(mReportBtnClick);
		btnSetting.setOnClickListener(mSettingBtnClick);
		
		// Marks the tracking button as selected when the book is already tracked.
		checkOrderBook();
		
		if (mIsClassicalDocument) {
			readerHeaderBar.isClassicalDocument();
			bookMarkImg.setVisibility(View.GONE);
		} else {
			mLayoutSeek.setVisibility(View.VISIBLE);
		}

		initFormatView();
	}

	private void initFormatView() {
		mFormatView = new ReaderDownloadFormatView(this);
		mFormatView
				.setFormatOnClickListener(new ReaderDownloadFormatView.ReaderFormatOnClickListener() {

					// Format clicks only log the chosen type. The EPUB button is hidden and the
					// PDF button disabled.
					@Override
					public void onClick(int type) {
						switch (type) {
						case 0:
							Log.d(LOGTAG, "2.download audio...");
							break;
						case 1:
							Log.d(LOGTAG, "2.download epub...");
							break;
						case 2:
							Log.d(LOGTAG, "2.download pdf...");
							break;
						}
					}
				});
		
		mFormatView.setEpubBtnVisibility(View.GONE);
		mFormatView.setPDFBtnDisable();
	}

	/**
	 * Builds a new popup each time around the shared mFormatView.
	 */
	private void showDownloadFormatPopup(final View v) {
		v.setBackgroundResource(R.drawable.toolbar_download);
		popouDownloadFormatView = new QuickPopupViewC(v.getContext(),
				QuickPopupView.QuickOrientation.VERTICAL,
				QuickPopupView.QuickPositionPriority.DOWN, true,
				SystemManager.getInstance().convertDpToPixel(9));
		popouDownloadFormatView
				.setArrowUpImageResource(R.drawable.setting_arrow);
		popouDownloadFormatView.addChildView(mFormatView);
		popouDownloadFormatView.setOutsideTouchable(false);
		popouDownloadFormatView
				.setOnDismissListener(new PopupWindow.OnDismissListener() {

					@Override
					public void onDismiss() {
						v.setBackgroundResource(R.drawable.toolbar_download_selector);
						// Detaching mFormatView on dismiss lets the same view be added to the next
						// popup, since an Android view can have only one parent.
						popouDownloadFormatView.removView(mFormatView);
						popouDownloadFormatView = null;
					}
				});
		popouDownloadFormatView.showAt(v, QuickPopupView.QuickPosition.BOTTOM);
	}

	protected void initReaderView(String workingDirectory) {
		// Uses the mWorkingDirectory field rather than the parameter.
		eRenderView.init(mWorkingDirectory, mEpub, mEpub3, readerListener,
				gestureListener, isImportBook);
		eRenderView.setBookData(bookId, mBookInfo);
	}

	protected void initEpub(String workingDirectory) {
		// The device's ANDROID_ID is used as the book key, with a fixed string when it is null.
		String aesKey = Settings.Secure.getString(getContentResolver(),
				Settings.Secure.ANDROID_ID);
		if (aesKey == null) {
			aesKey = "YOUR_FALLBACK_AES_KEY";
		}
		if (mFormat == BookDBManager.BOOK_FORMAT_EPUB) {
			mEpub = new NewEPubStructure(workingDirectory, aesKey,
					BookEnumType.EncryptType.UNENCRPT);

			// A parse failure shows the book-error dialog, and set-up continues.
			if (!mEpub.parse()) {
				openBookErrorMsg();
			}
		} else {
			mEpub3 = new EPub3Structure(workingDirectory, aesKey,
					BookEnumType.EncryptType.UNENCRPT);
			if (!mEpub3.parse()) {
				openBookErrorMsg();
			}

		}
	}

	/**
	 * Creates the overlay if needed, sets its status and re-binds the retry and back actions. It
	 * then becomes popLayout's only child.
	 */
	public void showReaderLoading(ReaderLoadingViewStatus status) {

		if (loadingView == null) {
			BookSetting setting = BookLogic.getInstance().getBookSetting();
			if (setting.getBackgroundColor().equals("#252525")) {
				loadingView = new ReaderLoadingView(EPubReaderActivity.this,
						Color.parseColor("#252525"));
			}else {
				loadingView = new ReaderLoadingView(EPubReaderActivity.this,
						Color.WHITE);
			}
		}
		loadingView.setReaderLoadingStatus(status);

		loadingView
				.setReaderLoadingViewListener(new ReaderLoadingView.ReaderLoadingViewListener() {
					@Override
					public void press(ReaderLoadingViewType type) {
						switch (type) {
						case PRESS_BACK:
							EPubReaderActivity.this.finish();
							break;
						case PRESS_FAIL:
						case PRESS_TIMEOUT:
							if (mIsEDM) {
								DownloadLogic
										.getInstance()
										.startOnlyChapterStreamingByTrial(
												SystemManager.getInstance()
														.getCurrentUser(),
												bookId, mNowChapter,
												mBookLogShelfType);
							} else if (mIsCatalog || mIsClassicalDocument) {
								DownloadLogic.getInstance()
										.startOnlyChapterStreaming(
												SystemManager.getInstance()
														.getCurrentUser(),
												bookId, mNowChapter,
												mBookLogShelfType);
							} else {
								DownloadLogic.getInstance()
										.startChapterStreaming(
												SystemManager.getInstance()
														.getCurrentUser(),
												bookId, mNowChapter,
												mBookLogShelfType);
							}

							showLoadingView(ReaderLoadingViewStatus.DISPLAY_LOADING);
							break;
						default:
							break;
						}
					}
				});

		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT);

		// removeAllViews also drops any other view in popLayout, such as the reading guide, before
		// the overlay is added.
		popLayout.removeAllViews();
		popLayout.addView(loadingView, params);

	}

	private void openLoadingError(final DownloadLogic.DownloadErrorType type) {
		if (loadingView != null) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// A timeout shows the timed-out state; every other error type shows the
					// failure state.
					ReaderLoadingViewStatus status = ReaderLoadingViewStatus.DISPLAY_TIMED_OUT;
					if (type != DownloadLogic.DownloadErrorType.DOWNLOAD_TIMEOUT) {
						status = ReaderLoadingViewStatus.DISPLAY_FAIL;
					}

					loadingView.setReaderLoadingStatus(status);
				}
			});
		}
	}
	
	/**
	 * Loader 0 delivers the user's settings cursor. Each delivery re-applies the settings and the
	 * layout, then restores the reading position.
	 */
	protected void initLoader() {
		getSupportLoaderManager().initLoader(0, null, new LoaderManager.LoaderCallbacks<Cursor>() {
			@Override
			public Loader<Cursor> onCreateLoader(int id, Bundle args) {
				String userId = SystemManager.getInstance().getCurrentUser();
				CursorLoader cursorloader = BookLogic.getInstance().getBookSettingCursorLoader(EPubReaderActivity.this, userId);
				return cursorloader;
			}

			@Override
			public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
				Log.d(LOGTAG, "onLoadFinished...");
				setSettingData(cursor);
				// Margin defaults to 15 when the cursor is empty. The chapter label gets margin +
				// 15 dp on the left and margin + 20 dp on the right, so margin 10 gives 25 dp and
				// 30 dp.
				int margin = 15;
				if (cursor.moveToFirst()) {
					margin = cursor.getInt(cursor.getColumnIndexOrThrow("margin"));
				}

                android.widget.FrameLayout.LayoutParams lpm = (android.widget.FrameLayout.LayoutParams) mChapterTextView
                        .getLayoutParams();
                lpm.setMargins(SystemManager.getInstance().convertDpToPixel(margin + 15), lpm.topMargin,
                        SystemManager.getInstance().convertDpToPixel(margin + 20), lpm.bottomMargin);
                mChapterTextView.setLayoutParams(lpm);				

                android.widget.FrameLayout.LayoutParams pam = new android.widget.FrameLayout.LayoutParams(
                        SystemManager.getInstance().convertDpToPixel(39.0F), SystemManager.getInstance().convertDpToPixel(36.0F));
                if(!settingData.isVertical()){
                    pam.gravity = Gravity.RIGHT;
                }                        
                bookMarkImg.setLayoutParams(pam);
				
				if(settingData != null && settingData.isVertical()) {
					eRenderView.openVertical();
					mIsVertical = true;
				} else {
					eRenderView.closeVertical();
					mIsVertical = false;
				}				
				
   				// On the first delivery the chrome is shown, and the recorded position is restored
   				// only for ordinary books with a percent above 0. Later deliveries, after settings
   				// changes, restore any percent from 0 up.
   				if(firstOpen && eRenderView != null) {
   					if(!mIsClassicalDocument) mLayoutSeek.setVisibility(View.VISIBLE);
   					mPageTextView.setVisibility(View.VISIBLE);
   					
   					if(!mIsCatalog && !mIsClassicalDocument && mRecordPercent > 0) {
   						Log.d(LOGTAG, "1.onLoadFinished 閱讀記錄 mPercent: " + mRecordPercent + ",mRecordChapter:" + mRecordChapter );						
   						eRenderView.showChapterAndPagePercent(mRecordChapter, mRecordPercent);
   					}   					
   				}	
   				else if(mRecordPercent >= 0) {
   					Log.d(LOGTAG, "2.onLoadFinished 閱讀記錄 mPercent: " + mRecordPercent + ",mRecordChapter:" + mRecordChapter);
					eRenderView.showChapterAndPagePercent(mRecordChapter, mRecordPercent);
   				}
					
				// Tags are hidden and firstOpen is cleared, so the next delivery takes the reload
				// branch.
				hideDrawlineTag();			
				firstOpen = false;
			}

			@Override
			public void onLoaderReset(Loader<Cursor> loader) {
				// This is called when the last Cursor provided to onLoadFinished()
				// above is about to be closed.
			}
		});

	}

	protected void initSettingData(String userId) {
		settingData = BookLogic.getInstance().getBookSetting();				
		eRenderView.setSettingData(settingData);
	}
	
	/**
	 * Builds the setting from the first row. "1" in isVertical means vertical. loadingView must
	 * already exist, because its background follows the night colour.
	 */
	protected void setSettingData(Cursor setCursor) {
		if (setCursor.moveToFirst()) {
			settingData = new BookSetting(SystemManager.getInstance().getCurrentUser());
			settingData.setFontSize(setCursor.getString(setCursor.getColumnIndexOrThrow("fontSize")));
			settingData.setBackgroundColor(setCursor.getString(setCursor.getColumnIndexOrThrow("backgroundColor")));
			settingData.setFontColor(setCursor.getString(setCursor.getColumnIndexOrThrow("fontColor")));
			settingData.setUserId(setCursor.getString(setCursor.getColumnIndexOrThrow("userId")));
			settingData.setVertical("1".equals(setCursor.getString(setCursor.getColumnIndexOrThrow("isVertical"))) ? true : false);
			settingData.setLineHeight(setCursor.getFloat(setCursor.getColumnIndexOrThrow("lineHeight")));
			settingData.setMargin(setCursor.getInt(setCursor.getColumnIndexOrThrow("margin")));
			settingData.setFontLevel(setCursor.getInt(setCursor.getColumnIndexOrThrow("fontLevel")));

	        eRenderView.setSettingData(settingData);		
	        
	        if(settingData.getBackgroundColor().equals("#252525")) {
	        	loadingView.setReaderLoadingBgStyle(ReaderLoadingView.ReaderLoadingViewBgStyle.EPUB_NIGHT_MODE);
	        } else {
	        	loadingView.setReaderLoadingBgStyle(ReaderLoadingView.ReaderLoadingViewBgStyle.WHITE);
	        }
		}
	}
	
	/**
	 * Streams the chapter with the call for this mode and shows loading when it is not downloaded.
	 * Otherwise it works out where in the chapter to open, and before initialisation it only
	 * queues the chapter.
	 */
	private void changeFirstChaptePage(int toChapter) {

		if (toChapter > 0 && !isChapterDownloaded(bookId, toChapter)) {
			if(mIsEDM){
				DownloadLogic.getInstance().startOnlyChapterStreamingByTrial(SystemManager.getInstance().getCurrentUser(), bookId, toChapter, mBookLogShelfType);	
			}else if(mIsCatalog||mIsClassicalDocument||mRecommendReadAll){
				DownloadLogic.getInstance().startOnlyChapterStreaming(SystemManager.getInstance().getCurrentUser(), bookId, toChapter, mBookLogShelfType);
			}else{
				DownloadLogic.getInstance().startChapterStreaming(SystemManager.getInstance().getCurrentUser(), bookId, toChapter, mBookLogShelfType);
			}
			showLoadingView(ReaderLoadingView.ReaderLoadingViewStatus.DISPLAY_LOADING);
			
		} else {
			// Imported books move past directory chapters first.
			if(isImportBook) {
				if(checkChapterIsDirectory(toChapter)){
					toChapter = getNextChapterFilterDirectory(toChapter);					
				}				
			}
			
			// This local shadows the field. The position comes from the extras when mPercent is
			// above 0 and otherwise from the stored reading record.
			int mReadChapter = 1;
			double percent;
			if(mPercent > 0 ){
				// mPercent is 0 to 100. 42 becomes 0.42 here and is shown as 42.0 by
				// showChapterAndPagePercent.
				percent = mPercent / 100;
				
				if(mChapter != null) {
					mReadChapter = Integer.valueOf(mChapter);
				}
				
				Log.d(LOGTAG, "1. onDownloadFinish...changeChaptePage  percent:" + percent + ",mReadChapter:" + mReadChapter);
				
			} else {
				mReadChapter = StringUtil.parseInt(BookLogic.getInstance().getLastReadChapter(bookId), 0);
				percent = BookLogic.getInstance().getLastReadPercent(bookId);
				Log.d(LOGTAG, "2. onDownloadFinish...changeChaptePage  percent:" + percent);				
			}
			
			mRecordChapter = mReadChapter;
			mRecordPercent = percent * 100;
			
			Log.d(LOGTAG, "onDownloadFinish...changeChaptePage  percent:" + percent + ",toChapter:" + toChapter + "," +
					"mReadChapter:" + mReadChapter  + ",isInitReaderFinish:" + isInitReaderFinish);
			
			// Only the recorded chapter reopens at its saved percent. Catalog and classical
			// documents open it at page 1, and any other chapter opens at page 1.
			if(mReadChapter == toChapter) {
				// until the reader is initialised, only remember the chapter to open
				if(!isInitReaderFinish) {
					isWaitChangeChapter = mReadChapter;
				} else {
					if(!mIsCatalog && !mIsClassicalDocument)
						eRenderView.showChapterAndPagePercent(mReadChapter, percent * 100);
					else
						eRenderView.showChapterAndPage(mReadChapter, 1);
				}
			} else {
				if(!isInitReaderFinish) {
					isWaitChangeChapter = toChapter;
				} else {
					eRenderView.showChapterAndPage(toChapter,1);
				}
			}
		}

	}

	/**
	 * For classical documents, moving to a later chapter shows the article-finish overlay and
	 * loads nothing. Other books remove overlays, then stream the chapter or show it at page 1, or
	 * at its last page when isShowEndPage is true.
	 */
	private void changeChaptePage(final int toChapter, boolean isShowEndPage, boolean isShowChapterAlert) {
		if (mIsClassicalDocument) {
			if (mFinishView == null && eRenderView.getCurrentChapter() < toChapter) {
				showArticleFinishView();
			}
		}
		else {
			if(mIsClassicalDocument && mFinishView != null){
				removeArticleFinishView();
			}			
			
			if(mRecommendReadAll||mIsEDM) {
				if(mUnLoginView != null) removeUnLoginView();
				if(mUnRentView != null) removeUnRentView();
			}

			if(mBookFinishView != null) removeBookFinishView();

			if (!isChapterDownloaded(bookId, toChapter)) {				
				if(mIsEDM){
					DownloadLogic.getInstance().startOnlyChapterStreamingByTrial(SystemManager.getInstance().getCurrentUser(), bookId, toChapter, mBookLogShelfType);	
				}else if(mIsCatalog||mIsClassicalDocument||mRecommendReadAll){
					DownloadLogic.getInstance().startOnlyChapterStreaming(SystemManager.getInstance().getCurrentUser(), bookId, toChapter, mBookLogShelfType);
				}else{
					DownloadLogic.getInstance().startChapterStreaming(SystemManager.getInstance().getCurrentUser(), bookId, toChapter, mBookLogShelfType);
				}

				showLoadingView(ReaderLoadingView.ReaderLoadingViewStatus.DISPLAY_LOADING);
				// Set while streaming so that onDownloadFinish and onDownloadError recognise this
				// chapter.
				mNowChapter = toChapter;
				
			} else {
				showLoadingView(ReaderLoadingView.ReaderLoadingViewStatus.DISPLAY_INIT);
                if (!isShowEndPage) {
                    eRenderView.showChapterAndPage(toChapter, 1);
                } else {
                    // Integer.MAX_VALUE asks the render view for the chapter's last page.
                    eRenderView.showChapterAndPage(toChapter, Integer.MAX_VALUE);
                }
			}
		}
	}

	/**
	 * Like changeChaptePage but opens at a percent. Missing chapters always use the general
	 * streaming call, whatever the mode.
	 */
	private void changeChaptePagePercent(final int toChapter, final double percent, boolean isShowChapterAlert) {

		if(mIsClassicalDocument && mFinishView != null){
			removeArticleFinishView();
		}			
		if(mRecommendReadAll||mIsEDM) {
			if(mUnLoginView != null) removeUnLoginView();
			if(mUnRentView != null) removeUnRentView();
		}
		
		if(mBookFinishView != null) removeBookFinishView();
        	
		if (!isChapterDownloaded(bookId, toChapter)) {
			DownloadLogic.getInstance().startChapterStreaming(SystemManager.getInstance().getCurrentUser(), bookId, toChapter, mBookLogShelfType);
			showLoadingView(ReaderLoadingView.ReaderLoadingViewStatus.DISPLAY_LOADING);
			mNowChapter = toChapter;
		} else {
			showLoadingView(ReaderLoadingView.ReaderLoadingViewStatus.DISPLAY_INIT);
			eRenderView.showChapterAndPagePercent(toChapter, percent);
		}
	}
	
	/**
	 * Asks before streaming a chapter. The right button streams it with the mode's call and shows
	 * loading; the left button does nothing.
	 */
	public void showReadAllChapterDlg(Activity activity, final int chapter, final String bookId) {
		Dialog mDialog =  new CustomAlertDialogBuilder(activity, R.style.ShelfBookInfoDialog, 
				activity.getString(R.string.kbook_alert) + "\n\n" + activity.getString(R.string.reader_chapter_streaming),
				"\u53d6\u6d88", "\u8f09\u5165", new CustomAlertDialogBuilder.CustomAlertDialogListener() {
		        @Override
		        public void onRightBtnOnClick() {
					if(mIsEDM){
						DownloadLogic.getInstance().startOnlyChapterStreamingByTrial(SystemManager.getInstance().getCurrentUser(), bookId, chapter, mBookLogShelfType);	
					}else if(mIsCatalog||mIsClassicalDocument||mRecommendReadAll){
						DownloadLogic.getInstance().startOnlyChapterStreaming(SystemManager.getInstance().getCurrentUser(), bookId, chapter, mBookLogShelfType);
					}else{
						DownloadLogic.getInstance().startChapterStreaming(SystemManager.getInstance().getCurrentUser(), bookId, chapter, mBookLogShelfType);
					}
		        	showLoadingView(ReaderLoadingView.ReaderLoadingViewStatus.DISPLAY_LOADING);
		        }
	
		        @Override
		        public void onLeftBtnOnClick() { }
		      });
		
		mDialog.show();
	}		
	
	/**
	 * removeView before addView keeps a single copy attached and puts it on top. The other overlay
	 * show methods follow the same pattern.
	 */
	private void showArticleFinishView(){
		Log.d(LOGTAG, "showArticleFinishView()..");
		initArticleFinishView();
		mEReaderLayout.removeView(mFinishView);
		mEReaderLayout.addView(mFinishView);
	}
	
	private void removeArticleFinishView(){
		Log.d(LOGTAG, "removeArticleFinishView()..");
		mEReaderLayout.removeView(mFinishView);
		mFinishView = null;
	}	
	
	private void showUnLoginView(){
		Log.d(LOGTAG, "showUnLoginView()..");				
		initUnLoginFinishView();
		mEReaderLayout.removeView(mUnLoginView);
		mEReaderLayout.addView(mUnLoginView);
		
		// In recommended or EDM mode the catalog and bookmark buttons stay disabled while the
		// overlay is shown.
		if(mRecommendReadAll||mIsEDM) {
			quickBottomToolBar.isEnableCatalogBtn(false);
			quickBottomToolBar.isEnableBookMarkBtn(false);
		}
	}
	
	/**
	 * Re-enables the toolbar buttons and refreshes the bookmark state for the uncovered page.
	 */
	private void removeUnLoginView(){
		Log.d(LOGTAG, "removeUnLoginView()..");
			mEReaderLayout.removeView(mUnLoginView);
			mUnLoginView = null;
			
			quickBottomToolBar.isEnableCatalogBtn(true);
			quickBottomToolBar.isEnableBookMarkBtn(true);
			quickBottomToolBar.setBookMarkOn(this.checkBookmark());
	}	
	
	private void showBookFinishView(){
		Log.d(LOGTAG, "showBookFinishView()..");				
		initBookFinishView();
		mEReaderLayout.removeView(mBookFinishView);
		mEReaderLayout.addView(mBookFinishView);

		// no bookmark or catalog once the book is finished
		quickBottomToolBar.isEnableCatalogBtn(false);
		quickBottomToolBar.isEnableBookMarkBtn(false);
	}
	
	private void removeBookFinishView(){
		Log.d(LOGTAG, "removeBookFinishView()..");
		mEReaderLayout.removeView(mBookFinishView);
		mBookFinishView = null;
		
		quickBottomToolBar.isEnableCatalogBtn(true);
		quickBottomToolBar.isEnableBookMarkBtn(true);
		quickBottomToolBar.setBookMarkOn(this.checkBookmark());
	}	
	
	private void removeUnRentView(){
		Log.d(LOGTAG, "removeUnRentView()..");
		mEReaderLayout.removeView(mUnRentView);
		mUnRentView = null;
		
		quickBottomToolBar.isEnableCatalogBtn(true);
		quickBottomToolBar.isEnableBookMarkBtn(true);
		quickBottomToolBar.setBookMarkOn(this.checkBookmark());
	}
	
	private void showUnRentView(){
		Log.d(LOGTAG, "showUnRentView()..");				
		initUnRentView();
		mEReaderLayout.removeView(mUnRentView);
		mEReaderLayout.addView(mUnRentView);

		// no bookmark or catalog without trial rights
		quickBottomToolBar.isEnableCatalogBtn(false);
		quickBottomToolBar.isEnableBookMarkBtn(false);
	}			
	
	/**
	 * Note tags are removed because the page is about to change. Only the downloading state starts
	 * the simulated progress from 0.
	 */
	private void showLoadingView(ReaderLoadingView.ReaderLoadingViewStatus status){		
		cleanDrawlineTag();
		showReaderLoading(status);
		
		if(status == ReaderLoadingView.ReaderLoadingViewStatus.DISPLAY_LOADING) {
			mDownloadingProgress = 0;
			DownloadingProgress();
		}
	}
	
	// advances the loading progress by one every 100 ms until it reaches 90
	private void DownloadingProgress() {
		// downloadProgressChanged may move mDownloadingProgress ahead, and the loop continues from
		// that value. From 0 it reaches 90 after about 9 seconds.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
                if (loadingView != null) {
                    loadingView.setProgress(mDownloadingProgress);
                    mDownloadingProgress++;

                    if (mDownloadingProgress < 90) {
                        DownloadingProgress();
                    }
                }
			}
        }, 100);
    }

    /**
     * EDM allows only the chapter already being read. Recommended books check the trial list, and
     * all other books allow every chapter.
     */
    public boolean checkTrialChapter(int chapter) {
        if (mIsEDM) {
            if (mNowChapter == chapter) {
                return true;
            } else {
                return false;
            }
        } else if (mRecommendReadAll) {
            return BookLogic.getInstance().checkTrialBookChapter(bookId, String.valueOf(chapter));
        } else {
            return true;
        }
    }

	/**
	 * Reads the first response line and keeps the text from index 2 up to the first "]" of "]]".
	 * It splits that on unescaped quotes and joins every 8th piece starting at index 1, then turns
	 * \n into newlines and removes the remaining backslash escapes.
	 */
	public String translate(String sl, String tl, String text)
			throws IOException {
		URL url = new URL("https://translate.google.com.tw/#auto/en/"
				+ URLEncoder.encode(text, "UTF-8"));
		URLConnection urlConnection = url.openConnection();
		urlConnection.setRequestProperty("User-Agent", "Something Else");
		BufferedReader br = new BufferedReader(new InputStreamReader(
				urlConnection.getInputStream()));

		String result = br.readLine();
		br.close();
		result = result.substring(2, result.indexOf("]]") + 1);

		StringBuilder sb = new StringBuilder();
		String[] splits = result.split("(?<!\\\\)\"");
		for (int i = 1; i < splits.length; i += 8)
			sb.append(splits[i]);
		return sb.toString().replace("\\n", "\n")
				.replaceAll("\\\\(.)", "$1");
	}

	public void NextChapter() {

		// Moves forward past concealed chapters. An unreadable target shows the login or rent
		// overlay instead.
		int toChapter = eRenderView.getCurrentChapter() + 1;
		int nextchapter = chaeckIsConcealChapter(toChapter, true);

		if (checkTrialChapter(nextchapter)) {
			mNowChapter = nextchapter;
			changeChaptePage(nextchapter, false, true);
		} else
			showRecommendAlert();

		Log.d(LOGTAG, "onDownloadFinish...NextChapter():" + nextchapter);
	}

	public void PeviousChapter(boolean isShowEndPage) {

		int toChapter = eRenderView.getCurrentChapter() - 1;
		// Moves backward past concealed chapters. An unreadable target is ignored.
		int prevchapter = chaeckIsConcealChapter(toChapter, false);

		if (checkTrialChapter(prevchapter)) {
			mNowChapter = prevchapter;
			changeChaptePage(mNowChapter, isShowEndPage, true);
		}

		Log.d(LOGTAG, "onDownloadFinish...PeviousChapter():" + isShowEndPage);
	}

	// Skips concealed chapters (and directories or chapter 2) in the given direction
	private int chaeckIsConcealChapter(int toChapter, boolean increase) {

		// Steps one chapter at a time by recursion in the given direction. For example, with
		// concealed {3,4} and going up from 2 on a non-import book: 2 is skipped, 3 and 4 are
		// concealed, and 5 is returned. The result is not bounded; callers check it against 1 and
		// the chapter count.
		int find = Arrays.binarySearch(mConcealChapter, toChapter);
		// Imported books skip directory chapters; other books always skip chapter 2 instead.
		if (isImportBook) {

			boolean isDirectory = checkChapterIsDirectory(toChapter);
			if ((toChapter > 0 && find > -1) || isDirectory) {
				if (increase)
					toChapter = chaeckIsConcealChapter(toChapter + 1, true);
				else
					toChapter = chaeckIsConcealChapter(toChapter - 1, false);
			}

		} else {

			if ((toChapter > 0 && find > -1) || toChapter == 2) {
				if (increase)
					toChapter = chaeckIsConcealChapter(toChapter + 1, true);
				else
					toChapter = chaeckIsConcealChapter(toChapter - 1, false);
			}
		}

		return toChapter;
	}

	/**
	 * Returns the first chapter from the given one that is trial-readable and passes the concealed
	 * check, or -1 past the last chapter. A book with no trial chapters shows the chapter error
	 * and returns -1.
	 */
	private int getIsTrialChapter(int chapter) {

		int result = -1;

		if (BookLogic.getInstance().checkTrialChByBook(bookId) == false)
			openBookChapterError();
		else {

			if (chapter <= eRenderView.getBookTotalChapter()) {

				boolean isCanRead = BookLogic.getInstance()
						.checkTrialBookChapter(bookId, String.valueOf(chapter));
				int find = Arrays.binarySearch(mConcealChapter, chapter);

				Log.d(LOGTAG, "getIsTrialChapter chapter " + chapter
						+ ",find:" + find + ",isCanRead:" + isCanRead);

				if (isCanRead == true && find <= 0)
					result = chapter;
				else
					result = getIsTrialChapter(chapter + 1);
			}
		}

		return result;
	}

	/**
	 * True when no readable chapter exists at or before toChapter. For example, from chapter 1 the
	 * caller passes 0, which is the top. From chapter 3 it passes 2, which resolves to 1, so the
	 * result is false.
	 */
	private boolean chaeckIsTopChapter(int toChapter) {

		boolean result = true;
		int find = Arrays.binarySearch(mConcealChapter, toChapter);

		if (toChapter != 0) {

			if (isImportBook) {

				boolean isDirectory = checkChapterIsDirectory(toChapter);
				if ((toChapter > 1 && find > -1) || isDirectory)
					toChapter = chaeckIsConcealChapter(toChapter - 1, false);
			} else {

				if ((toChapter > 1 && find > -1) || toChapter == 2)
					toChapter = chaeckIsConcealChapter(toChapter - 1, false);
			}

			if (toChapter >= 1)
				result = false;
		}

		return result;
	}

	/**
	 * True when toChapter, after moving forward past skipped chapters, lies beyond the last
	 * chapter. With 10 chapters, 11 is the end and 9 is not.
	 */
	private boolean chaeckIsEndChapter(int toChapter) {

		boolean result = true;
		int find = Arrays.binarySearch(mConcealChapter, toChapter);

		if (isImportBook) {

			boolean isDirectory = checkChapterIsDirectory(toChapter);
			if ((toChapter > 1 && find > -1) || isDirectory)
				toChapter = chaeckIsConcealChapter(toChapter + 1, true);
		} else {
			if ((toChapter > 1 && find > -1) || toChapter == 2)
				toChapter = chaeckIsConcealChapter(toChapter + 1, true);
		}

		if (toChapter <= eRenderView.getBookTotalChapter())
			result = false;

		return result;
	}

	/**
	 * Every option follows the same steps. It changes the shared setting and records the saved
	 * reading position (percent times 100) for the reload. It then persists the setting, shows the
	 * init overlay, sets isSettingNow and closes the popup.
	 */
	private void showSettingView(View v) {

		btnSetting.setBackgroundResource(R.drawable.btn_setting);
		popoutSettingView = new QuickPopupViewC(v.getContext(),
				QuickPopupView.QuickOrientation.VERTICAL,
				QuickPopupView.QuickPositionPriority.DOWN, true,
				SystemManager.getInstance().convertDpToPixel(290.0F),
				SystemManager.getInstance().convertDpToPixel(300.0F),
				SystemManager.getInstance().convertDpToPixel(9.0F));
		popoutSettingView.setArrowUpImageResource(R.drawable.setting_arrow);

		mSettingView = new ReaderSettingView(this, 0,
				new ReaderSettingView.ReaderSettingListener() {

					@Override
					public void OnTextSizeIncrease() {

						BookSetting bs = BookLogic.getInstance()
								.getBookSetting();
						int[] sizeList = BookLogic.getInstance()
								.getFontSizeList();
						int index = bs.getFontLevel();
						// Font level stays within the indexes of the size list, 0 to length - 1.
						// At either end the click only closes the popup.
						if (index < sizeList.length - 1) {
							bs.setFontLevel(index + 1);
							mRecordChapter = StringUtil.parseInt(BookLogic.getInstance()
									.getLastReadChapter(bookId), 0);
							mRecordPercent = BookLogic.getInstance()
									.getLastReadPercent(bookId) * 100.0;
							BookLogic.getInstance().updateBookSetting(bs);
							showLoadingView(ReaderLoadingView.ReaderLoadingViewStatus.DISPLAY_INIT);
							isSettingNow = true;
						}
						popoutSettingView.dismiss();

					}

					@Override
					public void OnTextSizeDecrease() {

						BookSetting bs = BookLogic.getInstance()
								.getBookSetting();
						int index = bs.getFontLevel();
						if (index > 0) {
							bs.setFontLevel(index - 1);
							mRecordChapter = StringUtil.parseInt(BookLogic.getInstance()
									.getLastReadChapter(bookId), 0);
							mRecordPercent = BookLogic.getInstance()
									.getLastReadPercent(bookId) * 100.0;
							BookLogic.getInstance().updateBookSetting(bs);
							showLoadingView(ReaderLoadingView.ReaderLoadingViewStatus.DISPLAY_INIT);
							isSettingNow = true;
						}
						popoutSettingView.dismiss();
					}

					@Override
					public void OnSettingRow1() {

						BookSetting bs = BookLogic.getInstance()
								.getBookSetting();
						bs.setLineHeight((float) 1.0);
						mRecordChapter = StringUtil.parseInt(BookLogic.getInstance()
								.getLastReadChapter(bookId), 0);
						mRecordPercent = BookLogic.getInstance()
								.getLastReadPercent(bookId) * 100.0;
						BookLogic.getInstance().updateBookSetting(bs);
						showLoadingView(ReaderLoadingView.ReaderLoadingViewStatus.DISPLAY_INIT);
						isSettingNow = true;
						popoutSettingView.dismiss();
					}

					@Override
					public void OnSettingRow2() {

						BookSetting bs = BookLogic.getInstance()
								.getBookSetting();
						bs.setLineHeight((float) 1.2);
						mRecordChapter = StringUtil.parseInt(BookLogic.getInstance()
								.getLastReadChapter(bookId), 0);
						mRecordPercent = BookLogic.getInstance()
								.getLastReadPercent(bookId) * 100.0;
						BookLogic.getInstance().updateBookSetting(bs);
						showLoadingView(ReaderLoadingView.ReaderLoadingViewStatus.DISPLAY_INIT);
						isSettingNow = true;
						popoutSettingView.dismiss();
					}

					@Override
					public void OnSettingRow3() {

						BookSetting bs = BookLogic.getInstance()
								.getBookSetting();
						bs.setLineHeight((float) 1.4);
						mRecordChapter = StringUtil.parseInt(BookLogic.getInstance()
								.getLastReadChapter(bookId), 0);
						mRecordPercent = BookLogic.getInstance()
								.getLastReadPercent(bookId) * 100.0;
						BookLogic.getInstance().updateBookSetting(bs);
						showLoadingView(ReaderLoadingView.ReaderLoadingViewStatus.DISPLAY_INIT);
						isSettingNow = true;
						popoutSettingView.dismiss();
					}

					@Override
					public void OnSettingMargin1() {

						BookSetting bs = BookLogic.getInstance()
								.getBookSetting();
						bs.setMargin(0);
						mRecordChapter = StringUtil.parseInt(BookLogic.getInstance()
								.getLastReadChapter(bookId), 0);
						mRecordPercent = BookLogic.getInstance()
								.getLastReadPercent(bookId) * 100.0;
						BookLogic.getInstance().updateBookSetting(bs);
						showLoadingView(ReaderLoadingView.ReaderLoadingViewStatus.DISPLAY_INIT);
						isSettingNow = true;
						popoutSettingView.dismiss();
					}

					@Override
					public void OnSettingMargin2() {

						BookSetting bs = BookLogic.getInstance()
								.getBookSetting();
						bs.setMargin(5);
						mRecordChapter = StringUtil.parseInt(BookLogic.getInstance()
								.getLastReadChapter(bookId), 0);
						mRecordPercent = BookLogic.getInstance()
								.getLastReadPercent(bookId) * 100.0;
						BookLogic.getInstance().updateBookSetting(bs);
						showLoadingView(ReaderLoadingView.ReaderLoadingViewStatus.DISPLAY_INIT);
						isSettingNow = true;
						popoutSettingView.dismiss();
					}

					@Override
					public void OnSettingMargin3() {

						BookSetting bs = BookLogic.getInstance()
								.getBookSetting();
						bs.setMargin(10);
						mRecordChapter = StringUtil.parseInt(BookLogic.getInstance()
								.getLastReadChapter(bookId), 0);
						mRecordPercent = BookLogic.getInstance()
								.getLastReadPercent(bookId) * 100.0;
						BookLogic.getInstance().updateBookSetting(bs);
						showLoadingView(ReaderLoadingView.ReaderLoadingViewStatus.DISPLAY_INIT);
						isSettingNow = true;
						popoutSettingView.dismiss();
					}

					@Override
					public void OnSettingDayNight() {

						BookSetting bs = BookLogic.getInstance()
								.getBookSetting();
						// Toggles between the night and day colour pairs, keyed on the background
						// colour.
						if (bs.getBackgroundColor().equals("#252525")) {
							bs.setBackgroundColor("#F4F4F4");
							bs.setFontColor("#000000");
						} else {
							bs.setBackgroundColor("#252525");
							bs.setFontColor("#9FB2B6");
						}
						mRecordChapter = StringUtil.parseInt(BookLogic.getInstance()
								.getLastReadChapter(bookId), 0);
						mRecordPercent = BookLogic.getInstance()
								.getLastReadPercent(bookId) * 100.0;
						BookLogic.getInstance().updateBookSetting(bs);
						showLoadingView(ReaderLoadingView.ReaderLoadingViewStatus.DISPLAY_INIT);
						isSettingNow = true;
						popoutSettingView.dismiss();
					}

					@Override
					public void OnVerticalMode() {

						Log.d(LOGTAG, "OnVerticalMode() ...");
						BookSetting bs = BookLogic.getInstance()
								.getBookSetting();
						if (bs.isVertical == true)
							bs.setVertical(false);
						else
							bs.setVertical(true);

						mRecordChapter = StringUtil.parseInt(BookLogic.getInstance()
								.getLastReadChapter(bookId), 0);
						mRecordPercent = BookLogic.getInstance()
								.getLastReadPercent(bookId) * 100.0;

						BookLogic.getInstance().updateBookSetting(bs);
						showLoadingView(ReaderLoadingView.ReaderLoadingViewStatus.DISPLAY_INIT);
						isSettingNow = true;

						popoutSettingView.dismiss();
					}

				});
		popoutSettingView.addChildView(mSettingView);
		popoutSettingView.setOutsideTouchable(false);
		popoutSettingView.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {

				btnSetting
						.setBackgroundResource(R.drawable.btn_setting_selector);
				popoutSettingView = null;

			}
		});
		popoutSettingView.setFocusable(false);
		popoutSettingView.showAt(v, QuickPopupView.QuickPosition.BOTTOM);
	}

	/**
	 * Closes the report and settings popups, builds the quick-menu fragment if needed, and adds it
	 * to popLayout when no "quick_menu" fragment is attached.
	 */
	private void showQuickMenu(boolean isOpenBookInfo) {

		if (popoutReportView != null) {
			if (popoutReportView.isShowing())
				popoutReportView.dismiss();
		}

		if (popoutSettingView != null) {
			if (popoutSettingView.isShowing())
				popoutSettingView.dismiss();
		}

		if (mQuickMenuFragment == null) {

			mQuickMenuFragment = new ReaderQuickMenuFragment();
			Bundle bundle = new Bundle();
			bundle.putString("bookId", bookId);
			bundle.putInt("format", BookDBManager.BOOK_FORMAT_EPUB);
			bundle.putBoolean("isOpenEditModel", isImportBook);
			bundle.putBoolean("isOpenBookInfo", isOpenBookInfo);
			bundle.putBoolean("isNeverOpen", mIsNeverOpen);
			bundle.putInt("popupId", R.id.popLayout);
			mQuickMenuFragment.setArguments(bundle);
			mQuickMenuFragment
					.setQuickMenuListener(new ReaderQuickMenuFragment.QuickMenuListener() {

						@Override
						public String getNowChapter() {
							return String.valueOf(eRenderView.getCurrentChapter());
						}

						@Override
						public void editNote(SelectionObj selectionObj) {
						}

						@Override
						public void editMemo(String drawId) {
						}

						@Override
						public void openLink(String href) {
						}

						@Override
						public void selected(
								final ReaderQuickMenuView.QuickMenuItem item,
								final ReaderQuickMenuView.SelectedCursorItem selected) {

							// After a 100 ms delay, bookmark and note entries jump to their
							// chapter and percent, and a catalog entry changes chapter. The init
							// overlay is then shown.
							mHandler.postDelayed(new Runnable() {

								@Override
								public void run() {

									if (item == ReaderQuickMenuView.QuickMenuItem.MARK) {

										eRenderView
												.showChapterAndPagePercent(
														Integer.valueOf(selected.chapter),
														selected.percent);

									} else if (item == ReaderQuickMenuView.QuickMenuItem.CATALOG) {

										mNowChapter = Integer.valueOf(selected.chapter);
										changeChaptePage(mNowChapter, false,
												false);

									} else if (item == ReaderQuickMenuView.QuickMenuItem.NOTE) {

										eRenderView
												.showChapterAndPagePercent(
														Integer.valueOf(selected.chapter),
														selected.percent);
									}
									showLoadingView(ReaderLoadingView.ReaderLoadingViewStatus.DISPLAY_INIT);
								}
							}, 100);
						}

						@Override
						public void closeQuickMenu() {
							Log.d(LOGTAG, "closeQuickMenu()...");
							// Closing pops the fragment, refreshes the bookmark icon, redraws all
							// highlights and releases the fragment's loader. The next call builds
							// a new fragment.
							scrollToolView.hideBottomToolBar();
							getSupportFragmentManager().popBackStack();
							checkBookmark();
							removeHighlight();
							restoreHightLight();
							if (mQuickMenuFragment != null)
								mQuickMenuFragment.destroyLoader();
							mQuickMenuFragment = null;
						}
					});
		}

		Fragment f = getSupportFragmentManager().findFragmentByTag(
				"quick_menu");
		if (f == null) {

			FragmentTransaction ft = getSupportFragmentManager()
					.beginTransaction();
			ft.setCustomAnimations(R.anim.right_in, R.anim.fragment_out,
					R.anim.fragment_out, R.anim.right_out);
			ft.replace(R.id.popLayout, mQuickMenuFragment, "quick_menu");
			ft.addToBackStack(null);
			ft.commitAllowingStateLoss();
			// Runs the transaction now so that the fragment is attached before the menus are
			// cleared.
			getSupportFragmentManager().executePendingTransactions();
			clearMenu();
		}
	}
    

    
	@Override
	protected void onActivityResult(int requestCode,int resultCode,Intent data){
		// Handles only the cover-image picker. A result whose URI is missing or not an image shows
		// an error toast.
		if(data!=null&&requestCode==ReaderQuickMenuFragment.BOOK_COVER_PICK)
		{
			Uri uri=data.getData();
			if(uri!=null&&ReaderQuickMenuFragment.isImageDocument(uri)){
				if(mQuickMenuFragment!=null){
					mQuickMenuFragment.updateBookCover(this, mWorkingDirectory, uri);
				}
			}
			else{
				showToastMsg(getString(R.string.reader_book_cover_error));
			}
		}
		
	}
	
    protected Intent createIntent(Context c) {
        Intent intent = new Intent();
        intent.putExtra("finish", true);
        return intent;
    }
	
	/**
     * 检查图书是否在书架中
     */
    protected boolean checkOrderBook(){
    	boolean hadOrder=false;
    	if(isImportBook){
    		hadOrder=false;
    	}    	
    	else{
        	hadOrder=BookLogic.getInstance().checkBooOrder(isbn,bookId);
        	btnPublics.setSelected(hadOrder);
    	}
    	return hadOrder;
    }
    
    /**
     * 检查当前页是否有书签
     */
    protected boolean checkBookmark(){
    	Log.d(LOGTAG, "toggleBookMark(): checkBookmark getPercent:"+eRenderView.getPercent()+",getNextPagePercent:"+eRenderView.getNextPagePercent());
    	// The bookmark test covers the range from the current page percent to the next page
    	// percent, both times 100 and clamped at 0. 0.25 and 0.30 give 25 to 30.
    	boolean bookMarkExist = BookLogic.getInstance().checkBookMarkExistByPercent(bookId, String.valueOf(eRenderView.getCurrentChapter()), 
						    				eRenderView.getPercent()*100>0?eRenderView.getPercent()*100:0, eRenderView.getNextPagePercent()*100>0?eRenderView.getNextPagePercent()*100:0);	
        if (eRenderView.isVertical()) {
        	bookMarkImg.setBackgroundDrawable(bookMarkExist?getResources().getDrawable(R.drawable.bookmark2_done):
        													getResources().getDrawable(R.drawable.bookmark2_none));
		}
		else{
        	bookMarkImg.setBackgroundDrawable(bookMarkExist?getResources().getDrawable(R.drawable.bookmark_done):
            getResources().getDrawable(R.drawable.bookmark_none));
		}
        if(quickBottomToolBar!=null){
        	quickBottomToolBar.setBookMarkOn(bookMarkExist);
		}
    	return bookMarkExist;
    }
    
    protected void toggleBookMark(){
    	
    	// Adds a bookmark when none covers the page, storing the in-chapter percent (page 3 of 12
    	// gives 25), and deletes the existing one otherwise. checkBookmark then redraws the icon.
    	boolean bookMarkExist= BookLogic.getInstance().checkBookMarkExistByPercent(bookId, String.valueOf(eRenderView.getCurrentChapter()), 
												eRenderView.getPercent()>0?eRenderView.getPercent()*100:0, eRenderView.getNextPagePercent()>0?eRenderView.getNextPagePercent()*100:0);
		
        if (!bookMarkExist) {
        	double percentinChapter = (double)eRenderView.getCurrentPage()/(double)eRenderView.getChapterTotalPage();

        	BookLogic.getInstance().insertBookMarkByPercent(bookId, String.valueOf(eRenderView.getCurrentChapter()), percentinChapter*100,
															eRenderView.getPercent()>0?eRenderView.getPercent()*100:0, eRenderView.getNextPagePercent()>0?eRenderView.getNextPagePercent()*100:0
															, "");
        }
        else
        {
        	BookLogic.getInstance().deleteCurrentUserBookmarkByPercent(bookId, eRenderView.getCurrentChapter(), 
        			eRenderView.getPercent()>0?eRenderView.getPercent()*100:0, eRenderView.getNextPagePercent()>0?eRenderView.getNextPagePercent()*100:0);
        }
        checkBookmark();
    }
    
    protected void setPage(int nowPage, int totalPage) {
    	// Shows "now/total", for example "3/12".
    	mPageTextView.setText(new StringBuilder(String.valueOf(nowPage)).append("/" ).append(
                String.valueOf(totalPage))
                .toString());
	}
    
    protected void toggleMenu(){
    	Log.d(LOGTAG, "toggleMenu()...");
    	// Note tags show only while the header is hidden, so they never overlap it.
    	if (readerHeaderBar.isShown()) {
    		showDrawlineTag();
	  			readerHeaderBar.setVisibility(View.GONE);
		}else{
			hideDrawlineTag();
				readerHeaderBar.setVisibility(View.VISIBLE);
	    }
	    removeChgPageAlert();
	}
    
    protected void setSeekBar(double percent)
	{
		// The fraction becomes 0 to 100. 0.37 sets 37, and 63 in vertical mode, where the bar is
		// reversed.
		int setPercent = (int) (percent * 100);
        mSeek.setKeyProgressIncrement(1);
        mSeek.setMax(100);
		if (mIsVertical) {
			 mSeek.setProgress(100-Integer.valueOf(setPercent));
		}
		else {
			 mSeek.setProgress(Integer.valueOf(setPercent));
		}
	}
    
    protected void clearMenu(){
        if (readerHeaderBar.isShown()) {
        	readerHeaderBar.setVisibility(View.GONE);
	 	}
        if(this.popoutSettingView!=null){
        	if(popoutSettingView.isShowing()){
        		popoutSettingView.dismiss();
        	}
        }
        if(popoutReportView!=null){
        	if(popoutReportView.isShowing()){
        		popoutReportView.dismiss();
        	}
        }
    }
    
    protected void openMenu(){
    	readerHeaderBar.setVisibility(View.VISIBLE);
    	hideDrawlineTag();
    }

    
    protected void updateReadState(int chapter, int page, double percent) {

        // Stores the chapter and the fraction, 0 to 1, as the last-read point.
        BookLogic.getInstance().updateBookLastReadTimeByRate(bookId, String.valueOf(chapter),percent);
  	}
    
	protected void startReadLog() {
        mStartReadTime = String.valueOf(System.currentTimeMillis());
	}
	
	protected void crateReadChapterLog() {
        // Starts a new chapter interval: the start time is now and the page hits are 0.
        mReadChapterTime = String.valueOf( System.currentTimeMillis());
        mChapterPageHit = 0;
	}
	
    protected void saveSearchLogChapter(String action,String keyworld)
	{
		// Log type 15. The action is "1" for a web search and "0" for a translation. The start
		// time falls back to the reader start time when no chapter interval has started.
		com.cyvoria.eReader.db.book.data.Log log = BookLogManager.getInstance().saveDefaultLog(15);
		log.setKeyword(keyworld);
		log.setMainItem(action);
		log.setSubItem("0");
		log.setBookId(bookId);

		if (null == mReadChapterTime || mReadChapterTime.equals("")) {
			mReadChapterTime = mStartReadTime;
		}
			
		log.setStartTime(mReadChapterTime);
		log.setEndTime(String.valueOf(System.currentTimeMillis()));
		log.setChapter(String.valueOf(mNowChapter));

		if (mChapterPageHit < 0) {
			log.setPageHit("0");
		} else {
			log.setPageHit(String.valueOf(mChapterPageHit));
		}

		log.setPackageId(mPackageId);
		log.setIsImport(isImportBook?"1":"0");
		log.setCategoryId(mBookInfo.getBook_category());

		BookLogManager.getInstance().insertLog(log);
	}
    
    protected void endLogChapter(int Chapter, int mChapterReadPage) 
    {
        // Log type 4 covers the time from the chapter start to now, with the page hits. Chapter 0
        // is recorded as chapter 1.
        com.cyvoria.eReader.db.book.data.Log log = BookLogManager.getInstance().saveDefaultLog(4);
        
		android.util.Log.d("Log", "endLogChapter Chapter: " +Chapter);

        if( Chapter == 0 ){
        	Chapter = 1;
        }
		log.setBookId(bookId);

		if (null == mReadChapterTime || mReadChapterTime.equals("")) {
			mReadChapterTime = mStartReadTime;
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
		log.setIsImport(isImportBook?"1":"0");
		if (mBookInfo != null) {
			log.setCategoryId(mBookInfo.getBook_category());
		}
		
		BookLogManager.getInstance().insertReadingLog(log);
	}

/**
 * 显示阅读引导提示
 */
	void invokeIndicatorView() {

		// The guide is mirrored when the stored setting marks vertical mode with "1". Its close
		// action shows the edit tips and the turn-page alert.
		Cursor setCursor = BookDBManager.getInst().getSetting(SystemManager.getInstance().getCurrentUser());
		boolean isReverse=false;
		if(setCursor.moveToFirst()){
			String isVertical=setCursor.getString(setCursor.getColumnIndexOrThrow("isVertical"));
			if(isVertical!=null&&isVertical.equals("1")){
				isReverse=true;
			}
		}
		boolean isVipView = getIsVipShelf();
		mReaderAlertView = new ReaderAlertView(EPubReaderActivity.this,isReverse,false,isVipView, new ReaderAlertView.readerAletrListen() {
			@Override
			public void cancelAlert() {
				if(mReaderAlertView!=null){
		       		popLayout.removeView(mReaderAlertView);
		       	}
				showBookInfoEditTips();
				turnPageAlert();
			}
		});
		
		popLayout.addView(mReaderAlertView);
		 
	}
	
	void turnPageAlert(){
		Cursor setCursor = BookDBManager.getInst().getSetting(SystemManager.getInstance().getCurrentUser());
		boolean isReverse=false;
		if(setCursor.moveToFirst()){
			String isVertical=setCursor.getString(setCursor.getColumnIndexOrThrow("isVertical"));
			if(isVertical!=null&&isVertical.equals("1")){
				isReverse=true;
			}
		}
		// Stays on screen until removeChgPageAlert runs after the next gesture or menu toggle.
		mTurnPageAlertView = new TurnPageAlertView(EPubReaderActivity.this,isReverse);
		mEReaderLayout.addView(mTurnPageAlertView);
	}

	/**
	 * Loads the stored record for the highlight. On a pad it opens an edit dialog; on a phone it
	 * opens a fragment. onlyShowEditView chooses the note editor over the full highlight detail
	 * view.
	 */
	void showEditNoteView(BookDrawLine drawline,boolean onlyShowEditView){
		boolean isOpenBookOrInfo = false;	
		MyDocumentData mydocdata =new MyDocumentData();
		mydocdata.setBookid(this.bookId);
		mydocdata.setUserid(SystemManager.getInstance().getCurrentUser());
		mydocdata.setBookname(this.bookName);
		mydocdata.setChaptername(eRenderView.getCurrentChapterName());
		mydocdata.setChapter(String.valueOf(eRenderView.getCurrentChapter()));

		mydocdata.setPercent((mPagePercent > 0 ? mPagePercent*100:0));

		
		Cursor c = BookDBManager.getInst().getBookDrawLineByObj(drawline.getUserId(), drawline.getBookId(), 
                String.valueOf(drawline.getChapter()), String.valueOf(drawline.getStartOffset()), String.valueOf(drawline.getEndOffset()));
		if(c.getCount() > 0)
		{
			c.moveToFirst();
			mydocdata.setIndexId(c.getString(c.getColumnIndexOrThrow(BookDrawLineTable._id)));
			mydocdata.setNote(c.getString(c.getColumnIndexOrThrow("note")));
			mydocdata.setLastModifiedTime(c.getString(c.getColumnIndexOrThrow("lastModifiedTime")));
			mydocdata.setContent(c.getString(c.getColumnIndexOrThrow("content")));
			mydocdata.setColor(c.getString(c.getColumnIndexOrThrow("color")));			
		}
		c.close();
		
		if (SystemManager.getInstance().isPad()) {
			Dialog editdialog = new MyDocumentDrawlineDialog(this, R.style.MydocumentDialog, mydocdata,onlyShowEditView,isOpenBookOrInfo, new MyDocumentDrawlineDialog.DrawLineEditNoteDialogListener() {
				@Override
				public void onSave() {
					BookLogManager.getInstance().saveMyDocEndLog(BookLogManager.MyDocMainType.DRAWLINE);
					sendActivityMessage(RE_QUERY_DRAWLINE_TAG, 0, 0,
							true);
				}

				@Override
				public void onDelete() {

					checkDrawlineTag();
					removeHighlight();
					restoreHightLight();
				}

				@Override
				public void onFinish() {
					if (scrollToolView.isToolBarShown()) {
						scrollToolView.hideBottomToolBar();
					} 
				}
			});
	        editdialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
	        // The second call replaces the first mode and also keeps the keyboard hidden when the
	        // dialog opens.
	        editdialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			editdialog.show();
		} else {
			Bundle bundle=new Bundle();
			Log.d(LOGTAG, "indexId: "+mydocdata.getIndexId()+","+mydocdata.getLastModifiedTime());
			Log.d(LOGTAG, "getNote: "+mydocdata.getNote());
			bundle.putString("type", "DrawLineNote");
			bundle.putString("BookId", this.bookId);
			bundle.putString("getNote", mydocdata.getNote());
			bundle.putString("Color", mydocdata.getColor());
			bundle.putDouble("Percent", (eRenderView.getPercent() > 0 ? eRenderView.getPercent()*100:0));
			bundle.putString("UserId", SystemManager.getInstance().getCurrentUser());
			if(onlyShowEditView){
				bundle.putInt("Chapter", eRenderView.getCurrentChapter());
				if(mydocdata.getIndexId()!=null){
					bundle.putLong("indexId", Long.valueOf(mydocdata.getIndexId()));
				}
				MyDocumentNoteFragment fragment = new MyDocumentNoteFragment();
				fragment.setArguments(bundle);
				fragment.setEditNoteDialogListener(new MyDocumentNoteFragment.NoteEditListener() {

					@Override
					public void onSave() {
						BookLogManager.getInstance().saveMyDocEndLog(BookLogManager.MyDocMainType.DRAWLINE);
						
					}

					@Override
					public void onDelete() {

					}

					@Override
					public void onFinish() {
						if (scrollToolView.isToolBarShown()) {
							scrollToolView.hideBottomToolBar();
						} 
						removeHighlight();
						restoreHightLight();
					}
				});

				// Each fragment's close action redraws all highlights so that note and colour
				// changes appear on the page.
				this.addFragment(fragment,R.anim.bottom_in,R.anim.fragment_out,R.anim.fragment_out,R.anim.bottom_out);
			}
			else{
				MyDocumentDrawlineFragment fragment =new MyDocumentDrawlineFragment();
				bundle.putString("Chapter", String.valueOf(eRenderView.getCurrentChapter()));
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
						BookLogManager.getInstance().saveMyDocEndLog(BookLogManager.MyDocMainType.DRAWLINE);
					}

					@Override
					public void onDelete() {

					}

					@Override
					public void onFinish() {
						// 移除高亮
						removeHighlight();
						restoreHightLight();
					}
				});
				this.addFragment(fragment,R.anim.right_in,R.anim.fragment_out,R.anim.fragment_out,R.anim.right_out);
			}
				
		
		}
	}
	
	void removeChgPageAlert()
	{
		if(mTurnPageAlertView!=null){
			mEReaderLayout.removeView(mTurnPageAlertView);
			
			mTurnPageAlertView=null;
		}
	}
	
	@Override
	protected void onPause() {

		// Closes the chapter log on every pause. onRestart starts a new interval, so time spent
		// away is not counted.
		endLogChapter(mNowChapter, mNowPage); // 結束log
		
		eRenderView.closeZoomInView();
		
		super.onPause();
		
		// Paired with onResume: download and bus events are only handled while resumed.
		DownloadLogic.getInstance().unRegisterDownloadingListener(streamingListener);
		BusProvider.getInstance().unregister(this);
		
	}
	
	@Override
	protected void onRestart() {
		crateReadChapterLog(); // 創建閱讀章節監聽log開始時間



		super.onRestart();
	}
	
	public void CloseKeybord() {
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		// Toggles the keyboard with SHOW_FORCED first, then hides it from the focused window if
		// there is one.
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		View view = getCurrentFocus();
		if (view != null && view.getWindowToken() != null) {
			try {
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
			} catch (NullPointerException e) {
			}
		}
	}
	
	/**
	 * Classical documents get no top-of-book toast.
	 */
	protected void showTopOfPageDialog(){
		if(!mIsClassicalDocument){
    		showToastMsg("\u5df2\u7d93\u662f\u9801\u9996");
    	}
	}

    /**
     * 显示推荐alert
     */
    private void showRecommendAlert(){
        // check Login
        boolean isLogin = PersonalLogic.getInstance().isLogin();
        // Logged-in users see the rent overlay, and others see the login overlay.
        if (isLogin) {
            showUnRentView();
        } else {
            showUnLoginView();
        }
    }

	protected void showEndOfPageDialog(){
    	// At the end, classical documents show the article-finish overlay. Recommended and EDM
    	// books show the login or rent overlay, and other books show the book-finish overlay.
    	if(mIsClassicalDocument)
		{
    		showArticleFinishView();
		}
    	else
		{
            Log.d(LOGTAG,"showEndOfPageDialog... mRecommendReadAll: "+mRecommendReadAll);

            if (mRecommendReadAll || mIsEDM) {
                showRecommendAlert();
            }else{
                showBookFinishView();
            }
		}
    }

    public abstract interface TrialBookListener
    {
        public abstract void onOverTrialPage();
    }
    
    public boolean isInitChapter()
    {
        return isInitChapter;
    }

    public void setInitChapter(boolean isInitChapter)
    {
        this.isInitChapter = isInitChapter;
    } 
    
    protected boolean isChapterDownloaded(String bookId, int chapter)
    {
    	return DownloadLogic.getInstance().isChapterDownloaded(bookId, chapter);
    }
    
    protected boolean bookMetaIsFinish(String bookId)
    {
    	return DownloadLogic.getInstance().bookMetaIsFinish(bookId);
    }
    
    public void checkMetaDownload()
    {
        // Only queries DownloadLogic while the metadata is not yet known to be ready.
        if ( ! isMetaReady )
        {
        	isMetaReady = bookMetaIsFinish(bookId); 
        }
    }

    /**
     * Bus subscriber for download progress. Chapter "0" fills 0 to 20% of the bar and other
     * chapters fill 20 to 100%, so chapter 5 at 50% shows 20 + 40 = 60.
     */
    @Subscribe
    public void downloadProgressChanged(DownloadTaskProgressEvent downloadProgressEvent)
    {
        Log.d(LOGTAG, "downloadProgressChanged getChapter:" + downloadProgressEvent.getChapter() + ",getPercentage: " + downloadProgressEvent.getPercentage());
        ReaderLoadingView loadingView = this.loadingView;
        try
        {
            if (loadingView != null && downloadProgressEvent != null && bookId.equals(downloadProgressEvent.getBookId()))
            {
                // chapter 0 fills the first 20% of the bar, the other chapters the remaining 80%
                int percentage;
                if ("0".equals(downloadProgressEvent.getChapter()))
                {
                    percentage = (int) (downloadProgressEvent.getPercentage() * 0.2);
                }
                else
                {
                    percentage = 20;
                    percentage += (int) (downloadProgressEvent.getPercentage() * 0.8);
                }
                final int mPercentage = percentage;
                if (downloadProgressEvent != null)
                {
                    // Applied on the UI thread and only when it is higher than the value shown, so
                    // the bar never moves back.
                    runOnUiThread(new Runnable()
                    {

                        @Override
                        public void run()
                        {
                            if (EPubReaderActivity.this.loadingView != null && mDownloadingProgress < mPercentage)
                            {
                                EPubReaderActivity.this.loadingView.setProgress(mPercentage);
                                mDownloadingProgress = mPercentage;
                            }
                        }
                    });
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    protected void onResume()
    {
        super.onResume();
        
        DownloadLogic.getInstance().registerDownloadingListener(streamingListener);
        BusProvider.getInstance().register(this);
    }

    /**
     * Rebuilds the highlights of the current chapter from the database. It clears both maps and
     * the tags, then sends each stored row to the render view and counts them for
     * onInsertHighLight.
     */
    private void restoreHightLight()
    {
        mDrawLineMap.clear();
        mDrawLinePosMap.clear();
        cleanDrawlineTag();

        //遍历BookDrawLine
        Cursor c = BookLogic.getInstance().getBookDrawLineByChapter(bookId, String.valueOf(eRenderView.getCurrentChapter()));
        if (c != null)
        {
            if (c.moveToFirst())
            {
                isRestoringDLing = true;
                mRestoringDLCount = 0;
                mInsertDLCount = 0;
                do
                {
                    String[] datas = 
                    {
                        c.getString(c.getColumnIndex("startOffset")),
                        c.getString(c.getColumnIndex("endOffset")),
                        c.getString(c.getColumnIndex("color"))
                    };
                    
                    if(datas[2] == null)
                    {
                        // Rows without a colour are drawn with this fixed default.
                        datas[2] = "#aabbcc";
                    }
                    
                    // Node string format: ['start','end','colour'].
                    String node = "['" + datas[0] + "','" + datas[1] + "','" + datas[2] + "']";
                    eRenderView.restoreHighlightNode(node);
                    Log.d(LOGTAG, "restoreHightLight(): " + node);
                    
                    mRestoringDLCount++;
                }
                while (c.moveToNext());
            }
            c.close();
        }
        
        // In night mode the view also runs its background script after the highlights are
        // restored.
        if(settingData.getBackgroundColor().equals("#252525"))
        {
            eRenderView.backgroundcolorjs();
        }
    }
    
    private void removeHighlight()
    {        
        eRenderView.removeAllHighlight();
    }

    protected void showDeleteBookOrderFail()
    {
        // Non-cancelable, so the message stays until the OK button is pressed.
        AlertDialog.Builder mDialog = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialog));
        mDialog.setCancelable(false);

        mDialog.setMessage("取消新刊追蹤失敗");
        mDialog.setPositiveButton(getString(R.string.reader_button_ok), new DialogInterface.OnClickListener()
        {

            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });
        mDialog.show();
    }

    protected void showOrderBookOrderFail()
    {
        AlertDialog.Builder mDialog = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialog));
        mDialog.setCancelable(false);

        mDialog.setMessage("加入新刊追蹤失敗");
        mDialog.setPositiveButton(getString(R.string.reader_button_ok), new DialogInterface.OnClickListener()
        {

            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });
        mDialog.show();
    }



    @Override
    public void login()
    {

    }

    @Override
    public void addFragment(Fragment fragment, int... args)
    {
        // Two animation ids set enter and exit; four also set pop enter and pop exit. Any other
        // count adds no animation.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        switch (args.length)
        {
        case 2:
            ft.setCustomAnimations(args[0], args[1]);
            break;
        case 4:
            ft.setCustomAnimations(args[0], args[1], args[2], args[3]);
            break;
        default:
            break;
        }
        // Replaces the main layout's content, adds the change to the back stack, and runs it at
        // once.
        ft.replace(R.id.epub_reader_main_layout, fragment);
        ft.addToBackStack(null);
        ft.commit();
        getSupportFragmentManager().executePendingTransactions();
    }

    @Override
    public Activity getActivity()
    {
        return null;
    }

    private void cleanDrawlineTag()
    {
        // Detaches the icons, unlike hideDrawlineTag, which keeps them attached.
        for(ImageView imgv: mDrawLineImgViewList)
        {
            mEReaderLayout.removeView(imgv);
        }
        mDrawLineImgViewList.clear();
    }
    
    private void hideDrawlineTag()
    {
        for(ImageView view : mDrawLineImgViewList)
        {
            view.setVisibility(View.GONE);
        }
    }
    
    private void showDrawlineTag()
    {
        for(ImageView view : mDrawLineImgViewList)
        {
            view.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Asks the render view for the position of every mapped highlight. Replies arrive in
     * getHighlightPositionReturn.
     */
    public void queryDrawLine(int chapter)
    {
        if(mDrawLineMap.size() != 0)
        {
            Iterator<Map.Entry<Integer,com.cyvoria.eReader.db.book.data.BookDrawLine>> it = mDrawLineMap.entrySet().iterator();
            while(it.hasNext())
            {
                Map.Entry<Integer,com.cyvoria.eReader.db.book.data.BookDrawLine> entry = it.next();
                Log.d(LOGTAG, "queryDrawLine() index:" + String.valueOf(entry.getKey()));
                eRenderView.getHighlightPosition(entry.getKey());
            }            
        }
    }
    
    public void deleteDrawLineMap(BookDrawLine dl)
    {
//      mDrawLineMap：<色線的固定編號，BookDrawLine>        
//      mDrawLinePosMap ：<色線的固定編號，座標>    

        Iterator<Map.Entry<Integer,BookDrawLine>> it = mDrawLineMap.entrySet().iterator();
        while(it.hasNext())
        {
            Map.Entry<Integer,BookDrawLine> entry = it.next();
            BookDrawLine objDl = entry.getValue();
            // An entry matches on book, chapter, start offset and end offset. A match is removed
            // from both maps so they stay the same size.
            if(  (dl.getBookId() == objDl.getBDId()) &&
                 (dl.getChapter() == objDl.getChapter()) &&
                 (dl.getStartOffset() == objDl.getStartOffset()) &&
                 (dl.getEndOffset() == objDl.getEndOffset()) )
            {
                mDrawLinePosMap.remove(entry.getKey());
                it.remove();
            }
        }        
    }
    
    /**
     * Draws note tags for highlights on the current page. Only highlights with a non-empty note
     * get a tag, in a colour chosen from the highlight colour.
     */
    private void checkDrawlineTag()
    {
        Log.d(LOGTAG, "checkDrawlineTag ,mDrawLinePosMap.size():" + mDrawLinePosMap.size());
        cleanDrawlineTag();
        
        if(mDrawLinePosMap.size() == 0)
        {
            return;
        }

        // no note tags for vertical classical documents
        if(mIsVertical && mIsClassicalDocument)
        {
            return;
        }
        
        // Number of 40 dp slots across the width after a 30 dp allowance. At 360 dp and density 2:
        // (720 - 60) / 80 = 8.
        int limitCount = (int) 
                ((int) (SystemManager.getInstance().convertDpToPixel(mDeviceWidth) - 30*mDeviceDensity)
                / (40*mDeviceDensity));
        
        int leftMargin = (int) (15*mDeviceDensity);        
        int count = 0;
        
        Iterator<Map.Entry<Integer,String>> it = mDrawLinePosMap.entrySet().iterator();
        while(it.hasNext())
        {
            Map.Entry<Integer,String> entry = it.next();

            String[] xy = entry.getValue().split(",");  
            int x = 0;
            if( xy.length > 0 && xy[0] != null)
            {
                x = (int)Float.valueOf(xy[0]).floatValue();
            }
            
            // Positions use a strip of pages side by side, each mDeviceWidth wide. With a width of
            // 360, x = 800 gives 800 / 360 + 1 = page 3, with integer division.
            if( ( x / mDeviceWidth + 1 ) == eRenderView.getCurrentPage() )
            {
                // The count grows before the check and also for highlights skipped below, so at
                // most limitCount - 1 tags are drawn (7 when the limit is 8).
                if( ++count >= limitCount )
                {
                    break;
                }

                
                FrameLayout.LayoutParams pbm = new FrameLayout.LayoutParams(
                        SystemManager.getInstance().convertDpToPixel(30),
                        SystemManager.getInstance().convertDpToPixel(30)
                        );
                pbm.setMargins(leftMargin, 0, 0, 0);            
                final ImageView bookDrawLineImg = new ImageView(this);
                
                final BookDrawLine dl = mDrawLineMap.get(entry.getKey());
                
                if(dl == null)
                {
                    continue;
                }
                
                if( dl.getNote() == null || dl.getNote().equals(""))
                {
                    continue;
                }
                
                // Each of the four known rgba highlight colours has a matching tag; any other
                // colour gets the white tag.
                if (null != dl.getColor() && dl.getColor().equals("rgba(255,222,0,0.3)"))
                {
                    bookDrawLineImg.setBackgroundResource(R.drawable.tag_yellow);
                }
                else if (null != dl.getColor() && dl.getColor().equals("rgba(82,209,246,0.3)"))
                {
                    bookDrawLineImg.setBackgroundResource(R.drawable.tag_blue);
                }
                else if (null != dl.getColor() && dl.getColor().equals("rgba(255,121,249,0.3)"))
                {
                    bookDrawLineImg.setBackgroundResource(R.drawable.tag_pink);
                }
                else if (null != dl.getColor() && dl.getColor().equals("rgba(199,237,108,0.3)"))
                {
                    bookDrawLineImg.setBackgroundResource(R.drawable.tag_green);
                }
                else
                {
                    bookDrawLineImg.setBackgroundResource(R.drawable.tag_white);
                }
                
                bookDrawLineImg.setOnClickListener(new View.OnClickListener()
                {

                    @Override
                    public void onClick(View v)
                    {
                        // Opening the note detail needs a logged-in user; otherwise a login toast
                        // is shown.
                        if(PersonalLogic.getInstance().isLogin())
                        {
                            showEditNoteView(dl,false);
                            BookLogManager.getInstance().saveMyDocStartLog(BookLogManager.MyDocMainType.DRAWLINE, BookLogManager.MyDocSubType.MEMO_COLOR_NOTE, false);
                        }
                        else
                        {
                            showUnLoginToast();
                        }
                    }
                });
                
                mEReaderLayout.addView( bookDrawLineImg, pbm );
                mDrawLineImgViewList.add(bookDrawLineImg);
                
                // Each tag is 30 dp wide and placed 40 dp after the previous one, starting 15 dp
                // from the left.
                leftMargin += (int)(40*mDeviceDensity);                
            }

            Log.d(LOGTAG, "checkDrawlineTag() " + String.valueOf(entry.getKey()) + "," +entry.getValue() + ",x:" + x + ",mDeviceWidth:" + mDeviceWidth + ",CurrentPage:" + eRenderView.getCurrentPage());
        }
        
        // Tags stay hidden while the settings popup is open.
        if(popoutSettingView!= null && popoutSettingView.isShowing())
        {
            hideDrawlineTag();
        }

    }
    
    private int getNextChapterFilterDirectory(int chapter)
    {
        // Returns the first non-directory chapter after the given one, or the chapter count + 1 if
        // none remains. If chapters 4 and 5 are directories, 3 gives 6.
        int i = chapter + 1;
        int totoalChapter = eRenderView.getBookTotalChapter();
        if(i <= totoalChapter)
        {
            if(checkChapterIsDirectory(i))
            {
                i =  getNextChapterFilterDirectory(i);
            }
        }
        return i;
    }
    
    /**
     * 檢查章節是否是目錄
     */
    private boolean checkChapterIsDirectory(int chapter)
    {
        // Books that are not parsed yet have no directory chapters.
        if(mEpub == null && mEpub3 == null)
        {
            return false;
        }

        boolean isDirectory = false;
        ArrayList<ChapterItem> list;
        if(mEpub != null)
        {
            list = mEpub.getChapterItems();
        }
        else
        {
            list = mEpub3.getChapterItems();
        }
        for(int i=0;i<list.size();i++)
        {
            // Items match by id equal to the chapter number. The search stops at the first match,
            // whether or not it is a directory.
            if(list.get(i)!=null&&(list.get(i).id).equals(String.valueOf(chapter)))
            {
                if(list.get(i).navLabel.equals("目錄") || list.get(i).navLabel.equals("Index"))
                {
                    isDirectory = true;
                    break;
                }
                break;
            }
        }
        return isDirectory;
    }
    protected void checkIsShowEditTips()
    {
        // Tips are shown unless the book record already carries the warning flag.
        mIsShowEditTips = !mBookInfo.getIsWarning();
    }
    
    protected void updateIsShowEditTips(boolean isShow)
    {
        String userId = SystemManager.getInstance().getCurrentUser();
        BookDBManager.getInst().updateBookDownloadedIsWarning(userId, bookId, isShow);
    }
    protected synchronized void showBookInfoEditTips()
    {    	
        // Import books only, and once: the flag is cleared and the dialog field stays set after
        // the dialog is shown. The posted runnable checks the dialog again.
        if ( isImportBook && mIsShowEditTips && mEditTipsDialog == null ) 
        {
            mHandler.post(new Runnable()
            {
                
                @Override
                public void run()
                {
                    if(mEditTipsDialog == null)
                    {
                        // Opens the quick menu at the book-info page behind the dialog.
                        showQuickMenu(true);
                        
                        mEditTipsDialog = new CustomAlertDialogBuilder(EPubReaderActivity.this, R.style.ShelfBookInfoDialog, getString(R.string.book_info_edit_tips_msg), 
                                getString(R.string.book_info_edit_tips_write_later), 
                                getString(R.string.book_info_edit_tips_write_now),
                                new CustomAlertDialogBuilder.CustomAlertDialogListener()
                        {
                            
                            @Override
                            public void onLeftBtnOnClick()
                            {
                                // Either button saves the warning flag, except for a book never
                                // opened before. "Later" also closes the quick menu opened behind
                                // the dialog.
                                if(!mIsNeverOpen)
                                {
                                    updateIsShowEditTips(true);
                                }
                                mEditTipsDialog.dismiss();
                                getSupportFragmentManager().popBackStack();
                                if ( mQuickMenuFragment != null )
                                {
                                	 mQuickMenuFragment.destroyLoader();
                                }
                                
                                mQuickMenuFragment = null;
                            }
                            
                            @Override
                            public void onRightBtnOnClick()
                            {
                                
                                if(!mIsNeverOpen)
                                {
                                    updateIsShowEditTips(true);
                                }
                                mEditTipsDialog.dismiss();
                            }
                        });
                        mEditTipsDialog.setCancelable(false);
                        mEditTipsDialog.show();
                        
                        mIsShowEditTips = false;
                    }
                }
            });
            
            

        }
    }
    
    private boolean getIsVipShelf()
    {
        boolean isVipView = false;
        if(mIsClassicalDocument)
        {
            // VIP shelf means a classical document opened from shelf type 2.
            if(mBookLogShelfType == 2)
               isVipView = true;
        }
        return isVipView;
    }
    private boolean checkBookFolderExists()
    {
        // A missing META-INF folder means the extracted book is unusable, and initReader shows the
        // not-found dialog instead.
        File file = new File(mWorkingDirectory + "/META-INF/");
        return file.exists();
    }
    
    private void openBookFolderNotFoundDialog()
    {
        mHandler.post(new Runnable()
        {
            
            @Override
            public void run()
            {
                String userId = SystemManager.getInstance().getCurrentUser();
                // Not-found dialog with chapter "-1".
                BookLogic.getInstance().openBookNotFoundDialog(EPubReaderActivity.this, userId, bookId, "-1", isImportBook, false);
            }
        });

    }
      
    private void openBookErrorMsg()
    {
        mHandler.post(new Runnable()
        {
            
            @Override
            public void run()
            {
                String mUserId = SystemManager.getInstance().getCurrentUser();
                // Reports the current chapter with the generic book error type;
                // openBookChapterError uses the chapter error type.
                BookLogic.getInstance().openBookErrorDialog(EPubReaderActivity.this, mUserId, bookId, String.valueOf(mNowChapter), mFormat, BookLogic.BookErrorType.BookError);
            }
        });
        
    }
    
    private void openBookChapterError()
    {
        mHandler.post(new Runnable()
        {
            
            @Override
            public void run()
            {
                
                String mUserId = SystemManager.getInstance().getCurrentUser();
                BookLogic.getInstance().openBookErrorDialog(EPubReaderActivity.this, mUserId, bookId, String.valueOf(mNowChapter), mFormat, BookLogic.BookErrorType.ChapterError);
            }
        });
    }

    public void showUnLoginToast()
    {
        showToastMsg(getString(R.string.slide_menu_plz_login));
    }
    /**
     * Cancels the previous toast so a new message replaces it. The work is posted to the handler,
     * so any thread can call this.
     */
    public void showToastMsg(String msg)
    {
        final String temp=msg;
        mHandler.post(new Runnable()
        {

            @Override
            public void run()
            {
                if(mToast != null)
                {
                    mToast.cancel();
                }
                mToast = Toast.makeText(EPubReaderActivity.this, temp,Toast.LENGTH_SHORT);
                mToast.show();
            }
        });

    }

}
