/*
 * Pairs a chapter order with an available_time_t, both strings; the fields are public and also
 * have accessors, and both routes reach the same values.
 */
package com.cyvoria.eReader.server.data;

public class ServerChapterMask {

	public String chapter_order;

	public String available_time_t;

	public String getChapter_order() {
		return chapter_order;
	}

	public void setChapter_order(String chapter_order) {
		this.chapter_order = chapter_order;
	}

	public String getAvailable_time_t() {
		return available_time_t;
	}

	public void setAvailable_time_t(String available_time_t) {
		this.available_time_t = available_time_t;
	}

}
