/*
 * Defines the ChapterDetail table for the AbstractDBTable base, with an auto-increment _id and
 * Integer types for the two ordering columns. Both chapter and realOrder are stored, so a row can
 * carry a chapter number and a separate order value.
 */
package com.cyvoria.eReader.db.book.table;

import android.database.sqlite.SQLiteOpenHelper;

import com.cyvoria.eReader.db.AbstractDBTable;

import java.util.List;

public class ChapterDetailTable extends AbstractDBTable {
    public static String _id = "_id";
    public static final String bookId = "bookId";
    public static final String chapterId = "chapterId";
    public static final String name = "name";
    public static final String chapter = "chapter";
    /**
     * realOrder and chapter are the only Integer columns here.
     */
    public static final String realOrder = "realOrder";
    public static final String fileName = "fileName";
    /**
     * showInCatalog and pdfImg get no explicit type.
     */
    public static final String showInCatalog = "showInCatalog";

    public static final String pdfImg = "pdfImg";

    public static final String TABLE_NAME = "ChapterDetail";

    public ChapterDetailTable(SQLiteOpenHelper db) {
        super(db, TABLE_NAME, ChapterDetailTable.class);

        addAutoIncrement(_id);
        modifyColumnType(chapter, "Integer");
        modifyColumnType(realOrder, "Integer");
    }

    @Override
    public List<String> getUpgradeCMD(int oldVersion, int newVersion) {
        // Returns null for every version pair.
        return null;
    }
}
