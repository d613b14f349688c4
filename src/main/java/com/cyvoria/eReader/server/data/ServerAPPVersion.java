package com.cyvoria.eReader.server.data;

/** Reply of the current-version query; articleLimit is a number sent as text. */
public class ServerAPPVersion {

	private String resultCode;
	private String version;
	private String bookListVersion;
	private String serverTime;
	private String articleLimit;

	public String getResultCode() {
		return resultCode;
	}

	public String getVersion() {
		return version;
	}

	public String getBookListVersion() {
		return bookListVersion;
	}

	public String getServerTime() {
		return serverTime;
	}

	public String getArticleLimit() {
		return articleLimit;
	}
}
