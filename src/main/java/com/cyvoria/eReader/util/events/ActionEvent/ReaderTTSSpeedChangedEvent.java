/*
 * Holds one public int speed option, stored without any range check.
 */
package com.cyvoria.eReader.util.events.ActionEvent;

/**
 * 文字 TTS 語音播放的速度
 */
public class ReaderTTSSpeedChangedEvent {

    public int speed;

    public ReaderTTSSpeedChangedEvent(int option) {
        speed = option;
    }
}
