/*
 * Binds each row of a bookshelf cursor into one shared item layout, picking the book or the audio
 * presentation from the row's integer type column. swapCursor looks up and caches the position of
 * every expected column before it hands the cursor to the superclass. onBindViewHolder reads row
 * values through those cached positions, so it relies on swapCursor having run with the current
 * cursor. It sets the cover, the follow icon and the date label, and wires click handlers that
 * pass the row's ids to the book or audio listener. Rows of any other type only update mType.
 */
package com.cyvoria.eReader.adapter.module;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.adapter.data.AdapterExtraData;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.fragment.bookshelf.module.DATA_TYPE;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.db.BookDBManager;

/**
 * Row layout, cover size (params) and span count come from the inherited adapter; this subclass
 * adds column lookup, per-type binding and listener dispatch.
 */
public class ModuleReadUsualFullCursorAdapter extends ModuleFullRecyclerViewAdapter {

    /**
     * onClickBook receives the row's categoryId as idx and the bookId column value as book_id, and
     * onFollowBook gets that same bookId value.
     */
    public interface ModuleReadUsualBookListener {
        void onClickBook(String idx, String book_id, AdapterExtraData extraData);

        void onFollowBook(String book_id);
    }

    /**
     * Both callbacks get the ori_categoryId and product_id columns; the follow callback also gets
     * the packageId and product_name columns.
     */
    public interface ModuleReadUsualAudioListener {
        void onClickAudio(String originalCategoryId, String productId);
        void onFollowAudio(String originalCategoryId, String productId, String packageId, String productName);
    }

    public interface ModuleReadUsualOmiaListener {
        void onClickOMIA(String product_id, String url, String auth_token);
        void onFollowOMIA(String product_id, String isSubscription);
    }

    /**
     * Any of these may be null; each click handler checks before calling, so a null listener just
     * ignores taps.
     */
    private ModuleReadUsualBookListener bookListener;
    private ModuleReadUsualAudioListener audioListener;
    private ModuleReadUsualOmiaListener omiaListener;

    // 書櫃-使用頻率
    // Book
    int indextype, indexpackageId;
    /**
     * Column positions are cached by swapCursor through getColumnIndexOrThrow, so every one of
     * these columns must exist in the cursor even when onBindViewHolder never reads it.
     */
    int indexbookId, indexcategoryId;
    int indexISBNId, indexISBNName, indexallformat;
    int indexbookName, indexbookAuthor;
    int indexbookCP, indexbookCoverURL;
    int indexbookCoverLargeURL, indexbookCoverHugeURL, indexbookCoverGiantURL;
    int indexformat, indexlastModifiedTime;

    int indexbookNamePinyin, indexbookAuthorPinyin, indexbookCPPinyin;
    int indexdescription, indexbookVersion;
    int indexsubCategoryId, indexmultiMedia;
    int indexextraCategoryId, indexttsflag, indexspecial_reader;
    int indexbook_orderTime;
    // 唯一值
    int indexuniqueId;

    int indexori_categoryId;
    // 有聲書相關
    int indexproduct_id, indexproduct_name;
    int indexcover_path;
    int indexauthor, indexauthor_ori;
    int indexcp, indexcp_ori;
    int indexdesc;
    int indexonline_date, indexoffline_date, indexreleased;
    // 有聲書集數
    int indexlayer_1_seq;

    // 追蹤狀態
    int indexIsSubscription;

    /**
     * The index fields are filled only by swapCursor, not here, so they stay 0 until a cursor
     * passes through swapCursor.
     */
    public ModuleReadUsualFullCursorAdapter(Context context, Cursor cursor, ModuleReadUsualBookListener bookListener, ModuleReadUsualAudioListener audioListener, ModuleReadUsualOmiaListener omiaListener, Activity activity, DATA_TYPE type, int mSpanCount) {
        super(context, cursor, type);

        this.bookListener = bookListener;
        this.audioListener = audioListener;
        this.omiaListener = omiaListener;
        this.mSpanCount = mSpanCount;

    }

    @Override
    int getItemLayout() {
        return R.layout.module_alltype_item;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final Cursor cursor) {
        // isSeriesBook is always true; is18X starts false and is recomputed only for book rows.
        String isbn = cursor.getString(indexISBNId);
        AdapterExtraData extraData = new AdapterExtraData();
        extraData.isbn = isbn;
        extraData.is18X = false;
        extraData.isSeriesBook = true;

        // mType is overwritten on every bind, so afterwards it describes whichever row was bound
        // last rather than the whole list.
        int type = cursor.getInt(indextype);

        // 0: book, 1: audio, otherwise OMIA
        if (type == 0) {
            mType = DATA_TYPE.BOOK;

            // packageId here holds the bookId column, not the packageId column, and that value is
            // what both book callbacks receive.
            String packageId = cursor.getString(indexbookId);
            String bookName = cursor.getString(indexbookName);
            String categoryId = cursor.getString(indexcategoryId);
            String url = cursor.getString(indexbookCoverLargeURL);
            String isSubscription = cursor.getString(indexIsSubscription);

            String format = "0";
            // format stays "0" unless the cached index is non-negative; the chosen value decides
            // whether the PDF badge is shown.
            if(indexformat > -1) format = cursor.getString(indexformat);

            // The 18X flag is set when either the category id or the ISBN passes the same check.
            extraData.is18X = BookDBManager.is18xCategoryOrIsbn(categoryId) || BookDBManager.is18xCategoryOrIsbn(isbn);
            boolean hasPDF = BookShelfLogic.getInstance().isPDFFormat(format);
            ItemViewHolder viewHolder = (ItemViewHolder)holder;
            viewHolder.imgFormatPDF.setVisibility(hasPDF ? View.VISIBLE : View.GONE);
            // E-paper mode switches to the "_e" icon set; a subscription value equal to "0"
            // (case-insensitive) shows the unfollow icon and any other value shows the follow
            // icon.
            if(UserPreferencesManager.getInstance().getPrefEPaperMode()) {
                viewHolder.imgBookFollow.setImageResource(isSubscription.equalsIgnoreCase("0") ? R.drawable.icon_unfollow_e : R.drawable.icon_follow_e);
            } else {
                viewHolder.imgBookFollow.setImageResource(isSubscription.equalsIgnoreCase("0") ? R.drawable.icon_unfollow : R.drawable.icon_follow);
            }
            // A null or empty URL shows the fallback cover instead of the previous row's cover.
            if(url != null && !url.isEmpty()) Glide.with(getContext()).load(url)
                    .placeholder(R.drawable.def_chapter)
                    .fallback(R.drawable.def_chapter)
                    .error(R.drawable.def_chapter)
                    .override(params.width, params.height)
                    .into(viewHolder.imgBookCover);
            else Glide.with(getContext()).load((String) null)
                    .fallback(R.drawable.def_chapter)
                    .into(viewHolder.imgBookCover);
            // book_orderTime, not a dedicated online-date column, drives the date label.
            String onlineDate = cursor.getString(indexbook_orderTime);

            // Values shorter than ten characters hide the date view.
            if(onlineDate.length() >= 10) {
                String date = onlineDate.substring(0, 10);
                // Only a prefix of the form four digits, hyphen, two digits, hyphen, two digits is
                // shown; for a value like "YYYY-MM-DD hh:mm:ss" where the letters are digits, the
                // first ten characters appear as the label, while a prefix using slashes hides the
                // label.
                if (date.matches("\\d{4}-\\d{2}-\\d{2}")) {
                    viewHolder.tvOnlineDate.setVisibility(View.VISIBLE);
                    viewHolder.tvOnlineDate.setText(date);
                } else {
                    viewHolder.tvOnlineDate.setVisibility(View.GONE);
                }
            } else {
                viewHolder.tvOnlineDate.setVisibility(View.GONE);
            }
            // Handlers are set again on every bind, so a recycled view always captures the current
            // row's ids in these lambdas.
            viewHolder.bookContainer.setOnClickListener(v -> {
                if(bookListener != null) bookListener.onClickBook(categoryId, packageId, extraData);
            });
            viewHolder.imgBookFollow.setOnClickListener(v -> {
                if(bookListener != null) bookListener.onFollowBook(packageId);
            });
        }
        else if(type == 1) {
            // Audio rows take their ids from the product and ori_categoryId columns.
            mType = DATA_TYPE.AUDIO;
            String product_id = cursor.getString(indexproduct_id);
            String originalCategoryId = cursor.getString(indexori_categoryId);
            String cover_path = cursor.getString(indexcover_path);
            // Audio rows read the packageId column itself, and only the follow callback uses it.
            String packageId = cursor.getString(indexpackageId);
            String productName = cursor.getString(indexproduct_name);
            String isSubscription = cursor.getString(indexIsSubscription);

            if(UserPreferencesManager.getInstance().getPrefEPaperMode()) {
                ((ItemViewHolder)holder).imgAudioFollow.setImageResource(isSubscription.equalsIgnoreCase("0") ? R.drawable.icon_unfollow_e : R.drawable.icon_follow_e);
            } else {
                ((ItemViewHolder)holder).imgAudioFollow.setImageResource(isSubscription.equalsIgnoreCase("0") ? R.drawable.icon_unfollow : R.drawable.icon_follow);
            }
            // Unlike the book branch, no Glide request is made when cover_path is null or empty,
            // so the audio cover view is not touched for that row.
            if(cover_path != null && !cover_path.isEmpty()) Glide.with(getContext()).load(cover_path)
                    .placeholder(R.drawable.def_chapter)
                    .fallback(R.drawable.def_chapter)
                    .error(R.drawable.def_chapter)
                    .override(params.width, params.height)
                    .into(((ItemViewHolder)holder).imgAudioCover);
            ((ItemViewHolder)holder).audioContainer.setOnClickListener(v -> {
                if(audioListener != null) audioListener.onClickAudio(originalCategoryId, product_id);
            });
            ((ItemViewHolder)holder).imgAudioFollow.setOnClickListener(v -> {
                if(audioListener != null) audioListener.onFollowAudio(originalCategoryId, product_id, packageId, productName);
            });
        }
        else {// OMIA
            mType = DATA_TYPE.OMIA;
        }
    }

    @Override
    public Cursor swapCursor(Cursor cursor) {
        // A null cursor skips every lookup, and the index fields keep their previous values.
        if (cursor != null) {

            // 共用
            indextype = cursor.getColumnIndexOrThrow("type");
            indexpackageId = cursor.getColumnIndexOrThrow("packageId");

            // Book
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
            indexbookCPPinyin= cursor.getColumnIndexOrThrow("bookCPPinyin");

            indexdescription= cursor.getColumnIndexOrThrow("description");
            indexbookVersion= cursor.getColumnIndexOrThrow("bookVersion");

            indexsubCategoryId= cursor.getColumnIndexOrThrow("subCategoryId");
            indexmultiMedia= cursor.getColumnIndexOrThrow("multiMedia");
            indexextraCategoryId = cursor.getColumnIndexOrThrow("extraCategoryId");
            indexttsflag= cursor.getColumnIndexOrThrow("ttsflag");
            indexspecial_reader= cursor.getColumnIndexOrThrow("special_reader");

            indexbook_orderTime= cursor.getColumnIndexOrThrow("book_orderTime");
            // 唯一值
            indexuniqueId = cursor.getColumnIndexOrThrow("uniqueId");

            indexori_categoryId = cursor.getColumnIndexOrThrow("ori_categoryId");
            // 有聲書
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
            // 追蹤狀態
            indexIsSubscription = cursor.getColumnIndexOrThrow("IsSubscription");
        }

        // The positions are set before the superclass receives the cursor, so they already match
        // the new cursor once it is in place.
        return super.swapCursor(cursor);
    }

}
