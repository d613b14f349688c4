/*
 * Provides a popup form for writing, replacing or deleting a reader's note at one place in a book.
 * Each constructor fills mComment with either a page number or a percent, or copies an existing
 * Comment, and then calls init. init inflates the form and loads any stored note for that place
 * into the text field. When a stored note is found, the cancel button is relabelled as delete. On
 * OK, a non-empty text is saved and an empty text deletes the note. Page mode and percent mode are
 * chosen by whether pageno is non-empty. Both buttons only report back through ICommentPopEvent
 * and never close the view.
 */
package com.cyvoria.eReader.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.cyvoria.eReader.R;
import com.cyvoria.eReader.book.data.Comment;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.db.book.data.BookMemo;
import com.cyvoria.eReader.manager.SystemManager;

import java.util.List;

public class EditCommentPopView extends LinearLayout {
	
	/**
	 * OnCancelButtonClick receives true when a stored note was loaded and the cancel button was
	 * labelled as delete.
	 */
	public  interface ICommentPopEvent {
		void OnOKButtonClick();
		void OnCancelButtonClick(boolean delete);
	}
	
	EditText 		mComment_et;
	Button			mOK_btn;
	Button			mCancel_btn;
	ICommentPopEvent mListener;
	/**
	 * Set by fillOldComment to match the cancel button's label.
	 */
	boolean			mIsDelete = false;
	Comment			mComment;
	/**
	 * Upper end of the percent range used to look up, delete and replace notes; stays 0 when
	 * next_percent is empty and in page-number mode.
	 */
	float 			mNextPercent;
	
	/**
	 * Built from an existing Comment, mNextPercent is taken from its next_percent when that is set.
	 */
	public EditCommentPopView(Context context, Comment comment, ICommentPopEvent eventListener) {
		super(context);
		mComment = comment;
		mListener = eventListener;
		// Float.parseFloat throws NumberFormatException if next_percent is not numeric.
		if (comment.next_percent != null && !comment.next_percent.equals(""))
			mNextPercent = Float.parseFloat(comment.next_percent);
		init();
	}
	
	public EditCommentPopView(Context context, String book_id, int chapter, float percent, float nextPercent,
			 String title, ICommentPopEvent eventListener) {
		super(context);
		mComment = new Comment();
		mComment.book_id = book_id;
		// Chapter is kept as a string and parsed back with Integer.parseInt when a percent note is
		// saved.
		mComment.chapter = String.valueOf(chapter);
		mComment.msisdn = SystemManager.getInstance().getCurrentUser();
		mComment.title = title;
		mComment.percent = String.valueOf(percent);
		mComment.next_percent = String.valueOf(nextPercent);
		mListener = eventListener;
		mNextPercent = nextPercent;
		init();
	}
	
	public EditCommentPopView(Context context, String book_id, int chapter, int pageno, String title, ICommentPopEvent eventListener) {
		super(context);
		mComment = new Comment();
		mComment.book_id = book_id;
		mComment.chapter = String.valueOf(chapter);
		// A non-empty pageno puts loading and saving into page mode.
		mComment.pageno = String.valueOf(pageno);
		mComment.msisdn = SystemManager.getInstance().getCurrentUser();
		mComment.title = title;
		mListener = eventListener;
		init();
	}
	
	private void init() {
		LayoutInflater li = LayoutInflater.from(getContext());
		li.inflate(R.layout.epub_reader_edit_comment_view, this);
		mComment_et = (EditText) findViewById(R.id.epub_reader_comment_view_comment_et);
		mOK_btn = (Button) findViewById(R.id.epub_reader_comment_view_ok_btn);
		mCancel_btn = (Button) findViewById(R.id.epub_reader_comment_view_cancel_btn);
		// Must run after the views are found, because it writes to mComment_et and mCancel_btn.
		fillOldComment();
		setCtrlListener();
	}
	
	private void fillOldComment() {
		Comment oldComment = null;
		List<Comment> oldCommentList = null;
		String userId = SystemManager.getInstance().getCurrentUser();
		// Page mode fetches one comment; percent mode fetches every note between percent and
		// mNextPercent.
		if (mComment.pageno != null && !mComment.pageno.equals(""))
			oldComment = BookLogic.getInstance().getCommentByChapterPageno(userId,
					mComment.book_id, mComment.chapter, mComment.pageno);
		else {
			oldCommentList = BookLogic.getInstance().getCommentByPercent(userId,
					mComment.book_id, mComment.chapter, mComment.percent, String.valueOf(mNextPercent));
		}
		
		if (oldComment != null) {
			mComment_et.setText(oldComment.comment);
			mCancel_btn.setText(getContext().getString(R.string.epub_reader_comment_view_delete));
			mIsDelete = true;
		} else if (oldCommentList != null){
			String comment = "";
			for (Comment c : oldCommentList) {
				if (comment.equals("")) {
					comment = c.comment;
				} else {
					comment += "\n" + c.comment;
				}
			}
			mComment_et.setText(comment);
			mCancel_btn.setText(getContext().getString(R.string.epub_reader_comment_view_delete));
			mIsDelete = true;
		} else {
			mCancel_btn.setText(getContext().getString(R.string.epub_reader_comment_view_cancel));
			mIsDelete = false;
		}
	}
	
	private void setCtrlListener() {
		mOK_btn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String userId = SystemManager.getInstance().getCurrentUser();
				mComment.comment = mComment_et.getText().toString();
				// Page mode: empty text deletes the note at that page; otherwise modifyComment
				// saves it with a new timestamp.
				if (mComment.pageno != null && !mComment.pageno.equals(""))
				{
					if (mComment.comment.equals("")) {
						BookLogic.getInstance().deleteComment(userId, mComment.book_id, mComment.chapter, mComment.pageno);
					} else {
						// create_date is the current epoch time in milliseconds, written as a
						// decimal string.
						long date = System.currentTimeMillis();
						String date_string = String.valueOf(date);
						mComment.create_date = date_string;
						BookLogic.getInstance().modifyComment(userId, mComment);
					}
				
				}
				else 
				{
					long date;
					String date_string;
					if (mComment.comment.equals("")) {
						BookLogic.getInstance().deleteCommentByPercent(userId, mComment.book_id, mComment.chapter, mComment.percent, String.valueOf(mNextPercent));
					} else {
						// Percent mode always deletes every note in the range first, so several
						// merged notes are replaced by the single edited text.
						BookLogic.getInstance().deleteCommentByPercent(userId, mComment.book_id, mComment.chapter, mComment.percent, String.valueOf(mNextPercent));
						date = System.currentTimeMillis();
						date_string = String.valueOf(date);
						mComment.create_date = date_string;	
						BookMemo ret = new BookMemo(mComment.msisdn,mComment.book_id);
						ret.setChapter(Integer.parseInt(mComment.chapter));
						ret.setContents(mComment.comment);
						ret.setLastModifiedTime(mComment.create_date);
						// The same percent value is stored both as the position in the chapter and
						// as the overall percent.
						ret.setPercentInChapter(Double.parseDouble(mComment.percent));
						ret.setPercent(Double.parseDouble(mComment.percent));
						BookLogic.getInstance().insertBookMemo(ret);
					
					}
				}
				// The listener is notified after the database work; closing the form is left to
				// it.
				if (mListener != null) {
					mListener.OnOKButtonClick();
				}
			}
		});
		
		mCancel_btn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.OnCancelButtonClick(mIsDelete);
				}
			}
		});
	}

}
