/*
 * Holds the list of blog posts for a category. It can copy itself, so a copy's posts can be edited
 * through the setters without touching the original.
 */
package com.cyvoria.eReader.server.data;

import java.util.ArrayList;
import java.util.List;

public class ServerBlogCategoryData {

	private int code;
	private List<CategoryData> data;

	public int getCode() {
		return code;
	}

	public List<CategoryData> getData() {
		return data;
	}

	/**
	 * Builds a new object field by field instead of calling super.clone, so no
	 * CloneNotSupportedException can arise. A null list stays null, and each post becomes a new
	 * CategoryData with the same strings; for example, two posts give a copy holding two new post
	 * objects.
	 */
	@Override
	public ServerBlogCategoryData clone() {
		ServerBlogCategoryData copy = new ServerBlogCategoryData();
		copy.code = code;
		if (data != null) {
			copy.data = new ArrayList<CategoryData>();
			for (CategoryData item : data) {
				// CategoryData is an inner class, so each copied post is created on the copy and
				// bound to it.
				CategoryData c = copy.new CategoryData();
				c.id = item.id;
				c.post_title = item.post_title;
				c.post_excerpt = item.post_excerpt;
				c.pic = item.pic;
				c.guid = item.guid;
				c.book_id = item.book_id;
				copy.data.add(c);
			}
		}
		return copy;
	}

	public class CategoryData {

		private String id;
		private String post_title;
		private String post_excerpt;
		private String pic;
		private String guid;
		private String book_id;

		/**
		 * id has no setter; within this class only clone assigns it.
		 */
		public String getId() {
			return id;
		}

		public String getPost_title() {
			return post_title;
		}

		public void setPost_title(String post_title) {
			this.post_title = post_title;
		}

		public String getPost_excerpt() {
			return post_excerpt;
		}

		public void setPost_excerpt(String post_excerpt) {
			this.post_excerpt = post_excerpt;
		}

		public String getPic() {
			return pic;
		}

		public void setPic(String pic) {
			this.pic = pic;
		}

		public String getGuid() {
			return guid;
		}

		public void setGuid(String guid) {
			this.guid = guid;
		}

		public String getBook_id() {
			return book_id;
		}

		public void setBook_id(String book_id) {
			this.book_id = book_id;
		}
	}
}
