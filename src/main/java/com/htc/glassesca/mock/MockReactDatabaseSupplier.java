/*
 * Supplies one shared in-memory SQLite database holding a catalystLocalStorage key/value table,
 * created on first use and created again after a close. Its data lasts only until
 * clearAndCloseDatabase or deleteDatabase closes it.
 */
package com.htc.glassesca.mock;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class MockReactDatabaseSupplier {
    static MockReactDatabaseSupplier instance = null;
    private SQLiteDatabase mMockDb;

    public static MockReactDatabaseSupplier getInstance(Context context){
        if(instance == null) {
            instance = new MockReactDatabaseSupplier(context);
        }
        return instance;
    }

    public MockReactDatabaseSupplier(Context context) {
    }

    // Lazily creates an in-memory database with the storage table
    public synchronized SQLiteDatabase getWritableDatabase() {
        if (mMockDb == null || !mMockDb.isOpen()) {
            // SQLiteDatabase.create(null) opens a memory-backed database with the default cursor
            // factory, so a reopen after close starts with an empty table.
            mMockDb = SQLiteDatabase.create(null);
            createStorageTable(mMockDb);
        }

        return mMockDb;
    }

    public synchronized SQLiteDatabase get() {
        return getWritableDatabase();
    }

    private void createStorageTable(SQLiteDatabase mDb) {
        mDb.execSQL("CREATE TABLE IF NOT EXISTS catalystLocalStorage (key TEXT PRIMARY KEY, value TEXT NOT NULL)");
    }

    public synchronized void clearAndCloseDatabase() {
        if (mMockDb != null) {
            mMockDb.close();
            mMockDb = null;
        }
    }

    public boolean deleteDatabase() {
        synchronized (this) {
            clearAndCloseDatabase();
        }
        return true;
    }

}
