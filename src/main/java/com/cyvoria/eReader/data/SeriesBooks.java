/*
 * Describes a shelf entry for a series by ISBN, category id, and shelf type and mode taken from
 * UserPreferencesManager enums. The fields are public and also have plain getters and setters, so
 * both paths read and write the same values.
 */
package com.cyvoria.eReader.data;

import com.cyvoria.eReader.manager.UserPreferencesManager;

public class SeriesBooks {
    public String ISBN;
    public String categoryId;
    public UserPreferencesManager.ShelfType shelfType;
    public UserPreferencesManager.ShelfMode mode;

    public String getISBN() {
        return ISBN;
    }

    public void setISBN(String ISBN) {
        this.ISBN = ISBN;
    }

    public UserPreferencesManager.ShelfType getShelfType() {
        return shelfType;
    }

    public void setShelfType(UserPreferencesManager.ShelfType shelfType) {
        this.shelfType = shelfType;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public UserPreferencesManager.ShelfMode getMode() {
        return mode;
    }

    public void setMode(UserPreferencesManager.ShelfMode mode) {
        this.mode = mode;
    }

}
