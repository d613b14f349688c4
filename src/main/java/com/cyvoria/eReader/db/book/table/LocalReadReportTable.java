/*
 * Column names of the LocalReadReport table, holding a total read time per user and book. The
 * constructor sets _id as auto-increment and makes totalReadTime a Real column.
 */
package com.cyvoria.eReader.db.book.table;

import android.database.sqlite.SQLiteOpenHelper;

import com.cyvoria.eReader.db.AbstractDBTable;

import java.util.List;

public class LocalReadReportTable extends AbstractDBTable {

    public static final String TABLE_NAME = "LocalReadReport";

    public static String _id = "_id";

    /**
     * 用户表
     */

    public static final String userId = "userId";

    /**
     * 书籍表
     */
    public static final String bookId = "bookId";
    public static final String totalReadTime = "totalReadTime";

    public LocalReadReportTable(SQLiteOpenHelper dbHelper) {
        super(dbHelper, TABLE_NAME, LocalReadReportTable.class);

        this.addAutoIncrement(_id);
        // Real lets totalReadTime hold fractional values, unlike the Integer columns used in the
        // other tables.
        this.modifyColumnType(totalReadTime, "Real");
    }

    @Override
    public List<String> getUpgradeCMD(int oldVersion, int newVersion) {
        // Returns null for any version pair.
        return null;
    }
}
