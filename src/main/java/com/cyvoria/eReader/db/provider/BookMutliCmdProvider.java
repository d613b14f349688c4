package com.cyvoria.eReader.db.provider;

import android.net.Uri;
import com.cyvoria.eReader.db.BaseDBProvider;
import com.cyvoria.eReader.db.HamiDatabase;

/**
 * Content provider that publishes one content URI per query or update operation. Each URI pairs a
 * path segment with a private integer code of the same name.
 */
public class BookMutliCmdProvider extends BaseDBProvider {
	/**
	 * Static, so every instance of this provider shares the same database handle.
	 */
	private static HamiDatabase mDatabase;
	/**
	 * Every public URI below is built from this authority. A client can reach these URIs only if
	 * this string matches the authority the provider is registered under in the manifest. Changing
	 * it changes every URI this class exposes.
	 */
	private final static String AUTHORITY = "com.weldevan.eReader.db.provider.BookMutliCmdProvider";

    /**
     * These operation codes are not in numeric order; for example, 33 is placed next to 2.
     * Grouping follows the feature, not the value. Before adding a code, check the new value
     * against every constant in this class, not just the last one.
     */
    private static final int GetSearchBookByPinyin = 1;

    /**
     * This code is 33, but it sits with the other per-user document queries.
     */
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
     * Kept only so existing callers still compile. Its URI counterpart is deprecated as well.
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

    private static final int GetRecommendBookCount = 44;
    private static final int GetRecommendArticleCount = 45;

    private static final int GetCloudContentCount = 43;

    private static final int GetBookLimitCanReadListByChapter = 35;
    private static final int GetBookLimitCanReadListByPage = 36;
    private static final int GetBookMaskNotReadListByChapter = 37;
    private static final int GetBookAllItemInfoByMask = 38;
    private static final int GetChapterAllItemInfoByMask = 39;
    private static final int GetLocalDownloadedContent = 41;
    /**
     * This value is out of sequence: 80 is placed next to 41 so it stays beside the non-series
     * variant it pairs with.
     */
    private static final int GetLocalDownloadedSeriesContent = 80;
    private static final int GetCustomCategoryContent = 42;
    private static final int GetCustomCategoryList = 46;
    private static final int GetBookDownloadedAllItem = 47;
    private static final int GetBookDownloadedCount = 48;
    private static final int GetTrackBooksCount = 49;
    private static final int GetReaderScaleRatio = 50;
    /**
     * This is an update operation among the get codes, as are the codes named Update and Update_
     * below.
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
     * Bulk insert operations, unlike the rest, which are queries or single updates.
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
    private static final int UpdatePreference = 85;
    private static final int GetPreferenceByUser = 86;

    private static final int GetBookIdsFromNewSubscription = 87;
    private static final int GetBannerArticles = 88;
    private static final int GetBannerArticleRelatedInfo = 89;
    /**
     * This code is for clearing data, not reading it. Callers using its URI should expect rows to
     * be removed.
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
    /**
     * Value 100, placed after 99, although its URI is declared next to the other cloud content
     * URIs.
     */
    private static final int GetCloudExContentLimited = 100;
    private static final int CommonModule = 101;

    private static final int GetDownloadHistoryCategories = 102;
    private static final int GetDownloadHistoryContent = 103;

    public static final Uri URI_GetSearchBookByPinyin = Uri.parse("content://" + AUTHORITY + "/GetSearchBookByPinyin");

    public static final Uri URI_GetMyDocDataByUser = Uri.parse("content://" + AUTHORITY + "/GetMyDocDataByUser");
    public static final Uri URI_GetMyDocDrawLineByUser = Uri.parse("content://" + AUTHORITY + "/GetMyDocDrawLineByUser");
    public static final Uri URI_GetMyDocPaintByUser = Uri.parse("content://" + AUTHORITY + "/GetMyDocPaintByUser");
    public static final Uri URI_GetMyDocCutByUser = Uri.parse("content://" + AUTHORITY + "/GetMyDocCutByUser");

    /**
     * The field name says "FilterCategories", but the path segment is "GetCloudCategory". Keep the
     * segment unchanged when renaming the field, or callers will send a different path.
     */
    public static final Uri URI_GetCloudFilterCategories = Uri.parse("content://" + AUTHORITY + "/GetCloudCategory");
    public static final Uri URI_GetCloudContent = Uri.parse("content://" + AUTHORITY + "/GetCloudContent");
    /**
     * Three cloud content variants share the "GetCloudExContent" prefix (plain, Limited, All).
     * Each one has its own path and code.
     */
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


    /**
     * Deprecated together with its integer code above.
     */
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
     * The field name adds "Filter", but the path is "GetBookshelfUserPackage".
     */
    public static final Uri URI_GetBookshelfUserFilterPackage = Uri.parse("content://" + AUTHORITY + "/GetBookshelfUserPackage");
    /**
     * The field names add "Filter", but the paths are "GetDownloadCategories" and
     * "GetDownloadPackage".
     */
    public static final Uri URI_GetDownloadFilterCategories = Uri.parse("content://" + AUTHORITY + "/GetDownloadCategories");
    public static final Uri URI_GetDownloadFilterPackage = Uri.parse("content://" + AUTHORITY + "/GetDownloadPackage");

    /**
     * The field name says "SubFilterCategories", but the path is "GetSubCategories".
     */
    public static final Uri URI_GetSubFilterCategories = Uri.parse("content://" + AUTHORITY + "/GetSubCategories");
    public static final Uri URI_GetCustomFilterCategories = Uri.parse("content://" + AUTHORITY + "/GetCustomFilterCategories");
    public static final Uri URI_GetCustomFilterPackage = Uri.parse("content://" + AUTHORITY + "/GetCustomFilterPackage");
    public static final Uri URI_GetUserPackageHistory = Uri.parse("content://" + AUTHORITY + "/GetUserPackageHistory");

    /**
     * The two bulk-insert URIs carry inserted rows rather than query arguments.
     */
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
    /**
     * These Update_ URIs keep the underscore form of their codes. The path must be spelled exactly
     * this way.
     */
    public static final Uri URI_Update_BookMark_Percent_In_Chapter = Uri.parse("content://" + AUTHORITY + "/Update_BookMark_Percent_In_Chapter");
    public static final Uri URI_Update_BookDrawLine_Percent_In_Chapter = Uri.parse("content://" + AUTHORITY + "/Update_BookDrawLine_Percent_In_Chapter");

    /**
     * Both cloud count URIs below end in "FromCloud", but each has its own distinct path segment.
     */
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
    /**
     * Despite the "Url" suffix on this field and the next, these are content URIs of this
     * provider, and their paths have no "Url" suffix.
     */
    public static final Uri URI_ClearDBForPreloadBookListUrl = Uri.parse("content://" + AUTHORITY + "/ClearDBForPreloadBookListUrl");
    /**
     * The field name ends in "Url", but the path is "GetBookCategorys", with that spelling.
     */
    public static final Uri URI_GetBookCategorysUrl = Uri.parse("content://" + AUTHORITY + "/GetBookCategorys");
    public static final Uri URI_GetBookArticles = Uri.parse("content://" + AUTHORITY + "/GetBookArticles");
    public static final Uri URI_GetBoughtBookInfo = Uri.parse("content://" + AUTHORITY + "/GetBoughtBookInfo");
    public static final Uri URI_GetCloudExContentAll = Uri.parse("content://" + AUTHORITY + "/GetCloudExContentAll");
    public static final Uri URI_GetPopular = Uri.parse("content://" + AUTHORITY + "/GetPopular");
    /**
     * These module-style URIs (NewRelease, OMIAModule, ReadUsual, UserAllPackages, CommonModule)
     * have no "Get" prefix in their paths.
     */
    public static final Uri URI_NewRelease = Uri.parse("content://" + AUTHORITY + "/NewRelease");
    public static final Uri URI_OMIAModule = Uri.parse("content://" + AUTHORITY + "/OMIAModule");
    public static final Uri URI_ReadUsual = Uri.parse("content://" + AUTHORITY + "/ReadUsual");
    public static final Uri URI_UserAllPackages = Uri.parse("content://" + AUTHORITY + "/UserAllPackages");
    public static final Uri URI_CommonModule = Uri.parse("content://" + AUTHORITY + "/CommonModule");

}
