/*
 * Uses one enum to encode both the GET or SET step and its outcome, alongside the user id and
 * mission id that it applies to.
 */
package com.cyvoria.eReader.util.events.RequestEvent;

// 零元购 签到

public class RequestEventGetMissionSignIn {
    public enum EventType {
        GET_SUCCESS, GET_FAIL, SET_SUCCESS, SET_FAIL
    }

    public EventType type;

    public String userId;

    public String missionId;

    public RequestEventGetMissionSignIn(String userId, String missionId, EventType type) {
        this.userId = userId;
        this.missionId = missionId;
        this.type = type;
    }
}
