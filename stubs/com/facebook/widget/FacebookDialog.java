// Stand-in for com.facebook.widget.FacebookDialog of the Facebook 3.x SDK (not rebuilt): a share dialog of the Facebook app, which is not started.
package com.facebook.widget;

import android.app.Activity;

public class FacebookDialog {

	public static class PendingCall {
	}

	public static class ShareDialogBuilder {
		public ShareDialogBuilder(Activity activity) {
		}

		public ShareDialogBuilder setName(String name) {
			return this;
		}

		public ShareDialogBuilder setDescription(String description) {
			return this;
		}

		public ShareDialogBuilder setLink(String link) {
			return this;
		}

		public FacebookDialog build() {
			return new FacebookDialog();
		}
	}

	public PendingCall present() {
		return new PendingCall();
	}
}
