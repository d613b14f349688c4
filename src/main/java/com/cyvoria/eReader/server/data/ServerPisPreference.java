package com.cyvoria.eReader.server.data;

import java.io.Serializable;

/** Reply of PIS preference/startup; returnCode 0 is OK. */
public class ServerPisPreference implements Serializable {

	private int returnCode;
	private ServerPreference preference;

	public int getReturnCode() {
		return returnCode;
	}

	public ServerPreference getPreference() {
		return preference;
	}
}
