/*
 * Names the SeriesBook table's columns and registers the table, with auto-increment on _id, a
 * tinyint(1) isOrder flag given 0 as its third argument, and an Integer orderTime.
 */
package com.cyvoria.eReader.db.book.table;

import android.database.sqlite.SQLiteOpenHelper;

import com.cyvoria.eReader.db.AbstractDBTable;

import java.util.List;

public class SeriesBookTable extends AbstractDBTable {

	public static final String TABLE_NAME = "SeriesBook";
	public static String _id = "_id";
	public static final String name = "name";
	public static final String ISBNId = "ISBNId";
	public static final String isOrder = "isOrder";
	public static final String orderTime = "orderTime";

	public SeriesBookTable(SQLiteOpenHelper dbHelper) {
		super(dbHelper, TABLE_NAME, SeriesBookTable.class);
		this.addAutoIncrement("_id");
		// isOrder is the only column in this table given a third argument; orderTime uses the
		// two-argument form.
		this.modifyColumnType("isOrder", "tinyint(1)", 0);
		this.modifyColumnType("orderTime", "Integer");
	}

	@Override
	public List<String> getUpgradeCMD(int oldVersion, int newVersion) {
		return null;
	}

}
