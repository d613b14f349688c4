/*
 * Names the VirtualFolderDetail table's columns, a folderId and a chapterId per row, and registers
 * the table with auto-increment on _id and no other type change.
 */
package com.cyvoria.eReader.db.book.table;

import android.database.sqlite.SQLiteOpenHelper;

import com.cyvoria.eReader.db.AbstractDBTable;

import java.util.List;

public class VirtualFolderDetailTable extends AbstractDBTable {
	public static final String TABLE_NAME = "VirtualFolderDetail";

	public static String _id = "_id";
	public static final String folderId = "folderId";

	public static final String chapterId = "chapterId";

	public VirtualFolderDetailTable(SQLiteOpenHelper dbHelper) {
		super(dbHelper, TABLE_NAME, VirtualFolderDetailTable.class);
		addAutoIncrement("_id");
	}

	@Override
	public List<String> getUpgradeCMD(int oldVersion, int newVersion) {
		return null;
	}

}
