/*
 * Reports whether a read-usual request succeeded or failed, together with the number of records it
 * returned.
 */
package com.cyvoria.eReader.util.events.RequestEvent;

public class RequestEventGetReadUsual {
    public enum EventType {
        SUCCESS, FAIL
    }

    // 事件結果
    public EventType type;

    // 獲取資料的數目 (成功時會有值)
    public int dataCount;

    public RequestEventGetReadUsual(EventType type, int dataCount) {
        this.type = type;
        this.dataCount = dataCount;
    }

}
