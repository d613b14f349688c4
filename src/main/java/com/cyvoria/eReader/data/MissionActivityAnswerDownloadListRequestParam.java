/*
 * Carries a user id and session key that default to the empty string; setters return this, so
 * calls chain, as in new ...().setUserId(id).setSessionKey(key).
 */
package com.cyvoria.eReader.data;

public class MissionActivityAnswerDownloadListRequestParam {
    private String userId = "";
    private String sessionKey = "";

    public String getUserId() {
        return userId;
    }

    public String getSessionKey() {
        return sessionKey;
    }

    public MissionActivityAnswerDownloadListRequestParam setUserId(String userId) {
        this.userId = userId;
        return this;
    }

    public MissionActivityAnswerDownloadListRequestParam setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
        return this;
    }
}
