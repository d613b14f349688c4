/*
 * Defines the column-name constants of the DownloadHistory table and registers its schema
 * adjustments with the base table class. The constructor gives the base constructor the open
 * helper, the table name and this class. It then marks _id as auto-increment and changes the type
 * of is18X. The other columns get no type change here.
 */
package com.cyvoria.eReader.db.book.table;

import android.database.sqlite.SQLiteOpenHelper;

import com.cyvoria.eReader.db.AbstractDBTable;

import java.util.List;

public class DownloadHistoryTable extends AbstractDBTable {

    public static final String TABLE_NAME = "DownloadHistory";
    public static String _id = "_id";

    public static final String userId = "userId";
    public static final String bookId = "bookId";
    public static final String bookName = "bookName";
    public static final String bookAuthor = "bookAuthor";
    public static final String bookCp = "bookCp";
    public static final String is18X = "is18X";
    public static final String ISBN = "ISBN";
    public static final String desc = "desc";
    public static final String fixCategory = "fixCategory";
    public static final String fixCategoryName = "fixCategoryName";
    public static final String bookCategory = "bookCategory";
    public static final String bookCategoryName = "bookCategoryName";
    public static final String bookCoverHuge = "bookCoverHuge";
    public static final String bookCoverLarage = "bookCoverLarage";
    public static final String downloadtime = "downloadtime";
    public static final String format = "format";

    public DownloadHistoryTable(SQLiteOpenHelper dbHelper) {
        super(dbHelper, TABLE_NAME, DownloadHistoryTable.class);

        this.addAutoIncrement(_id);
        // is18X becomes tinyint(1). The third argument is the int 0, so this call uses the int
        // overload of modifyColumnType, not the String one.
        this.modifyColumnType(is18X, "tinyint(1)", 0);
    }

    @Override
    public List<String> getUpgradeCMD(int oldVersion, int newVersion) {
        // Returns null for every oldVersion and newVersion pair, so this table supplies no upgrade
        // commands.
        return null;
    }
}
