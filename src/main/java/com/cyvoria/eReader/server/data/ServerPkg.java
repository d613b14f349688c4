/*
 * Holds one page of a package listing: the total page and book counts as Strings, and the list of
 * ServerBook entries.
 */
package com.cyvoria.eReader.server.data;

import java.util.List;

public class ServerPkg {
	/**
	 * Both totals are Strings, so callers must parse them, and handle null or non-numeric text,
	 * before doing arithmetic.
	 */
	private String totalPage;
	private String totalBook;
	private List<ServerBook> book;


	public String getTotalPage() {
		return totalPage;
	}

	public void setTotalPage(String totalPage) {
		this.totalPage = totalPage;
	}

	public String getTotalBook() {
		return totalBook;
	}

	public void setTotalBook(String totalBook) {
		this.totalBook = totalBook;
	}

	public List<ServerBook> getBook() {
		return book;
	}

	public void setBook(List<ServerBook> book) {
		this.book = book;
	}
}
