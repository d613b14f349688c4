/*
 * Shows an end-of-article panel with a message and one button whose texts depend on the status:
 * DOWNLOAD gets download wording, while READ and NONE both get open wording. A button tap disables
 * the button and reports the current status to the listener. After setOnTouch, a tap on the view
 * itself reports onTouch instead.
 */
package com.cyvoria.eReader.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvoria.eReader.R;

/**
 * 
 * 
 *文章閱讀完後顯示的佈局
 *
 */
public class ArticleReadFinishView extends FrameLayout{
	
	/**
	 * 頁面狀態
	 *
	 */
	public enum ArticleReadFinishStatus {
		DOWNLOAD, READ, NONE
	}

	public interface ArticleReadFinishListener {
		public void onClickButton(View view, ArticleReadFinishStatus status);
		
		public void onTouch(View view);
	}
	
	protected RelativeLayout rootLayout;

	protected TextView finishContent;

	protected Button finishBtn;

	protected ImageView imgView;

	protected ArticleReadFinishListener mListener;

	protected ArticleReadFinishStatus mStatus = ArticleReadFinishStatus.DOWNLOAD;
	
	protected boolean isCloseOnTouch;
	
	public ArticleReadFinishView(Context context) {
		super(context);
		init(context);
	}

	public ArticleReadFinishView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ArticleReadFinishView(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	@SuppressWarnings("deprecation")
	private void init(Context context)
	{
		// attachToRoot set to true puts the inflated layout inside this FrameLayout, which lets
		// the findViewById calls below find its children.
		LayoutInflater.from(context).inflate(R.layout.viewer_article_read_finish, this, true);
		
		rootLayout = (RelativeLayout) findViewById(R.id.article_finish_layout);
		imgView = (ImageView) findViewById(R.id.article_finish_imgView);
		finishContent = (TextView) findViewById(R.id.article_finish_content);
		finishBtn = (Button) findViewById(R.id.article_finish_btn);
		
		// Applies the default DOWNLOAD texts to the newly bound views.
		setMessageStatus(mStatus);
		
		finishBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Disabling first blocks repeated taps; the button stays disabled until
				// setFinishBtn(true) is called.
				finishBtn.setEnabled(false);
				if (mListener !=null) {
					mListener.onClickButton(ArticleReadFinishView.this, mStatus);
				}
			}
		});
	}
	
	public void setArticleReadFinishListener(ArticleReadFinishListener mListener) {
		this.mListener = mListener;
	}
	
	public void setOnTouch() {
		// Nothing is reported on view taps until this is called; each call replaces the previous
		// click listener.
		this.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.onTouch(ArticleReadFinishView.this);
				}
			}
		});
	}
	
	@Override
	public void setBackgroundColor(int color) {
		// Colors the inflated inner layout, not this frame, so the frame's own background is
		// unchanged.
		rootLayout.setBackgroundColor(color);
	}
	
	public void setFinishBtn(boolean isEnable) {
		finishBtn.setEnabled(isEnable);
	}
	
	@SuppressWarnings("deprecation")
	public void setMessageStatus(ArticleReadFinishStatus status) {
		mStatus = status;
		
		// The status is stored even when the views are not bound yet, so the button click still
		// reports it.
		if (finishContent != null && finishBtn != null) {
			if (ArticleReadFinishStatus.DOWNLOAD == status) {
				finishContent.setText(R.string.article_read_finish_download_content);
				finishBtn.setText(R.string.article_read_finish_download_btn);
			} else {
				finishContent.setText(R.string.article_read_finish_open_content);
				finishBtn.setText(R.string.article_read_finish_open_btn);
			}
		}
	}
	
}
