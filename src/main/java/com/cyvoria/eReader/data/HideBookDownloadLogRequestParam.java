/*
 * Pairs one book id with the two tokens, which go to the MissionCommonRequestParam constructor;
 * the id is fixed at construction and read-only.
 */
package com.cyvoria.eReader.data;

public class HideBookDownloadLogRequestParam extends MissionCommonRequestParam {
    private String book_id;

    public HideBookDownloadLogRequestParam(String X_CSRF_TOKEN, String X_AUTH_TOKEN, String book_id) {
        super(X_CSRF_TOKEN, X_AUTH_TOKEN);
        this.book_id = book_id;
    }

    public String getBook_id() {
        return book_id;
    }
}
