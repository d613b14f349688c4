/*
 * Signals only the success or failure of a recommended-book request, with no other data attached.
 */
package com.cyvoria.eReader.util.events.RequestEvent;

/*
*
*   優先推薦
*   */
public class RequestEventGetRecommendBook {
    public enum EventType {
        SUCCESS, FAIL
    }

    // 事件結果
    public EventType type;


    public RequestEventGetRecommendBook(EventType type) {
        this.type = type;
    }


}
