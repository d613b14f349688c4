/*
 * Carries a session key, user id and book id for an event article recommendation request, plus an
 * extra parameter holding an event id and a pair of strings. It does not extend
 * MissionCommonRequestParam, and no field has a setter.
 */
package com.cyvoria.eReader.data;

import android.util.Pair;

public class GetOMIAEventArticleRecommendRequestParam {
    private String sessionKey;
    private String userId;
    private String bookId;
    private OMIAEventArticleRecommendExtraParam extraParam;

    public GetOMIAEventArticleRecommendRequestParam(String sessionKey, String userId, String bookId) {
        this.sessionKey = sessionKey;
        this.userId = userId;
        this.bookId = bookId;
        // Defaults the extra parameter to event id 0 and an android.util.Pair of two empty
        // strings, so getExtraParam is non-null for objects built here.
        extraParam = new OMIAEventArticleRecommendExtraParam(0,new Pair<String, String>("",""));
    }

    public GetOMIAEventArticleRecommendRequestParam(String sessionKey,
                                                    String userId,
                                                    String bookId,
                                                    OMIAEventArticleRecommendExtraParam extraParam) {
        this.sessionKey = sessionKey;
        this.userId = userId;
        this.bookId = bookId;
        // Stored as passed, so a null extraParam stays null and getExtraParam returns null.
        this.extraParam = extraParam;
    }

    public String getSessionKey() {
        return sessionKey;
    }

    public String getUserId() {
        return userId;
    }

    public String getBookId() {
        return bookId;
    }

    public OMIAEventArticleRecommendExtraParam getExtraParam() {
        return extraParam;
    }

    /**
     * Holds an int event id and a Pair of strings, set only in the constructor. Despite the same
     * shape, it is a separate type from
     * GetOMIAEventArticleRequestParam.OMIAEventArticleExtraParam.
     */
    public static class OMIAEventArticleRecommendExtraParam {
        private int eventId;
        private Pair<String,String> pair;

        public OMIAEventArticleRecommendExtraParam(int eventId, Pair<String, String> pair) {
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
