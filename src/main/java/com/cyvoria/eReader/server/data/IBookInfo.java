/*
 * Declares a getter and setter pair for each piece of book metadata, so callers can read or fill a
 * book record without depending on a concrete class. The metadata covers identifiers, name,
 * author, cp, four cover sizes, format, pinyin variants, version, flags, description, modified
 * dates, chapters and chapter masks. ServerBook in this package implements it with plain field
 * access. Every property is a String except the two list properties.
 */
package com.cyvoria.eReader.server.data;

import java.util.List;

public interface IBookInfo {
	
	public String getBookdata_id() ;
	
	public void setBookdata_id(String bookdata_id) ;

	public String getBook_id();

	public void setBook_id(String book_id);

	public String getBook_name();

	public void setBook_name(String book_name);

	public String getBook_author();

	public void setBook_author(String book_author);

	public String getBook_cp();

	public void setBook_cp(String book_cp);

	public String getBook_cover();

	public void setBook_cover(String book_cover);

	public String getBook_cover_large();

	public void setBook_cover_large(String book_cover_large);

	public String getBook_cover_huge();

	public void setBook_cover_huge(String book_cover_huge);

	public String getBook_cover_giant();

	public void setBook_cover_giant(String book_cover_giant);

	public String getFormat();

	public void setFormat(String format);

	public String getBook_product_name_pinyin();

	public void setBook_product_name_pinyin(String book_product_name_pinyin);

	public String getBook_author_pinyin();

	public void setBook_author_pinyin(String book_author_pinyin);

	public String getBook_cp_pinyin();

	public void setBook_cp_pinyin(String book_cp_pinyin);

	public String getBook_version();

	public void setBook_version(String book_version);

	public String getBook_isbn_name();

	public void setBook_isbn_name(String book_isbn_name);

	public String getSummary_flag();

	public void setSummary_flag(String summary_flag);

	public String getTts_audio_flag();

	public void setTts_audio_flag(String tts_audio_flag);

	public String getDesc();

	public void setDesc(String desc);

	public String getModified_date();

	public void setModified_date(String modified_date);

	public String getModified_date_t();

	public void setModified_date_t(String modified_date_t);

	/**
	 * ServerBook returns its own list field here, so a caller that changes the list also changes
	 * the book.
	 */
	public List<ServerBookChapter> getBook_chapter();

	public void setBook_chapter(List<ServerBookChapter> book_chapter);

	public String getHas_ar_images();

	public void setHas_ar_images(String has_ar_images);

	public List<ServerChapterMask> getChapter_mask();
	
	public void setChapter_mask(List<ServerChapterMask> chapter_mask);
	
	/**
	 * Separate from book_isbn_name; ServerBook backs this pair with its book_ISBN field, the same
	 * one its own getBook_ISBN and setBook_ISBN use.
	 */
	public String getISBN();
	
	public void setISBN(String ISBN);
}
