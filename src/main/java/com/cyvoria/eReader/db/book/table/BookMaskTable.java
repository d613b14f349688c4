package com.cyvoria.eReader.db.book.table;

import android.database.sqlite.SQLiteOpenHelper;

import com.cyvoria.eReader.db.AbstractDBTable;

import java.util.List;

/**
 * Declares the BookMask table's name and columns and passes the helper, name and this class to
 * AbstractDBTable. The constructor calls addAutoIncrement on _id and types chapter as Integer;
 * getUpgradeCMD returns null.
 */
public class BookMaskTable extends AbstractDBTable{
	public static final String TABLE_NAME  = "BookMask";
	public static String _id = "_id";
	
	public static final String bookId = "bookId";
	public static final String chapter = "chapter";
	public static final String availableTime = "availableTime";

	public BookMaskTable(SQLiteOpenHelper helper) {
        super(helper, TABLE_NAME, BookMaskTable.class);
        addAutoIncrement(_id);
		// availableTime and bookId get no modifyColumnType call.
		modifyColumnType(chapter, "Integer");
	}
	
	
	@Override
	public List<String> getUpgradeCMD(int oldVersion, int newVersion) {
		return null;
	}



}
