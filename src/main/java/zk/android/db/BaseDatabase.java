/*
 * SQLite open helper that builds tables from BaseDBTable objects: onCreate and onUpgrade reset a
 * pending list, call a subclass hook (initCreateTable, or initUpgradeTable running version
 * patches) that may queue tables with addCreateTable, run every queued CREATE in one transaction,
 * then call the finish hook. Both run under the static syncdb lock, also held while opening a
 * writable database.
 */
package zk.android.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.LinkedList;
import java.util.List;

/**
 * extends BaseDatabase or. new Database(){}
 * 
 * 
 */
public abstract class BaseDatabase extends SQLiteOpenHelper {

	protected abstract void initCreateTable(SQLiteDatabase db);

	protected abstract void initUpgradeFinish(SQLiteDatabase db, int oldVersion, int newVersion);

	protected abstract void initCreateFinish(SQLiteDatabase db);

	/**
	 * The patch at index v - 1 upgrades from version v to v + 1.
	 */
	protected static final LinkedList<Patch> PATCHES = new LinkedList<Patch>();

	protected static class Patch {
		public void apply(BaseDatabase base, SQLiteDatabase db) {

		}
	}

	/**
	 * Static, so every instance shares one lock; Java monitors are reentrant, so callbacks
	 * triggered inside getWritableDatabase can take it again.
	 */
	protected static Object syncdb = new Object();

	private List<BaseDBTable> mCreateTables;

	private List<BaseDBTable> mUpgradeTables;

	public BaseDatabase(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	// when you add a table on sqlite. please change version to upgrades
	@Override
	public void onCreate(SQLiteDatabase db) {
		mCreateTables = new LinkedList<BaseDBTable>();
		synchronized (syncdb) {
		try {
			initCreateTable(db);
		createTables(db);
				initCreateFinish(db);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
			}
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		mCreateTables = new LinkedList<BaseDBTable>();
		mUpgradeTables = new LinkedList<BaseDBTable>();
		synchronized (syncdb) {
		try {
			initUpgradeTable(db, oldVersion, newVersion);
		createTables(db);
				initUpgradeFinish(db, oldVersion, newVersion);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
			}
		}
	}

	protected void addCreateTable(BaseDBTable mTable) {
		mCreateTables.add(mTable);
	}

	protected void addUpgradeTable(BaseDBTable mTable) {
		mUpgradeTables.add(mTable);
	}

	/**
	 * A failing statement is printed and the batch rolls back without an exception reaching the
	 * caller; after a batch runs the list is null, so addCreateTable fails until the next onCreate
	 * or onUpgrade.
	 */
	private void createTables(SQLiteDatabase db) {
		if(mCreateTables==null||mCreateTables.size()<1){
			return;
		}
		db.beginTransaction();
				try {
			for (BaseDBTable table : mCreateTables) {
				db.execSQL(table.getCreateTableCMD());
			}
				db.setTransactionSuccessful();
				} catch (Exception e) {
			e.printStackTrace();
					} finally {
			db.endTransaction();
			mCreateTables.clear();
			mCreateTables = null;
			}
		}

	/**
	 * E.g. oldVersion 2 and newVersion 4 apply PATCHES.get(1) then PATCHES.get(2); a missing patch
	 * is rethrown as RuntimeException.
	 */
	protected void initUpgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
		try {
			int patch = oldVersion;
			for (; patch < newVersion; patch++) {
				PATCHES.get(patch - 1).apply(this, db);
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}
	
	@Override
	public SQLiteDatabase getWritableDatabase() {
		SQLiteDatabase db = null;
		 synchronized (syncdb) {
		try {
			 db = super.getWritableDatabase();
		} catch (Exception e) {
			e.printStackTrace();
		}
		 }
		return db;
	}
}
