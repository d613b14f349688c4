/*
 * Carries one keyword; getKeyword turns a stored null into an empty string, so readers never
 * receive null.
 */
package com.cyvoria.eReader.util.events.ActionEvent;

/**
 * 開啟 哈密方塊
 */
public class NotifyOpenHamikoFromMainEvent {

    private String keyword;

    public NotifyOpenHamikoFromMainEvent(String kw) {
        keyword = kw;
    }

    public String getKeyword() {
        return (keyword != null) ? keyword : "";
    }
}
