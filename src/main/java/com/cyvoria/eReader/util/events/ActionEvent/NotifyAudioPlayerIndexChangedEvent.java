/*
 * Holds one public int index, copied from the constructor argument with no range check.
 */
package com.cyvoria.eReader.util.events.ActionEvent;

/**
 * 播放索引變更
 */
public class NotifyAudioPlayerIndexChangedEvent {
    public int newIndex;

    /**
     * @param index 下一首 播放索引
     */
    public NotifyAudioPlayerIndexChangedEvent(int index) {
        newIndex = index;
    }
}
