/*
 * Handles touches on an ImageView: one finger drags the image, two fingers pinch-zoom it, and the
 * result is written back as the view's image matrix. Each event first rereads the drawable and
 * view sizes. It then rebuilds a working matrix from the state saved when the gesture began, and
 * checkLimit clamps the scale and translation. While dragging, getInLimit flags when the image
 * already sits at its left or right edge; a further horizontal swipe of more than 200 pixels then
 * calls the PageChangeListener.
 */
package com.cyvoria.eReader.util.imageAssist;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class MulitPointTouchListener implements View.OnTouchListener {
	Matrix matrix = new Matrix();
	Matrix savedMatrix = new Matrix();
	static final int NONE = 0;
	static final int DRAG = 1;
	static final int ZOOM = 2;
	int mode = NONE;
	PointF start = new PointF();
	PointF mid = new PointF();
	/**
	 * Finger distance when the second finger went down; the pinch scale is the current distance
	 * divided by this.
	 */
	float oldDist = 1f;
	int image_x;
	int image_y;
	int view_x;
	int view_y;			
	float miniScale=1;
	boolean isRight=false;
	boolean isLeft=false;
	public void setMiniScale(float s){
		miniScale=s;
	}
	
	public static interface PageChangeListener{
		public void onLeft();
		public void onRight();
		public void onStop();
	}
	
	PageChangeListener listener;

	public void setListener(PageChangeListener listener){
		this.listener=listener;
	}
	
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		ImageView view = (ImageView) v;
		// Sizes are read on every event, so the limits follow layout changes and new drawables.
		image_x  = view.getDrawable().getIntrinsicWidth();
		image_y  = view.getDrawable().getIntrinsicHeight();
		view_x   = view.getWidth();
		view_y   = view.getHeight();
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			matrix.set(view.getImageMatrix());
			savedMatrix.set(matrix);
			start.set(event.getX(), event.getY());
			mode = DRAG;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			oldDist = spacing(event);
			// Finger pairs closer than 10 pixels are ignored, so a tiny starting distance cannot
			// yield a huge scale ratio.
			if (oldDist > 10) {
				savedMatrix.set(view.getImageMatrix());
				midPoint(mid, event);
				mode = ZOOM;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			mode = NONE;
			isRight=false;
			isLeft=false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (mode == DRAG) { 
				getInLimit(view.getImageMatrix());
				// Each move starts again from savedMatrix, so the offset from start is the whole
				// drag, not one step.
				matrix.set(savedMatrix);
				float fix_x=event.getX() - start.x;
				float fix_y=event.getY() - start.y;
				if(Math.abs(fix_x)>200){
					// A leftward swipe at the right edge calls onRight, and a rightward swipe at
					// the left edge calls onLeft; the flags persist until the finger lifts, so
					// this can fire on every move past 200 pixels.
					if(isRight&&fix_x<0&&listener!=null)
						listener.onRight();
					if(isLeft&&fix_x>0&&listener!=null)
						listener.onLeft();
				}
				matrix.postTranslate(fix_x,fix_y); 
			} else if (mode == ZOOM) {
				float newDist = spacing(event);
				if (newDist > 10) {					
					matrix.set(savedMatrix);
					// For example, fingers 100 px apart at the start and 150 px now give a scale
					// of 1.5 about the starting midpoint.
					float scale = newDist / oldDist;
					matrix.postScale(scale, scale, mid.x, mid.y);
				}
			}
			break;
		}
		view.setImageMatrix(checkLimit(matrix,event));
		return true;
	}

	void getInLimit(Matrix target){
		float[] f = new float[9];
		target.getValues(f);		
		// f[0] is the x scale and f[2] the x translation; f_x is the translation at which the
		// image's right edge meets the view's right edge.
		float f_x = view_x-image_x*f[0];
		if (f[2] >= 0) {
        	isLeft=true;
        }else if(f[2]<=f_x)
        	isRight=true;
        // An image narrower than the view also counts as being at the right edge.
        if(image_x*f[0]<view_x)
        	isRight=true;
	}
	
	Matrix checkLimit(Matrix target,MotionEvent event){		
		Matrix retMatrix= new Matrix();
		float[] f = new float[9];
        target.getValues(f);
        if(f[0]<=miniScale)
        	f[0]=miniScale;
        // The y scale is forced to equal the x scale, so zoom stays uniform.
        f[4]=f[0];
        float f_x = view_x-image_x*f[0];  
        float f_y = view_y-image_y*f[4];
        // For example, a 1000 px wide image at scale 1 in a 600 px view gives f_x = -400, so the x
        // translation is kept between -400 and 0; an image no wider than the view is pinned to 0.
        if (f_x >= 0 || f[2] >= 0) {
        	f[2] = 0; 
        }else if(f[2]< f_x)
        	f[2] = f_x;
        
        if(f_y >= 0 || f[5] >= 0)
        	f[5] = 0;
        else if(f[5]< f_y)
           	f[5] = f_y;
        retMatrix.setValues(f);
		return retMatrix;
        
	}
	private float spacing(MotionEvent event) {
		// Only the first two pointers are used; any extra fingers are ignored.
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return FloatMath.sqrt(x * x + y * y);
	}

	private void midPoint(PointF point, MotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}
}
