package com.cyvoria.eReader.util.events.ActionEvent;

/*
 * 推薦頁面通知選單更新了，通知 MainActivity 和 MainFilterFragment 在適當時機裡刷新列表
 */

public class NotifyModuleVisibilityChangeEvent {

    /**
     * Carries no data. The event's type alone is the signal.
     */
    public NotifyModuleVisibilityChangeEvent() {
    }

}
