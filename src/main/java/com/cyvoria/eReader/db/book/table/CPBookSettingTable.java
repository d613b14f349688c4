/*
 * Defines the deprecated CPBookSetting table: an auto-increment _id, userId, backgroundColor, and
 * an isVertical flag declared tinyint(1).
 */
package com.cyvoria.eReader.db.book.table;

import android.database.sqlite.SQLiteOpenHelper;

import com.cyvoria.eReader.db.AbstractDBTable;

import java.util.List;

/**
 * 作品书籍阅读设置
 */
@Deprecated
public class CPBookSettingTable extends AbstractDBTable {
    public static String _id = "_id";
    public static final String userId = "userId";
    public static final String backgroundColor = "backgroundColor";
    public static final String isVertical = "isVertical";

    public static final String TABLE_NAME = "CPBookSetting";

    public CPBookSettingTable(SQLiteOpenHelper db) {
        super(db, TABLE_NAME, CPBookSettingTable.class);

        addAutoIncrement(_id);

        // The third argument is 1 here, while BookSettingTable passes 0 for its isVertical.
        modifyColumnType(isVertical, "tinyint(1)", 1);
    }

    @Override
    public List<String> getUpgradeCMD(int oldVersion, int newVersion) {
        // Returns null for every version pair.
        return null;
    }
}
