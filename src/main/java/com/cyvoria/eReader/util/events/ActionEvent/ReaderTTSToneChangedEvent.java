/*
 * Holds one public int tone position, copied from the constructor with no bounds check.
 */
package com.cyvoria.eReader.util.events.ActionEvent;

/**
 * 文字 TTS 語音播放的腔調
 */
public class ReaderTTSToneChangedEvent {

    public int option;

    public ReaderTTSToneChangedEvent(int tonePosition) {
        option = tonePosition;
    }
}
