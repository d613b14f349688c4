/*
 * Holds one collected article for a user, with its display data, flags and download state in
 * public fields.
 */
package com.cyvoria.eReader.db.book.data;

/**
 * 收藏文章
 * 
 * */
public class CollectArticle
{

    /**
     * Starts as the literal text "_id" rather than null.
     */
    public String _id="_id";
    public String articleId;

    public String userId;

    public String bookId;

    public String pdfBookId;

    public int type=-1;

    public Boolean isRead;

    public String LOGO;

    public String title;

    public String subTitle;

    public String link;

    public String sourceName;

    public String categoryId;

    public Boolean isLike;

    public String pic;

    /**
     * picWidth, picHeight, downloadState and chapter start at -1, and downloadProgress starts at
     * 0, until assigned.
     */
    public int picWidth=-1;

    public int picHeight=-1;

    public int downloadState = -1;
            
    public int chapter = -1;

    public String lastModiftedTime;
    
    public Boolean isDownloaded;
    
    public float downloadProgress=0;
    
    public String downloadedTime;
}
