/*
 * Reports the SUCCESS or FAIL outcome in a public field named eventType that the constructor sets.
 */
package com.cyvoria.eReader.util.events.RequestEvent;

public class RequestEventGetHomeModeDataEvent {
    public enum EventType {
        SUCCESS, FAIL
    }
    public EventType eventType;

    public RequestEventGetHomeModeDataEvent(EventType eventType){

        this.eventType = eventType;

    }
}
