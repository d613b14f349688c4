/*
 * Declares the AudioBookList table's name and column-name constants and passes the helper, name
 * and this class to AbstractDBTable. The constructor then calls addAutoIncrement on _id and
 * modifyColumnType with "Integer" for online_date, offline_date and released. uniqueId, uniqueId2,
 * product ids, names, authors, cp and their "_ori" counterparts all get no modifyColumnType call.
 * getUpgradeCMD returns null whatever versions it is given.
 */
package com.cyvoria.eReader.db.book.table;

import android.database.sqlite.SQLiteOpenHelper;

import com.cyvoria.eReader.db.AbstractDBTable;

import java.util.List;

public class AudioBookListTable extends AbstractDBTable {
	public static final String TABLE_NAME = "AudioBookList";
	public static String _id = "_id";

	public static final String uniqueId = "uniqueId";
	public static final String uniqueId2 = "uniqueId2";
	public static final String userId = "userId";
	public static final String packageId = "packageId";
	public static final String categoryId = "categoryId";
	public static final String ori_categoryId = "ori_categoryId";
	public static final String product_id = "product_id";
	public static final String product_name = "product_name";
	public static final String desc = "desc";
	public static final String cover_path = "cover_path";
	public static final String author = "author";
	public static final String author_ori = "author_ori";
	public static final String cp = "cp";
	public static final String cp_ori = "cp_ori";
	public static final String released = "released";
	public static final String online_date = "online_date";
	public static final String offline_date = "offline_date";

	public AudioBookListTable(SQLiteOpenHelper helper) {
		super(helper, TABLE_NAME,AudioBookListTable.class);
		addAutoIncrement(_id);
		// Only these three columns get an explicit type here; the id, name, author and path
		// constants above are left to whatever AbstractDBTable does with columns that get no call.
		modifyColumnType(online_date, "Integer");
		modifyColumnType(offline_date, "Integer");
		modifyColumnType(released, "Integer");
	}

	@Override
	public List<String> getUpgradeCMD(int oldVersion, int newVersion) {
		return null;
	}

}
