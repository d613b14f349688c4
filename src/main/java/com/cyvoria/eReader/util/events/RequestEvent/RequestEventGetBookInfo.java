/*
 * Reports a SUCCESS or FAIL outcome for a book id, optionally with the ServerBookInfos that the
 * sender received.
 */
package com.cyvoria.eReader.util.events.RequestEvent;

import com.cyvoria.eReader.server.data.ServerBookInfos;

/**
 * 请求书籍信息event
 */
public class RequestEventGetBookInfo {

    public enum EventType {
        SUCCESS, FAIL
    }

    public EventType type;
    public ServerBookInfos serverBookInfos;
    public String bookId;


    public RequestEventGetBookInfo(EventType type, ServerBookInfos serverBookInfos, String bookId){
        this.type = type;
        this.serverBookInfos = serverBookInfos;
        this.bookId = bookId;
    }

    /**
     * Leaves serverBookInfos null, so receivers must check it before use.
     */
    public RequestEventGetBookInfo(EventType type, String bookId){
        this.type = type;
        this.bookId = bookId;
    }

}
