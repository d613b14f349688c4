package com.cyvoria.eReader.server.data;

/** Family check reply; code 200 means the member is available. */
public class ServerFamilyCheck {

	private int code;

	public int getCode() {
		return code;
	}
}
