/*
 * Shows a single image note, a "Paint" or "Cut" item, in an imageNoteZoomInView dialog. The user
 * can save a note, delete the image after a confirmation, go back, or reopen the book at its
 * position. No record is built up front; save and delete call BookLogic directly with the item's
 * fields, choosing the method by the item's type. The view is refreshed whenever the window gains
 * focus. After a save or delete the listener gets onSave or onDelete and then onFinish.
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

public class MyDocumentTuyaDialog extends Dialog {
	Context mContext;
	MyDocumentData mMydocdata;
	boolean mIsOpenBookOrInfo;
	public static interface TuyaEditNoteDialogListener
	{
		public void onFinish();
		public void onSave();
		public void onDelete();
	}
	TuyaEditNoteDialogListener mListener;
	DialogInterface.OnDismissListener osDissmissListener;
	imageNoteZoomInView mView;
	/**
	 * Unlike the other dialogs, the open-book flag comes before the data item here.
	 */
	public MyDocumentTuyaDialog(Context context, int theme,boolean isOpenBookOrInfo, MyDocumentData mydocdata,
			TuyaEditNoteDialogListener drawline)
	{
		super(context, theme);
		mContext = context;
		mMydocdata = mydocdata;
		mIsOpenBookOrInfo = isOpenBookOrInfo;
		
		mListener = drawline;
		
		
	}
	
	

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// mView is null until onCreate runs, so focus changes before that are ignored.
		if (hasFocus && mView != null)
		{
			mView.refresh();
		}
	}

	@Override
	public void setOnDismissListener(final DialogInterface.OnDismissListener osDissmissListener) 
	{
	    this.osDissmissListener = osDissmissListener;  
	        
	    super.setOnDismissListener(osDissmissListener);  
	}
	
	
	protected void onCreate(Bundle savedInstanceState) 
	{
		//單一圖片全螢幕頁面
		mView = new imageNoteZoomInView(mContext, mMydocdata,new ShowEditNoteView.ICommentPopEvent()
		{
			
			@Override
			public void onSavebtn(String noteText) {
				// The type must be non-null; any type other than "Paint" or "Cut" stores nothing,
				// yet the listeners are still told a save happened.
				if (mMydocdata.getType().equals("Paint"))
				{
					BookLogic.getInstance().updatePaintNoteByIndex(noteText, mMydocdata.getIndexId());
				}
				else if (mMydocdata.getType().equals("Cut")) 
				{
					BookLogic.getInstance().updateCutNoteByIndex(noteText, mMydocdata.getIndexId());
				}
				if (mListener!= null)
					mListener.onSave();
				if (mListener!= null)
					mListener.onFinish();
	
			}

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
						if (mMydocdata.getType().equals("Paint"))
						{
							// Paint images are deleted by book id, page and file name, so the page
							// number must be a numeric, non-null string.
							BookLogic.getInstance().deletePaintByIndex(mMydocdata.getBookid(), Integer.valueOf(mMydocdata.getPageno()), mMydocdata.getFilename());		
						}
						else if (mMydocdata.getType().equals("Cut")) 
						{
							BookLogic.getInstance().deleteCutByIndex(mMydocdata.getIndexId(), mMydocdata.getFilename());
						}
						// The view is torn down before the listeners run and the dialog is
						// dismissed.
						mView.destory();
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
				// Missing chapter or page default to "1"; the cast requires mContext to be an
				// Activity.
				if (mIsOpenBookOrInfo)
					BookShelfLogic.getInstance().openBookRecord(mMydocdata.getBookid(), (mMydocdata.getChapter()!=null)?mMydocdata.getChapter():"1",
							Integer.parseInt((mMydocdata.getPageno()!=null)?mMydocdata.getPageno():"1"), mMydocdata.getPercent(), (Activity) mContext,BookLogic.BookSelfType.Personal_Knowledge);
			}
		});					
		DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
		// For example, a 1440x2560 screen gives a 1296x2048 view.
		int width = (int) (metrics.widthPixels*0.9);
		int hight = (int) (metrics.heightPixels*0.8);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, hight);
		setContentView(mView, lp);
	}
	
	/**
	 * The densityDpi/160 factor is truncated, so 10 dp at 240 dpi gives 15 px.
	 */
	public static int convertDpToPixel(float dp,Context context){
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		float px = dp * (metrics.densityDpi / 160f);
		return (int) px;
	}
	
	
}
