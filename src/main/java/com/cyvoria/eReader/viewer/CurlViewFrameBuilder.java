/*
 * Produces successive page-turn animation frames by drawing the current page, a shrinking part of
 * the front image and a strip of the back image onto a new bitmap, then scaling it to the view
 * size. Each generateCurlFrame call measures uptime since the previous call, turns it into a
 * fraction of curlTime and moves offsetX by that fraction of the back image's width: forward for a
 * next-page turn, backward otherwise. Orientation and direction pick the frame routine, and all
 * routines share offsetX, canvas and cfilter. When offsetX has left its allowed range a routine
 * returns null, which ends the run and resets frameCount.
 */
package com.cyvoria.eReader.viewer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.SystemClock;

/**
 * Helper class for drawing CurlView
 */
public class CurlViewFrameBuilder {

	// Bitmap
	private Bitmap curPage; // current page
	private Bitmap front; // front image of curling page
	private Bitmap back; // back image of curling page
	// View size
	private int width;
	private int height;
	// Agent when doing drawing job
	private Canvas canvas;
	// filter used by back half turn area
	private ColorMatrixColorFilter cfilter;
	// flag for LTR direction
	private boolean isRightDirection;
	// true is next-page
	private boolean toNxtPage;
	// Running control,screen landscape mode
	private boolean landscape;
	// Running control
	private long frameCount;
	/**
	 * Width in pixels of the turned strip, kept between frames; a next-page turn starts at 0 and
	 * grows, a previous-page turn starts at the upper bound and shrinks.
	 */
	private int offsetX;
	// Time scheduler
	private long curlTime;
	// When executing frame drawing, it stored for previous frame time
	private long executeTime;
	// For shadow
	private static final int SHADOW_WIDHT = 3;

	/**
	 * cp is drawn first as the page underneath, f and b are the faces of the turning page, and w
	 * and h are the output size; np sets the offset's direction, rd picks the portrait layout and
	 * land picks the landscape routine.
	 */
	public CurlViewFrameBuilder(Bitmap cp, Bitmap f, Bitmap b, int w, int h, boolean np, boolean rd, boolean land) {

		curPage = cp;
		front = f;
		back = b;
		width = w;
		height = h;
		toNxtPage = np;
		isRightDirection = rd;
		landscape = land;

		initialize();
	}

	private void initialize() {

		frameCount = 0;

		// Default duration in ms for a sweep of the full back width, so a 50 ms gap between frames
		// moves offsetX by a quarter of that width.
		curlTime = 200;

		canvas = new Canvas();

		if (!landscape) {
			offsetX = (toNxtPage) ? 0 : back.getWidth();
		} else {
			// In landscape a previous-page turn starts at half the back width, which is the same
			// bound the landscape routine checks.
			offsetX = (toNxtPage) ? 0 : back.getWidth() >> 1;
		}

		// Identity matrix plus 100 added to red, green and blue, so the filtered back strip comes
		// out brighter; alpha is unchanged.
		ColorMatrix cm = new ColorMatrix();
		cm.set(new float[] {
				1, 0, 0, 0, 100,
				0, 1, 0, 0, 100,
				0, 0, 1, 0, 100,
				0, 0, 0, 1, 0 });
		cfilter = new ColorMatrixColorFilter(cm);
	}

	public Bitmap generateCurlFrame() {
		if(frameCount == 0){
			// Setting executeTime to now on the first frame makes sRatio nearly 0, so the first
			// frame shows the starting offset.
			executeTime = SystemClock.uptimeMillis();
		}
		long now = SystemClock.uptimeMillis();
		// Elapsed uptime since the previous frame, as a fraction of curlTime; with
		// curlTime of zero it is infinite or NaN.
		float sRatio = (float)(now - executeTime) / (float)curlTime;
		
		executeTime = now;

		Bitmap frame;

		if (!landscape) {
			if (isRightDirection) {
				frame = getRightDirFrame(sRatio);
			} else {
				frame = getLeftDirFrame(sRatio);
			}
		} else {
			if (isRightDirection) {
				frame = getLandscapeRightDirFrame(sRatio);
			} else {
				frame = getLandscapeLeftDirFrame(sRatio);
			}
		}

		// A null frame means offsetX had already passed its bound, so frameCount goes back to 0
		// and the next call starts timing afresh.
		if (frame != null) {
			frameCount++;
		} else {
			// animation finished, reset for the next run
			frameCount = 0;
		}

		return frame;
	}

	private Bitmap getRightDirFrame(float sRatio) {

		Bitmap frame = Bitmap.createBitmap(front.getWidth(), front.getHeight(), Bitmap.Config.RGB_565);
		canvas.setBitmap(frame);

		Paint paint = new Paint();
		canvas.drawColor(Color.TRANSPARENT);
		canvas.drawBitmap(curPage, 0, 0, paint);

		// The bound is checked before offsetX advances, so the call after the overshoot returns
		// null, while the overshooting frame itself is drawn with a clamped width.
		if (offsetX < 0 || offsetX > back.getWidth()) {
			return null;
		}

		float offsetUnit = (float)back.getWidth() * sRatio;
		// Example: back width 600, 50 ms since the last frame and curlTime 200 give sRatio 0.25
		// and offsetUnit 150, so a next-page turn moves offsetX from 0 to 150.
		offsetX = (toNxtPage) ? (offsetX + (int)offsetUnit) : (offsetX - (int)offsetUnit);

		// Clamping keeps the strip inside the back bitmap after an overshoot: 650 becomes 600 and
		// -20 becomes 0.
		int bwidth = Math.max(Math.min(offsetX, back.getWidth()), 0);
		int frontWidth = front.getWidth() - bwidth;

		if (frontWidth > 0) {
		// The front keeps its left part, because the turned width is cut from its right edge.
		Bitmap subFront = Bitmap.createBitmap(front, 0, 0 , frontWidth, front.getHeight());
		canvas.drawBitmap(subFront, 0, 0, paint);
		}

		if (bwidth > 0) {
			paint.setColorFilter(cfilter);
			Matrix matrix = new Matrix();
			matrix.setScale(-1, 1);
			// The rightmost bwidth columns of the back are flipped horizontally, and paint now
			// carries the brightening filter.
			Bitmap subBack = Bitmap.createBitmap(back, back.getWidth() - bwidth, 0, bwidth, back
					.getHeight(), matrix, false);

			// Left edge of the strip: with back width 600 and offsetX 150, x is 300 and the
			// 150-wide strip spans 300 to 450.
			int x = back.getWidth() - (offsetX * 2);

			Paint sPaint = new Paint();
			sPaint.setShadowLayer(SHADOW_WIDHT, -SHADOW_WIDHT, 0, Color.BLACK);
			sPaint.setColor(Color.argb(0x55, 0, 0, 0));
			// Translucent bands with a black shadow layer edge both sides of the strip, and the
			// strip is drawn over them last.
			canvas.drawRect(x - SHADOW_WIDHT, 0, x, back.getHeight(), sPaint);

			sPaint.setShadowLayer(SHADOW_WIDHT, SHADOW_WIDHT, 0, Color.BLACK);
			sPaint.setColor(Color.argb(0x55, 0, 0, 0));
			canvas.drawRect(x + subBack.getWidth(), 0, x + subBack.getWidth() + SHADOW_WIDHT, back.getHeight(), sPaint);

			canvas.drawBitmap(subBack, x, 0, paint);
		}

		// The frame is composed at the front bitmap's size, then scaled to width and height
		// without filtering.
		frame = Bitmap.createScaledBitmap(frame, width, height, false);

		return frame;
	}

	private Bitmap getLeftDirFrame(float sRatio) {

		Bitmap frame = Bitmap.createBitmap(front.getWidth(), front.getHeight(), Bitmap.Config.RGB_565);
		canvas.setBitmap(frame);

		Paint paint = new Paint();
		canvas.drawColor(Color.TRANSPARENT);
		canvas.drawBitmap(curPage, 0, 0, paint);

		if (offsetX < 0 || offsetX > back.getWidth()) {
			return null;
		}

		float offsetUnit = (float)back.getWidth() * sRatio;
		offsetX = (toNxtPage) ? (offsetX + (int)offsetUnit) : (offsetX - (int)offsetUnit);

		int bwidth = Math.max(Math.min(offsetX, back.getWidth()), 0);
		int frontWidth = front.getWidth() - bwidth;

		if (frontWidth > 0) {
		// Here the front keeps its right part, starting at bwidth, so the turn removes columns
		// from its left edge.
		Bitmap subFront = Bitmap.createBitmap(front, bwidth, 0, frontWidth, front.getHeight());
		canvas.drawBitmap(subFront, bwidth, 0, paint);
		}

		if (bwidth > 0) {
			paint.setColorFilter(cfilter);
			Matrix matrix = new Matrix();
			matrix.setScale(-1, 1);
			// The leftmost bwidth columns of the back, flipped, are placed starting at offsetX.
			Bitmap subBack = Bitmap.createBitmap(back, 0, 0, bwidth, back.getHeight(), matrix, false);

			Paint sPaint = new Paint();
			sPaint.setShadowLayer(SHADOW_WIDHT, -SHADOW_WIDHT, 0, Color.BLACK);
			sPaint.setColor(Color.argb(0x55, 0, 0, 0));
			canvas.drawRect(offsetX - SHADOW_WIDHT, 0, offsetX, back.getHeight(), sPaint);

			sPaint.setShadowLayer(SHADOW_WIDHT, SHADOW_WIDHT, 0, Color.BLACK);
			sPaint.setColor(Color.argb(0x55, 0, 0, 0));
			canvas.drawRect(offsetX + subBack.getWidth(), 0, offsetX + subBack.getWidth() + SHADOW_WIDHT, back.getHeight(), sPaint);

			canvas.drawBitmap(subBack, offsetX, 0, paint);
		}

		frame = Bitmap.createScaledBitmap(frame, width, height, false);

		return frame;
	}

	private Bitmap getLandscapeRightDirFrame(float sRatio) {

		Bitmap frame = Bitmap.createBitmap(front.getWidth(), front.getHeight(), Bitmap.Config.RGB_565);
		canvas.setBitmap(frame);

		Paint paint = new Paint();
		canvas.drawColor(Color.TRANSPARENT);
		canvas.drawBitmap(curPage, 0, 0, paint);

		// Landscape turns are bounded by half the back width, so a next-page turn ends after
		// offsetX passes back.getWidth() / 2.
		if (offsetX < 0 || offsetX > (back.getWidth() >> 1)) {
			return null;
		}

		// The step is still a fraction of the full back width, so the half-width range is covered
		// in half of curlTime.
		float offsetUnit = (float)back.getWidth() * sRatio;
		offsetX = (toNxtPage) ? (offsetX + (int)offsetUnit) : (offsetX - (int)offsetUnit);

		int bwidth = Math.max(Math.min(offsetX, back.getWidth()), 0);
		int frontWidth = front.getWidth() - bwidth;

		if (frontWidth > 0) {
			Bitmap subFront = Bitmap.createBitmap(front, 0, 0, frontWidth, front.getHeight());
			canvas.drawBitmap(subFront, 0, 0, paint);
		}

		if (bwidth > 0) {
			// This strip comes from the back's left edge and is neither flipped nor filtered.
			Bitmap subBack = Bitmap.createBitmap(back, 0, 0, bwidth, back.getHeight());

			// Example: back width 1200 and offsetX 300 give x = 600, so the 300-wide strip spans
			// 600 to 900.
			int x = back.getWidth() - (offsetX * 2);

			Paint sPaint = new Paint();
			sPaint.setShadowLayer(SHADOW_WIDHT, -SHADOW_WIDHT, 0, Color.BLACK);
			sPaint.setColor(Color.argb(0x55, 0, 0, 0));
			canvas.drawRect(x - SHADOW_WIDHT, 0, x, back.getHeight(), sPaint);

			sPaint.setShadowLayer(SHADOW_WIDHT, SHADOW_WIDHT, 0, Color.BLACK);
			sPaint.setColor(Color.argb(0x55, 0, 0, 0));
			canvas.drawRect(x + subBack.getWidth(), 0, x + subBack.getWidth() + SHADOW_WIDHT, back.getHeight(), sPaint);

			canvas.drawBitmap(subBack, x, 0, paint);
		}

		frame = Bitmap.createScaledBitmap(frame, width, height, false);

		return frame;
	}

	private Bitmap getLandscapeLeftDirFrame(float sRatio) {
		// Landscape turns ignore direction, so both directions draw the same layout.
		return getLandscapeRightDirFrame(sRatio);
	}

	public void setCurlTime(long mCurlTime) {
		// Because each frame divides elapsed time by curlTime, a change also affects a run already
		// in progress.
		curlTime = mCurlTime;
	}
}
