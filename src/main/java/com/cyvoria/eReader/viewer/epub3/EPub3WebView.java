/*
 * Shows EPUB 3 pages in a WebView and connects the page's scripts, touch gestures and the hosting
 * screen. The six-argument constructor stores the listeners and handler, then init sets
 * WebSettings from the isAvalible flag and the screen density and creates the gesture filter and
 * EPub3JSClient. When loading reaches 100, the chrome client injects CSS and scripts through
 * jsClient. The page then calls back through jsListener, which forwards to pageLoadListener or
 * sets the isScrollView and mOnClickListener flags. onTouchEvent reads those flags and the
 * filter's double-tap state to decide what reaches WebView's own touch handling.
 */
package com.cyvoria.eReader.viewer.epub3;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ZoomButtonsController;

import java.lang.reflect.Field;

public class EPub3WebView extends WebView {
	Epub3GestureFilter gesture;
	pageLoadListener mPageListener;
	Handler mHandler;
	KeyEvent mShiftPressEvent;
	boolean HightLightMode;
	/**
	 * Chooses the fuller settings in init and decides whether the touch and EPUB 3 scripts are
	 * injected on load. Only the six-argument constructor sets it.
	 */
	boolean isAvalible = false;
	/**
	 * Set from page script callbacks. While it is true, onTouchEvent drops ACTION_MOVE events.
	 */
	boolean mOnClickListener = false;
	boolean isScrollView = false;
	private static final String LOGTAG = EPub3WebView.class.getSimpleName();
	private Context mContext;
	private MyWebChromeClient mWebChromeClient;
	EPub3JSClient jsClient;
	public float mDensity;// display density
	/**
	 * Subtracted from each touch's y just before WebView's own handling in onTouchEvent.
	 */
	private int OffsetTopY = 0;//top bar 高度 
	/**
	 * Script callbacks handed to EPub3JSClient in init. They call mPageListener and mHandler
	 * without null checks, so they rely on the six-argument constructor having set both.
	 */
	private EPub3JSInterface jsListener = new EPub3JSInterface(){
		@Override
		public void onPageLoaded(String src,final String url) {
			 // Delivers the load notice 100 ms later through mHandler, with a null view. The src
			 // argument is not passed on.
			 mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					mPageListener.onPageFinished(null, url);
				}
			},100);
		}
		
		@Override
		public void playAudio(String src,String type,boolean isOneshot) {
			mPageListener.playAudio(src,type,isOneshot);
		}
		
		@Override
		public void playVideo(String src,String type) {
			mPageListener.playVideo(src,type);
		}
		
		@Override
		public void onClickLink(String src) {
			mPageListener.onClickLink(src);
		}

		@Override
		public void setScreenSize(String w, String h) {
			mPageListener.setScreenSize(w,h);
		}

		@Override
		public void isScrollView(String h) {
			// Only the exact string "true" sets the flag. Any other value clears it, and a null
			// argument would throw.
			if(h.equals("true")){
				isScrollView = true;
				Log.i(LOGTAG, "isScrollView: "+h);
			} else {
				isScrollView = false;
				Log.d(LOGTAG, "isScrollView: "+h);
			}
		}

		@Override
		public void jsLog(String h) {
		}

		@Override
		public void jsError(String h) {
		}

		@Override
		public void intersectsSelectionRangesReturn(String debug, String recode) {
		}

		@Override
		public void onCickedEvent(String click,String value) {
			if(value.equals("true")) {
				mOnClickListener = true;
				Log.i(LOGTAG, "onCickedEvent: "+value);
			} else {
				mOnClickListener = false;
				Log.d(LOGTAG, "onCickedEvent: "+value);
			}			
		}

		
		@Override
		public void elementTouchControl(String isScrollUp, String isScrollRight,
				String isScrollDown, String isScrollLeft, String isOnclick) {
			// Any one of the five values being "true" is enough. For example,
			// ("false","false","true","false","false") sets isScrollView to true.
			if(isScrollUp.equals("true") || isScrollRight.equals("true") || isScrollDown.equals("true") || isScrollLeft.equals("true") || isOnclick.equals("true")) {
				isScrollView = true;
			} else {
				isScrollView = false;
			}
			Log.d(LOGTAG, "elementTouchControl isScrollView = "+isScrollView);
		}
	}; 
	
	/**
	 * This constructor and the next only call the superclass, so none of the setup in init runs
	 * for them.
	 */
	public EPub3WebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public EPub3WebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * All of these fields are stored before init because init reads each of them. v goes on to the
	 * gesture filter.
	 */
	public EPub3WebView(Context context, Epub3GestureFilter.GestureListener l, pageLoadListener pl,Handler h, boolean b,View v) {
		super(context);
		this.mGestureListener = l;
		this.mPageListener = pl;
		this.mHandler = h;
		this.isAvalible = b;
		init(context,v);
	}
	
	private void init(Context context,View v) {
		this.mContext = context;
		if(mGestureListener != null){
			// The cast requires the context to be an Activity. Without a gesture listener, gesture
			// stays null, and onTouchEvent checks for that.
			gesture = new Epub3GestureFilter((Activity) this.mContext);
			gesture.setControlView(v,mGestureListener);
		}
		this.jsClient = new EPub3JSClient(this,jsListener,mHandler);
		WebSettings s = getSettings();
		// Both branches turn on JavaScript and built-in zoom. The isAvalible branch also allows
		// file access, plugins, narrow-column layout and script-opened windows.
		if(isAvalible){
			s.setBuiltInZoomControls(true);
			s.setSupportZoom(true);
			s.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
			s.setSaveFormData(true);
			s.setJavaScriptCanOpenWindowsAutomatically(true);
			s.setDefaultZoom(WebSettings.ZoomDensity.FAR);
			s.setJavaScriptEnabled(true);
			s.setAllowFileAccess(true);
			s.setPluginState(WebSettings.PluginState.ON);
		}else{
			s.setBuiltInZoomControls(true);
			s.setSupportZoom(true);
			s.setDefaultZoom(WebSettings.ZoomDensity.FAR);
			s.setJavaScriptEnabled(true);
		}
		// Pinch zoom stays available, but the on-screen zoom buttons are hidden.
		s.setDisplayZoomControls(false);// hide zoom bar
		s.setLoadWithOverviewMode(true);
		s.setUseWideViewPort(true);
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) this.mContext.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(metrics);
		Log.d(LOGTAG,"webview densityDpi: "+metrics.densityDpi);
		// Overrides the default zoom set above. 120 dpi gives CLOSE, 160 gives MEDIUM, and 213,
		// 240 and 320 give FAR. A value not listed, such as 480, falls to default and gets MEDIUM.
		switch(metrics.densityDpi){
		case 120:s.setDefaultZoom(WebSettings.ZoomDensity.CLOSE);break;
		case 160:s.setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);break;
		case 213:s.setDefaultZoom(WebSettings.ZoomDensity.FAR);break;
		case 240:s.setDefaultZoom(WebSettings.ZoomDensity.FAR);break;
		case 320:s.setDefaultZoom(WebSettings.ZoomDensity.FAR);break;
		default:s.setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);break;
		}
		mWebChromeClient = new MyWebChromeClient();
		setWebChromeClient(mWebChromeClient);		
		setWebViewClient(new MyWebViewClient());
		setVerticalScrollBarEnabled(false);
		setScrollbarFadingEnabled(false);
		setScrollBarStyle(SCROLLBARS_INSIDE_OVERLAY);
		
		mDensity = metrics.density;
		
	}
	Epub3GestureFilter.GestureListener mGestureListener;
	/**
	 * Passes a touch position to the page script. It needs init to have created jsClient.
	 */
	public void startTouch(float x,float pageY){
		jsClient.startTouch(x, pageY);
	}
	

	
	private class MyWebChromeClient extends WebChromeClient{
		private Bitmap mDefaultVideoPoster;
		private View mVideoProgressView;
		@Override
		public void onShowCustomView(View view, CustomViewCallback callback) {
			super.onShowCustomView(view, callback);
		}

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			// Injection order matters: CSS first, then the touch and EPUB 3 scripts only when
			// isAvalible is true, and pageFinishedJS last.
			if (newProgress == 100) {
				jsClient.initEpubCSS();
				if(isAvalible){
					jsClient.initEpubTouchJS();				
					jsClient.initEpub3JS();
				}
				jsClient.pageFinishedJS();
			}
		}
	}

	 private class MyWebViewClient extends WebViewClient{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view,String url){
			// Links ending in .mp4 are sent to an external app through ACTION_VIEW. If no app can
			// open them, nothing happens. All other URLs load in this same view.
			if(url.endsWith(".mp4")) {
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					view.getContext().startActivity(intent);
				} catch (ActivityNotFoundException e) {
					// no application can play this video
				}
			} else {
				Log.d(LOGTAG,"shouldOverrideUrlLoading "+url);
				view.loadUrl(url);
			}
			// Returning true means WebView does not load the URL on its own, because it was
			// already handled above.
			return true;
		}
		@Override
		 public void onPageFinished(WebView view, String url) {
			Log.d(LOGTAG,"onPageFinished "+url);
		}
		@Override
		public void onScaleChanged(WebView view, float oldScale, float newScale) {
			// Reports getScale() rather than the newScale argument.
			mPageListener.onScaled(getScale());
		}
	}	
	
	/**
	 * Callbacks to the hosting screen. Here onPageFinished arrives from the page script with a
	 * null view, and onTouchEvent receives every touch before any filtering.
	 */
	public interface pageLoadListener {
		public void onPageFinished(WebView view, String url);		
		public void playAudio(String src,String type,boolean isOneshot);
		public void playVideo(String src,String type);
		public void onClickLink(String src);
		public void setScreenSize(String w,String h);
		public void onTouchEvent(MotionEvent event);
		public void onScaled(float scaleSize);
		public void editCommentPop(String ceylonOdi);
	}
	
	/**
	 * Optional observer set through setOnCustomScroolChangeListener. It receives positions after
	 * WebView's own scroll handling has run.
	 */
	public static interface ScrollInterface{
		public void onSChanged(int l,int t,int oldl,int oldt);
		public void onOverScrolled(int scrollX, int scrollY,boolean clampedX, boolean clampedY);
	}
	
	public boolean getOnClickListener(){
		return this.mOnClickListener;
	}
	public boolean isScrollView(){
		return this.isScrollView;
	}
	public void setScrollView(boolean b) {
		isScrollView = b;
	}
	
	public void setmOnClickListener(boolean b) {
		mOnClickListener = b;
	}
	public void stopAllVideo() {
		jsClient.stopAllVideo();
	}
	public void stopAllAudio() {
		jsClient.stopAllAudio();
	}
	public void setWebViewTopOffset(int topOffset){
	}
	@SuppressWarnings("deprecation")
	@Override  
    public boolean onTouchEvent(MotionEvent event) { 
            // The listener sees every event, including moves that are dropped below. It also sees
            // the y value before the OffsetTopY shift.
            if(mPageListener != null) {
            		mPageListener.onTouchEvent(event);
            }
            // Compares the raw action, so only the lifting of the first or second pointer matches.
            // Either one reports the current scale when a pinch ends.
            if (mPageListener != null && event.getPointerCount() > 1 && (event.getAction() == MotionEvent.ACTION_POINTER_UP || event.getAction() == MotionEvent.ACTION_POINTER_2_UP)){
    				mPageListener.onScaled(getScale());                
            }
            boolean b = true;
            // while a clickable element is pressed, moves are not passed on
    		if(event.getAction() == MotionEvent.ACTION_MOVE && getOnClickListener()){
			} else {
				if(gesture != null){
					gesture.onTouchEvent(event);
				}
				// The double-tap flag is cleared here and false is returned for that event, so
				// WebView does not also act on it.
				if(gesture != null && gesture.isDoubletapClick()) {
					gesture.setDoubletapClick(false);
					b = false;
				} else {
					// Changes the event in place. For example, with OffsetTopY 50, a touch at y
					// 300 reaches WebView as 250.
					event.setLocation(event.getX(), event.getY()-OffsetTopY);
					b = super.onTouchEvent(event);
				}
			}
    		return b;
    } 
	 /**
	  * Uses reflection to replace the private mZoomButtonsController field on the given view with
	  * a controller whose buttons are hidden and whose callbacks only log. If the field is missing
	  * or cannot be set, the exception is printed and nothing changes.
	  */
	 public void setZoomControlGone(View view){
		    Field mZoomButtonsController;
			try {
				mZoomButtonsController = WebView.class.getDeclaredField("mZoomButtonsController");
		        mZoomButtonsController.setAccessible(true);
		        ZoomButtonsController mZoomButtonsControllerIstance = new ZoomButtonsController(view);
		        mZoomButtonsControllerIstance.getZoomControls().setVisibility(View.GONE);
		        mZoomButtonsControllerIstance.setOnZoomListener(new ZoomButtonsController.OnZoomListener() {
					@Override
					public void onZoom(boolean zoomIn) {
						 Log.d(LOGTAG,"onScaleChanged...onZoom:"+zoomIn);
					}
					@Override
					public void onVisibilityChanged(boolean visible) {
						Log.d(LOGTAG,"onScaleChanged...onVisibilityChanged:"+visible);
					}
		        	
		        });
		        try {
		            mZoomButtonsController.set(view, mZoomButtonsControllerIstance);
		        } catch (IllegalArgumentException e) {
		            e.printStackTrace();
		        } catch (IllegalAccessException e) {
		            e.printStackTrace();
		        }
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (NoSuchFieldException e) {
				e.printStackTrace();
			}
		    
		}
	@Override  
    public void onScrollChanged(int l,int t,int oldl,int oldt) {
            super.onScrollChanged(l, t, oldl, oldt);
            // mt is optional. Without it, scroll changes stop at WebView.
            if(mt != null) {
            	mt.onSChanged(l, t, oldl, oldt);
            }
    	}

	@Override
	protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
		super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
		if(mt != null) {
			mt.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
		}
	}

	@Override
    public void onSizeChanged(int w,int h,int ow,int oh) {
            super.onSizeChanged(w, h, ow, oh);
    }
	ScrollInterface mt;
	public void setOnCustomScroolChangeListener(ScrollInterface t){
		this.mt = t;
	}

	public void setOffsetTopY(int y){
		OffsetTopY = y;
	}
}
