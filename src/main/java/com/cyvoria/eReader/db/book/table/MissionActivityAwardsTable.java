/*
 * Column names of the MissionActivityAwards table. The constructor marks _id as auto-increment and
 * makes dataId, type and limitation Integer columns. type_name and points keep the base class
 * type.
 */
package com.cyvoria.eReader.db.book.table;

import android.database.sqlite.SQLiteOpenHelper;

import com.cyvoria.eReader.db.AbstractDBTable;

import java.util.List;

public class MissionActivityAwardsTable extends AbstractDBTable {

    public static final String TABLE_NAME = "MissionActivityAwards";

    public static String _id = "_id";

    /**
     * 用户表
     */

    public static final String userId = "userId";
    public static final String dataId = "dataId";
    public static final String type = "type";
    public static final String type_name = "type_name";
    public static final String limitation = "limitation";
    /**
     * points is not retyped, while limitation next to it is.
     */
    public static final String points = "points";

    public MissionActivityAwardsTable(SQLiteOpenHelper dbHelper) {
        super(dbHelper, TABLE_NAME, MissionActivityAwardsTable.class);
        this.addAutoIncrement(_id);
        // None of the three calls passes a third argument.
        this.modifyColumnType(dataId, "Integer");
        this.modifyColumnType(type, "Integer");
        this.modifyColumnType(limitation, "Integer");
    }
    @Override
    public List<String> getUpgradeCMD(int oldVersion, int newVersion) {
        // Returns null for every version pair.
        return null;
    }
}
