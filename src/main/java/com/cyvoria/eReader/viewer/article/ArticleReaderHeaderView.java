/*
 * A header layout that inflates the article reader action bar into itself from each constructor;
 * isCollectBook hides its reload, like and collect buttons.
 */
package com.cyvoria.eReader.viewer.article;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.cyvoria.eReader.R;

public class ArticleReaderHeaderView extends RelativeLayout{
	
	private RelativeLayout mBarView;
	Context mContext;
	private LayoutInflater mInflater;
	private ImageView btnReload;
	private ImageView btnLike;
	private ImageView btnCollect;
	
	public ArticleReaderHeaderView(Context context) {
		super(context);
		mContext = context;
		init();
	}
	
	public ArticleReaderHeaderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init();
	}
	
	public ArticleReaderHeaderView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		init();
	}
	
	private void init(){

		//LayoutInflater
		this.mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		//Action bar view
		this.mBarView = (RelativeLayout)mInflater.inflate(R.layout.article_reader_actionbar, null);
		// Inflated with no parent, then added with this layout's default params.
		addView(this.mBarView);

	}

	/**
	 * Looks the three buttons up in the inflated bar on each call and hides all of them with GONE;
	 * nothing here shows them again.
	 */
	public void isCollectBook(){
		this.btnReload = (ImageView) this.findViewById(R.id.article_reader_actionbar_reload);
		this.btnLike = (ImageView) this.findViewById(R.id.article_reader_actionbar_like);
		this.btnCollect = (ImageView) this.findViewById(R.id.article_reader_actionbar_collect);
		
		this.btnReload.setVisibility(GONE);
		this.btnLike.setVisibility(GONE);
		this.btnCollect.setVisibility(GONE);
	}
	
}
