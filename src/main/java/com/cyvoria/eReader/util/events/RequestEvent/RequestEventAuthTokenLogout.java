/*
 * Reports the SUCCESS or FAIL outcome in a public type field that the constructor sets.
 */
package com.cyvoria.eReader.util.events.RequestEvent;

/**
 * 服务器退出
 */
public class RequestEventAuthTokenLogout {

    public static enum EventType {
        SUCCESS, FAIL
    }

    public EventType type;

    public RequestEventAuthTokenLogout(EventType type){
        this.type = type;
    }
}
