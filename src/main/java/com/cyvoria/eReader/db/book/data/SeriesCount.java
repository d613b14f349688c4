/*
 * Carries a user id, a series count and a book version through plain getters and setters.
 * seriesCount starts at -1 rather than 0, so an instance whose count was never set can be told
 * apart from one set to zero.
 */
package com.cyvoria.eReader.db.book.data;

public class SeriesCount {
	private String userId;
	public int seriesCount = -1;
	public String bookVersion;
	
	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}
	
	public int getSeriesCount() {
		return seriesCount;
	}

	public void setSeriesCount(int seriesCount) {
		this.seriesCount = seriesCount;
	}

	public String getBookVersion() {
		return bookVersion;
	}

	public void setBookVersion(String bookVersion) {
		this.bookVersion = bookVersion;
	}

}
