/*
 * Reply holding a single boolean status, read through isStatus.
 */
package com.cyvoria.eReader.server.data;

public class ServerMissionTokenLogout {

	private boolean status;

	public boolean isStatus() {
		return status;
	}
}
