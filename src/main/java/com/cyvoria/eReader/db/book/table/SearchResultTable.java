/*
 * Names the SearchResult table's columns as constants and registers the table, with auto-increment
 * on _id and an Integer type for the type column. Column names mix styles, such as book_id and
 * searchId, and SQL must use each value exactly as written.
 */
package com.cyvoria.eReader.db.book.table;

import android.database.sqlite.SQLiteOpenHelper;

import com.cyvoria.eReader.db.AbstractDBTable;

import java.util.List;

public class SearchResultTable extends AbstractDBTable {
    public static final String TABLE_NAME = "SearchResult";

    public static String _id = "_id";
    public static final String searchId = "searchId";
    public static final String book_id = "book_id";
    public static final String type = "type";
    public static final String cover_path = "cover_path";
    public static final String book_name = "book_name";
    public static final String author = "author";
    public static final String store_page = "store_page";
    public static final String format = "format";
    public static final String cp = "cp";
    public static final String userId = "userId";

    public SearchResultTable(SQLiteOpenHelper dbHelper) {
        super(dbHelper, TABLE_NAME, SearchResultTable.class);
        addAutoIncrement("_id");
        // type is the only column given a type here; cover_path, format and the rest get no call
        // and keep the base class's type.
        modifyColumnType("type", "Integer");
    }

    @Override
    public List<String> getUpgradeCMD(int oldVersion, int newVersion) {
        return null;
    }
}
