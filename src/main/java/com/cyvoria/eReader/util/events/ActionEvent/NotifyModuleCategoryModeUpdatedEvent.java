/*
 * Carries one read-only refresh flag; the constructor argument always replaces the false
 * initializer, and isRefresh returns it.
 */
package com.cyvoria.eReader.util.events.ActionEvent;

/**
 * 通知 ModuleCategoryViewActivity 更新模式成功事件
 */
public class NotifyModuleCategoryModeUpdatedEvent {

    private boolean refresh = false;

    public NotifyModuleCategoryModeUpdatedEvent(boolean shouldRefresh) {
        refresh = shouldRefresh;
    }

    public boolean isRefresh() {
        return refresh;
    }
}
