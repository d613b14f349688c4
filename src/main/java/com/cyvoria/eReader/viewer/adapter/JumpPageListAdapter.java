/*
 * Adapts a List of ListStruct records to list rows, inflating reader_view_jump_page_list for every
 * getView call and ignoring convertView. Each row shows the preview, title and note; title mode
 * hides the preview and note, and delete mode shows the delete button. A row click calls OnClick
 * with the row position unless delete mode is on, and the delete button calls OnDeleteClick when
 * not in title mode. mPreview, mTitle, mNote and mDeleteButton point to the views of the most
 * recently built row, so setDeleteButtonEnable and setNoteEnable act on that row only. ListStruct
 * is the shared row record that BookQuickPageListAdapter also builds.
 */
package com.cyvoria.eReader.viewer.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvoria.eReader.R;

import java.util.ArrayList;
import java.util.List;

public class JumpPageListAdapter extends BaseAdapter {
	LayoutInflater mInflater;
	OnListClickListener mlistener;
	List<Integer> mDeleteList = new ArrayList<Integer>();	
	boolean mTitleView;
	
	/**
	 * Toggled only by switchDeleteMode, and read by getView and by the row click listener at click
	 * time.
	 */
	boolean mIsDeleteMode = false;

	public interface OnListClickListener {
		public void OnClick(int pos);
		public void OnDeleteClick(int pos);
	}
	
	public static final String READER_LISTVIEW_BUNDLE_GET_DIR_LIST_TITLE = "dir_list_title";
	
	public static final String READER_LISTVIEW_BUNDLE_GET_BM_LIST_PAGE = "bm_list_page";
	public static final String READER_LISTVIEW_BUNDLE_GET_BM_LIST_TITLE = "bm_list_title";
	public static final String READER_LISTVIEW_BUNDLE_GET_BM_LIST_NOTE = "bm_list_note";
	public static final String READER_LISTVIEW_BUNDLE_GET_BM_LIST_CHAPTER = "bm_list_chapter";
	public static final String READER_LISTVIEW_BUNDLE_GET_BM_BOOKID = "bm_book_id";
	
	public static final String READER_LISTVIEW_BUNDLE_GET_CM_LIST_PAGE = "cm_list_page";
	public static final String READER_LISTVIEW_BUNDLE_GET_CM_LIST_TITLE = "cm_list_title";
	public static final String READER_LISTVIEW_BUNDLE_GET_CM_LIST_NOTE = "cm_list_note";
	public static final String READER_LISTVIEW_BUNDLE_GET_CM_LIST_CHAPTER = "cm_list_chapter";
	public static final String READER_LISTVIEW_BUNDLE_GET_CM_BOOKID = "cm_book_id";
	
	List<ListStruct> mList;
	
	TextView mTitle;
	TextView mNote;
	
	ImageView mPreview;
	ImageView mDeleteButton;
	
	public JumpPageListAdapter(Context context, List<ListStruct> list, OnListClickListener listener, boolean titleView) {
		this.mInflater = LayoutInflater.from(context);
		this.mList = list;
		this.mlistener = listener;
		this.mTitleView = titleView;
	}

	/**
	 * Reads mList directly, so the list given to the constructor or to refresh must be non-null.
	 */
	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are positions, so an id says nothing about which record sits at that position
		// after refresh.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = null;
		
		if(position <= getCount()) {
			
			// A fresh inflate with no parent on every call, so rows never share views; the fields
			// below are overwritten with this row's views.
			view = mInflater.inflate(R.layout.reader_view_jump_page_list, null);
			mDeleteList.clear();
			
			//Init View
			mPreview = (ImageView)view.findViewById(R.id.reader_view_jump_page_list_preview);
			mTitle = (TextView)view.findViewById(R.id.reader_view_jump_page_list_title);
			mNote = (TextView)view.findViewById(R.id.reader_view_jump_page_list_note);
			mDeleteButton = (ImageView)view.findViewById(R.id.reader_view_jump_page_list_delete_btn);
			
			//Set View
			mPreview.setImageBitmap(mList.get(position).preview);
			mTitle.setText(mList.get(position).title);
			mNote.setText(mList.get(position).note);
			
			if(mTitleView == true) {
				mPreview.setVisibility(View.GONE);
				mNote.setVisibility(View.GONE);
			}
			
			if(mIsDeleteMode == true) {
				mDeleteButton.setVisibility(View.VISIBLE);
			} else {
				mDeleteButton.setVisibility(View.GONE);
			}
			
			//Set click listeners for button and itemView
			
			
			view.setTag(position);
			if(mlistener != null) {
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// In delete mode, taps on the row body are ignored and removal goes only
						// through the delete button.
						if(mIsDeleteMode == false) {
							mlistener.OnClick((Integer) v.getTag());
						} 
					}
				});
			}
			
			mDeleteButton.setTag(position);
			// In title mode the delete button gets no listener, so it does nothing even if it is
			// made visible.
			if(mlistener != null && mTitleView == false) {
			mDeleteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mlistener.OnDeleteClick((Integer) v.getTag());
				}
			});
			}
			
			
		}
		
		return view;
	}
	
	/**
	 * Stores the caller's list by reference and invalidates the data set, so every visible row is
	 * rebuilt from the new list.
	 */
	public void refresh(List<ListStruct> list) {
		this.mList = list;
		notifyDataSetInvalidated();
	}

	/**
	 * Acts only on the delete button of the row built most recently by getView, and throws
	 * NullPointerException before the first getView call.
	 */
	public void setDeleteButtonEnable(boolean isEnable) {
		if(isEnable == true) {
			mDeleteButton.setVisibility(View.VISIBLE);
		} else {
			mDeleteButton.setVisibility(View.GONE);
		}
	}
	
	public void setNoteEnable(boolean isEnable) {
		if(isEnable == true) {
			// This changes mNote, with the same limits as
			// setDeleteButtonEnable.
			mNote.setVisibility(View.VISIBLE);
		} else {
			mNote.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Invalidating the data set rebuilds the rows, so getView reapplies the new delete-button
	 * visibility and click behavior to each one.
	 */
	public void switchDeleteMode() {
		mIsDeleteMode = !mIsDeleteMode;
		mDeleteList.clear();
		notifyDataSetInvalidated();
	}
	
	public boolean getDeleteMode() {
		return mIsDeleteMode;
	}

	/**
	 * Mutable row record: Page and Chapter are numeric strings where set, and create_date is the
	 * long timestamp that the quick-page adapter fills.
	 */
	public static class ListStruct {
		public Bitmap preview;
		public String title;
		public String note;
		public String Page;
		public String path;
		public String createDate;
		public String Chapter;
		public String percent;
		public String drawingPath;
		public long create_date;
		public boolean isBookMark;
		public boolean isBookComment;
		public boolean isHighLight;
		
	}
}
