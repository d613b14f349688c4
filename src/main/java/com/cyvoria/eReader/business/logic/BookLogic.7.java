package com.cyvoria.eReader.business.logic;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import androidx.loader.content.CursorLoader;
import com.cyvoria.eReader.book.data.Bookmark;
import com.cyvoria.eReader.book.data.Comment;
import com.cyvoria.eReader.book.data.RecommendBook;
import com.cyvoria.eReader.db.book.data.BookCut;
import com.cyvoria.eReader.db.book.data.BookLimitation;
import com.cyvoria.eReader.db.book.data.BookMemo;
import com.cyvoria.eReader.db.book.data.BookPaint;
import com.cyvoria.eReader.db.book.data.BookSetting;
import com.cyvoria.eReader.db.book.data.SyncDeleteNote;
import com.cyvoria.eReader.db.book.table.BookMemoTable;
import com.cyvoria.eReader.db.provider.BookDBProvider;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.util.LogUtil;
import java.util.ArrayList;
import java.util.List;

public class BookLogic {

	public List<Comment> getCommentByPercent(String msisdn, String book_id,String chapter ,String pageNo,String percent) {
		Cursor cursor = BookDBManager.getInst().getBookMemoByPercent(book_id,msisdn,chapter,pageNo,percent);
		List<Comment> list = new ArrayList<Comment>();
		if (cursor.moveToFirst()) {
			do {
				Comment comment_db = new Comment();
				comment_db.book_id = cursor.getString(cursor.getColumnIndexOrThrow("bookId"));
				comment_db.chapter = cursor.getString(cursor.getColumnIndexOrThrow("chapter"));
				comment_db.percent = cursor.getString(cursor.getColumnIndexOrThrow("percent"));
				// percent_overall is filled from the same "percent" column as percent, so both
				// fields always hold the same value.
				comment_db.percent_overall = cursor.getString(cursor.getColumnIndexOrThrow("percent"));
				comment_db.create_date = cursor.getString(cursor.getColumnIndexOrThrow("lastModifiedTime"));
				comment_db.pageno = cursor.getString(cursor.getColumnIndexOrThrow("pageNo"));
				comment_db.msisdn = cursor.getString(cursor.getColumnIndexOrThrow("userId"));
				comment_db.comment = cursor.getString(cursor.getColumnIndexOrThrow("contents"));
				// title is taken from the chapter column, not from a separate title.
				comment_db.title = cursor.getString(cursor.getColumnIndexOrThrow("chapter"));
				list.add(comment_db);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return list;
	}
	
	public long deleteCommentByPercent(String msisdn,String book_id,String chapter,String pageNO,String percent ){
		long result = 0;
		result = BookDBManager.getInst().deleteBookMemoByPercentRange(book_id,msisdn,chapter,pageNO,percent);
		return result;
	}
	
	public void modifyComment(String msisdn,Comment comment){

		if(comment==null)
		{
			return;
		}
		// The existing comment at the same chapter and page is removed first, so the insert below
		// replaces it rather than adding a second one.
		deleteComment(msisdn,comment.book_id,comment.chapter,comment.pageno);
		BookMemo tmpQMemo = new BookMemo(msisdn,comment.book_id);
		tmpQMemo.setChapter(comment.chapter);
		tmpQMemo.setContents(comment.comment);
		tmpQMemo.setLastModifiedTime(comment.create_date);
		// Integer.parseInt and Double.parseDouble throw NumberFormatException on a null or
		// non-numeric page number or percent.
		tmpQMemo.setPageNo(Integer.parseInt(comment.pageno));
		tmpQMemo.setPercentInChapter(Double.parseDouble(comment.percent));
		// The same percent value is stored both as the percent in the chapter and as the overall
		// percent.
		tmpQMemo.setPercent(Double.parseDouble(comment.percent));
		tmpQMemo.setPos(0);
		
		insertBookMemo(tmpQMemo);
	}
	
	public long insertBookMemo(BookMemo mQMemo) {
		long _ReturnV = 0;

		_ReturnV = BookDBManager.getInst().insertBookMemo(mQMemo);
		return _ReturnV;
	}
	
	
	
	
	public boolean checkBookMarkExist(String msisdn, String book_id,
			String chapter, int pageno) {
		return checkBookMarkExist(msisdn, book_id, chapter,
				String.valueOf(pageno));
	}
	
		public boolean checkBookMarkExist(String msisdn, String book_id, String chapter,
				String pageno) {
			Bookmark bookmark = getCurrentUserBookmarkByChapterPageno(msisdn, book_id,
					chapter, pageno);

			return (bookmark != null);

		}
		@SuppressWarnings("null")
		public Bookmark getCurrentUserBookmarkByChapterPageno(String userId,
				String book_id, String chapter, String pageno) {
			BookDBManager bookDMgr = BookDBManager.getInst();
			Cursor cursor = bookDMgr.getBookMarkByChapterPage(book_id,userId,chapter,pageno);
			Bookmark bookmark = null;
			// Only the first matching row is read; null is returned when nothing matches.
			if (cursor.moveToFirst()) {
				bookmark = new Bookmark();
				bookmark.book_id = book_id;
				bookmark.chapter = cursor.getString(cursor.getColumnIndexOrThrow("chapter"));
				bookmark.percent = cursor.getString(cursor.getColumnIndexOrThrow("percent"));
				// For bookmarks percent_overall comes from "percentInChapter", unlike comments,
				// which use "percent" for both fields.
				bookmark.percent_overall = cursor.getString(cursor.getColumnIndexOrThrow("percentInChapter"));
				bookmark.create_date = cursor.getString(cursor.getColumnIndexOrThrow("lastModifiedTime"));
				bookmark.pageno = cursor.getString(cursor.getColumnIndexOrThrow("pageNo"));
				bookmark.msisdn = cursor.getString(cursor.getColumnIndexOrThrow("userId"));
				bookmark.fileName = cursor.getString(cursor.getColumnIndexOrThrow("fileName"));
				// When syncId is NULL in the row, the field keeps its default rather than being
				// set to null by getString.
				if(!cursor.isNull(cursor.getColumnIndexOrThrow("syncId")))
				{
					bookmark.syncId = cursor.getString(cursor.getColumnIndexOrThrow("syncId"));
				}
			}
			cursor.close();
			return bookmark;
		}
		
		public ArrayList<Bookmark> getCurrentUserBookmarkByChapterPercent(String userId,
				String book_id, String chapter, double chapterMinPercent, double chapterMaxPercent) {
			ArrayList<Bookmark> bookmarks = new ArrayList<Bookmark>();
			BookDBManager bookDMgr = BookDBManager.getInst();
			Cursor cursor = bookDMgr.getBookMarkByChapterPercent(book_id,userId,chapter,String.valueOf(chapterMinPercent),String.valueOf(chapterMaxPercent));
			// The null check guards moveToFirst.
			if (null != cursor && cursor.moveToFirst()) {
			do{
				Bookmark bookmark = new Bookmark();
				bookmark.book_id = book_id;
				bookmark.chapter = cursor.getString(cursor.getColumnIndexOrThrow("chapter"));
				bookmark.percent = cursor.getString(cursor.getColumnIndexOrThrow("percent"));
				bookmark.percent_overall = cursor.getString(cursor.getColumnIndexOrThrow("percentInChapter"));
				bookmark.create_date = cursor.getString(cursor.getColumnIndexOrThrow("lastModifiedTime"));
				bookmark.pageno = cursor.getString(cursor.getColumnIndexOrThrow("pageNo"));
				bookmark.msisdn = cursor.getString(cursor.getColumnIndexOrThrow("userId"));
				bookmark.fileName = cursor.getString(cursor.getColumnIndexOrThrow("fileName"));
				if(!cursor.isNull(cursor.getColumnIndexOrThrow("syncId")))
				{
					bookmark.syncId = cursor.getString(cursor.getColumnIndexOrThrow("syncId"));
				}
				bookmarks.add(bookmark);
				}while(cursor.moveToNext());
			}

			cursor.close();
			return bookmarks;
		}
		
		
		@SuppressWarnings("null")
		public Bookmark getCurrentUserBookmarkById(String userId, String key) {
			BookDBManager bookDMgr = BookDBManager.getInst();
			Cursor cursor = bookDMgr.getBookMarkById(key,userId);
			Bookmark bookmark = null;
			if (cursor.moveToFirst()) {
				bookmark = new Bookmark();
				bookmark.book_id = cursor.getString(cursor.getColumnIndexOrThrow("bookId"));
				bookmark.chapter = cursor.getString(cursor.getColumnIndexOrThrow("chapter"));
				bookmark.percent = cursor.getString(cursor.getColumnIndexOrThrow("percent"));
				bookmark.percent_overall = cursor.getString(cursor.getColumnIndexOrThrow("percentInChapter"));
				bookmark.create_date = cursor.getString(cursor.getColumnIndexOrThrow("lastModifiedTime"));
				bookmark.pageno = cursor.getString(cursor.getColumnIndexOrThrow("pageNo"));
				bookmark.msisdn = cursor.getString(cursor.getColumnIndexOrThrow("userId"));
				bookmark.fileName = cursor.getString(cursor.getColumnIndexOrThrow("fileName"));
				if(!cursor.isNull(cursor.getColumnIndexOrThrow("syncId")))
				{
					bookmark.syncId = cursor.getString(cursor.getColumnIndexOrThrow("syncId"));
				}
			}
			cursor.close();
			return bookmark;
		}
	
	public float getLastReadPercent(String userId, String mBook_ISBN) {
		BookDBManager bookDBManager = BookDBManager.getInst();
		Cursor cursor = bookDBManager.getBookDownloaded(userId,mBook_ISBN);

		// 0 is returned when there is no download row, the rate is empty, or it fails to parse.
		float rate = 0;
		if (cursor.moveToFirst()) {
			try {
				String sRate = cursor.getString(cursor
						.getColumnIndexOrThrow("rate"));
				if (sRate != null && !"".equals(sRate)) {
					rate = Float.parseFloat(sRate);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		cursor.close();
		return rate;
	}

	public boolean updateLastReadState(String msisdn, String book_id,
			int chapter, int pageno, float rate) {
		boolean _ReturnV = false;
		BookDBManager bookDBManager = BookDBManager.getInst();
		// The trailing "1" is passed on unchanged to updateBookLastReadTimeByPage.
		long affectedRow = bookDBManager.updateBookLastReadTimeByPage(msisdn, book_id,
				"" + chapter, "" + pageno, rate, "1");
		// true only when at least one row was updated; an unknown book or user gives false.
		_ReturnV = (affectedRow >= 1);
		return _ReturnV;
	}
	public boolean checkCommentExist(String msisdn, String book_id, int chapter,
			int pageno) {
		return checkCommentExist(msisdn, book_id, String.valueOf(chapter),
				String.valueOf(pageno));
	}

	public boolean checkCommentExist(String msisdn, String book_id,
			String chapter, String pageno) {
		Comment comment = getCommentByChapterPageno(msisdn, book_id,
				chapter, pageno);

		return (comment != null);
	}
	
	
	
	
	public Cursor getSubscriptionDetailByISBN(String mUserId, String bookdid) {
		BookDBManager bookDBMgr = BookDBManager.getInst();
		Cursor cursor = bookDBMgr.getSubscriptionDetailByISBN(bookdid,mUserId);

		return cursor;
	}
	
	

	public boolean isReaded(String userId, String mBook_Id) {
		// With no download row at all the book counts as read; only an empty, null or "0" rate
		// counts as unread.
		boolean bHasRead = true;
		BookDBManager bookDBManager = BookDBManager.getInst();
		Cursor cursor = bookDBManager.getBookDownloaded(userId,mBook_Id);

		if (cursor.moveToFirst()) {
			try {
				String sRate = cursor.getString(cursor
						.getColumnIndexOrThrow("rate"));
				// "0" is compared as a string, so a rate such as "0.0" counts as read.
				if (sRate == null || sRate.equals("") || sRate.equals("0")) {

					bHasRead = false;
				}else{
					bHasRead = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		cursor.close();
		return bHasRead;
	}

	public int insertBookSetting(BookSetting mBookSetting) {
		int _ReturnV = BookDBManager.getInst().insertBookSetting(mBookSetting);
		return _ReturnV;
	}
	
	
	
	public RecommendBook getRecommendBookByBookID(String userId, String book_id) {
		BookDBManager bookDBMgr = BookDBManager.getInst();
		Cursor cursor = bookDBMgr.getRecommendByBookId(book_id,userId);
		RecommendBook recBook = null;
		if(null != cursor)
		{
			if (cursor.moveToFirst()) {
			do{
				recBook = new RecommendBook();
				recBook.id = cursor.getString(cursor.getColumnIndexOrThrow("recommendId"));
				recBook.productId = cursor.getString(cursor.getColumnIndexOrThrow("bookId"));
				recBook.title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
				recBook.desc = cursor.getString(cursor.getColumnIndexOrThrow("description"));
				recBook.pic = cursor.getString(cursor.getColumnIndexOrThrow("picURL"));
				recBook.start_date = cursor.getString(cursor.getColumnIndexOrThrow("startTime"));
				recBook.end_date = cursor.getString(cursor.getColumnIndexOrThrow("endTime"));
				recBook.priority = cursor.getString(cursor.getColumnIndexOrThrow("priority"));
				recBook.db_title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
				recBook.db_pic = cursor.getString(cursor.getColumnIndexOrThrow("picURL"));
				recBook.user = cursor.getString(cursor.getColumnIndexOrThrow("userId"));
				
				// chapter and page stay unset when the book has no limitation row.
				BookLimitation sublimit = getBookLimit(recBook.productId);
				if(null != sublimit)
				{
					recBook.chapter = String.valueOf(sublimit.getChapter());
					recBook.page = String.valueOf(sublimit.getPage());
				}
				// The loop stops after the first row, so only one recommendation is ever returned,
				// or null when there is none.
				break;
				}while(cursor.moveToNext());
			}
			cursor.close();
		}
		return recBook;
	}
	
	
	public BookLimitation getBookLimit(String bookID) {
		BookDBManager bookDBManager = BookDBManager.getInst();
		Cursor cursor = bookDBManager.getBookLimit(bookID);
		BookLimitation mBookLimitation = null;
		if (cursor.moveToFirst()) {
			mBookLimitation = new BookLimitation(bookID);
			mBookLimitation.setChapter(cursor.getInt(cursor.getColumnIndexOrThrow("chapter")));
			mBookLimitation.setPage(cursor.getInt(cursor.getColumnIndexOrThrow("page")));
		}
		cursor.close();
		return mBookLimitation;
	}
	
	public CursorLoader getBookSettingCursorLoader(Context context, String mUserId) {
		// Settings of type 1 and 2 are left out of this loader.
		String selection = "userId = ? AND ( type <> 1 AND type <> 2 ) ";
		String[] whereArgs = { mUserId };
		CursorLoader loader = new CursorLoader(context,
				BookDBProvider.URI_BookSetting, null, selection, whereArgs , null);
		// The loader delivers at most one reload per 1000 ms, however often the table changes.
		loader.setUpdateThrottle(1000);// In ms
		return loader;
	}

	public Cursor getPaintPath(String userId, String bookId, String pageNo) {
		return BookDBManager.getInst().getPaintPath(bookId, userId, pageNo);
	}
	
	public Cursor getPaintNote(String userId, String bookId, String pageNo) {
		return BookDBManager.getInst().getPaintNote(bookId, userId, pageNo);
	}
	
	public Cursor getPaintPathLastSeqId(String userId, String bookId, String pageNo) {
		return BookDBManager.getInst().getPaintPathLastSeqId(bookId, userId, pageNo);
	}
	
	public long insertPaintPath(BookPaint mBookPaint) {
		return BookDBManager.getInst().insertPaintPath(mBookPaint);
	}
	
	public long insertPaintPath(List<BookPaint> listBookPaint) {
		// An empty list returns 0 without touching the database.
		if(listBookPaint.size()<1)
			return 0;
		
		BookPaint mBookPaint = null;
		// Only the first element's user, book and page are looked up, so every path in the list is
		// assumed to belong to that same page.
		Cursor cursor = getPaintPath(listBookPaint.get(0).getUserId(), 
				listBookPaint.get(0).getBookId(), 
				String.valueOf(listBookPaint.get(0).getPageNo()));
		
		if(null != cursor){
			if(cursor.moveToFirst()){
				mBookPaint = new BookPaint(listBookPaint.get(0).getUserId(), 
						listBookPaint.get(0).getBookId());
				
				mBookPaint.setSyncId(cursor.getString(cursor.getColumnIndexOrThrow("syncId")));
			}
			cursor.close();
		}
		
		cursor = getPaintNote(listBookPaint.get(0).getUserId(), 
				listBookPaint.get(0).getBookId(), 
				String.valueOf(listBookPaint.get(0).getPageNo()));
		
		if(null != cursor){
			if(cursor.moveToLast()){
				if(null != mBookPaint){
					// The last row of the note cursor is the one used; any earlier note rows for
					// this page are ignored.
					mBookPaint.setNote(cursor.getString(cursor.getColumnIndexOrThrow("note")));
				}
			}
			cursor.close();
		}
		
		// Nothing is carried over when the page had no stored path, so new paths keep whatever
		// note and syncId they came with.
		if (null != mBookPaint) {
			for (int i = 0; i < listBookPaint.size(); i++) {
				// Carry the existing note over to the first path
				if (i == 0) {
					listBookPaint.get(i).setNote(mBookPaint.getNote());
				}

				// Reuse the existing syncId and mark the paths as modified
				if (mBookPaint.getSyncId() != null
						&& !mBookPaint.getSyncId().equals("")) {
					listBookPaint.get(i).setSyncId(mBookPaint.getSyncId());
					listBookPaint.get(i).setIsModified(true);
				}
			}
		}
		
		return BookDBManager.getInst().insertPaintPath(listBookPaint);
	}
	
	public int deletePaintPath(String userId, String bookId, int pageNo) {
		BookPaint mBookPaint = null;
		// The syncId is read before deleting because the rows, and with them the syncId, are gone
		// afterwards.
		Cursor cursor = getPaintPath(userId, 
				bookId, 
				String.valueOf(pageNo));
		
		if(null != cursor){
			if(cursor.moveToFirst()){
				mBookPaint = new BookPaint(userId, 
						bookId);
				if(!cursor.isNull(cursor.getColumnIndexOrThrow("syncId")))
				{
					mBookPaint.setSyncId(cursor.getString(cursor.getColumnIndexOrThrow("syncId")));
				}
			}
			cursor.close();
		}
		
		int delRet = BookDBManager.getInst().deletePaintPath(bookId, userId, String.valueOf(pageNo));
		// A SyncDeleteNote is recorded only when rows were actually deleted and the removed path
		// carried a non-empty syncId.
		if(delRet > 0 && mBookPaint.getSyncId() != null && !mBookPaint.getSyncId().equals("")){
			SyncDeleteNote _SyncDeleteNote = new SyncDeleteNote(userId, SyncDeleteNote.notetype.BookPaint.ordinal());
			_SyncDeleteNote.setSyncId(mBookPaint.getSyncId());
			BookDBManager.getInst().insertSyncDeleteNote(_SyncDeleteNote);
		}

		return delRet;
	}
	
	public int getLastReadPage(String bookId) {
		// 0 is returned when there is no row, the page is empty, or it fails to parse.
		int pageno = 0;
		// The user comes from SystemManager rather than from a parameter, unlike the other lookups
		// here.
		String userId = SystemManager.getInstance().getCurrentUser();
		Cursor cursor = BookDBManager.getInst().getBookDownloaded(userId,
				bookId);

		if (null != cursor) {
			if (cursor.moveToFirst()) {
				try {
					
			        String sPageno = cursor.getString(cursor.getColumnIndexOrThrow("pageNo"));
			        if (sPageno != null && !"".equals(sPageno))
			        	pageno = Integer.parseInt(sPageno);
			        
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			cursor.close();
		}
		return pageno;
	}

	public void deleteBookMemoInfo(ContentResolver mContentResolver, String userId, String bookId, long memoID) {
		
		// The memo is loaded before the delete so its syncId is still available once the row has
		// been removed.
		BookMemo mBookMemo = getBookMemoInfoById(userId, bookId, String.valueOf(memoID));
		
		int deleteRet = deleteBookMemoInfo(mContentResolver, memoID);
		if(deleteRet > 0)
		{
			LogUtil.d("BookLogic", "check serverId and insert syncTable...bookmemo 2 SyncId:" + mBookMemo.getSyncId());
			// Only a memo with a non-empty syncId gets a SyncDeleteNote; one without a syncId is
			// just removed locally.
			if(mBookMemo.getSyncId() != null && !mBookMemo.getSyncId().equals(""))
			{
				SyncDeleteNote _SyncDeleteNote = new SyncDeleteNote(userId, SyncDeleteNote.notetype.bookMemo.ordinal());
				_SyncDeleteNote.setSyncId(mBookMemo.getSyncId());
				BookDBManager.getInst().insertSyncDeleteNote(_SyncDeleteNote);
			}
		}
	}
	
	/**
	 * Rows are matched on _id alone; the user and book are not part of the selection.
	 */
	public int deleteBookMemoInfo(ContentResolver mContentResolver, long memoID) {
		String selection = BookMemoTable._id+" = ? ";
		String[] whereArgs = { "" + memoID };
		int deleteRet = mContentResolver.delete(BookDBProvider.URI_BookMemo,
				selection, whereArgs);
		return deleteRet;
	}

	public void insertBookCutInfo(ContentResolver mContentResolver, BookCut mBookCut) {
		if (mBookCut == null) {
			return;
		}

		ContentValues memoInfoValues = new ContentValues();
		memoInfoValues.put("BDId", mBookCut.getBDId());
		memoInfoValues.put("userId", mBookCut.getUserId());
		memoInfoValues.put("bookId", mBookCut.getBookId());		
		memoInfoValues.put("chapter", mBookCut.chapter);
		memoInfoValues.put("pageNo", mBookCut.pageNo);		
		memoInfoValues.put("fileName", mBookCut.fileName);
		memoInfoValues.put("lastModifiedTime", mBookCut.lastModifiedTime);
		// pageInChapter is not taken from the BookCut itself; it is derived from the book id and
		// absolute page number.
		int pageInChapter = BookDBManager.getInst().getPageInChapterByBookId(mBookCut.getBookId(), mBookCut.pageNo);
		memoInfoValues.put("pageInChapter", pageInChapter);
		mContentResolver.insert(BookDBProvider.URI_BookCut, memoInfoValues);
	}
	
	public void updateBookMemoInfo(ContentResolver mContentResolver, BookMemo bookmemo) {
		String selection = BookMemoTable._id+" = ? ";
		String[] whereArgs = { "" + bookmemo._id };
		
		ContentValues memoInfoValues = new ContentValues();
		memoInfoValues.put("BDId", bookmemo.getBDId());
		memoInfoValues.put("userId", bookmemo.getUserId());
		memoInfoValues.put("bookId", bookmemo.getBookId());
		// An empty chapter leaves the stored chapter unchanged.
		if(!bookmemo.chapter.isEmpty())
		{
			memoInfoValues.put("chapter", bookmemo.chapter);
		}
		// A page number of 0 or below leaves the stored page unchanged.
		if(bookmemo.pageNo > 0)
		{
			memoInfoValues.put("pageNo", bookmemo.pageNo);
		}
		
		if(bookmemo.maskColor != null || !"".equals(bookmemo.maskColor))
		{
			memoInfoValues.put("maskColor", bookmemo.maskColor);
		}
		if(bookmemo.lastModifiedTime != null || !"".equals(bookmemo.lastModifiedTime))
		{
			memoInfoValues.put("lastModifiedTime", bookmemo.lastModifiedTime);
		}
		if(bookmemo.fileName != null || !"".equals(bookmemo.fileName))
		{
			memoInfoValues.put("fileName", bookmemo.fileName);
		}
		if(bookmemo.syncId != null || !"".equals(bookmemo.syncId))
		{
			// Writing a syncId also marks the memo as modified so the change is picked up on the
			// next sync.
			memoInfoValues.put("syncId", bookmemo.syncId);
			memoInfoValues.put("isModified", 1);
		}

		mContentResolver.update(BookDBProvider.URI_BookMemo, memoInfoValues, selection, whereArgs);
	}

}
