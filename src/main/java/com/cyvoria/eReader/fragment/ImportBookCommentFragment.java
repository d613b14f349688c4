/*
 * Shows an import-book prompt whose next and OK buttons report to an ImportBookCommentListener set
 * through setListener; while no listener is set, clicks do nothing. Its root view consumes every
 * touch, so taps never reach the views beneath it.
 */
package com.cyvoria.eReader.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.cyvoria.eReader.R;

public class ImportBookCommentFragment extends BaseFragment implements View.OnClickListener 
{
	/**
	 * These callbacks are reached only through this fragment's onClick, which it registers on both
	 * buttons.
	 */
	public interface ImportBookCommentListener
	{
		public void onClickNextBtn ();
		public void onClickOkBtn ();
	}
	
	private Button btnNext;
	private Button btnOk;
	private ImportBookCommentListener mListener;
	
	
	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		// Inflated with no parent, so no container layout parameters are applied to the root view.
		View rootView = inflater.inflate (R.layout.import_book_comment_layout, null);
		
		btnNext = (Button) rootView.findViewById (R.id.btn_import_book_next);
		btnOk   = (Button) rootView.findViewById (R.id.btn_import_book_ok);
		
		btnNext.setOnClickListener (this);
		btnOk.setOnClickListener (this);
		
		rootView.setOnTouchListener (new View.OnTouchListener ()
		{
			@Override
			public boolean onTouch (View v, MotionEvent event)
			{
				return true;
			}
		});
		
		return (rootView);
	}
	
	
	//==============================================================================
	
	public void setListener (ImportBookCommentListener listener)
	{
		mListener = listener;
	}
	
	
	@Override
	public void onClick (View v)
	{
		// Dispatches by view id; clicks from any other view are ignored.
		if (v.getId () == R.id.btn_import_book_next) {
			if (mListener != null) {
				mListener.onClickNextBtn ();
			}
		}
		else if (v.getId () == R.id.btn_import_book_ok) {
			if (mListener != null) {
				mListener.onClickOkBtn ();
			}
		}
	}
}
