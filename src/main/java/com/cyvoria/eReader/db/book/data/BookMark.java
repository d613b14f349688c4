/*
 * Records a bookmark for one user and one book: a key built from both ids, a chapter string, page
 * and percent positions, and sync fields. The position and sync fields are public and also have
 * getters and setters, so writing a field directly has the same effect as calling its setter.
 */
package com.cyvoria.eReader.db.book.data;

/**
 * 书签
 * 
 * */
public class BookMark
{

    private String BDId;

    private String userId;

    private String bookId;

    public BookMark(String userId, String bookId)
    {
        // Joins the two ids with an underscore; "u1" and "b9" give "u1_b9".
        this.BDId = userId + "_" + bookId;
        this.bookId = bookId;
        this.userId = userId;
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

    public String getChapter()
    {
        return chapter;
    }

    public void setChapter(String chapter)
    {
        this.chapter = chapter;
    }

    public int getPageNo()
    {
        return pageNo;
    }

    public void setPageNo(int pageNo)
    {
        this.pageNo = pageNo;
    }

    public String getPos()
    {
        return pos;
    }

    public void setPos(String pos)
    {
        this.pos = pos;
    }

    public String getLastModifiedTime()
    {
        return lastModifiedTime;
    }

    public void setLastModifiedTime(String lastModifiedTime)
    {
        this.lastModifiedTime = lastModifiedTime;
    }

    /**
     * There is no setter for BDId, so the key keeps the ids passed to the constructor even after
     * setUserId or setBookId changes them.
     */
    public void setUserId(String userId)
    {
        this.userId = userId;
    }

    public void setBookId(String bookId)
    {
        this.bookId = bookId;
    }

    public double getPercent()
    {
        return percent;
    }

    public void setPercent(double percent)
    {
        this.percent = percent;
    }

    public int getPageInChapter()
    {
        return pageInChapter;
    }

    public void setPageInChapter(int pageInChapter)
    {
        this.pageInChapter = pageInChapter;
    }

    public double getPercentInChapter()
    {
        return percentInChapter;
    }

    public void setPercentInChapter(double percentInChapter)
    {
        this.percentInChapter = percentInChapter;
    }

    public String getFileName()
    {
        return fileName;
    }

    public void setFileName(String fileName)
    {
        this.fileName = fileName;
    }

    public String getSyncId()
    {
        return syncId;
    }

    public void setSyncId(String syncId)
    {
        this.syncId = syncId;
    }

    public Boolean getIsModified()
    {
        return isModified;
    }

    public void setIsModified(Boolean isModified)
    {
        this.isModified = isModified;
    }

    public int getSyncStatus()
    {
        return syncStatus;
    }

    public void setSyncStatus(int syncStatus)
    {
        this.syncStatus = syncStatus;
    }

    /**
     * chapter starts as an empty string, not null.
     */
    public String chapter = "";

    public int pageNo = -1;

    public String pos;

    public String lastModifiedTime;

    /**
     * This field and the next two start at -1 until a setter or a caller assigns them.
     */
    public double percent = -1;

    public int pageInChapter = -1;

    public double percentInChapter = -1;

    /**
     * 同步
     * */
    public String syncId;

    public String fileName;

    public Boolean isModified;
    
    /**
     * Starts at -1, while isModified just above is a Boolean that stays null until set.
     */
    public int syncStatus=-1;
    
}
