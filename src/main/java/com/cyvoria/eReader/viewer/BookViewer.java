package com.cyvoria.eReader.viewer;

import android.app.Dialog;
import android.view.View;

/**
 * A page viewer: joins a book, a PageProvider (made by the subclass), the view that shows the
 * pages and the gesture listener. Keeps the viewport, the fit-page scale and the zoom limits.
 */
public abstract class BookViewer {
	public final float SCALE_MAX = 5.0f;

	protected HamiBook book;
	protected PageProvider pageProvider;
	protected Dialog mEndDialog;
	public int vWidth;
	public int vHeight;
	/** The scale at which the page fits the viewport. */
	public float fitScale = 1.0f;

	private final PdfOnGestureListener gestureListener;
	private PdfGestureFilter gestureFilter;
	private RenderViewAction renderViewAction;
	private OnRenderListener onRenderListener;
	private boolean keepScaleSetting;

	public BookViewer(PdfOnGestureListener listener, int pageCount) {
		this.gestureListener = listener;
		if (listener != null) {
			listener.setViewer(this);
		}
		pageProvider = createPageProvider();
	}

	public abstract PageProvider createPageProvider();

	public PageProvider getPageProvider() {
		return pageProvider;
	}

	public HamiBook getHamiBook() {
		return book;
	}

	public void setHamiBook(HamiBook book) {
		this.book = book;
	}

	/** Touches on the view go to the gesture listener. */
	public void setActionView(View view) {
		gestureFilter = new PdfGestureFilter(view.getContext(), gestureListener);
		view.setOnTouchListener((v, event) -> gestureFilter.onTouchEvent(event));
	}

	public void setRenderViewAction(RenderViewAction action) {
		this.renderViewAction = action;
	}

	public RenderViewAction getRenderViewAction() {
		return renderViewAction;
	}

	public void setOnRenderListener(OnRenderListener listener) {
		this.onRenderListener = listener;
	}

	public OnRenderListener getOnRenderListener() {
		return onRenderListener;
	}

	public void setEndDialog(Dialog dialog) {
		this.mEndDialog = dialog;
	}

	public void setViewPort(int width, int height) {
		vWidth = width;
		vHeight = height;
		fitPage();
	}

	public int[] getViewPort() {
		return new int[]{vWidth, vHeight};
	}

	public boolean isLandscape() {
		return vWidth > vHeight;
	}

	/** Scale that fits the current page into the viewport; 1 while either size is unknown. */
	public float fitPageScale() {
		int[] size = pageProvider.getPageSize();
		if (size[0] <= 0 || size[1] <= 0 || vWidth <= 0 || vHeight <= 0) {
			return 1.0f;
		}
		return Math.min(vWidth / (float) size[0], vHeight / (float) size[1]);
	}

	/** Brings the zoom back to fit-page, unless the scale is kept between pages. */
	public void fitPage() {
		if (book == null) {
			return;
		}
		fitScale = fitPageScale();
		if (!keepScaleSetting || pageProvider.scaleRatio < fitScale) {
			pageProvider.scale(fitScale);
		}
	}

	public float getScaleRatio() {
		return pageProvider.scaleRatio;
	}

	/** Zoom relative to fit-page (1 = fit). */
	public float getScaleKeep() {
		return pageProvider.scaleRatio / fitScale;
	}

	public boolean isKeepScaleSetting() {
		return keepScaleSetting;
	}

	public void setKeepScaleSetting(boolean keep) {
		this.keepScaleSetting = keep;
	}

	/** Multiplies the zoom by factor, kept between fit-page and SCALE_MAX. */
	public void scale(float factor) {
		float target = Math.max(fitScale, Math.min(SCALE_MAX, pageProvider.scaleRatio * factor));
		pageProvider.scale(target);
	}

	public boolean setPageIndex(int index) {
		boolean ret = pageProvider.setPageIndex(index);
		if (ret) {
			fitPage();
		}
		return ret;
	}

	public void render() {
		pageProvider.render();
	}

	public boolean isRendering() {
		return pageProvider.isRendering();
	}

	private int step() {
		return isLandscape() ? 2 : 1;
	}

	public boolean hasPrevPage() {
		return book != null && pageProvider.pageIndex > 0;
	}

	public boolean hasNextPage() {
		return book != null && pageProvider.pageIndex + step() < book.getTotalPageNum();
	}

	/** Moves the reading position back; returns the new index, or -1 at the first page. */
	public int prevPage() {
		if (!hasPrevPage()) {
			return -1;
		}
		int index = Math.max(0, pageProvider.pageIndex - step());
		pageProvider.setBasePageIndex(index);
		return index;
	}

	/** Moves the reading position on; at the end shows the end dialog and returns -1. */
	public int nextPage() {
		if (!hasNextPage()) {
			if (mEndDialog != null) {
				mEndDialog.show();
			}
			return -1;
		}
		int index = pageProvider.pageIndex + step();
		pageProvider.setBasePageIndex(index);
		return index;
	}

	public void release() {
		pageProvider.release();
	}
}
