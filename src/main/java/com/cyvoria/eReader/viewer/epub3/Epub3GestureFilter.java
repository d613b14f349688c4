/*
 * Turns raw touches into swipe, tap, double-tap and long-press calls on a GestureListener by
 * running them through an Android GestureDetector that calls back into this class. onTouchEvent
 * records the time of the last multi-touch event, and flings starting within 300 ms of it are
 * ignored. onDoubleTap records its own time, so a long press within 800 ms or a confirmed single
 * tap within 600 ms is dropped. The owning view clears doubletapClick after reading it.
 */
package com.cyvoria.eReader.viewer.epub3;

import android.app.Activity;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class Epub3GestureFilter extends GestureDetector.SimpleOnGestureListener {
	/**
	 * Event time of the latest event with more than one pointer. It is 0 until such an event
	 * occurs.
	 */
	private long multiPointEventTime;
	private GestureDetector detector;
	private GestureListener mListener;
	/**
	 * Distances are in the event's pixel coordinates. Velocities come from GestureDetector in
	 * pixels per second.
	 */
	private int swipe_Min_Distance = 40;
	private int swipe_Max_Distance = 1200;
	private int swipe_Min_Velocity = 100;
	private long doubletapTime;
	private boolean doubletapClick = false;
	
	public enum GestureType{
		SWIPE_UP,SWIPE_DOWN,SWIPE_LEFT,SWIPE_RIGHT
	}
	
	public interface GestureListener{
		
		public void onDrawLine();
		public void onSwipe(GestureType direction);
		public void onSingleTap(float rawX,float rawY);
		public void onDoubleTap(float rawX,float rawY);
		public void onLongPress(float rawX,float rawY);
		public void onSingleTapUp(float x,float y);
		
	}

	/**
	 * The detector calls back into this instance, so every override below runs from
	 * detector.onTouchEvent.
	 */
	public Epub3GestureFilter(Activity cxt) {
		detector = new GestureDetector(cxt,this);
	}
	
	/**
	 * Must be called before gestures arrive, because the callbacks use mListener without a null
	 * check.
	 */
	public void setControlView(View v,GestureListener l){
		mListener = l;
	}
	
	public void onTouchEvent(MotionEvent event){
		if(event.getPointerCount() > 1){
			multiPointEventTime = event.getEventTime();
		}
		detector.onTouchEvent(event);
	}

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2,float velocityX,float velocityY){
        final float xDistance = Math.abs(e1.getX() - e2.getX());
        final float yDistance = Math.abs(e1.getY() - e2.getY());
        // ignore flings that start shortly after a multi-touch gesture
        if((e1.getEventTime()-multiPointEventTime)<300){
            return false ;
            }
        if(xDistance > swipe_Max_Distance || yDistance > swipe_Max_Distance ){
            return false ;
            }
        velocityX = Math.abs(velocityX);
        velocityY = Math.abs(velocityY);
        // A fling is rejected only when both axes fall short of the minimum distance, or both fall
        // short of the minimum velocity. One axis passing a test is enough.
        if((xDistance < swipe_Min_Distance && yDistance < swipe_Min_Distance) || (velocityX < swipe_Min_Velocity && velocityY < swipe_Min_Velocity)){
            return false ;
            }
        // Gives the angle from horizontal in degrees. With dx 100 and dy 50 it is about 26.6, so
        // the swipe counts as horizontal. With dx 0 the quotient is infinite and the angle is
        // about 90, so the swipe counts as vertical.
        float degree =Math.abs((float) (Math.atan((e2.getY() - e1.getY()) / (e2.getX() - e1.getX())) / 3.14 * 180));
        Log.d("","degree:"+degree);
        if(degree <= 45){
            if(e1.getX() > e2.getX()){
                mListener.onSwipe(GestureType.SWIPE_LEFT);
            }else{
                mListener.onSwipe(GestureType.SWIPE_RIGHT);
            }

        }else{
            if(e1.getY() > e2.getY()){
                mListener.onSwipe(GestureType.SWIPE_UP);
            }else{
                mListener.onSwipe(GestureType.SWIPE_DOWN);
            }
        }
        // Returns false even after a swipe has been reported.
        return false;
    }    
    @Override
    public boolean onSingleTapUp(MotionEvent e){
    	return false;

    }
    
    
    @Override
    public boolean onDoubleTap(MotionEvent e){
    	doubletapTime = e.getEventTime();
    	 mListener.onDoubleTap(e.getX(),e.getY());
    	 doubletapClick = true;
    	 return true;
    }
    
    @Override
    public void onLongPress(MotionEvent e){
    	Log.d("Epub3GestureFilter","onLongPress 4 getEventTime:"+e.getEventTime()+","+e.getAction());
    	// For example, a double tap at 5000 ms followed by a long press at 5600 ms gives 600,
    	// which is under 800, so the long press is dropped.
    	if(e.getEventTime() - doubletapTime <800){
			return;
		}
		mListener.onLongPress(e.getX(),e.getY());
    }
    @Override
    public boolean onDoubleTapEvent(MotionEvent e){
    	return true;
    }
    
    @Override
    public boolean onSingleTapConfirmed(MotionEvent e){
    	// Suppresses single taps within 600 ms of the last double tap. Since doubletapTime starts
    	// at 0, early taps with small event times are also dropped.
    	if(e.getEventTime() - doubletapTime <600){
			return true;
		}
    	mListener.onSingleTap(e.getX() , e.getY());
    	return true;
    }
    
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2,
    		float distanceX, float distanceY) {
    	return true;
    }
    
    @Override
    public void onShowPress(MotionEvent e) {
    }

    
    @Override
    public boolean onDown(MotionEvent e){
    	return true;
    }
    
    
    
    public void setSwipeMaxDistance(int distance){
        swipe_Max_Distance = distance;
    }

    public void setSwipeMinDistance(int distance){
        swipe_Min_Distance = distance;
    }

    public void setSwipeMinVelocity(int distance){
        swipe_Min_Velocity = distance;
    }

    public int getSwipeMaxDistance(){
        return swipe_Max_Distance;
    }

    public int getSwipeMinDistance(){
        return swipe_Min_Distance;
    }

    public int getSwipeMinVelocity(){
        return swipe_Min_Velocity;
    }
    public boolean isDoubletapClick() {
		return doubletapClick;
	}
	public void setDoubletapClick(boolean doubletapClick) {
		this.doubletapClick = doubletapClick;
	}

}
