/*
 * Read-only reply holding a numeric code and a text result code.
 */
package com.cyvoria.eReader.server.data;

public class ServerDeleteOrderBookNotification {

	private int code;
	private String resultCode;

	public int getCode() {
		return code;
	}

	public String getResultCode() {
		return resultCode;
	}
}
