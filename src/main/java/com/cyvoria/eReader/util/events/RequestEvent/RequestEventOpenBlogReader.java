/*
 * Carries the integer id of a blog to open; the id is fixed at construction and exposed read-only
 * through getBlogId.
 */
package com.cyvoria.eReader.util.events.RequestEvent;

public class RequestEventOpenBlogReader {
    private int blogId;

    public RequestEventOpenBlogReader(int blogId) {
        this.blogId = blogId;
    }

    public int getBlogId() {
        return blogId;
    }
}
