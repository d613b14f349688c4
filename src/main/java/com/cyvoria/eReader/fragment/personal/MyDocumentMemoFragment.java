/*
 * Shows one book memo full screen and lets the user save it, delete it, go back, open the book at
 * the memo, or push a separate note editor. The memo's fields arrive as string arguments and are
 * copied into a MyDocumentData. That data seeds the BookMemo that the save button writes through
 * BookLogic. A cursor loader queries the memo row by its id when the view is created and again on
 * each resume, then either refreshes the view from the database or closes the page when the row is
 * gone. Save, delete, back and the missing-row case call the listener's onFinish, and save and
 * delete report onSave or onDelete just before it.
 */
package com.cyvoria.eReader.fragment.personal;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.cyvoria.eReader.OnFragmentAction;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.book.data.MyDocumentData;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.db.book.data.BookMemo;
import com.cyvoria.eReader.db.book.table.BookMemoTable;
import com.cyvoria.eReader.db.provider.BookDBProvider;
import com.cyvoria.eReader.fragment.BaseFragment;
import com.cyvoria.eReader.view.CustomAlertDialogBuilder;
import com.cyvoria.eReader.view.ShowEditMemoView;

public class MyDocumentMemoFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {
   /**
    * Host callback used to push the note editor; it is set in onAttach and cleared in onDetach, so
    * openEditNoteView does nothing while the fragment is detached.
    */
   private OnFragmentAction onFragmentAction;
    protected RelativeLayout myDocEditLayout;
    protected ShowEditMemoView mShowEditMemoView;
    /**
     * Record written by the save button. It is built once from the arguments in onCreateView, and
     * the loader never updates it, only myd.
     */
    BookMemo mBookMemo;
    protected String SaveNote;
    /**
     * Memo fields kept as strings. onCreateView fills them from the arguments, onLoadFinished
     * overwrites them with the stored row, and the delete, open-book and edit-note handlers read
     * them.
     */
    MyDocumentData myd;
    protected MemoEditNoteListener mListener;
    /**
     * Taken from the isOpenBookOrInfo argument; when false, the open-book button does nothing.
     */
    boolean mIsOpenBookOrInfo;
    /**
     * Minimum gap in milliseconds between reloads when the provider reports changes to the memo
     * table.
     */
    private static final int UPDATE_THROTTLE = 1000;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Fails fast with a ClassCastException naming the activity when the host cannot add
            // fragments.
            onFragmentAction = (OnFragmentAction) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentAction");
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

        // The arguments bundle must be present, since it is read without a null check; a key that
        // is absent only yields a null string.
        Bundle bundle = this.getArguments();
        myd = new MyDocumentData();
        myd.setIndexId(bundle.getString("indexId"));
        myd.setType(bundle.getString("type"));
        myd.setChapter(bundle.getString("Chapter"));
        myd.setChaptername(bundle.getString("ChapterName"));
        myd.setPageno(bundle.getString("PageNo"));
        myd.setFilename(bundle.getString("fileName"));
        myd.setNote(bundle.getString("getNote"));
        myd.setLastModifiedTime(bundle.getString("LastModifiedTime"));
        myd.setBookname(bundle.getString("bookName"));
        myd.setFormat(bundle.getString("format"));
        myd.setBookid(bundle.getString("BookId"));
        // 編輯
        mBookMemo = new BookMemo(myd.getUserid(), myd.getBookid());
        // With no indexId the memo gets id 0, and the save call receives that id as is.
        if (myd.getIndexId() != null) {
            mBookMemo.set_id(Long.valueOf(myd.getIndexId()));
        } else {
            mBookMemo.set_id(0L);
        }
        // Stored in whole seconds, so for example 12345678 ms becomes "12345".
        mBookMemo.setLastModifiedTime(String.valueOf((System.currentTimeMillis() / 1000)));
        mBookMemo.setNote(myd.getNote());
        mBookMemo.setChapter(myd.getChapter());
        // The page number is parsed only when present; any text that is not an integer throws
        // NumberFormatException here.
        if (myd.getPageno() != null) {
            mBookMemo.setPageNo(Integer.parseInt(myd.getPageno()));
        }
        mIsOpenBookOrInfo = bundle.getBoolean("isOpenBookOrInfo");

        SaveNote = myd.getNote();

        myDocEditLayout = (RelativeLayout) inflater.inflate(
                R.layout.fragment_mydocument_editmemo, null);
        // The layout is inflated with a null parent, so its root gets explicit match-parent params
        // to fill whatever container shows it.
        myDocEditLayout.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Consume touches so they don't reach the views underneath
        myDocEditLayout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        mShowEditMemoView = (ShowEditMemoView) myDocEditLayout.findViewById(R.id.mydoc_show_editmemo_view);

        mShowEditMemoView.setView(myd, new ShowEditMemoView.ICommentPopEvent() {

            @Override
            public void onSavebtn(String note) {
                SaveNote = note;
                mShowEditMemoView.refresh(SaveNote);
                //	Save to DB
                mBookMemo.setNote(note);
                BookLogic.getInstance().saveMemoByChapter(mBookMemo);

                if (mListener != null) {
                    mListener.onSave();
                }
                if (mListener != null) {
                    mListener.onFinish();
                }
            }

            @Override
            public void onDeleteBtn() {
                //  Show
                CustomAlertDialogBuilder mDialog = new CustomAlertDialogBuilder(
                        getActivity(), R.style.ShelfBookInfoDialog, "刪除此重點註記", "取消", "刪除",
                        new CustomAlertDialogBuilder.CustomAlertDialogListener() {

                            @Override
                            public void onRightBtnOnClick() {
                                // Deletes using the id, book and file name held in myd, which the
                                // loader may have refreshed from the database.
                                BookLogic.getInstance().deleteMemoByIndex(myd.getIndexId(), myd.getBookid(), myd.getFilename());
                                if (mListener != null) {
                                    mListener.onDelete();
                                }
                                if (mListener != null) {
                                    mListener.onFinish();
                                }
                                // Removes this page after the listener has been told, so the
                                // caller sees onDelete and onFinish before the back stack changes.
                                requireActivity().getSupportFragmentManager().popBackStack();
                            }

                            @Override
                            public void onLeftBtnOnClick() {

                            }

                        });
                mDialog.show();
            }

            @Override
            public void onGoBackBtn() {
                if (mListener != null) {
                    mListener.onFinish();
                }
                requireActivity().getSupportFragmentManager().popBackStack();
            }

            @Override
            public void onOpenbookOrInfo() {
                Log.d(LOGTAG, "onOpenbookOrInfo().." + mIsOpenBookOrInfo + "," + myd.getBookid());

                // Chapter and page come from myd, so after a reload they reflect the stored row
                // rather than the arguments.
                if (mIsOpenBookOrInfo) {
                    String chapter = myd.getChapter();
                    int pageNo = Integer.parseInt(myd.getPageno());
                    double percent = Double.parseDouble(myd.getPageno());
                    BookShelfLogic.getInstance().openBookRecord(myd.getBookid(), chapter, pageNo, percent, getActivity(),BookLogic.BookSelfType.Personal_Knowledge);

                }
            }

            @Override
            public void openEditNoteView() {
                // The editor opens only while attached; otherwise the tap is ignored.
                if (onFragmentAction != null) {
                    MyDocumentNoteFragment nextFragment = new MyDocumentNoteFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("type", myd.getType());
                    // The id, page and chapter are sent as numbers, so each must parse as one;
                    // absent values are left out, and the editor's getLong and getInt then yield
                    // 0.
                    if (myd.getIndexId() != null) {
                        bundle.putLong("indexId", Long.parseLong(myd.getIndexId()));
                    }
                    bundle.putString("BookId", myd.getBookid());

                    if (myd.getPageno() != null) {
                        bundle.putInt("PageNo", Integer.parseInt(myd.getPageno()));
                    }
                    if (myd.getChapter() != null) {
                        bundle.putInt("Chapter", Integer.parseInt(myd.getChapter()));
                    }
                    bundle.putString("getNote", myd.getNote());
                    bundle.putString("UserId", myd.getUserid());

                    nextFragment.setArguments(bundle);
                    // Relays the editor's events to this fragment's own listener, so the original
                    // caller also hears about saves and closes made one level down.
                    nextFragment.setEditNoteDialogListener(new MyDocumentNoteFragment.NoteEditListener() {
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

                    onFragmentAction.addFragment(nextFragment, R.anim.bottom_in, R.anim.fragment_out, R.anim.fragment_out, R.anim.bottom_out);
                }
            }

        });
        // Uses restart rather than init so that a fresh query runs with myd's current id each time
        // the view is built.
        LoaderManager.getInstance(this).restartLoader(0, null, this);
        return myDocEditLayout;
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, @Nullable Bundle args) {
        String where = BookMemoTable._id + " = ? ";
        // String.valueOf turns a null id into the text "null", which matches no row and leads to
        // the empty-cursor branch.
        String[] whereArgs = new String[]{String.valueOf(myd.getIndexId())};
        CursorLoader onCreateLoader = new CursorLoader(getActivity(), BookDBProvider.URI_BookMemo, null, where, whereArgs, null);
        onCreateLoader.setUpdateThrottle(UPDATE_THROTTLE);
        return onCreateLoader;
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
        // Only the first row is read.
        if (data.getCount() > 0) {
            data.moveToFirst();
            // Id, book, note and time keep their earlier values when the column is null, while
            // chapter and page are copied even when null.
            if (data.getString(data.getColumnIndexOrThrow("bookId")) != null) {
                myd.setBookid(data.getString(data.getColumnIndexOrThrow("bookId")));
            }
            if (data.getString(data.getColumnIndexOrThrow("_id")) != null) {
                myd.setIndexId(data.getString(data.getColumnIndexOrThrow("_id")));
            }
            myd.setChapter(data.getString(data.getColumnIndexOrThrow("chapter")));
            myd.setPageno(data.getString(data.getColumnIndexOrThrow("pageNo")));
            if (data.getString(data.getColumnIndexOrThrow("note")) != null) {
                myd.setNote(data.getString(data.getColumnIndexOrThrow("note")));
            }
            if (data.getString(data.getColumnIndexOrThrow("lastModifiedTime")) != null) {
                myd.setLastModifiedTime(data.getString(data.getColumnIndexOrThrow("lastModifiedTime")));
            }
            // Redraws the view from the refreshed myd without rewiring the button callbacks set in
            // onCreateView.
            mShowEditMemoView.setView(myd);
        } else {
            // The memo no longer exists: close this page
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    if (isVisible()) {
                        if (mListener != null) {
                            mListener.onFinish();
                        }
                        requireActivity().getSupportFragmentManager().popBackStack();
                    }
                }
            });
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {

    }

    /**
     * Set before the fragment is shown. Every use null-checks it, so leaving it unset only
     * silences the events.
     */
    public void setEditNoteDialogListener(MemoEditNoteListener l) {
        mListener = l;
    }

    public interface MemoEditNoteListener {
        void onFinish();

        void onSave();

        void onDelete();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on each resume so the page shows the stored row when the user comes back to it.
        LoaderManager.getInstance(this).restartLoader(0, null, this);
    }
}
