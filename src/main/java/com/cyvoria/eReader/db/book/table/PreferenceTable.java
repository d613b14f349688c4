/*
 * Names the Preference table's columns, a name, five generic data slots and userId, and sets the
 * table up through AbstractDBTable with _id as auto-increment, no typed columns and no upgrade
 * commands.
 */
package com.cyvoria.eReader.db.book.table;

import android.database.sqlite.SQLiteOpenHelper;

import com.cyvoria.eReader.db.AbstractDBTable;

import java.util.List;

public class PreferenceTable extends AbstractDBTable {
	public static final String TABLE_NAME = "Preference";
	public static String _id = "_id";

	public static final String name = "name";
	/**
	 * data_1 to data_5 get no explicit type in the constructor.
	 */
	public static final String data_1 = "data_1";
	public static final String data_2 = "data_2";
	public static final String data_3 = "data_3";
	public static final String data_4 = "data_4";
	public static final String data_5 = "data_5";
    public static final String userId = "userId";

	public PreferenceTable(SQLiteOpenHelper helper) {
		super(helper, TABLE_NAME, PreferenceTable.class);
		addAutoIncrement(_id);
	}

	@Override
	public List<String> getUpgradeCMD(int oldVersion, int newVersion) {
		return null;
	}

}
