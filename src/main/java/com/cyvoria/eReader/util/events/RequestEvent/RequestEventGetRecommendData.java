/*
 * Delivers a request's SUCCESS or FAIL result along with the parsed ServerRecommendData, and the
 * constructor stores both references without checking them.
 */
package com.cyvoria.eReader.util.events.RequestEvent;

import com.cyvoria.eReader.server.data.ServerRecommendData;

public class RequestEventGetRecommendData {

    public enum EventType {
        SUCCESS, FAIL
    }

    // 事件結果
    public EventType type;

    // 解析到的資料
    public ServerRecommendData data;

    public RequestEventGetRecommendData(EventType type, ServerRecommendData data) {
        this.type = type;
        this.data = data;
    }
}
