/*
 * Mutable bean of one user-made category: id, name, rank, last-modified time and owner, all
 * strings set and read through plain accessors with no defaults.
 */
package com.cyvoria.eReader.db.book.data;

/**
 * A shelf category the user made.
 */
public class CustomCategories {
    private String customCategoryId;
    private String name;
    /**
     * lastModifiedTime is also plain text; nothing here parses it.
     */
    private String lastModifiedTime;
    /**
     * rank is text, so comparing two ranks as strings puts "10" before "9".
     */
    private String rank;
    private String userId;

    public String getCustomCategoryId() {
        return customCategoryId;
    }

    public void setCustomCategoryId(String customCategoryId) {
        this.customCategoryId = customCategoryId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLastModifiedTime() {
        return lastModifiedTime;
    }

    public void setLastModifiedTime(String lastModifiedTime) {
        this.lastModifiedTime = lastModifiedTime;
    }

    public String getRank() {
        return rank;
    }

    public void setRank(String rank) {
        this.rank = rank;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
