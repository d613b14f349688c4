/*
 * Shows a full-screen editor for a book description. The text comes from the constructor or, after
 * the system recreates the fragment, from the arguments bundle, and it is shown in an EditText
 * with the cursor at the end. Save and Back both hide the soft keyboard and then call a
 * BookDescriptionEditListener. That listener is either passed in or, if still null at attach time,
 * taken from a ReaderQuickMenuFragment held by the parent fragment manager.
 */
package com.cyvoria.eReader.fragment.books;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.cyvoria.eReader.R;
import com.cyvoria.eReader.fragment.BaseFragment;
import com.cyvoria.eReader.fragment.reader.ReaderQuickMenuFragment;

public class BookInfoDescriptionEditFragment extends BaseFragment {
    /**
     * Save receives the EditText content as a String at the moment of the click, and Back receives
     * nothing, so unsaved edits are dropped.
     */
    public interface BookDescriptionEditListener {
        void onClickSave(String description);

        void onClickBack();
    }

    private EditText mContentEt;
    private ImageView mBackBtn;
    private RelativeLayout mSaveBtn;
    private String mDescription;
    private BookDescriptionEditListener mListener;
    private LinearLayout mRootLayout;
    private static final String ARG_DESCRIPTION = "description";

    /**
     * Used when the system recreates the fragment: the description and listener stay null until
     * onCreateView and onAttach refill them.
     */
    public BookInfoDescriptionEditFragment() {
        super();
    }

    /**
     * A fragment recreated by the system uses the no-arg constructor, so the description is kept
     * in the arguments too, and onAttach takes the listener back from the restored quick menu.
     */
    public BookInfoDescriptionEditFragment(String description , BookDescriptionEditListener listener) {
        super();
        mDescription = description;
        this.mListener = listener;
        Bundle args = new Bundle();
        args.putString(ARG_DESCRIPTION, description);
        setArguments(args);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (mListener == null) {
            // The loop does not stop at the first match, so if several quick menus are present the
            // last one in the list supplies the listener; if there are none, both buttons only
            // hide the keyboard.
            for (Fragment fragment : getParentFragmentManager().getFragments()) {
                if (fragment instanceof ReaderQuickMenuFragment) {
                    mListener = ((ReaderQuickMenuFragment) fragment).getBookDescriptionEditListener();
                }
            }
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflating with a null parent drops the XML root's layout params, so full-size params are
        // set explicitly on the next line.
        mRootLayout = (LinearLayout) inflater.inflate(R.layout.reader_book_description_edit_layout, null);
        mRootLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Returning true consumes every touch on the root, so taps do not fall through to views
        // under this full-screen editor.
        mRootLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        mBackBtn = (ImageView) mRootLayout.findViewById(R.id.reader_edit_book_description_back_btn);
        mSaveBtn = (RelativeLayout) mRootLayout.findViewById(R.id.reader_edit_book_description_save_btn);
        mContentEt = (EditText) mRootLayout.findViewById(R.id.reader_edit_book_description_et);

        mBackBtn.setOnClickListener(mOnClickBackListener);
        mSaveBtn.setOnClickListener(mOnClickSaveListener);

        // Only falls back to the arguments when the no-arg constructor was used, which leaves
        // mDescription null.
        if (mDescription == null && getArguments() != null) {
            mDescription = getArguments().getString(ARG_DESCRIPTION);
        }
        mContentEt.setText(mDescription);
        // Puts the cursor after the last character, so a 12-character description gets selection
        // 12; this requires the description to be non-null here.
        mContentEt.setSelection(mDescription.length());
        return mRootLayout;
    }


    /**
     * The keyboard is hidden before the callback, while mContentEt still has a window token.
     */
    private View.OnClickListener mOnClickSaveListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(mContentEt.getWindowToken(), 0);
            }
            if (mListener != null) {
                mListener.onClickSave(String.valueOf(mContentEt.getText()));
            }
        }
    };

    private View.OnClickListener mOnClickBackListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(mContentEt.getWindowToken(), 0);
            }
            if (mListener != null) {
                mListener.onClickBack();
            }
        }
    };
}
