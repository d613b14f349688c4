/*
 * Pairs a SUCCESS or FAIL outcome with the ServerListenBooklist.BooklistData payload passed by the
 * sender; both are public fields that the constructor sets.
 */
package com.cyvoria.eReader.util.events.RequestEvent;

import com.cyvoria.eReader.server.data.ServerListenBooklist;

/**
 * 请求听书书单数据event
 */
public class RequestEventGetListenBooklist {

    public enum EventType {
        SUCCESS, FAIL
    }

    public EventType type;

    public ServerListenBooklist.BooklistData booklistData;

    public RequestEventGetListenBooklist(EventType type, ServerListenBooklist.BooklistData booklistData){
        this.type = type;
        this.booklistData = booklistData;
    }
}
