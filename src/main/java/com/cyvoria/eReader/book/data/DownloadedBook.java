/*
 * Record of one downloaded book for display. Every value comes in through the single constructor
 * and is read back only through getters. The fields are package-private, so classes in this
 * package can still write them directly.
 */
package com.cyvoria.eReader.book.data;

/**
 * 已下载书籍实体类
 *
 */
public class DownloadedBook {
	
	String bookCoverLargeURL;		//封面URL
	String bookId;					//书的ID
	String bookName;				//书的名字
	String isbnId;					//isbn
	String publishTime;				//出版时间
	/**
	 * 是否显示更多叠加层 <br>
	 * false代表不是系列书，true代表是系列书
	 */
	int seriesNumber;	//是否是系列书
	/**
	 * 是否已下载，已下载的书籍list中的字段值为DOWNLOAD_FINISH
	 */
	String isDownloaded;
	/**
	 * 书籍的状态，有3种状态<br>
	 * -1代表书籍不是多媒体书籍<br>
	 * 1代表书籍是已经显示出来的多媒体书籍（Multimedia - ON）<br> 
	 * 3代表书籍是没有显示出来的多媒体书籍（Multimedia - OFF）
	 */
	int multiCount;			//是否是多媒体书籍
	boolean is18X;					//是否是成人向图书
	boolean isGeneralBook;			//判断是否为普通图书
	String format; 					//图书格式，.pdf .epub等
	int multiMedia;				//判断是否为多媒体书籍
	String lastReadTime;			//最近阅读时间
	/**
	 * Stored exactly as passed to the constructor; nothing here limits its range.
	 */
	double accumulationRate; 		//累积阅读率
	
	/**
	 * The parameter order differs from the field order: publishTime comes fourth and isbnId fifth.
	 * Because both are strings, swapping them still compiles. isDownloaded is not a parameter, so
	 * it stays null unless code in this package assigns it.
	 */
	public DownloadedBook(String bookCoverLargeURL, String bookId,
			String bookName, String publishTime, String isbnId,
			int seriesNumber, int multiCount, boolean is18x,
			boolean isGeneralBook, String format, int multiMedia,
			String lastReadTime, double accumulationRate) {
		super();
		this.bookCoverLargeURL = bookCoverLargeURL;
		this.bookId = bookId;
		this.bookName = bookName;
		this.publishTime = publishTime;
		this.isbnId = isbnId;
		this.seriesNumber = seriesNumber;
		this.multiCount = multiCount;
		is18X = is18x;
		this.isGeneralBook = isGeneralBook;
		this.format = format;
		this.multiMedia = multiMedia;
		this.lastReadTime = lastReadTime;
		this.accumulationRate = accumulationRate;
	}
	
	public String getBookCoverLargeURL() {
		return bookCoverLargeURL;
	}

	public String getBookId() {
		return bookId;
	}
	
	public String getBookName() {
		return bookName;
	}

	public String getPublishTime() {
		return publishTime;
	}

	public String getIsbnId() {
		return isbnId;
	}

	public int getSeriesNumber() {
		return seriesNumber;
	}

	public String getIsDownloaded() {
		return isDownloaded;
	}

	public int getMultiCount() {
		return multiCount;
	}
	
	public boolean Is18X() {
		return is18X;
	}

	public boolean isGeneralBook() {
		return isGeneralBook;
	}

	public String getFormat() {
		return format;
	}

	public int getMultiMedia() {
		return multiMedia;
	}

	public String getLastReadTime() {
		return lastReadTime;
	}

	public double getAccumulationRate() {
		return accumulationRate;
	}
}
