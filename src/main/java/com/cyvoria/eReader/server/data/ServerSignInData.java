/*
 * Reply with a numeric code and a list of entries, each holding only its created_at string.
 */
package com.cyvoria.eReader.server.data;

import java.util.List;

public class ServerSignInData {

	private int code;
	private List<SignInData> data;

	public int getCode() {
		return code;
	}

	public List<SignInData> getData() {
		return data;
	}

	public static class SignInData {

		private String created_at;

		public String getCreated_at() {
			return created_at;
		}
	}
}
