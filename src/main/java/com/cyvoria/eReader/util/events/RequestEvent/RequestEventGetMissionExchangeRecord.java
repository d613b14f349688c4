/*
 * Reports a SUCCESS or FAIL outcome together with the exchange record type it was requested for,
 * so receivers can tell apart replies for different record lists.
 */
package com.cyvoria.eReader.util.events.RequestEvent;

import com.cyvoria.eReader.data.MissionExchangeRecordRequestParam;

/**
 * 零元购 兑换记录
 */
public class RequestEventGetMissionExchangeRecord {

    public enum EventType {
        SUCCESS, FAIL
    }

    public EventType type;
    /**
     * Private with no setter, so it is fixed at construction.
     */
    private MissionExchangeRecordRequestParam.EXCHANGE_RECORD_TYPE recordtype;


    public RequestEventGetMissionExchangeRecord(EventType type, MissionExchangeRecordRequestParam.EXCHANGE_RECORD_TYPE recordtype){
        this.type = type;
        this.recordtype = recordtype;
    }

    public MissionExchangeRecordRequestParam.EXCHANGE_RECORD_TYPE getRecordtype() {
        return recordtype;
    }
}
