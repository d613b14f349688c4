/*
 * Dialog whose whole content is a BookInfoDescriptionEditDialogLayout. That layout is built in
 * onCreate from the description and edit listener given to the constructor; the dialog only passes
 * them on.
 */
package com.cyvoria.eReader.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.cyvoria.eReader.fragment.books.BookInfoDescriptionEditFragment;

/**
 * 平板用的匯入書簡介編輯對話框；內容由 BookInfoDescriptionEditDialogLayout 提供。
 */
public class BookInfoDescriptionEditDialog extends Dialog {
    private final String mDescription;
    private final BookInfoDescriptionEditFragment.BookDescriptionEditListener mListener;

    public BookInfoDescriptionEditDialog(Context context, int theme, String description,
                                         BookInfoDescriptionEditFragment.BookDescriptionEditListener listener) {
        super(context, theme);
        mDescription = description;
        mListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getContext() here is the dialog's context, which carries the theme passed to the
        // constructor.
        setContentView(new BookInfoDescriptionEditDialogLayout(getContext(), mDescription, mListener));
    }
}
