/*
 * Entry with public string fields for book id, ISBN, type, create date, article id, unique id and
 * origin book id.
 */
package com.cyvoria.eReader.server.data;

/** One followed book or series. */
public class ServerUserSeriesBook {

	public String book_id;
	public String ISBN;
	public String type;
	public String createDate;
	public String article_id;
	public String uniqueId;
	/**
	 * originBookID has no getter, so it is read through the public field directly.
	 */
	public String originBookID;

	public String getBook_id() {
		return book_id;
	}

	public String getISBN() {
		return ISBN;
	}

	public String getType() {
		return type;
	}

	public String getCreateDate() {
		return createDate;
	}

	public String getArticle_id() {
		return article_id;
	}

	public String getUniqueId() {
		return uniqueId;
	}
}
