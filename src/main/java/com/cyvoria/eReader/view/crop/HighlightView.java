/*
 * Keeps a selection rectangle in image coordinates, maps it to the screen through a copied matrix,
 * and draws it as an outlined rectangle or circle over a dimmed view. getHit turns a screen point
 * into edge bits or MOVE. handleMotion converts a screen drag into image units and calls moveBy or
 * growBy, each of which keeps the rectangle inside the image, recomputes the screen rectangle and
 * invalidates the owning view. setup must run before any other call, since it fills the matrix,
 * both rectangles and the paints.
 */
package com.cyvoria.eReader.view.crop;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

/**
 * The movable, resizable selection rectangle drawn by CropImageView. The crop rectangle is kept
 * in image coordinates; the image matrix maps it to the screen.
 */
public class HighlightView {
	/**
	 * Each flag is a distinct bit, so a corner hit combines two edges. GROW_NONE is bit 0 and
	 * stays set in every edge result, so a left-edge hit returns 1|2 = 3.
	 */
	public static final int GROW_NONE = 1;
	public static final int GROW_LEFT_EDGE = (1 << 1);
	public static final int GROW_RIGHT_EDGE = (1 << 2);
	public static final int GROW_TOP_EDGE = (1 << 3);
	public static final int GROW_BOTTOM_EDGE = (1 << 4);
	public static final int MOVE = (1 << 5);

	/**
	 * Touch tolerance in screen pixels around each edge.
	 */
	private static final float HYSTERESIS = 20F;
	/**
	 * Smallest width growBy allows, in image units.
	 */
	private static final float MIN_SIZE = 25F;

	private final View mContext;
	private boolean mIsFocused;
	private Rect mDrawRect;
	private RectF mImageRect;
	private RectF mCropRect;
	private Matrix mMatrix;
	private boolean mCircle;
	private boolean mMaintainAspectRatio;
	private float mInitialAspectRatio;
	private final Paint mFocusPaint = new Paint();
	private final Paint mNoFocusPaint = new Paint();
	private final Paint mOutlinePaint = new Paint();

	public HighlightView(View ctx) {
		mContext = ctx;
	}

	public void setup(Matrix m, Rect imageRect, RectF cropRect, boolean circle, boolean maintainAspectRatio) {
		mMatrix = new Matrix(m);
		// The caller's RectF is kept rather than copied, so moveBy and growBy change the caller's
		// rectangle as well.
		mCropRect = cropRect;
		mImageRect = new RectF(imageRect);
		mMaintainAspectRatio = maintainAspectRatio;
		mCircle = circle;
		// The ratio is fixed here; growBy keeps to it whenever mMaintainAspectRatio is set.
		mInitialAspectRatio = mCropRect.width() / mCropRect.height();
		mDrawRect = computeLayout();

		mFocusPaint.setARGB(125, 50, 50, 50);
		mNoFocusPaint.setARGB(125, 50, 50, 50);
		mOutlinePaint.setStrokeWidth(3F);
		mOutlinePaint.setStyle(Paint.Style.STROKE);
		mOutlinePaint.setAntiAlias(true);
		mOutlinePaint.setARGB(0xFF, 0xFF, 0x8A, 0x00);
	}

	public void setFocus(boolean f) {
		mIsFocused = f;
	}

	public boolean hasFocus() {
		return mIsFocused;
	}

	protected void draw(Canvas canvas) {
		canvas.save();
		Path path = new Path();
		Rect viewDrawingRect = new Rect();
		mContext.getDrawingRect(viewDrawingRect);
		if (mCircle) {
			path.addCircle(mDrawRect.left + mDrawRect.width() / 2F, mDrawRect.top + mDrawRect.height() / 2F,
					mDrawRect.width() / 2F, Path.Direction.CW);
		} else {
			path.addRect(new RectF(mDrawRect), Path.Direction.CW);
		}
		// Dim everything outside the selection.
		canvas.save();
		// Clipping the selection out lets one drawRect over the whole view shade only what lies
		// outside it.
		canvas.clipOutPath(path);
		canvas.drawRect(viewDrawingRect, hasFocus() ? mFocusPaint : mNoFocusPaint);
		canvas.restore();
		canvas.drawPath(path, mOutlinePaint);
		canvas.restore();
	}

	/** Which edges (or the inside) of the selection a screen point touches. */
	public int getHit(float x, float y) {
		Rect r = computeLayout();
		int retval = GROW_NONE;
		// An edge counts when the point is within HYSTERESIS of it. With r = (100,100,300,200),
		// the point (110,150) sets the left bit and returns 3, while (200,150) touches no edge but
		// lies inside, so it returns MOVE.
		boolean verticalCheck = (y >= r.top - HYSTERESIS) && (y < r.bottom + HYSTERESIS);
		boolean horizCheck = (x >= r.left - HYSTERESIS) && (x < r.right + HYSTERESIS);
		if ((Math.abs(r.left - x) < HYSTERESIS) && verticalCheck) retval |= GROW_LEFT_EDGE;
		if ((Math.abs(r.right - x) < HYSTERESIS) && verticalCheck) retval |= GROW_RIGHT_EDGE;
		if ((Math.abs(r.top - y) < HYSTERESIS) && horizCheck) retval |= GROW_TOP_EDGE;
		if ((Math.abs(r.bottom - y) < HYSTERESIS) && horizCheck) retval |= GROW_BOTTOM_EDGE;
		if (retval == GROW_NONE && r.contains((int) x, (int) y)) retval = MOVE;
		return retval;
	}

	/** Moves or resizes the selection by a screen delta, depending on the edge hit. */
	void handleMotion(int edge, float dx, float dy) {
		Rect r = computeLayout();
		if (edge == GROW_NONE) {
			return;
		} else if (edge == MOVE) {
			// The screen delta is scaled by image units per pixel: a crop 100 units wide drawn 200
			// px wide turns a 10 px drag into 5 units.
			moveBy(dx * (mCropRect.width() / r.width()), dy * (mCropRect.height() / r.height()));
		} else {
			// Motion along an axis the hit edge cannot move is dropped, so a top-edge drag ignores
			// horizontal motion.
			if (((GROW_LEFT_EDGE | GROW_RIGHT_EDGE) & edge) == 0) dx = 0;
			if (((GROW_TOP_EDGE | GROW_BOTTOM_EDGE) & edge) == 0) dy = 0;
			float xDelta = dx * (mCropRect.width() / r.width());
			float yDelta = dy * (mCropRect.height() / r.height());
			// growBy enlarges both sides by its argument, so an outward drag of the left or top
			// edge (a negative delta) is flipped positive to widen the rectangle.
			growBy((((edge & GROW_LEFT_EDGE) != 0) ? -1 : 1) * xDelta, (((edge & GROW_TOP_EDGE) != 0) ? -1 : 1) * yDelta);
		}
	}

	void moveBy(float dx, float dy) {
		mCropRect.offset(dx, dy);
		// Keep the selection inside the image.
		mCropRect.offset(Math.max(0, mImageRect.left - mCropRect.left), Math.max(0, mImageRect.top - mCropRect.top));
		mCropRect.offset(Math.min(0, mImageRect.right - mCropRect.right), Math.min(0, mImageRect.bottom - mCropRect.bottom));
		mDrawRect = computeLayout();
		mContext.invalidate();
	}

	void growBy(float dx, float dy) {
		if (mMaintainAspectRatio) {
			if (dx != 0) {
				// With a fixed ratio the x change drives the y change: a ratio of 2 with dx 10
				// gives dy 5.
				dy = dx / mInitialAspectRatio;
			} else if (dy != 0) {
				dx = dy * mInitialAspectRatio;
			}
		}
		RectF r = new RectF(mCropRect);
		// Growth is capped so the width cannot exceed the image: a crop 380 wide in a 400-wide
		// image with dx 20 gets dx 10, giving exactly 400.
		if (dx > 0F && r.width() + 2 * dx > mImageRect.width()) {
			dx = (mImageRect.width() - r.width()) / 2F;
			if (mMaintainAspectRatio) dy = dx / mInitialAspectRatio;
		}
		if (dy > 0F && r.height() + 2 * dy > mImageRect.height()) {
			dy = (mImageRect.height() - r.height()) / 2F;
			if (mMaintainAspectRatio) dx = dy * mInitialAspectRatio;
		}
		// Negative insets grow the rectangle by dx on each side, so the width changes by 2*dx.
		r.inset(-dx, -dy);
		// A result below the minimum is widened back around its centre. With a fixed ratio the
		// height floor is MIN_SIZE divided by the ratio, so the ratio still holds.
		if (r.width() < MIN_SIZE) r.inset(-(MIN_SIZE - r.width()) / 2F, 0F);
		float heightCap = mMaintainAspectRatio ? (MIN_SIZE / mInitialAspectRatio) : MIN_SIZE;
		if (r.height() < heightCap) r.inset(0F, -(heightCap - r.height()) / 2F);
		// After resizing, the rectangle is shifted, not shrunk, back inside the image on each
		// axis.
		if (r.left < mImageRect.left) {
			r.offset(mImageRect.left - r.left, 0F);
		} else if (r.right > mImageRect.right) {
			r.offset(-(r.right - mImageRect.right), 0);
		}
		if (r.top < mImageRect.top) {
			r.offset(0F, mImageRect.top - r.top);
		} else if (r.bottom > mImageRect.bottom) {
			r.offset(0F, -(r.bottom - mImageRect.bottom));
		}
		mCropRect.set(r);
		mDrawRect = computeLayout();
		mContext.invalidate();
	}

	/** The selection in image coordinates. */
	public Rect getCropRect() {
		// Coordinates are truncated toward zero here, whereas computeLayout rounds them.
		return new Rect((int) mCropRect.left, (int) mCropRect.top, (int) mCropRect.right, (int) mCropRect.bottom);
	}

	/**
	 * Maps the image-space crop to screen pixels and rounds the result. Drawing and hit tests both
	 * use it, so they agree.
	 */
	private Rect computeLayout() {
		RectF r = new RectF(mCropRect.left, mCropRect.top, mCropRect.right, mCropRect.bottom);
		mMatrix.mapRect(r);
		return new Rect(Math.round(r.left), Math.round(r.top), Math.round(r.right), Math.round(r.bottom));
	}
}
