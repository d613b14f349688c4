/*
 * A content provider that answers download-scheduling queries and applies batched row updates on
 * the book database. For a query, it matches the URI to an index, builds SQL text with the
 * caller's values escaped into it, and runs that text on the readable database. For a bulk insert,
 * it updates each row by its key columns inside one transaction, then hands the rows that matched
 * nothing to another provider's bulkInsert. The central query picks the single next download queue
 * entry by ranking entries in priority bands around the reader's chapter and page. All instances
 * share one static database handle that initCreate sets, so initCreate must run before query or
 * bulkInsert. Most failures are caught and printed rather than thrown.
 */
package com.cyvoria.eReader.db.provider;

import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.cyvoria.eReader.db.BaseDBProvider;
import com.cyvoria.eReader.db.HamiDatabase;
import com.cyvoria.eReader.db.book.BookDB4;

import java.util.ArrayList;

public class StreamingDownloadProvider extends BaseDBProvider {
    /**
     * Every public URI below is built from this authority, and the static block registers each of
     * them with the matcher under the same authority.
     */
    private final static String AUTHORITY = "com.weldevan.eReader.db.provider.StreamingDownloadProvider";

    // match index
    private static final int                GET_DOWNLOAD_ITEM                           = 1;
    /**
     * These are the indices the matcher returns for the URIs. Query and bulkInsert dispatch on
     * them with if/else chains, so a new index needs both a matcher entry and a branch.
     */
    private static final int                GET_BOOK_ALL_QUEUE_ITEM                     = 3;
    private static final int                GET_CHAPTER_ALL_QUEUE_ITEM                  = 4;

    private static final int                BULK_INSERT_DOWNLOAD_QUEUE_ITEM             = 5;
    private static final int                BULK_INSERT_CHAPTER_DOWNLOADED              = 6;
    private static final int                BULK_INSERT_CHAPTER_DETAIL                  = 7;
    private static final int                BULK_INSERT_ITEM_DETAIL                     = 8;
    private static final int                BULK_INSERT_BOOK_DOWNLOADED                 = 9;

    private static final int                GET_BOOK_DOWNLOADING_ITEM                   = 10;

    private static final int                GET_BOOK_DOWNLOAD_NEED_INFO                 = 11;

    private static final int                GET_BOOK_ALL_NOT_YET_DOWNLOAD_ITEM          = 12;
    private static final int                GET_CHAPTER_ALL_NOT_YET_DOWNLOAD_ITEM       = 13;

    private static final int                GetPageInChapterByBookId                    = 14;

    private static final int                GetPercentInchapter                    = 15;

    // download queue state
    public static final int                 QUEUE_STATE_ERROR                           = -1;
    /**
     * These states are written as literal numbers into the generated SQL. The outer filter of
     * getDownloadItem keeps waiting, downloading and error entries, which leaves paused entries
     * out of scheduling.
     */
    public static final int                 QUEUE_STATE_PAUSE                           = 0;
    public static final int                 QUEUE_STATE_WAITING                         = 1;
    public static final int                 QUEUE_STATE_DOWNLOADING                     = 2;

    // get download item
    public static final Uri                 URI_GET_DOWNLOAD_ITEM                       = Uri.parse("content://" + AUTHORITY + "/"
                                                                                                   + "GET_DOWNLOAD_ITEM");
    /**
     * Each URI ends in a path segment named after its operation. Callers pass the matching
     * selectionArgs listed beside the branches in query.
     */
    public static final Uri                 URI_GET_BOOK_ALL_QUEUE_ITEM                 = Uri.parse("content://" + AUTHORITY + "/"
                                                                                                   + "GET_BOOK_ALL_QUEUE_ITEM");
    public static final Uri                 URI_GET_CHAPTER_ALL_QUEUE_ITEM              = Uri.parse("content://" + AUTHORITY + "/"
                                                                                                   + "GET_CHAPTER_ALL_QUEUE_ITEM");
    public static final Uri                 URI_GET_BOOK_DOWNLOAD_NEED_INFO             = Uri.parse("content://" + AUTHORITY + "/"
                                                                                                   + "GET_BOOK_DOWNLOAD_NEED_INFO");
    public static final Uri                 URI_GET_BOOK_ALL_NOT_YET_DOWNLOAD_ITEM      = Uri.parse("content://" + AUTHORITY + "/"
                                                                                                   + "GET_BOOK_ALL_NOT_YET_DOWNLOAD_ITEM");
    public static final Uri                 URI_GET_CHAPTER_ALL_NOT_YET_DOWNLOAD_ITEM   = Uri.parse("content://" + AUTHORITY + "/"
                                                                                                   + "GET_CHAPTER_ALL_NOT_YET_DOWNLOAD_ITEM");

    public static final Uri                 URI_GetPageInChapterByBookId                = Uri.parse("content://" + AUTHORITY + "/"
                                                                                                   + "GetPageInChapterByBookId");


    // bulk insert
    public static final Uri                 URI_BULK_INSERT_DOWNLOAD_QUEUE_ITEM         = Uri.parse("content://" + AUTHORITY + "/"
                                                                                                   + "BULK_INSERT_DOWNLOAD_QUEUE_ITEM");
    public static final Uri                 URI_BULK_INSERT_CHAPTER_DOWNLOADED          = Uri.parse("content://" + AUTHORITY + "/"
                                                                                                   + "BULK_INSERT_CHAPTER_DOWNLOADED");
    public static final Uri                 URI_BULK_INSERT_CHAPTER_DETAIL              = Uri.parse("content://" + AUTHORITY + "/"
                                                                                                   + "BULK_INSERT_CHAPTER_DETAIL");
    public static final Uri                 URI_BULK_INSERT_ITEM_DETAIL                 = Uri.parse("content://" + AUTHORITY + "/"
                                                                                                   + "BULK_INSERT_ITEM_DETAIL");
    public static final Uri                 URI_BULK_INSERT_BOOK_DOWNLOADED             = Uri.parse("content://" + AUTHORITY + "/"
                                                                                                   + "BULK_INSERT_BOOK_DOWNLOADED");
    public static final Uri                 URI_GetPercentInchapter             = Uri.parse("content://" + AUTHORITY + "/"
                                                                                                   + "GetPercentInchapter");
    
    
    /**
     * The queue types are written into SQL by getDownloadItem. Preload entries form band 1, high
     * entries fill the chapter and page bands, and normal entries fill bands 6 and 7.
     */
    private int QUEUE_TYPE_PRELOAD = 2;
    private int QUEUE_TYPE_NORMAL = 0;
    private int QUEUE_TYPE_HIGH = 1;

    /**
     * This handle is static, so every instance of the provider reads and writes through whichever
     * database object initCreate stored last.
     */
    private static HamiDatabase     mDatabase         = null;                                                     // database

    // Uri 與 match index 的對應
	private static final UriMatcher matcher     = new UriMatcher(-1);
	
	static {
		// Each public URI is registered under its own index. An index with no entry here can never
		// be produced by match, whatever branch query holds for it.
		matcher.addURI(AUTHORITY,   GetUriPath(URI_GET_DOWNLOAD_ITEM),                   GET_DOWNLOAD_ITEM);
		matcher.addURI(AUTHORITY,   GetUriPath(URI_GET_BOOK_ALL_QUEUE_ITEM),             GET_BOOK_ALL_QUEUE_ITEM);
		matcher.addURI(AUTHORITY,   GetUriPath(URI_GET_CHAPTER_ALL_QUEUE_ITEM),          GET_CHAPTER_ALL_QUEUE_ITEM);
		matcher.addURI(AUTHORITY,   GetUriPath(URI_GET_BOOK_DOWNLOAD_NEED_INFO),         GET_BOOK_DOWNLOAD_NEED_INFO);
		matcher.addURI(AUTHORITY,   GetUriPath(URI_GET_BOOK_ALL_NOT_YET_DOWNLOAD_ITEM),  GET_BOOK_ALL_NOT_YET_DOWNLOAD_ITEM);
		matcher.addURI(AUTHORITY,   GetUriPath(URI_GET_CHAPTER_ALL_NOT_YET_DOWNLOAD_ITEM),GET_CHAPTER_ALL_NOT_YET_DOWNLOAD_ITEM);
		
        matcher.addURI(AUTHORITY,   GetUriPath(URI_BULK_INSERT_DOWNLOAD_QUEUE_ITEM),	 BULK_INSERT_DOWNLOAD_QUEUE_ITEM);
        matcher.addURI(AUTHORITY,   GetUriPath(URI_BULK_INSERT_CHAPTER_DOWNLOADED),      BULK_INSERT_CHAPTER_DOWNLOADED);
        matcher.addURI(AUTHORITY,   GetUriPath(URI_BULK_INSERT_CHAPTER_DETAIL),          BULK_INSERT_CHAPTER_DETAIL);
        matcher.addURI(AUTHORITY,   GetUriPath(URI_BULK_INSERT_ITEM_DETAIL),             BULK_INSERT_ITEM_DETAIL);
        matcher.addURI(AUTHORITY,   GetUriPath(URI_BULK_INSERT_BOOK_DOWNLOADED),         BULK_INSERT_BOOK_DOWNLOADED);
        matcher.addURI(AUTHORITY,   GetUriPath(URI_GetPageInChapterByBookId),       GetPageInChapterByBookId);
        matcher.addURI(AUTHORITY,   GetUriPath(URI_GetPercentInchapter),       GetPercentInchapter);
    }

    /**
     * This stores the database from BookDB4 and reports success only when that object is non-null.
     * Query and bulkInsert dereference it without a check.
     */
    @Override
    public boolean initCreate() {
        mDatabase = BookDB4.getDatabase(getContext());
        return mDatabase != null;
    }

    /**
     * This provider supports no delete URI. The exception is raised and caught here only to print
     * a stack trace, and the caller always gets -1.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        try {
            throw new IllegalArgumentException("delete : Unknown URI " + uri);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * Single-row insert is not supported and always returns null. Writes go through bulkInsert
     * instead.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    /**
     * Each branch reads selectionArgs by position and builds a complete SQL string, so rawQuery
     * gets no bind arguments. Too few selectionArgs, an unknown URI or an SQL error is caught
     * below, and the method then returns null or whatever cursor it already had.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = null;
        String selectSql = null;

        // A URI that is not registered yields -1 and reaches the final else branch.
        int qType = matcher.match(uri);

        try {
        	// Empty or null bookId, chapter and pageNo each change which priority bands
        	// getDownloadItem builds. Passing all four positions is still required, because the
        	// array is indexed directly.
        	if (qType == GET_DOWNLOAD_ITEM){ // selectionArgs : { userId, bookId, chapter, pageNo }
                String userId = selectionArgs[0];
                String bookId = selectionArgs[1];
                String chapterId = selectionArgs[2];
                String pageNo = selectionArgs[3];

                selectSql = getDownloadItem(userId, bookId, chapterId, pageNo);
                cursor = mDatabase.getReadableDatabase().rawQuery(selectSql, null);

            } else if (qType == GET_BOOK_ALL_QUEUE_ITEM){  // selectionArgs : { bookId }
                selectSql = getBookAllItem(selectionArgs[0]);
                cursor = mDatabase.getReadableDatabase().rawQuery(selectSql, null);

            } else if (qType == GET_CHAPTER_ALL_QUEUE_ITEM){ // selectionArgs : { bookId, chapter }
                selectSql = getChapterAllItem(selectionArgs[0], selectionArgs[1]);
                cursor = mDatabase.getReadableDatabase().rawQuery(selectSql, null);

            } else if (qType == GET_BOOK_DOWNLOADING_ITEM){  // selectionArgs : { userId }
                selectSql = getBookDownloadingItem(selectionArgs[0]);
                cursor = mDatabase.getReadableDatabase().rawQuery(selectSql, null);

            }  else if (qType == GET_BOOK_DOWNLOAD_NEED_INFO){  // selectionArgs : { userId, bookId }
                selectSql = getBookDownloadNeedInfo(selectionArgs[0], selectionArgs[1]);
                cursor = mDatabase.getReadableDatabase().rawQuery(selectSql, null);

            }  else if (qType == GET_BOOK_ALL_NOT_YET_DOWNLOAD_ITEM){ // selectionArgs : { userId, bookId }
                selectSql = getBookAllNotYetDownloadItem(selectionArgs[0], selectionArgs[1]);
                cursor = mDatabase.getReadableDatabase().rawQuery(selectSql, null);

            } else if (qType == GET_CHAPTER_ALL_NOT_YET_DOWNLOAD_ITEM){ // selectionArgs : { userId, bookId, chapter }
                selectSql = getChapterAllNotYetDownloadItem(selectionArgs[0], selectionArgs[1], selectionArgs[2]);
                cursor = mDatabase.getReadableDatabase().rawQuery(selectSql, null);

            } else if (qType == GetPageInChapterByBookId){ // selectionArgs : { bookId, pageNo }
                selectSql =getPageInChapterByBookId(selectionArgs[0], selectionArgs[1]);
                cursor = mDatabase.getReadableDatabase().rawQuery(selectSql, null);

            } else if (qType == GetPercentInchapter){ // selectionArgs : { bookId, percent }
                selectSql =getPercentInchapter(selectionArgs[0], selectionArgs[1]);
                cursor = mDatabase.getReadableDatabase().rawQuery(selectSql, null);

            } else{
                throw new IllegalArgumentException("query : Unknown URI " + uri);
            }
            
            // Registering the URI lets observers of this cursor, such as a CursorLoader, be told
            // when notifyChange is later called for that same URI.
            cursor.setNotificationUri(getContext().getContentResolver(), uri); // for cursor_loader

        } catch (Exception e) {
            e.printStackTrace();
        }

        return cursor;
    }


    /**
     * No update URI is supported. The method always logs a stack trace and returns -1.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = -1;

        try {
            throw new IllegalArgumentException("update : Unknown URI " + uri);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return count;
    }

    /**
     * The value returned is whatever insertOrUpdate reports, which is the update count of the last
     * row in the batch. It is -1 for an unknown URI, and it is also -1 for an empty array, because
     * no row is processed.
     */
    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        int result = -1;
        // The writable database is fetched outside the try block, so a failure here reaches the
        // caller instead of being printed.
        SQLiteDatabase db = mDatabase.getWritableDatabase();
        int qType = matcher.match(uri);

        try {

            // Each URI maps to a table name literal that insertOrUpdate and serverInsert compare
            // by reference, so these literals must stay identical to the ones compared there.
            if (qType == BULK_INSERT_DOWNLOAD_QUEUE_ITEM) {
                result = insertOrUpdate("DownloadQueue", db, values);
            } else if (qType == BULK_INSERT_CHAPTER_DOWNLOADED) {
                result = insertOrUpdate("ChapterDownloaded", db, values);
            } else if (qType == BULK_INSERT_CHAPTER_DETAIL) {
                result = insertOrUpdate("ChapterDetail", db, values);
            } else if (qType == BULK_INSERT_ITEM_DETAIL) {
                result = insertOrUpdate("ItemDetail", db, values);
            } else if (qType == BULK_INSERT_BOOK_DOWNLOADED) {
                result = insertOrUpdate("BookDownloaded", db, values);
            } else {
                throw new IllegalArgumentException("bulkInsert : Unknown URI " + uri);
            }

            // Observers of the bulk-insert URI are notified only when the last row updated at
            // least one existing row.
            if (result > 0)
                getContext().getContentResolver().notifyChange(uri, null);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }   

    // 查詢使用者曾擁有的書籍資訊
    private String getBookDownloadNeedInfo(String userId, String bookId){
        // This returns the bookIsTrial, format and serverCacheId columns for one user and one
        // book. A book with no BookDetail row is dropped by the inner join, and the result is then
        // empty.
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT ");
        sb.append("\tbookIsTrial, ");
        sb.append("\tformat, ");
        sb.append("\tserverCacheId ");
        sb.append("FROM CloudBookList ");
        sb.append("INNER JOIN BookDetail ON BookDetail.bookId = CloudBookList.bookId ");
        sb.append("WHERE CloudBookList.userId ="+ toSqlString(userId) +" ");
        sb.append("AND CloudBookList.bookId="+ toSqlString(bookId) +" ");

        return sb.toString();
    }

    // 取得使用者下載中的書籍清單
    private String getBookDownloadingItem(String userId){
        // This lists the user's books that have isDownloaded equal to 0 and a downloadType other
        // than 0 or 2, joined to BookDetail so the rows carry bookName. Rows are ordered by
        // downloadState, lowest first.
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT ");
        sb.append("\tBookDownloaded.*, bookName ");
        sb.append("FROM BookDownloaded ");
        sb.append("INNER JOIN BookDetail ON  BookDetail.bookId = BookDownloaded.bookId ");
        sb.append("WHERE isDownloaded = 0 ");
        sb.append("AND ");
        sb.append("\tBookDownloaded.downloadType <> 0 ");
        sb.append("AND ");
        sb.append("\tBookDownloaded.downloadType <> 2 ");
        sb.append("AND ");
        sb.append("\tBookDownloaded.userId = "+ toSqlString(userId) +" ");
        sb.append("ORDER BY downloadState ASC ");

        return sb.toString();
    }

    // 取得下載項目 (書或章節 + 章內位置 + page翻閱內容)
    private String getDownloadItem(String userId, String bookId, String chapterId, String pageNo){
        // This builds one UNION query in which each branch labels DownloadQueue rows with a
        // priority band. The outer query keeps waiting, downloading and error states and returns
        // only the lowest-sorting row. For example, with bookId B, chapter 3 and page 10: preload
        // rows get band 1, chapter 3 pages from 10 upward get band 2, chapter 3 pages below 10 get
        // band 3, chapters above 3 get band 4, chapters below 3 get band 5, normal rows get band 6
        // and failed normal rows get band 7.
        StringBuilder query = new StringBuilder();

        String bookFilter = "";
        String pageSelect = "";
        String chapterSelect = "";
        // Both position values are cast to NUMERIC in SQL, so "10" is compared as a number and
        // sorts after "9", not as text before it.
        String pageValue = toSqlNumber(pageNo);
        String chapterValue = toSqlNumber(chapterId);

        // When bookId is null or empty, the filter is an empty string and the preload and high
        // bands cover every book. Bands 6 and 7 never use this filter.
        if (bookId != null && !"".equals(bookId))
            bookFilter = "bookId="+ toSqlString(bookId) +" AND ";

        // These page-only bands do not exclude the error state. They are used only when no chapter
        // is given.
        if (pageNo != null && !"".equals(pageNo)){

            // 高優先下載, pageNo 往後
            pageSelect = "UNION "
                    +"SELECT '2' AS priority, * FROM DownloadQueue WHERE "+ bookFilter +" pageNo >= " + pageValue + " AND queueType = "+ QUEUE_TYPE_HIGH +" "
                    // 高優先下載, pageNo 往前
                    +"UNION "
                    +"SELECT '3' AS priority, * FROM DownloadQueue WHERE "+ bookFilter +" pageNo < "+ pageValue +" AND queueType = "+ QUEUE_TYPE_HIGH +" ";
        }

        // With a chapter but no page, the whole chapter and all later chapters share band 2, and
        // earlier chapters take band 3.
        if (chapterId != null && !"".equals(chapterId)){
            // chapter + pageNo 下載
            if (pageNo != null && !"".equals(pageNo)){

                // 高優先下載, chapter (+pageNo)
                chapterSelect = "UNION "
                        +"SELECT '2' AS priority, * FROM DownloadQueue WHERE "+ bookFilter +" chapter = "+ chapterValue +" AND pageNo >= "+ pageValue +" AND queueType = "+ QUEUE_TYPE_HIGH +" AND queueState <> "+ QUEUE_STATE_ERROR +" "
                        +"UNION "
                        +"SELECT '3' AS priority, * FROM DownloadQueue WHERE "+ bookFilter +" chapter = "+ chapterValue +" AND pageNo < "+ pageValue +" AND queueType = "+ QUEUE_TYPE_HIGH +" AND queueState <> "+ QUEUE_STATE_ERROR +" "
                        // 高優先下載, chapter 往後
                        +"UNION "
                        +"SELECT '4' AS priority, * FROM DownloadQueue WHERE "+ bookFilter +" chapter > "+ chapterValue +" AND queueType = "+ QUEUE_TYPE_HIGH +" AND queueState <> "+ QUEUE_STATE_ERROR +" "
                        // 高優先下載, chapter 往前
                        +"UNION "
                        +"SELECT '5' AS priority, * FROM DownloadQueue WHERE "+ bookFilter +" chapter < "+ chapterValue +" AND queueType = "+ QUEUE_TYPE_HIGH +" AND queueState <> "+ QUEUE_STATE_ERROR +" ";

            } else {

                // chapter 下載
                chapterSelect = "UNION "
                        +"SELECT '2' AS priority, * FROM DownloadQueue WHERE "+ bookFilter +" chapter >= "+ chapterValue +" AND queueType = "+ QUEUE_TYPE_HIGH +" AND queueState <> "+ QUEUE_STATE_ERROR +" "
                        // 高優先下載, chapter 往前
                        +"UNION "
                        +"SELECT '3' AS priority, * FROM DownloadQueue WHERE "+ bookFilter +" chapter < "+ chapterValue +" AND queueType = "+ QUEUE_TYPE_HIGH +" AND queueState <> "+ QUEUE_STATE_ERROR +" ";
            }

        } else {
            // 無章節時只依 pageNo 排序
            chapterSelect = pageSelect;
        }

        // The band labels are one-character text literals, so ordering them as text gives the same
        // order as ordering them as numbers. A two-digit band would sort between 1 and 2.
        query.append("SELECT * FROM ( ");

        // 1 底書下載 (preload)
        query.append("\tSELECT '1' AS priority, * FROM DownloadQueue WHERE "+ bookFilter + " queueType = "+ QUEUE_TYPE_PRELOAD +" AND queueState <> "+ QUEUE_STATE_ERROR + " ");
        // A row can satisfy several branches with different band labels, so UNION keeps each
        // labelled copy. LIMIT 1 after ordering then takes the lowest band.
        query.append(chapterSelect);

        // 6 !!! 一般下載次序 !!!
        query.append(	"\tUNION ");
        // Bands 6 and 7 are not limited by bookFilter, so a normal entry from any book can be
        // chosen once no preload or high entry qualifies.
        query.append(	"\tSELECT '6' AS priority, * FROM DownloadQueue WHERE queueType = "+ QUEUE_TYPE_NORMAL + " AND queueState <> "+ QUEUE_STATE_ERROR + " ");

        // 7 下載失敗重試 (一般下載次序)
        query.append(	"\tUNION ");
        query.append(	"\tSELECT '7' AS priority, * FROM DownloadQueue WHERE queueType = "+ QUEUE_TYPE_NORMAL + " AND queueState = "+ QUEUE_STATE_ERROR + " ");


        // Ties within a band are broken in this order: higher queueType first, then downloading
        // before waiting before error, then oldest LastModifiedTime, then lowest rank. Both of the
        // last two are cast to INTEGER so that they compare numerically.
        query.append(" ) AS queue "); // close from (

        // where 條件
        query.append("WHERE queueState = 1 OR queueState = 2 OR queueState = -1 ");

        // order by 順序
        query.append("ORDER BY priority ASC, queueType DESC, queueState DESC, CAST(LastModifiedTime AS INTEGER) ASC, CAST(rank AS INTEGER) ASC ");

        // Only the single next entry is returned, so the cursor holds zero or one row.
        query.append("LIMIT 1;");

        return query.toString();
    }


    // 取要用來下載單章的item s
    private String getChapterAllItem(String bookId, String chapterId){

        // The item subquery has no _id column, so the selected _id comes from the ChapterDetail
        // subquery.
        String itemFrom = "FROM ( SELECT "
                +"chapterId, "
                +"itemId, "
                +"pageNo, "
                +"fileName, "
                +"urlFileName, "
                +"rank "
                +"FROM ItemDetail "
                +"WHERE bookId = "+ toSqlString(bookId) +") AS Item ";

        // The unqualified bookId can only resolve to Chapter.bookId, because the Item subquery
        // does not expose that column.
        String itemWhere = "WHERE bookId ="+ toSqlString(bookId) +" AND Chapter.chapter = "+ toSqlNumber(chapterId) +" ";
        String itemOrderBy = "ORDER BY Chapter.chapter, Item.pageNo ASC ";
        // Grouping by itemId collapses the duplicates produced when several ChapterDetail rows
        // share a chapterId. Each item then appears once, in chapter and page order.
        String groupBy = "GROUP BY itemId ";

        StringBuilder query = new StringBuilder();
        query.append("SELECT ");
        query.append("\t_id, ");
        query.append("\tChapter.bookId AS bookId, ");
        query.append("\tChapter.chapterId AS chapterId, ");
        query.append("\tChapter.chapter AS chapter, ");
        query.append("\tItem.itemId AS itemId, ");
        query.append("\tItem.fileName AS fileName, ");
        query.append("\tItem.urlFileName AS urlFileName, ");
        query.append("\tItem.pageNo AS pageNo, ");
        query.append("\tItem.rank AS rank ");
        query.append(itemFrom);
        query.append("INNER JOIN (SELECT _id, bookId, chapterId, chapter, name FROM ChapterDetail) AS Chapter on Chapter.chapterId = Item.chapterId ");
        query.append(itemWhere);
        query.append(groupBy);
        query.append(itemOrderBy);

        return query.toString();
    }

    // 取要用來下載單本書的item s
    private String getBookAllItem(String bookId){

        // This is the same join as getChapterAllItem but without the chapter filter. It covers
        // every item of the book, sorted only by page, and _id again comes from ChapterDetail.
        String itemFrom = "FROM ( SELECT "
                +"chapterId, "
                +"itemId, "
                +"pageNo, "
                +"fileName, "
                +"urlFileName, "
                +"rank "
                +"FROM ItemDetail "
                +"WHERE bookId = "+ toSqlString(bookId) +") AS Item ";
        String itemWhere = "WHERE bookId ="+ toSqlString(bookId) +" ";
        String itemOrderBy = "ORDER BY pageNo ASC ";
        // Grouping by itemId keeps one row per item even when ChapterDetail repeats a chapterId.
        String groupBy = "GROUP BY itemId ";

        StringBuilder query = new StringBuilder();
        query.append("SELECT ");
        query.append("\t_id, ");
        query.append("\tChapter.bookId AS bookId, ");
        query.append("\tChapter.chapterId AS chapterId, ");
        query.append("\tChapter.chapter AS chapter, ");
        query.append("\tItem.itemId AS itemId, ");
        query.append("\tItem.fileName AS fileName, ");
        query.append("\tItem.urlFileName AS urlFileName, ");
        query.append("\tItem.pageNo AS pageNo, ");
        query.append("\tItem.rank AS rank ");
        query.append(itemFrom);
        query.append("INNER JOIN (SELECT _id, bookId, chapterId, chapter, name FROM ChapterDetail) AS Chapter on Chapter.chapterId = Item.chapterId ");
        query.append(itemWhere);
        query.append(groupBy);
        query.append(itemOrderBy);

        return query.toString();
    }


    /**
     * This counts the book's items, up to and including the given page, that share a chapter with
     * the ItemDetail row at that page. For example, if that page's chapter starts at page 9 and
     * there is one item per page, page 12 yields 4.
     */
    private String getPageInChapterByBookId(String bookId, String pageId){

        //取Table
        String Tables;
        // The item listing SQL is reused as a derived table named Items, so the count sees the
        // same grouped rows as the book download list.
        Tables = getBookAllItem(bookId);
        // 與指定頁同章節的項目
        String InnerJoinTable;
        // The join ties every counted row to the ItemDetail row of the requested page. If no such
        // row exists for this book, the count is 0.
        InnerJoinTable = "INNER JOIN ItemDetail ON ItemDetail.bookId = "+toSqlString(bookId) +
                " AND ItemDetail.pageNo = "+ toSqlNumber(pageId) +" AND ItemDetail.chapter = Items.chapter";

        String itemWhere;
        // Only items at or before the requested page are counted, so the count is the page's
        // position within its chapter when there is one item per page.
        itemWhere="WHERE Items.pageNo <= "+toSqlNumber(pageId) + " ";

        StringBuilder query = new StringBuilder();
        query.append("SELECT COUNT(*) AS pageInChapter ");
        query.append("FROM ( ");
        query.append(Tables);
        query.append(" ) AS Items ");

        query.append(InnerJoinTable + " ");
   		query.append(itemWhere);    	

        return query.toString();
    }
    // 取要用來下載單本書的item s - 需另外判斷 Chapter isDownloaded = 0 或 null
    private String getBookAllNotYetDownloadItem(String userId, String bookId){

        // Here _id is taken from ItemDetail, and the chapter side comes from the user's
        // ChapterDownloaded rows, not from ChapterDetail.
        String itemFrom = "FROM ( SELECT "
                +"_id, "
                +"chapterId, "
                +"itemId, "
                +"pageNo, "
                +"fileName, "
                +"urlFileName, "
                +"rank "
                +"FROM ItemDetail "
                +"WHERE bookId = "+ toSqlString(bookId) +") AS Item ";

        // Because this is an inner join, only items whose chapter has a ChapterDownloaded row for
        // this user and book are listed. The IS NULL test below matches rows whose column is null,
        // not missing rows.
        String chapterFrom = "INNER JOIN "
                +"(SELECT "
                +"bookId, "
                +"chapterId, "
                +"chapter, "
                +"isDownloaded "
                +"FROM ChapterDownloaded "
                +"WHERE userId = "+ toSqlString(userId) +" "
                +"AND bookId = "+ toSqlString(bookId) +") AS Chapter ";
        String chapterOnSql = "on Chapter.chapterId = Item.chapterId ";

        // Chapters whose isDownloaded is 0 or null qualify, so a chapter row with any other value
        // drops all of its items.
        String itemWhere = "WHERE bookId ="+ toSqlString(bookId) +" AND \t(Chapter.isDownloaded = 0 OR Chapter.isDownloaded IS NULL) ";
        String itemOrderBy = "ORDER BY Chapter.chapter, pageNo ASC ";

        StringBuilder query = new StringBuilder();
        query.append("SELECT ");
        // There is no GROUP BY here, so if ChapterDownloaded holds two rows for one chapterId,
        // each of that chapter's items appears twice.
        query.append("\t_id, ");
        query.append("\tChapter.bookId AS bookId, ");
        query.append("\tChapter.chapterId AS chapterId, ");
        query.append("\tChapter.chapter AS chapter, ");
        query.append("\tItem.itemId AS itemId, ");
        query.append("\tItem.fileName AS fileName, ");
        query.append("\tItem.urlFileName AS urlFileName, ");
        query.append("\tItem.pageNo AS pageNo, ");
        query.append("\tItem.rank AS rank ");
        query.append(itemFrom);
        query.append(chapterFrom);
        query.append(chapterOnSql);
        query.append(itemWhere);
        query.append(itemOrderBy);

        return query.toString();
    }

    // 取要用來下載單章的item s - 需另外判斷 Chapter isDownloaded = 0 或 null
    private String getChapterAllNotYetDownloadItem(String userId, String bookId, String chapterId){

        // This is the single-chapter version of getBookAllNotYetDownloadItem. The item subquery
        // also selects isDownloaded, but the filter below tests only the chapter's value.
        String itemFrom = "FROM ( SELECT "
                +"_id, "
                +"chapterId, "
                +"itemId, "
                +"pageNo, "
                +"fileName, "
                +"urlFileName, "
                +"rank, "
                +"isDownloaded "
                +"FROM ItemDetail "
                +"WHERE bookId = "+ toSqlString(bookId) +") AS Item ";

        String chapterFrom = "INNER JOIN "
                +"(SELECT "
                +"bookId, "
                +"chapterId, "
                +"chapter, "
                +"isDownloaded "
                +"FROM ChapterDownloaded "
                +"WHERE userId = "+ toSqlString(userId) +" " 
                +"AND bookId = "+ toSqlString(bookId) +") AS Chapter ";
        String chapterOnSql = "on Chapter.chapterId = Item.chapterId ";

        // The chapter is matched by its numeric chapter value through a NUMERIC cast, not by
        // chapterId.
        String itemWhere = "WHERE bookId ="+ toSqlString(bookId) +" AND \tChapter.chapter = "+ toSqlNumber(chapterId) +" AND \t(Chapter.isDownloaded = 0 OR Chapter.isDownloaded IS NULL) \t";
        String itemOrderBy = "ORDER BY Chapter.chapter, Item.pageNo ASC ";

        StringBuilder query = new StringBuilder();
        query.append("SELECT ");
        query.append("\t_id, ");
        query.append("\tChapter.bookId AS bookId, ");
        query.append("\tChapter.chapterId AS chapterId, ");
        query.append("\tChapter.chapter AS chapter, ");
        query.append("\tItem.itemId AS itemId, ");
        query.append("\tItem.fileName AS fileName, ");
        query.append("\tItem.urlFileName AS urlFileName, ");
        query.append("\tItem.pageNo AS pageNo, ");
        query.append("\tItem.rank AS rank ");
        query.append(itemFrom);
        query.append(chapterFrom);
        query.append(chapterOnSql);
        query.append(itemWhere);
        query.append(itemOrderBy);

        return query.toString();
    }


    //----------------------------------------------------------
    private int insertOrUpdate(String tableName, SQLiteDatabase db, ContentValues[] values) {
        // This runs the per-row updates in one transaction and collects the rows that changed
        // nothing. Those rows are passed to serverInsert once the transaction has ended, so the
        // inserts do not run inside this transaction. The value returned is the count of the last
        // row processed.
        int result = -1;

        db.beginTransaction();

        ArrayList<ContentValues> errorList = new ArrayList<ContentValues>();

        try {

            for (ContentValues value : values) {

                // The table name is compared with ==, which holds because bulkInsert passes the
                // same string literals. A name built at runtime would match no branch and would
                // leave result unchanged.
                if (tableName == "DownloadQueue")
                    result = UpdateDownloadQueue(db, value);
                else if (tableName == "ChapterDetail")
                    result = UpdateChapterDetail(db, value);
                else if (tableName == "ChapterDownloaded")
                    result = UpdateChapterDownloaded(db, value);
                else if (tableName == "ItemDetail")
                    result = UpdateItemDetail(db, value);
                else if (tableName == "BookDownloaded")
                    result = UpdateBookDownloaded(db, value);

                // A result below 1 means no existing row had that key, so the row is queued for
                // insertion through the other provider.
                if (result < 1)
                    errorList.add(value);

                // Between rows, this lets other threads reach the database while a long batch is
                // running. It may commit the rows updated so far and start a new transaction.
                db.yieldIfContendedSafely();
            }

        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            // Because success is marked in finally, rows updated before an exception in the loop
            // are still committed by endTransaction.
            db.setTransactionSuccessful();

        }

        db.endTransaction();

        // 未能更新的資料改由 BookDBProvider 新增
        if (errorList.size() > 0){
            // The failed rows are copied into an array, in their original order, for the
            // bulkInsert call.
            ContentValues[] errorValues = new ContentValues[errorList.size()];
            errorList.toArray(errorValues);
            serverInsert(db, tableName, errorValues);
        }

        return result;
    }

    /**
     * String.valueOf turns null into the text null. The result is then wrapped in single quotes
     * with inner quotes doubled, so it can be embedded as an SQL literal.
     */
    private static String toSqlString(String value) {
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    /**
     * The quoted text is cast in SQL. Text without a leading number becomes 0 under SQLite's
     * rules, so a non-numeric id compares as 0.
     */
    private static String toSqlNumber(String value) {
        return "CAST(" + toSqlString(value) + " AS NUMERIC)";
    }

    // 更新BookDownloaded
    private int UpdateBookDownloaded(SQLiteDatabase db, ContentValues values){
        // Each update method matches existing rows on key columns taken from the same
        // ContentValues, so every value must carry those keys. The returned count decides whether
        // the row goes on to the insert path.
        int i = 0;
        String whereClause = "userId = ? AND bookId = ? ";
        String[] WhereArgs = new String[] {values.getAsString("userId"), values.getAsString("bookId")};

        i = db.update("BookDownloaded", values, whereClause, WhereArgs);
        return i;
    }

    // 更新Download Queue 狀態
    private int UpdateDownloadQueue(SQLiteDatabase db, ContentValues values){
        // Queue rows are keyed by book, chapter and item. A match updates every column present in
        // values, which include the key columns themselves.
        int i = 0;
        String whereClause = "bookId = ? AND chapterId = ? AND itemId = ?";
        String[] WhereArgs = new String[] {values.getAsString("bookId"), values.getAsString("chapterId"), values.getAsString("itemId")};

        i = db.update("DownloadQueue", values, whereClause, WhereArgs);
        return i;
    }

    // 寫回DB
    private int UpdateChapterDetail(SQLiteDatabase db, ContentValues values){
        // Chapter detail rows are keyed by book and chapter, with no user column, so they are
        // shared across users.
        int i = 0;
        String whereClause = "bookId = ? AND chapterId = ? ";
        String[] WhereArgs = new String[] {values.getAsString("bookId"), values.getAsString("chapterId")};

        i = db.update("ChapterDetail", values, whereClause, WhereArgs);
        return i;
    }

    private int UpdateChapterDownloaded(SQLiteDatabase db, ContentValues values){
        // Downloaded-chapter rows are keyed per user, book and chapter, and this is the per-user
        // state that the not-yet-downloaded queries read.
        int i = 0;
        String whereClause = "userId = ? AND bookId = ? AND chapterId = ? ";
        String[] WhereArgs = new String[] {values.getAsString("userId"), values.getAsString("bookId"), values.getAsString("chapterId")};

        i = db.update("ChapterDownloaded", values, whereClause, WhereArgs);
        return i;
    }

    private int UpdateItemDetail(SQLiteDatabase db, ContentValues values){
        // Item detail rows use the same three-part key as queue rows, but without a user column.
        int i = 0;
        String whereClause = "bookId = ? AND chapterId = ? AND itemId = ? ";
        String[] WhereArgs = new String[] {values.getAsString("bookId"), values.getAsString("chapterId"), values.getAsString("itemId")};

        i = db.update("ItemDetail", values, whereClause, WhereArgs);
        return i;
    }

    /**
     * An empty or null input returns -1 without any call. Otherwise the rows go to the table's URI
     * on BookDBProvider through the content resolver, and that provider's count is returned.
     */
    private int serverInsert(SQLiteDatabase db, String tableName, ContentValues[] values) {
        if (tableName == null || values == null || values.length < 1 || values.length < 1)
            return -1;

        // The same reference comparison as in insertOrUpdate picks the target URI. An unmatched
        // name falls through to -1.
        if (tableName == "DownloadQueue")
            return getContext().getContentResolver().bulkInsert(BookDBProvider.URI_DownloadQueue, values);
        else if (tableName == "ChapterDetail")
            return getContext().getContentResolver().bulkInsert(BookDBProvider.URI_ChapterDetail, values);
        else if (tableName == "ChapterDownloaded")
            return getContext().getContentResolver().bulkInsert(BookDBProvider.URI_ChapterDownloaded, values);
        else if (tableName == "ItemDetail")
            return getContext().getContentResolver().bulkInsert(BookDBProvider.URI_ItemDetail, values);
        else if (tableName == "BookDownloaded")
            return getContext().getContentResolver().bulkInsert(BookDBProvider.URI_BookDownloaded, values);
        return -1;
    }
    
    
    
    /**
     * This takes the book's highest chapter number M and the percent p, and computes M·p/100 −
     * (p−1)/M, multiplied by 100. Results under 0.000001 become 0. For example, with M = 10 and p
     * = 50, this gives 5 − 4.9 = 0.1, which becomes 10.
     */
    private String getPercentInchapter(String bookId, String percent){
        StringBuffer sb = new StringBuffer();
        sb.append("SELECT ");
        // The percent is embedded as quoted text and cast to DOUBLE, so that the division by 100
        // is not integer division.
        String percentValue = toSqlString(percent);
        sb.append("  CASE WHEN ( MAX(chapter) * (CAST("+percentValue+" AS DOUBLE) /100) - (CAST("+percentValue+" AS DOUBLE)-1)/MAX(chapter)) < 0.000001 ");
        sb.append(" THEN 0 ");
        sb.append("\t\tELSE ( MAX(chapter) * (CAST("+percentValue+" AS DOUBLE) /100) - (CAST("+percentValue+" AS DOUBLE)-1)/MAX(chapter))* 100 ");
        sb.append("\t\tEND AS percentInChapter ");
        sb.append("\tFROM  ChapterDetail");
        // Grouping by bookId after filtering to one book gives at most one row. A book with no
        // ChapterDetail rows returns an empty cursor.
        sb.append("\tWHERE ChapterDetail.bookId = "+toSqlString(bookId)+" ");
        sb.append("\tGROUP BY bookId ");

        
        return sb.toString();
    }
}
