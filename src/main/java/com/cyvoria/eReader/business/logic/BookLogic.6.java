package com.cyvoria.eReader.business.logic;
import android.database.Cursor;
import android.util.Log;
import com.cyvoria.eReader.book.data.Bookmark;
import com.cyvoria.eReader.book.data.Comment;
import com.cyvoria.eReader.db.book.data.BookCut;
import com.cyvoria.eReader.db.book.data.BookMemo;
import com.cyvoria.eReader.db.book.data.BookPaint;
import com.cyvoria.eReader.db.book.data.Subscription;
import com.cyvoria.eReader.db.book.data.SyncDeleteNote;
import com.cyvoria.eReader.manager.BookManager;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.communication.RequestType;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.util.FileUtil;
import com.cyvoria.eReader.util.LogUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class BookLogic {

	/**
	 * An empty cursor yields an empty list, never null. The cursor is closed in every normal path.
	 */
	public List<Comment> getCommentsByChapter(String bookId, String sessionKey, int chapter){
		Cursor cursor;
		List<Comment> commentList = new ArrayList<Comment>();

		cursor = BookDBManager.getInst().getBookMemoByChapter(sessionKey, bookId, String.valueOf(chapter));
		if(cursor.moveToFirst()){
			do {
				Comment comment = new Comment();

				comment.book_id = cursor.getString(cursor.getColumnIndexOrThrow("bookId"));
				comment.chapter = cursor.getString(cursor.getColumnIndexOrThrow("chapter"));
				// percent_overall is filled from the same "percent" column as percent. title
				// repeats the chapter value.
				comment.percent = cursor.getString(cursor.getColumnIndexOrThrow("percent"));
				comment.percent_overall = cursor.getString(cursor.getColumnIndexOrThrow("percent"));
				comment.create_date = cursor.getString(cursor.getColumnIndexOrThrow("lastModifiedTime"));
				comment.pageno = cursor.getString(cursor.getColumnIndexOrThrow("pageNo"));
				comment.msisdn = cursor.getString(cursor.getColumnIndexOrThrow("userId"));
				comment.comment = cursor.getString(cursor.getColumnIndexOrThrow("contents"));
				comment.title = cursor.getString(cursor.getColumnIndexOrThrow("chapter"));

				commentList.add(comment);

			} while(cursor.moveToNext());
		}
		cursor.close();
		return commentList;
	}

	/**
	 * Bookmarks map book_id from "BDId" and percent_overall from "percentInChapter", unlike
	 * comments.
	 */
	public List<Bookmark> getBookmarksByBookID(String bookId, String sessionKey){
		Cursor cursor;
		List<Bookmark> bookmarkList = new ArrayList<Bookmark>();

		cursor = BookDBManager.getInst().getBookMark(sessionKey, bookId);
		if(cursor.moveToFirst()){
			do {
				Bookmark bookmark = new Bookmark();

				bookmark.book_id = cursor.getString(cursor.getColumnIndexOrThrow("BDId"));
				bookmark.chapter = cursor.getString(cursor.getColumnIndexOrThrow("chapter"));
				bookmark.percent = cursor.getString(cursor.getColumnIndexOrThrow("percent"));
				bookmark.percent_overall = cursor.getString(cursor.getColumnIndexOrThrow("percentInChapter"));
				bookmark.create_date = cursor.getString(cursor.getColumnIndexOrThrow("lastModifiedTime"));
				bookmark.pageno = cursor.getString(cursor.getColumnIndexOrThrow("pageNo"));
				bookmark.msisdn = cursor.getString(cursor.getColumnIndexOrThrow("userId"));
				bookmark.fileName = cursor.getString(cursor.getColumnIndexOrThrow("fileName"));

				bookmarkList.add(bookmark);
			} while(cursor.moveToNext());
		}

		cursor.close();

		return bookmarkList;
	}

	/**
	 * Same field mapping as getCommentsByChapter, but over all memos of the book.
	 */
	public List<Comment> getCommentsByBookID(String bookId, String sessionKey){
		Cursor cursor;
		List<Comment> commentList = new ArrayList<Comment>();

		cursor = BookDBManager.getInst().getBookMemo(sessionKey,bookId);
		if(cursor.moveToFirst()){
			do {
				Comment comment = new Comment();

				comment.book_id = cursor.getString(cursor.getColumnIndexOrThrow("bookId"));
				comment.chapter = cursor.getString(cursor.getColumnIndexOrThrow("chapter"));
				comment.percent = cursor.getString(cursor.getColumnIndexOrThrow("percent"));
				comment.percent_overall = cursor.getString(cursor.getColumnIndexOrThrow("percent"));
				comment.create_date = cursor.getString(cursor.getColumnIndexOrThrow("lastModifiedTime"));
				comment.pageno = cursor.getString(cursor.getColumnIndexOrThrow("pageNo"));
				comment.msisdn = cursor.getString(cursor.getColumnIndexOrThrow("userId"));
				comment.comment = cursor.getString(cursor.getColumnIndexOrThrow("contents"));
				comment.title = cursor.getString(cursor.getColumnIndexOrThrow("chapter"));

				commentList.add(comment);

			} while(cursor.moveToNext());
		}
		cursor.close();

		return commentList;
	}

	/**
	 * Builds full BookMemo objects from the same memo rows that getCommentsByBookID reads as
	 * Comments.
	 */
	public List<BookMemo> getBookMemoByBookID(String sessionKey, String bookId){
		Cursor cursor;
		List<BookMemo> bookMemoList = new ArrayList<BookMemo>();
		cursor = BookDBManager.getInst().getBookMemo(sessionKey, bookId);
		Log.d("test","getBookMemoByBookID: cursor: " + cursor.getCount());
		if(cursor.moveToFirst()){
			do {
				BookMemo bookMemo = new BookMemo(sessionKey, bookId);

				// One try covers all numeric fields. A NumberFormatException skips the remaining
				// numeric setters in this row only. The string fields below are still set and the
				// memo is still added to the list.
				try {
					if(cursor.getString(cursor.getColumnIndexOrThrow("chapter"))!=null)
						bookMemo.setChapter(cursor.getString(cursor.getColumnIndexOrThrow("chapter")));

					// A null column leaves the BookMemo's default value in place rather than
					// parsing null.
					if(cursor.getString(cursor.getColumnIndexOrThrow("left"))!=null)
						bookMemo.setLeft(Float.parseFloat(cursor.getString(cursor.getColumnIndexOrThrow("left"))));

					if(cursor.getString(cursor.getColumnIndexOrThrow("pageNo"))!=null)
						bookMemo.setPageNo(Integer.parseInt(cursor.getString(cursor.getColumnIndexOrThrow("pageNo"))));

					if(cursor.getString(cursor.getColumnIndexOrThrow("percent"))!=null)
						bookMemo.setPercent(Double.parseDouble(cursor.getString(cursor.getColumnIndexOrThrow("percent"))));

					if(cursor.getString(cursor.getColumnIndexOrThrow("percentInChapter"))!=null)
						bookMemo.setPercentInChapter(Double.parseDouble(cursor.getString(cursor.getColumnIndexOrThrow("percentInChapter"))));

					if(cursor.getString(cursor.getColumnIndexOrThrow("pos"))!=null)
						bookMemo.setPos(Float.parseFloat(cursor.getString(cursor.getColumnIndexOrThrow("pos"))));

					if(cursor.getString(cursor.getColumnIndexOrThrow("right"))!=null)
						bookMemo.setRight(Float.parseFloat(cursor.getString(cursor.getColumnIndexOrThrow("right"))));

					if(cursor.getString(cursor.getColumnIndexOrThrow("scale"))!=null)
						bookMemo.setScale(Float.parseFloat(cursor.getString(cursor.getColumnIndexOrThrow("scale"))));

					if(cursor.getString(cursor.getColumnIndexOrThrow("top"))!=null)
						bookMemo.setTop(Float.parseFloat(cursor.getString(cursor.getColumnIndexOrThrow("top"))));
				}catch (NumberFormatException e) {
						e.printStackTrace();
				}

				bookMemo.setFileName(cursor.getString(cursor.getColumnIndexOrThrow("fileName")));
				bookMemo.setContents(cursor.getString(cursor.getColumnIndexOrThrow("contents")));
				bookMemo.setLastModifiedTime(cursor.getString(cursor.getColumnIndexOrThrow("lastModifiedTime")));
				bookMemo.setMaskColor(cursor.getString(cursor.getColumnIndexOrThrow("maskColor")));
				bookMemo.setNote(cursor.getString(cursor.getColumnIndexOrThrow("note")));

				bookMemoList.add(bookMemo);

			} while(cursor.moveToNext());
		}
		cursor.close();

		return bookMemoList;
	}

	public List<BookPaint> getBookPaintByBookID(String sessionKey, String bookId){
		Cursor cursor;
		List<BookPaint> bookPaintList = new ArrayList<BookPaint>();

		cursor = BookDBManager.getInst().getBookPaint(sessionKey, bookId);
		if(cursor.moveToFirst()){
			do {
				BookPaint bookPaint = new BookPaint(sessionKey, bookId);

				bookPaint.setFileName(cursor.getString(cursor.getColumnIndexOrThrow("fileName")));
				bookPaint.setLastModifiedTime(cursor.getString(cursor.getColumnIndexOrThrow("lastModifiedTime")));
				bookPaint.setNote(cursor.getString(cursor.getColumnIndexOrThrow("note")));
				bookPaint.setPathData(cursor.getString(cursor.getColumnIndexOrThrow("pathData")));
				bookPaint.setSeqId(cursor.getString(cursor.getColumnIndexOrThrow("seqId")));
				bookPaint.setStroke(cursor.getString(cursor.getColumnIndexOrThrow("stroke")));
				bookPaint.setStrokeWidth(cursor.getString(cursor.getColumnIndexOrThrow("strokeWidth")));

				// As in memos, a bad pageNo stops parsing for this row only. The paint is still
				// added with the fields set so far.
				try {
					if(cursor.getString(cursor.getColumnIndexOrThrow("chapter"))!=null)
						bookPaint.setChapter(cursor.getString(cursor.getColumnIndexOrThrow("chapter")));

					if(cursor.getString(cursor.getColumnIndexOrThrow("pageNo"))!=null)
						bookPaint.setPageNo(Integer.parseInt(cursor.getString(cursor.getColumnIndexOrThrow("pageNo"))));
				}catch (NumberFormatException e) {
					e.printStackTrace();
				}

				bookPaintList.add(bookPaint);
			} while(cursor.moveToNext());
		}
		cursor.close();

		return bookPaintList;
	}

	public List<BookCut> getBookCutByBookID(String sessionKey, String bookId){
		Cursor cursor;
		List<BookCut> bookCutList = new ArrayList<BookCut>();

		cursor = BookDBManager.getInst().getBookCut(sessionKey, bookId);
		Log.d("test","getBookCutByBookID: cursor: "+ cursor.getCount());
		if(cursor.moveToFirst()){
			do {
				BookCut bookCut = new BookCut(sessionKey, bookId);

				bookCut.setFileName(cursor.getString(cursor.getColumnIndexOrThrow("fileName")));
				bookCut.setLastModifiedTime(cursor.getString(cursor.getColumnIndexOrThrow("lastModifiedTime")));
				bookCut.setNote(cursor.getString(cursor.getColumnIndexOrThrow("note")));

				// Here chapter is parsed as an integer, unlike memos and paints, so a non-numeric
				// chapter throws and also skips pageNo.
				try {
					if(cursor.getString(cursor.getColumnIndexOrThrow("chapter"))!=null)
						bookCut.setChapter(Integer.parseInt(cursor.getString(cursor.getColumnIndexOrThrow("chapter"))));

					if(cursor.getString(cursor.getColumnIndexOrThrow("pageNo"))!=null)
						bookCut.setPageNo(Integer.parseInt(cursor.getString(cursor.getColumnIndexOrThrow("pageNo"))));
				}catch (NumberFormatException e) {
					e.printStackTrace();
				}

				bookCutList.add(bookCut);
			} while(cursor.moveToNext());
		}
		cursor.close();

		return bookCutList;
	}

	/**
	 * Deletes by chapter and page. The returned count lets callers tell whether anything matched.
	 */
	public long deleteComment(String bookId, String sessionKey, String chapter, String pageno){
		return BookDBManager.getInst().deleteBookMemo(sessionKey, bookId, chapter, pageno);
	}

	public long deleteBookmark(String bookId, String sessionKey, String chapter, String pageno){
		return BookDBManager.getInst().deleteBookMark(sessionKey, bookId, chapter, pageno);
	}

	/**
	 * Matches on percent instead of page number within the chapter.
	 */
	public long deleteBookmarkByPercent(String bookId, String sessionKey, String chapter, String percent){
		return BookDBManager.getInst().deleteBookMarkByPercent(sessionKey, bookId, chapter, percent);
	}

	public long deleteCommentByPercent(String bookId, String sessionKey, String chapter, String percent){
		return BookDBManager.getInst().deleteBookMemoByPercent(sessionKey, bookId, chapter, percent);
	}

	public int deleteBookPaintByPage(String bookId, String sessionKey, String pageno){
		return BookDBManager.getInst().deleteBookPaintByPage(sessionKey, bookId, pageno);
	}

	// Copies the app database to the SD card for debugging.
	public void processDebugSetting(){
		String source = "/data/data/com.weldevan.eReader/databases/hamibook_db4.db";
		String dest = BookManager.getInstance().getSDCardPath() + "/DCIM/hamibook_db4.db";
		FileUtil.copyFile(source, dest);
	}

	/**
	 * The order of params is part of the DELETE_ORDER_BOOK_NOTIFICATION request contract: session
	 * key, book id, then user. The return value is whatever addRequestTask returns for the queued
	 * task.
	 */
	public long unsubscribeBook(String bookId) {
		Object[] params = new Object[3];

		String sessionKey = UserPreferencesManager.getInstance().getSessionId();

		params[0] =	sessionKey;
		params[1] =	bookId;
		params[2] =	SystemManager.getInstance().getCurrentUser();

		return HamiBookTaskLogic.getInstance().addRequestTask(RequestType.DELETE_ORDER_BOOK_NOTIFICATION, params);
	}

	/**
	 * Called with the server result. It removes only the local subscription row.
	 */
	public void unsubscribeResult(String bookId, String sessionKey){
		BookDBManager.getInst().deleteSubscription(bookId,sessionKey);
	}

	/**
	 * The order of params differs from unsubscribeBook: the book id comes first and the session
	 * key fourth. The request handler reads them by position.
	 */
	public long subscribeBook(String bookId, String chapterId, String channelId) {

		Object[] params = new Object[5];
		String sessionKey = UserPreferencesManager.getInstance().getSessionId();
		params[0] = bookId;
		params[1] =	chapterId;
		params[2] =	channelId;
		params[3] =	sessionKey;
		params[4] =	SystemManager.getInstance().getCurrentUser();

		return HamiBookTaskLogic.getInstance().addRequestTask(RequestType.ORDER_BOOK_NOTIFICATION, params);
	}

	/**
	 * The publish time is looked up by the subscription's user and book before insertion, so the
	 * stored row carries it from the start.
	 */
	public void subscribeBookResult(Subscription subscription){
		subscription.setPublishTime(BookDBManager.getInst().getBookMonthlyPublishTime(subscription.getUserId(), subscription.getBookId()));

		BookDBManager.getInst().insertSubscription(subscription);
	}

	/**
	 * The paint row's syncId is read before the row is deleted, because once the delete succeeds
	 * it can no longer be looked up. Without this read no SyncDeleteNote could be queued for a
	 * paint already synced to the server.
	 */
	public void deletePaintByIndex(String bookId, int index, String fileName){
		String sessionKey = SystemManager.getInstance().getCurrentUser();
		Cursor cursor = getPaintPath(sessionKey, bookId, String.valueOf(index));
		BookPaint paintTmp = null;
		if(cursor!=null){
			if(cursor.moveToFirst()){
				paintTmp = new BookPaint(sessionKey, bookId);
				if(!cursor.isNull(cursor.getColumnIndexOrThrow("syncId"))){
					paintTmp.setSyncId(cursor.getString(cursor.getColumnIndexOrThrow("syncId")));
				}
			}
			cursor.close();
		}

		// The sessionKey here comes from getCurrentUser, not from the session id. The image file
		// and the sync record are touched only when at least one row was deleted, so a missing
		// index leaves both alone.
		if(BookDBManager.getInst().deleteBookPaintByBookId(sessionKey, bookId, index) > 0){
			String bPath = "";
			try{
				bPath = PersonalLogic.getInstance().getPersonalBookPaintDir();
				// fileName is appended straight to the directory path, so it must carry any
				// leading separator the directory string lacks.
				File sdDir = new File(bPath+fileName);
				if (sdDir.exists()) {
					sdDir.delete();
				}
			}catch(Exception e){
				e.printStackTrace();
			}

			// paintTmp stays null when the cursor was null or empty. A paint with a null or empty
			// syncId was never synced and needs no server-side delete record.
			if( paintTmp!= null ){
				if((paintTmp.getSyncId())!= null && !paintTmp.getSyncId().equals("")){
					SyncDeleteNote syncDeleteNote = new SyncDeleteNote(sessionKey, SyncDeleteNote.notetype.BookPaint.ordinal());
					syncDeleteNote.setSyncId(paintTmp.getSyncId());
					BookDBManager.getInst().insertSyncDeleteNote(syncDeleteNote);
				}
			}

		}
	}

	public void updatePaintNoteByIndex(String index, String note){
		BookDBManager.getInst().updatePaintNoteByIndex(index, note);
	}

	public void deleteMemoByIndex(String index, String bookId, String fileName){
		String sessionKey = SystemManager.getInstance().getCurrentUser();
		// The memo is fetched before the delete for the same reason as with paints: its syncId is
		// gone once the row is removed.
		BookMemo bm = getBookMemoInfoById(sessionKey, bookId, index);
		if(BookDBManager.getInst().deleteBookMemoByIndex(index) > 0){
			String bmPath = "";
			try{
				bmPath = PersonalLogic.getInstance().getPersonalBookMemoDir();
				File sdDir = new File(bmPath+fileName);
				if (sdDir.exists()) {
					sdDir.delete();
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			// Logs the syncId before deciding whether to queue a server-side delete.
			LogUtil.d("BookLogic", "check serverId and insert syncTable...bookmemo 1 SyncId:"+bm.syncId);
			if(bm.getSyncId()!= null && !bm.getSyncId().equals("")){
				SyncDeleteNote syncDeleteNote = new SyncDeleteNote(sessionKey, SyncDeleteNote.notetype.bookMemo.ordinal());
				syncDeleteNote.setSyncId(bm.getSyncId());
				BookDBManager.getInst().insertSyncDeleteNote(syncDeleteNote);
			}
		}
	}

	public void deleteMarkByIndex(String index){
		// The bookmark's syncId is read first, since the row is deleted just below. With zero rows
		// serverId stays null and no sync record is written.
		Cursor cursor = BookDBManager.getInst().getBookMarkByIndex(index);
		String serverId = null;
		int count = cursor.getCount();
		if(count > 0){
			cursor.moveToFirst();
			if(!cursor.isNull(cursor.getColumnIndexOrThrow("syncId"))){
				serverId = cursor.getString(cursor.getColumnIndexOrThrow("syncId"));
			}
		}
		cursor.close();
		// Only a positive delete count leads to a SyncDeleteNote, so calling this twice with the
		// same index queues at most one.
		int ret = BookDBManager.getInst().deleteBookMarkByIndex(index);
		if(ret > 0){
			LogUtil.d("BookLogic", "check serverId and insert syncTable...bookmark 2 SyncId: "+serverId);
			if(serverId!= null && !serverId.equals("")){
				SyncDeleteNote syncDeleteNote = new SyncDeleteNote(SystemManager.getInstance().getCurrentUser(), SyncDeleteNote.notetype.bookMark.ordinal());
				syncDeleteNote.setSyncId(serverId);
				BookDBManager.getInst().insertSyncDeleteNote(syncDeleteNote);
			}
		}

	}

	public void deleteDrawLineByIndex(String index){
		// Same order as for bookmarks: read syncId, close the cursor, then delete, then queue a
		// sync delete only if a row went away.
		Cursor cursor = BookDBManager.getInst().getBookDrawLineById(index);
		String serverId = null;
		int count = cursor.getCount();
		if(count > 0){
			cursor.moveToFirst();
			if(!cursor.isNull(cursor.getColumnIndexOrThrow("syncId"))){
				serverId = cursor.getString(cursor.getColumnIndexOrThrow("syncId"));
			}
		}
		cursor.close();
		int ret = BookDBManager.getInst().deleteBookDrawLineByIndex(index);
		if(ret > 0){
			LogUtil.d("BookLogic", "check serverId and insert syncTable...bookDrawLine 1 SyncId: "+serverId);
			if(serverId!= null && !serverId.equals("")){
				SyncDeleteNote syncDeleteNote = new SyncDeleteNote(SystemManager.getInstance().getCurrentUser(), SyncDeleteNote.notetype.BookDrawLine.ordinal());
				syncDeleteNote.setSyncId(serverId);
				BookDBManager.getInst().insertSyncDeleteNote(syncDeleteNote);
			}
		}
	}

	/**
	 * The update count is logged only. Callers get no signal when no row matched.
	 */
	public void updateMemoNoteByIndex(String index, String note){
		long ret = BookDBManager.getInst().updateMemoNoteByIndex(index, note);
		Log.i("updateMemoNoteByIndex", "updateMemoNoteByIndex ret: " + ret);
	}

	public void deleteCutByIndex(String index, String fileName){
		// A cut queues no SyncDeleteNote. Only its image file is removed, and only after the row
		// delete succeeds.
		if(BookDBManager.getInst().deleteBookCutByIndex(index) > 0){
			String bcPath = "";
			try{
				bcPath = PersonalLogic.getInstance().getPersonalBookCutDir();
				File sdDir = new File(bcPath+fileName);
				if (sdDir.exists()) {
					sdDir.delete();
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}

	public void updateCutNoteByIndex(String index, String note){
		BookDBManager.getInst().updateCutNoteByIndex(index, note);
	}

	/**
	 * Returns null when no memo matches. Only the first matching row is used.
	 */
	public Comment getCommentByChapterPageno(String bookId, String sessionKey, String chapter, String pageno){
		Cursor cursor;
		Comment comment = null;

		cursor = BookDBManager.getInst().getBookMemoByChapterPage(sessionKey, bookId, chapter, pageno);
		if(cursor.moveToFirst()){
			comment = new Comment();

			comment.book_id = cursor.getString(cursor.getColumnIndexOrThrow("bookId"));
			comment.chapter = cursor.getString(cursor.getColumnIndexOrThrow("chapter"));
			comment.percent = cursor.getString(cursor.getColumnIndexOrThrow("percent"));
			comment.percent_overall = cursor.getString(cursor.getColumnIndexOrThrow("percent"));
			comment.create_date = cursor.getString(cursor.getColumnIndexOrThrow("lastModifiedTime"));
			comment.pageno = cursor.getString(cursor.getColumnIndexOrThrow("pageNo"));
			comment.msisdn = cursor.getString(cursor.getColumnIndexOrThrow("userId"));
			comment.comment = cursor.getString(cursor.getColumnIndexOrThrow("contents"));
			comment.title = cursor.getString(cursor.getColumnIndexOrThrow("chapter"));
		}
		cursor.close();

		return comment;
	}

}
