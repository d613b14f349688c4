/*
 * Defines the Categories table: an auto-increment _id, categoryId, categoryName and priority left
 * untyped, and categoryType declared Integer.
 */
package com.cyvoria.eReader.db.book.table;

import android.database.sqlite.SQLiteOpenHelper;

import com.cyvoria.eReader.db.AbstractDBTable;

import java.util.List;

public class CategoriesTable extends AbstractDBTable {
    public static String _id = "_id";
    public static final String categoryId = "categoryId";
    public static final String categoryName = "categoryName";
    public static final String categoryType = "categoryType";
    public static final String priority = "priority";

    public static final String TABLE_NAME = "Categories";

    public CategoriesTable(SQLiteOpenHelper db) {
        super(db, TABLE_NAME, CategoriesTable.class);

        addAutoIncrement(_id);
        // priority is not typed here, unlike the priority column in CommonModuleTable.
        modifyColumnType(categoryType, "Integer");
    }

    @Override
    public List<String> getUpgradeCMD(int oldVersion, int newVersion) {
        // Returns null for every version pair.
        return null;
    }
}
