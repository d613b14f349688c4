package com.cyvoria.eReader.manager.db;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.db.provider.BookDBProvider;
import com.cyvoria.eReader.db.provider.BookMutliCmdProvider;
import com.cyvoria.eReader.db.provider.CloudUpdateProvider;
import com.cyvoria.eReader.db.provider.StreamingDownloadProvider;
import com.cyvoria.eReader.server.data.ServerPisReading;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Helpers that read and write book, article, push, reading report and ticket rows
 * through the content resolver.
 */
public class BookDBManager {
	
	private static Context cxt;
	public static final String TAG;


	
	public int updatePushItemIsRead(String userId, String pushId, boolean isRead) {
		String[] selectionArgs = {pushId, userId};
		ContentValues cv = new ContentValues();
		// Stored as 1 or 0 since the column holds an integer flag.
		cv.put("isread", isRead==true?1:0);
		
		int updateSucceededCount = cxt.getContentResolver().update(BookDBProvider.URI_PushItem, cv, "pushId = ? AND userId = ?", selectionArgs);
		
		return updateSucceededCount;
	}
	
	public Cursor getPushItemNotReceive(String prevUserId) {
		String[] projection = {"_id"};
		String[] selectionArgs = {prevUserId};
		// Only rows not yet received are returned, and only their _id; the caller must close the
		// cursor, which may be null.
		Cursor cursor = cxt.getContentResolver().query(BookDBProvider.URI_PushItem, projection, "userId = ? AND isreceived = 0 ", selectionArgs, null);
		return cursor;
	}
	
	public int updatePushItemUserId(String prevUserId, String newUserId) {
		String[] selectionArgs = {prevUserId};
		ContentValues cv = new ContentValues();
		cv.put("userId", newUserId);
		
		int updateSucceededCount = cxt.getContentResolver().update(BookDBProvider.URI_PushItem, cv, "userId = ?", selectionArgs);
		
		return updateSucceededCount;
	}
	
	public int updateRecommendBookClickTime(String bookId, String userId, String clickTime) {
		String[] selectionArgs = {bookId, userId};
		ContentValues cv = new ContentValues();
		cv.put("clickTime", clickTime);
		
		int updateSucceededCount = cxt.getContentResolver().update(BookDBProvider.URI_RecommendBook, cv, "bookId = ? AND userId = ?", selectionArgs);
		
		return updateSucceededCount;

	}
	
	public int updateRecommendArticleClickTime(String bookId, String chapterId, String userId, String clickTime) {
		String[] selectionArgs = {bookId, chapterId, userId};
		ContentValues cv = new ContentValues();
		cv.put("clickTime", clickTime);
		
		int updateSucceededCount = cxt.getContentResolver().update(BookDBProvider.URI_RecommendArticle, cv, "bookId = ? AND chapterId = ? AND userId = ? ", selectionArgs);
		
		return updateSucceededCount;
	}
	
	public Cursor getBookLimitationCanReadListByChapter(String userId) {
		String[] selectionArgs = {userId};
		// Selection is null because the provider's URI carries the query and takes the user id
		// only as its argument.
		Cursor cursor = cxt.getContentResolver().query(BookMutliCmdProvider.URI_GetBookLimitCanReadListByChapter, null, null, selectionArgs, null);
		return cursor;
	}
	
	public Cursor getBookLimitationCanReadListByPage(String userId) {
		String[] selectionArgs = {userId};
		Cursor cursor = cxt.getContentResolver().query(BookMutliCmdProvider.URI_GetBookLimitCanReadListByPage, null, null, selectionArgs, null);
		return cursor;
	}
	
	public Cursor getBookMaskListNotReadListByChapter(String userId) {
		String[] selectionArgs = {userId};
		Cursor cursor = cxt.getContentResolver().query(BookMutliCmdProvider.URI_GetBookMaskNotReadListByChapter, null, null, selectionArgs, null);
		return cursor;
	}
	

	public int setReaderScaleRatioLock(String userId, String bookId, float scaleRatio, float offsetX, float offsetY) {
		
		int cnt = -1;
		String selectionArgs[] = {userId, bookId};
		ContentValues cv = new ContentValues();
		// Scale, offsets and the lock flag are written together so a locked row always carries the
		// ratio it was locked at; the floats are stored as their string forms.
		cv.put("scaleRatioLock", true);
		cv.put("scaleRatio", "" + scaleRatio);
		cv.put("offsetX", "" + offsetX);
		cv.put("offsetY", "" + offsetY);
		cnt = cxt.getContentResolver().update(BookMutliCmdProvider.URI_UpdateReaderScaleRatio, cv, "userId = ? AND bookId = ?", selectionArgs);
		
		return cnt;
	}
	

	
	public int closeReaderScaleRatioLock(String userId, String bookId) {
		
		int cnt = -1;
		String selectionArgs[] = {userId, bookId};
		ContentValues cv = new ContentValues();
		// Only the flag is cleared; the last ratio and offsets stay in the row.
		cv.put("scaleRatioLock", false);
		cnt = cxt.getContentResolver().update(BookMutliCmdProvider.URI_UpdateReaderScaleRatio, cv, "userId = ? AND bookId = ?", selectionArgs);
		
		return cnt;
	}
	
	public int updateCloudOrderDetialOrderTime(String userId, String packageId) {
		String[] selectionArgs = {userId, packageId};
		ContentValues cv = new ContentValues();
		// "-1" is written as the order time for every matching package row of this user.
		cv.put("orderTime", "-1");
		
		int updateSucceededCount = cxt.getContentResolver().update(BookDBProvider.URI_CloudOrderDetail, cv, "userId = ? AND packageId = ? ", selectionArgs);		
		return updateSucceededCount;
	}
	
	public int updateCloudOrderDetialOrderTimeByUserId(String userId) {
		String[] selectionArgs = {userId};
		ContentValues cv = new ContentValues();
		cv.put("orderTime", "-1");
		
		int updateSucceededCount = cxt.getContentResolver().update(BookDBProvider.URI_CloudOrderDetail, cv, "userId = ? ", selectionArgs);		
		return updateSucceededCount;
	}
	
	public List<String> getAllBookIdsByUserIdPackageIdCategoryId(String userId, String packageId, String category_id) {
		List<String> bookIds = new ArrayList<String>();
		boolean isFiction = BookShelfLogic.isFictionPkg(packageId); 
		// Arguments are positional for the provider's multi-command query: user, category,
		// package, then the category again for fiction packages or "-1" otherwise, so the order
		// must not change.
		String[] selectionArgs = {userId, category_id, packageId, (isFiction==true?category_id:"-1")}; 
		Cursor cursor = cxt.getContentResolver().query(BookMutliCmdProvider.URI_GetCloudExContentAll, null, null, selectionArgs, null);
		if(cursor!=null) {
			if(cursor.moveToFirst()) {
				do {
					try {
						// A missing bookId column skips the row instead of aborting, so the list
						// may be shorter than the cursor.
						String bookId = cursor.getString(cursor.getColumnIndexOrThrow("bookId"));
						bookIds.add(bookId);
					} catch(IllegalArgumentException e) {
						e.printStackTrace();
					}				
				}while(cursor.moveToNext());  
			}
			  
			cursor.close();  
		}
		// drop duplicate ids while keeping their order
		if(bookIds.size()>0) {
			// A LinkedHashSet keeps the first occurrence of each id in cursor order; a plain
			// HashSet would lose that order, e.g. [b2, b1, b2] becomes [b2, b1].
			LinkedHashSet <String> dataSet = new LinkedHashSet <String>(bookIds);
			bookIds.clear();
			bookIds.addAll(dataSet);
		}
		return bookIds;

	}
	
	public void updateCloudOrderDetialOrderTimeMultiBooks(String userId, String packageId, List<String> bookIds) {
		ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
		for(String bookId:bookIds) {
			String[] selectionArgs = {userId, packageId, bookId};
			ContentValues cv = new ContentValues();
			cv.put("orderTime", "-1");
			// One update per book id, each marking that book's order row with orderTime "-1"; an
			// empty list yields an empty batch.
			operationList.add(ContentProviderOperation.newUpdate(BookDBProvider.URI_CloudOrderDetail)
					   .withValues(cv)
					   .withSelection("userId = ? AND packageId = ? AND bookId = ? ", selectionArgs)
					   .build());
		}
        ContentProviderResult[] results = null;
        try {
            // The batch is sent to this authority, not derived from
            // BookDBProvider.URI_CloudOrderDetail; both must name the same provider or the
            // operations will not reach the table they were built for. Any failure, including a
            // remote or operation error, is rethrown unchecked, so callers get no partial result.
            results = cxt.getContentResolver().applyBatch("com.weldevan.eReader.db.provider.BookDBProvider", operationList);
        } catch (Exception e) {
        	throw new RuntimeException(e);
        }
        if(results!=null && results.length>0) {
        	Log.d("###", "updateCloudOrderDetialOrderTimeMultiBooks ----->");
        	for(ContentProviderResult pri:results) {
        		Log.d("###", "result count = " + pri.count + " " + pri.toString());
        	}
        }
	}

	
	public int updateUserAllPkgUnRent(String userId) {
		String[] selectionArgs = {userId};
		ContentValues cv = new ContentValues();
		// Every package of the user becomes free and unavailable in one update.
		cv.put("type", "free");
		cv.put("available", "0");
		
		int updateSucceededCount = cxt.getContentResolver().update(BookDBProvider.URI_UserPKG, cv, "userId = ? ", selectionArgs);
		
		return updateSucceededCount;
	}
	
	public int updateRecommendBookAvailable(String userId, String available) {
		String[] selectionArgs = {userId};
		ContentValues cv = new ContentValues();
		cv.put("available", available);
		
		int updateSucceededCount = cxt.getContentResolver().update(BookDBProvider.URI_RecommendBook, cv, "userId = ? ", selectionArgs);
		
		return updateSucceededCount;		
	}
	
	public int insertPisReadingFavorites(ArrayList<ServerPisReading.Favorite> favorites, String userId) {
		// size() is never negative, so only null returns -1; an empty list goes on to a bulk
		// insert of a zero-length array.
		if(favorites==null || favorites.size()<0) {
			return -1;
		}else {
			Log.e(TAG, "insertPisReadingFavorites favorites size " + favorites.size());
			int i = 0;
			ContentValues[] cv_array = new ContentValues[favorites.size()];
			for(ServerPisReading.Favorite entry:favorites) {
				ContentValues cv = new ContentValues();
				cv.put("userId", userId);
				cv.put("bookId", entry.id);
				cv.put("readTime", Long.valueOf(entry.time));			
				cv.put("reportType", Integer.valueOf(entry.type));
				cv_array[i] = cv;
				i++;
			}
			int cv_size = cv_array==null?-1:cv_array.length;
			Log.e(TAG, "insertPisReadingFavorites cv size " + cv_size);
			// The URI is a delete-and-insert target, so the rows sent here stand in for the ones
			// stored before rather than adding to them.
			int result = cxt.getContentResolver().bulkInsert(CloudUpdateProvider.URI_DeleteAndInsert_ReadReportFavoriteBook, cv_array);
			return result;			
		}				
    }
	
	
	public int updatePisReadingFavoritesUserId(String oldUserId, String newUserId) {
		String selectionArgs[] = {oldUserId};
		ContentValues cv = new ContentValues();
		cv.put("userId", newUserId);
		
		int update_cnt = cxt.getContentResolver().update(BookDBProvider.URI_ReadReportFavoriteBook, cv, "userId = ?", selectionArgs);

		return update_cnt;
	}
	
	public int insertPisReadingCategories(ArrayList<ServerPisReading.Category> categories, String userId) {
		// Only null returns -1 here; an empty list still reaches the delete-and-insert bulk call.
		if(categories==null || categories.size()<0) {
			return -1;
		}else {
			Log.e(TAG, "insertPisReadingCategories categories size " + categories.size());
			int i = 0;
			ContentValues[] cv_array = new ContentValues[categories.size()];
			for(ServerPisReading.Category entry:categories) {
				ContentValues cv = new ContentValues();
				cv.put("userId", userId);
				cv.put("categoryId", entry.id);
				cv.put("readTime", Long.valueOf(entry.time));			
				cv.put("reportType", Integer.valueOf(entry.type));
				cv_array[i] = cv;
				i++;
			}
			int cv_size = cv_array==null?-1:cv_array.length;
			Log.e(TAG, "insertPisReadingCategories cv size " + cv_size);
			int result = cxt.getContentResolver().bulkInsert(CloudUpdateProvider.URI_DeleteAndInsert_ReadReportFavoriteCategory, cv_array);
			return result;			
		}				
    }
	
	public int updatePisReadingCategoriesUserId(String oldUserId, String newUserId) {
		String selectionArgs[] = {oldUserId};
		ContentValues cv = new ContentValues();
		cv.put("userId", newUserId);
		
		int update_cnt = cxt.getContentResolver().update(BookDBProvider.URI_ReadReportFavoriteCategory, cv, "userId = ?", selectionArgs);

		return update_cnt;
	}
	
	public int insertPisReadingStats(ArrayList<ServerPisReading.Stats> stats_arraylist, String userId) {			
		// Only null returns -1; an empty list still reaches the delete-and-insert bulk call.
		if(stats_arraylist==null || stats_arraylist.size()<0) {
			return -1;
		}else {
			int i = 0;
			ContentValues[] cv_array = new ContentValues[stats_arraylist.size()];
			for(ServerPisReading.Stats entry:stats_arraylist) {
				ContentValues cv = new ContentValues();
				cv.put("userId", userId);
				cv.put("bookNum", Integer.valueOf(entry.books));
				cv.put("chapterNum", Integer.valueOf(entry.chaps));
				cv.put("readTime", Long.valueOf(entry.time));
				cv.put("averageTime", Long.valueOf(entry.avg));
				cv.put("reportType", Integer.valueOf(entry.type));
				cv_array[i] = cv;
				i++;
			}
			int cv_size = cv_array==null?-1:cv_array.length;
			Log.e("insertPisReadingStats", "cv size " + cv_size);
			int result = cxt.getContentResolver().bulkInsert(CloudUpdateProvider.URI_DeleteAndInsert_ReadReportSummary, cv_array);
			return result;			
		}				
    }
	
	public int updateReadReportSummaryUserId(String oldUserId, String newUserId) {
		String selectionArgs[] = {oldUserId};
		ContentValues cv = new ContentValues();
		cv.put("userId", newUserId);
		
		int update_cnt = cxt.getContentResolver().update(BookDBProvider.URI_ReadReportSummary, cv, "userId = ?", selectionArgs);

		return update_cnt;
	}
	
	public int getPageInChapterByBookId(String bookId, int totalPage) {
		// -1 is returned when no row or column is found.
		int pageInChapter = -1;
		String[] selectionArgs = {bookId, totalPage + ""};
		Cursor cursor = cxt.getContentResolver().query(StreamingDownloadProvider.URI_GetPageInChapterByBookId, null, null, selectionArgs, null);
		if(cursor!=null) {
			if(cursor.moveToFirst()) {
				try {
					pageInChapter = cursor.getInt(cursor.getColumnIndexOrThrow("pageInChapter"));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			cursor.close();
		}
		return pageInChapter;
	}
	
	public String[] ticketExp(String userId) {
		String plan_id = null;
		String plan_name = null;
		String selectionArgs[] = {userId};
		Cursor cur = cxt.getContentResolver().query(BookDBProvider.URI_Tickets, null, "userId = ?", selectionArgs, null);
		if(cur!=null) {
			if(cur.moveToFirst()) {
				try {
					plan_id = cur.getString(cur.getColumnIndexOrThrow("planId"));
					plan_name = cur.getString(cur.getColumnIndexOrThrow("planName"));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			cur.close();
		}
		// Either element may be null when the user has no ticket row; only the first row is read.
		String[] result = {plan_id, plan_name};
		return result;
	}

	public int updateTicketsUserId(String oldUserId, String newUserId) {
		String selectionArgs[] = {oldUserId};
		ContentValues cv = new ContentValues();
		cv.put("userId", newUserId);
		
		int update_cnt = cxt.getContentResolver().update(BookDBProvider.URI_Tickets, cv, "userId = ?", selectionArgs);

		return update_cnt;
	}
	
	public int deleteTicketsByUser(String userId) {
		String[] selectionArgs = {userId};
		
		int delete_cnt = cxt.getContentResolver().delete(BookDBProvider.URI_Tickets, "userId = ? ", selectionArgs);
		return delete_cnt;
	}
	
	public int deleteAllVIPArticleByUser(String userId) {
		String[] selectionArgs = {userId};
		int delete_cnt = cxt.getContentResolver().delete(BookDBProvider.URI_RecommendArticle, "userId = ? ", selectionArgs);
		return delete_cnt;		
	}
	
	public int deleteBannerArticlePackageByBannerId(String userId, String bannerId) {
		String[] selectionArgs = {userId, bannerId};
		int delete_cnt = cxt.getContentResolver().delete(BookDBProvider.URI_RecommendArticle, "userId = ? AND banner_id = ? ", selectionArgs);
		return delete_cnt;
	}
	
	public String getSelectionLastestId(String userId) {
		// "0" is returned when the user has no rows or the query yields no cursor.
		String recommendId = "0";
		String selectionArgs[] = {userId};
		// recommendId is cast so ordering is numeric, e.g. "10" sorts above "9"; the first row is
		// then the largest id.
		String sortOrder = " CAST(recommendId AS INTEGER) DESC ";
		Cursor cur = cxt.getContentResolver().query(BookDBProvider.URI_RecommendArticle, null, "userId = ?", selectionArgs, sortOrder);
		if(cur!=null) {
			if(cur.moveToFirst()) {
				try {
					recommendId = cur.getString(cur.getColumnIndexOrThrow("recommendId"));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			cur.close();
		}
		return recommendId;
	}
	

	
	public int updateRecommendArticleUserId(String oldUserId, String newUserId) {
		String selectionArgs[] = {oldUserId};
		ContentValues cv = new ContentValues();
		cv.put("userId", newUserId);
		
		int update_cnt = cxt.getContentResolver().update(BookDBProvider.URI_RecommendArticle, cv, "userId = ?", selectionArgs);

		return update_cnt;
	}
	
	
	
	public int deleteAllWebArticlesByUser(String userId) {
		String[] selectionArgs = {userId};
		int delete_cnt = cxt.getContentResolver().delete(BookDBProvider.URI_WebArticles, "userId = ? ", selectionArgs);
		return delete_cnt;		
	}
	

	
	public int updateWebArticlesUserId(String oldUserId, String newUserId) {
		String selectionArgs[] = {oldUserId};
		ContentValues cv = new ContentValues();
		cv.put("userId", newUserId);
		
		int update_cnt = cxt.getContentResolver().update(BookDBProvider.URI_WebArticles, cv, "userId = ?", selectionArgs);

		return update_cnt;
	}
	
	public int removeWebArticleCollectState(String userId, String article_id) {

		int cnt = -1;
		String selectionArgs[] = {userId, article_id};
		ContentValues cv = new ContentValues();
		cv.put("isCollected", 0);
		cnt = cxt.getContentResolver().update(BookDBProvider.URI_WebArticles, cv, "userId = ? AND articleId = ? ", selectionArgs);
		
		return cnt;		
	}
	
	public int removeVIPArticleCollectState(String userId, String recommend_id) {

		int cnt = -1;
		String selectionArgs[] = {userId, recommend_id};
		ContentValues cv = new ContentValues();
		cv.put("isCollected", 0);
		cnt = cxt.getContentResolver().update(BookDBProvider.URI_RecommendArticle, cv, "userId = ? AND recommendId = ? ", selectionArgs);
		
		return cnt;		
	}
	

	public int updateWebArticleCollectState(String userId, String article_id) {

		int cnt = -1;
		String selectionArgs[] = {userId, article_id};
		ContentValues cv = new ContentValues();
		cv.put("isCollected", 1);
		cnt = cxt.getContentResolver().update(BookDBProvider.URI_WebArticles, cv, "userId = ? AND articleId = ? ", selectionArgs);
		
		return cnt;		
	}
	
	public int updateVIPArticleCollectState(String userId, String recommend_id) {

		int cnt = -1;
		String selectionArgs[] = {userId, recommend_id};
		ContentValues cv = new ContentValues();
		cv.put("isCollected", 1);
		cnt = cxt.getContentResolver().update(BookDBProvider.URI_RecommendArticle, cv, "userId = ? AND recommendId = ? ", selectionArgs);
		
		return cnt;		
	}

	
	public int removeWebArticleLikeState(String userId, String article_id) {

		int cnt = -1;
		String selectionArgs[] = {userId, article_id};
		ContentValues cv = new ContentValues();
		cv.put("isLike", 0);
		
		cnt = cxt.getContentResolver().update(BookDBProvider.URI_WebArticles, cv, "userId = ? AND articleId = ? ", selectionArgs);
		
		return cnt;		
	}
	
	public int removeVIPArticleLikeState(String userId, String recommend_id) {

		int cnt = -1;
		String selectionArgs[] = {userId, recommend_id};
		ContentValues cv = new ContentValues();
		cv.put("isLike", 0);
		
		cnt = cxt.getContentResolver().update(BookDBProvider.URI_RecommendArticle, cv, "userId = ? AND recommendId = ? ", selectionArgs);
		
		return cnt;		
	}
	

	public int updateWebArticleLikeState(String userId, String article_id) {

		int cnt = -1;
		String selectionArgs[] = {userId, article_id};
		ContentValues cv = new ContentValues();
		cv.put("isLike", 1);
		
		cnt = cxt.getContentResolver().update(BookDBProvider.URI_WebArticles, cv, "userId = ? AND articleId = ? ", selectionArgs);
		
		return cnt;		
	}

	public int updateVIPArticleLikeState(String userId, String recommend_id) {

		int cnt = -1;
		String selectionArgs[] = {userId, recommend_id};
		ContentValues cv = new ContentValues();
		cv.put("isLike", 1);
		
		cnt = cxt.getContentResolver().update(BookDBProvider.URI_RecommendArticle, cv, "userId = ? AND recommendId = ? ", selectionArgs);
		
		return cnt;		
	}
	
	public int updateVIPArticleLikeStateAutoPlus(String userId, String recommend_id) {

		int likeCountAuto = 0;
		Cursor cursor = null;
		String[] projection = {"likeCount"};
	    String selectionArgs[] = {userId, recommend_id};
		// The like count is read and then written in two separate resolver calls, so the increment
		// is not atomic; the step relies on callers not running it concurrently for the same
		// article.
		cursor = cxt.getContentResolver().query(BookDBProvider.URI_RecommendArticle, projection, "userId = ? AND recommendId = ? ", selectionArgs, null);
		if(cursor!=null) {
			if(cursor.moveToFirst()) {
				try {
					// If no row matches, the count stays 0 and the update below writes 1 to
					// nothing, returning 0.
					likeCountAuto =  cursor.getInt(cursor.getColumnIndexOrThrow("likeCount"));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			cursor.close();
		}
		
		int cnt = -1;
		ContentValues cv = new ContentValues();
		cv.put("isLike", 1);
		// Stored value is the read count plus one, e.g. 4 becomes 5; isLike is set in the same
		// update.
		cv.put("likeCount", likeCountAuto + 1);
		cnt = cxt.getContentResolver().update(BookDBProvider.URI_RecommendArticle, cv, "userId = ? AND recommendId = ? ", selectionArgs);
		return cnt;		
	}
	
	public int updateWebArticleLikeStateAutoPlus(String userId, String article_id) {

		int likeCountAuto = 0;
		Cursor cursor = null;
		String[] projection = {"likeCount"};
	    String selectionArgs[] = {userId, article_id};
	    cursor = cxt.getContentResolver().query(BookDBProvider.URI_WebArticles, projection, "userId = ? AND articleId = ? ", selectionArgs, null);
		if(cursor!=null) {
			if(cursor.moveToFirst()) {
				try {
					likeCountAuto =  cursor.getInt(cursor.getColumnIndexOrThrow("likeCount"));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			cursor.close();
		}
		
		int cnt = -1;
		ContentValues cv = new ContentValues();
		cv.put("isLike", 1);
		cv.put("likeCount", likeCountAuto + 1);
		cnt = cxt.getContentResolver().update(BookDBProvider.URI_WebArticles, cv, "userId = ? AND articleId = ? ", selectionArgs);
		return cnt;	
		
	}
	
	public int updateWebArticleCollectStateAutoPlus(String userId, String article_id) {

		int collectCountAuto = 0;
		Cursor cursor = null;
		String[] projection = {"collectCount"};
	    String selectionArgs[] = {userId, article_id};
	    cursor = cxt.getContentResolver().query(BookDBProvider.URI_WebArticles, projection, "userId = ? AND articleId = ? ", selectionArgs, null);
		if(cursor!=null) {
			if(cursor.moveToFirst()) {
				try {
					collectCountAuto =  cursor.getInt(cursor.getColumnIndexOrThrow("collectCount"));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			cursor.close();
		}
		
		int cnt = -1;
		ContentValues cv = new ContentValues();
		cv.put("isCollected", 1);
		// Stored value is the read collect count plus one, e.g. 2 becomes 3.
		cv.put("collectCount", collectCountAuto + 1);
		cnt = cxt.getContentResolver().update(BookDBProvider.URI_WebArticles, cv, "userId = ? AND articleId = ? ", selectionArgs);
		return cnt;	
		
	}
	
	public int updateVIPArticleCollectStateAutoPlus(String userId, String recommend_id) {

		int collectCountAuto = 0;
		Cursor cursor = null;
		String[] projection = {"collectCount"};
	    String selectionArgs[] = {userId, recommend_id};
		cursor = cxt.getContentResolver().query(BookDBProvider.URI_RecommendArticle, projection, "userId = ? AND recommendId = ? ", selectionArgs, null);
		if(cursor!=null) {
			if(cursor.moveToFirst()) {
				try {
					collectCountAuto =  cursor.getInt(cursor.getColumnIndexOrThrow("collectCount"));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			cursor.close();
		}
		
		int cnt = -1;
		ContentValues cv = new ContentValues();
		cv.put("isCollected", 1);
		cv.put("collectCount", collectCountAuto + 1);
		cnt = cxt.getContentResolver().update(BookDBProvider.URI_RecommendArticle, cv, "userId = ? AND recommendId = ? ", selectionArgs);
		return cnt;		
	}
	
	public int updateWebArticleLikeStateAutoMinus(String userId, String article_id) {
		
		int likeCountAuto = 0;
		Cursor cursor = null;
		String[] projection = {"likeCount"};
	    String selectionArgs[] = {userId, article_id};
		cursor = cxt.getContentResolver().query(BookDBProvider.URI_WebArticles, projection, "userId = ? AND articleId = ? ", selectionArgs, null);
		if(cursor!=null) {
			if(cursor.moveToFirst()) {
				try {
					likeCountAuto =  cursor.getInt(cursor.getColumnIndexOrThrow("likeCount"));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			cursor.close();
		}
		
		int cnt = -1;		    
		ContentValues cv = new ContentValues();
		cv.put("isLike", 0);
		// The count is only lowered when above zero, so it never goes negative; at zero only
		// isLike is cleared.
		if(likeCountAuto>0) {
			cv.put("likeCount", likeCountAuto - 1);
		}
		cnt = cxt.getContentResolver().update(BookDBProvider.URI_WebArticles, cv, "userId = ? AND articleId = ? ", selectionArgs);
		return cnt;		
	}
	
	public int updateVIPArticleLikeStateAutoMinus(String userId, String recommend_id) {

		int likeCountAuto = 0;
		Cursor cursor = null;
		String[] projection = {"likeCount"};
	    String selectionArgs[] = {userId, recommend_id};
		cursor = cxt.getContentResolver().query(BookDBProvider.URI_RecommendArticle, projection, "userId = ? AND recommendId = ? ", selectionArgs, null);
		if(cursor!=null) {
			if(cursor.moveToFirst()) {
				try {
					likeCountAuto =  cursor.getInt(cursor.getColumnIndexOrThrow("likeCount"));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			cursor.close();
		}
		
		int cnt = -1;		    
		ContentValues cv = new ContentValues();
		cv.put("isLike", 0);
		// Lowering is guarded the same way, so a count of 0 stays 0 while isLike still becomes 0.
		if(likeCountAuto>0) {
			cv.put("likeCount", likeCountAuto - 1);
		}
		cnt = cxt.getContentResolver().update(BookDBProvider.URI_RecommendArticle, cv, "userId = ? AND recommendId = ? ", selectionArgs);
		return cnt;		
	}
	
}
