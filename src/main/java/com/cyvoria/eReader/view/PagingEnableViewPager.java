/*
 * ViewPager whose finger swiping can be switched off. When disabled it neither intercepts nor
 * handles touches, and paging from code is unaffected.
 */
package com.cyvoria.eReader.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * 可關閉手指滑動換頁的 ViewPager。
 */
public class PagingEnableViewPager extends ViewPager {
    private boolean mPagingEnabled = true;

    public PagingEnableViewPager(Context context) {
        super(context);
    }

    public PagingEnableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPagingEnabled(boolean enabled) {
        mPagingEnabled = enabled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // When disabled, the ViewPager never sees the event, so no drag can start.
        return mPagingEnabled && super.onTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return mPagingEnabled && super.onInterceptTouchEvent(ev);
    }
}
