/*
 * Shows a cursor of books as a grid in a RecyclerView, with a blank header row and a blank footer
 * row, each mSpanCount cells wide, around the book cells. swapCursor must receive each new cursor:
 * it looks up the column indexes for the current CLOUD_BOOK_DATA_TYPE and records dataCount, and
 * the item count and view types are worked out from dataCount. So setCloudBookDataType has to be
 * called before swapCursor whenever the type changes. Binding sizes each cell from the screen
 * width and loads the cover with Glide. In BUY_RECOMMEND mode a tapped cell opens
 * ExchangeOTPActivity; in the other modes the cell shows publish or author text and subscription,
 * download and format icons, and passes taps to ModuleBookListListener.
 */
package com.cyvoria.eReader.adapter.module;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.activity.ExchangeOTPActivity;
import com.cyvoria.eReader.adapter.CursorRecyclerViewAdapter;
import com.cyvoria.eReader.adapter.data.AdapterExtraData;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.manager.BookLogManager;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.github.jimcoven.view.JCropImageView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Cursor-backed grid adapter. Adapter positions are shifted by one header row before they reach
 * the cursor, and column indexes are cached by swapCursor rather than looked up on every bind.
 */
public class ModuleBookListFullCursorAdapter extends CursorRecyclerViewAdapter<ModuleBookListFullCursorAdapter.ViewHolder> {

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_FOOTER = 1;
    private static final int TYPE_ITEM = 2;
    /**
     * Row count of the current cursor, set by swapCursor. It stays 0 until a non-null cursor is
     * swapped in, so only the header and footer cells show.
     */
    protected int dataCount = 0;
    /**
     * Column indexes cached by swapCursor; -1 means the cursor has no such column, and several
     * bind steps check for that before reading.
     */
    int indexBookCoverLargeUrl;
    int indexBookId;
    int indexBookName;
    int indexSeries;
    int indexIsSeriesDownloaded;
    int indexPublishTime;
    int indexCPPublishTime;
    int indexFormat;
    int indexBookAuthor;
    int indexisDownloaded;
    int indexIsSubscription;
    int indexIs18x;
    int indexISBN;
    int indexMultiMedia;
    int indexMultiCount;
    int indexorderType;
    int indexIsbnId;
    String ga_category = "";
    String ga_action = "";
    String ga_label = "";
    /**
     * Package flags read during binding: isFictionPkg and isBuyPkg hide the subscription icon, and
     * isFictionPkg also switches the publish line to the author.
     */
    boolean isTrialPkg = false;
    boolean isFictionPkg = false;
    boolean isBuyPkg = false;

    // columns used only by BUY_RECOMMEND
    int indexActive;
    int indexDataId;
    int indexDevice;
    int indexEndTime;
    int indexPcLink;
    int indexPlatform;
    int indexUserId;

    private ModuleBookListListener listener;
    private Activity activity;
    /**
     * Refreshed from PersonalLogic on every swapCursor call, unlike isLogin, which is read only
     * once in the constructor.
     */
    private boolean isTrialUser = true;
    private boolean isLogin = false;
    private String mCurrentCategoryId;
    /**
     * Picks which column names swapCursor looks up and which bind path is used; it defaults to
     * NORMAL.
     */
    private CLOUD_BOOK_DATA_TYPE cloud_book_data_type = CLOUD_BOOK_DATA_TYPE.NORMAL;

    private final Context mContext;
    /**
     * Number of cells per grid row; it sets both the cell width and the size of the header and
     * footer rows.
     */
    private final int mSpanCount;

    public ModuleBookListFullCursorAdapter(Context context, Cursor cursor, ModuleBookListListener listener,
                                           Activity activity, String currentCategoryId, int spanCount) {
        super(context, cursor);
        this.listener = listener;
        this.activity = activity;
        this.mCurrentCategoryId = currentCategoryId;
        this.isLogin = PersonalLogic.getInstance().isLogin();

        mContext = context;
        mSpanCount = spanCount;
    }

    /**
     * Takes effect for column lookup only at the next swapCursor call, since the indexes are
     * cached there.
     */
    public void setCloudBookDataType(CLOUD_BOOK_DATA_TYPE type) {
        cloud_book_data_type = type;
    }

    public String getCurrentCategoryId() {
        return mCurrentCategoryId;
    }

    @Override
    public void onBindViewHolder(final ModuleBookListFullCursorAdapter.ViewHolder holder, final Cursor cursor) {
        final boolean isPad = SystemManager.getInstance().isPad();
        final int row_cover_width;
        int screenWidth = SystemManager.getInstance().getScreenWidth();
        int edgeMarginSize = (int) mContext.getResources().getDimension(R.dimen.module_book_list_edge_margin);
        int verticalDividerSize = (int) mContext.getResources().getDimension(R.dimen.vertical_divider_height);
        // Splits the screen width into mSpanCount cells after the two edge margins and the
        // dividers between cells. Example: width 1080, margin 16, divider 8, span 3 gives (1080 -
        // (32 + 16)) / 3 = 344.
        row_cover_width = (screenWidth - (edgeMarginSize * 2 + (verticalDividerSize * (mSpanCount - 1)))) / mSpanCount;

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd",  Locale.TAIWAN);
        Date date = new Date();
        final String bookId = cursor.getString(indexBookId);
        String bookName = cursor.getString(indexBookName);
        String cover_url = cursor.getString(indexBookCoverLargeUrl);
        long timeLong = 0;
        String fullTime = cursor.getString(indexPublishTime);

        ItemViewHolder holder_ = (ItemViewHolder) holder;

        ViewGroup.LayoutParams main_container_params = holder_.main_container.getLayoutParams();
        ViewGroup.LayoutParams top_container_params = holder_.top_container.getLayoutParams();

        top_container_params.width = row_cover_width;
        main_container_params.width = row_cover_width;
        // Cover height keeps a fixed aspect ratio per device class. For a 344 px phone cell: 344 *
        // 176 / 132 = 458.67, truncated to 458.
        if (isPad) {
            int width = row_cover_width;
            float height = width * 130f/98f;
            top_container_params.height = (int)height;
        } else {
            int width = row_cover_width;
            float height = width * 176f/132f;
            top_container_params.height = (int)height;
        }
        // The whole cell is the cover height plus 40 dp for the text under the cover.
        main_container_params.height =
                top_container_params.height + SystemManager.getInstance().convertDpToPixel(40);

        holder_.top_container.setLayoutParams(top_container_params);
        holder_.main_container.setLayoutParams(main_container_params);

        if (bookName != null && bookName.isEmpty() == false) {
            holder_.bookName.setText(bookName);
        } else {
            holder_.bookName.setText("");
        }

        // A transparent placeholder is loaded when there is no URL, and on a load error or null
        // model. This clears any cover left from the recycled row.
        if (cover_url.isEmpty() == false) {
            Glide.with(getContext())
                    .load(cover_url)
                    .fallback(android.R.color.transparent)
                    .error(android.R.color.transparent)
                    .override(top_container_params.width, top_container_params.height)
                    .into(holder_.cover);
        } else {
            Glide.with(getContext())
                    .load(android.R.color.transparent)
                    .override(top_container_params.width, top_container_params.height)
                    .into(holder_.cover);
        }

        // Buy-recommend rows use a different column set: the remaining steps read columns that the
        // BUY_RECOMMEND branch of swapCursor does not look up, so this branch returns early.
        if (cloud_book_data_type == CLOUD_BOOK_DATA_TYPE.BUY_RECOMMEND) {
            holder_.subscrption.setVisibility(View.GONE);
            holder_.format_pdf.setVisibility(View.GONE);
            holder_.format_av.setVisibility(View.GONE);
            holder_.shoppingCart.setVisibility(View.VISIBLE);
            // The pad layout uses its own cart icon; on phones the layout's default image stays.
            if (SystemManager.getInstance().isPad()) {
                holder_.shoppingCart.setImageResource(R.drawable.icon_buypad);
            }

            // The start time is stored in seconds, and appending "000" turns it into milliseconds,
            // e.g. "1700000000" becomes 1700000000000. A null or non-numeric value makes parseLong
            // throw.
            timeLong = Long.parseLong(fullTime + "000");
            date.setTime(timeLong);
            String time1 = sdf.format(date);
            holder_.publishTime.setText(time1 + " 上架");
            final String pc_link = cursor.getString(indexPcLink);

            // Logs a Firebase event and a buy-recommend log entry (book id and link), then opens
            // ExchangeOTPActivity with the store link and a UTM query string whose content is the
            // book id.
            holder_.main_container.setOnClickListener(v -> {
                ga_category = activity.getString(R.string.category_booklist) + "_"
                        + activity.getString(R.string.category_buy) + "_"
                        + activity.getString(R.string.category_recommendbuy);
                ga_action = activity.getString(R.string.action_click);
                ga_label = activity.getString(R.string.label_book) + "_" + bookId;
                HBApplication.setFirebaseLogEvent(ga_category, ga_action, ga_label, "");

                BookLogManager.getInstance().saveLogBuyRecommend(bookId + "/" + pc_link);
                String weblink = bookId;
                String utmStr = "&utm_source=HamiBook&utm_medium=BookList&utm_campaign=Book&utm_content=" + weblink;
                Intent in = new Intent(activity, ExchangeOTPActivity.class);
                in.putExtra("bookStoreAddress", pc_link);
                in.putExtra("utmStr", utmStr);
                activity.startActivity(in);
            });
            return;
        }

        // Defaults are used when the cursor lacks a column: format "0", no author, and
        // subscription "-1", which later hides the subscription icon.
        String format = "0";
        if (indexFormat > -1) {
            format = cursor.getString(indexFormat);
        }

        String bookAuthor = "";
        if (indexBookAuthor > -1) {
            bookAuthor = cursor.getString(indexBookAuthor);
        }

        String isSubscripion = "-1";
        if (indexIsSubscription > -1) {
            isSubscripion = cursor.getString(indexIsSubscription);
        }

        int series_cnt = 0;
        if (indexSeries > -1) {
            series_cnt = cursor.getInt(indexSeries);
        }
        // A book counts as a series only when the series number is above 1.
        boolean isSeriesBook = series_cnt > 1;

        String isbn_id = cursor.getString(indexISBN);
        int bookCount = 0;
        if (indexMultiCount > -1) {
            bookCount = cursor.getInt(indexMultiCount);
        }

        int isAVBook = 0;
        if (indexMultiMedia > -1) {
            if (cursor.getInt(indexMultiMedia) == 1) {
                isAVBook = 1;
            }
        }

        boolean is18x = false;
        if (indexIs18x > -1) {
            // The "orderById" column marks adult content when it equals 18.
            boolean is18x_tmp = cursor.getInt(indexIs18x) == 18;
            if (is18x_tmp) {
                is18x = true;
            }
        }

        boolean isGeneralBook = false;
        if (indexorderType > -1) {
            isGeneralBook = cursor.getInt(indexorderType) == 0;
        }

        // Extra flags passed to the listener when the cell is tapped; the final local lets the
        // click lambda capture them.
        final AdapterExtraData data = new AdapterExtraData();
        data.isbn = isbn_id;
        data.is18X = is18x;
        data.isMultipleBook = bookCount > 1;
        data.isGeneralBook = isGeneralBook;
        data.isSeriesBook = isSeriesBook;

        // The content provider publish time is preferred. If it is empty or fails to parse, the
        // general publish time is used instead, again converted from seconds to milliseconds.
        String cptps = cursor.getString(indexCPPublishTime);
        try {
            if (cptps != null && cptps.isEmpty() == false) {
                timeLong = Long.parseLong(cptps + "000");
            } else {
                if (fullTime != null && fullTime.isEmpty() == false) {
                    timeLong = Long.parseLong(fullTime + "000");
                }
            }
        } catch (Exception e) {
            if (fullTime != null && fullTime.isEmpty() == false) {
                timeLong = Long.parseLong(fullTime + "000");
            }
        }

        // Publish line: RECOMMEND rows with a known time show the date. With no category the line
        // is cleared. In other cases the date shows for unrestricted categories, and the author
        // shows for fiction packages or for limited-download or platinum-only categories.
        if (cloud_book_data_type == CLOUD_BOOK_DATA_TYPE.RECOMMEND && timeLong != 0) {

            date.setTime(timeLong);
            String time1 = sdf.format(date);
            holder_.publishTime.setText(time1 + " 出版");

        } else if (mCurrentCategoryId == null) {

            holder_.publishTime.setText("");

        } else {
            boolean isLimited = BookShelfLogic.isLimitedDownload(mCurrentCategoryId)
                    || BookShelfLogic.isPlatinumOnly(mCurrentCategoryId);

            if (isLimited == false && isFictionPkg == false && timeLong != 0) {
                date.setTime(timeLong);
                String time1 = sdf.format(date);
                holder_.publishTime.setText(time1 + " 出版");
            } else if ((isFictionPkg || isLimited)
                    && bookAuthor != null && "".equals(bookAuthor) == false) {
                holder_.publishTime.setText("作者 " + bookAuthor);
            }
        }

        int isSeriesDownloaded = 0;
        if (indexIsSeriesDownloaded > -1) {
            isSeriesDownloaded = cursor.getInt(indexIsSeriesDownloaded);
        }
        // The downloaded badge shows only when isSeriesDownloaded equals 1; e-paper cursors set
        // that index to -1, so the badge stays hidden.
        holder_.downloaded.setVisibility(isSeriesDownloaded == 1 ? View.VISIBLE : View.GONE);

        // The cart is hidden here because the holder may have last shown a BUY_RECOMMEND row.
        holder_.shoppingCart.setVisibility(View.GONE);
        // The subscription icon shows only for a logged-in user, outside buy and fiction packages,
        // when the row has a subscription value other than "-1". It is also hidden for a trial
        // user in RECOMMEND mode. A value of "1" picks the followed icon, with e-paper variants
        // when that mode is on.
        if (isLogin == true && isBuyPkg == false && isFictionPkg == false &&
                !("-1".equals(isSubscripion) || isLogin == true && isTrialUser == true &&
                        cloud_book_data_type == CLOUD_BOOK_DATA_TYPE.RECOMMEND)) {
            holder_.subscrption.setVisibility(View.VISIBLE);
            if (UserPreferencesManager.getInstance().getPrefEPaperMode() == true) {
                holder_.subscrption.setImageResource(isSubscripion.equals("1") ? R.drawable.icon_follow_e : R.drawable.icon_unfollow_e);
            } else {
                holder_.subscrption.setImageResource(isSubscripion.equals("1") ? R.drawable.icon_follow : R.drawable.icon_unfollow);
            }
        } else {
            holder_.subscrption.setVisibility(View.GONE);
        }

        holder_.main_container.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onOpenBookInfo(bookId, data);
                }
            }
        });

        holder_.subscrption.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClickSubscription(bookId);
                }
            }
        });

        // Format badge precedence: multi-book rows outside RECOMMEND get no badge, then
        // audio/video, then PDF, otherwise none.
        if (bookCount > 1 && cloud_book_data_type != CLOUD_BOOK_DATA_TYPE.RECOMMEND) {
            holder_.format_pdf.setVisibility(View.GONE);
            holder_.format_av.setVisibility(View.GONE);
        } else if (isAVBook != 0) {
            holder_.format_pdf.setVisibility(View.GONE);
            holder_.format_av.setVisibility(View.VISIBLE);
        } else if (BookShelfLogic.getInstance().isPDFFormat(format)) {
            holder_.format_pdf.setVisibility(View.VISIBLE);
            holder_.format_av.setVisibility(View.GONE);
        } else {
            holder_.format_pdf.setVisibility(View.GONE);
            holder_.format_av.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        if (getItemViewType(position) == TYPE_HEADER || getItemViewType(position) == TYPE_FOOTER) {
            return;
        }
        // the header row takes the first mSpanCount positions
        position = position - mSpanCount;
        super.onBindViewHolder(holder, position);

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        RecyclerView.ViewHolder holder = null;
        if (viewType == TYPE_HEADER) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.module_full_adapter_header_item, parent, false);
            holder = new HeaderViewHolder(view);
        } else if (viewType == TYPE_FOOTER) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.module_full_adapter_footer_item, parent, false);
            holder = new FooterViewHolder(view);
        } else if (viewType == TYPE_ITEM) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cloud_shelf_item, parent, false);
            holder = new ItemViewHolder(view);
        }

        return (ModuleBookListFullCursorAdapter.ViewHolder) holder;
    }

    /**
     * Caches the column indexes for the new cursor and refreshes dataCount and the trial flag,
     * then hands the cursor to the base class and returns its result. With a null cursor,
     * dataCount and the indexes keep their previous values.
     */
    public Cursor swapCursor(Cursor cursor, boolean isEpaper, boolean isFictionPkg, boolean isBuyPkg) {

        if (cursor != null) {
            dataCount = cursor.getCount();

            // Buy-recommend cursors use snake_case names, and "start_time" serves as the publish
            // time read during binding.
            if (cloud_book_data_type == CLOUD_BOOK_DATA_TYPE.BUY_RECOMMEND) {

                indexActive = cursor.getColumnIndex("active");
                indexBookAuthor = cursor.getColumnIndex("book_author");
                indexBookCoverLargeUrl = cursor.getColumnIndex("book_cover_larage");
                indexBookId = cursor.getColumnIndex("book_id");
                indexBookName = cursor.getColumnIndex("book_name");
                indexDataId = cursor.getColumnIndex("data_id");
                indexDevice = cursor.getColumnIndex("device");
                indexEndTime = cursor.getColumnIndex("end_time");
                indexPcLink = cursor.getColumnIndex("pc_link");
                indexPlatform = cursor.getColumnIndex("platform");
                indexPublishTime = cursor.getColumnIndex("start_time");
                indexUserId = cursor.getColumnIndex("userId");

            } else {

                indexBookCoverLargeUrl = cursor.getColumnIndex("bookCoverLargeURL");
                indexBookId = cursor.getColumnIndex("bookId");
                indexBookName = cursor.getColumnIndex("bookName");
                indexPublishTime = cursor.getColumnIndex("publishTime");
                indexCPPublishTime = cursor.getColumnIndex("CPPublishTime");
                indexFormat = cursor.getColumnIndex("format");
                indexBookAuthor = cursor.getColumnIndex("bookAuthor");
                indexIs18x = cursor.getColumnIndex("orderById");
                indexISBN = cursor.getColumnIndex("ISBNId");
                indexMultiMedia = cursor.getColumnIndex("multiMedia");
                indexorderType = cursor.getColumnIndex("orderType");
                indexisDownloaded = cursor.getColumnIndex("isDownloaded");
                indexIsSubscription = cursor.getColumnIndex("IsSubscription");

                // E-paper cursors carry no series or multi-count data, so those indexes are forced
                // to -1 and binding falls back to the defaults.
                if (isEpaper == false) {
                    indexSeries = cursor.getColumnIndex("seriesNumber");
                    indexMultiCount = cursor.getColumnIndex("multiCount");
                    indexIsSeriesDownloaded = cursor.getColumnIndex("isSeriesDownloaded");
                } else {
                    indexSeries = -1;
                    indexMultiCount = -1;
                    indexIsSeriesDownloaded = -1;
                }
            }
        }
        // Read here so that a change in trial status shows up on the next data swap.
        isTrialUser = PersonalLogic.getInstance().isTrialUser();
        return super.swapCursor(cursor);
    }

    @Override
    public int getItemViewType(int position) {
        if (isPositionHeader(position)) {
            return TYPE_HEADER;
        } else if (isPositionFooter(position)) {
            return TYPE_FOOTER;
        }
        return TYPE_ITEM;
    }

    private boolean isPositionHeader(int position) {
        return position < mSpanCount;
    }

    private boolean isPositionFooter(int position) {
        // Every position after the last data cell is a footer cell.
        return position >= dataCount + mSpanCount;
    }

    @Override
    public int getItemCount() {
        // Data cells plus one full header row and one full footer row, e.g. 10 + 3 + 3 = 16.
        return dataCount + mSpanCount + mSpanCount;
    }

    /**
     * Common base type so that header, footer and item holders can share the adapter's single
     * holder type.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        public ViewHolder(View itemView) {
            super(itemView);
        }

    }

    public static class FooterViewHolder extends ViewHolder {
        public FooterViewHolder(View itemView) {
            super(itemView);
        }

    }

    public static class HeaderViewHolder extends ViewHolder {

        public HeaderViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Non-static because it is created only by this adapter; it caches the cell's child views once
     * per inflation.
     */
    public class ItemViewHolder extends ViewHolder {
        public LinearLayout main_container;
        public RelativeLayout top_container;
        public RelativeLayout bottom_container;

        public JCropImageView cover;
        public TextView bookName;
        public TextView publishTime;
        public TextView bookAuthor;
        public ImageView subscrption;
        public ImageView downloaded;
        public ImageView shoppingCart;

        public ImageView format_pdf;
        public ImageView format_av;
        public ImageView def_icon;

        public ItemViewHolder(View view) {
            super(view);

            main_container = (LinearLayout) view.findViewById(R.id.main_container);
            top_container = (RelativeLayout) view.findViewById(R.id.rl_booklist_item_cover_layout);
            bottom_container = (RelativeLayout) view.findViewById(R.id.rl_booklist_item_contents_layout);

            cover = (JCropImageView) view.findViewById(R.id.iv_booklist_item_cover);
            bookName = (TextView) view.findViewById(R.id.tv_booklist_item_book_name);
            publishTime = (TextView) view.findViewById(R.id.tv_booklist_item_publish_time);
            bookAuthor = (TextView) view.findViewById(R.id.tx_booklist_item_authorORpublisher);
            subscrption = (ImageView) view.findViewById(R.id.iv_booklist_item_subscrption);
            downloaded = (ImageView) view.findViewById(R.id.iv_booklist_item_downloaded);
            shoppingCart = (ImageView) view.findViewById(R.id.iv_booklist_item_shopping_cart);

            format_av = (ImageView) view.findViewById(R.id.format_av);
            format_pdf = (ImageView) view.findViewById(R.id.format_pdf);
            def_icon = (ImageView) view.findViewById(R.id.img_booklist_default_icon);

        }
    }

    /**
     * Callbacks for taps on normal and recommend cells. Buy-recommend cells handle their own taps
     * and never call these.
     */
    public interface ModuleBookListListener {

        public void onOpenBookInfo(String bookId, AdapterExtraData data);

        public void onClickSubscription(String bookId);
    }

    /**
     * NORMAL and RECOMMEND share one column set and differ only in display rules; BUY_RECOMMEND
     * uses its own columns and click action.
     */
    public enum CLOUD_BOOK_DATA_TYPE {
        NORMAL,
        RECOMMEND,
        BUY_RECOMMEND,
    }
}
