package com.cyvoria.eReader.db.book.data;

/**
 * A page region the user cut out as an image (fileName), with an optional note.
 */
public class BookCut {
    private String BDId;
    private String userId;
    private String bookId;

    public String fileName;
    /**
     * An empty string, not null, means no chapter has been set.
     */
    public String chapter = "";
    public int pageNo = -1;
    public String note;
    public String lastModifiedTime;

    /**
     * BDId is built as userId + "_" + bookId, like BookMark.
     */
    public BookCut(String userId, String bookId) {
        this.BDId = userId + "_" + bookId;
        this.userId = userId;
        this.bookId = bookId;
    }

    public String getBDId() {
        return BDId;
    }

    public String getUserId() {
        return userId;
    }

    public String getBookId() {
        return bookId;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setChapter(int chapter) {
        this.chapter = String.valueOf(chapter);
    }

    public void setPageNo(int pageNo) {
        this.pageNo = pageNo;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setLastModifiedTime(String lastModifiedTime) {
        this.lastModifiedTime = lastModifiedTime;
    }
}
