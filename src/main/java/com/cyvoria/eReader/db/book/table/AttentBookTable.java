/*
 * Declares the AttentBook table as a name plus column-name constants and hands the helper, that
 * name and this class to AbstractDBTable. The constructor then calls addAutoIncrement on _id and
 * gives the count and rank columns an Integer type, while bookId gets no modifyColumnType call.
 */
package com.cyvoria.eReader.db.book.table;

import android.database.sqlite.SQLiteOpenHelper;

import com.cyvoria.eReader.db.AbstractDBTable;

import java.util.List;

public class AttentBookTable extends AbstractDBTable {
	public static final String TABLE_NAME = "AttentBook";
	public static String _id = "_id";

	public static final String bookId = "bookId";
	public static final String attentBookCount = "attentBookCount";
	public static final String attentBookRank = "attentBookRank";

	public AttentBookTable(SQLiteOpenHelper helper) {
		super(helper, TABLE_NAME,AttentBookTable.class);
		addAutoIncrement(_id);
		modifyColumnType(attentBookCount, "Integer");
		modifyColumnType(attentBookRank, "Integer");
	}

	/**
	 * Returns null for every old and new version pair.
	 */
	@Override
	public List<String> getUpgradeCMD(int oldVersion, int newVersion) {
		return null;
	}

}
