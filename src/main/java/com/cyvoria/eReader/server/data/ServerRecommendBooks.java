/*
 * Read-only reply of a text result code and a list of recommended books.
 */
package com.cyvoria.eReader.server.data;

import java.util.List;

public class ServerRecommendBooks {

	private String resultCode;
	private List<ServerRecommendBook> books;

	public String getResultCode() {
		return resultCode;
	}

	public List<ServerRecommendBook> getBooks() {
		return books;
	}
}
