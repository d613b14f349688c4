/*
 * Shows a horizontal list of articles from a cursor, with a fixed header cell at position 0 and
 * one item cell per cursor row. getItemCount adds one for the header, getItemViewType marks
 * position 0 as the header, and the position-based bind skips it and passes the shifted position
 * down to the cursor-based bind. swapCursor looks up the column indexes before the cursor is
 * handed on. Binding sizes each card from the screen width, loads its image, and builds the
 * article URL from the session id and the user's paid status for the click callback.
 */
package com.cyvoria.eReader.adapter.module;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.adapter.CursorRecyclerViewAdapter;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.view.crop.ImageScaleView;

public class ModuleOMIACursorAdapter extends CursorRecyclerViewAdapter<ModuleOMIACursorAdapter.ViewHolder> {
    /**
     * View type ids. Position 0 maps to TYPE_HEADER and every other position to TYPE_ITEM.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;
    private ModuleOMIAListener mListener;
    /**
     * Column positions found by name in swapCursor. They stay 0 until a non-null cursor arrives.
     */
    int indexBookId;
    int indexArticleId;
    int indexArticleTitle;
    int indexProjectTitle;
    int indexUrl;
    int indexImageUrl;

    public ModuleOMIACursorAdapter(Context context, Cursor c, ModuleOMIAListener listener) {
        super(context, c);
        mListener = listener;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int i) {
        // The header has no cursor row, so it is left unbound. The superclass receives i - 1, so
        // adapter position 1 reads the first cursor row.
        if (i == 0) {
            return;
        }
        super.onBindViewHolder(holder, i - 1);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Cursor cursor) {
        // Card width is a fixed fraction of the screen width, and the image height keeps the
        // card's proportions. On a 1080px phone, the card is 1080*208/344 = 653 and the image is
        // 653*112/208 = 351. On a 2048px pad, the card is 697 and the image is 374.
        int screenWidth = SystemManager.getInstance().getScreenWidth();
        ItemViewHolder holder = (ItemViewHolder)viewHolder;
        ViewGroup.LayoutParams laImgParams = holder.imgCover.getLayoutParams();
        ViewGroup.LayoutParams laContainerParams = holder.mainContainer.getLayoutParams();
        if (SystemManager.getInstance().isPad()) {
            laContainerParams.width = (int)((float)screenWidth * 190 / 558);
            laImgParams.height = (int)((float)laContainerParams.width * 102 / 190);
        } else {
            laContainerParams.width = (int)((float)screenWidth * 208 / 344);
            laImgParams.height = (int)((float)laContainerParams.width * 112 / 208);
        }
        holder.imgCover.setLayoutParams(laImgParams);
        holder.mainContainer.setLayoutParams(laContainerParams);
        String bookId = cursor.getString(indexBookId);
        String articleId = cursor.getString(indexArticleId);
        String articleTitle = cursor.getString(indexArticleTitle);
        String projectTitle = cursor.getString(indexProjectTitle);
        String rawURL = cursor.getString(indexUrl);
        String imageUrl = cursor.getString(indexImageUrl);

        holder.txMainLabel.setText(articleTitle);
        holder.txSubLabel.setText(projectTitle);

        // The parameters join with "&" when the raw URL already has a query part and with "?"
        // otherwise, so a URL with no "?" ends in "?sessionKey=...&order=...".
        String symbol = "?";
        if (rawURL != null && rawURL.contains("?")) {
            symbol = "&";
        }
        // order is the string "true" for a paid user and "false" otherwise.
        boolean isPro = PersonalLogic.getInstance().isPaidUser(SystemManager.getInstance().getCurrentUser());
        String order = isPro ? "true" : "false";
        String sessionKey = UserPreferencesManager.getInstance().getSessionId();
        String url = rawURL + symbol + "sessionKey=" + sessionKey + "&order=" + order;
        // With no image URL the default chapter image is shown.
        if (imageUrl != null && imageUrl.length() > 0) {
            Glide.with(getContext())
                    .load(imageUrl)
                    .placeholder(R.drawable.def_chapter)
                    .fallback(R.drawable.def_chapter)
                    .error(R.drawable.def_chapter)
                    .into(holder.imgCover);
        } else {
            Glide.with(getContext()).clear(holder.imgCover);
            holder.imgCover.setImageResource(R.drawable.def_chapter);
        }
        // Clicks fire only when the raw URL is non-empty. The listener receives the URL with the
        // session and order parameters, not the raw one.
        holder.mainContainer.setOnClickListener((view) -> {
            if (rawURL != null && rawURL.length() != 0) {
                mListener.onOpenMatrixArticle(articleId, url, bookId);
            }
        });
        holder.imgFollow.setOnClickListener((view) -> {});
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // getItemViewType returns only TYPE_HEADER or TYPE_ITEM, so one of these two branches
        // always builds the holder.
        if (i == TYPE_HEADER) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.module_header_item, viewGroup, false);
            return new ModuleOMIACursorAdapter.HeaderViewHolder(view);
        } else if (i == TYPE_ITEM) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.module_omia_item, viewGroup, false);
            return new ModuleOMIACursorAdapter.ItemViewHolder(view);
        }

        return null;
    }

    @Override
    public Cursor swapCursor(Cursor cursor) {
        if (cursor != null) {
            // Each lookup throws IllegalArgumentException if the cursor lacks that column. A null
            // cursor skips the lookups and is passed on as is.
            indexBookId = cursor.getColumnIndexOrThrow("book_id");
            indexArticleId = cursor.getColumnIndexOrThrow("article_id");
            indexArticleTitle = cursor.getColumnIndexOrThrow("article_title");
            indexProjectTitle = cursor.getColumnIndexOrThrow("project_title");
            indexUrl = cursor.getColumnIndexOrThrow("url");
            indexImageUrl = cursor.getColumnIndexOrThrow("image_url");
        }
        return super.swapCursor(cursor);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    public static class HeaderViewHolder extends ViewHolder {
        public HeaderViewHolder(View itemView) {
            super(itemView);
        }
    }

    public static class ItemViewHolder extends ModuleOMIACursorAdapter.ViewHolder {
        public ConstraintLayout mainContainer;
        public ImageScaleView imgCover;
        public TextView txMainLabel;
        public TextView txSubLabel;
        public ImageView imgFollow;

        public ItemViewHolder(View itemView) {
            super(itemView);
            mainContainer = (ConstraintLayout) itemView.findViewById(R.id.mainContainer);
            imgCover = (ImageScaleView) itemView.findViewById(R.id.imgCover);
            txMainLabel = (TextView) itemView.findViewById(R.id.txMainLabel);
            txSubLabel = (TextView) itemView.findViewById(R.id.txSubLabel);
            imgFollow = (ImageView) itemView.findViewById(R.id.imgFollow);
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (isPositionHeader(position)) {
            return TYPE_HEADER;
        }
        return TYPE_ITEM;
    }

    @Override
    public int getItemCount() {
        final int super_count = super.getItemCount();
        return super_count + 1;//for header
    }

    private boolean isPositionHeader(int position) {
        return position == 0;
    }

    /**
     * onOpenMatrixArticle receives the URL with the session and order parameters appended.
     */
    public interface ModuleOMIAListener {
        void onOpenMatrixArticle(String articleId, String matrixURL, String bookId);

        void onFollowArticle(String bookId, String articleId, String matrixURL);
    }
}
