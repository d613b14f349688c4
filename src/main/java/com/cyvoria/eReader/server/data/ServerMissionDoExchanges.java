package com.cyvoria.eReader.server.data;

/** Point exchange reply; 200 is success, 201 to 207 are errors shown to the user. */
public class ServerMissionDoExchanges {

	private int code;
	private String msg;

	public int getCode() {
		return code;
	}

	public String getMsg() {
		return msg;
	}
}
