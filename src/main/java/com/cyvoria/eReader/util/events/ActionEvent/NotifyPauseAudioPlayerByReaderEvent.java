/*
 * Has no fields; an instance carries nothing beyond its own type.
 */
package com.cyvoria.eReader.util.events.ActionEvent;

/**
 * 閱讀頁暫停播放器音訊播放
 */
public class NotifyPauseAudioPlayerByReaderEvent {

    public NotifyPauseAudioPlayerByReaderEvent() {
    }
}
