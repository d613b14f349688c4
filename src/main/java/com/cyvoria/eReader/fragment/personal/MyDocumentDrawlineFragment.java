/*
 * Shows one saved highlight (a draw line with its note) in an editor panel and keeps it in step
 * with the database. onCreateView fills a BookDrawLine from the fragment arguments and binds it to
 * ShowEditNoteView, with callbacks for save, delete, back, opening the source and opening a full
 * note editor. It then restarts a cursor loader that reads the row by its id. onLoadFinished
 * copies the stored columns onto the same object and redraws the panel, or closes the screen if
 * the row is gone; onResume reloads it again. Outcomes reach the host through
 * DrawLineEditNoteListener, and new screens are pushed through the activity's OnFragmentAction.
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
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.business.logic.CollectArticleLogic;
import com.cyvoria.eReader.db.book.data.BookDrawLine;
import com.cyvoria.eReader.db.book.table.BookDrawLineTable;
import com.cyvoria.eReader.db.provider.BookDBProvider;
import com.cyvoria.eReader.fragment.BaseFragment;
import com.cyvoria.eReader.view.CustomAlertDialogBuilder;
import com.cyvoria.eReader.view.ShowEditNoteView;

import java.util.Objects;

public class MyDocumentDrawlineFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Minimum milliseconds between reloads when the draw line data reports changes.
	 */
	private static final int UPDATE_THROTTLE = 1000;
	/**
	 * Set in onAttach when the host activity implements OnFragmentAction and cleared on detach;
	 * while it is null, the full note editor cannot be opened.
	 */
	private OnFragmentAction onFragmentAction;
	/**
	 * Built from the arguments in onCreateView, then overwritten column by column on each load;
	 * the editor view and every callback read this same object.
	 */
	BookDrawLine drawline;

	private ShowEditNoteView mShowEditNoteView;

	/**
	 * Latest note text, taken from the arguments and replaced after each save.
	 */
	private String SaveNote;
	/**
	 * Optional host listener; each call on it is null-checked, so it may be set at any time or
	 * never.
	 */
	DrawLineEditNoteListener mListener;

	/**
	 * Taken from the arguments; when false, highlights that are not articles do not open the book.
	 */
	boolean mIsOpenBookOrInfo;
	/**
	 * The value "ArticleDrawLineNote" makes openBookOrInfo open a collected article instead of a
	 * book; it is also passed on to the note editor.
	 */
	String mType;


	public MyDocumentDrawlineFragment() {
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// A host that does not implement the interface leaves the field null instead of
			// failing the attach.
			onFragmentAction = (OnFragmentAction) activity;
		} catch (ClassCastException e) {
			onFragmentAction = null;
		} catch (NullPointerException e) {
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		onFragmentAction = null;
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		CookieSyncManager.createInstance(getActivity());
		// Resizes the window for the soft keyboard so the note editor stays visible while typing.
		requireActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		String chapterName;
		String bookName;

		Bundle args = getArguments();
		// Arguments are required: a missing bundle or missing indexId throws here, and indexId
		// must parse as a decimal long.
		mType = Objects.requireNonNull(args).getString("type");

		drawline = new BookDrawLine(args.getString("UserId"), args.getString("BookId"));
		drawline.set_id(Long.parseLong(Objects.requireNonNull(args.getString("indexId"))));
		// If the setter throws NumberFormatException, the chapter falls back to "0", and the page
		// number below falls back to 0 the same way.
		try {
			drawline.setChapter(args.getString("Chapter"));
		} catch (NumberFormatException e) {
			drawline.setChapter("0");
		}
		try {
			drawline.setPageNo(args.getInt("PageNo"));
		} catch (NumberFormatException e) {
			drawline.setPageNo(0);
		}

		drawline.setContent(args.getString("Content"));
		drawline.setNote(args.getString("getNote"));
		drawline.setLastModifiedTime(args.getString("LastModifiedTime"));
		drawline.setPercent(args.getDouble("Percent"));
		drawline.setColor(args.getString("Color"));
		drawline.articleId = args.getString("articleId");
		drawline.type = args.getInt("articleType");
		mIsOpenBookOrInfo = args.getBoolean("isOpenBookOrInfo");

		SaveNote = drawline.getNote();
		chapterName = args.getString("ChapterName");
		bookName = args.getString("bookName");

		// Inflated without a parent and returned as the fragment's root view.
		RelativeLayout popupView = (RelativeLayout) inflater.inflate(R.layout.fragment_mydocument_editdrawline, null);
		// Consumes every touch on the panel so none falls through to views behind it.
		popupView.setOnTouchListener((view, motionEvent) -> true);

		mShowEditNoteView = popupView.findViewById(R.id.mydoc_show_editnote_view);

		mShowEditNoteView.setView(drawline, chapterName, bookName, new ShowEditNoteView.ICommentPopEvent() {
			@Override
			public void onSavebtn(String note) {
				drawline.setNote(note);
				SaveNote = note;
				mShowEditNoteView.refresh(SaveNote);
				BookLogic.getInstance().saveDrawLineByChapter(drawline);
				if (mListener != null) {
					mListener.onSave();
				}
				if (mListener != null) {
					mListener.onFinish();
				}
			}

			@Override
			public void onDeleteBtn() {
				// Deletion needs confirmation. Only the right button deletes the row by its id,
				// sends onDelete then onFinish, and pops this fragment off the back stack.
				CustomAlertDialogBuilder mCustomAlertDialogBuilder = new CustomAlertDialogBuilder(getActivity(), R.style.ShelfBookInfoDialog, "刪除此重點註記", "取消", "刪除", new CustomAlertDialogBuilder.CustomAlertDialogListener() {

					@Override
					public void onRightBtnOnClick() {
						BookLogic.getInstance().deleteDrawLineByIndex(String.valueOf(drawline._id));
						if (mListener != null) {
							mListener.onDelete();
						}

						if (mListener != null) {
							mListener.onFinish();
						}
						requireActivity().getSupportFragmentManager().popBackStack();
					}

					@Override
					public void onLeftBtnOnClick() {

					}
				});
				mCustomAlertDialogBuilder.show();
			}

			@Override
			public void onGoBackBtn() {
				// Back only sends onFinish, then pops this screen.
				if (mListener != null) {
					mListener.onFinish();
				}
				requireActivity().getSupportFragmentManager().popBackStack();
			}

			@Override
			public void openBookOrInfo() {
				if ("ArticleDrawLineNote".equals(mType)) {
					// 開起入藏文章
					CollectArticleLogic.getInstance().openArticle(drawline.getUserId(), drawline.articleId, drawline.type, BookLogic.BookSelfType.Personal_Knowledge, getActivity());
				} else {
					// Book records open only when the arguments allowed it, while articles open in
					// every case.
					if (mIsOpenBookOrInfo) {

						BookShelfLogic.getInstance().openBookRecord(drawline.getBookId(), drawline.getChapter(), drawline.getPageNo(), drawline.getPercentInChapter(), getActivity(), BookLogic.BookSelfType.Personal_Knowledge);
					}
				}

			}

			@Override
			public void openEditNoteView() {

				// The full editor receives the current object's id, location fields and note, and
				// its save, finish and delete events are relayed unchanged to this fragment's
				// listener.
				MyDocumentNoteFragment sfrag = new MyDocumentNoteFragment();
				Bundle args = new Bundle();
				args.putString("type", mType);
				args.putLong("indexId", drawline.get_id());
				args.putString("BookId", drawline.getBookId());
				args.putInt("PageNo", drawline.getPageNo());
				args.putString("Chapter", drawline.getChapter());
				args.putString("getNote", drawline.getNote());
				args.putDouble("Percent", drawline.getPercent());
				args.putString("UserId", drawline.getUserId());

				sfrag.setArguments(args);
				sfrag.setEditNoteDialogListener(new MyDocumentNoteFragment.NoteEditListener() {

					@Override
					public void onSave() {
						if (mListener != null) {
							mListener.onSave();
						}
					}

					@Override
					public void onFinish() {
						if (mListener != null) {
							mListener.onFinish();
						}
					}

					@Override
					public void onDelete() {
						if (mListener != null) {
							mListener.onDelete();
						}
					}
				});
				// Without a host that implements OnFragmentAction, this button does nothing.
				if (onFragmentAction != null) {
					onFragmentAction.addFragment(sfrag, R.anim.bottom_in, R.anim.fragment_out, R.anim.fragment_out, R.anim.bottom_out);
				}
			}
		});


		// Loads the stored row so fields absent from the arguments, such as percentInChapter used
		// when opening the book, are filled from the database.
		LoaderManager.getInstance(this).restartLoader(0, null, this);

		return popupView;
	}



	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {

		// Selects the one row whose _id matches the current object, returning all columns.
		String selection = BookDrawLineTable._id + " = ? ";
		String[] selectionArgs = {String.valueOf(drawline.get_id())};

		CursorLoader CursorLoader = new CursorLoader(requireActivity(), BookDBProvider.URI_BookDrawLine, null, selection, selectionArgs, null);
		CursorLoader.setUpdateThrottle(UPDATE_THROTTLE);

		return CursorLoader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
		// Reads only the first row. A null column keeps the value already on the object, except
		// chapter and pageNo, which are always copied.
		if (c.getCount() > 0 && c.moveToFirst()) {


			if (c.getString(c.getColumnIndexOrThrow("bookId")) != null) {
				drawline.setBookId(c.getString(c.getColumnIndexOrThrow("bookId")));
			}

			if (c.getString(c.getColumnIndexOrThrow("_id")) != null) {
				drawline.set_id(c.getLong(c.getColumnIndexOrThrow("_id")));
			}

			drawline.setChapter(c.getString(c.getColumnIndexOrThrow("chapter")));

			drawline.setPageNo(c.getInt(c.getColumnIndexOrThrow("pageNo")));


			if (c.getString(c.getColumnIndexOrThrow("note")) != null) {
				drawline.setNote(c.getString(c.getColumnIndexOrThrow("note")));
			}

			if (c.getString(c.getColumnIndexOrThrow("lastModifiedTime")) != null) {
				drawline.setLastModifiedTime(c.getString(c.getColumnIndexOrThrow("lastModifiedTime")));
			}
			if (c.getString(c.getColumnIndexOrThrow("percent")) != null) {
				drawline.setPercent(c.getDouble(c.getColumnIndexOrThrow("percent")));
			}
			if (c.getString(c.getColumnIndexOrThrow("percentInChapter")) != null) {
				drawline.setPercentInChapter(c.getDouble(c.getColumnIndexOrThrow("percentInChapter")));
			}
			if (c.getString(c.getColumnIndexOrThrow("userId")) != null) {
				drawline.setUserId(c.getString(c.getColumnIndexOrThrow("userId")));
			}

			if (c.getString(c.getColumnIndexOrThrow("articleId")) != null) {
				drawline.articleId = (c.getString(c.getColumnIndexOrThrow("articleId")));
			}

			if (c.getString(c.getColumnIndexOrThrow("type")) != null) {
				drawline.type = c.getInt(c.getColumnIndexOrThrow("type"));
			}

			// Redraws the panel from the refreshed object.
			mShowEditNoteView.setView(drawline);

		} else {
			// The draw line no longer exists; close this screen
			(new Handler()).post(() -> {
				// Posted so it runs after this callback returns, and skipped unless the fragment
				// is still visible when the message runs.
				if (isVisible()) {

					if (mListener != null) {
						mListener.onFinish();
					}
					requireActivity().getSupportFragmentManager().popBackStack();

				}
			});
		}

	}

	public void setEditNoteDialogListener(DrawLineEditNoteListener listener) {
		this.mListener = listener;
	}


	@Override
	public void onResume() {
		super.onResume();
		// Reloads each time the screen resumes, e.g. after returning from the pushed note editor,
		// so edits made there show here.
		LoaderManager.getInstance(this).restartLoader(0, null, this);
	}


	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}

	/**
	 * Events sent to the host: save sends onSave then onFinish, delete sends onDelete then
	 * onFinish, and back or a vanished row sends only onFinish.
	 */
	public interface DrawLineEditNoteListener {
		void onDelete();
		void onSave();
		void onFinish();
	}

}
