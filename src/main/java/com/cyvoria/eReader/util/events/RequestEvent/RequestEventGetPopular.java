/*
 * Carries the SUCCESS or FAIL result of fetching popular items, plus how many entries were
 * received.
 */
package com.cyvoria.eReader.util.events.RequestEvent;

/*
*
*   熱門看點事件
*   */
public class RequestEventGetPopular {
    public enum EventType {
        SUCCESS, FAIL
    }
    // 事件結果
    public EventType type;

    // 獲取資料的數目 (成功時會有值)
    public int dataCount;

    public RequestEventGetPopular(EventType type, int dataCount) {
        this.type = type;
        this.dataCount = dataCount;
    }

}
