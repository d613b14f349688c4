/*
 * Signals only whether a user download record request succeeded or failed.
 */
package com.cyvoria.eReader.util.events.RequestEvent;

public class RequestEventGetUserDownloadRecord {
    public enum EventType {
        SUCCESS, FAIL
    }

    // 事件結果
    public EventType type;

    public RequestEventGetUserDownloadRecord(EventType type) {
        this.type = type;
    }
}
