/*
 * Shows a list of cover image URLs as cover cells in a RecyclerView, using the same item layout
 * and sizing as the cursor-based cover adapter. The constructor copies the given list into its own
 * list through addItem. Later insertions and removals go through addItem and removeItem, which
 * keep the list and the RecyclerView notifications in step. Badge state applies to the whole
 * adapter rather than to each item: the downloaded flag, set through notifyBookIsDownloaded, and
 * the format code fixed at construction apply to every cell.
 */
package com.cyvoria.eReader.adapter;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.fragment.books.SeriesBookInfoCoverEventCallbackInterface;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.view.ResizeImageView;

import java.util.ArrayList;
import java.util.List;

public class SeriesBookInfoCoverDataAdapter extends RecyclerView.Adapter<SeriesBookInfoCoverDataAdapter.ViewHolder> {

    /**
     * Cover URLs in display order; a null or empty entry is shown as the default cover drawable.
     */
    private final List<String> mItems;
    private final Context mContext;
    DisplayMetrics metrics;
    SeriesBookInfoCoverEventCallbackInterface callback;
    private int cover_height;
    private String userId;
    private boolean isDownloaded = false;
    /**
     * Format badge code for all cells: 0 shows none, 1 shows the PDF badge, and any other value
     * shows the format_av badge.
     */
    private int show_format = 0;

    public SeriesBookInfoCoverDataAdapter(Context context, SeriesBookInfoCoverEventCallbackInterface callBackInterface, List<String> list, int bookcover_height, int format) {
        mContext = context;
        cover_height = bookcover_height;
        callback = callBackInterface;
        show_format = format;
        mItems = new ArrayList<>();
        userId = SystemManager.getInstance().getCurrentUser();
        for (int i = 0; i < list.size(); i++) {
            addItem(i, list.get(i));
        }
    }


    public Context getContext() {
        return mContext;
    }

    /**
     * The position must lie between 0 and the current size, since List.add throws
     * IndexOutOfBoundsException otherwise. The constructor inserts at 0, 1, 2 and so on, so each
     * entry lands at the end in the original order.
     */
    public void addItem(int position, String book_cover) {
        Log.d("###", "addItem position:" + position + " item:" + book_cover);
        mItems.add(position, book_cover);
        notifyItemInserted(position);
    }

    /**
     * List.remove throws IndexOutOfBoundsException for a position outside the list, and the
     * notification is then never sent.
     */
    public void removeItem(int position) {
        mItems.remove(position);
        notifyItemRemoved(position);
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(mContext)
                .inflate(R.layout.item_series_bookinfo_cover_v5, parent, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        final String url = mItems.get(position);

        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) viewHolder.bookCover.getLayoutParams();
        // Width is three fifths of the height by integer division; for example, a height of 200
        // gives 120.
        lp.width = cover_height * 3 / 5;
        lp.height = cover_height;
        RelativeLayout.LayoutParams lp_shadow = (RelativeLayout.LayoutParams) viewHolder.shadow.getLayoutParams();
        lp_shadow.width = lp.width;

        if (url == null || url.isEmpty()) {
            // lp_shadow.width was just set equal to lp.width, so the default drawable is sized to
            // the cell.
            Glide.with(getContext()).load(R.drawable.nobook_ipad)
                    .override(lp_shadow.width, lp.height).into(viewHolder.bookCover);
        } else {
            Glide.with(getContext()).load(url)
                    .placeholder(R.drawable.nobook_ipad)
                    .fallback(R.drawable.nobook_ipad)
                    .error(R.drawable.nobook_ipad)
                    .override(lp.width, lp.height)
                    .into(viewHolder.bookCover);
        }

        viewHolder.bookCover.setOnClickListener(v -> {
            if (callback != null) {
                // Every cell reports position 0 to the callback, whichever cover was tapped.
                callback.onCoverClicked(0);
            }
        });

        // The same flag drives every cell, so all covers show or hide the badge together.
        viewHolder.downloaded.setVisibility(isDownloaded ? View.VISIBLE : View.GONE);

        if (show_format == 0) {
            viewHolder.format_av.setVisibility(View.GONE);
            viewHolder.format_pdf.setVisibility(View.GONE);
        } else {
            if (show_format == 1) {
                viewHolder.format_av.setVisibility(View.GONE);
                viewHolder.format_pdf.setVisibility(View.VISIBLE);
            } else {
                viewHolder.format_av.setVisibility(View.VISIBLE);
                viewHolder.format_pdf.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Stores the flag and rebinds every item, so the bind step shows or hides the downloaded badge.
     */
    public void notifyBookIsDownloaded(boolean isDownloaded) {
        this.isDownloaded = isDownloaded;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }


    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ResizeImageView bookCover;
        public ImageView shadow;
        public ImageView downloaded;
        public RelativeLayout container;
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
}
