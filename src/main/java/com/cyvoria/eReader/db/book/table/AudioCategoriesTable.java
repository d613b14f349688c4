package com.cyvoria.eReader.db.book.table;

import android.database.sqlite.SQLiteOpenHelper;

import com.cyvoria.eReader.db.AbstractDBTable;

import java.util.List;

/**
 * Declares the AudioCategories table's name and columns and passes the helper, name and this class
 * to AbstractDBTable. The constructor calls addAutoIncrement on _id and types only priority as
 * Integer; getUpgradeCMD returns null.
 */
public class AudioCategoriesTable extends AbstractDBTable {
	public static final String TABLE_NAME = "AudioCategories";
	public static String _id = "_id";

	public static final String userId = "userId";
	public static final String packageId = "packageId";
	public static final String categoryId = "categoryId";
	public static final String categoryName = "categoryName";
	public static final String priority = "priority";

	public AudioCategoriesTable(SQLiteOpenHelper helper) {
		super(helper, TABLE_NAME,AudioCategoriesTable.class);
		addAutoIncrement(_id);
		// categoryId and packageId get no type call, so priority is the only column given an
		// explicit type.
		modifyColumnType(priority, "Integer");
	}

	@Override
	public List<String> getUpgradeCMD(int oldVersion, int newVersion) {
		return null;
	}

}
