/*
 * Holds just the success or failure of a recommended-theme request, with no other payload.
 */
package com.cyvoria.eReader.util.events.RequestEvent;

public class RequestEventGetRecommendTheme {

    public enum EventType {
        SUCCESS, FAIL
    }

    // 事件結果
    public EventType type;

    public RequestEventGetRecommendTheme(EventType type) {
        this.type = type;
    }
}
