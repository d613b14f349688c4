// Stand-in for com.github.ybq.android.spinkit.SpinKitView: an indeterminate loading indicator.
package com.github.ybq.android.spinkit;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class SpinKitView extends ProgressBar {

	public SpinKitView(Context context) {
		this(context, null);
	}

	public SpinKitView(Context context, AttributeSet attrs) {
		// Style attributes are ignored, so the platform's default spinner shows, unlike SpinKit's
		// chosen animation.
		super(context, attrs);
		setIndeterminate(true);
	}
}
