/*
 * Carries a SUCCESS or FAIL outcome, a package id and an all-albums flag. The one-argument
 * constructor keeps the defaults PKG_10001 and false, while the three-argument constructor
 * replaces both.
 */
package com.cyvoria.eReader.util.events.RequestEvent;

/**
 * 请求所有有声书套餐分类
 */
public class RequestEventGetAudioPkgCategory {

    public enum EventType {
        SUCCESS, FAIL
    }

    public EventType type;

    public String packageId = "PKG_10001";
    public boolean getAllAlbums = false;

    public RequestEventGetAudioPkgCategory(EventType type){
        this.type = type;
    }

    public RequestEventGetAudioPkgCategory(EventType type, String packageId, boolean getAllAlbums){
        this.type = type;
        this.packageId = packageId;
        this.getAllAlbums = getAllAlbums;
    }
}
