/*
 * Holds a buy-recommendation reply: a text result code that can be set after creation, and the
 * list of recommendations.
 */
package com.cyvoria.eReader.server.data;

import java.util.List;

public class ServerBuyRecommends {

	private String resultCode;
	private List<ServerBuyRecommend> data;

	public String getResultCode() {
		return resultCode;
	}

	public void setResultCode(String resultCode) {
		this.resultCode = resultCode;
	}

	public List<ServerBuyRecommend> getData() {
		return data;
	}
}
