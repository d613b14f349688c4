/*
 * Declares the PushItem table's column names and configures the table through AbstractDBTable. _id
 * becomes auto-increment, three flag columns are typed tinyint(1), and getUpgradeCMD returns null.
 */
package com.cyvoria.eReader.db.book.table;

import android.database.sqlite.SQLiteOpenHelper;

import com.cyvoria.eReader.db.AbstractDBTable;

import java.util.List;

public class PushItemTable extends AbstractDBTable{
	
	public static final String TABLE_NAME = "PushItem";
	
	public static String _id = "_id";	
	
	public static final String userId = "userId";
	public static final String pushId = "pushId";	
	public static final String title = "title";
	public static final String content = "content";
	public static final String data = "data";
	public static final String type = "type";
	public static final String isread = "isread";
	public static final String isVisible = "isVisible";
	public static final String isreceived = "isreceived";
	/**
	 * receive_time and push_time get no explicit type in the constructor.
	 */
	public static final String receive_time = "receive_time";
	public static final String push_time = "push_time";

	public PushItemTable(SQLiteOpenHelper helper) {		
		super(helper, TABLE_NAME, PushItemTable.class);
		addAutoIncrement(_id);	
		modifyColumnType(isread, "tinyint(1)", 0);
		modifyColumnType(isreceived, "tinyint(1)", 0);
		// Only isVisible is given 1 as the third argument; the other two flags get 0.
		modifyColumnType(isVisible, "tinyint(1)", 1);
	}

	@Override
	public List<String> getUpgradeCMD(int oldVersion, int newVersion){
		return null;
	}

}
