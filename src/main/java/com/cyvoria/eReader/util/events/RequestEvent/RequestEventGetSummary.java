/*
 * Holds only the success or failure of a summary request.
 */
package com.cyvoria.eReader.util.events.RequestEvent;

public class RequestEventGetSummary {
    public enum EventType {
        SUCCESS, FAIL
    }
    public EventType type;
    public RequestEventGetSummary(EventType type){
       this.type = type;
    }
}
