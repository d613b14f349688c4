/*
 * Names the Tickets table's columns, one per user, package and plan value, and registers the table
 * with auto-increment on _id. No column type is changed.
 */
package com.cyvoria.eReader.db.book.table;

import android.database.sqlite.SQLiteOpenHelper;

import com.cyvoria.eReader.db.AbstractDBTable;

import java.util.List;

public class TicketsTable extends AbstractDBTable 
{

    public static final String TABLE_NAME = "Tickets";
    
    public static String _id = "_id";
    public static final String userId="userId";
    public static final String packageId = "packageId";
    public static final String planId = "planId";
    public static final String planName = "planName";
    
    public TicketsTable(SQLiteOpenHelper dbHelper) 
    {
        super(dbHelper, TABLE_NAME, TicketsTable.class);
        addAutoIncrement("_id");
    }

    @Override
    public List<String> getUpgradeCMD(int oldVersion, int newVersion) 
    {
        return null;
    }
    
}
