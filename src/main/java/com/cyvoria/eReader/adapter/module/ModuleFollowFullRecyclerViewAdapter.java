/*
 * Binds a grid of followed entries in a RecyclerView: spanCount header cells, then one cell per
 * followed book, audio or OMIA entry, then spanCount footer cells. setData copies the entries and
 * triggers a full rebind. getItemViewType sorts positions into header, item or footer,
 * onCreateViewHolder inflates the matching layout, and onBindViewHolder sizes each item cell from
 * the screen width, loads its cover through Glide on layout and wires clicks to the listener for
 * that entry's type. Item cells share one layout with three containers, and each bind shows only
 * the container that matches the entry.
 */
package com.cyvoria.eReader.adapter.module;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.adapter.data.AdapterExtraData;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.fragment.bookshelf.module.followed.ModuleFollowedFragmentV5;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.util.TimeUtil;
import com.github.jimcoven.view.JCropImageView;

import java.util.ArrayList;

public class ModuleFollowFullRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Owned by the adapter; setData replaces its contents rather than keeping the caller's list,
     * so later edits to the caller's list are not seen until setData runs again.
     */
    private final ArrayList<ModuleFollowedFragmentV5.Followed> mFollowedList = new ArrayList<>();
    private final Context mContext;
    private final boolean mIsPad;
    /**
     * Static, so the value is shared by every instance of this adapter; imgParams is set on each
     * OMIA bind and read later by the OMIA layout listener.
     */
    protected static ViewGroup.LayoutParams imgParams, params;

    private static final int TYPE_HEADER = 0;  //Header
    private static final int TYPE_FOOTER = 1;  //Footer
    private static final int TYPE_ITEM = 2;   //item
    /**
     * Followed-list kind given by the caller; onCreateViewHolder uses it only to choose the footer
     * layout.
     */
    private int mType;
    /**
     * Number of grid columns; it sets how many header and footer cells there are and divides the
     * screen width when cells are sized, so it must be positive.
     */
    private int mSpanCount;
    /**
     * Read once when the adapter is constructed, so cell widths do not follow later screen-width
     * changes.
     */
    int mScreenWidth = SystemManager.getInstance().getScreenWidth();

    /**
     * Hold the most recently created header and footer holders; each new header or footer creation
     * overwrites them.
     */
    private HeaderViewHolder mHeaderView;
    private FooterViewHolder mFooterView;
    private ModuleFollowedBookListener bookListener;
    private ModuleFollowedAudioListener audioListener;
    private ModuleFollowedOmiaListener omiaListener;


    /**
     * followedType only affects the footer layout, and spanCount must match the grid's column
     * count for the header and footer rows to line up.
     */
    public ModuleFollowFullRecyclerViewAdapter(Context mContext, int followedType, int spanCount) {
        this.mContext = mContext;
        this.mType = followedType;
        this.mSpanCount = spanCount;
        mIsPad = SystemManager.getInstance().isPad();
    }

    /**
     * Positions below mSpanCount are header cells, and the last mSpanCount positions are footer
     * cells. For example, with span 3 and 5 entries the count is 11, so positions 0–2 are headers,
     * 3–7 are items and 8–10 are footers. With an empty list, every position is a header or a
     * footer.
     */
    @Override
    public int getItemViewType(int position) {
        if (position < mSpanCount) {
            return TYPE_HEADER;
        } else if (position >= getItemCount() - mSpanCount) {
            return TYPE_FOOTER;
        } else {
            return TYPE_ITEM;
        }
    }

    @Override
    public int getItemCount() {
        // Reserves a full row of header cells and a full row of footer cells around the entries.
        return mFollowedList.size() + (mSpanCount * 2);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Header and footer holders have no bound data. Only ItemViewHolder is filled in by
        // onBindViewHolder.
        if (viewType == TYPE_HEADER) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.module_follow_full_header_item, parent, false);
            mHeaderView = new HeaderViewHolder(view);
            return mHeaderView;
        } else if (viewType == TYPE_ITEM) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.module_alltype_item_v2, parent, false);
            return new ItemViewHolder(itemView);
        } else if (viewType == TYPE_FOOTER) {
            View view;
            // The OMIA list uses its own footer layout
            if (mType == 2) {
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.module_follow_full_footer_item_omia, parent, false);
            } else {
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.module_follow_full_footer_item, parent, false);
            }
            mFooterView = new FooterViewHolder(view);
            return mFooterView;
        }
        // Reached only for a viewType that getItemViewType never returns.
        throw new RuntimeException("there is no type that matches the type " + viewType + " + make sure your using types correctly");
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, int pos) {

        // Header and footer holders are skipped entirely. The type checks below are a second guard
        // against binding a non-item position.
        if (viewHolder instanceof ItemViewHolder) {

            final int position = pos;

            if (getItemViewType(pos) == TYPE_HEADER) {
                return;
            } else if (getItemViewType(pos) == TYPE_FOOTER) {
                return;
            }

            // Header positions come before the items, so the item index is the position minus
            // mSpanCount.
            final ModuleFollowedFragmentV5.Followed followed = mFollowedList.get(position - mSpanCount);
            final String isbn = followed.getUniqueId();
            final String categoryId = followed.getCategoryId();

            // Built for every entry, but only the book branch sets is18X and passes the object on,
            // through onClickBook.
            AdapterExtraData adapterExtraData = new AdapterExtraData();
            adapterExtraData.isbn = isbn;
            adapterExtraData.is18X = false;
            adapterExtraData.isSeriesBook = true;

            // Used below to choose between the e-paper and normal follow icons.
            UserPreferencesManager userPref = UserPreferencesManager.getInstance();

            // An entry whose type is not 0, 1 or 2 matches no case, so the recycled holder keeps
            // whatever state its last bind left.
            switch(followed.getType()) {
                case 0: // BOOK
                    final int mBookPaddingSide = (int) mContext.getResources().getDimension(R.dimen.module_book_list_edge_margin);
                    final int mBookPaddingMid = (int) mContext.getResources().getDimension(R.dimen.vertical_divider_height);
                    // The screen width minus two edge margins and the gaps between columns, split
                    // evenly. For example, with width 1080, edge 16, gap 8 and 3 columns: (1080 −
                    // (32 + 16)) / 3 = 344.
                    final int mBookWidth = (mScreenWidth - (mBookPaddingSide * 2 + (mBookPaddingMid * (mSpanCount - 1)))) / mSpanCount;

                    ItemViewHolder bookHolder = (ItemViewHolder) viewHolder;

                    ViewGroup.LayoutParams bookCoverParams = bookHolder.bookContainer.getLayoutParams();
                    if(mIsPad) { // For iPad
                        bookCoverParams.width = mBookWidth;
                        // On a pad, 344 wide gives 344 × 1.3363637 ≈ 459.7, truncated to 459. On
                        // mobile, the ratio below gives 458.
                        bookCoverParams.height = (int) (mBookWidth * 1.3363637f);
                    } else { // For Mobile  16 / 12 = 1.3333334
                        bookCoverParams.width = mBookWidth;
                        bookCoverParams.height = (int) (mBookWidth * 1.3333334f);
                    }
                    bookHolder.bookContainer.setLayoutParams(bookCoverParams);

                    boolean is18X = BookDBManager.is18xCategoryOrIsbn(categoryId) || BookDBManager.is18xCategoryOrIsbn(isbn);
                    adapterExtraData.is18X = is18X;

                    // The cover URL is kept in the view's tag so the layout listener loads the
                    // current entry's cover, even when the holder is reused for another entry.
                    bookHolder.imgBookCover.setTag(followed.getCoverUrl());
                    // One listener per container is created on the first bind and cached in the
                    // container's tag. Later binds reuse it instead of creating a new lambda.
                    View.OnLayoutChangeListener listener2 = (View.OnLayoutChangeListener) bookHolder.bookContainer.getTag();
                    if (listener2 == null) {
                        listener2 = (v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
                            String coverUrl = (String) bookHolder.imgBookCover.getTag();
                            if (coverUrl != null && !coverUrl.isEmpty()) {
                                // Runs on each layout change of the container and sizes the Glide
                                // request to the computed cell size. Every placeholder state uses
                                // def_chapter.
                                Glide.with(mContext)
                                        .load(coverUrl)
                                        .placeholder(R.drawable.def_chapter)
                                        .fallback(R.drawable.def_chapter)
                                        .error(R.drawable.def_chapter)
                                        .override(bookCoverParams.width, bookCoverParams.height)
                                        .into(bookHolder.imgBookCover);
                            }
                        };
                        bookHolder.bookContainer.setTag(listener2);
                    }
                    bookHolder.bookContainer.addOnLayoutChangeListener(listener2);

                    // The same holder can have been bound to an audio or OMIA entry before, so
                    // those containers are hidden and the book container is shown.
                    if (bookHolder.audioContainer.getVisibility() == View.VISIBLE)
                        bookHolder.audioContainer.setVisibility(View.GONE);
                    if (bookHolder.omiaContainer.getVisibility() == View.VISIBLE)
                        bookHolder.omiaContainer.setVisibility(View.GONE);
                    if (bookHolder.bookContainer.getVisibility() == View.GONE)
                        bookHolder.bookContainer.setVisibility(View.VISIBLE);

                    //PDF
                    boolean isPDF = BookShelfLogic.getInstance().isPDFFormat(followed.getFormat());
                    bookHolder.imgFormatPDF.setVisibility(isPDF ? View.VISIBLE : View.GONE);

                    if (userPref.getPrefEPaperMode())
                        bookHolder.imgBookFollow.setImageResource(followed.getIsFollow().equalsIgnoreCase("0") ? R.drawable.icon_unfollow_e : R.drawable.icon_follow_e);
                    else
                        bookHolder.imgBookFollow.setImageResource(followed.getIsFollow().equalsIgnoreCase("0") ? R.drawable.icon_unfollow : R.drawable.icon_follow);

                    // Hidden first so that a recycled holder does not keep the previous entry's
                    // date when this entry has none or an unusable one.
                    bookHolder.tvOnlineDate.setVisibility(View.GONE);
                    String time = followed.getPublishTime();
                    if (time != null && !time.isEmpty()) {
                        // publishTime is treated as epoch seconds; a value that is not numeric
                        // makes parseLong throw NumberFormatException.
                        long onlineTime = Long.parseLong(time);
                        String onlineDate = TimeUtil.convertSecondsTimestampToDateFormat(onlineTime);
                        // The date is shown only when the first ten characters of the formatted
                        // string look like yyyy-MM-dd. Anything shorter, or in another shape,
                        // leaves the view hidden.
                        if (!onlineDate.isEmpty() && onlineDate.length() >= 10) {
                            onlineDate = onlineDate.substring(0, 10);
                            if (onlineDate.matches("\\d{4}-\\d{2}-\\d{2}")) {
                                bookHolder.tvOnlineDate.setVisibility(View.VISIBLE);
                                bookHolder.tvOnlineDate.setText(onlineDate);
                            }
                        }
                    }

                    final String bookId = followed.getBookId();

                    // Show Book Detail
                    bookHolder.bookContainer.setOnClickListener(v -> {
                        if (bookListener != null)
                            bookListener.onClickBook(followed.getCategoryId(), bookId, adapterExtraData);
                    });
                    break;
                case 1: // AUDIO
                    final int mAudioPaddingSide = (int) mContext.getResources().getDimension(R.dimen.module_audio_list_edge_margin);
                    final int mAudioPaddingMid = (int) mContext.getResources().getDimension(R.dimen.vertical_divider_height);
                    // Same width formula as books, but it uses the audio edge margin.
                    final int mAudioWidth = (mScreenWidth - (mAudioPaddingSide * 2 + (mAudioPaddingMid * (mSpanCount - 1)))) / mSpanCount;

                    ItemViewHolder audioHolder = (ItemViewHolder) viewHolder;
                    ViewGroup.LayoutParams audioParams = audioHolder.audioContainer.getLayoutParams();
                    if(mIsPad) { // For iPad
                        audioParams.width = mAudioWidth;
                        audioParams.height = (int) (mAudioWidth * 1.3363637f);
                    } else { // For Mobile  16 / 12 = 1.3333334
                        audioParams.width = mAudioWidth;
                        audioParams.height = (int) (mAudioWidth * 1.3333334f);
                    }

                    // Same cached-listener, URL-in-tag scheme as books, keyed on the audio
                    // container and cover.
                    audioHolder.imgAudioCover.setTag(followed.getCoverUrl());
                    View.OnLayoutChangeListener listener3 = (View.OnLayoutChangeListener) audioHolder.audioContainer.getTag();
                    if (listener3 == null) {
                        listener3 = (v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
                            String coverUrl = (String) audioHolder.imgAudioCover.getTag();
                            if (coverUrl != null && !coverUrl.isEmpty()) {
                                Glide.with(mContext)
                                        .load(coverUrl)
                                        .placeholder(R.drawable.def_chapter)
                                        .fallback(R.drawable.def_chapter)
                                        .error(R.drawable.def_chapter)
                                        .override(audioParams.width, audioParams.height)
                                        .into(audioHolder.imgAudioCover);
                            }
                        };
                        audioHolder.audioContainer.setTag(listener3);
                    }
                    audioHolder.audioContainer.addOnLayoutChangeListener(listener3);

                    // Shows only the audio container, because the holder may last have shown a
                    // book or an OMIA entry.
                    if (audioHolder.bookContainer.getVisibility() == View.VISIBLE)
                        audioHolder.bookContainer.setVisibility(View.GONE);
                    if (audioHolder.omiaContainer.getVisibility() == View.VISIBLE)
                        audioHolder.omiaContainer.setVisibility(View.GONE);
                    if (audioHolder.audioContainer.getVisibility() == View.GONE)
                        audioHolder.audioContainer.setVisibility(View.VISIBLE);

                    // Applied after the visibility switch; the layout pass this triggers is what
                    // runs the cover-loading listener.
                    audioHolder.audioContainer.setLayoutParams(audioParams);

                    if (userPref.getPrefEPaperMode())
                        audioHolder.imgAudioFollow.setImageResource(followed.getIsFollow().equalsIgnoreCase("0") ? R.drawable.icon_unfollow_e : R.drawable.icon_follow_e);
                    else
                        audioHolder.imgAudioFollow.setImageResource(followed.getIsFollow().equalsIgnoreCase("0") ? R.drawable.icon_unfollow : R.drawable.icon_follow);

                    // Show Audio Detail
                    audioHolder.audioContainer.setOnClickListener(v -> {
                        if (audioListener != null)
                            audioListener.onClickAudio(followed.getCategoryId(), followed.getProductId());
                    });
                    break;
                case 2: // OMIA
                    final int mOmiaPaddingSide = (int) mContext.getResources().getDimension(R.dimen.module_book_list_edge_margin);
                    final int mOmiaPaddingMid = (int) mContext.getResources().getDimension(R.dimen.vertical_divider_height);
                    // Uses the book edge margin and the same column-split formula as books.
                    final int mOmiaWidth = (mScreenWidth - (mOmiaPaddingSide * 2 + (mOmiaPaddingMid * (mSpanCount - 1)))) / mSpanCount;

                    final String articleId = followed.getArticleId();
                    final String bookID = followed.getBookId();
                    final String imageUrl = followed.getCoverUrl();
                    final String mainLabel = followed.getMainLabel();
                    final String subLabel = followed.getSubLabel();
                    final String articleUrl = followed.getArticleUrl();

                    ItemViewHolder omiaHolder = (ItemViewHolder) viewHolder;

                    // Assigned to the static field, which the OMIA layout listener reads when it
                    // runs.
                    imgParams = omiaHolder.imgOmiaCover.getLayoutParams();
                    ViewGroup.LayoutParams omiaParams = omiaHolder.omiaContainer.getLayoutParams();
                    ViewGroup.LayoutParams bottomParams = omiaHolder.rlOmiaBottom.getLayoutParams();
                    if(mIsPad) { // For iPad
                        // The cover takes the container's current width parameter, not mOmiaWidth.
                        // Heights scale from mOmiaWidth: for width 400 on a pad, the cover is 400
                        // × 39/72 = 216, the container 300 and the bottom bar 400 × 56/294 = 76.
                        imgParams.width = omiaParams.width;
                        imgParams.height = (int) (mOmiaWidth * 39f / 72f);
                        omiaParams.height = (int) (mOmiaWidth * 3f / 4f);
                        bottomParams.height =  (int) (mOmiaWidth * 56f / 294f);
                    } else { // For Mobile
                        imgParams.width = omiaParams.width;
                        // For width 400 on mobile, the cover is 400 × 27/50 = 216, the container
                        // 300 and the bottom bar 400 × 21/100 = 84.
                        imgParams.height = (int) (mOmiaWidth * 27f / 50f);
                        omiaParams.height = (int) (mOmiaWidth * 3f / 4f);
                        bottomParams.height = (int) (mOmiaWidth * 21f / 100f);
                    }
                    omiaHolder.imgOmiaCover.setLayoutParams(imgParams);
                    omiaHolder.omiaContainer.setLayoutParams(omiaParams);

                    omiaHolder.imgOmiaCover.setTag(imageUrl);
                    // The listener is cached in the container's tag but attached to the cover
                    // image, so it fires on the cover's own layout changes.
                    View.OnLayoutChangeListener listener4 = (View.OnLayoutChangeListener) omiaHolder.omiaContainer.getTag();
                    if (listener4 == null) {
                        listener4 = (v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
                            String coverUrl = (String) omiaHolder.imgOmiaCover.getTag();
                            if (coverUrl != null && !coverUrl.isEmpty()) {
                                Glide.with(mContext)
                                        .load(coverUrl)
                                        .placeholder(R.drawable.def_chapter)
                                        .fallback(R.drawable.def_chapter)
                                        .error(R.drawable.def_chapter)
                                        .override(imgParams.width, imgParams.height)
                                        .into(omiaHolder.imgOmiaCover);
                            }
                        };
                        omiaHolder.omiaContainer.setTag(listener4);
                    }
                    omiaHolder.imgOmiaCover.addOnLayoutChangeListener(listener4);

                    // Shows only the OMIA container, because the holder may last have shown a book
                    // or an audio entry.
                    if (omiaHolder.bookContainer.getVisibility() == View.VISIBLE)
                        omiaHolder.bookContainer.setVisibility(View.GONE);
                    if (omiaHolder.audioContainer.getVisibility() == View.VISIBLE)
                        omiaHolder.audioContainer.setVisibility(View.GONE);
                    if (omiaHolder.omiaContainer.getVisibility() == View.GONE)
                        omiaHolder.omiaContainer.setVisibility(View.VISIBLE);

                    omiaHolder.txOmiaMainLabel.setText(mainLabel);
                    omiaHolder.txOmiaSubLabel.setText(subLabel);

                    // Paid status and session id are read at bind time, so the click URL reflects
                    // the user's state when the cell was bound, not when it is tapped.
                    final boolean mIsPaidUser = PersonalLogic.getInstance().isPaidUser(SystemManager.getInstance().getCurrentUser());
                    final String payment = mIsPaidUser ? "true" : "false";
                    String sessionId = UserPreferencesManager.getInstance().getSessionId();
                    // Chooses the separator by whether the URL already has a query. For example,
                    // "page?id=7" becomes "page?id=7&sessionKey=S&order=false", and "page" becomes
                    // "page?sessionKey=S&order=false".
                    String s = articleUrl.contains("?") ? "&sessionKey=" : "?sessionKey=";
                    final String fullUrl = articleUrl + s + sessionId + "&order=" + payment;

                    // A follow flag of "0" (any case) shows the unfollow icon; any other value
                    // shows the follow icon. E-paper mode uses the _e variants. The same rule
                    // applies in the book and audio branches.
                    if (userPref.getPrefEPaperMode())
                        omiaHolder.imgOmiaFollow.setImageResource(followed.getIsFollow().equalsIgnoreCase("0") ? R.drawable.icon_unfollow_e : R.drawable.icon_follow_e);
                    else
                        omiaHolder.imgOmiaFollow.setImageResource(followed.getIsFollow().equalsIgnoreCase("0") ? R.drawable.icon_unfollow : R.drawable.icon_follow);

                    // Show OMIA Detail
                    omiaHolder.omiaContainer.setOnClickListener(v -> {
                        // Passes the URL built above, so the listener receives it with the session
                        // key and payment flag already appended.
                        if (omiaListener != null)
                            omiaListener.onClickOMIA(articleId, fullUrl, bookID);
                    });
                    break;
            }

        }
    }

    /**
     * Copies the given entries into the adapter's own list and rebinds every position.
     */
    public void setData(final ArrayList<ModuleFollowedFragmentV5.Followed> mFollowedList) {
        this.mFollowedList.clear();
        this.mFollowedList.addAll(mFollowedList);
        notifyDataSetChanged();
    }

    /**
     * Can be called before or after binding, because click handlers look up the listener field
     * when a click happens.
     */
    public void setBookListener(ModuleFollowedBookListener listener) {
        this.bookListener = listener;
    }

    public void setAudioListener(ModuleFollowedAudioListener listener) {
        this.audioListener = listener;
    }

    public void setOmiaListener(ModuleFollowedOmiaListener listener) {
        this.omiaListener = listener;
    }

    /**
     * Has no fields, since header cells are never bound.
     */
    public static class HeaderViewHolder extends ViewHolder {
        public HeaderViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * One holder type serves books, audio and OMIA entries. Its layout contains all three
     * containers, and binding chooses which one is visible.
     */
    public static class ItemViewHolder extends ViewHolder {
        //Constraint Layout
        public ConstraintLayout mainContainer;
        public ConstraintLayout bookContainer, audioContainer, omiaContainer;
        // BOOK
        public JCropImageView imgBookCover;
        public ImageView imgFormatPDF;
        public ImageView imgBookFollow;
        // AUDIO
        public JCropImageView imgAudioCover;
        public ImageView imgAudioFollow;
        // OMIA
        public JCropImageView imgOmiaCover;
        public ImageView imgOmiaPlay;
        public ConstraintLayout rlOmiaBottom;
        public ImageView imgOmiaFollow;
        public TextView txOmiaMainLabel, txOmiaSubLabel;
        //BOOK ONLINE DATE
        public TextView tvOnlineDate;

        public ItemViewHolder(View itemView) {
            super(itemView);

            mainContainer = itemView.findViewById(R.id.mainContainer);
            bookContainer = itemView.findViewById(R.id.bookContainer);
            audioContainer = itemView.findViewById(R.id.audioContainer);
            omiaContainer = itemView.findViewById(R.id.omiaContainer);

            // BOOK
            imgBookCover = itemView.findViewById(R.id.imgBookCover);
            imgBookFollow = itemView.findViewById(R.id.imgBookFollow);
            imgFormatPDF = itemView.findViewById(R.id.imgFormatPDF);
            // AUDIO
            imgAudioCover = itemView.findViewById(R.id.imgAudioCover);
            imgAudioFollow = itemView.findViewById(R.id.imgAudioFollow);
            // OMIA
            imgOmiaCover = itemView.findViewById(R.id.imgOmiaCover);
            imgOmiaPlay = itemView.findViewById(R.id.imgOmiaPlay);
            rlOmiaBottom = itemView.findViewById(R.id.rlOmiaBottom);
            txOmiaMainLabel = itemView.findViewById(R.id.txOmiaMainLabel);
            txOmiaSubLabel = itemView.findViewById(R.id.txOmiaSubLabel);
            imgOmiaFollow = itemView.findViewById(R.id.imgOmiaFollow);
            //BOOK ONLINE DATE
            tvOnlineDate = itemView.findViewById(R.id.tvOnlineDate);

            // The three follow icons start hidden. Binding sets their images but does not change
            // their visibility.
            imgBookFollow.setVisibility(View.GONE);
            imgAudioFollow.setVisibility(View.GONE);
            imgOmiaFollow.setVisibility(View.GONE);
        }
    }

    /**
     * Has no fields, since footer cells are never bound; its layout depends on mType.
     */
    private static class FooterViewHolder extends ViewHolder {
        public FooterViewHolder(View itemView) {
            super(itemView);
        }
    }


    /**
     * Receives book clicks with the entry's category, book id and the extra data holding isbn, the
     * 18X flag and the series flag.
     */
    public interface ModuleFollowedBookListener {
        void onFollowBook(String bookID);
        void onClickBook(String categoryId, String bookId, AdapterExtraData adapterExtraData);
    }

    /**
     * Receives audio clicks with the entry's category and product id.
     */
    public interface ModuleFollowedAudioListener {
        void onFollowAudio(String categoryId, String audioProductId, String audioBookId, String isFollow);
        void onClickAudio(String categoryId, String audioProductId);
    }

    /**
     * Receives OMIA clicks with the article id, the article URL with the session key and order
     * flag appended, and the book id.
     */
    public interface ModuleFollowedOmiaListener {
        void onFollowOMIA(String articleId, String bookID);
        void onClickOMIA(String articleId, String omiaUrl, String bookID);
    }

    /**
     * Common base for the header, item and footer holders; onCreateViewHolder returns this type.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

}
