/*
 * Builds a SQLite CREATE TABLE statement for a table whose columns are the names of the static
 * final fields declared on a given class. A subclass first calls the protected setters for an
 * auto-increment key, a single or composite primary key, and column types and defaults, and then
 * calls getCreateTableCMD. That call runs composeFieldCMD to list the columns, then
 * prepareCreateCMD to wrap them with the table name and any auto-increment key. Column settings
 * are kept in maps keyed by field name and are used up by one build, and each subclass supplies
 * its own upgrade statements.
 */
package com.cyvoria.eReader.db;

import android.database.sqlite.SQLiteOpenHelper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*
 * 初始化建立資料表格抽象類別
 */
public abstract class AbstractDBTable {

	// 預設的欄位資料型態
	private static final String DEFAULT_TYPE = "TEXT";
	/**
	 * Appended after a column's type when it is the only primary key, or put before a
	 * parenthesised column list when the key is composite.
	 */
	private static final String PRIMARY_KEY_TYPE = "PRIMARY KEY";
	/**
	 * Name of the auto-increment key column: empty means there is none, and null is set when a
	 * primary key is chosen instead, so the two kinds of key exclude each other.
	 */
	private String _ID = "";
	private static final String CREATE_HEAD = "CREATE TABLE IF NOT EXISTS ";
	protected final SQLiteOpenHelper mHelper;
	private String mTableName;
	private Class<?> mTableClass;

	/**
	 * Type overrides keyed by field name; any column without one gets TEXT.
	 */
	private Map<String, String> COLUMNS_TYPE_IDs;
	private List<String> PRIMARY_KEY_IDs;
	private Map<String, Object> DEFAULT_VALUE_IDs;

	/**
	 * 建構子
	 * @param lteerHelper -> SQLiteOpenHelper
	 * @param lpTblName -> 資料表名稱
	 * @param pClass -> 定義欄位的類別
	 */
	protected AbstractDBTable(SQLiteOpenHelper lteerHelper, String lpTblName, Class<?> pClass) {
		mHelper = lteerHelper;
		mTableName = lpTblName;
		mTableClass = pClass;
	}

	/**
	 * 取得升級資料表的sql命令
	 */
	public abstract List<String> getUpgradeCMD(int lnOldV, int lnNewV);

	public String getCreateTableCMD() {
		return prepareCreateCMD(composeFieldCMD());
	}

	/**
	 * 加入自動遞增的主鍵(_ID)
	 */
	protected final void addAutoIncrement(String lsKeyName) {
		// Null or empty names are ignored; dropping the primary key list makes the auto-increment
		// column the only key.
		if(lsKeyName != null && !"".equals(lsKeyName)) {
			this._ID = lsKeyName;
			PRIMARY_KEY_IDs = null;
		}
	}

	/**
	 * 設定單一主鍵(PRIMARY KEY)
	 */
	protected final void setPrimaryKey(String lsKeyName) {
		if(lsKeyName != null && !"".equals(lsKeyName)) {
			this._ID = null;
			// Replaces any earlier keys with this one, which is then written inline on its own
			// column.
			PRIMARY_KEY_IDs = new ArrayList<String>();
			PRIMARY_KEY_IDs.add(lsKeyName);
		}
	}

	/**
	 * 加入主鍵(PRIMARY KEY);可以有多個
	 */
	protected final void addPrimaryKey(String lsKeyName) {
		if(lsKeyName != null && !"".equals(lsKeyName)) {
			this._ID = null;
			// With two or more names the keys are written as a table-level PRIMARY KEY ( a, b )
			// clause instead of inline.
			if(PRIMARY_KEY_IDs == null) {
				PRIMARY_KEY_IDs = new ArrayList<String>();
			}	
			PRIMARY_KEY_IDs.add(lsKeyName);
		}
	}
	
	/**
	 * 修改欄位在建表的時候的type
	 */
	protected final void modifyColumnType(String lsColumnName, String lsType) {

		if(COLUMNS_TYPE_IDs == null) COLUMNS_TYPE_IDs = new HashMap<String, String>();
		COLUMNS_TYPE_IDs.put(lsColumnName, lsType);

	}

	/**
	 * 修改欄位在建表的時候的type和預設值
	 */
	protected final void modifyColumnType(String lsColumnName, String lsType, String lsDefaultValue) {

		if(COLUMNS_TYPE_IDs == null) COLUMNS_TYPE_IDs = new HashMap<String, String>();
		COLUMNS_TYPE_IDs.put(lsColumnName, lsType);

		if(DEFAULT_VALUE_IDs == null) DEFAULT_VALUE_IDs = new HashMap<String, Object>();
		DEFAULT_VALUE_IDs.put(lsColumnName, lsDefaultValue);
	}

	/**
	 * 修改欄位在建表的時候的type和預設值
	 */
	protected final void modifyColumnType(String lsColumnName, String lsType, int lnDefaultValue) {

		if(COLUMNS_TYPE_IDs == null) COLUMNS_TYPE_IDs = new HashMap<String, String>();
		COLUMNS_TYPE_IDs.put(lsColumnName, lsType);

		if(DEFAULT_VALUE_IDs == null) DEFAULT_VALUE_IDs = new HashMap<String, Object>();
		DEFAULT_VALUE_IDs.put(lsColumnName, lnDefaultValue);
	}

	/**
	 * 取得原本類別表格中的欄位對映
	 * @param none
	 */
	private List<String> getTableFieldString() {
		return getTableFieldString(mTableClass);
	}

	/**
	 * Column names are the names of the class's own static final fields, skipping TABLE_NAME and
	 * serialVersionUID; instance fields and inherited fields are left out. BaseDBProvider uses the
	 * same list to pick which columns to write.
	 */
	public static final List<String> getTableFieldString(Class<?> lpClass) {
		List<String> lpFieldList = new ArrayList<String>();
		Field[] lpFields = lpClass.getDeclaredFields();
		for(Field lpField : lpFields) {
			int lnModifiers = lpField.getModifiers();
			if(Modifier.isFinal(lnModifiers) && Modifier.isStatic(lnModifiers)) {
				String lsFieldName = lpField.getName();
				if("TABLE_NAME".equals(lsFieldName)) continue;
				if("serialVersionUID".equals(lsFieldName)) continue;
				lpFieldList.add(lsFieldName);
			}
		}

		return lpFieldList;
	}

	/**
	 * 拼裝將建表格的sql命令
	 * @param lsFieldCMD -> 欄位的命令
	 */
	private String prepareCreateCMD(String lsFieldCMD) {

		String lsKey = "";
		if (_ID != null && !"".equals(_ID)) {
			lsKey = _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, ";
		}
		// For fields NAME and AGE, auto-increment key "_id" and AGE set to INTEGER with default 0,
		// this gives CREATE TABLE IF NOT EXISTS tbl( _id INTEGER PRIMARY KEY AUTOINCREMENT, 'NAME'
		// TEXT  ,'AGE' INTEGER DEFAULT 0 );
		return CREATE_HEAD + mTableName + "( " + lsKey + lsFieldCMD + ");" ;		
	}

	/**
	 * 依照欄位陣列組合欄位命令
	 */
	private String composeFieldCMD() {
		List<String> lpFieldList = getTableFieldString();
		StringBuilder lpFieldCMD = new StringBuilder();
		
		for (int i = 0; i < lpFieldList.size(); i++) {
			String lsField = lpFieldList.get(i);

			// 取得欄位的類型
			String lsType = DEFAULT_TYPE;
			if (COLUMNS_TYPE_IDs != null) {
				// Removed rather than read, so each override is used once; an empty type falls
				// back to TEXT.
				String lsConstantType = COLUMNS_TYPE_IDs.remove(lsField);

				if (lsConstantType != null && !"".equals(lsConstantType)) {
					lsType = lsConstantType;
				}
			}
			lpFieldCMD.append("'");
			lpFieldCMD.append(lsField);
			lpFieldCMD.append("' ");
			lpFieldCMD.append(lsType);
			// Only a single key is written inline; with several keys every column goes through the
			// default-value branch.
			if(PRIMARY_KEY_IDs != null 
					&& PRIMARY_KEY_IDs.size() == 1 
					&& lsField.equals(PRIMARY_KEY_IDs.get(0))) {
				lpFieldCMD.append(" ");
				lpFieldCMD.append(PRIMARY_KEY_TYPE);
				
			} else {
				lpFieldCMD.append(" ");
				if(DEFAULT_VALUE_IDs != null) {
					// Integer defaults are written bare and any other value in single quotes, e.g.
					// "DEFAULT 0" against "DEFAULT 'abc'".
					Object lpDefaultVaule = DEFAULT_VALUE_IDs.remove(lsField);
					
					if(lpDefaultVaule instanceof Integer) {
						lpFieldCMD.append("DEFAULT " + (Integer)lpDefaultVaule);
					} else if(lpDefaultVaule != null) {
						lpFieldCMD.append("DEFAULT '" + (String)lpDefaultVaule + "'");
					}
				}
			}

			// 判斷是否為最後一個欄位
			if (i == lpFieldList.size() - 1) {
				lpFieldCMD.append(" ");
			} else {
				lpFieldCMD.append(" ,");
			}
		}
		
		// Keys A and B append ", PRIMARY KEY ( A, B  ) " after the last column.
		if(PRIMARY_KEY_IDs != null && PRIMARY_KEY_IDs.size() > 1) {
			lpFieldCMD.append(", ");
			lpFieldCMD.append(PRIMARY_KEY_TYPE);
			lpFieldCMD.append(" ( " );
			
			for(int i = 0 ; i < PRIMARY_KEY_IDs.size(); i++) {
				lpFieldCMD.append(PRIMARY_KEY_IDs.get(i));
				if (i == PRIMARY_KEY_IDs.size() - 1) {
					lpFieldCMD.append(" ");
				} else {
					lpFieldCMD.append(", ");
				}
			}
			
			lpFieldCMD.append(" ) " );
		}

		// Settings are cleared after each build, so a second getCreateTableCMD call gets all-TEXT
		// columns with no defaults or primary keys; only the auto-increment name in _ID remains.
		if(COLUMNS_TYPE_IDs != null)   COLUMNS_TYPE_IDs.clear();
		if(DEFAULT_VALUE_IDs != null)  DEFAULT_VALUE_IDs.clear();
		if(PRIMARY_KEY_IDs != null)   PRIMARY_KEY_IDs.clear();
		lpFieldList.clear();
		return lpFieldCMD.toString();
	}

}
