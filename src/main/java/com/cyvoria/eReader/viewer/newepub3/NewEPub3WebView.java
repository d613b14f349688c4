/*
 * A WebView subclass set up to show ePub 3 pages. init enables JavaScript, file access, zoom
 * without on-screen controls and a wide viewport, picks a default zoom from the screen density,
 * and installs the chrome and view clients. Each touch event goes to the NewEPub3GestureFilter,
 * and events with two or more pointers also go to a ScaleGestureDetector. Unless a double tap was
 * just recognised, the event is then shifted by the configured offsets before normal WebView
 * handling. Scroll, over-scroll, scale and zoom changes go to the EPub3WebViewListener, which the
 * gesture filter shares. The JS client is attached later with setJSClient, and calls that need it
 * do nothing while it is null.
 */
package com.cyvoria.eReader.viewer.newepub3;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

@SuppressWarnings("deprecation")
public class NewEPub3WebView extends WebView implements View.OnLongClickListener
{
    private Context ctx;
    private MyWebChromeClient mWebChromeClient;

    /**
     * The single callback surface the reader implements; this view, the gesture filter and the JS
     * client all report through it.
     */
    public interface EPub3WebViewListener
    {
        void onLayoutScaleOut(int direction, int percent);
        void onPageFinished(String path, String scale);
        void onScrollChanged(int newX, int newY, int oldX, int oldY);
        void onScaleChanged(float newScale);
        void playAudio(String testament, String notes, boolean isContinue);
        void playAudio(String testament, String notes, boolean isContinue, String from);
        void playVideo(String src, String text);
        void onZoom(float zoomFactor, float focusX, float focusY);
        void overScrollBy(int deltaX, int dy, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent);
        void onOpenBookError();
        void showOpenBookErrorMsg();
        void onClickLink(String testament);
        void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY);
        void elementTouchControl(String tag, String attrsJson, String x, String y, String iframeName);
        boolean isAudioPlaying();
        boolean isAudioPaused();
        String getPlayingAudioSrc();
        void onPauseAudio();
        void onRePlayAudio();
        void onStopAudio();
        void onPlayAudio(String src, String text);
        void onSwipe(NewEPub3GestureFilter.GestureType type);
        void onSingleTap(float x, float y);
        void onDoubleTap(float x, float y);
    }

    @Deprecated
    private float mInitScale = 0f;  //初始缩放比例

    private NewEPub3JSClient mJSClient;
    private EPub3WebViewListener mListener;
    private Handler mHandler;
    private boolean mIsBookLife;
    private ScaleGestureDetector scale_detector;
    private NewEPub3GestureFilter mGestureFilter;
    private float mDensity;
    /**
     * Both offsets are subtracted from touch coordinates in onTouchEvent. sendOnTouchUp subtracts
     * only the top offset.
     */
    private int mOffsetTopY = 0;
    private int mOffsetLeftX = 0;
    private float OldX1, OldY1, OldX2, OldY2;
    private float NewX1, NewY1, NewX2, NewY2;

    public NewEPub3WebView(Context context, Handler handler, boolean isbooklive, EPub3WebViewListener listener)
    {
        super(context);
        ctx = context;
        mHandler = handler;
        mListener = listener;
        mIsBookLife = isbooklive;

        init();
    }
    
    /**
     * onScale reports the WebView's current scale and then the step factor with its focus point.
     * onScaleBegin first reports a neutral factor of 1.0 at the starting focus.
     */
    private android.view.ScaleGestureDetector.SimpleOnScaleGestureListener scale_listener = new ScaleGestureDetector.SimpleOnScaleGestureListener()
    {
        @Override
        public boolean onScale(ScaleGestureDetector detector)
        {
            if(mListener != null)
            {
                mListener.onScaleChanged(getScale());
                mListener.onZoom(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
            }

            // The base implementation returns false, so the detector keeps its starting span and
            // each getScaleFactor is measured from the gesture start rather than from the previous
            // event.
            return super.onScale(detector);
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector)
        {
            if(mListener != null)
                mListener.onZoom(1.0f, detector.getFocusX(), detector.getFocusY());

            // The base implementation returns true, and the detector delivers onScale calls only
            // after a begin that returns true.
            return super.onScaleBegin(detector);
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector)
        {
            super.onScaleEnd(detector);
        }
    };
    
    private void init()
    {
        WebSettings webSettings = this.getSettings();

        // 启用内置缩放装置
        webSettings.setBuiltInZoomControls(true);
        webSettings.setSupportZoom(true);
        // 基本布局算法
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        // 保存表单数据
        webSettings.setSaveFormData(true);
        // JS弹出窗口
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        // The density switch below sets a zoom for every densityDpi value, so this setting is
        // always replaced.
        webSettings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);

        webSettings.setDisplayZoomControls(false);

        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        
        DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
        
        // 按屏幕密度设置默认缩放
        switch(dm.densityDpi)
        {        
	        case 120: //ldpi
	            webSettings.setDefaultZoom(WebSettings.ZoomDensity.CLOSE);
	            break;
	        case 160: //mdpi
	        	webSettings.setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
	        	break;
	        case 213: //tvdpi
	        	webSettings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
	            break;
	        case 240: //hdpi
	        	webSettings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
	            break;
	        case 320: //xhdpi
	        	webSettings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
	            break;
	        default:
	        	webSettings.setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
	        	break;
        }

        mWebChromeClient = new MyWebChromeClient();
        this.setWebChromeClient(mWebChromeClient);
        this.setWebViewClient(new MyWebViewClient());

        // set scroll bar
        this.setVerticalScrollBarEnabled(false);
        this.setScrollbarFadingEnabled(false);
        this.setScrollBarStyle(SCROLLBARS_INSIDE_OVERLAY);

        setLongClickable(false);

        mDensity = dm.density;
        // Both casts require the constructor's context to be an Activity; any other Context throws
        // ClassCastException here.
        mGestureFilter = new NewEPub3GestureFilter((Activity)ctx, mListener);
        scale_detector = new ScaleGestureDetector((Activity)ctx, scale_listener);
    }

    // 设置js client
    public void setJSClient(NewEPub3JSClient client)
    {
        mJSClient = client;
    }

    public void sendResetAudioImg(String from)
    {
        if (mJSClient != null)
        	mJSClient.sendResetAudioImg(from);
    }
    
    private class MyWebChromeClient extends WebChromeClient
    {
        @Override
        public void onProgressChanged(WebView view, int newProgress)
        {
       
        }
    }

    private class MyWebViewClient extends WebViewClient
    {
        @Override
        // 单击需要重载链接
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            // A link ending in .mp4 goes to an external viewer; if none exists the click does
            // nothing.
            if(url.endsWith(".mp4"))
            {
                try
                {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    view.getContext().startActivity(intent);
                }
                catch (ActivityNotFoundException e)
                {
                    // no application can play this video
                }
            }
            else if ("file".equalsIgnoreCase(Uri.parse(url).getScheme()))
            {
                // Only file: URLs load inside this view; everything else is handed to another app
                // or ignored.
                view.loadUrl(url);
            }
            else
            {
                // 外部链接交给系统浏览器打开
                try
                {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    view.getContext().startActivity(intent);
                }
                catch (ActivityNotFoundException e)
                {
                    // no application can handle this link
                }
            }
            // Returning true stops the WebView from loading the URL itself, so navigation happens
            // only through the explicit loadUrl above.
            return true;
        }

        // called when the page finishes loading
        @Override
        public void onPageFinished(WebView view, String url)
        {
            pageFinished(view, url);
        }

        @Override
        public void onScaleChanged(WebView view, float oldScale, float newScale)
        {
            if(mListener != null)
            {
                // Reports getScale() rather than newScale, so this path and the pinch path in
                // scale_listener report the same value.
                mListener.onScaleChanged(getScale());
            }
        }
    }

    /**
     * Empty hook called from MyWebViewClient.onPageFinished; a subclass can override it to act on
     * each finished load.
     */
    protected void pageFinished(WebView view, String url)
    {
        // do nothing
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        // Single-pointer events reach only the gesture filter; the scale detector sees only events
        // with two or more pointers.
        if (ev.getPointerCount() > 1)
            scale_detector.onTouchEvent(ev);

        if (mGestureFilter != null)
        {
            mGestureFilter.onTouchEvent(ev);

            // GestureDetector calls onDoubleTap on the second tap's down event, so that event
            // returns false without reaching WebView handling. Returning false for a down event
            // also keeps the rest of that touch sequence from this view. Clearing the flag limits
            // the drop to one event.
            if (mGestureFilter.isDoubleTapEvent())
            {
                mGestureFilter.setIsDoubleTapEvent(false);
                return false;
            }
        }

        // 坐标偏移
        ev.setLocation(ev.getX() - mOffsetLeftX, ev.getY() - mOffsetTopY);

        return super.onTouchEvent(ev);
    }

    public void sendOnTouchUp(MotionEvent ev)
    {
        if (mJSClient != null)
            mJSClient.sendOnTouchUp(ev.getX(), ev.getY() - mOffsetTopY);
    }

    @Override
    protected void onScrollChanged(final int newX, final int newY, final int oldX, final int oldY)
    {
        super.onScrollChanged(newX, newY, oldX, oldY);
        if (mListener != null)
        {
            mListener.onScrollChanged(newX, newY, oldX, oldY);
        }
    }

    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);

        if (mListener != null)
        {
            mListener.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
        }
    }


    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh)
    {
        super.onSizeChanged(w, h, ow, oh);
    }

    @Override
    public boolean zoomIn()
    {
        return super.zoomIn();
    }

    @Override
    public boolean onLongClick(View v)
    {
        return true;
    }

    @Override
    protected boolean overScrollBy(int dx, int dy, int scrollX,
                                   int scrollY, int scrollRangeX, int scrollRangeY,
                                   int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent)
    {

        if (mListener != null)
        {
            // The listener sees each request before default handling and cannot change it; the
            // WebView's own result is returned.
            mListener.overScrollBy(dx, dy, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX,
                    maxOverScrollY, isTouchEvent);
        }
        return super.overScrollBy(dx, dy, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX,
                maxOverScrollY, isTouchEvent);
    }

    public void setOffsetTopY(int y)
    {
            mOffsetTopY = y;
    }

    public void setOffsetLeftX(int x)
    {
        mOffsetLeftX = x;
    }

    @Deprecated
    public void setInitScale(float scale)
    {
        mInitScale = scale;
    }
}
