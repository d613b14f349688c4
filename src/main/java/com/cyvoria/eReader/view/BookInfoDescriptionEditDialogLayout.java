/*
 * Builds the content of a book-description edit dialog. It inflates the layout, puts the given
 * description into the text field with the cursor at its end, and passes back and save presses to
 * the listener type declared by BookInfoDescriptionEditFragment. Save passes the field's current
 * text to the listener; the stored description field is not updated.
 */
package com.cyvoria.eReader.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.cyvoria.eReader.R;
import com.cyvoria.eReader.fragment.books.BookInfoDescriptionEditFragment;

public class BookInfoDescriptionEditDialogLayout extends LinearLayout {

    private Context mContext;
    private String mDescription;
    private BookInfoDescriptionEditFragment.BookDescriptionEditListener mListener;

    private ImageView mBackBtn;
    private RelativeLayout mSaveBtn;
    private EditText mContentEt;

    /**
     * The description must not be null, since its length places the cursor; the listener may be
     * null, in which case both buttons do nothing.
     */
    public BookInfoDescriptionEditDialogLayout(Context context, String description, BookInfoDescriptionEditFragment.BookDescriptionEditListener listener) {
        super(context);
        mContext = context;
        mDescription = description;
        mListener = listener;

        LayoutInflater.from(getContext()).inflate(R.layout.reader_book_description_edit_dialog_layout, this);

        mBackBtn = (ImageView) findViewById(R.id.reader_edit_book_description_back_btn);
        mSaveBtn = (RelativeLayout) findViewById(R.id.reader_edit_book_description_save_btn);
        mContentEt = (EditText) findViewById(R.id.reader_edit_book_description_et);

        mBackBtn.setOnClickListener(mOnClickBackListener);
        mSaveBtn.setOnClickListener(mOnClickSaveListener);

        mContentEt.setText(mDescription);
        mContentEt.setSelection(mDescription.length()); //set cursor to the end
    }

    private View.OnClickListener mOnClickSaveListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mListener != null) {
                // String.valueOf turns the Editable into a plain String, passed as typed with no
                // trimming.
                mListener.onClickSave(String.valueOf(mContentEt.getText()));
            }
        }
    };

    private View.OnClickListener mOnClickBackListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mListener != null) {
                mListener.onClickBack();
            }
        }
    };
}
