package com.cyvoria.eReader.util.events.ActionEvent;

/**
 * Carries no data. The event's type alone is the signal.
 */
public class NotifyClearCommonModuleEvent {

    /**
     * 切換新的instance, 讓所有有使用到的 adapter(包含其他使用到cover fragment的) 清除cover media
     */
    public NotifyClearCommonModuleEvent() {
    }
}
