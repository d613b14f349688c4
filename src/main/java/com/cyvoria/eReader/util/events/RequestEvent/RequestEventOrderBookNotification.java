/*
 * Reports an order-book notification request's result and records a caller-supplied origin string,
 * fromWhere, which is set once in the constructor and can only be read afterward.
 */
package com.cyvoria.eReader.util.events.RequestEvent;

public class RequestEventOrderBookNotification {
    public enum EventType {
        SUCCESS, FAIL
    }

    // 事件結果
    public EventType type;
    private String fromWhere;

    public RequestEventOrderBookNotification(EventType type, String fromWhere) {
        this.type = type;
        this.fromWhere = fromWhere;
    }

    public String getFromWhere() {
        return fromWhere;
    }
}
