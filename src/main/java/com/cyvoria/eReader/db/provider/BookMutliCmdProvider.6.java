package com.cyvoria.eReader.db.provider;

import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.db.BaseDBProvider;

// Builds SQL query strings for books, chapters, cloud orders, and a user's personal documents
// (notes, marks, paints, cuts).
public class BookMutliCmdProvider extends BaseDBProvider {

	/**
	 * Doubles each single quote so the value stays inside a '...' SQL literal, e.g. O'Neil becomes
	 * O''Neil. A null input returns null, which string concatenation turns into the text null.
	 */
	private static String escapeLiteral(String value) {
		return (value == null) ? null : value.replace("'", "''");
	}

	//itemDetail
	private String getBookAllItemInfoByMask(String bookId, String mask) {
		// Passing a null chapterId leaves out the chapter filter, so every chapter of the book is
		// listed.
		return getChapterAllItemInfoByMask(bookId, null, mask);
	}

	/**
	 * Builds the item (page file) listing of a book, optionally for one chapter. Rows are ordered
	 * by chapter number, then by pageNo.
	 */
	private String getChapterAllItemInfoByMask(String bookId, String chapterId, String mask) {
		bookId = escapeLiteral(bookId);
		chapterId = escapeLiteral(chapterId);
		String condition = "";
		// A null or empty chapterId adds no chapter filter. Otherwise the text ends in a space, so
		// it can sit directly before ORDER BY.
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
		.append("\t\t\t( ");
		// Applied only to format 6: excludes chapters named "index"
		String indexCondition = "";
		// Only mask "1" hides table-of-contents chapters. ASCII spaces and the ideographic space
		// U+3000 are removed from the name, which is then compared against the two contents titles
		// and, case-insensitively, against 'index'. For example, " Index " becomes 'index' and is
		// excluded. Any other mask, or null, leaves both conditions empty.
		if ((mask != null) && mask.equals("1")) {
			condition = "(REPLACE(REPLACE(name, ' ', ''), '\u3000', '') NOT IN ('目錄', '目录') AND LOWER(REPLACE(REPLACE(name, ' ', ''), '\u3000', '')) <> 'index') AND ";
			// Format 6 drops only chapters named index and keeps the contents titles.
			indexCondition = "LOWER(REPLACE(REPLACE(name, ' ', ''), '\u3000', '')) <> 'index' AND ";
		}
		// Both condition strings end in "AND ", so they must be placed directly before the format
		// test.
		command.append("\t\t\t\t(" + condition + "Detail.format = 0) OR ")
		.append(" \t\t\t\t(" + condition + "Detail.format = 7) OR ")
		.append(" \t\t\t\t(" + indexCondition + "Detail.format = 6) ")
		.append("\t\t\t) OR  ")
		.append("\t\tDetail.format == 5 AND ")
		.append("\t\tchapter NOT IN (SELECT chapter FROM BookMask WHERE bookId = '" + bookId + "' AND CAST(availableTime AS INTEGER) > strftime('%s','now') ) AND ")
		.append("\t\tbookId ='" + bookId + "' " + chapterCondition + " ")
		.append("ORDER BY Chapter.chapter, pageNo ASC ");

		return command.toString();
	}

	/**
	 * Returns the publishTime of one monthly order (ordertype 1) whose window holds now:
	 * publishTime <= now < unAvailableTime. The order and its user package must both be available.
	 * Times are Unix seconds compared with strftime('%s','now'). LIMIT 1 picks the lowest
	 * packageId.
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
		// Builds the detail query for one book of one user, joining orders, book details, the
		// user's package and the recommendation data.
		userId = escapeLiteral(userId);
		bookId = escapeLiteral(bookId);
		StringBuffer cmd = new StringBuffer();
		// isBookTimeOn is 1 only when both times are present and now lies in [publishTime,
		// unAvailableTime). Order types 2 and 1 match regardless of time, while type 0 matches
		// only once orderTime has passed. Rows are sorted by orderType ascending, then by newest
		// orderTime, then by lowest packageId, and at most 3 are returned. rBook is a COUNT(*)
		// aggregate, so it always yields exactly one row and the LEFT JOIN never drops or
		// multiplies rows. isRecommend is 0 when nothing matches.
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
		// Lists the packageIds of the user's available packages whose orders contain this book. No
		// ordering is applied.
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
	 * Draw-line notes of one user. The INNER JOIN through BookDownloaded.BDId keeps only notes
	 * tied to a downloaded book. The LEFT JOIN on ChapterDetail keeps notes whose chapter has no
	 * detail row, with a null name.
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
	 * Same shape as the draw-line query, for paints, adding the paint's fileName. Only paints
	 * linked to a downloaded book are returned.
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
	 * Same shape as the paint query, for cuts. Only cuts linked to a downloaded book are returned.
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

	/**
	 * Unites bookmarks, memos, cuts, paints, book draw lines and article draw lines into one list.
	 * UNION pairs columns by position, so every SELECT must keep the same count and order, with
	 * literals filling absent columns. UNION also removes identical rows. The paint branch groups
	 * by page, giving one row per painted page. Article draw lines appear only when a
	 * CollectArticles row matches both articleId and type.
	 */
	private String getMyDocDataByUser(String userId, String typeselect, String orderselect) {
		userId = escapeLiteral(userId);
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
		// valueOf throws IllegalArgumentException for an unknown name and NullPointerException for
		// null, so both selectors must be exact enum names.
		PersonalLogic.MyDocOrder order = PersonalLogic.MyDocOrder.valueOf(orderselect);
		PersonalLogic.MyDocType type = PersonalLogic.MyDocType.valueOf(typeselect);
		if (order == PersonalLogic.MyDocOrder.BY_BOOKID) {
			// BY_BOOKID first reduces the documents to one row per book (bid) carrying a last_time
			// used to rank books. It then joins back to every document of that book and user.
			// docCommon is embedded twice, so userId is substituted in both copies.
			selectDocCommon = new StringBuffer(" SELECT * FROM ( " + " \tSELECT * FROM ( " + 
					"\t\tSELECT bookId AS bid, userId AS uid, lastModifiedTime AS last_time FROM ( " + docCommon + " ) " +
					"\t\tORDER BY CAST (last_time AS INTEGER) ASC " +
					"\t) AS docs " + 
					"\tGROUP BY bid " + "\tORDER BY CAST (last_time AS INTEGER) DESC " +
					" ) AS " + " data_docs LEFT JOIN ( " + 
					docCommon + 
					" ) AS my_docs ON bookId = bid AND userId = uid ");
		} else {
			// Every other order wraps the union once, so the alias my_docs is still available to
			// the type filter below.
			selectDocCommon = new StringBuffer("SELECT * FROM  ( " + docCommon + " ) AS my_docs  ");
		}
		
		cmd = selectDocCommon;
		
		// ALL, and any type not listed here, adds no WHERE clause.
		if (type != PersonalLogic.MyDocType.ALL) {
			if (type == PersonalLogic.MyDocType.CUT) {
				// MyDocType.CUT selects rows tagged 'Memo', not 'Cut'.
				cmd.append("WHERE my_docs.Type = 'Memo' ");
			} else if (type == PersonalLogic.MyDocType.NOTE) {
				// The OR is unparenthesised. This is only correct while no further condition is
				// appended, because a later AND would bind only to the second term.
				cmd.append("WHERE my_docs.Type = 'DrawLineNote' OR ");
				cmd.append("my_docs.Type = 'ArticleDrawLineNote' ");
			} else if (type == PersonalLogic.MyDocType.TUYA) {
				cmd.append("WHERE my_docs.Type = 'Paint' ");
			} else if (type == PersonalLogic.MyDocType.MARK) {
				cmd.append("WHERE my_docs.Type = 'BookMark' ");
			}
		}

		// Books are ordered by their last_time, newest first, then documents within each book by
		// lastModifiedTime. The CAST makes times compare as numbers rather than as text.
		if (order == PersonalLogic.MyDocOrder.BY_BOOKID) {
			cmd.append("ORDER BY last_time DESC, CAST( bookId AS INTEGER )  DESC, CAST( lastModifiedTime AS INTEGER )  DESC ");
		} else if (order == PersonalLogic.MyDocOrder.BY_TIME) {
			// Any other order value adds no ORDER BY, leaving row order to SQLite.
			cmd.append("ORDER BY CAST( lastModifiedTime AS INTEGER )  DESC, CAST( bookId AS INTEGER )  DESC ");
		}

		return cmd.toString();
	}

}
