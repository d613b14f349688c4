/*
 * Lets Java ask a WebView page for its visible text: getBodyText injects script that calls back
 * into this object, which forwards the text to the listener.
 */
package com.cyvoria.eReader.viewer.blog;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

public class BlogJSClient {
	private WebView mWebView;
	private String mJS_Tag = "BlogJS";

	public BlogJSClient(WebView webView, BlogJSClientListener listener) {
		mWebView = webView;
		mListener = listener;
		mWebView.addJavascriptInterface(this, mJS_Tag);
	}

	private BlogJSClientListener mListener;

	public interface BlogJSClientListener {
		public abstract void onGetBodyText(String text);

	}

	@JavascriptInterface
	public void onGetBodyText(String text) {
		if (mListener != null) {
			mListener.onGetBodyText(text);
		}
	}

	public void getBodyText() {
		// The script reaches onGetBodyText through the name registered in the constructor, passing
		// the whole document's innerText.
		sendJS("window." + mJS_Tag + ".onGetBodyText(document.documentElement.innerText);");
	}

	private void sendJS(final String js) {
		mWebView.post(new Runnable() {
			public void run() {
				mWebView.loadUrl("javascript: " + js);
			}
		});
	}

}
