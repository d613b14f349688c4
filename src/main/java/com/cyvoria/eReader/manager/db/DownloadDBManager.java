/*
 * Reads and writes per-thread download progress rows through the content provider at
 * DownloadDBProvider.URI_DownloadInfo, keyed by url and thread_id. A lazily created singleton
 * keeps the application context in a static field, and every method uses it for its
 * ContentResolver calls. saveInfos inserts rows, updataInfos rewrites one thread's completed size
 * and contentExtra, getInfos reads rows back as DownloadInfo objects, and the delete methods
 * remove rows by url or by book id.
 */
package com.cyvoria.eReader.manager.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.db.download.data.DownloadInfo;
import com.cyvoria.eReader.db.provider.DownloadDBProvider;

import java.util.ArrayList;
import java.util.List;

public class DownloadDBManager {

	private static DownloadDBManager dbManager = null;
	private static Context cxt;
	
	/**
	 * Synchronized so that concurrent first calls create only one instance.
	 */
	public static synchronized DownloadDBManager getInst()
	{
		if(dbManager == null)
		{
			dbManager = new DownloadDBManager(HBApplication.getAppContext());
		}
		return dbManager;
	}
	
	private DownloadDBManager(Context cxt)
	{
		DownloadDBManager.cxt = cxt;
	}
	
	/**
	 * True when at least one row has exactly this url; a null cursor counts as no rows.
	 */
	public boolean isHasInfors(String url) {
		long count = 0;
		
		String[] selectionArgs = {url};
		Cursor cursor = cxt.getContentResolver().query(DownloadDBProvider.URI_DownloadInfo, null,
				"url = ?", selectionArgs, null);
		
		if (cursor != null) {
			count = cursor.getCount();
			cursor.close();
		}
		return count > 0;
	}

	public void saveInfos(List<DownloadInfo> infos) {
		
		// A null or empty list inserts nothing and makes no provider call.
		if (infos == null || infos.size() < 1) {
			return;
		}

		// One ContentValues per info, in list order; contentExtra is not set at insert time.
		ContentValues[] valuesArray = new ContentValues[infos.size()];
		ContentValues values = null;
		DownloadInfo info = null;
		
		for (int i = 0; i < infos.size(); i++) {
			
			info = infos.get(i);
			
			values = new ContentValues();
			
			values.put("thread_id", info.getThreadId());
			values.put("start_pos", info.getStartPos());
			values.put("end_pos", info.getEndPos());
			values.put("compelete_size", info.getCompeleteSize());
			values.put("url", info.getUrl());
			
			valuesArray[i] = values;
		}
		
		// All rows go to the provider in a single bulkInsert call.
		cxt.getContentResolver().bulkInsert(DownloadDBProvider.URI_DownloadInfo, valuesArray);
	}

	public List<DownloadInfo> getInfos(String url) {

		List<DownloadInfo> list = new ArrayList<DownloadInfo>();
		
		String[] selectionArgs = {url};
		Cursor cursor = cxt.getContentResolver().query(DownloadDBProvider.URI_DownloadInfo, null,
				"url = ?", selectionArgs,
				null);
		// A null cursor or no matching rows gives an empty list, never null.
		if (cursor != null) {
			if(cursor.moveToFirst()){
				do {
					int threadid = cursor.getInt(cursor.getColumnIndex("thread_id"));
					int statpos = cursor.getInt(cursor.getColumnIndex("start_pos"));
					int endpos = cursor.getInt(cursor.getColumnIndex("end_pos"));
					int compeletesize = cursor.getInt(cursor.getColumnIndex("compelete_size"));
					String rowUrl = cursor.getString(cursor.getColumnIndex("url"));
					String contentExtra = cursor.getString(cursor.getColumnIndex("contentExtra"));
					list.add(new DownloadInfo(threadid, statpos, endpos, compeletesize, rowUrl,contentExtra));
				}while (cursor.moveToNext());
			}
			cursor.close(); 
		}
		return list;
	}

	public void updataInfos(int threadId, int compeleteSize, String url, String contentExtra) {
		
		// threadId is passed as text, so 3 becomes "3"; both thread id and url must match, so only
		// that thread's row for this url changes.
		String[] selectionArgs = {(threadId+""),url};
		
		ContentValues values = new ContentValues();
		values.put("compelete_size", compeleteSize);
		values.put("contentExtra", contentExtra);
		
		cxt.getContentResolver().update(DownloadDBProvider.URI_DownloadInfo, values,
				"thread_id = ? AND url = ? ", selectionArgs);
	}

	/**
	 * Removes every row whose url equals this url exactly, across all thread ids.
	 */
	public void delete(String url) {
		String[] selectionArgs = {url};
		cxt.getContentResolver().delete(DownloadDBProvider.URI_DownloadInfo,
				"url = ?", selectionArgs);
	}

	public void deleteByBookId(String bookId) {
		// Deletes the rows of this book only: its whole-book url is the bookId itself and its
		// chapter urls are "bookId_chapter", so "12" does not match "123" or "5123_1".
		String[] selectionArgs = {bookId, bookId+"_"};
		// instr gives the 1-based position of the first match, so "= 1" tests that the url begins
		// with "bookId_". For bookId 12, "12_3" matches (position 1), but "5_12_3" does not
		// (position 3).
		cxt.getContentResolver().delete(DownloadDBProvider.URI_DownloadInfo,
				"url = ? OR instr(url, ?) = 1", selectionArgs);
	}
}
