/*
 * Chooses the PDF page provider from the stored hardware level and, once construction finishes,
 * sizes that provider's render options. createPageProvider records its choice in the static
 * isHighDevice flag, and the constructor reads that flag to call initPdfOptionsSize on the
 * matching provider field.
 */
package com.cyvoria.eReader.viewer.pdf;

import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.viewer.BookViewer;
import com.cyvoria.eReader.viewer.PageProvider;
import com.cyvoria.eReader.viewer.PdfOnGestureListener;

/**
 * 对Pdf阅读器的封装，将PageProvider的实现类设置给父类
 */

public class PdfBookViewer extends BookViewer {

	/**
	 * Static, so the most recent createPageProvider call by any instance decides which provider
	 * the next constructor initializes.
	 */
	private static boolean isHighDevice = true;

	private PdfPageProvider pdfPageProvider;

	private ExPdfPageProvider exPdfPageProvider;

	//--------------------------------------------------
	// Constructor
	//--------------------------------------------------
	public PdfBookViewer(PdfOnGestureListener pdfOnGestureListener) {
		this(pdfOnGestureListener, 0);
	}

	/**
	 * 构造函数
	 * @param pdfOnGestureListener
	 * @param pageCount
	 */
	public PdfBookViewer(PdfOnGestureListener pdfOnGestureListener, int pageCount){
		super(pdfOnGestureListener, pageCount);
		// The provider field that isHighDevice selects must be non-null by the time super returns,
		// because it is dereferenced directly.
		if (isHighDevice) {
			exPdfPageProvider.initPdfOptionsSize();
		} else {
			pdfPageProvider.initPdfOptionsSize();
		}

	}

	//--------------------------------------------------
	// public
	//--------------------------------------------------
	@Override
	public PageProvider createPageProvider() {
		// "1" selects PdfPageProvider; "2" or any other value selects ExPdfPageProvider.
		String hardwareLevel = UserPreferencesManager.getInstance().getHardwareLevel();

		PageProvider pageProvider = null;

		if ("1".equals(hardwareLevel)) {
			isHighDevice = false;
			pdfPageProvider = new PdfPageProvider(this);
			pageProvider = pdfPageProvider;
		} else {
			isHighDevice = true;
			exPdfPageProvider = new ExPdfPageProvider(this);
			pageProvider = exPdfPageProvider;
		}

		return pageProvider;
	}

	/**
	 * 对View大小初始化
	 * @param width
	 * @param height
	 */
	@Override
	public void setViewPort(int width, int height) {
		super.setViewPort(width, height);
	}

	@Override
	public void fitPage() {
		super.fitPage();
	}


}
