/*
 * Column names of the MissionActivityContent table. The constructor registers _id as
 * auto-increment and makes five columns Integer: dataId, type, image_type, book_list_flag and
 * button_action. The text columns and start_time and end_time are left to the base class type.
 */
package com.cyvoria.eReader.db.book.table;

import android.database.sqlite.SQLiteOpenHelper;

import com.cyvoria.eReader.db.AbstractDBTable;

import java.util.List;

public class MissionActivityContentTable extends AbstractDBTable {

    public static final String TABLE_NAME = "MissionActivityContent";

    public static String _id = "_id";

    /**
     * 用户表
     */

    public static final String userId = "userId";

    public static final String dataId = "dataId";
    public static final String name = "name";
    public static final String type = "type";
    public static final String type_name = "type_name";
    public static final String button_label = "button_label";
    public static final String title = "title";
    public static final String description = "description";
    public static final String image_pointer = "image_pointer";
    public static final String image_type = "image_type";
    public static final String reply_status = "reply_status";
    /**
     * book_list_flag is made Integer below, while book_list itself keeps the base class type.
     */
    public static final String book_list_flag = "book_list_flag";
    public static final String book_list = "book_list";
    /**
     * button_action is an Integer column, so actions are stored as numeric codes.
     */
    public static final String button_action = "button_action";
    public static final String conditions = "";
    public static final String activity_url = "activity_url";
    /**
     * start_time and end_time are not retyped here.
     */
    public static final String start_time = "start_time";
    public static final String end_time = "end_time";

    public MissionActivityContentTable(SQLiteOpenHelper dbHelper) {
        super(dbHelper, TABLE_NAME, MissionActivityContentTable.class);
        this.addAutoIncrement(_id);
        // None of the five calls passes a third argument.
        this.modifyColumnType(dataId, "Integer");
        this.modifyColumnType(type, "Integer");
        this.modifyColumnType(image_type, "Integer");
        this.modifyColumnType(book_list_flag, "Integer");
        this.modifyColumnType(button_action, "Integer");
    }

    @Override
    public List<String> getUpgradeCMD(int oldVersion, int newVersion) {
        // Returns null for every version pair.
        return null;
    }
}
