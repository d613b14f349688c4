/*
 * Adds a session key rather than a user id to the two tokens handed to the
 * MissionCommonRequestParam constructor; the key is read-only after construction.
 */
package com.cyvoria.eReader.data;

public class PrivacyStatementConfirmLogRequestParam extends MissionCommonRequestParam {
    private String sessionKey;

    public PrivacyStatementConfirmLogRequestParam(String X_CSRF_TOKEN, String X_AUTH_TOKEN, String sessionKey) {
        super(X_CSRF_TOKEN, X_AUTH_TOKEN);
        this.sessionKey = sessionKey;
    }

    public String getSessionKey() {
        return sessionKey;
    }
}
