/*
 * A RelativeLayout ad banner that, when constructed, puts its context, itself and a private
 * preferences store into one shared holder. It then hands that holder to Init_AdShadowView, which
 * builds the child views and starts the ad request. Both constructors run the same setup, so the
 * view behaves the same whether it is created in code or inflated from XML.
 */
package com.talrevex.advertisement.shadow.smail;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.talrevex.object.util.Item_Advertisement;
import com.project.util.image.SmartImageView;
import com.project.util.resolution.SetResolution;

import java.util.List;

public class AdShadowView extends RelativeLayout {

	private AdShadowViewVariable variable;
	private Init_AdShadowView handler;

	public AdShadowView(Context context) {
		super(context);
		init(context);
	}

	public AdShadowView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context mContext) {
		variable = new AdShadowViewVariable();
		handler = new Init_AdShadowView();

		variable.mContext = mContext;
		variable.mAdShadowView = this;

		SetResolution setResolution = new SetResolution();
		setResolution.setDefXY(640, 1136);
		setResolution.getResolution(variable.mContext);
		
		// Preferences must be on the holder before handler.init, because the layout step reads
		// mdbsRateX from them to size its views.
		variable.mPrefs = variable.mContext.getSharedPreferences("MdbsUserData", Context.MODE_PRIVATE);
		
		handler.init(variable);
	}
	
	/**
	 * Mutable state shared by init, layout code and the click and network callbacks. The layout
	 * step fills the views, and only a successful ad response sets listItem and weightHit.
	 */
	class AdShadowViewVariable{
		public Context mContext;
		public AdShadowView mAdShadowView;
		
		public Button mCloseButton;
		public SmartImageView mImageView;
		public WebView mWebView;
		
		public List<Item_Advertisement> listItem;
		public int weightHit;
		
		public SharedPreferences mPrefs;
	}

}
