/*
 * Creates the ad's image view, sizes and crops it, and adds it to the container, storing it in the
 * shared holder for the listeners.
 */
package com.talrevex.advertisement.bottom.medium;

import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.project.util.image.SmartImageView;

public class Layout_AdBottomView {

	static void setView(AdBottomView.AdBottomViewVariable variable) {

		setImageView(variable);
	}

	private static void setImageView(AdBottomView.AdBottomViewVariable variable) {
		variable.mImageView = new SmartImageView(variable.mContext);
		// The height is 220 times the stored mdbsRateX, truncated to int: a rate of 1.5 gives 330
		// px, and a missing key gives 0.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) (220 * variable.mPrefs.getFloat(
				"mdbsRateX", 0.0f)));
		variable.mImageView.setLayoutParams(params);
		variable.mImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		variable.mAdBottomView.addView(variable.mImageView);
	}
}
