/*
 * Defines the BookMemo SQLite table for the AbstractDBTable base: each string constant's value is
 * its own column name. The constructor registers an auto-increment _id and gives explicit types to
 * the page, position, geometry, flag and sync-status columns. Columns not named in those calls,
 * such as contents, note, fileName and maskColor, are left to the base class. No upgrade commands
 * are supplied.
 */
package com.cyvoria.eReader.db.book.table;

import android.database.sqlite.SQLiteOpenHelper;

import com.cyvoria.eReader.db.AbstractDBTable;

import java.util.List;

public class BookMemoTable extends AbstractDBTable {
    public static String _id = "_id";
    public static final String userId = "userId";
    public static final String bookId = "bookId";
    public static final String BDId = "BDId";
    public static final String contents = "contents";
    public static final String fileName = "fileName";
    public static final String chapter = "chapter";
    public static final String pageNo = "pageNo";
    public static final String percentInChapter = "percentInChapter";
    public static final String percent = "percent";
    /**
     * pos, the four edge columns left/top/right/bottom and scale are all declared Real below, so
     * they can hold fractional values rather than whole numbers.
     */
    public static final String pos = "pos";
    public static final String left = "left";
    public static final String top = "top";
    public static final String right = "right";
    public static final String bottom = "bottom";
    public static final String scale = "scale";
    public static final String note = "note";
    public static final String pageInChapter = "pageInChapter";
    public static final String maskColor = "maskColor";

    public static final String lastModifiedTime = "lastModifiedTime";
    public static final String isModified = "isModified";

    //sync
    public static final String syncId = "syncId";
    /**
     * Of the four sync columns only syncStatus gets an explicit type (Integer); syncId,
     * syncBookName and syncChapterName are left to the base class.
     */
    public static final String syncStatus = "syncStatus";
    public static final String syncBookName = "syncBookName";
    public static final String syncChapterName = "syncChapterName";

    public static final String TABLE_NAME = "BookMemo";

    public BookMemoTable(SQLiteOpenHelper db) {
        // The table name and this class are passed to the base first; Java runs this super call
        // before the type calls that follow.
        super(db, TABLE_NAME, BookMemoTable.class);

        addAutoIncrement(_id);
        modifyColumnType(chapter, "Integer");
        modifyColumnType(pageNo, "Integer");
        modifyColumnType(percentInChapter, "Real");
        modifyColumnType(percent, "Real");
        modifyColumnType(pos, "Real");
        modifyColumnType(left, "Real");
        modifyColumnType(top, "Real");
        modifyColumnType(right, "Real");
        modifyColumnType(bottom, "Real");
        modifyColumnType(scale, "Real");
        modifyColumnType(pageInChapter, "Integer");
        // isModified is the only column here declared tinyint(1); every other typed column is
        // Integer or Real.
        modifyColumnType(isModified, "tinyint(1)");
        modifyColumnType(syncStatus, "Integer");
    }

    @Override
    public List<String> getUpgradeCMD(int oldVersion, int newVersion) {
        // Returns null, not an empty list, for every oldVersion/newVersion pair, so this table
        // contributes no upgrade commands.
        return null;
    }
}
