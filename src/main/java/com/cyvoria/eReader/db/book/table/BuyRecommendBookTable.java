/*
 * Defines the BuyRecommendBook table: one string constant per column name, an auto-increment _id,
 * and Integer types for platform, device and active. Every other column, including the time
 * columns, is left to the base class.
 */
package com.cyvoria.eReader.db.book.table;

import android.database.sqlite.SQLiteOpenHelper;

import com.cyvoria.eReader.db.AbstractDBTable;

import java.util.List;

/**
 * 记录书城推荐的图书信息
 */
public class BuyRecommendBookTable extends AbstractDBTable {
    public static String _id = "_id";
    public static final String userId = "userId";
    public static final String book_id = "book_id";
    public static final String book_name = "book_name";
    public static final String book_author = "book_author";
    /**
     * start_time and end_time are not typed in the constructor, unlike platform, device and
     * active.
     */
    public static final String start_time = "start_time";
    public static final String end_time = "end_time";
    public static final String platform = "platform";
    public static final String device = "device";
    public static final String active = "active";
    public static final String book_cover_larage = "book_cover_larage";
    public static final String pc_link = "pc_link";
    public static final String data_id = "data_id";

    public static final String TABLE_NAME = "BuyRecommendBook";

    public BuyRecommendBookTable(SQLiteOpenHelper db) {
        super(db, TABLE_NAME, BuyRecommendBookTable.class);

        addAutoIncrement(_id);
        // active is declared Integer rather than the tinyint(1) used for flags in other tables
        // here.
        modifyColumnType(platform, "Integer");
        modifyColumnType(device, "Integer");
        modifyColumnType(active, "Integer");
    }

    @Override
    public List<String> getUpgradeCMD(int oldVersion, int newVersion) {
        // Returns null for every version pair.
        return null;
    }
}
