/*
 * Reply with a numeric code and a nested data object holding one OTP string.
 */
package com.cyvoria.eReader.server.data;

public class ServerMissionOTP {

	private int code;
	private OTPData data;

	public int getCode() {
		return code;
	}

	public OTPData getData() {
		return data;
	}

	public static class OTPData {

		private String OTP;

		public String getOTP() {
			return OTP;
		}
	}
}
