package com.cyvoria.eReader.business.logic;

import android.content.ContentValues;
import android.content.Context;
import android.util.Pair;
import com.cyvoria.eReader.db.provider.BookDBProvider;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.server.data.Audio;
import com.cyvoria.eReader.server.data.ServerAudioBookList;
import com.cyvoria.eReader.server.data.ServerAudioInfo;
import com.cyvoria.eReader.server.data.ServerBook;
import com.cyvoria.eReader.server.data.ServerBookListV5;
import com.cyvoria.eReader.server.data.ServerListenBooklist;
import com.cyvoria.eReader.server.data.ServerOMIAEventArticle;
import com.cyvoria.eReader.util.ShePair;
import java.util.ArrayList;
import java.util.List;

public class SyncDataLogic {
	private Context cxt;

	public int clearAudioPkgCategory() {
		int deleteCount = 0;
		String userId = SystemManager.getInstance().getCurrentUser();
		String where = "userId = ? ";
		String[] selectionArgs = {userId};
		deleteCount = cxt.getContentResolver().delete(BookDBProvider.URI_AudioCategories, where, selectionArgs);
		return deleteCount;
	}
	
	public int parseListenBooklist(ServerListenBooklist serverListenBooklistRsp, String packageId) {
		int parseCount = -1;
		// Returns -1 without touching the database when the response or its data is null.
		if (serverListenBooklistRsp == null || serverListenBooklistRsp.getData() == null) {
			return parseCount;
		}

		String userId = SystemManager.getInstance().getCurrentUser();
		List<ContentValues> audioBookInfoToInsert = new ArrayList<ContentValues>();
		List<ContentValues> audioBookTracksToInsert = new ArrayList<ContentValues>();
		List<ShePair> audioBookTracksToClear = new ArrayList<ShePair>();
		
		ServerListenBooklist.BooklistData booklistData = serverListenBooklistRsp.getData();
		collectListenData(booklistData.getNewest(), packageId, userId, audioBookInfoToInsert, audioBookTracksToInsert,
				audioBookTracksToClear);
		collectListenData(booklistData.getCommute(), packageId, userId, audioBookInfoToInsert, audioBookTracksToInsert,
				audioBookTracksToClear);
		collectListenData(booklistData.getBedtime(), packageId, userId, audioBookInfoToInsert, audioBookTracksToInsert,
				audioBookTracksToClear);
		
		// Tracks for every (category, product) pair that carries tracks are deleted before the
		// bulk insert, so a resync replaces them instead of duplicating them. Pairs with no tracks
		// keep their old rows.
		for (ShePair pair : audioBookTracksToClear) {
			clearAudioTrack(packageId, pair.first, pair.second);
		}
		
		// audioBookInfoToInsert is filled but never written here; only track rows reach the
		// database.
		if (!audioBookTracksToInsert.isEmpty()) {
			ContentValues[] cvs = new ContentValues[audioBookTracksToInsert.size()];
			audioBookTracksToInsert.toArray(cvs);
			parseCount = cxt.getContentResolver().bulkInsert(BookDBProvider.URI_AudioTrack, cvs);
		}
		// The result is -1 when no track rows were collected, even after some deletes ran.
		return parseCount;
	}
	
	// 收集书目与音轨数据，并记录需先清除音轨的(分类, 产品)组合
	private void collectListenData(List<ServerAudioInfo.AudioInfo> audioInfoList, String packageId, String userId,
			List<ContentValues> audioBookInfoToInsert, List<ContentValues> audioBookTracksToInsert,
			List<ShePair> audioBookTracksToClear) {
		if (audioInfoList == null || audioInfoList.isEmpty()) {
			return;
		}
		for (ServerAudioInfo.AudioInfo audioInfo : audioInfoList) {
			String categoryId = audioInfo.getCat_id();
			String productId = audioInfo.getProduct_id();

			ContentValues cv = new ContentValues();
			cv.put("userId", userId);
			cv.put("packageId", packageId);
			cv.put("categoryId", categoryId);
			cv.put("ori_categoryId", categoryId);
			// uniqueId joins user, package, category and product with no separator. For example
			// "u1"+"p"+"c2"+"9" gives "u1pc29", which other inputs could also produce.
			cv.put("uniqueId", userId + packageId + categoryId + productId);
			cv.put("uniqueId2", userId + packageId + productId);
			cv.put("product_id", productId);
			cv.put("product_name", audioInfo.getProduct_name());
			cv.put("cover_path", audioInfo.getCover_path());
			cv.put("author", audioInfo.getAuthor());
			cv.put("author_ori", audioInfo.getAuthor_ori());
			cv.put("cp", audioInfo.getCp());
			cv.put("cp_ori", audioInfo.getCp_ori());
			cv.put("desc", audioInfo.getDesc());
			cv.put("online_date", audioInfo.getOnline_date());
			cv.put("offline_date", audioInfo.getOffline_date());
			cv.put("released", audioInfo.getReleased());
			audioBookInfoToInsert.add(cv);
			
			List<ServerAudioInfo.AudioTrack> audioTrackList = audioInfo.getAudio_tracks();
			if (audioTrackList == null || audioTrackList.isEmpty()) {
				continue;
			}
			
			boolean cleared = false;
			// A linear scan keeps the clear list free of duplicates, so each pair is deleted only
			// once per call.
			for (ShePair pair : audioBookTracksToClear) {
				if (pair.first.equals(categoryId) && pair.second.equals(productId)) {
					cleared = true;
					break;
				}
			}
			if (!cleared) {
				audioBookTracksToClear.add(new ShePair(categoryId, productId));
			}
			
			for (ServerAudioInfo.AudioTrack audioTrack : audioTrackList) {
				int id = audioTrack.getId();
				cv = new ContentValues();
				cv.put("userId", userId);
				cv.put("packageId", packageId);
				cv.put("categoryId", categoryId);
				cv.put("product_id", productId);
				cv.put("id", id);
				// The track uniqueId appends the numeric track id. For example "u1pc29" followed
				// by id 5 gives "u1pc295".
				cv.put("uniqueId", userId + packageId + categoryId + productId + id);
				cv.put("priority", audioTrack.getPriority());
				cv.put("name", audioTrack.getName());
				cv.put("content", audioTrack.getContent());
				cv.put("file_length", audioTrack.getFile_length());
				cv.put("url", audioTrack.getUrl());
				audioBookTracksToInsert.add(cv);
			}
		}
	}
	
	public int parseAudioInfo(ServerAudioInfo serverAudioInfo, String packageId, String categoryId) {
		int parseCount = -1;
		if (serverAudioInfo == null) {
			return parseCount;
		}

		List<String> productIds = new ArrayList<String>();
		String userId = SystemManager.getInstance().getCurrentUser();
		List<ContentValues> lst = new ArrayList<ContentValues>();
		ServerAudioInfo.Data data = serverAudioInfo.getData();
		if (data != null && data.getAudios() != null && !data.getAudios().isEmpty()) {
			for (ServerAudioInfo.AudioInfo audioInfo : data.getAudios()) {
				String productId = audioInfo.getProduct_id();
				// Each product is recorded once, so its tracks are deleted a single time before
				// the insert.
				if (!productIds.contains(productId)) {
					productIds.add(productId);
				}
				List<ServerAudioInfo.AudioTrack> audioTrackList = audioInfo.getAudio_tracks();
				// Throws NullPointerException if a book has no audio_tracks list;
				// collectListenData skips that case instead.
				for (ServerAudioInfo.AudioTrack audioTrack : audioTrackList) {
					int id = audioTrack.getId();
					ContentValues cv = new ContentValues();
					cv.put("userId", userId);
					cv.put("packageId", packageId);
					cv.put("categoryId", categoryId);
					cv.put("product_id", productId);
					cv.put("id", id);
					cv.put("uniqueId", userId + packageId + categoryId + productId + id);
					cv.put("priority", audioTrack.getPriority());
					cv.put("name", audioTrack.getName());
					cv.put("content", audioTrack.getContent());
					cv.put("file_length", audioTrack.getFile_length());
					cv.put("url", audioTrack.getUrl());
					lst.add(cv);
				}
			}
		}
		// The clearing runs even when nothing will be inserted, so an empty response wipes the
		// tracks of the listed products.
		for (String productDetailId : productIds) {
			clearAudioTrack(packageId, categoryId, productDetailId);
		}
		if (lst.size() > 0) {
			ContentValues[] cvs = new ContentValues[lst.size()];
			lst.toArray(cvs);
			parseCount = cxt.getContentResolver().bulkInsert(BookDBProvider.URI_AudioTrack, cvs);
		}

		return parseCount;
	}

	public int clearAudioTrack(String packageId, String categoryId, String productDetailId) {
		int deleteCount = 0;
		String userId = SystemManager.getInstance().getCurrentUser();
		String where = "userId = ? AND packageId = ? AND categoryId = ? AND product_id = ? ";
		String[] selectionArgs = {userId, packageId, categoryId, productDetailId};
		deleteCount = cxt.getContentResolver().delete(BookDBProvider.URI_AudioTrack, where, selectionArgs);
		return deleteCount;
	}

	public int parseAudioBookList(List<Audio> audios, String packageId) {
		int parseCount = -1;
		if (audios == null) {
			return parseCount;
		}

		// updateTime and categoryList are computed in this overload but are not used for any
		// write.
		long updateTime = System.currentTimeMillis() / 1000;
		String userId = SystemManager.getInstance().getCurrentUser();
		List<ContentValues> lst = new ArrayList<ContentValues>();
		List<String> categoryList = new ArrayList<String>();
		// The list is never null here; an empty list yields -1 and inserts nothing.
		if (audios != null && audios.size() > 0) {
			for (Audio audio : audios) {
				String catId = audio.getCat_id();
				if (!categoryList.contains(catId)) {
					categoryList.add(catId);
				}

				ContentValues cv = new ContentValues();
				cv.put("userId", userId);
				String productId = audio.getProduct_id();
				cv.put("categoryId", catId);
				cv.put("ori_categoryId", catId);
				cv.put("uniqueId", userId + packageId + catId + productId);
				cv.put("uniqueId2", userId + packageId + productId);
				cv.put("packageId", packageId);
				cv.put("product_id", productId);
				cv.put("product_name", audio.getProduct_name());
				cv.put("cover_path", audio.getCover_path());
				cv.put("author", audio.getAuthor());
				cv.put("author_ori", audio.getAuthor_ori());
				cv.put("cp", audio.getCp());
				cv.put("cp_ori", audio.getCp_ori());
				cv.put("desc", audio.getDesc());
				cv.put("online_date", audio.getOnline_date());
				cv.put("offline_date", audio.getOffline_date());
				cv.put("released", audio.getReleased());

				lst.add(cv);
			}
		}
		if (lst.size() > 0) {
			ContentValues[] cvs = new ContentValues[lst.size()];
			lst.toArray(cvs);
			parseCount = cxt.getContentResolver().bulkInsert(BookDBProvider.URI_AudioBookList, cvs);
		}
		return parseCount;

	}
	
    public int parseAudioBookList(ServerAudioBookList serverAudioListRsp, String packageId, String categoryId, 
    		boolean isHistory, boolean notSetLastUpdateTime) {
		int parseCount = -1;
		if (serverAudioListRsp == null) {
			return parseCount;
		}

		// Seconds since the epoch, stored as a string through the preferences manager.
		long updateTime = System.currentTimeMillis() / 1000;
		String userId = SystemManager.getInstance().getCurrentUser();
		List<ContentValues> lst = new ArrayList<ContentValues>();
		List<String> categoryList = new ArrayList<String>();
		ServerAudioBookList.Data data = serverAudioListRsp.getData();
		if (data != null && data.getAudios() != null && data.getAudios().size() > 0) {
			for (Audio audio : data.getAudios()) {
				String catId = audio.getCat_id();
				// History rows are filed under the fixed history category, so their source
				// categories are not tracked for clearing. Only that history category is added
				// after the loop.
				if (!isHistory && !categoryList.contains(catId)) {
					categoryList.add(catId);
				}

				ContentValues cv = new ContentValues();
				cv.put("userId", userId);
				String productId = audio.getProduct_id();
				
				// ori_categoryId keeps the server category while categoryId and uniqueId use the
				// history category, so the same product can exist both in its own category and in
				// history.
				if (isHistory) {
					cv.put("ori_categoryId", catId);
					cv.put("categoryId", BookDBManager.CATEGORY_AUDIOBOOK_HISTORY);
					cv.put("uniqueId", userId + packageId + BookDBManager.CATEGORY_AUDIOBOOK_HISTORY + productId);
					cv.put("uniqueId2", userId + packageId + productId);
				} else {
					cv.put("categoryId", catId);
					cv.put("ori_categoryId", catId);
					cv.put("uniqueId", userId + packageId + catId + productId);
					cv.put("uniqueId2", userId + packageId + productId);	
				}

				cv.put("packageId", packageId);
				cv.put("product_id", productId);
				cv.put("product_name", audio.getProduct_name());
				cv.put("cover_path", audio.getCover_path());
				cv.put("author", audio.getAuthor());
				cv.put("author_ori", audio.getAuthor_ori());
				cv.put("cp", audio.getCp());
				cv.put("cp_ori", audio.getCp_ori());
				cv.put("desc", audio.getDesc());
				cv.put("online_date", audio.getOnline_date());
				cv.put("offline_date", audio.getOffline_date());
				cv.put("released", audio.getReleased());

				lst.add(cv);
			}
		}
		
		if (isHistory) {
			categoryList.add(BookDBManager.CATEGORY_AUDIOBOOK_HISTORY);			
		}
		
		// With notSetLastUpdateTime set, nothing is cleared and no timestamp is saved; new rows
		// are only added.
		if (!notSetLastUpdateTime) {
			// With exactly one category, old rows are cleared only when no categoryId was passed.
			// A caller that names the category keeps its existing rows, and the timestamp is still
			// updated.
			if (categoryList.size() == 1) {
				for (String catId : categoryList) {
					if (categoryId == null || categoryId.length() == 0) {
						clearAudioBookList(packageId, catId, isHistory);
					}
					UserPreferencesManager.getInstance().setAudioBookListLastUpdate(
						userId, packageId, catId, updateTime + "");
				}
			} else if (categoryList.size() >1) {
				for (String catId : categoryList) {
					clearAudioBookList(packageId, catId, isHistory);
					UserPreferencesManager.getInstance().setAudioBookListLastUpdate(
						userId, packageId, catId, updateTime + "");
				}
			}
		}

		if (lst.size() > 0) {
			ContentValues[] cvs = new ContentValues[lst.size()];
			lst.toArray(cvs);
			parseCount = cxt.getContentResolver().bulkInsert(BookDBProvider.URI_AudioBookList, cvs);
		}
		return parseCount;

	}
	
	public int clearAudioBookList(String packageId, String categoryId, boolean isHistory) {
		int deleteCount = 0;
		String userId = SystemManager.getInstance().getCurrentUser();
		String where = "userId = ? AND packageId = ? AND categoryId = ? ";
		// When isHistory is set the categoryId argument is ignored and the history category is
		// cleared instead.
		String[] selectionArgs = {userId, packageId, isHistory ? BookDBManager.CATEGORY_AUDIOBOOK_HISTORY : categoryId};
		deleteCount = cxt.getContentResolver().delete(BookDBProvider.URI_AudioBookList, where, selectionArgs);
		return deleteCount;
	}
	
	/**
	 * Synchronized so that the clear and the insert for one user do not interleave with another
	 * call on this instance.
	 */
	public synchronized int parseOMIAEventArticle(String userId, ServerOMIAEventArticle serverOMIAEventArticleRsp) {
		int parseCount = -1;
		if (serverOMIAEventArticleRsp == null) {
			return parseCount;
		}
		
		// The old articles are deleted even when the response holds no lists, leaving the table
		// empty for this user.
		clearOMIAEventArticle(userId); // 上次数据先清空
		List<ContentValues> lst = new ArrayList<ContentValues>();
		
		if(serverOMIAEventArticleRsp.getData() != null) {
			if (serverOMIAEventArticleRsp.getData().getNew_list() != null) {
				if (serverOMIAEventArticleRsp.getData().getNew_list().getData() != null) {
					List<ServerOMIAEventArticle.ArticleData> articleDataList = serverOMIAEventArticleRsp.getData().getNew_list().getData();
					ContentValues cv;
					if (articleDataList.size() > 0) {
						for (ServerOMIAEventArticle.ArticleData articleData : articleDataList) {
							cv = new ContentValues();
							cv.put("userId", userId);
							// The fixed blog_type strings tell apart rows from new_list and
							// rand_list in the shared table.
							cv.put("blog_type", "88888888");
							cv.put("image_url", articleData.getImage_url());
							cv.put("project_and_article_title", articleData.getProject_and_article_title());
							cv.put("author_name_and_title", articleData.getAuthor_name_and_title());
							cv.put("book_id", articleData.getBook_id());
							cv.put("url", articleData.getUrl());
							cv.put("priority", articleData.getIndex());
							cv.put("project_title", articleData.getProject_title());
							cv.put("article_title", articleData.getArticle_title());
							cv.put("author_name", articleData.getAuthor_name());
							cv.put("author_title", articleData.getAuthor_title());
							cv.put("article_id", articleData.getArticle_id());
							cv.put("project_tag_id", articleData.getProject_tag_id());
							cv.put("project_tag_title", articleData.getProject_tag_title());
							cv.put("mission", articleData.getMission());
							// uniqueId is the book id followed by the article id with no
							// separator, so it is not scoped by user.
							cv.put("uniqueId", articleData.getBook_id() + articleData.getArticle_id());
							lst.add(cv);
						}
					}
				}
			}
			
			if (serverOMIAEventArticleRsp.getData().getRand_list() != null) {
				if (serverOMIAEventArticleRsp.getData().getRand_list().getData() != null) {
					List<ServerOMIAEventArticle.ArticleData> articleDataList = serverOMIAEventArticleRsp.getData().getRand_list().getData();
					ContentValues cv;
					if (articleDataList.size() > 0) {
						for (ServerOMIAEventArticle.ArticleData articleData : articleDataList) {
							cv = new ContentValues();
							cv.put("userId", userId);
							cv.put("blog_type", "omia01");
							cv.put("image_url", articleData.getImage_url());
							cv.put("project_and_article_title", articleData.getProject_and_article_title());
							cv.put("author_name_and_title", articleData.getAuthor_name_and_title());
							cv.put("book_id", articleData.getBook_id());
							cv.put("url", articleData.getUrl());
							cv.put("priority", articleData.getIndex());
							cv.put("project_title", articleData.getProject_title());
							cv.put("article_title", articleData.getArticle_title());
							cv.put("author_name", articleData.getAuthor_name());
							cv.put("author_title", articleData.getAuthor_title());
							cv.put("article_id", articleData.getArticle_id());
							cv.put("project_tag_id", articleData.getProject_tag_id());
							cv.put("project_tag_title", articleData.getProject_tag_title());
							cv.put("mission", articleData.getMission());
							cv.put("uniqueId", articleData.getBook_id() + articleData.getArticle_id());
							lst.add(cv);
						}
					}
				}
			}
		}
		if (lst.size() > 0) {
			ContentValues[] cvs = new ContentValues[lst.size()];
			lst.toArray(cvs);
			parseCount = cxt.getContentResolver().bulkInsert(BookDBProvider.URI_OMIAEventArticle, cvs);
		}
		return parseCount;
	}
	
	
	public int clearOMIAEventArticle(String userId) {
		int deleteCount = 0;
		String where = "userId = ? ";
		String[] selectionArgs = {userId};
		deleteCount = cxt.getContentResolver().delete(BookDBProvider.URI_OMIAEventArticle, where, selectionArgs);
		return deleteCount;
	}
	
	public int clearModule(String userId, String packageId, String categoryId) {
		int deleteCount = 0;
		String where = null;
		String[] selectionArgs = null;
		if (categoryId == null || categoryId.isEmpty()) {
			where = "userId = ? AND packageId = ? AND cat_id NOT LIKE ? ESCAPE '\\'";
			// The pattern "%\_0" with ESCAPE '\' matches cat_id values ending in a literal "_0",
			// since an unescaped underscore would match any single character. Rows whose cat_id
			// ends that way are kept.
			selectionArgs = new String[]{userId, packageId, "%\\_0"};
		} else {
			where = "userId = ? AND packageId = ? AND cat_id = ?";
			selectionArgs = new String[]{userId, packageId, categoryId};
		}
		deleteCount = cxt.getContentResolver().delete(BookDBProvider.URI_CommonModule, where, selectionArgs);
		return deleteCount;
	}

	public int clearModuleData(String userId, String packageId, String categoryId) {
		int deleteCount = 0;
		String where = null;
		String[] selectionArgs = null;
		// Null and empty categoryId are treated alike and switch from an exact match to the broad
		// NOT LIKE delete.
		if (categoryId == null || categoryId.isEmpty()) {
			where = "userId = ? AND packageId = ? AND cat_id NOT LIKE ? ESCAPE '\\'";
			selectionArgs = new String[]{userId, packageId, "%\\_0"};
		} else {
			where = "userId = ? AND packageId = ? AND cat_id = ?";
			selectionArgs = new String[]{userId, packageId, categoryId};
		}
		
		deleteCount = cxt.getContentResolver().delete(BookDBProvider.URI_CommonModuleData, where, selectionArgs);
		return deleteCount;
	}
	
	/**
	 * 解析ServerBookListV5里的书单，写入模块与模块数据
	 * @param bookListInfo ServerBookListV5数据
	 * @param userId 用户ID
	 * @param packageId 包ID
	 * @param categoryID 分类ID
	 * @return 模块与模块数据的插入数量，未插入时为-1
	 */
	public Pair<Integer, Integer> parseModuleByModeCategory(ServerBookListV5 bookListInfo, String userId, String packageId, String categoryID) {
		// Throws NullPointerException when bookListInfo is null; no null guard runs before this
		// dereference, unlike the other parse methods.
		List<ServerBook> serverBookList = bookListInfo.getBook_lists();
		List<ContentValues> moduleToSet = new ArrayList<ContentValues>();
		List<ContentValues> moduleDataToSet = new ArrayList<ContentValues>();

		// An empty or null book list leaves the module tables untouched, so the previous rows
		// survive and both counts in the returned pair stay -1.
		if (serverBookList != null && !serverBookList.isEmpty()) {
			// The priority is never incremented, so the module row and every data row are written
			// with priority 0.
			int priority = 0;
			// Old rows are deleted before the new ones are built; with a null or empty categoryID
			// this clears every cat_id for the package that does not end in "_0".
			clearModule(userId, packageId, categoryID);
			clearModuleData(userId, packageId, categoryID);

			// A single module row heads all the data rows of this call; hasSecondLayer and
			// isBookOnly are added only after the loop, just before it is queued.
			ContentValues cv1stlayer = new ContentValues();
			cv1stlayer.put("cat_id", categoryID);
			cv1stlayer.put("name", "最新上架");
			cv1stlayer.put("priority", priority);
			cv1stlayer.put("userId", userId);
			cv1stlayer.put("packageId", packageId);

			for (ServerBook serverBook : serverBookList) {
				ContentValues cv2ndlayer = new ContentValues();
				cv2ndlayer.put("cat_id", categoryID);
				cv2ndlayer.put("name", "最新上架");
				cv2ndlayer.put("priority", priority);
				cv2ndlayer.put("userId", userId);
				cv2ndlayer.put("packageId", packageId);

				cv2ndlayer.put("type", 0);

				cv2ndlayer.put("allformat", serverBook.allformat);
				cv2ndlayer.put("bookAuthor", serverBook.book_author);
				cv2ndlayer.put("bookCoverGiantURL", serverBook.book_cover_giant);
				cv2ndlayer.put("bookCoverHugeURL", serverBook.book_cover_huge);
				cv2ndlayer.put("bookCoverLargeURL", serverBook.book_cover_large);
				cv2ndlayer.put("bookCoverURL", serverBook.book_cover);
				cv2ndlayer.put("bookCP", serverBook.book_cp);
				cv2ndlayer.put("bookId", serverBook.book_id);
				cv2ndlayer.put("categoryId", serverBook.getBook_category());
				cv2ndlayer.put("bookMd5", serverBook.book_md5);
				cv2ndlayer.put("ISBNId", serverBook.book_ISBN);
				cv2ndlayer.put("ISBNName", serverBook.book_isbn_name);
				cv2ndlayer.put("bookName", serverBook.book_name);
				cv2ndlayer.put("format", serverBook.format);
				cv2ndlayer.put("fileSize", serverBook.filesize);

				cv2ndlayer.put("book_orderTime", serverBook.book_orderTime);
				cv2ndlayer.put("book_orderTime_t", serverBook.book_orderTime_t);
				
				cv2ndlayer.put("book_end_time", serverBook.book_end_time);
				cv2ndlayer.put("book_start_time", serverBook.book_start_time);

				// A missing ttsflag is stored as "2" and a missing special_reader as "0", so these
				// columns are never null.
				String ttsflag = serverBook.ttsflag == null ? "2" : serverBook.ttsflag;
				cv2ndlayer.put("ttsflag", ttsflag);

				String special_reader = serverBook.special_reader == null ? "0" : serverBook.special_reader;
				cv2ndlayer.put("special_reader", special_reader);

				// uniqueId is the ISBN alone, so two books with the same ISBN in one list collide
				// on that key.
				cv2ndlayer.put("uniqueId", serverBook.book_ISBN);

				cv2ndlayer.put("bookNamePinyin", serverBook.book_product_name_pinyin);
				cv2ndlayer.put("bookAuthorPinyin", serverBook.book_author_pinyin);
				cv2ndlayer.put("bookCPPinyin", serverBook.book_cp_pinyin);
				
				// A null, empty or literal "null" version falls back to ISBN + book id. For
				// example ISBN "978X" with id "12" gives "978X12", and with version "3" gives
				// "978X3".
				if (serverBook.book_version == null || "".equals(serverBook.book_version) 
						|| "null".equals(serverBook.book_version)) {
					cv2ndlayer.put("bookVersion", serverBook.book_ISBN + serverBook.book_id);
				} else {
					cv2ndlayer.put("bookVersion", serverBook.book_ISBN + serverBook.book_version);
				}
				
				if(serverBook.book_subcategory != null) {
					cv2ndlayer.put("subCategoryId", serverBook.book_subcategory);
				}
				
				// Only the exact string "1" counts as multimedia; any other value, including null,
				// stores 0.
				boolean has_multimedia = "1".equals(serverBook.multimedia);
				cv2ndlayer.put("multiMedia", has_multimedia ? 1 : 0);
				cv2ndlayer.put("layer_1_seq", serverBook.book_start_time);
				cv2ndlayer.put("layer_2_seq", serverBook.book_start_time);

				moduleDataToSet.add(cv2ndlayer);
			}
			
			cv1stlayer.put("hasSecondLayer", 1);
			cv1stlayer.put("isBookOnly", 1);

			moduleToSet.add(cv1stlayer);
		}

		// Each count is the number of rows bulkInsert reports, or -1 when nothing was queued for
		// that table.
		int modulecount = -1;
		if (!moduleToSet.isEmpty()) {
			ContentValues[] insertvalue = new ContentValues[moduleToSet.size()];
			moduleToSet.toArray(insertvalue);
			modulecount = cxt.getContentResolver().bulkInsert(com.cyvoria.eReader.db.provider.BookDBProvider.URI_CommonModule,
					insertvalue);
		}
		int datacount = -1;
		if (!moduleDataToSet.isEmpty()) {
			ContentValues[] insertvalue = new ContentValues[moduleDataToSet.size()];
			moduleDataToSet.toArray(insertvalue);
			datacount = cxt.getContentResolver().bulkInsert(com.cyvoria.eReader.db.provider.BookDBProvider.URI_CommonModuleData,
					insertvalue);
		}

		return new Pair<Integer, Integer>(modulecount, datacount);
	}
	
	
}
