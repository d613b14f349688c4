package com.cyvoria.eReader.util;

/**
 * Play state of streaming TTS; TTSBaseService broadcasts it as the Serializable extra "extra_state".
 */
public enum STTSState {
	IDLE, PREPARING, PLAYING, PAUSED, STOPPED, ERROR
}
