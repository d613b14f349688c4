/*
 * Column names of the HomeBanner table. The constructor registers only _id as auto-increment and
 * retypes no column, so packageId, dataId, pic and url all keep the base class type.
 */
package com.cyvoria.eReader.db.book.table;

import android.database.sqlite.SQLiteOpenHelper;

import com.cyvoria.eReader.db.AbstractDBTable;

import java.util.List;

public class HomeBannerTable extends AbstractDBTable {

    public static final String TABLE_NAME = "HomeBanner";

    public static String _id = "_id";

    /**
     * 用户表
     */

    public static final String userId = "userId";

    public static final String packageId = "packageId";
    public static final String title = "title";
    public static final String device = "device";
    public static final String dataId = "dataId";
    public static final String pic = "pic";
    public static final String url = "url";

    public HomeBannerTable(SQLiteOpenHelper dbHelper) {
        super(dbHelper, TABLE_NAME, HomeBannerTable.class);

        // No modifyColumnType call follows, unlike most of the sibling tables.
        this.addAutoIncrement(_id);
    }

    @Override
    public List<String> getUpgradeCMD(int oldVersion, int newVersion) {
        // Returns null whatever versions are passed.
        return null;
    }
}
