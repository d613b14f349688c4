/*
 * A ListView that measures itself tall enough to hold all of its rows, so it can sit inside
 * another scrolling container instead of scrolling itself.
 */
package com.cyvoria.eReader.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class ListViewInScroll extends ListView {

    public ListViewInScroll(Context context) {
        super(context);
    }

    public ListViewInScroll(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ListViewInScroll(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measure with the largest possible height so every item is laid out
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        // Shifting right by two keeps the size inside the bits a MeasureSpec can carry, because
        // the top two bits hold the mode.
        super.onMeasure(widthMeasureSpec, expandSpec);
    }
}
