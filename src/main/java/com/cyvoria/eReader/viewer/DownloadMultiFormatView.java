/*
 * Shows a list of download formats inside a RelativeLayout and reports which format the user taps.
 * init inflates the layout, attaches formatAdapter with an empty array and adds the list as a
 * child, and the public setters pass data and the listener on to that adapter, which refreshes the
 * rows. Each row shows a format name, marking the suggested one with a suffix, and a tap sends the
 * matching CLICK_EVENT constant to the registered FormatOnClickListener. The attribute-set
 * constructor does not call init, so the setters depend on init having run first.
 */
package com.cyvoria.eReader.viewer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvoria.eReader.R;

public class DownloadMultiFormatView extends RelativeLayout implements android.view.View.OnClickListener {
	Context mContext;
	private LayoutInflater mInflater;
	private LinearLayout mFormatView;
	ListView formatListView;
	public static final String CLICK_EVENT_PDF = "PDF";
	/**
	 * These constants are also the row text; a tap is reported only when a row's text equals one
	 * of them exactly.
	 */
	public static final String CLICK_EVENT_AUDIO = "影音書";
	public static final String CLICK_EVENT_EPUB = "ePub";
	formatAdapter formatAdapter;

	public DownloadMultiFormatView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}

	public DownloadMultiFormatView(Context context) {
		super(context);
		mContext = context;
		init();
	}

	public void init() {
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mFormatView = (LinearLayout) mInflater.inflate(R.layout.download_multi_format_view, null);
		formatListView = (ListView) mFormatView.findViewById(R.id.download_format_listview);
		// The list starts empty, so getCount returns 0 until setFormatList supplies names.
		String[] formatList = {};
		formatAdapter = new formatAdapter(mContext, formatList);
		formatListView.setAdapter(formatAdapter);
		addView(mFormatView);
	}

	@Override
	public void onClick(View v) {

	}

	public void setFormatList(String[] a) {
		formatAdapter.setList(a);
	}

	public void setSuggestFormat(String format) {
		formatAdapter.setSuggestFormat(format);
	}

	/**
	 * onClick receives one of the three CLICK_EVENT constants.
	 */
	public interface FormatOnClickListener {
		public void onClick(String status);
	}

	public void setFormatOnClickListener(FormatOnClickListener listener) {
		formatAdapter.setFormatOnClickListener(listener);
	}

	public interface DownloadMultiFormatListener {
		public void OnDownloadPdf();

		public void OnDownloadAudio();

		public void OnDownloadEpub();
	}

	private class formatAdapter extends BaseAdapter {
		private LayoutInflater li;
		String[] list = null;
		FormatOnClickListener mClickListener;
		private String suggestFormat;

		public formatAdapter(Context context, String[] array) {
			li = LayoutInflater.from(context);
			list = array;

		}

		public void setSuggestFormat(String format) {
			suggestFormat = format;
			notifyDataSetChanged();
		}

		public void setList(String[] array) {
			list = array;
			notifyDataSetChanged();
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		@SuppressLint("ViewHolder")
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call instead of reusing convertView, which is why the
			// lint check is suppressed.
			View itemView = li.inflate(R.layout.download_multi_format_item_view, parent, false);

			final String text = (String) getItem(position);

			TextView tv = (TextView) itemView.findViewById(R.id.download_multi_format_item_tv);

			// Only an exact match with suggestFormat gets the suffix, so a null suggestFormat
			// marks no row.
			if (text != null && text.equals(suggestFormat)) {
				tv.setText(text + " (建議下載)");
			} else if (text != null) {
				tv.setText(text);
			}

			itemView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// text is compared when the row is tapped; rows whose text is none of the
					// three constants do nothing.
					if (text.equals(CLICK_EVENT_PDF)) {
						if (mClickListener != null) {
							mClickListener.onClick(CLICK_EVENT_PDF);
						}
					} else if (text.equals(CLICK_EVENT_AUDIO)) {
						if (mClickListener != null) {
							mClickListener.onClick(CLICK_EVENT_AUDIO);
						}
					} else if (text.equals(CLICK_EVENT_EPUB)) {
						if (mClickListener != null) {
							mClickListener.onClick(CLICK_EVENT_EPUB);
						}
					}
				}
			});

			return itemView;
		}

		@Override
		public int getCount() {
			// setList must be given a non-null array, since its length is read here.
			return list.length;
		}

		@Override
		public Object getItem(int item) {
			return list[item];
		}

		public void setFormatOnClickListener(FormatOnClickListener listener) {
			mClickListener = listener;
			notifyDataSetChanged();
		}
	}
}
