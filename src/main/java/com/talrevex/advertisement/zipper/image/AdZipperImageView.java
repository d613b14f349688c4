/*
 * A RelativeLayout ad view that hands all of its setup to Init_AdZipperImageView, which receives
 * this view and its context from either constructor.
 */
package com.talrevex.advertisement.zipper.image;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class AdZipperImageView extends RelativeLayout {

	private Init_AdZipperImageView handler;

	public AdZipperImageView(Context context) {
		super(context);
		init(context);
	}

	public AdZipperImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context mContext) {
		handler = new Init_AdZipperImageView();
		handler.init(AdZipperImageView.this, mContext);
	}

}
