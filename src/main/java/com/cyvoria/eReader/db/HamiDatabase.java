package com.cyvoria.eReader.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.LinkedList;
import java.util.List;

public abstract class HamiDatabase extends SQLiteOpenHelper{
	/**
	 * These lists are created fresh at the start of onCreate and onUpgrade. createTables sets
	 * mCreateTables to null, so addCreateTable works only inside the init hooks.
	 */
	private List<AbstractDBTable> mCreateTables;
	private List<AbstractDBTable> mUpgradeTables;
	protected Object syncdb = new Object();

	public HamiDatabase(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}
	
	// Enable write-ahead logging when the DB is writable
	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
		// Write-ahead logging cannot be turned on for a read-only connection.
		if (!db.isReadOnly()) {
			db.enableWriteAheadLogging();
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		mCreateTables = new LinkedList<AbstractDBTable>();

		synchronized (syncdb) {
			try {
				// Tables are registered first, then created, then the finish hook runs, so that
				// hook can rely on the tables existing.
				initCreateTable(db);

				createTables(db);

				initCreateFinish(db);
			} catch(Exception e) {
				e.printStackTrace();
				throw new RuntimeException(e);
			}
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldV, int newV) {
		mCreateTables = new LinkedList<AbstractDBTable>();
		mUpgradeTables = new LinkedList<AbstractDBTable>();

		synchronized (syncdb) {
			try {
				// Tables the subclass adds through addCreateTable are created with IF NOT EXISTS,
				// so tables that already exist are left as they are.
				initUpgradeTable(db, oldV, newV);

				createTables(db);

				initUpgradeFinish(db, oldV, newV);
			} catch(Exception e) {
				e.printStackTrace();
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * 加入要建立的資料表
	 * @param db -> 資料庫
	 */
	protected abstract void initCreateTable(SQLiteDatabase db);

	/**
	 * 建表完成後的處理
	 * @param db -> 資料庫
	 */
	protected abstract void initCreateFinish(SQLiteDatabase db);


	/**
	 * 升級時加入要建立的資料表
	 * @param db -> 資料庫
	 */
	protected abstract void initUpgradeTable(SQLiteDatabase db, int oldV, int newV);

	/**
	 * 升級建表完成後的處理
	 * @param db -> 資料庫
	 */
	protected abstract void initUpgradeFinish(SQLiteDatabase db, int oldV, int newV);

	protected void addCreateTable(AbstractDBTable abstractTable) {
		mCreateTables.add(abstractTable);
	}

	protected void addUpgradeTable(AbstractDBTable abstractTable) {
		mUpgradeTables.add(abstractTable);
	}

	private void createTables(SQLiteDatabase db) {
		if(mCreateTables == null || mCreateTables.size() < 1) {
			return ;
		}

		// A single transaction, so either every table is created or none is. On an exception the
		// work is rolled back, logged and rethrown, so the finish hook does not run.
		db.beginTransaction();
		try {
			for(AbstractDBTable abstracTable : mCreateTables ) {
				db.execSQL(abstracTable.getCreateTableCMD());
			}

			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		} finally {
			db.endTransaction();
			// Cleared and set to null after each run, so a later callback starts from a new list.
			mCreateTables.clear();
			mCreateTables = null;
		}
	}


	@Override
	public SQLiteDatabase getWritableDatabase() {
		return super.getWritableDatabase();
	}


}
