/*
 * Pairs a SUCCESS or FAIL outcome with the DoExchangeData that the exchange used, and optionally
 * an error code and message.
 */
package com.cyvoria.eReader.util.events.RequestEvent;

import com.cyvoria.eReader.adapter.MissionExchangeAdapter;

/**
 * 零元购 兑换
 */
public class RequestEventGetMissionDoExchange {

    public enum EventType {
        SUCCESS, FAIL
    }

    public EventType type;

    public MissionExchangeAdapter.DoExchangeData doExchangeData;

    /**
     * The two-argument constructor keeps the defaults of -1 and an empty message; only the
     * four-argument constructor records an error code and message.
     */
    public int ErrorCode = -1;
    public String ErrorMsg = "";

    public RequestEventGetMissionDoExchange(EventType type, MissionExchangeAdapter.DoExchangeData doExchangeData){
        this.type = type;
        this.doExchangeData = doExchangeData;
    }

    public RequestEventGetMissionDoExchange(EventType type, MissionExchangeAdapter.DoExchangeData doExchangeData, int errorCode, String errorMsg){
        this.type = type;
        this.doExchangeData = doExchangeData;
        this.ErrorCode = errorCode;
        this.ErrorMsg = errorMsg;
    }
}
