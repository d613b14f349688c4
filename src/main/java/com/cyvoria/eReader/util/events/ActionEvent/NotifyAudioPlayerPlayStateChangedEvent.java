/*
 * Pairs a play-state enum value with an error flag. The boolean constructor always sets the state
 * to ENDED, so a stop caused by an error arrives as an ended state.
 */
package com.cyvoria.eReader.util.events.ActionEvent;

/**
 * 播放器狀態改變
 */
public class NotifyAudioPlayerPlayStateChangedEvent {

    public enum PLAY_STATE {NONE, START, ENDED, CHANGED}

    public PLAY_STATE playState;
    /**
     * Stays false unless the boolean constructor is used.
     */
    public boolean isErrorStopped = false;

    /**
     * 播放器狀態改變
     *
     * @param state 狀態改變的類型
     */
    public NotifyAudioPlayerPlayStateChangedEvent(PLAY_STATE state) {
        playState = state;
    }

    /**
     * @param isError 是否因錯誤而停止
     */
    public NotifyAudioPlayerPlayStateChangedEvent(boolean isError) {
        isErrorStopped = isError;
        playState = PLAY_STATE.ENDED;
    }
}
