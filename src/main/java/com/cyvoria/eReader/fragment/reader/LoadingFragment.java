/*
 * Shows a loading screen with an animated image and a text label, and can optionally swallow
 * touches that reach it. Text and animation requests that arrive before onCreateView has built the
 * views are stored in fields and applied once the views exist. Touch blocking is read live from
 * isBlock on every event, so setBlock takes effect at once. Animation start and stop are posted to
 * the image view's queue rather than run inline.
 */
package com.cyvoria.eReader.fragment.reader;

import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvoria.eReader.R;
import com.cyvoria.eReader.fragment.BaseFragment;

public class LoadingFragment extends BaseFragment {

	protected View rootView;
	
	protected ImageView loadingAnim;
	protected TextView loadText;
	
	/**
	 * When true, the root view's touch listener returns true, consuming every touch that reaches
	 * the loading screen.
	 */
	protected boolean isBlock = false;
	
	protected boolean animationRequested = false;
	
	/**
	 * -1 means no pending text. onCreateView applies only positive ids, so zero or negative ids
	 * are ignored there.
	 */
	private int loadStrResId = -1;
	
	public LoadingFragment(){
		super();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		rootView = inflater.inflate(R.layout.fragment_loading, null);
		
		loadingAnim = (ImageView) rootView.findViewById(R.id.reader_load_img);
		
		rootView.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return isBlock;
			}
		});
		
		loadText = (TextView) rootView.findViewById(R.id.reader_load_text);
		
		if(loadStrResId > 0){
			loadText.setText(loadStrResId);
		}
		
		// Replays a start request made before the view existed. A stored stop is not replayed,
		// because animationRequested is false then.
		if(animationRequested)
			startLoadingAnimation(animationRequested);
		
		return rootView;
	}

	/**
	 * Before onCreateView has run, the id is only stored and applied later; once the label exists
	 * it is set at once.
	 */
	public void setLoadingText(int resId){
		if(loadText == null){
			loadStrResId = resId;
		}else{
			loadText.setText(resId);
		}
	}
	
	public void setBlock(boolean isBlock){
		this.isBlock = isBlock;
	}
	
	public boolean isBlock(){
		return isBlock;
	}
	
	public View getRootView(){
		return rootView;
	}
	
	/**
	 * A true flag starts the animation and false stops it. Without the image view, only the flag
	 * is stored. With a background that is not an AnimationDrawable, nothing happens.
	 */
	public void startLoadingAnimation(final boolean flag){
		if(loadingAnim == null){
			this.animationRequested = flag;
			return;
		}
		
		Drawable d = loadingAnim.getBackground();
		
		if(d instanceof AnimationDrawable){
			final AnimationDrawable ad = (AnimationDrawable) d;
			// Deferring through post runs start or stop from the view's message queue instead of
			// during the current call.
			loadingAnim.post(new Runnable() {
				@Override
				public void run() {
					if(flag){
						ad.start();
					}else {
						ad.stop();
					}
				}
			});
		}
	}
}
