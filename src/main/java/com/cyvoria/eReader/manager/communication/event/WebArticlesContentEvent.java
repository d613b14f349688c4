/*
 * Carries the result of fetching one article's content for one user: either the content, or an
 * error code with the error flag set. toString turns all fields into JSON with Gson.
 */
package com.cyvoria.eReader.manager.communication.event;

import com.google.gson.Gson;

public class WebArticlesContentEvent {

	private String userId;
	private String articleId;
	private int errorCode;
	private boolean isError;
	private String content;
	
	/**
	 * Success case: errorCode stays 0 and isError stays false.
	 */
	public WebArticlesContentEvent(String userId,String articleId,String content) {
		this.userId = userId;
		this.articleId = articleId;
		this.content = content;
	}
	
	/**
	 * Error case: content stays null, so callers should check isError before reading it.
	 */
	public WebArticlesContentEvent(String userId,String articleId,int errorCode){
		this.userId = userId;
		this.articleId = articleId;
		this.errorCode = errorCode;
		this.isError = true;
	}

	@Override
	public String toString() {
		
		// Gson leaves out null fields by default, so an error event's JSON has no content key.
		Gson gson = new Gson();
	    return gson.toJson(this, WebArticlesContentEvent.class);
	}

	public String getUserId() {
		return userId;
	}

	public String getArticleId() {
		return articleId;
	}

	public String getContent() {
		return content;
	}

	public boolean isError() {
		return isError;
	}
	
	public int getErrorCode() {
		return errorCode;
	}
	
}
