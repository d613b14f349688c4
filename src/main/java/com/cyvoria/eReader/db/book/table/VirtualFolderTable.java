/*
 * Names the VirtualFolder table's columns and registers the table with auto-increment on _id. No
 * type change is made, so startTime, endTime and readChapterId keep the base class's type.
 */
package com.cyvoria.eReader.db.book.table;

import android.database.sqlite.SQLiteOpenHelper;

import com.cyvoria.eReader.db.AbstractDBTable;

import java.util.List;

public class VirtualFolderTable extends AbstractDBTable {

	public static final String TABLE_NAME = "VirtualFolder";
	public static String _id = "_id";
	public static final String folderId = "folderId";
	public static final String userId = "userId";
	public static final String name = "name";
	public static final String startTime = "startTime";
	public static final String endTime = "endTime";
	public static final String readChapterId = "readChapterId";

	public VirtualFolderTable(SQLiteOpenHelper dbHelper) {
		super(dbHelper, TABLE_NAME, VirtualFolderTable.class);
		addAutoIncrement("_id");
	}

	@Override
	public List<String> getUpgradeCMD(int oldVersion, int newVersion) {
		return null;
	}

}
