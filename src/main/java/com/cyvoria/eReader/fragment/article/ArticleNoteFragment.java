/*
 * Shows a full-screen fragment for editing an article note, filled from the "ArticleType",
 * "ArticleID", "IndexID" and "Note" arguments. The EditText opens the soft keyboard when it gains
 * focus and hides it when focus is lost. Save packs the current text into a WebArticleNote, calls
 * the listener's onSaveBtn and then onFinishBtn, hides the keyboard and pops the back stack 200 ms
 * later. Back does the same closing steps without saving. The host activity must implement
 * OnFragmentAction. On phones inside MainActivityEx, side sliding stays turned off while the
 * fragment is attached.
 */
package com.cyvoria.eReader.fragment.article;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.cyvoria.eReader.MainActivityEx;
import com.cyvoria.eReader.OnFragmentAction;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.db.book.data.WebArticleNote;
import com.cyvoria.eReader.fragment.BaseFragment;
import com.cyvoria.eReader.manager.SystemManager;

public class ArticleNoteFragment extends BaseFragment {
	String mNote;
	int articleType;
	String articleID;
	String indexID;



	Context mContext;

	protected ImageView btnBack;
	protected RelativeLayout btnSave;
	protected EditText mNote_et;
	protected LinearLayout myDocEditLayout;
	private OnFragmentAction onFragmentAction;
	/**
	 * Set back to false each time the view is created and set to true by the first save or back
	 * click. It makes later clicks return at once, so a double tap cannot save twice or pop the
	 * back stack twice.
	 */
	private boolean mClosing;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			this.onFragmentAction = (OnFragmentAction) activity;
		} catch (ClassCastException e) {
			// The cast failure is rethrown with the activity's name so the missing interface is
			// clear.
			throw new ClassCastException(activity.toString()
					+ " must implement OnFragmentAction");
		}

		// Sliding is turned off only on non-pad devices, and only when the host is a
		// MainActivityEx.
		if (!SystemManager.getInstance().isPad()
				&& this.getActivity() instanceof MainActivityEx) {
			((MainActivityEx) this.getActivity()).setSlidingEnabled(false);
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();

		// Undoes the onAttach change under the same pad and host check.
		if (!SystemManager.getInstance().isPad()
				&& this.getActivity() instanceof MainActivityEx) {
			((MainActivityEx) this.getActivity()).setSlidingEnabled(true);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		super.onCreateView(inflater, container, savedInstanceState);
		mClosing = false;

		myDocEditLayout = (LinearLayout) inflater.inflate(
				R.layout.epub_reader_edit_note_view, null);
		myDocEditLayout.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		// The arguments bundle must be set, or this line fails on null. A missing "Note" leaves
		// the EditText empty.
		Bundle bundle = getArguments();
		articleType = bundle.getInt("ArticleType");
		articleID = bundle.getString("ArticleID");;
		indexID = bundle.getString("IndexID");
		mNote = bundle.getString("Note");

		btnBack = (ImageView) myDocEditLayout
				.findViewById(R.id.epub_note_back_btn);
		btnSave = (RelativeLayout) myDocEditLayout
				.findViewById(R.id.epub_note_save_btn);
		mNote_et = (EditText) myDocEditLayout
				.findViewById(R.id.epub_reader_edit_note_et);
		mNote_et.setText(mNote);
		mNote_et.setOnFocusChangeListener(new View.OnFocusChangeListener(){
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				Log.d("","onFocusChange "+ hasFocus);
				if(hasFocus){
					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(mNote_et, InputMethodManager.SHOW_IMPLICIT);
				}
				else {
					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(mNote_et.getWindowToken(), 0);
				}
			}
		});
		btnSave.setOnClickListener(saveBtnListener);
		btnBack.setOnClickListener(backBtnListener);

		// Returning true consumes touches that reach the root, so they do not fall through to
		// views beneath the fragment.
		myDocEditLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		return myDocEditLayout;
	}

	private View.OnClickListener saveBtnListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (mClosing)
				return;
			mClosing = true;
			// The text is read from the EditText at click time. If no listener is set, nothing is
			// saved but the fragment still closes.
			WebArticleNote mNote = new WebArticleNote();
			mNote.setArticleType(articleType);
			mNote.setArticleID(articleID);
			mNote.setIndexID(indexID);
			mNote.setNote(mNote_et.getText().toString());
			if (mListener != null)
				mListener.onSaveBtn(mNote);
			if (mListener != null) {
				mListener.onFinishBtn(articleType, articleID);
			}
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mNote_et.getWindowToken(), 0);
			// The pop waits 200 ms after the keyboard hide request. The runnable calls
			// getActivity() again when it runs.
			myDocEditLayout.postDelayed(new Runnable() {
				@Override
				public void run() {
					getActivity().getSupportFragmentManager().popBackStack();
				}
			}, 200);
		}

	};

	private View.OnClickListener backBtnListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (mClosing)
				return;
			mClosing = true;
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mNote_et.getWindowToken(), 0);
			myDocEditLayout.postDelayed(new Runnable() {
				@Override
				public void run() {
					getActivity().getSupportFragmentManager().popBackStack();
				}
			}, 200);
		}

	};

	ArticleNoteListener mListener;

	/**
	 * Both callers here call onSaveBtn before onFinishBtn, with the same article type and id.
	 */
	public interface ArticleNoteListener {
		void onSaveBtn(WebArticleNote note);

		void onFinishBtn(int articleType, String articleID);
	}

	public void setArticleNoteListener(ArticleNoteListener listener) {
		this.mListener = listener;
	}
}
