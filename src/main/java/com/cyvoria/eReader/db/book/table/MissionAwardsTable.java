/*
 * Column names of the MissionAwards table. The constructor sets _id as auto-increment and makes
 * dataId, action_type, image_type and read Integer columns. Only read gets a third argument. Text
 * columns such as slogan, expiration and resources keep the base class type.
 */
package com.cyvoria.eReader.db.book.table;

import android.database.sqlite.SQLiteOpenHelper;

import com.cyvoria.eReader.db.AbstractDBTable;

import java.util.List;

public class MissionAwardsTable extends AbstractDBTable {

    public static final String TABLE_NAME = "MissionAwards";

    public static String _id = "_id";

    /**
     * 用户表
     */

    public static final String userId = "userId";
    public static final String dataId = "dataId";
    public static final String name = "name";
    public static final String title = "title";
    public static final String description = "description";
    public static final String action_type = "action_type";
    public static final String action_pointer = "action_pointer";
    public static final String image_pointer = "image_pointer";
    public static final String image_type = "image_type";
    public static final String info_name = "info_name";
    public static final String figure_label = "figure_label";
    public static final String slogan = "slogan";
    public static final String button_label = "button_label";
    /**
     * expiration is not retyped, so its storage type comes from the base class.
     */
    public static final String expiration = "expiration";
    public static final String notice = "notice";
    public static final String resources = "resources";
    public static final String read = "read";
    public MissionAwardsTable(SQLiteOpenHelper dbHelper) {
        super(dbHelper, TABLE_NAME, MissionAwardsTable.class);
        this.addAutoIncrement(_id);
        // dataId, action_type and image_type are retyped without a third argument.
        this.modifyColumnType(dataId, "Integer");
        this.modifyColumnType(action_type, "Integer");
        this.modifyColumnType(image_type, "Integer");
        // read gets the String "0" as its third argument, which selects the String overload, as
        // with sort in EPubChapterList.
        this.modifyColumnType(read, "Integer", "0");
    }

    @Override
    public List<String> getUpgradeCMD(int oldVersion, int newVersion) {
        // Returns null for any version pair.
        return null;
    }
}
