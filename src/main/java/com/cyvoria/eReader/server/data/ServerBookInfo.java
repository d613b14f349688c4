/*
 * Carries one book's metadata as private fields behind the getter and setter pairs required by
 * IBookInfo, so code that works through the interface can read or fill it without knowing this
 * class. Each accessor only returns or assigns its field, with no validation, defaulting or
 * conversion, and dates, versions and flags all stay strings. The two list fields are stored and
 * returned by reference, so a caller that changes a list it passed in or got back changes this
 * object's state.
 */
package com.cyvoria.eReader.server.data;

import java.util.List;

public class ServerBookInfo implements IBookInfo {

	private String book_id;

	/**
	 * Kept apart from book_id; nothing in this class ties the two values together.
	 */
	private String bookdata_id;

	private String book_name;

	private String desc;

	/**
	 * modified_date and modified_date_t are two independent strings; neither is derived from or
	 * checked against the other here.
	 */
	private String modified_date;

	private String modified_date_t;

	private String book_version;

	/**
	 * Chapters as ServerBookChapter entries, in whatever order the setter received them.
	 */
	private List<ServerBookChapter> book_chapter;

	private String book_author;

	private String book_cp;

	private String ISBN;

	private String book_isbn_name;

	private String format;

	/**
	 * The four cover fields from here on are each set and read on their own; a null is returned as
	 * null, with no fallback to another size.
	 */
	private String book_cover;

	private String book_cover_large;

	private String book_cover_huge;

	private String book_cover_giant;

	private String book_product_name_pinyin;

	private String book_author_pinyin;

	private String book_cp_pinyin;

	/**
	 * Each ServerChapterMask pairs a chapter_order with an available_time_t, both strings; this
	 * class does not match them to book_chapter entries.
	 */
	private List<ServerChapterMask> chapter_mask;

	/**
	 * The three fields from here on hold flags as strings, so a caller must compare the text
	 * itself; no boolean is derived here.
	 */
	private String has_ar_images;

	private String summary_flag;

	private String tts_audio_flag;

	@Override
	public String getBook_id() {
		return book_id;
	}

	@Override
	public void setBook_id(String book_id) {
		this.book_id = book_id;
	}

	@Override
	public String getBookdata_id() {
		return bookdata_id;
	}

	@Override
	public void setBookdata_id(String bookdata_id) {
		this.bookdata_id = bookdata_id;
	}

	@Override
	public String getBook_name() {
		return book_name;
	}

	@Override
	public void setBook_name(String book_name) {
		this.book_name = book_name;
	}

	@Override
	public String getDesc() {
		return desc;
	}

	@Override
	public void setDesc(String desc) {
		this.desc = desc;
	}

	@Override
	public String getModified_date() {
		return modified_date;
	}

	@Override
	public void setModified_date(String modified_date) {
		this.modified_date = modified_date;
	}

	@Override
	public String getModified_date_t() {
		return modified_date_t;
	}

	@Override
	public void setModified_date_t(String modified_date_t) {
		this.modified_date_t = modified_date_t;
	}

	@Override
	public String getBook_version() {
		return book_version;
	}

	@Override
	public void setBook_version(String book_version) {
		this.book_version = book_version;
	}

	/**
	 * Returns the same list instance that was set, not a copy, and null if none was set.
	 */
	@Override
	public List<ServerBookChapter> getBook_chapter() {
		return book_chapter;
	}

	@Override
	public void setBook_chapter(List<ServerBookChapter> book_chapter) {
		this.book_chapter = book_chapter;
	}

	@Override
	public String getBook_author() {
		return book_author;
	}

	@Override
	public void setBook_author(String book_author) {
		this.book_author = book_author;
	}

	@Override
	public String getBook_cp() {
		return book_cp;
	}

	@Override
	public void setBook_cp(String book_cp) {
		this.book_cp = book_cp;
	}

	@Override
	public String getISBN() {
		return ISBN;
	}

	/**
	 * The parameter is spelled iSBN, so the field ISBN can be assigned without this.
	 */
	@Override
	public void setISBN(String iSBN) {
		ISBN = iSBN;
	}

	@Override
	public String getBook_isbn_name() {
		return book_isbn_name;
	}

	@Override
	public void setBook_isbn_name(String book_isbn_name) {
		this.book_isbn_name = book_isbn_name;
	}

	@Override
	public String getFormat() {
		return format;
	}

	@Override
	public void setFormat(String format) {
		this.format = format;
	}

	@Override
	public String getBook_cover() {
		return book_cover;
	}

	@Override
	public void setBook_cover(String book_cover) {
		this.book_cover = book_cover;
	}

	@Override
	public String getBook_cover_large() {
		return book_cover_large;
	}

	@Override
	public void setBook_cover_large(String book_cover_large) {
		this.book_cover_large = book_cover_large;
	}

	@Override
	public String getBook_cover_huge() {
		return book_cover_huge;
	}

	@Override
	public void setBook_cover_huge(String book_cover_huge) {
		this.book_cover_huge = book_cover_huge;
	}

	@Override
	public String getBook_cover_giant() {
		return book_cover_giant;
	}

	@Override
	public void setBook_cover_giant(String book_cover_giant) {
		this.book_cover_giant = book_cover_giant;
	}

	@Override
	public String getBook_product_name_pinyin() {
		return book_product_name_pinyin;
	}

	@Override
	public void setBook_product_name_pinyin(String book_product_name_pinyin) {
		this.book_product_name_pinyin = book_product_name_pinyin;
	}

	@Override
	public String getBook_author_pinyin() {
		return book_author_pinyin;
	}

	@Override
	public void setBook_author_pinyin(String book_author_pinyin) {
		this.book_author_pinyin = book_author_pinyin;
	}

	@Override
	public String getBook_cp_pinyin() {
		return book_cp_pinyin;
	}

	@Override
	public void setBook_cp_pinyin(String book_cp_pinyin) {
		this.book_cp_pinyin = book_cp_pinyin;
	}

	@Override
	public List<ServerChapterMask> getChapter_mask() {
		return chapter_mask;
	}

	/**
	 * Stores the given list reference as is; a null argument clears the masks.
	 */
	@Override
	public void setChapter_mask(List<ServerChapterMask> chapter_mask) {
		this.chapter_mask = chapter_mask;
	}

	@Override
	public String getHas_ar_images() {
		return has_ar_images;
	}

	@Override
	public void setHas_ar_images(String has_ar_images) {
		this.has_ar_images = has_ar_images;
	}

	@Override
	public String getSummary_flag() {
		return summary_flag;
	}

	@Override
	public void setSummary_flag(String summary_flag) {
		this.summary_flag = summary_flag;
	}

	@Override
	public String getTts_audio_flag() {
		return tts_audio_flag;
	}

	@Override
	public void setTts_audio_flag(String tts_audio_flag) {
		this.tts_audio_flag = tts_audio_flag;
	}

}
