/*
 * Carries the inputs of one request. The two tokens go straight to the MissionCommonRequestParam
 * constructor. The package, category, last-update value, user id and get-all flag are stored once
 * and read back only through getters.
 */
package com.cyvoria.eReader.data;

public class AudioBookListRequestParam extends MissionCommonRequestParam {
    private String packageId;
    private String categoryId;
    private String lastUpdate;
    private String userId;
    /**
     * A primitive, so it is always true or false, unlike the String fields, which stay null when
     * null is passed in.
     */
    private boolean isGetAll;

    public AudioBookListRequestParam(String X_CSRF_TOKEN, String X_AUTH_TOKEN, String packageId, String categoryId, String lastUpdate, String userId, boolean isGetAll) {
        super(X_CSRF_TOKEN, X_AUTH_TOKEN);
        this.packageId = packageId;
        this.categoryId = categoryId;
        this.lastUpdate = lastUpdate;
        this.userId = userId;
        this.isGetAll = isGetAll;
    }

    public String getPackageId() {
        return packageId;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public String getLastUpdate() {
        return lastUpdate;
    }

    public String getUserId() {
        return userId;
    }

    public boolean isGetAll() {
        return isGetAll;
    }
}
