/*
 * Builds the shadow ad's three children in code and adds them to the container in this order:
 * image, WebView, close button. Later children draw on top in a RelativeLayout, and none is given
 * placement rules, so the 64 by 64 close button sits over the top-left corner of both ad views.
 * The image and the WebView share one height derived from the stored mdbsRateX preference.
 */
package com.talrevex.advertisement.shadow.smail;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.project.util.image.SmartImageView;

import java.io.InputStream;

public class Layout_AdShadowView {
	
	static void setView(AdShadowView.AdShadowViewVariable variable){
		setImageView(variable);
		setImageWebView(variable);
		setCloseButton(variable);
	}
	
	@SuppressLint("ResourceAsColor")
	private static void setImageWebView(AdShadowView.AdShadowViewVariable variable) {
		variable.mWebView = new WebView(variable.mContext);
		// Height is mdbsRateX times 100, truncated to an int. For example, a stored 1.5 gives 150
		// px, and a missing key gives 0, which leaves the view with no height.
		float mdbsRateX = variable.mPrefs.getFloat("mdbsRateX", 0);
		int height = (int)(mdbsRateX*100);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height);
		variable.mWebView.setLayoutParams(params);
		variable.mWebView.setBackgroundColor(android.graphics.Color.TRANSPARENT);
		variable.mAdShadowView.addView(variable.mWebView);
	}

	private static void setCloseButton(AdShadowView.AdShadowViewVariable variable) {
		variable.mCloseButton = new Button(variable.mContext);
		// A fixed 64 by 64 pixels, not scaled by mdbsRateX.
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
		// Starts gone; Init_AdShadowView shows it once the ad image has finished loading.
		variable.mCloseButton.setVisibility(View.GONE);
		variable.mAdShadowView.addView(variable.mCloseButton);
	}

	private static void setImageView(final AdShadowView.AdShadowViewVariable variable) {
		variable.mImageView = new SmartImageView(variable.mContext);

		// Uses the same formula as the WebView, so both ad views get the same height and overlap
		// exactly at the top.
		float mdbsRateX = variable.mPrefs.getFloat("mdbsRateX", 0);
		int height = (int)(mdbsRateX*100);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, height);
		
		variable.mImageView.setLayoutParams(params);
		variable.mImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		variable.mAdShadowView.addView(variable.mImageView);
	}

}
