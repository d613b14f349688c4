// Stand-in for org.melrodex.droids.mupdf.codec.MuPdfPage (native MuPDF renderer): one PDF page, measured and rendered with android.graphics.pdf.PdfRenderer.
package org.melrodex.droids.mupdf.codec;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.pdf.PdfRenderer;

import org.melrodex.common.bitmaps.ByteBufferBitmap;

import java.util.Collections;
import java.util.List;

/** PdfRenderer allows one open page at a time, so the page is opened only while it is measured or drawn. */
public class MuPdfPage {
	private final MuPdfDocument doc;
	private final int index;
	private final int width;
	private final int height;

	MuPdfPage(MuPdfDocument doc, int index) {
		this.doc = doc;
		this.index = index;
		synchronized (doc.renderer) {
			try (PdfRenderer.Page page = doc.renderer.openPage(index)) {
				width = page.getWidth();
				height = page.getHeight();
			}
		}
	}

	/** Width in points (1/72 inch). */
	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	/**
	 * Renders the part of the page given by pageRect, in fractions of the page (0,0,1,1 is the
	 * whole page), into a viewWidth x viewHeight bitmap on white.
	 */
	public ByteBufferBitmap render(int viewWidth, int viewHeight, RectF pageRect) {
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, viewWidth), Math.max(1, viewHeight), Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.WHITE);
		float sx = viewWidth / (pageRect.width() * width);
		float sy = viewHeight / (pageRect.height() * height);
		Matrix matrix = new Matrix();
		matrix.setScale(sx, sy);
		matrix.postTranslate(-pageRect.left * width * sx, -pageRect.top * height * sy);
		synchronized (doc.renderer) {
			try (PdfRenderer.Page page = doc.renderer.openPage(index)) {
				page.render(bitmap, null, matrix, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
			}
		}
		return new ByteBufferBitmap(bitmap);
	}

	/** Text search is not available through PdfRenderer on the app's API levels; no hits are returned. */
	public List<RectF> searchText(String text) {
		return Collections.emptyList();
	}

	public void recycle() {
	}
}
