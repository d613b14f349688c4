/*
 * Reports the SUCCESS or FAIL outcome in a public type field that the constructor sets.
 */
package com.cyvoria.eReader.util.events.RequestEvent;

/**
 * 零元购 积分可兑换奖品信息获取
 */
public class RequestEventGetMissionAwards {

    public enum EventType {
        SUCCESS, FAIL
    }

    public EventType type;

    public RequestEventGetMissionAwards(EventType type){
        this.type = type;
    }
}
