/*
 * Carries a user id and an all-albums flag for an audio package category request, with the two
 * tokens held by MissionCommonRequestParam.
 */
package com.cyvoria.eReader.data;

public class AudioPkgCategoryRequestParam extends MissionCommonRequestParam {
    private String userId;
    private boolean getAllAlbums;

    public AudioPkgCategoryRequestParam(String X_CSRF_TOKEN, String X_AUTH_TOKEN, String userId, boolean getAllAlbums) {
        super(X_CSRF_TOKEN, X_AUTH_TOKEN);
        this.userId = userId;
        this.getAllAlbums = getAllAlbums;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * The boolean field getAllAlbums is read through isGetAllAlbums and written through
     * setGetAllAlbums.
     */
    public boolean isGetAllAlbums() {
        return getAllAlbums;
    }

    public void setGetAllAlbums(boolean getAllAlbums) {
        this.getAllAlbums = getAllAlbums;
    }
}
