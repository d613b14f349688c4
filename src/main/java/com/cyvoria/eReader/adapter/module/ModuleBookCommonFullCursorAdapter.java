/*
 * Binds book rows from a Cursor into grid cells of a RecyclerView, with column lookup and
 * rendering chosen by a CLOUD_BOOK_DATA_TYPE mode. swapCursor looks up the column indices once per
 * cursor, based on the mode and the trial flag. onBindViewHolder then reads each row through those
 * cached indices, sizes the cover cell from screen width and span count, loads the cover with
 * Glide, and may show a date and a follow icon. BUY_RECOMMEND rows log analytics and open
 * ExchangeOTPActivity on tap, while NORMAL, RECOMMEND and BUY_RECENTLY rows hand taps to the
 * listener. setCloudBookDataType and setFlags should run before swapCursor, because the indices
 * are only recomputed on a swap.
 */
package com.cyvoria.eReader.adapter.module;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.activity.ExchangeOTPActivity;
import com.cyvoria.eReader.adapter.data.AdapterExtraData;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.fragment.bookshelf.module.DATA_TYPE;
import com.cyvoria.eReader.manager.BookLogManager;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.util.ShePair;
import com.cyvoria.eReader.util.TimeUtil;

/**
 * Cursor-backed grid adapter whose per-row behaviour depends on cloud_book_data_type and on the
 * flags passed to setFlags.
 */
public class ModuleBookCommonFullCursorAdapter extends ModuleFullRecyclerViewAdapter {

    /**
     * Receives taps on the cover and the follow icon. Calls are skipped when this is null.
     */
    private ModuleBookCommonListener listener;

    /**
     * Callbacks for non-BUY_RECOMMEND, non-SUBSCRIBE rows. Both receive the value read from the
     * bookId column.
     */
    public interface ModuleBookCommonListener {
        void onOpenBookInfo(String bookId, AdapterExtraData data);
        void onClickFollow(String bookId);
    }

    /**
     * Used to resolve analytics strings and to start the OTP exchange activity from BUY_RECOMMEND
     * taps.
     */
    private Activity activity;

    /**
     * Column positions cached by swapCursor. getColumnIndex returns -1 for a missing column, so
     * many reads below check for -1 before reading.
     */
    int indexActive, indexBookAuthor, indexBookId, indexBookName, indexDataId, indexDevice, indexEndTime, indexPcLink, indexPlatform, indexUserId;
    int indexIs18x, indexorderType;
    int indexISBN, indexPublishTime, indexIsbnId, isDownloadedIndex, isbnIndex, is18xIndex, seriesIndex, indexFormat, multiCountIndex, orderTypeIndex;
    int indexBookCoverLargeUrl, indexURL;
    int indexIsSubscription;
    int indexSeries, indexMultiMedia, indexMultiCount;
    int indexCPPublishTime;
    int indexisDownloaded, indexIsSeriesDownloaded;

    /**
     * Defaults to NORMAL. It picks both the column set in swapCursor and the bind branch, so it
     * must match the cursor being swapped in.
     */
    private CLOUD_BOOK_DATA_TYPE cloud_book_data_type = CLOUD_BOOK_DATA_TYPE.NORMAL;

    public void setCloudBookDataType(CLOUD_BOOK_DATA_TYPE cloud_book_data_type) {
        this.cloud_book_data_type = cloud_book_data_type;
    }

    /**
     * Analytics fields kept on the adapter, so a value set by one tap stays for the next tap
     * unless it is overwritten.
     */
    String ga_category = "", ga_action = "", ga_label = "";
    boolean isTrialPkg = false;
    boolean isFictionPkg = false;
    boolean isBuyPkg = false;
    boolean isLogin = false;
    boolean isShowFollow = false;

    /**
     * isShowFollow controls whether the follow icon is shown and wired for non-BUY_RECOMMEND rows.
     */
    public ModuleBookCommonFullCursorAdapter(Context context, Cursor c, ModuleBookCommonListener listener, Activity activity, boolean isShowFollow, DATA_TYPE dataType) {
        super(context, c, dataType);
        this.listener = listener;
        this.isShowFollow = isShowFollow;
        this.activity = activity;
    }

    /**
     * Stores the package flags and takes a snapshot of the login state at call time. isTrialPkg
     * only affects indices at the next swapCursor.
     */
    public void setFlags(boolean isTrialPkg, boolean isFictionPkg, boolean isBuyPkg){
        this.isTrialPkg = isTrialPkg;
        this.isFictionPkg = isFictionPkg;
        this.isBuyPkg = isBuyPkg;
        this.isLogin = PersonalLogic.getInstance().isLogin();
    }

    /**
     * Every row, in every mode, inflates the same item layout.
     */
    @Override
    int getItemLayout(){
        return R.layout.module_alltype_item_v2;
    }

    /**
     * Looks up the column positions for the new cursor before handing it to the superclass, so
     * binds that follow use matching indices.
     */
    @Override
    public Cursor swapCursor(Cursor cursor) {

        // For a null cursor, lookup is skipped and the old indices stay until a real cursor
        // arrives.
        if (cursor != null) {
            // BUY_RECOMMEND cursors use snake_case columns, and start_time is stored in
            // indexPublishTime.
            if (cloud_book_data_type == CLOUD_BOOK_DATA_TYPE.BUY_RECOMMEND) {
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
                indexBookCoverLargeUrl  = cursor.getColumnIndex("book_cover_larage");
            } else if (cloud_book_data_type == CLOUD_BOOK_DATA_TYPE.SUBSCRIBE) {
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
            } else {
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
                // For trial packages the series, multi-count and series-download columns are
                // forced to -1, so binding falls back to seriesNumber 0 and multiCount 0.
                if(!isTrialPkg) {
                    indexSeries = cursor.getColumnIndex("seriesNumber");
                    indexMultiCount = cursor.getColumnIndex("multiCount");
                    indexIsSeriesDownloaded = cursor.getColumnIndex("isSeriesDownloaded");
                }else{
                    indexSeries = -1;
                    indexMultiCount = -1;
                    indexIsSeriesDownloaded = -1;
                }
            }

        }
        return super.swapCursor(cursor);
    }

    /**
     * Reads the current row and sets up the cell. SUBSCRIBE rows get only the follow-icon
     * visibility here.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, Cursor cursor) {
        // Book
        mType = DATA_TYPE.BOOK;

        ItemViewHolder holder = (ItemViewHolder) viewHolder;
        // This is the default visibility; the BUY_RECOMMEND branch hides the icon again below.
        holder.imgBookFollow.setVisibility(this.isShowFollow ? View.VISIBLE : View.INVISIBLE );

        // The cast binds to each dimension before the multiply. With a 16px edge margin, an 8px
        // divider and 3 spans: 16*2 + 8*2 = 48.
        int iHorizontalSpace = (int) mContext.getResources().getDimension(R.dimen.module_book_list_edge_margin) * 2 +
                (int) mContext.getResources().getDimension(R.dimen.vertical_divider_height) * (mSpanCount - 1);
        int mDeviceWidth = SystemManager.getInstance().getScreenWidth() - iHorizontalSpace;
        // Continuing the example: a 1080px screen gives 1080 - 48 = 1032px, and 1032 / 3 = 344px
        // per cover.
        int iBookCoverWidth = mDeviceWidth / mSpanCount;

        if (cloud_book_data_type == CLOUD_BOOK_DATA_TYPE.BUY_RECOMMEND) {

            String bookId = cursor.getString(indexBookId);
            String book_name = cursor.getString(indexBookName);
            String bookCoverLargeURL = cursor.getString(indexBookCoverLargeUrl);
            String start_time = cursor.getString(indexPublishTime);
            String pcLink = cursor.getString(indexPcLink);

            // Recommended-purchase rows never show the follow icon, even when isShowFollow is
            // true.
            holder.imgBookFollow.setVisibility(View.GONE);

            // A cover is only requested when the URL is non-empty.
            if (bookCoverLargeURL != null && bookCoverLargeURL.length() > 0) {

                Glide.with(getContext())
                        .load(bookCoverLargeURL) // 圖片 URL
                        .placeholder(R.drawable.def_chapter) // 占位圖
                        .fallback(R.drawable.def_chapter) // 找不到圖時的預設圖
                        .error(R.drawable.def_chapter) // 下載失敗時
                        .override(params.width, params.height) // 強制寬高並縮圖，節省記憶體!
                        .into(holder.imgBookCover); // 顯示到 ImageView
            }

            holder.tvOnlineDate.setVisibility(View.GONE);

            // Logs a click event and a Firebase event, then opens ExchangeOTPActivity with the
            // store link and a tracking query string.
            holder.mainContainer.setOnClickListener(v -> {
                ShePair page = UserPreferencesManager.getInstance().getUserLastSelectedPkg();
                // Last selected package "0" logs under the purchased-books name. Any other value
                // logs under the editor's-picks name.
                String eventName = page.first.equals("0") ? "購買的書/推薦購買" : "編輯嚴選/看好書";
                BookLogManager.getInstance().saveLogNewHomeClickEvent(eventName, "link", pcLink);

                // Only "0" and "-1" set ga_category. For any other package, the value left by an
                // earlier tap is sent.
                if (page.first.equals("0")) {
                    ga_category = activity.getString(R.string.category_buy) + "_" + activity.getString(R.string.category_recommendbuy);
                } else if (page.first.equals("-1")) { //Trial Page
                    ga_category = activity.getString(R.string.category_trial) + "_" + activity.getString(R.string.mainpage_module_recommend_book);
                }
                ga_action = activity.getString(R.string.action_open);
                ga_label = pcLink;
                HBApplication.setFirebaseLogEvent(ga_category, ga_action, ga_label, "");

                // Each parameter starts with "&", and utm_content carries the row's book id.
                StringBuilder utmStr = new StringBuilder();
                utmStr.append("&utm_source=HamiBook");
                utmStr.append("&utm_medium=BookList");
                utmStr.append("&utm_campaign=Book");
                utmStr.append("&utm_content=" + bookId);

                Intent intent = new Intent(activity, ExchangeOTPActivity.class);
                intent.putExtra("bookStoreAddress",  pcLink);
                intent.putExtra("utmStr",  utmStr.toString());
                activity.startActivity(intent);
            });
        } else if (cloud_book_data_type != CLOUD_BOOK_DATA_TYPE.SUBSCRIBE) {
            String internetFullPath = cursor.getString(indexBookId);
            String bookNameText = cursor.getString(indexBookName);
            String coverURL = cursor.getString(indexBookCoverLargeUrl);

            String start_time = cursor.getString(indexPublishTime);

            // Defaults when a column is absent: format "0", empty author, and subscription "-1",
            // which shows the unfollow icon.
            String bookFormat = "0";
            if (indexFormat > -1) {
                bookFormat = cursor.getString(indexFormat);
            }

            String bookAuthor = "";
            if (indexBookAuthor > -1)
                bookAuthor = cursor.getString(indexBookAuthor);

            String IsSubscription = "-1";
            if (indexIsSubscription > -1)
                IsSubscription = cursor.getString(indexIsSubscription);

            int seriesNumber = 0;
            boolean isSeries = false;
            if (indexSeries > -1)
                seriesNumber = cursor.getInt(indexSeries);

            // Only a series number of 2 or more marks a series book. A value of 1 or 0 does not.
            if (seriesNumber > 1)
                isSeries = true;

            String isbn = cursor.getString(indexISBN);

            int multiCount = 0;
            if (indexMultiCount > -1)
                multiCount = cursor.getInt(indexMultiCount);

            int multiMedia = 0;
            if (indexMultiMedia > -1)
                multiMedia = cursor.getInt(indexMultiMedia);

            // The 18+ flag means the orderById column holds 18. A general book means orderType is
            // 0. Each is false when its column is missing.
            boolean is18x = indexIs18x > -1 && cursor.getInt(indexIs18x) == 18;
            boolean isGeneralBook = indexorderType > -1 && cursor.getInt(indexorderType) == 0;

            String cpPublishTime = cursor.getString(indexCPPublishTime);

            int isDownloaded = 0;
            if(indexisDownloaded > -1)
                isDownloaded =  cursor.getInt(indexisDownloaded);

            // On a phone the cell height is width * 4/3, so 344 gives 458. On a pad the ratio is
            // 1.3363637, so 344 gives 459.
            ViewGroup.LayoutParams params = holder.bookContainer.getLayoutParams();
            if (mIsPad) {
                params.width = iBookCoverWidth;
                params.height = (int) (params.width * 1.3363637F);
            } else {
                params.width = iBookCoverWidth;
                params.height = (int) (params.width * ((float) 4 / 3));
            }
            holder.bookContainer.setLayoutParams(params);

            // Shows the first ten characters of CPPublishTime only when they have the yyyy-MM-dd
            // shape.
            if (cpPublishTime != null && cpPublishTime.length() >= 10) {
                String dateString2 = cpPublishTime.substring(0, 10);
                //DATE 正規表達式
                if (dateString2.matches("\\d{4}-\\d{2}-\\d{2}")) {
                    holder.tvOnlineDate.setVisibility(View.VISIBLE);
                    holder.tvOnlineDate.setText(dateString2);
                } else {
                    holder.tvOnlineDate.setVisibility(View.GONE);
                }
            }

            // Built per bind and captured by the click lambda, so each cell passes its own row's
            // details.
            AdapterExtraData data = new AdapterExtraData();
            data.isbn = isbn;
            data.is18X = is18x;
            // A multiCount above 1 marks a multi-volume book.
            data.isMultipleBook = multiCount > 1;
            data.isGeneralBook = isGeneralBook;
            data.isSeriesBook = isSeries;

            // The PDF badge depends only on the format string, as judged by BookShelfLogic.
            boolean isPDF = BookShelfLogic.getInstance().isPDFFormat(bookFormat);
            holder.imgFormatPDF.setVisibility(isPDF ? View.VISIBLE : View.GONE);

            if (coverURL != null && coverURL.length() > 0) {

                Glide.with(getContext())
                        .load(coverURL) // 圖片 URL
                        .placeholder(R.drawable.def_chapter) // 占位圖
                        .fallback(R.drawable.def_chapter) // 找不到圖時的預設圖
                        .error(R.drawable.def_chapter) // 下載失敗時
                        .override(params.width, params.height) // 強制寬高並縮圖
                        .into(holder.imgBookCover); // 顯示到 ImageView
            }

            // The date label is hidden here and only shown again when the start_time check below
            // passes.
            holder.tvOnlineDate.setVisibility(View.GONE);
            // RECOMMEND and BUY_RECENTLY rows never show the publish date.
            if (cloud_book_data_type != CLOUD_BOOK_DATA_TYPE.RECOMMEND
                    && cloud_book_data_type != CLOUD_BOOK_DATA_TYPE.BUY_RECENTLY
                    && start_time != null && start_time.length() > 0) {
                // start_time must be a numeric seconds timestamp. Long.parseLong throws
                // NumberFormatException otherwise.
                String strDate = TimeUtil.convertSecondsTimestampToDateFormat(Long.parseLong(start_time));

                // The converted text must be at least ten characters long and start with
                // yyyy-MM-dd before it is shown.
                if (strDate.length() > 0) {
                    if (strDate.length() >= 10) {
                        String dateString = strDate.substring(0, 10);
                        //DATE 正規表達式
                        if (dateString.matches("\\d{4}-\\d{2}-\\d{2}")) {
                            holder.tvOnlineDate.setVisibility(View.VISIBLE);
                            holder.tvOnlineDate.setText(dateString);
                        }
                    }
                }
            }

            // The row's values are captured as effectively-final locals, so a recycled holder gets
            // a new listener with the current row's id.
            holder.mainContainer.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onOpenBookInfo(internetFullPath, data);
                }
            });

            // A subscription value of "1", in any case, picks the followed icon. E-paper mode uses
            // the _e drawable variants.
            if(this.isShowFollow) {
                if (UserPreferencesManager.getInstance().getPrefEPaperMode()) {
                    holder.imgBookFollow.setImageResource(IsSubscription.equalsIgnoreCase("1") ? R.drawable.icon_follow_e : R.drawable.icon_unfollow_e);
                } else {
                    holder.imgBookFollow.setImageResource(IsSubscription.equalsIgnoreCase("1") ? R.drawable.icon_follow : R.drawable.icon_unfollow);
                }

                // Only wired when isShowFollow is true. Otherwise any listener left from earlier
                // binds on this holder stays in place.
                holder.imgBookFollow.setOnClickListener(v -> {
                    if (listener != null) {
                        listener.onClickFollow(internetFullPath);
                    }
                });
            }
        }

    }

    /**
     * Selects both the column names read in swapCursor and the binding branch in onBindViewHolder.
     */
    public enum CLOUD_BOOK_DATA_TYPE
    {
        NORMAL,             // 一般書圖
        RECOMMEND,          // 推薦書展 - 特殊作法
        BUY_RECOMMEND,          // 購買推薦 - 特殊作法
        SUBSCRIBE,          // 我的最愛
        /**
         * Binds like NORMAL, except that the publish date from start_time is not shown.
         */
        BUY_RECENTLY,
    }

}
