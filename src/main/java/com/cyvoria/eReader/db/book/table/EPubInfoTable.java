/*
 * Lists the column names of the EPubInfo table. The constructor gives the base class the helper,
 * the table name and this class. It then registers _id as auto-increment and makes isFX an Integer
 * column. isFX is the only column that is retyped.
 */
package com.cyvoria.eReader.db.book.table;

import android.database.sqlite.SQLiteOpenHelper;

import com.cyvoria.eReader.db.AbstractDBTable;

import java.util.List;

public class EPubInfoTable extends AbstractDBTable {
    public static final String TABLE_NAME = "EPubInfo";
    public static String _id = "_id";
    public static final String userId = "userId";

    public static final String bookId = "bookId";
    public static final String version = "version";
    public static final String direction = "direction";
    public static final String creator = "creator";
    public static final String title = "title";
    public static final String cover = "cover";
    public static final String language = "language";
    public static final String date = "date";

    public static final String pathContents = "pathContents";
    public static final String orientation = "orientation";
    public static final String isFX = "isFX";

    public EPubInfoTable(SQLiteOpenHelper dbHelper) {
        super(dbHelper, TABLE_NAME, EPubInfoTable.class);

        this.addAutoIncrement(_id);;

        // The third argument is the String "0", not an int. Columns such as version, date and
        // orientation are not retyped and keep the base class type.
        this.modifyColumnType(isFX, "Integer", "0");

    }

    @Override
    public List<String> getUpgradeCMD(int oldVersion, int newVersion) {
        // Returns null for every oldVersion and newVersion pair.
        return null;
    }
}
