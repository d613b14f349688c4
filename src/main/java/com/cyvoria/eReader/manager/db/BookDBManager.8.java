package com.cyvoria.eReader.manager.db;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import com.cyvoria.eReader.db.book.data.CollectArticle;
import com.cyvoria.eReader.db.book.data.RecommendArticle;
import com.cyvoria.eReader.db.book.data.WebArticle;
import com.cyvoria.eReader.db.book.table.CollectArticlesTable;
import com.cyvoria.eReader.db.provider.BookDBProvider;

public class BookDBManager {
    
    private static Context cxt;
    
    
    /**
     * Clears the collected flag and lowers the stored collect count by one; a missing row or a
     * count of 0 leaves the count unchanged, so it never drops below zero.
     */
    public int updateWebArticleCollectStateAutoMinus(String user_id, String web_article_id) {
        String[] columns = {
                "collectCount"
        };
        
        String sel = "userId = ? AND articleId = ? ";
        String[] selArgs = { user_id, web_article_id };
        
        int collectCount = 0;
        
        Cursor c = cxt.getContentResolver().query(BookDBProvider.URI_WebArticles, columns, sel,
                selArgs, null);
        if (c != null) {
            if (c.moveToFirst()) {
                int index = -1;
                try {
                    // A failure while reading the column leaves collectCount at 0, so the update
                    // then only clears the flag.
                    index = c.getInt(c.getColumnIndexOrThrow("collectCount"));
                    collectCount = index;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            c.close();
        }
        
        ContentValues values = new ContentValues();
        values.put("isCollected", 0);
        // For example, a stored count of 3 becomes 2, while a count of 0 is not written at all.
        if (collectCount > 0) {
            values.put("collectCount", collectCount - 1);
        }
        
        return cxt.getContentResolver().update(BookDBProvider.URI_WebArticles, values, sel, selArgs);
    }
    
    /**
     * Same as the web variant, but rows are matched on recommendId in the recommend-article table.
     */
    public int updateVIPArticleCollectStateAutoMinus(String user_id, String VIP_article_id) {
        String[] columns = {
                "collectCount"
        };
        
        String sel = "userId = ? AND recommendId = ? ";
        String[] selArgs = { user_id, VIP_article_id };
        
        int collectCount = 0;
        
        Cursor c = cxt.getContentResolver().query(BookDBProvider.URI_RecommendArticle, columns,
                sel, selArgs, null);
        if (c != null) {
            if (c.moveToFirst()) {
                int index = -1;
                try {
                    index = c.getInt(c
                            .getColumnIndexOrThrow("collectCount"));
                    collectCount = index;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            c.close();
        }
        
        ContentValues values = new ContentValues();
        values.put("isCollected", 0);
        if (collectCount > 0) {
            values.put("collectCount", collectCount - 1);
        }
        
        return cxt.getContentResolver().update(BookDBProvider.URI_RecommendArticle, values, sel,
                selArgs);
    }
    
    public int updateWebArticleReadState(String user_id, String web_article_id) {
        String sel = "userId = ? AND articleId = ? ";
        String[] selArgs = { user_id, web_article_id };
        
        ContentValues values = new ContentValues();
        values.put("isRead", 1);
        
        return cxt.getContentResolver().update(BookDBProvider.URI_WebArticles, values, sel, selArgs);
    }
    
    public int updateVIPArticleReadState(String user_id, String VIP_article_id) {
        String sel = "userId = ? AND recommendId = ? ";
        String[] selArgs = { user_id, VIP_article_id };
        
        ContentValues values = new ContentValues();
        values.put("isRead", 1);
        
        return cxt.getContentResolver().update(BookDBProvider.URI_RecommendArticle, values, sel,
                selArgs);
    }
    
    // 更新用户收藏字段 userId
    public int updateCollectArticlesUserId(String oldUserId, String newUserId) {
        // Moves every collect row from the old user id to the new one, for example when the
        // account changes.
        String sel = "userId = ?";
        String[] selArgs = { oldUserId };
        
        ContentValues values = new ContentValues();
        values.put("userId", newUserId);
        
        return cxt.getContentResolver()
                .update(BookDBProvider.URI_CollectArticles, values, sel, selArgs);
    }
    
    /**
     * Touches only the modified time, in whole seconds stored as text; the return value is the
     * number of rows updated.
     */
    public int updateCollectArticleLastTime(String user_id, String article_id, int type) {
        String sel = "userId = ? AND articleId = ? AND type = ? ";
        String[] selArgs = { user_id, article_id, type + "" };
        
        ContentValues values = new ContentValues();
        values.put("lastModiftedTime",
                "" + (System.currentTimeMillis() / 1000));
        
        return cxt.getContentResolver().update(BookDBProvider.URI_CollectArticles, values, sel,
                selArgs);
    }
    
    /**
     * Marking an article as read also refreshes its modified time, so it moves with recently
     * changed rows.
     */
    public int updateCollectArticleReadState(String user_id, String article_id, int type) {
        String sel = "userId = ? AND articleId = ? AND type = ? ";
        String[] selArgs = { user_id, article_id, type + "" };
        
        ContentValues values = new ContentValues();
        values.put("isRead", 1);
        values.put("lastModiftedTime",
                "" + (System.currentTimeMillis() / 1000));
        
        return cxt.getContentResolver().update(BookDBProvider.URI_CollectArticles, values, sel,
                selArgs);
    }
    
    /**
     * Returns false when no row matches or the column is absent; only a stored value of 1 counts
     * as read.
     */
    public boolean getCollectArticleReadState(String user_id, String article_id, int type) {
        String[] columns = {
                "isRead"
        };
        
        String sel = "userId = ? AND articleId = ? AND type = ? ";
        String[] selArgs = { user_id, article_id, type + "" };
        
        boolean isRead = false;
        
        Cursor c = cxt.getContentResolver().query(BookDBProvider.URI_CollectArticles, columns, sel,
                selArgs, null);
        if (c != null) {
            if (c.moveToFirst()) {
                int index = -1;
                index = c.getColumnIndex("isRead");
                // getColumnIndex returns -1 for an unknown column, so the read is skipped and
                // false is kept.
                if (index > -1) {
                    isRead = c.getInt(index) == 1 ? true : false;
                }
            }
            c.close();
        }
        
        return isRead;
    }
    
    public boolean getVIPArticleReadState(String user_id, String recommend_id) {
        String[] columns = {
                "isRead"
        };
        
        String sel = "userId = ? AND recommendId = ? ";
        String[] selArgs = { user_id, recommend_id };
        
        boolean isRead = false;
        
        Cursor c = cxt.getContentResolver().query(BookDBProvider.URI_RecommendArticle, columns,
                sel, selArgs, null);
        if (c != null) {
            if (c.moveToFirst()) {
                int index = -1;
                index = c.getColumnIndex("isRead");
                if (index > -1) {
                    isRead = c.getInt(index) == 1 ? true : false;
                }
            }
            c.close();
        }
        
        return isRead;
    }
    
    public boolean getWebArticleReadState(String user_id, String web_id) {
        String[] columns = {
                "isRead"
        };
        
        String sel = "userId = ? AND articleId = ? ";
        String[] selArgs = { user_id, web_id };
        
        boolean isRead = false;
        
        Cursor c = cxt.getContentResolver().query(BookDBProvider.URI_WebArticles, columns, sel,
                selArgs, null);
        if (c != null) {
            if (c.moveToFirst()) {
                int index = -1;
                index = c.getColumnIndex("isRead");
                if (index > -1) {
                    isRead = c.getInt(index) == 1 ? true : false;
                }
            }
            c.close();
        }
        
        return isRead;
    }
    
    public int deleteCollectArticle(String user_id, String article_id, int type) {
        String sel = "userId = ? AND articleId = ? AND type = ? ";
        String[] selArgs = { user_id, article_id, type + "" };
        
        // While draw-line records still exist for this article, the row is kept and only its
        // download fields are cleared, setting the state to -1 so that
        // deleteCollectArticleForDrawLine can remove it later.
        if (isBookDrawLineExist(user_id, article_id, type)) {
            // 仍有划线记录时只重置收藏状态，不删除
            ContentValues values = new ContentValues();
            values.put("downloadState", -1);
            values.put("isDownloaded", 0);
            values.put("downloadProgress", 0);
            values.putNull("downloadedTime");
            values.putNull("lastModiftedTime");
            
            return cxt.getContentResolver().update(BookDBProvider.URI_CollectArticles, values, sel,
                    selArgs);
            
        } else {
            // Without draw-line records the collect row is removed outright; the return value is
            // the number of rows deleted.
            return cxt.getContentResolver().delete(BookDBProvider.URI_CollectArticles, sel,
                    selArgs);
        }
        
    }
    
    /**
     * 更新文章的点赞数、阅读数和收藏数
     */
    public int updateWebArticlesCountState(String user_id, String web_id, int likeCount,
            int readCount, int collectCount) {
        
        String sel = "userId = ? AND articleId = ? ";
        String[] selArgs = { user_id, web_id };
        
        ContentValues values = new ContentValues();
        
        values.put("likeCount", likeCount);
        values.put("readCount", readCount);
        values.put("collectCount", collectCount);
        
        return cxt.getContentResolver().update(BookDBProvider.URI_WebArticles, values, sel, selArgs);
    }
    
    /**
     * 更新文章的点赞数、阅读数和收藏数
     */
    public int updateVIPArticlesCountState(String user_id, String recomemd_id, int likeCount,
            int readCount, int collectCount) {
        String sel = "userId = ? AND recommendId = ? ";
        String[] selArgs = { user_id, recomemd_id };
        
        ContentValues values = new ContentValues();
        
        values.put("likeCount", likeCount);
        values.put("readCount", readCount);
        values.put("collectCount", collectCount);
        
        return cxt.getContentResolver().update(BookDBProvider.URI_RecommendArticle, values, sel,
                selArgs);
    }
    
    // insert or update collect article
    public int insertOrUpdateCollectArticle(String user_id, String article_id,
            int article_type, int log_type /* -1 for none*/) {
        // A user collect always writes download state 4; a type other than 1 or 2 returns -1.
        if (article_type == 1 /* 普通文章 */) {
            return insertOrUpdateCollectVIPArticle(user_id, article_id, 4, log_type);
        } else if (article_type == 2 /* Web文章 */) {
            return insertOrUpdateCollectWebArticle(user_id, article_id, 4, log_type);
        } else {
            return -1;
        }
    }
    
    /**
     * Creates a collect row in state -1 for a draw line only when no row of this type exists yet,
     * and returns -1 whenever a row already exists, so an existing collect is never downgraded.
     */
    public int insertOrUpdateCollectArticleForDrawLine(String user_id, String article_id,
            int article_type, int log_type /* -1 for none*/) {
        boolean isExist = false;
        
        String[] columns = { " COUNT(*) AS count" };
        String sel = "userId = ? AND articleId = ? AND type = ? ";
        String[] selArgs = { user_id, article_id, "" + article_type };
        
        Cursor c = cxt.getContentResolver().query(BookDBProvider.URI_CollectArticles, columns, sel,
                selArgs, null);
        if (c != null) {
            if (c.moveToFirst()) {
                int index = -1;
                try {
                    index = c.getInt(c.getColumnIndexOrThrow("count"));
                    isExist = index > 0 ? true : false;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            c.close();
        }
        
        // Type 1 goes to the VIP path and type 2 to the web path; any other type returns -1
        // without touching the table.
        if (!isExist) {
            if (article_type == 1 /* 普通文章 */) {
                return insertOrUpdateCollectVIPArticle(user_id, article_id, -1, log_type);
            } else if (article_type == 2 /* Web文章 */) {
                return insertOrUpdateCollectWebArticle(user_id, article_id, -1, log_type);
            } else {
                return -1;
            }
        } else {
            return -1;
        }
    }
    
    public int deleteCollectArticleForDrawLine(String user_id, String article_id, int type) {
        // Only rows left in download state -1 are deleted, so an article that is also collected
        // normally (state 4 or 7) survives removal of its draw line.
        String sel = "userId = ? AND articleId = ? AND type = ? AND downloadState = ? ";
        String[] selArgs = { user_id, article_id, type + "", "-1" };
        
        return cxt.getContentResolver().delete(BookDBProvider.URI_CollectArticles, sel, selArgs);
    }
    
    /**
     * Looks up the existing type-1 row first, then builds the values from the source article; if
     * the source article is not found nothing is written and -1 is returned.
     */
    private int insertOrUpdateCollectVIPArticle(String user_id, String article_id,
            int download_state, int log_type) {
        int freshCount = -1;
        int old_download_state = -1;
        
        String[] columns = { "downloadState" };
        String sel = "userId = ? AND articleId = ? AND type = 1 ";
        String[] selArgs = { user_id, article_id };
        
        Cursor c = cxt.getContentResolver().query(BookDBProvider.URI_CollectArticles, columns, sel,
                selArgs, null);
        if (c != null) {
            if (c.moveToFirst()) {
                int index = -1;
                try {
                    index = c.getInt(c.getColumnIndexOrThrow("downloadState"));
                    old_download_state = index;
                    // Marks that a row exists so the code below updates instead of inserting; if
                    // reading the column throws, the row is treated as absent and an insert is
                    // tried.
                    freshCount = 1;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            c.close();
        }
        
        RecommendArticle articleFind;
        // Log type 23 takes its source data from the book article lookup; every other log type
        // uses the VIP article lookup.
        if (log_type == 23) {
            // 图书划线收藏
            articleFind = getBookArticleById(user_id, article_id);
        } else {
            articleFind = getVIPArticleById(user_id, article_id);
        }
        
        ContentValues values = null;
        if (articleFind != null) {
            values = new ContentValues();
            
            values.put("userId", user_id);
            values.put("articleId", article_id);
            values.put("type", 1);
            values.put("downloadState", download_state);
            
            values.put("isDownloaded", 0);
            values.put("downloadProgress", 0);
            // Both times are in whole seconds stored as text, e.g. 1700000000123 ms is stored as
            // "1700000000".
            values.put("downloadedTime",
                    "" + (System.currentTimeMillis() / 1000));
            values.put("lastModiftedTime",
                    "" + (System.currentTimeMillis() / 1000));
            
            values.put("pic", articleFind.picURL);
            values.put("picWidth", articleFind.picWidth);
            values.put("picHeight", articleFind.picHeight);
            values.put("title", articleFind.title);
            values.put("subTitle", articleFind.description);
            
            values.put("bookId", articleFind.bookId);
            values.put("chapter", articleFind.chapter);
            values.put("pdfBookId", articleFind.pdfBookId);
            
            values.put("sourceName", articleFind.name);
            values.put("categoryId", articleFind.categoryId);
            // isLike is written only when known, so an update leaves the stored value alone when
            // the source has none.
            if (articleFind.isLike != null)
                values.put("isLike", articleFind.isLike ? 1 : 0);
            
            // Saving a collect resets the read flag to 0 in both the insert and the update case.
            values.put("isRead", 0);
            
            // A log type of -1 means none, and then the logType column is not written.
            if (log_type > -1)
                values.put("logType", "" + log_type);
        }
        
        if (values != null) {
            if (freshCount >= 1) {
                // 更新操作
                if (log_type == 23 /* 图书划线收藏 */) {
                    // 更新文章收藏数据
                    return cxt.getContentResolver().update(BookDBProvider.URI_CollectArticles,
                            values, sel, selArgs);
                } else {
                    if (old_download_state == -1 || old_download_state == 0) {
                        // 更新文章收藏数据
                        return cxt.getContentResolver().update(BookDBProvider.URI_CollectArticles,
                                values, sel, selArgs);
                    } else {
                        // 更新操作不成功
                        return 0;
                    }
                }
                
            } else {
                // 插入操作
                Uri uri = cxt.getContentResolver().insert(BookDBProvider.URI_CollectArticles,
                        values);
                // Assumes insert returned a URI ending in a numeric id; a row id of 0 or below is
                // reported as failure with -1.
                long id = ContentUris.parseId(uri);
                if (id > 0) {
                    // 插入成功
                    return 1;
                } else {
                    // 插入失败
                    return -1;
                }
            }
        } else {
            // 更新/插入失败
            return -1;
        }
    }
    
    /**
     * Same flow as the VIP variant, but for type 2 rows built from the web article; there is no
     * log-type-23 exception here.
     */
    private int insertOrUpdateCollectWebArticle(String user_id, String article_id,
            int download_state, int log_type) {
        int freshCount = -1;
        int old_download_state = -1;
        
        String[] columns = { "downloadState" };
        String sel = "userId = ? AND articleId = ? AND type = 2 ";
        String[] selArgs = { user_id, article_id };
        
        Cursor c = cxt.getContentResolver().query(BookDBProvider.URI_CollectArticles, columns, sel,
                selArgs, null);
        if (c != null) {
            if (c.moveToFirst()) {
                int index = -1;
                try {
                    index = c.getInt(c.getColumnIndexOrThrow("downloadState"));
                    old_download_state = index;
                    freshCount = 1;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            c.close();
        }
        
        WebArticle articleFind = getWebArticleById(user_id, article_id);
        
        ContentValues values = null;
        if (articleFind != null) {
            values = new ContentValues();
            
            values.put("userId", user_id);
            values.put("articleId", article_id);
            
            values.put("isDownloaded", 0);
            values.put("downloadState", download_state);
            values.put("downloadProgress", 0);
            values.put("downloadedTime",
                    "" + (System.currentTimeMillis() / 1000));
            values.put("lastModiftedTime",
                    "" + (System.currentTimeMillis() / 1000));
            
            values.put("type", 2);
            values.put("pic", articleFind.pic);
            values.put("picWidth", articleFind.picWidth);
            values.put("picHeight", articleFind.picHeight);
            values.put("title", articleFind.title);
            values.put("subTitle", articleFind.subTitle);
            
            values.put("sourceName", articleFind.sourceName);
            values.put("link", articleFind.link);
            values.put("categoryId", articleFind.categoryId);
            if (articleFind.isLike != null)
                values.put("isLike", articleFind.isLike ? 1 : 0);
            
            values.put("isRead", 0);
            
            if (log_type > -1)
                values.put("logType", "" + log_type);
        }
        
        if (values != null) {
            if (freshCount >= 1) {
                // 更新操作
                if (old_download_state == -1 || old_download_state == 0) {
                    // 更新文章收藏数据
                    return cxt.getContentResolver().update(BookDBProvider.URI_CollectArticles,
                            values, sel, selArgs);
                } else {
                    // 更新操作不成功
                    return 0;
                }
            } else {
                // 插入操作
                Uri uri = cxt.getContentResolver().insert(BookDBProvider.URI_CollectArticles,
                        values);
                long id = ContentUris.parseId(uri);
                if (id > 0) {
                    // 插入成功
                    return 1;
                } else {
                    // 插入失败
                    return -1;
                }
            }
        } else {
            // 更新/插入失败
            return -1;
        }
    }
    
    /**
     * 获取收藏文章的个数，不包含 downloadState 为 7 的记录；查询失败时返回 -1
     */
    public int getCollectArticlesCount(String user_id) {
        int articlesCount = -1;
        
        String[] columns = { " COUNT(*) AS count" };
        String sel = "userId = ? AND downloadState <> 7 ";
        String[] selArgs = { user_id };
        
        Cursor c = cxt.getContentResolver().query(BookDBProvider.URI_CollectArticles, columns, sel,
                selArgs, null);
        
        if (c != null) {
            if (c.moveToFirst()) {
                int index = -1;
                try {
                    index = c.getInt(c.getColumnIndexOrThrow("count"));
                    articlesCount = index;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            c.close();
        }
        
        return articlesCount;
    }
    
    /**
     * 当前文章是否已被收藏（downloadState 为 7 或 4）
     */
    public boolean isCollectArticleExist(String user_id, String article_id, int type /* 2:web; 1:vip */) {
        boolean isExist = false;
        
        String[] columns = { " COUNT(*) AS count" };
        // Only states 7 and 4 count as collected; rows in state -1 that exist only for draw lines
        // do not.
        String sel = "userId = ? AND articleId = ? AND type = ? AND (downloadState = 7 OR downloadState = 4 )";
        String[] selArgs = { user_id, article_id, type + "" };
        
        Cursor c = cxt.getContentResolver().query(BookDBProvider.URI_CollectArticles, columns, sel,
                selArgs, null);
        
        if (c != null) {
            if (c.moveToFirst()) {
                int index = -1;
                try {
                    index = c.getInt(c.getColumnIndexOrThrow("count"));
                    isExist = index > 0 ? true : false;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            c.close();
        }
        
        return isExist;
    }
    
    /**
     * Get Article from book id
     */
    public CollectArticle getArticleByBookId(String user_id, String book_id, String chapter) {
        CollectArticle d = new CollectArticle();
        if (isCollectArticleByBookId(user_id, book_id, chapter, d)) {
            return d;
        } else {
            return null;
        }
    }
    
    /**
     * Returns whether any state-7 row matches; when value is non-null every matching row is copied
     * into it in turn, so the last row's fields win.
     */
    public boolean isCollectArticleByBookId(String user_id, String book_id, String chapter,
            CollectArticle value){
        String sel = "userId = ? AND bookId = ? AND chapter = ? AND downloadState = ? ";
        String[] selArgs = {
                user_id, book_id, chapter, "7"
        };
        
        // A null projection asks for all columns, so any column missing from the table is simply
        // skipped below.
        Cursor c = cxt.getContentResolver().query(BookDBProvider.URI_CollectArticles, null,
                sel, selArgs, null);
        if (c != null) {
            boolean isExist = c.getCount() > 0 ? true : false;
            
            // With a null value only the match count is used and no fields are read.
            if (value != null && c.moveToFirst()) {
                do {
                    int index = -1;
                    try {
                        index = c.getColumnIndex("userId");
                        if (index > -1)
                            value.userId = c.getString(index);
                        
                        index = c.getColumnIndex(CollectArticlesTable._id);
                        if (index > -1)
                            value._id = c.getString(index);
                        
                        index = c.getColumnIndex("articleId");
                        if (index > -1)
                            value.articleId = c.getString(index);
                        
                        index = c.getColumnIndex("type");
                        if (index > -1)
                            value.type = c.getInt(index);
                        
                        index = c.getColumnIndex("bookId");
                        if (index > -1)
                            value.bookId = c.getString(index);
                        
                        index = c.getColumnIndex("chapter");
                        if (index > -1)
                            value.chapter = c.getInt(index);
                        
                        index = c.getColumnIndex("logo");
                        if (index > -1)
                            value.LOGO = c.getString(index);
                        
                        index = c.getColumnIndex("lastModiftedTime");
                        if (index > -1)
                            value.lastModiftedTime = c.getString(index);
                        
                        index = c.getColumnIndex("downloadedTime");
                        if (index > -1)
                            value.downloadedTime = c.getString(index);
                        
                        index = c.getColumnIndex("sourceName");
                        if (index > -1)
                            value.sourceName = c.getString(index);
                        
                        index = c.getColumnIndex("link");
                        if (index > -1)
                            value.link = c.getString(index);
                        
                        index = c.getColumnIndex("title");
                        if (index > -1)
                            value.title = c.getString(index);
                        
                        index = c.getColumnIndex("subTitle");
                        if (index > -1)
                            value.subTitle = c.getString(index);
                        
                        index = c.getColumnIndex("pic");
                        if (index > -1)
                            value.pic = c.getString(index);
                        
                        index = c.getColumnIndex("picWidth");
                        if (index > -1)
                            value.picWidth = c.getInt(index);
                        
                        index = c.getColumnIndex("picHeight");
                        if (index > -1)
                            value.picHeight = c.getInt(index);
                        
                        index = c.getColumnIndex("isDownloaded");
                        if (index > -1)
                            value.isDownloaded = c.getInt(index) == 1 ? true : false;
                        
                        index = c.getColumnIndex("isLike");
                        if (index > -1)
                            value.isLike = c.getInt(index) == 1 ? true : false;
                        
                        index = c.getColumnIndex("isRead");
                        if (index > -1)
                            value.isRead = c.getInt(index) == 1 ? true : false;
                        
                        index = c.getColumnIndex("pdfBookId");
                        if (index > -1)
                            value.pdfBookId = c.getString(index);
                        
                        index = c.getColumnIndex("downloadState");
                        if (index > -1)
                            value.downloadState = c.getInt(index);
                        
                        index = c.getColumnIndex("downloadProgress");
                        if (index > -1)
                            value.downloadProgress = c.getFloat(index);
                        
                        index = c.getColumnIndex("categoryId");
                        if (index > -1)
                            value.categoryId = c.getString(index);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    
                    if (!c.moveToNext()) {
                        break;
                    }
                    
                } while (true);
            }
            
            c.close();
            return isExist;
        } else {
            return false;
        }
    }
    
    /**
     * 当前文章是否正在收藏（downloadState 为 5、2 或 4）
     * 
     * @param type
     *            1,vip;2,web
     */
    public boolean isArticleCollecting(String user_id, String article_id, int type) {
        boolean isDownloading = false;
        
        String[] columns = {
                " COUNT(*) AS count"
        };
        // States 5, 2 and 4 count as collecting; 4 also counts as collected in
        // isCollectArticleExist.
        String sel = "userId = ? AND articleId = ? AND type = ? AND (downloadState = 5 OR downloadState = 2 OR downloadState = 4 )";
        String[] selArgs = { user_id, article_id, type + "" };
        
        Cursor c = cxt.getContentResolver().query(BookDBProvider.URI_CollectArticles, columns, sel,
                selArgs, null);
        
        if (c != null) {
            if (c.moveToFirst()) {
                int index = -1;
                try {
                    index = c.getInt(c.getColumnIndexOrThrow("count"));
                    isDownloading = index > 0 ? true : false;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            c.close();
        }
        
        return isDownloading;
        
    }
    
}
