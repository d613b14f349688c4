/*
 * Mutable holder for one followed-series record, with a getter and setter per field and no
 * validation; all seven fields are Strings that start null.
 */
package com.cyvoria.eReader.db.book.data;

/**
 * A book series the user follows for new volumes.
 */
public class Subscription {
    private String userId;
    private String bookId;
    private String bookISBN;
    private String bookName;
    /**
     * Kept as plain text; nothing here parses the value or checks its format.
     */
    private String publishTime;
    /**
     * Free text; this class does not limit it to a fixed set of values.
     */
    private String type;
    private String uniqueId;

    public String getUserId() {
        return userId;
    }

    /**
     * Each setter stores the value exactly as given, including null or empty strings.
     */
    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getBookId() {
        return bookId;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public String getBookISBN() {
        return bookISBN;
    }

    public void setBookISBN(String bookISBN) {
        this.bookISBN = bookISBN;
    }

    public String getBookName() {
        return bookName;
    }

    public void setBookName(String bookName) {
        this.bookName = bookName;
    }

    public String getPublishTime() {
        return publishTime;
    }

    public void setPublishTime(String publishTime) {
        this.publishTime = publishTime;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }
}
