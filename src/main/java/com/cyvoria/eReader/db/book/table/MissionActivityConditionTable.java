/*
 * Column names of the MissionActivityCondition table. The constructor sets _id as auto-increment
 * and retypes only dataId, to Integer. Columns such as reading_time, cost, sign_in_times and
 * rent_status keep whatever type the base class assigns.
 */
package com.cyvoria.eReader.db.book.table;

import android.database.sqlite.SQLiteOpenHelper;

import com.cyvoria.eReader.db.AbstractDBTable;

import java.util.List;

public class MissionActivityConditionTable extends AbstractDBTable {

    public static final String TABLE_NAME = "MissionActivityCondition";

    public static String _id = "_id";

    /**
     * 用户表
     */

    public static final String userId = "userId";
    public static final String dataId = "dataId";
    public static final String name = "name";
    public static final String type = "type";
    /**
     * reading_time, cost and sign_in_times are not retyped even though type in other mission
     * tables is made Integer.
     */
    public static final String reading_time = "reading_time";
    public static final String cost = "cost";
    public static final String sign_in_times = "sign_in_times";
    public static final String book_type = "book_type";
    public static final String book_list = "book_list";
    public static final String rent_status = "rent_status";
    public MissionActivityConditionTable(SQLiteOpenHelper dbHelper) {
        super(dbHelper, TABLE_NAME, MissionActivityConditionTable.class);
        this.addAutoIncrement(_id);
        // dataId is the only retyped column, with no third argument.
        this.modifyColumnType(dataId, "Integer");
    }
    @Override
    public List<String> getUpgradeCMD(int oldVersion, int newVersion) {
        // Returns null whatever the versions are.
        return null;
    }
}
