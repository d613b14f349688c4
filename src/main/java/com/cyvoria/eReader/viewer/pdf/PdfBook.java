package com.cyvoria.eReader.viewer.pdf;

import com.cyvoria.eReader.viewer.purepdf.PPdfBook;

/**
 * A PDF book whose pages are one-page PDF files in the working folder, in the order of the book's
 * item rows.
 */
public class PdfBook extends PPdfBook {

	public PdfBook(String bookId, String workingDir, String aesKey) throws Exception {
		super(bookId, workingDir, aesKey);
		createPageIndex();
	}

	/** Puts the page's file into file and returns 0, the page inside that file; -1 when none. */
	@Override
	public int getPageIndexLocation(int pageIndex, StringBuffer file) {
		return super.getPageIndexLocation(pageIndex, file) >= 0 ? 0 : -1;
	}
}
