package com.cyvoria.eReader.activity.ppdf;
import android.app.Dialog;
import android.database.Cursor;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import androidx.loader.app.LoaderManager;

import com.cyvoria.eReader.BaseReaderActivity;
import com.cyvoria.eReader.OnFragmentAction;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.book.data.BookInfo;
import com.cyvoria.eReader.business.logic.BookImportLogic;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.DownloadLogic;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.data.SummaryData;
import com.cyvoria.eReader.db.book.data.BookSetting;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.util.cypto.ContentProtecter;
import com.cyvoria.eReader.view.CustomAlertDialogBuilder;
import com.cyvoria.eReader.viewer.ppdf.PDFViewPager;
import com.cyvoria.eReader.viewer.ppdf.PDFViewer;
import com.cyvoria.eReader.viewer.ppdf.PPdfGestureFilter;
import com.cyvoria.eReader.viewer.ppdf.PreviewSlidePageFragment;
import com.cyvoria.eReader.viewer.ppdf.PreviewSlidePagerAdapter;
import com.cyvoria.eReader.viewer.ppdf.ReaderLoadingView;
import com.cyvoria.eReader.viewer.purepdf.PPdfBook;
import com.cyvoria.eReader.viewer.purepdf.PurePdfContentProtector;
import java.io.File;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NewPurePdfActivity extends BaseReaderActivity implements
        DownloadLogic.DownloadingListener,
        LoaderManager.LoaderCallbacks<Cursor>, OnFragmentAction {

    public static final String TAG;

    protected String bookFilePath;
    protected String bookID;
    protected int pdfTotalPages;
    protected String workingDirectory;
    protected String userID;
    private String subscribeName;

    protected BookInfo bookInfo;
    protected BookSetting settingData;
    protected PDFViewer pdfViewer;
    protected PPdfBook pdfBook;
    protected PreviewSlidePagerAdapter mPreviewPagerAdapter;
    protected PDFViewPager mPreviewPager;
    protected ImageView previewImgV;
    protected PPdfGestureFilter gesture;
    protected boolean isOpenBookInit;

    protected boolean isRecommend;
    protected boolean isSingleChapter;
    protected boolean isImportBook;
    protected boolean isMetaReady;

    protected Dialog mLowMemoryDialog;
    protected Handler mHandler;

    protected int currentPage = 0;
    protected int prePage = -1;
    protected int currentIndex = 0;
    protected int preIndex = 0;

    private boolean is_two_page_mode;
    private boolean is_portrait_mode;
    protected boolean isRightDirection;
    private boolean mIsLastPage;

    private boolean isObfuscate = false;

    private List<SummaryData> mSummaryData;

    protected DownloadLogic.DownloadErrorType errorType;

    private boolean isShowEditTips;

    private void openLowMemoryErrorDialog() {

        // Synchronized together with the showing check, so two quick calls cannot open two
        // low-memory dialogs.
        synchronized (this) {

            if (mLowMemoryDialog != null && mLowMemoryDialog.isShowing()) {
                return;
            }

            mLowMemoryDialog = new CustomAlertDialogBuilder(this,
                    R.style.ShelfBookInfoDialog, getString(R.string.low_memory_msg),
                    "離開", new CustomAlertDialogBuilder.CustomAlertDialogListener()
                    {

                        public void onRightBtnOnClick()
                        {
                            // The reference is cleared before finishing, so the showing check does
                            // not see a dismissed dialog.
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

            // The dialog cannot be cancelled, so the only way out is a button, and both buttons
            // close the activity.
            mLowMemoryDialog.setCancelable(false);
            mLowMemoryDialog.show();
        }
    }

    public void checkMetaDownload() {

        if (!isMetaReady) {
            isMetaReady = DownloadLogic.getInstance().bookMetaIsFinish(bookID);

            // A single-chapter book is treated as ready whatever the meta download state is.
            if (isSingleChapter) {
                isMetaReady = true;
            }

            // Once isMetaReady is true, this method does nothing more than log, so the book is
            // opened at most once from here.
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
     * Synchronized, and guarded by isOpenBookInit, so a repeated call after success returns at
     * once.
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

        // If the PDF fails to open, the error dialog has already been shown by openPdf.
        // isOpenBookInit stays false, so a later call runs the whole setup again.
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

        this.subscribeName = this.bookInfo.getBook_ISBNName();

        // An empty ISBN name falls back to the book name.
        if (this.subscribeName == null || this.subscribeName.equals("")) {
            this.subscribeName = bookInfo.getBook_name();
        }

        this.settingData = new BookSetting(userID);
    }

    private void initSummary() {

        if (this.bookInfo != null && this.bookInfo.getSummary_flag() == 1) {
            // The summary is fetched on its own single-use thread. mSummaryData stays null until
            // that task finishes and may be read before then. shutdown lets the task finish and
            // frees the thread afterwards.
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

                // The password exceptions are recognised by the error message text. The stored
                // password is cleared so that a stale one is not tried again. The flag passed to
                // the dialog tells a wrong password apart from a missing one.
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

            // The page count is read only after a successful open, and chapter parsing relies on
            // it.
            pdfTotalPages = pdfViewer.getCountPages();

            if (!this.isImportBook) {
                // A chapter structure is parsed from the page count only if none is stored yet.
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

        if (this.isImportBook) {
            if (this.bookInfo != null) {
                // Only an imported book without a cover is parsed. This makes parsing and cover
                // setup happen once per book.
                if (this.bookInfo.getBook_cover() == null ||
                        "".equals(this.bookInfo.getBook_cover())) {

                    BookImportLogic.getInstance().
                            parsePdfChapter(this.userID, this.bookID, pdfTotalPages, true);

                    // The cover points at the first rendered page file, named with three digits.
                    // Page 0 gives "<workingDirectory>/000".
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


    protected void moveToPage(int page) {

        if (!isMetaReady) {
            return;
        }

        if (mPreviewPagerAdapter == null) {
            return;
        }

        // When the target is already the current page, no pager move is made. The readiness check
        // is posted to the handler instead, so the page still gets drawn or shows its loading
        // state.
        if (this.currentPage == page) {


            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    checkPageIsReady(currentPage);
                }
            });

        } else {

            int targetIndex = pdfBook.getPageIndex(page);

            // A page missing from the book has no index. The pager then jumps to the item at the
            // start of the reading order, which is the last item for right direction and item 0
            // otherwise.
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
                if (isRightDirection) {
                    if (targetIndex == 0) {
                        moveToIndex = 0;
                    } else {
                        // In right-direction two-page mode, page index 0 is alone in item 0 and
                        // later pages pair up. For example, indexes 1 and 2 both map to item
                        // (1+1)/2 = 1 or (2+1)/2 = 1, and index 3 maps to item 2.
                        moveToIndex = (targetIndex + 1) / 2;
                    }
                } else {
                    // In left-direction two-page mode the pager is stored in reverse, so the
                    // book's last page goes to the last item.
                    if (targetIndex == pdfBook.getTotalPageNum() - 1) {
                        moveToIndex = mPreviewPagerAdapter.getCount() - 1;
                    } else {
                        // This mirrors the right-direction pairing. For example, with 5 items and
                        // targetIndex 3, (3+1)/2 + 1 = 3, so the result is item 5 - 3 = 2.
                        moveToIndex = mPreviewPagerAdapter.getCount() - ((targetIndex + 1) / 2 + 1);
                    }
                }
            } else {
                if (!isRightDirection) {
                    // With one page per item, left direction reverses the order. With 10 items,
                    // page index 0 maps to item 9.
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

    protected void checkPageIsReady(int checkPage) {

        long checkTimeStart = System.currentTimeMillis();

        if (!isMetaReady) {
            return;
        }

        if (mPreviewPagerAdapter == null) {
            return;
        }

        closeBookExtendInfo();

        int checkPageIndex = pdfBook.getPageIndex(checkPage);

        int checkPagerIndex = checkPageIndex;

        if (!is_portrait_mode && is_two_page_mode) {
            if (isRightDirection) {
                // Recommended and single-chapter books pair pages starting at index 0, so indexes
                // 2 and 3 both map to item 1. Full books keep page 0 alone, as in moveToPage.
                if (this.isRecommend || isSingleChapter) {

                    // When a two-page book is opened at its last page, item 0 is used, since both
                    // pages share a single spread.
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

                    // The item is first worked out in forward order and then mirrored for left
                    // direction. For example, with 4 items, forward item 1 becomes 4 - 1 - 1 = 2.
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

        // The previous pager item is kept before currentIndex is overwritten, so the earlier
        // position stays available.
        preIndex = currentIndex;
        int checkIndex = checkPagerIndex;


        currentIndex = checkIndex;

        final PreviewSlidePageFragment fragment = (PreviewSlidePageFragment) mPreviewPagerAdapter.getItem(currentIndex);

        if (fragment != null) {

            // The end page only records the reading log, a chapter log of "-1" and a fit scale,
            // and then returns. No page bitmap is drawn for it.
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

            // This branch handles imported books whose page has no bitmap yet but is fully
            // downloaded. The page is rendered into the working directory while a transparent
            // loading view is shown.
            if (!fragment.isPageExist() && this.isImportBook && isDownloadFinish) {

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
                // the image view does not handle them itself.
                imageView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        gesture.onTouchEvent(event);
                        return true;
                    }
                });

                Log(TAG, "checkPageIsReady isPageExist 第" + (this.currentPage + 1) + "頁 init 時間 =" + (System.currentTimeMillis() - checkTimeStart));
                renderFinishPage(checkPage, imageView);
            } else {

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

                // A pending download error shows a timeout or failure state in place of the
                // spinner.
                if (this.errorType != null) {
                    mHandler.post(new Runnable() {

                        @Override
                        public void run() {

                            try {
                                ReaderLoadingView.ReaderLoadingViewStatus errorStatus = errorType == DownloadLogic.DownloadErrorType.DOWNLOAD_TIMEOUT ?
                                        ReaderLoadingView.ReaderLoadingViewStatus.DISPLAY_TIMED_OUT
                                        : ReaderLoadingView.ReaderLoadingViewStatus.DISPLAY_FAIL;

                                fragment.getLoadingView().setReaderLoadingBgStyle(ReaderLoadingView.ReaderLoadingViewBgStyle.TRANSPARENT);
                                fragment.getLoadingView().setReaderLoadingStatus(errorStatus);
                                fragment.showLoadingView(true);

                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // The error is cleared once it has been shown, so the next check shows
                            // the normal loading state unless a new error arrives.
                            errorType = null;
                        }
                    });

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

                                    // On retry the error is cleared right away, ahead of the
                                    // posted view update, so a later check does not show the
                                    // failure again.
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

}
