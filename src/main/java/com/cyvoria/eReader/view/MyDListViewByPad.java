/*
 * Builds one pad row that shows three document entries side by side. It inflates a three-slot
 * layout and places a MyDOnePictureView for the given data, its getSubData and its getSubData2
 * into slots one to three. Each entry is centered horizontally in its slot, and all three share
 * the same click listener.
 */
package com.cyvoria.eReader.view;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.cyvoria.eReader.R;
import com.cyvoria.eReader.book.data.MyDocumentData;
import com.cyvoria.eReader.fragment.personal.MyDocumentFragment;

public class MyDListViewByPad extends LinearLayout {
    Context mContext;
    MyDocumentFragment.MyDocNoteClickListener mClickListener;
    RelativeLayout padListImgLayout1;
    RelativeLayout padListImgLayout2;
    RelativeLayout padListImgLayout3;
    AlertDialog mEditCommentDialog;

    public MyDListViewByPad(Context context, MyDocumentData data, MyDocumentFragment.MyDocNoteClickListener listener) {
        super(context);
        mContext = context;
        mClickListener = listener;

        LayoutInflater inflater = LayoutInflater.from(mContext);
        inflater.inflate(R.layout.fragment_mydocument_pad_list, this);

        padListImgLayout1 = (RelativeLayout)findViewById(R.id.fragment_mydocument_pad_list_img_1);
        padListImgLayout2 = (RelativeLayout)findViewById(R.id.fragment_mydocument_pad_list_img_2);
        padListImgLayout3 = (RelativeLayout)findViewById(R.id.fragment_mydocument_pad_list_img_3);

        // One LayoutParams instance is passed to all three addView calls.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);

        MyDOnePictureView mLayout1 = new MyDOnePictureView(mContext, data, mClickListener);
        padListImgLayout1.addView(mLayout1, lp);

        // A null sub entry still fills its slot: MyDOnePictureView shows its empty placeholder for
        // null data.
        MyDOnePictureView mLayout2 = new MyDOnePictureView(mContext, data.getSubData(), mClickListener);
        padListImgLayout2.addView(mLayout2, lp);

        MyDOnePictureView mLayout3 = new MyDOnePictureView(mContext, data.getSubData2(), mClickListener);
        padListImgLayout3.addView(mLayout3, lp);

    }
}
