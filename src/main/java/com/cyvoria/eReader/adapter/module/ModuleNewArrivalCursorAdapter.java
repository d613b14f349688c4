/*
 * Shows a list of new arrivals from a database cursor in a RecyclerView, with a fixed header at
 * position 0 followed by one item per cursor row. swapCursor looks up every column index once per
 * cursor, and the cursor bind method depends on those indexes being set first. getItemCount adds
 * one slot for the header, and the position bind hands each later position, shifted down by one,
 * to the base class. Each row's integer type column picks one of three containers in a shared item
 * layout (0 book, 1 audio, anything else a third layout) and hides the other two. Taps go to an
 * optional ModuleNewArrivalListener.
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

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.adapter.CursorRecyclerViewAdapter;
import com.cyvoria.eReader.adapter.data.AdapterExtraData;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.github.jimcoven.view.JCropImageView;

public class ModuleNewArrivalCursorAdapter extends CursorRecyclerViewAdapter<ModuleNewArrivalCursorAdapter.ViewHolder> {

    /**
     * May be null; every click handler checks it before calling, so a null listener just makes
     * taps do nothing.
     */
    private ModuleNewArrivalListener listener;
    private Activity activity;

    String ga_category = "";
    String ga_action = "";
    String ga_label = "";

    public ModuleNewArrivalCursorAdapter(Context ctx, Cursor cursor, ModuleNewArrivalListener listener, Activity activity) {
        super(ctx, cursor);
        this.listener = listener;
        this.activity = activity;
    }

    /**
     * Callbacks for taps on a row. For books, target receives the row's categoryId; for audio,
     * target receives ori_categoryId.
     */
    public interface ModuleNewArrivalListener {

        void onClickBook(String target, String bookId, AdapterExtraData extraData);
        void onFollowBook(String bookId);

        void onClickAudio(String target, String productId);
        void onFollowAudio(String target, String productId, String packageId, String productName);
    }

    /**
     * Common base type so the adapter's type parameter covers both the header holder and the item
     * holder.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View view) {
            super(view);
        }
    }

    /**
     * Looks up no child views, because position 0 is never bound with data.
     */
    public static class HeaderViewHolder extends ViewHolder {
        public HeaderViewHolder(View view) {
            super(view);
        }
    }

    /**
     * One layout holds all three containers. Binding switches them by visibility rather than by
     * view type, so a recycled holder can show a book on one bind and audio on the next.
     */
    public static class ItemViewHolder extends ViewHolder {

        public ConstraintLayout mainContainer;
        public ConstraintLayout bookContainer;
        public ConstraintLayout audioContainer;
        public ConstraintLayout omiaContainer;

        public JCropImageView imgBookCover;
        public ImageView imgBookFollow;
        public ImageView imgFormatPDF;

        public JCropImageView imgAudioCover;
        public ImageView imgAudioFollow;

        public JCropImageView imgOmiaCover;
        public ImageView imgOmiaPlay;
        public ImageView imgOmiaFollow;
        public TextView txOmiaMainLabel;
        public TextView txOmiaSubLabel;
        public TextView tvOnlineDate;

        /**
         * Views are looked up once per holder here, so binding only sets their contents.
         */
        public ItemViewHolder(View view) {
            super(view);
            mainContainer = view.findViewById(R.id.mainContainer);
            bookContainer = view.findViewById(R.id.bookContainer);
            audioContainer = view.findViewById(R.id.audioContainer);
            omiaContainer = view.findViewById(R.id.omiaContainer);

            imgBookCover = view.findViewById(R.id.imgBookCover);
            imgBookFollow = view.findViewById(R.id.imgBookFollow);
            imgFormatPDF = view.findViewById(R.id.imgFormatPDF);

            imgAudioCover = view.findViewById(R.id.imgAudioCover);
            imgAudioFollow = view.findViewById(R.id.imgAudioFollow);

            imgOmiaCover = view.findViewById(R.id.imgOmiaCover);
            imgOmiaPlay = view.findViewById(R.id.imgOmiaPlay);
            imgOmiaFollow = view.findViewById(R.id.imgOmiaFollow);
            txOmiaMainLabel = view.findViewById(R.id.txOmiaMainLabel);
            txOmiaSubLabel = view.findViewById(R.id.txOmiaSubLabel);
            tvOnlineDate = view.findViewById(R.id.tvOnlineDate);
        }
    }

    private static final int TYPE_HEADER = 0;  // Declaring Variable to Understand which View is being worked on
    // IF the view under inflation and population is header or Item
    private static final int TYPE_ITEM = 1;

    /**
     * getItemViewType only yields TYPE_HEADER or TYPE_ITEM, so the final null return is not
     * reached through this adapter's own type mapping.
     */
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        if (viewType == TYPE_HEADER) {
            View itemView = LayoutInflater.from(viewGroup.getContext())
                            .inflate(R.layout.module_header_item, viewGroup, false);
            return new HeaderViewHolder(itemView);
        } else if (viewType == TYPE_ITEM) {
            View itemView = LayoutInflater.from(viewGroup.getContext())
                            .inflate(R.layout.module_alltype_item, viewGroup, false);
            return new ItemViewHolder(itemView);
        }
        return null;
    }

    /**
     * Position 0 is the header and gets no data. Every other adapter position maps to cursor row
     * position - 1, so adapter position 3 reads cursor row 2.
     */
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        if (position == 0) {

        } else {
            super.onBindViewHolder(holder, position - 1);
        }
    }

    /**
     * Binds the row the cursor currently points at. The cast to ItemViewHolder depends on the
     * header position being handled by the position bind above and never reaching this method.
     */
    @Override
    public void onBindViewHolder(ViewHolder viewholder, Cursor cursor) {
        // The screen width is the base for every size below, so card sizes scale with the device
        // instead of using fixed dimensions.
        final int screenWidth = SystemManager.getInstance().getScreenWidth();

        String id = cursor.getString(indexISBNId);
        // These defaults hold for every row type. Only the book branch recomputes is18X; the extra
        // data is passed only to onClickBook.
        AdapterExtraData extra = new AdapterExtraData();
        extra.isbn = id;
        extra.is18X = false;
        extra.isSeriesBook = true;

        // Type 0 is a book and type 1 is audio. Any other value falls to the last branch.
        int type = cursor.getInt(indextype);
        if(type == 0) {
            ItemViewHolder holder = (ItemViewHolder) viewholder;
            // Each branch hides the two containers it does not use and shows its own. Without
            // this, a recycled holder would keep the containers from its last row visible.
            if(holder.audioContainer.getVisibility() == View.VISIBLE) {
                holder.audioContainer.setVisibility(View.GONE);
            }
            if(holder.omiaContainer.getVisibility() == View.VISIBLE) {
                holder.omiaContainer.setVisibility(View.GONE);
            }
            if(holder.bookContainer.getVisibility() == View.GONE) {
                holder.bookContainer.setVisibility(View.VISIBLE);
            }

            final String bookId = cursor.getString(indexbookId);
            final String bookName = cursor.getString(indexbookName);
            final String categoryId = cursor.getString(indexcategoryId);
            String bookCoverLargeURL = cursor.getString(indexbookCoverLargeURL);
            String isSubscription = cursor.getString(indexIsSubscription);
            String format = cursor.getString(indexformat);

            // A row is flagged 18X if either its category id or its ISBN id passes the check.
            extra.is18X = BookDBManager.is18xCategoryOrIsbn(categoryId) || BookDBManager.is18xCategoryOrIsbn(id);

            // Worked sizes for a 1080-pixel-wide screen. On a phone, width is 1080*132/344 = 414
            // and height is 414*176/132 = 552. On a pad, width is 1080*98/558 = 189 and height is
            // 189*130/98 = 250. Each (int) cast truncates the value.
            ViewGroup.LayoutParams layoutParams = holder.bookContainer.getLayoutParams();
            if (SystemManager.getInstance().isPad()) {
                layoutParams.width = (int) (((float) screenWidth) * 98 / 558.0f);
                layoutParams.height = (int) (((float) layoutParams.width) * 130 / 98.0f);
            } else {
                layoutParams.width = (int) (((float) screenWidth) * 132 / 344.0f);
                layoutParams.height = (int) (((float) layoutParams.width) * (float) 176 / 132.0f);
            }
            holder.bookContainer.setLayoutParams(layoutParams);
            // The PDF badge is shown only when the row's format counts as PDF. It is reset on
            // every bind so a recycled holder does not keep the badge.
            boolean isPDF = BookShelfLogic.getInstance().isPDFFormat(format);
            holder.imgFormatPDF.setVisibility(isPDF ? View.VISIBLE : View.GONE);

            // A subscription value of "0" shows the unfollow icon and any other value shows the
            // follow icon. E-paper mode swaps in the _e variant of each icon.
            if(UserPreferencesManager.getInstance().getPrefEPaperMode()) {
                holder.imgBookFollow.setImageResource(isSubscription.equalsIgnoreCase("0") ? R.drawable.icon_unfollow_e : R.drawable.icon_follow_e);
            } else {
                holder.imgBookFollow.setImageResource(isSubscription.equalsIgnoreCase("0") ? R.drawable.icon_unfollow : R.drawable.icon_follow);
            }

            // With a null or empty URL, no load is started; any earlier request is cleared and the
            // placeholder is shown instead.
            if (bookCoverLargeURL != null && bookCoverLargeURL.length() > 0) {
                // The override matches the decoded image to the container size computed above.
                // Placeholder, fallback and error all use the same default cover.
                Glide.with(getContext())
                        .load(bookCoverLargeURL)
                        .placeholder( R.drawable.def_chapter )
                        .fallback( R.drawable.def_chapter )
                        .error( R.drawable.def_chapter)
                        .override( layoutParams.width, layoutParams.height )
                        .into( holder.imgBookCover );
            } else {
                // Without this clear, a load started while this holder showed a different row
                // could finish later and replace the default cover.
                Glide.with(getContext()).clear(holder.imgBookCover);
                holder.imgBookCover.setImageResource(R.drawable.def_chapter);
            }

            // The date label appears only when the first ten characters are four digits, a dash,
            // two digits, a dash and two digits, and it shows just those ten characters. A shorter
            // value, or a prefix of any other shape (for example one using slashes), hides the
            // label.
            String orderTime = cursor.getString(indexbook_orderTime);
            if (orderTime.length() >= 10) {
                String dateStr = orderTime.substring(0, 10);

                // Regex pattern for yyyy-MM-dd
                boolean isMatch = dateStr.matches("\\d{4}-\\d{2}-\\d{2}");
                if (isMatch) {
                    holder.tvOnlineDate.setVisibility(View.VISIBLE);
                    holder.tvOnlineDate.setText(dateStr);
                } else {
                    holder.tvOnlineDate.setVisibility(View.GONE);
                }
            } else {
                holder.tvOnlineDate.setVisibility(View.GONE);
            }

            // Handlers are set again on every bind so a recycled holder reports the current row.
            // The lambdas capture this row's ids and extra data.
            holder.bookContainer.setOnClickListener(v -> {
                if(listener != null) {
                    listener.onClickBook(categoryId, bookId, extra);
                }
            });

            holder.imgBookFollow.setOnClickListener(v -> {
                if(listener != null) {
                    listener.onFollowBook(bookId);
                }
            });
        } else if(type == 1) {
            // Audio rows read the product columns, not the book columns. The subscription column
            // is shared with books.
            ItemViewHolder holder = (ItemViewHolder) viewholder;
            if(holder.bookContainer.getVisibility() == View.VISIBLE) {
                holder.bookContainer.setVisibility(View.GONE);
            }
            if(holder.omiaContainer.getVisibility() == View.VISIBLE) {
                holder.omiaContainer.setVisibility(View.GONE);
            }
            if(holder.audioContainer.getVisibility() == View.GONE) {
                holder.audioContainer.setVisibility(View.VISIBLE);
            }

            final String productId = cursor.getString(indexproduct_id);
            String oriCategoryId = cursor.getString(indexori_categoryId);
            String covertPath = cursor.getString(indexcover_path);
            String packageId = cursor.getString(indexpackageId);
            String productName = cursor.getString(indexproduct_name);
            String isSubscription = cursor.getString(indexIsSubscription);

            // Height is worked out from the book-card width before that width is stretched by
            // 1.33. On a 1080-pixel phone, width 414 gives height 552, and the width then becomes
            // 414*1.33 = 550, which makes the audio card wider than a book card of the same
            // height.
            ViewGroup.LayoutParams layoutParams = holder.audioContainer.getLayoutParams();
            if (SystemManager.getInstance().isPad()) {
                layoutParams.width = (int) (((float) screenWidth) * 98 / 558.0f);
                layoutParams.height = (int) (((float) layoutParams.width) * 130 / 98.0f);

                layoutParams.width = (int)((float)layoutParams.width * (float)1.33);
            } else {
                layoutParams.width = (int) (((float) screenWidth) * 132 / 344.0f);
                layoutParams.height = (int) (((float) layoutParams.width) * (float) 176 / 132.0f);

                layoutParams.width = (int)((float)layoutParams.width * (float)1.33);
            }
            holder.audioContainer.setLayoutParams(layoutParams);

            if(UserPreferencesManager.getInstance().getPrefEPaperMode()) {
                holder.imgAudioFollow.setImageResource(isSubscription.equalsIgnoreCase("0") ? R.drawable.icon_unfollow_e : R.drawable.icon_follow_e);
            } else {
                holder.imgAudioFollow.setImageResource(isSubscription.equalsIgnoreCase("0") ? R.drawable.icon_unfollow : R.drawable.icon_follow);
            }

            // The same empty-path rule as book covers applies here: no load starts, and the
            // placeholder is shown.
            if (covertPath != null && covertPath.length() > 0) {
                // Same load settings as the book cover, sized to the widened audio container.
                Glide.with(getContext())
                        .load(covertPath)
                        .placeholder( R.drawable.def_chapter )
                        .fallback( R.drawable.def_chapter )
                        .error( R.drawable.def_chapter)
                        .override( layoutParams.width, layoutParams.height )
                        .into( holder.imgAudioCover );
            } else {
                Glide.with(getContext()).clear(holder.imgAudioCover);
                holder.imgAudioCover.setImageResource(R.drawable.def_chapter);
            }

            // Both audio callbacks pass ori_categoryId as the target. Follow also passes the
            // package id and product name.
            holder.audioContainer.setOnClickListener(v -> {
                if(listener != null) {
                    listener.onClickAudio(oriCategoryId, productId);
                }
            });

            holder.imgAudioFollow.setOnClickListener(v -> {
                if(listener != null) {
                    listener.onFollowAudio(oriCategoryId, productId, packageId, productName);
                }
            });
        } else {
            // Any type other than 0 or 1 lands here. This branch sets only visibility and sizes,
            // reads no cursor columns, and sets no click handlers.
            ItemViewHolder holder = (ItemViewHolder) viewholder;
            if(holder.bookContainer.getVisibility() == View.VISIBLE) {
                holder.bookContainer.setVisibility(View.GONE);
            }
            if(holder.audioContainer.getVisibility() == View.VISIBLE) {
                holder.audioContainer.setVisibility(View.GONE);
            }
            if(holder.omiaContainer.getVisibility() == View.GONE) {
                holder.omiaContainer.setVisibility(View.VISIBLE);
            }
            // The container gets the new width and the cover image gets the new height; the
            // cover's width stays as the layout sets it. On a 1080-pixel phone, the container
            // width is 1080*208/344 = 653 and the cover height is 653*112/208 = 351. On a pad,
            // these are 367 and 367*102/190 = 197.
            ViewGroup.LayoutParams layoutParams = holder.imgOmiaCover.getLayoutParams();
            ViewGroup.LayoutParams layoutParams_container = holder.omiaContainer.getLayoutParams();
            if (SystemManager.getInstance().isPad()) {
                layoutParams_container.width = (int) (((float) screenWidth) * 190 / 558.0f);
                layoutParams.height = (int) (((float) layoutParams_container.width) * 102 / 190.0f);
            } else {
                layoutParams_container.width = (int) (((float) screenWidth) * 208 / 344.0f);
                layoutParams.height = (int) (((float) layoutParams_container.width) * (float) 112 / 208.0f);
            }
            holder.imgOmiaCover.setLayoutParams(layoutParams);
            holder.omiaContainer.setLayoutParams(layoutParams_container);
        }
    }

    /**
     * Column positions in the current cursor, set by swapCursor. Binding reads them directly, so
     * they must match the cursor being bound. Many are resolved but never read by the bind code.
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
    int indexlayer_1_seq;
    int indexIsSubscription;

    /**
     * getColumnIndexOrThrow throws IllegalArgumentException for a missing column, so a new cursor
     * must contain every column named here, even those the bind code never reads. A null cursor
     * leaves the old indexes in place and is still passed to the base class. The indexes are set
     * before the base swap so they already match the new cursor when it takes effect.
     */
    @Override
    public Cursor swapCursor(Cursor cursor) {
        if(cursor != null) {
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
        return super.swapCursor(cursor);
    }

    /**
     * The extra slot is the header. A cursor with zero rows therefore still gives a count of one,
     * showing only the header.
     */
    @Override
    public int getItemCount() {
        return super.getItemCount() + 1;
    }

    /**
     * Only position 0 is the header; every later position uses the shared item layout, whatever
     * its row type.
     */
    @Override
    public int getItemViewType(int position) {
        if (isPositionHeader(position))
            return TYPE_HEADER;
        return TYPE_ITEM;
    }

    private boolean isPositionHeader(int position) {
        return position == 0;
    }
}
