package com.cyvoria.eReader.business.logic;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import com.cyvoria.eReader.StaticResource;
import com.cyvoria.eReader.db.provider.BookMutliCmdProvider;
import com.cyvoria.eReader.db.provider.CloudUpdateProvider;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.communication.RequestType;
import com.cyvoria.eReader.server.data.ServerBook;
import com.cyvoria.eReader.server.data.ServerBookListV5;
import com.cyvoria.eReader.server.data.ServerSuggestBooks;
import com.cyvoria.eReader.util.StringUtil;
import java.util.HashMap;
import java.util.List;
import org.json.JSONObject;

/**
 * Turns server book lists or suggested books into rows for the book detail, cloud book list and
 * order detail tables, writes them through content provider bulk inserts and notifies the book
 * list URIs.
 */
public class SyncDataLogic {

	private static final String LOGTAG;
	private Context cxt;

	
	/**
	 * Synchronized so two syncs on one instance cannot interleave their clear-then-insert of extra
	 * category rows. When serverApiBookListV5 is null or has no book list, suggestBook is used
	 * instead; if both are empty, nothing is written but the change notifications still fire.
	 */
	private synchronized void insertBookListV5(ServerBookListV5 serverApiBookListV5, ServerSuggestBooks suggestBook, String userId, String categoryId, boolean isSaveBookInfo){
		String extraCategoryId = "";
		// Only an extra category id is copied onto each book row; for other categories
		// extraCategoryId is stored as an empty string, so a later clear by category does not
		// match ordinary rows.
		if(BookLogic.isExtraCategoryId(categoryId)){
			extraCategoryId = categoryId;
		}

		long start = System.currentTimeMillis();
		
	    HashMap<String, ContentValues> hashValues_bookDetail = new HashMap<String, ContentValues>(); 
	    HashMap<String, ContentValues> hashValues_cloudBookList = new HashMap<String, ContentValues>(); 
	    HashMap<String, ContentValues> hashValues_orderDetail = new HashMap<String, ContentValues>(); 
	    // Taken once in whole seconds, so every order row in one call shares the same
	    // modifiedTime, e.g. 1700000000123 ms becomes "1700000000".
	    String sTime = String.valueOf(System.currentTimeMillis()/1000);
	    
	    if(serverApiBookListV5 != null && serverApiBookListV5.getBook_lists() != null){
			List<ServerBook> serverBooks = serverApiBookListV5.getBook_lists();
			
		    if(serverBooks != null && serverBooks.size() > 0){
	            for(ServerBook book : serverBooks){
	            	// Books that carry both package id and package detail lists get per-package
	            	// order rows below; any other book gets a single general order row in the else
	            	// branch.
	            	if(book.book_pkg_id != null && book.book_pkg_ex != null){
		            	// book表
		            	ContentValues valueBook = new ContentValues();
		                valueBook.put("allformat", book.allformat);
		                valueBook.put("bookAuthor", book.book_author);
		                valueBook.put("bookCoverGiantURL", book.book_cover_giant);
		                valueBook.put("bookCoverHugeURL", book.book_cover_huge);
		                valueBook.put("bookCoverLargeURL", book.book_cover_large);
		                valueBook.put("bookCoverURL", book.book_cover);
		                valueBook.put("bookCP", book.book_cp);
		                valueBook.put("bookId", book.book_id);
		                valueBook.put("categoryId", book.getBook_category());
		                valueBook.put("bookMd5", book.book_md5);
		                valueBook.put("ISBNId", book.book_ISBN);
		                valueBook.put("ISBNName", book.book_isbn_name);
		                valueBook.put("bookName", book.book_name);
		                valueBook.put("format", book.format);
		                valueBook.put("fileSize", book.filesize);
		                // A missing ttsflag is stored as "2" and a missing special_reader as "0",
		                // so those columns are never left null.
		                valueBook.put("ttsflag", book.ttsflag != null ? book.ttsflag : "2");
		                valueBook.put("special_reader", book.special_reader != null ? book.special_reader : "0");
		                int summary_flag_tmp = StringUtil.parseInt(book.summary_flag, 0);
		                // StringUtil.parseInt is given 0 as its default, and -1 is folded into 0
		                // as well, so the stored flag is never -1.
		                summary_flag_tmp = summary_flag_tmp == -1 ? 0 : summary_flag_tmp;
		                valueBook.put("summary_flag", summary_flag_tmp);
		                int tts_audio_flag_tmp = StringUtil.parseInt(book.tts_audio_flag, 0);
		                tts_audio_flag_tmp = tts_audio_flag_tmp == -1 ? 0 : tts_audio_flag_tmp;
		                valueBook.put("tts_audio_flag", tts_audio_flag_tmp);
		                valueBook.put("bookNamePinyin", book.book_product_name_pinyin);
		                valueBook.put("bookAuthorPinyin", book.book_author_pinyin);
		                valueBook.put("bookCPPinyin", book.book_cp_pinyin);
	
		            	// The literal string "null" is treated like a missing version. Without a
		            	// version, the book id stands in, e.g. ISBN "978X" with id "B1" gives
		            	// "978XB1".
		            	if(book.book_version!=null && !"".equals(book.book_version) && !"null".equals(book.book_version)){
		            		valueBook.put("bookVersion", book.book_ISBN+book.book_version);
		            	}else{
		            		valueBook.put("bookVersion", book.book_ISBN+book.book_id);
		            	}
		            	
		                if(book.book_subcategory != null){
		                	valueBook.put("subCategoryId", book.book_subcategory);
		                }
		                
		                // Only the exact string "1" counts as multimedia; any other value, or
		                // none, stores 0.
		                if(book.multimedia!=null){
		                	if (book.multimedia.equals("1")){
		                		valueBook.put("multiMedia",1);
		                	}else
		                		valueBook.put("multiMedia",0);
		                }else{
		                	valueBook.put("multiMedia",0);
		                }
		                
		                valueBook.put("extraCategoryId", extraCategoryId);
	
		                //插入bookdetail表
		                hashValues_bookDetail.put(book.book_id, valueBook);
	                    
		                // Cloud BookList Table
		                ContentValues valueCloud = new ContentValues(); 

		                // CBLId joins user and book ids with an underscore, e.g. "u1_B1". The same
		                // key is used in the order rows, which ties them to this cloud list row.
		                valueCloud.put("CBLId", userId+"_"+book.book_id);
		                valueCloud.put("userId", userId);
		                valueCloud.put("bookId", book.book_id);
		                valueCloud.put("bookIsTrial", book.book_isTrial);
		                valueCloud.put("rank", 0);
		                //插入cloudbooklist表
		                hashValues_cloudBookList.put(book.book_id, valueCloud);
	
		                // A list whose pkg is "books" holds individually bought books. They get
		                // one row with orderType 0 and no packageId, keyed "<bookId>_general".
		                if (serverApiBookListV5.getPkg()!=null && serverApiBookListV5.getPkg().equals("books")){
		    	            ContentValues valueOrderDetail = new ContentValues();
		    	            
		    	            valueOrderDetail.put("CBLId", userId + "_" + book.book_id);
		    	            valueOrderDetail.put("userId", userId);
		    	            valueOrderDetail.put("bookId", book.book_id);
		    	            valueOrderDetail.put("available", 1);

		    	            valueOrderDetail.put("publishTime", book.getBook_orderTime_t());
		    	            valueOrderDetail.put("unAvailableTime", book.getBook_end_time());
		    	            valueOrderDetail.put("orderId", book.orderId);
		    	            // The release time is stored only when it is exactly 10 characters
		    	            // long, the length of a seconds timestamp such as "1700000000"; any
		    	            // other form leaves CPPublishTime unset.
		    	            if (book.getBook_releaseTime_t()!=null && book.getBook_releaseTime_t().length()==10){
		    	            	valueOrderDetail.put("CPPublishTime", book.getBook_releaseTime_t());
		    	            }
		    	            // A JSON null order time is stored as "-1" so the column still gets a
		    	            // value; serverOrderTime below keeps the raw value.
		    	            if(JSONObject.NULL.equals(book.getBook_orderTime_t())){
		    	                valueOrderDetail.put("orderTime", "-1");
		    	            }else{
		    	                valueOrderDetail.put("orderTime", book.getBook_orderTime_t());
		    	            }
		    	            valueOrderDetail.put("orderType", 0);
		    	            valueOrderDetail.put("serverOrderTime", book.getBook_orderTime_t());
		    	            valueOrderDetail.put("modifiedTime", sTime);
		    	            hashValues_orderDetail.put(book.book_id+"_general", valueOrderDetail);
		                }else{
		                	//补充订单信息
		    	            List<ServerBook.PkgEx> idPkgs = book.getBook_pkg_ex();
		    	            // Package detail entries, when present, take precedence and supply
		    	            // per-package start and end times. Otherwise, the plain package id
		    	            // list is used with the book-level times.
		    	            if (idPkgs!=null){
		    	            	for (int pos=0; pos<idPkgs.size(); pos++){
		    	            		ServerBook.PkgEx pkgEx = idPkgs.get(pos);
		    	            		String pkg = pkgEx.id;
		    	            		// Every package id containing "pkg_10001_", in any letter
		    	            		// case, is merged into "PKG_10001", so its variants share one
		    	            		// packageId value.
		    	            		if (pkg.toLowerCase().contains("pkg_10001_")){
			    	            		pkg = "PKG_10001";
		    	            		}
		    	            		
		    	            		String start_time = pkgEx.start_time;
		    	            		String end_time = pkgEx.end_time;
		    		    	            
		    	            		ContentValues valueOrderDetail = new ContentValues();
		    	            		valueOrderDetail.put("CBLId", userId + "_" + book.book_id);
		    	            		valueOrderDetail.put("userId", userId);
		    	            		valueOrderDetail.put("bookId", book.book_id);
		    	            		valueOrderDetail.put("available", 1);
		    	            		
		    	            		valueOrderDetail.put("packageId", pkg);
		    	            		
		    	            		valueOrderDetail.put("publishTime", start_time);
		    	            		valueOrderDetail.put("unAvailableTime", end_time);
		    	            		valueOrderDetail.put("orderId", book.orderId);
		    	            		valueOrderDetail.put("orderTime", book.book_orderTime_t);
		    	            		// Package-based orders use orderType 1, as opposed to 0 for
		    	            		// general orders.
		    	            		valueOrderDetail.put("orderType", 1);
		    	            		if (book.getBook_releaseTime_t()!=null && book.getBook_releaseTime_t().length()==10){
		    	            			valueOrderDetail.put("CPPublishTime", book.getBook_releaseTime_t());
		    	            		}
		    	            		valueOrderDetail.put("serverOrderTime", book.getBook_orderTime_t());
		    	            		valueOrderDetail.put("modifiedTime", sTime);
		    	            		hashValues_orderDetail.put(book.book_id + "_" + pkgEx, valueOrderDetail);
		    	            	}
		    	            }else{
		    	            	// This loop runs only when there is no package detail list. Each
		    	            	// package id becomes its own order row, keyed "<bookId>_<pkg>"
		    	            	// after the PKG_10001 merge, so two ids that collapse to PKG_10001
		    	            	// leave one row.
		    	            	for (String pkg : book.getBook_pkg_id()){
		    	            		if (pkg.toLowerCase().contains("pkg_10001_")){
		    	            			pkg = "PKG_10001";
		    	            		}
		    	            		
		    	            		String start_time = book.getBook_start_time();
		    	            		String end_time = book.getBook_end_time();
		    	            		
		    	            		ContentValues valueOrderDetail = new ContentValues();
		    	            		valueOrderDetail.put("CBLId", userId + "_" + book.book_id);
		    	            		valueOrderDetail.put("userId", userId);
		    	            		valueOrderDetail.put("bookId", book.book_id);
		    	            		valueOrderDetail.put("available", 1);
		    	            		
		    	            		valueOrderDetail.put("packageId", pkg);
		    	            		
		    	            		valueOrderDetail.put("publishTime", start_time);
		    	            		valueOrderDetail.put("unAvailableTime", end_time);
		    	            		valueOrderDetail.put("orderId", book.orderId);
		    	            		valueOrderDetail.put("orderTime", book.book_orderTime_t);
		    	            		valueOrderDetail.put("orderType", 1);
		    	            		if (book.getBook_releaseTime_t()!=null && book.getBook_releaseTime_t().length()==10){
		    	            			valueOrderDetail.put("CPPublishTime", book.getBook_releaseTime_t());
		    	            		}
		    	            		valueOrderDetail.put("serverOrderTime", book.getBook_orderTime_t());
		    	            		valueOrderDetail.put("modifiedTime", sTime);
		    	            		hashValues_orderDetail.put(book.book_id + "_" + pkg, valueOrderDetail);
		    	            	}
		    	            }
		                }
	            	}else{
	            		// book表
		            	ContentValues valueBook = new ContentValues();
		                valueBook.put("allformat", book.allformat);
		                valueBook.put("bookAuthor", book.book_author);
		                valueBook.put("bookCoverGiantURL", book.book_cover_giant);
		                valueBook.put("bookCoverHugeURL", book.book_cover_huge);
		                valueBook.put("bookCoverLargeURL", book.book_cover_large);
		                valueBook.put("bookCoverURL", book.book_cover);
		                valueBook.put("bookCP", book.book_cp);
		                valueBook.put("bookId", book.book_id);
		                valueBook.put("categoryId", book.getBook_category());
		                valueBook.put("bookMd5", book.book_md5);
		                valueBook.put("ISBNId", book.book_ISBN);
		                valueBook.put("ISBNName", book.book_isbn_name);
		                valueBook.put("bookName", book.book_name);
		                valueBook.put("format", book.format);
		                valueBook.put("fileSize", book.filesize);
		                valueBook.put("ttsflag", book.ttsflag != null ? book.ttsflag : "2");
		                valueBook.put("special_reader", book.special_reader != null ? book.special_reader : "0");
		                int summary_flag_tmp = StringUtil.parseInt(book.summary_flag, 0);
		                summary_flag_tmp = summary_flag_tmp == -1 ? 0 : summary_flag_tmp;
		                valueBook.put("summary_flag", summary_flag_tmp);
		                int tts_audio_flag_tmp = StringUtil.parseInt(book.tts_audio_flag, 0);
		                tts_audio_flag_tmp = tts_audio_flag_tmp == -1 ? 0 : tts_audio_flag_tmp;
		                valueBook.put("tts_audio_flag", tts_audio_flag_tmp);
		                valueBook.put("bookNamePinyin", book.book_product_name_pinyin);
		                valueBook.put("bookAuthorPinyin", book.book_author_pinyin);
		                valueBook.put("bookCPPinyin", book.book_cp_pinyin);

		            	if(book.book_version!=null && !"".equals(book.book_version) && !"null".equals(book.book_version)){
		            		valueBook.put("bookVersion", book.book_ISBN+book.book_version);
		            	}else{
		            		valueBook.put("bookVersion", book.book_ISBN+book.book_id);
		            	}
		                if(book.book_subcategory != null){
		                	valueBook.put("subCategoryId", book.book_subcategory);
		                }
		                
		                if(book.multimedia!=null){
		                	if (book.multimedia.equals("1")){
		                		valueBook.put("multiMedia",1);
		                	}else
		                		valueBook.put("multiMedia",0);
		                }else{
		                	valueBook.put("multiMedia",0);
		                }
		                
		                valueBook.put("extraCategoryId", extraCategoryId);

		                //插入bookdetail表
		                hashValues_bookDetail.put(book.book_id, valueBook);

		                // Cloud BookList Table
		                ContentValues valueCloud = new ContentValues(); 

		                valueCloud.put("CBLId", userId+"_"+book.book_id);
		                valueCloud.put("userId", userId);
		                valueCloud.put("bookId", book.book_id);
		                valueCloud.put("bookIsTrial", book.book_isTrial);
		                valueCloud.put("rank", 0);
		                //插入cloudbooklist表
		                hashValues_cloudBookList.put(book.book_id, valueCloud);

		                //补充订单信息
		                ContentValues valueOrderDetail = new ContentValues();
		                valueOrderDetail.put("CBLId", userId + "_" + book.book_id);
		                valueOrderDetail.put("userId", userId);
		                valueOrderDetail.put("bookId", book.book_id);
		                valueOrderDetail.put("available", 1);

		                valueOrderDetail.put("publishTime", book.getBook_orderTime_t());
		                valueOrderDetail.put("unAvailableTime", book.getBook_end_time());
		                valueOrderDetail.put("orderId", book.orderId);
		                if (book.getBook_releaseTime_t()!=null && book.getBook_releaseTime_t().length()==10){
		                	valueOrderDetail.put("CPPublishTime", book.getBook_releaseTime_t());
		                }
		                if(JSONObject.NULL.equals(book.getBook_orderTime_t())){
			                valueOrderDetail.put("orderTime", "-1");
			            }else{
			                valueOrderDetail.put("orderTime", book.getBook_orderTime_t());
			            }
		                valueOrderDetail.put("orderType", 0);
		                valueOrderDetail.put("serverOrderTime", book.getBook_orderTime_t());
		                valueOrderDetail.put("modifiedTime", sTime);
		                hashValues_orderDetail.put(book.book_id+"_general", valueOrderDetail);
	            	}
	                
	                //插入本体bookinfo表
	                if(isSaveBookInfo){
	                	insertBookInfo(book,userId);
	                }
	            }
		    }
	    }else if(suggestBook != null && suggestBook.getData() != null){
            // Suggested books always produce a package order row from their single book_pkg, with
            // orderType 1. The order and server order times come from the book start time.
            List<ServerSuggestBooks.SuggestBookData.SuggestBook> books = suggestBook.getData().getBooks();
            if(books != null && books.size() > 0){
                for(ServerSuggestBooks.SuggestBookData.SuggestBook book : books){
                    // book表
                    ContentValues valueBook = new ContentValues();
                    valueBook.put("bookAuthor", book.getBook_author());
                    valueBook.put("bookCoverHugeURL", book.getBook_cover_huge());
                    valueBook.put("bookCoverLargeURL", book.getBook_cover_large());
                    valueBook.put("bookCP", book.getBook_cp());
                    valueBook.put("bookId", book.getBook_id());
                    valueBook.put("categoryId", book.getBook_category());
                    valueBook.put("bookMd5", book.getBook_md5());
                    valueBook.put("ISBNId", book.getBook_ISBN());
                    valueBook.put("ISBNName", book.getBook_isbn_name());
                    valueBook.put("bookName", book.getBook_name());
                    valueBook.put("format", book.getFormat());
                    valueBook.put("fileSize", book.getFilesize());
                    // Suggested books set no special_reader, summary_flag or tts_audio_flag, and
                    // no giant or plain cover URL. Only ttsflag gets a default.
                    valueBook.put("ttsflag", book.getTtsflag() != null ? book.getTtsflag() : "2");
                    valueBook.put("bookNamePinyin", book.getBook_product_name_pinyin());
                    valueBook.put("bookAuthorPinyin", book.getBook_author_pinyin());
                    valueBook.put("bookCPPinyin", book.getBook_cp_pinyin());
                    
                    if(book.getBook_version()!=null && !"".equals(book.getBook_version()) && !"null".equals(book.getBook_version())){
                        valueBook.put("bookVersion", book.getBook_ISBN()+book.getBook_version());
                    }else{
                        valueBook.put("bookVersion", book.getBook_ISBN()+book.getBook_id());
                    }
                    if(book.getBook_subcategory() != null){
                        valueBook.put("subCategoryId", book.getBook_subcategory());
                    }
                    
                    if(book.getMultimedia()!=null){
                        if (book.getMultimedia().equals("1")){
                            valueBook.put("multiMedia",1);
                        }else
                            valueBook.put("multiMedia",0);
                    }else{
                        valueBook.put("multiMedia",0);
                    }

                    valueBook.put("extraCategoryId", extraCategoryId);
                    
                    //插入bookdetail表
                    hashValues_bookDetail.put(book.getBook_id(), valueBook);
                    
                    // Cloud BookList Table
                    ContentValues valueCloud = new ContentValues(); 
    
                    valueCloud.put("CBLId", userId+"_"+book.getBook_id());
                    valueCloud.put("userId", userId);
                    valueCloud.put("bookId", book.getBook_id());
                    // Integer.valueOf parses the trial flag text, so a non-numeric value throws
                    // NumberFormatException and stops the whole call before anything is written.
                    valueCloud.put("bookIsTrial", Integer.valueOf(book.getBook_isTrial()));
                    valueCloud.put("rank", 0);
                    //插入cloudbooklist表
                    hashValues_cloudBookList.put(book.getBook_id(), valueCloud);
    
                    //补充订单信息
                    ContentValues valueOrderDetail = new ContentValues();
                    valueOrderDetail.put("CBLId", userId + "_" + book.getBook_id());
                    valueOrderDetail.put("userId", userId);
                    valueOrderDetail.put("bookId", book.getBook_id());
                    valueOrderDetail.put("available", 1);
    
                    valueOrderDetail.put("packageId", book.getBook_pkg().getId());
                    valueOrderDetail.put("publishTime", book.getBook_pkg().getStart_time());
                    valueOrderDetail.put("unAvailableTime", book.getBook_pkg().getEnd_time());

                    valueOrderDetail.put("orderTime", book.getBook_start_time());
                    valueOrderDetail.put("orderType", 1);
                    if (book.getBook_releaseTime()!=null && book.getBook_releaseTime().length()==10){
                        valueOrderDetail.put("CPPublishTime", book.getBook_releaseTime());
                    }
                    valueOrderDetail.put("serverOrderTime", book.getBook_start_time());
                    valueOrderDetail.put("modifiedTime", sTime);
                    hashValues_orderDetail.put(book.getBook_id()+"_"+book.getBook_pkg(), valueOrderDetail);
                }
            }
        }
		
	    // insert
	    if (hashValues_bookDetail.size() > 0){
	    	// 额外分类：先清空旧的额外分类标记
	    	if(BookLogic.isExtraCategoryId(categoryId)){
	    		clearBookDetailExtraCategoryId(categoryId);
	    	}
	    	
	    	// The cloud list and order rows are written only together with book rows. A call with
	    	// no book rows skips all three tables.
	    	insertBookListV5(hashValues_bookDetail, hashValues_cloudBookList, hashValues_orderDetail);
	    }
	    
	    // The maps are emptied after use; they are local, so this only drops the references
	    // sooner.
	    hashValues_bookDetail.clear();
	  	hashValues_cloudBookList.clear();
	  	hashValues_orderDetail.clear();
    	
	    // notify
        cxt.getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetSeriesBooks, null);
        cxt.getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetLocalDownloadedContent, null);
        cxt.getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetMyDocDataByUser, null);
        cxt.getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetTrackBooks, null);
        cxt.getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetTrackSeriesBooks, null);
        cxt.getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetTrackBooksCount, null);
        
	    
	    long end = System.currentTimeMillis();
	    SystemManager.dbgLog(LOGTAG, "CloudBookList execute time ="+(end-start) + "ms");
	}

	/* Utilities */
    private void insertBookListV5(HashMap<String, ContentValues> hashValues_bookDetail, HashMap<String, ContentValues> hashValues_cloudBookList,
    		HashMap<String, ContentValues> hashValues_orderDetail){
        
        ContentResolver cr = cxt.getContentResolver();
        
        // Insert bookdetail (format:book.book_id)
        if (hashValues_bookDetail.size() > 0){
            ContentValues[] value = new ContentValues[hashValues_bookDetail.size()];
            hashValues_bookDetail.values().toArray(value);
            
            // The provider URI names an insert-or-update, so rows already stored for the same book
            // are expected to be updated rather than duplicated.
            cr.bulkInsert(CloudUpdateProvider.URI_InsertOrUpdate_BookDetail, value);
        }
            
        // Insert CloudBookList (format:bookId)
        if (hashValues_cloudBookList.size() > 0){
            ContentValues[] value = new ContentValues[hashValues_cloudBookList.size()];
            hashValues_cloudBookList.values().toArray(value);
            
            cr.bulkInsert(CloudUpdateProvider.URI_InsertOrUpdate_CloudBookList, value);
        }
        
        // InsertBookOrder
        if (hashValues_orderDetail.size() > 0){
            ContentValues[] value = new ContentValues[hashValues_orderDetail.size()];
            hashValues_orderDetail.values().toArray(value);
            
            cr.bulkInsert(CloudUpdateProvider.URI_InsertOrUpdate_CloudOrderDetail, value);
        }
    }
    /**
     * Resets the extra category mark on book detail rows whose extraCategoryId equals the given
     * value, and returns the count the provider reports. The values are empty, so the provider
     * decides what the columns become.
     */
    public int clearBookDetailExtraCategoryId(String NamerForMedia){
        // Clear
        ContentResolver cr = cxt.getContentResolver();
        
        // The value is placed inside single quotes in the where clause, so a value containing a
        // quote changes the clause. The params array is empty because nothing is bound.
        String where = "extraCategoryId = '"+ NamerForMedia +"'";
        String[] params = {};
        
        ContentValues values = new ContentValues();
        
        return cr.update(CloudUpdateProvider.URI_Clear_ExtraCategoryId, values, where, params);
    }

	/**
	 * 获取Banner
	 */
	public long syncBannerInfoV5(){
		// Queues a banner request for the current user with the login device parameters. The
		// returned id identifies the queued task.
		return HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_BANNER_INFO, SystemManager.getInstance().getCurrentUser(), getLoginDeviceParam());
	}
	
	
	/**
	 * 获取我的下载历史
	 */
    public long syncUserDownloadRecordV5(String param1, String param2, String param3){
        // The shared flag keeps a second download history request from being queued while one is
        // running. It is set here and must be reset elsewhere when the request finishes, or later
        // calls keep returning -1.
        if(!StaticResource.isDownloadHistoryUpdating.get()){
            StaticResource.isDownloadHistoryUpdating.set(true);
            return HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_USER_DOWNLOAD_RECORD_V5, UserPreferencesManager.getInstance().getSessionId(), param1, param2, param3);
        }else{
            // -1 tells the caller that no task was queued because an update is already in
            // progress.
            return -1;
        }

    }
}
