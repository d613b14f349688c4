/*
 * Holds the seven values of one request (user, book, session, pkgid, rent, type and cat_id), all
 * fixed at construction and read through getters, with no token pair.
 */
package com.cyvoria.eReader.data;

public class UserDownloadLogRequestParam {
    private String userId;
    private String bookId;
    private String sessionId;
    private String pkgid;
    private String rent;
    /**
     * type is the only primitive field, so it can never be null; rent and the ids are text and
     * stay null when null is passed in.
     */
    private int type;
    private String cat_id;

    public UserDownloadLogRequestParam(String userId, String bookId, String sessionId, String pkgid, String rent, int type, String cat_id) {
        this.userId = userId;
        this.bookId = bookId;
        this.sessionId = sessionId;
        this.pkgid = pkgid;
        this.rent = rent;
        this.type = type;
        this.cat_id = cat_id;
    }

    public String getUserId() {
        return userId;
    }

    public String getBookId() {
        return bookId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getPkgid() {
        return pkgid;
    }

    public String getRent() {
        return rent;
    }

    public int getType() {
        return type;
    }

    public String getCat_id() {
        return cat_id;
    }
}
