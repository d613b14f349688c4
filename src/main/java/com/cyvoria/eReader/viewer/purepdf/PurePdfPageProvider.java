/*
 * Renders pure PDF books. It maps a book page index to a PDF file and a page inside that file,
 * opens the file through the content protector and a MuPDF core, and fills the two PdfOption slots
 * for single or side-by-side display. setPageIndex reuses the open core while the file path stays
 * the same; release closes the core and clears the shared bitmap and buffer pools.
 */
package com.cyvoria.eReader.viewer.purepdf;

import android.graphics.PointF;
import android.util.Log;

import com.cyvoria.eReader.viewer.BookViewer;
import com.cyvoria.eReader.viewer.pdf.PdfOption;
import com.cyvoria.eReader.viewer.pdf.PdfPageProvider;

import org.ebookdroid.EBookMuPDFCore;
import org.ebookdroid.common.bitmaps.BitmapManager;
import org.ebookdroid.common.bitmaps.ByteBufferManager;

/**
 * 提供pdf书籍内容
 */

public class PurePdfPageProvider extends PdfPageProvider{

	private static final String TAG = "PurePdfPageProvider";

	//当前页对应的书籍页码
	private int pageNo;

	//--------------------------------------------------
	// Constructor
	//--------------------------------------------------
	public PurePdfPageProvider(BookViewer viewer){
		super(viewer);
	}

	//--------------------------------------------------
	// public
	//--------------------------------------------------
	/**
	 * 设定当前需要绘制的book页面
	 * @param nPageNo
	 */
	@Override
	public synchronized boolean setPageIndex(int nPageNo) {
		boolean ret = setBasePageIndex(nPageNo);
		Log.i("PdfPageProvider", "setPageNo ret: " + ret);

		// Stores the book page number for nPageNo even when setBasePageIndex rejects the index.
		pageNo = viewer.getHamiBook().getPageNo(nPageNo);

		if (ret) {

			if (renderTask != null) {
				renderTask.cancel(true);
			}

			//按翻页方向选取的页码
			int qPage = 0;

			// The page selected by reading direction decides the file and the PDF page; in the
			// right direction, leftPage is used and options[0] becomes the primary slot.
			if (viewer.getHamiBook().isPageRightDirection()) {
				qPage = leftPage;
			} else {
				qPage = rightPage;
			}

			int otherPage = (qPage == leftPage ? rightPage : leftPage);

			StringBuffer file = new StringBuffer();

			int qIndex = viewer.getHamiBook().getPageIndex(qPage);

			pdfPage = viewer.getHamiBook().getPageIndexLocation(qIndex, file);

			PdfOption option = (viewer.getHamiBook().isPageRightDirection()) ? options[0]
					: options[1];
			PdfOption aOption = (viewer.getHamiBook().isPageRightDirection()) ? options[1]
					: options[0];

			// When a page has no file, both slots are set to -1 before throwing.
			if (pdfPage == -1) {
				option.setPageNo(-1);
				aOption.setPageNo(-1);
				throw new RuntimeException("page " + qPage + " pdf file not found!");
			}

			try {
				// The core is rebuilt only when the file path changes. If the protector step fails
				// or the open throws, false is returned and the slot page numbers are not updated.
				if (core == null || !currentPdfFile.equals(file.toString())) {
					currentPdfFile = file.toString();

					if (core != null) {
						core.onDestroy();
						core = null;
					}

					protecter = PurePdfContentProtector.getInstance(file.toString(), true);
					boolean isSuccess = protecter.deObfuscate();

					if (!isSuccess) {
						protecter = null;
						return false;
					}

					core = new EBookMuPDFCore(file.toString());
				}
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}

			pdfTotalPageNum = core.countPages();

			if (pdfTotalPageNum < 1) {
				ret = false;
			} else {
				// Landscape mode pairs the page with the next one. With 10 pages, PDF page 3 shows
				// pages 3 and 4; the last page, 9, appears only in the second slot at book index 0
				// and only in the first slot otherwise.
				if (viewer.isLandscape()) {
					if (pdfPage + 1 < pdfTotalPageNum) {
						option.setPageNo(pdfPage);
						aOption.setPageNo(pdfPage + 1);
					} else {
						if (nPageNo == 0) {
							option.setPageNo(-1);
							aOption.setPageNo(pdfPage);
						} else {
							option.setPageNo(pdfPage);
							aOption.setPageNo(-1);
						}
					}

				} else {
					option.setPageNo(pdfPage);
					aOption.setPageNo(-1);
				}
			}
		}

		return ret;
	}

	/**
	 * Calls back into the protector and drops it, destroys the core, recycles the partial bitmap,
	 * and then clears both shared pools.
	 */
	@Override
	public void release() {
		if (protecter != null) {
			protecter.obfuscate();
		}

		protecter = null;

		if (core != null) {
			core.onDestroy();
			core = null;
		}

		if (mPartBmp != null && !mPartBmp.isRecycled()) {
			mPartBmp.recycle();
		}

		ByteBufferManager.clear("");
		BitmapManager.clear("");

		System.gc();

	}

	@Override
	public int[] getPageSize() {
		// Returns the current page's size truncated to whole units, or {0,0} when no core is open.
		int size[]= null;
		if (core != null) {
			PointF p = core.getPageSize(getPageNo());
			int width = (int) p.x;
			int height = (int) p.y;
			size = new int[] { width, height };
		} else {
			size = new int[] { 0, 0 };
		}
		return size;
	}

}
