/*
 * Binds rows of a database cursor to book-cover cells in a RecyclerView, one cover per row.
 * swapCursor must run with each new cursor before binding, because it caches the column positions
 * that onBindViewHolder and the lookup getters read. A column absent from the cursor is cached as
 * -1. Each bind sizes the cover and its shadow from the height given at construction, loads the
 * image through Glide with a default drawable, wires clicks to the callback with the row's cursor
 * position, and picks at most one format badge. The getters read one column at any position and
 * then put the cursor back where it was.
 */
package com.cyvoria.eReader.adapter;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.fragment.books.SeriesBookInfoCoverEventCallbackInterface;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.view.ResizeImageView;

public class SeriesBookInfoCoverCursorAdapter extends CursorRecyclerViewAdapter<SeriesBookInfoCoverCursorAdapter.ViewHolder> {
    /**
     * Column positions cached by swapCursor from the current cursor. Each holds -1 when the cursor
     * lacks that column, which the bind step and the getters test before reading optional columns.
     */
    int coverURLIndex;
    int idIndex;
    int seriesIndex;
    int orderTypeIndex;
    int isbnIndex;
    int isbnNameIndex;
    int readRateIndex;
    int isDownloadedIndex;
    int progressIndex;
    int categoryIndex;
    int bookVersionIndex;
    int lastReadIndex;
    int is18xIndex;
    int formatIndex;
    int multiMediaIndex;
    int bookNameIndex;
    int multiCountIndex;
    int downloadTypeIndex;
    int showSubCategoryIndex;
    int isSeriesDownloadedIndex;
    int publishTimeIndex;
    /**
     * @deprecated
     */
    protected boolean isBusy;
    SeriesBookInfoCoverEventCallbackInterface callback;
    DisplayMetrics metrics;
    /**
     * Cover height in pixels, set at construction; every bind derives the cover width from it.
     */
    private int cover_height = 0;
    private Handler mHandler;
    private String userId;
    /**
     * Chooses which column swapCursor treats as the downloaded flag: "isSeriesDownloaded" when
     * true, "isDownloaded" otherwise.
     */
    private boolean isEnableMultiFormat;

    public SeriesBookInfoCoverCursorAdapter(Context context, SeriesBookInfoCoverEventCallbackInterface callBackInterface, Cursor cursor, int bookcover_height, boolean enableMultiFormat) {
        super(context, cursor);
        mHandler = new Handler(Looper.getMainLooper());
        cover_height = bookcover_height;
        callback = callBackInterface;
        isEnableMultiFormat = enableMultiFormat;
        setUpParams();
        userId = SystemManager.getInstance().getCurrentUser();
    }

    private void setUpParams() {
        metrics = getContext().getResources().getDisplayMetrics();
    }

    @Override
    public SeriesBookInfoCoverCursorAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_series_bookinfo_cover_v5, parent, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Cursor cursor) {
        // Captured as final so the click listener created below reports the row this holder was
        // bound to, not wherever the cursor has moved since.
        final int position = cursor.getPosition();
        String url = cursor.getString(coverURLIndex);
        String format = cursor.getString(formatIndex);

        // Optional columns default to 0 and false when swapCursor found no such column, so the
        // cursor is never read at index -1 for them.
        int multiCount = 0;
        if (multiCountIndex > -1) multiCount = cursor.getInt(multiCountIndex);

        boolean multiMedia = false;
        if (multiMediaIndex > -1) {
            multiMedia = cursor.getInt(multiMediaIndex) == 1;
        }

        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) viewHolder.bookCover.getLayoutParams();
        // Integer arithmetic makes the width three fifths of the height, truncated: a height of
        // 250 gives 150, and 251 gives 753 / 5 = 150 as well. The shadow takes the same width so
        // it lines up under the cover.
        lp.width = cover_height * 3 / 5;
        lp.height = cover_height;
        RelativeLayout.LayoutParams lp_shadow = (RelativeLayout.LayoutParams) viewHolder.shadow.getLayoutParams();
        lp_shadow.width = lp.width;

        // A non-empty URL is loaded at the cell's size, with the same drawable shown while
        // loading, for a null model and on error. A null or empty URL loads that drawable
        // directly.
        if (url != null && !url.isEmpty()) {
            Glide.with(getContext()).load(url)
                    .placeholder(R.drawable.nobook_ipad)
                    .fallback(R.drawable.nobook_ipad)
                    .error(R.drawable.nobook_ipad)
                    .override(lp.width, lp.height)
                    .into(viewHolder.bookCover);
        } else {
            Glide.with(getContext()).load(R.drawable.nobook_ipad)
                    .override(cover_height, (cover_height * 4 / 3))
                    .into(viewHolder.bookCover);
        }
        viewHolder.bookCover.setOnClickListener(v -> {
            if (callback != null) {
                callback.onCoverClicked(position);
            }
        });

        // Read from the column that swapCursor chose by the multi-format setting; the downloaded
        // badge itself is hidden on every bind here.
        int isDownloaded = cursor.getInt(isSeriesDownloadedIndex);
        viewHolder.downloaded.setVisibility(View.GONE);

        // At most one badge shows: none for an entry with more than one format, the format_av
        // badge for multimedia, otherwise the PDF badge when BookShelfLogic reports the format as
        // PDF. For example, multiCount 2 with multiMedia 1 shows no badge, while multiCount 1 with
        // multiMedia 1 shows format_av.
        if (multiCount > 1) {
            viewHolder.format_av.setVisibility(View.GONE);
            viewHolder.format_pdf.setVisibility(View.GONE);
        } else {
            if (multiMedia) {
                viewHolder.format_av.setVisibility(View.VISIBLE);
                viewHolder.format_pdf.setVisibility(View.GONE);
            } else {
                if (BookShelfLogic.getInstance().isPDFFormat(format)) {
                    viewHolder.format_av.setVisibility(View.GONE);
                    viewHolder.format_pdf.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.format_av.setVisibility(View.GONE);
                    viewHolder.format_pdf.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Holds the views of one cover cell, looked up once by id from item_series_bookinfo_cover_v5
     * so binds avoid repeated findViewById calls.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ResizeImageView bookCover;
        public ImageView shadow;
        public ImageView downloaded;
        public RelativeLayout container;
        public String bookId = "";
        public ImageView format_pdf;
        public ImageView format_av;

        public ViewHolder(View v) {
            super(v);

            bookCover = (ResizeImageView) v.findViewById(R.id.bookcover);
            shadow = (ImageView) v.findViewById(R.id.cover_shadow);
            downloaded = (ImageView) v.findViewById(R.id.book_downloaded);
            container = (RelativeLayout) v.findViewById(R.id.bookcover_container);
            format_pdf = (ImageView) v.findViewById(R.id.format_pdf);
            format_av = (ImageView) v.findViewById(R.id.format_av);
        }
    }

    /**
     * Returns null for -1, for positions at or past the item count, when there is no cursor, or
     * when there is no "bookId" column. Otherwise it saves the cursor position, moves to pos,
     * reads the id and moves back, so the shared cursor keeps the position it had before the call.
     */
    public String getBookId(int pos) {
        int count = getItemCount();
        if (pos == -1 || pos >= count) return null; // Bounds check
        if (getCursor() == null) return null; // Null cursor
        if (idIndex == -1) return null; // No id index found
        Cursor c = getCursor();
        int currentPos = c.getPosition();
        c.moveToPosition(pos);
        String strId = c.getString(idIndex);
        c.moveToPosition(currentPos);
        return strId;
    }

    /**
     * Uses the same save, move, read and restore steps as getBookId, on the "bookName" column; -1,
     * a missing cursor or a missing column give null.
     */
    public String getBookName(int pos) {
        if (pos == -1) return null; // Bounds check
        if (getCursor() == null) return null; // Null cursor
        if (bookNameIndex == -1) return null; // No name index found
        Cursor c = getCursor();
        int currentPos = c.getPosition();
        c.moveToPosition(pos);
        String strId = c.getString(bookNameIndex);
        c.moveToPosition(currentPos);
        return strId;
    }

    /**
     * Uses the same steps on the "ISBNName" column.
     */
    public String getISBNName(int pos) {
        if (pos == -1) return null; // Bounds check
        if (getCursor() == null) return null; // Null cursor
        if (isbnNameIndex == -1) return null; // No name index found
        Cursor c = getCursor();
        int currentPos = c.getPosition();
        c.moveToPosition(pos);
        String strId = c.getString(isbnNameIndex);
        c.moveToPosition(currentPos);
        return strId;
    }

    /**
     * 更換Adapter使用的Cursor時被呼叫 分別把各欄位的index值放在class變數內
     * 以便取得Cursor內所存放的資料及進行比對
     */
    public Cursor swapCursor(Cursor cursor) {
        // A null cursor leaves the indexes cached from the previous cursor in place, and the null
        // is still passed on to the superclass.
        if (cursor != null) {
            coverURLIndex = cursor.getColumnIndex("bookCoverHugeURL");
            idIndex = cursor.getColumnIndex("bookId");
            seriesIndex = cursor.getColumnIndex("seriesNumber");
            isbnIndex = cursor.getColumnIndex("ISBNId");
            multiCountIndex = cursor.getColumnIndex("multiCount");
            formatIndex = cursor.getColumnIndex("format");
            orderTypeIndex = cursor.getColumnIndex("orderType");
            readRateIndex = cursor.getColumnIndex("rate");
            isbnNameIndex = cursor.getColumnIndex("ISBNName");
            progressIndex = cursor.getColumnIndex("downloadProgress");
            lastReadIndex = cursor.getColumnIndex("lastReadTime");
            bookNameIndex = cursor.getColumnIndex("bookName");
            is18xIndex = cursor.getColumnIndex("orderById");
            multiMediaIndex = cursor.getColumnIndex("multiMedia");
            categoryIndex = cursor.getColumnIndex("categoryId");
            bookVersionIndex = cursor.getColumnIndex("bookVersion");
            downloadTypeIndex = cursor.getColumnIndex("downloadType");
            isDownloadedIndex = cursor.getColumnIndex("isDownloaded");
            publishTimeIndex = cursor.getColumnIndex("publishTime");
            showSubCategoryIndex = cursor.getColumnIndex("showSubCategory");
            // Both branches fill isSeriesDownloadedIndex, so the bind step reads the flag from the
            // column this setting selects.
            if (isEnableMultiFormat) {
                isSeriesDownloadedIndex = cursor.getColumnIndex("isSeriesDownloaded");
            } else {
                isSeriesDownloadedIndex = cursor.getColumnIndex("isDownloaded");
            }
        }
        return super.swapCursor(cursor);
    }

    /**
     * 記錄目前快速捲動是否正在作動 傳遞true會記錄為目前忙碌狀態，false會記錄為目前閒置狀態
     *
     * @param isBusy 是否忙碌
     */
    @Deprecated
    public void setBusy(boolean isBusy) {
        this.isBusy = isBusy;
        // Passing false also rebinds every item through notifyDataSetChanged; passing true only
        // stores the flag.
        if (!isBusy) {
            notifyDataSetChanged();
        }
    }
}
