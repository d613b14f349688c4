/*
 * Holds one folder keyed by the user id and folder id given to the constructor, both read-only
 * afterwards; name, start and end times and offset are public strings.
 */
package com.cyvoria.eReader.db.book.data;

public class VirtualFolder {
	private String userId;
	private String folderId;
	public String name;
	public String startTime;
	public String endTime;
	public String offset;
	
	public VirtualFolder(String userId,String folderId) {
		this.userId = userId;
		this.folderId = folderId;
	}
	
	public String getFolderId() {
		return folderId;
	}
	
	public String getUserId() {
		return userId;
	}
	
}
