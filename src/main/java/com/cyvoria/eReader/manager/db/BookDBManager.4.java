package com.cyvoria.eReader.manager.db;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import com.cyvoria.eReader.db.book.BookBeanToContentValues;
import com.cyvoria.eReader.db.book.data.LocalReadReport;
import com.cyvoria.eReader.db.book.data.Subscription;
import com.cyvoria.eReader.db.book.table.DownloadQueueTable;
import com.cyvoria.eReader.db.book.table.LogTable;
import com.cyvoria.eReader.db.provider.BookDBProvider;
import com.cyvoria.eReader.db.provider.BookMutliCmdProvider;
import com.cyvoria.eReader.db.provider.CloudUpdateProvider;
import com.cyvoria.eReader.db.provider.StreamingDownloadProvider;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;

/**
 * 书籍数据库管理
 */
public class BookDBManager {

    private static BookBeanToContentValues beanTurnObj;
    private static Context cxt;

    private ExecutorService executor;
    private Handler handler;
    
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
        getInst().completedBookDownloaded(uid, bookId);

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
}
