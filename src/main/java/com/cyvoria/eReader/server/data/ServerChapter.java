/*
 * Describes one article chapter with its book, order, pictures, time window, color, top and
 * priority values, counts, ppdf_id, category and packages. Almost every field is text.
 */
package com.cyvoria.eReader.server.data;

/** One recommended article chapter; the counts are numbers sent as text. */
public class ServerChapter {

	private String id;
	private String bookId;
	private String bookName;
	private String title;
	/**
	 * chapterOrder is text, so sorting it as a string puts "10" before "2"; parse it first.
	 */
	private String chapterOrder;
	private String pic;
	private String picWidth;
	private String picHeight;
	private String logoPic;
	private String startTime;
	/**
	 * Start and end times are text; any check against them happens outside this class.
	 */
	private String endTime;
	private String content;
	private String color;
	private String top;
	private String priority;
	private String likeCount;
	private String readLaterCount;
	private String readCount;
	private String ppdf_id;
	private String category;
	private String[] pkgId;

	public String getId() {
		return id;
	}

	public String getBookId() {
		return bookId;
	}

	public String getBookName() {
		return bookName;
	}

	public String getTitle() {
		return title;
	}

	public String getChapterOrder() {
		return chapterOrder;
	}

	public String getPic() {
		return pic;
	}

	public String getPicWidth() {
		return picWidth;
	}

	public String getPicHeight() {
		return picHeight;
	}

	public String getLogoPic() {
		return logoPic;
	}

	public String getStartTime() {
		return startTime;
	}

	public String getEndTime() {
		return endTime;
	}

	public String getContent() {
		return content;
	}

	public String getColor() {
		return color;
	}

	public String getTop() {
		return top;
	}

	public String getPriority() {
		return priority;
	}

	public String getLikeCount() {
		return likeCount;
	}

	public String getReadLaterCount() {
		return readLaterCount;
	}

	public String getReadCount() {
		return readCount;
	}

	public String getPpdf_id() {
		return ppdf_id;
	}

	public String getCategory() {
		return category;
	}

	/**
	 * Returns the array itself without copying, so writes to its elements change this object.
	 */
	public String[] getPkgId() {
		return pkgId;
	}
}
