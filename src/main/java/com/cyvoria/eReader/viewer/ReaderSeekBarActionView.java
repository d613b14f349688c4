/*
 * Seek-bar popup view showing a chapter label and a page label, each set through its own text
 * setter.
 */
package com.cyvoria.eReader.viewer;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvoria.eReader.R;

public class ReaderSeekBarActionView extends LinearLayout {

	public ReaderSeekBarActionView(Context context) {
		super(context);
		init();
	}

	TextView mChapter;
	TextView mPage;

	private void init() {
		// Inflating with this as root attaches the layout's children here, so both findViewById
		// calls below can find them.
		LayoutInflater.from(getContext()).inflate(
				R.layout.reader_seekbar_action_view, this);
		mChapter = (TextView) findViewById(R.id.reader_seekbar_action_view_chapter);
		mPage = (TextView) findViewById(R.id.reader_seekbar_action_view_page);
	}

	public void setChapter(String text) {
		mChapter.setText(text);
	}

	public void setPage(String text) {
		mPage.setText(text);
	}
}
