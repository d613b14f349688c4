/*
 * A themed dialog that shows a title and a text field pre-filled with a given value, and reports
 * the edited text back through ReaderBookInfoEditDialogListener. The constructor only stores the
 * title, content and listener. The inner ReaderBookInfoEditView is built in onCreate, filled from
 * those fields and wired to the OK and cancel listeners. OK passes the field's current text to the
 * listener and then dismisses the dialog; cancel dismisses it without calling the listener.
 */
package com.cyvoria.eReader.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvoria.eReader.R;

public class ReaderBookInfoEditDialogBuilder extends Dialog {
	private Context mContext;
	private ReaderBookInfoEditDialogListener mListener;
	private String mTitle;
	private String mContent;
	
	private ReaderBookInfoEditView mView;

	public ReaderBookInfoEditDialogBuilder(Context context, int theme,
			String title, String content,
			ReaderBookInfoEditDialogListener listener) {
		super(context, theme);
		mContext = context;
		mTitle = title;
		mContent = content;
		mListener = listener;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The view is created here rather than in the constructor, so it does not exist until the
		// dialog is created; both click listeners read mView and rely on this having run.
		mView = new ReaderBookInfoEditView(mContext);
		// init=============================================================================
		mView.setTitle(mTitle);
		mView.setContent(mContent);
		mView.setBtnOkListener(mOkOnClickListener);
		mView.setBtnCancelListener(mCancelOnClickListener);

		setContentView(mView);
	}

	// ===============================
    // listener
    // ===============================
    public interface ReaderBookInfoEditDialogListener {
    	/**
    	 * Receives the field's text exactly as it stands when OK is pressed; no trimming or empty
    	 * check happens before this call.
    	 */
    	public void onClickOkBtn(final String content);
    }
	
	// ===============================
    // 在這邊按了value才會update
    // ===============================
    public View.OnClickListener mOkOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// With no listener the edited text is dropped, but the dialog still closes.
			if(mListener != null){
				mListener.onClickOkBtn(mView.getContent());
			}
			ReaderBookInfoEditDialogBuilder.this.dismiss();
		}
	};
	
	public View.OnClickListener mCancelOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			ReaderBookInfoEditDialogBuilder.this.dismiss();
		}
	};
	
	private class ReaderBookInfoEditView extends LinearLayout{
		private TextView mTvTitleView;
		private EditText mEtEditView;
		private Button mBtnOk,mBtnCancel;
		
		public ReaderBookInfoEditView(Context context) {
			super(context);
			// Inflating with this as root attaches the layout's children to this LinearLayout, so
			// the findViewById calls below find them.
			LayoutInflater.from(getContext())
			.inflate(R.layout.reader_book_info_edit_dialog_layout, this);
			
			mTvTitleView = (TextView) findViewById(R.id.reader_book_info_edit_dialog_title);
			mEtEditView = (EditText) findViewById(R.id.reader_book_info_edit_dialog_et);
			mBtnOk = (Button)findViewById(R.id.reader_book_info_edit_dialog_yes);
			mBtnCancel = (Button)findViewById(R.id.reader_book_info_edit_dialog_cancel);
		}
		
		public void setTitle(String title){
			mTvTitleView.setText(title);
		}
		
		/**
		 * content must be non-null, since its length is used to place the cursor.
		 */
		public void setContent(String content){
			mEtEditView.setText(content);
			mEtEditView.setSelection(content.length());//設定游標到最後
		}
		
		public String getContent(){
			return String.valueOf(mEtEditView.getText());
		}
		
		public void setBtnOkListener(View.OnClickListener listener){
			mBtnOk.setOnClickListener(listener);
		}
		
		public void setBtnCancelListener(View.OnClickListener listener){
			mBtnCancel.setOnClickListener(listener);
		}
	}
}
