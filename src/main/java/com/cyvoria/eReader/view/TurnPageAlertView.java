/*
 * Shows a one-sided page-turn hint by making one of two arrow images visible and starting its
 * frame animation: the left image when reversed, the right one otherwise. Callers either pass the
 * direction to the three-argument constructor or call startTurnPageAnimation after construction.
 */
package com.cyvoria.eReader.view;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.cyvoria.eReader.R;

public class TurnPageAlertView extends RelativeLayout {
	
	ImageView RightAnimationImg;
	ImageView LeftAnimationImg;
	Context mContext;
	AnimationDrawable animDrawable;
	boolean mIsReverse;

	public TurnPageAlertView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// mContext must be set before init, which inflates the layout with it.
		mContext = context;
		init();
	}
	
    public TurnPageAlertView(Context context) {
		super(context);
		mContext = context;
		init();
	}

	public TurnPageAlertView(Context context, boolean isReverse) {
		super(context);
		mContext = context;
		init();
		startTurnPageAnimation(isReverse);
	}

	public void init()
	{
		LayoutInflater.from(mContext).inflate(R.layout.reader_turn_page_alert, this);
		RightAnimationImg = (ImageView)findViewById(R.id.reader_trun_page_right);
		LeftAnimationImg = (ImageView)findViewById(R.id.reader_trun_page_left);
	}

	public void startTurnPageAnimation(boolean isReverse)
	{
		mIsReverse = isReverse;
		if (mIsReverse)
		{
			RightAnimationImg.setVisibility(View.GONE);
			LeftAnimationImg.setVisibility(View.VISIBLE);
			initAnimationDrawable(LeftAnimationImg);
		}
		else
		{
			RightAnimationImg.setVisibility(View.VISIBLE);
			LeftAnimationImg.setVisibility(View.GONE);
			initAnimationDrawable(RightAnimationImg);
		}
	}

	public void initAnimationDrawable(ImageView drawAnimation)
	{
		// The image's background must be an AnimationDrawable; it is kept in a shared field, and
		// start() is deferred by posting Starter to the view's message queue.
		animDrawable = (AnimationDrawable)drawAnimation.getBackground();
		drawAnimation.post(new Starter());
	}


	/**
	 * Reads animDrawable when it runs, so if two animations are requested before it runs, both
	 * runs start the later drawable.
	 */
	class Starter implements Runnable {
	    public void run() {
	    	animDrawable.start();
	    }
	}

}
