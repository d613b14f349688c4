/*
 * Column names of the FeedSync table. The constructor marks _id as auto-increment and changes only
 * orderType, to Integer. syncTime and packageId keep the base class type.
 */
package com.cyvoria.eReader.db.book.table;

import android.database.sqlite.SQLiteOpenHelper;

import com.cyvoria.eReader.db.AbstractDBTable;

import java.util.List;

public class FeedSyncTable extends AbstractDBTable {

    public static final String TABLE_NAME = "FeedSync";
    public static String _id = "_id";

    public static final String userId = "userId";
    public static final String packageId = "packageId";
    public static final String orderType = "orderType";
    public static final String syncTime = "syncTime";

    public FeedSyncTable(SQLiteOpenHelper dbHelper) {
        super(dbHelper, TABLE_NAME, FeedSyncTable.class);

        this.addAutoIncrement(_id);;

        // The call has no third argument, unlike the tinyint(1) and "0" cases in other tables.
        this.modifyColumnType(orderType, "Integer");
    }

    @Override
    public List<String> getUpgradeCMD(int oldVersion, int newVersion) {
        // Returns null for every version pair.
        return null;
    }
}
