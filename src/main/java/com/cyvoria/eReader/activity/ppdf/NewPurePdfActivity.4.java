package com.cyvoria.eReader.activity.ppdf;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.cyvoria.eReader.BaseReaderActivity;
import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.OnFragmentAction;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.book.data.BookInfo;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.DownloadLogic;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.db.book.data.BookSetting;
import com.cyvoria.eReader.downloader.streaming.DownloadTaskProgressEvent;
import com.cyvoria.eReader.fragment.OperationTipsFragment;
import com.cyvoria.eReader.manager.BookManager;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.server.data.ServerChapter;
import com.cyvoria.eReader.server.data.ServerRecommendArticles;
import com.cyvoria.eReader.util.LogUtil;
import com.cyvoria.eReader.util.cypto.ContentProtecter;
import com.cyvoria.eReader.util.events.RequestEvent.RequestBusEvent;
import com.cyvoria.eReader.view.PdfPaintBarView;
import com.cyvoria.eReader.view.crop.CropImageView;
import com.cyvoria.eReader.view.draw.DrawViewEx;
import com.cyvoria.eReader.viewer.ppdf.PDFViewPager;
import com.cyvoria.eReader.viewer.ppdf.PDFViewer;
import com.cyvoria.eReader.viewer.ppdf.PdfExtendLayout;
import com.cyvoria.eReader.viewer.ppdf.ReaderLoadingView;
import com.cyvoria.eReader.viewer.purepdf.PurePdfContentProtector;
import com.cyvoria.eReader.viewer.view.ChapterGalleryAdapter;
import com.cyvoria.eReader.viewer.view.ImageViewerActionBar;
import com.cyvoria.eReader.widget.CommentLabelBar;
import java.io.File;
import java.util.HashMap;
import java.util.List;

import me.grantland.widget.AutofitTextView;

public class NewPurePdfActivity extends BaseReaderActivity
        implements DownloadLogic.DownloadingListener, LoaderManager.LoaderCallbacks<Cursor>, OnFragmentAction  {

    public static final String TAG = NewPurePdfActivity.class.getSimpleName();

    public interface BookDownloadStateListener {
        void onBookDownloadFinish();
    }

    protected FrameLayout popLayout;
    private FrameLayout mainContainer;
    protected ImageView displayImgV;
    protected PDFViewPager mPreviewPager;
    protected PdfExtendLayout pdf_extend_layout;
    protected ImageViewerActionBar galleryBar;
    protected ImageView mBookmark_r_ImgV;
    protected ImageView mBookmark_l_ImgV;
    protected FrameLayout changePageAlertLayout;
    protected FrameLayout readerAlertLayout;
    private AutofitTextView mWatermark; // 水印文字

    protected DrawViewEx drawViewEx;
    protected PdfPaintBarView drawToolLayout;
    protected ReaderLoadingView progressView;
    private CropImageView cutView;
    protected CommentLabelBar commentLabelBar;

    protected String userID;
    protected String bookID;
    protected int bookLogShelfType;
    protected String articleId;
    protected int articleType;
    protected int tmpPageNo; // 跳转页面
    protected String workingDirectory;
    private boolean is_two_page_mode;
    private boolean is_portrait_mode;
    protected int currentPage = 0;
    protected int lastReadingPage = 0;
    protected List<String> mPreviewList;
    protected String bookFilePath;
    protected PDFViewer pdfViewer;
    private int progressLimit;
    protected boolean isRightDirection;
    protected boolean isMetaReady;
    protected DownloadLogic.DownloadErrorType errorType;
    protected boolean isImportBook; //是否導入書籍
    protected boolean isSingleChapter;
    protected boolean isChangeChapter;
    protected boolean isRecommend; // 相關推薦
    protected boolean isCatalog; // 目錄
    protected boolean isEDM;
    protected String articlePic;
    protected String articleTitle;
    protected RelativeLayout cropLayout;
    protected RelativeLayout cutMarkLayout;
    protected String articleChapter;
    protected String packageId;
    protected BookSetting settingData;
    protected Handler mHandler;
    protected HashMap<String, BookInfo> mMultipleBookInfo;
    private boolean mHasBeenDownloaded;
    private boolean isNeverOpen;
    private boolean isShowEditTips;
    // 目錄
    private List<ServerChapter> mServerChapter;
    private RelativeLayout mClickTurnPageModRl;
    private OperationTipsFragment mOperationTipsFragment;

    private boolean enableTurnByClick;

    protected BookInfo bookInfo;
    private long mStartReadTime;
    private BookDownloadStateListener mBookDownloadStateListener;


    private boolean isObfuscate = false;

    /**
     * The three loader IDs must match onCreateLoader: 10 is the chapter catalog, 0 is the scale
     * ratio lock, and 1005 is the download state. Loaders are restarted on the UI thread so this
     * can be called from any thread.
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
        // Only the catalog loader feeds the chapter adapter. Its cursor is released here so the
        // adapter does not keep a closed cursor.
        if (loader.getId() == 10) {
            ((ChapterGalleryAdapter)galleryBar.getChapterBrowser().getAdapter()).swapCursor(null);
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if (loader.getId() == 10) {
            ((ChapterGalleryAdapter)galleryBar.getChapterBrowser().getAdapter()).swapCursor(cursor);
            refreshGallery();
            // 獲取章節信息
            getChapterInfo(cursor);


        } else if (loader.getId() == 0) {
            // The scale settings are copied only when a row exists, so settingData keeps its
            // current values for a book with no saved scale.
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
            // The book info is synced on every update from the download-state loader, before the
            // cursor is checked.
            SyncDataLogic.getInstance().syncBookInfo(bookID, true);
            if (cursor!=null && cursor.moveToFirst()){
                if (cursor.getColumnIndex("downloadState")>-1){
                    // The book info is reloaded only when the cursor has a downloadState column.
                    // Otherwise the earlier bookInfo is tested below.
                    bookInfo = BookLogic.getInstance().getBookInfo(userID, bookID);
                }
            }

            // mHasBeenDownloaded makes the listener fire at most once, the first time a cursor
            // update finds the book downloaded.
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
        // A pageNo of 0 or less fails this test. For the current book, such an event then falls
        // through to nothing, because the else branch only handles other book IDs.
        if (this.bookID.equals(bookID) && pageNo>0) {
            checkMetaDownload();
            // The page numbers in these callbacks count from one, while currentPage counts from
            // zero. Only the download of the page on screen reloads the view and closes the
            // loading indicator.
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
        if (this.bookID.equals(bookID)) {
            // Before the metadata is ready, any error opens an error screen: a chapter error for
            // DOWNLOAD_ERROR and a loading error for anything else. After that, only an error on
            // the page being waited for redraws the page.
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
            // With no network, the current page is always redrawn with the stored error type, even
            // if it was already handled above.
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

    public void downloadProgressChanged(DownloadTaskProgressEvent event) {
        // The page number is read from event before the null check below. This line therefore
        // needs a non-null event, and the catch does not cover it.
        final int pageNo = event.getPageNo();
        int percentage = 0;
        try{

                if(event!=null  ) {
                    // Events for other books are dropped before any progress is worked out.
                    if (!bookID.equals(event.getBookId())) return;
                    if (!isMetaReady) {
                        if (pageNo == 0) {
                            // While the metadata is still loading, page 0 fills only the first 30%
                            // of the bar. For example, 50% of that download shows as 15.
                            percentage = (int) (event.getPercentage() * 0.3);
                        } else if (progressView!= null) {
                            // Once the bar has reached progressLimit, later page downloads before
                            // the metadata is ready are held at that limit instead of their own
                            // percentage.
                            if (progressView.getProgress() < progressLimit) {
                                percentage = (int) (event.getPercentage());
                            } else {
                                percentage = progressLimit;
                            }
                        }

                    } else {
                        // After the metadata is ready, only the page being waited for (currentPage
                        // + 1) moves the bar. Other pages leave percentage at 0, and that never
                        // lowers the bar.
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
                                    // The bar only grows. A smaller value from another event is
                                    // ignored, so the progress never jumps backwards.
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
        mWatermark.setText(SystemManager.getInstance().getCurrentUser());

        // 點擊翻頁設置
        enableTurnByClick = UserPreferencesManager.getInstance().getPrefPageMethodByClick();
        mClickTurnPageModRl = findViewById(R.id.rl_click_turn_page_mod);
        mClickTurnPageModRl.setVisibility(View.GONE);
        mPreviewPager.setOnClickListener(v->{
            String tag = (String) v.getTag();
            // The view tag decides the direction. Any tag other than "LEFT" or "RIGHT", including
            // null, counts as a tap in the middle.
            String forward = "LEFT".equals(tag) ? "left" : "RIGHT".equals(tag) ? "right" : "middle";
            onSingleTapEvent(true, forward);
        });
    }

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
                    // Single-chapter content is read from "collectedPath" and replaces any
                    // "workingDir" value. A null here also falls back to the extract directory
                    // below.
                    workingDirectory = b.getString("collectedPath");
                    tmpPageNo = b.getInt("pageNo", -1);
                }
                packageId = b.getString("package", "");
                int lastReadPage = BookLogic.getInstance().getLastReadPage(bookID);
                LogUtil.e("", "lastReadPage="+lastReadPage);
                // An imported book with no recorded reading position counts as opened for the
                // first time. This turns on the edit tips and starts reading at page 1.
                if(isImportBook && lastReadPage <=0) {
                    isNeverOpen = true;
                    isShowEditTips = true;
                    lastReadPage = 1;
                }
                // When the extras have no "pageNo", the stored last-read page is used instead. For
                // an import that was never opened, that stored value was forced to 1 just above.
                lastReadingPage = b.getInt("pageNo", lastReadPage);
                // A page number from the intent or from storage counts from one, but
                // lastReadingPage counts from zero. Math.max keeps a missing or non-positive page
                // at page 0, so -1 or 0 both become 0.
                lastReadingPage = Math.max(0, lastReadingPage-1);
                articleChapter = b.getString("chapter", "");
                isCatalog = b.getBoolean("isCatalog", false);
                isRecommend = b.getBoolean("isRecommenBook", false);
                isEDM = b.getBoolean("isEDM", false);
                if(workingDirectory == null) {
                    workingDirectory = BookManager.getInstance().getBookExtractDirPath(bookID, false);
                }
                // This runs after workingDirectory falls back to the extract path, so the file
                // check always has a directory to work with.
                checkFileIsExist();
                // The && binds tighter than ||. Single-chapter mode is kept only when either flag
                // comes with a non-empty chapter. Otherwise both flags are cleared and chapter
                // changing is allowed.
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

    protected void checkFileIsExist(){
        // 启动时查询数字书文件是否存在
        if (getIsVipShelf()){
            // Only VIP shelf books are checked here. If the file is missing, a whole book that is
            // marked downloaded has its download cancelled, and a single chapter shows a not-found
            // message.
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
        // The loop always runs once. It breaks on success and returns on an exception, which
        // leaves pdfViewer unassigned.
        do {
            try {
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
                                    // The reading start time is reset on every render, not only on
                                    // the first one.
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



    protected void renderCatchError(int pageNo, Object obj) {
        // Only an OutOfMemoryError shows a dialog, posted through mHandler. Other render errors
        // are ignored here.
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
                // A size change causes a relayout only when there was an earlier real size and the
                // metadata is loaded. The first layout, with an old size of zero, is skipped.
                if (xOld > 0 && yOld > 0 && isMetaReady) {
                    refreshBookExtendInfo();
                }
                Log(TAG, "xNew="+xNew+", yNew="+yNew+", xOld="+xOld+", yOld="+yOld);
            }
        });
    }

    private int getPagerSize() {
        // A null or empty list gives zero pages, so the padding arithmetic never runs on a size
        // below one.
        if (mPreviewList == null || mPreviewList.size() == 0) {
            return 0;
        }
        if (!is_portrait_mode && is_two_page_mode) {
            // 雙頁模式下頁數補齊為兩頁一組
            if (!isRecommend && !isSingleChapter) {
                // In two-page landscape mode, with no recommend or single-chapter view, the first
                // two entries stay as a group and the rest are padded to an even count. For
                // example, 7 entries give ceil(5/2)*2+2 = 8 slots and 8 entries give 8.
                return (int) (Math.ceil((mPreviewList.size() - 2) / 2.0) * 2.0) + 2;
            }
            // For recommended or single-chapter content, only the first entry stands alone and the
            // rest are padded to pairs. For example, 6 entries give ceil(5/2)*2+1 = 7 slots. A
            // single entry gives 1.
            return (int) (Math.ceil((mPreviewList.size() - 1) / 2.0) * 2.0) + 1;
        }
        return mPreviewList.size();
    }

}
