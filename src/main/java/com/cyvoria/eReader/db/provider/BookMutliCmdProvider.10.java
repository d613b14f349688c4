package com.cyvoria.eReader.db.provider;

import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.db.BaseDBProvider;

public class BookMutliCmdProvider extends BaseDBProvider {
   
   /**
    * pkgId "1" yields a constant packageId of 1 and filters on ordertype 1. "-1" picks the package
    * with the latest unAvailableTime for the user and adds no package filter. Any other value must
    * match packageid. format "-1" means any format.
    */
   private String getLocalSeriesBooksCmd(String userId, String customCategoryId, String format, String pkgId,
         String isbnId, boolean hasId1000, boolean hasCustomCatId)
   {
      StringBuilder builder = new StringBuilder("SELECT ");
      // Both branches open a parenthesis that is closed by the shared ") AS packageId" below, so
      // the two must stay balanced.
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

      // Combined with ISDOWNLOADED = 1 above, this condition can match no rows.
      if (hasId1000)
      {
         builder.append("    AND [BOOKDOWNLOADED].[isDownloaded] IS NULL ");
      }

      // With a category id, rows must match it. Without one, hasCustomCatId limits rows to books
      // with no category; otherwise all categories pass.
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

      // Rows need a recommendId that is neither NULL nor empty; grouping by chapterId keeps one
      // row per chapter.
      buffer.append("    AND ChapterDownloaded.recommendId IS NOT NULL "
            + "    AND ChapterDownloaded.recommendId IS NOT '' GROUP BY ChapterDownloaded.chapterId ");

      return buffer.toString();
   }

   /**
    * Collapses the track records to one row per ISBNId, with seriesNumber holding how many records
    * share it.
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
    * Expired entries are removed by HAVING on unAvailableTime against the current time in seconds.
    * The last character of sortType chooses the order: 0 by CP publish time, 1 by subscription
    * order, 2 by book name; anything else falls back to publish time.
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
      if (sortType.endsWith("0"))
      {
         buffer.append("ORDER BY CPPublishTime DESC, bookId DESC");
      }
      else if (sortType.endsWith("1"))
      {
         buffer.append("ORDER BY Subscription._id ASC ");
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
    * Lists every record of one ISBNId, each with seriesNumber 1, newest bookId first.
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
    * When isCount is true the same filtered query is wrapped as a subquery and counted, and the
    * closing parenthesis is appended at the end; the two branches must stay paired.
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
      // The user's packages are joined by user only; the WHERE clause below then keeps
      // recommendations whose packageId belongs to the user.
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
    * Like getRecommendBook, but each row also carries the shelf details of the book from the
    * default package. The count form skips that join, so the count can differ from the number of
    * rows returned.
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
    * Only packages marked available take part. The order is priority, highest first, then
    * insertion order, one row per chapter.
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
    * articleId or categoryId that is null or "-1" removes that filter. The collect status comes
    * from type 2 entries and stays NULL for articles not collected.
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
    * Only standalone articles (isBookChapter not 1) are included; the collect state joins on
    * recommendId using type 1 entries. bannerId null or "-1" lists every banner.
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

   private String getBannerArticleRelatedInfo(String userId, String recommendId)
   {
      StringBuffer buffer = new StringBuffer();

      buffer
            .append("SELECT order_url, theme_description, button_name FROM RecommendArticle ");
      buffer.append("WHERE userId = '" + escapeSql(userId) + "' ");
      buffer.append("AND recommendId = '" + escapeSql(recommendId) + "' ");

      return buffer.toString();
   }
   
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
    * Unlike the banner and VIP lists, this lists only whole-book entries (isBookChapter = 1).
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
    * Only entries in downloadState 7 are listed. The article and type filters apply only when both
    * recommendId and articleType are given. Unread entries come first, then the most recently
    * modified.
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
   
   private String getRecommendKeyword()
   {
      StringBuffer strBuff = new StringBuffer();
      strBuff.append("SELECT keyword FROM BookSearch ");
      return strBuff.toString();
   }
   
   /**
    * reportTime "0" selects the last month and report type 1, "1" the last seven days and type 2;
    * "-1" or any other value keeps type -1 and no time limit on the log rows. bookCount "0" means
    * no LIMIT.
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
            // Log times are compared after dividing by 1000, so endTime is in milliseconds while
            // strftime('%s') gives seconds.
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
      // Synced report totals and locally logged reading time are stacked with UNION ALL and then
      // summed per book, so a book present in both sources adds both amounts.
      strBuff.append("\t\tSELECT 'result_sync' AS type, userId, bookId, readTime AS readTimeSec ");
      strBuff.append("\t\tFROM ReadReportFavoriteBook ");
      strBuff.append(" \t\tWHERE userId = '" + escapeSql(userId) + "' AND reportType = " + reportType + " ");
      strBuff.append("\t\tGROUP BY bookId ");
      strBuff.append("\t\tUNION ALL ");
      strBuff
            .append("\t\tSELECT 'result_log' AS type, userId, bookId, (SUM(CAST(endTime AS INTEGER) - CAST(startTime AS INTEGER))/1000) AS readTimeSec ");
      strBuff.append("\t\tFROM Log ");
      strBuff.append("\t\tWHERE logType='4' AND userId = '" + escapeSql(userId) + "' " + conditionTimeLMTStr);
      strBuff.append("\t\tGROUP BY bookId ");
      strBuff.append("\t) AS report ");
      // Category '000000' is excluded from the favourite list.
      strBuff.append("INNER JOIN BookDetail ON report.BookId = BookDetail.BookId " + "AND BookDetail.categoryId <> '000000' ");
      strBuff
            .append("WHERE BookDetail.bookId IS NOT NULL AND readTimeSec IS NOT NULL GROUP BY BookDetail.bookId ORDER BY readTimeSec DESC " + conditionCountStr);
      return strBuff.toString();
   }
   
   /**
    * Same reportTime and count rules as getFavoriteBook, grouped by custom category instead of by
    * book.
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
      // Categories of type 3 and 4 and the '000000' category are kept out of the ranking; the user
      // filter repeats so another user's categories cannot match.
      strBuff.append("INNER JOIN CustomCategories ON report.CategoryId = CustomCategories.customCategoryId "
            + "AND report.categoryId <> '000000' \tAND CustomCategories.categoryType <> 4 "
            + "AND CustomCategories.categoryType <> 3 ");
      strBuff.append("\tAND CustomCategories.userId = '" + escapeSql(userId) + "' ");
      strBuff
            .append("WHERE report.categoryId IS NOT NULL AND readTimeSec IS NOT NULL GROUP BY report.categoryId ORDER BY readTimeSec DESC " + conditionCountStr);
      return strBuff.toString();
   }
   
   /**
    * Only the synced summary is read here; reportTime maps to report type the same way as in
    * getFavoriteBook.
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
    * Doubles each single quote so the value stays inside a '...' SQL literal; for example O'Neil
    * becomes O''Neil. Null passes through and is concatenated as the text null, so callers must
    * not rely on it for optional filters.
    */
   private static String escapeSql(String value)
   {
      return value == null ? null : value.replace("'", "''");
   }

   /**
    * Parses and re-prints the value as a long so only digits (and a sign) reach a LIMIT or type
    * clause; " 12 " becomes 12. Throws NumberFormatException on empty, non-numeric or out-of-range
    * input, and NullPointerException on null.
    */
   private static String toNumber(String value)
   {
      return String.valueOf(Long.parseLong(value.trim()));
   }
}
