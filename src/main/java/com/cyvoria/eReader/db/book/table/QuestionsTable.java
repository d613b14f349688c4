/*
 * Declares the column names of the Questions table and configures the table through
 * AbstractDBTable. It marks _id as auto-increment and types isVisible as tinyint(1) with 1 as the
 * extra argument, and it gives no upgrade commands.
 */
package com.cyvoria.eReader.db.book.table;

import android.database.sqlite.SQLiteOpenHelper;

import com.cyvoria.eReader.db.AbstractDBTable;

import java.util.List;

// 调查问题表
public class QuestionsTable extends AbstractDBTable {
	public static final String TABLE_NAME = "Questions";

	public static String _id = "_id";

	/**
	 * qId is a separate column from the auto-increment _id.
	 */
	public static final String qId = "qId";
	public static final String question = "question";
	public static final String solution = "solution";
	public static final String startTime = "startTime";
	public static final String lastmodifiedTime = "lastmodifiedTime";
	public static final String isVisible = "isVisible";

	public QuestionsTable(SQLiteOpenHelper helper) {
		super(helper, TABLE_NAME, QuestionsTable.class);
		addAutoIncrement(_id);
		modifyColumnType(isVisible, "tinyint(1)", 1);
	}

	@Override
	public List<String> getUpgradeCMD(int oldVersion, int newVersion) {
		return null;
	}

}
