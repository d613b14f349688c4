/*
 * Reply holding a single numeric code, with only a getter.
 */
package com.cyvoria.eReader.server.data;

public class ServerSendWorldBookDayUserLocation {

	private int code;

	public int getCode() {
		return code;
	}
}
