/*
 * Reply of a result code and a list of article types; only the result code can be overwritten
 * after parsing.
 */
package com.cyvoria.eReader.server.data;

import java.util.List;

public class ServerRecommendArticleTypes {

	private String resultCode;
	private List<ServerRecommendArticleType> articlesTypeList;

	public String getResultCode() {
		return resultCode;
	}

	public void setResultCode(String resultCode) {
		this.resultCode = resultCode;
	}

	public List<ServerRecommendArticleType> getArticlesTypeList() {
		return articlesTypeList;
	}
}
