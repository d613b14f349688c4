package com.cyvoria.eReader.viewer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.AsyncTask;

/**
 * Supplies a BookViewer with page bitmaps: keeps the current reading position (the page numbers
 * shown on the left and right), the absolute zoom and the running render. Subclasses open the
 * book's files and draw the pages.
 */
public abstract class PageProvider {
	/** Scale at or under which a page is drawn directly, without a cached full page. */
	public static final float SCALE_MIN = 1.0f;

	protected BookViewer viewer;
	protected float scaleRatio = 1.0f;
	/** Reading position (index in the book's page order). */
	protected int pageIndex = -1;
	/** Page numbers shown on the left and right (the same page in portrait). */
	protected int leftPage = -1;
	protected int rightPage = -1;
	protected RenderTask renderTask;
	protected Bitmap renderedBmp;

	public PageProvider(BookViewer viewer) {
		this.viewer = viewer;
	}

	/** Renders the current page in the background and hands it to the viewer's view and listener. */
	public class RenderTask extends AsyncTask<Void, Void, Bitmap> {
		@Override
		protected void onPreExecute() {
			if (getRenderViewAction() != null) {
				getRenderViewAction().onPreRender();
			}
			if (viewer.getOnRenderListener() != null) {
				viewer.getOnRenderListener().onPreRender();
			}
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			return getPageBitmap(this);
		}

		@Override
		protected void onPostExecute(Bitmap bmp) {
			if (bmp == null) {
				return;
			}
			renderedBmp = bmp;
			if (getRenderViewAction() != null) {
				getRenderViewAction().drawRenderCompletedBitmap(bmp);
			}
			if (viewer.getOnRenderListener() != null) {
				viewer.getOnRenderListener().onRenderCompleted(bmp);
			}
		}
	}

	public abstract Bitmap getPageBitmap(RenderTask task);

	/** {width, height} of the current page (both pages side by side in landscape) at scale 1. */
	public abstract int[] getPageSize();

	/** Size of the rendered area: the scaled page clipped to the viewport. */
	public abstract int[] getRenderSize();

	public abstract void offset(int x, int y);

	public abstract int[] getPivot();

	public abstract int[] getPivot(float scaleRatio);

	public abstract int[] getLeftTopPivot();

	public abstract Bitmap getPreThumbImg();

	public abstract Bitmap getNxtThumbImg();

	public abstract Bitmap getPrePreviewImg();

	public abstract Bitmap getNxtPreviewimg();

	public abstract Bitmap getThumbImg();

	public abstract Bitmap getPreviewImg();

	/** Moves the reading position only: sets the shown page numbers without opening a file. */
	public boolean setBasePageIndex(int index) {
		HamiBook book = viewer.getHamiBook();
		if (book == null || index < 0 || index >= book.getTotalPageNum()) {
			return false;
		}
		pageIndex = index;
		int first = book.getPageNo(index);
		int second = viewer.isLandscape() ? book.getPageNo(index + 1) : first;
		if (book.isPageRightDirection()) {
			leftPage = first;
			rightPage = second;
		} else {
			rightPage = first;
			leftPage = second;
		}
		return true;
	}

	public boolean setPageIndex(int index) {
		return setBasePageIndex(index);
	}

	/** Page number of the page read first at the current position. */
	public int getPageNo() {
		HamiBook book = viewer.getHamiBook();
		return book == null ? -1 : book.getPageNo(pageIndex);
	}

	/** Sets the absolute zoom. */
	public void scale(float scaleRatio) {
		if (scaleRatio > 0) {
			this.scaleRatio = scaleRatio;
		}
	}

	public void render() {
		if (renderTask != null) {
			renderTask.cancel(true);
		}
		renderTask = new RenderTask();
		renderTask.execute();
	}

	public boolean isRendering() {
		return renderTask != null && renderTask.getStatus() != AsyncTask.Status.FINISHED;
	}

	public RenderViewAction getRenderViewAction() {
		return viewer.getRenderViewAction();
	}

	/** The last finished page bitmap. */
	public Bitmap getRenderedImg() {
		return renderedBmp;
	}

	/**
	 * A quick preview of the viewport zoomed by scaleFactor and moved by the offset, drawn from
	 * the last rendered page; null before the first render.
	 */
	public Bitmap createViewPortCahceImg(float scaleFactor, float vpOffsetX, float vpOffsetY) {
		if (renderedBmp == null || renderedBmp.isRecycled()) {
			return null;
		}
		int w = renderedBmp.getWidth();
		int h = renderedBmp.getHeight();
		Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
		Matrix mx = new Matrix();
		mx.setScale(scaleFactor, scaleFactor, w / 2f, h / 2f);
		mx.postTranslate(vpOffsetX, vpOffsetY);
		new Canvas(out).drawBitmap(renderedBmp, mx, null);
		return out;
	}

	public void release() {
		if (renderTask != null) {
			renderTask.cancel(true);
			renderTask = null;
		}
		renderedBmp = null;
	}
}
