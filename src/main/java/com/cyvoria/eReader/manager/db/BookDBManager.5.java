package com.cyvoria.eReader.manager.db;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import com.cyvoria.eReader.data.DownLoadItem;
import com.cyvoria.eReader.db.book.BookBeanToContentValues;
import com.cyvoria.eReader.db.book.data.BookDownloaded;
import com.cyvoria.eReader.db.book.data.ChapterDetail;
import com.cyvoria.eReader.db.book.data.ChapterDownloaded;
import com.cyvoria.eReader.db.book.data.ItemDetail;
import com.cyvoria.eReader.db.provider.BookDBProvider;
import com.cyvoria.eReader.db.provider.BookMutliCmdProvider;
import com.cyvoria.eReader.db.provider.CloudUpdateProvider;
import com.cyvoria.eReader.db.provider.StreamingDownloadProvider;
import java.util.ArrayList;
import java.util.List;

public class BookDBManager {
	private static BookBeanToContentValues beanTurnObj;
	private static Context cxt;


public int updateItemDetailProgress(String itemId, int progress){

	String where = "itemId = ? ";
	String[] selectionArgs = {itemId};
	ContentValues values = new ContentValues();
	values.put("downloadProgress", progress);
	return cxt.getContentResolver().update(BookDBProvider.URI_ItemDetail, values, where, selectionArgs);
}

public int updateChapterIsDownloaded(String userId, String bookId, String chapterId, boolean isDownloaded){


	// Rows are keyed by the combined BDId, which is built as userId + "_" + bookId.
	String BDId = userId+"_"+bookId;
	String where = "BDId = ? AND chapterId = ? ";
	String[] selectionArgs = {BDId, chapterId};
	ContentValues values = new ContentValues();
	values.put("isDownloaded", isDownloaded?1:0);
	return cxt.getContentResolver().update(BookDBProvider.URI_ChapterDownloaded, values, where, selectionArgs);
}

public void removeChapterIsDownloaded(String userId, String bookId, String chapterId) {

	// Clears the flag at item, chapter and book level, in that order. A book with even one chapter
	// removed is no longer counted as downloaded.
	String itemDetailWhere = "bookId = ?  AND chapter = ? ";
	String[] itemDetailArgs = {bookId, chapterId};
	ContentValues itemDetailValus = new ContentValues();
	itemDetailValus.put("isDownloaded", 0);
	cxt.getContentResolver().update(BookDBProvider.URI_ItemDetail, itemDetailValus, itemDetailWhere, itemDetailArgs);

	// This filters on the chapter column, using the chapterId argument.
	String chapterWhere = "userId = ?  AND bookId = ?  AND chapter = ? ";
	String chapterDetailArgs[] = {userId, bookId, chapterId};
	ContentValues chapterValus = new ContentValues();
	chapterValus.put("isDownloaded", 0);
	cxt.getContentResolver().update(BookDBProvider.URI_ChapterDownloaded, chapterValus, chapterWhere, chapterDetailArgs);

	String bookWhere = "userId = ?  AND bookId = ?  ";
	String bookDetailArgs[] = {userId, bookId};
	ContentValues bookValus = new ContentValues();
	bookValus.put("isDownloaded", 0);
	cxt.getContentResolver().update(BookDBProvider.URI_BookDownloaded, bookValus, bookWhere, bookDetailArgs);
}

public int updateChapterDownloadedRecommendId(String userId, String bookId, String chapter) {
	String where = "userId = ? AND bookId = ? AND chapter = ? ";
	String[] selectionArgs = {userId, bookId, chapter};
	ContentValues values = new ContentValues();
	// recommendId is built as bookId + "_" + chapter, so for example "b9_3".
	values.put("recommendId", bookId+"_"+chapter);
	return cxt.getContentResolver().update(BookDBProvider.URI_ChapterDownloaded, values, where, selectionArgs);
}

public int clearChapterDownloadedRecommendId(String userId, String chapterId) {
	String where = "userId = ? AND chapterId = ? ";
	String[] selectionArgs = {userId, chapterId};
	ContentValues values = new ContentValues();
	// Stored as SQL NULL rather than an empty string.
	values.putNull("recommendId");
	return cxt.getContentResolver().update(BookDBProvider.URI_ChapterDownloaded, values, where, selectionArgs);
}


public boolean allItemDetailIsDownloaded(String chapterId) {
	Cursor csr = null;
	boolean isDownloaded = false;
	String [] columns = new String[1];
	columns[0] = "isDownloaded";
	String selection =  "chapterId = ? ";
	String[] selectionArgs = {chapterId};
	// Sorting ascending puts the lowest isDownloaded value first, so reading only the first row
	// answers "are all rows downloaded": one row with 0 makes the result false. A chapter with no
	// item rows also yields false.
	csr = cxt.getContentResolver().query(BookDBProvider.URI_ItemDetail, columns, selection, selectionArgs, "isDownloaded ASC ");
	if(null != csr){
		if(csr.moveToFirst()){
			try {
				// A stored null reads as 0 from getInt, so a null isDownloaded counts as not
				// downloaded.
				isDownloaded = (1 == csr.getInt(csr.getColumnIndexOrThrow("isDownloaded")));
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
		csr.close();
	}
	return isDownloaded;
}

public boolean allChapterIsDownloaded(String userId, String bookId) {
	Cursor csr = null;
	boolean isDownloaded = false;
	String BDId = userId+"_"+bookId;
	String [] columns = new String[1];
	columns[0] = "isDownloaded";
	String chapterWhere = "BDId = ? ";
	String[] chapterArgs = {BDId};
	// Same trick as for items: ascending order brings any not-downloaded chapter to the first row.
	// BDId is userId and bookId joined by "_", so user "u1" and book "b9" match BDId "u1_b9".
	csr = cxt.getContentResolver().query(BookDBProvider.URI_ChapterDownloaded, columns, chapterWhere, chapterArgs,
			"isDownloaded ASC ");
	if(null != csr){
		if(csr.moveToFirst()){
			try {
				isDownloaded = (1 == csr.getInt(csr.getColumnIndexOrThrow("isDownloaded")));
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
		csr.close();
	}
	return isDownloaded;
}

public int insertDownloadQueue(ArrayList<DownLoadItem> items){
	// An empty or null list returns -1 and never reaches the provider. Otherwise the result is
	// bulkInsert's count of inserted rows.
	if(null == items || items.isEmpty()){return -1;}else{
		ContentValues[] cvs = new ContentValues[items.size()];
		int index = 0;
		for (DownLoadItem item : items) {
			ContentValues values = new ContentValues();
			values.put("itemId", item.itemId);
			values.put("chapterId", item.chapterId);
			values.put("chapter", item.chapter);
			values.put("bookId", item.bookId);
			values.put("userId", item.userId);
			values.put("pageNo", item.pageNo);
			values.put("queueState", item.queueState);
			values.put("queueType", item.queueType);
			values.put("rank", item.rank);
			values.put("fileName", item.fileName);
			values.put("urlFileName", item.urlFileName);
			// Stored as whole seconds, as a string. For example, 1700000000123 ms is stored as
			// "1700000000".
			values.put("LastModifiedTime", ""+(System.currentTimeMillis()/1000));
			values.put("notes", item.notes);
			values.put("logType", item.shelftype);
			// isDownloadAll is a boxed Boolean. When it is null the column is left out, so the
			// table default applies.
			if(null != item.isDownloadAll){
				values.put("isDownloadAll", item.isDownloadAll? 1 : 0);
			}
			cvs[index++] = values;
		}
		return cxt.getContentResolver().bulkInsert(StreamingDownloadProvider.URI_BULK_INSERT_DOWNLOAD_QUEUE_ITEM, cvs);
	}
}

public int insertChapterDetail(List<ChapterDetail> chapterDetailList) {
	if(null == chapterDetailList || chapterDetailList.isEmpty()){return -1;}else{
		ContentValues[] cvs = new ContentValues[chapterDetailList.size()];
		int index = 0;
		for (ChapterDetail chapterDetail : chapterDetailList) {
			ContentValues cv = new ContentValues();
			cv.put("bookId", chapterDetail.bookId);
			cv.put("chapterId", chapterDetail.chapterId);
			cv.put("chapter", chapterDetail.chapter);
			cv.put("fileName", chapterDetail.fileName);
			cv.put("name", chapterDetail.name);
			// This flag goes in as the text "1" or "0", while the other tables get integer flags.
			cv.put("showInCatalog", chapterDetail.showInCatalog ? "1" : "0");
			cv.put("realOrder", chapterDetail.realOrder);
			// Leaves pdfImg unset when it is empty or holds the literal text "null", so no
			// placeholder text gets stored.
			if(chapterDetail.pdfImg != null && chapterDetail.pdfImg.length() > 0 && !chapterDetail.pdfImg.equalsIgnoreCase("null")){
				cv.put("pdfImg", chapterDetail.pdfImg);
			}
			cvs[index++] = cv;
		}
		return cxt.getContentResolver().bulkInsert(StreamingDownloadProvider.URI_BULK_INSERT_CHAPTER_DETAIL, cvs);
	}
}

public int insertChapterDownloaded(List<ChapterDownloaded> chapterDownloadedList) {
	if(null == chapterDownloadedList || chapterDownloadedList.isEmpty()){return -1;}else{
		ContentValues[] cvs = new ContentValues[chapterDownloadedList.size()];
		int index = 0;
		for (ChapterDownloaded chapterDownloaded : chapterDownloadedList) {
			ContentValues cv = new ContentValues();
			cv.put("BDId", chapterDownloaded.BDId);
			cv.put("userId", chapterDownloaded.userId);
			cv.put("bookId", chapterDownloaded.bookId);
			cv.put("chapterId", chapterDownloaded.chapterId);
			// A chapter of -1 or below means unknown, and the column is then left out of the row.
			if(chapterDownloaded.chapter > -1){
				cv.put("chapter", chapterDownloaded.chapter);
			}
			// A null isDownloaded is left out instead of being written as 0.
			if(null != chapterDownloaded.isDownloaded){
				cv.put("isDownloaded", chapterDownloaded.isDownloaded ? 1 : 0);
			}
			cvs[index++] = cv;
		}
		return cxt.getContentResolver().bulkInsert(StreamingDownloadProvider.URI_BULK_INSERT_CHAPTER_DOWNLOADED, cvs);
	}
}


public int deleteChapterDownloaded(String userId, String bookId) {
	String where = "userId = ? AND bookId = ? ";
	String[] whereArgs = {userId, bookId};
	return cxt.getContentResolver().delete(BookDBProvider.URI_ChapterDownloaded, where, whereArgs);
}

public int insertItemDetail(List<ItemDetail> itemDetailList) {
	if(null == itemDetailList || itemDetailList.isEmpty()){return -1;}else{
		ContentValues[] cvs = new ContentValues[itemDetailList.size()];
		int index = 0;
		for (ItemDetail itemDetail : itemDetailList) {
			ContentValues cv = new ContentValues();
			cv.put("bookId", itemDetail.bookId);
			cv.put("itemId", itemDetail.itemId);
			cv.put("chapterId", itemDetail.chapterId);
			cv.put("fileName", itemDetail.fileName);
			cv.put("urlFileName", itemDetail.urlFileName);
			cv.put("pageNo", itemDetail.pageNo);
			cv.put("chapter", itemDetail.chapter);
			cv.put("rank", itemDetail.rank);
			// A null isDownloaded is left out instead of being written as 0.
			if(null != itemDetail.isDownloaded){
				cv.put("isDownloaded", itemDetail.isDownloaded ? 1 : 0);
			}
			cvs[index++] = cv;
		}
		return cxt.getContentResolver().bulkInsert(StreamingDownloadProvider.URI_BULK_INSERT_ITEM_DETAIL, cvs);
	}
}

public boolean isHaveBookStructure(String userId, String bookId) {
	Cursor csr = null;
	boolean isHave = false;
	String [] columns = new String[1];
	// Returns a single aggregate row, so moveToFirst succeeds even when no chapters match. The
	// count alone decides the result.
	columns[0] = "COUNT(*) AS count ";
	String chapterWhere = "userId = ? AND bookId = ? ";
	String[] chapterArgs = {userId, bookId};
	csr = cxt.getContentResolver().query(BookDBProvider.URI_ChapterDownloaded, columns, chapterWhere, chapterArgs, null);
	if(null != csr){
		if(csr.moveToFirst()){
			try {
				isHave = (0 < csr.getInt(csr.getColumnIndexOrThrow("count")));
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
		csr.close();
	}
	return isHave;
}

public Cursor getBookInfo(String userId, String bookId) {
	String[] selectionArgs = {userId, bookId};
	// The provider reads both ids from selectionArgs in this order: userId, then bookId. No where
	// clause is passed.
	return cxt.getContentResolver().query(BookMutliCmdProvider.URI_GetBookInfo,
			null, null, selectionArgs, null);
}

public Cursor getBookAllPackageId(String userId, String bookId) {
	String[] selectionArgs = {userId, bookId};
	return cxt.getContentResolver().query(BookMutliCmdProvider.URI_GetBookAllPackageId,
			null, null, selectionArgs, null);
}

public Cursor getBookAllPackageIdNotFilter(String userId, String bookId) {
	String[] selectionArgs = {userId, bookId};
	return cxt.getContentResolver().query(BookMutliCmdProvider.URI_GetBookAllPackageIdNotFilter,
			null, null, selectionArgs, null);
}

public Cursor getUserAllPackageOnId(String userId) {
	String[] columns = {"packageId"};
	String where = "userId = ? AND available = 1 ";
	String[] selectionArgs = {userId};
	return cxt.getContentResolver().query(BookDBProvider.URI_UserPKG,
			columns, where, selectionArgs, null);
}

public Cursor getUserPackageOnId(String userId) {
	String[] columns = {"packageId"};
	String where = "";
	// The guest user's packages are listed whatever their available flag holds. Other users only
	// see packages with available = 1.
	if(!userId.equals("guest")){
    	where = "userId = ?  AND available = 1" ;
	}else {
		where = "userId = ? " ;
	}

	String[] selectionArgs = {userId};
	return cxt.getContentResolver().query(BookDBProvider.URI_UserPKG,
			columns, where, selectionArgs, null);
}


public boolean hasDefaultPKG(String userId){
	List<String> defaultPackageId=new ArrayList<String>();
	List<String> userPackageId = new ArrayList<String>();
	//Guest package ids
	Cursor cursor = BookDBManager.getInst().getUserPackageOnId("guest");
	if(null != cursor){
		if(cursor.moveToFirst()){
			do {
				int packageIdIndex = cursor.getColumnIndex("packageId");
				if(packageIdIndex>-1){
					defaultPackageId.add(cursor.getString(packageIdIndex));
				}
			} while (cursor.moveToNext());
		}
		cursor.close();
	}
	//User package ids
	Cursor cur = BookDBManager.getInst().getUserPackageOnId(userId);
	if(null != cur){
		if(cur.moveToFirst()){
			do {
				int packageIdIndex = cur.getColumnIndex("packageId");
				if(packageIdIndex>-1){
					userPackageId.add(cur.getString(packageIdIndex));
				}
			} while (cur.moveToNext());
		}
		cur.close();
	}
	// A user with no package rows counts as having the default package. Otherwise it is enough for
	// any one of the guest package ids to appear among the user's.
	if(userPackageId.size()==0){
		return true;
	}
	for (String string : defaultPackageId) {
		if(userPackageId.contains(string)){
			return true;
		}
	}
	return false;
}

public boolean isAvailablePKG(String userId, String packageId) {
	Cursor csr = null;
	boolean isAvailable = false;
	String [] columns = new String[1];
	columns[0] = "packageId";
	String chapterWhere = "userId = ? AND available = 1 AND packageId = ? ";
	String[] chapterArgs = {userId, packageId};
	csr = cxt.getContentResolver().query(BookDBProvider.URI_UserPKG, columns, chapterWhere, chapterArgs, null);
	if(null != csr){
		// Any matching row counts. Row contents are never read.
		isAvailable = (0 < csr.getCount());
		csr.close();
	}
	return isAvailable;
}


/**
 * 查询用户是否是付费用户
 */
public boolean isPaidUser(String userId) {
	Cursor csr = null;
	boolean isPaid = false;
	String [] columns = new String[1];
	columns[0] = "item_type";
	String chapterWhere = "userId = ? AND item_type = ? ";
	String[] chapterArgs = {userId, "paid"};
	csr = cxt.getContentResolver().query(BookDBProvider.URI_UserPKG, columns, chapterWhere, chapterArgs, null);
	if(null != csr){
		// True when at least one package row of this user has item_type "paid".
		isPaid = (0 < csr.getCount());
		csr.close();
	}
	return isPaid;
}

public String getBookMonthlyPublishTime(String userId, String bookId) {
	Cursor csr = null;
	String publishTime = "0";
	String [] columns = new String[1];
	columns[0] = "publishTime";
	String chapterWhere 
	          = "userId = ? AND bookId = ? ";
	String[] chapterArgs = {userId, bookId};
	csr = cxt.getContentResolver()
			.query(BookDBProvider.URI_CloudOrderDetail, columns, chapterWhere, chapterArgs, "publishTime DESC LIMIT 1 ");
	if(null != csr){
		if(csr.moveToFirst()){
			publishTime = csr.getString(csr.getColumnIndexOrThrow("publishTime"));
		}
		csr.close();
	}
	return publishTime;
}

/**
 * update CloudOrderDetail UserId
 */
public int updateCloudOrderDetailUserId(String oldUserId, String newUserId) {
	String where = "userId = ? ";
	String[] selectionArgs = {oldUserId};
	
	ContentValues values = new ContentValues();
	values.put("userId", newUserId);
	// The update goes through the cloud-update provider rather than BookDBProvider and moves every
	// row from the old user to the new one.
	return cxt.getContentResolver().update(CloudUpdateProvider.URI_UpdateCloudOrderDetailUserId,
			  values, where, selectionArgs);
}

public Cursor getBookDownloadProgress(String bookId) {
	String[] selectionArgs = {bookId};
	return cxt.getContentResolver().query(BookMutliCmdProvider.URI_GetBookDownloadProgress,
			null, null, selectionArgs, null);
}

/**
 * Resets the book to a never-downloaded state, including the download type, time and state.
 */
public int restoreDownloadStatus(String userId, String bookId) {
	String _where = "userId = ? AND bookId = ? ";
	String[] selectionArgs = {userId, bookId};
	ContentValues _cv = new ContentValues();
	_cv.put("isDownloaded", 0);
	_cv.put("downloadProgress", 0);
	_cv.putNull("downloadTime");
	_cv.put("downloadType", 0);
	_cv.putNull("downloadState");
	return cxt.getContentResolver().update(BookDBProvider.URI_BookDownloaded, _cv, _where, selectionArgs);
}

/**
 * Resets only the flag and progress, and keeps the type, time and state.
 */
public int restoreDownloadProgress(String userId, String bookId) {
	String _where = "userId = ? AND bookId = ? ";
	String[] selectionArgs = {userId, bookId};
	ContentValues _cv = new ContentValues();
	_cv.put("isDownloaded", 0);
	_cv.put("downloadProgress", 0);
	return cxt.getContentResolver().update(BookDBProvider.URI_BookDownloaded, _cv, _where, selectionArgs);
}


/**
 * Writes the flag and progress together in a single update, so readers never see one without the
 * other.
 */
public int updateBookDownloadedProgress(String userId, String bookId,
		boolean isDownloaded, float downloadProgress) {
	String _where = "userId = ? AND bookId = ? ";
	String[] selectionArgs = {userId, bookId};

	ContentValues values = new ContentValues();
	values.put("isDownloaded", isDownloaded?1:0);
	values.put("downloadProgress", downloadProgress);

	return cxt.getContentResolver().update(BookDBProvider.URI_BookDownloaded, values, _where, selectionArgs);
}


public int updateBookDownloadedProgress(String userId, String bookId,
		float downloadProgress) {
	String _where = "userId = ? AND bookId = ? ";
	String[] selectionArgs = {userId, bookId};

	ContentValues values = new ContentValues();
	values.put("downloadProgress", downloadProgress);

	return cxt.getContentResolver().update(BookDBProvider.URI_BookDownloaded, values, _where, selectionArgs);
}

public int updateBookDownloadedOrientation(String userId, String bookId,
		String orientation) {
	String _where = "userId = ? AND bookId = ? ";
	String[] selectionArgs = {userId, bookId};

	ContentValues values = new ContentValues();
	values.put("orientation", orientation);

	return cxt.getContentResolver().update(BookDBProvider.URI_BookDownloaded, values, _where, selectionArgs);
}

public int updateBookDownloadedIsReady(String userId, String bookId) {
	String _where = "userId = ? AND bookId = ? ";
	String[] selectionArgs = {userId, bookId};
	ContentValues values = new ContentValues();
	values.put("isBookReady", 1);
	return cxt.getContentResolver().update(BookDBProvider.URI_BookDownloaded, values, _where, selectionArgs);
}

public int updateBookDownloadedIsTrial(String userId, String bookId, boolean isTrial) {
	String _where = "userId = ? AND bookId = ? ";
	String[] selectionArgs = {userId, bookId};
	ContentValues values = new ContentValues();
	values.put("bookIsTrial", isTrial ? 1 : 0);
	return cxt.getContentResolver().update(BookDBProvider.URI_BookDownloaded, values, _where, selectionArgs);
}

public int updateBookDownloadedIsWarning(String userId, String bookId, boolean isWarning) {
	String _where = "userId = ? AND bookId = ? ";
	String[] selectionArgs = {userId, bookId};
	ContentValues values = new ContentValues();
	values.put("isWarning", isWarning ? 1 : 0);
	return cxt.getContentResolver().update(BookDBProvider.URI_BookDownloaded, values, _where, selectionArgs);
}

public boolean isBookDownloadedIsReady(String userId, String bookId) {
	Cursor csr = null;
	boolean isReady = false;
	String [] columns = new String[1];
	columns[0] = "isBookReady";
	String where = "userId = ? AND bookId = ? ";
	String[] selectionArgs = {userId, bookId};
	csr = cxt.getContentResolver().query(BookDBProvider.URI_BookDownloaded, columns, where, selectionArgs, null);
	if(null != csr){
		if(csr.moveToFirst()){
			// When no row exists for this book, the result is false.
			isReady = (1 == csr.getInt(csr.getColumnIndexOrThrow("isBookReady")));
		}
		csr.close();
	}
	return isReady;
}

public boolean isBookDownloaded(String userId, String bookId) {
	Cursor csr = null;

	boolean isDownloaded = false;
	String [] columns = new String[1];
	columns[0] = "isDownloaded";
	String where = "userId = ? AND bookId = ? ";
	String[] selectionArgs = {userId, bookId};
	csr = cxt.getContentResolver().query(BookDBProvider.URI_BookDownloaded, columns, where, selectionArgs, null);
	if(null != csr){
		if(csr.moveToFirst()){
			isDownloaded = (1 == csr.getInt(csr.getColumnIndexOrThrow("isDownloaded")));
		}
		csr.close();
	}
	return isDownloaded;
}

public boolean isBookDownloadedExist(String userId, String bookId) {
	Cursor csr = null;
	boolean isDownloaded = false;
	String [] columns = new String[1];
	columns[0] = "downloadType";
	String where = "userId = ? AND bookId = ? ";
	String[] selectionArgs = {userId, bookId};
	csr = cxt.getContentResolver().query(BookDBProvider.URI_BookDownloaded, columns, where, selectionArgs, null);
	if(null != csr){
		if(csr.moveToFirst()){
			try {
				int downloadType = csr.getInt(csr.getColumnIndexOrThrow("downloadType"));
				// downloadType is a bit set: bit 1 marks a full download, bit 2 a streaming one. A
				// value of 3 passes both this check and the streaming check.
				isDownloaded = (1 == (downloadType & 1));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		csr.close();
	}
	return isDownloaded;
}

public Cursor getBookIsStreaming(String userId) {
	Cursor csr = null;
	String [] columns = new String[1];
	columns[0] = "bookId";
	// downloadType 2 marks a streaming download
	String where = "userId = ? AND downloadType = 2 AND isDownloaded = 0 ";
	String[] selectionArgs = {userId};
	csr = cxt.getContentResolver().query(BookDBProvider.URI_BookDownloaded, columns, where, selectionArgs, null);
	return csr;	
}

public boolean isBookDownloadedStreaming(String userId, String bookId) {
	Cursor csr = null;
	boolean isDownloaded = false;
	String [] columns = new String[2];
	columns[0] = "isDownloaded";
	columns[1] = "downloadType";
	String where = "userId = ? AND bookId = ? ";
	String[] selectionArgs = {userId, bookId};
	csr = cxt.getContentResolver().query(BookDBProvider.URI_BookDownloaded, columns, where, selectionArgs, null);
	if(null != csr){
		if(csr.moveToFirst()){
			try {
				int downloadType = csr.getInt(csr.getColumnIndexOrThrow("downloadType"));
				// Tests only bit 2, so downloadType 2 or 3 is streaming here whatever isDownloaded
				// holds, even though that column is also fetched.
				isDownloaded = (2 == (downloadType & 2));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		csr.close();
	}
	return isDownloaded;
}

public long insertBookDownloaded(BookDownloaded aBookDownloaded) {
	ContentValues cv = beanTurnObj.getContentValues(aBookDownloaded);
	// parseId reads the last path segment of the returned Uri as the new row id. The caller sees
	// only 1 for success or -1 for failure, never the id itself.
	long returnId = ContentUris.parseId(cxt.getContentResolver().insert(BookDBProvider.URI_BookDownloaded, cv));
	if(returnId > 0){
		return 1L;
	}else{
		return -1L;
	}
}

public long insertAllBookDownloaded(BookDownloaded aBookDownloaded) {
	ContentValues cv = beanTurnObj.getAllContentValues(aBookDownloaded);
	long returnId = ContentUris.parseId(cxt.getContentResolver().insert(BookDBProvider.URI_BookDownloaded, cv));
	if(returnId > 0){
		return 1L;
	}else{
		return -1L;
	}
}

public long UpdateBookDownloaded(BookDownloaded aBookDownloaded) {
	String where = "userId = ? AND bookId = ? ";
	String[] selectionArgs = {aBookDownloaded.getUserId(), aBookDownloaded.getBookId()};
	ContentValues cv = beanTurnObj.getUpdateContentValues(aBookDownloaded);
	// Update first and insert only when no row matched, so one row per user and book is kept. The
	// result is the updated row count, or 1 or -1 from the insert.
	long returnId = cxt.getContentResolver().update(BookDBProvider.URI_BookDownloaded, cv, where, selectionArgs);
	if(returnId<1){
		returnId = insertBookDownloaded(aBookDownloaded);
	}
	return returnId;
}

	/**
	 * update bookDownloaded UserId
	 */
	public int updateBookDownloadedUserId(String oldUserId, String newUserId) {
		String where = "userId = ? ";
		String[] selectionArgs = {oldUserId};

		ContentValues values = new ContentValues();
		values.put("userId", newUserId);
		// Like the order-detail variant, this moves all of the old user's book rows to the new
		// user id.
		return cxt.getContentResolver().update(CloudUpdateProvider.URI_UpdateBookDownloadedUserId,
				values, where, selectionArgs);
	}

}
