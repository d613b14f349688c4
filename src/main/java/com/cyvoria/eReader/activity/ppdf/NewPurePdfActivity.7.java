package com.cyvoria.eReader.activity.ppdf;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;
import androidx.loader.app.LoaderManager;

import com.cyvoria.eReader.BaseReaderActivity;
import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.OnFragmentAction;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.CollectArticleLogic;
import com.cyvoria.eReader.business.logic.DownloadLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.db.book.data.BookSetting;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.util.FileUtil;
import com.cyvoria.eReader.view.CustomAlertDialogBuilder;
import com.cyvoria.eReader.view.ReaderAlertView;
import com.cyvoria.eReader.view.ReaderToolViewV6;
import com.cyvoria.eReader.viewer.ppdf.PDFViewer;
import com.cyvoria.eReader.viewer.ppdf.PreviewSlidePageFragment;
import com.cyvoria.eReader.viewer.ppdf.PreviewSlidePagerAdapter;
import com.cyvoria.eReader.viewer.ppdf.ReaderLoadingView;
import com.cyvoria.eReader.viewer.purepdf.PPdfBook;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

public class NewPurePdfActivity extends BaseReaderActivity implements DownloadLogic.DownloadingListener,
        LoaderManager.LoaderCallbacks<Cursor>, OnFragmentAction {
    public static final String TAG;
    protected String bookID;
    protected PDFViewer pdfViewer;
    protected boolean isRecommend;
    protected boolean isImportBook;
    protected boolean isEDM;
    protected ReaderToolViewV6 mToolView;
    protected boolean isSingleChapter;
    protected String workingDirectory;
    protected String articleId;
    protected long toolBarClearTime;
    protected long titleBarCloseTime;
    protected ArrayList<Integer> pageIsFinishList;
    protected List<String> mPreviewList;
    protected ImageView previewImgV;
    protected ImageView displayImgV;
    protected PreviewSlidePagerAdapter mPreviewPagerAdapter;
    protected boolean isAlert;
    protected FrameLayout readerAlertLayout;
    protected ReaderAlertView mReaderAlertView;
    protected PPdfBook pdfBook;
    protected BookSetting settingData;
    protected boolean isRightDirection;
    protected int minReadPageIndex;
    protected Toast mToast;
    private boolean is_two_page_mode;
    private boolean is_portrait_mode;
    protected String articleChapter;
    protected int maxReadIndex;
    protected Handler mHandler;
    protected int currentPage = 0;
    protected String userID;

    protected ReaderLoadingView loadingView;
    private boolean mIsLastChapter;

    private boolean enableTurnByClick;

    protected void renderFinishPage(int pageIndex, final ImageView preView) {
        long startTime = System.currentTimeMillis();
        mHandler.post(new Runnable() {
            public void run() {
                try {
                    pdfViewer.setFitScale();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                previewImgV = preView;
                NewPurePdfActivity.Log(TAG, "renderFinishPage previeImgV setScaleType 第" + (currentPage + 1) + "頁 render 時間 ="
                        + (System.currentTimeMillis() - startTime));
            }
        });
        // Runs 250 ms after the fit-scale post above, so on the same handler the fit scale and
        // previewImgV are already set when the page is rendered.
        mHandler.postDelayed(new Runnable() {
            public void run() {
                try {
                    // In single-chapter mode the book-wide pageIndex is shifted by
                    // minReadPageIndex, e.g. pageIndex 12 with minReadPageIndex 10 renders chapter
                    // page 2.
                    final int index = getSingleChapterPageIndex(pageIndex);

                    final int rightindex;
                    final int leftindex;

                    // Portrait or single-page layout shows one page; the reading direction only
                    // decides whether it goes in the right or the left slot, and the other slot
                    // gets -1.
                    if (is_portrait_mode || !is_two_page_mode) {
                        if (!isRightDirection) {
                            rightindex = index;
                            leftindex = -1;
                        } else {
                            rightindex = -1;
                            leftindex = index;
                        }
                    } else if (isRecommend || isSingleChapter || index != 0) {
                        // A two-page book whose first page is showing has nothing to pair it with,
                        // so it is shown alone.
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
                            // Both -1 and Integer.MAX_VALUE from getPageIndex leave the partner
                            // slot empty (-1).
                            if (pageType == -1 || pageType == Integer.MAX_VALUE) {
                                nextindex = -1;
                            } else {
                                nextindex = getSingleChapterPageIndex(pageIndex + 1);
                            }
                            // Left-to-right books put the current page on the right and the next
                            // one on the left; right-direction books swap the two.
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
                    // Restores the saved offset and zoom only when the book setting asks to keep
                    // the PDF scale, after renderPage so the render does not replace them.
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
        // Queued right away rather than in the delayed runnable, so the reading log is saved even
        // if rendering fails.
        addSaveReadingLogThread(pageIndex);
        Log(TAG, "renderFinishPage addSaveReadingLogThread 第" + (currentPage + 1) + "頁 render 時間 ="
                + (System.currentTimeMillis() - startTime));
    }

    protected int getSingleChapterPageIndex(int pageIndex) {
        return isSingleChapter ? (pageIndex - minReadPageIndex) : pageIndex;
    }

    protected boolean isPageDownloaded(final int page) {
        // Created lazily; it caches pages already known to be downloaded so later calls skip
        // DownloadLogic.
        if (pageIsFinishList == null) {
            pageIsFinishList = new ArrayList<Integer>();
        }
        if (pageIsFinishList.contains(page)) {
            return true;
        }
        // DownloadLogic counts pages from 1, while page here counts from 0.
        boolean is_download = DownloadLogic.getInstance().isPageDownloaded(bookID, page + 1);
        if (is_download) {
            // Only positive results are cached; a page not yet downloaded is asked about again
            // next time.
            pageIsFinishList.add(page);
        }
        return is_download;
    }

    protected boolean checkIsEndPage(int pageIndex, int slideIndex) {
        // maxReadIndex is the last real page; the end page is the slot one past it.
        if (pageIndex == maxReadIndex) {
            return false;
        }
        // 最後一頁 endpage
        if (pageIndex == maxReadIndex + 1) {
            setExtendView((PreviewSlidePageFragment) mPreviewPagerAdapter.getItem(slideIndex), slideIndex);
            mHandler.post(new Runnable() {
                public void run() {
                    // The end page is fitted to the centre instead of the scale used for normal
                    // pages.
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
        // The extend view is filled only when it is still empty or its height matches the display
        // image, so repeated calls do not add the last-page view twice.
        if (layout.getChildCount() < 1 || layout.getHeight() == displayImgV.getHeight()) {
            int imgHeight = -1;
            try {
                // Failures here are swallowed; imgHeight stays -1 and the next steps fall back to
                // other heights.
                imgHeight = (int) pdfViewer.getPdfPageSize().y;
            } catch (Exception ex) {
            }
            try {
                // When the PDF page size is unknown or just equals the view height, the
                // thumbnail's fitted height is used instead.
                if (imgHeight < 1 || imgHeight == displayImgV.getHeight()) {
                    imgHeight = getFitScaleHeight(mPreviewList.get(pageindex));
                }
            } catch (Exception ex) {
            }
            // A height below 1 from every source falls back to the full display height.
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
     * Reads only the image bounds (inJustDecodeBounds), so no bitmap memory is used, and returns
     * the height the image has once scaled to fit the display view.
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
        float hscale = (float) screenWidth / (float) imageWidth;
        float vscale = (float) screenHeight / (float) imageHeight;
        // The smaller scale keeps the whole image inside the view, e.g. a 1000x2000 image in a
        // 500x800 view gives min(0.5, 0.4) = 0.4 and height 800.
        float sc = Math.min(hscale, vscale);
        return (int) ((float) imageHeight * sc);
    }

    protected View getLastPageView() {
        // Recommend and EDM books end with a login or rental prompt before any finish view.
        if (isRecommend || isEDM) {
            if (!PersonalLogic.getInstance().isLogin()) {
                return getUnloginView();
            } else {
                return getUnRentView();
            }
        }
        // A book-chapter shelf shows the book-finish view only on its last chapter; earlier
        // chapters go on to the single-chapter or default check.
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
            // A tap while the tool bar is shown only closes it and never turns the page.
            if (mToolView != null && mToolView.isShown()) {
                titleBarCloseTime = System.currentTimeMillis();
                mToolView.close();
            } else {
                // Any area other than "middle" or "left" turns right when tap-to-turn is on.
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
        // Calls within 250 ms of the last clear are ignored.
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
                // The "already at first page" toast is not shown for single chapters or recommend
                // books.
                if (isSingleChapter || isRecommend) {
                    return;
                }
                // Cancels the previous toast so repeated taps at the first page do not queue
                // toasts.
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
                    // Only a timeout gets its own status; every other error type shows the general
                    // failure status.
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
                    // The buttons are labelled "cancel", "delete" and "enter password"; the left
                    // one only closes the reader, the right one also cancels the book's download.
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
                    // Not cancelable, so the user must pick one of the three buttons.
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
        String android_id = Settings.Secure.getString(NewPurePdfActivity.this.getContentResolver(), Settings.Secure.ANDROID_ID);
        // ANDROID_ID can be null; a fixed fallback keeps the PPdfBook constructor from getting
        // null.
        if (android_id == null) {
            android_id = "springhouse";
        }

        pdfBook = new PPdfBook(bookID, workingDirectory, android_id, is_two_page_mode, is_portrait_mode);
        mPreviewList = pdfBook.getThumbList();
        isRightDirection = pdfBook.isPageRightDirection();
        // A book with no pages shows the error dialog and throws, so callers stop setting up the
        // reader.
        if (pdfBook.getTotalPageNum() <= 0) {
            openBookErrorMsg();
            throw new Exception("The book total page < 0");
        }
        StringBuffer chapterName = new StringBuffer();
        // Result is discarded; chapterName is only a local output buffer.
        pdfBook.getPageIndexLocation(currentPage, chapterName);
    }

    protected void initReaderAlert(boolean show) {
        boolean vipflag = getIsVipShelf();
        int readerAlerCount = (vipflag) ? UserPreferencesManager.getInstance().mReaderVipAlert :
                UserPreferencesManager.getInstance().mReaderAlert;
        // The alert view is built only when the matching VIP or normal alert count is 0.
        if (readerAlerCount == 0) {
            mReaderAlertView = new ReaderAlertView(this, show, true, vipflag, new ReaderAlertView.readerAletrListen() {
                // Removes the alert, hides its layout, shows the edit tips and sets isAlert so the
                // reader knows the alert was dismissed.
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
}
