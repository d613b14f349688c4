package com.cyvoria.eReader.db.book.data;

/**
 * How far a book may be read: the last readable chapter and page; -1 means unset.
 */
public class BookLimitation {
    private String bookId;
    private int chapter = -1;
    private int page = -1;

    public BookLimitation(String bookId) {
        this.bookId = bookId;
    }

    public String getBookId() {
        return bookId;
    }

    public int getChapter() {
        return chapter;
    }

    public void setChapter(int chapter) {
        this.chapter = chapter;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }
}
