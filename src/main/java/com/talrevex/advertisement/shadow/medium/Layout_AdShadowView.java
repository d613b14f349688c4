/*
 * Creates the three children of the shadow advertisement and stores them in the shared state. They
 * are added in the order image, web view, close button, so the web view and the button draw over
 * the image. None of them has position rules, so all sit at the top left of the host.
 */
package com.talrevex.advertisement.shadow.medium;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.talrevex.advertisement.shadow.medium.AdShadowView.AdShadowViewVariable;
import com.project.util.image.SmartImageView;

import java.io.InputStream;

public class Layout_AdShadowView {

	static void setView(AdShadowViewVariable variable){
		setImageView(variable);
		setImageWebView(variable);
		setCloseButton(variable);
	}
	@SuppressLint("ResourceAsColor")
	private static void setImageWebView(AdShadowViewVariable variable) {
		variable.mWebView = new WebView(variable.mContext);
		// The view is full width and 300 units tall scaled by mdbsRateX; a factor of 1.5 gives 450
		// pixels, and an unset factor gives a height of 0.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,(int)(300 * variable.mPrefs.getFloat("mdbsRateX",0)));
		variable.mWebView.setLayoutParams(params);
		// A transparent color value, so the banner beneath shows through.
		variable.mWebView.setBackgroundColor(android.graphics.Color.TRANSPARENT);
		variable.mAdShadowView.addView(variable.mWebView);
	}
	private static void setCloseButton(AdShadowViewVariable variable) {
		variable.mCloseButton = new Button(variable.mContext);
		// The button is a fixed 64 by 64 pixel square, not scaled by the stored factor.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(64,64);
		variable.mCloseButton.setLayoutParams(params);
		try{
			// The icon is read from the app assets; if opening or decoding fails, the error is
			// printed and the button keeps its default background.
			InputStream is = variable.mContext.getAssets().open("close_btm.png");
			Bitmap img = BitmapFactory.decodeStream(is);
			variable.mCloseButton.setBackgroundDrawable(new BitmapDrawable(variable.mContext.getResources(), img));
			is.close();
		}catch(Exception e){
			e.printStackTrace();
		}
		// The button stays hidden until the image view reports that its image has loaded.
		variable.mCloseButton.setVisibility(View.GONE);
		variable.mAdShadowView.addView(variable.mCloseButton);
	}
	private static void setImageView(AdShadowViewVariable variable) {
		variable.mImageView = new SmartImageView(variable.mContext);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,(int)(300 * variable.mPrefs.getFloat("mdbsRateX",0)));
		variable.mImageView.setLayoutParams(params);
		// CENTER_CROP fills the scaled box while keeping the image's aspect ratio, cropping
		// whatever overflows.
		variable.mImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		variable.mAdShadowView.addView(variable.mImageView);
	}
}
