/*
 * Holds no state; an instance carries nothing beyond its own type.
 */
package com.cyvoria.eReader.util.events.ActionEvent;

public class NotifyLoginRefreshUIEvent {

    /**
     * 登入登出更新按鈕狀態
     */
    public NotifyLoginRefreshUIEvent() {
    }
}
