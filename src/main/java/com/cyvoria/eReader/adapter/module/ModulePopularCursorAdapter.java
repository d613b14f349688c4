/*
 * Shows a cursor of mixed rows in a RecyclerView as one header slot at position 0, followed by one
 * item per cursor row. swapCursor looks up every column index once and stores it in fields, and
 * binding reads rows through those cached indexes. So a cursor should pass through swapCursor
 * before any row is bound. For each row, the type column picks one of three containers in the
 * shared item layout: type 0 shows a book cover, type 1 an audio cover, and any other value a card
 * with an image, two labels and a URL. That container is sized from the screen width, its cover is
 * loaded with Glide, and its clicks are forwarded to a ModulePopularListener. When ranking is
 * switched on, the first twenty rows also get a numbered badge.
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

import androidx.appcompat.content.res.AppCompatResources;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.adapter.CursorRecyclerViewAdapter;
import com.cyvoria.eReader.adapter.data.AdapterExtraData;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.github.jimcoven.view.JCropImageView;

/**
 * Item views are built from module_alltype_item, and the header from module_header_item. One item
 * layout holds all three containers, so each bind has to hide the containers of the other two
 * types.
 */
public class ModulePopularCursorAdapter extends CursorRecyclerViewAdapter<ModulePopularCursorAdapter.ViewHolder> {

    private ModulePopularListener listener;
    private Activity activity;
    private boolean isMixed;

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;

    private boolean mShowRanking = false;

    /**
     * Multiplies every computed card width. The constructor sets it: 1.0 when isMixed is true,
     * otherwise 1.618 on a pad and 1.098 on a phone.
     */
    private float scale = 1f;

    /**
     * Number of ranking drawables, top01 to top20. Rows at cursor position 0 to 19 get a badge,
     * and later rows have their badge hidden.
     */
    private static final int RANKING_IMAGE_COUNT = 20;

    String ga_category = "";
    String ga_action = "";
    String ga_label = "";

    /**
     * Column indexes of the current cursor, filled by swapCursor. Binding reads cursor values only
     * through these fields, so they must match the cursor being bound.
     */
    int indextype,indexpackageId, indexbookId, indexcategoryId, indexISBNId,indexISBNName, indexallformat,
            indexbookName, indexbookAuthor, indexbookCP, indexbookCoverURL,
            indexbookCoverLargeURL,indexbookCoverHugeURL,indexbookCoverGiantURL, indexformat, indexlastModifiedTime,
            indexbookNamePinyin, indexbookAuthorPinyin, indexbookCPPinyin, indexdescription,
            indexbookVersion, indexsubCategoryId, indexmultiMedia, indexextraCategoryId, indexttsflag,
            indexspecial_reader, indexbook_orderTime, indexuniqueId, indexori_categoryId,indexproduct_id,
            indexproduct_name, indexcover_path, indexauthor, indexauthor_ori, indexcp, indexcp_ori,
            indexdesc, indexonline_date, indexoffline_date, indexreleased,
            indeximage_url, indexproject_and_article_title, indexauthor_name_and_title, indexurl,
            indexproject_title, indexarticle_title, indexauthor_name, indexauthor_title,
            indexarticle_id, indexproject_tag_id, indexproject_tag_title, indexmission, indexlayer_1_seq,
            indexIsSubscription;


    public ModulePopularCursorAdapter(Context context, Cursor cursor, ModulePopularListener listener, Activity activity, boolean isMixed) {
        super(context, cursor);
        this.listener = listener;
        this.activity = activity;
        this.isMixed = isMixed;
        // Nested conditional. isMixed wins first and gives 1.0. Otherwise a pad gets 1.618 and a
        // phone gets 1.098. For example, a non-mixed phone list makes book cards 9.8% wider than a
        // mixed list would.
        scale = isMixed ? 1.0f: SystemManager.getInstance().isPad() ? 1.618f : 1.098f;
    }

    /**
     * Only stores the flag and triggers no redraw. Rows pick it up the next time they are bound.
     */
    public void showRanking(boolean flag) {
        mShowRanking = flag;
    }

    @Override
    public void onBindViewHolder(ModulePopularCursorAdapter.ViewHolder holder, int position) {
        // Position 0 is the header, which has no cursor row and nothing to bind.
        if (isPositionHeader(position))
            return;
        // Shifts by one to skip the header, so adapter position 1 maps to cursor row 0 for the
        // base class. Without the shift, every row would be off by one and the last row would
        // never show.
        super.onBindViewHolder(holder, position - 1);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final Cursor cursor) {
        // extraData is filled in for every type but passed on only by the book click callback.
        // isSeriesBook is always true here, and is18X is only recomputed for books.
        String isbn = cursor.getString(indexISBNId);
        final AdapterExtraData extraData = new AdapterExtraData();
        extraData.isbn = isbn;
        extraData.is18X = false;
        extraData.isSeriesBook = true;
        // This column decides which container is shown: 0 is a book, 1 is audio, and any other
        // value falls through to the article-style card.
        int type = cursor.getInt(indextype);
        int screenWidth = SystemManager.getInstance().getScreenWidth();

        if (type == 0) {
            // book
            final ItemViewHolder viewHolder = (ItemViewHolder) holder;
            // Holders are recycled across types, so a view last bound as audio or as the article
            // card may still show that container. The visibility checks make sure only the book
            // container stays visible.
            if (viewHolder.audioContainer.getVisibility() == View.VISIBLE) {
                viewHolder.audioContainer.setVisibility(View.GONE);
            }
            if (viewHolder.omiaContainer.getVisibility() == View.VISIBLE) {
                viewHolder.omiaContainer.setVisibility(View.GONE);
            }
            if (viewHolder.bookContainer.getVisibility() == View.GONE) {
                viewHolder.bookContainer.setVisibility(View.VISIBLE);
            }

            final String bookId = cursor.getString(indexbookId);
            String bookName = cursor.getString(indexbookName);
            final String categoryId = cursor.getString(indexcategoryId);
            String coverUrl = cursor.getString(indexbookCoverLargeURL);
            String isSubscription = cursor.getString(indexIsSubscription);
            // When the format column index is negative, "0" is used as the format, so the PDF
            // badge check below still gets a value.
            String format = indexformat > -1 ? cursor.getString(indexformat) : "0";
            // The row counts as 18X when either its category id or its ISBN passes the
            // BookDBManager check.
            extraData.is18X = BookDBManager.is18xCategoryOrIsbn(categoryId) || BookDBManager.is18xCategoryOrIsbn(isbn);

            //adjust size
            ViewGroup.LayoutParams layoutParams = viewHolder.bookContainer.getLayoutParams();
            // Width is a fixed share of the screen width, times scale. The height then keeps the
            // cover ratio: 130:98 on a pad, 176:132 on a phone. For a 1080 px phone with scale
            // 1.098, width is 1080*132*1.098/344 = 455 and height is 455*176/132 = 606.
            boolean isPad = SystemManager.getInstance().isPad();
            if (isPad) {
                layoutParams.width = (int) (screenWidth * 98f * scale / 558f);
                layoutParams.height = (int) ((float) layoutParams.width * 130f / 98f);
            } else {
                layoutParams.width = (int) (screenWidth * 132f * scale / 344f);
                layoutParams.height = (int) ((float) layoutParams.width * 176f / 132f);
            }
            // The layout params are written back so the new size takes effect. The same width and
            // height also become the Glide target size below.
            viewHolder.bookContainer.setLayoutParams(layoutParams);

            boolean isPDF = BookShelfLogic.getInstance().isPDFFormat(format);
            viewHolder.imgFormatPDF.setVisibility(isPDF ? View.VISIBLE : View.GONE);

            // follow/unfollow
            if (UserPreferencesManager.getInstance().getPrefEPaperMode()){
                // Only the string "0" (in any case) picks the unfollow icon, and any other value
                // picks follow. E-paper mode swaps in the _e variants of both icons.
                viewHolder.imgBookFollow.setImageResource(isSubscription.equalsIgnoreCase("0") ? R.drawable.icon_unfollow_e : R.drawable.icon_follow_e);
            }else{
                viewHolder.imgBookFollow.setImageResource(isSubscription.equalsIgnoreCase("0") ? R.drawable.icon_unfollow : R.drawable.icon_follow);
            }

            // loading image
            if (coverUrl != null && !coverUrl.isEmpty()) {
                // placeholder, fallback and error all use def_chapter, so a slow, null or failed
                // load shows the same default picture. override makes Glide decode the image at
                // the container size computed above.
                Glide.with(getContext()).load(coverUrl).placeholder(R.drawable.def_chapter).
                        fallback(R.drawable.def_chapter).error(R.drawable.def_chapter).
                        override(layoutParams.width, layoutParams.height).into(viewHolder.imgBookCover);
            } else {
                // Clearing cancels any Glide load still pending for this recycled view. Without
                // it, a late image from an earlier row could replace the default cover.
                Glide.with(getContext()).clear(viewHolder.imgBookCover);
                viewHolder.imgBookCover.setImageResource(R.drawable.def_chapter);
            }

            String orderTime = cursor.getString(indexbook_orderTime);
            // Only the first 10 characters are used, and only when they look like yyyy-MM-dd, e.g.
            // "2023-05-01 10:00:00" shows "2023-05-01". If orderTime is shorter than 10
            // characters, tvOnlineDate is hidden.
            if (orderTime.length() >= 10) {
                String onLineDate = orderTime.substring(0, 10);
                boolean isDateFormat = onLineDate.matches("\\d{4}-\\d{2}-\\d{2}");
                if (isDateFormat) {
                    viewHolder.tvOnlineDate.setVisibility(View.VISIBLE);
                    viewHolder.tvOnlineDate.setText(onLineDate);
                } else {
                    viewHolder.tvOnlineDate.setVisibility(View.GONE);
                }
            } else {
                viewHolder.tvOnlineDate.setVisibility(View.GONE);
            }

            // The lambdas capture the final locals of this row. Rebinding a recycled holder
            // replaces them, so a click always reports the row that is currently shown. The
            // listener is checked at click time, so a null listener just ignores taps.
            viewHolder.bookContainer.setOnClickListener(view -> {
                if (listener != null) listener.onClickBook(categoryId, bookId, extraData);
            });
            viewHolder.imgBookFollow.setOnClickListener(view -> {
                if (listener != null) listener.onFollowBook(bookId);
            });
        } else if (type == 1) {
            // audio
            final ItemViewHolder viewHolder = (ItemViewHolder) holder;
            // Same recycle handling as for books: hide the book and article containers, then make
            // sure the audio container is visible.
            if (viewHolder.bookContainer.getVisibility() == View.VISIBLE) {
                viewHolder.bookContainer.setVisibility(View.GONE);
            }
            if (viewHolder.omiaContainer.getVisibility() == View.VISIBLE) {
                viewHolder.omiaContainer.setVisibility(View.GONE);
            }
            if (viewHolder.audioContainer.getVisibility() == View.GONE) {
                viewHolder.audioContainer.setVisibility(View.VISIBLE);
            }

            final String productId = cursor.getString(indexproduct_id);
            final String oriCategoryId = cursor.getString(indexori_categoryId);
            String audioImageUrl = cursor.getString(indexcover_path);
            final String packageId = cursor.getString(indexpackageId);
            final String productName = cursor.getString(indexproduct_name);
            String isSubscription = cursor.getString(indexIsSubscription);

            //adjust size
            ViewGroup.LayoutParams layoutParams = viewHolder.audioContainer.getLayoutParams();
            // Uses the same base size as a book card, before the width is widened below.
            boolean isPad = SystemManager.getInstance().isPad();
            if (isPad) {
                layoutParams.width = (int) (screenWidth * 98f * scale / 558f);
                layoutParams.height = (int) ((float) layoutParams.width * 130f / 98f);
            } else {
                layoutParams.width = (int) (screenWidth * 132f * scale / 344f);
                layoutParams.height = (int) ((float) layoutParams.width * 176f / 132f);
            }
            // Audio cards are a third wider than book cards at the same height. On a 1080 px phone
            // with scale 1.098, the width 455 becomes (int)(455*1.33) = 605, and the height stays
            // 606.
            layoutParams.width = (int)((float)layoutParams.width * 1.33f);
            viewHolder.audioContainer.setLayoutParams(layoutParams);

            // follow/unfollow
            if (UserPreferencesManager.getInstance().getPrefEPaperMode()){
                viewHolder.imgAudioFollow.setImageResource(isSubscription.equalsIgnoreCase("0") ? R.drawable.icon_unfollow_e : R.drawable.icon_follow_e);
            }else{
                viewHolder.imgAudioFollow.setImageResource(isSubscription.equalsIgnoreCase("0") ? R.drawable.icon_unfollow : R.drawable.icon_follow);
            }

            // loading image
            if (audioImageUrl != null && !audioImageUrl.isEmpty()) {
                Glide.with(getContext()).load(audioImageUrl).placeholder(R.drawable.def_chapter).
                        fallback(R.drawable.def_chapter).error(R.drawable.def_chapter).
                        override(layoutParams.width, layoutParams.height).into(viewHolder.imgAudioCover);
            } else {
                Glide.with(getContext()).clear(viewHolder.imgAudioCover);
                viewHolder.imgAudioCover.setImageResource(R.drawable.def_chapter);
            }

            viewHolder.audioContainer.setOnClickListener(view -> {
                // The audio callbacks get the ori_categoryId column as their category id, not the
                // categoryId column that books use.
                if (listener != null) listener.onClickAudio(oriCategoryId, productId);
            });
            viewHolder.imgAudioFollow.setOnClickListener(view -> {
                if (listener != null) listener.onFollowAudio(oriCategoryId, productId, packageId, productName);
            });
        } else {
            // omia
            final ItemViewHolder viewHolder = (ItemViewHolder) holder;
            // Same recycle handling for the third type: hide the book and audio containers, then
            // show the article card.
            if (viewHolder.bookContainer.getVisibility() == View.VISIBLE) {
                viewHolder.bookContainer.setVisibility(View.GONE);
            }
            if (viewHolder.audioContainer.getVisibility() == View.VISIBLE) {
                viewHolder.audioContainer.setVisibility(View.GONE);
            }
            if (viewHolder.omiaContainer.getVisibility() == View.GONE) {
                viewHolder.omiaContainer.setVisibility(View.VISIBLE);
            }

            final String articleId = cursor.getString(indexarticle_id);
            final String bookId = cursor.getString(indexbookId);
            String omiaImageUrl = cursor.getString(indeximage_url);
            String omiaUrl = cursor.getString(indexurl);
            String omiaLabel = cursor.getString(indexproject_and_article_title);
            String omiaTitle = cursor.getString(indexauthor_name_and_title);
            String isSubscription = cursor.getString(indexIsSubscription);
            // Paid status becomes the text "true" or "false" so it can go into the query string
            // built below.
            String isPaidUser = PersonalLogic.getInstance().isPaidUser(SystemManager.getInstance().getCurrentUser()) ? "true": "false";
            String userToken = UserPreferencesManager.getInstance().getSessionId();
            // Adds sessionKey and order as query parameters, using "&" when the URL already has a
            // "?" and "?" otherwise. A URL with no query ends up as ...?sessionKey=<session
            // id>&order=true for a paid user. The listener receives this extended URL, not the raw
            // column value.
            String paramString = omiaUrl.contains("?") ? "&sessionKey=" + userToken + "&order=" + isPaidUser : "?sessionKey=" + userToken + "&order=" + isPaidUser ;
            omiaUrl += paramString;

            // adjust size
            ViewGroup.LayoutParams imageViewparams = viewHolder.imgOmiaCover.getLayoutParams();
            // The container and the image share one width. The container height keeps 179:218 on a
            // pad or 220:260 on a phone, and the image height keeps 84:152 or 98:182. For a 1080
            // px phone with scale 1.0, width is 1080*260/428 = 656, the container height is
            // 656*220/260 = 555, and the image height is 656*98/182 = 353.
            ViewGroup.LayoutParams containerViewparams = viewHolder.omiaContainer.getLayoutParams();
            boolean isPad = SystemManager.getInstance().isPad();
            if (isPad) {
                containerViewparams.width = (int)(screenWidth *218f *scale/ 768f);
                imageViewparams.width = (int)(screenWidth *218f *scale/ 768f);
                containerViewparams.height = (int) ((float) containerViewparams.width * 179f / 218f);
                imageViewparams.height = (int) ((float) imageViewparams.width * 84f / 152f);
            } else {
                containerViewparams.width = (int)(screenWidth *260f *scale/ 428f);
                imageViewparams.width = (int)(screenWidth *260f *scale/ 428f);
                containerViewparams.height = (int) ((float) containerViewparams.width * 220f / 260f);
                imageViewparams.height = (int) ((float) imageViewparams.width * 98f / 182f);
            }
            // Both sets of params have to be written back. The image height differs from the
            // container height, so the labels have room below the image inside the card.
            viewHolder.imgOmiaCover.setLayoutParams(imageViewparams);
            viewHolder.omiaContainer.setLayoutParams(containerViewparams);

            // follow/unfollow
            if (UserPreferencesManager.getInstance().getPrefEPaperMode()){
                // Same subscription rule as for books: "0" picks the unfollow icon, and e-paper
                // mode uses the _e variants.
                viewHolder.imgOmiaFollow.setImageResource(isSubscription.equalsIgnoreCase("0") ? R.drawable.icon_unfollow_e : R.drawable.icon_follow_e);
            }else{
                viewHolder.imgOmiaFollow.setImageResource(isSubscription.equalsIgnoreCase("0") ? R.drawable.icon_unfollow : R.drawable.icon_follow);
            }

            // loading text
            viewHolder.txOmiaMainLabel.setText(omiaLabel);
            // The main label shows the project_and_article_title column, and the sub label shows
            // author_name_and_title.
            viewHolder.txOmiaSubLabel.setText(omiaTitle);

            // loading image
            if (omiaImageUrl != null && !omiaImageUrl.isEmpty()) {
                // The Glide request is sized by the image view's params, not the container's,
                // because the picture fills only the top part of the card.
                Glide.with(getContext()).load(omiaImageUrl).placeholder(R.drawable.def_chapter).
                        fallback(R.drawable.def_chapter).error(R.drawable.def_chapter).
                        override(imageViewparams.width, imageViewparams.height).into(viewHolder.imgOmiaCover);
            } else {
                Glide.with(getContext()).clear(viewHolder.imgOmiaCover);
                viewHolder.imgOmiaCover.setImageResource(R.drawable.def_chapter);
            }
            // onclick handle
            final String fOmiaUrl = omiaUrl;
            viewHolder.omiaContainer.setOnClickListener(view -> {
                if (listener != null) listener.onClickOMIA(articleId, fOmiaUrl, bookId);
            });
            viewHolder.imgOmiaFollow.setOnClickListener(view -> {
                if (listener != null) listener.onFollowOMIA(articleId, bookId);
            });
        }
        // Runs after the type-specific branch for every row. All three follow icons are hidden
        // here, so the icons and follow listeners set above only take effect if something makes
        // these views visible again.
        ItemViewHolder viewHolder = (ItemViewHolder) holder;
        viewHolder.imgBookFollow.setVisibility(View.GONE);
        viewHolder.imgAudioFollow.setVisibility(View.GONE);
        viewHolder.imgOmiaFollow.setVisibility(View.GONE);

        // ranking
        if (mShowRanking) {
            // Picks the badge view inside whichever container this row's type made visible.
            // Unknown types use the book badge.
            ImageView imgRanking;
            switch (type) {
                case 0:
                    imgRanking = viewHolder.imgBookRanking;
                    break;
                case 1:
                    imgRanking = viewHolder.imgAudioRanking;
                    break;
                case 2:
                    imgRanking = viewHolder.imgOmiaRanking;
                    break;
                default:
                    imgRanking = viewHolder.imgBookRanking;
                    break;
            }
            // The cursor's own position is the row index without the header, so the first data row
            // is 0 and gets top01.
            int index = cursor.getPosition();
            if (index < RANKING_IMAGE_COUNT) {
                // Each of the twenty indexes maps to its own drawable, top01 to top20.
                // setRankingImage also makes the badge visible, because a recycled holder may have
                // had it hidden.
                switch (index) {
                    case 0:
                        setRankingImage(imgRanking, R.drawable.top01);
                        break;
                    case 1:
                        setRankingImage(imgRanking, R.drawable.top02);
                        break;
                    case 2:
                        setRankingImage(imgRanking, R.drawable.top03);
                        break;
                    case 3:
                        setRankingImage(imgRanking, R.drawable.top04);
                        break;
                    case 4:
                        setRankingImage(imgRanking, R.drawable.top05);
                        break;
                    case 5:
                        setRankingImage(imgRanking, R.drawable.top06);
                        break;
                    case 6:
                        setRankingImage(imgRanking, R.drawable.top07);
                        break;
                    case 7:
                        setRankingImage(imgRanking, R.drawable.top08);
                        break;
                    case 8:
                        setRankingImage(imgRanking, R.drawable.top09);
                        break;
                    case 9:
                        setRankingImage(imgRanking, R.drawable.top10);
                        break;
                    case 10:
                        setRankingImage(imgRanking, R.drawable.top11);
                        break;
                    case 11:
                        setRankingImage(imgRanking, R.drawable.top12);
                        break;
                    case 12:
                        setRankingImage(imgRanking, R.drawable.top13);
                        break;
                    case 13:
                        setRankingImage(imgRanking, R.drawable.top14);
                        break;
                    case 14:
                        setRankingImage(imgRanking, R.drawable.top15);
                        break;
                    case 15:
                        setRankingImage(imgRanking, R.drawable.top16);
                        break;
                    case 16:
                        setRankingImage(imgRanking, R.drawable.top17);
                        break;
                    case 17:
                        setRankingImage(imgRanking, R.drawable.top18);
                        break;
                    case 18:
                        setRankingImage(imgRanking, R.drawable.top19);
                        break;
                    case 19:
                        setRankingImage(imgRanking, R.drawable.top20);
                        break;
                    default:
                        imgRanking.setVisibility(View.GONE);
                        break;

                }

                // Anchors the end of both article labels to the start of the article badge, so
                // long titles stop before the badge instead of running under it. The constraints
                // are cloned from the container's current state and changed only for these two
                // labels. This runs for every ranked row, whatever its type.
                ConstraintSet set = new ConstraintSet();
                set.clone(viewHolder.omiaContainer);
                set.clear(R.id.txOmiaSubLabel,ConstraintSet.END);
                set.connect(R.id.txOmiaSubLabel,ConstraintSet.END,R.id.imgOmiaRanking,ConstraintSet.START,0);
                set.clear(R.id.txOmiaMainLabel,ConstraintSet.END);
                set.connect(R.id.txOmiaMainLabel,ConstraintSet.END,R.id.imgOmiaRanking,ConstraintSet.START,0);
                set.applyTo(viewHolder.omiaContainer);

            } else
                imgRanking.setVisibility(View.GONE);
        }
    }

    @Override
    public ModulePopularCursorAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // getItemViewType only ever returns TYPE_HEADER or TYPE_ITEM, so the null branch is
        // reached only if another view type is passed in.
        if (viewType == TYPE_HEADER) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.module_header_item, parent, false);
            return new ModulePopularCursorAdapter.HeaderViewHolder(v);
        } else if (viewType == TYPE_ITEM) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.module_alltype_item, parent, false);
            return new ModulePopularCursorAdapter.ItemViewHolder(v);
        } else
            return null;
    }

    @Override
    public Cursor swapCursor(Cursor cursor) {
        // A null cursor skips the lookup and keeps the old indexes. getColumnIndexOrThrow throws
        // IllegalArgumentException when a name is missing, so a new cursor must have every column
        // listed here, even those that binding never reads.
        if (cursor != null) {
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
            indexIsSubscription = cursor.getColumnIndexOrThrow("IsSubscription");
        }
        // The base class gets the cursor after the indexes are updated, so the cached indexes
        // already belong to the new cursor when it takes over.
        return super.swapCursor(cursor);
    }

    @Override
    public int getItemCount() {
        // Adds one slot for the header on top of the base count. An empty cursor still shows the
        // header alone.
        return super.getItemCount() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Only position 0 is the header. Every other position is an item, and its real type (book,
        // audio or article card) is decided at bind time from the cursor.
        if (isPositionHeader(position))
            return TYPE_HEADER;
        return TYPE_ITEM;
    }

    /**
     * AppCompatResources loads the drawable through the adapter's context. The view is made
     * visible first, because a recycled holder may have had the badge hidden.
     */
    private void setRankingImage(ImageView imgRanking, int id) {
        imgRanking.setVisibility(View.VISIBLE);
        imgRanking.setImageDrawable(AppCompatResources.getDrawable(getContext(), id));
    }

    private boolean isPositionHeader(int position) {
        return position == 0;
    }

    /**
     * Callbacks for taps on the three card types and on their follow icons. The adapter calls them
     * only when the listener is not null.
     */
    public interface ModulePopularListener {
        void onClickBook(String categoryId, String bookId, AdapterExtraData extraData);

        void onFollowBook(String bookId);

        void onClickAudio(String categoryId, String productId);

        void onFollowAudio(String categoryId, String productId, String packageId, String productName);

        void onClickOMIA(String articleId, String omiaUrl, String bookId);

        void onFollowOMIA(String articleId, String bookId);
    }

    /**
     * Common holder type, so that one adapter can return either a header or an item holder.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Holds only the inflated header view. Nothing is bound to it, since onBindViewHolder returns
     * early for position 0.
     */
    public static class HeaderViewHolder extends ModulePopularCursorAdapter.ViewHolder {
        public HeaderViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Caches every subview of the item layout once per holder, so that rebinding a recycled view
     * does no lookups. All three containers and their children exist in every item, whatever the
     * row type.
     */
    public class ItemViewHolder extends ModulePopularCursorAdapter.ViewHolder {
        public ConstraintLayout mainContainer;
        public ConstraintLayout bookContainer;
        public ConstraintLayout audioContainer;
        public ConstraintLayout omiaContainer;
        public JCropImageView imgBookCover;
        public ImageView imgBookFollow;
        public ImageView imgBookRanking;
        public ImageView imgFormatPDF;
        public JCropImageView imgAudioCover;
        public ImageView imgAudioFollow;
        public ImageView imgAudioRanking;
        public JCropImageView imgOmiaCover;
        public ImageView imgOmiaPlay;
        public ImageView imgOmiaFollow;
        public ImageView imgOmiaRanking;
        public TextView txOmiaMainLabel;
        public TextView txOmiaSubLabel;
        public TextView tvOnlineDate;

        /**
         * The views are looked up once here and reused on each bind. A missing id in the layout
         * leaves its field null, and that would only fail later when binding uses the field.
         */
        public ItemViewHolder(View itemView) {
            super(itemView);
            mainContainer = (ConstraintLayout) itemView.findViewById(R.id.mainContainer);
            bookContainer = (ConstraintLayout) itemView.findViewById(R.id.bookContainer);
            audioContainer = (ConstraintLayout) itemView.findViewById(R.id.audioContainer);
            omiaContainer = (ConstraintLayout) itemView.findViewById(R.id.omiaContainer);
            imgBookCover = (JCropImageView) itemView.findViewById(R.id.imgBookCover);
            imgBookFollow = (ImageView) itemView.findViewById(R.id.imgBookFollow);
            imgBookRanking = (ImageView) itemView.findViewById(R.id.imgBookRanking);
            imgFormatPDF = (ImageView) itemView.findViewById(R.id.imgFormatPDF);
            imgAudioCover = (JCropImageView) itemView.findViewById(R.id.imgAudioCover);
            imgAudioFollow = (ImageView) itemView.findViewById(R.id.imgAudioFollow);
            imgAudioRanking = (ImageView) itemView.findViewById(R.id.imgAudioRankinging);
            imgOmiaCover = (JCropImageView) itemView.findViewById(R.id.imgOmiaCover);
            imgOmiaPlay = (ImageView) itemView.findViewById(R.id.imgOmiaPlay);
            imgOmiaFollow = (ImageView) itemView.findViewById(R.id.imgOmiaFollow);
            imgOmiaRanking = (ImageView) itemView.findViewById(R.id.imgOmiaRanking);
            txOmiaMainLabel = (TextView) itemView.findViewById(R.id.txOmiaMainLabel);
            txOmiaSubLabel = (TextView) itemView.findViewById(R.id.txOmiaSubLabel);
            tvOnlineDate = itemView.findViewById(R.id.tvOnlineDate);
        }
    }
}
