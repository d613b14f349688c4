/*
 * Creates the media ad's two children and adds them to the AdMediaView, the image first and then
 * the button. RelativeLayout draws later children on top, so the button sits over the image.
 */
package com.talrevex.advertisement.media;

import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.talrevex.advertisement.media.Init_AdMediaView.AdMediaViewVariable;
import com.project.util.image.SmartImageView;

public class Layout_AdMediaView {

	static void setView(AdMediaViewVariable variable) {
		
		setImageView(variable);//設定背景影像
		setPlayerButton(variable);//設定按鈕

	}

	private static void setPlayerButton(AdMediaViewVariable variable) {

		variable.mPlayPause = new Button(variable.mContext);

		// Fixed at 50 by 50 raw pixels, not scaled; with no alignment rule it sits at the layout's
		// top-left corner.
		RelativeLayout.LayoutParams layoutPatams = new RelativeLayout.LayoutParams(
				50, 50);//取得layout設定
		variable.mPlayPause.setLayoutParams(layoutPatams);//播放按鈕元件設定

		variable.mAdMediaView.addView(variable.mPlayPause);
	}

	private static void setImageView(AdMediaViewVariable variable) {

		variable.mImageView = new SmartImageView(variable.mContext);

		RelativeLayout.LayoutParams layoutPatams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);//取得layout設定

		variable.mImageView.setLayoutParams(layoutPatams);//圖片元件設定

		// FIT_XY stretches the picture to the size startAction sets later, ignoring its aspect
		// ratio.
		variable.mImageView.setScaleType(ImageView.ScaleType.FIT_XY);

		variable.mAdMediaView.addView(variable.mImageView);
	}
}
