// Stand-in for com.github.jimcoven.view.JCropImageView: an ImageView that fills its bounds by cropping the image.
package com.github.jimcoven.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class JCropImageView extends ImageView {

	public JCropImageView(Context context) {
		this(context, null);
	}

	public JCropImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public JCropImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		setScaleType(ScaleType.CENTER_CROP);
	}
}
