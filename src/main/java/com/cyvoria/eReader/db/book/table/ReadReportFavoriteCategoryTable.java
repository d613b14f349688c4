/*
 * Declares the ReadReportFavoriteCategory table's column names and sets the table up through
 * AbstractDBTable: _id is auto-increment, readTime is Real, reportType is Integer, and
 * getUpgradeCMD returns null.
 */
package com.cyvoria.eReader.db.book.table;

import android.database.sqlite.SQLiteOpenHelper;

import com.cyvoria.eReader.db.AbstractDBTable;

import java.util.List;

public class ReadReportFavoriteCategoryTable extends AbstractDBTable {
	public static final String TABLE_NAME = "ReadReportFavoriteCategory";
	
	public static String _id = "_id";
	
	public static final String userId = "userId";
	public static final String reportType = "reportType";
	/**
	 * The layout matches ReadReportFavoriteBookTable, with categoryId in place of bookId.
	 */
	public static final String categoryId = "categoryId";
	public static final String readTime = "readTime";	
	

	public ReadReportFavoriteCategoryTable(SQLiteOpenHelper helper) {
		super(helper, TABLE_NAME, ReadReportFavoriteCategoryTable.class);
		addAutoIncrement(_id);	
		// readTime is Real here too, so both favourite tables store it the same way.
		modifyColumnType(readTime, "Real");
		modifyColumnType(reportType, "Integer");
	}
	
	@Override
	public List<String> getUpgradeCMD(int oldVersion, int newVersion){
		return null;
	}

}
