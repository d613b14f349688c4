/*
 * Wraps a single user id, set at construction and exposed read-only; it carries no token pair.
 */
package com.cyvoria.eReader.data;

public class BlogCategoriesRequestParam {
    private String userId;

    public BlogCategoriesRequestParam(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }
}
