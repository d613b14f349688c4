/*
 * Names the User table's columns and registers the table, with auto-increment on _id and an
 * available flag typed tinyint(1) with 0 as its third argument. No other column gets a type call.
 */
package com.cyvoria.eReader.db.book.table;

import android.database.sqlite.SQLiteOpenHelper;

import com.cyvoria.eReader.db.AbstractDBTable;

import java.util.List;

public class UserTable extends AbstractDBTable {

	public static final String TABLE_NAME = "User";
	public static String _id = "_id";
	public static final String email = "email";
	public static final String userId = "userId";
	public static final String userType = "userType";
	public static final String sessionKey = "sessionKey";
	public static final String available = "available";
	public static final String password = "password";

	public UserTable(SQLiteOpenHelper dbHelper) {
		super(dbHelper, TABLE_NAME, UserTable.class);
		this.addAutoIncrement("_id");
		// available is the only column adjusted; email, userType, sessionKey and password keep the
		// base class's type.
		this.modifyColumnType("available", "tinyint(1)", 0);
	}

	@Override
	public List<String> getUpgradeCMD(int oldVersion, int newVersion) {
		return null;
	}

}
