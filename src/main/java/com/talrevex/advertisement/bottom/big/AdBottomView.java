/*
 * Bottom ad view that shows one full-width image ad. The constructor fills a holder object with
 * the context, this view and the "MdbsUserData" preferences, and runs resolution setup against a
 * 640 by 1136 default. It then hands the holder to Init_AdBottomView, which adds the image view,
 * the ad list and the chosen index.
 */
package com.talrevex.advertisement.bottom.big;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.talrevex.object.util.Item_Advertisement;
import com.project.util.image.SmartImageView;
import com.project.util.resolution.SetResolution;

import java.util.List;

public class AdBottomView extends RelativeLayout {

	private AdBottomViewVariable variable;
	private Init_AdBottomView handler;

	/**
	 * Mutable state shared by the view, its initializer and the layout helper; listItem stays null
	 * until onSuccess assigns it, and weightHit starts at 0.
	 */
	class AdBottomViewVariable {
		public List<Item_Advertisement> listItem;
		public int weightHit;
		public Context mContext;
		public AdBottomView mAdBottomView;
		public SmartImageView mImageView;
		public SharedPreferences mPrefs;
	}

	public AdBottomView(Context context) {
		super(context);
		init(context);
	}

	public AdBottomView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context mContext) {

		variable = new AdBottomViewVariable();
		handler = new Init_AdBottomView();

		variable.mContext = mContext;
		variable.mAdBottomView = this;
		variable.mPrefs = variable.mContext.getSharedPreferences("MdbsUserData", Context.MODE_PRIVATE);
		
		
		SetResolution res = new SetResolution();
		res.setDefXY(640, 1136);
		res.getResolution(variable.mContext);

		handler.init(variable);
	}
}
