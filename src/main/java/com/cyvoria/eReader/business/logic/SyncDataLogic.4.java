package com.cyvoria.eReader.business.logic;

import android.content.ContentValues;
import android.content.Context;
import com.cyvoria.eReader.db.provider.BookMutliCmdProvider;
import com.cyvoria.eReader.db.provider.CloudUpdateProvider;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.server.data.ServerBannerArticlePackage;
import com.cyvoria.eReader.server.data.ServerBannerArticles;
import com.cyvoria.eReader.server.data.ServerBook;
import com.cyvoria.eReader.server.data.ServerBookInfo;
import com.cyvoria.eReader.server.data.ServerChapter;
import com.cyvoria.eReader.server.data.ServerRecommendArticles;
import com.cyvoria.eReader.server.data.ServerRecommendBook;
import com.cyvoria.eReader.server.data.ServerRecommendBooks;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class SyncDataLogic {
    private static final String LOGTAG;
    private Context cxt;
    private SyncTrialBookListener syncTrialBookListener;

    /**
     * Writes one trial book as four single-row inserts: detail, the "trial" category, the cloud
     * book list and the order detail. It then notifies observers and reports the book id to the
     * listener. A null book does nothing, and the listener is not called in that case.
     */
    private void insertTrialBook(ServerBookInfo book, String userId) {
        long start_time = System.currentTimeMillis();
        if (book != null) {
            // Order, publish and unavailable times are all set to the same current time in
            // seconds.
            final String timeSeconds = String.valueOf(System.currentTimeMillis() / 1000);
            // Despite its name, this holds the book id, and that id is what the listener receives.
            final String ISBN = book.getBook_id();
            ContentValues contentValues = new ContentValues();
            contentValues.put("allformat", "0");
            contentValues.put("bookCoverGiantURL",
                    book.getBook_cover_giant());
            contentValues.put("bookCoverHugeURL",
                    book.getBook_cover_huge());
            contentValues.put("bookCoverLargeURL",
                    book.getBook_cover_large());
            contentValues.put(
                    "bookCoverURL",
                    book.getBook_cover());
            contentValues.put("ISBNName",
                    book.getBook_isbn_name());
            contentValues.put("format",
                    book.getFormat());
            contentValues.put("ISBNId",
                    book.getISBN());
            contentValues.put("bookId",
                    book.getBook_id());
            contentValues.put("bookName",
                    book.getBook_name());
            contentValues.put(
                    "bookCPPinyin",
                    book.getBook_cp_pinyin());
            contentValues.put(
                    "bookAuthorPinyin",
                    book.getBook_author_pinyin());
            contentValues.put(
                    "bookNamePinyin",
                    book.getBook_product_name_pinyin());
            // The file size is unknown for trial entries, so -1 is stored.
            contentValues.put("fileSize", -1);
            contentValues.put("categoryId",
                    "trial");
            // When the version is null or empty, bookVersion falls back to ISBN + book id, as in
            // insertRecommendBook. Unlike that method, the literal string "null" is treated as a
            // real version here.
            if (book.getBook_version() != null
                    && !"".equals(book.getBook_version())) {
                contentValues.put("bookVersion",book.getISBN() + book.getBook_version());
            }else
                contentValues.put("bookVersion",
                        book.getISBN() + book.getBook_id());

            ContentValues contentValues2 = new ContentValues();
            contentValues2.put("categoryId", "trial");
            contentValues2.put("categoryName", "\u8a66\u95b1\u66f8\u7c4d");

            ContentValues contentValues3 = new ContentValues();
            // CBLId is userId_bookId, and the same key is used for the order detail row below.
            contentValues3.put("CBLId", userId + "_" + book.getBook_id());
            contentValues3.put("userId", userId);
            contentValues3.put("bookId", book.getBook_id());
            contentValues3.put("bookIsTrial", 1);

            ContentValues contentValues4 = new ContentValues();
            contentValues4.put("CBLId", userId + "_" + book.getBook_id());
            contentValues4.put("userId", userId);
            contentValues4.put("bookId", book.getBook_id());
            contentValues4.put("available", 1);
            contentValues4.put("orderType", 0);
            contentValues4.put("orderTime", timeSeconds);
            contentValues4.put("publishTime", timeSeconds);
            contentValues4.put("unAvailableTime", timeSeconds);

            ContentValues[] valueBookDetail = new ContentValues[1];
            valueBookDetail[0] = contentValues;
            // The order of these inserts is detail, category, book list, order detail. Observers
            // are notified only after all four have been written.
            cxt.getContentResolver().bulkInsert(CloudUpdateProvider.URI_InsertOrUpdate_BookDetail, valueBookDetail);

            ContentValues[] valueCategories = new ContentValues[1];
            valueCategories[0] = contentValues2;
            cxt.getContentResolver().bulkInsert(CloudUpdateProvider.URI_InsertOrUpdate_Categories, valueCategories);

            ContentValues[] valueBookList = new ContentValues[1];
            valueBookList[0] = contentValues3;
            cxt.getContentResolver().bulkInsert(CloudUpdateProvider.URI_InsertOrUpdate_CloudBookList, valueBookList);

            ContentValues[] valueOrderList = new ContentValues[1];
            valueOrderList[0] = contentValues4;
            cxt.getContentResolver().bulkInsert(CloudUpdateProvider.URI_InsertOrUpdate_CloudOrderDetail, valueOrderList);

            cxt.getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetCloudExContent, null);
            cxt.getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetSeriesBooks, null);
            cxt.getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetCloudContentCount, null);
            cxt.getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetLocalDownloadedContent, null);

            cxt.getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetCustomCategoryContent, null);

            long end_time = System.currentTimeMillis();
            SystemManager.dbgLog(LOGTAG, "TrialBook execute time ="
                    + (end_time - start_time) + "ms");

            // The listener is optional and is called only after the inserts and notifications have
            // finished.
            if (syncTrialBookListener != null) {
                syncTrialBookListener.onSyncBookInfoFinish(ISBN);
            }
        }
    }

    /**
     * Builds recommend-article rows from banner chapters. Nothing is written when the package or
     * its chapter list is null or empty.
     */
    private void insertBannerArticlePackage(
            ServerBannerArticlePackage banner, String userId) {
        long start_time = System.currentTimeMillis();

        if (banner != null && banner.getChapters() != null
                && banner.getChapters().size() > 0) {
            List<ContentValues> articleValues = new ArrayList<ContentValues>();

            for (ServerBannerArticles article : banner.getChapters()) {
                if (article.getPkgId() != null && article.getPkgId().length > 0) {

                    // One row is written per package id, so an article listed under three packages
                    // produces three rows that differ only in packageId.
                    for (int i = 0; i < article.getPkgId().length; i++) {
                        ContentValues chapterValue = new ContentValues();

                        chapterValue.put(
                                "userId",
                                userId);
                        chapterValue.put(
                                "bookId",
                                article.getProduct_id());
                        chapterValue.put(
                                "available",
                                1);
                        chapterValue.put(
                                "packageId",
                                article.getPkgId()[i]);
                        chapterValue.put(
                                "name",
                                article.getBookName());
                        chapterValue.put(
                                "title",
                                article.getTitle());
                        chapterValue.put(
                                "chapterId",
                                article.getProduct_id() + "_"
                                        + article.getChapter_id());
                        chapterValue.put(
                                "banner_id",
                                article.getBanner_id());
                        chapterValue.put(
                                "trial_pages",
                                article.getTrial_pages());
                        chapterValue.put(
                                "order_url",
                                article.getOrder_url());
                        chapterValue.put(
                                "ISBN",
                                article.getISBN());
                        chapterValue.put(
                                "button_name",
                                article.getButton_name());
                        chapterValue.put(
                                "theme_description",
                                article.getDescription());

                        // Rows whose chapter id is null or empty are never added to articleValues.
                        String chapter = article.getChapter_id();
                        if (chapter != null && !"".equals(chapter)) {

                            // A non-empty article id is used as recommendId. Otherwise recommendId
                            // is product_id_chapter_id, which matches chapterId.
                            if (article.getId() != null
                                    && !"".equals(article.getId())) {
                                chapterValue
                                        .put("recommendId",
                                                article.getId());
                            } else {
                                chapterValue
                                        .put("recommendId",
                                                article.getProduct_id() + "_"
                                                        + article.getChapter_id());
                            }
                            chapterValue.put(
                                    "chapter",
                                    chapter);
                            chapterValue.put(
                                    "picURL",
                                    article.getPic());
                            chapterValue.put(
                                    "picWidth",
                                    article.getPicWidth());
                            chapterValue.put(
                                    "picHeight",
                                    article.getPicHeight());
                            chapterValue.put(
                                    "logo",
                                    article.getLogoPic());
                            chapterValue.put(
                                    "startTime",
                                    article.getStart_time());
                            chapterValue.put(
                                    "endTime",
                                    article.getEnd_time());
                            chapterValue.put(
                                    "description",
                                    article.getContent());
                            chapterValue.put(
                                    "priority",
                                    article.getPriority());
                            chapterValue.put(
                                    "categoryId",
                                    article.getCat_id());
                            articleValues.add(chapterValue);
                        }
                    }
                }
            }

            // bulkInsert runs only when at least one row survived the filters.
            if (articleValues.size() > 0) {
                ContentValues[] recommendArticleValues = new ContentValues[articleValues.size()];
                articleValues.toArray(recommendArticleValues);
                cxt.getContentResolver().bulkInsert(
                        CloudUpdateProvider.URI_InsertOrUpdate_RecommendArticle, recommendArticleValues);
            }

            long end_time = System.currentTimeMillis();
            SystemManager.dbgLog(
                    LOGTAG,
                    "insert BannerArticlePackage execute time ="
                            + (end_time - start_time) + "ms");

        }
    }

    /**
     * Builds recommend-article rows from recommendation chapters. It follows the same rules as the
     * banner variant and also stores bgColor, counts, pdfBookId and a top-based priority.
     */
    private void insertRecommendArticle(ServerRecommendArticles articles,
            String userId) {
        long start_time = System.currentTimeMillis();

        if (articles != null && articles.getChapters() != null
                && articles.getChapters().size() > 0) {
            List<ContentValues> articleValues = new ArrayList<ContentValues>();

            for (ServerChapter chapterItem : articles.getChapters()) {
                if (chapterItem.getPkgId() == null
                        || chapterItem.getPkgId().length <= 0) {
                    continue;
                }

                // One row is written per package id. Items with a null or empty pkgId array are
                // skipped above.
                for (int i = 0; i < chapterItem.getPkgId().length; i++) {

                    String pkgId = chapterItem.getPkgId()[i];
                    // Every package id that contains "pkg_10001_" (case-insensitive) is stored as
                    // the single id "PKG_10001". For example, "Pkg_10001_abc" becomes "PKG_10001".
                    // Each item's pkgId entries must be non-null, because toLowerCase is called on
                    // them.
                    if (pkgId.toLowerCase().contains("pkg_10001_")) {
                        pkgId = "PKG_10001";
                    }

                    ContentValues chapterValue = new ContentValues();

                    chapterValue.put(
                            "userId",
                            userId);
                    chapterValue.put(
                            "bookId",
                            chapterItem.getBookId());
                    chapterValue.put(
                            "available",
                            1);
                    chapterValue.put(
                            "packageId",
                            pkgId);
                    chapterValue.put(
                            "name",
                            chapterItem.getBookName());
                    chapterValue.put(
                            "title",
                            chapterItem.getTitle());
                    chapterValue.put(
                            "chapterId",
                            chapterItem.getBookId() + "_"
                                    + chapterItem.getChapterOrder());

                    // The chapterId above is built before this check, but a row is only added when
                    // chapterOrder is non-empty. Rows without it are dropped entirely.
                    String chapter = chapterItem.getChapterOrder();
                    if (chapter == null || "".equals(chapter)) {
                        continue;
                    }

                    // A non-empty server id is used as recommendId. Otherwise recommendId is
                    // bookId_chapterOrder, which is the same string as chapterId.
                    if (chapterItem.getId() != null
                            && !"".equals(chapterItem.getId())) {
                        chapterValue.put(
                                "recommendId",
                                chapterItem.getId());
                    } else {
                        chapterValue.put(
                                "recommendId",
                                chapterItem.getBookId() + "_"
                                        + chapterItem.getChapterOrder());
                    }
                    chapterValue.put(
                            "chapter",
                            chapter);
                    chapterValue.put(
                            "picURL",
                            chapterItem.getPic());
                    chapterValue.put(
                            "picWidth",
                            chapterItem.getPicWidth());
                    chapterValue.put(
                            "picHeight",
                            chapterItem.getPicHeight());
                    chapterValue.put(
                            "logo",
                            chapterItem.getLogoPic());
                    chapterValue.put(
                            "startTime",
                            chapterItem.getStartTime());
                    chapterValue.put(
                            "endTime",
                            chapterItem.getEndTime());
                    chapterValue.put(
                            "description",
                            chapterItem.getContent());
                    chapterValue.put(
                            "bgColor",
                            chapterItem.getColor());

                    // items not marked as top ("0") keep their own priority, the rest go first
                    if ("0".equals(chapterItem.getTop())) {
                        chapterValue
                                .put("priority",
                                        chapterItem.getPriority());
                    } else {
                        chapterValue
                                .put("priority",
                                        String.valueOf(Integer.MAX_VALUE));
                    }

                    // add like/collect/read count
                    chapterValue.put(
                            "likeCount",
                            Integer.valueOf(chapterItem.getLikeCount()));
                    chapterValue.put(
                            "collectCount",
                            Integer.valueOf(chapterItem.getReadLaterCount()));
                    chapterValue.put(
                            "readCount",
                            Integer.valueOf(chapterItem.getReadCount()));

                    chapterValue.put(
                            "pdfBookId",
                            chapterItem.getPpdf_id());

                    chapterValue.put(
                            "categoryId",
                            chapterItem.getCategory());

                    articleValues.add(chapterValue);
                }
            }

            if (articleValues.size() > 0) {
                ContentValues[] recommendArticleValues = new ContentValues[articleValues
                        .size()];
                articleValues.toArray(recommendArticleValues);
                cxt.getContentResolver()
                        .bulkInsert(
                                CloudUpdateProvider.URI_InsertOrUpdate_RecommendArticle,
                                recommendArticleValues);
            }

            long end_time = System.currentTimeMillis();
            SystemManager.dbgLog(LOGTAG, "RecommendArticle execute time ="
                    + (end_time - start_time) + "ms");
        }
    }

    /**
     * For each recommended book this writes its book info through saveBookList, then bulk-writes
     * the recommend-book rows and page limits for all books. Nothing happens when the book list is
     * null or empty.
     */
    private void insertRecommendBook(
            ServerRecommendBooks recommendBook, String userId) {
        long start_time = System.currentTimeMillis();

        if (recommendBook != null && recommendBook.getBooks() != null
                && recommendBook.getBooks().size() > 0) {
            List<ContentValues> bookValues = new ArrayList<ContentValues>();
            List<ContentValues> limitValues = new ArrayList<ContentValues>();
            for (ServerRecommendBook book : recommendBook.getBooks()) {
                // add book.pkgId
                Iterator<String> iterator = book.getPkgId().iterator();
                while (iterator.hasNext()){
                    String pkgId = iterator.next();
                    // Same package-id collapsing as in insertRecommendArticle. getPkgId() must
                    // return a non-null collection, because iterator() is called on it directly.
                    if (pkgId.toLowerCase().contains("pkg_10001_")) {
                        pkgId = "PKG_10001";
                    }
                    ContentValues bookValue = new ContentValues();

                    bookValue.put("userId",
                            userId);
                    bookValue.put("available",
                            1);
                    bookValue.put("bookId",
                            book.getBookId());
                    bookValue.put("packageId",
                            pkgId);

                    bookValue.put("name",
                            book.getBookName());
                    bookValue.put("title",
                            book.getBookName());
                    bookValue.put("picURL",
                            book.getPic());
                    bookValue.put("startTime",
                            book.getStartTime());
                    bookValue.put("endTime",
                            book.getEndTime());
                    bookValue.put("picWidth",
                            book.getPicWidth());
                    bookValue.put("picHeight",
                            book.getPicHeight());
                    bookValue.put("bgColor",
                            book.getColor());
                    bookValue.put("bookAuthor",
                            book.getAuthor());

                    bookValues.add(bookValue);
                }

                // One limit row is written per page entry, carrying the book's chapter and bookId.
                // A null page array adds none.
                String bookPage[] = book.getPage();
                if (bookPage != null) {
                    for (String page : bookPage) {
                        ContentValues value = new ContentValues();
                        value.put(
                                "chapter",
                                book.getChapter());
                        value.put("page",
                                page);
                        value.put(
                                "bookId",
                                book.getBookId());
                        limitValues.add(value);
                    }
                }

                // add book list others info
                HashMap<String, ContentValues> bookDetailValueList = new HashMap<String, ContentValues>();
                HashMap<String, ContentValues> cloudBookListValueList = new HashMap<String, ContentValues>();
                HashMap<String, ContentValues> cloudOrderDetailValueList = new HashMap<String, ContentValues>();
                HashMap<String, ContentValues> categoriesValueList = new HashMap<String, ContentValues>();
                HashMap<String, ContentValues> subCategoriesValueList = new HashMap<String, ContentValues>();
                // A single timestamp in seconds is used as modifiedTime for all order rows of this
                // book.
                final String timeSeconds = String.valueOf(System
                        .currentTimeMillis() / 1000);
                if (book.getBookInfo() != null && book.getBookInfo().size() > 0) {
                    for (ServerBook serverBook : book.getBookInfo()) {
                        // bookdetail
                        ContentValues contentValues = new ContentValues();
                        contentValues.put(
                                "allformat",
                                serverBook.allformat);
                        contentValues.put(
                                "bookAuthor",
                                serverBook.book_author);
                        contentValues.put(
                                "bookCoverGiantURL",
                                serverBook.book_cover_giant);
                        contentValues.put(
                                "bookCoverHugeURL",
                                serverBook.book_cover_huge);
                        contentValues.put(
                                "bookCoverLargeURL",
                                serverBook.book_cover_large);
                        contentValues.put(
                                "bookCoverURL",
                                serverBook.book_cover);
                        contentValues.put(
                                "bookCP",
                                serverBook.book_cp);
                        contentValues.put(
                                "bookId",
                                serverBook.book_id);
                        contentValues.put(
                                "categoryId",
                                serverBook.getBook_category());
                        contentValues.put(
                                "bookMd5",
                                serverBook.book_md5);
                        contentValues.put(
                                "ISBNId",
                                serverBook.book_ISBN);
                        contentValues.put(
                                "ISBNName",
                                serverBook.book_isbn_name);
                        contentValues.put(
                                "bookName",
                                serverBook.book_name);
                        contentValues.put(
                                "format",
                                serverBook.format);
                        contentValues.put(
                                "fileSize",
                                serverBook.filesize);
                        // A null ttsflag is stored as "2".
                        contentValues
                                .put("ttsflag",
                                        (serverBook.ttsflag != null) ? serverBook.ttsflag
                                                : "2");
                        contentValues.put(
                                "bookNamePinyin",
                                serverBook.book_product_name_pinyin);

                        contentValues.put(
                                "bookAuthorPinyin",
                                serverBook.book_author_pinyin);

                        contentValues.put(
                                "bookCPPinyin",
                                serverBook.book_cp_pinyin);

                        // The literal string "null" counts as missing here, as do null and "".
                        // Missing versions fall back to ISBN + book_id. For example, ISBN "978"
                        // with id "B1" gives "978B1".
                        if (serverBook.book_version == null
                                || "".equals(serverBook.book_version)
                                || "null".equals(serverBook.book_version)) {

                            contentValues.put(
                                    "bookVersion",
                                    serverBook.book_ISBN + serverBook.book_id);
                        } else {
                            contentValues.put(
                                    "bookVersion",
                                    serverBook.book_ISBN
                                            + serverBook.book_version);
                        }

                        if (serverBook.book_subcategory != null) {
                            contentValues
                                    .put("subCategoryId",
                                            serverBook.book_subcategory);
                        }

                        // multiMedia is 1 only when the server sends exactly "1". null and every
                        // other value store 0.
                        contentValues.put(
                                "multiMedia",
                                (serverBook.multimedia != null && serverBook.multimedia.equals("1")) ? 1
                                        : 0);

                        bookDetailValueList.put(serverBook.book_id,
                                contentValues);

                        ContentValues contentCategoryValues = new ContentValues();
                        contentCategoryValues
                                .put("categoryId",
                                        serverBook.book_category);
                        contentCategoryValues
                                .put("categoryName",
                                        serverBook.book_category_name);
                        // The second character of the category id decides first: any id whose
                        // second character is '2' gets type 2 before the exact "150000" and
                        // "130000" checks run. charAt(1) needs book_category to be non-null and at
                        // least two characters long.
                        if ('2' == serverBook.book_category.charAt(1)) {
                            contentCategoryValues
                                    .put("categoryType",
                                            2);
                        } else if ("150000".equals(serverBook.book_category)) {
                            contentCategoryValues
                                    .put("categoryType",
                                            1);
                        } else if ("130000".equals(serverBook.book_category)) {
                            contentCategoryValues
                                    .put("categoryType",
                                            2);
                        } else {
                            contentCategoryValues
                                    .put("categoryType",
                                            1);
                        }
                        // Categories are keyed by category id. If several books share a category,
                        // the last book's name and type win.
                        categoriesValueList.put(serverBook.book_category, contentCategoryValues);
                        String subCategoryId = serverBook.book_subcategory;
                        if (subCategoryId != null && !"".equals(subCategoryId)) {
                            ContentValues subCategoryValues = new ContentValues();
                            subCategoryValues.put(
                                    "categoryId",
                                    serverBook.book_category);
                            subCategoryValues.put(
                                    "subCategoryId",
                                    subCategoryId);
                            subCategoryValues.put(
                                    "subCategoryName",
                                    serverBook.book_subcategory_name);
                            // Only non-empty subcategory ids produce a subcategory row. The
                            // bookdetail row above stores subCategoryId even when it is empty.
                            subCategoriesValueList.put(subCategoryId, subCategoryValues);
                        }

                        // add cloud book list
                        ContentValues cloudBookListValue = new ContentValues();
                        cloudBookListValue
                                .put("CBLId",
                                        userId + "_" + serverBook.book_id);
                        cloudBookListValue
                                .put("userId",
                                        userId);
                        cloudBookListValue
                                .put("bookId",
                                        serverBook.book_id);
                        cloudBookListValue
                                .put("bookIsTrial",
                                        serverBook.book_isTrial);
                        // Rank is always 0 for rows written from recommendations.
                        cloudBookListValue.put(
                                "rank",
                                0);
                        cloudBookListValueList.put(serverBook.book_id,
                                cloudBookListValue);

                        // add cloud order detail
                        List<ServerBook.PkgEx> pkgExs = serverBook.getBook_pkg_ex();
                        if (pkgExs != null) {
                            for (int i = 0; i < pkgExs.size(); i++) {
                                ServerBook.PkgEx pkgEx = pkgExs.get(i);
                                String orderPkgId = pkgEx.id;
                                // Order rows with a PkgEx list use that list's id and start/end
                                // times. Without the list, the branch below uses the book-level
                                // package ids and times instead.
                                if (orderPkgId.toLowerCase().contains(
                                        "pkg_10001_")) {
                                    orderPkgId = "PKG_10001";
                                }

                                String orderStartTime = pkgEx.start_time;
                                String orderEndTime = pkgEx.end_time;
                                ContentValues cloudOrderDetailValue = new ContentValues();

                                cloudOrderDetailValue
                                        .put("CBLId",
                                                userId + "_"
                                                        + serverBook.book_id);
                                cloudOrderDetailValue
                                        .put("userId",
                                                userId);
                                cloudOrderDetailValue
                                        .put("bookId",
                                                serverBook.book_id);
                                cloudOrderDetailValue
                                        .put("available",
                                                1);
                                cloudOrderDetailValue
                                        .put("packageId",
                                                orderPkgId);
                                cloudOrderDetailValue
                                        .put("publishTime",
                                                orderStartTime);
                                cloudOrderDetailValue
                                        .put("unAvailableTime",
                                                orderEndTime);
                                cloudOrderDetailValue
                                        .put("orderId",
                                                serverBook.orderId);
                                cloudOrderDetailValue
                                        .put("orderTime",
                                                serverBook.book_orderTime_t);
                                cloudOrderDetailValue
                                        .put("orderType",
                                                1);
                                // CPPublishTime is set only when the release time is exactly 10
                                // characters long, for example "1400000000". Any other length
                                // leaves the column out of the row.
                                if (serverBook.getBook_releaseTime_t() != null
                                        && serverBook.getBook_releaseTime_t()
                                                .length() == 10) {
                                    cloudOrderDetailValue
                                            .put("CPPublishTime",
                                                    serverBook.getBook_releaseTime_t());
                                }
                                cloudOrderDetailValue
                                        .put("serverOrderTime",
                                                serverBook.getBook_orderTime_t());
                                cloudOrderDetailValue
                                        .put("modifiedTime",
                                                timeSeconds);

                                cloudOrderDetailValueList.put(serverBook.book_id
                                        + "_" + pkgEx,
                                        cloudOrderDetailValue);
                            }
                        } else {
                            // This fallback runs only when getBook_pkg_ex() is null, and it needs
                            // getBook_pkg_id() to be non-null. The map key is book_id + "_" +
                            // packageId, so a package id that repeats after collapsing overwrites
                            // the earlier row.
                            for (String packageId : serverBook
                                    .getBook_pkg_id()) {
                                if (packageId.toLowerCase().contains(
                                        "pkg_10001_")) {
                                    packageId = "PKG_10001";
                                }
                                ContentValues cloudOrderDetailValue = new ContentValues();
                                cloudOrderDetailValue
                                        .put("CBLId",
                                                userId + "_"
                                                        + serverBook.book_id);
                                cloudOrderDetailValue
                                        .put("userId",
                                                userId);
                                cloudOrderDetailValue
                                        .put("bookId",
                                                serverBook.book_id);
                                cloudOrderDetailValue
                                        .put("available",
                                                1);
                                cloudOrderDetailValue
                                        .put("packageId",
                                                packageId);
                                cloudOrderDetailValue
                                        .put("publishTime",
                                                serverBook.getBook_start_time());
                                cloudOrderDetailValue
                                        .put("unAvailableTime",
                                                serverBook.getBook_end_time());
                                cloudOrderDetailValue
                                        .put("orderId",
                                                serverBook.orderId);
                                cloudOrderDetailValue
                                        .put("orderTime",
                                                serverBook.book_orderTime_t);
                                cloudOrderDetailValue
                                        .put("orderType",
                                                1);
                                // This uses the same 10-character release-time check as the PkgEx
                                // branch.
                                if (serverBook.getBook_releaseTime_t() != null
                                        && serverBook.getBook_releaseTime_t()
                                                .length() == 10) {
                                    cloudOrderDetailValue
                                            .put("CPPublishTime",
                                                    serverBook.getBook_releaseTime_t());
                                }
                                cloudOrderDetailValue
                                        .put("serverOrderTime",
                                                serverBook.getBook_orderTime_t());
                                cloudOrderDetailValue
                                        .put("modifiedTime",
                                                timeSeconds);

                                cloudOrderDetailValueList.put(serverBook.book_id
                                        + "_" + packageId,
                                        cloudOrderDetailValue);
                            }
                        }
                    }
                }

                // saveBookList is skipped when no bookInfo was present. The notifications below
                // still fire either way.
                if(bookDetailValueList.size() > 0)
                    saveBookList(bookDetailValueList, cloudBookListValueList,
                        cloudOrderDetailValueList, categoriesValueList, subCategoriesValueList);

                // The maps are cleared after saving, and new maps are created on the next
                // iteration anyway.
                bookDetailValueList.clear();
                cloudBookListValueList.clear();
                cloudOrderDetailValueList.clear();
                categoriesValueList.clear();
                subCategoriesValueList.clear();
                cxt.getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetCloudExContent, null);
                cxt.getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetSeriesBooks, null);
                cxt.getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetCloudContentCount, null);
                cxt.getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetLocalDownloadedContent, null);
                cxt.getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetCustomCategoryContent, null);
                cxt.getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetCloudFilterCategories, null);
                cxt.getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetBookshelfUserFilterPackage, null);
                cxt.getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetMyDocDataByUser, null);
            }

            // The recommend-book rows for all books are written once, after the loop. This URI's
            // name indicates delete-and-insert, unlike the insert-or-update URIs used elsewhere.
            // An empty list writes nothing, so existing rows stay.
            if (bookValues.size() > 0) {
                ContentValues[] recommendBookValues = new ContentValues[bookValues
                        .size()];
                bookValues.toArray(recommendBookValues);
                cxt.getContentResolver()
                        .bulkInsert(
                                CloudUpdateProvider.URI_DeleteAndInsert_RecommendBook,
                                recommendBookValues);
                cxt.getContentResolver().notifyChange(
                        BookMutliCmdProvider.URI_GetRecommendBook, null);
                cxt.getContentResolver().notifyChange(
                        BookMutliCmdProvider.URI_GetRecommendBookCount, null);
                cxt.getContentResolver().notifyChange(
                        BookMutliCmdProvider.URI_GetCloudExContent, null);
                cxt.getContentResolver().notifyChange(
                        BookMutliCmdProvider.URI_GetSeriesBooks, null);
                cxt.getContentResolver().notifyChange(
                        BookMutliCmdProvider.URI_GetCloudContentCount, null);
                // The filter-category and filter-package observers are notified here only for the
                // "guest" user.
                if ("guest".equals(userId)) {
                    cxt.getContentResolver()
                            .notifyChange(BookMutliCmdProvider.URI_GetCloudFilterCategories,
                                    null);
                    cxt.getContentResolver()
                            .notifyChange(
                                    BookMutliCmdProvider.URI_GetBookshelfUserFilterPackage,
                                    null);
                }
            }

            // Page-limit rows are written in one call, only when at least one book had a page
            // array.
            if (limitValues.size() > 0) {
                ContentValues[] recommendBookLimitValues = new ContentValues[limitValues
                        .size()];
                limitValues.toArray(recommendBookLimitValues);
                cxt.getContentResolver().bulkInsert(
                        CloudUpdateProvider.URI_DeleteAndInsert_BookLimit, recommendBookLimitValues);
            }

            long end_time = System.currentTimeMillis();
            SystemManager.dbgLog(LOGTAG, "RecommendBook execute time ="
                    + (end_time - start_time) + "ms");
        }
    }

    /**
     * Called from insertTrialBook with the book id once that book's rows have been written.
     */
    public interface SyncTrialBookListener {
        void onSyncBookInfoFinish(String isbn);
    }

}
