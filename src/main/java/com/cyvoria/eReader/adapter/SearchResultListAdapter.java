/*
 * Shows book search results in a list backed by a database cursor. It runs in one of two modes,
 * chosen when the cursor is swapped in: local search over downloaded books, or a results cursor
 * that carries a purchase type and a store page. swapCursor resolves the column positions for the
 * mode into index fields. bindView reads each row through those indices, fills the row's cached
 * views, highlights the search keyword and wires a click handler. newView inflates the row and
 * caches its child views in a ViewHolder tag that bindView relies on, and clicks go either to the
 * series popup of the adapter-action callback or to the SearchResultClickListener.
 */
package com.cyvoria.eReader.adapter;

import android.content.Context;
import android.database.Cursor;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.adapter.data.AdapterExtraData;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.fragment.bookshelf.OnBookAction;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.util.LogUtil;
import com.cyvoria.eReader.util.events.BusProvider;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SearchResultListAdapter extends BaseAdapter
{
    /**
     * Receives taps on results that are not from local search; which method fires depends on the
     * row's type column value 0, 1 or 2.
     */
    public interface SearchResultClickListener{
        void onOpenOwnBook(String bookId);
        void onOpenRentBook(String bookId);
        void onOpenLink(String url);
    }
    private final String TAG = SearchResultListAdapter.class.getSimpleName();
    /**
     * Layout resource inflated for every row in newView.
     */
    private int itemLayout;
    /**
     * Column positions in the current cursor, set by swapCursor; a column absent from the cursor
     * gives -1, which bindView checks before reading the optional local-search columns.
     */
    int typeIndex;
    int bookIdIndex;
    int coverPathIndex;
    int bookNameIndex;
    int authorIndex;
    int formatIndex;
    int isbnIndex;
    int isbnNameIndex;
    int downloadTypeIndex;
    int isDownloadedIndex;
    int seriesIndex;
    int is18xIndex;
    int multicountIndex;
    int multiMediaIndex;
    int storePageIndex;
    int cpIndex;
    private BookLogic.BookSelfType type;
    private String mHighLightKeyWord = "";
    private SearchResultClickListener listener;
    private Context mContext;

    /**
     * Chooses both the column names swapCursor resolves and the branch bindView takes, so it must
     * be set before the cursor it describes is swapped in.
     */
    private boolean localSearch = false;

    public SearchResultListAdapter(Context context, Cursor c, int itemLayout,
            BookLogic.BookSelfType type, SearchResultClickListener listener) {
        super(context, c);
        this.itemLayout = itemLayout;
        this.type = type;
        this.mContext = context;
        this.listener = listener;

    }

    @Override
    public int getCount() {
        // Without a cursor the list shows no rows instead of failing.
        if(this.getCursor() == null){
            return 0;
        }
        return this.getCursor().getCount();
    }
    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
    /**
     * 設定高亮顯示文字
     */
    public void setHighLightKeyWord(String key){
        this.mHighLightKeyWord = key;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Captured for the series popup, which needs the row's position in the list.
        final int listPosition = cursor.getPosition();
        ViewHolder holder = (ViewHolder) view.getTag();
        // bookType and downloadType are final so the click lambda below can capture them; each
        // branch assigns them exactly once.
        final int bookType, downloadType; // 0:己購書 1:月租書
        int isDownloaded = -1;
        final int seriesNumber; //series
        String isbn = "";
        String bookName = cursor.getString(bookNameIndex);
        String author = cursor.getString(authorIndex);
        if(author==null)author="";
        final String bookId = cursor.getString(bookIdIndex);
        String coverPath = cursor.getString(coverPathIndex);
        String storePage = ""; //storePageIndex
        String format = cursor.getString(formatIndex);
        AdapterExtraData adapterExtraData = new AdapterExtraData();
        // Local search reads download state, series data and optional columns; each optional read
        // is guarded because getColumnIndex yields -1 for a missing column.
        if(localSearch){
            downloadType = cursor.getInt(downloadTypeIndex);
            isDownloaded = cursor.getInt(isDownloadedIndex);
            bookType = cursor.getInt(typeIndex);
            if(isbnIndex > -1){
                isbn = cursor.getString(isbnIndex);
            }
            String isbnName = null;
            if(isbnNameIndex > -1){
                isbnName = cursor.getString(isbnNameIndex);
            }
            int multicount = 0;
            if(multicountIndex > -1){
                multicount = cursor.getInt(multicountIndex);
            }
            int multiMedia = 0;
            if(multiMediaIndex > -1){
                multiMedia = cursor.getInt(multiMediaIndex);
            }
            int isbnNumber = 1;
            if(seriesIndex > -1){
                String isbnString = cursor.getString(seriesIndex);
                // The series number column is stored as text; a null, empty or non-numeric value
                // keeps the default of 1.
                try {
                    isbnNumber = Integer.parseInt(isbnString);
                } catch (NumberFormatException e) {
                    isbnNumber = 1;
                }
            }
            seriesNumber = isbnNumber;
            // A series entry shows its series title instead of the volume name: with ISBNName "X"
            // and series number 3 the row displays "X", while with series number 1 the book name
            // stays.
            if(isbnName != null && isbnNumber > 1 && !isbnName.isEmpty() ){
                bookName = isbnName;
            }
            boolean is18x = false;
            // Only a value of exactly 18 in this column sets the adult flag; any other value
            // leaves it false.
            if(is18xIndex > -1){
                int is18xInt = cursor.getInt(is18xIndex);
                if(is18xInt == 18){
                    is18x = true;
                }
            }
            adapterExtraData.is18X = is18x;
            // A multiCount above 1 marks the entry as bundling several books.
            adapterExtraData.isMultipleBook = multicount > 1;
        }else{
            // Store results have no series or download data, so series number 1 sends a click
            // straight to the listener; the store page is kept for type 2 rows.
            seriesNumber = 1;
            downloadType = -1;
            bookType = cursor.getInt(typeIndex);
            storePage = cursor.getString(storePageIndex);
        }
        //圖片的部分
        holder.video.setVisibility(View.GONE);
        // The format column holds a numeric code as text; only the codes accepted by isPDF show
        // the PDF badge.
        if (format != null && format.length() >0 &&isPDF(Integer.parseInt(format))) {
            holder.pdf.setVisibility(View.VISIBLE);
        } else {
            holder.pdf.setVisibility(View.GONE);
        }
        holder.state.setVisibility(View.VISIBLE);
        //readRatingBar
        holder.readRatingBar.setVisibility(View.GONE);
        //book chk
        holder.chk.setVisibility(View.GONE);
        // Wraps each literal, case-sensitive occurrence of the keyword in a green font tag, so for
        // keyword "cat" the name "Black cat" becomes "Black <font color="#5EAC1E">cat</font>";
        // quoteReplacement keeps any $ or backslash in the keyword from being read as a group
        // reference.
        if(mHighLightKeyWord != null && (!mHighLightKeyWord.equals(""))){
            // the keyword is matched literally, not as a regular expression
            String keyWordPattern = Pattern.quote(mHighLightKeyWord);
            String highLightText = Matcher.quoteReplacement("<font color=\"#5EAC1E\">" + mHighLightKeyWord + "</font>");
            bookName = bookName.replaceAll(keyWordPattern, highLightText);
            author = author.replaceAll(keyWordPattern, highLightText);
        }
        // Text goes through Html.fromHtml only when a keyword is set, so the inserted font tags
        // render as color instead of appearing as text.
        if(mHighLightKeyWord != null && !mHighLightKeyWord.equals("")){
            holder.name.setText(Html.fromHtml(bookName));
            holder.author.setText(Html.fromHtml(author));
        }else{
            holder.name.setText(bookName);
            holder.author.setText(author);
        }
        // Local results are all labelled as downloaded; other results are labelled by type 0, 1 or
        // 2.
        if(localSearch){
            holder.state.setText("已下載書籍");
        }else{
            switch (bookType) {
                case 0:
                    holder.state.setText("已購買書籍");
                    break;
                case 1:
                    holder.state.setText("月租書籍");
                    break;
                case 2:
                    holder.state.setText("零售");
                default:
                    break;
            }
        }

        // Effectively final copies so the click lambda can capture them.
        final int finalIsDownloaded = isDownloaded;
        final String finalIsbn = isbn;
        final String finalStorePage = storePage;
        holder.item_list_base_front.setOnClickListener((v)->{
            if(localSearch) {
                // A series number above 1 opens the series popup anchored on the cover instead of
                // opening the book.
                if(seriesNumber <= 1){
                    setOpenBookOrInfo(holder.item_list_front, false, finalIsDownloaded,
                            downloadType, bookId, adapterExtraData);
                }else{
                    PopupWindow.OnDismissListener listener = () ->{};
                    if(onAdapterAction!=null) {
                        onAdapterAction.showSeriesBook(view, view.getRootView(), holder.cover, finalIsbn,
                                OnBookAction.COVER_TYPE.LIST, listener,  editable, 0,listPosition,adapterExtraData);
                    }
                }
            }else{
                // Any type other than 0, 1 or 2 makes the click do nothing.
                if(bookType == 0){
                    listener.onOpenOwnBook(bookId);
                }else if(bookType == 1){
                    listener.onOpenRentBook(bookId);
                }else if(bookType == 2){
                    listener.onOpenLink(finalStorePage);
                }
            }
        });

        // A null or empty cover path loads the placeholder directly; a path that fails to load
        // falls back to the same placeholder.
        if (coverPath != null && coverPath.length() > 0) {
            Glide.with(context).load(coverPath).fallback(R.drawable.nobook_ipad).error(R.drawable.nobook_ipad).centerCrop().into(holder.cover);
        } else {
            Glide.with(context).load(R.drawable.nobook_ipad).centerCrop().into(holder.cover);
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Inflated with a null parent, so the inflater does not apply the layout params of the
        // row's root element.
        View view = LayoutInflater.from(parent.getContext()).inflate(itemLayout, null);
        ViewHolder holder = new ViewHolder();
        holder.pdf = (ImageView) view.findViewById(R.id.format_pdf);
        holder.video = (ImageView) view.findViewById(R.id.format_av);
        holder.cover = (ImageView) view.findViewById(R.id.item_book_img);
        holder.name = (TextView) view.findViewById(R.id.item_list_name);
        holder.author = (TextView) view.findViewById(R.id.item_list_author);
        holder.state = (TextView) view.findViewById(R.id.item_list_state);
        holder.chk = (CheckBox) view.findViewById(R.id.item_chk);
        // The checkbox ignores taps so that touches reach the row.
        holder.chk.setClickable(false);
        holder.rightSpace = (TextView) view.findViewById(R.id.rightSpace);
        holder.readRatingBar = (RatingBar)view.findViewById(R.id.item_read_state_iv);

        holder.item_list_base_front = (RelativeLayout)view.findViewById(R.id.item_list_base_front);
        holder.item_list_front = (RelativeLayout)view.findViewById(R.id.item_list_front);
        // In Search mode the front layer's background is removed.
        if (BookLogic.BookSelfType.Search.equals(type)) {
            holder.item_list_front.setBackgroundDrawable(null);
        }
        // bindView reads this tag, so every row view must come from newView.
        view.setTag(holder);
        return view;
    }

    /**
     * Sets the mode before delegating so the override below resolves the column names for that
     * mode.
     */
    public Cursor swapCursor(Cursor cursor, boolean localSearch) {
        this.localSearch = localSearch;
        return swapCursor(cursor);
    }

    /**
     * Resolves column positions once per cursor instead of per row; a null cursor keeps the old
     * indices and is still handed to the base class.
     */
    @Override
    public Cursor swapCursor(Cursor cursor) {
        if (cursor != null) {
            if(localSearch){
                bookIdIndex = cursor.getColumnIndex("bookId");
                coverPathIndex = cursor.getColumnIndex("bookCoverLargeURL");
                bookNameIndex = cursor.getColumnIndex("bookName");
                authorIndex = cursor.getColumnIndex("bookAuthor");
                formatIndex = cursor.getColumnIndex("format");
                seriesIndex = cursor.getColumnIndex("seriesNumber");
                is18xIndex = cursor.getColumnIndex("orderById");
                multicountIndex = cursor.getColumnIndex("multiCount");
                multiMediaIndex = cursor.getColumnIndex("multiMedia");
                isbnIndex = cursor.getColumnIndex("ISBNId");
                isbnNameIndex = cursor.getColumnIndex("ISBNName");
                downloadTypeIndex = cursor.getColumnIndex("downloadType");
                isDownloadedIndex = cursor.getColumnIndex("isDownloaded");
            }else{
                typeIndex = cursor.getColumnIndex("type");
                bookIdIndex = cursor.getColumnIndex("book_id");
                coverPathIndex = cursor.getColumnIndex("cover_path");
                bookNameIndex = cursor.getColumnIndex("book_name");
                authorIndex = cursor.getColumnIndex("author");
                formatIndex = cursor.getColumnIndex("format");
                storePageIndex = cursor.getColumnIndex("store_page");
            }
        }
        return super.swapCursor(cursor);
    }

    protected class ViewHolder {
        ImageView pdf;
        ImageView video;
        ImageView cover;
        TextView name;
        TextView author;
        TextView state;
        CheckBox chk;
        RatingBar readRatingBar;
        TextView rightSpace;
        RelativeLayout item_list_base_front;
        RelativeLayout item_list_front;
    }

    @Override
    public void loadBitmapComplete(View imgView, int position, int width) {
    }

    /**
     * True only for the three PDF format codes defined in BookDBManager.
     */
    private boolean isPDF(int formate){
        return ((formate == BookDBManager.BOOK_FORMAT_PPDF) || (formate == BookDBManager.BOOK_FORMAT_TPDF)|| (formate == BookDBManager.BOOK_FORMAT_FAKEPDF));
    }

    /**
     * Registers on the shared event bus and records it, so that unRegisterOtto unregisters once.
     */
    @Override
    public void registerOtto(){
        LogUtil.d(TAG, "registerOtto");
        BusProvider.getInstance().register(this);
        isOttoRegistered = true;
    }
    @Override
    public void unRegisterOtto(){
        LogUtil.d(TAG, "unRegisterOtto");
        // Skips unregistering when not registered, so repeated calls do nothing.
        if(isOttoRegistered){
            BusProvider.getInstance().unregister(this);
            isOttoRegistered = false;
        }
    }

}
