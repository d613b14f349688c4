/*
 * Parameters for a mission activity content request: the CSRF and auth tokens come from
 * MissionCommonRequestParam, and this class adds user id, mission id, activity type, image pointer
 * and award points. The one constructor sets every field; the setters here return void and cannot
 * be chained, unlike the base-class token setters.
 */
package com.cyvoria.eReader.data;

import com.cyvoria.eReader.fragment.mission.MissionFragment;

public class MissionActivityContentRequestParam extends MissionCommonRequestParam {

    private String userId;
    private String missionId;
    private MissionFragment.MissionActivityType activityType;
    private String imagePointer;
    private String awards_points;

    /**
     * Tokens go to the superclass first, as Java requires the super call before field assignments;
     * userID is stored as userId and aType as activityType.
     */
    public MissionActivityContentRequestParam(String X_CSRF_TOKEN, String X_AUTH_TOKEN, String userID,
                                              MissionFragment.MissionActivityType aType, String missionId, String imagePointer, String awards_points) {
        super(X_CSRF_TOKEN, X_AUTH_TOKEN);
        this.userId = userID;
        this.missionId = missionId;
        this.activityType = aType;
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

    public MissionFragment.MissionActivityType getActivityType() {
        return activityType;
    }

    public void setActivityType(MissionFragment.MissionActivityType activityType) {
        this.activityType = activityType;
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
