/*
 * Reports a SUCCESS or FAIL outcome together with the viewId that the requested book list belongs
 * to.
 */
package com.cyvoria.eReader.util.events.RequestEvent;

/**
 * 请求书籍列表event
 */
public class RequestEventGetBookList {

    public enum EventType {
        SUCCESS, FAIL
    }

    public EventType type;

    public String viewId;

    public RequestEventGetBookList(EventType type, String viewId){
        this.type = type;
        this.viewId = viewId;
    }

}
