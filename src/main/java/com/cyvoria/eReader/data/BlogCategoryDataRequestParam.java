/*
 * Holds a user id, a category id and an HTTP-only flag, all fixed at construction and read through
 * getters; it carries no token pair.
 */
package com.cyvoria.eReader.data;

/**
 * isRunningHTTPOnly is false unless given.
 */
public class BlogCategoryDataRequestParam {
    private String userId;
    private String categoryId;
    private boolean isRunningHTTPOnly;

    public BlogCategoryDataRequestParam(String userId, String categoryId) {
        // Chains to the three-argument constructor so both constructors share one set of
        // assignments.
        this(userId, categoryId, false);
    }

    public BlogCategoryDataRequestParam(String userId, String categoryId, boolean isRunningHTTPOnly) {
        this.userId = userId;
        this.categoryId = categoryId;
        this.isRunningHTTPOnly = isRunningHTTPOnly;
    }

    public String getUserId() {
        return userId;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public boolean isRunningHTTPOnly() {
        return isRunningHTTPOnly;
    }
}
