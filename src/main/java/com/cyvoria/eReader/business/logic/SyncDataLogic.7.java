package com.cyvoria.eReader.business.logic;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import com.cyvoria.eReader.db.book.data.SeriesCount;
import com.cyvoria.eReader.db.provider.BookDBProvider;
import com.cyvoria.eReader.db.provider.BookMutliCmdProvider;
import com.cyvoria.eReader.db.provider.CloudUpdateProvider;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.communication.RequestType;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.request.feed.GetSingleBookRequestV5;
import com.cyvoria.eReader.request.pis.DeleteArticlesInteractionRequest;
import com.cyvoria.eReader.request.pis.PostArticlesInteractionRequest;
import com.cyvoria.eReader.server.data.ServerArticleInteractionList;
import com.cyvoria.eReader.server.data.ServerBook;
import com.cyvoria.eReader.server.data.ServerPkgCategory;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import zk.android.networking.Request;

/**
 * 同步数据逻辑
 */
public class SyncDataLogic {

    private static final String LOGTAG;

    private Context cxt;

    // ////////////////////////////////////////////////////////////////////////////////
    // 值精选
    /** 单篇精选文章http请求*/
    public void syncSelectionSingleArticle(String articleId) {
        String userId = SystemManager.getInstance().getCurrentUser();
        // The session id goes first and the device parameter last. The same layout is used by the
        // recommend request below.
        Object[] params = new Object[]{
                UserPreferencesManager.getInstance().getSessionId(),//session id
                articleId,   //文章id
                userId,   //user id
                SyncDataLogic.getInstance().getLoginDeviceParam()   //设置请求参数
        };
        HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_SELECTION_SINGLE_ARTICLE, params);
    }

    /** 单篇精选文章推荐http请求*/
    public void syncSelectionSingleArticleRecommend(String articleId) {
        String userId = SystemManager.getInstance().getCurrentUser();
        Object[] params = new Object[]{
                UserPreferencesManager.getInstance().getSessionId(),//session id
                articleId,   //文章id
                userId,   //user id
                SyncDataLogic.getInstance().getLoginDeviceParam()   //设置请求参数
        };
        HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_SELECTION_SINGLE_ARTICLE_RECOMMEND, params);
    }

    /**
     * 同步值精选最新列车 时间倒叙.
     */
    public void syncSelectionLastest(String category, String timeKey) {
        // User id comes before session id here, unlike most requests in this class, so the order
        // must match GET_SELECTION_LASTEST.
        Object[] params = new Object[]{
                SystemManager.getInstance().getCurrentUser(),  //user id
                UserPreferencesManager.getInstance().getSessionId(),//session id
                category,
                timeKey
        };
        HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_SELECTION_LASTEST, params);
    }

    /**获取用户推荐精选文章的类型*/
    public long syncSelectionRecommendArticleTypes() {
        Object[] params = new Object[]{
                UserPreferencesManager.getInstance().getSessionId(),//session id
        };

        // The id of the queued task is returned so the caller can match the response.
        return HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_RECOMMEND_ARTICLE_TYPE, params);
    }

    public void sendVisitWebSite(String url) {
        HamiBookTaskLogic.getInstance().addRequestTask(RequestType.SEND_VISIT_WEB_SITE, url);
    }

    public void syncWebArticles(String timeKey) {
        // System type 0 is the default for web article lists.
        syncWebArticles(0, timeKey);
    }

    /**get rss article list.*/
    public void syncWebArticles(int systemType, String timeKey) {
        Object[] params = new Object[]{
                UserPreferencesManager.getInstance().getSessionId(),//session id
                SystemManager.getInstance().getCurrentUser(),//user id
                systemType,//system type
                timeKey
        };
        HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_WEB_ARTICLE, params);
    }

    /**get web article interaction.
     * @param source
     * @param articleId
     * @param pageNo
     * @param pageSize*/
    public void syncArticleInterAction(String source, String articleId, int pageNo, int pageSize) {
        Object[] params = new Object[]{
                SystemManager.getInstance().getCurrentUser(),//user id
                source,//source
                articleId,//article id
                "" + pageNo,//pageNo
                "" + pageSize
        };
        HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_WEB_ARTICLE_INTERACTION, params);
    }

    public void syncWebArticleTypes() {
        HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_WEB_ARTICLE_TYPES);
    }

    /**get web article interaction.
     * @param articleId*/
    public void getWebArticleInteraction(String articleId) {
        // Page number and size are sent as 0. They are passed as strings.
        syncArticleInterAction("rss", articleId, 0, 0);
    }

    /**get vip article interaction.
     * @param articleId*/
    public void getVipArticleInteraction(String articleId) {
        syncArticleInterAction("vip", articleId, 0, 0);
    }

    /**post article interaction.
     * @param source
     * @param articleId
     * @param interaction*/
    public void postArticleInterAction(String source, String articleId, String interaction) {
        // The same parameter order is used for posting and deleting an interaction. source is
        // "rss" or "vip", and interaction is "like", "later" or "read".
        Object[] params = new Object[]{
                SystemManager.getInstance().getCurrentUser(),//user id
                source,//article source
                articleId,//articleId id
                interaction
        };
        HamiBookTaskLogic.getInstance().addRequestTask(RequestType.POST_WEB_ARTICLE_INTERACTION, params);
    }

    /**like web article.
     * @param articleId*/
    public void likeWebArticle(String articleId) {
        postArticleInterAction("rss", articleId, "like");
    }

    /**mark web article as read later.
     * @param articleId*/
    public void laterWebArticle(String articleId) {
        postArticleInterAction("rss", articleId, "later");
    }

    /**mark web article as read.
     * @param articleId*/
    public void readedWebArticle(String articleId) {
        postArticleInterAction("rss", articleId, "read");
    }

    /**like vip article.
     * @param articleId*/
    public void likeVipArticle(String articleId) {
        postArticleInterAction("vip", articleId, "like");
    }

    /**mark vip article as read later.
     * @param articleId*/
    public void laterVipArticle(String articleId) {
        postArticleInterAction("vip", articleId, "later");
    }

    /**mark vip article as read.
     * @param articleId*/
    public void readedVipArticle(String articleId) {
        postArticleInterAction("vip", articleId, "read");
    }

    /**delete article interaction.
     * @param source
     * @param articleId
     * @param interaction*/
    public void deleteArticleInterAction(String source, String articleId, String interaction) {
        // Delete wrappers exist only for "like" and "later". No unread call is offered.
        Object[] params = new Object[]{
                SystemManager.getInstance().getCurrentUser(),//user id
                source,//article source
                articleId,//article id
                interaction
        };
        HamiBookTaskLogic.getInstance().addRequestTask(RequestType.DELETE_WEB_ARTICLE_INTERACTION, params);
    }

    /**unlike web article.
     * @param articleId*/
    public void unLikeWebArticle(String articleId) {
        deleteArticleInterAction("rss", articleId, "like");
    }

    /**remove web article from read later.
     * @param articleId*/
    public void unLaterWebArticle(String articleId) {
        deleteArticleInterAction("rss", articleId, "later");
    }

    /**unlike vip article.
     * @param articleId*/
    public void unLikeVipArticle(String articleId) {
        deleteArticleInterAction("vip", articleId, "like");
    }

    /**remove vip article from read later.
     * @param articleId*/
    public void unLaterVipArticle(String articleId) {
        deleteArticleInterAction("vip", articleId, "later");
    }

    /**get rss article content.*/
    public void syncWebArticleContent(String articleId) {
        Object[] params = new Object[]{
                UserPreferencesManager.getInstance().getSessionId(),//session id
                SystemManager.getInstance().getCurrentUser(),//user id
                articleId,//article id
        };
        HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_WEB_ARTICLE_CONTENT, params);
    }

    public void syncSendErrorBackToServer(String userId, String deviceType, String laguage, int verCode, String errorInfo) {
        // The arguments are passed in the order userId, deviceType, language, version code, error
        // info.
        HamiBookTaskLogic.getInstance().addRequestTask(RequestType.SEND_ERROR_BACK_TO_SERVER, userId, deviceType, laguage, verCode, errorInfo);
    }

    /**uncollect article.
     * @param ids1
     * @param ids2*/
    public void unCollectArticles(String ids1, String ids2) {
        Object[] params = new Object[]{
                SystemManager.getInstance().getCurrentUser(),//user id
                ids1,//ids1
                ids2,//ids2
        };
        HamiBookTaskLogic.getInstance().addRequestTask(RequestType.UNCOLLECT_ARTICLES, params);
    }

    /**
     * parse response
     * @param bookList
     * @param source
     * @param articleId
     */
    public void parseArticleInterAction(ServerArticleInteractionList bookList, String source, String articleId) {
        insertArticleInterAction(bookList, source, articleId);
    }

    /**
     * ids1 entries are recorded with type 1 and ids2 entries with type 2, in that order, so the
     * two lists stay index-aligned. Empty input and empty pieces such as the one in "a,,b" are
     * skipped. A null ids1 or ids2 would throw on split.
     */
    public void parseDeleteCollectArticles(String userId, String ids1, String ids2, boolean isError) {
        ArrayList<String> articleIds = new ArrayList<String>();
        ArrayList<Integer> articleTypes = new ArrayList<Integer>();
        if (!"".equals(ids1)) {
            String[] strs = ids1.split(",");
            for (int i = 0; i < strs.length; i++) {
                String articleId = strs[i];
                if (!"".equals(articleId)) {
                    articleIds.add(articleId);
                    articleTypes.add(1);
                }
            }
        }

        if (!"".equals(ids2)) {
            String[] strs = ids2.split(",");
            for (int i = 0; i < strs.length; i++) {
                String articleId = strs[i];
                if (!"".equals(articleId)) {
                    articleIds.add(articleId);
                    articleTypes.add(2);
                }
            }
        }

        // The same id lists go to the success handler or the error handler depending on isError.
        if (!isError) {
            CollectArticleLogic.getInstance().deleteCollerctArticleFileForResponse(userId, articleIds, articleTypes);
        } else {
            CollectArticleLogic.getInstance().deleteCollerctArticleFileErrorForResponse(userId, articleIds, articleTypes);
        }
    }

    /**
     * parse response
     * @param bookList
     * @param userId
     */
    public void parseArticleInterActionCount(ServerArticleInteractionList.ServerArticleInteractionCount bookList,
                                             String userId, String articleId, String source, String interaction, Object request) {
        insertArticleInterActionCount(bookList, userId, articleId, source, interaction, request);
    }

    private void insertArticleInterAction(ServerArticleInteractionList bookList, String source, String articleId) {
        if (bookList != null) {
            bookList.getList();
        }
    }

    /**
     * Any source other than "vip" or "rss" is ignored, as is a null count object.
     */
    private void insertArticleInterActionCount(ServerArticleInteractionList.ServerArticleInteractionCount bookInteraction, String userId, String articleId, String source, String interaction, Object request) {
        if (bookInteraction != null) {
            // The count columns are always updated for a known source. The per-user flag depends
            // on the interaction and on the request class: a post sets the flag, and a delete
            // clears only "like". For "read" and "later", a delete request changes only the
            // counts.
            if ("vip".equals(source)) {
                BookDBManager.getInst().updateVIPArticlesCountState(userId, articleId, bookInteraction.likeCount, bookInteraction.readCount, bookInteraction.laterCount);
                if ("read".equals(interaction)) {
                    if (request instanceof PostArticlesInteractionRequest) {
                        BookDBManager.getInst().updateVIPArticleReadState(userId, articleId);
                    }
                } else if ("like".equals(interaction)) {
                    if (request instanceof PostArticlesInteractionRequest) {
                        BookDBManager.getInst().updateVIPArticleLikeState(userId, articleId);
                    } else if (request instanceof DeleteArticlesInteractionRequest) {
                        BookDBManager.getInst().removeVIPArticleLikeState(userId, articleId);
                    }
                } else if ("later".equals(interaction)) {
                    if (request instanceof PostArticlesInteractionRequest) {
                        BookDBManager.getInst().updateVIPArticleCollectState(userId, articleId);
                    }
                }
            } else if ("rss".equals(source)) {
                BookDBManager.getInst().updateWebArticlesCountState(userId, articleId, bookInteraction.likeCount, bookInteraction.readCount, bookInteraction.laterCount);
                if ("read".equals(interaction)) {
                    if (request instanceof PostArticlesInteractionRequest) {
                        BookDBManager.getInst().updateWebArticleReadState(userId, articleId);
                    }
                } else if ("like".equals(interaction)) {
                    if (request instanceof PostArticlesInteractionRequest) {
                        BookDBManager.getInst().updateWebArticleLikeState(userId, articleId);
                    } else if (request instanceof DeleteArticlesInteractionRequest) {
                        BookDBManager.getInst().removeWebArticleLikeState(userId, articleId);
                    }
                } else if ("later".equals(interaction)) {
                    if (request instanceof PostArticlesInteractionRequest) {
                        BookDBManager.getInst().updateWebArticleCollectState(userId, articleId);
                    }
                }
            }
        }
    }

    public void getUserRentHistory(String bookId) {

        Object[] params = new Object[]{
                UserPreferencesManager.getInstance().getSessionId(),//session id
                SystemManager.getInstance().getCurrentUser(),//sync user
                bookId
        };
        HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_USER_RENT_HISTOY, params);
    }

    /**
     * This returns the queued task id, which the caller uses to match the one-time-password
     * response.
     */
    public long sessionKey2OTP() {
        Object[] params = new Object[]{
                UserPreferencesManager.getInstance().getSessionId(),//session id
        };
        return HamiBookTaskLogic.getInstance().addRequestTask(RequestType.SESSION_KEY_2_OTP, params);
    }

    public long OTP2sessionKey(String otp) {
        // The device type is "gpad" on tablets and "gphone" otherwise. Spaces in the brand, model
        // and OS version become underscores before they are sent.
        String deviceType = "gphone";
        if (SystemManager.getInstance().isPad()) {
            deviceType = "gpad";
        }
        Object[] params = new Object[]{
                otp,
                deviceType,
                SystemManager.getInstance().getIMEI(),
                SystemManager.getInstance().getBrand().replace(" ", "_"),
                SystemManager.getInstance().getModel().replace(" ", "_"),
                SystemManager.getInstance().getOSVersion().replace(" ", "_"),
        };
        return HamiBookTaskLogic.getInstance().addRequestTask(RequestType.OTP_2_SESSION_KEY, params);
    }

    public long pisPostUserUpgrade(String ciid) {
        Object[] params = new Object[]{
                SystemManager.getInstance().getCurrentUser(), ciid
        };
        return HamiBookTaskLogic.getInstance().addRequestTask(RequestType.PIS_POST_USER_UPGRADE, params);
    }

    public void deleteAllSeriesCount(String userId) {
        BookDBManager.getInst().deleteAllSeriesCount(userId);
    }

    /**
     * The series counts are read from the cloud table for the current user and passed on as a
     * list. A null or empty cursor still leads to a call with an empty list. The cursor is closed
     * after reading.
     */
    public void insertOrUpdateSeriesCount() {
        ArrayList<SeriesCount> seriesCountList = new ArrayList<SeriesCount>();
        String userId = SystemManager.getInstance().getCurrentUser();
        Cursor seriesCursor = BookDBManager.getInst().getSeriesCountFromCloud(userId);
        if (null != seriesCursor) {
            if (seriesCursor.moveToFirst()) {
                do {
                    SeriesCount seriesCount = new SeriesCount();
                    seriesCount.setUserId(userId);
                    // getColumnIndexOrThrow fails loudly if the cloud query lacks seriesNumber or
                    // bookVersion.
                    seriesCount.setSeriesCount(seriesCursor.getInt(seriesCursor.getColumnIndexOrThrow("seriesNumber")));
                    seriesCount.setBookVersion(seriesCursor.getString(seriesCursor.getColumnIndexOrThrow("bookVersion")));
                    seriesCountList.add(seriesCount);
                } while (seriesCursor.moveToNext());
            }

            seriesCursor.close();
        }

        BookDBManager.getInst().insertOrUpdateSeriesCount(seriesCountList);
    }

    /**
     * PIS parsePkgCategory
     * @param bookResponse
     * @param userId
     */
    public synchronized void parsePkgCategory(ServerPkgCategory bookResponse, String userId) {
        // The result code is read before any null check, so bookResponse must not be null here.
        // Only a "0" code writes to the database; any other code is only logged.
        if (bookResponse.getResultCode().equals("0")) {
            insertPkgCategory(bookResponse, userId);
        } else {
            SystemManager.dbgLog(LOGTAG, "parsePkgCategory result code error:" + bookResponse.getResultCode());
        }
    }

    /**
     * insert or update the UserPackageInfo data
     */
    private void insertPkgCategory(ServerPkgCategory bookResponse, String userId) {
        if (bookResponse == null) {
            return;
        }

        // startTime stamps every row written in this run. Rows of the same package and user that
        // still hold an older stamp are deleted afterwards. Example: rows written at 1000 survive,
        // while rows left from 900 are removed.
        long startTime = System.currentTimeMillis();
        ArrayList<String> packageIds = new ArrayList<String>();
        ArrayList<ContentValues> values = new ArrayList<ContentValues>();

        boolean isNeedAddCategoryRecentBuyAvaliable = false;
        if (bookResponse.getPkg() != null
                && bookResponse.getPkg().size() > 0) {
            Map<String, Map<String, ServerPkgCategory.ServerPkgCategoryObj>> pkgs = bookResponse.getPkg();
            for (Map.Entry<String, Map<String, ServerPkgCategory.ServerPkgCategoryObj>> pkg : pkgs.entrySet()) {
                String packageId = pkg.getKey();
                // Every package key containing "pkg_10001_" (any case) collapses into the single
                // id "PKG_10001", so its categories are stored, and later pruned, under that one
                // package.
                if (packageId.toLowerCase().contains("pkg_10001_")) {
                    packageId = "PKG_10001";
                }
                // The list is kept free of duplicates because several keys can collapse to the
                // same id, and each id later costs one delete.
                if (!packageIds.contains(packageId)) {
                    packageIds.add(packageId);
                }

                Map<String, ServerPkgCategory.ServerPkgCategoryObj> categoryMap = pkg.getValue();
                for (Map.Entry<String, ServerPkgCategory.ServerPkgCategoryObj> category : categoryMap.entrySet()) {
                    String customCategoryId = category.getKey();
                    ServerPkgCategory.ServerPkgCategoryObj categoryObj = category.getValue();
                    ContentValues cv = new ContentValues();
                    cv.put("customCategoryId", customCategoryId);
                    cv.put("name", categoryObj.name);
                    cv.put("rank", categoryObj.id);
                    cv.put("userId", userId);
                    cv.put("packageId", packageId);                        //套餐Id
                    cv.put("categorySourceType", "1");
                    cv.put("lastModifiedTime", startTime);

                    // Package category ids must have at least two characters, or charAt(1) throws.
                    // The second character decides the type first: '0' gives 0 and '2' gives 2.
                    // The literal ids are checked only when that character matches neither.
                    if (customCategoryId.charAt(1) == '0') {
                        cv.put("categoryType", 0);
                    } else if (customCategoryId.charAt(1) == '2') {
                        cv.put("categoryType", 2);
                    } else if ("150000".equals(customCategoryId)) {
                        cv.put("categoryType", 1);
                    } else if ("130000".equals(customCategoryId)) {
                        cv.put("categoryType", 2);
                    } else {
                        cv.put("categoryType", 1);
                    }
                    values.add(cv);
                }
            }
        }

        if (bookResponse.getUserBook() != null
                && bookResponse.getUserBook().size() > 0) {
            Map<String, ServerPkgCategory.ServerPkgCategoryObj> pkgs = bookResponse.getUserBook();
            for (Map.Entry<String, ServerPkgCategory.ServerPkgCategoryObj> category : pkgs.entrySet()) {
                String customCategoryId = category.getKey();
                ServerPkgCategory.ServerPkgCategoryObj categoryObj = category.getValue();

                // The flag is set only when "999999" appears among the user-book categories. It is
                // written on every run, so when that id is absent the flag is reset to false.
                if (customCategoryId.equalsIgnoreCase("999999")) {
                    isNeedAddCategoryRecentBuyAvaliable = true;
                }

                ContentValues cv = new ContentValues();
                cv.put("customCategoryId", customCategoryId);
                cv.put("name", categoryObj.name);
                cv.put("rank", categoryObj.id);
                cv.put("userId", userId);
                cv.put("packageId", "-1");    //不是套餐包
                cv.put("categorySourceType", "2");
                cv.put("lastModifiedTime", startTime);

                // Unlike package rows, user-book rows never get categoryType 0: a '0' second
                // character falls through to the default 1. Ids must have at least two characters
                // here too.
                if (customCategoryId.charAt(1) == '2') {
                    cv.put("categoryType", 2);
                } else if ("150000".equals(customCategoryId)) {
                    cv.put("categoryType", 1);
                } else if ("130000".equals(customCategoryId)) {
                    cv.put("categoryType", 2);
                } else {
                    cv.put("categoryType", 1);
                }
                values.add(cv);
            }
        }

        UserPreferencesManager.getInstance().setCategoryRecentBuyAvailable(userId, isNeedAddCategoryRecentBuyAvaliable);
        // "-1" is the package id of the user-book rows, so adding it here prunes stale user-book
        // categories as well.
        packageIds.add("-1");

        ContentValues[] contentValues = null;
        // bulkInsert is skipped when the response held no categories. The delete loop below still
        // runs, so every category of the listed packages, including the "-1" rows, is removed.
        if (values.size() > 0) {
            contentValues = new ContentValues[values.size()];
            values.toArray(contentValues);
            cxt.getContentResolver().bulkInsert(CloudUpdateProvider.URI_InsertOrUpdate_PkgCategory, contentValues);
        }

        // remove categories of each package that were not refreshed in this run
        for (String pkgId : packageIds) {
            String[] sms = new String[]{pkgId, userId, "" + startTime};
            String SELECT = "packageId = ? AND userId = ? AND lastModifiedTime <> ? ";
            cxt.getContentResolver().delete(
                    BookDBProvider.URI_CustomCategories,
                    SELECT, sms);
        }

        // Observers of the bookshelf package filter are told to reload only after both the insert
        // and the delete are done.
        cxt.getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetBookshelfUserFilterPackage, null);

        long endTime = System.currentTimeMillis();
        SystemManager.dbgLog(LOGTAG, "UserPackageInfo execute time =" + (endTime - startTime) + "ms");
    }

    public void getBookListV5(String categoryType, String categoryId, String pageIndex) {
        // An empty isbn means the list is fetched by category.
        getBookListV5(categoryType, categoryId, "", pageIndex, false);
    }

    public void getBookListByISBNV5(String categoryType, String isbn, String pageIndex) {
        // An empty category id means the search is by isbn.
        getBookListV5(categoryType, "", isbn, pageIndex, false);
    }

    /**
     * get category contains book data.
     * @param categoryType
     * @param categoryId
     * @param pageIndex
     */
    public void getBookListV5(String categoryType, String categoryId, String isbn, String pageIndex, boolean isReverse) {
        String userId = SystemManager.getInstance().getCurrentUser();
        String sessionId = UserPreferencesManager.getInstance().getSessionId();

        // The last-update lookup is skipped for extra category ids. The request is queued either
        // way.
        if (!BookLogic.isExtraCategoryId(categoryId)) {
            PersonalLogic.getInstance().getBookListLastUpdate(userId, categoryType, categoryId);
        }

        Object[] params = new Object[]{
                userId,
                sessionId,
                categoryType,
                categoryId,
                isbn,   //根据isbn搜索图书
                isReverse ? "-1" : "0",
                pageIndex,
                ""      //latestkey
        };
        HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_BOOK_LIST_V5, params);
    }

    /**
     * This uses the same request as getBookListV5, but with no isbn or page index, and the latest
     * key in the last slot.
     */
    public void getBookListForLatestV5(String categoryType, String categoryId, String latestkey) {
        Object[] params = new Object[]{
                SystemManager.getInstance().getCurrentUser(),
                UserPreferencesManager.getInstance().getSessionId(),
                categoryType,
                categoryId,
                "",
                "0",
                "",
                latestkey      //latestkey
        };
        HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_BOOK_LIST_V5, params);
    }

    public void getBuyRecommendV5() {
        Object[] params = new Object[]{
                UserPreferencesManager.getInstance().getSessionId()
        };
        HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_USER_BUY_RECOMMEND_V5, params);

    }

    //get suggest books by current book
    public void getSuggestBooks(String bookid, String loginDevice) {
        Object[] params = new Object[]{
                UserPreferencesManager.getInstance().getSessionId(),
                SystemManager.getInstance().getCurrentUser(),
                bookid,
                loginDevice
        };
        HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_SUGGEST_BOOKS_V5, params);
    }

    //get feed books
    public void getRecommendBookV5() {
        Object[] params = new Object[]{
                UserPreferencesManager.getInstance().getSessionId(),
                SystemManager.getInstance().getCurrentUser(),
                SyncDataLogic.getInstance().getLoginDeviceParam()
        };
        HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_RECOMMEND_BOOK, params);
    }

    /**
     * get book info.
     * @param loginDevice
     * @param bookIds
     */
    public boolean getSingleBookNow(String loginDevice, List<String> bookIds) {
        String userId = SystemManager.getInstance().getCurrentUser();
        String sessionId = UserPreferencesManager.getInstance().getSessionId();
        String bookIdStr = "";
        // Ids are joined with commas, and the trailing comma is cut. Example: ["12","34"] becomes
        // "12,34". An empty list gives "".
        for (String bookId : bookIds) {
            bookIdStr = bookIdStr + bookId;
            bookIdStr = bookIdStr + ",";
        }
        if (bookIdStr.endsWith(",")) {
            bookIdStr = bookIdStr.substring(0, bookIdStr.length() - 1);
        }
        boolean more = true;
        // This runs the HTTP request on the calling thread instead of queueing it, so it must not
        // be called from the UI thread. Any exception is reported as false.
        long requestId = Request.generateRequestId(GetSingleBookRequestV5.class, true);
        GetSingleBookRequestV5 request = new GetSingleBookRequestV5(requestId, userId, sessionId, loginDevice, bookIdStr, more);
        try {
            return request.executeHttp();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * get book info.
     * @param loginDevice
     * @param bookList
     */
    public long getSingleBookV5(String loginDevice, List<String> bookList) {
        String userId = SystemManager.getInstance().getCurrentUser();
        String sessionId = UserPreferencesManager.getInstance().getSessionId();
        String bookIds = "";
        // Ids are joined the same way as in getSingleBookNow, then queued, and the queued task id
        // is returned.
        for (String bookId : bookList) {
            bookIds = bookIds + bookId;
            bookIds = bookIds + ",";
        }
        if (bookIds.endsWith(",")) {
            bookIds = bookIds.substring(0, bookIds.length() - 1);
        }
        return HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_SINGLE_BOOK_V5, userId, sessionId, loginDevice, bookIds, "0");
    }

    /**
     * get book info.
     * @param loginDevice
     * @param bookId
     */
    public long getSingleBookV5(String loginDevice, String bookId) {
        String userId = SystemManager.getInstance().getCurrentUser();
        String sessionId = UserPreferencesManager.getInstance().getSessionId();
        Object[] params = new Object[]{
                userId,
                sessionId,
                loginDevice,
                bookId,
                "0"
        };
        return HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_SINGLE_BOOK_V5, params);
    }

    /**
     * parse response
     * @param userId
     * @param bookList
     * @throws Exception
     */
    public void parseBookListV5(String userId, List<ServerBook> bookList) throws Exception {
        // A null list is reported as an exception, so the caller treats it as an error response.
        if (bookList == null) {
            throw new Exception("parseBookListV5 result code error");
        } else {
            insertBookListV5(bookList, userId);
        }
    }

}
