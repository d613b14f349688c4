/*
 * Creates the banner's single image view, stores it in the shared state and adds it to the host
 * view.
 */
package com.talrevex.advertisement.open;

import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.talrevex.advertisement.open.AdOpenView.AdOpenViewVariable;
import com.project.util.image.SmartImageView;

public class Layout_AdOpenView {

	static void setView(AdOpenViewVariable variable) {
		setImageView(variable);
	}

	private static void setImageView(AdOpenViewVariable variable) {
		variable.mImageView = new SmartImageView(variable.mContext);
		// Wrap-content is only the starting size; startAction replaces these params with scaled
		// fixed dimensions, and FIT_XY stretches the image to fill them.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		variable.mImageView.setLayoutParams(params);
		variable.mImageView.setScaleType(ImageView.ScaleType.FIT_XY);
		variable.mAdOpenView.addView(variable.mImageView);
	}
}
