/*
 * Carries a user id for a favorites request, plus the two tokens.
 */
package com.cyvoria.eReader.data;

public class GetFavoriteParam extends MissionCommonRequestParam {
    private String userId;
    /**
     * Both tokens are also kept here, and the overridden getters below return these copies rather
     * than the superclass's. The constructor fills both from the same arguments.
     */
    private String X_CSRF_TOKEN;
    private String X_AUTH_TOKEN;

    public GetFavoriteParam(String userId, String X_CSRF_TOKEN, String X_AUTH_TOKEN) {
        super(X_CSRF_TOKEN, X_AUTH_TOKEN);
        this.userId = userId;
        this.X_CSRF_TOKEN = X_CSRF_TOKEN;
        this.X_AUTH_TOKEN = X_AUTH_TOKEN;
    }


    public String getUserId() {
        return userId;
    }

    @Override
    public String getX_CSRF_TOKEN() {
        return X_CSRF_TOKEN;
    }

    @Override
    public String getX_AUTH_TOKEN() {
        return X_AUTH_TOKEN;
    }
}
