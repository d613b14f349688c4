/*
 * Has no fields; an instance carries nothing beyond its own type.
 */
package com.cyvoria.eReader.util.events.ActionEvent;

public class NotifyCategoryExitEvent {

    /**
     * 通知 CategoryDetailFragment 離開圖示要調整
     */
    public NotifyCategoryExitEvent() {
    }
}
