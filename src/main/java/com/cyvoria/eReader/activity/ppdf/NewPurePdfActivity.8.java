package com.cyvoria.eReader.activity.ppdf;
import android.database.Cursor;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Toast;
import androidx.loader.app.LoaderManager;

import com.cyvoria.eReader.BaseReaderActivity;
import com.cyvoria.eReader.OnFragmentAction;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.DownloadLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.db.book.data.BookMemo;
import com.cyvoria.eReader.manager.BookLogManager;
import com.cyvoria.eReader.manager.BookManager;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.util.FileUtil;
import com.cyvoria.eReader.view.PdfPaintBarView;
import com.cyvoria.eReader.view.draw.DrawViewEx;
import com.cyvoria.eReader.viewer.purepdf.PPdfBook;
import com.cyvoria.eReader.viewer.view.ChapterGalleryAdapter;
import com.cyvoria.eReader.viewer.view.ImageViewerActionBar;
import com.cyvoria.eReader.widget.CommentLabelBar;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class NewPurePdfActivity extends BaseReaderActivity implements DownloadLogic.DownloadingListener,
        LoaderManager.LoaderCallbacks<Cursor>, OnFragmentAction {
    protected static boolean DEBUG;

    protected ImageViewerActionBar galleryBar;
    protected String bookID;
    protected boolean isChangeChapter;
    protected boolean isEDM;
    protected boolean isRecommend;

    protected boolean isSingleChapter;

    protected float screenDensity;

    protected int tmpPageNo;
    private boolean is_portrait_mode;
    private boolean is_two_page_mode;

    protected List<String> mPreviewList;

    protected int minReadPageIndex;
    protected PPdfBook pdfBook;

    protected String userID;
    protected String workingDirectory;

    public static final String TAG;
    private int DRAW_STROKE_2;
    private int DRAW_STROKE_4;
    private int DRAW_STROKE_6;
    private int DRAW_STROKE_8;
    private int ERASER_RATIO;

    protected ArrayList<Integer> trialPagesList;

    protected String articleChapter;
    protected int currentPage = 0;
    protected int lastReadingPage = 0;

    protected PdfPaintBarView drawToolLayout;
    protected DrawViewEx drawViewEx;
    protected ImageView mBookmark_l_ImgV;
    protected ImageView mBookmark_r_ImgV;

    protected Handler mHandler;

    protected Toast mToast;

    protected CommentLabelBar commentLabelBar;
    protected boolean filterViewPagerOnTouch = false;
    protected boolean isRightDirection;
    protected boolean actionBarExCloseing;
    protected int minReadIndex;
    protected int maxReadIndex;

    private HashMap<ImageView, BookMemo> memoList;
    private HashMap<String, BookMemo> memoListById;

    /**
     * Runs on the UI thread because it changes views and adapters of the chapter browser.
     */
    protected void initGallery() {
        runOnUiThread(new Runnable() {
            public void run() {
                NewPurePdfActivity.this.galleryBar.getChapterBrowser().setVisibility(View.VISIBLE);
                NewPurePdfActivity.this.galleryBar.getChapterBrowser()
                        .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                // Taps are ignored while the action bar is closing.
                                if (!NewPurePdfActivity.this.actionBarExCloseing) {
                                    int oldSelectId = (int) NewPurePdfActivity.this.galleryBar.getChapterBrowser()
                                            .getSelectedItemId();
                                    int nowSelectId = (int) NewPurePdfActivity.this.galleryBar.getChapterBrowser()
                                            .getAdapter().getItemId(position);
                                    // Gallery item ids are 1-based page numbers, and gotoPageid
                                    // converts them to a 0-based index.
                                    int gotoPageid = nowSelectId - 1;
                                    NewPurePdfActivity.this.isChangeChapter = true;
                                    final ChapterGalleryAdapter cAdapter = (ChapterGalleryAdapter) NewPurePdfActivity.this.galleryBar
                                            .getChapterBrowser().getAdapter();
                                    // In touch layout 1, tapping the item that is already selected
                                    // jumps to its page and closes the gallery. Tapping a
                                    // different item only selects it.
                                    if (cAdapter.getTouchLayout() == 1) {
                                        if (oldSelectId == nowSelectId) {
                                            NewPurePdfActivity.this.moveToPage(gotoPageid);
                                            NewPurePdfActivity.this.closeGallery(cAdapter.getTouchLayout());
                                            return;
                                        }
                                        cAdapter.setSelected(nowSelectId);
                                        // After 400 ms the adapter's chapter is set from the page
                                        // being read (currentPage + 1, which is 1-based), and the
                                        // list is redrawn.
                                        NewPurePdfActivity.this.mHandler.postDelayed(new Runnable() {
                                            public void run() {
                                                int currentPageNo = NewPurePdfActivity.this.currentPage + 1;
                                                String currentChapterId = BookLogic.getInstance()
                                                        .getChapterIdByPage(NewPurePdfActivity.this.bookID,
                                                                currentPageNo);
                                                cAdapter.setChapterId(currentChapterId);
                                                cAdapter.notifyDataSetChanged();
                                            }
                                        }, 400);
                                        return;
                                    }
                                    NewPurePdfActivity.this.closeGallery(cAdapter.getTouchLayout());
                                }
                            }
                        });
                ChapterGalleryAdapter mGalleryAdapter = null;
                // In recommend mode the gallery builds its own PPdfBook keyed by the device's
                // ANDROID_ID, falling back to a fixed string when none is available. If
                // construction fails, the adapter stays null.
                if (NewPurePdfActivity.this.isRecommend) {
                    try {
                        String deviceId = Settings.Secure
                                .getString(NewPurePdfActivity.this.getContentResolver(), "android_id");
                        if (deviceId == null) {
                            deviceId = "springhouse";
                        }
                        mGalleryAdapter = new ChapterGalleryAdapter(NewPurePdfActivity.this, null, 2, 1,
                                new PPdfBook(NewPurePdfActivity.this.bookID, NewPurePdfActivity.this.workingDirectory,
                                        deviceId, NewPurePdfActivity.this.is_two_page_mode,
                                        NewPurePdfActivity.this.is_portrait_mode));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    mGalleryAdapter = new ChapterGalleryAdapter(NewPurePdfActivity.this, null, 2, 1,
                            NewPurePdfActivity.this.pdfBook);
                }
                NewPurePdfActivity.this.galleryBar.setAdapter(mGalleryAdapter, new ImageViewerActionBar.GalleryListener() {
                    public void onSwipeUp() {
                        NewPurePdfActivity.this.closeGallery(0);
                    }
                });
            }
        });
    }

    /**
     * Sets currentPage, mPreviewList and the minReadIndex..maxReadIndex range for the current
     * mode. Single-chapter, recommend (trial) and EDM modes each narrow the page list in turn, and
     * only when none of them applies is the whole book used. Single-chapter and EDM modes throw
     * when articleChapter is empty, after openBookChapterError has already run.
     */
    private void initReadingPage() throws Exception {
        this.currentPage = this.lastReadingPage;
        if (this.isSingleChapter) {
            if (this.articleChapter.isEmpty()) {
                openBookChapterError();
                throw new Exception("The book article Chapter is empty String");
            }
            Cursor cursor = BookDBManager.getInst().getChapterAllItemNoMask(this.bookID, this.articleChapter);
            int startPage = -1;
            int endPage = -1;
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    try {
                        int pageNoIndex = cursor.getColumnIndexOrThrow("pageNo");
                        // Page numbers in the chapter table are 1-based, while currentPage and the
                        // page filter are 0-based. A stored pageNo of 5 becomes index 4.
                        startPage = cursor.getInt(pageNoIndex) - 1;
                        this.currentPage = startPage;
                        this.minReadPageIndex = startPage;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // The first and last rows of the cursor give the chapter's first and last page. If
                // the cursor is empty or the column is missing, both stay -1.
                if (cursor.moveToLast()) {
                    try {
                        int pageNoIndex2 = cursor.getColumnIndexOrThrow("pageNo");
                        endPage = cursor.getInt(pageNoIndex2) - 1;
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                }
                cursor.close();
            }
            // Both chapter bounds are mapped through getPageIndex before filtering, so the filter
            // receives positions in the book's page list rather than raw page numbers.
            int pageFristIndex = this.pdfBook.getPageIndex(this.minReadPageIndex);
            int pageLastIndex = this.pdfBook.getPageIndex(endPage);


            this.pdfBook.filterPageList(pageFristIndex, pageLastIndex);
            this.mPreviewList = this.pdfBook.getThumbList();
            // The thumbnail list's last entry is replaced by the "END_PAGE" marker, so the list
            // keeps its length and the final slot always stands for the end page, not a real
            // thumbnail.
            this.mPreviewList.remove(this.mPreviewList.size() - 1);
            this.mPreviewList.add("END_PAGE");
            this.minReadIndex = 0;
            // The highest readable index is size - 2 because the last slot holds "END_PAGE". For
            // example, 10 entries give readable indexes 0 to 8.
            this.maxReadIndex = this.mPreviewList.size() - 2;
            // A positive tmpPageNo overrides the chapter's first page as the starting page. It is
            // 1-based, so 3 opens index 2.
            if (this.isSingleChapter && this.tmpPageNo > 0) {
                this.currentPage = this.tmpPageNo - 1;

            }
            if (DEBUG) {
                Log(TAG, "minReadIndex=" + this.minReadIndex + ", maxReadIndex=" + this.maxReadIndex);
            }

        }
        if (this.isRecommend) {
            initTrailPageLimit();
            // An empty trial list turns recommend mode off. The page list is then left as the
            // earlier steps set it, or filled with the whole book if no other mode applies.
            if (this.trialPagesList.size() < 1) {
                this.isRecommend = false;
            } else {
                this.pdfBook.filterPageList(this.trialPagesList);
                this.mPreviewList = this.pdfBook.getThumbList();
                this.mPreviewList.remove(this.mPreviewList.size() - 1);
                this.mPreviewList.add("END_PAGE");
                if (DEBUG) {
                    for (int i = 0; i < this.trialPagesList.size(); i++) {
                        Log(TAG, "trialPagesList =" + String.valueOf(this.trialPagesList.get(i)));
                    }
                    Log(TAG, "mPreviewList=" + this.mPreviewList.size() + ", trialPagesList=" + this.trialPagesList
                            .size());
                    for (int i2 = 0; i2 < this.mPreviewList.size(); i2++) {
                        Log(TAG, "mPreviewList =" + this.mPreviewList.get(i2));
                    }
                }
                // The trial list is compared against the 0-based currentPage, but when the page is
                // not found, its first entry is treated as 1-based. A trial list starting at 7
                // puts the reader on index 6.
                if (!this.trialPagesList.contains(Integer.valueOf(this.currentPage))) {
                    this.currentPage = this.trialPagesList.get(0).intValue() - 1;

                }
                this.minReadIndex = 0;
                this.maxReadIndex = this.mPreviewList.size() - 2;
            }
        }
        if (this.isEDM) {
            int startPage3 = -1;
            int endPage3 = -1;
            if (this.articleChapter.isEmpty()) {
                openBookChapterError();
                throw new Exception("The book article Chapter is empty String");
            }
            Cursor cursor2 = BookDBManager.getInst().getChapterAllItemNoMask(this.bookID, this.articleChapter);
            if (cursor2 != null) {
                if (cursor2.moveToFirst()) {
                    try {
                        int pageNoIndex3 = cursor2.getColumnIndexOrThrow("pageNo");
                        startPage3 = cursor2.getInt(pageNoIndex3) - 1;
                        this.currentPage = startPage3;
                    } catch (Exception e3) {
                        e3.printStackTrace();
                    }
                }
                if (cursor2.moveToLast()) {
                    try {
                        int pageNoIndex4 = cursor2.getColumnIndexOrThrow("pageNo");
                        endPage3 = cursor2.getInt(pageNoIndex4) - 1;
                    } catch (Exception e4) {
                        e4.printStackTrace();
                    }
                }
                cursor2.close();
            }
            this.pdfBook.filterPageList(this.pdfBook.getPageIndex(startPage3), this.pdfBook.getPageIndex(endPage3));
            this.mPreviewList = this.pdfBook.getThumbList();
            this.mPreviewList.remove(this.mPreviewList.size() - 1);
            this.mPreviewList.add("END_PAGE");
            this.minReadIndex = 0;
            this.maxReadIndex = this.mPreviewList.size() - 2;
            if (DEBUG) {
                Log(TAG, "minReadIndex=" + this.minReadIndex + ", maxReadIndex=" + this.maxReadIndex);
            }
        }
        if (!this.isRecommend && !this.isSingleChapter && !this.isEDM) {
            // In full-book mode, the chapter only sets the starting page when no reading position
            // above page 0 was restored.
            if (!this.articleChapter.isEmpty() && this.currentPage <= 0) {
                Cursor cursor3 = BookDBManager.getInst().getChapterAllItemNoMask(this.bookID, this.articleChapter);
                if (cursor3 != null) {
                    if (cursor3.moveToFirst()) {
                        try {
                            int pageNoIndex5 = cursor3.getColumnIndexOrThrow("pageNo");
                            this.currentPage = cursor3.getInt(pageNoIndex5) - 1;
                        } catch (Exception e5) {
                            e5.printStackTrace();
                        }
                    }
                    cursor3.close();
                }
            }
            this.pdfBook.filterAllPageList();
            this.mPreviewList = this.pdfBook.getThumbList();
            this.mPreviewList.remove(this.mPreviewList.size() - 1);
            this.mPreviewList.add("END_PAGE");
            this.minReadIndex = 0;
            this.maxReadIndex = this.mPreviewList.size() - 2;
        }
    }

    /**
     * init bookmark
     */
    private void initBookMark() {
        if (this.mBookmark_l_ImgV != null) {
            // Taps count only while the icon is visible, so a hidden bookmark icon cannot toggle
            // anything.
            this.mBookmark_l_ImgV.setOnClickListener((view) -> {
                if (mBookmark_l_ImgV.getVisibility() == View.VISIBLE) {
                    toggleBookMark(false);
                }
            });
        }
        if (this.mBookmark_r_ImgV != null) {
            this.mBookmark_r_ImgV.setOnClickListener((view) -> {
                if (mBookmark_r_ImgV.getVisibility() == View.VISIBLE) {
                    toggleBookMark(true);
                }
            });
        }
    }

    /**
     * toggle bookmark
     *
     * @param isCurrentRight true when the right-side bookmark was tapped
     */
    private void toggleBookMark(boolean isCurrentRight) {
        // Bookmarks need a logged-in, non-experience account. Any earlier toast is cancelled so
        // messages don't queue up.
        if (!PersonalLogic.getInstance().isLogin()) {
            if (this.mToast != null) {
                this.mToast.cancel();
            }
            this.mToast = Toast.makeText(this, getString(R.string.slide_menu_plz_login), Toast.LENGTH_LONG);
            mToast.show();
            return;
        }
        if (PersonalLogic.getInstance().isExperience()) {
            showToast(getResources().getString(R.string.experience_toast_no_favorite));
            return;
        }
        String userId = SystemManager.getInstance().getCurrentUser();
        int currentShowPageIndex = this.currentPage;
        // In portrait or single-page layout only one page is shown, so the tap always refers to
        // the current page. In two-page layout without right-to-left direction the sides are
        // swapped.
        if (this.is_portrait_mode ||
                !this.is_two_page_mode) {
            isCurrentRight = false;
        } else if (!this.isRightDirection) {
            isCurrentRight = !isCurrentRight;
        }
        // showIndex is 1-based. With currentPage 4, the left page gives 5 and the right page gives
        // 6.
        int showIndex = currentShowPageIndex + 1 + (isCurrentRight ? 1 : 0);
        String bookPageID = BookLogic.getInstance().getBookPageInChapter(this.bookID, showIndex);
        // Tapping toggles: an existing bookmark for this page has its file and record deleted,
        // otherwise a new one is created.
        boolean bookMarkExist = BookLogic.getInstance().checkBookMarkExist(userId, this.bookID, bookPageID, showIndex);
        if (!bookMarkExist) {
            // The current time in milliseconds is the file name shared by the copied image and the
            // bookmark record.
            String fileName = String.valueOf(System.currentTimeMillis());
            String destFullPath = BookManager.getInstance().getPersonalBookMarkDir() + fileName;
            // The bookmark thumbnail is copied from the current page's preview, even when the
            // right-hand page of a two-page spread is bookmarked.
            int pageIndex = this.pdfBook.getPageIndex(this.currentPage);
            FileUtil.copyFileFast(this.mPreviewList.get(pageIndex), destFullPath);
            //add bookMark
            BookLogic.getInstance()
                    .insertBookMark(userId, this.bookID, bookPageID, showIndex, fileName);
        } else {
            BookLogic.getInstance()
                    .deleteBookMarkFileByPage(this.bookID, bookPageID, showIndex);
            BookLogic.getInstance()
                    .deleteCurrentUserBookmarkByPage(this.bookID, bookPageID, showIndex);
        }
        BookLogManager.getInstance()
                .saveMyDocStartLog(BookLogManager.MyDocMainType.BOOKMARK, BookLogManager.MyDocSubType.BOOKMARK_TOOL,
                        true);

        // The bookmark state is reloaded from storage before the icons are redrawn, so they match
        // what was just saved or deleted.
        initBookMarkInfo(this.currentPage);

        refreshBookMark();
    }

    /**
     * init memo
     */
    private void initBookMemo() {
        // Both memo maps are recreated here, which drops any memos held before.
        this.memoList = new HashMap<>();
        this.memoListById = new HashMap<>();
        this.commentLabelBar.setOnLabelClickListener(new CommentLabelBar.OnLabelClickListener() {
            @Override
            public void onLabelClick(String memoNoteTag) {
                // Editing a memo has the same login and experience-account checks as bookmarks.
                if (!PersonalLogic.getInstance().isLogin()) {
                    if (NewPurePdfActivity.this.mToast != null) {
                        NewPurePdfActivity.this.mToast.cancel();
                    }
                    NewPurePdfActivity.this.mToast = Toast
                            .makeText(NewPurePdfActivity.this, NewPurePdfActivity.this.getString(R.string.slide_menu_plz_login),
                                    Toast.LENGTH_LONG);
                    NewPurePdfActivity.this.mToast.show();
                } else if (PersonalLogic.getInstance().isExperience()) {
                    NewPurePdfActivity.this.showToast(NewPurePdfActivity.this.getResources().getString(R.string.experience_toast_no_favorite));
                } else {
                    NewPurePdfActivity.this.openEditMemoNote(memoNoteTag);
                    BookLogManager.getInstance().saveMyDocStartLog(BookLogManager.MyDocMainType.MEMO, BookLogManager.MyDocSubType.MEMO_COLOR_NOTE, false);
                }
            }
        });
    }

    /**
     * init tuya
     */
    private void initTuYa() {
        // Drawing is set up only in portrait or single-page layout. Otherwise the drawing view and
        // toolbar are hidden.
        if (this.is_portrait_mode || !this.is_two_page_mode) {
            // Stroke widths are scaled by screen density once per call, so calling this again
            // would scale them a second time.
            this.DRAW_STROKE_2 = (int) (((float) this.DRAW_STROKE_2) * this.screenDensity);
            this.DRAW_STROKE_4 = (int) (((float) this.DRAW_STROKE_4) * this.screenDensity);
            this.DRAW_STROKE_6 = (int) (((float) this.DRAW_STROKE_6) * this.screenDensity);
            this.DRAW_STROKE_8 = (int) (((float) this.DRAW_STROKE_8) * this.screenDensity);
            //init tu ya tool status
            final String[] toolsStauts = UserPreferencesManager.getInstance().getTuYaToolStatusByUser(this.userID);
            if (toolsStauts != null) {
                PdfPaintBarView.PaintBrushType paintBrushType = PdfPaintBarView.PaintBrushType.valueOf(toolsStauts[0]);
                PdfPaintBarView.PaintColorType paintColorType = PdfPaintBarView.PaintColorType.valueOf(toolsStauts[1]);
                PdfPaintBarView.PaintAlphaValue paintAlphaValue = PdfPaintBarView.PaintAlphaValue.valueOf(toolsStauts[2]);
                this.drawToolLayout.setPaintBar(paintBrushType, paintColorType, paintAlphaValue);
            }

            this.drawViewEx.setDrawViewExListener(new DrawViewEx.DrawViewExListener() {

                @Override
                public boolean filerTouch() {
                    // Drawing takes touches only while the view pager is not filtering them.
                    return !NewPurePdfActivity.this.filterViewPagerOnTouch;

                }

                @Override
                public void onDrawEnd() {
                    // The undo and delete buttons are only ever enabled here. They are disabled in
                    // selectUndo.
                    if (!NewPurePdfActivity.this.drawViewEx.isUndoEmpty()) {
                        //If there is any ink to be 'undone', the 'undo' and the 'delete' button are enabled.
                        NewPurePdfActivity.this.drawToolLayout.setUndoEnabled(true);
                        NewPurePdfActivity.this.drawToolLayout.setDeleteEnabled(true);
                    }
                }
            });

            this.drawToolLayout.setPaintBarListener(new PdfPaintBarView.PaintBarListener() {

                @Override
                public void changeSetting(View view, PdfPaintBarView.PaintType paintType,
                                          PdfPaintBarView.PaintBrushType paintBrushType,
                                          PdfPaintBarView.PaintColorType paintColorType,
                                          PdfPaintBarView.PaintAlphaValue paintAlphaValue) {
                    switch (paintType) {

                        case PEN:
                            NewPurePdfActivity.this.drawViewEx.setPaintMode();
                            break;
                        case ERASER:
                            NewPurePdfActivity.this.drawViewEx.setEraseMode();
                            // The eraser uses ERASER_RATIO to scale its stroke.
                            NewPurePdfActivity.this.drawViewEx.setEraseStrokeScaleNum(NewPurePdfActivity.this.ERASER_RATIO);
                            break;
                        default:
                            break;
                    }

                    switch (paintBrushType) {
                        case Brush_1:
                            NewPurePdfActivity.this.drawViewEx.setPaintStrokeWidth(NewPurePdfActivity.this.DRAW_STROKE_2);
                            break;
                        case Brush_2:
                            NewPurePdfActivity.this.drawViewEx.setPaintStrokeWidth(NewPurePdfActivity.this.DRAW_STROKE_4);
                            break;
                        case Brush_3:
                            NewPurePdfActivity.this.drawViewEx.setPaintStrokeWidth(NewPurePdfActivity.this.DRAW_STROKE_6);
                            break;
                        case Brush_4:
                            NewPurePdfActivity.this.drawViewEx.setPaintStrokeWidth(NewPurePdfActivity.this.DRAW_STROKE_8);
                            break;
                        default:
                            break;
                    }

                    switch (paintColorType) {
                        case BLUE:
                            NewPurePdfActivity.this.drawViewEx.setPaintColor(0x477DD0);
                            break;
                        case RED:
                            NewPurePdfActivity.this.drawViewEx.setPaintColor(0xAE1342);
                            break;
                        case GREEN:
                            NewPurePdfActivity.this.drawViewEx.setPaintColor(0xCDEF79);
                            break;
                        case YELLOW:
                            NewPurePdfActivity.this.drawViewEx.setPaintColor(0xFDC234);
                            break;
                        default:
                            break;
                    }
                    switch (paintAlphaValue) {
                        // Alpha values are out of 255: 0xBF is 191, 0x7F is 127 and 0x3F is 63.
                        case ALPHA_100:
                            NewPurePdfActivity.this.drawViewEx.setPaintAlpha(0xFF);
                            break;
                        case ALPHA_75:
                            NewPurePdfActivity.this.drawViewEx.setPaintAlpha(0xBF);
                            break;
                        case ALPHA_50:
                            NewPurePdfActivity.this.drawViewEx.setPaintAlpha(0x7F);
                            break;
                        case ALPHA_25:
                            NewPurePdfActivity.this.drawViewEx.setPaintAlpha(0x3F);
                            break;
                        default:
                            break;
                    }
                    // Every change is saved for this user, and the saved values are restored by
                    // the status lookup above.
                    UserPreferencesManager.getInstance()
                            .setTuYaToolStatusByUser(NewPurePdfActivity.this.userID, paintBrushType.toString(), paintColorType.toString(),
                                    paintAlphaValue.toString());
                }

                @Override
                public void move(View view) {
                }

                @Override
                public void selectSave(View view) {
                    // Touch filtering is cleared before saving, and saveTuYa runs on a separate
                    // thread so the UI thread stays free behind the progress dialog.
                    NewPurePdfActivity.this.filterViewPagerOnTouch = false;
                    NewPurePdfActivity.this.showProgressDialog("儲存中.....");
                    new Thread() {
                        public void run() {
                            NewPurePdfActivity.this.saveTuYa();
                        }
                    }.start();
                    BookLogManager.getInstance().saveMyDocEndLog(BookLogManager.MyDocMainType.PAINT);
                }

                @Override
                public void selectUndo(View view) {
                    NewPurePdfActivity.this.drawViewEx.unDo();
                    if (NewPurePdfActivity.this.drawViewEx.isUndoEmpty()) {
                        NewPurePdfActivity.this.drawToolLayout.setUndoEnabled(false);
                    }
                    if (NewPurePdfActivity.this.drawViewEx.isPaintingEmpty()) {
                        NewPurePdfActivity.this.drawToolLayout.setUndoEnabled(false);
                    }
                }

                @Override
                public void selectDelete(View view) {
                    NewPurePdfActivity.this.deleteTuYa();
                }

                @Override
                public void selectCancel(View view) {
                    NewPurePdfActivity.this.cancelTuYaView();
                }
            });
            // The paint bar refresh is posted so that it runs after the current UI pass.
            this.mHandler.post(new Runnable() {

                @Override
                public void run() {
                    NewPurePdfActivity.this.drawToolLayout.refreshPaintBarView();
                }
            });
            return;
        }
        this.drawViewEx.setVisibility(View.GONE);
        this.drawToolLayout.setVisibility(View.GONE);
    }
}
