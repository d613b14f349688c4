/*
 * Column names of the MissionExchangeRecord table, holding per-user records with a creation field,
 * an item name, a point value and a record type. The constructor registers _id as auto-increment
 * and makes dataId an Integer column.
 */
package com.cyvoria.eReader.db.book.table;

import android.database.sqlite.SQLiteOpenHelper;

import com.cyvoria.eReader.db.AbstractDBTable;

import java.util.List;

public class MissionExchangeRecordTable extends AbstractDBTable {

    public static final String TABLE_NAME = "MissionExchangeRecord";

    public static String _id = "_id";

    /**
     * 用户表
     */

    public static final String userId = "userId";
    public static final String dataId = "dataId";
    public static final String created = "created";
    public static final String item_name = "item_name";
    /**
     * point and recordType are not retyped and keep the base class type.
     */
    public static final String point = "point";
    public static final String recordType = "recordType";
    public MissionExchangeRecordTable(SQLiteOpenHelper dbHelper) {
        super(dbHelper, TABLE_NAME, MissionExchangeRecordTable.class);
        this.addAutoIncrement(_id);
        // Only dataId is retyped, with no third argument.
        this.modifyColumnType(dataId, "Integer");
    }

    @Override
    public List<String> getUpgradeCMD(int oldVersion, int newVersion) {
        // Returns null for every version pair.
        return null;
    }
}
