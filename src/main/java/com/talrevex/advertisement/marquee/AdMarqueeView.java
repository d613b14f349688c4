/*
 * Shows a one-line text ad that scrolls sideways inside this horizontal scroll view. Each
 * constructor fills an AdMarqueeViewVariable with the context, this view and the settings store.
 * It then hands that object to Init_AdMarqueeView, which builds the child views, wires the
 * listeners and requests the ad. setTestColor later sends a text color through the same shared
 * object.
 */
package com.talrevex.advertisement.marquee;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talrevex.object.util.Item_Advertisement;
import com.project.util.resolution.SetResolution;

import java.util.List;

public class AdMarqueeView extends HorizontalScrollView {

	private Init_AdMarqueeView handler;

	private AdMarqueeViewVariable variable;

	public AdMarqueeView(Context context) {
		super(context);
		init(context);
	}

	public AdMarqueeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context mContext) {
		
		variable = new AdMarqueeViewVariable();
		
		handler = new Init_AdMarqueeView();
		
		variable.mContext    = mContext;
		variable.marqueeView = this;
		
		SetResolution mResolution = new SetResolution();
		mResolution.setDefXY(640, 1136);
		mResolution.getResolution(variable.mContext);
		
		// Mode 0 is Context.MODE_PRIVATE; the loader later reads mdbsPixel_x from this same store
		// as the scroll width.
		variable.mPrefs = variable.mContext.getSharedPreferences(
				"MdbsUserData", 0);//設定檔
		
		handler.init(variable);
		
	}
	
	/**
	 * The color is stored before handler.setColor reads it back from variable, so a color set
	 * before the ad arrives is still used when the title is shown.
	 */
	public void setTestColor(int color) {
		if ( variable != null ) {
			variable.color = color;
		}
		if ( handler != null ){
			handler.setColor(variable);
		}
	}
	
	/**
	 * Shared state filled by the view and by both helper classes; weightHit is an index into
	 * listItem, and color starts at 0, equal to Color.TRANSPARENT.
	 */
	public class AdMarqueeViewVariable{
		public Context mContext;
		public AdMarqueeView marqueeView;
		public LinearLayout layout;
		public TextView marquee;
		public List<Item_Advertisement> listItem;
		public int weightHit;
		public List<TextView> marqueeViewArray;
		public SharedPreferences mPrefs;
		public int color = 0;
	}

}
