/*
 * Builds a CREATE TABLE IF NOT EXISTS statement for one table, taking column names from the static
 * final fields of a table class by reflection. Subclasses configure it first: an autoincrement
 * integer id or primary keys, plus per-column types and defaults, otherwise TEXT with no default.
 * getCreateTableCMD consumes that setup, clearing the type, default and key collections, so a
 * second call yields plain TEXT columns with only the autoincrement id kept.
 */
package zk.android.db;

import android.database.sqlite.SQLiteOpenHelper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class BaseDBTable {
	private final static String PRIMARY_KEY_TYPE = "PRIMARY KEY";

	private final static String DEFAULT_TYPE = "TEXT";

	private final static String CREATE_HEAD = "CREATE TABLE IF NOT EXISTS ";

	protected final SQLiteOpenHelper mHelper;

	private String mTableName;
	
	private Class<?> mTableClass;
	
	/**
	 * Name of the INTEGER PRIMARY KEY AUTOINCREMENT column put before the field columns; empty or
	 * null means none.
	 */
	private String _ID = "";

	/**
	 * One entry makes that column's definition carry PRIMARY KEY; several become a composite key
	 * clause at the end.
	 */
	private List<String> PRIMARY_KEY_IDs;

	private Map<String, String> COLUMNS_TYPE_IDs;

	private Map<String, Object> DEFAULT_VALUE_IDs;

	protected BaseDBTable(SQLiteOpenHelper helper, String table,Class<?> classTable) {
		mHelper = helper;
		this.mTableName = table;
		this.mTableClass = classTable;
	}

	public String getCreateTableCMD() {
		return prepareCreateCMD(composeFieldCMD());
	}

	/**
	 * Sets the autoincrement id and drops any primary keys, since the two exclude each other here;
	 * null or empty is ignored.
	 */
	protected final void addAutoIncrement(String _ID) {
		if (_ID == null || "".equals(_ID)) {
			return;
		}
		this._ID = _ID;
		PRIMARY_KEY_IDs = null;
	}

	/**
	 * Replaces any earlier keys and the autoincrement id with this single key.
	 */
	protected final void setPrimaryKey(String key) {
		if (key == null || "".equals(key)) {
			return;
		}
		_ID=null;
		PRIMARY_KEY_IDs=new ArrayList<String>();
		PRIMARY_KEY_IDs.add(key);
	}

	protected final void addPrimaryKey(String key) {
		if (key == null || "".equals(key)) {
			return;
		}
		_ID=null;
		if (PRIMARY_KEY_IDs == null) {
			PRIMARY_KEY_IDs=new ArrayList<String>();
		}
		PRIMARY_KEY_IDs.add(key);
	}

	protected final void modifyColumnType(String name, String type) {
		if (COLUMNS_TYPE_IDs == null) {
			COLUMNS_TYPE_IDs=new HashMap<String, String>();
		}
		COLUMNS_TYPE_IDs.put(name, type);
	}

	protected final void modifyColumnType(String name, String type, String defaultValue) {
		if (COLUMNS_TYPE_IDs == null) {
			COLUMNS_TYPE_IDs=new HashMap<String, String>();
		}
		COLUMNS_TYPE_IDs.put(name, type);
		if (DEFAULT_VALUE_IDs == null) {
			DEFAULT_VALUE_IDs=new HashMap<String, Object>();
		}
		DEFAULT_VALUE_IDs.put(name, defaultValue);
	}

	/**
	 * Integer defaults are written unquoted (DEFAULT 0), string defaults quoted (DEFAULT 'x').
	 */
	protected final void modifyColumnType(String name, String type, int defaultValue) {
		if (COLUMNS_TYPE_IDs == null) {
			COLUMNS_TYPE_IDs=new HashMap<String, String>();
		}
		COLUMNS_TYPE_IDs.put(name, type);
		if (DEFAULT_VALUE_IDs == null) {
			DEFAULT_VALUE_IDs=new HashMap<String, Object>();
		}
		DEFAULT_VALUE_IDs.put(name, defaultValue);
	}

	
	/**
	 * use reflection
	 * @return names of the static final fields of the table class, except TABLE_NAME.
	 */
	private List<String> getTableFieldString() {
		return getTableFieldString(mTableClass);
	}
	
	/**
	 * use reflection
	 * @return names of the static final fields of the given class, except TABLE_NAME.
	 */
	public final static List<String> getTableFieldString(Class<?> tableClass) {
		List<String> listSt=new ArrayList<String>();
		Field value;
		final Field[] arrField = tableClass.getDeclaredFields();
		for (int i = 0; i < arrField.length; i++) {
			value = arrField[i];
			final int mod = value.getModifiers();
			if (Modifier.isFinal(mod) && Modifier.isStatic(mod)) {
				if (!"TABLE_NAME".equals(value.getName())) {
					listSt.add(value.getName());
				}
			}
		}
		return listSt;
	}

	/**
	 * E.g. _ID "_id" and one field name of default type give CREATE TABLE IF NOT EXISTS t( _id
	 * INTEGER PRIMARY KEY AUTOINCREMENT, 'name' TEXT  );
	 */
	private String prepareCreateCMD(String fieldCMD) {
		String pk = "";
		if (_ID != null && !"".equals(_ID)) {
			pk = _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, ";
		}
		String cmd = CREATE_HEAD + mTableName + "( " + pk + fieldCMD + ");";
		return cmd;
	}

	private String composeFieldCMD() {
		String fieldName = "", fieldType = DEFAULT_TYPE;
		final List<String> listSt = getTableFieldString();
		final StringBuilder columns=new StringBuilder();
		for (int i = 0; i < listSt.size(); i++) {
			fieldType = DEFAULT_TYPE;
			fieldName = listSt.get(i);
			if (COLUMNS_TYPE_IDs != null) {
				// remove rather than get, so each type is used once and leftovers are cleared
				// below.
				fieldType = COLUMNS_TYPE_IDs.remove(fieldName);
				if (fieldType == null || "".equals(fieldType)) {
					fieldType = DEFAULT_TYPE;
				}
			}
			columns.append("'"+fieldName+"' ");
			columns.append(fieldType);
			// A lone primary key column gets no DEFAULT clause.
			if (PRIMARY_KEY_IDs != null && PRIMARY_KEY_IDs.size()==1 && fieldName.equals(PRIMARY_KEY_IDs.get(0))) {
				columns.append(" " + PRIMARY_KEY_TYPE);
			} else {
				columns.append(" ");
				if (DEFAULT_VALUE_IDs != null) {
					Object defaultValue = DEFAULT_VALUE_IDs.remove(fieldName);
					if (defaultValue instanceof Integer) {
						int iv = (Integer) defaultValue;
						columns.append("DEFAULT " + iv);
					} else if (defaultValue != null) {
						String sv = (String) defaultValue;
						columns.append("DEFAULT '" + sv + "'");
					}
				}
			}
			if (i == listSt.size() - 1) {
				columns.append(" ");
			} else {
				columns.append(" ,");
			}
		
		}
		
		// Composite keys become a table constraint, e.g. keys a and b add , PRIMARY KEY ( a, b  ).
		if(PRIMARY_KEY_IDs!=null&&PRIMARY_KEY_IDs.size()>1){
			columns.append(", PRIMARY KEY ( ");
			for(int i=0;i<PRIMARY_KEY_IDs.size();i++){
				columns.append(PRIMARY_KEY_IDs.get(i));
				if(i==PRIMARY_KEY_IDs.size()-1){
					columns.append(" ");
				}else{
					columns.append(", ");
				}
			}
			columns.append(" ) ");
		}
		
		if(COLUMNS_TYPE_IDs!=null){
			COLUMNS_TYPE_IDs.clear();
		}
		
		if(DEFAULT_VALUE_IDs!=null){
			DEFAULT_VALUE_IDs.clear();
		}
		
		if(PRIMARY_KEY_IDs!=null){
			PRIMARY_KEY_IDs.clear();
		}
		listSt.clear();
		return columns.toString();
	}

}
