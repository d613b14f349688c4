/*
 * Holds no state; an instance carries nothing beyond its own type.
 */
package com.cyvoria.eReader.util.events.ActionEvent;

public class NotifySyncDateAfterRedemptionEvent {

    /**
     * 兌換碼兌換圖書成功後, 提供mActivity.SyncData同步書櫃資料
     */
    public NotifySyncDateAfterRedemptionEvent() {
    }
}
