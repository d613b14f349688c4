/*
 * Builds the rotator's two overlapping views, an image view and a web view, each full width and
 * 100 times mdbsRateX high, and adds them to the container in that order. For example, a rate of
 * 1.5 gives 150 px, and a missing key gives 0.
 */
package com.talrevex.advertisement.bottom.rotator.smail;

import android.annotation.SuppressLint;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.project.util.image.SmartImageView;

public class Layout_AdRotatorBottomView {

	static void setView(Init_AdRotatorBottomView.AdBottomViewVariable variable) {
		setImageView(variable);
		setImageWebView(variable);
	}

	/**
	 * The web view is added after the image view, so when both are visible it is drawn above it;
	 * setAdDate hides one of the two for each item.
	 */
	@SuppressLint("ResourceAsColor")
	private static void setImageWebView(Init_AdRotatorBottomView.AdBottomViewVariable variable) {
		variable.mWebView = new WebView(variable.mContext);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				(int) (100 * variable.mPrefs.getFloat("mdbsRateX", 0.0f)));
		variable.mWebView.setLayoutParams(params);

		// This passes a color value, not a color resource ID, so the background is fully
		// transparent.
		variable.mWebView.setBackgroundColor(android.graphics.Color.TRANSPARENT);
		variable.mAdBottomView.addView(variable.mWebView);

	}

	private static void setImageView(Init_AdRotatorBottomView.AdBottomViewVariable variable) {
		variable.mImageView = new SmartImageView(variable.mContext);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) (100 * variable.mPrefs.getFloat(
				"mdbsRateX", 0.0f)));
		variable.mImageView.setLayoutParams(params);
		// Center-crop fills the scaled height without distortion, trimming image edges where the
		// aspect ratios differ.
		variable.mImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		variable.mAdBottomView.addView(variable.mImageView);
	}
}
