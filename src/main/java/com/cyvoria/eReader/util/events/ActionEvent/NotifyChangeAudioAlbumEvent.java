/*
 * Holds three public id strings; the constructor takes them as package, category, product, which
 * differs from the field declaration order.
 */
package com.cyvoria.eReader.util.events.ActionEvent;

/**
 * 換專輯
 */
public class NotifyChangeAudioAlbumEvent {
    public String packageId, productId, categoryId;

    public NotifyChangeAudioAlbumEvent(final String pkgId, final String catId, final String pid) {
        packageId = pkgId;
        categoryId = catId;
        productId = pid;
    }
}
