/*
 * Records one marking on a book page for a user and a book: a key built from both ids, the chapter
 * and page position, path data with its stroke and stroke width, and sync fields. Each position
 * and drawing field is public and also has a getter and a setter that touch it directly.
 */
package com.cyvoria.eReader.db.book.data;

/**
 * 划线
 * 
 * */
public class BookPaint
{

    private String BDId;

    private String userId;

    private String bookId;

    public BookPaint(String userId, String bookId)
    {
        // Joins the two ids with an underscore, so "u1" and "b9" give "u1_b9"; a null id becomes
        // the text "null".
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

    public String getNote()
    {
        return note;
    }

    public void setNote(String note)
    {
        this.note = note;
    }

    public String getLastModifiedTime()
    {
        return lastModifiedTime;
    }

    public void setLastModifiedTime(String lastModifiedTime)
    {
        this.lastModifiedTime = lastModifiedTime;
    }

    public String getSeqId()
    {
        return SeqId;
    }

    /**
     * Writes the public SeqId field, whose name starts with a capital letter, so no this qualifier
     * is needed.
     */
    public void setSeqId(String seqId)
    {
        SeqId = seqId;
    }

    public String getPathData()
    {
        return pathData;
    }

    /**
     * pathData, stroke and strokeWidth are kept as strings exactly as given; nothing here parses
     * or checks them.
     */
    public void setPathData(String pathData)
    {
        this.pathData = pathData;
    }

    public String getStroke()
    {
        return stroke;
    }

    public void setStroke(String stroke)
    {
        this.stroke = stroke;
    }

    public String getStrokeWidth()
    {
        return strokeWidth;
    }

    public void setStrokeWidth(String strokeWidth)
    {
        this.strokeWidth = strokeWidth;
    }

    public String getFileName()
    {
        return fileName;
    }

    public void setFileName(String fileName)
    {
        this.fileName = fileName;
    }

    /**
     * setBDId, setUserId and setBookId are independent. Changing either id leaves BDId unchanged
     * unless setBDId is also called.
     */
    public void setBDId(String BDId)
    {
        this.BDId = BDId;
    }

    public void setUserId(String userId)
    {
        this.userId = userId;
    }

    public void setBookId(String bookId)
    {
        this.bookId = bookId;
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
     * chapter starts as an empty string, while pageNo, pageInChapter and percentInChapter start at
     * -1.
     */
    public String chapter = "";

    public int pageNo = -1;

    public String note;

    public String lastModifiedTime;

    public String SeqId;

    public String pathData;

    public String stroke;

    public String strokeWidth;

    public int pageInChapter = -1;

    public double percentInChapter = -1;

    /**
     * 同步
     * */
    public String syncId;

    public String fileName;

    public Boolean isModified;
    
    /**
     * Starts at -1; isModified stays null until set.
     */
    public int syncStatus=-1;
}
