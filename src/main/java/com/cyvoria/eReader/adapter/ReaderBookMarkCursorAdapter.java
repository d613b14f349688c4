/*
 * Binds bookmark rows from a database cursor into list rows that show a page thumbnail, a title,
 * an MM/dd date and an in-chapter percent, each with delete and select actions. The column indexes
 * that bindView reads are filled only by swapCursor, so a cursor must pass through swapCursor
 * before rows are bound. Thumbnail paths are built from the book's extract directory, which comes
 * from BookLogic, and are loaded with Glide. A delete goes through BookLogic and then notifies
 * onAdapterAction, while a tap forwards the row's id, chapter, page and percent to the quick-menu
 * listener.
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

import com.bumptech.glide.Glide;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.book.data.BookInfo;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.db.book.table.BookMarkTable;
import com.cyvoria.eReader.fragment.bookshelf.OnAdapterAction;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.util.StringUtil;
import com.cyvoria.eReader.view.ReaderQuickMenuView;

import java.io.File;

public class ReaderBookMarkCursorAdapter extends CursorAdapter{
	/**
	 * Local display modes that the constructor maps the book format onto; bindView only tests for
	 * Format_EPUB, to hide the thumbnail.
	 */
	private static final int Format_PDF = 1;
	private static final int Format_EPUB = 2;
	/**
	 * Holds the raw BookInfo format until the constructor maps it, and a format outside both
	 * groups keeps its raw value.
	 */
	private int format ;
	private BookInfo mInfo;
	private String mBookId;
	private String mEpubMediaDir;
	private boolean isTrial ;
	public ReaderBookMarkCursorAdapter(Context context, Cursor c, int flags, BookInfo info) {
		super(context, c, flags);
		mInfo = info;
		mBookId = mInfo.getBook_id();
		format = mInfo.getFormat();
		isTrial = mInfo.getBookIsTrial();
		// Collapse the book format into the EPUB or PDF display mode
		if(format==BookDBManager.BOOK_FORMAT_EPUB ||format==BookDBManager.BOOK_FORMAT_EPUB_REFLOW)format =Format_EPUB;
		else if(format==BookDBManager.BOOK_FORMAT_TPDF||format==BookDBManager.BOOK_FORMAT_PPDF) format = Format_PDF;
	}
	/**
	 * Notified with an empty string after a delete; while it is null, deletes notify no one.
	 */
	private OnAdapterAction onAdapterAction;
	public void setOnAdapterAction(OnAdapterAction onAdapterAction){
		this.onAdapterAction = onAdapterAction;
	}
	
	private ReaderQuickMenuView.ReaderQuickMenuAdapterListener mListener;
	public void setReaderQuickMenuAdapterListener(ReaderQuickMenuView.ReaderQuickMenuAdapterListener listener){
		mListener = listener;
	}
	
	/**
	 * Sub-directory under the extract directory that holds page_N.png images for fixed-layout
	 * EPUB; while it is null, those rows get an empty thumbnail path.
	 */
	public void setEpubMediaDir(String epubMediaDir)
	{
		mEpubMediaDir = epubMediaDir;
	}
	
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		ViewHolder holder = new ViewHolder();
		View view = LayoutInflater.from(context).inflate(
				R.layout.view_reader_book_mark_child, parent, false);

		holder.ImgV = (ImageView) view
				.findViewById(R.id.reader_quick_menu_mark_ImgV);
		holder.chpaterV = (TextView) view
				.findViewById(R.id.reader_quick_menu_mark_chapter_nameV);
		holder.dateV = (TextView) view
				.findViewById(R.id.reader_quick_menu_mark_dateV);
		holder.ivDelete = (ImageView) view
				.findViewById(R.id.ivDelete);
		holder.view_reader_book_mark_front = (LinearLayout) view
				.findViewById(R.id.view_reader_book_mark_child_Layout);
		holder.percentInChapterTV = (TextView)view.findViewById(R.id.reader_quick_menu_mark_chapter_percent);

		view.setTag(holder);
		return view;
	}
	
	/**
	 * Filled by swapCursor. The _id, lastModifiedTime and name columns throw when missing, but the
	 * others use getColumnIndex and become -1 when absent.
	 */
	int _idIndex,dateIndex,chapterNameIndex,pageNoIndex,chapterIndex,percentIndex,percentInChapterIndex;

	@Override
	public Cursor swapCursor(Cursor cursor) {
		// A null cursor leaves the previous indexes in place.
		if (cursor != null) {
			_idIndex = cursor.getColumnIndexOrThrow(BookMarkTable._id);
			dateIndex = cursor.getColumnIndexOrThrow("lastModifiedTime");
			chapterNameIndex = cursor.getColumnIndexOrThrow("name");
			pageNoIndex = cursor.getColumnIndex("pageNo");
			chapterIndex = cursor.getColumnIndex("chapter");
			percentIndex = cursor.getColumnIndex("percent");
			percentInChapterIndex = cursor.getColumnIndex("percentInChapter");
		}
		return super.swapCursor(cursor);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {

		final ViewHolder viewHolder = (ViewHolder) view.getTag();
		final String _id = cursor.getString(_idIndex);
		String date = cursor.getString(dateIndex);
		int pageNo = cursor.getInt(pageNoIndex);
		String markName = cursor.getString(chapterNameIndex);
		viewHolder.chapter = cursor.getString(chapterIndex);
		viewHolder.pageNo = pageNo;
		viewHolder.percent = cursor.getDouble(percentInChapterIndex);
		double percentInChapter = cursor.getDouble(percentInChapterIndex);
		// PDF formats treat pageNo as one-based, so pageIndex becomes zero-based; for example,
		// pageNo 5 gives pageIndex 4 and the image name "004". Other formats keep pageIndex equal
		// to pageNo.
		int pageIndex = pageNo;
		if (mInfo.getFormat() == BookDBManager.BOOK_FORMAT_TPDF) {
			pageIndex = pageIndex - 1;
			// Replaces the stored name with a page label built from pageNo.
			markName = "第" + pageNo + "頁";
		}else if(mInfo.getFormat() == BookDBManager.BOOK_FORMAT_PPDF)
		{
			pageIndex = pageNo -1;
		}
		else if(mInfo.getFormat() == BookDBManager.BOOK_FORMAT_FAKEPDF)
		{
			pageIndex = pageNo-1;
			markName = "第" + pageNo + "頁";
		}
		
		// FAKEPDF rows keep only this scheme prefix and never load an image.
		String  thumbImagePath = "file://";
		if(mInfo.getFormat() != BookDBManager.BOOK_FORMAT_FAKEPDF)
		{
			if(mInfo.getFormat()==BookDBManager.BOOK_FORMAT_EPUB_FIX)
			{
				String relativeImgPath = "";

				String dirPath = BookLogic.getInstance().getBookExtractDirPath(mBookId,isTrial);

				if(this.mEpubMediaDir!= null)
				{
					// For example, page 7 gives dirPath/mediaDir/page_7.png.
					relativeImgPath =  dirPath+"/"+ this.mEpubMediaDir+"/page_"+ pageNo +".png";
				}

				if(!relativeImgPath.isEmpty())
				{
					File file = new File(relativeImgPath);
					if(file.exists())
					{
						thumbImagePath += relativeImgPath;
					}
					else
					{
						// Falls back to a zero-padded three-digit name, so pageIndex 7 becomes
						// "007".
						String imgName = String.format("%1$03d", pageIndex );
						thumbImagePath += dirPath+"/"+imgName;
					}
				}
				else
				{
					thumbImagePath = relativeImgPath;
				}
			}
			else
			{
				String imgName = String.format("%1$03d", pageIndex);
				String dirPath = BookLogic.getInstance()
						.getBookExtractDirPath(mBookId,isTrial);
				thumbImagePath += dirPath + "/" + imgName;
			}
		}
		
		
		if(mInfo.getFormat() != BookDBManager.BOOK_FORMAT_FAKEPDF)
		{
			// Clears the old bitmap so a recycled row doesn't show the previous page while Glide
			// loads, and skipMemoryCache makes Glide bypass its memory cache for this image.
			viewHolder.ImgV.setImageBitmap(null);
			Glide.with(viewHolder.ImgV).load(thumbImagePath).skipMemoryCache(true).fitCenter().into(viewHolder.ImgV);
		
		}
		// The stored date is in seconds and is scaled to milliseconds, so "1000" becomes 1000000.
		// An unparsable value leaves time at 0.
		long time = 0L;
		try {
			time = Long.parseLong(date) * 1000L;
		} catch (NumberFormatException e1) {
			e1.printStackTrace();
		}
		
		viewHolder._id = _id;
		viewHolder.chpaterV.setText(markName);
		String markTimeString = StringUtil.getStrTime(time, "MM/dd");
		viewHolder.dateV.setText(markTimeString);
		// A negative percent means there is none, so the label is hidden; a recycled row shows
		// it again when the percent is valid.
		if (percentInChapter >= 0) {
			// Shows one decimal place, so 12.345 displays as "12.3%".
			viewHolder.percentInChapterTV.setText(String.format("%.01f", percentInChapter) + "%");
			viewHolder.percentInChapterTV.setVisibility(View.VISIBLE);
		} else {
			viewHolder.percentInChapterTV.setVisibility(View.GONE);
		}
		// Rows in EPUB or EPUB-reflow books hide the thumbnail.
		if(format == Format_EPUB)
			viewHolder.ImgV.setVisibility(View.GONE);
		
		// The listener is rebound on each bind so it captures this row's _id.
		viewHolder.ivDelete.setOnClickListener(v -> 
		{
			BookLogic.getInstance().deleteMarkByIndex(_id);
			if(onAdapterAction!=null)
				onAdapterAction.swipeViewDeleteBook("");
		});

		// Long.parseLong throws if _id isn't numeric, and the percent passed here comes from the
		// percentInChapter column.
		viewHolder.view_reader_book_mark_front.setOnClickListener(v -> 
		{
			if(mListener!=null)
				mListener.selected(ReaderBookMarkCursorAdapter.this, Long.parseLong(_id),  viewHolder.chapter, viewHolder.pageNo, viewHolder.percent, null);

		});
	}
	
	/**
	 * Holds the row's views plus the data captured at bind time that the click handlers read.
	 */
	static class ViewHolder {
			
		ImageView ImgV;
		TextView chpaterV;
		TextView dateV;
		ImageView ivDelete;
		TextView percentInChapterTV;

		LinearLayout view_reader_book_mark_front;
		String _id;
		String chapter;
		int pageNo;
		double percent;
		
		
		
	}
}
