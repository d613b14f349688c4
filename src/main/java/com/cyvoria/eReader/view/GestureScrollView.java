/*
 * Lets a ScrollView share touches with an external GestureDetector. Every event goes to the
 * detector first. The view scrolls only when the detector does not take the event and isDetectView
 * is true; otherwise the event is reported as consumed. setDetector must be called before any
 * touch arrives.
 */
package com.cyvoria.eReader.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class GestureScrollView extends ScrollView {
	private boolean isDetectView = false;
	private GestureDetector detector;
	
	public GestureScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public boolean isDetectView() {
		return isDetectView;
	}

	public void setDetectView(boolean isDetectView) {
		this.isDetectView = isDetectView;
	}

	public void setDetector(GestureDetector detector) {
		this.detector = detector;
	}

	@Override  
    public boolean onTouchEvent(MotionEvent event) {  
		boolean isConsume;
		// scroll only when the gesture detector did not take the event
		if (!detector.onTouchEvent(event) && isDetectView) {
			try {
				isConsume = super.onTouchEvent(event);  
			}catch (IllegalArgumentException e) {
				// An IllegalArgumentException from the scroll handling is treated as not consumed
				// rather than thrown.
				isConsume = false;
			}
		} else {
			// Also reached when isDetectView is false, so the event is consumed without scrolling.
			isConsume = true;
		}
        return isConsume;  
    }
}
