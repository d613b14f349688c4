/*
 * Plain holder for a last-read position, with book and chapter ids, pages and several percentages
 * kept as strings, plus deletion, account and local-row fields.
 */
package com.cyvoria.eReader.syncNotes.request.data;

public class SyncLastReadData {
	public String id;
	public String bookId;
	public String chapId;

	public String syncId;
	
	public String bookPage;
	public String chapPage;
	public String bookPercent;
	public String chapPercent;
	public String accPercent;
	public String format;

	public String isModify;

	public boolean isDeleted;
	
	public String account;
	public long _id;

	public boolean needToUpdImg;
}
