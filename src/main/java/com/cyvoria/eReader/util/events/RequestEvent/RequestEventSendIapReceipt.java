/*
 * Reports whether sending a receipt succeeded and carries the IapUnSendData item it concerns, both
 * stored exactly as passed.
 */
package com.cyvoria.eReader.util.events.RequestEvent;

import com.cyvoria.eReader.data.IapUnSendData;

public class RequestEventSendIapReceipt {
    public enum EventType {
        SUCCESS, FAIL
    }
    public EventType type;
    public IapUnSendData data;
    public RequestEventSendIapReceipt(EventType type, IapUnSendData data) {
        this.type = type;
        this.data = data;
    }
}
