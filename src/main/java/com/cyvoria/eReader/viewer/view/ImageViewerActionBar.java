/*
 * Hosts one Gallery that fills the layout and feeds every touch aimed at it to a GestureDetector.
 * setAdapter gives the gallery its items and sets the swipe listener. Until it is called, flings
 * do nothing.
 */
package com.cyvoria.eReader.viewer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.Gallery;
import android.widget.RelativeLayout;

/**
 * The chapter strip a reader slides in over the page: a gallery of chapter thumbnails; a swipe up
 * on it asks the reader to close it.
 */
public class ImageViewerActionBar extends RelativeLayout {

	public interface GalleryListener {
		void onSwipeUp();
	}

	private final Gallery chapterBrowser;
	private GalleryListener galleryListener;
	private final GestureDetector detector;

	public ImageViewerActionBar(Context context) {
		this(context, null);
	}

	public ImageViewerActionBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		chapterBrowser = new Gallery(context);
		chapterBrowser.setSpacing(0);
		addView(chapterBrowser, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// Counts as a swipe up when the upward distance exceeds the sideways one: moving
				// from y 300 to y 180 while shifting 50 px sideways gives 120 > 50. e1 may be
				// null, so it is checked first.
				if (e1 != null && galleryListener != null && e1.getY() - e2.getY() > Math.abs(e2.getX() - e1.getX())) {
					galleryListener.onSwipeUp();
					return true;
				}
				return false;
			}
		});
	}

	public void setAdapter(ChapterGalleryAdapter adapter, GalleryListener listener) {
		this.galleryListener = listener;
		chapterBrowser.setAdapter(adapter);
	}

	public Gallery getChapterBrowser() {
		return chapterBrowser;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The detector only watches; its result is ignored and every event still reaches the
		// gallery, so the gallery keeps scrolling.
		detector.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}
}
