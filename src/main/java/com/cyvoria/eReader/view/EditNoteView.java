/*
 * Shows a note in an editable field with back and save buttons and forwards taps to an
 * EditNoteEvent. init inflates the layout and finds the views, and setView then fills the field
 * and wires the buttons, so setView and refresh need the views that init finds. The soft keyboard
 * is shown when the field gains focus and hidden when focus leaves it.
 */
package com.cyvoria.eReader.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.cyvoria.eReader.R;
import com.cyvoria.eReader.book.data.Comment;

public class EditNoteView extends LinearLayout {
    EditNoteEvent mListener;
    String mNote;
    Context mContext;
    Comment mComment;
    EditText mNote_et;
    ImageView btnBack;
    RelativeLayout btnSave;
    RelativeLayout btnDelete;

    public EditNoteView(Context context) {
        super(context);
        mContext = context;
    }

    public EditNoteView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflation runs before mContext is set; init itself uses getContext, and mContext is read
        // only later, when focus changes.
        init();
        mContext = context;

    }

    public EditNoteView(Context context, String note, EditNoteEvent listner) {
        super(context);
        mContext = context;
        init();
    }

    private void init() {


        LayoutInflater.from(getContext()).inflate(R.layout.epub_reader_edit_note_view, this);

        btnBack = (ImageView) findViewById(R.id.epub_note_back_btn);
        btnSave = (RelativeLayout) findViewById(R.id.epub_note_save_btn);
        mNote_et = (EditText) findViewById(R.id.epub_reader_edit_note_et);

        // Gaining focus asks the input method to show the keyboard for this field; losing focus
        // hides it using the field's window token.
        mNote_et.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                Log.d("", "onFocusChange " + hasFocus);
                if (hasFocus) {
                    InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(mNote_et, InputMethodManager.SHOW_IMPLICIT);
                } else {
                    InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(mNote_et.getWindowToken(), 0);
                    }
                }
            }
        });


    }

    /**
     * Each call replaces the listener and resets the field to the given note, dropping any unsaved
     * edits. Save passes the field's current text, not mNote, so edits made since this call are
     * included.
     */
    public void setView(String note, EditNoteEvent listner) {
        mListener = listner;
        mNote = note;
        mNote_et.setText(mNote);

        btnBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null) {
                    mListener.onGoBackBtn();
                }
            }
        });
        btnSave.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null) mListener.onSavebtn(mNote_et.getText().toString());
            }
        });
    }

    /**
     * Same as setView(String, EditNoteEvent); in addition, a true flag hides the back button.
     */
    public void setView(String note, boolean requestFocus, EditNoteEvent listner) {
        mListener = listner;
        mNote = note;
        mNote_et.setText(mNote);

        btnBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null) {
                    mListener.onGoBackBtn();
                }
            }
        });
        btnSave.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null) mListener.onSavebtn(mNote_et.getText().toString());
            }
        });
        if (requestFocus) btnBack.setVisibility(GONE);
    }

    /**
     * Replaces only the displayed text; mNote and the listener stay as they were.
     */
    public void refresh(String newNote) {
        mNote_et.setText(newNote);
    }

    /**
     * onSavebtn receives the edited note text from the field.
     */
    public interface EditNoteEvent {
        public void onGoBackBtn();

        public void onSavebtn(String newBookmark);
    }


}
