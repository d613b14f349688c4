/*
 * Reports a SUCCESS or FAIL outcome together with the categoryIds string that identifies which
 * audio book list was requested.
 */
package com.cyvoria.eReader.util.events.RequestEvent;

/**
 * 请求有声书列表，按类别
 */
public class RequestEventGetAudioBookList {

    public enum EventType {
        SUCCESS, FAIL
    }

    public EventType type;

    public String categoryIds;

    public RequestEventGetAudioBookList(EventType type, String categoryIds){
        this.type = type;
        this.categoryIds = categoryIds;
    }

}
