/*
 * Shows downloaded books in a grid whose first and last spanCount positions are header and footer
 * cells, with one book cell for each book in between. setData copies the book list, and
 * getItemCount, getItemViewType and onBindViewHolder work out every position from its size and the
 * span count, which setSpanCount can change later. Each book cell is sized from the screen width,
 * loads its cover through Glide, shows either a new badge or a reading-progress bar, and routes
 * taps either to selection toggling in edit mode or to opening the book's info. Through a cast,
 * the listener also supplies the edit mode and the selected ids.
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
import com.cyvoria.eReader.adapter.data.AdapterExtraData;
import com.cyvoria.eReader.adapter.module.ModuleFollowCursorAdapter;
import com.cyvoria.eReader.book.data.DownloadedBook;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.fragment.bookshelf.DownloadedShelfFragmentV5;
import com.cyvoria.eReader.manager.SystemManager;
import com.github.jimcoven.view.JCropImageView;

import java.util.ArrayList;

public class DownloadedBookRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * View type codes used by getItemViewType and onCreateViewHolder; any other value makes
     * onCreateViewHolder throw.
     */
    public static final int TYPE_HEADER = 0;
    public static final int TYPE_FOOTER = 1;
    public static final int TYPE_ITEM = 2;

    private Context mContext;
    private HeaderViewHolder mHeaderView;
    private FooterViewHolder mFooterView;
    private IDownloadedBookListener mListener;

    /**
     * These are static, so all instances share one span count and pad flag; the constructor and
     * setSpanCount overwrite them for every instance.
     */
    private static int mSpanCount = 0;
    private static boolean mIsPad = false;

    private final ArrayList<DownloadedBook> mDownloadedBookList = new ArrayList<>();

    public interface IDownloadedBookListener {
        void onBookLongClick();

        void onOpenBookInfo(RecyclerView.Adapter<RecyclerView.ViewHolder> adapter, String bookId, AdapterExtraData extraData);

        void onBookSelected(boolean isSelected, String bookId);
    }

    /**
     * Resolves each cell view once at creation so recycled holders can be rebound without further
     * lookups.
     */
    private static class ItemViewHolder extends ModuleFollowCursorAdapter.ViewHolder {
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
     * spanCount must be at least 1, because binding divides the screen width by it.
     */
    public DownloadedBookRecyclerViewAdapter(Activity context, int spanCount) {
        mContext = context;
        mSpanCount = spanCount;
        SystemManager systemMgr = SystemManager.getInstance();
        mIsPad = systemMgr.isPad();
    }

    /**
     * The listener must be set before binding, and it must be a DownloadedShelfFragmentV5, because
     * onBindViewHolder casts it to read edit mode and the selected ids.
     */
    public void setDownloadedBookListener(IDownloadedBookListener listener) {
        mListener = listener;
    }

    /**
     * The adapter is not notified here, so positions and cell widths only change once the caller
     * rebinds; the header row, the footer row and each cell's width all follow the new value.
     */
    public void setSpanCount(int spanCount) {
        mSpanCount = spanCount;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holderSuper, final int position) {
        // Header and footer cells have nothing to bind beyond their inflated layout.
        if (getItemViewType(position) == TYPE_HEADER || getItemViewType(position) == TYPE_FOOTER)
            return;

        final ItemViewHolder holder = (ItemViewHolder) holderSuper;
        ViewGroup.LayoutParams lp1 = holder.bookContainer.getLayoutParams();

        // The whole bind, including the cover, the listeners and the progress bar, runs only when
        // the container has layout params.
        if (null != lp1) {
            int screenWidth = SystemManager.getInstance().getScreenWidth();
            // Dimensions are truncated before multiplying. Example: screen 1200 with edge margin
            // 20 gives 40, and divider 10 with 2 columns gives 10, so the width is (1200 - 40 -
            // 10) / 2 = 575.
            int edge = (int) mContext.getResources().getDimension(R.dimen.module_book_list_edge_margin) * 2;
            int divider = (int) mContext.getResources().getDimension(R.dimen.vertical_divider_height) * (mSpanCount - 1);
            int bookCoverWidth = (screenWidth - edge - divider) / mSpanCount;

            // With width 575, the pad ratio 110:147 gives height 768 and the phone ratio 3:4 gives
            // 766, both truncated.
            if (mIsPad) {
                lp1.width = bookCoverWidth;
                lp1.height = (int) (lp1.width * 147f / 110f);
            } else {
                lp1.width = bookCoverWidth;
                lp1.height = (int)(lp1.width * 4.0f / 3.0f);
            }

            holder.bookContainer.setLayoutParams(lp1);

            // The header row always occupies the first mSpanCount positions, so book indexes are
            // shifted by mSpanCount.
            final DownloadedBook book = mDownloadedBookList.get(position - mSpanCount);

            String cover = book.getBookCoverLargeURL();
            // A book without a large cover URL gets the default drawable directly; override
            // decodes to exactly the cell size.
            if (null == cover || cover.isEmpty()) {
                Glide.with(mContext)
                        .load(R.drawable.def_chapter)
                        .override(lp1.width, lp1.height)
                        .into(holder.imgBookCover);
            } else {
                // The default drawable covers loading, a null model and load errors.
                Glide.with(mContext)
                        .load(cover)
                        .placeholder(R.drawable.def_chapter)
                        .fallback(R.drawable.def_chapter)
                        .error(R.drawable.def_chapter)
                        .override(lp1.width, lp1.height)
                        .into(holder.imgBookCover);
            }

            boolean isPDF = BookShelfLogic.getInstance().isPDFFormat(book.getFormat());
            holder.imgFormatPDF.setVisibility(isPDF ? View.VISIBLE : View.GONE);

            // Edit mode is read from the fragment on each bind, so existing cells only pick up a
            // mode change when they are rebound.
            boolean isEditMode = ((DownloadedShelfFragmentV5) mListener).isEditModeOn();
            holder.layoutSelect.setVisibility(isEditMode ? View.VISIBLE : View.GONE);

            final String bid = book.getBookId();

            if (isEditMode) {
                // The selection state is taken from the fragment's id set, not from the holder,
                // because a recycled holder may still show another book's checkmark.
                boolean isSelected = ((DownloadedShelfFragmentV5) mListener).getSelectedBookIds().contains(bid);

                holder.selected.setSelected(isSelected);
                // The checkmark and its layout both invert the current view state and report the
                // new value, giving true when the book becomes selected and false when it is
                // deselected.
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
                // The item click handlers are cleared because a holder bound earlier outside edit
                // mode would otherwise still open or long-press the book.
                holder.itemView.setOnClickListener(null);
                holder.itemView.setOnLongClickListener(null);
            } else {
                // Built on each bind and captured by the click lambda. The multi-book and series
                // flags are true only for counts above 1, so a multi count of 1 or a series number
                // of 1 gives false.
                AdapterExtraData extraData = new AdapterExtraData();
                extraData.isbn = book.getIsbnId();
                extraData.is18X = book.Is18X();
                extraData.isMultipleBook = (book.getMultiCount() > 1);
                extraData.isGeneralBook = book.isGeneralBook();
                extraData.isSeriesBook = (book.getSeriesNumber() > 1);

                holder.itemView.setOnClickListener(v -> {
                    if (null != mListener) {
                        // Passes this adapter along with the book id and the extra data.
                        mListener.onOpenBookInfo(this, bid, extraData);
                    }
                });
                // A long press first reports this book as selected and then announces the long
                // press; returning true stops the press from also counting as a click.
                holder.itemView.setOnLongClickListener(v -> {
                    mListener.onBookSelected(true, bid);
                    mListener.onBookLongClick();
                    return true;
                });
                // Clears any checkmark handler left from an edit-mode bind of this holder.
                holder.selected.setOnClickListener(null);
            }

            // a last read time of "0" marks a book that has never been opened
            if ("0".equals(book.getLastReadTime())) {
                holder.new_icon.setVisibility(View.VISIBLE);
                // An unopened book shows the new badge and hides the progress bar.
                holder.layoutAccBase.setVisibility(View.GONE);
            } else {
                holder.new_icon.setVisibility(View.GONE);
                // The inner bar's width is the cell width scaled by the accumulation rate; for
                // example, width 575 and rate 0.4 give 230. It is set on every bind because a
                // recycled holder keeps the previous book's width.
                ViewGroup.LayoutParams lp2 = holder.layoutAccNow.getLayoutParams();
                double rate = book.getAccumulationRate();
                lp2.width = (int) (lp1.width * rate);
                holder.layoutAccNow.setLayoutParams(lp2);
                holder.layoutAccBase.setVisibility(View.VISIBLE);
            }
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
            final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.downloaded_book_footer_item, parent, false);
            mFooterView = new FooterViewHolder(view);
            return mFooterView;
        }
        throw new RuntimeException("there is no type that matches the type " + viewType + " + make sure your using types correctly");
    }

    @Override
    public int getItemCount() {
        // one full row of header cells and one full row of footer cells
        return mDownloadedBookList.size() + mSpanCount * 2;
    }

    /**
     * Copies the books into the adapter's own list, so the adapter only sees later changes to the
     * caller's list through another setData call; then it rebinds all positions.
     */
    public void setData(ArrayList<DownloadedBook> books) {
        mDownloadedBookList.clear();
        mDownloadedBookList.addAll(books);

        notifyDataSetChanged();
    }

    /**
     * Example: 4 books with span 2 give 8 positions: 0–1 are header, 2–5 map to books 0–3, and 6–7
     * are footer.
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
        return position >= mDownloadedBookList.size() + mSpanCount;
    }
}
