package com.cyvoria.eReader.manager.db;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.db.book.BookBeanToContentValues;
import com.cyvoria.eReader.db.book.data.BookMemo;
import com.cyvoria.eReader.db.book.data.BookPaint;
import com.cyvoria.eReader.db.book.table.BookMemoTable;
import com.cyvoria.eReader.db.book.table.BookPaintTable;
import com.cyvoria.eReader.db.book.table.PushItemTable;
import com.cyvoria.eReader.db.provider.BookDBProvider;
import com.cyvoria.eReader.db.provider.BookMutliCmdProvider;
import java.util.List;

public class BookDBManager {

    private static BookBeanToContentValues beanTurnObj;

    /**
     * Every method uses this static context, so it must be set before any call is made.
     */
    private static Context cxt = null;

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
}
