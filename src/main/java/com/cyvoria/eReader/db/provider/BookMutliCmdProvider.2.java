package com.cyvoria.eReader.db.provider;

import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import com.cyvoria.eReader.db.BaseDBProvider;
import com.cyvoria.eReader.db.HamiDatabase;
import com.cyvoria.eReader.db.book.BookDB4;
import com.cyvoria.eReader.db.book.table.CustomCategoriesTable;
import com.cyvoria.eReader.db.book.table.LocalReadReportTable;
import com.cyvoria.eReader.db.book.table.PreferenceTable;

/**
 * Content provider for multi-command book queries. Holds the URI constants and
 * the static URI matcher setup, along with the bulk insert handling and a
 * helper that updates custom category ranks.
 */
public class BookMutliCmdProvider extends BaseDBProvider {

    /**
     * Static, so every instance of this provider shares the one database handle, and the most
     * recent initCreate call sets it.
     */
    private static HamiDatabase mDatabase;

    public static final Uri URI_GetSearchBookByPinyin = Uri
            .parse("content://com.weldevan.eReader.db.provider.BookMutliCmdProvider/GetSearchBookByPinyin");

    public static final Uri URI_GetMyDocDataByUser = Uri
            .parse("content://com.weldevan.eReader.db.provider.BookMutliCmdProvider/GetMyDocDataByUser");

    public static final Uri URI_GetMyDocDrawLineByUser = Uri
            .parse("content://com.weldevan.eReader.db.provider.BookMutliCmdProvider/GetMyDocDrawLineByUser");

    public static final Uri URI_GetMyDocPaintByUser = Uri
            .parse("content://com.weldevan.eReader.db.provider.BookMutliCmdProvider/GetMyDocPaintByUser");

    public static final Uri URI_GetMyDocCutByUser = Uri
            .parse("content://com.weldevan.eReader.db.provider.BookMutliCmdProvider/GetMyDocCutByUser");


    public static final Uri URI_GetCloudFilterCategories = Uri
            .parse("content://com.weldevan.eReader.db.provider.BookMutliCmdProvider/GetCloudCategory");

    public static final Uri URI_GetCloudContent = Uri
            .parse("content://com.weldevan.eReader.db.provider.BookMutliCmdProvider/GetCloudContent");

    public static final Uri URI_GetCloudExContent = Uri
            .parse("content://com.weldevan.eReader.db.provider.BookMutliCmdProvider/GetCloudExContent");

    public static final Uri URI_GetCloudExContentLimited = Uri
            .parse("content://com.weldevan.eReader.db.provider.BookMutliCmdProvider/GetCloudExContentLimited");

    public static final Uri URI_GetSeriesBooks = Uri
            .parse("content://com.weldevan.eReader.db.provider.BookMutliCmdProvider/GetSeriesBooks");

    public static final Uri URI_GetLocalCategory = Uri
            .parse("content://com.weldevan.eReader.db.provider.BookMutliCmdProvider/GetLocalCategory");

    public static final Uri URI_GetLocalContent = Uri
            .parse("content://com.weldevan.eReader.db.provider.BookMutliCmdProvider/GetLocalContent");

    public static final Uri URI_GetBookAllPackageId = Uri
            .parse("content://com.weldevan.eReader.db.provider.BookMutliCmdProvider/GetBookAllPackageId");

    public static final Uri URI_GetBookPageItem = Uri
            .parse("content://com.weldevan.eReader.db.provider.BookMutliCmdProvider/GetBookPageItem");

    public static final Uri URI_GetBookPageDetail = Uri
            .parse("content://com.weldevan.eReader.db.provider.BookMutliCmdProvider/GetBookPageDetail");

    public static final Uri URI_GetLocalSeriesBooks = Uri
            .parse("content://com.weldevan.eReader.db.provider.BookMutliCmdProvider/GetLocalSeriesBooks");

    public static final Uri URI_GetBookInfo = Uri
            .parse("content://com.weldevan.eReader.db.provider.BookMutliCmdProvider/GetBookInfo");

    public static final Uri URI_GetBookMonthlyPublishTime = Uri
            .parse("content://com.weldevan.eReader.db.provider.BookMutliCmdProvider/GetBookMonthlyPublishTime");

    public static final Uri URI_GetLocalRecommendArticle = Uri
            .parse("content://com.weldevan.eReader.db.provider.BookMutliCmdProvider/GetLocalRecommendArticle");

    public static final Uri URI_GetTrackBooks = Uri
            .parse("content://com.weldevan.eReader.db.provider.BookMutliCmdProvider/GetTrackBooks");

    public static final Uri URI_GetTrackSeriesBooks = Uri
            .parse("content://com.weldevan.eReader.db.provider.BookMutliCmdProvider/GetTrackSeriesBooks");

    public static final Uri URI_GetBookChapterDownloadInfoByMask = Uri
            .parse("content://com.weldevan.eReader.db.provider.BookMutliCmdProvider/GetBookChapterDownloadInfoByMask");

    public static final Uri URI_GetBookDownloadProgress = Uri
            .parse("content://com.weldevan.eReader.db.provider.BookMutliCmdProvider/GetBookDownloadProgress");

    public static final Uri URI_GetRecommendBook = Uri
            .parse("content://com.weldevan.eReader.db.provider.BookMutliCmdProvider/GetRecommendBook");

    public static final Uri URI_GetRecommendArticle = Uri
            .parse("content://com.weldevan.eReader.db.provider.BookMutliCmdProvider/GetRecommendArticle");

    public static final Uri URI_GetRecommendBookCount = Uri
            .parse("content://com.weldevan.eReader.db.provider.BookMutliCmdProvider/GetRecommendBookCount");

    public static final Uri URI_GetRecommendArticleCount = Uri
            .parse("content://com.weldevan.eReader.db.provider.BookMutliCmdProvider/GetRecommendArticleCount");

    public static final Uri URI_GetFavoriteBook = Uri
            .parse("content://com.weldevan.eReader.db.provider.BookMutliCmdProvider/GetFavoriteBook");

    public static final Uri URI_GetFavoriteType = Uri
            .parse("content://com.weldevan.eReader.db.provider.BookMutliCmdProvider/GetFavoriteType");

    public static final Uri URI_GetDownloadHistoryCategories = Uri
            .parse("content://com.weldevan.eReader.db.provider.BookMutliCmdProvider/GetDownloadHistoryCategories");

    public static final Uri URI_GetDownloadHistoryContent = Uri
            .parse("content://com.weldevan.eReader.db.provider.BookMutliCmdProvider/GetDownloadHistoryContent");

    /**
     * Codes are arbitrary but each must be unique, since the switch statements select behaviour by
     * the integer alone; an unregistered URI matches NO_MATCH and falls to the default branch.
     */
    private static final UriMatcher matcher = new UriMatcher(
            UriMatcher.NO_MATCH);

    static {
        // Every entry uses the same authority string, and the path is taken from the matching URI
        // constant, so a URI is recognised only when both its authority and its path equal a
        // registered pair.
        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_GetSearchBookByPinyin), 1);
        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_GetMyDocDrawLineByUser), 2);
        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_GetMyDocPaintByUser), 3);
        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_GetMyDocCutByUser), 4);
        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_GetCloudFilterCategories), 5);
        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_GetCloudContent), 6);
        // Codes here are not in registration order (40 and 100 sit beside 6), so look up a code by
        // searching for it rather than by counting entries.
        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_GetCloudExContent), 40);
        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_GetCloudExContentLimited), 100);
        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_GetSeriesBooks), 7);
        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_GetLocalCategory), 8);
        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_GetLocalContent), 9);
        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_GetBookAllPackageId), 10);
        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_GetBookPageItem), 11);
        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_GetBookPageDetail), 12);
        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_GetLocalSeriesBooks), 13);
        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_GetBookInfo), 14);
        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_GetBookMonthlyPublishTime), 15);
        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_GetLocalRecommendArticle), 16);
        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_GetTrackBooks), 17);
        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_GetTrackSeriesBooks), 18);
        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_GetBookChapterDownloadInfoByMask), 20);
        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_GetBookDownloadProgress), 21);
        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_GetRecommendBook), 22);
        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_GetRecommendArticle), 23);
        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_GetFavoriteBook), 24);
        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_GetFavoriteType), 30);
        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_GetOtherRecord), 31);
        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_GetReaderBookCatalogByMask),
                25);
        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_GetReaderBookMarkList), 26);
        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_GetReaderBookPaintList), 27);
        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_GetReaderBookDrawLineList), 28);
        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_GetReaderBookMemoList), 29);
        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_GetRecommendKeyword), 32);
        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_GetMyDocDataByUser), 33);
        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_GetUserPackage), 34);

        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_GetBookLimitCanReadListByChapter), 35);
        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_GetBookLimitCanReadListByPage), 36);
        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_GetBookMaskNotReadListByChapter), 37);
        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_GetBookAllItemInfoByMask), 38);
        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_GetChapterAllItemInfoByMask), 39);
        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_GetLocalDownloadedContent), 41);
        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_GetLocalDownloadedSeriesContent), 80);
        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_GetCustomCategoryContent), 42);

        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_GetRecommendBookCount), 44);
        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_GetRecommendArticleCount), 45);
        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_GetCustomCategoryList), 46);
        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_GetCloudContentCount), 43);

        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_GetBookDownloadedAllItem), 47);
        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_GetBookDownloadedCount), 48);

        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_GetTrackBooksCount), 49);

        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_GetReaderScaleRatio), 50);
        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_UpdateReaderScaleRatio), 51);
        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_GetChapterNameByPage), 52);
        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_GetBookshelfUserFilterPackage), 53);
        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_GetDownloadFilterCategories), 54);
        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_GetDownloadFilterPackage), 55);
        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_GetSubFilterCategories), 56);
        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_GetCustomFilterCategories), 57);
        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_GetCustomFilterPackage), 58);
        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_GetUserPackageHistory), 59);
        // Code 60 is the one bulkInsert writes to CustomCategories.
        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_BulkInsertCustomCategories), 60);
        // Code 61 is the one bulkInsert writes to LocalReadReport.
        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_BulkInsertLocalReadReport), 61);
        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_GetLogToLocalReadReport), 62);
        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_GetBookAllPackageIdNotFilter), 63);

        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_GetTotalReadTimeByBookId), 64);
        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_GetWebArticles), 65);
        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_GetWebArticlesCount), 66);
        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_GetCollectArticles), 67);
        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_GetCollectArticlesCount), 68);
        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_GetVIPArticles), 69);
        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_GetVIPArticlesCount), 70);
        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_GetLocalImportContent), 71);

        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_GetBookRentList), 72);
        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_GetMultipleFormatBookList), 73);

        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_GetSyncNotesData), 74);
        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_GetBookTuYaNotYetDownloadImages), 75);

        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_Update_BookMark_Percent_In_Chapter), 76);
        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_Update_BookDrawLine_Percent_In_Chapter), 77);

        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_GetSeriesCountFromCloud), 78);

        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_Update_BookDownloaded_Rate_In_Chapter), 79);

        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_GetRecommendBookByMultipleBook), 81);

        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_GetSubPackage), 82);
        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_GetPkgCategory), 83);

        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_GetPreference), 84);
        // Code 85 is the one bulkInsert writes to Preference; it is registered under an Update URI
        // but handled as a bulk insert.
        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_UpdatePreference), 85);

        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_GetPreferenceByUser), 86);

        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_GetBookIdsFromNewSubscription), 87);

        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_GetBannerArticles), 88);
        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_GetBannerArticleRelatedInfo), 89);

        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_ClearDBForPreloadBookListUrl), 90);

        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_GetBookCategorysUrl), 91);

        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_GetBookArticles), 92);

        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_GetBoughtBookInfo), 93);

        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_GetCloudExContentAll), 94);

        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_GetPopular), 95);
        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_NewRelease), 96);

        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_OMIAModule), 97);

        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_ReadUsual), 98);
        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_UserAllPackages), 99);

        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_CommonModule), 101);

        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_GetDownloadHistoryCategories),
                102);
        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_GetDownloadHistoryContent),
                103);
    }

    private String newline = "\n";

    /**
     * Reports failure when BookDB4 yields no database, so the provider is not treated as ready
     * without one.
     */
    @Override
    public boolean initCreate() {
        mDatabase = BookDB4.getDatabase(getContext());
        return mDatabase != null;
    }

    /**
     * Maps the URI to a table and hands all rows to serverInsertOrUpdate in one call. Always
     * returns -1, whether the rows were written, the URI was unknown or an exception was thrown,
     * so callers cannot read a row count from the result.
     */
    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        // The writable database is opened before the URI is checked, so even an unknown URI opens
        // it.
        SQLiteDatabase db = mDatabase.getWritableDatabase();
        try {
            int match = matcher.match(uri);
            switch (match) {
            // CustomCategories rows: observers of the table URI are told of the change here, and
            // observers of the request URI are told again after the switch.
            case 60: {
                serverInsertOrUpdate(
                        db,
                        "CustomCategories",
                        CustomCategoriesTable.class,
                        values);
                getContext().getContentResolver().notifyChange(
                        BookDBProvider.URI_CustomCategories, null);
                break;
            }
            // LocalReadReport rows follow the same two-step notification as CustomCategories.
            case 61: {
                serverInsertOrUpdate(db,
                        "LocalReadReport",
                        LocalReadReportTable.class,
                        values);
                getContext().getContentResolver().notifyChange(
                        BookDBProvider.URI_LocalReadReport, null);
                break;
            }
            // Preference rows send no table-level notification; the only notification is the one
            // on the request URI after the switch.
            case 85: {
                serverInsertOrUpdate(
                        db,
                        "Preference",
                        PreferenceTable.class,
                        values);
                break;
            }
            default:
                // This exception is caught by the catch block below, so an unknown URI only prints
                // a stack trace and still returns -1 instead of reaching the caller.
                throw new IllegalArgumentException("bulkInsert : Unknown URI "
                        + uri);
            }
            // Runs only when a case completed without an exception, so a failed insert sends no
            // notification on the request URI.
            getContext().getContentResolver().notifyChange(uri, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Updates the CloudBookList rows for one custom category and user, using the same
     * ContentValues both as the new column values and as the source of the key. Because
     * customCategoryId and userId stay in values, they are written back unchanged to the rows they
     * select. Returns -1 for null values, otherwise the number of rows updated; that is 0 when no
     * row matches both keys.
     */
    private int updateCustomCategoryRank(SQLiteDatabase db, ContentValues values) {
        if(values == null) return -1;
        String userId = values.getAsString("userId");
        // The order of the arguments must follow the placeholders in the where clause:
        // customCategoryId first, then userId.
        String[] selectionArgs = { values.getAsString("customCategoryId"), userId };

        int result = db.update("CloudBookList", values, "customCategoryId = ? AND userId = ?", selectionArgs);
        return result;
    }

}
