/*
 * Reports a SUCCESS or FAIL outcome together with an integer dataCount supplied by the sender.
 */
package com.cyvoria.eReader.util.events.RequestEvent;

/**
 * 新书发布信息获取
 */
public class RequestEventGetNewRelease {

    public enum EventType {
        SUCCESS, FAIL
    }

    public EventType type;
    public int dataCount;

    public RequestEventGetNewRelease(EventType type, int dataCount){
        this.type = type;
        this.dataCount = dataCount;
    }

}
