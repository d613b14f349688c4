/*
 * Inflates a reader tool bar with back, catalog, bookmark, previous, next and publish buttons, and
 * forwards each click to one listener. The bar keeps the bookmark state itself, drawing it with
 * one of three backgrounds, and reads the state back from the listener after each bookmark click.
 * Previous and next start hidden, and the show and enable methods let the host toggle the buttons
 * later.
 */
package com.cyvoria.eReader.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.cyvoria.eReader.R;

public class ReaderQuickToolBar extends FrameLayout implements
		View.OnClickListener {
	protected Button back_btn;
	protected Button catalog_btn;
	protected Button bookmark_btn;
	protected Button prev_btn;
	protected Button next_btn;
	protected Button publish_btn;
	protected ReaderQuickToolBarListener mListener;
	protected boolean isBookMarkOn;
	/**
	 * Read only by isShowPublishBtn; while it is false, that method ignores calls.
	 */
	protected boolean isShowPublish = true;

	public ReaderQuickToolBar(Context context) {
		super(context);
		init(context);
	}

	public ReaderQuickToolBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public ReaderQuickToolBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	protected void init(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.view_reader_quick_tool, this, true);

		back_btn = (Button) findViewById(R.id.quick_tool_back_btn);
		catalog_btn = (Button) findViewById(R.id.quick_tool_catalog_btn);
		bookmark_btn = (Button) findViewById(R.id.quick_tool_bookmark_btn);
		prev_btn = (Button) findViewById(R.id.quick_tool_last_btn);
		next_btn = (Button) findViewById(R.id.quick_tool_next_btn);
		publish_btn = (Button) findViewById(R.id.quick_tool_fb_publish_btn);

		back_btn.setOnClickListener(this);
		catalog_btn.setOnClickListener(this);
		bookmark_btn.setOnClickListener(this);
		prev_btn.setOnClickListener(this);
		next_btn.setOnClickListener(this);
		publish_btn.setOnClickListener(this);

		// During construction isBookMarkOn is still false, so this always draws the unbookmarked
		// background here.
		if (isBookMarkOn) {
			bookmark_btn.setBackgroundResource(R.drawable.cmtool_bookmark);
		} else {
			bookmark_btn.setBackgroundResource(R.drawable.cmtool_unbookmark);
		}
		
		// 預設都不顯示
		isShowPrevBtn(false);
		isShowNextBtn(false);
	}

	@Override
	public void onClick(View v) {
		// Clicks are ignored while no listener is set.
		if (mListener != null) {
			if (back_btn == v) {
				mListener.clickBack();
			} else if (catalog_btn == v) {
				mListener.clickCatalog();
			} else if (bookmark_btn == v) {
				mListener.clickBookMark();
				// After the listener handles the click, its bookmark state is read back so the
				// icon matches it.
				setBookMarkOn(mListener.isBookMarkOn());
			} else if (prev_btn == v) {
				mListener.clickPrev();
			} else if (next_btn == v) {
				mListener.clickNext();
			} else if (publish_btn == v) {
				mListener.clickPublish();
			}
		}
	}

	public void setBookMarkOn(boolean isBookMarkOn) {
		// Ignored while the button is disabled, so the disabled background set by
		// isEnableBookMarkBtn stays in place.
		if (bookmark_btn.isEnabled()) {
			this.isBookMarkOn = isBookMarkOn;
			if (bookmark_btn != null) {
				if (isBookMarkOn) {
					bookmark_btn.setBackgroundResource(R.drawable.cmtool_bookmark);
				} else {
					bookmark_btn.setBackgroundResource(R.drawable.cmtool_unbookmark);
				}
			}
		}
	}

	public void isShowNextBtn(boolean show) {
		if (show) {
			next_btn.setVisibility(View.VISIBLE);
		} else {
			next_btn.setVisibility(View.GONE);
		}
	}

	public void isShowPrevBtn(boolean show) {
		if (show) {
			prev_btn.setVisibility(View.VISIBLE);
		} else {
			prev_btn.setVisibility(View.GONE);
		}
	}

	public void isEnablePrevBtn(boolean enable) {
		prev_btn.setEnabled(enable);
	}

	public void isEnableNextBtn(boolean enable) {
		next_btn.setEnabled(enable);
	}

	public void isShowCatalogBtn(boolean show) {
		if (show) {
			catalog_btn.setVisibility(View.VISIBLE);
		} else {
			catalog_btn.setVisibility(View.GONE);
		}
	}

	public void isEnableCatalogBtn(boolean enable) {
		catalog_btn.setEnabled(enable);
	}

	public void isEnablePublishBtn(boolean enable) {
		publish_btn.setEnabled(enable);
	}

	public void isShowPublishBtn(boolean show) {
		// While isShowPublish is false, the publish button keeps its current visibility.
		if (!isShowPublish) {
			return;
		}
		if (show) {
			publish_btn.setVisibility(View.VISIBLE);
		} else {
			publish_btn.setVisibility(View.GONE);
		}
	}

	public void isEnableBookMarkBtn(boolean enable) {
		bookmark_btn.setEnabled(enable);
		// Re-enabling always draws the unbookmarked icon and leaves isBookMarkOn unchanged; call
		// setBookMarkOn afterwards to show a saved mark.
		if (!enable) {
			bookmark_btn
					.setBackgroundResource(R.drawable.cmtool_bookmark_disable);
		} else {
			bookmark_btn.setBackgroundResource(R.drawable.cmtool_unbookmark);
		}
	}

	public void setListener(ReaderQuickToolBarListener listener) {
		mListener = listener;
	}

	public interface ReaderQuickToolBarListener {
		void clickBack();

		void clickCatalog();

		void clickNext();

		void clickPrev();

		void clickBookMark();

		boolean isBookMarkOn();

		void clickPublish();
	}
}
