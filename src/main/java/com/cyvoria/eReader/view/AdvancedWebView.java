/*
 * WebView with JavaScript and DOM storage switched on. It reports to a single listener when the
 * page reaches the bottom or scrolls forward or backward. It steps back through its history on the
 * back key. It tears itself down when its owner calls onDestroy.
 */
package com.cyvoria.eReader.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.ViewGroup;
import android.webkit.WebView;

/**
 * WebView 加上捲動方向通知、返回鍵處理與生命週期轉送。
 */
public class AdvancedWebView extends WebView {

    public interface OnScrollPositionListener {
        void onScrollForward();

        void onScrollBackward();

        void onScrollToBottom();
    }

    private OnScrollPositionListener mScrollListener;

    @SuppressLint("SetJavaScriptEnabled")
    public AdvancedWebView(Context context) {
        super(context);
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
    }

    public void setOnScrollPositionListener(OnScrollPositionListener l) {
        mScrollListener = l;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (mScrollListener == null) return;
        // Content height is in CSS pixels, so it is scaled to view pixels, and the -1 allows for
        // rounding. For example, content 1000 at scale 2.0 gives 2000; with a view height of 800,
        // any t of 1199 or more counts as the bottom. The bottom check wins over the direction
        // checks.
        if (t + getHeight() >= (int) (getContentHeight() * getScale()) - 1) {
            mScrollListener.onScrollToBottom();
        } else if (t > oldt) {
            mScrollListener.onScrollForward();
        } else if (t < oldt) {
            mScrollListener.onScrollBackward();
        }
    }

    /**
     * 有上一頁時回上一頁並回傳 false；沒有時回傳 true，由呼叫端關閉畫面。
     */
    public boolean onBackPressed() {
        if (canGoBack()) {
            goBack();
            return false;
        }
        return true;
    }

    public void onDestroy() {
        // Removed from its parent first, then loading is stopped, then destroy is called; the view
        // must not be used after this.
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
        stopLoading();
        destroy();
    }
}
