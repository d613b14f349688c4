/*
 * Carries one public state from a seven-value enum, in which ERROR, PLAYER_ENDED and USER_CANCEL
 * are separate values rather than flags.
 */
package com.cyvoria.eReader.util.events.ActionEvent;

/**
 * TTS 線上即時語音的準備狀態
 */
public class NotifyTTSStreamingPlayStateChangedEvent {

    public enum PLAY_STATE {NONE, START, ENDED, CHANGED, ERROR, PLAYER_ENDED, USER_CANCEL}

    public PLAY_STATE playState;

    public NotifyTTSStreamingPlayStateChangedEvent(PLAY_STATE state) {
        playState = state;
    }
}
