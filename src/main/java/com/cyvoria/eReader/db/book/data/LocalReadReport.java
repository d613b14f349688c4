package com.cyvoria.eReader.db.book.data;

/**
 * Total reading time of a user on a book.
 */
public class LocalReadReport {
    private String userId;
    private String bookId;
    private double totalReadTime;

    public String getUserId() {
        return userId;
    }

    public String getBookId() {
        return bookId;
    }

    public double getTotalReadTime() {
        return totalReadTime;
    }
}
