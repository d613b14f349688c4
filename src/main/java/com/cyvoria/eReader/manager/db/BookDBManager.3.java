package com.cyvoria.eReader.manager.db;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;
import android.util.Pair;
import com.cyvoria.eReader.book.data.BookInfo;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.db.book.BookBeanToContentValues;
import com.cyvoria.eReader.db.book.data.BookCut;
import com.cyvoria.eReader.db.book.data.BookMark;
import com.cyvoria.eReader.db.book.data.BookSetting;
import com.cyvoria.eReader.db.book.data.CustomCategories;
import com.cyvoria.eReader.db.book.table.BookMarkTable;
import com.cyvoria.eReader.db.provider.BookDBProvider;
import com.cyvoria.eReader.db.provider.BookMutliCmdProvider;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.util.StringUtil;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;

public class BookDBManager {
	private static Context cxt;
	private static BookBeanToContentValues beanTurnObj;
	private ExecutorService executor;
	private Handler handler;


	
	/**
	 * The BDId here has the same "user_book" form, so all marks of that book for that user are
	 * removed.
	 */
	public int deleteBookMarkByBookId(String bookId, String userId) {
		String where = "BDId = ?";
		String[] selectionArgs = { userId + "_" + bookId };
		return cxt.getContentResolver().delete(
				BookDBProvider.URI_BookMark, where, selectionArgs);
	}
	
	/**
	 * The result is 1 on success and -1 otherwise, never the new row id. A null bean returns -1
	 * without touching the database.
	 */
	public long insertBookMark(BookMark bookMark)
	{
		if (bookMark == null) {
			return -1;
		}
		long ret = ContentUris.parseId(cxt.getContentResolver().insert(
				BookDBProvider.URI_BookMark, beanTurnObj.getContentValues(bookMark)));
		return ret>0?1:-1;
	}
	
	public Cursor getBookMarkById(String markId,String userId) {
		String selection = "userId = ? AND "+BookMarkTable._id+" = ?";
		String[] selectionArgs = {userId,markId};
		return cxt.getContentResolver().query(BookDBProvider.URI_BookMark, null, selection, selectionArgs, null);
	}
	
	public int deleteBookMarkById(String markId,String userId)
	{
		String where = "userId = ? AND "+BookMarkTable._id+" = ?";
		String[] selectionArgs = {userId,markId};
		return cxt.getContentResolver().delete(BookDBProvider.URI_BookMark, where, selectionArgs);
	}
	
	public void insertBookCutInfo(BookCut bc)
	{
		if (bc==null) {
			return;
		}
		ContentValues cv = new ContentValues();
		cv.put("BDId", bc.getBDId());
		cv.put("userId", bc.getUserId());
		cv.put("bookId", bc.getBookId());
		cv.put("chapter", bc.chapter);
		cv.put("pageNo", bc.pageNo);
		cv.put("fileName", bc.fileName);
		cxt.getContentResolver().insert(BookDBProvider.URI_BookCut, cv);
	}
	
	/***
	 * @param oldId  old user id
	 * @param newId  new user id
	 * @return
	 */
	public int updateSubscriptionUserId(String oldId,String newId)
	{
		// Every subscription row of the old user is moved to the new id in one update.
		String selectionArgs = oldId;
		ContentValues cv = new ContentValues();
		cv.put("userId", newId);
		return cxt.getContentResolver().update(BookDBProvider.URI_Subscription, cv, "userId = ?", new String[]{ selectionArgs });
	}
	
	
	public Cursor getOrderBookByType(String userId,String type)
	{
		String[] selectionArgs = { userId,type };
		
        // Newest orders come first.
        return cxt.getContentResolver().query(BookDBProvider.URI_Subscription, null, "userId = ? AND type = ?", selectionArgs, "createDate DESC ");
	}
	
	public Cursor getOrderBookByUniqueId(String userId,String type,String uniqueId)
	{
		String[] selectionArgs = { userId,type,uniqueId };
		
        return cxt.getContentResolver().query(BookDBProvider.URI_Subscription, null, "userId = ? AND type = ? AND uniqueId = ? ", selectionArgs, null);
	}
	
	public int updateBookSetting(BookSetting bs)
	{
		if (bs == null) {
			return -1;
		}
		ContentValues cv = beanTurnObj.getUpdateContentValues(bs);
		String[] selectionArgs = { bs.getUserId() };
		// This updates every settings row of the user except those of type 1 or 2. The explicit IS
		// NULL is needed because "type <> 1" is not true for a NULL type in SQL.
		return cxt.getContentResolver().update(BookDBProvider.URI_BookSetting, cv,  "userId = ? AND ( (type <> 1 AND type <> 2 ) OR type IS NULL ) ", selectionArgs);
	}
	
	public int insertBookSetting(BookSetting bs)
	{
		if (bs == null) {
			return -1;
		}
		long l = ContentUris.parseId(cxt.getContentResolver().insert(
				BookDBProvider.URI_BookSetting, beanTurnObj.getContentValues(bs)));
		return l>0?1:-1;
	}
	
	public long insertCustomCategory(CustomCategories customCategories)
	{
		if (customCategories==null) {
			return -1;
		}
		long l= ContentUris.parseId(cxt.getContentResolver().insert(BookDBProvider.URI_CustomCategories, beanTurnObj.getContentValues(customCategories)));
		return l>0?1:-1;
	}
	
	
	public int updateCustomCategoryId(String bookId,String userId,String customCategoryId)
	{
		String[] selectionArgs = { bookId,userId };
		ContentValues cv= new ContentValues();
		cv.put("customCategoryId", customCategoryId);
		return cxt.getContentResolver().update(BookDBProvider.URI_BookDownloaded, cv, "bookId = ? AND userId = ?", selectionArgs);
	}
	
	public int updateCustomCategoryRank(String userId,String customCategoryId,String rank)
	{
		String[] selectionArgs = { customCategoryId,userId };
		ContentValues cv= new ContentValues();
		cv.put("rank", rank);
		return cxt.getContentResolver().update(BookDBProvider.URI_CustomCategories, cv, "customCategoryId = ? AND userId = ?", selectionArgs);
	}
	
	public int updateCustomCategoryName(String userId,String customCategoryId,String name)
	{
		String[] selectionArgs = { customCategoryId,userId };
		ContentValues cv= new ContentValues();
		cv.put("name", name);
		return cxt.getContentResolver().update(BookDBProvider.URI_CustomCategories, cv, "customCategoryId = ? AND userId = ?", selectionArgs);
	}
	
	
	
	public Cursor getBookDownloadedByDeletedDays(String userId,int days)
	{
		// SQLite modifiers take the form "-N days", e.g. days = 30 gives "-30 days".
		// strftime('%s', 'now', '-30 days') is then the Unix time in seconds 30 days ago, so both
		// time columns are compared as seconds.
		String dayStr="-"+days+" days";
		Log.d("", "getBookDownloadedByDeletedDays: userId = ? AND (isDownloaded = ? OR downloadType = ? ) AND( ((lastReadTime is null OR lastReadTime = 0) AND (lastModifiedTime < strftime('%s','now', ? ))) OR (lastReadTime < strftime('%s','now', ? ))),dayStr:"+dayStr+",userId:"+userId);
		String[] selectionArgs = { userId,"1","2",dayStr, dayStr };
		// Books never read (lastReadTime null or 0) age by lastModifiedTime; all others age by
		// lastReadTime. Only rows that are downloaded (isDownloaded 1) or of downloadType 2
		// qualify.
		return cxt.getContentResolver().query(BookDBProvider.URI_BookDownloaded, null, "userId = ? AND (isDownloaded = ? OR downloadType = ? ) AND( ((lastReadTime is null OR lastReadTime = 0) AND (lastModifiedTime < strftime('%s','now', ? ))) OR (lastReadTime < strftime('%s','now', ? )))", selectionArgs, null);
	}
	
	public Cursor getBookByDownload(String userId,String downType)
	{
        String[] selectionArgs = { userId,downType };
        return cxt.getContentResolver().query(BookDBProvider.URI_BookDownloaded, null, "userId = ? AND isDownloaded = ?", selectionArgs, null);
	}
	
	/**
	 * 批量删除 book downloaded 信息。
	 * @param delBookIds 待删除的书籍ID列表
	 * @param uid 用户ID
	 * @return
	 */
	public int deleteBookDbByIds(List<String> delBookIds ,String uid)
	{
		long a = System.currentTimeMillis();
		// Each book adds two operations, so one result per operation is summed below. A missing
		// row adds 0, so the total can be less than twice the list size.
		ContentValues values1 = new ContentValues();
		
		ContentValues cv = new ContentValues();
		cv.putNull("bookIsTrial");
		cv.putNull("chapter");
		cv.putNull("customCategoryId");
		cv.putNull("encryption");
		cv.putNull("encryptionVersion");
		cv.putNull("isDownloaded");
		cv.putNull("isWarning");
		cv.putNull("lastModifiedTime");
		cv.putNull("lastReadTime");
		cv.putNull("monthActivity");
		cv.putNull("pageNo");
		cv.putNull("rate");
		
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		
		// An empty list builds an empty batch. The loop still queries nothing and the method
		// returns 0.
		for (String bookId : delBookIds) {

			// The BDId key is the user id and book id joined by an underscore, e.g. uid "u1" and
			// book "b9" give "u1_b9". It must match the key written elsewhere or nothing is
			// deleted.
			String[] selectionArgs2 = { uid+"_" + bookId };
			
			// The download row is deleted outright, while the chapter rows below are kept and only
			// marked as not downloaded.
			ops.add(ContentProviderOperation.newDelete(BookDBProvider.URI_BookDownloaded)
					.withSelection("BDId = ?", selectionArgs2)
					.withYieldAllowed(true)
					.build());
			ops.add(ContentProviderOperation.newUpdate(BookDBProvider.URI_ChapterDownloaded)
					.withSelection("BDId = ?", selectionArgs2)
					.withValue("isDownloaded", "0")
					.withYieldAllowed(true)
					.build());
			// The queue entry is removed at once for each book, before the batch runs, so it is
			// gone even if the batch later fails.
			deleteDownloadQueue(bookId);
		}
		ContentProviderResult[] cpr = null;
		try {
			
			// Any RemoteException or OperationApplicationException leaves cpr null and the method
			// reports 0 deletions.
			cpr = cxt.getContentResolver().applyBatch(
					"com.weldevan.eReader.db.provider.BookDBProvider", ops);
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (OperationApplicationException e) {
			e.printStackTrace();
		}
		if (cpr == null) {
			return 0;
		}
		int ret = 0;
		for (ContentProviderResult result : cpr) {
			ret+=result.count;
		}
		long b = System.currentTimeMillis();

		return ret;
	}

	public Cursor getBookDetailByISBN(String isbn) {
		String selection = "ISBNId = ? ";
		String[] selectionArgs = { isbn };
		String sortOrder = "bookId DESC";
		Cursor cursor = cxt.getContentResolver().query(
				BookDBProvider.URI_BookDetail, null, selection, selectionArgs,
				sortOrder);
		return cursor;
	}

	/**
	 * This returns false when the cursor is null or the query throws, so a failed lookup reads as
	 * "not present".
	 */
	public boolean isBookIdExistByUser(String uid, String bookId) {
		boolean isEmpty = false;
		try {
			String[] projection = new String[] { "bookId" };
			String selection = "bookId = ? AND userId = ? ";
			String[] selectionArgs = { bookId ,uid };
			Cursor cursor = cxt.getContentResolver().query(
					BookDBProvider.URI_CloudBookList, projection, selection,
					selectionArgs,  null);
			if (cursor == null) {
				return false;
			}

			isEmpty = cursor.getCount() > 0;
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isEmpty;

	}

	/**
	 * A book counts as complete only if a detail row exists, its description and lastModifiedTime
	 * are both non-empty, and the book structure is present for the current user.
	 */
	public boolean isBookInfoComplete(String bookId){
		String uid = SystemManager.getInstance().getCurrentUser();
		boolean bookIdExist = isBookIdExist(bookId);
		String description = null;
		String lastModifiedTime = null;
		boolean isHaveBookStructure = false;

		if (bookIdExist) {
			description = getBookDetailDescription(bookId);
			lastModifiedTime = getBookDetailLastModifiedTime(bookId);

			if (description==null || lastModifiedTime==null || "".equals(description)
					|| "".equals(lastModifiedTime)) {
				isHaveBookStructure = false;
			}else {
				isHaveBookStructure = BookLogic.getInstance().isHaveBookStructure(uid, bookId);
			}

		}

		return bookIdExist && isHaveBookStructure;
	}
	/**
	 * This has the same rules as isBookIdExistByUser, but it checks the shared book detail table
	 * regardless of user.
	 */
	public boolean isBookIdExist(String bookId) {
		boolean isEmpty = false;
		try {

			String[] projection = new String[] { "bookId" };
			String selection = "bookId = ? ";
			String[] selectionArgs = { bookId };
			Cursor cursor = cxt.getContentResolver().query(
					BookDBProvider.URI_BookDetail, projection, selection,
					selectionArgs,  null);
			if (cursor == null) {
				return false;
			}

			isEmpty = cursor.getCount() > 0;
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isEmpty;

	}

	/**
	 * This returns 1 if the user already has the book in the cloud list, without touching any
	 * table. Otherwise it inserts the cloud list row and the order detail row, and adds a book
	 * detail row only if none exists.
	 */
	private int checkBookIdAndInsertBookBaseInfo(String useId,String bookId,String bookName,String format,boolean isFree)
	{
		boolean isBookIdExistByUser = isBookIdExistByUser(useId ,bookId);
		if (isBookIdExistByUser) {
			return 1;
		}
		Uri uri0 = null;
		ContentValues cv = new ContentValues();
		cv.put("userId", useId);
		cv.put("bookId", bookId);
		String bdId = useId + "_" + bookId;
		// CBLId uses the same "user_book" form as BDId.
		cv.put("CBLId", bdId);
		cv.put("bookIsTrial", 0);
		uri0 = cxt.getContentResolver().insert(
				BookDBProvider.URI_CloudBookList, cv);
		
		ContentValues cv1 = new ContentValues();
		cv1.put("userId", useId);
		cv1.put("bookId", bookId);
		cv1.put("CBLId", bdId);
		cv1.put("available", 1);
		// Free books are recorded with orderType 2 and paid ones with 1.
		if (isFree) {
			cv1.put("orderType", 2);
		}else {
			cv1.put("orderType", 1);
		}
		uri0 = cxt.getContentResolver().insert(
				BookDBProvider.URI_CloudOrderDetail, cv1);
		boolean isExist = isBookIdExist(bookId);
		if (!isExist) {
			ContentValues cv2 = new ContentValues();
			cv2.put("bookId", bookId);
			cv2.put("bookName", bookName);
			cv2.put("format", format);
			if (isFree) {
				cv2.put("categoryId", "000000");
			}
			uri0 = cxt.getContentResolver().insert(
					BookDBProvider.URI_BookDetail, cv2);
		}
		
		// The result reflects only the last insert made. When a book detail row already existed,
		// that is the order detail insert.
		long uri = ContentUris.parseId(uri0);
		
		
		return uri>0?1:-1;
	}
	
	/**
	 * The result is -1 when there is no row, no format column, or a NULL format.
	 */
	public int getBookFormat(String bookId)
	{
		int format = -1;
		try {
			String[] projection = new String[] { "format"};
			String selection = "bookId = ? ";
			String[] selectionArgs = { bookId };
			Cursor cursor = cxt.getContentResolver().query(
					BookDBProvider.URI_BookDetail, projection, selection,
					selectionArgs, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					int columnIndex = cursor.getColumnIndex("format");
					if ((columnIndex > -1) && (!cursor.isNull(columnIndex)))
					{
						format = cursor.getInt(columnIndex);
					}
				}
				cursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return format;
		
	}




	public int updateBookDetailDescription(String bookId,String description,String lastModifiedTime)
	{
		String whereString = "bookId = ? ";
		String[] whereArgs = { bookId };
		ContentValues cv = new ContentValues();
		cv.put("description", description);
		cv.put("lastModifiedTime", lastModifiedTime);
		return cxt.getContentResolver().update(BookDBProvider.URI_BookDetail, cv, whereString, whereArgs);
	}

	public int updateBookDetailSummaryTTS(String bookId,String summaryFlag,String ttsFlag)
	{
		String whereString = "bookId = ? ";
		String[] whereArgs = { bookId };
		ContentValues cv = new ContentValues();
		// Flags that cannot be parsed are stored as 0.
		cv.put("summary_flag", StringUtil.parseInt(summaryFlag,0));
		cv.put("tts_audio_flag", StringUtil.parseInt(ttsFlag,0));
		return cxt.getContentResolver().update(BookDBProvider.URI_BookDetail, cv, whereString, whereArgs);
	}
	
	public String getBookDetailDescription(String bookId)
	{
        String[] projection = new String[] { "description" };
        String selection = "bookId = ? ";
        String[] selectionArgs = { bookId };
        Cursor cursor = cxt.getContentResolver().query(
                BookDBProvider.URI_BookDetail, projection, selection,
                selectionArgs, null);
        String description = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
            	int columnIndex = cursor.getColumnIndex("description");
            	if (columnIndex > -1) {
            		description=cursor.getString(columnIndex);
				}
            }
            cursor.close();
        }
        return description;
	}
	
	public int updateBookDetailHasArImages(String bookId, String hasArImages) {
		String whereString = "bookId = ? ";
		String[] whereArgs = { bookId };
		ContentValues cv = new ContentValues();
		cv.put("has_ar_images", hasArImages);
		return cxt.getContentResolver().update(BookDBProvider.URI_BookDetail, cv, whereString, whereArgs);
	}
	
	public String getBookDetailHasArImages(String bookId) {
		String[] projection = new String[] { "has_ar_images" };
		String selection = "bookId = ? ";
		String[] selectionArgs = { bookId };
		Cursor cursor = cxt.getContentResolver().query(
				BookDBProvider.URI_BookDetail, projection, selection,
				selectionArgs, null);
		String hasArImages = null;
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				int columnIndex = cursor.getColumnIndex("has_ar_images");
				if (columnIndex > -1) {
					hasArImages=cursor.getString(columnIndex);
				}
			}
			cursor.close();
		}
		return hasArImages;
	}
	
	public List<Pair<String,String>> getBookCategoryIds(String bookId,String localCategoryId,boolean isHideAds)
	{
        String userId = SystemManager.getInstance().getCurrentUser();

        // A null or literal "null" category id is sent as "0". The four values are passed as
        // selection arguments only, in the order user, book, category, ads flag, which the
        // provider reads by position.
        String[] selectionArgs2 = { userId, bookId ,localCategoryId == null || localCategoryId.equals("null") ? "0" : localCategoryId , isHideAds?"true":"false" };
        Cursor c = cxt.getContentResolver().query(
                BookMutliCmdProvider.URI_GetBookCategorysUrl, null, null, selectionArgs2,
                null);
		List<Pair<String,String>> catgIdAndNameList= new ArrayList<Pair<String,String>>();

        if (c!= null && c.moveToFirst())
		{
            Pair<String,String>categoriesPair;
			do
			{
                int mCaegoryIdIndex = c.getColumnIndexOrThrow("customCategoryId");
                String customCategoryId =  mCaegoryIdIndex>-1? c.getString(mCaegoryIdIndex):"";
                String categoryName = "";
                int mCaegoryNameIndex = c.getColumnIndexOrThrow("name");
                if(mCaegoryNameIndex>-1){
                    categoryName = c.getString(mCaegoryNameIndex);
                }
				categoriesPair = new Pair<String,String>( customCategoryId,categoryName);
				catgIdAndNameList.add(categoriesPair);
			} while (c.moveToNext());
			c.close();
		}

		return catgIdAndNameList;
		
	}

	public String getBookCategorys(String bookId,String localCategoryId,boolean isHideAds) {
        String userId = SystemManager.getInstance().getCurrentUser();

        // The same argument order and "0" fallback as in getBookCategoryIds apply here.
        String[] selectionArgs2 = { userId, bookId ,localCategoryId == null || localCategoryId.equals("null") ? "0" : localCategoryId , isHideAds?"true":"false" };
        Cursor c = cxt.getContentResolver().query(
                BookMutliCmdProvider.URI_GetBookCategorysUrl, null, null, selectionArgs2,
                null);

        List<String> cgsList = new ArrayList<String>();
        String ret = "";
        if (c!= null && c.moveToFirst())
        {
            // at most two names are collected
            do
            {
                int columnIndex2 = c.getColumnIndex("name");

                if (columnIndex2 > -1 ) {
                    String name = c.getString(columnIndex2);
                    int columnIndex3 = c.getColumnIndex("categoryType");
                    String categoryType = columnIndex3 >-1?c.getString(columnIndex3):"";
                    int mutliIndex = c.getColumnIndex("multiMedia");
                    String multiMedia =  mutliIndex>-1?c.getString(mutliIndex):"";
                    String videoName=null;
                    int magazineVideoNameColumnIndex = c.getColumnIndex("MagazineVideoName");
                    videoName = magazineVideoNameColumnIndex > -1 ? c.getString(magazineVideoNameColumnIndex) : "-1";
                    int bookVideoNameColumnIndex = c.getColumnIndex("BookVideoName");
                    String bookVideoName = bookVideoNameColumnIndex > -1 ? c.getString(bookVideoNameColumnIndex) : "-1";
                    // Names already in the list are skipped, so repeated categories appear once in
                    // the comma-joined result, e.g. "A, B".
                    if (!cgsList.contains(name)) {
                    	cgsList.add(name);
                    	ret += ret.equals("") ? "" : ", ";
                    	ret += name;
                    	if("1".equals(multiMedia)){
                    		String catgId = "";
                    		// A video name is used only for multimedia rows, and the column that
                    		// supplies it depends on categoryType. Type 1 uses the magazine name
                    		// and type 2 the book name. "-1" marks an absent column.
                    		if("1".equals(categoryType)&&!"-1".equals(videoName)){
                    			catgId = videoName;
                    		}else if("2".equals(categoryType)&&!"-1".equals(bookVideoName)){
                    			catgId = bookVideoName;
                    		}
							if(!"".equals(catgId)&&!cgsList.contains(catgId)){
	                    		cgsList.add(catgId);
	                    		ret += ret.equals("") ? "" : ", ";
	                    		ret += catgId;
	                    	}
                    	}
					}
				}

				if (!c.moveToNext()) {
					break;
				}
			} while (cgsList.size() < 2);
			c.close();
		}

		return ret;
	}
	
	
	
	
	
	public int restoreBookDetailLastModifiedTime(String bookId)
	{
		String whereString = "bookId = ? ";
		String[] whereArgs = { bookId };
		ContentValues cv = new ContentValues();
		// Clearing this value makes isBookInfoComplete report the book as incomplete.
		cv.putNull("lastModifiedTime");
		return cxt.getContentResolver().update(BookDBProvider.URI_BookDetail, cv, whereString, whereArgs);
	}
	
	public String getBookDetailLastModifiedTime(String bookId)
	{
        String[] projection = new String[] { "lastModifiedTime" };
        String selection = "bookId = ? ";
        String[] selectionArgs = { bookId };
        Cursor cursor = cxt.getContentResolver().query(
                BookDBProvider.URI_BookDetail, projection, selection,
                selectionArgs, null);
        String lastModifiedTime = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
            	int columnIndex = cursor.getColumnIndex("lastModifiedTime");
            	if (columnIndex > -1) {
            		lastModifiedTime=cursor.getString(columnIndex);
				}
            }
            cursor.close();
        }
        return lastModifiedTime;
	}
	
	
	
	/**
	 * This returns 0 for a non-PDF book and 1 when the first chapter row has a pdfImg. It returns
	 * 2 when the book info, the chapter row or the image is missing.
	 */
	public int checkPDFHasChapterCover(String userId,String bookId)
	{
		BookInfo bookInfo =BookLogic.getInstance().getBookInfo(userId,bookId);
		if (bookInfo==null) {
			return 2;
		}
		if (!BookLogic.getInstance().BookFormatIsPDF(bookInfo)) {
			return 0;
		}
        String[] projection = new String[] { "pdfImg" };
        String selection = "bookId = ? ";
        String[] selectionArgs = { bookId };
        Cursor cursor = cxt.getContentResolver().query(
                BookDBProvider.URI_ChapterDetail, projection, selection,
                selectionArgs, null);
        String pdfImg = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
            	int columnIndex = cursor.getColumnIndex("pdfImg");
            	if (columnIndex > -1) {
            		pdfImg=cursor.getString(columnIndex);
            		// An empty value or the literal text "null" counts as no cover, the same as
            		// SQL NULL.
            		if (pdfImg==null ||
            			pdfImg.length()==0 ||
            			pdfImg.equalsIgnoreCase("null"))
            		{
            			cursor.close();
            			return 2;
            		}
            		else
            		{
            			cursor.close();
            			return 1;
            		}
				} else {
					cursor.close();
					return 2;
				}
            }
            cursor.close();
        }
		return 2;
	}
	
	public String getBookDetailBookSource(String bookId)
	{
		String source = null;
		String[] projection = new String[] { "bookSource" };
		String selection = "bookId = ? ";
		String[] selectionArgs = { bookId };
		Cursor cursor = cxt.getContentResolver().query(
				BookDBProvider.URI_BookDetail, projection, selection,
				selectionArgs, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				source = cursor.getString(cursor
						.getColumnIndexOrThrow("bookSource"));

			}
			cursor.close();
		}
		
		return source;

	}
	public int updateBookDetailBookSource(String bookId,String source)
	{
		String whereString = "bookId = ? ";
		String[] whereArgs = { bookId };
		ContentValues cv = new ContentValues();
		cv.put("bookSource", source);
		return cxt.getContentResolver().update(BookDBProvider.URI_BookDetail, cv, whereString, whereArgs);
	}
	
	
	//log 
	public Cursor getBookLogByLogType(String userId,String bookId,String logType)
	{
        String[] selectionArgs = { userId,bookId,logType };
        Cursor cursor = cxt.getContentResolver().query(
                BookDBProvider.URI_Log, null, "userId = ? AND bookId = ? AND logType = ?", selectionArgs,
                null);
        return cursor;
	}
	
	public void insertLog(com.cyvoria.eReader.db.book.data.Log log)
	{
		if (log == null) {
			return;
		}
		// The insert runs on the executor, so the caller returns before the row exists and learns
		// nothing of its outcome.
		executor.execute(new Runnable() {
			
			@Override
			public void run() {
				long l = ContentUris.parseId(cxt.getContentResolver().insert(
						BookDBProvider.URI_Log, beanTurnObj.getContentValues(log)));
				
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						
					}
				});
				
			}
		});
		
	}
	
	

}
