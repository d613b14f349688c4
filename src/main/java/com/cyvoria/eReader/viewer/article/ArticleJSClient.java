/*
 * Bridges an article WebView and native code in both directions. Calls from Java to the page build
 * JavaScript snippets and send each one through callJSCode, which posts a javascript: URL load
 * onto mHandler. These snippets inject scripts, add end-of-article buttons, drive selection and
 * highlights, and change classes and font sizes with jQuery. Calls from the page arrive through
 * this object, registered under JS_TAG in the constructor, and are forwarded to the
 * ArticleJSListener. Touch, link, image, last-button and header-bar reports are reposted to
 * mHandler, while selection and highlight results call the listener at once on the calling thread.
 * getHtmlHead loads the asset scripts when the page is built, whereas initJS and initHightLightJS
 * append them to a page that is already loaded.
 */
package com.cyvoria.eReader.viewer.article;

import android.os.Handler;
import android.util.Log;
import android.webkit.WebView;

import com.cyvoria.eReader.db.book.data.ArticleBookData;
import com.cyvoria.eReader.manager.SystemManager;

import java.util.Locale;

public class ArticleJSClient implements ArticleJSInterface {

    /**
     * Global name through which page scripts reach the public methods of this object.
     */
    private final String JS_TAG = "ePubReader";
    private WebView mWebView;
    private ArticleJSListener mListener;
    private final String TAG = ArticleJSClient.class.getSimpleName();
    /**
     * Every JavaScript call and every reposted touch callback goes through this handler, so the
     * order of posts is the order in which they run.
     */
    private Handler mHandler;

    /**
     * Registers the bridge before any page is loaded, so scripts in the first page can already
     * call back; webView and handler must be non-null.
     */
    public ArticleJSClient(WebView webView, ArticleJSListener listener, Handler handler) {
        mWebView = webView;
        mListener = listener;
        mHandler = handler;
        mWebView.addJavascriptInterface(this, JS_TAG);
    }

    /**
     * Builds the head markup with scripts in a fixed order: rangy core comes before its
     * serializer, and jQuery comes before the article scripts. It also sets a device-width
     * viewport with zoom capped at 1 and an asset font named custom that the body uses.
     */
    public String getHtmlHead() {
        String ts = "file:///android_asset/bGTR00M.ttf";
        String head = "";
        head += "<head>";
        head += "<script type=\"text/javascript\" src='file:///android_asset/rangy-core.js'></script>";
        head += "<script type=\"text/javascript\" src='file:///android_asset/rangy-serializer.js'></script>";
        head += "<script type=\"text/javascript\" src='file:///android_asset/jquery.js'></script>";
        head += "<script type=\"text/javascript\" src='file:///android_asset/article.js'></script>";
        head += "<script type=\"text/javascript\" src='file:///android_asset/jpntext.js'></script>";
        head += "<script type=\"text/javascript\" src='file:///android_asset/android.selection.js'></script>";
        head += "<script type=\"text/javascript\" src='file:///android_asset/articleTextHightlight.js'></script>";
        head += "<script type=\"text/javascript\" src='file:///android_asset/touch_control_article.js'></script>";
        head += "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1,maximum-scale=1\">";
        head += "<style>";
        head += "@font-face {font-family: custom; src: url(" + ts + ");}";
        head += "body {width: 100%; padding: 0px; font-family: custom; src: url(" + ts + ");} ";
        head += "</style>";
        head += "<link href=\"file:///android_asset/style_article.css\" rel=\"stylesheet\" type=\"text/css\">";
        // The shared stylesheet is linked first and the pad or phone sheet after it, so the device
        // sheet wins for rules of equal specificity.
        if (SystemManager.getInstance().isPad()) {
            head += "<link href=\"file:///android_asset/style_article_pad.css\" rel=\"stylesheet\" type=\"text/css\">";
        } else {
            head += "<link href=\"file:///android_asset/style_article_phone.css\" rel=\"stylesheet\" type=\"text/css\">";
        }
        head += "</head>";
        return head;
    }

    /**
     * Appends script elements rather than running code directly. The browser loads them
     * asynchronously, and jQuery is appended first so that it is requested before article.js.
     */
    public void initJS() {
        Log.d(TAG, "initJS");
        String setJqCode = "var head = document.getElementsByTagName('head')[0];"
                + "var s = document.createElement('script');" + "s.setAttribute('type','text/javascript');"
                + "s.setAttribute('src','file:///android_asset/jquery.js');" + "head.appendChild(s);";
        callJSCode(setJqCode);
        String setArticleCode = "var head = document.getElementsByTagName('head')[0];"
                + "var s = document.createElement('script');" + "s.setAttribute('type','text/javascript');"
                + "s.setAttribute('src','file:///android_asset/article.js');" + "head.appendChild(s);";
        callJSCode(setArticleCode);
    }

    /**
     * Uses the same appending pattern for the selection, highlight and touch scripts. The
     * highlight script added here is EPUBTextHighlight.js, while getHtmlHead loads
     * articleTextHightlight.js.
     */
    public void initHightLightJS() {
        String setJpnTextJSCode = "var head = document.getElementsByTagName('head')[0];"
                + "var s = document.createElement('script');" + "s.setAttribute('type','text/javascript');"
                + "s.setAttribute('src','file:///android_asset/jpntext.js');" + "head.appendChild(s);";
        callJSCode(setJpnTextJSCode);
        String setAndroidSelectionJSCode = "var head = document.getElementsByTagName('head')[0];"
                + "var s = document.createElement('script');" + "s.setAttribute('type','text/javascript');"
                + "s.setAttribute('src','file:///android_asset/android.selection.js');" + "head.appendChild(s);";
        callJSCode(setAndroidSelectionJSCode);
        String setTextHightLightJSCode = "var head = document.getElementsByTagName('head')[0];"
                + "var s = document.createElement('script');" + "s.setAttribute('type','text/javascript');"
                + "s.setAttribute('src','file:///android_asset/EPUBTextHighlight.js');" + "head.appendChild(s);";
        callJSCode(setTextHightLightJSCode);
        String touch_control = "var head = document.getElementsByTagName('head')[0];"
                + "var s = document.createElement('script');" + "s.setAttribute('type','text/javascript');"
                + "s.setAttribute('src','file:///android_asset/touch_control_article.js');" + "head.appendChild(s);";
        callJSCode(touch_control);
    }

    /**
     * Calls the page function appendLastButton(message, label, label). For type 1, a downloaded
     * EPUB or PDF gives one open-book button; otherwise a download label is added for each
     * non-empty book id. For example, bookId "12" with an empty pdfBookId gives ('…', '下載ePub',
     * ''). If both ids are empty, nothing is appended. Type 2 passes an empty message and one
     * label chosen from the link, and other types add nothing.
     */
    public void appendLastButton(ArticleBookData data) {
        Log.d(TAG, "appendLastButton");
        if (data.getArticleType() == 1) {
            if (data.getIsDownloaded() || data.getPdfIsDownloaded()) {
                // The title is escaped because it sits inside a single-quoted JS literal; the
                // message also carries <br />, so the page treats it as HTML.
                String firstMsg = "意猶未盡嗎？ <br />繼續閱讀”" + escapeJsString(data.getTitle()) + "”其他內容！";
                String secondMsg = "開啟書籍";
                callJSCode("appendLastButton('" + firstMsg + "', '" + secondMsg + "', '');");
            } else {
                String pdfContentBtn = "";
                String epubContentBtn = "";
                if (data.getPdfBookId() != null && !data.getPdfBookId().equals("")) {
                    pdfContentBtn = "下載PDF";
                }
                if (data.getBookId() != null && !data.getBookId().equals("")) {
                    epubContentBtn = "下載ePub";
                }
                if (!pdfContentBtn.equals("") || !epubContentBtn.equals("")) {
                    String firstMsg = "意猶未盡嗎？ <br />立即下載”" + escapeJsString(data.getTitle()) + "”閱讀完整內容！";
                    callJSCode("appendLastButton('" + firstMsg + "', '" + epubContentBtn + "', '" + pdfContentBtn + "');");
                }
            }
        } else if (data.getArticleType() == 2) {
            if (data.getLink().startsWith("hamibook://") || data.getLink().contains("/edm/index/")) {
                String secondMsg = "開啟書籍看更多";
                callJSCode("appendLastButton('', '" + secondMsg + "', '');");
            } else {
                String secondMsg = "前往原網站";
                callJSCode("appendLastButton('', '" + secondMsg + "', '');");
            }
        }
    }

    // Escapes a value for use inside a single-quoted JavaScript string literal
    private static String escapeJsString(String value) {
        // A null title is passed through, and the string concatenation in the caller then writes
        // the text null into the message.
        if (value == null) {
            return null;
        }
        // Backslashes are doubled before quotes are escaped. With the opposite order, it's would
        // first become it\'s and then it\\'s, which in JavaScript is an escaped backslash followed
        // by a quote that ends the literal.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    public void removeLastButton() {
        callJSCode("removeLastButton();");
    }

    /**
     * 執行js
     *
     * @param js_code
     */
    private void callJSCode(final String js_code) {
        // WebView methods must run on the thread that owns the view, so the load is posted to
        // mHandler, which has to belong to that thread. A javascript: URL runs the code in the
        // current page and discards any result.
        mHandler.post(new Runnable() {
            public void run() {
                mWebView.loadUrl("javascript:" + js_code);
            }
        });
    }

    public void setJSOnClick(float x, float y) {
        // Float concatenation always writes a dot decimal, for example 12.5, so the numbers stay
        // valid JavaScript in every locale.
        String jqCode = "selectClickEvent(" + x + " , " + y + ");";
        callJSCode(jqCode);
    }

    /**
     * Receives page events. The highlight methods mirror ArticleJSInterface so they can be passed
     * straight through, and touchHtmlElement(null, null) signals a plain body tap.
     */
    public interface ArticleJSListener {
        void touchHtmlElement(HtmlElementType type, String value);

        void onCickedEvent(String tag, String orginalText);

        void onClickLink(String link);

        void onLastBtnClick(String type);

        //hight light
        void StartSelectionMode();

        void EndSelectionMode();

        void selectionChangedReturn(String range, String text, String handleBounds, String menuBounds,
                                    String rel, String flipped, String isShowSelection);

        void setContentWidthReturn(float contentWidth);

        void setHightLightContent(String hightLightData, String readInfo, String highlightIndex);

        void removeHightLight(String objId);

        void highlightIdReturn(String highlightId);

        void setHightLightOverLap(String objId);

        void getHighlightPositionReturn(String index, String obj);

    }

    /**
     * HREF maps to LINK and IMG to IMG, and any other type is dropped. The constant is the
     * receiver of equals, so a null type is ignored without an exception.
     */
    @Override
    public void setOnTouchHtmlElement(final String type, final String value) {
        Log.d(TAG, "setOnTouchHtmlElement type = " + type);
        Log.d(TAG, "setOnTouchHtmlElement src = " + value);
        mHandler.post(new Runnable() {
            public void run() {
                if (Html_Element_LinkType.equals(type)) {
                    mListener.touchHtmlElement(HtmlElementType.LINK, value);
                } else if (HtmlElement_ImageType.equals(type)) {
                    mListener.touchHtmlElement(HtmlElementType.IMG, value);
                }
            }
        });
    }

    @Override
    public void onCickedEvent(String tag, String orginalText) {
    }

    @Override
    public void onClickLink(final String link) {
        Log.d(TAG, "onClickLink src = " + link);
        mHandler.post(new Runnable() {
            public void run() {
                mListener.touchHtmlElement(HtmlElementType.LINK, link);
            }
        });
    }

    @Override
    public void onClickImg(final String src) {
        Log.d(TAG, "onClickImg src = " + src);
        mHandler.post(new Runnable() {
            public void run() {
                mListener.touchHtmlElement(HtmlElementType.IMG, src);
            }
        });
    }

    @Override
    public void onLastBtnClick(final String type) {
        Log.d(TAG, "onLastBtnClick");
        mHandler.post(new Runnable() {
            public void run() {
                mListener.onLastBtnClick(type);
            }
        });
    }

    /**
     * Reports a body tap as touchHtmlElement with both arguments null, ignoring type, so the
     * listener can tell it apart from element touches only by the null type.
     */
    @Override
    public void onShowHeaderBar(final String type) {
        Log.d(TAG, "onClickBody");
        mHandler.post(new Runnable() {
            public void run() {
                mListener.touchHtmlElement(null, null);
            }
        });
    }

    @Override
    public void jsLog(String from, String message) {
        Log.d(TAG, "jsLog: var1:" + from + ", var2:" + message);
    }

    @Override
    public void jsError(String message) {
        Log.e(TAG, "JSError: " + message);
    }

    /**
     * This method and the selection and highlight callbacks below call the listener directly,
     * without posting to mHandler, so they run on whatever thread the bridge invoked them on.
     */
    @Override
    public void StartSelectionMode() {
        mListener.StartSelectionMode();
    }

    @Override
    public void EndSelectionMode() {
        mListener.EndSelectionMode();
    }

    @Override
    public void selectionChangedReturn(String range, String text, String handleBounds,
                                       String menuBounds, String rel, String flipped, String isShowSelection) {
        mListener.selectionChangedReturn(range, text, handleBounds, menuBounds,
                rel, flipped, isShowSelection);
    }

    @Override
    public void setContentWidthReturn(float contentWidth) {
        mListener.setContentWidthReturn(contentWidth);
    }

    @Override
    public void setHightLightContent(String selectionResult, String isWriteNote, String highlightIndex) {
        Log.d(TAG, "selectionResult," + selectionResult);
        mListener.setHightLightContent(selectionResult, isWriteNote, highlightIndex);
    }

    /**
     * Two-argument variant that is not part of ArticleJSInterface; it forwards a null
     * highlightIndex.
     */
    public void setHightLightContent(String selectionResult, String isWriteNote) {
        Log.d(TAG, "selectionResult," + selectionResult + " , isWriteNote = " + isWriteNote);
        mListener.setHightLightContent(selectionResult, isWriteNote, null);
    }


    @Override
    public void removeHightLight(String removeObj) {
        Log.d(TAG, "removeHightLight," + removeObj);
        mListener.removeHightLight(removeObj);
    }

    @Override
    public void highlightIdReturn(String highlightId) {
        Log.d(TAG, "highlightIdReturn: " + highlightId);
        mListener.highlightIdReturn(highlightId);
    }

    @Override
    public void setHightLightOverLap(String objId) {
        Log.d(TAG, "setHightLightOverLap " + objId);
        mListener.setHightLightOverLap(objId);
    }

    @Override
    public void getHighlightPositionReturn(String index, String obj) {
        Log.d(TAG, "getHighlightPositionReturn " + obj);
        mListener.getHighlightPositionReturn(index, obj);
    }

    public void getOffsetFromId(String highlightId) {
        // The id is placed between single quotes as given, so abc becomes getOffsetFromId('abc');.
        String url = String.format("getOffsetFromId('%s');", highlightId);
        callJSCode(url);
    }

    public void highlightSelection(String selectionColor, String isWriteNote) {
        // isWriteNote is inserted without quotes, so it must be a JavaScript literal. For example,
        // ("yellow", "true") gives highlightSelection('yellow', true);.
        String url = String.format("highlightSelection('%s', %s);", selectionColor, isWriteNote);
        callJSCode(url);
    }

    public void startTouch(float x, float y) {
        Log.d(TAG, "startTouch xPoint:" + x + ",yPoint:" + y);
        // %f follows the locale's decimal separator; in a comma locale 1.5 would print as 1,500000
        // and split into two arguments. Locale.US keeps 1.500000.
        String url = String.format(Locale.US, "android.selection.startTouch(%f, %f);", x, y);
        callJSCode(url);
    }

    public void setStartPos(float x, float y, boolean screenBound) {
        // The boolean is concatenated into the format string itself and appears as the bare
        // literal true or false.
        String url = String.format(Locale.US, "android.selection.setStartPos(%f, %f, " + screenBound + ");", x, y);
        callJSCode(url);
    }


    public void clearSelection() {
        String url = String.format("android.selection.clearSelection();");
        callJSCode(url);
    }

    public void onLongTouch() {
        Log.d(TAG, "onLongTouch");
        String url = "android.selection.articleLongTouch();";
        callJSCode(url);
    }

    public void removeHighlight(boolean saveRange) {
        Log.d(TAG, "removeHighlight");
        // The second argument is always true; only saveRange varies.
        String code = new StringBuilder("removeHighlight(").append(saveRange ? "true" : "false").append(", true);").toString();
        callJSCode(code);
    }

    public void removeAllHighlightNode() {
        Log.d(TAG, "removeAllHighlightNode");
        String url = String.format("removeAllHighlight();");
        callJSCode(url);
    }

    public void restoreHighlightNode(String parm) {
        // parm is inserted bare, so it must already be a valid JavaScript expression, such as an
        // object literal or a quoted string.
        String url = String.format("restoreHighlightNode(%s);", parm);
        Log.d(TAG, "restoreHighlightNode restoreUrl:" + url);
        callJSCode(url);
    }

    public void setEndPos(float x, float y, boolean screenBound) {
        String url = String.format(Locale.US, "android.selection.setEndPos(%f, %f, " + screenBound + ");", x, y);
        callJSCode(url);
    }

    public void changeSelectionColor(String selectionColor) {
        String url = String.format("changeSelectionColor('%s');", selectionColor);
        callJSCode(url);
    }

    public void flipCarets() {
        String url = String.format("android.selection.flipCarets();");
        callJSCode(url);
    }

    public void startMove(float x, float y) {
        Log.d(TAG, "startTouch xPoint:" + x + ",yPoint:" + y);
        String url = String.format(Locale.US, "android.selection.startMove(%f, %f);", x, y);
        callJSCode(url);
    }

    public void endMove(float x, float y) {
        Log.d(TAG, "startTouch xPoint:" + x + ",yPoint:" + y);
        String url = String.format(Locale.US, "android.selection.endMove(%f, %f);", x, y);
        callJSCode(url);
    }

    public void onSingleTouch(boolean isSingle) {
        Log.d(TAG, "onSingleTouch isSingle = " + isSingle);
        // Sends true for a single touch and false otherwise as a literal to the page's touch
        // handler.
        String code = new StringBuilder("android.selection.articleTouchEvent(").append(isSingle ? "true" : "false").append(");").toString();
        callJSCode(code);
    }

    public void updateTagClass(String oldClass, String newClass) {
        Log.d(TAG, "updateTagClass oldClass = " + oldClass + " , newClass = " + newClass);
        // The jQuery selector matches every element carrying oldClass and swaps that class on each
        // one. The next post runs afterwards and logs the resulting class of #articleContents to
        // the page console.
        callJSCode("$('." + oldClass + "').removeClass('" + oldClass + "').addClass('" + newClass + "');");
        callJSCode("console.log('Contents Tag New Class = ' + $('#articleContents').prop('class'));");
    }

    public void removeTagClass(String targetID, String className) {
        Log.d(TAG, "removeTagClass targetID = " + targetID + " , className = " + className);
        // The id and class are spliced into both the selector and the log text, so they must not
        // contain quote characters.
        callJSCode("$('#" + targetID + "').removeClass('" + className + "');");
        callJSCode("console.log('Target " + targetID + " Tag New Class = ' + $('#" + targetID + "').prop('class'));");
    }

    public void addTagClass(String targetID, String className) {
        Log.d(TAG, "addTagClass targetID = " + targetID + " , className = " + className);
        callJSCode("$('#" + targetID + "').addClass('" + className + "');");
        callJSCode("console.log('Target " + targetID + " Tag New Class = ' + $('#" + targetID + "').prop('class'));");
    }

    public void refreshFontSize(final String fontClass) {
        Log.d(TAG, "refreshFontSize fontClass = " + fontClass);
        // The getter reads the size of the first matched element, and parseInt with radix 10 drops
        // the px unit. Every matched element is then set to that size minus 1, so 16px becomes
        // 15px.
        callJSCode("$('." + fontClass + "').css('font-size', (parseInt($('." + fontClass + "').css('font-size'), 10) - 1) + 'px')");
        callJSCode("console.log($('." + fontClass + "').css('font-size'));");
        // After 200 ms the size is raised by 1 again, so 15px returns to 16px; the page goes
        // through two size changes and ends at the size it started with.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                callJSCode("$('." + fontClass + "').css('font-size', (parseInt($('." + fontClass + "').css('font-size'), 10) + 1) + 'px')");
                callJSCode("console.log($('." + fontClass + "').css('font-size'));");
            }
        }, 200);
    }

    public void refreshHtmlBackgroundColor() {
        // Copies the background colour of the first .rssContent element onto html, so the area
        // outside the content matches it.
        callJSCode("$('html').css('background-color', $('.rssContent').css('background-color'));");
    }

    /**
     * Kinds passed to touchHtmlElement; this class creates only IMG and LINK.
     */
    public enum HtmlElementType {
        IMG, LINK, PHONE, EMAIL
    }
}
