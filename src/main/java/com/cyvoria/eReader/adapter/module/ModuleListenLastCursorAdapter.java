/*
 * Shows cursor rows as cells after one header cell, sizing each cell from the screen width and
 * loading its cover with Glide. getItemCount adds one to the base count, and onBindViewHolder
 * shifts positions back by one so the header is skipped. swapCursor caches the column indices that
 * the cursor-level bind reads. Taps on the cover, info and edit icons send the row's ids to a
 * ModuleListenLastListener, which may be null.
 */
package com.cyvoria.eReader.adapter.module;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.adapter.CursorRecyclerViewAdapter;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.view.crop.ImageScaleView;

public class ModuleListenLastCursorAdapter extends CursorRecyclerViewAdapter<ModuleListenLastCursorAdapter.ViewHolder> {

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;

    private boolean isTrialUser = true;

    private ModuleListenLastListener listener;
    private Activity activity;

    String ga_category = "";
    String ga_action = "";
    String ga_label = "";

    int indexProductId, indexProductName, indexCoverPath, indexOriCategoryId;

    public static class HeaderViewHolder extends ViewHolder {
        public HeaderViewHolder(View itemView) {
            super(itemView);
        }
    }

    public static class ItemViewHolder extends ViewHolder {
        public ConstraintLayout mainContainer;
        public RelativeLayout rlCover;
        public ImageScaleView imgCover;
        public ImageView imgInfo, imgEdit;

        public ItemViewHolder(View itemView) {
            super(itemView);

            mainContainer = itemView.findViewById(R.id.mainContainer);
            rlCover = itemView.findViewById(R.id.rlCover);
            imgCover = itemView.findViewById(R.id.imgCover);
            imgInfo = itemView.findViewById(R.id.imgInfo);
            imgEdit = itemView.findViewById(R.id.imgEdit);
        }
    }


    /**
     * Common base for both holders, so the adapter's single generic type covers header and item
     * cells.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    public ModuleListenLastCursorAdapter(Context context, Cursor c, ModuleListenLastListener listener, Activity activity) {
        super(context, c);
        this.listener = listener;
        this.activity = activity;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        // Position 0 is the header and has no cursor row; every later position maps to row
        // position - 1.
        if (position == 0) {
            return;
        }

        super.onBindViewHolder(holder, position - 1);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, Cursor cursor) {

        int screenW = SystemManager.getInstance().getScreenWidth();
        ItemViewHolder itemHolder = (ItemViewHolder) holder;
        /* Set image container width & height */
        ViewGroup.LayoutParams params = itemHolder.mainContainer.getLayoutParams();

        // Pad cells take 130/558 of the screen width and phone cells 176/344; the float divisor
        // keeps the fraction until the cast. Example: a 1080-pixel phone screen gives 176 * 1080 /
        // 344 = 552.6, so the cell is 552 wide and 552 plus 36 dp tall.
        if (SystemManager.getInstance().isPad()) {
            params.width = (int) (130 * screenW / 558.0f);
            params.height = params.width + SystemManager.getInstance().convertDpToPixel(36);
        } else {
            params.width = (int) (176 * screenW / 344.0f);
            params.height = params.width + SystemManager.getInstance().convertDpToPixel(36);
        }
        itemHolder.mainContainer.setLayoutParams(params);

        // Reads the four columns by the indices cached in swapCursor; getColumnIndex returns -1
        // for a column the cursor lacks.
        String ori_categoryId = cursor.getString(indexOriCategoryId);
        String productId = cursor.getString(indexProductId);
        String productName = cursor.getString(indexProductName);
        String coverPath = cursor.getString(indexCoverPath);
        // A null or empty cover_path shows the default cover, so a recycled cell never keeps the
        // previous cover image.
        if (coverPath != null && coverPath.length() > 0) {
            // The default cover shows while loading, for a null model and when loading fails.
            Glide.with(getContext())
                    .load(coverPath)
                    .placeholder(R.drawable.def_chapter)
                    .fallback(R.drawable.def_chapter)
                    .error(R.drawable.def_chapter)
                    .into(itemHolder.imgCover);
        } else {
            Glide.with(getContext())
                    .load(R.drawable.def_chapter)
                    .into(itemHolder.imgCover);
        }

        // Listeners are set again on every bind and capture this row's values, so a recycled cell
        // reports its current row and not an earlier one.
        itemHolder.imgCover.setOnClickListener(view -> {
            if (listener != null) {
                listener.onPlayAlbum(ori_categoryId, productId);
            }
        });

        itemHolder.imgInfo.setOnClickListener(view -> {
            if (listener != null) {
                listener.onOpenAlbumInfo(ori_categoryId, productId);
            }
        });

        itemHolder.imgEdit.setOnClickListener(view -> {
            if (listener != null) {
                listener.onOpenEditMenu(ori_categoryId, productId, productName);
            }
        });

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Returns null for any other type, though getItemViewType only yields the two codes.
        if (viewType == TYPE_HEADER) {
            View layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.module_header_item, parent, false);
            return new HeaderViewHolder(layoutView);
        } else if (viewType == TYPE_ITEM) {
            View layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.module_listenlast_item, parent, false);
            return new ItemViewHolder(layoutView);
        } else
            return null;
    }

    @Override
    public Cursor swapCursor(Cursor cursor) {

        // Indices are refreshed only for a non-null cursor; a null cursor keeps the previous ones.
        if (cursor != null) {
            indexOriCategoryId = cursor.getColumnIndex("ori_categoryId");
            indexProductId = cursor.getColumnIndex("product_id");
            indexProductName = cursor.getColumnIndex("product_name");
            indexCoverPath = cursor.getColumnIndex("cover_path");
        }

        return super.swapCursor(cursor);
    }

    @Override
    public int getItemCount() {
        // One extra position for the header cell at position 0.
        return super.getItemCount() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        if (isPositionHeader(position))
            return TYPE_HEADER;

        return TYPE_ITEM;
    }

    private boolean isPositionHeader(int position) {
        return position == 0;
    }

    public interface ModuleListenLastListener {
        void onPlayAlbum(String categoryId, String productId);

        void onOpenAlbumInfo(String categoryId, String productId);

        void onOpenEditMenu(String categoryId, String productId, String productName);
    }
}
