package com.cyvoria.eReader.util.events;

/**
 * Article type picked in the title bar. eventType 0 is for web articles, 1 for selected (VIP) articles.
 */
public class SelectArticleTypeEvent {
	private int eventType;
	private String articleTypeId;
	private String articleTypeName;

	public SelectArticleTypeEvent(int eventType, String articleTypeId, String articleTypeName) {
		this.eventType = eventType;
		this.articleTypeId = articleTypeId;
		this.articleTypeName = articleTypeName;
	}

	public int getEventType() {
		return eventType;
	}

	public String getArticleTypeId() {
		return articleTypeId;
	}

	public String getArticleTypeName() {
		return articleTypeName;
	}
}
