/*
 * Names the SubCategory table's columns and registers the table with auto-increment on _id. No
 * column type is changed here, so subCategoryType gets no Integer call, unlike the type columns in
 * other tables.
 */
package com.cyvoria.eReader.db.book.table;

import android.database.sqlite.SQLiteOpenHelper;

import com.cyvoria.eReader.db.AbstractDBTable;

import java.util.List;

public class SubCategoryTable extends AbstractDBTable {
	public static final String TABLE_NAME = "SubCategory";

	public static String _id = "_id";
	public static final String categoryId = "categoryId";
	public static final String subCategoryId = "subCategoryId";
	public static final String subCategoryName = "subCategoryName";
	public static final String subCategoryType = "subCategoryType";


	public SubCategoryTable(SQLiteOpenHelper dbHelper) {
		super(dbHelper, TABLE_NAME, SubCategoryTable.class);
		addAutoIncrement("_id");
	}

	@Override
	public List<String> getUpgradeCMD(int oldVersion, int newVersion) {
		// Null is returned for any oldVersion and newVersion.
		return null;
	}
}
