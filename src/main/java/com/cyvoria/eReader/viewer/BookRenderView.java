/*
 * Draws page bitmaps from a BookViewer's PageProvider onto a SurfaceView. Every draw clears the
 * surface to white and paints one bitmap, either centred or placed by a given Matrix. Zoom
 * previews are drawn centred, and their offsets are not used.
 */
package com.cyvoria.eReader.viewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/** Surface that shows a BookViewer's pages: finished renders centred, caches and zoom previews. */
public class BookRenderView extends SurfaceView implements RenderViewAction {
	private BookViewer viewer;

	public BookRenderView(Context context) {
		super(context);
	}

	public BookRenderView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setBookViewer(BookViewer viewer) {
		this.viewer = viewer;
	}

	/**
	 * Null or recycled bitmaps are skipped. lockCanvas returns null while the surface does not
	 * exist, so draws before then are dropped. The finally block posts the canvas even if drawing
	 * throws, which releases the surface lock.
	 */
	private void drawOnSurface(Bitmap bmp, Matrix mx) {
		if (bmp == null || bmp.isRecycled()) {
			return;
		}
		SurfaceHolder holder = getHolder();
		Canvas canvas = holder.lockCanvas();
		if (canvas == null) {
			return;
		}
		try {
			canvas.drawColor(Color.WHITE);
			if (mx == null) {
				mx = new Matrix();
				// For a 1080x1920 view and an 800x1200 bitmap the offsets are 140 and 360.
				mx.setTranslate((getWidth() - bmp.getWidth()) / 2f, (getHeight() - bmp.getHeight()) / 2f);
			}
			canvas.drawBitmap(bmp, mx, null);
		} finally {
			holder.unlockCanvasAndPost(canvas);
		}
	}

	@Override
	public void onPreRender() {
	}

	@Override
	public void drawRenderCompletedBitmap(Bitmap bmp) {
		drawOnSurface(bmp, null);
	}

	@Override
	public void drawCache(Bitmap bmp, Matrix mx) {
		drawOnSurface(bmp, mx);
	}

	@Override
	public void drawZoomInPreviewImage(Bitmap zoomBmp, int mOffsetX, int mOffsetY) {
		drawOnSurface(zoomBmp, null);
	}

	@Override
	public void drawZoomOutPreviewImage(Bitmap zoomBmp, int mOffsetX, int mOffsetY) {
		drawOnSurface(zoomBmp, null);
	}
}
