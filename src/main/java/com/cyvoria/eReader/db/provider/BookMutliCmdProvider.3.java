package com.cyvoria.eReader.db.provider;

import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import com.cyvoria.eReader.db.BaseDBProvider;
import com.cyvoria.eReader.db.HamiDatabase;
import com.cyvoria.eReader.db.book.table.CustomCategoriesTable;
import com.cyvoria.eReader.db.book.table.LocalReadReportTable;
import com.cyvoria.eReader.db.book.table.PreferenceTable;
import com.cyvoria.eReader.manager.SystemManager;

import java.util.Formatter;

public class BookMutliCmdProvider extends BaseDBProvider
{

    public static final Uri URI_GetReaderScaleRatio = Uri.parse("content://com.weldevan.eReader.db.provider.BookMutliCmdProvider/GetReaderScaleRatio");


    /* HamiDatabase */
    private static HamiDatabase mDatabase;

    /* Uri Matcher */
    private static final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

    /**
     * Merges server rows into one table inside a single transaction, trying an update per row
     * first and inserting when nothing matched. A null class, a null array or an empty array
     * leaves the database untouched.
     */
    private void serverInsertOrUpdate(SQLiteDatabase db, String tableName, Class<?> tableClass, ContentValues[] values) {
        if (tableClass == null || values == null || values.length <= 0) return;

        db.beginTransaction();
        try
        {
            for (ContentValues value : values)
            {
                int rst = -1;
                if (tableClass == CustomCategoriesTable.class)
                {
                    rst = updateCustomCategory(db, value);
                }
                else if (tableClass == LocalReadReportTable.class)
                {
                    rst = updateLocalReadReport(db, value);
                }
                else if (tableClass == PreferenceTable.class)
                {
                    rst = updatePreference(db, value);
                }

                // Zero rows updated means no stored row matches the key, so the value is inserted
                // as a new row; an unrecognised table class always takes this path.
                if (rst < 1) // have no data need to update, so we insert it
                {
                    serverInsert(db, tableName, value);
                }

                // Lets other threads waiting on the database run between rows; the open
                // transaction stays in effect.
                db.yieldIfContendedSafely();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            // Marking success in finally commits every row written before a failure, so one bad
            // value never rolls back the rows already merged.
            db.setTransactionSuccessful();
        }
        db.endTransaction();
    }

    /**
     * Returns the new row id narrowed to int, or -1 when the insert fails or the table name or
     * value is null.
     */
    private int serverInsert(SQLiteDatabase db, String tableName, ContentValues value) {
        if (tableName == null || value == null) return -1;

        long rst = db.insert(tableName, null, value);

        return (int) rst;
    }

    private int updateCustomCategory(SQLiteDatabase db, ContentValues value) {
        if (value == null)
        {
            return -1;
        }

        // A category row is keyed by category id together with user id, so the same category id
        // under another user is a separate row.
        String where = "customCategoryId = ? AND userId = ? ";
        String[] whereArgs = {value.getAsString("customCategoryId"), value.getAsString("userId")};
        int rst = db.update("CustomCategories", value, where, whereArgs);

        return rst;
    }

    /**
     * Adds the incoming read time to the stored total instead of replacing it. For example, a
     * stored total of 120 and an incoming "30" write 150. With no stored row, the total stays 0
     * plus the incoming value, the update matches nothing, and the caller inserts the original
     * value.
     */
    private int updateLocalReadReport(SQLiteDatabase db, ContentValues value) {
        if (value == null)
        {
            return -1;
        }

        long totalReadTimeSec = 0;
        String totalReadTime = value.getAsString("totalReadTime");
        String userId = value.getAsString("userId");
        String bookId = value.getAsString("bookId");

        String where = "userId = ? AND bookId = ? ";
        String[] whereArgs = {userId, bookId};
        // get stored record
        Cursor servercursor = db.query("LocalReadReport", // Table name
                null, // Column names
                where, // Selection clause
                whereArgs, // Selection args
                null, // Group by
                null, // Having
                null); // Order by

        if (servercursor != null) // get stored TotalReadTime
        {
            if (servercursor.moveToFirst())
            {
                try
                {
                    // A missing or unreadable column leaves the stored total at 0.
                    totalReadTimeSec = servercursor.getLong(servercursor.getColumnIndexOrThrow("totalReadTime"));
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

            servercursor.close();
        }

        SystemManager.dbgLog("", "totalReadTime=" + totalReadTime + ", totalReadTimeSec=" + totalReadTimeSec + ", bookId=" + bookId);

        // An empty string adds nothing; a null or non-numeric string is caught and also adds
        // nothing.
        if (!"".equals(totalReadTime))
        {
            try
            {
                totalReadTimeSec += Integer.valueOf(totalReadTime);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        ContentValues values = new ContentValues();

        // Only the total column is written, so the other columns of the stored row keep their
        // values.
        values.put("totalReadTime", "" + totalReadTimeSec);

        int rst = db.update("LocalReadReport", values, where, whereArgs);

        return rst;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        throw new IllegalArgumentException("delete : Unknown URI " + uri);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        SQLiteDatabase db = mDatabase.getWritableDatabase();
        int rst = 0;
        switch (matcher.match(uri))
        {
            case 51:
            {
                rst = db.update("CloudBookList", values, selection, selectionArgs);
                break;
            }

            case 76:
            {
                // These statements run without values or selection, and the method returns 0
                // straight away, without a change notification.
                String strSql = UpdateBookMarkPercentInChapter();
                mDatabase.getReadableDatabase().execSQL(strSql);
                return rst;
            }
            case 77:
            {
                String strSql = UpdateBookDrawLinePercentInChapter();
                mDatabase.getReadableDatabase().execSQL(strSql);
                return rst;
            }

            case 79:
            {
                String strSql = UpdateBookDownloadedRateInChapter();
                mDatabase.getReadableDatabase().execSQL(strSql);
                return rst;
            }

            case 85:
            {
                db.update("Preference", values, selection, selectionArgs);

                break;
            }

            // Deletes every row from each listed table; the tables themselves remain. Execution
            // then continues into the default branch, which sets the result to -1.
            case 90:
            {
                // clear the user's data tables
                String sSql[] = {"BlogCategories", "BlogCategoryData",
                        "Banner",
                        "BookSearch",
                        "Log",
                        "Preference",
                        "ReadCount",
                        "ReadReportFavoriteBook",
                        "ReadReportFavoriteCategory",
                        "ReadReportSummary",
                        "RecommendArticle",
                        "WebArticles",
                        "MissionActivity",
                        "MissionActivityAwards",
                        "MissionActivityContent",
                        "MissionActivityCondition",
                        "MissionAwards",
                        "MissionAwardsResources",
                        "MissionExchange",
                        "MissionExchangeRecord",
                        "MissionActivityDownloadListTable",
                        "MissionSignIn"};

                for (int i = 0; i < sSql.length; i++)
                {
                    Object[] arg = new Object[]{sSql[i]};

                    StringBuilder sqlQueryBuilder = new StringBuilder();
                    Formatter formatter = new Formatter(sqlQueryBuilder);
                    formatter.format("DELETE FROM %s;", arg);
                    mDatabase.getReadableDatabase().execSQL(sqlQueryBuilder.toString());
                    formatter.close();
                }
            }
            default:
            {
                rst = -1;
                break;
            }
        }

        // Observers are told only when a row count above zero was recorded.
        if (rst > 0)
            getContext().getContentResolver().notifyChange(URI_GetReaderScaleRatio, null);

        // Callers always receive 0, whatever row count was recorded.
        return 0;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        throw new IllegalArgumentException("insert : Unknown URI " + uri);
    }
}
