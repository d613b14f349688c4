/*
 * Defines the BookPaint SQLite table for the AbstractDBTable base, with one string constant per
 * column whose value is the column name. The constructor adds an auto-increment _id and explicit
 * types for the chapter and page numbers, percentInChapter, isModified and syncStatus. Drawing
 * data columns (stroke, strokeWidth, pathData, seqId) get no explicit type.
 */
package com.cyvoria.eReader.db.book.table;

import android.database.sqlite.SQLiteOpenHelper;

import com.cyvoria.eReader.db.AbstractDBTable;

import java.util.List;

public class BookPaintTable extends AbstractDBTable {
    public static String _id = "_id";
    public static final String userId = "userId";
    public static final String bookId = "bookId";
    public static final String BDId = "BDId";
    public static final String fileName = "fileName";
    public static final String chapter = "chapter";
    public static final String pageNo = "pageNo";
    public static final String percentInChapter = "percentInChapter";
    /**
     * stroke, strokeWidth, pathData and seqId are not passed to modifyColumnType, so their type
     * comes from the base class.
     */
    public static final String stroke = "stroke";
    public static final String strokeWidth = "strokeWidth";
    public static final String note = "note";
    public static final String pageInChapter = "pageInChapter";
    public static final String pathData = "pathData";
    public static final String seqId = "seqId";

    public static final String lastModifiedTime = "lastModifiedTime";
    public static final String isModified = "isModified";

    //sync
    public static final String syncId = "syncId";
    public static final String syncStatus = "syncStatus";
    public static final String syncBookName = "syncBookName";
    public static final String syncChapterName = "syncChapterName";

    public static final String TABLE_NAME = "BookPaint";

    public BookPaintTable(SQLiteOpenHelper db) {
        super(db, TABLE_NAME, BookPaintTable.class);

        addAutoIncrement(_id);
        modifyColumnType(chapter, "Integer");
        modifyColumnType(pageNo, "Integer");
        modifyColumnType(pageInChapter, "Integer");
        // percentInChapter is the only Real column in this table.
        modifyColumnType(percentInChapter, "Real");
        modifyColumnType(isModified, "tinyint(1)");
        modifyColumnType(syncStatus, "Integer");
    }

    @Override
    public List<String> getUpgradeCMD(int oldVersion, int newVersion) {
        // Returns null for every version pair; this table supplies no upgrade commands.
        return null;
    }
}
