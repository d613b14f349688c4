package com.cyvoria.eReader.db.book.data;

/**
 * 分类目录
 * 
 * */
public class Categories
{

    private String categoryId;

    // The second character of the id selects the category type
    public Categories(String categoryId)
    {
        this.categoryId = categoryId;
        if (categoryId.charAt(1) == '2')
        {
            categoryType = 2;
        }
        else
        {
            categoryType = 1;
        }
    }

    public String getCategoryId()
    {
        return categoryId;
    }

    public String categoryName;

    public int categoryType;

}
