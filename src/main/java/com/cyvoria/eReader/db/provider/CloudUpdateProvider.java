/*
 * Applies data synced from the server to the local SQLite tables through a content provider whose
 * only working entry points are update and bulkInsert; query, insert and delete always throw. Each
 * Uri constant is registered in the static UriMatcher under an int code. bulkInsert switches on
 * that code and runs one of three row loops, each in a transaction on the shared static mDatabase:
 * update-else-insert, clear-then-insert, or upsert-then-delete-what-the-server-dropped. update
 * runs raw UPDATE statements, mostly to move rows to a new userId. After a write, change
 * notifications go to the read URIs of the affected tables and to the command uri itself;
 * initCreate must have set mDatabase before any call, since both entry points dereference it.
 */
package com.cyvoria.eReader.db.provider;

import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.cyvoria.eReader.db.BaseDBProvider;
import com.cyvoria.eReader.db.HamiDatabase;
import com.cyvoria.eReader.db.book.BookBeanToContentValues;
import com.cyvoria.eReader.db.book.BookDB4;
import com.cyvoria.eReader.db.book.data.Log;
import com.cyvoria.eReader.db.book.table.AttentBookTable;
import com.cyvoria.eReader.db.book.table.BookDetailTable;
import com.cyvoria.eReader.db.book.table.BookDrawLineTable;
import com.cyvoria.eReader.db.book.table.BookLimitationTable;
import com.cyvoria.eReader.db.book.table.BookMarkTable;
import com.cyvoria.eReader.db.book.table.BookMaskTable;
import com.cyvoria.eReader.db.book.table.BookMemoTable;
import com.cyvoria.eReader.db.book.table.BookPaintTable;
import com.cyvoria.eReader.db.book.table.BookSearchTable;
import com.cyvoria.eReader.db.book.table.CategoriesTable;
import com.cyvoria.eReader.db.book.table.CloudBookListTable;
import com.cyvoria.eReader.db.book.table.CloudOrderDetailTable;
import com.cyvoria.eReader.db.book.table.CustomCategoriesTable;
import com.cyvoria.eReader.db.book.table.PackagesTable;
import com.cyvoria.eReader.db.book.table.PushItemTable;
import com.cyvoria.eReader.db.book.table.QuestionsTable;
import com.cyvoria.eReader.db.book.table.ReadReportFavoriteBookTable;
import com.cyvoria.eReader.db.book.table.ReadReportFavoriteCategoryTable;
import com.cyvoria.eReader.db.book.table.ReadReportSummaryTable;
import com.cyvoria.eReader.db.book.table.RecommendArticleTable;
import com.cyvoria.eReader.db.book.table.RecommendBookTable;
import com.cyvoria.eReader.db.book.table.SeriesCountTable;
import com.cyvoria.eReader.db.book.table.SubCategoryTable;
import com.cyvoria.eReader.db.book.table.SubscriptionTable;
import com.cyvoria.eReader.db.book.table.TicketsTable;
import com.cyvoria.eReader.db.book.table.UserPKGTable;
import com.cyvoria.eReader.db.book.table.WebArticlesTable;
import com.cyvoria.eReader.manager.BookLogManager;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.db.BookDBManager;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 將雲端同步的資料更新至本機資料庫
 */
public class CloudUpdateProvider extends BaseDBProvider {
	
	/**
	 * Every Uri below is built on this authority and registered with it in the matcher, so a Uri
	 * carrying any other authority matches nothing and reaches the throwing default branch.
	 */
	private final static String AUTHORITY = "com.weldevan.eReader.db.provider.CloudUpdateProvider";
	/**
	 * The prefix of each constant matches the bulkInsert strategy behind it: InsertOrUpdate goes
	 * to serverInsertOrUpdate, DeleteAndInsert to serverDeleteAndInsert, UpdateOrInsertAndDelete
	 * to serverUpdateOrInsertAndDelete, and Update_/Clear_ paths are handled only by update().
	 */
	public final static Uri URI_InsertOrUpdate_BookDetail 				= Uri.parse( "content://"+ AUTHORITY + "/Sync_BookDetail");
	public final static Uri URI_InsertOrUpdate_Categories 					= Uri.parse( "content://"+ AUTHORITY + "/Sync_Categories");
	public final static Uri URI_InsertOrUpdate_CloudBookList 			= Uri.parse( "content://"+ AUTHORITY + "/Sync_CloudBookList");
	public final static Uri URI_InsertOrUpdate_CloudOrderDetail 		= Uri.parse( "content://"+ AUTHORITY + "/Sync_CloudOrderDetail");
	public final static Uri URI_InsertOrUpdate_Package 					= Uri.parse( "content://"+ AUTHORITY + "/Sync_Package");
	public final static Uri URI_InsertOrUpdate_UserPKG 					= Uri.parse( "content://"+ AUTHORITY + "/Sync_UserPKG");
	public final static Uri URI_InsertOrUpdate_PushItem 					= Uri.parse( "content://"+ AUTHORITY + "/Sync_PushItem");
	public final static Uri URI_InsertOrUpdate_RecommendArticle 		= Uri.parse( "content://"+ AUTHORITY + "/Sync_RecommendArticle");
	public final static Uri URI_InsertOrUpdate_WebArticles 			= Uri.parse( "content://"+ AUTHORITY + "/Sync_WebArticles");
	public final static Uri URI_InsertOrUpdate_Questions 					= Uri.parse( "content://"+ AUTHORITY + "/Sync_Questions");
	public final static Uri URI_InsertOrUpdate_SubCategory 					= Uri.parse( "content://"+ AUTHORITY + "/Sync_SubCategory");
	public final static Uri URI_UpdateOrInsertAndDelete_Subscription 	= Uri.parse( "content://"+ AUTHORITY + "/Sync_Subscription");
	/**
	 * The DeleteAndInsert commands return the input array length from bulkInsert, not a count of
	 * inserted rows.
	 */
	public final static Uri URI_DeleteAndInsert_RecommendBook 			= Uri.parse( "content://"+ AUTHORITY + "/Sync_RecommendBook");
	public final static Uri URI_DeleteAndInsert_BookLimit 					= Uri.parse( "content://"+ AUTHORITY + "/Sync_BookLimit");
	public final static Uri URI_DeleteAndInsert_BookSearch 				= Uri.parse( "content://"+ AUTHORITY + "/Sync_BookSearch");
	public final static Uri URI_DeleteAndInsert_AttentBook 				= Uri.parse( "content://"+ AUTHORITY + "/Sync_AttentBook");
	public final static Uri URI_DeleteAndInsert_BookMask 					= Uri.parse( "content://"+ AUTHORITY + "/Sync_BookMask");
	public final static Uri URI_DeleteAndInsert_ReadReportFavoriteBook 			= Uri.parse( "content://"+ AUTHORITY + "/Sync_ReadReportFavoriteBook");
	public final static Uri URI_DeleteAndInsert_ReadReportFavoriteCategory 	= Uri.parse( "content://"+ AUTHORITY + "/Sync_ReadReportFavoriteCategory");
	public final static Uri URI_DeleteAndInsert_ReadReportSummary 		= Uri.parse( "content://"+ AUTHORITY + "/Sync_ReadReportSummary");
	public final static Uri URI_DeleteAndInsert_Tickets 					= Uri.parse( "content://"+ AUTHORITY + "/Sync_Tickets");
	public final static Uri URI_DeleteAndInsert_Article_Categories 	= Uri.parse( "content://"+ AUTHORITY + "/Sync_Article_Categories");
	/**
	 * These paths match only in update(); passed to bulkInsert they fall into its default branch,
	 * which throws inside the try and makes bulkInsert return -1.
	 */
	public final static Uri URI_UpdateBookCutUserId 						= Uri.parse( "content://"+ AUTHORITY + "/Update_BookCut_UserId");
	public final static Uri URI_UpdateBookPaintUserId 						= Uri.parse( "content://"+ AUTHORITY + "/Update_BookPaint_UserId");
	public final static Uri URI_UpdateBookMarkUserId 						= Uri.parse( "content://"+ AUTHORITY + "/Update_BookMark_UserId");
	public final static Uri URI_UpdateBookMemoUserId 						= Uri.parse( "content://"+ AUTHORITY + "/Update_BookMemo_UserId");
	public final static Uri URI_UpdateBookDrawLineUserId 					= Uri.parse( "content://"+ AUTHORITY + "/Update_BookDrawLine_UserId");
	public final static Uri URI_UpdateBookDownloadedUserId 				= Uri.parse( "content://"+ AUTHORITY + "/Update_BookDownloaded_UserId");
	public final static Uri URI_UpdateChpaterDownloadedUserId 				= Uri.parse( "content://"+ AUTHORITY + "/Update_ChpaterDownloaded_UserId");
	public final static Uri URI_UpdateCloudBookListUserId 					= Uri.parse( "content://"+ AUTHORITY + "/Update_CloudBookList_UserId");
	public final static Uri URI_UpdateCloudOrderDetailUserId 				= Uri.parse( "content://"+ AUTHORITY + "/Update_CloudOrderDetail_UserId");
	
	/**
	 * Of these four, BookMark, BookMemo and BookDrawline use serverUpdateOrInsertAndDelete, while
	 * BookTuya goes through serverDeleteAndInsert on the BookPaint table.
	 */
	public final static Uri URI_UpdateOrInsertAndDelete_Server_BookMark = Uri.parse( "content://"+ AUTHORITY + "/Sync_Server_BookMark");
	public final static Uri URI_UpdateOrInsertAndDelete_Server_BookMemo = Uri.parse( "content://"+ AUTHORITY + "/Sync_Server_BookMemo");
	public final static Uri URI_UpdateOrInsertAndDelete_Server_BookDrawline = Uri.parse( "content://"+ AUTHORITY + "/Sync_Server_BookDrawline");
	public final static Uri URI_UpdateOrInsertAndDelete_Server_BookTuya = Uri.parse( "content://"+ AUTHORITY + "/Sync_Server_BookTuya");
	
	public final static Uri URI_InsertOrUpdate_SeriesCount 			= Uri.parse( "content://"+ AUTHORITY + "/Sync_SeriesCount");
	/**
	 * Handled by update(), but unlike the other Update_ paths it ignores where and whereArgs and
	 * keys the row by the BDId in the values.
	 */
	public final static Uri URI_Update_BookDownloaded_Rate_UserId 	= Uri.parse( "content://"+ AUTHORITY + "/Update_BookDownloaded_Rate_UserId");
	public final static Uri URI_InsertOrUpdate_PkgCategory 	= Uri.parse( "content://"+ AUTHORITY + "/Sync_PkgCategory");
	/**
	 * Handled by update(); it blanks extraCategoryId on the BookDetail rows the caller's where
	 * selects.
	 */
	public final static Uri URI_Clear_ExtraCategoryId 	= Uri.parse( "content://"+ AUTHORITY + "/Clear_ExtraCategoryId");
	
	/**
	 * Match codes returned by matcher.match and switched on in update and bulkInsert; they only
	 * need to be distinct from each other and from UriMatcher.NO_MATCH (-1), or two paths would
	 * land in the same case.
	 */
	private final static int Sync_BookDetail = 1;
	private final static int Sync_Categories = 2;
	private final static int Sync_CloudBookList = 3;
	private final static int Sync_CloudOrderDetail = 4;
	private final static int Sync_UserPKG = 5;
	private final static int Sync_PushItem = 6;
	private final static int Sync_BookSearch = 7;
	private final static int Sync_RecommendBook = 8;
	private final static int Sync_RecommendArticle = 9;
	private final static int Sync_BookLimit = 10;
	private final static int Sync_Subscription = 11;
	private final static int Sync_AttentBook = 12;
	private final static int Sync_Package = 14;
	private final static int Sync_BookMask = 15;
	private final static int Sync_ReadReportFavoriteBook = 16;
	private final static int Sync_ReadReportFavoriteCategory = 17;
	private final static int Sync_ReadReportSummary = 18;
	private final static int Sync_Tickets = 19;
	private final static int Sync_WebArticles = 20;
	private final static int Sync_Article_Categories = 21;
	
	private final static int Update_BookCut_UserId = 22;
	private final static int Update_BookPaint_UserId = 23;
	private final static int Update_BookMark_UserId = 24;
	private final static int Update_BookMemo_UserId = 25;
	private final static int Update_BookDrawLine_UserId = 26;
	private final static int Update_BookDownloaded_UserId = 27;
	private final static int Update_ChpaterDownloaded_UserId = 28;
	private final static int Update_CloudBookList_UserId = 29;
	private final static int Update_CloudOrderDetail_UserId = 30;
	
	private final static int Sync_Questions = 31;
	
	private final static int Sync_Server_BookMark = 32;
	private final static int Sync_Server_BookMemo = 33;
	private final static int Sync_Server_BookDrawline = 34;
	private final static int Sync_Server_BookTuya = 35;
	
	private final static int Sync_SeriesCount = 36;
	private final static int Update_BookDownloaded_Rate_UserId = 37;
	private final static int Sync_SubCategory = 38;
	private final static int Sync_PkgCategory = 39;
	private final static int Clear_ExtraCategoryId = 40;
	
	/**
	 * Built with NO_MATCH as the root code, so match() returns -1 for any path not added below and
	 * both switches then fall to their throwing default.
	 */
	private final static UriMatcher matcher = new UriMatcher( UriMatcher.NO_MATCH );
	static {
		// Each line ties the path of one public Uri constant to its code; a new constant needs
		// both a line here and a case in update or bulkInsert, otherwise calls with it throw
		// "Unknown URI".
		matcher.addURI( AUTHORITY, GetUriPath( URI_InsertOrUpdate_BookDetail ), Sync_BookDetail );
		matcher.addURI( AUTHORITY, GetUriPath( URI_InsertOrUpdate_Categories ), Sync_Categories );
		matcher.addURI( AUTHORITY, GetUriPath( URI_InsertOrUpdate_CloudBookList ), Sync_CloudBookList );
		matcher.addURI( AUTHORITY, GetUriPath( URI_InsertOrUpdate_PushItem ), Sync_PushItem );
		matcher.addURI( AUTHORITY, GetUriPath( URI_InsertOrUpdate_Package ), Sync_Package );
		
		matcher.addURI( AUTHORITY, GetUriPath( URI_InsertOrUpdate_CloudOrderDetail ), Sync_CloudOrderDetail );
		matcher.addURI( AUTHORITY, GetUriPath( URI_InsertOrUpdate_UserPKG ), Sync_UserPKG );
		matcher.addURI( AUTHORITY, GetUriPath( URI_InsertOrUpdate_RecommendArticle ), Sync_RecommendArticle );
		matcher.addURI( AUTHORITY, GetUriPath( URI_InsertOrUpdate_WebArticles ), Sync_WebArticles );
		matcher.addURI( AUTHORITY, GetUriPath( URI_InsertOrUpdate_Questions ), Sync_Questions );
		matcher.addURI( AUTHORITY, GetUriPath( URI_InsertOrUpdate_SubCategory ), Sync_SubCategory );
		matcher.addURI( AUTHORITY, GetUriPath( URI_DeleteAndInsert_RecommendBook ), Sync_RecommendBook );
		matcher.addURI( AUTHORITY, GetUriPath( URI_DeleteAndInsert_BookLimit ), Sync_BookLimit );
		matcher.addURI( AUTHORITY, GetUriPath( URI_DeleteAndInsert_BookSearch ), Sync_BookSearch );
		matcher.addURI( AUTHORITY, GetUriPath( URI_DeleteAndInsert_AttentBook ), Sync_AttentBook );
		matcher.addURI( AUTHORITY, GetUriPath( URI_DeleteAndInsert_BookMask ), Sync_BookMask );
		
		matcher.addURI( AUTHORITY, GetUriPath( URI_DeleteAndInsert_ReadReportFavoriteBook ), Sync_ReadReportFavoriteBook );
		matcher.addURI( AUTHORITY, GetUriPath( URI_DeleteAndInsert_ReadReportFavoriteCategory ), Sync_ReadReportFavoriteCategory );
		matcher.addURI( AUTHORITY, GetUriPath( URI_DeleteAndInsert_ReadReportSummary ), Sync_ReadReportSummary );
		matcher.addURI( AUTHORITY, GetUriPath( URI_DeleteAndInsert_Tickets ), Sync_Tickets );
		
		matcher.addURI( AUTHORITY, GetUriPath( URI_UpdateOrInsertAndDelete_Subscription ), Sync_Subscription );
		
		// 同步伺服器端的分類設定
		matcher.addURI( AUTHORITY, GetUriPath( URI_DeleteAndInsert_Article_Categories ), Sync_Article_Categories);
		
		matcher.addURI( AUTHORITY, GetUriPath( URI_UpdateBookCutUserId ), Update_BookCut_UserId );
		matcher.addURI( AUTHORITY, GetUriPath( URI_UpdateBookPaintUserId ), Update_BookPaint_UserId );
		matcher.addURI( AUTHORITY, GetUriPath( URI_UpdateBookMarkUserId ), Update_BookMark_UserId );
		matcher.addURI( AUTHORITY, GetUriPath( URI_UpdateBookMemoUserId ), Update_BookMemo_UserId );
		matcher.addURI( AUTHORITY, GetUriPath( URI_UpdateBookDrawLineUserId ), Update_BookDrawLine_UserId );
		matcher.addURI( AUTHORITY, GetUriPath( URI_UpdateBookDownloadedUserId ), Update_BookDownloaded_UserId );
		
		matcher.addURI( AUTHORITY, GetUriPath( URI_UpdateChpaterDownloadedUserId ), Update_ChpaterDownloaded_UserId );
		matcher.addURI( AUTHORITY, GetUriPath( URI_UpdateCloudBookListUserId ), Update_CloudBookList_UserId );
		matcher.addURI( AUTHORITY, GetUriPath( URI_UpdateCloudOrderDetailUserId ), Update_CloudOrderDetail_UserId );
		
		matcher.addURI( AUTHORITY, GetUriPath( URI_UpdateOrInsertAndDelete_Server_BookMark ), Sync_Server_BookMark );
		matcher.addURI( AUTHORITY, GetUriPath( URI_UpdateOrInsertAndDelete_Server_BookMemo ), Sync_Server_BookMemo );
		matcher.addURI( AUTHORITY, GetUriPath( URI_UpdateOrInsertAndDelete_Server_BookDrawline ), Sync_Server_BookDrawline );
		matcher.addURI( AUTHORITY, GetUriPath( URI_UpdateOrInsertAndDelete_Server_BookTuya ), Sync_Server_BookTuya );
		
		matcher.addURI( AUTHORITY, GetUriPath( URI_InsertOrUpdate_SeriesCount ), Sync_SeriesCount );
		
		matcher.addURI( AUTHORITY, GetUriPath( URI_Update_BookDownloaded_Rate_UserId ), Update_BookDownloaded_Rate_UserId );
		
		matcher.addURI( AUTHORITY, GetUriPath( URI_InsertOrUpdate_PkgCategory ), Sync_PkgCategory );
		matcher.addURI( AUTHORITY, GetUriPath( URI_Clear_ExtraCategoryId ), Clear_ExtraCategoryId );
	}
	
	/**
	 * Static, so every instance of this provider shares the one helper opened last by initCreate;
	 * update and bulkInsert call getWritableDatabase on it per call.
	 */
	private static HamiDatabase mDatabase;
	
	/**
	 * 初始化資料庫
	 * 
	 * @return true 表示初始化成功, false 表示初始化失敗
	 */
	@Override
	public boolean initCreate() {
		// The database comes from BookDB4; a null result makes initCreate report failure, and any
		// later update or bulkInsert would then fail on mDatabase.
		mDatabase = BookDB4.getDatabase(getContext());
		return mDatabase != null;
	}
	
	/**
	 * Deleting is not supported through this provider; every uri throws, and deletions happen only
	 * inside the bulkInsert strategies below.
	 */
	@Override
	public int delete( Uri uri, String where, String[] whereArgs ) {
		throw new IllegalArgumentException( "delete : Unknown URI " + uri );
	}
	
	/**
	 * Single-row insert is not supported; callers must send rows as an array through bulkInsert.
	 */
	@Override
	public Uri insert( Uri uri, ContentValues values ) {
		throw new IllegalArgumentException( "insert : Unknown URI " + uri );
	}
	
	/**
	 * This provider writes only; reads go through the table URIs of other providers that
	 * bulkInsert notifies.
	 */
	@Override
	public Cursor query( Uri uri, String[] projection, String where, String[] whereArgs, String orderBy ) {
		throw new IllegalArgumentException( "query : Unknown URI " + uri );
	}
	
	/**
	 * Runs one raw SQL UPDATE chosen by the uri; for the userId cases the caller's where text is
	 * appended after WHERE and its ? placeholders are bound after the two SET values. Every
	 * exception, the unknown-uri one included, is caught and printed, and the method returns -1 in
	 * every case, so callers cannot read a row count or learn of a failure from the result.
	 */
	@Override
	public int update( Uri uri, ContentValues values, String where, String[] whereArgs ) {
		final SQLiteDatabase db = mDatabase.getWritableDatabase();
		try{
			switch (matcher.match( uri )) {
			case Update_BookCut_UserId:
				// Rebuilds the row key from the new user and the row's own bookId: with userId
				// "u1" and a row whose bookId is "b9", BDId becomes "u1_b9" and userId "u1".
				// String.valueOf turns a missing userId key into the text "null", which is then
				// written.
				db.execSQL( "UPDATE BookCut SET BDId = ?||'_'||bookId,userId = ? WHERE " + where,
						bindArgs( whereArgs, String.valueOf(values.get("userId")), String.valueOf(values.get("userId")) ));
				break;
			case Update_BookPaint_UserId:
				db.execSQL( "UPDATE BookPaint SET BDId = ?||'_'||bookId,userId = ? WHERE " + where,
						bindArgs( whereArgs, String.valueOf(values.get("userId")), String.valueOf(values.get("userId")) ));
				break;
			case Update_BookMark_UserId:
				db.execSQL( "UPDATE BookMark SET BDId = ?||'_'||bookId,userId = ? WHERE " + where,
						bindArgs( whereArgs, String.valueOf(values.get("userId")), String.valueOf(values.get("userId")) ));
				break;
			case Update_BookMemo_UserId:
				db.execSQL( "UPDATE BookMemo SET BDId = ?||'_'||bookId,userId = ? WHERE " + where,
						bindArgs( whereArgs, String.valueOf(values.get("userId")), String.valueOf(values.get("userId")) ));
				break;
			case Update_BookDrawLine_UserId:
				db.execSQL( "UPDATE BookDrawLine SET BDId = ?||'_'||bookId,userId = ? WHERE " + where,
						bindArgs( whereArgs, String.valueOf(values.get("userId")), String.valueOf(values.get("userId")) ));
				break;
			case Update_BookDownloaded_UserId:
				db.execSQL( "UPDATE BookDownloaded SET BDId = ?||'_'||bookId,userId = ? WHERE " + where,
						bindArgs( whereArgs, String.valueOf(values.get("userId")), String.valueOf(values.get("userId")) ));
				break;
			case Update_BookDownloaded_Rate_UserId:
				// Copies the reading position and sync fields onto the one BookDownloaded row
				// whose BDId is in the values; each value passes through String.valueOf, so an
				// absent key binds the string "null" rather than SQL NULL.
				db.execSQL( "UPDATE BookDownloaded SET syncId = ?,"
						+"rate = ?,"
						+"chapter = ?,"
						+"pageNo = ?,"
						+"isModified = ?,"
						+"lastModifiedTime = ?,"
						+"accumulationRate = ? WHERE BDId = ?",
						new Object[]{ String.valueOf(values.get("syncId")),
								String.valueOf(values.get("rate")),
								String.valueOf(values.get("chapter")),
								String.valueOf(values.get("pageNo")),
								String.valueOf(values.get("isModified")),
								String.valueOf(values.get("lastModifiedTime")),
								String.valueOf(values.get("accumulationRate")),
								String.valueOf(values.get("BDId")) });
				break;
			case Update_ChpaterDownloaded_UserId:
				// Same re-keying as the book tables above, applied to ChapterDownloaded rows,
				// again keyed by BDId.
				db.execSQL( "UPDATE ChapterDownloaded SET BDId = ?||'_'||bookId,userId = ? WHERE " + where,
						bindArgs( whereArgs, String.valueOf(values.get("userId")), String.valueOf(values.get("userId")) ));
				break;
			case Update_CloudBookList_UserId:
				// CloudBookList and CloudOrderDetail rebuild CBLId instead of BDId, from the same
				// userId_bookId pattern.
				db.execSQL( "UPDATE CloudBookList SET CBLId = ?||'_'||bookId,userId = ? WHERE " + where,
						bindArgs( whereArgs, String.valueOf(values.get("userId")), String.valueOf(values.get("userId")) ));
				break;
			case Update_CloudOrderDetail_UserId:
				db.execSQL( "UPDATE CloudOrderDetail SET CBLId = ?||'_'||bookId,userId = ? WHERE " + where,
						bindArgs( whereArgs, String.valueOf(values.get("userId")), String.valueOf(values.get("userId")) ));
				break;
			case Clear_ExtraCategoryId:
				// Only whereArgs are bound here, since the SET value is a literal empty string;
				// the where clause alone decides which BookDetail rows lose their extraCategoryId.
				db.execSQL( "UPDATE BookDetail SET extraCategoryId = '' WHERE " + where, bindArgs( whereArgs ));
				break;
			default :
				throw new IllegalArgumentException( "update : Unknown URI " + uri );
			}
			// Reached only when the chosen statement ran without throwing; observers of the
			// command uri itself are told, not the table URIs.
			getContext().getContentResolver().notifyChange( uri, null );
		}catch(Exception e){
			e.printStackTrace();
		}
		return -1;
	}

	/**
	 * Builds the bind array for execSQL with the SET values first and the caller's whereArgs after
	 * them, matching the order the placeholders appear in the statement. Example: leading
	 * ("u1","u1") and whereArgs {"b9"} give ["u1","u1","b9"]; null or empty whereArgs give just
	 * the leading values.
	 */
	private static Object[] bindArgs( String[] whereArgs, Object... leading ) {
		int extra = whereArgs == null ? 0 : whereArgs.length;
		Object[] args = new Object[leading.length + extra];
		System.arraycopy( leading, 0, args, 0, leading.length );
		if( extra > 0 )
			System.arraycopy( whereArgs, 0, args, leading.length, extra );
		return args;
	}

	/**
	 * Runs one sync strategy for the table the uri names, then notifies the read URIs that depend
	 * on that table and finally the command uri. Any exception, including the RuntimeException
	 * each strategy throws after its transaction has ended, makes it return -1 and skips the
	 * remaining notifications.
	 */
	@Override
	public int bulkInsert( Uri uri, ContentValues[] valuesArray ) {
		final SQLiteDatabase db = mDatabase.getWritableDatabase();
		// Default result is the input length; only the InsertOrUpdate cases replace it, with the
		// number of rows inserted (rows updated in place are not counted). A null array gives 0.
		int counts = valuesArray == null ? 0 : valuesArray.length;
		try{
			switch( matcher.match( uri ) ){
			case Sync_Categories:
				// In the Categories update a stored row with categoryType 3 or 4 is excluded from
				// the WHERE, so incoming values for such a categoryId fall through to an insert.
				counts = serverInsertOrUpdate( db, "Categories", CategoriesTable.class, valuesArray );
				getContext().getContentResolver().notifyChange( BookDBProvider.URI_Categories, null );
				break;
				
			case Sync_BookDetail:
				counts = serverInsertOrUpdate( db, "BookDetail", BookDetailTable.class, valuesArray );
				// Only the table URI is notified for BookDetail; observers of combined queries
				// elsewhere get no change signal from this case.
				getContext().getContentResolver().notifyChange( BookDBProvider.URI_BookDetail, null );
				break;
				
			case Sync_Package:
				// Package and UserPKG changes also notify the bookshelf package-filter URI, since
				// that query depends on both tables.
				counts = serverInsertOrUpdate( db, "Packages", PackagesTable.class, valuesArray );
				getContext().getContentResolver().notifyChange( BookDBProvider.URI_Packages, null );
				getContext().getContentResolver().notifyChange( BookMutliCmdProvider.URI_GetBookshelfUserFilterPackage, null );
				break;
				
			case Sync_CloudBookList:
				counts = serverInsertOrUpdate( db, "CloudBookList", CloudBookListTable.class, valuesArray );
				getContext().getContentResolver().notifyChange( BookDBProvider.URI_CloudBookList, null );
				break;
				
			case Sync_CloudOrderDetail:
				counts = serverInsertOrUpdate( db, "CloudOrderDetail", CloudOrderDetailTable.class, valuesArray );
				getContext().getContentResolver().notifyChange( BookDBProvider.URI_CloudOrderDetail, null );
				break;
				
			case Sync_UserPKG:
				counts = serverInsertOrUpdate( db, "UserPKG", UserPKGTable.class, valuesArray );
				getContext().getContentResolver().notifyChange( BookDBProvider.URI_UserPKG, null );
				getContext().getContentResolver().notifyChange( BookMutliCmdProvider.URI_GetBookshelfUserFilterPackage, null );
				break;
				
			case Sync_PushItem:
				counts = serverInsertOrUpdate( db, "PushItem", PushItemTable.class, valuesArray );
				getContext().getContentResolver().notifyChange( BookDBProvider.URI_PushItem, null );
				break;
				
			case Sync_RecommendBook:
				// Replaces all of one user's recommended books: the delete is scoped by the userId
				// of the first element, so every row in the batch is expected to share that user.
				serverDeleteAndInsert( db, "RecommendBook", RecommendBookTable.class, valuesArray );
				getContext().getContentResolver().notifyChange( BookDBProvider.URI_RecommendBook, null );
				break;
				
			case Sync_RecommendArticle:
				// Each row's update first nulls clickTime and downloadedStatus, and the same
				// mutated values are inserted when no row matched, so a synced article never keeps
				// those two fields.
				counts = serverInsertOrUpdate( db, "RecommendArticle", RecommendArticleTable.class, valuesArray );
				getContext().getContentResolver().notifyChange( BookMutliCmdProvider.URI_GetVIPArticles, null );
				getContext().getContentResolver().notifyChange( BookMutliCmdProvider.URI_GetBannerArticles, null );
				getContext().getContentResolver().notifyChange( BookDBProvider.URI_RecommendArticle, null );
				
				break;
				
			case Sync_BookLimit:
				// BookLimitation is wiped whole before the insert, even when the array is empty,
				// so an empty batch leaves the table empty.
				serverDeleteAndInsert( db, "BookLimitation", BookLimitationTable.class, valuesArray );
				getContext().getContentResolver().notifyChange( BookDBProvider.URI_BookLimit, null );
				break;
				
			case Sync_Subscription:
				// Upserts the user's subscriptions, then deletes that user's rows whose ISBN did
				// not arrive in this batch.
				serverUpdateOrInsertAndDelete( db, "Subscription", SubscriptionTable.class, valuesArray );
				getContext().getContentResolver().notifyChange( BookDBProvider.URI_Subscription, null );
				break;
				
			case Sync_AttentBook:
				// AttentBook rows are deleted per incoming bookId before each insert, so only rows
				// sharing a bookId with the batch are replaced.
				serverDeleteAndInsert( db, "AttentBook", AttentBookTable.class, valuesArray );
				getContext().getContentResolver().notifyChange( BookDBProvider.URI_AttentBook, null );
				break;
				
			case Sync_BookSearch:
				// BookSearch is cleared whole before inserting, including for an empty array.
				serverDeleteAndInsert( db, "BookSearch", BookSearchTable.class, valuesArray );
				getContext().getContentResolver().notifyChange( BookDBProvider.URI_BookSearch, null );
				break;
				
			case Sync_Questions:
				counts = serverInsertOrUpdate( db, "Questions", QuestionsTable.class, valuesArray );
				getContext().getContentResolver().notifyChange( BookDBProvider.URI_Questions, null );
				break;
				
			case Sync_BookMask:
				// The delete uses only the first element's bookId, so rows of other books in the
				// same batch are inserted on top of whatever is already stored for them.
				serverDeleteAndInsert( db, "BookMask", BookMaskTable.class, valuesArray );
				getContext().getContentResolver().notifyChange( BookDBProvider.URI_BookMask, null );
				break;
				
			case Sync_ReadReportFavoriteBook:
				serverDeleteAndInsert( db, "ReadReportFavoriteBook", ReadReportFavoriteBookTable.class, valuesArray );
				getContext().getContentResolver().notifyChange( BookDBProvider.URI_ReadReportFavoriteBook, null );
				break;
				
			case Sync_ReadReportFavoriteCategory:
				serverDeleteAndInsert( db, "ReadReportFavoriteCategory", ReadReportFavoriteCategoryTable.class, valuesArray );
				getContext().getContentResolver().notifyChange( BookDBProvider.URI_ReadReportFavoriteCategory, null );
				break;
				
			case Sync_ReadReportSummary:
				serverDeleteAndInsert( db, "ReadReportSummary", ReadReportSummaryTable.class, valuesArray );
				getContext().getContentResolver().notifyChange( BookDBProvider.URI_ReadReportSummary, null );
				break;
				
			case Sync_Tickets:
				serverDeleteAndInsert( db, "Tickets", TicketsTable.class, valuesArray );
				getContext().getContentResolver().notifyChange( BookDBProvider.URI_Tickets, null );
				break;
				
			case Sync_WebArticles:
				counts = serverInsertOrUpdate( db, "WebArticles", WebArticlesTable.class, valuesArray );
				getContext().getContentResolver().notifyChange( BookMutliCmdProvider.URI_GetWebArticles, null );
				getContext().getContentResolver().notifyChange( BookDBProvider.URI_WebArticles, null );
				break;
				
			case Sync_Article_Categories:
				// Shares the Categories table with Sync_Categories but clears every row with the
				// first element's categoryType before inserting, instead of updating by
				// categoryId.
				serverDeleteAndInsert( db, "Categories", CategoriesTable.class, valuesArray );
				getContext().getContentResolver().notifyChange( BookDBProvider.URI_Categories, null );
				break;
				
			case Sync_Server_BookMark:
				// Bookmarks, memos and draw lines flagged isDeleted are removed by syncId once the
				// transaction ends; the rest are updated by userId and syncId or inserted.
				serverUpdateOrInsertAndDelete( db, "BookMark", BookMarkTable.class, valuesArray );
				getContext().getContentResolver().notifyChange( BookMutliCmdProvider.URI_GetMyDocDataByUser, null );
				break;
				
			case Sync_Server_BookMemo:
				serverUpdateOrInsertAndDelete( db, "BookMemo", BookMemoTable.class, valuesArray );
				getContext().getContentResolver().notifyChange( BookMutliCmdProvider.URI_GetMyDocDataByUser, null );
				break;
				
			case Sync_Server_BookDrawline:
				serverUpdateOrInsertAndDelete( db, "BookDrawLine", BookDrawLineTable.class, valuesArray );
				getContext().getContentResolver().notifyChange( BookMutliCmdProvider.URI_GetMyDocDataByUser, null );
				break;
				
			case Sync_Server_BookTuya:
				// Removes every BookPaint row whose syncId appears in the batch, then reinserts
				// only the rows not flagged isDeleted, so a paint edit is a delete plus an insert.
				serverDeleteAndInsert( db, "BookPaint", BookPaintTable.class, valuesArray );
				getContext().getContentResolver().notifyChange( BookMutliCmdProvider.URI_GetMyDocDataByUser, null );
				break;
				
			case Sync_SeriesCount:
				// SeriesCount also notifies the cloud extra-content query URI, which depends on
				// it.
				counts = serverInsertOrUpdate( db, "SeriesCount", SeriesCountTable.class, valuesArray );
				getContext().getContentResolver().notifyChange( BookDBProvider.URI_SeriesCount, null );
				getContext().getContentResolver().notifyChange( BookMutliCmdProvider.URI_GetCloudExContent, null );
				break;
				
			case Sync_SubCategory:
				counts = serverInsertOrUpdate( db, "SubCategory", SubCategoryTable.class, valuesArray );
				getContext().getContentResolver().notifyChange( BookDBProvider.URI_SubCategory, null );
				break;
				
			case Sync_PkgCategory:
				counts = serverInsertOrUpdate( db, "CustomCategories", CustomCategoriesTable.class, valuesArray );
				getContext().getContentResolver().notifyChange( BookMutliCmdProvider.URI_GetPkgCategory, null );
				break;
				
			default:
				// Thrown inside the try, so an unknown uri is printed and reported as -1, and no
				// notification is sent.
				throw new IllegalArgumentException( "bulkInsert : Unknown URI " + uri );
			}
			
			getContext().getContentResolver().notifyChange( uri, null );
		}catch(Exception e){
			e.printStackTrace();
			return -1;
		}
		
		return counts;
	}
	
	/**
	 * 從伺服器更新表資料，如果找不到資料，便新增該資料
	 */
	private int serverInsertOrUpdate( SQLiteDatabase db, String tableName, Class<?> tableClass, ContentValues[] valuesArray ) {
		// For each row, the table-specific update runs with the table's key columns taken from the
		// row; when it changes fewer than one row the row is inserted, and the result counts those
		// insert attempts.
		int counts = 0;
		
		// Null or empty input returns 0 without opening a transaction.
		if( tableClass == null || valuesArray == null || valuesArray.length <= 0 )
			return counts; // 沒有任何 valuesArray 需要處理
		
		// yieldIfContendedSafely below may commit the rows done so far and open a new transaction
		// when another thread is waiting, so a failure late in a long batch rolls back only the
		// rows since the last yield.
		db.beginTransaction();
		
		ArrayList<ContentValues> contentValuesList = null;
		try {
			
			// Only PushItem batches collect log rows, so for every other table contentValuesList
			// stays null and the log insert after the loop is skipped.
			if( tableClass == PushItemTable.class )
				contentValuesList = new ArrayList<ContentValues>();
			
			for( ContentValues values : valuesArray ) {
				
				// A tableClass not listed gets -1, so each of its rows is inserted without an
				// update attempt.
				final int updateCount;
				if( tableClass == BookDetailTable.class )
					updateCount = serverUpdateBookDetail( db, values );
				else if( tableClass == CategoriesTable.class )
					updateCount = serverUpdateCategoryies( db, values );
				else if( tableClass == SubCategoryTable.class )
					updateCount = serverUpdateSubCategoryTable( db, values );
				else if( tableClass == CloudBookListTable.class  )
					updateCount = serverUpdateCloudBookList( db, values );
				else if( tableClass == CloudOrderDetailTable.class )
					updateCount = serverUpdateCloudOrderDetail( db, values );
				else if( tableClass == PushItemTable.class )
					updateCount = serverUpdatePushItem( db, values );
				else if( tableClass == RecommendBookTable.class )
					updateCount = serverUpdateRecommendBook( db, values );
				else if( tableClass == RecommendArticleTable.class )
					updateCount = serverUpdateRecommendArticle( db, values );
				else if( tableClass == PackagesTable.class )
					updateCount = serverUpdatePackages( db, values );
				else if( tableClass == UserPKGTable.class )
					updateCount = serverUpdateUserPkg( db, values );
				else if( tableClass == ReadReportFavoriteBookTable.class )
					updateCount = serverUpdateReadReportFavoriteBook( db, values );
				else if( tableClass == ReadReportFavoriteCategoryTable.class )
					updateCount = serverUpdateReadReportFavoriteCategory( db, values );
				else if( tableClass == ReadReportSummaryTable.class )
					updateCount = serverUpdateReadReportSummary( db, values );
				else if( tableClass == WebArticlesTable.class )
					updateCount = serverUpdateWebArticlesTable( db, values );
				else if( tableClass == QuestionsTable.class )
					updateCount = serverUpdateQuestions( db, values );
				else if( tableClass == SeriesCountTable.class )
					updateCount = serverUpdateSeriesCount( db, values );
				else if( tableClass == CustomCategoriesTable.class )
					updateCount = serverUpdatePkgCategory( db, values );
				else
					updateCount = -1;
				
				// Zero (no row matched the key) or -1 (no updater) both mean insert; counts grows
				// for each attempt whether or not db.insert actually succeeds.
				if( updateCount < 1 ){
					
					// Only newly inserted pushes get a receive log and a receive_time; a push that
					// already existed is updated without either. receive_time is whole seconds,
					// e.g. 12345678 ms gives "12345".
					if( tableClass == PushItemTable.class ){
						// insert log~~
						String pushSrno = values.getAsString( "pushId" );
						String title = values.getAsString("title");
						long time = System.currentTimeMillis()/ 1000;
						Log _log = BookLogManager.getInstance().getPushReceiveLog(title, pushSrno);
						ContentValues cv = BookBeanToContentValues.getInstance().getContentValues( _log );
	                    // Both flags start as "0" on each new receive log.
	                    cv.put( "isUpdatedFeed", "0" );
	                    cv.put( "isUpdatedPIS", "0" );
						contentValuesList.add( cv );
						values.put( "receive_time", "" + time);
					}
					serverInsert( db, tableName, values );
					counts++;
				}
				
				db.yieldIfContendedSafely();
			}
			// Marking success once after the loop commits every row at endTransaction; an
			// exception skips it so the open part rolls back.
			db.setTransactionSuccessful();
		} catch( Exception e ) {
			e.printStackTrace();
			// Wrapped in RuntimeException so bulkInsert's catch turns any row failure into -1 for
			// the whole call.
			throw new RuntimeException( e );
		} finally {
			db.endTransaction();
		}
		
		// The logs go through the content resolver to another provider after this transaction has
		// ended, so they are written outside it; a failed batch throws before this point and logs
		// nothing.
		if( contentValuesList != null && contentValuesList.size() > 0 ){
			ContentValues[] cv = new ContentValues[contentValuesList.size()];
			contentValuesList.toArray( cv );
			int insetCount = getContext().getContentResolver().bulkInsert( BookDBProvider.URI_Log, cv);
			SystemManager.dbgLog( "Push", "Receive Push Log = " + contentValuesList.size() +", insert success = " + insetCount );
		}
		
		return counts;
	}
	
	/**
	 * 刪除表內舊資料後，新增伺服器的資料
	 */
	private void serverDeleteAndInsert( SQLiteDatabase db, String tableName, Class<?> tableClass, ContentValues[] valuesArray ) {
		// A null array returns without touching the table, but an empty array still runs the
		// table-wide deletes (BookSearch, BookLimitation), while the per-key deletes need a first
		// element and are skipped.
		if( tableClass == null || valuesArray == null )
			return; // 沒有任何 valuesArray 需要處理
		
		db.beginTransaction();
		
		try {
			
			// The first phase clears old rows once, keyed by the first element's userId, bookId or
			// categoryType, so a batch must carry a single value of that key for the replace to be
			// complete.
			if( tableClass == BookSearchTable.class ) {
				deleteBookSearch( db );
			} else if( tableClass == RecommendBookTable.class ) {
				if( valuesArray.length > 0 )
					deleteRecommendBook( db, valuesArray[0] );
			} else if( tableClass == RecommendArticleTable.class ) {
				if( valuesArray.length > 0 )	
					deleteRecommendArticle( db, valuesArray[0] );
			} else if( tableClass == BookMaskTable.class ) {
				if( valuesArray.length > 0 )
					deleteBookMask( db, valuesArray[0] );
			} else if( tableClass == UserPKGTable.class ) {
				if( valuesArray.length > 0 )
					deleteUserPKG( db, valuesArray[0] );
			} else if( tableClass == BookLimitationTable.class ) {
				deleteBookLimit( db );
			} else if( tableClass == ReadReportFavoriteBookTable.class ) {
				if( valuesArray.length > 0 )
					deleteUserReadReportFavoriteBook( db, valuesArray[0] );
			} else if( tableClass == ReadReportFavoriteCategoryTable.class ) {
				if( valuesArray.length > 0 )
					deleteUserReadReportFavoriteCategory( db, valuesArray[0] );
			} else if( tableClass == ReadReportSummaryTable.class ) {
				if( valuesArray.length > 0 )
					deleteUserReadReportSummary( db, valuesArray[0] );
			} else if( tableClass == TicketsTable.class ) {
				if( valuesArray.length > 0 )
					deleteUserTickets( db, valuesArray[0] );
			} else if( tableClass == CategoriesTable.class ) {
				if( valuesArray.length > 0 )
					deleteArticleCategories( db, valuesArray[0] );
			}else if( tableClass == BookPaintTable.class ) {
				// Deletes every syncId present in the batch, flagged deleted or not, before the
				// loop reinserts the surviving ones.
				serverDeleteBookTuyaTable( db, valuesArray );
			}
			
			HashMap<String, String> orderDetailMap = new HashMap<String, String>();
			for( ContentValues values : valuesArray ) {
				
				if( tableClass == AttentBookTable.class ) {
					// Deleting by this row's bookId right before inserting it replaces any stored
					// row for the same book.
					deleteAttentBook( db, values );
				}  else if( tableClass == CloudOrderDetailTable.class ) {
					// 同一個 userId_bookId 只刪除一次舊資料
					String key = values.getAsString( "userId" ) + "_" + values.getAsString( "bookId" );
					if( !orderDetailMap.containsKey( key ) ) {
						deleteCloudOrderDetail( db, values );
						orderDetailMap.put( key, key );
					}
				} else if(tableClass == BookPaintTable.class){
					// Boolean.valueOf yields true only for the text "true" in any case; null, "1"
					// or "yes" count as not deleted.
					boolean isDeleted = Boolean.valueOf( values.getAsString("isDeleted"));
					if(isDeleted)
						continue;
					else
						values.remove("isDeleted");
				}
				
				// The insert result is ignored here; a failed insert returns -1 without throwing
				// and does not stop the loop.
				serverInsert( db, tableName, values );
				
				db.yieldIfContendedSafely();				
			}
			db.setTransactionSuccessful();
		} catch( Exception e ) {
			e.printStackTrace();
			throw new RuntimeException( e );
		} finally {
			db.endTransaction();
		}
	}
	
	/**
	 * 更新、新增及刪除資料表
	 */
	private void serverUpdateOrInsertAndDelete( SQLiteDatabase db, String tableName, Class<?> tableClass, ContentValues[] valuesArray ) {
		// Subscription rows are updated by userId and bookISBN or inserted, and afterwards the
		// user's rows whose ISBN was not sent are deleted. For BookMark, BookMemo and
		// BookDrawLine, rows flagged isDeleted are only collected, the rest are updated by userId
		// and syncId or inserted, and the collected syncIds are deleted in one statement after the
		// transaction.
		if( tableClass == null || valuesArray == null )
			return; // 沒有任何 valuesArray 需要處理
		
		// Collects every non-empty ISBN seen in the batch, which deleteSubscriptionByIsbnIds
		// treats as the complete set to keep.
		ArrayList<String> der = null;
		if( tableClass == SubscriptionTable.class )
			der = new ArrayList<String>();
		
		ArrayList<String> deleteBookMarkSyncIds = null;
		if( tableClass == BookMarkTable.class
				|| tableClass == BookMemoTable.class
				|| tableClass == BookDrawLineTable.class)
			deleteBookMarkSyncIds = new ArrayList<String>();
		
		// Holds the userId of the last deleted row seen; the batch delete applies this one user to
		// every collected syncId.
		String deleteBookMarkUserId = null;
		
		db.beginTransaction();
		
		// Set from the first Subscription row that carries a userId and then kept, so the
		// publish-time lookups and the final ISBN delete use that single user.
		String userId = null;
		try {
			for( ContentValues values : valuesArray ) {
				
				boolean isDeleted = false;
				if( tableClass == BookMarkTable.class 
						|| tableClass == BookMemoTable.class 
						|| tableClass == BookDrawLineTable.class ) {
					isDeleted = Boolean.valueOf( values.getAsString("isDeleted") );
					if( isDeleted ) {
						deleteBookMarkUserId = values.getAsString( "userId" );
						String id = values.getAsString( "syncId" );
						if( deleteBookMarkSyncIds != null && id != null )
							deleteBookMarkSyncIds.add(id);
					}
					// Removed for all three tables whether or not the row was flagged, so the flag
					// never reaches the update or the insert.
					values.remove("isDeleted");	
				}
				
				if(!isDeleted) {
					
					int updateCount = -1;
					if( tableClass == SubscriptionTable.class ) {
						// When originBookID is null or empty the row's bookId is used instead; the
						// chosen id then replaces bookId and is used to look up publishTime.
						// Example: originBookID "" and bookId "B1" keep bookId "B1".
						String originBookId = values.getAsString( "originBookID" );
						String bookISBN = values.getAsString( "bookISBN" );
						
						if( der != null && bookISBN != null && !"".equals( bookISBN ) )
							der.add( bookISBN );
						
						if( userId == null )
							userId = values.getAsString( "userId" );
						
						if( originBookId == null || "".equals( originBookId ) ) {
							originBookId = values.getAsString( "bookId" );
						}
						
		                String publishTime = BookDBManager.getInst().getBookMonthlyPublishTime( userId, originBookId );
		                values.put( "bookId", originBookId );
		                values.put( "publishTime", publishTime );
		                
						// serverUpdateSubscription also removes originBookID from these same
						// values before updating.
						updateCount = serverUpdateSubscription( db, values );
					}  else if( tableClass == BookMarkTable.class ) {
						updateCount = serverUpdateBookMarkTable( db, values );
					} else if( tableClass == BookMemoTable.class ) {
						updateCount = serverUpdateBookMemoTable( db, values );
					} else if( tableClass == BookDrawLineTable.class ) {
						updateCount = serverUpdateBookDrawlineTable( db, values );
					}
					
					if( updateCount < 1 ) {
						
						if( tableClass == SubscriptionTable.class ) {
							// originBookID was already removed by serverUpdateSubscription, so
							// this read returns null and falls back to bookId, which already holds
							// the origin id set above; publishTime is recomputed with this row's
							// own userId.
							String originBookId = values.getAsString( "originBookID" );
							values.remove("originBookID");
							
							String id = values.getAsString( "userId" );
							
							if( originBookId == null || "".equals( originBookId ) ) {
								originBookId = values.getAsString( "bookId" );
							}
							
			                String publishTime = BookDBManager.getInst().getBookMonthlyPublishTime( id, originBookId );
			                values.put( "bookId", originBookId );
			                values.put( "publishTime", publishTime );
			                
							serverInsert( db, tableName, values );
						}  else if( tableClass == BookMarkTable.class
								|| tableClass == BookMemoTable.class 
								|| tableClass == BookDrawLineTable.class) {
							
							serverInsert( db, tableName, values );
						}
					}
				}
				
				// Yield points may commit part of the batch early, as in serverInsertOrUpdate.
				db.yieldIfContendedSafely();				
			}
			
			db.setTransactionSuccessful();
		} catch( Exception e ) {
			e.printStackTrace();
			throw new RuntimeException( e );
		} finally {
			db.endTransaction();
		}
		
		// Runs outside the transaction, after the commit; with no ISBNs collected it deletes every
		// subscription of userId.
		if( der != null )
			deleteSubscriptionByIsbnIds( db, userId, der );
		
		// 迴圈結束後再批次刪除
		if( deleteBookMarkSyncIds != null && deleteBookMarkSyncIds.size() > 0 ) {
			
			// Reached only when at least one syncId was collected, so the IN list built by the
			// delete helpers is never empty.
			if( tableClass == BookMarkTable.class ) {
				deleteBookMark( db, deleteBookMarkUserId, deleteBookMarkSyncIds );
			} else if( tableClass == BookMemoTable.class ) {
				deleteBookMemo( db, deleteBookMarkUserId, deleteBookMarkSyncIds );
			} else if( tableClass == BookDrawLineTable.class ) {
				deleteBookDrawline( db, deleteBookMarkUserId, deleteBookMarkSyncIds );
			}
		}
	}
	
	/**
	 * 新增一筆資料
	 */
	private int serverInsert( SQLiteDatabase db, String table, ContentValues values ) {
		// Returns the new rowId cast to int, or -1 when either argument is null;
		// SQLiteDatabase.insert itself returns -1 on a constraint failure instead of throwing.
		if( table != null && values != null ) {
			long result = db.insert( table, null, values );
			return (int)result; // rowId
		}
		return -1;
	}
	
	/**
	 * 更新 Categories 表資料
	 */
	private int serverUpdateCategoryies( SQLiteDatabase db, ContentValues values ) {
		if( values == null )
			return -1;
		
		// Rows stored with categoryType 3 or 4 are never overwritten by this update, whatever
		// categoryId they share with the server row.
		return db.update( "Categories", values, "categoryId = ? AND categoryType <> 4 AND categoryType <> 3  " , new String[]{ values.getAsString( "categoryId" ) } );
	}
	
	/**
	 * 更新 SubCategory 表資料
	 */
	private int serverUpdateSubCategoryTable( SQLiteDatabase db, ContentValues values ) {
		if( values == null )
			return -1;
		
		return db.update( "SubCategory", values, "subCategoryId = ? " , new String[]{ values.getAsString( "subCategoryId" ) } );
	}
	
	/**
	 * 更新 BookDetail 表資料
	 */
	private int serverUpdateBookDetail( SQLiteDatabase db, ContentValues values ) {
		if( values == null )
			return -1;
		
		// The key bookId is also inside values, so the update rewrites it with the same value
		// along with every other column sent.
		return db.update( "BookDetail", values, "bookId = ? " , new String[]{ values.getAsString( "bookId" ) } );
	}
	
	private int serverUpdatePackages( SQLiteDatabase db, ContentValues values ){
		if( values == null )
			return -1;
		
		return db.update( "Packages", values, "packageId = ? " , new String[]{ values.getAsString( "packageId" ) } );
	}
	
	private int serverUpdateUserPkg( SQLiteDatabase db, ContentValues values ){
		if( values == null )
			return -1;
		
		// UserPKG rows are keyed by the pair of packageId and userId.
		return db.update( "UserPKG", values, "packageId = ? AND userId = ? " , new String[]{ values.getAsString( "packageId" ), values.getAsString( "userId" ) } );
	}
	
	/**
	 * 更新 CloudBookList 資料
	 */
	private int serverUpdateCloudBookList( SQLiteDatabase db, ContentValues values ) {
		if( values == null )
			return -1;
		
		String userId = values.getAsString( "userId" );
		// CloudBookList rows are keyed by bookId and userId together.
		return db.update( "CloudBookList", values, "bookId = ? AND userId = ?" , new String[]{ values.getAsString( "bookId" ), userId } );
	}
	
	/**
	 * 更新 CloudOrderDetail 資料
	 */
	private int serverUpdateCloudOrderDetail( SQLiteDatabase db, ContentValues values ) {
		if( values == null )
			return -1;
		
		String sql = "";
		String[] args = null;
		String userId = values.getAsString("userId");
		String bookId = values.getAsString("bookId");
		String orderType = values.getAsString("orderType");
		String pid = values.getAsString( "packageId" );
		// Orders of type "1" are also keyed by packageId, so one book can hold several such rows
		// for different packages; every other type uses only book, user and type. A missing
		// orderType throws here, which fails the whole bulkInsert.
		if(orderType.equals("1")){
			sql = "bookId = ? AND userId = ? AND orderType = ?  AND packageId = ?";
			args = new String[]{bookId , userId , orderType, pid };
		}else{
			sql = "bookId = ? AND userId = ? AND orderType = ? ";
			args = new String[]{bookId , userId , orderType };
		}
		
		return db.update( "CloudOrderDetail", values, sql, args );
	}

	/**
	 * 更新 SeriesCount 資料
	 */
	private int serverUpdateSeriesCount( SQLiteDatabase db, ContentValues values ){
		if( values == null )
			return -1;
		
		// SeriesCount is keyed by userId and bookVersion.
		return db.update( "SeriesCount", values, "userId = ? AND bookVersion = ?", new String[]{ values.getAsString( "userId" ), values.getAsString( "bookVersion" ) } );
	}
	private int serverUpdateQuestions( SQLiteDatabase db, ContentValues values ){
		if( values == null )
			return -1;
		
		// Questions are keyed by qId alone.
		return db.update( "Questions", values, "qId = ?", new String[]{ values.getAsString( "qId" ) } );
	}
	
	private int serverUpdatePushItem( SQLiteDatabase db, ContentValues values ){
		if( values == null )
			return -1;
		
		// PushItem is keyed by userId and pushId, and serverInsertOrUpdate relies on a zero result
		// here to recognise a new push.
		return db.update( "PushItem", values, "userId = ? AND pushId = ?", new String[]{ values.getAsString( "userId" ) ,values.getAsString( "pushId" )} );
	}
	
	private int serverUpdateRecommendBook( SQLiteDatabase db, ContentValues values ){
		if( values == null )
			return -1;
		
		// Nulling clickTime mutates the caller's values, so the following insert, when no row
		// matched, also stores a null clickTime.
		values.putNull( "clickTime" );
		return db.update( "RecommendBook", values, "userId = ? AND bookId = ? AND packageId = ?", new String[]{ values.getAsString( "userId" ) ,values.getAsString( "bookId" ), values.getAsString( "packageId" )} );
	}
	
	private int serverUpdateRecommendArticle( SQLiteDatabase db, ContentValues values ){
		if( values == null )
			return -1;
		
		values.putNull( "clickTime" );
		values.putNull( "downloadedStatus" );
		return db.update( "RecommendArticle", values, "userId = ? AND recommendId = ? AND packageId = ?", new String[]{ values.getAsString( "userId" ) ,values.getAsString( "recommendId" ), values.getAsString( "packageId" )} );
	}
	
	private int serverUpdateRecommendArticleAvaiable( SQLiteDatabase db, String userId, boolean available ){
		ContentValues values = new ContentValues();
		values.put( "available", available );
		return db.update( "RecommendArticle", values, "userId = ?" , new String[]{ userId} );
	}
	
	private int serverUpdateSubscription( SQLiteDatabase db, ContentValues values ){
		if( values == null )
			return -1;
		
		// Removed here because the update writes every key in values; the caller reads
		// originBookID before this call.
		values.remove( "originBookID" );
		return db.update( "Subscription", values, "userId = ? AND bookISBN = ? ", new String[]{ values.getAsString( "userId" ) ,values.getAsString( "bookISBN" )} );
	}
	
	private int serverUpdateReadReportFavoriteBook( SQLiteDatabase db, ContentValues values ){
		return db.update( "ReadReportFavoriteBook", values, "userId = ? AND reportType = ? ", new String[]{ values.getAsString( "userId" ) ,values.getAsString( "reportType" )} );
	}
	
	private int serverUpdateReadReportFavoriteCategory( SQLiteDatabase db, ContentValues values ){
		return db.update( "ReadReportFavoriteCategory", values, "userId = ? AND reportType = ? ", new String[]{ values.getAsString( "userId" ) ,values.getAsString( "reportType" )} );
	}
	
	private int serverUpdateReadReportSummary( SQLiteDatabase db, ContentValues values ){
		return db.update( "ReadReportSummary", values, "userId = ? AND reportType = ? ", new String[]{ values.getAsString( "userId" ) ,values.getAsString( "reportType" )} );
	}
	
	private int serverUpdateWebArticlesTable( SQLiteDatabase db, ContentValues values ){
		// WebArticles rows are keyed by userId and articleId.
		return db.update( "WebArticles", values, "userId = ? AND articleId = ? ", new String[]{ values.getAsString( "userId" ) ,values.getAsString( "articleId" )} );
	}
	
	private int serverUpdateBookMarkTable( SQLiteDatabase db, ContentValues values ){
		// BookMark, BookMemo and BookDrawLine share the same userId plus syncId key, which the
		// batch deletes also use.
		return db.update( "BookMark", values, "userId = ? AND syncId = ? ", new String[]{ values.getAsString( "userId" ) ,values.getAsString( "syncId" )} );
	}
	
	private int serverUpdateBookMemoTable( SQLiteDatabase db, ContentValues values ){
		return db.update( "BookMemo", values, "userId = ? AND syncId = ? ", new String[]{ values.getAsString( "userId" ) ,values.getAsString( "syncId" )} );
	}
	
	private int serverUpdateBookDrawlineTable( SQLiteDatabase db, ContentValues values ){
		return db.update( "BookDrawLine", values, "userId = ? AND syncId = ? ", new String[]{ values.getAsString( "userId" ) ,values.getAsString( "syncId" )} );
	}
	
	/**
	 * 刪除伺服器資料中 syncId 對應的 BookPaint 資料
	 */
	private void serverDeleteBookTuyaTable( SQLiteDatabase db, ContentValues[] valuesArray ) {
		// Builds one DELETE for the user and all distinct syncIds in the batch. userId comes from
		// the first row that has one. Example: syncIds "s1","s1","s2" give placeholders "?, ?" and
		// args [userId, "s1", "s2"]. Any exception is printed and swallowed, so the caller's
		// transaction continues with the inserts.
		try {
			ArrayList<String> syncIds = new ArrayList<String>();
			String userId = null;
			int count = 0;
			for( ContentValues values : valuesArray ) {
				String syncId = values.getAsString( "syncId" );
				if( userId == null )
					userId = values.getAsString( "userId" );
				
				if( syncId != null && syncIds.contains( syncId ) == false )
				{
					syncIds.add(syncId);
					count++;
				}
			}
			
			String t = "";
			String[] syncIdStrings = new String[count + 1];
			// String.valueOf makes a null userId the text "null".
			syncIdStrings[0] = String.valueOf( userId );
			if( syncIds.size() > 0 ) {
				for( int i = 0; i < syncIds.size(); i++ ) {
					t += ( t.equals("") ? "":", " ) + "?";
					syncIdStrings[i + 1] = syncIds.get( i );
				}
			}
			
			// With no syncId in the batch nothing is deleted.
			if( !t.equals("") ){
				db.delete( "BookPaint", "userId = ? AND syncId IN ("+t+")" , syncIdStrings);
			}
		} catch( Exception e ) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 刪除 BookLimit
	 */
	private void deleteBookLimit( SQLiteDatabase db ) {
		// Empties the whole table; no filter applies.
		db.delete( "BookLimitation", null , null);
	}
	/**
	 * 刪除 BookSearch
	 */
	private void deleteBookSearch( SQLiteDatabase db ) {
		db.delete( "BookSearch", null , null);
	}
	/**
	 * 刪除 AttentBook
	 */
	private void deleteAttentBook( SQLiteDatabase db, ContentValues values ) {
		db.delete( "AttentBook", "bookId = ? " , new String[]{ values.getAsString( "bookId" )});
	}	
	
	/**
	 * 刪除 UserPKG
	 */
	private void deleteUserPKG( SQLiteDatabase db, ContentValues values ) {
		// Clears every package row of the given user.
		db.delete( "UserPKG", "userId = ? " , new String[]{ values.getAsString( "userId" )});
	}
	
	/**
	 * 刪除 ArticleCategory : 依 CategoryType
	 */
	private void deleteArticleCategories( SQLiteDatabase db, ContentValues values ) {
		// Clears all categories of one type, leaving categories of other types in place.
		db.delete( "Categories", "categoryType = ? " , new String[]{ values.getAsString( "categoryType" )});
	}
	
	/**
	 * 刪除 CloudOrderDetail
	 */
	private void deleteCloudOrderDetail( SQLiteDatabase db, ContentValues values ) {
		// Removes all orders of one user, book and orderType, whatever packageId they carry.
		db.delete( "CloudOrderDetail", "userId = ? AND bookId = ? AND orderType = ? " , 
				new String[]{ values.getAsString( "userId" ) , values.getAsString( "bookId" ), values.getAsString( "orderType" ) });
	}
	
	/**
	 * 刪除 RecommendBook
	 */
	private void deleteRecommendBook( SQLiteDatabase db, ContentValues values ) {
		db.delete( "RecommendBook", "userId = ? " , new String[]{ values.getAsString( "userId" )});
	}
	
	/**
	 * 刪除 RecommendArticle
	 */
	private void deleteRecommendArticle( SQLiteDatabase db, ContentValues values ) {
		db.delete( "RecommendArticle", "userId = ? " , new String[]{ values.getAsString( "userId" )});
	}
	
	/**
	 * 刪除 BookMask
	 */
	private void deleteBookMask( SQLiteDatabase db, ContentValues values ) {
		db.delete( "BookMask", "bookId = ? " , new String[]{ values.getAsString( "bookId" )});
	}
	
	/**
	 * 刪除 ReadReportFavoriteBook
	 */
	private void deleteUserReadReportFavoriteBook( SQLiteDatabase db, ContentValues values ) {
		db.delete( "ReadReportFavoriteBook", "userId = ? " , new String[]{ values.getAsString( "userId" ) } );
	}
	
	/**
	 * 刪除 ReadReportFavoriteCategory
	 */
	private void deleteUserReadReportFavoriteCategory( SQLiteDatabase db, ContentValues values ) {
		db.delete( "ReadReportFavoriteCategory", "userId = ? " , new String[]{ values.getAsString( "userId" ) } );
	}
	
	/**
	 * 刪除 ReadReportSummary
	 */
	private void deleteUserReadReportSummary( SQLiteDatabase db, ContentValues values ) {
		db.delete( "ReadReportSummary", "userId = ? " , new String[]{ values.getAsString( "userId" ) });
	}
	
	/**
	 * 刪除 Tickets
	 */
	private void deleteUserTickets( SQLiteDatabase db, ContentValues values ) {
		db.delete( "Tickets", "userId = ? " , new String[]{ values.getAsString( "userId" ) });
	}
	
	/**
	 * 刪除訂閱表內已不存在的 isbns
	 */
	private void deleteSubscriptionByIsbnIds( SQLiteDatabase db, String userId, ArrayList<String> isbns ) {
		// Deletes the user's subscriptions whose ISBN is not in the list. Example: isbns ["A","B"]
		// build "userId = ? AND bookISBN NOT IN ( ?, ?  ) " with args [userId, "A", "B"]; an empty
		// list deletes every row of the user.
		int count;
		if( isbns.size() < 1 )
			count = db.delete( "Subscription", "userId = ? " , new String[]{ userId });
		else {
			String t = "userId = ? AND bookISBN NOT IN ( ";
			String t2 = "";
			String[] t3 = new String[isbns.size() + 1];
			t3[0] = String.valueOf( userId );
			for( int i = 0; i < isbns.size(); i++ ) {
				t3[i + 1] = isbns.get( i );
				
				if( i == isbns.size() - 1 )
					t2 += "? ";
				else
					t2 += "?, ";
			}
			
			count = db.delete( "Subscription", t + t2 + " ) " , t3 );
		}
		
		// The count is only logged; callers get nothing back.
		SystemManager.dbgLog( "CloudUpdateProvider", "deleteSubscriptionByIsbnIds count=" + count );
	}
	
	/**
	 * 刪除 BookMark
	 */
	private void deleteBookMark( SQLiteDatabase db, String userId, ArrayList<String> syncIds ) {
		// Builds "?, ?, ..." with one placeholder per syncId after the leading userId argument; an
		// empty list would leave "IN (  )", which is why the caller checks the size first.
		String t = "";
		String[] bookMarkIds = new String[syncIds.size() + 1];
		bookMarkIds[0] = String.valueOf( userId );
		if( syncIds.size() > 0 ) {
			for( int i = 0; i < syncIds.size(); i++ ) {
				t += ( t.equals("") ? "":", " ) + "?";
				bookMarkIds[i + 1] = syncIds.get( i );
			}
		}
		
		db.delete( "BookMark", "userId = ? AND syncId IN ( "+t+" )" , bookMarkIds);
	}
	
	/**
	 * 刪除 BookMemo
	 */
	private void deleteBookMemo( SQLiteDatabase db, String userId, ArrayList<String> syncIds ) {
		String t = "";
		String[] bookMarkIds = new String[syncIds.size() + 1];
		bookMarkIds[0] = String.valueOf( userId );
		if( syncIds.size() > 0 ) {
			for( int i = 0; i < syncIds.size(); i++ ) {
				t += ( t.equals("") ? "":", " ) + "?";
				bookMarkIds[i + 1] = syncIds.get( i );
			}
		}
		
		db.delete( "BookMemo", "userId = ? AND syncId IN ( "+t+" )" , bookMarkIds);
	}
	
	/**
	 * 刪除 BookDrawLine
	 */
	private void deleteBookDrawline( SQLiteDatabase db, String userId, ArrayList<String> syncIds ) {
		String t = "";
		String[] bookmarkIds = new String[syncIds.size() + 1];
		bookmarkIds[0] = String.valueOf( userId );
		if( syncIds.size() > 0 ) {
			for( int i = 0; i < syncIds.size(); i++ ) {
				t += ( t.equals("") ? "":", " ) + "?";
				bookmarkIds[i + 1] = syncIds.get( i );
			}
		}
		
		db.delete( "BookDrawLine", "userId = ? AND syncId IN ( "+t+" )" , bookmarkIds );
	}
	
	/**
	 * CustomCategories rows are matched on four columns at once, so a row differing in any of them
	 * is inserted as a new row.
	 */
	private int serverUpdatePkgCategory( SQLiteDatabase db, ContentValues values ) {
		if( values == null )
			return -1;
		
		return db.update( "CustomCategories", values, "userId = ? AND customCategoryId = ? AND categorySourceType = ? AND packageId = ?", 
				new String[]{ values.getAsString( "userId" ), values.getAsString( "customCategoryId" ), values.getAsString("categorySourceType"), values.getAsString("packageId") } );
	}
}
