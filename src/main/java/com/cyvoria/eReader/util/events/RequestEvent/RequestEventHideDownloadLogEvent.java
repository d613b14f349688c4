/*
 * Signals whether hiding a download log succeeded; handlers read the result from the eventType
 * field.
 */
package com.cyvoria.eReader.util.events.RequestEvent;

public class RequestEventHideDownloadLogEvent {

    public enum EventType {
        SUCCESS, FAIL
    }

    public EventType eventType;

    public RequestEventHideDownloadLogEvent(EventType eventType) {
        this.eventType = eventType;
    }
}
