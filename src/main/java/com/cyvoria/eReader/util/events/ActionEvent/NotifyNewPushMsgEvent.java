/*
 * Holds a message count and a custom message string, both set at construction and read through
 * getters. The count is stored without checks and the string without parsing.
 */
package com.cyvoria.eReader.util.events.ActionEvent;

/**
 * 推播訊息事件
 */
public class NotifyNewPushMsgEvent {

    private int msgCount;
    private String customMsg;

    public NotifyNewPushMsgEvent(int countingNum, String jsonCustomMsg) {
        msgCount = countingNum;
        customMsg = jsonCustomMsg;
    }

    public int getMsgCount() {
        return msgCount;
    }

    public String getCustomMsg() {
        return customMsg;
    }
}
