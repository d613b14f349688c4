package com.cyvoria.eReader.manager.db;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;
import com.cyvoria.eReader.db.book.BookBeanToContentValues;
import com.cyvoria.eReader.db.book.data.BookDrawLine;
import com.cyvoria.eReader.db.book.data.BookSetting;
import com.cyvoria.eReader.db.book.data.SyncDeleteNote;
import com.cyvoria.eReader.db.provider.BookDBProvider;
import com.cyvoria.eReader.db.provider.BookMutliCmdProvider;
import com.cyvoria.eReader.db.provider.CloudUpdateProvider;
import com.cyvoria.eReader.syncNotes.request.data.SyncDrawlineData;
import com.cyvoria.eReader.syncNotes.request.data.SyncMarkData;
import com.cyvoria.eReader.syncNotes.request.data.SyncMemoData;
import java.util.List;
import java.util.Objects;

/**
 * 處理電子書 book 資料表和關連資料表的請求
 */
public class BookDBManager {

    private static Context cxt;
    private static BookBeanToContentValues beanTurnObj;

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
}
