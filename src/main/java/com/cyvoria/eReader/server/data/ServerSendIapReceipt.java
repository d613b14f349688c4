/*
 * Read-only reply of a text result code and an error message string.
 */
package com.cyvoria.eReader.server.data;

public class ServerSendIapReceipt {

	private String resultCode;
	private String errorMessage;

	public String getResultCode() {
		return resultCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}
}
