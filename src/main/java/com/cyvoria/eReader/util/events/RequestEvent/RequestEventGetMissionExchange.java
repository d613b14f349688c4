/*
 * Reports the SUCCESS or FAIL outcome in a public type field that the constructor sets.
 */
package com.cyvoria.eReader.util.events.RequestEvent;

/**
 * 零元购 兑换码获取
 */
public class RequestEventGetMissionExchange {

    public enum EventType {
        SUCCESS, FAIL
    }

    public EventType type;

    public RequestEventGetMissionExchange(EventType type){
        this.type = type;
    }
}
