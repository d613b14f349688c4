/*
 * Adds per-page article streaming on top of the pure PDF viewer. Each page turn from a side tap or
 * swipe first finds the chapter of the target page. The turn goes ahead when that chapter equals
 * jumpChapter or streamType is STREAMING_PAGE; otherwise a dialog asks before loading. Confirming
 * sets STREAMING_SWITCH_PAGE and calls onPageClick. onPageClick resolves and clamps the page
 * index, shows the preview or a loading screen, and calls startStreamingType, which starts page or
 * chapter streaming and moves streamType to its next state. streamType, currentPage and
 * currentIndex are shared by all these paths, so their order of updates matters.
 */
package com.cyvoria.eReader.activity.purepdf;

import android.app.Activity;
import android.app.Dialog;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.business.logic.DownloadLogic;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.util.LogUtil;
import com.cyvoria.eReader.view.CustomAlertDialogBuilder;
import com.cyvoria.eReader.viewer.OnRenderListener;
import com.cyvoria.eReader.viewer.PageProvider;
import com.cyvoria.eReader.viewer.PdfGestureFilter;
import com.cyvoria.eReader.viewer.PdfOnGestureListener;

public class ArticlePdfViewerActivity extends PurePdfViewerActivity implements
        OnRenderListener, AdapterView.OnItemClickListener, View.OnTouchListener {

    private final static String TAG = "ArticlePdfViewerActivity";
    
    /**
     * Cleared when the user confirms loading in the chapter dialog.
     */
    private boolean articleBoundTip = true;
    /**
     * Holds the most recently shown chapter dialog so onDestroy can dismiss it.
     */
    private Dialog articleDlg;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected PdfOnGestureListener getViewerOnGestureListener() {
        // Created once and cached, so every caller gets the same listener instance.
        if (gestureListener == null) {
            gestureListener = new PdfOnGestureListener() {

                @Override
                public void onPageSideClick(int direction) {
                    // Gestures are ignored until the viewer has a loaded book.
                    if (viewer == null 
                            || viewer.getHamiBook() == null)
                        return;
                
                    super.onPageSideClick(direction);

                    // The chapter is looked up from the provider's page number after the base
                    // side-click handler has run.
                    prevPage = currentPage;
                    int chapterId = getChapterInfo(viewer.getPageProvider()
                            .getPageNo(), null);
                    if ((chapterId == jumpChapter || streamType == STREAMING_TYPE.STREAMING_PAGE)) { //書友頁直接取值
                        doPageSideClick();
                    } else {
                        showReadAllChapterDlg(ArticlePdfViewerActivity.this, chapterId, viewer.getPageProvider().getPageNo());
                    } 
                }

                @Override
                public boolean onTouch(MotionEvent e) {
                    // Returns true (consumed) when the reader is not yet initialised or when the
                    // visible menu is cleared; returns false when the menu is hidden, after
                    // closing any open report or setting popup.
                    boolean isHandler = true;
                    if (isReaderInit) {
                        if (titleActionBar.isShown()) {
                            clearMenu();
                        } else {
                            isHandler = false;
                            if (popoutReportView != null
                                    && popoutReportView.isShowing()) {
                                popoutReportView.dismiss();
                            }
                            if (popoutSettingView != null
                                    && popoutSettingView.isShowing()) {
                                popoutSettingView.dismiss();
                            }
                        }
                    }

                    return isHandler;
                }

                @Override
                public void onSwipe(PdfGestureFilter.GestureType type) {
                    if (viewer == null 
                            || viewer.getHamiBook() == null)
                        return; 
                    
                    // While zoomed in beyond the fit-page scale, swipes do not turn pages.
                    if (viewer.getScaleRatio() > viewer.fitPageScale()) {

                    } else {
                        int gotoPage = currentPage;
                        // Swipe direction depends on reading direction: with isPageRightDirection
                        // false, a left swipe from page 5 targets 4; with it true, a left swipe
                        // from 5 targets 6.
                        if (!book.isPageRightDirection()) {
                            if (type == PdfGestureFilter.GestureType.SWIPE_LEFT) {
                                gotoPage--;
                            } else if (type == PdfGestureFilter.GestureType.SWIPE_RIGHT) {
                                gotoPage++;
                            }
                        } else {
                            if (type == PdfGestureFilter.GestureType.SWIPE_LEFT) {
                                gotoPage++;
                            } else if (type == PdfGestureFilter.GestureType.SWIPE_RIGHT) {
                                gotoPage--;
                            }
                        }

                        // Same chapter check as the side tap, but applied to the swipe's target
                        // page rather than the provider's page.
                        int chapterId = getChapterInfo(gotoPage, null);
                        if (chapterId == jumpChapter || streamType == STREAMING_TYPE.STREAMING_PAGE) {
                            onPageClick(gotoPage);
                        } else {
                            showReadAllChapterDlg(ArticlePdfViewerActivity.this, chapterId, gotoPage);
                        }
                    }

                }

                @Override
                public void onDrag(MotionEvent e1, MotionEvent e2,
                        float distanceX, float distanceY) {
                    if (viewer == null 
                            || viewer.getHamiBook() == null)
                        return;  
                    
                    super.onDrag(e1, e2, distanceX, distanceY);
                    // The cut mark layout is hidden while dragging or scaling and shown again when
                    // the gesture ends.
                    cutMarkLayout.setVisibility(View.GONE);
                }

                @Override
                public void onScale(float distanceX, float distanceY, float scaleRatio) {
                    if (viewer == null 
                            || viewer.getHamiBook() == null)
                        return;     
                    
                    super.onScale(distanceX, distanceY, scaleRatio);
                    cutMarkLayout.setVisibility(View.GONE);
                }

                @Override
                public void onDragEnd(MotionEvent e1, float x, float y) {
                    if (viewer == null 
                            || viewer.getHamiBook() == null)
                        return;  
                    
                    super.onDragEnd(e1, x, y);
                    cutMarkLayout.setVisibility(View.VISIBLE);
                }

                @Override
                public void onScaleEnd(float x, float y, float scale) {
                    if (viewer == null 
                            || viewer.getHamiBook() == null)
                        return;   
                    
                    super.onScaleEnd(x, y, scale);
                    cutMarkLayout.setVisibility(View.VISIBLE);
                }

                @Override
                public void onSingleTap(MotionEvent e) {
                    if (viewer == null 
                            || viewer.getHamiBook() == null)
                        return; 
                    
                    super.onSingleTap(e);
                    // A single tap drops the current mark view, so a later long press opens the
                    // default crop view instead of one sized to a mark.
                    mMarkView = null;
                    toggleMenu();
                    cutMarkLayout.setVisibility(View.VISIBLE);
                }

                @Override
                public void doDoubleTapZoomIn(float scaleRatio, float x, float y) {
                    LogUtil.w(TAG, "doDoubleTapZoomIn");

                    PageProvider provider = viewer.getPageProvider();
                    // The preview bitmap is recycled right after the draw call, so it serves only
                    // that one drawing.
                    Bitmap cacheImg = provider.createViewPortCahceImg(scaleRatio, x, y);
                    provider.getRenderViewAction().drawZoomInPreviewImage(cacheImg,
                            mWidth, mHeight);
                    if (cacheImg != null && !cacheImg.isRecycled()) {
                        cacheImg.recycle();
                    }
                    
                }

                @Override
                public void doDoubleTapZoomOut(float scaleRatio, float x, float y) {
                    LogUtil.w(TAG, "doDoubleTapZoomOut");
                    
                    PageProvider provider = viewer.getPageProvider();
                    Bitmap cacheImg = provider.createViewPortCahceImg(scaleRatio, x, y);
                    provider.getRenderViewAction().drawZoomOutPreviewImage(cacheImg,
                            mWidth, mHeight);
                    if (cacheImg != null && !cacheImg.isRecycled()) {
                        cacheImg.recycle();
                    }
                    
                }

                @Override
                public void onDoubleTap(MotionEvent e) {
                    if (viewer == null 
                            || viewer.getHamiBook() == null)
                        return;  
                    
                    super.onDoubleTap(e);
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    super.onLongPress(e);
                    showToorBar();
                    // With a mark view present, the crop view opens on the mark's bounds and the
                    // mark is hidden; otherwise the default crop view opens and
                    // getEditBookMemo("5") is called.
                    if(mMarkView!=null){
                        cropLayout.setVisibility(View.VISIBLE);
                        float l = mMarkView.getLeft();
                        float t = mMarkView.getTop();
                        float r = mMarkView.getRight();
                        float b = mMarkView.getBottom();
                        showCropView(new RectF(l, t, r, b));
                        mMarkView.setVisibility(View.GONE);
                    }else{
                        showCropView();
                        getEditBookMemo("5");
                    }
                }
            };
        }

        return gestureListener;
    }

    @Override
    protected void onDestroy() {
        // The chapter dialog is closed here so it does not stay attached after the activity is
        // destroyed.
        if (articleDlg != null && articleDlg.isShowing()) {
            articleDlg.dismiss();
        }
        super.onDestroy();
    }


    protected void doPageSideClick() {
        // currentPage is synced from the provider before the turn. The progress bar is one-based,
        // so page index 0 shows progress 1.
        currentPage = viewer.getPageProvider().getPageNo();
        int pageIndex = viewer.getHamiBook().getPageIndex(currentPage);
        readingProgressBar.setProgress(pageIndex + 1);
        onPageClick(currentPage);

        // The extended action bar is hidden on every side-tap turn.
        actionBarEx.setVisibility(View.GONE);
    }
    
    @Override
    protected void onPageClick(int pageNo) {
        // Download of the metadata is checked first; without it, no page can be resolved, so the
        // call returns.
        checkMetaDownload();
        if (!isMetaReady()) {
            return;
        }
        Log.i(TAG, "onPageClick( " + pageNo + " )");

        // chapterId starts at -1, so a positive jumpChapter always wins. Otherwise a non-negative
        // pageNo gives the chapter through getChapterInfo, and a negative pageNo leaves it at -1.
        int chapterId = -1;

        // 代表使用者在跳章節之後點擊翻頁，沒有使用者拖拉, slider，需要保留 chapterId
        if (chapterId == -1 && jumpChapter > 0) {
            chapterId = jumpChapter;
        } else if (pageNo > -1) {
            chapterId = getChapterInfo(pageNo, null);
        }
        
        // In STREAMING_NONE, the target becomes the first page of the chapter. The stored "pageNo"
        // column is one-based, so a stored 10 becomes page 9.
        if(streamType == STREAMING_TYPE.STREAMING_NONE){
            Cursor cursor = BookDBManager.getInst().getChapterAllItemNoMask(mHostBookID, String.valueOf(chapterId));
            if (null != cursor) {
                Log.i(getClass().getSimpleName(), "current chapter=" + chapterId + ", getCount: " + cursor.getCount());
                if (cursor.moveToFirst()) {
                    pageNo = cursor.getInt(cursor.getColumnIndexOrThrow("pageNo")) - 1;
                }
                cursor.close();
            }
        }

       
        // getPageIndex returns -1 for a page not in the book. In that case the index moves one
        // step from its current value, forward if the target lies after currentPage and back
        // otherwise.
        int mCurrentPPIndex = viewer.getHamiBook().getPageIndex(pageNo);
        if (mCurrentPPIndex > -1) {
            currentIndex = mCurrentPPIndex;
        } else {
            if (pageNo > currentPage) {
                currentIndex++;
            } else {
                currentIndex--;
            }
        }

        // The index is clamped to the book's range. For example, with 20 pages an index of -1
        // becomes 0 and shows the first-page toast, and an index of 20 becomes 19 and opens the
        // end dialog. Both messages appear only after the reader is initialised.
        if (currentIndex < 0) {
            if (isReaderInit) {
                Toast.makeText(HBApplication.getAppContext(), "\u5df2\u7d93\u662f\u9801\u9996",
                        Toast.LENGTH_SHORT).show();
            }
            currentIndex = 0;
        } else if (currentIndex > viewer.getHamiBook().getTotalPageNum() - 1) {
            if(isReaderInit){
            if (!mEndDialog.isShowing()) {
                mEndDialog.show();
            }
            }
            currentIndex = viewer.getHamiBook().getTotalPageNum() - 1;
        }

        // The page number is rebuilt from the clamped index, so currentPage always names a page in
        // the book.
        pageNo = viewer.getHamiBook().getPageNo(currentIndex);

        prevPage = currentPage;
        currentPage = pageNo;

        Log.i(getClass().getSimpleName(), "current chapter: " + chapterId + ", currentPage=" + currentPage);
        // Download state is keyed by one-based page number, hence currentPage + 1.
        if (DownloadLogic.getInstance().isPageDownloaded(mHostBookID, currentPage + 1)) {
            if (mPreviewPager != null) {
                mPreviewPager.setVisibility(View.VISIBLE);
                int position = book.getPageIndex(currentPage);
                if (book.isPageRightDirection()) {

                } else {
                    // When not in right direction, the pager position is mirrored: with 10 items,
                    // index 2 becomes position 7.
                    position = mPreviewPager.getAdapter().getCount() - 1 - position;
                }
                mPreviewPager.setCurrentItem(position, true);
            }
            // Final copies fix the chapter and page at posting time, so later turns do not change
            // what the delayed callback reports.
            final int ch = chapterId;
            final int pg = currentPage;
            // The finish callback runs 200 ms later and reports the page current at posting time.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    pageIsFinish(mHostBookID, ch, pg + 1, true);
                }
                
            }, 200);
            showLoadingFragment(false);
        } else {
            // 尚未下載的分頁，顯示讀取的畫面
            showLoadingFragment(true, 0);
        }
        // Streaming starts whether or not the page is already downloaded.
        startStreamingType(chapterId, currentPage);
        if(isReaderInit){
        if (isAddChangePageAlert) {
            removeChgPageAlert();
        }
        }
        // Set only at the end of the call, so the first call (initial load) shows neither toast
        // nor end dialog and keeps any change-page alert.
        isReaderInit = true;
    }
    
    /**
     * Moves streamType through its states. If the metadata is not ready, it first drops to NONE,
     * and NONE becomes SWITCH_CHAPTER. SWITCH_PAGE or PAGE then starts streaming of one-based page
     * + 1 and sets PAGE, while SWITCH_CHAPTER starts chapter streaming and sets CHAPTER. A state
     * of CHAPTER starts nothing and stays as it is.
     */
    private void startStreamingType(int chapter, int page) {
        if (!isMetaReady()) {
            streamType = STREAMING_TYPE.STREAMING_NONE;
        }
        if (streamType == STREAMING_TYPE.STREAMING_NONE) {
            streamType = STREAMING_TYPE.STREAMING_SWITCH_CHAPTER;
        }
        
        if (streamType == STREAMING_TYPE.STREAMING_SWITCH_PAGE
                || streamType == STREAMING_TYPE.STREAMING_PAGE) {
            //  書友文章支線： 下載該頁的 channel
            DownloadLogic.getInstance().startPageStreaming(SystemManager.getInstance()
                    .getCurrentUser(), mAllBook.getBook_id(), page + 1, mBookLogShelfType);
            streamType = STREAMING_TYPE.STREAMING_PAGE;
        } else if (streamType == STREAMING_TYPE.STREAMING_SWITCH_CHAPTER) {
            DownloadLogic.getInstance().startOnlyChapterStreaming(SystemManager.getInstance()
                    .getCurrentUser(), mAllBook.getBook_id(), chapter, mBookLogShelfType);
            streamType = STREAMING_TYPE.STREAMING_CHAPTER;
        }
    }
    
    /**
     * Asks whether to load a page outside the current chapter. Confirming sets
     * STREAMING_SWITCH_PAGE before calling onPageClick, so startStreamingType begins page
     * streaming for dstPageNo. Cancelling hides the loading screen and leaves the page unchanged.
     */
    public void showReadAllChapterDlg(Activity activity, final int chapterId,
            final int dstPageNo) {
        final Dialog mDialog = new CustomAlertDialogBuilder(
                activity,
                R.style.ShelfBookInfoDialog,
                activity.getString(R.string.kbook_alert)
                        + "\n\n"
                        + activity.getString(R.string.reader_chapter_streaming),
                "\u53D6\u6D88", "\u8F09\u5165",
                new CustomAlertDialogBuilder.CustomAlertDialogListener() {

                    @Override
                    public void onRightBtnOnClick() {
                        articleBoundTip = false;
                        
                        streamType = STREAMING_TYPE.STREAMING_SWITCH_PAGE;
                        onPageClick(dstPageNo);
                    }

                    @Override
                    public void onLeftBtnOnClick() {
                        showLoadingFragment(false);
                    }
                });

        // Each call replaces the stored reference, so onDestroy dismisses only the latest dialog.
        articleDlg = mDialog;
        mDialog.show();
    }
}
