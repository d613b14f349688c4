/*
 * Reports a suggested-book request's result and, through the two-argument constructor, a view id;
 * the one-argument constructor leaves viewId null.
 */
package com.cyvoria.eReader.util.events.RequestEvent;

/*
*
*   優先推薦
*   */
public class RequestEventGetSuggestBook {
    public enum EventType {
        SUCCESS, FAIL
    }

    // 事件結果
    public EventType type;

    public String viewId;

    public RequestEventGetSuggestBook(EventType type, String viewId) {
        this.type = type;
        this.viewId = viewId;
    }

    public RequestEventGetSuggestBook(EventType type) {
        this.type = type;
    }
}
