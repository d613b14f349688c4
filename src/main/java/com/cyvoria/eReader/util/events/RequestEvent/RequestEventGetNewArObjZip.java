/*
 * Pairs a SUCCESS or FAIL outcome with the ServerNewArObjZipInfo payload; both are public fields
 * that the constructor sets.
 */
package com.cyvoria.eReader.util.events.RequestEvent;

import com.cyvoria.eReader.server.data.ServerNewArObjZipInfo;

/**
 * 新AR所需zip包请求
 */
public class RequestEventGetNewArObjZip {

    public enum EventType {
        SUCCESS, FAIL
    }

    public EventType type;

    public ServerNewArObjZipInfo info;

    public RequestEventGetNewArObjZip(EventType type, ServerNewArObjZipInfo info){
        this.type = type;
        this.info = info;
    }
}
