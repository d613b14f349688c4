/*
 * Shows a cursor of recently read books in a RecyclerView whose position 0 is a fixed header and
 * whose other positions map onto cursor rows, one each. swapCursor reads the column indexes once
 * for each new cursor. The cursor-based onBindViewHolder then reads every row through those
 * indexes, so they must be set before any row is bound. Each item sizes its cover container from
 * the screen width, loads the cover with Glide, shows a publish date when one parses, and sends
 * cover, info and edit taps to the listener. Item ids come from the book id, backing the stable
 * ids turned on in the constructor.
 */
package com.cyvoria.eReader.adapter.module;

import android.app.Activity;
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
import com.bumptech.glide.RequestBuilder;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.adapter.CursorRecyclerViewAdapter;
import com.cyvoria.eReader.adapter.data.AdapterExtraData;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.util.TimeUtil;
import com.cyvoria.eReader.view.crop.ImageScaleView;

public class ModuleReadLastCursorAdapter extends CursorRecyclerViewAdapter<ModuleReadLastCursorAdapter.ViewHolder> {

    /**
     * Column positions in the current cursor, set by swapCursor; getColumnIndex gives -1 for an
     * absent column, which the bind code checks before reading the optional columns.
     */
    int indexURL;
    int indexBookId;
    int indexBookName;
    int indexISBN;
    int indexSeries;
    int indexFormat;
    int indexOrderType;
    int indexIs18x;
    int indexMultiMedia;
    int indexLastRead;
    int indexMultiCount;
    int indexIsbnId;
    int indexPublishTime;
    int indexIsDownloaded;
    int indexAccumulationRate;

    /**
     * Receives tap callbacks; when it is null, taps do nothing.
     */
    private ModuleReadLastListener listener;

    /**
     * Callbacks raised from an item's cover, info and edit views, each given the row's book id.
     */
    public interface ModuleReadLastListener {
        void onOpenBook(String bookId, AdapterExtraData adapterExtraData);
        void onOpenBookInfo(String bookId);
        void onOpenEditMenu(String bookId,String bookName);
    }

    private static final int TYPE_HEADER = 0;  // Declaring Variable to Understand which View is being worked on
    // IF the view under inflation and population is header or Item

    private static final int TYPE_ITEM = 1;


    String ga_category = "";
    String ga_action = "";
    String ga_label = "";

    private Activity activity;

    /**
     * Stable ids turned on here are supplied by getItemId from a hash of the book id.
     */
    public ModuleReadLastCursorAdapter(Context context, Cursor c, ModuleReadLastListener listener,Activity activity ) {
        super(context, c);
        this.listener = listener;
        this.activity = activity;
        setHasStableIds(true);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Position 0 binds nothing; any other adapter position p binds cursor row p - 1, so
        // position 3 shows row 2.
        if (position == 0){
            return;
        }
        super.onBindViewHolder(holder, position - 1);
    }

    /**
     * Called by the base class with the cursor already moved to the row; the cast to
     * ItemViewHolder holds because header positions return before reaching here.
     */
    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Cursor c) {
        int screenWidth = SystemManager.getInstance().getScreenWidth();
        ItemViewHolder holder = (ItemViewHolder) viewHolder;

        ViewGroup.LayoutParams lpMainContainer = holder.mainContainer.getLayoutParams();
        // Width is a share of the screen width and height keeps the cover's proportions: a phone
        // 1080 px wide gives (int)(1080*132/344) = 414 by (int)(414*204/132) = 639, and a pad 1600
        // px wide gives 281 by 447.
        if (SystemManager.getInstance().isPad()){
            lpMainContainer.width = (int)(screenWidth * 98f/558);
            lpMainContainer.height = (int)(lpMainContainer.width * 156f /98);
        } else {
            lpMainContainer.width = (int)(screenWidth * 132f/344);
            lpMainContainer.height = (int)(lpMainContainer.width * 204f /132);
        }
        holder.mainContainer.setLayoutParams(lpMainContainer);

        final String bookId = c.getString(indexBookId);
        final String bookName = c.getString(indexBookName);
        final String bookCoverLargeURL = c.getString(indexURL);
        // A series number above 1 marks a series book.
        final boolean isSeriesBook = c.getInt(indexSeries) > 1;
        final String isbn = c.getString(indexISBN);
        // Optional columns fall back when missing: multi count 0, the 18X and general flags false,
        // and format "0".
        final int multiCount = (indexMultiCount > -1) ? c.getInt(indexMultiCount) :0;
        // The 18X flag is set when the orderById column holds 18.
        final boolean is18X = (indexIs18x > -1) ? (c.getInt(indexIs18x) == 18) : false;
        // Order type 0 marks a general book.
        final boolean isGeneralBook = (indexOrderType > -1) ? (c.getInt(indexOrderType) == 0) : false;
        String lastReadTime = indexLastRead != -1 ? c.getString(indexLastRead) : "";
        double accumulationRate =  c.getDouble(indexAccumulationRate);
        int multiMedia = indexMultiMedia > -1  ? c.getInt(indexMultiMedia) : 0;
        String format = ((indexFormat > -1) ? c.getString(indexFormat) : "0");
        boolean isPDFFormat = BookShelfLogic.getInstance().isPDFFormat(format);

        holder.imgFormatPDF.setVisibility(isPDFFormat ? View.VISIBLE :  View.GONE);

        // Built on each bind and captured by the cover click handler, so a tap sends the values of
        // the row last bound to this holder.
        final AdapterExtraData extraData = new AdapterExtraData();
        extraData.isbn = isbn;
        extraData.is18X = is18X;
        extraData.isMultipleBook = multiCount > 1;
        extraData.isGeneralBook = isGeneralBook;
        extraData.isSeriesBook = isSeriesBook;

        // A missing or empty URL skips the URL load and shows the default cover instead, so a
        // recycled holder never keeps its previous cover.
        if(bookCoverLargeURL != null && bookCoverLargeURL.length() > 0){
            RequestBuilder coverGlideBuilder = Glide.with(this.getContext()).load(bookCoverLargeURL)
                    .placeholder(R.drawable.def_chapter)
                    .fallback(R.drawable.def_chapter)
                    .error(R.drawable.def_chapter);

            coverGlideBuilder.into(holder.imgCover);
        } else {
            Glide.with(this.getContext()).load(R.drawable.def_chapter).into(holder.imgCover);
        }

        // Hidden first so a recycled holder never keeps a previous row's date; it is shown again
        // only when the value below parses.
        holder.tvOnlineDate.setVisibility(View.GONE);
        String publishTime = c.getString(indexPublishTime);
        if (publishTime != null && publishTime.length() > 0) {
            // The column holds seconds since the epoch as text; a non-numeric value makes
            // Long.parseLong throw NumberFormatException.
            String publishTimeStr = TimeUtil.convertSecondsTimestampToDateFormat(Long.parseLong(publishTime));
            if (publishTimeStr.length() > 0 && publishTimeStr.length() >= 10) {
                // Only the first ten characters are kept, and they are shown only if they read
                // four digits, dash, two digits, dash, two digits.
                String date = publishTimeStr.substring(0, 10);
                if (date.matches("\\d{4}-\\d{2}-\\d{2}")) {
                    holder.tvOnlineDate.setVisibility(View.VISIBLE);
                    holder.tvOnlineDate.setText(date);
                }
            }
        }

        /* Listener */
        holder.imgCover.setOnClickListener(v -> {
            // The listener is checked when the tap happens, not when the row is bound.
            if (listener != null) {
                listener.onOpenBook(bookId, extraData);
            }
        });

        holder.imgInfo.setOnClickListener(v -> {
            if (listener != null) {
                listener.onOpenBookInfo(bookId);
            }
        });

        holder.imgEdit.setOnClickListener( v -> {
            if (listener != null){
                listener.onOpenEditMenu(bookId,bookName);
            }
        });
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        // The header inflates module_header_item and binds no data; items inflate
        // module_readlast_item; any other view type returns null.
        if (viewType == TYPE_HEADER) {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.module_header_item, viewGroup, false);
            HeaderViewHolder vhHeader = new HeaderViewHolder(v);
            return vhHeader;
        } else if (viewType == TYPE_ITEM){
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.module_readlast_item, viewGroup, false);
            ItemViewHolder vhHeader = new ItemViewHolder(v);
            return vhHeader;
        }

        return null;
    }

    /**
     * Indexes are read before the cursor reaches the base class, so a bind caused by the swap
     * finds them set; a null cursor leaves the previous indexes as they were; indexISBN and
     * indexIsbnId both read the ISBNId column.
     */
    public Cursor swapCursor(Cursor newCursor) {
        if(newCursor !=null ) {
            indexURL = newCursor.getColumnIndex("bookCoverLargeURL");
            indexBookId = newCursor.getColumnIndex("bookId");
            indexBookName = newCursor.getColumnIndex("bookName");
            indexSeries = newCursor.getColumnIndex("seriesNumber");
            indexISBN = newCursor.getColumnIndex("ISBNId");
            indexIs18x = newCursor.getColumnIndex("orderById");
            indexFormat = newCursor.getColumnIndex("format");
            indexOrderType = newCursor.getColumnIndex("orderType");
            indexMultiMedia = newCursor.getColumnIndex("multiMedia");
            indexLastRead = newCursor.getColumnIndex("lastReadTime");
            indexMultiCount = newCursor.getColumnIndex("multiCount");
            indexIsbnId = newCursor.getColumnIndex("ISBNId");
            indexPublishTime =  newCursor.getColumnIndex("publishTime");
            indexIsDownloaded =  newCursor.getColumnIndex("isDownloaded");
            indexAccumulationRate = newCursor.getColumnIndex("accumulationRate");
        }
        return super.swapCursor(newCursor);
    }

    @Override
    public int getItemCount() {
        // A cursor of 5 rows gives 6 positions, the first being the header.
        return super.getItemCount() + 1; /*one more for HEADER*/
    }

    /** A book's row keeps its id, the book id, across a reload, so the reload rebinds its view in place and a touch on it is not lost. */
    @Override
    public long getItemId(int position) {
        // The header, or a row the cursor cannot move to, gets NO_ID; otherwise the id is the hash
        // of the book id at row position - 1, and String.valueOf turns a null id into "null" so
        // the hash still computes.
        return isPositionHeader(position) || !getCursor().moveToPosition(position - 1) ? RecyclerView.NO_ID : String.valueOf(getCursor().getString(indexBookId)).hashCode();
    }

    /**
     * Common base so the single holder type parameter covers both header and item holders.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder{

        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Looks up the item views once when the holder is created, so each bind reuses them.
     */
    public static class ItemViewHolder extends ViewHolder {

        public ConstraintLayout mainContainer;
        public ImageScaleView imgCover;

        public ImageView imgInfo, imgEdit;
        public ImageView imgFormatPDF;
        public TextView tvOnlineDate;

        public ItemViewHolder(View view) {
            super(view);

            mainContainer = view.findViewById(R.id.mainContainer);
            imgCover = view.findViewById(R.id.imgCover);
            imgInfo = view.findViewById(R.id.imgInfo);
            imgEdit = view.findViewById(R.id.imgEdit);
            imgFormatPDF = view.findViewById(R.id.imgFormatPDF);
            tvOnlineDate = view.findViewById(R.id.tvOnlineDate);
        }
    }

    /**
     * The header keeps no views because nothing in it is bound.
     */
    public static class HeaderViewHolder extends ViewHolder {


        public HeaderViewHolder(View itemView) {
            super(itemView);

        }
    }

    /**
     * Only position 0 is the header, matching the p - 1 shift used when binding items.
     */
    @Override
    public int getItemViewType(int position) {
        if (isPositionHeader(position)) {
            return TYPE_HEADER;
        }

        return TYPE_ITEM;
    }
    private boolean isPositionHeader(int position) {
        return position == 0;
    }
}
