/*
 * Reports the SUCCESS or FAIL outcome in a public type field that the constructor sets.
 */
package com.cyvoria.eReader.util.events.RequestEvent;

/**
 * 零元购 校验Token
 */
public class RequestEventGetMissionAuthToken {

    public enum EventType {
        SUCCESS, FAIL
    }

    public EventType type;

    public RequestEventGetMissionAuthToken(EventType type){
        this.type = type;
    }
}
