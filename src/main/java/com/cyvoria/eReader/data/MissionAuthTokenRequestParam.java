/*
 * Holds a user id and session key that default to the empty string; setters return this for
 * chaining.
 */
package com.cyvoria.eReader.data;

public class MissionAuthTokenRequestParam {
    private String userId = "";
    private String sessionKey = "";

    public String getUserId() {
        return userId;
    }

    public String getSessionKey() {
        return sessionKey;
    }

    public MissionAuthTokenRequestParam setUserId(String userId) {
        this.userId = userId;
        return this;
    }

    public MissionAuthTokenRequestParam setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
        return this;
    }
}
