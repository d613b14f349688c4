/*
 * Parameters for a book order notification: tokens passed to MissionCommonRequestParam plus type,
 * ISBN, book id, package id, user id and book name, all fixed by the constructor and read through
 * getters.
 */
package com.cyvoria.eReader.data;

public class OrderBookNotificationParam extends MissionCommonRequestParam {
    /**
     * These private fields, both "", hide the inherited fields of the same names; the
     * constructor's token values go to the superclass copies, which the inherited getters return.
     */
    private  String X_CSRF_TOKEN = "";
    private  String X_AUTH_TOKEN = "";

    private String type;
    private String isbn;
    private String book_id;
    private String pkg_id;
    private String userId;
    private String bookName;

    /**
     * The only field with a setter; it is "" rather than null until setFromWhere is called.
     */
    private String fromWhere = "";

    public OrderBookNotificationParam(String X_CSRF_TOKEN, String X_AUTH_TOKEN, String type, String isbn,
                                      String book_id, String pkg_id, String userId, String bookName) {
        super(X_CSRF_TOKEN, X_AUTH_TOKEN);
        this.type = type;
        this.isbn = isbn;
        this.book_id = book_id;
        this.pkg_id = pkg_id;
        this.userId = userId;
        this.bookName = bookName;
    }

    public String getType() {
        return type;
    }

    public String getIsbn() {
        return isbn;
    }

    public String getBook_id() {
        return book_id;
    }

    public String getPkg_id() {
        return pkg_id;
    }

    public String getUserId() {
        return userId;
    }

    public String getBookName() {
        return bookName;
    }

    public String getFromWhere() {
        return fromWhere;
    }

    public void setFromWhere(String fromWhere) {
        this.fromWhere = fromWhere;
    }
}
