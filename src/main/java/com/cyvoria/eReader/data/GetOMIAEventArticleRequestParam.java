/*
 * Carries a session key, user id and rented flag for an event article request, with an optional
 * extra parameter and an HTTP-only flag. The four constructors differ only in which of these two
 * optional values the caller supplies. An omitted extra parameter defaults to event id 0 with a
 * pair of empty strings, and an omitted HTTP-only flag stays false.
 */
package com.cyvoria.eReader.data;

import android.util.Pair;

public class GetOMIAEventArticleRequestParam {
    private String sessionKey;
    private String userId;
    private OMIAEventArticleExtraParam extraParam;
    /**
     * Every constructor assigns isRented, so this false initialiser is always overwritten.
     * isRunningHTTPOnly keeps its false default only in the two constructors that lack that
     * argument.
     */
    private boolean isRented = false;
    //是否要以http endpoint取得所有文章，不做client-side的追加判斷
    private boolean isRunningHTTPOnly = false;

    /**
     * Uses the default extra parameter and leaves the HTTP-only flag false.
     */
    public GetOMIAEventArticleRequestParam(String sessionKey, String userId, boolean isRented) {
        this.sessionKey = sessionKey;
        this.userId = userId;
        this.isRented = isRented;
        extraParam = new OMIAEventArticleExtraParam(0,new Pair<String, String>("",""));
    }

    /**
     * Stores extraParam as passed, so null stays null. A literal null as the fourth argument
     * resolves to this overload, because null cannot match the boolean of the next one.
     */
    public GetOMIAEventArticleRequestParam(String sessionKey,
                                           String userId,
                                           boolean isRented,
                                           OMIAEventArticleExtraParam extraParam) {
        this.sessionKey = sessionKey;
        this.userId = userId;
        this.isRented = isRented;
        this.extraParam = extraParam;
    }

    //是否要以http endpoint取得所有文章，不做client-side的追加判斷
    public GetOMIAEventArticleRequestParam(String sessionKey,
                                           String userId,
                                           boolean isRented,
                                           boolean isRunningHTTPOnly) {
        // Example: (key, "u", true, true) yields isRented true, isRunningHTTPOnly true, event id 0
        // and a Pair of two empty strings.
        this.sessionKey = sessionKey;
        this.userId = userId;
        this.isRented = isRented;
        extraParam = new OMIAEventArticleExtraParam(0,new Pair<String, String>("",""));
        this.isRunningHTTPOnly = isRunningHTTPOnly;
    }

    /**
     * Sets all five fields directly, with no defaults applied.
     */
    public GetOMIAEventArticleRequestParam(String sessionKey,
                                           String userId,
                                           boolean isRented,
                                           OMIAEventArticleExtraParam extraParam,
                                           boolean isRunningHTTPOnly) {
        this.sessionKey = sessionKey;
        this.userId = userId;
        this.isRented = isRented;
        this.extraParam = extraParam;
        this.isRunningHTTPOnly = isRunningHTTPOnly;
    }

    public String getSessionKey() {
        return sessionKey;
    }

    public String getUserId() {
        return userId;
    }

    public boolean isRented() {
        return isRented;
    }

    public boolean isRunningHTTPOnly() {
        return isRunningHTTPOnly;
    }

    public OMIAEventArticleExtraParam getExtraParam() {
        return extraParam;
    }

    /**
     * Same shape as the recommend request's extra parameter but a distinct nested type, so an
     * instance of one cannot be passed where the other is expected.
     */
    public static class OMIAEventArticleExtraParam {
        private int eventId;
        private Pair<String,String> pair;

        public OMIAEventArticleExtraParam(int eventId, Pair<String, String> pair) {
            this.eventId = eventId;
            this.pair = pair;
        }

        public int getEventId() {
            return eventId;
        }

        public Pair<String, String> getPair() {
            return pair;
        }
    }
}
