/*
 * Reply holding one numeric result code, with a getter only.
 */
package com.cyvoria.eReader.server.data;

public class ServerPushClickLog {

	private int resultCode;

	public int getResultCode() {
		return resultCode;
	}
}
