/*
 * Column names of the MissionActivity table. The constructor marks _id as auto-increment and makes
 * dataId, read, end and priority Integer columns. The rest, including type and image_type, keep
 * the base class type.
 */
package com.cyvoria.eReader.db.book.table;

import android.database.sqlite.SQLiteOpenHelper;

import com.cyvoria.eReader.db.AbstractDBTable;

import java.util.List;

public class MissionActivityTable extends AbstractDBTable {

    public static final String TABLE_NAME = "MissionActivity";

    public static String _id = "_id";

    /**
     * 用户表
     */

    public static final String userId = "userId";
    public static final String dataId = "dataId";
    /**
     * type and image_type are not retyped here, while MissionActivityContent makes both of them
     * Integer.
     */
    public static final String type = "type";
    public static final String image_type = "image_type";
    public static final String name = "name";
    public static final String image_pointer = "image_pointer";
    public static final String awards = "awards";
    public static final String start_time = "start_time";
    public static final String end_time = "end_time";
    public static final String title = "title";
    public static final String priority = "priority";
    /**
     * read and end are stored as Integer, so any marker kept in them is numeric.
     */
    public static final String read = "read";
    public static final String end = "end";
    public MissionActivityTable(SQLiteOpenHelper dbHelper) {
        super(dbHelper, TABLE_NAME, MissionActivityTable.class);

        this.addAutoIncrement(_id);
        this.modifyColumnType(dataId, "Integer");
        this.modifyColumnType(read, "Integer");
        this.modifyColumnType(end, "Integer");
        // priority is an Integer column, so it sorts numerically.
        this.modifyColumnType(priority, "Integer");
    }

    @Override
    public List<String> getUpgradeCMD(int oldVersion, int newVersion) {
        // Returns null whatever the versions are.
        return null;
    }
}
