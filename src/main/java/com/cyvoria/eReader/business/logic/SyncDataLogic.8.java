package com.cyvoria.eReader.business.logic;

import android.content.ContentValues;
import android.content.Context;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.server.data.ServerBook;
import com.cyvoria.eReader.server.data.ServerBookListV5;
import com.cyvoria.eReader.util.StringUtil;
import java.util.HashMap;
import java.util.List;
import org.json.JSONObject;

public class SyncDataLogic {
    private static final String LOGTAG;
    private Context cxt;

/**
 * Flattens the server book list into three row maps and hands them to the map-based
 * insertBookListV5 overload. It is synchronized on this instance, so two syncs on the same object
 * cannot build and write their batches at the same time. A null or empty list builds nothing, but
 * the change notifications at the end still fire.
 */
private synchronized void insertBookListV5(List<ServerBook> bookList, String userId) {
        // Insert book information.
        long start = System.currentTimeMillis();

        // Row maps are keyed by bookId, bookId_packageId or bookId_general. A book or package that
        // appears twice in the list replaces its earlier row, so the last one wins.
        HashMap<String, ContentValues> bookValues = new HashMap<String, ContentValues>();
        HashMap<String, ContentValues> bookUserValues = new HashMap<String, ContentValues>();
        HashMap<String, ContentValues> bookPackageValues = new HashMap<String, ContentValues>();

        // The time is stored in whole seconds, so 1700000000123 ms becomes "1700000000". Every
        // package row in this batch gets the same value.
        String modifiedTime = String.valueOf(System.currentTimeMillis()/1000);
        ContentValues values = null;

        if (bookList != null && bookList.size() > 0) {
            if (bookList != null && bookList.size() > 0) {
                for (ServerBook book : bookList) {
                    // A book with both package fields set gets one purchased row per package, with
                    // orderType 1. Any other book falls to the else branch and gets a single
                    // "general" row with orderType 0.
                    if (book.book_pkg_id != null && book.book_pkg_ex != null) {
                        values = new ContentValues();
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
                        // A missing ttsflag is stored as "2" and a missing special_reader as "0",
                        // so these columns are never written as null.
                        values.put("ttsflag", book.ttsflag!= null?book.ttsflag:"2");
                        values.put("special_reader", book.special_reader!= null?book.special_reader:"0");
                        // An unparseable or missing value becomes 0, and -1 is also folded to 0,
                        // so this column never receives -1.
                        int summaryFlag = StringUtil.parseInt(book.summary_flag, 0);
                        if(summaryFlag == -1){
                            summaryFlag = 0;
                        }
                        values.put("summary_flag", summaryFlag);
                        int ttsflag = StringUtil.parseInt(book.tts_audio_flag, 0);
                        if(ttsflag == -1){
                            ttsflag = 0;
                        }
                        values.put("tts_audio_flag", ttsflag);
                        values.put("bookNamePinyin", book.book_product_name_pinyin);
                        values.put("bookAuthorPinyin", book.book_author_pinyin);
                        values.put("bookCPPinyin", book.book_cp_pinyin);
                        // The version key is ISBN plus the version, for example "978X" + "3" =
                        // "978X3". When the version is null, empty or the literal text "null", the
                        // bookId is used in its place. Java string concatenation turns a null ISBN
                        // into the text "null".
                        if(book.book_version == null || "".equals(book.book_version) || "null".equals(book.book_version)){
                            values.put("bookVersion", book.book_ISBN + book.book_id);
                        }else{
                            values.put("bookVersion", book.book_ISBN + book.book_version);
                        }
                        // The subCategoryId key is left out of the row entirely when the server
                        // sends none.
                        if(book.book_subcategory != null){
                            values.put("subCategoryId", book.book_subcategory);
                        }
                        // Only the exact string "1" marks the book as multimedia. Null or any
                        // other value stores 0.
                        values.put("multiMedia", (book.multimedia != null && book.multimedia.equals("1"))?1:0);//0 是否为多媒体书籍。 1表示多媒体 ，0则表示非多媒体；
                        values.put("extraCategoryId", "");
                        bookValues.put(book.book_id, values);

                        values = new ContentValues();
                        // CBLId joins user and book, for example "u1" and "b9" give "u1_b9". The
                        // user row and every package row for that book share this value.
                        values.put("CBLId", userId + "_" + book.book_id);
                        values.put("userId", userId);
                        values.put("bookId", book.book_id);
                        values.put("bookIsTrial", book.book_isTrial);
                        values.put("rank", 0);
                        bookUserValues.put(book.book_id, values);
                        // When extended package entries exist, each entry supplies its own start
                        // and end time. Otherwise the plain package id list is used with the
                        // book-level times.
                        if (book.getBook_pkg_ex() != null) {
                            List<ServerBook.PkgEx> book_pkg_ex = book.getBook_pkg_ex();
                            for (int i = 0; i < book_pkg_ex.size(); i++) {
                                ServerBook.PkgEx p_ex = book_pkg_ex.get(i);
                                String publishTime = null;
                                String unAvailableTime = null;
                                String packageId = p_ex.id;

                                // Any id containing "pkg_10001_", in any letter case, collapses to
                                // "PKG_10001". For example "PKG_10001_A" becomes "PKG_10001".
                                if(packageId.toLowerCase().contains("pkg_10001_")){
                                	packageId = "PKG_10001";
                                }

                                publishTime = p_ex.start_time;
                                unAvailableTime = p_ex.end_time;
                                values = new ContentValues();
                                values.put("CBLId", userId + "_" + book.book_id);
                                values.put("userId", userId);
                                values.put("bookId", book.book_id);
                                values.put("available", 1);
                                values.put("packageId", packageId);
                                values.put("publishTime", publishTime);
                                values.put("unAvailableTime", unAvailableTime);
                                values.put("orderId", book.orderId);
                                values.put("orderTime", book.book_orderTime_t);
                                values.put("orderType", 1);
                                // CPPublishTime is written only when the release time is exactly
                                // 10 characters long. Any other length leaves the key out of the
                                // row.
                                if(book.getBook_releaseTime_t() != null && book.getBook_releaseTime_t().length() == 10){
                                    values.put("CPPublishTime", book.getBook_releaseTime_t());
                                }
                                values.put("serverOrderTime", book.getBook_orderTime_t());
                                values.put("modifiedTime", modifiedTime);
                                bookPackageValues.put(book.book_id + "_" + p_ex, values);
                            }
                        } else {
                            for (String packageId : book.getBook_pkg_id()) {
                            	
                            	// As above, every matching id collapses to "PKG_10001". Several
                            	// such ids on one book therefore share the key bookId_PKG_10001,
                            	// and only the last one is kept.
                            	if(packageId.toLowerCase().contains("pkg_10001_")){
                                	packageId = "PKG_10001";
                                }
                            	
                                values = new ContentValues();
                                values.put("CBLId", userId + "_" + book.book_id);
                                values.put("userId", userId);
                                values.put("bookId", book.book_id);
                                values.put("available", 1);
                                values.put("packageId", packageId);
                                values.put("publishTime", book.getBook_start_time());
                                values.put("unAvailableTime", book.getBook_end_time());
                                values.put("orderId", book.orderId);
                                values.put("orderTime", book.book_orderTime_t);
                                values.put("orderType", 1);
                                if(book.getBook_releaseTime_t() != null && book.getBook_releaseTime_t().length() == 10){
                                    values.put("CPPublishTime", book.getBook_releaseTime_t());
                                }
                                values.put("serverOrderTime", book.getBook_orderTime_t());
                                values.put("modifiedTime", modifiedTime);
                                bookPackageValues.put(book.book_id + "_" + packageId, values);
                            }
                        }
                    }
                    else {
                        // This block builds the same book row and user row as the package branch.
                        // A column change made there must also be made here.
                        values = new ContentValues();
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
                        values.put("ttsflag", book.ttsflag!= null?book.ttsflag:"2");
                        values.put("special_reader", book.special_reader!= null?book.special_reader:"0");
                        int summaryFlag = StringUtil.parseInt(book.summary_flag, 0);
                        if(summaryFlag == -1){
                            summaryFlag = 0;
                        }
                        values.put("summary_flag", summaryFlag);
                        int ttsflag = StringUtil.parseInt(book.tts_audio_flag, 0);
                        if(ttsflag == -1){
                            ttsflag = 0;
                        }
                        values.put("tts_audio_flag", ttsflag);
                        values.put("bookNamePinyin", book.book_product_name_pinyin);
                        values.put("bookAuthorPinyin", book.book_author_pinyin);
                        values.put("bookCPPinyin", book.book_cp_pinyin);
                        if(book.book_version == null || "".equals(book.book_version) || "null".equals(book.book_version)){
                            values.put("bookVersion", book.book_ISBN + book.book_id);
                        }else{
                            values.put("bookVersion", book.book_ISBN + book.book_version);
                        }
                        if(book.book_subcategory != null){
                            values.put("subCategoryId", book.book_subcategory);
                        }
                        values.put("multiMedia", (book.multimedia != null && book.multimedia.equals("1"))?1:0);//0 是否为多媒体书籍。 1表示多媒体 ，0则表示非多媒体；
                        values.put("extraCategoryId", "");
                        bookValues.put(book.book_id, values);

                        values = new ContentValues();
                        values.put("CBLId", userId + "_" + book.book_id);
                        values.put("userId", userId);
                        values.put("bookId", book.book_id);
                        values.put("bookIsTrial", book.book_isTrial);
                        values.put("rank", 0);
                        bookUserValues.put(book.book_id, values);
    
                        values = new ContentValues();
                        values.put("CBLId", userId + "_" + book.book_id);
                        values.put("userId", userId);
                        values.put("bookId", book.book_id);
                        values.put("available", 1);
                        // In the general row, publishTime takes the order time instead of a start
                        // time.
                        values.put("publishTime", book.getBook_orderTime_t());
                        values.put("unAvailableTime", book.getBook_end_time());
                        values.put("orderId", book.orderId);
                        if(book.getBook_releaseTime_t() != null && book.getBook_releaseTime_t().length() == 10){
                            values.put("CPPublishTime", book.getBook_releaseTime_t());
                        }
                        // The server's JSON null marker for the order time is stored as "-1". Any
                        // other value, including a Java null, is passed through unchanged.
                        if (JSONObject.NULL.equals(book.getBook_orderTime_t())) {
                            values.put("orderTime", "-1");
                        } else {
                            values.put("orderTime", book.getBook_orderTime_t());
                        }
                        values.put("orderType", 0);
                        values.put("serverOrderTime", book.getBook_orderTime_t());
                        values.put("modifiedTime", modifiedTime);
                        // A book without package data gets exactly one package row, under the key
                        // bookId_general.
                        bookPackageValues.put(book.book_id + "_general", values);
                    }
                }
            }
        }

        // The overload is called only when at least one book row was built. bookValues is filled
        // for every book, so a non-empty input list always reaches it.
        if (bookValues.size() > 0) {
            insertBookListV5(bookValues, bookUserValues, bookPackageValues);
        }
        // The maps are emptied after the write whether or not the write happened.
        bookValues.clear();
        bookUserValues.clear();
        bookPackageValues.clear();
        
        // All six cursor URIs below are notified on every call, even when nothing was inserted, so
        // observers of those lists may requery.
        cxt.getContentResolver().notifyChange(
                com.cyvoria.eReader.db.provider.BookMutliCmdProvider.URI_GetSeriesBooks, null);
        cxt.getContentResolver()
                .notifyChange(
                        com.cyvoria.eReader.db.provider.BookMutliCmdProvider.URI_GetLocalDownloadedContent,
                        null);
        cxt.getContentResolver().notifyChange(
                com.cyvoria.eReader.db.provider.BookMutliCmdProvider.URI_GetMyDocDataByUser, null);
        cxt.getContentResolver()
                .notifyChange(
                        com.cyvoria.eReader.db.provider.BookMutliCmdProvider.URI_GetTrackBooks,
                        null);
        cxt.getContentResolver()
                .notifyChange(
                        com.cyvoria.eReader.db.provider.BookMutliCmdProvider.URI_GetTrackSeriesBooks,
                        null);
        cxt.getContentResolver().notifyChange(
                com.cyvoria.eReader.db.provider.BookMutliCmdProvider.URI_GetTrackBooksCount, null);
    }

    /**
     * Passes a non-null list on to the five-argument insertBookListV5 overload, with no package
     * list, together with the caller's sync time and first-request flag. A null list throws, so
     * callers must treat that as a failed sync.
     */
    public void parseBookListV5(String userId, ServerBookListV5 serverBookList,
            String lastSyncTime, boolean isFirstReq) throws Exception {
        if (serverBookList != null) {
            insertBookListV5(serverBookList, null, userId,
                    lastSyncTime, isFirstReq);
        } else {
            if(serverBookList != null)
            	SystemManager.dbgLog(LOGTAG, "parseBookListV5 result code error:" + serverBookList.getResultCode());
            throw new Exception("parseBookListV5 result code error");
        }
    }

}
