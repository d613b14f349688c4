/*
 * Reply of a text result code and a list of ServerChapter entries; only the result code can be
 * reassigned.
 */
package com.cyvoria.eReader.server.data;

import java.util.List;

public class ServerRecommendArticles {

	private String resultCode;
	private List<ServerChapter> chapters;

	public String getResultCode() {
		return resultCode;
	}

	public void setResultCode(String resultCode) {
		this.resultCode = resultCode;
	}

	public List<ServerChapter> getChapters() {
		return chapters;
	}
}
