package com.cyvoria.eReader.db.book.table;

import android.database.sqlite.SQLiteOpenHelper;

import com.cyvoria.eReader.db.AbstractDBTable;

import java.util.List;

/**
 * Declares the BlogCategories table's name and columns and passes the helper, name and this class
 * to AbstractDBTable. The constructor calls addAutoIncrement on _id and types lastModified and
 * listorder as Integer; getUpgradeCMD returns null.
 */
public class BlogCategoriesTable extends AbstractDBTable {
	public static final String TABLE_NAME = "BlogCategories";
	public static String _id = "_id";
	public static final String userId = "userId";
	public static final String categoryId = "categoryId";
	public static final String lastModified = "lastModified";
	public static final String listorder = "listorder";
	public static final String categoryName = "categoryName";

	public BlogCategoriesTable(SQLiteOpenHelper helper) {
		super(helper, TABLE_NAME,BlogCategoriesTable.class);
		addAutoIncrement(_id);
		// categoryId and categoryName get no type call.
		modifyColumnType(lastModified, "Integer");
		modifyColumnType(listorder, "Integer");
	}

	@Override
	public List<String> getUpgradeCMD(int oldVersion, int newVersion) {
		return null;
	}

}
