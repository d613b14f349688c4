/*
 * Holds one article category's id, name and priority, all as text, with getters only.
 */
package com.cyvoria.eReader.server.data;

public class ServerArticleType {

	private String id;
	private String name;
	private String priority;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getPriority() {
		return priority;
	}
}
