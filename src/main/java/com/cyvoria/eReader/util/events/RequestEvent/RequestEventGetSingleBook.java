/*
 * Carries a single-book request's SUCCESS or FAIL result together with a message string chosen by
 * whoever posts the event.
 */
package com.cyvoria.eReader.util.events.RequestEvent;

/*
* 單本書推薦
*
* */
public class RequestEventGetSingleBook {
    public enum EventType {
        SUCCESS, FAIL
    }

    // 事件結果
    public EventType type;
    public String message;

    public RequestEventGetSingleBook(EventType type, String message) {
        this.type = type;
        this.message = message;
    }

}
