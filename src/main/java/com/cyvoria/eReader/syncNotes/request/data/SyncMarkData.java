/*
 * Plain holder for one synced bookmark, located by book and chapter ids with pages and percentages
 * stored as strings, plus an image, names, and deletion and import flags.
 */
package com.cyvoria.eReader.syncNotes.request.data;

public class SyncMarkData {
	public String id;
	public String bookId;
	public String chapId;
	public String image;
	public String lastUpdate;
	public boolean isDeleted;

	public String bookName;
	public String syncId;
	public String bookPage;
	public String chapPage;
	public String bookPercent;
	public String chapPercent;
	public String format;
	public String chapName;

	public boolean isImport;

	public boolean needToUpdImg;
	public String account;
	public long _id;
}
