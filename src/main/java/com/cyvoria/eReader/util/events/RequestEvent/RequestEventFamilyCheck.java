/*
 * Reports the SUCCESS or FAIL outcome in a public type field that the constructor sets.
 */
package com.cyvoria.eReader.util.events.RequestEvent;

/**
 * 家庭共享用户检测
 */
public class RequestEventFamilyCheck {

    public static enum EventType {
        SUCCESS, FAIL
    }

    public EventType type;

    public RequestEventFamilyCheck(EventType type){
        this.type = type;
    }
}
