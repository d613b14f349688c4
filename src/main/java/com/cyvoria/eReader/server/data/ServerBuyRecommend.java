/*
 * Describes one recommended book to buy: book id, name, author and large cover, a web link, target
 * platform and device, a time window and an active value. All fields are text.
 */
package com.cyvoria.eReader.server.data;

public class ServerBuyRecommend {

	private String id;
	private String book_id;
	private String book_name;
	private String book_author;
	private String pc_link;
	private String platform;
	private String start_time;
	private String end_time;
	private String book_cover_large;
	private String device;
	/**
	 * active is text, not a boolean, so callers must compare its value instead of treating it as
	 * true or false.
	 */
	private String active;

	public String getId() {
		return id;
	}

	public String getBook_id() {
		return book_id;
	}

	public String getBook_name() {
		return book_name;
	}

	public String getBook_author() {
		return book_author;
	}

	public String getPc_link() {
		return pc_link;
	}

	public String getPlatform() {
		return platform;
	}

	public String getStart_time() {
		return start_time;
	}

	public String getEnd_time() {
		return end_time;
	}

	public String getBook_cover_large() {
		return book_cover_large;
	}

	public String getDevice() {
		return device;
	}

	public String getActive() {
		return active;
	}
}
