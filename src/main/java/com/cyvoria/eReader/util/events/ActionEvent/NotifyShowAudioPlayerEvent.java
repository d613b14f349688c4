/*
 * Holds a single public package id string, stored as given with null allowed.
 */
package com.cyvoria.eReader.util.events.ActionEvent;

/**
 * 開啟播放器
 */
public class NotifyShowAudioPlayerEvent {

    public String packageId;

    public NotifyShowAudioPlayerEvent(final String pkgId) {
        packageId = pkgId;
    }
}
