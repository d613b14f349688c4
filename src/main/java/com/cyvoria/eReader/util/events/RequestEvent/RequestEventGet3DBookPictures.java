/*
 * Pairs a SUCCESS or FAIL outcome with the Server3DBookImagesZipInfo passed by the sender; both
 * are public fields that the constructor sets.
 */
package com.cyvoria.eReader.util.events.RequestEvent;

import com.cyvoria.eReader.server.data.Server3DBookImagesZipInfo;

/**
 * 请求3D书所需图片
 */
public class RequestEventGet3DBookPictures {

    public enum EventType {
        SUCCESS, FAIL
    }

    public EventType type;

    public Server3DBookImagesZipInfo info;

    public RequestEventGet3DBookPictures(EventType type, Server3DBookImagesZipInfo info){
        this.type = type;
        this.info = info;
    }
}
