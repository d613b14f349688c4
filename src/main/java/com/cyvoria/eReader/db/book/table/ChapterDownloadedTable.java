/*
 * Defines the ChapterDownloaded table. Each row carries user, book and chapter identifiers, a
 * tinyint(1) isDownloaded flag, and lastReadTime and recommendId columns. Only isDownloaded and
 * chapter get explicit types, besides the auto-increment _id.
 */
package com.cyvoria.eReader.db.book.table;

import android.database.sqlite.SQLiteOpenHelper;

import com.cyvoria.eReader.db.AbstractDBTable;

import java.util.List;

public class ChapterDownloadedTable extends AbstractDBTable {
    public static String _id = "_id";
    public static final String userId = "userId";
    public static final String bookId = "bookId";
    public static final String BDId = "BDId";
    public static final String chapterId = "chapterId";
    //书籍当前章节号
    public static final String chapter = "chapter";
    public static final String isDownloaded = "isDownloaded";
    /**
     * lastReadTime is not typed in the constructor, so its storage type comes from the base class.
     */
    public static final String lastReadTime = "lastReadTime";
    //当文章来自卡片时，设置mRecommendID
    public static final String recommendId = "recommendId";

    public static final String TABLE_NAME = "ChapterDownloaded";

    public ChapterDownloadedTable(SQLiteOpenHelper db) {
        super(db, TABLE_NAME, ChapterDownloadedTable.class);

        addAutoIncrement(_id);

        // The third argument 0 is passed with the tinyint(1) type, as for the other isDownloaded
        // columns here.
        modifyColumnType(isDownloaded, "tinyint(1)", 0);
        modifyColumnType(chapter, "Integer");
    }

    @Override
    public List<String> getUpgradeCMD(int oldVersion, int newVersion) {
        // Returns null for every version pair.
        return null;
    }
}
