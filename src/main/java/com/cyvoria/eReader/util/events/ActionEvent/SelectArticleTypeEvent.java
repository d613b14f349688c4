package com.cyvoria.eReader.util.events.ActionEvent;

/**
 * Form used by the V5 article page; same data as util.events.SelectArticleTypeEvent.
 */
public class SelectArticleTypeEvent extends com.cyvoria.eReader.util.events.SelectArticleTypeEvent {
	public SelectArticleTypeEvent(int eventType, String articleTypeId, String articleTypeName) {
		super(eventType, articleTypeId, articleTypeName);
	}
}
