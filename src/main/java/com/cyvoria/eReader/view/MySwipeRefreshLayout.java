/*
 * SwipeRefreshLayout that stops intercepting a gesture once it proves mainly horizontal, so a
 * child that scrolls sideways keeps the touch. Vertical and undecided moves still reach the
 * pull-to-refresh handling.
 */
package com.cyvoria.eReader.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * 下拉更新；橫向滑動 (輪播、橫向清單) 時不攔截觸控。
 */
public class MySwipeRefreshLayout extends SwipeRefreshLayout {
    private final int mTouchSlop;
    private float mStartX;
    private float mStartY;
    private boolean mIsHorizontalDrag;

    public MySwipeRefreshLayout(Context context) {
        this(context, null);
    }

    public MySwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mStartX = ev.getX();
                mStartY = ev.getY();
                // Each gesture starts undecided; the flag stays set until the next DOWN.
                mIsHorizontalDrag = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Once a gesture is judged horizontal, its remaining moves are left to the
                // children.
                if (mIsHorizontalDrag) return false;
                float dx = Math.abs(ev.getX() - mStartX);
                // A move counts as horizontal when sideways travel passes the touch slop and
                // exceeds vertical travel. With slop 16, dx 20 and dy 5 count as horizontal; dx 20
                // and dy 25 do not.
                if (dx > mTouchSlop && dx > Math.abs(ev.getY() - mStartY)) {
                    mIsHorizontalDrag = true;
                    return false;
                }
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }
}
