/*
 * Holds no state; an instance carries nothing beyond its own type.
 */
package com.cyvoria.eReader.util.events.ActionEvent;

/**
 * 刷新所有頁面最新的資料
 */
public class NotifyRefreshHomeModuleEvent {
    public NotifyRefreshHomeModuleEvent() {
    }
}
