/*
 * Signals only whether a mission activity list request succeeded or failed.
 */
package com.cyvoria.eReader.util.events.RequestEvent;

public class RequestEventMissionActivityList {
    public enum EventType {
        SUCCESS, FAIL
    }

    // 事件結果
    public EventType type;

    public RequestEventMissionActivityList(EventType type) {
        this.type = type;
    }
}
