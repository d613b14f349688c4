/*
 * Defines the download_info table. Its column names are public constants, and the constructor
 * passes each column's SQL type, plus an auto-increment _id, to AbstractDBTable.
 */
package com.cyvoria.eReader.db.download.table;

import android.database.sqlite.SQLiteOpenHelper;

import com.cyvoria.eReader.db.AbstractDBTable;

import java.util.List;

public class DownloadTable extends AbstractDBTable {
	
	public static final String TABLE_NAME = "download_info";

	public static final String thread_id = "thread_id";

	public static final String start_pos = "start_pos";

	public static final String end_pos = "end_pos";

	public static final String compelete_size = "compelete_size";
	
	public static final String url = "url";
	
	/**
	 * Unlike the other columns, contentExtra gets no type call here. On upgraded databases the
	 * version 2 patch adds it as text.
	 */
	public static final String contentExtra = "contentExtra";

	public DownloadTable(SQLiteOpenHelper helper) {
		super(helper, TABLE_NAME, DownloadTable.class);
		addAutoIncrement("_id");
		modifyColumnType(thread_id, "INTEGER");
		modifyColumnType(start_pos, "INTEGER");
		modifyColumnType(end_pos, "INTEGER");
		modifyColumnType(compelete_size, "INTEGER");
		modifyColumnType(url, "char");
	}

	@Override
	public List<String> getUpgradeCMD(int oldVersion, int newVersion) {
		return null;
	}

}
