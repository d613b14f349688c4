/*
 * Read-only reply of a text result code and an OTP string.
 */
package com.cyvoria.eReader.server.data;

public class ServerSessionKey2OTP {

	private String resultCode;
	private String OTP;

	public String getResultCode() {
		return resultCode;
	}

	public String getOTP() {
		return OTP;
	}
}
