/*
 * Holds no state; an instance carries nothing beyond its own type.
 */
package com.cyvoria.eReader.util.events.ActionEvent;

/**
 * 通知隱藏編輯選單頁面
 */
public class NotifyCloseModuleEditMenuEvent {

    public NotifyCloseModuleEditMenuEvent() {

    }
}
