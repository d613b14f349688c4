/*
 * Builds one recommendation row in code: a padded title with a one-pixel divider below and a click
 * handler over the whole row. The constructor binds the first chapter. init can rebind the same
 * row later and hide the divider.
 */
package com.cyvoria.eReader.viewer.view;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvoria.eReader.server.data.ServerChapter;

/**
 * One recommended article on the article-finish page: its title, with a divider under every
 * row but the last. A tap reports the article's book id and id.
 */
public class ArticleFinishRecommandListViewV5 extends LinearLayout {

	public interface RecommandListViewListener {
		void clickList(String pos, String key);
	}

	private final TextView mTitle;
	private final View mDivider;
	private ServerChapter mBean;

	public ArticleFinishRecommandListViewV5(Context context, ServerChapter bean, final RecommandListViewListener listener) {
		super(context);
		setOrientation(VERTICAL);
		// Converts 12 dp to pixels for the current density; for example, it gives 24 px at density
		// 2.
		int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
		mTitle = new TextView(context);
		mTitle.setPadding(pad, pad, pad, pad);
		mTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		addView(mTitle, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		mDivider = new View(context);
		mDivider.setBackgroundColor(Color.LTGRAY);
		addView(mDivider, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
		setOnClickListener(v -> {
			// Reads mBean at tap time, so a row rebound through init reports its new chapter;
			// nothing is sent without a listener or a chapter.
			if (listener != null && mBean != null) {
				listener.clickList(mBean.getBookId(), mBean.getId());
			}
		});
		init(bean, true);
	}

	public void init(ServerChapter bean, boolean showDivider) {
		mBean = bean;
		mTitle.setText(bean == null ? "" : bean.getTitle());
		// The constructor always passes true, so only a later init call with false hides the
		// divider.
		mDivider.setVisibility(showDivider ? View.VISIBLE : View.GONE);
	}
}
