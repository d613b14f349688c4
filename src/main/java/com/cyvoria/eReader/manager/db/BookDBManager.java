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
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.db.book.table.BookCutTable;
import com.cyvoria.eReader.db.book.table.BookMarkTable;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.OperationApplicationException;
import android.os.RemoteException;
import android.util.Pair;
import com.cyvoria.eReader.book.data.BookInfo;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.db.book.data.BookCut;
import com.cyvoria.eReader.db.book.data.BookMark;
import com.cyvoria.eReader.db.book.data.BookSetting;
import com.cyvoria.eReader.db.book.data.CustomCategories;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.util.StringUtil;
import java.util.Iterator;
import com.cyvoria.eReader.db.book.data.LocalReadReport;
import com.cyvoria.eReader.db.book.data.Subscription;
import com.cyvoria.eReader.db.book.table.DownloadQueueTable;
import com.cyvoria.eReader.db.book.table.LogTable;
import com.cyvoria.eReader.db.provider.StreamingDownloadProvider;
import com.cyvoria.eReader.data.DownLoadItem;
import com.cyvoria.eReader.db.book.data.BookDownloaded;
import com.cyvoria.eReader.db.book.data.ChapterDetail;
import com.cyvoria.eReader.db.book.data.ChapterDownloaded;
import com.cyvoria.eReader.db.book.data.ItemDetail;
import com.cyvoria.eReader.db.book.data.BookMemo;
import com.cyvoria.eReader.db.book.data.BookPaint;
import com.cyvoria.eReader.db.book.table.PushItemTable;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.server.data.ServerPisReading;
import java.util.LinkedHashSet;
import com.cyvoria.eReader.db.book.data.CollectArticle;
import com.cyvoria.eReader.db.book.data.RecommendArticle;
import com.cyvoria.eReader.db.book.data.WebArticle;
import com.cyvoria.eReader.db.book.table.CollectArticlesTable;
import android.content.ContentResolver;
import com.cyvoria.eReader.db.book.data.SyncDeleteNote;
import com.cyvoria.eReader.syncNotes.request.data.SyncDrawlineData;
import com.cyvoria.eReader.syncNotes.request.data.SyncMarkData;
import com.cyvoria.eReader.syncNotes.request.data.SyncMemoData;
import java.util.Objects;
import com.cyvoria.eReader.data.BookChapterData;
import com.cyvoria.eReader.db.book.data.Preference;
import com.cyvoria.eReader.db.book.data.SeriesCount;
import com.cyvoria.eReader.syncNotes.request.data.SyncLastReadData;
import com.cyvoria.eReader.syncNotes.request.data.SyncTuyaSVGData;
import com.cyvoria.eReader.data.AudioInfo;
import com.cyvoria.eReader.data.SummaryData;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import java.util.HashMap;

public class BookDBManager {
    public final static String TAG = "BookDBManager";
    /**
     * Every method uses this static context, so it must be set before any call is made.
     */
    private static Context cxt = null;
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

	/**
	 * delete book mark for index
	 * 
	 * @param _id
	 * @return
	 */
	public int deleteBookMarkByIndex(String _id) {
		String where = BookMarkTable._id + " = ? ";
		String[] params = new String[] { _id };

		return cxt.getContentResolver().delete(BookDBProvider.URI_BookMark,
				where, params);
	}

	/**
	 * delete book DrawLine for index
	 * 
	 * @param _id
	 * @return
	 */
	public int deleteBookDrawLineByIndex(String _id) {
		String where = BookDrawLineTable._id + " = ? ";
		String[] params = new String[] { _id };

		return cxt.getContentResolver().delete(BookDBProvider.URI_BookDrawLine,
				where, params);
	}

	/**
	 * update book memo note
	 * 
	 * @param note
	 * @param _id
	 * @return
	 */
	public int updateMemoNoteByIndex(String note, String _id) {
		String where = BookMemoTable._id + " = ?";
		String[] params = new String[] { _id };
		ContentValues values = new ContentValues();
		values.put("note", note);
		// Timestamp is in whole seconds, not milliseconds.
		values.put("lastModifiedTime",
				System.currentTimeMillis() / 1000);// seconds from UTC
													// Time(1970),1970-01-01
													// 00:00:00
		values.put("isModified", "1");
		return cxt.getContentResolver().update(BookDBProvider.URI_BookMemo,
				values, where, params);
	}

	/**
	 * delete book Cut
	 * 
	 * @param _id
	 * @return
	 */
	public int deleteBookCutByIndex(String _id) {
		String where = BookCutTable._id + " = ? ";
		String[] params = new String[] { _id };

		return cxt.getContentResolver().delete(BookDBProvider.URI_BookCut,
				where, params);
	}

	/**
	 * delete book Cut by Book ID user ID.
	 * 
	 * @param userId
	 * @param bookId
	 * @return
	 */
	public int deleteBookCut(String userId, String bookId) {
		String where = "BDId = ? ";
		// BDId joins user id and book id with "_"; every BDId filter and write in this class
		// builds it the same way, so this format must stay in step with how rows are stored.
		String[] params = new String[] { userId + "_" + bookId };

		return cxt.getContentResolver().delete(BookDBProvider.URI_BookCut,
				where, params);
	}

	/**
	 * update book Cut note
	 * 
	 * @param note
	 * @param _id
	 * @return
	 */
	public int updateCutNoteByIndex(String note, String _id) {
		String where = BookCutTable._id + " = ?";
		String[] params = new String[] { _id };
		ContentValues values = new ContentValues();
		values.put("note", note);
		values.put("lastModifiedTime",
				System.currentTimeMillis() / 1000);// seconds from UTC
													// Time(1970),1970-01-01
													// 00:00:00
		return cxt.getContentResolver().update(BookDBProvider.URI_BookCut,
				values, where, params);
	}

	/**
	 * update user id for book cut.
	 * 
	 * @param curUserId
	 * @param newUserId
	 * @param bookId
	 * @return
	 */
	public int updateCutUserId(String curUserId, String newUserId,
			String bookId) {
		// Moves one book's cuts to another user; BDId and userId change together so the composite
		// key stays consistent with the userId column.
		String where = "BDId = ?";
		String[] params = new String[] { curUserId + "_" + bookId };

		ContentValues values = new ContentValues();
		values.put("BDId", newUserId + "_" + bookId);
		values.put("userId", newUserId);

		return cxt.getContentResolver().update(BookDBProvider.URI_BookCut,
				values, where, params);
	}

	/**
	 * Changes userId on every cut of the user through the cloud-update URI; BDId is not set here,
	 * so any key rewrite is up to that provider.
	 */
	public int updateCutUserId(String curUserId, String newUserId) {
		String where = "userId = ?";
		String[] params = new String[] { curUserId };

		ContentValues values = new ContentValues();
		values.put("userId", newUserId);

		return cxt.getContentResolver().update(
				CloudUpdateProvider.URI_UpdateBookCutUserId, values, where,
				params);
	}

	
	public int deleteCustomCategoryById(String userId, String ccId) {
		String where = "userId = ?  AND customCategoryId = ?";
		String[] params = new String[] { userId, ccId };

		return cxt.getContentResolver().delete(
				BookDBProvider.URI_CustomCategories, where, params);
	}

	/**
	 * update user id of the custom categories.
	 * 
	 * @param curUserId
	 * @param newUserId
	 * @return
	 */
	public int updateCustomCategoryUserId(String curUserId, String newUserId) {
		String where = "userId = ?";
		String[] params = new String[] { curUserId };

		ContentValues values = new ContentValues();
		values.put("userId", newUserId);

		return cxt.getContentResolver().update(
				BookDBProvider.URI_CustomCategories, values, where, params);
	}

	/**
	 * clear the custom category of the downloaded books in that category.
	 * 
	 * @param userId
	 * @param ccId
	 * @return
	 */
	public int deleteBookDownloadedCustomCategoryById(String userId, String ccId) {
		String where = "userId = ?  AND customCategoryId = ? ";
		String[] params = new String[] { userId, ccId };

		ContentValues values = new ContentValues();
		// Detaches the books from the category by setting customCategoryId to NULL; the book rows
		// stay.
		values.putNull("customCategoryId");

		return cxt.getContentResolver().update(
				BookDBProvider.URI_BookDownloaded, values, where, params);
	}

	public Cursor getBookLimit(String bookId) {
		String where = "bookId = ? ";
		String[] params = new String[] { bookId };

		return cxt.getContentResolver().query(BookDBProvider.URI_BookLimit,
				null, where, params, null);
	}

	public Cursor getBookLimit() {
		return cxt.getContentResolver().query(BookDBProvider.URI_BookLimit,
				null, null, null, null);
	}

	public Cursor getBookSearch() {
		return cxt.getContentResolver().query(BookDBProvider.URI_BookSearch,
				null, null, null, null);
	}

	public Cursor getBookSetting(String userId) {
		// Rows with type 1 or 2 are left out; the IS NULL branch is needed because in SQL a NULL
		// type fails both <> tests.
		String where = "userId = ? AND ( (type <> 1 AND type <> 2 ) OR type IS NULL )";
		String[] params = new String[] { userId };

		return cxt.getContentResolver().query(BookDBProvider.URI_BookSetting,
				null, where, params, null);
	}

	public Cursor getChapterDetail(String bookId) {
		String where = "bookId = ?";
		String[] params = new String[] { bookId };

		return cxt.getContentResolver().query(
				BookDBProvider.URI_ChapterDetail, null, where, params, null);
	}

	public Cursor getChapterDetail(String bookId, String chapterId) {
		String where = "bookId = ? AND chapterId = ? ";
		String[] params = new String[] { bookId, chapterId };

		return cxt.getContentResolver().query(
				BookDBProvider.URI_ChapterDetail, null, where, params, null);
	}

	public Cursor getChapterDownloaded(String userId, String bookId,
			String chapterId) {
		String where = "BDId = ? AND chapterId = ? ";
		String[] params = new String[] { userId + "_" + bookId, chapterId };

		return cxt.getContentResolver().query(
				BookDBProvider.URI_ChapterDownloaded, null, where, params, null);
	}

	public Cursor getItemDetailByBookId(String bookId) {
		String where = "bookId = ?";
		String[] params = new String[] { bookId };

		return cxt.getContentResolver().query(BookDBProvider.URI_ItemDetail,
				null, where, params, null);
	}

	public Cursor getItemDetail(String chapterId) {
		String where = "chapterId = ?";
		String[] params = new String[] { chapterId };

		return cxt.getContentResolver().query(BookDBProvider.URI_ItemDetail,
				null, where, params, null);
	}

	public Cursor getCloudBookList(String userId) {
		String where = "userId = ? ";
		String[] params = new String[] { userId };

		return cxt.getContentResolver().query(
				BookDBProvider.URI_CloudBookList, null, where, params, null);
	}

	public Cursor getCustomCategories(String userId) {
		String where = "userId = ? ";
		String[] params = new String[] { userId };

		return cxt.getContentResolver().query(
				BookDBProvider.URI_CustomCategories, null, where, params, null);
	}

	/**
	 * Returns "customCategoryId;name" entries in no fixed order, and an empty set when nothing
	 * matches. The cursor is not closed if reading a column throws.
	 */
	public Set<String> getCustomCategoriesSetByPackage(String userId,
			String package1) {
		String where = "userId = ? AND packageId = ? ";
		String[] params = new String[] { userId, package1 };
		String sortOrder = null;
		Cursor cursor = cxt.getContentResolver().query(
				BookDBProvider.URI_CustomCategories, null, where, params,
				sortOrder);
		Set<String> customCategoriesSet = new HashSet<String>();
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				String customCategoryId;
				String categoryName;

				do {
					customCategoryId = cursor.getString(cursor
							.getColumnIndexOrThrow("customCategoryId"));
					categoryName = cursor.getString(cursor
							.getColumnIndexOrThrow("name"));
					// A name containing ";" makes the entry ambiguous to split.
					customCategoriesSet.add(customCategoryId + ";"
							+ categoryName);
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		return customCategoriesSet;
	}
	/**
	 * Same entries as the set version but ordered by rank, with the my-favorite category left out;
	 * the finally block closes the cursor on every path.
	 */
	public List<String> getCustomCategoriesListByPackage(String userId,
			String package1) {
		String where = "userId = ? AND packageId = ? ";
		String[] params = new String[] { userId, package1 };
		String sortOrder = "rank ASC";
		Cursor cursor = cxt.getContentResolver().query(
				BookDBProvider.URI_CustomCategories, null, where, params,
				sortOrder);

		List<String> customCategoriesList = new ArrayList<String>();

		try {
			if (cursor != null && cursor.moveToFirst()) {
				String customCategoryId;
				String categoryName;

				do {
					customCategoryId = cursor.getString(cursor
							.getColumnIndexOrThrow("customCategoryId"));
					categoryName = cursor.getString(cursor
							.getColumnIndexOrThrow("name"));
					// skip the my-favorite category
					if (!customCategoryId.equalsIgnoreCase(CATEGORY_MYFAVORITE_BOOKS)) {
						customCategoriesList.add(customCategoryId + ";"
								+ categoryName);
					}
				} while (cursor.moveToNext());
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return customCategoriesList;
	}

	public Cursor getCustomCategoryDesc(String userId) {
		String where = "userId = ? ";
		String[] params = new String[] { userId };
		String sortOrder = "customCategoryId DESC ";
		Cursor cursor = cxt.getContentResolver().query(
				BookDBProvider.URI_CustomCategories, null, where, params,
				sortOrder);

		return cursor;
	}

	/**
	 * verify if the book downloaded into custom category.
	 * 
	 * @param packageId
	 * @param bookId
	 * @return
	 */
	public boolean isCustomCategoryBook(String packageId, String bookId) {
		boolean result = false;

		String[] projection = new String[] { "customCategoryId" };
		String where = "userId = ? AND bookId = ? ";
		String[] params = new String[] { packageId, bookId };
		String sortOrder = null;

		Cursor cursor = cxt.getContentResolver().query(
				BookDBProvider.URI_BookDownloaded, projection, where, params,
				sortOrder);
		String customCategoryId = "";
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				try {
					customCategoryId = cursor.getString(cursor
							.getColumnIndexOrThrow("customCategoryId"));
					if (null != customCategoryId
							&& !"".equals(customCategoryId)) {
						result = true;
					} else {
						result = false;
					}
				} catch (Exception e) {
					// a missing column counts as not in a custom category
				}
			}
			cursor.close();
		}
		return result;
	}

	/**
	 * Counts categories named rename other than the one currently called name; a non-zero result
	 * means the new name is taken. Renaming to the same name matches nothing and returns 0.
	 */
	public int checkCustomCategoryName(String packageId, String name,
			String rename) {
		int count = 0;
		String where = "userId = ?  AND name <> ?  AND name = ?";
		String[] params = new String[] { packageId, name, rename };
		String sortOrder = null;

		Cursor cursor = cxt.getContentResolver().query(
				BookDBProvider.URI_CustomCategories, null, where, params,
				sortOrder);
		if (cursor != null) {
			count = cursor.getCount();
			cursor.close();
		}
		return count;
	}

	
	public Cursor getCustomCategoryRankDesc(String userId) {
		String where = "userId = ? ";
		String[] params = new String[] { userId };
		String sortOrder = "rank DESC ";
		Cursor cursor = cxt.getContentResolver().query(
				BookDBProvider.URI_CustomCategories, null, where, params,
				sortOrder);

		return cursor;
	}

	public Cursor getCustomCategory(String userId) {
		String where = "userId = ? ";
		String[] params = new String[] { userId };
		String sortOrder = "customCategoryId ASC ";
		Cursor cursor = cxt.getContentResolver().query(
				BookDBProvider.URI_CustomCategories, null, where, params,
				sortOrder);

		return cursor;
	}

	/**
	 * find all book ids by category id, which is the custom category id
	 * 
	 * @param packageId
	 * @param categoryId
	 * @return
	 */
	public Cursor getBookIdsByCustomCategoryId(String packageId,
			String categoryId) {
		String[] columns = new String[] { "bookId" };
		String where = "userId = ?  AND customCategoryId = ?";
		String[] params = new String[] { packageId, categoryId };
		String sortOrder = null;

		Cursor cursor = cxt.getContentResolver().query(
				BookDBProvider.URI_BookDownloaded, columns, where, params,
				sortOrder);

		return cursor;
	}

	/**
	 * DISTINCT is placed in the projection, so the provider must pass column expressions through
	 * to the SQL as given.
	 */
	public Cursor getAllUserId() {
		String[] columns = new String[] { "DISTINCT(userId)" };

		return cxt.getContentResolver().query(BookDBProvider.URI_UserPKG,
				columns, null, null, null);
	}

	/**
	 * These URIs take only selection arguments with a null selection, so the provider must build
	 * its own query and read the arguments by position.
	 */
	public Cursor getMyDocBookDrawLine(String userId) {
		String[] selectionArgs = new String[] { userId };
		Cursor cursor = cxt.getContentResolver().query(
				BookMutliCmdProvider.URI_GetMyDocDrawLineByUser, null, null,
				selectionArgs, null);
		return cursor;
	}

	public Cursor getMyDocBookPaint(String userId) {
		String[] selectionArgs = new String[] { userId };
		Cursor cursor = cxt.getContentResolver().query(
				BookMutliCmdProvider.URI_GetMyDocPaintByUser, null, null,
				selectionArgs, null);
		return cursor;
	}

	public Cursor getMyDocBookCut(String userId) {
		String[] selectionArgs = new String[] { userId };
		Cursor cursor = cxt.getContentResolver().query(
				BookMutliCmdProvider.URI_GetMyDocCutByUser, null, null,
				selectionArgs, null);
		return cursor;
	}

	public Cursor getMyDocAllData(String userId, PersonalLogic.MyDocType myDocType,
			PersonalLogic.MyDocOrder myDocOrder) {
		// Argument order is user id, type, order; the provider reads them by position.
		String[] selectionArgs = new String[] { userId, myDocType.toString(),
				myDocOrder.toString() };
		Cursor cursor = cxt.getContentResolver().query(
				BookMutliCmdProvider.URI_GetMyDocDataByUser, null, null,
				selectionArgs, null);
		return cursor;
	}

	/**
	 * find all book marks information.
	 * 
	 * @param packageId
	 * @param bookId
	 * @return
	 */
	public Cursor getBookMark(String packageId, String bookId) {
		String where = "BDId = ? ";
		String[] params = new String[] { packageId + "_" + bookId };
		String sortOrder = null;

		Cursor cursor = cxt.getContentResolver().query(
				BookDBProvider.URI_BookMark, null, where, params, sortOrder);
		return cursor;
	}

	/**
	 * get bookmark by bookmark's index
	 * 
	 * @param _id
	 * @return
	 */
	public Cursor getBookMarkByIndex(String _id) {
		String where = BookMarkTable._id + " = ? ";
		String[] params = new String[] { _id };
		String sortOrder = null;

		Cursor cursor = cxt.getContentResolver().query(
				BookDBProvider.URI_BookMark, null, where, params, sortOrder);
		return cursor;
	}

	/**
	 * update the book mark user id of one book.
	 * 
	 * @param curUserId
	 * @param newUserId
	 * @param bookId
	 * @return
	 */

	public int updateMarkUserId(String curUserId, String newUserId, String bookId) {
		// Moves one book's bookmarks to another user, rewriting BDId and userId together.
		String where = "BDId = ?";
		String[] params = new String[] { curUserId + "_" + bookId };

		ContentValues values = new ContentValues();
		values.put("BDId", newUserId + "_" + bookId);
		values.put("userId", newUserId);

		return cxt.getContentResolver().update(BookDBProvider.URI_BookMark,
				values, where, params);
	}

	/**
	 * update sync id and sync status for bookmark.
	 * 
	 * @param _id
	 * @param syncId
	 * @param isSync
	 * @return
	 */

	public int updateBookMarkSyncData(String _id, String syncId, boolean isSync) {
		// Marks a bookmark as synced: stores the server sync id and clears isModified, so the row
		// is no longer treated as having local changes.
		String where = BookMarkTable._id + " = ?";
		String[] params = new String[] { _id };

		ContentValues values = new ContentValues();
		values.put("syncId", syncId);
		values.put("syncStatus", isSync ? 1 : 0);
		values.putNull("isModified");

		return cxt.getContentResolver().update(BookDBProvider.URI_BookMark,
				values, where, params);
	}

	/**
	 * update isModified column for bookmark.
	 * 
	 * @param _id
	 * @param isModified
	 * @return
	 */

	public int updateBookMarkIsModified(String _id, boolean isModified) {
		String where = BookMarkTable._id + " = ?";
		String[] params = new String[] { _id };

		ContentValues values = new ContentValues();
		// "Not modified" is stored as NULL, not false, matching updateBookMarkSyncData; queries
		// that test isModified must check for NULL.
		if (!isModified) {
			values.putNull("isModified");
		} else {
			values.put("isModified", isModified);
		}

		return cxt.getContentResolver().update(BookDBProvider.URI_BookMark,
				values, where, params);
	}

	/**
	 * update user id for bookmarks.
	 * 
	 * @param curUserId
	 * @param newUserId
	 * @return
	 */
	public int updateMarkUserId(String curUserId, String newUserId) {
		String where = "userId = ?";
		String[] params = new String[] { curUserId };

		ContentValues values = new ContentValues();
		values.put("userId", newUserId);

		return cxt.getContentResolver().update(
				CloudUpdateProvider.URI_UpdateBookMarkUserId, values, where,
				params);

	}

	public Cursor getBookMarks(String packageId) {
		String where = "userId = ?";
		String[] params = new String[] { packageId };
		String sortOrder = null;

		Cursor cursor = cxt.getContentResolver().query(
				BookDBProvider.URI_BookMark, null, where, params, sortOrder);

		return cursor;
	}

	public Cursor getBookMarkByChapter(String bookId, String userId,
			String chapter) {
		String where = "BDId = ? AND chapter = ?";
		String[] params = new String[] { userId + "_" + bookId, chapter };
		String sortOrder = null;

		Cursor cursor = cxt.getContentResolver().query(
				BookDBProvider.URI_BookMark, null, where, params, sortOrder);
		return cursor;
	}

	public Cursor getBookMarkByChapterPage(String bookId, String userId,
			String chapter, String pageNo) {
		String where = "BDId = ? AND chapter = ? AND pageNo = ?";
		String[] params = new String[] { userId + "_" + bookId, chapter, pageNo };
		String sortOrder = null;

		Cursor cursor = cxt.getContentResolver().query(
				BookDBProvider.URI_BookMark, null, where, params, sortOrder);
		return cursor;
	}

	public Cursor getBookMarkByPage(String bookId, String userId, String pageNo) {
		String where = "BDId = ? AND pageNo = ?";
		String[] params = new String[] { userId + "_" + bookId, pageNo };
		String sortOrder = null;

		Cursor cursor = cxt.getContentResolver().query(
				BookDBProvider.URI_BookMark, null, where, params, sortOrder);
		return cursor;
	}

	public Cursor getBookMarkByPercent(String bookId, String userId,
			String chapter, String percentBegin, String percentEnd) {

		// Unparseable, NaN or infinite bounds fall back to 0.0 so the truncation below always
		// works on a finite number; the original strings are only replaced if the truncation step
		// succeeds.
		double beginPercent = 0.0;
		double endPercent = 0.0;
		try {
			beginPercent = Double.valueOf(percentBegin);
			if (Double.isInfinite(beginPercent) || Double.isNaN(beginPercent)) {
				beginPercent = 0.0;
			}
		} catch (Exception e) {
			beginPercent = 0.0;
		}

		try {
			endPercent = Double.valueOf(percentEnd);
			if (Double.isInfinite(endPercent) || Double.isNaN(endPercent)) {
				endPercent = 0.0;
			}
		} catch (Exception e) {
			endPercent = 0.0;
		}

		try {

			// Splits the value into whole part and fraction so only the fraction is truncated to
			// 13 digits; e.g. 12.3456789012345678 becomes 12 plus 0.3456789012345, giving
			// "12.3456789012345". This keeps the bound string short so CAST compares it as a
			// number rather than carrying float noise.
			int beginPart = (int) Math.floor(beginPercent);
			int endPart = (int) Math.floor(endPercent);
			// Subtracting the floor leaves a fraction in [0, 1), also for negative inputs:
			// floor(-1.25) is -2, so the fraction is 0.75.
			String begin = String.valueOf(beginPercent - (double) beginPart);
			String end = String.valueOf(endPercent - (double) endPart);
			// NumberFormat.getInstance() uses the default locale, so in a locale with a comma
			// decimal separator the formatted fraction may not parse back with Double.valueOf; the
			// catch then keeps the bounds as they were already normalized above.
			NumberFormat df = NumberFormat.getInstance();
			df.setRoundingMode(RoundingMode.DOWN);
			df.setMaximumFractionDigits(13);
			begin = df.format(Double.valueOf(begin));
			end = df.format(Double.valueOf(end));
			percentBegin = String.valueOf(beginPart + Double.valueOf(begin));
			percentEnd = String.valueOf(endPart + Double.valueOf(end));
		} catch (Exception e) {
			// On any failure here percentBegin and percentEnd keep their earlier values, so the
			// query still runs with the caller's strings.
			e.printStackTrace();
		}

		// percentf exposes the stored percent as a number in the result, next to every original
		// column, so callers can read it without parsing text.
		String[] projection = new String[] { "*",
				"CAST(percent AS DOUBLE) AS percentf" };// 获取数据时进行cast as
														// double

		String where = " BDId = ? AND chapter = ? "
				+ "AND CAST(percent AS DOUBLE ) >= CAST(? AS DOUBLE ) "
				+ " AND CAST(percent AS DOUBLE ) <  CAST( ? AS DOUBLE ) ";
		String[] params = new String[] { userId + "_" + bookId, chapter,
				percentBegin, percentEnd };
		String sortOrder = null;

		Cursor cursor = cxt.getContentResolver().query(
				BookDBProvider.URI_BookMark, projection, where, params,
				sortOrder);
		return cursor;

	}

	public Cursor getBookMarkByChapterPercent(String bookId, String userId,
			String chapter, String percentBegin, String percentEnd) {
		// Same bound normalization as getBookMarkByPercent, but the filter applies to
		// percentInChapter instead of percent.
		double beginPercent = 0.0;
		double endPercent = 0.0;

		try {
			beginPercent = Double.valueOf(percentBegin);
			if (Double.isInfinite(beginPercent) || Double.isNaN(beginPercent)) {
				beginPercent = 0.0;
			}
		} catch (Exception e) {
			beginPercent = 0.0;
		}

		try {
			endPercent = Double.valueOf(percentEnd);
			if (Double.isInfinite(endPercent) || Double.isNaN(endPercent)) {
				endPercent = 0.0;
			}
		} catch (Exception e) {
			endPercent = 0.0;
		}

		try {
			int beginPart = (int) Math.floor(beginPercent);
			int endPart = (int) Math.floor(endPercent);
			String begin = String.valueOf(beginPercent - (double) beginPart);
			String end = String.valueOf(endPercent - (double) endPart);
			NumberFormat df = NumberFormat.getInstance();
			df.setRoundingMode(RoundingMode.DOWN);
			df.setMaximumFractionDigits(13);
			begin = df.format(Double.valueOf(begin));
			end = df.format(Double.valueOf(end));
			percentBegin = String.valueOf(beginPart + Double.valueOf(begin));
			percentEnd = String.valueOf(endPart + Double.valueOf(end));
		} catch (Exception e) {
			e.printStackTrace();
		}
		String[] projection = new String[] { "*",
				"CAST(percent AS DOUBLE) AS percentf " };// 获取数据时进行cast as
															// double

		String where = "";
		String[] params;
		// Equal bounds would give an empty half-open range, so the upper bound is dropped and
		// every bookmark from begin to the end of the chapter matches. The comparison is on the
		// normalized strings, so "0.5" and "0.50" count as equal only after normalization
		// succeeds.
		if(percentBegin.equals(percentEnd)){
			where = " BDId = ? AND chapter = ? "
					+ "AND CAST(percentInChapter AS DOUBLE ) >= CAST("
					+ "? AS DOUBLE ) ";
			params = new String[] { userId + "_" + bookId, chapter,
					percentBegin };
		}else{
			where = " BDId = ? AND chapter = ? "
					+ " AND CAST(percentInChapter AS DOUBLE ) >= CAST("
					+ "? AS DOUBLE ) "
					+ " AND CAST(percentInChapter AS DOUBLE ) <  CAST( "
					+ "? AS DOUBLE ) ";
			params = new String[] { userId + "_" + bookId, chapter,
					percentBegin, percentEnd };
		}
		String sortOrder = null;

		Cursor cursor = cxt.getContentResolver().query(
				BookDBProvider.URI_BookMark, projection, where, params,
				sortOrder);
		return cursor;
	}

	public int deleteBookMark(String bookId, String userId, String chapter,
			String pageNo) {
		String where = "BDId = ? AND chapter = ? AND pageNo = ?";
		String[] params = new String[] { userId + "_" + bookId, chapter, pageNo };

		return cxt.getContentResolver().delete(BookDBProvider.URI_BookMark,
				where, params);

	}

	public int deleteBookMarkByPage(String bookId, String userId, String pageNo) {
		String where = "BDId = ? AND pageNo = ?";
		String[] params = new String[] { userId + "_" + bookId, pageNo };

		return cxt.getContentResolver().delete(BookDBProvider.URI_BookMark,
				where, params);

	}

	public int deleteBookMarkByPercentRange(String bookId, String userId,
			String chapter, String beginPercent, String endPercent) {

		// No NaN or infinity guard here, unlike the query methods: an unparseable bound throws
		// inside the try and the raw string is passed to the delete unchanged.
		try {
			int beginPart = (int) Math.floor(Double.valueOf(beginPercent));
			int endPart = (int) Math.floor(Double.valueOf(endPercent));
			String begin = String.valueOf(Double.valueOf(beginPercent)
					- (double) beginPart);
			String end = String.valueOf(Double.valueOf(endPercent)
					- (double) endPart);
			NumberFormat df = NumberFormat.getInstance();
			df.setRoundingMode(RoundingMode.DOWN);
			df.setMaximumFractionDigits(13);
			begin = df.format(Double.valueOf(begin));
			end = df.format(Double.valueOf(end));
			beginPercent = String.valueOf(beginPart + Double.valueOf(begin));
			endPercent = String.valueOf(endPart + Double.valueOf(end));
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Half-open range like getBookMarkByPercent; equal bounds delete nothing.
		String where = "BDId = ? AND chapter = ? "
				+ " AND CAST(percent AS DOUBLE ) >= CAST(? AS DOUBLE ) "
				+ " AND CAST(percent AS DOUBLE ) <  CAST( ? AS DOUBLE ) ";
		String[] params = new String[] { userId + "_" + bookId, chapter,
				beginPercent, endPercent };

		return cxt.getContentResolver().delete(BookDBProvider.URI_BookMark,
				where, params);
	}

	public int deleteBookMarkByPercentInChapterRange(String bookId,
			String userId, String chapter, String beginPercent,
			String endPercent) {

		try {
			int beginPart = (int) Math.floor(Double.valueOf(beginPercent));
			int endPart = (int) Math.floor(Double.valueOf(endPercent));
			String begin = String.valueOf(Double.valueOf(beginPercent)
					- (double) beginPart);
			String end = String.valueOf(Double.valueOf(endPercent)
					- (double) endPart);
			NumberFormat df = NumberFormat.getInstance();
			df.setRoundingMode(RoundingMode.DOWN);
			df.setMaximumFractionDigits(13);
			begin = df.format(Double.valueOf(begin));
			end = df.format(Double.valueOf(end));
			beginPercent = String.valueOf(beginPart + Double.valueOf(begin));
			endPercent = String.valueOf(endPart + Double.valueOf(end));
		} catch (Exception e) {
			e.printStackTrace();
		}

		String where = "";
		String[] params;
		// Equal bounds delete every bookmark in the chapter from begin onward, not a single
		// position.
		if(beginPercent.equals(endPercent)){
			where= "BDId = ? AND chapter = ? "
					+ " AND CAST(percentInChapter AS DOUBLE ) >= CAST(?"
					+ " AS DOUBLE ) ";
			params = new String[] { userId + "_" + bookId, chapter,
					beginPercent };
		}else{
			 where = "BDId = ? AND chapter = ? "
					+ " AND CAST(percentInChapter AS DOUBLE ) >= CAST(?"
					+ " AS DOUBLE ) "
					+ " AND CAST(percentInChapter AS DOUBLE ) <  CAST( ?"
					+ " AS DOUBLE ) ";
			params = new String[] { userId + "_" + bookId, chapter,
					beginPercent, endPercent };
		}

		return cxt.getContentResolver().delete(BookDBProvider.URI_BookMark,
				where, params);
	}

	public int deleteBookMarkByPercent(String bookId, String userId,
			String chapter, String percent) {
		// Exact text match on percent, with no CAST, so "0.5" and "0.50" count as different
		// values.
		String where = "BDId = ? AND chapter = ? AND percent = ? ";
		String[] params = new String[] { userId + "_" + bookId, chapter,
				percent };

		return cxt.getContentResolver().delete(BookDBProvider.URI_BookMark,
				where, params);

	}


	
	/**
	 * The BDId here has the same "user_book" form, so all marks of that book for that user are
	 * removed.
	 */
	public int deleteBookMarkByBookId(String bookId, String userId) {
		String where = "BDId = ?";
		String[] selectionArgs = { userId + "_" + bookId };
		return cxt.getContentResolver().delete(
				BookDBProvider.URI_BookMark, where, selectionArgs);
	}
	
	/**
	 * The result is 1 on success and -1 otherwise, never the new row id. A null bean returns -1
	 * without touching the database.
	 */
	public long insertBookMark(BookMark bookMark)
	{
		if (bookMark == null) {
			return -1;
		}
		long ret = ContentUris.parseId(cxt.getContentResolver().insert(
				BookDBProvider.URI_BookMark, beanTurnObj.getContentValues(bookMark)));
		return ret>0?1:-1;
	}
	
	public Cursor getBookMarkById(String markId,String userId) {
		String selection = "userId = ? AND "+BookMarkTable._id+" = ?";
		String[] selectionArgs = {userId,markId};
		return cxt.getContentResolver().query(BookDBProvider.URI_BookMark, null, selection, selectionArgs, null);
	}
	
	public int deleteBookMarkById(String markId,String userId)
	{
		String where = "userId = ? AND "+BookMarkTable._id+" = ?";
		String[] selectionArgs = {userId,markId};
		return cxt.getContentResolver().delete(BookDBProvider.URI_BookMark, where, selectionArgs);
	}
	
	public void insertBookCutInfo(BookCut bc)
	{
		if (bc==null) {
			return;
		}
		ContentValues cv = new ContentValues();
		cv.put("BDId", bc.getBDId());
		cv.put("userId", bc.getUserId());
		cv.put("bookId", bc.getBookId());
		cv.put("chapter", bc.chapter);
		cv.put("pageNo", bc.pageNo);
		cv.put("fileName", bc.fileName);
		cxt.getContentResolver().insert(BookDBProvider.URI_BookCut, cv);
	}
	
	/***
	 * @param oldId  old user id
	 * @param newId  new user id
	 * @return
	 */
	public int updateSubscriptionUserId(String oldId,String newId)
	{
		// Every subscription row of the old user is moved to the new id in one update.
		String selectionArgs = oldId;
		ContentValues cv = new ContentValues();
		cv.put("userId", newId);
		return cxt.getContentResolver().update(BookDBProvider.URI_Subscription, cv, "userId = ?", new String[]{ selectionArgs });
	}
	
	
	public Cursor getOrderBookByType(String userId,String type)
	{
		String[] selectionArgs = { userId,type };
		
        // Newest orders come first.
        return cxt.getContentResolver().query(BookDBProvider.URI_Subscription, null, "userId = ? AND type = ?", selectionArgs, "createDate DESC ");
	}
	
	public Cursor getOrderBookByUniqueId(String userId,String type,String uniqueId)
	{
		String[] selectionArgs = { userId,type,uniqueId };
		
        return cxt.getContentResolver().query(BookDBProvider.URI_Subscription, null, "userId = ? AND type = ? AND uniqueId = ? ", selectionArgs, null);
	}
	
	public int updateBookSetting(BookSetting bs)
	{
		if (bs == null) {
			return -1;
		}
		ContentValues cv = beanTurnObj.getUpdateContentValues(bs);
		String[] selectionArgs = { bs.getUserId() };
		// This updates every settings row of the user except those of type 1 or 2. The explicit IS
		// NULL is needed because "type <> 1" is not true for a NULL type in SQL.
		return cxt.getContentResolver().update(BookDBProvider.URI_BookSetting, cv,  "userId = ? AND ( (type <> 1 AND type <> 2 ) OR type IS NULL ) ", selectionArgs);
	}
	
	public int insertBookSetting(BookSetting bs)
	{
		if (bs == null) {
			return -1;
		}
		long l = ContentUris.parseId(cxt.getContentResolver().insert(
				BookDBProvider.URI_BookSetting, beanTurnObj.getContentValues(bs)));
		return l>0?1:-1;
	}
	
	public long insertCustomCategory(CustomCategories customCategories)
	{
		if (customCategories==null) {
			return -1;
		}
		long l= ContentUris.parseId(cxt.getContentResolver().insert(BookDBProvider.URI_CustomCategories, beanTurnObj.getContentValues(customCategories)));
		return l>0?1:-1;
	}
	
	
	public int updateCustomCategoryId(String bookId,String userId,String customCategoryId)
	{
		String[] selectionArgs = { bookId,userId };
		ContentValues cv= new ContentValues();
		cv.put("customCategoryId", customCategoryId);
		return cxt.getContentResolver().update(BookDBProvider.URI_BookDownloaded, cv, "bookId = ? AND userId = ?", selectionArgs);
	}
	
	public int updateCustomCategoryRank(String userId,String customCategoryId,String rank)
	{
		String[] selectionArgs = { customCategoryId,userId };
		ContentValues cv= new ContentValues();
		cv.put("rank", rank);
		return cxt.getContentResolver().update(BookDBProvider.URI_CustomCategories, cv, "customCategoryId = ? AND userId = ?", selectionArgs);
	}
	
	public int updateCustomCategoryName(String userId,String customCategoryId,String name)
	{
		String[] selectionArgs = { customCategoryId,userId };
		ContentValues cv= new ContentValues();
		cv.put("name", name);
		return cxt.getContentResolver().update(BookDBProvider.URI_CustomCategories, cv, "customCategoryId = ? AND userId = ?", selectionArgs);
	}
	
	
	
	public Cursor getBookDownloadedByDeletedDays(String userId,int days)
	{
		// SQLite modifiers take the form "-N days", e.g. days = 30 gives "-30 days".
		// strftime('%s', 'now', '-30 days') is then the Unix time in seconds 30 days ago, so both
		// time columns are compared as seconds.
		String dayStr="-"+days+" days";
		Log.d("", "getBookDownloadedByDeletedDays: userId = ? AND (isDownloaded = ? OR downloadType = ? ) AND( ((lastReadTime is null OR lastReadTime = 0) AND (lastModifiedTime < strftime('%s','now', ? ))) OR (lastReadTime < strftime('%s','now', ? ))),dayStr:"+dayStr+",userId:"+userId);
		String[] selectionArgs = { userId,"1","2",dayStr, dayStr };
		// Books never read (lastReadTime null or 0) age by lastModifiedTime; all others age by
		// lastReadTime. Only rows that are downloaded (isDownloaded 1) or of downloadType 2
		// qualify.
		return cxt.getContentResolver().query(BookDBProvider.URI_BookDownloaded, null, "userId = ? AND (isDownloaded = ? OR downloadType = ? ) AND( ((lastReadTime is null OR lastReadTime = 0) AND (lastModifiedTime < strftime('%s','now', ? ))) OR (lastReadTime < strftime('%s','now', ? )))", selectionArgs, null);
	}
	
	public Cursor getBookByDownload(String userId,String downType)
	{
        String[] selectionArgs = { userId,downType };
        return cxt.getContentResolver().query(BookDBProvider.URI_BookDownloaded, null, "userId = ? AND isDownloaded = ?", selectionArgs, null);
	}
	
	/**
	 * 批量删除 book downloaded 信息。
	 * @param delBookIds 待删除的书籍ID列表
	 * @param uid 用户ID
	 * @return
	 */
	public int deleteBookDbByIds(List<String> delBookIds ,String uid)
	{
		long a = System.currentTimeMillis();
		// Each book adds two operations, so one result per operation is summed below. A missing
		// row adds 0, so the total can be less than twice the list size.
		ContentValues values1 = new ContentValues();
		
		ContentValues cv = new ContentValues();
		cv.putNull("bookIsTrial");
		cv.putNull("chapter");
		cv.putNull("customCategoryId");
		cv.putNull("encryption");
		cv.putNull("encryptionVersion");
		cv.putNull("isDownloaded");
		cv.putNull("isWarning");
		cv.putNull("lastModifiedTime");
		cv.putNull("lastReadTime");
		cv.putNull("monthActivity");
		cv.putNull("pageNo");
		cv.putNull("rate");
		
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		
		// An empty list builds an empty batch. The loop still queries nothing and the method
		// returns 0.
		for (String bookId : delBookIds) {

			// The BDId key is the user id and book id joined by an underscore, e.g. uid "u1" and
			// book "b9" give "u1_b9". It must match the key written elsewhere or nothing is
			// deleted.
			String[] selectionArgs2 = { uid+"_" + bookId };
			
			// The download row is deleted outright, while the chapter rows below are kept and only
			// marked as not downloaded.
			ops.add(ContentProviderOperation.newDelete(BookDBProvider.URI_BookDownloaded)
					.withSelection("BDId = ?", selectionArgs2)
					.withYieldAllowed(true)
					.build());
			ops.add(ContentProviderOperation.newUpdate(BookDBProvider.URI_ChapterDownloaded)
					.withSelection("BDId = ?", selectionArgs2)
					.withValue("isDownloaded", "0")
					.withYieldAllowed(true)
					.build());
			// The queue entry is removed at once for each book, before the batch runs, so it is
			// gone even if the batch later fails.
			deleteDownloadQueue(bookId);
		}
		ContentProviderResult[] cpr = null;
		try {
			
			// Any RemoteException or OperationApplicationException leaves cpr null and the method
			// reports 0 deletions.
			cpr = cxt.getContentResolver().applyBatch(
					"com.weldevan.eReader.db.provider.BookDBProvider", ops);
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (OperationApplicationException e) {
			e.printStackTrace();
		}
		if (cpr == null) {
			return 0;
		}
		int ret = 0;
		for (ContentProviderResult result : cpr) {
			ret+=result.count;
		}
		long b = System.currentTimeMillis();

		return ret;
	}

	public Cursor getBookDetailByISBN(String isbn) {
		String selection = "ISBNId = ? ";
		String[] selectionArgs = { isbn };
		String sortOrder = "bookId DESC";
		Cursor cursor = cxt.getContentResolver().query(
				BookDBProvider.URI_BookDetail, null, selection, selectionArgs,
				sortOrder);
		return cursor;
	}

	/**
	 * This returns false when the cursor is null or the query throws, so a failed lookup reads as
	 * "not present".
	 */
	public boolean isBookIdExistByUser(String uid, String bookId) {
		boolean isEmpty = false;
		try {
			String[] projection = new String[] { "bookId" };
			String selection = "bookId = ? AND userId = ? ";
			String[] selectionArgs = { bookId ,uid };
			Cursor cursor = cxt.getContentResolver().query(
					BookDBProvider.URI_CloudBookList, projection, selection,
					selectionArgs,  null);
			if (cursor == null) {
				return false;
			}

			isEmpty = cursor.getCount() > 0;
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isEmpty;

	}

	/**
	 * A book counts as complete only if a detail row exists, its description and lastModifiedTime
	 * are both non-empty, and the book structure is present for the current user.
	 */
	public boolean isBookInfoComplete(String bookId){
		String uid = SystemManager.getInstance().getCurrentUser();
		boolean bookIdExist = isBookIdExist(bookId);
		String description = null;
		String lastModifiedTime = null;
		boolean isHaveBookStructure = false;

		if (bookIdExist) {
			description = getBookDetailDescription(bookId);
			lastModifiedTime = getBookDetailLastModifiedTime(bookId);

			if (description==null || lastModifiedTime==null || "".equals(description)
					|| "".equals(lastModifiedTime)) {
				isHaveBookStructure = false;
			}else {
				isHaveBookStructure = BookLogic.getInstance().isHaveBookStructure(uid, bookId);
			}

		}

		return bookIdExist && isHaveBookStructure;
	}
	/**
	 * This has the same rules as isBookIdExistByUser, but it checks the shared book detail table
	 * regardless of user.
	 */
	public boolean isBookIdExist(String bookId) {
		boolean isEmpty = false;
		try {

			String[] projection = new String[] { "bookId" };
			String selection = "bookId = ? ";
			String[] selectionArgs = { bookId };
			Cursor cursor = cxt.getContentResolver().query(
					BookDBProvider.URI_BookDetail, projection, selection,
					selectionArgs,  null);
			if (cursor == null) {
				return false;
			}

			isEmpty = cursor.getCount() > 0;
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isEmpty;

	}

	/**
	 * This returns 1 if the user already has the book in the cloud list, without touching any
	 * table. Otherwise it inserts the cloud list row and the order detail row, and adds a book
	 * detail row only if none exists.
	 */
	private int checkBookIdAndInsertBookBaseInfo(String useId,String bookId,String bookName,String format,boolean isFree)
	{
		boolean isBookIdExistByUser = isBookIdExistByUser(useId ,bookId);
		if (isBookIdExistByUser) {
			return 1;
		}
		Uri uri0 = null;
		ContentValues cv = new ContentValues();
		cv.put("userId", useId);
		cv.put("bookId", bookId);
		String bdId = useId + "_" + bookId;
		// CBLId uses the same "user_book" form as BDId.
		cv.put("CBLId", bdId);
		cv.put("bookIsTrial", 0);
		uri0 = cxt.getContentResolver().insert(
				BookDBProvider.URI_CloudBookList, cv);
		
		ContentValues cv1 = new ContentValues();
		cv1.put("userId", useId);
		cv1.put("bookId", bookId);
		cv1.put("CBLId", bdId);
		cv1.put("available", 1);
		// Free books are recorded with orderType 2 and paid ones with 1.
		if (isFree) {
			cv1.put("orderType", 2);
		}else {
			cv1.put("orderType", 1);
		}
		uri0 = cxt.getContentResolver().insert(
				BookDBProvider.URI_CloudOrderDetail, cv1);
		boolean isExist = isBookIdExist(bookId);
		if (!isExist) {
			ContentValues cv2 = new ContentValues();
			cv2.put("bookId", bookId);
			cv2.put("bookName", bookName);
			cv2.put("format", format);
			if (isFree) {
				cv2.put("categoryId", "000000");
			}
			uri0 = cxt.getContentResolver().insert(
					BookDBProvider.URI_BookDetail, cv2);
		}
		
		// The result reflects only the last insert made. When a book detail row already existed,
		// that is the order detail insert.
		long uri = ContentUris.parseId(uri0);
		
		
		return uri>0?1:-1;
	}
	
	/**
	 * The result is -1 when there is no row, no format column, or a NULL format.
	 */
	public int getBookFormat(String bookId)
	{
		int format = -1;
		try {
			String[] projection = new String[] { "format"};
			String selection = "bookId = ? ";
			String[] selectionArgs = { bookId };
			Cursor cursor = cxt.getContentResolver().query(
					BookDBProvider.URI_BookDetail, projection, selection,
					selectionArgs, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					int columnIndex = cursor.getColumnIndex("format");
					if ((columnIndex > -1) && (!cursor.isNull(columnIndex)))
					{
						format = cursor.getInt(columnIndex);
					}
				}
				cursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return format;
		
	}




	public int updateBookDetailDescription(String bookId,String description,String lastModifiedTime)
	{
		String whereString = "bookId = ? ";
		String[] whereArgs = { bookId };
		ContentValues cv = new ContentValues();
		cv.put("description", description);
		cv.put("lastModifiedTime", lastModifiedTime);
		return cxt.getContentResolver().update(BookDBProvider.URI_BookDetail, cv, whereString, whereArgs);
	}

	public int updateBookDetailSummaryTTS(String bookId,String summaryFlag,String ttsFlag)
	{
		String whereString = "bookId = ? ";
		String[] whereArgs = { bookId };
		ContentValues cv = new ContentValues();
		// Flags that cannot be parsed are stored as 0.
		cv.put("summary_flag", StringUtil.parseInt(summaryFlag,0));
		cv.put("tts_audio_flag", StringUtil.parseInt(ttsFlag,0));
		return cxt.getContentResolver().update(BookDBProvider.URI_BookDetail, cv, whereString, whereArgs);
	}
	
	public String getBookDetailDescription(String bookId)
	{
        String[] projection = new String[] { "description" };
        String selection = "bookId = ? ";
        String[] selectionArgs = { bookId };
        Cursor cursor = cxt.getContentResolver().query(
                BookDBProvider.URI_BookDetail, projection, selection,
                selectionArgs, null);
        String description = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
            	int columnIndex = cursor.getColumnIndex("description");
            	if (columnIndex > -1) {
            		description=cursor.getString(columnIndex);
				}
            }
            cursor.close();
        }
        return description;
	}
	
	public int updateBookDetailHasArImages(String bookId, String hasArImages) {
		String whereString = "bookId = ? ";
		String[] whereArgs = { bookId };
		ContentValues cv = new ContentValues();
		cv.put("has_ar_images", hasArImages);
		return cxt.getContentResolver().update(BookDBProvider.URI_BookDetail, cv, whereString, whereArgs);
	}
	
	public String getBookDetailHasArImages(String bookId) {
		String[] projection = new String[] { "has_ar_images" };
		String selection = "bookId = ? ";
		String[] selectionArgs = { bookId };
		Cursor cursor = cxt.getContentResolver().query(
				BookDBProvider.URI_BookDetail, projection, selection,
				selectionArgs, null);
		String hasArImages = null;
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				int columnIndex = cursor.getColumnIndex("has_ar_images");
				if (columnIndex > -1) {
					hasArImages=cursor.getString(columnIndex);
				}
			}
			cursor.close();
		}
		return hasArImages;
	}
	
	public List<Pair<String,String>> getBookCategoryIds(String bookId,String localCategoryId,boolean isHideAds)
	{
        String userId = SystemManager.getInstance().getCurrentUser();

        // A null or literal "null" category id is sent as "0". The four values are passed as
        // selection arguments only, in the order user, book, category, ads flag, which the
        // provider reads by position.
        String[] selectionArgs2 = { userId, bookId ,localCategoryId == null || localCategoryId.equals("null") ? "0" : localCategoryId , isHideAds?"true":"false" };
        Cursor c = cxt.getContentResolver().query(
                BookMutliCmdProvider.URI_GetBookCategorysUrl, null, null, selectionArgs2,
                null);
		List<Pair<String,String>> catgIdAndNameList= new ArrayList<Pair<String,String>>();

        if (c!= null && c.moveToFirst())
		{
            Pair<String,String>categoriesPair;
			do
			{
                int mCaegoryIdIndex = c.getColumnIndexOrThrow("customCategoryId");
                String customCategoryId =  mCaegoryIdIndex>-1? c.getString(mCaegoryIdIndex):"";
                String categoryName = "";
                int mCaegoryNameIndex = c.getColumnIndexOrThrow("name");
                if(mCaegoryNameIndex>-1){
                    categoryName = c.getString(mCaegoryNameIndex);
                }
				categoriesPair = new Pair<String,String>( customCategoryId,categoryName);
				catgIdAndNameList.add(categoriesPair);
			} while (c.moveToNext());
		}
		if (c != null) {
			c.close();
		}

		return catgIdAndNameList;
		
	}

	public String getBookCategorys(String bookId,String localCategoryId,boolean isHideAds) {
        String userId = SystemManager.getInstance().getCurrentUser();

        // The same argument order and "0" fallback as in getBookCategoryIds apply here.
        String[] selectionArgs2 = { userId, bookId ,localCategoryId == null || localCategoryId.equals("null") ? "0" : localCategoryId , isHideAds?"true":"false" };
        Cursor c = cxt.getContentResolver().query(
                BookMutliCmdProvider.URI_GetBookCategorysUrl, null, null, selectionArgs2,
                null);

        List<String> cgsList = new ArrayList<String>();
        String ret = "";
        if (c!= null && c.moveToFirst())
        {
            // at most two names are collected
            do
            {
                int columnIndex2 = c.getColumnIndex("name");

                if (columnIndex2 > -1 ) {
                    String name = c.getString(columnIndex2);
                    int columnIndex3 = c.getColumnIndex("categoryType");
                    String categoryType = columnIndex3 >-1?c.getString(columnIndex3):"";
                    int mutliIndex = c.getColumnIndex("multiMedia");
                    String multiMedia =  mutliIndex>-1?c.getString(mutliIndex):"";
                    String videoName=null;
                    int magazineVideoNameColumnIndex = c.getColumnIndex("MagazineVideoName");
                    videoName = magazineVideoNameColumnIndex > -1 ? c.getString(magazineVideoNameColumnIndex) : "-1";
                    int bookVideoNameColumnIndex = c.getColumnIndex("BookVideoName");
                    String bookVideoName = bookVideoNameColumnIndex > -1 ? c.getString(bookVideoNameColumnIndex) : "-1";
                    // Names already in the list are skipped, so repeated categories appear once in
                    // the comma-joined result, e.g. "A, B".
                    if (!cgsList.contains(name)) {
                    	cgsList.add(name);
                    	ret += ret.equals("") ? "" : ", ";
                    	ret += name;
                    	if("1".equals(multiMedia)){
                    		String catgId = "";
                    		// A video name is used only for multimedia rows, and the column that
                    		// supplies it depends on categoryType. Type 1 uses the magazine name
                    		// and type 2 the book name. "-1" marks an absent column.
                    		if("1".equals(categoryType)&&!"-1".equals(videoName)){
                    			catgId = videoName;
                    		}else if("2".equals(categoryType)&&!"-1".equals(bookVideoName)){
                    			catgId = bookVideoName;
                    		}
							if(!"".equals(catgId)&&!cgsList.contains(catgId)){
	                    		cgsList.add(catgId);
	                    		ret += ret.equals("") ? "" : ", ";
	                    		ret += catgId;
	                    	}
                    	}
					}
				}

				if (!c.moveToNext()) {
					break;
				}
			} while (cgsList.size() < 2);
		}
		if (c != null) {
			c.close();
		}

		return ret;
	}
	
	
	
	
	
	public int restoreBookDetailLastModifiedTime(String bookId)
	{
		String whereString = "bookId = ? ";
		String[] whereArgs = { bookId };
		ContentValues cv = new ContentValues();
		// Clearing this value makes isBookInfoComplete report the book as incomplete.
		cv.putNull("lastModifiedTime");
		return cxt.getContentResolver().update(BookDBProvider.URI_BookDetail, cv, whereString, whereArgs);
	}
	
	public String getBookDetailLastModifiedTime(String bookId)
	{
        String[] projection = new String[] { "lastModifiedTime" };
        String selection = "bookId = ? ";
        String[] selectionArgs = { bookId };
        Cursor cursor = cxt.getContentResolver().query(
                BookDBProvider.URI_BookDetail, projection, selection,
                selectionArgs, null);
        String lastModifiedTime = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
            	int columnIndex = cursor.getColumnIndex("lastModifiedTime");
            	if (columnIndex > -1) {
            		lastModifiedTime=cursor.getString(columnIndex);
				}
            }
            cursor.close();
        }
        return lastModifiedTime;
	}
	
	
	
	/**
	 * This returns 0 for a non-PDF book and 1 when the first chapter row has a pdfImg. It returns
	 * 2 when the book info, the chapter row or the image is missing.
	 */
	public int checkPDFHasChapterCover(String userId,String bookId)
	{
		BookInfo bookInfo =BookLogic.getInstance().getBookInfo(userId,bookId);
		if (bookInfo==null) {
			return 2;
		}
		if (!BookLogic.getInstance().BookFormatIsPDF(bookInfo)) {
			return 0;
		}
        String[] projection = new String[] { "pdfImg" };
        String selection = "bookId = ? ";
        String[] selectionArgs = { bookId };
        Cursor cursor = cxt.getContentResolver().query(
                BookDBProvider.URI_ChapterDetail, projection, selection,
                selectionArgs, null);
        String pdfImg = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
            	int columnIndex = cursor.getColumnIndex("pdfImg");
            	if (columnIndex > -1) {
            		pdfImg=cursor.getString(columnIndex);
            		// An empty value or the literal text "null" counts as no cover, the same as
            		// SQL NULL.
            		if (pdfImg==null ||
            			pdfImg.length()==0 ||
            			pdfImg.equalsIgnoreCase("null"))
            		{
            			cursor.close();
            			return 2;
            		}
            		else
            		{
            			cursor.close();
            			return 1;
            		}
				} else {
					cursor.close();
					return 2;
				}
            }
            cursor.close();
        }
		return 2;
	}
	
	public String getBookDetailBookSource(String bookId)
	{
		String source = null;
		String[] projection = new String[] { "bookSource" };
		String selection = "bookId = ? ";
		String[] selectionArgs = { bookId };
		Cursor cursor = cxt.getContentResolver().query(
				BookDBProvider.URI_BookDetail, projection, selection,
				selectionArgs, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				source = cursor.getString(cursor
						.getColumnIndexOrThrow("bookSource"));

			}
			cursor.close();
		}
		
		return source;

	}
	public int updateBookDetailBookSource(String bookId,String source)
	{
		String whereString = "bookId = ? ";
		String[] whereArgs = { bookId };
		ContentValues cv = new ContentValues();
		cv.put("bookSource", source);
		return cxt.getContentResolver().update(BookDBProvider.URI_BookDetail, cv, whereString, whereArgs);
	}
	
	
	//log 
	public Cursor getBookLogByLogType(String userId,String bookId,String logType)
	{
        String[] selectionArgs = { userId,bookId,logType };
        Cursor cursor = cxt.getContentResolver().query(
                BookDBProvider.URI_Log, null, "userId = ? AND bookId = ? AND logType = ?", selectionArgs,
                null);
        return cursor;
	}
	
	public void insertLog(com.cyvoria.eReader.db.book.data.Log log)
	{
		if (log == null) {
			return;
		}
		// The insert runs on the executor, so the caller returns before the row exists and learns
		// nothing of its outcome.
		executor.execute(new Runnable() {
			
			@Override
			public void run() {
				long l = ContentUris.parseId(cxt.getContentResolver().insert(
						BookDBProvider.URI_Log, beanTurnObj.getContentValues(log)));
				
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						
					}
				});
				
			}
		});
		
	}
    
    // 插入订阅信息数据
    public void insertSubscription(final Subscription subscription){
        if(subscription == null){
            return;
        }

        // The insert runs on the executor, so this method returns before the row exists. The id
        // parsed from the result is discarded, and the runnable posted to the handler has an empty
        // body.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Uri uri = cxt.getContentResolver().insert(BookDBProvider.URI_Subscription , beanTurnObj.getContentValues(subscription));
                ContentUris.parseId(uri);

                handler.post(new Runnable(){
                    @Override
                    public void run() {
                    }
                });
            }
        });
    }
    
    // 插入本地阅读报告
    public int insertLocalReadReport(LocalReadReport localReadReport){
        if (localReadReport == null) {
            return -1;
        }

        Uri uri = cxt.getContentResolver().insert(BookDBProvider.URI_LocalReadReport , beanTurnObj.getContentValues(localReadReport));

        // A row id above 0 is treated as success (1). Anything else gives -1, the same value
        // returned for a null report.
        if (ContentUris.parseId(uri) > 0) {
            return 1;
        }else{
            return -1;
        }
    }

    // 根据uid，bookid，查询本地阅读报告
    public Cursor getBookLocalReadReport(String uid , String bookId){
        String where = "userId = ? AND bookId = ?";
        String[] selectionArgs = new String[2];
        selectionArgs[0] = uid;
        selectionArgs[1] = bookId;

        return cxt.getContentResolver().query(BookDBProvider.URI_LocalReadReport , null, where, selectionArgs,null);
    }

    // 更新本地阅读报告的uid
    public int updateBookLocalReadReportUserId(String oldUid , String newUid){
        int result;

        String where = "userId = ?";
        String[] selectionArgs = new String[1];
        selectionArgs[0] = oldUid;

        ContentValues contentValues = new ContentValues();
        contentValues.put("userId", newUid);

        // Returns the number of read report rows moved from oldUid to newUid.
        result = cxt.getContentResolver().update(BookDBProvider.URI_LocalReadReport , contentValues ,  where , selectionArgs);

        return result;
    }

    // 根据uid，bookId查询总阅读时间
    public Cursor getTotalReadTimeByBookId(String uid , String bookId){
        String where = "userId = ? AND bookId = ?";
        String[] selectionArgs = new String[2];
        selectionArgs[0] = uid;
        selectionArgs[1] = bookId;

        return cxt.getContentResolver().query(BookMutliCmdProvider.URI_GetTotalReadTimeByBookId , null, where, selectionArgs,null);
    }

    // 更新阅读日志uid
    public int updateLogUserId(String oldUid , String newUid){
        int result;

        String where = "userId = ?";
        String[] selectionArgs = new String[1];
        selectionArgs[0] = oldUid;

        ContentValues contentValues = new ContentValues();
        contentValues.put("userId", newUid);

        // Moves every log of oldUid to newUid, across all books.
        result = cxt.getContentResolver().update(BookDBProvider.URI_Log , contentValues ,  where , selectionArgs);

        return result;
    }

    // 取得所有阅读日志信息
    public Cursor getLogs(){
        return cxt.getContentResolver().query(BookDBProvider.URI_Log, null, null, null, null);
    }

    // 根据uid查询所有阅读日志信息
    public Cursor getLogs(String uid){
        String where = "userId = ?";
        String[] selectionArgs = new String[1];
        selectionArgs[0] = uid;

        return cxt.getContentResolver().query(BookDBProvider.URI_Log, null, where, selectionArgs, null);
    }

    // 查询需要上传的阅读日志
    public Cursor gePISLogs(String uid){
        // Selects logs still to be uploaded: isUpdatedPIS is neither "1" (uploaded) nor "2"
        // (upload in progress), or it is NULL. The IS NULL branch is needed because SQL "<>" is
        // never true for NULL, so rows never marked would otherwise be skipped.
        String where = "userId = ?" +
                " AND ( (isUpdatedPIS <> ? AND isUpdatedPIS <> ? ) OR isUpdatedPIS IS NULL) ";
        String[] selectionArgs = new String[3];
        selectionArgs[0] = uid;
        selectionArgs[1] = "1";
        selectionArgs[2] = "2";

        return cxt.getContentResolver().query(BookDBProvider.URI_Log, null, where, selectionArgs, null);
    }

    // 删除所有本地阅读日志
    public int deleteAllLog(){

        // No selection is given, so every user's logs are deleted.
        return cxt.getContentResolver().delete(BookDBProvider.URI_Log, null, null);
    }

    // 删除指定书本的本地阅读日志
    public int deleteLog(String uid , String bookId){
        String where = "userId = ? AND bookId = ? " ;
        String[] selectionArgs = new String[2];
        selectionArgs[0] = uid;
        selectionArgs[1] = bookId;

        return cxt.getContentResolver().delete(BookDBProvider.URI_Log, where, selectionArgs);
    }

    // 合并Log表到本地阅读报告中
    public int countReadLogToLocalReadReport(String uid){
        int result = 0;

        // The selection is null; uid is the query's only argument.
        Cursor cursor = cxt.getContentResolver().query(BookMutliCmdProvider.URI_GetLogToLocalReadReport , null, null, new String[]{uid},null);
        ArrayList<ContentValues> valuesArrayList = new ArrayList<ContentValues>();

        if(cursor!=null){
            if(cursor.moveToFirst()){
                do{

                    // The outer catch keeps one bad row from stopping the loop over the rest of
                    // the cursor.
                    try {
                        ContentValues contentValues = new ContentValues();

                        // These defaults are used if a column is missing. In that case uid falls
                        // back to the caller's value and bookId and totalReadTime to "". The row
                        // is still added rather than dropped.
                        String _uid = uid;
                        String _bookId = "";
                        String _totalReadTime = "";

                        try {
                            _uid = cursor.getString(cursor.getColumnIndexOrThrow("userId"));
                            _bookId = cursor.getString(cursor.getColumnIndexOrThrow("bookId"));
                            _totalReadTime = cursor.getString(cursor.getColumnIndexOrThrow("totalReadTime"));
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        }

                        contentValues.put("userId" , _uid);
                        contentValues.put("bookId" , _bookId);
                        contentValues.put("totalReadTime" , _totalReadTime);

                        valuesArrayList.add(contentValues);

                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }while(cursor.moveToNext());
            }

            cursor.close();
        }

        // bulkInsert is skipped on an empty list so nothing is sent to the provider when there are
        // no logs.
        if(valuesArrayList.size() >0 ){
            ContentValues[] contentValuesArray = new ContentValues[valuesArrayList.size()];
            valuesArrayList.toArray(contentValuesArray);
            result = cxt.getContentResolver().bulkInsert(BookMutliCmdProvider.URI_BulkInsertLocalReadReport , contentValuesArray);
        }

        return result;
    }

    // 删除已经上传的阅读日志
    public int deletePISLog(){
        // Deletes uploaded logs for every user, not just one uid.
        String where = "isUpdatedPIS = ? ";

        String[] selectionArgs = new String[1];
        selectionArgs[0] = "1";


        return cxt.getContentResolver().delete(BookDBProvider.URI_Log, where, selectionArgs);
    }

    // 根据同步时间点删除日志
    public int deleteLogBySynTime(String uid , String syncTime){
        // Both sides are cast to INTEGER so the syncTime values compare as numbers, not as text.
        // As text, "900" would sort after "1000". Only uploaded rows ("1") for this uid at or
        // before syncTime are removed.
        String where = "" +
                "userId = ? AND " +
                "isUpdatedPIS = ? AND "
                + "CAST( syncTime AS INTEGER) <= CAST( ? AS INTEGER) ";

        String[] selectionArgs = new String[3];
        selectionArgs[0] = uid;
        selectionArgs[1] = "1";
        selectionArgs[2] = String.valueOf(syncTime);

        return cxt.getContentResolver().delete(BookDBProvider.URI_Log, where, selectionArgs);
    }

    // 上传阅读日志成功，设阅读日志isUpdatedPIS=1
    public int updatePISLogSuccess(String uid , String syncTime){
        // Only rows in state "2" become "1". This way, logs added after updatePISLogWaiting are
        // not marked uploaded. The syncTime stamped here is what deleteLogBySynTime compares
        // against later.
        String where = "userId = ? AND isUpdatedPIS = ?";

        String[] selectionArgs = new String[2];
        selectionArgs[0] = uid;
        selectionArgs[1] = "2";

        ContentValues contentValues = new ContentValues();
        contentValues.put("isUpdatedPIS" , "1");
        contentValues.put("syncTime", syncTime);

        return cxt.getContentResolver().update(BookDBProvider.URI_Log, contentValues, where, selectionArgs);
    }

    // 开始上传阅读日志，设阅读日志isUpdatedPIS=2
    public int updatePISLogWaiting(String uid){
        // Upload step one: marks the user's logs that are "0" or NULL as "2" (in progress).
        // updatePISLogSuccess then moves only "2" rows to "1", and updatePISLogFail moves them
        // back to "0". Logs written during the upload stay out of that batch.
        String where = "userId = ? AND (isUpdatedPIS = ? OR isUpdatedPIS IS NULL ) ";

        String[] selectionArgs = new String[2];
        selectionArgs[0] = uid;
        selectionArgs[1] = "0";

        ContentValues contentValues = new ContentValues();
        contentValues.put("isUpdatedPIS" , "2");

        return cxt.getContentResolver().update(BookDBProvider.URI_Log, contentValues, where, selectionArgs);
    }

    // 上传阅读日志失败，重新设阅读日志isUpdatedPIS=0
    public int updatePISLogFail(String uid){
        // Undoes updatePISLogWaiting after a failed upload. Only "2" rows return to "0", so
        // already uploaded "1" rows are untouched and the logs are picked up again by gePISLogs.
        String where = "userId = ? AND isUpdatedPIS = ?";

        String[] selectionArgs = new String[2];
        selectionArgs[0] = uid;
        selectionArgs[1] = "2";

        ContentValues contentValues = new ContentValues();
        contentValues.put("isUpdatedPIS" , "0");

        return cxt.getContentResolver().update(BookDBProvider.URI_Log, contentValues, where, selectionArgs);
    }

    // 将该logId的日志标记为 isReadyToServer=1
    public int updateLogReady(String id){
        String where = LogTable._id + " = ?";

        String[] selectionArgs = new String[1];
        selectionArgs[0] = id;

        ContentValues contentValues = new ContentValues();
        // Sets isReadyToServer to "1" on the single log whose _id matches.
        contentValues.put("isReadyToServer" , "1");

        return cxt.getContentResolver().update(BookDBProvider.URI_Log, contentValues , where , selectionArgs);
    }

    /**
     * 更新指定书籍阅读日志的uid
     * @param oldUid
     * @param newuid
     * @param bookId
     * @return
     */
    public int updateLogUserId(String oldUid , String newuid ,String bookId){

        // Moves logs of oldUid to newUid for one book only.
        String where = "userId = ? AND bookId = ?";

        String[] selectionArgs = new String[2];
        selectionArgs[0] = oldUid;
        selectionArgs[1] = bookId;

        ContentValues contentValues = new ContentValues();
        contentValues.put("userId" , newuid);

        return cxt.getContentResolver().update(BookDBProvider.URI_Log, contentValues , where, selectionArgs);

    }

    /**
     * 完成书籍所有离线信息下载，uid bookid
     * @param uid
     * @param bookId
     */
    public void completedAllBookItemIsDownloaded(String uid , String bookId){
        String where1 = "userId = ? AND bookId = ? ";
        String[] selectionArgs1 = new String[2];
        selectionArgs1[0] = uid;
        selectionArgs1[1] = bookId;

        ContentValues contentValues1 = new ContentValues();
        contentValues1.put("isDownloaded", 1);

        cxt.getContentResolver().update(BookDBProvider.URI_ChapterDownloaded,contentValues1,where1,selectionArgs1);

        String where2 = "bookId = ? ";
        String[] selectionArgs2 = new String[1];
        selectionArgs2[0] = bookId;

        ContentValues contentValues2 = new ContentValues();
        contentValues2.put("isDownloaded", 1);
        contentValues2.put("downloadProgress" , 100);

        cxt.getContentResolver().update(BookDBProvider.URI_ItemDetail, contentValues2, where2, selectionArgs2);

        getInst().completedBookDownloaded(uid, bookId); // last: a book shown downloaded opens in the reader, which asks once whether its pages are down
    }

    // 删除书籍所有item detail记录
    public int deleteBookAllItemDetail(String bookId){
        String where = "bookId = ? ";
        String[] selectionArgs = new String[1];
        selectionArgs[0] = bookId;
        return cxt.getContentResolver().delete(BookDBProvider.URI_ItemDetail ,where,selectionArgs);
    }

    /**
     * 重置item detail表中该书籍的下载状态
     * @param bookId
     * @return
     */
    public int restoreBookAllItemDetail(String bookId) {
        String where = "bookId = ? ";
        String[] selectionArgs = new String[1];
        selectionArgs[0] = bookId;

        // Resets the book's items to not downloaded at progress 0, but keeps the rows.
        ContentValues contentValues = new ContentValues();
        contentValues.put("isDownloaded", 0);
        contentValues.put("downloadProgress", 0);

        return cxt.getContentResolver().update(BookDBProvider.URI_ItemDetail, contentValues, where, selectionArgs);
    }

    /**
     * 删除chapter detail表中该书籍的记录
     * @param bookId
     * @return
     */
    public int deleteBookAllChpaterDetail(String bookId) {
        String where = "bookId = ? ";
        String[] selectionArgs = new String[1];
        selectionArgs[0] = bookId;
        return cxt.getContentResolver().delete(BookDBProvider.URI_ChapterDetail, where, selectionArgs);
    }

    // 取得指定书籍的所有chapter内的所有没有下载的item
    public Cursor getBookAllNotYetDownloadItemNoMask(String uid , String bookId) {
        String[] selectionArgs = new String[2];
        selectionArgs[0] = uid;
        selectionArgs[1] = bookId;
        return cxt.getContentResolver().query(StreamingDownloadProvider.URI_GET_BOOK_ALL_NOT_YET_DOWNLOAD_ITEM, null, null, selectionArgs, null);
    }

    /**
     * The selection is null; the provider's query takes the arguments in order uid, bookId,
     * chapterId.
     */
    public Cursor getChapterAllNotYetDownloadItemNoMask(String uid , String bookId , String chpaterId) {
        String[] selectionArgs = new String[3];
        selectionArgs[0] = uid;
        selectionArgs[1] = bookId;
        selectionArgs[2] = chpaterId;
        return cxt.getContentResolver().query(StreamingDownloadProvider.URI_GET_CHAPTER_ALL_NOT_YET_DOWNLOAD_ITEM, null, null, selectionArgs, null);
    }

    /**
     * 取得书籍的所有下载信息
     * @param bookId
     * @return
     */
    public Cursor getBookAllItemNoMask(String bookId){
        String[] selectionArgs = new String[1];
        selectionArgs[0] = bookId;
        return cxt.getContentResolver().query(StreamingDownloadProvider.URI_GET_BOOK_ALL_QUEUE_ITEM, null, null, selectionArgs, null);
    }

    /**
     * The arguments are bookId and then chapterName, in the order the provider's query expects.
     */
    public Cursor getChapterAllItemNoMask(String bookId , String chapterName){
        String[] selectionArgs = new String[2];
        selectionArgs[0] = bookId;
        selectionArgs[1] = chapterName;
        return cxt.getContentResolver().query(StreamingDownloadProvider.URI_GET_CHAPTER_ALL_QUEUE_ITEM, null, null, selectionArgs, null);
    }

    /**
     * 通过 queueType 和 uid 获得所有的书籍信息
     * @param uid
     * @param haveWaitState
     * @return
     */
    public Cursor getBookAllItemByMask(String uid , boolean haveWaitState){
        String[] selectionArgs = new String[2];
        selectionArgs[0] = uid;

        if(haveWaitState){
            selectionArgs[1] = "1";
        }else{
            selectionArgs[1] = "0";
        }


        return cxt.getContentResolver().query(BookMutliCmdProvider.URI_GetBookAllItemInfoByMask , null , null , selectionArgs,null);
    }

    // 根据bookId,pageNo取得其所属的chapter
    public String getBookPageInChapter(String bookId , int pageNo){
        // An empty string is returned when no item detail row matches the book and page, or when
        // the cursor is null.
        String chapter = "";

        String[] projection = new String[1];
        projection[0] = "chapter";

        String where = "bookId = ? AND pageNo = ? ";
        String[] selectionArgs = new String[2];
        selectionArgs[0] = bookId;
        // pageNo is passed as text, since selection arguments are strings. For example, page 12
        // becomes "12".
        selectionArgs[1] = pageNo+"";

        Cursor cursor = cxt.getContentResolver().query(BookDBProvider.URI_ItemDetail, projection, where, selectionArgs, null);
        if(cursor != null) {
            if(cursor.moveToFirst()){
                chapter = cursor.getString(cursor.getColumnIndexOrThrow("chapter"));
            }
            cursor.close();
        }

        return chapter;
    }

    /**
     * 通过 queueType 和 uid 获得书籍下章节的下载信息
     * @param uid
     * @param bookId
     * @return
     */
    public Cursor getChapterAllItemByMask(String uid , String bookId){
        String[] selectionArgs = new String[2];
        selectionArgs[0] = uid;
        selectionArgs[1] = bookId;


        return cxt.getContentResolver().query(BookMutliCmdProvider.URI_GetChapterAllItemInfoByMask , null , null , selectionArgs,null);
    }

    /**
     * 获得下载信息
     * @param uid
     * @param bookId
     * @param chapterId
     * @param itemId
     * @return
     */
    public Cursor getDownloadQueueItem(String uid,String bookId,String chapterId,String itemId){
        String[] selectionArgs = new String[4];
        selectionArgs[0] = uid;
        selectionArgs[1] = bookId;
        selectionArgs[2] = chapterId;
        selectionArgs[3] = itemId;

        return cxt.getContentResolver().query(StreamingDownloadProvider.URI_GET_DOWNLOAD_ITEM, null, null, selectionArgs, null);
    }

    /**
     * 设定所有Item的队列类型，queueType为2的除外
     * @param queueType
     * @return
     */
    public int updateDownloadQueueAllItemType(int queueType){
        // Rows whose queueType is 2 are never retyped by any of the updateDownloadQueueItemType
        // methods. The selection has no arguments, so null is passed.
        String where = "queueType <> 2 ";
        ContentValues contentValues = new ContentValues();
        contentValues.put("queueType", queueType);
        return cxt.getContentResolver().update(BookDBProvider.URI_DownloadQueue , contentValues , where , null);
    }

    /**
     * 设定某本书籍指定页的队列类型，queueType为2的除外
     * @param bookId
     * @param pageNo
     * @param queueType
     */
    public int updateDownloadQueueItemType(String bookId , int pageNo, int queueType){
        String where = "bookId = ? AND "+
                "pageNo = ? AND "+
                "queueType <> 2 ";
        String[] selectionArgs = new String[2];
        selectionArgs[0] = bookId;
        selectionArgs[1] = pageNo+"";

        ContentValues contentValues = new ContentValues();
        contentValues.put("queueType", queueType);
        return cxt.getContentResolver().update(BookDBProvider.URI_DownloadQueue , contentValues , where , selectionArgs);
    }

    /**
     * 设定某本书籍指定章节指定页的队列类型，queueType为2的除外
     * @param bookId
     * @param chapterId
     * @param pageNo
     * @param queueType
     */
    public int updateDownloadQueueItemType(String bookId ,String chapterId, int pageNo, int queueType){
        String where = "bookId = ? AND "+
                "chapterId = ? AND "+
                "pageNo = ? AND "+
                "queueType <> 2 ";
        String[] selectionArgs = new String[3];
        selectionArgs[0] = bookId;
        selectionArgs[1] = chapterId;
        selectionArgs[2] = pageNo+"";

        ContentValues contentValues = new ContentValues();
        contentValues.put("queueType", queueType);
        return cxt.getContentResolver().update(BookDBProvider.URI_DownloadQueue , contentValues , where , selectionArgs);
    }


    /**
     * 设定某本书籍的队列类型，queueType为2的除外
     * @param bookId
     * @param queueType
     * @return
     */
    public int updateDownloadQueueItemType(String bookId,int queueType){
        // Also stamps LastModifiedTime in whole seconds, for example 1700000000123 ms becomes
        // 1700000000. The other type updates leave it unchanged.
        String where = "bookId = ? AND queueType <> 2 ";
        String[] selectionArgs = new String[1];
        selectionArgs[0] = bookId;

        ContentValues contentValues = new ContentValues();
        contentValues.put("queueType", queueType);
        contentValues.put("LastModifiedTime" , System.currentTimeMillis()/1000);
        return cxt.getContentResolver().update(BookDBProvider.URI_DownloadQueue , contentValues , where , selectionArgs);
    }

    /**
     * 更新downloadqueue中的userid
     * @param oldUid
     * @param newUid
     * @return
     */
    public int updateDownloadQueueUserId(String oldUid,String newUid){
        // Moves every download queue row of oldUid to newUid.
        String where = "userId = ?";
        String[] selectionArgs = new String[1];
        selectionArgs[0] = oldUid;

        ContentValues contentValues = new ContentValues();
        contentValues.put("userId", newUid);

        return cxt.getContentResolver().update(BookDBProvider.URI_DownloadQueue , contentValues , where , selectionArgs);
    }

    /**
     * 在线阅读
     * 调整书籍下载队列类型，排除 itemId 为 bookId_all 的项及 queueType为2的项
     * @param bookId
     * @param queueType
     * @return
     */
    public int updateDownloadQueueItemTypeByStreaming(String bookId,int queueType){
        // 排除 bookId_all 项及 queueType为2的项
        String where = "bookId = ? AND "+
                "itemId <> ? AND "+
                "queueType <> 2 ";
        String[] selectionArgs = new String[2];
        selectionArgs[0] = bookId;
        // Built the same way as in updateAllDownloadQueueItemWaittingByStreaming so both skip the
        // same aggregate item.
        selectionArgs[1] = bookId + "_all";

        ContentValues contentValues = new ContentValues();
        contentValues.put("queueType", queueType);
        contentValues.put("LastModifiedTime" , System.currentTimeMillis()/1000);

        return cxt.getContentResolver().update(BookDBProvider.URI_DownloadQueue , contentValues , where , selectionArgs);
    }

    /**
     * 设定所有item的队列状态
     * @param queueState
     * @return
     */
    public int updateAllDownloadQueueItemState(int queueState) {
        // Rows already in state 0 keep their state. Only non-zero states are overwritten with
        // queueState.
        String where = "queueState <> 0";
        ContentValues contentValues = new ContentValues();
        contentValues.put("queueState", queueState);
        return cxt.getContentResolver().update(BookDBProvider.URI_DownloadQueue, contentValues, where, null);
    }

    /**
     * 暂停所有下载
     * @return
     */
    public int pauseAllDownloadQueueItemState() {

        // No selection is given, so every download queue row is set to state 0. LastModifiedTime
        // is written as seconds in text form.
        ContentValues contentValues = new ContentValues();
        contentValues.put("queueState", 0);
        contentValues.put("LastModifiedTime", System.currentTimeMillis() / 1000 + "");

        return cxt.getContentResolver().update(BookDBProvider.URI_DownloadQueue, contentValues, null, null);
    }

    /**
     * 暂停指定书籍的下载
     * @param bookId
     * @return
     */
    public int pauseDownloadQueueItemState(String bookId){
        String where = "bookId = ? ";
        String[] selectionArgs = new String[1];
        selectionArgs[0] = bookId;

        ContentValues contentValues = new ContentValues();
        contentValues.put("queueState", 0);
        contentValues.put("LastModifiedTime", System.currentTimeMillis() / 1000 + "");

        return cxt.getContentResolver().update(BookDBProvider.URI_DownloadQueue, contentValues, where, selectionArgs);
    }

    /**
     * 将指定书籍的所有下载项设为等待
     * @param bookId
     * @return
     */
    public int updateAllDownloadQueueItemWaitting(String bookId){
        String where = "bookId = ? ";
        String[] selectionArgs = new String[1];
        selectionArgs[0] = bookId;

        // Sets state 1 for every item of the book, including the bookId + "_all" item. Use the
        // ByStreaming variant to leave that item out.
        ContentValues contentValues = new ContentValues();
        contentValues.put("queueState", 1);
        contentValues.put("LastModifiedTime",System.currentTimeMillis()/1000+"");

        return cxt.getContentResolver().update(BookDBProvider.URI_DownloadQueue, contentValues, where, selectionArgs);
    }

    /**
     * 待下载book 中的所有 item
     * 排除 itemId 为 bookId_all 的项
     * @param bookId
     * @return
     */
    public int updateAllDownloadQueueItemWaittingByStreaming(String bookId){
        String where = "bookId = ? AND itemId <> ? ";
        String[] selectionArgs = new String[2];
        selectionArgs[0] = bookId;
        selectionArgs[1] = bookId + "_all";

        ContentValues contentValues = new ContentValues();
        contentValues.put("queueState", 1);
        contentValues.put("LastModifiedTime",System.currentTimeMillis()/1000+"");

        return cxt.getContentResolver().update(BookDBProvider.URI_DownloadQueue, contentValues, where, selectionArgs);
    }

    // 暂停指定书籍章节的下载
    public int pauseDownloadQueueItemState(String bookId,String chpaterId){
        String where = "bookId = ? AND chapterId = ? ";
        String[] selectionArgs = new String[2];
        selectionArgs[0] = bookId;
        selectionArgs[1] = chpaterId;

        ContentValues contentValues = new ContentValues();
        contentValues.put("queueState", 0);
        contentValues.put("LastModifiedTime", System.currentTimeMillis()/1000+"");

        return cxt.getContentResolver().update(BookDBProvider.URI_DownloadQueue, contentValues, where, selectionArgs);
    }

    /**
     * 停止所有在线阅读下载
     * @return
     */
    public int pauseAllStreamingTask(){
        // Only rows with queueType "1" are paused. Other queue types keep their state.
        String where = "queueType = ? ";
        String[] selectionArgs = new String[1];
        selectionArgs[0] = "1";

        ContentValues contentValues = new ContentValues();
        contentValues.put("queueState", 0);
        contentValues.put("LastModifiedTime" , System.currentTimeMillis()/1000 + "");

        return cxt.getContentResolver().update(BookDBProvider.URI_DownloadQueue , contentValues , where , selectionArgs);
    }

    /**
     * 更新书籍中queueState为2的下载项状态
     * @param bookId
     * @param queueState
     * @return
     */
    public int updateDownloadQueueItemState(String bookId , int queueState){
        // Only items currently in state 2 change. Items of the book in other states keep theirs.
        String where = "bookId = ? AND queueState = 2";
        String[] selectionArgs = new String[1];
        selectionArgs[0] = bookId;

        ContentValues contentValues = new ContentValues();
        contentValues.put("queueState", queueState);
        return cxt.getContentResolver().update(BookDBProvider.URI_DownloadQueue , contentValues , where , selectionArgs);
    }

    public int updateDownloadQueueItemState(String bookId ,String chapterId, int queueState){
        String where = "bookId = ? AND "
                + "chapterId = ? ";
        String[] selectionArgs = new String[2];
        selectionArgs[0] = bookId;
        selectionArgs[1] = chapterId;

        ContentValues contentValues = new ContentValues();
        contentValues.put("queueState", queueState);
        return cxt.getContentResolver().update(BookDBProvider.URI_DownloadQueue , contentValues , where , selectionArgs);
    }

    public int updateDownloadQueueItemState(String bookId ,String chapterId,String itemId, int queueState){
        String where = "bookId = ? AND "
                + "chapterId = ? AND itemId = ? ";
        String[] selectionArgs = new String[3];
        selectionArgs[0] = bookId;
        selectionArgs[1] = chapterId;
        selectionArgs[2] = itemId;

        ContentValues contentValues = new ContentValues();
        contentValues.put("queueState", queueState);
        return cxt.getContentResolver().update(BookDBProvider.URI_DownloadQueue , contentValues , where , selectionArgs);
    }

    /**
     * 根据id设定下载项状态
     * @param id
     * @param queueState
     * @return
     */
    public int updateDownloadQueueItemState(int id , int queueState){
        // The int id is turned into a string, for example 42 becomes "42", to bind it to the _id
        // placeholder.
        String where = DownloadQueueTable._id + " = ? ";
        String[] selectionArgs = new String[1];
        selectionArgs[0] = id+"";

        ContentValues contentValues = new ContentValues();
        contentValues.put("queueState" , queueState);
        return cxt.getContentResolver().update(BookDBProvider.URI_DownloadQueue , contentValues , where , selectionArgs);
    }

    /**
     * 设定下载错误
     * @param id
     * @return
     */
    public int updateDownloadQueueItemErrorState(int id){
        String where = DownloadQueueTable._id + " = ? ";
        String[] selectionArgs = new String[1];
        selectionArgs[0] = id+"";

        ContentValues contentValues = new ContentValues();
        // -1 is the error state. Because it is non-zero, updateAllDownloadQueueItemState can
        // overwrite it.
        contentValues.put("queueState" , -1);
        return cxt.getContentResolver().update(BookDBProvider.URI_DownloadQueue , contentValues , where , selectionArgs);
    }

    /**
     * 删除某条下载信息
     * @param id
     * @return
     */
    public int deleteDownloadItemById(int id) {
        String where = DownloadQueueTable._id + " = ? ";
        String[] selectionArgs = new String[1];
        selectionArgs[0] = id + "";
        return cxt.getContentResolver().delete(BookDBProvider.URI_DownloadQueue, where, selectionArgs);
    }

    /**
     * 删除下载中的chapter信息
     * @param bookId
     * @param chapter
     * @return
     */
    public int deleteDownloadItemByChapter(String bookId,String chapter){
        // Rows are matched on the chapter column, not chapterId.
        String where = "bookId = ? AND chapter = ? ";
        String[] selectionArgs = new String[2];
        selectionArgs[0] = bookId;
        selectionArgs[1] = chapter;
        return cxt.getContentResolver().delete(BookDBProvider.URI_DownloadQueue, where, selectionArgs);
    }

    /**
     * 通过bookId删除记录
     * @param bookId
     * @return
     */
    public int deleteDownloadItemByBookId(String bookId){
        String where = "bookId = ? ";
        String[] selectionArgs = new String[1];
        selectionArgs[0] = bookId;
        return cxt.getContentResolver().delete(BookDBProvider.URI_DownloadQueue, where, selectionArgs);
    }

    /**
     * 检查item是否已经下载了
     * @param chapterName
     * @param itemId
     * @return
     */
    public boolean isItemDownloaded(String chapterName,String itemId){
        // The filter uses chapterId and itemId only, not bookId. Matching items from other books
        // count too.
        boolean result = false;
        String where = "chapterId = ? AND itemId = ? ";
        String[] selectionArgs = new String[2];
        selectionArgs[0] = chapterName;
        selectionArgs[1] = itemId;

        String[] projection = new String[1];
        projection[0] = "isDownloaded";

        Cursor cursor = cxt.getContentResolver().query(BookDBProvider.URI_ItemDetail, projection, where, selectionArgs, null);
        if(cursor != null) {
            if(cursor.moveToFirst()){
                // Only the first matching row is read. A value other than 1, or no row at all,
                // gives false.
                int isDownloaded = cursor.getInt(cursor.getColumnIndexOrThrow("isDownloaded"));
                if(isDownloaded == 1){
                    result = true;
                }
            }
            cursor.close();
        }
        return result;
    }

    /**
     * 检查Chapter是否已经下载
     * @param uid
     * @param bookId
     * @param chapter
     * @return
     */
    public boolean isChapterDownloaded(String uid , String bookId , String chapter){
        boolean result = false;

        String[] projection = new String[1];
        projection[0] = "isDownloaded";

        String where = "userId = ? AND "+
                "bookId = ? AND "+
                "chapter = ? ";
        String[] selectionArgs = new String[3];
        selectionArgs[0] = uid;
        selectionArgs[1] = bookId;
        selectionArgs[2] = chapter;

        Cursor cursor = cxt.getContentResolver().query(BookDBProvider.URI_ChapterDownloaded, projection, where, selectionArgs, null);
        if(cursor != null) {
            if(cursor.moveToFirst()){
                // Only the first matching row is read. Anything but isDownloaded == 1, including
                // no row, gives false.
                int isDownloaded = cursor.getInt(cursor.getColumnIndexOrThrow("isDownloaded"));
                if(isDownloaded==1){
                    result = true;
                }
            }

            cursor.close();
        }

        return result;
    }

    /**
     * 更改chapterDownloaded表中的uid
     * @param oldUid
     * @param newUid
     * @param bookId
     * @return
     */
    public int updateChpaterDownloadedUserId(String oldUid , String newUid , String bookId){
        // Moves one book's chapter-download rows from oldUid to newUid. If newUid already has rows
        // for the book, the oldUid rows are deleted and not moved. This keeps one row per user and
        // book. It returns the number of rows deleted or updated.
        int result;

        // 先查询新uid是否已有该书的记录，如存在，则删除旧uid的记录

        String where_query = "userId = ? AND "+
                "bookId = ? ";
        String[] selectionArgs_query = new String[2];
        selectionArgs_query[0] = newUid;
        selectionArgs_query[1] = bookId;

        boolean isExist = false;

        // Only the row count matters here, so the projection is null. Any row for newUid and
        // bookId, whatever its isDownloaded value, makes the oldUid rows redundant.
        Cursor cursor = cxt.getContentResolver().query(BookDBProvider.URI_ChapterDownloaded, null, where_query, selectionArgs_query, null);
        if(cursor != null){
            if(cursor.getCount() > 0){
                isExist = true;
            }
            cursor.close();
        }

        String where_delete = "userId = ? AND "+
                "bookId = ? ";
        String[] selectionArgs_delete = new String[2];
        selectionArgs_delete[0] = oldUid;
        selectionArgs_delete[1] = bookId;

        if(isExist){
            result = cxt.getContentResolver().delete(BookDBProvider.URI_ChapterDownloaded , where_delete , selectionArgs_delete);
        }else{
            String where = "userId = ? AND "+
                    "bookId = ? ";
            String[] selectionArgs = new String[2];
            selectionArgs[0] = oldUid;
            selectionArgs[1] = bookId;

            ContentValues contentValues = new ContentValues();
            // BDId is rebuilt as newUid + "_" + bookId so it matches the new owner. For example,
            // user "u2" and book "b7" give "u2_b7". If only userId changed, BDId would still carry
            // the old uid.
            contentValues.put("BDId",newUid + "_" +bookId);
            contentValues.put("userId" , newUid);
            result = cxt.getContentResolver().update(BookDBProvider.URI_ChapterDownloaded , contentValues , where , selectionArgs);
        }

        return result;
    }

    /**
     * 更新chapterdownloaded表中的uid
     * @param oldUid
     * @param newuid
     * @return
     */
    public int updateChpaterDownloadedUserId(String oldUid , String newuid){

        String where = "userId = '" + oldUid +"'";
        ContentValues contentValues = new ContentValues();
        contentValues.put("userId" , newuid);

        return cxt.getContentResolver().update(CloudUpdateProvider.URI_UpdateChpaterDownloadedUserId, contentValues , where , new String[]{oldUid});

    }

    /**
     * 检查文件是否已经下载成功
     * @param bookId
     * @param pageNo
     * @return
     */
    public boolean isPageDownloaded(String bookId,int pageNo){
        boolean result = false;

        String[] projection = new String[1];
        projection[0] = "isDownloaded";

        String where = "bookId = ? AND "+
                "pageNo = ? ";
        String[] selectionArgs = new String[2];
        selectionArgs[0] = bookId;
        selectionArgs[1] = pageNo+"";

        Cursor cursor = cxt.getContentResolver().query(BookDBProvider.URI_ItemDetail, projection, where, selectionArgs, null);
        if(cursor != null) {
            if(cursor.moveToFirst()){
                // Only the first matching row is read. A missing row counts as not downloaded.
                int isDownloaded = cursor.getInt(cursor.getColumnIndexOrThrow("isDownloaded"));
                if(isDownloaded==1){
                    result = true;
                }
            }

            cursor.close();
        }

        return result;
    }

    /**
     * 更新item的下载状态
     * @param itemId
     * @param isd
     * @return
     */
    public int updateItemDetailIsDownloaded(String itemId , boolean isd , int progress) {
        String where = "itemId = ? ";
        String[] selectionArgs = new String[1];
        selectionArgs[0] = itemId;

        ContentValues contentValues = new ContentValues();
        // Stored as 1 or 0 because isItemDownloaded and isPageDownloaded test for exactly 1.
        contentValues.put("isDownloaded", isd ? 1 : 0);
        contentValues.put("downloadProgress",progress);

        return cxt.getContentResolver().update(BookDBProvider.URI_ItemDetail , contentValues , where , selectionArgs );
    }

    /**
     * 更新item的下载状态, by chapter
     * @param bookId
     * @param chapterId
     * @param isd
     * @return
     */
    public int updateItemDetailIsDownloadedByChapter(String bookId , String chapterId , boolean isd , int progress) {
        // The chapter column is matched against chapterId.
        String where = "bookId = ? AND chapter = ?";
        String[] selectionArgs = new String[2];
        selectionArgs[0] = bookId;
        selectionArgs[1] = chapterId;

        ContentValues contentValues = new ContentValues();
        contentValues.put("isDownloaded", isd ? 1 : 0);
        contentValues.put("downloadProgress",progress);

        return cxt.getContentResolver().update(BookDBProvider.URI_ItemDetail , contentValues , where , selectionArgs );
    }


public int updateItemDetailProgress(String itemId, int progress){

	String where = "itemId = ? ";
	String[] selectionArgs = {itemId};
	ContentValues values = new ContentValues();
	values.put("downloadProgress", progress);
	return cxt.getContentResolver().update(BookDBProvider.URI_ItemDetail, values, where, selectionArgs);
}

public int updateChapterIsDownloaded(String userId, String bookId, String chapterId, boolean isDownloaded){


	// Rows are keyed by the combined BDId, which is built as userId + "_" + bookId.
	String BDId = userId+"_"+bookId;
	String where = "BDId = ? AND chapterId = ? ";
	String[] selectionArgs = {BDId, chapterId};
	ContentValues values = new ContentValues();
	values.put("isDownloaded", isDownloaded?1:0);
	return cxt.getContentResolver().update(BookDBProvider.URI_ChapterDownloaded, values, where, selectionArgs);
}

public void removeChapterIsDownloaded(String userId, String bookId, String chapterId) {

	// Clears the flag at item, chapter and book level, in that order. A book with even one chapter
	// removed is no longer counted as downloaded.
	String itemDetailWhere = "bookId = ?  AND chapter = ? ";
	String[] itemDetailArgs = {bookId, chapterId};
	ContentValues itemDetailValus = new ContentValues();
	itemDetailValus.put("isDownloaded", 0);
	cxt.getContentResolver().update(BookDBProvider.URI_ItemDetail, itemDetailValus, itemDetailWhere, itemDetailArgs);

	// This filters on the chapter column, using the chapterId argument.
	String chapterWhere = "userId = ?  AND bookId = ?  AND chapter = ? ";
	String chapterDetailArgs[] = {userId, bookId, chapterId};
	ContentValues chapterValus = new ContentValues();
	chapterValus.put("isDownloaded", 0);
	cxt.getContentResolver().update(BookDBProvider.URI_ChapterDownloaded, chapterValus, chapterWhere, chapterDetailArgs);

	String bookWhere = "userId = ?  AND bookId = ?  ";
	String bookDetailArgs[] = {userId, bookId};
	ContentValues bookValus = new ContentValues();
	bookValus.put("isDownloaded", 0);
	cxt.getContentResolver().update(BookDBProvider.URI_BookDownloaded, bookValus, bookWhere, bookDetailArgs);
}

public int updateChapterDownloadedRecommendId(String userId, String bookId, String chapter) {
	String where = "userId = ? AND bookId = ? AND chapter = ? ";
	String[] selectionArgs = {userId, bookId, chapter};
	ContentValues values = new ContentValues();
	// recommendId is built as bookId + "_" + chapter, so for example "b9_3".
	values.put("recommendId", bookId+"_"+chapter);
	return cxt.getContentResolver().update(BookDBProvider.URI_ChapterDownloaded, values, where, selectionArgs);
}

public int clearChapterDownloadedRecommendId(String userId, String chapterId) {
	String where = "userId = ? AND chapterId = ? ";
	String[] selectionArgs = {userId, chapterId};
	ContentValues values = new ContentValues();
	// Stored as SQL NULL rather than an empty string.
	values.putNull("recommendId");
	return cxt.getContentResolver().update(BookDBProvider.URI_ChapterDownloaded, values, where, selectionArgs);
}


public boolean allItemDetailIsDownloaded(String chapterId) {
	Cursor csr = null;
	boolean isDownloaded = false;
	String [] columns = new String[1];
	columns[0] = "isDownloaded";
	String selection =  "chapterId = ? ";
	String[] selectionArgs = {chapterId};
	// Sorting ascending puts the lowest isDownloaded value first, so reading only the first row
	// answers "are all rows downloaded": one row with 0 makes the result false. A chapter with no
	// item rows also yields false.
	csr = cxt.getContentResolver().query(BookDBProvider.URI_ItemDetail, columns, selection, selectionArgs, "isDownloaded ASC ");
	if(null != csr){
		if(csr.moveToFirst()){
			try {
				// A stored null reads as 0 from getInt, so a null isDownloaded counts as not
				// downloaded.
				isDownloaded = (1 == csr.getInt(csr.getColumnIndexOrThrow("isDownloaded")));
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
		csr.close();
	}
	return isDownloaded;
}

public boolean allChapterIsDownloaded(String userId, String bookId) {
	Cursor csr = null;
	boolean isDownloaded = false;
	String BDId = userId+"_"+bookId;
	String [] columns = new String[1];
	columns[0] = "isDownloaded";
	String chapterWhere = "BDId = ? ";
	String[] chapterArgs = {BDId};
	// Same trick as for items: ascending order brings any not-downloaded chapter to the first row.
	// BDId is userId and bookId joined by "_", so user "u1" and book "b9" match BDId "u1_b9".
	csr = cxt.getContentResolver().query(BookDBProvider.URI_ChapterDownloaded, columns, chapterWhere, chapterArgs,
			"isDownloaded ASC ");
	if(null != csr){
		if(csr.moveToFirst()){
			try {
				isDownloaded = (1 == csr.getInt(csr.getColumnIndexOrThrow("isDownloaded")));
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
		csr.close();
	}
	return isDownloaded;
}

public int insertDownloadQueue(ArrayList<DownLoadItem> items){
	// An empty or null list returns -1 and never reaches the provider. Otherwise the result is
	// bulkInsert's count of inserted rows.
	if(null == items || items.isEmpty()){return -1;}else{
		ContentValues[] cvs = new ContentValues[items.size()];
		int index = 0;
		for (DownLoadItem item : items) {
			ContentValues values = new ContentValues();
			values.put("itemId", item.itemId);
			values.put("chapterId", item.chapterId);
			values.put("chapter", item.chapter);
			values.put("bookId", item.bookId);
			values.put("userId", item.userId);
			values.put("pageNo", item.pageNo);
			values.put("queueState", item.queueState);
			values.put("queueType", item.queueType);
			values.put("rank", item.rank);
			values.put("fileName", item.fileName);
			values.put("urlFileName", item.urlFileName);
			// Stored as whole seconds, as a string. For example, 1700000000123 ms is stored as
			// "1700000000".
			values.put("LastModifiedTime", ""+(System.currentTimeMillis()/1000));
			values.put("notes", item.notes);
			values.put("logType", item.shelftype);
			// isDownloadAll is a boxed Boolean. When it is null the column is left out, so the
			// table default applies.
			if(null != item.isDownloadAll){
				values.put("isDownloadAll", item.isDownloadAll? 1 : 0);
			}
			cvs[index++] = values;
		}
		return cxt.getContentResolver().bulkInsert(StreamingDownloadProvider.URI_BULK_INSERT_DOWNLOAD_QUEUE_ITEM, cvs);
	}
}

public int insertChapterDetail(List<ChapterDetail> chapterDetailList) {
	if(null == chapterDetailList || chapterDetailList.isEmpty()){return -1;}else{
		ContentValues[] cvs = new ContentValues[chapterDetailList.size()];
		int index = 0;
		for (ChapterDetail chapterDetail : chapterDetailList) {
			ContentValues cv = new ContentValues();
			cv.put("bookId", chapterDetail.bookId);
			cv.put("chapterId", chapterDetail.chapterId);
			cv.put("chapter", chapterDetail.chapter);
			cv.put("fileName", chapterDetail.fileName);
			cv.put("name", chapterDetail.name);
			// This flag goes in as the text "1" or "0", while the other tables get integer flags.
			cv.put("showInCatalog", chapterDetail.showInCatalog ? "1" : "0");
			cv.put("realOrder", chapterDetail.realOrder);
			// Leaves pdfImg unset when it is empty or holds the literal text "null", so no
			// placeholder text gets stored.
			if(chapterDetail.pdfImg != null && chapterDetail.pdfImg.length() > 0 && !chapterDetail.pdfImg.equalsIgnoreCase("null")){
				cv.put("pdfImg", chapterDetail.pdfImg);
			}
			cvs[index++] = cv;
		}
		return cxt.getContentResolver().bulkInsert(StreamingDownloadProvider.URI_BULK_INSERT_CHAPTER_DETAIL, cvs);
	}
}

public int insertChapterDownloaded(List<ChapterDownloaded> chapterDownloadedList) {
	if(null == chapterDownloadedList || chapterDownloadedList.isEmpty()){return -1;}else{
		ContentValues[] cvs = new ContentValues[chapterDownloadedList.size()];
		int index = 0;
		for (ChapterDownloaded chapterDownloaded : chapterDownloadedList) {
			ContentValues cv = new ContentValues();
			cv.put("BDId", chapterDownloaded.BDId);
			cv.put("userId", chapterDownloaded.userId);
			cv.put("bookId", chapterDownloaded.bookId);
			cv.put("chapterId", chapterDownloaded.chapterId);
			// A chapter of -1 or below means unknown, and the column is then left out of the row.
			if(chapterDownloaded.chapter > -1){
				cv.put("chapter", chapterDownloaded.chapter);
			}
			// A null isDownloaded is left out instead of being written as 0.
			if(null != chapterDownloaded.isDownloaded){
				cv.put("isDownloaded", chapterDownloaded.isDownloaded ? 1 : 0);
			}
			cvs[index++] = cv;
		}
		return cxt.getContentResolver().bulkInsert(StreamingDownloadProvider.URI_BULK_INSERT_CHAPTER_DOWNLOADED, cvs);
	}
}


public int deleteChapterDownloaded(String userId, String bookId) {
	String where = "userId = ? AND bookId = ? ";
	String[] whereArgs = {userId, bookId};
	return cxt.getContentResolver().delete(BookDBProvider.URI_ChapterDownloaded, where, whereArgs);
}

public int insertItemDetail(List<ItemDetail> itemDetailList) {
	if(null == itemDetailList || itemDetailList.isEmpty()){return -1;}else{
		ContentValues[] cvs = new ContentValues[itemDetailList.size()];
		int index = 0;
		for (ItemDetail itemDetail : itemDetailList) {
			ContentValues cv = new ContentValues();
			cv.put("bookId", itemDetail.bookId);
			cv.put("itemId", itemDetail.itemId);
			cv.put("chapterId", itemDetail.chapterId);
			cv.put("fileName", itemDetail.fileName);
			cv.put("urlFileName", itemDetail.urlFileName);
			cv.put("pageNo", itemDetail.pageNo);
			cv.put("chapter", itemDetail.chapter);
			cv.put("rank", itemDetail.rank);
			// A null isDownloaded is left out instead of being written as 0.
			if(null != itemDetail.isDownloaded){
				cv.put("isDownloaded", itemDetail.isDownloaded ? 1 : 0);
			}
			cvs[index++] = cv;
		}
		return cxt.getContentResolver().bulkInsert(StreamingDownloadProvider.URI_BULK_INSERT_ITEM_DETAIL, cvs);
	}
}

public boolean isHaveBookStructure(String userId, String bookId) {
	Cursor csr = null;
	boolean isHave = false;
	String [] columns = new String[1];
	// Returns a single aggregate row, so moveToFirst succeeds even when no chapters match. The
	// count alone decides the result.
	columns[0] = "COUNT(*) AS count ";
	String chapterWhere = "userId = ? AND bookId = ? ";
	String[] chapterArgs = {userId, bookId};
	csr = cxt.getContentResolver().query(BookDBProvider.URI_ChapterDownloaded, columns, chapterWhere, chapterArgs, null);
	if(null != csr){
		if(csr.moveToFirst()){
			try {
				isHave = (0 < csr.getInt(csr.getColumnIndexOrThrow("count")));
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
		csr.close();
	}
	return isHave;
}

public Cursor getBookInfo(String userId, String bookId) {
	String[] selectionArgs = {userId, bookId};
	// The provider reads both ids from selectionArgs in this order: userId, then bookId. No where
	// clause is passed.
	return cxt.getContentResolver().query(BookMutliCmdProvider.URI_GetBookInfo,
			null, null, selectionArgs, null);
}

public Cursor getBookAllPackageId(String userId, String bookId) {
	String[] selectionArgs = {userId, bookId};
	return cxt.getContentResolver().query(BookMutliCmdProvider.URI_GetBookAllPackageId,
			null, null, selectionArgs, null);
}

public Cursor getBookAllPackageIdNotFilter(String userId, String bookId) {
	String[] selectionArgs = {userId, bookId};
	return cxt.getContentResolver().query(BookMutliCmdProvider.URI_GetBookAllPackageIdNotFilter,
			null, null, selectionArgs, null);
}

public Cursor getUserAllPackageOnId(String userId) {
	String[] columns = {"packageId"};
	String where = "userId = ? AND available = 1 ";
	String[] selectionArgs = {userId};
	return cxt.getContentResolver().query(BookDBProvider.URI_UserPKG,
			columns, where, selectionArgs, null);
}

public Cursor getUserPackageOnId(String userId) {
	String[] columns = {"packageId"};
	String where = "";
	// The guest user's packages are listed whatever their available flag holds. Other users only
	// see packages with available = 1.
	if(!userId.equals("guest")){
    	where = "userId = ?  AND available = 1" ;
	}else {
		where = "userId = ? " ;
	}

	String[] selectionArgs = {userId};
	return cxt.getContentResolver().query(BookDBProvider.URI_UserPKG,
			columns, where, selectionArgs, null);
}


public boolean hasDefaultPKG(String userId){
	List<String> defaultPackageId=new ArrayList<String>();
	List<String> userPackageId = new ArrayList<String>();
	//Guest package ids
	Cursor cursor = BookDBManager.getInst().getUserPackageOnId("guest");
	if(null != cursor){
		if(cursor.moveToFirst()){
			do {
				int packageIdIndex = cursor.getColumnIndex("packageId");
				if(packageIdIndex>-1){
					defaultPackageId.add(cursor.getString(packageIdIndex));
				}
			} while (cursor.moveToNext());
		}
		cursor.close();
	}
	//User package ids
	Cursor cur = BookDBManager.getInst().getUserPackageOnId(userId);
	if(null != cur){
		if(cur.moveToFirst()){
			do {
				int packageIdIndex = cur.getColumnIndex("packageId");
				if(packageIdIndex>-1){
					userPackageId.add(cur.getString(packageIdIndex));
				}
			} while (cur.moveToNext());
		}
		cur.close();
	}
	// A user with no package rows counts as having the default package. Otherwise it is enough for
	// any one of the guest package ids to appear among the user's.
	if(userPackageId.size()==0){
		return true;
	}
	for (String string : defaultPackageId) {
		if(userPackageId.contains(string)){
			return true;
		}
	}
	return false;
}

public boolean isAvailablePKG(String userId, String packageId) {
	Cursor csr = null;
	boolean isAvailable = false;
	String [] columns = new String[1];
	columns[0] = "packageId";
	String chapterWhere = "userId = ? AND available = 1 AND packageId = ? ";
	String[] chapterArgs = {userId, packageId};
	csr = cxt.getContentResolver().query(BookDBProvider.URI_UserPKG, columns, chapterWhere, chapterArgs, null);
	if(null != csr){
		// Any matching row counts. Row contents are never read.
		isAvailable = (0 < csr.getCount());
		csr.close();
	}
	return isAvailable;
}


/**
 * 查询用户是否是付费用户
 */
public boolean isPaidUser(String userId) {
	Cursor csr = null;
	boolean isPaid = false;
	String [] columns = new String[1];
	columns[0] = "item_type";
	String chapterWhere = "userId = ? AND item_type = ? ";
	String[] chapterArgs = {userId, "paid"};
	csr = cxt.getContentResolver().query(BookDBProvider.URI_UserPKG, columns, chapterWhere, chapterArgs, null);
	if(null != csr){
		// True when at least one package row of this user has item_type "paid".
		isPaid = (0 < csr.getCount());
		csr.close();
	}
	return isPaid;
}

public String getBookMonthlyPublishTime(String userId, String bookId) {
	Cursor csr = null;
	String publishTime = "0";
	String [] columns = new String[1];
	columns[0] = "publishTime";
	String chapterWhere 
	          = "userId = ? AND bookId = ? ";
	String[] chapterArgs = {userId, bookId};
	csr = cxt.getContentResolver()
			.query(BookDBProvider.URI_CloudOrderDetail, columns, chapterWhere, chapterArgs, "publishTime DESC LIMIT 1 ");
	if(null != csr){
		if(csr.moveToFirst()){
			publishTime = csr.getString(csr.getColumnIndexOrThrow("publishTime"));
		}
		csr.close();
	}
	return publishTime;
}

/**
 * update CloudOrderDetail UserId
 */
public int updateCloudOrderDetailUserId(String oldUserId, String newUserId) {
	String where = "userId = ? ";
	String[] selectionArgs = {oldUserId};
	
	ContentValues values = new ContentValues();
	values.put("userId", newUserId);
	// The update goes through the cloud-update provider rather than BookDBProvider and moves every
	// row from the old user to the new one.
	return cxt.getContentResolver().update(CloudUpdateProvider.URI_UpdateCloudOrderDetailUserId,
			  values, where, selectionArgs);
}

public Cursor getBookDownloadProgress(String bookId) {
	String[] selectionArgs = {bookId};
	return cxt.getContentResolver().query(BookMutliCmdProvider.URI_GetBookDownloadProgress,
			null, null, selectionArgs, null);
}

/**
 * Resets the book to a never-downloaded state, including the download type, time and state.
 */
public int restoreDownloadStatus(String userId, String bookId) {
	String _where = "userId = ? AND bookId = ? ";
	String[] selectionArgs = {userId, bookId};
	ContentValues _cv = new ContentValues();
	_cv.put("isDownloaded", 0);
	_cv.put("downloadProgress", 0);
	_cv.putNull("downloadTime");
	_cv.put("downloadType", 0);
	_cv.putNull("downloadState");
	return cxt.getContentResolver().update(BookDBProvider.URI_BookDownloaded, _cv, _where, selectionArgs);
}

/**
 * Resets only the flag and progress, and keeps the type, time and state.
 */
public int restoreDownloadProgress(String userId, String bookId) {
	String _where = "userId = ? AND bookId = ? ";
	String[] selectionArgs = {userId, bookId};
	ContentValues _cv = new ContentValues();
	_cv.put("isDownloaded", 0);
	_cv.put("downloadProgress", 0);
	return cxt.getContentResolver().update(BookDBProvider.URI_BookDownloaded, _cv, _where, selectionArgs);
}


/**
 * Writes the flag and progress together in a single update, so readers never see one without the
 * other.
 */
public int updateBookDownloadedProgress(String userId, String bookId,
		boolean isDownloaded, float downloadProgress) {
	String _where = "userId = ? AND bookId = ? ";
	String[] selectionArgs = {userId, bookId};

	ContentValues values = new ContentValues();
	values.put("isDownloaded", isDownloaded?1:0);
	values.put("downloadProgress", downloadProgress);

	return cxt.getContentResolver().update(BookDBProvider.URI_BookDownloaded, values, _where, selectionArgs);
}


public int updateBookDownloadedProgress(String userId, String bookId,
		float downloadProgress) {
	String _where = "userId = ? AND bookId = ? ";
	String[] selectionArgs = {userId, bookId};

	ContentValues values = new ContentValues();
	values.put("downloadProgress", downloadProgress);

	return cxt.getContentResolver().update(BookDBProvider.URI_BookDownloaded, values, _where, selectionArgs);
}

public int updateBookDownloadedOrientation(String userId, String bookId,
		String orientation) {
	String _where = "userId = ? AND bookId = ? ";
	String[] selectionArgs = {userId, bookId};

	ContentValues values = new ContentValues();
	values.put("orientation", orientation);

	return cxt.getContentResolver().update(BookDBProvider.URI_BookDownloaded, values, _where, selectionArgs);
}

public int updateBookDownloadedIsReady(String userId, String bookId) {
	String _where = "userId = ? AND bookId = ? ";
	String[] selectionArgs = {userId, bookId};
	ContentValues values = new ContentValues();
	values.put("isBookReady", 1);
	return cxt.getContentResolver().update(BookDBProvider.URI_BookDownloaded, values, _where, selectionArgs);
}

public int updateBookDownloadedIsTrial(String userId, String bookId, boolean isTrial) {
	String _where = "userId = ? AND bookId = ? ";
	String[] selectionArgs = {userId, bookId};
	ContentValues values = new ContentValues();
	values.put("bookIsTrial", isTrial ? 1 : 0);
	return cxt.getContentResolver().update(BookDBProvider.URI_BookDownloaded, values, _where, selectionArgs);
}

public int updateBookDownloadedIsWarning(String userId, String bookId, boolean isWarning) {
	String _where = "userId = ? AND bookId = ? ";
	String[] selectionArgs = {userId, bookId};
	ContentValues values = new ContentValues();
	values.put("isWarning", isWarning ? 1 : 0);
	return cxt.getContentResolver().update(BookDBProvider.URI_BookDownloaded, values, _where, selectionArgs);
}

public boolean isBookDownloadedIsReady(String userId, String bookId) {
	Cursor csr = null;
	boolean isReady = false;
	String [] columns = new String[1];
	columns[0] = "isBookReady";
	String where = "userId = ? AND bookId = ? ";
	String[] selectionArgs = {userId, bookId};
	csr = cxt.getContentResolver().query(BookDBProvider.URI_BookDownloaded, columns, where, selectionArgs, null);
	if(null != csr){
		if(csr.moveToFirst()){
			// When no row exists for this book, the result is false.
			isReady = (1 == csr.getInt(csr.getColumnIndexOrThrow("isBookReady")));
		}
		csr.close();
	}
	return isReady;
}

public boolean isBookDownloaded(String userId, String bookId) {
	Cursor csr = null;

	boolean isDownloaded = false;
	String [] columns = new String[1];
	columns[0] = "isDownloaded";
	String where = "userId = ? AND bookId = ? ";
	String[] selectionArgs = {userId, bookId};
	csr = cxt.getContentResolver().query(BookDBProvider.URI_BookDownloaded, columns, where, selectionArgs, null);
	if(null != csr){
		if(csr.moveToFirst()){
			isDownloaded = (1 == csr.getInt(csr.getColumnIndexOrThrow("isDownloaded")));
		}
		csr.close();
	}
	return isDownloaded;
}

public boolean isBookDownloadedExist(String userId, String bookId) {
	Cursor csr = null;
	boolean isDownloaded = false;
	String [] columns = new String[1];
	columns[0] = "downloadType";
	String where = "userId = ? AND bookId = ? ";
	String[] selectionArgs = {userId, bookId};
	csr = cxt.getContentResolver().query(BookDBProvider.URI_BookDownloaded, columns, where, selectionArgs, null);
	if(null != csr){
		if(csr.moveToFirst()){
			try {
				int downloadType = csr.getInt(csr.getColumnIndexOrThrow("downloadType"));
				// downloadType is a bit set: bit 1 marks a full download, bit 2 a streaming one. A
				// value of 3 passes both this check and the streaming check.
				isDownloaded = (1 == (downloadType & 1));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		csr.close();
	}
	return isDownloaded;
}

public Cursor getBookIsStreaming(String userId) {
	Cursor csr = null;
	String [] columns = new String[1];
	columns[0] = "bookId";
	// downloadType 2 marks a streaming download
	String where = "userId = ? AND downloadType = 2 AND isDownloaded = 0 ";
	String[] selectionArgs = {userId};
	csr = cxt.getContentResolver().query(BookDBProvider.URI_BookDownloaded, columns, where, selectionArgs, null);
	return csr;	
}

public boolean isBookDownloadedStreaming(String userId, String bookId) {
	Cursor csr = null;
	boolean isDownloaded = false;
	String [] columns = new String[2];
	columns[0] = "isDownloaded";
	columns[1] = "downloadType";
	String where = "userId = ? AND bookId = ? ";
	String[] selectionArgs = {userId, bookId};
	csr = cxt.getContentResolver().query(BookDBProvider.URI_BookDownloaded, columns, where, selectionArgs, null);
	if(null != csr){
		if(csr.moveToFirst()){
			try {
				int downloadType = csr.getInt(csr.getColumnIndexOrThrow("downloadType"));
				// Tests only bit 2, so downloadType 2 or 3 is streaming here whatever isDownloaded
				// holds, even though that column is also fetched.
				isDownloaded = (2 == (downloadType & 2));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		csr.close();
	}
	return isDownloaded;
}

public long insertBookDownloaded(BookDownloaded aBookDownloaded) {
	ContentValues cv = beanTurnObj.getContentValues(aBookDownloaded);
	// parseId reads the last path segment of the returned Uri as the new row id. The caller sees
	// only 1 for success or -1 for failure, never the id itself.
	long returnId = ContentUris.parseId(cxt.getContentResolver().insert(BookDBProvider.URI_BookDownloaded, cv));
	if(returnId > 0){
		return 1L;
	}else{
		return -1L;
	}
}

public long insertAllBookDownloaded(BookDownloaded aBookDownloaded) {
	ContentValues cv = beanTurnObj.getAllContentValues(aBookDownloaded);
	long returnId = ContentUris.parseId(cxt.getContentResolver().insert(BookDBProvider.URI_BookDownloaded, cv));
	if(returnId > 0){
		return 1L;
	}else{
		return -1L;
	}
}

public long UpdateBookDownloaded(BookDownloaded aBookDownloaded) {
	String where = "userId = ? AND bookId = ? ";
	String[] selectionArgs = {aBookDownloaded.getUserId(), aBookDownloaded.getBookId()};
	ContentValues cv = beanTurnObj.getUpdateContentValues(aBookDownloaded);
	// Update first and insert only when no row matched, so one row per user and book is kept. The
	// result is the updated row count, or 1 or -1 from the insert.
	long returnId = cxt.getContentResolver().update(BookDBProvider.URI_BookDownloaded, cv, where, selectionArgs);
	if(returnId<1){
		returnId = insertBookDownloaded(aBookDownloaded);
	}
	return returnId;
}

	/**
	 * update bookDownloaded UserId
	 */
	public int updateBookDownloadedUserId(String oldUserId, String newUserId) {
		String where = "userId = ? ";
		String[] selectionArgs = {oldUserId};

		ContentValues values = new ContentValues();
		values.put("userId", newUserId);
		// Like the order-detail variant, this moves all of the old user's book rows to the new
		// user id.
		return cxt.getContentResolver().update(CloudUpdateProvider.URI_UpdateBookDownloadedUserId,
				values, where, selectionArgs);
	}

    /**
     * 查看图书的下载类型.
     *
     * @param userId
     * @param bookId
     * @return 图书的下载类型
     */
    public int getBookDownloadType(String userId, String bookId) {
        // 0 is returned when there is no matching row or the cursor is null, so "no record" cannot
        // be told apart from a stored type of 0.
        int result = 0;
        //查看图书的下载类型
        String[] projection = {"downloadType"};
        String selection = "userId = ? AND bookId = ? ";
        String[] selArgs = {userId, bookId};
        Cursor cursor = cxt.getContentResolver().query(BookDBProvider.URI_BookDownloaded, projection, selection,
                selArgs, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                result = cursor.getInt(cursor.getColumnIndexOrThrow("downloadType"));
            }
            cursor.close();
        }

        return result;

    }

    /**
     * 设置所有文件下载状态为等待下载状态.
     *
     * @param userId
     * @return
     */
    public int waittingAllBookDownloadedState(String userId) {

        // Only rows with a non-zero downloadType and a state other than 7, 1, 3 or 5 are set to
        // state 4. Paused rows (5) keep their state.
        String selection = "userId = ? AND downloadType <> 0 AND downloadState <> 7 "
                + "AND downloadState <> 1 AND downloadState <> 3 AND downloadState <> 5 ";

        String[] selectionArgs = {userId};
        ContentValues values = new ContentValues();
        values.put("downloadState", 4);
        return cxt.getContentResolver().update(BookDBProvider.URI_BookDownloaded, values, selection, selectionArgs);
    }

    /**
     * 设置其他文件下载状态为等待下载状态
     *
     * @param userId
     * @param itemId
     * @return
     */
    public int waittingAllBookDownloadedState(String userId, String itemId) {

        // This is the same rule as the single-user overload, but the given book is excluded so
        // that its own state is left as it is.
        String selection = "userId = ? AND bookId <> ? AND downloadType <> 0 AND downloadState <> 7 "
                + "AND downloadState <> 1 AND downloadState <> 3 AND downloadState <> 5 ";

        String[] selectionArgs = {userId, itemId};
        ContentValues values = new ContentValues();
        values.put("downloadState", 4);
        return cxt.getContentResolver().update(BookDBProvider.URI_BookDownloaded, values, selection, selectionArgs);
    }

    /**
     * 设置此文件下载状态为等待下载状态
     *
     * @param userId
     * @param itemId
     * @return
     */
    public int waittingBookDownloadedState(String userId, String itemId) {

        // The row is matched by the composite key "userId_itemId", not by separate columns. States
        // 7, 1 and 3 are left unchanged, and unlike the bulk variants, state 5 (paused) can be
        // moved back to 4 here. The modified time is stored in seconds.
        String selection = "BDId = ? AND downloadState <> 7 AND downloadState <> 1 AND downloadState <> 3 ";

        String[] selectionArgs = { userId + "_" + itemId};
        ContentValues values = new ContentValues();
        values.put("downloadState", 4);
        values.put("lastModifiedTime", System.currentTimeMillis() / 1000);
        return cxt.getContentResolver().update(BookDBProvider.URI_BookDownloaded, values, selection, selectionArgs);
    }

    /**
     * 设置所有文件下载状态为暂停下载状态
     *
     * @param userId
     * @return
     */
    public int pauseAllBookDownloadedState(String userId) {
        // Moving to paused (5) skips the same states 7, 1 and 3, and unlike the waiting variants
        // it also covers rows already in state 4.
        String selection = "userId = ? AND downloadType <> 0 AND downloadState <> 7 "
                + "AND downloadState <> 1 AND downloadState <> 3 ";

        String[] selectionArgs = {userId};
        ContentValues values = new ContentValues();
        values.put("downloadState", 5);
        return cxt.getContentResolver().update(BookDBProvider.URI_BookDownloaded, values, selection, selectionArgs);
    }

    /**
     * 设置下载状态.
     *
     * @param userId
     * @param itemId
     * @param state
     * @return
     */
    public int UpdateBookDownloadedState(String userId, String itemId, int state) {


        String selection = "userId = ? AND bookId = ? ";
        String[] selectionArgs = {userId, itemId};
        ContentValues values = new ContentValues();
        values.put("downloadState", state);
        return cxt.getContentResolver().update(BookDBProvider.URI_BookDownloaded, values, selection, selectionArgs);
    }

    /**
     * 设置下载类型.
     *
     * @param userId
     * @param itemId
     * @param type
     * @return
     */
    public int updateBookDownloadedType(String userId, String itemId, int type) {


        String selection = "userId = ? AND bookId = ? ";
        String[] selectionArgs = {userId, itemId};
        ContentValues values = new ContentValues();
        values.put("downloadType", type);
        return cxt.getContentResolver().update(BookDBProvider.URI_BookDownloaded, values, selection, selectionArgs);
    }

    public int getBookDownloadedType(String userId, String itemId) {

        String[] projection = {"downloadType"};
        String selection = "userId = ? AND bookId = ? ";
        String[] selArgs = {userId, itemId};
        Cursor cursor = cxt.getContentResolver().query(BookDBProvider.URI_BookDownloaded, projection, selection,
                selArgs, null);

        // Here -1 signals both "no row" and "column missing". This differs from
        // getBookDownloadType, which returns 0 in those cases.
        int result = -1;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                try {
                    result = cursor.getInt(cursor.getColumnIndexOrThrow("downloadType"));
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
            cursor.close();
        }
        return result;
    }

    /**
     * 更新下载时间.
     *
     * @param userId
     * @param itemId
     * @param time
     * @return
     */
    public int updateBookDownloadedDownloadTime(String userId, String itemId, long time) {

        String selection = "userId = ? AND bookId = ? ";
        String[] selectionArgs = {userId, itemId};
        ContentValues values = new ContentValues();
        // The time is stored as a string, so comparing it numerically in SQL needs a cast.
        values.put("downloadTime", "" + time);
        return cxt.getContentResolver().update(BookDBProvider.URI_BookDownloaded, values, selection, selectionArgs);
    }

    /**
     * 图书下载完成之后,设置一些参数信息.
     *
     * @param userId
     * @param itemId
     * @return
     */
    public int completedBookDownloaded(String userId, String itemId) {
        String selection = "userId = ? AND bookId = ? ";
        String[] selectionArgs = {userId, itemId};
        ContentValues values = new ContentValues();
        // A completed download stores state 7, which every waiting and pause update above
        // excludes. lastReadTime is reset to 0 so the book is treated as not yet read.
        values.put("downloadState", 7);
        values.put("downloadProgress", 100);
        values.put("isDownloaded", 1);
        values.put("lastReadTime", 0);
        return cxt.getContentResolver().update(BookDBProvider.URI_BookDownloaded, values, selection, selectionArgs);
    }

    /**
     * 删除图书下载列表.
     *
     * @param userid
     * @return
     */
    public int deleteBookDownloaded(String userid) {
        String selection = "userId = ?";
        String[] selectionArgs = {userid};
        return cxt.getContentResolver().delete(BookDBProvider.URI_BookDownloaded, selection, selectionArgs);
    }

    /**
     * 删除下载图书.
     *
     * @param userId
     * @param itemId
     * @return
     */
    public int deleteBookDownloaded(String userId, String itemId) {
        String selection = "userId = ? AND bookId = ? ";
        String[] selectionArgs = {userId, itemId};
        return cxt.getContentResolver().delete(BookDBProvider.URI_BookDownloaded, selection, selectionArgs);
    }

    /**
     * 更新某本图书的最后阅读时间.
     *
     * @param userId
     * @param itemId
     * @param chapterId
     * @param rate
     * @return
     */
    public int updateBookLastReadTimeByRate(String userId, String itemId, String chapterId, double rate,
                                            String isModified) {


        String selection = "userId = ? AND bookId = ? ";
        String[] selectionArgs = {userId, itemId};

        ContentValues values = new ContentValues();

        // The read time is stored in seconds, not milliseconds.
        values.put("lastReadTime", System.currentTimeMillis() / 1000);
        values.put("chapter", chapterId);
        values.put("rate", rate);
        values.put("isModified", isModified);

        return cxt.getContentResolver().update(BookDBProvider.URI_BookDownloaded, values, selection, selectionArgs);
    }

    /**
     * 更新某本图书的最后阅读时间和最后阅读页数信息（翻页时提交）.
     *
     * @param userId
     * @param itemId
     * @param chapterId
     * @param pageNo
     * @return
     */
    public int updateBookLastReadTimeByPage(String userId, String itemId, String chapterId, String pageNo, float percent,
                                            String isModified) {

        String selection = "userId = ? AND bookId = ? ";
        String[] selectionArgs = {userId, itemId};

        ContentValues values = new ContentValues();

        values.put("lastReadTime", System.currentTimeMillis() / 1000);
        values.put("chapter", chapterId);
        values.put("pageNo", pageNo);
        values.put("rate", percent);
        values.put("isModified", isModified);

        return cxt.getContentResolver().update(BookDBProvider.URI_BookDownloaded, values, selection, selectionArgs);
    }

    public int updateBookAccumulationRate(String userId, String bookId, double rate) {
        // A NaN or infinite rate would be bound as the text "NaN" or "Infinity" and end up in the
        // column, so it is dropped here and the method reports 0 rows changed.
        if ((Double.isNaN(rate) || Double.isInfinite(rate))) {
            return 0;
        }

        // Values above 1 are clamped to 1, so 1.3 is stored as 1.0. Values below 0 are not
        // clamped.
        if (rate > 1) {
            rate = 1;
        }

        // Only rows whose stored rate is lower than the new one, or still empty, are updated, so
        // the accumulated rate can only grow. Saving 0.4 after 0.6 matches no row and returns 0.
        String selection = "userId = ? AND bookId = ?  AND ( CAST( accumulationRate AS DOUBLE ) < ? " + " "
                + "OR  accumulationRate IS NULL ) ";
        // The rate goes in as its Java string form, for example "0.75", and the SQL casts the
        // column to DOUBLE before comparing, so the comparison is numeric and not textual.
        String[] selectionArgs = {userId, bookId, rate + ""};

        ContentValues values = new ContentValues();
        values.put("accumulationRate", rate);

        return cxt.getContentResolver().update(BookDBProvider.URI_BookDownloaded, values, selection, selectionArgs);
    }

    /**
     * 删除图书下载队列列表.
     *
     * @param itemId
     * @return
     */
    public int deleteDownloadQueue(String itemId) {
        String selection = "bookId = ? ";
        String[] selectionArgs = {itemId};
        return cxt.getContentResolver().delete(BookDBProvider.URI_DownloadQueue, selection, selectionArgs);
    }

    /**
     * 听书时,删除图书下载队列列表.
     *
     * @param itemId
     * @return
     */
    public int deleteDownloadQueueByStreaming(String itemId) {
        String selection = "bookId = ?  AND itemId <> ? ";
        // Every queue entry for the book is removed except the "<bookId>_all" entry. For book
        // "b9", the entry "b9_all" is kept.
        String[] selectionArgs = {itemId, itemId + "_all"};
        return cxt.getContentResolver().delete(BookDBProvider.URI_DownloadQueue, selection, selectionArgs);
    }

    /**
     * 删除图书下载队列列表.
     *
     * @return
     */
    public int deleteAllDownloadQueue() {
        // A null selection deletes every row in the download queue.
        String selection = null;
        String[] selectionArgs = null;
        return cxt.getContentResolver().delete(BookDBProvider.URI_DownloadQueue, selection, selectionArgs);
    }
    
    /**
     * 更新图书详细信息中的serverCacheId值
     * 
     * @param bookId
     * @param serverCacheId
     * @return
     */
    public int updateBookDetailSeverCacheId(String bookId, String serverCacheId) {
        String selection = "bookId = ? ";
        String[] selectionArgs = {bookId};
        ContentValues values = new ContentValues();
        values.put("serverCacheId", serverCacheId);
        return cxt.getContentResolver().update(BookDBProvider.URI_BookDetail, values, selection, selectionArgs);
    }

    /**
     * 根据图书ID获取章节列表.
     *
     * @param bookId
     * @return
     */
    public Cursor getBookPageItems(String bookId) {
        String[] args = {bookId};
        // The multi-command provider receives the book id as selectionArgs with no selection text,
        // so the provider decides how the argument is used.
        return cxt.getContentResolver().query(BookMutliCmdProvider.URI_GetBookPageItem, null, null, args, null);
    }

    /**
     * 根据图书ID，获取这本图书的信息.
     *
     * @param bookId
     * @return
     */
    public Cursor getBookPageDetail(String bookId) {
        String[] args = {bookId};
        return cxt.getContentResolver().query(BookMutliCmdProvider.URI_GetBookPageDetail, null, null, args, null);
    }

    /**
     * 根据章节ID获取笔记列表.
     *
     * @param userId
     * @param bookId
     * @param chapterId
     * @return
     */
    public Cursor getBookMemoByChapter(String userId, String bookId, String chapterId) {
        String selection = "bookId = ? AND userId = ? AND chapter = ?";
        String[] selectionArgs = {bookId, userId, chapterId};
        return cxt.getContentResolver().query(BookDBProvider.URI_BookMemo, null, selection, selectionArgs, null);
    }

    /**
     * 删除某条笔记.
     *
     * @param userId
     * @param bookId
     * @param chapterId
     * @param pageNo
     * @return
     */
    public int deleteBookMemo(String userId, String bookId, String chapterId, String pageNo) {
        String selection = "bookId = ? AND userId = ? AND chapter = ? AND pageNo = ?";
        // The values are bound in the order userId, bookId, but the selection lists bookId first.
        // The first placeholder therefore receives the user id and the second the book id.
        String[] selectionArgs = {userId, bookId, chapterId, pageNo};
        return cxt.getContentResolver().delete(BookDBProvider.URI_BookMemo, selection, selectionArgs);
    }

	public int deleteBookMemoByPercent(String userId,String bookId,String chapterId,String percent){
		String selection = "bookId = ? AND userId = ? AND chapter = ? AND percent = ?";
        // The same order applies here: userId is bound to the bookId placeholder and bookId to the
        // userId placeholder.
        String[] selectionArgs = {userId, bookId, chapterId, percent};
        return cxt.getContentResolver().delete(BookDBProvider.URI_BookMemo, selection, selectionArgs);
	}
    /**
     * 更新笔记服务器ID.
     *
     * @param _id
     * @param syncId
     * @param isSynced
     * @return
     */
    public int updateBookMemoSyncData(String _id, String syncId, boolean isSynced) {
        String selection = BookMemoTable._id + " = ?";
        String[] selectionArgs = {_id};
        ContentValues values = new ContentValues();
        values.put("syncId", syncId);
        values.put("syncStatus", isSynced ? 1 : 0);
        // Once the memo is synced, isModified is cleared to NULL, which is the "unmodified" marker
        // here, not 0.
        values.putNull("isModified");
        return cxt.getContentResolver().update(BookDBProvider.URI_BookMemo, values, selection, selectionArgs);
    }

    /**
     * 更新是否修改(true 修改过,null 为未修改过).
     *
     * @param _id
     * @param isModified
     * @return
     */
    public int updateBookMemoIsModified(String _id, boolean isModified) {
        String selection = BookMemoTable._id + " = ?";
        String[] selectionArgs = {_id};
        ContentValues values = new ContentValues();
        // false is stored as NULL rather than 0, so that queries testing IS NULL or IS NOT NULL
        // keep working.
        if (!isModified) {
            values.putNull("isModified");
        } else {
            values.put("isModified", isModified);
        }
        return cxt.getContentResolver().update(BookDBProvider.URI_BookMemo, values, selection, selectionArgs);
    }

    public int deleteBookPaintByPage(String bookId, String userId, String pageNo) {
        String selection = "BDId = ? AND userId = ? AND pageNo = ?";
        // Rows are matched by the composite key, so both the "userId_bookId" BDId value and the
        // separate userId have to agree.
        String[] selectionArgs = {(userId + "_" + bookId), userId, pageNo};
        return cxt.getContentResolver().delete(BookDBProvider.URI_BookPaint, selection, selectionArgs);
    }

    /**
     * 根据章节或页码查找笔记，按照存储顺序排列.
     *
     * @param bookId
     * @param userId
     * @param chapter
     * @param pageNo
     * @return
     */
    public Cursor getBookMemoByChapterPage(String bookId, String userId, String chapter, String pageNo) {
        String selection = "bookId = ? AND userId = ? AND chapter = ?" + " AND pageNo = ?";
        String[] selectionArgs = {bookId, userId, chapter, pageNo};
        return cxt.getContentResolver().query(BookDBProvider.URI_BookMemo, null, selection, selectionArgs, null);
    }

    /**
     * 根据一段范围查找笔记，按照存储顺序排列.
     *
     * @param bookId
     * @param userId
     * @param minPercent
     * @param maxPercent
     * @return
     */
    public Cursor getBookMemoByPercent(String bookId, String userId, String chapter, String minPercent, String maxPercent) {
        // A bound that cannot be parsed, or that is NaN or infinite, falls back to 0. Both bounds
        // at 0 give an empty range, because the upper bound is exclusive.
        double dMinPercent = 0, dMaxPercent = 0;
        // 无法解析或非有限的值按 0 处理
        try {
            dMinPercent = Double.valueOf(minPercent);
            if ((Double.isInfinite(dMinPercent) || Double.isNaN(dMinPercent))) {
                dMinPercent = 0;
            }
        } catch (Exception e) {
        }
        try {
            dMaxPercent = Double.valueOf(maxPercent);
            if ((Double.isInfinite(dMaxPercent) || Double.isNaN(dMaxPercent))) {
                dMaxPercent = 0;
            }
        } catch (Exception e) {
        }

        // The range is half open, [min, max). A memo at exactly maxPercent belongs to the next
        // range, so ranges laid end to end never count a memo twice.
        String selection = "bookId = ? AND userId = ? AND chapter = ?" + " AND CAST(percent AS FLOAT) >= ? "
                + "AND CAST(percent AS FLOAT) < ?";
        String[] selectionArgs = {bookId, userId, chapter, dMinPercent + "", dMaxPercent + ""};
        return cxt.getContentResolver().query(BookDBProvider.URI_BookMemo, null, selection, selectionArgs, null);
    }

    /**
     * 删除范围为[start, end)的笔记
     *
     * @param bookId
     * @param userId
     * @param minPercent
     * @param maxPercent
     * @return
     */
    public int deleteBookMemoByPercentRange(String bookId, String userId, String chapter, String minPercent, String maxPercent) {
        // Unlike getBookMemoByPercent, the bounds are passed through unparsed. A non-numeric bound
        // is compared by SQLite as written and is not treated as 0.
        String selection = "bookId = ? AND userId = ? AND chapter = ?" + " AND CAST(percent AS FLOAT) >= ? "
                + "AND CAST(percent AS FLOAT) < ?";
        String[] selectionArgs = {bookId, userId, chapter, minPercent, maxPercent};
        return cxt.getContentResolver().delete(BookDBProvider.URI_BookMemo, selection, selectionArgs);
    }

    /**
     * 增加记录.
     *
     * @param bookmemo
     * @return
     */
    public long insertBookMemo(BookMemo bookmemo) {
        if (null == bookmemo) {
            return -1L;
        }
        // The new row id is written back into the memo's _id and also returned. A null insert
        // result is not handled here.
        return bookmemo._id = ContentUris.parseId(cxt.getContentResolver().insert(BookDBProvider.URI_BookMemo,
                beanTurnObj.getContentValues(bookmemo)));
    }

    /**
     * 按照文件名来分组查找数据.
     *
     * @param userId
     * @param bookId
     * @return
     */
    public Cursor getBookMemoFileNames(String userId, String bookId) {
        // GROUP BY is appended to the selection text, so the provider's WHERE clause carries the
        // grouping and one row is returned per pageNo. This relies on the provider placing the
        // selection last in the statement.
        String selection = "BDId = ?  GROUP BY (pageNo)";
        // BDId is the composite key "userId_bookId". For example, user "u1" and book "b9" give
        // "u1_b9".
        String bdId = userId + "_" + bookId;
        String[] selectionArgs = {bdId};
        return cxt.getContentResolver().query(BookDBProvider.URI_BookMemo, null, selection, selectionArgs, null);
    }

    /**
     * 按照文件名来分组查找数据.
     *
     * @param userId
     * @param bookId
     * @return
     */
    public Cursor getBookPaintFileNames(String userId, String bookId) {
        String selection = "BDId = ?  GROUP BY (pageNo)";
        String bdId = userId + "_" + bookId;
        String[] selectionArgs = {bdId};
        return cxt.getContentResolver().query(BookDBProvider.URI_BookPaint, null, selection, selectionArgs, null);
    }

    /**
     * 书摘，按照文件名来分组查找数据.
     *
     * @param userId
     * @param bookId
     * @return
     */
    public Cursor getBookCutFileNames(String userId, String bookId) {
        String selection = "BDId = ?  GROUP BY (pageNo)";
        String bdId = userId + "_" + bookId;
        String[] selectionArgs = {bdId};
        return cxt.getContentResolver().query(BookDBProvider.URI_BookCut, null, selection, selectionArgs, null);
    }
    
    /**
     * 根据ISBN查找相关的包月信息.
     * 
     * @param bookISBN
     * @param userId
     * @return
     */
    public Cursor getSubscriptionDetailByISBN(String bookISBN, String userId) {
        String selection = "userId = ? " + " AND bookISBN = ?";
        String[] selectionArgs = {userId, bookISBN};
        return cxt.getContentResolver().query(BookDBProvider.URI_Subscription, null, selection, selectionArgs, null);
    }
    
    /**
     * 获取用户包月信息.
     *
     * @param userId
     * @return
     */
    public Cursor getUserPackage(String userId) {
        String[] args = {userId};
        return cxt.getContentResolver()
                .query(BookMutliCmdProvider.URI_GetUserPackage, null, null, args, null);
    }

    /**
     * 获取用户包月信息.
     *
     * @param userId
     * @return
     */
    public Cursor getBookshelfUserPackage(String userId) {
        String[] args = {userId};
        return cxt.getContentResolver().query(BookMutliCmdProvider.URI_GetBookshelfUserFilterPackage, null, null, args,
                null);
    }

    /**
     * 获取用户包月信息.
     *
     * @param userId
     * @return
     */
    public Cursor getUserAllPackages(String userId) {
        String[] args = {userId};
        return cxt.getContentResolver().query(BookMutliCmdProvider.URI_UserAllPackages, null, null, args, null);
    }

    /**
     * 获取用户历史包月列表.
     *
     * @param userId
     * @return
     */
    public Cursor getUserPackageHistory(String userId) {
        String[] args = {userId};
        return cxt.getContentResolver().query(BookMutliCmdProvider.URI_GetUserPackageHistory, null, null, args, null);
    }
    
    public boolean isTrialUser(String userId) {
        // A user who is not logged in is always treated as a trial user. A logged-in user is
        // treated as one only when the package list is empty or the cursor is null.
        boolean result = true;
        if (PersonalLogic.getInstance().isLogin()) {
            Cursor cursor = getUserPackage(userId);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    // 包月列表不为空,不是免费通道用户
                    result = false;
                }
                cursor.close();
            }
        }
        return result;
    }

    public boolean isUserOwnGeneralBook(String userId) {
        boolean result = false;
        String[] projection = {"COUNT(*) AS count"};
        String selection = "userId = ? AND orderType = ? AND orderTime <> ? ";
        // orderType "0" combined with an orderTime other than "-1" counts as owning a general
        // book. Any count above 0 returns true.
        String[] selArgs = {userId, "0", "-1"};
        Cursor cursor = cxt.getContentResolver().query(BookDBProvider.URI_CloudOrderDetail, projection, selection,
                selArgs, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                try {
                    result = cursor.getInt(cursor.getColumnIndexOrThrow("count")) > 0;
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
            cursor.close();
        }
        return result;
    }    
    
    /**
     * 获取云端分类(电子书包).
     *
     * @param userId 用户ID
     * @return
     */
    public Cursor getCategories(String userId) {
        String[] args = {userId};
        return cxt.getContentResolver().query(BookMutliCmdProvider.URI_GetCloudFilterCategories, null, null, args,
                null);
    }
    
    /**
     * 查找用户设置.
     *
     * @param userId
     * @return
     */
    public Cursor getSetting(String userId) {
        String[] args = {userId};
        // Settings of type 1 and 2 are excluded from reads here, and deleteBookSetting excludes
        // them as well, so those rows survive a reset.
        String selection = "userId = ? AND ( type <> 1 AND type <> 2 ) ";
        return cxt.getContentResolver().query(BookDBProvider.URI_BookSetting, null, selection, args, null);
    }

    public int updateBookSettingUserId(String fromUserId, String toUserId) {
        String selection = "userId = ?";
        String[] selectionArgs = {fromUserId};
        ContentValues values = new ContentValues();
        values.put("userId", toUserId);
        return cxt.getContentResolver().update(BookDBProvider.URI_BookSetting, values, selection, selectionArgs);
    }

    /**
     * 删除包月信息.
     *
     * @param userId
     * @param uniqueId
     * @return
     */
    public int deleteSubscription(String userId, String uniqueId) {
        String selection = "userId = ? AND uniqueId = ?";
        String[] selectionArgs = {userId, uniqueId};
        return cxt.getContentResolver().delete(BookDBProvider.URI_Subscription, selection, selectionArgs);
    }

    /**
     * 删除所有包月信息.
     *
     * @param userId
     * @return
     */
    public int deleteAllSubscription(String userId) {
        String selection = "userId = ? ";
        String[] selectionArgs = {userId};
        return cxt.getContentResolver().delete(BookDBProvider.URI_Subscription, selection, selectionArgs);
    }

    /**
     * 删除所有广告信息.
     *
     * @param userId
     * @return
     */
    public int deleteAllBannerInfo(String userId) {
        String selection = "userId = ? ";
        String[] selectionArgs = {userId};
        return cxt.getContentResolver().delete(BookDBProvider.URI_BannerInfo, selection, selectionArgs);
    }

    public int deleteAllHomeBanner(String userId, String appCode) {
        String selection = "userId = ? AND packageId = ? ";
        String[] selectionArgs = {userId, appCode};
        return cxt.getContentResolver().delete(BookDBProvider.URI_HomeBanner, selection, selectionArgs);
    }

    public int deleteAllBuyRecommend(String userId) {
        String selection = "userId = ? ";
        String[] selectionArgs = {userId};
        return cxt.getContentResolver().delete(BookDBProvider.URI_BuyRecommendBook, selection, selectionArgs);
    }

    /**
     * 删除结束时间早于指定时间的广告信息.
     *
     * @param userId
     * @param currentTime
     * @return
     */
    public int deleteAllBannerInfoByEndTime(String userId, String currentTime) {
        String selection = "userId = ? AND endTime < ? ";
        String[] selectionArgs = {userId, currentTime};
        return cxt.getContentResolver().delete(BookDBProvider.URI_BannerInfo, selection, selectionArgs);
    }

    public int deleteBookSetting(String userId) {
        String selection = "userId = ? AND ( type <> 1 AND type <> 2 ) ";
        String[] selectionArgs = {userId};
        return cxt.getContentResolver().delete(BookDBProvider.URI_BookSetting, selection, selectionArgs);
    }
    
    /**
     * 根据用户ID和书籍ID查询猜你喜欢.
     *
     * @param userId
     * @param bookId
     * @return
     */
    public Cursor getRecommendByBookId(String userId, String bookId) {
        return getRecommendBookByMultipleBook(userId, bookId);
    }
    
    /**
     * 根据用户ID和书籍ID查询猜你喜欢.
     * 
     * @param userId
     * @param bookId
     * @return
     */
    public Cursor getRecommendBookByMultipleBook(String userId, String bookId) {
        // The args are given as bookId, userId while the selection reads userId, bookId. The
        // multi-command provider decides which order it actually uses.
        String[] args = {bookId, userId};
        String selection = "userId = ? AND bookId = ?";
        return cxt.getContentResolver().query(BookMutliCmdProvider.URI_GetRecommendBookByMultipleBook, null, selection,
                args, null);
    }    
    
    public int updateRecommendBookUserId(String fromUserId, String toUserId) {
        String selection = "userId = ?";
        String[] selectionArgs = {fromUserId};
        ContentValues values = new ContentValues();
        values.put("userId", toUserId);
        return cxt.getContentResolver().update(BookDBProvider.URI_RecommendBook, values, selection, selectionArgs);
    }
    
    /**
     * 按照翻页查找图书路径.
     *
     * @param bookId
     * @param userId
     * @param pageNo
     * @return
     */
    public Cursor getPaintPath(String bookId, String userId, String pageNo) {
        String selection = "bookId = ? AND userId = ? AND pageNo = ?";
        String[] selectionArgs = {bookId, userId, pageNo};
        return cxt.getContentResolver().query(BookDBProvider.URI_BookPaint, null, selection, selectionArgs, null);
    }

    public Cursor getPaintNote(String bookId, String userId, String pageNo) {
        String selection = "bookId = ? AND userId = ? AND note IS NOT NULL AND pageNo = ?";
        // LIMIT is added through the sort order, so only the earliest row by _id that has a note
        // is returned.
        String sortOrder = BookPaintTable._id + " LIMIT 1";
        String[] selectionArgs = {bookId, userId, pageNo};

        return cxt.getContentResolver().query(BookDBProvider.URI_BookPaint, null, selection, selectionArgs, sortOrder);
    }

    /**
     * 按照翻页查找图书路径
     *
     * @param bookId
     * @param userId
     * @param pageNo
     * @return
     */
    public Cursor getPaintPathLastSeqId(String bookId, String userId, String pageNo) {
        String selection = "bookId = ? AND userId = ? AND pageNo = ?";
        // seqId is cast to INTEGER so that "10" sorts above "9". The single row returned holds the
        // highest sequence id.
        String sortOrder = "CAST( seqId AS INTEGER ) DESC LIMIT 1 ";
        String[] selectionArgs = {bookId, userId, pageNo};
        return cxt.getContentResolver().query(BookDBProvider.URI_BookPaint, null, selection, selectionArgs, sortOrder);
    }

    /**
     * 添加笔记路径.
     *
     * @param paintObj
     * @return
     */
    public long insertPaintPath(BookPaint paintObj) {
        if (null == paintObj) {
            return -1L;
        }
        long id = ContentUris.parseId(cxt.getContentResolver().insert(BookDBProvider.URI_BookPaint,
                beanTurnObj.getContentValues(paintObj)));
        // A successful insert returns 1, not the new row id. Any id of 0 or less maps to -1.
        if (id > 0) {
            return 1;
        } else {
            return -1L;
        }
    }

    /**
     * 批量存储path
     *
     * @param paintObj
     * @return
     */
    public long insertPaintPath(List<BookPaint> paintObj) {
        if (null == paintObj || paintObj.size() < 1) {
            return -1L;
        }
        ContentValues[] cv = new ContentValues[paintObj.size()];
        // pageInChapter is looked up once, from the first element, and applied to every row. This
        // assumes the whole batch belongs to a single page.
        int chapterPageNum = -1;
        for (int i = 0; i < paintObj.size(); i++) {
            if (i == 0) {
                BookPaint temp = paintObj.get(i);
                chapterPageNum = getInst().getPageInChapterByBookId(temp.getBookId(), temp.pageNo);
            }
            cv[i] = beanTurnObj.getContentValues(paintObj.get(i));
            cv[i].put("pageInChapter", chapterPageNum);
            // isModified and note are written only when they are set, so the values coming from
            // the converter stay for null fields.
            if (paintObj.get(i).getIsModified() != null && paintObj.get(i).getIsModified()) {
                cv[i].put("isModified", 1);
            }
            if (paintObj.get(i).getNote() != null) {
                cv[i].put("note", paintObj.get(i).getNote());
            }
        }

        // The return value is the number of rows inserted, or -1 for a null or empty list.
        return cxt.getContentResolver().bulkInsert(BookDBProvider.URI_BookPaint, cv);
    }

    /**
     * 删除画的路径.
     *
     * @param bookId
     * @param userId
     * @param pageNo
     * @return
     */
    public int deletePaintPath(String bookId, String userId, String pageNo) {
        String selection = "BDId = ? AND userId = ? AND pageNo = ?";
        String[] selectionArgs = {(userId + "_" + bookId), userId, pageNo};

        return cxt.getContentResolver().delete(BookDBProvider.URI_BookPaint, selection, selectionArgs);
    }

    /**
     * 删除此用户的所有推送消息.
     *
     * @param userId
     */
    public int updatePushItemDeleted(String userId) {
        String selection = "userId = ?";
        String[] selectionArgs = {userId};
        ContentValues values = new ContentValues();
        // Push items are hidden by setting isVisible to 0 rather than being deleted, so the rows
        // stay in the table.
        values.put("isVisible", 0);
        return cxt.getContentResolver().update(BookDBProvider.URI_PushItem, values, selection, selectionArgs);
    }

    /**
     * 删除此推送消息.
     *
     * @param userId
     * @param pushId
     */
    public int updatePushItemDeleted(String userId, String pushId) {
        String selection = "pushId = ? AND userId = ?";
        String[] selectionArgs = {pushId, userId};
        ContentValues values = new ContentValues();
        values.put("isVisible", 0);
        return cxt.getContentResolver().update(BookDBProvider.URI_PushItem, values, selection, selectionArgs);
    }

    /**
     * 更新推送消息为已收到.
     *
     * @param userId
     * @param Id
     */
    public int updatePushItemReceived(String userId, String Id) {
        String selection = "pushId = ? AND userId = ?";
        String[] selectionArgs = {Id, userId};
        ContentValues values = new ContentValues();
        values.put("isreceived", 1);
        return cxt.getContentResolver().update(BookDBProvider.URI_PushItem, values, selection, selectionArgs);
    }

    public int updatePushItemReceivedById(int id) {
        String selection = PushItemTable._id + " = ? ";
        String[] selectionArgs = {id + ""};
        ContentValues values = new ContentValues();
        values.put("isreceived", 1);
        return cxt.getContentResolver().update(BookDBProvider.URI_PushItem, values, selection, selectionArgs);
    }


	
	public int updatePushItemIsRead(String userId, String pushId, boolean isRead) {
		String[] selectionArgs = {pushId, userId};
		ContentValues cv = new ContentValues();
		// Stored as 1 or 0 since the column holds an integer flag.
		cv.put("isread", isRead==true?1:0);
		
		int updateSucceededCount = cxt.getContentResolver().update(BookDBProvider.URI_PushItem, cv, "pushId = ? AND userId = ?", selectionArgs);
		
		return updateSucceededCount;
	}
	
	public Cursor getPushItemNotReceive(String prevUserId) {
		String[] projection = {"_id"};
		String[] selectionArgs = {prevUserId};
		// Only rows not yet received are returned, and only their _id; the caller must close the
		// cursor, which may be null.
		Cursor cursor = cxt.getContentResolver().query(BookDBProvider.URI_PushItem, projection, "userId = ? AND isreceived = 0 ", selectionArgs, null);
		return cursor;
	}
	
	public int updatePushItemUserId(String prevUserId, String newUserId) {
		String[] selectionArgs = {prevUserId};
		ContentValues cv = new ContentValues();
		cv.put("userId", newUserId);
		
		int updateSucceededCount = cxt.getContentResolver().update(BookDBProvider.URI_PushItem, cv, "userId = ?", selectionArgs);
		
		return updateSucceededCount;
	}
	
	public int updateRecommendBookClickTime(String bookId, String userId, String clickTime) {
		String[] selectionArgs = {bookId, userId};
		ContentValues cv = new ContentValues();
		cv.put("clickTime", clickTime);
		
		int updateSucceededCount = cxt.getContentResolver().update(BookDBProvider.URI_RecommendBook, cv, "bookId = ? AND userId = ?", selectionArgs);
		
		return updateSucceededCount;

	}
	
	public int updateRecommendArticleClickTime(String bookId, String chapterId, String userId, String clickTime) {
		String[] selectionArgs = {bookId, chapterId, userId};
		ContentValues cv = new ContentValues();
		cv.put("clickTime", clickTime);
		
		int updateSucceededCount = cxt.getContentResolver().update(BookDBProvider.URI_RecommendArticle, cv, "bookId = ? AND chapterId = ? AND userId = ? ", selectionArgs);
		
		return updateSucceededCount;
	}
	
	public Cursor getBookLimitationCanReadListByChapter(String userId) {
		String[] selectionArgs = {userId};
		// Selection is null because the provider's URI carries the query and takes the user id
		// only as its argument.
		Cursor cursor = cxt.getContentResolver().query(BookMutliCmdProvider.URI_GetBookLimitCanReadListByChapter, null, null, selectionArgs, null);
		return cursor;
	}
	
	public Cursor getBookLimitationCanReadListByPage(String userId) {
		String[] selectionArgs = {userId};
		Cursor cursor = cxt.getContentResolver().query(BookMutliCmdProvider.URI_GetBookLimitCanReadListByPage, null, null, selectionArgs, null);
		return cursor;
	}
	
	public Cursor getBookMaskListNotReadListByChapter(String userId) {
		String[] selectionArgs = {userId};
		Cursor cursor = cxt.getContentResolver().query(BookMutliCmdProvider.URI_GetBookMaskNotReadListByChapter, null, null, selectionArgs, null);
		return cursor;
	}
	

	public int setReaderScaleRatioLock(String userId, String bookId, float scaleRatio, float offsetX, float offsetY) {
		
		int cnt = -1;
		String selectionArgs[] = {userId, bookId};
		ContentValues cv = new ContentValues();
		// Scale, offsets and the lock flag are written together so a locked row always carries the
		// ratio it was locked at; the floats are stored as their string forms.
		cv.put("scaleRatioLock", true);
		cv.put("scaleRatio", "" + scaleRatio);
		cv.put("offsetX", "" + offsetX);
		cv.put("offsetY", "" + offsetY);
		cnt = cxt.getContentResolver().update(BookMutliCmdProvider.URI_UpdateReaderScaleRatio, cv, "userId = ? AND bookId = ?", selectionArgs);
		
		return cnt;
	}
	

	
	public int closeReaderScaleRatioLock(String userId, String bookId) {
		
		int cnt = -1;
		String selectionArgs[] = {userId, bookId};
		ContentValues cv = new ContentValues();
		// Only the flag is cleared; the last ratio and offsets stay in the row.
		cv.put("scaleRatioLock", false);
		cnt = cxt.getContentResolver().update(BookMutliCmdProvider.URI_UpdateReaderScaleRatio, cv, "userId = ? AND bookId = ?", selectionArgs);
		
		return cnt;
	}
	
	public int updateCloudOrderDetialOrderTime(String userId, String packageId) {
		String[] selectionArgs = {userId, packageId};
		ContentValues cv = new ContentValues();
		// "-1" is written as the order time for every matching package row of this user.
		cv.put("orderTime", "-1");
		
		int updateSucceededCount = cxt.getContentResolver().update(BookDBProvider.URI_CloudOrderDetail, cv, "userId = ? AND packageId = ? ", selectionArgs);		
		return updateSucceededCount;
	}
	
	public int updateCloudOrderDetialOrderTimeByUserId(String userId) {
		String[] selectionArgs = {userId};
		ContentValues cv = new ContentValues();
		cv.put("orderTime", "-1");
		
		int updateSucceededCount = cxt.getContentResolver().update(BookDBProvider.URI_CloudOrderDetail, cv, "userId = ? ", selectionArgs);		
		return updateSucceededCount;
	}
	
	public List<String> getAllBookIdsByUserIdPackageIdCategoryId(String userId, String packageId, String category_id) {
		List<String> bookIds = new ArrayList<String>();
		boolean isFiction = BookShelfLogic.isFictionPkg(packageId); 
		// Arguments are positional for the provider's multi-command query: user, category,
		// package, then the category again for fiction packages or "-1" otherwise, so the order
		// must not change.
		String[] selectionArgs = {userId, category_id, packageId, (isFiction==true?category_id:"-1")}; 
		Cursor cursor = cxt.getContentResolver().query(BookMutliCmdProvider.URI_GetCloudExContentAll, null, null, selectionArgs, null);
		if(cursor!=null) {
			if(cursor.moveToFirst()) {
				do {
					try {
						// A missing bookId column skips the row instead of aborting, so the list
						// may be shorter than the cursor.
						String bookId = cursor.getString(cursor.getColumnIndexOrThrow("bookId"));
						bookIds.add(bookId);
					} catch(IllegalArgumentException e) {
						e.printStackTrace();
					}				
				}while(cursor.moveToNext());  
			}
			  
			cursor.close();  
		}
		// drop duplicate ids while keeping their order
		if(bookIds.size()>0) {
			// A LinkedHashSet keeps the first occurrence of each id in cursor order; a plain
			// HashSet would lose that order, e.g. [b2, b1, b2] becomes [b2, b1].
			LinkedHashSet <String> dataSet = new LinkedHashSet <String>(bookIds);
			bookIds.clear();
			bookIds.addAll(dataSet);
		}
		return bookIds;

	}
	
	public void updateCloudOrderDetialOrderTimeMultiBooks(String userId, String packageId, List<String> bookIds) {
		ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
		for(String bookId:bookIds) {
			String[] selectionArgs = {userId, packageId, bookId};
			ContentValues cv = new ContentValues();
			cv.put("orderTime", "-1");
			// One update per book id, each marking that book's order row with orderTime "-1"; an
			// empty list yields an empty batch.
			operationList.add(ContentProviderOperation.newUpdate(BookDBProvider.URI_CloudOrderDetail)
					   .withValues(cv)
					   .withSelection("userId = ? AND packageId = ? AND bookId = ? ", selectionArgs)
					   .build());
		}
        ContentProviderResult[] results = null;
        try {
            // The batch is sent to this authority, not derived from
            // BookDBProvider.URI_CloudOrderDetail; both must name the same provider or the
            // operations will not reach the table they were built for. Any failure, including a
            // remote or operation error, is rethrown unchecked, so callers get no partial result.
            results = cxt.getContentResolver().applyBatch("com.weldevan.eReader.db.provider.BookDBProvider", operationList);
        } catch (Exception e) {
        	throw new RuntimeException(e);
        }
        if(results!=null && results.length>0) {
        	Log.d("###", "updateCloudOrderDetialOrderTimeMultiBooks ----->");
        	for(ContentProviderResult pri:results) {
        		Log.d("###", "result count = " + pri.count + " " + pri.toString());
        	}
        }
	}

	
	public int updateUserAllPkgUnRent(String userId) {
		String[] selectionArgs = {userId};
		ContentValues cv = new ContentValues();
		// Every package of the user becomes free and unavailable in one update.
		cv.put("type", "free");
		cv.put("available", "0");
		
		int updateSucceededCount = cxt.getContentResolver().update(BookDBProvider.URI_UserPKG, cv, "userId = ? ", selectionArgs);
		
		return updateSucceededCount;
	}
	
	public int updateRecommendBookAvailable(String userId, String available) {
		String[] selectionArgs = {userId};
		ContentValues cv = new ContentValues();
		cv.put("available", available);
		
		int updateSucceededCount = cxt.getContentResolver().update(BookDBProvider.URI_RecommendBook, cv, "userId = ? ", selectionArgs);
		
		return updateSucceededCount;		
	}
	
	public int insertPisReadingFavorites(ArrayList<ServerPisReading.Favorite> favorites, String userId) {
		// size() is never negative, so only null returns -1; an empty list goes on to a bulk
		// insert of a zero-length array.
		if(favorites==null || favorites.size()<0) {
			return -1;
		}else {
			Log.e(TAG, "insertPisReadingFavorites favorites size " + favorites.size());
			int i = 0;
			ContentValues[] cv_array = new ContentValues[favorites.size()];
			for(ServerPisReading.Favorite entry:favorites) {
				ContentValues cv = new ContentValues();
				cv.put("userId", userId);
				cv.put("bookId", entry.id);
				cv.put("readTime", Long.valueOf(entry.time));			
				cv.put("reportType", Integer.valueOf(entry.type));
				cv_array[i] = cv;
				i++;
			}
			int cv_size = cv_array==null?-1:cv_array.length;
			Log.e(TAG, "insertPisReadingFavorites cv size " + cv_size);
			// The URI is a delete-and-insert target, so the rows sent here stand in for the ones
			// stored before rather than adding to them.
			int result = cxt.getContentResolver().bulkInsert(CloudUpdateProvider.URI_DeleteAndInsert_ReadReportFavoriteBook, cv_array);
			return result;			
		}				
    }
	
	
	public int updatePisReadingFavoritesUserId(String oldUserId, String newUserId) {
		String selectionArgs[] = {oldUserId};
		ContentValues cv = new ContentValues();
		cv.put("userId", newUserId);
		
		int update_cnt = cxt.getContentResolver().update(BookDBProvider.URI_ReadReportFavoriteBook, cv, "userId = ?", selectionArgs);

		return update_cnt;
	}
	
	public int insertPisReadingCategories(ArrayList<ServerPisReading.Category> categories, String userId) {
		// Only null returns -1 here; an empty list still reaches the delete-and-insert bulk call.
		if(categories==null || categories.size()<0) {
			return -1;
		}else {
			Log.e(TAG, "insertPisReadingCategories categories size " + categories.size());
			int i = 0;
			ContentValues[] cv_array = new ContentValues[categories.size()];
			for(ServerPisReading.Category entry:categories) {
				ContentValues cv = new ContentValues();
				cv.put("userId", userId);
				cv.put("categoryId", entry.id);
				cv.put("readTime", Long.valueOf(entry.time));			
				cv.put("reportType", Integer.valueOf(entry.type));
				cv_array[i] = cv;
				i++;
			}
			int cv_size = cv_array==null?-1:cv_array.length;
			Log.e(TAG, "insertPisReadingCategories cv size " + cv_size);
			int result = cxt.getContentResolver().bulkInsert(CloudUpdateProvider.URI_DeleteAndInsert_ReadReportFavoriteCategory, cv_array);
			return result;			
		}				
    }
	
	public int updatePisReadingCategoriesUserId(String oldUserId, String newUserId) {
		String selectionArgs[] = {oldUserId};
		ContentValues cv = new ContentValues();
		cv.put("userId", newUserId);
		
		int update_cnt = cxt.getContentResolver().update(BookDBProvider.URI_ReadReportFavoriteCategory, cv, "userId = ?", selectionArgs);

		return update_cnt;
	}
	
	public int insertPisReadingStats(ArrayList<ServerPisReading.Stats> stats_arraylist, String userId) {			
		// Only null returns -1; an empty list still reaches the delete-and-insert bulk call.
		if(stats_arraylist==null || stats_arraylist.size()<0) {
			return -1;
		}else {
			int i = 0;
			ContentValues[] cv_array = new ContentValues[stats_arraylist.size()];
			for(ServerPisReading.Stats entry:stats_arraylist) {
				ContentValues cv = new ContentValues();
				cv.put("userId", userId);
				cv.put("bookNum", Integer.valueOf(entry.books));
				cv.put("chapterNum", Integer.valueOf(entry.chaps));
				cv.put("readTime", Long.valueOf(entry.time));
				cv.put("averageTime", Long.valueOf(entry.avg));
				cv.put("reportType", Integer.valueOf(entry.type));
				cv_array[i] = cv;
				i++;
			}
			int cv_size = cv_array==null?-1:cv_array.length;
			Log.e("insertPisReadingStats", "cv size " + cv_size);
			int result = cxt.getContentResolver().bulkInsert(CloudUpdateProvider.URI_DeleteAndInsert_ReadReportSummary, cv_array);
			return result;			
		}				
    }
	
	public int updateReadReportSummaryUserId(String oldUserId, String newUserId) {
		String selectionArgs[] = {oldUserId};
		ContentValues cv = new ContentValues();
		cv.put("userId", newUserId);
		
		int update_cnt = cxt.getContentResolver().update(BookDBProvider.URI_ReadReportSummary, cv, "userId = ?", selectionArgs);

		return update_cnt;
	}
	
	public int getPageInChapterByBookId(String bookId, int totalPage) {
		// -1 is returned when no row or column is found.
		int pageInChapter = -1;
		String[] selectionArgs = {bookId, totalPage + ""};
		Cursor cursor = cxt.getContentResolver().query(StreamingDownloadProvider.URI_GetPageInChapterByBookId, null, null, selectionArgs, null);
		if(cursor!=null) {
			if(cursor.moveToFirst()) {
				try {
					pageInChapter = cursor.getInt(cursor.getColumnIndexOrThrow("pageInChapter"));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			cursor.close();
		}
		return pageInChapter;
	}
	
	public String[] ticketExp(String userId) {
		String plan_id = null;
		String plan_name = null;
		String selectionArgs[] = {userId};
		Cursor cur = cxt.getContentResolver().query(BookDBProvider.URI_Tickets, null, "userId = ?", selectionArgs, null);
		if(cur!=null) {
			if(cur.moveToFirst()) {
				try {
					plan_id = cur.getString(cur.getColumnIndexOrThrow("planId"));
					plan_name = cur.getString(cur.getColumnIndexOrThrow("planName"));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			cur.close();
		}
		// Either element may be null when the user has no ticket row; only the first row is read.
		String[] result = {plan_id, plan_name};
		return result;
	}

	public int updateTicketsUserId(String oldUserId, String newUserId) {
		String selectionArgs[] = {oldUserId};
		ContentValues cv = new ContentValues();
		cv.put("userId", newUserId);
		
		int update_cnt = cxt.getContentResolver().update(BookDBProvider.URI_Tickets, cv, "userId = ?", selectionArgs);

		return update_cnt;
	}
	
	public int deleteTicketsByUser(String userId) {
		String[] selectionArgs = {userId};
		
		int delete_cnt = cxt.getContentResolver().delete(BookDBProvider.URI_Tickets, "userId = ? ", selectionArgs);
		return delete_cnt;
	}
	
	public int deleteAllVIPArticleByUser(String userId) {
		String[] selectionArgs = {userId};
		int delete_cnt = cxt.getContentResolver().delete(BookDBProvider.URI_RecommendArticle, "userId = ? ", selectionArgs);
		return delete_cnt;		
	}
	
	public int deleteBannerArticlePackageByBannerId(String userId, String bannerId) {
		String[] selectionArgs = {userId, bannerId};
		int delete_cnt = cxt.getContentResolver().delete(BookDBProvider.URI_RecommendArticle, "userId = ? AND banner_id = ? ", selectionArgs);
		return delete_cnt;
	}
	
	public String getSelectionLastestId(String userId) {
		// "0" is returned when the user has no rows or the query yields no cursor.
		String recommendId = "0";
		String selectionArgs[] = {userId};
		// recommendId is cast so ordering is numeric, e.g. "10" sorts above "9"; the first row is
		// then the largest id.
		String sortOrder = " CAST(recommendId AS INTEGER) DESC ";
		Cursor cur = cxt.getContentResolver().query(BookDBProvider.URI_RecommendArticle, null, "userId = ?", selectionArgs, sortOrder);
		if(cur!=null) {
			if(cur.moveToFirst()) {
				try {
					recommendId = cur.getString(cur.getColumnIndexOrThrow("recommendId"));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			cur.close();
		}
		return recommendId;
	}
	

	
	public int updateRecommendArticleUserId(String oldUserId, String newUserId) {
		String selectionArgs[] = {oldUserId};
		ContentValues cv = new ContentValues();
		cv.put("userId", newUserId);
		
		int update_cnt = cxt.getContentResolver().update(BookDBProvider.URI_RecommendArticle, cv, "userId = ?", selectionArgs);

		return update_cnt;
	}
	
	
	
	public int deleteAllWebArticlesByUser(String userId) {
		String[] selectionArgs = {userId};
		int delete_cnt = cxt.getContentResolver().delete(BookDBProvider.URI_WebArticles, "userId = ? ", selectionArgs);
		return delete_cnt;		
	}
	

	
	public int updateWebArticlesUserId(String oldUserId, String newUserId) {
		String selectionArgs[] = {oldUserId};
		ContentValues cv = new ContentValues();
		cv.put("userId", newUserId);
		
		int update_cnt = cxt.getContentResolver().update(BookDBProvider.URI_WebArticles, cv, "userId = ?", selectionArgs);

		return update_cnt;
	}
	
	public int removeWebArticleCollectState(String userId, String article_id) {

		int cnt = -1;
		String selectionArgs[] = {userId, article_id};
		ContentValues cv = new ContentValues();
		cv.put("isCollected", 0);
		cnt = cxt.getContentResolver().update(BookDBProvider.URI_WebArticles, cv, "userId = ? AND articleId = ? ", selectionArgs);
		
		return cnt;		
	}
	
	public int removeVIPArticleCollectState(String userId, String recommend_id) {

		int cnt = -1;
		String selectionArgs[] = {userId, recommend_id};
		ContentValues cv = new ContentValues();
		cv.put("isCollected", 0);
		cnt = cxt.getContentResolver().update(BookDBProvider.URI_RecommendArticle, cv, "userId = ? AND recommendId = ? ", selectionArgs);
		
		return cnt;		
	}
	

	public int updateWebArticleCollectState(String userId, String article_id) {

		int cnt = -1;
		String selectionArgs[] = {userId, article_id};
		ContentValues cv = new ContentValues();
		cv.put("isCollected", 1);
		cnt = cxt.getContentResolver().update(BookDBProvider.URI_WebArticles, cv, "userId = ? AND articleId = ? ", selectionArgs);
		
		return cnt;		
	}
	
	public int updateVIPArticleCollectState(String userId, String recommend_id) {

		int cnt = -1;
		String selectionArgs[] = {userId, recommend_id};
		ContentValues cv = new ContentValues();
		cv.put("isCollected", 1);
		cnt = cxt.getContentResolver().update(BookDBProvider.URI_RecommendArticle, cv, "userId = ? AND recommendId = ? ", selectionArgs);
		
		return cnt;		
	}

	
	public int removeWebArticleLikeState(String userId, String article_id) {

		int cnt = -1;
		String selectionArgs[] = {userId, article_id};
		ContentValues cv = new ContentValues();
		cv.put("isLike", 0);
		
		cnt = cxt.getContentResolver().update(BookDBProvider.URI_WebArticles, cv, "userId = ? AND articleId = ? ", selectionArgs);
		
		return cnt;		
	}
	
	public int removeVIPArticleLikeState(String userId, String recommend_id) {

		int cnt = -1;
		String selectionArgs[] = {userId, recommend_id};
		ContentValues cv = new ContentValues();
		cv.put("isLike", 0);
		
		cnt = cxt.getContentResolver().update(BookDBProvider.URI_RecommendArticle, cv, "userId = ? AND recommendId = ? ", selectionArgs);
		
		return cnt;		
	}
	

	public int updateWebArticleLikeState(String userId, String article_id) {

		int cnt = -1;
		String selectionArgs[] = {userId, article_id};
		ContentValues cv = new ContentValues();
		cv.put("isLike", 1);
		
		cnt = cxt.getContentResolver().update(BookDBProvider.URI_WebArticles, cv, "userId = ? AND articleId = ? ", selectionArgs);
		
		return cnt;		
	}

	public int updateVIPArticleLikeState(String userId, String recommend_id) {

		int cnt = -1;
		String selectionArgs[] = {userId, recommend_id};
		ContentValues cv = new ContentValues();
		cv.put("isLike", 1);
		
		cnt = cxt.getContentResolver().update(BookDBProvider.URI_RecommendArticle, cv, "userId = ? AND recommendId = ? ", selectionArgs);
		
		return cnt;		
	}
	
	public int updateVIPArticleLikeStateAutoPlus(String userId, String recommend_id) {

		int likeCountAuto = 0;
		Cursor cursor = null;
		String[] projection = {"likeCount"};
	    String selectionArgs[] = {userId, recommend_id};
		// The like count is read and then written in two separate resolver calls, so the increment
		// is not atomic; the step relies on callers not running it concurrently for the same
		// article.
		cursor = cxt.getContentResolver().query(BookDBProvider.URI_RecommendArticle, projection, "userId = ? AND recommendId = ? ", selectionArgs, null);
		if(cursor!=null) {
			if(cursor.moveToFirst()) {
				try {
					// If no row matches, the count stays 0 and the update below writes 1 to
					// nothing, returning 0.
					likeCountAuto =  cursor.getInt(cursor.getColumnIndexOrThrow("likeCount"));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			cursor.close();
		}
		
		int cnt = -1;
		ContentValues cv = new ContentValues();
		cv.put("isLike", 1);
		// Stored value is the read count plus one, e.g. 4 becomes 5; isLike is set in the same
		// update.
		cv.put("likeCount", likeCountAuto + 1);
		cnt = cxt.getContentResolver().update(BookDBProvider.URI_RecommendArticle, cv, "userId = ? AND recommendId = ? ", selectionArgs);
		return cnt;		
	}
	
	public int updateWebArticleLikeStateAutoPlus(String userId, String article_id) {

		int likeCountAuto = 0;
		Cursor cursor = null;
		String[] projection = {"likeCount"};
	    String selectionArgs[] = {userId, article_id};
	    cursor = cxt.getContentResolver().query(BookDBProvider.URI_WebArticles, projection, "userId = ? AND articleId = ? ", selectionArgs, null);
		if(cursor!=null) {
			if(cursor.moveToFirst()) {
				try {
					likeCountAuto =  cursor.getInt(cursor.getColumnIndexOrThrow("likeCount"));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			cursor.close();
		}
		
		int cnt = -1;
		ContentValues cv = new ContentValues();
		cv.put("isLike", 1);
		cv.put("likeCount", likeCountAuto + 1);
		cnt = cxt.getContentResolver().update(BookDBProvider.URI_WebArticles, cv, "userId = ? AND articleId = ? ", selectionArgs);
		return cnt;	
		
	}
	
	public int updateWebArticleCollectStateAutoPlus(String userId, String article_id) {

		int collectCountAuto = 0;
		Cursor cursor = null;
		String[] projection = {"collectCount"};
	    String selectionArgs[] = {userId, article_id};
	    cursor = cxt.getContentResolver().query(BookDBProvider.URI_WebArticles, projection, "userId = ? AND articleId = ? ", selectionArgs, null);
		if(cursor!=null) {
			if(cursor.moveToFirst()) {
				try {
					collectCountAuto =  cursor.getInt(cursor.getColumnIndexOrThrow("collectCount"));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			cursor.close();
		}
		
		int cnt = -1;
		ContentValues cv = new ContentValues();
		cv.put("isCollected", 1);
		// Stored value is the read collect count plus one, e.g. 2 becomes 3.
		cv.put("collectCount", collectCountAuto + 1);
		cnt = cxt.getContentResolver().update(BookDBProvider.URI_WebArticles, cv, "userId = ? AND articleId = ? ", selectionArgs);
		return cnt;	
		
	}
	
	public int updateVIPArticleCollectStateAutoPlus(String userId, String recommend_id) {

		int collectCountAuto = 0;
		Cursor cursor = null;
		String[] projection = {"collectCount"};
	    String selectionArgs[] = {userId, recommend_id};
		cursor = cxt.getContentResolver().query(BookDBProvider.URI_RecommendArticle, projection, "userId = ? AND recommendId = ? ", selectionArgs, null);
		if(cursor!=null) {
			if(cursor.moveToFirst()) {
				try {
					collectCountAuto =  cursor.getInt(cursor.getColumnIndexOrThrow("collectCount"));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			cursor.close();
		}
		
		int cnt = -1;
		ContentValues cv = new ContentValues();
		cv.put("isCollected", 1);
		cv.put("collectCount", collectCountAuto + 1);
		cnt = cxt.getContentResolver().update(BookDBProvider.URI_RecommendArticle, cv, "userId = ? AND recommendId = ? ", selectionArgs);
		return cnt;		
	}
	
	public int updateWebArticleLikeStateAutoMinus(String userId, String article_id) {
		
		int likeCountAuto = 0;
		Cursor cursor = null;
		String[] projection = {"likeCount"};
	    String selectionArgs[] = {userId, article_id};
		cursor = cxt.getContentResolver().query(BookDBProvider.URI_WebArticles, projection, "userId = ? AND articleId = ? ", selectionArgs, null);
		if(cursor!=null) {
			if(cursor.moveToFirst()) {
				try {
					likeCountAuto =  cursor.getInt(cursor.getColumnIndexOrThrow("likeCount"));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			cursor.close();
		}
		
		int cnt = -1;		    
		ContentValues cv = new ContentValues();
		cv.put("isLike", 0);
		// The count is only lowered when above zero, so it never goes negative; at zero only
		// isLike is cleared.
		if(likeCountAuto>0) {
			cv.put("likeCount", likeCountAuto - 1);
		}
		cnt = cxt.getContentResolver().update(BookDBProvider.URI_WebArticles, cv, "userId = ? AND articleId = ? ", selectionArgs);
		return cnt;		
	}
	
	public int updateVIPArticleLikeStateAutoMinus(String userId, String recommend_id) {

		int likeCountAuto = 0;
		Cursor cursor = null;
		String[] projection = {"likeCount"};
	    String selectionArgs[] = {userId, recommend_id};
		cursor = cxt.getContentResolver().query(BookDBProvider.URI_RecommendArticle, projection, "userId = ? AND recommendId = ? ", selectionArgs, null);
		if(cursor!=null) {
			if(cursor.moveToFirst()) {
				try {
					likeCountAuto =  cursor.getInt(cursor.getColumnIndexOrThrow("likeCount"));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			cursor.close();
		}
		
		int cnt = -1;		    
		ContentValues cv = new ContentValues();
		cv.put("isLike", 0);
		// Lowering is guarded the same way, so a count of 0 stays 0 while isLike still becomes 0.
		if(likeCountAuto>0) {
			cv.put("likeCount", likeCountAuto - 1);
		}
		cnt = cxt.getContentResolver().update(BookDBProvider.URI_RecommendArticle, cv, "userId = ? AND recommendId = ? ", selectionArgs);
		return cnt;		
	}
    
    
    /**
     * Clears the collected flag and lowers the stored collect count by one; a missing row or a
     * count of 0 leaves the count unchanged, so it never drops below zero.
     */
    public int updateWebArticleCollectStateAutoMinus(String user_id, String web_article_id) {
        String[] columns = {
                "collectCount"
        };
        
        String sel = "userId = ? AND articleId = ? ";
        String[] selArgs = { user_id, web_article_id };
        
        int collectCount = 0;
        
        Cursor c = cxt.getContentResolver().query(BookDBProvider.URI_WebArticles, columns, sel,
                selArgs, null);
        if (c != null) {
            if (c.moveToFirst()) {
                int index = -1;
                try {
                    // A failure while reading the column leaves collectCount at 0, so the update
                    // then only clears the flag.
                    index = c.getInt(c.getColumnIndexOrThrow("collectCount"));
                    collectCount = index;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            c.close();
        }
        
        ContentValues values = new ContentValues();
        values.put("isCollected", 0);
        // For example, a stored count of 3 becomes 2, while a count of 0 is not written at all.
        if (collectCount > 0) {
            values.put("collectCount", collectCount - 1);
        }
        
        return cxt.getContentResolver().update(BookDBProvider.URI_WebArticles, values, sel, selArgs);
    }
    
    /**
     * Same as the web variant, but rows are matched on recommendId in the recommend-article table.
     */
    public int updateVIPArticleCollectStateAutoMinus(String user_id, String VIP_article_id) {
        String[] columns = {
                "collectCount"
        };
        
        String sel = "userId = ? AND recommendId = ? ";
        String[] selArgs = { user_id, VIP_article_id };
        
        int collectCount = 0;
        
        Cursor c = cxt.getContentResolver().query(BookDBProvider.URI_RecommendArticle, columns,
                sel, selArgs, null);
        if (c != null) {
            if (c.moveToFirst()) {
                int index = -1;
                try {
                    index = c.getInt(c
                            .getColumnIndexOrThrow("collectCount"));
                    collectCount = index;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            c.close();
        }
        
        ContentValues values = new ContentValues();
        values.put("isCollected", 0);
        if (collectCount > 0) {
            values.put("collectCount", collectCount - 1);
        }
        
        return cxt.getContentResolver().update(BookDBProvider.URI_RecommendArticle, values, sel,
                selArgs);
    }
    
    public int updateWebArticleReadState(String user_id, String web_article_id) {
        String sel = "userId = ? AND articleId = ? ";
        String[] selArgs = { user_id, web_article_id };
        
        ContentValues values = new ContentValues();
        values.put("isRead", 1);
        
        return cxt.getContentResolver().update(BookDBProvider.URI_WebArticles, values, sel, selArgs);
    }
    
    public int updateVIPArticleReadState(String user_id, String VIP_article_id) {
        String sel = "userId = ? AND recommendId = ? ";
        String[] selArgs = { user_id, VIP_article_id };
        
        ContentValues values = new ContentValues();
        values.put("isRead", 1);
        
        return cxt.getContentResolver().update(BookDBProvider.URI_RecommendArticle, values, sel,
                selArgs);
    }
    
    // 更新用户收藏字段 userId
    public int updateCollectArticlesUserId(String oldUserId, String newUserId) {
        // Moves every collect row from the old user id to the new one, for example when the
        // account changes.
        String sel = "userId = ?";
        String[] selArgs = { oldUserId };
        
        ContentValues values = new ContentValues();
        values.put("userId", newUserId);
        
        return cxt.getContentResolver()
                .update(BookDBProvider.URI_CollectArticles, values, sel, selArgs);
    }
    
    /**
     * Touches only the modified time, in whole seconds stored as text; the return value is the
     * number of rows updated.
     */
    public int updateCollectArticleLastTime(String user_id, String article_id, int type) {
        String sel = "userId = ? AND articleId = ? AND type = ? ";
        String[] selArgs = { user_id, article_id, type + "" };
        
        ContentValues values = new ContentValues();
        values.put("lastModiftedTime",
                "" + (System.currentTimeMillis() / 1000));
        
        return cxt.getContentResolver().update(BookDBProvider.URI_CollectArticles, values, sel,
                selArgs);
    }
    
    /**
     * Marking an article as read also refreshes its modified time, so it moves with recently
     * changed rows.
     */
    public int updateCollectArticleReadState(String user_id, String article_id, int type) {
        String sel = "userId = ? AND articleId = ? AND type = ? ";
        String[] selArgs = { user_id, article_id, type + "" };
        
        ContentValues values = new ContentValues();
        values.put("isRead", 1);
        values.put("lastModiftedTime",
                "" + (System.currentTimeMillis() / 1000));
        
        return cxt.getContentResolver().update(BookDBProvider.URI_CollectArticles, values, sel,
                selArgs);
    }
    
    /**
     * Returns false when no row matches or the column is absent; only a stored value of 1 counts
     * as read.
     */
    public boolean getCollectArticleReadState(String user_id, String article_id, int type) {
        String[] columns = {
                "isRead"
        };
        
        String sel = "userId = ? AND articleId = ? AND type = ? ";
        String[] selArgs = { user_id, article_id, type + "" };
        
        boolean isRead = false;
        
        Cursor c = cxt.getContentResolver().query(BookDBProvider.URI_CollectArticles, columns, sel,
                selArgs, null);
        if (c != null) {
            if (c.moveToFirst()) {
                int index = -1;
                index = c.getColumnIndex("isRead");
                // getColumnIndex returns -1 for an unknown column, so the read is skipped and
                // false is kept.
                if (index > -1) {
                    isRead = c.getInt(index) == 1 ? true : false;
                }
            }
            c.close();
        }
        
        return isRead;
    }
    
    public boolean getVIPArticleReadState(String user_id, String recommend_id) {
        String[] columns = {
                "isRead"
        };
        
        String sel = "userId = ? AND recommendId = ? ";
        String[] selArgs = { user_id, recommend_id };
        
        boolean isRead = false;
        
        Cursor c = cxt.getContentResolver().query(BookDBProvider.URI_RecommendArticle, columns,
                sel, selArgs, null);
        if (c != null) {
            if (c.moveToFirst()) {
                int index = -1;
                index = c.getColumnIndex("isRead");
                if (index > -1) {
                    isRead = c.getInt(index) == 1 ? true : false;
                }
            }
            c.close();
        }
        
        return isRead;
    }
    
    public boolean getWebArticleReadState(String user_id, String web_id) {
        String[] columns = {
                "isRead"
        };
        
        String sel = "userId = ? AND articleId = ? ";
        String[] selArgs = { user_id, web_id };
        
        boolean isRead = false;
        
        Cursor c = cxt.getContentResolver().query(BookDBProvider.URI_WebArticles, columns, sel,
                selArgs, null);
        if (c != null) {
            if (c.moveToFirst()) {
                int index = -1;
                index = c.getColumnIndex("isRead");
                if (index > -1) {
                    isRead = c.getInt(index) == 1 ? true : false;
                }
            }
            c.close();
        }
        
        return isRead;
    }
    
    public int deleteCollectArticle(String user_id, String article_id, int type) {
        String sel = "userId = ? AND articleId = ? AND type = ? ";
        String[] selArgs = { user_id, article_id, type + "" };
        
        // While draw-line records still exist for this article, the row is kept and only its
        // download fields are cleared, setting the state to -1 so that
        // deleteCollectArticleForDrawLine can remove it later.
        if (isBookDrawLineExist(user_id, article_id, type)) {
            // 仍有划线记录时只重置收藏状态，不删除
            ContentValues values = new ContentValues();
            values.put("downloadState", -1);
            values.put("isDownloaded", 0);
            values.put("downloadProgress", 0);
            values.putNull("downloadedTime");
            values.putNull("lastModiftedTime");
            
            return cxt.getContentResolver().update(BookDBProvider.URI_CollectArticles, values, sel,
                    selArgs);
            
        } else {
            // Without draw-line records the collect row is removed outright; the return value is
            // the number of rows deleted.
            return cxt.getContentResolver().delete(BookDBProvider.URI_CollectArticles, sel,
                    selArgs);
        }
        
    }
    
    /**
     * 更新文章的点赞数、阅读数和收藏数
     */
    public int updateWebArticlesCountState(String user_id, String web_id, int likeCount,
            int readCount, int collectCount) {
        
        String sel = "userId = ? AND articleId = ? ";
        String[] selArgs = { user_id, web_id };
        
        ContentValues values = new ContentValues();
        
        values.put("likeCount", likeCount);
        values.put("readCount", readCount);
        values.put("collectCount", collectCount);
        
        return cxt.getContentResolver().update(BookDBProvider.URI_WebArticles, values, sel, selArgs);
    }
    
    /**
     * 更新文章的点赞数、阅读数和收藏数
     */
    public int updateVIPArticlesCountState(String user_id, String recomemd_id, int likeCount,
            int readCount, int collectCount) {
        String sel = "userId = ? AND recommendId = ? ";
        String[] selArgs = { user_id, recomemd_id };
        
        ContentValues values = new ContentValues();
        
        values.put("likeCount", likeCount);
        values.put("readCount", readCount);
        values.put("collectCount", collectCount);
        
        return cxt.getContentResolver().update(BookDBProvider.URI_RecommendArticle, values, sel,
                selArgs);
    }
    
    // insert or update collect article
    public int insertOrUpdateCollectArticle(String user_id, String article_id,
            int article_type, int log_type /* -1 for none*/) {
        // A user collect always writes download state 4; a type other than 1 or 2 returns -1.
        if (article_type == 1 /* 普通文章 */) {
            return insertOrUpdateCollectVIPArticle(user_id, article_id, 4, log_type);
        } else if (article_type == 2 /* Web文章 */) {
            return insertOrUpdateCollectWebArticle(user_id, article_id, 4, log_type);
        } else {
            return -1;
        }
    }
    
    /**
     * Creates a collect row in state -1 for a draw line only when no row of this type exists yet,
     * and returns -1 whenever a row already exists, so an existing collect is never downgraded.
     */
    public int insertOrUpdateCollectArticleForDrawLine(String user_id, String article_id,
            int article_type, int log_type /* -1 for none*/) {
        boolean isExist = false;
        
        String[] columns = { " COUNT(*) AS count" };
        String sel = "userId = ? AND articleId = ? AND type = ? ";
        String[] selArgs = { user_id, article_id, "" + article_type };
        
        Cursor c = cxt.getContentResolver().query(BookDBProvider.URI_CollectArticles, columns, sel,
                selArgs, null);
        if (c != null) {
            if (c.moveToFirst()) {
                int index = -1;
                try {
                    index = c.getInt(c.getColumnIndexOrThrow("count"));
                    isExist = index > 0 ? true : false;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            c.close();
        }
        
        // Type 1 goes to the VIP path and type 2 to the web path; any other type returns -1
        // without touching the table.
        if (!isExist) {
            if (article_type == 1 /* 普通文章 */) {
                return insertOrUpdateCollectVIPArticle(user_id, article_id, -1, log_type);
            } else if (article_type == 2 /* Web文章 */) {
                return insertOrUpdateCollectWebArticle(user_id, article_id, -1, log_type);
            } else {
                return -1;
            }
        } else {
            return -1;
        }
    }
    
    public int deleteCollectArticleForDrawLine(String user_id, String article_id, int type) {
        // Only rows left in download state -1 are deleted, so an article that is also collected
        // normally (state 4 or 7) survives removal of its draw line.
        String sel = "userId = ? AND articleId = ? AND type = ? AND downloadState = ? ";
        String[] selArgs = { user_id, article_id, type + "", "-1" };
        
        return cxt.getContentResolver().delete(BookDBProvider.URI_CollectArticles, sel, selArgs);
    }
    
    /**
     * Looks up the existing type-1 row first, then builds the values from the source article; if
     * the source article is not found nothing is written and -1 is returned.
     */
    private int insertOrUpdateCollectVIPArticle(String user_id, String article_id,
            int download_state, int log_type) {
        int freshCount = -1;
        int old_download_state = -1;
        
        String[] columns = { "downloadState" };
        String sel = "userId = ? AND articleId = ? AND type = 1 ";
        String[] selArgs = { user_id, article_id };
        
        Cursor c = cxt.getContentResolver().query(BookDBProvider.URI_CollectArticles, columns, sel,
                selArgs, null);
        if (c != null) {
            if (c.moveToFirst()) {
                int index = -1;
                try {
                    index = c.getInt(c.getColumnIndexOrThrow("downloadState"));
                    old_download_state = index;
                    // Marks that a row exists so the code below updates instead of inserting; if
                    // reading the column throws, the row is treated as absent and an insert is
                    // tried.
                    freshCount = 1;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            c.close();
        }
        
        RecommendArticle articleFind;
        // Log type 23 takes its source data from the book article lookup; every other log type
        // uses the VIP article lookup.
        if (log_type == 23) {
            // 图书划线收藏
            articleFind = getBookArticleById(user_id, article_id);
        } else {
            articleFind = getVIPArticleById(user_id, article_id);
        }
        
        ContentValues values = null;
        if (articleFind != null) {
            values = new ContentValues();
            
            values.put("userId", user_id);
            values.put("articleId", article_id);
            values.put("type", 1);
            values.put("downloadState", download_state);
            
            values.put("isDownloaded", 0);
            values.put("downloadProgress", 0);
            // Both times are in whole seconds stored as text, e.g. 1700000000123 ms is stored as
            // "1700000000".
            values.put("downloadedTime",
                    "" + (System.currentTimeMillis() / 1000));
            values.put("lastModiftedTime",
                    "" + (System.currentTimeMillis() / 1000));
            
            values.put("pic", articleFind.picURL);
            values.put("picWidth", articleFind.picWidth);
            values.put("picHeight", articleFind.picHeight);
            values.put("title", articleFind.title);
            values.put("subTitle", articleFind.description);
            
            values.put("bookId", articleFind.bookId);
            values.put("chapter", articleFind.chapter);
            values.put("pdfBookId", articleFind.pdfBookId);
            
            values.put("sourceName", articleFind.name);
            values.put("categoryId", articleFind.categoryId);
            // isLike is written only when known, so an update leaves the stored value alone when
            // the source has none.
            if (articleFind.isLike != null)
                values.put("isLike", articleFind.isLike ? 1 : 0);
            
            // Saving a collect resets the read flag to 0 in both the insert and the update case.
            values.put("isRead", 0);
            
            // A log type of -1 means none, and then the logType column is not written.
            if (log_type > -1)
                values.put("logType", "" + log_type);
        }
        
        if (values != null) {
            if (freshCount >= 1) {
                // 更新操作
                if (log_type == 23 /* 图书划线收藏 */) {
                    // 更新文章收藏数据
                    return cxt.getContentResolver().update(BookDBProvider.URI_CollectArticles,
                            values, sel, selArgs);
                } else {
                    if (old_download_state == -1 || old_download_state == 0) {
                        // 更新文章收藏数据
                        return cxt.getContentResolver().update(BookDBProvider.URI_CollectArticles,
                                values, sel, selArgs);
                    } else {
                        // 更新操作不成功
                        return 0;
                    }
                }
                
            } else {
                // 插入操作
                Uri uri = cxt.getContentResolver().insert(BookDBProvider.URI_CollectArticles,
                        values);
                // Assumes insert returned a URI ending in a numeric id; a row id of 0 or below is
                // reported as failure with -1.
                long id = ContentUris.parseId(uri);
                if (id > 0) {
                    // 插入成功
                    return 1;
                } else {
                    // 插入失败
                    return -1;
                }
            }
        } else {
            // 更新/插入失败
            return -1;
        }
    }
    
    /**
     * Same flow as the VIP variant, but for type 2 rows built from the web article; there is no
     * log-type-23 exception here.
     */
    private int insertOrUpdateCollectWebArticle(String user_id, String article_id,
            int download_state, int log_type) {
        int freshCount = -1;
        int old_download_state = -1;
        
        String[] columns = { "downloadState" };
        String sel = "userId = ? AND articleId = ? AND type = 2 ";
        String[] selArgs = { user_id, article_id };
        
        Cursor c = cxt.getContentResolver().query(BookDBProvider.URI_CollectArticles, columns, sel,
                selArgs, null);
        if (c != null) {
            if (c.moveToFirst()) {
                int index = -1;
                try {
                    index = c.getInt(c.getColumnIndexOrThrow("downloadState"));
                    old_download_state = index;
                    freshCount = 1;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            c.close();
        }
        
        WebArticle articleFind = getWebArticleById(user_id, article_id);
        
        ContentValues values = null;
        if (articleFind != null) {
            values = new ContentValues();
            
            values.put("userId", user_id);
            values.put("articleId", article_id);
            
            values.put("isDownloaded", 0);
            values.put("downloadState", download_state);
            values.put("downloadProgress", 0);
            values.put("downloadedTime",
                    "" + (System.currentTimeMillis() / 1000));
            values.put("lastModiftedTime",
                    "" + (System.currentTimeMillis() / 1000));
            
            values.put("type", 2);
            values.put("pic", articleFind.pic);
            values.put("picWidth", articleFind.picWidth);
            values.put("picHeight", articleFind.picHeight);
            values.put("title", articleFind.title);
            values.put("subTitle", articleFind.subTitle);
            
            values.put("sourceName", articleFind.sourceName);
            values.put("link", articleFind.link);
            values.put("categoryId", articleFind.categoryId);
            if (articleFind.isLike != null)
                values.put("isLike", articleFind.isLike ? 1 : 0);
            
            values.put("isRead", 0);
            
            if (log_type > -1)
                values.put("logType", "" + log_type);
        }
        
        if (values != null) {
            if (freshCount >= 1) {
                // 更新操作
                if (old_download_state == -1 || old_download_state == 0) {
                    // 更新文章收藏数据
                    return cxt.getContentResolver().update(BookDBProvider.URI_CollectArticles,
                            values, sel, selArgs);
                } else {
                    // 更新操作不成功
                    return 0;
                }
            } else {
                // 插入操作
                Uri uri = cxt.getContentResolver().insert(BookDBProvider.URI_CollectArticles,
                        values);
                long id = ContentUris.parseId(uri);
                if (id > 0) {
                    // 插入成功
                    return 1;
                } else {
                    // 插入失败
                    return -1;
                }
            }
        } else {
            // 更新/插入失败
            return -1;
        }
    }
    
    /**
     * 获取收藏文章的个数，不包含 downloadState 为 7 的记录；查询失败时返回 -1
     */
    public int getCollectArticlesCount(String user_id) {
        int articlesCount = -1;
        
        String[] columns = { " COUNT(*) AS count" };
        String sel = "userId = ? AND downloadState <> 7 ";
        String[] selArgs = { user_id };
        
        Cursor c = cxt.getContentResolver().query(BookDBProvider.URI_CollectArticles, columns, sel,
                selArgs, null);
        
        if (c != null) {
            if (c.moveToFirst()) {
                int index = -1;
                try {
                    index = c.getInt(c.getColumnIndexOrThrow("count"));
                    articlesCount = index;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            c.close();
        }
        
        return articlesCount;
    }
    
    /**
     * 当前文章是否已被收藏（downloadState 为 7 或 4）
     */
    public boolean isCollectArticleExist(String user_id, String article_id, int type /* 2:web; 1:vip */) {
        boolean isExist = false;
        
        String[] columns = { " COUNT(*) AS count" };
        // Only states 7 and 4 count as collected; rows in state -1 that exist only for draw lines
        // do not.
        String sel = "userId = ? AND articleId = ? AND type = ? AND (downloadState = 7 OR downloadState = 4 )";
        String[] selArgs = { user_id, article_id, type + "" };
        
        Cursor c = cxt.getContentResolver().query(BookDBProvider.URI_CollectArticles, columns, sel,
                selArgs, null);
        
        if (c != null) {
            if (c.moveToFirst()) {
                int index = -1;
                try {
                    index = c.getInt(c.getColumnIndexOrThrow("count"));
                    isExist = index > 0 ? true : false;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            c.close();
        }
        
        return isExist;
    }
    
    /**
     * Get Article from book id
     */
    public CollectArticle getArticleByBookId(String user_id, String book_id, String chapter) {
        CollectArticle d = new CollectArticle();
        if (isCollectArticleByBookId(user_id, book_id, chapter, d)) {
            return d;
        } else {
            return null;
        }
    }
    
    /**
     * Returns whether any state-7 row matches; when value is non-null every matching row is copied
     * into it in turn, so the last row's fields win.
     */
    public boolean isCollectArticleByBookId(String user_id, String book_id, String chapter,
            CollectArticle value){
        String sel = "userId = ? AND bookId = ? AND chapter = ? AND downloadState = ? ";
        String[] selArgs = {
                user_id, book_id, chapter, "7"
        };
        
        // A null projection asks for all columns, so any column missing from the table is simply
        // skipped below.
        Cursor c = cxt.getContentResolver().query(BookDBProvider.URI_CollectArticles, null,
                sel, selArgs, null);
        if (c != null) {
            boolean isExist = c.getCount() > 0 ? true : false;
            
            // With a null value only the match count is used and no fields are read.
            if (value != null && c.moveToFirst()) {
                do {
                    int index = -1;
                    try {
                        index = c.getColumnIndex("userId");
                        if (index > -1)
                            value.userId = c.getString(index);
                        
                        index = c.getColumnIndex(CollectArticlesTable._id);
                        if (index > -1)
                            value._id = c.getString(index);
                        
                        index = c.getColumnIndex("articleId");
                        if (index > -1)
                            value.articleId = c.getString(index);
                        
                        index = c.getColumnIndex("type");
                        if (index > -1)
                            value.type = c.getInt(index);
                        
                        index = c.getColumnIndex("bookId");
                        if (index > -1)
                            value.bookId = c.getString(index);
                        
                        index = c.getColumnIndex("chapter");
                        if (index > -1)
                            value.chapter = c.getInt(index);
                        
                        index = c.getColumnIndex("logo");
                        if (index > -1)
                            value.LOGO = c.getString(index);
                        
                        index = c.getColumnIndex("lastModiftedTime");
                        if (index > -1)
                            value.lastModiftedTime = c.getString(index);
                        
                        index = c.getColumnIndex("downloadedTime");
                        if (index > -1)
                            value.downloadedTime = c.getString(index);
                        
                        index = c.getColumnIndex("sourceName");
                        if (index > -1)
                            value.sourceName = c.getString(index);
                        
                        index = c.getColumnIndex("link");
                        if (index > -1)
                            value.link = c.getString(index);
                        
                        index = c.getColumnIndex("title");
                        if (index > -1)
                            value.title = c.getString(index);
                        
                        index = c.getColumnIndex("subTitle");
                        if (index > -1)
                            value.subTitle = c.getString(index);
                        
                        index = c.getColumnIndex("pic");
                        if (index > -1)
                            value.pic = c.getString(index);
                        
                        index = c.getColumnIndex("picWidth");
                        if (index > -1)
                            value.picWidth = c.getInt(index);
                        
                        index = c.getColumnIndex("picHeight");
                        if (index > -1)
                            value.picHeight = c.getInt(index);
                        
                        index = c.getColumnIndex("isDownloaded");
                        if (index > -1)
                            value.isDownloaded = c.getInt(index) == 1 ? true : false;
                        
                        index = c.getColumnIndex("isLike");
                        if (index > -1)
                            value.isLike = c.getInt(index) == 1 ? true : false;
                        
                        index = c.getColumnIndex("isRead");
                        if (index > -1)
                            value.isRead = c.getInt(index) == 1 ? true : false;
                        
                        index = c.getColumnIndex("pdfBookId");
                        if (index > -1)
                            value.pdfBookId = c.getString(index);
                        
                        index = c.getColumnIndex("downloadState");
                        if (index > -1)
                            value.downloadState = c.getInt(index);
                        
                        index = c.getColumnIndex("downloadProgress");
                        if (index > -1)
                            value.downloadProgress = c.getFloat(index);
                        
                        index = c.getColumnIndex("categoryId");
                        if (index > -1)
                            value.categoryId = c.getString(index);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    
                    if (!c.moveToNext()) {
                        break;
                    }
                    
                } while (true);
            }
            
            c.close();
            return isExist;
        } else {
            return false;
        }
    }
    
    /**
     * 当前文章是否正在收藏（downloadState 为 5、2 或 4）
     * 
     * @param type
     *            1,vip;2,web
     */
    public boolean isArticleCollecting(String user_id, String article_id, int type) {
        boolean isDownloading = false;
        
        String[] columns = {
                " COUNT(*) AS count"
        };
        // States 5, 2 and 4 count as collecting; 4 also counts as collected in
        // isCollectArticleExist.
        String sel = "userId = ? AND articleId = ? AND type = ? AND (downloadState = 5 OR downloadState = 2 OR downloadState = 4 )";
        String[] selArgs = { user_id, article_id, type + "" };
        
        Cursor c = cxt.getContentResolver().query(BookDBProvider.URI_CollectArticles, columns, sel,
                selArgs, null);
        
        if (c != null) {
            if (c.moveToFirst()) {
                int index = -1;
                try {
                    index = c.getInt(c.getColumnIndexOrThrow("count"));
                    isDownloading = index > 0 ? true : false;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            c.close();
        }
        
        return isDownloading;
        
    }
	
	public boolean isArticleCollected(String userId, String articleId, int type) {
		ContentResolver rs = cxt.getContentResolver();
		
		String columns[] = null;
		String where = null;
		String whereVal[] = null;
		String orderBy = null;
		boolean isArticleCollected = false;
		
		// The alias "count" is what the result is read by below; renaming it here without changing
		// the lookup makes getColumnIndexOrThrow throw, the exception is caught, and the method
		// returns false.
		columns = new String[]{ " COUNT(*) AS count"};
		where = "userId = ? AND articleId = ? AND type = ? AND downloadState = 7 AND isDownloaded = 1 ";
		whereVal = new String[] { userId, articleId, type + "" };
		
		Cursor cursor = rs.query(BookDBProvider.URI_CollectArticles, columns, where, whereVal, orderBy);
		// With a null cursor, an empty cursor or an unreadable column, the method returns false
		// rather than failing.
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				try {
					isArticleCollected = cursor.getInt(cursor.getColumnIndexOrThrow("count")) > 0;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			cursor.close();
		}
		
		return isArticleCollected;
	}
	
	/**
	 * The cursor is returned open; the caller must close it.
	 */
	public Cursor getCollectArticlesWaittingDownload(String userId) {
		
		Cursor cursor = null;
		
		ContentResolver rs = cxt.getContentResolver();
		
		String columns[] = null;
		String where = "userId = ? AND (downloadState = 4 OR downloadState = 1) ";
		String[] whereVal = {userId};
		// LIMIT is appended to the ORDER BY text because query() takes no separate limit argument,
		// so at most one row comes back, the one with the smallest downloadedTime. The CAST
		// compares the stored string numerically, so "900" sorts before "1000".
		String orderBy = "CAST(downloadedTime AS INTEGER ) ASC LIMIT 1";
		cursor = rs.query(BookDBProvider.URI_CollectArticles, columns, where, whereVal, orderBy);
		
		return cursor;
	}
	
	public int updateCollectIsDownloaded(String userId,String articleID,int type) {
		ContentResolver rs = cxt.getContentResolver();
		
		String where = "userId = ? AND articleId = ? AND type = ? ";
		String[] whereVal = { userId,articleID,type+"" };
		
		ContentValues updValues = new ContentValues();
		// These four values are written together so a finished article has isDownloaded 1,
		// progress 100 and downloadState 7; lastModiftedTime is stored as a string of whole
		// seconds.
		updValues.put("isDownloaded", 1);
		updValues.put("downloadProgress", 100);
		updValues.put("downloadState", 7);
		updValues.put("lastModiftedTime", System.currentTimeMillis()/1000+"");
		int num = rs.update(BookDBProvider.URI_CollectArticles, updValues, where, whereVal);

		return num;
	}
	
	public int updateCollectIsWaitDownload(String user) {
		ContentResolver rs = cxt.getContentResolver();
		
		// Moves every row of this user in downloadState 2 to state 4 in one update and returns how
		// many rows changed; it touches no other state.
		String where = "userId = ? AND downloadState = 2 ";
		String[] whereVal = { user};
		
		ContentValues updValues = new ContentValues();
		updValues.put("downloadState", 4);
		int num = rs.update(BookDBProvider.URI_CollectArticles, updValues, where, whereVal);
		
		return num;
	}

	/**
	 * Each per-article update matches on userId, articleId and type together, and returns the
	 * number of rows changed, 0 when none match.
	 */
	public int updateCollectIsExtract(String userId,String articleID,int type) {
		ContentResolver rs = cxt.getContentResolver();
		
		String where = "userId = ? AND articleId = ? AND type = ? ";
		String[] whereVal = { userId,articleID,type+"" };
		
		ContentValues updValues = new ContentValues();
		updValues.put("downloadState", 1);
		int num = rs.update(BookDBProvider.URI_CollectArticles, updValues, where, whereVal);
		
		return num;
	}
	
	public int updateCollectDownloading(String userId,String articleID,int type) {
		ContentResolver rs = cxt.getContentResolver();
		
		String where = "userId = ? AND articleId = ? AND type = ? ";
		String[] whereVal = { userId,articleID,type+"" };
		ContentValues updValues = new ContentValues();
		updValues.put("downloadState", 2);
		int num = rs.update(BookDBProvider.URI_CollectArticles, updValues, where, whereVal);
		
		return num;
	}
	
	/**
	 * percent is written as given; nothing here clamps it to 0..100. Completion sets it to 100
	 * through updateCollectIsDownloaded.
	 */
	public int updateCollectDownloadrogress (String userId,String articleID,int type,int percent) {
		ContentResolver rs = cxt.getContentResolver();
		
		String where = "userId = ? AND articleId = ? AND type = ? ";
		String[] whereVal = { userId,articleID,type+"" };
		ContentValues updValues = new ContentValues();
		updValues.put("downloadProgress", percent);
		int num = rs.update(BookDBProvider.URI_CollectArticles, updValues, where, whereVal);
		
		return num;
	}
	
	/**
	 * Sets downloadState 5, the only state that updateCollectIsDownloadStateWait will move back to
	 * 4.
	 */
	public int updateCollectIsDownloadStatePause(String userId,String articleID,int type) {
		ContentResolver rs = cxt.getContentResolver();
		
		String where = "userId = ? AND articleId = ? AND type = ? ";
		String[] whereVal = { userId,articleID,type+""};
		
		ContentValues updValues = new ContentValues();
		updValues.put("downloadState", 5);
		int num = rs.update(BookDBProvider.URI_CollectArticles, updValues, where, whereVal);
		
		return num;
	}
	
	public int updateCollectIsDownloadStateWait(String userId,String articleID,int type) {
		ContentResolver rs = cxt.getContentResolver();
		
		// Unlike the other per-article updates, this one matches only rows in downloadState 5, so
		// it moves an article from 5 to 4 and leaves any other state untouched, returning 0 in
		// that case.
		String where = "userId = ? AND articleId = ? AND downloadState= 5 AND type = ? ";
		String[] whereVal = { userId,articleID ,type+""};
		
		ContentValues updValues = new ContentValues();
		updValues.put("downloadState", 4);
		int num = rs.update(BookDBProvider.URI_CollectArticles, updValues, where, whereVal);
		
		return num;
	}
	
	
	// ----------------DB--CollectArticle------------------
	
	public List<CollectArticle> getCollectArticles(String user) {
		ContentResolver rs = cxt.getContentResolver();
		
		Cursor cursor = null;
		
		String columns[] = null;
		String where = null;
		String[] whereVal = {user};
		String orderBy = null;
		
		// No selection string is passed; the provider behind this URI is given only the arguments,
		// so their number and order here must match what it expects.
		cursor = rs.query(BookMutliCmdProvider.URI_GetCollectArticles, columns, where, whereVal, orderBy);
		
		return executeCollectArticles(cursor);
	}
	
	public List<WebArticle> getWebArticles(String user) {
		ContentResolver rs = cxt.getContentResolver();
		
		Cursor cursor = null;
		
		String columns[] = null;
		String where = null;
		String[] whereVal = {user};
		String orderBy = null;
		
		cursor = rs.query(BookMutliCmdProvider.URI_GetWebArticles, columns, where, whereVal, orderBy);
		
		return executeWebArticles(cursor);
	}
	
	public List<RecommendArticle> getVIPArticles(String user) {
		ContentResolver rs = cxt.getContentResolver();
		
		Cursor cursor = null;
		
		String columns[] = null;
		String where = null;
		String[] whereVal = {user};
		String orderBy = null;
		
		cursor = rs.query(BookMutliCmdProvider.URI_GetVIPArticles, columns, where, whereVal, orderBy);
		
		return executeVIPArticles(cursor);
	}
	

	
	public CollectArticle getCollectArticleById(String user, String articleID, int type) {
		ContentResolver rs = cxt.getContentResolver();
		
		Cursor cursor = null;
		
		String columns[] = null;
		String where = null;
		String[] whereVal = { user, articleID, type+""};
		String orderBy = null;
		
		// Same URI as getCollectArticles, with three arguments instead of one; the provider must
		// tell the cases apart by argument count.
		cursor = rs.query(BookMutliCmdProvider.URI_GetCollectArticles, columns, where, whereVal, orderBy);
		
		// Only the first row is returned; null when nothing matched or every row failed to map.
		List<CollectArticle> list = executeCollectArticles(cursor);
		if (list.size() > 0) {
			return list.get(0);
		} else {
			return null;
		}
	}
	
	public WebArticle getWebArticleById(String user, String articleID) {
		ContentResolver rs = cxt.getContentResolver();
		
		Cursor cursor = null;
		
		String columns[] = null;
		String where = null;
		String[] whereVal = { user, articleID};
		String orderBy = null;
		
		cursor = rs.query(BookMutliCmdProvider.URI_GetWebArticles, columns, where, whereVal, orderBy);
		
		List<WebArticle> list = executeWebArticles(cursor);
		if (list.size() > 0) {
			return list.get(0);
		} else {
			return null;
		}
	}
	
	public RecommendArticle getVIPArticleById(String user, String recommendId) {
		ContentResolver rs = cxt.getContentResolver();
		
		Cursor cursor = null;
		
		String columns[] = null;
		String where = null;
		String[] whereVal = { user, recommendId};
		String orderBy = null;
		
		cursor = rs.query(BookMutliCmdProvider.URI_GetVIPArticles, columns, where, whereVal, orderBy);
		
		List<RecommendArticle> list = executeVIPArticles(cursor);
		if (list.size() > 0) {
			return list.get(0);
		} else {
			return null;
		}
	}
	
	public RecommendArticle getBookArticleById(String user, String articleID) {
		ContentResolver rs = cxt.getContentResolver();
		
		Cursor cursor = null;
		
		String columns[] = null;
		String where = null;
		String[] whereVal = { user, articleID};
		String orderBy = null;
		
		cursor = rs.query(BookMutliCmdProvider.URI_GetBookArticles, columns, where, whereVal, orderBy);
		
		// Book articles are mapped with the same row reader as VIP articles, so both results share
		// the RecommendArticle columns.
		List<RecommendArticle> list = executeVIPArticles(cursor);
		if (list.size() > 0) {
			return list.get(0);
		} else {
			return null;
		}
	}
	
	public boolean isExistVIPArticleById(String user, String recommendId) {
		ContentResolver rs = cxt.getContentResolver();
		
		Cursor cursor = null;
		
		String columns[] = { "recommendId"};
		String where = "userId = ? AND recommendId = ? ";
		String[] whereVal = { user, recommendId};
		String orderBy = null;
		
		cursor = rs.query(BookDBProvider.URI_RecommendArticle, columns, where, whereVal, orderBy);
		
		
		// Only the row count is used, so the single selected column is enough; a null cursor is
		// reported as not existing.
		if (cursor != null) {
			boolean isExist = cursor.getCount() > 0;
			cursor.close();
			return isExist;
		} else {
			return false;
		}
	}
	
	/**
	 * Builds one object per row and always closes the cursor. Columns missing from the cursor are
	 * skipped and leave the field at its default, so the same reader serves queries with different
	 * column sets. A row whose read throws is printed and dropped, and the rest are still read.
	 */
	private List<CollectArticle> executeCollectArticles(Cursor cursor) {
		
		List<CollectArticle> list = new ArrayList<CollectArticle>();
		
		if (cursor != null) {
			
			if (cursor.moveToFirst()) {
				
				do {
					try {
						CollectArticle collectArticle = new CollectArticle();
						
						 int userId = cursor.getColumnIndex("userId");
				        if (userId > -1) collectArticle.userId = cursor.getString(userId);
				        
				        int _id = cursor.getColumnIndex(CollectArticlesTable._id);
				        if (_id > -1) collectArticle._id = cursor.getString(_id);

				        int articleId = cursor.getColumnIndex("articleId");
				        if (articleId > -1) collectArticle.articleId = cursor.getString(articleId);

				        int type= cursor.getColumnIndex("type");
				        if (type > -1) collectArticle.type = cursor.getInt(type);
				        
				        int bookId= cursor.getColumnIndex("bookId");
				        if (bookId > -1) collectArticle.bookId = cursor.getString(bookId);

				        int chapter= cursor.getColumnIndex("chapter");
				        if (chapter > -1) collectArticle.chapter = cursor.getInt(chapter);

				        int logo = cursor.getColumnIndex("logo");
				        if (logo > -1) collectArticle.LOGO = cursor.getString(logo);

				        int lastModiftedTime = cursor.getColumnIndex("lastModiftedTime");
				        if (lastModiftedTime > -1) collectArticle.lastModiftedTime = cursor.getString(lastModiftedTime);

				        int downloadedTime = cursor.getColumnIndex("downloadedTime");
				        if (downloadedTime > -1) collectArticle.downloadedTime = cursor.getString(downloadedTime);

				        int sourceName = cursor.getColumnIndex("sourceName");
				        if (sourceName > -1) collectArticle.sourceName = cursor.getString(sourceName);
				        
				        int link = cursor.getColumnIndex("link");
				        if (link > -1) collectArticle.link = cursor.getString(link);

				        int title = cursor.getColumnIndex("title");
				        if (title > -1) collectArticle.title = cursor.getString(title);

				        int subTitle = cursor.getColumnIndex("subTitle");
				        if (subTitle > -1) collectArticle.subTitle = cursor.getString(subTitle);

				        int pic = cursor.getColumnIndex("pic");
				        if (pic > -1) collectArticle.pic = cursor.getString(pic);

				        int picWidth = cursor.getColumnIndex("picWidth");
				        if (picWidth > -1) collectArticle.picWidth = cursor.getInt(picWidth);

				        int picHeight = cursor.getColumnIndex("picHeight");
				        if (picHeight > -1) collectArticle.picHeight = cursor.getInt(picHeight);
				        
				        int isDownloaded = cursor.getColumnIndex("isDownloaded");
				        // Only the integer 1 reads as true; 0, null and any other value read as
				        // false.
				        if (isDownloaded > -1) collectArticle.isDownloaded = cursor.getInt(isDownloaded) == 1;

				        int isLike = cursor.getColumnIndex("isLike");
				        if (isLike > -1) collectArticle.isLike = cursor.getInt(isLike) == 1;
				        
				        int isRead = cursor.getColumnIndex("isRead");
				        if (isRead > -1) collectArticle.isRead = cursor.getInt(isRead) == 1;
				        
				        int pdfBookId = cursor.getColumnIndex("pdfBookId");
				        if (pdfBookId > -1) collectArticle.pdfBookId = cursor.getString(pdfBookId);
				        

				        int downloadState= cursor.getColumnIndex("downloadState");
				        if (downloadState > -1) collectArticle.downloadState = cursor.getInt(downloadState);

				        int downloadProgress= cursor.getColumnIndex("downloadProgress");
				        // Progress is read as a float although the update methods store whole
				        // numbers.
				        if (downloadProgress > -1) collectArticle.downloadProgress = cursor.getFloat(downloadProgress);
				        
				        int categoryId= cursor.getColumnIndex("categoryId");
				        if (categoryId > -1) collectArticle.categoryId = cursor.getString(categoryId);
						
						list.add(collectArticle);
						
					} catch (Exception e) {
						e.printStackTrace();
					}
				} while(cursor.moveToNext());
			
			}
			
			cursor.close();
		}
		
		return list;
	}
	
	/**
	 * Same mapping rules as executeCollectArticles: absent columns are skipped, a failing row is
	 * dropped, and the cursor is always closed.
	 */
	private List<RecommendArticle> executeVIPArticles(Cursor cursor) {
		
		List<RecommendArticle> list = new ArrayList<RecommendArticle>();
		
		if (cursor != null) {
			
			if (cursor.moveToFirst()) {
				
				do {
					try {
						RecommendArticle article = new RecommendArticle();
						
						 int userId = cursor.getColumnIndex("userId");
				        if (userId > -1) article.userId = cursor.getString(userId);
				        
				       
				        int recommendId= cursor.getColumnIndex("recommendId");
				        if (recommendId > -1) article.recommendId = cursor.getString(recommendId);

				        int bookId= cursor.getColumnIndex("bookId");
				        if (bookId > -1) article.bookId = cursor.getString(bookId);
				        
				        int chapter= cursor.getColumnIndex("chapter");
				        // Here chapter is read as a string, while executeCollectArticles reads the
				        // same column name as an int.
				        if (chapter > -1) article.chapter = cursor.getString(chapter);

				        int name= cursor.getColumnIndex("name");
				        if (name > -1) article.name = cursor.getString(name);

				        int title= cursor.getColumnIndex("title");
				        if (title > -1) article.title = cursor.getString(title);

				        int picURL= cursor.getColumnIndex("picURL");
				        if (picURL > -1) article.picURL = cursor.getString(picURL);

				        int picWidth= cursor.getColumnIndex("picWidth");
				        if (picWidth > -1) article.picWidth = cursor.getInt(picWidth);

				        int picHeight= cursor.getColumnIndex("picHeight");
				        if (picHeight > -1) article.picHeight = cursor.getInt(picHeight);
				        

				        int likeCount= cursor.getColumnIndex("likeCount");
				        if (likeCount > -1) article.likeCount = cursor.getInt(likeCount);

				        int readCount= cursor.getColumnIndex("readCount");
				        if (readCount > -1) article.readCount = cursor.getInt(readCount);

				        int collectCount= cursor.getColumnIndex("collectCount");
				        if (collectCount > -1) article.collectCount = cursor.getInt(collectCount);
				        
				        int isLike = cursor.getColumnIndex("isLike");
				        if (isLike > -1) article.isLike = cursor.getInt(isLike) == 1;
				        
				        int isRead = cursor.getColumnIndex("isRead");
				        if (isRead > -1) article.isRead = cursor.getInt(isRead) == 1;
				        
				        int isCollected = cursor.getColumnIndex("isCollected");
				        if (isCollected > -1) article.isCollected = cursor.getInt(isCollected) == 1;
				        
				        int summary= cursor.getColumnIndex("summary");
				        if (summary > -1) article.summary = cursor.getString(summary);
				        
				        int priority= cursor.getColumnIndex("priority");
				        if (priority > -1) article.priority = cursor.getString(priority);
				        
				        int pdfBookId = cursor.getColumnIndex("pdfBookId");
				        if (pdfBookId > -1) article.pdfBookId = cursor.getString(pdfBookId);
				        
				        int categoryId = cursor.getColumnIndex("categoryId");
				        if (categoryId > -1) article.categoryId = cursor.getString(categoryId);
				        
				        int downloadState = cursor.getColumnIndex("downloadState");
				        if (downloadState > -1) article.downloadState = cursor.getInt(downloadState);
				        
				        int downloadProgress = cursor.getColumnIndex("downloadProgress");
				        if (downloadProgress > -1) article.downloadProgress = cursor.getFloat(downloadProgress);
						
						list.add(article);
						
					} catch (Exception e) {
						e.printStackTrace();
					}
				} while(cursor.moveToNext());
			
			}
			
			cursor.close();
		}
		
		return list;
	}
	
	/**
	 * Same mapping rules as the other row readers; an empty or null cursor yields an empty list,
	 * never null.
	 */
	private List<WebArticle> executeWebArticles(Cursor cursor) {
		
		List<WebArticle> list = new ArrayList<WebArticle>();
		
		if (cursor != null) {
			
			if (cursor.moveToFirst()) {
				
				do {
					try {
						WebArticle article = new WebArticle();
						
						 int userId = cursor.getColumnIndex("userId");
					     if (userId > -1) article.userId = cursor.getString(userId);
	
				        int articleId = cursor.getColumnIndex("articleId");
				        if (articleId > -1) article.articleId = cursor.getString(articleId);
	
				        int title = cursor.getColumnIndex("title");
				        if (title > -1) article.title = cursor.getString(title);
	
				        int subTitle= cursor.getColumnIndex("subTitle");
				        if (subTitle > -1) article.subTitle = cursor.getString(subTitle);
	
				        int pic = cursor.getColumnIndex("pic");
				        if (pic > -1) article.pic = cursor.getString(pic);
				        
				        int picWidth = cursor.getColumnIndex("picWidth");
				        if (picWidth > -1) article.picWidth = cursor.getInt(picWidth);
				        
				        int picHeight = cursor.getColumnIndex("picHeight");
				        if (picHeight > -1) article.picHeight = cursor.getInt(picHeight);
	
				        int likeCount= cursor.getColumnIndex("likeCount");
				        if (likeCount > -1) article.likeCount = cursor.getInt(likeCount);
	
				        int readCount= cursor.getColumnIndex("readCount");
				        if (readCount > -1) article.readCount = cursor.getInt(readCount);
	
				        int collectCount= cursor.getColumnIndex("collectCount");
				        if (collectCount > -1) article.collectCount = cursor.getInt(collectCount);

				        int isLike = cursor.getColumnIndex("isLike");
				        if (isLike > -1) article.isLike = cursor.getInt(isLike) == 1;
				        
				        int isRead = cursor.getColumnIndex("isRead");
				        if (isRead > -1) article.isRead = cursor.getInt(isRead) == 1;
				        
				        int isCollected = cursor.getColumnIndex("isCollected");
				        if (isCollected > -1) article.isCollected = cursor.getInt(isCollected) == 1;
				        
				        int sourceName = cursor.getColumnIndex("sourceName");
				        if (sourceName > -1) article.sourceName = cursor.getString(sourceName);
	
				        int link = cursor.getColumnIndex("link");
				        if (link > -1) article.link = cursor.getString(link);
	
				        int lastModiftedTime = cursor.getColumnIndex("lastModiftedTime");
				        if (lastModiftedTime > -1) article.lastModiftedTime = cursor.getString(lastModiftedTime);
				        
				        int priority= cursor.getColumnIndex("priority");
				        if (priority > -1) article.priority = cursor.getString(priority);
				        
				        int categoryId = cursor.getColumnIndex("categoryId");
				        if (categoryId > -1) article.categoryId = cursor.getString(categoryId);
				        
				        int downloadState = cursor.getColumnIndex("downloadState");
				        if (downloadState > -1) article.downloadState = cursor.getInt(downloadState);
				        
				        int downloadProgress = cursor.getColumnIndex("downloadProgress");
				        if (downloadProgress > -1) article.downloadProgress = cursor.getFloat(downloadProgress);
						
						list.add(article);
						
					} catch (Exception e) {
						e.printStackTrace();
					}
				} while(cursor.moveToNext());
			
			}
			
			cursor.close();
		}
		
		return list;
	}
	
	
	
	
	
	
	/**
	 * Offsets are compared as bound strings, so callers must format them the same way they were
	 * stored; the returned cursor must be closed by the caller.
	 */
	public Cursor getArticleDrawLineByObj(String userId, String articleId, int type,
			String startOffset,String endOffset) {
		
		ContentResolver rs = cxt.getContentResolver();

		String columns[] = null;
		String where = "userId = ? " + " AND articleId = ? " +" AND type = ? "+ "AND startOffset = ? " + "AND endOffset = ?";
		String[] whereVal = { userId, articleId, type+"",startOffset,endOffset};
		String orderBy = null;
		
		return rs.query(BookDBProvider.URI_BookDrawLine, columns, where, whereVal, orderBy);
	}
	
	/**
	 * Returns every draw line for the article, unordered; the caller closes the cursor.
	 */
	public Cursor getBookDrawLineByArticleId(String userId,String articleId,int type) {
		ContentResolver rs = cxt.getContentResolver();
		
		String columns[] = null;
		String where = "userId = ? " + " AND articleId = ? " +" AND type = ? ";
		String[] whereVal = { userId, articleId,type+""};
		String orderBy = null;
		return rs.query(BookDBProvider.URI_BookDrawLine, columns, where, whereVal, orderBy);
	}
	
	public int insertOrUpdateArticleDrawLine(String userId, String articleId, int type,  BookDrawLine bookDrawLine) {
		
		// The caller's articleId and type overwrite those fields on bookDrawLine, so the saved row
		// always carries the same keys used for the lookup.
		bookDrawLine.articleId=articleId;
		bookDrawLine.type=type;
		
		// The lookup matches on userId, articleId, type and both offsets, so a line with the same
		// range is treated as the same record; on a match its stored note and row id are copied
		// onto bookDrawLine before deciding whether to update or insert.
		Cursor cursor = getInst().getArticleDrawLineByObj(userId, articleId, type,
				String.valueOf(bookDrawLine.getStartOffset()),String.valueOf(bookDrawLine.getEndOffset()));
		if(cursor!=null){
			if(cursor.getCount()>0){
				cursor.moveToFirst();
				try {
					// getColumnIndexOrThrow throws IllegalArgumentException when a column is
					// absent; that case is caught and printed, leaving note and id as they were,
					// which can send an existing range down the insert path.
					bookDrawLine.setNote(cursor.getString(cursor.getColumnIndexOrThrow("note")));
					bookDrawLine.set_id(cursor.getLong(cursor.getColumnIndexOrThrow(BookDrawLineTable._id)));
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				}
			}
			cursor.close();
			
		}
		
		
		// A positive id, taken from the lookup above or already on the object, selects the update
		// path; otherwise the line is inserted. Only new rows get lastModifiedTime, stamped in
		// whole seconds since the epoch, so 1700000000123 ms is stored as "1700000000".
		if(bookDrawLine.get_id()>0){
			return updateDrawLineNoteByObj(bookDrawLine);
		}else{
			bookDrawLine.lastModifiedTime=String.valueOf(System.currentTimeMillis()/1000);
			return insertBookDrawLine(bookDrawLine);
		}
	}
	
	/**
	 * Matches by row id alone and changes only the note; returns 0 when the id is not found.
	 */
	public int updateArticleDrawLineNote(String id, String note) {
		ContentResolver rs = cxt.getContentResolver();

		String where = BookDrawLineTable._id + " = ? ";
		String[] whereVal = {id};
		ContentValues values = new ContentValues();
		values.put("note", note);
		int num = rs.update(BookDBProvider.URI_BookDrawLine, values, where, whereVal);
		return num;
	}

    /**
     * Deletes only the line that matches all five fields exactly; the return value is the number
     * of rows removed, 0 if none matched.
     */
    public int deleteArticleDrawLine(String userId, String articleId, BookDrawLine drawLine) {
        String where = "userId = ?  AND articleId = ?  AND type = ? AND startOffset = ? AND endOffset = ?";
        String[] selectionArgs = {userId, articleId, drawLine.type + "",
                String.valueOf(drawLine.getStartOffset()), String.valueOf(drawLine.getEndOffset())};
        return cxt.getContentResolver().delete(BookDBProvider.URI_BookDrawLine, where, selectionArgs);
    }

    /**
     * Returns false when the query returns null, returns no row, or the count column is missing.
     */
    public boolean isBookDrawLineExist(String userId, String articleId, int type) {
        boolean isSuccess = false;
        String[] projections = { " COUNT(*) AS count" };
        String where = "userId = ?  AND articleId = ?  AND type = ? ";
        String[] selectionArgs = {userId, articleId, type + ""};

        Cursor c = cxt.getContentResolver().query(BookDBProvider.URI_BookDrawLine,
                projections, where, selectionArgs, null);
        if (c != null) {
            if (c.moveToFirst()) {
                try {
                    int count = c.getInt(c.getColumnIndexOrThrow("count"));
                    isSuccess = (count > 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            c.close();
        }
        return isSuccess;
    }

    public Cursor getArticleSetting(String userId) {
        //type:1電子書 , 2網路文章
        Cursor c;
        String where = "userId = ? AND ( type = 1 OR type = 2 ) ";
        String[] selectionArgs = {userId};
        c = cxt.getContentResolver().query(BookDBProvider.URI_BookSetting, null, where, selectionArgs, null);
        return c;
    }

    /**
     * Stores one reading-settings row per user shared by types 1 and 2. Whether a row exists is
     * checked across both types, and an update rewrites every matching row, including the type
     * column. The method returns 1 or -1 for an insert, or the update row count.
     */
    public int insertOrUpdateArticleSetting(String userId, BookSetting tempBookSetting, int type) {
        int result;
        //type:1電子書 , 2 網路文章
        boolean isExist = false;

        String[] projections = { " COUNT(*) AS count" };
        String where = "userId = ? AND ( type = 1 OR type = 2 ) ";
        String[] selectionArgs = {userId};

        Cursor c = cxt.getContentResolver().query(BookDBProvider.URI_BookSetting,
                projections, where, selectionArgs, null);
        if(c != null){
            if(c.moveToFirst()){
                try {
                    int count = c.getInt(c.getColumnIndexOrThrow("count"));
                    isExist = (count > 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            c.close();
        }
        ContentValues values = new ContentValues();
        values.put("userId", userId);
        values.put("backgroundColor", tempBookSetting.getBackgroundColor());
        values.put("fontColor", tempBookSetting.getFontColor());
        values.put("fontSize", tempBookSetting.getFontSize());
        values.put("isVertical", tempBookSetting.isVertical());
        values.put("isBLVertical", tempBookSetting.isBLVertical());
        values.put("keeppdfscale", tempBookSetting.getKeepPdfScale());
        values.put("lineHeight", tempBookSetting.getLineHeight());
        values.put("margin", tempBookSetting.getMargin());
        values.put("fontLevel", tempBookSetting.getFontLevel());
        values.put("blFontLevel", tempBookSetting.getBlFontLevel());
        values.put("type", type);
        // If the count query returns no cursor or fails, isExist stays false and a new row is
        // inserted.
        if (!isExist) {
            Uri uri = cxt.getContentResolver().insert(BookDBProvider.URI_BookSetting, values);
            // parseId throws when the returned Uri has no numeric last segment.
            long id = ContentUris.parseId(uri);
            result = (id > 0) ? 1 : -1;
        } else {
            result = cxt.getContentResolver().update(BookDBProvider.URI_BookSetting, values, where, selectionArgs);
        }
        return result;
    }

    /**
     * Goes through a bulkInsert URI for insert-or-update with a single row.
     */
    public int insertOrUpdateCategory(String categoryId, String categoryName, int categoryType){
        //categoryType    0: 電子書    1： 報紙   2：匯入電子書  3：網站內容  4：作者VIP文章
        int res;
        ContentValues values[] = new ContentValues[1];
        ContentValues value = new ContentValues();
        value.put("categoryId", categoryId);
        value.put("categoryName", categoryName);
        value.put("categoryType", categoryType);
        values[0] = value;
        Uri Insert_URI_Categories = CloudUpdateProvider.URI_InsertOrUpdate_Categories;
        res = cxt.getContentResolver().bulkInsert(Insert_URI_Categories, values);
        return res;
    }
    /**
     * Category type 3 is web content.
     */
    public int deleteWebArticleCategories(){
        int id;
        String selection = "categoryType = ? ";
        String[] selectionArgs = {"3"};
        id = cxt.getContentResolver().delete(BookDBProvider.URI_Categories, selection, selectionArgs);
        return id;
    }
    /**
     * Category type 4 is VIP author articles.
     */
    public int deleteVIPArticleCategories(){
        int id;
        String selection = "categoryType = ? ";
        String[] selectionArgs = {"4"};
        id = cxt.getContentResolver().delete(BookDBProvider.URI_Categories, selection, selectionArgs);
        return id;
    }

    /**
     * Moves a guest import to userId. Rows in CloudBookList and CloudOrderDetail that match userId
     * "guest" and this bookId are rewritten with the new owner and CBLId. BookDownloaded and
     * BookDetail are not touched here.
     */
    public void transferGuestImportBookInfo(String userId, String bookId){
        String cbdlId = userId + "_" + bookId;
        String selection = "userId = ? AND bookId = ? ";
        String[] selectionArgs = {"guest", bookId};

        ContentValues values_CloudBookList = new ContentValues();
        values_CloudBookList.put("userId", userId);
        values_CloudBookList.put("bookId", bookId);
        values_CloudBookList.put("CBLId", cbdlId);
        cxt.getContentResolver().update(BookDBProvider.URI_CloudBookList, values_CloudBookList, selection, selectionArgs);

        ContentValues values_CloudOrderDetail = new ContentValues();
        values_CloudOrderDetail.put("userId", userId);
        values_CloudOrderDetail.put("bookId", bookId);
        values_CloudOrderDetail.put("CBLId", cbdlId);
        cxt.getContentResolver().update(BookDBProvider.URI_CloudOrderDetail, values_CloudOrderDetail, selection, selectionArgs);
    }

    public int updateCloudBookListUserId(String oldUserId, String newUserId){
        /** 將CloudBookList資料表 guest 轉為會員userId*/
        String selection = "userId = '" + oldUserId + "'";
        String[] selectionArgs = {oldUserId};
        ContentValues values = new ContentValues();
        values.put("userId", newUserId);
        return cxt.getContentResolver().update(CloudUpdateProvider.URI_UpdateCloudBookListUserId, values, selection, selectionArgs);
    }

    /**
     * Replaces any existing record of an imported book for this user. The category row "000000" is
     * ensured first. The old rows are removed from CloudBookList, CloudOrderDetail, BookDownloaded
     * and BookDetail. Fresh rows are then inserted into all four tables. The delete step has to
     * come before the inserts so repeated imports of the same bookId do not leave duplicate rows.
     */
    public void insertBaseDBInfo(String userId, String bookId, String bookName,
                                 int format, long fileSize) {
        insertOrUpdateCategory("000000", "匯入書籍", 2);

        /********* delete orignal record ***************/
        String userIdCol = "userId";
        String bookIdCol = "bookId";
        String selection = userIdCol + " = ? AND " + bookIdCol + " = ? ";
        String[] selectionArgs = {userId,bookId};

        cxt.getContentResolver().delete(BookDBProvider.URI_CloudBookList, selection, selectionArgs);
        cxt.getContentResolver().delete(BookDBProvider.URI_CloudOrderDetail, selection, selectionArgs);
        cxt.getContentResolver().delete(BookDBProvider.URI_BookDownloaded, selection, selectionArgs);
        //移除部不存在BookDownloaded 該筆bookId的資料
        String bookSelection =  bookIdCol + " = ? ";
        String[] bookSelectionArgs = {bookId};
        // BookDetail is keyed by bookId alone, so this removes the detail row for every user who
        // has this bookId.
        cxt.getContentResolver().delete(BookDBProvider.URI_BookDetail, bookSelection, bookSelectionArgs);


        ContentValues values_BookDetail, values_CloudBookList, values_CloudOrderDetail, values_BookDownloaded;

        String categoryId = "000000";
        // Composite key of the form userId_bookId; for example "u1" and "b9" give "u1_b9". The
        // same key is used as CBLId and BDId.
        String BDId = userId + "_" + bookId;


        /********** insert new record **************/
        //BookDetail
        values_BookDetail = new ContentValues();
        values_BookDetail.put("bookId", bookId);
        values_BookDetail.put("bookName", bookName);
        values_BookDetail.put("categoryId", categoryId);
        values_BookDetail.put("format", format);
        values_BookDetail.put("fileSize", fileSize);
        values_BookDetail.put("description", "匯入書籍");
        cxt.getContentResolver().insert(BookDBProvider.URI_BookDetail, values_BookDetail);

        //CloudBookList
        values_CloudBookList = new ContentValues();
        values_CloudBookList.put("userId", userId);
        values_CloudBookList.put("bookId", bookId);
        values_CloudBookList.put("CBLId", BDId);
        values_CloudBookList.put("bookIsTrial", 0);
        cxt.getContentResolver().insert(BookDBProvider.URI_CloudBookList, values_CloudBookList);

        //CloudOrderDetail
        values_CloudOrderDetail = new ContentValues();
        values_CloudOrderDetail.put("userId", userId);
        values_CloudOrderDetail.put("bookId", bookId);
        values_CloudOrderDetail.put("CBLId", BDId);
        values_CloudOrderDetail.put("available", 1);
        values_CloudOrderDetail.put("orderType", 2);// 0:一般訂單  1:贈送訂單  2:書庫訂單
        cxt.getContentResolver().insert(BookDBProvider.URI_CloudOrderDetail, values_CloudOrderDetail);

        //BookDownloaded
        values_BookDownloaded = new ContentValues();
        values_BookDownloaded.put("userId", userId);
        values_BookDownloaded.put("bookId", bookId);
        values_BookDownloaded.put("categoryId", categoryId);
        values_BookDownloaded.put("BDId", BDId);
        values_BookDownloaded.put("isBookReady", 1);
        values_BookDownloaded.put("isDownloaded", 1);
        values_BookDownloaded.put("downloadProgress", 0);
        // Both timestamps are stored in whole seconds since the epoch.
        values_BookDownloaded.put("downloadTime", System.currentTimeMillis()/1000);
        values_BookDownloaded.put("downloadState", 1);
        values_BookDownloaded.put("available", 1);

        values_BookDownloaded.put("bookIsTrial", 0);
        values_BookDownloaded.put("format", format);
        values_BookDownloaded.put("fileSize", fileSize);
        values_BookDownloaded.put("orderType", 2);// 0:一般訂單  1:贈送訂單  2:書庫訂單
        values_BookDownloaded.put("downloadType", 1);// 0 線上下載 1 USB
        values_BookDownloaded.put("lastModifiedTime", System.currentTimeMillis() / 1000);
        // An empty password is stored explicitly, so getBookDownloadedPassword returns "" for a
        // freshly imported book.
        values_BookDownloaded.put("password", "");
        cxt.getContentResolver().insert(BookDBProvider.URI_BookDownloaded, values_BookDownloaded);
    }

    public void updateBookDetailCoverURL(String bookId, String coverURL) {
        String bookIdCol = "bookId";
        String selection = bookIdCol + " = ? ";
        String[] selectionArgs = {bookId};

        ContentValues values_BookDetail = new ContentValues();
        values_BookDetail.put("bookCoverGiantURL", coverURL);
        values_BookDetail.put("bookCoverHugeURL", coverURL);
        values_BookDetail.put("bookCoverLargeURL", coverURL);
        values_BookDetail.put("bookCoverURL", coverURL);
        cxt.getContentResolver().update(BookDBProvider.URI_BookDetail, values_BookDetail, selection, selectionArgs);
    }

    public void updateBookDetailBookNameAndAuthor(String bookId, String bookName, String author) {
        String bookIdCol = "bookId";
        String selection = bookIdCol + " = ? ";
        String[] selectionArgs = {bookId};

        ContentValues values_BookDetail = new ContentValues();
        values_BookDetail.put("bookName", bookName);
        values_BookDetail.put("bookAuthor", author);
        cxt.getContentResolver().update(BookDBProvider.URI_BookDetail, values_BookDetail, selection, selectionArgs);
    }

    public void updateBookDownloadedPassword(String userId, String bookId, String password){
        String userIdCol = "userId";
        String bookIdCol = "bookId";
        String selection = userIdCol + " = ? AND " + bookIdCol + " = ?  ";
        String[] selectionArgs = {userId, bookId};
        ContentValues values = new ContentValues();
        values.put("password", password);
        cxt.getContentResolver().update(BookDBProvider.URI_BookDownloaded, values, selection, selectionArgs);
    }

    /**
     * Returns "" when no row matches, the column is absent, or the stored value is null.
     */
    public String getBookDownloadedPassword(String userId, String bookId){
        String pwd = "";
        String userIdCol = "userId";
        String bookIdCol = "bookId";
        String passwordCol = "password";
        String[] projection = { passwordCol };
        String selection = userIdCol + " = ? AND " + bookIdCol + " = ?  ";
        String[] selectionArgs = {userId, bookId};
        Cursor bookDownloaded = cxt.getContentResolver().query(BookDBProvider.URI_BookDownloaded,
                projection,
                selection,
                selectionArgs,
                null);
        if (bookDownloaded != null) {
            if (bookDownloaded.moveToFirst()) {
                int pwdIdx = bookDownloaded.getColumnIndex(passwordCol);
                pwd = (pwdIdx > -1 && !bookDownloaded.isNull(pwdIdx)) ? bookDownloaded.getString(pwdIdx) : "";
            }
            bookDownloaded.close();
        }
        return pwd;
    }

    /**
     * A book counts as general only if a CloudOrderDetail row has orderType 0; gift and library
     * orders do not count.
     */
    public boolean isGeneralBook(String userId, String bookId){
        boolean bool = false;
        String orderTimeCol = "orderTime";
        String[] projection = { orderTimeCol };
        String selection = "userId = ? AND bookId = ?  AND orderType =? ";
        String[] selectionArgs ={userId, bookId, 0 + ""};
        Cursor generalBook = cxt.getContentResolver().query(BookDBProvider.URI_CloudOrderDetail,
                projection,
                selection,
                selectionArgs,
                null);
        if(generalBook != null){
            bool = generalBook.moveToFirst();
            generalBook.close();
        }
        return bool;
    }

    /**
     * Rewrites cover paths of imported books (category "000000") by plain substring replace. Each
     * book's four cover columns are set to the rewritten bookCoverURL. Rows whose bookCoverURL is
     * null or empty are skipped.
     */
    public void turnImportBookCoverPath(String oldPath, String latestPath){
        String bookIdCol = "bookId";
        String bookCoverURLCol = "bookCoverURL";
        String[] projection = {bookIdCol, bookCoverURLCol};
        String selection = "categoryId = ? ";
        String[] selectionArgs = {"000000"};
        Cursor c = cxt.getContentResolver().query(BookDBProvider.URI_BookDetail,
                projection, selection, selectionArgs, null);
        if (c!=null){
            if (c.moveToFirst()) {
                do{
                    int bookIdIdx = c.getColumnIndex(bookIdCol);
                    String bookId = (bookIdIdx > -1)? c.getString(bookIdIdx) : "";

                    int bookCoverURLIdx = c.getColumnIndex(bookCoverURLCol);
                    String bookCoverURL = (bookCoverURLIdx > -1)? c.getString(bookCoverURLIdx) : "";

                    String newBookCoverURL = "";
                    if (bookCoverURL != null && !"".equals(bookCoverURL)) {
                        newBookCoverURL = bookCoverURL.replace(oldPath, latestPath);
                        updateBookDetailCoverURL(bookId, newBookCoverURL);
                    }
                }while(c.moveToNext());
            }
            c.close();
        }
    }

    /**
     *判斷書籍是否為租借
     */
    public boolean getBookIsRent(String userId, String bookId){
        boolean todayIsExpire = false;
        String[] selectionArgs = {userId, bookId};
        Cursor c = cxt.getContentResolver().query(BookMutliCmdProvider.URI_GetBookRentList,
                null, null, selectionArgs, null);
        if (c != null){
            todayIsExpire = (c.getCount() > 0);//書籍租借是否過期
            c.close();
        }
        return todayIsExpire;
    }

    public Cursor getMultipleFormatBookList(String userId, String bookId) {
        String[] selectionArgs = {userId, bookId};
        Cursor c = cxt.getContentResolver().query(BookMutliCmdProvider.URI_GetMultipleFormatBookList,
                null, null, selectionArgs, null);

        return c;
    }

    /**
     * Matches lines lying fully inside [startOffset, endOffset]; lines that only overlap the range
     * are excluded.
     */
    public Cursor getBookDrawLineByRange(String userId, String bookId, String chapter, int startOffset, int endOffset) {
        String BDId = userId + "_" + bookId;
        String selection = "BDId = ?  AND chapter = ? AND startOffset >= ? AND endOffset <= ? ";
        String[] selectionArgs = { BDId, chapter, "" + startOffset, "" + endOffset };
        Cursor c = cxt.getContentResolver().query(BookDBProvider.URI_BookDrawLine,
                null, selection, selectionArgs, null);
        return c;
    }

    /**
     * Uses the same containment rule as getBookDrawLineByRange, so the lines returned there are
     * exactly the ones removed here.
     */
    public int deleteBookDrawLineByRange(String userId, String bookId, String chapter, int startOffset, int endOffset){
        String BDId = userId + "_" + bookId;
        String selection = "BDId = ?  AND chapter = ? AND startOffset >= ? AND endOffset <= ? ";
        String[] selectionArgs = { BDId, chapter, "" + startOffset, "" + endOffset};
        int delCount = cxt.getContentResolver().delete(BookDBProvider.URI_BookDrawLine, selection, selectionArgs);

        return delCount;
    }

    /**
     * Returns the new row id, or -1 for a null input or a non-positive id. A null Uri from insert
     * throws NullPointerException instead of returning -1.
     */
    public long insertBookDrawLineAndGetDbId(BookDrawLine bookDrawLine) {
        if (bookDrawLine == null) {
            return -1;
        }
        long id = ContentUris.parseId(Objects.requireNonNull(
                cxt.getContentResolver().insert(BookDBProvider.URI_BookDrawLine, beanTurnObj.getContentValues(bookDrawLine))));
        return (id > 0) ? id : -1;
    }

    public Cursor getCollectedArticle(String warmAccountId){
        String where = "userId = ? ";
        String[] selectionArgs = {warmAccountId};
        Cursor c = cxt.getContentResolver().query(BookMutliCmdProvider.URI_GetCollectArticles,
                null, where, selectionArgs, null);

        return c;
    }

    public Cursor getSyncDeleteNote(String userId){
        Cursor c;
        String selection = "userId = ? ";
        String[] selectionArgs = {userId};
        c = cxt.getContentResolver().query(BookDBProvider.URI_SyncDeletedNote, null, selection, selectionArgs, null);
        return c;
    }

    public int deleteSyncDeletedNote(String noteId){
        String selection = "syncId = ? ";
        String[] selectionArgs = {noteId};
        return cxt.getContentResolver()
                .delete(BookDBProvider.URI_SyncDeletedNote, selection, selectionArgs);
    }


    /**
     * Constant names are sent as query arguments, so their spelling is significant.
     */
    public enum SyncNoteType {
        BookMark,
        BookMemo,
        BookTuYa,
        BookDrawLine
    }

    /**
     * Stamps lastModifiedTime in seconds on the passed object before insert, so the caller's
     * object is modified. Returns 1 or -1, not the row id.
     */
    public long insertSyncDeleteNote(SyncDeleteNote syncDeleteNote){
        syncDeleteNote.setLastModifiedTime("" + System.currentTimeMillis() / 1000);
        long deleteNoteId = ContentUris.parseId(
                cxt.getContentResolver()
                        .insert(BookDBProvider.URI_SyncDeletedNote,
                                beanTurnObj.getContentValues(syncDeleteNote)));

        Log.d("BookLogic","insertSyncDeleteNote id: " + deleteNoteId + ", noteType: " + syncDeleteNote.noteType);
        return (deleteNoteId>0)? 1:-1;
    }

    /**
     * The enum name, for example "BookMemo", is passed as a selection argument; renaming a
     * SyncNoteType constant changes what the provider receives.
     */
    public Cursor getSyncNotesData(String userId, SyncNoteType noteType){
        Uri URI_GetSyncNotesData = BookMutliCmdProvider.URI_GetSyncNotesData;

        String[] selectionArgs = new String[] {userId, noteType.name()};

        return cxt.getContentResolver()
                .query(URI_GetSyncNotesData, null,null, selectionArgs, null);
    }

    /**
     * Strokes are ordered by seqId so they replay in drawing order.
     */
    public Cursor getBookPaintSVGData(String userId, String bookId, int chapter, int pageNo) {
        String[] projection = { "seqId", "stroke", "strokeWidth", "pathData" };
        String selection = "userId = ? AND bookId = ? AND chapter = ? AND pageNo = ?";
        String[] selectionArgs = { userId, bookId, chapter + "", pageNo + "" };
        String sortOrder = "seqId ASC ";

        Cursor c  = cxt.getContentResolver().query(BookDBProvider.URI_BookPaint,
                projection, selection, selectionArgs, sortOrder);

        return c;
    }

    /**
     * Builds one ContentValues per server bookmark, in list order, and hands the whole array to a
     * single bulkInsert. Every row carries userId, syncId, BDId, bookId and isDeleted. Deleted
     * entries carry only those keys and are appended to syncMarkDataDeletedList when it is
     * non-null. Returns the count reported by the provider.
     */
    public int updateBookMarkSyncData(String userId, List<SyncMarkData> syncMarkDataList, List<SyncMarkData> syncMarkDataDeletedList) {
        // The array is sized to the input list and every slot is filled by the loop, so no null
        // entries reach bulkInsert. An empty list sends an empty array.
        ContentValues[] valuesArray = new ContentValues[syncMarkDataList.size()];
        int i = 0;
        for (SyncMarkData data : syncMarkDataList) {

            ContentValues values = new ContentValues();
            values.put("userId", userId);
            values.put("syncId", data.id);
            values.put("BDId", userId + "_" + data.bookId);
            values.put("bookId", data.bookId);

            if (!data.isDeleted) {
                //先確定該書在 bookDetail 有無資料
                checkBookIdAndInsertBookBaseInfo(userId, data.bookId, data.bookName, data.format, data.isImport);

                // The literal "UNKNOWN" and null both collapse to an empty name, so the stored
                // name is never null for live entries.
                values.put("syncBookName", (data.bookName != null && !data.bookName.equals("UNKNOWN"))? data.bookName : "");
                values.put("syncChapterName", (data.chapName != null && !data.chapName.equals("UNKNOWN"))? data.chapName : "");
                values.put("chapter", data.chapId);
                // lastUpdate is parsed as milliseconds and stored in seconds, so "1700000000123"
                // becomes "1700000000"; a null lastUpdate stores "-1". A non-numeric string throws
                // NumberFormatException and aborts the whole batch before bulkInsert runs.
                values.put("lastModifiedTime", String.valueOf((data.lastUpdate != null)? Long.valueOf(data.lastUpdate)/1000:-1));

                // Missing or empty positions are stored as the string "-1" rather than null, so
                // readers can compare against one sentinel.
                values.put("pageInChapter", (data.chapPage != null && !data.chapPage.equals("") )
                        ? data.chapPage:"-1");
                values.put("percentInChapter", (data.chapPercent != null && !data.chapPercent.equals(""))
                        ? data.chapPercent : "-1");

                values.put("pageNo", (data.bookPage != null && !data.bookPage.equals(""))? data.bookPage:"-1");
                values.put("percent", (data.bookPercent != null && !data.bookPercent.equals(""))
                        ? data.bookPercent:"-1");

                // Clearing fileName only when needToUpdImg is set leaves the existing image
                // reference untouched on ordinary updates.
                if (data.needToUpdImg) values.putNull("fileName");
                //由於書籤的删除操作只有列表長按選單才有可能性，而該處又有判斷圖片是否可用的邏輯；因此只有新增書籤的情況下才會有這個需求下載圖片
                if (data.image == null || data.image.equals("")){
                    // Only entries without an image get syncStatus "0"; entries with an image
                    // leave syncStatus out, so the provider keeps or defaults it.
                    values.put("syncStatus","0");
                }
            } else {
                if (syncMarkDataDeletedList != null) syncMarkDataDeletedList.add(data);
            }
            values.put("isDeleted", data.isDeleted);
            valuesArray[i] = values;
            i++;
        }

        return cxt.getContentResolver().bulkInsert
                (CloudUpdateProvider.URI_UpdateOrInsertAndDelete_Server_BookMark, valuesArray);
    }

    /**
     * Same batching scheme as the bookmark sync, with memo rectangle fields added. Deleted memos
     * go to syncMemoDataDeletedList when it is non-null.
     */
    public int updateBookMemoSyncData(String userId, List<SyncMemoData> syncMemoDataList, List<SyncMemoData> syncMemoDataDeletedList) {
        ContentValues[] valuesArray = new ContentValues[syncMemoDataList.size()];
        int i = 0;
        for (SyncMemoData data : syncMemoDataList) {
            Log.d("", "data.id: " + data.id + ",data.startOffset:" + data.startOffset);

            ContentValues values = new ContentValues();
            values.put("userId", userId);
            values.put("syncId", data.id);
            values.put("BDId", userId + "_" + data.bookId);
            values.put("bookId", data.bookId);

            if(!data.isDeleted) {
                //先確定該書在 bookDetail 有無資料
                checkBookIdAndInsertBookBaseInfo(userId, data.bookId, data.bookName, data.format, data.isImport);

                // startOffset and endOffset are read only for live memos and must be non-null
                // there, or split throws. The expected form is "x,y", for example "120,45" gives
                // left 120 and top 45.
                String[] startOffset = data.startOffset.split(",");
                String[] endOffset = data.endOffset.split(",");

                values.put("syncBookName",
                        (data.bookName != null && !data.bookName.equals("UNKNOWN"))? data.bookName : "");
                values.put("syncChapterName",
                        (data.chapName != null && !data.chapName.equals("UNKNOWN"))? data.chapName : "");
                values.put("chapter", data.chapId);
                values.put("lastModifiedTime", String.valueOf((data.lastUpdate != null)? Long.valueOf(data.lastUpdate)/1000 : -1));

                values.put("pageInChapter",
                        (data.chapPage != null && !data.chapPage.equals(""))
                                ? data.chapPage : "-1");
                values.put("pageNo",
                        (data.bookPage != null && !data.bookPage.equals(""))
                                ? data.bookPage : "-1");

                values.put("note", data.note);

                // A value that does not split into exactly two parts leaves left and top, or right
                // and bottom, out of the row instead of storing partial coordinates.
                if (startOffset.length == 2) {
                    values.put("left", startOffset[0]);
                    values.put("top", startOffset[1]);
                }
                if (endOffset.length == 2) {
                    values.put("right", endOffset[0]);
                    values.put("bottom", endOffset[1]);
                }
                values.put("maskColor", data.maskColorType);

                if (data.needToUpdImg) values.putNull("fileName");
                //由於筆記的删除操作只有列表長按選單才有可能性，而該處又有判斷圖片
                // 是否可用的邏輯；因此只有新增筆記的情況下才會有這個需求下載圖片
                if (data.image == null || data.image.equals("")){
                    values.put("syncStatus","0");
                }
            } else {
                if (syncMemoDataDeletedList != null) syncMemoDataDeletedList.add(data);
            }
            values.put("isDeleted", data.isDeleted);
            valuesArray[i] = values;
            i++;
        }
        return cxt.getContentResolver().bulkInsert
                (CloudUpdateProvider.URI_UpdateOrInsertAndDelete_Server_BookMemo, valuesArray);
    }

    /**
     * Drawline sync has no deleted-list output; deleted lines are sent with only the key columns
     * and isDeleted for the provider to act on.
     */
    public int updateBookDrawlineSyncData(String userId,
                                          List<SyncDrawlineData> drawlineDataList) {
        ContentValues[] valuesArray = new ContentValues[drawlineDataList.size()];
        int i = 0;
        for (SyncDrawlineData data : drawlineDataList) {
            ContentValues values = new ContentValues();
            values.put("userId", userId);
            values.put("bookId", data.bookId);
            values.put("syncId", data.id);
            values.put("BDId", userId + "_" + data.bookId);
            if(!data.isDeleted) {
                //確認 bookId 在 bookDetail 存在，沒有就塞資料
                checkBookIdAndInsertBookBaseInfo(userId, data.bookId, data.bookName, data.format, data.isImport);

                values.put("syncBookName",
                        (data.bookName != null && !data.bookName.equals("UNKNOWN"))? data.bookName : "");
                values.put("syncChapterName",
                        (data.chapName != null && !data.chapName.equals("UNKNOWN"))? data.chapName : "");

                values.put("chapter", data.chapId);
                values.put("lastModifiedTime", String.valueOf((data.lastUpdate != null)? Long.valueOf(data.lastUpdate)/1000 : -1));

                // Unlike bookmarks, percentInChapter is stored as received, so a null or empty
                // value is not replaced by "-1".
                values.put("percentInChapter", data.chapPercent);

                values.put("startOffset", data.startOffset);
                values.put("endOffset", data.endOffset);
                values.put("color", data.color);

                values.put("content", data.content);
                values.put("note", data.note);
            }
            values.put("isDeleted", data.isDeleted);
            valuesArray[i] = values;
            i++;
        }
        return cxt.getContentResolver().
                bulkInsert(CloudUpdateProvider.URI_UpdateOrInsertAndDelete_Server_BookDrawline, valuesArray);
    }

	public int updateBookTuyaSyncData(String userId, List<SyncTuyaData> syncTuyaDataList, List<SyncTuyaData> remoteDeleteNotesList) {

		// 計算總共要新增幾筆資料
		int insertCount = 0;
		for (SyncTuyaData syncTuyaData : syncTuyaDataList) {
			if (syncTuyaData.isDeleted) {
				//刪除的資料算一筆
				insertCount += 1;
			} else if (syncTuyaData.svg != null) {
				insertCount += syncTuyaData.svg.size();
			}
		}

		// 宣告ContentValues
		ContentValues[] bookPaintContentValues = new ContentValues[insertCount];
		// The array is sized for one slot per SVG stroke of a live entry and one slot per deleted
		// entry, so every slot is filled when bulkInsert runs.
		int dataIndex = 0;

		// 填入ContentValues
		for (SyncTuyaData syncTuyaData : syncTuyaDataList) {
			// 如果是要刪除的資料，新增到ContentValues
			if (syncTuyaData.isDeleted) {
				// Deleted entries are handed back through remoteDeleteNotesList when the caller
				// supplies one, and get only userId, syncId and isDeleted, enough for the provider
				// to match and remove the row.
				if (remoteDeleteNotesList != null)
					remoteDeleteNotesList.add(syncTuyaData);
				// 新增到ContentValues
				ContentValues contentValues = new ContentValues();
				contentValues.put("userId", userId);
				contentValues.put("syncId", syncTuyaData.id);
				contentValues.put("isDeleted", syncTuyaData.isDeleted);
				bookPaintContentValues[dataIndex++] = contentValues;
				continue;
			}
			// 如果沒有BDId，在BookDownload新增一筆BDId
			checkBookIdAndInsertBookBaseInfo(userId, syncTuyaData.bookId, syncTuyaData.bookName, syncTuyaData.format, syncTuyaData.isImport);

			//每筆svg各新增一筆ContentValues
			if(syncTuyaData.svg!=null && syncTuyaData.svg.size()>0) {
				for (SyncTuyaSVGData tuyaSVGData : syncTuyaData.svg) {
					ContentValues contentValues = new ContentValues();
					contentValues.put("userId", userId);
					contentValues.put("syncId", syncTuyaData.id);
					contentValues.put("isDeleted", syncTuyaData.isDeleted);
					// BDId is always userId + "_" + bookId, e.g. "u1_B100"; the same key is used
					// to find BookDownloaded rows in the last-read methods below.
					contentValues.put("BDId", userId + "_" + syncTuyaData.bookId);
					contentValues.put("bookId", syncTuyaData.bookId);
					// The placeholder "UNKNOWN" and null are both stored as an empty name so they
					// never show as a real book or chapter name.
					contentValues.put("syncBookName", (syncTuyaData.bookName != null && !syncTuyaData.bookName.equals("UNKNOWN")) ? syncTuyaData.bookName : "");
					contentValues.put("syncChapterName", (syncTuyaData.chapName != null && !syncTuyaData.chapName.equals("UNKNOWN")) ? syncTuyaData.chapName : "");
					contentValues.put("chapter", syncTuyaData.chapId);
					// lastUpdate is taken as milliseconds and stored as whole seconds, e.g.
					// "1700000000123" becomes "1700000000"; a null lastUpdate stores "-1", and a
					// non-numeric string throws NumberFormatException.
					contentValues.put("lastModifiedTime", String.valueOf(syncTuyaData.lastUpdate != null ? Long.valueOf(syncTuyaData.lastUpdate) / 1000 : -1));
					contentValues.put("pageInChapter", syncTuyaData.chapPage != null && !syncTuyaData.chapPage.isEmpty() ? syncTuyaData.chapPage : "-1");
					contentValues.put("pageNo", syncTuyaData.bookPage != null && !syncTuyaData.bookPage.isEmpty() ? syncTuyaData.bookPage : "-1");
					contentValues.put("note", syncTuyaData.note);

					//Reset FileName
					if (syncTuyaData.needToUpdImg)
						contentValues.putNull("fileName");

					//image 為 null 或空的資料，SyncStatus 設為 0
					if (syncTuyaData.image == null || syncTuyaData.image.isEmpty())
						contentValues.put("syncStatus", "0");

					// Every stroke of one note shares the same syncId and is told apart by seqId.
					contentValues.put("seqId", tuyaSVGData.seqId);
					contentValues.put("stroke", tuyaSVGData.strokeColor);
					contentValues.put("strokeWidth", tuyaSVGData.strokeWidth);
					contentValues.put("pathData", tuyaSVGData.strokePath);
					bookPaintContentValues[dataIndex++] = contentValues;
				}
			}
		}
		// 回傳bulkInsert結果
		return cxt.getContentResolver().bulkInsert(CloudUpdateProvider.URI_UpdateOrInsertAndDelete_Server_BookTuya, bookPaintContentValues);
	}

	/**
	 * DrawLine and any unlisted type return -1 without touching the database; otherwise the result
	 * is the number of rows updated.
	 */
	public int updateSyncNotesFileName(String userId, BookDBManager.SyncNoteType type, String fileName) {

		String mSelectionArgs[] = {userId, fileName};
		ContentValues contentValues = new ContentValues();
		contentValues.put("fileName", fileName);

		Uri uri = null;
		if (type == SyncNoteType.BookMark) {
			uri = BookDBProvider.URI_BookMark;
		} else if (type == SyncNoteType.BookMemo) {
			uri = BookDBProvider.URI_BookMemo;
		} else if (type == SyncNoteType.BookDrawLine) {
			//DrawLine 不更新圖片路徑
			return -1;
		} else if (type == SyncNoteType.BookTuYa) {
			uri = BookDBProvider.URI_BookPaint;
		} else {
			return -1;
		}
		// The second selection argument is fileName, matched against syncId, so this only updates
		// rows whose syncId equals the given fileName.
		return cxt.getContentResolver().update(uri, contentValues, " userId = ? AND syncId = ? ", mSelectionArgs);
	}

	/**
	 * return value:
	 * 尚未下載圖片的塗鴉 syncId 列表
	 */
	public List<String> getBookTuYaNotYetDownloadImages(String account) {
		List<String> stringList = new ArrayList<>();
		//select
		final String[] args = new String[]{account};
		// The account goes in as selectionArgs with no selection clause; the provider behind this
		// URI is expected to build the query from the argument itself.
		Cursor notYetDownloadImageArray = cxt.getContentResolver().query(BookMutliCmdProvider.URI_GetBookTuYaNotYetDownloadImages, null, null, args, null);
		//loop through all results
		if (notYetDownloadImageArray != null) {
			if (notYetDownloadImageArray.moveToFirst()) {
				do {
					// Rows without a syncId column are skipped rather than failing, so the list
					// can be shorter than the cursor.
					int index = notYetDownloadImageArray.getColumnIndex("syncId");
					if (index > -1) {
						stringList.add(notYetDownloadImageArray.getString(index));
					}
				} while (notYetDownloadImageArray.moveToNext());
			}
			notYetDownloadImageArray.close();
		}
		return stringList;
	}

	/**
	 * purpose:計算每個章節的percentInCHapter
	 */
	public void reCountBookDrawLinePercentInChapter() {
		cxt.getContentResolver().update(BookMutliCmdProvider.URI_Update_BookDrawLine_Percent_In_Chapter, null, null, null);
	}

	public void reCountBookMarkPercentInChapter() {
		cxt.getContentResolver().update(BookMutliCmdProvider.URI_Update_BookMark_Percent_In_Chapter, null, null, null);
	}

	public void reCountBookDownloadedRateInChapter() {
		cxt.getContentResolver().update(BookMutliCmdProvider.URI_Update_BookDownloaded_Rate_In_Chapter, null, null, null);
	}

	/**
	 * Purpose  清除MultiCount Table內所有資料
	 */
	public int deleteAllMultiCount() {
		return cxt.getContentResolver().delete(BookDBProvider.URI_MultiCount, null, null);
	}

	/**
	 * 從雲端API向Server取得MultiCount資訊
	 *
	 * @return Cursor
	 */
	public Cursor getMultiCountFromCloud(String userId) {
		String userId1[] = {userId};

		return cxt.getContentResolver().query(BookMutliCmdProvider.URI_GetMultiCountFromCloud, null, null, userId1, null);
	}

	/**
	 * Purpose 清除某用戶seriesCount Table內所有資料
	 */
	public int deleteAllSeriesCount(String userId) {
		String userId1[] = {userId};
		return cxt.getContentResolver().delete(BookDBProvider.URI_SeriesCount, "userId = ? ", userId1);
	}

	/**
	 * 從雲端API向Server取得SeriesCount資訊
	 *
	 * @return Cursor
	 */
	public Cursor getSeriesCountFromCloud(String userId) {
		String userId1[] = {userId};
		return cxt.getContentResolver().query(BookMutliCmdProvider.URI_GetSeriesCountFromCloud, null, null, userId1, null);
	}

	/**
	 * 將list所提供的資訊儲存進SeriesCount
	 *
	 * @return int
	 */
	public int insertOrUpdateSeriesCount(ArrayList<SeriesCount> list) {

		// Slots line up one to one with list entries; an empty list sends an empty array to
		// bulkInsert.
		ContentValues[] arr = new ContentValues[list.size()];
		int i = 0;
		for (SeriesCount count : list) {
			ContentValues contentValues = new ContentValues();
			contentValues.put("userId", count.getUserId());
			contentValues.put("seriesCount", count.getSeriesCount());
			contentValues.put("bookVersion", count.getBookVersion());
			arr[i++] = contentValues;
		}
		return cxt.getContentResolver().bulkInsert(CloudUpdateProvider.URI_InsertOrUpdate_SeriesCount, arr);
	}

	/**
	 * 更新單本閱讀狀態資料
	 */
	public int updateBookLastReadSyncData(SyncLastReadData syncLastReadData) {

		String mSelection = "BDId = ?";
		String mSelectionArgs[] = {syncLastReadData.account + "_" + syncLastReadData.bookId};
		ContentValues contentValues = new ContentValues();
		// 填値
		contentValues.put("syncId", syncLastReadData.id);
		// Writing values that came from the server marks the row as synced and clears isModified,
		// so it is not picked up again for upload.
		contentValues.put("syncStatus", 0);
		contentValues.putNull("isModified");
		contentValues.put("chapter", syncLastReadData.chapId);
		// Missing or empty page and percent values are stored as "-1" here, whereas the multi-book
		// overload below stores "0".
		contentValues.put("pageNo", (syncLastReadData.bookPage != null && !syncLastReadData.bookPage.isEmpty()) ? syncLastReadData.bookPage : "-1");
		contentValues.put("rate", (syncLastReadData.chapPercent != null && !syncLastReadData.chapPercent.isEmpty()) ? syncLastReadData.chapPercent : "-1");
		contentValues.put("accumulationRate", (syncLastReadData.accPercent != null && !syncLastReadData.accPercent.isEmpty()) ? syncLastReadData.accPercent : "-1");
		contentValues.put("lastModifiedTime", String.valueOf(System.currentTimeMillis() / 1000));

		return cxt.getContentResolver().update(BookDBProvider.URI_BookDownloaded, contentValues, mSelection, mSelectionArgs);
	}

	/**
	 * Passing false stores NULL rather than 0 so the "isModified = 1" check in
	 * getSyncLastReadDataNSyncId treats the row as clean.
	 */
	public int updateBookLastReadIsModified(SyncLastReadData syncLastReadData, String userId, boolean isModified) {
		String mSelection = "BDId = ?";
		String mSelectionArgs[] = {userId + "_" + syncLastReadData.bookId};
		ContentValues contentValues = new ContentValues();
		// 填値
		if (!isModified)
			contentValues.putNull("isModified");
		else
			contentValues.put("isModified", isModified);
		return cxt.getContentResolver().update(BookDBProvider.URI_BookDownloaded, contentValues, mSelection, mSelectionArgs);

	}

	/**
	 * 取得傳入的arg為bookId的同步資訊
	 *
	 * @param account
	 * @param bookId
	 */
	public Cursor getSyncLastReadDataBookId(String account, String bookId) {
		// select matched record by BDId
		String mSelectionClause = "BDId = ? ";
		String[] mSelectionArgs = {account + "_" + bookId};
		return cxt.getContentResolver().query(BookDBProvider.URI_BookDownloaded, null, mSelectionClause, mSelectionArgs, null);
	}

	/**
	 * 取得所有account下的閱讀狀態必須被上傳的訊息
	 *
	 * @param account
	 */
	public Cursor getSyncLastReadDataNSyncId(String account) {
		String userId = account;
		// 找出有必要傳給server的資料
		String mSelectionClause = "userId = ? AND isDownloaded = ?  AND ( syncId IS NULL OR isModified = 1) ";
		String[] mSelectionArgs = {userId, "1"};
		return cxt.getContentResolver().query(BookDBProvider.URI_BookDownloaded, null, mSelectionClause, mSelectionArgs, null);
	}
	/**
	 * 取得所有account下已下載書籍的閱讀狀態
	 *
	 * @param account
	 */
	public Cursor getSyncLastReadData(String account) {

		String userId = account;
		String mSelectionClause = "userId = ? AND isDownloaded = ? ";
		String[] mSelectionArgs = {userId, "1"};
		return cxt.getContentResolver().query(BookDBProvider.URI_BookDownloaded, null, mSelectionClause, mSelectionArgs, null);
	}

	/**
	 * Purpose  依據傳進去的Bookid & percent 取得他的  PercentInChapter
	 *
	 * @param bookId
	 * @param page
	 */

	public String getPercentInChapterByBookId(String bookId, double page) {
		// The page double is sent as text, e.g. 12.0 becomes "12.0"; the result stays "-1" when no
		// row or column is found.
		String[] ArgList = {bookId, page + ""};
		String PercentInChapter = "-1";
		Cursor csGetToken = cxt.getContentResolver().query(StreamingDownloadProvider.URI_GetPercentInchapter, null, null, ArgList, null);
		if (csGetToken != null) {
			if (csGetToken.moveToFirst()) {
				try {
					int index = csGetToken.getColumnIndex("percentInChapter");
					if (index > -1) {
						PercentInChapter = csGetToken.getString(csGetToken.getColumnIndexOrThrow("percentInChapter"));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			csGetToken.close();
		}
		return PercentInChapter;
	}

	/**
	 * 更新多本閱讀狀態資料
	 *
	 * @param account
	 * @param syncLastReadDatas
	 */
	public int updateBookLastReadSyncData(String account,
										  List<SyncLastReadData> syncLastReadDatas) {

		int countUpdate = 0;
		// Each book is updated on its own matching userId and bookId; a book with no existing row
		// adds 0 to the count and is not inserted.
		for (SyncLastReadData syncLastReadData : syncLastReadDatas) {
			ContentValues contentValues = new ContentValues();
			// 填值
			contentValues.put("userId", account);
			contentValues.put("syncId", syncLastReadData.id);
			contentValues.put("BDId", account + "_" + syncLastReadData.bookId);
			contentValues.put("bookId", syncLastReadData.bookId);
			contentValues.put("chapter", (syncLastReadData.chapId != null && !syncLastReadData.chapId.isEmpty()) ? syncLastReadData.chapId : "0");
			contentValues.put("pageNo", (syncLastReadData.bookPage != null && !syncLastReadData.bookPage.isEmpty()) ? syncLastReadData.bookPage : "0");
			contentValues.put("rate", (syncLastReadData.chapPercent != null && !syncLastReadData.chapPercent.isEmpty()) ? syncLastReadData.chapPercent : "0");
			contentValues.put("accumulationRate", (syncLastReadData.accPercent != null && !syncLastReadData.accPercent.isEmpty()) ? syncLastReadData.accPercent : "0");
			contentValues.put("lastModifiedTime", String.valueOf(System.currentTimeMillis() / 1000));
			// isModified is written as "0" here, while the single-book overload writes NULL; both
			// fail the "isModified = 1" check.
			contentValues.put("isModified", "0");
			//update
			String mSelection = "userId = ? AND bookId = ? ";
			String mSelectionArgs[] = {account, syncLastReadData.bookId};
			int updCount = cxt.getContentResolver().update(BookDBProvider.URI_BookDownloaded, contentValues, mSelection, mSelectionArgs);
			countUpdate += updCount;
		}
		return countUpdate;
	}

	public int deleteAllBookSearchKeyword() {
		return cxt.getContentResolver().delete(BookDBProvider.URI_BookSearch, null, null);
	}

	/**
	 * 將上次更新時間早於modifiedTime的書籍orderTime重置為-1
	 *
	 * @param userId
	 * @param modifiedTime
	 */
	public int updateAllBookListOrderTime(String userId, String modifiedTime) {
		// Rows with a NULL modifiedTime are left untouched; the comparison follows the column's
		// stored type, so modifiedTime must match its format.
		String mSelection = "userId = ? AND modifiedTime IS NOT NULL AND modifiedTime < ? ";
		String mSelectionArgs[] = {userId, modifiedTime};
		ContentValues contentValues = new ContentValues();
		contentValues.put("orderTime", "-1");
		return cxt.getContentResolver().update(BookDBProvider.URI_CloudOrderDetail, contentValues, mSelection, mSelectionArgs);
	}

	/**
	 * purpose : check Subscribe 子分類顯示是否為true
	 *
	 * @param UserID
	 * @param pkgId
	 */
	public boolean isShowSubCategoryByPkg(String UserID, String pkgId) {
		String packageId = "";
		boolean isShowSubCategory = false;
		String uID[] = {UserID};
		Cursor cursor = cxt.getContentResolver().query(BookDBProvider.URI_UserPKG, null, "userId = ? AND available = 1 ", uID, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					// When the user has exactly one available package its flag is used regardless
					// of pkgId; with several, only the row whose packageId equals pkgId counts,
					// and no match leaves false.
					if (cursor.getCount() == 1) {
						int pkgIdIndex = cursor.getColumnIndex("packageId");
						packageId = !cursor.isNull(pkgIdIndex) ? cursor.getString(pkgIdIndex) : "";
						int subCategoryIndex = cursor.getColumnIndex("showSubCategory");
						if (!cursor.isNull(subCategoryIndex)) {
							isShowSubCategory = cursor.getInt(subCategoryIndex) == 1;
							SystemManager.dbgLog(TAG, "isShowSubCategoryByPkg packageId = " + packageId + ", isShowSubCategory = " + isShowSubCategory);
						}
					} else {
						int pkgIdIndex = cursor.getColumnIndex("packageId");
						if (!cursor.isNull(pkgIdIndex)) {
							packageId = cursor.getString(pkgIdIndex);
							if (packageId.equals(pkgId)) {
								int subCategoryIndex = cursor.getColumnIndex("showSubCategory");
								if (!cursor.isNull(subCategoryIndex)) {
									isShowSubCategory = cursor.getInt(subCategoryIndex) == 1;
								}
								SystemManager.dbgLog(TAG, "isShowSubCategoryByPkg packageId = " + packageId + ", isShowSubCategory = " + isShowSubCategory);
								break;
							}
						}
					}
				} while (cursor.moveToNext());
			}
			cursor.close();
		}

		return isShowSubCategory;
	}

	/**
	 * Purpose 依據User ID + article Id + type & userId 判斷是否有相同的文章被收藏過
	 *
	 * @param userId
	 * @param articleId
	 * @param type
	 */
	public int getArticleCollectedCountByOtherID(String userId, String articleId, String type) {
		int counts = 0;
		String[] args = {userId, articleId, type};
		// Counts rows of the same article and type collected by any user other than userId.
		Cursor cursor = cxt.getContentResolver().query(BookDBProvider.URI_CollectArticles, null, "userId <> ? AND articleId = ? AND type = ? ", args, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					counts++;
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		return counts;
	}

	public Cursor getBookPackgeIdsByUser(String userId, String bookId) {
		Cursor cursor = null;
		String pkgId = "packageId";
		String mSelectionArgs[] = {bookId, userId, "0"};
		// Rows with orderType "0" are left out of the returned package ids; the caller must close
		// the cursor.
		cursor = cxt.getContentResolver().query(BookDBProvider.URI_CloudOrderDetail, new String[]{pkgId}, "bookId = ? AND userId = ? AND orderType <> ? ", mSelectionArgs, null);
		return cursor;
	}

	/**
	 * 檢查是否為18+分類下的書籍(建議分類/ISBN)
	 */
	public static boolean is18xCategoryOrIsbn(String isbnOrCategotyId) {
		// Null and empty ids return false before either list is checked.
		if (isbnOrCategotyId == null || "".equals(isbnOrCategotyId))
			return false;

		boolean is18x = false;
		// The category id list is checked first; the ISBN list is only checked when no category id
		// matched.
		for (int i = 0; i < BOOK_CATEGORY_18X_IDS.length; i++) {
			if (isbnOrCategotyId.equals(BOOK_CATEGORY_18X_IDS[i])) {
				is18x = true;
				break;
			}
		}

		if (!is18x) {
			for (int i = 0; i < BOOK_CATEGORY_18X_ISBNS.length; i++) {
				if (isbnOrCategotyId.equals(BOOK_CATEGORY_18X_ISBNS[i])) {
					is18x = true;
					break;
				}
			}
		}

		return is18x;
	}

	/**
	 * 檢查是否為 Subscribe category
	 */
	public static boolean isSubscribeCategory(String Id) {

		if (Id == null)
			return false;

		return Id.equals(CATEGORY_MYFAVORITE_BOOKS);
	}


	/**
	 * 檢查是否為建議分類
	 */
	public static boolean isSuggestBookCategory(String Id) {
		if (Id == null)
			return false;

		return Id.equals(CATEGORY_SUGGEST_BOOKS);
	}

	public int deleteAllSubCategory() {
		return cxt.getContentResolver().delete(BookDBProvider.URI_SubCategory, null, null);
	}

	// 回傳所有VIP Category
	public Cursor getVIPCategory() {
		// 類型值
		String categoryTypeMatchList[] = {"4"};
		String mSelectionClause = "categoryType = ? ";
		// priority is cast to integer so "10" sorts above "9"; ties fall back to categoryId
		// descending.
		return cxt.getContentResolver().query(BookDBProvider.URI_Categories, null, mSelectionClause, categoryTypeMatchList, "CAST(priority AS INTEGER)  DESC, categoryId DESC ");
	}

	//for PreferenceTable
	public Cursor getPreference(String name) {
		String args[] = {name};
		return cxt.getContentResolver().query(BookMutliCmdProvider.URI_GetPreference, null, "name = ? ", args, null);
	}
	public Cursor getPreferenceByUser(String name, String userId) {
		String args[] = {name, userId};
		return cxt.getContentResolver().query(BookMutliCmdProvider.URI_GetPreferenceByUser, null, "name = ? AND userId = ?", args, null);
	}

	public void updatePreference(List<Preference> preferenceList) {
		// The write runs on the executor, so this returns before the rows are stored and a failure
		// in bulkInsert is not reported to the caller.
		executor.submit(() -> {
			ContentValues contentValues = null;
			List<ContentValues> cvList = new ArrayList<>();
			for (Preference p : preferenceList) {
				contentValues = new ContentValues();
				contentValues.put("name", p.name);
				contentValues.put("userId", p.userId);
				contentValues.put("data_1", p.data_1);
				contentValues.put("data_2", p.data_2);
				contentValues.put("data_3", p.data_3);
				contentValues.put("data_4", p.data_4);
				contentValues.put("data_5", p.data_5);
				cvList.add(contentValues);
			}
			ContentValues[] cvArray = new ContentValues[cvList.size()];
			cvList.toArray(cvArray);
			cxt.getContentResolver().bulkInsert(BookMutliCmdProvider.URI_UpdatePreference, cvArray);
		});
	}

	public Cursor getBookIdsFromNewSubscription(String userId) {
		String args[] = {userId};
		return cxt.getContentResolver().query(BookMutliCmdProvider.URI_GetBookIdsFromNewSubscription, null, null, args, null);
	}

	public Cursor getBannerArticleRelatedInfo(String bookId,String categoryId) {
		String args[] = {bookId,categoryId};
		return cxt.getContentResolver().query(BookMutliCmdProvider.URI_GetBannerArticleRelatedInfo, null, null, args, null);
	}

	public void clearDBForPreloadBookListUrl() {
		cxt.getContentResolver().update(BookMutliCmdProvider.URI_ClearDBForPreloadBookListUrl, null, null, null);
	}

	//檢查目前使用者的 PKG_10058 套件中是否有該書籍
	public boolean checkFictionBookExist(String bookId) {
		boolean bExist = false;
        // Uses the current user from SystemManager, not a passed-in id.
        String[] args = {SystemManager.getInstance().getCurrentUser(), "PKG_10058", bookId};
        Cursor csShelfBookList = cxt.getContentResolver().query(BookDBProvider.URI_CloudOrderDetail, null, "userId = ? AND packageId = ? AND bookId =?", args, null);
        if (csShelfBookList != null) {
            if (csShelfBookList.getCount() > 0)
                bExist = true;
            csShelfBookList.close();
        }
		return bExist;
	}

	//將書籍章節寫入RecommendArticle，已存在則更新
	public int insertBookChapterInVIPArticleTable(BookChapterData bookChapterData) {
		int updateState = 0;
		String[] userList = {"recommendId"};
		String checkRecommendArticleMatchList[] = {bookChapterData.getUserId(), bookChapterData.getArticleId()};
		//判斷該則訊息是否存在，不存在則Insert
		String mSelectionClause = "userId = ? AND  recommendId = ? ";
		Cursor csPayRecord = cxt.getContentResolver().query(BookDBProvider.URI_RecommendArticle, userList, mSelectionClause, checkRecommendArticleMatchList, null);
		if (csPayRecord != null) {
			if (csPayRecord.moveToFirst()) {
				do {
					int sectionIndex = csPayRecord.getColumnIndex("recommendId");
					String recommendIdItem = !csPayRecord.isNull(sectionIndex) ? csPayRecord.getString(sectionIndex) : "";
					// Only a non-empty recommendId counts as an existing record; otherwise the
					// chapter is inserted.
					if (recommendIdItem != null && !"".equals(recommendIdItem) && recommendIdItem.length() > 0) {
						updateState = 1;
						break;
					}
				} while (csPayRecord.moveToNext());
			}
			csPayRecord.close();
		}

		ContentValues contentValues = new ContentValues();
		contentValues.put("userId", bookChapterData.getUserId());
		contentValues.put("bookId", bookChapterData.getBookId());
		contentValues.put("recommendId", bookChapterData.getArticleId());
		contentValues.put("categoryId", bookChapterData.getCategoryId());
		contentValues.put("title", bookChapterData.getChapterTitle());
		contentValues.put("chapterId", bookChapterData.getChapterId());
		contentValues.put("chapter", bookChapterData.getChapter());
		contentValues.put("startTime", bookChapterData.getStartTime());
		contentValues.put("endTime", bookChapterData.getEndTime());
		contentValues.put("name", bookChapterData.getBookName());
		contentValues.put("packageId", bookChapterData.getPackageId());
		contentValues.put("priority", bookChapterData.getPriority());
		contentValues.put("available", 1);
		contentValues.put("isBookChapter", 1);
		if (updateState == 0) {
			//insert
			Uri uri = cxt.getContentResolver().insert(BookDBProvider.URI_RecommendArticle, contentValues);
			// Returns 1 when the provider hands back a positive row id and -1 otherwise; a null
			// uri from insert throws here.
			return ContentUris.parseId(uri) > 0 ? 1 : -1;
		} else if (updateState == 1) {
			//update
			return cxt.getContentResolver().update(BookDBProvider.URI_RecommendArticle, contentValues, mSelectionClause, checkRecommendArticleMatchList);
		}
		return -1;
	}

	/**
	 * 刪除章節推薦記錄
	 * @param userId 使用者帳號
	 * @param bookId 書籍ID
	 */
	public int deleteBookChapterRecord(String userId, String bookId) {
		int rowsCount = 0;
		// isBookChapter = 1 limits deletion to chapter recommendations written by
		// insertBookChapterInVIPArticleTable, leaving other articles for the book.
		int flag = 1;// 章節推薦flag
		String[] args = {userId, bookId, Integer.toString(flag)};
		rowsCount = cxt.getContentResolver().delete(BookDBProvider.URI_RecommendArticle, "userId = ? AND bookId = ? AND isBookChapter = ? ", args);
		return rowsCount;
	}


	/**
	 * purpose:更新 Mission Activity App Marketing table
	 * @param userId
	 * @param dataId
	 * @param isRead
	 */
	public int updateMissionActivityIsRead(String userId, String dataId, boolean isRead) {
		int rowsCount = 0;
		String[] args = {dataId, userId};
		ContentValues contentValues = new ContentValues();
		contentValues.put("read", isRead ? 1 : 0);
		rowsCount = cxt.getContentResolver().update(BookDBProvider.URI_MissionActivity, contentValues, "dataId = ? AND userId = ?", args);
		return rowsCount;
	}

	/**
	 * purpose:更新 Mission Activity Download List table
	 * @param userId
	 * @param dataId
	 * @param productId
	 * @param isClick
	 */
	public int updateMissionDownloadItemIsClicked(String userId, String dataId, String productId, boolean isClick) {
		int rowsCount = 0;
		String[] args = {dataId, productId, userId};
		ContentValues contentValues = new ContentValues();
		contentValues.put("isClicked", isClick ? 1 : 0);
		rowsCount = cxt.getContentResolver().update(BookDBProvider.URI_MissionActivityDownloadList, contentValues, "dataId = ? AND " +
				"productId = ? AND userId = ?", args);
		return rowsCount;
	}

	public ArrayList<Integer> getMissionActivityReadMissionIds(String userId) {
		ArrayList<Integer> readMissionIds = new ArrayList<>();
		readMissionIds.clear();
		try {
			String dataId = "dataId";
			Cursor cursor = null;
			String[] clos = {dataId};

			String[] args = {userId};
			cursor = cxt.getContentResolver().query(BookDBProvider.URI_MissionActivity, clos, "userId = ? AND read > 0", args, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					while (!cursor.isAfterLast()) {
						// getColumnIndex returns -1 if dataId is absent and getInt then throws;
						// the catch keeps the ids already read and returns them.
						readMissionIds.add(cursor.getInt(cursor.getColumnIndex("dataId")));
						cursor.moveToNext();
					}
				}
				cursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return readMissionIds;
	}

    public ArrayList<String> getMissionActivityDownloadListClicked(String uid, String mission_id)
    {
        ArrayList<String> clickedList = new ArrayList<>();
        clickedList.clear();

        try
        {
            // Only products with isClicked above zero are listed. The result is empty, never null,
            // on no rows or on failure.
            Cursor mCursor = cxt.getContentResolver().query(BookDBProvider.URI_MissionActivityDownloadList, new String[]{"productId"}, "userId = ? AND dataId = ? AND isClicked > 0 ", new String[] { uid, mission_id }, null);
            if (mCursor != null)
            {
                if (mCursor.moveToFirst())
                {
                    while (!mCursor.isAfterLast())
                    {
                        String product_id = mCursor.getString(mCursor.getColumnIndex("productId"));
                        clickedList.add(product_id);

                        mCursor.moveToNext();
                    }
                }

                mCursor.close();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return clickedList;
    }

    public int setMissionBookDownloadListClicked(String uid, String mission_id, String product_id)
    {
        String strWhere = "userId = ? AND dataId = ? AND productId = ? ";
        String[] selectionArgs = { uid, mission_id, product_id };

        ContentValues values = new ContentValues();
        // Marks the product as clicked; the getter above treats any value above zero as clicked.
        values.put("isClicked", 1);

        int count = cxt.getContentResolver().update(BookDBProvider.URI_MissionActivityDownloadList, values, strWhere, selectionArgs);
        return count;
    }

    public ArrayList<Integer> getMissionAwardsReadMissionIds(String uid)
    {
        ArrayList<Integer> readList = new ArrayList<>();
        readList.clear();

        try
        {
            String strWhere = "userId = ? AND read = 1";
            String[] selectionArgs = { uid };

            Cursor mCursor = cxt.getContentResolver().query(BookDBProvider.URI_MissionAwards, new String[]{"dataId"}, strWhere, selectionArgs, null);
            if (mCursor != null)
            {
                if (mCursor.moveToFirst())
                {
                    while (!mCursor.isAfterLast())
                    {
                        int mission_id = mCursor.getInt(mCursor.getColumnIndex("dataId"));
                        readList.add(mission_id);

                        mCursor.moveToNext();
                    }
                }

                mCursor.close();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return readList;
    }

    public int updateMissionAwardsIsRead(String uid, String dataId, boolean isRead)
    {
        String strWhere = "dataId = ? AND userId = ?";
        String[] selectionArgs = { dataId, uid };

        ContentValues values = new ContentValues();
        // Stored as 1 or 0, matching the read = 1 filter used when listing read missions.
        values.put("read", isRead?1:0);

        int count = cxt.getContentResolver().update(BookDBProvider.URI_MissionAwards, values, strWhere, selectionArgs);
        return count;
    }

    public int getBlogCategoriesCount(String uid)
    {
        // Starts at -1 and only becomes a count once a first row exists. An empty result, a null
        // cursor or a query failure all return -1, so 0 is never returned.
        int index = -1;

        try
        {
            Cursor mCursor = cxt.getContentResolver().query(BookDBProvider.URI_BlogCategories, new String[]{"userId"}, "userId = ? ", new String[] { uid }, null);
            if (mCursor != null)
            {
                if (mCursor.moveToFirst())
                {
                    index = 0;
                    // Counts rows by walking the cursor, so three matching rows give 3.
                    do
                    {
                        index++;
                    } while (mCursor.moveToNext());
                }

                mCursor.close();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return index;
    }

    public Cursor getBlogCategories()
    {
        String uid = SystemManager.getInstance().getCurrentUser();

        // Reads the current user at call time, so a user switch changes which categories are
        // returned. The result is ordered by listorder.
        return cxt.getContentResolver().query(BookDBProvider.URI_BlogCategories, null, "userId = ? ", new String[]{uid}, "listorder ASC ");
    }

    public int clearNewRentPackageFlag(String uid, String productId)
    {
        String strWhere = "userId = ? AND packageId = ? ";
        String[] selectionArgs = { uid, productId };

        ContentValues values = new ContentValues();
        // The flag is written as the string "0" rather than an integer.
        values.put("isNewRentPkg", "0");

        int count = cxt.getContentResolver().update(BookDBProvider.URI_UserPKG, values, strWhere, selectionArgs);
        return count;
    }

    /**
     * Clears the new-rent flag for every package of the user in one update.
     */
    public int clearAllNewRentPackageFlag(String uid)
    {
        String strWhere = "userId = ? ";
        String[] selectionArgs = { uid };

        ContentValues values = new ContentValues();
        values.put("isNewRentPkg", "0");

        int count = cxt.getContentResolver().update(BookDBProvider.URI_UserPKG, values, strWhere, selectionArgs);
        return count;
    }

    public boolean checkAudioCategoryExist(String uid, String packageId, String categoryId)
    {
        boolean isExist = false;
        // Returns false both when the cursor is null and when it holds no rows.
        Cursor mCursor = this.getAudioCategoriesCursor(uid, packageId);
        if (mCursor != null)
        {
            if (mCursor.moveToFirst())
            {
                do
                {
                    String c_Id = mCursor.getString(mCursor.getColumnIndexOrThrow("categoryId"));
                    // Category ids are compared ignoring case, so "ABC" matches "abc". The scan
                    // stops at the first match.
                    if (c_Id.equalsIgnoreCase(categoryId))
                    {
                        isExist = true;
                        break;
                    }
                } while (mCursor.moveToNext());
            }

            mCursor.close();
        }

        return isExist;
    }

    public Cursor getAudioCategoriesCursor(String uid, String packageId)
    {
        return cxt.getContentResolver().query(BookDBProvider.URI_AudioCategories, null, "userId = ? AND packageId = ? ", new String[] { uid, packageId }, "priority ASC ");
    }

    public Cursor getAudioBookListCursor(String uid, String packageId, String categoryId)
    {
        return cxt.getContentResolver().query(BookDBProvider.URI_AudioBookList, null, "userId = ? AND packageId = ? AND categoryId = ? ", new String[] { uid, packageId, categoryId }, "online_date ASC ");
    }

    public int getAudioCategoryDataCount(String uid, String packageId, String categoryId)
    {
        int count = 0;

        Cursor mCursor = cxt.getContentResolver().query(BookDBProvider.URI_AudioBookList, null, "userId = ? AND packageId = ? AND categoryId = ? ", new String[] { uid, packageId, categoryId }, "online_date ASC ");
        // Returns 0 when the cursor is null or empty. Otherwise the row count is taken before the
        // cursor is closed.
        if (mCursor != null)
        {
            count = mCursor.getCount();
            mCursor.close();
        }

        return count;
    }

    public HashMap<String, Pair<String, Integer>> getAudioCategoriesData(String uid, String packageId)
    {
        Cursor mCursor = getAudioCategoriesCursor(uid, packageId);
        HashMap<String, Pair<String, Integer>> map = new HashMap<String, Pair<String, Integer>>();
        if (mCursor != null)
        {
            // The cursor is positioned first and the count checked after, so an empty result
            // leaves the map empty.
            mCursor.moveToFirst();
            if (mCursor.getCount() > 0)
            {
                do
                {
                    // A row missing a column is logged and skipped, and the remaining rows are
                    // still read.
                    try
                    {
                        String categoryId = mCursor.getString(mCursor.getColumnIndexOrThrow("categoryId"));
                        String categoryName = mCursor.getString(mCursor.getColumnIndexOrThrow("categoryName"));
                        int priority = mCursor.getInt(mCursor.getColumnIndexOrThrow("priority"));
                        // Rows are keyed by categoryId, so a duplicate id keeps the last row read,
                        // and rows arrive in ascending priority order.
                        map.put(categoryId, new Pair<String, Integer>(categoryName, priority));
                    }
                    catch (IllegalArgumentException e)
                    {
                        e.printStackTrace();
                    }
                } while (mCursor.moveToNext());
            }

            mCursor.close();
        }

        return map;
    }

    public Cursor getAudioBookBasicInfoCursor(String uid, String packageId, String categoryId, String productId)
    {
        return cxt.getContentResolver().query(BookDBProvider.URI_AudioBookList, null, "userId = ? AND packageId = ? AND categoryId = ? AND product_id = ? ", new String[] { uid, packageId, categoryId, productId }, null);
    }

    public Cursor getAudioTrackInfoCursor(String uid, String packageId, String categoryId, String productId)
    {
        return cxt.getContentResolver().query(BookDBProvider.URI_AudioTrack, null, "userId = ? AND packageId = ? AND categoryId = ? AND product_id = ? ", new String[] { uid, packageId, categoryId, productId }, "priority ASC ");
    }

    public AudioInfo getAudioBookBasicInfoData(String uid, String packageId, String categoryId, String productId)
    {
        AudioInfo tInfo = null;

        // Returns null when no basic-info row matches. Only the first matching row is read.
        Cursor mCursor = getAudioBookBasicInfoCursor(uid, packageId, categoryId, productId);
        if (mCursor != null)
        {
            mCursor.moveToFirst();
            if (mCursor.getCount() > 0)
            {
                tInfo = new AudioInfo();

                try
                {
                    tInfo.product_id = mCursor.getString(mCursor.getColumnIndexOrThrow("product_id"));
                    tInfo.product_name = mCursor.getString(mCursor.getColumnIndexOrThrow("product_name"));
                    tInfo.cover_path = mCursor.getString(mCursor.getColumnIndexOrThrow("cover_path"));
                    tInfo.cat_id = mCursor.getString(mCursor.getColumnIndexOrThrow("categoryId"));
                    tInfo.author = mCursor.getString(mCursor.getColumnIndexOrThrow("author"));
                    tInfo.author_ori = mCursor.getString(mCursor.getColumnIndexOrThrow("author_ori"));
                    tInfo.cp = mCursor.getString(mCursor.getColumnIndexOrThrow("cp"));
                    tInfo.cp_ori = mCursor.getString(mCursor.getColumnIndexOrThrow("cp_ori"));
                    tInfo.desc = mCursor.getString(mCursor.getColumnIndexOrThrow("desc"));
                    tInfo.online_date = mCursor.getLong(mCursor.getColumnIndexOrThrow("online_date"));
                    tInfo.offline_date = mCursor.getLong(mCursor.getColumnIndexOrThrow("offline_date"));
                    tInfo.released = mCursor.getLong(mCursor.getColumnIndexOrThrow("released"));
                }
                catch (IllegalArgumentException e)
                {
                    e.printStackTrace();
                }
            }

            mCursor.close();
        }


        // Tracks are loaded only once the basic info exists, so a book with no basic-info row
        // never gets tracks.
        if (tInfo != null)
        {
            Cursor nCursor = getAudioTrackInfoCursor(uid, packageId, categoryId, productId);
            if (nCursor != null)
            {
                // Tracks come back in ascending priority order, and that order is kept in
                // trackInfos.
                nCursor.moveToFirst();
                if (nCursor.getCount() > 0)
                {
                    do
                    {
                        AudioInfo.TrackInfo track = new AudioInfo.TrackInfo();

                        // A track whose columns cannot all be read is still added below, keeping
                        // the fields that were read before the failure.
                        try
                        {
                            track.id = nCursor.getInt(nCursor.getColumnIndexOrThrow("id"));
                            track.priority = nCursor.getInt(nCursor.getColumnIndexOrThrow("priority"));
                            track.file_length = nCursor.getInt(nCursor.getColumnIndexOrThrow("file_length"));
                            track.content = nCursor.getString(nCursor.getColumnIndexOrThrow("content"));
                            track.name = nCursor.getString(nCursor.getColumnIndexOrThrow("name"));
                            track.url = nCursor.getString(nCursor.getColumnIndexOrThrow("url"));
                        } catch (IllegalArgumentException e)
                        {
                            e.printStackTrace();
                        }

                        tInfo.trackInfos.add(track);
                    } while (nCursor.moveToNext());
                }

                nCursor.close();
            }
        }

        return tInfo;
    }

    public int clearAllMissionAwardUnread(String uid)
    {
        String strWhere = "userId = ?";
        String[] selectionArgs = { uid };

        ContentValues values = new ContentValues();
        // Marks every award of the user as read, whatever its current state.
        values.put("read", 1);

        int count = cxt.getContentResolver().update(BookDBProvider.URI_MissionAwards, values, strWhere, selectionArgs);
        return count;
    }

    public int clearAllMissionActivityUnread(String uid)
    {
        String strWhere = "userId = ?";
        String[] selectionArgs = { uid };

        ContentValues values = new ContentValues();
        // Marks every mission activity of the user as read.
        values.put("read", 1);

        int count = cxt.getContentResolver().update(BookDBProvider.URI_MissionActivity, values, strWhere, selectionArgs);
        return count;
    }

    public int updateBookDirection(String bookId, String direction)
    {
        String strWhere = "bookId = ?";
        String[] selectionArgs = { bookId };

        ContentValues values = new ContentValues();
        values.put("direction", direction);

        // Matches by bookId only, so every detail row for this book gets the new direction.
        int count = cxt.getContentResolver().update(BookDBProvider.URI_BookDetail, values, strWhere, selectionArgs);
        return count;
    }

    public String getBookDirection(String bookId)
    {
        String direction = "";
        String [] projections = {"direction"};
        String strWhere = "bookId = ? ";
        String [] selectionArgs = { bookId };

        Cursor cursor = cxt.getContentResolver().query(BookDBProvider.URI_BookDetail, projections, strWhere, selectionArgs, null);
        if (cursor != null)
        {
            // Only the first matching row is read. The method returns "" when there is no row or
            // the column is absent.
            if (cursor.moveToFirst())
            {
                try {
                    direction = cursor.getString(cursor.getColumnIndexOrThrow("direction"));
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }

            cursor.close();
        }

        return direction;
    }

    public Cursor getUnreadDownloadedBook(String productId, String bookDownloadTypes, String IsbnCodes, String categoryId)
    {
        // for unread book query cursor
        String userId = SystemManager.getInstance().getCurrentUser();
        String lastLocalBookFormat = PersonalLogic.getInstance().getLastLocalFormat();
        String format = "-1";
        // Maps the last local format to the provider's format code: PDF gives "3", EPUB gives "0",
        // and anything else gives "-1".
        if (lastLocalBookFormat.equals(BookShelfLogic.PDF))
        {
            format = "3";
        }
        else if (lastLocalBookFormat.equals(BookShelfLogic.EPUB))
        {
            format = "0";
        }

        // The selection is null, and the arguments are passed positionally in the order userId,
        // productId, format, download types, categoryId, "false", ISBN codes. The provider reads
        // them by position, so this order must stay as it is.
        Cursor cursor = cxt.getContentResolver().query(BookMutliCmdProvider.URI_GetLocalDownloadedContent, null, null, new String[]{userId, productId, format, bookDownloadTypes, categoryId, "false", IsbnCodes}, null);
        return cursor;
    }

    public Cursor getOMIAEventArticleByCursor(String userId, String eventId)
    {
        String[] selectionArgs = {userId, eventId};
        // The selection is null, so the provider interprets userId and eventId from their position
        // in selectionArgs.
        return cxt.getContentResolver().query(BookDBProvider.URI_OMIAEventArticle, null, null, selectionArgs, null);
    }

    public String getOMIAEventArticleURL(String userId, String eventId, String articleId)
    {
        String url = "";

        String columns[] = null;
        String strWhere = "userId = ? AND book_id = ? AND article_id = ? ";
        String [] values = { userId, eventId, articleId };
        String orderBy = "priority ASC ";

        // With ordering by priority, the URL of the lowest-priority matching article is used.
        Cursor mCursor = cxt.getContentResolver().query(BookDBProvider.URI_OMIAEventArticle, columns, strWhere, values, orderBy);
        if (mCursor != null)
        {
            if (mCursor.moveToFirst())
            {
                try {
                    String _url = mCursor.getString(mCursor.getColumnIndexOrThrow("url"));
                    // A null or empty stored url leaves the result as "", so callers never receive
                    // null.
                    if (_url != null && _url.length() > 0)
                        url = _url;
                } catch (Exception e) {
                }
            }

            mCursor.close();
        }

        return url;
    }

    public Cursor getOMIAEventArticleURLForMission(String userId, String mission_id)
    {
        String columns[] = null;
        String strWhere = "userId = ? AND book_id = ? AND mission = ? ";
        // Only articles flagged with mission = "1" under this mission id are returned.
        String [] values = { userId, mission_id, "1" };
        String orderBy = "priority ASC ";

        return cxt.getContentResolver().query(BookDBProvider.URI_OMIAEventArticle, columns, strWhere, values, orderBy);
    }

    public int getRecommendKeywordCount()
    {
        int count = 0;

        // Counts every row the provider returns. A null cursor counts as 0.
        Cursor mCursor = cxt.getContentResolver().query(BookMutliCmdProvider.URI_GetRecommendKeyword, null, null, null, null);
        if (mCursor != null)
        {
            count = mCursor.getCount();
            mCursor.close();
        }

        return count;
    }

    //---------------------------------------------------------------------------CategorySelectedTimes----------------------------------------------------------------------------
    public long getCategorySelectedTimes(String uid, String packageId, String customCategoryId)
    {
        // Returns 0 both when no row matches and when the row cannot be read.
        long selectedTimes = 0;

        String columns[] = null;
        String strWhere = "userId = ? AND packageId = ? AND customCategoryId = ?";
        String [] values = { uid, packageId, customCategoryId };
        String customCategoryIdTemp = "";
        String nameTemp = "";
        long selectedTimesTemp = 0;

        Cursor mCursor = cxt.getContentResolver().query(BookDBProvider.URI_CustomCategories, columns, strWhere, values, null);
        if (mCursor != null)
        {
            if (mCursor.moveToFirst())
            {
                try {
                    customCategoryIdTemp = mCursor.getString(mCursor.getColumnIndexOrThrow("customCategoryId"));
                    nameTemp = mCursor.getString(mCursor.getColumnIndexOrThrow("name"));
                    selectedTimesTemp = mCursor.getLong(mCursor.getColumnIndexOrThrow("selectedTimes"));

                    Log.d("###", "getCategorySelectedTimes id = " + customCategoryIdTemp + " name = " + nameTemp + " times = " + selectedTimesTemp);

                    selectedTimes = selectedTimesTemp;

                } catch (Exception e) {
                }
            }

            mCursor.close();
        }

        return selectedTimes;
    }

    public int updateCategorySelectedTimes(String uid, String packageId, String customCategoryId, long selectedTimes)
    {
        String strWhere = "userId = ? AND packageId = ? AND customCategoryId = ?";
        String[] selectionArgs = { uid, packageId, customCategoryId };

        ContentValues values = new ContentValues();
        // Overwrites the stored count with the given value rather than adding to it.
        values.put("selectedTimes", selectedTimes);

        int count = cxt.getContentResolver().update(BookDBProvider.URI_CustomCategories, values, strWhere, selectionArgs);
        return count;
    }

    public void refreshCategorySelectedTimes(String uid, String packageId, String customCategoryId)
    {
        // The read and increment run on the executor, off the calling thread, so the method
        // returns before the count changes.
        executor.execute(() -> {

            long selectedTimes = 0;

            String columns[] = null;
            String strWhere = "userId = ? AND packageId = ? AND customCategoryId = ?";
            String [] values = { uid, packageId, customCategoryId };
            String customCategoryIdTemp = "";
            String nameTemp = "";
            long selectedTimesTemp = 0;

            Cursor mCursor = cxt.getContentResolver().query(BookDBProvider.URI_CustomCategories, columns, strWhere, values, null);
            if (mCursor != null)
            {
                if (mCursor.moveToFirst())
                {
                    try {
                        customCategoryIdTemp = mCursor.getString(mCursor.getColumnIndexOrThrow("customCategoryId"));
                        nameTemp = mCursor.getString(mCursor.getColumnIndexOrThrow("name"));
                        selectedTimesTemp = mCursor.getLong(mCursor.getColumnIndexOrThrow("selectedTimes"));

                        Log.d("###", "getCategorySelectedTimes id = " + customCategoryIdTemp + " name = " + nameTemp + " times = " + selectedTimesTemp);

                        selectedTimes = selectedTimesTemp;

                    } catch (Exception e) {
                        // A failed read is marked with -1 so the update below is skipped rather
                        // than overwriting the stored count.
                        selectedTimes = -1;
                    }
                }

                mCursor.close();
            }

            // When no matching row exists, selectedTimes stays 0 and the update writes 1, but its
            // where clause matches nothing, so no row is created.
            if (selectedTimes != -1)
            {
                String strWhereUpdate = "userId = ? AND packageId = ? AND customCategoryId = ?";
                String[] selectionArgsUpdate = { uid, packageId, customCategoryId };

                ContentValues valuesUpdate = new ContentValues();
                // Increments by one relative to the value just read, for example 4 becomes 5.
                valuesUpdate.put("selectedTimes", selectedTimes+1);

                cxt.getContentResolver().update(BookDBProvider.URI_CustomCategories, valuesUpdate, strWhereUpdate, selectionArgsUpdate);
            }

            handler.post(() -> {

            });

        });
    }

    //---------------------------------------------------------------------------Summary-----------------------------------------------------------------------------------
    public List<SummaryData> getSummary(String userId, String bookId)
    {
        List<SummaryData> dataList = new ArrayList<>();

        String[] selectionArgs = new String[] { userId, bookId };
        Cursor cursor = cxt.getContentResolver().query(BookDBProvider.URI_Summary, null, "userId = ? AND bookId = ? ", selectionArgs, "chapter_no ASC");
        if (cursor != null)
        {
            if (cursor.moveToFirst())
            {
                do {
                    // A row missing a column is skipped on its own, so the list holds only the
                    // rows that read fully.
                    try
                    {
                        int type = cursor.getInt(cursor.getColumnIndexOrThrow("type"));
                        String chapter_no = cursor.getString(cursor.getColumnIndexOrThrow("chapter_no"));
                        String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
                        String content = cursor.getString(cursor.getColumnIndexOrThrow("content"));
                        dataList.add(new SummaryData(type, chapter_no, title, content));
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                    }

                } while (cursor.moveToNext());
            }

            cursor.close();
        }


        // 排序：先嘗試數字排序，失敗再當字串排序
        if (dataList.size() > 1)
        {
            // Each pair is compared as integers when both chapter numbers parse, and as plain
            // strings otherwise. So "2" sorts before "10", but "2" against "A1" falls back to
            // string order. This overrides the provider's text "chapter_no ASC" order, which would
            // put "10" before "2".
            dataList.sort((a, b) -> {
                try {
                    int numA = Integer.parseInt(a.getChapter_no());
                    int numB = Integer.parseInt(b.getChapter_no());
                    return Integer.compare(numA, numB);
                } catch (NumberFormatException e) {
                    return a.getChapter_no().compareTo(b.getChapter_no());
                }
            });
        }

        return dataList;
    }

    public List<Pair<String, String>> getTop6CategorySelectedTimes(String uid, String packageId)
    {
        List<Pair<String, String>> list = new ArrayList<>();

        String columns[] = null;
        String strWhere = "userId = ? AND packageId = ? ";
        String [] values = { uid, packageId };
        // LIMIT 6 is applied in the query, before the filtering below. The result can therefore
        // hold fewer than six categories even when more qualifying ones exist further down the
        // table.
        String orderBy = "selectedTimes DESC LIMIT 6";
        String customCategoryIdTemp = "";
        String nameTemp = "";
        long selectedTimesTemp = 0;

        Cursor mCursor = cxt.getContentResolver().query(BookDBProvider.URI_CustomCategories, columns, strWhere, values, orderBy);

        // 只拿出現在可取得的分類, 並略過名稱以"書籍-"開頭的分類 <- 給畫面上顯示用
        Set<String> currentUserPkgCategories = UserPreferencesManager.getInstance().getUserPkgCategories(uid, packageId);

        if (mCursor != null)
        {
            if (mCursor.moveToFirst())
            {
                do
                {
                    try {
                        customCategoryIdTemp = mCursor.getString(mCursor.getColumnIndexOrThrow("customCategoryId"));
                        nameTemp = mCursor.getString(mCursor.getColumnIndexOrThrow("name"));
                        selectedTimesTemp = mCursor.getLong(mCursor.getColumnIndexOrThrow("selectedTimes"));

                        // A category is kept only if it was selected at least once, is not named
                        // with the "書籍-" prefix, and appears in the user's package categories
                        // under the key "id;name", for example "12;Novels".
                        if ((selectedTimesTemp > 0) && (!nameTemp.startsWith("書籍-")) && currentUserPkgCategories.contains(customCategoryIdTemp+";"+nameTemp))
                        {
                            Log.d("###", "getTop6CategorySelectedTimes id = " + customCategoryIdTemp + " name = " + nameTemp + " times = " + selectedTimesTemp);
                            list.add(new Pair<String, String>(customCategoryIdTemp, nameTemp));
                        }
                    } catch (Exception e) {
                    }

                } while (mCursor.moveToNext());
            }

            mCursor.close();
        }

        return list;
    }

    public int removeDownloadRecord(String userId, StringBuilder bookIds)
    {
        // 計算之後佔位符所需要的數量
        long count = bookIds.chars().filter(ch -> ch == ',').count() + 1L;
        // 產生對應數量的占位符
        StringBuilder placeholders = new StringBuilder();
        for (int i = 0; i < count; i++)
        {
            placeholders.append("?");
            if (i < count - 1)
            {
                placeholders.append(",");
            }
        }

        // The ids are bound as arguments rather than joined into the SQL, so their text never
        // becomes part of the statement.
        String where = "userId = ? AND bookId IN (" + placeholders + ")";
        // String.split drops trailing empty strings, so the number of ids here follows the commas
        // only while no id is empty. For "a,b,c" the where clause gets "?,?,?" and selectionArgs
        // becomes {userId, "a", "b", "c"}.
        String[] bookIdArgs = bookIds.toString().split(",");
        String[] selectionArgs = new String[bookIdArgs.length + 1];
        selectionArgs[0] = String.valueOf(userId);
        System.arraycopy(bookIdArgs, 0, selectionArgs, 1, bookIdArgs.length);

        // Returns the number of rows the provider reports as deleted, which is 0 when no listed
        // book belongs to this user.
        int count_ = cxt.getContentResolver().delete(BookDBProvider.URI_DownloadHistory, where, selectionArgs);

        return count_;
    }
}
