package com.cyvoria.eReader.business.logic;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import com.cyvoria.eReader.activity.BlogArticleReaderActivity;
import com.cyvoria.eReader.data.CookieClickLogRequestParam;
import com.cyvoria.eReader.data.HideBookDownloadLogRequestParam;
import com.cyvoria.eReader.data.IapUnSendData;
import com.cyvoria.eReader.data.UserDownloadLogRequestParam;
import com.cyvoria.eReader.db.provider.BookDBProvider;
import com.cyvoria.eReader.db.provider.BookMutliCmdProvider;
import com.cyvoria.eReader.fragment.blog.BlogArticleFragment;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.communication.RequestType;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.server.data.Audio;
import com.cyvoria.eReader.server.data.ServerBook;
import com.cyvoria.eReader.server.data.ServerHomeData;
import com.cyvoria.eReader.server.data.ServerNewRelease;
import com.cyvoria.eReader.server.data.ServerReadUsual;
import com.cyvoria.eReader.server.data.ServerSearchResult;
import com.cyvoria.eReader.server.data.ServerUserDownloadRecord;
import com.cyvoria.eReader.server.data.ServerUserDownloadRecords;
import java.util.ArrayList;
import java.util.List;

public class SyncDataLogic {

	private Context cxt;

	/**
	 * Replaces every ReadUsual row for this user and package: old rows are deleted first, then
	 * books (type 0) and audios (type 1) are inserted in one bulk call. Returns the provider's
	 * inserted count, or -1 when there was nothing to insert; the delete still happens in that
	 * case, so an empty response leaves the table empty for this pair. readUsual.data must be
	 * non-null.
	 */
	public int parseReadUsual(ServerReadUsual readUsual, String userId, String packageId) {
		// Deleting before building the rows means a failure while reading the server data still
		// leaves the old rows removed.
		clearReadUsual(userId, packageId);

		List<ContentValues> contentValuesList = new ArrayList<ContentValues>();
		if (readUsual.data.books != null && readUsual.data.books.size() > 0) {
			for (ServerBook book : readUsual.data.books) {
				ContentValues values = new ContentValues();
				values.put("userId", userId);
				values.put("packageId", packageId);
				values.put("type", 0);

				values.put("allformat", book.allformat);
				values.put("bookAuthor", book.book_author);
				values.put("bookCoverGiantURL", book.book_cover_giant);
				values.put("bookCoverHugeURL", book.book_cover_huge);
				values.put("bookCoverLargeURL", book.book_cover_large);
				values.put("bookCoverURL", book.book_cover);
				values.put("bookCP", book.book_cp);
				values.put("bookId", book.book_id);

				values.put("categoryId", book.getBook_category());

				values.put("bookMd5", book.book_md5);
				values.put("ISBNId", book.book_ISBN);
				values.put("ISBNName", book.book_isbn_name);
				values.put("bookName", book.book_name);
				values.put("format", book.format);
				values.put("fileSize", book.filesize);
				values.put("book_orderTime", book.book_orderTime);
				values.put("book_orderTime_t", book.book_orderTime_t);
				values.put("book_end_time", book.book_end_time);
				values.put("book_start_time", book.book_start_time);
				// A missing ttsflag is stored as "2" and a missing special_reader as "0", so these
				// columns are never null for book rows.
				values.put("ttsflag", book.ttsflag != null ? book.ttsflag : "2" );
				values.put("special_reader", book.special_reader != null ? book.special_reader : "0" );
				// Book rows use the ISBN alone as uniqueId, unlike audio rows, which include user
				// and package.
				values.put("uniqueId", book.book_ISBN);

				values.put("bookNamePinyin", book.book_product_name_pinyin);
				values.put("bookAuthorPinyin", book.book_author_pinyin);
				values.put("bookCPPinyin", book.book_cp_pinyin);

				// The version key is the ISBN joined to the version, or to the book id when the
				// version is null, empty or the text "null" (case-sensitive here). For ISBN "A1"
				// and version "3" this stores "A13"; with no version and id "77" it stores "A177".
				if(book.book_version == null || "".equals(book.book_version) || "null".equals(book.book_version)){
					// use Book Id
					values.put("bookVersion", book.book_ISBN + book.book_id);
				}else{
					// use Book Version
					values.put("bookVersion", book.book_ISBN + book.book_version);
				}
				// subCategoryId is left out of the row when null rather than written as null, so
				// the provider's column default applies.
				if(book.book_subcategory != null){
					values.put("subCategoryId", book.book_subcategory);
				}

				// Only the exact string "1" counts as multimedia; any other value or null stores
				// 0.
				boolean isMultiMedia = (book.multimedia != null) && (book.multimedia.equals("1"));
				values.put("multiMedia", isMultiMedia ? 1 : 0 );

				values.put("layer_1_seq", book.layer_1_seq);

				contentValuesList.add(values);
			}
		}

		if (readUsual.data.audios != null && readUsual.data.audios.size() > 0) {
			for (Audio book : readUsual.data.audios) {
				String categoryId = book.getCat_id();

				ContentValues values = new ContentValues();
				values.put("userId", userId);
				values.put("packageId", packageId);
				values.put("type", 1);
				values.put("categoryId", categoryId);
				values.put("ori_categoryId", categoryId);
				// Audio rows have no ISBN, so uniqueId is built from user, package and product id
				// joined with no separator; for user "u1", package "p2", product "9" it is
				// "u1p29".
				values.put("uniqueId", userId + packageId + book.getProduct_id());

				values.put("product_id", book.getProduct_id());
				values.put("product_name", book.getProduct_name());
				values.put("cover_path", book.getCover_path());
				values.put("author", book.getAuthor());
				values.put("author_ori", book.getAuthor_ori());
				values.put("cp", book.getCp());
				values.put("cp_ori", book.getCp_ori());
				values.put("desc", book.getDesc());
				values.put("online_date", "" + book.getOnline_date());
				values.put("offline_date", "" + book.getOffline_date());
				values.put("released", "" + book.getReleased());

				values.put("layer_1_seq", book.layer_1_seq);

				contentValuesList.add(values);
			}
		}

		// bulkInsert is only called with at least one row; -1 separates "nothing to insert" from a
		// provider result of 0.
		if (contentValuesList.size() > 0) {
			ContentValues[] contentValuesArray = new ContentValues[contentValuesList.size()];
			contentValuesList.toArray(contentValuesArray);
			return (cxt.getContentResolver().bulkInsert(BookDBProvider.URI_ReadUsual, contentValuesArray));

		}

		return -1;
	}

	/**
	 * Returns the number of Popular rows deleted for this user and package.
	 */
	public int clearPopular(String userId, String packageId) {
		String selection = "userId = ?  AND packageId = ? ";
		String[] selectionArgs = new String[] { userId, packageId };
		int deletedRows = cxt.getContentResolver().delete(BookDBProvider.URI_Popular, selection, selectionArgs);
		return deletedRows;
	}

	/**
	 * Same replace-then-insert as parseNewRelease, but reads the lists straight from home data.
	 * Both write to the NewRelease table, so whichever runs last wins for this user and package.
	 */
	public int parseNewReleaseByHome(ServerHomeData.HomeData homeData, String userId, String packageId) {
		clearNewRelease(userId, packageId);

		List<ContentValues> contentValuesList = new ArrayList<ContentValues>();

		// Parse book
		if (homeData.books != null && homeData.books.size() > 0) {
			for (ServerBook book : homeData.books) {
				ContentValues values = new ContentValues();
				values.put("userId", userId);
				values.put("packageId", packageId);
				values.put("type", 0);

				values.put("allformat", book.allformat);
				values.put("bookAuthor", book.book_author);
				values.put("bookCoverGiantURL", book.book_cover_giant);
				values.put("bookCoverHugeURL", book.book_cover_huge);
				values.put("bookCoverLargeURL", book.book_cover_large);
				values.put("bookCoverURL", book.book_cover);
				values.put("bookCP", book.book_cp);
				values.put("bookId", book.book_id);

				values.put("categoryId", book.getBook_category());

				values.put("bookMd5", book.book_md5);
				values.put("ISBNId", book.book_ISBN);
				values.put("ISBNName", book.book_isbn_name);
				values.put("bookName", book.book_name);
				values.put("format", book.format);
				values.put("fileSize", book.filesize);
				values.put("book_orderTime", book.book_orderTime);
				values.put("book_orderTime_t", book.book_orderTime_t);
				values.put("book_end_time", book.book_end_time);
				values.put("book_start_time", book.book_start_time);
				values.put("ttsflag", book.ttsflag != null ? book.ttsflag : "2" );
				values.put("special_reader", book.special_reader != null ? book.special_reader : "0" );
				values.put("uniqueId", book.book_ISBN);

				values.put("bookNamePinyin", book.book_product_name_pinyin);
				values.put("bookAuthorPinyin", book.book_author_pinyin);
				values.put("bookCPPinyin", book.book_cp_pinyin);

				if(book.book_version == null || "".equals(book.book_version) || "null".equals(book.book_version)){
					// use Book Id
					values.put("bookVersion", book.book_ISBN + book.book_id);
				}else{
					// use Book Version
					values.put("bookVersion", book.book_ISBN + book.book_version);
				}
				if(book.book_subcategory != null){
					values.put("subCategoryId", book.book_subcategory);
				}

				boolean isMultiMedia = (book.multimedia != null) && (book.multimedia.equals("1"));
				values.put("multiMedia", isMultiMedia ? 1 : 0 );

				values.put("layer_1_seq", book.layer_1_seq);

				contentValuesList.add(values);
			}
		}

		// Parse audio
		if (homeData.audios != null && homeData.audios.size() > 0) {
			for (Audio book : homeData.audios) {
				String categoryId = book.getCat_id();

				ContentValues values = new ContentValues();
				values.put("userId", userId);
				values.put("packageId", packageId);
				values.put("type", 1);
				values.put("categoryId", categoryId);
				values.put("ori_categoryId", categoryId);
				values.put("uniqueId", userId + packageId + book.getProduct_id());

				values.put("product_id", book.getProduct_id());
				values.put("product_name", book.getProduct_name());
				values.put("cover_path", book.getCover_path());
				values.put("author", book.getAuthor());
				values.put("author_ori", book.getAuthor_ori());
				values.put("cp", book.getCp());
				values.put("cp_ori", book.getCp_ori());
				values.put("desc", book.getDesc());
				values.put("online_date", "" + book.getOnline_date());
				values.put("offline_date", "" + book.getOffline_date());
				values.put("released", "" + book.getReleased());

				values.put("layer_1_seq", book.layer_1_seq);

				contentValuesList.add(values);
			}
		}

		if (contentValuesList.size() > 0) {
			ContentValues[] contentValuesArray = new ContentValues[contentValuesList.size()];
			contentValuesList.toArray(contentValuesArray);
			return (cxt.getContentResolver().bulkInsert(BookDBProvider.URI_NewRelease, contentValuesArray));

		}

		return -1;
	}

	/**
	 * Clears NewRelease rows for this user and package, then bulk-inserts books as type 0 and
	 * audios as type 1. Returns the inserted count, or -1 when both lists are empty or null.
	 * newRelease.data must be non-null.
	 */
	public int parseNewRelease(ServerNewRelease newRelease, String userId, String packageId) {
		clearNewRelease(userId, packageId);

		List<ContentValues> contentValuesList = new ArrayList<ContentValues>();
		if (newRelease.data.books != null && newRelease.data.books.size() > 0) {
			for (ServerBook book : newRelease.data.books) {
				ContentValues values = new ContentValues();
				values.put("userId", userId);
				values.put("packageId", packageId);
				values.put("type", 0);

				values.put("allformat", book.allformat);
				values.put("bookAuthor", book.book_author);
				values.put("bookCoverGiantURL", book.book_cover_giant);
				values.put("bookCoverHugeURL", book.book_cover_huge);
				values.put("bookCoverLargeURL", book.book_cover_large);
				values.put("bookCoverURL", book.book_cover);
				values.put("bookCP", book.book_cp);
				values.put("bookId", book.book_id);

				values.put("categoryId", book.getBook_category());

				values.put("bookMd5", book.book_md5);
				values.put("ISBNId", book.book_ISBN);
				values.put("ISBNName", book.book_isbn_name);
				values.put("bookName", book.book_name);
				values.put("format", book.format);
				values.put("fileSize", book.filesize);
				values.put("book_orderTime", book.book_orderTime);
				values.put("book_orderTime_t", book.book_orderTime_t);
				values.put("book_end_time", book.book_end_time);
				values.put("book_start_time", book.book_start_time);
				values.put("ttsflag", book.ttsflag != null ? book.ttsflag : "2" );
				values.put("special_reader", book.special_reader != null ? book.special_reader : "0" );
				values.put("uniqueId", book.book_ISBN);

				values.put("bookNamePinyin", book.book_product_name_pinyin);
				values.put("bookAuthorPinyin", book.book_author_pinyin);
				values.put("bookCPPinyin", book.book_cp_pinyin);

				if(book.book_version == null || "".equals(book.book_version) || "null".equals(book.book_version)){
					// use Book Id
					values.put("bookVersion", book.book_ISBN + book.book_id);
				}else{
					// use Book Version
					values.put("bookVersion", book.book_ISBN + book.book_version);
				}
				if(book.book_subcategory != null){
					values.put("subCategoryId", book.book_subcategory);
				}

				boolean isMultiMedia = (book.multimedia != null) && (book.multimedia.equals("1"));
				values.put("multiMedia", isMultiMedia ? 1 : 0 );

				values.put("layer_1_seq", book.layer_1_seq);

				contentValuesList.add(values);
			}
		}

		if (newRelease.data.audios != null && newRelease.data.audios.size() > 0) {
			for (Audio book : newRelease.data.audios) {
				String categoryId = book.getCat_id();

				ContentValues values = new ContentValues();
				values.put("userId", userId);
				values.put("packageId", packageId);
				values.put("type", 1);
				values.put("categoryId", categoryId);
				values.put("ori_categoryId", categoryId);
				values.put("uniqueId", userId + packageId + book.getProduct_id());

				values.put("product_id", book.getProduct_id());
				values.put("product_name", book.getProduct_name());
				values.put("cover_path", book.getCover_path());
				values.put("author", book.getAuthor());
				values.put("author_ori", book.getAuthor_ori());
				values.put("cp", book.getCp());
				values.put("cp_ori", book.getCp_ori());
				values.put("desc", book.getDesc());
				values.put("online_date", "" + book.getOnline_date());
				values.put("offline_date", "" + book.getOffline_date());
				values.put("released", "" + book.getReleased());

				values.put("layer_1_seq", book.layer_1_seq);

				contentValuesList.add(values);
			}
		}

		if (contentValuesList.size() > 0) {
			ContentValues[] contentValuesArray = new ContentValues[contentValuesList.size()];
			contentValuesList.toArray(contentValuesArray);
			return (cxt.getContentResolver().bulkInsert(BookDBProvider.URI_NewRelease, contentValuesArray));

		}

		return -1;
	}

	public int clearNewRelease(String userId, String packageId) {
		String selection = "userId = ?  AND packageId = ? ";
		String[] selectionArgs = new String[] { userId, packageId };
		int deletedRows = cxt.getContentResolver().delete(BookDBProvider.URI_NewRelease, selection, selectionArgs);
		return deletedRows;
	}

	public int clearSearchResult(String userId) {
		String selection = "userId = ? ";
		String[] selectionArgs = new String[] { userId };
		int deletedRows = cxt.getContentResolver().delete(BookDBProvider.URI_WebSearchResult, selection, selectionArgs);
		return deletedRows;
	}

	/**
	 * Deletes every earlier search result for the user, whatever its searchId, then stores the new
	 * one. Types: 0 user books, 1 rent books, 2 single books. A null data block still clears the
	 * table and returns -1.
	 */
	public int parseSearchResult(ServerSearchResult searchResult, String userId, String searchId) {
		clearSearchResult(userId);

		List<ContentValues> contentValuesList = new ArrayList<ContentValues>();

		if ( searchResult.data != null ) {

			// 1. user book 
			if (searchResult.data.user_books != null && searchResult.data.user_books.size() > 0) {
				for (ServerSearchResult.BookResult book : searchResult.data.user_books) {
					ContentValues values = new ContentValues();
					values.put("userId", userId);
					values.put("type", 0);

					values.put("book_id", book.book_id);
					values.put("book_name", book.book_name);
					values.put("author", book.author);
					values.put("cover_path", book.cover_path);
					values.put("cp", book.cp);
					values.put("format", book.format);
					// Only single books carry a store page; user and rent books store an empty
					// string.
					values.put("store_page", "");
					values.put("searchId", searchId);

					contentValuesList.add(values);
				}
			}

			// 2. rent book 
			if (searchResult.data.rent_books != null && searchResult.data.rent_books.size() > 0) {
				for (ServerSearchResult.BookResult book : searchResult.data.rent_books) {
					ContentValues values = new ContentValues();
					values.put("userId", userId);
					values.put("type", 1);

					values.put("book_id", book.book_id);
					values.put("book_name", book.book_name);
					values.put("author", book.author);
					values.put("cover_path", book.cover_path);
					values.put("cp", book.cp);
					values.put("format", book.format);
					values.put("store_page", "");
					values.put("searchId", searchId);

					contentValuesList.add(values);
				}
			}

			// 3. single book 
			if (searchResult.data.single_books != null && searchResult.data.single_books.size() > 0) {
				for (ServerSearchResult.BookResult book : searchResult.data.single_books) {

					ContentValues values = new ContentValues();
					values.put("userId", userId);
					values.put("type", 2);

					values.put("book_id", book.book_id);
					values.put("book_name", book.book_name);
					values.put("author", book.author);
					values.put("cover_path", book.cover_path);
					values.put("cp", book.cp);
					values.put("format", book.format);
					values.put("store_page", book.store_page);
					values.put("searchId", searchId);

					contentValuesList.add(values);
				}
			}

		}

		if (contentValuesList.size() > 0) {
			ContentValues[] contentValuesArray = new ContentValues[contentValuesList.size()];
			contentValuesList.toArray(contentValuesArray);
			return (cxt.getContentResolver().bulkInsert(BookDBProvider.URI_WebSearchResult, contentValuesArray));

		}

		return -1;
	}
	
	public int clearUserDownloadRecord(String userId){
		String selection = "userId = ? ";
		String[] selectionArgs = new String[] { userId };
		int deletedRows = cxt.getContentResolver().delete(BookDBProvider.URI_DownloadHistory, selection, selectionArgs);
		return deletedRows;
	}
	
	/**
	 * Replaces the user's whole download history. A null recordResult or empty list clears the
	 * history and returns -1.
	 */
	public int parseUserDownloadRecord(ServerUserDownloadRecords recordResult, String userId){
		clearUserDownloadRecord(userId);
		
		List<ContentValues> contentValuesList = new ArrayList<ContentValues>();
		
		if ( recordResult != null ) {
			List<ServerUserDownloadRecord> book_list = recordResult.getBooks();
			if (book_list != null && book_list.size() > 0) {
				for (ServerUserDownloadRecord book : book_list) {
					ContentValues values = new ContentValues();
					values.put("userId", userId);
					
					values.put("bookId", book.getBook_id());
					values.put("ISBN", book.getISBN());
					values.put("bookName", book.getBook_name());
					values.put("bookAuthor", book.getBook_author());
					values.put("bookCp", book.getBook_cp());
					values.put("format", book.getFormat());
					values.put("desc", book.getDesc());
					values.put("bookCategory", book.getBook_category());
					values.put("bookCategoryName", book.getBook_category_name());
					values.put("bookCoverHuge", book.getBook_cover_huge());
					values.put("bookCoverLarage", book.getBook_cover_larage());
					values.put("downloadtime", book.getDownloadtime());
					
					// An empty fixCategory, a null one or the literal text "null" in any letter
					// case falls back to the record's own book category, so the column is filled
					// whenever book_category is.
					if(book.getFix_category() == null || book.getFix_category().equalsIgnoreCase("null") || book.getFix_category().isEmpty()) {
						values.put("fixCategory", book.getBook_category());
					} else {
						values.put("fixCategory", book.getFix_category());
					}
					
					// Same fallback as fixCategory: an empty, null or "null" name is replaced by
					// the plain category name.
					if(book.getFix_category_name() == null || book.getFix_category_name().equalsIgnoreCase("null") || book.getFix_category_name().isEmpty()) {
						values.put("fixCategoryName", book.getBook_category_name());
					} else {
						values.put("fixCategoryName", book.getFix_category_name());
					}
					
					// Marked 1 when either the category or the ISBN passes the 18X check, so a
					// record with an ordinary category but a flagged ISBN still counts as 18X.
					int _18X = BookDBManager.is18xCategoryOrIsbn(book.getBook_category()) || BookDBManager.is18xCategoryOrIsbn(book.getISBN()) ? 1 : 0;
					values.put("is18X", _18X);

					contentValuesList.add(values);					
				}
			}
		}
		
		if (contentValuesList.size() > 0) {
			ContentValues[] contentValuesArray = new ContentValues[contentValuesList.size()];
			contentValuesList.toArray(contentValuesArray);
			return (cxt.getContentResolver().bulkInsert(BookDBProvider.URI_DownloadHistory, contentValuesArray));
		}
		
		return -1;		
	}

	/**
	 * Any open blog reader is closed first so only one instance is kept, then a new one is started
	 * with the article data.
	 */
	public void openBlogReader(Context context, String articleId, String bookId, String articleUrl, boolean needLogin, BlogArticleFragment.ArticleIntent articleIntent, String gaCategory) {
		if(BlogArticleReaderActivity.activityWeakRef != null){
			Activity activity = BlogArticleReaderActivity.activityWeakRef.get();
			if(activity != null){
				activity.finish();
			}
		}

		Bundle bundle = new Bundle();
		bundle.putString("BUNDLE_BLOG_ARTICLE_URL", articleUrl);
		bundle.putString("BUNDLE_BLOG_ARTICLE_ID", articleId);
		bundle.putString("BUNDLE_BLOG_BOOK_ID", bookId);
		bundle.putBoolean("BUNDLE_BLOG_NEED_LOGIN", needLogin);

		bundle.putString("BUNDLE_GA_CATEGORY", gaCategory);

		// A null articleIntent is treated as BLOG; any enum value other than BLOG or OMIA leaves
		// the key unset.
		if( articleIntent != null ){
			switch( articleIntent ){
			case BLOG: bundle.putString("BUNDLE_IS_OMIA_ARTICLE", "BLOG"); break;
			case OMIA: bundle.putString("BUNDLE_IS_OMIA_ARTICLE", "OMIA"); break;
			default: break;
			}
		}else{
			bundle.putString("BUNDLE_IS_OMIA_ARTICLE", "BLOG");
		}

		Intent intent = new Intent();
		intent.putExtras(bundle);
		intent.setClass(context, BlogArticleReaderActivity.class);
		context.startActivity(intent);
	}

	public void openBlogReader(Context context, String articleId, String bookId, String articleUrl, boolean needLogin, BlogArticleFragment.ArticleIntent articleIntent) {
		openBlogReader(context, articleId, bookId, articleUrl, needLogin, articleIntent, null);
	}

	public void openBlogReader(Context context, String articleId, String articleUrl, boolean needLogin){
		// The book id is passed as an empty string, not null, and the call goes through the
		// overload that leaves the GA category null.
		openBlogReader(context, articleId, "" /*bookid*/, articleUrl, needLogin, BlogArticleFragment.ArticleIntent.BLOG);
	}
	
	public int clearNewRentPackageFlag(String userId, String packageId){
		return BookDBManager.getInst().clearNewRentPackageFlag(userId, packageId);
	}

	/**
	 * The provider does not see the direct database change, so the bookshelf package filter URI is
	 * notified by hand to refresh its observers.
	 */
	public void clearAllNewRentPackageFlag(String userId){
		BookDBManager.getInst().clearAllNewRentPackageFlag(userId);
		
		cxt.getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetBookshelfUserFilterPackage, null);
	}
	
	/**
	 * Returns the id that addRequestTask gives for the queued task; the log is sent later by the
	 * task queue, not here.
	 */
	public long sendUserDownloadLogV5(UserDownloadLogRequestParam param) {
		return HamiBookTaskLogic.getInstance().addRequestTask(RequestType.SET_USER_DOWNLOAD_LOG_V5, param);
	}
	
	public long sendCookieClickLogV5(CookieClickLogRequestParam param) {
		return HamiBookTaskLogic.getInstance().addRequestTask(RequestType.SET_COOKIE_CLICK_LOG_V5, param);
	}
	
	public long hideBookDownloadLogV5(HideBookDownloadLogRequestParam param) {
		return HamiBookTaskLogic.getInstance().addRequestTask(RequestType.HIDE_BOOK_DOWNLOAD_LOG_V5, param);
	}
	
	public void getIapInfo(){
		HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_IAP_INFO); 
	}

	/**
	 * Queues the receipt at the given index of the stored unsent list. Returns false without
	 * queuing when the list is null or empty or the index is past its end; a negative index is not
	 * checked and makes get throw.
	 */
	public boolean sendIapReceipt(int unSend_iap_index){
		List<IapUnSendData> unsendIapList = UserPreferencesManager.getInstance().getUnSendIapTokenList();
		if((unsendIapList == null) || 
			(unsendIapList.size() == 0) || 
			(unSend_iap_index >= unsendIapList.size())){
			return false;
		}
			
		// The list is read once above, so both fields come from the same snapshot.
		HamiBookTaskLogic.getInstance().addRequestTask(RequestType.SEND_IAP_RECEIPT, 
				UserPreferencesManager.getInstance().getSessionId(), 
				unsendIapList.get(unSend_iap_index).itemId,
				unsendIapList.get(unSend_iap_index).token);
		return true;
	}
}
