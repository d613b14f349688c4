/*
 * Names the SyncDeletedNote table's columns and registers the table, with auto-increment on _id
 * and an Integer noteType. lastModifiedTime and syncId get no type call.
 */
package com.cyvoria.eReader.db.book.table;

import android.database.sqlite.SQLiteOpenHelper;

import com.cyvoria.eReader.db.AbstractDBTable;

import java.util.List;

public class SyncDeletedNoteTable  extends AbstractDBTable
{
    
    
    /**
     * Unlike the final constants that follow, this field is not final; the constructor passes the
     * literal "_id", not this field.
     */
    public static String _id = "_id";
    
    public static final String TABLE_NAME = "SyncDeletedNote";
    public static final String syncId = "syncId";
    public static final String noteType = "noteType";
    public static final String lastModifiedTime = "lastModifiedTime";
    public static final String userId = "userId";
    
    public SyncDeletedNoteTable(SQLiteOpenHelper dbHelper) {
        super(dbHelper, TABLE_NAME, SyncDeletedNoteTable.class);
        addAutoIncrement("_id");
        modifyColumnType("noteType", "Integer");
    }

    @Override
    public List<String> getUpgradeCMD(int oldVersion, int newVersion) 
    {
        return null;
    }

}
