/*
 * Lays out cursor rows as a grid of cells between a full-width header row and a full-width footer
 * row, and sizes each cell from the screen width. getItemCount picks the column count from the
 * data type, the device class and the orientation, and stores it in mSpanCount. getItemViewType
 * and onBindViewHolder then use that value to split positions into header, data and footer cells.
 * Each data cell shows one of three containers in a shared item layout, chosen by the data type,
 * and is resized before its shifted position goes to the base cursor adapter. Subclasses supply
 * that item layout through getItemLayout.
 */
package com.cyvoria.eReader.adapter.module;

import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.cyvoria.eReader.R;
import com.cyvoria.eReader.adapter.CursorRecyclerViewAdapter;
import com.cyvoria.eReader.fragment.bookshelf.module.DATA_TYPE;
import com.cyvoria.eReader.manager.SystemManager;
import com.github.jimcoven.view.JCropImageView;

public abstract class ModuleFullRecyclerViewAdapter extends CursorRecyclerViewAdapter<RecyclerView.ViewHolder> {

    /**
     * View-type codes returned by getItemViewType and matched in onCreateViewHolder; header and
     * footer cells are inflated from fixed layouts, and only data cells use getItemLayout.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_FOOTER = 1;
    private static final int TYPE_ITEM = 2;
    /**
     * Height-to-width ratios for book and audio cells: a cell is ASPECT_RATIO_PHONE times as tall
     * as it is wide on a phone and ASPECT_RATIO_PAD times on a pad.
     */
    protected static final float ASPECT_RATIO_PHONE = 4.0f / 3.0f, ASPECT_RATIO_PAD = 1.3363637f;

    protected DATA_TYPE mType;
    /**
     * Held per instance; it is recomputed on each getItemCount call
     * and read by the header and footer checks and by onBindViewHolder.
     */
    protected int mSpanCount;
    /**
     * Static, so all instances share it; every constructor call overwrites it with the device
     * check, while getItemCount asks SystemManager again instead of reading it.
     */
    protected static boolean mIsPad;
    /**
     * Number of cursor rows, kept in step by the constructor and swapCursor; it sets the position
     * where the footer row starts.
     */
    protected int dataCount = 0;
    protected Context mContext;
    /**
     * Static scratch references to the layout params being edited in onBindViewHolder; each bind
     * reassigns them before use, so no value carries from one bind to the next.
     */
    protected static ViewGroup.LayoutParams params, imgParams;

    public static class HeaderViewHolder extends RecyclerView.ViewHolder {
        public HeaderViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Holds every view of the shared item layout, including the book, audio and omia containers;
     * onBindViewHolder shows only the container that matches mType.
     */
    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        public ConstraintLayout mainContainer, bookContainer, audioContainer, omiaContainer;
        public JCropImageView imgBookCover, imgAudioCover;
        public ImageView imgBookFollow, imgFormatPDF, imgAudioFollow, imgOmiaPlay, imgOmiaFollow;
        public JCropImageView imgOmiaCover;
        public ConstraintLayout rlOmiaBottom;
        public TextView txOmiaMainLabel, txOmiaSubLabel, tvOnlineDate;
        public ImageView imgBookRanking, imgAudioRanking, imgOmiaRanking;

        public ItemViewHolder(View itemView) {
            super(itemView);

            mainContainer = itemView.findViewById(R.id.mainContainer);
            bookContainer = itemView.findViewById(R.id.bookContainer);
            audioContainer = itemView.findViewById(R.id.audioContainer);
            omiaContainer = itemView.findViewById(R.id.omiaContainer);
            imgBookCover = itemView.findViewById(R.id.imgBookCover);
            imgBookFollow = itemView.findViewById(R.id.imgBookFollow);
            imgFormatPDF = itemView.findViewById(R.id.imgFormatPDF);
            imgAudioCover = itemView.findViewById(R.id.imgAudioCover);
            imgAudioFollow = itemView.findViewById(R.id.imgAudioFollow);
            imgOmiaCover = itemView.findViewById(R.id.imgOmiaCover);
            imgOmiaPlay = itemView.findViewById(R.id.imgOmiaPlay);
            rlOmiaBottom = itemView.findViewById(R.id.rlOmiaBottom);
            imgOmiaFollow = itemView.findViewById(R.id.imgOmiaFollow);
            txOmiaMainLabel = itemView.findViewById(R.id.txOmiaMainLabel);
            txOmiaSubLabel = itemView.findViewById(R.id.txOmiaSubLabel);
            tvOnlineDate = itemView.findViewById(R.id.tvOnlineDate);
            imgBookRanking = itemView.findViewById(R.id.imgBookRanking);
            imgAudioRanking = itemView.findViewById(R.id.imgAudioRankinging);
            imgOmiaRanking = itemView.findViewById(R.id.imgOmiaRanking);

        }
    }

    public static class FooterViewHolder extends RecyclerView.ViewHolder {
        public FooterViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * The row count is read once here and later refreshed by swapCursor; a null cursor gives zero
     * rows, so only header and footer cells are counted.
     */
    public ModuleFullRecyclerViewAdapter(Context context, Cursor c, DATA_TYPE type) {
        super(context, c);
        mContext = context;
        mIsPad = SystemManager.getInstance().isPad();
        mType = type;
        dataCount = c != null ? c.getCount() : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Stays null for any view type other than the three codes, though getItemViewType only
        // ever returns those three.
        RecyclerView.ViewHolder vh = null;
        if (viewType == TYPE_HEADER) {
            View layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.module_full_adapter_header_item, parent, false);
            vh = new HeaderViewHolder(layoutView);
        } else if (viewType == TYPE_FOOTER) {
            View layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.module_full_adapter_footer_item, parent, false);
            vh = new ModuleBookListFullCursorAdapter.FooterViewHolder(layoutView);
        } else if (viewType == TYPE_ITEM) {
            View layoutView = LayoutInflater.from(parent.getContext()).inflate(getItemLayout(), parent, false);
            vh = new ItemViewHolder(layoutView);
        }
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        try {
            // Header and footer cells have no cursor row, so nothing is sized or bound for them.
            if (getItemViewType(position) == TYPE_HEADER || getItemViewType(position) == TYPE_FOOTER) {
                return;
            }

            int screenW = SystemManager.getInstance().getScreenWidth();
            int margin = (int) mContext.getResources().getDimension(R.dimen.module_book_list_edge_margin);
            int divider = (int) mContext.getResources().getDimension(R.dimen.vertical_divider_height);

            // Splits the width left after both edge margins and the gaps between columns evenly.
            // Example: screen 1080, margin 16, divider 8 and two columns give (1080 - (32 + 8)) /
            // 2 = 520.
            int itemW = (screenW - (margin * 2 + divider * (mSpanCount - 1))) / mSpanCount;

            switch (mType) {

                case BOOK:
                    // The item layout carries all three containers, so the other two are hidden
                    // and the book one is shown; the checks against VISIBLE and GONE leave an
                    // INVISIBLE container as it is.
                    if (((ItemViewHolder) holder).audioContainer.getVisibility() == View.VISIBLE) {
                        ((ItemViewHolder) holder).audioContainer.setVisibility(View.GONE);
                    }

                    if (((ItemViewHolder) holder).omiaContainer.getVisibility() == View.VISIBLE) {
                        ((ItemViewHolder) holder).omiaContainer.setVisibility(View.GONE);
                    }

                    if (((ItemViewHolder) holder).bookContainer.getVisibility() == View.GONE) {
                        ((ItemViewHolder) holder).bookContainer.setVisibility(View.VISIBLE);
                    }

                    // Width is the computed cell width and height follows the device ratio; for a
                    // 520-wide phone cell, 520 * 4/3 = 693.3, truncated to 693.
                    params = ((ItemViewHolder) holder).bookContainer.getLayoutParams();
                    if (mIsPad) {
                        params.width = itemW;
                        params.height = (int) (itemW * ASPECT_RATIO_PAD);
                    } else {
                        params.width = itemW;
                        params.height = (int) (itemW * ASPECT_RATIO_PHONE);
                    }

                    ((ItemViewHolder) holder).bookContainer.setLayoutParams(params);
                    break;

                // Same steps as the book case, applied to the audio container.
                case AUDIO:
                    if (((ItemViewHolder) holder).bookContainer.getVisibility() == View.VISIBLE) {
                        ((ItemViewHolder) holder).bookContainer.setVisibility(View.GONE);
                    }

                    if (((ItemViewHolder) holder).omiaContainer.getVisibility() == View.VISIBLE) {
                        ((ItemViewHolder) holder).omiaContainer.setVisibility(View.GONE);
                    }

                    if (((ItemViewHolder) holder).audioContainer.getVisibility() == View.GONE) {
                        ((ItemViewHolder) holder).audioContainer.setVisibility(View.VISIBLE);
                    }
                    params = ((ItemViewHolder) holder).audioContainer.getLayoutParams();
                    if (mIsPad) {
                        params.width = itemW;
                        params.height = (int) (itemW * ASPECT_RATIO_PAD);
                    } else {
                        params.width = itemW;
                        params.height = (int) (itemW * ASPECT_RATIO_PHONE);
                    }

                    ((ItemViewHolder) holder).audioContainer.setLayoutParams(params);
                    break;

                case OMIA:
                    if (((ItemViewHolder) holder).bookContainer.getVisibility() == View.VISIBLE) {
                        ((ItemViewHolder) holder).bookContainer.setVisibility(View.GONE);
                    }

                    if (((ItemViewHolder) holder).audioContainer.getVisibility() == View.VISIBLE) {
                        ((ItemViewHolder) holder).audioContainer.setVisibility(View.GONE);
                    }

                    if (((ItemViewHolder) holder).omiaContainer.getVisibility() == View.GONE) {
                        ((ItemViewHolder) holder).omiaContainer.setVisibility(View.VISIBLE);
                    }

                    // Each size multiplies before dividing, so integer division keeps its
                    // precision. Example on a pad with itemW 720: cover 39 * 720 / 72 = 390,
                    // container 3 * 720 / 4 = 540, bottom bar 56 * 720 / 294 = 137.
                    imgParams = ((ItemViewHolder) holder).imgOmiaCover.getLayoutParams();
                    ViewGroup.LayoutParams paramsOmiaContainer = ((ItemViewHolder) holder).omiaContainer.getLayoutParams();
                    ViewGroup.LayoutParams paramsOmiaBottom = ((ItemViewHolder) holder).rlOmiaBottom.getLayoutParams();
                    if (mIsPad) {
                        //the cover image takes the width of its container
                        imgParams.width = paramsOmiaContainer.width;
                        imgParams.height = 39 * itemW / 72;

                        paramsOmiaContainer.height = 3 * itemW / 4;

                        paramsOmiaBottom.height = 56 * itemW / 294;

                    } else {
                        //the cover image takes the width of its container
                        imgParams.width = paramsOmiaContainer.width;
                        // Phone example with itemW 1000: cover 27 * 1000 / 50 = 540, container
                        // 750, bottom bar 210.
                        imgParams.height = 27 * itemW / 50;

                        paramsOmiaContainer.height = 3 * itemW / 4;

                        paramsOmiaBottom.height = 21 * itemW / 100;
                    }

                    ((ItemViewHolder) holder).imgOmiaCover.setLayoutParams(imgParams);
                    ((ItemViewHolder) holder).omiaContainer.setLayoutParams(paramsOmiaContainer);
                    break;

                default:
                    //do nothing
                    break;
            }

            // Cursor rows start after the header row, so the first data cell, at position
            // mSpanCount, maps to row 0.
            int newPosition = position - mSpanCount;
            super.onBindViewHolder(holder, newPosition);

        } catch (Exception e) {
            // Any exception thrown while sizing or binding is printed and swallowed, and the cell
            // is left unbound for this pass.
            e.printStackTrace();
        }
    }

    /**
     * Relies on mSpanCount from the latest getItemCount call; the header check runs first, so no
     * position can be both header and footer.
     */
    @Override
    public int getItemViewType(int position) {
        if (isPositionHeader(position))
            return TYPE_HEADER;

        if (isPositionFooter(position))
            return TYPE_FOOTER;

        return TYPE_ITEM;
    }

    private boolean isPositionHeader(int position) {
        return position < mSpanCount;
    }

    private boolean isPositionFooter(int position) {
        // Example: 3 columns and 10 rows give header cells 0 to 2, data cells 3 to 12 and footer
        // cells from 13.
        return position >= dataCount + mSpanCount;
    }

    // one header row and one footer row, each mSpanCount cells wide
    @Override
    public int getItemCount() {
        // mSpanCount is recomputed on every call, so a rotation on a pad changes the grid the next
        // time the view asks for its size. Example: a pad in landscape, BOOK, 12 rows gives 5 + 12
        // + 5 = 22 positions.
        boolean isPad = SystemManager.getInstance().isPad();
        switch (mType) {
            case OMIA:
            default:
                mSpanCount = isPad ? 2 : 1;
                break;

            case BOOK:
            case AUDIO:
                if (isPad) {
                    // Only pads check orientation; a phone always gets 2 columns for these types.
                    int screenLayout = getContext().getResources().getConfiguration().orientation;
                    mSpanCount = screenLayout == Configuration.ORIENTATION_LANDSCAPE ? 5 : 3;
                } else {
                    mSpanCount = 2;
                }
        }
        return mSpanCount + dataCount + mSpanCount;
    }

    @Override
    public Cursor swapCursor(Cursor cursor) {
        // The row count is updated before the cursor goes to the base class, so footer positions
        // follow the new cursor; a null cursor leaves only header and footer cells.
        if (cursor != null) {
            dataCount = cursor.getCount();
        } else {
            dataCount = 0;
        }
        return super.swapCursor(cursor);
    }

    /**
     * Layout resource for data cells, supplied by each subclass; it must hold the ids that
     * ItemViewHolder looks up, because a missing container leaves a null field and its bind ends
     * in the catch.
     */
    abstract int getItemLayout();
}
