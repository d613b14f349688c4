/*
 * Holds one page of books as ServerBook entries with totalPage and totalBook as strings;
 * ServerBookList reads it from its default key, and the list is returned by reference.
 */
package com.cyvoria.eReader.server.data;

import java.util.List;

public class ServerDefault {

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
