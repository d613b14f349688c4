package com.cyvoria.eReader.db.provider;

import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import com.cyvoria.eReader.db.BaseDBProvider;
import com.cyvoria.eReader.db.book.table.BookDetailTable;
import com.cyvoria.eReader.db.book.table.CloudOrderDetailTable;

public class BookMutliCmdProvider extends BaseDBProvider {

	@SuppressWarnings("unused")
	private String getLocalDownloadedSeriesContent(String userId,
			String version, String userType, String pickup, String status,
			String isbnId) {
		// The inner query is left without its closing parenthesis; the ") WHERE" appended next
		// closes it, and the "SELECT * FROM ( " prefix opens it, so both steps must stay together.
		String subQuery = getLocalDownloadedContent(userId, version, userType,
				pickup, status, "false", "false", "false");

		subQuery += ") WHERE ISBNId = " + sqlLiteral(isbnId);
		String query = "SELECT * FROM ( " + subQuery;

		return query;
	}

	/**
	 * Matches every BookDetail row that shares the bookVersion of the given book, then keeps only
	 * those with a RecommendBook row for this user.
	 */
	private String getRecommendBookByMultipleBook(String userId, String bookId) {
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

		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder
				.append("SELECT customCategoryId, name FROM CustomCategories WHERE ");
		// A packageId of "0" selects categories with categorySourceType '2'; any other value
		// selects type '1' categories of that package.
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
		String whereClause = " WHERE name = " + sqlLiteral(name);
		String sql = "SELECT * FROM Preference" + whereClause;
		return sql;
	}
	private String getPreferenceByUser(String name, String userId) {
		String whereClause = " WHERE name = " + sqlLiteral(name);
		String whereClause2 = " AND userId = " + sqlLiteral(userId);
		String sql = "SELECT * FROM Preference" + whereClause + whereClause2;
		return sql;
	}

	/**
	 * Returns -1 when values is null or has no name, otherwise the number of rows db.update
	 * changed.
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
		// With no userId, every Preference row with this name is updated, whatever its user.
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
	
	/**
	 * Returns the subscribed bookIds of the user that have no BookDetail row, or no
	 * CloudOrderDetail row for this user. Each scalar subquery yields NULL when nothing matches,
	 * and LIMIT 1 keeps it to a single value.
	 */
	private String getBookIdsFromNewSubscription(String userId) {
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
		StringBuilder sb = new StringBuilder();
		String category = "";
		// category is only ever one of two fixed column names, so it is concatenated without
		// quoting and is used in the select list, the join and the ORDER BY.
		if (subCategory) {
			category = "subCategoryId";
		} else {
			category = "categoryId";
		}

		sb.append("SELECT detail." + category + ", cat.name ");
		sb.append("\t\t, detail.multiMedia");
		sb.append(", cat.categoryType");
		sb.append(", cat.customCategoryId ");
		// The column is the name of custom category '150000' for multimedia books in a type 1
		// category, and -1 otherwise. If no such category row exists, the subquery gives NULL
		// rather than -1.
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

		// Same as the column above, but for type 2 categories and custom category '130000'.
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

		// The package filter here must match the ones in the two subqueries, so that the names
		// come from the same category source.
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
		StringBuffer sb = new StringBuffer();
		sb.append("SELECT last_time_bought_book, days_show_new_book FROM UserPkg ")
				.append("WHERE userId = " + sqlLiteral(userId) + " ");
		return sb.toString();
	}

	/**
	 * String.valueOf turns a null value into the text "null", so the query compares against the
	 * quoted string 'null', not SQL NULL. sqlEscapeString wraps the value in single quotes and
	 * doubles any embedded quote.
	 */
	private static String sqlLiteral(String value) {
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}

}
