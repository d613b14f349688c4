/*
 * Declares the methods that page JavaScript calls on the bridge object, along with the two type
 * strings that setOnTouchHtmlElement recognises. The methods cover touch and click reports,
 * selection and highlight results, and log and error messages from the page.
 */
package com.cyvoria.eReader.viewer.article;

public interface ArticleJSInterface {
    /**
     * Compared with the type argument of setOnTouchHtmlElement, where IMG means an image touch and
     * HREF means a link touch.
     */
    public static final String HtmlElement_ImageType = "IMG";
    public static final String Html_Element_LinkType = "HREF";

    public void setOnTouchHtmlElement(String type, String value);

    public void onCickedEvent(String tag, String orginalText);

    public void onClickLink(String link);

    public void onClickImg(String src);

    public void onLastBtnClick(String type);

    public void onShowHeaderBar(String type);

    //hight light
    public void StartSelectionMode();

    public void EndSelectionMode();

    public void selectionChangedReturn(String range, String text, String handleBounds, String menuBounds, String rel, String flipped, String isShowSelection);

    public void setContentWidthReturn(float contentWidth);

    public void setHightLightContent(String hightLightData, String readInfo, String highlightIndex);

    public void removeHightLight(String objId);

    public void highlightIdReturn(String highlightId);

    public void setHightLightOverLap(String objId);

    public void getHighlightPositionReturn(String index, String obj);

    //js to java
    public void jsLog(String from, String message);

    public void jsError(String message);
}
