/*
 * Shows one saved Paint or Cut note in a zoomable view and keeps it in step with its database row.
 * onCreateView builds a MyDocumentData from the fragment arguments. onViewCreated wires the view's
 * button callbacks and starts loader 0, which queries the BookPaint provider by that note's row
 * id. Each load overwrites the note fields and redraws the view, and an empty result closes the
 * fragment. Save, delete and edit actions go to BookLogic or a pushed edit fragment and are
 * reported through mListener, and the host activity must implement OnFragmentAction.
 */
package com.cyvoria.eReader.fragment.personal;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieSyncManager;
import android.widget.RelativeLayout;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.cyvoria.eReader.OnFragmentAction;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.book.data.MyDocumentData;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.db.book.table.BookPaintTable;
import com.cyvoria.eReader.db.provider.BookDBProvider;
import com.cyvoria.eReader.fragment.BaseFragment;
import com.cyvoria.eReader.view.CustomAlertDialogBuilder;
import com.cyvoria.eReader.view.ShowEditNoteView;
import com.cyvoria.eReader.view.imageNoteZoomInView;

public class MyDocumentTuyaFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>
{
	MyDocumentData myd;
	protected TuYaEditNoteListener mListener;
	private RelativeLayout myDocImageLayout;
	private String SaveNote;
	
	private imageNoteZoomInView mImageNoteZoomInView;
	private static final int UPDATE_THROTTLE = 1000;


	/************************************************************
	 * Override Fragment Method
	 ************************************************************/
	@Override
    public void onAttach(Activity activity)
	{
        super.onAttach(activity);
        try 
        {
            // A host that does not implement OnFragmentAction fails here at attach time rather
            // than later, when openEditNoteView needs it to push the edit fragment.
            onFragmentAction = (OnFragmentAction) activity;
        } 
        catch (ClassCastException e) 
        {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentAction");
        }
    }
	@Override
	public void onDetach()
	{
		super.onDetach();
		// The zoom view is only assigned in onViewCreated, so it can still be null if the fragment
		// detaches before its view was created.
		if(mImageNoteZoomInView != null)
			mImageNoteZoomInView.destory();
		onFragmentAction = null;
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{ 
		super.onCreateView(inflater, container, savedInstanceState);

		CookieSyncManager.createInstance(this.getActivity());
		this.getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		// Every argument is read as a String, so numeric values must arrive as strings. The note's
		// type must be present, because the callbacks call equals on it.
		Bundle bundle = getArguments();
		myd = new MyDocumentData();
		myd.setIndexId(bundle.getString("indexId"));
		myd.setType(bundle.getString("type"));
		myd.setChaptername(bundle.getString("ChapterName"));
		myd.setFilename(bundle.getString("fileName"));
		myd.setNote(bundle.getString("getNote"));
		myd.setLastModifiedTime(bundle.getString("LastModifiedTime"));
		myd.setFormat(bundle.getString("format"));
		myd.setBookname(bundle.getString("bookName"));

		//book id, page, chapter
		if(bundle.getString("Chapter") != null)		myd.setChapter(bundle.getString("Chapter"));
		else										myd.setChapter("1");			
		if(bundle.getString("PageNo") != null)		myd.setPageno(bundle.getString("PageNo"));
		else										myd.setPageno("1");
		myd.setBookid(bundle.getString("BookId"));
		mIsOpenBookOrInfo= bundle.getBoolean("isOpenBookOrInfo");
		SaveNote=myd.getNote();
		
		myDocImageLayout = (RelativeLayout) inflater.inflate(R.layout.fragment_mydocument_image_note, null);
	
		
		return myDocImageLayout;
	}
	
	boolean mIsOpenBookOrInfo;

	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		mImageNoteZoomInView = (imageNoteZoomInView) myDocImageLayout.findViewById(R.id.mydoc_show_image_note_view);
		mImageNoteZoomInView.setView(myd, new ShowEditNoteView.ICommentPopEvent()
		{
			
			@Override
			public void onSavebtn(String string)
			{
				// Types other than "Paint" or "Cut" save nothing, but the listener is still told
				// onSave and then onFinish.
				if(myd.getType().equals("Paint"))
					BookLogic.getInstance().updatePaintNoteByIndex(string, myd.getIndexId());
				else if(myd.getType().equals("Cut"))
					BookLogic.getInstance().updateCutNoteByIndex(string, myd.getIndexId());
				
		   		if(mListener != null)
		   			mListener.onSave();
		   		if(mListener != null)
		   			mListener.onFinish();
			}
			
			@Override
			public void onDeleteBtn()
			{
				
				CustomAlertDialogBuilder customAlertDialogBuilder = new CustomAlertDialogBuilder(getActivity(), R.style.ShelfBookInfoDialog, "刪除此重點註記", "取消", "刪除", new CustomAlertDialogBuilder.CustomAlertDialogListener(){

					@Override
					public void onLeftBtnOnClick()
					{
						
					}

					@Override
					public void onRightBtnOnClick()
					{
						//刪除
						if(myd.getType().equals("Paint"))
						{
							if(myd.getPageno() != null)
							{
								// A Paint note is deleted by book id, page and file name rather
								// than by row id, and is skipped when the page is null. A
								// non-numeric page throws NumberFormatException.
								BookLogic.getInstance().deletePaintByIndex(myd.getBookid(), Integer.valueOf(myd.getPageno()), myd.getFilename());
							}
						}
						else if(myd.getType().equals("Cut"))
						{
							BookLogic.getInstance().deleteCutByIndex(myd.getIndexId(), myd.getFilename());
						}
					
				   		// The listener is told onDelete and then onFinish before this fragment
				   		// pops itself off the back stack.
				   		if(mListener != null)
				   			mListener.onDelete();
				   		if(mListener != null)
				   			mListener.onFinish();
						
						requireActivity().getSupportFragmentManager().popBackStack();
					}
		       		
		       	});
		       	customAlertDialogBuilder.show();
			}

			@Override
			public void onGoBackBtn()
			{
				if(mListener != null)
		   			mListener.onFinish();
				requireActivity().getSupportFragmentManager().popBackStack();
			}

			@Override
			public void openBookOrInfo()
			{
				if(mIsOpenBookOrInfo){
				// Does nothing unless the arguments set isOpenBookOrInfo. A null chapter or page
				// opens at chapter "1", page 1.
				BookShelfLogic.getInstance().openBookRecord(myd.getBookid(),
						(myd.getChapter() != null)?myd.getChapter():"1",
						Integer.parseInt((myd.getPageno() != null)?myd.getPageno():"1"),
						myd.getPercent(),
						getActivity(),
						BookLogic.BookSelfType.Personal_Knowledge);
				}
			}

			@Override
			public void openEditNoteView()
			{
				// The string fields are converted to long or int for the edit fragment, and null
				// ones are left out. The edit fragment's events are forwarded unchanged to this
				// fragment's listener.
				if(onFragmentAction != null){
					// create new edit fragment
					MyDocumentNoteFragment fragment = new MyDocumentNoteFragment();
					Bundle args = new Bundle();
					args.putString("type", myd.getType());
					if(myd.getIndexId() != null)
						args.putLong("indexId", Long.valueOf(myd.getIndexId()));
					args.putString("BookId", myd.getBookid());
					if(myd.getPageno() != null)
						args.putInt("PageNo", Integer.valueOf(myd.getPageno()));
					if(myd.getChapter() != null)
						args.putInt("Chapter",Integer.valueOf(myd.getChapter()));
					args.putString("getNote", myd.getNote());
					args.putString("UserId", myd.getUserid());
					fragment.setArguments(args);
					fragment.setEditNoteDialogListener(new MyDocumentNoteFragment.NoteEditListener(){

						@Override
						public void onSave()
						{
							if(mListener != null)
					   			mListener.onSave();
						}

						@Override
						public void onFinish()
						{
							if(mListener != null)
					   			mListener.onFinish();
						}

						@Override
						public void onDelete()
						{
							if(mListener != null)
					   			mListener.onDelete();
						}
					});
					onFragmentAction.addFragment(fragment, R.anim.bottom_in, R.anim.fragment_out, R.anim.fragment_out, R.anim.bottom_out);
				}
			}
			
		});
		// restartLoader rather than initLoader forces a fresh query. onResume repeats it, so edits
		// made in the pushed edit fragment show on return.
		LoaderManager.getInstance(this).restartLoader(0, null, this);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args)
	{
		String where = BookPaintTable._id+" = ? ";
		String argu[] = { String.valueOf(myd.getIndexId()) };
		CursorLoader cLoader = new CursorLoader(
				getActivity(),
				BookDBProvider.URI_BookPaint,
				null,
				where,
				argu,
				null);
		// Content changes trigger at most one reload per 1000 ms.
		cLoader.setUpdateThrottle (UPDATE_THROTTLE);
		return cLoader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor)
	{
		// An empty cursor means the row no longer exists, for example after a delete. The pop is
		// posted to run after this callback returns, and only while the fragment is visible.
		if(cursor.getCount() > 0)
		{
			cursor.moveToFirst();

			// Null columns keep the values from the arguments, but chapter and pageNo are
			// overwritten even when null.
			if(cursor.getString(cursor.getColumnIndexOrThrow("bookId")) != null)
				myd.setBookid(cursor.getString(cursor.getColumnIndexOrThrow("bookId")));
			if(cursor.getString(cursor.getColumnIndexOrThrow("_id")) != null)
				myd.setIndexId(cursor.getString(cursor.getColumnIndexOrThrow("_id")));
			myd.setChapter(cursor.getString(cursor.getColumnIndexOrThrow("chapter")));
			myd.setPageno(cursor.getString(cursor.getColumnIndexOrThrow("pageNo")));
			if(cursor.getString(cursor.getColumnIndexOrThrow("note")) != null)
				myd.setNote(cursor.getString(cursor.getColumnIndexOrThrow("note")));
			if(cursor.getString(cursor.getColumnIndexOrThrow("lastModifiedTime")) != null)
				myd.setLastModifiedTime(cursor.getString(cursor.getColumnIndexOrThrow("lastModifiedTime")));

			// The one-argument setView redraws the refreshed data and keeps the callbacks attached
			// earlier.
			mImageNoteZoomInView.setView(myd);
		}
		else
		{
			Handler handler = new Handler();
			handler.post(new Runnable(){

				@Override
				public void run()
				{
					if(isVisible())
					{
						requireActivity().getSupportFragmentManager().popBackStack();
					}
				}});
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader)
	{

	}

	@Override
	public void onResume()
	{
		super.onResume();
		LoaderManager.getInstance(this).restartLoader(0, null, this);
		// This replaces the ADJUST_RESIZE mode set in onCreateView with a hidden soft keyboard.
		this.getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		if(mImageNoteZoomInView != null)
		{
			mImageNoteZoomInView.refresh();
		}
	}
	
	
	/************************************************************
	 * 					listener for fragment
	 ************************************************************/
	
	
	private OnFragmentAction onFragmentAction;
	
	
	public void setEditNoteDialogListener(TuYaEditNoteListener editNoteDialogListener)
	{
		mListener = editNoteDialogListener;
	}
	
	/**
	 * Callbacks fire as onSave then onFinish after a save, onDelete then onFinish after a delete,
	 * and onFinish alone on going back.
	 */
	public interface TuYaEditNoteListener
	{
		public void onSave();
		public void onDelete();
		public void onFinish();
	}
	
}
