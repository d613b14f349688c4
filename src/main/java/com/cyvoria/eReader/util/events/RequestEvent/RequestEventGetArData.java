/*
 * Pairs a SUCCESS or FAIL outcome with the ServerArData.Data payload; both are public fields that
 * the constructor sets.
 */
package com.cyvoria.eReader.util.events.RequestEvent;

import com.cyvoria.eReader.server.data.ServerArData;

/**
 * AR数据请求
 */
public class RequestEventGetArData {

    public enum EventType {
        SUCCESS, FAIL
    }

    public EventType type;

    public ServerArData.Data data;

    public RequestEventGetArData(EventType type, ServerArData.Data data){
        this.type = type;
        this.data = data;
    }
}
