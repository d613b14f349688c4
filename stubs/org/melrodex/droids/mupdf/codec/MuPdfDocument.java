// Stand-in for org.melrodex.droids.mupdf.codec.MuPdfDocument (native MuPDF renderer): an open PDF, read with android.graphics.pdf.PdfRenderer.
package org.melrodex.droids.mupdf.codec;

import android.graphics.pdf.PdfRenderer;

public class MuPdfDocument {
	final PdfRenderer renderer;

	MuPdfDocument(PdfRenderer renderer) {
		this.renderer = renderer;
	}

	public int getPageCount() {
		synchronized (renderer) {
			return renderer.getPageCount();
		}
	}

	/** pageNumber counts from 1. */
	public MuPdfPage getPage(int pageNumber) {
		return new MuPdfPage(this, pageNumber - 1);
	}

	public void recycle() {
		synchronized (renderer) {
			renderer.close();
		}
	}
}
