/*
 * Reply of a text result code and a list of ServerArticle entries; only the result code has a
 * setter.
 */
package com.cyvoria.eReader.server.data;

import java.util.List;

public class ServerWebArticles {

	private String resultCode;
	private List<ServerArticle> articles;

	public String getResultCode() {
		return resultCode;
	}

	public void setResultCode(String resultCode) {
		this.resultCode = resultCode;
	}

	public List<ServerArticle> getArticles() {
		return articles;
	}
}
