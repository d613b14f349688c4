/*
 * A top bar for the reading screen that inflates its layout into itself and exposes the chapter
 * Gallery, whose adapter callers set through setAdapter. It also stores an ActionBarListener.
 */
package com.cyvoria.eReader.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Gallery;
import android.widget.RelativeLayout;

import com.cyvoria.eReader.R;
import com.cyvoria.eReader.widget.adapter.ChapterGalleryAdapter;

/**
 * 閱讀頁面上方的Action Bar
 *
 */
public class ViewerActionBar extends RelativeLayout {
	private Gallery cb;
	private View pagerLayout,root,oldPdfGallery;
	private ActionBarListener abListener;
	/**
	 * Click-type codes meant for ActionBarListener.onClick.
	 */
	public static final int CLICK_OPEN_BROWSER = 1, CLICK_PREVPAGE = 2;
	
	public interface ActionBarListener{
		public void onClick(int clickType);
	}

	public ViewerActionBar(Context context) {
		super(context);
		init(context);
	}
	
	public ViewerActionBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public ViewerActionBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	/**
	 * Every constructor ends here; inflate with this as parent attaches the layout and returns
	 * this, so the lookups search the bar's own children.
	 */
	private void init(Context context){
		root = inflate(context, R.layout.widget_vieweractionbar, this);
		cb = (Gallery) root.findViewById(R.id.actionbar_chapter_gallery);
		oldPdfGallery = root.findViewById(R.id.actionbar_layout_gallery);
		new OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		};
	}
	
	public void setActionBarListener(ActionBarListener abl){
		this.abListener = abl;
	}
	
	public void setAdapter(ChapterGalleryAdapter adapter){
		cb.setAdapter(adapter);
	}
	
	/**
	 * Returns the same Gallery, letting callers change its selection or listeners directly.
	 */
	public Gallery getChapterBrowser(){
		return cb;
	}
	
}
