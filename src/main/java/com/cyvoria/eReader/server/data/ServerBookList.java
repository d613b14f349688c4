/*
 * Holds one paged book-list response read by Gson, with paging values kept as strings, the books
 * inside a ServerDefault, and a ServerPkg alongside.
 */
package com.cyvoria.eReader.server.data;

import com.google.gson.annotations.SerializedName;

public class ServerBookList {

	private String resultCode;

	private String msisdn;

	private String lastModifiedTime;

	/**
	 * allResult, maxResult and startIndex are strings, so any arithmetic on them needs parsing and
	 * a plan for null or non-numeric text.
	 */
	private String allResult;

	private String maxResult;

	private String startIndex;

	/**
	 * default is a Java keyword, so this annotation binds the JSON key default to mDefault, which
	 * is exposed as getDefault and setDefault.
	 */
	@SerializedName("default")
	private ServerDefault mDefault;

	private ServerPkg pkg;

	public String getResultCode() {
		return resultCode;
	}

	public void setResultCode(String resultCode) {
		this.resultCode = resultCode;
	}

	public String getMsisdn() {
		return msisdn;
	}

	public void setMsisdn(String msisdn) {
		this.msisdn = msisdn;
	}

	public String getLastModifiedTime() {
		return lastModifiedTime;
	}

	public void setLastModifiedTime(String lastModifiedTime) {
		this.lastModifiedTime = lastModifiedTime;
	}

	public String getAllResult() {
		return allResult;
	}

	public void setAllResult(String allResult) {
		this.allResult = allResult;
	}

	public String getMaxResult() {
		return maxResult;
	}

	public void setMaxResult(String maxResult) {
		this.maxResult = maxResult;
	}

	public String getStartIndex() {
		return startIndex;
	}

	public void setStartIndex(String startIndex) {
		this.startIndex = startIndex;
	}

	public ServerDefault getDefault() {
		return mDefault;
	}

	public void setDefault(ServerDefault mDefault) {
		this.mDefault = mDefault;
	}

	public ServerPkg getPkg() {
		return pkg;
	}

	public void setPkg(ServerPkg pkg) {
		this.pkg = pkg;
	}

}
