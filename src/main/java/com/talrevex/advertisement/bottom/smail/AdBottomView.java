/*
 * Hosts a bottom banner advertisement. Each constructor fills a per-view holder with the context,
 * this view and the "MdbsUserData" preferences, then runs the resolution setup. It then hands the
 * holder to Init_AdBottomView, which builds the image child and starts the ad request. The layout,
 * the click handler and the reply callback share no state except this holder.
 */
package com.talrevex.advertisement.bottom.smail;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.talrevex.object.util.Item_Advertisement;
import com.project.util.image.SmartImageView;
import com.project.util.resolution.SetResolution;

import java.util.List;

public class AdBottomView extends RelativeLayout 
{
	private Init_AdBottomView handler;
	private AdBottomViewVariable variable;
//----------------------------------------------------------------------------
	class AdBottomViewVariable 
	{
		public AdBottomView mAdBottomView;
		public SmartImageView mImageView;
		public List<Item_Advertisement> listItem;
		public int weightHit;
		
		public Context mContext;
		public SharedPreferences mPrefs;
	}
//----------------------------------------------------------------------------	
	public AdBottomView(Context context) 
	{
		super(context);
		init(context); 
	}
	public AdBottomView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		init(context);
	}
	private void init(Context context) 
	{
		variable = new AdBottomViewVariable();
		handler = new Init_AdBottomView();
//-------------------------------------------------------------------戴入resource 
		variable.mContext=context;
		variable.mAdBottomView=this;
		SetResolution resolution = new SetResolution();
		resolution.setDefXY(640, 1136);
		resolution.getResolution(variable.mContext);
		variable.mPrefs = variable.mContext.getSharedPreferences("MdbsUserData",
				Context.MODE_PRIVATE);
		// This call comes last because the layout and listeners it builds read mContext,
		// mAdBottomView and mPrefs from the holder, so those fields must already be set.
		handler.init(variable);
	}
}
