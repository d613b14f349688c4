/*
 * Names the Summary table's columns and registers the table, with auto-increment on _id and an
 * Integer type column; chapter_no gets no type call, and its value is in snake case.
 */
package com.cyvoria.eReader.db.book.table;

import android.database.sqlite.SQLiteOpenHelper;

import com.cyvoria.eReader.db.AbstractDBTable;

import java.util.List;

public class SummaryTable extends AbstractDBTable {
	public static final String TABLE_NAME = "Summary";

	public static String _id = "_id";
	public static final String userId = "userId";
	public static final String bookId = "bookId";
	public static final String chapter_no = "chapter_no";
	public static final String title = "title";
	public static final String content = "content";
	public static final String type = "type";

	public SummaryTable(SQLiteOpenHelper dbHelper) {
		super(dbHelper, TABLE_NAME, SummaryTable.class);
		addAutoIncrement("_id");
		modifyColumnType("type", "Integer");
	}

	@Override
	public List<String> getUpgradeCMD(int oldVersion, int newVersion) {
		return null;
	}

}
