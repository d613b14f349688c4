// Stand-in for com.facebook.Session of the Facebook 3.x SDK (not rebuilt; the served SDK 16 replaced it): a session that is never opened, since no Facebook login runs.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Session {

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class Builder {
		private String applicationId;

		public Builder(Context context) {
		}

		public Builder setApplicationId(String applicationId) {
			this.applicationId = applicationId;
			return this;
		}

		public Session build() {
			return new Session(applicationId);
		}
	}

	public static class NewPermissionsRequest {
		public NewPermissionsRequest(Activity activity, String... permissions) {
		}
	}

	private static Session activeSession;
	private final String applicationId;
	private SessionState state = SessionState.CREATED;
	private final List<StatusCallback> callbacks = new ArrayList<>();

	private Session(String applicationId) {
		this.applicationId = applicationId;
	}

	public static synchronized Session getActiveSession() {
		return activeSession;
	}

	public static synchronized void setActiveSession(Session session) {
		activeSession = session;
	}

	/** No token is ever stored, so there is nothing to restore. */
	public static Session restoreSession(Context context, Object tokenCachingStrategy, StatusCallback callback, Bundle bundle) {
		return null;
	}

	public String getApplicationId() {
		return applicationId;
	}

	public boolean isOpened() {
		return state.isOpened();
	}

	public List<String> getPermissions() {
		return Collections.emptyList();
	}

	/** Without a Facebook login no permission can be granted. */
	public void requestNewPublishPermissions(NewPermissionsRequest request) {
	}

	public void addCallback(StatusCallback callback) {
		callbacks.add(callback);
	}

	public void closeAndClearTokenInformation() {
		state = SessionState.CLOSED;
		for (StatusCallback callback : new ArrayList<>(callbacks))
			callback.call(this, state, null);
	}
}
