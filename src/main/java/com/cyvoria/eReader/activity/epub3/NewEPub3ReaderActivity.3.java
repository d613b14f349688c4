package com.cyvoria.eReader.activity.epub3;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PersistableBundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.activity.OnBackPressedCallback;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;

import com.cyvoria.eReader.BaseReaderActivity;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.book.data.BookInfo;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.data.SummaryData;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.util.KBFacebookSDK;
import com.cyvoria.eReader.view.ReaderToolViewV6;
import com.cyvoria.eReader.viewer.epub3.EPub3ZoomViewer;
import com.cyvoria.eReader.viewer.newepub3.NewEPub3RenderView;
import com.cyvoria.eReader.viewer.newepub3.ThumbnailGenerator;
import com.cyvoria.eReader.viewer.ppdf.PDFViewPager;
import com.cyvoria.eReader.viewer.ppdf.ReaderLoadingView;
import com.cyvoria.eReader.viewer.view.ImageViewerActionBar;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class NewEPub3ReaderActivity extends BaseReaderActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    
    protected BookInfo mBookInfo;
    
    protected PDFViewPager mPreviewPager;
    
    protected HashMap<String, BookInfo> mMultipleBookInfo;
    
    protected HashMap<Integer, String> mMultipleBookFromat;
    
    protected NewEPub3RenderView mRenderView;
    
    protected ThumbnailGenerator mThumbnailGenerator;
    
    protected ReaderToolViewV6 mToolView;
    
    protected FrameLayout popLayout;
    
    // Images action view
    protected ImageViewerActionBar mGalleryView;
    
    protected String mAppName, mUserID, mBookName, mChapter, mIsbn, mCollectedPath;
    
    protected String mSubscribeName; // 收藏夹区分相同isbn下的不同订阅期刊
    
    // 是否為月刊
    protected boolean mIsMonthly, mIsEDMBook, mIsImportBook, mIsRecommendBook, mIsRecommendBookHaveReadLimit,
            mIsSingleChapter, mIsCollected, mIsLandscape, mIsBookLife;
    
    // 书籍的书架分类
    protected int mBookLogShelfType;
    
    // 书籍订购类型
    protected int mOrderType;
    
    private boolean mIsStartInitReader = false;
    
    private boolean enableTurnByClick;
    
    private RelativeLayout rlContentsLayout, markLayout, mClickTurnPageModRl;
    
    // Handler
    protected Handler mHandler;
    
    // Zoom viewer
    protected EPub3ZoomViewer zoomViewer;
    
    private List<SummaryData> mSummaryData;
    
    protected int mPageNo;
    
    protected String mBookID, mPackageId;
    
    private ExecutorService loadPageExecutor;
    
    private LinkedBlockingQueue<Runnable> loadPageQueue;
    
    // 螢幕資料   
    private int mDeviceWidth = 0, mDeviceHeight = 0;
    
    private boolean is_two_page_mode = false;

    private boolean is_portrait_mode = true;
    
    protected long startTime = 0;
    
    // 書籍詳細分享文字
    protected String articleTitle, articlePic;
    
    private ReaderToolViewV6.ReaderToolViewListener mReaderToolListener;
    
    private ReaderToolViewV6.ReaderToolViewDataProcessListener mReaderToolDataListener;
    
    private BroadcastReceiver mNotificationReceiver;
    
    // 500毫秒內的連續點擊不予處理
    private boolean allowClick() {
        long now = SystemClock.elapsedRealtime();
        // The check runs before startTime is updated, so a rejected tap does not extend the
        // window; only the taps that pass reset it.
        if (now - startTime < 500L) {
            return false;
        }
        // startTime starts at 0, so the first tap after boot time exceeds 500 ms always passes.
        startTime = now;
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

        OnBackPressedCallback callback=new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                onBackPress();
            }
        };

        this.getOnBackPressedDispatcher().addCallback(this,callback);
        WindowCompat.setDecorFitsSystemWindows(getWindow(),true);


        // set screen brightness
        int currentBrightness = UserPreferencesManager.getInstance().getPrefScreenBrightness();
        // A negative stored brightness means no user choice yet. The system value is read once,
        // saved, and then reused on later opens.
        if (currentBrightness < 0) {
            try {
                currentBrightness = Settings.System.getInt(getContentResolver(),
                        Settings.System.SCREEN_BRIGHTNESS);
                UserPreferencesManager.getInstance().setPrefScreenBrightness(currentBrightness);
            } catch (Exception Ex_1) {
                // 無法取得系統亮度時，將亮度設定為200，再除以255作亮度調整
                currentBrightness = 200;
                UserPreferencesManager.getInstance().setPrefScreenBrightness(currentBrightness);
            } finally {
                // 設定螢幕亮度
                WindowManager.LayoutParams params = this.getWindow().getAttributes();
                // The window brightness takes a 0 to 1 fraction, while the stored value is on the
                // 0 to 255 scale, so 200 becomes about 0.78.
                params.screenBrightness = (currentBrightness) / 255f;
                this.getWindow().setAttributes(params);
            }
        
        } else {
            // 設定螢幕亮度
            WindowManager.LayoutParams params = this.getWindow().getAttributes();
            params.screenBrightness = (currentBrightness) / 255f;
            this.getWindow().setAttributes(params);
        }
        
        // 移除既有的Fragment
        FragmentManager fm = getSupportFragmentManager();
        List<Fragment> fList = fm.getFragments();
        FragmentTransaction transaction = fm.beginTransaction();
        // The fragment manager may hold fragments restored from an earlier instance. Removing them
        // synchronously before setContentView keeps stale fragments from attaching to the new
        // layout.
        if(!fList.isEmpty()) {
            for (Fragment f : fList) {
                transaction.detach(f);
                transaction.remove(f);
            }
        }
        // The state-loss variant is used because this runs inside onCreate, where a restored state
        // may already be saved; the commit must finish now so later view setup sees no old
        // fragments.
        transaction.commitNowAllowingStateLoss();
        
        // 螢幕截圖防護
        if (!UserPreferencesManager.getInstance().getPrefScreenCaptureFunOnOff()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }
        
        is_two_page_mode = false;
        // Orientation value 1 is Configuration.ORIENTATION_PORTRAIT; anything else, including
        // landscape, counts as not portrait.
        is_portrait_mode = getResources().getConfiguration().orientation == 1;
        
        PersonalLogic.getInstance().updateReaderOnOffStatus(true);
        
        // Init Facebook SDK
        KBFacebookSDK.getInstance().init(this);
        
        setReaderOpenedType("1");
        
        mUserID = SystemManager.getInstance().getCurrentUser();
        
        Intent intent = getIntent();
        
        // finish() does not stop this method. The code below still runs with mBookID and the other
        // extras unset, so later steps must cope with null values.
        if (intent == null || intent.getExtras() == null) {
            finish();
        } else {
            
            Bundle extras = intent.getExtras();

            mIsLandscape = extras.getBoolean("bookIsLandscape");
            mIsBookLife = extras.getBoolean("isBookLife");

            mBookID = extras.getString("bookid");
            mChapter = extras.getString("chapter");
            mPageNo = extras.getInt("pageNo");
            mIsEDMBook = extras.getBoolean("isEDM", false);
            mIsImportBook = extras.getBoolean("isImportBook", false);
            mBookLogShelfType = extras.getInt("BookLogShelfType", 0);
            mIsRecommendBook = extras.getBoolean("isRecommenBook", false);
            mIsSingleChapter = extras.getBoolean("isSingleChapter",false);
            
            mIsCollected = extras.getBoolean("isCollected", false);
            mCollectedPath = extras.getString("collectedPath");
            mPackageId = extras.getString("package", "");
            
            // 分享資料
            articlePic = extras.getString("collect_article_pic");
            articleTitle = extras.getString("collect_artile_title");
            
        }
        
        setContentView(R.layout.reader_epub3_activity_layout);
        // Decor fitting is on, and the root view is padded by the system bar insets so content is
        // not drawn under the status or navigation bar. The insets are returned unconsumed so
        // child views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.epub3_root_layout), (v, windowInsets) -> {
            Insets innsets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(0, innsets.top, 0, innsets.bottom);
            return windowInsets;
        });
        
        if (mIsLandscape) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        
        initView();
        
        initHandler();
        
        initDeviceSize();
        
        initReaderLoadingView();

        initStreaming();

        showLoadingView();
        
        UserPreferencesManager.getInstance().setReaderIsOpen(mBookID);
        
        mAppName = getString(R.string.app_name_hami);
        
        // Control background music control with UI
        IntentFilter musicControlFilter = new IntentFilter();
        musicControlFilter.addAction("action_play");
        musicControlFilter.addAction("action_pause");

        // From this API level the receiver must declare whether it is exported. It is registered
        // as not exported, so only this app's own broadcasts for play and pause reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            registerReceiver(mNotificationReceiver, musicControlFilter, RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mNotificationReceiver, musicControlFilter);
        }

    }
    
    private void loadNotificationLargeIcon() {
        String imageUri = null;
        if(mBookInfo != null){
            // Cover sources are tried from largest to smallest, and the first non-null one is
            // used. If the book info or all covers are missing, no icon download starts.
            if(mBookInfo.getBigPic() != null){
                imageUri = mBookInfo.getBigPic();
            }else if(mBookInfo.getBook_cover_giant() != null){
                imageUri = mBookInfo.getBook_cover_giant();
            }else if(mBookInfo.getBook_cover_huge() != null){
                imageUri = mBookInfo.getBook_cover_huge();
            }else if(mBookInfo.getBook_cover_large() != null){
                imageUri = mBookInfo.getBook_cover_large();
            }else if(mBookInfo.getBook_cover() != null){
                imageUri = mBookInfo.getBook_cover();
            }
        }
        if(imageUri != null){
            new DownloadImageTask(NewEPub3ReaderActivity.this).execute(imageUri);
        }
    }
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        
        if (hasFocus) {
            if (!mIsStartInitReader) {
                
                // Initialization waits for the first window focus plus 800 ms, so the window is
                // laid out before reading starts. mIsStartInitReader is not set here, so any later
                // regain of focus while it is still false posts init() again.
                mHandler.postDelayed(new Runnable() {
                    
                    @Override
                    public void run() {
                        init();
                        loadNotificationLargeIcon();
                    }
                }, 800);
            }
        }
    }
    
    /**
     * Synchronized because it can be posted more than once from focus changes. The calls still run
     * again each time, so the data, executors and title bar are rebuilt on every call.
     */
    protected synchronized void init() {
        
        initData();
        
        initTitleBar();

        initAudioPlayer();

        // A reader opens only when the metadata is ready. Otherwise the loading view stays up
        // while all pages download.
        if (checkIsMetaReady()) {
            initReader();
        } else {
            setLoadingViewStatus(ReaderLoadingView.ReaderLoadingViewStatus.DISPLAY_LOADING);
            startDownloadAllPage();
        }
    }

    // 初始化元件
    private void initView() {
        
        rlContentsLayout = (RelativeLayout) findViewById(R.id.rl_epub3_contents_layout);
        popLayout = (FrameLayout) findViewById(R.id.popLayout);
        
        mPreviewPager = findViewById(R.id.epub3_previewPager);
        mRenderView = (NewEPub3RenderView) findViewById(R.id.epub3_render_layout);
        markLayout = (RelativeLayout) findViewById(R.id.mark_layout);
        mThumbnailGenerator = findViewById(R.id.new_epub3_thumbnail_generator_layout);
        mGalleryView = (ImageViewerActionBar) findViewById(R.id.epub3_book_actionbarex);
        
        // 是否開啟點擊翻頁
        enableTurnByClick = UserPreferencesManager.getInstance().getPrefPageMethodByClick();
        mClickTurnPageModRl = findViewById(R.id.rl_click_turn_page_mod);
        mClickTurnPageModRl.setVisibility(View.GONE);
        
        mPreviewPager.setOnClickListener(v -> {
            
            removeTurePageTips();
            
            // The view tag marks the tapped area. Any tag other than "LEFT" or "RIGHT", including
            // null, is treated as a middle tap.
            String area = (String) v.getTag();
            String clickArea;

            if ("LEFT".equals(area)) {
                clickArea = "left";
            } else if ("RIGHT".equals(area)) {
                clickArea = "right";
            } else {
                clickArea = "middle";
            }

            // Taps are ignored while the image gallery bar is visible. The work is posted to the
            // handler so it runs after the current click dispatch.
            if (mGalleryView.getVisibility() == View.GONE) {
                mHandler.post(() -> {
                    // An open toolbar is always closed first, so a side tap never turns the page
                    // while the tools are shown.
                    if (mToolView != null && mToolView.isShown()) {
                        toggleHeaderBar();
                    } else {
                        if (enableTurnByClick && !clickArea.equalsIgnoreCase("middle")) {
                            if (clickArea.equalsIgnoreCase("left")) {
                                turnLeftPage();
                            } else {
                                turnRightPage();
                            }
                        } else {
                            // 點中間或是翻頁功能關閉，彈出工具列
                            toggleHeaderBar();
                        }
                    }
                });
            }
        });
        
    }
    
    private void initTitleBar() {
        
        mToolView = findViewById(R.id.reader_tool_view);
         mToolView.init(2, mReaderToolListener,mReaderToolDataListener);
        initMultipleFormatData();
        refreshFormatTool();
        
    }
    
    private void initDeviceSize() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        // Sizes are stored in density-independent units, not pixels. For example, 1080 px at
        // density 3.0 gives 360.
        mDeviceWidth = (int) (width / dm.density);
        mDeviceHeight = (int) (height / dm.density);
        
        initEPub3ZoomViewer(dm.density, 2.5f);
    }
    
    private void initEPub3ZoomViewer(float density, float maxViewScale) {
        
        try {
            zoomViewer = new EPub3ZoomViewer(NewEPub3ReaderActivity.this, density, maxViewScale);
        } catch (Exception e) {
            e.printStackTrace();
        }
        
    }
    
    private void initData() {
        
        // init book info
        mBookInfo = BookLogic.getInstance().getBookInfo(mUserID, mBookID);
        
        if (mBookInfo != null) {
            
            // 订购类型：1：月刊
            mIsMonthly = mBookInfo.getOrderType() == 1;

            mBookName = mBookInfo.getBook_name();

            mIsbn = mBookInfo.getBook_ISBN();
            mOrderType = mBookInfo.getOrderType();
            mSubscribeName = mBookInfo.getBook_ISBNName();
            // An empty subscription name falls back to the book name so that collections always
            // have a label. When there is no book info, mBookName may still be null here.
            if (mSubscribeName == null || mSubscribeName.equals("")) {
                mSubscribeName = mBookName;
            }

            // 缺少類別訊息時重新同步書籍資料
            if (mBookInfo.getBook_category() == null) {

                SyncDataLogic.getInstance().syncBookInfo(mBookID);
            }
        } else {
            mSubscribeName = mBookName;
        }

        // 检查是否是试阅书
        if (mIsRecommendBook) {
            ArrayList<Integer> unAvailablePages = getTrialReadPageList(mBookID);
            // Only a trial book that actually has restricted pages is treated as read-limited; a
            // trial book with an empty list reads without limits.
            if (unAvailablePages != null && unAvailablePages.size() > 0) {
                mIsRecommendBookHaveReadLimit = mIsRecommendBook;
            }
        }
        
        // 宣告一個LinkedBlockingQueue
        loadPageQueue = new LinkedBlockingQueue<>();
        // 初始化ThreadPoolExecutor實例，在構造方法中設定初始值
        loadPageExecutor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, loadPageQueue);
        
        if (mBookInfo != null && mBookInfo.getSummary_flag() == 1) {
            // The summary is fetched off the main thread. shutdown() lets the submitted task
            // finish and then frees the thread. mSummaryData stays null until that task completes.
            ExecutorService singleThreadExecutor = Executors.newSingleThreadExecutor();
            singleThreadExecutor.submit(() -> {
                mSummaryData = SyncDataLogic.getInstance().getSummary(mUserID, mBookID);
            });
            singleThreadExecutor.shutdown();
        }
    }
    
    // Multiple Format Data Init
    private void initMultipleFormatData() {
        
        // Format switching is not offered for single chapters, imported books or trial books, and
        // not when book info is missing. In those cases the format maps stay null and the format
        // tool is hidden.
        if (mBookInfo == null || mIsSingleChapter || mIsImportBook || mIsRecommendBook) {
            return;
        }
        
        List<BookInfo> bookinfoList = BookLogic.getInstance().getMultipleFormatBookList(
                SystemManager.getInstance().getCurrentUser(), mBookInfo.getBook_ISBN(), mBookInfo.getBookVersion());
        
        // Each format key holds one book id. If two books share a format, the later one in the
        // list replaces the earlier one in mMultipleBookFromat, though both stay in
        // mMultipleBookInfo.
        if (bookinfoList.size() > 1) {
            mMultipleBookInfo = new HashMap<>();
            mMultipleBookFromat = new HashMap<>();
            
            for (BookInfo book : bookinfoList) {
                String bookid = (String) book.getBook_id();
                
                // 6:多媒體 5:EPUB 0:圖檔
                if (book.isMultiMedia()) {
                    mMultipleBookFromat.put(6, bookid);
                } else if (book.getFormat() == 5) {
                    mMultipleBookFromat.put(5, bookid);
                } else {
                    mMultipleBookFromat.put(0, bookid);
                }
                
                mMultipleBookInfo.put(bookid, book);
                
            }
            
        }

    }

    // 檢查工具面板格式選取項目
    private void refreshFormatTool() {
        
        if (mToolView != null) {
            
            // The tool needs at least two books. A map of size 1 or smaller means there is nothing
            // to switch to.
            if (mMultipleBookInfo == null || mMultipleBookFromat == null || mMultipleBookInfo.size() <= 1) {
                mToolView.setFormatTool(false, false, false, false);
            } else {
                
                boolean epubExist = mMultipleBookFromat.containsKey(5);
                boolean imageExist = mMultipleBookFromat.containsKey(0);
                boolean multiMediaExist = mMultipleBookFromat.containsKey(6);

                // 下載狀態 7 為已下載
                BookInfo epubBook = epubExist ? mMultipleBookInfo.get(mMultipleBookFromat
                        .get(5)) : null;
                boolean epubIsDownload = epubBook != null && epubBook.getDownloadState() == 7;
                
                BookInfo imageBook = imageExist ? mMultipleBookInfo.get(mMultipleBookFromat
                        .get(0)) : null;
                boolean imageIsDownload = imageBook != null && imageBook.getDownloadState() == 7;
                
                BookInfo multiMediaBook = multiMediaExist ? mMultipleBookInfo.get(mMultipleBookFromat
                        .get(6)) : null;
                boolean multiMediaIsDownload = multiMediaBook != null && multiMediaBook.getDownloadState() == 7;
                
                mToolView.setFormatTool(true, epubExist, imageExist, multiMediaExist);
                mToolView.refreshFormatTool(epubIsDownload, imageIsDownload, multiMediaIsDownload);
            }
            
        }

    }

    private BookInfo getMultipleBookInfoByBookId(String bookid) {
        // This returns null both when the maps are uninitialized and when the id is unknown.
        return mMultipleBookInfo != null && mMultipleBookInfo.containsKey(bookid) ? mMultipleBookInfo.get(bookid)
                : null;
    }
    
    private String getSizeString(String size) {
        // 以 1024*1024 代替 1000*1000(規格, bytes 與 bit)
        final float MB = 1024 * 1024;
        try {
            float fileFloat = Float.parseFloat(size);
            float fileMB = fileFloat / MB;
            
            if (fileMB < 1) {
                // Whole kilobytes only: the long division drops the remainder before the float
                // cast, so "1536" gives "1.0KB". A non-integer size under 1 MB throws here and
                // falls through to "0.0KB".
                return (float) (Long.parseLong(size) / 1024) + "KB";
            } else {
                String str = "" + fileMB;
                int index = str.indexOf(".");
                // Keeps one digit after the point by slicing the float text, so 1572864 bytes
                // gives "1.5MB". This assumes the float text has a '.'; an exponent form such as
                // "1.0E7" would be cut to "1.0MB".
                return str.substring(0, index) + str.substring(index, index + 2) + "MB";
            }
            
        } catch (Exception e) {
            // Any text that will not parse, including null or empty, is shown as zero kilobytes
            // rather than failing the caller.
            return "0.0KB";
        }
        
    }

}
