/*
 * Defines the CommonModule table: an auto-increment _id, identifiers and a name left untyped, and
 * three Integer columns for priority and the two module options.
 */
package com.cyvoria.eReader.db.book.table;

import android.database.sqlite.SQLiteOpenHelper;

import com.cyvoria.eReader.db.AbstractDBTable;

import java.util.List;

public class CommonModuleTable extends AbstractDBTable {
    public static String _id = "_id";
    public static final String userId = "userId";
    public static final String cat_id = "cat_id";
    public static final String name = "name";
    public static final String priority = "priority";
    /**
     * hasSecondLayer and isBookOnly are declared Integer below, not tinyint(1) as flag columns in
     * the other tables are.
     */
    public static final String hasSecondLayer = "hasSecondLayer";
    public static final String isBookOnly = "isBookOnly";
    public static final String packageId = "packageId";

    public static final String TABLE_NAME = "CommonModule";

    public CommonModuleTable(SQLiteOpenHelper db) {
        super(db, TABLE_NAME, CommonModuleTable.class);

        addAutoIncrement(_id);
        // priority is Integer here.
        modifyColumnType(priority, "Integer");
        modifyColumnType(hasSecondLayer, "Integer");
        modifyColumnType(isBookOnly, "Integer");
    }

    @Override
    public List<String> getUpgradeCMD(int oldVersion, int newVersion) {
        // Returns null for every version pair.
        return null;
    }
}
