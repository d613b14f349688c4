/*
 * Holds three public id strings; the constructor takes them as package, category, product, which
 * differs from the field declaration order.
 */
package com.cyvoria.eReader.util.events.ActionEvent;

/**
 * 開啟專輯
 */
public class NotifyShowAudioAlbumEvent {

    public String packageId, productId, categoryId;

    public NotifyShowAudioAlbumEvent(final String pkgId, final String catId, final String pid) {
        packageId = pkgId;
        categoryId = catId;
        productId = pid;
    }
}
