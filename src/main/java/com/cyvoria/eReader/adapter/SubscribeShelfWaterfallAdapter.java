/*
 * Shows a cursor's books as a grid where each list row holds two cover slots, or three on a pad.
 * getCount turns the book count into a row count. bindView reads the row's books by moving the
 * cursor to row × slots + slot. Column indices are cached in swapCursor and read back in bindView,
 * so a cursor must pass through swapCursor before its rows are bound. Taps on a slot or its follow
 * icon go to the registered SubscribeClickListener. newView builds one holder whose per-slot lists
 * are filled in slot order.
 */
package com.cyvoria.eReader.adapter;

import android.content.Context;
import android.database.Cursor;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.adapter.data.AdapterExtraData;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.view.ResizeImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class SubscribeShelfWaterfallAdapter extends CursorAdapter {


    /**
     * Read only by the deprecated loadImage; setBusy changes it.
     */
    protected boolean isBusy;
    /**
     * May stay null; both click handlers check it and do nothing while it is unset.
     */
    private SubscribeClickListener mListener;
    /**
     * Column indices set by swapCursor from a non-null cursor; getColumnIndex gives -1 for a
     * missing column.
     */
    int indexURL;
    int indexBookId;
    int indexIsbnId;
    int isbnIndex;
    int is18xIndex;
    int seriesIndex;
    int indexFormat;
    int multiCountIndex;
    int orderTypeIndex;
    int indexBookName;
    int indexMultiMedia;
    int indexPublishTime;
    int isDownloadedIndex;
    /**
     * Slot size in pixels, fixed in the constructor and used for layout params and Glide's
     * override size.
     */
    private int mItemHeight;
    private int mItemWidth;
    /**
     * Books per row: 3 on a pad, otherwise 2; must match the slots newView inflates.
     */
    private int mItemCount;

    /**
     * Callbacks for the two tap targets in each slot; bookId comes from the bookId column of the
     * tapped book.
     */
    public interface SubscribeClickListener {
        void onOpenBookInfo(CursorAdapter adapter, String bookId, AdapterExtraData adapterExtraData);
        void onClickSubscription(String bookId);
    }

    public void setSubscribeClickListener(SubscribeClickListener subscribeClickListener) {
        this.mListener = subscribeClickListener;
    }

    /**
     * Index j of every list is slot j of one row, in the order setViewHolder was called.
     */
    private class ViewHolder {
        ArrayList<View> rootView;
        ArrayList<ResizeImageView> cover;
        ArrayList<TextView> bookName;
        ArrayList<ImageView> subscrption;
        ArrayList<ImageView> format_av;
        ArrayList<ImageView> format_pdf;

        public ViewHolder() {
            this.rootView = new ArrayList<>();
            this.cover = new ArrayList<>();
            this.bookName = new ArrayList<>();
            this.subscrption = new ArrayList<>();
            this.format_av = new ArrayList<>();
            this.format_pdf = new ArrayList<>();
        }
    }

    public SubscribeShelfWaterfallAdapter(Context context, Cursor cursor) {
        super(context, cursor, 0);

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();

        // 書櫃分隔線寬度
        int mShowDivider = (int) HBApplication.getAppContext().getResources().getDimension(R.dimen.book_shelf_vertical_divider_width);

        if(SystemManager.getInstance().isPad()){
            mItemCount = 3;
        } else mItemCount = 2;

        // The row width minus (slots + 1) dividers is split evenly, e.g. a 1080 px phone with 12
        // px dividers gives (1080 − 3 × 12) / 2 = 522 px per slot; integer division drops any
        // remainder.
        mItemWidth = (metrics.widthPixels - ((mItemCount + 1) * mShowDivider)) / mItemCount;
        // Covers use a 1.2 height ratio, so 522 px wide gives 626 px high after truncation.
        mItemHeight = (int) (mItemWidth * 1.2);

    }

    /**
     * Returns rows, not books, rounding up so a partial last row still shows, e.g. 5 books with 2
     * per row give 2 full rows plus 1 for the leftover book, 3 in all; a null cursor gives 0.
     */
    @Override
    public int getCount() {

        if (getCursor() == null) {
            return 0;
        }

        int count = getCursor().getCount();
        int row;

        if (count % mItemCount == 0) {
            row = count / mItemCount;
        } else {
            // 有殘值時
            row = (count / mItemCount) + 1;
        }
        return row;
    }

    /**
     * A row has no single item, so getItem returns null and getItemId returns 0.
     */
    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {

        LayoutInflater inflater = LayoutInflater.from(context);

        View view = inflater.inflate(R.layout.subscribe_list_item_v5, null);
        ViewHolder holder = new ViewHolder();

        // Slots 1 and 2 always exist; slot 3 is added only on a pad, in step with mItemCount.
        setViewHolder(holder, view, R.id.subscribe_list_item_v5_1);
        setViewHolder(holder, view, R.id.subscribe_list_item_v5_2);
        if(SystemManager.getInstance().isPad()){
            setViewHolder(holder, view, R.id.subscribe_list_item_v5_3);
        }

        view.setTag(holder);
        return view;
    }

    @Override
    public void bindView(View view, final Context context, Cursor cursor) {

        // CursorAdapter has placed the cursor at the row position before this call, so
        // getPosition() is the row number, not a book index.
        ViewHolder holder = (ViewHolder) view.getTag();

        // First book of this row, e.g. row 2 with 2 per row starts at book 4.
        int rowPos = mItemCount * cursor.getPosition() ;

        final SimpleDateFormat fdf = new SimpleDateFormat("yyyy-MM-dd", Locale.TAIWAN);
        final Date now = new Date();

        for (int j = 0; j < mItemCount;j++) {


            // 確認當前游標有無資料
            if(cursor.moveToPosition(rowPos+j)){

                holder.rootView.get(j).setVisibility(View.VISIBLE);

                String bookId = cursor.getString(indexBookId);
                final String bookName = cursor.getString(indexBookName);
                String publishTime = cursor.getString(indexPublishTime);
                String imageUrl = cursor.getString(indexURL);
                boolean isDownload = cursor.getInt(isDownloadedIndex) == 1;
                boolean isSeriesBook = cursor.getInt(seriesIndex) > 1;
                String isbn = cursor.getString(isbnIndex);
                // Optional columns (multiCount, orderById, orderType) fall back to 0 or false when
                // absent; the other columns are read without a check.
                int multiCount = multiCountIndex > -1 ? cursor.getInt(multiCountIndex) : 0;
                boolean is18X = is18xIndex > -1 && cursor.getInt(is18xIndex) == 18;
                boolean isGeneralBook = orderTypeIndex > -1 && cursor.getInt(orderTypeIndex) == 0;


                final AdapterExtraData extraData = new AdapterExtraData();
                extraData.isbn = isbn;
                extraData.is18X = is18X;
                extraData.isMultipleBook = multiCount > 1;
                extraData.isGeneralBook = isGeneralBook;
                extraData.isSeriesBook = isSeriesBook;

                // SQLite 以 1 表示 true
                boolean multiMedia = false;
                if (indexMultiMedia > -1) {
                    int multiMediaInt = cursor.getInt(indexMultiMedia);
                    multiMedia = (1 == multiMediaInt);
                }
                String format = cursor.getString(indexFormat);

                // Only one badge shows, chosen in order: a multiCount above 1 hides both, then
                // multimedia shows AV, then a PDF format shows PDF, otherwise none.
                if (multiCount > 1) {
                    holder.format_pdf.get(j).setVisibility(View.GONE);
                    holder.format_av.get(j).setVisibility(View.GONE);
                } else if (multiMedia) {
                    holder.format_pdf.get(j).setVisibility(View.GONE);
                    holder.format_av.get(j).setVisibility(View.VISIBLE);
                } else if (BookShelfLogic.getInstance().isPDFFormat(format)) {
                    holder.format_pdf.get(j).setVisibility(View.VISIBLE);
                    holder.format_av.get(j).setVisibility(View.GONE);
                } else {
                    holder.format_pdf.get(j).setVisibility(View.GONE);
                    holder.format_av.get(j).setVisibility(View.GONE);
                }

                //綁定bookCover,bookName, onClickListener
                if (bookName != null && !"".equals(bookName)) {
                    holder.bookName.get(j).setText(bookName);
                } else {
                    holder.bookName.get(j).setText("");
                }

                holder.subscrption.get(j).setVisibility(View.VISIBLE);
                holder.subscrption.get(j).setImageResource(R.drawable.icon_follow);

                // Listeners are set again on every bind, so a recycled slot reports the bookId and
                // extraData of the book now in it.
                holder.rootView.get(j).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(mListener != null){
                            mListener.onOpenBookInfo(SubscribeShelfWaterfallAdapter.this,bookId,extraData);
                        }

                    }
                });

                holder.subscrption.get(j).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(mListener != null){
                            mListener.onClickSubscription(bookId);
                        }

                    }
                });

                 /*
                   綁定照片

                   Parameters:
                      override 圖片大小設定
                      fallback(int) UrL 為空時展示的圖片
                      error(int) Url 錯誤時展示的圖片
                 */

                if (imageUrl != null && imageUrl.length() > 0) {
                    // Both branches load into the slot and override to the slot size, so a
                    // recycled cover never keeps the previous book's image.
                    Glide.with(context)
                            .load(imageUrl)
                            .fallback(android.R.color.transparent)
                            .error(android.R.color.transparent)
                            .override(mItemWidth, mItemHeight)
                            .into(holder.cover.get(j));

                } else {
                    Glide.with(context)
                            .load(android.R.color.transparent)
                            .override(mItemWidth, mItemHeight)
                            .into(holder.cover.get(j));
                }

            }else {
                // GONE removes the empty slot from layout, which changes how the row's remaining
                // slots lay out.
                holder.rootView.get(j).setVisibility(View.GONE);
            }
        }


    }

    /**
     * Finds one slot's views under rootViewId, sizes its cover frame to mItemWidth × mItemHeight,
     * and appends them to the holder's lists; it relies on those sizes having been set in the
     * constructor.
     */
    private void setViewHolder(ViewHolder holder, View view,int rootViewId ){
        View rooView = view.findViewById(rootViewId);

        ResizeImageView bookCover = (ResizeImageView) rooView.findViewById(R.id.iv_booklist_item_cover);
        TextView bookName = (TextView) rooView.findViewById(R.id.tv_booklist_item_book_name);
        ImageView subscrption = (ImageView) rooView.findViewById(R.id.iv_booklist_item_subscrption);
        ImageView format_av = (ImageView) rooView.findViewById(R.id.format_av);
        ImageView format_pdf = (ImageView) rooView.findViewById(R.id.format_pdf);

        // 直接使用 Java 動態修改 xml 排版
        int needWidth = mItemWidth;
        bookCover.setMaxWidth(needWidth);
        bookCover.setMinHeight(1); // 使用 1 而非 0 是因為 Bitmap 大小為 0 時, 會有錯

        // 調整框架
        RelativeLayout cover_layout = (RelativeLayout) rooView.findViewById(R.id.rl_booklist_item_cover_layout);
        ViewGroup.LayoutParams coverLayoutParam = cover_layout.getLayoutParams();
        coverLayoutParam.width = mItemWidth;
        coverLayoutParam.height = mItemHeight;
        cover_layout.setLayoutParams(coverLayoutParam);


        holder.rootView.add(rooView);
        holder.cover.add(bookCover);
        holder.bookName.add(bookName);
        holder.subscrption.add(subscrption);
        holder.format_av.add(format_av);
        holder.format_pdf.add(format_pdf);
    }


    /**
     * Refreshes the cached indices before handing over, so bindView never uses indices from an
     * older cursor; a null cursor leaves the old values in place.
     */
    @Override
    public Cursor swapCursor(Cursor newCursor) {

        if (newCursor != null) {
            indexURL = newCursor.getColumnIndex("bookCoverLargeURL");
            indexBookId = newCursor.getColumnIndex("bookId");
            // The same ISBNId column fills both indexIsbnId and isbnIndex; bindView reads
            // isbnIndex.
            indexIsbnId = newCursor.getColumnIndex("ISBNId");
            isbnIndex = newCursor.getColumnIndex("ISBNId");
            // bindView treats a value of 18 in this column as is18X.
            is18xIndex = newCursor.getColumnIndex("orderById");
            seriesIndex = newCursor.getColumnIndex("seriesNumber");
            indexFormat = newCursor.getColumnIndex("format");
            multiCountIndex = newCursor.getColumnIndex("multiCount");
            orderTypeIndex = newCursor.getColumnIndex("orderType");
            indexBookName = newCursor.getColumnIndex("bookName");
            indexMultiMedia = newCursor.getColumnIndex("multiMedia");
            indexPublishTime = newCursor.getColumnIndex("publishTime");
            isDownloadedIndex = newCursor.getColumnIndex("isDownloaded");
        }
        return super.swapCursor(newCursor);
    }


    /**
     * Loads only while not busy and with a non-null URL; any exception from the load is printed
     * and ignored.
     */
    @Deprecated
    protected void loadImage(String bookCoverUrl, ImageView bookCover, int imageWidth, int imageHeight) {

            Log.d("###", "SubscribeShelfWaterfallAdapter loadImage url:" + bookCoverUrl);

            try {
                if (!isBusy && bookCoverUrl != null) {
                    Glide.with(bookCover)
                            .load(bookCoverUrl)
                            .override(imageWidth, imageHeight)
                            .fitCenter()
                            .into(bookCover);
                    bookCover.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }



    }

    /**
     * Clearing the busy flag calls notifyDataSetChanged so every visible row is bound again.
     */
    @Deprecated
    public void setBusy(boolean busy) {
            this.isBusy = busy;

            if (!busy) {
                notifyDataSetChanged();
            }
    }


}
