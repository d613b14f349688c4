package com.cyvoria.eReader.viewer;

import android.view.MotionEvent;

/**
 * Gestures on a page of a BookViewer. The defaults do the viewer's own work (zoom, pan, side-tap
 * page turn); readers override and call super to add to it. The viewer attaches itself in its
 * constructor.
 */
public abstract class PdfOnGestureListener {
	public static final int SIDE_LEFT = 0;
	public static final int SIDE_RIGHT = 1;

	protected BookViewer viewer;

	void setViewer(BookViewer viewer) {
		this.viewer = viewer;
	}

	/** Returns true to consume the touch before any gesture is detected. */
	public boolean onTouch(MotionEvent event) {
		return false;
	}

	public void onSingleTap(MotionEvent event) {
	}

	/** Toggles between fit-page zoom and double the fit scale. */
	public void onDoubleTap(MotionEvent event) {
		if (viewer == null || viewer.getHamiBook() == null) {
			return;
		}
		float cur = viewer.getScaleRatio();
		if (cur > viewer.fitScale) {
			float factor = viewer.fitScale / cur;
			doDoubleTapZoomOut(factor, 0, 0);
			viewer.scale(factor);
		} else {
			doDoubleTapZoomIn(2f, viewer.getViewPort()[0] / 2f - event.getX(), viewer.getViewPort()[1] / 2f - event.getY());
			viewer.scale(2f);
		}
		viewer.render();
	}

	public void doDoubleTapZoomIn(float scaleFactor, float vpOffsetX, float vpOffsetY) {
	}

	public void doDoubleTapZoomOut(float scaleFactor, float vpOffsetX, float vpOffsetY) {
	}

	public void onLongPress(MotionEvent event) {
	}

	public void onScaleBegin(MotionEvent event) {
	}

	/** scale is the factor since the pinch began, relative to the current scale. */
	public void onScale(float focusX, float focusY, float scale) {
		if (viewer == null) {
			return;
		}
		PageProvider provider = viewer.getPageProvider();
		if (provider.getRenderViewAction() != null) {
			android.graphics.Bitmap bmp = provider.createViewPortCahceImg(scale, 0, 0);
			if (bmp != null) {
				if (scale >= 1f) {
					provider.getRenderViewAction().drawZoomInPreviewImage(bmp, 0, 0);
				} else {
					provider.getRenderViewAction().drawZoomOutPreviewImage(bmp, 0, 0);
				}
				bmp.recycle();
			}
		}
	}

	public void onScaleEnd(float focusX, float focusY, float scale) {
		if (viewer == null) {
			return;
		}
		viewer.scale(scale);
		viewer.render();
	}

	/** Pans a zoomed page by the scroll distance. */
	public void onDrag(MotionEvent downE, MotionEvent moveE, float distanceX, float distanceY) {
		if (viewer == null || viewer.getScaleRatio() <= viewer.fitPageScale()) {
			return;
		}
		viewer.getPageProvider().offset((int) distanceX, (int) distanceY);
	}

	public void onDragEnd(MotionEvent moveE, float distanceX, float distanceY) {
		if (viewer == null || viewer.getScaleRatio() <= viewer.fitPageScale()) {
			return;
		}
		viewer.render();
	}

	public void onSwipe(PdfGestureFilter.GestureType gestureType) {
	}

	/** A tap on the left or right edge moves one page in the book's reading direction. */
	public void onPageSideClick(int side) {
		if (viewer == null || viewer.getHamiBook() == null) {
			return;
		}
		boolean forward = (side == SIDE_RIGHT) == viewer.getHamiBook().isPageRightDirection();
		if (forward) {
			viewer.nextPage();
		} else {
			viewer.prevPage();
		}
	}
}
