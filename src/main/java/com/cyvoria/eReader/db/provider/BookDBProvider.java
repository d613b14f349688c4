/*
 * Exposes the app's book database as an Android content provider. A static UriMatcher turns each
 * content URI into an integer code, and that code picks a table name and table class for the
 * generic delete, insert, query, update and bulkInsert helpers in BaseDBProvider. Three query
 * codes skip that path and run hand-built SQL: unread mission counts, mission awards joined with
 * their resources, and the catalog chapters of an EPUB book. Four bulk-insert codes instead run an
 * update-then-insert loop inside one transaction. After a write succeeds, notifyOthers sends
 * change notifications on the BookMutliCmdProvider URIs, and one URI of this class, whose results
 * depend on the written table. The single database handle lives in a static field set by
 * initCreate, so every operation assumes initCreate has run and returned true.
 */
package com.cyvoria.eReader.db.provider;

import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.cyvoria.eReader.db.BaseDBProvider;
import com.cyvoria.eReader.db.HamiDatabase;
import com.cyvoria.eReader.db.book.BookDB4;
import com.cyvoria.eReader.db.book.table.AttentBookTable;
import com.cyvoria.eReader.db.book.table.AudioBookListTable;
import com.cyvoria.eReader.db.book.table.AudioCategoriesTable;
import com.cyvoria.eReader.db.book.table.AudioTrackTable;
import com.cyvoria.eReader.db.book.table.BannerTable;
import com.cyvoria.eReader.db.book.table.BlogCategoriesTable;
import com.cyvoria.eReader.db.book.table.BlogCategoryDataTable;
import com.cyvoria.eReader.db.book.table.BookCutTable;
import com.cyvoria.eReader.db.book.table.BookDetailTable;
import com.cyvoria.eReader.db.book.table.BookDownloadedTable;
import com.cyvoria.eReader.db.book.table.BookDrawLineTable;
import com.cyvoria.eReader.db.book.table.BookLimitationTable;
import com.cyvoria.eReader.db.book.table.BookMarkTable;
import com.cyvoria.eReader.db.book.table.BookMemoTable;
import com.cyvoria.eReader.db.book.table.BookPaintTable;
import com.cyvoria.eReader.db.book.table.BookSearchTable;
import com.cyvoria.eReader.db.book.table.BookSettingTable;
import com.cyvoria.eReader.db.book.table.BuyRecommendBookTable;
import com.cyvoria.eReader.db.book.table.CPBookSettingTable;
import com.cyvoria.eReader.db.book.table.CategoriesTable;
import com.cyvoria.eReader.db.book.table.ChapterDetailTable;
import com.cyvoria.eReader.db.book.table.ChapterDownloadedTable;
import com.cyvoria.eReader.db.book.table.CloudBookListTable;
import com.cyvoria.eReader.db.book.table.CloudOrderDetailTable;
import com.cyvoria.eReader.db.book.table.CollectArticlesTable;
import com.cyvoria.eReader.db.book.table.CommonModuleDataTable;
import com.cyvoria.eReader.db.book.table.CommonModuleTable;
import com.cyvoria.eReader.db.book.table.CustomCategoriesTable;
import com.cyvoria.eReader.db.book.table.DownloadHistoryTable;
import com.cyvoria.eReader.db.book.table.DownloadQueueTable;
import com.cyvoria.eReader.db.book.table.EPubChapterListTable;
import com.cyvoria.eReader.db.book.table.EPubInfoTable;
import com.cyvoria.eReader.db.book.table.EPubPageListTable;
import com.cyvoria.eReader.db.book.table.FeedSyncTable;
import com.cyvoria.eReader.db.book.table.HomeBannerTable;
import com.cyvoria.eReader.db.book.table.ItemDetailTable;
import com.cyvoria.eReader.db.book.table.LocalReadReportTable;
import com.cyvoria.eReader.db.book.table.LogTable;
import com.cyvoria.eReader.db.book.table.MissionActivityAwardsTable;
import com.cyvoria.eReader.db.book.table.MissionActivityConditionTable;
import com.cyvoria.eReader.db.book.table.MissionActivityContentTable;
import com.cyvoria.eReader.db.book.table.MissionActivityDownloadListTable;
import com.cyvoria.eReader.db.book.table.MissionActivitySearchListTable;
import com.cyvoria.eReader.db.book.table.MissionActivityTable;
import com.cyvoria.eReader.db.book.table.MissionAwardsResourcesTable;
import com.cyvoria.eReader.db.book.table.MissionAwardsTable;
import com.cyvoria.eReader.db.book.table.MissionExchangeRecordTable;
import com.cyvoria.eReader.db.book.table.MissionExchangeTable;
import com.cyvoria.eReader.db.book.table.MissionSignInTable;
import com.cyvoria.eReader.db.book.table.NewReleaseTable;
import com.cyvoria.eReader.db.book.table.OMIAEventArticleTable;
import com.cyvoria.eReader.db.book.table.PackagesTable;
import com.cyvoria.eReader.db.book.table.PopularTable;
import com.cyvoria.eReader.db.book.table.PushItemTable;
import com.cyvoria.eReader.db.book.table.QuestionsTable;
import com.cyvoria.eReader.db.book.table.ReadCountTable;
import com.cyvoria.eReader.db.book.table.ReadReportFavoriteBookTable;
import com.cyvoria.eReader.db.book.table.ReadReportFavoriteCategoryTable;
import com.cyvoria.eReader.db.book.table.ReadReportSummaryTable;
import com.cyvoria.eReader.db.book.table.ReadTimeRecordTable;
import com.cyvoria.eReader.db.book.table.ReadUsualTable;
import com.cyvoria.eReader.db.book.table.RecommendArticleTable;
import com.cyvoria.eReader.db.book.table.RecommendBookTable;
import com.cyvoria.eReader.db.book.table.SearchResultTable;
import com.cyvoria.eReader.db.book.table.SeriesBookTable;
import com.cyvoria.eReader.db.book.table.SeriesCountTable;
import com.cyvoria.eReader.db.book.table.SubCategoryTable;
import com.cyvoria.eReader.db.book.table.SubscriptionTable;
import com.cyvoria.eReader.db.book.table.SummaryTable;
import com.cyvoria.eReader.db.book.table.SyncDeletedNoteTable;
import com.cyvoria.eReader.db.book.table.TicketsTable;
import com.cyvoria.eReader.db.book.table.UserPKGTable;
import com.cyvoria.eReader.db.book.table.UserTable;
import com.cyvoria.eReader.db.book.table.VirtualFolderDetailTable;
import com.cyvoria.eReader.db.book.table.VirtualFolderTable;
import com.cyvoria.eReader.db.book.table.WebArticlesTable;

/**
 * Routing for a table is spread over five places that must stay in step: the URI constant, its
 * integer code, its addURI line in the static block, its case in both matchTableName and
 * matchTableClass, and, where views depend on it, a branch in notifyOthers. Adding a table without
 * every piece makes some operations throw IllegalArgumentException.
 */
public class BookDBProvider extends BaseDBProvider {

	/**
	 * Authority under which every code is registered with the matcher. Each URI constant below is
	 * parsed from a string that starts with this same authority, so a URI built elsewhere matches
	 * only if its authority equals this value exactly.
	 */
	public static final String AUTHORITY = "com.weldevan.eReader.db.provider.BookDBProvider";

	/**
	 * Built once in the static block at the end of the class. match returns one of the integer
	 * codes below, or UriMatcher.NO_MATCH (-1) for an unregistered path. The table switches turn
	 * that result into an IllegalArgumentException.
	 */
	private static final UriMatcher matcher;

	/**
	 * Static, so one handle is shared by every instance of this provider in the process, and it is
	 * replaced each time initCreate runs. It stays null until initCreate succeeds, and every other
	 * method uses it without a null check.
	 */
	private static HamiDatabase mDatabase;

	/**
	 * Returns true only when BookDB4.getDatabase gives back a non-null handle. A false result
	 * leaves mDatabase null, so any later operation on this provider would fail with a
	 * NullPointerException.
	 */
	@Override
	public boolean initCreate() {
		mDatabase = BookDB4.getDatabase(getContext());

		if (mDatabase != null) {
			return true;
		}

		return false;
	}

	/**
	 * The table is resolved from the URI before the database is touched, so an unknown URI throws
	 * IllegalArgumentException and nothing is deleted. notifyOthers runs only when at least one
	 * row was removed; deleting zero rows sends none of its extra notifications.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		String table = matchTableName("delete", uri);

		int deleteCount = super.delete(mDatabase, table, uri, selection, selectionArgs, true);

		if (deleteCount > 0) {
			notifyOthers(table);
		}

		return deleteCount;
	}

	/**
	 * Needs both the table name and the table class from the two parallel switches, so a URI
	 * missing from either one throws before anything is inserted. A null Uri from the base insert
	 * counts as failure, and notifyOthers is then skipped.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		String table = matchTableName("insert", uri);
		Class<?> table_class = matchTableClass("insert", uri);

		Uri ncUri = super.insert(mDatabase, table, table_class, uri, values, true);

		if (ncUri != null) {
			notifyOthers(table);
		}

		return ncUri;
	}

	/**
	 * The three special codes are checked first, each with its own match call; every other code
	 * goes to the generic base query on the mapped table. For the special codes, callers pass
	 * parameters through selectionArgs rather than a selection. The projection is ignored, and
	 * sortOrder is overwritten with the generated SQL text. selectionArgs must hold at least one
	 * element for these codes, or the [0] index throws.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		if (matcher.match(uri) == MissionUnReadCount) {
			// selectionArgs[0] is the user id. The cursor that comes back has exactly two rows,
			// one for each Type value.
			sortOrder = getMissionUnReadCount(selectionArgs[0]);

			// rawQuery gets no bind arguments, because the builder has already escaped the values
			// into the SQL text.
			Cursor cursor = mDatabase.getReadableDatabase().rawQuery(sortOrder, null);

			// Registering the cursor on the request URI lets it be refreshed when notifyOthers
			// signals URI_MissionUnReadCount, which happens after writes to MissionActivity or
			// MissionAwards.
			cursor.setNotificationUri(getContext().getContentResolver(), uri);

			return cursor;
		} else if (matcher.match(uri) == MissionAwards) {
			// Arguments are the userId, then an optional dataId and an optional read filter. An
			// array of length 1 passes null for both, which drops those conditions. Example:
			// {"u1"} lists every award of user u1, while {"u1", null, "0"} lists only the awards
			// whose read column equals '0'.
			sortOrder = getMissionAwardsList(selectionArgs[0], selectionArgs.length > 1 ? selectionArgs[1] : null,
					selectionArgs.length > 2 ? selectionArgs[2] : null);

			Cursor cursor = mDatabase.getReadableDatabase().rawQuery(sortOrder, null);

			cursor.setNotificationUri(getContext().getContentResolver(), uri);

			return cursor;
		} else if (matcher.match(uri) == EPubChapterListLoader) {
			// Arguments are userId, bookId and an optional sort key. Only the word catalogOrder,
			// in any letter case, switches the ordering away from the sort column.
			sortOrder = getEPubChapterListLoader(selectionArgs[0], selectionArgs.length > 1 ? selectionArgs[1] : null,
					selectionArgs.length > 2 ? selectionArgs[2] : null);

			Cursor cursor = mDatabase.getReadableDatabase().rawQuery(sortOrder, null);

			cursor.setNotificationUri(getContext().getContentResolver(), uri);

			return cursor;
		}

		// Reached by every code other than the three above. An unknown URI throws here, before any
		// database access.
		String table = matchTableName("query", uri);

		return super.query(mDatabase, table, uri, projection, selection, selectionArgs, sortOrder, true);
	}

	/**
	 * Builds a query for one user's catalog entries of one book: rows of EPubChapterList whose
	 * showInCatalog is '1'. String.valueOf turns a null id into the text null, so a null userId or
	 * bookId is compared against that literal text instead of raising an error. Example: ("u1",
	 * "b9", "CATALOGORDER") gives SELECT * FROM EPubChapterList WHERE userId = 'u1' AND bookId =
	 * 'b9' AND showInCatalog = '1' ORDER BY catalogOrder ASC.
	 */
	private String getEPubChapterListLoader(String userId, String bookId, String sortOrder) {
		StringBuffer sql = new StringBuffer("SELECT * FROM EPubChapterList");
		// sqlEscapeString wraps the value in single quotes and doubles any quote inside it. An id
		// such as O'Hara becomes 'O''Hara', so the value cannot end the literal early.
		sql.append(" WHERE userId = " + DatabaseUtils.sqlEscapeString(String.valueOf(userId)));
		sql.append(" AND bookId = " + DatabaseUtils.sqlEscapeString(String.valueOf(bookId)));
		sql.append(" AND showInCatalog = '1'");

		// The null and length checks only guard equalsIgnoreCase. Any other value, including null
		// or an empty string, falls back to ORDER BY sort.
		if (sortOrder != null && sortOrder.length() > 0 && sortOrder.equalsIgnoreCase("catalogOrder")) {
			sql.append(" ORDER BY catalogOrder ASC");
		} else {
			sql.append(" ORDER BY sort ASC");
		}

		return sql.toString();
	}

	/**
	 * Returns two one-row aggregates joined by UNION: unread MissionActivity rows tagged Activity
	 * and unread MissionAwards rows tagged Awards. COUNT without GROUP BY always yields a row, so
	 * a user with nothing unread still gets two rows with DataCount 0. UNION removes duplicate
	 * rows, but the differing Type literal keeps both. Example: 3 unread activities and 1 unread
	 * award give ('Activity', 3) and ('Awards', 1). There is no ORDER BY, so readers should pick
	 * each row by its Type column rather than by its position.
	 */
	private String getMissionUnReadCount(String userId) {
		StringBuffer sql = new StringBuffer();

		// COUNT over the _id column named by MissionActivityTable counts the rows whose id is not
		// null.
		sql.append("SELECT 'Activity' AS Type, COUNT(" + MissionActivityTable._id + ") AS DataCount");
		sql.append(" FROM MissionActivity");
		sql.append(" WHERE userId = " + DatabaseUtils.sqlEscapeString(String.valueOf(userId)));
		// read = 0 is the unread test; rows with any other read value are left out of the count.
		sql.append(" AND read = 0");
		sql.append(" UNION ");
		// The second half repeats the same shape for MissionAwards. UNION requires both halves to
		// return the same two columns, so a column added to one side must be added to the other as
		// well.
		sql.append("SELECT 'Awards' AS Type, COUNT(" + MissionAwardsTable._id + ") AS DataCount");
		sql.append(" FROM MissionAwards");
		sql.append(" WHERE userId = " + DatabaseUtils.sqlEscapeString(String.valueOf(userId)));
		sql.append(" AND read = 0");

		return sql.toString();
	}

	/**
	 * Lists one user's awards, each widened with the columns of the MissionAwardsResources row
	 * that shares its dataId and userId. Because this is a LEFT JOIN, an award with no resource
	 * row still appears, with the MAR columns null. An award with several resource rows appears
	 * once per resource. The dataId and read filters are added only when they are non-null. Rows
	 * run from the latest expiration down, and by dataId descending among equal expirations.
	 */
	private String getMissionAwardsList(String userId, String dataId, String read) {
		StringBuffer sql = new StringBuffer("");

		// The tab and space prefixes only keep tokens apart in the generated SQL. Every appended
		// fragment must begin with whitespace, or adjacent words would run together.
		sql.append("SELECT");
		sql.append("\t MA.*");
		sql.append("\t , MAR.type, MAR.limitation");
		sql.append("\t , MAR.type_name, MAR.points");
		sql.append("\t , MAR.serial_no, MAR.data_reply");
		sql.append("\t , MAR.reply_status");
		sql.append(" FROM");
		sql.append("\t MissionAwards MA LEFT JOIN");
		sql.append("\t MissionAwardsResources MAR ON");
		sql.append("\t MA.dataId = MAR.dataId");
		// The join condition ends in WHERE, so the user filter that follows is always present. The
		// optional AND clauses can then be appended without checking whether a WHERE already
		// exists.
		sql.append("\t AND MA.userId = MAR.userId WHERE");
		sql.append("\t  MA.userId = " + DatabaseUtils.sqlEscapeString(String.valueOf(userId)));

		if (dataId != null) {
			// dataId is quoted as text, so a dataId of 42 becomes MA.dataId = '42'.
			sql.append("  AND MA.dataId = " + DatabaseUtils.sqlEscapeString(dataId));
		}

		if (read != null) {
			// read is compared as a quoted literal too, for example MA.read = '0'.
			sql.append("  AND MA.read = " + DatabaseUtils.sqlEscapeString(read));
		}

		// Two sort keys give a stable order when several awards share an expiration value.
		sql.append(" ORDER BY");
		sql.append("\t  MA.expiration DESC, ");
		sql.append("\t  MA.dataId DESC");

		return sql.toString();
	}

	/**
	 * Same pattern as delete: resolve the table first, so an unknown URI throws before any write.
	 * notifyOthers runs only when the base update reports at least one changed row.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		String table = matchTableName("update", uri);

		int updateCount = super.update(mDatabase, table, uri, values, selection, selectionArgs, true);

		if (updateCount > 0) {
			notifyOthers(table);
		}

		return updateCount;
	}

	/**
	 * Four codes skip the base bulk insert and use serverInsertOrUpdate, which updates an existing
	 * row by its key columns or inserts a new one. For these codes the method returns 0 and calls
	 * no notifyOthers, whatever was written. Every other code goes through the base bulkInsert,
	 * whose count decides whether notifyOthers runs.
	 */
	@Override
	public int bulkInsert(Uri uri, ContentValues[] allValues) {
		switch (matcher.match(uri)) {
		case MissionAwardsResources:
			// Each branch passes the same literal table name that matchTableName gives for the
			// code, plus the class that picks the key-matching helper inside serverInsertOrUpdate.
			serverInsertOrUpdate(mDatabase.getWritableDatabase(), "MissionAwardsResources",
					MissionAwardsResourcesTable.class, allValues);

			return 0;
		case BlogCategories:
			serverInsertOrUpdate(mDatabase.getWritableDatabase(), "BlogCategories",
					BlogCategoriesTable.class, allValues);

			return 0;
		case BlogCategoryData:
			serverInsertOrUpdate(mDatabase.getWritableDatabase(), "BlogCategoryData",
					BlogCategoryDataTable.class, allValues);

			return 0;
		case AudioBookList:
			serverInsertOrUpdate(mDatabase.getWritableDatabase(), "AudioBookList",
					AudioBookListTable.class, allValues);

			return 0;
		default:
			break;
		}

		// Codes not handled above need a case in both switches, or this throws
		// IllegalArgumentException.
		String table = matchTableName("bulkInsert", uri);
		Class<?> table_class = matchTableClass("bulkInsert", uri);

		// The count from the base helper is both the return value and the trigger for the change
		// notifications below.
		int insertCount = super.bulkInsert(mDatabase, table, table_class, uri, allValues, true);

		if (insertCount > 0) {
			notifyOthers(table);
		}

		return insertCount;
	}

	// Updates the matching row for each value set and inserts it when nothing was updated.
	private void serverInsertOrUpdate(SQLiteDatabase db, String tableName, Class<?> table_class, ContentValues[] values) {
		// A null class, or a null or empty batch, returns before any transaction is opened.
		if (table_class == null || values == null || values.length <= 0) {
			return;
		}

		// One transaction wraps the batch, so the many small writes are not each committed on
		// their own. yieldIfContendedSafely can commit and reopen the transaction between rows, so
		// a later failure rolls back only the rows written since the last yield.
		db.beginTransaction();
		try {
			// Starts at -1, meaning no row was updated. For a class outside the four branches it
			// never changes, so every value in the batch is inserted.
			int rows = -1;

			// Values are handled strictly in array order. If two entries share a key, the later
			// one updates the row the earlier one inserted.
			for (ContentValues contentValues : values) {
				if (table_class == MissionAwardsResourcesTable.class) {
					rows = updateMissionAwardsResources(db, contentValues);
				} else if (table_class == BlogCategoriesTable.class) {
					rows = updateBlogCategories(db, contentValues);

				} else if (table_class == BlogCategoryDataTable.class) {
					rows = updateBlogCategoryData(db, contentValues);
				} else if (table_class == AudioBookListTable.class) {
					rows = updateAudioBookList(db, contentValues);
				}

				// db.update returns the number of rows changed, so 0 means no row has that key and
				// the value is inserted instead. Example: an AudioBookList value with uniqueId x
				// updates the existing x row and returns 1; if there is none, it returns 0 and a
				// new row is inserted.
				if (rows < 1) {
					serverInsert(db, tableName, contentValues);
				}

				// Lets threads waiting on the database run between rows. The transaction is
				// treated as successful up to this point, which is why setTransactionSuccessful is
				// called only once the loop has finished.
				db.yieldIfContendedSafely();
			}
			// Reached only when no value threw, and endTransaction then commits. On an exception,
			// the stack trace is printed and endTransaction rolls back the open part. The caller
			// gets no sign of the failure.
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Returns -1 for a null table name or null values; otherwise returns the row id from
	 * SQLiteDatabase.insert, which is itself -1 when the insert fails, narrowed to int.
	 */
	private int serverInsert(SQLiteDatabase db, String tableName, ContentValues values) {
		if (tableName == null || values == null) {
			return -1;
		}

		return (int) db.insert(tableName, null, values);
	}

	/**
	 * The key for this table is the pair dataId and userId. Both are read from the same values
	 * that are written, so the key columns are rewritten with their own values. Example: values
	 * with dataId 7 and userId u1 update the row where dataId = '7' and userId = 'u1', returning 1
	 * if that row exists and 0 if not.
	 */
	private int updateMissionAwardsResources(SQLiteDatabase db, ContentValues values) {
		if (values == null) {
			return -1;
		}

		String whereClause = "dataId = ? AND userId = ? ";
		String[] whereArgs = new String[] { values.getAsString("dataId"),
				values.getAsString("userId") };

		return db.update("MissionAwardsResources", values, whereClause, whereArgs);
	}

	/**
	 * The key is userId plus categoryId, so the same category under two users is kept as two
	 * separate rows.
	 */
	private int updateBlogCategories(SQLiteDatabase db, ContentValues values) {
		if (values == null) {
			return -1;
		}

		String whereClause = "userId = ? AND categoryId = ? ";
		String[] whereArgs = new String[] { values.getAsString("userId"), values.getAsString("categoryId") };

		return db.update("BlogCategories", values, whereClause, whereArgs);
	}

	/**
	 * The key is the triple userId, categoryId and articleId, so one article listed under two
	 * categories is stored as two rows.
	 */
	private int updateBlogCategoryData(SQLiteDatabase db, ContentValues values) {
		if (values == null) {
			return -1;
		}

		String whereClause = "userId = ? AND categoryId = ? AND articleId = ?";
		String[] whereArgs = new String[] { values.getAsString("userId"), values.getAsString("categoryId"),
				values.getAsString("articleId") };

		return db.update("BlogCategoryData", values, whereClause, whereArgs);
	}

	/**
	 * The key is the single uniqueId column, with no userId in it, so a uniqueId identifies one
	 * row across all users.
	 */
	private int updateAudioBookList(SQLiteDatabase db, ContentValues values) {
		if (values == null) {
			return -1;
		}

		String whereClause = "uniqueId = ? ";
		String[] whereArgs = new String[] { values.getAsString("uniqueId") };

		return db.update("AudioBookList", values, whereClause, whereArgs);
	}

	/**
	 * Maps the name of a written table to the derived URIs whose cursors depend on it, so their
	 * observers re-query. Names are compared with the strings matchTableName returns, so renaming
	 * a table there needs the same change here. A table with no branch gets no extra
	 * notifications. Passing null as the observer leaves no observer out.
	 */
	private void notifyOthers(String table) {
		if (table.equals("ItemDetail")) {
			// ItemDetail rows feed the chapter download info and the reader catalog views.
			getContext().getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetBookChapterDownloadInfoByMask, null);
			getContext().getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetReaderBookCatalogByMask, null);
		} else if (table.equals("BookDownloaded")) {
			// Downloaded books affect the most views: the downloading list, search,
			// recommendations, series, tracked and local content, custom categories, and the
			// download and custom filter lists.
			notifyDownloadingPage();
			notifySearchPage();

			getContext().getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetRecommendBook, null);
			getContext().getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetCloudExContent, null);
			getContext().getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetSeriesBooks, null);
			getContext().getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetTrackBooks, null);
			getContext().getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetTrackSeriesBooks, null);
			getContext().getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetLocalDownloadedSeriesContent, null);
			getContext().getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetLocalDownloadedContent, null);
			getContext().getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetCustomCategoryContent, null);

			getContext().getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetDownloadFilterCategories, null);
			getContext().getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetDownloadFilterPackage, null);
			getContext().getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetCustomFilterCategories, null);
			getContext().getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetCustomFilterPackage, null);

			getContext().getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetLocalImportContent, null);
		} else if (table.equals("Categories")) {
			// Category changes refresh the cloud filter categories and the bookshelf user package
			// filter.
			getContext().getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetCloudFilterCategories, null);
			getContext().getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetBookshelfUserFilterPackage, null);
		} else if (table.equals("BookMark")) {
			// Each annotation table (bookmarks, memos, drawn lines, paintings) refreshes its own
			// reader list plus the combined per-user document view. BookCut refreshes only that
			// combined view.
			getContext().getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetReaderBookMarkList, null);
			getContext().getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetMyDocDataByUser, null);
		} else if (table.equals("BookMemo")) {
			getContext().getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetReaderBookMemoList, null);
			getContext().getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetMyDocDataByUser, null);
		} else if (table.equals("BookDrawLine")) {
			getContext().getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetReaderBookDrawLineList, null);
			getContext().getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetMyDocDataByUser, null);
		} else if (table.equals("BookPaint")) {
			getContext().getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetReaderBookPaintList, null);
			getContext().getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetMyDocDataByUser, null);
		} else if (table.equals("BookCut")) {
			getContext().getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetMyDocDataByUser, null);
		} else if (table.equals("Subscription")) {
			// Subscription changes refresh the tracked-book count and lists and the subscription
			// filter categories.
			getContext().getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetTrackBooksCount, null);
			getContext().getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetTrackSeriesBooks, null);
			getContext().getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetTrackBooks, null);
			getContext().getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetSubFilterCategories, null);
		} else if (table.equals("CloudBookList")) {

		} else if (table.equals("CustomCategories")) {

		} else if (table.equals("RecommendBook")) {

		} else if (table.equals("RecommendArticle")) {
			// Recommended articles feed the VIP article list, its count and the banner articles.
			getContext().getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetVIPArticles, null);
			getContext().getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetVIPArticlesCount, null);
			getContext().getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetBannerArticles, null);
		} else if (table.equals("WebArticles")) {
			getContext().getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetWebArticles, null);
			getContext().getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetWebArticlesCount, null);
		} else if (table.equals("CollectArticles")) {
			// Collected articles also appear in the downloading page and in the VIP, web and
			// banner article lists, so all of those are refreshed along with the collection list
			// and its count.
			notifyDownloadingPage();

			getContext().getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetVIPArticles, null);
			getContext().getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetWebArticles, null);
			getContext().getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetCollectArticles, null);
			getContext().getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetCollectArticlesCount, null);
			getContext().getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetBannerArticles, null);
		} else if (table.equals("SeriesCount")) {
			// Series counts feed the cloud extended-content view.
			getContext().getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetCloudExContent, null);
		} else if (table.equals("BuyRecommendBook")) {

		} else if (table.equals("MissionActivity")) {
			// Both mission tables feed the counts built by getMissionUnReadCount. Either one
			// signals URI_MissionUnReadCount, which is the URI the special query registers its
			// cursor on.
			getContext().getContentResolver().notifyChange(URI_MissionUnReadCount, null);
		} else if (table.equals("MissionAwards")) {
			getContext().getContentResolver().notifyChange(URI_MissionUnReadCount, null);
		} else if (table.equals("DownloadHistory")) {
			// Download history changes refresh the category list built from that history.
			getContext().getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetDownloadHistoryCategories, null);
		} else if (table.equals("MissionExchange")) {

		} else if (table.equals("MissionActivityDownloadListTable")) {

		}
	}

	/**
	 * Refreshes the pinyin book search after downloaded books change.
	 */
	private void notifySearchPage() {
		getContext().getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetSearchBookByPinyin, null);
	}

	/**
	 * Refreshes both the list of all downloaded items and their count, which BookDownloaded and
	 * CollectArticles writes share.
	 */
	private void notifyDownloadingPage() {
		getContext().getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetBookDownloadedAllItem, null);
		getContext().getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetBookDownloadedCount, null);
	}

	/**
	 * Turns a matcher code into a SQL table name. Most names equal the code name, with these
	 * exceptions: BookLimit maps to BookLimitation, BannerInfo to Banner, WebSearchResult to
	 * SearchResult, and both CustomCategories and PkgCategory map to CustomCategories. The
	 * operation string only labels the exception message, for example "update: Unknown URI "
	 * followed by the URI.
	 */
	private String matchTableName(String operation, Uri uri) {
		switch (matcher.match(uri)) {
		case AttentBook:
			return "AttentBook";
		case BookDetail:
			return "BookDetail";
		case BookDownloaded:
			return "BookDownloaded";
		case BookDrawLine:
			return "BookDrawLine";
		case BookLimit:
			return "BookLimitation";
		case BookMark:
			return "BookMark";
		case BookMemo:
			return "BookMemo";
		case BookPaint:
			return "BookPaint";
		case BookSearch:
			return "BookSearch";
		case BookSetting:
			return "BookSetting";
		case Categories:
			return "Categories";
		case ChapterDetail:
			return "ChapterDetail";
		case ChapterDownloaded:
			return "ChapterDownloaded";
		case CloudBookList:
			return "CloudBookList";
		case CustomCategories:
			return "CustomCategories";
		case DownloadQueue:
			return "DownloadQueue";
		case FeedSync:
			return "FeedSync";
		case ItemDetail:
			return "ItemDetail";
		case Log:
			return "Log";
		case Subscription:
			return "Subscription";
		case Packages:
			return "Packages";
		case PushItem:
			return "PushItem";
		case ReadCount:
			return "ReadCount";
		case ReadTimeRecord:
			return "ReadTimeRecord";
		case RecommendArticle:
			return "RecommendArticle";
		case RecommendBook:
			return "RecommendBook";
		case BookCut:
			return "BookCut";
		case UserPKG:
			return "UserPKG";
		case User:
			return "User";
		case VirtualFolderDetail:
			return "VirtualFolderDetail";
		case VirtualFolder:
			return "VirtualFolder";
		case SeriesBook:
			return "SeriesBook";
		case CloudOrderDetail:
			return "CloudOrderDetail";
		case LocalReadReport:
			return "LocalReadReport";
		case ReadReportFavoriteBook:
			return "ReadReportFavoriteBook";
		case ReadReportFavoriteCategory:
			return "ReadReportFavoriteCategory";
		case ReadReportSummary:
			return "ReadReportSummary";
		case Tickets:
			return "Tickets";
		case WebArticles:
			return "WebArticles";
		case CollectArticles:
			return "CollectArticles";
		case Questions:
			return "Questions";
		case SyncDeletedNote:
			return "SyncDeletedNote";
		case SeriesCount:
			return "SeriesCount";
		case SubCategory:
			return "SubCategory";
		case PkgCategory:
			// PkgCategory is a second URI onto the CustomCategories table, so writes through it
			// also take the CustomCategories branch of notifyOthers.
			return "CustomCategories";
		case BannerInfo:
			return "Banner";
		case BuyRecommendBook:
			return "BuyRecommendBook";
		case MissionActivity:
			return "MissionActivity";
		case MissionActivityAwards:
			return "MissionActivityAwards";
		case MissionActivityContent:
			return "MissionActivityContent";
		case MissionActivityCondition:
			return "MissionActivityCondition";
		case MissionAwards:
			return "MissionAwards";
		case MissionAwardsResources:
			return "MissionAwardsResources";
		case MissionSignIn:
			return "MissionSignIn";
		case MissionExchange:
			return "MissionExchange";
		case MissionExchangeRecord:
			return "MissionExchangeRecord";
		case MissionActivityDownloadList:
			// These three table names end in Table, and notifyOthers compares against this same
			// spelling for the download list.
			return "MissionActivityDownloadListTable";
		case MissionActivitySearchList:
			return "MissionActivitySearchListTable";
		case MissionActivityAnswerDownloadList:
			return "MissionActivityAnswerDownloadListTable";
		case BlogCategories:
			return "BlogCategories";
		case BlogCategoryData:
			return "BlogCategoryData";
		case EPubInfo:
			return "EPubInfo";
		case EPubChapterList:
			return "EPubChapterList";
		case EPubPageList:
			return "EPubPageList";
		case AudioCategories:
			return "AudioCategories";
		case AudioBookList:
			return "AudioBookList";
		case AudioTrack:
			return "AudioTrack";
		case CPBookSetting:
			return "CPBookSetting";
		case OMIAEventArticle:
			return "OMIAEventArticle";
		case NewRelease:
			return "NewRelease";
		case Popular:
			return "Popular";
		case ReadUsual:
			return "ReadUsual";
		case HomeBanner:
			return "HomeBanner";
		case CommonModule:
			return "CommonModule";
		case CommonModuleData:
			return "CommonModuleData";
		case WebSearchResult:
			return "SearchResult";
		case DownloadHistory:
			return "DownloadHistory";
		case Summary:
			return "Summary";
		default:
			// Any code without a case lands here, and so does NO_MATCH.
			throw new IllegalArgumentException(operation + ": Unknown URI " + uri);
		}
	}

	/**
	 * Runs parallel to matchTableName and is keyed by the same codes. insert and bulkInsert need
	 * both switches, so a code added to only one of them throws for those operations. PkgCategory
	 * shares CustomCategoriesTable, in line with its shared table name.
	 */
	private Class<?> matchTableClass(String operation, Uri uri) {
		switch (matcher.match(uri)) {
		case AttentBook:
			return AttentBookTable.class;
		case BookDetail:
			return BookDetailTable.class;
		case BookDownloaded:
			return BookDownloadedTable.class;
		case BookDrawLine:
			return BookDrawLineTable.class;
		case BookLimit:
			return BookLimitationTable.class;
		case BookMark:
			return BookMarkTable.class;
		case BookMemo:
			return BookMemoTable.class;
		case BookPaint:
			return BookPaintTable.class;
		case BookSearch:
			return BookSearchTable.class;
		case BookSetting:
			return BookSettingTable.class;
		case Categories:
			return CategoriesTable.class;
		case ChapterDetail:
			return ChapterDetailTable.class;
		case ChapterDownloaded:
			return ChapterDownloadedTable.class;
		case CloudBookList:
			return CloudBookListTable.class;
		case CustomCategories:
			return CustomCategoriesTable.class;
		case DownloadQueue:
			return DownloadQueueTable.class;
		case FeedSync:
			return FeedSyncTable.class;
		case ItemDetail:
			return ItemDetailTable.class;
		case Log:
			return LogTable.class;
		case Subscription:
			return SubscriptionTable.class;
		case Packages:
			return PackagesTable.class;
		case PushItem:
			return PushItemTable.class;
		case ReadCount:
			return ReadCountTable.class;
		case ReadTimeRecord:
			return ReadTimeRecordTable.class;
		case RecommendArticle:
			return RecommendArticleTable.class;
		case RecommendBook:
			return RecommendBookTable.class;
		case BookCut:
			return BookCutTable.class;
		case UserPKG:
			return UserPKGTable.class;
		case User:
			return UserTable.class;
		case VirtualFolderDetail:
			return VirtualFolderDetailTable.class;
		case VirtualFolder:
			return VirtualFolderTable.class;
		case SeriesBook:
			return SeriesBookTable.class;
		case CloudOrderDetail:
			return CloudOrderDetailTable.class;
		case LocalReadReport:
			return LocalReadReportTable.class;
		case ReadReportFavoriteBook:
			return ReadReportFavoriteBookTable.class;
		case ReadReportFavoriteCategory:
			return ReadReportFavoriteCategoryTable.class;
		case ReadReportSummary:
			return ReadReportSummaryTable.class;
		case Tickets:
			return TicketsTable.class;
		case WebArticles:
			return WebArticlesTable.class;
		case CollectArticles:
			return CollectArticlesTable.class;
		case Questions:
			return QuestionsTable.class;
		case SyncDeletedNote:
			return SyncDeletedNoteTable.class;
		case SeriesCount:
			return SeriesCountTable.class;
		case SubCategory:
			return SubCategoryTable.class;
		case PkgCategory:
			return CustomCategoriesTable.class;
		case BannerInfo:
			return BannerTable.class;
		case BuyRecommendBook:
			return BuyRecommendBookTable.class;
		case MissionActivity:
			return MissionActivityTable.class;
		case MissionActivityAwards:
			return MissionActivityAwardsTable.class;
		case MissionActivityContent:
			return MissionActivityContentTable.class;
		case MissionActivityCondition:
			return MissionActivityConditionTable.class;
		case MissionAwards:
			return MissionAwardsTable.class;
		case MissionAwardsResources:
			return MissionAwardsResourcesTable.class;
		case MissionSignIn:
			return MissionSignInTable.class;
		case MissionExchange:
			return MissionExchangeTable.class;
		case MissionExchangeRecord:
			return MissionExchangeRecordTable.class;
		case MissionActivityDownloadList:
			return MissionActivityDownloadListTable.class;
		case MissionActivitySearchList:
			return MissionActivitySearchListTable.class;
		case MissionActivityAnswerDownloadList:
			return MissionActivitySearchListTable.class;
		case BlogCategories:
			return BlogCategoriesTable.class;
		case BlogCategoryData:
			return BlogCategoryDataTable.class;
		case EPubInfo:
			return EPubInfoTable.class;
		case EPubChapterList:
			return EPubChapterListTable.class;
		case EPubPageList:
			return EPubPageListTable.class;
		case AudioCategories:
			return AudioCategoriesTable.class;
		case AudioBookList:
			return AudioBookListTable.class;
		case AudioTrack:
			return AudioTrackTable.class;
		case CPBookSetting:
			return CPBookSettingTable.class;
		case OMIAEventArticle:
			return OMIAEventArticleTable.class;
		case NewRelease:
			return NewReleaseTable.class;
		case Popular:
			return PopularTable.class;
		case ReadUsual:
			return ReadUsualTable.class;
		case HomeBanner:
			return HomeBannerTable.class;
		case CommonModule:
			return CommonModuleTable.class;
		case CommonModuleData:
			return CommonModuleDataTable.class;
		case WebSearchResult:
			// WebSearchResult pairs with SearchResultTable, in line with the SearchResult table
			// name above.
			return SearchResultTable.class;
		case DownloadHistory:
			return DownloadHistoryTable.class;
		case Summary:
			return SummaryTable.class;
		default:
			// Same failure as matchTableName, so an unknown URI is rejected before any database
			// work, whichever switch is asked first.
			throw new IllegalArgumentException(operation + ": Unknown URI " + uri);
		}
	}

	/**
	 * Each public URI is the authority plus one path segment. The static block registers each
	 * path, so any URI that callers use must appear there too in order to match.
	 */
	public static final Uri URI_AttentBook = Uri.parse("content://com.weldevan.eReader.db.provider.BookDBProvider/URI_AttentBook");
	public static final Uri URI_BookDetail = Uri.parse("content://com.weldevan.eReader.db.provider.BookDBProvider/URI_BookDetail");
	public static final Uri URI_BookDownloaded = Uri.parse("content://com.weldevan.eReader.db.provider.BookDBProvider/BookDownloaded");
	public static final Uri URI_BookDrawLine = Uri.parse("content://com.weldevan.eReader.db.provider.BookDBProvider/BookDrawLine");
	public static final Uri URI_BookLimit = Uri.parse("content://com.weldevan.eReader.db.provider.BookDBProvider/BookLimit");
	public static final Uri URI_BookMark = Uri.parse("content://com.weldevan.eReader.db.provider.BookDBProvider/BookMark");
	public static final Uri URI_BookMemo = Uri.parse("content://com.weldevan.eReader.db.provider.BookDBProvider/BookMemo");
	public static final Uri URI_BookPaint = Uri.parse("content://com.weldevan.eReader.db.provider.BookDBProvider/BookPaint");
	public static final Uri URI_BookSearch = Uri.parse("content://com.weldevan.eReader.db.provider.BookDBProvider/BookSearch");
	public static final Uri URI_BookSetting = Uri.parse("content://com.weldevan.eReader.db.provider.BookDBProvider/BookSetting");
	public static final Uri URI_Categories = Uri.parse("content://com.weldevan.eReader.db.provider.BookDBProvider/Categories");
	public static final Uri URI_ChapterDetail = Uri.parse("content://com.weldevan.eReader.db.provider.BookDBProvider/ChapterDetail");
	public static final Uri URI_ChapterDownloaded = Uri.parse("content://com.weldevan.eReader.db.provider.BookDBProvider/ChapterDownloaded");
	public static final Uri URI_CloudBookList = Uri.parse("content://com.weldevan.eReader.db.provider.BookDBProvider/CloudBookList");
	public static final Uri URI_CustomCategories = Uri.parse("content://com.weldevan.eReader.db.provider.BookDBProvider/CustomCategories");
	public static final Uri URI_DownloadQueue = Uri.parse("content://com.weldevan.eReader.db.provider.BookDBProvider/DownloadQueue");
	public static final Uri URI_FeedSync = Uri.parse("content://com.weldevan.eReader.db.provider.BookDBProvider/FeedSync");
	public static final Uri URI_ItemDetail = Uri.parse("content://com.weldevan.eReader.db.provider.BookDBProvider/ItemDetail");
	public static final Uri URI_Log = Uri.parse("content://com.weldevan.eReader.db.provider.BookDBProvider/Log");
	public static final Uri URI_Subscription = Uri.parse("content://com.weldevan.eReader.db.provider.BookDBProvider/Subscription");
	public static final Uri URI_Packages = Uri.parse("content://com.weldevan.eReader.db.provider.BookDBProvider/Packages");
	public static final Uri URI_PushItem = Uri.parse("content://com.weldevan.eReader.db.provider.BookDBProvider/PushItem");
	public static final Uri URI_ReadCount = Uri.parse("content://com.weldevan.eReader.db.provider.BookDBProvider/ReadCount");
	public static final Uri URI_ReadTimeRecord = Uri.parse("content://com.weldevan.eReader.db.provider.BookDBProvider/ReadTimeRecord");
	public static final Uri URI_RecommendArticle = Uri.parse("content://com.weldevan.eReader.db.provider.BookDBProvider/RecommendArticle");
	public static final Uri URI_RecommendBook = Uri.parse("content://com.weldevan.eReader.db.provider.BookDBProvider/RecommendBook");
	public static final Uri URI_BookCut = Uri.parse("content://com.weldevan.eReader.db.provider.BookDBProvider/BookCut");
	public static final Uri URI_UserPKG = Uri.parse("content://com.weldevan.eReader.db.provider.BookDBProvider/UserPKG");
	public static final Uri URI_User = Uri.parse("content://com.weldevan.eReader.db.provider.BookDBProvider/User");
	public static final Uri URI_VirtualFolderDetail = Uri.parse("content://com.weldevan.eReader.db.provider.BookDBProvider/VirtualFolderDetail");
	public static final Uri URI_VirtualFolder = Uri.parse("content://com.weldevan.eReader.db.provider.BookDBProvider/VirtualFolder");
	public static final Uri URI_SeriesBook = Uri.parse("content://com.weldevan.eReader.db.provider.BookDBProvider/SeriesBook");
	public static final Uri URI_CloudOrderDetail = Uri.parse("content://com.weldevan.eReader.db.provider.BookDBProvider/CloudOrderDetail");
	public static final Uri URI_LocalReadReport = Uri.parse("content://com.weldevan.eReader.db.provider.BookDBProvider/LocalReadReport");
	public static final Uri URI_BookMask = Uri.parse("content://com.weldevan.eReader.db.provider.BookDBProvider/BookMask");
	public static final Uri URI_ReadReportFavoriteBook = Uri.parse("content://com.weldevan.eReader.db.provider.BookDBProvider/ReadReportFavoriteBook");
	public static final Uri URI_ReadReportFavoriteCategory = Uri.parse("content://com.weldevan.eReader.db.provider.BookDBProvider/ReadReportFavoriteCategory");
	public static final Uri URI_ReadReportSummary = Uri.parse("content://com.weldevan.eReader.db.provider.BookDBProvider/ReadReportSummary");
	public static final Uri URI_Tickets = Uri.parse("content://com.weldevan.eReader.db.provider.BookDBProvider/Tickets");
	public static final Uri URI_WebArticles = Uri.parse("content://com.weldevan.eReader.db.provider.BookDBProvider/WebArticles");
	public static final Uri URI_CollectArticles = Uri.parse("content://com.weldevan.eReader.db.provider.BookDBProvider/CollectArticles");
	public static final Uri URI_Questions = Uri.parse("content://com.weldevan.eReader.db.provider.BookDBProvider/Questions");
	public static final Uri URI_SyncDeletedNote = Uri.parse("content://com.weldevan.eReader.db.provider.BookDBProvider/SyncDeletedNote");

	public static final Uri URI_MultiCount = Uri.parse("content://com.weldevan.eReader.db.provider.BookDBProvider/MultiCount");

	public static final Uri URI_SeriesCount = Uri.parse("content://com.weldevan.eReader.db.provider.BookDBProvider/SeriesCount");
	public static final Uri URI_SubCategory = Uri.parse("content://com.weldevan.eReader.db.provider.BookDBProvider/SubCategory");
	public static final Uri URI_PkgCategory = Uri.parse("content://com.weldevan.eReader.db.provider.BookDBProvider/PkgCategory");

	public static final Uri URI_BannerInfo = Uri.parse("content://com.weldevan.eReader.db.provider.BookDBProvider/BannerInfo");

	public static final Uri URI_BuyRecommendBook = Uri.parse("content://com.weldevan.eReader.db.provider.BookDBProvider/BuyRecommendBook");

	public static final Uri URI_MissionActivity = Uri.parse("content://com.weldevan.eReader.db.provider.BookDBProvider/MissionActivity");
	public static final Uri URI_MissionActivityContent = Uri.parse("content://com.weldevan.eReader.db.provider.BookDBProvider/MissionActivityContent");
	public static final Uri URI_MissionActivityCondition = Uri.parse("content://com.weldevan.eReader.db.provider.BookDBProvider/MissionActivityCondition");
	public static final Uri URI_MissionActivityAwards = Uri.parse("content://com.weldevan.eReader.db.provider.BookDBProvider/MissionActivityAwards");
	public static final Uri URI_MissionSignIn = Uri.parse("content://com.weldevan.eReader.db.provider.BookDBProvider/MissionSignIn");
	public static final Uri URI_MissionAwards = Uri.parse("content://com.weldevan.eReader.db.provider.BookDBProvider/MissionAwards");
	public static final Uri URI_MissionAwardsResources = Uri.parse("content://com.weldevan.eReader.db.provider.BookDBProvider/MissionAwardsResources");
	public static final Uri URI_MissionExchange = Uri.parse("content://com.weldevan.eReader.db.provider.BookDBProvider/MissionExchange");
	public static final Uri URI_MissionExchangeRecord = Uri.parse("content://com.weldevan.eReader.db.provider.BookDBProvider/MissionExchangeRecord");
	public static final Uri URI_MissionActivityDownloadList = Uri.parse("content://com.weldevan.eReader.db.provider.BookDBProvider/MissionActivityDownloadList");
	public static final Uri URI_MissionActivitySearchList = Uri.parse("content://com.weldevan.eReader.db.provider.BookDBProvider/MissionActivitySearchList");
	public static final Uri URI_MissionActivityAnswerDownloadList = Uri.parse("content://com.weldevan.eReader.db.provider.BookDBProvider/MissionActivityAnswerDownloadList");
	/**
	 * Query only: no table sits behind it, getMissionUnReadCount answers it, and notifyOthers
	 * signals it after MissionActivity or MissionAwards writes.
	 */
	public static final Uri URI_MissionUnReadCount = Uri.parse("content://com.weldevan.eReader.db.provider.BookDBProvider/MissionUnReadCount");

	public static final Uri URI_BlogCategories = Uri.parse("content://com.weldevan.eReader.db.provider.BookDBProvider/BlogCategories");
	public static final Uri URI_BlogCategoryData = Uri.parse("content://com.weldevan.eReader.db.provider.BookDBProvider/BlogCategoryData");

	public static final Uri URI_EPubInfo = Uri.parse("content://com.weldevan.eReader.db.provider.BookDBProvider/EPubInfo");
	public static final Uri URI_EPubChapterList = Uri.parse("content://com.weldevan.eReader.db.provider.BookDBProvider/EPubChapterList");
	public static final Uri URI_EPubPageList = Uri.parse("content://com.weldevan.eReader.db.provider.BookDBProvider/EPubPageList");
	/**
	 * Query-only URI answered by getEPubChapterListLoader. Other operations on it throw, because
	 * neither table switch lists its code.
	 */
	public static final Uri URI_EPubChapterListLoader = Uri.parse("content://com.weldevan.eReader.db.provider.BookDBProvider/EPubChapterListLoader");

	public static final Uri URI_AudioCategories = Uri.parse("content://com.weldevan.eReader.db.provider.BookDBProvider/AudioCategories");
	public static final Uri URI_AudioBookList = Uri.parse("content://com.weldevan.eReader.db.provider.BookDBProvider/AudioBookList");
	public static final Uri URI_AudioTrack = Uri.parse("content://com.weldevan.eReader.db.provider.BookDBProvider/AudioTrack");

	public static final Uri URI_CPBookSetting = Uri.parse("content://com.weldevan.eReader.db.provider.BookDBProvider/CPBookSetting");

	public static final Uri URI_OMIAEventArticle = Uri.parse("content://com.weldevan.eReader.db.provider.BookDBProvider/OMIAEventArticle");

	public static final Uri URI_NewRelease = Uri.parse("content://com.weldevan.eReader.db.provider.BookDBProvider/NewRelease");

	public static final Uri URI_Popular = Uri.parse("content://com.weldevan.eReader.db.provider.BookDBProvider/Popular");

	public static final Uri URI_ReadUsual = Uri.parse("content://com.weldevan.eReader.db.provider.BookDBProvider/ReadUsual");

	public static final Uri URI_HomeBanner = Uri.parse("content://com.weldevan.eReader.db.provider.BookDBProvider/HomeBanner");

	public static final Uri URI_CommonModule = Uri.parse("content://com.weldevan.eReader.db.provider.BookDBProvider/CommonModule");
	public static final Uri URI_CommonModuleData = Uri.parse("content://com.weldevan.eReader.db.provider.BookDBProvider/CommonModuleData");

	public static final Uri URI_WebSearchResult = Uri.parse("content://com.weldevan.eReader.db.provider.BookDBProvider/WebSearchResult");

	public static final Uri URI_DownloadHistory = Uri.parse("content://com.weldevan.eReader.db.provider.BookDBProvider/DownloadHistory");

	public static final Uri URI_Summary = Uri.parse("content://com.weldevan.eReader.db.provider.BookDBProvider/Summary");

	/**
	 * Codes returned by the matcher. Each must be distinct, because the switches tell tables apart
	 * only by this value, and none may equal NO_MATCH (-1).
	 */
	private static final int AttentBook = 0x01;
	private static final int BookDetail = 0x02;
	private static final int BookDownloaded = 0x03;
	private static final int BookDrawLine = 0x04;
	private static final int BookLimit = 0x05;
	private static final int BookMark = 0x06;
	private static final int BookMemo = 0x07;
	private static final int BookPaint = 0x08;
	private static final int BookSearch = 0x09;
	private static final int BookSetting = 0x0a;
	private static final int Categories = 0x0b;
	private static final int ChapterDetail = 0x0c;
	private static final int ChapterDownloaded = 0x0d;
	private static final int CloudBookList = 0x0e;
	private static final int CustomCategories = 0x0f;
	private static final int DownloadQueue = 0x10;
	private static final int FeedSync = 0x11;
	private static final int ItemDetail = 0x12;
	private static final int Log = 0x13;
	private static final int Subscription = 0x14;
	private static final int Packages = 0x15;
	private static final int PushItem = 0x16;
	private static final int ReadCount = 0x17;
	private static final int ReadTimeRecord = 0x18;
	private static final int RecommendArticle = 0x19;
	private static final int RecommendBook = 0x1a;
	private static final int BookCut = 0x1b;
	private static final int UserPKG = 0x1c;
	private static final int User = 0x1d;
	private static final int VirtualFolderDetail = 0x1e;
	private static final int VirtualFolder = 0x1f;
	private static final int SeriesBook = 0x20;
	private static final int CloudOrderDetail = 0x21;
	private static final int LocalReadReport = 0x23;
	private static final int BookMask = 0x24;
	private static final int ReadReportFavoriteBook = 0x25;
	private static final int ReadReportFavoriteCategory = 0x26;
	private static final int ReadReportSummary = 0x27;
	private static final int Tickets = 0x28;
	private static final int WebArticles = 0x29;
	private static final int CollectArticles = 0x2a;
	private static final int Questions = 0x2b;
	private static final int SyncDeletedNote = 0x2c;
	private static final int SeriesCount = 0x2d;
	private static final int SubCategory = 0x2e;
	private static final int PkgCategory = 0x2f;
	private static final int BannerInfo = 0x30;
	private static final int BuyRecommendBook = 0x31;
	private static final int MissionActivity = 0x32;
	private static final int MissionActivityContent = 0x33;
	private static final int MissionActivityCondition = 0x34;
	private static final int MissionActivityAwards = 0x35;
	private static final int MissionAwards = 0x36;
	private static final int MissionSignIn = 0x38;
	private static final int MissionExchange = 0x37;
	private static final int MissionExchangeRecord = 0x39;
	private static final int MissionActivityDownloadList = 0x3a;
	private static final int MissionActivitySearchList = 0x3b;
	private static final int MissionActivityAnswerDownloadList = 0x3c;
	private static final int MissionAwardsResources = 0x3d;
	/**
	 * Has no case in either table switch, so only query accepts this code.
	 */
	private static final int MissionUnReadCount = 0x3e;
	private static final int BlogCategories = 0x3f;
	private static final int BlogCategoryData = 0x40;
	private static final int EPubInfo = 0x41;
	private static final int EPubChapterList = 0x42;
	private static final int EPubPageList = 0x43;
	/**
	 * Like MissionUnReadCount, this code is handled only by the special branch in query.
	 */
	private static final int EPubChapterListLoader = 0x44;
	private static final int AudioCategories = 0x45;
	private static final int AudioBookList = 0x46;
	private static final int AudioTrack = 0x47;
	private static final int CPBookSetting = 0x48;
	private static final int OMIAEventArticle = 0x49;
	private static final int NewRelease = 0x4a;
	private static final int Popular = 0x4b;
	private static final int ReadUsual = 0x4c;
	private static final int HomeBanner = 0x4d;
	private static final int CommonModule = 0x4e;
	private static final int CommonModuleData = 0x4f;
	private static final int WebSearchResult = 0x50;
	private static final int DownloadHistory = 0x51;
	private static final int Summary = 0x52;

	static {
		// Java runs static initializers in textual order, so this block runs after all the URI
		// constants above have been set. Those constants must stay declared before the block, or
		// GetUriPath would receive null. NO_MATCH as the root code makes unmatched URIs return -1.
		matcher = new UriMatcher(UriMatcher.NO_MATCH);

		// Each line pairs the path that BaseDBProvider.GetUriPath takes from a URI constant with
		// its integer code, under the shared authority.
		matcher.addURI(AUTHORITY, BaseDBProvider.GetUriPath(URI_AttentBook), AttentBook);
		matcher.addURI(AUTHORITY, BaseDBProvider.GetUriPath(URI_BookDetail), BookDetail);
		matcher.addURI(AUTHORITY, BaseDBProvider.GetUriPath(URI_BookDownloaded), BookDownloaded);
		matcher.addURI(AUTHORITY, BaseDBProvider.GetUriPath(URI_BookDrawLine), BookDrawLine);
		matcher.addURI(AUTHORITY, BaseDBProvider.GetUriPath(URI_BookLimit), BookLimit);
		matcher.addURI(AUTHORITY, BaseDBProvider.GetUriPath(URI_BookMark), BookMark);
		matcher.addURI(AUTHORITY, BaseDBProvider.GetUriPath(URI_BookMemo), BookMemo);
		matcher.addURI(AUTHORITY, BaseDBProvider.GetUriPath(URI_BookPaint), BookPaint);
		matcher.addURI(AUTHORITY, BaseDBProvider.GetUriPath(URI_BookSearch), BookSearch);
		matcher.addURI(AUTHORITY, BaseDBProvider.GetUriPath(URI_BookSetting), BookSetting);
		matcher.addURI(AUTHORITY, BaseDBProvider.GetUriPath(URI_Categories), Categories);
		matcher.addURI(AUTHORITY, BaseDBProvider.GetUriPath(URI_ChapterDetail), ChapterDetail);
		matcher.addURI(AUTHORITY, BaseDBProvider.GetUriPath(URI_ChapterDownloaded), ChapterDownloaded);
		matcher.addURI(AUTHORITY, BaseDBProvider.GetUriPath(URI_CloudBookList), CloudBookList);
		matcher.addURI(AUTHORITY, BaseDBProvider.GetUriPath(URI_CustomCategories), CustomCategories);
		matcher.addURI(AUTHORITY, BaseDBProvider.GetUriPath(URI_DownloadQueue), DownloadQueue);
		matcher.addURI(AUTHORITY, BaseDBProvider.GetUriPath(URI_FeedSync), FeedSync);
		matcher.addURI(AUTHORITY, BaseDBProvider.GetUriPath(URI_ItemDetail), ItemDetail);
		matcher.addURI(AUTHORITY, BaseDBProvider.GetUriPath(URI_Log), Log);
		matcher.addURI(AUTHORITY, BaseDBProvider.GetUriPath(URI_Subscription), Subscription);
		matcher.addURI(AUTHORITY, BaseDBProvider.GetUriPath(URI_Packages), Packages);
		matcher.addURI(AUTHORITY, BaseDBProvider.GetUriPath(URI_PushItem), PushItem);
		matcher.addURI(AUTHORITY, BaseDBProvider.GetUriPath(URI_ReadCount), ReadCount);
		matcher.addURI(AUTHORITY, BaseDBProvider.GetUriPath(URI_ReadTimeRecord), ReadTimeRecord);
		matcher.addURI(AUTHORITY, BaseDBProvider.GetUriPath(URI_RecommendArticle), RecommendArticle);
		matcher.addURI(AUTHORITY, BaseDBProvider.GetUriPath(URI_RecommendBook), RecommendBook);
		matcher.addURI(AUTHORITY, BaseDBProvider.GetUriPath(URI_BookCut), BookCut);
		matcher.addURI(AUTHORITY, BaseDBProvider.GetUriPath(URI_UserPKG), UserPKG);
		matcher.addURI(AUTHORITY, BaseDBProvider.GetUriPath(URI_User), User);
		matcher.addURI(AUTHORITY, BaseDBProvider.GetUriPath(URI_VirtualFolderDetail), VirtualFolderDetail);
		matcher.addURI(AUTHORITY, BaseDBProvider.GetUriPath(URI_VirtualFolder), VirtualFolder);
		matcher.addURI(AUTHORITY, BaseDBProvider.GetUriPath(URI_SeriesBook), SeriesBook);
		matcher.addURI(AUTHORITY, BaseDBProvider.GetUriPath(URI_CloudOrderDetail), CloudOrderDetail);
		matcher.addURI(AUTHORITY, BaseDBProvider.GetUriPath(URI_LocalReadReport), LocalReadReport);
		matcher.addURI(AUTHORITY, BaseDBProvider.GetUriPath(URI_BookMask), BookMask);
		matcher.addURI(AUTHORITY, BaseDBProvider.GetUriPath(URI_ReadReportFavoriteBook), ReadReportFavoriteBook);
		matcher.addURI(AUTHORITY, BaseDBProvider.GetUriPath(URI_ReadReportFavoriteCategory), ReadReportFavoriteCategory);
		matcher.addURI(AUTHORITY, BaseDBProvider.GetUriPath(URI_ReadReportSummary), ReadReportSummary);
		matcher.addURI(AUTHORITY, BaseDBProvider.GetUriPath(URI_Tickets), Tickets);
		matcher.addURI(AUTHORITY, BaseDBProvider.GetUriPath(URI_WebArticles), WebArticles);
		matcher.addURI(AUTHORITY, BaseDBProvider.GetUriPath(URI_CollectArticles), CollectArticles);
		matcher.addURI(AUTHORITY, BaseDBProvider.GetUriPath(URI_Questions), Questions);
		matcher.addURI(AUTHORITY, BaseDBProvider.GetUriPath(URI_SyncDeletedNote), SyncDeletedNote);
		matcher.addURI(AUTHORITY, BaseDBProvider.GetUriPath(URI_SeriesCount), SeriesCount);
		matcher.addURI(AUTHORITY, BaseDBProvider.GetUriPath(URI_SubCategory), SubCategory);
		matcher.addURI(AUTHORITY, BaseDBProvider.GetUriPath(URI_PkgCategory), PkgCategory);
		matcher.addURI(AUTHORITY, BaseDBProvider.GetUriPath(URI_BannerInfo), BannerInfo);
		matcher.addURI(AUTHORITY, BaseDBProvider.GetUriPath(URI_BuyRecommendBook), BuyRecommendBook);
		matcher.addURI(AUTHORITY, BaseDBProvider.GetUriPath(URI_MissionActivity), MissionActivity);
		matcher.addURI(AUTHORITY, BaseDBProvider.GetUriPath(URI_MissionActivityAwards), MissionActivityAwards);
		matcher.addURI(AUTHORITY, BaseDBProvider.GetUriPath(URI_MissionActivityContent), MissionActivityContent);
		matcher.addURI(AUTHORITY, BaseDBProvider.GetUriPath(URI_MissionActivityCondition), MissionActivityCondition);
		matcher.addURI(AUTHORITY, BaseDBProvider.GetUriPath(URI_MissionAwards), MissionAwards);
		matcher.addURI(AUTHORITY, BaseDBProvider.GetUriPath(URI_MissionAwardsResources), MissionAwardsResources);
		matcher.addURI(AUTHORITY, BaseDBProvider.GetUriPath(URI_MissionSignIn), MissionSignIn);
		matcher.addURI(AUTHORITY, BaseDBProvider.GetUriPath(URI_MissionExchange), MissionExchange);
		matcher.addURI(AUTHORITY, BaseDBProvider.GetUriPath(URI_MissionExchangeRecord), MissionExchangeRecord);
		matcher.addURI(AUTHORITY, BaseDBProvider.GetUriPath(URI_MissionActivityDownloadList), MissionActivityDownloadList);
		matcher.addURI(AUTHORITY, BaseDBProvider.GetUriPath(URI_MissionActivitySearchList), MissionActivitySearchList);
		matcher.addURI(AUTHORITY, BaseDBProvider.GetUriPath(URI_MissionActivityAnswerDownloadList), MissionActivityAnswerDownloadList);
		// Registered like the table URIs, although only query handles this code.
		matcher.addURI(AUTHORITY, BaseDBProvider.GetUriPath(URI_MissionUnReadCount), MissionUnReadCount);
		matcher.addURI(AUTHORITY, BaseDBProvider.GetUriPath(URI_BlogCategories), BlogCategories);
		matcher.addURI(AUTHORITY, BaseDBProvider.GetUriPath(URI_BlogCategoryData), BlogCategoryData);
		matcher.addURI(AUTHORITY, BaseDBProvider.GetUriPath(URI_EPubInfo), EPubInfo);
		matcher.addURI(AUTHORITY, BaseDBProvider.GetUriPath(URI_EPubChapterList), EPubChapterList);
		matcher.addURI(AUTHORITY, BaseDBProvider.GetUriPath(URI_EPubPageList), EPubPageList);
		// Registered so that query can route it to the chapter-loader SQL, although no table case
		// exists for it.
		matcher.addURI(AUTHORITY, BaseDBProvider.GetUriPath(URI_EPubChapterListLoader), EPubChapterListLoader);
		matcher.addURI(AUTHORITY, BaseDBProvider.GetUriPath(URI_AudioCategories), AudioCategories);
		matcher.addURI(AUTHORITY, BaseDBProvider.GetUriPath(URI_AudioBookList), AudioBookList);
		matcher.addURI(AUTHORITY, BaseDBProvider.GetUriPath(URI_AudioTrack), AudioTrack);
		matcher.addURI(AUTHORITY, BaseDBProvider.GetUriPath(URI_CPBookSetting), CPBookSetting);
		matcher.addURI(AUTHORITY, BaseDBProvider.GetUriPath(URI_OMIAEventArticle), OMIAEventArticle);
		matcher.addURI(AUTHORITY, BaseDBProvider.GetUriPath(URI_NewRelease), NewRelease);
		matcher.addURI(AUTHORITY, BaseDBProvider.GetUriPath(URI_Popular), Popular);
		matcher.addURI(AUTHORITY, BaseDBProvider.GetUriPath(URI_ReadUsual), ReadUsual);
		matcher.addURI(AUTHORITY, BaseDBProvider.GetUriPath(URI_HomeBanner), HomeBanner);
		matcher.addURI(AUTHORITY, BaseDBProvider.GetUriPath(URI_CommonModule), CommonModule);
		matcher.addURI(AUTHORITY, BaseDBProvider.GetUriPath(URI_CommonModuleData), CommonModuleData);
		matcher.addURI(AUTHORITY, BaseDBProvider.GetUriPath(URI_WebSearchResult), WebSearchResult);
		matcher.addURI(AUTHORITY, BaseDBProvider.GetUriPath(URI_DownloadHistory), DownloadHistory);
		matcher.addURI(AUTHORITY, BaseDBProvider.GetUriPath(URI_Summary), Summary);
	}

}
