/*
 * Pairs a SUCCESS or FAIL outcome with the ServerCompanyArData payload; both are public fields
 * that the constructor sets.
 */
package com.cyvoria.eReader.util.events.RequestEvent;

import com.cyvoria.eReader.server.data.ServerCompanyArData;

/**
 * AR数据请求
 */
public class RequestEventGetCompanyArData {

    public enum EventType {
        SUCCESS, FAIL
    }

    public EventType type;

    public ServerCompanyArData data;

    public RequestEventGetCompanyArData(EventType type, ServerCompanyArData data){
        this.type = type;
        this.data = data;
    }
}
