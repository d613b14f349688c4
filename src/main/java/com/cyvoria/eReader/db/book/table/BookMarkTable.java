package com.cyvoria.eReader.db.book.table;

import android.database.sqlite.SQLiteOpenHelper;

import com.cyvoria.eReader.db.AbstractDBTable;

import java.util.List;

/**
 * Declares the BookMark table's name and columns and passes the helper, name and this class to
 * AbstractDBTable. The constructor calls addAutoIncrement on _id, types chapter, pageNo and
 * pageInChapter as Integer, and types percent, percentInChapter and pos as Real. isModified is
 * "tinyint(1)" and syncStatus is Integer. getUpgradeCMD returns null for any versions.
 */
public class BookMarkTable extends AbstractDBTable{
	public static final String TABLE_NAME  = "BookMark";
	public static String _id = "_id";
	public static final String bookId = "bookId";
	public static final String userId = "userId";
	public static final String fileName = "fileName";
	public static final String chapter = "chapter";
	public static final String pageNo = "pageNo";
	public static final String percent = "percent";
	public static final String pos = "pos";
	public static final String pageInChapter = "pageInChapter";
	public static final String percentInChapter = "percentInChapter";
	public static final String lastModifiedTime = "lastModifiedTime";
	public static final String isModified = "isModified";
	public static final String syncId = "syncId";
	public static final String syncBookName = "syncBookName";
	public static final String syncChapterName = "syncChapterName";
	public static final String syncStatus = "syncStatus";
	public static final String BDId = "BDId";
	
	public BookMarkTable(SQLiteOpenHelper helper) {
		super(helper, TABLE_NAME, BookMarkTable.class);
		addAutoIncrement(_id);
		modifyColumnType(chapter, "Integer");
		modifyColumnType(pageNo, "Integer");
		modifyColumnType(percentInChapter, "Real");
		modifyColumnType(percent, "Real");
		// pos is typed Real together with the two percent columns, not Integer like the page
		// columns.
		modifyColumnType(pos, "Real");
		modifyColumnType(pageInChapter, "Integer");
		// isModified uses the two-argument form here too.
		modifyColumnType(isModified, "tinyint(1)");
		modifyColumnType(syncStatus, "Integer");
	}

	@Override
	public List<String> getUpgradeCMD(int oldVersion,int newVersion) {
		return null;
	}

	
}
