/*
 * Carries a book id next to the two tokens in MissionCommonRequestParam; the id is set only in the
 * constructor.
 */
package com.cyvoria.eReader.data;

public class Get3DBookPicturesRequestParam extends MissionCommonRequestParam {
    private String book_id;

    public Get3DBookPicturesRequestParam(String X_CSRF_TOKEN, String X_AUTH_TOKEN, String book_id) {
        super(X_CSRF_TOKEN, X_AUTH_TOKEN);
        this.book_id = book_id;
    }

    public String getBook_id() {
        return book_id;
    }

}
