/*
 * Creates the banner's single image view, sets it to full width with a height of 100 scaled by
 * "mdbsRateX" from preferences, crops it to fill, and adds it to the banner.
 */
package com.talrevex.advertisement.bottom.smail;

import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.project.util.image.SmartImageView;

public class Layout_AdBottomView 
{
	static void setView(final AdBottomView.AdBottomViewVariable variable)
	{
		setImageView(variable);
	}
	private static void setImageView(final AdBottomView.AdBottomViewVariable variable) 
	{	
		variable.mImageView = new SmartImageView(variable.mContext);
		RelativeLayout.LayoutParams ImageView_LayoutParams = 
		new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,(int)(100 * variable.mPrefs.getFloat("mdbsRateX",0)));
		variable.mImageView.setLayoutParams(ImageView_LayoutParams);
		variable.mImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);		
		variable.mAdBottomView.addView(variable.mImageView);
	}
}
