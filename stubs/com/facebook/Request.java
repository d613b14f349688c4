// Stand-in for com.facebook.Request of the Facebook 3.x SDK (not rebuilt): a Graph request that, with no Facebook service, completes with no user.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

public class Request {

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	private final GraphUserCallback callback;

	private Request(GraphUserCallback callback) {
		this.callback = callback;
	}

	public static Request newMeRequest(Session session, GraphUserCallback callback) {
		return new Request(callback);
	}

	/** Calls back on the main thread with no user. */
	public void executeAsync() {
		new Handler(Looper.getMainLooper()).post(() -> {
			if (callback != null)
				callback.onCompleted(null, new Response());
		});
	}
}
