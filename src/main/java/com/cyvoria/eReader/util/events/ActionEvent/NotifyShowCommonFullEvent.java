/*
 * Carries a name and a category id plus three flags for whether books, audio and blogs are
 * present. All five are public fields assigned by the constructor in parameter order.
 */
package com.cyvoria.eReader.util.events.ActionEvent;

public class NotifyShowCommonFullEvent {
    public String name, cat_id;
    public boolean hasBooks, hasAudios, hasBlogs;

    public NotifyShowCommonFullEvent(
            String s_name,
            String s_cat_id,
            boolean hasBook, boolean hasAudio, boolean hasBlog
    ) {
        name = s_name;
        cat_id = s_cat_id;
        hasBooks = hasBook;
        hasAudios = hasAudio;
        hasBlogs = hasBlog;
    }
}
