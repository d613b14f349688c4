/*
 * Pairs a SUCCESS or FAIL outcome with the ServerIapInfo.IapInfoData payload; both are public
 * fields that the constructor sets.
 */
package com.cyvoria.eReader.util.events.RequestEvent;

import com.cyvoria.eReader.server.data.ServerIapInfo;

/**
 * IAP信息获取
 */
public class RequestEventGetIapInfo {

    public enum EventType {
        SUCCESS, FAIL
    }

    public EventType type;

    public ServerIapInfo.IapInfoData infoData;

    public RequestEventGetIapInfo(EventType type, ServerIapInfo.IapInfoData infoData){
        this.type = type;
        this.infoData = infoData;
    }
}
