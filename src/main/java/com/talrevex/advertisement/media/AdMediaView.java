/*
 * Wraps an image-and-audio ad in a RelativeLayout. Each constructor creates an Init_AdMediaView,
 * which builds the image and the play button and wires the player, and every public method
 * forwards to it. Nothing is fetched until startAction, and the host relays onResume, onPause and
 * onDestroy.
 */
package com.talrevex.advertisement.media;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.project.util.resolution.SetResolution;

public class AdMediaView extends RelativeLayout {

	private Init_AdMediaView handler;
	
	public AdMediaView(Context context) {
		super(context);
		init(context);
	}

	public AdMediaView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context mContext) {
		handler = new Init_AdMediaView();
		SetResolution mResolution = new SetResolution();
		mResolution.setDefXY(640, 1136);
		mResolution.getResolution(mContext);
		handler.init(mContext, this);
	}

	/**
	 * Width and height are base sizes that Init_AdMediaView scales, and they are also sent with
	 * the ad request.
	 */
	public void startAction(int width, int height) {
		handler.startAction(width, height);
	}
	
	public boolean isPlaying() {
		return handler.isPlaying();
	}
	
	public void startMusic() {
		handler.startMusic();
	}
	
	public void stopMusic() {
		handler.stopMusic();
	}
	
	public void setLooping(boolean loop) {
		handler.setLooping(loop);
	}
	
	public void onResume() {
		handler.onResume();
	}
	
	public void onPause() {
		handler.onPause();
	}

	public void onDestroy() {
		handler.onDestroy();
	}
	
	
}
