/*
 * Read-only holder for one subcategory's id, name and type, tied to a parent category id; it has
 * only getters, and each field is null until populated.
 */
package com.cyvoria.eReader.db.book.data;

public class SubCategory {
    private String categoryId;
    private String subCategoryId;
    private String subCategoryName;
    private String subCategoryType;

    public String getCategoryId() {
        return categoryId;
    }

    public String getSubCategoryId() {
        return subCategoryId;
    }

    public String getSubCategoryName() {
        return subCategoryName;
    }

    public String getSubCategoryType() {
        return subCategoryType;
    }
}
