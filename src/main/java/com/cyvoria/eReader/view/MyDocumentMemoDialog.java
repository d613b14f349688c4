/*
 * Shows one memo from a MyDocumentData item in a dialog. The user can save an edited note, delete
 * the memo after a confirmation, go back, or reopen the book at the memo's position. The
 * constructor copies the item into a BookMemo. The ShowEditMemoView callbacks wired up in onCreate
 * update and save that memo through BookLogic. Deletion does not use the memo's _id; it is keyed
 * by the item's index id, book id and file name. After a save or delete the listener gets onSave
 * or onDelete and then onFinish.
 */
package com.cyvoria.eReader.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.widget.LinearLayout;

import com.cyvoria.eReader.R;
import com.cyvoria.eReader.book.data.MyDocumentData;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.db.book.data.BookMemo;

public class MyDocumentMemoDialog extends Dialog {
	Context mContext;
	MyDocumentData mMydocdata;
	BookMemo mBookMemo;
	boolean mIsOpenBookOrInfo;
	/**
	 * Passed through to ShowEditMemoView when the view is built in onCreate.
	 */
	boolean mOnlyShowEditView;
	public static interface MemoEditNoteDialogListener
	{
		public void onFinish();
		public void onSave();
		public void onDelete();
	}
	MemoEditNoteDialogListener mListener;
	DialogInterface.OnDismissListener osDissmissListener;
	ShowEditMemoView mView;
	public MyDocumentMemoDialog(Context context, int theme, MyDocumentData mydocdata,boolean IsOnlyShowEditView,boolean IsOpenBookOrInfo,
			MemoEditNoteDialogListener memo)
	{
		super(context, theme);
		mContext = context;
		mMydocdata = mydocdata;
		mIsOpenBookOrInfo = IsOpenBookOrInfo;
		mOnlyShowEditView = IsOnlyShowEditView;
		mListener = memo;
		
		mBookMemo  = new BookMemo(mMydocdata.getUserid(), mMydocdata.getBookid());
		
		// A missing index id leaves the memo with id 0; a non-numeric one throws
		// NumberFormatException.
		if (mydocdata.getIndexId() != null)
			mBookMemo.set_id(Long.parseLong(mydocdata.getIndexId()));
		else
			mBookMemo.set_id(0);
		
		// Seconds from the millisecond clock, so 12,345 ms is stored as "12".
		long timestamp =  System.currentTimeMillis() / 1000;
		mBookMemo.setLastModifiedTime(String.valueOf(timestamp));
		mBookMemo.setNote(mydocdata.getNote());
		mBookMemo.setChapter(mydocdata.getChapter());
		
		// Without a page number the memo keeps BookMemo's initial page value.
		if (mydocdata.getPageno() != null)
			mBookMemo.setPageNo(Integer.parseInt(mydocdata.getPageno()));
		
	}
	
	@Override
	public void setOnDismissListener(final DialogInterface.OnDismissListener osDissmissListener) 
	{
	    // The listener is kept in a field and also registered with Dialog, so normal dismissal
	    // still reaches it.
	    this.osDissmissListener = osDissmissListener;  
	        
	    super.setOnDismissListener(osDissmissListener);  
	}
		
	protected void onCreate(Bundle savedInstanceState) 
	{
		mView = new ShowEditMemoView(mContext, mMydocdata, mOnlyShowEditView,new ShowEditMemoView.ICommentPopEvent()
		{
			//儲存按鈕
			@Override
			public void onSavebtn(String noteText) {
				// Save leaves the dialog open; only delete and go-back dismiss it.
				mView.refresh(noteText);
				mBookMemo.setNote(noteText);
				BookLogic.getInstance().saveMemoByChapter(mBookMemo);
				if (mListener!= null)
					mListener.onSave();
				if (mListener!= null)
					mListener.onFinish();
			}
			//刪除按鈕
			@Override
			public void onDeleteBtn() {
				CustomAlertDialogBuilder diaBuilder = new CustomAlertDialogBuilder(mContext, R.style.ShelfBookInfoDialog,
						"刪除此重點註記","取消", "刪除",new CustomAlertDialogBuilder.CustomAlertDialogListener()
				{
					@Override
					public void onLeftBtnOnClick() {
						
					}

					@Override
					public void onRightBtnOnClick() {
						// Passes the item's own raw index id, which may be null, rather than the
						// value stored on mBookMemo.
						BookLogic.getInstance().deleteMemoByIndex(mMydocdata.getIndexId(),mMydocdata.getBookid(),mMydocdata.getFilename());
						if (mListener!= null)
							mListener.onDelete();
						if (mListener!= null)
							mListener.onFinish();
						dismiss();
					}
				});
				
				diaBuilder.show();
			}
			//回上頁鈕
			@Override
			public void onGoBackBtn() {
				if (mListener!= null)
					mListener.onFinish();
				dismiss();
			}

			@Override
			public void openEditNoteView() {
				
			}
			//打開書鈕
			@Override
			public void onOpenbookOrInfo() {
				// A missing chapter or page falls back to "1"; the overall percent is used here,
				// and mContext must be an Activity.
				if (mIsOpenBookOrInfo)
					BookShelfLogic.getInstance().openBookRecord(mMydocdata.getBookid(), (mMydocdata.getChapter()!=null)?mMydocdata.getChapter():"1",
							Integer.parseInt((mMydocdata.getPageno()!=null)?mMydocdata.getPageno():"1"), mMydocdata.getPercent(), (Activity) mContext,BookLogic.BookSelfType.Personal_Knowledge);
			}
		});					
		DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
		// For example, 720x1280 pixels gives a 648x1024 view.
		int width = (int) (metrics.widthPixels*0.9);
		int hight = (int) (metrics.heightPixels*0.8);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, hight);
		setContentView(mView, lp);
	}
	
	/**
	 * Multiplies by densityDpi/160 and truncates, so 15 dp at 320 dpi gives 30 px.
	 */
	public static int convertDpToPixel(float dp,Context context){
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		float px = dp * (metrics.densityDpi / 160f);
		return (int) px;
	}
	
	
}
