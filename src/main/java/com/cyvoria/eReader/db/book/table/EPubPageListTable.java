/*
 * Column names of the EPubPageList table, which has a sort position and a file path per user and
 * book. The constructor registers _id as auto-increment and makes sort an Integer column.
 */
package com.cyvoria.eReader.db.book.table;

import android.database.sqlite.SQLiteOpenHelper;

import com.cyvoria.eReader.db.AbstractDBTable;

import java.util.List;

public class EPubPageListTable extends AbstractDBTable {

    public static final String TABLE_NAME = "EPubPageList";

    public static String _id = "_id";

    /**
     * 用户表
     */

    public static final String userId = "userId";

    /**
     * 书籍表
     */
    public static final String bookId = "bookId";
    public static final String sort = "sort";
    public static final String filePath = "filePath";

    public EPubPageListTable(SQLiteOpenHelper dbHelper) {
        super(dbHelper, TABLE_NAME, EPubPageListTable.class);

        this.addAutoIncrement(_id);
        // sort gets the String "0" as its third argument. filePath is left untyped here.
        this.modifyColumnType(sort, "Integer", "0");
    }

    @Override
    public List<String> getUpgradeCMD(int oldVersion, int newVersion) {
        // Returns null for any version pair.
        return null;
    }
}
