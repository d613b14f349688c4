/*
 * Binds rows from one cursor that mixes three kinds of item into a shared card layout, using each
 * row's type column to pick which part of the card to fill: 0 for books, 1 for audio, and any
 * other value for OMIA articles. swapCursor must see a cursor before rows are bound, because it
 * resolves every column index that binding reads, and that cursor must carry the columns of all
 * three kinds at once. onBindViewHolder reads the current row, loads its cover through Glide, sets
 * the follow icon from the subscription flag and the e-paper preference, and attaches click
 * handlers. Those handlers pass the row's ids to one of three listener interfaces supplied by the
 * caller. Each bind also writes the row's kind into the inherited mType and hides that kind's
 * ranking image.
 */
package com.cyvoria.eReader.adapter.module;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.adapter.data.AdapterExtraData;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.fragment.bookshelf.module.DATA_TYPE;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.db.BookDBManager;

public class ModuleCommonFullCursorAdapter extends ModuleFullRecyclerViewAdapter {
    private static final int RANKING_IMAGE_COUNT = 20;
    /**
     * Receives book card clicks; it may be null, and then book taps do nothing.
     */
    private ModuleCommonBookListener bookListener;
    /**
     * Receives audio card clicks; it may be null, and then audio taps are ignored.
     */
    private ModuleCommonAudioListener audioListener;
    /**
     * Receives article card clicks; it may be null, and then article taps are ignored.
     */
    private ModuleCommonOmiaListener omiaListener;
    /**
     * Set only through showRanking; binding hides the ranking image whatever this holds.
     */
    private boolean mShowRanking = false;
    /**
     * Callbacks for book rows; onClickBook gets the extra data built during binding, and
     * onFollowBook gets only the book id.
     */
    public interface ModuleCommonBookListener{
        void onClickBook(String categoryId,String bookId,AdapterExtraData data);
        void onFollowBook(String bookId);
    }
    /**
     * Callbacks for audio rows; the ids come from the ori_categoryId, product_id, packageId and
     * product_name columns, in the order the handlers pass them.
     */
    public interface ModuleCommonAudioListener{
        void onClickAudio(String cateId,String packageId);
        void onFollowAudio(String cateId,String packageId,String productID,String name);
    }
    /**
     * Callbacks for OMIA rows; onClickOMIA receives the link already built with the session key
     * and paid-user flag added.
     */
    public interface ModuleCommonOmiaListener{
        void onClickOMIA(String articleId,String expertLink, String bookID);
        void onFollowOMIA(String articleId, String bookID);
    }


    /**
     * The listeners are stored as given, and null is allowed for any of them; the cursor and data
     * type go straight to the superclass.
     */
    public ModuleCommonFullCursorAdapter(Context context, Cursor cursor, ModuleCommonBookListener bookListener, ModuleCommonAudioListener audioListener, ModuleCommonOmiaListener omiaListener, DATA_TYPE dataType) {
        super(context, cursor,dataType);
        this.bookListener = bookListener;
        this.audioListener = audioListener;
        this.omiaListener = omiaListener;
    }

    public void showRanking(boolean show) {
        this.mShowRanking = show;
    }

    @Override
    int getItemLayout(){
        return R.layout.module_alltype_item_v2;
    }
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor) {


        String isbnId = cursor.getString(indexISBNId);
        // Every row kind gets a fresh AdapterExtraData, with is18X false and isSeriesBook true;
        // only book rows change is18X. It is passed on only through the book click handler.
        AdapterExtraData data = new AdapterExtraData();
        data.isbn = isbnId;
        data.is18X = false;
        data.isSeriesBook = true;

        int type = cursor.getInt(indextype);

        // Only 0 and 1 are tested, so any other type value, not just 2, is bound as an article
        // row.
        if (type == 0) {
            // mType is inherited and overwritten on every bind, so it holds the kind of the most
            // recently bound row.
            mType = DATA_TYPE.BOOK;

            // These are declared final because the click lambdas below capture them, so each tap
            // reports this row's ids even after the cursor has moved to other rows.
            final String bookId = cursor.getString(indexbookId);
            final String bookName = cursor.getString(indexbookName);
            final String categoryId = cursor.getString(indexcategoryId);

            String bookCoverLargeURL = cursor.getString(indexbookCoverLargeURL);
            String isSubcribed = cursor.getString(indexIsSubscription);
            data.is18X = BookDBManager.is18xCategoryOrIsbn(categoryId);

            // The format stays "0" when the format index is negative; otherwise it is read from
            // the row and passed to BookShelfLogic to decide whether the PDF badge shows.
            String fileFormat = "0";
            if (indexformat > -1) {
                fileFormat = cursor.getString(indexformat);
            }
            boolean isPdfFile = BookShelfLogic.getInstance().isPDFFormat(fileFormat);
            ((ItemViewHolder) holder).imgFormatPDF.setVisibility(isPdfFile ? View.VISIBLE : View.GONE);
            // A subscription value of "0" picks the unfollow icon, and any other string, such as
            // "1", picks the follow icon. E-paper mode swaps both icons for their "_e" variants.
            if (UserPreferencesManager.getInstance().getPrefEPaperMode()) {
                ((ItemViewHolder) holder).imgBookFollow.setImageResource(isSubcribed.equalsIgnoreCase("0") ? R.drawable.icon_unfollow_e : R.drawable.icon_follow_e);
            } else {
                ((ItemViewHolder) holder).imgBookFollow.setImageResource(isSubcribed.equalsIgnoreCase("0") ? R.drawable.icon_unfollow : R.drawable.icon_follow);
            }

            // Glide is called only for a non-empty URL, and it sizes the image to the inherited
            // params. The same drawable serves as placeholder, as fallback for a null model, and
            // as image on load error.
            if (bookCoverLargeURL != null && bookCoverLargeURL.length() > 0) {
                Glide.with(getContext())
                        .load(bookCoverLargeURL)
                        .placeholder(R.drawable.def_chapter)
                        .fallback(R.drawable.def_chapter)
                        .error(R.drawable.def_chapter)
                        .override(params.width,params.height)
                        .into(((ItemViewHolder) holder).imgBookCover);
            }

            String orderTime = cursor.getString(indexbook_orderTime);
            // Only the first ten characters are tested, so "2023-05-01 12:00:00" shows
            // "2023-05-01". A value shorter than ten characters hides the date view. A null value
            // throws here.
            if(orderTime.length() >= 10){
              String datePart = orderTime.substring(0, 10);
              // The pattern needs four digits, a dash, two digits, a dash and two digits. Because
              // matches() tests the whole ten-character prefix, a value such as "abcd-ef-gh" fails
              // and the date view is hidden.
              String pattern = "\\d{4}-\\d{2}-\\d{2}";
              if(datePart.matches(pattern)){
                ((ItemViewHolder) holder).tvOnlineDate.setVisibility(View.VISIBLE);
                ((ItemViewHolder) holder).tvOnlineDate.setText(datePart);
              }else{
                ((ItemViewHolder) holder).tvOnlineDate.setVisibility(View.GONE);
              }
            }else{
              ((ItemViewHolder) holder).tvOnlineDate.setVisibility(View.GONE);
            }
            ((ItemViewHolder) holder).bookContainer.setOnClickListener(v -> {
                if (bookListener != null) {
                    bookListener.onClickBook(categoryId, bookId,data);
                }
            });
            ((ItemViewHolder) holder).imgBookFollow.setOnClickListener(v -> {
                if (bookListener != null) {
                    bookListener.onFollowBook(bookId);
                }
            });
        } else if (type == 1) {
            // Audio rows read their own columns (product_id, ori_categoryId, cover_path,
            // packageId, product_name), and the shared subscription column drives the follow icon,
            // as it does for books.
            mType = DATA_TYPE.AUDIO;

            final String productId = cursor.getString(indexproduct_id);
            final String oriCategoryId = cursor.getString(indexori_categoryId);
            String coverPath = cursor.getString(indexcover_path);
            final String packageId = cursor.getString(indexpackageId);
            final String productName = cursor.getString(indexproduct_name);
            String isSubcribed = cursor.getString(indexIsSubscription);

            if (UserPreferencesManager.getInstance().getPrefEPaperMode()) {
                ((ItemViewHolder) holder).imgAudioFollow.setImageResource(isSubcribed.equalsIgnoreCase("0") ? R.drawable.icon_unfollow_e : R.drawable.icon_follow_e);
            } else {
                ((ItemViewHolder) holder).imgAudioFollow.setImageResource(isSubcribed.equalsIgnoreCase("0") ? R.drawable.icon_unfollow : R.drawable.icon_follow);
            }

            if (coverPath != null && coverPath.length() > 0) {
                Glide.with(getContext())
                        .load(coverPath)
                        .placeholder(R.drawable.def_chapter)
                        .fallback(R.drawable.def_chapter)
                        .error(R.drawable.def_chapter)
                        .override(params.width,params.height)
                        .into(((ItemViewHolder) holder).imgAudioCover);
            }
            ((ItemViewHolder) holder).audioContainer.setOnClickListener(v -> {
                if (audioListener != null) {
                    audioListener.onClickAudio(oriCategoryId, productId);
                }
            });
            ((ItemViewHolder) holder).imgAudioFollow.setOnClickListener(v -> {
                if (audioListener != null) {
                    audioListener.onFollowAudio(oriCategoryId, productId, packageId, productName);
                }
            });

        } else {
            // Article rows read the article id and the book id, which share the bookId column used
            // by books, as well as image, link and label text columns.
            mType = DATA_TYPE.OMIA;

            final String articleId = cursor.getString(indexarticle_id);
            final String bookId = cursor.getString(indexbookId);
            String imageUrl = cursor.getString(indeximage_url);
            String url = cursor.getString(indexurl);
            String projectAndArticleTitle = cursor.getString(indexproject_and_article_title);
            String authorNameAndTitle = cursor.getString(indexauthor_name_and_title);
            String isSubcribed = cursor.getString(indexIsSubscription);

            if (UserPreferencesManager.getInstance().getPrefEPaperMode()) {
                ((ItemViewHolder) holder).imgOmiaFollow.setImageResource(isSubcribed.equalsIgnoreCase("0") ? R.drawable.icon_unfollow_e : R.drawable.icon_follow_e);
            } else {
                ((ItemViewHolder) holder).imgOmiaFollow.setImageResource(isSubcribed.equalsIgnoreCase("0") ? R.drawable.icon_unfollow : R.drawable.icon_follow);
            }

            ((ItemViewHolder) holder).txOmiaMainLabel.setText(projectAndArticleTitle);
            ((ItemViewHolder) holder).txOmiaSubLabel.setText(authorNameAndTitle);

            // Turned into the literal strings "true" or "false" so it can go straight into the
            // query string below; it is recomputed for every bound article row.
            String order = PersonalLogic.getInstance().isPaidUser(SystemManager.getInstance().getCurrentUser()) ? "true" : "false";
            String sessionKey = UserPreferencesManager.getInstance().getSessionId();

            // The separator depends on whether the URL already has a query string. For example,
            // "/a" becomes "/a?sessionKey=K&order=false" and "/a?id=5" becomes
            // "/a?id=5&sessionKey=K&order=false", where K is the stored session id. No value is
            // URL-encoded.
            final String expertLink = url + (url.contains("?") ? "&sessionKey=" : "?sessionKey=") + sessionKey + "&order=" + order;
            if (imageUrl != null && imageUrl.length() > 0) {

                // Article covers are sized to the inherited imgParams, not to the params used for
                // book and audio covers.
                Glide.with(getContext())
                        .load(imageUrl)
                        .placeholder(R.drawable.def_chapter)
                        .fallback(R.drawable.def_chapter)
                        .error(R.drawable.def_chapter)
                        .override(imgParams.width,imgParams.height)
                        .into(((ItemViewHolder) holder).imgOmiaCover);
            }
            ((ItemViewHolder) holder).omiaContainer.setOnClickListener(v -> {
                if (omiaListener != null) {
                    omiaListener.onClickOMIA(articleId, expertLink,bookId);
                }
            });
            ((ItemViewHolder) holder).imgOmiaFollow.setOnClickListener(v -> {
                if (omiaListener != null) {
                    omiaListener.onFollowOMIA(articleId,bookId);
                }
            });

        }

        // Picks the ranking image in the section that matches the row type; any value other than
        // 0, 1 or 2 falls back to the book section's ranking image.
        ImageView imgRanking;
        switch (type) {
            case 0:
              imgRanking =((ItemViewHolder) holder).imgBookRanking;
              break;
            case 1:
              imgRanking =((ItemViewHolder) holder).imgAudioRanking;
              break;
            case 2:
              imgRanking = ((ItemViewHolder) holder).imgOmiaRanking;
              break;
            default:
              imgRanking = ((ItemViewHolder) holder).imgBookRanking;
              break;
        }
        // The ranking image is hidden on every bind, so none of the three ranking views is ever
        // shown by this adapter.
        imgRanking.setVisibility(View.GONE);
    }

    /**
     * Column positions for book rows, resolved once per cursor in swapCursor so that binding reads
     * by index instead of by name. They are 0 by default until a non-null cursor is swapped in.
     */
    int indextype,
            indexpackageId,indexbookId,indexcategoryId,indexISBNId,indexISBNName,
            indexallformat,indexbookName,indexbookAuthor,indexbookCP,
            indexbookCoverURL,indexbookCoverLargeURL,indexbookCoverHugeURL,
            indexbookCoverGiantURL,indexformat,indexlastModifiedTime,
            indexbookNamePinyin,indexbookAuthorPinyin,indexbookCPPinyin,
            indexdescription,indexbookVersion,indexsubCategoryId,
            indexmultiMedia,indexextraCategoryId,indexttsflag,indexspecial_reader,
            indexbook_orderTime;

    /**
     * Column positions for audio rows; like the book indexes, they keep their previous values when
     * a null cursor is swapped in.
     */
    int indexuniqueId,indexori_categoryId,indexproduct_id
            ,indexproduct_name,indexcover_path,indexauthor,
            indexauthor_ori,indexcp,indexcp_ori,indexdesc,
            indexonline_date,indexoffline_date,indexreleased;

    /**
     * Column positions for article rows; several are resolved here but not read during binding.
     */
    int indeximage_url,indexproject_and_article_title,indexauthor_name_and_title,
            indexurl,indexproject_title,indexarticle_title,indexauthor_name,indexauthor_title,
            indexarticle_id,indexproject_tag_id,indexproject_tag_title,indexmission;
    /**
     * indexIsSubscription is shared by all three row kinds, since each one reads it to choose its
     * follow icon.
     */
    int indexlayer_1_seq,indexIsSubscription;

    @Override
    public Cursor swapCursor(Cursor cursor) {
        if(cursor != null) {
            // The type column decides which section each row fills during binding, so it must
            // exist even in a cursor that holds only one kind of row.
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
            // Read by book binding for the date label; a missing column fails here, and a null
            // value only fails later, during bind.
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

            indeximage_url = cursor.getColumnIndexOrThrow("image_url");
            indexproject_and_article_title = cursor.getColumnIndexOrThrow("project_and_article_title");
            indexauthor_name_and_title = cursor.getColumnIndexOrThrow("author_name_and_title");
            indexurl = cursor.getColumnIndexOrThrow("url");
            indexproject_title = cursor.getColumnIndexOrThrow("project_title");
            indexarticle_title = cursor.getColumnIndexOrThrow("article_title");
            indexauthor_name = cursor.getColumnIndexOrThrow("author_name");
            indexauthor_title = cursor.getColumnIndexOrThrow("author_title");
            indexarticle_id = cursor.getColumnIndexOrThrow("article_id");
            indexproject_tag_id = cursor.getColumnIndexOrThrow("project_tag_id");
            indexproject_tag_title = cursor.getColumnIndexOrThrow("project_tag_title");
            indexmission = cursor.getColumnIndexOrThrow("mission");
            indexlayer_1_seq = cursor.getColumnIndexOrThrow("layer_1_seq");
            // This lookup stays last, but order does not matter here, because every lookup is
            // independent and each one can throw on its own.
            indexIsSubscription = cursor.getColumnIndexOrThrow("IsSubscription");
        }
        // The superclass receives the cursor only after the indexes match it, so any rebind it
        // triggers reads the right columns.
        return super.swapCursor(cursor);
    }
}
