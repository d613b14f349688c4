/*
 * Defines the CommonModuleData table, a wide row that mixes article fields with book fields. The
 * article fields include article_id, article_title, image_url and project_title. The book fields
 * include bookId, bookName, cover URLs, price, format and md5. The constructor adds an
 * auto-increment _id and gives Integer types to type, format, fileSize, three book time columns,
 * two layer sequence columns and priority. multiMedia becomes a tinyint(1) flag. All remaining
 * columns, including most dates, prices, identifiers and pinyin columns, are left to the base
 * class.
 */
package com.cyvoria.eReader.db.book.table;

import android.database.sqlite.SQLiteOpenHelper;

import com.cyvoria.eReader.db.AbstractDBTable;

import java.util.List;

public class CommonModuleDataTable extends AbstractDBTable {
    public static String _id = "_id";
    public static final String userId = "userId";
    public static final String uniqueId = "uniqueId";
    /**
     * cat_id and categoryId are separate columns, and ori_categoryId, extraCategoryId and
     * subCategoryId are three more; none gets an explicit type.
     */
    public static final String cat_id = "cat_id";
    public static final String article_id = "article_id";
    public static final String categoryId = "categoryId";
    public static final String ori_categoryId = "ori_categoryId";
    public static final String extraCategoryId = "extraCategoryId";
    public static final String article_title = "article_title";
    public static final String image_url = "image_url";
    public static final String desc = "desc";
    public static final String project_title = "project_title";
    public static final String url = "url";
    public static final String type = "type";
    public static final String author = "author";
    /**
     * book_orderTime_t is declared Integer, but book_orderTime is not typed, so the two can be
     * stored differently.
     */
    public static final String book_orderTime_t = "book_orderTime_t";
    public static final String author_name_and_title = "author_name_and_title";
    public static final String bookName = "bookName";
    public static final String bookId = "bookId";
    public static final String book_orderTime = "book_orderTime";
    /**
     * book_end_time and book_start_time are Integer columns, while offline_date and online_date
     * are not typed.
     */
    public static final String book_end_time = "book_end_time";
    public static final String book_start_time = "book_start_time";
    public static final String released = "released";
    public static final String mission = "mission";
    public static final String priority = "priority";
    public static final String product_name = "product_name";
    public static final String product_id = "product_id";
    /**
     * layer_1_seq and layer_2_seq are Integer, so ordering by them compares numbers: 2 sorts
     * before 10, which a text column would reverse.
     */
    public static final String layer_1_seq = "layer_1_seq";
    public static final String layer_2_seq = "layer_2_seq";
    public static final String bookAuthor = "bookAuthor";
    public static final String bookCP = "bookCP";
    public static final String bookVersion = "bookVersion";
    public static final String cp = "cp";
    public static final String special_reader = "special_reader";
    public static final String description = "description";
    /**
     * fileSize is Integer; bookVersion and bookMd5 are left untyped.
     */
    public static final String fileSize = "fileSize";
    public static final String author_ori = "author_ori";
    public static final String cp_ori = "cp_ori";
    public static final String author_title = "author_title";
    public static final String project_tag_title = "project_tag_title";
    public static final String project_tag_id = "project_tag_id";
    public static final String format = "format";
    public static final String packageId = "packageId";
    /**
     * bookSource, the three pinyin columns and lastModifiedTime get no explicit type.
     */
    public static final String bookSource = "bookSource";
    public static final String bookAuthorPinyin = "bookAuthorPinyin";
    public static final String bookCPPinyin = "bookCPPinyin";
    public static final String bookNamePinyin = "bookNamePinyin";
    public static final String lastModifiedTime = "lastModifiedTime";
    /**
     * multiMedia is the only tinyint(1) flag here, with the third argument 0; ttsflag and released
     * are not typed.
     */
    public static final String multiMedia = "multiMedia";
    public static final String serverCacheId = "serverCacheId";
    public static final String author_name = "author_name";
    public static final String subCategoryId = "subCategoryId";
    public static final String project_and_article_title = "project_and_article_title";
    public static final String bookCoverLargeURL = "bookCoverLargeURL";
    public static final String bookCoverGiantURL = "bookCoverGiantURL";
    public static final String bookCoverHugeURL = "bookCoverHugeURL";
    /**
     * The four cover URL columns and cover_path are plain untyped columns.
     */
    public static final String bookCoverURL = "bookCoverURL";
    public static final String offline_date = "offline_date";
    public static final String online_date = "online_date";
    public static final String cover_path = "cover_path";
    /**
     * bookPrice is not typed in the constructor, so its storage type comes from the base class.
     */
    public static final String bookPrice = "bookPrice";
    public static final String allformat = "allformat";
    public static final String bookMpro = "bookMpro";
    public static final String bookMd5 = "bookMd5";
    public static final String ttsflag = "ttsflag";
    public static final String name = "name";
    public static final String ISBNId = "ISBNId";
    public static final String ISBNName = "ISBNName";

    public static final String TABLE_NAME = "CommonModuleData";

    public CommonModuleDataTable(SQLiteOpenHelper db) {
        super(db, TABLE_NAME, CommonModuleDataTable.class);
        addAutoIncrement(_id);

        // Eleven columns get explicit types in the calls below; every other constant declared
        // above is left to the base class.
        modifyColumnType(type, "Integer");
        modifyColumnType(format, "Integer");
        modifyColumnType(fileSize, "Integer");
        modifyColumnType(multiMedia, "tinyint(1)", 0);
        modifyColumnType(book_orderTime_t, "Integer");
        modifyColumnType(book_end_time, "Integer");
        modifyColumnType(book_start_time, "Integer");
        modifyColumnType(layer_1_seq, "Integer");
        modifyColumnType(layer_2_seq, "Integer");
        modifyColumnType(priority, "Integer");
    }

    @Override
    public List<String> getUpgradeCMD(int oldVersion, int newVersion) {
        // Returns null for every version pair.
        return null;
    }
}
