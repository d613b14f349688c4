/*
 * Turns a mostly horizontal fling over a ListView row into showing or hiding that row's delete
 * button: a rightward fling shows it, and any other such fling hides it.
 */
package com.cyvoria.eReader.fragment.bookshelf;

import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.cyvoria.eReader.R;

public class CategoryGestureDetector extends GestureDetector.SimpleOnGestureListener {
	
	private ListView list;

	public CategoryGestureDetector(ListView list) {
		this.list = list;
	}
	
	
@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		if(e1 != null && e2 != null){
			// A fling counts as horizontal when its horizontal speed is more than twice the
			// vertical speed, so 900 against 300 qualifies and 500 against 300 does not. When no
			// row view is found, the fling falls through to the default handling.
			if (e2.getX() - e1.getX() > 0
					&& Math.abs(velocityX) > Math.abs(velocityY) * 2)
				return !setDeleteButton(e1,true) ? super.onFling(e1, e2, velocityX,
						velocityY) : true;
			if (Math.abs(velocityX) > Math.abs(velocityY) * 2){
				return !setDeleteButton(e1,false) ? super.onFling(e1, e2, velocityX,
						velocityY) : true;
			}
			return super.onFling(e1, e2, velocityX, velocityY);
		}else{
			return super.onFling(e1, e2, velocityX, velocityY);
		}
	}

private boolean setDeleteButton(MotionEvent e1, boolean isVisable) {
	int pos = list.pointToPosition((int)e1.getX(), (int)e1.getY());
	return showDeleteButton(pos,isVisable);
}

private boolean showDeleteButton(int pos,boolean isVisable) {
	boolean result = false;
	
	Log.v("POS", "pos:"+pos);
	// pointToPosition gives -1 when the point is off every row; that makes a negative child index
	// and a null view, so the result stays false.
	View v = list.getChildAt(pos - list.getFirstVisiblePosition());
	if (v != null) {
		Button deleteButton = (Button) v.findViewById(R.id.item_delete);

		if (deleteButton != null) {
			// Rows at positions 0 to 2 are left unchanged, but they still return true, because the
			// result depends only on the row view existing.
			if(pos > 2){
				if (isVisable) {
					deleteButton.setVisibility(View.VISIBLE);
				} else {
					deleteButton.setVisibility(View.GONE);
				}
			}
		}
		result = true;
	}	
	return result;
}
}
