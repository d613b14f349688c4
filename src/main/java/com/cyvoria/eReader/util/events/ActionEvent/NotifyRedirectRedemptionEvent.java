/*
 * Has no fields; an instance carries nothing beyond its own type.
 */
package com.cyvoria.eReader.util.events.ActionEvent;

public class NotifyRedirectRedemptionEvent {

    /**
     * 轉址跳轉、兌換成功/失敗事件
     */
    public NotifyRedirectRedemptionEvent() {
    }
}
