/*
 * Presents a panel from its own layout with an action button and a back button, and forwards both
 * to an UnRentListener. As a LinearLayout it offers the same opt-in tap zones and the same
 * background redirection to its inner root layout.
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

import com.cyvoria.eReader.R;

public class UnRentView extends LinearLayout {
	
	protected Button finishBtn;
	protected Button backBtn;
	protected LinearLayout rootLayout;
	protected UnRentListener mListener;
	protected boolean isCloseOnTouch;
	
	public interface UnRentListener {
		public void onClickButton(View v);

		public void onTouch(View v, String tag);

		public void onBackButtonPress();
	}

	public UnRentView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public UnRentView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	public UnRentView(Context context)
	{
		super(context);
		init(context);
	}
	
	private void init(Context context)
	{
		// Attaches the inflated layout to this view; the root layout is found by the same id name
		// that UnLoginView uses.
		LayoutInflater.from(context).inflate(R.layout.viewer_un_rent_read, this, true);
		rootLayout = (LinearLayout) findViewById(R.id.trial_un_login_layout);
		finishBtn = (Button)findViewById(R.id.trial_un_rent_btn);
		backBtn = (Button) findViewById(R.id.back_btn);
		finishBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mListener != null) {
					// The listener receives this panel as the view argument, not the button.
					mListener.onClickButton(UnRentView.this);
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
	@Override
	public void setBackgroundColor(int color) {
		// Redirects the color to the inflated root layout rather than this outer view.
		rootLayout.setBackgroundColor(color);
	}
	
	public void setUnRentListener(UnRentListener l) {
		// Passing null silences both buttons and taps, since each handler checks mListener.
		mListener = l;
	}
	
	public void setOnTouch()
	{
		// Touch reporting is opt-in; call this once after construction.
		setOnTouchListener(new View.OnTouchListener()
		{

			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP)
				{
					float x = event.getX();
					event.getY();
					float width = v.getWidth();
					// For a width of 600, x 150 gives "left", x 450 gives "right", and 200 to 400
					// inclusive gives "middle".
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
		            Log.d("###", "UnRentView tapped at x=" + x + ", area=" + tag);
		            
					if (mListener != null)
					{
						mListener.onTouch(UnRentView.this, tag);
					}
				}
				// Always consumes the event, so only the up event is reported and nothing
				// underneath receives the touch.
				return true;
			}
			
		});
	}
}
