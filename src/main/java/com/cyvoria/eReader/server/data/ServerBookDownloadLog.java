/*
 * Holds an int code and a message, set together by the only constructor.
 */
package com.cyvoria.eReader.server.data;

public class ServerBookDownloadLog {

	public int code;
	public String msg;

	public ServerBookDownloadLog(int code, String msg) {
		this.code = code;
		this.msg = msg;
	}
}
