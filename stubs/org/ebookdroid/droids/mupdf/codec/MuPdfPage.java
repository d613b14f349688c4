// Stand-in for org.ebookdroid.droids.mupdf.codec.MuPdfPage (EBookDroid's native MuPDF codec): one PDF page, measured and rendered with Apache PDFBox.
package org.ebookdroid.droids.mupdf.codec;

import android.graphics.Bitmap;
import android.graphics.RectF;

import org.ebookdroid.common.bitmaps.ByteBufferBitmap;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

public class MuPdfPage {
	private final MuPdfDocument doc;
	private final int index;
	private final int width;
	private final int height;

	MuPdfPage(MuPdfDocument doc, int index) {
		this.doc = doc;
		this.index = index;
		synchronized (doc) {
			PDRectangle box = doc.doc.getPage(index).getCropBox();
			width = (int) box.getWidth();
			height = (int) box.getHeight();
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
		int w = Math.max(1, viewWidth), h = Math.max(1, viewHeight);
		float sx = viewWidth / (pageRect.width() * width);
		float sy = viewHeight / (pageRect.height() * height);
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, w, h);
		g.setBackground(Color.WHITE); // renderPageToGraphics clears the page with the background colour, black by default
		g.translate(-pageRect.left * width * sx, -pageRect.top * height * sy);
		synchronized (doc) {
			try {
				doc.renderer.renderPageToGraphics(index, g, sx, sy);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		g.dispose();
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(image.getRGB(0, 0, w, h, null, 0, w), 0, w, 0, 0, w, h);
		return new ByteBufferBitmap(bitmap);
	}

	/** Text search is not offered by this stand-in; no hits are returned. */
	public List<RectF> searchText(String text) {
		return Collections.emptyList();
	}

	public void recycle() {
	}
}
