/*
 * Plain holder for a note attached to an article: an index id, an article id, an int article type
 * and the note text, each reached only through its own getter and setter.
 */
package com.cyvoria.eReader.db.book.data;

public class WebArticleNote {
	private String indexID;
	private String articleID;
	/**
	 * Stays 0 until setArticleType is called, since no constructor sets it.
	 */
	private int articleType;
	private String note;

	public int getArticleType() {
		return articleType;
	}

	public void setArticleType(int articleType) {
		this.articleType = articleType;
	}

	public String getArticleID() {
		return articleID;
	}

	public void setArticleID(String articleID) {
		this.articleID = articleID;
	}

	public String getIndexID() {
		return indexID;
	}

	public void setIndexID(String indexID) {
		this.indexID = indexID;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

}
