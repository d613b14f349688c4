/*
 * Keeps one shared SQLite helper for the download database at version 2. A fresh install builds
 * DownloadTable and then adds the url index. An older install runs the numbered patches instead.
 * Both paths end with the same columns and index.
 */
package com.cyvoria.eReader.db.download;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.cyvoria.eReader.db.HamiDatabase;
import com.cyvoria.eReader.db.download.table.DownloadTable;

public class DownloadDB extends HamiDatabase {

	public static final int DATABASE_VER = 2;

	public static final String DATABASE_NAME = "downloadInfo.db";

	private static final Patch PATCH_V_2;

	/**
	 * Each entry upgrades one version, and entry i-1 takes version i to i+1. Raising DATABASE_VER
	 * therefore needs a matching entry added here, or the loop in initUpgradeTable indexes past
	 * the array's end.
	 */
	private static final Patch[] PATCHES = {
		PATCH_V_2 = new Patch(){
			@Override
			public void apply(HamiDatabase db, SQLiteDatabase database) {
				// The column and index added here match what a fresh install gets from
				// DownloadTable and initCreateFinish.
				database.execSQL("ALTER TABLE "+DownloadTable.TABLE_NAME+" ADD COLUMN "+DownloadTable.contentExtra+" text;");
				database.execSQL("Create Index "+DownloadTable.TABLE_NAME+"_url_idx ON "+DownloadTable.TABLE_NAME+"("+DownloadTable.url+");");
			}
		}
	};

	
	private static HamiDatabase openHelper = null;

	/**
	 * Synchronized so that callers racing on first use share one helper. Opening the database here
	 * runs any create or upgrade before the helper is returned.
	 */
	public static final synchronized HamiDatabase getDatabase(Context context){
		if(openHelper == null){
			openHelper = new DownloadDB(context);
			//強迫open
			openHelper.getReadableDatabase();
		}
		return openHelper;
	}

	public DownloadDB(Context context){
		super(context, DATABASE_NAME, null, DATABASE_VER);
	}
	
	
	protected void initCreateTable(SQLiteDatabase db) {
		addCreateTable(new DownloadTable(this));

	}
	
	@Override
	protected void initCreateFinish(SQLiteDatabase db) {
		db.execSQL("Create Index "+DownloadTable.TABLE_NAME+"_url_idx ON "+DownloadTable.TABLE_NAME+"("+DownloadTable.url+");");
	}

	@Override
	protected void initUpgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any exception ends the loop and is rethrown, so the version is not raised and the
		// upgrade runs again at the next open.
		try{
			// For example, going from 1 to 2 runs only i=1, which is PATCHES[0] (PATCH_V_2).
			for(int i=oldVersion;i<newVersion;i++){
	            //PATCHES[i-1] upgrades version i to version i+1
	            PATCHES[i-1].apply(this, db);
	        }		
		}catch(Exception e){
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	@Override
	protected void initUpgradeFinish(SQLiteDatabase db, int oldVersion, int newVersion) {

	}



	/**
	 * The base apply does nothing; each patch overrides it with its SQL.
	 */
	private static class Patch{
		public void apply(HamiDatabase db, SQLiteDatabase database){

		}
	}



}
