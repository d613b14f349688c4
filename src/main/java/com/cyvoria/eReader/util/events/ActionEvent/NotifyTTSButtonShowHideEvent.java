package com.cyvoria.eReader.util.events.ActionEvent;

/**
 * 控制 TTS 語音朗讀按鈕 顯示 和 隱藏
 */
public class NotifyTTSButtonShowHideEvent {

    public boolean show = false;

    /**
     * Passing true shows the button and false hides it.
     */
    public NotifyTTSButtonShowHideEvent(boolean showHide) {
        show = showHide;
    }
}
