/*
 * Names the WebArticles table's columns and registers the table with AbstractDBTable. The
 * constructor marks _id for auto-increment, makes the picture sizes and three counts Integer
 * columns, and makes the three is-flags tinyint(1) with 0 as a third argument. Columns with no
 * call, such as link, title and priority, keep the base class's type.
 */
package com.cyvoria.eReader.db.book.table;

import android.database.sqlite.SQLiteOpenHelper;

import com.cyvoria.eReader.db.AbstractDBTable;

import java.util.List;

public class WebArticlesTable extends AbstractDBTable {
    public static final String TABLE_NAME = "WebArticles";

    public static String _id = "_id";
    public static final String articleId = "articleId";
    public static final String categoryId = "categoryId";
    public static final String userId = "userId";
    public static final String pic = "pic";
    public static final String link = "link";
    public static final String title = "title";
    public static final String subTitle = "subTitle";
    public static final String sourceName = "sourceName";
    public static final String priority = "priority";
    /**
     * The Java name is upper case, but the stored column is "logo".
     */
    public static final String LOGO = "logo";
    /**
     * The stored column name is exactly "lastModiftedTime", and SQL text must spell it that way to
     * match.
     */
    public static final String lastModiftedTime = "lastModiftedTime";
    public static final String picWidth = "picWidth";
    public static final String picHeight = "picHeight";
    public static final String likeCount = "likeCount";
    public static final String readCount = "readCount";
    public static final String collectCount = "collectCount";
    public static final String isLike = "isLike";
    public static final String isRead = "isRead";
    public static final String isCollected = "isCollected";

    public WebArticlesTable(SQLiteOpenHelper dbHelper) {
        super(dbHelper, TABLE_NAME, WebArticlesTable.class);
        addAutoIncrement("_id");
        // Sizes and counts use the two-argument Integer form, with no third argument.
        modifyColumnType("picWidth", "Integer");
        modifyColumnType("picHeight", "Integer");
        modifyColumnType("likeCount", "Integer");
        modifyColumnType("readCount", "Integer");
        modifyColumnType("collectCount","Integer");
        // Each flag gets tinyint(1) with 0, the same set of flags and values used for
        // RecommendArticle.
        modifyColumnType("isLike", "tinyint(1)", 0);
        modifyColumnType("isRead", "tinyint(1)", 0);
        modifyColumnType("isCollected", "tinyint(1)",0);

    }

    @Override
    public List<String> getUpgradeCMD(int oldVersion, int newVersion) {
        return null;
    }

}
