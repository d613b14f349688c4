package com.cyvoria.eReader.activity.ppdf;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Toast;
import androidx.loader.app.LoaderManager;

import com.cyvoria.eReader.BaseReaderActivity;
import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.OnFragmentAction;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.book.data.BookInfo;
import com.cyvoria.eReader.book.data.BookInfoForPostPisData;
import com.cyvoria.eReader.book.data.MyDocumentData;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.DownloadLogic;
import com.cyvoria.eReader.business.logic.SyncNotesLogic;
import com.cyvoria.eReader.db.book.data.BookMemo;
import com.cyvoria.eReader.fragment.personal.MyDocumentMemoFragment;
import com.cyvoria.eReader.fragment.reader.ReaderQuickMenuFragment;
import com.cyvoria.eReader.manager.BookLogManager;
import com.cyvoria.eReader.manager.CommunicationsManager;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.util.KBFacebookSDK;
import com.cyvoria.eReader.util.LogUtil;
import com.cyvoria.eReader.view.CustomAlertDialogBuilder;
import com.cyvoria.eReader.view.MyDocumentMemoDialog;
import com.cyvoria.eReader.view.ReaderChgPageAlertView;
import com.cyvoria.eReader.view.ReaderToolViewV6;
import com.cyvoria.eReader.viewer.ppdf.PDFViewer;
import com.cyvoria.eReader.viewer.purepdf.PPdfBook;
import com.cyvoria.eReader.viewer.view.ImageViewerActionBar;
import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;

public class NewPurePdfActivity extends BaseReaderActivity implements DownloadLogic.DownloadingListener, LoaderManager.LoaderCallbacks<Cursor>, OnFragmentAction {

    protected static boolean DEBUG = false;
    private static int REQUESTCODE_ASK_PERMISSION_SETTING = 1001;
    protected PPdfBook pdfBook;
    protected PDFViewer pdfViewer;
    protected ImageViewerActionBar galleryBar;
    protected ReaderQuickMenuFragment mQuickMenuFragment;
    protected Handler mHandler;
    protected String bookID,packageId,userID,workingDirectory;
    protected BookInfo bookInfo;
    protected boolean isImportBook;
    private boolean is_two_page_mode;
    private boolean is_portrait_mode;
    private boolean isNeverOpen;

    protected boolean isRightDirection;
    protected boolean isSingleChapter;
    protected int minReadPageIndex;
    protected int bookLogShelfType;
    protected boolean openGallery,actionBarExCloseing;
    private boolean isShowEditTips;
    private CustomAlertDialogBuilder mEditTipsDialog;
    protected ArrayList<Integer> trialPagesList;

    protected ReaderToolViewV6 mToolView;
    protected ReaderChgPageAlertView mChangePageAlertView;
    protected String mReadChapterTime;//讀取時間
    protected String logChapter;//紀錄時的章節
    protected int logPageHit;
    protected int currentPage = 0;//選到的頁面

    /** 記錄讀取時間 */
    private class SaveReadingLogThread implements Runnable {
        private int pageIndex;
        public SaveReadingLogThread(int pageIndex) {
            this.pageIndex = pageIndex;
        }
        @Override
        public void run() {
            try {
                int pageNum = pageIndex + 1;
                // Progress is the 1-based page number divided by the total page count. For
                // example, index 9 of 200 pages gives 10 / 200 = 0.05.
                float progress = (float) pageNum / pdfTotalPages;
                String chapter = getChapterInfo(pageIndex, null);
                // The page number is passed as a 1-based string.
                BookLogic.getInstance().updateBookLastReadTimeByPage(bookID, chapter, ""+pageNum, progress);
                saveChapterLog(chapter);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    private ExecutorService log_executor;
    private LinkedBlockingQueue<Runnable> init_queue ;
    private ExecutorService init_executor ;
    /**
     * 取得目前頁面頁數
     * */
    protected int getViewerPageIndex(){
        // In a single-chapter book the viewer counts from 0 inside the chapter. minReadPageIndex
        // is added to get the book-wide index. With minReadPageIndex 40 and viewer index 2, the
        // result is 42.
        if(isSingleChapter)
            return pdfViewer.getPdfPageIndex() + minReadPageIndex;
        else
            return pdfViewer.getPdfPageIndex();
    }
    private class InitExtendInfoThread implements Runnable {
        public int pageIndex;
        public InitExtendInfoThread(int pageIndex) {
            this.pageIndex = pageIndex;
        }
        @Override
        public boolean equals(Object o) {
            // Two tasks are equal when they target the same page index. The queue check in
            // addInitBookExtendInfoThread relies on this to drop a repeat request for one page.
            return o instanceof InitExtendInfoThread && ((InitExtendInfoThread)o).pageIndex == pageIndex;
        }
        @Override
        public void run() {
            try {
                // The task only runs if the reader is still on the page it was queued for, so
                // pages flicked past quickly are skipped.
                if(getViewerPageIndex() == pageIndex) {
                    // The 250 ms wait comes before the extra info is loaded, so the page can
                    // settle first.
                    Thread.sleep(250);
                    // The page is not re-checked after the wait.
                    initBookExtendInfo(pageIndex);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    private void openEditMemoNote(final String indexId) {
        BookMemo bookMemo = BookLogic.getInstance().getBookMemoInfoById(this.userID, this.bookInfo.getBook_id(), indexId);
        MyDocumentData memo = new MyDocumentData();
            memo.setIndexId(indexId);
            memo.setBookid(bookMemo.getBookId());
            memo.setUserid(bookMemo.getUserId());
            memo.setContent(bookMemo.getContents());
            StringBuilder ChapterInfoBuilder = new StringBuilder();
            getChapterInfo(currentPage, ChapterInfoBuilder);
            memo.setChaptername(ChapterInfoBuilder.toString());
            memo.setNote(bookMemo.getNote());
            memo.setChapter(String.valueOf(bookMemo.getChapter()));
            memo.setPageno(String.valueOf(this.currentPage + 1));
            memo.setLastModifiedTime(bookMemo.getLastModifiedTime());
            memo.setFilename(bookMemo.fileName);
            memo.setBookname(this.bookInfo.getBook_name());

        if (SystemManager.getInstance().isPad()) {
            Dialog itemMemoEditDialog = new MyDocumentMemoDialog(this, R.style.MydocumentDialog, memo, false, false, new MyDocumentMemoDialog.MemoEditNoteDialogListener() {
                @Override
                public void onSave() {
                    BookLogManager.getInstance().saveMyDocEndLog(BookLogManager.MyDocMainType.MEMO);
                }

                @Override
                public void onFinish() {
                    NewPurePdfActivity.this.getSupportFragmentManager().popBackStack();
                    initBookMemoInfo(currentPage);
                }

                @Override
                public void onDelete() {
                }
            });
            itemMemoEditDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            itemMemoEditDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            itemMemoEditDialog.show();
        } else {
            MyDocumentMemoFragment fragment = new MyDocumentMemoFragment();
            Bundle bundle = new Bundle();
                bundle.putString("type", "Memo");
                bundle.putString("BookId", memo.getBookid());
            bundle.putString("Chapter", memo.getChapter());
            bundle.putString("UserId", memo.getUserid());

            bundle.putString("PageNo", memo.getPageno());
            bundle.putString("indexId", memo.getIndexId());

            bundle.putString("Content", memo.getContent());
            bundle.putString("ChapterName", memo.getChaptername());
            bundle.putString("getNote", memo.getNote());
            bundle.putString("LastModifiedTime", memo.getLastModifiedTime());
            bundle.putString("fileName", memo.getFilename());

            bundle.putString("bookName", this.bookInfo.getBook_name());
            bundle.putBoolean("isOpenBookOrInfo", true);

            fragment.setArguments(bundle);
            fragment.setEditNoteDialogListener(new MyDocumentMemoFragment.MemoEditNoteListener() {
                public void onSave() {
                    BookLogManager.getInstance().saveMyDocEndLog(BookLogManager.MyDocMainType.MEMO);
                }

                public void onFinish() {
                    NewPurePdfActivity.this.getSupportFragmentManager().popBackStack();
                    initBookMemoInfo(currentPage);
                }

                public void onDelete() {
                }
            });
            addFragment(fragment, R.anim.right_in, R.anim.fragment_out, R.anim.fragment_out, R.anim.right_out);
        }
    }

    /** 是否已开启推播功能 */
    private boolean checkPushServerIsOpen() {
        boolean isPushServerOpen = UserPreferencesManager.getInstance().getPushServer();
        if (!isPushServerOpen) {
            String alertMessage = getString(R.string.kbook_alert) + "\n" + "\n" + "裝置『推播通知』功能未開啟，無法設定新刊追蹤!立即開啟?";
            Dialog ShelfBookInfoDialog = new CustomAlertDialogBuilder(this, R.style.ShelfBookInfoDialog, alertMessage, getString(R.string.edit_cancel), getString(R.string.Confirm), new CustomAlertDialogBuilder.CustomAlertDialogListener() {
                @Override
                public void onRightBtnOnClick() {
                    UserPreferencesManager.getInstance().savePushServer(true);
                    CommunicationsManager.getInstance().sendPushServer();
                    setBookNotify();
                }

                @Override
                public void onLeftBtnOnClick() {

                }
            });
            ShelfBookInfoDialog.setCancelable(false);
            ShelfBookInfoDialog.show();
        }
        return isPushServerOpen;
    }

    /** 是否设定系列书新刊通知 */
    private void setBookNotify() {
        String seriesBookName = BookLogic.getInstance().getSeriesBookNameByISBN(bookInfo.getBook_ISBN());
        String alertMessage = getString(R.string.kbook_alert) + "\n" + "\n" + "是否想要收到「" + seriesBookName + "」系列的新刊通知？";
        Dialog ShelfBookInfoDialog = new CustomAlertDialogBuilder(this, R.style.ShelfBookInfoDialog, alertMessage, "否", "是", new CustomAlertDialogBuilder.CustomAlertDialogListener() {
            @Override
            public void onRightBtnOnClick() {
                BookLogic.getInstance().subscribeBook(bookID, bookInfo.getBook_name(), bookInfo.getBook_ISBN());
            }

            @Override
            public void onLeftBtnOnClick() {
            }
        });
        ShelfBookInfoDialog.setCancelable(true);
        ShelfBookInfoDialog.show();
    }
    /**
     * Empty chapters are ignored. The first non-empty chapter only starts the timer and zeroes the
     * hit count.
     */
    protected void saveChapterLog(String chapter) {
        if (chapter.isEmpty()) return;
        // logChapter must not be null here, or the call throws.
        if(logChapter.isEmpty()){
            mReadChapterTime = String.valueOf(System.currentTimeMillis());
            logPageHit = 0;
            logChapter = chapter;
            return;
        }else if(chapter.equalsIgnoreCase("-1")){//從位在封面切回來，重置時間避免把前面時間算上
            recordReadLog(chapter , logPageHit);
        }else if (!logChapter.equals(chapter)) {//切換章節才新增LOG
            recordReadLog(logChapter,logPageHit);
        } else {//同一個章節就不要存了但要把pageHit補上去
            // Staying in the same chapter only counts one more page hit.
            logPageHit++;
        }
        // This runs for every branch except the first-chapter start, which already set logChapter.
        logChapter = chapter;
    }
    /** 作讀取記錄 */
    protected void recordReadLog(String chapter, int pageHit) {
        try {
            // Nothing is logged until saveChapterLog has set a start time and a book id is known.
            if (mReadChapterTime != null && !mReadChapterTime.isEmpty() && bookID != null && !bookID.isEmpty()) {
                com.cyvoria.eReader.db.book.data.Log log = BookLogManager.getInstance().saveDefaultLog(4);
                    log.setBookId(bookID);
                    log.setStartTime(mReadChapterTime);
                long current = System.currentTimeMillis();
                // The duration is measured from the stored start time in milliseconds. A start of
                // 1000 and a current time of 61000 give 60000.
                long logTimeLength = current - Long.parseLong(mReadChapterTime);
                    log.setEndTime(String.valueOf(current));
                    log.setChapter(String.valueOf(chapter));
                    log.setPageHit(String.valueOf(pageHit));
                    log.setIsImport(isImportBook ? "1" : "0");

                    log.setPackageId(packageId == null ? "" : packageId);
                    log.setCategoryId((bookInfo != null && bookInfo.getBook_category() != null) ? bookInfo.getBook_category() : "");
                    // The timer and hit count are reset before the chapter "0" early return, so
                    // that chapter still restarts the timing.
                    mReadChapterTime = String.valueOf(System.currentTimeMillis());
                    logPageHit = 0;
                    // The analytics event is sent for every chapter, including "0".
                    HBApplication.setFirebaseLogEvent(getString(R.string.category_cagegory_book_readtime) + "_" + bookID, getString(R.string.action_readtime), String.valueOf(chapter), logTimeLength);

                // Chapter "0" is reported to analytics but never stored as a reading log.
                if (chapter.equals("0")) {
                    return;
                }
                    BookLogManager.getInstance().insertReadingLog(log);
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    /**
     * The stored chapter table is 1-based, so the page index is shifted by one. chapterName may be
     * null when only the chapter key is needed.
     */
    protected String getChapterInfo(int page, StringBuilder chapterName) {
        //书籍目录
        return BookLogic.getInstance().getChapterByPage(bookID,page+1,chapterName);
    }

    /**
     * 初始化試閱清單
     * */
    private void initTrailPageLimit() {
        /** 抓取試閱頁面 */
        trialPagesList = BookLogic.getInstance().getBookLimitationCanReadListByPage(bookID);
    }

    private static void Log(String tag, String msg) {
        if (DEBUG) {
            LogUtil.d(tag, msg);
        }
    }

    private void addSaveReadingLogThread(int pageIndex) {
        // Reading logs are saved for the chapter shelf or for whole books. Single chapters from
        // other shelves do not save them.
        if (isBookChapterShelf() || !isSingleChapter) {
            log_executor.execute(new SaveReadingLogThread(pageIndex));
        }
    }

    /**
     * This is synchronized so that the check on init_queue, the clear and the execute happen as
     * one step when several callers request pages.
     */
    private synchronized void addInitBookExtendInfoThread(int pageIndex) {
        // The tool bar is cleared on every call, including calls whose page is already queued.
        clearToolBar();
        final InitExtendInfoThread thread = new InitExtendInfoThread(pageIndex);
        // If a task for the same page is already waiting, nothing new is queued. Otherwise the
        // waiting tasks are dropped so that only the latest page gets loaded.
        if (!init_queue.contains(thread)) {
            init_queue.clear();
            init_executor.execute(thread);
        }
    }

    protected void openGallery() {
        //檢查是否為章節書架
        if (isBookChapterShelf()) {
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Loader id 10 feeds the gallery. It is restarted through the handler, and
                // closeGallery destroys the same id.
                LoaderManager.getInstance(NewPurePdfActivity.this).restartLoader(10, null, NewPurePdfActivity.this);
            }
        });

        Animation animation = AnimationUtils.loadAnimation(this, R.anim.chapter_gallery_top_in);
        galleryBar.setVisibility(View.VISIBLE);
        galleryBar.startAnimation(animation);
        openGallery = true;
    }

    protected void closeGallery(int animId) {
        // This flag blocks a second close while the animation runs. It is cleared 200 ms after the
        // animation ends, so quick repeated taps are ignored.
        if (!actionBarExCloseing) {
            actionBarExCloseing = true;
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.chapter_gallery_top_out);
            // animId 1 chooses a fade-out. Any other value slides the bar out at the top.
            if (animId == 1) {
                animation = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
            }
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    galleryBar.setVisibility(View.GONE);
                    LoaderManager.getInstance(NewPurePdfActivity.this).destroyLoader(10);

                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            actionBarExCloseing = false;
                        }
                    }, 200);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            galleryBar.startAnimation(animation);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 99 returns the chosen cover image. A missing or non-image Uri shows an error
        // toast.
        if (data != null && requestCode == 99) {
            Uri selectedImage = data.getData();
            if (selectedImage != null && ReaderQuickMenuFragment.isImageDocument(selectedImage)) {
                if (mQuickMenuFragment != null) {
                    mQuickMenuFragment.updateBookCover(this, workingDirectory, selectedImage);
                }
            } else {
                Toast.makeText(this, getString(R.string.reader_book_cover_error), Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == REQUESTCODE_ASK_PERMISSION_SETTING) {
            boolean canWrite = Settings.System.canWrite(this);
            if (canWrite) {
                Toast.makeText(HBApplication.getAppContext(), getString(R.string.success_open_setting_permission_for_brightness), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(HBApplication.getAppContext(), getString(R.string.fail_open_setting_permission_for_brightness), Toast.LENGTH_LONG).show();
            }
        }
        // Every result is also passed to the Facebook callback manager when one exists, so sharing
        // can finish.
        if (KBFacebookSDK.getInstance().getCallBackManager() != null) {
            //分享到FaceBook
            KBFacebookSDK.getInstance().getCallBackManager().onActivityResult(requestCode, resultCode, data);
        }
    }

    protected void checkIsShowEditTips() {
        // Tips show only while the book is not yet marked as warned.
        isShowEditTips = !bookInfo.getIsWarning();
    }

    protected void updateIsShowEditTips(boolean isWarning) {
        String userId = SystemManager.getInstance().getCurrentUser();
        BookDBManager.getInst().updateBookDownloadedIsWarning(userId, bookID, isWarning);
    }

    /**
     * The dialog reference is checked here and again on the handler thread. Two posts made before
     * the dialog exists therefore still open only one dialog.
     */
    protected synchronized void showBookInfoEditTips() {
        if (isImportBook && isShowEditTips) {
            if (mEditTipsDialog != null) {
                return;
            }

            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mEditTipsDialog != null) {
                        return;
                    }
                    mToolView.showBookInfo();
                    mEditTipsDialog = new CustomAlertDialogBuilder(
                            NewPurePdfActivity.this,
                            R.style.ShelfBookInfoDialog,
                            getString(R.string.book_info_edit_tips_msg),
                            getString(R.string.book_info_edit_tips_write_later),
                            getString(R.string.book_info_edit_tips_write_now),
                            new CustomAlertDialogBuilder.CustomAlertDialogListener() {
                                @Override
                                public void onLeftBtnOnClick() {
                                    // Either button stores the warned flag unless isNeverOpen is
                                    // set. After that, checkIsShowEditTips turns the tips off on
                                    // later opens.
                                    if (!isNeverOpen) {
                                        updateIsShowEditTips(true);
                                    }
                                    if (mEditTipsDialog != null) {
                                        mEditTipsDialog.dismiss();
                                    }
                                    // Only "later" closes the tool view opened by showBookInfo.
                                    // "Write now" leaves it open for editing.
                                    mToolView.close();
                                }

                                @Override
                                public void onRightBtnOnClick() {
                                    if (!isNeverOpen) {
                                        updateIsShowEditTips(true);
                                    }
                                    if (mEditTipsDialog != null) {
                                        mEditTipsDialog.dismiss();
                                    }
                                }
                            }
                    );
                    mEditTipsDialog.setCancelable(false);
                    mEditTipsDialog.show();
                    // This keeps the tips from reopening in this session even if the stored flag
                    // was not updated.
                    isShowEditTips = false;
                }
            });
        }
    }

    public void setDirection() {
        isRightDirection = !isRightDirection;
        if(isRightDirection){
            // Right-to-left is stored by deleting meta.xml. Left-to-right is stored by saving "0"
            // through the book.
            File meta = new File(workingDirectory + "/meta.xml");
            if (meta.exists()) {
                meta.delete();
            }
        }else{
            pdfBook.saveDirection("0");
        }
        // The pager, loader and bookmarks are rebuilt before moving, so currentPage is shown in
        // the new order.
        initPreviewPager();
        initLoader();
        initBookMark();
        moveToPage(currentPage);
        if(mChangePageAlertView != null)
            mChangePageAlertView.startTurnPageAnimation(!isRightDirection);
        updateBookDescript();
    }

    protected void updateBookDescript() {
        BookInfo info = BookLogic.getInstance().getBookInfo(userID, bookID);
        /** BookInfoId */
        String bookInfoId = BookDBManager.getInst().getBookDetailBookSource(bookID);
        BookInfoForPostPisData pisData = new BookInfoForPostPisData(info.getBook_id(), info.getFormat(), info.getFileSize());
        // An existing book-info id means the record is updated with the direction only. Without
        // one, a full record is created.
        if (bookInfoId != null && !bookInfoId.equals("")) {
            //PUT
            pisData.setBookInfoId(bookInfoId);
            // Direction is sent as 1 for right-to-left and 0 otherwise.
            pisData.setDirection(isRightDirection ? 1 : 0);
            SyncNotesLogic.getInstance().pisPutBookInfo(pisData);
        } else {
            //POST
            pisData.setBookName(info.getBook_name());
            pisData.setAuthor(info.getBook_author());
            pisData.setDescription(info.getDescription());
            pisData.setCoverPath(info.getBook_cover());
            pisData.setPublicationDate(info.getBook_publistTime());
            pisData.setDirection(isRightDirection ? 1 : 0);
            SyncNotesLogic.getInstance().pisPostBookInfo(pisData);
        }
    }


    private boolean isOpenTool() {
        // Single chapters on shelf types 2 and 18 never get the tools, and no toast is shown.
        // getIsVipShelf checks the same condition.
        if (isSingleChapter && (bookLogShelfType == 2 || bookLogShelfType == 18)) {
            return false;
        }

        // The tools are refused in landscape two-page mode, with a toast explaining why.
        if (!is_portrait_mode && is_two_page_mode) {
            showToast(getResources().getString(R.string.two_page_toast_no_cut_tuya));
            return false;
        }
        return true;
    }

    private boolean getIsVipShelf() {
        if (isSingleChapter && (bookLogShelfType == 2 || bookLogShelfType == 18)) {
            return true;
        }
        return false;
    }
}
