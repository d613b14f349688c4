/*
 * Builds the dice ad's two children: a square image sized from "mdbsRateX" and a close button
 * whose background comes from the "close_btm.png" asset. The image is added first, so the button,
 * added later, is drawn above it. Neither child has position rules, so both sit in the top-left
 * corner.
 */
package com.talrevex.advertisement.dice;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.project.util.image.SmartImageView;

import java.io.InputStream;

public class Layout_DiceView 
{
	static void setView(final AdDiceView.AdDiceViewVariable variable) 
	{
		setImageView(variable);
		setCloseButton(variable);
	}
	private static void setCloseButton(final AdDiceView.AdDiceViewVariable variable) 
	{
		variable.mCloseButton = new Button(variable.mContext);
		// A fixed 64 by 64 pixels; unlike the image, this size is not scaled by "mdbsRateX".
		RelativeLayout.LayoutParams Button_LayoutParams = 
		new RelativeLayout.LayoutParams(64,64);
		variable.mCloseButton.setLayoutParams(Button_LayoutParams);
		
		try 
		{
			InputStream is = variable.mContext.getAssets().open("close_btm.png");
			Bitmap bmp = BitmapFactory.decodeStream(is);
			Drawable btnDrawable = new BitmapDrawable(variable.mContext.getResources(), bmp);
			variable.mCloseButton.setBackgroundDrawable(btnDrawable); 
			is.close();
		} 
		catch (Exception e) {e.printStackTrace();}		
	
		// Hidden until the image completion callback in Init_AdDiceView shows it. If the asset
		// failed to load, the error is only printed and the button keeps its default background.
		variable.mCloseButton.setVisibility(View.GONE);		
		variable.mDiceView.addView(variable.mCloseButton);
	}
	private static void setImageView(final AdDiceView.AdDiceViewVariable variable)
	{
		variable.mImageView = new SmartImageView(variable.mContext);
		RelativeLayout.LayoutParams ImageView_LayoutParams = 
		new RelativeLayout.LayoutParams((int)(200 * variable.mPrefs.getFloat("mdbsRateX",0)),
										(int)(200 * variable.mPrefs.getFloat("mdbsRateX",0)));
		// The size is 200 times the "mdbsRateX" rate, truncated, so a rate of 1.125 gives a
		// 225-pixel square. A missing key gives 0 and a zero-size image.
		variable.mImageView.setLayoutParams(ImageView_LayoutParams);
		variable.mImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		variable.mDiceView.addView(variable.mImageView);
	}
}
