/*
 * Holds a blog category reply: an int code and a list of categories, each with a text id and name.
 */
package com.cyvoria.eReader.server.data;

import java.util.List;

public class ServerBlogCategories {

	private int code;
	private List<Category> data;

	public int getCode() {
		return code;
	}

	public List<Category> getData() {
		return data;
	}

	public static class Category {

		private String id;
		private String name;

		public String getId() {
			return id;
		}

		public String getName() {
			return name;
		}
	}
}
