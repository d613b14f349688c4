package com.cyvoria.eReader.manager.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.util.Log;
import android.util.Pair;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.data.AudioInfo;
import com.cyvoria.eReader.data.SummaryData;
import com.cyvoria.eReader.db.provider.BookDBProvider;
import com.cyvoria.eReader.db.provider.BookMutliCmdProvider;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;

/**
 * Database query and update helpers for missions, blogs, audio books, categories,
 * summaries and downloads.
 */
public class BookDBManager
{
    private static Context cxt;

    private ExecutorService executor;
    private Handler handler;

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
            String[] selectionArgs = { uid, null, "1" };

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
        if (mCursor != null && mCursor.getCount() > 0)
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

    public enum SyncNoteType
    {
        BookMark,
        BookMemo,
        BookTuYa,
        BookDrawLine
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
