/*
 * Holds three public presence flags for books, audio and blogs, assigned from the constructor in
 * that order.
 */
package com.cyvoria.eReader.util.events.ActionEvent;

public class NotifyShowPopularEvent {
    public boolean hasBooks, hasAudios, hasBlogs;

    public NotifyShowPopularEvent(boolean hasBook, boolean hasAudio, boolean hasBlog) {
        hasBooks = hasBook;
        hasAudios = hasAudio;
        hasBlogs = hasBlog;
    }
}
