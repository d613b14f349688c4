/*
 * Declares the column names of the MissionExchange table as string constants and configures the
 * table through the AbstractDBTable base class. The constructor marks _id as auto-increment and
 * gives three columns the type Integer, and getUpgradeCMD supplies no upgrade commands.
 */
package com.cyvoria.eReader.db.book.table;

import android.database.sqlite.SQLiteOpenHelper;

import com.cyvoria.eReader.db.AbstractDBTable;

import java.util.List;

/**
 * 任务兑换表
 */
public class MissionExchangeTable extends AbstractDBTable {

	public static final String TABLE_NAME = "MissionExchange";

	/**
	 * Unlike the other names, _id is static but not final, so it is not a compile-time constant
	 * and every use reads this field.
	 */
	public static String _id = "_id";

	public static final String userId = "userId";

	public static final String dataId = "dataId";
	public static final String point = "point";
	public static final String icon_image = "icon_image";
	public static final String main_title = "main_title";
	public static final String sub_title = "sub_title";
	public static final String days = "days";
	public static final String start_time = "start_time";
	public static final String end_time = "end_time";
	public static final String point_id = "point_id";
	public static final String pkg_id = "pkg_id";
	public static final String name = "name";
	public static final String subname = "subname";

	public MissionExchangeTable(SQLiteOpenHelper helper) {
		super(helper, TABLE_NAME, MissionExchangeTable.class);
		addAutoIncrement(_id);
		// Only dataId, point and days get an explicit type, so the remaining columns keep whatever
		// the base class assigns.
		modifyColumnType(dataId, "Integer");
		modifyColumnType(point, "Integer");
		modifyColumnType(days, "Integer");
	}

	@Override
	public List<String> getUpgradeCMD(int oldVersion, int newVersion) {
		// Returns null for every version pair, so a caller that iterates the result must test for
		// null first.
		return null;
	}


}
