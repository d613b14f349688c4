/*
 * Shows imported books in a grid with header cells before the books and footer cells after them,
 * and routes taps to a listener that is also the shelf fragment. Positions 0 to spanCount-1 are
 * headers, the following positions map to books, and the last spanCount positions are footers, so
 * getItemCount, getItemViewType and onBindViewHolder must use the same offset. Each cell's size is
 * computed from the screen width at bind time. An edit mode read from the listener switches cells
 * between selection and open or long-press behaviour.
 */
package com.cyvoria.eReader.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cyvoria.eReader.R;
import com.cyvoria.eReader.adapter.data.AdapterExtraData;
import com.cyvoria.eReader.adapter.module.ModuleFollowCursorAdapter;
import com.cyvoria.eReader.book.data.ImportedBook;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.fragment.bookshelf.ImportBookShelfFragmentV5;
import com.cyvoria.eReader.manager.SystemManager;
import com.github.jimcoven.view.JCropImageView;

import java.util.ArrayList;

public class ImportBookRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Example with spanCount 3 and 5 books: positions 0-2 are headers, 3-7 are books, and 8-10 are
     * footers.
     */
    @Override
    public int getItemViewType(int position) {
        if(isPositionHeader(position))
        {
            return TYPE_HEADER;
        }

        if(isPositionFooter(position))
        {
            return TYPE_FOOTER;
        }

        return TYPE_ITEM;
    }

    private final Context mContext;
    private final ArrayList<ImportedBook> mImportedBookList = new ArrayList<>();
    private HeaderViewHolder mHeaderView;
    /**
     * Both values are static, so creating another adapter replaces them for every instance that is
     * still alive.
     */
    private static boolean mIsPad;
    private static int mSpanCount;//number of grid columns
    public static final int TYPE_HEADER = 0;
    public static final int TYPE_FOOTER = 1;
    public static final int TYPE_ITEM = 2;

    public ImportBookRecyclerViewAdapter(Activity activity, int spanCount)
    {
        mContext = activity;
        mSpanCount = spanCount;
        mIsPad = SystemManager.getInstance().isPad();
    }

    private ImportBookClickListener mListener;

    /**
     * The listener must be set before any book cell is bound, because onBindViewHolder casts it to
     * the shelf fragment and calls it on every book bind.
     */
    public void setImportBookClickListener(ImportBookClickListener listener){
        mListener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        if (viewType == TYPE_HEADER) {
            View importedBookHeaderView = LayoutInflater.from(parent.getContext()).inflate(R.layout.imported_book_header_item, parent, false);
            // The last header holder created is kept.
            mHeaderView = new HeaderViewHolder(importedBookHeaderView);
            return mHeaderView;

        } else if (viewType == TYPE_ITEM) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_bookshelf_list_v5, parent, false);
            return new ItemViewHolder(itemView);

        } else if (viewType == TYPE_FOOTER) {
            View importedBookFooterView = LayoutInflater.from(parent.getContext()).inflate(R.layout.imported_book_footer_item, parent, false);
            return new FooterViewHolder(importedBookFooterView);

        } else {
            // getItemViewType only returns the three TYPE constants, so any other value is treated
            // as a programming error.
            throw new RuntimeException("there is no type that matches the type " + viewType + " + make sure your using types correctly");
        }
    }


    private boolean isPositionHeader(int position)
    {
        return position < mSpanCount;
    }

    private boolean isPositionFooter(int position)
    {
        return position >= mImportedBookList.size() + mSpanCount;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // Header and footer cells have nothing to bind; with an empty list every position is a
        // header or a footer anyway.
        if(mImportedBookList.isEmpty() || getItemViewType(position) == TYPE_HEADER || getItemViewType(position) == TYPE_FOOTER)
        {
            return;
        }

        ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
        final ViewGroup.LayoutParams lp = itemViewHolder.bookContainer.getLayoutParams();
        if(lp != null) {
            int screenWidth = SystemManager.getInstance().getScreenWidth();
            int edgeMargin = (int) mContext.getResources().getDimension(R.dimen.module_book_list_edge_margin);
            int dividerWidth = (int) mContext.getResources().getDimension(R.dimen.vertical_divider_height);
            // The screen width, minus both edge margins and the dividers between columns, is split
            // evenly. Example: a 1080 px screen, 16 px margins, an 8 px divider and 3 columns give
            // (1080 - (32 + 16)) / 3 = 344.
            int size = (screenWidth - (edgeMargin * 2 + dividerWidth * (mSpanCount - 1))) / mSpanCount;
            // The height keeps a fixed cover ratio for each device class; for the 344 px example,
            // pads get 344*130/98 = 456 px and phones get 344*176/132 = 458 px, both truncated.
            if(mIsPad){
                lp.width = size;
                lp.height = (int) ((float) lp.width * 130.0F / 98.0F);
            } else {
                //set layout size
                lp.width = size;
                lp.height = (int) ((float) lp.width * 176.0F / 132.0F);
            }
            itemViewHolder.bookContainer.setLayoutParams(lp);
        } else {
            return;
        }

        // Subtracting spanCount removes the header offset; footers never reach this line, so the
        // index stays inside the list.
        final ImportedBook book = mImportedBookList.get(position - mSpanCount);

        final String bookId = book.getBookId();
        final String bookName = book.getBookName();
        // A null or empty name clears the text, so a recycled cell does not show the previous
        // book's title.
        if (bookName != null && !bookName.isEmpty()) {
            itemViewHolder.tvBookName.setText(bookName);
        } else {
            itemViewHolder.tvBookName.setText("");
        }

        boolean isPdf = BookShelfLogic.getInstance().isPDFFormat(book.getFormat());
        itemViewHolder.imgFormatPDF.setVisibility(isPdf ? View.VISIBLE : View.GONE);

        // The listener is cast to the shelf fragment to read edit mode and the checked IDs, so
        // here it must be that fragment and not null.
        final boolean shouldEditModeOn = ((ImportBookShelfFragmentV5) mListener).isEditModeOn();
        itemViewHolder.layoutSelect.setVisibility(shouldEditModeOn ? View.VISIBLE : View.GONE);

        if (shouldEditModeOn) {
            // The checked state comes from the fragment's set of checked IDs and not from the
            // holder, so a recycled cell shows the right state.
            final boolean selected = ((ImportBookShelfFragmentV5) mListener).getChkBookIds().contains(bookId);
            itemViewHolder.selected.setSelected(selected);

            // The icon and its container run the same toggle: flip the icon's selected state, then
            // report the new state with this book's ID.
            itemViewHolder.selected.setOnClickListener(
                view -> {
                    if (mListener == null) {
                        return;
                    }

                    final ItemViewHolder vh = (ItemViewHolder) holder;
                    final boolean currentSelected = vh.selected.isSelected();
                    vh.selected.setSelected(!currentSelected);
                    mListener.onBookSelected(!currentSelected, bookId);
                }
            );

            itemViewHolder.layoutSelect.setOnClickListener(
                view -> {
                    if (mListener == null) {
                        return;
                    }

                    final ItemViewHolder vh = (ItemViewHolder) holder;
                    final boolean currentSelected = vh.selected.isSelected();
                    vh.selected.setSelected(!currentSelected);
                    mListener.onBookSelected(!currentSelected, bookId);
                }
            );

            // Edit mode clears the item click and long-click listeners that a recycled holder may
            // carry from normal mode; the normal branch likewise clears the icon listener.
            holder.itemView.setOnClickListener(null);
            holder.itemView.setOnLongClickListener(null);
        } else {
            final AdapterExtraData extraData = new AdapterExtraData();
            holder.itemView.setOnClickListener(view -> {
                    if (mListener != null) {
                        mListener.onOpenBookInfo(this, bookId, extraData);
                    }
                }
            );

            // A long press calls onBookLongClick first and then selects the pressed book, and it
            // consumes the event by returning true.
            holder.itemView.setOnLongClickListener(view -> {
                mListener.onBookLongClick();
                mListener.onBookSelected(true, bookId);
                return true;
            });

            itemViewHolder.selected.setOnClickListener(null);
        }
    }

    @Override
    public int getItemCount() {
        // Adds one full row of header cells and one full row of footer cells, spanCount each, to
        // the number of books.
        return mImportedBookList.size() + mSpanCount*2;
    }

    private static class HeaderViewHolder extends RecyclerView.ViewHolder {
        private HeaderViewHolder(View itemView) {
            super(itemView);
        }
    }

    private static class FooterViewHolder extends RecyclerView.ViewHolder {
        public FooterViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Copies the given books into the adapter's own list and rebinds every cell; the argument must
     * not be null.
     */
    public void setData(ArrayList<ImportedBook> importedBookList)
    {
        mImportedBookList.clear();
        mImportedBookList.addAll(importedBookList);
        notifyDataSetChanged();
    }

    public interface ImportBookClickListener {

        void onOpenBookInfo(RecyclerView.Adapter<RecyclerView.ViewHolder> adapter, String bookId, AdapterExtraData extraData);
        void onBookLongClick();
        void onBookSelected(boolean selected, String bookId);
    }

    private static class ItemViewHolder extends ModuleFollowCursorAdapter.ViewHolder {

        public LinearLayout bookContainer;
        public JCropImageView imgBookCover;
        public ImageView imgBookFollow;
        public ImageView imgFormatPDF;
        public TextView tvOnlineDate;
        public TextView tvBookName;
        public ImageView new_icon;
        public RelativeLayout layoutSelect;
        public ImageView selected;
        public RelativeLayout layoutAccBase;
        public RelativeLayout layoutAccNow;

        public ItemViewHolder(View itemView)
        {
            super(itemView);

            bookContainer = itemView.findViewById(R.id.bookContainer);
            imgBookCover = itemView.findViewById(R.id.imgBookCover);
            imgBookFollow = itemView.findViewById(R.id.imgBookFollow);
            imgFormatPDF = itemView.findViewById(R.id.format_pdf);
            tvOnlineDate = itemView.findViewById(R.id.tvOnlineDate);
            tvBookName = itemView.findViewById(R.id.tv_booklist_item_book_name);
            new_icon = itemView.findViewById(R.id.iv_booklist_item_new_icon);
            layoutSelect = itemView.findViewById(R.id.layout_booklist_item_selected);
            selected = itemView.findViewById(R.id.iv_booklist_item_selected);
            layoutAccBase = itemView.findViewById(R.id.rl_full_accumulationRate);
            layoutAccNow = itemView.findViewById(R.id.rl_now_accumulationRate);
        }
    }
}
