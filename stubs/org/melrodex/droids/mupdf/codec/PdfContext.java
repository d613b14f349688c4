// Stand-in for org.melrodex.droids.mupdf.codec.PdfContext (native MuPDF renderer): opens PDF files, here with Apache PDFBox.
package org.melrodex.droids.mupdf.codec;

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
