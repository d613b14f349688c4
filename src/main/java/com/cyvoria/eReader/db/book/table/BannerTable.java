package com.cyvoria.eReader.db.book.table;

import android.database.sqlite.SQLiteOpenHelper;

import com.cyvoria.eReader.db.AbstractDBTable;

import java.util.List;

/**
 * Declares the Banner table's name and columns and passes the helper, name and this class to
 * AbstractDBTable. The constructor calls addAutoIncrement on _id and types priority as Integer;
 * getUpgradeCMD returns null for any version pair.
 */
public class BannerTable extends AbstractDBTable {

	public static final String TABLE_NAME = "Banner";
	public static String _id = "_id";

	public static final String userId = "userId";
	public static final String dataId = "dataId";
	public static final String title = "title";
	public static final String platform = "platform";
	public static final String device = "device";
	public static final String type = "type";
	public static final String pic = "pic";
	public static final String url = "url";
	public static final String priority = "priority";
	/**
	 * startTime and endTime get no modifyColumnType call, unlike the time columns of the audio
	 * list table, which are typed Integer.
	 */
	public static final String startTime = "startTime";
	public static final String endTime = "endTime";

	public BannerTable(SQLiteOpenHelper helper) {
		super(helper, TABLE_NAME,BannerTable.class);
		addAutoIncrement(_id);
		// priority is the only column given an explicit type in this table.
		modifyColumnType(priority, "Integer");
	}

	@Override
	public List<String> getUpgradeCMD(int oldVersion, int newVersion) {
		return null;
	}

}
