/*
 * Binds a cursor of followed items (books, audio titles and OMIA articles) to a RecyclerView list,
 * with one fixed header row before them. Adapter position 0 is always the header. Every later
 * position is shifted down by one and handed to the cursor base class, which passes the row's
 * cursor to the cursor-based bind method. That method reads the row's type column and shows one of
 * three containers inside the same item layout. It sizes that container from the screen width and
 * the scale chosen in the constructor, loads its cover with Glide and wires a click to the
 * matching listener callback.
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
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.util.TimeUtil;
import com.github.jimcoven.view.JCropImageView;

/**
 * The base class supplies the cursor; this subclass adds the header row and the per-type item
 * binding.
 */
public class ModuleFollowCursorAdapter extends CursorRecyclerViewAdapter<ModuleFollowCursorAdapter.ViewHolder>
{
    /**
     * View types returned by getItemViewType: only position 0 gets TYPE_HEADER, and every other
     * position gets TYPE_ITEM.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;
    private Activity activity;
    /**
     * When true, covers are sized at the full 1:1 ratio; when false, a device-dependent scale is
     * used.
     */
    private boolean isMixed;

    // Define listener member variable
    private ModuleFollowedListener listener;

    /**
     * The bind code here calls only the three onClick callbacks, each from the click listener of
     * the matching container.
     */
    public interface ModuleFollowedListener {
        // Define the listener interface
        void onFollowBook(String audioId);
        void onFollowAudio(String categoryId, String productId, String isAdultReserve, String coverUrl);
        void onFollowOMIA(String articleId, String isfollow);
        void onClickBook(String categoryId, String bookId, AdapterExtraData extraData);
        void onClickAudio(String categoryId, String productId);
        void onClickOMIA(String articleId, String url, String bookOrderFlag);
    }

    /**
     * Multiplier applied to every width computed from the screen width in onBindViewHolder; set
     * once in the constructor.
     */
    private float scale = 1.0F;

    /**
     * Fixed column positions read from each cursor row, so the cursor's projection must use this
     * column order or wrong values get bound.
     */
    int indexId = 0;
    int indexType = 1;
    int indexUniqueId = 2;
    int indexCoverUrl = 3;
    int indexCategoryId = 4;
    int indexBookId = 5;
    int indexProductId = 6;
    int indexArticleId = 7;
    int indexArticleUrl = 8;
    int indexMainLabel = 9;
    int indexSubLabel = 10;
    int indexIsFollow = 11;
    int indexLayer1seq = 12;
    int indexFormat = 13;
    int indexBookOrderTime = 14;

    /**
     * Picks the scale once: 1.0 for mixed modules, otherwise 1.618 on a pad and 1.098 on a phone,
     * as SystemManager reports it.
     */
    public ModuleFollowCursorAdapter(Context context, Cursor cursor, ModuleFollowedListener listener, Activity activity, boolean isMixed) {

        super(context, cursor);
        this.listener = listener;
        this.activity = activity;
        this.isMixed = isMixed;

        // 如果不是混合模块，根据设备类型来配比相对于屏幕宽度的基准缩放比率。
        // 如果是混合模块Fragment，就默认按完整比率1:1设置

        if (isMixed)
        {
            scale = 1.0F;
        }
        else
        {
            if (SystemManager.getInstance().isPad())
            {
                scale = 1.618f;
            }
            else
            {
                scale = 1.098f;
            }
        }
    }

    // Create new views (invoked by the layout manager)
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // Any view type other than the two constants would leave this null, but getItemViewType
        // only returns those two.
        RecyclerView.ViewHolder vh = null;
        if (viewType == TYPE_HEADER) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.module_header_item, parent, false);
            vh = new HeaderViewHolder(itemView);
        } else if (viewType == TYPE_ITEM) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.module_alltype_item, parent, false);
            vh = new ItemViewHolder(itemView);
        }

        // Both holder classes extend the nested ViewHolder, so the cast holds for either branch.
        return (ViewHolder)vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Cursor cursor)
    {
        // 获取书的信息游标
        int type = cursor.getInt(indexType);
        // The type read above selects the branch below: 0 is a book, 1 is audio and 2 is OMIA; any
        // other value leaves the recycled holder as it was.
        String coverUrl = cursor.getString(indexCoverUrl);
        String isfollow = cursor.getString(indexIsFollow);
        String categoryId = cursor.getString(indexCategoryId);
        String bookId = cursor.getString(indexBookId);
        String bookFormat = cursor.getString(indexFormat);

        // 添加额外数据
        AdapterExtraData extraData = new AdapterExtraData();
        // The unique-id column becomes the ISBN carried to onClickBook; is18X starts false and is
        // only recomputed for books.
        extraData.isbn = cursor.getString(indexUniqueId);
        // extraData 额外的数据写入
        {
            // extraData 中的18X是否为true,由数据库决定
            extraData.is18X = false;
            // extraData 的IsSeriesBook是否为true,由内容决定
            extraData.isSeriesBook = true;
        }


        // Only item rows reach this method, because the position-based bind returns early for the
        // header, so the cast to ItemViewHolder holds.
        final ItemViewHolder holder = (ItemViewHolder)viewHolder;
        // All widths below are fractions of the screen width, so item sizes follow the device
        // rather than fixed pixel values.
        int screenWidth = SystemManager.getInstance().getScreenWidth();

        final ViewGroup.LayoutParams lpBookCover;
        final ViewGroup.LayoutParams lpAudioCover;
        final ViewGroup.LayoutParams lpOmiaCover;

        // 设置本
        if (type == 0) {
            // extraData 中的18X是否为true
            extraData.is18X = BookDBManager.is18xCategoryOrIsbn(categoryId);

            // Holders are recycled across types, so each branch hides the other two containers and
            // shows its own; otherwise a previous row's container could stay visible.
            if (holder.audioContainer.getVisibility() == View.VISIBLE) {
                holder.audioContainer.setVisibility(View.GONE);
            }
            if (holder.omiaContainer.getVisibility() == View.VISIBLE) {
                holder.omiaContainer.setVisibility(View.GONE);
            }

            if (holder.bookContainer.getVisibility() == View.GONE) {
                holder.bookContainer.setVisibility(View.VISIBLE);
            }
            // Width is a fraction of screen width times scale, and height keeps the cover ratio.
            // For example, on a 1080-wide phone with scale 1.098: 1080*132*1.098/344 gives 455,
            // and 455*176/132 gives 606.
            lpBookCover = holder.bookContainer.getLayoutParams();
            // 按高宽比例缩放高度
            if (SystemManager.getInstance().isPad())
            {
                lpBookCover.width = (int) (screenWidth * 98.0F * scale / 558.0F);
                lpBookCover.height = (int) (lpBookCover.width * 130.0F / 98.0F);
            }
            else
            {
                lpBookCover.width = (int) (screenWidth * 132.0F * scale / 344.0F);
                lpBookCover.height = (int) (lpBookCover.width * 176.0F / 132.0F);
            }

            holder.bookContainer.setLayoutParams(lpBookCover);

            // PDF格式图标的显示判断
            boolean isPdf = BookShelfLogic.getInstance().isPDFFormat(bookFormat);
            // The PDF badge visibility is set on every bind, so a recycled holder never keeps the
            // badge from an earlier PDF row.
            holder.imgFormatPDF.setVisibility(isPdf ? View.VISIBLE: View.GONE);

            // override() asks Glide to decode at the container's computed size. The def_chapter
            // drawable covers loading, a null model and failure.
            if (coverUrl != null && coverUrl.length() > 0) {
                Glide.with(getContext()).load(coverUrl)
                        .placeholder(R.drawable.def_chapter)
                        .fallback(R.drawable.def_chapter)
                        .error(R.drawable.def_chapter)
                        .override(lpBookCover.width, lpBookCover.height)
                        .into(holder.imgBookCover);
            } else {
                // Clearing cancels any request still pending on this recycled view, so an earlier
                // row's cover can't arrive after the default image is set.
                Glide.with(getContext()).clear(holder.imgBookCover);
                holder.imgBookCover.setImageResource(R.drawable.def_chapter);
            }


            // -------------------------
            // 设置关注图标 E_PAPER_MODE
            if (UserPreferencesManager.getInstance().getPrefEPaperMode()) {
                // An isfollow value of "0" (any case) shows the unfollowed icon, and any other
                // value shows the followed one. E-paper mode picks the _e drawable variants. These
                // calls only pick the drawable; the icon's visibility is left as the holder set
                // it.
                holder.imgBookFollow.setImageResource(isfollow.equalsIgnoreCase("0") ?
                        R.drawable.icon_unfollow_e : R.drawable.icon_follow_e);
            }
            else {
                // 设置关注图标 !E_PAPER_MODE
                holder.imgBookFollow.setImageResource(isfollow.equalsIgnoreCase("0") ?
                        R.drawable.icon_unfollow : R.drawable.icon_follow);
            }

            // --------------------------
            // -- 签约书更新时间
            {
                // 初始化签约更新时间
                holder.tvOnlineDate.setVisibility(View.GONE);
                // The date view is hidden first and shown only when a valid date results, so rows
                // without an order time never show a recycled date.
                String bookOrderTime = cursor.getString(indexBookOrderTime);
                if (bookOrderTime != null && bookOrderTime.length() > 0) {
                    // The column holds a timestamp in seconds as text; parseLong is applied to it
                    // directly.
                    String strOnlineDate = TimeUtil.convertSecondsTimestampToDateFormat(Long.parseLong(bookOrderTime));
                    if (strOnlineDate.length() > 0) {
                        // Only the first ten characters are kept, turning the "yyyy-MM-dd
                        // HH:mm:ss" form into "yyyy-MM-dd". The regex then accepts only four, two
                        // and two digits separated by dashes.
                        if (strOnlineDate.length() >= 10) {
                            // yyyy-MM-dd HH:mm:ss ==> yyyy-MM-dd
                            strOnlineDate = strOnlineDate.substring(0, 10);
                            // 签约书更新时间有效
                            if (strOnlineDate.matches("\\d{4}-\\d{2}-\\d{2}")) {
                                holder.tvOnlineDate.setVisibility(View.VISIBLE);
                                holder.tvOnlineDate.setText(strOnlineDate);
                            }
                        }
                    }
                }
            }

            // 列表被点击时, 响应事件
            holder.bookContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // categoryId, bookId and extraData are captured from this bind, so the
                    // listener is replaced on each bind and a tap reports the row currently shown.
                    if (listener != null) {
                        listener.onClickBook(categoryId, bookId, extraData);
                    }
                }
            });
        }
        // 设置音频
        else if (type == 1) {

            if (holder.bookContainer.getVisibility() == View.VISIBLE) {
                holder.bookContainer.setVisibility(View.GONE);
            }
            if (holder.omiaContainer.getVisibility() == View.VISIBLE) {
                holder.omiaContainer.setVisibility(View.GONE);
            }
            if (holder.audioContainer.getVisibility() == View.GONE) {
                holder.audioContainer.setVisibility(View.VISIBLE);
            }

            // Audio rows use the product ID instead of the book ID; the category and cover columns
            // are the same ones books use.
            String productId = cursor.getString(indexProductId);
            String audioCategoryId = cursor.getString(indexCategoryId);
            String audioCoverUrl = cursor.getString(indexCoverUrl);
            // Sizing starts like the book cover and then widens by 1.33 while keeping the height.
            // For example, a phone cover of 455 by 606 becomes 605 by 606.
            lpAudioCover = holder.audioContainer.getLayoutParams();

            // 按高宽比例缩放高度
            if (SystemManager.getInstance().isPad())
            {
                // Pad模块中行高色块大小的调整
                lpAudioCover.width = (int) (screenWidth * 98.0F * scale / 558.0F);
                lpAudioCover.height = (int) (lpAudioCover.width * 130.0F / 98.0F);

                //audio比例调整
                lpAudioCover.width = (int)(lpAudioCover.width * 1.33f);
            }
            else
            {
                // 频道模块中行高色块大小的调整
                lpAudioCover.width = (int) (screenWidth * 132.0F * scale / 344.0F);
                lpAudioCover.height = (int) (lpAudioCover.width * 176.0F / 132.0F);

                //audio比例调整
                lpAudioCover.width = (int)(lpAudioCover.width * 1.33f);
            }

            // The container's new params must be set back for the size change to take effect in
            // layout.
            holder.audioContainer.setLayoutParams(lpAudioCover);


            // Same load-or-clear handling as the book cover, decoded at the widened audio size.
            if (audioCoverUrl != null && audioCoverUrl.length() > 0) {
                Glide.with(getContext()).load(audioCoverUrl)
                        .placeholder(R.drawable.def_chapter)
                        .fallback(R.drawable.def_chapter)
                        .error(R.drawable.def_chapter)
                        .override(lpAudioCover.width, lpAudioCover.height)
                        .into(holder.imgAudioCover);
            } else {
                Glide.with(getContext()).clear(holder.imgAudioCover);
                holder.imgAudioCover.setImageResource(R.drawable.def_chapter);
            }

            // -------------------------
            // 设置关注图标
            if (UserPreferencesManager.getInstance().getPrefEPaperMode()) {
                holder.imgAudioFollow.setImageResource(isfollow.equalsIgnoreCase("0") ?
                    R.drawable.icon_unfollow_e : R.drawable.icon_follow_e);
            }
            else {
                holder.imgAudioFollow.setImageResource(isfollow.equalsIgnoreCase("0") ?
                    R.drawable.icon_unfollow : R.drawable.icon_follow);
            }

            // 列表被点击时, 响应事件
            holder.audioContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // Reports the audio row's category and product ID captured at bind time.
                        listener.onClickAudio(audioCategoryId, productId);
                    }
                }
            });
        }
        // 设置OMIA
        else if (type == 2)
        {
            if (holder.bookContainer.getVisibility() == View.VISIBLE) {
                holder.bookContainer.setVisibility(View.GONE);
            }
            if (holder.audioContainer.getVisibility() == View.VISIBLE) {
                holder.audioContainer.setVisibility(View.GONE);
            }

            if (holder.omiaContainer.getVisibility() == View.GONE) {
                holder.omiaContainer.setVisibility(View.VISIBLE);
            }

            // OMIA rows also read the label columns and the article URL, which is used below with
            // contains() and so must be non-null.
            String articleId = cursor.getString(indexArticleId);
            String articleBookId = cursor.getString(indexBookId);
            String articleCoverUrl = cursor.getString(indexCoverUrl);
            String articleMainLabel = cursor.getString(indexMainLabel);
            String articleSubLabel = cursor.getString(indexSubLabel);
            String articleUrl = cursor.getString(indexArticleUrl);
            // "true" only when PersonalLogic reports the current user as paid; this string is
            // appended to the article URL as the order parameter.
            String bookOrderFlag = "false";
            boolean isPaidUser = PersonalLogic.getInstance().isPaidUser(SystemManager.getInstance().getCurrentUser());
            if (isPaidUser) {
                bookOrderFlag = "true";
            }

            // 内部URL
            String sessionKey = UserPreferencesManager.getInstance().getSessionId();
            // The session key and order flag are appended as query parameters. A URL that already
            // has a "?" gets them after "&", and one without gets a new "?" query.
            if (articleUrl.contains("?")) articleUrl += "&sessionKey=" + sessionKey + "&order=" + bookOrderFlag;
            else articleUrl += "?sessionKey=" + sessionKey + "&order=" + bookOrderFlag;

            // The container and the cover image are sized separately: both share one width, but
            // each has its own height ratio.
            lpOmiaCover = holder.imgOmiaCover.getLayoutParams();
            ViewGroup.LayoutParams lpOmiaContainer = holder.omiaContainer.getLayoutParams();
            if (SystemManager.getInstance().isPad())
            {
                // The pad uses 218 over 768 of the screen width, a container height of 179/218 of
                // the width and a cover height of 84/152 of it.
                lpOmiaContainer.width = (int) (218F*screenWidth * scale / 768.0F);
                lpOmiaCover.width = (int) (218F * screenWidth * scale / 768.0F);
                lpOmiaContainer.height=(int)(lpOmiaContainer.width* 179F / 218F);
                lpOmiaCover.height=(int)(lpOmiaCover.width*84F / 152F);
            }
            else
            {
                // For example, on a 1080-wide phone with scale 1.098, the width is
                // 260*1080*1.098/428, giving 720. The container height is 720*220/260, giving 609,
                // and the cover height is 720*98/182, giving 387.
                lpOmiaContainer.width = (int) (260F*screenWidth * scale / 428.0F);
                lpOmiaCover.width = (int) (260F * screenWidth * scale / 428.0F);
                lpOmiaContainer.height=(int)(lpOmiaContainer.width * 220F / 260F);
                lpOmiaCover.height=(int)(lpOmiaCover.width*98F / 182F);
            }

            // Both params are applied before the image loads, so the override size below matches
            // the laid-out cover.
            holder.imgOmiaCover.setLayoutParams(lpOmiaCover);
            holder.omiaContainer.setLayoutParams(lpOmiaContainer);
            holder.txOmiaMainLabel.setText(articleMainLabel);
            holder.txOmiaSubLabel.setText(articleSubLabel);

            // -------------------------
            // 设置关注图标
            if (UserPreferencesManager.getInstance().getPrefEPaperMode())
            {
                holder.imgOmiaFollow.setImageResource(isfollow.equalsIgnoreCase("0") ?
                        R.drawable.icon_unfollow_e : R.drawable.icon_follow_e);
            }
            else {
                holder.imgOmiaFollow.setImageResource(isfollow.equalsIgnoreCase("0") ?
                        R.drawable.icon_unfollow : R.drawable.icon_follow);
            }

            // Same load-or-clear pattern, decoded at the cover's own size, not the container's.
            if (articleCoverUrl != null && articleCoverUrl.length() > 0) {
                Glide.with(getContext()).load(articleCoverUrl)
                        .placeholder(R.drawable.def_chapter)
                        .fallback(R.drawable.def_chapter)
                        .error(R.drawable.def_chapter)
                        .override(lpOmiaCover.width, lpOmiaCover.height)
                        .into(holder.imgOmiaCover);
            } else {
                Glide.with(getContext()).clear(holder.imgOmiaCover);
                holder.imgOmiaCover.setImageResource(R.drawable.def_chapter);
            }

            // articleUrl is reassigned above, so it isn't effectively final; these copies let the
            // anonymous click listener capture the values.
            String finalBookId = articleBookId;
            String finalArticleUrl = articleUrl;
            holder.omiaContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // Passes the article ID, the URL with session and order parameters, and
                        // the value read from the book-id column, all fixed at bind time.
                        listener.onClickOMIA(articleId,finalArticleUrl,finalBookId);
                    }
                }
            });
        }
    }

    /**
     * Common holder type the base adapter is parameterised with, so header and item holders can
     * share one adapter.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Holds the inflated header layout only; the header is never bound, because position 0 returns
     * before reaching the cursor.
     */
    public static class HeaderViewHolder extends ViewHolder {
        public HeaderViewHolder(View itemView) {
            super(itemView);
        }
    }

    // 本体，音频和OMIA的布局
    // Provide a reference to the type of views you're using
    public static class ItemViewHolder extends ViewHolder {
        /**
         * The item layout has all three containers at once; binding shows the one matching the row
         * type and hides the others.
         */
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

        // -----------------------
        // --- 签约书更新时间 ---
        public TextView tvOnlineDate;

        /**
         * Looks up every view once per holder so binding can reuse them. The three follow icons
         * start hidden, and binding changes only their drawable.
         */
        public ItemViewHolder(View v) {
            super(v);
            // find the id of each ui component in the module listitem layout
            mainContainer = (ConstraintLayout)v.findViewById(R.id.mainContainer);
            bookContainer = (ConstraintLayout)v.findViewById(R.id.bookContainer);
            audioContainer = (ConstraintLayout)v.findViewById(R.id.audioContainer);
            omiaContainer = (ConstraintLayout)v.findViewById(R.id.omiaContainer);

            imgBookCover = (JCropImageView )v.findViewById(R.id.imgBookCover);
            imgBookFollow = (ImageView)v.findViewById(R.id.imgBookFollow);
            imgFormatPDF  = (ImageView)v.findViewById(R.id.imgFormatPDF);

            imgAudioCover = v.findViewById(R.id.imgAudioCover);
            imgAudioFollow = (ImageView)v.findViewById(R.id.imgAudioFollow);

            imgOmiaCover = (JCropImageView)v.findViewById(R.id.imgOmiaCover);
            imgOmiaPlay = (ImageView)v.findViewById(R.id.imgOmiaPlay);
            imgOmiaFollow = (ImageView)v.findViewById(R.id.imgOmiaFollow);
            txOmiaMainLabel = (TextView)v.findViewById(R.id.txOmiaMainLabel);
            txOmiaSubLabel = (TextView)v.findViewById(R.id.txOmiaSubLabel);

            // -----------------------
            // --- 签约书更新时间 ---
            tvOnlineDate = (TextView)v.findViewById(R.id.tvOnlineDate);

            // 关注图标默认隐藏
            imgBookFollow.setVisibility(View.GONE);
            imgAudioFollow.setVisibility(View.GONE);
            imgOmiaFollow.setVisibility(View.GONE);
        }
    }

    @Override
    public Cursor swapCursor(Cursor newCursor) {
        // Delegates unchanged; the base class's return value is passed back to the caller.
        return super.swapCursor(newCursor);
    }

    // Return the number of items in the data set (invoked by the layout manager)
    // 列表项目的数目
    @Override
    public int getItemCount() {
        // The extra count is the header row, so an empty cursor still yields one item, the header.
        return super.getItemCount() + 1; // add one for the header
    }

    @Override
    public int getItemViewType(int position) {
        // Only position 0 is the header, so header and item views recycle in separate pools.
        if (isPositionHeader(position))
            return TYPE_HEADER;
        return TYPE_ITEM;
    }

    private boolean isPositionHeader(int position) {
        // The header is fixed at the first position, and every item index elsewhere assumes it.
        return position == 0;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position)
    {
        // The header has no cursor row, so it is not bound and its layout is shown as inflated.
        if (isPositionHeader(position))
            return;
        // Subtracting one maps adapter position 1 to cursor row 0, so every cursor row appears
        // once, right after the header.
        super.onBindViewHolder(holder, position - 1); // pass 'position - 1' to subclass
    }
}
