/*
 * Holds the render settings a page provider passes on for one page: page number, zoom, drawing
 * size, top-left offset, and the gray and image-skip flags. Zoom is kept as an integer in
 * thousandths.
 */
package com.cyvoria.eReader.viewer.pdf;

import android.graphics.Point;

import com.kland.pdf.PDF;

/**
 * pdf阅读阅读参数设定，通过pageprovider,实现页数，放大比例，尺寸的设定
 */

public class PdfOption
{

	// 放大比例的基数
	private final int zoom = 1000;

	// 页面索引
	private int pageNo = 0;

	// 放大比例
	private int zoomScale = zoom;

	/**
	 * getSize returns this object itself, so a caller that changes its width or height changes
	 * this option.
	 */
	private PDF.Size size;

	/**
	 * Never handed out directly: getTopLeftPt returns a copy and the setters replace the Point.
	 */
	private Point tlPt;

	private boolean gray = false;

	// 是否跳过图片
	private boolean skipImage = false;

	protected PdfOption(int width, int height)
	{
		size = new PDF.Size(width, height);

		this.tlPt = new Point(0, 0);
	}

	/**
	 * 拷贝构造，获得一个option的备份
	 * @param option
	 */
	protected PdfOption(PdfOption option)
	{
		this.pageNo = option.pageNo;
		this.zoomScale = option.zoomScale;
		this.gray = option.gray;
		this.skipImage = option.skipImage;

		// New Size and Point objects, so the copy and the source share no mutable state.
		size = new PDF.Size(option.getSize().width, option.getSize().height);

		this.tlPt = new Point(option.getTopLeftPt());

	}
	
	protected PdfOption() {
		this(0, 0);
	}

	public void setPageNo(int pageNo)
	{
		this.pageNo = pageNo;
	}

	/**
	 * 获取缩放比例
	 * 
	 * @return
	 */
	public float getScale()
	{
		return (zoomScale * 0.001F);
	}

	public void setScale(float zoomScale)
	{
		// Truncates to an integer: setScale(1.5f) stores 1500, while setScale(0.0015f) stores 1,
		// and getScale then returns 0.001.
		this.zoomScale = (int) (zoom * zoomScale);
	}

	/**
	 * 设定绘制区域的尺寸
	 * @param width
	 * @param height
	 */
	public void setSize(int width, int height)
	{
		size.width = width;
		size.height = height;
	}

	public PDF.Size getSize()
	{
		return size;
	}

	public void setGray(boolean gray)
	{
		this.gray = gray;
	}

	public void skipImage(boolean skipImage)
	{
		this.skipImage = skipImage;
	}

	public void setTopLeftPt(Point pt)
	{
		setTopLeftPt(pt.x, pt.y);
	}

	public int getPageNo()
	{
		return pageNo;
	}

	public Point getTopLeftPt()
	{
		return new Point(tlPt);
	}

	public void setTopLeftPt(int x, int y)
	{
		this.tlPt = new Point(x, y);
	}

	public int getZoomScale()
	{
		return this.zoomScale;
	}

	public boolean getGray()
	{
		return this.gray;
	}

	public boolean getSkipImage()
	{
		return this.skipImage;
	}
}
