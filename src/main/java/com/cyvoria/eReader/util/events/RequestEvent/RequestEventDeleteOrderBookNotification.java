/*
 * Reports a SUCCESS or FAIL outcome for deleting an order book notification, plus a fromWhere
 * string that the constructor stores and that only a getter exposes.
 */
package com.cyvoria.eReader.util.events.RequestEvent;

public class RequestEventDeleteOrderBookNotification {
    public static enum EventType {
        SUCCESS, FAIL
    }

    public EventType type;
    private String fromWhere;

    public RequestEventDeleteOrderBookNotification(EventType type, String fromWhere){
        this.type = type;
        this.fromWhere = fromWhere;
    }

    public String getFromWhere() {
        return fromWhere;
    }
}
