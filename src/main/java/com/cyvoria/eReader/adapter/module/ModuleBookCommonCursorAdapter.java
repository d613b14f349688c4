/*
 * Shows book covers from a Cursor in a RecyclerView, with a header cell at position 0 ahead of one
 * cover cell per cursor row. The caller first sets the data type and package flags, then hands
 * over a cursor through swapCursor, which looks up the column indexes for that type. Binding reads
 * the row through those shared index fields. Buy-recommendation cells log the click and open
 * ExchangeOTPActivity with the row's store link. Other cells, except subscription ones, pass the
 * book id and an AdapterExtraData to the listener.
 */
package com.cyvoria.eReader.adapter.module;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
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
import com.cyvoria.eReader.util.ShePair;
import com.cyvoria.eReader.util.TimeUtil;
import com.cyvoria.eReader.view.crop.ImageScaleView;

/**
 * Adapter positions run one ahead of cursor rows because of the header. Every override below
 * shifts by one for that reason.
 */
public class ModuleBookCommonCursorAdapter extends CursorRecyclerViewAdapter<ModuleBookCommonCursorAdapter.ViewHolder> {
    private static final int TYPE_HEADER = 0;  // Declaring Variable to Understand which View is being worked on
    // IF the view under inflation and population is header or Item
    private static final int TYPE_ITEM = 1;
    /**
     * Column indexes into the current cursor, set in swapCursor for the active data type. An index
     * is -1 when getColumnIndex finds no such column, and binding checks for that on optional
     * columns.
     */
    int indexDataId;
    int indexUserId;
    int indexPlatform;
    int indexDevice;
    int indexActive;
    int indexBookAuthor;
    int indexBookId;
    int indexBookName;
    int indexBookCoverLargeUrl;
    int indexEndTime;
    int indexPcLink;
    int indexPublishTime;
    int is18xIndex;
    int orderTypeIndex;
    int indexIs18x;
    int indexISBN;
    int indexSeries;
    int indexisDownloaded;
    int indexCPPublishTime;
    int indexFormat;
    int indexorderType;
    int indexIsSubscription;
    int isDownloadedIndex;
    int indexMultiCount;
    int indexIsbnId;
    int isbnIndex;
    int indexURL;
    int seriesIndex;
    int indexIsSeriesDownloaded;
    int indexMultiMedia;
    int multiCountIndex;
    /**
     * When false, the follow icon is made INVISIBLE, so it keeps its space in the cell layout.
     */
    boolean isShowFollow;
    boolean isTrialPkg = false;
    boolean isFictionPkg = false;
    boolean isBuyPkg = false;
    boolean isLogin = false;
    /**
     * Analytics fields shared by every cell of this adapter. A click in any row overwrites them.
     */
    String ga_category = "", ga_action = "", ga_label = "";
    /**
     * Picks which column names swapCursor looks up and which binding branch runs. It must match
     * the cursor that is passed in.
     */
    private CLOUD_BOOK_DATA_TYPE cloud_book_data_type = CLOUD_BOOK_DATA_TYPE.NORMAL;
    private ModuleBookCommonListener listener;
    private Activity activity;

    public ModuleBookCommonCursorAdapter(Context context, Cursor cursor, ModuleBookCommonListener listener, Activity activity, boolean isShowFollow) {
        super(context, cursor);
        this.listener = listener;
        this.activity = activity;
        this.isShowFollow = isShowFollow;
        // RecyclerView.Adapter throws if this is called after observers are registered, so it has
        // to happen in the constructor. getItemId supplies the ids.
        setHasStableIds(true);
    }

    /**
     * The header cell gets no data binding. Other positions are mapped to cursor rows.
     */
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Check if the position is header
        if (isPositionHeader(position))
            return;

        // We subtract the index by 1 to accomodate for our header so, if this is the position 1 in our list, then, if we do not do this, it will fetch the cursor following the Recycler View Position
        super.onBindViewHolder(holder, (position-1));
    }

    /**
     * Reads the row the cursor is already on. It never moves the cursor.
     */
    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, Cursor cursor) {
        // The cast is safe because header positions return before the base adapter is reached, so
        // only item holders arrive here.
        ItemViewHolder holder = (ItemViewHolder) viewHolder;
        // Default follow-icon visibility. The buy-recommendation branch overrides it with GONE.
        holder.imgFollow.setVisibility(this.isShowFollow ? View.VISIBLE : View.INVISIBLE);

        // Cell size is a fixed fraction of the screen width, and the height comes from a fixed
        // aspect ratio.
        int width = SystemManager.getInstance().getScreenWidth();
        // Buy-recommendation rows come from a different table, so only its columns are read here.
        if(cloud_book_data_type == CLOUD_BOOK_DATA_TYPE.BUY_RECOMMEND) {
            final String bookId = cursor.getString(indexBookId);
            final String bookName = cursor.getString(indexBookName);
            final String bookCoverLargeUrl = cursor.getString(indexBookCoverLargeUrl);
            final String publishTime = cursor.getString(indexPublishTime);
            ViewGroup.LayoutParams params = holder.mainContainer.getLayoutParams();
            if(SystemManager.getInstance().isPad()) {
                // For example, a 1600 px wide pad gives 1600*98/558 = 281 px width, then
                // 281*130/98 = 372 px height (both truncated by the int cast).
                params.width = (int)(width*98.0f/558.0f);
                params.height = (int)(params.width*130.0f/98.0f);
            }
            else {
                // For example, a 1080 px wide phone gives 1080*132/344 = 414 px width, then
                // 414*176/132 = 552 px height.
                params.width = (int)(width*132.0f/344.0f);
                params.height = (int)(params.width*176.0f/132.0f);
            }
            holder.mainContainer.setLayoutParams(params);

            holder.imgFollow.setVisibility(View.GONE);

            final String pcLink = cursor.getString(indexPcLink);
            // With an empty or null URL the load is skipped, and the ImageView is reset to the
            // default cover instead.
            if( bookCoverLargeUrl != null && bookCoverLargeUrl.length() > 0 )
                Glide.with(getContext())
                        .load(bookCoverLargeUrl)
                        .placeholder(R.drawable.def_chapter)
                        .fallback(R.drawable.def_chapter)//加载url为空或null
                        .error(R.drawable.def_chapter)
                        .override(params.width, params.height)
                        .into(holder.imgCover);
            else {
                Glide.with(getContext()).clear(holder.imgCover);
                holder.imgCover.setImageResource(R.drawable.def_chapter);
            }

            holder.tvOnlineDate.setVisibility(View.GONE);

            holder.mainContainer.setOnClickListener(v -> {
                // The last selected package id is read at click time, not at bind time. So the
                // same cell can log differently after the user switches packages.
                ShePair result = UserPreferencesManager.getInstance().getUserLastSelectedPkg();
                // Picks one of two fixed log labels. "0" gets the first label, and any other value
                // gets the second.
                String buyPkgName = result.first.equals("0") ? "\u8cfc\u8cb7\u7684\u66f8/\u63a8\u85a6\u8cfc\u8cb7" : "\u7de8\u8f2f\u56b4\u9078/\u770b\u597d\u66f8";
                BookLogManager.getInstance().saveLogNewHomeClickEvent(buyPkgName, "link", pcLink);

                if(result.first.equals("0")) {
                    // The category is set only for "0" and "-1". For any other id, the category
                    // from the previous click is reused.
                    ga_category = this.activity.getString(R.string.category_buy) + "_" + this.activity.getString(R.string.category_recommendbuy);
                }
                else if(result.first.equals("-1")) {
                    ga_category = this.activity.getString(R.string.category_trial) + "_" + this.activity.getString(R.string.mainpage_module_recommend_book);
                }
                ga_action = this.activity.getString(R.string.action_open);
                ga_label = pcLink;
                HBApplication.setFirebaseLogEvent(ga_category, ga_action, pcLink, "");

                // Tracking query string keyed by the row's book id. It starts with "&" and is
                // passed alongside the store link as a separate extra.
                String utm_param = "&utm_source=HamiBook&utm_medium=BookList&utm_campaign=Book&utm_content=" + bookId;
                Intent intent = new Intent(this.activity, ExchangeOTPActivity.class);
                intent.putExtra("bookStoreAddress", pcLink);
                intent.putExtra("utmStr", utm_param);
                this.activity.startActivity(intent);
            });
        }
        else if(cloud_book_data_type != CLOUD_BOOK_DATA_TYPE.SUBSCRIBE) {
            final String bookId = cursor.getString(indexBookId);
            final String bookName = cursor.getString(indexBookName);
            final String bookCoverLargeUrl = cursor.getString(indexBookCoverLargeUrl);
            final String publishTime = cursor.getString(indexPublishTime);

            // Defaults used when the optional column is absent (index -1): format "0", empty
            // author, and follow state "-1".
            String bookFormat = "0";
            if(indexFormat > -1)
                bookFormat = cursor.getString(indexFormat);

            String bookAuther = "";     // 作者
            if(indexBookAuthor > -1)
                bookAuther = cursor.getString(indexBookAuthor);

            String isFollow = "-1";     // 是否追訂
            if(indexIsSubscription > -1)
                isFollow = cursor.getString(indexIsSubscription);

            int isSeries = 0;
            if(indexSeries > -1)
                isSeries = cursor.getInt(indexSeries);
            // A series needs a seriesNumber above 1. For example, 1 gives false and 3 gives true.
            boolean series = isSeries > 1;

            String isbn = cursor.getString(indexISBN);
            boolean is18x = false, isGeneral = false;
            int isHaveMultiBook = 0;            //是否套書
            int isMultiMedia = 0;                //是否有影音功能
            if(indexMultiCount > -1)
                isHaveMultiBook = cursor.getInt(indexMultiCount);

            if(indexMultiMedia > -1)
                isMultiMedia = cursor.getInt(indexMultiMedia); // flag有影音功能
            // Adult content is flagged only when the orderById column holds exactly 18.
            if(indexIs18x > -1 && cursor.getInt(indexIs18x) == 18)
                is18x = true;
            // A book counts as general only when orderType is 0. A missing column leaves it false.
            if(indexorderType > -1 && cursor.getInt(indexorderType) == 0)
                isGeneral = true;
            final String cpPublishTime = cursor.getString(indexCPPublishTime);
            int isDownload = 0;
            if(indexisDownloaded > -1)
                isDownload = cursor.getInt(indexisDownloaded);

            ViewGroup.LayoutParams params = holder.mainContainer.getLayoutParams();
            if(SystemManager.getInstance().isPad()) {
                params.width = (int)(width*98.0f/558.0f);
                params.height = (int)(params.width*130.0f/98.0f);
            }
            else {
                params.width = (int)(width*132.0f/344.0f);
                params.height = (int)(params.width*176.0f/132.0f);
            }
            holder.mainContainer.setLayoutParams(params);

            // Captured by the click listener below, so each cell reports the values from its own
            // row at bind time.
            final AdapterExtraData extraData = new AdapterExtraData();
            extraData.isbn = isbn;
            extraData.is18X = is18x;
            extraData.isMultipleBook = isHaveMultiBook > 1;
            extraData.isGeneralBook = isGeneral;
            extraData.isSeriesBook = series;

            // The PDF badge is removed with GONE rather than hidden, so a recycled cell does not
            // keep a badge from an earlier row.
            boolean isPdf = BookShelfLogic.getInstance().isPDFFormat(bookFormat);
            holder.imgFormatPDF.setVisibility(isPdf ? View.VISIBLE:View.GONE);

            if( bookCoverLargeUrl != null && bookCoverLargeUrl.length() > 0 )
                Glide.with(getContext())
                    .load(bookCoverLargeUrl)
                    .placeholder(R.drawable.def_chapter)
                    .fallback(R.drawable.def_chapter)//加载url为空或null
                    .error(R.drawable.def_chapter)
                    .override(params.width, params.height)
                    .into(holder.imgCover);
            else {
                Glide.with(getContext()).clear(holder.imgCover);
                holder.imgCover.setImageResource(R.drawable.def_chapter);
            }

            // publishTime is parsed as a long timestamp, so a non-numeric value throws
            // NumberFormatException. The date is shown only when the first 10 characters form
            // yyyy-MM-dd. Otherwise the date view stays hidden.
            holder.tvOnlineDate.setVisibility(View.GONE);
            if (null != publishTime && publishTime.length() > 0) {
                String time = TimeUtil.convertSecondsTimestampToDateFormat(Long.parseLong(publishTime));
                // Requiring at least 10 characters keeps the substring below in bounds.
                if (time.length() > 0 && time.length() >= 10) {
                    String matchTime = time.substring( 0, 10 );
                    String regEx = "\\d{4}-\\d{2}-\\d{2}";
                    if (matchTime.matches(regEx)) {
                        holder.tvOnlineDate.setVisibility(View.VISIBLE);
                        holder.tvOnlineDate.setText(matchTime);
                    }
                }
            }

            holder.mainContainer.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onOpenBookInfo(bookId, extraData);
                }
            });

            // A follow value of "1" (compared ignoring case) shows the followed icon. E-paper mode
            // switches to the _e drawables.
            if(this.isShowFollow) {
                if(UserPreferencesManager.getInstance().getPrefEPaperMode())
                    holder.imgFollow.setImageResource(isFollow.equalsIgnoreCase("1") ? R.drawable.icon_follow_e : R.drawable.icon_unfollow_e);
                else
                    holder.imgFollow.setImageResource(isFollow.equalsIgnoreCase("1") ? R.drawable.icon_follow : R.drawable.icon_unfollow);
                // Only the book id is reported. The icon is not redrawn here, so it changes only
                // on a later bind.
                holder.imgFollow.setOnClickListener(v -> {
                    if (listener != null) {
                        listener.onClickFollow(bookId);
                    }
                });
            }
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        // viewType comes from getItemViewType: TYPE_HEADER for position 0 and TYPE_ITEM for
        // everything else.
        switch (viewType) {
            case TYPE_HEADER:
                View headerView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.module_header_item, viewGroup, false);
                return new HeaderViewHolder(headerView);

            case TYPE_ITEM:
                View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.module_bookcover_item, viewGroup, false);
                return new ItemViewHolder(itemView);

            default:
                // getItemViewType only returns the two types above, so this case is not reached.
                return null;
        }
    }

    /**
     * Index fields are recomputed for each new cursor from the current data type and trial flag.
     * So setCloudBookDataType and setFlags must be called before this for the indexes to fit.
     */
    @SuppressLint("Range")
    @Override
    public Cursor swapCursor(Cursor cursor) {
        // Look up the column indices for the current data type
        if(cursor != null) {
            // The table behind this type has no publishTime column, so start_time fills
            // indexPublishTime.
            if(cloud_book_data_type == CLOUD_BOOK_DATA_TYPE.BUY_RECOMMEND) {
                indexActive = cursor.getColumnIndex("active");
                indexBookAuthor = cursor.getColumnIndex("book_author");
                indexBookId = cursor.getColumnIndex("book_id");
                indexBookName = cursor.getColumnIndex("book_name");
                indexDataId = cursor.getColumnIndex("data_id");
                indexDevice = cursor.getColumnIndex("device");
                indexEndTime = cursor.getColumnIndex("end_time");
                indexPcLink = cursor.getColumnIndex("pc_link");
                indexPlatform = cursor.getColumnIndex("platform");
                indexUserId = cursor.getColumnIndex("userId");
                indexPublishTime = cursor.getColumnIndex("start_time");
                indexBookCoverLargeUrl = cursor.getColumnIndex("book_cover_larage");
            }
            else if(cloud_book_data_type == CLOUD_BOOK_DATA_TYPE.SUBSCRIBE) {
                indexURL = cursor.getColumnIndex("bookCoverLargeURL");
                indexBookId = cursor.getColumnIndex("bookId");
                indexIsbnId = cursor.getColumnIndex("ISBNId");
                isbnIndex = cursor.getColumnIndex("ISBNId");
                is18xIndex = cursor.getColumnIndex("orderById");
                seriesIndex = cursor.getColumnIndex("seriesNumber");
                indexFormat = cursor.getColumnIndex("format");
                multiCountIndex = cursor.getColumnIndex("multiCount");
                orderTypeIndex = cursor.getColumnIndex("orderType");
                indexBookName = cursor.getColumnIndex("bookName");
                indexMultiMedia = cursor.getColumnIndex("multiMedia");
                indexPublishTime = cursor.getColumnIndex("publishTime");
                isDownloadedIndex = cursor.getColumnIndex("isDownloaded");
            }
            else {
                indexIs18x = cursor.getColumnIndex("orderById");
                indexISBN = cursor.getColumnIndex("ISBNId");
                indexFormat = cursor.getColumnIndex("format");
                indexBookId = cursor.getColumnIndex("bookId");
                indexBookName = cursor.getColumnIndex("bookName");
                indexMultiMedia = cursor.getColumnIndex("multiMedia");
                indexorderType = cursor.getColumnIndex("orderType");
                indexPublishTime = cursor.getColumnIndex("publishTime");
                indexCPPublishTime = cursor.getColumnIndex("CPPublishTime");
                indexisDownloaded = cursor.getColumnIndex("isDownloaded");
                indexBookAuthor = cursor.getColumnIndex("bookAuthor");
                indexBookCoverLargeUrl = cursor.getColumnIndex("bookCoverLargeURL");
                indexIsSubscription = cursor.getColumnIndex("IsSubscription");
                // Trial-package cursors skip the series columns. Forcing -1 makes binding fall
                // back to "not a series" and "not a multi-book set".
                if(!isTrialPkg) {
                    indexSeries = cursor.getColumnIndex("seriesNumber");
                    indexMultiCount = cursor.getColumnIndex("multiCount");
                    indexIsSeriesDownloaded = cursor.getColumnIndex("isSeriesDownloaded");
                }
                else {
                    indexSeries = -1;
                    indexMultiCount = -1;
                    indexIsSeriesDownloaded = -1;
                }
            }
        }
        // A null cursor leaves every index field unchanged.
        return super.swapCursor(cursor);
    }

    @Override
    public int getItemCount() {
        // For example, 5 cursor rows give 6 positions: the header at 0 and rows 0 to 4 at
        // positions 1 to 5.
        return super.getItemCount()+1; // 添加一個以添加 header 的額外值
    }

    /**
     * A book's row keeps its id, the book id, when the list is loaded again, so the reload rebinds
     * the row's view in place instead of removing it, and a touch on the view is not lost.
     */
    @Override
    public long getItemId(int position) {
        // Position 3 reads cursor row 2. The header, or a row the cursor cannot reach, gets NO_ID.
        // A null book id hashes the text "null".
        return isPositionHeader(position) || !getCursor().moveToPosition(position - 1) ? RecyclerView.NO_ID : String.valueOf(getCursor().getString(indexBookId)).hashCode();
    }

    // Now define the types of View that are going to be displayed

    @Override
    public int getItemViewType(int position) {
        // Only position 0 is the header, whatever the cursor holds.
        if (isPositionHeader(position))
            return TYPE_HEADER;

        return TYPE_ITEM;
    }

    /**
     * Takes effect on the next swapCursor and the next bind. It does not refresh cells already
     * shown.
     */
    public void setCloudBookDataType(CLOUD_BOOK_DATA_TYPE dtp) {
        cloud_book_data_type = dtp;
    }

    /**
     * The login state is captured once here, not read again on each bind. isTrialPkg decides the
     * series columns at the next swapCursor.
     */
    public void setFlags(boolean is_trial_pkg, boolean is_fiction_pkg, boolean is_buy_pkg) {
        isTrialPkg = is_trial_pkg;
        isFictionPkg = is_fiction_pkg;
        isBuyPkg = is_buy_pkg;
        isLogin = PersonalLogic.getInstance().isLogin();
    }

    private boolean isPositionHeader (int position) {
        return position == 0;
    }

    /**
     * Only BUY_RECOMMEND and SUBSCRIBE get their own handling in this adapter. NORMAL, RECOMMEND
     * and BUY_RECENTLY all take the default column set and binding path.
     */
    public enum CLOUD_BOOK_DATA_TYPE {
        NORMAL,
        RECOMMEND,
        BUY_RECOMMEND,
        SUBSCRIBE,
        BUY_RECENTLY,
    }

    /**
     * Callbacks for the default binding path. Both are skipped when the adapter was built with a
     * null listener.
     */
    public interface ModuleBookCommonListener {
        void onOpenBookInfo(String bookId, AdapterExtraData data);
        void onClickFollow(String bookId);
    }

    /**
     * Common base so that one generic parameter covers both the header and the item holders.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View view) {
            super(view);
        }
    }

    public static class HeaderViewHolder extends ViewHolder {
        public HeaderViewHolder(final View itemView) {
            super(itemView);
        }
    }

    /**
     * Finds its child views once when it is created. Binding then only sets their content and
     * visibility.
     */
    public static class ItemViewHolder extends ViewHolder {

        public ConstraintLayout mainContainer;
        public ImageScaleView imgCover;
        public TextView tvOnlineDate;
        public ImageView imgFollow, imgFormatPDF;

        public ItemViewHolder(final View itemView) {
            super(itemView);
            mainContainer = itemView.findViewById(R.id.mainContainer);
            imgCover = itemView.findViewById(R.id.imgCover);
            imgFollow = itemView.findViewById(R.id.imgFollow);
            imgFormatPDF = itemView.findViewById(R.id.imgFormatPDF);
            tvOnlineDate = itemView.findViewById(R.id.tvOnlineDate);
        }
    }
}
