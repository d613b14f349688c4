package com.cyvoria.eReader.db.book.table;

import android.database.sqlite.SQLiteOpenHelper;

import com.cyvoria.eReader.db.AbstractDBTable;

import java.util.List;

/**
 * Declares the BookLimitation table's name and columns and passes the helper, name and this class
 * to AbstractDBTable. The constructor calls addAutoIncrement on _id and types chapter and page as
 * Integer; getUpgradeCMD returns null.
 */
public class BookLimitationTable extends AbstractDBTable{
	public static final String TABLE_NAME  = "BookLimitation";
	public static String _id = "_id";
	
	public static final String bookId = "bookId";
	public static final String chapter = "chapter";
	public static final String page = "page";//不能阅读的页

	public BookLimitationTable(SQLiteOpenHelper helper) {
		super(helper, TABLE_NAME, BookLimitationTable.class);
		addAutoIncrement(_id);
		modifyColumnType(chapter, "Integer");
		// bookId is the only column left without a type call.
		modifyColumnType(page, "Integer");
	}
	
	
	@Override
	public List<String> getUpgradeCMD(int oldVersion, int newVersion) {
		return null;
	}



}
