/*
 * Hosts an advertisement, shown either as an image or as a web page, with a close button, and
 * requests its data as soon as it is constructed. The constructor fills a shared state object and
 * hands it to Init_AdShadowView, which builds the children and sends the request, so no further
 * call is needed.
 */
package com.talrevex.advertisement.shadow.medium;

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

	private void init(Context context){
		
		variable = new AdShadowViewVariable();
		handler = new Init_AdShadowView();
		variable.mContext = context;
		variable.mAdShadowView = this;
		SetResolution res = new SetResolution();
		res.setDefXY(640, 1136); 
		res.getResolution(variable.mContext);
		// Preferences must be set before handler.init, because the layout helper reads the
		// mdbsRateX factor from them to size the image and the web view.
		variable.mPrefs = variable.mContext.getSharedPreferences("MdbsUserData", Context.MODE_PRIVATE);

		handler.init(variable);
	}


	/**
	 * Per-view state shared with the handler, the layout helper and the listeners.
	 */
	class AdShadowViewVariable{

		public SmartImageView mImageView;
		public Context mContext;
		public Button mCloseButton;
		public AdShadowView mAdShadowView;
		public WebView mWebView;
		public List<Item_Advertisement> listItem;
		public int weightHit;
		public SharedPreferences mPrefs;
	}


}
