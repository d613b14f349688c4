/*
 * Abstract content provider whose helpers run delete, insert, update, query and bulk insert on a
 * BaseDatabase table, notifying the given Uri when rows changed. Insert paths take the column list
 * from a table class's static final field names, so every declared column is written, NULL where
 * no value is given. bulkInsert compiles one INSERT with a placeholder per column and binds each
 * row in that order within one transaction. Errors are printed and turned into -1, null or skipped
 * rows rather than thrown.
 */
package zk.android.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.util.Log;

import java.util.List;

public abstract class BaseDBProvider extends ContentProvider {

	/**
	 * Its result is what onCreate reports to the platform as provider start success.
	 */
	public abstract boolean initCreate();

	@Override
	public abstract int bulkInsert(Uri uri, ContentValues[] values);

	@Override
	public boolean onCreate() {
		return initCreate();
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	protected static final String GetUriPath(Uri uri) {
		final String param = uri.toString();
		int lastIndex = param.lastIndexOf("/");
		String result = param.substring(lastIndex + 1, param.length());
		return result;
	}

	/**
	 * count stays -1 if the delete throws; observers are notified only when a row was removed and
	 * isNotify is true.
	 */
	protected int delete(BaseDatabase db, String tableName, Uri uri, String where, String[] whereArgs, boolean isNotify) {
		final SQLiteDatabase database = db.getWritableDatabase();
		int count = -1;
		try {
			count = database.delete(tableName, where, whereArgs);
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (count > 0) {
			if (isNotify) {
				getContext().getContentResolver().notifyChange(uri, null);
			}
		}
		return count;

	}

	/**
	 * Returns null when the table class has no column fields; if the insert throws, newKey becomes
	 * 0, id 0 is appended to the Uri and nothing is notified. The row id is narrowed to int.
	 */
	protected Uri insert(BaseDatabase db, String tableName, Class<?> tableClass, Uri uri, ContentValues initialValues, boolean isNotify) {
		final SQLiteDatabase sqldb = db.getWritableDatabase();
		String column = "";
		long key = 0;
		int newKey = (int) key;
		List<String> listSt = BaseDBTable.getTableFieldString(tableClass);
		if (listSt != null) {
			try {
				if (listSt.size() > 0) {
					try {
						// fill every table column missing from the values with NULL
						for (int i = 0; i < listSt.size(); i++) {
							column = listSt.get(i);
							// Missing columns are added so they are stored as explicit NULL.
							if (initialValues.get(column) == null) {
								initialValues.putNull(column);
							}
						}
						if (initialValues != null) {
							newKey = (int) sqldb.insert(tableName, null, initialValues);
						}
					} catch (Exception e) {
						Log.w("insert", "ERROR tableName=" + tableName + ", column=" + column);
						e.printStackTrace();
						newKey = 0;
					}
					listSt.clear();
				} else {
					return null;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
			if (newKey > 0) {
				if (isNotify) {
					getContext().getContentResolver().notifyChange(uri, null);
				}
			}
			return ContentUris.withAppendedId(uri, newKey);
		} else {
			return null;
		}
	}

	protected int update(BaseDatabase db, String tableName, Uri uri, ContentValues values, String where, String[] whereArgs, boolean isNotify) {
		final SQLiteDatabase database = db.getWritableDatabase();
		int count = -1;
		try {
			count = database.update(tableName, values, where, whereArgs);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (count > 0) {
			if (isNotify) {
				getContext().getContentResolver().notifyChange(uri, null);
			}
		}
		return count;
	}

	/**
	 * Returns null when the query throws; setNotificationUri lets the cursor hear the notifyChange
	 * calls the write helpers make for the same Uri.
	 */
	protected Cursor query(BaseDatabase db, String tableName, Uri uri, String[] projection, String selection, String[] selectionArgs, String orderBy,
			boolean isNotify) {
		final SQLiteDatabase database = db.getReadableDatabase();
		Cursor cursor = null;
		try {
			cursor = database.query(tableName, projection, selection, selectionArgs, null /* groupBy */, null /* having */, orderBy);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (cursor != null) {
			if (isNotify) {
				cursor.setNotificationUri(getContext().getContentResolver(), uri);
			}
		}
		return cursor;
	}

	/**
	 * A row whose binding or execution throws is logged and skipped, so the result counts rows
	 * written, or is -1 when setup fails and the transaction rolls back.
	 */
	protected int bulkInsert(BaseDatabase db, String tableName, Class<?> tableClass, Uri uri, ContentValues[] values, boolean isNotify) {
		int numInserted = 0;
		String column = "";
		final SQLiteDatabase database = db.getWritableDatabase();
		List<String> listSt = BaseDBTable.getTableFieldString(tableClass);
		if (listSt != null) {
			SQLiteStatement stat = null;
			try {
				if (listSt.size() > 0) {
					ContentValues cv;
					database.beginTransaction();
					stat = database.compileStatement(getPrepareCmd(listSt, tableName));
					int length = values.length;
					for (int i = 0; i < length; i++) {
						try {
							cv = values[i];
							for (int j = 0; j < listSt.size(); j++) {
								column = listSt.get(j);
								// SQLite parameters are 1-based, so column j binds placeholder j +
								// 1, matching getPrepareCmd's order.
								insertStatementCheck(stat, cv.get(column), j + 1);
							}
							stat.execute();
							// If another thread waits, this commits the rows so far and reopens
							// the transaction, so a later rollback keeps them.
							database.yieldIfContendedSafely();
							numInserted++;
						} catch (Exception e) {
							Log.w("bulkInsert", "ERROR tableName=" + tableName + ", column=" + column);
							e.printStackTrace();
							// A failed row is skipped and not counted.
						}
					}

					listSt.clear();
					// Without this mark, endTransaction in finally rolls the batch back.
					database.setTransactionSuccessful();
				}
			} catch (Exception e) {
				e.printStackTrace();
				numInserted = -1;
			} finally {
				if (stat != null) {
					stat.close();
				}
				if (database != null) {
					database.endTransaction();
				}
			}
			if (numInserted > 0) {
				if (isNotify) {
					getContext().getContentResolver().notifyChange(uri, null);
				}
			}
		}

		return numInserted;
	}

	/**
	 * Columns keep list order, e.g. table t with a and b gives INSERT INTO t(a,b) VALUES (?,?);
	 */
	protected String getPrepareCmd(List<String> listSt, String tableName) {
		StringBuilder sbColumns = new StringBuilder("(");
		String insertCMD = "INSERT INTO " + tableName + "(";
		String column;
		for (int i = 0; i < listSt.size(); i++) {
			column = listSt.get(i);
			if (i != listSt.size() - 1) {
				insertCMD += column + ",";
				sbColumns.append("?,");
			} else {
				insertCMD += column;
				sbColumns.append("?");
			}
		}
		insertCMD += ")";
		sbColumns.append(")");
		sbColumns.append(";");
		insertCMD += " VALUES " + sbColumns.toString();
		return insertCMD;
	}

	/**
	 * Picks the bind call from the value's runtime type; unlisted types and binding errors end as
	 * NULL.
	 */
	protected void insertStatementCheck(SQLiteStatement stat, Object value, int index) {
		try {
			if (value == null) {
				stat.bindNull(index);
				return;
			}
			// Booleans are stored as 1 or 0, as SQLiteDatabase.insert stores them.
			if (value instanceof String) {
				stat.bindString(index, String.valueOf(value));
			} else if (value instanceof Boolean) {
				stat.bindLong(index, (Boolean) value ? 1 : 0);
			} else if (value instanceof Integer || value instanceof Long || value instanceof Short) {
				stat.bindLong(index, ((Number) value).longValue());
			} else if (value instanceof Double || value instanceof Float) {
				stat.bindDouble(index, ((Number) value).doubleValue());
			} else if (value instanceof Byte) {
				stat.bindLong(index, (Byte) value);
			} else if (value instanceof byte[]) {
				stat.bindBlob(index, (byte[]) value);
			} else {
				stat.bindNull(index);
			}
		} catch (Exception e) {
			stat.bindNull(index);
		}
	}

}
