/*
 * Reports the SUCCESS or FAIL outcome in a public type field that the constructor sets.
 */
package com.cyvoria.eReader.util.events.RequestEvent;

/**
 * 零元购 积分活动信息获取
 */
public class RequestEventGetMissionActivity {

    public enum EventType {
        SUCCESS, FAIL
    }

    public EventType type;

    public RequestEventGetMissionActivity(EventType type){
        this.type = type;
    }
}
