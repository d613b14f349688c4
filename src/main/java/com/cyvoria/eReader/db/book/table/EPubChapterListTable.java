/*
 * Names the columns of the EPubChapterList table and sets up its schema through the base class.
 * _id is the auto-increment column. sort and catalogOrder become Integer columns, each with its
 * own third argument. Every other column keeps the base class type.
 */
package com.cyvoria.eReader.db.book.table;

import android.database.sqlite.SQLiteOpenHelper;

import com.cyvoria.eReader.db.AbstractDBTable;

import java.util.List;

public class EPubChapterListTable extends AbstractDBTable {

    public static final String TABLE_NAME = "EPubChapterList";

    public static String _id = "_id";

    /**
     * 用户表
     */

    public static final String userId = "userId";

    /**
     * 书籍表
     */
    public static final String bookId = "bookId";
    /**
     * id is a column of its own, separate from the auto-increment _id, and queries must not mix
     * the two up.
     */
    public static final String id = "id";
    public static final String sort = "sort";
    public static final String chapterTitle = "chapterTitle";
    public static final String filePath = "filePath";
    public static final String filePathTag = "filePathTag";
    public static final String catalogOrder = "catalogOrder";
    public static final String showInCatalog = "showInCatalog";

    public EPubChapterListTable(SQLiteOpenHelper dbHelper) {
        super(dbHelper, TABLE_NAME, EPubChapterListTable.class);

        this.addAutoIncrement(_id);
        // "0" is passed as a String, which selects the String overload of modifyColumnType rather
        // than the int one used by tinyint(1) columns elsewhere.
        this.modifyColumnType(sort, "Integer", "0");
        // catalogOrder gets "-1" as its third argument, where sort gets "0".
        this.modifyColumnType(catalogOrder, "Integer", "-1");
    }

    @Override
    public List<String> getUpgradeCMD(int oldVersion, int newVersion) {
        // Returns null for any version pair.
        return null;
    }
}
