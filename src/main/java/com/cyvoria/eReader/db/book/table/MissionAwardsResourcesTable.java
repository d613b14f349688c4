/*
 * Column names of the MissionAwardsResources table. The constructor registers _id as
 * auto-increment and retypes only dataId, to Integer. points, type, limitation and serial_no keep
 * the base class type here.
 */
package com.cyvoria.eReader.db.book.table;

import android.database.sqlite.SQLiteOpenHelper;

import com.cyvoria.eReader.db.AbstractDBTable;

import java.util.List;

public class MissionAwardsResourcesTable extends AbstractDBTable {

    public static final String TABLE_NAME = "MissionAwardsResources";

    public static String _id = "_id";

    /**
     * 用户表
     */

    public static final String userId = "userId";
    public static final String dataId = "dataId";
    public static final String type_name = "type_name";
    public static final String points = "points";
    public static final String type = "type";
    public static final String data_reply = "data_reply";
    /**
     * limitation is not retyped here, while MissionActivityAwards makes its limitation column
     * Integer.
     */
    public static final String limitation = "limitation";
    public static final String reply_status = "reply_status";
    public static final String serial_no = "serial_no";
    public MissionAwardsResourcesTable(SQLiteOpenHelper dbHelper) {
        super(dbHelper, TABLE_NAME, MissionAwardsResourcesTable.class);
        this.addAutoIncrement(_id);
        // No third argument is passed.
        this.modifyColumnType(dataId, "Integer");
    }

    @Override
    public List<String> getUpgradeCMD(int oldVersion, int newVersion) {
        // Returns null for every version pair.
        return null;
    }
}
