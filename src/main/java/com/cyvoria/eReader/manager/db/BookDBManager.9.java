package com.cyvoria.eReader.manager.db;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import com.cyvoria.eReader.db.book.data.BookDrawLine;
import com.cyvoria.eReader.db.book.data.CollectArticle;
import com.cyvoria.eReader.db.book.data.RecommendArticle;
import com.cyvoria.eReader.db.book.data.WebArticle;
import com.cyvoria.eReader.db.book.table.BookDrawLineTable;
import com.cyvoria.eReader.db.book.table.CollectArticlesTable;
import com.cyvoria.eReader.db.provider.BookDBProvider;
import com.cyvoria.eReader.db.provider.BookMutliCmdProvider;
import java.util.ArrayList;
import java.util.List;

public class BookDBManager {

	private static Context cxt;
	
	public boolean isArticleCollected(String userId, String articleId, int type) {
		ContentResolver rs = cxt.getContentResolver();
		
		String columns[] = null;
		String where = null;
		String whereVal[] = null;
		String orderBy = null;
		boolean isArticleCollected = false;
		
		// The alias "count" is what the result is read by below; renaming it here without changing
		// the lookup makes getColumnIndexOrThrow throw, the exception is caught, and the method
		// returns false.
		columns = new String[]{ " COUNT(*) AS count"};
		where = "userId = ? AND articleId = ? AND type = ? AND downloadState = 7 AND isDownloaded = 1 ";
		whereVal = new String[] { userId, articleId, type + "" };
		
		Cursor cursor = rs.query(BookDBProvider.URI_CollectArticles, columns, where, whereVal, orderBy);
		// With a null cursor, an empty cursor or an unreadable column, the method returns false
		// rather than failing.
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				try {
					isArticleCollected = cursor.getInt(cursor.getColumnIndexOrThrow("count")) > 0;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			cursor.close();
		}
		
		return isArticleCollected;
	}
	
	/**
	 * The cursor is returned open; the caller must close it.
	 */
	public Cursor getCollectArticlesWaittingDownload(String userId) {
		
		Cursor cursor = null;
		
		ContentResolver rs = cxt.getContentResolver();
		
		String columns[] = null;
		String where = "userId = ? AND downloadState = 4 OR downloadState = 1 ";
		String[] whereVal = {userId};
		// LIMIT is appended to the ORDER BY text because query() takes no separate limit argument,
		// so at most one row comes back, the one with the smallest downloadedTime. The CAST
		// compares the stored string numerically, so "900" sorts before "1000".
		String orderBy = "CAST(downloadedTime AS INTEGER ) ASC LIMIT 1";
		cursor = rs.query(BookDBProvider.URI_CollectArticles, columns, where, whereVal, orderBy);
		
		return cursor;
	}
	
	public int updateCollectIsDownloaded(String userId,String articleID,int type) {
		ContentResolver rs = cxt.getContentResolver();
		
		String where = "userId = ? AND articleId = ? AND type = ? ";
		String[] whereVal = { userId,articleID,type+"" };
		
		ContentValues updValues = new ContentValues();
		// These four values are written together so a finished article has isDownloaded 1,
		// progress 100 and downloadState 7; lastModiftedTime is stored as a string of whole
		// seconds.
		updValues.put("isDownloaded", 1);
		updValues.put("downloadProgress", 100);
		updValues.put("downloadState", 7);
		updValues.put("lastModiftedTime", System.currentTimeMillis()/1000+"");
		int num = rs.update(BookDBProvider.URI_CollectArticles, updValues, where, whereVal);

		return num;
	}
	
	public int updateCollectIsWaitDownload(String user) {
		ContentResolver rs = cxt.getContentResolver();
		
		// Moves every row of this user in downloadState 2 to state 4 in one update and returns how
		// many rows changed; it touches no other state.
		String where = "userId = ? AND downloadState = 2 ";
		String[] whereVal = { user};
		
		ContentValues updValues = new ContentValues();
		updValues.put("downloadState", 4);
		int num = rs.update(BookDBProvider.URI_CollectArticles, updValues, where, whereVal);
		
		return num;
	}

	/**
	 * Each per-article update matches on userId, articleId and type together, and returns the
	 * number of rows changed, 0 when none match.
	 */
	public int updateCollectIsExtract(String userId,String articleID,int type) {
		ContentResolver rs = cxt.getContentResolver();
		
		String where = "userId = ? AND articleId = ? AND type = ? ";
		String[] whereVal = { userId,articleID,type+"" };
		
		ContentValues updValues = new ContentValues();
		updValues.put("downloadState", 1);
		int num = rs.update(BookDBProvider.URI_CollectArticles, updValues, where, whereVal);
		
		return num;
	}
	
	public int updateCollectDownloading(String userId,String articleID,int type) {
		ContentResolver rs = cxt.getContentResolver();
		
		String where = "userId = ? AND articleId = ? AND type = ? ";
		String[] whereVal = { userId,articleID,type+"" };
		ContentValues updValues = new ContentValues();
		updValues.put("downloadState", 2);
		int num = rs.update(BookDBProvider.URI_CollectArticles, updValues, where, whereVal);
		
		return num;
	}
	
	/**
	 * percent is written as given; nothing here clamps it to 0..100. Completion sets it to 100
	 * through updateCollectIsDownloaded.
	 */
	public int updateCollectDownloadrogress (String userId,String articleID,int type,int percent) {
		ContentResolver rs = cxt.getContentResolver();
		
		String where = "userId = ? AND articleId = ? AND type = ? ";
		String[] whereVal = { userId,articleID,type+"" };
		ContentValues updValues = new ContentValues();
		updValues.put("downloadProgress", percent);
		int num = rs.update(BookDBProvider.URI_CollectArticles, updValues, where, whereVal);
		
		return num;
	}
	
	/**
	 * Sets downloadState 5, the only state that updateCollectIsDownloadStateWait will move back to
	 * 4.
	 */
	public int updateCollectIsDownloadStatePause(String userId,String articleID,int type) {
		ContentResolver rs = cxt.getContentResolver();
		
		String where = "userId = ? AND articleId = ? AND type = ? ";
		String[] whereVal = { userId,articleID,type+""};
		
		ContentValues updValues = new ContentValues();
		updValues.put("downloadState", 5);
		int num = rs.update(BookDBProvider.URI_CollectArticles, updValues, where, whereVal);
		
		return num;
	}
	
	public int updateCollectIsDownloadStateWait(String userId,String articleID,int type) {
		ContentResolver rs = cxt.getContentResolver();
		
		// Unlike the other per-article updates, this one matches only rows in downloadState 5, so
		// it moves an article from 5 to 4 and leaves any other state untouched, returning 0 in
		// that case.
		String where = "userId = ? AND articleId = ? AND downloadState= 5 AND type = ? ";
		String[] whereVal = { userId,articleID ,type+""};
		
		ContentValues updValues = new ContentValues();
		updValues.put("downloadState", 4);
		int num = rs.update(BookDBProvider.URI_CollectArticles, updValues, where, whereVal);
		
		return num;
	}
	
	
	// ----------------DB--CollectArticle------------------
	
	public List<CollectArticle> getCollectArticles(String user) {
		ContentResolver rs = cxt.getContentResolver();
		
		Cursor cursor = null;
		
		String columns[] = null;
		String where = null;
		String[] whereVal = {user};
		String orderBy = null;
		
		// No selection string is passed; the provider behind this URI is given only the arguments,
		// so their number and order here must match what it expects.
		cursor = rs.query(BookMutliCmdProvider.URI_GetCollectArticles, columns, where, whereVal, orderBy);
		
		return executeCollectArticles(cursor);
	}
	
	public List<WebArticle> getWebArticles(String user) {
		ContentResolver rs = cxt.getContentResolver();
		
		Cursor cursor = null;
		
		String columns[] = null;
		String where = null;
		String[] whereVal = {user};
		String orderBy = null;
		
		cursor = rs.query(BookMutliCmdProvider.URI_GetWebArticles, columns, where, whereVal, orderBy);
		
		return executeWebArticles(cursor);
	}
	
	public List<RecommendArticle> getVIPArticles(String user) {
		ContentResolver rs = cxt.getContentResolver();
		
		Cursor cursor = null;
		
		String columns[] = null;
		String where = null;
		String[] whereVal = {user};
		String orderBy = null;
		
		cursor = rs.query(BookMutliCmdProvider.URI_GetVIPArticles, columns, where, whereVal, orderBy);
		
		return executeVIPArticles(cursor);
	}
	

	
	public CollectArticle getCollectArticleById(String user, String articleID, int type) {
		ContentResolver rs = cxt.getContentResolver();
		
		Cursor cursor = null;
		
		String columns[] = null;
		String where = null;
		String[] whereVal = { user, articleID, type+""};
		String orderBy = null;
		
		// Same URI as getCollectArticles, with three arguments instead of one; the provider must
		// tell the cases apart by argument count.
		cursor = rs.query(BookMutliCmdProvider.URI_GetCollectArticles, columns, where, whereVal, orderBy);
		
		// Only the first row is returned; null when nothing matched or every row failed to map.
		List<CollectArticle> list = executeCollectArticles(cursor);
		if (list.size() > 0) {
			return list.get(0);
		} else {
			return null;
		}
	}
	
	public WebArticle getWebArticleById(String user, String articleID) {
		ContentResolver rs = cxt.getContentResolver();
		
		Cursor cursor = null;
		
		String columns[] = null;
		String where = null;
		String[] whereVal = { user, articleID};
		String orderBy = null;
		
		cursor = rs.query(BookMutliCmdProvider.URI_GetWebArticles, columns, where, whereVal, orderBy);
		
		List<WebArticle> list = executeWebArticles(cursor);
		if (list.size() > 0) {
			return list.get(0);
		} else {
			return null;
		}
	}
	
	public RecommendArticle getVIPArticleById(String user, String recommendId) {
		ContentResolver rs = cxt.getContentResolver();
		
		Cursor cursor = null;
		
		String columns[] = null;
		String where = null;
		String[] whereVal = { user, recommendId};
		String orderBy = null;
		
		cursor = rs.query(BookMutliCmdProvider.URI_GetVIPArticles, columns, where, whereVal, orderBy);
		
		List<RecommendArticle> list = executeVIPArticles(cursor);
		if (list.size() > 0) {
			return list.get(0);
		} else {
			return null;
		}
	}
	
	public RecommendArticle getBookArticleById(String user, String articleID) {
		ContentResolver rs = cxt.getContentResolver();
		
		Cursor cursor = null;
		
		String columns[] = null;
		String where = null;
		String[] whereVal = { user, articleID};
		String orderBy = null;
		
		cursor = rs.query(BookMutliCmdProvider.URI_GetBookArticles, columns, where, whereVal, orderBy);
		
		// Book articles are mapped with the same row reader as VIP articles, so both results share
		// the RecommendArticle columns.
		List<RecommendArticle> list = executeVIPArticles(cursor);
		if (list.size() > 0) {
			return list.get(0);
		} else {
			return null;
		}
	}
	
	public boolean isExistVIPArticleById(String user, String recommendId) {
		ContentResolver rs = cxt.getContentResolver();
		
		Cursor cursor = null;
		
		String columns[] = { "recommendId"};
		String where = "userId = ? AND recommendId = ? ";
		String[] whereVal = { user, recommendId};
		String orderBy = null;
		
		cursor = rs.query(BookDBProvider.URI_RecommendArticle, columns, where, whereVal, orderBy);
		
		
		// Only the row count is used, so the single selected column is enough; a null cursor is
		// reported as not existing.
		if (cursor != null) {
			boolean isExist = cursor.getCount() > 0;
			cursor.close();
			return isExist;
		} else {
			return false;
		}
	}
	
	/**
	 * Builds one object per row and always closes the cursor. Columns missing from the cursor are
	 * skipped and leave the field at its default, so the same reader serves queries with different
	 * column sets. A row whose read throws is printed and dropped, and the rest are still read.
	 */
	private List<CollectArticle> executeCollectArticles(Cursor cursor) {
		
		List<CollectArticle> list = new ArrayList<CollectArticle>();
		
		if (cursor != null) {
			
			if (cursor.moveToFirst()) {
				
				do {
					try {
						CollectArticle collectArticle = new CollectArticle();
						
						 int userId = cursor.getColumnIndex("userId");
				        if (userId > -1) collectArticle.userId = cursor.getString(userId);
				        
				        int _id = cursor.getColumnIndex(CollectArticlesTable._id);
				        if (_id > -1) collectArticle._id = cursor.getString(_id);

				        int articleId = cursor.getColumnIndex("articleId");
				        if (articleId > -1) collectArticle.articleId = cursor.getString(articleId);

				        int type= cursor.getColumnIndex("type");
				        if (type > -1) collectArticle.type = cursor.getInt(type);
				        
				        int bookId= cursor.getColumnIndex("bookId");
				        if (bookId > -1) collectArticle.bookId = cursor.getString(bookId);

				        int chapter= cursor.getColumnIndex("chapter");
				        if (chapter > -1) collectArticle.chapter = cursor.getInt(chapter);

				        int logo = cursor.getColumnIndex("logo");
				        if (logo > -1) collectArticle.LOGO = cursor.getString(logo);

				        int lastModiftedTime = cursor.getColumnIndex("lastModiftedTime");
				        if (lastModiftedTime > -1) collectArticle.lastModiftedTime = cursor.getString(lastModiftedTime);

				        int downloadedTime = cursor.getColumnIndex("downloadedTime");
				        if (downloadedTime > -1) collectArticle.downloadedTime = cursor.getString(downloadedTime);

				        int sourceName = cursor.getColumnIndex("sourceName");
				        if (sourceName > -1) collectArticle.sourceName = cursor.getString(sourceName);
				        
				        int link = cursor.getColumnIndex("link");
				        if (link > -1) collectArticle.link = cursor.getString(link);

				        int title = cursor.getColumnIndex("title");
				        if (title > -1) collectArticle.title = cursor.getString(title);

				        int subTitle = cursor.getColumnIndex("subTitle");
				        if (subTitle > -1) collectArticle.subTitle = cursor.getString(subTitle);

				        int pic = cursor.getColumnIndex("pic");
				        if (pic > -1) collectArticle.pic = cursor.getString(pic);

				        int picWidth = cursor.getColumnIndex("picWidth");
				        if (picWidth > -1) collectArticle.picWidth = cursor.getInt(picWidth);

				        int picHeight = cursor.getColumnIndex("picHeight");
				        if (picHeight > -1) collectArticle.picHeight = cursor.getInt(picHeight);
				        
				        int isDownloaded = cursor.getColumnIndex("isDownloaded");
				        // Only the integer 1 reads as true; 0, null and any other value read as
				        // false.
				        if (isDownloaded > -1) collectArticle.isDownloaded = cursor.getInt(isDownloaded) == 1;

				        int isLike = cursor.getColumnIndex("isLike");
				        if (isLike > -1) collectArticle.isLike = cursor.getInt(isLike) == 1;
				        
				        int isRead = cursor.getColumnIndex("isRead");
				        if (isRead > -1) collectArticle.isRead = cursor.getInt(isRead) == 1;
				        
				        int pdfBookId = cursor.getColumnIndex("pdfBookId");
				        if (pdfBookId > -1) collectArticle.pdfBookId = cursor.getString(pdfBookId);
				        

				        int downloadState= cursor.getColumnIndex("downloadState");
				        if (downloadState > -1) collectArticle.downloadState = cursor.getInt(downloadState);

				        int downloadProgress= cursor.getColumnIndex("downloadProgress");
				        // Progress is read as a float although the update methods store whole
				        // numbers.
				        if (downloadProgress > -1) collectArticle.downloadProgress = cursor.getFloat(downloadProgress);
				        
				        int categoryId= cursor.getColumnIndex("categoryId");
				        if (categoryId > -1) collectArticle.categoryId = cursor.getString(categoryId);
						
						list.add(collectArticle);
						
					} catch (Exception e) {
						e.printStackTrace();
					}
				} while(cursor.moveToNext());
			
			}
			
			cursor.close();
		}
		
		return list;
	}
	
	/**
	 * Same mapping rules as executeCollectArticles: absent columns are skipped, a failing row is
	 * dropped, and the cursor is always closed.
	 */
	private List<RecommendArticle> executeVIPArticles(Cursor cursor) {
		
		List<RecommendArticle> list = new ArrayList<RecommendArticle>();
		
		if (cursor != null) {
			
			if (cursor.moveToFirst()) {
				
				do {
					try {
						RecommendArticle article = new RecommendArticle();
						
						 int userId = cursor.getColumnIndex("userId");
				        if (userId > -1) article.userId = cursor.getString(userId);
				        
				       
				        int recommendId= cursor.getColumnIndex("recommendId");
				        if (recommendId > -1) article.recommendId = cursor.getString(recommendId);

				        int bookId= cursor.getColumnIndex("bookId");
				        if (bookId > -1) article.bookId = cursor.getString(bookId);
				        
				        int chapter= cursor.getColumnIndex("chapter");
				        // Here chapter is read as a string, while executeCollectArticles reads the
				        // same column name as an int.
				        if (chapter > -1) article.chapter = cursor.getString(chapter);

				        int name= cursor.getColumnIndex("name");
				        if (name > -1) article.name = cursor.getString(name);

				        int title= cursor.getColumnIndex("title");
				        if (title > -1) article.title = cursor.getString(title);

				        int picURL= cursor.getColumnIndex("picURL");
				        if (picURL > -1) article.picURL = cursor.getString(picURL);

				        int picWidth= cursor.getColumnIndex("picWidth");
				        if (picWidth > -1) article.picWidth = cursor.getInt(picWidth);

				        int picHeight= cursor.getColumnIndex("picHeight");
				        if (picHeight > -1) article.picHeight = cursor.getInt(picHeight);
				        

				        int likeCount= cursor.getColumnIndex("likeCount");
				        if (likeCount > -1) article.likeCount = cursor.getInt(likeCount);

				        int readCount= cursor.getColumnIndex("readCount");
				        if (readCount > -1) article.readCount = cursor.getInt(readCount);

				        int collectCount= cursor.getColumnIndex("collectCount");
				        if (collectCount > -1) article.collectCount = cursor.getInt(collectCount);
				        
				        int isLike = cursor.getColumnIndex("isLike");
				        if (isLike > -1) article.isLike = cursor.getInt(isLike) == 1;
				        
				        int isRead = cursor.getColumnIndex("isRead");
				        if (isRead > -1) article.isRead = cursor.getInt(isRead) == 1;
				        
				        int isCollected = cursor.getColumnIndex("isCollected");
				        if (isCollected > -1) article.isCollected = cursor.getInt(isCollected) == 1;
				        
				        int summary= cursor.getColumnIndex("summary");
				        if (summary > -1) article.summary = cursor.getString(summary);
				        
				        int priority= cursor.getColumnIndex("priority");
				        if (priority > -1) article.priority = cursor.getString(priority);
				        
				        int pdfBookId = cursor.getColumnIndex("pdfBookId");
				        if (pdfBookId > -1) article.pdfBookId = cursor.getString(pdfBookId);
				        
				        int categoryId = cursor.getColumnIndex("categoryId");
				        if (categoryId > -1) article.categoryId = cursor.getString(categoryId);
				        
				        int downloadState = cursor.getColumnIndex("downloadState");
				        if (downloadState > -1) article.downloadState = cursor.getInt(downloadState);
				        
				        int downloadProgress = cursor.getColumnIndex("downloadProgress");
				        if (downloadProgress > -1) article.downloadProgress = cursor.getFloat(downloadProgress);
						
						list.add(article);
						
					} catch (Exception e) {
						e.printStackTrace();
					}
				} while(cursor.moveToNext());
			
			}
			
			cursor.close();
		}
		
		return list;
	}
	
	/**
	 * Same mapping rules as the other row readers; an empty or null cursor yields an empty list,
	 * never null.
	 */
	private List<WebArticle> executeWebArticles(Cursor cursor) {
		
		List<WebArticle> list = new ArrayList<WebArticle>();
		
		if (cursor != null) {
			
			if (cursor.moveToFirst()) {
				
				do {
					try {
						WebArticle article = new WebArticle();
						
						 int userId = cursor.getColumnIndex("userId");
					     if (userId > -1) article.userId = cursor.getString(userId);
	
				        int articleId = cursor.getColumnIndex("articleId");
				        if (articleId > -1) article.articleId = cursor.getString(articleId);
	
				        int title = cursor.getColumnIndex("title");
				        if (title > -1) article.title = cursor.getString(title);
	
				        int subTitle= cursor.getColumnIndex("subTitle");
				        if (subTitle > -1) article.subTitle = cursor.getString(subTitle);
	
				        int pic = cursor.getColumnIndex("pic");
				        if (pic > -1) article.pic = cursor.getString(pic);
				        
				        int picWidth = cursor.getColumnIndex("picWidth");
				        if (picWidth > -1) article.picWidth = cursor.getInt(picWidth);
				        
				        int picHeight = cursor.getColumnIndex("picHeight");
				        if (picHeight > -1) article.picHeight = cursor.getInt(picHeight);
	
				        int likeCount= cursor.getColumnIndex("likeCount");
				        if (likeCount > -1) article.likeCount = cursor.getInt(likeCount);
	
				        int readCount= cursor.getColumnIndex("readCount");
				        if (readCount > -1) article.readCount = cursor.getInt(readCount);
	
				        int collectCount= cursor.getColumnIndex("collectCount");
				        if (collectCount > -1) article.collectCount = cursor.getInt(collectCount);

				        int isLike = cursor.getColumnIndex("isLike");
				        if (isLike > -1) article.isLike = cursor.getInt(isLike) == 1;
				        
				        int isRead = cursor.getColumnIndex("isRead");
				        if (isRead > -1) article.isRead = cursor.getInt(isRead) == 1;
				        
				        int isCollected = cursor.getColumnIndex("isCollected");
				        if (isCollected > -1) article.isCollected = cursor.getInt(isCollected) == 1;
				        
				        int sourceName = cursor.getColumnIndex("sourceName");
				        if (sourceName > -1) article.sourceName = cursor.getString(sourceName);
	
				        int link = cursor.getColumnIndex("link");
				        if (link > -1) article.link = cursor.getString(link);
	
				        int lastModiftedTime = cursor.getColumnIndex("lastModiftedTime");
				        if (lastModiftedTime > -1) article.lastModiftedTime = cursor.getString(lastModiftedTime);
				        
				        int priority= cursor.getColumnIndex("priority");
				        if (priority > -1) article.priority = cursor.getString(priority);
				        
				        int categoryId = cursor.getColumnIndex("categoryId");
				        if (categoryId > -1) article.categoryId = cursor.getString(categoryId);
				        
				        int downloadState = cursor.getColumnIndex("downloadState");
				        if (downloadState > -1) article.downloadState = cursor.getInt(downloadState);
				        
				        int downloadProgress = cursor.getColumnIndex("downloadProgress");
				        if (downloadProgress > -1) article.downloadProgress = cursor.getFloat(downloadProgress);
						
						list.add(article);
						
					} catch (Exception e) {
						e.printStackTrace();
					}
				} while(cursor.moveToNext());
			
			}
			
			cursor.close();
		}
		
		return list;
	}
	
	
	
	
	
	
	/**
	 * Offsets are compared as bound strings, so callers must format them the same way they were
	 * stored; the returned cursor must be closed by the caller.
	 */
	public Cursor getArticleDrawLineByObj(String userId, String articleId, int type,
			String startOffset,String endOffset) {
		
		ContentResolver rs = cxt.getContentResolver();

		String columns[] = null;
		String where = "userId = ? " + " AND articleId = ? " +" AND type = ? "+ "AND startOffset = ? " + "AND endOffset = ?";
		String[] whereVal = { userId, articleId, type+"",startOffset,endOffset};
		String orderBy = null;
		
		return rs.query(BookDBProvider.URI_BookDrawLine, columns, where, whereVal, orderBy);
	}
	
	/**
	 * Returns every draw line for the article, unordered; the caller closes the cursor.
	 */
	public Cursor getBookDrawLineByArticleId(String userId,String articleId,int type) {
		ContentResolver rs = cxt.getContentResolver();
		
		String columns[] = null;
		String where = "userId = ? " + " AND articleId = ? " +" AND type = ? ";
		String[] whereVal = { userId, articleId,type+""};
		String orderBy = null;
		return rs.query(BookDBProvider.URI_BookDrawLine, columns, where, whereVal, orderBy);
	}
	
	public int insertOrUpdateArticleDrawLine(String userId, String articleId, int type,  BookDrawLine bookDrawLine) {
		
		// The caller's articleId and type overwrite those fields on bookDrawLine, so the saved row
		// always carries the same keys used for the lookup.
		bookDrawLine.articleId=articleId;
		bookDrawLine.type=type;
		
		// The lookup matches on userId, articleId, type and both offsets, so a line with the same
		// range is treated as the same record; on a match its stored note and row id are copied
		// onto bookDrawLine before deciding whether to update or insert.
		Cursor cursor = getInst().getArticleDrawLineByObj(userId, articleId, type,
				String.valueOf(bookDrawLine.getStartOffset()),String.valueOf(bookDrawLine.getEndOffset()));
		if(cursor!=null){
			if(cursor.getCount()>0){
				cursor.moveToFirst();
				try {
					// getColumnIndexOrThrow throws IllegalArgumentException when a column is
					// absent; that case is caught and printed, leaving note and id as they were,
					// which can send an existing range down the insert path.
					bookDrawLine.setNote(cursor.getString(cursor.getColumnIndexOrThrow("note")));
					bookDrawLine.set_id(cursor.getLong(cursor.getColumnIndexOrThrow(BookDrawLineTable._id)));
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				}
			}
			cursor.close();
			
		}
		
		
		// A positive id, taken from the lookup above or already on the object, selects the update
		// path; otherwise the line is inserted. Only new rows get lastModifiedTime, stamped in
		// whole seconds since the epoch, so 1700000000123 ms is stored as "1700000000".
		if(bookDrawLine.get_id()>0){
			return updateDrawLineNoteByObj(bookDrawLine);
		}else{
			bookDrawLine.lastModifiedTime=String.valueOf(System.currentTimeMillis()/1000);
			return insertBookDrawLine(bookDrawLine);
		}
	}
	
	/**
	 * Matches by row id alone and changes only the note; returns 0 when the id is not found.
	 */
	public int updateArticleDrawLineNote(String id, String note) {
		ContentResolver rs = cxt.getContentResolver();

		String where = BookDrawLineTable._id + " = ? ";
		String[] whereVal = {id};
		ContentValues values = new ContentValues();
		values.put("note", note);
		int num = rs.update(BookDBProvider.URI_BookDrawLine, values, where, whereVal);
		return num;
	}
}
