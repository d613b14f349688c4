/*
 * Shows download history records in a grid. The first spanCount positions are header cells, the
 * last spanCount positions are footer cells, and the records sit between them. setData copies a
 * record list and rebinds everything, and getItemCount, getItemViewType and onBindViewHolder all
 * work out positions from that list's size and the span count. Each record cell is sized from the
 * screen width and loads its cover through Glide. Its taps either toggle selection in edit mode or
 * go to open and long-press callbacks. The listener receives the callbacks and, through a cast,
 * also supplies the edit mode and the selected ids.
 */
package com.cyvoria.eReader.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.adapter.module.ModuleFollowCursorAdapter;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.db.book.data.DownloadRecord;
import com.cyvoria.eReader.fragment.bookshelf.DownloadHistoryFragment;
import com.cyvoria.eReader.manager.SystemManager;
import com.github.jimcoven.view.JCropImageView;

import java.util.ArrayList;

public class DownloadHistoryRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * View type codes returned by getItemViewType and switched on in onCreateViewHolder; any other
     * value makes onCreateViewHolder throw.
     */
    public static final int TYPE_HEADER = 0;
    public static final int TYPE_FOOTER = 1;
    public static final int TYPE_ITEM = 2;

    private OnDownloadHistoryEventListener mListener;
    private int dataCount = 0;
    private HeaderViewHolder mHeaderView;
    private FooterViewHolder mFooterView;
    private Context mContext;

    private ArrayList<DownloadRecord> mDownloadRecordList = new ArrayList<>();

    /**
     * These are static, so every instance of this adapter shares one span count and pad flag, and
     * each constructor call overwrites them; the item count, the header and footer boundaries and
     * the cell width all read the span count.
     */
    private static int mSpanCount = 0;
    private static boolean mIsPad = false;
    private static float mScale = 0f;

    public interface OnDownloadHistoryEventListener {
        void onBookLongClick();

        void onRecordClicked(String bookId);

        void onBookSelected(boolean isSelected, String bookId);
    }

    /**
     * Looks up each cell view once when the holder is created, so every later bind of a recycled
     * holder reuses the same references.
     */
    public static class ItemViewHolder extends ModuleFollowCursorAdapter.ViewHolder {
        public ConstraintLayout bookContainer;
        public JCropImageView imgBookCover;
        public ImageView imgBookFollow;
        public ImageView imgFormatPDF;
        public TextView tvOnlineDate;
        public ImageView new_icon;
        public RelativeLayout layoutSelect;
        public ImageView selected;
        public RelativeLayout layoutAccBase;
        public RelativeLayout layoutAccNow;

        public ItemViewHolder(View itemView) {
            super(itemView);

            bookContainer = (ConstraintLayout) itemView.findViewById(R.id.bookContainer);
            imgBookCover = (JCropImageView) itemView.findViewById(R.id.imgBookCover);
            imgBookFollow = (ImageView) itemView.findViewById(R.id.imgBookFollow);
            imgFormatPDF = (ImageView) itemView.findViewById(R.id.imgFormatPDF);

            tvOnlineDate = (TextView) itemView.findViewById(R.id.tvOnlineDate);
            new_icon = (ImageView) itemView.findViewById(R.id.iv_booklist_item_new_icon);
            layoutSelect = (RelativeLayout) itemView.findViewById(R.id.layout_booklist_item_selected);
            selected = (ImageView) itemView.findViewById(R.id.iv_booklist_item_selected);
            layoutAccBase = (RelativeLayout) itemView.findViewById(R.id.rl_full_accumulationRate);
            layoutAccNow = (RelativeLayout) itemView.findViewById(R.id.rl_now_accumulationRate);
        }
    }

    private static class FooterViewHolder extends RecyclerView.ViewHolder {
        public FooterViewHolder(View itemView) {
            super(itemView);
        }
    }

    private static class HeaderViewHolder extends RecyclerView.ViewHolder {
        private HeaderViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * The span count decides how many header and footer cells pad the grid and how wide each cell
     * is; it must be at least 1 because the cell width is divided by it.
     */
    public DownloadHistoryRecyclerViewAdapter(Activity context, int spanCount) {
        mContext = context;
        mSpanCount = spanCount;
        SystemManager systemMgr = SystemManager.getInstance();
        mIsPad = systemMgr.isPad();
    }

    /**
     * The listener must be set before any record cell is bound, because binding casts it to
     * DownloadHistoryFragment to read edit mode and the selected ids.
     */
    public void setDownloadHistoryListener(OnDownloadHistoryEventListener listener) {
        mListener = listener;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holderSuper, final int position) {
        // Header and footer cells carry only their inflated layout, so nothing is bound for them.
        if (getItemViewType(position) == TYPE_HEADER || getItemViewType(position) == TYPE_FOOTER)
            return;

        final ItemViewHolder holder = (ItemViewHolder) holderSuper;
        // All binding, including the cover and the listeners, happens only when the container
        // already has layout params.
        ViewGroup.LayoutParams lp1 = holder.bookContainer.getLayoutParams();

        if (null != lp1) {
            int screenWidth = SystemManager.getInstance().getScreenWidth();
            // Both dimensions are truncated to int before multiplying. Example: screen 1080 with
            // edge margin 16 gives 32, and divider 8 with 3 columns gives 16, so the width is
            // (1080 - 32 - 16) / 3 = 344.
            int edge = (int) mContext.getResources().getDimension(R.dimen.module_book_list_edge_margin) * 2;
            int divider = (int) mContext.getResources().getDimension(R.dimen.vertical_divider_height) * (mSpanCount - 1);
            int bookCoverWidth = (screenWidth - edge - divider) / mSpanCount;

            // Pads use a 110:147 cover ratio and phones 3:4; with width 344 the height comes out,
            // after truncation, as 459 on a pad and 458 on a phone.
            if (mIsPad) {
                lp1.width = bookCoverWidth;
                lp1.height = (int) (lp1.width * 147f / 110f);
            } else {
                lp1.width = bookCoverWidth;
                lp1.height = (int)(lp1.width * 4.0f / 3.0f);
            }

            holder.bookContainer.setLayoutParams(lp1);

            // The header row always takes the first mSpanCount positions, so record indexes
            // are shifted by mSpanCount.
            final DownloadRecord record = mDownloadRecordList.get(position - mSpanCount);

            String cover = record.getBook_cover_huge();
            // A record without a cover URL loads the default drawable directly; override keeps the
            // decoded image at the cell's computed size.
            if (null == cover || cover.isEmpty()) {
                Glide.with(mContext)
                        .load(R.drawable.def_chapter)
                        .override(lp1.width, lp1.height)
                        .into(holder.imgBookCover);
            } else {
                // The default drawable shows while loading, for a null model and on a load error.
                Glide.with(mContext)
                        .load(cover)
                        .placeholder(R.drawable.def_chapter)
                        .fallback(R.drawable.def_chapter)
                        .error(R.drawable.def_chapter)
                        .override(lp1.width, lp1.height)
                        .into(holder.imgBookCover);
            }

            boolean isPDF = BookShelfLogic.getInstance().isPDFFormat(record.getFormat());
            holder.imgFormatPDF.setVisibility(isPDF ? View.VISIBLE : View.GONE);

            // Edit mode is read from the fragment on every bind, so cells only switch between the
            // two listener setups when they are rebound.
            boolean isEditMode = ((DownloadHistoryFragment) mListener).isEditModeOn();
            holder.layoutSelect.setVisibility(isEditMode ? View.VISIBLE : View.GONE);

            final String bid = record.getBook_id();
            String bname = record.getBook_name();

            // The checkmark state comes from the fragment's selected id set rather than the
            // holder, because a recycled holder may still show a previous record's state.
            if (isEditMode) {
                boolean isSelected = ((DownloadHistoryFragment) mListener).getSelectedBookIds().contains(bid);

                holder.selected.setSelected(isSelected);
                // The checkmark and its surrounding layout both flip the current view state and
                // report the new value with the book id, so the listener gets true when a cell
                // becomes selected and false when it is cleared.
                holder.selected.setOnClickListener(v -> {
                    if (null == mListener)
                        return;

                    boolean bSelected = holder.selected.isSelected();
                    holder.selected.setSelected(!bSelected);
                    mListener.onBookSelected(!bSelected, bid);
                });
                holder.layoutSelect.setOnClickListener(v -> {
                    if (null == mListener)
                        return;

                    boolean bSelected = holder.selected.isSelected();
                    holder.selected.setSelected(!bSelected);
                    mListener.onBookSelected(!bSelected, bid);
                });
                // Holders are reused across modes, so item listeners from a non-edit bind are
                // removed here; otherwise a recycled cell would still open or long-press a record
                // in edit mode.
                holder.itemView.setOnClickListener(null);
                holder.itemView.setOnLongClickListener(null);
            } else {
                holder.itemView.setOnClickListener(v -> {
                    if (null != mListener) {
                        mListener.onRecordClicked(bid);
                    }
                });
                // A long press tells the listener about the long press first and then that this
                // book is selected; returning true consumes the event so no click follows.
                holder.itemView.setOnLongClickListener(v -> {
                    mListener.onBookLongClick();
                    mListener.onBookSelected(true, bid);
                    return true;
                });
                // Removes any checkmark handler left on this holder by an edit-mode bind.
                holder.selected.setOnClickListener(null);
            }

            // History cells always hide the new badge and the reading-progress bar.
            holder.new_icon.setVisibility(View.GONE);
            holder.layoutAccBase.setVisibility(View.GONE);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        if (viewType == TYPE_HEADER) {
            final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.downloaded_book_header_item, parent, false);
            mHeaderView = new HeaderViewHolder(view);
            return mHeaderView;
        } else if (viewType == TYPE_ITEM) {
            final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_downloaded_book, parent, false);
            return new ItemViewHolder(view);
        } else if (viewType == TYPE_FOOTER) {
            final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.downloaded_book_footer_item2, parent, false);
            mFooterView = new FooterViewHolder(view);
            return mFooterView;
        }
        throw new RuntimeException("there is no type that matches the type " + viewType + " + make sure your using types correctly");
    }

    @Override
    public int getItemCount() {
        // one full row of header cells and one full row of footer cells
        return mDownloadRecordList.size() + mSpanCount * 2;
    }

    /**
     * Copies the records into the adapter's own list, so the adapter only sees later changes to
     * the caller's list through another setData call; then it rebinds every position.
     */
    public void setData(ArrayList<DownloadRecord> records) {
        mDownloadRecordList.clear();
        mDownloadRecordList.addAll(records);

        notifyDataSetChanged();
    }

    /**
     * Example: 5 records with span 3 give 11 positions: 0–2 are header, 3–7 map to records 0–4,
     * and 8–10 are footer. An empty list yields only the header and footer cells.
     */
    @Override
    public int getItemViewType(int position) {
        if (isPositionHeader(position))
            return TYPE_HEADER;

        if (isPositionFooter(position))
            return TYPE_FOOTER;

        return TYPE_ITEM;
    }

    public FooterViewHolder getFooterView() {
        return mFooterView;
    }

    private boolean isPositionHeader(int position) {
        return position < mSpanCount;
    }

    private boolean isPositionFooter(int position) {
        return position >= mDownloadRecordList.size() + mSpanCount;
    }
}
