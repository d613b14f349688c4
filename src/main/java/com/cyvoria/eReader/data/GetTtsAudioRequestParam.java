/*
 * Holds the five values of one request (session key, book and chapter ids, language and type), all
 * fixed at construction and read through getters.
 */
package com.cyvoria.eReader.data;

public class GetTtsAudioRequestParam {
    /**
     * Unlike the token-bearing request params, this class extends nothing and carries the session
     * key rather than the token pair.
     */
    private String sessionKey;
    private String book_id;
    private String chapter_id;
    private String lang;
    private String type;

    public GetTtsAudioRequestParam(String sessionKey, String book_id, String chapter_id, String lang, String type) {
        this.sessionKey = sessionKey;
        this.book_id = book_id;
        this.chapter_id = chapter_id;
        this.lang = lang;
        this.type = type;
    }

    public String getSessionKey() {
        return sessionKey;
    }

    public String getBook_id() {
        return book_id;
    }

    public String getChapter_id() {
        return chapter_id;
    }

    public String getLang() {
        return lang;
    }

    public String getType() {
        return type;
    }
}
