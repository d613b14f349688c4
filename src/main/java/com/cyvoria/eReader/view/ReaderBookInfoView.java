/*
 * A panel that shows a book's cover, name, author, description, format and publish date, and in
 * edit mode exposes edit buttons that route changes to a ReaderBookInfoEditListener. setBookInfo
 * fills the fields. setEditModel must run after setBookInfoEditModelListener, because it asks that
 * listener whether to show and wire the buttons. Name and author edits open
 * ReaderBookInfoEditDialogBuilder pre-filled with the shown text and pass the OK result to the
 * listener; the cover button starts an image picker on the hosting Activity, and the description
 * button only notifies the listener.
 */
package com.cyvoria.eReader.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.book.data.BookInfo;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.fragment.reader.ReaderQuickMenuFragment;
import com.cyvoria.eReader.util.StringUtil;

import java.util.List;

public class ReaderBookInfoView extends LinearLayout {

	private ImageView book_coverV;
    private TextView book_nameV;
    private TextView descriptionV;
    private TextView authorV;
    private TextView fromatV;
    private TextView publishTimeV;
    private LinearLayout publishTimeLayout;
    private ReaderBookInfoEditListener mListener;

    private ImageView mBookCoverEditBtn,mBookNameEditBtn,
    		mBookAuthorEditBtn,mBookDescriptionEditBtn;
    
    /**
     * Assigned after init and used later to build dialogs and start the picker; it must be an
     * Activity for the cover button to work.
     */
    private Context mContext;
    
	public ReaderBookInfoView(Context context) {
		super(context);
		init(context);
		mContext = context;
	}
	
	public ReaderBookInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
        mContext = context;
    }
	
	private void init(Context context){
		LayoutInflater.from(context).inflate(R.layout.view_reader_book_info, this, true);
		book_coverV = (ImageView)findViewById(R.id.reader_book_info_book_cover);
		book_nameV = (TextView)findViewById(R.id.reader_book_info_book_name);
		authorV = (TextView)findViewById(R.id.reader_book_info_author);
		fromatV = (TextView)findViewById(R.id.reader_book_info_format);
		descriptionV = (TextView)findViewById(R.id.reader_book_info_description);
		publishTimeV = (TextView)findViewById(R.id.reader_book_info_publishTime);
		publishTimeLayout = (LinearLayout)findViewById(R.id.reader_book_info_publishTime_layout);
		mBookCoverEditBtn = (ImageView)findViewById(R.id.reader_book_info_book_cover_edit_btn);
		mBookNameEditBtn = (ImageView)findViewById(R.id.reader_book_info_book_name_edit_btn);
		mBookAuthorEditBtn = (ImageView)findViewById(R.id.reader_book_info_book_author_edit_btn);
		mBookDescriptionEditBtn = (ImageView)findViewById(R.id.reader_book_info_book_description_edit_btn);
	}
	
	public void setBookInfo(BookInfo bookInfo) {
        // A null book leaves every field as it was.
        if (bookInfo == null) {
            return;
        }
        book_nameV.setText(bookInfo.getBook_name());
        descriptionV.setText(bookInfo.getDescription());
        authorV.setText(bookInfo.getBook_author());
        // Exceptions thrown while starting the cover load are caught and logged, so the remaining
        // fields are still filled.
        try {
        	// The memory cache is skipped, so the cover is decoded again on each call instead of
        	// reusing an in-memory bitmap.
        	RequestOptions options = new RequestOptions()
        			.skipMemoryCache(true)
				    .fitCenter()
				    .dontAnimate();

        	Glide.with(book_coverV)
		    		.load(bookInfo.getBook_cover_huge())
		    		.apply(options)
		    		.into(book_coverV);
		} catch (Exception e) {
			e.printStackTrace();
		}
        try {
			// The stored publish time is in seconds; multiplying by 1000 gives milliseconds, e.g.
			// "1500000000" becomes 1500000000000. A non-numeric value, or one giving less than 1
			// such as "0", ends in the catch block, which clears the text and hides the row.
			long lastTime = Long.parseLong(bookInfo.getCp_publistTime())*1000;
			if(lastTime < 1) throw new Exception();
			publishTimeV.setText(StringUtil.getStrTime(lastTime, "yyyy-MM-dd"));
			publishTimeLayout.setVisibility(View.VISIBLE);
		} catch (Exception e) {
			e.printStackTrace();
			publishTimeV.setText("");
			// INVISIBLE hides the row but keeps its space in the layout, unlike GONE.
			publishTimeLayout.setVisibility(View.INVISIBLE);
		}
        
        // The book's own flag can be overridden: one extend-info entry with the flag off hides the
        // date even when the book's flag is on. This runs after parsing, so it hides even a valid
        // date.
        boolean isShowPublishTime = bookInfo.getShowPublishTime();
        List<BookInfo.ExtendInfo> info = bookInfo.getExtendInfoList();
        for (BookInfo.ExtendInfo extendInfo : info) {
			if(!extendInfo.isShowPublishTime()){
				isShowPublishTime = false;
				break;
			}
		}
        
        if(isShowPublishTime == false){
        	publishTimeLayout.setVisibility(View.INVISIBLE);
        }
        
        fromatV.setText(BookLogic.getInstance().getBookFormatStr(bookInfo.getFormat()));
    }
	
	public void setEditModel(){
		// Without a listener, or when it declines edit mode, the buttons keep their layout
		// visibility and get no click handlers; nothing here hides them again.
		if(mListener !=null && mListener.isOpenEditModel()){
			mBookCoverEditBtn.setVisibility(View.VISIBLE);
			mBookCoverEditBtn.setOnClickListener(mBookCoverOnClickListener);
			mBookNameEditBtn.setVisibility(View.VISIBLE);
			mBookNameEditBtn.setOnClickListener(mBookNameOnClickListener);
			mBookAuthorEditBtn.setVisibility(View.VISIBLE);
			mBookAuthorEditBtn.setOnClickListener(mBookAuthorOnClickListener);
			mBookDescriptionEditBtn.setVisibility(View.VISIBLE);
			mBookDescriptionEditBtn.setOnClickListener(mBookDescriptionOnClickListener);
		}
	}
	
	public void setBookInfoEditModelListener(ReaderBookInfoEditListener listener){
		mListener = listener;
	}
	
	public interface ReaderBookInfoEditListener{
		public boolean isOpenEditModel();
		public void onEditBookCover(String uriStr);
		public void onEditBookName(String string);
		public void onEditBookAuthor(String string);
		public void onClickEditBookDescription();
	}

	private View.OnClickListener mBookCoverOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setType("image/*");
			intent.setAction(Intent.ACTION_GET_CONTENT);
			((Activity)mContext).startActivityForResult(intent,ReaderQuickMenuFragment.BOOK_COVER_PICK);
		}
	};
	
	private View.OnClickListener mBookNameOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Dialog mDialog;
			// The dialog edits a copy of the name currently shown; the label itself is not changed
			// here, only the listener receives the new text.
			mDialog = new ReaderBookInfoEditDialogBuilder(
					mContext
					, R.style.ShelfBookInfoDialog
					, "請輸入書名"
					, String.valueOf(book_nameV.getText())
					, new ReaderBookInfoEditDialogBuilder.ReaderBookInfoEditDialogListener() {
						
						@Override
						public void onClickOkBtn(String content) {
							if(mListener != null){
								mListener.onEditBookName(content);
							}	
						}
					});

			mDialog.show();
			// Removes any dismiss listener, so closing the dialog triggers nothing beyond the OK
			// callback.
			mDialog.setOnDismissListener(null);
		}
	};

	private View.OnClickListener mBookAuthorOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Dialog mDialog;
			mDialog = new ReaderBookInfoEditDialogBuilder(
					mContext
					, R.style.ShelfBookInfoDialog
					, "請輸入作者"
					, String.valueOf(authorV.getText())
					, new ReaderBookInfoEditDialogBuilder.ReaderBookInfoEditDialogListener() {

						@Override
						public void onClickOkBtn(String content) {
							if (mListener != null) {
								mListener.onEditBookAuthor(content);
							}
						}
					});

			mDialog.show();
			mDialog.setOnDismissListener(null);
		}
	};
	
	private View.OnClickListener mBookDescriptionOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Description editing opens no dialog here; the listener alone decides what happens.
			if (mListener != null) {
				mListener.onClickEditBookDescription();
			}
		}
	};
}
