package com.cyvoria.eReader.db.provider;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.db.BaseDBProvider;

public class BookMutliCmdProvider extends BaseDBProvider {

	/**
	 * 本地分類
	 */
	private String getLocalCategory(String userId) {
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
			if (!categoryId.equals("-1")) {
				chapterList.append("    AND [BookDetail].[format] = '" + categoryId + "' ");
			}
			chapterList.append("GROUP BY isbnid ");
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
		String searchPage = "SELECT -1 as _id, '-1'  as fixCategory, '全部書籍' as fixCategoryName " + "UNION " + "SELECT " + "DownloadHistory._id, "
				+ "DownloadHistory.fixCategory, " + "DownloadHistory.fixCategoryName " + "FROM DownloadHistory " + "WHERE DownloadHistory.userId = '" + userId+"' "
				+ "GROUP BY DownloadHistory.fixCategory " + "ORDER BY DownloadHistory.fixCategory ";
		return searchPage;
	}


	/**
	 * 下載頁面分類
	 */
	private String getDownloadCategories(String userId, String sortType,String packageId) {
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
		StringBuilder chapterList = new StringBuilder();
		boolean hasValidCustomizedCategory = categoryId != null && !categoryId.equals("") && !categoryId.equals("-1");
		boolean hasValidPackage = packageId != null && !packageId.equals("") && !packageId.equals("-1");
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
			chapterList.append("        AND bookid IN ( " +
					"          \tSELECT bookid " +
					"           \tFROM RecommendBook ");
			chapterList.append("           \tWHERE userid = '" + userId + "' ");
			chapterList.append("     \t\tAND available = '1' " +
					"        ) ");
		}
		chapterList.append("        \tAND CAST(publishTime AS INTEGER) <=  strftime('%s','now') " +
				"        ) OR " +
				"        (ordertype = '0' " +
				"        AND CAST(ordertime as integer) <  strftime('%s','now'))) " +
				"\t\tORDER BY ordertype DESC ) as CloudOrderDetail " +
				"\tON [BookDownloaded].[bookid] = [CloudOrderDetail].[bookid] "+
				"    AND [CloudOrderDetail].[userId] = [BookDownloaded].[userId] ");
		chapterList.append("WHERE [BookDownloaded].[userId] = '" + userId + "' ");
		chapterList.append("AND ([BookDownloaded].[isDownloaded] = 1 OR [BookDownloaded].[downloadType] = '2' )");
		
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
		if(seriesCondition.equals("true")){
			chapterList.append(") GROUP BY ISBNId ORDER BY downloadtime DESC ");
		}
		return chapterList.toString();
	}
	/**
	 * 下载管理页面分类
	 */
	private String getCustomFilterCategories(String userId, String customCategoryId, String packageId){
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
		StringBuilder chapterList = new StringBuilder();
		chapterList.append(" SELECT ItemDetail.chapterId, ItemDetail.pageNo, ItemDetail.isDownloaded ");
		chapterList.append(" FROM ItemDetail ");
		chapterList.append(" WHERE  ItemDetail.chapterId = '" + chapterId + "' ");
		chapterList.append("AND ItemDetail.pageNo >= 1 ");
		chapterList.append(" ORDER BY ItemDetail.pageNo");
		return chapterList.toString();
	}

}
