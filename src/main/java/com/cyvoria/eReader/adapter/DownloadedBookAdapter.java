/*
 * Lays out a cursor of downloaded books as a grid inside a ListView-style adapter: each list row
 * holds mItemCount book cells, 2 on a phone and 3 on a pad. getCount reports rows rather than
 * records, and bindView moves the shared cursor to each cell's record in turn. swapCursor must run
 * for a new cursor so the column indices used by bindView are resolved. Edit mode and the current
 * selection are read by casting the listener to DownloadedShelfFragmentV5, so
 * setDownloadedBookListener must be given that fragment before any row is bound. setBusy pauses
 * cover loading and rebinds all rows when it is turned off.
 */
package com.cyvoria.eReader.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import androidx.cursoradapter.widget.CursorAdapter;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvoria.eReader.R;
import com.cyvoria.eReader.adapter.data.AdapterExtraData;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.fragment.bookshelf.DownloadedShelfFragmentV5;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.util.imageloader.ShePicasso;
import com.cyvoria.eReader.view.ResizeImageView;

import java.util.ArrayList;

public class DownloadedBookAdapter extends CursorAdapter{

    /**
     * Refreshed from PersonalLogic on every swapCursor call.
     */
    private boolean isTrialUser = true;

    /**
     * Column indices resolved in swapCursor; getColumnIndex gives -1 for a missing column, and
     * bindView checks for -1 on only some of them.
     */
    int indexURL;
    int indexBookId;
    int indexBookName;
    int indexPublishTime;
    int indexIsbnId;
    int indexSeries;
    int indexIsDownloaded;
    int indexISBN;
    int indexMultiCount;
    int indexIs18x;
    int indexMultiMedia;
    int indexOrderType;
    int indexFormat;
    int indexLastRead;
    int indexAccumulationRate;

    private IDownloadedBookListener mListener;

    /**
     * Cells per list row. It is also the divisor that maps row positions to cursor records.
     */
    private int mItemCount;
    private int mItemWidth;
    private int mItemHeight;
    protected boolean isBusy;

    @SuppressWarnings("deprecation")
    public DownloadedBookAdapter(Context context, Cursor c, int flags) {
        super(context, c, flags);

        BitmapFactory.Options op = new BitmapFactory.Options();
        op.inPreferredConfig = Bitmap.Config.RGB_565;// 设置16位，节省内存
        op.inPurgeable = true; // 设为true表示系统内存不足时候内存回收
        op.inInputShareable = true; // 设置输入数据为可共享的

        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE));
        windowManager.getDefaultDisplay().getMetrics(metrics);

        // mContext is set by the CursorAdapter constructor, so it can be used here after super.
        int itemDivider = (int) mContext.getResources().getDimension(R.dimen.book_shelf_vertical_divider_width);

        // pad上每行显示3个，phone显示2个
        if(SystemManager.getInstance().isPad()){
            this.mItemCount = 3;
        } else {
            this.mItemCount = 2;
        }
        // Divides the screen width, minus a divider on each side of every cell, among the cells.
        // For a 1080 px phone with a 20 px divider, (1080 - 20*3)/2 = 510 px wide and
        // (int)(510*1.2) = 612 px high.
        this.mItemWidth = (metrics.widthPixels - itemDivider * (mItemCount + 1)) / mItemCount;
        this.mItemHeight = (int) (mItemWidth * 1.2);
    }

    public void setDownloadedBookListener(IDownloadedBookListener listener) {
        this.mListener = listener;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // The holder was attached in newView and already has one entry per cell.
        final ViewHolder holder = (ViewHolder) view.getTag();

        // CursorAdapter positions the cursor at the list row index before calling bindView, so row
        // index times cells per row gives the first record. On a phone, row 2 covers records 4 and
        // 5.
        int position = cursor.getPosition() * mItemCount;

        for (int i = 0; i < mItemCount; i++) {
            // moveToPosition fails past the last record, and that cell is hidden. For example,
            // with 5 records on a phone, row 2 shows record 4 and hides the second cell.
            if (cursor.moveToPosition(position + i)) {
                // 显示
                holder.rootView.get(i).setVisibility(View.VISIBLE);

                // 获取row数据
                final String bookId = cursor.getString(indexBookId);
                final String bookName = cursor.getString(indexBookName);
                final String bookPic = cursor.getString(indexURL);
                // A seriesNumber above 1 marks the book as part of a series.
                boolean isSeriesBook = cursor.getInt(indexSeries) > 1 ? true : false;
                String isbn = cursor.getString(indexISBN);
                int iMultiCount = 0;
                boolean is18x = false;
                boolean isGeneralBook = false;
                String lastReadTime = "";
                double accumulationRate = 0.0;

                if (indexMultiCount > -1) {
                    iMultiCount = cursor.getInt(indexMultiCount);
                }

                // The is18x flag is taken from the orderById column (the index set in swapCursor)
                // and is set only when that value is 18.
                if (indexIs18x > -1 && cursor.getInt(indexIs18x) == 18) {
                    is18x = true;
                }

                if (indexOrderType > -1 && cursor.getInt(indexOrderType) == 0) {
                    isGeneralBook = true;
                }
                
                if (indexLastRead != -1) {
                    lastReadTime = cursor.getString(indexLastRead);
                }
                
                // A missing column or a null value counts as "0", meaning never read. Such a book
                // shows the new icon and hides the progress bar.
                if (lastReadTime == null)
                    lastReadTime = "0";
                
                accumulationRate = cursor.getDouble(indexAccumulationRate);
                if ("0".equals(lastReadTime)) {
                    holder.new_icon.get(i).setVisibility(View.VISIBLE);
                    holder.layoutAccBase.get(i).setVisibility(View.GONE);
                } else {
                    holder.new_icon.get(i).setVisibility(View.GONE);
                    ViewGroup.LayoutParams layoutAccNowParams = holder.layoutAccNow.get(i).getLayoutParams();
                    // The progress bar width is the rate times the cell width; for example, 0.35
                    // on a 510 px cell gives 178 px.
                    layoutAccNowParams.width = (int) (mItemWidth * accumulationRate);
                    holder.layoutAccNow.get(i).setLayoutParams(layoutAccNowParams);
                    holder.layoutAccBase.get(i).setVisibility(View.VISIBLE);
                }

                // A new extraData is built for each cell so the open-book click handler captures
                // the values of its own record.
                final AdapterExtraData extraData = new AdapterExtraData();
                extraData.isbn = isbn;
                extraData.is18X = is18x;
                extraData.isMultipleBook = (iMultiCount > 1) ? true : false;
                extraData.isGeneralBook = isGeneralBook;
                extraData.isSeriesBook = isSeriesBook;

                if (bookName != null && !"".equals(bookName)) {
                    holder.bookName.get(i).setText(bookName);
                } else {
                    holder.bookName.get(i).setText("");
                }

                // The cover stays hidden until loadImage makes it visible. If the adapter is busy
                // or the URL is null, it remains hidden.
                holder.cover.get(i).setVisibility(View.INVISIBLE);
                // This cast throws if the listener is not a DownloadedShelfFragmentV5 or is still
                // null, even though the click handlers below check for null.
                boolean isEditMode = ((DownloadedShelfFragmentV5)mListener).isEditModeOn();
                holder.layoutSelect.get(i).setVisibility(isEditMode ? View.VISIBLE : View.GONE);

                if (isEditMode) {

                    ArrayList<String> selectedBooks = ((DownloadedShelfFragmentV5)mListener).getSelectedBookIds();
                    boolean isSelected = selectedBooks.indexOf(bookId) >= 0;
                    holder.selected.get(i).setSelected(isSelected);

                    final int idx = i;
                    // idx copies i because the anonymous handlers can only capture effectively
                    // final locals. Both the checkmark and its container toggle the same checkmark
                    // state and report the new state with the book id.
                    holder.selected.get(i).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mListener == null) {
                                return;
                            }

                            boolean selected = holder.selected.get(idx).isSelected();
                            holder.selected.get(idx).setSelected(!selected);

                            mListener.onBookSelected(!selected, bookId);
                        }
                    });

                    holder.layoutSelect.get(i).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mListener == null) {
                                return;
                            }

                            boolean selected = holder.selected.get(idx).isSelected();
                            holder.selected.get(idx).setSelected(!selected);

                            mListener.onBookSelected(!selected, bookId);
                        }
                    });
                    // Row views are reused, so handlers left over from normal mode are removed
                    // while editing.
                    holder.rootView.get(i).setOnClickListener(null);
                    holder.rootView.get(i).setOnLongClickListener(null);
                } else {
                    final String id = bookId;
                    holder.rootView.get(i).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mListener != null) {
                                mListener.onOpenBookInfo(DownloadedBookAdapter.this, id, extraData);
                            }
                        }
                    });

                    // 长按
                    holder.rootView.get(i).setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            // A long press selects the pressed book first, then tells the listener
                            // to start the long-click action. mListener is not checked for null
                            // here.
                            mListener.onBookSelected(true, id);
                            mListener.onBookLongClick();
                            return true;
                        }
                    });
                    // The leftover selection handler is removed. The layoutSelect handler stays,
                    // but that view is GONE outside edit mode.
                    holder.selected.get(i).setOnClickListener(null);
                }

                boolean bIsMultiMedia = false;
                if (indexMultiMedia > -1 && cursor.getInt(indexMultiMedia) == 1) {
                    bIsMultiMedia = true;
                }

                String strformat = cursor.getString(indexFormat);
                // 如果是多卷图书，不显示任何格式标志
                if (iMultiCount > 1) {
                    holder.format_pdf.get(i).setVisibility(View.GONE);
                    holder.format_av.get(i).setVisibility(View.GONE);
                } else {
                    // 如果是多媒体图书，显示AV标志
                    if (bIsMultiMedia) {
                        holder.format_pdf.get(i).setVisibility(View.GONE);
                        holder.format_av.get(i).setVisibility(View.VISIBLE);
                    } else {
                        // 如果是PDF图书，显示PDF标志
                        if (BookShelfLogic.getInstance().isPDFFormat(strformat)) {
                            holder.format_pdf.get(i).setVisibility(View.VISIBLE);
                            holder.format_av.get(i).setVisibility(View.GONE);
                        } else {
                            holder.format_pdf.get(i).setVisibility(View.GONE);
                            holder.format_av.get(i).setVisibility(View.GONE);
                        }
                    }
                }

                loadImage(bookPic, holder.cover.get(i), mItemWidth, mItemHeight);

            } else {
                // 隐藏
                holder.rootView.get(i).setVisibility(View.GONE);
            }
        }
    }

    /**
     * No single record backs a row, so no item object is returned.
     */
    @Override
    public Object getItem(int position) {
        return null;
    }

    /**
     * Rounds the row count up so a partly filled last row is still shown. For example, 5 records
     * on a phone give 5/2 + 1 = 3 rows.
     */
    @Override
    public int getCount() {
        if(getCursor() == null){
            return 0;
        }else{
            int count =  getCursor().getCount();
            if(count % mItemCount ==0){
                return count / mItemCount;
            }else{
                return count / mItemCount + 1;
            }
        }
    }

    @Override
    public long getItemId(int position) {
        // position is already a list row index, so it is used as the id directly and each row
        // gets its own id.
        return position;
    }

    /**
     * The indices are resolved before the cursor is handed to super, which triggers rebinding, so
     * bindView reads the new cursor's columns. A null cursor keeps the previous indices.
     * indexIsbnId and indexISBN both point to the ISBNId column.
     */
    @Override
    public Cursor swapCursor(final Cursor cursor) {

        if (cursor != null) {

            indexURL = cursor.getColumnIndex("bookCoverLargeURL");
            indexBookId = cursor.getColumnIndex("bookId");
            indexBookName = cursor.getColumnIndex("bookName");
            indexPublishTime = cursor.getColumnIndex("publishTime");
            indexIsbnId = cursor.getColumnIndex("ISBNId");
            indexSeries = cursor.getColumnIndex("seriesNumber");
            indexIsDownloaded = cursor.getColumnIndex("isDownloaded");
            indexISBN = cursor.getColumnIndex("ISBNId");
            indexMultiCount = cursor.getColumnIndex("multiCount");
            indexIs18x = cursor.getColumnIndex("orderById");
            indexOrderType = cursor.getColumnIndex("orderType");
            indexFormat = cursor.getColumnIndex("format");
            indexMultiMedia = cursor.getColumnIndex("multiMedia");
            indexLastRead = cursor.getColumnIndex("lastReadTime");
            indexAccumulationRate = cursor.getColumnIndex("accumulationRate");

        }

        isTrialUser = PersonalLogic.getInstance().isTrialUser();

        return super.swapCursor(cursor);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // The third cell is registered only on a pad, matching mItemCount, so every holder list
        // has exactly mItemCount entries, indexed by cell.
        View UI = LayoutInflater.from(context).inflate(R.layout.list_row_book_shelf, null);

        // create viewHolder;
        ViewHolder holder = new ViewHolder();

        setViewHolder(holder, UI, R.id.shelf_list_item_v5_1);
        setViewHolder(holder, UI, R.id.shelf_list_item_v5_2);

        if (SystemManager.getInstance().isPad()){
            setViewHolder(holder, UI, R.id.shelf_list_item_v5_3);
        }

        UI.setTag(holder);

        return UI;
    }

    // viewHolder sub class
    private class ViewHolder {
        ArrayList<View> rootView = null;
        ArrayList<ResizeImageView> cover = null;
        ArrayList<TextView> bookName = null;
        ArrayList<RelativeLayout> layoutSelect = null;
        ArrayList<ImageView> selected = null;
        ArrayList<ImageView> format_av = null;
        ArrayList<ImageView> format_pdf = null;
        ArrayList<TextView> bookAuthor = null;
        ArrayList<ImageView> def_icon = null;
        ArrayList<ImageView> new_icon = null;
        ArrayList<RelativeLayout> layoutAccBase = null;
        ArrayList<RelativeLayout> layoutAccNow = null;

        public ViewHolder() {
            rootView = new ArrayList<View>();
            cover = new ArrayList<ResizeImageView>();
            bookName = new ArrayList<TextView>();
            layoutSelect = new ArrayList<RelativeLayout>();
            selected = new ArrayList<ImageView>();
            format_av = new ArrayList<ImageView>();
            format_pdf = new ArrayList<ImageView>();
            bookAuthor = new ArrayList<TextView>();
            def_icon = new ArrayList<ImageView>();
            new_icon = new ArrayList<ImageView>();
            layoutAccBase = new ArrayList<RelativeLayout>();
            layoutAccNow = new ArrayList<RelativeLayout>();
        }
    }

    /**
     * Finds one cell by id and appends each of its subviews to the matching holder list, so the
     * call order defines the cell index used in bindView. It also sizes the cell's cover area to
     * mItemWidth by mItemHeight.
     */
    private void setViewHolder(ViewHolder holder, View UI, int id) {
        View child = UI.findViewById(id);
        ResizeImageView iv_cover = (ResizeImageView) child.findViewById(R.id.iv_booklist_item_cover);
        TextView tv_book_name = (TextView) child.findViewById(R.id.tv_booklist_item_book_name);
        RelativeLayout rl_select = (RelativeLayout) child.findViewById(R.id.layout_booklist_item_selected);
        ImageView iv_selected = (ImageView) child.findViewById(R.id.iv_booklist_item_selected);
        ImageView iv_av = (ImageView) child.findViewById(R.id.format_av);
        ImageView iv_pdf = (ImageView) child.findViewById(R.id.format_pdf);
        TextView tx_bookauthor = (TextView) child.findViewById(R.id.tx_booklist_item_authorORpublisher);
        ImageView iv_default_icon = (ImageView) child.findViewById(R.id.img_booklist_default_icon);
        ImageView iv_new_icon = (ImageView) child.findViewById(R.id.iv_booklist_item_new_icon);
        iv_cover.setMaxWidth(this.mItemWidth);
        iv_cover.setMinHeight(1);
        RelativeLayout rl_cover_layout = (RelativeLayout) child.findViewById(R.id.rl_booklist_item_cover_layout);
        RelativeLayout rl_full_imgAccu = (RelativeLayout) child.findViewById(R.id.rl_full_accumulationRate);
        RelativeLayout rl_now_imgAccu = (RelativeLayout) child.findViewById(R.id.rl_now_accumulationRate);
        ViewGroup.LayoutParams rlParams = rl_cover_layout.getLayoutParams();
        rlParams.width = this.mItemWidth;
        rlParams.height = this.mItemHeight;
        rl_cover_layout.setLayoutParams(rlParams);
        rlParams.width = this.mItemWidth;
        holder.rootView.add(child);
        holder.cover.add(iv_cover);
        holder.bookName.add(tv_book_name);
        holder.layoutSelect.add(rl_select);
        holder.selected.add(iv_selected);
        holder.format_av.add(iv_av);
        holder.format_pdf.add(iv_pdf);
        holder.bookAuthor.add(tx_bookauthor);
        holder.def_icon.add(iv_default_icon);
        holder.new_icon.add(iv_new_icon);
        holder.layoutAccBase.add(rl_full_imgAccu);
        holder.layoutAccNow.add(rl_now_imgAccu);
    }

    protected void loadImage(String url, final ImageView view, final int width, final int height) {
        try{
            if (!this.isBusy && url != null ) {

                // centerInside keeps the cover's aspect ratio inside the resize box instead of
                // cropping it. Any exception is only logged.
                ShePicasso.getInstance().load(url).resize(width, height).centerInside().into(view);
                view.setVisibility(View.VISIBLE);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    public void setBusy(boolean busy) {

        isBusy = busy;

        // Leaving busy mode rebinds every row so covers skipped while busy are loaded.
        if(!busy){
            notifyDataSetChanged();
        }

    }

    // interface
    public interface IDownloadedBookListener {
        // 图书点击打开 bookId
        public void onOpenBookInfo(CursorAdapter adapter, String bookId, final AdapterExtraData bookInfo);

        // 图书被选中 isSelected, bookId
        public void onBookSelected(boolean isSelected, String bookId);

        /**
         * Called after onBookSelected(true, bookId) when a cell is long-pressed outside edit mode.
         */
        public void onBookLongClick();
    }

}
