/*
 * Reports a SUCCESS or FAIL outcome for award content. The constructor takes only the outcome. The
 * awards type, mission id, image type, image pointer and award points are attached afterwards
 * through setters and read back through getters.
 */
package com.cyvoria.eReader.util.events.RequestEvent;

import com.cyvoria.eReader.fragment.mission.MissionFragment;

/**
 * 零元购 OTP 等奖品信息获取
 */
public class RequestEventGetMissionAwardsContent {

    public enum EventType {
        SUCCESS, FAIL
    }

    public EventType type;

    /**
     * Null until setAwardsType is called, because the constructor does not set it.
     */
    private MissionFragment.MissionAwardsType awardsType;

    /**
     * The four string fields start empty rather than null and change only through their setters.
     */
    private String missionId = "";
    private String imageType = "";
    private String imagePointer = "";
    private String awards_points = "";

    public RequestEventGetMissionAwardsContent(EventType type){
        this.type = type;
    }

    public MissionFragment.MissionAwardsType getAwardsType() {
        return awardsType;
    }

    public void setAwardsType(MissionFragment.MissionAwardsType awardsType) {
        this.awardsType = awardsType;
    }

    public String getMissionId() {
        return missionId;
    }

    public void setMissionId(String missionId) {
        this.missionId = missionId;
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
