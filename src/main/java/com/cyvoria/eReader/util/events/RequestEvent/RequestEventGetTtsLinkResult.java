/*
 * Carries a TTS link request's result together with the ServerTtsLink it produced; handlers read
 * the result from eventType rather than from a field named type.
 */
package com.cyvoria.eReader.util.events.RequestEvent;

import com.cyvoria.eReader.server.data.ServerTtsLink;

/**
 * TTS Link 事件
 */
public class RequestEventGetTtsLinkResult {

    public enum EventType {
        SUCCESS, FAIL
    }

    public EventType eventType;

    public ServerTtsLink serverTtsLink;

    public RequestEventGetTtsLinkResult(EventType eventType, ServerTtsLink serverTtsLink) {
        this.eventType = eventType;
        this.serverTtsLink = serverTtsLink;
    }
}
