package com.cyvoria.eReader.manager.communication.event;

import com.cyvoria.eReader.server.data.ServerUserRentHistory;

/**
 * Event carrying either the fetched rent history (null when the user has none) or an error code;
 * isError tells which constructor built it.
 */
public class UserRentHistoryEvent {

	private String userId;
	private int errorCode;
	private boolean isError;
	private ServerUserRentHistory history;

	public UserRentHistoryEvent(String userId, ServerUserRentHistory history) {
		this.userId = userId;
		this.history = history;
	}

	public UserRentHistoryEvent(String userId, int errorCode) {
		this.userId = userId;
		this.errorCode = errorCode;
		this.isError = true;
	}

	public String getUserId() {
		return userId;
	}

	public ServerUserRentHistory getHistory() {
		return history;
	}

	public boolean isError() {
		return isError;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
