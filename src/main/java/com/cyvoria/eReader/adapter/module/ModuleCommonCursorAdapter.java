/*
 * Binds a database cursor of mixed module entries to a RecyclerView, with one fixed header row at
 * adapter position 0 ahead of the base adapter's rows. swapCursor resolves every column index
 * once, before handing the cursor to the base adapter, and the cursor-based bind then reads those
 * cached indexes. Each row's type column picks which of three containers in the shared item layout
 * is shown: book, audio or OMIA. The other two containers are hidden because holders are recycled
 * across types. Tile sizes scale with screen width and device class, covers load through Glide,
 * and row and follow taps are forwarded to a ModuleCommonListener.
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

import androidx.annotation.NonNull;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.adapter.CursorRecyclerViewAdapter;
import com.cyvoria.eReader.adapter.data.AdapterExtraData;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.github.jimcoven.view.JCropImageView;

public class ModuleCommonCursorAdapter extends CursorRecyclerViewAdapter<ModuleCommonCursorAdapter.ViewHolder> {

    /**
     * View types returned by getItemViewType: the header type is used for adapter position 0 and
     * the item type for every later position.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;

    private Activity activity;
    private ModuleCommonListener listener;
    private final static int RANKING_IMAGE_COUNT = 20;
    private boolean mShowRanking = false;
    /**
     * Multiplier for every tile size computed in bind, fixed once in the constructor.
     */
    private float scale = 1.0f;
    private boolean isMixed;
    String ga_category = "";
    String ga_action = "";
    String ga_label = "";

    /**
     * Receives taps forwarded from bound rows; each call carries values captured from the cursor
     * row at bind time, not re-read when the tap happens.
     */
    public interface ModuleCommonListener {
        void onClickBook(String origin, String bookId, AdapterExtraData extraData);
        void onClickOMIA(String omiaId, String url, String bookId);
        void onClickAudio(String oricategoryId, String productId);

        void onFollowBook(String bookId);
        void onFollowOMIA(String omiaId, String bookId);
        void onFollowAudio(String oricategoryId, String productId, String packageId, String productName);
    }

    /**
     * Column positions cached by swapCursor for the current cursor, so bind does not look columns
     * up by name for every row.
     */
    int indextype, indexpackageId, indexbookId, indexcategoryId, indexISBNId, indexISBNName, indexallformat, indexbookName, indexbookAuthor, indexbookCP, indexbookCoverURL, indexbookCoverLargeURL;
    int indexbookCoverHugeURL, indexbookCoverGiantURL, indexformat, indexlastModifiedTime, indexbookNamePinyin, indexbookAuthorPinyin, indexbookCPPinyin, indexdescription, indexbookVersion, indexIsSubscription;
    int indexsubCategoryId, indexmultiMedia, indexextraCategoryId, indexttsflag, indexspecial_reader, indexbook_orderTime, indexuniqueId, indexori_categoryId, indexproduct_id, indexproduct_name, indexcover_path;
    int indexauthor, indexauthor_ori, indexcp, indexcp_ori, indexdesc, indexonline_date, indexoffline_date, indexreleased, indeximage_url, indexproject_and_article_title, indexauthor_name_and_title, indexurl;
    int indexproject_title, indexarticle_title, indexauthor_name, indexauthor_title, indexarticle_id, indexproject_tag_id, indexproject_tag_title, indexmission, indexlayer_1_seq;

    /**
     * The scale is 1.0 for mixed lists, otherwise 1.618 on a pad and 1.098 on a phone. For
     * example, a non-mixed phone 1080 px wide gets book tiles 1080*132*1.098/344 = 455 px wide and
     * 455*176/132 = 606 px tall.
     */
    public ModuleCommonCursorAdapter(Context context, Cursor c, ModuleCommonListener listener, Activity activity, boolean isMixed) {
        super(context, c);
        this.listener = listener;
        this.activity = activity;
        this.isMixed = isMixed;
        scale = isMixed ? 1.0f : (SystemManager.getInstance().isPad() ? 1.618f : 1.098f);
    }

    public void showRanking(boolean showRanking) {
        mShowRanking = showRanking;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Position 0 is the header, and TYPE_HEADER's value is 0; the header shows fixed layout
        // content, so there is nothing to bind.
        if (position == TYPE_HEADER) {
            return;
        }
        // The header shifts everything by one, so the base adapter gets the cursor row index:
        // adapter position 3 maps to cursor row 2.
        super.onBindViewHolder(holder, position - 1);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, Cursor cursor) {
        // The ISBN is read before the type switch, but only the book branch hands extraData to the
        // listener.
        String isbn = cursor.getString(indexISBNId);
        AdapterExtraData extraData = new AdapterExtraData();
        extraData.isbn = isbn;
        extraData.is18X = false;
        // Defaults for every type; the book branch overwrites is18X from its category.
        extraData.isSeriesBook = true;

        // A type of 0 selects the book layout and 1 the audio layout; any other value falls to the
        // OMIA layout.
        int result = cursor.getInt(indextype);
        int screenWidth = SystemManager.getInstance().getScreenWidth();

        switch (result) {
            case 0: {
                ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
                // A recycled holder may still show another type's container, so the two other
                // containers are hidden and this one is shown.
                if (itemViewHolder.audioContainer.getVisibility() == View.VISIBLE) {
                    itemViewHolder.audioContainer.setVisibility(View.GONE);
                }
                if (itemViewHolder.omiaContainer.getVisibility() == View.VISIBLE) {
                    itemViewHolder.omiaContainer.setVisibility(View.GONE);
                }

                if (itemViewHolder.bookContainer.getVisibility() == View.GONE) {
                    itemViewHolder.bookContainer.setVisibility(View.VISIBLE);
                }

                String bookId = cursor.getString(indexbookId);
                String bookName = cursor.getString(indexbookName);
                String categoryId = cursor.getString(indexcategoryId);
                String coverLargeUrl = cursor.getString(indexbookCoverLargeURL);
                String isSubscription = cursor.getString(indexIsSubscription);
                // The format column is only read when its cached index is non-negative; otherwise
                // "0" is passed to the PDF check.
                String allformat = "0";
                if (indexformat > -1) {
                    allformat = cursor.getString(indexformat);
                }

                // check categoryID is 18+
                boolean is18X = BookDBManager.is18xCategoryOrIsbn(categoryId);
                extraData.is18X = is18X;

                ViewGroup.LayoutParams bookCoverParams = itemViewHolder.bookContainer.getLayoutParams();
                if (SystemManager.getInstance().isPad()) {
                    // Pad sizing on a 558-unit width grid: at 1600 px and scale 1.0 the tile is
                    // 1600*98/558 = 281 px wide and 281*130/98 = 372 px tall.
                    bookCoverParams.width = (int) ((float) ((int) ((float) screenWidth * 98f * scale / 558f)));
                    bookCoverParams.height = (int) (bookCoverParams.width * 130f / 98f);
                } else {
                    // Phone sizing on a 344-unit width grid: at 1080 px and scale 1.0 the tile is
                    // 414 px wide and 414*176/132 = 552 px tall.
                    bookCoverParams.width = (int) ((float) ((int) ((float) screenWidth * 132f * scale / 344f)));
                    bookCoverParams.height = (int) (bookCoverParams.width * 176f / 132f);
                }
                itemViewHolder.bookContainer.setLayoutParams(bookCoverParams);

                // The PDF badge is set in both directions so a recycled holder does not keep an
                // earlier row's badge.
                boolean isPDFformat = BookShelfLogic.getInstance().isPDFFormat(allformat);
                itemViewHolder.imgFormatPDF.setVisibility(isPDFformat ? View.VISIBLE : View.GONE);


                // A subscription value of "0" (any case) shows the unfollow icon, and any other
                // value shows the follow icon; e-paper mode swaps in the _e variants.
                if(UserPreferencesManager.getInstance().getPrefEPaperMode()) {
                    itemViewHolder.imgBookFollow.setImageResource(isSubscription.equalsIgnoreCase("0") ? R.drawable.icon_unfollow_e : R.drawable.icon_follow_e);
                } else {
                    itemViewHolder.imgBookFollow.setImageResource(isSubscription.equalsIgnoreCase("0") ? R.drawable.icon_unfollow : R.drawable.icon_follow);
                }


                // Glide is only called for a non-empty URL. For a null or empty URL any pending
                // load is cleared and the default cover is shown instead.
                if ((coverLargeUrl != null) && (coverLargeUrl.length() > 0)) {
                    // Decoding is sized to the container just computed, so the bitmap matches the
                    // tile rather than the source image.
                    Glide.with(getContext())
                            .load(coverLargeUrl)
                            .placeholder(R.drawable.def_chapter)
                            .fallback(R.drawable.def_chapter)
                            .error(R.drawable.def_chapter)
                            .override(bookCoverParams.width, bookCoverParams.height)
                            .into(itemViewHolder.imgBookCover);
                } else {
                    Glide.with(getContext()).clear(itemViewHolder.imgBookCover);
                    itemViewHolder.imgBookCover.setImageResource(R.drawable.def_chapter);
                }

                // Only a value whose first ten characters form NNNN-NN-NN digits is shown, trimmed
                // to those ten characters; shorter or differently shaped values hide the date
                // view.
                String bookOrderTime = cursor.getString(indexbook_orderTime);
                if (bookOrderTime.length() >= 10) {
                    String datePart = bookOrderTime.substring(0, 10);  // 取前10个字符
                    if (datePart.matches("\\d{4}-\\d{2}-\\d{2}")) {
                        itemViewHolder.tvOnlineDate.setVisibility(View.VISIBLE);
                        itemViewHolder.tvOnlineDate.setText(datePart);
                    } else {
                        itemViewHolder.tvOnlineDate.setVisibility(View.GONE);
                    }
                } else {
                    itemViewHolder.tvOnlineDate.setVisibility(View.GONE);
                }

                // Listeners are reattached on every bind so that a recycled view reports this
                // row's ids; the book's categoryId is passed as the origin argument.
                itemViewHolder.bookContainer.setOnClickListener(v -> {
                    if (listener != null) {
                        listener.onClickBook(categoryId, bookId, extraData);
                    }
                });
                itemViewHolder.imgBookFollow.setOnClickListener(v -> {
                    if (listener != null) {
                        listener.onFollowBook(bookId);
                    }
                });


            }
            break;

            case 1: {
                ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
                if (itemViewHolder.bookContainer.getVisibility() == View.VISIBLE) {
                    itemViewHolder.bookContainer.setVisibility(View.GONE);
                }

                if (itemViewHolder.omiaContainer.getVisibility() == View.VISIBLE) {
                    itemViewHolder.omiaContainer.setVisibility(View.GONE);
                }

                if (itemViewHolder.audioContainer.getVisibility() == View.GONE) {
                    itemViewHolder.audioContainer.setVisibility(View.VISIBLE);
                }

                // Audio rows read product columns instead of the book columns; packageId and
                // productName only travel to the follow callback.
                String productId = cursor.getString(indexproduct_id);
                String oricategoryId = cursor.getString(indexori_categoryId);
                String coverUrl = cursor.getString(indexcover_path);
                String packageId = cursor.getString(indexpackageId);
                String productName = cursor.getString(indexproduct_name);
                String isSubscription = cursor.getString(indexIsSubscription);

                ViewGroup.LayoutParams audioContainerParams = itemViewHolder.audioContainer.getLayoutParams();

                if (SystemManager.getInstance().isPad()) {
                    audioContainerParams.width = (int) ((float) ((int) ((float) screenWidth * 98f * scale / 558f)));
                    audioContainerParams.height = (int) (audioContainerParams.width * 130f / 98f);
                    // The height comes from the unwidened width, and only then is the width
                    // stretched by 1.33. On a 1080 px phone at scale 1.0 this gives 550 by 552 px,
                    // wider than a book tile of the same height.
                    audioContainerParams.width = (int) (audioContainerParams.width * 1.33f);
                } else {
                    audioContainerParams.width = (int) ((float) ((int) ((float) screenWidth * 132f * scale / 344f)));
                    audioContainerParams.height = (int) (audioContainerParams.width * 176f / 132f);
                    audioContainerParams.width = (int) (audioContainerParams.width * 1.33f);
                }
                itemViewHolder.audioContainer.setLayoutParams(audioContainerParams);


                if(UserPreferencesManager.getInstance().getPrefEPaperMode()) {
                    itemViewHolder.imgAudioFollow.setImageResource(isSubscription.equalsIgnoreCase("0") ? R.drawable.icon_unfollow_e : R.drawable.icon_follow_e);
                } else {
                    itemViewHolder.imgAudioFollow.setImageResource(isSubscription.equalsIgnoreCase("0") ? R.drawable.icon_unfollow : R.drawable.icon_follow);
                }

                // The same empty-URL rule as the book cover applies, and the override uses the
                // widened audio width.
                if ((coverUrl != null) && (coverUrl.length() > 0)) {
                    Glide.with(getContext())
                            .load(coverUrl)
                            .placeholder(R.drawable.def_chapter)
                            .fallback(R.drawable.def_chapter)
                            .error(R.drawable.def_chapter)
                            .override(audioContainerParams.width, audioContainerParams.height)
                            .into(itemViewHolder.imgAudioCover);
                } else {
                    Glide.with(getContext()).clear(itemViewHolder.imgAudioCover);
                    itemViewHolder.imgAudioCover.setImageResource(R.drawable.def_chapter);
                }

                itemViewHolder.audioContainer.setOnClickListener(v -> {
                    if (listener != null) {
                        listener.onClickAudio(oricategoryId, productId);
                    }
                });
                itemViewHolder.imgAudioFollow.setOnClickListener(v -> {
                    if (listener != null) {
                        listener.onFollowAudio(oricategoryId, productId, packageId, productName);
                    }
                });

            }
            break;


            // Any type other than 0 or 1 binds as OMIA, including values the second switch treats
            // differently.
            default: {
                ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
                if (itemViewHolder.bookContainer.getVisibility() == View.VISIBLE) {
                    itemViewHolder.bookContainer.setVisibility(View.GONE);
                }

                if (itemViewHolder.audioContainer.getVisibility() == View.VISIBLE) {
                    itemViewHolder.audioContainer.setVisibility(View.GONE);
                }

                if (itemViewHolder.omiaContainer.getVisibility() == View.GONE) {
                    itemViewHolder.omiaContainer.setVisibility(View.VISIBLE);
                }
                String omiaId = cursor.getString(indexarticle_id);
                String bookId = cursor.getString(indexbookId);
                String coverUrl = cursor.getString(indeximage_url);
                String contentUrl = cursor.getString(indexurl);
                String mainTitle = cursor.getString(indexproject_and_article_title);
                String subTitle = cursor.getString(indexauthor_name_and_title);
                String isSubscription = cursor.getString(indexIsSubscription);

                if (UserPreferencesManager.getInstance().getPrefEPaperMode()) {
                    itemViewHolder.imgOmiaFollow.setImageResource(isSubscription.equalsIgnoreCase("0") ? R.drawable.icon_unfollow_e : R.drawable.icon_follow_e);
                } else {
                    itemViewHolder.imgOmiaFollow.setImageResource(isSubscription.equalsIgnoreCase("0") ? R.drawable.icon_unfollow : R.drawable.icon_follow);
                }

                // The content URL handed to onClickOMIA carries the session key and whether the
                // current user is paid, and it is built at bind time.
                boolean isPaidUser = PersonalLogic.getInstance().isPaidUser(SystemManager.getInstance().getCurrentUser());
                String strOrder = isPaidUser ? "true" : "false";
                String sessionKey = UserPreferencesManager.getInstance().getSessionId();
                // When contentUrl already holds '?', the session key joins the existing query with
                // '&'; otherwise it starts one. Either way a query exists, so order always follows
                // with '&': "u?x=1" becomes "u?x=1&sessionKey=K&order=true".
                String sessionParam = contentUrl.contains("?") ? "&sessionKey=" + sessionKey : "?sessionKey=" + sessionKey;
                String strUrl = contentUrl + sessionParam + "&order=" + strOrder;

                // Only the container width and the image height are computed here; the image width
                // keeps whatever its layout params already hold.
                ViewGroup.LayoutParams omiaImageParams = itemViewHolder.imgOmiaCover.getLayoutParams();
                ViewGroup.LayoutParams omiaContainerParams = itemViewHolder.omiaContainer.getLayoutParams();

                // On a 1080 px phone at scale 1.0 the container is 1080*208/344 = 653 px wide and
                // the image 653*112/208 = 351 px tall.
                if (SystemManager.getInstance().isPad()) {
                    omiaContainerParams.width = (int) (screenWidth * 190f * scale / 558f);
                    omiaImageParams.height = (int) (omiaContainerParams.width * 102f / 190f);
                } else {
                    omiaContainerParams.width = (int) (screenWidth * 208f * scale / 344f);
                    omiaImageParams.height = (int) (omiaContainerParams.width * 112f / 208f);
                }

                itemViewHolder.imgOmiaCover.setLayoutParams(omiaImageParams);
                itemViewHolder.omiaContainer.setLayoutParams(omiaContainerParams);

                itemViewHolder.txOmiaMainLabel.setText(mainTitle);
                itemViewHolder.txOmiaSubLabel.setText(subTitle);

                if ((coverUrl != null) && (coverUrl.length() > 0)) {
                    Glide.with(getContext())
                            .load(coverUrl)
                            .placeholder(R.drawable.def_chapter)
                            .fallback(R.drawable.def_chapter)
                            .error(R.drawable.def_chapter)
                            .override(omiaImageParams.width, omiaImageParams.height)
                            .into(itemViewHolder.imgOmiaCover);
                } else {
                    Glide.with(getContext()).clear(itemViewHolder.imgOmiaCover);
                    itemViewHolder.imgOmiaCover.setImageResource(R.drawable.def_chapter);
                }

                // The tap sends the session-augmented URL, while the follow tap below sends only
                // the ids.
                itemViewHolder.omiaContainer.setOnClickListener(v -> {
                    if (listener != null) {
                        listener.onClickOMIA(omiaId, strUrl, bookId);
                    }
                });
                itemViewHolder.imgOmiaFollow.setOnClickListener(v -> {
                    if (listener != null) {
                        listener.onFollowOMIA(omiaId, bookId);
                    }
                });
            }
            break;
        }

        // Hides one ranking badge per row: type 2 hides the OMIA badge, type 1 the audio badge,
        // and every other type, 0 included, the book badge.
        switch (result) {
            case 2: ((ItemViewHolder) holder).imgOmiaRanking.setVisibility(View.GONE);   break;
            case 1: ((ItemViewHolder) holder).imgAudioRanking.setVisibility(View.GONE); break;
            default:((ItemViewHolder) holder).imgBookRanking.setVisibility(View.GONE);   break;
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // getItemViewType only produces these two types, so one of the two inflations always runs.
        if (viewType == TYPE_HEADER) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.module_header_item, parent, false);
            return new HeaderViewHolder(itemView);
        } else if (viewType == TYPE_ITEM) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.module_alltype_item, parent, false);
            return new ItemViewHolder(itemView);
        }
        return null;
    }

    @Override
    public Cursor swapCursor(Cursor cursor) {
        // getColumnIndexOrThrow throws IllegalArgumentException for any absent column, so the
        // query must project every column listed, including ones bind never reads. A null cursor
        // skips this block and keeps the previous indexes.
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
        // The indexes are filled in before the base swap because the swap may let the list rebind
        // rows, and those binds read the new indexes.
        return super.swapCursor(cursor);
    }

    @Override
    public int getItemCount() {
        // One extra slot for the header, so the header row stays even when the base count is zero.
        return super.getItemCount() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // The header type is decided by position alone, so onBindViewHolder's position-0 check and
        // this method agree.
        if (isPositionHeader(position)) {
            return TYPE_HEADER;
        }
        return TYPE_ITEM;
    }

    /**
     * Shows the given ranking badge; AppCompatResources resolves the drawable, including vector
     * drawables, through the adapter's context.
     */
    private void setRankingImage(ImageView imageView, int drawId) {
        imageView.setVisibility(View.VISIBLE);
        imageView.setImageDrawable(AppCompatResources.getDrawable(getContext(), drawId));
    }

    private boolean isPositionHeader(int position) {
        return position == 0;
    }

    /**
     * Common base so the adapter's generic type covers both header and item holders.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
        }

    }

    public static class HeaderViewHolder extends ViewHolder {

        public HeaderViewHolder(@NonNull View itemView) {
            super(itemView);
        }

    }

    /**
     * A single inflated layout holds the book, audio and OMIA containers together; bind makes
     * exactly one of them visible per row.
     */
    public class ItemViewHolder extends ViewHolder {

        public ConstraintLayout mainContainer;
        public ConstraintLayout bookContainer, audioContainer, omiaContainer;
        public JCropImageView imgBookCover;
        public ImageView imgBookFollow, imgBookRanking, imgFormatPDF;
        public TextView tvOnlineDate;

        public JCropImageView imgAudioCover;
        public ImageView imgAudioFollow, imgAudioRanking;

        public JCropImageView imgOmiaCover;
        public ImageView imgOmiaFollow, imgOmiaPlay, imgOmiaRanking;
        public TextView txOmiaMainLabel, txOmiaSubLabel;

        /**
         * Views are looked up once per holder here, so bind only sets their content, visibility
         * and listeners.
         */
        public ItemViewHolder(@NonNull View itemView) {
            super(itemView);

            mainContainer = itemView.findViewById(R.id.mainContainer);

            //Book layout
            bookContainer = itemView.findViewById(R.id.bookContainer);
            imgBookCover = itemView.findViewById(R.id.imgBookCover);
            imgBookFollow = itemView.findViewById(R.id.imgBookFollow);
            imgBookRanking = itemView.findViewById(R.id.imgBookRanking);
            imgFormatPDF = itemView.findViewById(R.id.imgFormatPDF);
            tvOnlineDate = itemView.findViewById(R.id.tvOnlineDate);

            //Audio layout
            audioContainer = itemView.findViewById(R.id.audioContainer);
            imgAudioCover = itemView.findViewById(R.id.imgAudioCover);
            imgAudioFollow = itemView.findViewById(R.id.imgAudioFollow);
            imgAudioRanking = itemView.findViewById(R.id.imgAudioRankinging);

            //OMIA layout
            omiaContainer = itemView.findViewById(R.id.omiaContainer);
            imgOmiaCover = itemView.findViewById(R.id.imgOmiaCover);
            imgOmiaPlay = itemView.findViewById(R.id.imgOmiaPlay);
            imgOmiaFollow = itemView.findViewById(R.id.imgOmiaFollow);
            imgOmiaRanking = itemView.findViewById(R.id.imgOmiaRanking);
            txOmiaMainLabel = itemView.findViewById(R.id.txOmiaMainLabel);
            txOmiaSubLabel = itemView.findViewById(R.id.txOmiaSubLabel);
        }

    }

}
