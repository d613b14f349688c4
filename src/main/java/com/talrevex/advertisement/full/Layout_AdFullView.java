/*
 * Builds the full-screen ad's three children in a fixed order: a centred image, a transparent web
 * view and a close button. RelativeLayout draws later children above earlier ones, so the web view
 * covers the image and the close button sits above both. The close button has no position rules,
 * so it sits in the top-left corner. All three are stored in the shared holder for Init_AdFullView
 * to configure and show.
 */
package com.talrevex.advertisement.full;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.project.util.image.SmartImageView;

import java.io.InputStream;

public class Layout_AdFullView 
{
	static void setView(final Init_AdFullView.AdFullViewVariable variable)
	{
		// The order sets the stacking: swapping these calls would put the image over the web page
		// or cover the close button.
		setImageView(variable);
		setImageWebView(variable);
		setCloseButton(variable);
	}
//--------------------------------------------------------------------
	@SuppressLint("ResourceAsColor")
	private static void setImageWebView(final Init_AdFullView.AdFullViewVariable variable)
	{
		variable.mWebView = new WebView(variable.mContext);
		RelativeLayout.LayoutParams Webview_LayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		
		variable.mWebView.setLayoutParams(Webview_LayoutParams);
		// A transparent color value lets the image beneath show through.
		variable.mWebView.setBackgroundColor(android.graphics.Color.TRANSPARENT);
		variable.mAdFullView.addView(variable.mWebView);
	}
//--------------------------------------------------------------------
	private static void setImageView(final Init_AdFullView.AdFullViewVariable variable)
	{
		variable.mImageView = new SmartImageView(variable.mContext);
		RelativeLayout.LayoutParams ImageView_LayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		
		ImageView_LayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		variable.mImageView.setLayoutParams(ImageView_LayoutParams);
		// CENTER draws the image at its own size without scaling, centred in the full-screen view.
		variable.mImageView.setScaleType(ImageView.ScaleType.CENTER);
		variable.mAdFullView.addView(variable.mImageView);
	}
//--------------------------------------------------------------------
	private static void setCloseButton(final Init_AdFullView.AdFullViewVariable variable)
	{
		variable.mCloseButton = new Button(variable.mContext);
		// A fixed 64 by 64 raw pixels, not scaled to the screen.
		RelativeLayout.LayoutParams Button_LayoutParams = new RelativeLayout.LayoutParams(64,64);
		variable.mCloseButton.setLayoutParams(Button_LayoutParams);
		
		try
		{    
			InputStream is = variable.mContext.getAssets().open("close_btm.png");
			Bitmap bmp = BitmapFactory.decodeStream(is);
			Drawable btnDrawable = new BitmapDrawable(variable.mContext.getResources(), bmp);
			// If the asset cannot be read, the exception is swallowed and the button keeps its
			// default background.
			variable.mCloseButton.setBackgroundDrawable(btnDrawable); 
			is.close();
		}catch(Exception e)
		{
			
		}
		
		// Starts hidden; the image completion callback in ShowImage makes it visible.
		variable.mCloseButton.setVisibility(View.GONE);
		variable.mAdFullView.addView(variable.mCloseButton);
	}
}
