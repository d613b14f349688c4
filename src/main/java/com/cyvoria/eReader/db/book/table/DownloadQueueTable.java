/*
 * Holds the column names of the DownloadQueue table. The constructor sets _id as the
 * auto-increment column and switches six columns to numeric types: five become Integer and
 * isDownloadAll becomes tinyint(1). None of these calls passes a third argument, unlike the int or
 * String overloads used by other tables. The remaining columns, including itemId, chapterId and
 * fileName, keep whatever type the base class gives them.
 */
package com.cyvoria.eReader.db.book.table;

import android.database.sqlite.SQLiteOpenHelper;

import com.cyvoria.eReader.db.AbstractDBTable;

import java.util.List;

public class DownloadQueueTable extends AbstractDBTable {

    public static final String TABLE_NAME = "DownloadQueue";

    public static String _id = "_id";

    public static final String userId = "userId";
    public static final String bookId = "bookId";
    public static final String itemId = "itemId";       //请求的Item
    /**
     * chapterId is not retyped, while the separate chapter column below is made Integer.
     */
    public static final String chapterId = "chapterId"; //所属的Chapter
    public static final String fileName = "fileName";   //下载内容存放的文件名
    public static final String urlFileName = "urlFileName";   //下载Url包含的文件名
    public static final String notes = "notes";         //备注
    public static final String queueType = "queueType"; //类型：下载电子书PIS、封面、电子书
    public static final String queueState = "queueState"; //状况：等待下载、已下载、错误
    public static final String LastModifiedTime = "LastModifiedTime"; //下载时间
    public static final String logType = "logType";     //下载方式：核心线程、非核心线程
    public static final String chapter = "chapter";     //所属的Chapter
    public static final String pageNo = "pageNo";
    public static final String rank = "rank";
    public static final String isDownloadAll = "isDownloadAll";

    public DownloadQueueTable(SQLiteOpenHelper dbHelper) {
        super(dbHelper, TABLE_NAME, DownloadQueueTable.class);

        this.addAutoIncrement(_id);
        // queueState and queueType are Integer columns, so the states and queue kinds noted beside
        // their constants have to be written as numeric codes, not as text.
        this.modifyColumnType(queueState, "Integer");
        this.modifyColumnType(queueType, "Integer");
        this.modifyColumnType(chapter, "Integer");
        this.modifyColumnType(pageNo, "Integer");
        this.modifyColumnType(rank, "Integer");
        this.modifyColumnType(isDownloadAll, "tinyint(1)");
    }

    @Override
    public List<String> getUpgradeCMD(int oldVersion, int newVersion) {
        // Returns null whatever the old and new versions are.
        return null;
    }
}
