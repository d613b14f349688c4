/*
 * Shows a page-turn hint that plays a frame animation on either a left or a right image from an
 * inflated layout, with only one side visible at a time. Every constructor inflates the layout
 * through init, and the constructor taking isReverse also starts the animation at once.
 * startTurnPageAnimation stops the previous animation, picks the side, takes that image's
 * background as the AnimationDrawable and posts its start. setAnimationImgMargin,
 * isStartedAnimation and stopAnimation all act on the side and drawable stored by the last start
 * call.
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

public class ReaderChgPageAlertView extends RelativeLayout {

	/**
	 * Drawable of the side started last; it stays null until startTurnPageAnimation runs, so
	 * isStartedAnimation returns false and stopAnimation does nothing before then.
	 */
	AnimationDrawable mAnimDrawable;
	ImageView mRigntAnimationImg, mLeftAnimationImg;
	Context mContext;
	/**
	 * True selects the left image; it also decides which image setAnimationImgMargin moves.
	 */
	boolean mIsReverse;

	public ReaderChgPageAlertView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ReaderChgPageAlertView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public ReaderChgPageAlertView(Context context) {
		super(context);
		init(context);
	}

	public ReaderChgPageAlertView(Context context, boolean isReverse) {
		super(context);
		mIsReverse = isReverse;
		init(context);
		startTurnPageAnimation(isReverse);
	}

	/**
	 * The second value becomes the left margin when reversed and the right margin otherwise; the
	 * cast expects the image's layout params to be RelativeLayout params.
	 */
	public void setAnimationImgMargin(int bottomMargin, int rightOrLeftMargin) {
		if (mIsReverse) {
			LayoutParams lp = (LayoutParams) mLeftAnimationImg.getLayoutParams();
			lp.bottomMargin = bottomMargin;
			lp.leftMargin = rightOrLeftMargin;
			mLeftAnimationImg.setLayoutParams(lp);
		} else {
			LayoutParams lp = (LayoutParams) mRigntAnimationImg.getLayoutParams();
			lp.bottomMargin = bottomMargin;
			lp.rightMargin = rightOrLeftMargin;
			mRigntAnimationImg.setLayoutParams(lp);
		}
	}

	public void init(Context context) {
		mContext = context;
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.reader_turn_page_alert, this);

		mRigntAnimationImg = (ImageView) findViewById(R.id.reader_trun_page_right);
		mLeftAnimationImg = (ImageView) findViewById(R.id.reader_trun_page_left);
	}

	public void startTurnPageAnimation(boolean isReverse) {
		mIsReverse = isReverse;
		// Stopping first keeps the drawable of the other side from running on after mAnimDrawable
		// is replaced below.
		stopAnimation();
		if (mIsReverse) {
			initAnimationDrawable(mLeftAnimationImg);
			mRigntAnimationImg.setVisibility(View.GONE);
			mLeftAnimationImg.setVisibility(View.VISIBLE);
		} else {
			initAnimationDrawable(mRigntAnimationImg);
			mRigntAnimationImg.setVisibility(View.VISIBLE);
			mLeftAnimationImg.setVisibility(View.GONE);
		}
	}
	
	/**
	 * The background must be an AnimationDrawable for the cast; the start is posted to the view's
	 * queue instead of being called during construction.
	 */
	public void initAnimationDrawable(ImageView animationView) {
		mAnimDrawable = (AnimationDrawable) animationView.getBackground();
		animationView.post(new Starter());
	}

	/**
	 *  开始播放动画
	 */
	class Starter implements Runnable {
		public void run() {
			mAnimDrawable.start();
		}
	}
	
	public boolean isStartedAnimation() {
		if (mAnimDrawable == null) {
			return false;
		}
		
		return mAnimDrawable.isRunning();
	}
	
	public void stopAnimation() {
		if (mAnimDrawable != null) {
			mAnimDrawable.stop();
		}
	}
}
