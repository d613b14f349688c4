/*
 * Creates the four children of the ad view and adds them in a fixed order: image, video, close
 * button, progress bar, so each one draws above those before it. The image, video and progress
 * sizes are multiples of the mdbsRateX preference, which reads as 0 when absent and then gives
 * those views zero size.
 */
package com.talrevex.advertisement.zipper.video;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.project.util.image.SmartImageView;

import java.io.InputStream;

public class Layout_AdZipperVideoView {
	
	static void setView(AdZipperVideoView.AdZipperVideoViewVariable variable) {
		
		setImageView(variable);
		setVideoView(variable);
		setCloseButton(variable);
		setProgress(variable);
		
	}

	
	private static void setProgress(AdZipperVideoView.AdZipperVideoViewVariable variable) {
		variable.progressBar = new ProgressBar(variable.mContext);
		// A square spinner centred in the parent; for example, mdbsRateX 1.5 gives 138 by 138.
		RelativeLayout.LayoutParams rparams = new RelativeLayout.LayoutParams((int)(variable.mPrefs.getFloat("mdbsRateX", 0) * 92), (int)(variable.mPrefs.getFloat("mdbsRateX", 0) * 92));
		rparams.addRule(RelativeLayout.CENTER_IN_PARENT);
		variable.progressBar.setLayoutParams(rparams);
		variable.mAdZipperVideoView.addView(variable.progressBar);
	}
	
	
	@SuppressWarnings("deprecation")
	private static void setImageView(AdZipperVideoView.AdZipperVideoViewVariable variable) {
		variable.mImageView = new SmartImageView(variable.mContext);
		// A full-width strip mdbsRateX * 100 high; closeVideoView shrinks the video to this same
		// height.
		RelativeLayout.LayoutParams rparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int)(variable.mPrefs.getFloat("mdbsRateX", 0) * 100));
		variable.mImageView.setLayoutParams(rparams);
		variable.mImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		variable.mAdZipperVideoView.addView(variable.mImageView);
	}
	
	@SuppressWarnings("deprecation")
	private static void setCloseButton(AdZipperVideoView.AdZipperVideoViewVariable variable) {
		variable.mCloseButton = new Button(variable.mContext);
		// The size is a fixed 64 by 64 and is not scaled by mdbsRateX. The icon comes from the
		// close_btm.png asset; if it cannot be read, the error is only printed and the button
		// keeps its default background.
		RelativeLayout.LayoutParams rparams = new RelativeLayout.LayoutParams(64, 64);
		variable.mCloseButton.setLayoutParams(rparams);
		try {
			InputStream is = variable.mContext.getAssets().open("close_btm.png"); 
			Bitmap bm = BitmapFactory.decodeStream(is); 
			variable.mCloseButton.setBackgroundDrawable(new BitmapDrawable(variable.mContext.getResources(), bm));
			is.close(); 
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Stays hidden until the video is prepared.
		variable.mCloseButton.setVisibility(View.GONE);
		variable.mAdZipperVideoView.addView(variable.mCloseButton);
	}
	
	private static void setVideoView(AdZipperVideoView.AdZipperVideoViewVariable variable) {
		variable.mVideoView = new VideoView(variable.mContext);
		// Example: mdbsRateX 1.5 gives a video 525 high. It has no layout rules, so it sits at the
		// top-left over the image view.
		RelativeLayout.LayoutParams rparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int)(variable.mPrefs.getFloat("mdbsRateX", 0) * 350));
		variable.mVideoView.setLayoutParams(rparams);
		variable.mAdZipperVideoView.addView(variable.mVideoView);
	}
	

}
