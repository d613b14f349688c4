package com.cyvoria.eReader.db.book.data;

public class SubCategory {
    private String categoryId;
    private String subCategoryName;
    private String subCategoryType;

    public String getCategoryId() {
        return categoryId;
    }

    public String getSubCategoryName() {
        return subCategoryName;
    }

    public String getSubCategoryType() {
        return subCategoryType;
    }
}
