/*
 * Reports the SUCCESS or FAIL outcome in a public type field that the constructor sets.
 */
package com.cyvoria.eReader.util.events.RequestEvent;

/**
 * 点卷兑换
 */
public class RequestEventCouponExchange {

    public static enum EventType {
        SUCCESS, FAIL
    }

    public EventType type;

    public RequestEventCouponExchange(EventType type){
        this.type = type;
    }
}
