/*
 * Pairs a SUCCESS or FAIL outcome with the ServerHamikoInfo payload; unlike most sibling events,
 * the outcome field here is named eventType.
 */
package com.cyvoria.eReader.util.events.RequestEvent;

import com.cyvoria.eReader.server.data.ServerHamikoInfo;

/**
 * overview:有声书客户端请求布克信息
 */
public class RequestEventGetHamikoInfo {

    public EventType eventType;
    public ServerHamikoInfo serverHamikoInfo;

    public RequestEventGetHamikoInfo(EventType eventType, ServerHamikoInfo serverHamikoInfo){

        this.eventType = eventType;
        this.serverHamikoInfo = serverHamikoInfo;

    }

    public enum EventType {
        SUCCESS, FAIL
    }
}
