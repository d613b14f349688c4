// Stand-in for org.ebookdroid.droids.mupdf.codec.MuPdfDocument (EBookDroid's native MuPDF codec): an open PDF, read with Apache PDFBox.
package org.ebookdroid.droids.mupdf.codec;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;

import java.io.IOException;

public class MuPdfDocument {
	final PDDocument doc;
	final PDFRenderer renderer;

	MuPdfDocument(PDDocument doc) {
		this.doc = doc;
		this.renderer = new PDFRenderer(doc);
	}

	public synchronized int getPageCount() {
		return doc.getNumberOfPages();
	}

	/** pageNumber counts from 1. */
	public MuPdfPage getPage(int pageNumber) {
		return new MuPdfPage(this, pageNumber - 1);
	}

	public synchronized void recycle() {
		try {
			doc.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
