/*
 * Publishes the download table through one content URI. The static matcher recognises only
 * URI_DownloadInfo. Each insert, query, update, delete and bulkInsert first calls checkURI, then
 * hands the work to BaseDBProvider along with the shared helper and the table name. initCreate
 * must run first, because it fills the static mDatabase that every other method uses.
 */
package com.cyvoria.eReader.db.provider;

import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import com.cyvoria.eReader.db.BaseDBProvider;
import com.cyvoria.eReader.db.HamiDatabase;
import com.cyvoria.eReader.db.download.DownloadDB;
import com.cyvoria.eReader.db.download.table.DownloadTable;

public class DownloadDBProvider extends BaseDBProvider {

	/**
	 * Every URI this provider accepts must carry exactly this authority, because the matcher is
	 * built from it.
	 */
	private static final String AUTHORITY = "com.weldevan.eReader.db.provider.DownloadDBProvider";

	private static final int DownloadInfo = 1;

	/**
	 * Callers should build their requests from this URI, since any other path fails checkURI.
	 */
	public static final Uri URI_DownloadInfo = Uri.parse("content://"
			+ AUTHORITY + "/DownloadInfo");

	private static final UriMatcher matcher = new UriMatcher(
			UriMatcher.NO_MATCH);
	
	/**
	 * Static, so the value set in initCreate is shared across instances.
	 */
	private static HamiDatabase mDatabase;

	static {
		// Maps the DownloadInfo URI to code 1, which checkURI treats as the only valid match.
		matcher.addURI(AUTHORITY, GetUriPath(URI_DownloadInfo), DownloadInfo);
	}

	@Override
	public boolean initCreate() {

		mDatabase = DownloadDB.getDatabase(getContext());

		// Reports startup failure only when no helper came back.
		return mDatabase == null ? false : true;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {

		checkURI("delete", uri);

		return super.delete(mDatabase, DownloadTable.TABLE_NAME, uri, selection, selectionArgs,true);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {

		checkURI("insert", uri);

		return super.insert(mDatabase, DownloadTable.TABLE_NAME, DownloadTable.class, uri, values,true);

	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {

		checkURI("query", uri);

		return super.query(mDatabase, DownloadTable.TABLE_NAME, uri, projection,
				selection, selectionArgs, sortOrder,true);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {

		checkURI("update", uri);

		return super.update(mDatabase, DownloadTable.TABLE_NAME, uri, values,
				selection, selectionArgs,true);

	}

	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {

		checkURI("bulkInsert", uri);

		return super.bulkInsert(mDatabase, DownloadTable.TABLE_NAME, DownloadTable.class, uri,
				values,true);

	}

	/**
	 * Rejects any URI the matcher does not map to DownloadInfo. The exception names the calling
	 * operation, as in "query: Unknown URI" followed by the URI.
	 */
	private void checkURI(String methodName, Uri uri) {
		switch (matcher.match(uri)) {
		case DownloadInfo:
			break;
		default:
			throw new IllegalArgumentException(methodName + ": Unknown URI "
					+ uri);
		}
	}

}
