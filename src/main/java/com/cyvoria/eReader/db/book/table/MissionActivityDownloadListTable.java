/*
 * Column names of a table listing products per user and dataId, with cover images and a click
 * marker. The constructor sets _id as auto-increment and makes isClicked an Integer column.
 */
package com.cyvoria.eReader.db.book.table;

import android.database.sqlite.SQLiteOpenHelper;

import com.cyvoria.eReader.db.AbstractDBTable;

import java.util.List;

public class MissionActivityDownloadListTable extends AbstractDBTable {

    /**
     * The table name string ends with Table, unlike names such as MissionActivity, so it must be
     * used exactly as written.
     */
    public static final String TABLE_NAME = "MissionActivityDownloadListTable";

    public static String _id = "_id";

    /**
     * 用户表
     */

    public static final String userId = "userId";

    public static final String dataId = "dataId";
    public static final String productId = "productId";
    public static final String productName = "productName";
    public static final String coverImage = "coverImage";
    public static final String big_image = "big_image";
    public static final String isClicked = "isClicked";
    public MissionActivityDownloadListTable(SQLiteOpenHelper dbHelper) {
        super(dbHelper, TABLE_NAME, MissionActivityDownloadListTable.class);
        this.addAutoIncrement(_id);
        // isClicked becomes Integer with no third argument, unlike the tinyint(1) flag columns in
        // other tables.
        this.modifyColumnType(isClicked, "Integer");

    }

    @Override
    public List<String> getUpgradeCMD(int oldVersion, int newVersion) {
        // Returns null for any version pair.
        return null;
    }
}
