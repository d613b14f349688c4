/*
 * Hosts a small square image advertisement with a close button. Each constructor fills a per-view
 * holder with the context, this view and the "MdbsUserData" preferences, then runs the resolution
 * setup. It then hands the holder to Init_AdDiceView, which builds the children and requests the
 * ad. The layout, the click handlers and the reply callback all read and write this one holder.
 */
package com.talrevex.advertisement.dice;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.talrevex.object.util.Item_Advertisement;
import com.project.util.image.SmartImageView;
import com.project.util.resolution.SetResolution;

import java.util.List;

public class AdDiceView extends RelativeLayout 
{
	private Init_AdDiceView handler;
	private AdDiceViewVariable variable;
//----------------------------------------------------------------------------
	class AdDiceViewVariable 
	{
		public AdDiceView mDiceView;
		public SmartImageView mImageView;
		public Button mCloseButton;
		
		public List<Item_Advertisement> listItem;
		public int weightHit;
		
		public SharedPreferences mPrefs;
		public Context mContext;
	}
//----------------------------------------------------------------------------
	public AdDiceView(Context context) 
	{
		super(context);	
		init(context); 
	}
	public AdDiceView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		init(context); 
	}
	private void init(Context context)
	{
		variable = new AdDiceViewVariable();
		handler = new Init_AdDiceView();
//-------------------------------------------------------------------戴入resource 
		variable.mContext = context;
		variable.mDiceView = this;
		variable.mPrefs = variable.mContext.getSharedPreferences("MdbsUserData",Context.MODE_PRIVATE);
		// 解析度
		SetResolution resolution = new SetResolution();
		resolution.setDefXY(640, 1136);
		resolution.getResolution(variable.mContext);
//--------------------------------------------------------------------------------------------------
		handler.init(variable);		
	}
}
