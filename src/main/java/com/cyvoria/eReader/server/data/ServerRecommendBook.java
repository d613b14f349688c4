/*
 * One recommended book with id, name, author, a picture with its width, height and color, start
 * and end times, a chapter, a page array, package ids and a list of full ServerBook records. Every
 * scalar field is a string, picture width and height included, so sizes must be parsed before use
 * in layout.
 */
package com.cyvoria.eReader.server.data;

import java.util.List;

public class ServerRecommendBook {

	private String bookId;
	private String bookName;
	private String author;
	private String pic;
	private String startTime;
	private String endTime;
	private String picWidth;
	private String picHeight;
	private String color;
	private String chapter;
	private String[] page;
	private List<String> pkgId;
	private List<ServerBook> bookInfo;

	public String getBookId() {
		return bookId;
	}

	public String getBookName() {
		return bookName;
	}

	public String getAuthor() {
		return author;
	}

	public String getPic() {
		return pic;
	}

	public String getStartTime() {
		return startTime;
	}

	public String getEndTime() {
		return endTime;
	}

	public String getPicWidth() {
		return picWidth;
	}

	public String getPicHeight() {
		return picHeight;
	}

	public String getColor() {
		return color;
	}

	public String getChapter() {
		return chapter;
	}

	/**
	 * Returns the array itself, not a copy, so changes the caller makes show in this object.
	 */
	public String[] getPage() {
		return page;
	}

	public List<String> getPkgId() {
		return pkgId;
	}

	public List<ServerBook> getBookInfo() {
		return bookInfo;
	}
}
