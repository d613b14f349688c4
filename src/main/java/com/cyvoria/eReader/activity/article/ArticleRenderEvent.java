/*
 * Mutable holder for one event raised while an article is shown, such as a touch, tap, swipe,
 * reload click, page load finishing or last-button click, chosen by eventType from the EVENT_TYPE_
 * codes. It also carries the article's id and type, the touched HTML element type, a clicked URL
 * and a flag for the last button.
 */
package com.cyvoria.eReader.activity.article;

import com.cyvoria.eReader.viewer.article.ArticleJSClient;

public class ArticleRenderEvent {
    /**
     * Values for eventType, running from 0 to 5.
     */
    public static final int EVENT_TYPE_TOUCH_HTML = 0;
    public static final int EVENT_TYPE_SINGLE_TAP = 1;
    public static final int EVENT_TYPE_SWIPE = 2;
    public static final int EVENT_TYPE_CLICK_RELOAD = 3;
    public static final int EVENT_TYPE_PAGE_FINISHED = 4;
    public static final int EVENT_TYPE_LAST_BTN_CLICK = 5;

    private String articleID;
    /**
     * -1 marks the article type as not yet set.
     */
    private int articleType = -1;
    private ArticleJSClient.HtmlElementType type; // html page touch
						  // response
    private String url; // url click
    /**
     * Starts at -1, so an event whose type was never set matches none of the EVENT_TYPE_ codes.
     */
    private int eventType = -1;

    /**
     * False unless set; its getter is named getLastBtnIsClickPdf rather than using the is prefix.
     */
    private boolean lastBtnIsClickPdf = false;

    public String getArticleID() {
	return articleID;
    }

    public void setArticleID(String articleID) {
	this.articleID = articleID;
    }

    public int getArticleType() {
	return articleType;
    }

    public void setArticleType(int articleType) {
	this.articleType = articleType;
    }

    public ArticleJSClient.HtmlElementType getType() {
	return type;
    }

    public void setType(ArticleJSClient.HtmlElementType type) {
	this.type = type;
    }

    public String getUrl() {
	return url;
    }

    public void setUrl(String url) {
	this.url = url;
    }

    public int getEventType() {
	return eventType;
    }

    public void setEventType(int eventType) {
	this.eventType = eventType;
    }

    public boolean getLastBtnIsClickPdf() {
	return lastBtnIsClickPdf;
    }

    public void setLastBtnIsClickPdf(boolean lastBtnIsClickPdf) {
	this.lastBtnIsClickPdf = lastBtnIsClickPdf;
    }
}
