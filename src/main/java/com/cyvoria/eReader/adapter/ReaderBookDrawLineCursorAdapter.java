/*
 * Lists a book's highlighted passages and their notes in the reader's quick menu, one row per
 * cursor record. swapCursor caches the column positions that bindView reads, so a cursor must
 * arrive through swapCursor or changeCursor before rows are bound. Each bind fills in the chapter
 * name, a page label, the note and the highlighted text tinted by its stored color, then rewires
 * three actions. Delete removes the record through BookLogic and tells onAdapterAction, tapping
 * the row sends its location to the reader listener, and edit hands the listener a SelectionObj
 * built from the row.
 */
package com.cyvoria.eReader.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import com.cyvoria.eReader.R;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.db.book.table.BookDrawLineTable;
import com.cyvoria.eReader.fragment.bookshelf.OnAdapterAction;
import com.cyvoria.eReader.util.LogUtil;
import com.cyvoria.eReader.view.ReaderQuickMenuView;
import com.cyvoria.eReader.viewer.newepub.SelectionObj;

public class ReaderBookDrawLineCursorAdapter extends CursorAdapter {

    /**
     * Both callbacks are optional; each action checks for null before using them.
     */
    private OnAdapterAction onAdapterAction;
    private ReaderQuickMenuView.ReaderQuickMenuAdapterListener mListener;

    public void setOnAdapterAction(OnAdapterAction adapterAction) {
        this.onAdapterAction = adapterAction;
    }

    public void setReaderQuickMenuAdapterListener(ReaderQuickMenuView.ReaderQuickMenuAdapterListener listener) {
        mListener = listener;
    }

    public ReaderBookDrawLineCursorAdapter(Context context, Cursor c, int autoRequery) {
        super(context, c, autoRequery);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        ViewHolder holder = new ViewHolder();
        View view = LayoutInflater.from(context).inflate(R.layout.view_reader_book_note_child, parent, false);
        holder.ivClipContent = (ImageView) view.findViewById(R.id.iv_clip_content);
        holder.chpaterV = (TextView) view.findViewById(R.id.reader_quick_menu_note_chapter_nameV);
        holder.contentV = (TextView) view.findViewById(R.id.reader_quick_menu_note_contentV);
        holder.pageNumberTv = (TextView) view.findViewById(R.id.tv_page_number);
        holder.highlightContent = (TextView) view.findViewById(R.id.reader_quick_menu_highlight_chapter_nameV);
        holder.ivDelete = (ImageView) view.findViewById(R.id.ivDelete);
        holder.view_reader_book_note_front = (RelativeLayout) view.findViewById(R.id.view_reader_book_note_front);
        holder.ivEdit = (ImageView)view.findViewById(R.id.iv_edit);
        holder.ivClipContent.setVisibility(View.GONE);

        view.setTag(holder);
        return view;
    }

    @Override
    public Cursor swapCursor(Cursor c) {

        if (c != null) {
            // The id, time, chapter name and note columns are required and throw
            // IllegalArgumentException if absent; the remaining lookups give -1 when a column is
            // missing.
            _idIndex = c.getColumnIndexOrThrow(BookDrawLineTable._id);
            dateIndex = c.getColumnIndexOrThrow("lastModifiedTime");
            chapterNameIndex = c.getColumnIndexOrThrow("name");
            noteIndex = c.getColumnIndexOrThrow("note");
            chapterIndex = c.getColumnIndex("chapter");
            pageNoIndex = c.getColumnIndex("pageNo");
            percentInChapterIndex = c.getColumnIndex("percentInChapter");
            highlightContentIndex = c.getColumnIndex("content");
            highlightColotIndex = c.getColumnIndex("color");
            percentIndex = c.getColumnIndex("percent");
            startOffsetIndex = c.getColumnIndex("startOffset");
            endOffsetIndex = c.getColumnIndex("endOffset");
        }

        return super.swapCursor(c);
    }

    int _idIndex, chapterNameIndex, chapterIndex, percentInChapterIndex, pageNoIndex, noteIndex,
            dateIndex, highlightContentIndex, highlightColotIndex, percentIndex, startOffsetIndex,
            endOffsetIndex;

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder holder = (ViewHolder) view.getTag();
        String drawLineColor = cursor.getString(highlightColotIndex);
        String _id = cursor.getString(_idIndex);
        String chapterName = cursor.getString(chapterNameIndex);
        String note = cursor.getString(noteIndex);
        String highlightContent = cursor.getString(highlightContentIndex);

        // Values are copied both into the holder and into locals that the click lambdas below
        // capture.
        String chapter = holder.chapter = cursor.getString(chapterIndex);
        int pageNo = holder.pageNo = cursor.getInt(pageNoIndex);
        double percent = holder.percent = cursor.getDouble(percentInChapterIndex);
        holder._id = _id;
        holder.chpaterV.setText(chapterName);
        // A negative page number hides the label but keeps its space; page 12 shows as 第12頁.
        if (pageNo >= 0) {
            StringBuilder sb = new StringBuilder();
            sb.append("第").append(pageNo).append("頁");
            holder.pageNumberTv.setText(sb);
            holder.pageNumberTv.setVisibility(View.VISIBLE);
        } else {
            holder.pageNumberTv.setVisibility(View.INVISIBLE);
        }
        // A missing or empty note removes the note view entirely with GONE, unlike the page label,
        // which keeps its space.
        if (note == null || note.isEmpty()) {
            holder.contentV.setVisibility(View.GONE);
        } else {
            holder.contentV.setVisibility(View.VISIBLE);
            holder.contentV.setText(note);
        }
        // Listeners are replaced on every bind, so a reused row acts on the record it currently
        // shows.
        holder.ivDelete.setOnClickListener(view1 -> {
            // The host is told through swipeViewDeleteBook with an empty string; the deleted id is
            // not passed on.
            BookLogic.getInstance().deleteDrawLineByIndex(_id);
            if (onAdapterAction != null) {
                onAdapterAction.swipeViewDeleteBook("");
            }
        });

        holder.view_reader_book_note_front.setOnClickListener(v -> {
            LogUtil.e("ReaderBookDrawLineCursorAdapter view_reader_book_note_front");
            if (mListener != null) {
                // The id is read as a string and parsed back to a long, so the _id column must
                // hold a number.
                mListener.selected(this, Long.parseLong(_id), chapter, pageNo, percent, null);
            }
        });
        // The highlighted text must not be null, because both SpannableString and length() need
        // it.
        Spannable spannable = new SpannableString(highlightContent);
        if (drawLineColor != null) {
            // Each known rgba string maps to a hex color with the same red, green and blue and an
            // alpha byte of 0x76. For example, rgba(82,209,246,0.3) becomes #7652d1f6, since 82,
            // 209 and 246 are 52, d1 and f6 in hex. An unknown string falls back to the first
            // color, and a null color leaves the text untinted.
            switch (drawLineColor) {
                case "rgba(82,209,246,0.3)":
                    spannable.setSpan(new BackgroundColorSpan(Color.parseColor("#7652d1f6")), 0, highlightContent.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    break;
                case "rgba(199,237,108,0.3)":
                    spannable.setSpan(new BackgroundColorSpan(Color.parseColor("#76c7ed6c")), 0, highlightContent.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    break;
                case "rgba(255,121,249,0.3)":
                    spannable.setSpan(new BackgroundColorSpan(Color.parseColor("#76ff79f9")), 0, highlightContent.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    break;
                case "rgba(255,222,0,0.3)":
                    spannable.setSpan(new BackgroundColorSpan(Color.parseColor("#76ffde00")), 0, highlightContent.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    break;
                default:
                    spannable.setSpan(new BackgroundColorSpan(Color.parseColor("#7652d1f6")), 0, highlightContent.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        holder.highlightContent.setText(spannable);
        // Built from the current row during bind, because the cursor moves on to other rows
        // afterwards; the edit lambda keeps this object.
        SelectionObj selectionObj = new SelectionObj();
        selectionObj.setId(cursor.getLong(_idIndex));
        selectionObj.setChapter(cursor.getString(chapterIndex));
        selectionObj.setPercent(cursor.getDouble(percentInChapterIndex));
        selectionObj.setStartOffset(cursor.getInt(startOffsetIndex));
        selectionObj.setEndOffset(cursor.getInt(endOffsetIndex));
        selectionObj.setText(cursor.getString(highlightContentIndex));
        selectionObj.setNote(cursor.getString(noteIndex));
        selectionObj.setColor(cursor.getString(highlightColotIndex));
        holder.ivEdit.setOnClickListener(view12 -> {
            if (mListener != null) {
                mListener.editNote(selectionObj);
            }
        });
    }

    /**
     * Holds the row's views plus the record's id, chapter, page and percent from the most recent
     * bind.
     */
    private static class ViewHolder {
        ImageView ivClipContent;
        TextView pageNumberTv;
        TextView highlightContent;
        TextView chpaterV;
        TextView contentV;
        ImageView ivDelete;
        ImageView ivEdit;

        RelativeLayout view_reader_book_note_front;

        String _id;
        String chapter;
        double percent;
        int pageNo;
    }
}
