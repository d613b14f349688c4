/*
 * Reply pairing a text result code with a list of ServerPushItem messages.
 */
package com.cyvoria.eReader.server.data;

import java.util.List;

public class ServerPushItems {

	private String resultCode;
	private List<ServerPushItem> pushMessage;

	public String getResultCode() {
		return resultCode;
	}

	public List<ServerPushItem> getPushMessage() {
		return pushMessage;
	}
}
