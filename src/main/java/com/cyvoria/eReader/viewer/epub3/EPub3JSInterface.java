package com.cyvoria.eReader.viewer.epub3;

/**
 * Lists the callbacks that EPUB 3 page scripts invoke on window.ePubReader; EPub3JSClient
 * implements it and holds a second implementation as its listener. The client forwards most calls
 * to that listener but only logs jsLog, jsError and intersectsSelectionRangesReturn, so the client
 * never calls the listener's versions of those three.
 */
public interface EPub3JSInterface {

	@android.webkit.JavascriptInterface
	public void jsLog(String _log);

	@android.webkit.JavascriptInterface
	public void onPageLoaded(String pageId, String pageName);

	@android.webkit.JavascriptInterface
	public void onCickedEvent(String element, String value);

	@android.webkit.JavascriptInterface
	public void jsError(String _log);

	/**
	 * isOneShot arrives as a JavaScript boolean, unlike the string arguments in the other methods.
	 */
	@android.webkit.JavascriptInterface
	public void playAudio(String path, String type, boolean isOneShot);

	@android.webkit.JavascriptInterface
	public void playVideo(String path, String type);

	@android.webkit.JavascriptInterface
	public void onClickLink(String src);

	@android.webkit.JavascriptInterface
	public void setScreenSize(String height, String width);

	@android.webkit.JavascriptInterface
	public void isScrollView(String scrollView);

	@android.webkit.JavascriptInterface
	public void elementTouchControl(String canUp, String canRight,
			String canDown, String canLeft, String canClick);

	@android.webkit.JavascriptInterface
	public void intersectsSelectionRangesReturn(String offsetX, String offsetY);
}
