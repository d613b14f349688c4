/*
 * Defines the column names of the NewRelease book table as string constants whose values equal
 * their names, and configures the table through AbstractDBTable. The constructor passes the
 * helper, table name and this class to the base class, marks _id as auto-increment, then assigns
 * Integer to seven numeric columns and tinyint(1) with an extra 0 argument to multiMedia.
 * getUpgradeCMD returns null, so this table contributes no upgrade statements. The column set and
 * the constructor calls match ReadUsualTable one for one.
 */
package com.cyvoria.eReader.db.book.table;

import android.database.sqlite.SQLiteOpenHelper;

import com.cyvoria.eReader.db.AbstractDBTable;

import java.util.List;

/**
 * 最新上架
 */
public class NewReleaseTable extends AbstractDBTable {
	public static final String TABLE_NAME = "NewRelease";
	/**
	 * Not final, so code in other classes reads this field at run time instead of having the
	 * string inlined as a constant.
	 */
	public static String _id = "_id";

	public static final String uniqueId = "uniqueId";
	public static final String serverCacheId = "serverCacheId";
	public static final String bookName = "bookName";
	public static final String bookNamePinyin = "bookNamePinyin";
	public static final String bookId = "bookId";
	public static final String bookCP = "bookCP";
	public static final String bookCPPinyin = "bookCPPinyin";
	public static final String bookMpro = "bookMpro";
	public static final String bookSource = "bookSource";
	public static final String bookVersion = "bookVersion";
	public static final String bookAuthor = "bookAuthor";
	public static final String bookAuthorPinyin = "bookAuthorPinyin";
	public static final String bookCoverURL = "bookCoverURL";
	public static final String bookCoverLargeURL = "bookCoverLargeURL";
	public static final String bookCoverHugeURL = "bookCoverHugeURL";
	public static final String bookCoverGiantURL = "bookCoverGiantURL";
	public static final String bookPrice = "bookPrice";
	public static final String desc = "desc";
	public static final String categoryId = "categoryId";
	public static final String userId = "userId";
	public static final String extraCategoryId = "extraCategoryId";
	public static final String subCategoryId = "subCategoryId";
	public static final String packageId = "packageId";
	public static final String bookMd5 = "bookMd5";
	public static final String fileSize = "fileSize";
	public static final String allformat = "allformat";
	public static final String lastModifiedTime = "lastModifiedTime";

	public static final String type = "type";
	public static final String format = "format";
	public static final String cp = "cp";
	public static final String description = "description";
	public static final String released = "released";
	public static final String multiMedia = "multiMedia";
	public static final String cover_path = "cover_path";

	public static final String ISBNId = "ISBNId";
	public static final String ISBNName = "ISBNName";
	/**
	 * book_orderTime gets no explicit type, while book_orderTime_t beside it is given Integer in
	 * the constructor.
	 */
	public static final String book_orderTime = "book_orderTime";
	public static final String book_orderTime_t = "book_orderTime_t";
	public static final String book_end_time = "book_end_time";
	public static final String book_start_time = "book_start_time";
	
	public static final String layer_1_seq = "layer_1_seq";
	
	public static final String ori_categoryId = "ori_categoryId";
	public static final String online_date = "online_date";
	public static final String offline_date = "offline_date";
	public static final String author = "author";
	public static final String author_ori = "author_ori";
	public static final String cp_ori = "cp_ori";
	public static final String ttsflag = "ttsflag";
	public static final String special_reader = "special_reader";
	
	public static final String product_id = "product_id";
	public static final String product_name = "product_name";

	public NewReleaseTable(SQLiteOpenHelper helper) {
		super(helper, TABLE_NAME, NewReleaseTable.class);
		addAutoIncrement(_id);
		modifyColumnType(type, "Integer");
		modifyColumnType(format, "Integer");
		modifyColumnType(fileSize, "Integer");
		// multiMedia is the only column that takes the three-argument form, with 0. As an SQLite
		// declared type, tinyint(1) contains INT, so the column gets integer affinity and the (1)
		// width is not enforced.
		modifyColumnType(multiMedia, "tinyint(1)", 0);
		modifyColumnType(book_orderTime_t, "Integer");
		modifyColumnType(book_end_time, "Integer");
		modifyColumnType(book_start_time, "Integer");
		modifyColumnType(layer_1_seq, "Integer");

	}

	@Override
	public List<String> getUpgradeCMD(int oldVersion, int newVersion) {
		// Returns null rather than an empty list for every version pair, so callers must check the
		// result before iterating it.
		return null;
	}

}
