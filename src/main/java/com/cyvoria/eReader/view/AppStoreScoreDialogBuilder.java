/*
 * Shows a dialog with a text message and two buttons whose labels come from the constructor. The
 * content view is built in onCreate from the stored strings and listener. Pressing either button
 * calls the matching listener method, when a listener is set, and then dismisses the dialog.
 */
package com.cyvoria.eReader.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvoria.eReader.R;

public class AppStoreScoreDialogBuilder extends Dialog {
	private Context mContext;
	private AppStoreScoreDialogListener mListener;
	private  AppStoreScoreDialogView mView;

	private String mContent;
	private String mTopBtnName;
	private String mBottomBtnName;
	public interface AppStoreScoreDialogListener {
		public void onTopBtnOnClick();
		public void onBottomBtnOnClick();
	}

	public AppStoreScoreDialogBuilder(Context context, int theme,String Content,String topBtnName,String bottomBtnName, AppStoreScoreDialogListener listener) {
		super(context, theme);
		this.mContext = context;
		this.mListener = listener;
		mContent=Content;
		mTopBtnName=topBtnName;
		mBottomBtnName=bottomBtnName;
		// Neither the back key nor a touch outside cancels it; only the two buttons close it.
		setCancelable(false);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The view is built here when the dialog is first created, using the values stored by the
		// constructor.
		mView = new AppStoreScoreDialogView(mContext,mContent,mTopBtnName,mBottomBtnName, mListener);
		setContentView(mView);
	}

	/**
	 * A non-static inner class, so the button handlers' dismiss calls reach the enclosing dialog.
	 */
	private class AppStoreScoreDialogView extends LinearLayout {
		protected AppStoreScoreDialogListener mListener;
		protected TextView mContentTv;
		protected Button mTopBtn;
		protected Button mBottomBtn;
		
		protected String mIntroductionTvContent;
		protected String mGoScoreBtnName;
		protected String mNoScoreBtnName;

		/**
		 * Stores the content and labels before init, because init writes them straight into the
		 * inflated widgets.
		 */
		public AppStoreScoreDialogView(Context context,String Content,String topBtnName,String bottomBtnName, AppStoreScoreDialogListener listener) {
			super(context);
			mIntroductionTvContent=Content;
			mListener = listener;
			mGoScoreBtnName=topBtnName;
			mNoScoreBtnName=bottomBtnName;
			init();
		}

		private void init() {
			LayoutInflater li = LayoutInflater.from(getContext());
			li.inflate(R.layout.app_store_score_dialog, this);
			mTopBtn = (Button) findViewById(R.id.btn_app_store_score_go_score);
			mBottomBtn = (Button) findViewById(R.id.btn_app_store_score_no_score);
			
			mContentTv = (TextView) findViewById(R.id.tv_app_store_score_introduction);
			
			mTopBtn.setText(mGoScoreBtnName);
			mBottomBtn.setText(mNoScoreBtnName);
			mContentTv.setText(mIntroductionTvContent);
			
			mBottomBtn.setFocusable(false);
			mTopBtn.setFocusable(false);
			
			mTopBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// A null listener is allowed; the dialog still dismisses.
					if (mListener != null) {
						mListener.onTopBtnOnClick();
					}
					dismiss();
					
				}
			});
			mBottomBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mListener != null) {
						mListener.onBottomBtnOnClick();
					}
					dismiss();
				}
			});
		}
	}
}
