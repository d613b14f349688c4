package com.cyvoria.eReader.viewer.ppdf;

import android.graphics.Bitmap;
import android.graphics.PointF;

import org.ebookdroid.EBookMuPDFCore;
import org.ebookdroid.common.bitmaps.ByteBufferBitmap;

/**
 * Renders one part of a PDF page off the main thread. The listener says which part to draw
 * (preRender) and decides whether the result is still wanted (renderCompleted).
 */
public class RenderTask implements Runnable {

	public interface RenderTaskListener {
		RenderInfo preRender(EBookMuPDFCore core, int pageIndex, float pageWidth, float pageHeight);

		boolean renderCompleted(EBookMuPDFCore core, int pageIndex, float pageWidth, float pageHeight,
				Bitmap bmp, int width, int height, float scale, float x, float y);

		void renderError(int pageIndex, Object error);
	}

	private final EBookMuPDFCore core;
	private final int pageIndex;
	private final RenderTaskListener listener;

	public RenderTask(EBookMuPDFCore core, int pageIndex, RenderTaskListener listener) {
		this.core = core;
		this.pageIndex = pageIndex;
		this.listener = listener;
	}

	@Override
	public void run() {
		try {
			PointF size;
			synchronized (core) {
				size = core.getPageSize(pageIndex);
			}
			RenderInfo info = listener.preRender(core, pageIndex, size.x, size.y);
			if (info == null) {
				return;
			}
			Bitmap bmp = draw(core, pageIndex, size.x, size.y, info);
			if (!listener.renderCompleted(core, pageIndex, size.x, size.y, bmp, info.view_width, info.view_height,
					info.scale, info.x_point, info.y_point) && !bmp.isRecycled()) {
				bmp.recycle();
			}
		} catch (Throwable e) {
			listener.renderError(pageIndex, e);
		}
	}

	/**
	 * Draws the part of the page given by info. The core takes the part in fractions of the page,
	 * so the pixel corner and size are divided by the page size at info.scale.
	 */
	public static Bitmap draw(EBookMuPDFCore core, int pageIndex, float pageWidth, float pageHeight, RenderInfo info) {
		float w = pageWidth * info.scale;
		float h = pageHeight * info.scale;
		synchronized (core) {
			ByteBufferBitmap buffer = core.drawPage(pageIndex, Math.max(1, info.view_width), Math.max(1, info.view_height),
					info.x_point / w, info.y_point / h, (info.x_point + info.view_width) / w,
					(info.y_point + info.view_height) / h);
			return buffer.toBitmap().getBitmap();
		}
	}
}
