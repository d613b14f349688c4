/*
 * Names the Subscription table's columns and registers the table with AbstractDBTable. The
 * constructor marks _id for auto-increment and makes createDate an Integer column with 0 as a
 * third argument. publishTime, type and the rest get no call and keep the base class's type.
 * article_id is in snake case while the other names are in camel case, and SQL text must match
 * each value exactly.
 */
package com.cyvoria.eReader.db.book.table;

import android.database.sqlite.SQLiteOpenHelper;

import com.cyvoria.eReader.db.AbstractDBTable;

import java.util.List;

public class SubscriptionTable extends AbstractDBTable {
    public static final String TABLE_NAME = "Subscription";

    public static String _id = "_id";
    public static final String userId = "userId";
    public static final String uniqueId = "uniqueId";
    public static final String bookId = "bookId";
    public static final String bookISBN = "bookISBN";
    public static final String bookName = "bookName";
    public static final String article_id="article_id";
    public static final String publishTime = "publishTime";
    public static final String type = "type";
    public static final String createDate = "createDate";

    public SubscriptionTable(SQLiteOpenHelper dbHelper) {
        super(dbHelper, TABLE_NAME, SubscriptionTable.class);
        addAutoIncrement("_id");
        // createDate is the one adjusted column, with 0 passed as its third argument.
        modifyColumnType("createDate", "Integer", 0);
    }

    @Override
    public List<String> getUpgradeCMD(int oldVersion, int newVersion) {
        return null;
    }
}
