// Stand-in for com.facebook.widget.WebDialog of the Facebook 3.x SDK (not rebuilt): the feed dialog, which with no Facebook service reports an error instead of showing.
package com.facebook.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.Session;

public class WebDialog extends Dialog {

	public interface OnCompleteListener {
		void onComplete(Bundle values, FacebookException error);
	}

	public static class FeedDialogBuilder {
		private final Context context;
		private OnCompleteListener listener;

		public FeedDialogBuilder(Context context, Session session, Bundle parameters) {
			this.context = context;
		}

		public FeedDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
			this.listener = listener;
			return this;
		}

		public WebDialog build() {
			return new WebDialog(context, listener);
		}
	}

	private final OnCompleteListener listener;

	private WebDialog(Context context, OnCompleteListener listener) {
		super(context);
		this.listener = listener;
	}

	@Override
	public void show() {
		if (listener != null)
			listener.onComplete(null, new FacebookException("Facebook feed dialog is not available"));
	}
}
