package com.cyvoria.eReader.manager.db;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.db.book.BookBeanToContentValues;
import com.cyvoria.eReader.db.book.data.BookDrawLine;
import com.cyvoria.eReader.db.book.table.BookDrawLineTable;
import com.cyvoria.eReader.db.book.table.BookMemoTable;
import com.cyvoria.eReader.db.book.table.BookPaintTable;
import com.cyvoria.eReader.db.provider.BookDBProvider;
import com.cyvoria.eReader.db.provider.BookMutliCmdProvider;
import com.cyvoria.eReader.db.provider.CloudUpdateProvider;
import com.cyvoria.eReader.syncNotes.request.data.SyncTuyaData;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BookDBManager {
    public final static String TAG = "BookDBManager";
    private static Context cxt;
    private static BookDBManager dbManager;
    private ExecutorService executor;
    private Handler handler;

    private static BookBeanToContentValues beanTurnObj;

    public static final int DOWNLOAD_STATE_COLLECT_ARTICLE_TEMP = -1;
    public static final int DOWNLOAD_STATE_COLLECT_NONE = 0;
    public static final int DOWNLOAD_STATE_NONE = -2;
    public static final int DOWNLOAD_STATE_EXTRACT = 1;
    public static final int DOWNLOAD_STATE_DOWNLOADING = 2;
    public static final int DOWNLOAD_STATE_EXTRAXT_FAIL = 3;
    public static final int DOWNLOAD_STATE_WAIT_FOR_DOWNLOAD = 4;
    public static final int DOWNLOAD_STATE_PAUSE = 5;
    public static final int DOWNLOAD_STATE_COMPLETED = 7;
    public static final int QUEUE_STATE_PAUSE = 0;
    public static final int QUEUE_STATE_WAITING = 1;
    public static final int QUEUE_STATE_ERROR = -1;
    public static final int QUEUE_STATE_DOWNLOADING = 2;
    public static final int BOOK_FORMAT_EPUB = 0;
    public static final int BOOK_FORMAT_CMC = 1;
    public static final int BOOK_FORMAT_FAKEPDF = 2;
    public static final int BOOK_FORMAT_TPDF = 3;
    public static final int BOOK_FORMAT_PPDF = 5;
    public static final int BOOK_FORMAT_EPUB_FIX = 6;
    public static final int BOOK_FORMAT_EPUB_REFLOW = 7;
    public static final int BOOK_FORMAT_EPUB_CP = 8;
    public static final int QUEUE_TYPE_HIGH = 1;
    public static final int QUEUE_TYPE_NORMAL = 0;
    public static final int QUEUE_TYPE_PRELOAD = 2;

    public static final int BOOK_CATEGORY_IS_18X = 18;
    public static final int BOOK_CATEGORY_IS_NORMAL = 1;
    public static final String[] BOOK_CATEGORY_18X_IDS = {"11G000", "123700", "141100"};
    public static final String[] BOOK_CATEGORY_18X_ISBNS = {"4713282428306"};

    public static final String BOOK_OFF = "-1";
    public static final String BOOK_ORIENTATION_AUTO = "auto";
    public static final String BOOK_ORIENTATION_LANDSCAPE = "landscape";
    public static final String BOOK_ORIENTATION_PORTRAIT = "portrait";
    public static final int BOOK_TYPE_GENERAL = 0;
    public static final int BOOK_TYPE_MONTHLY = 1;
    public static final int BOOK_TYPE_IMPORT = 2;
    public static final String BOOK_VIDEO = "130000";
    public static final String MAGAZINE_VIDEO = "150000";
    public static final int CATEGORY_OTHER = 0;
    public static final int CATEGORY_MAGAZINE_TYPE = 1;
    public static final int CATEGORY_BOOK_TYPE = 2;
    public static final int CATEGORY_WEB_ARTICLE_TYPE = 3;
    public static final int CATEGORY_VIP_ARTICLE_TYPE = 4;
    public static final int COLLECTED_TYPE_VIP_ARTICLE = 1;
    public static final int COLLECTED_TYPE_WEB_ARTICLE = 2;
    public static final int COUPON_TICKET_TYPE_EXPERIENCE = 1;
    public static final int COUPON_TICKET_TYPE_EXCHANGE = 2;
    public static final String IMPORT_BOOK_CATEGORY_ID = "000000";
    public static final String IMPORT_BOOK_CATEGORY_NAME = "\u532f\u5165\u66f8\u7c4d";
    public static final String LOG_UPDATED_STATUS_NOT_SEND = "0";
    public static final String LOG_UPDATED_STATUS_SUCCESS = "1";
    public static final String LOG_UPDATED_STATUS_WAIT = "2";
    public static final String PACKAGE_FREE_TYPE = "free";
    public static final String PACKAGE_RENT_TYPE = "rent";
    public static final String PUSH_INFO_TYPE_BLOG = "blog";
    public static final String PUSH_INFO_TYPE_BLOG_INDEX = "3";
    public static final String PUSH_INFO_TYPE_BOOK = "book";
    public static final String PUSH_INFO_TYPE_BOOK_INDEX = "2";
    public static final String PUSH_INFO_TYPE_OMIA = "omia";
    public static final String PUSH_INFO_TYPE_OMIA_INDEX = "4";
    public static final String PUSH_INFO_TYPE_PKG_INDEX = "0";
    public static final String PUSH_INFO_TYPE_URL = "url";
    public static final String PUSH_INFO_TYPE_URL_INDEX = "1";
    public static final String PUSH_STATUS_ALL_INDEX = "2";
    public static final String PUSH_STATUS_RENT_INDEX = "1";
    public static final String PUSH_STATUS_UNRENT_INDEX = "0";
    public static final int READ_REPORT_TYPE_TOTAL = -1;
    public static final int READ_REPORT_TYPE_MONTH = 1;
    public static final int READ_REPORT_TYPE_WEEK = 2;
    public static final int Recommend_Article_DownloadStatus_NONE = 0;
    public static final int Recommend_Article_DownloadStatus_Downloaded = 1;
    public static final int Recommend_Article_DownloadStatus_ADD = 2;
    public static final String SYNC_NOTE_DATA_NO_IMAGE = "0";

    public static String CATEGORY_FREE_TRIAL_MAGAZINE = "ZZZZZZ";
    public static String CATEGORY_RECOMMEND_USER_TO_BUY = "FFFFFF";
    public static String CATEGORY_MYFAVORITE_BOOKS = "AAAAAA";
    public static String CATEGORY_SUGGEST_BOOKS = "0BBBBB";
    public static String CATEGORY_18X_BOOKS = "141100";
    public static String CATEGORY_AUDIOBOOK_HISTORY = "777000";

    /**
     * Lazily creates the single instance from the application context. Synchronization keeps
     * concurrent first calls from building two instances.
     */
    public final static synchronized BookDBManager getInst() {
        if (dbManager == null) {
            dbManager = new BookDBManager(HBApplication.getAppContext());
        }
        return dbManager;
    }

    /**
     * Stores the context in a static field shared by all queries. The single-thread executor and
     * main-looper handler are created here.
     */
    private BookDBManager(Context context) {
        cxt = context;
        beanTurnObj = BookBeanToContentValues.getInstance();
        executor = Executors.newSingleThreadExecutor();
        handler = new Handler(Looper.getMainLooper());
    }

    //=============== local Book //====================
    public Cursor getAttentBook() {
        Cursor cursor = cxt.getContentResolver().query(BookDBProvider.URI_AttentBook, null, null, null, null);
        return cursor;
    }

    public Cursor getBookDetail() {
        Cursor cursor = cxt.getContentResolver().query(BookDBProvider.URI_BookDetail, null, null, null, null);
        return cursor;
    }

    /**
     * Each getter returns the provider's cursor as is. The caller owns it and must close it.
     */
    public Cursor getBookDownloaded(String userId) {
        String[] ars = {userId};
        Cursor cursor = cxt.getContentResolver().query(BookDBProvider.URI_BookDownloaded, null, "userId = ? ", ars, null);
        return cursor;
    }

    public Cursor getBookDownloaded(String userId, String bookId) {
        String[] ars = {userId, bookId};
        Cursor cursor = cxt.getContentResolver().query(BookDBProvider.URI_BookDownloaded, null,
                "userId = ? AND bookId = ? ", ars, null);
        return cursor;
    }

    /**
     * Finds downloads of the same book recorded under any user other than the one given.
     */
    public Cursor getBookDownloadedByOtherUser(String userId, String bookId) {
        String[] ars = {userId, bookId};
        Cursor cursor = cxt.getContentResolver().query(BookDBProvider.URI_BookDownloaded, null,
                "userId<> ? AND bookId = ? ", ars, null);
        return cursor;
    }

    //=============== BookDrawLine //====================
    public Cursor getBookDrawLineByPercent(String bookId, String userId, String chapter, String startOffset, String endOffset) {
        // unparsable, infinite or NaN bounds fall back to 0
        double startper = 0;
        double endper = 0;
        try {
            startper = Double.valueOf(startOffset);
            if (Double.isInfinite(startper) || Double.isNaN(startper)) {
                startper = 0;
            }
        } catch (Exception e) {
            startper = 0;
        }
        try {
            endper = Double.valueOf(endOffset);
            if (Double.isInfinite(endper) || Double.isNaN(endper)) {
                endper = 0;
            }
        } catch (Exception e) {
            endper = 0;
        }
        // The extra percentf column exposes the numeric form of percent to callers alongside every
        // stored column.
        String[] columns = {"*", "CAST(percent AS DOUBLE) as percentf"};
        // The bounds are appended to the SQL as literal doubles rather than bound as arguments, so
        // a range comparison is numeric, not text. A value of "12.5" becomes 12.5 in the clause.
        // The range is half-open: start is included, end is excluded.
        String selection = " BDId = ? AND chapter = ?"
                + " AND CAST(percent AS DOUBLE) >= "
                + startper + " AND CAST(percent AS DOUBLE) < " + endper;
        Log.d("getBookDrawLineByPercent: ", "selection:" + selection);
        // The draw-line key is the user id and book id joined by an underscore. User "u1" and book
        // "b9" give "u1_b9".
        String[] args = {userId + "_" + bookId, chapter};
        return cxt.getContentResolver().query(BookDBProvider.URI_BookDrawLine, columns, selection, args, null);
    }

    // rows are keyed by BDId = userId + "_" + bookId
    public Cursor getBookDrawLine(String userId, String bookId) {
        String[] args = {userId + "_" + bookId};
        return cxt.getContentResolver().query(BookDBProvider.URI_BookDrawLine, null, "BDId = ? ", args, null);
    }

    public Cursor getBookDrawLineByUser(String userId) {
        String[] args = {userId};
        return cxt.getContentResolver().query(BookDBProvider.URI_BookDrawLine, null, "userId = ? ", args, null);
    }

    public Cursor getBookDrawLineByPage(String userId, String bookId, String pageNo) {
        String[] args = {userId + "_" + bookId, pageNo};
        return cxt.getContentResolver().query(BookDBProvider.URI_BookDrawLine, null, "BDId = ?  AND pageNo = ? ", args, null);
    }

    /**
     * Only rows whose type is NULL are returned, which leaves out lines with a type set, such as
     * the article draw-line types.
     */
    public Cursor getBookDrawLineByChapter(String userId, String bookId, String chapter) {
        String[] args = {userId + "_" + bookId, chapter};
        return cxt.getContentResolver().query(
                BookDBProvider.URI_BookDrawLine, null, "BDId = ?  AND chapter = ? AND type IS NULL ",
                args, null);
    }

    public Cursor getBookDrawLineById(String id) {
        String selection = BookDrawLineTable._id + " = ? ";
        String[] args = {id};
        return cxt.getContentResolver().query(BookDBProvider.URI_BookDrawLine, null, selection, args, null);
    }

    /**
     * Matches a line by exact offsets, compared as the stored strings.
     */
    public Cursor getBookDrawLineByObj(String userId, String bookId, String chapter, String startOffset, String endOffset) {
        String[] args = {userId + "_" + bookId, chapter, startOffset, endOffset};
        return cxt.getContentResolver().query(BookDBProvider.URI_BookDrawLine, null, "BDId = ?  AND chapter = ? AND startOffset = ? AND endOffset = ?", args, null);
    }

    /**
     * Returns every draw line in a chapter that starts at or after startOffset and ends at or
     * before endOffset.
     */
    public Cursor getBookDrawLineByObjRange(String userId, String bookId, String chapter, String startOffset, String endOffset) {
        // The offsets are stored as text, so both sides are cast to INTEGER. Without the casts
        // "10" would sort before "9". Only lines lying wholly inside the range match, and they
        // come back in start order.
        String selection = "BDId = ? "
                + " AND chapter = ?" + " AND CAST(startOffset AS INTEGER ) >= CAST( "
                + "?" + " AS INTEGER ) AND" + " CAST(endOffset AS INTEGER ) "
                + " <= CAST( " + "?" + " AS INTEGER) "
                + " ORDER BY CAST( startOffset AS INTEGER )  ASC ";
        String[] args = {userId + "_" + bookId, chapter, startOffset, endOffset};
        return cxt.getContentResolver().query(BookDBProvider.URI_BookDrawLine, null, selection, args, null);
    }

    /**
     * Moves one book's draw lines from one user to another. Both BDId and userId must be rewritten
     * together, because reads key on BDId while per-user reads key on userId.
     */
    public int updateDrawLineUserId(String from, String to, String bookId) {
        int i = -1;
        String[] args = {from + "_" + bookId};
        ContentValues values = new ContentValues();
        values.put("BDId", to + "_" + bookId);
        values.put("userId", to);
        i = cxt.getContentResolver().update(
                BookDBProvider.URI_BookDrawLine,
                values, "BDId = ?", args);
        return i;
    }

    /**
     * Reassigns all of a user's draw lines through the cloud update provider. This sets only
     * userId, so any rewrite of BDId is left to that provider's handling of the update.
     */
    public int updateDrawLineUserId(String fromUser, String toUser) {
        String where = "userId = ?";
        String[] args = {fromUser};
        ContentValues values = new ContentValues();
        values.put("userId", toUser);
        int i = cxt.getContentResolver().update(CloudUpdateProvider.URI_UpdateBookDrawLineUserId, values, where, args);
        return i;
    }

    //=============== Book download //====================
    public final static int BOOK_DOWNLOAD_TYPE_DOWNLOAD_NOTHING = 0;
    public final static int BOOK_DOWNLOAD_TYPE_DOWNLOAD_ALL = 1;
    public final static int BOOK_DOWNLOAD_TYPE_DOWNLOAD_STREAMING = 2;

    /**
     * type is expected to be one of the BOOK_DOWNLOAD_TYPE_* values.
     */
    public Cursor getDownloadedBook(String userId, boolean isDownloaded, int type) {
        // A book matches when its downloaded flag equals the given value or its download type
        // equals type. Either condition alone is enough.
        String[] ars = {userId, isDownloaded ? "1" : "0", "" + type};
        Cursor cursor = cxt.getContentResolver().query(BookDBProvider.URI_BookDownloaded, null,
                "userId = ? AND (isDownloaded = ? OR "
                        + "downloadType = ? )", ars, null);
        return cursor;
    }
//////// FeedSync ///////
    public Cursor getFeedSync(String userId) {
        String[] args = {userId};
        return cxt.getContentResolver().query(BookDBProvider.URI_FeedSync, null, "userId = ?", args, null);
    }
    public int updateFeedSyncUserId(String fromUser, String toUser) {
        int i = -1;
        String[] args = {fromUser};
        ContentValues values = new ContentValues();
        values.put("userId", toUser);
        i = cxt.getContentResolver().update(BookDBProvider.URI_FeedSync, values, "userId = ?", args);
        return i;
    }

    // =============== BookDrawLine //=================
    public final static int BOOK_DRAW_LINE_TYPE_VIP_ARTICLE = 1;
    public final static int BOOK_DRAW_LINE_TYPE_WEB_ARTICLE = 2;

    /**
     * Returns 1 when the provider reports a positive row id and -1 otherwise, including when bean
     * is null. The new row id itself is not returned.
     */
    public int insertBookDrawLine(BookDrawLine bean) {
        int id = -1;
        if (bean == null) {
            return id;
        }
        Uri uri = cxt.getContentResolver().insert(
                BookDBProvider.URI_BookDrawLine,
                beanTurnObj.getContentValues(bean));
        // ContentUris.parseId reads the last path segment of the returned uri.
        long uriInt = ContentUris.parseId(uri);
        if (uriInt > 0L) {
            id = 1;
        }
        return id;
    }



    /**
     * Stores the note time in seconds, not milliseconds, and sets isModified to "1" so the line is
     * picked up as changed.
     */
    public int updateDrawLineNoteByIndex(String note, String _id) {
        String selection = BookDrawLineTable._id + " = ?";
        String[] args = {_id};
        ContentValues values = new ContentValues();
        values.put("note", note);
        values.put("lastModifiedTime", System
                .currentTimeMillis() / 1000);
        values.put("isModified", "1");
        int i = cxt.getContentResolver().update(
                BookDBProvider.URI_BookDrawLine, values, selection,
                args);
        return i;
    }

    /**
     * This touches only note, color and isModified. lastModifiedTime is left unchanged here,
     * unlike in updateDrawLineNoteByIndex.
     */
    public int updateDrawLineNoteByObj(BookDrawLine bean) {
        int i = -1;
        String selection = BookDrawLineTable._id + " = ?";
        String[] args = {String.valueOf(bean._id)};
        ContentValues values = new ContentValues();
        values.put("note", bean.getNote());
        values.put("color", bean.getColor());
        values.put("isModified", "1");
        i = cxt.getContentResolver().update(BookDBProvider.URI_BookDrawLine,
                values, selection, args);
        return i;
    }

    /**
     * Records the sync result for one draw line. isModified is set to NULL rather than 0, so "not
     * modified" is stored as NULL.
     */
    public int updateDrawLineSyncData(String _id, String syncId, boolean synced) {
        int i = -1;
        String selection = BookDrawLineTable._id + " = ?";
        String[] args = {_id};
        ContentValues values = new ContentValues();
        values.put("syncId", syncId);
        values.put("syncStatus", synced ? 1 : 0);
        values.putNull("isModified");
        i = cxt.getContentResolver().update(BookDBProvider.URI_BookDrawLine,
                values, selection, args);
        return i;
    }

    /**
     * Sets or clears the modified flag on one draw line by its row id.
     */
    public int updateDrawLineIsModified(String _id, boolean isModified) {
        int i = -1;
        String selection = BookDrawLineTable._id + " = ?";
        String[] args = {_id};
        ContentValues values = new ContentValues();
        // Clearing writes NULL to keep the same "not modified" form that the sync update writes.
        if (!isModified)
            values.putNull("isModified");
        else
            values.put("isModified", isModified);
        i = cxt.getContentResolver().update(BookDBProvider.URI_BookDrawLine,
                values, selection, args);
        return i;
    }

    /**
     * Deletes every draw line of the book for that user.
     */
    public int deleteBookDrawLine(String userId, String bookId) {
        String[] args = {userId + "_" + bookId};
        return cxt.getContentResolver().delete(BookDBProvider.URI_BookDrawLine, "BDId = ? ", args);
    }

    public int deleteBookDrawLine(BookDrawLine bean) {
        return deleteBookDrawLine(bean.getUserId(), bean.getBookId(),
                bean.getChapter(), bean.getStartOffset(), bean.getEndOffset());
    }

    /**
     * A single line is identified by its key, chapter and exact start and end offsets. The offsets
     * are compared as the decimal strings of the ints.
     */
    public int deleteBookDrawLine(String userId, String bookId,
                                  String chapter, int startOffset, int endOffset) {
        String[] args = {userId + "_" + bookId, chapter,
                String.valueOf(startOffset), String.valueOf(endOffset)};
        return cxt.getContentResolver().delete(BookDBProvider.URI_BookDrawLine, "BDId = ? AND "
                + "chapter = ? AND "
                + "startOffset = ? AND "
                + "endOffset = ? ", args);
    }


    // =============== bookmark //====================
    public int deleteBookMark(String userId, String bookId) {
        String[] args = {userId + "_" + bookId};
        return cxt.getContentResolver().delete(BookDBProvider.URI_BookMark, "BDId = ? ", args);
    }

    // =============== book memo //=================

    public Cursor getBookMemo(String userId, String bookId) {
        String[] args = {userId + "_" + bookId};
        return cxt.getContentResolver().query(BookDBProvider.URI_BookMemo, null, "BDId = ? ", args, null);
    }

    public Cursor getBookMemo(String userId, String bookId, int pageNo) {
        String[] args = {userId + "_" + bookId, "" + pageNo};
        return cxt.getContentResolver().query(BookDBProvider.URI_BookMemo, null,
                "BDId = ? AND pageNo"
                        + " = ? ", args, null);
    }

    public Cursor getBookMemo(String userId) {
        String[] args = {userId};
        return cxt.getContentResolver().query(BookDBProvider.URI_BookMemo, null,
                "userId = ? ", args, null);
    }

    public Cursor getBookMemoById(String objId) {
        String selection = BookMemoTable._id + " = ? ";
        String[] args = {objId};
        return cxt.getContentResolver().query(BookDBProvider.URI_BookMemo, null,
                selection, args, null);
    }

    public int deleteBookMemo(String userId, String bookId) {
        String[] args = {userId + "_" + bookId};
        return cxt.getContentResolver().delete(BookDBProvider.URI_BookMemo,
                "BDId = ? ", args);
    }

    /**
     * Moves one book's memos to another user, rewriting both BDId and userId.
     */
    public int updateMemoUserId(String from, String to, String bookId) {
        int i = -1;
        String[] args = {from + "_" + bookId};
        ContentValues values = new ContentValues();
        values.put("BDId", to + "_" + bookId);
        values.put("userId", to);
        i = cxt.getContentResolver().update(
                BookDBProvider.URI_BookMemo,
                values, "BDId = ?", args);
        return i;
    }

    /**
     * Reassigns all of a user's memos through the cloud update provider, setting userId only.
     */
    public int updateMemoUserId(String fromUser, String toUser) {
        String where = "userId = ?";
        String[] args = {fromUser};
        ContentValues values = new ContentValues();
        values.put("userId", toUser);
        int i = cxt.getContentResolver().update(CloudUpdateProvider.URI_UpdateBookMemoUserId, values, where, args);
        return i;
    }

    //=============== book paint //=================
    public Cursor getBookPaint(String userId, String bookId) {
        String[] args = {userId + "_" + bookId};
        return cxt.getContentResolver().query(BookDBProvider.URI_BookPaint, null, "BDId = ? ", args, null);
    }

    /**
     * Unlike the other paint reads, this one is not filtered by user.
     */
    public Cursor getBookPaintByChapter(String bookId, String chapterId) {
        // This provider takes the book id, the chapter id and an ordering clause through the
        // selection-args array, with no selection string.
        String[] args = {bookId, chapterId, "ORDER BY chapter ASC"};
        return cxt.getContentResolver().query(BookMutliCmdProvider.URI_GetReaderBookPaintList, null, null, args, null);
    }

    /**
     * Moves one book's paint rows to another user. BDId and userId are rewritten together to keep
     * the BDId = userId_bookId key consistent.
     */
    public int updatePaintUserId(String from, String to, String bookId) {
        int i = -1;
        String[] args = {from + "_" + bookId};
        ContentValues values = new ContentValues();
        values.put("BDId", to + "_" + bookId);
        values.put("userId", to);
        i = cxt.getContentResolver().update(
                BookDBProvider.URI_BookPaint,
                values, "BDId = ?", args);
        return i;
    }

    /**
     * Paint sync rows are matched by user-and-book key plus page. The caller passes the user id to
     * build the key. isModified is cleared to NULL on every sync update.
     */
    public int updateBookTuyaSyncData(SyncTuyaData data, String safeUid, boolean synced) {
        int i = -1;
        String[] args = {safeUid + "_" + data.bookId, data.bookPage};
        ContentValues values = new ContentValues();
        values.put("syncId", data.id);
        values.put("syncStatus", synced ? 1 : 0);
        values.putNull("isModified");
        i = cxt.getContentResolver().update(BookDBProvider.URI_BookPaint,
                values, "BDId = ? AND pageNo = ? ", args);
        return i;
    }

    /**
     * Sets or clears the modified flag on the paint rows of one page. Clearing writes NULL,
     * matching updateBookTuyaSyncData.
     */
    public int updateBookTuyaIsModified(SyncTuyaData data, String safeUid, boolean isModified) {
        int i = -1;
        String[] args = {safeUid + "_" + data.bookId, data.bookPage};
        ContentValues values = new ContentValues();
        if (!isModified)
            values.putNull("isModified");
        else
            values.put("isModified", isModified);
        i = cxt.getContentResolver().update(BookDBProvider.URI_BookPaint,
                values, "BDId = ? AND pageNo = ? ", args);
        return i;
    }

    /**
     * Reassigns all of a user's paint rows through the cloud update provider, setting userId only.
     */
    public int updatePaintUserId(String fromUser, String toUser) {
        String where = "userId = ?";
        String[] args = {fromUser};
        ContentValues values = new ContentValues();
        values.put("userId", toUser);
        int i = cxt.getContentResolver().update(CloudUpdateProvider.URI_UpdateBookPaintUserId, values, where, args);
        return i;
    }

    //=============== Book Cut //====================
    public Cursor getBookCut(String userId, String bookId) {
        String[] args = {userId + "_" + bookId};
        return cxt.getContentResolver().query(BookDBProvider.URI_BookCut, null, "BDId = ? ", args, null);
    }

    public int deleteBookPaint(String userId, String bookId) {
        String[] args = {userId + "_" + bookId};
        return cxt.getContentResolver().delete(BookDBProvider.URI_BookPaint, "BDId = ? ", args);
    }

    public int deleteBookPaintByBookId(String userId, String bookId, int pageNo) {
        String[] args = {userId + "_" + bookId, "" + pageNo};
        return cxt.getContentResolver().delete(BookDBProvider.URI_BookPaint,
                "BDId = ? AND pageNo"
                        + " = ? ", args);
    }

    /**
     * Stores the note time in seconds and marks the paint row modified with "1".
     */
    public int updatePaintNoteByIndex(String note, String _id) {
        String selection = BookPaintTable._id + " = ?";
        String[] args = {_id};

        ContentValues values = new ContentValues();
        values.put("note", note);
        values.put("lastModifiedTime", System
                .currentTimeMillis() / 1000);
        values.put("isModified", "1");

        return cxt.getContentResolver().update(BookDBProvider.URI_BookPaint, values,
                selection, args);
    }

    public int deleteBookMemoByIndex(String _id) {
        String selection = BookMemoTable._id + " = ? ";
        String[] args = {_id};
        return cxt.getContentResolver().delete(BookDBProvider.URI_BookMemo,
                selection, args);
    }
}
