/*
 * Reports a SUCCESS or FAIL outcome for mission activity content. The constructor takes only the
 * outcome. The activity type, mission id, image pointer, award points and sign-in type are
 * attached afterwards through setters and read back through getters.
 */
package com.cyvoria.eReader.util.events.RequestEvent;

import com.cyvoria.eReader.fragment.mission.MissionFragment;

/**
 * 零元购 活动内容获取
 */
public class RequestEventGetMissionActivityContent {

    public enum EventType {
        SUCCESS, FAIL
    }

    public EventType type;

    /**
     * Null until setActivityType is called, because the constructor does not set it.
     */
    private MissionFragment.MissionActivityType activityType;

    /**
     * The four string fields start empty rather than null and change only through their setters.
     */
    private String missionId = "";
    private String imagePointer = "";
    private String awards_points = "";
    private String sign_in_type = "";


    public RequestEventGetMissionActivityContent(EventType type){
        this.type = type;
    }

    public MissionFragment.MissionActivityType getActivityType() {
        return activityType;
    }

    public void setActivityType(MissionFragment.MissionActivityType activityType) {
        this.activityType = activityType;
    }

    public String getMissionId() {
        return missionId;
    }

    public void setMissionId(String missionId) {
        this.missionId = missionId;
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

    public String getSign_in_type() {
        return sign_in_type;
    }

    public void setSign_in_type(String sign_in_type) {
        this.sign_in_type = sign_in_type;
    }
}
