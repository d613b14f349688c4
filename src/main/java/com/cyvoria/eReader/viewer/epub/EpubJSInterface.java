/*
 * Defines the callbacks that a page script in the EPUB viewer calls through the WebView JavaScript
 * bridge. They cover page counts and position, logging, highlight and selection results, taps on
 * elements or links, and media playback requests. Every method carries @JavascriptInterface
 * because on API 17 and later WebView exposes only annotated methods of an object added with
 * addJavascriptInterface.
 */
package com.cyvoria.eReader.viewer.epub;

import android.webkit.JavascriptInterface;

public interface EpubJSInterface {
	/**
	 * These are fixed element-type strings for implementations to use; the interface itself never
	 * reads them.
	 */
	static public String HtmlElement_ImageType = "IMG";
	static public String Html_Element_LinkType = "HREF";
	
	@JavascriptInterface
	public void setTotalPage(String page, String JS_docName , String element);

	@JavascriptInterface
	public void setNowPage(String pageNumber, String JS_docName);

	@JavascriptInterface
	public void setPageIsTop(String page, String isTop);

	@JavascriptInterface
	public void setPageIsEnd(String page, String isEnd);
	
	@JavascriptInterface
	public void jsLog(String docName, String log);

	@JavascriptInterface
	public void jsError(String log);
	
	@JavascriptInterface
	public void showToast(String toast);
	
	/**
	 * Unlike the other numeric results, this one is declared float, so the bridge converts the
	 * JavaScript number directly.
	 */
	@JavascriptInterface
	public void setContentWidthReturn(float prescentage);
	
	@JavascriptInterface
	public void getHighlightPositionReturn(String left,String top);
	
	@JavascriptInterface
	public void highlightIdReturn(String id);

	@JavascriptInterface
	public void StartSelectionMode();

	@JavascriptInterface
	public void EndSelectionMode();

	@JavascriptInterface
	public void selectionChangedReturn(String left, String top, String right,String bottom, String command, String text, String highlightClassName);

	@JavascriptInterface
	public void removeHightLight(String mIDName);
	
	@JavascriptInterface
	public void setHightLightContent(String mIDName,String content , String DOMRange);

	@JavascriptInterface
	public void setHightLightOverLap(String id);
	
	@JavascriptInterface
	public void setOnTouchHtmlElement(String type, String uri);

	@JavascriptInterface
	public void onCickedEvent(String element, String jsDocumentName);

	@JavascriptInterface
	public void setScreenSize(String height, String width);

	@JavascriptInterface
	public void onClickLink(String src);

	@JavascriptInterface
	public void playVideo(String path, String id);

	@JavascriptInterface
	public void playAudio(String path, String id);

	@JavascriptInterface
	public void setDebugInfo(String string, String string2);
}
