package com.cyvoria.eReader.db.book.data;

/**
 * One page (item) of a downloaded chapter.
 */
public class ItemDetail {
    public String itemId;
    public String bookId;
    public String chapterId;
    public int chapter;
    public int pageNo;
    public int rank;
    public String fileName;
    public String urlFileName;
    public Boolean isDownloaded;
}
