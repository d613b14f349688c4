/*
 * Names the columns of the MissionSignIn table and sets the table up through AbstractDBTable,
 * marking _id as auto-increment and typing dataId as Integer, with no upgrade commands.
 */
package com.cyvoria.eReader.db.book.table;

import android.database.sqlite.SQLiteOpenHelper;

import com.cyvoria.eReader.db.AbstractDBTable;

import java.util.List;

/**
 * 签到表
 */
public class MissionSignInTable extends AbstractDBTable {

	public static final String TABLE_NAME = "MissionSignIn";

	public static String _id = "_id";


	public static final String userId = "userId";

	public static final String dataId = "dataId";

	/**
	 * created_at gets no explicit type in the constructor, unlike dataId.
	 */
	public static final String created_at = "created_at";

	public MissionSignInTable(SQLiteOpenHelper helper) {
		super(helper, TABLE_NAME, MissionSignInTable.class);
		addAutoIncrement(_id);
		modifyColumnType(dataId, "Integer");

	}

	@Override
	public List<String> getUpgradeCMD(int oldVersion, int newVersion) {
		return null;
	}

}
