/*
 * Column names of a table holding a userId and a dataId per row. The constructor registers only
 * _id as auto-increment.
 */
package com.cyvoria.eReader.db.book.table;

import android.database.sqlite.SQLiteOpenHelper;

import com.cyvoria.eReader.db.AbstractDBTable;

import java.util.List;

public class MissionActivitySearchListTable extends AbstractDBTable {

    /**
     * The stored name includes the Table suffix.
     */
    public static final String TABLE_NAME = "MissionActivitySearchListTable";

    public static String _id = "_id";

    /**
     * 用户表
     */

    public static final String userId = "userId";
    public static final String dataId = "dataId";
    public MissionActivitySearchListTable(SQLiteOpenHelper dbHelper) {
        super(dbHelper, TABLE_NAME, MissionActivitySearchListTable.class);
        this.addAutoIncrement(_id);
    }

    @Override
    public List<String> getUpgradeCMD(int oldVersion, int newVersion) {
        // Returns null for every version pair.
        return null;
    }
}
