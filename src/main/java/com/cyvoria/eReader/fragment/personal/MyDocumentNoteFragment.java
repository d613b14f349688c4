/*
 * Edits the note text of one stored mark and writes it when the user saves, with the type argument
 * choosing the record: a book draw line, an article draw line, a memo, a paint or a cut. Ids,
 * chapter and page come from the arguments, and only the note comes from the text field. Save and
 * back both hide the keyboard and pop the back stack 200 ms later. The listener hears onSave after
 * the save branch runs and onFinish whenever the fragment detaches.
 */
package com.cyvoria.eReader.fragment.personal;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.cyvoria.eReader.OnFragmentAction;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.book.data.Comment;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.CollectArticleLogic;
import com.cyvoria.eReader.db.book.data.BookDrawLine;
import com.cyvoria.eReader.db.book.data.BookMemo;
import com.cyvoria.eReader.db.book.data.BookPaint;
import com.cyvoria.eReader.fragment.BaseFragment;
import com.cyvoria.eReader.view.EditNoteView;

/**
 * Full screen editor for the note on a draw line, article draw line, memo, paint or cut. The "type"
 * argument decides which record is written.
 */
public class MyDocumentNoteFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Set in onAttach and cleared in onDetach.
     */
    private OnFragmentAction onFragmentAction;
    protected LinearLayout myDocEditLayout;
    Context mContext;
    EditNoteView.EditNoteEvent mListener;
    /**
     * Initial text for the field, taken from the getNote argument.
     */
    String mNote;
    Comment mComment;
    String mType;
    ImageView btnBack;
    RelativeLayout btnSave, btnDelete;
    EditText mNote_et;
    /**
     * Set by the opener. It is told onSave from the save button and onFinish from onDetach, so
     * leaving by either button reports finish.
     */
    NoteEditListener mEditListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            onFragmentAction = (OnFragmentAction) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity + " must implement OnFragmentAction");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // onFinish fires here rather than in the button handlers, so it is reported however the
        // page is removed, once per detach.
        if (mEditListener != null) {
            mEditListener.onFinish();
        }
        onFragmentAction = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        myDocEditLayout = (LinearLayout) inflater.inflate(R.layout.epub_reader_edit_note_view, null);
        myDocEditLayout.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Consumes touches so they do not reach the views underneath this full-screen page.
        myDocEditLayout.setOnTouchListener((v, event) -> true);

        // Kept final because the save handler reads ids, chapter and page from it long after
        // onCreateView returns.
        final Bundle bundle = this.getArguments();

        mType = bundle.getString("type");
        mNote = bundle.getString("getNote");

        btnBack = (ImageView) myDocEditLayout.findViewById(R.id.epub_note_back_btn);
        btnSave = (RelativeLayout) myDocEditLayout.findViewById(R.id.epub_note_save_btn);

        mNote_et = myDocEditLayout.findViewById(R.id.epub_reader_edit_note_et);
        mNote_et.setText(mNote);
        // Shows the keyboard when the field gains focus and hides it when focus leaves.
        mNote_et.setOnFocusChangeListener((v, hasFocus) -> {
            Log.d("", "onFocusChange " + hasFocus);

            if (hasFocus) { // touch focus
                InputMethodManager service = (InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (service != null) {
                    service.showSoftInput(mNote_et, InputMethodManager.SHOW_IMPLICIT);
                }
            } else { //lost focus
                InputMethodManager service = (InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (service != null) {
                    service.hideSoftInputFromWindow(mNote_et.getWindowToken(), 0);
                }
            }
        });

        btnSave.setOnClickListener(v -> {
            // A missing type returns at once, so onSave is skipped and the page stays open.
            if (mType == null) {
                return;
            } else {
                // Type strings are compared exactly. An unknown type writes nothing but still
                // reports onSave and closes the page.
                if (mType.equals( "DrawLineNote")) {
                    BookDrawLine mBookDrawLine = new BookDrawLine(bundle.getString("UserId"), bundle.getString("BookId"));
                    // getLong gives 0 when indexId is absent, which is the case when the opener
                    // had no id.
                    mBookDrawLine.set_id(bundle.getLong("indexId"));
                    // Chapter comes as a String or, from MyDocumentMemoFragment and the readers,
                    // as an int; either is kept as text.
                    Object drawLineChapter = bundle.get("Chapter");
                    mBookDrawLine.setChapter(drawLineChapter == null ? null : String.valueOf(drawLineChapter));
                    // Absent PageNo or Percent read as 0 and 0.0.
                    mBookDrawLine.setPageNo(bundle.getInt("PageNo"));
                    mBookDrawLine.setPercent(bundle.getDouble("Percent"));
                    mBookDrawLine.setColor(bundle.getString("Color"));
                    mBookDrawLine.setNote(mNote_et.getText().toString());
                    //Save to DB
                    BookLogic.getInstance().saveDrawLineByChapter(mBookDrawLine);
                } else if ("ArticleDrawLineNote".equals(mType)) {
                    String userId = bundle.getString("UserId");
                    String articleId = bundle.getString("BookId");
                    // The Chapter argument here holds an int data id for the article line; if it
                    // was stored as a String, getInt returns 0.
                    int dataId = bundle.getInt("Chapter");

                    String newNote = mNote_et.getText().toString();

                    // The book id is left empty because the article id set below identifies the
                    // record.
                    BookDrawLine pageLine = new BookDrawLine(userId, "");
                    pageLine.set_id(bundle.getLong("indexId"));

                    pageLine.articleId = articleId;
                    pageLine.type = dataId;
                    pageLine.setNote(newNote);
                    CollectArticleLogic.getInstance().updateArticleDrawLineNote(pageLine);

                } else if (mType.equals("Memo")) {
                    BookMemo mBookMemo = new BookMemo(bundle.getString("UserId"),
                            bundle.getString("BookId"));
                    mBookMemo.set_id(bundle.getLong("indexId"));
                    mBookMemo.setChapter(bundle.getString("Chapter"));
                    mBookMemo.setPageNo(bundle.getInt("PageNo"));
                    mBookMemo.setNote(mNote_et.getText().toString());
                    //Save to DB
                    BookLogic.getInstance().saveMemoByChapter(mBookMemo);
                } else if (mType.equals("Paint")) {
                    // The paint is built without an id; the id is passed separately to the save
                    // call.
                    BookPaint mBookPaint = new BookPaint(bundle.getString("UserId"), bundle.getString("BookId"));
                    Object paintChapter = bundle.get("Chapter");
                    mBookPaint.setChapter(paintChapter == null ? null : String.valueOf(paintChapter));
                    mBookPaint.setPageNo(bundle.getInt("PageNo"));
                    mBookPaint.setNote(mNote_et.getText().toString());
                    //Save to DB
                    BookLogic.getInstance().savePaintByChapter(mBookPaint, bundle.getLong("indexId"));
                } else if (mType.equals("Cut")) {
                    //Save to DB
                    BookLogic.getInstance().updateCutNoteByIndex(mNote_et.getText().toString(), String.valueOf(bundle.getLong("indexId")));
                }
            }

            if (mEditListener != null) {
                mEditListener.onSave();
            }

            // Hides the keyboard while the field is still attached, before the page is removed.
            InputMethodManager service = (InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (service != null) {
                service.hideSoftInputFromWindow(mNote_et.getWindowToken(), 0);
            }
            // Popping runs 200 ms after the hide request rather than right away.
            myDocEditLayout.postDelayed(() -> requireActivity().getSupportFragmentManager().popBackStack(), 200);
        });

        btnBack.setOnClickListener(v -> {
            InputMethodManager service = (InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (service != null) {
                service.hideSoftInputFromWindow(mNote_et.getWindowToken(), 0);
            }
            myDocEditLayout.postDelayed(() -> requireActivity().getSupportFragmentManager().popBackStack(), 200);
        });

        return myDocEditLayout;
    }

    /**
     * May be left unset; each call site null-checks it.
     */
    public void setEditNoteDialogListener(NoteEditListener mEditListener) {
        this.mEditListener = mEditListener;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    /**
     * Events reported to the opener; MyDocumentMemoFragment forwards each one to its own listener.
     */
    public interface NoteEditListener {
        void onFinish();

        void onSave();

        void onDelete();
    }
}
