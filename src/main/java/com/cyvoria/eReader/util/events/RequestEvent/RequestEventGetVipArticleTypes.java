/*
 * Signals only whether a VIP article types request succeeded or failed.
 */
package com.cyvoria.eReader.util.events.RequestEvent;

public class RequestEventGetVipArticleTypes {
    public enum EventType {
        SUCCESS, FAIL
    }

    // 事件結果
    public EventType type;

    public RequestEventGetVipArticleTypes(EventType type) {
        this.type = type;
    }
}
