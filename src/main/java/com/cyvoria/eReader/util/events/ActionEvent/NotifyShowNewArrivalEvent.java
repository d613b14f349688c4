/*
 * Holds three public flags telling whether books, audio and blogs are present, copied from the
 * constructor in that order.
 */
package com.cyvoria.eReader.util.events.ActionEvent;

public class NotifyShowNewArrivalEvent {
    public boolean hasBooks, hasAudios, hasBlogs;

    public NotifyShowNewArrivalEvent(boolean hasBook, boolean hasAudio, boolean hasBlog) {
        hasBooks = hasBook;
        hasAudios = hasAudio;
        hasBlogs = hasBlog;
    }
}
