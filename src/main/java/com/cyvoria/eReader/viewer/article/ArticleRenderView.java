/*
 * Renders one article as generated HTML in a WebView, keeps a loading overlay above it, and turns
 * gestures, JavaScript callbacks and text-selection callbacks into events posted on a shared bus.
 * initView must run first, because it builds the WebView, the JS client and the overlay and marks
 * the view ready. setSettingData must also have run before loadPage does anything. setArticleData
 * must supply the article before a page is built or any listener fires, because those paths read
 * it without a null check. Reader settings become CSS classes on the body, and updateSettingData
 * swaps them in place through the JS client instead of rebuilding the page.
 */
package com.cyvoria.eReader.viewer.article;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.cyvoria.eReader.R;
import com.cyvoria.eReader.activity.article.ArticleHightLightEvent;
import com.cyvoria.eReader.activity.article.ArticleRenderEvent;
import com.cyvoria.eReader.db.book.data.ArticleBookData;
import com.cyvoria.eReader.db.book.data.BookSetting;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.util.events.BusProvider;
import com.cyvoria.eReader.viewer.epub.EPubWebView;
import com.cyvoria.eReader.viewer.epub.EpubGestureFilter;
import com.cyvoria.eReader.viewer.ppdf.ReaderLoadingView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ArticleRenderView extends FrameLayout {

	/**
	 * Article metadata from setArticleData; the title builder, every listener and every event
	 * builder dereference it directly.
	 */
	private ArticleBookData mPageData;
	private ArticleWebView mReaderView;
	private Context ctx;
	/**
	 * Body and base URL from the last accepted public loadPage call; reLoadPage renders them
	 * again, and both stay null until such a call succeeds.
	 */
	private String mBody;
	private String mBasePath;
	private Handler mHandler;
	private String articleID;
	private ArticleJSClient jsClient;
	private final String TAG = ArticleRenderView.class.getSimpleName();

	/**
	 * webView是否准备好了
	 */
	private boolean readerViewIsReady = false;

	/**
	 * 设置信息是否早已经准备好了
	 */
	private boolean settingDataIsReady = false;
	protected BookSetting settingData;

	/**
	 * 密度
	 */
	private float density = 0;

	public ArticleRenderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ArticleRenderView(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {
		this.ctx = context;
		// The no-argument Handler binds to the looper of the thread running the constructor, and
		// handleMessage adds nothing, so it serves only post and postDelayed.
		this.mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
			}
		};
	}

	/**
	 * Can run again for a new article: the old children are removed, the WebView is reused once
	 * created, but a new JS client, WebViewClient and overlay are built on every call.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	public void initView(String articleID, BookSetting settingData) {
		Log.d(TAG, "init start articleID = " + articleID);

		this.articleID = articleID;
		this.settingData = settingData;

		this.removeAllViews();

		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager manager = (WindowManager) this.getContext()
				.getSystemService(Context.WINDOW_SERVICE);
		manager.getDefaultDisplay().getMetrics(metrics);
		density = metrics.density;

		// Only "#252525" counts as dark here, and null settings give white, whereas getBodyClass
		// and updateSettingData treat anything except "#F4F4F4" as night.
		if (settingData != null
				&& settingData.getBackgroundColor().equals("#252525"))
			this.setBackgroundColor(Color.BLACK);
		else
			this.setBackgroundColor(Color.WHITE);

		if (mReaderView == null)
			mReaderView = new ArticleWebView(ctx, gestureListener,
					selectionListener);

		jsClient = new ArticleJSClient(mReaderView, jsListener, mHandler);
		mReaderView.setWebViewClient(new webClient());
		mReaderView.setHorizontalScrollBarEnabled(false);
		mReaderView.setVerticalScrollBarEnabled(false);
		mReaderView.setEnabled(false);

		// setLayerType is called by reflection with the software layer value 1; a missing method
		// is ignored silently and the other reflection failures are only printed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			try {
				Method setLayerTypeMethod = mReaderView.getClass().getMethod(
						"setLayerType", int.class, Paint.class);
				int LAYER_TYPE_SOFTWARE = 1;
				setLayerTypeMethod.invoke(mReaderView, LAYER_TYPE_SOFTWARE, null);
			} catch (NoSuchMethodException e) {
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}
		WebSettings webSettings = mReaderView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSupportZoom(false);
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		mReaderView.setWebChromeClient(new MyWebChromeClient());
		try {
			// Any failure here, including the method not existing, is swallowed and initialisation
			// continues.
			Method setPluginsEnabledMethod = webSettings.getClass().getMethod(
					"setPluginsEnabled", boolean.class);
			setPluginsEnabledMethod.invoke(webSettings, true);
		} catch (Exception e) {
		}
		LayoutParams param = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);

		// The WebView is added before the overlay, so the overlay draws on top and covers the page
		// while loading.
		this.addView(mReaderView);

		popLayout = new FrameLayout(ctx);
		addView(popLayout, param);

		// The overlay stays until closeReaderLoading or another setLoadingView call replaces it.
		showLoadingView();

		readerViewIsReady = true;

		Log.d(TAG, "init end");
	}

	public void setSettingData(BookSetting settingData) {
		this.settingData = settingData;
		settingDataIsReady = true;
	}

	/**
	 * Each difference between old and new settings is applied as a class swap through the JS
	 * client; nothing happens if either setting object is null. For example font level 2 to 3
	 * swaps "level2" for "level3", and margin 5 to 10 swaps "spacing2" for "spacing3".
	 */
	public void updateSettingData(BookSetting newSettingData) {
		Log.d(TAG, "updateSettingData");
		if (settingData == null || newSettingData == null)
			return;
		if (!settingData.getBackgroundColor().equals(newSettingData.getBackgroundColor())) {
			// Moving to "#F4F4F4" swaps night for morning; any other new colour swaps morning for
			// night.
			if (newSettingData.getBackgroundColor().equals("#F4F4F4"))
				jsClient.updateTagClass("night", "morning");
			else
				jsClient.updateTagClass("morning", "night");
		}
		jsClient.refreshHtmlBackgroundColor();
		
		// The container background is changed through the handler, matching the "#F4F4F4" rule
		// used for the body class.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (newSettingData.getBackgroundColor().equals("#F4F4F4"))
					ArticleRenderView.this.setBackgroundColor(Color.WHITE);
				else
					ArticleRenderView.this.setBackgroundColor(Color.BLACK);
			}
		});

		if (settingData.getFontLevel() != newSettingData.getFontLevel())
			jsClient.updateTagClass("level" + settingData.getFontLevel(),
					"level" + newSettingData.getFontLevel());

		if (settingData.getMargin() != newSettingData.getMargin()) {
			String oldMargin;
			if (settingData.getMargin() == 0)
				oldMargin = "spacing1";
			else if (settingData.getMargin() == 5)
				oldMargin = "spacing2";
			else
				oldMargin = "spacing3";

			String newMargin;
			if (newSettingData.getMargin() == 0)
				newMargin = "spacing1";
			else if (newSettingData.getMargin() == 5)
				newMargin = "spacing2";
			else
				newMargin = "spacing3";

			jsClient.updateTagClass(oldMargin, newMargin);
		}
		// Replaced only after every comparison, since each diff above reads the old values.
		settingData = newSettingData;
		
		// Below KitKat the WebView is also reloaded after the class changes.
		if( Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT ) {
			mReaderView.reload();
		}
	}

	/**
	 * Re-renders the stored body without showing the loading overlay.
	 */
	public void reLoadPage() {
		mHandler.post(new Runnable() {
			public void run() {
				loadPage(mBasePath, mBody, false);
			}
		});
	}

	/**
	 * 加载文章页，先为其做好样式信息
	 */
	public void loadPage(final String basePath, final String webBody) {
		// A null body, or a call before both readiness flags are set, is dropped silently; nothing
		// is queued for later.
		if (webBody != null) {
			if (readerViewIsReady && settingDataIsReady) {
				mBody = webBody;
				mBasePath = basePath;
				mHandler.post(new Runnable() {
					public void run() {
						loadPage(basePath, webBody, true);
					}
				});
			}
		}
	}

	/**
	 * Builds the whole document as one string: the JS client's head, a body carrying the settings
	 * classes and the id "articleContents", the optional title block, then the caller's body
	 * unchanged.
	 */
	private void loadPage(String basePath, String webBody,
			boolean showLoadingView) {
		if (showLoadingView)
			showLoadingView();

		String HTML = "";
		HTML += "<html>" + jsClient.getHtmlHead() + "<body class=\""
							+ getBodyClass() + "\" id=\"articleContents\">";
		HTML += getArticleTitleData();
		HTML += webBody;
		HTML += "</body>";
		HTML += "</html>";

		Log.d(TAG, "loadPage basePath = " + basePath);
		Log.d(TAG, "loadPage HTML = " + HTML);
		// Relative resources in the body resolve against basePath; no history URL is given.
		mReaderView.loadDataWithBaseURL(basePath, HTML, "text/html", "utf-8",
				null);
		
		
	}

	/**
	 * Only article type 2 gets a header. Title and source name are HTML-encoded, and the source
	 * line and date line are each skipped when empty. The stored time is seconds as text, so
	 * appending "000" turns it into milliseconds, for example "1500" becomes 1500000 ms. A
	 * non-numeric value makes Long.valueOf throw. The date is formatted in the default time zone.
	 */
	private String getArticleTitleData(){
		String data = "";
		if(mPageData.getArticleType() == 2){
			String showTime = "";
			if(mPageData.getLastModiftedTime() != null && !mPageData.getLastModiftedTime().equals("")){
				SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd"); 
				Date curDate = new Date(Long.valueOf(mPageData.getLastModiftedTime()+"000")); 
				showTime = formatter.format(curDate); 
			}
			data += "<h1>" + TextUtils.htmlEncode(String.valueOf(mPageData.getTitle())) + "</h1>";
			if(mPageData.getSourceName() != null && !mPageData.getSourceName().equals(""))
				data += TextUtils.htmlEncode(mPageData.getSourceName()) + "<br />";
			
			if(!showTime.equals(""))
				data += "編輯日期：" + showTime + "<br /><br />";
		}
		return data;
	}
	
	/**
	 * For settings "#F4F4F4", font level 3 and margin 5 this gives "rssContent morning level3
	 * spacing2". Margin 0 gives spacing1, 5 gives spacing2 and any other value spacing3. Null
	 * settings give only "rssContent".
	 */
	private String getBodyClass() {
		String tagClass = "rssContent";
		if (settingData != null) {
			if (settingData.getBackgroundColor().equals("#F4F4F4"))
				tagClass += " morning";
			else
				tagClass += " night";

			tagClass += " level" + settingData.getFontLevel() ;
			if (settingData.getMargin() == 0)
				tagClass += " spacing1";
			else if (settingData.getMargin() == 5)
				tagClass += " spacing2";
			else
				tagClass += " spacing3";
		}

		return tagClass;
	}

	/**
	 * Removing first keeps a single last button when it is appended again.
	 */
	public void refreshLastBtn() {
		jsClient.removeLastButton();
		jsClient.appendLastButton(mPageData);
	}

	public void setArticleData(ArticleBookData data) {
		Log.d(TAG, "setArticleData data = " + data);
		mPageData = data;
	}

	/**
	 * Adds the article type, unlike the retry event built in setLoadingView, which sets only ID
	 * and event type.
	 */
	private void sendOnSingleTouchEvent(String articleID, int eventType) {
		ArticleRenderEvent event = new ArticleRenderEvent();
		event.setArticleID(articleID);
		event.setEventType(eventType);
		event.setArticleType(mPageData.getArticleType());
		BusProvider.getInstance().post(event);
	}

	public void removeAllHighlight() {
		jsClient.removeAllHighlightNode();
	}

	public void restoreHighlightNode(String node) {
		jsClient.restoreHighlightNode(node);
	}

	/**
	 * 关闭加载中视图，因为界面已经加载完毕可以正常显示
	 */
	public void closeReaderLoading() {
		// Posted so it runs on the handler's thread; loadingView itself is kept for reuse by later
		// setLoadingView calls.
		mHandler.post(new Runnable() {
			public void run() {
				popLayout.removeView(loadingView);
				popLayout.removeAllViews();
			}
		});
	}

	public void showLoadingView() {
		setLoadingView(ReaderLoadingView.ReaderLoadingViewStatus.DISPLAY_INIT);
	}

	public void showLoadingFailView(ReaderLoadingView.ReaderLoadingViewStatus status) {
		setLoadingView(status);
	}

	protected FrameLayout popLayout;
	protected ReaderLoadingView loadingView;

	/**
	 * loadingView is created once, so its constructor colour comes from the settings at the first
	 * call. The background style, status and listener are refreshed on every call. Clearing
	 * popLayout before adding keeps the loading view its only child.
	 */
	private void setLoadingView(ReaderLoadingView.ReaderLoadingViewStatus status) {
		if (loadingView == null)
			if (settingData != null
					&& settingData.getBackgroundColor().equals("#252525"))
				loadingView = new ReaderLoadingView(ctx, Color
						.parseColor("#252525"));
			else
				loadingView = new ReaderLoadingView(ctx, Color.WHITE);

		if (settingData != null
				&& settingData.getBackgroundColor().equals("#252525"))
			loadingView.setReaderLoadingBgStyle(ReaderLoadingView.ReaderLoadingViewBgStyle.EPUB_NIGHT_MODE);
		else
			loadingView.setReaderLoadingBgStyle(ReaderLoadingView.ReaderLoadingViewBgStyle.WHITE);
		// The back control inside the loading view is hidden on every call.
		loadingView.findViewById(R.id.reader_load_back).setVisibility(View.GONE);
		loadingView.setReaderLoadingStatus(status);
		loadingView
				.setReaderLoadingViewListener(new ReaderLoadingView.ReaderLoadingViewListener() {

					public void press(ReaderLoadingView.ReaderLoadingViewType type) {
						switch (type) {
						// ctx is cast to Activity, so this needs the view to have been built with
						// an Activity context.
						case PRESS_BACK:
							((Activity) ctx).finish();
							break;
						// Failure and timeout both return the overlay to its initial state and
						// post event type 3 so the article can be requested again.
						case PRESS_FAIL:
						case PRESS_TIMEOUT:
							setLoadingView(ReaderLoadingView.ReaderLoadingViewStatus.DISPLAY_INIT);
							ArticleRenderEvent event = new ArticleRenderEvent();
							event.setArticleID(articleID);
							event.setEventType(3);
							BusProvider.getInstance().post(event);
							break;
						}
					}
				});

		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);

		popLayout.removeAllViews();
		popLayout.addView(loadingView, params);
	}

	/**
	 * mVideoProgressView is never assigned in this class, so the WebView receives null from
	 * getVideoLoadingProgressView.
	 */
	private class MyWebChromeClient extends WebChromeClient {
		private View mVideoProgressView;

		@Override
		public View getVideoLoadingProgressView() {
			return mVideoProgressView;
		}
	}

	/**
	 * Returning true from shouldOverrideUrlLoading keeps the WebView from navigating; link taps
	 * reach the app through jsListener instead.
	 */
	private class webClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			Log.d(TAG, "onPageFinished");
			// Both delays count from onPageFinished: after 500 ms the last button is appended, and
			// after 1000 ms highlight event code 5 and render event type 4 are posted.
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					jsClient.appendLastButton(mPageData);
				}
			}, 500);
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					ArticleHightLightEvent event = 
							new ArticleHightLightEvent(mPageData.getArticleType(),articleID,5,null);
					BusProvider.getInstance().post(event);
					
					ArticleRenderEvent event2 = new ArticleRenderEvent();
					event2.setArticleID(articleID);
					event2.setEventType(4);
					event2.setArticleType(mPageData.getArticleType());
					BusProvider.getInstance().post(event2);
				}
			}, 1000);
		}
	}
	
	/**
	 * Swipes post render event type 2. Single taps pass true to onSingleTouch and double taps pass
	 * false. onDown does nothing.
	 */
	private EpubGestureFilter.GestureListener gestureListener = new EpubGestureFilter.GestureListener() {

		@Override
		public void onSwipe(EpubGestureFilter.GestureType direction) {
			sendOnSingleTouchEvent(articleID, 2);
		}

		@Override
		public void onSingleTap(float x, float y) {
			jsClient.onSingleTouch(true);
		}

		@Override
		public void onLongPress(float x, float y) {
			jsClient.onLongTouch();
		}

		@Override
		public void onDown(float x, float y) {
		}

		@Override
		public void onDoubleTap(float x, float y) {
			Log.d(TAG,"onDoubleTap");
			jsClient.onSingleTouch(false);
		}
	};
	
	/**
	 * Handles callbacks from the page's JavaScript through ArticleJSClient, mostly by posting bus
	 * events tagged with this article's ID and type.
	 */
	private ArticleJSClient.ArticleJSListener jsListener = new ArticleJSClient.ArticleJSListener() {
	
		@Override
		public void touchHtmlElement(ArticleJSClient.HtmlElementType type, String src) {
			Log.d(TAG, "touchHtmlElement src = " + src);
			ArticleRenderEvent event = null;
			// The image test matches the substrings anywhere in src, so "a.jpeg?x=1" is an image
			// and "b.svg" becomes a link. src must be non-null for the IMG and LINK paths.
			if (type == ArticleJSClient.HtmlElementType.IMG) {
				if (src.contains("jpg") || src.contains("png")
						|| src.contains("gif") || src.contains("jpeg")) {
					Log.d(TAG, "touchHtmlElement open images");
					event = new ArticleRenderEvent();
					event.setType(ArticleJSClient.HtmlElementType.IMG);
				} else {
					event = new ArticleRenderEvent();
					event.setType(ArticleJSClient.HtmlElementType.LINK);
				}
			} else if (type == ArticleJSClient.HtmlElementType.LINK) {
				if (src.startsWith("tel:")) {
					event = new ArticleRenderEvent();
					event.setType(ArticleJSClient.HtmlElementType.PHONE);
				} else if (src.startsWith("mailto:")) {
					event = new ArticleRenderEvent();
					event.setType(ArticleJSClient.HtmlElementType.EMAIL);
				} else {
					event = new ArticleRenderEvent();
					event.setType(ArticleJSClient.HtmlElementType.LINK);
				}
			} else {
				sendOnSingleTouchEvent(articleID, 1);
			}
			// Element taps post event type 0 with the source URL.
			if (event != null) {
				event.setUrl(src);
				event.setEventType(0);
				event.setArticleID(articleID);
				event.setArticleType(mPageData.getArticleType());
				BusProvider.getInstance().post(event);
			}
		}
	
		@Override
		public void onLastBtnClick(String type) {
			// Type 2 articles open their link as a LINK event; others post event type 5 with the
			// PDF flag true only when type equals "PDF" exactly, and type must be non-null.
			if (mPageData.getArticleType() == 2) {
				ArticleRenderEvent event = new ArticleRenderEvent();
				event.setType(ArticleJSClient.HtmlElementType.LINK);
				event.setUrl(mPageData.getLink());
				event.setEventType(0);
				event.setArticleID(articleID);
				event.setArticleType(mPageData.getArticleType());
				BusProvider.getInstance().post(event);
			} else {
				ArticleRenderEvent event = new ArticleRenderEvent();
				event.setEventType(5);
				event.setArticleID(articleID);
				event.setArticleType(mPageData.getArticleType());
				event.setLastBtnIsClickPdf(type.equals("PDF") ? true : false);
				BusProvider.getInstance().post(event);
			}
		}
	
		@Override
		public void onClickLink(String url) {
		}
	
		@Override
		public void onCickedEvent(String element, String value) {
		}
		
		// The selection callbacks in this block only forward the page's results to the WebView's
		// selection handling.
		@Override
		public void StartSelectionMode(){
			Log.d(TAG, "call tsjiStartSelectionMode()");
			mReaderView.tsjiStartSelectionMode();
		}
		
		@Override
		public void EndSelectionMode(){
			Log.d(TAG, "call tsjiEndSelectionMode()");
			mReaderView.tsjiEndSelectionMode();
		}
		
		@Override
		public void selectionChangedReturn(String range,String text,String handleBounds,String menuBounds,String rel,String flipped, String isShowSelection){
			Log.d(TAG, "call tsjiSelectionChanged()");
			mReaderView.tsjiSelectionChanged(range, text, handleBounds, menuBounds, rel, flipped, isShowSelection);
		}
		
		@Override
		public void setContentWidthReturn(float contentwidth){
			Log.d(TAG, "call tsjiSetContentWidth()");
			mReaderView.tsjiSetContentWidth(contentwidth);
		}
		
		@Override
		public void setHightLightContent(String content, String isWriteNote, String highlightIndex){
			Log.d(TAG, "setHightLightContent renderview content:" + content + ",isWriteNote:" + isWriteNote);
			// Highlight event codes in this class: 0 here, 1 for a note, 2 for removal, 3 for a
			// position, 4 for a colour change and 5 after page load. The action type is 1 only
			// when isWriteNote is exactly "true".
			ArticleHightLightEvent event = new ArticleHightLightEvent(mPageData.getArticleType(),articleID,0,content);
			if(isWriteNote.equals("true"))
				event.setActionType(1);
			else
				event.setActionType(0);
			event.setHighlightIndex(highlightIndex);
			BusProvider.getInstance().post(event);
		}
		
		@Override
		public void removeHightLight(String removeObj){
			Log.d(TAG, "removeHightLight renderview removeHightLight:" + removeObj);
			ArticleHightLightEvent event = new ArticleHightLightEvent(mPageData.getArticleType(),articleID,2,removeObj);
			BusProvider.getInstance().post(event);
		}
		
		@Override
		public void highlightIdReturn(String id){
			// The offset is asked for by ID; its result returns through another callback.
			jsClient.getOffsetFromId(id);
		}
		
		@Override
		public void setHightLightOverLap(String content){
			mReaderView.tsjiSetOverLapContent(content);
		}
		@Override
		public void getHighlightPositionReturn(String index, String obj){
			Log.d(TAG, "getHighlightPositionReturn renderview index:" + index + ", obj:" + obj);
			ArticleHightLightEvent event = new ArticleHightLightEvent(mPageData.getArticleType(),articleID,3,obj);
			event.setHighlightIndex(index);
			BusProvider.getInstance().post(event);
		}
	};
	
	/**
	 * Relays the WebView's selection and highlight callbacks to the JS client, or posts them as
	 * highlight events for storage.
	 */
	private EPubWebView.SelectionListener selectionListener = new EPubWebView.SelectionListener(){
		@Override
		public void setHighLightSelection(String color){
			jsClient.highlightSelection(color, "false");
		}
		
		@Override
		public void startTouch(float xPoint, float yPoint){
			jsClient.startTouch(xPoint, yPoint);
		}
		
		@Override
		public void setStartPos(float startX, float startY, boolean isbetween){
			jsClient.setStartPos(startX, startY, isbetween);
		}
		
		@Override
		public void clearSelection(){
			jsClient.clearSelection();
		}
		
		@Override
		public void onLongTouch(){
			jsClient.onSingleTouch(false);
		}
		
		@Override
		public void removeHighlight(boolean isRecursive){
			jsClient.removeHighlight(false);
		}
		
		@Override
		public void setHighLightNote(){
			// Uses the last saved highlight colour, or this default when none is stored, and
			// passes "true" so the highlight is created as a note.
			String lastColor = UserPreferencesManager.getInstance().getHighLightLastColor();
			if(lastColor == null)
				lastColor = "rgba(82,209,246,0.3)";
			jsClient.highlightSelection(lastColor, "true");
		}
		
		@Override
		public void setEndPos(float startX, float startY, boolean isbetween){
			jsClient.setEndPos(startX, startY, isbetween);
		}
		
		@Override
		public void changeHighLightColor(String color){
			jsClient.changeSelectionColor(color);
		}
		
		@Override
		public void setHighLightedNote(String content){
			// Posted with a null highlight index, unlike the add and position events, which carry
			// one from the page.
			ArticleHightLightEvent event = new ArticleHightLightEvent(mPageData.getArticleType(),articleID,1,content);
			event.setHighlightIndex(null);
			BusProvider.getInstance().post(event);
		}
		
		@Override
		public void flipCarets(){
			jsClient.flipCarets();
		}
		
		@Override
		public void removeHighlightDB(String content){
			ArticleHightLightEvent event = new ArticleHightLightEvent(mPageData.getArticleType(),articleID,2,content);
			BusProvider.getInstance().post(event);
		}
		
		@Override
		public void changeHighLightColorDB(String content, String color){
			Log.d(TAG,"changeHighLightColorDB content = " + content + " , color = " + color);
			// Carries the new colour on the event as well as the highlight content.
			ArticleHightLightEvent event = new ArticleHightLightEvent(mPageData.getArticleType(),articleID,4,content);
			event.setColor(color);
			BusProvider.getInstance().post(event);
		}
		
		@Override
		public void startMove(float xPoint, float yPoint){
			jsClient.startMove(xPoint, yPoint);
		}
		
		@Override
		public void endMove(float xPoint, float yPoint){
			jsClient.endMove(xPoint, yPoint);
		}
		
		@Override
		public void SearchKeyword(String content){
		}
		
		@Override
		public void TranslationKeyword(String content){
		}
	
	};
}
