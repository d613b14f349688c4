/*
 * Shows one image banner that, once started with a size, asks a server for advertisement data and
 * opens the chosen item's link when tapped. The constructor fills a shared state object with the
 * context, the host view and preferences. It then hands that object to Init_AdOpenView, which
 * builds the image through Layout_AdOpenView and registers listeners. startAction must be called
 * afterwards to size the image and send the request.
 */
package com.talrevex.advertisement.open;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.talrevex.object.util.Item_Advertisement;
import com.project.util.image.SmartImageView;
import com.project.util.resolution.SetResolution;

import java.util.List;

public class AdOpenView extends RelativeLayout {

	private AdOpenViewVariable variable;
	private Init_AdOpenView handler;

	public AdOpenView(Context context) {
		super(context);
		init(context);
	}

	public AdOpenView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {

		variable = new AdOpenViewVariable();
		handler = new Init_AdOpenView();
		variable.mContext = context;
		variable.mAdOpenView = this;
		SetResolution res = new SetResolution();
		res.setDefXY(640, 1136); 
		res.getResolution(variable.mContext);
		// Preferences must be assigned before startAction, which reads the mdbsRateX scale factor
		// from them.
		variable.mPrefs = variable.mContext
				.getSharedPreferences("MdbsUserData", Context.MODE_PRIVATE);

		handler.init(variable);
	}

	public void startAction(int width, int height) {

		// Any exception from parsing, sizing or the request is caught here, so startAction never
		// throws to its caller.
		try {
			variable.width = String.valueOf(width);
			variable.height = String.valueOf(height);
			handler.startAction(variable);
		} catch (Exception e) {
		}

	}

	/**
	 * Holds all the state one view shares with its handler, its layout helper and its listeners;
	 * each view creates its own.
	 */
	class AdOpenViewVariable {

		public SmartImageView mImageView;
		public Context mContext;
		public String width;
		public String height;
		public List<Item_Advertisement> listItem;
		public int weightHit;
		public AdOpenView mAdOpenView;
		public SharedPreferences mPrefs;
	}

}
