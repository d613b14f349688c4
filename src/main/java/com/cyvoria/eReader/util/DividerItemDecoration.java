package com.cyvoria.eReader.util;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * The androidx divider (orientation 0 horizontal, 1 vertical) drawn with the given drawable.
 */
public class DividerItemDecoration extends androidx.recyclerview.widget.DividerItemDecoration {

	public DividerItemDecoration(Context context, int orientation, Drawable divider) {
		super(context, orientation);
		setDrawable(divider);
	}
}
