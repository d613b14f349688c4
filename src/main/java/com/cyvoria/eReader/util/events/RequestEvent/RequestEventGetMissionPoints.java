/*
 * Reports the SUCCESS or FAIL outcome in a public type field that the constructor sets.
 */
package com.cyvoria.eReader.util.events.RequestEvent;

/**
 * 零元购 积分获取
 */
public class RequestEventGetMissionPoints {

    public enum EventType {
        SUCCESS, FAIL
    }

    public EventType type;

    public RequestEventGetMissionPoints(EventType type){
        this.type = type;
    }
}
