package com.cyvoria.eReader.business.logic;

import android.content.ContentValues;
import android.content.Context;
import android.util.Pair;
import com.cyvoria.eReader.db.provider.BookDBProvider;
import com.cyvoria.eReader.server.data.Audio;
import com.cyvoria.eReader.server.data.ServerBook;
import com.cyvoria.eReader.server.data.ServerHomeData;
import com.cyvoria.eReader.server.data.ServerOMIAEventArticle;
import com.cyvoria.eReader.server.data.ServerPopular;
import java.util.ArrayList;
import java.util.List;

public class SyncDataLogic {
	private Context cxt;

	/**
	 * Deletes every read-usual row that matches both userId and packageId, and returns the number
	 * of rows the provider reports as deleted. The -1 starting value is always replaced by the
	 * delete result.
	 */
	public int clearReadUsual(String userId, String packageId){
		int result = -1;
		String where = "userId = ?  AND packageId = ? ";
		String[] args = new String[] { userId, packageId };
		result = cxt.getContentResolver().delete(BookDBProvider.URI_ReadUsual, where, args);
		return result;
	}

	/**
	 * Rebuilds the home module rows and their item rows for one user and package. Each module gets
	 * one row in URI_CommonModule. Each of its books (type 0), audios (type 1) and articles (type
	 * 2) gets a row in URI_CommonModuleData that repeats the module's cat_id, name and priority.
	 * Returns the two bulkInsert counts, with -1 for a table that got no rows.
	 */
	public Pair<Integer, Integer> parseModuleByHome(
			List<ServerHomeData.ModuleData> datas, String userId, String packageId) {
		int resultHome = -1;
		int resultHomeData = -1;

		// Old rows for this user and package are cleared before any new row is built. The call
		// always rebuilds the tables rather than merging into them, even when the list holds
		// nothing to insert.
		clearModule(userId, packageId, "");
		clearModuleData(userId, packageId , "");

		List<ContentValues> contentValuesHome = new ArrayList<ContentValues>();
		List<ContentValues> contentValuesHomeData = new ArrayList<ContentValues>();
		for (ServerHomeData.ModuleData module : datas) {
			boolean hasSecondLayer = true;
			ContentValues cvh = new ContentValues();
			String cat_id = module.cat_id;
			String name = module.name;
			// A priority that is not a number throws NumberFormatException here. The module tables
			// have already been cleared above, so the exception leaves them empty for this user
			// and package.
			int priority = Integer.parseInt(module.priority);
			cvh.put("cat_id", cat_id);
			cvh.put("name", name);
			cvh.put("priority", priority);
			cvh.put("userId", userId);
			cvh.put("packageId", packageId);
			if(module.data !=null && (module.data.books !=null && module.data.books.size() > 0)){
				for(ServerBook book : module.data.books){
					ContentValues cvhd = new ContentValues();
					cvhd.put("cat_id", cat_id);
					cvhd.put("name", name);
					cvhd.put("priority", priority);
					cvhd.put("userId", userId);
					cvhd.put("packageId", packageId);
					cvhd.put("type", 0);
					
					cvhd.put("allformat", book.allformat);
					cvhd.put("bookAuthor", book.book_author);
					cvhd.put("bookCoverGiantURL",
							book.book_cover_giant);
					cvhd.put("bookCoverHugeURL",
							book.book_cover_huge);
					cvhd.put("bookCoverLargeURL",
							book.book_cover_large);
					cvhd.put("bookCoverURL", book.book_cover);
					cvhd.put("bookCP", book.book_cp);
					cvhd.put("bookId", book.book_id);
					cvhd.put("categoryId", book.getBook_category());
					cvhd.put("bookMd5", book.book_md5);
					cvhd.put("ISBNId", book.book_ISBN);
					cvhd.put("ISBNName", book.book_isbn_name);
					cvhd.put("bookName", book.book_name);
					cvhd.put("format", book.format);
					cvhd.put("fileSize", book.filesize);
					cvhd.put("book_orderTime", book.book_orderTime);
					cvhd.put("book_orderTime_t", book.book_orderTime_t);
					cvhd.put("book_end_time", book.book_end_time);
					cvhd.put("book_start_time",
							book.book_start_time);
					// A missing ttsflag is stored as "2" and a missing special_reader as "0", so
					// these columns always get a value, never null.
					cvhd.put("ttsflag",
							book.ttsflag != null ? book.ttsflag : "2");
					cvhd.put("special_reader",
							book.special_reader != null ? book.special_reader
									: "0");
					// For books, the ISBN alone is the uniqueId. Two books with the same ISBN get
					// the same uniqueId, even under different modules or users.
					cvhd.put("uniqueId", book.book_ISBN);
					cvhd.put("bookNamePinyin",
							book.book_product_name_pinyin);
					cvhd.put("bookAuthorPinyin",
							book.book_author_pinyin);
					cvhd.put("bookCPPinyin", book.book_cp_pinyin);
					// The version is used only when it is non-null, non-empty and not the literal
					// text "null". For example, ISBN "978X" with version "3" gives "978X3".
					// Otherwise the book id is appended instead, so "978X" with id "12" gives
					// "978X12".
					if (book.book_version != null
							&& !"".equals(book.book_version)
							&& !"null".equals(book.book_version))
						cvhd.put("bookVersion",
								book.book_ISBN + book.book_version);
					else {
						cvhd.put("bookVersion", book.book_ISBN
								+ book.book_id);
					}
					// The subcategory column is left out of the row, not set to null, when the
					// server sends none.
					if(book.book_subcategory!=null){
						cvhd.put("subCategoryId", book.book_subcategory);
					}
					// Only the exact string "1" maps to 1. Null or any other value is stored as 0.
					cvhd.put("multiMedia", ((book.multimedia!=null&&book.multimedia.equals("1"))?1:0));
					// One item whose layer_2_seq is Integer.MAX_VALUE marks the whole module as
					// having no second layer. Books, audios and articles all feed the same flag,
					// and nothing sets it back to true within a module.
					if(book.layer_2_seq == Integer.MAX_VALUE)
						hasSecondLayer = false;
					cvhd.put("layer_1_seq", book.layer_1_seq);
					cvhd.put("layer_2_seq", book.layer_2_seq);
					contentValuesHomeData.add(cvhd);
				}
			}
			
			if(module.data !=null && (module.data.audios !=null && module.data.audios.size() > 0)){
				for(Audio audio : module.data.audios){
					ContentValues cvhd = new ContentValues();
					// The audio's own category id goes into both categoryId and ori_categoryId.
					// The module's cat_id is still stored separately.
					String div_cat_id = audio.getCat_id();
					cvhd.put("cat_id", cat_id);
					cvhd.put("name", name);
					cvhd.put("priority", priority);
					cvhd.put("userId", userId);
					cvhd.put("packageId", packageId);
					cvhd.put("type", 1);
					cvhd.put("categoryId", div_cat_id);
					cvhd.put("ori_categoryId", div_cat_id);
					// An audio's uniqueId joins the user, package and product id with no
					// separator. For example, "u1", "p2" and "55" give "u1p255".
					cvhd.put("uniqueId", userId + packageId + audio.getProduct_id());
					cvhd.put("product_id", audio.getProduct_id());
					cvhd.put("product_name", audio.getProduct_name());
					cvhd.put("cover_path", audio.getCover_path());
					cvhd.put("author", audio.getAuthor());
					cvhd.put("author_ori", audio.getAuthor_ori());
					cvhd.put("cp", audio.getCp());
					cvhd.put("cp_ori", audio.getCp_ori());
					cvhd.put("desc", audio.getDesc());
					// These values are turned into strings with +"" before storing. A null object
					// reference would become the text "null".
					cvhd.put("online_date", audio.getOnline_date()+"");
					cvhd.put("offline_date", audio.getOffline_date()+"");
					cvhd.put("released", audio.getReleased()+"");
					if(audio.layer_2_seq == Integer.MAX_VALUE)
						hasSecondLayer = false;
					cvhd.put("layer_1_seq", audio.layer_1_seq);
					cvhd.put("layer_2_seq", audio.layer_2_seq);
					contentValuesHomeData.add(cvhd);
				}
			}
			if(module.data !=null && (module.data.omias !=null && module.data.omias.size() > 0)){
				for(ServerOMIAEventArticle.ArticleData omia : module.data.omias){
					ContentValues cvhd = new ContentValues();
					cvhd.put("cat_id", cat_id);
					cvhd.put("name", name);
					cvhd.put("priority", priority);
					cvhd.put("userId", userId);
					cvhd.put("packageId", packageId);
					cvhd.put("type", 2);
					cvhd.put("image_url", omia.image_url);
					cvhd.put("project_and_article_title", omia.project_and_article_title);
					cvhd.put("author_name_and_title", omia.author_name_and_title);
					cvhd.put("bookId", omia.book_id);
					cvhd.put("url", omia.url);
					cvhd.put("project_title", omia.project_title);
					cvhd.put("article_title", omia.article_title);
					cvhd.put("author_name", omia.author_name);
					cvhd.put("author_title", omia.author_title);
					cvhd.put("article_id", omia.article_id);
					cvhd.put("project_tag_id", omia.project_tag_id);
					cvhd.put("project_tag_title", omia.project_tag_title);
					cvhd.put("mission", omia.mission);
					if(omia.layer_2_seq == Integer.MAX_VALUE)
						hasSecondLayer = false;
					cvhd.put("layer_1_seq", omia.layer_1_seq);
					cvhd.put("layer_2_seq", omia.layer_2_seq);
					// An article's uniqueId is the book id followed by the article id. If both are
					// numbers, + adds them instead of joining them, so check their types before
					// changing this.
					cvhd.put("uniqueId", omia.book_id + omia.article_id);
					contentValuesHomeData.add(cvhd);
				}
			}
			// This is written only after all three item loops, because any of them can clear
			// hasSecondLayer. Moving this put above the loops would always store 1.
			cvh.put("hasSecondLayer", hasSecondLayer ? 1 : 0);
			// Set to 1 when the module has no data at all, or when both the audio and article
			// lists are null or empty. A module with no books and no other items still counts as
			// book-only.
			cvh.put("isBookOnly", module.data == null || ((module.data.audios == null || module.data.audios .size() <= 0) && 
					(module.data.omias == null || module.data.omias.size() <= 0)) ? 1: 0);
			contentValuesHome.add(cvh);
		}
		// bulkInsert runs only when at least one row was built. With an empty module list the
		// result stays -1, and the tables remain cleared.
		if (contentValuesHome.size() > 0) {
			ContentValues[] bidv = new ContentValues[contentValuesHome.size()];
			contentValuesHome.toArray(bidv);
			resultHome = cxt.getContentResolver().bulkInsert(
					BookDBProvider.URI_CommonModule, bidv);
		}
		if(contentValuesHomeData.size() > 0){
			ContentValues[] bidv = new ContentValues[contentValuesHomeData.size()];
			contentValuesHomeData.toArray(bidv);
			resultHomeData = cxt.getContentResolver().bulkInsert(
					BookDBProvider.URI_CommonModuleData, bidv);
		}
		return new Pair<>(resultHome, resultHomeData);
	}
	
	/**
	 * Rebuilds the popular rows for one user and package from the home data. Books, audios and
	 * articles share URI_Popular, told apart by type 0, 1 and 2. Returns the bulkInsert count, or
	 * -1 if nothing was inserted.
	 */
	public int parsePopularByHome(ServerHomeData.HomeData homeData, String userId,
			String packageId) {
		int result = -1;
		// The popular rows are cleared first, so an empty or null list in homeData leaves the
		// table empty for this user and package.
		clearPopular(userId, packageId);
		List<ContentValues> contentValues = new ArrayList<ContentValues>();
		// A null list and an empty list are both skipped, and neither stops the later lists from
		// being processed.
		if(homeData.books !=null && homeData.books.size() > 0){
			for(ServerBook book : homeData.books){
				ContentValues cv = new ContentValues();
				cv.put("userId", userId);
				cv.put("packageId", packageId);
				cv.put("type", 0);
				cv.put("allformat", book.allformat);
				cv.put("bookAuthor", book.book_author);
				cv.put("bookCoverGiantURL",
						book.book_cover_giant);
				cv.put("bookCoverHugeURL",
						book.book_cover_huge);
				cv.put("bookCoverLargeURL",
						book.book_cover_large);
				cv.put("bookCoverURL", book.book_cover);
				cv.put("bookCP", book.book_cp);
				cv.put("bookId", book.book_id);
				cv.put("categoryId", book.getBook_category());
				cv.put("bookMd5", book.book_md5);
				cv.put("ISBNId", book.book_ISBN);
				cv.put("ISBNName", book.book_isbn_name);
				cv.put("bookName", book.book_name);
				cv.put("format", book.format);
				cv.put("fileSize", book.filesize);
				cv.put("book_orderTime", book.book_orderTime);
				cv.put("book_orderTime_t", book.book_orderTime_t);
				cv.put("book_end_time", book.book_end_time);
				cv.put("book_start_time",
						book.book_start_time);
				cv.put("ttsflag",
						book.ttsflag != null ? book.ttsflag : "2");
				cv.put("special_reader",
						book.special_reader != null ? book.special_reader
								: "0");
				cv.put("uniqueId", book.book_ISBN);
				cv.put("bookNamePinyin",
						book.book_product_name_pinyin);
				cv.put("bookAuthorPinyin",
						book.book_author_pinyin);
				cv.put("bookCPPinyin", book.book_cp_pinyin);
				if (book.book_version != null
						&& !"".equals(book.book_version)
						&& !"null".equals(book.book_version))
					cv.put("bookVersion",
							book.book_ISBN + book.book_version);
				else {
					cv.put("bookVersion", book.book_ISBN
							+ book.book_id);
				}
				if(book.book_subcategory!=null){
					cv.put("subCategoryId", book.book_subcategory);
				}
				cv.put("multiMedia", ((book.multimedia!=null&&book.multimedia.equals("1"))?1:0));
				cv.put("layer_1_seq", book.layer_1_seq);
				cv.put("layer_2_seq", book.layer_2_seq);
				
				contentValues.add(cv);
			}
		}
		
		if(homeData.audios !=null && homeData.audios.size() > 0){
			for(Audio audio : homeData.audios){
				ContentValues cv = new ContentValues();
				String div_cat_id = audio.getCat_id();
				cv.put("userId", userId);
				cv.put("packageId", packageId);
				cv.put("type", 1);
				cv.put("categoryId", div_cat_id);
				cv.put("ori_categoryId", div_cat_id);
				cv.put("uniqueId", userId + packageId + audio.getProduct_id());
				cv.put("product_id", audio.getProduct_id());
				cv.put("product_name", audio.getProduct_name());
				cv.put("cover_path", audio.getCover_path());
				cv.put("author", audio.getAuthor());
				cv.put("author_ori", audio.getAuthor_ori());
				cv.put("cp", audio.getCp());
				cv.put("cp_ori", audio.getCp_ori());
				cv.put("desc", audio.getDesc());
				cv.put("online_date", audio.getOnline_date()+"");
				cv.put("offline_date", audio.getOffline_date()+"");
				cv.put("released", audio.getReleased()+"");
				cv.put("layer_1_seq", audio.layer_1_seq);
				cv.put("layer_2_seq", audio.layer_2_seq);
				contentValues.add(cv);
			}
		}
		
		if(homeData.omias !=null && homeData.omias.size() > 0){
			for(ServerOMIAEventArticle.ArticleData omia : homeData.omias){
				ContentValues cv = new ContentValues();
				cv.put("userId", userId);
				cv.put("packageId", packageId);
				cv.put("type", 2);
				cv.put("image_url", omia.image_url);
				cv.put("project_and_article_title", omia.project_and_article_title);
				cv.put("author_name_and_title", omia.author_name_and_title);
				cv.put("bookId", omia.book_id);
				cv.put("url", omia.url);
				cv.put("project_title", omia.project_title);
				cv.put("article_title", omia.article_title);
				cv.put("author_name", omia.author_name);
				cv.put("author_title", omia.author_title);
				cv.put("article_id", omia.article_id);
				cv.put("project_tag_id", omia.project_tag_id);
				cv.put("project_tag_title", omia.project_tag_title);
				cv.put("mission", omia.mission);
				cv.put("layer_1_seq", omia.layer_1_seq);
				cv.put("layer_2_seq", omia.layer_2_seq);
				cv.put("uniqueId", omia.book_id + omia.article_id);
				contentValues.add(cv);
			}
		}
		
		if (contentValues.size() > 0) {
			ContentValues[] cv = new ContentValues[contentValues.size()];
			contentValues.toArray(cv);
			result = cxt.getContentResolver().bulkInsert(
					BookDBProvider.URI_Popular, cv);
		}
		return result;
	}

	/**
	 * This does the same popular rebuild as parsePopularByHome, but reads the lists from
	 * popular.data. popular.data must be non-null, or the first list check throws.
	 */
	public int parsePopular(ServerPopular popular, String userId,
			String packageId) {
		int result = -1;
		clearPopular(userId, packageId);
		List<ContentValues> contentValues = new ArrayList<ContentValues>();
		if(popular.data.books !=null && popular.data.books.size() > 0){
			for(ServerBook book : popular.data.books){
				ContentValues cv = new ContentValues();
				cv.put("userId", userId);
				cv.put("packageId", packageId);
				cv.put("type", 0);
				cv.put("allformat", book.allformat);
				cv.put("bookAuthor", book.book_author);
				cv.put("bookCoverGiantURL",
						book.book_cover_giant);
				cv.put("bookCoverHugeURL",
						book.book_cover_huge);
				cv.put("bookCoverLargeURL",
						book.book_cover_large);
				cv.put("bookCoverURL", book.book_cover);
				cv.put("bookCP", book.book_cp);
				cv.put("bookId", book.book_id);
				cv.put("categoryId", book.getBook_category());
				cv.put("bookMd5", book.book_md5);
				cv.put("ISBNId", book.book_ISBN);
				cv.put("ISBNName", book.book_isbn_name);
				cv.put("bookName", book.book_name);
				cv.put("format", book.format);
				cv.put("fileSize", book.filesize);
				cv.put("book_orderTime", book.book_orderTime);
				cv.put("book_orderTime_t", book.book_orderTime_t);
				cv.put("book_end_time", book.book_end_time);
				cv.put("book_start_time",
						book.book_start_time);
				cv.put("ttsflag",
						book.ttsflag != null ? book.ttsflag : "2");
				cv.put("special_reader",
						book.special_reader != null ? book.special_reader
								: "0");
				cv.put("uniqueId", book.book_ISBN);
				cv.put("bookNamePinyin",
						book.book_product_name_pinyin);
				cv.put("bookAuthorPinyin",
						book.book_author_pinyin);
				cv.put("bookCPPinyin", book.book_cp_pinyin);
				if (book.book_version != null
						&& !"".equals(book.book_version)
						&& !"null".equals(book.book_version))
					cv.put("bookVersion",
							book.book_ISBN + book.book_version);
				else {
					cv.put("bookVersion", book.book_ISBN
							+ book.book_id);
				}
				if(book.book_subcategory!=null){
					cv.put("subCategoryId", book.book_subcategory);
				}
				cv.put("multiMedia", ((book.multimedia!=null&&book.multimedia.equals("1"))?1:0));
				cv.put("layer_1_seq", book.layer_1_seq);
				cv.put("layer_2_seq", book.layer_2_seq);
				
				contentValues.add(cv);
			}
		}
		
		if(popular.data.audios !=null && popular.data.audios.size() > 0){
			for(Audio audio : popular.data.audios){
				ContentValues cv = new ContentValues();
				String div_cat_id = audio.getCat_id();
				cv.put("userId", userId);
				cv.put("packageId", packageId);
				cv.put("type", 1);
				cv.put("categoryId", div_cat_id);
				cv.put("ori_categoryId", div_cat_id);
				cv.put("uniqueId", userId + packageId + audio.getProduct_id());
				cv.put("product_id", audio.getProduct_id());
				cv.put("product_name", audio.getProduct_name());
				cv.put("cover_path", audio.getCover_path());
				cv.put("author", audio.getAuthor());
				cv.put("author_ori", audio.getAuthor_ori());
				cv.put("cp", audio.getCp());
				cv.put("cp_ori", audio.getCp_ori());
				cv.put("desc", audio.getDesc());
				cv.put("online_date", audio.getOnline_date()+"");
				cv.put("offline_date", audio.getOffline_date()+"");
				cv.put("released", audio.getReleased()+"");
				cv.put("layer_1_seq", audio.layer_1_seq);
				cv.put("layer_2_seq", audio.layer_2_seq);
				contentValues.add(cv);
			}
		}
		
		if(popular.data.omias !=null && popular.data.omias.size() > 0){
			for(ServerOMIAEventArticle.ArticleData omia : popular.data.omias){
				ContentValues cv = new ContentValues();
				cv.put("userId", userId);
				cv.put("packageId", packageId);
				cv.put("type", 2);
				cv.put("image_url", omia.image_url);
				cv.put("project_and_article_title", omia.project_and_article_title);
				cv.put("author_name_and_title", omia.author_name_and_title);
				cv.put("bookId", omia.book_id);
				cv.put("url", omia.url);
				cv.put("project_title", omia.project_title);
				cv.put("article_title", omia.article_title);
				cv.put("author_name", omia.author_name);
				cv.put("author_title", omia.author_title);
				cv.put("article_id", omia.article_id);
				cv.put("project_tag_id", omia.project_tag_id);
				cv.put("project_tag_title", omia.project_tag_title);
				cv.put("mission", omia.mission);
				cv.put("layer_1_seq", omia.layer_1_seq);
				cv.put("layer_2_seq", omia.layer_2_seq);
				cv.put("uniqueId", omia.book_id + omia.article_id);
				contentValues.add(cv);
			}
		}
		
		if (contentValues.size() > 0) {
			ContentValues[] cv = new ContentValues[contentValues.size()];
			contentValues.toArray(cv);
			result = cxt.getContentResolver().bulkInsert(
					BookDBProvider.URI_Popular, cv);
		}
		return result;
	}

	/**
	 * Rebuilds the "read usual" rows for one user and package from the home data. Only books and
	 * audios are stored here; articles are not read. Rows carry layer_1_seq but no layer_2_seq.
	 * Returns the bulkInsert count, or -1 if nothing was inserted.
	 */
	public int parseReadUsualByHome(ServerHomeData.HomeData homeData, String userId, String packageId) {
		int result = -1;
		// The old rows are deleted before the new ones are built, so any exception while building
		// leaves this user's rows removed.
		clearReadUsual(userId, packageId);
		List<ContentValues> contentValues = new ArrayList<ContentValues>();
		if(homeData.books !=null && homeData.books.size() > 0){
			for(ServerBook book : homeData.books){
				ContentValues cv = new ContentValues();
				cv.put("userId", userId);
				cv.put("packageId", packageId);
				cv.put("type", 0);
				cv.put("allformat", book.allformat);
				cv.put("bookAuthor", book.book_author);
				cv.put("bookCoverGiantURL",
						book.book_cover_giant);
				cv.put("bookCoverHugeURL",
						book.book_cover_huge);
				cv.put("bookCoverLargeURL",
						book.book_cover_large);
				cv.put("bookCoverURL", book.book_cover);
				cv.put("bookCP", book.book_cp);
				cv.put("bookId", book.book_id);
				cv.put("categoryId", book.getBook_category());
				cv.put("bookMd5", book.book_md5);
				cv.put("ISBNId", book.book_ISBN);
				cv.put("ISBNName", book.book_isbn_name);
				cv.put("bookName", book.book_name);
				cv.put("format", book.format);
				cv.put("fileSize", book.filesize);
				cv.put("book_orderTime", book.book_orderTime);
				cv.put("book_orderTime_t", book.book_orderTime_t);
				cv.put("book_end_time", book.book_end_time);
				cv.put("book_start_time",
						book.book_start_time);
				cv.put("ttsflag",
						book.ttsflag != null ? book.ttsflag : "2");
				cv.put("special_reader",
						book.special_reader != null ? book.special_reader
								: "0");
				cv.put("uniqueId", book.book_ISBN);
				cv.put("bookNamePinyin",
						book.book_product_name_pinyin);
				cv.put("bookAuthorPinyin",
						book.book_author_pinyin);
				cv.put("bookCPPinyin", book.book_cp_pinyin);
				if (book.book_version != null
						&& !"".equals(book.book_version)
						&& !"null".equals(book.book_version))
					cv.put("bookVersion",
							book.book_ISBN + book.book_version);
				else {
					cv.put("bookVersion", book.book_ISBN
							+ book.book_id);
				}
				if(book.book_subcategory!=null){
					cv.put("subCategoryId", book.book_subcategory);
				}
				cv.put("multiMedia", ((book.multimedia!=null&&book.multimedia.equals("1"))?1:0));
				cv.put("layer_1_seq", book.layer_1_seq);
				
				contentValues.add(cv);
			}
		}
		
		if(homeData.audios !=null && homeData.audios.size() > 0){
			for(Audio audio : homeData.audios){
				ContentValues cv = new ContentValues();
				String div_cat_id = audio.getCat_id();
				cv.put("userId", userId);
				cv.put("packageId", packageId);
				cv.put("type", 1);
				cv.put("categoryId", div_cat_id);
				cv.put("ori_categoryId", div_cat_id);
				cv.put("uniqueId", userId + packageId + audio.getProduct_id());
				cv.put("product_id", audio.getProduct_id());
				cv.put("product_name", audio.getProduct_name());
				cv.put("cover_path", audio.getCover_path());
				cv.put("author", audio.getAuthor());
				cv.put("author_ori", audio.getAuthor_ori());
				cv.put("cp", audio.getCp());
				cv.put("cp_ori", audio.getCp_ori());
				cv.put("desc", audio.getDesc());
				cv.put("online_date", audio.getOnline_date()+"");
				cv.put("offline_date", audio.getOffline_date()+"");
				cv.put("released", audio.getReleased()+"");
				cv.put("layer_1_seq", audio.layer_1_seq);
				contentValues.add(cv);
			}
		}
		
		if (contentValues.size() > 0) {
			ContentValues[] cv = new ContentValues[contentValues.size()];
			contentValues.toArray(cv);
			result = cxt.getContentResolver().bulkInsert(
					BookDBProvider.URI_ReadUsual, cv);
		}
		return result;
	}
}
