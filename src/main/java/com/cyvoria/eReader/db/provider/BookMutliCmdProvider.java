/*
 * Serves read queries and a few writes over the book database through a content provider. A static
 * UriMatcher turns each public content Uri into an integer code. query switches on that code,
 * reads positional values from selectionArgs, calls a private builder that assembles a complete
 * SQLite statement as a string, and runs it with rawQuery on the shared database handle set in
 * initCreate. bulkInsert sends ContentValues arrays through serverInsertOrUpdate, which tries a
 * table-specific update for each row and inserts the row when nothing changed, all inside one
 * transaction. update handles direct updates, whole-table recalculations and a table clear. Many
 * builders nest one another, so the bookshelf queries share the base detail SQL.
 */
package com.cyvoria.eReader.db.provider;

import android.net.Uri;
import com.cyvoria.eReader.db.BaseDBProvider;
import com.cyvoria.eReader.db.HamiDatabase;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.sqlite.SQLiteDatabase;
import com.cyvoria.eReader.db.book.BookDB4;
import com.cyvoria.eReader.db.book.table.CustomCategoriesTable;
import com.cyvoria.eReader.db.book.table.LocalReadReportTable;
import com.cyvoria.eReader.db.book.table.PreferenceTable;
import android.database.Cursor;
import com.cyvoria.eReader.manager.SystemManager;
import java.util.Formatter;
import com.cyvoria.eReader.manager.db.BookDBManager;
import android.os.Build;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import android.database.DatabaseUtils;
import com.cyvoria.eReader.db.book.table.BookDetailTable;
import com.cyvoria.eReader.db.book.table.CloudOrderDetailTable;

/**
 * Callers never pass SQL. They pick a Uri and supply selectionArgs in the exact positions the
 * matching branch of query reads. A missing position raises an exception, which query catches
 * before returning null.
 */
public class BookMutliCmdProvider extends BaseDBProvider {
	/**
	 * Static, so every instance and every builder shares the handle assigned in initCreate. All
	 * query, update and bulkInsert calls assume initCreate has already run and returned true.
	 */
	private static HamiDatabase mDatabase;
	/**
	 * Authority prefix for the public Uri constants below. The matcher registrations repeat the
	 * same text literally, so changing one without the others stops the URIs from matching.
	 */
	private final static String AUTHORITY = "com.weldevan.eReader.db.provider.BookMutliCmdProvider";

    /**
     * Match codes returned by the UriMatcher and compared in query, update and bulkInsert, so
     * every registered code must be unique. The values are not assigned in declaration order, so
     * check the whole list before adding a code.
     */
    private static final int GetSearchBookByPinyin = 1;

    private static final int GetMyDocDataByUser = 33;
    private static final int GetMyDocDrawLineByUser = 2;
    private static final int GetMyDocPaintByUser = 3;
    private static final int GetMyDocCutByUser = 4;
    private static final int GetMyDocMemoByUser = 19;

    private static final int GetCloudCategory = 5;
    private static final int GetCloudContent = 6;
    private static final int GetCloudExContent = 40;
    private static final int GetSeriesBooks = 7;
    private static final int GetLocalCategory = 8;
    private static final int GetLocalContent = 9;
    private static final int GetBookAllPackageId = 10;

    private static final int GetBookPageItem = 11;
    private static final int GetBookPageDetail = 12;
    private static final int GetLocalSeriesBooks = 13;
    private static final int GetBookInfo = 14;

    private static final int GetBookMonthlyPublishTime = 15;
    private static final int GetLocalRecommendArticle = 16;
    private static final int GetTrackBooks = 17;
    private static final int GetTrackSeriesBooks = 18;
    private static final int GetBookChapterDownloadInfoByMask = 20;

    private static final int GetBookDownloadProgress = 21;

    private static final int GetRecommendBook = 22;
    private static final int GetRecommendArticle = 23;

    private static final int GetFavoriteBook = 24;

    /**
     * Still registered, and still served by query through getReaderBookCatalogByMask.
     */
    @Deprecated
    private static final int GetReaderBookCatalogByMask = 25;

    private static final int GetReaderBookMarkList = 26;

    private static final int GetReaderBookPaintList = 27;

    private static final int GetReaderBookDrawLineList = 28;

    private static final int GetReaderBookMemoList = 29;


    private static final int GetFavoriteType = 30;
    private static final int GetOtherRecord = 31;

    private static final int GetRecommendKeyword = 32;

    private static final int GetUserPackage = 34;

    /**
     * Count codes reuse the builders of their list counterparts, passing isCount true so the list
     * SQL is wrapped in SELECT COUNT(*).
     */
    private static final int GetRecommendBookCount = 44;
    private static final int GetRecommendArticleCount = 45;

    private static final int GetCloudContentCount = 43;

    private static final int GetBookLimitCanReadListByChapter = 35;
    private static final int GetBookLimitCanReadListByPage = 36;
    private static final int GetBookMaskNotReadListByChapter = 37;
    private static final int GetBookAllItemInfoByMask = 38;
    private static final int GetChapterAllItemInfoByMask = 39;
    private static final int GetLocalDownloadedContent = 41;
    private static final int GetLocalDownloadedSeriesContent = 80;
    private static final int GetCustomCategoryContent = 42;
    private static final int GetCustomCategoryList = 46;
    private static final int GetBookDownloadedAllItem = 47;
    private static final int GetBookDownloadedCount = 48;
    private static final int GetTrackBooksCount = 49;
    private static final int GetReaderScaleRatio = 50;
    /**
     * Handled only in update. query has no branch for it and would reach its unknown-URI
     * exception.
     */
    private static final int UpdateReaderScaleRatio = 51;
    private static final int GetChapterNameByPage = 52;

    private static final int GetBookshelfUserPackage = 53;
    private static final int GetDownloadCategories = 54;
    private static final int GetDownloadPackage = 55;
    private static final int GetSubCategories = 56;

    private static final int GetCustomFilterCategories = 57;
    private static final int GetCustomFilterPackage = 58;
    private static final int GetUserPackageHistory = 59;

    /**
     * Handled only by bulkInsert, which hands the whole ContentValues array to
     * serverInsertOrUpdate for one table.
     */
    private static final int BulkInsertCustomCategories = 60;
    private static final int BulkInsertLocalReadReport = 61;
    private static final int GetLogToLocalReadReport = 62;
    private static final int GetBookAllPackageIdNotFilter = 63;
    private static final int GetTotalReadTimeByBookId = 64;

    private static final int GetWebArticles = 65;
    private static final int GetWebArticlesCount = 66;
    private static final int GetCollectArticles = 67;
    private static final int GetCollectArticlesCount = 68;
    private static final int GetVIPArticles = 69;
    private static final int GetVIPArticlesCount = 70;
    private static final int GetLocalImportContent = 71;

    private static final int GetBookRentList = 72;
    private static final int GetMultipleFormatBookList = 73;
    private static final int GetSyncNotesData = 74;

    private static final int GetBookTuYaNotYetDownloadImages = 75;
    private static final int Update_BookMark_Percent_In_Chapter = 76;
    private static final int Update_BookDrawLine_Percent_In_Chapter = 77;
    private static final int GetSeriesCountFromCloud = 78;
    private static final int Update_BookDownloaded_Rate_In_Chapter = 79;

    private static final int GetRecommendBookByMultipleBook = 81;

    private static final int GetSubPackage = 82;
    private static final int GetPkgCategory = 83;

    private static final int GetPreference = 84;
    /**
     * Served both by bulkInsert, which updates or inserts each row, and by update, which runs a
     * plain update with the caller's selection.
     */
    private static final int UpdatePreference = 85;
    private static final int GetPreferenceByUser = 86;

    private static final int GetBookIdsFromNewSubscription = 87;
    private static final int GetBannerArticles = 88;
    private static final int GetBannerArticleRelatedInfo = 89;
    /**
     * Handled in update, where every row is deleted from a fixed list of tables.
     */
    private static final int ClearDBForPreloadBookListUrl = 90;
    private static final int GetBookCategorys = 91;

    private static final int GetBookArticles = 92;
    private static final int GetBoughtBookInfo = 93;
    private static final int GetCloudExContentAll = 94;
    private static final int GetPopular = 95;
    private static final int NewRelease = 96;
    private static final int OMIAModule = 97;
    private static final int ReadUsual = 98;
    private static final int UserAllPackages = 99;
    private static final int GetCloudExContentLimited = 100;
    private static final int CommonModule = 101;

    private static final int GetDownloadHistoryCategories = 102;
    private static final int GetDownloadHistoryContent = 103;

    /**
     * Each public Uri ends in a single path segment, and the matcher registers that segment. The
     * path text, not the field name, is what callers depend on.
     */
    public static final Uri URI_GetSearchBookByPinyin = Uri.parse("content://" + AUTHORITY + "/GetSearchBookByPinyin");

    public static final Uri URI_GetMyDocDataByUser = Uri.parse("content://" + AUTHORITY + "/GetMyDocDataByUser");
    public static final Uri URI_GetMyDocDrawLineByUser = Uri.parse("content://" + AUTHORITY + "/GetMyDocDrawLineByUser");
    public static final Uri URI_GetMyDocPaintByUser = Uri.parse("content://" + AUTHORITY + "/GetMyDocPaintByUser");
    public static final Uri URI_GetMyDocCutByUser = Uri.parse("content://" + AUTHORITY + "/GetMyDocCutByUser");

    /**
     * The field name differs from its path segment, GetCloudCategory, which is the segment the
     * matcher maps to the GetCloudCategory code.
     */
    public static final Uri URI_GetCloudFilterCategories = Uri.parse("content://" + AUTHORITY + "/GetCloudCategory");
    public static final Uri URI_GetCloudContent = Uri.parse("content://" + AUTHORITY + "/GetCloudContent");
    public static final Uri URI_GetCloudExContent = Uri.parse("content://" + AUTHORITY + "/GetCloudExContent");
    public static final Uri URI_GetCloudExContentLimited = Uri.parse("content://" + AUTHORITY + "/GetCloudExContentLimited");
    public static final Uri URI_GetSeriesBooks = Uri.parse("content://" + AUTHORITY + "/GetSeriesBooks");
    public static final Uri URI_GetLocalCategory = Uri.parse("content://" + AUTHORITY + "/GetLocalCategory");
    public static final Uri URI_GetLocalContent = Uri.parse("content://" + AUTHORITY + "/GetLocalContent");
    public static final Uri URI_GetBookAllPackageId = Uri.parse("content://" + AUTHORITY + "/GetBookAllPackageId");
    public static final Uri URI_GetBookPageItem = Uri.parse("content://" + AUTHORITY + "/GetBookPageItem");
    public static final Uri URI_GetBookPageDetail = Uri.parse("content://" + AUTHORITY + "/GetBookPageDetail");
    public static final Uri URI_GetLocalSeriesBooks = Uri.parse("content://" + AUTHORITY + "/GetLocalSeriesBooks");
    public static final Uri URI_GetBookInfo = Uri.parse("content://" + AUTHORITY + "/GetBookInfo");
    public static final Uri URI_GetBookMonthlyPublishTime = Uri.parse("content://" + AUTHORITY + "/GetBookMonthlyPublishTime");
    public static final Uri URI_GetLocalRecommendArticle = Uri.parse("content://" + AUTHORITY + "/GetLocalRecommendArticle");
    public static final Uri URI_GetTrackBooks = Uri.parse("content://" + AUTHORITY + "/GetTrackBooks");
    public static final Uri URI_GetTrackSeriesBooks = Uri.parse("content://" + AUTHORITY + "/GetTrackSeriesBooks");
    public static final Uri URI_GetBookChapterDownloadInfoByMask = Uri.parse("content://" + AUTHORITY + "/GetBookChapterDownloadInfoByMask");
    public static final Uri URI_GetBookDownloadProgress = Uri.parse("content://" + AUTHORITY + "/GetBookDownloadProgress");
    public static final Uri URI_GetRecommendBook = Uri.parse("content://" + AUTHORITY + "/GetRecommendBook");
    public static final Uri URI_GetRecommendArticle = Uri.parse("content://" + AUTHORITY + "/GetRecommendArticle");
    public static final Uri URI_GetRecommendBookCount = Uri.parse("content://" + AUTHORITY + "/GetRecommendBookCount");
    public static final Uri URI_GetRecommendArticleCount = Uri.parse("content://" + AUTHORITY + "/GetRecommendArticleCount");


    public static final Uri URI_GetFavoriteBook = Uri.parse("content://" + AUTHORITY + "/GetFavoriteBook");
    public static final Uri URI_GetFavoriteType = Uri.parse("content://" + AUTHORITY + "/GetFavoriteType");
    public static final Uri URI_GetOtherRecord = Uri.parse("content://" + AUTHORITY + "/GetOtherRecord");


    @Deprecated
    public static final Uri URI_GetReaderBookCatalogByMask = Uri.parse("content://" + AUTHORITY + "/GetReaderBookCatalogByMask");
    public static final Uri URI_GetReaderBookMarkList = Uri.parse("content://" + AUTHORITY + "/GetReaderBookMarkList");
    public static final Uri URI_GetReaderBookPaintList = Uri.parse("content://" + AUTHORITY + "/GetReaderBookPaintList");
    public static final Uri URI_GetReaderBookDrawLineList = Uri.parse("content://" + AUTHORITY + "/GetReaderBookDrawLineList");
    public static final Uri URI_GetReaderBookMemoList = Uri.parse("content://" + AUTHORITY + "/GetReaderBookMemoList");

    public static final Uri URI_GetRecommendKeyword = Uri.parse("content://" + AUTHORITY + "/GetRecommendKeyword");

    public static final Uri URI_GetUserPackage = Uri.parse("content://" + AUTHORITY + "/GetUserPackage");

    public static final Uri URI_GetCloudContentCount = Uri.parse("content://" + AUTHORITY + "/GetCloudContentCount");

    public static final Uri URI_GetBookLimitCanReadListByChapter = Uri.parse("content://" + AUTHORITY + "/GetBookLimitCanReadListByChapter");
    public static final Uri URI_GetBookLimitCanReadListByPage = Uri.parse("content://" + AUTHORITY + "/GetBookLimitCanReadListByPage");
    public static final Uri URI_GetBookMaskNotReadListByChapter = Uri.parse("content://" + AUTHORITY + "/GetBookMaskNotReadListByChapter");

    public static final Uri URI_GetBookAllItemInfoByMask = Uri.parse("content://" + AUTHORITY + "/GetBookAllItemInfoByMask");
    public static final Uri URI_GetChapterAllItemInfoByMask = Uri.parse("content://" + AUTHORITY + "/GetChapterAllItemInfoByMask");
    public static final Uri URI_GetLocalDownloadedContent = Uri.parse("content://" + AUTHORITY + "/GetLocalDownloadedContent");
    public static final Uri URI_GetLocalDownloadedSeriesContent = Uri.parse("content://" + AUTHORITY + "/GetLocalDownloadedSeriesContent");
    public static final Uri URI_GetCustomCategoryContent = Uri.parse("content://" + AUTHORITY + "/GetCustomCategoryContent");
    public static final Uri URI_GetCustomCategoryList = Uri.parse("content://" + AUTHORITY + "/GetCustomCategoryList");

    public static final Uri URI_GetBookDownloadedAllItem = Uri.parse("content://" + AUTHORITY + "/GetBookDownloadedAllItem");
    public static final Uri URI_GetBookDownloadedCount = Uri.parse("content://" + AUTHORITY + "/GetBookDownloadedCount");
    public static final Uri URI_GetTrackBooksCount = Uri.parse("content://" + AUTHORITY + "/GetTrackBooksCount");
    public static final Uri URI_GetReaderScaleRatio = Uri.parse("content://" + AUTHORITY + "/GetReaderScaleRatio");
    public static final Uri URI_UpdateReaderScaleRatio = Uri.parse("content://" + AUTHORITY + "/UpdateReaderScaleRatio");
    public static final Uri URI_GetChapterNameByPage = Uri.parse("content://" + AUTHORITY + "/GetChapterNameByPage");

    /**
     * Another field whose name differs from its path. The path GetBookshelfUserPackage maps to the
     * code of the same name.
     */
    public static final Uri URI_GetBookshelfUserFilterPackage = Uri.parse("content://" + AUTHORITY + "/GetBookshelfUserPackage");
    /**
     * The paths here are GetDownloadCategories and GetDownloadPackage, matching the codes of the
     * same names. The word Filter appears only in the field names.
     */
    public static final Uri URI_GetDownloadFilterCategories = Uri.parse("content://" + AUTHORITY + "/GetDownloadCategories");
    public static final Uri URI_GetDownloadFilterPackage = Uri.parse("content://" + AUTHORITY + "/GetDownloadPackage");

    /**
     * The path is GetSubCategories. The Custom filter fields below likewise use paths equal to
     * their code names.
     */
    public static final Uri URI_GetSubFilterCategories = Uri.parse("content://" + AUTHORITY + "/GetSubCategories");
    public static final Uri URI_GetCustomFilterCategories = Uri.parse("content://" + AUTHORITY + "/GetCustomFilterCategories");
    public static final Uri URI_GetCustomFilterPackage = Uri.parse("content://" + AUTHORITY + "/GetCustomFilterPackage");
    public static final Uri URI_GetUserPackageHistory = Uri.parse("content://" + AUTHORITY + "/GetUserPackageHistory");

    public static final Uri URI_BulkInsertCustomCategories = Uri.parse("content://" + AUTHORITY + "/BulkInsertCustomCategories");
    public static final Uri URI_BulkInsertLocalReadReport = Uri.parse("content://" + AUTHORITY + "/BulkInsertLocalReadReport");
    public static final Uri URI_GetLogToLocalReadReport = Uri.parse("content://" + AUTHORITY + "/GetLogToLocalReadReport");

    public static final Uri URI_GetBookAllPackageIdNotFilter = Uri.parse("content://" + AUTHORITY + "/GetBookAllPackageIdNotFilter");
    public static final Uri URI_GetTotalReadTimeByBookId = Uri.parse("content://" + AUTHORITY + "/GetTotalReadTimeByBookId");
    public static final Uri URI_GetWebArticles = Uri.parse("content://" + AUTHORITY + "/GetWebArticles");
    public static final Uri URI_GetWebArticlesCount = Uri.parse("content://" + AUTHORITY + "/GetWebArticlesCount");
    public static final Uri URI_GetCollectArticles = Uri.parse("content://" + AUTHORITY + "/GetCollectArticles");
    public static final Uri URI_GetCollectArticlesCount = Uri.parse("content://" + AUTHORITY + "/GetCollectArticlesCount");
    public static final Uri URI_GetVIPArticles = Uri.parse("content://" + AUTHORITY + "/GetVIPArticles");
    public static final Uri URI_GetVIPArticlesCount = Uri.parse("content://" + AUTHORITY + "/GetVIPArticlesCount");
    public static final Uri URI_GetLocalImportContent = Uri.parse("content://" + AUTHORITY + "/GetLocalImportContent");
    public static final Uri URI_GetBookRentList = Uri.parse("content://" + AUTHORITY + "/GetBookRentList");

    public static final Uri URI_GetMultipleFormatBookList = Uri.parse("content://" + AUTHORITY + "/GetMultipleFormatBookList");
    public static final Uri URI_GetSyncNotesData = Uri.parse("content://" + AUTHORITY + "/GetSyncNotesData");
    public static final Uri URI_GetBookTuYaNotYetDownloadImages = Uri.parse("content://" + AUTHORITY + "/GetBookTuYaNotYetDownloadImages");
    public static final Uri URI_Update_BookMark_Percent_In_Chapter = Uri.parse("content://" + AUTHORITY + "/Update_BookMark_Percent_In_Chapter");
    public static final Uri URI_Update_BookDrawLine_Percent_In_Chapter = Uri.parse("content://" + AUTHORITY + "/Update_BookDrawLine_Percent_In_Chapter");

    public static final Uri URI_GetMultiCountFromCloud = Uri.parse("content://" + AUTHORITY + "/GetMultiCountFromCloud");
    public static final Uri URI_GetSeriesCountFromCloud = Uri.parse("content://" + AUTHORITY + "/GetSeriesCountFromCloud");
    public static final Uri URI_Update_BookDownloaded_Rate_In_Chapter = Uri.parse("content://" + AUTHORITY + "/Update_BookDownloaded_Rate_In_Chapter");

    public static final Uri URI_GetRecommendBookByMultipleBook = Uri.parse("content://" + AUTHORITY + "/GetRecommendBookByMultipleBook");

    public static final Uri URI_GetSubPackage = Uri.parse("content://" + AUTHORITY + "/GetSubPackage");
    public static final Uri URI_GetPkgCategory = Uri.parse("content://" + AUTHORITY + "/GetPkgCategory");
    public static final Uri URI_GetPreference = Uri.parse("content://" + AUTHORITY + "/GetPreference");
    public static final Uri URI_UpdatePreference = Uri.parse("content://" + AUTHORITY + "/UpdatePreference");
    public static final Uri URI_GetPreferenceByUser = Uri.parse("content://" + AUTHORITY + "/GetPreferenceByUser");

    public static final Uri URI_GetBookIdsFromNewSubscription = Uri.parse("content://" + AUTHORITY + "/GetBookIdsFromNewSubscription");
    public static final Uri URI_GetBannerArticles = Uri.parse("content://" + AUTHORITY + "/GetBannerArticles");
    public static final Uri URI_GetBannerArticleRelatedInfo = Uri.parse("content://" + AUTHORITY + "/GetBannerArticleRelatedInfo");
    public static final Uri URI_ClearDBForPreloadBookListUrl = Uri.parse("content://" + AUTHORITY + "/ClearDBForPreloadBookListUrl");
    public static final Uri URI_GetBookCategorysUrl = Uri.parse("content://" + AUTHORITY + "/GetBookCategorys");
    public static final Uri URI_GetBookArticles = Uri.parse("content://" + AUTHORITY + "/GetBookArticles");
    public static final Uri URI_GetBoughtBookInfo = Uri.parse("content://" + AUTHORITY + "/GetBoughtBookInfo");
    public static final Uri URI_GetCloudExContentAll = Uri.parse("content://" + AUTHORITY + "/GetCloudExContentAll");
    public static final Uri URI_GetPopular = Uri.parse("content://" + AUTHORITY + "/GetPopular");
    public static final Uri URI_NewRelease = Uri.parse("content://" + AUTHORITY + "/NewRelease");
    public static final Uri URI_OMIAModule = Uri.parse("content://" + AUTHORITY + "/OMIAModule");
    public static final Uri URI_ReadUsual = Uri.parse("content://" + AUTHORITY + "/ReadUsual");
    public static final Uri URI_UserAllPackages = Uri.parse("content://" + AUTHORITY + "/UserAllPackages");
    public static final Uri URI_CommonModule = Uri.parse("content://" + AUTHORITY + "/CommonModule");

    /**
     * Built from the literal authority rather than from AUTHORITY. The text is identical, so these
     * URIs match like the others.
     */
    public static final Uri URI_GetDownloadHistoryCategories = Uri
            .parse("content://com.weldevan.eReader.db.provider.BookMutliCmdProvider/GetDownloadHistoryCategories");

    public static final Uri URI_GetDownloadHistoryContent = Uri
            .parse("content://com.weldevan.eReader.db.provider.BookMutliCmdProvider/GetDownloadHistoryContent");

    /**
     * Returns NO_MATCH for any unregistered Uri, which each dispatcher sends to its unknown-URI
     * branch.
     */
    private static final UriMatcher matcher = new UriMatcher(
            UriMatcher.NO_MATCH);

    static {
        // Each call registers one public Uri under the literal authority, taking its path through
        // GetUriPath, and binds it to a match code. A Uri left out of this block reaches the
        // unknown-URI branch of query, update and bulkInsert.
        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_GetSearchBookByPinyin), GetSearchBookByPinyin);
        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_GetMyDocDrawLineByUser), GetMyDocDrawLineByUser);
        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_GetMyDocPaintByUser), GetMyDocPaintByUser);
        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_GetMyDocCutByUser), GetMyDocCutByUser);
        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_GetCloudFilterCategories), GetCloudCategory);
        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_GetCloudContent), GetCloudContent);
        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_GetCloudExContent), GetCloudExContent);
        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_GetCloudExContentLimited), GetCloudExContentLimited);
        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_GetSeriesBooks), GetSeriesBooks);
        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_GetLocalCategory), GetLocalCategory);
        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_GetLocalContent), GetLocalContent);
        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_GetBookAllPackageId), GetBookAllPackageId);
        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_GetBookPageItem), GetBookPageItem);
        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_GetBookPageDetail), GetBookPageDetail);
        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_GetLocalSeriesBooks), GetLocalSeriesBooks);
        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_GetBookInfo), GetBookInfo);
        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_GetBookMonthlyPublishTime), GetBookMonthlyPublishTime);
        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_GetLocalRecommendArticle), GetLocalRecommendArticle);
        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_GetTrackBooks), GetTrackBooks);
        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_GetTrackSeriesBooks), GetTrackSeriesBooks);
        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_GetBookChapterDownloadInfoByMask), GetBookChapterDownloadInfoByMask);
        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_GetBookDownloadProgress), GetBookDownloadProgress);
        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_GetRecommendBook), GetRecommendBook);
        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_GetRecommendArticle), GetRecommendArticle);
        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_GetFavoriteBook), GetFavoriteBook);
        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_GetFavoriteType), GetFavoriteType);
        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_GetOtherRecord), GetOtherRecord);
        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_GetReaderBookCatalogByMask),
                GetReaderBookCatalogByMask);
        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_GetReaderBookMarkList), GetReaderBookMarkList);
        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_GetReaderBookPaintList), GetReaderBookPaintList);
        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_GetReaderBookDrawLineList), GetReaderBookDrawLineList);
        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_GetReaderBookMemoList), GetReaderBookMemoList);
        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_GetRecommendKeyword), GetRecommendKeyword);
        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_GetMyDocDataByUser), GetMyDocDataByUser);
        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_GetUserPackage), GetUserPackage);

        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_GetBookLimitCanReadListByChapter), GetBookLimitCanReadListByChapter);
        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_GetBookLimitCanReadListByPage), GetBookLimitCanReadListByPage);
        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_GetBookMaskNotReadListByChapter), GetBookMaskNotReadListByChapter);
        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_GetBookAllItemInfoByMask), GetBookAllItemInfoByMask);
        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_GetChapterAllItemInfoByMask), GetChapterAllItemInfoByMask);
        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_GetLocalDownloadedContent), GetLocalDownloadedContent);
        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_GetLocalDownloadedSeriesContent), GetLocalDownloadedSeriesContent);
        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_GetCustomCategoryContent), GetCustomCategoryContent);

        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_GetRecommendBookCount), GetRecommendBookCount);
        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_GetRecommendArticleCount), GetRecommendArticleCount);
        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_GetCustomCategoryList), GetCustomCategoryList);
        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_GetCloudContentCount), GetCloudContentCount);

        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_GetBookDownloadedAllItem), GetBookDownloadedAllItem);
        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_GetBookDownloadedCount), GetBookDownloadedCount);

        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_GetTrackBooksCount), GetTrackBooksCount);

        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_GetReaderScaleRatio), GetReaderScaleRatio);
        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_UpdateReaderScaleRatio), UpdateReaderScaleRatio);
        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_GetChapterNameByPage), GetChapterNameByPage);
        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_GetBookshelfUserFilterPackage), GetBookshelfUserPackage);
        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_GetDownloadFilterCategories), GetDownloadCategories);
        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_GetDownloadFilterPackage), GetDownloadPackage);
        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_GetSubFilterCategories), GetSubCategories);
        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_GetCustomFilterCategories), GetCustomFilterCategories);
        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_GetCustomFilterPackage), GetCustomFilterPackage);
        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_GetUserPackageHistory), GetUserPackageHistory);
        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_BulkInsertCustomCategories), BulkInsertCustomCategories);
        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_BulkInsertLocalReadReport), BulkInsertLocalReadReport);
        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_GetLogToLocalReadReport), GetLogToLocalReadReport);
        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_GetBookAllPackageIdNotFilter), GetBookAllPackageIdNotFilter);

        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_GetTotalReadTimeByBookId), GetTotalReadTimeByBookId);
        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_GetWebArticles), GetWebArticles);
        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_GetWebArticlesCount), GetWebArticlesCount);
        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_GetCollectArticles), GetCollectArticles);
        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_GetCollectArticlesCount), GetCollectArticlesCount);
        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_GetVIPArticles), GetVIPArticles);
        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_GetVIPArticlesCount), GetVIPArticlesCount);
        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_GetLocalImportContent), GetLocalImportContent);

        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_GetBookRentList), GetBookRentList);
        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_GetMultipleFormatBookList), GetMultipleFormatBookList);

        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_GetSyncNotesData), GetSyncNotesData);
        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_GetBookTuYaNotYetDownloadImages), GetBookTuYaNotYetDownloadImages);

        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_Update_BookMark_Percent_In_Chapter), Update_BookMark_Percent_In_Chapter);
        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_Update_BookDrawLine_Percent_In_Chapter), Update_BookDrawLine_Percent_In_Chapter);

        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_GetSeriesCountFromCloud), GetSeriesCountFromCloud);

        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_Update_BookDownloaded_Rate_In_Chapter), Update_BookDownloaded_Rate_In_Chapter);

        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_GetRecommendBookByMultipleBook), GetRecommendBookByMultipleBook);

        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_GetSubPackage), GetSubPackage);
        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_GetPkgCategory), GetPkgCategory);

        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_GetPreference), GetPreference);
        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_UpdatePreference), UpdatePreference);

        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_GetPreferenceByUser), GetPreferenceByUser);

        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_GetBookIdsFromNewSubscription), GetBookIdsFromNewSubscription);

        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_GetBannerArticles), GetBannerArticles);
        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_GetBannerArticleRelatedInfo), GetBannerArticleRelatedInfo);

        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_ClearDBForPreloadBookListUrl), ClearDBForPreloadBookListUrl);

        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_GetBookCategorysUrl), GetBookCategorys);

        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_GetBookArticles), GetBookArticles);

        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_GetBoughtBookInfo), GetBoughtBookInfo);

        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_GetCloudExContentAll), GetCloudExContentAll);

        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_GetPopular), GetPopular);
        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_NewRelease), NewRelease);

        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_OMIAModule), OMIAModule);

        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_ReadUsual), ReadUsual);
        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_UserAllPackages), UserAllPackages);

        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_CommonModule), CommonModule);

        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_GetDownloadHistoryCategories),
                GetDownloadHistoryCategories);
        matcher.addURI("com.weldevan.eReader.db.provider.BookMutliCmdProvider",
                GetUriPath(URI_GetDownloadHistoryContent),
                GetDownloadHistoryContent);
    }

    /**
     * Line separator that getTrackBooksCountCmd and getChapterIdByPageCmd append between clauses.
     * SQLite treats it as ordinary whitespace.
     */
    private String newline = "\n";

    /**
     * Opens the database through BookDB4 and reports success only when a handle comes back. Each
     * call overwrites the static field.
     */
    @Override
    public boolean initCreate() {
        mDatabase = BookDB4.getDatabase(getContext());
        return mDatabase != null;
    }

    /**
     * Accepts only three codes: custom categories, local read reports and preferences. Each is
     * merged row by row through serverInsertOrUpdate into one named table.
     */
    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        // Opened before the match is checked, so an unknown Uri still opens the writable database
        // before the exception is thrown.
        SQLiteDatabase db = mDatabase.getWritableDatabase();
        try {
            int match = matcher.match(uri);
            switch (match) {
            // Custom category rows are matched on customCategoryId and userId by
            // updateCustomCategory. Rows with no stored match are inserted.
            case BulkInsertCustomCategories: {
                serverInsertOrUpdate(
                        db,
                        "CustomCategories",
                        CustomCategoriesTable.class,
                        values);
                // Observers of the CustomCategories Uri exposed by BookDBProvider are told the
                // table changed. The notification for this bulk Uri itself follows after the
                // switch.
                getContext().getContentResolver().notifyChange(
                        BookDBProvider.URI_CustomCategories, null);
                break;
            }
            // Read-report rows are not overwritten. updateLocalReadReport adds the incoming
            // totalReadTime to the stored total, and rows with no stored match are inserted
            // unchanged.
            case BulkInsertLocalReadReport: {
                serverInsertOrUpdate(db,
                        "LocalReadReport",
                        LocalReadReportTable.class,
                        values);
                getContext().getContentResolver().notifyChange(
                        BookDBProvider.URI_LocalReadReport, null);
                break;
            }
            // Preference rows are updated by name, or by name and userId when userId is present,
            // and inserted otherwise. No table Uri is notified beyond the bulk Uri.
            case UpdatePreference: {
                serverInsertOrUpdate(
                        db,
                        "Preference",
                        PreferenceTable.class,
                        values);
                break;
            }
            default:
                // Thrown inside the try, so the catch below logs it and the method still returns
                // normally.
                throw new IllegalArgumentException("bulkInsert : Unknown URI "
                        + uri);
            }
            // Runs after every accepted case, so observers registered on the bulk Uri are notified
            // as well.
            getContext().getContentResolver().notifyChange(uri, null);
        } catch (Exception e) {
            // Any failure, the unknown-URI exception included, is only logged. The caller gets the
            // same return value as on success.
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Writes all supplied values to the CloudBookList rows whose customCategoryId and userId equal
     * those carried in the same values. Null values return -1 without touching the database.
     * Otherwise it returns the number of rows changed.
     */
    private int updateCustomCategoryRank(SQLiteDatabase db, ContentValues values) {
        if(values == null) return -1;
        String userId = values.getAsString("userId");
        String[] selectionArgs = { values.getAsString("customCategoryId"), userId };

        int result = db.update("CloudBookList", values, "customCategoryId = ? AND userId = ?", selectionArgs);
        return result;
    }

    /**
     * Applies every row inside one transaction. A table-specific update is tried first, and when
     * it reports fewer than one changed row the row is inserted into tableName. A null class, or a
     * null or empty array, returns before any transaction begins.
     */
    private void serverInsertOrUpdate(SQLiteDatabase db, String tableName, Class<?> tableClass, ContentValues[] values) {
        if (tableClass == null || values == null || values.length <= 0) return;

        // Everything below runs in this single transaction, so the rows of one bulkInsert call are
        // written together.
        db.beginTransaction();
        try
        {
            // Rows are handled in array order. An exception from any row leaves the loop at once
            // and is logged by the catch, while rows already written stay in the transaction.
            for (ContentValues value : values)
            {
                int rst = -1;
                // Dispatch is by class identity. A class not listed here leaves rst at -1, so
                // every row for such a table is inserted without an update attempt.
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

                // Zero means no stored row matched the row's key. -1 means the helper rejected the
                // row, for example null values or a preference without a name. Both cases fall
                // through to an insert.
                if (rst < 1) // have no data need to update, so we insert it
                {
                    serverInsert(db, tableName, value);
                }

                // Lets other threads use the database between rows when they are waiting, so a
                // long array does not hold the database for the whole loop.
                db.yieldIfContendedSafely();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            db.setTransactionSuccessful();
        }
        // Ends the transaction begun above. It sits after the try-catch-finally, so it is reached
        // even when a row threw.
        db.endTransaction();
    }

    /**
     * Inserts one row with no null-column hack. SQLiteDatabase.insert returns the new row id or -1
     * on failure, and that long is narrowed to int. A null table name or value returns -1 without
     * inserting.
     */
    private int serverInsert(SQLiteDatabase db, String tableName, ContentValues value) {
        if (tableName == null || value == null) return -1;

        long rst = db.insert(tableName, null, value);

        return (int) rst;
    }

    /**
     * Updates CustomCategories rows whose customCategoryId and userId match those of the row. It
     * returns the number of rows changed, which serverInsertOrUpdate uses to decide whether to
     * insert.
     */
    private int updateCustomCategory(SQLiteDatabase db, ContentValues value) {
        if (value == null)
        {
            return -1;
        }

        String where = "customCategoryId = ? AND userId = ? ";
        String[] whereArgs = {value.getAsString("customCategoryId"), value.getAsString("userId")};
        int rst = db.update("CustomCategories", value, where, whereArgs);

        return rst;
    }

    /**
     * Merges a read-time delta into LocalReadReport. It reads the stored total for the row's
     * userId and bookId, adds the incoming totalReadTime and writes back only that sum. Example:
     * stored 120 and incoming "30" leave the row at "150". When no stored row exists the update
     * reports 0, and serverInsertOrUpdate inserts the incoming values as they are.
     */
    private int updateLocalReadReport(SQLiteDatabase db, ContentValues value) {
        if (value == null)
        {
            return -1;
        }

        long totalReadTimeSec = 0;
        // Read as text and parsed further down. A null or non-numeric value throws inside that
        // later try, is logged, and leaves only the stored total to be written.
        String totalReadTime = value.getAsString("totalReadTime");
        String userId = value.getAsString("userId");
        String bookId = value.getAsString("bookId");

        // userId and bookId form the key for both the read and the update, so the same row that
        // was read is the one rewritten.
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
            // Only the first matching row is read. When the totalReadTime column is missing the
            // lookup throws, the error is logged, and the stored total counts as 0.
            if (servercursor.moveToFirst())
            {
                try
                {
                    totalReadTimeSec = servercursor.getLong(servercursor.getColumnIndexOrThrow("totalReadTime"));
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

            // Closed whether or not a row was found, before the update below reuses the
            // connection.
            servercursor.close();
        }

        // Logs the raw incoming value, the stored seconds and the bookId for each merged row.
        SystemManager.dbgLog("", "totalReadTime=" + totalReadTime + ", totalReadTimeSec=" + totalReadTimeSec + ", bookId=" + bookId);

        // An empty string skips parsing. The stored total is then written back unchanged, and the
        // update still reports the matched row count, so no insert follows.
        if (!"".equals(totalReadTime))
        {
            try
            {
                // Parsed as an int, so a value above 2147483647 throws and is ignored like any
                // other bad value. The sum itself is kept as a long.
                totalReadTimeSec += Integer.valueOf(totalReadTime);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        // A fresh ContentValues, so only totalReadTime is written. The other incoming columns are
        // not applied to an existing row.
        ContentValues values = new ContentValues();

        values.put("totalReadTime", "" + totalReadTimeSec);

        // The matched row count is returned. 0 tells serverInsertOrUpdate to insert the original
        // values.
        int rst = db.update("LocalReadReport", values, where, whereArgs);

        return rst;
    }

    /**
     * No delete is supported through this provider. Every call throws IllegalArgumentException,
     * whatever the Uri.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        throw new IllegalArgumentException("delete : Unknown URI " + uri);
    }

    /**
     * Covers a direct scale-ratio update, three whole-table recalculations, a preference update
     * and a table clear. Only the scale-ratio case stores a count in rst, so only it can trigger
     * the notification at the end.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        SQLiteDatabase db = mDatabase.getWritableDatabase();
        int rst = 0;
        switch (matcher.match(uri))
        {
            case UpdateReaderScaleRatio:
            {
                // The caller's selection and selectionArgs pick the CloudBookList rows, and values
                // carry the new ratio, lock and offset columns that getReaderScaleRatio later
                // reads.
                rst = db.update("CloudBookList", values, selection, selectionArgs);
                break;
            }

            // The three recalculation cases ignore values and selection. Each runs one whole-table
            // UPDATE built by a helper and returns at once, without notifying observers.
            case Update_BookMark_Percent_In_Chapter:
            {
                // Recomputes percentInChapter for every bookmark with a usable percent, using the
                // chapter count of its book.
                String strSql = UpdateBookMarkPercentInChapter();
                mDatabase.getReadableDatabase().execSQL(strSql);
                return rst;
            }
            case Update_BookDrawLine_Percent_In_Chapter:
            {
                String strSql = UpdateBookDrawLinePercentInChapter();
                mDatabase.getReadableDatabase().execSQL(strSql);
                return rst;
            }

            case Update_BookDownloaded_Rate_In_Chapter:
            {
                // Recomputes rate for downloaded books of formats 0 and 6, turning the whole-book
                // value into a per-chapter fraction.
                String strSql = UpdateBookDownloadedRateInChapter();
                mDatabase.getReadableDatabase().execSQL(strSql);
                return rst;
            }

            case UpdatePreference:
            {
                // The count is not stored in rst, so preference updates never trigger the
                // scale-ratio notification below.
                db.update("Preference", values, selection, selectionArgs);

                break;
            }

            // Deletes every row, one DELETE per table, from the tables in this list. The tables
            // themselves remain; only their contents go.
            case ClearDBForPreloadBookListUrl:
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
                    // Example: for "Banner" the formatter produces "DELETE FROM Banner;", which is
                    // then run as one statement.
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

        // Only a positive count from the scale-ratio update gets here with rst above zero.
        // Observers of URI_GetReaderScaleRatio are then told to requery.
        if (rst > 0)
            getContext().getContentResolver().notifyChange(URI_GetReaderScaleRatio, null);

        return 0;
    }

    /**
     * Row inserts go through bulkInsert. Single inserts are rejected for every Uri with
     * IllegalArgumentException.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        throw new IllegalArgumentException("insert : Unknown URI " + uri);
    }

	/**
	 * Dispatches on the match code. Each branch reads positional selectionArgs, builds one SQL
	 * string and runs it with rawQuery and no bind arguments, so every value must already be
	 * embedded in the string by its builder. projection, selection and sortOrder are not read.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) { 
		// NO_MATCH is -1, which equals no code, so an unregistered Uri falls through every branch
		// to the unknown-URI exception.
		int uriCode = matcher.match(uri);
		String sql = "";
		Cursor cursor = null;
		try {
			if (uriCode == GetSearchBookByPinyin) {
				// The order is search key, userId, pinyin key, then a downloadOnly flag. A flag of
				// "1" restricts the results to downloaded books.
				sql = getSearchBookByPinyin(selectionArgs[0], selectionArgs[1], selectionArgs[2], selectionArgs[3]);
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
			} else if (uriCode == OMIAModule) {
				//获取OMIA的模块
				sql = getOMIAModule(selectionArgs[0]);
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
			} else if (uriCode == CommonModule){
				// The order is userId, packageId, menuId (one id or a comma-separated list),
				// dataType, then a row limit where null or "0" means no limit.
				sql = getCommonModule(selectionArgs[0], selectionArgs[1], selectionArgs[2],
						selectionArgs[3], selectionArgs[4]);
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
			} else if (uriCode == GetPopular) {
				//获取热门
				sql = getPopular(selectionArgs[0], selectionArgs[1], selectionArgs[2]);
				// The Popular, NewRelease and ReadUsual branches all take userId, packageId and a
				// type string. A type of "4" returns per-type counts instead of rows.
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
			} else if (uriCode == NewRelease) {
				//获取新上架
				sql = getNewRelease(selectionArgs[0], selectionArgs[1], selectionArgs[2]);
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
			} else if (uriCode == ReadUsual) {
				//获取常读
				sql = getReadUsual(selectionArgs[0], selectionArgs[1], selectionArgs[2]);
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
			} else if (uriCode == GetMyDocDataByUser) {
				// userId comes first, then a PersonalLogic.MyDocType name and a
				// PersonalLogic.MyDocOrder name. An unknown name throws from valueOf, and this
				// method returns null.
				sql = getMyDocDataByUser(selectionArgs[0], selectionArgs[1], selectionArgs[2]);
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
			} else if (uriCode == GetMyDocDrawLineByUser) {
				sql = getMyDocDrawLineByUser(selectionArgs[0]);
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
			} else if (uriCode == GetMyDocPaintByUser) {
				sql = getMyDocPaintByUser(selectionArgs[0]);
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
			} else if (uriCode == GetMyDocCutByUser) {
				sql = getMyDocCutByUser(selectionArgs[0]);
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
			} else if (uriCode == GetCloudCategory) {
				// userId and a package key. The key decides whether categories are listed per
				// subcategory and fills the package slot of the content subquery.
				sql = getCloudCategory(selectionArgs[0], selectionArgs[1]);
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
			} else if (uriCode == GetCloudContent) {
				sql = getCloudContent(selectionArgs[0], selectionArgs[1], selectionArgs[2], selectionArgs[3]);
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
			} else if (uriCode == GetCloudContentCount) {
				// Only userId is read. The count covers the whole unfiltered cloud listing.
				sql = GetCloudContentCount(selectionArgs[0]);
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
			} else if (uriCode == GetCloudExContentAll) {
				String bookNoKey = null;
				String bookCoverNewKey = null;
				// Optional trailing values. With only three entries, the fourth and fifth
				// positions are passed on as null.
				if (selectionArgs.length > 3) {
					bookNoKey = selectionArgs[3];
				}
				if (selectionArgs.length > 4) {
					bookCoverNewKey = selectionArgs[4];
				}
				
				// The category in selectionArgs[1] sets the orderById filter value: "1" when
				// BookDBManager reports an 18x category or ISBN, otherwise "0".
				String is18xComics = BookDBManager.is18xCategoryOrIsbn(selectionArgs[1]) ? "1" : "0";
				// Positional mapping into getBookSelfBaseDetailOld: selectionArgs[1] is the
				// category and selectionArgs[2] the packageId. The 18x flag fills orderById, and
				// the optional keys fill subCategoryId and categoryType.
				sql = getBookSelfBaseDetailOld(selectionArgs[0], selectionArgs[1], "-1", selectionArgs[2], "-1", is18xComics, bookNoKey, bookCoverNewKey, false);
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
			} else if (uriCode == GetCloudExContent){
				//cloud explore content
				String sortRule = null;
				String categoryName = null;
				if(selectionArgs.length > 3){
					sortRule = selectionArgs[3];
				}
				if(selectionArgs.length > 4){
					categoryName = selectionArgs[4];
				}
				// With no category chosen, and format, sortRule and categoryName all absent or
				// "-1", the full listing goes through getCloudExContent. Any one filter, or a
				// chosen category, switches to getCloudExContentOld. Example: ["u", "-1", "-1"]
				// uses getCloudExContent, while ["u", "-1", "3"] uses the older builder.
				if (selectionArgs[1] == null || selectionArgs[1].equals("-1")) {
					if ((selectionArgs[2] != null && !selectionArgs[2].equals("-1"))
							|| (sortRule != null && !sortRule.equals("-1"))
							|| (categoryName != null && !categoryName.equals("-1"))) {
						//不是显示全部数据
						sql = getCloudExContentOld(selectionArgs[0], selectionArgs[1], selectionArgs[2], false, false, true, sortRule, categoryName, false, "-1");
					} else {
						sql = getCloudExContent(selectionArgs[0], selectionArgs[1], selectionArgs[2], false, false, "-1", "-1");
					}
				} else {
					sql = getCloudExContentOld(selectionArgs[0], selectionArgs[1], selectionArgs[2], false, false, true, sortRule, categoryName, false, "-1");
				}
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
			} else if(uriCode == GetCloudExContentLimited){
				//cloud explore content
				sql = getCloudExContentOld(selectionArgs[0], selectionArgs[1], selectionArgs[2],false,false,true,selectionArgs[3], null, false,selectionArgs[4]);
				// Like the filtered case above, except selectionArgs[4] becomes isbnStatus, which
				// appends a LIMIT when it holds a positive number.
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
			} else if(uriCode == GetSeriesBooks){
				//获取连载类型书籍
				String startTime = null;
				String endTime = null;
				String bookCoverKey = null;
				// Positions 6 to 8 are optional. They become the isFromUnreadFunction,
				// subCategoryId and categoryType arguments of getSeriesBooksV5, despite the local
				// variable names.
				if(selectionArgs.length > 6){
					startTime = selectionArgs[6];
				}
				if(selectionArgs.length > 7){
					endTime = selectionArgs[7];
				}
				if(selectionArgs.length > 8){
					bookCoverKey = selectionArgs[8];
				}
				sql = getSeriesBooksV5(selectionArgs[0], selectionArgs[1], selectionArgs[2], selectionArgs[3], 
						selectionArgs[4], selectionArgs[5], startTime,endTime, bookCoverKey);
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
			} else if(uriCode == GetLocalCategory){
				//本地书籍类型
				sql = getLocalCategory(selectionArgs[0]);
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
			} else if (uriCode == GetLocalContent) {
				// Boolean.valueOf returns true only for "true", ignoring case. Anything else, null
				// included, becomes false.
				sql = getLocalContent(selectionArgs[0], selectionArgs[1],
						selectionArgs[2], selectionArgs[3], selectionArgs[4],
						Boolean.valueOf(selectionArgs[5]),
						Boolean.valueOf(selectionArgs[6]));
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
			} else if(uriCode == GetBookAllPackageId){
				//是否属于期刊
				sql = getBookAllPackageId(selectionArgs[0], selectionArgs[1]);
				// userId and bookId, in that order. The result lists the orders that currently
				// give access to the book, type 0 first.
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
			} else if(uriCode == GetBookPageItem){
				//期刊菜单页面
				sql = getBookPageItem(selectionArgs[0]);
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
			} else if(uriCode == GetBookPageDetail){
				//期刊菜单页面顶部
				sql = getBookPageDetail(selectionArgs[0]);
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
			} else if(uriCode == GetLocalSeriesBooks){
				//期刊分类详情
				sql = getLocalSeriesBooksCmd(selectionArgs[0], selectionArgs[1], selectionArgs[2],
						selectionArgs[3], selectionArgs[4], Boolean.valueOf(selectionArgs[5]), Boolean.valueOf(selectionArgs[6]));
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
			} else if(uriCode == GetBookInfo){
				sql = getBookInfo(selectionArgs[0], selectionArgs[1]);
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
			} else if(uriCode == GetBookMonthlyPublishTime){
				//期刊更新次数时间
				sql = getBookMonthlyPublishTime(selectionArgs[0], selectionArgs[1]);
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
			} else if(uriCode == GetLocalRecommendArticle){
				//离线推荐文章
				sql = getLocalRecommendArticle(selectionArgs[0]);
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
			} else if(uriCode == GetTrackBooks){
				//离线ga统计
				sql = getTrackBookCmd(selectionArgs[0], Boolean.valueOf(selectionArgs[1]),
						selectionArgs[2], selectionArgs[3], selectionArgs[4]);
				// Uses the five-argument getTrackBookCmd over the subscription record set. The
				// positions are userId, unread-only flag, category, package and sort type.
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
			} else if(uriCode == GetTrackSeriesBooks){
				//离线ga统计
				sql = getTrackSeriesBookCmd(selectionArgs[0], selectionArgs[1], 
						Boolean.valueOf(selectionArgs[2]), selectionArgs[3], selectionArgs[4]);
				// userId, ISBN, unread-only flag, category and package. Every book of that
				// subscribed ISBN is listed.
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
			} else if(uriCode == GetBookChapterDownloadInfoByMask){
				//获取期刊下载项
				sql = getBookChapterDownloadInfoByMask(
						selectionArgs[0], selectionArgs[1], selectionArgs[2], selectionArgs[3], selectionArgs[4],
						selectionArgs[5], selectionArgs[6]);
				// Seven positions: userId, bookId, chapter filter, ORDER BY text appended as is,
				// catalog-title flag, only-catalog flag and selected-chapter flag.
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
			} else if(uriCode == GetBookDownloadProgress){
				sql = getBookDownloadProgress(selectionArgs[0]);
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
			} else if(uriCode == GetRecommendBook){
				//获取推荐书籍
				sql = getRecommendBookV5(selectionArgs[0], false);
				// List mode of the V5 builder. GetRecommendBookCount below uses the same builder
				// in count mode.
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
			} else if(uriCode == GetRecommendArticle){
				//获取更多推荐文章
				sql = getRecommendArticle(selectionArgs[0], false);
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
			} else if(uriCode == GetFavoriteBook){
				//获取收藏信息
				sql = getFavoriteBook(selectionArgs[0], selectionArgs[1], selectionArgs[2]);
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
			} else if(uriCode == GetFavoriteType){
				//获取收藏type信息
				sql = getFavoriteType(selectionArgs[0], selectionArgs[1], selectionArgs[2]);
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
			}  else if(uriCode == GetOtherRecord){
				//获取其他（帮助、意见）信息
				sql = getOtherRecord(selectionArgs[0], selectionArgs[1]);
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
			}  else if(uriCode == GetReaderBookCatalogByMask){
				//获取reader的离线目录
				sql = getReaderBookCatalogByMask(selectionArgs[0], selectionArgs[1], selectionArgs[2]);
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
			} else if(uriCode == GetReaderBookMarkList){
				//获取reader得离线书签
				sql = getReaderBookMarkList(selectionArgs[0], selectionArgs[1], selectionArgs[2]);
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
			} else if(uriCode == GetReaderBookPaintList){
				//获取reader的离线涂鸦
				sql = getReaderBookPaintList(selectionArgs[0], selectionArgs[1], selectionArgs[2]);
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
			} else if(uriCode == GetReaderBookDrawLineList){
				//获取reader的离线笔迹
				sql = getReaderBookDrawLineList(selectionArgs[0], selectionArgs[1], selectionArgs[2],selectionArgs[3].equals("true"),selectionArgs[4]);
				// Position 3 must be the text "true" to keep only lines that carry a note.
				// Position 4 is appended as the ORDER BY clause, so it must be empty or a complete
				// clause.
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
			} else if(uriCode == GetReaderBookMemoList){
				//获取reader的离线笔记
				sql = getReaderBookMemoList(selectionArgs[0], selectionArgs[1], selectionArgs[2]);
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
			} else if(uriCode == GetRecommendKeyword){
				//获取搜索推荐的关键字
				sql = getRecommendKeyword();
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
			} else if(uriCode == GetUserPackage){
				//获取用户的套餐
				sql = getUserPackage(selectionArgs[0]);
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
			} else if(uriCode == GetBookLimitCanReadListByChapter){
				//获取信息,bookId
				sql = getBookLimitationCanReadListByChapter(selectionArgs[0]);
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
			} else if(uriCode == GetBookLimitCanReadListByPage){
				//获取信息,bookId
				sql = getBookLimitationCanReadListByPage(selectionArgs[0]);
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
			} else if(uriCode == GetBookMaskNotReadListByChapter){
				//获取信息,bookId
				sql = getBookMaskListNotReadListByChapter(selectionArgs[0]);
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
			} else if(uriCode == GetBookAllItemInfoByMask){
				//获取信息,bookId
				sql = getBookAllItemInfoByMask(selectionArgs[0], selectionArgs[1]);
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
			} else if(uriCode == GetChapterAllItemInfoByMask){
				//获取信息,bookId
				sql = getChapterAllItemInfoByMask(selectionArgs[0], selectionArgs[1], "1");
				// The mask is fixed at "1", so catalog-title and index chapters are removed before
				// pages are listed.
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
			}  else if(uriCode == GetLocalDownloadedContent){
				// The seven positions map to userId, category, format, packageId, sort code, count
				// flag and series flag. Package grouping is fixed to "false".
				sql = getLocalDownloadedContent(selectionArgs[0], selectionArgs[1], selectionArgs[2],selectionArgs[3], selectionArgs[4], selectionArgs[5], selectionArgs[6], "false");
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
			} else if(uriCode == GetDownloadHistoryContent){
				sql = getDownloadHistoryContent(selectionArgs[0], selectionArgs[1], selectionArgs[2]);
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
			} else if(uriCode == GetLocalDownloadedSeriesContent){
				sql = getLocalDownloadedSeriesContent(selectionArgs[0], selectionArgs[1], selectionArgs[2],selectionArgs[3], selectionArgs[4], selectionArgs[5]);
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
			} else if(uriCode == GetCustomCategoryContent){
				// Positions are userId, category, packageId and customCategoryId, with package
				// grouping off.
				sql = getCustomCategoryContent(selectionArgs[0], selectionArgs[1], selectionArgs[2],selectionArgs[3], "false");
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
			} else if(uriCode == GetRecommendBookCount){
				//获取推荐书籍
				sql = getRecommendBookV5(selectionArgs[0], true);
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
			} else if(uriCode == GetRecommendArticleCount){
				//获取更多推荐文章
				sql = getRecommendArticle(selectionArgs[0], true);
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
			} else if(uriCode == GetBookDownloadedAllItem){
				//获取本地已经下载的所有项
				sql = getBookDownloadedAllItem(selectionArgs[0], false);
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
			} else if(uriCode == GetBookDownloadedCount){
				// Same builder as the list above with isCount true. It returns a single row whose
				// column is count.
				sql = getBookDownloadedAllItem(selectionArgs[0], true);
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
			} else if(uriCode == GetReaderScaleRatio){
				//获取阅读器比例尺
				sql = getReaderScaleRatio(selectionArgs[0], selectionArgs[1]);
				// userId and bookId. The row carries the values that the UpdateReaderScaleRatio
				// case of update writes.
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
			} else if(uriCode == GetCustomCategoryList){
				//获取自定义栏目
				sql = getCustomCategoryList(selectionArgs[0]);
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
			} else if(uriCode == GetTrackBooksCount){
				// The second position is parsed to a boolean and reaches the hasId1000 parameter
				// of getTrackBookCmd, adding an isDownloaded IS NULL filter when true.
				sql = getTrackBooksCountCmd(selectionArgs[0], Boolean.valueOf(selectionArgs[1]), selectionArgs[2], selectionArgs[3]);
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
			} else if (uriCode == GetChapterNameByPage) {
				// A non-numeric page throws NumberFormatException here. The catch below handles
				// it, so the caller gets null.
				sql = getChapterIdByPageCmd(selectionArgs[0], Integer.parseInt(selectionArgs[1]));
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
			} else if (uriCode == GetBookshelfUserPackage) {
				sql = getBookshelfUserPackage(selectionArgs[0], selectionArgs[1], false);
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
				cursor.setNotificationUri(getContext().getContentResolver(), uri);
			} else if (uriCode == UserAllPackages) {
				sql = getUserAllPackages(selectionArgs[0]);
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
				cursor.setNotificationUri(getContext().getContentResolver(), uri);
			} else if (uriCode == GetDownloadCategories) {
				// userId, sort code and packageId. The categories listed are those that hold at
				// least one downloaded book.
				sql = getDownloadCategories(selectionArgs[0], selectionArgs[1], selectionArgs[2]);
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
			} else if (uriCode == GetDownloadHistoryCategories) {
				sql = getDownloadHistoryCategories(selectionArgs[0]);
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
			} else if (uriCode == GetDownloadPackage) {
				sql = getDownloadPackage(selectionArgs[0], selectionArgs[1], selectionArgs[2]);
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
			} else if (uriCode == GetSubCategories) {
				sql = getSubCategories(selectionArgs[0]);
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
			} else if (uriCode == GetCustomFilterCategories) {
				sql = getCustomFilterCategories(selectionArgs[0], selectionArgs[1], selectionArgs[2]);
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
			} else if (uriCode == GetCustomFilterPackage) {
				sql = getCustomFilterPackage(selectionArgs[0], selectionArgs[1], selectionArgs[2]);
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
			} else if (uriCode == GetUserPackageHistory) {
				sql = getUserPackageHistory(selectionArgs[0]);
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
			} else if (uriCode == GetLogToLocalReadReport) {
				sql = getLogToLocalReadReport(selectionArgs[0]);
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
			} else if (uriCode == GetBookAllPackageIdNotFilter) {
				sql = getBookAllPackageIdNotFilter(selectionArgs[0], selectionArgs[1]);
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
			} else if (uriCode == GetTotalReadTimeByBookId) {
				sql = getTotalReadTimeByBookId(selectionArgs[0], selectionArgs[1]);
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
			} else if (uriCode == GetWebArticles) {
				//获取期刊文章V5
				if (selectionArgs.length == 1) {
					// The number of selectionArgs decides which filters apply. One entry lists all
					// of the user's web articles, two add an articleId filter, and three add a
					// categoryId filter as well.
					sql = getWebArticles(selectionArgs[0], null, null, false);
				} else if (selectionArgs.length == 2) {
					sql = getWebArticles(selectionArgs[0], selectionArgs[1], null, false);
				} else if (selectionArgs.length ==3) {
					sql = getWebArticles(selectionArgs[0], selectionArgs[1], selectionArgs[2], false);
				}
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
			} else if (uriCode == GetWebArticlesCount) {
				if (selectionArgs.length == 1) {
					sql = getWebArticles(selectionArgs[0], null, null, true);
				} else if (selectionArgs.length == 2) {
					sql = getWebArticles(selectionArgs[0], selectionArgs[1], null, true);
				} else if (selectionArgs.length ==3) {
					sql = getWebArticles(selectionArgs[0], selectionArgs[1], selectionArgs[2], true);
				}
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
			} else if (uriCode == GetCollectArticles) {
				//获取收藏文章
				if (selectionArgs.length < 3) {
					// With fewer than three entries both filters are dropped, even when a second
					// entry is present.
					sql = getGetCollectArticles(selectionArgs[0], null, null, false);
				} else {
					sql = getGetCollectArticles(selectionArgs[0], selectionArgs[1], selectionArgs[2], false);
				}
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
			} else if (uriCode == GetCollectArticlesCount) {
				if (selectionArgs.length < 3) {
					sql = getGetCollectArticles(selectionArgs[0], null, null, true);
				} else {
					sql = getGetCollectArticles(selectionArgs[0], selectionArgs[1], selectionArgs[2], true);
				}
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
			}  else if (uriCode == GetVIPArticles) {
				//获取vip文章
				if (selectionArgs.length == 1) {
					sql = getVIPArticles(selectionArgs[0], null, null, false);
				} else if (selectionArgs.length == 2) {
					sql = getVIPArticles(selectionArgs[0], selectionArgs[1], null, false);
				} else if (selectionArgs.length ==3) {
					sql = getVIPArticles(selectionArgs[0], selectionArgs[1], selectionArgs[2], false);
				}
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
			} else if (uriCode == GetVIPArticlesCount) {
				if (selectionArgs.length == 1) {
					sql = getVIPArticles(selectionArgs[0], null, null, true);
				} else if (selectionArgs.length == 2) {
					sql = getVIPArticles(selectionArgs[0], selectionArgs[1], null, true);
				} else if (selectionArgs.length ==3) {
					sql = getVIPArticles(selectionArgs[0], selectionArgs[1], selectionArgs[2], true);
				}
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
			} else if (uriCode == GetBannerArticles) {//获取banner上文章
				sql = getBannerArticles(selectionArgs[0],selectionArgs[1], false);
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
			}  else if (uriCode == GetBookArticles) {//获取BOOK文章
				sql = getBookArticles(selectionArgs[0],selectionArgs[1], false);
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
			} else if (uriCode == GetBannerArticleRelatedInfo) {
				//获取banner上文章相关的信息
				sql = getBannerArticleRelatedInfo(selectionArgs[0],selectionArgs[1]);
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
			} else if (uriCode == GetLocalImportContent) {
				//获得本地导入book
				sql = getLocalImportContent(selectionArgs[0],selectionArgs[1],selectionArgs[2],selectionArgs[3],selectionArgs[4],selectionArgs[5]);
				// Six positions: userId, category, format, package, sort code, and a count flag
				// where "true" returns only a count.
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
			} else if (uriCode == GetBookRentList) {//获取书包书籍数据
				sql = getBookRentList(selectionArgs[0], selectionArgs[1]);
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
			} else if (uriCode == GetMultipleFormatBookList) {
				sql = getMultipleFormatBookList(selectionArgs[0], selectionArgs[1]);
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
			} else if (uriCode == GetSyncNotesData) {
				sql = getSyncNotesData(selectionArgs[0], selectionArgs[1]);
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
			} else if (uriCode == GetBookTuYaNotYetDownloadImages) {
				sql = getBookTuYaNotYetDownloadImages(selectionArgs[0]);
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
			} else if (uriCode == GetSeriesCountFromCloud) {
				//获取连载个数
				sql = getCloudSeriesCount(selectionArgs[0], false, false);
				// Counts cloud books per ISBN across the whole shelf, without package grouping.
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
			} else if (uriCode == GetRecommendBookByMultipleBook) {
				//获得多书合一的推荐书籍
				sql = getRecommendBookByMultipleBook(selectionArgs[0], selectionArgs[1]);
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
			} else if (uriCode == GetSubPackage) {
				sql = getSubPackage(selectionArgs[0], selectionArgs[1]);
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
			} else if (uriCode == GetPkgCategory) {
				sql = getPkgCategory(selectionArgs[0], selectionArgs[1]);
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
			} else if (uriCode == GetPreference) {
				//获取用户兴趣
				sql = getPreference(selectionArgs[0]);
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
			} else if (uriCode == GetPreferenceByUser) {
				sql = getPreferenceByUser(selectionArgs[0], selectionArgs[1]);
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
			} else if (uriCode == GetBookIdsFromNewSubscription) {
				//获取新订阅期刊来的book
				sql = getBookIdsFromNewSubscription(selectionArgs[0]);
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
			} else if (uriCode == GetBookCategorys) {
				//获取book categorys
				sql = getBookCategorys(selectionArgs[0],selectionArgs[1], selectionArgs[2],"true".equals(selectionArgs[3]));
				// A fourth position of "true" makes subCategoryId, instead of categoryId, the
				// column that joins BookDetail to the user's categories.
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
			} else if (uriCode == GetBoughtBookInfo) {
				//获取用户购买的信息
				sql = getUserBoughtBookInfo(selectionArgs[0]);
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
			} else {
				// Thrown inside the try, so an unknown Uri also ends in the catch below and a null
				// cursor.
				throw new IllegalArgumentException(
						"query : Unknown URI " + uri);
			}
			// Registers this exact Uri for change notifications, so the notifyChange calls in
			// bulkInsert and update reach cursors opened through it.
			cursor.setNotificationUri(getContext().getContentResolver(), uri);
		} catch (Exception e) {
			// Any failure here is only logged, including an index error from too few selectionArgs
			// or a SQL error, and the method returns null.
			e.printStackTrace();
		}
		return cursor;
	}

    /**
     * Lists the user's OMIA event articles whose blog_type is 'omia01', ordered by priority. Each
     * row carries IsSubscription, which is 1 when any Subscription row of the user shares its
     * uniqueId and 0 otherwise.
     */
    private String getOMIAModule(String userId) {
        StringBuffer sb = new StringBuffer();
        sb.append("SELECT * \t, (SELECT ");
        sb.append("\t\tCASE WHEN ( COUNT(_id) > 0 )");
        sb.append("\t\tTHEN 1");
        sb.append("\t\tELSE 0");
        sb.append("\t\tEND ");
        sb.append("\t\tFROM Subscription");
        sb.append("\t\tWHERE [Subscription].[userId] = '" + userId + "' ");
        sb.append("\t\tAND [Subscription].[uniqueId] = [OMIAEventArticle].[uniqueId]\t) AS IsSubscription FROM OMIAEventArticle ");
        sb.append("WHERE [OMIAEventArticle].[userId] = '" + userId + "' AND [OMIAEventArticle].[blog_type] = 'omia01' ");
        sb.append("ORDER BY [OMIAEventArticle].[priority] ASC ");
        return sb.toString();
    }

    /**
     * Builds either a row list or per-type counts from CommonModuleData for one user, one package
     * and one or more menu ids. dataType "4" returns DataType and Count grouped by type. "3"
     * selects rows whose layer_1_seq lies in [0, 999). Any other value is compared directly with
     * the type column, so it must be numeric text.
     */
    private String getCommonModule(String userId, String packageId, String menuId, String dataType, String countCount) {
        StringBuilder sb = new StringBuilder();
        boolean isCount = "4".equalsIgnoreCase(dataType);
        // isShowCount is true for any value except null and "0". It switches the ordering to
        // book_start_time descending and appends a LIMIT built from the same text.
        boolean isShowCount = countCount != null && !"0".equals(countCount);

        String cmd = "";
        boolean isMultiCatId = false;
        // A comma turns menuId into an IN list. Example: "12, 34," loses its trailing comma,
        // splits into "12" and " 34", and yields IN ('12','34') with isMultiCatId true. "7,"
        // becomes IN ('7') with isMultiCatId false.
        if (menuId != null && menuId.contains(",")) {
            if (menuId.endsWith(",")) menuId = menuId.substring(0, menuId.length() - 1);
            String menuIdIn = "";
            String[] menuIdArray = menuId.split(",");
            isMultiCatId = menuIdArray.length > 1 ? true : false;
            for (int i = 0; i < menuIdArray.length; i++) {
                if (i > 0) menuIdIn += ",";
                menuIdIn += "'" + menuIdArray[i].trim() + "'";
            }
            cmd = "IN (" + menuIdIn + ")";

        } else {
            // A single id is compared by equality. A null menuId becomes the text 'null'.
            cmd = "= '" + menuId + "'";
        }

        if (!isCount) {

            sb.append("SELECT CMD.* ");
            sb.append(", ");
            sb.append("(SELECT ");
            sb.append("    CASE WHEN ( COUNT(_id) > 0 ) THEN 1 ELSE 0 END ");
            sb.append("    FROM Subscription ");
            sb.append("    WHERE Subscription.userId = '" + userId + "' ");
            sb.append("    AND Subscription.uniqueId = CMD.uniqueId ");
            sb.append(") AS IsSubscription ");
            sb.append("FROM CommonModuleData CMD ");
            // With one category the WHERE begins directly. With several, rows are first reduced to
            // one _id per book, so a book filed under more than one of the requested menu ids
            // appears once.
            if (isMultiCatId == false) {
                sb.append("WHERE ");
            } else {
                sb.append("WHERE CMD._id IN ");
                sb.append("( ");
                sb.append("    SELECT t1._id ");
                sb.append("    FROM CommonModuleData t1 ");
                sb.append("    WHERE t1.userId = '" + userId + "' ");
                sb.append("    AND t1.packageId = '" + packageId + "' ");
                sb.append("    AND t1.cat_id " + cmd + " ");
                if ("3".equalsIgnoreCase(dataType)) {
                    sb.append("    AND t1.layer_1_seq >= 0 ");
                    sb.append("AND t1.layer_1_seq < 999 ");
                } else {
                    sb.append("    AND t1.type = " + dataType + " ");
                }
                // Per book, only rows with the latest book_start_time across the requested
                // categories qualify, and among those the highest _id wins. Example: a book at
                // time 100 under category 12 and time 200 under category 34 keeps only its
                // category 34 row.
                sb.append("    AND t1.book_start_time = (");
                sb.append("         SELECT MAX(t2.book_start_time)");
                sb.append("         FROM CommonModuleData t2");
                sb.append("         WHERE t2.bookId = t1.bookId");
                sb.append("         AND t2.userId = t1.userId");
                sb.append("         AND t2.packageId = t1.packageId");
                sb.append("         AND t2.cat_id " + cmd + " ");
                sb.append("    ) ");
                sb.append("    AND t1._id = (");
                sb.append("         SELECT MAX(t3._id)");
                sb.append("         FROM CommonModuleData t3");
                sb.append("         WHERE t3.bookId = t1.bookId");
                sb.append("         AND t3.book_start_time = t1.book_start_time");
                sb.append("         AND t3.userId = t1.userId");
                sb.append("         AND t3.packageId = t1.packageId");
                sb.append("         AND t3.cat_id " + cmd + " ");
                sb.append("    ) ");
                sb.append(") AND ");
            }

            // The user, package and category conditions are repeated on CMD itself, so the
            // single-category path needs no subquery.
            sb.append("CMD.userId = '" + userId + "' AND CMD.packageId = '" + packageId + "' AND CMD.cat_id " + cmd + " ");
            if ("3".equalsIgnoreCase(dataType)) {
                sb.append("AND CMD.layer_1_seq >= 0 ");
                sb.append("AND CMD.layer_1_seq < 999 ");
            } else {
                sb.append("AND CMD.type = " + dataType + " ");
            }

            // Example: countCount "5" gives ORDER BY book_start_time DESC LIMIT 5. With no count,
            // dataType "3" orders by layer_1_seq and other types by layer_2_seq, with no limit.
            if (isShowCount) {
                sb.append("ORDER BY CMD.book_start_time DESC ");
            } else if ("3".equalsIgnoreCase(dataType)) {
                sb.append("ORDER BY CMD.layer_1_seq ASC ");
            } else {
                sb.append("ORDER BY CMD.layer_2_seq ASC ");
            }
            if (isShowCount) {
                sb.append("LIMIT " + countCount + " ");
            }
        } else {
            // Count mode groups every matching row by type, without the per-book reduction that
            // the list mode applies to several categories.
            sb.append("SELECT CMD.type AS DataType, COUNT(*) AS Count ");
            sb.append("FROM CommonModuleData CMD ");
            sb.append("WHERE CMD.userId = '" + userId + "' ");
            sb.append("AND CMD.packageId = '" + packageId + "' ");
            sb.append("AND CMD.cat_id " + cmd + " ");
            sb.append("GROUP BY CMD.type ");
        }
        return sb.toString();
    }

    /**
     * Reads the Popular table for one user and package in the same three modes as getCommonModule,
     * but without menu ids. Type "4" counts rows per type. "3" selects layer_1_seq in [0, 999)
     * ordered by it. Any other type filters on the type column and orders by layer_2_seq. Each
     * listed row gets IsSubscription from a Subscription row of the user with the same uniqueId.
     */
    private String getPopular(String userId, String packageId, String type) {
        StringBuffer sb = new StringBuffer();
        // type must not be null, since equalsIgnoreCase is called on it first.
        if (!type.equalsIgnoreCase("4")) {
            sb.append("SELECT * ");
            sb.append("\t, (SELECT ");
            sb.append("\t\tCASE WHEN ( COUNT(_id) > 0 )");
            sb.append("\t\tTHEN 1");
            sb.append("\t\tELSE 0");
            sb.append("\t\tEND ");
            sb.append("\t\tFROM Subscription");
            sb.append("\t\tWHERE [Subscription].[userId] = '" + userId + "' ");
            sb.append("\t\tAND [Subscription].[uniqueId] = [Popular].[uniqueId]");
            sb.append("\t) AS IsSubscription ");
            sb.append("FROM Popular ");
            if (type.equalsIgnoreCase("3")) {
                sb.append("WHERE [Popular].[layer_1_seq] >= 0 ");
                sb.append("AND [Popular].[layer_1_seq] < 999 ");
                sb.append("AND [Popular].[userId] = '" + userId + "' ");
                sb.append("AND [Popular].[packageId] = '" + packageId + "' ");
                sb.append("ORDER BY [Popular].[layer_1_seq] ASC ");
            } else {
                sb.append("WHERE [Popular].[type] = " + type + " ");
                sb.append("AND [Popular].[userId] = '" + userId + "' ");
                sb.append("AND [Popular].[packageId] = '" + packageId + "' ");
                sb.append("ORDER BY [Popular].[layer_2_seq] ASC ");
            }
        } else {
            sb.append("SELECT [Popular].[type] AS DataType, COUNT(*) AS Count FROM Popular ");
            sb.append("WHERE [Popular].[userId] = '" + userId + "' ");
            sb.append("AND [Popular].[packageId] = '" + packageId + "' ");
            sb.append("GROUP BY  [Popular].[type] ");
        }
        return sb.toString();
    }

    /**
     * Same shape as getPopular over the NewRelease table, except that the type-filtered branch
     * also orders by layer_1_seq.
     */
    private String getNewRelease(String userId, String packageId, String type) {
        StringBuffer sb = new StringBuffer();
        if (!type.equalsIgnoreCase("4")) {
            sb.append("SELECT * ");
            sb.append("\t, (SELECT ");
            sb.append("\t\tCASE WHEN ( COUNT(_id) > 0 )");
            sb.append("\t\tTHEN 1");
            sb.append("\t\tELSE 0");
            sb.append("\t\tEND ");
            sb.append("\t\tFROM Subscription");
            sb.append("\t\tWHERE [Subscription].[userId] = '" + userId + "' ");
            sb.append("\t\tAND [Subscription].[uniqueId] = [NewRelease].[uniqueId]");
            sb.append("\t) AS IsSubscription ");
            sb.append("FROM NewRelease ");
            if (type.equalsIgnoreCase("3")) {
                sb.append("WHERE [NewRelease].[layer_1_seq] >= 0 ");
                sb.append("AND [NewRelease].[layer_1_seq] < 999 ");
                sb.append("AND [NewRelease].[userId] = '" + userId + "' ");
                sb.append("AND [NewRelease].[packageId] = '" + packageId + "' ");
                sb.append("ORDER BY [NewRelease].[layer_1_seq] ASC ");
            } else {
                sb.append("WHERE [NewRelease].[type] = " + type + " ");
                sb.append("AND [NewRelease].[userId] = '" + userId + "' ");
                sb.append("AND [NewRelease].[packageId] = '" + packageId + "' ");
                sb.append("ORDER BY [NewRelease].[layer_1_seq] ASC ");
            }
        } else {
            sb.append("SELECT [NewRelease].[type] AS DataType, COUNT(*) AS Count FROM NewRelease ");
            sb.append("WHERE [NewRelease].[userId] = '" + userId + "' ");
            sb.append("AND [NewRelease].[packageId] = '" + packageId + "' ");
            sb.append("GROUP BY  [NewRelease].[type] ");
        }
        return sb.toString();
    }

    /**
     * Same shape as getNewRelease over ReadUsual, with one more column, IsDownloaded. It is 1 when
     * the user's BookDownloaded row for the book has isDownloaded 1, 0 when that row exists with
     * any other value, and NULL when no such row exists.
     */
    private String getReadUsual(String userId, String packageId, String type) {
        StringBuffer sb = new StringBuffer();
        if (!type.equalsIgnoreCase("4")) {
            sb.append("SELECT * ");
            sb.append("\t, (SELECT ");
            sb.append("\t\tCASE WHEN ( COUNT(_id) > 0 )");
            sb.append("\t\tTHEN 1");
            sb.append("\t\tELSE 0");
            sb.append("\t\tEND ");
            sb.append("\t\tFROM Subscription");
            sb.append("\t\tWHERE [Subscription].[userId] = '" + userId + "' ");
            sb.append("\t\tAND [Subscription].[uniqueId] = [ReadUsual].[uniqueId]");
            sb.append("\t) AS IsSubscription ");

            sb.append("\t, (SELECT ");
            sb.append("\t\tCASE WHEN ( [BookDownloaded].[isDownloaded] = 1 )");
            sb.append("\t\tTHEN 1");
            sb.append("\t\tELSE 0");
            sb.append("\t\tEND ");
            sb.append("\t\tFROM BookDownloaded");
            sb.append("\t\tWHERE [BookDownloaded].[userId] = '" + userId + "' ");
            sb.append("\t\tAND [BookDownloaded].[bookId] = [ReadUsual].[bookId]");
            sb.append("\t) AS IsDownloaded ");

            sb.append("FROM ReadUsual ");
            if (type.equalsIgnoreCase("3")) {
                sb.append("WHERE [ReadUsual].[layer_1_seq] >= 0 ");
                sb.append("AND [ReadUsual].[layer_1_seq] < 999 ");
                sb.append("AND [ReadUsual].[userId] = '" + userId + "' ");
                sb.append("AND [ReadUsual].[packageId] = '" + packageId + "' ");
                sb.append("ORDER BY [ReadUsual].[layer_1_seq] ASC ");
            } else {
                sb.append("WHERE [ReadUsual].[type] = " + type + " ");
                sb.append("AND [ReadUsual].[userId] = '" + userId + "' ");
                sb.append("AND [ReadUsual].[packageId] = '" + packageId + "' ");
                sb.append("ORDER BY [ReadUsual].[layer_1_seq] ASC ");
            }
        } else {
            sb.append("SELECT [ReadUsual].[type] AS DataType, COUNT(*) AS Count FROM ReadUsual ");
            sb.append("WHERE [ReadUsual].[userId] = '" + userId + "' ");
            sb.append("AND [ReadUsual].[packageId] = '" + packageId + "' ");
            sb.append("GROUP BY  [ReadUsual].[type] ");
        }
        return sb.toString();
    }

    /**
     * Selects the note rows that still need uploading for a user: those with no syncId yet, or
     * with isModified set. The enum name picks the source table, which is aliased NoteTable so the
     * joins and ordering are shared. Book name, category, format and chapter name come from left
     * joins and may be NULL.
     */
    private String getSyncNotesData(String user, String syncType) {
        // valueOf throws IllegalArgumentException for a name outside BookDBManager.SyncNoteType.
        // query catches it and returns null.
        BookDBManager.SyncNoteType type = BookDBManager.SyncNoteType.valueOf(syncType);
        if (type == null) return "";

        StringBuffer sb = new StringBuffer();
        sb.append("SELECT NoteTable.*, BookDetail.bookName, BookDetail.categoryId, BookDetail.format, ChapterDetail.name FROM ");
        if (type == BookDBManager.SyncNoteType.BookMark) {
            sb.append("BookMark ");
        } else if (type == BookDBManager.SyncNoteType.BookMemo) {
            sb.append("BookMemo ");
        } else if (type == BookDBManager.SyncNoteType.BookTuYa) {
            sb.append("BookPaint ");
        } else if (type == BookDBManager.SyncNoteType.BookDrawLine) {
            sb.append("BookDrawLine ");
        }
        sb.append(" AS NoteTable LEFT JOIN BookDetail ON BookDetail.bookId = NoteTable.bookId LEFT JOIN ChapterDetail ON ChapterDetail.bookId = NoteTable.bookId AND ChapterDetail.chapter = NoteTable.chapter ");
        sb.append("WHERE NoteTable.userId='" + user + "' AND ( syncId IS NULL OR isModified = 1 ) ");
        // Paint rows are collapsed to one per user, book, chapter and page by grouping on the
        // concatenated key, so a page that holds several paint rows yields one row.
        if (type == BookDBManager.SyncNoteType.BookTuYa) {
            sb.append("GROUP BY NoteTable.userId||NoteTable.bookId||NoteTable.chapter||NoteTable.pageNo ORDER BY NoteTable.bookId ASC, NoteTable.chapter ASC, NoteTable.pageNo ASC, NoteTable.seqId ASC, NoteTable.lastModifiedTime ASC ");
        } else {
            sb.append("ORDER BY NoteTable.bookId ASC, NoteTable.chapter ASC, NoteTable.pageNo ASC, NoteTable.lastModifiedTime ASC ");
        }
        return sb.toString();
    }

    // 没有下载下来的图片信息
    private String getBookTuYaNotYetDownloadImages(String userId) {
        // Returns paint rows whose fileName is NULL or empty and whose syncStatus is NULL or
        // non-zero. It keeps one row per page, using the same concatenated key as
        // getSyncNotesData, ordered by book, chapter, page, seqId and time.
        StringBuffer sb = new StringBuffer();
        sb.append("SELECT * FROM BookPaint ");
        sb.append("WHERE userId='" + userId + "' AND ( fileName IS NULL OR fileName = '' ) AND (syncStatus IS NULL OR syncStatus <> 0) ");
        sb.append("GROUP BY userId||bookId||chapter||pageNo ORDER BY bookId ASC, chapter ASC, pageNo ASC, seqId ASC, lastModifiedTime ASC ");
        return sb.toString();
    }

    /**
     * Returns the stored zoom lock, ratio and offsets for one book of one user from CloudBookList.
     * The UpdateReaderScaleRatio case of update writes to the same table.
     */
    private String getReaderScaleRatio(String userId, String bookId) {
        String cmd = "SELECT userId, bookId, scaleRatioLock, scaleRatio, offsetX, offsetY ";
        cmd += "FROM CloudBookList ";
        cmd += "WHERE CloudBookList.userId = '" + userId + "' ";
        cmd += "AND CloudBookList.bookId = '" + bookId + "' ";
        return cmd;
    }

    /**
     * Lists unfinished downloads of books and of collected articles for one user in a single
     * result. With isCount true the same SELECT is wrapped, and only its row count is returned.
     */
    private String getBookDownloadedAllItem(String userId, boolean isCount) {
        StringBuffer sb = new StringBuffer();
        if (isCount) {
            sb.append("SELECT COUNT(*) AS count FROM (  ");
        }

        // 1. 选出没有下载完成的电子书
        // '_id' -> 之后要知道 _id 是属于 book 还是 article 的, 先定义如下规则来区分：
        // book 在 _id 加前缀 book, eg. 'book1'
        // article 在 _id 加前缀 article, eg. 'article2'
        sb.append("SELECT \t\t'book' AS type, 'book'||BookDownloaded._id AS _id, userId AS userId, BookDownloaded.bookId AS bookId, bookName AS bookName, \t\tdownloadProgress AS downloadProgress, downloadState AS downloadState, BookDownloaded.lastModifiedTime AS lastModifiedTime, \t\t'' AS articleId, -1 AS articleType ");
        sb.append("FROM \t\tBookDownloaded INNER JOIN BookDetail ON  BookDetail.bookId = BookDownloaded.bookId ");
        // Only book rows not yet downloaded whose downloadType is set and is neither 0 nor 2.
        sb.append("WHERE \t\tisDownloaded = 0 AND ");
        sb.append("\t\tBookDownloaded.downloadType IS NOT NULL AND \t\tBookDownloaded.downloadType <> 0 AND ");
        sb.append("\t\tBookDownloaded.downloadType <> 2 AND ");
        sb.append("\t\tBookDownloaded.userId = '" + userId + "' ");

        // 2. 选出没有下载完成的collect
        sb.append("UNION SELECT \t\t'article' AS type, 'article'||_id AS _id, userId AS userId, bookId AS bookId, title AS bookName, downloadProgress AS downloadProgress, \t\tdownloadState AS downloadState , lastModiftedTime AS lastModifiedTime, articleId AS articleId, type AS articleType ");
        sb.append("FROM \t\tCollectArticles ");
        sb.append("WHERE \t\tisDownloaded = 0 AND ");
        sb.append("\t\tCollectArticles.userId = '" + userId + "' ");

        // 3. orderby 按downloadState的状态排序，同状态的再按文章/电子书，最后按上次下载时间排序
        sb.append("ORDER BY \t\tdownloadState ASC, type ASC, lastModiftedTime ASC ");
        if (isCount) {
            sb.append(" ) ");
        }
        return sb.toString();
    }

    /**
     * Chapters of one book whose availableTime, read as Unix seconds, still lies in the future,
     * ordered by chapter. The same condition excludes masked chapters in the catalog builders.
     */
    private String getBookMaskListNotReadListByChapter(String bookId) {
        StringBuffer sb = new StringBuffer();
        sb.append("SELECT \t* FROM BookMask ");
        sb.append("WHERE bookId = '" + bookId + "' " + "AND CAST(availableTime as integer) > strftime('%s','now') ");
        sb.append("ORDER BY chapter ASC");
        return sb.toString();
    }

    /**
     * Chapters of the book whose chapter number appears on any of its BookLimitation rows.
     */
    private String getBookLimitationCanReadListByChapter(String bookId) {
        StringBuffer sb = new StringBuffer();
        sb.append("SELECT \t* FROM \tChapterDetail ");
        sb.append("WHERE bookId = '" + bookId + "' " + "AND ");
        sb.append("\tchapter IN (SELECT chapter FROM BookLimitation WHERE bookId = '" + bookId + "') ");
        return sb.toString();
    }

    /**
     * Pages of the book whose chapter number and page number both appear in BookLimitation, each
     * ItemDetail row carrying its chapter number. The two IN lists are checked separately, so a
     * page qualifies when its number appears on any limitation row of the book.
     */
    private String getBookLimitationCanReadListByPage(String bookId) {
        StringBuffer sb = new StringBuffer();
        sb.append("SELECT \tItemDetail.*, \tChapter.chapter as chapter FROM ");
        sb.append("\tItemDetail INNER JOIN ");
        sb.append("(SELECT ChapterDetail._id, ChapterDetail.bookId, ChapterDetail.chapterId, ChapterDetail.chapter, ChapterDetail.name FROM ChapterDetail) AS Chapter ");
        sb.append("on Chapter.chapterId = ItemDetail.chapterId ");
        sb.append("WHERE Chapter.bookId = '" + bookId + "' AND ");
        sb.append("\tChapter.chapter IN (SELECT BookLimitation.chapter FROM BookLimitation WHERE bookId = '" + bookId + "') ");
        sb.append("\tAND ");
        sb.append("\tItemDetail.pageNo IN (SELECT page FROM BookLimitation WHERE bookId = '" + bookId + "') ");
        sb.append("ORDER BY ItemDetail.pageNo ASC");
        String cmd = sb.toString();
        return cmd;
    }

    /**
     * Catalog variant of getBookChapterDownloadInfoByMask. It has no single-chapter filter and
     * sorts by chapter. Catalog titles are kept according to showCategTitle, index chapters are
     * removed, and the per-chapter page totals layout is used because bIsSelectedChapter is "0".
     */
    private String getReaderBookCatalogByMask(String userId, String bookId, String showCategTitle) {
        return getBookChapterDownloadInfoByMask(userId, bookId, null, "ORDER BY chapter ASC ", showCategTitle, "1", "0");
    }

    /**
     * 取得书签列表
     */
    private String getReaderBookMarkList(String userId, String bookId, String orderBy) {
        // Rows are keyed by BDId, built as userId + "_" + bookId, for example "u7_1234". The
        // chapter name comes from a left join limited to the same book, so it is NULL when no
        // ChapterDetail row matches. orderBy is appended verbatim.
        String cmd = " SELECT BookMark.*, name  ";
        cmd += "FROM BookMark ";
        cmd += "LEFT JOIN ChapterDetail  ";
        cmd += "ON ChapterDetail.chapter = BookMark.chapter  ";
        cmd += "AND ChapterDetail.bookId = '" + bookId + "'  ";
        cmd += "WHERE BookMark.BDId='" + userId + "_" + bookId + "' ";
        cmd += orderBy;
        return cmd;
    }

    /**
     * 取得涂鸦列表
     */
    private String getReaderBookPaintList(String userId, String bookId, String orderBy) {
        // One row per page number, so several paint rows on one page appear once.
        String cmd = " SELECT BookPaint.*, name  ";
        cmd += "FROM BookPaint  ";
        cmd += "LEFT JOIN ChapterDetail ";
        cmd += "ON ChapterDetail.chapter = BookPaint.chapter ";
        cmd += "AND ChapterDetail.bookId = '" + bookId + "'  ";
        cmd += "WHERE BookPaint.BdId='" + userId + "_" + bookId + "' ";
        cmd += "GROUP BY (pageNo) ";
        cmd += orderBy;
        return cmd;
    }

    /**
     * 取得划线列表
     *
     * @param addNoteCondition 是否只取得笔记里的划线
     */
    private String getReaderBookDrawLineList(String userId, String bookId, String color, boolean addNoteCondition, String orderBy) {
        String cmd = " SELECT BookDrawLine.*, name  ";
        cmd += "FROM BookDrawLine ";
        cmd += "LEFT JOIN ChapterDetail  ";
        cmd += "ON ChapterDetail.chapter = BookDrawLine.chapter  ";
        cmd += "AND ChapterDetail.bookId = '" + bookId + "'  ";
        cmd += "AND ChapterDetail.bookId = '" + bookId + "'  ";
        cmd += "WHERE BookDrawLine.BdId='" + userId + "_" + bookId + "' ";
        // addNoteCondition keeps only lines with a non-empty note. A color filter is added only
        // when color starts with "rgb", so a value such as "-1" lists every color. color must be
        // non-null.
        if (addNoteCondition) cmd += " AND BookDrawLine.note <> '' ";
        if (color.startsWith("rgb")) cmd += " AND BookDrawLine.color='" + color + "' ";
        cmd += orderBy;
        return cmd;
    }

    /**
     * 取得笔记列表
     */
    private String getReaderBookMemoList(String userId, String bookId, String orderBy) {
        // Same join and BDId key scheme as the bookmark list, applied to BookMemo.
        String cmd = " SELECT BookMemo.*, name  ";
        cmd += "FROM BookMemo ";
        cmd += "LEFT JOIN ChapterDetail  ";
        cmd += "ON ChapterDetail.chapter = BookMemo.chapter  ";
        cmd += "AND ChapterDetail.bookId = '" + bookId + "'  ";
        cmd += "WHERE BookMemo.BdId='" + userId + "_" + bookId + "' ";
        cmd += orderBy;
        return cmd;
    }

    /**
     * 电子书下载进度查询
     */
    private String getBookDownloadProgress(String bookId) {
        // An aggregate without GROUP BY, so exactly one row comes back. totalNum counts the book's
        // pages and downloadNum sums their isDownloaded flags; for example 40 and 30 mean 75
        // percent downloaded. downloadNum is NULL when the book has no pages.
        String cmd = "SELECT ItemDetail._id, COUNT(*) AS totalNum, SUM(isDownloaded) AS downloadNum FROM ItemDetail ";
        cmd += "INNER JOIN ChapterDetail ON ";
        cmd += "ChapterDetail.chapterId = ItemDetail.chapterId ";
        cmd += "WHERE ChapterDetail.bookId = '" + bookId + "' ";
        return cmd;
    }

    /**
     * getBookChapterDownloadInfoByMask
     *
     * @param chapterId          若有值，只返回该章节
     * @param orderBy            附加在语句末尾
     * @param showCategTitle     "1" 时保留"目录"章节
     * @param bIsOnlyCatalog     "1" 时排除 index 等目录章节
     * @param bIsSelectedChapter "1" 时按章节列表查询
     */
    private String getBookChapterDownloadInfoByMask(String userId, String bookId, String chapterId, String orderBy, String showCategTitle, String bIsOnlyCatalog, String bIsSelectedChapter) {
        // The chapter filter is appended at the very end of the WHERE clause. A null or empty
        // value means every chapter.
        if (chapterId != null && !"".equals(chapterId)) {
            chapterId = "AND chapter = '" + chapterId + "' ";
        } else {
            chapterId = "";
        }
        boolean isIncludeCategTitle = false, isSelectedChapter;
        if (showCategTitle != null && showCategTitle.equals("1")) isIncludeCategTitle = true;
        if (bIsSelectedChapter != null && bIsSelectedChapter.equals("1")) isSelectedChapter = true;
        else isSelectedChapter = false;

        StringBuffer sb = new StringBuffer();
        sb.append("SELECT \t_id, ");
        sb.append("\tChapter.bookId AS bookId, ");
        sb.append("\tChapter.chapterId AS chapterId, ");
        sb.append("\tChapter.chapter AS chapter, ");
        sb.append("\tChapter.isDownloaded AS isDownloaded, ");
        sb.append("\tname, ");
        // The selected-chapter form returns one row per catalog chapter, with its first page and
        // realOrder. The other form returns per-chapter page totals and download sums from
        // ItemDetail.
        if (isSelectedChapter) {
            sb.append("\tpdfImg, ");
            sb.append("\tIT.pageNo AS pageNo, ");
            sb.append("\trealOrder ");
        } else {
            sb.append("\tpdfImg, ");
            sb.append("\tpageNo, ");
            sb.append("\ttotalNum, ");
            sb.append("\tdownloadedNum, ");
            sb.append("\tallDownloadProgress  ");
        }

        String sortOrder;
        // The sort direction of the inner row source depends on the platform version: ascending
        // from Android 11 (R) on, descending before. In the per-chapter form, the grouping takes
        // its pageNo from these ordered rows.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            sortOrder = "ASC";
        } else {
            sortOrder = "DESC";
        }

        // The selected-chapter form reads the book's catalog-visible chapters. The other form
        // reads one row per chapterId together with its page count.
        if (isSelectedChapter) sb.append("FROM ( SELECT _id, chapterId, name, pdfImg, showInCatalog, realOrder FROM (SELECT * FROM ChapterDetail WHERE bookId = '" + bookId + "' AND showInCatalog = '1' ORDER BY chapter " + sortOrder + " ) ) AS Item ");
        else
            sb.append("FROM ( SELECT COUNT(*) AS totalNum, chapterId, pageNo FROM (SELECT chapterId, pageNo FROM ItemDetail WHERE bookId = '" + bookId + "' ORDER BY pageNo " + sortOrder + " ) GROUP BY (chapterId) ) AS Item ");
        sb.append("INNER JOIN (SELECT format FROM BookDetail WHERE bookId = '" + bookId + "') AS Detail ");
        // Download state comes from the user's ChapterDownloaded rows, so chapters for which the
        // user has no row are left out of both forms.
        sb.append("INNER JOIN (SELECT bookId, chapterId, chapter, isDownloaded FROM ChapterDownloaded WHERE userId = '" + userId + "') AS Chapter on Chapter.chapterId = Item.chapterId ");

        if (isSelectedChapter) {
            // MIN(pageNo) per chapter supplies the first page number. The left join keeps chapters
            // that have no pages, with a NULL pageNo.
            sb.append("LEFT JOIN (SELECT chapterId, MIN(pageNo) AS pageNo FROM ItemDetail WHERE bookId = '" + bookId + "' GROUP BY chapterId ) AS IT on Item.chapterId = IT.chapterId ");
        } else {
            // 关联Item表取得下载进度
            sb.append("INNER JOIN (SELECT _id, chapterId, name, pdfImg, showInCatalog FROM ChapterDetail) AS detail on detail.chapterId = Item.chapterId AND showInCatalog = '1' ");
            // ItemSum adds the downloaded-page count and the summed progress per chapter. Both are
            // NULL when a chapter has no pages, and the chapter must also be visible in the
            // catalog.
            sb.append("LEFT JOIN (SELECT SUM(isDownloaded) AS downloadedNum , SUM(downloadProgress) AS allDownloadProgress, chapterId FROM ItemDetail GROUP BY chapterId ) AS ItemSum ON Item.chapterId = ItemSum.chapterId ");
        }
        // The WHERE keeps two groups of rows for this book. Formats 0, 7 and 6 pass subject to the
        // optional name filters. Format 5 passes only for chapters not currently masked by
        // BookMask.
        sb.append("WHERE \t\t\t(( ");
        String stringFormate1 = "";
        String stringFormate2 = "";
        // With bIsOnlyCatalog "1", chapters named index are removed after ASCII and ideographic
        // spaces are stripped and the name is lowercased, so " Index " is removed. Unless
        // showCategTitle is "1", formats 0 and 7 also drop the catalog-title names listed. Format
        // 6 drops only index.
        if (bIsOnlyCatalog != null && bIsOnlyCatalog.equals("1")) {
            stringFormate1 = "LOWER(REPLACE(REPLACE(name, ' ', ''), '\u3000', '')) <> 'index' AND ";
            stringFormate2 = stringFormate1;
            if (!isIncludeCategTitle) {
                stringFormate1 = "(REPLACE(REPLACE(name, ' ', ''), '\u3000', '') NOT IN ('目録', '目录') AND LOWER(REPLACE(REPLACE(name, ' ', ''), '\u3000', '')) <> 'index') AND ";
            }
        }
        sb.append("\t\t\t\t(" + stringFormate1 + "Detail.format = 0) OR ");
        sb.append(" \t\t\t\t(" + stringFormate1 + "Detail.format = 7) OR ");
        sb.append(" \t\t\t\t(" + stringFormate2 + "Detail.format = 6) ");
        sb.append("\t\t\t) OR ");

        sb.append(" \t\t\tDetail.format = 5 AND ");
        sb.append("\t\t\tchapter NOT IN (SELECT chapter FROM BookMask WHERE bookId = '" + bookId + "' AND CAST(availableTime AS INTEGER) > strftime('%s','now') )) AND ");

        sb.append("\t\t\tbookId ='" + bookId + "' " + chapterId + " ");

        sb.append(orderBy);
        String cmd = sb.toString();

        return cmd;
    }

	/**
	 * Doubles single quotes so a value can sit inside '...' in SQL: O'Neil becomes O''Neil. null
	 * stays null, and concatenation then prints it as null inside the quotes.
	 */
	private static String escapeLiteral(String value) {
		return (value == null) ? null : value.replace("'", "''");
	}

	//itemDetail
	private String getBookAllItemInfoByMask(String bookId, String mask) {
		// Whole-book variant, with no chapter filter.
		return getChapterAllItemInfoByMask(bookId, null, mask);
	}

	/**
	 * Lists every page of a book with its chapter, chapter name and fileName, ordered by chapter
	 * and then page. The format and mask rules match those of getBookChapterDownloadInfoByMask.
	 */
	private String getChapterAllItemInfoByMask(String bookId, String chapterId, String mask) {
		bookId = escapeLiteral(bookId);
		chapterId = escapeLiteral(chapterId);
		String condition = "";
		// chapterId is compared with the chapter number column, not with the chapterId column.
		// Null or empty means every chapter.
		String chapterCondition =  ((chapterId == null) || "".equals(chapterId) ? "" : ("AND chapter = '" + chapterId + "' "));
		StringBuffer command = new StringBuffer("SELECT \t_id, " +
				"\tChapter.bookId AS bookId, " +
				"\tChapter.chapterId AS chapterId, " +
				"\tChapter.chapter AS chapter, " +
				"\tChapter.name AS chaptername, " +
				"\tfileName, " +
				"\tpageNo ")
		//link
		.append("FROM ( SELECT _id, chapterId, pageNo, fileName FROM ItemDetail WHERE bookId = '" + bookId + "' ) AS Item ")
		.append("INNER JOIN (SELECT bookId, chapterId, chapter, name FROM ChapterDetail) AS Chapter on Chapter.chapterId = Item.chapterId ")
		.append("INNER JOIN (SELECT format FROM BookDetail WHERE bookId = '" + bookId + "') AS Detail ")
		//condition
		.append("WHERE ")
		.append("\t\t\t(( ");
		// Applied only to format 6: excludes chapters named "index"
		String indexCondition = "";
		// mask "1" applies the title filters: formats 0 and 7 drop the catalog-title names and
		// index, and format 6 drops only index. Any other mask keeps all chapter names.
		if ((mask != null) && mask.equals("1")) {
			condition = "(REPLACE(REPLACE(name, ' ', ''), '\u3000', '') NOT IN ('目錄', '目录') AND LOWER(REPLACE(REPLACE(name, ' ', ''), '\u3000', '')) <> 'index') AND ";
			indexCondition = "LOWER(REPLACE(REPLACE(name, ' ', ''), '\u3000', '')) <> 'index' AND ";
		}
		// Formats 0, 7 and 6 pass subject to those filters. Format 5 passes only for chapters
		// without an active BookMask entry.
		command.append("\t\t\t\t(" + condition + "Detail.format = 0) OR ")
		.append(" \t\t\t\t(" + condition + "Detail.format = 7) OR ")
		.append(" \t\t\t\t(" + indexCondition + "Detail.format = 6) ")
		.append("\t\t\t) OR  ")
		.append("\t\tDetail.format == 5 AND ")
		.append("\t\tchapter NOT IN (SELECT chapter FROM BookMask WHERE bookId = '" + bookId + "' AND CAST(availableTime AS INTEGER) > strftime('%s','now') )) AND ")
		.append("\t\tbookId ='" + bookId + "' " + chapterCondition + " ")
		.append("ORDER BY Chapter.chapter, pageNo ASC ");

		return command.toString();
	}

	/**
	 * Finds the publishTime of one available type 1 order for the book whose window from
	 * publishTime to unAvailableTime contains now. Its package row must also be available.
	 * Ordering by packageId with LIMIT 1 picks a single row.
	 */
	private String getBookMonthlyPublishTime(String userId, String bookID) {
		userId = escapeLiteral(userId);
		bookID = escapeLiteral(bookID);
		StringBuffer cmd = new StringBuffer();
		cmd.append("SELECT ")
		.append("\tCloudOrderDetail.publishTime ")
		.append("FROM CloudBookList ")
		.append("INNER JOIN CloudOrderDetail ON CloudOrderDetail.bookId = CloudBookList.bookId AND CloudOrderDetail.userId = CloudBookList.userId ")
		.append("INNER JOIN UserPKG ON CloudOrderDetail.packageId = UserPKG.packageId AND CloudOrderDetail.userId = UserPKG.userId ")
		.append("WHERE CloudBookList.bookId='" + bookID + "' AND ")
		.append("\t\tCloudBookList.userId='" + userId + "' AND ")
		.append("\t\t(CloudOrderDetail.ordertype = 1 AND CAST(publishTime as integer) <= strftime('%s','now') AND CAST(unAvailableTime as integer) > strftime('%s','now')) AND ")
		.append("\t\tCloudOrderDetail.available = 1 AND ")
		.append("\t\tUserPKG.available = 1 ")
		.append("ORDER BY CloudOrderDetail.packageId LIMIT 1");

		return cmd.toString();
	}

	//书籍详情
	private String getBookInfo(String userId, String bookId) {
		// Returns up to three order rows for one book and user, each combined with book detail,
		// package and recommendation columns. Allowed orders are type 2, type 1, and type 0 whose
		// orderTime has already passed, all with available 1. Rows come lowest orderType first,
		// then newest orderTime, then packageId.
		userId = escapeLiteral(userId);
		bookId = escapeLiteral(bookId);
		StringBuffer cmd = new StringBuffer();
		// isBookTimeOn is 1 only when both times are set and now lies in [publishTime,
		// unAvailableTime). The rBook join is an aggregate without GROUP BY, so it always yields
		// one row. isRecommend is the number of matching available recommendations, 0 when none,
		// and picURL and recommend_description come from one of them.
		cmd.append("SELECT ")
		.append("\tCloudBookList.userId AS userId, ")
		.append("\tavailable, ")
		.append("\tbookIsTrial, ")
		.append("\torderId, ")
		.append("\torderTime, ")
		.append("\torderType, ")

		.append("\tCloudOrderDetail.packageId AS book_packageId, ")
		.append("\tmPKG.packageId AS user_packageId, ")

		.append("\t(publishTime IS NOT NULL AND unAvailableTime IS NOT NULL AND CAST(publishTime AS INTEGER) <= strftime('%s','now') AND CAST(unAvailableTime AS INTEGER) > strftime('%s','now')) AS isBookTimeOn, ")
		.append("\tpublishTime, ")
		.append("\tCPPublishTime, ")
		.append("\tunAvailableTime, ")
		.append("\tbookName,  ")
		.append("\tISBNId,  ")
		.append("\tISBNName,  ")
		.append("\tbookAuthor,  ")
		.append("\tbookCP,  ")
		.append("\tbookCoverGiantURL,  ")
		.append("\tbookCoverHugeURL,  ")
		.append("\tbookCoverLargeURL,  ")
		.append("\tbookCoverURL,  ")
		.append("\tserverCacheId,  ")
		.append("\tfileSize,  ")
		.append("\tttsflag,  ")
		.append("\tspecial_reader,  ")
		.append("\tformat,  ")
		.append("\tcategoryId, ")
		.append("\tisRecommend, ")
		.append("\tpicURL, ")
		.append("\tdescription, ")
		.append("\trecommend_description, ")
		.append("\tbookVersion, ")
		.append("\tshowPublishTime, ")
		.append("\tmultiMedia, ")
		.append("\thas_ar_images, ")
		.append("\tsummary_flag, ")
		.append("\ttts_audio_flag ")

		.append("FROM CloudBookList ")
		.append("INNER JOIN CloudOrderDetail ON CloudOrderDetail.bookId = CloudBookList.bookId AND CloudOrderDetail.userId = CloudBookList.userId ")

		.append("INNER JOIN (SELECT bookId, categoryId, bookName, ISBNId, ISBNName, bookAuthor, bookCP, format,  ")
		.append("\t\t\t\t\tbookCoverGiantURL, bookCoverHugeURL, bookCoverLargeURL, bookCoverURL, fileSize, ttsflag, special_reader, ")
		.append("\t\t\t\t\tserverCacheId, description, bookVersion, multiMedia, has_ar_images, summary_flag, tts_audio_flag ")
		.append("\t\t\tFROM BookDetail WHERE BookDetail.bookId ='" + bookId + "') AS bDetail ON bDetail.bookId = CloudBookList.bookId ")

		.append("LEFT JOIN (SELECT packageId, showPublishTime FROM UserPKG WHERE UserPKG.userId='" + userId + "' AND UserPKG.available = 1 OR UserPKG.available IS NULL ) AS mPKG ON CloudOrderDetail.packageId = mPKG.packageId ")

		.append("LEFT JOIN (SELECT COUNT(*) AS isRecommend, picURL, description AS recommend_description FROM RecommendBook INNER JOIN UserPKG ON UserPKG.userId = '" + userId + "' AND UserPKG.packageId = RecommendBook.packageId WHERE RecommendBook.userId = '" + userId + "' AND bookId = '" + bookId + "' AND RecommendBook.available = 1 ) AS rBook ")

		.append("WHERE CloudBookList.userId = '" + userId + "' AND ")

		.append("      ((CloudBookList.bookId = '" + bookId + "' AND CloudOrderDetail.orderType = 2) ")

		.append("       OR ")

		.append("      (CloudBookList.bookId = '" + bookId + "' AND CloudOrderDetail.orderType = 1) ")

		.append("       OR ")

		.append("      (CloudBookList.bookId = '" + bookId + "' AND CloudOrderDetail.orderType = 0 AND CAST(orderTime AS INTEGER) <= strftime('%s','now'))) ")

		.append("      AND ")

		.append("      CloudOrderDetail.available = 1 ")
		.append("ORDER BY orderType ASC, orderTime DESC, CloudOrderDetail.packageId ASC  LIMIT 3 ");

		return cmd.toString();
	}

	//图书所在的全部包
	private String getBookRentList(String userId, String bookId) {
		// Lists every package through which the user has an order for the book, limited to
		// packages marked available for that user. No time window is checked.
		userId = escapeLiteral(userId);
		bookId = escapeLiteral(bookId);
		StringBuffer cmd = new StringBuffer();
		cmd.append("SELECT ")
		.append("\t\tCloudOrderDetail.packageId ")
		.append("FROM CloudOrderDetail ")
		.append("\t\tINNER JOIN UserPKG ON UserPKG.packageId = CloudOrderDetail.packageId AND UserPKG.userId = CloudOrderDetail.userId AND UserPKG.available = 1 ")
		.append("WHERE CloudOrderDetail.userId = '" + userId + "' AND CloudOrderDetail.bookId = '" + bookId + "' ");

		return cmd.toString();
	}

	/**
	 * Line notes of one user, joined to the downloaded book through BDId, so notes on books
	 * without a BookDownloaded row are not listed. The constant Type column tags each row.
	 */
	private String getMyDocDrawLineByUser(String userId) {
		userId = escapeLiteral(userId);
		StringBuffer cmd = new StringBuffer();
		cmd.append(" SELECT  ")
		.append("\"DrawLineNote\" AS Type, ")
		.append("BookDownloaded.bookId AS bookId, ")
		.append("BookDownloaded.categoryId, ")
		.append("BookDrawLine.userId, ")
		.append("BookDrawLine._id, ")
		.append("BookDrawLine.chapter, ")
		.append("BookDrawLine.pageNo, ")
		.append("BookDrawLine.note, ")
		.append("BookDrawLine.content, ")
		.append("BookDrawLine.lastModifiedTime, ")
		.append("BookDetail.bookName, ")
		.append("ChapterDetail.name ")
		.append("FROM BookDrawLine ")
		.append(" INNER JOIN BookDownloaded ON BookDrawLine.BDId = BookDownloaded.BDId ")
		.append(" INNER JOIN BookDetail ON BookDetail.bookId = BookDownloaded.bookId ")
		.append(" LEFT JOIN ChapterDetail ON ChapterDetail.bookId = BookDownloaded.bookId AND ChapterDetail.chapter = BookDrawLine.chapter ")
		.append(" WHERE BookDrawLine.userId = '" + userId + "'");

		return cmd.toString();
	}

	/**
	 * Same shape as the line-note query, for BookPaint and with fileName added. It is not grouped,
	 * so a page with several paint rows yields several rows.
	 */
	private String getMyDocPaintByUser(String userId) {
		userId = escapeLiteral(userId);
		StringBuffer cmd = new StringBuffer();
		cmd.append(" SELECT ")
		.append("\"Paint\" AS Type, ") 
		.append("BookDownloaded.bookId, ")
		.append("BookDownloaded.categoryId, ")
		.append("BookPaint._id, ")
		.append("BookPaint.userId, ")
		.append("BookPaint.chapter, ")
		.append("BookPaint.pageNo, ")
		.append("BookPaint.note, ")
		.append("BookPaint.lastModifiedTime, ")
		.append("ChapterDetail.name, ") 
		.append("BookDetail.bookName, ")
		.append("BookPaint.fileName ")
		.append("FROM BookPaint ") 
		.append(" INNER JOIN BookDownloaded ON BookPaint.BDId = BookDownloaded.BDId ") 
		.append(" INNER JOIN BookDetail ON BookDetail.bookId = BookDownloaded.bookId ") 
		.append(" LEFT JOIN ChapterDetail ON ChapterDetail.bookId = BookDownloaded.bookId AND ChapterDetail.chapter = BookPaint.chapter ") 
		.append(" WHERE BookPaint.userId = '" + userId + "'");

		return cmd.toString();
	}

	/**
	 * Same shape again, for BookCut.
	 */
	private String getMyDocCutByUser(String userId) {
		userId = escapeLiteral(userId);
		StringBuffer cmd = new StringBuffer();
		cmd.append(" SELECT ")
		.append("\"Cut\" AS Type, ") 
		.append("BookDownloaded.bookId, ")
		.append("BookDownloaded.categoryId, ")
		.append("BookCut._id, ")
		.append("BookCut.userId, ")
		.append("BookCut.chapter, ")
		.append("BookCut.pageNo, ")
		.append("BookCut.note, ")
		.append("BookCut.lastModifiedTime, ")
		.append("ChapterDetail.name, ") 
		.append("BookDetail.bookName, ")
		.append("BookCut.fileName ")
		.append("FROM BookCut ") 
		.append(" INNER JOIN BookDownloaded ON BookCut.BDId = BookDownloaded.BDId ") 
		.append(" INNER JOIN BookDetail ON BookDetail.bookId = BookDownloaded.bookId ") 
		.append(" LEFT JOIN ChapterDetail ON ChapterDetail.bookId = BookDownloaded.bookId AND ChapterDetail.chapter = BookCut.chapter ") 
		.append(" WHERE BookCut.userId = '" + userId + "'");

		return cmd.toString();
	}

	private String getMyDocDataByUser(String userId, String typeselect, String orderselect) {
		// userId is escaped once here and embedded in each of the six SELECTs below.
		userId = escapeLiteral(userId);
		// Six SELECTs are unioned: bookmarks, memos, cuts, paints (one per page), book line notes,
		// and line notes attached to collected articles. Columns a table lacks are filled with
		// constants so every SELECT returns the same number of columns. UNION matches columns by
		// position, so any edit has to touch all six lists.
		String docCommon = 
				" SELECT \"BookMark\" AS Type, " +
						"BookMark.pageInChapter AS pageInChapter, " +
						"BookMark.percentInChapter AS percentInChapter, " +
						"BookMark.percent AS percent, " +
						"BookMark.bookId AS bookId, " +
						"BookMark._id AS id, " +
						"BookMark.userId AS userId, " +
						"BookMark.chapter AS chapter, " +
						"BookMark.pageNo AS pageNo, " +
						"BookMark.syncBookName AS syncBookName, " +
						"BookMark.syncChapterName AS syncChapterName, " +
						"BookMark.syncId AS syncId, " +
						"BookMark.syncStatus AS syncStatus, " +
						"\"\" AS note, " +
						"\"\" AS content, " +
						"\"\" AS color, " +
						"BookMark.lastModifiedTime AS lastModifiedTime, " +
						"ChapterDetail.name AS chaptername, " +
						"BookDetail.bookName AS bookName, " +
						"BookDetail.categoryId AS categoryId, " +
						" '' AS articleId, " +
						" '-1' AS articleType, " +
						" BookDetail.format AS format, " +
				"BookMark.fileName AS fileName " +
				"FROM BookMark " +
				"" +
				" LEFT JOIN BookDetail ON BookDetail.bookId = BookMark.bookId " +
				" LEFT JOIN ChapterDetail ON ChapterDetail.bookId = BookMark.bookId AND ChapterDetail.chapter = BookMark.chapter " +
				" WHERE BookMark.userId = '" + userId + "'" + 
				" UNION " +
				" SELECT \"Memo\" AS Type, " +
						"BookMemo.pageInChapter AS pageInChapter, " +
						"BookMemo.percentInChapter AS percentInChapter, " +
						"\"0\" AS percent, " +
						"BookMemo.bookId AS bookId, " +
						"BookMemo._id AS id, " +
						"BookMemo.userId AS userId, " +
						"BookMemo.chapter AS chapter, " +
						"BookMemo.pageNo AS pageNo, " +
						"BookMemo.syncBookName AS syncBookName, " +
						"BookMemo.syncChapterName AS syncChapterName, " +
						"BookMemo.syncId AS syncId, " +
						"BookMemo.syncStatus AS syncStatus, " +
						"BookMemo.note AS note, " +
						"\"\" AS content, " +
						"\"\" AS color, " +
						"BookMemo.lastModifiedTime AS lastModifiedTime, " +
						"ChapterDetail.name AS chaptername, " +
						"BookDetail.bookName AS bookName, " +
						"BookDetail.categoryId AS categoryId, " +
						" '' AS articleId, " +
						" '-1' AS articleType, " +
						" BookDetail.format AS format, " +
				"BookMemo.fileName AS fileName " +
				"FROM BookMemo " +
				"" +
				" LEFT JOIN BookDetail ON BookDetail.bookId = BookMemo.bookId " +
				" LEFT JOIN ChapterDetail ON ChapterDetail.bookId = BookMemo.bookId AND ChapterDetail.chapter = BookMemo.chapter " +
				" WHERE BookMemo.userId = '" + userId + "'" + 
				" UNION " +
				" SELECT \"Cut\" AS Type, " +
						"BookCut.pageInChapter AS pageInChapter, " +
						"BookCut.percentInChapter AS percentInChapter, " +
						"\"0\" AS percent, " +
						"BookCut.bookId AS bookId, " +
						"BookCut._id AS id, " +
						"BookCut.userId AS userId, " +
						"BookCut.chapter AS chapter, " +
						"BookCut.pageNo AS pageNo, " +
						"\"\" AS syncBookName, " +
						"\"\" AS syncChapterName, " +
						"\"\" AS syncId, " +
						"\"\" AS syncStatus, " +
						"BookCut.note AS note, " +
						"\"\" AS content, " +
						"\"\" AS color, " +
						"BookCut.lastModifiedTime AS lastModifiedTime, " +
						"ChapterDetail.name AS chaptername, " +
						"BookDetail.bookName AS bookName, " +
						"BookDetail.categoryId AS categoryId, " +
						" '' AS articleId, " +
						" '-1' AS articleType, " +
						" BookDetail.format AS format, " +
				"BookCut.fileName AS fileName " +
				"FROM BookCut " +
				"" +
				" LEFT JOIN BookDetail ON BookDetail.bookId = BookCut.bookId " +
				" LEFT JOIN ChapterDetail ON ChapterDetail.bookId = BookCut.bookId AND ChapterDetail.chapter = BookCut.chapter " +
				" WHERE BookCut.userId = '" + userId + "'" + 
				" UNION " +
				" SELECT \"Paint\" AS Type, " +
						"BookPaint.pageInChapter AS pageInChapter, " +
						"BookPaint.percentInChapter AS percentInChapter, " +
						"\"0\" AS percent, " +
						"BookPaint.bookId AS bookId, " +
						"BookPaint._id AS id, " +
						"BookPaint.userId AS userId, " +
						"BookPaint.chapter AS chapter, " +
						"BookPaint.pageNo AS pageNo, " +
						"BookPaint.syncBookName AS syncBookName, " +
						"BookPaint.syncChapterName AS syncChapterName, " +
						"BookPaint.syncId AS syncId, " +
						"BookPaint.syncStatus AS syncStatus, " +
						"BookPaint.note AS note, " +
						"\"\" AS content, " +
						"\"\" AS color, " +
						"BookPaint.lastModifiedTime AS lastModifiedTime, " +
						"ChapterDetail.name AS chaptername, " +
						"BookDetail.bookName AS bookName, " +
						"BookDetail.categoryId AS categoryId, " +
						" '' AS articleId, " +
						" '-1' AS articleType, " +
						" BookDetail.format AS format, " +
				"BookPaint.fileName AS fileName " +
				"FROM BookPaint " +
				"" +
				" LEFT JOIN BookDetail ON BookDetail.bookId = BookPaint.bookId " +
				" LEFT JOIN ChapterDetail ON ChapterDetail.bookId = BookPaint.bookId AND ChapterDetail.chapter = BookPaint.chapter " +
				" WHERE BookPaint.userId = '" + userId + "'" + 
				"  GROUP BY BookPaint.userId||BookPaint.bookId||BookPaint.chapter||BookPaint.pageNo " +
				" UNION " +
				" SELECT " +
				" \"DrawLineNote\" AS Type, " +
				"BookDrawLine.pageInChapter AS pageInChapter, " +
				"BookDrawLine.percentInChapter AS percentInChapter, " +
				"BookDrawLine.percent AS percent, " +
				"BookDrawLine.bookId AS bookId, " +
				"BookDrawLine._id AS id, " +
				"BookDrawLine.userId AS userId, " +
				"BookDrawLine.chapter AS chapter, " +
				"BookDrawLine.pageNo AS pageNo, " +
				"BookDrawLine.syncBookName AS syncBookName, " +
				"BookDrawLine.syncChapterName AS syncChapterName, " +
				"BookDrawLine.syncId AS syncId, " +
				"BookDrawLine.syncStatus AS syncStatus, " +
				"BookDrawLine.note AS note, " +
				"BookDrawLine.content AS content, " +
				"BookDrawLine.color AS color, " +
				"BookDrawLine.lastModifiedTime AS lastModifiedTime , " +
				"ChapterDetail.name AS chaptername, " +
				"BookDetail.bookName AS bookName, " +
				"BookDetail.categoryId AS categoryId, " +
				" '' AS articleId, " +
				" '-1' AS articleType, " +
				" BookDetail.format AS format, " +
				"\"\" AS fileName " +
				"FROM BookDrawLine " +
				" LEFT JOIN BookDetail ON BookDetail.bookId = BookDrawLine.bookId "+
				" LEFT JOIN ChapterDetail ON ChapterDetail.bookId = BookDrawLine.bookId AND ChapterDetail.chapter = BookDrawLine.chapter " +
				" WHERE BookDrawLine.userId = '" + userId + "'" + 
				" UNION " +
				" SELECT  " +
				"'ArticleDrawLineNote' AS Type,  " + //类型
				"BookDrawLine.pageInChapter AS pageInChapter, " +
				"BookDrawLine.percentInChapter AS percentInChapter, " +
				"BookDrawLine.percent AS percent, " +
				"BookDrawLine.bookId AS bookId, " +
				"BookDrawLine._id AS id, " +
				"BookDrawLine.userId AS userId, " +
				"BookDrawLine.chapter AS chapter, " +
				"BookDrawLine.pageNo AS pageNo, " +
				"BookDrawLine.syncBookName AS syncBookName, " +
				"BookDrawLine.syncChapterName AS syncChapterName, " +
				"BookDrawLine.syncId AS syncId, " +
				"BookDrawLine.syncStatus AS syncStatus, " +
				"BookDrawLine.note AS note, " +
				"BookDrawLine.content AS content, " +
				"BookDrawLine.color AS color, " +
				"BookDrawLine.lastModifiedTime AS lastModifiedTime, " +
				"'' AS chaptername, " +
				"'' AS bookName, " +
				"BookDrawLine.articleId AS articleId, " +
				" BookDrawLine.type AS articleType, " + //文章的类型
				" '' AS categoryId, " +
				" '' AS format, " +
				" '' AS fileName " +
				" FROM BookDrawLine " +
				" INNER JOIN CollectArticles ON CollectArticles.articleId = BookDrawLine.articleId AND CollectArticles.type = BookDrawLine.type " +
				" WHERE BookDrawLine.userId = '" + userId + "' ";
		StringBuffer selectDocCommon;
		StringBuffer cmd;
		// Both names must match PersonalLogic enum constants. valueOf throws otherwise, and query
		// returns null.
		PersonalLogic.MyDocOrder order = PersonalLogic.MyDocOrder.valueOf(orderselect);
		PersonalLogic.MyDocType type = PersonalLogic.MyDocType.valueOf(typeselect);
		// BY_BOOKID first reduces the union to one bid, uid and last_time row per book and orders
		// the books by that time, newest first. It then left-joins every document back onto its
		// book, so each book's documents come out together.
		if (order == PersonalLogic.MyDocOrder.BY_BOOKID) {
			selectDocCommon = new StringBuffer(" SELECT * FROM ( " + " \tSELECT * FROM ( " + 
					"\t\tSELECT bookId AS bid, userId AS uid, lastModifiedTime AS last_time FROM ( " + docCommon + " ) " +
					"\t\tORDER BY CAST (last_time AS INTEGER) ASC " +
					"\t) AS docs " + 
					"\tGROUP BY bid " + "\tORDER BY CAST (last_time AS INTEGER) DESC " +
					" ) AS " + " data_docs LEFT JOIN ( " + 
					docCommon + 
					" ) AS my_docs ON bookId = bid AND userId = uid ");
		} else {
			// Any other order simply wraps the union as my_docs, with no per-book row.
			selectDocCommon = new StringBuffer("SELECT * FROM  ( " + docCommon + " ) AS my_docs  ");
		}
		
		cmd = selectDocCommon;
		
		// Type filter mapping: CUT keeps rows tagged 'Memo', NOTE keeps both line-note tags, TUYA
		// keeps 'Paint' and MARK keeps 'BookMark'. ALL adds no WHERE.
		if (type != PersonalLogic.MyDocType.ALL) {
			if (type == PersonalLogic.MyDocType.CUT) {
				cmd.append("WHERE my_docs.Type = 'Memo' ");
			} else if (type == PersonalLogic.MyDocType.NOTE) {
				cmd.append("WHERE my_docs.Type = 'DrawLineNote' OR ");
				cmd.append("my_docs.Type = 'ArticleDrawLineNote' ");
			} else if (type == PersonalLogic.MyDocType.TUYA) {
				cmd.append("WHERE my_docs.Type = 'Paint' ");
			} else if (type == PersonalLogic.MyDocType.MARK) {
				cmd.append("WHERE my_docs.Type = 'BookMark' ");
			}
		}

		// BY_BOOKID sorts by the book's last_time first, keeping each book's documents grouped.
		// BY_TIME sorts purely by each document's lastModifiedTime, newest first, with bookId
		// breaking ties.
		if (order == PersonalLogic.MyDocOrder.BY_BOOKID) {
			cmd.append("ORDER BY last_time DESC, CAST( bookId AS INTEGER )  DESC, CAST( lastModifiedTime AS INTEGER )  DESC ");
		} else if (order == PersonalLogic.MyDocOrder.BY_TIME) {
			cmd.append("ORDER BY CAST( lastModifiedTime AS INTEGER )  DESC, CAST( bookId AS INTEGER )  DESC ");
		}

		return cmd.toString();
	}

	/**
	 * Searches the user's cloud books in six tiers and returns at most 100 candidates joined to
	 * their download state. Tiers 1 to 3 match the raw key in bookName, bookAuthor and bookCP.
	 * Tiers 4 to 6 match the pinyin key in the pinyin columns where the raw key did not match.
	 * Each tier EXCEPTs the rows of the earlier tiers, so a book carries the label of the first
	 * tier it qualifies for.
	 */
	private String getSearchBookByPinyin(String key, String userId, String pinyinKey, String downloadOnly){
		// 转义单引号, 防止搜索字符串破坏 SQL
		if (key != null) key = key.replace("'", "''");
		// The pinyin key and userId get the same quote doubling as the search key, since all three
		// are embedded between quotes many times below.
		if (pinyinKey != null) pinyinKey = pinyinKey.replace("'", "''");
		if (userId != null) userId = userId.replace("'", "''");
		StringBuilder query = new StringBuilder();
		query.append("SELECT ");
		query.append("   Detail.type AS type, ");
		query.append("   Detail._id AS _id, ");
		query.append("   Detail.bookId AS bookId, ");
		query.append("   Detail.bookName AS bookName, ");
		query.append("   Detail.format AS format, ");
		query.append("   Detail.bookCoverURL AS bookCoverURL, ");
		query.append("   Detail.bookCoverLargeURL AS bookCoverLargeURL, ");
		query.append("   Detail.bookCoverHugeURL AS bookCoverHugeURL, ");
		query.append("   Detail.multiMedia AS multiMedia, ");
		query.append("   BookDownloaded.downloadState AS downloadState, ");
		query.append("   Detail.bookIsTrial AS bookIsTrial, ");
		query.append("   BookDownloaded.rate AS rate, ");
		query.append("   BookDownloaded.accumulationRate AS accumulationRate, ");
		query.append("   Detail.userId AS userId, ");
		query.append("    BookDownloaded.downloadProgress, ");
		query.append("    BookDownloaded.isDownloaded, ");
		query.append("    BookDownloaded.downloadType, ");
		query.append("    Detail.categoryId AS categoryId, ");
		query.append("    Detail.bookAuthor, ");
		// orderById is 18 when the category is one of the three listed ids or the ISBN equals the
		// listed value, and 1 otherwise. The experience-account filter further down keeps only
		// rows with 1.
		query.append("   CASE WHEN ( ");
		query.append("      Detail.categoryId <> '11G000' ");
		query.append("       AND Detail.categoryId <> '123700' ");
		query.append("      AND Detail.categoryId <> '141100' ");
		query.append("      AND Detail.ISBNId <> '4713282428306' ");
		query.append("   ) " );
		query.append("   THEN 1 ");
		query.append("  ELSE 18 ");
		query.append("   END AS orderById ");
		query.append("FROM (");
		query.append("    SELECT * FROM");
		query.append("    (");
		// Surrounding the key with '%' makes each LIKE a substring match. The label's leading
		// digit records the tier.
		query.append("       SELECT '1_bookName' AS type, * FROM");
		query.append("       ( ");
		query.append("         SELECT CloudBookList._id, CloudBookList.bookId, bookName, format, categoryId, bookCoverHugeURL, bookCoverLargeURL, bookCoverURL, multiMedia, userId, CloudBookList.bookIsTrial, bookAuthor, ISBNId FROM CloudBookList INNER JOIN BookDetail ON CloudBookList.bookId = BookDetail.bookid WHERE bookName LIKE '%"+key+"%' AND userId ='"+userId+"' ");
		query.append("      )" );
		query.append("       UNION");
		// Tier 2 removes books already matched by name, so a book whose name and author both match
		// is reported only once, as a name match.
		query.append("       SELECT '2_bookAuthor' AS type, * FROM");
		query.append("       ( ");
		query.append("         SELECT CloudBookList._id, CloudBookList.bookId, bookName, format, categoryId, bookCoverHugeURL, bookCoverLargeURL, bookCoverURL, multiMedia, userId, CloudBookList.bookIsTrial, bookAuthor, ISBNId FROM CloudBookList INNER JOIN BookDetail ON CloudBookList.bookId = BookDetail.bookid WHERE bookAuthor LIKE '%"+key+"%' AND userId ='"+userId+"' ");
		query.append("         EXCEPT ");
		query.append("         SELECT CloudBookList._id, CloudBookList.bookId, bookName, format, categoryId, bookCoverHugeURL, bookCoverLargeURL, bookCoverURL, multiMedia, userId, CloudBookList.bookIsTrial, bookAuthor, ISBNId FROM CloudBookList INNER JOIN BookDetail ON CloudBookList.bookId = BookDetail.bookid WHERE bookName LIKE '%"+key+"%' AND userId ='"+userId+"' ");
		query.append("      ) " );
		query.append("       UNION " );
		query.append("       SELECT '3_bookCP' AS type, * FROM");
		query.append("       (   ");
		query.append("         SELECT CloudBookList._id, CloudBookList.bookId, bookName, format, categoryId, bookCoverHugeURL, bookCoverLargeURL, bookCoverURL, multiMedia, userId, CloudBookList.bookIsTrial, bookAuthor, ISBNId FROM CloudBookList INNER JOIN BookDetail ON CloudBookList.bookId = BookDetail.bookid WHERE bookCP LIKE '%"+key+"%' AND userId ='"+userId+"'   ");
		query.append("         EXCEPT   ");
		query.append("         SELECT CloudBookList._id, CloudBookList.bookId, bookName, format, categoryId, bookCoverHugeURL, bookCoverLargeURL, bookCoverURL, multiMedia, userId, CloudBookList.bookIsTrial, bookAuthor, ISBNId FROM CloudBookList INNER JOIN BookDetail ON CloudBookList.bookId = BookDetail.bookid WHERE bookAuthor LIKE '%"+key+"%' AND userId ='"+userId+"'     ");
		query.append("         EXCEPT   " );
		query.append("         SELECT CloudBookList._id, CloudBookList.bookId, bookName, format, categoryId, bookCoverHugeURL, bookCoverLargeURL, bookCoverURL, multiMedia, userId, CloudBookList.bookIsTrial, bookAuthor, ISBNId FROM CloudBookList INNER JOIN BookDetail ON CloudBookList.bookId = BookDetail.bookid WHERE bookName LIKE '%"+key+"%' AND userId ='"+userId+"'   ");
		query.append("      ) " );
		query.append("   ) " );
		query.append("   UNION " );
		query.append("   SELECT * FROM " );
		query.append("   ( ");
		// Pinyin tiers require that the raw key does not appear in the same field, and they
		// exclude every raw-key match from tiers 1 to 3.
		query.append("      SELECT '4_bookName' AS type, * FROM ");
		query.append("      (   ");
		query.append("         SELECT CloudBookList._id, CloudBookList.bookId, bookName, format, categoryId, bookCoverHugeURL, bookCoverLargeURL, bookCoverURL, multiMedia, userId, CloudBookList.bookIsTrial, bookAuthor, ISBNId FROM CloudBookList INNER JOIN BookDetail ON CloudBookList.bookId = BookDetail.bookid WHERE bookName NOT LIKE '%"+key+"%' AND bookNamePinyin LIKE '%"+pinyinKey+"%' AND userId ='"+userId+"'    ");
		query.append("         EXCEPT   ");
		query.append("         SELECT CloudBookList._id, CloudBookList.bookId, bookName, format, categoryId, bookCoverHugeURL, bookCoverLargeURL, bookCoverURL, multiMedia, userId, CloudBookList.bookIsTrial, bookAuthor, ISBNId FROM CloudBookList INNER JOIN BookDetail ON CloudBookList.bookId = BookDetail.bookid WHERE bookCP LIKE '%"+key+"%' AND userId ='"+userId+"'   ");
		query.append("         EXCEPT " );
		query.append("         SELECT CloudBookList._id, CloudBookList.bookId, bookName, format, categoryId, bookCoverHugeURL, bookCoverLargeURL, bookCoverURL, multiMedia, userId, CloudBookList.bookIsTrial, bookAuthor, ISBNId FROM CloudBookList INNER JOIN BookDetail ON CloudBookList.bookId = BookDetail.bookid WHERE bookAuthor LIKE '%"+key+"%' AND userId ='"+userId+"'     ");
		query.append("         EXCEPT   " );
		query.append("         SELECT CloudBookList._id, CloudBookList.bookId, bookName, format, categoryId, bookCoverHugeURL, bookCoverLargeURL, bookCoverURL, multiMedia, userId, CloudBookList.bookIsTrial, bookAuthor, ISBNId FROM CloudBookList INNER JOIN BookDetail ON CloudBookList.bookId = BookDetail.bookid WHERE bookName LIKE '%"+key+"%' AND userId ='"+userId+"'   ");
		query.append("      ) " );
		query.append("       UNION " );
		query.append("       SELECT '5_bookAuthor' AS type, * FROM");
		query.append("       (  ");
		query.append("         SELECT CloudBookList._id, CloudBookList.bookId, bookName, format, categoryId, bookCoverHugeURL, bookCoverLargeURL, bookCoverURL, multiMedia, userId, CloudBookList.bookIsTrial, bookAuthor, ISBNId FROM CloudBookList INNER JOIN BookDetail ON CloudBookList.bookId = BookDetail.bookid WHERE bookAuthor NOT LIKE '%"+key+"%' AND bookAuthorPinyin LIKE '%"+pinyinKey+"%' AND userId ='"+userId+"'   ");
		query.append("         EXCEPT    ");
		query.append("         SELECT CloudBookList._id, CloudBookList.bookId, bookName, format, categoryId, bookCoverHugeURL, bookCoverLargeURL, bookCoverURL, multiMedia, userId, CloudBookList.bookIsTrial, bookAuthor, ISBNId FROM CloudBookList INNER JOIN BookDetail ON CloudBookList.bookId = BookDetail.bookid WHERE bookName NOT LIKE '%"+key+"%' AND bookNamePinyin LIKE '%"+pinyinKey+"%' AND userId ='"+userId+"'    ");
		query.append("         EXCEPT   " );
		query.append("         SELECT CloudBookList._id, CloudBookList.bookId, bookName, format, categoryId, bookCoverHugeURL, bookCoverLargeURL, bookCoverURL, multiMedia, userId, CloudBookList.bookIsTrial, bookAuthor, ISBNId FROM CloudBookList INNER JOIN BookDetail ON CloudBookList.bookId = BookDetail.bookid WHERE bookCP LIKE '%"+key+"%' AND userId ='"+userId+"'   ");
		query.append("         EXCEPT   " );
		query.append("         SELECT CloudBookList._id, CloudBookList.bookId, bookName, format, categoryId, bookCoverHugeURL, bookCoverLargeURL, bookCoverURL, multiMedia, userId, CloudBookList.bookIsTrial, bookAuthor, ISBNId FROM CloudBookList INNER JOIN BookDetail ON CloudBookList.bookId = BookDetail.bookid WHERE bookAuthor LIKE '%"+key+"%' AND userId ='"+userId+"'     ");
		query.append("         EXCEPT   " );
		query.append("         SELECT CloudBookList._id, CloudBookList.bookId, bookName, format, categoryId, bookCoverHugeURL, bookCoverLargeURL, bookCoverURL, multiMedia, userId, CloudBookList.bookIsTrial, bookAuthor, ISBNId FROM CloudBookList INNER JOIN BookDetail ON CloudBookList.bookId = BookDetail.bookid WHERE bookName LIKE '%"+key+"%' AND userId ='"+userId+"'   ");
		query.append("      ) " );
		query.append("        UNION " );
		query.append("        SELECT '6_bookCP' AS type, * FROM");
		query.append("       (   ");
		query.append("         SELECT CloudBookList._id, CloudBookList.bookId, bookName, format, categoryId, bookCoverHugeURL, bookCoverLargeURL, bookCoverURL, multiMedia, userId, CloudBookList.bookIsTrial, bookAuthor, ISBNId FROM CloudBookList INNER JOIN BookDetail ON CloudBookList.bookId = BookDetail.bookid WHERE bookCP NOT LIKE '%"+key+"%' AND bookCPPinyin LIKE '%"+pinyinKey+"%' AND userId ='"+userId+"'   ");
		query.append("         EXCEPT   " );
		query.append("         SELECT CloudBookList._id, CloudBookList.bookId, bookName, format, categoryId, bookCoverHugeURL, bookCoverLargeURL, bookCoverURL, multiMedia, userId, CloudBookList.bookIsTrial, bookAuthor, ISBNId FROM CloudBookList INNER JOIN BookDetail ON CloudBookList.bookId = BookDetail.bookid WHERE bookAuthor NOT LIKE '%"+key+"%' AND bookAuthorPinyin LIKE '%"+pinyinKey+"%' AND userId ='"+userId+"'    ");
		query.append("         EXCEPT   " );
		query.append("         SELECT CloudBookList._id, CloudBookList.bookId, bookName, format, categoryId, bookCoverHugeURL, bookCoverLargeURL, bookCoverURL, multiMedia, userId, CloudBookList.bookIsTrial, bookAuthor, ISBNId FROM CloudBookList INNER JOIN BookDetail ON CloudBookList.bookId = BookDetail.bookid WHERE bookName NOT LIKE '%"+key+"%' AND bookNamePinyin LIKE '%"+pinyinKey+"%' AND userId ='"+userId+"'    ");
		query.append("         EXCEPT   " );
		query.append("         SELECT CloudBookList._id, CloudBookList.bookId, bookName, format, categoryId, bookCoverHugeURL, bookCoverLargeURL, bookCoverURL, multiMedia, userId, CloudBookList.bookIsTrial, bookAuthor, ISBNId FROM CloudBookList INNER JOIN BookDetail ON CloudBookList.bookId = BookDetail.bookid WHERE bookCP LIKE '%"+key+"%' AND userId ='"+userId+"'   ");
		query.append("         EXCEPT   ");
		query.append("         SELECT CloudBookList._id, CloudBookList.bookId, bookName, format, categoryId, bookCoverHugeURL, bookCoverLargeURL, bookCoverURL, multiMedia, userId, CloudBookList.bookIsTrial, bookAuthor, ISBNId FROM CloudBookList INNER JOIN BookDetail ON CloudBookList.bookId = BookDetail.bookid WHERE bookAuthor LIKE '%"+key+"%' AND userId ='"+userId+"'     ");
		query.append("         EXCEPT   " );
		query.append("         SELECT CloudBookList._id, CloudBookList.bookId, bookName, format, categoryId, bookCoverHugeURL, bookCoverLargeURL, bookCoverURL, multiMedia, userId, CloudBookList.bookIsTrial, bookAuthor, ISBNId FROM CloudBookList INNER JOIN BookDetail ON CloudBookList.bookId = BookDetail.bookid WHERE bookName LIKE '%"+key+"%' AND userId ='"+userId+"'   ");
		query.append("      )" );
		query.append("      ) " );
		// The LIMIT applies to the union of all tiers before the joins, so at most 100 candidates
		// reach the download and order filters.
		query.append(" LIMIT 100 ) AS Detail");
		query.append(" LEFT OUTER JOIN");
		query.append("    BookDownloaded ");
		query.append("ON");
		query.append("    Detail.bookId = BookDownloaded.bookId AND Detail.userId = BookDownloaded.userId ");
		// A book survives only when the user has an order with orderTime of at least 0 that is
		// either type 0 or a type 1 order whose publish window contains now. GROUP BY bookId keeps
		// one row per book, so the join does not duplicate results.
		query.append("INNER JOIN (");
		query.append("    SELECT bookId FROM CloudOrderDetail Where ");
		query.append("       CAST(CloudOrderDetail.ordertime as integer) >= 0 AND ");
		query.append("      CloudOrderDetail.userId = '"+userId+"' AND ");
		query.append("      (orderType = '0' OR");
		query.append("       (");
		query.append("          orderType = '1' AND CAST(publishTime as integer) <= strftime('%s','now') AND CAST(unAvailableTime as integer) > strftime('%s','now')");
		query.append("       )");
		query.append("    ) Group BY bookId ");
		query.append(") AS CoDetail ON");
		query.append("    CoDetail.bookId = Detail.bookId ");
		boolean hasWhere = false;

		// Logged-in experience accounts see only books with orderById 1, and the flag records that
		// a WHERE has started.
		if (PersonalLogic.getInstance().isLogin()) {
			if (PersonalLogic.getInstance().isExperience()) {
				query.append(" WHERE orderById = 1 ");
				hasWhere = true;
			}
		}

		// downloadOnly must be non-null. "1", in any case, keeps only books whose BookDownloaded
		// row has isDownloaded 1, which also drops books with no download row.
		if(downloadOnly.equalsIgnoreCase("1")){
			if (!hasWhere) {
				query.append(" WHERE BookDownloaded.isDownloaded = 1 ");
			} else {
				query.append(" AND BookDownloaded.isDownloaded = 1 ");
			}
		}
		
		// The final order is by bookId, descending. The tier label is returned in type but is not
		// used for sorting.
		query.append("ORDER BY ");
		query.append("   bookId " );
		query.append("Desc ");
		return query.toString();
	}

	/**
	 * Builds the category filter list for the cloud shelf. A fixed first row with id -1 stands for
	 * all categories. It is followed by each custom category, or subcategory, that has at least
	 * one book in the shelf content for the package key.
	 */
	private String getCloudCategory(String user, String key) {
		// The boolean is embedded as the text 'true' or 'false' in every row. It also decides
		// further down whether rows are grouped per subcategory or per category.
		boolean isShownSubCategory = BookDBManager.getInst()
				.isShowSubCategoryByPkg(user, key);

		StringBuilder query = new StringBuilder();
		query.append("SELECT -1 AS _id, '-1'  AS customCategoryId, '全部分類' AS name, '-1' AS subCategoryId, '全部分類' AS subCategoryName, '"
				+ isShownSubCategory
				+ "' AS isShowSubCategory,'0' AS maxMultiMedia,'-1' AS categoryType ");
		query.append("UNION ");
		query.append("SELECT CustomCategories._id, CustomCategories.customCategoryId, name, SubCategory.subCategoryId, SubCategory.subCategoryName, '"
				+ isShownSubCategory
				+ "' AS isShowSubCategory ,MAX(CloudContent.multiMedia) AS maxMultiMedia,CustomCategories.categoryType ");
		query.append("FROM CustomCategories "
				+ "	LEFT JOIN SubCategory ON SubCategory.categoryId = CustomCategories.customCategoryId ");

		// The content subquery is getCloudExContentOld with no category, key filling its package
		// slot, no series layer and no LIMIT. INNER JOIN drops categories without books, and
		// MAX(multiMedia) over their books gives maxMultiMedia.
		query.append("	INNER JOIN ( "
				+ getCloudExContentOld(user, "-1", key,
						true, false, false, "-1", "-1", false, "-1") + " ) AS CloudContent ");
		// Categories of type 3 or 4, and the ids 150000 and 130000, are never listed.
		query.append("	ON CustomCategories.customCategoryId = CloudContent.categoryId AND "
				+ "		CustomCategories.categoryType <> 3 AND "
				+ "		CustomCategories.categoryType <> 4 AND "
				+ "		CustomCategories.customCategoryId <> 150000 AND "
				+ "		CustomCategories.customCategoryId <> 130000 ");
		// 如果需要分类
		if (isShownSubCategory) {
			// With subcategories, rows without a subCategoryId are dropped and one row per
			// subcategory remains, ordered by subcategory id.
			query.append("AND SubCategory.subCategoryId <> '' "
					+ "AND SubCategory.subCategoryId IS NOT NULL "
					+ "GROUP BY SubCategory.subCategoryId "
					+ "ORDER BY SubCategory.subCategoryId ");
		} else {
			query.append("GROUP BY CustomCategories.customCategoryId "
					+ "ORDER BY CustomCategories.customCategoryId ");
		}
		return query.toString();
	}

	/**
	 * Lists the user's cloud books one row per ISBN, where seriesNumber counts the books sharing
	 * it. Orders must be available and either type 1 within their publish window or type 0 already
	 * ordered. categoryId, format (bookType) and package are optional filters, each skipped when
	 * "-1".
	 */
	private String getCloudContent(String userId, String categoryId,
			String bookType, String PackageStatus) {
		// 转义单引号, 防止参数破坏 SQL
		if (userId != null) userId = userId.replace("'", "''");
		if (categoryId != null) categoryId = categoryId.replace("'", "''");
		if (bookType != null) bookType = bookType.replace("'", "''");
		if (PackageStatus != null) PackageStatus = PackageStatus.replace("'", "''");
		StringBuilder query = new StringBuilder();
		query.append("SELECT packageId, _id, count(isbnid) as seriesNumber, isbnid,        bookid, bookName, bookAuthor, BookCoverHugeURL, bookCoverLargeURL, bookCoverURL, format, rate,        downloadProgress, isDownloaded, lastReadTime, downloadType, accumulationRate FROM(     SELECT * FROM CloudBookList         INNER JOIN BookDetail         ON [CloudBookList].[bookid] = [BookDetail].[bookid]         INNER JOIN(             SELECT CloudOrderDetail.packageId, bookid, userid, publishtime, ordertype FROM CloudOrderDetail             WHERE available = '1'             AND(             (ordertype = '1'             AND CAST(publishTime as integer) <=  strftime('%s','now')             AND CAST(ordertime as integer) >= 0             AND CAST(unAvailableTime as integer) >  strftime('%s','now'))             OR             (ordertype = '0'             AND CAST(ordertime as integer) <  strftime('%s','now')))             AND CAST(ordertime as integer) >= 0             GROUP BY bookid             ORDER BY publishTime, bookid DESC) as CloudOrderDetail         ON [CloudBookList].[bookid] = [CloudOrderDetail].[bookid]         AND [CloudBookList].[userId] = [CloudOrderDetail].[userId]         LEFT JOIN BookDownloaded         ON [CloudBookList].[bookid] = [BookDownloaded].[bookid]         AND [CloudBookList].[userId] = [BookDownloaded].[userId] ");
		query.append("    WHERE [CloudBookList].[userid] = '" + userId + "' ");
		// 目录状态
		if (!categoryId.equals("-1")) {
			// categoryId, bookType and PackageStatus must be non-null here, since equals is called
			// on each of them.
			query.append("        AND [BookDetail].[categoryid] = '" + categoryId
					+ "' ");
		}
		// 图书类型
		if (!bookType.equals("-1")) {
			query.append("        AND [BookDetail].[format] = '" + bookType + "' ");
		}
		// 捆绑包状态
		if (!PackageStatus.equals("-1")) {
			// PackageStatus "0" means type 0 orders. Any other value, apart from "-1", is treated
			// as a packageId.
			if (PackageStatus.equals("0")) {
				query.append("    AND [CloudOrderDetail].[ordertype] = '0' ");
			} else {
				query.append("    AND [CloudOrderDetail].[packageId] = '"
						+ PackageStatus + "' ");
			}
		}
		// The inner query sorts ascending before the outer GROUP BY isbnid collapses each series.
		// The grouped result is then ordered newest publishTime first.
		query.append("    ORDER BY publishTime, bookid ASC) GROUP BY isbnid ORDER BY publishTime, bookid DESC ");
		return query.toString();
	}

	private String GetCloudContentCount(String userId) {
		// Sums seriesNumber over every row of the unfiltered getCloudExContent listing, where the
		// value comes from the SeriesCount table. An empty listing sums to NULL.
		String cloudContentAll = " ( "
				+ getCloudExContent(userId, "-1", "-1", false, false, "-1", "-1")
				+ " ) ";
		return "SELECT sum(seriesNumber) AS count  FROM " + cloudContentAll;
	}

	/**
	 * Wraps getBookSelfBaseDetail in four layers. Per book, or per package when isMultiNumber,
	 * MIN(orderType) becomes orderType_status. Per bookVersion, tmp_multiCount counts rows and
	 * unRentCount sums unRent, and multiCount subtracts the unRent rows when orderType_status is
	 * 0. Example: a version with 3 rows, one of them unRent, and status 0 gives multiCount 2. The
	 * outer level groups by ISBNId and orderById and sums isDownloaded.
	 */
	private String getCloudExContent(String userId, String categoryId,
			String bookType, boolean withSeries, boolean isMultiNumber,
			String bookPackage, String OrderType) {
		StringBuilder query = new StringBuilder();
			query.append("SELECT "
					+ "		SUM(isDownloaded) AS isSeriesDownloaded, "
					+ "		CASE WHEN ( " + "			orderType_status = 0   "
					+ "		) " + "		THEN (tmp_multiCount - unRentCount) "
					+ "		ELSE tmp_multiCount " + "		END AS multiCount, "
					+ "* FROM ( " + "		SELECT "
					+ "			COUNT(bookVersion) AS tmp_multiCount, "
					+ "			SUM(unRent) AS unRentCount," + "* 		FROM ( "
					+ "			SELECT MIN(orderType) AS orderType_status, * FROM ( ");

			// Arguments are positional: bookType fills the packageId slot, bookPackage fills
			// subCategoryId and OrderType fills categoryType. orderById is "1" for 18x categories.
			query.append("				 "
							+ getBookSelfBaseDetail(userId, categoryId, "-1",
									bookType, "-1", BookDBManager.is18xCategoryOrIsbn(categoryId) ? "1" : "0",
									bookPackage, OrderType));

			query.append("			) ");
			if (isMultiNumber) {
				query.append("		GROUP BY packageId ");
			} else {
				query.append("		GROUP BY  bookId ");
			}
			query.append("			ORDER BY publishTime ASC, bookId ASC " + "		) "
					+ "		GROUP BY bookVersion "
					+ "		ORDER BY CAST(publishTime AS INTEGER) ASC , bookId ASC ) GROUP BY ISBNId, orderById ORDER BY CAST(publishTime AS INTEGER) DESC , bookId DESC ");
		return query.toString();
	}

	/**
	 * Older variant built on getBookSelfBaseDetailOld with the same grouping. Without isSeries it
	 * stops at the per-version level, returning tmp_multiCount and unRentCount but no multiCount
	 * or seriesNumber.
	 */
	private String getCloudExContentOld(String userId, String categoryId,
			String bookType, boolean withSeries, boolean isMultiNumber,
			boolean isSeries, String bookPackage, String orderType, boolean isShufou, String isbnStatus) {
		StringBuilder query = new StringBuilder();
		String is18xCategoryId = BookDBManager.is18xCategoryOrIsbn(categoryId) ? "1" : "0";
		if (isSeries) {
			query.append("SELECT "
					+ "		SUM(isDownloaded) AS isSeriesDownloaded, "
					+ "		COUNT(ISBNId) AS seriesNumber, "
					+ "		CASE WHEN ( " + "			orderType_status = 0   "
					+ "		) " + "		THEN (tmp_multiCount - unRentCount) "
					+ "		ELSE tmp_multiCount " + "		END AS multiCount, "
					+ "* FROM ( ");
		}
		query.append("		SELECT "
				+ "			COUNT(bookVersion) AS tmp_multiCount, "
				+ "			SUM(unRent) AS unRentCount," + "* 		FROM ( "
				+ "			SELECT MIN(orderType) AS orderType_status, * FROM ( ");

		// Same positional mapping as getCloudExContent: bookType becomes packageId, bookPackage
		// becomes subCategoryId and orderType becomes categoryType. isShufou is passed on as
		// isNeedAllBook.
		query.append("				 "
				+ getBookSelfBaseDetailOld(userId, categoryId, "-1",
				bookType, "-1", is18xCategoryId, bookPackage, orderType, isShufou));

		query.append("			) ");
		// Grouping by packageId keeps one row per package instead of one per book before the
		// version grouping.
		if (isMultiNumber) {
			query.append("		GROUP BY packageId ");
		} else {
			query.append("		GROUP BY  bookId ");
		}


		// The direction depends on the platform version: descending from Android 11 (R) on,
		// ascending before. It orders rows inside the per-version group and, when isSeries is set,
		// also orders the per-version result.
		String orderBy = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? "DESC" : "ASC";
		query.append("			ORDER BY publishTime "+orderBy+", bookId ASC ");
		query.append("		) "
				+ "		GROUP BY bookVersion ");

		if (isSeries) {
			query.append("	ORDER BY CAST(publishTime AS INTEGER) "+orderBy+" ");
		} else {
			query.append("	ORDER BY CAST(publishTime AS INTEGER) DESC ");
		}

		if (isSeries) {
			query.append(") GROUP BY ISBNId, orderById ORDER BY CAST(publishTime AS INTEGER) DESC, bookId DESC ");
		}

		// isbnStatus must be non-null. "-1", or any number up to 0, adds nothing. A positive
		// number such as "5" appends LIMIT 5, and non-numeric text throws NumberFormatException.
		if(!isbnStatus.equalsIgnoreCase("-1")){
			if(Integer.parseInt(isbnStatus) > 0)
				query.append("LIMIT " + isbnStatus);
		}
		return query.toString();
	}

	// 套書列表
	private String getSeriesBooksV5(String userId, String categoryId, String format, 
			String packageId, String ISBNId, String orderById, String isFromUnreadFunction, String subCategoryId,
			String categoryType) {
		// "1" routes to getSeriesBooks, which groups by version and adds multiCount. Any other
		// value, "0" included, returns the distinct base rows sorted newest first. The value must
		// not be null.
		if (isFromUnreadFunction.equalsIgnoreCase("1")) {
			return getSeriesBooks(userId, categoryId, format, packageId, ISBNId, orderById, subCategoryId, categoryType);
		} else {
			StringBuffer command = new StringBuffer();
			String join = getBookSelfBaseDetailOld(userId, categoryId, format, packageId, ISBNId, orderById, subCategoryId, categoryType, false);
			command.append("\t\t\t" + join);
			return "SELECT DISTINCT *"
					+ "\tFROM ( " + command.toString()
					+ "\t\t\t) " 
					+ "\tORDER BY CAST(publishTime AS INTEGER) DESC, bookId DESC, bookName ASC ";
		}
	}

	// 套書列表, 依 bookVersion 計算套書數量
	private String getSeriesBooks(String userId, String categoryId, String format, 
			String packageId, String ISBNId, String orderById, String subCategoryId,
			String categoryType) {
		
		// Groups the base rows per bookId, taking MIN(orderType), then per bookVersion, where
		// tmp_multiCount counts the rows. multiCount subtracts unRent rows when the lowest order
		// type is 0. seriesNumber is fixed at 1, and isSeriesDownloaded sums isDownloaded per
		// version. Versions are ordered by orderById, then newest publishTime.
		StringBuffer command = new StringBuffer();
		
		String join = getBookSelfBaseDetailOld(userId, categoryId, format, packageId, ISBNId, orderById, subCategoryId, categoryType, false);
		command.append("\t\t\t\t " + join);
		String fullCommand = "SELECT " 
				+ "\t\tCASE WHEN ( "
				+ "\t\t\torderType_status = 0 " 
				+ "  \t\t) " 
				+ "\t\tTHEN (tmp_multiCount - unRentCount) "
				+ "\t\tELSE tmp_multiCount " 
				+ "\t\tEND AS multiCount, * FROM ( " 
				+ "\t\tSELECT " 
				+ "\t\t\tCOUNT(bookVersion) AS tmp_multiCount, "
				+ "\t\t\t1 AS seriesNumber, "
				+ "\t\t\tSUM(unRent) AS unRentCount, * "
				+ "\t\t\t, SUM(isDownloaded) AS isSeriesDownloaded "
				+ "\t\tFROM ( "
				+ "\t\t\tSELECT MIN(orderType) AS orderType_status, * FROM ( "
				+ command.toString()
				+ "\t\t\t) "
				+ "\t\t\tGROUP BY  bookId "
				+ "\t\t\tORDER BY publishTime ASC, bookId ASC "
				+ "\t\t) " 
				+ "\t\tGROUP BY bookVersion " 
				+ "\t\tORDER BY orderById ASC, CAST(publishTime AS INTEGER) DESC , bookId DESC "
				+ " ) ";

		return fullCommand;
	}
	
		
	// 計算 套書的數量
	private String getCloudSeriesCount(String userId, boolean isWithUnreadData, boolean isPackage) {
		// 套書計數
		StringBuilder command = new StringBuilder();
		// Counts books per ISBN and orderById over the user's whole cloud shelf, grouping first
		// per book (or per package when isPackage is set) and then per version. No category,
		// format, package or ISBN filter applies.
		command.append("SELECT " 
				+ "\t\tCOUNT(ISBNId) AS seriesNumber, * FROM ( "
				+ "\t\tSELECT * "
				+ "\t\tFROM ( " 
				+ "\t\t\tSELECT MIN(orderType) AS orderType_status, * FROM ( ");
		
		command.append("\t\t\t\t " + getBookSelfBaseDetailOld(userId, "-1", "-1", "-1", "-1", "-1", "-1", "-1", false));
		command.append("\t\t\t) ");
		
		if (isPackage) {
			command.append("\t\tGROUP BY packageId ");
		} else {
			command.append("\t\tGROUP BY  bookId ");
		}
		
		// Before the version grouping, rows are ordered undownloaded first, then by least recent
		// read and download time.
		command.append("\t\t\tORDER BY isDownloaded ASC, lastReadTime ASC, downloadTime ASC, publishTime ASC, bookId ASC "
				+ "\t\t) " 
				+ "\t\tGROUP BY bookVersion " 
				+ "\t\tORDER BY orderById DESC, CAST(publishTime AS INTEGER) ASC , bookId ASC "
				+ ") "
				+ "GROUP BY ISBNId, orderById "
				+ "ORDER BY orderById ASC, CAST(publishTime AS INTEGER) DESC , bookId DESC ");
		
		return command.toString();
	}

	/**
	 * Base SELECT for the cloud shelf, giving one row per book and qualifying order of the user.
	 * It joins CloudBookList, BookDetail, the user's CustomCategories, SeriesCount and a filtered
	 * order subquery, and left-joins BookDownloaded. Each filter is skipped when its argument is
	 * "-1". The result is ordered by orderType, then newest publishTime, then bookId.
	 */
	private String getBookSelfBaseDetail(String userId, String categoryId, String format, 
			String packageId, String ISBNId, String orderById, String subCategoryId,
			String categoryType) {
		// orderById is 18 when the category is one of the three listed ids or the ISBN equals the
		// listed value, and 1 otherwise. The orderById argument filters on it further down.
		StringBuilder sAllCommand = new StringBuilder();

		// 加入書本的作者, 發行日
		sAllCommand.append("\tSELECT " 
				+ "\t\tCASE WHEN ( "
				+ "\t\t\t[BookDetail].categoryId <> '11G000' "
				+ " \t\t\tAND [BookDetail].categoryId <> '123700' "
				+ "\t\t\tAND [BookDetail].categoryId <> '141100' "
				+ " \t\t\tAND [BookDetail].ISBNId <> '4713282428306' "
				+ " \t\t) " + "\t\tTHEN 1"
				+ "\t\tELSE 18 " + "\t\tEND AS orderById, "
				+ " \t\tCloudBookList._id, bookName, publishTime, [BookDetail].categoryId, [CustomCategories].[categoryType], packageId, "
				+ " \t\trate, downloadProgress, downloadType, isDownloaded, lastReadTime, downloadTime, ISBNId, "
				+ "\t\tISBNName, [CloudBookList].bookId, bookAuthor, bookCoverHugeURL, "
				+ " accumulationRate, " + "\t\tbookCoverLargeURL, bookCoverURL, [BookDetail].format, [CloudOrderDetail].orderType, BookDetail.bookVersion, unRent,SeriesCount.seriesCount AS seriesNumber,multiMedia, [CloudOrderDetail].showSubCategory, "
				+ "\t\t[BookDetail].extraCategoryId "
				+ "\tFROM CloudBookList "
				+ "\tINNER JOIN BookDetail "
				+ "\t\tON [CloudBookList].[bookId] = [BookDetail].[bookId] "
				+ "\tINNER JOIN CustomCategories ");

		// A subcategory, when given, replaces the category as the join key into CustomCategories.
		if (subCategoryId != null && !subCategoryId.equals("-1")) {
			sAllCommand.append("\t\tON [CustomCategories].[customCategoryId] = [BookDetail].[subCategoryId] ");
		} else {
			sAllCommand.append("\t\tON [CustomCategories].[customCategoryId] = [BookDetail].[categoryId] ");
		}

		sAllCommand.append("\t\tAND [CustomCategories].[userId] = '" + userId + "' ");
		
		// packageId 為 "0" 時不限制分類的 packageId
		if (!packageId.equals("0")) {
			// packageId "0" leaves the category join open to any package. packageId must be
			// non-null here.
			sAllCommand.append("\t\tAND [CustomCategories].[packageId] = '" + packageId + "' ");
		}
		
		// unRent is 1 for type 1 orders whose UserPKG row has available set to something other
		// than 1. When that comparison is NULL, for example with no package row, the CASE gives 0.
		sAllCommand.append("\tINNER JOIN SeriesCount ON SeriesCount.bookVersion = BookDetail.bookVersion AND SeriesCount.userId =CloudBookList.userId "
				+ "\tINNER JOIN( " 
				+ "\t\t\tSELECT  " 
				+ "\t\t\t\t\tCloudOrderDetail.packageId, bookId, CloudOrderDetail.userId, CAST(publishTime AS INTEGER) AS publishTime, orderType, " 
				+ "\t\t\t\tCASE WHEN ( " 
				+ "\t\t\t\t\torderType = 1 AND [UserPKG].available <> 1 " 
				+ "  \t\t\t) " 
				+ "\t\t\t\tTHEN 1" 
				+ "\t\t\t\tELSE 0 " 
				+ "\t\t\t\tEND AS unRent, " 
				+ "\t\t\t\t[UserPKG].showSubCategory "
				+ "\t\t\t\tFROM CloudOrderDetail "
				+ "\t\t\t\tLEFT JOIN UserPKG " 
				+ "\t\t\t\t\tON [UserPKG].[userId] = [CloudOrderDetail].[userId] "
				+ "\t\t\t\t\tAND [UserPKG].[packageId] = [CloudOrderDetail].[packageId]\t" );

		sAllCommand.append("\t\t\t\tWHERE [CloudOrderDetail].available = '1' AND [CloudOrderDetail].userId = '" + userId + "' ");

		// Type 1 orders count while now lies in [publishTime, unAvailableTime) and orderTime is at
		// least 0. Type 0 orders count once orderTime is set (not -1) and already past.
		sAllCommand.append("\t\t\t\tAND( "
				+ "\t\t\t\t(orderType = '1' "
				+ "\t\t\t\t\t\tAND CAST(publishTime AS INTEGER) <=  STRFTIME('%s','now') "
				+ "\t\t\t\t\t\tAND CAST(orderTime AS INTEGER) >= 0 "
				+ "\t\t\t\t\t\tAND CAST(unAvailableTime AS INTEGER) >  STRFTIME('%s','now')) " 
				+ "\t\t\t\tOR " 
				+ "\t\t\t\t(orderType = '0' "
				+ "\t\t\t\t\t\tAND CAST(orderTime AS INTEGER) <> -1 "
				+ "\t\t\t\t\t\tAND CAST(orderTime AS INTEGER) <  STRFTIME('%s','now')) ");
		
		sAllCommand.append("\t\t\t\t\t) ");
		// Type 1 orders with no UserPKG row for their package are dropped.
		sAllCommand.append("\t\t\t\t\tAND NOT (CloudOrderDetail.orderType = '1' AND UserPkg.packageId IS NULL) ");
		
		sAllCommand.append("\t) AS CloudOrderDetail "
				+ "\t\tON [CloudBookList].[bookId] = [CloudOrderDetail].[bookId] " 
				+ "\t\t\tAND [CloudBookList].[userId] = [CloudOrderDetail].[userId] " 
				+ "\tLEFT JOIN BookDownloaded " 
				+ "\t\tON [BookDownloaded].[bookId] = [BookDetail].[bookId] " 
				+ "\t\t\tAND [BookDownloaded].[userId] = [CloudOrderDetail].[userId] " 
				+ "\tWHERE [CloudBookList].[userId] = [CloudOrderDetail].[userId] ");

		if (ISBNId != null && !ISBNId.equals("-1")) {
			sAllCommand.append("\t\tAND [BookDetail].[ISBNId] = '" + ISBNId + "' ");
		}

		// 額外分類時不再依 orderById 篩選
		boolean isExtraCategory = false;
		// A subcategory filter takes precedence. Otherwise a category other than 150000 and 130000
		// filters extraCategoryId when BookLogic treats it as an extra category, and categoryId in
		// every other case.
		if (subCategoryId != null && !subCategoryId.equals("-1")) {
			sAllCommand.append("\t\tAND [BookDetail].[subCategoryId] = '" + subCategoryId + "' ");
		} else if (categoryId != null && !categoryId.equals("-1")
				// 排除多媒體分類
				&& !categoryId.equals("150000") && !categoryId.equals("130000")) {
			if (BookLogic.isExtraCategoryId(categoryId)) {
				sAllCommand.append("\t\tAND [BookDetail].[extraCategoryId] = '" + categoryId + "' ");
				isExtraCategory = true;
			} else {
				sAllCommand.append("\t\tAND [BookDetail].[categoryId] = '" + categoryId + "' ");
			}
		}

		// 非輕文學套件時, 依 orderById 篩選
		if (!isExtraCategory && !BookShelfLogic.isFictionPkg(packageId) && orderById != null && !orderById.equals("-1")) {
			// orderById "1" keeps only rows with 18, and any other value except "-1" keeps only
			// rows with 1. The filter is skipped for extra categories and when
			// BookShelfLogic.isFictionPkg accepts the package.
			if ("1".equals(orderById)) {
				sAllCommand.append("\t\tAND orderById = 18 ");
			} else {
				sAllCommand.append(" \t\tAND orderById = 1 ");
			}
		}
		
		// packageId "0" restricts rows to type 0 orders. Any other value except "-1" restricts
		// them to that package's orders.
		if (packageId != null && !packageId.equals("-1")) {
			if (packageId.equals("0")) {
				sAllCommand.append("\tAND [CloudOrderDetail].[orderType] = '0' ");
			} else {
				sAllCommand.append("  AND [CloudOrderDetail].[packageId] = '" + packageId + "' ");
			}
		}

		if (format != null && !format.equals("-1")) {
			sAllCommand.append("    AND [BookDetail].[format] = '" + format + "' ");
		}

		// categoryType is embedded unquoted, so it must be numeric text.
		if (categoryType != null && !categoryType.equals("-1")) {
			sAllCommand.append("    AND [CustomCategories].[categoryType] = " + categoryType + " ");
		}
		
		// 有多媒體圖書時，依照點入的次分類尋找相對應的圖書
		if (categoryId.equals("150000")) {
			// 150000 and 130000 select multimedia books whose category has categoryType 1 or 2
			// respectively. categoryId must not be null here.
			sAllCommand.append("    AND BookDetail.multiMedia = 1 AND [CustomCategories].[categoryType] = 1");
		}
		
		if (categoryId.equals("130000")) {
			sAllCommand.append("    AND BookDetail.multiMedia = 1 AND [CustomCategories].[categoryType] = 2");
		}

		sAllCommand.append("\tORDER BY " 
				+ "\t[CloudOrderDetail].orderType ASC, "
				+ "CAST(publishTime AS INTEGER) DESC, [CloudBookList].bookId DESC ");
		
		return sAllCommand.toString();
	}
	
	/**
	 * Variant of getBookSelfBaseDetail without the SeriesCount join. It adds CPPublishTime,
	 * subCategoryId and an IsSubscription flag. Type 0 orders are counted only when packageId is
	 * "0" or isNeedAllBook is true.
	 */
	private String getBookSelfBaseDetailOld(String userId, String categoryId, String format, 
			String packageId, String ISBNId, String orderById, String subCategoryId,
			String categoryType, boolean isNeedAllBook) {
		// The orderById column uses the same listed category and ISBN exceptions as
		// getBookSelfBaseDetail: 18 for those, 1 otherwise.
		StringBuilder sAllCommand = new StringBuilder();

		// 加入書本的作者, 發行日
		sAllCommand.append("\tSELECT " 
				+ "\t\tCASE WHEN ( "
				+ "\t\t\t[BookDetail].categoryId <> '11G000' "
				+ " \t\t\tAND [BookDetail].categoryId <> '123700' "
				+ "\t\t\tAND [BookDetail].categoryId <> '141100' "
				+ " \t\t\tAND [BookDetail].ISBNId <> '4713282428306' "
				+ " \t\t) " + "\t\tTHEN 1"
				+ "\t\tELSE 18 " + "\t\tEND AS orderById, "
				+ " \t\tCloudBookList._id, bookName, publishTime, [BookDetail].categoryId, [CustomCategories].[categoryType], subCategoryId, [CloudOrderDetail].packageId, [CloudOrderDetail].CPPublishTime, "
				+ " \t\trate, downloadProgress, downloadType, isDownloaded, lastReadTime, downloadTime, ISBNId, "
				+ "\t\tISBNName, [CloudBookList].bookId, bookAuthor, bookCoverHugeURL, "
				+ " accumulationRate, " + "\t\tbookCoverLargeURL, bookCoverURL, [BookDetail].format, [CloudOrderDetail].orderType, BookDetail.bookVersion, unRent, multiMedia, [CloudOrderDetail].showSubCategory, "
				+ "\t\t[BookDetail].extraCategoryId "
				// 此子查詢為判斷使用者有無訂閱此書
				+ "\t, (SELECT " + "\t\tCASE WHEN ( COUNT(_id) > 0 )" + "\t\tTHEN 1" + "\t\tELSE 0" + "\t\tEND "
				+ "\t\tFROM Subscription");
		// IsSubscription is 1 when the user has any Subscription row whose bookISBN equals the
		// book's ISBNId, and 0 otherwise.
		sAllCommand.append("\t\tWHERE [Subscription].[userId] = '" + userId + "' ");
		sAllCommand.append("\t\tAND [Subscription].[bookISBN] = ISBNId" + "\t) AS IsSubscription" + "\tFROM CloudBookList "
				+ "\tINNER JOIN BookDetail " + "\t\tON [CloudBookList].[bookId] = [BookDetail].[bookId] "
				+ "\tINNER JOIN CustomCategories ");

		if (subCategoryId != null && !subCategoryId.equals("-1")) {
			sAllCommand.append("\t\tON [CustomCategories].[customCategoryId] = [BookDetail].[subCategoryId] ");
		} else {
			sAllCommand.append("\t\tON [CustomCategories].[customCategoryId] = [BookDetail].[categoryId] ");
		}

		sAllCommand.append("\t\tAND [CustomCategories].[userId] = '" + userId + "' ");
		
		// packageId 為 "0" 時不限制分類的 packageId
		if (!packageId.equals("0")) {
			sAllCommand.append("\t\tAND [CustomCategories].[packageId] = '" + packageId + "' ");
		}
		
		sAllCommand.append("\tINNER JOIN( " 
				+ "\t\t\tSELECT  " 
				+ "\t\t\t\t\tCloudOrderDetail.packageId, bookId, CloudOrderDetail.userId, CloudOrderDetail.CPPublishTime, CAST(publishTime AS INTEGER) AS publishTime, orderType, " 
				+ "\t\t\t\tCASE WHEN ( " 
				+ "\t\t\t\t\torderType = 1 AND [UserPKG].available <> 1 " 
				+ "  \t\t\t\t) " 
				+ "\t\t\t\tTHEN 1" 
				+ "\t\t\t\tELSE 0 " 
				+ "\t\t\t\tEND AS unRent, " 
				+ "\t\t\t\t[UserPKG].showSubCategory "
				+ "\t\t\t\tFROM CloudOrderDetail "
				+ "\t\t\t\tLEFT JOIN UserPKG " 
				+ "\t\t\t\t\tON [UserPKG].[userId] = [CloudOrderDetail].[userId] "
				+ "\t\t\t\t\tAND [UserPKG].[packageId] = [CloudOrderDetail].[packageId]\t" );

		sAllCommand.append("\t\t\t\tWHERE [CloudOrderDetail].available = '1' AND [CloudOrderDetail].userId = '" + userId + "' ");

		sAllCommand.append("\t\t\t\t\tAND( "
				+ "\t\t\t\t(orderType = '1' "
				+ "\t\t\t\t\t\tAND CAST(publishTime AS INTEGER) <=  STRFTIME('%s','now') "
				+ "\t\t\t\t\t\tAND CAST(orderTime AS INTEGER) >= 0 "
				+ "\t\t\t\t\t\tAND CAST(unAvailableTime AS INTEGER) >  STRFTIME('%s','now')) ");

		// Without this branch only type 1 orders within their window qualify. Type 0 orders are
		// added only for packageId "0" or when every book is requested.
		if (packageId.equals("0") || isNeedAllBook)
			sAllCommand.append("\t\t\t\tOR " 
					+ "\t\t\t\t(orderType = '0' "
					+ "\t\t\t\t\t\tAND CAST(orderTime AS INTEGER) <> -1 "
					+ "\t\t\t\t\t\tAND CAST(orderTime AS INTEGER) <  STRFTIME('%s','now')) ");
		
		sAllCommand.append("\t\t\t\t\t) ");
		sAllCommand.append("\t\t\t\t\tAND NOT (CloudOrderDetail.orderType = '1' AND UserPkg.packageId IS NULL) ");
		
		sAllCommand.append("\t) AS CloudOrderDetail "
				+ "\t\tON [CloudBookList].[bookId] = [CloudOrderDetail].[bookId] " 
				+ "\t\t\tAND [CloudBookList].[userId] = [CloudOrderDetail].[userId] " 
				+ "\tLEFT JOIN BookDownloaded " 
				+ "\t\tON [BookDownloaded].[bookId] = [BookDetail].[bookId] " 
				+ "\t\t\tAND [BookDownloaded].[userId] = [CloudOrderDetail].[userId] " 
				+ "\tWHERE [CloudBookList].[userId] = [CloudOrderDetail].[userId] ");

		if (ISBNId != null && !ISBNId.equals("-1")) {
			sAllCommand.append("\t\tAND [BookDetail].[ISBNId] = '" + ISBNId + "' ");
		}

		// An extra category in either categoryId or subCategoryId filters extraCategoryId and
		// skips the orderById filter. categoryId is checked first when both qualify.
		if (BookLogic.isExtraCategoryId(categoryId) || BookLogic.isExtraCategoryId(subCategoryId)) {
			sAllCommand.append("\t\tAND [BookDetail].[extraCategoryId] = '");
			if (BookLogic.isExtraCategoryId(categoryId))
				sAllCommand.append(categoryId);
			else
				sAllCommand.append(subCategoryId);
			sAllCommand.append("' ");
		} else {
			// A subcategory filter wins over the category. The ids 150000 and 130000 add no
			// category filter here; the multimedia clauses below handle them.
			if (subCategoryId != null && !subCategoryId.equals("-1")) {
				sAllCommand.append("\t\tAND [BookDetail].[subCategoryId] = '" + subCategoryId + "' ");
			} else if (categoryId != null && !categoryId.equals("-1")) {
				// 排除多媒體分類
				if (!categoryId.equals("150000") && 
						!categoryId.equals("130000")) {
					sAllCommand.append("\t\tAND [BookDetail].[categoryId] = '" + categoryId + "' ");
				}
			}
	
			// 非輕文學套件時, 依 orderById 篩選
			if (!BookShelfLogic.isFictionPkg(packageId) && orderById != null && !orderById.equals("-1")) {
				// orderById "1" keeps only rows with 18, and other values except "-1" keep only
				// rows with 1, unless BookShelfLogic reports a fiction package.
				if ("1".equals(orderById)) {
					sAllCommand.append("\t\tAND orderById = 18 ");
				} else {
					sAllCommand.append(" \t\tAND orderById = 1 ");
				}
			}
		}
		
		if (packageId != null && !packageId.equals("-1")) {
			if (packageId.equals("0")) {
				sAllCommand.append("\tAND [CloudOrderDetail].[orderType] = '0' ");
			} else {
				sAllCommand.append("  AND [CloudOrderDetail].[packageId] = '" + packageId + "' ");
			}
		}

		if (format != null && !format.equals("-1")) {
			sAllCommand.append("    AND [BookDetail].[format] = '" + format + "' ");
		}

		if (categoryType != null && !categoryType.equals("-1")) {
			sAllCommand.append("    AND [CustomCategories].[categoryType] = " + categoryType + " ");
		}
		
		// 有多媒體圖書時，依照點入的次分類尋找相對應的圖書
		if (categoryId.equals("150000")) {
			sAllCommand.append("    AND BookDetail.multiMedia = 1 AND [CustomCategories].[categoryType] = 1");
		}
		
		if (categoryId.equals("130000")) {
			sAllCommand.append("    AND BookDetail.multiMedia = 1 AND [CustomCategories].[categoryType] = 2");
		}

		sAllCommand.append("\tORDER BY " 
				+ "\t[CloudOrderDetail].orderType ASC, "
				+ "CAST(publishTime AS INTEGER) DESC, [CloudBookList].bookId DESC ");

		return sAllCommand.toString();
	}
	
	/**
	 * 取得同版本的多種格式
	 */
	private String getMultipleFormatBookList(String userId, String bookVersion) {
		// Lists every book of one bookVersion that the user can read, one row per bookId. The
		// inner ordering puts undownloaded, least-read rows and type 1 orders first before
		// grouping. The outer result lists downloaded and most recently read books first.
		StringBuffer sAllCommand = new StringBuffer(
				"SELECT * FROM ( "
				+ "\t\tSELECT * FROM ( "
				+ "\t\t\t\tSELECT     "
				+ "\t\t\t\t[CloudBookList]._id, bookName, [CloudOrderDetail].publishTime, [BookDetail].categoryId, [CloudOrderDetail].packageId, "
				+ "\t\t\t\t\trate, downloadProgress, downloadType, downloadState, isDownloaded, lastReadTime, [BookDownloaded].chapter,  downloadTime, "
				+ "\t\t\t\t\tISBNName, [CloudBookList].bookId, [BookDetail].bookAuthor, [BookDetail].fileSize, bookCoverHugeURL,  "
				+ "\t\t\t\t\tbookCoverLargeURL, bookCoverURL, [BookDetail].format, bookVersion, isBookReady, multiMedia "
				+ "\t\t\t\tFROM CloudBookList "
				+ "\t\t\t\tINNER JOIN BookDetail "
				+ "\t\t\t\t\tON [CloudBookList].[bookId] = [BookDetail].[bookId] "
				+ " \t\t\t\tINNER JOIN( "
				+ "\t\t\t\t\t\tSELECT  "
				+ "\t\t\t\t \t\t\tCloudOrderDetail.packageId, bookId, CloudOrderDetail.userId, CAST(publishTime AS INTEGER) AS publishTime, orderType "
				+ "\t\t\t\t \t\tFROM CloudOrderDetail "
				+ "\t\t\t\t \t\tLEFT JOIN UserPKG "
				+ "\t\t\t\t \t\t\tON [UserPKG].[userId] = [CloudOrderDetail].[userId] "
				+ "\t\t\t\t \t\t\tAND [UserPKG].[packageId] = [CloudOrderDetail].[packageId]\t" );
		
		sAllCommand.append("\t\t\t\t \t\tWHERE [CloudOrderDetail].available = '1' AND [CloudOrderDetail].userid = '" + userId + "' ");
		sAllCommand.append("\t\t\t\t \t\t\tAND( \t\t\t\t\t\t\t(orderType = '1' "
				+ "\t\t\t\t \t\t\t\tAND CAST(publishTime AS INTEGER) <=  STRFTIME('%s','now') "
				+ "\t\t\t\t \t\t\t\tAND CAST(orderTime AS INTEGER) >= 0 "
				+ "\t\t\t\t \t\t\t\tAND CAST(unAvailableTime AS INTEGER) >  STRFTIME('%s','now')) \t\t\t\t\t\t\tOR \t\t\t\t\t\t\t(orderType = '0' \t\t\t\t\t\t\t\tAND CAST(orderTime AS INTEGER) <> -1 "
				+ "\t\t\t\t \t\t\t\tAND CAST(orderTime AS INTEGER) <  STRFTIME('%s','now')) ");
		sAllCommand.append("\t\t\t\t \t\t\t) ");
		// Type 1 orders with no UserPKG row are dropped, as in the base detail builders.
		sAllCommand.append("\t\t\t\t \t\t\tAND NOT (CloudOrderDetail.orderType = '1' AND UserPkg.packageId IS NULL) ");
		
		sAllCommand.append("\t\t\t\t) AS CloudOrderDetail "
				+ "\t\t\t\t\tON [CloudBookList].[bookId] = [CloudOrderDetail].[bookId] "
				+ "\t\t\t\t \tAND [CloudBookList].[userId] = [CloudOrderDetail].[userId] "
				+ "\t\t\t\tLEFT JOIN BookDownloaded "
				+ "\t\t\t\t\tON [BookDownloaded].[bookId] = [BookDetail].[bookId] "
				+ "\t\t\t\t \tAND [BookDownloaded].[userId] = [CloudOrderDetail].[userId] "
				+ "\t\t\t\tWHERE [CloudBookList].[userId] = [CloudOrderDetail].[userId] ");
		sAllCommand.append("\t\t\t\t\tAND [BookDetail].bookVersion = '" + bookVersion + "' ");
		sAllCommand.append("\t\t\t\tORDER BY BookDownloaded.isDownloaded ASC, " 
				+ "BookDownloaded.lastReadTime ASC, " 
				+ " \t\t\t\t\tBookDownloaded.downloadTime ASC, [CloudOrderDetail].orderType DESC , " 
				+ "\t\t\t\t\tpublishTime ASC, [CloudBookList].bookId ASC "
				+ "\t\t) "
				+ ") "
				+ "GROUP BY bookId   "
				+ "ORDER BY isDownloaded DESC, lastReadTime DESC, downloadTime DESC, CAST(publishTime AS INTEGER) DESC , bookId DESC ");
		
		return sAllCommand.toString();
	}
	
	/**取得書櫃分類 資訊*/
	private String getSubCategories(String userId) {
		// Category list for the subscription shelf. A fixed row -1 for all categories comes first,
		// followed by each custom category that has at least one book in the subscription record
		// set. Category types 3 and 4 and the ids 150000 and 130000 are excluded.
		String sJoin = "\tINNER JOIN ( "
			 + getAllTrackDataRecordSetCmd(userId, true, "-1", "-1") + " ) AS CloudContent ";
		
		String sSelect1 = "SELECT -1 AS _id, '-1'  AS customCategoryId, '全部分類' name, '0' AS maxMultiMedia,'-1' AS categoryType " + "UNION SELECT CustomCategories._id, CustomCategories.customCategoryId, name," 
				+ "MAX(CloudContent.multiMedia) AS maxMultiMedia," 
				+ "CustomCategories.categoryType FROM CustomCategories "; 

		sSelect1 += sJoin 
				+ "\tON CustomCategories.customCategoryId = CloudContent.categoryId AND " 
				+ "\t\tCustomCategories.categoryType <> 3 AND "
				+ "\t\tCustomCategories.categoryType <> 4 AND "
				+ "\t\tCustomCategories.customCategoryId <> 150000 AND "
				+ "\t\tCustomCategories.customCategoryId <> 130000 "
				+ "GROUP BY CustomCategories.customCategoryId ORDER BY CustomCategories.customCategoryId ";

		String sAllCommand = sSelect1;
		return sAllCommand;
	}
	
	/**取得書櫃套件 資訊*/
	private String getSubPackage(String userId, String multiMedia) {
		// Package list for the subscription shelf. A fixed row -1 comes first, followed by each
		// user package holding at least one subscribed book. The multiMedia argument fills the
		// categoryId slot of getAllTrackDataRecordSetCmd, so 150000 or 130000 select multimedia
		// books.
		StringBuffer sAllCommand = new StringBuffer(
				"SELECT -1 as _id, '全部書籍' packageName, '-1'  AS packageId, '0' AS showSubCategory " +
				"UNION ALL SELECT Packages._id, Packages.packageName, Packages.packageId, UserPkg.showSubCategory FROM UserPkg " + 
				"\tINNER JOIN Packages ON UserPkg.packageId = Packages.packageId ");
		sAllCommand.append("\tINNER JOIN " 
				+ "( " + getAllTrackDataRecordSetCmd(userId, true, multiMedia, "-1") + " ) AS SubContent ");
		sAllCommand.append("\tON Packages.packageId = SubContent.packageId");
		
		sAllCommand.append(" GROUP BY Packages.packageId ");
		return sAllCommand.toString();
	}

	/**
	 * 本地分類
	 */
	private String getLocalCategory(String userId) {
		// Builds four counted sections ordered by the pro column. They are all downloaded books
		// (-4), subscriptions (-3) and downloaded recommended-article chapters (-2), followed by
		// each custom category with its downloaded-book count, ordered by rank and then
		// lastModifiedTime, descending.
		String _BookDownloadedCondition = "WHERE userid = '" + userId + "' ";
		String _SubscriptionCondition = "WHERE userid = '" + userId + "' ";
		String _ChapterDownloadedCondition = "WHERE ChapterDownloaded.userId = '" + userId + "' ";
		String _CustomCategories = "WHERE [CustomCategories].[userId] = '" + userId + "' ";
		String bookCount = "SELECT " + "1 AS pro, " + "-1 AS _id, " + "-4 as customCategoryId, " + "count(*) as categoryNumber, " + "'全部' as name," + "-4 as rank, "
				+ "-1 as lastModifiedTime " + "FROM BookDownloaded " + _BookDownloadedCondition + "UNION " + "SELECT " + "2 AS pro, " + "-1 AS _id, "
				+ "-3 as customCategoryId, " + "count(*) as categoryNumber, " + "'已訂閱' as name," + "-3 as rank, " + "-1 as lastModifiedTime "
				+ "FROM Subscription " + _SubscriptionCondition +

		"UNION " + "SELECT " + "3 AS pro, " + "-1 AS _id, " + "-2 as customCategoryId, " + "count(distinct ChapterDownloaded.chapterId) as categoryNumber, "
				+ "'推薦文章' as name," + "-2 as rank, " + "-1 as lastModifiedTime " + "FROM ChapterDownloaded " + "INNER JOIN BookDetail "
				+ "    ON BookDetail.bookId = ChapterDownloaded.bookId " + "INNER JOIN RecommendArticle "
				+ "    ON RecommendArticle.bookId = ChapterDownloaded.bookId " + "    AND RecommendArticle.chapter = ChapterDownloaded.chapter "
				+ "    AND RecommendArticle.userId = ChapterDownloaded.userId " + _ChapterDownloadedCondition + "    AND ChapterDownloaded.recommendId IS NOT NULL "
				+ "    AND ChapterDownloaded.recommendId IS NOT '' " +

		"UNION " + "SELECT " + "4 AS pro, " + "CustomCategories._id, " + "CustomCategories.customCategoryId, " + "count(BookDownloaded.bookId) as categoryNumber, "
				+ "name, " + "rank, " + "CustomCategories.lastModifiedTime " + "FROM CustomCategories " + "    LEFT JOIN BookDownloaded "
				+ "    ON [CustomCategories].[userId] = [BookDownloaded].[userId] "
				+ "    AND [CustomCategories].[customCategoryId] = [BookDownloaded].[customCategoryId] " + _CustomCategories
				+ "GROUP BY CustomCategories.customCategoryId " + "ORDER BY pro, rank DESC, lastModifiedTime DESC ";
		return bookCount;
	}

	/**
	 * 本地書籍內容
	 */
	private String getLocalContent(String userId, String customCategoryId, String categoryId, String packageId, String sortByOrder, boolean chapterCondition,
			boolean orderCondition) {
		// customCategoryId -3, -2 or -1 lists subscribed books grouped by ISBN. Any other value
		// lists downloaded books grouped by ISBN, with optional filters. chapterCondition keeps
		// rows whose isDownloaded is NULL, orderCondition keeps books with no custom category, and
		// -4 applies no category filter.
		StringBuilder chapterList = new StringBuilder();
		if (customCategoryId.equals("-3") || customCategoryId.equals("-2") || customCategoryId.equals("-1")) {
			chapterList.append("SELECT " + "CloudOrderDetail.packageId, " + "CloudBookList._id, " + "count(isbnid) as seriesNumber, " + "isbnid, "
					+ "CloudBookList.bookid, " + "Subscription.bookName, " + "bookAuthor, " + "BookCoverHugeURL, " + "bookCoverLargeURL, " + "bookCoverURL, "
					+ "bookdetail.format, " + "rate, " + "BookDownloaded.downloadProgress, " + "BookDownloaded.isDownloaded " + "FROM Subscription "
					+ "    INNER JOIN BookDetail " + "    ON [Subscription].[bookId] = [BookDetail].[bookId] " + "    INNER JOIN CloudBookList "
					+ "    ON [CloudBookList].[bookId] = [Subscription].[bookId] " + "    AND [CloudBookList].[userId] = [Subscription].[userId] "
					+ "    INNER JOIN CloudOrderDetail " + "    ON [CloudOrderDetail].[bookId] = [Subscription].[bookId] "
					+ "    AND [CloudOrderDetail].[userId] = [Subscription].[userId] " + "    INNER JOIN BookDownloaded "
					+ "    ON [BookDownloaded].[bookId] = [Subscription].[bookId] ");
			if (chapterCondition)
				chapterList.append("WHERE [BookDownloaded].[isDownloaded] IS null ");
			chapterList.append("GROUP BY bookISBN ");
		} else {
			chapterList.append("SELECT " + "CloudOrderDetail.packageId, " + "CloudBookList._id, " + "count(isbnid) as seriesNumber, " + "isbnid, "
					+ "CloudBookList.bookid, " + "bookName, " + "bookAuthor, " + "BookCoverHugeURL, " + "bookCoverLargeURL, " + "bookCoverURL, "
					+ "bookdetail.format, " + "rate, " + "BookDownloaded.downloadProgress, " + "BookDownloaded.isDownloaded, " + "BookDownloaded.lastReadTime, "
					+ "BookDownloaded.downloadType " + "    FROM BookDownloaded " + "    INNER JOIN BookDetail "
					+ "    ON [BookDownloaded].[bookId] = [BookDetail].[bookId] " + "    INNER JOIN CloudBookList "
					+ "    ON [CloudBookList].[bookId] = [BookDownloaded].[bookId] " + "    AND [CloudBookList].[userId] = [BookDownloaded].[userId] "
					+ "    INNER JOIN CloudOrderDetail " + "    ON [CloudOrderDetail].[bookId] = [BookDownloaded].[bookId] "
					+ "    AND [CloudOrderDetail].[userId] = [BookDownloaded].[userId] ");
			chapterList.append("WHERE [BookDownloaded].[userId] = '" + userId + "' ");
			if (chapterCondition)
				chapterList.append("AND [BookDownloaded].[isDownloaded] IS null ");
			if (orderCondition)
				chapterList.append("AND [BookDownloaded].[customCategoryId] IS null ");
			else {
				if (!customCategoryId.equals("-4"))
					chapterList.append("AND [BookDownloaded].[customCategoryId] = '" + customCategoryId + "' ");
			}
			if (!packageId.equals("-1")) {
				if (packageId.equals("0"))
					chapterList.append("    AND [CloudOrderDetail].[ordertype] = '0' ");
				else
					chapterList.append("    AND [CloudOrderDetail].[packageId] = '" + packageId + "' ");
			}
			// Despite its name, this parameter is compared with BookDetail.format.
			if (!categoryId.equals("-1")) {
				chapterList.append("    AND [BookDetail].[format] = '" + categoryId + "' ");
			}
			chapterList.append("GROUP BY isbnid ");
			// A sort code ending in 0 sorts by downloadTime, and any other by lastReadTime, newest
			// first, with bookId as the tie-breaker.
			if (sortByOrder.endsWith("0"))
				chapterList.append("ORDER BY [BookDownloaded].[downloadTime] DESC ");
			else
				chapterList.append("ORDER BY [BookDownloaded].[lastReadTime] DESC ");
			chapterList.append("        ,[CloudOrderDetail].[bookId] DESC ");
		}
		return chapterList.toString();
	}

	/**
	 * 下載記錄分類
	 */
	private String getDownloadHistoryCategories(String userId) {
		// A fixed row -1 comes first, then one row per fixCategory found in the user's download
		// history, ordered by fixCategory.
		String searchPage = "SELECT -1 as _id, '-1'  as fixCategory, '全部書籍' as fixCategoryName " + "UNION " + "SELECT " + "DownloadHistory._id, "
				+ "DownloadHistory.fixCategory, " + "DownloadHistory.fixCategoryName " + "FROM DownloadHistory " + "WHERE DownloadHistory.userId = '" + userId+"' "
				+ "GROUP BY DownloadHistory.fixCategory " + "ORDER BY DownloadHistory.fixCategory ";
		return searchPage;
	}


	/**
	 * 下載頁面分類
	 */
	private String getDownloadCategories(String userId, String sortType,String packageId) {
		// Categories with at least one downloaded book in getLocalDownloadedContent for the
		// package, after a fixed row -1. They are ordered by rank, then id. A null packageId is
		// treated as "-1".
		String joinPart = "\tINNER JOIN ( " + getLocalDownloadedContent(userId, "-1", "-1", packageId==null?"-1":packageId, sortType, "false", "false","false") + " ) as CloudContent ";
		String searchPage = "SELECT -1 as _id, '-1'  as customCategoryId, '全部書籍' as name, '0' AS maxMultiMedia,'-1' AS categoryType, -1 AS rank "+ "UNION " + "SELECT " + "CustomCategories._id, "
				+ "CustomCategories.customCategoryId, " + "CustomCategories.name, " + "MAX(CloudContent.multiMedia) AS maxMultiMedia," + "CustomCategories.categoryType, CustomCategories.rank " + "FROM CustomCategories "
				+ joinPart + "\tON CustomCategories.customCategoryId = CloudContent.categoryId AND "
				+ "\t\tCustomCategories.categoryType <> 3 AND " + "\t\tCustomCategories.categoryType <> 4 AND "
				+ "\t\tCustomCategories.customCategoryId <> '150000' AND " + "\t\tCustomCategories.customCategoryId <> '130000' "
				+ "GROUP BY CustomCategories.customCategoryId " + "ORDER BY CustomCategories.rank, CustomCategories.customCategoryId ";
		return searchPage;
	}
	
	/**
	 * 下載頁面分包
	 */
	private String getDownloadPackage(String userId, String customCategoryId, String sortType){
		// Packages holding at least one downloaded book in the category, after a fixed row -1. The
		// content is grouped per book and package, so every package of a book is seen. A content
		// row whose packageId is the text 'null' is reported as package '0' with a fixed name. The
		// OR joins such a row to every Packages row, and GROUP BY folds those into one.
		String joinPart = "\tINNER JOIN ( " + getLocalDownloadedContent(userId, customCategoryId, "-1", "-1", sortType, "false", "false", "true") + " ) AS CloudContent ";
		String searchPage = "SELECT -1 as _id, '-1' as packageId, '全部書籍' as packageName "+
				"UNION " +
				"SELECT " +
				"Packages._id, " +
				"CASE WHEN CloudContent.packageId IS 'null' THEN '0' ELSE Packages.packageId END AS packageId, " +
				" CASE WHEN CloudContent.packageId IS 'null' THEN '購買的書' ELSE Packages.packageName END AS packageName " +
				"FROM Packages "+
				joinPart +
				"\tON Packages.packageId = CloudContent.packageId " +
				"\tOR CloudContent.packageId is 'null' "+
				"GROUP BY CloudContent.packageId "; 
		return searchPage;
		
	}

	/**
	 * 下載記錄頁面
	 */
	private String getDownloadHistoryContent(String userId, String customCategoryId, String sortByOrder) {
		// Download history of a user, optionally limited to one fixCategory. Sort code "0" orders
		// by insertion id, and anything else by bookName descending. customCategoryId and
		// sortByOrder must be non-null.
		StringBuilder chapterList = new StringBuilder();
		chapterList.append("SELECT * FROM DownloadHistory ");
		chapterList.append("WHERE userid = '" + userId + "' ");
		if (customCategoryId.length() > 0 && !customCategoryId.equalsIgnoreCase("-1"))
			chapterList.append("\tAND fixCategory = '" + customCategoryId + "' ");
		if (sortByOrder.equalsIgnoreCase("0")) {
			chapterList.append("ORDER BY [DownloadHistory].[_id] ASC ");
		} else {
			chapterList.append("ORDER BY [DownloadHistory].[bookName] DESC ");
		}
		return chapterList.toString();
	}
	
	/**
	 * 我的書架頁面
	 */
	private String getLocalDownloadedContent(String userId, String categoryId, String format,
			String packageId, String sortByOrder, String chapterDownloaded,String seriesCondition,String filterByPackage) {
		// Lists the user's downloaded books, or those with downloadType '2', with their order,
		// detail and download columns. It gives one row per book, or per book and package. The
		// string flags are compared with "true": seriesCondition groups the list by ISBN with a
		// seriesNumber count, chapterDownloaded wraps everything in a COUNT(*), and
		// filterByPackage keeps one row per package of a book.
		StringBuilder chapterList = new StringBuilder();
		boolean hasValidCustomizedCategory = categoryId != null && !categoryId.equals("") && !categoryId.equals("-1");
		boolean hasValidPackage = packageId != null && !packageId.equals("") && !packageId.equals("-1");
		// With both wrappers, the count wraps the inner list and the series grouping wraps the
		// count. They are closed in reverse order at the end.
		if(seriesCondition.equals("true")){
			chapterList.append("SELECT count(ISBNId) AS seriesNumber, * FROM( ");
		}
		if(chapterDownloaded.equals("true")){
			chapterList.append("SELECT count(*) AS count FROM( ");
		}
		chapterList.append("SELECT CloudOrderDetail.packageId AS packageId, CloudBookList._id,");
		if(!seriesCondition.equals("true")){
			chapterList.append("1  as seriesNumber,");
		}
		// orderById uses the same listed category and ISBN exceptions as the cloud builders: 18
		// for those, 1 otherwise.
		chapterList.append("ISBNId, publishTime, " +
				"\t\tCASE WHEN ( " +
				"\t\t\t[BookDetail].categoryId <> '11G000'  " +
				"\t\t\tAND [BookDetail].categoryId <> '123700' "+
				"\t\t\tAND [BookDetail].categoryId <> '141100'  " +
				"\t\t\tAND [BookDetail].ISBNId <> '4713282428306'  " +
				"\t\t) " +
				"\t\tTHEN 1"+
				"\t\tELSE 18 " +
				"\t\tEND AS orderById, " +
				"CloudBookList.bookId, " +
				"bookName, " +
				"bookAuthor, " +
				"bookCoverGiantURL, " +
				"BookCoverHugeURL, " +
				"bookCoverLargeURL, " +
				"bookCoverURL, " +
				"bookdetail.format, " +
				"rate, " +
				"BookDownloaded.downloadProgress, " +
				"BookDownloaded.isDownloaded, " +
				"BookDownloaded.lastReadTime, " +
				"BookDownloaded.downloadType, " +
				"BookDownloaded.accumulationRate," +
				"BookDownloaded.downloadTime as downloadtime, " +
				"BookDetail.multiMedia, "+
				"[BookDownloaded].[categoryId], " +
				"BookDetail.has_ar_images "+
				"\tFROM BookDownloaded " +
				"    INNER JOIN BookDetail " +
				"    \tON [BookDownloaded].[bookId] = [BookDetail].[bookId] " +
				"    INNER JOIN CloudBookList " +
				"    \tON [CloudBookList].[bookId] = [BookDownloaded].[bookId] " +
				"    \tAND [CloudBookList].[userId] = [BookDownloaded].[userId] " +
				"    INNER JOIN( "+
				"        SELECT CloudOrderDetail.packageId, CloudOrderDetail.publishTime, bookid, userid, CAST(publishTime as integer) as publishtime, ordertype FROM CloudOrderDetail ");
				
		chapterList.append("   \t\tWHERE userid = '" + userId + "' ");
		chapterList.append("        AND( " +
				"        (ordertype = '1' ");
		// 訪客只取可用的推薦書籍
		if("guest".equals(userId)) {
			// The guest account sees type 1 orders only for books among its available
			// RecommendBook rows.
			chapterList.append("        AND bookid IN ( " +
					"          \tSELECT bookid " +
					"           \tFROM RecommendBook ");
			chapterList.append("           \tWHERE userid = '" + userId + "' ");
			chapterList.append("     \t\tAND available = '1' " +
					"        ) ");
		}
		// Type 1 orders need publishTime already reached, with no unAvailableTime check here. Type
		// 0 orders need orderTime in the past.
		chapterList.append("        \tAND CAST(publishTime AS INTEGER) <=  strftime('%s','now') " +
				"        ) OR " +
				"        (ordertype = '0' " +
				"        AND CAST(ordertime as integer) <  strftime('%s','now'))) " +
				"\t\tORDER BY ordertype DESC ) as CloudOrderDetail " +
				"\tON [BookDownloaded].[bookid] = [CloudOrderDetail].[bookid] "+
				"    AND [CloudOrderDetail].[userId] = [BookDownloaded].[userId] ");
		chapterList.append("WHERE [BookDownloaded].[userId] = '" + userId + "' ");
		// Only fully downloaded books, or those with downloadType '2', are listed.
		chapterList.append("AND ([BookDownloaded].[isDownloaded] = 1 OR [BookDownloaded].[downloadType] = '2' )");
		
		// A category filter uses the download row's categoryId. Without one, logged-in experience
		// accounts see only books with orderById 1.
		if(hasValidCustomizedCategory) {
			chapterList.append(" AND [BookDownloaded].[categoryId] = '" + categoryId + "' ");
		} else if(PersonalLogic.getInstance().isLogin() && PersonalLogic.getInstance().isExperience()) {
			chapterList.append(" \t\tAND orderById = 1 ");    //針對體驗包更新
		}
		if(hasValidPackage){
			if (packageId.equals("0")) {
				chapterList.append(" AND [CloudOrderDetail].[ordertype] = '" + packageId + "' ");
			}else{
				chapterList.append(" AND [CloudOrderDetail].[packageId] = '" + packageId + "' ");	
			}	
		}
		
		// Any sort other than download time also hides books never read, whose lastReadTime is
		// empty.
		if (!sortByOrder.endsWith("0")) {
			chapterList.append(" AND [BookDownloaded].[lastReadTime] <> '' ");
		}
		if (!format.equals("-1")) {
			chapterList.append("    AND [BookDetail].[format] = '" + format + "' ");
		}
		if(filterByPackage.equals("true")){
			chapterList.append(" GROUP BY CloudBookList.bookid,CloudOrderDetail.packageId ");
		}else{
			chapterList.append(" GROUP BY CloudBookList.bookid ");
		}
		
		
		// The last character of sortByOrder picks the key: 0 for downloadTime, 1 for lastReadTime,
		// 2 for bookName. Keys are descending normally and ascending inside the series wrapper.
		if (sortByOrder.endsWith("0")){
			if(seriesCondition.equals("true")){
				chapterList.append("ORDER BY [BookDownloaded].[downloadTime] ASC ");
			}else{
			chapterList.append("ORDER BY [BookDownloaded].[downloadTime] DESC ");}
			}
		else if (sortByOrder.endsWith("1")){
			if(seriesCondition.equals("true")){
			chapterList.append("ORDER BY [BookDownloaded].[lastReadTime] ASC ");
			}else{
				
				
			chapterList.append("ORDER BY [BookDownloaded].[lastReadTime] DESC ");
			}
			}
		else if (sortByOrder.endsWith("2")){
			if(seriesCondition.equals("true")){
			chapterList.append("ORDER BY [BookDetail].[bookName] ASC ");
			}else{
			chapterList.append("ORDER BY [BookDetail].[bookName] DESC ");}
			}
		chapterList.append(" ,[CloudOrderDetail].[bookId] DESC ");
		if(chapterDownloaded.equals("true")){
			chapterList.append(")");
		}
		// The series wrapper keeps one row per ISBN, counting its books in seriesNumber, and
		// orders by downloadtime descending.
		if(seriesCondition.equals("true")){
			chapterList.append(") GROUP BY ISBNId ORDER BY downloadtime DESC ");
		}
		return chapterList.toString();
	}
	/**
	 * 下载管理页面分类
	 */
	private String getCustomFilterCategories(String userId, String customCategoryId, String packageId){
		// Categories with downloaded books under one custom category id, after a fixed row -1. The
		// content is read with no category filter and with the given package, "-1" when null.
		String joinPart = "\tINNER JOIN ( " + getCustomCategoryContent(userId, "-1", packageId==null?"-1":packageId, customCategoryId, "false") + " ) as CloudContent ";
		String searchPage = "SELECT -1 as _id, '-1'  AS customCategoryId, '全部分類' name, '0' AS maxMultiMedia,'-1' AS categoryType "+ "UNION " + "SELECT " +
				"CustomCategories._id, " +
				"CustomCategories.customCategoryId, " +
				"name," +
				"MAX(CloudContent.multiMedia) AS maxMultiMedia," +
				"CustomCategories.categoryType " +
				"FROM CustomCategories "+
				joinPart +
				"\tON CustomCategories.customCategoryId = CloudContent.categoryId AND "+
				"\t\tCustomCategories.categoryType <> 3 AND "+
				"\t\tCustomCategories.categoryType <> 4 AND "+ 
				"\t\tCustomCategories.customCategoryId <> 150000 AND " +
				"\t\tCustomCategories.customCategoryId <> 130000 "+
				"GROUP BY CustomCategories.customCategoryId " +
				"ORDER BY CustomCategories.customCategoryId ";
		return searchPage;
	}
	
	/**
	 * 下载管理页面分包名
	 */
	private String getCustomFilterPackage(String userId, String categoryId, String customCategoryId){
		// Packages holding downloaded books for the category and custom category, with the same
		// 'null' package handling as getDownloadPackage.
		String joinPart = "\tINNER JOIN ( " + getCustomCategoryContent(userId, categoryId, "-1", customCategoryId, "true") + " ) as CloudContent ";
		String searchPage = "SELECT -1 as _id, '-1' AS packageId, '全部書籍' as packageName "+
				"UNION " +
				"SELECT " +
				"Packages._id, " +
				"CASE WHEN CloudContent.packageId IS 'null' THEN '0' ELSE Packages.packageId END as packageId, " +
				" CASE WHEN CloudContent.packageId IS 'null' THEN '購買的書' ELSE Packages.packageName END as packageName " +
				"FROM Packages "+
				joinPart +
				"\tON Packages.packageId = CloudContent.packageId " +
				"\tOR CloudContent.packageId is 'null' "+
				"GROUP BY CloudContent.packageId "; 
		return searchPage;
	}
	/**
	 * 分類頁面
	 */
	private String getCustomCategoryContent(String userId, String categoryId,
			String packageId, String customCategoryId,String filterByPackage) {
		// Lists the user's downloaded books under one custom category, which is always applied and
		// cannot be omitted. The categoryId parameter filters BookDownloaded.categoryId, while
		// 150000 and 130000 select multimedia books by categoryType instead. Package "0" means
		// type 0 orders. Rows are ordered newest download first.
		StringBuilder chapterList = new StringBuilder();
		boolean hasValidFormat = categoryId != null && !categoryId.equals("") && !categoryId.equals("-1");
		boolean hasValidPackage = packageId != null && !packageId.equals("") && !packageId.equals("-1");
		chapterList.append("SELECT BookDownloaded.categoryId, CloudOrderDetail.packageId, CloudBookList._id, "+
				"1 as seriesNumber, "+
				"isbnid, "+
				"CloudBookList.bookid, " +
				"bookName, "+
				"bookAuthor, "+
				"BookCoverHugeURL, "+
				"bookCoverLargeURL, "+
				"bookCoverURL, "+
				"bookdetail.format, "+
				"rate, "+
				"BookDownloaded.downloadProgress, "+
				"BookDownloaded.isDownloaded, "+
				"BookDownloaded.lastReadTime, "+
				"BookDownloaded.downloadType, " +
				"BookDownloaded.accumulationRate, " +
				"BookDetail.multiMedia "+
				"    FROM BookDownloaded "+
				"    INNER JOIN BookDetail "+
				"    ON [BookDownloaded].[bookId] = [BookDetail].[bookId] "+
				" INNER JOIN CustomCategories ON CustomCategories.customCategoryId  = BookDetail.categoryId "+
				"    INNER JOIN CloudBookList "+
				"    ON [CloudBookList].[bookId] = [BookDownloaded].[bookId] "+
				"    AND [CloudBookList].[userId] = [BookDownloaded].[userId] "+
				"    INNER JOIN ( "+
				"    \tSELECT * "+
				"    \tFROM CloudOrderDetail "+
				"    \tORDER BY [CloudOrderDetail].[packageId] "+
				"    ) as CloudOrderDetail "+
				"    ON [CloudOrderDetail].[bookId] = [BookDownloaded].[bookId] "+
				"    AND [CloudOrderDetail].[userId] = [BookDownloaded].[userId] ");
		

		chapterList.append("WHERE [BookDownloaded].[userId] = '" + userId + "' ");
		chapterList.append("AND [BookDownloaded].[customCategoryId] = '" + customCategoryId + "' ");
		if(hasValidFormat){
			if(!categoryId.equals("-1") && !categoryId.equals("150000") && !categoryId.equals("130000") )
				chapterList.append(" AND [BookDownloaded].[categoryId] = '" + categoryId + "' ");
		}
		if(categoryId.equals("150000")){
			chapterList.append("    AND BookDetail.multiMedia = 1 AND [CustomCategories].[categoryType] = 1");
		}
		if(categoryId.equals("130000")){
			chapterList.append("    AND BookDetail.multiMedia = 1 AND [CustomCategories].[categoryType] = 2");
		}
		if(hasValidPackage){
			if (packageId.equals("0")) {
				chapterList.append(" AND [CloudOrderDetail].[ordertype] = '" + packageId + "' ");
			}else{
				chapterList.append(" AND [CloudOrderDetail].[packageId] = '" + packageId + "' ");	
			}	
		}
		// With filterByPackage "true", a book ordered through two packages yields two rows;
		// otherwise one row per book remains.
		if(filterByPackage.equals("true")){
			chapterList.append("GROUP BY [CloudOrderDetail].[bookId],CloudOrderDetail.packageId  ");
		}else{
			chapterList.append("GROUP BY [CloudOrderDetail].[bookId] ");}
		chapterList.append("ORDER BY [BookDownloaded].[downloadTime] DESC "+
				"        ,[CloudOrderDetail].[bookId] DESC ");
		return chapterList.toString();
	}

	/**
	 * 查询书本所属的包月或一口价包
	 */
	private String getBookAllPackageId(String userId, String bookId) {

		// Order rows that currently give the user access to the book: type 1 within its publish
		// window, or type 0 already ordered, both with available 1 and orderTime of at least 0.
		// The package row must be available or absent. Rows are sorted by orderType, so type 0
		// comes first.
		String bookDetailSql = "SELECT " + "\tCloudBookList.userId, " + "\tCloudBookList.bookId, " + "\tCloudBookList.bookIsTrial, "
				+ "\tCloudOrderDetail.orderType, " + "\tCloudOrderDetail.packageId " + "FROM CloudBookList "
				+ "INNER JOIN CloudOrderDetail ON CloudOrderDetail.bookId = CloudBookList.bookId AND CloudOrderDetail.userId = CloudBookList.userId "
				+ "LEFT JOIN UserPKG ON CloudOrderDetail.packageId = UserPKG.packageId AND CloudOrderDetail.userId = UserPKG.userId "
				+ "WHERE CloudBookList.bookId='" + bookId + "'" + " AND " + "\tCloudBookList.userId='" + userId + "'" + " AND "
				+ "\tCloudOrderDetail.available = 1 AND " + "\t(UserPKG.available = 1 OR UserPKG.available IS NULL) AND"
				+ "\t((ordertype = 1 AND CAST(publishTime as integer) <= strftime('%s','now') AND CAST(ordertime as integer) >= 0 AND CAST(unAvailableTime as integer) > strftime('%s','now')) "
				+ "\tOR " + "\t(ordertype = 0 AND CAST(ordertime as integer) <= strftime('%s','now') AND CAST(ordertime as integer) >= 0 ) " + " \t) ";
		bookDetailSql += "ORDER BY orderType ";
		return bookDetailSql;
	}
	
	/**
	 * 同 getBookAllPackageId，但不過濾 UserPKG 的可用狀態
	 */
	private String getBookAllPackageIdNotFilter(String userId, String bookId) {

		// Same as getBookAllPackageId without the UserPKG availability test. Orders through
		// packages whose UserPKG row is not available are also returned while their own window
		// holds.
		String bookDetailSql = "SELECT " + "\tCloudBookList.userId, " + "\tCloudBookList.bookId, " + "\tCloudBookList.bookIsTrial, "
				+ "\tCloudOrderDetail.orderType, " + "\tCloudOrderDetail.packageId " + "FROM CloudBookList "
				+ "INNER JOIN CloudOrderDetail ON CloudOrderDetail.bookId = CloudBookList.bookId AND CloudOrderDetail.userId = CloudBookList.userId "
				+ "LEFT JOIN UserPKG ON CloudOrderDetail.packageId = UserPKG.packageId AND CloudOrderDetail.userId = UserPKG.userId "
				+ "WHERE CloudBookList.bookId='" + bookId + "'" + " AND " + "\tCloudBookList.userId='" + userId + "'" + " AND "
				+ "\tCloudOrderDetail.available = 1 AND " 
				+ "\t((ordertype = 1 AND CAST(publishTime as integer) <= strftime('%s','now') AND CAST(ordertime as integer) >= 0 AND CAST(unAvailableTime as integer) > strftime('%s','now')) "
				+ "\tOR " + "\t(ordertype = 0 AND CAST(ordertime as integer) <= strftime('%s','now') AND CAST(ordertime as integer) >= 0 ) " + " \t) ";
		bookDetailSql += "ORDER BY orderType ";
		return bookDetailSql;
	}

	/**
	 * 查询书本的章页内容 by Item
	 */
	private String getBookPageItem(String bookId) {
		// 拿取全部本地图片信息
		StringBuilder chapterList = new StringBuilder();
		// All pages from page 1 on, each joined with its chapter row. Both tables' columns are
		// returned, so shared names such as chapterId appear twice.
		chapterList.append(" SELECT ChapterDetail.*, ItemDetail.* ");
		chapterList.append(" FROM ItemDetail ");
		chapterList.append(" INNER JOIN ChapterDetail ON ChapterDetail.chapterId = ItemDetail.chapterId ");
		chapterList.append(" WHERE ChapterDetail.bookId = '" + bookId + "' ");
		chapterList.append(" AND ItemDetail.pageNo >= 1 ");
		return chapterList.toString();
	}

	/**
	 * 查询書本的章页内容
	 */
	private String getBookPageDetail(String chapterId) {
		// Pages of one chapter from page 1 on, with their download flag, in page order.
		StringBuilder chapterList = new StringBuilder();
		chapterList.append(" SELECT ItemDetail.chapterId, ItemDetail.pageNo, ItemDetail.isDownloaded ");
		chapterList.append(" FROM ItemDetail ");
		chapterList.append(" WHERE  ItemDetail.chapterId = '" + chapterId + "' ");
		chapterList.append("AND ItemDetail.pageNo >= 1 ");
		chapterList.append(" ORDER BY ItemDetail.pageNo");
		return chapterList.toString();
	}
   
   private String getLocalSeriesBooksCmd(String userId, String customCategoryId, String format, String pkgId,
         String isbnId, boolean hasId1000, boolean hasCustomCatId)
   {
      // pkgId "1" fixes packageId at 1 and filters on BookDownloaded.ordertype 1. "-1" takes the
      // packageId of the order whose unAvailableTime equals the user's latest one. Any other value
      // filters on that package.
      StringBuilder builder = new StringBuilder("SELECT ");
      if (pkgId.equals("1"))
      {
         builder.append("( 1 ");
      }
      else
      {
         builder.append("  (");
         builder.append("SELECT packageId ");
         builder.append("  FROM     CloudOrderDetail ");
         builder.append("  WHERE     CloudOrderDetail.bookid = BookDownloaded.bookid ");
         if (!pkgId.equals("-1"))
         {
            builder.append("  AND packageid = '" + escapeSql(pkgId) + "' ");
         }
         else
         {
            builder.append("  AND unAvailableTime = (SELECT MAX(unAvailableTime) FROM CloudOrderDetail WHERE userid = '"
                  + escapeSql(userId) + "') ");
         }
      }
      builder.append("  ) AS packageId, ");
      builder
            .append("  bookDownloaded._id, 1 as seriesNumber, isbnid, BookDownloaded.bookid, bookName, bookAuthor, BookCoverHugeURL, bookCoverLargeURL, bookCoverURL, bookdetail.format, rate, BookDownloaded.downloadProgress, BookDownloaded.isDownloaded, customCategoryId, BookDownloaded.downloadType ");
      builder.append("FROM ");
      builder.append("  BOOKDOWNLOADED ");
      builder.append("INNER JOIN ");
      builder.append("  BOOKDETAIL ");
      builder.append("ON ");
      builder.append("  BOOKDOWNLOADED.bookid = BOOKDETAIL.bookid ");
      builder.append("WHERE ");
      builder.append("  ISDOWNLOADED = 1 ");
      builder.append("AND USERID = '" + escapeSql(userId) + "' ");

      if (hasId1000)
      {
         builder.append("    AND [BOOKDOWNLOADED].[isDownloaded] IS NULL ");
      }

      // A non-null customCategoryId filters on that category. Null with hasCustomCatId keeps
      // uncategorized books, and null without it applies no category filter.
      if (customCategoryId != null)
      {
         builder.append("    AND [BOOKDOWNLOADED].[customCategoryId] = '" + escapeSql(customCategoryId) + "' ");
      }
      else
      {
         if (hasCustomCatId)
         {
            builder.append("    AND [BOOKDOWNLOADED].[customCategoryId] IS NULL ");
         }
      }

      if (!format.equals("-1"))
      {
         builder.append("    AND [BookDetail].[format] = '" + escapeSql(format) + "' ");
      }
      // isbnId is required. Only fully downloaded books (ISDOWNLOADED = 1) of that ISBN are
      // listed.
      builder.append("    AND [BookDetail].[ISBNId] = '" + escapeSql(isbnId) + "' ");

      if (!pkgId.equals("-1"))
      {
         if (pkgId.equals("1"))
         {
            builder.append("    AND [BOOKDOWNLOADED].[ordertype] = '" + 1 + "' ");
         }
         else
         {
            builder.append("    AND packageId = '" + escapeSql(pkgId) + "' ");
         }
      }
      return builder.toString();
   }

   private String getLocalRecommendArticle(String userId)
   {
      StringBuffer buffer = new StringBuffer();
      // Downloaded recommended-article chapters of the user, one per chapterId, shaped like shelf
      // rows. The article name becomes bookName and picUrl becomes the cover, with constant
      // package -1, rate -1 and progress -1.
      buffer.append("SELECT -1 AS packageId, ChapterDownloaded._id, 1 AS seriesNumber, isbnid, ChapterDownloaded.bookId, "
            + "    RecommendArticle.chapter, RecommendArticle.name as bookName, bookAuthor, "
            + "    picUrl as bookCoverHugeURL, format, -1 as rate, -1 as downloadProgress, isDownloaded, 1 as downloadType");
      buffer.append(" FROM ChapterDownloaded ");
      buffer.append("INNER JOIN BookDetail "
            + "    ON BookDetail.bookId = ChapterDownloaded.bookId ");
      buffer.append("INNER JOIN RecommendArticle "
            + "    ON RecommendArticle.bookId = ChapterDownloaded.bookId "
            + "    AND RecommendArticle.chapter = ChapterDownloaded.chapter "
            + "    AND RecommendArticle.userId = ChapterDownloaded.userId ");
      buffer.append("WHERE ChapterDownloaded.userId = '" + escapeSql(userId) + "' ");

      buffer.append("    AND ChapterDownloaded.recommendId IS NOT NULL "
            + "    AND ChapterDownloaded.recommendId IS NOT '' GROUP BY ChapterDownloaded.chapterId ");

      return buffer.toString();
   }

   /**
    * Four-argument form. It reads the subscription record set in descending publish order and
    * counts books per ISBN as seriesNumber. hasId1000 keeps only rows whose isDownloaded is NULL.
    */
   private String getTrackBookCmd(String userId, boolean hasId1000, String category_id, String subscribeSortType)
   {
      StringBuffer buffer = new StringBuffer();
      buffer.append(" SELECT  \t\tCOUNT(ISBNId) AS seriesNumber, *  FROM  ( ");
      buffer.append(getAllTrackDataRecordSetCmd(userId, false, category_id, subscribeSortType));
      buffer.append(" )  WHERE 1=1 ");

      if (hasId1000)
      {
         buffer.append("   AND isDownloaded IS NULL ");
      }

      buffer.append(" GROUP BY ISBNId  ORDER BY publishTime DESC , bookId DESC ");

      return buffer.toString();
   }

   /**
    * Five-argument form, built on the three-argument record set that carries CPPublishTime,
    * unAvailableTime and subscriptionId. Per ISBN it keeps groups whose unAvailableTime is still
    * ahead and returns MTime as the newest publishTime.
    */
   private String getTrackBookCmd(String userId, boolean hasId1000, String category_id, String subscribeSortType,
         String sortType)
   {
      StringBuffer buffer = new StringBuffer();
      buffer
            .append(" SELECT  \t\tCOUNT(ISBNId) AS seriesNumber, MAX(publishTime) AS MTime, *  FROM  ( ");
      buffer.append(getAllTrackDataRecordSetCmd(userId, category_id, subscribeSortType));
      buffer.append(" ) WHERE 1=1 ");

      if (hasId1000)
      {
         buffer.append("   AND isDownloaded IS NULL ");
      }
      buffer.append(" GROUP BY ISBNId  HAVING unAvailableTime >  strftime('%s','now') ");
      // A sort code ending in 1 follows subscription order and 2 sorts by name. 0, or any other
      // ending, sorts by CPPublishTime descending.
      if (sortType.endsWith("0"))
      {
         buffer.append("ORDER BY CPPublishTime DESC, bookId DESC");
      }
      else if (sortType.endsWith("1"))
      {
         buffer.append("ORDER BY subscriptionId ASC ");
      }
      else if (sortType.endsWith("2"))
      {
         buffer.append("ORDER BY bookName ASC, bookId DESC");
      }
      else
      {
         buffer.append("ORDER BY CPPublishTime DESC, bookId DESC");
      }
      return buffer.toString();
   }

   /**
    * Books of one subscribed ISBN, each with seriesNumber 1, newest bookId first.
    */
   private String getTrackSeriesBookCmd(String userId, String isbnID, boolean hasId1000, String category_id,
         String subSortType)
   {
      StringBuffer buffer = new StringBuffer();
      buffer.append(" SELECT  \t\t1 AS seriesNumber, *  FROM  ( ");
      buffer.append(getAllTrackDataRecordSetCmd(userId, true, category_id, subSortType));
      buffer.append(" )  ");
      buffer.append(" WHERE ISBNId = '" + escapeSql(isbnID) + "' ");

      if (hasId1000)
      {
         buffer.append(" AND isDownloaded IS NULL ");
      }
      buffer.append(" ORDER BY bookId DESC");
      return buffer.toString();
   }

   /**
    * Current recommendations from the user's own packages: available, with now inside [startTime,
    * endTime), and with the book present in the user's CloudBookList. One row is returned per
    * book. startTime comes back as a YYYY-MM-DD string formatted from Unix seconds, and isCount
    * wraps the list in a count.
    */
   private String getRecommendBook(String userId, boolean isCount)
   {
      StringBuffer strBuff = new StringBuffer();

      if (!isCount)
      {
         strBuff
               .append("SELECT RecommendBook._id AS _id, RecommendBook.bookId AS bookId, bgColor, picHeight, picWidth, RecommendBook.name AS name, picURL, bookAuthor, "
                     + "      (strftime('%Y-%m-%d', datetime(startTime, 'unixepoch'))) as startTime ");
      }
      else
      {
         strBuff.append("SELECT COUNT(*) AS count FROM ( SELECT * ");
      }
      strBuff.append("FROM RecommendBook ");
      strBuff.append("INNER JOIN UserPKG ON UserPKG.userId = '" + escapeSql(userId) + "' ");
      strBuff
            .append("INNER JOIN (SELECT bookId FROM CloudBookList WHERE CloudBookList.userId = '" + escapeSql(userId) + "') ");
      strBuff.append("AS CloudBookList ON CloudBookList.bookId = RecommendBook.bookId ");
      strBuff.append("WHERE RecommendBook.userId = '" + escapeSql(userId) + "' ");
      // 是否上线
      strBuff.append("\tAND RecommendBook.available = 1 ");
      // 是否是用户自己的推荐包
      strBuff.append("\tAND UserPKG.packageId = RecommendBook.packageId ");
      // 开始/结束时间范围内
      strBuff.append("\tAND CAST(startTime as integer) <=  strftime('%s','now') " + "    AND CAST(endTime as integer) >  strftime('%s','now') ");

      strBuff.append("GROUP BY RecommendBook.bookId ORDER BY RecommendBook._id ASC , CAST(RecommendBook.bookId as integer) DESC ");
      if (isCount)
      {
         strBuff.append(" ) ");
      }
      return strBuff.toString();
   }
   
   /**
    * V5 form with the same recommendation filters. In list mode it joins each book to
    * getBookSelfBaseDetailOld for the default package from BookShelfLogic, so only books with a
    * qualifying order there appear. orderById "0" in that call keeps only rows with 1, unless the
    * package is a fiction package.
    */
   private String getRecommendBookV5(String userId, boolean isCount)
   {
      StringBuffer strBuff = new StringBuffer();

      if (!isCount)
      {
         strBuff.append("SELECT (strftime('%Y-%m-%d', datetime(startTime, 'unixepoch'))) as startTime, CloudContent.* ");
      }
      else
      {
         strBuff.append("SELECT COUNT(*) AS count FROM ( SELECT * ");
      }
      strBuff.append("FROM RecommendBook ");
      strBuff.append("INNER JOIN UserPKG ON UserPKG.userId = '" + escapeSql(userId) + "' ");
      strBuff
            .append("INNER JOIN (SELECT bookId FROM CloudBookList WHERE CloudBookList.userId = '" + escapeSql(userId) + "') ");
      strBuff.append("AS CloudBookList ON CloudBookList.bookId = RecommendBook.bookId ");
      if(!isCount) {
         strBuff.append("\tINNER JOIN ( " + this.getBookSelfBaseDetailOld(userId, "-1", "-1"
               , BookShelfLogic.getInstance().getDefaultPackage().first, "-1"
                     , "0", "-1", "-1", false) + " ) AS CloudContent ");
         strBuff.append("\tON RecommendBook.bookId = CloudContent.bookId ");
      }
      strBuff.append("WHERE RecommendBook.userId = '" + escapeSql(userId) + "' ");
      // 是否上线
      strBuff.append("\tAND RecommendBook.available = 1 ");
      // 是否是用户自己的推荐包
      strBuff.append("\tAND UserPKG.packageId = RecommendBook.packageId ");
      // 开始/结束时间范围内
      strBuff.append("\tAND CAST(startTime as integer) <=  strftime('%s','now') " + "    AND CAST(endTime as integer) >  strftime('%s','now') ");

      strBuff.append("GROUP BY RecommendBook.bookId ORDER BY RecommendBook._id ASC , CAST(RecommendBook.bookId as integer) DESC ");
      if (isCount)
      {
         strBuff.append(" ) ");
      }
      return strBuff.toString();
   }
   
   /**
    * Current recommended articles from the user's available packages whose book is in the user's
    * CloudBookList, one per chapterId, highest priority first. The UserPKG join carries no
    * packageId in its ON clause; the WHERE ties it to the article's package.
    */
   private String getRecommendArticle(String userId, boolean isCount)
   {
      StringBuffer buffer = new StringBuffer();
      if (!isCount)
      {
         buffer.append("SELECT RecommendArticle._id AS _id, RecommendArticle.bookId AS bookId, chapter, chapterId, bgColor, picHeight, picWidth, RecommendArticle.name AS name, summary, description, picURL, logo, recommendId, likeCount, readCount, collectCount, isLike, isRead, isCollected ");
      }
      else
      {
         buffer.append("SELECT COUNT(*) AS count FROM ( SELECT * ");
      }
      buffer.append("FROM RecommendArticle ");
      buffer.append("INNER JOIN UserPKG ON UserPKG.userId = '" + escapeSql(userId)
            + "' AND UserPKG.available = 1 ");
      buffer.append("INNER JOIN (SELECT bookId FROM CloudBookList WHERE CloudBookList.userId = '" + escapeSql(userId) + "') ");
      buffer.append("AS CloudBookList ON CloudBookList.bookId = RecommendArticle.bookId ");
      
      buffer.append("WHERE RecommendArticle.userId = '" + escapeSql(userId) + "' ");
      // 是否上线
      buffer.append("\tAND RecommendArticle.available = 1 ");
      // 是否是用户自己的推荐包
      buffer.append("\tAND UserPKG.packageId = RecommendArticle.packageId ");
      // 在开始时间和结束时间内
      buffer
            .append("\tAND CAST(startTime as integer) <=  strftime('%s','now') "
                  + "\tAND CAST(endTime as integer) >  strftime('%s','now') ");

      
      buffer.append("GROUP BY chapterId ORDER BY CAST(RecommendArticle.priority AS integer) DESC, "
            + "RecommendArticle._id ASC , CAST(RecommendArticle.bookId as integer) DESC ");
      
      if (isCount)
      {
         buffer.append(" ) ");
      }
      return buffer.toString();
   }
   
   /**
    * The user's web articles, optionally narrowed by articleId and categoryId, where null or "-1"
    * means no filter. Each row carries download state from the user's collected articles of type 2
    * when present.
    */
   private String getWebArticles(String userId, String articleId, String categoryId, 
         boolean isCount)
   {
      StringBuffer buffer = new StringBuffer();
      if (!isCount)
      {
         buffer.append("SELECT *, WebArticles.logo AS logo ");
      }
      else
      {
         buffer.append("SELECT COUNT(*) AS count FROM ( SELECT * ");
      }
      buffer.append("FROM WebArticles ");
      buffer.append("LEFT JOIN ("
            + "SELECT articleId AS aid, isDownloaded, downloadState "
            + "FROM CollectArticles "
            + "WHERE CollectArticles.userId = '" + escapeSql(userId) + "' AND CollectArticles.type = 2 ) "
            + "AS CollectArticles ON CollectArticles.aid = WebArticles.articleId ");
      buffer.append("WHERE WebArticles.userId = '" + escapeSql(userId) + "' ");
      if (articleId != null && !"-1".equals(articleId))
      {
         buffer.append("AND WebArticles.articleId = '" + escapeSql(articleId) + "' ");
      }
      if (categoryId != null && !"-1".equals(categoryId))
      {
         buffer.append("AND WebArticles.categoryId = '" + escapeSql(categoryId) + "' ");
      }
      buffer.append("ORDER BY WebArticles._id ASC ");
      if (isCount)
      {
         buffer.append(" ) ");
      }
      return buffer.toString();
   }
   
   /**
    * The user's recommended articles that are not whole-book chapters, optionally for one banner.
    * Each carries type 1 collected-article download state, and rows are listed newest recommendId
    * first.
    */
   private String getBannerArticles(String userId, String bannerId, boolean isCount)
   {
      StringBuffer buffer = new StringBuffer();
      if (!isCount)
      {
         buffer.append("SELECT *, RecommendArticle.logo AS logo ");
      }
      else
      {
         buffer.append("SELECT COUNT(*) AS count FROM ( SELECT * ");
      }
      buffer.append("FROM RecommendArticle ");
      buffer.append("LEFT JOIN ("
            + "SELECT articleId AS aid, isDownloaded, downloadState, "
            + "downloadProgress FROM CollectArticles "
            + "WHERE CollectArticles.userId = '" + escapeSql(userId) + "' AND CollectArticles.type = 1 ) "
            + "AS CollectArticles ON CollectArticles.aid = RecommendArticle.recommendId ");
      buffer.append("WHERE RecommendArticle.userId = '" + escapeSql(userId) + "' ");
      // 是否上线
      buffer.append("\tAND RecommendArticle.available = 1 ");
      // 是否是整本书
      buffer.append("\tAND RecommendArticle.isBookChapter <> 1 ");
      if (bannerId != null && !"-1".equals(bannerId))
      {
         buffer.append("AND RecommendArticle.banner_id = '" + escapeSql(bannerId) + "' ");
      }
      buffer.append("ORDER BY RecommendArticle.recommendId DESC");
      if (isCount)
      {
         buffer.append(" ) ");
      }
      return buffer.toString();
   }

   /**
    * Returns the order link, theme description and button label of one recommended article.
    */
   private String getBannerArticleRelatedInfo(String userId, String recommendId)
   {
      StringBuffer buffer = new StringBuffer();

      buffer
            .append("SELECT order_url, theme_description, button_name FROM RecommendArticle ");
      buffer.append("WHERE userId = '" + escapeSql(userId) + "' ");
      buffer.append("AND recommendId = '" + escapeSql(recommendId) + "' ");

      return buffer.toString();
   }
   
   /**
    * Like getBannerArticles, but filtered by recommendId and categoryId and sorted by numeric
    * priority, then _id.
    */
   private String getVIPArticles(String userId, String recommendId, String categoryId, 
         boolean isCount)
   {
      StringBuffer buffer = new StringBuffer();
      if (!isCount)
      {
         buffer.append("SELECT *, RecommendArticle.logo AS logo ");
      }
      else
      {
         buffer.append("SELECT COUNT(*) AS count FROM ( SELECT * ");
      }
      buffer.append("FROM RecommendArticle ");
      buffer.append("LEFT JOIN ("
            + "SELECT articleId AS aid, isDownloaded, downloadState, "
            + "downloadProgress FROM CollectArticles "
            + "WHERE CollectArticles.userId = '" + escapeSql(userId) + "' AND CollectArticles.type = 1 ) "
            + "AS CollectArticles ON CollectArticles.aid = RecommendArticle.recommendId ");
      buffer.append("WHERE RecommendArticle.userId = '" + escapeSql(userId) + "' ");
      // 是否上线
      buffer.append("\tAND RecommendArticle.available = 1 ");
      // 是否是整本书
      buffer.append("\tAND RecommendArticle.isBookChapter <> 1 ");
      if (recommendId != null && !"-1".equals(recommendId))
      {
         buffer
               .append("AND RecommendArticle.recommendId = '" + escapeSql(recommendId) + "' ");
      }
      if (categoryId != null && !"-1".equals(categoryId))
      {
         buffer.append("AND RecommendArticle.categoryId = '" + escapeSql(categoryId) + "' ");
      }
      buffer.append("ORDER BY CAST(RecommendArticle.priority AS integer) DESC, RecommendArticle._id ASC");
      if (isCount)
      {
         buffer.append(" ) ");
      }
      return buffer.toString();
   }
   
   /**
    * Whole-book chapters (isBookChapter 1) among the user's recommended articles, optionally
    * limited to one recommendId.
    */
   private String getBookArticles(String userId, String recommendId, boolean isCount)
   {
      StringBuffer buffer = new StringBuffer();
      if (!isCount)
      {
         buffer.append("SELECT *, RecommendArticle.logo AS logo ");
      }
      else
      {
         buffer.append("SELECT COUNT(*) AS count FROM ( SELECT * ");
      }
      buffer.append("FROM RecommendArticle ");
      buffer.append("LEFT JOIN ("
            + "SELECT articleId AS aid, isDownloaded, downloadState, "
            + "downloadProgress FROM CollectArticles "
            + "WHERE CollectArticles.userId = '" + escapeSql(userId) + "' AND CollectArticles.type = 1 ) "
            + "AS CollectArticles ON CollectArticles.aid = RecommendArticle.recommendId ");
      buffer.append("WHERE RecommendArticle.userId = '" + escapeSql(userId) + "' ");
      // 是否上线
      buffer.append("\tAND RecommendArticle.available = 1 ");
      // 是否是整本书
      buffer.append("\tAND RecommendArticle.isBookChapter = 1 ");
      if (recommendId != null && !"-1".equals(recommendId))
      {
         buffer
               .append("AND RecommendArticle.recommendId = '" + escapeSql(recommendId) + "' ");
      }
      buffer.append("ORDER BY CAST(RecommendArticle.priority AS integer) DESC, RecommendArticle._id ASC");
      if (isCount)
      {
         buffer.append(" ) ");
      }
      return buffer.toString();
   }
   
   /**
    * Collected articles whose downloadState is 7. articleId and type are filtered only when both
    * are given. articleType goes through toNumber, so " 2 " becomes 2 and non-numeric text throws.
    * Unread articles come first, then the most recently modified and downloaded.
    */
   private String getGetCollectArticles(String userId, String recommendId, String articleType, 
         boolean isCount)
   {
      StringBuffer buffer = new StringBuffer();
      if (!isCount)
      {
         buffer.append("SELECT *, CollectArticles.logo AS logo ");
      }
      else
      {
         buffer.append("SELECT COUNT(*) AS count FROM ( SELECT * ");
      }
      buffer.append("FROM CollectArticles ");
      buffer.append("WHERE CollectArticles.userId = '" + escapeSql(userId) + "' AND ");
      buffer.append("\tCollectArticles.downloadState = 7 ");
      if (recommendId != null && articleType != null)
      {
         buffer
               .append("AND CollectArticles.articleId = '" + escapeSql(recommendId) + "' ");
         buffer.append("AND CollectArticles.type = " + toNumber(articleType) + " ");
      }
      buffer
            .append("ORDER BY CAST(isRead AS INTEGER ) ASC , CAST(lastModiftedTime AS INTEGER ) DESC, CAST(downloadedTime AS INTEGER ) DESC");
      if (isCount)
      {
         buffer.append(" ) ");
      }
      return buffer.toString();
   }
   
   /**
    * Every stored search keyword, in table order.
    */
   private String getRecommendKeyword()
   {
      StringBuffer strBuff = new StringBuffer();
      strBuff.append("SELECT keyword FROM BookSearch ");
      return strBuff.toString();
   }
   
   /**
    * Ranks the user's books by reading seconds, summing synced report rows for the chosen period
    * with local Log entries of logType 4. reportTime "0" means reportType 1 and a one-month window
    * on Log. "1" means reportType 2 and seven days. Any other value gives reportType -1 and no
    * window. bookCount "0" means no LIMIT.
    */
   private String getFavoriteBook(String userId, String reportTime, String bookCount)
   {
      int reportType = -1;
      String conditionTimeLMTStr = "";
      String conditionCountStr = "";
      if (!reportTime.equals("-1"))
      {
         if (reportTime.equals("0"))
         {
            reportType = 1;
            conditionTimeLMTStr = "AND CAST(endTime AS INTEGER)/1000 >=  "
                  + "CAST(strftime('%s',date('now','-1 months')) AS INTEGER) ";
         }
         else if (reportTime.equals("1"))
         {
            reportType = 2;
            conditionTimeLMTStr = "AND CAST(endTime AS INTEGER)/1000 >=  "
                  + "CAST(strftime('%s',date('now','-7 days')) AS INTEGER) ";
         }
      }
      if (!bookCount.equals("0"))
      {
         conditionCountStr = "LIMIT " + toNumber(bookCount) + " ";
      }
      StringBuffer strBuff = new StringBuffer();
      strBuff
            .append("SELECT report.userId, report.bookId, SUM(report.readTimeSec) AS readTimeSec, "
                  + "\t\tbookCoverHugeURL AS bookCoverHugeURL, bookCoverLargeURL AS bookCoverLargeURL, bookCoverURL AS bookCoverURL, "
                  + "format, categoryId, BookDetail.multiMedia AS multiMedia FROM ( ");
      strBuff.append("\t\tSELECT 'result_sync' AS type, userId, bookId, readTime AS readTimeSec ");
      strBuff.append("\t\tFROM ReadReportFavoriteBook ");
      strBuff.append(" \t\tWHERE userId = '" + escapeSql(userId) + "' AND reportType = " + reportType + " ");
      strBuff.append("\t\tGROUP BY bookId ");
      strBuff.append("\t\tUNION ALL ");
      // Log times are milliseconds, so durations are divided by 1000; for example, start 1000 and
      // end 61000 give 60 seconds. endTime is likewise divided before it is compared with strftime
      // seconds.
      strBuff
            .append("\t\tSELECT 'result_log' AS type, userId, bookId, (SUM(CAST(endTime AS INTEGER) - CAST(startTime AS INTEGER))/1000) AS readTimeSec ");
      strBuff.append("\t\tFROM Log ");
      strBuff.append("\t\tWHERE logType='4' AND userId = '" + escapeSql(userId) + "' " + conditionTimeLMTStr);
      strBuff.append("\t\tGROUP BY bookId ");
      strBuff.append("\t) AS report ");
      // Books in category 000000 are left out. The outer GROUP BY adds the synced and logged
      // seconds of each book.
      strBuff.append("INNER JOIN BookDetail ON report.BookId = BookDetail.BookId " + "AND BookDetail.categoryId <> '000000' ");
      strBuff
            .append("WHERE BookDetail.bookId IS NOT NULL AND readTimeSec IS NOT NULL GROUP BY BookDetail.bookId ORDER BY readTimeSec DESC " + conditionCountStr);
      return strBuff.toString();
   }
   
   /**
    * Same scheme per category: synced ReadReportFavoriteCategory rows plus Log seconds mapped onto
    * the user's custom categories. Category 000000 and category types 3 and 4 are left out.
    */
   private String getFavoriteType(String userId, String reportTime, String categoryCount)
   {
      int reportType = -1;
      String conditionTimeLMTStr = "";
      String conditionCountStr = "";
      if (!reportTime.equals("-1"))
      {
         if (reportTime.equals("0"))
         {
            reportType = 1;
            conditionTimeLMTStr = "AND CAST(endTime AS INTEGER)/1000 >=  "
                  + "CAST(strftime('%s',date('now','-1 months')) AS INTEGER)";
         }
         else if (reportTime.equals("1"))
         {
            reportType = 2;
            conditionTimeLMTStr = "AND CAST(endTime AS INTEGER)/1000 >=  "
                  + "CAST(strftime('%s',date('now','-7 days')) AS INTEGER)";
         }
      }
      if (!categoryCount.equals("0"))
      {
         conditionCountStr = "LIMIT " + toNumber(categoryCount) + " ";
      }
      StringBuffer strBuff = new StringBuffer();
      strBuff
            .append("SELECT report.userId, report.categoryId AS categoryId, CustomCategories.name, SUM(report.readTimeSec) AS readTimeSec FROM ( ");
      strBuff
            .append("\t\tSELECT 'result_sync' AS type, ReadReportFavoriteCategory.userId AS userId, categoryId, readTime AS readTimeSec ");
      strBuff.append("\t\tFROM ReadReportFavoriteCategory ");
      strBuff.append(" \t\tWHERE ReadReportFavoriteCategory.userId = '" + escapeSql(userId) + "' AND reportType = " + reportType
            + " ");
      strBuff.append("\t\tGROUP BY categoryId ");
      strBuff.append("\t\tUNION ALL ");
      strBuff
            .append(
                  "\t\tSELECT 'result_log' AS type, Log.userId AS userId, CustomCategories.customCategoryId AS categoryId, (SUM(CAST(endTime AS INTEGER) - CAST(startTime AS INTEGER))/1000) AS readTimeSec ");
      strBuff.append("\t\tFROM Log ");
      strBuff.append("\t\tINNER JOIN BookDetail ON Log.BookId = BookDetail.BookId ");
      strBuff.append("\t\tINNER JOIN CustomCategories ON BookDetail.CategoryId = CustomCategories.customCategoryId "
            + "\t\tAND CustomCategories.userId = '" + escapeSql(userId) + "' ");
      strBuff.append("\t\tWHERE Log.logType='4' AND Log.userId = '" + escapeSql(userId) + "' " + conditionTimeLMTStr);
      strBuff.append("\t\tGROUP BY CustomCategories.customCategoryId ");
      strBuff.append("\t) AS report ");
      strBuff.append("INNER JOIN CustomCategories ON report.CategoryId = CustomCategories.customCategoryId "
            + "AND report.categoryId <> '000000' \tAND CustomCategories.categoryType <> 4 "
            + "AND CustomCategories.categoryType <> 3 ");
      strBuff.append("\tAND CustomCategories.userId = '" + escapeSql(userId) + "' ");
      strBuff
            .append("WHERE report.categoryId IS NOT NULL AND readTimeSec IS NOT NULL GROUP BY report.categoryId ORDER BY readTimeSec DESC " + conditionCountStr);
      return strBuff.toString();
   }
   
   /**
    * Summary of books, chapters and seconds read for the period, from synced ReadReportSummary
    * rows only. averageTimeSec divides readTimeSec by chapterNum as integers, so 600 over 4
    * chapters gives 150. SQLite returns NULL when chapterNum is 0.
    */
   private String getOtherRecord(String userId, String reportTime)
   {
      int reportType = -1;
      if (!reportTime.equals("-1"))
      {
         if (reportTime.equals("0"))
         {
            reportType = 1;
         }
         else if (reportTime.equals("1"))
         {
            reportType = 2;
         }
      }
      StringBuffer strBuff = new StringBuffer();
      strBuff
            .append("SELECT report.userId, SUM(bookNum) AS bookNum, SUM(chapterNum) AS chapterNum, "
                  + "SUM(report.readTimeSec) AS readTimeSec, "
                  + "(CAST(readTimeSec AS INTEGER) / CAST(chapterNum AS INTEGER)) AS averageTimeSec FROM ( ");
      strBuff.append("\t\tSELECT 'result_sync' AS type, userId, bookNum, chapterNum, readTime AS readTimeSec ");
      strBuff.append("\t\tFROM ReadReportSummary ");
      strBuff.append(" \t\tWHERE userId = '" + escapeSql(userId) + "' AND reportType = " + reportType + " ");
      strBuff.append("\t) AS report ");
      strBuff.append("WHERE readTimeSec IS NOT NULL ORDER BY readTimeSec DESC ");

      return strBuff.toString();
   }

   /**
    * Same quote doubling as escapeLiteral; null stays null.
    */
   private static String escapeSql(String value)
   {
      return value == null ? null : value.replace("'", "''");
   }

   /**
    * Parses and re-prints a whole number, so only a plain integer reaches the SQL: " 5 " becomes
    * "5". Null or non-numeric input throws.
    */
   private static String toNumber(String value)
   {
      return String.valueOf(Long.parseLong(value.trim()));
   }
	
	/**
	 * DatabaseUtils.sqlEscapeString adds the surrounding quotes and doubles inner ones, so O'Neil
	 * becomes 'O''Neil'. A null value becomes the literal 'null' through String.valueOf.
	 */
	private static String quoted(String value) {
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}
	
	/**
	 * 根据bookId取得总阅读时间，包括已上传和未上传
	 * */
	private String getTotalReadTimeByBookId(String userID, String bookId) {
		// Adds the stored LocalReadReport total to the seconds still held in Log (logType 4) for
		// one user and book. Either part may be missing, and the outer WHERE drops a NULL part
		// before summing.
		StringBuffer logSQL = new StringBuffer();		
		String logWhereStr = " WHERE userId = "+quoted(userID)+" AND bookId = "+quoted(bookId)+" ";
		
		logSQL.append("SELECT report.userId, SUM(report.totalReadTimeSec) AS totalReadTimeSec ");
		logSQL.append("FROM ( ");
		logSQL.append("		SELECT 'result_sync' AS type, userId, totalReadTime AS totalReadTimeSec ");
		logSQL.append("		FROM LocalReadReport ");
		logSQL.append(" "+logWhereStr+" ");
		logSQL.append("		UNION ALL ");
		logSQL.append("		SELECT 'result_log' AS type, userId, (SUM(CAST(endTime AS INTEGER) - CAST(startTime AS INTEGER))/1000) AS totalReadTimeSec ");
		logSQL.append("		FROM Log ");
		logSQL.append("		WHERE logType='4' AND userId = "+quoted(userID)+" AND bookId = "+quoted(bookId)+" ");
		logSQL.append(") AS report WHERE totalReadTimeSec IS NOT NULL ");
		return logSQL.toString();
		
	}

	private String getLogToLocalReadReport(String userID) {
		// Per-book reading seconds from Log rows marked isUpdatedPIS = 1. The userId, bookId and
		// totalReadTime columns are the ones updateLocalReadReport reads.
		StringBuffer result = new StringBuffer();
		result.append(" SELECT userId, bookId, (SUM(CAST ( endTime AS INTEGER ) - CAST ( startTime AS INTEGER ))/1000) AS totalReadTime ");
		result.append(" FROM LOG ");		
		result.append(" WHERE isUpdatedPIS = 1 AND ");
		result.append(" 	logType='4' AND userId = "+quoted(userID)+" ");
		result.append(" GROUP BY bookId ");
		return result.toString();
	}
	
	/**
	 * 取得所有已购买/已订阅图书列表
	 * 
	 * @param userID
	 *            用户ID
	 * @param desc
	 *            排序参数,true:降序;false:升序
	 * @param categoryId
	 * 			 图书分类 Id
	 * @param packageId 套餐Id
	 * */
	private String getAllTrackDataRecordSetCmd(String userID, boolean desc, String categoryId,String packageId) {
		// Subscription record set. For each subscribed ISBN, publish is the newest Subscription
		// publishTime, and only books published at or after it pass the condition column. Example:
		// subscriptions at 100 and 200 keep issues from 200 on. Only type 1 orders within their
		// window through available packages count.
		StringBuffer subQuery=new StringBuffer();
		subQuery.append(" \t\t\t\t\tINNER JOIN CustomCategories ON CustomCategories.customCategoryId  = BookDetail.categoryId ");
		StringBuffer result = new StringBuffer();
		result.append("	SELECT ");
		result.append("			COUNT(bookVersion) AS multiCount, * ");
		result.append("	FROM ( ");
		result.append("			SELECT * FROM ( ");
		result.append("					SELECT     ");
		result.append("						CloudBookList._id, bookName, publishTime, [BookDetail].categoryId, packageId, [CloudOrderDetail].orderType,  ");
		result.append("							rate, downloadProgress, downloadType, isDownloaded, lastReadTime, downloadTime, ISBNId, ");
		result.append("							ISBNName, [CloudBookList].bookId, bookAuthor, bookCoverHugeURL,  accumulationRate, ");
		result.append("							bookCoverLargeURL, bookCoverURL, [BookDetail].format, [CloudOrderDetail].orderType, bookVersion,  ");
		result.append("							(publishTime >= publish) AS condition, BookDetail.multiMedia ");
		result.append("					FROM CloudBookList ");
		result.append("					INNER JOIN BookDetail ");		
		result.append("						ON [CloudBookList].[bookId] = [BookDetail].[bookId] ");
		result.append(subQuery.toString());
		result.append("					INNER JOIN ( ");
		result.append(" 							SELECT ");
		result.append(" 								bookISBN AS filterISBNId, MAX(publishTime) AS publish ");
		result.append(" 							FROM Subscription ");
		result.append(" 							WHERE userId = " + quoted(userID) + " ");
		result.append(" 							GROUP BY bookISBN ");
		result.append("					) AS FilterSubscribe  ");
		result.append(" 				ON ISBNId = filterISBNId ");
		result.append("					INNER JOIN( ");
		result.append("							SELECT  ");
		result.append(" 								CloudOrderDetail.packageId, bookId, CloudOrderDetail.userId, CAST(publishTime AS INTEGER) AS publishTime, orderType ");
		result.append(" 							FROM CloudOrderDetail ");
		result.append(" 							LEFT JOIN UserPKG ");
		result.append(" 								ON [UserPKG].[userId] = [CloudOrderDetail].[userId] ");
		result.append(" 								AND [UserPKG].[packageId] = [CloudOrderDetail].[packageId]");
		result.append(" 								AND [UserPKG].available = '1' ");
		result.append(" 							WHERE [CloudOrderDetail].available = '1' ");
		result.append(" 								AND [CloudOrderDetail].userid = " + quoted(userID) + " ");
		result.append("								AND (orderType = '1' ");
		result.append(" 									AND CAST(publishTime AS INTEGER) <=  STRFTIME('%s','now') ");
		result.append(" 									AND CAST(orderTime AS INTEGER) >= 0 ");
		result.append(" 									AND CAST(unAvailableTime AS INTEGER) >  STRFTIME('%s','now')) ");
		result.append(" 								AND NOT (CloudOrderDetail.orderType = '1' AND UserPkg.packageId IS NULL) ");
		result.append("					) AS CloudOrderDetail ");
		result.append("						ON [CloudBookList].[bookId] = [CloudOrderDetail].[bookId] ");
		result.append(" 				AND [CloudBookList].[userId] = [CloudOrderDetail].[userId] ");
		result.append("					LEFT JOIN BookDownloaded ");
		result.append("						ON [BookDownloaded].[bookId] = [BookDetail].[bookId] ");
		result.append(" 				AND [BookDownloaded].[userId] = [CloudOrderDetail].[userId] ");
		result.append("					WHERE [CloudBookList].[userId] = [CloudOrderDetail].[userId] ");
		result.append("						AND condition >= 1 ");

		if (!packageId.equals("-1")) {
			if (packageId.equals("0")) {
				result.append("    			AND [CloudOrderDetail].[orderType] = '0' ");
			} else {
				result.append("    			AND [CloudOrderDetail].[packageId] = " + quoted(packageId)
								+ " ");
			}
		}
		// 过滤分类,添加ALL的判断，以“-1”表示全部分类

		if (!categoryId.equals("-1")) {
			// Category -1 applies no filter. 150000 and 130000 select multimedia books by
			// categoryType, and any other value filters categoryId.
			if (!categoryId.equals("-1") && !categoryId.equals("150000")) {
				if(!categoryId.equals("130000")){
					result.append("        			AND [BookDetail].[categoryId] = " + quoted(categoryId) + " ");
				}
			} 
		}
		
		if(categoryId.equals("150000")){
			result.append("    AND BookDetail.multiMedia = 1 AND [CustomCategories].[categoryType] = 1");
		}
		if(categoryId.equals("130000")){
			result.append("    AND BookDetail.multiMedia = 1 AND [CustomCategories].[categoryType] = 2");
		}

		// Rows are ordered before GROUP BY bookId and then GROUP BY bookVersion, and multiCount
		// counts the books of each version.
		result.append("					ORDER BY [BookDownloaded].isDownloaded ASC, [BookDownloaded].lastReadTime ASC,  ");
		result.append("						[BookDownloaded].downloadTime ASC, CAST(publishTime AS INTEGER) ASC, ");
		result.append("						[CloudBookList].bookId ASC, [CloudOrderDetail].orderType DESC ");
		result.append("				) ");
		result.append("			GROUP BY  bookId ");
		result.append("			ORDER BY isDownloaded ASC, lastReadTime ASC, downloadTime ASC, publishTime ASC, bookId ASC ");

		result.append("	) ");
		result.append("	GROUP BY bookVersion ");

		// desc chooses newest publishTime first, and bookId breaks ties in ascending order.
		String queryOrder = " ORDER BY CAST(publishTime AS INTEGER)  ";
		if (desc) {
			queryOrder = queryOrder + " DESC ";
		} else {
			queryOrder = queryOrder + " ASC ";
		}
		queryOrder = queryOrder + ", bookId ASC ";
		result.append(queryOrder);

		return result.toString();
	}
	
	/**
	 * 取得所有已购买/已订阅图书列表
	 * 
	 * @param userID
	 *            用户ID
	 * @param categoryId
	 * 			 图书分类 Id
	 * @param packageId 套餐Id
	 * */
	private String getAllTrackDataRecordSetCmd(String userID, String categoryId,String packageId) {
		// Variant without order availability, time window or condition filter. It exposes
		// CPPublishTime, unAvailableTime and subscriptionId, the lowest Subscription _id per ISBN,
		// for the five-argument getTrackBookCmd. Categories come only from the user's
		// CustomCategories.
		StringBuffer subQuery=new StringBuffer();
		subQuery.append(" 	\t\t\t\t\tINNER JOIN (SELECT * FROM CustomCategories WHERE CustomCategories.userId = "+quoted(userID)+") as CustomCategories");
		subQuery.append(" \t\t\t\t\t\tON CustomCategories.customCategoryId = BookDetail.categoryId ");
		StringBuffer result = new StringBuffer();
		result.append("	SELECT ");
		result.append("			COUNT(bookVersion) AS multiCount, * ");
		result.append("	FROM ( ");
		result.append("			SELECT * FROM ( ");
		result.append("					SELECT     ");
		result.append("						CloudBookList._id, bookName, unAvailableTime, CPPublishTime, publishTime, [BookDetail].categoryId, [CloudOrderDetail].packageId, [CloudOrderDetail].orderType,  ");
		result.append("							rate, downloadProgress, downloadType, isDownloaded, lastReadTime, downloadTime, ISBNId, ");
		result.append("							ISBNName, [CloudBookList].bookId, bookAuthor, bookCoverHugeURL,  accumulationRate, ");
		result.append("							bookCoverLargeURL, bookCoverURL, [BookDetail].format, [CloudOrderDetail].orderType, bookVersion, subscriptionId, ");
		result.append("							(publishTime >= publish) AS condition, BookDetail.multiMedia ");
		result.append("					FROM CloudBookList ");
		result.append("					INNER JOIN BookDetail ");		
		result.append("						ON [CloudBookList].[bookId] = [BookDetail].[bookId] ");
		result.append(subQuery.toString());
		result.append("					INNER JOIN ( ");
		result.append(" 							SELECT ");
		result.append(" 								bookISBN AS filterISBNId, MAX(publishTime) AS publish, MIN(_id) AS subscriptionId ");
		result.append(" 							FROM Subscription ");
		result.append(" 							WHERE userId = " + quoted(userID) + " ");
		result.append(" 							GROUP BY bookISBN ");
		result.append("					) AS FilterSubscribe  ");
		result.append(" 				ON ISBNId = filterISBNId ");
		result.append("					INNER JOIN( ");
		result.append("							SELECT  ");
		result.append(" 								CloudOrderDetail.packageId, bookId, CloudOrderDetail.userId, CAST(CPPublishTime AS INTEGER) AS CPPublishTime, CAST(unAvailableTime AS INTEGER) AS unAvailableTime, CAST(publishTime AS INTEGER) AS publishTime, orderType ");
		result.append(" 							FROM CloudOrderDetail ");
		result.append(" 							LEFT JOIN UserPKG ");
		result.append(" 								ON [UserPKG].[userId] = [CloudOrderDetail].[userId] ");
		result.append(" 								AND [UserPKG].[packageId] = [CloudOrderDetail].[packageId]");
		result.append(" 							WHERE [CloudOrderDetail].userid = " + quoted(userID) + " ");
		result.append("								AND (orderType = '1') ");
		result.append(" 								AND NOT (CloudOrderDetail.orderType = '1' AND UserPkg.packageId IS NULL) ");
		result.append("					) AS CloudOrderDetail ");
		result.append("						ON [CloudBookList].[bookId] = [CloudOrderDetail].[bookId] ");
		result.append(" 				AND [CloudBookList].[userId] = [CloudOrderDetail].[userId] ");
		result.append("					LEFT JOIN BookDownloaded ");
		result.append("						ON [BookDownloaded].[bookId] = [BookDetail].[bookId] ");
		result.append(" 				AND [BookDownloaded].[userId] = [CloudOrderDetail].[userId] ");
		result.append("					WHERE [CloudBookList].[userId] = [CloudOrderDetail].[userId] ");

		if(!packageId.equals("-1")){
			if(packageId.equals("0")){
				result.append("    			AND [CloudOrderDetail].[orderType] = '0' ");
			}else{
				result.append("    			AND [CloudOrderDetail].[packageId] = "+quoted(packageId)+" ");
			}
		}
		// 过滤分类,添加ALL的判断，以“-1”表示全部分类

		if (!categoryId.equals("-1"))
		{
			if(!categoryId.equals("-1") && !categoryId.equals("150000")){
				if(!categoryId.equals("130000")){
					result.append("        			AND [BookDetail].[categoryId] = " + quoted(categoryId) + " ");
				}
			} 
		}
		
		if(categoryId.equals("150000")){
			result.append("    AND BookDetail.multiMedia = 1 AND [CustomCategories].[categoryType] = 1");
		}
		if(categoryId.equals("130000")){
			result.append("    AND BookDetail.multiMedia = 1 AND [CustomCategories].[categoryType] = 2");
		} 
		
		result.append("			) ");
		result.append("			GROUP BY  bookId ");

		result.append("	) ");
		result.append("	GROUP BY bookVersion ");

		// An outer ORDER BY is added only from Android 11 (R) on. Earlier versions get the grouped
		// rows without one.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
			String queryOrder = " ORDER BY CAST(publishTime AS INTEGER)  ";
			queryOrder = queryOrder + " DESC ";
			result.append(queryOrder);
		}

		return result.toString();
	}
	/**
	 * 根据用户ID，获取当前套餐
	 * **/
	private String getUserPackage(String userId){
		// Available packages of the user with their dates, oldest start first.
		StringBuffer result = new StringBuffer();
		result.append("SELECT packages._id, packages.packageName, packages.packageId AS packageId, ");
		result.append("startDate, endDate, available ");
		result.append("FROM UserPkg ");
		result.append("INNER JOIN Packages ");
		result.append("ON UserPkg.packageId = Packages.packageId ");
		result.append("WHERE available = '1' ");
		result.append("\tAND userId = " + quoted(userId) + " ");
		result.append("ORDER BY startDate ");
		return result.toString();
	}
	/**
	 * 根据用户ID，获取套餐
	 * **/
	private String getUserAllPackages(String userId){
		// All packages of the user regardless of availability, oldest start first.
		StringBuffer result = new StringBuffer();
		result.append("SELECT packages._id, packages.packageName, packages.packageId AS packageId, ");
		result.append("startDate, endDate, available ");
		result.append("FROM UserPkg ");
		result.append("INNER JOIN Packages ");
		result.append("ON UserPkg.packageId = Packages.packageId ");
		result.append("WHERE userId = " + quoted(userId) + " ");
		result.append("ORDER BY startDate ");
		return result.toString();
	}
	
	private String getUserPackageHistory(String userId){
		// Returns packageId, type and isNewRentPkg for every package row of the user.
		StringBuffer result = new StringBuffer();
		result.append("SELECT packageId, type, isNewRentPkg FROM UserPkg ");
		result.append("WHERE userId = " + quoted(userId) + " ");
		return result.toString();
	}
	
	private String getBookshelfUserPackage(String userId, String customCategoryId, boolean descript){
		// One row per package of the user, with its display fields from Packages.
		StringBuffer result = new StringBuffer();
		result.append("SELECT Packages._id, Packages.packageName, Packages.packageId, UserPkg.showSubCategory, ");
		result.append("UserPkg.type, UserPkg.isNewRentPkg, Packages.planId, Packages.planName, ");
		result.append("Packages.backgroundPhone, Packages.backgroundPad, Packages.mainTitle, ");
		result.append("Packages.subTitle FROM UserPkg ");
		result.append("\tINNER JOIN Packages ON UserPkg.packageId = Packages.packageId ");
		result.append("WHERE UserPkg.userId = "+quoted(userId)+" ");
		result.append("GROUP BY Packages.packageId ");

		return result.toString();
	}

	private String getCustomCategoryList(String userId){	
		
		// Every custom category of the user, with custCount giving the number of the user's
		// downloaded books in it. The CASE reports 0 instead of 1 when the left join found no
		// book, because COUNT(*) would count the NULL-extended row. Highest rank comes first.
		StringBuffer result = new StringBuffer();
		result.append(" SELECT CustomCategories._id, CustomCategories.customCategoryId, name, rank, ");
		result.append(" CASE WHEN BookDownloaded._id IS NULL THEN 0 ELSE COUNT(*) END AS custCount ");
		result.append(" FROM CustomCategories ");
		result.append(" LEFT JOIN BookDownloaded ");
		result.append(" ON     CustomCategories.customCategoryId = BookDownloaded.customCategoryId ");
		result.append(" AND     CustomCategories.userId = BookDownloaded.userId ");
		result.append(" WHERE  ");
		result.append("   CustomCategories.userId = "+quoted(userId)+" ");
		result.append(" GROUP BY CustomCategories.customCategoryId ");
		result.append(" ORDER BY CustomCategories.rank DESC ");
		return result.toString();
	}
	
	private String getTrackBooksCountCmd(String userID, boolean desc, String categoryId, String packageId) {
		// Sums seriesNumber over the four-argument getTrackBookCmd. The desc argument reaches that
		// method's hasId1000 parameter.
		StringBuffer result = new StringBuffer();
		String itemSQL = getTrackBookCmd(userID, desc, categoryId, packageId);
		result.append(" SELECT SUM(seriesNumber) AS totalCount " + newline);
		result.append(" FROM " + newline);
		result.append(" ( " + itemSQL + " ) " + newline);
		
		return result.toString();
	}
	
	/**
	 * 根据BookID,以及当前page获取当前的chapter以及该chapter的名字
	 * **/
	private String getChapterIdByPageCmd(String bookId, int page) {
		// Returns the chapter number and name for one page of a book. The page is embedded as a
		// quoted number, for example '12'.
		StringBuffer result = new StringBuffer();
		String filter;

		filter = " WHERE ChapterDetail.bookId = " + quoted(bookId)
				+ " AND ItemDetail.pageNo = '" + page + "' " + newline;

		result.append(" SELECT ChapterDetail.chapter, ChapterDetail.name" + newline);
		result.append(" FROM ChapterDetail " + newline);
		result.append(" INNER JOIN ItemDetail" + newline);			
		result.append(" ON ChapterDetail.chapterId = ItemDetail.chapterId" + newline);
		result.append(filter);
		return result.toString();
	}
	

	
	/**
	 * 获取本地导入书籍内容列表
	 * 
	 * @param condition
	 * 			为"true"时获取书籍总数，否则获取图书列表
	 * */
	private String getLocalImportContent(String userID, String categoryId, String bookFormat, 
			String packageId, String sortType, String condition) {
		// Downloaded books with type 2 orders, joined to Categories for their names. condition
		// "true" wraps the list in a count. The filters mirror getLocalDownloadedContent.
		// categoryId must not be null, because it is compared with 150000 and 130000 afterwards.
		boolean ALLCategory = false; 			//图书分类为全部
		boolean ALLPackage = false;				//套餐为全部
		
		StringBuilder result = new StringBuilder();
		ALLCategory 	= (categoryId == null || categoryId.equals("") || categoryId.equals("-1"));
		ALLPackage 		= (packageId == null || packageId.equals("") || packageId.equals("-1"));
		
		if(condition.equals("true")){
			result.append("SELECT COUNT(*) AS count FROM( ");
		}
		
		String preferTable = "";

		preferTable = " BookDownloaded ";
		// 查询Book内容信息
		result.append("SELECT Categories.categoryId AS categoryId, Categories.categoryName AS categoryName, packageId, CloudBookList._id AS _id, ");
		result.append(" 1  AS seriesNumber, isbnid AS ISBNId, CloudBookList.bookid AS bookId, bookName AS bookName, bookAuthor, BookCoverHugeURL, ");
		result.append(" bookCoverLargeURL, bookCoverURL, bookdetail.format AS format, rate, BookDownloaded.downloadProgress AS downloadProgress, BookDownloaded.isDownloaded AS isDownloaded, BookDownloaded.lastReadTime AS lastReadTime,  BookDownloaded.downloadType AS downloadType, BookDownloaded.accumulationRate AS accumulationRate, ");
		result.append(" bookdetail.multiMedia ");
		result.append("    FROM "+preferTable+" ");
		result.append("    INNER JOIN BookDetail ");
		result.append("    ON [BookDownloaded].[bookId] = [BookDetail].[bookId] ");
        result.append("    INNER JOIN CloudBookList ");
        result.append("    ON [CloudBookList].[bookId] = [BookDownloaded].[bookId] ");
        result.append("    AND [CloudBookList].[userId] = [BookDownloaded].[userId] ");
		result.append("    INNER JOIN( ");
		result.append("        	SELECT CloudOrderDetail.packageId, bookid, userid, CAST(publishTime AS INTEGER) AS publishtime, orderType FROM CloudOrderDetail ");
		result.append("   		WHERE userid = "+quoted(userID)+" AND ordertype = '2' ");
		result.append("		) AS CloudOrderDetail ON [BookDownloaded].[bookid] = [CloudOrderDetail].[bookid] ");
		result.append("    AND [CloudOrderDetail].[userId] = [BookDownloaded].[userId] ");
		result.append("    INNER JOIN Categories ON [Categories].[categoryId] = [BookDetail].[categoryId] ");
		result.append("WHERE [BookDownloaded].[userId] = "+quoted(userID)+" AND [BookDownloaded].[isDownloaded] = 1 ");
		
		if(!ALLCategory){
			if(!categoryId.equals("-1") && !categoryId.equals("150000")){
				if(!categoryId.equals("130000")){
					result.append(" AND [BookDownloaded].[categoryId] = "+quoted(categoryId)+" ");
				}
			}
		}
		if(categoryId.equals("150000")){
			result.append("    AND BookDetail.multiMedia = 1 AND [Categories].[categoryType] = 1");
		}
		if(categoryId.equals("130000")){
			result.append("    AND BookDetail.multiMedia = 1 AND [Categories].[categoryType] = 2");
		}
		
		if(!ALLPackage){
			if (packageId.equals("0")) {
				result.append(" AND [CloudOrderDetail].[ordertype] = " + quoted(packageId) + " ");
			} else {
				result.append(" AND [CloudOrderDetail].[packageId] = " + quoted(packageId)
								+ " ");
			}
		}
		
		// Any sort other than download time hides books with an empty lastReadTime.
		if(!sortType.endsWith("0")){
			result.append(" AND [BookDownloaded].[lastReadTime] <> '' ");
		}
		
		if(!bookFormat.equals("-1")){
			result.append("    AND [BookDetail].[format] = "+quoted(bookFormat)+" ");
		}
		result.append(" GROUP BY CloudBookList.bookid ");
		if(sortType.endsWith("0")){
			result.append("ORDER BY [BookDownloaded].[downloadTime] DESC ");
		}else{
			result.append("ORDER BY [BookDownloaded].[lastReadTime] DESC ");
		}
		result.append(" ,[CloudOrderDetail].[bookId] DESC ");
		if(condition.equals("true")){
			result.append(" ) ");
		}
		
		
		
		return result.toString();
	}
	
	//更新章节百分比 UpdateBookDrawLinePercentInChapter
	private String UpdateBookDrawLinePercentInChapter() {
		// Rewrites percentInChapter for every line with a usable percent, treating the chapters as
		// equal slices of the book: chapterMax × (percent/100 − (chapter−1)/chapterMax) × 100.
		// Example: 10 chapters, chapter 3 and percent 25 give 10 × (0.25 − 0.2) × 100 = 50. Values
		// below 0.000001 before scaling become 0, and a book with no ChapterDetail rows gets NULL.
		StringBuilder subQuery = new StringBuilder();
		subQuery.append(" SELECT \t");
		subQuery.append(" CASE WHEN ( chapterMax * ((CAST(percent AS DOUBLE) /100) - ((CAST(chapter AS DOUBLE)-1)/chapterMax)) ) < 0.000001 ");
		subQuery.append(" \t\t\tTHEN 0 ");
		subQuery.append(" \t\t\tELSE ( chapterMax * ((CAST(percent AS DOUBLE) /100) - ((CAST(chapter AS DOUBLE)-1)/chapterMax)) ) * 100 ");
		subQuery.append(" \t\t\tEND AS percentInChapter ");
		subQuery.append(" \t\tFROM  ");
		subQuery.append(" \t\t\tBookDrawLine AS DrawLine ");
		subQuery.append(" \t\tINNER JOIN ( ");
		subQuery.append(" \t\t\tSELECT bookId, MAX(chapter) AS chapterMax FROM ");
		subQuery.append(" \t\t\t\tChapterDetail ");
		subQuery.append(" \t\t\tGROUP BY bookId ");
		subQuery.append(" \t\t) AS ChapterDetail ON ChapterDetail.bookId = DrawLine.bookId ");
		// The match on _id ties the correlated subquery to the row being updated.
		subQuery.append(" \t\tWHERE percent IS NOT NULL AND percent > -1 AND DrawLine._id = BookDrawLine._id ");
	
		StringBuilder result = new StringBuilder();
		result.append("UPDATE  ");
		result.append(" \tBookDrawLine SET  ");
		result.append(" \tpercentInChapter = ( ");
		result.append(subQuery.toString());
		result.append(" \t) WHERE percent IS NOT NULL AND percent > -1 ");
		return result.toString();
	}
	
	//更新书签百分比 UpdateBookMarkPercentInChapter
	private String UpdateBookMarkPercentInChapter() {
		// Same formula and clamping as the line-note update, written to BookMark.percentInChapter.
		StringBuilder subQuery = new StringBuilder();
		subQuery.append(" SELECT \t");
		subQuery.append(" CASE WHEN ( chapterMax * ((CAST(percent AS DOUBLE) /100) - ((CAST(chapter AS DOUBLE)-1)/chapterMax)) ) < 0.000001 ");
		subQuery.append(" \t\t\tTHEN 0 ");
		subQuery.append(" \t\t\tELSE ( chapterMax * ((CAST(percent AS DOUBLE) /100) - ((CAST(chapter AS DOUBLE)-1)/chapterMax)) ) * 100 ");
		subQuery.append(" \t\t\tEND AS percentInChapter ");
		subQuery.append(" \t\tFROM  ");
		subQuery.append(" \t\t\tBookMark AS Mark ");
		subQuery.append(" \t\tINNER JOIN ( ");
		subQuery.append(" \t\t\tSELECT bookId, MAX(chapter) AS chapterMax FROM ");
		subQuery.append(" \t\t\t\tChapterDetail ");
		subQuery.append(" \t\t\tGROUP BY bookId ");
		subQuery.append(" \t\t) AS ChapterDetail ON ChapterDetail.bookId = Mark.bookId ");
		subQuery.append(" \t\tWHERE percent IS NOT NULL AND percent > -1 AND Mark._id = BookMark._id ");
	
		StringBuilder result = new StringBuilder();
		result.append("UPDATE  ");
		result.append(" \tBookMark SET  ");
		result.append(" \tpercentInChapter = ( ");
		result.append(subQuery.toString());
		result.append(" \t) WHERE percent IS NOT NULL AND percent > -1 ");
		return result.toString();
	}
	
	//更新BookDownloaded章节百分比 UpdateBookDownloadedRateInChapter
	private String UpdateBookDownloadedRateInChapter() {
		// Replaces BookDownloaded.rate for formats 0 and 6 with a per-chapter fraction: chapterMax
		// × (rate − (chapter−2)/chapterMax), clamped to [0, 1]. Example: 10 chapters, chapter 3
		// and rate 0.15 give 10 × (0.15 − 0.1) = 0.5, while rate 0.5 gives 4, stored as 1. The
		// alias rateInChpater is only the column label.
		StringBuilder subQuery = new StringBuilder();
		subQuery.append(" SELECT \t");
		subQuery.append(" CASE WHEN ( chapterMax * (CAST(rate AS DOUBLE) - ((CAST(chapter AS DOUBLE)-2)/chapterMax)) ) < 0.000001 ");
		subQuery.append(" \t\t\tTHEN 0 ");
		subQuery.append(" WHEN ( chapterMax * (CAST(rate AS DOUBLE) - ((CAST(chapter AS DOUBLE)-2)/chapterMax)) ) > 1.0 ");
		subQuery.append(" \t\t\tTHEN 1 ");
		subQuery.append(" \t\t\tELSE ( chapterMax * (CAST(rate AS DOUBLE) - ((CAST(chapter AS DOUBLE)-2)/chapterMax)) ) ");
		subQuery.append(" \t\t\tEND AS rateInChpater ");
		subQuery.append(" \t\tFROM  ");
		subQuery.append(" \t\t\tBookDownloaded AS Book ");
		subQuery.append(" \t\tINNER JOIN ( ");
		subQuery.append(" \t\t\tSELECT bookId, MAX(chapter) AS chapterMax FROM ");
		subQuery.append(" \t\t\t\tChapterDetail ");
		subQuery.append(" \t\t\tGROUP BY bookId ");
		subQuery.append(" \t\t) AS ChapterDetail ON ChapterDetail.bookId = Book.bookId ");
		subQuery.append(" \t\tWHERE rate IS NOT NULL AND rate > -1 AND Book._id = BookDownloaded._id ");
		subQuery.append(" \t\t\tAND (format = 0 OR format = 6 ) ");
	
		StringBuilder result = new StringBuilder();
		result.append("UPDATE  ");
		result.append(" \tBookDownloaded SET  ");
		result.append(" \trate = ( ");
		result.append(subQuery.toString());
		result.append(" \t) WHERE rate IS NOT NULL AND rate > -1 ");
		result.append(" \tAND (format = 0 OR format = 6 ) ");
		return result.toString();
	}

	/**
	 * Wraps getLocalDownloadedContent and keeps the rows of one ISBN. version, userType, pickup
	 * and status fill its categoryId, format, packageId and sortByOrder slots by position. The
	 * closing parenthesis is appended to the subquery before the opening SELECT is prefixed.
	 */
	@SuppressWarnings("unused")
	private String getLocalDownloadedSeriesContent(String userId,
			String version, String userType, String pickup, String status,
			String isbnId) {
		String subQuery = getLocalDownloadedContent(userId, version, userType,
				pickup, status, "false", "false", "false");

		subQuery += ") WHERE ISBNId = " + sqlLiteral(isbnId);
		String query = "SELECT * FROM ( " + subQuery;

		return query;
	}

	private String getRecommendBookByMultipleBook(String userId, String bookId) {
		// Recommendations for every book sharing the given book's bookVersion, so the book's other
		// formats contribute their recommendations too.
		StringBuffer sb = new StringBuffer();
		sb.append("SELECT BookDetail.[bookId] AS bookId, BookDetail.[bookVersion], RecommendBook.* ")
				.append("FROM BookDetail ")
				.append("INNER JOIN ( ")
				.append("\tSELECT bookVersion FROM BookDetail ")
				.append("\tWHERE bookId = " + sqlLiteral(bookId) + " ")
				.append(") AS version ")
				.append("ON version.bookVersion = BookDetail.bookVersion ")
				.append("INNER JOIN RecommendBook ON ")
				.append("RecommendBook.bookId = BookDetail.bookId ")
				.append("AND RecommendBook.userId = " + sqlLiteral(userId) + " ");
		return sb.toString();
	}

	private String getPkgCategory(String userId, String packageId) {

		// Custom categories of the user. Package "0" lists categories of categorySourceType '2';
		// any other package lists those of source type '1' for that package. Results are ordered
		// by rank.
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder
				.append("SELECT customCategoryId, name FROM CustomCategories WHERE ");
		if ("0".equals(packageId)) {
			stringBuilder.append("userId = " + sqlLiteral(userId) + " AND ");
			stringBuilder.append("categorySourceType = '2'");
		} else {
			stringBuilder.append("userId = " + sqlLiteral(userId) + " AND ");
			stringBuilder.append("categorySourceType = '1' AND ");
			stringBuilder.append("packageId = " + sqlLiteral(packageId));
		}
		stringBuilder.append(" GROUP BY customCategoryId");
		stringBuilder.append(" ORDER BY rank,customCategoryId");
		return stringBuilder.toString();
	}

	private String getPreference(String name) {
		// Preference rows by name, for any user.
		String whereClause = " WHERE name = " + sqlLiteral(name);
		String sql = "SELECT * FROM Preference" + whereClause;
		return sql;
	}
	private String getPreferenceByUser(String name, String userId) {
		// Preference rows by name for one user.
		String whereClause = " WHERE name = " + sqlLiteral(name);
		String whereClause2 = " AND userId = " + sqlLiteral(userId);
		String sql = "SELECT * FROM Preference" + whereClause + whereClause2;
		return sql;
	}

	/**
	 * Updates Preference by name, and by userId as well when userId is non-empty. It returns -1
	 * for null values or a missing name, which makes serverInsertOrUpdate insert the row anyway.
	 */
	private int updatePreference(SQLiteDatabase db, ContentValues values) {

		if (values == null) {
			return -1;
		}
		int foundCount = -1;

		String name = values.getAsString("name");
		String userId = values.getAsString("userId");

		if (name == null || "".equals(name)) {
			return foundCount;
		}
		
		String[] whereArgs;
		String title;
		if (userId == null || "".equals(userId)) {
			whereArgs = new String[] { name };
			title = "name = ?";
		} else {
			whereArgs = new String[] { name, userId };
			title = "name = ? AND userId = ?";
		}

		foundCount = db.update("Preference", values, title, whereArgs);

		return foundCount;
	}
	
	private String getBookIdsFromNewSubscription(String userId) {
		// Subscribed bookIds for which the BookDetail lookup or the user's CloudOrderDetail lookup
		// finds nothing. Each LIMIT 1 scalar subquery is NULL when it finds no row, which ISNULL
		// tests. The conditions combine with AND and OR as written, and AND binds first.
		String whereClause = " WHERE userId = " + sqlLiteral(userId);
		
		String subBookSelect = "\tSELECT b." + BookDetailTable._id;
		String subCloudClause = "\tSELECT c." + CloudOrderDetailTable._id;
		String subWhereClause2 = "\tWHERE c.userId = " + sqlLiteral(userId);
		
		String sql 
			= "SELECT s.bookId " 
			+ "FROM Subscription s" 
			+ whereClause + " AND (" 
			+ subBookSelect + "\tFROM BookDetail b"
			+ "\tWHERE b.bookId = s.bookId"
			+ "\tLIMIT 1) ISNULL OR (" + subCloudClause 
			+ "\tFROM CloudOrderDetail c"
			+ subWhereClause2 + "\t\tAND c.bookId = s.bookId"
			+ "\tLIMIT 1) ISNULL";					
		
		return sql;		
	}
	private String getBookCategorys(String userId, String bookId,
			String packageId, boolean subCategory) {
		// subCategory picks the column used to join BookDetail to the user's categories and to
		// sort. MagazineVideoName and BookVideoName hold the name of category 150000 or 130000 for
		// multimedia books of categoryType 1 or 2, and -1 otherwise. Package "0" matches
		// categorySourceType '2' categories instead of a packageId.
		StringBuilder sb = new StringBuilder();
		String category = "";
		if (subCategory) {
			category = "subCategoryId";
		} else {
			category = "categoryId";
		}

		sb.append("SELECT detail." + category + ", cat.name ");
		sb.append("\t\t, detail.multiMedia");
		sb.append(", cat.categoryType");
		sb.append(", cat.customCategoryId ");
		sb.append("\t\t, CASE WHEN (");
		sb.append("\t\t\t\tdetail.multiMedia = 1 AND ");
		sb.append("\t\t\t\tcat.categoryType = 1 ");
		sb.append("\t\t)");
		sb.append("\t\t\tTHEN ");
		sb.append("\t\t\t\t(");
		sb.append("\t\t\t\t\tSELECT name ");
		sb.append("\t\t\t\t\tFROM CustomCategories ");
		sb.append("\t\t\t\t\tWHERE customCategoryId = '150000'");
		sb.append("\t\t\t\t\t\tAND userId = " + sqlLiteral(userId));

		if ("0".equals(packageId)) {
			sb.append("\t\t\t\t\tAND categorySourceType = '2'");
		} else {
			sb.append("\t\t\t\t\tAND packageId = " + sqlLiteral(packageId));
		}

		sb.append("\t\t\t\t\tLIMIT 1");
		sb.append("\t\t\t\t)");

		sb.append("\t\t\tELSE -1 ");
		sb.append("\t\tEND AS MagazineVideoName ");

		sb.append("\t\t, CASE WHEN (");
		sb.append("\t\t\t\tdetail.multiMedia = 1 AND ");
		sb.append("\t\t\t\tcat.categoryType = 2 ");
		sb.append("\t\t)");
		sb.append("\t\t\tTHEN ");
		sb.append("\t\t\t\t(");
		sb.append("\t\t\t\t\tSELECT name ");
		sb.append("\t\t\t\t\tFROM CustomCategories ");
		sb.append("\t\t\t\t\tWHERE customCategoryId = '130000'");
		sb.append("\t\t\t\t\t\tAND userId = " + sqlLiteral(userId));

		if ("0".equals(packageId)) {
			sb.append("\t\t\t\t\tAND categorySourceType = '2'");
		} else {
			sb.append("\t\t\t\t\tAND packageId = " + sqlLiteral(packageId));
		}

		sb.append("\t\t\t\t\tLIMIT 1");
		sb.append("\t\t\t\t)");

		sb.append("\t\t\tELSE -1 ");
		
		sb.append("\t\tEND AS BookVideoName ");
		sb.append(" FROM BookDetail detail ");
		sb.append("\tINNER JOIN CustomCategories cat ");
		sb.append("\tON detail." + category + " = cat.customCategoryId");
		sb.append("\t\tAND cat.userId = " + sqlLiteral(userId));

		if ("0".equals(packageId)) {
			sb.append("\tAND cat.categorySourceType = '2'");
		} else {
			sb.append("\tAND cat.packageId = " + sqlLiteral(packageId));
		}
		sb.append(" WHERE detail.bookId = " + sqlLiteral(bookId));
		sb.append(" ORDER BY detail." + category + " ASC");
		return sb.toString();
	}
	private String getUserBoughtBookInfo(String userId) {
		// Returns the last purchase time and the new-book display days from the user's UserPkg
		// rows.
		StringBuffer sb = new StringBuffer();
		sb.append("SELECT last_time_bought_book, days_show_new_book FROM UserPkg ")
				.append("WHERE userId = " + sqlLiteral(userId) + " ");
		return sb.toString();
	}

	/**
	 * Same as quoted: the value is wrapped in quotes with inner quotes doubled, and null becomes
	 * 'null'.
	 */
	private static String sqlLiteral(String value) {
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}

}
