/*
 * Binds chapter rows from a cursor into the book's table of contents and marks the row whose title
 * matches the chapter the listener reports as current. While the init flag is set, swapCursor
 * caches the column indexes and finds the current chapter's row. The first newView then scrolls
 * the list toward that row and clears the flag, so later cursors reuse those indexes. Every row's
 * touches go through one GestureDetector. A single tap either selects the chapter through the
 * listener or opens a link built from the row's file path and tag.
 */
package com.cyvoria.eReader.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import com.cyvoria.eReader.R;
import com.cyvoria.eReader.db.book.table.EPubChapterListTable;
import com.cyvoria.eReader.view.ReaderQuickMenuView;

public class CpReaderBookCatalogCursorAdapter extends CursorAdapter implements View.OnTouchListener, GestureDetector.OnGestureListener {

    /**
     * Shared by all rows: onTouch feeds it events, and it calls back into this adapter's gesture
     * methods.
     */
    private GestureDetector detector;
    private ReaderQuickMenuView.ReaderQuickMenuAdapterListener mListener;
    /**
     * True until the first row view is created. While it is true, swapCursor recomputes the column
     * indexes and the current chapter's row, and newView can do its one-time scroll.
     */
    private boolean isInit;
    /**
     * Row last touched; onSingleTapUp reads the holder from it.
     */
    private LinearLayout touchView;
    private int indexId;
    private int indexSort;
    private int indexChapterTitle;
    private int indexFilePath;
    private int indexFilePathTag;
    /**
     * Cursor row of the current chapter, or -1 when no title matched.
     */
    private int chapterPosition = -1;

    public CpReaderBookCatalogCursorAdapter(Context context, Cursor c, int flags) {
        super(context, c, flags);
        detector = new GestureDetector(context, this);
        isInit = true;
    }

    public void setReaderQuickMenuAdapterListener(ReaderQuickMenuView.ReaderQuickMenuAdapterListener listener){
        this.mListener = listener;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        final ViewHolder holder = new CpReaderBookCatalogCursorAdapter.ViewHolder();
        View view = LayoutInflater.from(context).inflate(R.layout.view_reader_book_catalog_child, parent, false);
        holder.chpaterV = view.findViewById(R.id.reader_quick_menu_catalog_chapter_nameV);
        holder.progressV = view.findViewById(R.id.reader_quick_menu_catalog_progressV);
        holder.readingV = view.findViewById(R.id.reader_quick_menu_catalog_readingV);
        // Rows take the adapter as touch listener rather than click listeners, so taps are
        // recognised only by the gesture detector.
        view.setOnTouchListener(this);
        view.setTag(holder);
        if(isInit){
            isInit = false;
            // Row 0 needs no scroll and -1 means no match. The parent must be a ListView or the
            // cast throws. Example: the current chapter at row 5 scrolls to position 7.
            if(chapterPosition > 0){
                ((ListView) parent).smoothScrollToPosition(chapterPosition+2); // 文章可閱讀至位置
            }
        }

        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        final ViewHolder holder = (CpReaderBookCatalogCursorAdapter.ViewHolder) view.getTag();

        long _id = cursor.getLong(indexId);
        String chapterTitle = cursor.getString(indexChapterTitle);
        // The title must not be null, since trim is called on it. The untrimmed text is kept in
        // the holder for matching against the current chapter and for selection.
        holder.chpaterV.setText(chapterTitle.trim());

        holder._id = _id;
        holder.chapter = cursor.getString(indexSort);

        String filePath = cursor.getString(indexFilePath);
        String filePathTag = cursor.getString(indexFilePathTag);

        holder.chapterName = chapterTitle;
        holder.filePath = filePath;
        holder.filePathTag = filePathTag;

        holder.progressV.setVisibility(View.INVISIBLE);

        // Without a listener, the reading marker keeps whatever visibility the layout or an
        // earlier binding left on the recycled row.
        if(mListener != null){
            String nowChapter = mListener.getNowChapter(this);
            if(holder.chapterName.equals(nowChapter)) {
                holder.readingV.setVisibility(View.VISIBLE);
            } else {
                holder.readingV.setVisibility(View.INVISIBLE);
            }
        }

    }

    public boolean onTouch(View v, MotionEvent event) {
        this.touchView = (LinearLayout) v;
        detector.onTouchEvent(event);
        // Returning true consumes every event, so only the detector's callbacks react to touches
        // on a row.
        return true;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        double start_x = e2.getX();
        double end_x = e1.getX();
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    public Cursor swapCursor(Cursor newCursor){
        // Indexes are cached only before the first row view exists, so any later cursor must
        // expose the same columns at the same positions.
        if(isInit) {
            if (newCursor != null) {
                indexId = newCursor.getColumnIndexOrThrow(EPubChapterListTable._id);
                indexSort = newCursor.getColumnIndexOrThrow("id");
                indexChapterTitle = newCursor.getColumnIndexOrThrow("chapterTitle");
                indexFilePath = newCursor.getColumnIndexOrThrow("filePath");
                indexFilePathTag = newCursor.getColumnIndexOrThrow("filePathTag");
            }
            String nowChapter = "";
            if (mListener != null) {
                nowChapter = mListener.getNowChapter(this);
            }
            // Scans from the first row for an exact, untrimmed title match; the first match wins
            // and the scan stops there.
            if (!nowChapter.equals("")) {
                if (newCursor != null && newCursor.moveToFirst()) {
                    do {
                        if (nowChapter.equals(newCursor.getString(newCursor.getColumnIndexOrThrow("chapterTitle")))) {
                            chapterPosition = newCursor.getPosition();
                            break;
                        }
                    } while (newCursor.moveToNext());

                    // Returns the cursor to its first row after the scan moved it.
                    newCursor.moveToFirst();
                }
            }
        }
        return super.swapCursor(newCursor);
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {

        // touchView must have been set by onTouch for the row being tapped, since its holder
        // decides what opens.
        ViewHolder holder = (ViewHolder) touchView.getTag();

        if(mListener != null) {
            // A null or empty tag means a plain chapter, selected at page 0 with percent 0.0.
            // Otherwise the path and tag are joined into one link.
            if(holder.filePathTag == null || holder.filePathTag.length() == 0) {
                mListener.selected(this, holder._id, holder.chapter, 0, 0.0, holder.chapterName);
            }else {
                mListener.openLink(holder.filePath + holder.filePathTag);
            }
        }
        return true;
    }

    private class ViewHolder {
        long _id;
        String chapter;
        String filePath;
        String filePathTag;
        String chapterName;
        int pageNo;
        TextView chpaterV;
        ProgressBar progressV;
        ImageView readingV;
    }

}
