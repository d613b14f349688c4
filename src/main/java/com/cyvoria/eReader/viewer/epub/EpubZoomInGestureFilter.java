/*
 * Pans, pinch-zooms and double-tap-zooms an ImageView by editing its image matrix. onTouch derives
 * minScale, and a maxScale three times larger, from the matrix whenever the drawable changes, then
 * lets the GestureDetector take double taps, which toggle between zooming to maxScale around the
 * tap and FIT_CENTER. Other events drive a NONE, DRAG or ZOOM mode. Each move rebuilds matrix from
 * savedMatrix with the drag offset or pinch ratio, and checkLimit clamps scale and translation
 * before the view receives it.
 */
package com.cyvoria.eReader.viewer.epub;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class EpubZoomInGestureFilter implements View.OnTouchListener{
	Matrix matrix = new Matrix();
	/**
	 * Snapshot taken when a gesture starts; moves rebuild matrix from it so that offsets and
	 * ratios do not accumulate.
	 */
	Matrix savedMatrix = new Matrix();
	
	// We can be in one of theese 3 states
	static final int NONE = 0;
	static final int DRAG = 1;
	static final int ZOOM = 2;
	int mode = NONE;
	
	// Remember some things for zooming
	PointF start = new PointF();
	PointF mid = new PointF();
	float oldDist = 1f;
	/**
	 * -1 until the first onTouch reads the drawable's initial scale.
	 */
	float minScale = -1;
	float maxScale = -1;
	
	boolean isRight = false;
	boolean isLeft = false;
	
	protected boolean isZoomIn = true;		//Double Tap 시 Zoom 유무
	
	private ImageView imgView;
	private Drawable lastDrawable;
	/* X, Y축 크기 */
	int image_x, image_y, view_x, view_y;
	
	GestureDetector gDetector = new GestureDetector(new MySimpleGesture());
	private class MySimpleGesture extends GestureDetector.SimpleOnGestureListener{
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			if(isZoomIn){
				imgView.setScaleType(ImageView.ScaleType.MATRIX);
				getInLimit(imgView.getImageMatrix());
				matrix.set(savedMatrix);
				float dx = e.getX() - start.x;
				float dy = e.getY() - start.y;
				float[] values = new float[9];
	    		matrix.getValues(values);
	    		// Dividing maxScale by the current x scale makes the post-scale land on maxScale:
	    		// with minScale 0.5 and maxScale 1.5, a fitted image gets factor 3.
	    		float scaleByMax = maxScale / values[0];  
				matrix.postTranslate(dx, dy);
				matrix.postScale(scaleByMax, scaleByMax, e.getX(), e.getY());
				savedMatrix.set(matrix);
				imgView.setImageMatrix(checkLimit(matrix, e));
			} else {
				imgView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			}
			isZoomIn = !isZoomIn;
			return true;
		}
		
	}
	
	
	public EpubZoomInGestureFilter(ImageView imgView) {		
		this.imgView = imgView;
		matrix.set(imgView.getImageMatrix());
	    savedMatrix.set(matrix);
	}
	
	public boolean onTouch(View v, MotionEvent event) {
		ImageView view = (ImageView) v;
		Drawable targetDrawable = view.getDrawable();
		// Recomputed only for a new drawable, which takes its current matrix scale as the fitted
		// minimum.
		if(lastDrawable == null || lastDrawable != targetDrawable){
			Matrix m = view.getImageMatrix();
			float[] mats = new float[9];
			m.getValues(mats);
			minScale = mats[0];
			maxScale = 3*minScale;
			lastDrawable = targetDrawable;
		}
		// Events the detector consumes, such as a double tap, skip the mode handling below.
		if(gDetector.onTouchEvent(event))	return true;
		/* Image의 Intrinsic한 기준 사이즈 */
	    image_x = view.getDrawable().getIntrinsicWidth();
	    image_y = view.getDrawable().getIntrinsicHeight();
	    /* View의 사이즈 */
	    view_x = view.getWidth();
	    view_y = view.getHeight();
	    
	    switch (event.getAction() & MotionEvent.ACTION_MASK) {
	    // first finger down only
	    case MotionEvent.ACTION_DOWN:
			matrix.set(view.getImageMatrix());
	    	savedMatrix.set(matrix);
	        start.set(event.getX(), event.getY());
	        mode = DRAG;
	        break;
	    // first finger lifted
	    case MotionEvent.ACTION_UP: 
	    	// second finger lifted
	    case MotionEvent.ACTION_POINTER_UP: 
	    	mode = NONE;
	    	isRight = isLeft = false;
	    	break;
	    // first and second finger down
	    case MotionEvent.ACTION_POINTER_DOWN: 
	  	    // Zoom starts only when the fingers are more than 10 pixels apart, so the later ratio
	  	    // never divides by a tiny distance; otherwise the mode stays as it was.
	  	    oldDist = spacing(event);
	  	    if (oldDist > 10f) {
	  	    	matrix.set(view.getImageMatrix());
	  	    	savedMatrix.set(matrix);
	  	    	midPoint(mid, event);
	  	    	mode = ZOOM;
	  	    }
	  	    break;
	    case MotionEvent.ACTION_MOVE: 
	    	if (mode == DRAG) {
	    		getInLimit(view.getImageMatrix());
	    		
	    		matrix.set(savedMatrix);
	    		float dx = event.getX() - start.x;
	    		float dy = event.getY() - start.y;
	    		
	    		Math.abs(dx);
	    		
	    		matrix.postTranslate(dx, dy);
	    	} else if (mode == ZOOM) { 
	    		// pinch zooming
	    		float newDist = spacing(event);
	    		if (newDist > 10f) {
	    			view.setScaleType(ImageView.ScaleType.MATRIX);
	    			matrix.set(savedMatrix);
	    			float scale = newDist / oldDist; //setting the scaling of the matrix...if scale > 1 means zoom in...if scale < 1 means zoom out  
    				matrix.postScale(scale, scale, mid.x, mid.y);
	    		}
	    	}
	    	break;
	    default:
	    	break;
	    }
	    // View의 Matrix의 값중 x, y축 확대된 크기 이용
		float[] values = new float[9];
		matrix.getValues(values);
		// After a lift, a scale below minScale snaps back to FIT_CENTER. Otherwise the clamped
		// matrix is applied while dragging or while the scale is at most maxScale, so a pinch past
		// maxScale leaves the last shown matrix in place.
		if(mode == NONE && values[0] < minScale){
			view.setScaleType(ImageView.ScaleType.FIT_CENTER);
			isZoomIn = true;
		} else if (mode == DRAG || !(values[0] > maxScale)){
			view.setImageMatrix(checkLimit(matrix, event));
		}
	    return true;
	}


	void getInLimit(Matrix m){
		// View의 Matrix의 값중 x, y축 확대된 크기 이용
		float[] values = new float[9];
		m.getValues(values);

		// A non-negative x translation means the left edge is showing and one at or below end_x
		// means the right edge is; an image narrower than the view also counts as right.
		float end_x = view_x - image_x * values[0];


		if(values[2] >= 0){
				isLeft = true;
		} else if(values[2] <= end_x){
			isRight = true;
		}
		if ((image_x * values[0]) < view_x) {
			isRight = true;
		}
	}


	/* Matrix.MSCALE_X와 Matrix.MSCALE_Y의 값은 View에 비해 얼마만큼 확대된 것인지를 나타냄
	 * Matrix.MTRANS_X와 Matrix.MTRANS_Y의 값은 View 보다 Image가 작은 경우 X,Y축의 시작 위치를 알려주게 된다.
	 * 반대로 View가 Image보다 작은 경우는 0 과 View보다 Image가 큰 경우만큰 음수 값을 가진다.    
	 */
	Matrix checkLimit(Matrix matrix, MotionEvent event) {
		// Scale is held at 0.8 times minScale or more and copied to y. On each axis, an image
		// larger than the view keeps its translation between view minus image and 0, and a smaller
		// one is centred. Example: view 1000 with image 500 at scale 1 gives 250 for any
		// translation; image 2000 allows -1000 to 0.
		Matrix retunMatrix  = new Matrix();
		float[] values = new float[9];
		matrix.getValues(values);
		if(values[0] < minScale * 0.8f){
			values[0] = minScale * 0.8f;
		}
		values[Matrix.MSCALE_Y] = values[Matrix.MSCALE_X];
		
		float end_x = (view_x - image_x * values[0]) / 2F ;
		float end_y = (view_y - image_y * values[0]) / 2F ;
		
		if(end_x < 0){
			end_x = view_x - image_x * values[0];
			if(values[Matrix.MTRANS_X] >= 0) values[Matrix.MTRANS_X] = 0;
			else if (values[Matrix.MTRANS_X] < end_x) values[Matrix.MTRANS_X] = end_x;
		} else {
			if(values[Matrix.MTRANS_X] >= 0) values[Matrix.MTRANS_X] = end_x;
			else if (values[Matrix.MTRANS_X] < end_x) values[Matrix.MTRANS_X] = end_x;
		}

		if(end_y < 0){
			end_y = view_y - image_y * values[0];
			if(values[Matrix.MTRANS_Y] >= 0) values[Matrix.MTRANS_Y] = 0;
			else if (values[Matrix.MTRANS_Y] < end_y) values[Matrix.MTRANS_Y] = end_y;
		} else {
			if(values[Matrix.MTRANS_Y] >= 0) values[Matrix.MTRANS_Y] = end_y;
			else if (values[Matrix.MTRANS_Y] < end_y) values[Matrix.MTRANS_Y] = end_y;
		}
		retunMatrix.setValues(values);
		return retunMatrix;
	}

	/**
	 * Euclidean distance between pointers 0 and 1; the event must carry at least two pointers.
	 */
	private float spacing(MotionEvent event) {
	   float x = event.getX(0) - event.getX(1);
	   float y = event.getY(0) - event.getY(1);
	   return (float)Math.sqrt(x * x + y * y);
	}
	
	/**
	 * Stores the midpoint of pointers 0 and 1, which serves as the pinch pivot.
	 */
	private void midPoint(PointF point, MotionEvent event) {
	   float x = event.getX(0) + event.getX(1);
	   float y = event.getY(0) + event.getY(1);
	   point.set(x / 2, y / 2);
	}
}
