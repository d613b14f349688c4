package com.cyvoria.eReader.business.logic;
import android.content.Context;
import android.database.Cursor;
import android.os.Looper;
import android.util.Log;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.book.data.BookInfo;
import com.cyvoria.eReader.book.data.Bookmark;
import com.cyvoria.eReader.book.data.Comment;
import com.cyvoria.eReader.data.BookChapterItem;
import com.cyvoria.eReader.data.BookPageItem;
import com.cyvoria.eReader.data.OrderBookNotificationParam;
import com.cyvoria.eReader.db.book.data.BookSetting;
import com.cyvoria.eReader.db.book.data.ChapterDetail;
import com.cyvoria.eReader.manager.BookManager;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.util.FileUtil;
import com.cyvoria.eReader.view.CustomAlertDialogBuilder;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BookLogic {

    public static interface BookNotifyTicketListener {
        public void onReceivedTicket(long requestTicket);
    }

    public static interface DeleteBookListener {
        public void deleteSuccess(String bookId);

        public void deleteFail(String bookId);
    }

    /**
     * Looks for an order row for the current user under the fixed file name "0". Returns true when
     * at least one row matches.
     */
    public boolean checkBooOrder(String bookId) {
        String userId = SystemManager.getInstance().getCurrentUser();
        Cursor orderData = BookDBManager.getInst().getOrderBookByUniqueId(userId, "0", bookId);
        boolean needOrder;

        if (orderData.getCount() > 0) {
            needOrder = true;
        } else {
            needOrder = false;
        }

        orderData.close();
        return needOrder;
    }

    /**
     * Same as the one-argument form, but the caller supplies the file name used in the lookup.
     */
    public boolean checkBooOrder(String filename, String bookid) {
        String userId = SystemManager.getInstance().getCurrentUser();
        Cursor orderData = BookDBManager.getInst().getOrderBookByUniqueId(userId, filename, bookid);
        boolean needOrder;

        if (orderData.getCount() > 0) {
            needOrder = true;
        } else {
            needOrder = false;
        }

        orderData.close();
        return needOrder;
    }

    public Cursor getBookSettingCursor() {
        String userId = SystemManager.getInstance().getCurrentUser();
        return BookDBManager.getInst().getBookSetting(userId);
    }

    /**
     * Starts from built-in defaults, which differ only in font size between pad and phone (16 vs
     * 15). Any stored row then overrides every field. Out-of-range levels are reset and written
     * back.
     */
    public BookSetting getBookSetting() {
        boolean changed = false;

        String userId = SystemManager.getInstance().getCurrentUser();
        BookSetting bookSetting = new BookSetting(userId);
        bookSetting.setLinkColor("#0000FF");

        if (SystemManager.getInstance().isPad()) {
            bookSetting.setFontSize("16");
        } else {
            bookSetting.setFontSize("15");
        }

        bookSetting.setBackgroundColor("#F4F4F4");
        bookSetting.setFontColor("#000000");
        bookSetting.keeppdfscale = false;
        bookSetting.setVertical(false);
        bookSetting.setBLVertical(true);
        bookSetting.setFontLevel(10);
        bookSetting.setBlFontLevel(6);
        bookSetting.setMargin(0);
        bookSetting.setLineHeight(1.5f);
        bookSetting.setBlLineHeight(1.5f);
        bookSetting.setFont(0);
        bookSetting.setBlFont(0);

        Cursor cursor = this.getBookSettingCursor();
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                bookSetting.setBackgroundColor(cursor.getString(cursor
                        .getColumnIndexOrThrow("backgroundColor")));
                bookSetting.setFontColor(cursor.getString(cursor
                        .getColumnIndexOrThrow("fontColor")));
                bookSetting.setFontSize(cursor.getString(cursor
                        .getColumnIndexOrThrow("fontSize")));
                // The stored value is read as a float, and anything above 0 means true.
                if (cursor.getFloat(cursor.getColumnIndexOrThrow("keeppdfscale")) > 0) {
                    bookSetting.setKeepPdfScale(true);
                } else {
                    bookSetting.setKeepPdfScale(false);
                }
                // The vertical flags are stored as text; only the exact string "1" turns them on.
                bookSetting.setVertical("1"
                        .equals(cursor.getString(cursor.getColumnIndexOrThrow("isVertical"))));
                bookSetting.setBLVertical("1"
                        .equals(cursor.getString(cursor.getColumnIndexOrThrow("isBLVertical"))));
                bookSetting.setLineHeight(cursor.getFloat(cursor
                        .getColumnIndexOrThrow("lineHeight")));
                bookSetting.setBlLineHeight(cursor.getFloat(cursor
                        .getColumnIndexOrThrow("blLineHeight")));
                bookSetting.setMargin(cursor.getInt(cursor
                        .getColumnIndexOrThrow("margin")));
                bookSetting.setFontLevel(cursor.getInt(cursor
                        .getColumnIndexOrThrow("fontLevel")));
                bookSetting.setBlFontLevel(cursor.getInt(cursor
                        .getColumnIndexOrThrow("blFontLevel")));
                bookSetting.setFont(cursor.getInt(cursor
                        .getColumnIndexOrThrow("font")));
                bookSetting.setBlFont(cursor.getInt(cursor
                        .getColumnIndexOrThrow("blFont")));
            }
            cursor.close();
        }

        int fontLevel = bookSetting.getFontLevel();
        // The allowed font level is 6 to 35 inclusive. Anything outside that range, such as a
        // stored 0 or 40, falls back to 10.
        if (fontLevel < 6 || fontLevel > 35) {
            bookSetting.setFontLevel(10);
            changed = true;
        }

        int blFontLevel = bookSetting.getBlFontLevel();
        // The allowed BL font level is 1 to 11 inclusive, with a fallback of 6.
        if (blFontLevel < 1 || blFontLevel > 11) {
            bookSetting.setBlFontLevel(6);
            changed = true;
        }

        // The settings are only written when a level was corrected, so a normal read does no
        // write.
        if (changed) {
            updateBookSetting(bookSetting);
        }

        return bookSetting;
    }

    /**
     * Acts as an upsert: if the current user has any settings row it is updated, otherwise a new
     * one is inserted.
     */
    public void updateBookSetting(BookSetting bookSetting) {
        int length = 0;

        Cursor cursor = this.getBookSettingCursor();
        if (cursor != null) {
            length = cursor.getCount();
            cursor.close();
        }

        if (length > 0) {
            BookDBManager.getInst().updateBookSetting(bookSetting);
        } else {
            BookDBManager.getInst().insertBookSetting(bookSetting);
        }
    }

    /**
     * 依據保留期限回傳要刪除的書籍
     *
     * @param timeLimit 刪除期限，若為負值則改取 type 2 的已下載書籍
     * @return 要刪除的書籍 ID
     */
    public List<String> deleteKeepLimitBook(int timeLimit) {
        List<String> deleteIDlist = new ArrayList<String>();
        String userid = SystemManager.getInstance().getCurrentUser();

        Cursor downloadedBooks;
        // A negative limit selects downloaded books of type 2 instead of filtering by days since
        // deletion.
        if (timeLimit < 0) {
            downloadedBooks = BookDBManager.getInst().getDownloadedBook(userid, true, 2);
        } else {
            downloadedBooks = BookDBManager.getInst().getBookDownloadedByDeletedDays(userid, timeLimit);
        }

        if (downloadedBooks.moveToFirst()) {
            do {
                deleteIDlist.add(downloadedBooks
                        .getString(downloadedBooks.getColumnIndexOrThrow("bookId")));
            } while (downloadedBooks.moveToNext());
        }

        downloadedBooks.close();
        return deleteIDlist;
    }

    public void moveBookList(final List<String> bookIDList, final DeleteBookListener listener) {
        final String userId = SystemManager.getInstance().getCurrentUser();
        Thread moveThread = new Thread(new Runnable() {
            @Override
            public void run() {

                // Looper.prepare() runs before any check, so this worker thread has a Looper even
                // on the early return; the listener callbacks below run on this thread and may
                // rely on one.
                Looper.prepare();
                // A null or empty list returns before anything is touched: no trash folder name is
                // built, no rows are deleted, and the trash directory is not emptied.
                if (bookIDList == null || bookIDList.size() < 1) {
                    return;
                }

                Calendar cal = Calendar.getInstance();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
                // The yyyyMMdd_HHmmss stamp names this call's trash subfolder, for example
                // 20240105_093012. Two calls within the same second share one folder.
                String date = sdf.format(cal.getTime());

                StringBuilder trashDirSb = new StringBuilder();
                trashDirSb.append(BookManager.getInstance().getBookTrashDir()).append("/").append(date);
                String trashDirName = trashDirSb.toString();

                // Database rows for every ID are removed in a single batch before any files are
                // moved, so a book whose folder later fails to move still has no rows.
                deleteBookDbByIds(bookIDList, userId);
                for (String bookId : bookIDList) {

                    // The book info is read after the batch delete, so its format and trial flag
                    // come from whatever getBookInfo can still find; when it returns null, that
                    // book is skipped and the listener gets no callback for it.
                    BookInfo bookInfo = getBookInfo(userId, bookId);
                    if (bookInfo != null) {
                        boolean isBookTrial = bookInfo.getBookIsTrial();

                        try {
                            moveBookById(userId, bookId, isBookTrial, trashDirName, listener);
                            // EPUB-side info is cleaned up only for formats 0, 6, 7 and 8, and
                            // only when moveBookById has not thrown.
                            if (bookInfo.getFormat() == 0
                                    || bookInfo.getFormat() == 7
                                    || bookInfo.getFormat() == 6
                                    || bookInfo.getFormat() == 8) {
                                deleteEPubInfo(userId, bookId);
                            }
                        } catch (Exception e) {
                            // a failure on one book does not stop the others
                        }
                    }
                }

                // Every entry in the trash directory is deleted, not just the timestamped folder
                // made by this call, so leftovers from earlier calls are swept up as well.
                File trashDir = new File(BookManager.getInstance().getBookTrashDir());

                File[] realTrashFiles = trashDir.listFiles();
                // listFiles() returns null when the trash path is missing or is not a directory,
                // so this line needs the directory to exist.
                int trashFileCount = realTrashFiles.length;
                int realDeleteCount = 0;

                for (File file : realTrashFiles) {
                    if (file != null && file.exists()) {
                        try {
                            if (FileUtil.deleteTree(file))
                                realDeleteCount++;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                SystemManager.dbgLog("hamibook2",
                        "moveBookById 實際trash資料夾刪除:" + realDeleteCount + "/" + trashFileCount);
            }
        });
        // The thread is started and then joined at once, so moveBookList blocks its caller until
        // every book has been handled and the trash has been emptied.
        moveThread.start();
        try {
            moveThread.join();
        } catch (InterruptedException e1) {
            Log.e("BookLogic", "moveBookList InterruptedException e: " + e1);
            e1.printStackTrace();
        }
    }

    /**
     * This is synchronized on the BookLogic instance, so two batch deletes through the same
     * instance never overlap.
     */
    private synchronized void deleteBookDbByIds(List<String> list, String userId) {
        SystemManager.dbgLog("hamibook2", "deleteBookDbByIds 更新資料庫 list size:" + list.size());
        int deleteCount = BookDBManager.getInst().deleteBookDbByIds(list, userId);
        SystemManager.dbgLog("hamibook2", "deleteBookDbByIds 更新資料庫完成 count size:" + deleteCount);
    }

    private void moveBookById(String userId, final String bookId, boolean isBookTrial, String trashDirName,
                              DeleteBookListener mDeleteBookListener) {
        // When another user has also downloaded this book, its files are left in place and the
        // book is still reported as deleted to the listener.
        if (checkBookDownloadedByOtherUser(userId, bookId)) {
            if (mDeleteBookListener != null) {
                mDeleteBookListener.deleteSuccess(bookId);
            }
            return;
        }

        // The item detail and last-modified time for the book are reset before its extract folder
        // is moved.
        BookDBManager.getInst().restoreBookAllItemDetail(bookId);
        BookDBManager.getInst().restoreBookDetailLastModifiedTime(bookId);
        File file = new File(getBookExtractDirPath(bookId, isBookTrial));
        BookManager.getInstance().createDir(trashDirName);
        // Moving the folder into trash comes first. Deleting the tree in place is only the
        // fallback when the move fails, and a missing folder counts as a failure.
        boolean moveSuccess = FileUtil.moveFile(file, trashDirName);

        if (moveSuccess) {
            if (mDeleteBookListener != null) {
                mDeleteBookListener.deleteSuccess(bookId);
            }
        } else {
            if (file.exists()) {
                boolean isDeleteSuccess = FileUtil.deleteTree(file.getPath());
                if (isDeleteSuccess) {
                    if (mDeleteBookListener != null) {
                        mDeleteBookListener.deleteSuccess(bookId);
                    }
                } else {
                    if (mDeleteBookListener != null) {
                        mDeleteBookListener.deleteFail(bookId);
                    }
                }

            } else {
                if (mDeleteBookListener != null) {
                    mDeleteBookListener.deleteFail(bookId);
                }
            }

        }
    }

    /**
     * Only .png files directly inside OEBPS are deleted; subfolders are not touched. The userId,
     * bookId and isTrial arguments are not used.
     */
    public void deleteEpub3Img(String userId, final String bookId, final boolean isTrial, String directory) {
        Log.d("BookLogic", "deleteEpub3Img...");
        File bookPath = new File(directory + "/OEBPS/");
        if (bookPath.exists()) {
            File[] pngFiles = bookPath.listFiles();
            for (int j = 0; j < pngFiles.length; j++) {
                if (pngFiles[j].getName().endsWith(".png")) {
                    Log.d("BookLogic", "delete Epub3 Img : " + pngFiles[j].getName());
                    pngFiles[j].delete();
                }
            }
        }
    }

    /**
     * Returns false when the cursor is null or empty, so a failed lookup counts as not shared.
     */
    public boolean checkBookDownloadedByOtherUser(String userId, final String bookId) {
        boolean isCheckSuccess = false;
        Cursor checkCursor = BookDBManager.getInst().getBookDownloadedByOtherUser(userId, bookId);
        if (checkCursor != null) {
            if (checkCursor.getCount() > 0) {
                isCheckSuccess = true;
            }
            checkCursor.close();
        }

        return isCheckSuccess;
    }

    public String getBookExtractDirPath(String bookId, boolean isBookTrial) {
        return BookManager.getInstance().getBookExtractDirPath(bookId, isBookTrial);
    }

    /**
     * Prefers ISBNName and falls back to bookName when it is null or empty. Returns "" when no row
     * matches, but the fallback itself may still be null.
     */
    public String getSeriesBookNameByISBN(String isbn) {
        String isbnName = "";
        String bookName;
        Cursor isbnDetailCursor = BookDBManager.getInst().getBookDetailByISBN(isbn);
        if (isbnDetailCursor.moveToFirst()) {
            bookName = isbnDetailCursor.getString(isbnDetailCursor
                    .getColumnIndexOrThrow("ISBNName"));
            if (bookName != null && !("".equals(bookName))) {
                isbnName = bookName;
            } else {
                bookName = isbnDetailCursor.getString(isbnDetailCursor
                        .getColumnIndexOrThrow("bookName"));
                isbnName = bookName;
            }
        }
        isbnDetailCursor.close();
        return isbnName;
    }

    public void showOrderBookOrderFail(Context context) {
        StringBuilder message = new StringBuilder(context.getString(R.string.kbook_alert));
        String nextLine = "\n\n";
        message.append(nextLine).append("加入新刊追蹤失敗");
        CustomAlertDialogBuilder customDialog = new CustomAlertDialogBuilder(context,
                R.style.ShelfBookInfoDialog, message.toString(), "", "是",
                new CustomAlertDialogBuilder.CustomAlertDialogListener() {

                    @Override
                    public void onRightBtnOnClick() {
                    }

                    @Override
                    public void onLeftBtnOnClick() {
                    }
                });
        customDialog.show();

    }

    public void showDeleteBookOrderFail(Context context) {
        StringBuilder message = new StringBuilder(context.getString(R.string.kbook_alert));
        String nextLine = "\n\n";
        message.append(nextLine).append("取消新刊追蹤失敗");
        CustomAlertDialogBuilder customDialog = new CustomAlertDialogBuilder(context,
                R.style.ShelfBookInfoDialog, message.toString(), "", "是",
                new CustomAlertDialogBuilder.CustomAlertDialogListener() {

                    @Override
                    public void onRightBtnOnClick() {
                    }

                    @Override
                    public void onLeftBtnOnClick() {
                    }
                });
        customDialog.show();

    }

    /**
     * The ticket is handed to the listener synchronously on the caller's thread, and the result is
     * not checked first.
     */
    public void cancelBookNotify(Context context, OrderBookNotificationParam param, BookNotifyTicketListener listener) {
        long ticket = SyncDataLogic.getInstance().syncCancelBookNotify(param);
        if (listener != null)
            listener.onReceivedTicket(ticket);
    }

    public void setBookNotify(Context context, OrderBookNotificationParam param, BookNotifyTicketListener listener) {
        long ticket = SyncDataLogic.getInstance().syncOrderBookNotify(param);
        if (listener != null)
            listener.onReceivedTicket(ticket);
    }

    public Cursor getBookPaint(String bookId) {
        String userId = SystemManager.getInstance().getCurrentUser();
        return BookDBManager.getInst().getBookPaint(userId, bookId);
    }

    public Cursor getBookPaintByChapter(String bookId) {
        String userId = SystemManager.getInstance().getCurrentUser();
        return BookDBManager.getInst().getBookPaintByChapter(userId, bookId);
    }

    public Cursor getBookCut(String bookId) {
        String userId = SystemManager.getInstance().getCurrentUser();
        return BookDBManager.getInst().getBookCut(userId, bookId);
    }

    public Cursor getBookMemo(String bookId) {
        String userId = SystemManager.getInstance().getCurrentUser();
        return BookDBManager.getInst().getBookMemo(userId, bookId);
    }

    public Cursor getBookMemoByBookId(String userId, String bookId) {
        return BookDBManager.getInst().getBookMemo(userId, bookId);
    }

    public Cursor getBookMark(String bookId) {
        String userId = SystemManager.getInstance().getCurrentUser();
        return BookDBManager.getInst().getBookMark(userId, bookId);
    }

    public Cursor getBookLogByLogType(String bookId, String logType) {
        String userId = SystemManager.getInstance().getCurrentUser();
        return BookDBManager.getInst().getBookLogByLogType(userId, bookId, logType);
    }

    /**
     * The map is keyed by chapter number as a string. If two rows share a chapter number, the
     * later one replaces the earlier.
     */
    public Map<String, BookChapterItem> getBookChapterInfo(String bookId) {
        Cursor cursor = BookDBManager.getInst().getChapterDetail(bookId);
        Map<String, BookChapterItem> list = new HashMap<String, BookChapterItem>();

        Log.d("", "getBookChapterInfo cursor Count:" + cursor.getCount());
        int[] hideChapterList = getMaskListNotReadChapter(bookId);
        if (cursor.moveToFirst()) {
            do {
                // Arrays.binarySearch needs hideChapterList to be sorted in ascending order, or
                // hidden chapters may slip through. The chapter column must also parse as an int,
                // or parseInt throws.
                if (Arrays.binarySearch(hideChapterList,
                        Integer.parseInt(cursor.getString(cursor.getColumnIndexOrThrow("chapter")))) >= 0) {
                    // In a do-while loop, continue still runs the moveToNext() condition, so
                    // skipping a hidden chapter moves on to the next row without looping forever.
                    continue;
                }

                BookChapterItem item = new BookChapterItem();
                item.setChapterId(cursor.getString(cursor
                        .getColumnIndexOrThrow("chapterId")));
                item.setChapter(cursor.getString(cursor
                        .getColumnIndexOrThrow("chapter")));
                item.setChapterName(cursor.getString(cursor
                        .getColumnIndexOrThrow("name")));
                Cursor pageCursor = BookDBManager.getInst().getBookPageDetail(item.getChapterId());
                // Total page and first page are filled in only when the chapter has pages;
                // otherwise they keep the item's defaults.
                if (pageCursor.moveToFirst()) {
                    item.setTotalPage(String.valueOf(pageCursor.getCount()));
                    item.setFirstPage(pageCursor.getString(pageCursor
                            .getColumnIndexOrThrow("pageNo")));
                }
                pageCursor.close();
                list.put(item.getChapter(), item);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return list;
    }

    public ArrayList<ChapterDetail> getBookChapterList(String bookId) {
        ArrayList<ChapterDetail> list = new ArrayList<ChapterDetail>();
        Cursor cursor = BookDBManager.getInst().getChapterDetail(bookId);

        if (cursor.moveToFirst()) {
            do {
                ChapterDetail	obj = new ChapterDetail();
                obj.chapter = cursor.getInt(cursor.getColumnIndexOrThrow("chapter"));
                obj.fileName =	cursor.getString(cursor.getColumnIndexOrThrow("fileName"));
                obj.name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                list.add(obj);
            } while (cursor.moveToNext());
        }

        cursor.close();
        return list;
    }

    public Map<String, BookPageItem> getBookPageList(String bookId, boolean isBookTrial) {
        Cursor cursor = BookDBManager.getInst().getBookAllItemByMask(bookId, isBookTrial);
        Map<String, BookPageItem> list = new HashMap<String, BookPageItem>();

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // Keys are sequential positions starting at 1 in cursor order ("1", "2", …), not
                // the pageNo column, so the cursor's sort order decides the page numbering.
                int pageNo = 1;
                do {
                    BookPageItem item = new BookPageItem();
                    item.setChapterId(cursor.getString(cursor
                            .getColumnIndexOrThrow("chapterId")));
                    item.setChapter(cursor.getString(cursor
                            .getColumnIndexOrThrow("chapter")));
                    item.setFilename(cursor.getString(cursor
                            .getColumnIndexOrThrow("fileName")));
                    item.setPageNo(cursor.getString(cursor
                            .getColumnIndexOrThrow("pageNo")));
                    item.setChapterName(cursor.getString(cursor
                            .getColumnIndexOrThrow("chaptername")));
                    list.put(String.valueOf(pageNo), item);

                    pageNo++;
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return list;
    }

    public List<Comment> getBookMemoByChapter(String userId, String bookId, int chapter) {
        Cursor cursor = BookDBManager.getInst().getBookMemoByChapter(userId, bookId, String.valueOf(chapter));
        List<Comment> list = new ArrayList<Comment>();

        if (cursor.moveToFirst()) {
            do {
                Comment obj = new Comment();
                obj.book_id = cursor.getString(cursor
                        .getColumnIndexOrThrow("bookId"));
                obj.chapter = cursor.getString(cursor
                        .getColumnIndexOrThrow("chapter"));
                obj.percent = cursor.getString(cursor
                        .getColumnIndexOrThrow("percent"));
                // Both percent fields come from the same "percent" column, and title reuses the
                // chapter value.
                obj.percent_overall = cursor.getString(cursor
                        .getColumnIndexOrThrow("percent"));
                obj.create_date = cursor.getString(cursor
                        .getColumnIndexOrThrow("lastModifiedTime"));
                obj.pageno = cursor.getString(cursor
                        .getColumnIndexOrThrow("pageNo"));
                obj.msisdn = cursor.getString(cursor
                        .getColumnIndexOrThrow("userId"));
                obj.comment = cursor.getString(cursor
                        .getColumnIndexOrThrow("contents"));
                obj.title = cursor.getString(cursor
                        .getColumnIndexOrThrow("chapter"));
                list.add(obj);
            } while (cursor.moveToNext());
        }

        cursor.close();
        return list;
    }

    public List<Bookmark> getBookmarksByChapter(String bookId, String userId, int chapter) {
        Cursor cursor = BookDBManager.getInst().getBookMarkByChapter(userId, bookId, String.valueOf(chapter));
        List<Bookmark> list = new ArrayList<Bookmark>();

        if (cursor.moveToFirst()) {
            do {
                Bookmark obj = new Bookmark();
                obj.book_id = cursor.getString(cursor
                        .getColumnIndexOrThrow("BDId"));
                obj.chapter = cursor.getString(cursor
                        .getColumnIndexOrThrow("chapter"));
                obj.percent = cursor.getString(cursor
                        .getColumnIndexOrThrow("percent"));
                // For bookmarks, percent_overall is read from percentInChapter, and book_id is
                // read from the BDId column.
                obj.percent_overall = cursor.getString(cursor
                        .getColumnIndexOrThrow("percentInChapter"));
                obj.create_date = cursor.getString(cursor
                        .getColumnIndexOrThrow("lastModifiedTime"));
                obj.pageno = cursor.getString(cursor
                        .getColumnIndexOrThrow("pageNo"));
                obj.msisdn = cursor.getString(cursor
                        .getColumnIndexOrThrow("userId"));
                obj.fileName = cursor.getString(cursor
                        .getColumnIndexOrThrow("fileName"));
                list.add(obj);
            } while (cursor.moveToNext());
        }

        cursor.close();
        return list;
    }

}
