/*
 * Shows one chapter per list row from a cursor with "chapter" and "name" columns, using the
 * catalog layout with only its child section visible. newView attaches a ViewHolder and the
 * adapter's own click handler to each row view. bindView writes the chapter name and stores the
 * chapter number in that holder. On click, the handler reads the holder of the tapped view and
 * passes its chapter to BookCatalogListener, dropping clicks that come within one second of the
 * last accepted one.
 */
package com.cyvoria.eReader.adapter;

import android.content.Context;
import android.database.Cursor;
import androidx.cursoradapter.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvoria.eReader.R;

public class BookCatalogCursorAdapter extends CursorAdapter implements View.OnClickListener {
	private BookCatalogListener mListener;
	/**
	 * Time of the last accepted click, shared by all rows, so the one-second gap applies across
	 * different chapters too.
	 */
	private long clickTime = 0;
	private boolean canStreaming;
	
	public interface BookCatalogListener {
		public void onClickChapter(int chapter);
	}
	
	public BookCatalogCursorAdapter(Context context, Cursor c, int flags, boolean canStreaming, BookCatalogListener listener) {
		super(context, c, flags);
    	mListener = listener;
    	this.canStreaming = canStreaming;
	}
	
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		ViewHolder viewHolder = new ViewHolder();
		
		final LayoutInflater inflater = LayoutInflater.from(context);
        final View newView = inflater.inflate(R.layout.fragment_book_info_catalog, parent, false);
        
        newView.findViewById(R.id.chapterList_Layout).setVisibility(View.GONE);
        newView.findViewById(R.id.chapterChild_Layout).setVisibility(View.VISIBLE);

        viewHolder.chapterNameTxV = (TextView) newView.findViewById(R.id.chapterlist_chapterName_TxV);
        viewHolder.chapterProgressTxV = (TextView) newView.findViewById(R.id.progress_TxV);
        viewHolder.chapterProgressImgV = (ImageView) newView.findViewById(R.id.progress_imgV);
        // One handler serves every row; the chapter to report comes from the tag set next.
        newView.setOnClickListener(this);
        newView.setTag(viewHolder);
        
		return newView;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		ViewHolder viewHolder = (ViewHolder) view.getTag();
        
        // getColumnIndexOrThrow throws IllegalArgumentException if the column is missing.
        final int chapter = cursor.getInt(cursor.getColumnIndexOrThrow("chapter"));
        String chapterName = cursor.getString(cursor.getColumnIndexOrThrow("name"));
        viewHolder.chapterNameTxV.setText(chapterName);
        
        // Storing the chapter on the recycled holder makes onClick report the chapter from the
        // latest bind.
        viewHolder.chapter = chapter;
	}

	@Override
	public void onClick(View view) {
		// ignore clicks within one second of the previous one
		if (System.currentTimeMillis() - clickTime < 1000L)
			return;
		// clickTime is updated only for accepted clicks, so ignored taps do not extend the window.
		// For example, with an accepted click at 1000 ms, a tap at 1500 ms is dropped and a tap at
		// 2100 ms is accepted.
		clickTime = System.currentTimeMillis();
    	
    	ViewHolder viewHolder = (ViewHolder) view.getTag();
        
        if (mListener != null) {
        	mListener.onClickChapter(viewHolder.chapter);
        }
	}
	
	public class ViewHolder
    {
		TextView chapterNameTxV;
		TextView chapterProgressTxV;
		ImageView chapterProgressImgV;
		int chapter;
    }
}
