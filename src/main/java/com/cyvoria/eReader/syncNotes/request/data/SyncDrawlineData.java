/*
 * Plain holder for one synced annotation, with book and chapter ids, start and end offsets, note,
 * color and content, plus deletion, import and local-row fields; offsets are kept as strings.
 */
package com.cyvoria.eReader.syncNotes.request.data;

public class SyncDrawlineData {
	public String id;
	public String bookId;
	public String chapId;
	public String note;
	public String startOffset;
	public String endOffset;
	public String lastUpdate;
	public boolean isDeleted;

	public String bookName;
	public String syncId;
	public String format;
	public String chapName;
	public String chapPage;
	public String chapPercent;
	public String color;
	public String content;

	public boolean isImport;

	public boolean needToUpdImg;
	public String account;
	public long _id;

}
