/*
 * Reply holding one code, kept as a string rather than a number.
 */
package com.cyvoria.eReader.server.data;

public class ServerPrivacyStatementConfirmLog {

	private String code;

	public String getCode() {
		return code;
	}
}
