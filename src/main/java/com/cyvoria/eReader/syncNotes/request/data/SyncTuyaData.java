/*
 * Plain holder for one synced drawing, with book and chapter ids, pages, note, image paths and
 * final image as strings, plus its list of SyncTuyaSVGData strokes and deletion, import and
 * local-row fields.
 */
package com.cyvoria.eReader.syncNotes.request.data;

import java.util.List;

public class SyncTuyaData
{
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
	public String format;
	public String chapName;
	public String note; // 笔记
	public String pathImg; // 图片

	public boolean isImport;

	public boolean needToUpdImg;
	public String account;
	public long _id;

	public List<SyncTuyaSVGData> svg;
	public String finalImg;
}
