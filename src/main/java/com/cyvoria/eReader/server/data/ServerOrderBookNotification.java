/*
 * Read-only reply of a numeric code plus a text result code.
 */
package com.cyvoria.eReader.server.data;

public class ServerOrderBookNotification {

	private int code;
	private String resultCode;

	public int getCode() {
		return code;
	}

	public String getResultCode() {
		return resultCode;
	}
}
