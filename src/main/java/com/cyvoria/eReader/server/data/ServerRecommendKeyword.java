package com.cyvoria.eReader.server.data;

import java.util.List;

/** Search keyword reply; books holds the keywords. */
public class ServerRecommendKeyword {

	private String resultCode;
	private List<String> books;

	public String getResultCode() {
		return resultCode;
	}

	public List<String> getBooks() {
		return books;
	}
}
