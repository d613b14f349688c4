/*
 * Describes one banner article entry: book, chapter and banner ids, display texts, picture sizes,
 * a time window and the packages it belongs to. Every field is text except the pkgId array.
 */
package com.cyvoria.eReader.server.data;

public class ServerBannerArticles {

	private String id;
	private String product_id;
	private String bookName;
	private String title;
	private String chapter_id;
	private String banner_id;
	/**
	 * trial_pages is text; parse it before using it as a page count.
	 */
	private String trial_pages;
	private String order_url;
	private String ISBN;
	private String button_name;
	private String description;
	private String pic;
	/**
	 * Picture width and height are text and null when unset.
	 */
	private String picWidth;
	private String picHeight;
	private String logoPic;
	/**
	 * Start and end times are text; this class does no comparison against the clock.
	 */
	private String start_time;
	private String end_time;
	private String content;
	private String priority;
	private String cat_id;
	private String[] pkgId;

	public String getId() {
		return id;
	}

	public String getProduct_id() {
		return product_id;
	}

	public String getBookName() {
		return bookName;
	}

	public String getTitle() {
		return title;
	}

	public String getChapter_id() {
		return chapter_id;
	}

	public String getBanner_id() {
		return banner_id;
	}

	public String getTrial_pages() {
		return trial_pages;
	}

	public String getOrder_url() {
		return order_url;
	}

	public String getISBN() {
		return ISBN;
	}

	public String getButton_name() {
		return button_name;
	}

	public String getDescription() {
		return description;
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

	public String getStart_time() {
		return start_time;
	}

	public String getEnd_time() {
		return end_time;
	}

	public String getContent() {
		return content;
	}

	public String getPriority() {
		return priority;
	}

	public String getCat_id() {
		return cat_id;
	}

	/**
	 * Returns the array itself without copying, so writes to its elements change this object.
	 */
	public String[] getPkgId() {
		return pkgId;
	}
}
