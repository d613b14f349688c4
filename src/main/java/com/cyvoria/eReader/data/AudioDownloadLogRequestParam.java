/*
 * Bundles the data for an audio download log request. The two tokens go to
 * MissionCommonRequestParam, and the five log fields stay here, each with a getter and a setter.
 */
package com.cyvoria.eReader.data;

public class AudioDownloadLogRequestParam extends MissionCommonRequestParam {
    private String audioId;
    private String sessionId;
    private String pkgid;
    private String rent;
    private int type;

    /**
     * Argument order matters because four of the log values are plain strings: audioId, sessionId,
     * pkgid, rent, then the int type. The setters let any field change after construction, with no
     * validation.
     */
    public AudioDownloadLogRequestParam(String X_CSRF_TOKEN, String X_AUTH_TOKEN, String audioId, String sessionId, String pkgid, String rent, int type) {
        super(X_CSRF_TOKEN, X_AUTH_TOKEN);
        this.audioId = audioId;
        this.sessionId = sessionId;
        this.pkgid = pkgid;
        this.rent = rent;
        this.type = type;
    }

    public String getAudioId() {
        return audioId;
    }

    public void setAudioId(String audioId) {
        this.audioId = audioId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getPkgid() {
        return pkgid;
    }

    public void setPkgid(String pkgid) {
        this.pkgid = pkgid;
    }

    public String getRent() {
        return rent;
    }

    public void setRent(String rent) {
        this.rent = rent;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
