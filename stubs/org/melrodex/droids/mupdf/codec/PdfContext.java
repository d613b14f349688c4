// Stand-in for org.melrodex.droids.mupdf.codec.PdfContext (native MuPDF renderer): opens PDF files, here with android.graphics.pdf.PdfRenderer.
package org.melrodex.droids.mupdf.codec;

import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;

public class PdfContext {

	/** PdfRenderer opens no password-protected files, so the password is not used. Throws RuntimeException when the file cannot be opened. */
	public MuPdfDocument openDocument(String fileName, String password) {
		try {
			ParcelFileDescriptor fd = ParcelFileDescriptor.open(new File(fileName), ParcelFileDescriptor.MODE_READ_ONLY);
			return new MuPdfDocument(new PdfRenderer(fd));
		} catch (IOException | SecurityException e) {
			throw new RuntimeException("cannot open " + fileName, e);
		}
	}
}
