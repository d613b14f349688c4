/*
 * Carries one blog type; the LATEST default is always overwritten by the constructor argument,
 * null included.
 */
package com.cyvoria.eReader.util.events.ActionEvent;

/**
 * 開啟書櫃頁面並讓 tabLayout 切換到書評
 */
public class NotifyChangeShelfToBlogEvent {

    public enum BLOG_TYPE {LATEST, OMIA, TOP10};
    public BLOG_TYPE blogType = BLOG_TYPE.LATEST;

    public NotifyChangeShelfToBlogEvent(BLOG_TYPE type) {
        blogType = type;
    }
}
