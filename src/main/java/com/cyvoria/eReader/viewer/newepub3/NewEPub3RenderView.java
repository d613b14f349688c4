/*
 * Reads one EPUB3 page from disk, rewrites its HTML, and shows it in a NewEPub3WebView held inside
 * this RelativeLayout. init must run first: it inflates the layout and builds the web view and its
 * JS client. Both are wired to the inner listener mListener, which updates scroll, touch and zoom
 * state and then forwards each callback to the listener passed to init. When a page finishes,
 * viewport values parsed from its content set the fitted web view size and the initial scale.
 * Double taps, zoom callbacks and the scale methods then resize the web view and step its zoom
 * toward a target scale.
 */
package com.cyvoria.eReader.viewer.newepub3;

import android.content.Context;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.cyvoria.eReader.R;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.util.FileUtil;
import com.cyvoria.eReader.util.cypto.ContentProtecter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class NewEPub3RenderView extends RelativeLayout {
    private RelativeLayout mRootLayout;
    private FrameLayout mContentLayout;
    private NewEPub3WebView mWebView;
    private Context ctx;
    private NewEPub3JSClient mJSClient;
    private Handler mHandler;

    private boolean mIsBookLife;
    /**
     * Page design size in CSS pixels. init and parseContent reset it to 768x1024 in portrait or
     * 1336x756 in landscape, and width= or height= values from the finished page's content then
     * override it.
     */
    private int VIEWPORT_WIDTH = 768;
    private int VIEWPORT_HEIGHT = 1024;
    private boolean mIsImportBook = false;
    private boolean mIsHtmlLoading = false;
    private boolean mIsPageFinished = false;
    private boolean mIsLandscape = false;
    /**
     * Stay 0 until the first onWindowFocusChanged, so the fit and offset math that divides by or
     * subtracts from them needs that event to have happened first.
     */
    private int mDeviceWidth = 0, mDeviceHeight = 0;
    /**
     * Outer listener that receives forwarded callbacks. Most forwards in mListener call it without
     * a null check, so init needs a non-null listener.
     */
    private NewEPub3WebView.EPub3WebViewListener activityWebViewListener;

    /**
     * Web view scale at which the page exactly fills initWebViewWidth x initWebViewHeight. It
     * stays 0 until onPageFinished, and every zoomed-in test compares the current scale against it
     * with a small tolerance.
     */
    private float mInitScale;
    /**
     * True while setScaleIn, setScaleOut or setZoomToMin is stepping the zoom. onDoubleTap ignores
     * taps while it is set.
     */
    private boolean mIsScaleing;

	private int onScrollLeftLen = 0;

	/**
	 * Recomputed on every overScrollBy call, so each flag describes only the most recent scroll
	 * request.
	 */
	private boolean mIsWebViewScrollLeftEndPosition 	= false;
	private boolean mIsWebViewScrollRighttEndPosition 	= false;
	private boolean mIsWebViewScrollTopEndPosition	 	= false;
	private boolean mIsWebViewScrollBottomEndPosition 	= false;

	/**
	 * Set from the string arguments of elementTouchControl; only the exact text "true" turns a
	 * flag on.
	 */
	private boolean mIsWebOnTouchElement				= false;

	private boolean mIsWebOnTouchScrollCanUp			= false;
	private boolean mIsWebOnTouchScrollCanDown 			= false;
	private boolean mIsWebOnTouchScrollCanLeft 			= false;
	private boolean mIsWebOnTouchScrollCanRight 		= false;

	private String mCurrentRootPath = "";
	private String mCurrentFileName = "";

	public static final String mPageImgDir = "page_";		// image資料夾前綴字

	public NewEPub3RenderView(Context context) {
        super(context);
    }

    public NewEPub3RenderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Runs both when focus is gained and when it is lost, and records this view's laid-out
		// size as the device size used by the fit and centering math.
		mDeviceWidth = getWidth();
		mDeviceHeight = getHeight();
	}
	
	public void init(Context context, Handler handler, boolean isBookLife, boolean isImportBook, boolean isLandscape, final NewEPub3WebView.EPub3WebViewListener listener) {
        ctx = context;
        mHandler = handler;
        mIsImportBook = isImportBook;
		activityWebViewListener = listener;
		mIsLandscape = isLandscape;
		mIsBookLife = isBookLife;

		if (isLandscape) {
			VIEWPORT_WIDTH = 1336;
			VIEWPORT_HEIGHT = 756;
		} else {
			VIEWPORT_WIDTH = 768;
			VIEWPORT_HEIGHT = 1024;
		}

		// Because this view is passed as the root, the inflated children attach to it and inflate
		// returns this view, so mRootLayout refers to this same object.
		mRootLayout = (RelativeLayout) LayoutInflater.from(getContext()).inflate(R.layout.reader_epub3_render_layout, this);
        mContentLayout = mRootLayout.findViewById(R.id.epub3_layout);

        // The web view and JS client receive mListener, not the caller's listener, so every web
        // callback passes through the interception logic below first.
        mWebView = new NewEPub3WebView(ctx, mHandler, mIsBookLife, mListener);
        mJSClient = new NewEPub3JSClient(mWebView, mHandler, mListener, mIsBookLife);
        mWebView.setJSClient(mJSClient);
        mWebView.getSettings().setAllowFileAccess(true);
		try {
			// Looks up setLayerType through reflection. If the method is missing,
			// NoSuchMethodException is ignored and the web view keeps its default layer type;
			// otherwise it is switched to software rendering.
			Method setLayerType = mWebView.getClass().getMethod("setLayerType", int.class, Paint.class);
			setLayerType.invoke(mWebView, View.LAYER_TYPE_SOFTWARE, null);
		} catch (NoSuchMethodException ignored) {
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
    }

	public void loadPage(String rootPath, final String fileName, boolean isPlaying) {
		mCurrentFileName = fileName;
		mCurrentRootPath = rootPath;

		mIsPageFinished = false;
		setIsHtmlLoading(true);
		BufferedReader in = null;

		try {
			String baseURL = "file://" + rootPath;
			String fileURL = baseURL + "/" + fileName;
			URL url = new URL(fileURL);

			File file = new File(url.getFile());
			// The suffix match is case-sensitive. Image pages skip ContentProtecter, the head
			// check and Jsoup, and are wrapped in a bare body whose img src is the absolute file
			// path.
			if (file.getName().endsWith(".jpg") || file.getName().endsWith(".png")) {
				final String html = "<body><img src=\"" + file.getPath() + "\"/></body>";
				mHandler.post(() -> mWebView.loadDataWithBaseURL(baseURL, html, "", "utf-8", null));
			} else {
				ContentProtecter pCryptic = ContentProtecter.getInstance(url.getFile(), true, (int) file.length());
				if (!mIsImportBook) {
					if ((pCryptic != null) && (!pCryptic.deObfuscate())) {
						if (mListener != null) {
							mListener.onOpenBookError();
						}
					}
				}

				in = new BufferedReader(new FileReader(file));
				StringBuffer html = new StringBuffer();
				String line = in.readLine();

				// Only a file with some line containing the literal "<head>" is loaded. Otherwise
				// the loading flag is cleared, showOpenBookErrorMsg fires, and the method returns
				// with mIsPageFinished still false.
				boolean isLegalFile = false;

				// 發送非同步控制語音播放語法
				mJSClient.setAudioPlaying(isPlaying);
				// The returned head text replaces the literal "<head>", so a head tag carrying
				// attributes is neither replaced nor counted as legal.
				String jSHeadLine = mJSClient.getHtmlHead("" + url.toString());

				// 轉html
				// 將垂直文字置換成水平文字、停用 mp3 播放屬性
				while (line != null) {
					if (line.contains("<head>")) {
						isLegalFile = true;
					}

					// Replacements run line by line, so a tag split across lines is not matched.
					// Both self-closing title forms are expanded so that title tags take one form
					// before the injected head text is used.
					html.append(line.replace("<head>", jSHeadLine).replace("class=\"text vrl\"", "class=\"text hl\"").replace("data-act=\"mp3\"", "data-act=\"mp3_disable\"")
							// 考慮到插入 js 會有兩種格式 title 空白及無空白，所以進行置換
							.replaceAll("<title/>", "<title></title>")
							.replaceAll("<title />", "<title></title>"));
					html.append("\n");
					line = in.readLine();
				}

				if (!isLegalFile) {
					setIsHtmlLoading(false);
					if (mListener != null) {
						mListener.showOpenBookErrorMsg();
					}

					return;
				}

				// The base URL is the page's folder with a trailing slash, so relative src and
				// href values resolve next to the page; fileURL is passed as the history URL.
				loadHtml(html.toString(), "file://" + file.getParent() + "/", fileURL);
				obfuscate(fileURL);
			}
		} catch (MalformedURLException malformedurlexception) {
			malformedurlexception.printStackTrace();
			setIsHtmlLoading(false);
			if (mListener != null) mListener.showOpenBookErrorMsg();
		} catch (FileNotFoundException filenotfoundexception) {
			filenotfoundexception.printStackTrace();
			setIsHtmlLoading(false);
			if (mListener != null) mListener.showOpenBookErrorMsg();
		} catch (IOException ioexception) {
			ioexception.printStackTrace();
			setIsHtmlLoading(false);
			if (mListener != null) mListener.showOpenBookErrorMsg();
		} finally {
			// Runs on every path, including the early return for files without a head, so the
			// reader opened here is always handed to safeClose.
			FileUtil.safeClose(in);
		}
	}

	/**
	 * Both branches reparse the page with Jsoup and serialize it with doc.html(), so the web view
	 * gets normalized markup, not the original text. The load is posted to the handler, and _data
	 * is the final copy the runnable captures.
	 */
	private void loadHtml(final String data, final String rootPath, final String filePath) {
		String content = data;
		if (mIsBookLife) {
			content = removeAudioControl(data);
		} else {
			content = AddSourceAttr(data);
		}

		final String _data = content;

		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mWebView.loadDataWithBaseURL(rootPath, _data, "", "utf-8", filePath);
			}
		});
	}

	/**
	 * Adds type="audio/mp3" to each source whose src ends in .mp3, in any case, and that has no
	 * type yet; an existing type is kept. Example: <source src="a.MP3"> becomes <source
	 * src="a.MP3" type="audio/mp3">.
	 */
	private String AddSourceAttr(String html) {
		Document doc = Jsoup.parse(html);
		Elements sources = doc.select("source");
		for (Element source : sources) {
			String src = source.attr("src");
			if (src != null && (src.toLowerCase()).endsWith(".mp3")) {
				if (!source.hasAttr("type")) {
					source.attr("type", "audio/mp3");
				}
			}
		}
		
		return doc.html();
	}

	/**
	 * Moves all element children of body into one new div of class "layout". children() returns
	 * only elements, so text nodes sitting directly in body are not moved and are removed by
	 * empty().
	 */
	private String insertDIV(String html) {
		Document doc = Jsoup.parse(html);
		Element body = doc.selectFirst("body");
		if (body != null) {
			Element layoutDiv = new Element("div");
			layoutDiv.attr("xmlns", "http://www.w3.org/1999/xhtml");
			layoutDiv.addClass("layout");
			layoutDiv.appendChildren(body.children());
			body.empty();
			body.appendChild(layoutDiv);
		}
		
		return doc.html();
	}

	/**
	 * Removes width and height declarations from body's inline style. Example: "width:100px;
	 * color:red; height:50px" loses both matches, leaving " color:red; ". Trimming gives
	 * "color:red;", and stripping the trailing semicolon gives "color:red". A style that ends up
	 * empty is removed entirely.
	 */
	private String clearBodyAttributes(String html) {
		Document doc = Jsoup.parse(html);
		Element body = doc.body();
		String original = body.attr("style");
		if (original == null || original.isEmpty()) {
			return doc.html();
		}

		String cleaned = original.replaceAll("\\bwidth\\s*:\\s*[^;]+;?", "").replaceAll("\\bheight\\s*:\\s*[^;]+;?", "").trim()
				.replaceAll(";{2,}", ";");

		if (cleaned.startsWith(";")) {
			cleaned = cleaned.substring(1);
		}

		if (cleaned.endsWith(";")) {
			cleaned = cleaned.substring(0, cleaned.length() - 1);
		}

		if (cleaned.isEmpty()) {
			body.removeAttr("style");
		} else {
			body.attr("style", cleaned);
		}

		return doc.html();
	}

	/**
	 * Drops each script whose text mentions play_mp3_local or pause_mp3_local; all other scripts
	 * stay.
	 */
	private String removeAudioControl(String html) {
		Document doc = Jsoup.parse(html);
		Elements scripts = doc.select("script");
		for (Element script : scripts) {
			if (script.html().contains("play_mp3_local") || script.html().contains("pause_mp3_local")) {
				script.remove();
			}
		}
		return doc.html();
	}

	private void obfuscate(String fileURL){
		if(!mIsImportBook) {
			try {
				//保密
				if(!"".equals(fileURL)) {
					URL url = new URL(fileURL);
					File file = new File(url.getFile());
					ContentProtecter.getInstance(url.getFile(), true, (int) file.length()).obfuscate();										
				}
				
			} catch (MalformedURLException m) {
				m.printStackTrace();
			}
		}
		
	}

	/**
	 * 從URL Load Page
	 */
	public void loadURLNoObfuscate(String url) {
		BufferedReader in = null;

		try {
			URL mUrl = new URL(url);
			File file = new File(mUrl.getFile());


			if (file.getName().endsWith(".jpg") || file.getName().endsWith(".png")) {
				final String html = "<body><img src=\"" + file.getPath() + "\"/></body>";
				mWebView.loadDataWithBaseURL(mCurrentRootPath, html, "", "utf-8", null);
			} else {
				in = new BufferedReader(new FileReader(file));
				StringBuffer html = new StringBuffer();
				String line = in.readLine();

				// 轉html
				// 將垂直文字置換成水平文字、停用 mp3 播放屬性
				while (line != null) {
					line = line.replace("class=\"text vrl\"", "class=\"text hl\"").replace("data-act=\"mp3\"", "data-act=\"mp3_disable\"");;
					html.append(line);
					html.append("\n");
					line = in.readLine();
				}

				mWebView.loadDataWithBaseURL(mCurrentRootPath, html.toString(), "", "utf-8", null);
			}
		} catch (MalformedURLException mal) {
			mal.printStackTrace();
		} catch (FileNotFoundException file) {
			file.printStackTrace();
		} catch (IOException io) {
			io.printStackTrace();
		} finally {
			FileUtil.safeClose(in);
		}
	}

	/**
	 * The web view is removed and re-added so that the new size and horizontal centering take
	 * effect; a value of -1 means MATCH_PARENT. The content layout then wraps its child and is
	 * centered in this view. The listener receives height before width.
	 */
	public void setWebViewLayout(int width, int height, boolean mIsShowBookMark) {
		mContentLayout.removeView(mWebView);
		RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(width, height);
		params2.addRule(RelativeLayout.CENTER_HORIZONTAL, 1);
		mContentLayout.addView(mWebView, params2);

		setWebViewOffset(width, height);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		mContentLayout.setLayoutParams(params);

		if (mListener != null && mIsShowBookMark) {
			mListener.onLayoutScaleOut(height, width);
		}
	}
	
	public void setIsHtmlLoading(boolean isHtmlLoading) {
		mIsHtmlLoading = isHtmlLoading;
	}

	public boolean isHtmlLoading() {
		return mIsHtmlLoading;
	}

    public NewEPub3WebView getWebView() {
        return mWebView;
    }

	public float getInitScale() {
		return mInitScale;
	}
	
	/**
	 * setInitialScale takes a percentage and the cast truncates. Example: 0.756 becomes 75.
	 */
	public void setInitScale(float initScale) {
		this.mInitScale = initScale;
		mWebView.setInitialScale((int)(initScale*100));
	}

	/**
	 * True while the current scale is at most 0.02 above mInitScale. Example: with mInitScale
	 * 0.75, a scale of 0.77 gives true and 0.78 gives false.
	 */
	public boolean isInitScale() {
		float sz = 0.02F;
		float scale = mWebView.getScale();
		
		if(scale - sz > mInitScale) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Page turns are allowed only while the view is not zoomed in beyond the tolerance used by
	 * isWebViewZoomOut.
	 */
	public boolean isCanChangePage() {
		return !isWebViewZoomOut();
	}

	/**
	 * True when the scale exceeds mInitScale by more than 0.02, or by more than 0.06 on a pad. It
	 * is false before init, while the web view is null.
	 */
	public boolean isWebViewZoomOut() {
		if(mWebView != null) {
			float sz = 0.02F;

			boolean pad = SystemManager.getInstance().isPad();
			
			if(pad) sz = 0.06F;
			
			float scale = mWebView.getScale();
			
			if( scale - sz > mInitScale ) {
				return true;
			} 			
		}
		
		return false;
	}

	/**
	 * @param scale: float -- 目標縮放,有可能小數：當scoop放大後再縮小不可能等於100%
	 * @param x, y
    */ 
	public void setScaleIn(final float scale, final int x, final int y) {
		// Zooms in one step per call and recurses until the scale reaches the target or zoomIn
		// fails, which clears mIsScaleing. If the scale has not changed yet, it waits 50 ms before
		// reading it. Each step scrolls so the tapped point stays centered. Example: init scale
		// 0.5, current scale 1.0, x=300 and a device width of 800 scroll x to 300*2-400=200.
		float targetScale = scale;

		float nowScale 	= mWebView.getScale();		// 目前縮放(也有可能不等於初始？)
		if(nowScale < targetScale) {
			mIsScaleing = true;
			if(mWebView.zoomIn()) {
				if(nowScale == mWebView.getScale()) {
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							float detScale 	= mWebView.getScale()/getInitScale();
							int xx = (int) (x*detScale)-(mDeviceWidth/2);
							int yy = (int) (y*detScale)-(mDeviceHeight/2);

							mWebView.scrollTo(xx, yy);
							setScaleIn(scale, x, y);
						}
					}, 50);
				} else {
					float detScale 	= mWebView.getScale()/getInitScale();
					int xx = (int) (x*detScale)-(mDeviceWidth/2);
					int yy = (int) (y*detScale)-(mDeviceHeight/2);

					mWebView.scrollTo(xx, yy);
					setScaleIn(scale, x, y);
				}
			} else {
				mIsScaleing = false;
			}
		} else {
			mIsScaleing = false;
		}
	}

	/**
	 * @param targetScale 目標縮放
	 * 作用：當目前縮放＞target，則縮小一階
	 * */
	
	public void setScaleOut(final float targetScale) {
		// Takes one zoomOut step. If the scale changed, setScaleIn is called, which zooms back in
		// only if the scale fell below the target. RatioScale records the scale that results.
		float nowScale = mWebView.getScale();		
			
		if( nowScale > targetScale) {
			mIsScaleing = true;

			float preScale = mWebView.getScale();
			if(mWebView.zoomOut()) {
				if(preScale != mWebView.getScale()) {
					setScaleIn(targetScale, 0, 0);
				} else {
					mIsScaleing = false;
				}
			} else {
				mIsScaleing = false;
			}

			RatioScale = mWebView.getScale();

		} else {
			mIsScaleing = false;
		}
	}

	/**
	 * preChangeScale is written by onZoom and onScaleChanged. RatioScale is the scale after
	 * setScaleOut, or the init scale while the web view is at its fitted width.
	 */
	float preChangeScale = 1.0f;
	float RatioScale = 1.0f;
	int RatioScaleWidth = 0;
	int RatioScaleHeight = 0;

	public void setWebViewScaleToDefault() {		
		// An mInitScale of 0 means no page has finished loading, so there is nothing to restore.
		if(mInitScale == 0) {
			mIsScaleing = false;
			return;
		}	
		
		// Steps the zoom out to the minimum, resets the view-level scaleX and scaleY, and restores
		// the fitted layout. RatioWidth and RatioHeight return to the fitted size in both
		// branches.
		if(mWebView.getScale() > getInitScale()) {
			setZoomToMin();

			mWebView.setScaleX(1);
			mWebView.setScaleY(1);

			setWebViewLayout(initWebViewWidth, initWebViewHeight, true);
		} else {
			mIsScaleing = false;
		}

		RatioWidth = initWebViewWidth;
		RatioHeight = initWebViewHeight;
	}

	/**
	 * 疊代調整到最小比率
	 */
	private void setZoomToMin() {

		// Scrolls to the origin and repeats zoomOut until zoomOut fails or the scale before the
		// step exactly equals getInitScale. It uses the same 50 ms wait as setScaleIn when the
		// scale has not updated yet.
		mIsScaleing = true;

		float preScale = mWebView.getScale();
		boolean isZoomOut = mWebView.zoomOut();
		mWebView.scrollTo(0, 0);

		if(isZoomOut && preScale != getInitScale()) {
			if(preScale == mWebView.getScale()) {
				mHandler.postDelayed(new Runnable() {

					@Override
					public void run() {
						setZoomToMin();
					}
				}, 50);
			} else {
				setZoomToMin();
			}
		} else {
			this.mIsScaleing = false;
		}
	}

	public void setWebViewOffset(int width, int height) {
		// In portrait, the top offset is set only for MATCH_PARENT (-1) or for widths at least the
		// device width. Narrower portrait layouts and every landscape layout set only the left
		// offset.
		if (!mIsLandscape) {
			if (width == LayoutParams.MATCH_PARENT || width >= mDeviceWidth) {
				setWebViewLeftOffset(width);
				setWebViewTopOffset(height);
			} else {
				setWebViewLeftOffset(width);
			}
		} else {
			setWebViewLeftOffset(width);
		}
	}

	public void setWebViewTopOffset(int height) {
		// Centers vertically. Example: a device height of 1200 and a height of 1000 give a top of
		// 100. MATCH_PARENT (-1) gives 0.
		if (height > 0) {
			int top = (mDeviceHeight - height)/2;
			mWebView.setOffsetTopY(top);
		} else {
			mWebView.setOffsetTopY(0);
		}
	}

	public void setWebViewLeftOffset(int width) {
		// Centers horizontally in the same way, and a non-positive width gives 0.
		if (width > 0) {
			int left = (mDeviceWidth - width)/2;
			mWebView.setOffsetLeftX(left);
		} else {
			mWebView.setOffsetLeftX(0);
		}
	}
		
	/**
	 * Expects comma-separated pairs such as "width=600, height=800". Each part is trimmed and
	 * split on "=", and the value after the first "=" goes to Integer.valueOf. In "width = 600"
	 * that value keeps its leading space, fails to parse, and the default stays. A part containing
	 * "width" is checked before "height". Null or empty content keeps the defaults set first.
	 */
	private void parseContent(String content) {
		if (mIsLandscape) {
			VIEWPORT_WIDTH = 1336;
			VIEWPORT_HEIGHT = 756;
		} else {
			VIEWPORT_WIDTH = 768;
			VIEWPORT_HEIGHT = 1024;
		}
		if(content != null && !"".equals(content)) {
			String[] setting = content.split(",");
			for(String set : setting) {
				if(set.toLowerCase().contains("width")) {
					String [] detail = set.trim().split("=");

					if(detail.length > 1) {
						try {
							VIEWPORT_WIDTH = Integer.valueOf(detail[1]);
						} catch (NumberFormatException n) {
							
						}
					}
				} else if (set.toLowerCase().contains("height")) {
					String [] detail = set.trim().split("=");

					if(detail.length > 1) {
						try {
							VIEWPORT_HEIGHT = Integer.valueOf(detail[1]);;
						} catch (NumberFormatException n) {

						}
					}
				}
			}
		}
	}

	/**
	 * initWebViewWidth and initWebViewHeight are the fitted size; RatioWidth and RatioHeight track
	 * the estimated size of the zoomed content. preScale is the last pre-zoom scale seen by
	 * onZoom, and MaxScaleSize is the double-tap target.
	 */
	int initWebViewWidth;
	int initWebViewHeight;
	float preScale = 1.0f;
	float MaxScaleSize = 2.0f;
	int RatioWidth = 0;
	int RatioHeight = 0;
	public void setLayoutScaleInit(final boolean isShowBookMark) {
		// Divides by the larger ratio so both dimensions fit the device. Example: viewport
		// 768x1024 on a 1080x1920 device gives ratios 0.533 and 0.711. Dividing by 0.711 gives
		// about 1080x1440, and each side is then clamped to the device size.
		float scale = Math.max((float) VIEWPORT_HEIGHT/mDeviceHeight, (float) VIEWPORT_WIDTH/mDeviceWidth);

		initWebViewWidth = (int) (VIEWPORT_WIDTH/scale);
		initWebViewHeight = (int) (VIEWPORT_HEIGHT/scale);
		
		if(initWebViewWidth > mDeviceWidth) {
			initWebViewWidth = mDeviceWidth;
		}

		if(initWebViewHeight > mDeviceHeight) {
			initWebViewHeight = mDeviceHeight;
		}

		RatioWidth = initWebViewWidth;
		RatioHeight = initWebViewHeight;

		// The layout change is posted, so it runs after the calling code, such as the offsets set
		// in onPageFinished, has finished.
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				setWebViewLayout(initWebViewWidth, initWebViewHeight, isShowBookMark);		
			}
		});
	}
	
	/**
	 * Sits between the web view and the outer listener, updating local state before or instead of
	 * forwarding each callback.
	 */
	private NewEPub3WebView.EPub3WebViewListener mListener = new NewEPub3WebView.EPub3WebViewListener() {
		
		@Override
		public void onScrollChanged(int t, int deltaX, int oldTop, int oldDeltaX) {		
			onScrollLeftLen = t;
			activityWebViewListener.onScrollChanged(t, deltaX, oldTop, oldDeltaX);
		}
		
		@Override
		public void onPageFinished(final String url, final String content) {					
			// The order matters: the viewport must be parsed before the fitted size is computed.
			// Example: fitted 1080x1440 over a 768x1024 viewport gives max(1.406, 1.406), so
			// setInitialScale receives 140. mInitScale is briefly the web view's current scale and
			// is then overwritten by setInitScale.
			parseContent(content);		// 設定版型大小
			setLayoutScaleInit(true);		// 套入版型大小
			mIsPageFinished = true;
			setIsHtmlLoading(false);

			mInitScale = mWebView.getScale();
			float scale = Math.max((float) initWebViewWidth/VIEWPORT_WIDTH, (float) initWebViewHeight/VIEWPORT_HEIGHT);
			setInitScale(scale);

			setWebViewOffset(initWebViewWidth, initWebViewHeight);

			// The outer listener hears about the finished page 300 ms later.
			mHandler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					activityWebViewListener.onPageFinished(url, content);
				}
			}, 300);
		}

		 
		 @Override
		 public void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {					 
			 activityWebViewListener.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
		 }

		@Override
		public void overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
			// Example: scrollY 900, deltaY 150, rangeY 1000 and maxOverScrollY 0 give 1050, which
			// is greater than 1000, so the bottom flag is set.
			mIsWebViewScrollTopEndPosition = false;
			mIsWebViewScrollBottomEndPosition = false;
			mIsWebViewScrollRighttEndPosition = false;
			mIsWebViewScrollLeftEndPosition = false;

			// 判斷捲動是否超出上下邊界
			int newScrollY = scrollY + deltaY;
			if(newScrollY > scrollRangeY + maxOverScrollY) {
				mIsWebViewScrollBottomEndPosition = true;
			} else if(newScrollY < -maxOverScrollY) {
				mIsWebViewScrollTopEndPosition = true;
			}

			// 判斷捲動是否超出左右邊界
			int newScrollX = scrollX + deltaX;
			if(newScrollX > scrollRangeX + maxOverScrollX) {
				mIsWebViewScrollRighttEndPosition = true;
			} else if(newScrollX < -maxOverScrollX) {
				mIsWebViewScrollLeftEndPosition = true;
			}
		}
		 
		 @Override
		 public void onSwipe(NewEPub3GestureFilter.GestureType type) {
			 activityWebViewListener.onSwipe(type);
		 }	
		 
		 @Override
		 public void onSingleTap(float x,float y) {
			 activityWebViewListener.onSingleTap(x, y);
		 }

		@Override
		public void onDoubleTap(float x, float y) {
			// When not zoomed, the target is twice the init scale. The web view goes to
			// MATCH_PARENT both ways and zooms toward the tap, and the ratio sizes are doubled.
			// When already zoomed, it restores the default. The outer listener is notified in
			// every case, even while scaling.
			if(!mIsScaleing) {

				boolean isWebViewZoomOut = isWebViewZoomOut();
				if(!isWebViewZoomOut) {
					MaxScaleSize = getInitScale()*2;
					setWebViewLayout(-1, -1, true);
					int xx = (int) x;
					int yy = (int) y;
					setScaleIn(MaxScaleSize, xx, yy);

					int ww =(int) ((MaxScaleSize/getInitScale())*RatioWidth);
					int hh =(int) ((MaxScaleSize/getInitScale())*RatioHeight);

					RatioWidth = ww;
					RatioHeight = hh;
				} else {
					setWebViewScaleToDefault();
				}
			}

			activityWebViewListener.onDoubleTap(x, y);
		}

		 /**
		  * 開始播放影音
		  * @param url
		  * @param id 動畫圖片id
		  * @param isLoop
		  */
		 @Override
		public void playAudio(final String url, final String id, final boolean isLoop) {
			 activityWebViewListener.playAudio(url, id, isLoop);
		 }
		 
		 @Override
		 public void playAudio(final String url, final String id, final boolean isLoop, final String content) {
			 activityWebViewListener.playAudio(url, id, isLoop, content);
		 }
		 
		 @Override
		 public void playVideo(String videourl, String id) {
			 activityWebViewListener.playVideo(videourl, id);			 
		 }
		 		 
		 @Override
		 public void onClickLink(String url) {
			 activityWebViewListener.onClickLink(url);
		 }

		@Override
		public void elementTouchControl(String up, String right, String down, String left, String element){
			// All five arguments must be non-null, because equals is called on each. The element
			// flag is on when any of them is "true".
			if(up.equals("true") || right.equals("true") || down.equals("true") || left.equals("true") || element.equals("true")){
				mIsWebOnTouchElement = true;
			}
			else
			{
				mIsWebOnTouchElement = false;
			}

			if(up.equals("true")){
				mIsWebOnTouchScrollCanUp = true;
			}
			else
			{
				mIsWebOnTouchScrollCanUp = false;
			}

			if(down.equals("true")){
				mIsWebOnTouchScrollCanDown = true;
			}
			else
			{
				mIsWebOnTouchScrollCanDown = false;
			}

			if(left.equals("true")){
				mIsWebOnTouchScrollCanLeft = true;
			}
			else
			{
				mIsWebOnTouchScrollCanLeft = false;
			}

			if(right.equals("true")){
				mIsWebOnTouchScrollCanRight = true;
			}
			else
			{
				mIsWebOnTouchScrollCanRight = false;
			}

			activityWebViewListener.elementTouchControl(up, right, down, left, element);
		}

		 /**
		  * float preScale 放大或縮小前的比例大小
		  * float scale 放大或縮小後的比例大小
		  * float detlta 放大或縮小的大小
		  */
		@Override
		public void onZoom(float preScale, float scale, float detlta) {
			// A preScale of 1 resets the stored base. The ratio sizes grow by preScale divided by
			// the stored base. Example: RatioWidth 1000, base 1, new preScale 1.2 gives ww 1200.
			// With a device width of 1080 the width becomes -1, meaning MATCH_PARENT, while
			// RatioWidth keeps 1200. A value below the fitted width snaps to the fitted width.
			if(preScale == 1) {
				NewEPub3RenderView.this.preScale = 1;
			}
			
			int ww = (int) ((preScale/NewEPub3RenderView.this.preScale)*RatioWidth);
			int hh =(int) ((preScale/NewEPub3RenderView.this.preScale)*RatioHeight);
			
			NewEPub3RenderView.this.preScale = preScale;

			if(ww < initWebViewWidth || ww >= mDeviceWidth) {
				if(ww > initWebViewWidth) {
					RatioWidth = ww;
					ww = -1;
				} else {
					ww = initWebViewWidth;
					RatioWidth = initWebViewWidth;
				}
			} else {
				RatioWidth = ww;
			}

			if(hh < initWebViewHeight || hh >= mDeviceHeight) {
				if (hh > initWebViewHeight) {
					RatioHeight = hh;
					hh = -1;
				} else {
					hh = initWebViewHeight;
					RatioHeight = initWebViewHeight;
				}
			} else {
				RatioHeight = hh;
			}
			
			// The combined scale is clamped to no less than the init scale before it is stored in
			// preChangeScale.
			float vsScale = preScale*RatioScale;

			if(vsScale < NewEPub3RenderView.this.getInitScale()) {
				vsScale = NewEPub3RenderView.this.getInitScale();
			}	
		
			setWebViewLayout(ww, hh, true);
			
			NewEPub3RenderView.this.preChangeScale = vsScale;
		 }
		 
		 @Override
		 public void onLayoutScaleOut(int pageHeight, int pageWidth) {
			 activityWebViewListener.onLayoutScaleOut(pageHeight, pageWidth);
		 }

		@Override
		public void onOpenBookError() {
			activityWebViewListener.onOpenBookError();
		}

		 @Override
		public void onScaleChanged(float scale) {
			// Ignored until a page has finished. When the reported scale exactly equals the init
			// scale, setZoomToMin runs to settle the zoom.
			if(mIsPageFinished) {				
				if(mWebView.getWidth() == initWebViewWidth) {
					RatioScale = getInitScale();
				}

				preChangeScale = RatioScale;
				activityWebViewListener.onScaleChanged(scale);
				 
				 if(scale == getInitScale()) {
					setZoomToMin();
				 }
			}
		 }
		@Override
		public  boolean isAudioPlaying(){
			// Audio queries return false or "" when no outer listener is set.
			if(activityWebViewListener != null){
				return activityWebViewListener.isAudioPlaying();
			}
			return false;
		}
		@Override
		public  String getPlayingAudioSrc(){
			if(activityWebViewListener != null){
				return activityWebViewListener.getPlayingAudioSrc();
			}
			return "";
		}
		@Override
		public  void onPlayAudio(String audioSrc, String filePage){
			if(activityWebViewListener != null){
				activityWebViewListener.onPlayAudio(audioSrc, filePage);
			}
		}
		@Override
		public boolean isAudioPaused(){
			if(activityWebViewListener != null){
				return activityWebViewListener.isAudioPaused();
			}
			return false;
		}

		@Override
		public void onStopAudio(){

		}

		@Override
		public void onRePlayAudio(){
			if(activityWebViewListener != null){
				activityWebViewListener.onRePlayAudio();
			}
		}

		@Override
		public void onPauseAudio(){
			if(activityWebViewListener != null){
				activityWebViewListener.onPauseAudio();
			}
		}

		@Override
		public void showOpenBookErrorMsg() {
			activityWebViewListener.showOpenBookErrorMsg();
		}
	 };

	/**
	 * These end flags reflect only the latest overScrollBy call.
	 */
	public boolean isWebViewScrollLeftEndPosition() {
		return mIsWebViewScrollLeftEndPosition;
	}
	public boolean isWebViewScrollRightEndPosition() {
		return mIsWebViewScrollRighttEndPosition;
	}
	public boolean isWebViewScrollTopEndPosition() {
		return mIsWebViewScrollTopEndPosition;
	}
	public boolean isWebViewScrollBottomEndPosition() {
		return mIsWebViewScrollBottomEndPosition;
	}
	public boolean getIsPageFinished() {
		return mIsPageFinished;
	}
	public boolean getIsWebOnTouchElement() {
		return mIsWebOnTouchElement;
	}

	public boolean getIsWebOnTouchScrollCanUp() {
		return mIsWebOnTouchScrollCanUp;
	}

	public boolean getIsWebOnTouchScrollCanDown() {
		return mIsWebOnTouchScrollCanDown;
	}

	public boolean getIsWebOnTouchScrollCanLeft() {
		return mIsWebOnTouchScrollCanLeft;
	}

	public boolean getIsWebOnTouchScrollCanRight() {
		return mIsWebOnTouchScrollCanRight;
	}

	/**
	 * 停止所有音訊
	 */
	public void stopAllAudio() {
		if(mJSClient != null) {
			mJSClient.stopAllAudio();
		}
	}

	/**
	 * 停止所有影片
	 */
	public void stopAllVideo() {
		if(mJSClient != null) {
			mJSClient.stopAllVideo();
		}
	}

	/**
	 * 停止所有多媒體
	 * @param isStopAudio 是否停止聲音
	 */
	public void stopAllMedia(boolean isStopAudio) {
		// Video is always stopped, audio only when asked. Before init the JS client is null and
		// nothing happens.
		if(mJSClient != null) {
			if (isStopAudio) {
				mJSClient.stopAllAudio();
			}
			mJSClient.stopAllVideo();
		}
	}

	/**
	 * Guards against calls made before init has created the web view.
	 */
	public void sendOnTouchUp(MotionEvent event){
		if (mWebView != null)
			mWebView.sendOnTouchUp(event);
	}

	public void sendResetAudioImg(String mAudioSrcName){
		if (mWebView != null)
			mWebView.sendResetAudioImg(mAudioSrcName);
	}

	/**
	 * 取得當前file名稱
	 * @return
	 */
	public String getCurrentFileName() {
		return mCurrentFileName;
	}

	/**
	 * 內嵌畫布的寬
	 * @return
	 */
	public int getInitViewPortWidth() {
		// Returns the fitted web view size in device pixels, not VIEWPORT_WIDTH; it is 0 before
		// setLayoutScaleInit runs.
		return initWebViewWidth;
	}

	/**
	 * 內嵌畫布的高
	 * @return
	 */
	public int getInitViewPortHeight() {
		return initWebViewHeight;
	}

	// 取得裝置寬度高度
	public int getDeviceWidth() {
		// Returns 0 before the first window focus change.
		return mDeviceWidth;
	}

	public int getDeviceHeight() {
		return mDeviceHeight;
	}
}
