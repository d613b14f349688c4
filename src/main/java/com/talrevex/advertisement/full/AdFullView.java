/*
 * Full-screen advertisement container; its constructors pass the view and its context to
 * Init_AdFullView, which holds all the state, builds the children and loads the ad.
 */
package com.talrevex.advertisement.full;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class AdFullView extends RelativeLayout 
{
	private Init_AdFullView handler;
//----------------------------------------------------------------------------
	public AdFullView(Context context) 
	{
		super(context);
		init(context);  
	}
	public AdFullView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		init(context);  
	}
	
	private void init(Context context) 
	{
		handler = new Init_AdFullView();
//-------------------------------------------------------------------初始化 view
		handler.init(this,context);
	}
}
