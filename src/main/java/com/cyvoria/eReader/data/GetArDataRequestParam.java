/*
 * Carries a book id, a pId, a zip id and a VIP flag for an AR data request, on top of the two
 * tokens held by MissionCommonRequestParam. Every field can be changed through a setter.
 */
package com.cyvoria.eReader.data;

public class GetArDataRequestParam extends MissionCommonRequestParam {
    private String bookId;
    private String pId;
    private String zipId;
    /**
     * Read through isVIP() and written through setVIP(boolean); pId likewise uses getpId and
     * setpId.
     */
    private boolean isVIP;

    public GetArDataRequestParam(String X_CSRF_TOKEN, String X_AUTH_TOKEN, String bookId, String pId, String zipId, boolean isVIP) {
        super(X_CSRF_TOKEN, X_AUTH_TOKEN);
        this.bookId = bookId;
        this.pId = pId;
        this.zipId = zipId;
        this.isVIP = isVIP;
    }

    public String getBookId() {
        return bookId;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public String getpId() {
        return pId;
    }

    public void setpId(String pId) {
        this.pId = pId;
    }

    public String getZipId() {
        return zipId;
    }

    public void setZipId(String zipId) {
        this.zipId = zipId;
    }

    public boolean isVIP() {
        return isVIP;
    }

    public void setVIP(boolean VIP) {
        isVIP = VIP;
    }
}
