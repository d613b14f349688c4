// Stand-in for com.facebook.UiLifecycleHelper of the Facebook 3.x SDK (not rebuilt): ties the active Session's status callback to an activity.
package com.facebook;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.widget.FacebookDialog;

public class UiLifecycleHelper {
	private final Session.StatusCallback callback;

	public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
		this.callback = callback;
	}

	public void onCreate(Bundle savedInstanceState) {
		Session session = Session.getActiveSession();
		if (session != null && callback != null)
			session.addCallback(callback);
	}

	/** No Facebook dialog runs, so no call comes back to track. */
	public void trackPendingDialogCall(FacebookDialog.PendingCall pendingCall) {
	}
}
