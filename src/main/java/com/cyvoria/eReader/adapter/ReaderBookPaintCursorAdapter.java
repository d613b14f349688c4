/*
 * Binds paint rows from a cursor into list rows showing a title, an MM/dd date, the paint image
 * and a note icon, with delete and select actions. swapCursor caches the column indexes that
 * bindView depends on. The paint image comes from the local paint directory when a file name is
 * stored, or otherwise from SyncNotesPicasso under the BookTuYa sync type. A delete identifies the
 * entry by book id, page number and file name rather than by row id.
 */
package com.cyvoria.eReader.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import com.cyvoria.eReader.R;
import com.cyvoria.eReader.book.data.BookInfo;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.db.book.table.BookPaintTable;
import com.cyvoria.eReader.fragment.bookshelf.OnAdapterAction;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.syncNotes.SyncNotesPicasso;
import com.cyvoria.eReader.util.StringUtil;
import com.cyvoria.eReader.view.ReaderQuickMenuView;

public class ReaderBookPaintCursorAdapter extends CursorAdapter{

	private BookInfo mInfo;
	private String mBookId;
	private int mFormat;
	private boolean isTrial;

	public ReaderBookPaintCursorAdapter(Context context, Cursor c, int flags, BookInfo info) {
		super(context, c, flags);
		mInfo = info;
		mBookId = mInfo.getBook_id();
		this.mFormat = mInfo.getFormat();
		isTrial = mInfo.getBookIsTrial();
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
				R.layout.view_reader_book_paint_child, parent, false);

		holder.ImgV = (ImageView) view
				.findViewById(R.id.reader_quick_menu_paint_ImgV);
		holder.paintImgV = (ImageView) view
				.findViewById(R.id.reader_quick_menu_paint_paintImgV);
		holder.noteV = (ImageView) view
				.findViewById(R.id.reader_quick_menu_paint_noteV);
		holder.chpaterV = (TextView) view
				.findViewById(R.id.reader_quick_menu_paint_chapter_nameV);
		holder.dateV = (TextView) view
				.findViewById(R.id.reader_quick_menu_paint_dateV);
		holder.ivDelete = (ImageView) view
				.findViewById(R.id.ivDelete);
		holder.view_reader_book_paint_front = (LinearLayout) view
				.findViewById(R.id.view_reader_book_paint_front);

		view.setTag(holder);
		return view;
	}
	/**
	 * Filled by swapCursor; _id, lastModifiedTime, name and note throw when missing, and the rest
	 * become -1.
	 */
	int _idIndex,dateIndex,chapterNameIndex,noteIndex,pageNoIndex,chapterIndex,paint_fileNameIndex;
	int syncId_Index,syncStatus_Index;


	@Override
	public Cursor swapCursor(Cursor cursor) {
		if (cursor != null) {
			_idIndex = cursor.getColumnIndexOrThrow(BookPaintTable._id);
			dateIndex = cursor.getColumnIndexOrThrow("lastModifiedTime");
			chapterNameIndex = cursor.getColumnIndexOrThrow("name");
			noteIndex = cursor.getColumnIndexOrThrow("note");
			pageNoIndex = cursor.getColumnIndex("pageNo");
			chapterIndex = cursor.getColumnIndex("chapter");
			paint_fileNameIndex = cursor.getColumnIndex("fileName");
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
		String syncNoteId = cursor.getString(syncId_Index);
		String syncStatus = cursor.getString(syncStatus_Index);
		viewHolder.chapter = cursor.getString(chapterIndex);
		viewHolder.pageNo = pageNo;
		// TPDF rows show a page label built from pageNo instead of the stored name.
		if (mFormat == BookDBManager.BOOK_FORMAT_TPDF) {
			markName = "第" + pageNo + "頁";
		}

		// Clears the previous image because rows are recycled.
		viewHolder.paintImgV.setImageBitmap(null);
		final String paint_fileName = cursor.getString(paint_fileNameIndex);
		// A local file takes precedence, and the sync fetch runs only when syncStatus isn't "0"
		// and syncId is non-empty.
		if (paint_fileName != null && !paint_fileName.equals("")) {
			String imgPath = "file://" + PersonalLogic.getInstance().getPersonalBookPaintDir() + paint_fileName;
			SyncNotesPicasso.getInstance().loadFile(imgPath, viewHolder.paintImgV, true);
		} else if (!"0".equals(syncStatus) && syncNoteId != null && !syncNoteId.equals("")) {
			SyncNotesPicasso.getInstance().loadAndSaveImage(syncNoteId, BookDBManager.SyncNoteType.BookTuYa, viewHolder.paintImgV);
		}

		// The date is stored in seconds and converted to milliseconds; a bad value leaves 0.
		long time = 0L;
		try {
			time = Long.parseLong(date) * 1000L;
		} catch (NumberFormatException e1) {
			e1.printStackTrace();
		}

		viewHolder.chpaterV.setText(markName);
		String markTimeString = StringUtil.getStrTime(time, "MM/dd");
		viewHolder.dateV.setText(markTimeString);
		// The note icon is shown only when the row has a note.
		if (markContent == null || markContent.equals(""))
			viewHolder.noteV.setVisibility(View.GONE);
		else
			viewHolder.noteV.setVisibility(View.VISIBLE);


		// Deletes by book id and page number plus file name, then notifies onAdapterAction with an
		// empty string.
		viewHolder.ivDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BookLogic.getInstance().deletePaintByIndex(mBookId,viewHolder.pageNo,paint_fileName);
				if (onAdapterAction != null)
					onAdapterAction.swipeViewDeleteBook("");
			}
		});

		// Long.valueOf throws NumberFormatException for a non-numeric _id before the value is
		// unboxed.
		viewHolder.view_reader_book_paint_front.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null)
					mListener.selected(ReaderBookPaintCursorAdapter.this, Long.valueOf(_id), viewHolder.chapter, viewHolder.pageNo, 0, null);
			}
		});

	}
	
	private class ViewHolder {
			
		ImageView ImgV,noteV;
		ImageView paintImgV;
		TextView chpaterV;
		TextView dateV;
		ImageView ivDelete;


		LinearLayout view_reader_book_paint_front;
		String chapter;
		int pageNo;
	}
}
