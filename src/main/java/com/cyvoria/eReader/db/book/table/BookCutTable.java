package com.cyvoria.eReader.db.book.table;

import android.database.sqlite.SQLiteOpenHelper;

import com.cyvoria.eReader.db.AbstractDBTable;

import java.util.List;

/**
 * Declares the BookCut table's name and columns and passes the helper, name and this class to
 * AbstractDBTable. The constructor calls addAutoIncrement on _id, types chapter, pageNo and
 * pageInChapter as Integer and percentInChapter as Real. getUpgradeCMD returns null.
 */
public class BookCutTable extends AbstractDBTable {
	public static final String TABLE_NAME = "BookCut";
	public static String _id = "_id";
	public static final String bookId = "bookId";
	public static final String userId = "userId";
	public static final String fileName = "fileName";
	public static final String chapter = "chapter";
	public static final String pageNo = "pageNo";
	public static final String pageInChapter = "pageInChapter";
	public static final String percentInChapter = "percentInChapter";
	public static final String lastModifiedTime = "lastModifiedTime";
	public static final String BDId = "BDId";
	/**
	 * note, fileName, BDId and lastModifiedTime get no type call.
	 */
	public static final String note = "note";

	public BookCutTable(SQLiteOpenHelper helper) {
		super(helper, TABLE_NAME, BookCutTable.class);
		addAutoIncrement(_id);
		modifyColumnType(chapter, "Integer");
		modifyColumnType(pageNo, "Integer");
		modifyColumnType(pageInChapter, "Integer");
		// percentInChapter is the only fractional column here, so it is typed Real while the page
		// and chapter positions are Integer.
		modifyColumnType(percentInChapter, "Real");
	}

	@Override
	public List<String> getUpgradeCMD(int oldVersion, int newVersion) {
		return null;
	}

}
