/*
 * Links a WebView showing an EPUB 3 page with native code, in both directions. The constructor
 * registers this object as the page's window.ePubReader, so page scripts can call the annotated
 * methods, which log and mostly forward to the listener. In the other direction, each public
 * action posts a Runnable to the Handler, and that Runnable runs a javascript: URL in the WebView.
 * These URLs inject asset scripts or CSS, pause media, or call selection and highlight functions
 * by name, so those functions must already exist in the page.
 */
package com.cyvoria.eReader.viewer.epub3;

import android.os.Handler;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.Locale;

public class EPub3JSClient implements EPub3JSInterface {
	private static final String JS_TAG = "ePubReader";

	public static enum HtmlElementType {
		IMG, LINK
	}

	/**
	 * Every WebView call is posted through this Handler, so the Handler must be bound to the
	 * thread that created the WebView, normally the main thread.
	 */
	private Handler mHandler;
	private WebView webV;
	private EPub3JSInterface mListener;

	/**
	 * 用於操作WebView onPageFinished
	 * 
	 * */
	public static interface EpubJSListener {
		public void onPageLoaded(String docName);
	}

	public EPub3JSClient(WebView webView, EPub3JSInterface listener,
			Handler handler) {
		webV = webView;
		mListener = listener;
		mHandler = handler;

		// WebView exposes the object to JavaScript only after the next page load, so the client
		// must be created before the book page loads. Otherwise the callback in pageFinishedJS has
		// no window.ePubReader to reach.
		webV.addJavascriptInterface(this, JS_TAG);
	}

	/** 加入JS：Touch 插件 */
	public void initEpubTouchJS() {

		mHandler.post(new Runnable() {
			@Override
			public void run() {
				webV.loadUrl("javascript:"
						+ "var head = document.getElementsByTagName('head')[0];"
						+ "var s = document.createElement('script');"
						+ "s.setAttribute('type','text/javascript');"
						+ "s.setAttribute('src','file:///android_asset/jquery.mobile_events.min.js');"
						+ "head.appendChild(s);");
				webV.loadUrl("javascript:"
						+ "var head = document.getElementsByTagName('head')[0];"
						+ "var s = document.createElement('script');"
						+ "s.setAttribute('type','text/javascript');"
						+ "s.setAttribute('src','file:///android_asset/touch_control.js');"
						+ "head.appendChild(s);");
				webV.loadUrl("javascript:"
						+ "var head = document.getElementsByTagName('head')[0];"
						+ "var s = document.createElement('script');"
						+ "s.setAttribute('type','text/javascript');"
						+ "s.setAttribute('src','file:///android_asset/epub_touch_controller.js');"
						+ "head.appendChild(s);");
			}
		});
	}

	/** 加入CSS */
	public void initEpubCSS() {
		// The css text is placed inside a single-quoted JavaScript string assigned to innerHTML,
		// so it must contain no single quote or line break. The stylesheet from creatEpub3CSS has
		// neither.
		final String css = EPub3JSClient.creatEpub3CSS("");
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				webV.loadUrl("javascript: var head = document.getElementsByTagName('head')[0];"
						+ "var c = document.createElement('style');"
						+ "c.setAttribute('type','"
						+ "text/css"
						+ "');c.innerHTML = '"
						+ css
						+ "';"
						+ "head.appendChild(c); ");
			}
		});

	}

	/*
	 * 停止影片播放
	 */
	public void stopAllVideo() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (webV != null) {

					// Calls play and then pause on each video element, which leaves them all
					// paused. The $(...).each call needs a jQuery-style $ defined in the page.
					webV.loadUrl("javascript:"
							+ "$(\"video\").each(function () { "
							+ "this.play(); " + "this.pause(); " + "});");
				}
			}
		});

	}

	/*
	 * 停止音效播放
	 */
	public void stopAllAudio() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (webV != null) {

					webV.loadUrl("javascript:"
							+ "$(\"audio\").each(function () { "
							+ "this.play(); " + "this.pause(); " + "});");
				}
			}
		});

	}
	/**
	 * Builds the stylesheet that initEpubCSS injects: tinted, rounded video elements at least
	 * 250px wide, audio bars fixed at 30px high, and no tap highlight on any element.
	 */
	public static String creatEpub3CSS(String top) {
		String css = "";
		css += "video {  background: rgba(60,60,60,0.5);-webkit-transition:all 0.5s linear;-webkit-border-radius:7px 7px 7px 7px ;" + "min-width: 250px !important;"+"}";
		
		css += "audio {  background: #000000;-webkit-transition:all 0.5s linear;"
				+ "min-width: 250px !important;"
				+ "min-height: 30px !important;" 
				+ "max-height: 30px !important;"
				+ "}";
		css += "* {-webkit-tap-highlight-color:rgba(0,0,0,0);}";
		return css;
	}
	/** 初始化EPUB3.JS */
	public void initEpub3JS() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				webV.loadUrl("javascript:"
						+ "var head = document.getElementsByTagName('head')[0];"
						+ "var s = document.createElement('script');"
						+ "s.setAttribute('type','text/javascript');"
						+ "s.setAttribute('src','file:///android_asset/epub3.js');"
						+ "head.appendChild(s);");
			}
		});
	}

	/** EPUB选择 */
	public void initEpubSelectionJS() {

		mHandler.post(new Runnable() {
			@Override
			public void run() {
				webV.loadUrl("javascript:"
						+ "var head = document.getElementsByTagName('head')[0];"
						+ "var s = document.createElement('script');"
						+ "s.setAttribute('type','text/javascript');"
						+ "s.setAttribute('src','file:///android_asset/EPUBTextHighlight.js');"
						+ "head.appendChild(s);");
				webV.loadUrl("javascript:"
						+ "var head = document.getElementsByTagName('head')[0];"
						+ "var s = document.createElement('script');"
						+ "s.setAttribute('type','text/javascript');"
						+ "s.setAttribute('src','file:///android_asset/android.selection.js');"
						+ "head.appendChild(s);");
			}
		});
	}

	public void setTopOffset(final int top) {

		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// The int is concatenated directly, so no locale formatting applies; for example,
				// 48 gives setTopOffset(48).
				webV.loadUrl("javascript:setTopOffset(" + top + ");");
			}
		});
	}

	public void pageFinishedJS() {

		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// Reports page id "1" and the last path segment of the page address as the
				// document name. pathname is the page URL that EPub3RenderView.loadURL puts in the
				// head (the location is only the base directory); pages loaded without it use the location.
				webV.loadUrl("javascript: window.ePubReader.onPageLoaded('1',(typeof pathname==\"string\"?pathname:location.pathname).split(\"/\").pop());");
			}
		});
	}

	/** **************EPUB 選擇************ */

	public void onLongTouch() {

		mHandler.post(new Runnable() {
			@Override
			public void run() {

				// There are no format arguments, so format returns the string unchanged.
				String onLongTouchUrl = String
						.format("javascript:android.selection.longTouch();");

				webV.loadUrl(onLongTouchUrl);
			}
		});
	}

	public void startTouch(final float xPoint, final float yPoint) {

		mHandler.post(new Runnable() {
			@Override
			public void run() {

				// %f is formatted with Locale.US so the decimal mark is always a period.
				String startTouchUrl = String
						.format(Locale.US, "javascript:android.selection.startTouch(%f, %f);",
								xPoint, yPoint);

				webV.loadUrl(startTouchUrl);
			}
		});
	}

	public void setStartPos(final float xPoint, final float yPoint) {

		mHandler.post(new Runnable() {
			@Override
			public void run() {

				// Locale.US is used here for the same reason as in startTouch, as are the same
				// calls in setEndPos.
				String setStartPosUrl = String
						.format(Locale.US, "javascript:android.selection.setStartPos(%f, %f);",
								xPoint, yPoint);
				webV.loadUrl(setStartPosUrl);
			}
		});
	}

	public void setEndPos(final float xPoint, final float yPoint) {

		mHandler.post(new Runnable() {
			@Override
			public void run() {

				String setEndPosUrl = String
						.format(Locale.US, "javascript:android.selection.setEndPos(%f, %f);",
								xPoint, yPoint);
				webV.loadUrl(setEndPosUrl);
			}
		});
	}

	public void clearSelection() {

		mHandler.post(new Runnable() {
			@Override
			public void run() {

				String setEndPosUrl = String
						.format("javascript:android.selection.clearSelection();");
				webV.loadUrl(setEndPosUrl);
			}
		});
	}

	public void highlightSelection() {

		mHandler.post(new Runnable() {
			@Override
			public void run() {

				webV.loadUrl("javascript:highlightSelection();");
			}
		});
	}

	public void removeHighlight(boolean isRecursive) {
		Log.d("EPUB3", "removeHighlight");

		mHandler.post(new Runnable() {
			@Override
			public void run() {

				webV.loadUrl("javascript:removeHighlight(false);");
			}
		});
	}

	public void restoreHighlightNode(final String nodeArray) {

		mHandler.post(new Runnable() {
			@Override
			public void run() {

				// nodeArray is inserted as a JavaScript expression with no quoting or escaping, so
				// the caller must pass a valid literal such as a JSON array.
				String restoreUrl = String
						.format("javascript:restoreHighlightNode(%s);",
								nodeArray);

				webV.loadUrl(restoreUrl);
			}
		});
	}

	public void intersectsSelectionRanges() {

		mHandler.post(new Runnable() {
			@Override
			public void run() {

				webV.loadUrl("javascript:intersectsSelectionRanges();");
			}
		});
	}

	public void selectHighlightedRange(final int x, final int y) {

		mHandler.post(new Runnable() {
			@Override
			public void run() {

				// For example, x 120 and y 300 produce selectHighlightedRange(120,300).
				webV.loadUrl("javascript:selectHighlightedRange(" + x + ","
						+ y + ");");
			}
		});
	}

	/** **************EPUB 選擇************ */

	// ===============================================================
	// ============================ EPub3JSInterface =====================
	// ===============================================================

	@Override
	@JavascriptInterface
	public void onPageLoaded(String pageId, String pageName) {

		// WebView runs bridge methods on its own JavaScript thread, not the main thread. Every
		// forwarding method in this class calls mListener on that same thread, so the listener
		// must hand off any view work.
		Log.d("Epub3JSClient", "onPageLoaded():" + pageId + "," + pageName);

		mListener.onPageLoaded(pageId, pageName);
	}

	@Override
	@JavascriptInterface
	public void jsLog(String _log) {

		Log.d("Epub3JSClient", "Log: " + _log);
	}

	@Override
	@JavascriptInterface
	public void onCickedEvent(String element, String value) {

		mListener.onCickedEvent(element, value);

		Log.d("Epub3JSClient", "onCickedEvent element: " + element
				+ ",value:" + value);
	}

	@Override
	@JavascriptInterface
	public void intersectsSelectionRangesReturn(String offsetX, String offsetY) {

		Log.d("Epub3JSClient", "intersectsSelectionRangesReturn():" + offsetX
				+ "," + offsetY);

	}

	@Override
	@JavascriptInterface
	public void jsError(String _log) {

		Log.e("Epub3JSClient", "JSError: " + _log);
	}

	@Override
	@JavascriptInterface
	public void playAudio(String path, String type, boolean isOneShot) {

		Log.e("Epub3JSClient", "playAudio: " + path + ", type:" + type);

		// isOneShot is passed through unchanged; only path and type appear in the log.
		mListener.playAudio(path, type, isOneShot);
	}

	@Override
	@JavascriptInterface
	public void playVideo(String path, String type) {

		Log.e("Epub3JSClient", "playVideo: " + path + ", type:" + type);

		mListener.playVideo(path, type);
	}

	@Override
	@JavascriptInterface
	public void onClickLink(String path) {
		mListener.onClickLink(path);
	}

	@Override
	@JavascriptInterface
	public void setScreenSize(String height, String width) {

		mListener.setScreenSize(height, width);
	}

	@Override
	@JavascriptInterface
	public void isScrollView(String scrollView) {

		mListener.isScrollView(scrollView);
	}

	@Override
	@JavascriptInterface
	public void elementTouchControl(String canUp, String canRight,
			String canDown, String canLeft, String canClick) {

		// All five flags arrive from the page as strings and are passed on without parsing.
		Log.d(JS_TAG, "elementTouchControl canUp = " + canUp
				+ " , canRight = " + canRight + " , canDown = " + canDown
				+ " , canLeft = " + canLeft + " , canClick = " + canClick);

		mListener.elementTouchControl(canUp, canRight, canDown, canLeft,
				canClick);
	}

}
