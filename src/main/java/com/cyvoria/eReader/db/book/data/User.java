/*
 * Holds a user's account fields; only userId is fixed by the constructor and read-only, while
 * every other field is public and mutable.
 */
package com.cyvoria.eReader.db.book.data;

public class User {
	private String userId;
	public String userType;
	public String email;
	public String password;
	public String sessionKey;
	public Boolean available;

	public User(String userId) {
		this.userId = userId;
	}

	public String getUserId() {
		return userId;
	}
}
