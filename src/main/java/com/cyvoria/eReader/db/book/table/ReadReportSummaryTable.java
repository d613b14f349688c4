/*
 * Declares the ReadReportSummary table's column names and configures the table through
 * AbstractDBTable. It marks _id as auto-increment, gives the two count columns and reportType the
 * type Integer, and gives the two time columns the type Real; getUpgradeCMD returns null.
 */
package com.cyvoria.eReader.db.book.table;

import android.database.sqlite.SQLiteOpenHelper;

import com.cyvoria.eReader.db.AbstractDBTable;

import java.util.List;

public class ReadReportSummaryTable extends AbstractDBTable {
	public static final String TABLE_NAME = "ReadReportSummary";
	
	public static String _id = "_id";	
	public static final String userId = "userId";	
	public static final String reportType = "reportType";
	public static final String bookNum = "bookNum";			
	public static final String chapterNum = "chapterNum";	
	public static final String readTime = "readTime";		
	public static final String averageTime = "averageTime";
		
	
	

	public ReadReportSummaryTable(SQLiteOpenHelper helper) {
		super(helper, TABLE_NAME, ReadReportSummaryTable.class);
		addAutoIncrement(_id);
		modifyColumnType(bookNum, "Integer");
		modifyColumnType(chapterNum, "Integer");
		// Under REAL affinity, a whole number stored in readTime or averageTime comes back as a
		// floating-point value, while the Integer count columns keep integers.
		modifyColumnType(readTime, "Real");
		modifyColumnType(averageTime, "Real");	
		modifyColumnType(reportType, "Integer");
		
	}
	
	@Override
	public List<String> getUpgradeCMD(int oldVersion, int newVersion){
		return null;
	}

}
