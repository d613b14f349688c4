/*
 * Holds no state; an instance carries nothing beyond its own type.
 */
package com.cyvoria.eReader.util.events.ActionEvent;

public class NotifyNewReleaseDataReadyEvent {

    /**
     * 可以開始顯示某一種推薦頁面資料了
     */
    public NotifyNewReleaseDataReadyEvent() {
    }
}
