/*
 * Defines the CustomCategories table for user or source-defined categories, with an auto-increment
 * _id, an Integer rank and an Integer selectedTimes counter. It also holds three string constants
 * that are values for categorySourceType, not column names.
 */
package com.cyvoria.eReader.db.book.table;

import android.database.sqlite.SQLiteOpenHelper;

import com.cyvoria.eReader.db.AbstractDBTable;

import java.util.List;

/**
 * Module中自定义栏目分类数据表
 */
public class CustomCategoriesTable extends AbstractDBTable {
    public static String _id = "_id";
    public static final String customCategoryId = "customCategoryId";// 自定义栏目编号
    public static final String name = "name";// 自定义栏目名
    public static final String rank = "rank";// 自定义栏目顺序
    /**
     * categoryType and categorySourceType are not typed in the constructor.
     */
    public static final String categoryType = "categoryType";
    // 栏目来源类型，取值见 CATEGORY_SOURCE_TYPE_*
    public static final String categorySourceType = "categorySourceType";

    /**
     * These three constants are the values "0", "1" and "2" stored in categorySourceType, not
     * column names, and they are strings.
     */
    public static final String CATEGORY_SOURCE_TYPE_CUSTOMER = "0";
    public static final String CATEGORY_SOURCE_TYPE_RENT = "1";
    public static final String CATEGORY_SOURCE_TYPE_BUY = "2";

    /**
     * lastModifiedTime is not typed here, so its storage type comes from the base class.
     */
    public static final String lastModifiedTime = "lastModifiedTime";// 栏目最后一次修改日期

    public static final String packageId = "packageId";
    public static final String userId = "userId";

    /**
     * selectedTimes is declared Integer with the third argument 0 in the constructor.
     */
    public static final String selectedTimes = "selectedTimes";

    public static final String TABLE_NAME = "CustomCategories";

    public CustomCategoriesTable(SQLiteOpenHelper db) {
        super(db, TABLE_NAME, CustomCategoriesTable.class);

        addAutoIncrement(_id);
        // rank is Integer, so sorting by it orders categories numerically.
        modifyColumnType(rank, "Integer");
        modifyColumnType(selectedTimes, "Integer", 0);
    }

    @Override
    public List<String> getUpgradeCMD(int oldVersion, int newVersion) {
        // Returns null for every version pair.
        return null;
    }
}
