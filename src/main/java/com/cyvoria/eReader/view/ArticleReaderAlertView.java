/*
 * An overlay view with two buttons. Each button saves an article-reader alert preference and then
 * calls the caller's cancelAlert, with the next-alert button saving 0 and the cancel button saving
 * 1.
 */
package com.cyvoria.eReader.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.cyvoria.eReader.R;
import com.cyvoria.eReader.manager.UserPreferencesManager;

public class ArticleReaderAlertView extends RelativeLayout {
	Context mContext;

	public static interface ReaderAletrListen {
		public void cancelAlert();
	}

	/**
	 * rl is called without a null check, so callers must pass a listener.
	 */
	public ArticleReaderAlertView(Context context, int type,
			final ReaderAletrListen rl) {
		super(context);
		this.mContext = context;
		init(rl, type);
	}

	public void init(final ReaderAletrListen rl, int type) {

		LayoutInflater li = LayoutInflater.from(mContext);
		li.inflate(R.layout.article_reader_alert, this);
		Button nextBtn = (Button) findViewById(R.id.alert_next_alert);
		Button cancelBtn = (Button) findViewById(R.id.alert_cancel);
		nextBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The preference is saved before the caller is notified, so the new value is
				// stored by the time cancelAlert runs.
				UserPreferencesManager.getInstance().saveArticleReaderAlert(0);
				rl.cancelAlert();
			}
		});
		cancelBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same order as the other button, but it stores 1.
				UserPreferencesManager.getInstance().saveArticleReaderAlert(1);
				rl.cancelAlert();
			}
		});
		// swallow clicks so they don't reach views underneath
		this.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

			}
		});

	}
}
