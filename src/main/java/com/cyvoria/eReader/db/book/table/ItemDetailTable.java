/*
 * Column names of the ItemDetail table, which tracks file names, position and download state per
 * book item. The constructor sets _id as auto-increment, makes isDownloaded a tinyint(1) column
 * and makes four more columns Integer. fileName, urlFileName and chapterId are not retyped.
 */
package com.cyvoria.eReader.db.book.table;

import android.database.sqlite.SQLiteOpenHelper;

import com.cyvoria.eReader.db.AbstractDBTable;

import java.util.List;

public class ItemDetailTable extends AbstractDBTable {

    public static final String TABLE_NAME = "ItemDetail";
    public static String _id = "_id";

    public static final String bookId = "bookId";
    public static final String itemId = "itemId";
    public static final String fileName = "fileName";
    public static final String urlFileName = "urlFileName";
    public static final String chapterId = "chapterId"; //所属的Chapter
    public static final String isDownloaded = "isDownloaded";
    public static final String pageNo = "pageNo";
    public static final String rank = "rank";
    public static final String chapter = "chapter";
    public static final String downloadProgress = "downloadProgress";

    public ItemDetailTable(SQLiteOpenHelper dbHelper) {
        super(dbHelper, TABLE_NAME, ItemDetailTable.class);

        this.addAutoIncrement(_id);
        // The int 0 third argument selects the int overload of modifyColumnType.
        this.modifyColumnType(isDownloaded, "tinyint(1)", 0);
        this.modifyColumnType(pageNo, "Integer");
        this.modifyColumnType(chapter, "Integer");
        this.modifyColumnType(rank, "Integer");
        // downloadProgress is stored as Integer, so progress values are saved as whole numbers.
        this.modifyColumnType(downloadProgress, "Integer");
    }

    @Override
    public List<String> getUpgradeCMD(int oldVersion, int newVersion) {
        // Returns null for every version pair.
        return null;
    }
}
