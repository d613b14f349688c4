/*
 * Pairs a SUCCESS or FAIL outcome with the ServerAudioInfo.AudioInfo payload passed by the sender;
 * both are public fields that the constructor sets.
 */
package com.cyvoria.eReader.util.events.RequestEvent;

import com.cyvoria.eReader.server.data.ServerAudioInfo;

/**
 * 请求有声音频书信息event
 */
public class RequestEventGetAudioBookInfo {

    public enum EventType {
        SUCCESS, FAIL
    }

    public EventType type;

    public ServerAudioInfo.AudioInfo audioInfo;


    public RequestEventGetAudioBookInfo(EventType type, ServerAudioInfo.AudioInfo audioInfo){
        this.type = type;
        this.audioInfo = audioInfo;
    }
}
