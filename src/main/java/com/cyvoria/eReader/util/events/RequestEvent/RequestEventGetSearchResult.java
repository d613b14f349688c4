/*
 * Reports a search request's result, optionally with a search id; the one-argument constructor
 * sets searchId to an empty string, so it is not null there.
 */
package com.cyvoria.eReader.util.events.RequestEvent;

/*
*
*   搜尋
*   */
public class RequestEventGetSearchResult {
    public enum EventType {
        SUCCESS, FAIL
    }
    // 事件結果
    public EventType type;
    public String searchId;

    public RequestEventGetSearchResult(EventType type) {
        this.type = type;
        searchId = "";
    }
    public RequestEventGetSearchResult(EventType type, String searchId) {
        this.type = type;
        this.searchId = searchId;
    }
}
