/*
 * Names the columns of the ReadCount table and configures the table through AbstractDBTable. _id
 * is auto-increment, the two count columns and orderType are typed Integer, and getUpgradeCMD
 * returns null for every version pair.
 */
package com.cyvoria.eReader.db.book.table;

import android.database.sqlite.SQLiteOpenHelper;

import com.cyvoria.eReader.db.AbstractDBTable;

import java.util.List;

public class ReadCountTable extends AbstractDBTable {
	public static final String TABLE_NAME = "ReadCount";
	
	public static String _id = "_id";	
	public static final String userId = "userId";
	/**
	 * bookId and categoryId keep no explicit type, so only the three columns named in the
	 * constructor are Integer.
	 */
	public static final String bookId = "bookId";
	public static final String categoryId = "categoryId";
	public static final String orderType = "orderType";
	public static final String downloadCount = "downloadCount";
	public static final String readCount = "readCount";

	public ReadCountTable(SQLiteOpenHelper helper) {		
		super(helper, TABLE_NAME, ReadCountTable.class);
		addAutoIncrement(_id);	
		modifyColumnType(downloadCount, "Integer");
		modifyColumnType(readCount, "Integer");	
		modifyColumnType(orderType, "Integer");	
	
	}
	
	@Override
	public List<String> getUpgradeCMD(int oldVersion, int newVersion){
		return null;
	}
	

}
