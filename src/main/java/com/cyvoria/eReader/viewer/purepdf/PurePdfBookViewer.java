/*
 * Viewer for pure PDF books that always uses a PurePdfPageProvider and moves one book page per
 * turn. prevPage and nextPage map the provider's current page to a book index and shift it by one.
 * They return the new index, or -1 at either end of the book.
 */
package com.cyvoria.eReader.viewer.purepdf;

import android.util.Log;
import android.widget.Toast;

import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.viewer.BookViewer;
import com.cyvoria.eReader.viewer.PageProvider;
import com.cyvoria.eReader.viewer.PdfOnGestureListener;

/**
 * 对Pdf阅读器的封装，将PageProvider的实现类设置给父类
 */

public class PurePdfBookViewer extends BookViewer {

	private PurePdfPageProvider purepdfPageProvider;

	//--------------------------------------------------
	// Constructor
	//--------------------------------------------------
	public PurePdfBookViewer(PdfOnGestureListener pdfOnGestureListener) {
		this(pdfOnGestureListener, 0);
	}

	/**
	 * 构造函数
	 * @param pdfOnGestureListener
	 * @param pageCount
	 */
	public PurePdfBookViewer(PdfOnGestureListener pdfOnGestureListener, int pageCount){
		super(pdfOnGestureListener, pageCount);

		// Requires purepdfPageProvider to be assigned by the time super returns, because it is
		// dereferenced directly.
		purepdfPageProvider.initPdfOptionsSize();

	}

	//--------------------------------------------------
	// public
	//--------------------------------------------------
	@Override
	public PageProvider createPageProvider() {
		PageProvider pageProvider = null;

		purepdfPageProvider = new PurePdfPageProvider(this);
		pageProvider = purepdfPageProvider;

		return pageProvider;
	}

	//--------------------------------------------------
	// 前后翻页
	//--------------------------------------------------
	@Override
	public int prevPage() {
        Log.i("BookViewer", "prevPage");
		//判断是否可以到达前一页
		int ret = -1;
		// At the first page nothing moves: a short toast is shown and -1 is returned.
		if (!hasPrevPage()){
			Toast.makeText(HBApplication.getAppContext(), "已經是頁首", Toast.LENGTH_SHORT).show();
			return ret;
		}

		// Maps the provider's page number to a book index; for example, index 5 sets base index 4
		// and returns 4.
		int nActualPageNo = book.getPageIndex(pageProvider.getPageNo());

		pageProvider.setBasePageIndex(nActualPageNo - 1);

		ret = nActualPageNo - 1;

		return ret;

	}

	@Override
	public int nextPage() {
        Log.i("BookViewer", "nextPage");
		//判断是否可以到达下一页
		int ret = -1;
		if (!hasNextPage()){
			// At the last page, the end dialog is shown if one has been set, and the position
			// stays where it is.
			if(mEndDialog != null) {
				mEndDialog.show();
			}
			return ret;
		}

		int nActualPageNo = book.getPageIndex(pageProvider.getPageNo());

		pageProvider.setBasePageIndex(nActualPageNo + 1);

		ret = nActualPageNo + 1;

		return ret;
	}
}
