package com.cyvoria.eReader.manager.db;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.db.book.table.BookCutTable;
import com.cyvoria.eReader.db.book.table.BookDrawLineTable;
import com.cyvoria.eReader.db.book.table.BookMarkTable;
import com.cyvoria.eReader.db.book.table.BookMemoTable;
import com.cyvoria.eReader.db.provider.BookDBProvider;
import com.cyvoria.eReader.db.provider.BookMutliCmdProvider;
import com.cyvoria.eReader.db.provider.CloudUpdateProvider;

import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BookDBManager {
	/**
	 * Static and never set in this class; every method uses it, so it must be assigned before any
	 * call or the call throws NullPointerException.
	 */
	private static Context cxt;

	/**
	 * delete book mark for index
	 * 
	 * @param _id
	 * @return
	 */
	public int deleteBookMarkByIndex(String _id) {
		String where = BookMarkTable._id + " = ? ";
		String[] params = new String[] { _id };

		return cxt.getContentResolver().delete(BookDBProvider.URI_BookMark,
				where, params);
	}

	/**
	 * delete book DrawLine for index
	 * 
	 * @param _id
	 * @return
	 */
	public int deleteBookDrawLineByIndex(String _id) {
		String where = BookDrawLineTable._id + " = ? ";
		String[] params = new String[] { _id };

		return cxt.getContentResolver().delete(BookDBProvider.URI_BookDrawLine,
				where, params);
	}

	/**
	 * update book memo note
	 * 
	 * @param note
	 * @param _id
	 * @return
	 */
	public int updateMemoNoteByIndex(String note, String _id) {
		String where = BookMemoTable._id + " = ?";
		String[] params = new String[] { _id };
		ContentValues values = new ContentValues();
		values.put("note", note);
		// Timestamp is in whole seconds, not milliseconds.
		values.put("lastModifiedTime",
				System.currentTimeMillis() / 1000);// seconds from UTC
													// Time(1970),1970-01-01
													// 00:00:00
		values.put("isModified", "1");
		return cxt.getContentResolver().update(BookDBProvider.URI_BookMemo,
				values, where, params);
	}

	/**
	 * delete book Cut
	 * 
	 * @param _id
	 * @return
	 */
	public int deleteBookCutByIndex(String _id) {
		String where = BookCutTable._id + " = ? ";
		String[] params = new String[] { _id };

		return cxt.getContentResolver().delete(BookDBProvider.URI_BookCut,
				where, params);
	}

	/**
	 * delete book Cut by Book ID user ID.
	 * 
	 * @param userId
	 * @param bookId
	 * @return
	 */
	public int deleteBookCut(String userId, String bookId) {
		String where = "BDId = ? ";
		// BDId joins user id and book id with "_"; every BDId filter and write in this class
		// builds it the same way, so this format must stay in step with how rows are stored.
		String[] params = new String[] { userId + "_" + bookId };

		return cxt.getContentResolver().delete(BookDBProvider.URI_BookCut,
				where, params);
	}

	/**
	 * update book Cut note
	 * 
	 * @param note
	 * @param _id
	 * @return
	 */
	public int updateCutNoteByIndex(String note, String _id) {
		String where = BookCutTable._id + " = ?";
		String[] params = new String[] { _id };
		ContentValues values = new ContentValues();
		values.put("note", note);
		values.put("lastModifiedTime",
				System.currentTimeMillis() / 1000);// seconds from UTC
													// Time(1970),1970-01-01
													// 00:00:00
		return cxt.getContentResolver().update(BookDBProvider.URI_BookCut,
				values, where, params);
	}

	/**
	 * update user id for book cut.
	 * 
	 * @param curUserId
	 * @param newUserId
	 * @param bookId
	 * @return
	 */
	public int updateCutUserId(String curUserId, String newUserId,
			String bookId) {
		// Moves one book's cuts to another user; BDId and userId change together so the composite
		// key stays consistent with the userId column.
		String where = "BDId = ?";
		String[] params = new String[] { curUserId + "_" + bookId };

		ContentValues values = new ContentValues();
		values.put("BDId", newUserId + "_" + bookId);
		values.put("userId", newUserId);

		return cxt.getContentResolver().update(BookDBProvider.URI_BookCut,
				values, where, params);
	}

	/**
	 * Changes userId on every cut of the user through the cloud-update URI; BDId is not set here,
	 * so any key rewrite is up to that provider.
	 */
	public int updateCutUserId(String curUserId, String newUserId) {
		String where = "userId = ?";
		String[] params = new String[] { curUserId };

		ContentValues values = new ContentValues();
		values.put("userId", newUserId);

		return cxt.getContentResolver().update(
				CloudUpdateProvider.URI_UpdateBookCutUserId, values, where,
				params);
	}

	
	public int deleteCustomCategoryById(String userId, String ccId) {
		String where = "userId = ?  AND customCategoryId = ?";
		String[] params = new String[] { userId, ccId };

		return cxt.getContentResolver().delete(
				BookDBProvider.URI_CustomCategories, where, params);
	}

	/**
	 * update user id of the custom categories.
	 * 
	 * @param curUserId
	 * @param newUserId
	 * @return
	 */
	public int updateCustomCategoryUserId(String curUserId, String newUserId) {
		String where = "userId = ?";
		String[] params = new String[] { curUserId };

		ContentValues values = new ContentValues();
		values.put("userId", newUserId);

		return cxt.getContentResolver().update(
				BookDBProvider.URI_CustomCategories, values, where, params);
	}

	/**
	 * clear the custom category of the downloaded books in that category.
	 * 
	 * @param userId
	 * @param ccId
	 * @return
	 */
	public int deleteBookDownloadedCustomCategoryById(String userId, String ccId) {
		String where = "userId = ?  AND customCategoryId = ? ";
		String[] params = new String[] { userId, ccId };

		ContentValues values = new ContentValues();
		// Detaches the books from the category by setting customCategoryId to NULL; the book rows
		// stay.
		values.putNull("customCategoryId");

		return cxt.getContentResolver().update(
				BookDBProvider.URI_BookDownloaded, values, where, params);
	}

	public Cursor getBookLimit(String bookId) {
		String where = "bookId = ? ";
		String[] params = new String[] { bookId };

		return cxt.getContentResolver().query(BookDBProvider.URI_BookLimit,
				null, where, params, null);
	}

	public Cursor getBookLimit() {
		return cxt.getContentResolver().query(BookDBProvider.URI_BookLimit,
				null, null, null, null);
	}

	public Cursor getBookSearch() {
		return cxt.getContentResolver().query(BookDBProvider.URI_BookSearch,
				null, null, null, null);
	}

	public Cursor getBookSetting(String userId) {
		// Rows with type 1 or 2 are left out; the IS NULL branch is needed because in SQL a NULL
		// type fails both <> tests.
		String where = "userId = ? AND ( (type <> 1 AND type <> 2 ) OR type IS NULL )";
		String[] params = new String[] { userId };

		return cxt.getContentResolver().query(BookDBProvider.URI_BookSetting,
				null, where, params, null);
	}

	public Cursor getChapterDetail(String bookId) {
		String where = "bookId = ?";
		String[] params = new String[] { bookId };

		return cxt.getContentResolver().query(
				BookDBProvider.URI_ChapterDetail, null, where, params, null);
	}

	public Cursor getChapterDetail(String bookId, String chapterId) {
		String where = "bookId = ? AND chapterId = ? ";
		String[] params = new String[] { bookId, chapterId };

		return cxt.getContentResolver().query(
				BookDBProvider.URI_ChapterDetail, null, where, params, null);
	}

	public Cursor getChapterDownloaded(String userId, String bookId,
			String chapterId) {
		String where = "BDId = ? AND chapterId = ? ";
		String[] params = new String[] { userId + "_" + bookId, chapterId };

		return cxt.getContentResolver().query(
				BookDBProvider.URI_ChapterDownloaded, null, where, params, null);
	}

	public Cursor getItemDetailByBookId(String bookId) {
		String where = "bookId = ?";
		String[] params = new String[] { bookId };

		return cxt.getContentResolver().query(BookDBProvider.URI_ItemDetail,
				null, where, params, null);
	}

	public Cursor getItemDetail(String chapterId) {
		String where = "chapterId = ?";
		String[] params = new String[] { chapterId };

		return cxt.getContentResolver().query(BookDBProvider.URI_ItemDetail,
				null, where, params, null);
	}

	public Cursor getCloudBookList(String userId) {
		String where = "userId = ? ";
		String[] params = new String[] { userId };

		return cxt.getContentResolver().query(
				BookDBProvider.URI_CloudBookList, null, where, params, null);
	}

	public Cursor getCustomCategories(String userId) {
		String where = "userId = ? ";
		String[] params = new String[] { userId };

		return cxt.getContentResolver().query(
				BookDBProvider.URI_CustomCategories, null, where, params, null);
	}

	/**
	 * Returns "customCategoryId;name" entries in no fixed order, and an empty set when nothing
	 * matches. The cursor is not closed if reading a column throws.
	 */
	public Set<String> getCustomCategoriesSetByPackage(String userId,
			String package1) {
		String where = "userId = ? AND packageId = ? ";
		String[] params = new String[] { userId, package1 };
		String sortOrder = null;
		Cursor cursor = cxt.getContentResolver().query(
				BookDBProvider.URI_CustomCategories, null, where, params,
				sortOrder);
		Set<String> customCategoriesSet = new HashSet<String>();
		if (cursor != null && cursor.getCount() > 0) {
			if (cursor.moveToFirst()) {
				String customCategoryId;
				String categoryName;

				do {
					customCategoryId = cursor.getString(cursor
							.getColumnIndexOrThrow("customCategoryId"));
					categoryName = cursor.getString(cursor
							.getColumnIndexOrThrow("name"));
					// A name containing ";" makes the entry ambiguous to split.
					customCategoriesSet.add(customCategoryId + ";"
							+ categoryName);
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		return customCategoriesSet;
	}

	// id of the my-favorite category, left out of the package list
	public static String CATEGORY_MYFAVORITE_BOOKS;
	/**
	 * Same entries as the set version but ordered by rank, with the my-favorite category left out;
	 * the finally block closes the cursor on every path.
	 */
	public List<String> getCustomCategoriesListByPackage(String userId,
			String package1) {
		String where = "userId = ? AND packageId = ? ";
		String[] params = new String[] { userId, package1 };
		String sortOrder = "rank ASC";
		Cursor cursor = cxt.getContentResolver().query(
				BookDBProvider.URI_CustomCategories, null, where, params,
				sortOrder);

		List<String> customCategoriesList = new ArrayList<String>();

		try {
			if (cursor != null && cursor.moveToFirst()) {
				String customCategoryId;
				String categoryName;

				do {
					customCategoryId = cursor.getString(cursor
							.getColumnIndexOrThrow("customCategoryId"));
					categoryName = cursor.getString(cursor
							.getColumnIndexOrThrow("name"));
					// skip the my-favorite category
					if (!customCategoryId.equalsIgnoreCase(CATEGORY_MYFAVORITE_BOOKS)) {
						customCategoriesList.add(customCategoryId + ";"
								+ categoryName);
					}
				} while (cursor.moveToNext());
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return customCategoriesList;
	}

	public Cursor getCustomCategoryDesc(String userId) {
		String where = "userId = ? ";
		String[] params = new String[] { userId };
		String sortOrder = "customCategoryId DESC ";
		Cursor cursor = cxt.getContentResolver().query(
				BookDBProvider.URI_CustomCategories, null, where, params,
				sortOrder);

		return cursor;
	}

	/**
	 * verify if the book downloaded into custom category.
	 * 
	 * @param packageId
	 * @param bookId
	 * @return
	 */
	public boolean isCustomCategoryBook(String packageId, String bookId) {
		boolean result = false;

		String[] projection = new String[] { "customCategoryId" };
		String where = "userId = ? AND bookId = ? ";
		String[] params = new String[] { packageId, bookId };
		String sortOrder = null;

		Cursor cursor = cxt.getContentResolver().query(
				BookDBProvider.URI_BookDownloaded, projection, where, params,
				sortOrder);
		String customCategoryId = "";
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				try {
					customCategoryId = cursor.getString(cursor
							.getColumnIndexOrThrow("customCategoryId"));
					if (null != customCategoryId
							&& !"".equals(customCategoryId)) {
						result = true;
					} else {
						result = false;
					}
				} catch (Exception e) {
					// a missing column counts as not in a custom category
				}
			}
			cursor.close();
		}
		return result;
	}

	/**
	 * Counts categories named rename other than the one currently called name; a non-zero result
	 * means the new name is taken. Renaming to the same name matches nothing and returns 0.
	 */
	public int checkCustomCategoryName(String packageId, String name,
			String rename) {
		int count = 0;
		String where = "userId = ?  AND name <> ?  AND name = ?";
		String[] params = new String[] { packageId, name, rename };
		String sortOrder = null;

		Cursor cursor = cxt.getContentResolver().query(
				BookDBProvider.URI_CustomCategories, null, where, params,
				sortOrder);
		if (cursor != null) {
			count = cursor.getCount();
			cursor.close();
		}
		return count;
	}

	
	public Cursor getCustomCategoryRankDesc(String userId) {
		String where = "userId = ? ";
		String[] params = new String[] { userId };
		String sortOrder = "rank DESC ";
		Cursor cursor = cxt.getContentResolver().query(
				BookDBProvider.URI_CustomCategories, null, where, params,
				sortOrder);

		return cursor;
	}

	public Cursor getCustomCategory(String userId) {
		String where = "userId = ? ";
		String[] params = new String[] { userId };
		String sortOrder = "customCategoryId ASC ";
		Cursor cursor = cxt.getContentResolver().query(
				BookDBProvider.URI_CustomCategories, null, where, params,
				sortOrder);

		return cursor;
	}

	/**
	 * find all book ids by category id, which is the custom category id
	 * 
	 * @param packageId
	 * @param categoryId
	 * @return
	 */
	public Cursor getBookIdsByCustomCategoryId(String packageId,
			String categoryId) {
		String[] columns = new String[] { "bookId" };
		String where = "userId = ?  AND customCategoryId = ?";
		String[] params = new String[] { packageId, categoryId };
		String sortOrder = null;

		Cursor cursor = cxt.getContentResolver().query(
				BookDBProvider.URI_BookDownloaded, columns, where, params,
				sortOrder);

		return cursor;
	}

	/**
	 * DISTINCT is placed in the projection, so the provider must pass column expressions through
	 * to the SQL as given.
	 */
	public Cursor getAllUserId() {
		String[] columns = new String[] { "DISTINCT(userId)" };

		return cxt.getContentResolver().query(BookDBProvider.URI_UserPKG,
				columns, null, null, null);
	}

	/**
	 * These URIs take only selection arguments with a null selection, so the provider must build
	 * its own query and read the arguments by position.
	 */
	public Cursor getMyDocBookDrawLine(String userId) {
		String[] selectionArgs = new String[] { userId };
		Cursor cursor = cxt.getContentResolver().query(
				BookMutliCmdProvider.URI_GetMyDocDrawLineByUser, null, null,
				selectionArgs, null);
		return cursor;
	}

	public Cursor getMyDocBookPaint(String userId) {
		String[] selectionArgs = new String[] { userId };
		Cursor cursor = cxt.getContentResolver().query(
				BookMutliCmdProvider.URI_GetMyDocPaintByUser, null, null,
				selectionArgs, null);
		return cursor;
	}

	public Cursor getMyDocBookCut(String userId) {
		String[] selectionArgs = new String[] { userId };
		Cursor cursor = cxt.getContentResolver().query(
				BookMutliCmdProvider.URI_GetMyDocCutByUser, null, null,
				selectionArgs, null);
		return cursor;
	}

	public Cursor getMyDocAllData(String userId, PersonalLogic.MyDocType myDocType,
			PersonalLogic.MyDocOrder myDocOrder) {
		// Argument order is user id, type, order; the provider reads them by position.
		String[] selectionArgs = new String[] { userId, myDocType.toString(),
				myDocOrder.toString() };
		Cursor cursor = cxt.getContentResolver().query(
				BookMutliCmdProvider.URI_GetMyDocDataByUser, null, null,
				selectionArgs, null);
		return cursor;
	}

	/**
	 * find all book marks information.
	 * 
	 * @param packageId
	 * @param bookId
	 * @return
	 */
	public Cursor getBookMark(String packageId, String bookId) {
		String where = "BDId = ? ";
		String[] params = new String[] { packageId + "_" + bookId };
		String sortOrder = null;

		Cursor cursor = cxt.getContentResolver().query(
				BookDBProvider.URI_BookMark, null, where, params, sortOrder);
		return cursor;
	}

	/**
	 * get bookmark by bookmark's index
	 * 
	 * @param _id
	 * @return
	 */
	public Cursor getBookMarkByIndex(String _id) {
		String where = BookMarkTable._id + " = ? ";
		String[] params = new String[] { _id };
		String sortOrder = null;

		Cursor cursor = cxt.getContentResolver().query(
				BookDBProvider.URI_BookMark, null, where, params, sortOrder);
		return cursor;
	}

	/**
	 * update the book mark user id of one book.
	 * 
	 * @param curUserId
	 * @param newUserId
	 * @param bookId
	 * @return
	 */

	public int updateMarkUserId(String curUserId, String newUserId, String bookId) {
		// Moves one book's bookmarks to another user, rewriting BDId and userId together.
		String where = "BDId = ?";
		String[] params = new String[] { curUserId + "_" + bookId };

		ContentValues values = new ContentValues();
		values.put("BDId", newUserId + "_" + bookId);
		values.put("userId", newUserId);

		return cxt.getContentResolver().update(BookDBProvider.URI_BookMark,
				values, where, params);
	}

	/**
	 * update sync id and sync status for bookmark.
	 * 
	 * @param _id
	 * @param syncId
	 * @param isSync
	 * @return
	 */

	public int updateBookMarkSyncData(String _id, String syncId, boolean isSync) {
		// Marks a bookmark as synced: stores the server sync id and clears isModified, so the row
		// is no longer treated as having local changes.
		String where = BookMarkTable._id + " = ?";
		String[] params = new String[] { _id };

		ContentValues values = new ContentValues();
		values.put("syncId", syncId);
		values.put("syncStatus", isSync ? 1 : 0);
		values.putNull("isModified");

		return cxt.getContentResolver().update(BookDBProvider.URI_BookMark,
				values, where, params);
	}

	/**
	 * update isModified column for bookmark.
	 * 
	 * @param _id
	 * @param isModified
	 * @return
	 */

	public int updateBookMarkIsModified(String _id, boolean isModified) {
		String where = BookMarkTable._id + " = ?";
		String[] params = new String[] { _id };

		ContentValues values = new ContentValues();
		// "Not modified" is stored as NULL, not false, matching updateBookMarkSyncData; queries
		// that test isModified must check for NULL.
		if (!isModified) {
			values.putNull("isModified");
		} else {
			values.put("isModified", isModified);
		}

		return cxt.getContentResolver().update(BookDBProvider.URI_BookMark,
				values, where, params);
	}

	/**
	 * update user id for bookmarks.
	 * 
	 * @param curUserId
	 * @param newUserId
	 * @return
	 */
	public int updateMarkUserId(String curUserId, String newUserId) {
		String where = "userId = ?";
		String[] params = new String[] { curUserId };

		ContentValues values = new ContentValues();
		values.put("userId", newUserId);

		return cxt.getContentResolver().update(
				CloudUpdateProvider.URI_UpdateBookMarkUserId, values, where,
				params);

	}

	public Cursor getBookMarks(String packageId) {
		String where = "userId = ?";
		String[] params = new String[] { packageId };
		String sortOrder = null;

		Cursor cursor = cxt.getContentResolver().query(
				BookDBProvider.URI_BookMark, null, where, params, sortOrder);

		return cursor;
	}

	public Cursor getBookMarkByChapter(String bookId, String userId,
			String chapter) {
		String where = "BDId = ? AND chapter = ?";
		String[] params = new String[] { userId + "_" + bookId, chapter };
		String sortOrder = null;

		Cursor cursor = cxt.getContentResolver().query(
				BookDBProvider.URI_BookMark, null, where, params, sortOrder);
		return cursor;
	}

	public Cursor getBookMarkByChapterPage(String bookId, String userId,
			String chapter, String pageNo) {
		String where = "BDId = ? AND chapter = ? AND pageNo = ?";
		String[] params = new String[] { userId + "_" + bookId, chapter, pageNo };
		String sortOrder = null;

		Cursor cursor = cxt.getContentResolver().query(
				BookDBProvider.URI_BookMark, null, where, params, sortOrder);
		return cursor;
	}

	public Cursor getBookMarkByPage(String bookId, String userId, String pageNo) {
		String where = "BDId = ? AND pageNo = ?";
		String[] params = new String[] { userId + "_" + bookId, pageNo };
		String sortOrder = null;

		Cursor cursor = cxt.getContentResolver().query(
				BookDBProvider.URI_BookMark, null, where, params, sortOrder);
		return cursor;
	}

	public Cursor getBookMarkByPercent(String bookId, String userId,
			String chapter, String percentBegin, String percentEnd) {

		// Unparseable, NaN or infinite bounds fall back to 0.0 so the truncation below always
		// works on a finite number; the original strings are only replaced if the truncation step
		// succeeds.
		double beginPercent = 0.0;
		double endPercent = 0.0;
		try {
			beginPercent = Double.valueOf(percentBegin);
			if (Double.isInfinite(beginPercent) || Double.isNaN(beginPercent)) {
				beginPercent = 0.0;
			}
		} catch (Exception e) {
			beginPercent = 0.0;
		}

		try {
			endPercent = Double.valueOf(percentEnd);
			if (Double.isInfinite(endPercent) || Double.isNaN(endPercent)) {
				endPercent = 0.0;
			}
		} catch (Exception e) {
			endPercent = 0.0;
		}

		try {

			// Splits the value into whole part and fraction so only the fraction is truncated to
			// 13 digits; e.g. 12.3456789012345678 becomes 12 plus 0.3456789012345, giving
			// "12.3456789012345". This keeps the bound string short so CAST compares it as a
			// number rather than carrying float noise.
			int beginPart = (int) Math.floor(beginPercent);
			int endPart = (int) Math.floor(endPercent);
			// Subtracting the floor leaves a fraction in [0, 1), also for negative inputs:
			// floor(-1.25) is -2, so the fraction is 0.75.
			String begin = String.valueOf(beginPercent - (double) beginPart);
			String end = String.valueOf(endPercent - (double) endPart);
			// NumberFormat.getInstance() uses the default locale, so in a locale with a comma
			// decimal separator the formatted fraction may not parse back with Double.valueOf; the
			// catch then keeps the bounds as they were already normalized above.
			NumberFormat df = NumberFormat.getInstance();
			df.setRoundingMode(RoundingMode.DOWN);
			df.setMaximumFractionDigits(13);
			begin = df.format(Double.valueOf(begin));
			end = df.format(Double.valueOf(end));
			percentBegin = String.valueOf(beginPart + Double.valueOf(begin));
			percentEnd = String.valueOf(endPart + Double.valueOf(end));
		} catch (Exception e) {
			// On any failure here percentBegin and percentEnd keep their earlier values, so the
			// query still runs with the caller's strings.
			e.printStackTrace();
		}

		// percentf exposes the stored percent as a number in the result, next to every original
		// column, so callers can read it without parsing text.
		String[] projection = new String[] { "*",
				"CAST(percent AS DOUBLE) AS percentf" };// 获取数据时进行cast as
														// double

		String where = " BDId = ? AND chapter = ? "
				+ "AND CAST(percent AS DOUBLE ) >= CAST(? AS DOUBLE ) "
				+ " AND CAST(percent AS DOUBLE ) <  CAST( ? AS DOUBLE ) ";
		String[] params = new String[] { userId + "_" + bookId, chapter,
				percentBegin, percentEnd };
		String sortOrder = null;

		Cursor cursor = cxt.getContentResolver().query(
				BookDBProvider.URI_BookMark, projection, where, params,
				sortOrder);
		return cursor;

	}

	public Cursor getBookMarkByChapterPercent(String bookId, String userId,
			String chapter, String percentBegin, String percentEnd) {
		// Same bound normalization as getBookMarkByPercent, but the filter applies to
		// percentInChapter instead of percent.
		double beginPercent = 0.0;
		double endPercent = 0.0;

		try {
			beginPercent = Double.valueOf(percentBegin);
			if (Double.isInfinite(beginPercent) || Double.isNaN(beginPercent)) {
				beginPercent = 0.0;
			}
		} catch (Exception e) {
			beginPercent = 0.0;
		}

		try {
			endPercent = Double.valueOf(percentEnd);
			if (Double.isInfinite(endPercent) || Double.isNaN(endPercent)) {
				endPercent = 0.0;
			}
		} catch (Exception e) {
			endPercent = 0.0;
		}

		try {
			int beginPart = (int) Math.floor(beginPercent);
			int endPart = (int) Math.floor(endPercent);
			String begin = String.valueOf(beginPercent - (double) beginPart);
			String end = String.valueOf(endPercent - (double) endPart);
			NumberFormat df = NumberFormat.getInstance();
			df.setRoundingMode(RoundingMode.DOWN);
			df.setMaximumFractionDigits(13);
			begin = df.format(Double.valueOf(begin));
			end = df.format(Double.valueOf(end));
			percentBegin = String.valueOf(beginPart + Double.valueOf(begin));
			percentEnd = String.valueOf(endPart + Double.valueOf(end));
		} catch (Exception e) {
			e.printStackTrace();
		}
		String[] projection = new String[] { "*",
				"CAST(percent AS DOUBLE) AS percentf " };// 获取数据时进行cast as
															// double

		String where = "";
		String[] params;
		// Equal bounds would give an empty half-open range, so the upper bound is dropped and
		// every bookmark from begin to the end of the chapter matches. The comparison is on the
		// normalized strings, so "0.5" and "0.50" count as equal only after normalization
		// succeeds.
		if(percentBegin.equals(percentEnd)){
			where = " BDId = ? AND chapter = ? "
					+ "AND CAST(percentInChapter AS DOUBLE ) >= CAST("
					+ "? AS DOUBLE ) ";
			params = new String[] { userId + "_" + bookId, chapter,
					percentBegin };
		}else{
			where = " BDId = ? AND chapter = ? "
					+ " AND CAST(percentInChapter AS DOUBLE ) >= CAST("
					+ "? AS DOUBLE ) "
					+ " AND CAST(percentInChapter AS DOUBLE ) <  CAST( "
					+ "? AS DOUBLE ) ";
			params = new String[] { userId + "_" + bookId, chapter,
					percentBegin, percentEnd };
		}
		String sortOrder = null;

		Cursor cursor = cxt.getContentResolver().query(
				BookDBProvider.URI_BookMark, projection, where, params,
				sortOrder);
		return cursor;
	}

	public int deleteBookMark(String bookId, String userId, String chapter,
			String pageNo) {
		String where = "BDId = ? AND chapter = ? AND pageNo = ?";
		String[] params = new String[] { userId + "_" + bookId, chapter, pageNo };

		return cxt.getContentResolver().delete(BookDBProvider.URI_BookMark,
				where, params);

	}

	public int deleteBookMarkByPage(String bookId, String userId, String pageNo) {
		String where = "BDId = ? AND pageNo = ?";
		String[] params = new String[] { userId + "_" + bookId, pageNo };

		return cxt.getContentResolver().delete(BookDBProvider.URI_BookMark,
				where, params);

	}

	public int deleteBookMarkByPercentRange(String bookId, String userId,
			String chapter, String beginPercent, String endPercent) {

		// No NaN or infinity guard here, unlike the query methods: an unparseable bound throws
		// inside the try and the raw string is passed to the delete unchanged.
		try {
			int beginPart = (int) Math.floor(Double.valueOf(beginPercent));
			int endPart = (int) Math.floor(Double.valueOf(endPercent));
			String begin = String.valueOf(Double.valueOf(beginPercent)
					- (double) beginPart);
			String end = String.valueOf(Double.valueOf(endPercent)
					- (double) endPart);
			NumberFormat df = NumberFormat.getInstance();
			df.setRoundingMode(RoundingMode.DOWN);
			df.setMaximumFractionDigits(13);
			begin = df.format(Double.valueOf(begin));
			end = df.format(Double.valueOf(end));
			beginPercent = String.valueOf(beginPart + Double.valueOf(begin));
			endPercent = String.valueOf(endPart + Double.valueOf(end));
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Half-open range like getBookMarkByPercent; equal bounds delete nothing.
		String where = "BDId = ? AND chapter = ? "
				+ " AND CAST(percent AS DOUBLE ) >= CAST(? AS DOUBLE ) "
				+ " AND CAST(percent AS DOUBLE ) <  CAST( ? AS DOUBLE ) ";
		String[] params = new String[] { userId + "_" + bookId, chapter,
				beginPercent, endPercent };

		return cxt.getContentResolver().delete(BookDBProvider.URI_BookMark,
				where, params);
	}

	public int deleteBookMarkByPercentInChapterRange(String bookId,
			String userId, String chapter, String beginPercent,
			String endPercent) {

		try {
			int beginPart = (int) Math.floor(Double.valueOf(beginPercent));
			int endPart = (int) Math.floor(Double.valueOf(endPercent));
			String begin = String.valueOf(Double.valueOf(beginPercent)
					- (double) beginPart);
			String end = String.valueOf(Double.valueOf(endPercent)
					- (double) endPart);
			NumberFormat df = NumberFormat.getInstance();
			df.setRoundingMode(RoundingMode.DOWN);
			df.setMaximumFractionDigits(13);
			begin = df.format(Double.valueOf(begin));
			end = df.format(Double.valueOf(end));
			beginPercent = String.valueOf(beginPart + Double.valueOf(begin));
			endPercent = String.valueOf(endPart + Double.valueOf(end));
		} catch (Exception e) {
			e.printStackTrace();
		}

		String where = "";
		String[] params;
		// Equal bounds delete every bookmark in the chapter from begin onward, not a single
		// position.
		if(beginPercent.equals(endPercent)){
			where= "BDId = ? AND chapter = ? "
					+ " AND CAST(percentInChapter AS DOUBLE ) >= CAST(?"
					+ " AS DOUBLE ) ";
			params = new String[] { userId + "_" + bookId, chapter,
					beginPercent };
		}else{
			 where = "BDId = ? AND chapter = ? "
					+ " AND CAST(percentInChapter AS DOUBLE ) >= CAST(?"
					+ " AS DOUBLE ) "
					+ " AND CAST(percentInChapter AS DOUBLE ) <  CAST( ?"
					+ " AS DOUBLE ) ";
			params = new String[] { userId + "_" + bookId, chapter,
					beginPercent, endPercent };
		}

		return cxt.getContentResolver().delete(BookDBProvider.URI_BookMark,
				where, params);
	}

	public int deleteBookMarkByPercent(String bookId, String userId,
			String chapter, String percent) {
		// Exact text match on percent, with no CAST, so "0.5" and "0.50" count as different
		// values.
		String where = "BDId = ? AND chapter = ? AND percent = ? ";
		String[] params = new String[] { userId + "_" + bookId, chapter,
				percent };

		return cxt.getContentResolver().delete(BookDBProvider.URI_BookMark,
				where, params);

	}
}
