package com.cyvoria.eReader.db.book.table;

import android.database.sqlite.SQLiteOpenHelper;

import com.cyvoria.eReader.db.AbstractDBTable;

import java.util.List;

/**
 * Declares the AudioTrack table's name and columns and passes the helper, name and this class to
 * AbstractDBTable. The constructor calls addAutoIncrement on _id, then types id, priority and
 * file_length as Integer, leaving the ids, name, content and url without a modifyColumnType call.
 * getUpgradeCMD returns null for any versions.
 */
public class AudioTrackTable extends AbstractDBTable {
	public static final String TABLE_NAME = "AudioTrack";
	public static String _id = "_id";

	public static final String uniqueId = "uniqueId";
	public static final String userId = "userId";
	public static final String packageId = "packageId";
	public static final String categoryId = "categoryId";
	/**
	 * A separate column from the auto-increment _id; both constants exist side by side and only
	 * _id goes through addAutoIncrement.
	 */
	public static final String id = "id";
	public static final String product_id = "product_id";
	public static final String priority = "priority";
	public static final String name = "name";
	public static final String content = "content";
	public static final String file_length = "file_length";
	public static final String url = "url";

	public AudioTrackTable(SQLiteOpenHelper helper) {
		super(helper, TABLE_NAME,AudioTrackTable.class);
		addAutoIncrement(_id);
		// id is typed Integer here while the other id-like columns above get no call.
		modifyColumnType(id, "Integer");
		modifyColumnType(priority, "Integer");
		modifyColumnType(file_length, "Integer");
	}

	@Override
	public List<String> getUpgradeCMD(int oldVersion, int newVersion) {
		return null;
	}

}
