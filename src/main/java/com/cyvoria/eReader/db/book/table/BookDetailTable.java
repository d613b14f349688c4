package com.cyvoria.eReader.db.book.table;

import android.database.sqlite.SQLiteOpenHelper;

import com.cyvoria.eReader.db.AbstractDBTable;

import java.util.List;

/**
 * Declares the BookDetail table's name and columns and passes the helper, name and this class to
 * AbstractDBTable. The constructor calls addAutoIncrement on _id, types format and fileSize as
 * Integer, and types three flag columns as "tinyint(1)" through the three-argument
 * modifyColumnType with 0. Cover URLs, names with their pinyin forms, price, ISBN, version and the
 * other flag-like columns get no modifyColumnType call. getUpgradeCMD returns null for any version
 * pair.
 */
public class BookDetailTable extends AbstractDBTable {
	public static final String TABLE_NAME = "BookDetail";
	public static String _id = "_id";

	public static final String bookId = "bookId";
	public static final String categoryId = "categoryId";
	public static final String extraCategoryId = "extraCategoryId";
	public static final String bookCoverURL = "bookCoverURL";
	public static final String bookCoverLargeURL = "bookCoverLargeURL";
	public static final String bookCoverHugeURL = "bookCoverHugeURL";
	public static final String bookCoverGiantURL = "bookCoverGiantURL";
	public static final String bookMd5 = "bookMd5";
	public static final String fileSize = "fileSize";
	public static final String bookName = "bookName";
	public static final String bookNamePinyin = "bookNamePinyin";
	public static final String bookAuthor = "bookAuthor";
	public static final String bookAuthorPinyin = "bookAuthorPinyin";
	public static final String bookCP = "bookCP";
	public static final String bookCPPinyin = "bookCPPinyin";
	public static final String bookPrice = "bookPrice";
	public static final String ISBNName = "ISBNName";
	public static final String ISBNId = "ISBNId";
	public static final String bookVersion = "bookVersion";
	public static final String format = "format";
	public static final String description = "description";
	public static final String bookSource = "bookSource";
	public static final String multiMedia = "multiMedia";
	public static final String bookMpro = "bookMpro";
	public static final String summary_flag = "summary_flag";
	public static final String tts_audio_flag = "tts_audio_flag";
	public static final String ttsflag = "ttsflag";
	public static final String special_reader = "special_reader";
	public static final String has_ar_images = "has_ar_images";
	public static final String serverCacheId = "serverCacheId";
	public static final String lastModifiedTime = "lastModifiedTime";
	public static final String allformat = "allformat";

	/**
	 * These two constants sit apart from the rest but are declared the same way and get no type
	 * call.
	 */
	public static final String subCategoryId = "subCategoryId";
	public static final String direction = "direction";

	public BookDetailTable(SQLiteOpenHelper helper) {
		super(helper, TABLE_NAME, BookDetailTable.class);
		addAutoIncrement(_id);
		modifyColumnType(format, "Integer");
		modifyColumnType(fileSize, "Integer");
		// This three-argument form passes 0 as an extra value, which only these flag columns
		// receive; ttsflag, special_reader and has_ar_images are not part of it.
		modifyColumnType(multiMedia, "tinyint(1)", 0);
		modifyColumnType(summary_flag, "tinyint(1)", 0);
		modifyColumnType(tts_audio_flag, "tinyint(1)", 0);
	}

	@Override
	public List<String> getUpgradeCMD(int oldVersion, int newVersion) {
		return null;
	}

}
