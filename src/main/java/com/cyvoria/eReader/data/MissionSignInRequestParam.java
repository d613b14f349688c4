/*
 * Parameters for a mission sign-in request: the inherited tokens plus user id, mission id and a
 * boolean flag. The constructor sets all three; void setters change them afterwards.
 */
package com.cyvoria.eReader.data;

public class MissionSignInRequestParam extends MissionCommonRequestParam {

    private String userId;
    private String missionId;
    /**
     * Read through isSignIn() and written through setSignIn, following the JavaBean naming for
     * boolean properties.
     */
    private boolean isSignIn;

    public MissionSignInRequestParam(String X_CSRF_TOKEN, String X_AUTH_TOKEN, String userID, String missionId,
                                     boolean isSignIn) {
        super(X_CSRF_TOKEN, X_AUTH_TOKEN);
        this.userId = userID;
        this.missionId = missionId;
        this.isSignIn = isSignIn;
    }

    public String getUserId() {
        return userId;
    }

    public String getMissionId() {
        return missionId;
    }

    public boolean isSignIn() {
        return isSignIn;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setMissionId(String missionId) {
        this.missionId = missionId;
    }

    public void setSignIn(boolean signIn) {
        isSignIn = signIn;
    }
}
