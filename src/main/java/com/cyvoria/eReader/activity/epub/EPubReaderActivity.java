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

public class EPubReaderActivity extends BaseReaderActivity implements OnFragmentAction {
    
    private static final String LOGTAG = EPubReaderActivity.class.getSimpleName();
    
    private ResultCodeReciver rcr;
    /**
     * mWidth and mHeight are static, so their values are shared by every instance of this activity
     * and outlive any single one.
     */
    private static int mWidth = 0;
    private static int mHeight = 0;
    private int mDeviceWidth = 0;
    private float mDeviceDensity = 0;
    boolean isSettingNow = false;
    private float density = 0;
  
    /**
     * Chapters are counted starting at 1, while the page index starts at 0.
     */
    private int mNowChapter = 1;
    private int mTotalPage = 0;
    private int mNowPage = 0;
    private double mPagePercent = 0;
    private boolean firstOpen = false;
    private boolean isOnCreate = false;
    
    // change color
    public static final String DAY_BACKCOLOR = "#F4F4F4";
    public static final String DAY_FONTCOLOR = "#000000";
    public static final String NIGHT_BACKCOLOR = "#252525";
    public static final String NIGHT_FONTCOLOR = "#9FB2B6";
   

    // flag
    private boolean isShowAlert = false;
    
    protected int mRecordChapter;
    protected double mRecordPercent;
 
    /**
     * Result codes for the list screens, such as the directory, comments, bookmarks, PDF menu and
     * highlights. The LISTRESULT_GET* strings are the extra keys read back from their results.
     */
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
    /**
     * This key has the same value, "bookid", as EXTRAS_BOOKID_STRING, so both constants address
     * the same extra.
     */
    public static final String LISTRESULT_SETTING_GETBOOKID = "bookid";
    public static final String ADD_CONTENT_TAG = "quick_tool_frame";
    private static final String EXTRAS_PAGENO = "pageNo";
    /**
     * The string "chapter" is also used by LISTRESULT_GETCHAPTER, so a chapter extra means the
     * same key in a launch intent and in a list result.
     */
    private static final String EXTRAS_CHAPTER_INT = "chapter";
    private static final String EXTRAS_BOOK_IS_ARTICLE = "isClassical";
    
	private static final String EXTRAS_BOOK_IS_CATALOG = "isCatalog";
	private static final String EXTRAS_BOOK_IS_RECOMMEND = "isRecommenBook";
	private static final String EXTRAS_BOOK_SHELF_TYPE = "BookLogShelfType";

    
    protected BookReadFinishView mBookFinishView;
    protected ArticleReadFinishView mFinishView;
    
    
    private String mWorkingDirectory;
    
    /**
     * These message codes are used by the activity's Handler and must stay distinct from one
     * another. Value 3 is not assigned, and SHOW_DRAWLINE_VIEW takes 5 further down.
     */
    private static final int ONCREATE_MESSAGE = 0;
    private static final int ERROR_MESSAGE = 1;
    private static final int ONCHANGE_CHAPTER = 2;
    private static final int CHECK_DRAWLINE_TAG = 4;
    private static final int RE_QUERY_DRAWLINE_TAG = 6;
    private static final int SET_DOWNLOAD_PROGESS = 7;
    private int mChapterPageHit;      
    
    private LayoutInflater mInflater;
    private View mReaderAlertView;
    private View mTurnPageAlertView;
    
    
    private LinearLayout mLayoutSeek;
    private SeekBar mSeek;
    private TextView mChapterTextView;
    private TextView mPageTextView;
    
    
    private int mReadChapter;
    private String mStartReadTime;
    private String mReadChapterTime;
    
    
    // 選單相關
    protected ScrollToolView scrollToolView;
    private boolean isInitReader = false;
    private boolean isInitReaderFinish = false;
    private int isWaitChangeChapter = 0;

    boolean mIsCatalog = false;
    boolean mIsClassicalDocument = false;
    // 書籤相關
    
    private ImageButton bookMarkImg;
    
    // 螢光筆相關
    
    private ImageButton bookDrawLineImg;
    Map<String, ImageView> mDrawLineNotViewMap = new HashMap<String, ImageView>(); 
    private List<ImageView> mDrawLineImgViewList = new ArrayList<ImageView>();

    private boolean mIsVertical = false;
    
    protected FrameLayout popLayout;

    private boolean isInitChapter = true; 

	protected boolean isMetaReady;
   

	private Handler mHandler;
	
	private NewEPubStructure mEpub;
	private EPub3Structure mEpub3;
    
    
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
    private long orderTicket;
    private long deleteTicket;
    
    protected DownloadLogic.DownloadingListener streamingListener;
    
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
	private boolean isRestoringDLing = false;
	private int mRestoringDLCount = 0;        
	    
	ReaderQuickMenuFragment mQuickMenuFragment;
	private int mInsertDLCount = 0;
	private int mDownloadingProgress = 0;
	/**
	 * This code is declared apart from the others but shares the same Handler code space, so it
	 * must not reuse 0, 1, 2, 4, 6 or 7.
	 */
	private static final int SHOW_DRAWLINE_VIEW = 5;

	private boolean mIsNeverOpen = false;
    
    
	protected UnLoginView mUnLoginView;
	protected UnRentView mUnRentView;
	 protected String mChapter;
	
	 
	private boolean mIsShowEditTips = false;
	private BookInfo mBookInfo;
    protected String mPackageId;
    
    private int[] mConcealChapter;
    
    
    
    protected int mFormat;
    protected double mPercent;
	
	
	 private BroadcastReceiver deleteReceiver = new BroadcastReceiver() {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both the event and the ticket are read from the intent extras. An intent without
            // extras would throw here before the ticket check runs.
            RequestEvent.DeleteOrderBookNotification event = (RequestEvent.DeleteOrderBookNotification) intent.getExtras().getSerializable("event");
            long ticket = intent.getExtras().getLong("ticket");
            
            /**
             * 不處理別的事件
             */
            if (deleteTicket != ticket) return;
            
            // The switch runs on an enum, so a null event throws a NullPointerException before any
            // case is reached.
            switch (event) {
            case SUCCEED:
                // The toast text embeds bookName as it stands. If bookName has not been set yet,
                // the string shows "null" between the quotes.
                String text = "已將\""+bookName+"\"取消追蹤";
                showToastMsg(text);
                // After a successful cancel, the follow state is checked again so the UI matches
                // what the server now reports.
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
     * Receives the broadcast for an add-follow request. This mirrors deleteReceiver, but it checks
     * against orderTicket and reports failure through showOrderBookOrderFail.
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
                // After following, the state is refreshed the same way as after a cancel, so the
                // follow control always reflects the latest server answer.
                checkOrderBook();
                break;
                
            case ERROR:
                showOrderBookOrderFail();
                break;
                
            default : break;
            }
        };
    };

}
