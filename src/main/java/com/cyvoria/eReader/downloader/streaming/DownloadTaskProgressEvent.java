package com.cyvoria.eReader.downloader.streaming;

/**
 * Streaming progress of one chapter or page of a book. The error form carries the message and
 * reports 100 percent, so a reader waiting for completion sees it and checks isError.
 */
public class DownloadTaskProgressEvent {
	private String userId;
	private String bookId;
	private String chapter;
	private int pageNo;
	private float percentage;
	private boolean isError;
	private String errorMsg;

	public DownloadTaskProgressEvent(String userId, String bookId, String chapter, int pageNo, float percentage) {
		this.userId = userId;
		this.bookId = bookId;
		this.chapter = chapter;
		this.pageNo = pageNo;
		this.percentage = percentage;
	}

	public DownloadTaskProgressEvent(String userId, String bookId, String chapter, int pageNo, String errorMsg) {
		this(userId, bookId, chapter, pageNo, 100f);
		this.isError = true;
		this.errorMsg = errorMsg;
	}

	public String getUserId() {
		return userId;
	}

	public String getBookId() {
		return bookId;
	}

	public String getChapter() {
		return chapter;
	}

	public int getPageNo() {
		return pageNo;
	}

	public float getPercentage() {
		return percentage;
	}

	public boolean isError() {
		return isError;
	}

	public String getErrorMsg() {
		return errorMsg;
	}
}
