/*
 * Keeps one shared database helper for book data, built on the first getDatabase call and opened
 * at once. The create and upgrade hooks put the database in a shared static field when they start
 * and clear it when they finish. getDatabase hands out the helper only while that field is null.
 */
package com.cyvoria.eReader.db.book;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.cyvoria.eReader.db.HamiDatabase;

public class BookDB3 extends HamiDatabase
{

    public static final int DATABASE_VER = 12;
    public static final String DATABASE_NAME = "hamibook_database";

    // Returns null while a create or upgrade is still in progress
    public static final synchronized HamiDatabase getDatabase(Context context)
    {
        if (openHelper == null)
        {
            openHelper = new BookDB3(context);
            // Opens the database now rather than waiting for the first query.
            openHelper.getReadableDatabase();
        }
        if (syncdb != null)
            return null;
        else
            return openHelper;
    }

    public BookDB3(Context context)
    {
        super(context, DATABASE_NAME, null, DATABASE_VER);
        // syncdb is static, so building a helper also clears any marker left by an earlier one.
        syncdb = null;
    }

    @Override
    protected void initCreateTable(SQLiteDatabase db)
    {
        syncdb = db;
    }

    @Override
    protected void initCreateFinish(SQLiteDatabase db)
    {
        syncdb = null;
    }

    @Override
    protected void initUpgradeTable(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        syncdb = db;

    }

    @Override
    protected void initUpgradeFinish(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        syncdb = null;
    }


    /**
     * Non-null only between a create or upgrade start hook and its matching finish hook.
     */
    private static SQLiteDatabase syncdb;

    private static HamiDatabase openHelper;

}
