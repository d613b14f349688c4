/*
 * Names the UserPKG table's columns and registers the table with AbstractDBTable. The constructor
 * marks _id for auto-increment and then adjusts five columns, three flags, one character column
 * and one small number. Other columns, such as startDate, endDate and lastDate, keep the base
 * class's type.
 */
package com.cyvoria.eReader.db.book.table;

import android.database.sqlite.SQLiteOpenHelper;

import com.cyvoria.eReader.db.AbstractDBTable;

import java.util.List;

public class UserPKGTable extends AbstractDBTable {

	public static final String TABLE_NAME = "UserPKG";
	public static String _id = "_id";
	public static final String email = "email";
	public static final String userId = "userId";
	public static final String packageId = "packageId";
	public static final String startDate = "startDate";
	public static final String endDate = "endDate";
	public static final String available = "available";
	public static final String type = "type";
	public static final String lastModifiedTime = "lastModifiedTime";
	public static final String showSubCategory="showSubCategory";
	public static final String lastDate="lastDate";
	public static final String item_type="item_type";
	public static final String last_time_bought_book="last_time_bought_book";
	public static final String days_show_new_book="days_show_new_book";
	public static final String showPublishTime = "showPublishTime";
	public static final String isNewRentPkg="isNewRentPkg";

	public UserPKGTable(SQLiteOpenHelper dbHelper) {
		super(dbHelper, TABLE_NAME, UserPKGTable.class);
		this.addAutoIncrement("_id");
		this.modifyColumnType("available", "tinyint(1)", 0);
		this.modifyColumnType("showSubCategory", "tinyint(1)",0);
		// showPublishTime is the one flag given 1 rather than 0 as its third argument, while
		// available and showSubCategory get 0.
		this.modifyColumnType("showPublishTime", "tinyint(1)",1);
		// last_time_bought_book is the one column here given a character type, char(10), with a
		// string third argument in place of a number; as an SQLite type, char(10) takes text
		// affinity and its length is not enforced.
		this.modifyColumnType("last_time_bought_book", "char(10)", "");
		// tinyint here has no width and is given 90; SQLite gives it integer affinity and does not
		// bound its range.
		this.modifyColumnType("days_show_new_book", "tinyint", 90);	
	}

	@Override
	public List<String> getUpgradeCMD(int oldVersion, int newVersion) {
		return null;
	}

}
