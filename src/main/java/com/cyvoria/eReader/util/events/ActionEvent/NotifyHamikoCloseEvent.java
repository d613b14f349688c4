/*
 * Has no fields; an instance carries nothing beyond its own type.
 */
package com.cyvoria.eReader.util.events.ActionEvent;

/**
 * 通知隱藏頁面
 */
public class NotifyHamikoCloseEvent {

    public NotifyHamikoCloseEvent() {
    }
}
