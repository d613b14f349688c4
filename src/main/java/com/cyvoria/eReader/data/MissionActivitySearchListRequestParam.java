/*
 * Holds a user id and session key, each starting as the empty string; both setters return this so
 * they can be chained.
 */
package com.cyvoria.eReader.data;

public class MissionActivitySearchListRequestParam {
    private String userId = "";
    private String sessionKey = "";

    public String getUserId() {
        return userId;
    }

    public String getSessionKey() {
        return sessionKey;
    }

    public MissionActivitySearchListRequestParam setUserId(String userId) {
        this.userId = userId;
        return this;
    }

    public MissionActivitySearchListRequestParam setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
        return this;
    }
}
