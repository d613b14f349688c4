/*
 * Tracks one user's download of one book: a key built from both ids, plus public fields for
 * progress, state, reading position, zoom and sync status.
 */
package com.cyvoria.eReader.db.book.data;

/**
 * 书籍下载
 * 
 * */
public class BookDownloaded
{

    private String BDId;

    private String userId;

    private String bookId;

    public BookDownloaded(String userId, String bookId)
    {
        // The key joins the ids with an underscore. For userId "u1" and bookId "b9" it is "u1_b9",
        // and a null id appears as the text "null".
        this.BDId = userId + "_" + bookId;
        this.userId = userId;
        this.bookId = bookId;
    }

    public String getBDId()
    {
        return BDId;
    }

    public String getUserId()
    {
        return userId;
    }

    public String getBookId()
    {
        return bookId;
    }

    /**
     * Reads the public downloadType field, which starts at -1 and can also be written directly.
     */
    public int getDownloadType()
    {
        return downloadType;
    }

    public String getCustomCategoryId()
    {
        return customCategoryId;
    }

    public void setCustomCategoryId(String customCategoryId)
    {
        this.customCategoryId = customCategoryId;
    }

    public void setBDId(String BDId)
    {
        this.BDId = BDId;
    }

    /**
     * Does not rebuild BDId; the key changes only through setBDId.
     */
    public void setUserId(String userId)
    {
        this.userId = userId;
    }

    public Boolean available;

    public float downloadProgress = 0;

    /**
     * Starts at -2. Every other numeric field here starts at -1 or 0.
     */
    public int downloadState = -2;

    public int downloadType=-1;

    public String fileSize;

    public String downloadTime;

    public String syncId;

    public Boolean bookIsTrial;

    public String lastReadTime;

    public String monthActivity;

    public String customCategoryId;

    public String categoryId;

    public int totalReadTime = -1;

    public int chapter = -1;

    public int pageNo = -1;

    public double rate = 0;

    public int format = -1;

    public Boolean scaleRatioLock;// 比例锁

    public String encryption;

    public String encryptionVersion;

    public Boolean isBookReady;

    public Boolean isWarning;

    public int orderType = -1;

    public float scaleRatio = -1; // -1 初始化用的

    public float offsetX = -1; // -1 初始化用的

    public float offsetY = -1; // -1 初始化用的

    public String lastModifiedTime;

    /**
     * 同步
     * */
    public Boolean isModified;
    
    public int syncStatus=-1;

     public Boolean isDownloaded;//true為已下載;false未下載

}
