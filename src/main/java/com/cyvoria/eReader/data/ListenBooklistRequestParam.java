/*
 * Carries the two tokens, passed on to the MissionCommonRequestParam constructor, plus a package
 * id and a user id that are set only in the constructor and exposed read-only.
 */
package com.cyvoria.eReader.data;

public class ListenBooklistRequestParam extends MissionCommonRequestParam {
    private String packageId;
    private String userId;

    public ListenBooklistRequestParam(String X_CSRF_TOKEN, String X_AUTH_TOKEN, String packageId, String userId) {
        super(X_CSRF_TOKEN, X_AUTH_TOKEN);
        this.packageId = packageId;
        this.userId = userId;
    }

    public String getPackageId() {
        return packageId;
    }

    public String getUserId() {
        return userId;
    }
}
