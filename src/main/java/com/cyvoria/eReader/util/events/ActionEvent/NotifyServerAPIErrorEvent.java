/*
 * Has no fields; an instance carries nothing beyond its own type.
 */
package com.cyvoria.eReader.util.events.ActionEvent;

/**
 * 伺服器短暫性斷線
 */
public class NotifyServerAPIErrorEvent {

    public NotifyServerAPIErrorEvent() {
    }
}
