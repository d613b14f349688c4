/*
 * Names the columns of the ReadTimeRecord table and configures the table through AbstractDBTable,
 * with _id as auto-increment, count and categoryType typed Integer, and no upgrade commands.
 */
package com.cyvoria.eReader.db.book.table;

import android.database.sqlite.SQLiteOpenHelper;

import com.cyvoria.eReader.db.AbstractDBTable;

import java.util.List;

public class ReadTimeRecordTable extends AbstractDBTable {
	public static final String TABLE_NAME = "ReadTimeRecord";
	
	public static String _id = "_id";	
	public static final String userId = "userId";
	/**
	 * hourId gets no explicit type, unlike count and categoryType.
	 */
	public static final String hourId = "hourId";
	public static final String count = "count";
	public static final String categoryType = "categoryType";	
	
	public ReadTimeRecordTable(SQLiteOpenHelper helper) {
		super(helper, TABLE_NAME, ReadTimeRecordTable.class);
		addAutoIncrement(_id);	
		modifyColumnType(count, "Integer");
		modifyColumnType(categoryType, "Integer");
	}
	
	@Override
	public List<String> getUpgradeCMD(int oldVersion, int newVersion){
		return null;
	}

}
