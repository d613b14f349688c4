/*
 * A recommended-book entry with a product id, a title, two pairs of picture and title fields, a
 * date window, a priority, a target device and page or chapter positions. Every field is a public
 * String, so callers can read and write them directly as well as through the few getters and
 * setters.
 */
package com.cyvoria.eReader.book.data;

public class RecommendBook {

	public String productId;
	public String desc;
	public String user;
	public String title;
	public String pic;
	public String db_pic;
	public String db_title;
	public String start_date;
	public String end_date;
	public String device;
	public String priority;
	public String page;
	public String page_on;
	public String chapter;
	public String chapter_on;
	public String id;

	public RecommendBook(){
	}
	
	/**
	 * Package-private; it sets nine of the sixteen fields and leaves user, device, page, page_on,
	 * chapter, chapter_on and id null.
	 */
	RecommendBook(String productId, String title,
			 String pic,String start_date,
			 String end_date, String priority,
			 String db_title, String db_pic,
			 String desc){
		this.productId = productId;
		this.title = title;
		this.pic = pic;
		this.start_date = start_date;
		this.end_date = end_date;
		this.priority= priority;
		this.db_title = db_title;
		this.db_pic = db_pic;
		this.desc = desc;
	}
	public String getProductId() {
		return productId;
	}
	public void setProductId(String productId) {
		this.productId = productId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getPic() {
		return pic;
	}

	public void setPic(String pic) {
		this.pic = pic;
	}

	public String getDb_pic() {
		return db_pic;
	}

	public void setDb_pic(String db_pic) {
		this.db_pic = db_pic;
	}
	
	
}
