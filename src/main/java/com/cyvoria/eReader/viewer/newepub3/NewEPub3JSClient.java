/*
 * Bridges the page's JavaScript and the reader. The constructor registers this object on the
 * WebView as window.ePubReader, which makes the @JavascriptInterface methods callable from page
 * scripts, and most of those forward straight to the EPub3WebViewListener. getHtmlHead builds the
 * head markup for each page: an inline script that reports the page's file name and viewport
 * content on load, the bundled asset scripts, and the current audio-playing and pad flags. Calls
 * toward the page go through sendJSCode, which posts a javascript: URL onto the given Handler.
 * onBLPlayAudio chooses between ignoring, resuming or restarting audio, based on the listener's
 * playback state.
 */
package com.cyvoria.eReader.viewer.newepub3;

import android.os.Handler;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.cyvoria.eReader.manager.SystemManager;

public class NewEPub3JSClient
{
    private static final String JS_TAG = "ePubReader";

    /**
     * Read only when getHtmlHead runs, so a change takes effect in the page only when its head is
     * built again.
     */
    private boolean isPlaying = false;

    private WebView mWebView;
    private Handler mHandler;
    private NewEPub3WebView.EPub3WebViewListener mListener;
    private boolean mIsBookLife;

    public NewEPub3JSClient(WebView webview, Handler handler, NewEPub3WebView.EPub3WebViewListener listener, boolean isbooklive)
    {
        mWebView = webview;
        mHandler = handler;
        mListener = listener;
        mIsBookLife = isbooklive;

        mWebView.addJavascriptInterface(this, JS_TAG); // must same as js: window.ePubReader
    }

    public String getHtmlHead(String path)
    {
        String head = "<head>";

        {
            {
                // escape for use inside a single-quoted JS string
                String safePath = path == null ? null : path.replace("\\", "\\\\").replace("'", "\\'");

                head += "<script>function getVideoContent() { ";
                head += "\t   var metas = document.getElementsByTagName('meta'); ";
                head += "\t   for (i=0; i<metas.length; i++) { ";
                head += "if (metas[i].getAttribute(\"name\") == \"viewport\") {";
                head += "\t     return metas[i].getAttribute(\"content\"); ";
                head += "\t   }}";               
                head += "\t    return \"\";";
                head += "\t} ";
                
                // Java concatenation turns a null path into the literal text null, so the page
                // then sees the string 'null'.
                head += "var pathname = '" + safePath + "';";
                head += "window.onload = function () {";
                // The JS side keeps only the last path segment: "OEBPS/text/ch1.xhtml" is reported
                // as "ch1.xhtml". getVideoContent supplies the viewport meta content, or "" when
                // the page has none.
                head += "window.ePubReader.onPageFinished(pathname.split(\"/\").pop(), getVideoContent());";
                head += "};";
                head += "</script>";
            }

            head += "<script type=\"text/javascript\" src=\"file:///android_asset/epub3jquery.jss\"></script>";
            head += "<script type=\"text/javascript\" src=\"file:///android_asset/jquery.mobile_events.min.js\"></script>";
            head += "<script type=\"text/javascript\" src=\"file:///android_asset/touch_control.js\"></script>";
            head += "<script type=\"text/javascript\" src=\"file:///android_asset/epub_touch_controller.js\"></script>";
            // The audio control script is included only for pages built with the booklive flag
            // set.
            if (mIsBookLife == true)
            	head += "<script type=\"text/javascript\" src=\"file:///android_asset/audio_control.js\"></script>";
            
            // 动态设置
            head += "<script>";
            // Scripts run in document order, so this inline block runs after the asset scripts
            // above and can call functions they define. Booleans are written as the JS literals
            // true or false.
            head += "setIsPlaying(" + isPlaying + ");";
            head += "setIsPad(" + SystemManager.getInstance().isPad() + ");";
            head += "</script>";
        }
        
        head += getHtmlCss();
        
        return head;
    }

    private String getHtmlCss()
    {
        String style = "<style type=\"text/css\">";
        style += "video {background: rgba(60,60,60,0.5);";	// 样式
        style += "-webkit-transition:all 0.5s linear;";
        style += "-webkit-border-radius:7px 7px 7px 7px ;";
        style += "min-width: 250px !important;";
        style += "}";
        style += "audio {";
        style += "background: #000000;";
        style += "-webkit-transition:all 0.5s linear;";
        style += "min-width: 250px !important;";
        style += "min-height: 30px !important;";
        style += "max-height: 30px !important;";
        style += "}";
        style += "* {-webkit-tap-highlight-color:rgba(0,0,0,0);}";	// 点击的背景色
        style += "* {-webkit-user-select: none;}";	// 禁止选择文字
        style += "</style>";

        return style;
    }

    private void sendJSCode(final String script)
    {
        // Posting to mHandler moves loadUrl onto the handler's thread, whatever thread called this
        // method.
        mHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // Posted runnables can run after the view reference is cleared, so each one checks
                // for null first.
                if (mWebView == null)
                    return;

                mWebView.loadUrl("javascript: " + script);
            }
        });
    }

    // 必须是public
    @JavascriptInterface
    public void onPageFinished(final String path, final String scale)
    {
        // Bridge methods run on a WebView background thread. This one moves the listener call onto
        // the handler's thread and delays it by 400 ms, while the other bridge methods call the
        // listener directly on the bridge thread.
        mHandler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                mListener.onPageFinished(path, scale);
            }
        }, 400);
    }

    @JavascriptInterface
    public void playAudio(final String src, final String text, final boolean isRestart)
    {
        mListener.playAudio(src, text, isRestart);
    }

    @JavascriptInterface
    public void playAudio(final String src, final String text, final boolean isRestart, final String eleId)
    {
        mListener.playAudio(src, text, isRestart, eleId);
    }

    @JavascriptInterface
    public void playVideo(final String src, final String text)
    {
        mListener.playVideo(src, text);
    }
    
    public void stopAllVideo()
    {
    	// Calling play and then pause on each element leaves every video paused, whatever state it
    	// was in before.
    	String scripts = "$(\"video\").each(function () { this.play(); this.pause(); });";
    	sendJSCode(scripts);
    }

    public void stopAllAudio()
    {
    	String scripts = "$(\"audio\").each(function () { this.play(); this.pause(); });";
    	sendJSCode(scripts);
    }
    
    @JavascriptInterface
    public void onClickLink(final String src)
    {
        mListener.onClickLink(src);
    }
    
    @JavascriptInterface
	public void jsLog(final String message)
	{
		Log.d("Epub3JSClient", "Log: " + message);
	}
    
    public void sendOnTouchUp(final float x, final float y)
    {
    	// Floats are written as Java decimals, so a touch at (120.5, 300) sends onTouchUp(120.5,
    	// 300.0);.
    	sendJSCode("onTouchUp(" + x + ", " + y + ");");
    }

    public void sendResetAudioImg(String id)
    {
    	sendJSCode("resetAudioImg();");
    }
    
    @JavascriptInterface
    public void elementTouchControl(final String tag, final String attrsJson, final String x, final String y, final String iframeName)
    {
    	mListener.elementTouchControl(tag, attrsJson, x, y, iframeName);
    }
    
    public boolean isAudioPlaying()
    {
    	return this.isPlaying;
    }
    
    public void setAudioPlaying(boolean isPlaying)
    {
    	this.isPlaying = isPlaying;
    }
    
    @JavascriptInterface
    public void onBLPlayAudio(final String src)
    {
    	// Same source while playing: nothing happens. Same source while paused: playback resumes.
    	// Any other case, including nothing playing: current audio is stopped and src starts with
    	// the text "audio".
    	if (mListener.isAudioPlaying())
		{
    		if (mListener.getPlayingAudioSrc().equals(src))
                return;
    		
			mListener.onStopAudio();
			mListener.onPlayAudio(src, "audio");
		}
		else if (mListener.isAudioPaused())
		{
			if (mListener.getPlayingAudioSrc().equals(src))
				mListener.onRePlayAudio();
			else
			{
				mListener.onStopAudio();
				mListener.onPlayAudio(src, "audio");
			}
		}
		else
		{
			mListener.onStopAudio();
			mListener.onPlayAudio(src, "audio");
		}
    }

    @JavascriptInterface
    public void onBLPauseAudio()
    {
        mListener.onPauseAudio();
    }
}
