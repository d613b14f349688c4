/*
 * Shows rows from a database cursor in a RecyclerView, with a blank header row added at adapter
 * position 0 before the first cursor row. Each cursor row fills one shared item layout that holds
 * three containers, and the integer "type" column decides which one is shown: 0 for a book, 1 for
 * audio, any other value for the third container. swapCursor must run with a non-null cursor
 * before any row is bound, because it caches the column indexes that the binding code reads.
 * Container sizes are worked out from the screen width, with separate ratios for tablets and
 * phones. Book and audio taps are passed to the ModuleReadUsualListener given to the constructor.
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

/**
 * Every position after the header uses the single ItemViewHolder type, so holders are recycled
 * across all three row kinds and each bind must reset visibility and sizes for the kind it shows.
 */
public class ModuleReadUsualCursorAdapter extends CursorRecyclerViewAdapter<ModuleReadUsualCursorAdapter.ViewHolder>{

    String ga_category = "";
    String ga_action = "";
    String ga_label = "";

    /**
     * View types that getItemViewType returns and onCreateViewHolder inflates: the header only at
     * position 0 and the item layout everywhere else.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;

    /**
     * May be null; every click handler checks it before calling it, so a null listener makes taps
     * do nothing.
     */
    private ModuleReadUsualListener listener;
    private Activity activity;

    /**
     * Callbacks that receive values read from the tapped row; the audio ones take ori_categoryId
     * and product_id, the book ones take categoryId and bookId.
     */
    public interface ModuleReadUsualListener{
        void onClickBook(String categoryId, String orderId, AdapterExtraData extraData);
        void onFollowBook(String orderId);
        void onClickAudio(String categoryId, String orderId);
        void onFollowAudio(String categoryId, String orderId, String packageId, String productName);
    }

    /**
     * Holds the header layout without binding anything, because onBindViewHolder returns early for
     * position 0.
     */
    public static class HeaderViewHolder extends ViewHolder {
        public HeaderViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Common base type so the header and item holders can share one adapter type parameter.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder{
        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Looks up every child view once when the holder is created, so binding only changes
     * properties and never searches the view tree.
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

        public ItemViewHolder(View itemView) {
            super(itemView);

            mainContainer = itemView.findViewById(R.id.mainContainer);

            bookContainer = itemView.findViewById(R.id.bookContainer);
            audioContainer = itemView.findViewById(R.id.audioContainer);
            omiaContainer = itemView.findViewById(R.id.omiaContainer);

            imgBookCover = itemView.findViewById(R.id.imgBookCover);
            imgBookFollow = itemView.findViewById(R.id.imgBookFollow);
            imgFormatPDF = itemView.findViewById(R.id.imgFormatPDF);

            imgAudioCover = itemView.findViewById(R.id.imgAudioCover);
            imgAudioFollow = itemView.findViewById(R.id.imgAudioFollow);

            imgOmiaCover = itemView.findViewById(R.id.imgOmiaCover);
            imgOmiaPlay = itemView.findViewById(R.id.imgOmiaPlay);
            imgOmiaFollow = itemView.findViewById(R.id.imgOmiaFollow);
            txOmiaMainLabel = itemView.findViewById(R.id.txOmiaMainLabel);
            txOmiaSubLabel = itemView.findViewById(R.id.txOmiaSubLabel);

            tvOnlineDate = itemView.findViewById(R.id.tvOnlineDate);
        }
    }

    /**
     * Column positions cached by swapCursor for the current cursor; they are only valid for the
     * cursor last passed in, and only some of them are read during binding.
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
    int indexIsDownloaded;


    /**
     * The context and cursor go to the base class; the cursor passed here does not go through this
     * class's swapCursor, so the index fields only get filled once swapCursor is called.
     */
    public ModuleReadUsualCursorAdapter(Context pContext, Cursor pCursor, ModuleReadUsualListener listener, Activity activity) {
        super(pContext, pCursor);
        this.listener = listener;
        this.activity = activity;
    }

    /**
     * Position 0 is the header and binds nothing; later positions are shifted down by one so
     * adapter position 1 matches cursor row 0, in step with the extra row counted in getItemCount.
     */
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // hide header
        if (position == 0) // return blank header
            return;

        super.onBindViewHolder(holder, position-1);
    }

    /**
     * Binds the row the cursor currently points at; the extra data built first is captured by the
     * book click handler, while the audio branch does not use it.
     */
    @Override
    public void onBindViewHolder(final ViewHolder pViewHolder, Cursor pCursor) {

        final String isbn = pCursor.getString(indexISBNId);
        final AdapterExtraData d = new AdapterExtraData();
        d.isbn = isbn;
        // Defaults for every row; only the book branch recomputes is18X, so audio and other rows
        // keep false.
        d.is18X = false;
        d.isSeriesBook = true;

        // 0 selects the book container, 1 the audio container, and any other value the third
        // container.
        int type = pCursor.getInt(indextype);

        int screenWidth = SystemManager.getInstance().getScreenWidth();

        if (type == 0){

            ItemViewHolder holder = (ItemViewHolder) pViewHolder;

            // The holder may last have shown a different row kind, so the other two containers are
            // hidden and this one is shown; each setVisibility call runs only when the state
            // actually needs to change.
            if(holder.audioContainer.getVisibility() == View.VISIBLE) holder.audioContainer.setVisibility(View.GONE);
            if(holder.omiaContainer.getVisibility() == View.VISIBLE) holder.omiaContainer.setVisibility(View.GONE);
            if(holder.bookContainer.getVisibility() == View.GONE) holder.bookContainer.setVisibility(View.VISIBLE);

            ViewGroup.LayoutParams params = holder.bookContainer.getLayoutParams();
            // Cover size keeps a fixed aspect ratio. For example, a phone 1080 px wide gives width
            // (int)(1080*132/344) = 414 and height (int)(414*176/132) = 552; a tablet 1600 px wide
            // gives 281 by 372.
            if (SystemManager.getInstance().isPad()) {
                params.width = (int)(screenWidth * 98f/558f);
                params.height = (int)(params.width * 130f/98f);
            } else {
                params.width = (int)(screenWidth * 132f/344f);
                params.height = (int)(params.width * 176f/132f);
            }
            holder.bookContainer.setLayoutParams(params);

            final String packageId = pCursor.getString(indexbookId);
            final String productName = pCursor.getString(indexbookName);
            final String categoryId = pCursor.getString(indexcategoryId);
            String coverLargeUrl = pCursor.getString(indexbookCoverLargeURL);
            String isSubscription = pCursor.getString(indexIsSubscription);
            String isDownloaded = pCursor.getString(indexIsDownloaded);

            // True when either the categoryId or the ISBN is judged to match by BookDBManager; the
            // value travels to onClickBook through the extra data.
            d.is18X = BookDBManager.is18xCategoryOrIsbn(categoryId) || BookDBManager.is18xCategoryOrIsbn(isbn);

            // Starts as "0" and is then replaced by the row's format column, which decides whether
            // the PDF badge is shown.
            String format =  "0";
            if (indexformat > -1)
                format = pCursor.getString(indexformat);
            boolean isPDF = BookShelfLogic.getInstance().isPDFFormat(format);

            holder.imgFormatPDF.setVisibility( isPDF ? View.VISIBLE : View.GONE );

            // A subscription value of "0" shows the unfollow icon and any other value the follow
            // icon, with a separate icon set in e-paper mode; the column must not be null here
            // because equalsIgnoreCase is called on it.
            if(UserPreferencesManager.getInstance().getPrefEPaperMode()) {
                holder.imgBookFollow.setImageResource(isSubscription.equalsIgnoreCase("0") ? R.drawable.icon_unfollow_e : R.drawable.icon_follow_e);
            } else
                holder.imgBookFollow.setImageResource(isSubscription.equalsIgnoreCase("0") ? R.drawable.icon_unfollow : R.drawable.icon_follow);


	        // An empty or null cover URL skips the load entirely and shows the placeholder
	        // image instead.
	        if(coverLargeUrl != null && coverLargeUrl.length() > 0) {
                // Decodes at the container's computed size, and shows the default chapter image
                // while loading, on a null model or on failure.
                Glide.with(getContext()).load(coverLargeUrl)
                        .placeholder(R.drawable.def_chapter)
                        .fallback(R.drawable.def_chapter)
                        .error(R.drawable.def_chapter)
                        .override(params.width, params.height)
                        .into(holder.imgBookCover);
            } else {
                // Cancels any Glide request still pending on this recycled view, so an image that
                // arrives late cannot replace the default cover set next.
                Glide.with(getContext()).clear(holder.imgBookCover);
                holder.imgBookCover.setImageResource(R.drawable.def_chapter);
            }

            // Shows only the first ten characters, and only when they match four digits, dash, two
            // digits, dash, two digits; a null value, one shorter than ten characters, or any
            // other prefix hides the date view.
            String dateblock = pCursor.getString(indexbook_orderTime);
            if(dateblock != null && dateblock.length() >= 10)
            {
                String date = dateblock.substring(0, 10);
                String pattern = "\\d{4}-\\d{2}-\\d{2}";
                if(date.matches(pattern))
                {
                    holder.tvOnlineDate.setVisibility(View.VISIBLE);
                    holder.tvOnlineDate.setText(date);
                } else {
                    holder.tvOnlineDate.setVisibility(View.GONE);
                }
            } else {
                holder.tvOnlineDate.setVisibility(View.GONE);
            }

            // The lambdas capture this row's final values, so each rebind replaces the handler and
            // a recycled holder never reports an earlier row.
            holder.bookContainer.setOnClickListener(v -> {
                if (listener != null)
                    listener.onClickBook(categoryId, packageId, d);
            });

            holder.imgBookFollow.setOnClickListener(v -> {
                if (listener != null)
                    listener.onFollowBook(packageId);
            });

        } else if (type == 1){

            // Audio rows reuse the book sizing but widen the container. For example, on a 1080 px
            // phone the height stays 552 while the width becomes (int)(414*1.33) = 550.
            ItemViewHolder holder = (ItemViewHolder) pViewHolder;

            if(holder.bookContainer.getVisibility() == View.VISIBLE) holder.bookContainer.setVisibility(View.GONE);
            if(holder.omiaContainer.getVisibility() == View.VISIBLE) holder.omiaContainer.setVisibility(View.GONE);
            if(holder.audioContainer.getVisibility() == View.GONE) holder.audioContainer.setVisibility(View.VISIBLE);

            ViewGroup.LayoutParams params = holder.audioContainer.getLayoutParams();
            if (SystemManager.getInstance().isPad()) {
                params.width = (int)(screenWidth * 98f/558f);
                params.height = (int)(params.width * 130f/98f);
                // Widening comes after the height is computed, so the height still follows the
                // unwidened width.
                params.width = (int)(params.width * 1.33f);
            } else {
                params.width = (int)(screenWidth * 132f/344f);
                params.height = (int)(params.width * 176f/132f);
                params.width = (int)(params.width * 1.33f);
            }
            holder.audioContainer.setLayoutParams(params);

            // Audio rows read their identifiers from the product columns instead of the book
            // columns that the book branch uses.
            final String productId = pCursor.getString(indexproduct_id);
            final String oriCategoryId = pCursor.getString(indexori_categoryId);
            String coverPath = pCursor.getString(indexcover_path);
            final String packageId = pCursor.getString(indexpackageId);
            final String productName = pCursor.getString(indexproduct_name);
            String isSubscription = pCursor.getString(indexIsSubscription);

            if(UserPreferencesManager.getInstance().getPrefEPaperMode()) {
                holder.imgAudioFollow.setImageResource(isSubscription.equalsIgnoreCase("0") ? R.drawable.icon_unfollow_e : R.drawable.icon_follow_e);
            } else
                holder.imgAudioFollow.setImageResource(isSubscription.equalsIgnoreCase("0") ? R.drawable.icon_unfollow : R.drawable.icon_follow);


            // No image is loaded when the cover path is null or empty.
            if (coverPath != null && coverPath.length() > 0) {
                Glide.with(getContext()).load(coverPath)
                        .placeholder(R.drawable.def_chapter)
                        .fallback(R.drawable.def_chapter)
                        .error(R.drawable.def_chapter)
                        .override(params.width, params.height)
                        .into(holder.imgAudioCover);
            }

            // A tap on the container passes ori_categoryId and product_id; the follow icon also
            // passes packageId and product_name.
            holder.audioContainer.setOnClickListener(v -> {
                if (listener != null)
                    listener.onClickAudio(oriCategoryId, productId);
            });

            holder.imgAudioFollow.setOnClickListener(v -> {
                if (listener != null)
                    listener.onFollowAudio(oriCategoryId, productId, packageId, productName);
            });

        } else {

            // The third container sets only its visibility and sizes here; no cursor values or
            // click handlers are bound in this branch.
            ItemViewHolder holder = (ItemViewHolder) pViewHolder;

            if(holder.bookContainer.getVisibility() == View.VISIBLE) holder.bookContainer.setVisibility(View.GONE);
            if(holder.audioContainer.getVisibility() == View.VISIBLE) holder.audioContainer.setVisibility(View.GONE);
            if(holder.omiaContainer.getVisibility() == View.GONE) holder.omiaContainer.setVisibility(View.VISIBLE);

            // Only the container width and the cover height are set. For example, on a 1080 px
            // phone the width is (int)(1080*208/344) = 653 and the cover height (int)(653*112/208)
            // = 351.
            ViewGroup.LayoutParams coverParams = holder.imgOmiaCover.getLayoutParams();
            ViewGroup.LayoutParams parentParams = holder.omiaContainer.getLayoutParams();

            if (SystemManager.getInstance().isPad()) {
                parentParams.width = (int)(screenWidth * 190f/558f);
                coverParams.height = (int)(parentParams.width * 102f/190f);
            } else {
                parentParams.width = (int)(screenWidth * 208f/344f);
                coverParams.height = (int)(parentParams.width * 112f/208f);
            }
            holder.imgOmiaCover.setLayoutParams(coverParams);
            holder.omiaContainer.setLayoutParams(parentParams);

        }

    }

    /**
     * Both layouts are inflated with attachToRoot false because RecyclerView attaches item views
     * itself.
     */
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = null;
        if(viewType == TYPE_HEADER) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.module_header_item, parent,false);
            return new HeaderViewHolder(v);
        } else if(viewType == TYPE_ITEM) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.module_alltype_item, parent,false);
            return new ItemViewHolder(v);
        }

        // getItemViewType only returns TYPE_HEADER or TYPE_ITEM, so this adapter's own types never
        // reach this line.
        return null;
    }

    /**
     * Caches every column index before handing the cursor to the base class, so the indexes are
     * set before any bind can read them.
     */
    @Override
    public Cursor swapCursor(Cursor pCursor){

        // getColumnIndexOrThrow throws IllegalArgumentException when a column is missing, so the
        // cursor must provide every named column even though binding reads only some of them. A
        // null cursor leaves the old indexes unchanged.
        if (pCursor != null){
            indextype = pCursor.getColumnIndexOrThrow("type");
            indexpackageId = pCursor.getColumnIndexOrThrow("packageId");
            indexbookId = pCursor.getColumnIndexOrThrow("bookId");
            indexcategoryId = pCursor.getColumnIndexOrThrow("categoryId");
            indexISBNId = pCursor.getColumnIndexOrThrow("ISBNId");
            indexISBNName = pCursor.getColumnIndexOrThrow("ISBNName");
            indexallformat = pCursor.getColumnIndexOrThrow("allformat");
            indexbookName = pCursor.getColumnIndexOrThrow("bookName");
            indexbookAuthor = pCursor.getColumnIndexOrThrow("bookAuthor");
            indexbookCP = pCursor.getColumnIndexOrThrow("bookCP");
            indexbookCoverURL = pCursor.getColumnIndexOrThrow("bookCoverURL");
            indexbookCoverLargeURL = pCursor.getColumnIndexOrThrow("bookCoverLargeURL");
            indexbookCoverHugeURL = pCursor.getColumnIndexOrThrow("bookCoverHugeURL");
            indexbookCoverGiantURL = pCursor.getColumnIndexOrThrow("bookCoverGiantURL");
            indexformat = pCursor.getColumnIndexOrThrow("format");
            indexlastModifiedTime = pCursor.getColumnIndexOrThrow("lastModifiedTime");
            indexbookNamePinyin = pCursor.getColumnIndexOrThrow("bookNamePinyin");
            indexbookAuthorPinyin = pCursor.getColumnIndexOrThrow("bookAuthorPinyin");
            indexbookCPPinyin = pCursor.getColumnIndexOrThrow("bookCPPinyin");
            indexdescription = pCursor.getColumnIndexOrThrow("description");
            indexbookVersion = pCursor.getColumnIndexOrThrow("bookVersion");
            indexsubCategoryId = pCursor.getColumnIndexOrThrow("subCategoryId");
            indexmultiMedia = pCursor.getColumnIndexOrThrow("multiMedia");
            indexextraCategoryId = pCursor.getColumnIndexOrThrow("extraCategoryId");
            indexttsflag = pCursor.getColumnIndexOrThrow("ttsflag");
            indexspecial_reader = pCursor.getColumnIndexOrThrow("special_reader");
            indexbook_orderTime = pCursor.getColumnIndexOrThrow("book_orderTime");

            indexuniqueId = pCursor.getColumnIndexOrThrow("uniqueId");
            indexori_categoryId = pCursor.getColumnIndexOrThrow("ori_categoryId");
            indexproduct_id = pCursor.getColumnIndexOrThrow("product_id");
            indexproduct_name = pCursor.getColumnIndexOrThrow("product_name");
            indexcover_path = pCursor.getColumnIndexOrThrow("cover_path");
            indexauthor = pCursor.getColumnIndexOrThrow("author");
            indexauthor_ori = pCursor.getColumnIndexOrThrow("author_ori");
            indexcp = pCursor.getColumnIndexOrThrow("cp");
            indexcp_ori = pCursor.getColumnIndexOrThrow("cp_ori");
            indexdesc = pCursor.getColumnIndexOrThrow("desc");
            indexonline_date = pCursor.getColumnIndexOrThrow("online_date");
            indexoffline_date = pCursor.getColumnIndexOrThrow("offline_date");
            indexreleased = pCursor.getColumnIndexOrThrow("released");
            indexlayer_1_seq = pCursor.getColumnIndexOrThrow("layer_1_seq");
            indexIsSubscription  = pCursor.getColumnIndexOrThrow("IsSubscription");
            indexIsDownloaded  = pCursor.getColumnIndexOrThrow("IsDownloaded");
        }
        // Returns whatever the base class returns for the replaced cursor.
        return super.swapCursor(pCursor);
    }

    /**
     * Adds one for the header row, so an empty cursor still yields a count of 1 that shows only
     * the header.
     */
    @Override
    public int getItemCount() {
        return super.getItemCount() + 1;
    }

    /**
     * Only position 0 is a header, and every other position uses the shared item layout, whatever
     * its type column holds.
     */
    @Override
    public int getItemViewType(int position) {
        if (isPositionHeader(position))
            return TYPE_HEADER;
        return TYPE_ITEM;
    }

    /**
     * Fixed at 0, matching the early return in onBindViewHolder and the minus-one row offset.
     */
    private boolean isPositionHeader(int position) {
        return position == 0;
    }

}
