/*
 * Declares the ReadReportFavoriteBook table's column names and configures the table through
 * AbstractDBTable, with _id as auto-increment, readTime typed Real and reportType typed Integer,
 * and no upgrade commands.
 */
package com.cyvoria.eReader.db.book.table;

import android.database.sqlite.SQLiteOpenHelper;

import com.cyvoria.eReader.db.AbstractDBTable;

import java.util.List;

public class ReadReportFavoriteBookTable extends AbstractDBTable {
	public static final String TABLE_NAME = "ReadReportFavoriteBook";
	
	public static String _id = "_id";
	
	public static final String userId = "userId";
	public static final String reportType = "reportType";
	public static final String bookId = "bookId";
	public static final String readTime = "readTime";	
	

	public ReadReportFavoriteBookTable(SQLiteOpenHelper helper) {
		super(helper, TABLE_NAME, ReadReportFavoriteBookTable.class);
		addAutoIncrement(_id);	
		// As an SQLite declared type, Real gives REAL affinity, so readTime keeps a non-whole
		// figure such as 1.5.
		modifyColumnType(readTime, "Real");
		modifyColumnType(reportType, "Integer");
	}
	
	@Override
	public List<String> getUpgradeCMD(int oldVersion, int newVersion){
		return null;
	}

}
