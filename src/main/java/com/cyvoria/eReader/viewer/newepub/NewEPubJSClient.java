/*
 * Connects a WebView that lays out EPUB pages with the Java reader. The object registers itself as
 * a JavaScript interface. It turns calls from the page scripts into NewEPubJSListener callbacks,
 * and it sends commands back by posting "javascript:" URLs through mHandler. Before a page loads,
 * getHtmlHead runs initCssParam to derive orientation, color mode, font level, spacing and the
 * static paddings from a BookSetting. getCss then turns those values and the render listener's
 * page size into inline CSS, and a ready-script passes the same values to the page scripts. The
 * page-kind flags and the file name should be set before getHtmlHead, because they change both the
 * CSS and the script arguments it builds.
 */
package com.cyvoria.eReader.viewer.newepub;

import android.content.res.Configuration;
import android.os.Handler;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.db.book.data.BookSetting;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;

import java.util.ArrayList;
import java.util.Locale;

/**
 * One instance serves one WebView. Java-to-JavaScript commands and delayed work all go through
 * mHandler, so they run on whatever thread that Handler's looper belongs to.
 */
public class NewEPubJSClient {
    /**
     * Passed to the page script, together with the second-level class, through setDivClass in
     * getHtmlHead.
     */
    public static final String HTML_BODY_FIRST_DIV_CLASS = "EPubContents";	// 弟一層
    public static final String HTML_BODY_SECOND_DIV_CLASS = "EPubContentDetail";	// 第二層
    /**
     * Name under which the constructor exposes this object to page JavaScript, that is,
     * window.ePubReader.
     */
    private final String JS_TAG = "ePubReader";

    /**
     * Static, so every instance shares it and the last initCssParam call of any instance wins. It
     * stays -1 until the first initCssParam call, and getCss and getHtmlHead subtract it from the
     * page size.
     */
    private static int PAGE_PADDING_WIDTH = -1;		// 頁面邊緣的固定留空寬度
    private static int PAGE_PADDING_HEIGHT = -1;		// 頁面邊緣的固定留空高度

    /**
     * Selects the BookLife variant: a default font level of 6, the bl-prefixed BookSetting fields,
     * its own stylesheet and a fixed 5px padding.
     */
    private boolean mIsBookLife;
    private boolean mIsAiPictureBook;
    /**
     * Overwritten from the BookSetting on every initCssParam call; the default only holds before
     * the first call.
     */
    private boolean mIsVertical = true;	//true表示目前是正文是直書
    private boolean mIsDebug;

    private WebView mWebView;
    private Handler mHandler;
    private boolean isFullImage = false; 	//true表示目前是封面
    private boolean isContentImage = false; //true表示目前是插圖
    private boolean isImageLinkMap = false;			//插圖是超連結
    private boolean isTitlePage = false; //true表示目前是扉頁
    private boolean isLinkOnSVG = false; //true表示超連結在SVG上
    private boolean isColophonPage = false; //true表示版權頁
    /**
     * Kept as text but parsed with Integer.parseInt in getCss. initCssParam always stores
     * String.valueOf(int), so the value parses after that call. "10" gives a size factor of 1.0.
     */
    private String mFontLevel = "10";
    /**
     * Rewritten by each getCss call, from the custom line height or back to "1.5" for non-BookLife
     * books.
     */
    private String mLineHeight = "1.5";
    /**
     * Inserted unquoted into the initContentPage call; initCssParam sets it to "1", "2" or "3"
     * from the font level.
     */
    private String mSpacingLevel = "2";
    private boolean mIsNightMode = false;
    /**
     * Compared with "rtl" using equalsIgnoreCase in both getHtmlHead and getCss, so it must not be
     * null.
     */
    private String mDirection;
    private int mReaderColorMode = 0; // readerView的背景顏色值，定義如下；
    /**
     * Used as a log prefix in jsLog and in the colophon check in getCss. setHtmlFileName also
     * derives fileType from it.
     */
    private String mHtmlFileName = "";
    // 0 白(日間模式), 1 深米(日間模式), 2 淡藍(日間模式), 3 淡灰(日間模式), 4 黑(夜間模式) //
    private int fileType = 0; // 0:封面頁,1:扉頁,2:目錄頁,3:内文,4:前言(序文・あとがきフプリメント),5:奥付

    private NewEPubJSListener mListener;
    /**
     * May be null; every page and screen size read through it then falls back to 0.
     */
    private NewEPubRenderView.NewEPubRenderInsideListener mRenderListener;

    /**
     * Fields are assigned before addJavascriptInterface, so any bridge call already finds the
     * listeners in place. The injected object only appears in JavaScript once the next page is
     * loaded into the WebView.
     */
    public NewEPubJSClient(WebView webView, Handler handler, NewEPubJSListener newEPubJSListener, NewEPubRenderView.NewEPubRenderInsideListener renderInsideListener, boolean isBookLife, String direction, boolean isAiPictureBook) {
        this.mWebView = webView;
        this.mHandler = handler;
        this.mListener = newEPubJSListener;
        mIsDebug = false;
        mIsBookLife = isBookLife;
        mIsAiPictureBook = isAiPictureBook;
        mDirection = direction;
        this.mRenderListener = renderInsideListener;

        // BookLife starts from level 6 until initCssParam replaces it with the book's own level.
        if (mIsBookLife) {
            mFontLevel = "6";
        }

        mWebView.addJavascriptInterface(this, JS_TAG);
    }

    /******************* 偵測Log訊息 javascript -> java ***********************/

    @JavascriptInterface
    public void jsLog(String method, String message) {
        // The method argument is ignored. Prefixing the current HTML file name lets log lines from
        // different chapters be told apart.
        Log.d("jsLog", "File: " + mHtmlFileName + " message: " + message);
    }

    @JavascriptInterface
    public void jsError(String message) {
    }

    @JavascriptInterface
    public void jsToast(String message) {
    }

    /******************* javascript通知 java ***********************/


    /**
     * 通知內容一開始紀錄國的每頁寬定
     *
     * @param contentWidthStr 全部內容的寬度(內容左、右兩邊可能有padding，所以內容實際可視範圍應該為contentWidth-2*pagePadding)
     * @param pageWidthStr    此版型隨定存使用者設定的字體大小，而得到的每頁寬度
     * @param isVertical      目前內容是否在書直書
     */
    @JavascriptInterface
    public void onInitContentWidth(String contentWidthStr, String pageWidthStr, String isVertical) {
        // These defaults are kept when parsing fails. pageWidthStr is parsed first, so if it is
        // not numeric both widths stay 0, even when contentWidthStr is valid.
        float contentWidth = 0;
        float pageWidth = 0;
        boolean is_Vertical = false;
        try {

            pageWidth = Float.parseFloat(pageWidthStr);
            contentWidth = Float.parseFloat(contentWidthStr);
            // Boolean.parseBoolean does not throw; it gives true only for "true" in any letter
            // case, and false for null or any other text.
            is_Vertical = Boolean.parseBoolean(isVertical);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The listener still receives a result when parsing fails, just with 0 values.
        if (mListener != null) {
            mListener.onInitContentWidthDone(contentWidth, pageWidth, is_Vertical);
        }
    }

    @JavascriptInterface
    public void showUnLoginToast() {
        if (mListener != null) {
            // Codes 7 and 8 are plain integers; onShowToast in the listener decides what each one
            // shows.
            mListener.onShowToast(7);
        }
    }

    @JavascriptInterface
    public void showVerticalNoSupportDrawlineToast() {
        if (mListener != null) {
            mListener.onShowToast(8);
        }
    }

    @JavascriptInterface
    public void setContentWidthReturn(float content_width) {
        mListener.setContentWidthReturn(content_width);
    }

    @JavascriptInterface
    public void setHightLightContent(String SerializeObject, String type) {
        boolean bool_type = false;
        try {
            // Yields true only for "true" in any case; null or other text becomes false.
            bool_type = Boolean.parseBoolean(type);
        } catch (Exception e) {
            e.printStackTrace();
        }
        mListener.setHightLightContent(SerializeObject,bool_type);
    }

    @JavascriptInterface
    public void onClickBody(String cfi) {
        // The CFI string from the page is passed on unchanged; the listener interprets it.
        mListener.onClickBody(cfi);
    }

    @JavascriptInterface
    public void onClickLink(String url) {
        mListener.onClickLink(url);
    }

    @JavascriptInterface
    public void onClickImg(String url) {
        mListener.onClickImg(url);
    }

    @JavascriptInterface
    public void onPlayAudio(String url, String cfi) {
        mListener.onPlayAudio(url, cfi);
    }

    @JavascriptInterface
    public void onPlayVideo(String url, String cfi) {
        mListener.onPlayVideo(url, cfi);
    }

    @JavascriptInterface
    public void selectionChangedReturn(String start, String start_offset, String end, String end_offset, String text, String anchor) {
        // All six values arrive as strings, offsets included; any numeric conversion is left to
        // the listener.
        mListener.selectionChangedReturn(start, start_offset, end, end_offset, text, anchor);
    }

    @JavascriptInterface
    public void onJumpPageFinished( int pageCode) {
        if ( mListener != null ) {
            mListener.onJumpPageFinished(pageCode);
        }
    }

    /**
     * Waits 500 ms on mHandler, then calls sendInitContentWidth, which posts again.
     * initContentWidth() therefore runs in the page no sooner than 500 ms after the page reports
     * it has finished.
     */
    @JavascriptInterface
    public void onInitPageFinished() {
        // 延遲執行內容寬度初始化
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                sendInitContentWidth();
            }
        }, 500);
    }

    @JavascriptInterface
    public void onGetHighLightTagList(String tag_list) {
        // tags stays null for an empty list, so the listener receives null rather than an empty
        // array. "a;;;b" splits into {"a", "b"}, and String.split drops trailing empty pieces, so
        // "a;;;" gives {"a"}.
        String[] tags = null;
        if (mListener != null) {
            if (!tag_list.equals("")) {
                tags = tag_list.split(";;;");
            }
        }

        mListener.setHighLightTagList(tags);
    }

    /******************* java通知 javascript ***********************/
    public String getHtmlHead(int pageNumber, BookSetting bookSetting, boolean instrumentedToc) {
        // Must come first: it sets mIsVertical, mFontLevel, mReaderColorMode and the static
        // paddings that getCss and the size arithmetic below read.
        initCssParam(bookSetting);

        int mPageWidth = mRenderListener != null ? mRenderListener.getPageWidth() : 0;
        int mPageHeight = mRenderListener != null ? mRenderListener.getPageHeight() : 0;
        int screenWidth = mRenderListener != null ? mRenderListener.getScreenWidth() : 0;
        int screenHeight = mRenderListener != null ? mRenderListener.getScreenHeight() : 0;

        // Content size is the page size minus padding on both sides. For a non-BookLife phone book
        // at level 10, the padding is 30 by 80, so a 720 by 1200 page gives 660 by 1040.
        int contentWidth = mPageWidth - (PAGE_PADDING_WIDTH * 2);
        int contentHeight = mPageHeight - (PAGE_PADDING_HEIGHT * 2);

        // Login state is read on each call, so a head built after logging in or out carries the
        // new state.
        boolean isLogin = PersonalLogic.getInstance().isLogin();


        StringBuffer head = new StringBuffer();
        head.append("<head>");
        // The inline style block comes before the linked stylesheets. Under the CSS cascade, their
        // rules win over it only at equal specificity and importance, and most rules in getCss
        // carry !important.
        head.append(getCss(bookSetting));
        UserPreferencesManager.getInstance().getNightModeUseBrightFontcolor(SystemManager.getInstance().getCurrentUser());

        // Cover pages get no article stylesheet and rely only on the cover rules from getCss.
        if (!isFullImage) {
            if (!mIsBookLife) {
                head.append("<link rel=\"stylesheet\" type=\"text/css\" href=\"file:///android_asset/NewEPubJS/style_article.css\" />");
                    // The phone stylesheet is used only when the device is neither isPad nor
                    // isPad768; either flag selects the pad sheet.
                    if (!SystemManager.getInstance().isPad() && !SystemManager.getInstance().isPad768()) {
                    head.append("<link rel=\"stylesheet\" type=\"text/css\" href=\"file:///android_asset/NewEPubJS/style_article_phone.css\" />");
                } else {
                    head.append("<link rel=\"stylesheet\" type=\"text/css\" href=\"file:///android_asset/NewEPubJS/style_article_pad.css\" />");
                }
            } else {
                head.append("<link rel=\"stylesheet\" type=\"text/css\" href=\"file:///android_asset/NewEPubJS/style_article_booklife.css\" />");
            }
        }
        // jQuery must load before the inline script, because that script registers its setup
        // through $(document).ready.
        head.append("<script src='file:///android_asset/jquery-3.4.1.min.js'></script>");
        head.append("<script src='file:///android_asset/NewEPubJS/PageController.js'></script>");
        head.append("<script src='file:///android_asset/NewEPubJS/Selection.js'></script>");
        head.append("<script src='file:///android_asset/NewEPubJS/HighLightController.js'></script>");
        head.append("<script src='file:///android_asset/rangy-core.js'></script>");
        head.append("<script src='file:///android_asset/rangy-serializer.js'></script>");
        head.append("<script src='file:///android_asset/jpntext.js'></script>");
        head.append("<script src='file:///android_asset/audio_control.js'></script>");

        // The setup calls run once the DOM is ready, in the order they are appended. Every setter
        // except setAlignOption runs before readyFun2.
        head.append("<script>$(document).ready(function(){");
        boolean direction = false;
        // Any letter case of "rtl" counts; the flag is sent to setDirection together with
        // fileType.
        if (mDirection.equalsIgnoreCase("rtl")) {
            direction = true;
        }
        int alignOption =  UserPreferencesManager.getInstance().getPrefAlignOptions();

        head.append("setIsDeBug(" + mIsDebug + ");");
        head.append("setIsVertical(" + mIsVertical + ");");
        head.append("setIsLogin(" + isLogin + ");");
        head.append("setIsBookLife(" + mIsBookLife + ");");
        // Enabled only when the book's font is 0, the case where getCss writes no src into the
        // hami_custom face.
        head.append("setUseAiPictureBookFont(" + (mIsAiPictureBook && bookSetting.getFont() == 0) + ");");
        head.append("setDivClass('" + HTML_BODY_FIRST_DIV_CLASS + "', '" + HTML_BODY_SECOND_DIV_CLASS + "');");
        // Sizes are quoted, so the page script receives them as strings, while the boolean flags
        // go in as bare literals.
        head.append("setPageSize('" + contentWidth + "', '" + contentHeight + "');");
        head.append("setOriPageSize('" + mPageWidth + "', '" + mPageHeight + "');");
        head.append("setScreenSize('" + screenWidth + "', '" + screenHeight + "');");
        head.append("setIsCoverPage(" + isFullImage + ");");
        head.append("setIsContentImage(" + isContentImage + ");");
        head.append("setIsImageLinkMap(" + isImageLinkMap + ");");
        head.append("setIsTitlePage(" + isTitlePage + ");");
        head.append("setIsColophonPage(" + isColophonPage +");");
        head.append("setIsPad(" + SystemManager.getInstance().isPad() + ");");
        // fileType comes from setHtmlFileName and stays 0 if that method was never called.
        head.append("setDirection(" + direction + "," + fileType + ");");
        head.append("readyFun2(" + instrumentedToc + ");");
        head.append("setAlignOption(" + alignOption + ");");
        head.append("});");

        head.append("</script>");

        return head.toString();
    }

    /**
     * Checks the lowercased name in a fixed order, and the first match wins. "P-TOC.xhtml" gives
     * 2, "p-cover-toc.xhtml" gives 0, and any name with none of the markers gives 3. A null name
     * throws.
     */
    public void setHtmlFileName(String fileName) {
        mHtmlFileName = fileName;
        if (fileName.toLowerCase().contains("p-cover")) {
            fileType = 0;
        } else if (fileName.toLowerCase().contains("p-titlepage")) {
            fileType = 1;
        } else if (fileName.toLowerCase().contains("p-toc")) {
            fileType = 2;
        } else if (fileName.toLowerCase().contains("p-fmatter")) {
            fileType = 4;
        } else if (fileName.toLowerCase().contains("p-colophon")) {
            fileType = 5;
        } else{
            fileType = 3;
        }
    }

    /**
     * Reflects the last call to setCssFullImagePaddingStyle or setCssDefaultImagePaddingStyle.
     */
    public boolean isCssFullImage() {
        return isFullImage;
    }

    public boolean isContentImage() {
        return isContentImage;
    }

    /**
     * These page-kind flags are only read when getHtmlHead or getCss next runs, so set them before
     * the head is built.
     */
    public void setContentImage(boolean contentImage) {
        isContentImage = contentImage;
    }

    public boolean isImageLinkMap() {
        return isImageLinkMap;
    }

    public void setImageLinkMap(boolean imageLinkMap) {
        isImageLinkMap = imageLinkMap;
    }

    public boolean isTitlePage() {
        return isTitlePage;
    }

    public void setTitlePage(boolean titlePage) {
        this.isTitlePage = titlePage;
    }

    public boolean isLinkOnSVG() {
        return isLinkOnSVG;
    }

    public void setIsLinkOnSVG(boolean isLinkOnSVG) {
        this.isLinkOnSVG = isLinkOnSVG;
    }

    public boolean isColophonPage() {
        return isColophonPage;
    }

    public void setColophonPage(boolean colophonPage) {
        isColophonPage = colophonPage;
    }

    /**
     * After 100 ms it builds one of two init calls and hands it to sendJS, which posts once more.
     * The Runnable reads isFullImage, mReaderColorMode and mSpacingLevel when it runs, not when it
     * is scheduled.
     */
    public void sendInitCSS() {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                StringBuffer cssStr = new StringBuffer();
                if (isFullImage) {
                    cssStr.append("initCoverPage();");
                } else {
                    // With color mode 1 and spacing "2", this produces "initContentPage(1, 2);".
                    cssStr.append("initContentPage(" + mReaderColorMode + ", " + mSpacingLevel + ");");
                }

                sendJS(cssStr.toString());
            }
        }, 100);
    }

    /**
     * Called directly here and also, after a delay, from onInitPageFinished.
     */
    public void sendInitContentWidth() {
        sendJS("initContentWidth();");
    }

    /*********************** touch事件 **********************/

    public void startTouch(float x, float y) {
        // Formatted with Locale.US so a decimal comma locale cannot split the numbers into extra JS
        // arguments.
        String js = String.format(Locale.US, "android.selection.startTouch(%f, %f);", x, y);
        sendJS(js);
    }

    public void startMove(float x, float y) {
        String js = String.format(Locale.US, "android.selection.startMove(%f, %f);", x, y);
        sendJS(js);
    }

    public void endMove(float x, float y) {
        String js = String.format(Locale.US, "android.selection.endMove(%f, %f);", x, y);
        sendJS(js);
    }

    public void setStartPos(float x, float y, boolean fromSurface) {
        // fromSurface is joined into the format string as true or false. Neither contains '%', so
        // it cannot disturb the two %f conversions.
        String js = String.format(Locale.US, "android.selection.setStartPos(%f, %f, " + fromSurface + ");", x, y);
        sendJS(js);
    }

    public void setEndPos(float x, float y, boolean fromSurface) {
        String js = String.format(Locale.US, "android.selection.setEndPos(%f, %f, " + fromSurface + ");", x, y);
        sendJS(js);
    }

    public void flipCarets() {
        sendJS("android.selection.flipCarets();");
    }

    public void clearSelection() {
        sendJS("android.selection.clearSelection();");
    }

    public void onSingleTouch() {
        sendJS("android.selection.singleTouch();");
    }

    public void onLongTouch() {
        sendJS("android.selection.longTouch();");
    }

    public void sendOnClick(float clickX, float clickY) {
        // Math.round(float) gives the nearest int, with halves rounded up: 12.5 gives 13 and -0.5
        // gives 0. The third argument is always false.
        sendJS("onClick(" + String.valueOf(Math.round(clickX)) + " , " + String.valueOf(Math.round(clickY)) + ", false);");
    }


    public void reSetHighLight(String node_index, String class_type) {

        // Both values go in unquoted through %s, so callers must pass text that is already a valid
        // JavaScript expression, such as a number or a quoted string.
        String str_format = String.format("restoreHighlightNode(%s, true, %s);", node_index, class_type);

        sendJS(str_format);
    }

    /**
     * Every step is a separate post on mHandler, so the commands run in this order: clear all
     * highlights, restore each node with both flags false, then request the tag list. A null or
     * empty list only clears the highlights and requests the tags.
     */
    public void restoreHighLight(ArrayList<String> listHightLightNodeIndex) {

        sendJS("removeAllHighlight(" + false + ");");

        if (listHightLightNodeIndex != null && !listHightLightNodeIndex.isEmpty()) {
            for (int i = 0; i < listHightLightNodeIndex.size(); i++) {


                String str_format = String.format("restoreHighlightNode(%s, false, false);", listHightLightNodeIndex.get(i));

                sendJS(str_format);
            }
        }

        getHighLightTagList();
    }

    public void getHighLightTagList() {
        sendJS("getHighLightTagList();");
    }

    /**
     * Every Java-to-JavaScript command ends up here. Posting moves the loadUrl call onto
     * mHandler's thread, because WebView methods belong on the UI thread. Posts run in order, and
     * the "javascript: " prefix makes loadUrl evaluate the script in the page that is currently
     * loaded.
     */
    private void sendJS(final String js) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mWebView.loadUrl("javascript: " + js);
            }
        });
    }

    /**
     * Builds one style block from the flags, the static paddings and the current page size. Called
     * on its own before any initCssParam, the paddings are still -1.
     */
    public String getCss(BookSetting bookSetting) {
        int mPageWidth = mRenderListener != null ? mRenderListener.getPageWidth() : 0;
        int mPageHeight = mRenderListener != null ? mRenderListener.getPageHeight() : 0;

        StringBuffer css = new StringBuffer();
        css.append("<style type=\"text/css\">");

        // Read from the application configuration on each call, so a rotation takes effect the
        // next time the CSS is built.
        int screenOrientation = HBApplication.getAppContext().getResources().getConfiguration().orientation; //1:直向, 2:橫向


        int alignOption = UserPreferencesManager.getInstance().getPrefAlignOptions();
        boolean isCustomLineHeight = UserPreferencesManager.getInstance().isPrefCustomLineHeight();

        // Cover pages get a black background on every element. The body and .imgvertical cell are
        // sized exactly to the page, and the image is capped at the page size, centered through
        // table-cell alignment. No font rules are emitted.
        if (isFullImage) {
            css.append(" * { \t\tbackground: #000000 url(none) !important;\t\t-webkit-tap-highlight-color:rgba(0, 0, 0, 0); }");
            css.append(" body { \t\tpadding: 0px;\t\tmargin: 0px;");
            css.append("\t\twidth:" + mPageWidth + "px !important;");
            css.append("\t\theight:" + mPageHeight + "px !important;");
            css.append(" }");
            css.append(" .imgvertical { ");
            css.append("\t\twidth:" + mPageWidth + "px !important;");
            css.append("\t\theight:" + mPageHeight + "px !important;");
            css.append("\t\tvertical-align: middle;\t\tdisplay: table-cell; }");
            css.append(" img { ");
            css.append("\t\tmax-width: " + mPageWidth + "px !important;");
            css.append("\t\tmax-height: " + mPageHeight + "px !important;");
            css.append("\t\t }");
        } else {
            if (!mIsBookLife) {
                css.append("\thtml {\t}");
            }

            String fontPath = "";
            if (mIsBookLife) {
                // blFont picks the files for two faces. Option 0 pairs the M5 serif face with the
                // B5 sans face, and options 1 to 4 use the same file for both. A value outside 0
                // to 4 emits both faces with no src.
                int options = bookSetting.getBlFont();

                fontPath = "file:///android_asset/fonts/";
                css.append("\t@font-face {");
                css.append("\t    font-family: dfpt_serif;");
                if (options == 0) {
                    css.append("\t    src: url('" + fontPath + "DFPT_M5.ttf');");	// 明朝體
                } else if (options == 1) {
                    css.append("\t    src: url('" + fontPath + "DFPT_M5.ttf');");	// 明朝體
                } else if (options == 2) {
                    css.append("\t    src: url('" + fontPath + "DFPT_R5.ttf');");	// 遊走體
                } else if (options == 3) {
                    css.append("\t    src: url('" + fontPath + "DFPT_B5.ttf');");	// 粗體
                } else if (options == 4) {
                    css.append("\t    src: url('" + fontPath + "DFPT_K5.ttf');");	// 圓體
                }
                css.append("\t}");
                css.append("\t@font-face {");
                css.append("\t    font-family: dfpt_sans;");
                if (options == 0) {
                    css.append("\t    src: url('" + fontPath + "DFPT_B5.ttf');");	// 粗體
                } else if (options == 1) {
                    css.append("\t    src: url('" + fontPath + "DFPT_M5.ttf');");	// 明朝體
                } else if (options == 2) {
                    css.append("\t    src: url('" + fontPath + "DFPT_R5.ttf');");	// 遊走體
                } else if (options == 3) {
                    css.append("\t    src: url('" + fontPath + "DFPT_B5.ttf');");	// 粗體
                } else if (options == 4) {
                    css.append("\t    src: url('" + fontPath + "DFPT_K5.ttf');");	// 圓體
                }
                css.append("\t}");
                css.append("\tbody {");
                // Only a custom line height is written here. Otherwise no line-height rule is
                // emitted and mLineHeight keeps its previous value.
                if (isCustomLineHeight) {
                    mLineHeight = Float.toString(bookSetting.getBlLineHeight());
                    css.append("\t    line-height: " + mLineHeight + " !important;");
                }
                css.append("\t    font-family: dfpt_serif, serif, serif-ja;");
                css.append("\t}");
            } else {
                // Font 0, or any value outside 1 to 4, leaves hami_custom without a src.
                int font = bookSetting.getFont();

                fontPath = "file:///android_asset/fonts/";
                css.append("\t@font-face {");
                css.append("\t    font-family: hami_custom;");
                switch (font) {
                    case 0:
                        break;
                    case 1:
                        css.append("\t    src: url('" + fontPath + "DFPT_M5.ttf');");	// 明朝體
                        break;
                    case 2:
                        css.append("\t    src: url('" + fontPath + "DFPT_R5.ttf');");	// 遊走體
                        break;
                    case 3:
                        css.append("\t    src: url('" + fontPath + "DFPT_B5.ttf');");	// 粗體
                        break;
                    case 4:
                        css.append("\t    src: url('" + fontPath + "DFPT_K5.ttf');");	// 圓體
                        break;
                }
                css.append("\t}");
            }

            if (!mIsBookLife) {
                // Sizes are computed as Math.round(seed * level / 10f). On a phone (seed 18) at
                // level 12 that is 21.6, written as 22px; on a pad (seed 26) at level 10 it is
                // exactly 26px.
                int fontLevel = Integer.parseInt(mFontLevel);
                int fontSizeSeed = 18;
                if (SystemManager.getInstance().isPad()) {
                    fontSizeSeed = 26;
                }

                // Unlike the BookLife branch, this branch resets the line height to "1.5" when the
                // custom option is off.
                if (isCustomLineHeight) {
                    mLineHeight = Float.toString(bookSetting.getLineHeight());
                } else {
                    mLineHeight = "1.5";
                }
                css.append("\t.rssContent, .rssContent * {");
                css.append("\t    font-size: " + Math.round(fontSizeSeed * fontLevel / 10f) + "px !important;");
                css.append("\t    line-height: " + mLineHeight + " !important;");
                // 1 gives start alignment and 2 gives justify; any other value writes no
                // text-align, leaving it to the stylesheets.
                if (alignOption == 1) {
                    css.append("\t    text-align: start !important;");
                } else if (alignOption == 2) {
                    css.append("\t    text-align: justify !important;");
                }
                css.append("\t}");

                css.append("\t.rssContent, .rssContent h1 {");
                // Headings use their own seeds with the same formula: an h1 on a phone at level 12
                // is 24 * 12 / 10 = 28.8, written as 29px.
                css.append("\t    font-size: " + Math.round(((SystemManager.getInstance().isPad()) ? 32 : 24) * fontLevel / 10f) + "px !important;");
                css.append("\t    line-height: " + mLineHeight + " !important;");
                css.append("\t}");
                css.append("\t.rssContent, .rssContent h2 {");
                css.append("\t    font-size: " + Math.round(((SystemManager.getInstance().isPad()) ? 28 : 20) * fontLevel / 10f) + "px !important;");
                css.append("\t    line-height: " + mLineHeight + " !important;");
                css.append("\t}");
                css.append("\t.rssContent, .rssContent h3 {");
                css.append("\t    font-size: " + Math.round(((SystemManager.getInstance().isPad()) ? 20 : 14) * fontLevel / 10f) + "px !important;");
                css.append("\t    line-height: " + mLineHeight + " !important;");
                css.append("\t}");
                css.append("\t.rssContent, .rssContent h4 {");
                css.append("\t    font-size: " + Math.round(((SystemManager.getInstance().isPad()) ? 22 : 15) * fontLevel / 10f) + "px !important;");
                css.append("\t    line-height: " + mLineHeight + " !important;");
                css.append("\t}");
                css.append("\t.rssContent, .rssContent h5 {");
                css.append("\t    font-size: " + Math.round(((SystemManager.getInstance().isPad()) ? 24 : 16) * fontLevel / 10f) + "px !important;");
                css.append("\t    line-height: " + mLineHeight + " !important;");
                css.append("\t}");
            }

            css.append("\tbody {");
            css.append("\t\t-webkit-touch-callout: none !important;");
            // Vertical pages that show a content image or an image link map get no vertical
            // margin; every other page gets 50px above and below.
            if (!mIsVertical || !(isContentImage || isImageLinkMap)) {
                css.append("\t\tmargin: 50px 0;");
            } else {
                css.append("\t\tmargin: 0 0;");
            }
            boolean direction = false;
            if (mDirection.equalsIgnoreCase("rtl")) {
                direction = true;
            }
            // This check matches the raw name case-sensitively, unlike setHtmlFileName, which
            // lowercases it. The height subtracts both paddings and 100: for a 1200 page with a
            // padding of 5, that is 1090.
            if (mIsBookLife && mIsVertical && direction && mHtmlFileName.contains("p-colophon")) {
                css.append("\t\theight: " + (mPageHeight - (PAGE_PADDING_HEIGHT * 2) - 100) + ";");
            }
            css.append("\t}");

            // Vertical text uses a single column in both orientations. The width leaves out both
            // side paddings unless the page is an image link map.
            if (mIsVertical) {
                if (!isContentImage) {
                    css.append("\t.pagination {");
                        if (screenOrientation == Configuration.ORIENTATION_PORTRAIT) {
                            css.append("\t\t-webkit-column-count: 1;");
                        } else {
                            css.append("\t\t-webkit-column-count: 1;");
                        }
                    css.append("\t\t-webkit-column-gap: 0px;");
                    if (!isImageLinkMap){
                        css.append("\t\twidth: " + (mPageWidth - (PAGE_PADDING_WIDTH * 2)) + "px;");
                    }else{
                        css.append("\t\twidth: " + mPageWidth + "px;");
                    }
                    css.append("\t\theight: " + (mPageHeight) + "px;");
                    css.append("\t\tpadding-right: 20px;");
                    css.append("\t}");
                }

                // A content image sits in a table-cell container of 100vw by 90vh and is centered.
                // It is capped at the container size instead of using the pixel limits of the img
                // rule.
                if (isContentImage) {
                    css.append("\t#div_img_container {");
                    css.append("\t\twidth: " + 100 + "vw;");
                    css.append("\t\theight: " + 90 + "vh;");
                    css.append("\t\tdisplay:table-cell;");
                    css.append("\t\tvertical-align:middle;");
                    css.append("\t\ttext-align:center;");
                    css.append("\t\tpadding: 0 0 !important;");
                    css.append("\t\tmargin: 0 0 !important;");
                    css.append("\t}");
                    css.append("\t#img_center {");
                    css.append("\t\tmax-width: 100%;");
                    css.append("\t\tmax-height: 100%;");
                    css.append("\t\tdisplay: block !important;");
                    css.append("\t\tmargin: auto auto !important;");
                    css.append("\t\tpadding: 0 0 !important;");
                    css.append("\t}");
                }
                css.append("\t.rssContent {");
                css.append("\t\tmargin-top: 0px;");
                css.append("\t\tmargin-bottom: 0px;");
                css.append("\t\tpadding-bottom: 80px;");
                css.append("\t}");
            } else {
                css.append("\t.pagination {");
                if (screenOrientation == Configuration.ORIENTATION_PORTRAIT) {
                    css.append("\t\t-webkit-column-width: " + mPageWidth + "px;");
                } else {
                    css.append("\t\t-webkit-column-count: 2;");
                }
                css.append("\t\t-webkit-column-gap: 0px;");
                css.append("\t\twidth: " + (mPageWidth) + "px;");
                css.append("\t\theight: " + (mPageHeight - (PAGE_PADDING_HEIGHT * 1.3)) + "px;");
                css.append("\t}");
                css.append("\t.rssContent {");
                css.append("\t\tmargin-top: 0px;");
                css.append("\t\tmargin-bottom: 0px;");
                css.append("\t}");
            }

            // Image limits are skipped only on vertical content-image pages. In landscape the
            // width uses integer division: (1280 - 30) / 2 = 625.
            if (!mIsBookLife) {
                css.append("\timg {");
                if (!mIsVertical || !isContentImage) {
                        if (screenOrientation == Configuration.ORIENTATION_PORTRAIT) {
                            css.append("\t\tmax-width: " + (mPageWidth - (PAGE_PADDING_WIDTH * 2)) + "px !important;");
                        } else {
                            css.append("\t\tmax-width: " + ((mPageWidth - PAGE_PADDING_WIDTH) / 2) + "px !important;");
                        }
                    css.append("\t\tmax-height: " + (mPageHeight - (PAGE_PADDING_HEIGHT * 2)) + "px !important;");
                }
                css.append("\t\tpage-break-inside: avoid  !important;");
                css.append("\t}");
            } else if (mIsBookLife) {
                // The img rule is left out on title pages (1) and colophon pages (5). Elsewhere
                // the height limit is 98% rather than a pixel value.
                if (fileType != 1 && fileType != 5) {
                    css.append("\timg {");
                    if (!mIsVertical || !isContentImage) {
                            if (screenOrientation == Configuration.ORIENTATION_PORTRAIT) {
                                css.append("\t\tmax-width: " + (mPageWidth - (PAGE_PADDING_WIDTH * 2)) + "px !important;");
                            } else {
                                css.append("\t\tmax-width: " + ((mPageWidth - PAGE_PADDING_WIDTH) / 2) + "px !important;");
                            }
                        css.append("\t\tmax-height: 98% !important;");
                    }
                    css.append("\t\tpage-break-inside: avoid  !important;");
                    css.append("\t}");
                }
            }
        }

        css.append("</style>");
        return css.toString();
    }

    /**
     * The flag changes the CSS from getCss, the stylesheet choice in getHtmlHead and the init call
     * chosen by sendInitCSS.
     */
    public void setCssFullImagePaddingStyle() {
        isFullImage = true;
    }

    public void setCssDefaultImagePaddingStyle() {
        isFullImage = false;
    }

    public String getFontLevel() {
        return mFontLevel;
    }

    /**
     * Mapping the color is an exact, case-sensitive match, so "#ffffff" in lowercase falls to the
     * default of 0. A null or empty color also gives 0.
     */
    public void initCssParam(BookSetting bookSetting) {
        if (mIsBookLife) {
            mIsVertical = bookSetting.isBLVertical();		//true表示目前是正文是直書
        } else {
            mIsVertical = bookSetting.isVertical();		//true表示目前是正文是直書
        }
        String colorMode = bookSetting.getBackgroundColor();
        if (colorMode != null && !colorMode.equals("")) {
            switch (colorMode) {
                case "#FFFFFF":
                    mReaderColorMode = 0;
                    break;
                case "#ECE1CB":
                    mReaderColorMode = 1;
                    break;
                case "#CCDDED":
                    mReaderColorMode = 2;
                    break;
                case "#D3D3D3":
                    mReaderColorMode = 3;
                    break;
                case "#4A4A4A":
                    mReaderColorMode = 4;
                    break;
                default:
                    mReaderColorMode = 0;
                    break;
            }
        } else {
            mReaderColorMode = 0;
        }
        int fontLevel = 0;
        if (mIsBookLife) {
            fontLevel = bookSetting.getBlFontLevel();
        } else {
            fontLevel = bookSetting.getFontLevel();
        }
        mFontLevel = String.valueOf(fontLevel);

        // Non-BookLife padding comes in tiers (phone/pad). Levels below 8 give spacing 1 and a
        // width padding of 15/30. Levels 8 to 15 give spacing 2 and 30/60, and higher levels give
        // spacing 3 and 40/80. The height padding is 80 in every case.
        if (!mIsBookLife) {
            if (fontLevel < 8) {
                mSpacingLevel = "1";
                PAGE_PADDING_WIDTH = (SystemManager.getInstance().isPad()) ? 30 : 15;
            } else if (fontLevel >= 8 && fontLevel <= 15) {
                mSpacingLevel = "2";
                PAGE_PADDING_WIDTH = (SystemManager.getInstance().isPad()) ? 60 : 30;
            } else {
                mSpacingLevel = "3";
                PAGE_PADDING_WIDTH = (SystemManager.getInstance().isPad()) ? 80 : 40;
            }
            if (mIsVertical) {
                PAGE_PADDING_HEIGHT = (SystemManager.getInstance().isPad()) ? 80 : 80;
            } else {
                PAGE_PADDING_HEIGHT = (SystemManager.getInstance().isPad()) ? 80 : 80;
            }
        } else {
            // BookLife uses a fixed 5px padding, and mSpacingLevel keeps its previous value.
            PAGE_PADDING_WIDTH = 5;
            PAGE_PADDING_HEIGHT = 5;
        }
    }

    public void getPageStartWord(float x1, float y1, float x2, float y2) {
        // Each value is rounded and then cast back to float, so it prints with a decimal: 12.6
        // becomes "13.0".
        String js = "getPageStartWord(" + String.valueOf((float) Math.round(x1)) + " , " + String.valueOf((float) Math.round(y1)) + " , "
                + String.valueOf((float) Math.round(x2)) + " , " + String.valueOf((float) Math.round(y2)) + ");";
        sendJS(js);
    }

    public void jumpTag(String tag) {
        // String.valueOf turns a null tag into "null". The escaping keeps any character from
        // leaving the single-quoted JavaScript literal.
        String js = "jumpTag('" + escapeJsString(String.valueOf(tag)) + "');";
        sendJS(js);
    }

    private static String escapeJsString(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '-' || c == '_' || c == '.') {
                sb.append(c);
            } else {
                sb.append(String.format("\\u%04x", (int) c));
            }
        }
        return sb.toString();
    }


    @JavascriptInterface
    public void returnPageStartWord(String textCfi) {
        mListener.onReturnPageStartWord(textCfi);
    }

    @JavascriptInterface
    public void onBLPlayAudio(String playSrc) {
        // If the same source is already playing, nothing happens. If a different source is
        // playing, it is stopped and the new one starts. A paused source that matches resumes; any
        // other case stops and starts the new source, with the literal "audio" as its cfi.
        if (mListener.isAudioPlaying()) {
            if (!mListener.getPlayingAudioSrc().equals(playSrc)) {
                mListener.onStopAudio();
                mListener.onPlayAudio(playSrc, "audio");
            }
        } else if (mListener.isAudioPaused()) {
            if (mListener.getPlayingAudioSrc().equals(playSrc)) {
                mListener.onRePlayAudio();
            } else {
                mListener.onStopAudio();
                mListener.onPlayAudio(playSrc, "audio");
            }
        } else {
            mListener.onStopAudio();
            mListener.onPlayAudio(playSrc, "audio");
        }
    }

    @JavascriptInterface
    public void onBLPauseAudio() {
        mListener.onPauseAudio();
    }


    public interface NewEPubJSListener {
        void onInitContentWidthDone(float contentWidth, float pageWidth, boolean is_Vertical);

        void onClickBody(String cfi);

        void onClickImg(String url);

        void onClickLink(String url);

        /**
         * This class sends codes 7 and 8.
         */
        void onShowToast(int type);

        void onPlayAudio(String url, String cfi);

        boolean isAudioPlaying();

        boolean isAudioPaused();

        void onRePlayAudio();

        void onStopAudio();

        void onPauseAudio();

        /**
         * Must be non-null while audio is playing or paused, because onBLPlayAudio calls equals on
         * the returned value.
         */
        String getPlayingAudioSrc();

        void onPlayVideo(String url, String cfi);

        void selectionChangedReturn(String start, String start_offset, String end, String end_offset, String text, String anchor);

        void setContentWidthReturn(float content_width);

        void setHightLightContent(String SerializeObject, boolean isHightLight);

        void setHighLightTagList(String[] tags);

        void onJumpPageFinished(int pageCode);

        void onReturnPageStartWord(String textCfi);
    }
}
