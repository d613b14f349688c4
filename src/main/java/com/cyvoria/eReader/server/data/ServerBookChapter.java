/*
 * Plain chapter record with nine public String fields and a getter and setter for each. The
 * accessors neither validate nor convert anything. Because the fields are public, callers can also
 * use them directly, as ServerBook.clone does when it copies all nine. Every value, including the
 * order, page and trial values, is kept as text, so any caller needing a number must parse it and
 * handle null or malformed strings itself.
 */
package com.cyvoria.eReader.server.data;

public class ServerBookChapter {
	
	public String serial_no;
	public String chapter_name;
	public String chapter_page_in_chapter;
	public String chapter_order;
	/**
	 * The getter, the setter and ServerBook.clone all refer to this field by this exact name, so a
	 * rename must update all three places.
	 */
	public String chpater_modified_date;
	public String chapter_modified_date_t;
	public String trial_chapter;
	public String pdfImg;
	public String trial_pages;

	/**
	 * Like every accessor here, this only returns or stores the field.
	 */
	public String getSerial_no() {
		return serial_no;
	}

	public void setSerial_no(String serial_no) {
		this.serial_no = serial_no;
	}

	public String getChapter_name() {
		return chapter_name;
	}

	public void setChapter_name(String chapter_name) {
		this.chapter_name = chapter_name;
	}

	public String getChapter_page_in_chapter() {
		return chapter_page_in_chapter;
	}

	public void setChapter_page_in_chapter(String chapter_page_in_chapter) {
		this.chapter_page_in_chapter = chapter_page_in_chapter;
	}

	public String getChapter_order() {
		return chapter_order;
	}

	public void setChapter_order(String chapter_order) {
		this.chapter_order = chapter_order;
	}

	public String getChpater_modified_date() {
		return chpater_modified_date;
	}

	public void setChpater_modified_date(String chpater_modified_date) {
		this.chpater_modified_date = chpater_modified_date;
	}

	public String getChapter_modified_date_t() {
		return chapter_modified_date_t;
	}

	public void setChapter_modified_date_t(String chapter_modified_date_t) {
		this.chapter_modified_date_t = chapter_modified_date_t;
	}

	public String getTrial_chapter() {
		return trial_chapter;
	}

	public void setTrial_chapter(String trial_chapter) {
		this.trial_chapter = trial_chapter;
	}

	public String getPdfImg() {
		return pdfImg;
	}

	public void setPdfImg(String pdfImg) {
		this.pdfImg = pdfImg;
	}

	public String getTrial_pages() {
		return trial_pages;
	}

	public void setTrial_pages(String trial_pages) {
		this.trial_pages = trial_pages;
	}

}
