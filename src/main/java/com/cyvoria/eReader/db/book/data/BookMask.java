package com.cyvoria.eReader.db.book.data;

/**
 * A masked (not yet readable) chapter of a book and when it becomes available.
 */
public class BookMask {
    private String bookId;
    private int chapter = -1;
    private String availableTime;

    public String getBookId() {
        return bookId;
    }

    public int getChapter() {
        return chapter;
    }

    public String getAvailableTime() {
        return availableTime;
    }
}
