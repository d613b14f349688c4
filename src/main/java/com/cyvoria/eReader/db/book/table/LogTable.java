/*
 * Column names of the Log table, a wide table whose entries carry identifiers, timing fields,
 * article details, search keywords and several flag columns. The constructor gives the base class
 * the helper, the table name and this class. It then sets _id as auto-increment and retypes only
 * three of the flag-like columns, all to tinyint(1) with an int 0. Every other column keeps the
 * type the base class assigns.
 */
package com.cyvoria.eReader.db.book.table;

import android.database.sqlite.SQLiteOpenHelper;

import com.cyvoria.eReader.db.AbstractDBTable;

import java.util.List;

public class LogTable extends AbstractDBTable {

    public static final String TABLE_NAME = "Log";

    public static String _id = "_id";

    /**
     * 用户表
     */

    public static final String userId = "userId";
    public static final String bookId = "bookId";

    public static final String logId = "logId";
    public static final String logType = "logType";
    public static final String uuid = "uuid";
    public static final String message = "message";
    public static final String sessionKey = "sessionKey";
    public static final String categoryId = "categoryId";
    public static final String packageId = "packageId";
    public static final String subItem = "subItem";
    public static final String chapter = "chapter";
    public static final String startTime = "startTime";
    public static final String bookShelfType = "bookShelfType";
    public static final String mainItem = "mainItem";
    /**
     * isReadyToServer, isStreaming, isLater, isHot and isSource look like flags but are not
     * retyped in the constructor, unlike isUpdatedFeed, isUpdatedPIS and isImport.
     */
    public static final String isReadyToServer = "isReadyToServer";
    public static final String isStreaming = "isStreaming";
    public static final String isLater = "isLater";
    public static final String pushId = "pushId";
    public static final String device = "device";
    public static final String articleType = "articleType";
    public static final String articleId = "articleId";
    public static final String articleAuthor = "articleAuthor";
    public static final String articleSource = "articleSource";
    public static final String articleLink = "articleLink";
    public static final String isHot = "isHot";
    public static final String isSource = "isSource";
    //BookList
    public static final String keyword = "keyword";
    public static final String orderId = "orderId";
    /**
     * readTime, startTime, endTime and syncTime are not retyped either, so their storage type
     * comes from the base class.
     */
    public static final String readTime = "readTime";
    public static final String endTime = "endTime";
    public static final String syncTime = "syncTime";
    public static final String isUpdatedFeed = "isUpdatedFeed";
    public static final String isUpdatedPIS = "isUpdatedPIS";
    public static final String isImport = "isImport";
    public static final String pageHit = "pageHit";
    public static final String rent = "rent";

    public LogTable(SQLiteOpenHelper dbHelper) {
        super(dbHelper, TABLE_NAME, LogTable.class);

        this.addAutoIncrement(_id);
        // Each of the three calls passes the int 0, so they use the int overload of
        // modifyColumnType.
        this.modifyColumnType(isUpdatedFeed, "tinyint(1)", 0);
        this.modifyColumnType(isUpdatedPIS, "tinyint(1)", 0);
        this.modifyColumnType(isImport, "tinyint(1)", 0);
    }

    @Override
    public List<String> getUpgradeCMD(int oldVersion, int newVersion) {
        // Returns null for every oldVersion and newVersion pair, so the Log table supplies no
        // upgrade commands.
        return null;
    }
}
