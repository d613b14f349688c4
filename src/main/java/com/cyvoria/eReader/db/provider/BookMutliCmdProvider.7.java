package com.cyvoria.eReader.db.provider;

import android.os.Build;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.db.BaseDBProvider;
import com.cyvoria.eReader.manager.db.BookDBManager;

public class BookMutliCmdProvider extends BaseDBProvider{
	private static final int GetCloudContentCount = 0x2b;

	private String getSearchBookByPinyin(String key, String userId, String pinyinKey, String downloadOnly){
		// 转义单引号, 防止搜索字符串破坏 SQL
		if (key != null) key = key.replace("'", "''");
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
		query.append("       SELECT '1_bookName' AS type, * FROM");
		query.append("       ( ");
		query.append("         SELECT CloudBookList._id, CloudBookList.bookId, bookName, format, categoryId, bookCoverHugeURL, bookCoverLargeURL, bookCoverURL, multiMedia, userId, CloudBookList.bookIsTrial, bookAuthor, ISBNId FROM CloudBookList INNER JOIN BookDetail ON CloudBookList.bookId = BookDetail.bookid WHERE bookName LIKE '%"+key+"%' AND userId ='"+userId+"' ");
		query.append("      )" );
		query.append("       UNION");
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
		query.append(" LIMIT 100 ) AS Detail");
		query.append(" LEFT OUTER JOIN");
		query.append("    BookDownloaded ");
		query.append("ON");
		query.append("    Detail.bookId = BookDownloaded.bookId AND Detail.userId = BookDownloaded.userId ");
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

		if (PersonalLogic.getInstance().isLogin()) {
			if (PersonalLogic.getInstance().isExperience()) {
				query.append(" WHERE orderById = 1 ");
				hasWhere = true;
			}
		}

		if(downloadOnly.equalsIgnoreCase("1")){
			if (!hasWhere) {
				query.append(" WHERE BookDownloaded.isDownloaded = 1 ");
			} else {
				query.append(" AND BookDownloaded.isDownloaded = 1 ");
			}
		}
		
		query.append("ORDER BY ");
		query.append("   bookId " );
		query.append("Desc ");
		return query.toString();
	}

	private String getCloudCategory(String user, String key) {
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

		query.append("	INNER JOIN ( "
				+ getCloudExContentOld(user, "-1", key,
						true, false, false, "-1", "-1", false, "-1") + " ) AS CloudContent ");
		query.append("	ON CustomCategories.customCategoryId = CloudContent.categoryId AND "
				+ "		CustomCategories.categoryType <> 3 AND "
				+ "		CustomCategories.categoryType <> 4 AND "
				+ "		CustomCategories.customCategoryId <> 150000 AND "
				+ "		CustomCategories.customCategoryId <> 130000 ");
		// 如果需要分类
		if (isShownSubCategory) {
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

	private String getCloudContent(String userId, String categoryId,
			String bookType, String PackageStatus) {
		// 转义单引号, 防止参数破坏 SQL
		if (userId != null) userId = userId.replace("'", "''");
		if (categoryId != null) categoryId = categoryId.replace("'", "''");
		if (bookType != null) bookType = bookType.replace("'", "''");
		if (PackageStatus != null) PackageStatus = PackageStatus.replace("'", "''");
		StringBuilder query = new StringBuilder();
		query.append("SELECT packageId, _id, count(isbnid) as seriesNumber, isbnid,        bookid, bookName, bookAuthor, BookCoverHugeURL, bookCoverLargeURL, bookCoverURL, format, rate,        downloadProgress, isDownloaded, lastReadTime, downloadType, accumulationRate FROM(     SELECT * FROM CloudBookList         INNER JOIN BookDetail         ON [CloudBookList].[bookid] = [BookDetail].[bookid]         INNER JOIN(             SELECT CloudOrderDetail.packageId, bookid, userid, publishtime, ordertype FROM CloudOrderDetail             WHERE available = '1'             AND(             (ordertype = '1'             AND CAST(publishTime as integer) <=  strftime('%s','now')             AND CAST(ordertime as integer) >= 0             AND CAST(unAvailableTime as integer) >  strftime('%s','now'))             OR             (ordertype = '0'             AND CAST(ordertime as integer) <  strftime('%s','now')))             AND CAST(ordertime as integer) >= 0             ORDER BY publishTime, bookid DESC             GROUP BY bookid) as CloudOrderDetail         ON [CloudBookList].[bookid] = [CloudOrderDetail].[bookid]         AND [CloudBookList].[userId] = [CloudOrderDetail].[userId]         LEFT JOIN BookDownloaded         ON [CloudBookList].[bookid] = [BookDownloaded].[bookid]         AND [CloudBookList].[userId] = [BookDownloaded].[userId] ");
		query.append("    WHERE [CloudBookList].[userid] = '" + userId + "' ");
		// 目录状态
		if (!categoryId.equals("-1")) {
			query.append("        AND [BookDetail].[categoryid] = '" + categoryId
					+ "' ");
		}
		// 图书类型
		if (!bookType.equals("-1")) {
			query.append("        AND [BookDetail].[format] = '" + bookType + "' ");
		}
		// 捆绑包状态
		if (!PackageStatus.equals("-1")) {
			if (PackageStatus.equals("0")) {
				query.append("    AND [CloudOrderDetail].[ordertype] = '0' ");
			} else {
				query.append("    AND [CloudOrderDetail].[packageId] = '"
						+ PackageStatus + "' ");
			}
		}
		query.append("    ORDER BY publishTime, bookid ASC) GROUP BY isbnid ORDER BY publishTime, bookid DESC ");
		return query.toString();
	}

	private String GetCloudContentCount(String userId) {
		String cloudContentAll = " ( "
				+ getCloudExContent(userId, "-1", "-1", false, false, "-1", "-1")
				+ " ) ";
		return "SELECT sum(seriesNumber) AS count  FROM " + cloudContentAll;
	}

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

		query.append("				 "
				+ getBookSelfBaseDetailOld(userId, categoryId, "-1",
				bookType, "-1", is18xCategoryId, bookPackage, orderType, isShufou));

		query.append("			) ");
		if (isMultiNumber) {
			query.append("		GROUP BY packageId ");
		} else {
			query.append("		GROUP BY  bookId ");
		}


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

		if(!isbnStatus.equalsIgnoreCase("-1")){
			if(Integer.parseInt(isbnStatus) > 0)
				query.append("LIMIT " + isbnStatus);
		}
		return query.toString();
	}
}
