/*
 * Builds one ArticleFinishRecommandListViewV5 row per ServerChapter held by the ListAdapter base
 * class, passing each row the shared click listener. Each row is given its chapter with a flag
 * that is false only for the last row and true for all the others.
 */
package com.cyvoria.eReader.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.View;

import com.cyvoria.eReader.server.data.ServerChapter;
import com.cyvoria.eReader.viewer.view.ArticleFinishRecommandListViewV5;

public class ArticleFinishRecommandAdapterV5 extends ListAdapter<ServerChapter> {
	private static final String LOGTAG = "ArticleFinishRecommandAdapterV5";
	Context mContext;
	ArticleFinishRecommandListViewV5.RecommandListViewListener mClickListener;


	/**
	 * This is the same value as getCount, exposed under another name.
	 */
	public int getTotalCount(){
		return getCount();
	}

	public ArticleFinishRecommandAdapterV5(Context context, Cursor cursor, ArticleFinishRecommandListViewV5.RecommandListViewListener onClickListener) {
		super(context);
		mContext = context;
		mClickListener = onClickListener;
	}

	@Override
	protected ArticleFinishRecommandListViewV5 createView(int position) {
		// New rows get their chapter and the listener through the constructor. setView
		// re-initialises rows that are reused.
		return new ArticleFinishRecommandListViewV5(getContext(), getItem(position), mClickListener);
	}

	@Override
	protected void setView(View view, int position) {
		ServerChapter bean = getItem(position);
		ArticleFinishRecommandListViewV5 articleFinishRecommandListViewV5 = (ArticleFinishRecommandListViewV5) view;
		// The last row gets false and every other row gets true. For example, in a list of 4,
		// position 3 is initialised with false.
		if (position == getCount() - 1) {
			(articleFinishRecommandListViewV5).init(bean, false);
		}
		else {
			(articleFinishRecommandListViewV5).init(bean, true);
		}
	}
}
