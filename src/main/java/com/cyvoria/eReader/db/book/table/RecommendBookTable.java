/*
 * Declares the column names of the RecommendBook table as string constants and, when constructed,
 * registers the table with AbstractDBTable. It then marks _id for auto-increment and adjusts four
 * column types. Every other column, ttsflag and pic included, gets no constructor call and keeps
 * the base class's type.
 */
package com.cyvoria.eReader.db.book.table;

import android.database.sqlite.SQLiteOpenHelper;

import com.cyvoria.eReader.db.AbstractDBTable;

import java.util.List;

public class RecommendBookTable extends AbstractDBTable {
    public static final String TABLE_NAME = "RecommendBook";

    /**
     * This field is not final, unlike the other names; the constructor uses the literal "_id"
     * instead of reading it.
     */
    public static String _id = "_id";
    public static final String recommendId = "recommendId";
    public static final String bookId = "bookId";
    public static final String name = "name";
    public static final String title = "title";
    public static final String description = "description";
    public static final String bookAuthor = "bookAuthor";
    public static final String picURL = "picURL";
    public static final String picWidth = "picWidth";
    public static final String picHeight = "picHeight";
    public static final String pic = "pic";
    public static final String priority = "priority";
    public static final String rank = "rank";
    public static final String startTime = "startTime";
    public static final String endTime = "endTime";
    public static final String bgColor = "bgColor";
    public static final String available = "available";
    public static final String userId = "userId";
    public static final String packageId = "packageId";
    public static final String clickTime = "clickTime";
    public static final String ttsflag = "ttsflag";    

    public RecommendBookTable(SQLiteOpenHelper dbHelper) {
        super(dbHelper, TABLE_NAME, RecommendBookTable.class);
        addAutoIncrement("_id");
        // available is the only column here with a third argument, 0; rank and the two picture
        // sizes use the two-argument Integer form.
        modifyColumnType("available", "tinyint(1)", 0);
        modifyColumnType("rank", "Integer");
        modifyColumnType("picWidth", "Integer");
        modifyColumnType("picHeight", "Integer");
    }

    @Override
    public List<String> getUpgradeCMD(int oldVersion, int newVersion) {
        return null;
    }
	
}
