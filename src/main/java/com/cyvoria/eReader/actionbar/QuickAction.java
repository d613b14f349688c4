/*
 * A wrap-content popup whose root is inflated from a layout and filled by the caller through
 * addView. show measures that content and places it horizontally centred just above the anchor on
 * screen.
 */
package com.cyvoria.eReader.actionbar;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

/**
 * 貼在錨點 (例如拖動中的進度列) 上方的小浮動視窗，內容由呼叫端 addView 放入。
 */
public class QuickAction extends PopupWindow {
    private final ViewGroup mRoot;

    public QuickAction(Context context, int orientation, int layoutId, boolean focusable) {
        super(context);
        View root = LayoutInflater.from(context).inflate(layoutId, null);
        // A layout whose root is not a ViewGroup cannot take children, so an empty LinearLayout is
        // used in its place.
        mRoot = root instanceof ViewGroup ? (ViewGroup) root : new LinearLayout(context);
        // Only a LinearLayout root takes the orientation, where 0 means a row.
        if (mRoot instanceof LinearLayout) {
            ((LinearLayout) mRoot).setOrientation(orientation == 0 ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        }
        setContentView(mRoot);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(focusable);
        setBackgroundDrawable(new ColorDrawable(0));
    }

    public void addView(View view, ViewGroup.LayoutParams params) {
        mRoot.addView(view, params);
    }

    /**
     * 顯示在錨點正上方、水平置中。
     */
    public void show(View anchor) {
        mRoot.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int[] loc = new int[2];
        anchor.getLocationOnScreen(loc);
        // An anchor at x 100 and width 400 with content 200 wide gives x 200; the top is clamped
        // to 0 when the content would start above the screen.
        int x = loc[0] + (anchor.getWidth() - mRoot.getMeasuredWidth()) / 2;
        int y = loc[1] - mRoot.getMeasuredHeight();
        showAtLocation(anchor, Gravity.NO_GRAVITY, x, Math.max(0, y));
    }
}
