/*
 * Shows one highlight record from a MyDocumentData item in a dialog. From there the user can save
 * an edited note, delete the highlight after a confirmation, go back, or jump to where it sits in
 * a book or collected article. The constructor copies the item's fields into a BookDrawLine. The
 * ShowEditNoteView callbacks wired up in onCreate later update and save that record, or delete it,
 * through BookLogic. After a save or delete the listener gets onSave or onDelete and then
 * onFinish. The view is sized to 90% of the screen width and 80% of its height.
 */
package com.cyvoria.eReader.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.LinearLayout;

import com.cyvoria.eReader.R;
import com.cyvoria.eReader.book.data.MyDocumentData;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.business.logic.CollectArticleLogic;
import com.cyvoria.eReader.db.book.data.BookDrawLine;

public class MyDocumentDrawlineDialog extends Dialog {
	Context mContext;
	MyDocumentData mMydocdata;
	BookDrawLine mDrawline;
	/**
	 * Passed through to ShowEditNoteView when the view is built in onCreate.
	 */
	boolean mOnlyShowEditView;
	/**
	 * Callbacks for the dialog's owner; onFinish follows onSave and onDelete, and is the only call
	 * made on go-back.
	 */
	public static interface DrawLineEditNoteDialogListener
	{
		public void onFinish();
		public void onSave();
		public void onDelete();
	}
	DrawLineEditNoteDialogListener mListener;
	DialogInterface.OnDismissListener osDissmissListener;
	ShowEditNoteView mView;
	/**
	 * Gates only the book-record jump; collected articles open whether or not this is set.
	 */
	boolean mIsOpenBookOrInfo;
	public MyDocumentDrawlineDialog(Context context, int theme, MyDocumentData mydocdata,boolean IsOnlyShowEditView,boolean IsOpenBookOrInfo,
			DrawLineEditNoteDialogListener drawline)
	{
		super(context, theme);
		mContext = context;
		mMydocdata = mydocdata;
		mListener = drawline;
		mOnlyShowEditView = IsOnlyShowEditView;
		mIsOpenBookOrInfo = IsOpenBookOrInfo;
		
		// Built once here; the save callback later changes the note on this same object before
		// persisting it.
		mDrawline  = new BookDrawLine(mMydocdata.getUserid(), mMydocdata.getBookid());
		
		// With no index id the record gets _id 0; a non-numeric id makes Long.parseLong throw
		// NumberFormatException.
		if (mydocdata.getIndexId() != null)
			mDrawline._id = Long.parseLong(mydocdata.getIndexId());
		else
			mDrawline._id = 0L;
		
		// Whole seconds from the current millisecond clock, so 5,999 ms becomes "5".
		long timestamp =  System.currentTimeMillis() / 1000;
		mDrawline.setLastModifiedTime(String.valueOf(timestamp));
		mDrawline.setNote(mydocdata.getNote());
		mDrawline.setPercent(mydocdata.getPercent());
		mDrawline.setChapter(mydocdata.getChapter());
		mDrawline.setColor(mydocdata.getColor());
		// When the item has no page number, the record keeps whatever page BookDrawLine starts
		// with.
		if (mydocdata.getPageno() != null)
			mDrawline.setPageNo(Integer.parseInt(mydocdata.getPageno()));
		
	}
	
	@Override
	public void setOnDismissListener(final DialogInterface.OnDismissListener osDissmissListener) 
	{
	    // Keeps the listener in a field while still registering it with Dialog, so dismissal
	    // behaves as usual.
	    this.osDissmissListener = osDissmissListener;  
	        
	    super.setOnDismissListener(osDissmissListener);  
	}
	
	
	protected void onCreate(Bundle savedInstanceState) 
	{
		mView = new ShowEditNoteView(mContext, mMydocdata, mOnlyShowEditView,new ShowEditNoteView.ICommentPopEvent()
		{

			@Override
			public void onSavebtn(String noteText) {
				// The view shows the new text before it is saved; the dialog is not dismissed
				// here, so it stays open after a save.
				mView.refresh(noteText);
				mDrawline.setNote(noteText);
				BookLogic.getInstance().saveDrawLineByChapter(mDrawline);
				if (mListener!= null)
					mListener.onSave();
				if (mListener!= null)
					mListener.onFinish();
			}

			@Override
			public void onDeleteBtn() {
				// Deletion waits for the confirm dialog's right button; the left button does
				// nothing and leaves this dialog open.
				CustomAlertDialogBuilder diaBuilder = new CustomAlertDialogBuilder(mContext, R.style.ShelfBookInfoDialog,
						"刪除此重點註記","取消", "刪除",new CustomAlertDialogBuilder.CustomAlertDialogListener()
				{
					@Override
					public void onLeftBtnOnClick() {
						
					}

					@Override
					public void onRightBtnOnClick() {
						// Deletes by the _id set in the constructor, which is "0" when the item
						// had no index id.
						BookLogic.getInstance().deleteDrawLineByIndex(String.valueOf(mDrawline._id));
						if (mListener!= null)
							mListener.onDelete();
						if (mListener!= null)
							mListener.onFinish();
						dismiss();
					}
				});
				
				diaBuilder.show();
			}

			@Override
			public void onGoBackBtn() {
				if (mListener!= null)
					mListener.onFinish();
				dismiss();
			}

			@Override
			public void openEditNoteView() {
			}

			@Override
			public void openBookOrInfo() {
				Log.d("","openBookOrInfo " + mMydocdata.getPercent());
				// The article branch returns before the flag check, and mContext must be an
				// Activity or the cast throws.
				if ("ArticleDrawLineNote".equals(mMydocdata.getType())) {
					CollectArticleLogic.getInstance().openArticle(
							mMydocdata.getUserid(),
							mMydocdata.getArticleId(),
							mMydocdata.getArticleType(),
							BookLogic.BookSelfType.Personal_Knowledge,
							(Activity) mContext);
					return;
				}
				// A missing chapter becomes "1" and a missing page becomes 1; the position in the
				// book comes from percent-in-chapter.
				if (mIsOpenBookOrInfo)
					BookShelfLogic.getInstance().openBookRecord(mMydocdata.getBookid(), (mMydocdata.getChapter()!=null)?mMydocdata.getChapter():"1",
							Integer.parseInt((mMydocdata.getPageno()!=null)?mMydocdata.getPageno():"1"), mMydocdata.getPercentInChapter(), (Activity) mContext,BookLogic.BookSelfType.Personal_Knowledge);
			}
		});					
		// Size the dialog relative to the screen
		DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
		// For example, a 1080x1920 screen gives a 972x1536 content area.
		int width = (int) (metrics.widthPixels*0.9);
		int hight = (int) (metrics.heightPixels*0.8);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, hight);
		setContentView(mView, lp);
	}
	
	/**
	 * Scales by densityDpi/160 and truncates, so 10 dp at 480 dpi gives 30 px and 1 dp at 240 dpi
	 * gives 1 px.
	 */
	public static int convertDpToPixel(float dp,Context context){
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		float px = dp * (metrics.densityDpi / 160f);
		return (int) px;
	}
	
	
}
