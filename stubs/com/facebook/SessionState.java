// Stand-in for com.facebook.SessionState of the Facebook 3.x SDK (not rebuilt): the state of a Session.
package com.facebook;

public enum SessionState {
	CREATED, OPENED, CLOSED;

	public boolean isOpened() {
		return this == OPENED;
	}

	public boolean isClosed() {
		return this == CLOSED;
	}
}
