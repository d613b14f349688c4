/*
 * Reads and writes string values by key in the catalystLocalStorage table of the database that
 * MockReactDatabaseSupplier opens, with one row per write.
 */
package com.htc.glassesca.record

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import com.htc.glassesca.mock.MockReactDatabaseSupplier

/**
 * Key-value properties kept in the storage table of the app's database; a missing key reads as "".
 */
object Settings {
    fun getProperty(context: Context, key: String): String {
        val db = MockReactDatabaseSupplier.getInstance(context).get()
        // The key is bound as a query argument, only the first matching row is read, and use
        // closes the cursor.
        db.rawQuery("SELECT value FROM catalystLocalStorage WHERE key = ?", arrayOf(key)).use { cursor ->
            return if (cursor.moveToFirst()) cursor.getString(0) else ""
        }
    }

    fun setProperty(context: Context, key: String, value: String) {
        val values = ContentValues().apply {
            put("key", key)
            put("value", value)
        }
        // With CONFLICT_REPLACE, a row that clashes on a unique column is replaced instead of
        // raising an error.
        MockReactDatabaseSupplier.getInstance(context).get()
            .insertWithOnConflict("catalystLocalStorage", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }
}
