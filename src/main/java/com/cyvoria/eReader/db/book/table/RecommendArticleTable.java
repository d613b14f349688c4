/*
 * Declares the column names of the RecommendArticle table as public string constants and
 * configures the table when constructed. The constructor passes the helper, TABLE_NAME and its own
 * class object to AbstractDBTable, then registers _id for auto-increment and changes the types of
 * selected columns. Columns that get no call, such as startTime, endTime or bgColor, keep whatever
 * the base class assigns. Each column adjusted in the constructor is named by a string literal
 * equal to one of the constants below, so renaming a constant's value means changing the matching
 * literal too.
 */
package com.cyvoria.eReader.db.book.table;

import android.database.sqlite.SQLiteOpenHelper;

import com.cyvoria.eReader.db.AbstractDBTable;

import java.util.List;

public class RecommendArticleTable extends AbstractDBTable {
    public static final String TABLE_NAME = "RecommendArticle";

    /**
     * Unlike the other column names, this field is not final; the constructor passes the literal
     * "_id", not this field.
     */
    public static String _id = "_id";
    public static final String recommendId = "recommendId";
    public static final String ISBN = "ISBN";
    public static final String name = "name";
    public static final String priority = "priority";
    public static final String rank = "rank";
    public static final String startTime = "startTime";
    public static final String endTime = "endTime";
    public static final String bgColor = "bgColor";
    public static final String picURL = "picURL";
    public static final String picWidth = "picWidth";
    public static final String picHeight = "picHeight";
    public static final String summary = "summary";
    public static final String description = "description";
    public static final String chapter = "chapter";
    /**
     * The Java name is upper case, but the stored column name is "logo", and SQL text must use the
     * value.
     */
    public static final String LOGO = "logo";
    public static final String likeCount = "likeCount";
    public static final String readCount = "readCount";
    public static final String collectCount = "collectCount";
    public static final String available = "available";
    public static final String isLike = "isLike";
    public static final String isRead = "isRead";
    public static final String isCollected = "isCollected";
    public static final String userId = "userId";
    public static final String downloadedStatus = "downloadedStatus";
    public static final String title = "title";
    public static final String bookId = "bookId";
    public static final String chapterId = "chapterId";
    public static final String pdfBookId = "pdfBookId";
    public static final String clickTime = "clickTime";
    public static final String packageId = "packageId";
    public static final String banner_id = "banner_id";
    public static final String button_name = "button_name";
    public static final String isBookChapter = "isBookChapter";
    public static final String order_url = "order_url";
    public static final String categoryId = "categoryId";
    public static final String theme_description = "theme_description";
    public static final String trial_pages="trial_pages";


    public RecommendArticleTable(SQLiteOpenHelper dbHelper) {
        super(dbHelper, TABLE_NAME, RecommendArticleTable.class);
        addAutoIncrement("_id");
        // downloadedStatus is the only Integer column here given a third argument, 0; the counts
        // and picture sizes below use the two-argument form.
        modifyColumnType("downloadedStatus", "Integer", 0);
        modifyColumnType("rank", "Integer");
        modifyColumnType("picWidth", "Integer");
        modifyColumnType("picHeight", "Integer");
        modifyColumnType("chapter", "Integer");
        modifyColumnType("likeCount", "Integer");
        modifyColumnType("readCount", "Integer");
        modifyColumnType("collectCount","Integer");
        // The availability flag and the four is-flags below all get tinyint(1) with 0; as SQLite
        // column types, both Integer and tinyint(1) take integer affinity because the names
        // contain INT, so the (1) width is not enforced.
        modifyColumnType("available", "tinyint(1)", 0);

        modifyColumnType("isLike", "tinyint(1)", 0);
        modifyColumnType("isRead", "tinyint(1)", 0);
        modifyColumnType("isCollected", "tinyint(1)",0);
        modifyColumnType("isBookChapter", "tinyint(1)",0);

    }

    @Override
    public List<String> getUpgradeCMD(int oldVersion, int newVersion) {
        return null;
    }

}
