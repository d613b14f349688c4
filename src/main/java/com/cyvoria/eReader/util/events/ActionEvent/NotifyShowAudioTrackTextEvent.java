package com.cyvoria.eReader.util.events.ActionEvent;

/**
 * Carries no data. The event's type alone is the signal.
 */
public class NotifyShowAudioTrackTextEvent {

    /**
     * 如果不是 file:// 則 streaming files 都被下載完的時候, 重新算秒數
     */
    public NotifyShowAudioTrackTextEvent() {
    }
}
