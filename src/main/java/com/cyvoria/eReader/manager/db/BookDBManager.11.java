package com.cyvoria.eReader.manager.db;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import com.cyvoria.eReader.data.BookChapterData;
import com.cyvoria.eReader.db.book.data.Preference;
import com.cyvoria.eReader.db.book.data.SeriesCount;
import com.cyvoria.eReader.db.provider.BookDBProvider;
import com.cyvoria.eReader.db.provider.BookMutliCmdProvider;
import com.cyvoria.eReader.db.provider.CloudUpdateProvider;
import com.cyvoria.eReader.db.provider.StreamingDownloadProvider;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.syncNotes.request.data.SyncLastReadData;
import com.cyvoria.eReader.syncNotes.request.data.SyncTuyaData;
import com.cyvoria.eReader.syncNotes.request.data.SyncTuyaSVGData;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

public class BookDBManager {

	public static final String TAG;
	private static Context cxt;
	private ExecutorService executor;

	public enum SyncNoteType {
		BookMark,
		BookMemo,
		BookTuYa,
		BookDrawLine
	}

	public static final String[] BOOK_CATEGORY_18X_IDS;
	public static final String[] BOOK_CATEGORY_18X_ISBNS;

	public static String CATEGORY_SUGGEST_BOOKS;
	public static String CATEGORY_MYFAVORITE_BOOKS;

	public int updateBookTuyaSyncData(String userId, List<SyncTuyaData> syncTuyaDataList, List<SyncTuyaData> remoteDeleteNotesList) {

		// 計算總共要新增幾筆資料
		int insertCount = 0;
		for (SyncTuyaData syncTuyaData : syncTuyaDataList) {
			if (syncTuyaData.svg != null) {
				insertCount += syncTuyaData.svg.size();
			} else {
				//沒有SVG的資料算一筆
				insertCount += 1;
			}
		}

		// 宣告ContentValues
		ContentValues[] bookPaintContentValues = new ContentValues[insertCount];
		// The array is sized for one slot per SVG stroke, or one slot for an entry whose svg is
		// null; deleted entries and entries with an empty but non-null svg list fill fewer slots,
		// so trailing elements can stay null when bulkInsert runs.
		int dataIndex = 0;

		// 填入ContentValues
		for (SyncTuyaData syncTuyaData : syncTuyaDataList) {
			// 如果是要刪除的資料，新增到ContentValues
			if (syncTuyaData.isDeleted) {
				// Deleted entries are handed back through remoteDeleteNotesList when the caller
				// supplies one, and get only userId, syncId and isDeleted, enough for the provider
				// to match and remove the row.
				if (remoteDeleteNotesList != null)
					remoteDeleteNotesList.add(syncTuyaData);
				// 新增到ContentValues
				ContentValues contentValues = new ContentValues();
				contentValues.put("userId", userId);
				contentValues.put("syncId", syncTuyaData.id);
				contentValues.put("isDeleted", syncTuyaData.isDeleted);
				bookPaintContentValues[dataIndex++] = contentValues;
				continue;
			}
			// 如果沒有BDId，在BookDownload新增一筆BDId
			checkBookIdAndInsertBookBaseInfo(userId, syncTuyaData.bookId, syncTuyaData.bookName, syncTuyaData.format, syncTuyaData.isImport);

			//每筆svg各新增一筆ContentValues
			if(syncTuyaData.svg!=null && syncTuyaData.svg.size()>0) {
				for (SyncTuyaSVGData tuyaSVGData : syncTuyaData.svg) {
					ContentValues contentValues = new ContentValues();
					contentValues.put("userId", userId);
					contentValues.put("syncId", syncTuyaData.id);
					contentValues.put("isDeleted", syncTuyaData.isDeleted);
					// BDId is always userId + "_" + bookId, e.g. "u1_B100"; the same key is used
					// to find BookDownloaded rows in the last-read methods below.
					contentValues.put("BDId", userId + "_" + syncTuyaData.bookId);
					contentValues.put("bookId", syncTuyaData.bookId);
					// The placeholder "UNKNOWN" and null are both stored as an empty name so they
					// never show as a real book or chapter name.
					contentValues.put("syncBookName", (syncTuyaData.bookName != null && !syncTuyaData.bookName.equals("UNKNOWN")) ? syncTuyaData.bookName : "");
					contentValues.put("syncChapterName", (syncTuyaData.chapName != null && !syncTuyaData.chapName.equals("UNKNOWN")) ? syncTuyaData.chapName : "");
					contentValues.put("chapter", syncTuyaData.chapId);
					// lastUpdate is taken as milliseconds and stored as whole seconds, e.g.
					// "1700000000123" becomes "1700000000"; a null lastUpdate stores "-1", and a
					// non-numeric string throws NumberFormatException.
					contentValues.put("lastModifiedTime", String.valueOf(syncTuyaData.lastUpdate != null ? Long.valueOf(syncTuyaData.lastUpdate) / 1000 : -1));
					contentValues.put("pageInChapter", syncTuyaData.chapPage != null && !syncTuyaData.chapPage.isEmpty() ? syncTuyaData.chapPage : "-1");
					contentValues.put("pageNo", syncTuyaData.bookPage != null && !syncTuyaData.bookPage.isEmpty() ? syncTuyaData.bookPage : "-1");
					contentValues.put("note", syncTuyaData.note);

					//Reset FileName
					if (syncTuyaData.needToUpdImg)
						contentValues.putNull("fileName");

					//image 為 null 或空的資料，SyncStatus 設為 0
					if (syncTuyaData.image == null || syncTuyaData.image.isEmpty())
						contentValues.put("syncStatus", "0");

					// Every stroke of one note shares the same syncId and is told apart by seqId.
					contentValues.put("seqId", tuyaSVGData.seqId);
					contentValues.put("stroke", tuyaSVGData.strokeColor);
					contentValues.put("strokeWidth", tuyaSVGData.strokeWidth);
					contentValues.put("pathData", tuyaSVGData.strokePath);
					bookPaintContentValues[dataIndex++] = contentValues;
				}
			}
		}
		// 回傳bulkInsert結果
		return cxt.getContentResolver().bulkInsert(CloudUpdateProvider.URI_UpdateOrInsertAndDelete_Server_BookTuya, bookPaintContentValues);
	}

	/**
	 * DrawLine and any unlisted type return -1 without touching the database; otherwise the result
	 * is the number of rows updated.
	 */
	public int updateSyncNotesFileName(String userId, BookDBManager.SyncNoteType type, String fileName) {

		String mSelectionArgs[] = {userId, fileName};
		ContentValues contentValues = new ContentValues();
		contentValues.put("fileName", fileName);

		Uri uri = null;
		if (type == SyncNoteType.BookMark) {
			uri = BookDBProvider.URI_BookMark;
		} else if (type == SyncNoteType.BookMemo) {
			uri = BookDBProvider.URI_BookMemo;
		} else if (type == SyncNoteType.BookDrawLine) {
			//DrawLine 不更新圖片路徑
			return -1;
		} else if (type == SyncNoteType.BookTuYa) {
			uri = BookDBProvider.URI_BookPaint;
		} else {
			return -1;
		}
		// The second selection argument is fileName, matched against syncId, so this only updates
		// rows whose syncId equals the given fileName.
		return cxt.getContentResolver().update(uri, contentValues, " userId = ? AND syncId = ? ", mSelectionArgs);
	}

	/**
	 * return value:
	 * 尚未下載圖片的塗鴉 syncId 列表
	 */
	public List<String> getBookTuYaNotYetDownloadImages(String account) {
		List<String> stringList = new ArrayList<>();
		//select
		final String[] args = new String[]{account};
		// The account goes in as selectionArgs with no selection clause; the provider behind this
		// URI is expected to build the query from the argument itself.
		Cursor notYetDownloadImageArray = cxt.getContentResolver().query(BookMutliCmdProvider.URI_GetBookTuYaNotYetDownloadImages, null, null, args, null);
		//loop through all results
		if (notYetDownloadImageArray != null) {
			if (notYetDownloadImageArray.moveToFirst()) {
				do {
					// Rows without a syncId column are skipped rather than failing, so the list
					// can be shorter than the cursor.
					int index = notYetDownloadImageArray.getColumnIndex("syncId");
					if (index > -1) {
						stringList.add(notYetDownloadImageArray.getString(index));
					}
				} while (notYetDownloadImageArray.moveToNext());
			}
			notYetDownloadImageArray.close();
		}
		return stringList;
	}

	/**
	 * purpose:計算每個章節的percentInCHapter
	 */
	public void reCountBookDrawLinePercentInChapter() {
		cxt.getContentResolver().update(BookMutliCmdProvider.URI_Update_BookDrawLine_Percent_In_Chapter, null, null, null);
	}

	public void reCountBookMarkPercentInChapter() {
		cxt.getContentResolver().update(BookMutliCmdProvider.URI_Update_BookMark_Percent_In_Chapter, null, null, null);
	}

	public void reCountBookDownloadedRateInChapter() {
		cxt.getContentResolver().update(BookMutliCmdProvider.URI_Update_BookDownloaded_Rate_In_Chapter, null, null, null);
	}

	/**
	 * Purpose  清除MultiCount Table內所有資料
	 */
	public int deleteAllMultiCount() {
		return cxt.getContentResolver().delete(BookDBProvider.URI_MultiCount, null, null);
	}

	/**
	 * 從雲端API向Server取得MultiCount資訊
	 *
	 * @return Cursor
	 */
	public Cursor getMultiCountFromCloud(String userId) {
		String userId1[] = {userId};

		return cxt.getContentResolver().query(BookMutliCmdProvider.URI_GetMultiCountFromCloud, null, null, userId1, null);
	}

	/**
	 * Purpose 清除某用戶seriesCount Table內所有資料
	 */
	public int deleteAllSeriesCount(String userId) {
		String userId1[] = {userId};
		return cxt.getContentResolver().delete(BookDBProvider.URI_SeriesCount, "userId = ? ", userId1);
	}

	/**
	 * 從雲端API向Server取得SeriesCount資訊
	 *
	 * @return Cursor
	 */
	public Cursor getSeriesCountFromCloud(String userId) {
		String userId1[] = {userId};
		return cxt.getContentResolver().query(BookMutliCmdProvider.URI_GetSeriesCountFromCloud, null, null, userId1, null);
	}

	/**
	 * 將list所提供的資訊儲存進SeriesCount
	 *
	 * @return int
	 */
	public int insertOrUpdateSeriesCount(ArrayList<SeriesCount> list) {

		// Slots line up one to one with list entries; an empty list sends an empty array to
		// bulkInsert.
		ContentValues[] arr = new ContentValues[list.size()];
		int i = 0;
		for (SeriesCount count : list) {
			ContentValues contentValues = new ContentValues();
			contentValues.put("userId", count.getUserId());
			contentValues.put("seriesCount", count.getSeriesCount());
			contentValues.put("bookVersion", count.getBookVersion());
			arr[i++] = contentValues;
		}
		return cxt.getContentResolver().bulkInsert(CloudUpdateProvider.URI_InsertOrUpdate_SeriesCount, arr);
	}

	/**
	 * 更新單本閱讀狀態資料
	 */
	public int updateBookLastReadSyncData(SyncLastReadData syncLastReadData) {

		String mSelection = "BDId = ?";
		String mSelectionArgs[] = {syncLastReadData.account + "_" + syncLastReadData.bookId};
		ContentValues contentValues = new ContentValues();
		// 填値
		contentValues.put("syncId", syncLastReadData.id);
		// Writing values that came from the server marks the row as synced and clears isModified,
		// so it is not picked up again for upload.
		contentValues.put("syncStatus", 0);
		contentValues.putNull("isModified");
		contentValues.put("chapter", syncLastReadData.chapId);
		// Missing or empty page and percent values are stored as "-1" here, whereas the multi-book
		// overload below stores "0".
		contentValues.put("pageNo", (syncLastReadData.bookPage != null && !syncLastReadData.bookPage.isEmpty()) ? syncLastReadData.bookPage : "-1");
		contentValues.put("rate", (syncLastReadData.chapPercent != null && !syncLastReadData.chapPercent.isEmpty()) ? syncLastReadData.chapPercent : "-1");
		contentValues.put("accumulationRate", (syncLastReadData.accPercent != null && !syncLastReadData.accPercent.isEmpty()) ? syncLastReadData.accPercent : "-1");
		contentValues.put("lastModifiedTime", String.valueOf(System.currentTimeMillis() / 1000));

		return cxt.getContentResolver().update(BookDBProvider.URI_BookDownloaded, contentValues, mSelection, mSelectionArgs);
	}

	/**
	 * Passing false stores NULL rather than 0 so the "isModified = 1" check in
	 * getSyncLastReadDataNSyncId treats the row as clean.
	 */
	public int updateBookLastReadIsModified(SyncLastReadData syncLastReadData, String userId, boolean isModified) {
		String mSelection = "BDId = ?";
		String mSelectionArgs[] = {userId + "_" + syncLastReadData.bookId};
		ContentValues contentValues = new ContentValues();
		// 填値
		if (!isModified)
			contentValues.putNull("isModified");
		else
			contentValues.put("isModified", isModified);
		return cxt.getContentResolver().update(BookDBProvider.URI_BookDownloaded, contentValues, mSelection, mSelectionArgs);

	}

	/**
	 * 取得傳入的arg為bookId的同步資訊
	 *
	 * @param account
	 * @param bookId
	 */
	public Cursor getSyncLastReadDataBookId(String account, String bookId) {
		// select matched record by BDId
		String mSelectionClause = "BDId = ? ";
		String[] mSelectionArgs = {account + "_" + bookId};
		return cxt.getContentResolver().query(BookDBProvider.URI_BookDownloaded, null, mSelectionClause, mSelectionArgs, null);
	}

	/**
	 * 取得所有account下的閱讀狀態必須被上傳的訊息
	 *
	 * @param account
	 */
	public Cursor getSyncLastReadDataNSyncId(String account) {
		String userId = account;
		// 找出有必要傳給server的資料
		String mSelectionClause = "userId = ? AND isDownloaded = ?  AND ( syncId IS NULL OR isModified = 1) ";
		String[] mSelectionArgs = {userId, "1"};
		return cxt.getContentResolver().query(BookDBProvider.URI_BookDownloaded, null, mSelectionClause, mSelectionArgs, null);
	}
	/**
	 * 取得所有account下已下載書籍的閱讀狀態
	 *
	 * @param account
	 */
	public Cursor getSyncLastReadData(String account) {

		String userId = account;
		String mSelectionClause = "userId = ? AND isDownloaded = ? ";
		String[] mSelectionArgs = {userId, "1"};
		return cxt.getContentResolver().query(BookDBProvider.URI_BookDownloaded, null, mSelectionClause, mSelectionArgs, null);
	}

	/**
	 * Purpose  依據傳進去的Bookid & percent 取得他的  PercentInChapter
	 *
	 * @param bookId
	 * @param page
	 */

	public String getPercentInChapterByBookId(String bookId, double page) {
		// The page double is sent as text, e.g. 12.0 becomes "12.0"; the result stays "-1" when no
		// row or column is found.
		String[] ArgList = {bookId, page + ""};
		String PercentInChapter = "-1";
		Cursor csGetToken = cxt.getContentResolver().query(StreamingDownloadProvider.URI_GetPercentInchapter, null, null, ArgList, null);
		if (csGetToken != null) {
			if (csGetToken.moveToFirst()) {
				try {
					int index = csGetToken.getColumnIndex("percentInChapter");
					if (index > -1) {
						PercentInChapter = csGetToken.getString(csGetToken.getColumnIndexOrThrow("percentInChapter"));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			csGetToken.close();
		}
		return PercentInChapter;
	}

	/**
	 * 更新多本閱讀狀態資料
	 *
	 * @param account
	 * @param syncLastReadDatas
	 */
	public int updateBookLastReadSyncData(String account,
										  List<SyncLastReadData> syncLastReadDatas) {

		int countUpdate = 0;
		// Each book is updated on its own matching userId and bookId; a book with no existing row
		// adds 0 to the count and is not inserted.
		for (SyncLastReadData syncLastReadData : syncLastReadDatas) {
			ContentValues contentValues = new ContentValues();
			// 填值
			contentValues.put("userId", account);
			contentValues.put("syncId", syncLastReadData.id);
			contentValues.put("BDId", account + "_" + syncLastReadData.bookId);
			contentValues.put("bookId", syncLastReadData.bookId);
			contentValues.put("chapter", (syncLastReadData.chapId != null && !syncLastReadData.chapId.isEmpty()) ? syncLastReadData.chapId : "0");
			contentValues.put("pageNo", (syncLastReadData.bookPage != null && !syncLastReadData.bookPage.isEmpty()) ? syncLastReadData.bookPage : "0");
			contentValues.put("rate", (syncLastReadData.chapPercent != null && !syncLastReadData.chapPercent.isEmpty()) ? syncLastReadData.chapPercent : "0");
			contentValues.put("accumulationRate", (syncLastReadData.accPercent != null && !syncLastReadData.accPercent.isEmpty()) ? syncLastReadData.accPercent : "0");
			contentValues.put("lastModifiedTime", String.valueOf(System.currentTimeMillis() / 1000));
			// isModified is written as "0" here, while the single-book overload writes NULL; both
			// fail the "isModified = 1" check.
			contentValues.put("isModified", "0");
			//update
			String mSelection = "userId = ? AND bookId = ? ";
			String mSelectionArgs[] = {account, syncLastReadData.bookId};
			int updCount = cxt.getContentResolver().update(BookDBProvider.URI_BookDownloaded, contentValues, mSelection, mSelectionArgs);
			countUpdate += updCount;
		}
		return countUpdate;
	}

	public int deleteAllBookSearchKeyword() {
		return cxt.getContentResolver().delete(BookDBProvider.URI_BookSearch, null, null);
	}

	/**
	 * 將上次更新時間早於modifiedTime的書籍orderTime重置為-1
	 *
	 * @param userId
	 * @param modifiedTime
	 */
	public int updateAllBookListOrderTime(String userId, String modifiedTime) {
		// Rows with a NULL modifiedTime are left untouched; the comparison follows the column's
		// stored type, so modifiedTime must match its format.
		String mSelection = "userId = ? AND modifiedTime IS NOT NULL AND modifiedTime < ? ";
		String mSelectionArgs[] = {userId, modifiedTime};
		ContentValues contentValues = new ContentValues();
		contentValues.put("orderTime", "-1");
		return cxt.getContentResolver().update(BookDBProvider.URI_CloudOrderDetail, contentValues, mSelection, mSelectionArgs);
	}

	/**
	 * purpose : check Subscribe 子分類顯示是否為true
	 *
	 * @param UserID
	 * @param pkgId
	 */
	public boolean isShowSubCategoryByPkg(String UserID, String pkgId) {
		String packageId = "";
		boolean isShowSubCategory = false;
		String uID[] = {UserID};
		Cursor cursor = cxt.getContentResolver().query(BookDBProvider.URI_UserPKG, null, "userId = ? AND available = 1 ", uID, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					// When the user has exactly one available package its flag is used regardless
					// of pkgId; with several, only the row whose packageId equals pkgId counts,
					// and no match leaves false.
					if (cursor.getCount() == 1) {
						int pkgIdIndex = cursor.getColumnIndex("packageId");
						packageId = !cursor.isNull(pkgIdIndex) ? cursor.getString(pkgIdIndex) : "";
						int subCategoryIndex = cursor.getColumnIndex("showSubCategory");
						if (!cursor.isNull(subCategoryIndex)) {
							isShowSubCategory = cursor.getInt(subCategoryIndex) == 1;
							SystemManager.dbgLog(TAG, "isShowSubCategoryByPkg packageId = " + packageId + ", isShowSubCategory = " + isShowSubCategory);
						}
					} else {
						int pkgIdIndex = cursor.getColumnIndex("packageId");
						if (!cursor.isNull(pkgIdIndex)) {
							packageId = cursor.getString(pkgIdIndex);
							if (packageId.equals(pkgId)) {
								int subCategoryIndex = cursor.getColumnIndex("showSubCategory");
								if (!cursor.isNull(subCategoryIndex)) {
									isShowSubCategory = cursor.getInt(subCategoryIndex) == 1;
								}
								SystemManager.dbgLog(TAG, "isShowSubCategoryByPkg packageId = " + packageId + ", isShowSubCategory = " + isShowSubCategory);
								break;
							}
						}
					}
				} while (cursor.moveToNext());
			}
			cursor.close();
		}

		return isShowSubCategory;
	}

	/**
	 * Purpose 依據User ID + article Id + type & userId 判斷是否有相同的文章被收藏過
	 *
	 * @param userId
	 * @param articleId
	 * @param type
	 */
	public int getArticleCollectedCountByOtherID(String userId, String articleId, String type) {
		int counts = 0;
		String[] args = {userId, articleId, type};
		// Counts rows of the same article and type collected by any user other than userId.
		Cursor cursor = cxt.getContentResolver().query(BookDBProvider.URI_CollectArticles, null, "userId <> ? AND articleId = ? AND type = ? ", args, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					counts++;
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		return counts;
	}

	public Cursor getBookPackgeIdsByUser(String userId, String bookId) {
		Cursor cursor = null;
		String pkgId = "packageId";
		String mSelectionArgs[] = {bookId, userId, "0"};
		// Rows with orderType "0" are left out of the returned package ids; the caller must close
		// the cursor.
		cursor = cxt.getContentResolver().query(BookDBProvider.URI_CloudOrderDetail, new String[]{pkgId}, "bookId = ? AND userId = ? AND orderType <> ? ", mSelectionArgs, null);
		return cursor;
	}

	/**
	 * 檢查是否為18+分類下的書籍(建議分類/ISBN)
	 */
	public static boolean is18xCategoryOrIsbn(String isbnOrCategotyId) {
		// Null and empty ids return false before either list is checked.
		if (isbnOrCategotyId == null || "".equals(isbnOrCategotyId))
			return false;

		boolean is18x = false;
		// The category id list is checked first; the ISBN list is only checked when no category id
		// matched.
		for (int i = 0; i < BOOK_CATEGORY_18X_IDS.length; i++) {
			if (isbnOrCategotyId.equals(BOOK_CATEGORY_18X_IDS[i])) {
				is18x = true;
				break;
			}
		}

		if (!is18x) {
			for (int i = 0; i < BOOK_CATEGORY_18X_ISBNS.length; i++) {
				if (isbnOrCategotyId.equals(BOOK_CATEGORY_18X_ISBNS[i])) {
					is18x = true;
					break;
				}
			}
		}

		return is18x;
	}

	/**
	 * 檢查是否為 Subscribe category
	 */
	public static boolean isSubscribeCategory(String Id) {

		if (Id == null)
			return false;

		return Id.equals(CATEGORY_MYFAVORITE_BOOKS);
	}


	/**
	 * 檢查是否為建議分類
	 */
	public static boolean isSuggestBookCategory(String Id) {
		if (Id == null)
			return false;

		return Id.equals(CATEGORY_SUGGEST_BOOKS);
	}

	public int deleteAllSubCategory() {
		return cxt.getContentResolver().delete(BookDBProvider.URI_SubCategory, null, null);
	}

	// 回傳所有VIP Category
	public Cursor getVIPCategory() {
		// 類型值
		String categoryTypeMatchList[] = {"4"};
		String mSelectionClause = "categoryType = ? ";
		// priority is cast to integer so "10" sorts above "9"; ties fall back to categoryId
		// descending.
		return cxt.getContentResolver().query(BookDBProvider.URI_Categories, null, mSelectionClause, categoryTypeMatchList, "CAST(priority AS INTEGER)  DESC, categoryId DESC ");
	}

	//for PreferenceTable
	public Cursor getPreference(String name) {
		String args[] = {name};
		return cxt.getContentResolver().query(BookMutliCmdProvider.URI_GetPreference, null, "name = ? ", args, null);
	}
	public Cursor getPreferenceByUser(String name, String userId) {
		String args[] = {name, userId};
		return cxt.getContentResolver().query(BookMutliCmdProvider.URI_GetPreferenceByUser, null, "name = ? AND userId = ?", args, null);
	}

	public void updatePreference(List<Preference> preferenceList) {
		// The write runs on the executor, so this returns before the rows are stored and a failure
		// in bulkInsert is not reported to the caller.
		executor.submit(() -> {
			ContentValues contentValues = null;
			List<ContentValues> cvList = new ArrayList<>();
			for (Preference p : preferenceList) {
				contentValues = new ContentValues();
				contentValues.put("name", p.name);
				contentValues.put("userId", p.userId);
				contentValues.put("data_1", p.data_1);
				contentValues.put("data_2", p.data_2);
				contentValues.put("data_3", p.data_3);
				contentValues.put("data_4", p.data_4);
				contentValues.put("data_5", p.data_5);
				cvList.add(contentValues);
			}
			ContentValues[] cvArray = new ContentValues[cvList.size()];
			cvList.toArray(cvArray);
			cxt.getContentResolver().bulkInsert(BookMutliCmdProvider.URI_UpdatePreference, cvArray);
		});
	}

	public Cursor getBookIdsFromNewSubscription(String userId) {
		String args[] = {userId};
		return cxt.getContentResolver().query(BookMutliCmdProvider.URI_GetBookIdsFromNewSubscription, null, null, args, null);
	}

	public Cursor getBannerArticleRelatedInfo(String bookId,String categoryId) {
		String args[] = {bookId,categoryId};
		return cxt.getContentResolver().query(BookMutliCmdProvider.URI_GetBannerArticleRelatedInfo, null, null, args, null);
	}

	public void clearDBForPreloadBookListUrl() {
		cxt.getContentResolver().update(BookMutliCmdProvider.URI_ClearDBForPreloadBookListUrl, null, null, null);
	}

	//檢查目前使用者的 PKG_10058 套件中是否有該書籍
	public boolean checkFictionBookExist(String bookId) {
		boolean bExist = false;
        // Uses the current user from SystemManager, not a passed-in id.
        String[] args = {SystemManager.getInstance().getCurrentUser(), "PKG_10058", bookId};
        Cursor csShelfBookList = cxt.getContentResolver().query(BookDBProvider.URI_CloudOrderDetail, null, "userId = ? AND packageId = ? AND bookId =?", args, null);
        if (csShelfBookList != null) {
            if (csShelfBookList.getCount() > 0)
                bExist = true;
            csShelfBookList.close();
        }
		return bExist;
	}

	//將書籍章節寫入RecommendArticle，已存在則更新
	public int insertBookChapterInVIPArticleTable(BookChapterData bookChapterData) {
		int updateState = 0;
		String[] userList = {"recommendId"};
		String checkRecommendArticleMatchList[] = {bookChapterData.getUserId(), bookChapterData.getArticleId()};
		//判斷該則訊息是否存在，不存在則Insert
		String mSelectionClause = "userId = ? AND  recommendId = ? ";
		Cursor csPayRecord = cxt.getContentResolver().query(BookDBProvider.URI_RecommendArticle, userList, mSelectionClause, checkRecommendArticleMatchList, null);
		if (csPayRecord != null) {
			if (csPayRecord.moveToFirst()) {
				do {
					int sectionIndex = csPayRecord.getColumnIndex("recommendId");
					String recommendIdItem = !csPayRecord.isNull(sectionIndex) ? csPayRecord.getString(sectionIndex) : "";
					// Only a non-empty recommendId counts as an existing record; otherwise the
					// chapter is inserted.
					if (recommendIdItem != null && !"".equals(recommendIdItem) && recommendIdItem.length() > 0) {
						updateState = 1;
						break;
					}
				} while (csPayRecord.moveToNext());
			}
			csPayRecord.close();
		}

		ContentValues contentValues = new ContentValues();
		contentValues.put("userId", bookChapterData.getUserId());
		contentValues.put("bookId", bookChapterData.getBookId());
		contentValues.put("recommendId", bookChapterData.getArticleId());
		contentValues.put("categoryId", bookChapterData.getCategoryId());
		contentValues.put("title", bookChapterData.getChapterTitle());
		contentValues.put("chapterId", bookChapterData.getChapterId());
		contentValues.put("chapter", bookChapterData.getChapter());
		contentValues.put("startTime", bookChapterData.getStartTime());
		contentValues.put("endTime", bookChapterData.getEndTime());
		contentValues.put("name", bookChapterData.getBookName());
		contentValues.put("packageId", bookChapterData.getPackageId());
		contentValues.put("priority", bookChapterData.getPriority());
		contentValues.put("available", 1);
		contentValues.put("isBookChapter", 1);
		if (updateState == 0) {
			//insert
			Uri uri = cxt.getContentResolver().insert(BookDBProvider.URI_RecommendArticle, contentValues);
			// Returns 1 when the provider hands back a positive row id and -1 otherwise; a null
			// uri from insert throws here.
			return ContentUris.parseId(uri) > 0 ? 1 : -1;
		} else if (updateState == 1) {
			//update
			return cxt.getContentResolver().update(BookDBProvider.URI_RecommendArticle, contentValues, mSelectionClause, checkRecommendArticleMatchList);
		}
		return -1;
	}

	/**
	 * 刪除章節推薦記錄
	 * @param userId 使用者帳號
	 * @param bookId 書籍ID
	 */
	public int deleteBookChapterRecord(String userId, String bookId) {
		int rowsCount = 0;
		// isBookChapter = 1 limits deletion to chapter recommendations written by
		// insertBookChapterInVIPArticleTable, leaving other articles for the book.
		int flag = 1;// 章節推薦flag
		String[] args = {userId, bookId, Integer.toString(flag)};
		rowsCount = cxt.getContentResolver().delete(BookDBProvider.URI_RecommendArticle, "userId = ? AND bookId = ? AND isBookChapter = ? ", args);
		return rowsCount;
	}


	/**
	 * purpose:更新 Mission Activity App Marketing table
	 * @param userId
	 * @param dataId
	 * @param isRead
	 */
	public int updateMissionActivityIsRead(String userId, String dataId, boolean isRead) {
		int rowsCount = 0;
		String[] args = {dataId, userId};
		ContentValues contentValues = new ContentValues();
		contentValues.put("read", isRead ? 1 : 0);
		rowsCount = cxt.getContentResolver().update(BookDBProvider.URI_MissionActivity, contentValues, "dataId = ? AND userId = ?", args);
		return rowsCount;
	}

	/**
	 * purpose:更新 Mission Activity Download List table
	 * @param userId
	 * @param dataId
	 * @param productId
	 * @param isClick
	 */
	public int updateMissionDownloadItemIsClicked(String userId, String dataId, String productId, boolean isClick) {
		int rowsCount = 0;
		String[] args = {dataId, productId, userId};
		ContentValues contentValues = new ContentValues();
		contentValues.put("isClicked", isClick ? 1 : 0);
		rowsCount = cxt.getContentResolver().update(BookDBProvider.URI_MissionActivityDownloadList, contentValues, "dataId = ? AND " +
				"productId = ? AND userId = ?", args);
		return rowsCount;
	}

	public ArrayList<Integer> getMissionActivityReadMissionIds(String userId) {
		ArrayList<Integer> readMissionIds = new ArrayList<>();
		readMissionIds.clear();
		try {
			String dataId = "dataId";
			Cursor cursor = null;
			String[] clos = {dataId};

			String[] args = {userId};
			cursor = cxt.getContentResolver().query(BookDBProvider.URI_MissionActivity, clos, "userId = ? AND read > 0", args, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					while (!cursor.isAfterLast()) {
						// getColumnIndex returns -1 if dataId is absent and getInt then throws;
						// the catch keeps the ids already read and returns them.
						readMissionIds.add(cursor.getInt(cursor.getColumnIndex("dataId")));
						cursor.moveToNext();
					}
				}
				cursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return readMissionIds;
	}

}
