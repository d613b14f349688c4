/*
 * Creates the zipper ad's children and adds them to the container in this order: small image, big
 * image, close button. Later ones draw over earlier ones at the top-left. Heights come from the
 * stored mdbsRateX value: 100 times it for the small image and 440 times it for the big one. As a
 * result, the big image covers the small one until it is collapsed.
 */
package com.talrevex.advertisement.zipper.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.project.util.image.SmartImageView;

import java.io.InputStream;

public class Layout_AdZipperImageView {
	
	static void setView(Init_AdZipperImageView.AdZipperImageViewVarialbe variable){
		setImageViewSmail(variable);
		setImageViewBig(variable);
		setCloseButton(variable);
	}
	
	private static void setCloseButton(Init_AdZipperImageView.AdZipperImageViewVarialbe variable) {
		variable.mCloseButton = new Button(variable.mContext);
		// A fixed 64 by 64 pixels. Unlike the shadow variant, the button is not hidden here and
		// shows from the start.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(64, 64);
		variable.mCloseButton.setLayoutParams(params);
		// If opening or reading close_btm.png throws, the stack trace is printed and the button
		// keeps its default background.
		try {
			InputStream ims = variable.mContext.getAssets().open("close_btm.png");
			Bitmap bmp = BitmapFactory.decodeStream(ims);
			BitmapDrawable d = new BitmapDrawable(variable.mContext.getResources(),bmp);
			variable.mCloseButton.setBackgroundDrawable(d);
			ims.close();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		variable.mAdZipperImageView.addView(variable.mCloseButton);
	}

	private static void setImageViewSmail(Init_AdZipperImageView.AdZipperImageViewVarialbe variable) {
		variable.mImageViewSmail = new SmartImageView(variable.mContext);
		float mdbsRateX = variable.mPrefs.getFloat("mdbsRateX", 0);
		// A missing mdbsRateX gives height 0, and the collapse animation then shrinks the big
		// image toward that same zero height.
		int height = (int)(mdbsRateX*100);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height);
		variable.mImageViewSmail.setLayoutParams(params);
		variable.mImageViewSmail.setScaleType(ImageView.ScaleType.CENTER_CROP);
		variable.mAdZipperImageView.addView(variable.mImageViewSmail);
	}

	private static void setImageViewBig(Init_AdZipperImageView.AdZipperImageViewVarialbe variable) {
		variable.mImageViewBig = new SmartImageView(variable.mContext);
		float mdbsRateX = variable.mPrefs.getFloat("mdbsRateX", 0);
		// With mdbsRateX 1.5 this gives 660 px, against 150 px for the small image. The collapse
		// shrinks from the measured height down to that small value.
		int height = (int)(mdbsRateX*440);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, height);
		variable.mImageViewBig.setLayoutParams(params);
		variable.mImageViewBig.setScaleType(ImageView.ScaleType.CENTER_CROP);
		variable.mAdZipperImageView.addView(variable.mImageViewBig);
	}

}
