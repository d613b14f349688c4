/*
 * An ImageView that sizes itself from the width it is offered: with a drawable it takes that
 * width, or the stored minimum when none is offered, and derives the height from the drawable's
 * aspect ratio. Without a drawable it measures to the stored minimum width and height, and a
 * positive offered width replaces the stored minimum for later passes. The setters only store
 * values, which take effect at the next measure.
 */
package com.cyvoria.eReader.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class ResizeImageView extends ImageView {

	/**
	 * -1 means unset. If it is never set, a size of 0 is measured instead.
	 */
	private int minWidth = -1;
	private int minHeight = -1;

	public ResizeImageView(Context context) {
		super(context);
		init(context);
	}

	public ResizeImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
	}

	
	public ResizeImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	public void setMinWidth(int width) {
		minWidth = width;
	}
	
	public void setMinHeight(int height) {
		minHeight = height;
	}


	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Drawable drawable = getDrawable();
		if (drawable != null) {
			// getSize ignores the mode, so the offered width is used as is even under AT_MOST; a
			// size of 0 falls back to minWidth.
			int w = View.MeasureSpec.getSize(widthMeasureSpec);
			if (w < 1) {
				w = minWidth;
			}
			
			// keep the drawable's aspect ratio for the given width
			int h = (int) Math.ceil((float) w * drawable.getIntrinsicHeight() / drawable.getIntrinsicWidth());
			// For example width 300 and a 200x100 drawable give ceil(300*100/200) = 150; an unset
			// minWidth of -1 makes h negative, so minHeight is used, and the max calls below clamp
			// any remaining -1 to 0.
			if (h < 1) {
				h = minHeight;
			}
			
			setMeasuredDimension(Math.max(w, 0), Math.max(h, 0));
		} else {
			// A spec of 0 is UNSPECIFIED with size 0; both raw specs are then replaced by the
			// plain minimums, which getSize reads back unchanged for small non-negative values.
			if (widthMeasureSpec == 0 || heightMeasureSpec == 0)  {
				widthMeasureSpec = Math.round(Math.max(minWidth, 0));
				heightMeasureSpec = Math.round(Math.max(minHeight, 0));
			}

			int width = View.MeasureSpec.getSize(widthMeasureSpec);
			// A positive offered width is stored in minWidth, so it persists into later measures,
			// including ones made after a drawable is set.
			if (width > 0)
				minWidth = width;
			
			// The offered height is not used here; the measured height comes only from minHeight.
			setMeasuredDimension(Math.max(minWidth, 0), Math.max(minHeight, 0));
		}
	}
}
