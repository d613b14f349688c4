package com.cyvoria.eReader.util.events.ActionEvent;

/**
 * 將正在顯示中的 dialog fragment 消滅掉
 */
public class NotifyDismissAllDialogFragmentEvent {
    /**
     * Carries no data. The event's type alone is the signal.
     */
    public NotifyDismissAllDialogFragmentEvent() {
    }
}
