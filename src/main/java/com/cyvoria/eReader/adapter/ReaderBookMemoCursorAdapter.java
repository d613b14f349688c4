/*
 * Binds memo rows from a cursor into list rows showing a chapter or page title, the note text and
 * an optional image attachment, with delete, select and edit actions. As in the bookmark adapter,
 * swapCursor caches the column indexes that bindView reads. The image is loaded from the local
 * memo directory when the row names a file, or otherwise fetched through SyncNotesPicasso by its
 * sync id. The edit icon is shown only when one of those two image paths applies.
 */
package com.cyvoria.eReader.adapter;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import com.cyvoria.eReader.R;
import com.cyvoria.eReader.book.data.BookInfo;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.db.book.table.BookMemoTable;
import com.cyvoria.eReader.fragment.bookshelf.OnAdapterAction;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.syncNotes.SyncNotesPicasso;
import com.cyvoria.eReader.util.LogUtil;
import com.cyvoria.eReader.view.ReaderQuickMenuView;

public class ReaderBookMemoCursorAdapter extends CursorAdapter{

	private final String mBookId;
	private final int mFormat;
	private final BookInfo mInfo;

	public ReaderBookMemoCursorAdapter(Context context, Cursor c, int flags ,BookInfo info) {
		super(context, c, flags);
		mInfo = info;
		mBookId = mInfo.getBook_id();
		this.mFormat =info.getFormat();
	}
	private OnAdapterAction onAdapterAction;
	public void setOnAdapterAction(OnAdapterAction onAdapterAction){
		this.onAdapterAction = onAdapterAction;
	}
	
	private ReaderQuickMenuView.ReaderQuickMenuAdapterListener mListener;
	public void setReaderQuickMenuAdapterListener(ReaderQuickMenuView.ReaderQuickMenuAdapterListener listener){
		mListener = listener;
	}
	
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		ViewHolder holder = new ViewHolder();
		View view = LayoutInflater.from(context).inflate(
				R.layout.view_reader_book_note_child, parent, false);

		holder.ImgV = (ImageView) view
				.findViewById(R.id.iv_clip_content);
		holder.chpaterV = (TextView) view
				.findViewById(R.id.reader_quick_menu_note_chapter_nameV);
		holder.tvHighlightContent = (TextView) view
				.findViewById(R.id.reader_quick_menu_highlight_chapter_nameV);
		holder.contentV = (TextView) view
				.findViewById(R.id.reader_quick_menu_note_contentV);
		holder.ivDelete = (ImageView) view
				.findViewById(R.id.ivDelete);
		holder.view_reader_book_note_front = (RelativeLayout) view
				.findViewById(R.id.view_reader_book_note_front);
		holder.ivEdit = (ImageView) view
				.findViewById(R.id.iv_edit);
		// The highlight text stays hidden, since bindView never shows it.
		holder.tvHighlightContent.setVisibility(View.GONE);

		view.setTag(holder);
		return view;
	}
	/**
	 * Filled by swapCursor; _id, lastModifiedTime, name and note throw when missing, and the rest
	 * become -1.
	 */
	int _idIndex,dateIndex,chapterNameIndex,noteIndex,pageNoIndex,chapterIndex,memo_fileNameIndex;
	int syncId_Index,syncStatus_Index;


	@Override
	public Cursor swapCursor(Cursor cursor) {
		if (cursor != null) {
			_idIndex = cursor.getColumnIndexOrThrow(BookMemoTable._id);
			dateIndex = cursor.getColumnIndexOrThrow("lastModifiedTime");
			chapterNameIndex = cursor.getColumnIndexOrThrow("name");
			noteIndex =cursor.getColumnIndexOrThrow("note");
			chapterIndex = cursor.getColumnIndex("chapter");
			pageNoIndex = cursor.getColumnIndex("pageNo");
			memo_fileNameIndex = cursor.getColumnIndex("fileName");
			syncId_Index =	cursor.getColumnIndex("syncId");
			syncStatus_Index = cursor.getColumnIndex("syncStatus");
		}

		return super.swapCursor(cursor);

	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		final ViewHolder viewHolder = (ViewHolder) view.getTag();
		final String _id = cursor.getString(_idIndex);
		String date = cursor.getString(dateIndex);
		String markName = cursor.getString(chapterNameIndex);
		String markContent = cursor.getString(noteIndex);
		int pageNo = cursor.getInt(pageNoIndex);
		String chapter = cursor.getString(chapterIndex);
		String syncNoteId = cursor.getString(syncId_Index);
		String syncStatus = cursor.getString(syncStatus_Index);
		final String memoFileName = cursor.getString(memo_fileNameIndex);
	
		// Resets the image and hides the edit icon first, because a recycled row may still hold a
		// previous memo's state.
		viewHolder.ImgV.setImageBitmap(null);
		viewHolder.ivEdit.setVisibility(View.GONE);
		// A local file wins. Otherwise the image is fetched by sync id when syncStatus is anything
		// but "0", including null, and the id is non-empty.
		if (memoFileName != null && !memoFileName.isEmpty()) {
			// The directory and file name are joined with no separator added.
			String imgPath = "file://" + PersonalLogic.getInstance().getPersonalBookMemoDir() + memoFileName;
			SyncNotesPicasso.getInstance().loadFile(imgPath, viewHolder.ImgV, true);
			viewHolder.ivEdit.setVisibility(View.VISIBLE);
		} else if (!"0".equals(syncStatus) && syncNoteId != null && !syncNoteId.isEmpty()) {
			SyncNotesPicasso.getInstance().loadAndSaveImage(syncNoteId, BookDBManager.SyncNoteType.BookMemo, viewHolder.ImgV);
			viewHolder.ivEdit.setVisibility(View.VISIBLE);
		}
		
		viewHolder.chapter = chapter;
		viewHolder.pageNo = pageNo;
		// Only TPDF gets a page label here, whereas the bookmark adapter also labels FAKEPDF.
		if (mFormat == BookDBManager.BOOK_FORMAT_TPDF) {
			markName = "第" + pageNo + "頁";
		}
		Log.e("", "BookMemo"+ " chapterName="
				+ markName + ", pageNo="+pageNo);
		try {
			Long.parseLong(date);
		} catch (NumberFormatException e1) {
			e1.printStackTrace();
		}
		viewHolder._id = _id;
		viewHolder.chpaterV.setText(markName);
		// Content is hidden when it is null or empty and shown otherwise, which resets recycled
		// rows either way.
		if (markContent == null || markContent.isEmpty()) 
			viewHolder.contentV.setVisibility(View.GONE);
		 else {
			viewHolder.contentV.setVisibility(View.VISIBLE);
			viewHolder.contentV.setText(markContent);
		}
		// Passes the row id, book id and attachment file name to BookLogic.
		viewHolder.ivDelete.setOnClickListener(p -> 
			{
				BookLogic.getInstance().deleteMemoByIndex(_id,mBookId,memoFileName);
				if(onAdapterAction!=null)
					onAdapterAction.swipeViewDeleteBook("");
			});

		// Selection passes percent 0 along with this row's chapter and page, and parseLong throws
		// on a non-numeric _id.
		viewHolder.view_reader_book_note_front.setOnClickListener(p -> 
			{
				LogUtil.e("ReaderBookMemoCursorAdapter view_reader_book_note_front");
				if(mListener!=null)
					mListener.selected(ReaderBookMemoCursorAdapter.this, Long.parseLong(_id),  chapter, pageNo,0, null);

			});
		// Only the row's id string goes to the listener.
		viewHolder.ivEdit.setOnClickListener(v -> 
			{
				if(mListener!=null)
					mListener.editMemo(_id);
			});
	}
	private static class ViewHolder {
			
		ImageView ImgV;
		TextView chpaterV;
		TextView contentV;
		TextView tvHighlightContent;
		ImageView ivDelete;
		ImageView ivEdit;


		RelativeLayout view_reader_book_note_front;
		String _id;
		String chapter;
		int pageNo;
	}
}
