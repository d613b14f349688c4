package com.cyvoria.eReader.server.data;

/** AR data reply; code 0 is success, 1 a token fault. */
public class ServerArData {

	private int code;
	private Data data;

	public int getCode() {
		return code;
	}

	public Data getData() {
		return data;
	}

	public static class Data {
	}
}
