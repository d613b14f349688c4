/*
 * Names the SeriesCount table's columns and registers the table, with auto-increment on _id and an
 * Integer seriesCount; userId and bookVersion get no type call.
 */
package com.cyvoria.eReader.db.book.table;

import android.database.sqlite.SQLiteOpenHelper;

import com.cyvoria.eReader.db.AbstractDBTable;

import java.util.List;

public class SeriesCountTable extends AbstractDBTable {

	public static final String TABLE_NAME = "SeriesCount";
	public static String _id = "_id";
	public static final String seriesCount = "seriesCount";
	public static final String userId = "userId";
	public static final String bookVersion = "bookVersion";

	public SeriesCountTable(SQLiteOpenHelper dbHelper) {
		super(dbHelper, TABLE_NAME, SeriesCountTable.class);
		this.addAutoIncrement("_id");
		this.modifyColumnType("seriesCount", "Integer");
	}

	@Override
	public List<String> getUpgradeCMD(int oldVersion, int newVersion) {
		// Returns null for every version pair rather than a list of statements.
		return null;
	}

}
