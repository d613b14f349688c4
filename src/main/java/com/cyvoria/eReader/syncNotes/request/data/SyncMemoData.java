/*
 * Plain holder for one entry of the cropping list in SyncNotesData, with offsets, note, image,
 * pages and mask color type as strings, plus deletion, import and local-row fields; isDuplex is a
 * string.
 */
package com.cyvoria.eReader.syncNotes.request.data;

public class SyncMemoData
{
	public String id;
	public String bookId;
	public String chapId;
	public String note;
	public String image;
	public String startOffset;
	public String endOffset;
	public String lastUpdate;
	public boolean isDeleted;

	public String bookName;
	public String syncId;
	public String bookPage;
	public String chapPage;
	public String format;
	public String chapName;

	public String maskColorType;

	public boolean isImport;

	public boolean needToUpdImg;
	public String account; // 用于存储帐号
	public long _id;

	public String isDuplex; 
}
