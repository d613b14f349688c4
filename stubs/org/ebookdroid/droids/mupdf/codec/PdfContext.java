// Stand-in for org.ebookdroid.droids.mupdf.codec.PdfContext (EBookDroid's native MuPDF codec): opens PDF files, here with Apache PDFBox.
package org.ebookdroid.droids.mupdf.codec;

import org.apache.pdfbox.Loader;

import java.io.File;
import java.io.IOException;

public class PdfContext {

	/** Throws RuntimeException when the file cannot be opened. */
	public MuPdfDocument openDocument(String fileName, String password) {
		try {
			return new MuPdfDocument(Loader.loadPDF(new File(fileName), password));
		} catch (IOException e) {
			throw new RuntimeException("cannot open " + fileName, e);
		}
	}
}
