/*
 * Lists a book's chapters in the reader's quick menu. Each row shows the chapter name, a download
 * progress bar while the chapter is incomplete, and a marker on the chapter being read. The
 * listener supplies the current chapter and receives taps: onTouch records the touched row and
 * feeds the GestureDetector, whose onSingleTapUp sends that row's id, chapter and page number to
 * the listener. While isInit is set, swapCursor finds the current chapter's row and the first
 * newView scrolls the list toward it, so the listener must be set before that swap.
 */
package com.cyvoria.eReader.adapter;

import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;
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
import com.cyvoria.eReader.view.ReaderQuickMenuView;

import java.util.Objects;

public class ReaderBookCatalogCursorAdapter extends CursorAdapter implements View.OnTouchListener, GestureDetector.OnGestureListener {

    //定義偵測器
    private final GestureDetector detector;
    private ReaderQuickMenuView.ReaderQuickMenuAdapterListener mListener;

    private LinearLayout touchView;
    /**
     * Row of the current chapter found by swapCursor; -1 means no match was found.
     */
    private int chapterPosition = -1;
    /**
     * True until the first row view is created; it gates both the chapter scan and the one-time
     * scroll.
     */
    private boolean isInit;

    public ReaderBookCatalogCursorAdapter(Context context, Cursor c, int autoRequery) {
        super(context, c, autoRequery);
        detector = new GestureDetector(context, this);
        isInit = true;
    }

    public void setReaderQuickMenuAdapterListener(ReaderQuickMenuView.ReaderQuickMenuAdapterListener listener) {
        mListener = listener;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        ViewHolder holder = new ViewHolder();
        View view = LayoutInflater.from(context).inflate(R.layout.view_reader_book_catalog_child, parent, false);
        holder.chpaterV = (TextView) view.findViewById(R.id.reader_quick_menu_catalog_chapter_nameV);
        holder.progressV = (ProgressBar) view.findViewById(R.id.reader_quick_menu_catalog_progressV);
        holder.readingV = (ImageView) view.findViewById(R.id.reader_quick_menu_catalog_readingV);
        view.setOnTouchListener(this);
        view.setTag(holder);

        // Runs only once, and parent must be a ListView. Row 0 needs no scroll, so only later rows
        // trigger it, and the target is two past the found row.
        if (isInit) {
            isInit = false;
            if (chapterPosition > 0) {
                ((ListView) parent).smoothScrollToPosition(chapterPosition + 2);
            }
        }
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder holder = (ViewHolder) view.getTag();
        long _id = cursor.getLong(cursor.getColumnIndexOrThrow(BaseColumns._ID));
        String chapterName = cursor.getString(cursor.getColumnIndexOrThrow("name"));
        int totalNum = cursor.getInt(cursor.getColumnIndexOrThrow("totalNum"));
        int downloadedNum = cursor.getInt(cursor.getColumnIndexOrThrow("downloadedNum"));
        int allDownloadProgress = cursor.getInt(cursor.getColumnIndexOrThrow("allDownloadProgress"));
        // Whole-number percentage of items downloaded, which needs totalNum above zero. For
        // example, 3 of 4 gives 75 and shows the bar, while 4 of 4 gives 100 and hides it.
        int percent = downloadedNum * 100 / totalNum;

        holder._id = _id;
        holder.chapter = cursor.getString(cursor.getColumnIndexOrThrow("chapter"));
        holder.pageNo = cursor.getInt(cursor.getColumnIndexOrThrow("pageNo"));

        holder.chpaterV.setText(chapterName.trim());
        if (percent >= 100) {
            holder.progressV.setVisibility(View.INVISIBLE);
        } else {
            holder.progressV.setVisibility(View.VISIBLE);
            // The bar value is allDownloadProgress divided by totalNum in integer math, so 250
            // over 4 sets 62.
            holder.progressV.setProgress(allDownloadProgress / totalNum);
        }
        if (mListener != null) {
            String nowChapter = mListener.getNowChapter(this);
            // Objects.equals keeps a null chapter from throwing; a null chapter simply never
            // matches a non-null current chapter.
            if (Objects.equals(holder.chapter, nowChapter)) {
                holder.readingV.setVisibility(View.VISIBLE);
            } else {
                holder.readingV.setVisibility(View.INVISIBLE);
            }
        }
    }

    public boolean onDown(MotionEvent arg0) {
        return false;
    }

    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return true;
    }

    public void onLongPress(MotionEvent e) {

    }

    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                            float distanceY) {
        return true;
    }

    public void onShowPress(MotionEvent e) {

    }

    /**
     * Every event on the row is consumed, so the detector alone decides what counts as a tap;
     * onSingleTapUp reads back the touchView stored here.
     */
    public boolean onTouch(View view, MotionEvent event) {
        touchView = (LinearLayout) view;
        detector.onTouchEvent(event);
        return true;
    }

    @Override
    public Cursor swapCursor(Cursor cursor) {
        if (isInit) {
            String nowChapter = mListener != null ? mListener.getNowChapter(this) : "";

            // Stops at the first row whose chapter matches, so a match at row 3 sets
            // chapterPosition to 3. Found or not, the cursor goes back to its first row before the
            // base class takes it.
            if (!nowChapter.isEmpty() && cursor != null && cursor.moveToFirst()) {
                while (true) {
                    if (Objects.equals(cursor.getString(cursor.getColumnIndexOrThrow("chapter")), nowChapter)) {
                        chapterPosition = cursor.getPosition();
                    } else if (cursor.moveToNext()) {
                        continue;
                    }
                    cursor.moveToFirst();
                    break;
                }
            }
        }
        return super.swapCursor(cursor);
    }

    public boolean onSingleTapUp(MotionEvent event) {
        ViewHolder holder = (ViewHolder) touchView.getTag();
        if (mListener != null) {
            // A catalog tap has no position inside the chapter, so the percent passed is 0.
            mListener.selected(this, holder._id, holder.chapter, holder.pageNo, 0d, null);
        }
        return true;
    }

    private static class ViewHolder {
        ProgressBar progressV;
        TextView chpaterV;
        ImageView readingV;

        long _id;
        String chapter;
        String chapterName;
        int pageNo;
        String filePath;
        String filePathTag;
    }
}
