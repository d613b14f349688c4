package com.cyvoria.eReader.activity.ppdf;

import android.database.Cursor;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;

import com.cyvoria.eReader.BaseReaderActivity;
import com.cyvoria.eReader.OnFragmentAction;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.book.data.BookInfo;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.DownloadLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.db.book.data.BookMemo;
import com.cyvoria.eReader.fragment.reader.ReaderQuickMenuFragment;
import com.cyvoria.eReader.manager.BookLogManager;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyOpenHamikoFromMainEvent;
import com.cyvoria.eReader.util.events.BusProvider;
import com.cyvoria.eReader.view.PdfPaintBarView;
import com.cyvoria.eReader.view.PdfToolBarView;
import com.cyvoria.eReader.view.QuickPopupView;
import com.cyvoria.eReader.view.ReaderQuickMenuView;
import com.cyvoria.eReader.view.crop.CropImageView;
import com.cyvoria.eReader.view.draw.DrawViewEx;
import com.cyvoria.eReader.viewer.newepub.SelectionObj;
import com.cyvoria.eReader.viewer.ppdf.PDFViewer;
import com.cyvoria.eReader.viewer.ppdf.PdfExtendLayout;
import com.cyvoria.eReader.viewer.purepdf.PPdfBook;
import com.cyvoria.eReader.widget.CommentLabelBar;
import java.util.HashMap;

public class NewPurePdfActivity extends BaseReaderActivity implements DownloadLogic.DownloadingListener,LoaderManager.LoaderCallbacks<Cursor>,OnFragmentAction {

    protected PdfExtendLayout pdf_extend_layout;
    protected ImageView mBookmark_l_ImgV = null;
    protected ImageView mBookmark_r_ImgV = null;
    protected ImageView displayImgV = null;

    protected QuickPopupView toolBarPopup;

    protected PdfPaintBarView drawToolLayout;
    protected DrawViewEx drawViewEx;
    protected String mTuyaFileName;
    protected int mTuyaSeqId;

    //memo
    private HashMap<String, BookMemo> memoListById;
    private HashMap<ImageView, BookMemo> memoList;
    protected ImageView mMarkView;

    protected PDFViewer pdfViewer;
    protected PPdfBook pdfBook;
    protected BookInfo bookInfo;
    protected String bookID;
    protected int currentPage = 0;

    protected boolean isRecommend;
    protected boolean isSingleChapter;
    protected boolean isChangeChapter;
    private boolean isNeverOpen;
    private boolean is_two_page_mode;
    private boolean is_portrait_mode;

    protected ReaderQuickMenuFragment mQuickMenuFragment;

    protected boolean isImportBook;
    protected Handler mHandler;
    protected boolean isRightDirection;
    protected boolean filterViewPagerOnTouch = false;

    protected RelativeLayout cutMarkLayout;

    private CropImageView cutView;

    protected CommentLabelBar commentLabelBar;


    /**
     * Recomputes which bookmark icons are visible for currentPage from the reading mode, the
     * direction and the account state; the icon images are set by initBookMarkInfo.
     */
    private void refreshBookMark() {
        refreshBookMarkLocation();

        mBookmark_r_ImgV.setVisibility(View.GONE);
        mBookmark_l_ImgV.setVisibility(View.GONE);

        // Single-chapter books hide bookmarks for trial users; other books hide them when nobody
        // is logged in or the account is an experience account. Both views are made GONE before
        // these checks, so an early return leaves them hidden.
        if(isSingleChapter && PersonalLogic.getInstance().isTrialUser())
            return;

        if(!isSingleChapter && (!PersonalLogic.getInstance().isLogin() ||
                PersonalLogic.getInstance().isExperience()))
            return;

        if(is_portrait_mode || !is_two_page_mode) {
            //Portrait Mode & Landscape Mode One Page
            ImageView showImgV = mBookmark_l_ImgV;
            try {
                if(isRightDirection) {
                    showImgV = mBookmark_r_ImgV;
                    // In one-page layouts the bookmark shows only when the view is within 30 of
                    // the top corner on the reading side; any exception from the viewer hides it
                    // instead of failing the refresh.
                    if(!pdfViewer.isOnRightSide(30) || !pdfViewer.isOnTopSide(30))
                        showImgV = null;
                } else {
                    if(!pdfViewer.isOnLeftSide(30) || !pdfViewer.isOnTopSide(30))
                        showImgV = null;
                }
            } catch (Exception e) {
                showImgV = null;
            }

            if(showImgV != null)
                showImgV.setVisibility(View.VISIBLE);
        } else {
            //Landscape Mode Two page
            boolean isShow_l = false;
            boolean isShow_r = false;

            int chapter = getSingleChapterPageIndex(currentPage);

            // In a book that is neither recommended nor a single chapter, the first chapter page
            // is drawn alone, so only one bookmark slot applies: left for right-to-left reading,
            // right otherwise.
            if(!isRecommend && !isSingleChapter && chapter == 0) {
                //single page
                if(isRightDirection)
                    isShow_l = true;
                else
                    isShow_r = true;

            } else {
                // A two-page book opened at its first page also shows as a single page, with the
                // same one-slot rule.
                if (((pdfBook.getTotalPageNum() == 2) && pdfBook.isFirstPage(currentPage))) {
                    //single page
                    if(isRightDirection)
                        isShow_l = true;
                    else
                        isShow_r = true;

                } else {
                    //double page
                    int nextChapter = -1;
                    // The neighbouring page counts only when getPageIndex returns neither -1 nor
                    // Integer.MAX_VALUE; otherwise nextChapter stays -1 and only the leading-side
                    // bookmark is shown, as for a last page with no partner.
                    if(pdfBook.getPageIndex(currentPage+1) != -1 &&
                            pdfBook.getPageIndex(currentPage+1) != Integer.MAX_VALUE ) {
                        nextChapter = getSingleChapterPageIndex(currentPage+1);
                    }

                    // In double-page layout the leading side is always shown; the trailing side is
                    // shown only when a next page exists.
                    if(isRightDirection) {
                        isShow_l = true;
                        if(nextChapter != -1)
                            isShow_r = true;
                    } else {
                        isShow_r = true;
                        if(nextChapter != -1)
                            isShow_l = true;
                    }
                }
            }

            mBookmark_r_ImgV.setVisibility(isShow_r ? View.VISIBLE : View.GONE);
            mBookmark_l_ImgV.setVisibility(isShow_l ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Keeps the drawing overlay in line with the page: it uses the viewer's zoom and the negated
     * scroll offset, so a scroll of (120, 40) becomes a translate of (-120, -40). Trial users get
     * no overlay.
     */
    private void refreshTuya() throws Exception {
        if(PersonalLogic.getInstance().isTrialUser())
            return;

        // Any exception from the viewer goes to the caller through the throws clause.
        PointF scrollPoint = pdfViewer.getScreenPoint();
        float scaleNum = pdfViewer.getScaleRatio();

        drawViewEx.setScaleNum(scaleNum);
        drawViewEx.setTranslat(-scrollPoint.x, -scrollPoint.y);
        drawViewEx.postInvalidate();
    }

    private void initPDFDisplay() {
        // Posted to mHandler so callers on other threads can change the view.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                displayImgV.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * The view is hidden before its bitmap is recycled, so a recycled bitmap is never drawn.
     */
    private void closePDFDisplay() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                displayImgV.setVisibility(View.GONE);
                PDFViewer.recycleBmp(displayImgV);
            }
        });
    }

    /**
     * Sets the bookmarked or unbookmarked image for each visible slot from stored bookmarks of the
     * page at zero-based section, then calls refreshBookMark for visibility.
     */
    private void initBookMarkInfo(int section) {
        refreshBookMarkLocation();

        mBookmark_r_ImgV.setVisibility(View.GONE);
        mBookmark_l_ImgV.setVisibility(View.GONE);

        if(isSingleChapter && PersonalLogic.getInstance().isTrialUser())
            return;

        if(!isSingleChapter && (!PersonalLogic.getInstance().isLogin() ||
                PersonalLogic.getInstance().isExperience()))
            return;

        String userId = SystemManager.getInstance().getCurrentUser();

        boolean isShow_l = false;
        boolean isShow_r = false;

        if(!is_portrait_mode && is_two_page_mode) {
            //Landscape Mode Two page
            int chapter = getSingleChapterPageIndex(section);

            if(!isRecommend && !isSingleChapter && chapter == 0) {
                //single page
                if(isRightDirection)
                    isShow_l = true;
                else
                    isShow_r = true;

            } else {
                if (((pdfBook.getTotalPageNum() == 2) && pdfBook.isFirstPage(section))) {
                    //single page
                    if(isRightDirection)
                        isShow_l = true;
                    else
                        isShow_r = true;

                } else {
                    //double page
                    int nextChapter = -1;
                    if(pdfBook.getPageIndex(section+1) != -1 &&
                            pdfBook.getPageIndex(section+1) != Integer.MAX_VALUE ) {
                        nextChapter = getSingleChapterPageIndex(section+1);
                    }

                    if(isRightDirection) {
                        isShow_l = true;
                        if(nextChapter != -1)
                            isShow_r = true;
                    } else {
                        isShow_r = true;
                        if(nextChapter != -1)
                            isShow_l = true;
                    }
                }
            }

            // Bookmark lookups use one-based page numbers while section is zero-based, so it is
            // advanced before querying; page 0 is checked as 1.
            section++;
            String currentPageIndex = BookLogic.getInstance().getBookPageInChapter(bookID, section);
            boolean isBookMark = BookLogic.getInstance().checkBookMarkExist(userId, bookID, currentPageIndex, section);
            if(isRightDirection) {
                if(isBookMark)
                    mBookmark_l_ImgV.setImageResource(R.drawable.ic_bookmark_l);
                else
                    mBookmark_l_ImgV.setImageResource(R.drawable.ic_unbookmark_l);

                if(isShow_r) {
                    // In right-to-left two-page mode the right-side slot holds the following page,
                    // so section is advanced a second time; it is now currentPage + 2 in one-based
                    // numbering.
                    section++;
                    currentPageIndex = BookLogic.getInstance().getBookPageInChapter(bookID, section);
                    isBookMark = BookLogic.getInstance().checkBookMarkExist(userId, bookID, currentPageIndex, section);
                    if(isBookMark)
                        mBookmark_r_ImgV.setImageResource(R.drawable.ic_bookmark_l);
                    else
                        mBookmark_r_ImgV.setImageResource(R.drawable.ic_unbookmark_l);
                } else {
                    mBookmark_r_ImgV.setImageResource(R.drawable.ic_unbookmark_l);
                }
            } else {
                if(isBookMark)
                    mBookmark_r_ImgV.setImageResource(R.drawable.ic_bookmark_l);
                else
                    mBookmark_r_ImgV.setImageResource(R.drawable.ic_unbookmark_l);

                if(isShow_l) {
                    currentPageIndex = BookLogic.getInstance().getBookPageInChapter(bookID, section);
                    // In left-to-right two-page mode section was already advanced by one, so the
                    // left-side page uses section + 1 for the bookmark check but still passes
                    // section to getBookPageInChapter.
                    isBookMark = BookLogic.getInstance().checkBookMarkExist(userId, bookID, currentPageIndex, section + 1);
                    if(isBookMark)
                        mBookmark_l_ImgV.setImageResource(R.drawable.ic_bookmark_l);
                    else
                        mBookmark_l_ImgV.setImageResource(R.drawable.ic_unbookmark_l);
                } else {
                    mBookmark_l_ImgV.setImageResource(R.drawable.ic_unbookmark_l);
                }
            }
        } else {
            //Portrait Mode
            section++;
            String currentPageIndex = BookLogic.getInstance().getBookPageInChapter(bookID, section);
            boolean isBookMark = BookLogic.getInstance().checkBookMarkExist(userId, bookID, currentPageIndex, section);
            if(isRightDirection) {
                if(isBookMark)
                    mBookmark_r_ImgV.setImageResource(R.drawable.ic_bookmark_l);
                else
                    mBookmark_r_ImgV.setImageResource(R.drawable.ic_unbookmark_l);
                mBookmark_r_ImgV.setVisibility(View.VISIBLE);
            } else {
                if(isBookMark)
                    mBookmark_l_ImgV.setImageResource(R.drawable.ic_bookmark_l);
                else
                    mBookmark_l_ImgV.setImageResource(R.drawable.ic_unbookmark_l);
                mBookmark_l_ImgV.setVisibility(View.VISIBLE);
            }
        }

        // refreshBookMark runs last and sets visibility again from the position of the viewport,
        // so the VISIBLE calls in the portrait branch above can be turned back to GONE.
        refreshBookMark();
    }

    /**
     * Only the bookmark slots in use for the current layout are reset: one slot in one-page modes,
     * both in two-page mode.
     */
    private void closeBookMark() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if(is_portrait_mode || !is_two_page_mode) {
                    if(isRightDirection) {
                        mBookmark_r_ImgV.setImageResource(R.drawable.bookmark_none);
                        mBookmark_r_ImgV.setVisibility(View.GONE);
                    } else {
                        mBookmark_l_ImgV.setImageResource(R.drawable.bookmark2_none);
                        mBookmark_l_ImgV.setVisibility(View.GONE);
                    }
                } else {
                    mBookmark_r_ImgV.setImageResource(R.drawable.bookmark_none);
                    mBookmark_r_ImgV.setVisibility(View.GONE);
                    mBookmark_l_ImgV.setImageResource(R.drawable.bookmark2_none);
                    mBookmark_l_ImgV.setVisibility(View.GONE);
                }
            }
        });
    }

    private void initBookTuYaInfo(int section) {
        try {
            String userId = SystemManager.getInstance().getCurrentUser();

            PointF baseSize = pdfViewer.getPdfPageSize();

            mTuyaFileName = "";
            mTuyaSeqId = 0;
            // The paint record is keyed by the one-based page number as a string. If no row is
            // found, the file name stays empty and the path falls back to the bare directory plus
            // "_tuya".
            Cursor cursor = BookLogic.getInstance().getPaintPathLastSeqId(userId, bookID, (section +1) + "");
            if(cursor != null) {
                if(cursor.moveToFirst()){
                    mTuyaFileName = cursor.getString(cursor.getColumnIndexOrThrow("fileName"));
                    mTuyaSeqId = cursor.getInt(cursor.getColumnIndexOrThrow("seqId"));
                }
                cursor.close();
            }

            String path = PersonalLogic.getInstance().getPersonalBookPaintDir() + "" + mTuyaFileName + "_tuya";

            // A page size that is zero or negative, such as before layout, skips init, so the
            // overlay keeps its earlier contents.
            if(baseSize.x > 0 && baseSize.y > 0)
                drawViewEx.init(path, (int)baseSize.x, (int)baseSize.y);

        } catch (Exception e) {
            e.printStackTrace();
        } catch (final OutOfMemoryError e) {
            e.printStackTrace();
            renderCatchError(section, e);
        }
    }

    private void closeBookTuYa() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                drawViewEx.clear();
            }
        });
    }

    @Deprecated
    private void openQuickMenu(final boolean isOpenBookInfo) {
        // The fragment and its listener are built once and reused until closeQuickMenu sets the
        // field back to null.
        if(mQuickMenuFragment == null) {
            mQuickMenuFragment = new ReaderQuickMenuFragment();
            Bundle bundle = new Bundle();
            bundle.putString("bookId", bookID);
            bundle.putInt("format", bookInfo.getFormat());
            bundle.putBoolean("isImportBook", isImportBook);
            bundle.putBoolean("isOpenEditModel", isImportBook);
            bundle.putBoolean("isOpenBookInfo", isOpenBookInfo);
            bundle.putBoolean("isNeverOpen", isNeverOpen);
            bundle.putInt("popupId", R.id.ppdf_popLayout);
            mQuickMenuFragment.setArguments(bundle);
            mQuickMenuFragment.setQuickMenuListener(new ReaderQuickMenuFragment.QuickMenuListener() {
                @Override
                public void closeQuickMenu() {
                    closeBookExtendInfo();
                    addInitBookExtendInfoThread(currentPage);

                    if(mQuickMenuFragment != null && mQuickMenuFragment.isAdded()) {
                        mQuickMenuFragment.closeQuickMenu();
                        mQuickMenuFragment = null;
                    }
                }

                @Override
                public void selected(ReaderQuickMenuView.QuickMenuItem itemType, ReaderQuickMenuView.SelectedCursorItem selectedCursorItem) {
                    if(selectedCursorItem != null) {
                        //閱讀記錄進行直接跳頁閱讀
                        int toSection = selectedCursorItem.pageNo -1;
                        isChangeChapter = true;
                        moveToPage(toSection);
                    }
                }

                @Override
                public String getNowChapter() {
                    return BookLogic.getInstance().getBookPageInChapter(bookID, currentPage +1);
                }

                @Override
                public void openLink(String url) {

                }

                @Override
                public void editNote(SelectionObj selObj) {

                }

                @Override
                public void editMemo(String localMemoId) {
                    openEditMemoNote(localMemoId);
                }
            });
        }

        // If the tag is already present, the menu is showing, so a second replace is not done.
        if (getSupportFragmentManager().findFragmentByTag("quick_menu") != null) {
            return;
        }

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.right_in, R.anim.fragment_out, R.anim.fragment_out, R.anim.right_out);
        transaction.replace(R.id.ppdf_popLayout, mQuickMenuFragment, "quick_menu");
        // commitAllowingStateLoss lets the menu open after state is saved;
        // executePendingTransactions applies it at once, before the toolbar is cleared.
        transaction.commitAllowingStateLoss();

        getSupportFragmentManager().executePendingTransactions();

        clearToolBar();
    }

    protected void openToolBar(){
        if(toolBarPopup == null) {
            // The popup is created only while toolBarPopup is null, so this listener and the
            // toolbar are set up once per popup.
            cutView.setOnSelectItemListener((view, itemIndex) -> {
                // 0->裁切,1->取消
                if(itemIndex == 1){
                    closeCrop();
                    mMarkView = null;
                }
            });

            toolBarPopup = new QuickPopupView(
                    this,
                    QuickPopupView.QuickOrientation.HORIZONTAL,
                    QuickPopupView.QuickPositionPriority.AUTO_UP,
                    true,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    SystemManager.getInstance().convertDpToPixel(64.0F));
            PdfToolBarView toolBarView = new PdfToolBarView(this, mMarkView!= null);
            toolBarView.setToolBarListener(new PdfToolBarView.ToolBarListener() {
                @Override
                public void selectTool(View view, PdfToolBarView.ToolType type) {
                    if(type == PdfToolBarView.ToolType.CUT) {

                    } else if(type == PdfToolBarView.ToolType.PAINT) {
                        closeCrop();
                        filterViewPagerOnTouch = true;
                        drawToolLayout.setVisibility(View.VISIBLE);

                        // Either an empty undo stack or an empty painting disables undo.
                        if(drawViewEx.isUndoEmpty())
                            drawToolLayout.setUndoEnabled(false);

                        if(drawViewEx.isPaintingEmpty())
                            drawToolLayout.setUndoEnabled(false);

                        BookLogManager.getInstance().saveMyDocStartLog(BookLogManager.MyDocMainType.PAINT, BookLogManager.MyDocSubType.PAINT_TOOL, false);

                    } else if(type == PdfToolBarView.ToolType.NOTE) {
                        try {
                            // getTag is called on mMarkView without a null check; if mMarkView is
                            // null the NullPointerException is caught here, but the DELETE branch
                            // below has no such catch.
                            BookMemo bookMemo = (BookMemo) mMarkView.getTag();
                            if(bookMemo != null){
                                saveMemoScreen(bookMemo, mMarkView);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        closeCrop();
                        mMarkView = null;
                        initBookMemoInfo(currentPage);

                        BookLogManager.getInstance().saveMyDocStartLog(BookLogManager.MyDocMainType.MEMO, BookLogManager.MyDocSubType.MEMO_TOOL_NOTE, false);

                    } else if(type == PdfToolBarView.ToolType.DELETE) {
                        BookMemo bookMemo = (BookMemo) mMarkView.getTag();
                        if(bookMemo != null){
                            if(bookMemo._id > 0){
                                BookLogic.getInstance().deleteBookMemoInfo(getContentResolver(),
                                        SystemManager.getInstance().getCurrentUser(),
                                        bookID,
                                        bookMemo._id);
                            }
                            // The memo is removed from the layout, from both maps and from the
                            // label bar, so they stay in step; the database row is deleted only
                            // when _id is positive, as rows not yet saved have none.
                            cutMarkLayout.removeView(mMarkView);
                            memoList.remove(mMarkView);
                            memoListById.remove(bookMemo._id);
                            commentLabelBar.removeLabel(String.valueOf(bookMemo._id));
                            mMarkView = null;
                        }
                        closeCrop();

                    } else if(type == PdfToolBarView.ToolType.CHATBOT) {
                        // The chatbot event is posted only while the network is reachable; when it
                        // is not, the tap does nothing and the crop stays open.
                        if(SystemManager.checkNetWorkState(NewPurePdfActivity.this)){
                            closeCrop();
                            String bookName = bookInfo.getBook_name();
                            NotifyOpenHamikoFromMainEvent actionEvent = new NotifyOpenHamikoFromMainEvent(bookName);
                            BusProvider.getInstance().post(actionEvent);
                        }

                    }
                }

                @Override
                public void selectColor(View view, PdfToolBarView.ColorType type, String colorStr) {

                }
            });

            // When a memo mark is being edited, tapping outside dismisses the popup, and dismissal
            // closes the crop and clears the selection.
            if(mMarkView != null){
                toolBarPopup.setOutsideTouchable(true);
                toolBarPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        closeCrop();
                        mMarkView = null;
                    }
                });
                toolBarView.isModify(true);
                BookMemo bookMemo = memoList.get(mMarkView);
                if(bookMemo != null)
                    toolBarView.setColor(bookMemo.maskColor);
            }

            toolBarPopup.addChildView(toolBarView);

            // With no mark selected, the bar is centred on the page; otherwise it is anchored to
            // the mark.
            if(mMarkView == null){
                if(toolBarPopup != null)
                    toolBarPopup.showAt(pdf_extend_layout, QuickPopupView.QuickPosition.CENTER);
            } else {
                if(toolBarPopup != null)
                    toolBarPopup.showAt(mMarkView);
            }
        }
    }
}
