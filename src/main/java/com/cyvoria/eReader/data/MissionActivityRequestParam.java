/*
 * Adds a user id to the two tokens handed to the MissionCommonRequestParam constructor; the id is
 * set once and read through its getter.
 */
package com.cyvoria.eReader.data;

public class MissionActivityRequestParam extends MissionCommonRequestParam {
    private String userId;

    public MissionActivityRequestParam(String X_CSRF_TOKEN, String X_AUTH_TOKEN, String userId) {
        super(X_CSRF_TOKEN, X_AUTH_TOKEN);
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }
}
