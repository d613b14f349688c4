/*
 * Holds a category reply: a two-level map of package categories, a map for UserBook, and three
 * String status fields. It has no setters and no constructor, and nothing in the class assigns
 * these fields.
 */
package com.cyvoria.eReader.server.data;

import java.util.Map;

public class ServerPkgCategory {

	/**
	 * This is non-static, so creating one with new needs an enclosing ServerPkgCategory instance.
	 */
	public class ServerPkgCategoryObj {
		public String id;
		public String name;
	}

	/**
	 * Reading one entry takes two lookups, pkg.get(a).get(b), and the first lookup returns null
	 * when key a is missing.
	 */
	private Map<String, Map<String, ServerPkgCategoryObj>> pkg;
	/**
	 * The field name starts with a capital letter, and its getter follows it as getUserBook.
	 */
	private Map<String,ServerPkgCategoryObj> UserBook; 

	private String resultCode;
	private String msisdn;
	private String platform;

	public String getResultCode() {
		return resultCode;
	}
	public String getMsisdn() {
		return msisdn;
	}
	public String getPlatform() {
		return platform;
	}
	public Map<String, Map<String, ServerPkgCategoryObj>> getPkg() {
		return pkg;
	}
	public Map<String, ServerPkgCategoryObj> getUserBook() {
		return UserBook;
	}
}
