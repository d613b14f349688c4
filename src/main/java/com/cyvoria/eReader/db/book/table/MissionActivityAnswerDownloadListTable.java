/*
 * Column names of a table that stores only a userId and a dataId per row. The constructor
 * registers _id as auto-increment and retypes nothing.
 */
package com.cyvoria.eReader.db.book.table;

import android.database.sqlite.SQLiteOpenHelper;

import com.cyvoria.eReader.db.AbstractDBTable;

import java.util.List;

public class MissionActivityAnswerDownloadListTable extends AbstractDBTable {

    /**
     * The stored table name keeps the Table suffix, so anything that refers to this table by name
     * must use this exact string.
     */
    public static final String TABLE_NAME = "MissionActivityAnswerDownloadListTable";

    public static String _id = "_id";

    /**
     * 用户表
     */

    public static final String userId = "userId";

    public static final String dataId = "dataId";
    public MissionActivityAnswerDownloadListTable(SQLiteOpenHelper dbHelper) {
        super(dbHelper, TABLE_NAME, MissionActivityAnswerDownloadListTable.class);
        this.addAutoIncrement(_id);
    }

    @Override
    public List<String> getUpgradeCMD(int oldVersion, int newVersion) {
        // Returns null for any version pair.
        return null;
    }
}
