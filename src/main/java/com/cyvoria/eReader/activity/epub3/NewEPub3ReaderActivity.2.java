package com.cyvoria.eReader.activity.epub3;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;

import com.cyvoria.eReader.BaseReaderActivity;
import com.cyvoria.eReader.BuildFlag;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.book.data.BookInfo;
import com.cyvoria.eReader.business.logic.DownloadLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.data.BookPageItem;
import com.cyvoria.eReader.data.SummaryData;
import com.cyvoria.eReader.fragment.reader.SummaryFragment;
import com.cyvoria.eReader.manager.BookLogManager;
import com.cyvoria.eReader.manager.KollectDialogFragment;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.communication.RequestEvent;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.util.UriUtils;
import com.cyvoria.eReader.view.ReaderToolViewV6;
import com.cyvoria.eReader.viewer.epub3.EPub3ZoomViewer;
import com.cyvoria.eReader.viewer.newepub3.NewEPub3GestureFilter;
import com.cyvoria.eReader.viewer.newepub3.NewEPub3RenderView;
import com.cyvoria.eReader.viewer.newepub3.NewEPub3WebView;
import com.cyvoria.eReader.viewer.newepub3.ThumbnailGenerator;
import com.cyvoria.eReader.viewer.ppdf.PDFViewPager;
import com.cyvoria.eReader.viewer.ppdf.PreviewSlidePageFragment;
import com.cyvoria.eReader.viewer.ppdf.PreviewSlidePagerAdapter;
import com.cyvoria.eReader.viewer.ppdf.ReaderLoadingView;
import com.cyvoria.eReader.viewer.view.ChapterGalleryAdapter;
import com.cyvoria.eReader.viewer.view.ImageViewerActionBar;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class NewEPub3ReaderActivity extends BaseReaderActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    protected Handler mHandler;
    protected boolean mIsImportBook = false;
    protected BookInfo mBookInfo;
    protected FrameLayout popLayout;
    //ActionBar--------------------
    protected ReaderToolViewV6 mToolView;
    //Gallery--------------------
    protected ImageViewerActionBar mGalleryView;

    //以下為電子書專用-----
    protected NewEPub3RenderView mRenderView;
    protected String mBookHtmlRoot;
    protected String mBookID;
    protected String mUserID;
    protected String mBookName;
    protected boolean mIsSingleChapter = false;
    protected boolean mIsLandscape = false;
    protected boolean mIsBookLife = false;
    protected boolean mIsReverse = false;

    private boolean mIsChangePageFromOther = false;

    protected int mCurrentPageNo = -1;
    protected int mCurrentPosition = 0;
    protected String mNowChapter = "";
    protected String mPrevChapter = "";
    protected Map<String, BookPageItem> mShowPageList;


    //Preview---------------------
    protected PreviewSlidePagerAdapter mPreviewPagerAdapter;
    protected PDFViewPager mPreviewPager;
    protected List<String> mPreviewList;
    protected EPub3ZoomViewer zoomViewer;
    protected boolean mBookMarkOnLeftLocation = false;
    protected boolean mIsGalleryViewCloseing = false;

    private boolean enableTurnByClick = false;

    private View mTurnPageTipsView;
    private RelativeLayout rlContentsLayout;

    private int mDeviceWidth = 0;
    private int onScrollDragX = 0;
    private int onScrollDragY = 0;

    private boolean mPreviewPagerTouch = true;

    //Audio---------------------
    private MediaPlayer mAudioPlayer = null;
    private String mAudioCurrentSrc = "";
    private String playingAudioSrc = "";

    private ImageView mbookMarkImg;
    private long orderTicket;
    private long deleteTicket;

    private boolean isPaused = false;
    protected String mSubscribeName;
    private String mIsPlayingAudioFileName = "";

    protected HashMap<Integer, String> mMultipleBookFromat;
    protected HashMap<String, BookInfo> mMultipleBookInfo;

    protected final int PREVENT_DUPLICATE_CLICK_TIME = 500;

    public final ActivityResultLauncher<PickVisualMediaRequest> pickEmailLauncher =
            registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), uri -> {
                if (uri != null) {
                    // 確保取得永久讀取權限
                    Uri persistentUri = UriUtils.getPersistentUri(this, uri);
                    // 設定到 ReaderToolViewV6
                    if (mToolView != null) {
                        mToolView.setImageAttachment(persistentUri);
                    }
                }
            });
    // 修改封面功能啟動器
    public final ActivityResultLauncher<PickVisualMediaRequest> pickCoverLauncher =
            registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), uri -> {
                if (uri != null) {
                    // The picked image is copied into a per-book file, so the cover no longer
                    // depends on the picker's URI.
                    String coverPath = UriUtils.copyUriToFile(this, uri, "book_cover_" + mBookID);
                    if (coverPath != null) {
                        // 將封面 URI 傳遞給 ReaderToolViewV6
                        String coverUri = "file://" + coverPath;
                        mToolView.setImportBookCover(Uri.parse(coverUri));
                        BookDBManager.getInst().updateBookDetailCoverURL(mBookID, coverUri);
                    }
                }
            });

    //------------------------------------------------------------
    //ActionBar
    //------------------------------------------------------------
    private ReaderToolViewV6.ReaderToolViewListener mReaderToolListener =
            new ReaderToolViewV6.ReaderToolViewListener() {
                @Override
                public int getPageCount() {
                    return -1;
                }

                @Override
                public int getNowPage() {
                    return -1;
                }

                @Override
                public void onClickFormatTool(int type, String uid) {

                    // Each format button maps to a fixed format key in mMultipleBookFromat: button
                    // 0 uses key 5, button 1 uses key 0, button 2 uses key 6. Missing keys leave
                    // the target empty, so nothing happens.
                    String targetBookId = "";
                    switch (type) {
                        case 0: {
                            if (mMultipleBookFromat.containsKey(5)) {
                                targetBookId = mMultipleBookFromat.get(5);
                            }
                            break;
                        }
                        case 1: {
                            if (mMultipleBookFromat.containsKey(0)) {
                                targetBookId = mMultipleBookFromat.get(0);
                            }
                            break;
                        }
                        case 2: {
                            if (mMultipleBookFromat.containsKey(6)) {
                                targetBookId = mMultipleBookFromat.get(6);
                            }
                            break;
                        }


                    }
                    if (targetBookId != null && !"".equals(targetBookId)) {
                        // 取出相關書資訊
                        BookInfo targetBookDetail = mMultipleBookInfo.get(targetBookId);
                        // A book that is already downloaded is opened by closing this reader and
                        // recording the target book for the next reader to open.
                        if (targetBookDetail.getIsDownloaded()) {
                            finish();
                            // 打開書
                            UserPreferencesManager.getInstance().setReaderToOpenBook(targetBookId);
                        } else {// 需要下載
                            int type2 = targetBookDetail.getDownloadState();
                            switch (type2) {
                                // Only download state -2 offers a download of this book, with size
                                // "0" when the size is unknown. Every other state shows the dialog
                                // with no book.
                                case -2: {
                                    String size = "0";
                                    if (targetBookDetail.getFileSize() != null) {
                                        size = targetBookDetail.getFileSize();
                                    }
                                    showDownloadBookDialog(targetBookId, uid, size);
                                    break;
                                }
                                default:
                                    showDownloadBookDialog(null, null, null);
                                    break;
                            }
                        }
                    }
                }

                @Override
                public void onClickBackBtn() {
                    setReaderOpenedType("-1");
                    // Audio is stopped and the reader closed after a 300 ms delay, once the
                    // opened-type has been reset.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            stopAudio();
                            cancelAudioNotification();
                            finish();
                        }
                    }, 300);
                }

                @Override
                public void onClickBookmarkBtn() {
                    toggleBookMark();
                }

                @Override
                public void onClickSummaryBtn() {
                    // Summaries are for members only: logged-out and trial users get a toast
                    // instead.
                    if (!PersonalLogic.getInstance().isLogin() || PersonalLogic.getInstance().isTrialUser()) {
                        Toast.makeText(NewEPub3ReaderActivity.this, "此為書城會員專屬功能", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    SummaryData summary = getSummary();
                    if (summary != null) {
                        SummaryFragment summaryFragment = SummaryFragment.newInstance(summary.getTitle(),
                                summary.getContent(), mBookID, mBookName, mBookInfo.isBookRent());

                        // The "summary" tag check prevents stacking a second summary pop-up on
                        // repeated taps.
                        Fragment fragment = getSupportFragmentManager().findFragmentByTag("summary");
                        if (fragment == null) {
                            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                            ft.replace(R.id.popLayout, summaryFragment, "summary");
                            ft.addToBackStack(null);
                            ft.commitAllowingStateLoss();
                            // The transaction runs at once, so a second tap right away already
                            // finds the tagged fragment.
                            getSupportFragmentManager().executePendingTransactions();

                            BookLogManager.getInstance().saveSummaryClickLog("book_summary",
                                    "reader", mBookID, mNowChapter);
                        }
                    }
                }

                @Override
                public void onClickReadingNotesBtn() {
                    showQuickMenu(false);


                }

                @Override
                public void onClickPrevBtn() {
                    mHandler.post(() -> {
                        String url = UserPreferencesManager.getInstance().getEPubFixedGobackPosition(mUserID);
                        // Only a numeric saved position is loaded; a missing, empty or non-numeric
                        // value is ignored.
                        if (!(url == null || url.isEmpty() || !StringUtils.isNumeric(url))) {
                            // Marks the page change as coming from outside the pager before
                            // loading.
                            mIsChangePageFromOther = true;
                            loadPage(url);
                        }
                    });
                }

                @Override
                public void onClickQuickInfoBtn() {
                    showGalleryView();
                }

                @Override
                public void onClickPageMethodBtn(boolean isPageMode, boolean turnByClick, boolean pageFixed) {
                    enableTurnByClick = turnByClick;
                }

                @Override
                public void onClickPageModeBtn(boolean isPageMode) {

                }

                @Override
                public void onClickCombineBtn(int isCombineRow) {

                }

                @Override
                public void onClickAlignBtn(int isAlignmentNormal) {

                }

                @Override
                public void onClickLockScaleRatioBtn() {

                }

                @Override
                public void onClickDirectionBtn(boolean isRightToLeft) {

                }

                @Override
                public String getDirection() {
                    return "";
                }

                @Override
                public void onClickResetBtn() {

                }

                @Override
                public boolean isBookmarked() {
                    return checkBookMark();
                }

                @Override
                public void onClickSearchBtn() {

                }

                @Override
                public void onClickPreviewBtn() {

                }

                @Override
                public void onClickFontBtn(int fontPosition) {

                }

                @Override
                public void onClickThemeModeBtn(ReaderToolViewV6.ReaderColorMode mode) {

                }

                @Override
                public void setFontLevel(int type) {

                }

                @Override
                public void setLineHeight(int lineHeight) {

                }

                @Override
                public void enableCustomLineHeight(boolean isEnable) {

                }

                @Override
                public boolean isScaleRatioLock() {
                    return false;
                }


            };
    //------------------------------------------------------------
    //ActionBar
    //------------------------------------------------------------
    private ReaderToolViewV6.ReaderToolViewDataProcessListener mReaderToolDataListener =
            new ReaderToolViewV6.ReaderToolViewDataProcessListener() {
                @Override
                public boolean isRecommendBook() {
                    return mIsSingleChapter;
                }

                @Override
                public boolean isImportBook() {
                    return mIsImportBook;
                }

                @Override
                public boolean isBuyBook() {
                    // Order type 0 counts as bought; a null book info counts as not bought.
                    if (mBookInfo != null && mBookInfo.getOrderType() == 0) {
                        return true;
                    }
                    return false;
                }

                @Override
                public String getBookId() {
                    return mBookID;
                }

                @Override
                public boolean hasSummary() {
                    return (getSummary() != null);
                }

                @Override
                public boolean isBookChapterShelf() {
                    return false;
                }

            };

    //------------------------------------------------------------
    //Facebook share
    //------------------------------------------------------------
    private FacebookCallback<Sharer.Result> mFBShareCallback = new FacebookCallback<Sharer.Result>() {
        @Override
        public void onSuccess(Sharer.Result result) {
            // The share is logged only when the book has a non-empty id.
            if (null != mBookInfo && null != mBookInfo.getBook_id() && 0 != mBookInfo.getBook_id().length()) {
                BookLogManager.getInstance().saveFBSharePostedLog(mBookInfo.getBook_id());
            }
        }

        @Override
        public void onCancel() {
        }

        @Override
        public void onError(FacebookException e) {

        }
    };

    //------------------------------------------------------------
    //Gallery
    //------------------------------------------------------------
    protected AdapterView.OnItemClickListener mOnGalleryItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Taps that arrive while the gallery is closing are ignored.
            if (!mIsGalleryViewCloseing) {
                // The first tap on a gallery item only selects it; a second tap on the selected
                // item opens that page and closes the gallery.
                final int pos = (int) mGalleryView.getChapterBrowser().getAdapter().getItemId(position);
                final ChapterGalleryAdapter galleryAdapter = (ChapterGalleryAdapter) mGalleryView.getChapterBrowser().getAdapter();
                if (galleryAdapter.getTouchLayout() == 1) {
                    if ((int) mGalleryView.getChapterBrowser().getSelectedItemId() == pos) {
                        mIsChangePageFromOther = true;
                        loadPage("" + pos);
                        closeGalleryView(galleryAdapter.getTouchLayout());
                    } else {
                        galleryAdapter.setSelected(pos);
                    }
                } else {
                    hidePreviewPage(mCurrentPosition);
                    closeGalleryView(galleryAdapter.getTouchLayout());
                }
            }
        }
    };

    //------------------------------------------------------------
    //preview
    //------------------------------------------------------------
    private ThumbnailGenerator.ThumbnailGeneratorListener mThumbnailGeneratorListener = new ThumbnailGenerator.ThumbnailGeneratorListener() {
        @Override
        public void onGeneratePageSuccess(String listKey) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Page-list keys are one-based numeric strings, so key "1" maps to adapter
                    // slot 0; a non-numeric key makes parseInt throw here on the main thread.
                    int position = Integer.parseInt(listKey) - 1;
                    int reversePosition;
                    // In reverse (right-to-left) order the adapter holds pages back to front, so
                    // with 10 pages, position 2 becomes slot 10 - 2 - 1 = 7.
                    if (mIsReverse) {
                        reversePosition = mShowPageList.size() - position - 1;
                    } else {
                        reversePosition = position;
                    }
                    PreviewSlidePageFragment fragment =
                            ((PreviewSlidePageFragment) mPreviewPagerAdapter.getItem(reversePosition));
                    if (fragment != null) {
                        fragment.refreshBitmap();
                    }
                    //update cover
                    if (listKey.equals("1") && "".equals(mBookInfo.getBook_cover())) {
                        String path = mPreviewList.get(0);
                        BookDBManager.getInst().updateBookDetailCoverURL(mBookID, "file://" + path);
                    }
                }
            });
        }

        @Override
        public void onGeneratePageFail(int direction, String htmlName) {
        }
    };

    //------------------------------------------------------------
    //Listeners
    //------------------------------------------------------------
    private NewEPub3WebView.EPub3WebViewListener mEPub3WebViewListener = new NewEPub3WebView.EPub3WebViewListener() {
        @Override
        public void onPageFinished(String url, String link) {
            // Book-life books keep their media running across page loads.
            if (!mIsBookLife) {
                stopAllMedia(mPrevChapter != mNowChapter);
            }

            //chapter changed
            if (mPrevChapter != mNowChapter) {
                mPrevChapter = mNowChapter;
            }

            // Page bookkeeping waits until the HTML has finished loading; the loading view is then
            // closed on a later callback.
            if (mRenderView.isHtmlLoading()) {
                return;
            }
            int position = getRealPreviewDataPosition(mCurrentPosition);
            // The page number is only updated when the loaded file matches the page the pager
            // expects, so a stray load cannot move the current page.
            if (mShowPageList.containsKey(String.valueOf(position)) &&
                    mShowPageList.get(String.valueOf(position)).getFilename() != null &&
                    mShowPageList.get(String.valueOf(position)).getFilename().equals(url)) {
                mCurrentPageNo =
                        Integer.parseInt(mShowPageList.get(String.valueOf(position)).getPageNo());

                mCurrentPageNo =
                        Integer.parseInt(mShowPageList.get(String.valueOf(position)).getPageNo());

                if (mCurrentPageNo >= 0) {
                    checkBookMark();
                }
                refreshPreviewDisplay();
                showTips();
            }

            closeReaderLoading();
        }

        @Override
        public void onScrollChanged(int x, int y, int oldX, int oldY) {
            try {
                // The zoom ratio compares the current WebView scale with the scale it started at,
                // so 1.0 means no zoom. maxX is the device width in pixels times that ratio.
                float scale = (mRenderView.getWebView().getScale() / mRenderView.getInitScale());
                int maxX = (int) (SystemManager.getInstance().convertDpToPixel(mDeviceWidth) * scale);
                int rightOffset = -onScrollDragX;
                int bottomOffset = -onScrollDragY + mRenderView.getWebView().getScrollY();
                // At either horizontal edge, the zoom viewer is dragged to match and the drag
                // origin is reset. Between the edges the origin stays where it was.
                if (mRenderView.isWebViewScrollLeftEndPosition()) {
                    if (zoomViewer.isPdfReady()) {
                        zoomViewer.onDrag(rightOffset, bottomOffset);
                        zoomViewer.onDragEnd();
                    }
                    onScrollDragX = 0;
                    onScrollDragY = mRenderView.getWebView().getScrollY();
                } else if (mRenderView.isWebViewScrollRightEndPosition()) {
                    if (zoomViewer.isPdfReady()) {
                        zoomViewer.onDrag(maxX, bottomOffset);
                        zoomViewer.onDragEnd();
                    }
                    onScrollDragX = maxX;
                    onScrollDragY = mRenderView.getWebView().getScrollY();
                }
                // With the bookmark on the right, it shows only near the top (scrollY <= 5) and
                // within 50 px of the right edge. In landscape it also shows whenever the WebView
                // is no wider than the screen.
                if (!mBookMarkOnLeftLocation) {
                    if (!mIsLandscape && mRenderView.getWebView().getScrollY() <= 5 && (Math.abs((SystemManager.getInstance().convertDpToPixel(mDeviceWidth) + x) - maxX) < 50)) { //proportional bookmark to right
                        mbookMarkImg.setVisibility(View.VISIBLE);
                    } else if (mIsLandscape && mRenderView.getWebView().getScrollY() <= 5 && ((mRenderView.getWebView().getWidth() <= SystemManager.getInstance().convertDpToPixel(mDeviceWidth)) || (Math.abs((x + SystemManager.getInstance().convertDpToPixel(mDeviceWidth)) - maxX) < 50))) {
                        // In landscape mode, when width of webView is smaller than display, the bookmark displays in relative right.
                        mbookMarkImg.setVisibility(View.VISIBLE);
                    } else {
                        mbookMarkImg.setVisibility(View.GONE);
                    }
                } else {
                    // With the bookmark on the left, it shows only when the view is scrolled to
                    // the top-left corner, within 5 px on each axis.
                    if (x <= 5 && y <= 5) {//default bookmark to left
                        mbookMarkImg.setVisibility(View.VISIBLE);
                    } else {
                        mbookMarkImg.setVisibility(View.GONE);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onOverScrolled(int scrollX, int scrollY,
                                   boolean clampedX, boolean clampedY) {
            try {
                float scale = (mRenderView.getWebView().getScale() / mRenderView.getInitScale());
                int maxX = (int) (SystemManager.getInstance().convertDpToPixel(mDeviceWidth) * scale);
                int rightSideX = -onScrollDragX;
                int bottomOffset = -onScrollDragY + mRenderView.getWebView().getScrollY();
                if (mRenderView.isWebViewScrollLeftEndPosition()) {
                    if (zoomViewer.isPdfReady()) {
                        zoomViewer.onDrag(rightSideX, bottomOffset);
                        zoomViewer.onDragEnd();
                    }
                    onScrollDragX = 0;
                    onScrollDragY = mRenderView.getWebView().getScrollY();
                } else if (mRenderView.isWebViewScrollRightEndPosition()) {
                    if (zoomViewer.isPdfReady()) {
                        zoomViewer.onDrag(maxX, bottomOffset);
                        zoomViewer.onDragEnd();
                    }
                    onScrollDragX = maxX;
                    onScrollDragY = mRenderView.getWebView().getScrollY();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onScaleChanged(float newScale) {
            final float scaleChange = newScale / mRenderView.getInitScale();
            PreviewSlidePageFragment fragment = (PreviewSlidePageFragment) mPreviewPagerAdapter.getItem(mCurrentPosition);
            if (fragment != null && fragment.isPageExist()) {
                try {
                    zoomViewer.renderPage(fragment.getImageView());
                    zoomViewer.onScale(0, 0, scaleChange);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Any scale change invalidates the vertical drag origin used by the scroll handlers.
            onScrollDragY = 0;
            // Above about 4% zoom the page-turn tip is removed. At or below it the tip is removed
            // and added again, so it sits on top without being added twice.
            if (newScale > 1.04F && mTurnPageTipsView != null) {
                rlContentsLayout.removeView(mTurnPageTipsView);
            } else {
                if (mTurnPageTipsView != null) {
                    rlContentsLayout.removeView(mTurnPageTipsView);
                    rlContentsLayout.addView(mTurnPageTipsView);
                }
            }
            if (newScale < 1.04F) {
                mbookMarkImg.setVisibility(View.VISIBLE);
            }
            closeHeaderBar();
        }

        @Override
        public void onSwipe(NewEPub3GestureFilter.GestureType gestureType) {
            if (mToolView != null && mToolView.isShown()) {
                mToolView.close();
            }
            if (gestureType == NewEPub3GestureFilter.GestureType.SWIPE_DOWN) {
                // Swiping down opens the gallery only when the page is not zoomed out, is not a
                // single chapter, is at the top and cannot scroll further down, and the preview
                // pager is not being touched.
                if (mRenderView.isWebViewZoomOut() || mIsSingleChapter) {
                    return;
                }
                if (!mRenderView.getIsWebOnTouchScrollCanDown()) {
                    if (mRenderView.isWebViewScrollTopEndPosition()) {
                        if (!mPreviewPagerTouch) {
                            showGalleryView();
                        }
                    }
                }
            }
        }

        @Override
        public void onSingleTap(float x, float y) {
            Log.d("###", "NewEPub3ReaderActivity onSingleTap x = " + x + " y = " + y);
            removeTurePageTips();

            // The view is split into thirds: the outer thirds turn pages when tap-to-turn is on,
            // and the middle third toggles the header bar.
            float widthBy1of3 = mRenderView.getWidth() / 3.0f;
            float widthBy2of3 = mRenderView.getWidth() * 2.0f / 3.0f;

            String clickedArea;
            if (x < widthBy1of3) {
                clickedArea = "left";
            } else if (x > widthBy2of3) {
                clickedArea = "right";
            } else {
                clickedArea = "middle";
            }
            Log.d("###", "Clicked area = " + clickedArea);
            // Taps are ignored while the chapter gallery is open.
            if (mGalleryView.getVisibility() == View.GONE) {
                // The 100 ms delay gives the WebView time to report whether the tap hit an
                // element, such as media or a link, so that such a tap neither turns the page nor
                // toggles the bar.
                mHandler.postDelayed(() -> {
                    if (!mRenderView.getIsWebOnTouchElement()) {
                        if (mToolView != null && mToolView.isShown()) {
                            toggleHeaderBar();
                        } else {
                            if (enableTurnByClick && !clickedArea.equalsIgnoreCase("middle")) {
                                if (clickedArea.equalsIgnoreCase("left")) {
                                    turnLeftPage();
                                } else {
                                    turnRightPage();
                                }
                            } else {
                                toggleHeaderBar();
                            }
                        }
                    }
                }, 100);
            }
        }

        @Override
        public void onZoom(float newScale, float translateX, float translateY) {
        }

        @Override
        public void onDoubleTap(float x, float y) {
            Log.d("###", "NewEPub3ReaderActivity onDoubleTap x = " + x + " y = " + y);
            if (mToolView != null && mToolView.isShown()) {
                mToolView.close();
            }
            if (mRenderView.isInitScale()) {
                mbookMarkImg.setVisibility(View.VISIBLE);
            }
        }


        @Override
        public void playAudio(String url, String audioId, boolean isOnTouchElement, String videoId) {
            mRenderView.stopAllAudio();
            try {
                url = URLDecoder.decode(url, "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            // Tapping the clip that is already loaded toggles pause and resume, and the
            // notification button swaps to match. Book-life books never take this path because
            // they always rebuild the player.
            if (mAudioCurrentSrc.equals(url) && mAudioPlayer != null && (!mIsBookLife)) {
                if (mAudioPlayer.isPlaying()) {
                    mAudioPlayer.pause();
                    buildAudioNotification("action_play");
                } else {
                    mAudioPlayer.start();
                    buildAudioNotification("action_pause");
                }
            } else {
                boolean enablePlay;
                // Only ids containing "audio" or "mp3_disable" start new playback; any other id
                // leaves the current player untouched.
                enablePlay = audioId.contains("audio");
                enablePlay |= audioId.contains("mp3_disable");
                if (enablePlay) {
                    try {
                        // The old player is stopped and dropped before a new one is made, so only
                        // one clip plays at a time.
                        if (mAudioPlayer != null) {
                            mAudioPlayer.stop();
                            mAudioPlayer = null;
                        }
                        mIsPlayingAudioFileName = "";
                        // Book-life media paths are relative to the book's HTML root and become
                        // file URLs. They are tracked in playingAudioSrc, not mAudioCurrentSrc,
                        // which is why the toggle check above never matches them.
                        if (mIsBookLife && url.toLowerCase().startsWith("media")) {
                            playingAudioSrc = url;
                            String realURL = mBookHtmlRoot + url;
                            url = "file://" + realURL;
                        } else {
                            mAudioCurrentSrc = url;
                        }
                        mAudioPlayer = new MediaPlayer();
                        // A partial wake lock lets audio keep playing while the screen is off.
                        mAudioPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
                        URL audioURL;
                        // Remote audio needs a working network; without one the method returns
                        // after the new player has already been created.
                        if (url.contains("http://")) {
                            if (!SystemManager.getInstance().checkNetWorkState(NewEPub3ReaderActivity.this)) {
                                return;
                            }
                            audioURL = new URL(url);
                        } else {
                            audioURL = new URL(url);
                        }
                        // Only the path part of the URL is opened as a local file, so the player
                        // is always fed from a file descriptor, even for http URLs.
                        File file = new File(audioURL.getFile());
                        FileInputStream fileInputStream = new FileInputStream(file);
                        mAudioPlayer.setOnCompletionListener(mp -> {
                            mRenderView.sendResetAudioImg(videoId);
                            // 音訊播放完成時，取消通知
                            cancelAudioNotification();
                        });
                        mAudioPlayer.setDataSource(fileInputStream.getFD());
                        mAudioPlayer.prepare();
                        mAudioPlayer.start();
                        buildAudioNotification("action_pause");
                        if (!mIsBookLife) {
                            mIsPlayingAudioFileName = mRenderView.getCurrentFileName();
                        }
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        public void playAudio(String filePath, String audioId, boolean needPlay) {
            playAudio(filePath, audioId, needPlay, "");
        }

        @Override
        public void overScrollBy(int deltaX, int deltaY,
                                 int scrollX, int scrollY,
                                 int scrollRangeX, int scrollRangeY,
                                 int maxOverScrollX, int maxOverScrollY,
                                 boolean isTouchEvent) {
        }

        @Override
        public void playVideo(String url, String videoId) {
            mRenderView.stopAllVideo();
            try {
                url = URLDecoder.decode(url, "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            // Remote video needs a working network; with none, nothing opens.
            if ((url.contains("http://")) || url.contains("https://")) {
                if (!SystemManager.getInstance().checkNetWorkState(NewEPub3ReaderActivity.this)) {
                    return;
                }
            }
            if (url.contains("http://") || url.contains("https://")) {
                // In demo-limited builds no video is ever launched, whether remote or local.
                if (!BuildFlag.IS_DEMO_LIMIT_ON) {
                    Intent VideoIntent = new Intent(Intent.ACTION_VIEW);
                    VideoIntent.setDataAndType(Uri.parse(url), videoId);
                    startActivity(VideoIntent);
                }
            } else if (!BuildFlag.IS_DEMO_LIMIT_ON) {
                if (url.contains("file://")) {
                    url = url.substring(7);
                }
                File videoFile = new File(url);

                // Local files are handed to the player through a content URI with a read grant,
                // because a raw file URI cannot be shared with another app.
                Uri contentUri = FileProvider.getUriForFile(NewEPub3ReaderActivity.this, "com.weldevan.eReader.fileprovider", videoFile);

                Intent videoIntent = new Intent(Intent.ACTION_VIEW);
                videoIntent.setDataAndType(contentUri, videoId);
                videoIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                try {
                    startActivity(videoIntent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                    // Shown when no installed app can play the video type given in videoId.
                    Toast.makeText(NewEPub3ReaderActivity.this, "請安裝合適的影片播放軟體。", Toast.LENGTH_LONG).show();
                }
            }
        }

        @Override
        public void elementTouchControl(String audioSrc, String videoSrc, String animationImgSrc, String resetImgSrc, String linkSRC) {
        }

        @Override
        public void onClickLink(String href) {
            int position = -1;
            // Page keys are one-based, so a match on key i gives a zero-based position of i - 1.
            // The loop keeps going after a match, so the last matching page wins.
            for (int i = 1; i < mShowPageList.size(); i++) {
                String index = String.valueOf(i);
                if (mShowPageList.containsKey(index) && mShowPageList.get(index).getFilename() != null &&
                        mShowPageList.get(index).getFilename().equals(href)) {
                    position = i - 1;
                }
            }

            if (position != -1) {
                // The pager index is mirrored in reverse mode: with 10 slots, position 3 opens
                // slot 10 - 1 - 3 = 6.
                if (mIsReverse) {
                    mCurrentPosition = mPreviewPagerAdapter.getCount() - 1 - position;
                } else {
                    mCurrentPosition = position;
                }
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // No animation, so a link jump goes straight to the target page.
                        mPreviewPager.setCurrentItem(mCurrentPosition, false);
                    }
                });
                return;
            }

            // Links that match no internal page are tried in this order: phone, mail, web or AR,
            // and last, a plain load inside the render view.
            if (href.startsWith("tel:")) {
                openPhone(href);
                return;
            }

            if (href.startsWith("mailto:")) {
                openEmail(href);
                return;
            }

            if (href.startsWith("http") || href.startsWith("www")) {
                if (href.contains("hamibookARBook")) {
                    if (BuildFlag.SUPPORT_AR) { // 設備支援AR功能
                        Uri uri = Uri.parse(href);
                        String bookId = uri.getQueryParameter("bookid");
                        String plgMd5 = uri.getQueryParameter("zipid");
                        String bookScene = uri.getQueryParameter("sceneid");
                        // All three query values must be present and non-empty before the AR link
                        // is built; otherwise the tap does nothing.
                        if (bookId != null && bookId.length() > 0 && plgMd5 != null && plgMd5.length() > 0 && bookScene != null && bookScene.length() > 0) {
                            String accountId = SystemManager.getInstance().getCurrentUser();
                            UserPreferencesManager.MissionToken token = UserPreferencesManager.getInstance().getMissionAuthToken(accountId);
                            // The AR link is a fixed run of '/'-separated fields: scene, account,
                            // two auth tokens, book id, zero, zip id, zero, zero. The receiving
                            // app reads them by position, so do not reorder them.
                            String openData = "hamiar://ar_type_01/" + bookScene + "/";
                            openData += accountId + "/";
                            openData += token.getX_AUTH_TOKEN() + "/";
                            openData += token.getX_CSRF_TOKEN() + "/";
                            openData += bookId + "/";
                            openData += "0/";
                            openData += plgMd5 + "/";
                            openData += "0/";
                            openData += "0";
                            String url1 = openData;
                            Uri uri1 = Uri.parse(url1);
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri1);
                            intent.setPackage("com.weldevan.arViewer");
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            try {
                                startActivity(intent);
                            } catch (android.content.ActivityNotFoundException anfe) {
                                Log.e("HamiAR", "No Activity found to handle intent: " + anfe.getMessage());
                                SystemManager.getInstance().findAppInPlayStore(NewEPub3ReaderActivity.this, "com.weldevan.arViewer");
                            }
                        }
                    } else {
                        KollectDialogFragment kollectDialogFragment = KollectDialogFragment.newInstance(2, R.style.KollectDialog);
                        kollectDialogFragment.setCancelable(false);
                        kollectDialogFragment.setTitle(getString(R.string.ar_book_device_not_match_requirement));
                        kollectDialogFragment.setLeftButton("確定", (view) -> kollectDialogFragment.dismiss());
                        kollectDialogFragment.show(getSupportFragmentManager(), "NewEPub3ReaderActivity");
                    }
                } else {
                    openHttpUrl(href);
                }
                return;
            }

            mRenderView.loadURLNoObfuscate(href);
        }

        @Override
        public void onLayoutScaleOut(int bookWidth, int bookHeight) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                }
            });
        }


        @Override
        public void onOpenBookError() {
            //檔案壞掉，需重下載
            DownloadLogic.getInstance().removeChapter(mBookID, mNowChapter);
            startDownloadChapter(mNowChapter);
            mHandler.post(() -> {
                setLoadingViewStatus(ReaderLoadingView.ReaderLoadingViewStatus.DISPLAY_LOADING);
                showLoadingView();
            });

        }

        @Override
        public void showOpenBookErrorMsg() {
            openBookErrorMsg();
        }

        @Override
        public void onStopAudio() {
            stopAudio();
        }

        @Override
        public void onPlayAudio(String filePath, String audioId) {
            playAudio(filePath, audioId, false);
        }

        @Override
        public void onRePlayAudio() {
            reStartAudio();
        }

        @Override
        public void onPauseAudio() {
            pauseAudio();
        }

        @Override
        public boolean isAudioPlaying() {
            return (mAudioPlayer != null && mAudioPlayer.isPlaying());
        }

        @Override
        public boolean isAudioPaused() {
            // The paused state counts only while a player exists.
            return (mAudioPlayer != null && isPaused);
        }

        @Override
        public String getPlayingAudioSrc() {
            return playingAudioSrc;
        }
    };

    private View.OnClickListener mBookMarkImgBtnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            toggleBookMark();
        }
    };

    private BroadcastReceiver mDeleteOrderBookReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            RequestEvent.DeleteOrderBookNotification event = (RequestEvent.DeleteOrderBookNotification) intent.getExtras().getSerializable("event");
            long ticket = intent.getExtras().getLong("ticket");

            // Results for other requests are ignored; only the broadcast carrying this reader's
            // ticket is acted on.
            if (deleteTicket == ticket) {
                switch (event) {
                    case ERROR: {
                        showBookOrderFail("取消新刊追蹤失敗");
                        break;
                    }
                    case SUCCEED: {
                        String msg = "已將\"" + mSubscribeName + "\"取消追蹤";
                        Toast.makeText(NewEPub3ReaderActivity.this, msg, Toast.LENGTH_SHORT).show();
                        break;
                    }
                }
            }
        }
    };

    private BroadcastReceiver mAddOrderBookReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            RequestEvent.OrderBookNotification event = (RequestEvent.OrderBookNotification) intent.getExtras().getSerializable("event");
            long ticket = intent.getExtras().getLong("ticket");

            // Only the broadcast carrying the last ticket for adding a subscription is handled.
            if (orderTicket == ticket) {
                switch (event) {
                    case ERROR: {
                        showBookOrderFail("加入新刊追蹤失敗");
                        break;
                    }
                    case SUCCEED: {
                        String msg = "已將\"" + mSubscribeName + "\"加入追蹤";
                        Toast.makeText(NewEPub3ReaderActivity.this, msg, Toast.LENGTH_SHORT).show();
                        break;
                    }
                }
            }
        }
    };

    private BroadcastReceiver mNotificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (action != null) {
                // The notification's play and pause actions drive the player, then rebuild the
                // notification with the opposite button.
                if (action.equalsIgnoreCase("action_play")) {
                    reStartAudio();
                    buildAudioNotification("action_pause");
                } else if (action.equalsIgnoreCase("action_pause")) {
                    pauseAudio();
                    buildAudioNotification("action_play");
                }
            }
        }
    };


}
