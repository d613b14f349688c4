/*
 * Binds a cursor of book rows into a grid of cover cards, each showing a cover, a PDF badge, an
 * online date and an optional follow icon. swapCursor looks up and caches column indices for each
 * new cursor, and onBindViewHolder reads the current row through them. A -1 index is treated as a
 * missing column, and the value falls back to a default. A card click sends its book id and an
 * AdapterExtraData built from the row to the listener, while the follow icon sends only the book
 * id. setFlags must run before swapCursor for the trial flag to decide whether series columns are
 * read.
 */
package com.cyvoria.eReader.adapter.module;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.adapter.data.AdapterExtraData;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.fragment.bookshelf.module.DATA_TYPE;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.util.TimeUtil;

public class ModeLatestCursorAdapter extends ModuleFullRecyclerViewAdapter {

    boolean isTrialPkg;
    boolean isFictionPkg;
    boolean isBuyPkg;
    boolean isLogin;
    boolean isShowFollow;
    String ga_category = "";
    String ga_action = "";
    String ga_label = "";

    /**
     * Callbacks for a card click, which carries the row's ISBN and flags, and for a follow icon
     * click.
     */
    public interface ModeLatestListener {
        void onOpenBookInfo(String bookId, AdapterExtraData data);
        void onClickFollow(String bookId);
    }

    private ModeLatestListener listener;
    private Activity activity;

    public ModeLatestCursorAdapter(Context context, Cursor cursor, ModeLatestListener listener, Activity activity, boolean isShowFollow, DATA_TYPE type) {
        super(context, cursor, type);
        isTrialPkg = false;
        isFictionPkg = false;
        isBuyPkg = false;
        isLogin = false;
        this.listener = listener;
        this.isShowFollow = isShowFollow;
        this.activity = activity;
    }

    /**
     * Also reads the login state at the time of the call.
     */
    public void setFlags(boolean isTrialPkg, boolean isFictionPkg, boolean isBuyPkg) {
        this.isTrialPkg = isTrialPkg;
        this.isFictionPkg = isFictionPkg;
        this.isBuyPkg = isBuyPkg;
        isLogin = PersonalLogic.getInstance().isLogin();
    }

    int indexBookId;
    int indexBookName;
    int indexPublishTime;
    int indexFormat;
    int indexMultiMedia;
    int indexBookAuthor;
    int indexBookCoverLargeUrl;
    int indexIs18x;
    int indexIsSubscription;
    int indexISBN;
    int indexIsbnId;
    int indexorderType;
    int indexCPPublishTime;
    int indexisDownloaded;
    int indexSeries;
    int indexIsSeriesDownloaded;
    int indexMultiCount;


    @Override
    public Cursor swapCursor(Cursor cursor) {
        if (cursor != null) {
            // This index feeds the is18 flag in onBindViewHolder, which is set when the column
            // value equals 18.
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

            // Trial packages set the series, multi-count and series-downloaded indices to -1, so
            // binding leaves isSeriesBook false and multiCount 0 for them.
            if (!this.isTrialPkg) {
                indexSeries = cursor.getColumnIndex("seriesNumber");
                indexMultiCount = cursor.getColumnIndex("multiCount");
                indexIsSeriesDownloaded = cursor.getColumnIndex("isSeriesDownloaded");
            } else {
                indexSeries = -1;
                indexMultiCount = -1;
                indexIsSeriesDownloaded = -1;
            }
        }
        return super.swapCursor(cursor);
    }

    @Override
    int getItemLayout() {
        return R.layout.module_alltype_item_v2;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor) {

        // Reset to BOOK on every bind, whatever type the constructor received.
        mType = DATA_TYPE.BOOK;
        int multiCount = 0;
        int multiMedia = 0;
        int isDownloaded = 0;

        ModuleFullRecyclerViewAdapter.ItemViewHolder itemHolder = (ModuleFullRecyclerViewAdapter.ItemViewHolder) holder;
        // INVISIBLE keeps the icon's space in the layout.
        itemHolder.imgBookFollow.setVisibility(this.isShowFollow ? View.VISIBLE : View.INVISIBLE);


        int screenWidth = SystemManager.getInstance().getScreenWidth();
        int cWidth = (int) mContext.getResources().getDimension(R.dimen.module_book_list_edge_margin);
        int dWidth = (int) mContext.getResources().getDimension(R.dimen.vertical_divider_height);
        // Card width is what remains of the screen after two edge margins and one divider between
        // each pair of columns. A width of 1080 with 40 margins, 20 dividers and 3 columns gives
        // (1080 - (80 + 40)) / 3 = 320.
        int width = (screenWidth - ((cWidth * 2) + (dWidth * (mSpanCount - 1)))) / mSpanCount;

        String bookId = cursor.getString(indexBookId);
        String bookName = cursor.getString(indexBookName);
        String bookCoverLargeUrl = cursor.getString(indexBookCoverLargeUrl);

        String publishTime = cursor.getString(indexPublishTime);
        String format = "0";
        // Columns missing from the cursor keep these defaults: format 0, an empty author and
        // subscription -1.
        if (indexFormat > -1) {
            format = cursor.getString(indexFormat);
        }
        String bookAuthor = "";
        if (indexBookAuthor > -1) {
            bookAuthor = cursor.getString(indexBookAuthor);
        }
        String mIsSubscription = "-1";
        if (indexIsSubscription > -1) {
            mIsSubscription = cursor.getString(indexIsSubscription);
        }

        boolean isSeriesBook = false;
        if (indexSeries > -1) {
            // A series number above 1 marks a series book, and later a multiCount above 1 marks a
            // multiple book.
            isSeriesBook = cursor.getInt(indexSeries) > 1;
        }

        String bookISBN = cursor.getString(indexISBN);

        multiCount = 0;
        if (indexMultiCount > -1) {
            multiCount = cursor.getInt(indexMultiCount);
        }

        multiMedia = 0;
        if (indexMultiMedia > -1) {
            multiMedia = cursor.getInt(indexMultiMedia);
        }

        boolean is18 = false;
        if (indexIs18x > -1) {
            if (cursor.getInt(indexIs18x) == 18) {
                is18 = true;
            }
        }

        boolean isGeneralBook = false;
        if (indexorderType > -1) {
            int type = cursor.getInt(indexorderType);
            // Only an orderType of 0 counts as a general book.
            if (type == 0) {
                isGeneralBook = true;
            }
        }

        String CPPublishTime = indexCPPublishTime > -1 ? cursor.getString(indexCPPublishTime) : null;

        if (indexisDownloaded > -1) {
            isDownloaded = cursor.getInt(indexisDownloaded);
        }

        ViewGroup.LayoutParams params = itemHolder.bookContainer.getLayoutParams();
        if (mIsPad) {
            params.width = width;
            // Height follows width by a fixed ratio that differs on pads. A width of 320 gives 427
            // on a pad and 426 otherwise, after truncation.
            params.height = (int) (params.width * 1.3363637f);
        } else {
            params.width = width;
            params.height = (int) (params.width * 1.3333334f);
        }
        itemHolder.bookContainer.setLayoutParams(params);

        // A null CPPublishTime is skipped here. Any date shown from it is hidden again below, so the
        // publish-time result is what stays visible.
        if (CPPublishTime != null && CPPublishTime.length() >= 10) {
            String validDate = CPPublishTime.substring(0, 10);
            boolean isValidDate = validDate.matches("\\d{4}-\\d{2}-\\d{2}");
            if (isValidDate) {
                itemHolder.tvOnlineDate.setVisibility(View.VISIBLE);
                itemHolder.tvOnlineDate.setText(validDate);
            } else {
                itemHolder.tvOnlineDate.setVisibility(View.GONE);
            }
        }

        // Built fresh on each bind and captured by the click lambda, so a click reports this row's
        // values rather than wherever the cursor has moved since.
        AdapterExtraData data = new AdapterExtraData();
        data.isbn = bookISBN;
        data.is18X = is18;
        data.isMultipleBook = (multiCount > 1);
        data.isGeneralBook = isGeneralBook;
        data.isSeriesBook = isSeriesBook;

        boolean isPDF = BookShelfLogic.getInstance().isPDFFormat(format);
        itemHolder.imgFormatPDF.setVisibility(isPDF ? View.VISIBLE : View.GONE);

        // When there is no URL, any pending load is cleared and the default cover is shown.
        if (bookCoverLargeUrl != null && bookCoverLargeUrl.length() > 0) {
            // The cover is requested at the card size set above. The default cover shows while
            // loading, for a null model and on error.
            Glide.with(getContext())
                    .load(bookCoverLargeUrl)
                    .placeholder(R.drawable.def_chapter)
                    .fallback(R.drawable.def_chapter)
                    .error(R.drawable.def_chapter)
                    .override(params.width,params.height)
                    .into(itemHolder.imgBookCover);
        } else {
            // Clearing first stops an earlier request on a recycled view from replacing the
            // default cover afterwards.
            Glide.with(getContext()).clear(itemHolder.imgBookCover);
            itemHolder.imgBookCover.setImageResource(R.drawable.def_chapter);
        }
        itemHolder.tvOnlineDate.setVisibility(View.GONE);
        // publishTime is parsed as a number, so a non-numeric value throws NumberFormatException.
        // The date is shown only if its first ten characters are four digits, two and two
        // separated by dashes. Otherwise the label stays hidden.
        if (publishTime != null && publishTime.length() > 0) {
            String formattedDate = TimeUtil.convertSecondsTimestampToDateFormat(Long.parseLong(publishTime));
            if (formattedDate.length() > 0) {
                if (formattedDate.length() >= 10) {
                    String validDate = formattedDate.substring(0, 10);
                    boolean isValidDate = validDate.matches("\\d{4}-\\d{2}-\\d{2}");
                    if (isValidDate) {
                        itemHolder.tvOnlineDate.setVisibility(View.VISIBLE);
                        itemHolder.tvOnlineDate.setText(validDate);
                    }
                }
            }
        }

        // A null subscription value becomes -1 so that equalsIgnoreCase is never called on null.
        // Only "1" shows the followed icon.
        String finalMIsSubscription = mIsSubscription != null ? mIsSubscription : "-1";
        itemHolder.mainContainer.setOnClickListener(v -> {
            if (listener != null) {
                listener.onOpenBookInfo(bookId, data);
            }
        });

        if (isShowFollow) {
            // E-paper mode switches to the _e icon set for both the followed and unfollowed
            // states.
            if (UserPreferencesManager.getInstance().getPrefEPaperMode()) {
                itemHolder.imgBookFollow.setImageResource(finalMIsSubscription.equalsIgnoreCase("1") ? R.drawable.icon_follow_e : R.drawable.icon_unfollow_e);
            } else {
                itemHolder.imgBookFollow.setImageResource(finalMIsSubscription.equalsIgnoreCase("1") ? R.drawable.icon_follow : R.drawable.icon_unfollow);
            }
            // The follow listener is attached only when the icon is shown.
            itemHolder.imgBookFollow.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onClickFollow(bookId);
                }
            });
        }
    }
}
