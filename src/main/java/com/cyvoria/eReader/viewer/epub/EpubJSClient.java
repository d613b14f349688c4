/*
 * Connects a WebView that renders EPUB chapters with the reader's Java side, in both directions.
 * Outgoing calls inject asset scripts, CSS and JavaScript function calls by posting javascript:
 * URLs to the WebView through mHandler. Incoming calls come from page scripts through the methods
 * exposed under JS_TAG, and are forwarded to an EpubJSListener. Layout starts when the script
 * calls setScreenSize. That reports initJSFinish, then initEpubCSS sets the static page paddings,
 * pushes the padding, debug and orientation flags, injects the stylesheet built by getCssStyle and
 * asks the script to count pages. Style setters such as setCssStyle and the image padding setters
 * only take effect if they run before that stylesheet is built.
 */
package com.cyvoria.eReader.viewer.epub;

import android.os.Handler;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.manager.SystemManager;

import java.util.Locale;

public class EpubJSClient implements EpubJSInterface {
    private static final String JS_TAG = "ePubReader";
    private static final String TAG = "EpubJSClient";

    private WebView webV;

    /**
     * Set at construction; when false, initEpubJS injects a second script after epub.js.
     */
    boolean mIsEpub3 = false;

    /**
     * Kept as strings because getCssStyle concatenates them straight into CSS text; setCssStyle
     * replaces them with fixed defaults when given null or empty input.
     */
    private String mBackColor = "#F4F4F4";
    private String mFontColor = "#000000";
    private String mFontSize = "20";
    private String mLeterSpacing =  "5";
    private String mLetterSpacing =  "1";
    private String mLinkColor = "";
    private String mLineHeight = "25";
    private String mH1LineHeight = "1.5";
    /**
     * Multiplier for the line height that setCssStyle derives from the font size; zero or negative
     * scales are ignored and the previous value stays.
     */
    private float mLineHeightScale = 1.0f;
    /**
     * Extra horizontal padding in px that initEpubCSS adds into PAGE_PADDING_WIDTH.
     */
    private int mMargin = 0;

    /**
     * When true, getCssStyle emits the black full-screen image layout instead of the text layout,
     * and setTotalPage reports the document length without adding PAGE_PADDING_WIDTH.
     */
    private boolean isFullImage = false;

    private EpubJSListener mListener;
    /**
     * Every WebView call in this class is posted here. Android requires WebView methods to run on
     * the thread that created the view, so this handler needs that thread's looper.
     */
    private Handler mHandler;

    /**
     * Static, so shared by every instance; -1 until initEpubCSS sets them, after which getCssStyle
     * and setTotalPage read them to size the page and report the document length.
     */
    private static int PAGE_PADDING_WIDTH = -1;
    private static int PAGE_PADDING_HEIGHT = -1;
    private boolean isDebug;
    private boolean isVertical = true;

    /**
     * Set only by setCssFullImagePaddingStyle.
     */
    private float ratio = 0.0f;
    /**
     * Px subtracted from the screen size to cap image and audio size. They stay -1 until one of
     * the image padding setters runs, which makes the cap 1 px larger than the screen.
     */
    private int imgMaxWidthPadding = -1;
    private int imgMaxHeightPadding = -1;

    /**
     * Kinds of touched element passed to touchHtmlElement; setOnTouchHtmlElement maps the script's
     * "HREF" and "IMG" strings onto them.
     */
    public enum HtmlElementType {
        IMG,
        LINK,
    }

    /**
     * Receives what the page script reports. Callbacks that this class posts through mHandler run
     * on the handler's thread; callbacks it forwards directly run on the WebView's JavaScript
     * bridge thread.
     */
    public interface EpubJSListener {
        void initJSFinish();// 初始化完成
        void initCssFinish(int docSize, int totalPage);
        void StartSelectionMode();
        void EndSelectionMode();
        // 页数更新
        void nowPage(int totalPage, int nowPage);
        //onClick
        void onCickedEvent(String element, String value);
        void playAudio(String Url, String type);
        void playVideo(String Url, String type);

        // selectionChange
        void selectionChangedReturn(String rangeArrayObj, String selectionTextObj, String JShandleBoundsObj,
                String JsmenuBoundsObj, String relObj, String flippedObj, String isShowSelectionObj);

        void setHightLightContent(String selectedNode, String showNoteFlag, String JsHighlightIndexObj);
        //removeHightLight return
        void removeHightLight(String removeId);
        //highlightIdReturn
        void highlightIdReturn(String highlightIdObj);
        //getHighlightPositionReturn
        void getHighlightPositionReturn(String index, String obj);
        //showToast
        void showToast(String toastString);
        //setHightLightOverLap
        void setHightLightOverLap(String iframeIndex);
        // page滑动到头
        void pageIsTop();
        // page滑动到尾
        void pageIsEnd();
        //主动到链接 比如 img， a 等
        void touchHtmlElement(HtmlElementType type, String source);
        //点击链接
        void onClickLink(String src);

        void setContentWidthReturn(float contentWidth);
    }


    /**
     * Registers this object with the WebView under JS_TAG. Only scripts of pages loaded after this
     * registration can reach it.
     */
    public EpubJSClient(WebView webView, EpubJSListener listener, Handler handler, boolean isEpub3) {
        super();
        webV = webView;
        mListener = listener;
        mHandler = handler;
        mIsEpub3 = isEpub3;
        webV.addJavascriptInterface(this, JS_TAG);
    }

    /**
     * Stores the flags that initEpubCSS later pushes to the script, then appends script elements
     * to the page head. The scripts load asynchronously, and nothing here waits for them.
     */
    public void initEpubJS(boolean isVertical, boolean isDebug) {
        this.isDebug = isDebug;
        this.isVertical = isVertical;

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                webV.loadUrl(
                        "javascript:var head = document.getElementsByTagName('head')[0];"
                                + "var s = document.createElement('script');"
                                + "s.setAttribute('type','text/javascript');"
                                + "s.setAttribute('src','file:///android_asset/epub.js');"
                                + "head.appendChild(s);");

                // Only non-EPUB3 content gets this second script.
                if(!mIsEpub3){
                    webV.loadUrl(
                            "javascript:var head = document.getElementsByTagName('head')[0];"
                                    + "var s = document.createElement('script');"
                                    + "s.setAttribute('type','text/javascript');"
                                    + "s.setAttribute('src','file:///android_asset/epub3jquery.jss');"
                                    + "head.appendChild(s);");
                }
            }
        });
    }

    /**
     * Chooses page paddings from orientation and margin before the CSS is built, because
     * getCssStyle reads the static fields. Vertical with mMargin 10 gives width 50 and height 35
     * and sends setPadding(35). Horizontal with mMargin 10 gives width 10 and height 80 and sends
     * setPadding(10).
     */
    private void initEpubCSS(int screenWidth, int screenHeight) {
        if (isVertical) {
            PAGE_PADDING_WIDTH = mMargin + 40;
            PAGE_PADDING_HEIGHT = 35;
            setJSPadding(PAGE_PADDING_HEIGHT);
        } else {
            PAGE_PADDING_WIDTH = mMargin + 0;
            PAGE_PADDING_HEIGHT = 80;
            setJSPadding(PAGE_PADDING_WIDTH);
        }
        // These posts are queued on mHandler ahead of the stylesheet post below. The handler runs
        // posts in order, so the script receives padding, debug and orientation before
        // calculateTotalPage runs.
        setJSDebug(isDebug);
        setJSVertical(isVertical);

        // The CSS is pasted inside a single-quoted JavaScript string, so it must not contain a
        // single quote or a line break.
        final String css = getCssStyle(screenWidth, screenHeight);
        Log.d(TAG, "javascript: var c = document.createElement('style');" +
                "c.setAttribute('type','text/css');" + "c.innerHTML = '" + css + "';" +
                "document.body.appendChild(c); calculateTotalPage();");
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // The style element is appended and calculateTotalPage called in one URL, so the
                // count is taken after the new style is in the document.
                webV.loadUrl("javascript: var c = document.createElement('style');" +
                        "c.setAttribute('type','text/css');" + "c.innerHTML = '" + css + "';" +
                        "document.body.appendChild(c); calculateTotalPage();");
            }
        });
    }

    /**
     * Appends five asset scripts to the head, in this order, within one posted runnable. Appended
     * scripts load asynchronously, so the functions they define exist only once loading finishes.
     */
    public void initEpubHighLightJS() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                webV.loadUrl(
                        "javascript:var head = document.getElementsByTagName('head')[0];"
                                + "var s = document.createElement('script');"
                                + "s.setAttribute('type','text/javascript');"
                                + "s.setAttribute('src','file:///android_asset/jpntext.js');"
                                + "head.appendChild(s);");

                webV.loadUrl(
                        "javascript:var head = document.getElementsByTagName('head')[0];"
                                + "var s = document.createElement('script');"
                                + "s.setAttribute('type','text/javascript');"
                                + "s.setAttribute('src','file:///android_asset/jquery.js');"
                                + "head.appendChild(s);");

                webV.loadUrl(
                        "javascript:var head = document.getElementsByTagName('head')[0];"
                                + "var s = document.createElement('script');"
                                + "s.setAttribute('type','text/javascript');"
                                + "s.setAttribute('src','file:///android_asset/android.selection.js');"
                                + "head.appendChild(s);");

                webV.loadUrl(
                        "javascript:var head = document.getElementsByTagName('head')[0];"
                                + "var s = document.createElement('script');"
                                + "s.setAttribute('type','text/javascript');"
                                + "s.setAttribute('src','file:///android_asset/EPUBTextHighlight.js');"
                                + "head.appendChild(s);");

                webV.loadUrl(
                        "javascript:var head = document.getElementsByTagName('head')[0];"
                                + "var s = document.createElement('script');"
                                + "s.setAttribute('type','text/javascript');"
                                + "s.setAttribute('src','file:///android_asset/touch_control_rf.js');"
                                + "head.appendChild(s);");
            }
        });
    }

    /**
     * Pauses every video element through a jQuery each call. A NullPointerException from the
     * WebView call is swallowed, so nothing is paused and no error reaches the handler.
     */
    public void stopAllVideo() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    webV.loadUrl("javascript:$(\"video\").each(function () { this.pause() });");
                }
                catch (NullPointerException e) {
                    return;
                }

            }
        });
    }
    public void initEpubTouchJS() {
        mHandler.post(new Runnable() {

            @Override
            public void run() {
            }
        });
    }



    /**
     * The colour is escaped by toJsStringContent for its quoted slot, while isWriteNote is
     * inserted bare, so it must be a JavaScript literal such as true or false.
     */
    public void highlightSelection(final String color, final String isWriteNote) {
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                String url = String.format("javascript:highlightSelection('%s',  %s);", toJsStringContent(color), isWriteNote);
                webV.loadUrl(url);
            }
        });
    }

    /**
     * The colour is escaped so any character can sit inside the quoted argument.
     */
    public void changeSelectionColor(final String color) {
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                String url = String.format("javascript:changeSelectionColor('%s');", toJsStringContent(color));
                webV.loadUrl(url);
            }
        });
    }

    /**
     * The second argument to removeHighlight is always true; only the first follows isRecursive.
     */
    public void removeHighlight(final boolean isRecursive) {
        Log.d(TAG, "removeHighlight");

        mHandler.post(new Runnable() {

            @Override
            public void run() {
                webV
                        .loadUrl("javascript:removeHighlight(" + (isRecursive ? "true" : "false") + ", true" + ");");
            }
        });
    }

    /**
     * nodeArray is inserted unquoted, so it must already be JavaScript source such as an array
     * literal. The full URL is logged before loading.
     */
    public void restoreHighlightNode(final String nodeArray) {

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                String restoreUrl = String.format("javascript:restoreHighlightNode(%s);", nodeArray);
                Log.d(TAG, "restoreUrl:" + restoreUrl);
                webV.loadUrl(restoreUrl);
            }
        });
    }

    public void removeAllHighlightNode() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                String restoreUrl = String.format("javascript:removeAllHighlight();");
                webV.loadUrl(restoreUrl);
            }
        });
    }

    public void resetHighlightIndex() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                String restoreUrl = String.format("javascript:resetHighlightIndex();");
                webV.loadUrl(restoreUrl);
            }
        });
    }

    /**
     * The element id is escaped before it is placed between the quotes.
     */
    public void getOffsetFromId(final String elementId) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                String setEndPosUrl = String.format("javascript:getOffsetFromId('%s');", toJsStringContent(elementId));
                webV.loadUrl(setEndPosUrl);
            }
        });
    }

    private static String toJsStringContent(String value) {
        String s = String.valueOf(value);
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
                sb.append(c);
            } else {
                sb.append(String.format("\\u%04x", (int) c));
            }
        }
        return sb.toString();
    }

    /**
     * Concatenating the boolean yields the literal true or false for the script.
     */
    private void setJSDebug(final boolean isDebug) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                webV.loadUrl("javascript:setDebug(" + isDebug + ");");
            }
        });
    }

    private void setJSVertical(final boolean isVertical) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                webV.loadUrl("javascript:setIsVertical(" + isVertical + ");");
            }
        });
    }

    /**
     * Receives the height padding in vertical mode and the width padding in horizontal mode, as
     * chosen by initEpubCSS.
     */
    private void setJSPadding(final int padding) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                webV.loadUrl("javascript:setPadding(" + padding + ");");
            }
        });
    }

    public void setJSMoveToPage(final int page) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                webV.loadUrl("javascript:moveToPage(" + page + ");");
            }
        });
    }

    /**
     * Asks for a recount without restyling; initEpubCSS sends the same call right after injecting
     * the stylesheet.
     */
    public void calculateTotalPage() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                webV.loadUrl("javascript:calculateTotalPage();");
            }
        });
    }

    public void onLongTouch() {
        Log.d(TAG, "onLongTouch");
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                webV.loadUrl("javascript:android.selection.longTouch();");
            }
        });
    }

    public void onSingleTouch() {
        Log.d(TAG, "onSingleTouch");
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                webV.loadUrl("javascript:android.selection.singleTouch();");
            }
        });
    }

    public void reSelectionObj() {
        Log.d(TAG, "onSingleTouch");
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                webV.loadUrl("javascript:android.selection.reSelectionObj();");
            }
        });
    }

    public void getHighlightPosition(final int index) {
        Log.d(TAG, "getHighlightPosition...index: " + index);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                String url = String.format("javascript:getHighlightPosition(%d);", index);
                webV.loadUrl(url);
            }
        });
    }



    /**
     * Sets the background of every span without the highlightClass class to the same colour that
     * getCssStyle treats as the dark background. synchronized only guards the post; the script
     * itself runs later on the handler.
     */
    public synchronized void backgroundcolorjs() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                webV.loadUrl(
                        "javascript:$(\"span:not('.highlightClass')\").css(\"background-color\",\"#252525\");");
            }
        });
    }

    /**
     * Starts only the first video element in the document, since querySelector returns a single
     * match.
     */
    public synchronized void setVideoPlay() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                webV.loadUrl(
                        "javascript:document.querySelector('video').play();");
            }
        });
    }

    /**
     * Locale.US keeps the decimal separator a dot. Under a locale that uses a comma, each %f would
     * read as two numbers and shift the JavaScript arguments. %f prints six decimals, so 12.5 is
     * sent as 12.500000.
     */
    public void startTouch(final float xPoint, final float yPoint) {
        Log.d(TAG, "startTouch xPoint:" + xPoint + ",yPoint:" + yPoint);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                String startTouchUrl = String.format(Locale.US, "javascript:android.selection.startTouch(%f, %f);", xPoint, yPoint);
                webV.loadUrl(startTouchUrl);
            }
        });
    }

    /**
     * Uses the same Locale.US formatting as startTouch; the log line reuses the startTouch label.
     */
    public void startMove(final float xPoint, final float yPoint) {
        Log.d(TAG, "startTouch xPoint:" + xPoint + ",yPoint:" + yPoint);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                String startTouchUrl = String.format(Locale.US, "javascript:android.selection.startMove(%f, %f);", xPoint, yPoint);
                webV.loadUrl(startTouchUrl);
            }
        });
    }

    public void endMove(final float xPoint, final float yPoint) {
        Log.d(TAG, "startTouch xPoint:" + xPoint + ",yPoint:" + yPoint);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                String startTouchUrl = String.format(Locale.US, "javascript:android.selection.endMove(%f, %f);", xPoint, yPoint);
                webV.loadUrl(startTouchUrl);
            }
        });
    }

    /**
     * isbetween is concatenated into the format string itself, so it appears as true or false
     * without a placeholder; the coordinates use Locale.US as in startTouch.
     */
    public void setStartPos(final float xPoint, final float yPoint, final boolean isbetween) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                String setStartPosUrl = String.format(Locale.US, "javascript:android.selection.setStartPos(%f, %f, " + isbetween + ");",
                        xPoint, yPoint);
                webV.loadUrl(setStartPosUrl);
            }
        });
    }

    public void setEndPos(final float xPoint, final float yPoint, final boolean isbetween) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                String setEndPosUrl = String.format(Locale.US, "javascript:android.selection.setEndPos(%f, %f, " + isbetween + ");",
                        xPoint, yPoint);
                webV.loadUrl(setEndPosUrl);
            }
        });
    }

    public void clearSelection() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                String setEndPosUrl = String.format("javascript:android.selection.clearSelection();");
                webV.loadUrl(setEndPosUrl);
            }
        });
    }

    public void flipCarets() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                String flipCaretsUrl = String.format("javascript:android.selection.flipCarets();");
                webV.loadUrl(flipCaretsUrl);
            }
        });
    }

    /**
     * The coordinates are rounded to whole numbers before being sent, so 10.5 becomes 11 and 10.4
     * becomes 10.
     */
    public void setJSOnClick(final float x, final float y) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                int x_value = Math.round(x);
                int y_value = Math.round(y);
                webV.loadUrl("javascript:onClick(" + x_value + " , " + y_value + ");");
            }
        });
    }

    /**
     * synchronized guards only the post; page turns still run in posting order on mHandler.
     */
    public synchronized void setJSNextPage() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                webV.loadUrl("javascript:nextPage();");
            }
        });

    }

    public synchronized void setJSPrePage() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                webV.loadUrl("javascript:prePage();");
            }
        });

    }

    //********************offer by js************************//

    @Override
    @JavascriptInterface
    public void setScreenSize(final String screenWidth, final String screenHeight) {
        // Layout entry point, called by the page script on the bridge thread. Without a listener
        // nothing happens, not even the CSS injection. initJSFinish is posted first, then both
        // numbers are parsed. A failed parse leaves that value and any later one at 0, so a width
        // of "abc" gives 0 by 0, while a bad height alone keeps the width.
        if (mListener != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mListener.initJSFinish();
                }
            });
            int width = 0;
            int height = 0;
            try {
                width = Integer.parseInt(screenWidth);
                height = Integer.parseInt(screenHeight);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            Log.d(TAG, "setScreenSize screenWidth:" + width);
            // initEpubCSS runs here on the bridge thread; it only computes values and posts its
            // WebView calls.
            initEpubCSS(width, height);
        }
    }

    /**
     * Forwarded directly on the bridge thread rather than posted, like the other plain
     * pass-through callbacks below.
     */
    @Override
    @JavascriptInterface
    public void onCickedEvent(final String element, final String value) {
        Log.d(TAG, "onCickedEvent " + value);
        mListener.onCickedEvent(element,value);
    }

    @Override
    @JavascriptInterface
    public void playAudio(final String Url, final String type) {
        Log.d(TAG, "playAudio " + Url + ",type:" + type);
        mListener.playAudio(Url,type);
    }

    @Override
    @JavascriptInterface
    public void playVideo(final String Url, final String type) {
        Log.d(TAG, "playVideo " + Url);
        mListener.playVideo(Url,type);
    }

    @Override
    @JavascriptInterface
    public void onClickLink(final String src) {
        mListener.onClickLink(src);
    }

    /**
     * Messages from the script are logged at warning level under the tag that the script supplies.
     */
    @Override
    @JavascriptInterface
    public void setDebugInfo(String tag, String message) {
        Log.w(tag, message);
    }

    /**
     * Only "HREF" and "IMG" are dispatched; any other type string is dropped. The comparisons run
     * inside the posted runnable, on the handler's thread.
     */
    @Override
    @JavascriptInterface
    public void setOnTouchHtmlElement(final String type, final String src) {
        if (mListener != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if ("HREF".equals(type)) {
                        mListener.touchHtmlElement(HtmlElementType.LINK, src);
                    }
                    else if ("IMG".equals(type)) {
                        mListener.touchHtmlElement(HtmlElementType.IMG, src);
                    }
                }
            });
        }
    }

    /**
     * Parses both numbers; a failed parse leaves that value and any later one at 0. For example
     * "12" and "x" report 12 pages with a current page of 0. The final copies let the runnable
     * capture the results.
     */
    @Override
    @JavascriptInterface
    public void setNowPage(final String totalPageStr, final String nowPageStr) {
        if (mListener != null) {
            int totalPage = 0;
            int nowPage = 0;
            try {
                totalPage = Integer.parseInt(totalPageStr);
                nowPage = Integer.parseInt(nowPageStr);
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            final int tp = totalPage;
            final int np = nowPage;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mListener.nowPage(tp, np);
                }
            });
        }
    }

    /**
     * Forwarded directly with the script's strings unparsed; the listener interprets their format.
     */
    @Override
    @JavascriptInterface
    public void selectionChangedReturn(final String rangeArrayObj, final String selectionTextObj,
            final String JShandleBoundsObj, final String JsmenuBoundsObj, final String relObj, final String flippedObj,
            final String isShowSelectionObj) {
        mListener.selectionChangedReturn(rangeArrayObj, selectionTextObj, JShandleBoundsObj, JsmenuBoundsObj, relObj,
                flippedObj, isShowSelectionObj);
    }

    @Override
    @JavascriptInterface
    public void setHightLightContent(final String selectedNode, final String showNoteFlag,
            final String JsHighlightIndexObj) {
        Log.d(TAG, "selectionResult," + selectedNode);
        mListener.setHightLightContent(selectedNode, showNoteFlag,
                JsHighlightIndexObj);
    }

    @Override
    @JavascriptInterface
    public void removeHightLight(final String removeId) {
        Log.d(TAG, "removeHightLight," + removeId);
        mListener.removeHightLight(removeId);
    }


    /**
     * Stores style settings for the next getCssStyle call and does not touch the WebView, so it
     * must run before the stylesheet is built to have any effect. Null or empty strings fall back
     * to fixed defaults. The font size default depends on whether SystemManager reports a pad.
     */
    public void setCssStyle(String backColor, String fontColor, String fontSize, String leterSpacing, String linkColor,
                            float lineHighScale, int margin) {
        if (lineHighScale > 0) {
            mLineHeightScale = lineHighScale;
        }

        mMargin = margin;

        if (backColor != null && !backColor.equals("")) {
            mBackColor = backColor;
        } else {
            mBackColor = "#F4F4F4";
        }

        if (fontColor != null && !fontColor.equals("")) {
            mFontColor = fontColor;
        } else {
            mFontColor = "#000000";
        }

        if (fontSize != null && !fontSize.equals("")) {
            mFontSize = fontSize;
        } else {
            if (SystemManager.getInstance().isPad()) {
                mFontSize = "16";
            } else {
                mFontSize = "15";
            }
        }

        if (leterSpacing != null && !leterSpacing.equals("")) {
            mLeterSpacing = leterSpacing;
        } else {
            mLeterSpacing = "5";
        }

        if (linkColor != null && !linkColor.equals("")) {
            mLinkColor = linkColor;
        } else {
            mLinkColor = "#0000FF";
        }
        // The line height steps with the font size, using separate tables for pads and phones, and
        // is then scaled. On a phone, font size "20" is at least 18, so the base is 30.0, and a
        // scale of 1.5 gives "45.0". mFontSize must parse as a float; otherwise Float.valueOf
        // throws NumberFormatException after the earlier fields have already changed.
        if (SystemManager.getInstance().isPad()) {
            mH1LineHeight = "1.5";
            if ((Float.valueOf(mFontSize)) >= 36) {
                mLineHeight = "50.0";
            } else if ((Float.valueOf(mFontSize)) >= 28) {
                mLineHeight = "45.0";
            } else if ((Float.valueOf(mFontSize)) >= 20) {
                mLineHeight = "35.0";
            } else if ((Float.valueOf(mFontSize)) >= 16) {
                mLineHeight = "25.0";
            } else {
                mLineHeight = "20.0";
            }
        } else {
            mH1LineHeight = "1.5";
            if ((Float.valueOf(mFontSize)) >= 30) {
                mLineHeight = "50.0";
            } else if ((Float.valueOf(mFontSize)) >= 24) {
                mLineHeight = "40.0";
            } else if ((Float.valueOf(mFontSize)) >= 18) {
                mLineHeight = "30.0";
            } else if ((Float.valueOf(mFontSize)) >= 15) {
                mLineHeight = "20.0";
            } else {
                mLineHeight = "15.0";
            }
        }
        // Multiplies as floats and turns the result back into text such as "45.0" for the CSS px
        // value.
        mLineHeight = String.valueOf(Float.valueOf(mLineHeight) * mLineHeightScale);
    }
    /**
     * Switches getCssStyle to the full-image layout and sets image paddings of 20 by 80. ratio
     * becomes XhtmlH divided by the given ratio, so 1200 and 2 give 600. A ratio of zero or less
     * stores 1.5 instead of dividing by it.
     */
    public void setCssFullImagePaddingStyle(float ratio, float XhtmlH) {
        isFullImage = true;

        if (SystemManager.getInstance().isPad()) {
            imgMaxWidthPadding = 20;
            imgMaxHeightPadding = 80;
        } else {
            imgMaxWidthPadding = 20;
            imgMaxHeightPadding = 80;
        }

        if (ratio > 0) {
            this.ratio = XhtmlH / ratio;
        } else {
            this.ratio = 1.5f;
        }
    }

    /**
     * Returns getCssStyle to the text layout, with image paddings of 60 by 90. These feed the
     * audio size cap and the horizontal image max-width.
     */
    public void setCssDefaultImagePaddingStyle() {
        isFullImage = false;
        imgMaxWidthPadding = 60;
        imgMaxHeightPadding = 90;
    }

    /**
     * Builds the whole stylesheet as one line of CSS text from the current fields and the screen
     * size the script passed in. It reads the static paddings, so initEpubCSS must set them first;
     * before that they are -1.
     */
    private String getCssStyle(int screenWidth, int screenHeight) {
        String path = "file:///android_asset/bGTR00M.ttf";
        String css = "";

        // Declares the bundled font under the family name custom, which the body and html rules
        // then use.
        css += "@font-face {" + "font-family: custom; src: url(" + path + ");" + "}";

        // Full-image layout: everything is black, body and the imgvertical cell are sized exactly
        // to the screen, and images are capped at the screen size. None of the text, padding or
        // orientation rules apply.
        if (isFullImage) {
            css += "*{background: #000000 url(none) !important;}";

            // page body 全sizeになる
            css += " body {padding:0px;margin:0px;width: " + screenWidth + "px !important;"
                    + "height: " + screenHeight + "px !important;" + "}";

            css += ".imgvertical{width: " + screenWidth + "px !important;" + "height: " + screenHeight + "px !important;"
                    + "vertical-align:middle;" + "display:table-cell;" + "}";

            css += " img {max-width: " + screenWidth + "px !important;" + "max-height: " + screenHeight + "px !important;"
                    + "}";

            css += "* {-webkit-tap-highlight-color:rgba(0,0,0,0);}";
        }
        else {

            // This background colour acts as the dark theme, and only then is the font colour
            // forced onto every element.
            if ("#252525".equals(mBackColor)) {
                css += "*{" + "color: " + mFontColor + " !important;" + "}";
            }

            css += "body {background: " + mBackColor + " url(none) !important;"
                    + "font-family: custom; src: url(" + path + ");"
                    + "}";

            css += "h1,h2,h3,h4,h5{line-height: " + mH1LineHeight + "em !important;"
                    + "background: " + mBackColor + " url(none) !important;"
                    + "}";

            css += "div{background: " + mBackColor + " url(none) !important;"
                    + "}";

            css += "video {  background: rgba(60,60,60,0.5);-webkit-transition:all 0.5s linear;-webkit-border-radius:7px 7px 7px 7px ;min-width: 250px !important;max-width: 250px !important;max-height: 300px !important;}";

            // Audio is capped at screen size minus the image paddings; a 1080 by 1920 screen with
            // the default 60 by 90 gives 1020 by 1830.
            css += "audio {  background: #000000;-webkit-transition:all 0.5s linear;min-width: 250px !important;min-height: 50px !important;max-width: " + (screenWidth - imgMaxWidthPadding) + "px !important;" + "max-height: " + (screenHeight - imgMaxHeightPadding) + "px !important;" + "}";
            css += "\ta:link,a:visited,a:active "
                    + "{text-decoration: none;border:none;line-height:1.5;text-justify:inter-ideograph;color: "+mLinkColor+" !important;" + "}";

            css += "* {-webkit-tap-highlight-color:rgba(0,0,0,0);}";

            // Font size and line height are emitted in px with !important, so they win over the
            // book's own rules.
            css += "\tbody"
                    + "{font-family: custom; src: url("+path+");"
                    + "-webkit-text-size-adjust:100%;"
                    + "text-justify:inter-ideograph;"
                    + "font-weight:100;"
                    + "font-style:normal;"
                    + "text-decoration:none;"
                    + "line-height: " +mLineHeight+ "px !important;"
                    + "font-size: " +mFontSize+ "px !important;"
                    + "letter-spacing:" +mLetterSpacing+ "px;"
                    + "word-wrap:break-word !important;"
                    + "word-break:break-all !important;"
                    + "}";

            // Makes each column one screen wide with no gap and hides overflow; html width
            // subtracts PAGE_PADDING_WIDTH.
            css += " html {font-family: custom; src: url("+path+");"
                    + "width: " + (screenWidth-PAGE_PADDING_WIDTH) + "px !important;"
                    + "-webkit-column-width: " +screenWidth+ "px !important;"
                    + "line-height: " +mLineHeight+ "px !important;"
                    + "font-size: " +mFontSize+ "px !important;"
                    + "word-wrap:break-word !important;"
                    + "word-break:break-all !important;"
                    + "overflow:hidden;"
                    + "-webkit-column-gap: 0px !important;"
                    + "}";

            // Vertical writing: the width padding is split between left and right with integer
            // division, and the height padding goes on top and bottom. With a 1080 by 1920 screen,
            // width padding 50 and height padding 35, html is 1030.0 by 1885 px with 25 px sides,
            // and images are capped at 990 by 1845. This html rule comes later, so its width
            // overrides the one above. Video and audio are hidden in this mode.
            if (isVertical) {
                css += "html {width: " + (screenWidth - ((double) PAGE_PADDING_WIDTH * 1.0)) + "px !important;"
                        + "height: " + (screenHeight - PAGE_PADDING_HEIGHT) + "px !important;"
                        + "-webkit-writing-mode: vertical-rl;"
                        + "-webkit-text-orientation:vertical-right;"
                        + "word-wrap:break-word !important;"
                        + "word-break:break-all !important;"
                        + "padding-left: " + (PAGE_PADDING_WIDTH/2) + "px;"
                        + "padding-right: " + (PAGE_PADDING_WIDTH/2) + "px;"
                        + "padding-top: " + (PAGE_PADDING_HEIGHT) + "px;"
                        + "padding-bottom: " + (PAGE_PADDING_HEIGHT) + "px;"
                        + "letter-spacing:2px;"
                        + "}";

                css += "body {padding-left: " + (PAGE_PADDING_WIDTH/2) + "px;"
                        + "padding-right: " + (PAGE_PADDING_WIDTH/2) + "px;"
                        + "padding-top: " + (PAGE_PADDING_HEIGHT) + "px;"
                        + "padding-bottom: " + (PAGE_PADDING_HEIGHT) + "px;"
                        + "}";

                css += " img {margin-top: 8px !important;padding: 2px !important;max-width: " + (screenWidth - PAGE_PADDING_WIDTH - 40) + "px !important;"
                        + "max-height: " + (screenHeight - PAGE_PADDING_HEIGHT - 40) + "px !important;"
                        + "width: auto !important;"
                        + "height: auto !important;"
                        + "text-align: center;"
                        + "padding-left: auto;"
                        + "padding-right: auto;"
                        + "margin-left: auto;"
                        + "margin-right: auto;"
                        + "}";

                css += "video,audio {-webkit-writing-mode:horizontal-tb;display:none;}";
            }
            else {
                // Horizontal layout: html height is the screen height minus 1.3 times the height
                // padding, computed as a double. With a 1080 by 1920 screen, margin 0 and height
                // padding 80, html is 1816.0 px high with 60 px top padding and 0 px sides, and
                // body gets 20 px sides. Images are capped at 1080 minus imgMaxWidthPadding wide
                // (1020 with the default 60) and 1776.0 px high.
                css += "html {height: " + (screenHeight - (PAGE_PADDING_HEIGHT*1.3)) + "px !important;"
                        + "padding-left: " + (PAGE_PADDING_WIDTH) + "px;"
                        + "padding-right: " + (PAGE_PADDING_WIDTH) + "px;"
                        + "padding-top: " + (PAGE_PADDING_HEIGHT - 20) + "px;"
                        + "padding-bottom:" + (PAGE_PADDING_WIDTH) + "px;"
                        + "}";

                css += "body {padding-left: " + (PAGE_PADDING_WIDTH + 20) + "px;"
                        + "padding-right: " + (PAGE_PADDING_WIDTH + 20) + "px;"
                        + "padding-top: " + (PAGE_PADDING_HEIGHT - 20) + "px;"
                        + "padding-bottom:" + (PAGE_PADDING_WIDTH) + "px;"
                        + "}";

                css += " img {margin-top: 8px !important;padding: 2px !important;max-width: " + (screenWidth - imgMaxWidthPadding) + "px !important;"
                        + "max-height: " + (screenHeight - PAGE_PADDING_HEIGHT*1.3 - 40.0) + "px !important;"
                        + "width: auto !important;"
                        + "height: auto !important;"
                        + "text-align: center;"
                        + "padding-left: auto;"
                        + "padding-right: auto;"
                        + "margin-left: auto;"
                        + "margin-right: auto;"
                        + "}";
            }
        }

        return css;
    }

    /**
     * Called by the script with the document size and page count. Vertical mode uses the height
     * plus PAGE_PADDING_HEIGHT; horizontal uses the width, and the text layout adds the width
     * padding again when reporting. With a width of "5000" and margin 10, horizontal reports 5010,
     * while the full-image layout reports 5000. A failed parse leaves that value and any not yet
     * parsed at 0. isVertical and isFullImage are read again when the runnable runs.
     */
    @Override
    @JavascriptInterface
    public void setTotalPage(final String docWidth, final String docHeight, final String totalPage) {

        if (mListener != null) {
            Log.d(TAG, "setTotalPage doc_w:" + docWidth);
            int pageCount = 0;
            int doc = 0;
            try {
                pageCount = Integer.parseInt(totalPage);
                if (isVertical) {
                    doc = Integer.parseInt(docHeight) + PAGE_PADDING_HEIGHT;
                }
                else {
                    doc = Integer.parseInt(docWidth);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            final int total = pageCount;
            final int docLength = doc;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (!isFullImage) {
                        if (isVertical) {
                            mListener.initCssFinish(docLength, total);
                        }
                        else {
                            mListener.initCssFinish(docLength + PAGE_PADDING_WIDTH, total);
                        }
                    }
                    else {
                        mListener.initCssFinish(docLength, total);
                    }
                }
            });
        }

    }

    /**
     * Forwarded directly, as the float the bridge converted from the script's number.
     */
    @Override
    @JavascriptInterface
    public void setContentWidthReturn(float contentWidth) {
        mListener.setContentWidthReturn(contentWidth);
    }


    @Override
    @JavascriptInterface
    public void highlightIdReturn(final String highlightIdObj) {
        Log.d(TAG, "highlightIdReturn: "+highlightIdObj);
        mListener.highlightIdReturn(highlightIdObj);
    }

    @Override
    @JavascriptInterface
    public void getHighlightPositionReturn(final String index, final String obj){
        Log.d(TAG, "getHighlightPositionReturn "+obj);
        mListener.getHighlightPositionReturn(index, obj);
    }

    public void stopAudioPlayer() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                webV.loadUrl("javascript: stopAudioPlayer();");
            }
        });
    }

    /**
     * Reads the login state when the runnable runs, not when this is called. It passes the state
     * as the quoted string 'true' or 'false', not as a boolean.
     */
    public void setLoginStatus() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.d("", "TESTTEST setLoginStatus");
                boolean isLogin = PersonalLogic.getInstance().isLogin();
                webV.loadUrl("javascript: setLoginStatus('" + (isLogin ? "true" : "false") + "');");
            }
        });
    }

    @Override
    @JavascriptInterface
    public void showToast(final String toastString) {
        mListener.showToast(toastString);
    }

    @Override
    @JavascriptInterface
    public void setHightLightOverLap(String id) {
        Log.d(TAG, "setHightLightOverLap "+id);
        mListener.setHightLightOverLap(id);
    }

    /**
     * The page numbers are ignored; only the fact that the end was reached is posted to the
     * listener.
     */
    @Override
    @JavascriptInterface
    public void setPageIsEnd(final String totalPage, final String nowPage) {
        if (mListener != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mListener.pageIsEnd();
                }
            });
        }
    }

    /**
     * Does for the start what setPageIsEnd does for the end, logging the current page first.
     */
    @Override
    @JavascriptInterface
    public void setPageIsTop(final String totalPage, final String nowPage) {
        if (mListener != null) {
            Log.d("", "nowPage: "+nowPage);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mListener.pageIsTop();
                }
            });
        }
    }

    /**
     * jsLog and jsError below only write to logcat; nothing reaches the listener.
     */
    @Override
    @JavascriptInterface
    public void jsLog(String from, String log) {
        Log.i(TAG, "Log: " + from + ",var2:" + log);
    }

    @Override
    @JavascriptInterface
    public void jsError(String log) {
        Log.e(TAG, "JSError: " + log);
    }

    /**
     * callback from js
     */
    @Override
    @JavascriptInterface
    public void StartSelectionMode() {
        // Forwarded directly on the bridge thread; EndSelectionMode below does the same.
        mListener.StartSelectionMode();
    }

    @Override
    @JavascriptInterface
    public void EndSelectionMode() {
        mListener.EndSelectionMode();
    }

}
