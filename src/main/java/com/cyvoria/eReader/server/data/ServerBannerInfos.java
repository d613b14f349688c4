/*
 * Holds a banner list reply: a text result code and the list of banners.
 */
package com.cyvoria.eReader.server.data;

import java.util.List;

public class ServerBannerInfos {

	private String resultCode;
	private List<ServerBannerInfo> data;

	public String getResultCode() {
		return resultCode;
	}

	public List<ServerBannerInfo> getData() {
		return data;
	}
}
