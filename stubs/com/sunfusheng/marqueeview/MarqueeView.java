// Stand-in for com.sunfusheng.marqueeview.MarqueeView: shows a line of text that scrolls when it does not fit.
package com.sunfusheng.marqueeview;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.ViewFlipper;

/**
 * The library splits long text into flipping lines; this stub scrolls one line.
 */
public class MarqueeView extends ViewFlipper {

	public MarqueeView(Context context) {
		this(context, null);
	}

	public MarqueeView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void startWithText(String text) {
		removeAllViews();
		TextView line = new TextView(getContext());
		line.setSingleLine(true);
		line.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		line.setMarqueeRepeatLimit(-1);
		line.setGravity(Gravity.CENTER_VERTICAL);
		line.setText(text);
		line.setSelected(true);
		addView(line);
	}
}
