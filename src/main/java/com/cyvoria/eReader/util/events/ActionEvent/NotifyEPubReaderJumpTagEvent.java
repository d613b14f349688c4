/*
 * Has no fields; an instance carries nothing beyond its own type.
 */
package com.cyvoria.eReader.util.events.ActionEvent;

public class NotifyEPubReaderJumpTagEvent {

    /**
     * epub reader 頁面接受跳頁事件
     */
    public NotifyEPubReaderJumpTagEvent() {
    }
}
