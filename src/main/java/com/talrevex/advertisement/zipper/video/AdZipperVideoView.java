/*
 * A RelativeLayout that shows one video advertisement fetched from the ad server. Both
 * constructors run init, which fills a shared AdZipperVideoViewVariable holder and passes it to
 * Init_AdZipperVideoView. That class builds the children, registers the listeners and sends the
 * request, and every later step reads and writes the same holder.
 */
package com.talrevex.advertisement.zipper.video;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.talrevex.object.util.Item_Advertisement;
import com.project.util.image.SmartImageView;
import com.project.util.resolution.SetResolution;

import java.util.List;

public class AdZipperVideoView extends RelativeLayout {

	private AdZipperVideoViewVariable variable;
	private Init_AdZipperVideoView handler;

	public AdZipperVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public AdZipperVideoView(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {
		handler = new Init_AdZipperVideoView();
		variable = new AdZipperVideoViewVariable();
		
		variable.mContext = context;
		variable.mAdZipperVideoView = this;
		// SetResolution runs with a 640x1136 base before the preferences are opened and before
		// handler.init builds the children.
		SetResolution dr = new SetResolution();
		dr.setDefXY(640, 1136);
		dr.getResolution(variable.mContext);
		variable.mPrefs = variable.mContext.getSharedPreferences(
				"MdbsUserData",
				variable.mContext.MODE_PRIVATE);

		handler.init(variable);
	}
	
	/**
	 * Mutable holder shared by the view, its setup class and its layout class; listItem stays null
	 * until a response arrives, and weightHit indexes into it.
	 */
	class AdZipperVideoViewVariable {
		public Context mContext;
		public AdZipperVideoView mAdZipperVideoView;
		public SmartImageView mImageView;
		public VideoView mVideoView;
		public SharedPreferences mPrefs;
		public Button mCloseButton;
		public ProgressBar progressBar;
		public int weightHit;
		public List<Item_Advertisement> listItem;
	}
}
