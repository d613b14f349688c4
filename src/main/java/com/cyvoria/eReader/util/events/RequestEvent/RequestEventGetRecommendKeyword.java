/*
 * Holds just the success or failure of a recommended-keyword request, with no other payload.
 */
package com.cyvoria.eReader.util.events.RequestEvent;

public class RequestEventGetRecommendKeyword {

    public enum EventType {
        SUCCESS, FAIL
    }

    // 事件結果
    public EventType type;


    public RequestEventGetRecommendKeyword(EventType type) {
        this.type = type;
    }
}
