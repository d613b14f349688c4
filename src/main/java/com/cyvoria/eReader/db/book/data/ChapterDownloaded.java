/*
 * Records one chapter download for a user and a book; chapter starts at -1, id at 0, and
 * isDownloaded at null.
 */
package com.cyvoria.eReader.db.book.data;

/**
 * 章节下载
 * */
public class ChapterDownloaded
{

    public String BDId;

    public String chapterId;

    public String bookId;

    public int chapter = -1;

    public String userId;

    public int id;

    // True為已下載，Flase未下載
    public Boolean isDownloaded;

    public String lastReadTime;

}
