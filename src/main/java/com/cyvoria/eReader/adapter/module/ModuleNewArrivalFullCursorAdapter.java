/*
 * Binds rows of one mixed cursor to grid cells built from a single layout that holds a book, an
 * audio and an OMIA container, showing one container per row by the integer "type" column.
 * swapCursor must see the cursor first: it looks up every column index by name, and binding then
 * reads values by those stored positions. For book and audio rows, binding loads the cover with
 * Glide, picks a follow or unfollow icon from the "IsSubscription" column, and attaches click
 * handlers that pass the row's ids to the matching listener. For other types, binding only resizes
 * the OMIA cover and container from the computed grid cell width.
 */
package com.cyvoria.eReader.adapter.module;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.adapter.data.AdapterExtraData;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.fragment.bookshelf.module.DATA_TYPE;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.db.BookDBManager;

/**
 * Each bind also writes the inherited mType with the kind of the row just bound, so after a bind
 * it reflects the most recently bound row.
 */
public class ModuleNewArrivalFullCursorAdapter extends ModuleFullRecyclerViewAdapter {
    private ModuleNewArrivalBookListener bookListener;
    private ModuleNewArrivalAudioListener audioListener;
    private ModuleNewArrivalOmiaListener omiaListener;

    /**
     * Column position of "type". Like every index below, it stays 0 until swapCursor receives a
     * non-null cursor.
     */
    int indextype;

    /**
     * Column positions looked up by name in swapCursor. Book rows and audio rows each read their
     * own subset of these, and both read indexIsSubscription.
     */
    int indexpackageId;
    int indexbookId;
    int indexcategoryId;
    int indexISBNId;
    int indexISBNName;
    int indexallformat;
    int indexbookName;
    int indexbookAuthor;
    int indexbookCP;
    int indexbookCoverURL;
    int indexbookCoverLargeURL;
    int indexbookCoverHugeURL;
    int indexbookCoverGiantURL;
    int indexformat;
    int indexlastModifiedTime;
    int indexbookNamePinyin;
    int indexbookAuthorPinyin;
    int indexbookCPPinyin;
    int indexdescription;
    int indexbookVersion;
    int indexsubCategoryId;
    int indexmultiMedia;
    int indexextraCategoryId;
    int indexttsflag;
    int indexspecial_reader;
    int indexbook_orderTime;

    int indexuniqueId;

    int indexori_categoryId;
    int indexproduct_id;
    int indexproduct_name;
    int indexcover_path;
    int indexauthor;
    int indexauthor_ori;
    int indexcp;
    int indexcp_ori;
    int indexdesc;
    int indexonline_date;
    int indexoffline_date;
    int indexreleased;
    int indexlayer_1_seq;

    int indexIsSubscription;

    /**
     * The three listeners may be null. Each click handler checks its listener before calling it,
     * so a null listener turns that kind of click into a no-op.
     */
    public ModuleNewArrivalFullCursorAdapter(Context context, Cursor c, ModuleNewArrivalBookListener bookListener,
                                             ModuleNewArrivalAudioListener audioListener, ModuleNewArrivalOmiaListener omiaListener,DATA_TYPE type) {
        super(context, c,type);
        this.bookListener = bookListener;
        this.audioListener = audioListener;
        this.omiaListener = omiaListener;
    }

    @Override
    int getItemLayout() {
        return R.layout.module_alltype_item_v2;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor) {
        ItemViewHolder viewHolder = (ItemViewHolder) holder;
        // Type 0 shows the book container, 1 the audio container and 3 the OMIA container. Any
        // other value hides all three here, although the final else branch below makes the OMIA
        // container visible again.
        int type = cursor.getInt(indextype);
        viewHolder.bookContainer.setVisibility(type == 0 ? View.VISIBLE : View.GONE);
        viewHolder.audioContainer.setVisibility(type == 1 ? View.VISIBLE : View.GONE);
        viewHolder.omiaContainer.setVisibility(type == 3 ? View.VISIBLE : View.GONE);

        int screenWidth = SystemManager.getInstance().getScreenWidth();
        // The cast applies before the doubling, so a margin dimension of 16.6px gives 16 and then
        // 32, not 33.
        int screenMargin = (int) mContext.getResources().getDimension(R.dimen.module_book_list_edge_margin) * 2;
        int spacing = (int) mContext.getResources().getDimension(R.dimen.vertical_divider_height);
        // Cell width is the screen width, minus both edge margins and the gaps between columns,
        // divided by the span count. For example, 1080px wide with margins totalling 32, spacing 8
        // and 3 spans gives (1080 - (32 + 16)) / 3 = 344.
        int itemWidth = (screenWidth - (screenMargin + spacing * (mSpanCount - 1))) / mSpanCount;
        boolean isPad = mIsPad;
        ViewGroup.LayoutParams laBackground;
        String isbnId = cursor.getString(indexISBNId);
        // A new object is created per row, because the book click lambda keeps it. Sharing one
        // object would let a later bind change data already handed to an earlier row's handler.
        AdapterExtraData extraBookData = new AdapterExtraData();
        extraBookData.isbn = isbnId;
        extraBookData.is18X = false;
        // is18X starts false on every row and is set true only by the category or ISBN check
        // below. isSeriesBook is true for every row bound here.
        extraBookData.isSeriesBook = true;
        boolean isEPaperMode = UserPreferencesManager.getInstance().getPrefEPaperMode();
        if (type == 0) {
            mType = DATA_TYPE.BOOK;
            String bookId = cursor.getString(indexbookId);
            String categoryId = cursor.getString(indexcategoryId);
            String bookCoverLargeURL = cursor.getString(indexbookCoverLargeURL);
            String isSubscription = cursor.getString(indexIsSubscription);
            String formatId = cursor.getString(indexformat);
            // The row counts as 18X if either its category id or its ISBN passes the same check.
            if (BookDBManager.is18xCategoryOrIsbn(categoryId)
                    || BookDBManager.is18xCategoryOrIsbn(isbnId)) {
                extraBookData.is18X = true;
            }
            boolean isPDFFormat = BookShelfLogic.getInstance().isPDFFormat(formatId);
            viewHolder.imgFormatPDF.setVisibility(isPDFFormat ? View.VISIBLE : View.GONE);

            // "0" means the book is not subscribed
            boolean isNotSubscribed = isSubscription.equalsIgnoreCase("0");
            int resIcon;
            // E-paper mode uses the "_e" icon variants. Any subscription value other than "0",
            // compared ignoring case, shows the followed icon.
            if (isEPaperMode) {
                resIcon = isNotSubscribed ? R.drawable.icon_unfollow_e : R.drawable.icon_follow_e;
            } else {
                resIcon = isNotSubscribed ? R.drawable.icon_unfollow : R.drawable.icon_follow;
            }
            viewHolder.imgBookFollow.setImageResource(resIcon);
            // With no cover URL the pending load is cleared and the default cover is shown in
            // place of the previous row's cover image.
            if (bookCoverLargeURL != null && !bookCoverLargeURL.isEmpty()) {
                // Glide decodes the cover at the book container's layout-param size, not at the
                // image view's own size.
                laBackground = viewHolder.bookContainer.getLayoutParams();
                Glide.with(getContext())
                        .load(bookCoverLargeURL)
                        .placeholder(R.drawable.def_chapter)
                        .fallback(R.drawable.def_chapter)
                        .error(R.drawable.def_chapter)
                        .override(laBackground.width, laBackground.height)
                        .into(viewHolder.imgBookCover);
            } else {
                Glide.with(getContext()).clear(viewHolder.imgBookCover);
                viewHolder.imgBookCover.setImageResource(R.drawable.def_chapter);
            }
            String bookOrderTime = cursor.getString(indexbook_orderTime);
            // The label is shown only when the first ten characters have the shape of four digits,
            // a dash, two digits, a dash and two digits. It then shows those ten characters and
            // drops the rest. A null or shorter value, or any other shape, hides the label so a
            // recycled view does not keep the previous row's date.
            if (bookOrderTime != null && bookOrderTime.length() >= 10) {
                String onlineDate = bookOrderTime.substring(0, 10);
                if (onlineDate.matches("\\d{4}-\\d{2}-\\d{2}")) {
                    viewHolder.tvOnlineDate.setVisibility(View.VISIBLE);
                    viewHolder.tvOnlineDate.setText(onlineDate);
                } else {
                    viewHolder.tvOnlineDate.setVisibility(View.GONE);
                }
            } else {
                viewHolder.tvOnlineDate.setVisibility(View.GONE);
            }
            // The lambdas capture this row's ids at bind time, so a click reports this row even
            // after the cursor has moved. Each bind replaces the handlers left on a recycled view.
            viewHolder.bookContainer.setOnClickListener((View view) -> {
                if (bookListener != null) {
                    bookListener.onClickBook(categoryId, bookId, extraBookData);
                }
            });
            viewHolder.imgBookFollow.setOnClickListener((View view) -> {
                if (bookListener != null) {
                    bookListener.onFollowBook(bookId);
                }
            });
        } else if (type == 1) {
            // Audio rows take their ids and cover from the product columns, not from the book
            // columns.
            mType = DATA_TYPE.AUDIO;
            String productId = cursor.getString(indexproduct_id);
            String oriCategoryId = cursor.getString(indexori_categoryId);
            String coverPath = cursor.getString(indexcover_path);
            String packageId = cursor.getString(indexpackageId);
            String productName = cursor.getString(indexproduct_name);
            // Same rule as for books: "0" means not followed, and any other value shows the
            // followed icon.
            boolean isNotSubscribed = cursor.getString(indexIsSubscription).equalsIgnoreCase("0");
            int resIcon;
            if (isEPaperMode) {
                resIcon = isNotSubscribed ? R.drawable.icon_unfollow_e : R.drawable.icon_follow_e;
            } else {
                resIcon = isNotSubscribed ? R.drawable.icon_unfollow : R.drawable.icon_follow;
            }
            viewHolder.imgAudioFollow.setImageResource(resIcon);
            if (coverPath != null && !coverPath.isEmpty()) {
                laBackground = viewHolder.audioContainer.getLayoutParams();
                Glide.with(getContext())
                        .load(coverPath)
                        .placeholder(R.drawable.def_chapter)
                        .fallback(R.drawable.def_chapter)
                        .error(R.drawable.def_chapter)
                        .override(laBackground.width, laBackground.height)
                        .into(viewHolder.imgAudioCover);
            } else {
                Glide.with(getContext()).clear(viewHolder.imgAudioCover);
                viewHolder.imgAudioCover.setImageResource(R.drawable.def_chapter);
            }
            viewHolder.audioContainer.setOnClickListener((View view) -> {
                if (audioListener != null) {
                    audioListener.onClickAudio(oriCategoryId, productId);
                }
            });
            // Following an audio item passes the category, product, package and name. The click
            // handler above passes only the category and product.
            viewHolder.imgAudioFollow.setOnClickListener((View view) -> {
                if (audioListener != null) {
                    audioListener.onFollowAudio(oriCategoryId, productId, packageId, productName);
                }
            });
        } else {
            // This branch takes every type other than 0 and 1. The visibility checks force the
            // OMIA layout on whatever type value the row has.
            mType = DATA_TYPE.OMIA;
            if (viewHolder.bookContainer.getVisibility() == View.VISIBLE) {
                viewHolder.bookContainer.setVisibility(View.GONE);
            }
            if (viewHolder.audioContainer.getVisibility() == View.VISIBLE) {
                viewHolder.audioContainer.setVisibility(View.GONE);
            }
            if (viewHolder.omiaContainer.getVisibility() == View.GONE) {
                viewHolder.omiaContainer.setVisibility(View.VISIBLE);
            }
            ViewGroup.LayoutParams llCoverParams = viewHolder.imgOmiaCover.getLayoutParams();
            ViewGroup.LayoutParams llContainerParams = viewHolder.omiaContainer.getLayoutParams();
            ViewGroup.LayoutParams laBottomParams = viewHolder.rlOmiaBottom.getLayoutParams();
            // The OMIA cover takes the container's width, and its heights are fractions of the
            // cell width. With a 344px cell, a pad gets cover 186, container 258 and bottom 65
            // (344*56/294 = 65.5, truncated). A phone gets cover 185 (185.76 truncated), container
            // 258 and bottom 72.
            if (mIsPad) {
                llCoverParams.width = llContainerParams.width;
                llCoverParams.height = (int) ((float) itemWidth * 39 / 72);
                llContainerParams.height = (int) ((float) itemWidth * 3 / 4);
                laBottomParams.height = (int) ((float) itemWidth * 56 / 294);
            } else {
                llCoverParams.width = llContainerParams.width;
                llCoverParams.height = (int) ((float) itemWidth * 27 / 50);
                llContainerParams.height = (int) ((float) itemWidth * 3 / 4);
                laBottomParams.height = (int) ((float) itemWidth * 21 / 100);
            }
            // The modified params are set back on the views so they are laid out again at the new
            // sizes.
            viewHolder.imgOmiaCover.setLayoutParams(llCoverParams);
            viewHolder.omiaContainer.setLayoutParams(llContainerParams);
        }
    }

    @Override
    public Cursor swapCursor(Cursor cursor) {
        if (cursor != null) {
            // Each lookup throws IllegalArgumentException if the column is absent, so the cursor
            // must carry every name listed here, for all row types alike.
            indextype = cursor.getColumnIndexOrThrow("type");
            indexpackageId = cursor.getColumnIndexOrThrow("packageId");
            indexbookId = cursor.getColumnIndexOrThrow("bookId");
            indexcategoryId = cursor.getColumnIndexOrThrow("categoryId");
            indexISBNId = cursor.getColumnIndexOrThrow("ISBNId");
            indexISBNName = cursor.getColumnIndexOrThrow("ISBNName");
            indexallformat = cursor.getColumnIndexOrThrow("allformat");
            indexbookName = cursor.getColumnIndexOrThrow("bookName");
            indexbookAuthor = cursor.getColumnIndexOrThrow("bookAuthor");
            indexbookCP = cursor.getColumnIndexOrThrow("bookCP");
            indexbookCoverURL = cursor.getColumnIndexOrThrow("bookCoverURL");
            indexbookCoverLargeURL = cursor.getColumnIndexOrThrow("bookCoverLargeURL");
            indexbookCoverHugeURL = cursor.getColumnIndexOrThrow("bookCoverHugeURL");
            indexbookCoverGiantURL = cursor.getColumnIndexOrThrow("bookCoverGiantURL");
            indexformat = cursor.getColumnIndexOrThrow("format");
            indexlastModifiedTime = cursor.getColumnIndexOrThrow("lastModifiedTime");
            indexbookNamePinyin = cursor.getColumnIndexOrThrow("bookNamePinyin");
            indexbookAuthorPinyin = cursor.getColumnIndexOrThrow("bookAuthorPinyin");
            indexbookCPPinyin = cursor.getColumnIndexOrThrow("bookCPPinyin");
            indexdescription = cursor.getColumnIndexOrThrow("description");
            indexbookVersion = cursor.getColumnIndexOrThrow("bookVersion");
            indexsubCategoryId = cursor.getColumnIndexOrThrow("subCategoryId");
            indexmultiMedia = cursor.getColumnIndexOrThrow("multiMedia");
            indexextraCategoryId = cursor.getColumnIndexOrThrow("extraCategoryId");
            indexttsflag = cursor.getColumnIndexOrThrow("ttsflag");
            indexspecial_reader = cursor.getColumnIndexOrThrow("special_reader");
            indexbook_orderTime = cursor.getColumnIndexOrThrow("book_orderTime");
            indexuniqueId = cursor.getColumnIndexOrThrow("uniqueId");

            indexori_categoryId = cursor.getColumnIndexOrThrow("ori_categoryId");
            indexproduct_id = cursor.getColumnIndexOrThrow("product_id");
            indexproduct_name = cursor.getColumnIndexOrThrow("product_name");
            indexcover_path = cursor.getColumnIndexOrThrow("cover_path");
            indexauthor = cursor.getColumnIndexOrThrow("author");
            indexauthor_ori = cursor.getColumnIndexOrThrow("author_ori");
            indexcp = cursor.getColumnIndexOrThrow("cp");
            indexcp_ori = cursor.getColumnIndexOrThrow("cp_ori");
            indexdesc = cursor.getColumnIndexOrThrow("desc");
            indexonline_date = cursor.getColumnIndexOrThrow("online_date");
            indexoffline_date = cursor.getColumnIndexOrThrow("offline_date");
            indexreleased = cursor.getColumnIndexOrThrow("released");
            indexlayer_1_seq = cursor.getColumnIndexOrThrow("layer_1_seq");

            indexIsSubscription = cursor.getColumnIndexOrThrow("IsSubscription");
        }
        // The indexes are set before the superclass gets the cursor, so any bind that follows
        // reads the new cursor's positions. A null cursor leaves the old indexes in place.
        return super.swapCursor(cursor);
    }

    /**
     * Callbacks for book rows. extraData carries the row's ISBN and its 18X and series flags.
     */
    public interface ModuleNewArrivalBookListener {
        void onClickBook(String categoryId, String bookId, AdapterExtraData extraData);

        void onFollowBook(String bookId);
    }

    /**
     * Callbacks for audio rows. categoryId receives the row's "ori_categoryId" value.
     */
    public interface ModuleNewArrivalAudioListener {
        void onClickAudio(String categoryId, String productId);

        void onFollowAudio(String categoryId, String productId, String packageId, String productName);
    }

    public interface ModuleNewArrivalOmiaListener {
        void onClickOMIA(String categoryId, String articleId, String url);

        void onFollowOMIA(String categoryId, String articleId);
    }
}
