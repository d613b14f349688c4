/*
 * Reports whether saving blog category data succeeded; handlers read the result from the eventType
 * field.
 */
package com.cyvoria.eReader.util.events.RequestEvent;

public class RequestSaveBlogCategoryDataEvent {
    public enum EventType {
        SUCCESS, FAIL
    }

    // 事件結果
    public EventType eventType;

    public RequestSaveBlogCategoryDataEvent(EventType eventType){
        this.eventType = eventType;
    }
}
