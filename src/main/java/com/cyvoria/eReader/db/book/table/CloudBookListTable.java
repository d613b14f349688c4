/*
 * Defines the CloudBookList table: an auto-increment _id, identifiers, an Integer rank, and two
 * tinyint(1) flags. It also has Real columns for the scale ratio and the x/y offsets.
 */
package com.cyvoria.eReader.db.book.table;

import android.database.sqlite.SQLiteOpenHelper;

import com.cyvoria.eReader.db.AbstractDBTable;

import java.util.List;

/**
 * 云端书籍列表
 */
public class CloudBookListTable extends AbstractDBTable {
    public static String _id = "_id";
    public static final String userId = "userId";
    public static final String bookId = "bookId";
    public static final String CBLId = "CBLId";
    public static final String rank = "rank";

    // 非正式书，试读
    public static final String bookIsTrial = "bookIsTrial";
    // 书籍放大比例
    public static final String scaleRatio = "scaleRatio";
    public static final String scaleRatioLock = "scaleRatioLock";

    //记录书籍的偏移量
    public static final String offsetX = "offsetX";
    public static final String offsetY = "offsetY";

    public static final String TABLE_NAME = "CloudBookList";

    public CloudBookListTable(SQLiteOpenHelper db) {
        super(db, TABLE_NAME, CloudBookListTable.class);

        addAutoIncrement(_id);

        // rank is Integer, so numeric ordering on it compares numbers rather than text.
        modifyColumnType(rank, "Integer");
        // Both flags, bookIsTrial and scaleRatioLock, use tinyint(1) with the third argument 0.
        modifyColumnType(bookIsTrial, "tinyint(1)", 0);
        modifyColumnType(scaleRatioLock, "tinyint(1)", 0);
        // scaleRatio, offsetX and offsetY are Real so fractional zoom and offset values can be
        // stored.
        modifyColumnType(scaleRatio, "Real");
        modifyColumnType(offsetX, "Real");
        modifyColumnType(offsetY, "Real");
    }

    @Override
    public List<String> getUpgradeCMD(int oldVersion, int newVersion) {
        // Returns null for every version pair.
        return null;
    }
}
