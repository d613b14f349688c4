/*
 * Concrete book record that implements IBookInfo with public String fields, four lists and two int
 * sequence numbers. Most fields have a getter and setter, but the fields are public, so code may
 * read or write them directly. Each accessor only reads or writes its field, with no validation or
 * conversion. clone builds a separate copy. Scalar fields are copied by reference, which is enough
 * because Strings are immutable. The four lists are rebuilt with new element objects, so editing
 * the copy's lists leaves the original's lists alone.
 */
package com.cyvoria.eReader.server.data;

import java.util.ArrayList;
import java.util.List;

public class ServerBook implements IBookInfo {
	
	public String bookdata_id;
	public String book_id;
	public String book_name;
	public String book_author;
	/**
	 * Shared by getBook_ISBN/setBook_ISBN and the interface's getISBN/setISBN, so a value set
	 * through either pair is seen by both.
	 */
	public String book_ISBN; 
	public String book_isbn_name;
	public String book_isbn_supplier;
	public String book_cp;
	/**
	 * book_price, book_mpro, book_type and special_reader have no getter or setter; they are
	 * reached only through the public fields and are still copied by clone.
	 */
	public String book_price;
	public String book_mpro;
	public String book_isTrial;
	public String book_canPreview; 
	public String book_readerType;
	public String book_type;
	public String book_orderTime;
	public String book_orderTime_t;
	public String book_releaseTime_t;
	public String book_start_time;
	public String book_end_time;
	public String book_status;
	public String book_cover;
	public String book_cover_large;
	public String book_cover_huge;
	public String book_cover_giant;
	public String book_category;
	public String book_category_name;
	public String book_md5;
	public String format;
	public String allformat;
	public String book_product_name_pinyin;
	public String book_author_pinyin;
	public String book_cp_pinyin;
	public String filesize;
	public String orderId;
	public String book_version;
	public String ttsflag;
	public String special_reader;
	/**
	 * Starts at Integer.MAX_VALUE rather than 0, so a book whose sequence is never set holds the
	 * largest int. Any ascending ordering by this value puts such books after every book with an
	 * assigned sequence.
	 */
	public int layer_1_seq = Integer.MAX_VALUE;
	public int layer_2_seq = Integer.MAX_VALUE;
	public String book_rank;
	public String book_subcategory;
	public String book_subcategory_name;
	public String multimedia;
	public String desc;
	public String modified_date;
	public String modified_date_t;
	public String has_ar_images;
	public String summary_flag;
	public String tts_audio_flag;
	
	/**
	 * These lists may be null. clone leaves the copy's list null when the source is null or empty.
	 */
	public List<String> book_pkg_id;
	public List<PkgEx> book_pkg_ex;
	public List<ServerBookChapter> book_chapter;
	public List<ServerChapterMask> chapter_mask;



	@Override
	public String getBook_isbn_name() {
		return book_isbn_name;
	}

	@Override
	public void setBook_isbn_name(String book_isbn_name) {
		this.book_isbn_name = book_isbn_name;
	}
	
	/**
	 * Returns the same field as getISBN.
	 */
	public String getBook_ISBN() {
		return book_ISBN;
	}

	public void setBook_ISBN(String book_ISBN) {
		this.book_ISBN = book_ISBN;
	}
	
	public String getBook_readerType() {
		return book_readerType;
	}

	public void setBook_readerType(String book_readerType) {
		this.book_readerType = book_readerType;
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
	public String getBook_id() {
		return book_id;
	}

	@Override
	public void setBook_id(String book_id) {
		this.book_id = book_id;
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

	public String getBook_category() {
		return book_category;
	}

	public void setBook_category(String book_category) {
		this.book_category = book_category;
	}

	public String getBook_category_name() {
		return book_category_name;
	}

	public void setBook_category_name(String book_category_name) {
		this.book_category_name = book_category_name;
	}

	public String getBook_isTrial() {
		return book_isTrial;
	}

	public void setBook_isTrial(String book_isTrial) {
		this.book_isTrial = book_isTrial;
	}
	
	public String getBook_canPreview() {
		return book_canPreview;
	}

	public void setBook_canPreview(String book_canPreview) {
		this.book_canPreview = book_canPreview;
	}

	public String getBook_orderTime() {
		return book_orderTime;
	}

	public void setBook_orderTime(String book_orderTime) {
		this.book_orderTime = book_orderTime;
	}
	
	public String getBook_orderTime_t() {
		return book_orderTime_t;
	}

	public void setBook_orderTime_t(String book_orderTime_t) {
		this.book_orderTime_t = book_orderTime_t;
	}

	public String getBook_subcategory() {
		return book_subcategory;
	}

	public void setBook_subcategory(String book_subcategory) {
		this.book_subcategory = book_subcategory;
	}

	public String getBook_subcategory_name() {
		return book_subcategory_name;
	}

	public void setBook_subcategory_name(String book_subcategory_name) {
		this.book_subcategory_name = book_subcategory_name;
	}

	/**
	 * Returns the stored list itself, not a copy.
	 */
	public List<String> getBook_pkg_id() {
		return book_pkg_id;
	}

	public void setBook_pkg_id(List<String> book_pkg_id) {
		this.book_pkg_id = book_pkg_id;
	}

	public List<PkgEx> getBook_pkg_ex() {
		return book_pkg_ex;
	}

	public void setBook_pkg_ex(List<PkgEx> book_pkg_ex) {
		this.book_pkg_ex = book_pkg_ex;
	}
	
	public String getBook_start_time() {
		return book_start_time;
	}

	public void setBook_start_time(String book_start_time) {
		this.book_start_time = book_start_time;
	}

	public String getBook_end_time() {
		return book_end_time;
	}

	public void setBook_end_time(String book_end_time) {
		this.book_end_time = book_end_time;
	}
	public String getBook_rank() {
		return book_rank;
	}

	public void setBook_rank(String book_rank) {
		this.book_rank = book_rank;
	}

	@Override
	public String getFormat() {
		return format;
	}

	@Override
	public void setFormat(String format) {
		this.format = format;
	}

	public String getAllformat() {
		return allformat;
	}

	public void setAllformat(String allformat) {
		this.allformat = allformat;
	}

	public String getBook_md5() {
		return book_md5;
	}

	public void setBook_md5(String book_md5) {
		this.book_md5 = book_md5;
	}

	public String getFilesize() {
		return filesize;
	}

	public void setFilesize(String filesize) {
		this.filesize = filesize;
	}
	
	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public String getBook_status() {
		return book_status;
	}

	public void setBook_status(String book_status) {
		this.book_status = book_status;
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
	
	public String getBook_isbn_supplier() {
		return book_isbn_supplier;
	}

	public void setBook_isbn_supplier(String book_isbn_supplier) {
		this.book_isbn_supplier = book_isbn_supplier;
	}

	@Override
	public String getBook_version() {
		return book_version;
	}

	@Override
	public void setBook_version(String book_version) {
		this.book_version = book_version;
	}
	
	public String getBook_releaseTime_t() {
		return book_releaseTime_t;
	}

	public void setBook_releaseTime_t(String book_releaseTime_t) {
		this.book_releaseTime_t = book_releaseTime_t;
	}
	
	public String getMultimedia() {
		return multimedia;
	}

	public void setMultimedia(String multimedia) {
		this.multimedia = multimedia;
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

	/**
	 * Returns the field itself, so callers share this list with the book; use clone for an
	 * independent chapter list.
	 */
	@Override
	public List<ServerBookChapter> getBook_chapter() {
		return book_chapter;
	}

	@Override
	public void setBook_chapter(List<ServerBookChapter> book_chapter) {
		this.book_chapter = book_chapter;
	}
	
	/**
	 * Maps the interface's ISBN property onto book_ISBN. setISBN's parameter is also named
	 * book_ISBN, and this.book_ISBN makes the assignment target the field.
	 */
	@Override
	public String getISBN() {
		return book_ISBN;
	}
	
	@Override
	public void setISBN(String book_ISBN) {
		this.book_ISBN = book_ISBN;
	}

	@Override
	public List<ServerChapterMask> getChapter_mask() {
		return chapter_mask;
	}

	@Override
	public void setChapter_mask(List<ServerChapterMask> chapter_mask) {
		this.chapter_mask = chapter_mask;
	}
	
	public String getTtsflag() {
		return ttsflag;
	}

	public void setTtsflag(String ttsflag) {
		this.ttsflag = ttsflag;
	}

	@Override
	public String getHas_ar_images() {
		return has_ar_images;
	}

	@Override
	public void setHas_ar_images(String has_ar_images) {
		this.has_ar_images = has_ar_images;
	}

	/**
	 * Returns Integer.MAX_VALUE until a setter or direct write assigns a value.
	 */
	public int getLayer_1_seq() {
		return layer_1_seq;
	}

	public void setLayer_1_seq(int layer_1_seq) {
		this.layer_1_seq = layer_1_seq;
	}

	public int getLayer_2_seq() {
		return layer_2_seq;
	}

	public void setLayer_2_seq(int layer_2_seq) {
		this.layer_2_seq = layer_2_seq;
	}


	/**
	 * Builds the copy field by field instead of calling super.clone. ServerBook therefore needs no
	 * Cloneable and raises no CloneNotSupportedException, and the public override widens Object's
	 * protected clone. A field added to this class must also be copied here, or copies will hold
	 * its default value instead.
	 */
	@Override
	public ServerBook clone() {
		ServerBook book = new ServerBook();
		book.bookdata_id = bookdata_id;
		book.book_id = book_id;
		book.book_name = book_name;
		book.book_author = book_author;
		book.book_ISBN = book_ISBN;
		book.book_isbn_name = book_isbn_name;
		book.book_isbn_supplier = book_isbn_supplier;
		book.book_cp = book_cp;
		book.book_price = book_price;
		book.book_mpro = book_mpro;
		book.book_isTrial = book_isTrial;
		book.book_canPreview = book_canPreview;
		book.book_readerType = book_readerType;
		book.book_type = book_type; 
		book.book_orderTime = book_orderTime;
		book.book_orderTime_t = book_orderTime_t;
		book.book_releaseTime_t = book_releaseTime_t;
		book.book_start_time = book_start_time;
		book.book_end_time = book_end_time;
		book.book_status = book_status;
		book.book_cover = book_cover;
		book.book_cover_large = book_cover_large;
		book.book_cover_huge = book_cover_huge;
		book.book_cover_giant = book_cover_giant;
		book.book_category = book_category; 
		book.book_category_name = book_category_name;
		book.book_md5 = book_md5;
		book.format = format;
		book.allformat = allformat;
		book.book_product_name_pinyin = book_product_name_pinyin;
		book.book_author_pinyin = book_author_pinyin;
		book.book_cp_pinyin = book_cp_pinyin;
		book.filesize = filesize;
		book.orderId = orderId; 
		book.book_version = book_version;
		book.ttsflag = ttsflag;
		book.special_reader = special_reader;
		book.layer_1_seq = layer_1_seq;
		book.layer_2_seq = layer_2_seq;
		book.book_rank = book_rank; 
		book.book_subcategory = book_subcategory; 
		book.book_subcategory_name = book_subcategory_name;
		book.multimedia = multimedia;
		book.desc = desc;
		book.modified_date = modified_date;
		book.modified_date_t = modified_date_t;
		book.has_ar_images = has_ar_images;
		book.summary_flag = summary_flag;
		book.tts_audio_flag = tts_audio_flag;

		// A null or empty source list leaves the copy's field null. For example, book_pkg_id = []
		// in the original gives copy.book_pkg_id == null, so readers of a copy must null-check
		// rather than expect an empty list.
		if(book_pkg_id!=null&&book_pkg_id.size()>0){
			book.book_pkg_id = new ArrayList<String>();
			for(int i=0;i<book_pkg_id.size();i++){
				// The String elements are shared, but because Strings are immutable the new list
				// is still fully independent of the original.
				book.book_pkg_id.add(book_pkg_id.get(i));
			}
		}
		// Each PkgEx becomes a new object with the same id and times, so editing a package in the
		// copy leaves the original's entry unchanged.
		if(book_pkg_ex!=null&&book_pkg_ex.size()>0){
			book.book_pkg_ex = new ArrayList<PkgEx>();
			for(int i=0;i<book_pkg_ex.size();i++){
				// Created inside this instance method, so the new PkgEx's enclosing instance is
				// this original book, not the copy. PkgEx reads no outer state, so only its three
				// fields matter.
				PkgEx pkg = new PkgEx();
				pkg.id = book_pkg_ex.get(i).id;
				pkg.start_time = book_pkg_ex.get(i).start_time;
				pkg.end_time = book_pkg_ex.get(i).end_time;
				book.book_pkg_ex.add(pkg);
			}
		}
		// Copies all nine ServerBookChapter fields into fresh chapter objects. A field added to
		// ServerBookChapter must be added to this block too, or copies will hold null for it.
		if(book_chapter!=null&&book_chapter.size()>0){
			book.book_chapter = new ArrayList<ServerBookChapter>();
			for(int i=0;i<book_chapter.size();i++){
				ServerBookChapter chapter = new ServerBookChapter();
				chapter.chapter_name = book_chapter.get(i).chapter_name;
				chapter.chapter_modified_date_t = book_chapter.get(i).chapter_modified_date_t;
				chapter.chapter_order = book_chapter.get(i).chapter_order;
				chapter.chapter_page_in_chapter = book_chapter.get(i).chapter_page_in_chapter;
				chapter.trial_chapter = book_chapter.get(i).trial_chapter;
				chapter.chpater_modified_date = book_chapter.get(i).chpater_modified_date;
				chapter.pdfImg = book_chapter.get(i).pdfImg;
				chapter.serial_no = book_chapter.get(i).serial_no;
				chapter.trial_pages = book_chapter.get(i).trial_pages;
				book.book_chapter.add(chapter);
			}
		}
		// Only available_time_t and chapter_order are carried over to each new mask.
		if(chapter_mask!=null&&chapter_mask.size()>0){
			book.chapter_mask = new ArrayList<ServerChapterMask>();
			for(int i=0;i<chapter_mask.size();i++){
				ServerChapterMask mask = new ServerChapterMask();
				mask.available_time_t = chapter_mask.get(i).available_time_t;
				mask.chapter_order = chapter_mask.get(i).chapter_order;
				book.chapter_mask.add(mask);
			}
		}
		return book;
	}
	
	/**
	 * Non-static, so each PkgEx belongs to an enclosing ServerBook instance. Code outside a
	 * ServerBook instance method must write book.new PkgEx().
	 */
	public class PkgEx {
		public String id;
		public String start_time;
		public String end_time;
	}
	
}
