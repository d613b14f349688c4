/*
 * Presents an end-of-reading panel with a main button and a back button, and forwards both to a
 * single UnLoginFinishListener. setOnTouch optionally makes the whole view report which third of
 * its width a finger was lifted in. Background color changes are redirected to the inner root
 * layout.
 */
package com.cyvoria.eReader.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.cyvoria.eReader.R;

public class UnLoginView extends RelativeLayout {
	
	protected Button finishBtn;
	protected Button backBtn;
	protected LinearLayout rootLayout;
	protected UnLoginFinishListener mListener;
	protected boolean isCloseOnTouch;
	
	public interface UnLoginFinishListener {
		public void onClickButton(View v);

		public void onTouch(View v, String tag);

		public void onBackButtonPress();
	}

	public UnLoginView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public UnLoginView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	public UnLoginView(Context context)
	{
		super(context);
		init(context);
	}
	
	private void init(Context context)
	{
		// Every constructor ends here, so the buttons and the root layout exist before any setter
		// below runs.
		LayoutInflater.from(context).inflate(R.layout.viewer_un_login_read_finish, this, true);
		rootLayout = (LinearLayout) findViewById(R.id.trial_un_login_layout);
		finishBtn = (Button)findViewById(R.id.trial_un_login_btn);
		backBtn = (Button) findViewById(R.id.back_btn);
		finishBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mListener != null) {
					// Passes this panel, not the clicked button, as the view argument.
					mListener.onClickButton(UnLoginView.this);
				}
			}
		});
		backBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mListener != null) {
					mListener.onBackButtonPress();
				}
			}
		});
	}
	
	public void setUnLoginFinishListener(UnLoginFinishListener l) {
		// Until a listener is set, clicks and taps are dropped, because every handler checks for
		// null.
		mListener = l;
	}
	
	@Override
	public void setBackgroundColor(int color) {
		// Paints the inflated root layout instead of this container.
		rootLayout.setBackgroundColor(color);
	}
	
	public void setOnTouch()
	{
		// Must be called explicitly; without it, taps on the panel are not reported.
		setOnTouchListener(new View.OnTouchListener()
		{

			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP)
				{
					float x = event.getX();
					event.getY();
					float width = v.getWidth();
					// The width splits into thirds: for 900 pixels, x under 300 is "left", x over
					// 600 is "right", and 300 to 600 inclusive is "middle".
					final float LEFT_PAGE_LIMIT = width / 3.0f;
					final float RIGHT_PAGE_LIMIT = width / 3.0f * 2.0f;
					String tag = "";
					if (x < LEFT_PAGE_LIMIT) {
						tag = "left";
					} else if (x > RIGHT_PAGE_LIMIT) {
						tag = "right";
					} else {
						tag = "middle";
					}
		            Log.d("###", "UnLoginView tapped at x=" + x + ", area=" + tag);
		            
					if (mListener != null)
					{
						mListener.onTouch(UnLoginView.this, tag);
					}
				}
				// Returns true for every event, including the down event, which keeps the up event
				// coming and stops the touch reaching views behind.
				return true;
			}
			
		});
	}
}
