/*
 * Defines the BookSearch table: an auto-increment _id, a keyword column left to the base class's
 * type, and textSize and searchCount declared Integer.
 */
package com.cyvoria.eReader.db.book.table;

import android.database.sqlite.SQLiteOpenHelper;

import com.cyvoria.eReader.db.AbstractDBTable;

import java.util.List;

public class BookSearchTable extends AbstractDBTable {
    public static String _id = "_id";
    public static final String keyword = "keyword";
    public static final String textSize = "textSize";
    public static final String searchCount = "searchCount";

    public static final String TABLE_NAME = "BookSearch";

    public BookSearchTable(SQLiteOpenHelper db) {
        super(db, TABLE_NAME, BookSearchTable.class);

        addAutoIncrement(_id);
        modifyColumnType(textSize, "Integer");
        modifyColumnType(searchCount, "Integer");
    }

    @Override
    public List<String> getUpgradeCMD(int oldVersion, int newVersion) {
        // Returns null, not a list, whatever the versions passed.
        return null;
    }
}
