/*
 * Reports the SUCCESS or FAIL outcome in a public type field that the constructor sets.
 */
package com.cyvoria.eReader.util.events.RequestEvent;

/**
 * Home 数据请求
 */
public class RequestEventGetHomeData {
    public enum EventType {
        SUCCESS, FAIL
    }

    public EventType type;

    public RequestEventGetHomeData(EventType type){
        this.type = type;
    }
}
