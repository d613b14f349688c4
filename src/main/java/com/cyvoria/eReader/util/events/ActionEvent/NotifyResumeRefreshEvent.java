/*
 * Holds no state; an instance carries nothing beyond its own type.
 */
package com.cyvoria.eReader.util.events.ActionEvent;

/**
 * Activity.onResume 自動更新所有頁面的資訊
 */
public class NotifyResumeRefreshEvent {

    public NotifyResumeRefreshEvent() {
    }
}
