/*
 * Reply of a result code and a list of ServerArticleType entries; only the result code can be
 * overwritten after parsing.
 */
package com.cyvoria.eReader.server.data;

import java.util.List;

public class ServerWebArticleTypes {

	private String resultCode;
	private List<ServerArticleType> articlesTypeList;

	public String getResultCode() {
		return resultCode;
	}

	public void setResultCode(String resultCode) {
		this.resultCode = resultCode;
	}

	public List<ServerArticleType> getArticlesTypeList() {
		return articlesTypeList;
	}
}
