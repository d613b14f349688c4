package com.cyvoria.eReader.db.provider;
import android.database.DatabaseUtils;
import android.os.Build;
import com.cyvoria.eReader.db.BaseDBProvider;

public class BookMutliCmdProvider extends BaseDBProvider {
	
	private String newline = "\n";
	
	/**
	 * String.valueOf turns a null into the text "null" before escaping, so the result is always a
	 * quoted SQL literal with inner single quotes doubled.
	 */
	private static String quoted(String value) {
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}
	
	/**
	 * 根据bookId取得总阅读时间，包括已上传和未上传
	 * */
	private String getTotalReadTimeByBookId(String userID, String bookId) {
		// Builds one query that adds the seconds already in LocalReadReport to the seconds still
		// only in Log (logType '4') for one user and book.
		StringBuffer logSQL = new StringBuffer();		
		String logWhereStr = " WHERE userId = "+quoted(userID)+" AND bookId = "+quoted(bookId)+" ";
		
		logSQL.append("SELECT report.userId, SUM(report.totalReadTimeSec) AS totalReadTimeSec ");
		logSQL.append("FROM ( ");
		logSQL.append("		SELECT 'result_sync' AS type, userId, totalReadTime AS totalReadTimeSec ");
		logSQL.append("		FROM LocalReadReport ");
		logSQL.append(" "+logWhereStr+" ");
		logSQL.append("		UNION ALL ");
		// Log times are in milliseconds, so the summed span is divided by 1000 with integer
		// truncation, e.g. start 1000 and end 61000 give 60 seconds.
		logSQL.append("		SELECT 'result_log' AS type, userId, (SUM(CAST(endTime AS INTEGER) - CAST(startTime AS INTEGER))/1000) AS totalReadTimeSec ");
		logSQL.append("		FROM Log ");
		logSQL.append("		WHERE logType='4' AND userId = "+quoted(userID)+" AND bookId = "+quoted(bookId)+" ");
		// Either branch can be NULL when it matches no rows, because SUM over nothing is NULL, so
		// such rows are dropped before the outer SUM adds the synced and unsynced seconds.
		logSQL.append(") AS report WHERE totalReadTimeSec IS NOT NULL ");
		return logSQL.toString();
		
	}

	/**
	 * Sums the reading seconds per book from Log rows already marked uploaded (isUpdatedPIS = 1),
	 * in the same shape as LocalReadReport rows.
	 */
	private String getLogToLocalReadReport(String userID) {
		StringBuffer result = new StringBuffer();
		// Durations are in milliseconds, so the total is divided by 1000 and truncated to whole
		// seconds.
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
		// condition is true only for the row whose publishTime reaches the latest subscribed
		// publishTime for its ISBN, and the WHERE keeps just those rows.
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
		// STRFTIME('%s','now') is the current Unix time in seconds, so publishTime and
		// unAvailableTime are compared as second values: published already and not yet expired.
		result.append(" 									AND CAST(publishTime AS INTEGER) <=  STRFTIME('%s','now') ");
		result.append(" 									AND CAST(orderTime AS INTEGER) >= 0 ");
		result.append(" 									AND CAST(unAvailableTime AS INTEGER) >  STRFTIME('%s','now')) ");
		// Drops type '1' orders whose package has no matching available UserPKG row, since the
		// LEFT JOIN leaves packageId NULL for them.
		result.append(" 								AND NOT (CloudOrderDetail.orderType = '1' AND UserPkg.packageId IS NULL) ");
		result.append("					) AS CloudOrderDetail ");
		result.append("						ON [CloudBookList].[bookId] = [CloudOrderDetail].[bookId] ");
		result.append(" 				AND [CloudBookList].[userId] = [CloudOrderDetail].[userId] ");
		result.append("					LEFT JOIN BookDownloaded ");
		result.append("						ON [BookDownloaded].[bookId] = [BookDetail].[bookId] ");
		result.append(" 				AND [BookDownloaded].[userId] = [CloudOrderDetail].[userId] ");
		result.append("					WHERE [CloudBookList].[userId] = [CloudOrderDetail].[userId] ");
		result.append("						AND condition >= 1 ");

		// packageId must not be null; "-1" means every package, "0" selects orderType '0',
		// anything else filters on that packageId.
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
			// Category ids 150000 and 130000 are not real categoryId values, so they skip the
			// plain category filter and use the multimedia filters below.
			if (!categoryId.equals("-1") && !categoryId.equals("150000")) {
				if(!categoryId.equals("130000")){
					result.append("        			AND [BookDetail].[categoryId] = " + quoted(categoryId) + " ");
				}
			} 
		}
		
		if(categoryId.equals("150000")){
			// 150000 selects multimedia books whose custom category has categoryType 1, and 130000
			// those with categoryType 2.
			result.append("    AND BookDetail.multiMedia = 1 AND [CustomCategories].[categoryType] = 1");
		}
		if(categoryId.equals("130000")){
			result.append("    AND BookDetail.multiMedia = 1 AND [CustomCategories].[categoryType] = 2");
		}

		result.append("					ORDER BY [BookDownloaded].isDownloaded ASC, [BookDownloaded].lastReadTime ASC,  ");
		result.append("						[BookDownloaded].downloadTime ASC, CAST(publishTime AS INTEGER) ASC, ");
		result.append("						[CloudBookList].bookId ASC, [CloudOrderDetail].orderType DESC ");
		result.append("				) ");
		result.append("			GROUP BY  bookId ");
		result.append("			ORDER BY isDownloaded ASC, lastReadTime ASC, downloadTime ASC, publishTime ASC, bookId ASC ");

		result.append("	) ");
		// multiCount is the number of book rows sharing a bookVersion after the per-book grouping.
		result.append("	GROUP BY bookVersion ");

		// The final order is by numeric publishTime, with bookId ascending as the tie-break.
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
		StringBuffer subQuery=new StringBuffer();
		// Unlike the other overload, custom categories are limited to this user before joining on
		// categoryId.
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
		result.append(" 								CloudOrderDetail.packageId, bookId, CloudOrderDetail.userId, CAST(CPPublishTime AS INTEGER) AS CPPublishTime, CAST(unAvailableTime AS INTEGER) AS unAvailableTime, CAST(publishTime AS INTEGER) AS publishTime, orderType ");
		result.append(" 							FROM CloudOrderDetail ");
		result.append(" 							LEFT JOIN UserPKG ");
		result.append(" 								ON [UserPKG].[userId] = [CloudOrderDetail].[userId] ");
		result.append(" 								AND [UserPKG].[packageId] = [CloudOrderDetail].[packageId]");
		result.append(" 							WHERE [CloudOrderDetail].userid = " + quoted(userID) + " ");
		// This variant keeps only orderType '1' and has no publish, order or expiry time checks.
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

		// The ordering clause is only added on SDK level 30 and above; below that the statement
		// has no ORDER BY.
		if (android.os.Build.VERSION.SDK_INT >= 30) {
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
		StringBuffer result = new StringBuffer();
		result.append("SELECT packages._id, packages.packageName, packages.packageId AS packageId, ");
		result.append("startDate, endDate, available ");
		result.append("FROM UserPkg ");
		result.append("INNER JOIN Packages ");
		result.append("ON UserPkg.packageId = Packages.packageId ");
		result.append("WHERE available = '1' ");
		result.append("\tAND userId = " + quoted(userId) + " ");
		// Available packages for this user, earliest start date first.
		result.append("ORDER BY startDate ");
		return result.toString();
	}
	/**
	 * 根据用户ID，获取套餐
	 * **/
	private String getUserAllPackages(String userId){
		StringBuffer result = new StringBuffer();
		result.append("SELECT packages._id, packages.packageName, packages.packageId AS packageId, ");
		result.append("startDate, endDate, available ");
		result.append("FROM UserPkg ");
		result.append("INNER JOIN Packages ");
		result.append("ON UserPkg.packageId = Packages.packageId ");
		// Same as the current package query but without the available filter, so expired packages
		// are included.
		result.append("WHERE userId = " + quoted(userId) + " ");
		result.append("ORDER BY startDate ");
		return result.toString();
	}
	
	private String getUserPackageHistory(String userId){
		StringBuffer result = new StringBuffer();
		result.append("SELECT packageId, type, isNewRentPkg FROM UserPkg ");
		result.append("WHERE userId = " + quoted(userId) + " ");
		return result.toString();
	}
	
	private String getBookshelfUserPackage(String userId, String customCategoryId, boolean descript){
		StringBuffer result = new StringBuffer();
		result.append("SELECT Packages._id, Packages.packageName, Packages.packageId, UserPkg.showSubCategory, ");
		result.append("UserPkg.type, UserPkg.isNewRentPkg, Packages.planId, Packages.planName, ");
		result.append("Packages.backgroundPhone, Packages.backgroundPad, Packages.mainTitle, ");
		result.append("Packages.subTitle FROM UserPkg ");
		result.append("\tINNER JOIN Packages ON UserPkg.packageId = Packages.packageId ");
		result.append("WHERE UserPkg.userId = "+quoted(userId)+" ");
		// Grouping by packageId returns one row per package even when the user has several UserPkg
		// rows for it.
		result.append("GROUP BY Packages.packageId ");

		return result.toString();
	}

	private String getCustomCategoryList(String userId){	
		
		StringBuffer result = new StringBuffer();
		result.append(" SELECT CustomCategories._id, CustomCategories.customCategoryId, name, rank, ");
		// A category with no downloaded books still produces one joined row with NULL columns,
		// which COUNT(*) would count as 1, so it is reported as 0.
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
		StringBuffer result = new StringBuffer();
		String itemSQL = getTrackBookCmd(userID, desc, categoryId, packageId);
		// Totals the seriesNumber column of every row that the track book query returns.
		result.append(" SELECT SUM(seriesNumber) AS totalCount " + newline);
		result.append(" FROM " + newline);
		result.append(" ( " + itemSQL + " ) " + newline);
		
		return result.toString();
	}
	
	/**
	 * 根据BookID,以及当前page获取当前的chapter以及该chapter的名字
	 * **/
	private String getChapterIdByPageCmd(String bookId, int page) {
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
		boolean ALLCategory = false; 			//图书分类为全部
		boolean ALLPackage = false;				//套餐为全部
		
		StringBuilder result = new StringBuilder();
		ALLCategory 	= (categoryId == null || categoryId.equals("") || categoryId.equals("-1"));
		ALLPackage 		= (packageId == null || packageId.equals("") || packageId.equals("-1"));
		
		// When condition is "true" the whole list query is wrapped so it returns one count row;
		// the matching close parenthesis is appended at the end.
		if(condition.equals("true")){
			result.append("SELECT COUNT(*) AS count FROM( ");
		}
		
		String preferTable = "";

		preferTable = " BookDownloaded ";
		// 查询Book内容信息
		result.append("SELECT Categories.categoryId AS categoryId, Categories.categoryName AS categoryName, packageId, CloudBookList._id AS _id, ");
		// Each local book counts as 1 in seriesNumber.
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
		// Only orders with orderType '2' belong to this list.
		result.append("   		WHERE userid = "+quoted(userID)+" AND ordertype = '2' ");
		result.append("		) AS CloudOrderDetail ON [BookDownloaded].[bookid] = [CloudOrderDetail].[bookid] ");
		result.append("    AND [CloudOrderDetail].[userId] = [BookDownloaded].[userId] ");
		result.append("    INNER JOIN Categories ON [Categories].[categoryId] = [BookDetail].[categoryId] ");
		// Only books already fully downloaded by this user are listed.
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
			// Package "0" is matched against ordertype, other ids against packageId; null, empty
			// or "-1" means every package.
			if (packageId.equals("0")) {
				result.append(" AND [CloudOrderDetail].[ordertype] = " + quoted(packageId) + " ");
			} else {
				result.append(" AND [CloudOrderDetail].[packageId] = " + quoted(packageId)
								+ " ");
			}
		}
		
		// A sortType ending in "0" sorts by download time; any other value sorts by last read time
		// and so also skips books never read.
		if(!sortType.endsWith("0")){
			result.append(" AND [BookDownloaded].[lastReadTime] <> '' ");
		}
		
		// "-1" means every format.
		if(!bookFormat.equals("-1")){
			result.append("    AND [BookDetail].[format] = "+quoted(bookFormat)+" ");
		}
		result.append(" GROUP BY CloudBookList.bookid ");
		if(sortType.endsWith("0")){
			result.append("ORDER BY [BookDownloaded].[downloadTime] DESC ");
		}else{
			result.append("ORDER BY [BookDownloaded].[lastReadTime] DESC ");
		}
		// bookId descending breaks ties within the same time.
		result.append(" ,[CloudOrderDetail].[bookId] DESC ");
		if(condition.equals("true")){
			result.append(" ) ");
		}
		
		
		
		return result.toString();
	}
	
	//更新章节百分比 UpdateBookDrawLinePercentInChapter
	private String UpdateBookDrawLinePercentInChapter() {
		StringBuilder subQuery = new StringBuilder();
		subQuery.append(" SELECT \t");
		// Position inside the chapter: with chapterMax 10, percent 35 and chapter 4, 10 * (0.35 -
		// 0.3) = 0.5, stored as 50; results under 0.000001 are stored as 0.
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
		// Correlates on _id so each BookDrawLine row is updated from its own row only; rows with a
		// null or negative percent are left alone by the outer WHERE as well.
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
		// Correlates on _id so each BookMark row gets its own value; the formula matches the draw
		// line update, e.g. percent 35, chapter 4 of 10 gives 50.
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
		StringBuilder subQuery = new StringBuilder();
		subQuery.append(" SELECT \t");
		// Here rate is already a fraction and chapter is offset by 2, e.g. chapterMax 10, rate
		// 0.35, chapter 5 gives 10 * (0.35 - 0.3) = 0.5; values are clamped to the range 0 to 1.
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
		// Only rows with format 0 or 6 are rewritten, and the same filter is repeated on the outer
		// UPDATE so other formats keep their rate.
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
}
