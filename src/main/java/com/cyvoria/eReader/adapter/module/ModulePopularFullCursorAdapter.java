/*
 * Binds the rows of a database cursor into mixed cards, and the type column of each row picks a
 * book, audio or OMIA presentation inside one shared item layout. swapCursor must first receive a
 * cursor that carries every named column, because it caches the column positions that
 * onBindViewHolder reads later. Each bind reads the row, requests its cover image through Glide,
 * and sets click handlers that pass the row's identifiers to the listener for that kind. It also
 * records the row's kind in the inherited mType field. After showRanking(true), the first twenty
 * cursor positions also get a numbered badge, and the OMIA labels are re-anchored against that
 * badge.
 */
package com.cyvoria.eReader.adapter.module;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.adapter.data.AdapterExtraData;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.fragment.bookshelf.module.DATA_TYPE;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.db.BookDBManager;

public class ModulePopularFullCursorAdapter extends ModuleFullRecyclerViewAdapter {

    /**
     * Number of numbered badge drawables, top01 to top20. Cursor positions 0 to 19 each get one,
     * and later positions have the badge hidden.
     */
    private static final int RANKING_IMAGE_COUNT = 20;

    /**
     * Values of the type column: 0 selects the book branch and 1 the audio branch. Any other
     * value, including the literal 2 used in the ranking switch, is bound as OMIA.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;

    /**
     * Receives book-card events. onClickBook also gets the row's ISBN, 18X flag and series flag,
     * packed in an AdapterExtraData.
     */
    public interface ModulePopularBookListener {
        void onClickBook(String categoryId, String bookId, AdapterExtraData extraData);
        void onFollowBook(String bookId);
    }

    /**
     * Receives audio-card events with values read from the product_id, ori_categoryId, packageId
     * and product_name columns.
     */
    public interface ModulePopularAudioListener {
        void onClickAudio(String categoryId, String productId);
        void onFollowAudio(String categoryId, String productId, String packageId, String productName);
    }

    /**
     * Receives OMIA-card events. onClickOMIA gets the article url after the session key and the
     * paid flag have been appended to it.
     */
    public interface ModulePopularOmiaListener {
        void onClickOMIA(String aid, String url, String bookId);
        void onFollowOMIA(String aid, String bookId);
    }

    /**
     * Any of the three may be null. Each click handler checks its listener first and does nothing
     * when it is null.
     */
    private ModulePopularBookListener bookListener;
    private ModulePopularAudioListener audioListener;
    private ModulePopularOmiaListener omiaListener;

    /**
     * Read on every bind. While false, the ranking image views are not touched at all.
     */
    private boolean mShowRanking = false;

    /**
     * Column positions cached by swapCursor for the current cursor. Until a cursor has been
     * swapped in, they hold the int default 0.
     */
    int indextype;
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
    int indeximage_url;
    int indexproject_and_article_title;
    int indexauthor_name_and_title;
    int indexurl;
    int indexproject_title;
    int indexarticle_title;
    int indexauthor_name;
    int indexauthor_title;
    int indexarticle_id;
    int indexproject_tag_id;
    int indexproject_tag_title;
    int indexmission;
    int indexlayer_1_seq;

    /**
     * Subscription column. A value of "0" in any letter case shows the unfollow icon, and any
     * other value shows the follow icon.
     */
    int indexIsSubscription;

    /**
     * Any listener may be null. The span count goes into the inherited mSpanCount field, and the
     * cursor and type are passed to the superclass unchanged.
     */
    public ModulePopularFullCursorAdapter(Context context, Cursor cursor, ModulePopularBookListener bookListener, ModulePopularAudioListener audioListener, ModulePopularOmiaListener omiaListener, DATA_TYPE type, int spanCount) {
        super(context, cursor, type);

        this.bookListener = bookListener;
        this.audioListener = audioListener;
        this.omiaListener = omiaListener;
        mSpanCount = spanCount;
    }

    /**
     * Only stores the flag. Rows already bound keep their badges until they are bound again.
     */
    public void showRanking(boolean show) {
        mShowRanking = show;
    }

    /**
     * One layout serves every row type. Its holder carries separate book, audio and OMIA view
     * groups, and each bind fills the group that matches the row's type.
     */
    @Override
    int getItemLayout() {
        return R.layout.module_alltype_item_v2;
    }

    /**
     * Chooses a branch from the type column of the row at the cursor's current position. It
     * overwrites the shared mType with that row's kind, so mType reflects whichever row was bound
     * last. The subscription value, the order time and the OMIA url are dereferenced without null
     * checks, so those columns must not be null for rows that reach them.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, Cursor cursor) {
        // extraData starts as not 18X and as a series book. Only the book branch recomputes is18X,
        // and only the book click handler passes extraData on.
        String isbn = cursor.getString(indexISBNId);
        AdapterExtraData extraData = new AdapterExtraData();
        extraData.isbn = isbn;
        extraData.is18X = false;
        extraData.isSeriesBook = true;

        int type = cursor.getInt(indextype);
        if (type == TYPE_HEADER) {
            mType = DATA_TYPE.BOOK;

            String bookId = cursor.getString(indexbookId);
            String bookName = cursor.getString(indexbookName);
            String categoryId = cursor.getString(indexcategoryId);
            String imageUrl = cursor.getString(indexbookCoverLargeURL);
            String isFollow = cursor.getString(indexIsSubscription);

            // The format column is read only when its cached index is non-negative. Otherwise "0"
            // is what the PDF check receives.
            String allFormatSupport = "0";
            if (indexformat > -1) {
                allFormatSupport = cursor.getString(indexformat);
            }

            // A book counts as 18X when either its category id or its ISBN passes the same
            // BookDBManager test.
            extraData.is18X = BookDBManager.is18xCategoryOrIsbn(categoryId) || BookDBManager.is18xCategoryOrIsbn(isbn);

            // The PDF badge is shown only when BookShelfLogic reports the format string as a PDF
            // format.
            boolean showPDF = BookShelfLogic.getInstance().isPDFFormat(allFormatSupport);

            ItemViewHolder holder = (ItemViewHolder)viewHolder;

            holder.imgFormatPDF.setVisibility(showPDF ? View.VISIBLE : View.GONE);

            // In e-paper mode the _e variants of the follow icons are used. Otherwise the plain
            // icons are used, with the same rule about "0".
            if (UserPreferencesManager.getInstance().getPrefEPaperMode())
                holder.imgBookFollow.setImageResource(isFollow.equalsIgnoreCase("0") ? R.drawable.icon_unfollow_e : R.drawable.icon_follow_e);
            else
                holder.imgBookFollow.setImageResource(isFollow.equalsIgnoreCase("0") ? R.drawable.icon_unfollow : R.drawable.icon_follow);

            // A null or empty cover URL skips the load entirely. The cover is then cleared and
            // reset to the default image.
            if (imageUrl != null && imageUrl.length() > 0) {

                // Placeholder, fallback and error all show the default chapter image. The request
                // is sized to the inherited params width and height.
                RequestOptions requestOption = new RequestOptions()
                        .placeholder(R.drawable.def_chapter)
                        .fallback(R.drawable.def_chapter)
                        .error(R.drawable.def_chapter)
                        .override(params.width, params.height);

                Glide.with(getContext()).load(imageUrl)
                        .apply(requestOption)
                        .into(holder.imgBookCover);
            }
            else {
                // Clearing cancels any Glide request still pending for this recycled view. This
                // stops a cover from an earlier row from replacing the default image after it is
                // set.
                Glide.with(getContext()).clear(holder.imgBookCover);
                holder.imgBookCover.setImageResource(R.drawable.def_chapter);
            }

            // Only the first ten characters can be shown. For example, a value laid out as
            // yyyy-MM-dd HH:mm:ss displays as its yyyy-MM-dd prefix.
            String orderTime = cursor.getString(indexbook_orderTime);

            // The length check must come before substring(0,10), which throws on strings shorter
            // than ten characters.
            if (orderTime.length() >= 10) {
                String day = orderTime.substring(0,10);

                // The prefix must be four digits, a dash, two digits, a dash and two digits. The
                // regex checks only this shape, not whether the month or day is in range.
                if (day.matches("\\d{4}-\\d{2}-\\d{2}")) {
                    holder.tvOnlineDate.setVisibility(View.VISIBLE);
                    holder.tvOnlineDate.setText(day);

                }
                else {
                    // The date label is hidden when the prefix is not a date. If the string is
                    // shorter than 10 characters, the label is hidden as well.
                    holder.tvOnlineDate.setVisibility(View.GONE);
                }
            }
            else {
                holder.tvOnlineDate.setVisibility(View.GONE);
            }

            // Each lambda captures this row's values. Setting a listener replaces the one left on
            // the view by whatever row it showed before.
            holder.bookContainer.setOnClickListener(view -> {
                if (bookListener != null) {
                    bookListener.onClickBook(categoryId, bookId, extraData);
                }
            });

            holder.imgBookFollow.setOnClickListener(view -> {
                if (bookListener != null) {
                    bookListener.onFollowBook(bookId);
                }
            });
        }
        else if (type == TYPE_ITEM){
            // Audio rows take their category from ori_categoryId rather than categoryId. The same
            // category and product id go to both audio callbacks.
            mType = DATA_TYPE.AUDIO;

            String productId = cursor.getString(indexproduct_id);
            String categoryId = cursor.getString(indexori_categoryId);
            String coverPath = cursor.getString(indexcover_path);
            String packageId = cursor.getString(indexpackageId);
            String productName = cursor.getString(indexproduct_name);
            String isFollow = cursor.getString(indexIsSubscription);

            if (UserPreferencesManager.getInstance().getPrefEPaperMode())
                ((ItemViewHolder)viewHolder).imgAudioFollow.setImageResource(isFollow.equalsIgnoreCase("0") ? R.drawable.icon_unfollow_e : R.drawable.icon_follow_e);
            else
                ((ItemViewHolder)viewHolder).imgAudioFollow.setImageResource(isFollow.equalsIgnoreCase("0") ? R.drawable.icon_unfollow : R.drawable.icon_follow);

            // A null or empty cover path makes no Glide request for the audio cover.
            if (coverPath != null && coverPath.length() > 0) {

                RequestOptions requestOption = new RequestOptions()
                        .placeholder(R.drawable.def_chapter)
                        .fallback(R.drawable.def_chapter)
                        .error(R.drawable.def_chapter)
                        .override(params.width, params.height);

                Glide.with(getContext()).load(coverPath)
                        .apply(requestOption)
                        .into(((ItemViewHolder)viewHolder).imgAudioCover);

            }

            ((ItemViewHolder)viewHolder).audioContainer.setOnClickListener(view -> {
                if (audioListener != null) {
                    audioListener.onClickAudio(categoryId, productId);
                }
            });

            ((ItemViewHolder)viewHolder).imgAudioFollow.setOnClickListener(view -> {
                if (audioListener != null) {
                    audioListener.onFollowAudio(categoryId, productId, packageId, productName);
                }
            });
        }
        else {
            // Every type value other than 0 and 1 is bound here.
            mType = DATA_TYPE.OMIA;

            // bookId comes from the same column the book branch reads. The two labels come from
            // the combined title columns, not from the separate title columns.
            String aid = cursor.getString(indexarticle_id);
            String bookId = cursor.getString(indexbookId);
            String image = cursor.getString(indeximage_url);
            String url = cursor.getString(indexurl);
            String projectTitle = cursor.getString(indexproject_and_article_title);
            String authorTitle = cursor.getString(indexauthor_name_and_title);
            String isFollow = cursor.getString(indexIsSubscription);

            if (UserPreferencesManager.getInstance().getPrefEPaperMode())
                ((ItemViewHolder)viewHolder).imgOmiaFollow.setImageResource(isFollow.equalsIgnoreCase("0") ? R.drawable.icon_unfollow_e : R.drawable.icon_follow_e);
            else
                ((ItemViewHolder)viewHolder).imgOmiaFollow.setImageResource(isFollow.equalsIgnoreCase("0") ? R.drawable.icon_unfollow : R.drawable.icon_follow);

            ((ItemViewHolder)viewHolder).txOmiaMainLabel.setText(projectTitle);
            ((ItemViewHolder)viewHolder).txOmiaSubLabel.setText(authorTitle);

            // Paid status is sent as the literal text "true" or "false", based on the current user
            // from SystemManager.
            String order = PersonalLogic.getInstance().isPaidUser(SystemManager.getInstance().getCurrentUser()) ? "true" : "false";
            String sessionKey = UserPreferencesManager.getInstance().getSessionId();

            // The separator depends on whether the url already has a query. A url "page" becomes
            // "page?sessionKey=K&order=true", while "page?id=1" becomes
            // "page?id=1&sessionKey=K&order=true". The values are appended as they are, without
            // URL encoding.
            if ( url.contains("?") )
                url += ("&sessionKey=" + sessionKey + "&order=" + order);
            else
                url += "?sessionKey=" + sessionKey + "&order=" + order;

            if (image != null && image.length() > 0) {

                // OMIA covers are sized by imgParams, not by the params used for book and audio
                // covers.
                RequestOptions requestOption = new RequestOptions()
                        .placeholder(R.drawable.def_chapter)
                        .fallback(R.drawable.def_chapter)
                        .error(R.drawable.def_chapter)
                        .override(imgParams.width, imgParams.height);

                Glide.with(getContext()).load(image)
                        .apply(requestOption)
                        .into(((ItemViewHolder)viewHolder).imgOmiaCover);
            }

            // url is reassigned above, so the lambdas need this effectively final copy in order to
            // capture it.
            String finalUrl = url;

            ((ItemViewHolder)viewHolder).omiaContainer.setOnClickListener(view -> {
                if (omiaListener != null) {
                    omiaListener.onClickOMIA(aid, finalUrl, bookId);
                }
            });

            ((ItemViewHolder)viewHolder).imgOmiaFollow.setOnClickListener(view -> {
                if (omiaListener != null) {
                    omiaListener.onFollowOMIA(aid, bookId);
                }
            });
        }

        ((ItemViewHolder) viewHolder).imgBookFollow.setVisibility(View.GONE);
        ((ItemViewHolder) viewHolder).imgAudioFollow.setVisibility(View.GONE);
        ((ItemViewHolder) viewHolder).imgOmiaFollow.setVisibility(View.GONE);

        // Runs after all three follow icons have been set to GONE, whatever the row type. The
        // badge view is chosen by type: 1 uses the audio badge, 2 the OMIA badge, and 0 or any
        // other value the book badge. A type such as 3 is therefore bound as OMIA above but gets
        // the book badge here.
        if (mShowRanking) {
            ImageView imageView = null;

            switch (type) {
                case TYPE_ITEM:
                    imageView = ((ItemViewHolder) viewHolder).imgAudioRanking;
                    break;

                case 2:
                    imageView = ((ItemViewHolder) viewHolder).imgOmiaRanking;
                    break;

                case TYPE_HEADER:
                default:
                    imageView = ((ItemViewHolder) viewHolder).imgBookRanking;
                    break;
            }

            // The badge number comes from the row's cursor position, not from any column. Position
            // 0 shows top01, position 4 shows top05 and position 19 shows top20.
            int index = cursor.getPosition();

            if (index < RANKING_IMAGE_COUNT) {
                switch (index) {
                    case 0:
                        setRankingImage(imageView, R.drawable.top01);
                        break;

                    case 1:
                        setRankingImage(imageView, R.drawable.top02);
                        break;

                    case 2:
                        setRankingImage(imageView, R.drawable.top03);
                        break;

                    case 3:
                        setRankingImage(imageView, R.drawable.top04);
                        break;

                    case 4:
                        setRankingImage(imageView, R.drawable.top05);
                        break;

                    case 5:
                        setRankingImage(imageView, R.drawable.top06);
                        break;

                    case 6:
                        setRankingImage(imageView, R.drawable.top07);
                        break;

                    case 7:
                        setRankingImage(imageView, R.drawable.top08);
                        break;

                    case 8:
                        setRankingImage(imageView, R.drawable.top09);
                        break;

                    case 9:
                        setRankingImage(imageView, R.drawable.top10);
                        break;

                    case 10:
                        setRankingImage(imageView, R.drawable.top11);
                        break;

                    case 11:
                        setRankingImage(imageView, R.drawable.top12);
                        break;

                    case 12:
                        setRankingImage(imageView, R.drawable.top13);
                        break;

                    case 13:
                        setRankingImage(imageView, R.drawable.top14);
                        break;

                    case 14:
                        setRankingImage(imageView, R.drawable.top15);
                        break;

                    case 15:
                        setRankingImage(imageView, R.drawable.top16);
                        break;

                    case 16:
                        setRankingImage(imageView, R.drawable.top17);
                        break;

                    case 17:
                        setRankingImage(imageView, R.drawable.top18);
                        break;

                    case 18:
                        setRankingImage(imageView, R.drawable.top19);
                        break;

                    case 19:
                        setRankingImage(imageView, R.drawable.top20);
                        break;

                    // Reached only for a negative position, because positions 0 to 19 each have
                    // their own case.
                    default:
                        imageView.setVisibility(View.GONE);
                        break;
                }

                // The clone copies the OMIA container's current constraints. Clearing each label's
                // END before connecting it to the start of imgOmiaRanking replaces the old end
                // anchor, so both labels stop before the badge. This runs for every ranked
                // position, whatever the row type.
                ConstraintSet constraintSet = new ConstraintSet();
                constraintSet.clone(((ItemViewHolder) viewHolder).omiaContainer);

                constraintSet.clear(R.id.txOmiaSubLabel, ConstraintSet.END);
                constraintSet.connect(R.id.txOmiaSubLabel, ConstraintSet.END, R.id.imgOmiaRanking, ConstraintSet.START, 0);

                constraintSet.clear(R.id.txOmiaMainLabel, ConstraintSet.END);
                constraintSet.connect(R.id.txOmiaMainLabel, ConstraintSet.END, R.id.imgOmiaRanking, ConstraintSet.START, 0);

                constraintSet.applyTo(((ItemViewHolder) viewHolder).omiaContainer);
            } else {
                // Positions 20 and above hide whichever badge view was chosen above.
                imageView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Column positions are cached before newCursor is handed to the superclass.
     * getColumnIndexOrThrow throws IllegalArgumentException for any missing column, so newCursor
     * must carry each name listed here. A null cursor skips the lookups and leaves the previous
     * positions in place.
     */
    @Override
    public Cursor swapCursor(Cursor newCursor) {
        if (newCursor != null) {
            indextype = newCursor.getColumnIndexOrThrow("type");
            indexpackageId = newCursor.getColumnIndexOrThrow("packageId");
            indexbookId = newCursor.getColumnIndexOrThrow("bookId");
            indexcategoryId = newCursor.getColumnIndexOrThrow("categoryId");
            indexISBNId = newCursor.getColumnIndexOrThrow("ISBNId");
            indexISBNName = newCursor.getColumnIndexOrThrow("ISBNName");
            indexallformat = newCursor.getColumnIndexOrThrow("allformat");
            indexbookName = newCursor.getColumnIndexOrThrow("bookName");
            indexbookAuthor = newCursor.getColumnIndexOrThrow("bookAuthor");
            indexbookCP = newCursor.getColumnIndexOrThrow("bookCP");
            indexbookCoverURL = newCursor.getColumnIndexOrThrow("bookCoverURL");
            indexbookCoverLargeURL = newCursor.getColumnIndexOrThrow("bookCoverLargeURL");
            indexbookCoverHugeURL = newCursor.getColumnIndexOrThrow("bookCoverHugeURL");
            indexbookCoverGiantURL = newCursor.getColumnIndexOrThrow("bookCoverGiantURL");
            indexformat = newCursor.getColumnIndexOrThrow("format");
            indexlastModifiedTime = newCursor.getColumnIndexOrThrow("lastModifiedTime");
            indexbookNamePinyin = newCursor.getColumnIndexOrThrow("bookNamePinyin");
            indexbookAuthorPinyin = newCursor.getColumnIndexOrThrow("bookAuthorPinyin");
            indexbookCPPinyin = newCursor.getColumnIndexOrThrow("bookCPPinyin");
            indexdescription = newCursor.getColumnIndexOrThrow("description");
            indexbookVersion = newCursor.getColumnIndexOrThrow("bookVersion");
            indexsubCategoryId = newCursor.getColumnIndexOrThrow("subCategoryId");
            indexmultiMedia = newCursor.getColumnIndexOrThrow("multiMedia");
            indexextraCategoryId = newCursor.getColumnIndexOrThrow("extraCategoryId");
            indexttsflag = newCursor.getColumnIndexOrThrow("ttsflag");
            indexspecial_reader = newCursor.getColumnIndexOrThrow("special_reader");
            indexbook_orderTime = newCursor.getColumnIndexOrThrow("book_orderTime");
            indexuniqueId = newCursor.getColumnIndexOrThrow("uniqueId");
            indexori_categoryId = newCursor.getColumnIndexOrThrow("ori_categoryId");
            indexproduct_id = newCursor.getColumnIndexOrThrow("product_id");
            indexproduct_name = newCursor.getColumnIndexOrThrow("product_name");
            indexcover_path = newCursor.getColumnIndexOrThrow("cover_path");
            indexauthor = newCursor.getColumnIndexOrThrow("author");
            indexauthor_ori = newCursor.getColumnIndexOrThrow("author_ori");
            indexcp = newCursor.getColumnIndexOrThrow("cp");
            indexcp_ori = newCursor.getColumnIndexOrThrow("cp_ori");
            indexdesc = newCursor.getColumnIndexOrThrow("desc");
            indexonline_date = newCursor.getColumnIndexOrThrow("online_date");
            indexoffline_date = newCursor.getColumnIndexOrThrow("offline_date");
            indexreleased = newCursor.getColumnIndexOrThrow("released");
            indeximage_url = newCursor.getColumnIndexOrThrow("image_url");
            indexproject_and_article_title = newCursor.getColumnIndexOrThrow("project_and_article_title");
            indexauthor_name_and_title = newCursor.getColumnIndexOrThrow("author_name_and_title");
            indexurl = newCursor.getColumnIndexOrThrow("url");
            indexproject_title = newCursor.getColumnIndexOrThrow("project_title");
            indexarticle_title = newCursor.getColumnIndexOrThrow("article_title");
            indexauthor_name = newCursor.getColumnIndexOrThrow("author_name");
            indexauthor_title = newCursor.getColumnIndexOrThrow("author_title");
            indexarticle_id = newCursor.getColumnIndexOrThrow("article_id");
            indexproject_tag_id = newCursor.getColumnIndexOrThrow("project_tag_id");
            indexproject_tag_title = newCursor.getColumnIndexOrThrow("project_tag_title");
            indexmission = newCursor.getColumnIndexOrThrow("mission");
            indexlayer_1_seq = newCursor.getColumnIndexOrThrow("layer_1_seq");
            indexIsSubscription = newCursor.getColumnIndexOrThrow("IsSubscription");
        }

        return super.swapCursor(newCursor);
    }

    /**
     * Makes the badge visible and sets its drawable through AppCompatResources, resolved against
     * the adapter's context.
     */
    private void setRankingImage(ImageView imageView, int resId) {
        imageView.setVisibility(View.VISIBLE);
        imageView.setImageDrawable(AppCompatResources.getDrawable(getContext(), resId));
    }
}
