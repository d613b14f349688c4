package com.cyvoria.eReader.db.provider;

import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.db.BaseDBProvider;

public class BookMutliCmdProvider extends BaseDBProvider {

	// 套書列表
	private String getSeriesBooksV5(String userId, String categoryId, String format, 
			String packageId, String ISBNId, String orderById, String isFromUnreadFunction, String subCategoryId,
			String categoryType) {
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
		
		command.append("\t\t\tORDER BY isDownloaded ASC, lastReadTime ASC, downloadTime ASC, publishTime ASC, bookId ASC "
				+ "\t\t) " 
				+ "\t\tGROUP BY bookVersion " 
				+ "\t\tORDER BY orderById DESC, CAST(publishTime AS INTEGER) ASC , bookId ASC "
				+ ") "
				+ "GROUP BY ISBNId, orderById "
				+ "ORDER BY orderById ASC, CAST(publishTime AS INTEGER) DESC , bookId DESC ");
		
		return command.toString();
	}

	private String getBookSelfBaseDetail(String userId, String categoryId, String format, 
			String packageId, String ISBNId, String orderById, String subCategoryId,
			String categoryType) {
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
			if ("1".equals(orderById)) {
				sAllCommand.append("\t\tAND orderById = 18 ");
			} else {
				sAllCommand.append(" \t\tAND orderById = 1 ");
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
	
	private String getBookSelfBaseDetailOld(String userId, String categoryId, String format, 
			String packageId, String ISBNId, String orderById, String subCategoryId,
			String categoryType, boolean isNeedAllBook) {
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

		if (BookLogic.isExtraCategoryId(categoryId) || BookLogic.isExtraCategoryId(subCategoryId)) {
			sAllCommand.append("\t\tAND [BookDetail].[extraCategoryId] = '");
			if (BookLogic.isExtraCategoryId(categoryId))
				sAllCommand.append(categoryId);
			else
				sAllCommand.append(subCategoryId);
			sAllCommand.append("' ");
		} else {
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

}
