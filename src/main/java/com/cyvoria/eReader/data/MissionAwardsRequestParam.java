/*
 * Parameters for a mission awards request: the inherited CSRF and auth tokens plus user id,
 * mission id, awards type, image type, image pointer and award points. Two constructors exist, one
 * minimal and one full, and every field after the tokens also has a void setter.
 */
package com.cyvoria.eReader.data;

import com.cyvoria.eReader.fragment.mission.MissionFragment;

public class MissionAwardsRequestParam extends MissionCommonRequestParam {

    private String userId;
    private String missionId;
    private MissionFragment.MissionAwardsType awardsType;
    private String imageType;
    private String imagePointer;
    private String awards_points;

    /**
     * Sets only the tokens and user id; mission id, awards type, image fields and points stay null
     * until their setters are called.
     */
    public MissionAwardsRequestParam(String X_CSRF_TOKEN, String X_AUTH_TOKEN, String userID) {
        super(X_CSRF_TOKEN, X_AUTH_TOKEN);
        this.userId = userID;
    }

    /**
     * Fills every field at once; aType is stored as awardsType.
     */
    public MissionAwardsRequestParam(String X_CSRF_TOKEN, String X_AUTH_TOKEN,
                                     String userID, MissionFragment.MissionAwardsType aType, String missionId, String imageType,
                                     String imagePointer, String awards_points) {
        super(X_CSRF_TOKEN, X_AUTH_TOKEN);
        this.userId = userID;
        this.missionId = missionId;
        this.awardsType = aType;
        this.imageType = imageType;
        this.imagePointer = imagePointer;
        this.awards_points = awards_points;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getMissionId() {
        return missionId;
    }

    public void setMissionId(String missionId) {
        this.missionId = missionId;
    }

    public MissionFragment.MissionAwardsType getAwardsType() {
        return awardsType;
    }

    public void setAwardsType(MissionFragment.MissionAwardsType awardsType) {
        this.awardsType = awardsType;
    }

    public String getImageType() {
        return imageType;
    }

    public void setImageType(String imageType) {
        this.imageType = imageType;
    }

    public String getImagePointer() {
        return imagePointer;
    }

    public void setImagePointer(String imagePointer) {
        this.imagePointer = imagePointer;
    }

    public String getAwards_points() {
        return awards_points;
    }

    public void setAwards_points(String awards_points) {
        this.awards_points = awards_points;
    }
}
