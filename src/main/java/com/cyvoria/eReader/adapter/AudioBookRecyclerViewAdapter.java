/*
 * Lays out audio books in a grid with mSpanCount columns. mSpanCount header cells come before the
 * books and mSpanCount footer cells come after them, so the header and footer each fill exactly
 * one row. setData copies the books and loads the current user's subscribed unique IDs from the
 * book database. Binding reads that subscription list to choose each follow icon, so setData has
 * to run before any item row is bound. Each item's size is worked out from the screen width and
 * column count. Taps on a book and on its follow icon go to the AudioBookAdapterListener, carrying
 * that book's IDs.
 */
package com.cyvoria.eReader.adapter;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.fragment.audio.AudioBookFragment;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.util.imageloader.ImageLoader;
import com.github.jimcoven.view.JCropImageView;

import java.util.ArrayList;

public class AudioBookRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type values returned by getItemViewType and switched on in onCreateViewHolder.
     */
    private static final int TYPE_HEADER = 0;  //Header布局マーク
    private static final int TYPE_FOOTER = 1;  //Footer布局マーク
    private static final int TYPE_ITEM = 2;    //item布局マーク

    private FooterViewHolder mFooterView;
    private HeaderViewHolder mHeaderView;

    private final ArrayList<AudioBookFragment.AudioBook> mAudioBookList = new ArrayList<>();
    private Context mContext;
    private AudioBookAdapterListener mListener;
    private boolean mIsPad;

    /**
     * This is the number of columns. It is also how many header cells and how many footer cells
     * the list has.
     */
    private int mSpanCount;

    /**
     * When true, loadImage does nothing at all.
     */
    protected boolean isBusy;

    /**
     * Unique IDs of the books the user subscribes to. It is rebuilt on every setData and checked
     * by contains when binding.
     */
    private ArrayList<String> mSubscriptionUniqueIdList;

    /**
     * Whether the device is a pad is read once here and decides which cover aspect ratio is used
     * on every bind.
     */
    public AudioBookRecyclerViewAdapter(Activity context, int spanCount){
        mContext =context;
        mSpanCount = spanCount;
        mIsPad = SystemManager.getInstance().isPad();
    }

    public void setAudioBookListener(AudioBookAdapterListener listener) {
        mListener = listener;
    }


    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == TYPE_HEADER) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.blog_article_header_item, parent, false);
            // Only the latest created header and footer holders are kept.
            mHeaderView = new HeaderViewHolder(view);
            return mHeaderView;
        } else if (viewType == TYPE_ITEM) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.audio_book_item, parent, false);
            return new ItemViewHolder(view);
        }else if(viewType == TYPE_FOOTER){
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.blog_article_footer_item,parent,false);
            mFooterView = new FooterViewHolder(view);
            return  mFooterView;
        }
        // Any view type other than the three constants ends here with an exception.
        throw new RuntimeException("there is no type that matches the type " + viewType + " + make sure your using types correctly");
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ItemViewHolder) {
            // Header and footer positions are created with their own holder types, so in practice
            // this guard only returns early if an item holder is bound at such a position.
            if(getItemViewType(position) == TYPE_HEADER || getItemViewType(position) == TYPE_FOOTER) {
                //上下固定段差ONLY!!
                return;
            }else{
                int arrayPosition = position;
                ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
                // Subtracts the header row, e.g. with 3 columns position 3 maps to item 0.
                AudioBookFragment.AudioBook audioBook = mAudioBookList.get(arrayPosition - mSpanCount);
                itemViewHolder.title.setText(audioBook.getTitle());

                String coverUrl = audioBook.getCoverUrl();

                int screenWidth = SystemManager.getInstance().getScreenWidth();

                // 選單邊距
                int edgeMargin = (int) mContext.getResources().getDimension(R.dimen.module_book_list_edge_margin);
                // 選單間距
                int verticalMargin = (int) mContext.getResources().getDimension(R.dimen.vertical_divider_height);
                // 搜尋view愈顯示距離
                int inItemViewSpacing = 0;
                // The width left after the two edge margins and the gaps between columns, split
                // evenly. For example, a 1080 px screen with 16 px edges, 8 px gaps and 3 columns
                // gives (1080 - (32 + 16 + 0)) / 3 = 344 px.
                int itemSize = (screenWidth - (edgeMargin * 2 + verticalMargin * (mSpanCount - 1) + inItemViewSpacing * 2 * mSpanCount)) / mSpanCount;

                ViewGroup.LayoutParams p1 = itemViewHolder.main_container.getLayoutParams();
                ViewGroup.LayoutParams p2 = itemViewHolder.cover.getLayoutParams();
                ViewGroup.LayoutParams p3 = itemViewHolder.coverLayout.getLayoutParams();

                // Pads use a 110:147 cover and phones use 3:4. A 344 px cell gets a cover 459 px
                // tall on a pad and 458 px tall on a phone, since the cast truncates.
                if (mIsPad) {
                    p1.width = itemSize;
                    p2.width = itemSize;
                    p2.height = (int)((float)itemSize * 147f / 110f);

                    p3.width = itemSize;
                    p3.height = p2.height;

                    // The outer container is the cover height plus 40 dp, which leaves room below
                    // the cover for the title.
                    p1.height = p3.height + SystemManager.getInstance().convertDpToPixel(40);
                } else {
                    p1.width = itemSize;
                    p2.width = itemSize;
                    p2.height = (int)((float)itemSize * 4f / 3f);

                    p3.width = itemSize;
                    p3.height = p2.height;

                    p1.height = p3.height + SystemManager.getInstance().convertDpToPixel(40);
                }

                // The sizes are written back on every bind, because a recycled holder may still
                // carry another layout's values.
                itemViewHolder.main_container.setLayoutParams(p1);
                itemViewHolder.cover.setLayoutParams(p2);
                itemViewHolder.coverLayout.setLayoutParams(p3);

                // A null or empty URL loads the bundled default cover directly, sized to the cell.
                if(coverUrl == null || coverUrl.isEmpty()){
                    Glide.with(mContext).load(R.drawable.def_chapter)
                            .override(p2.width, p2.height)
                            .into(itemViewHolder.cover);
                }else{
                    // While the cover loads, when the URL resolves to null, and when the load
                    // fails, the same default cover is shown. override decodes the image at the
                    // cell size.
                    Glide.with(mContext)
                            .load(coverUrl)
                            .placeholder(R.drawable.def_chapter)
                            .fallback(R.drawable.def_chapter)
                            .error(R.drawable.def_chapter)
                            .override(p2.width, p2.height)
                            .into(itemViewHolder.cover);
                }

                String productId = audioBook.getProductId();
                String uniqueId = audioBook.getUniqueId();

                // The follow icon has separate drawables for e-paper mode. The subscribed state is
                // looked up by the book's unique ID.
                if(UserPreferencesManager.getInstance().getPrefEPaperMode()){
                    itemViewHolder.follow.setImageResource((mSubscriptionUniqueIdList.contains(uniqueId))?R.drawable.icon_follow_e:R.drawable.icon_unfollow_e);
                }else{
                    itemViewHolder.follow.setImageResource((mSubscriptionUniqueIdList.contains(uniqueId))?R.drawable.icon_follow:R.drawable.icon_unfollow);
                }
                // The listeners are replaced on every bind, so a recycled holder reports the IDs
                // of the book now bound to it. A null listener makes a tap do nothing.
                itemViewHolder.follow.setOnClickListener(v -> {
                    if(mListener!=null){
                        mListener.onClickFollow(productId);
                    }
                });

                String categoryId = audioBook.getCategoryId();
                itemViewHolder.rootView.setOnClickListener(v -> {
                    if(mListener!=null){
                        mListener.onClickBook(categoryId, productId);
                    }
                });

            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (position < mSpanCount)
            return TYPE_HEADER;

        // The last mSpanCount positions are the footer. For example, with 5 books and 3 columns
        // there are 11 positions: 0 to 2 are the header, 3 to 7 are books and 8 to 10 are the
        // footer.
        if (position >= getItemCount() - mSpanCount)
            return TYPE_FOOTER;

        return TYPE_ITEM;
    }

    @Override
    public int getItemCount() {
        // One row of header cells and one row of footer cells around the books. Even with no books
        // there are mSpanCount * 2 cells.
        return mAudioBookList.size() + mSpanCount * 2;
    }

    public void setData(ArrayList<AudioBookFragment.AudioBook> audioBooks){

        // The adapter keeps its own list, so adding to or removing from the caller's list later
        // does not change what is shown.
        mAudioBookList.clear();
        mAudioBookList.addAll(audioBooks);

        final String userId = SystemManager.getInstance().getCurrentUser();
        // Fetches the current user's order-book rows of type "1". Their uniqueId column becomes
        // the subscription list.
        final Cursor cursor = BookDBManager.getInst().getOrderBookByType(userId, "1");

        // 訂閱品種
        ArrayList<String> tmpSubscriptionUniqueIdList = new ArrayList<>();

        // moveToFirst returns false for an empty result, and then the list stays empty.
        if(cursor != null && cursor.moveToFirst()) {
            int uniqueIdColumnIndex = cursor.getColumnIndex("uniqueId");

            do {
                String uniqueId = cursor.getString(uniqueIdColumnIndex);
                tmpSubscriptionUniqueIdList.add(uniqueId);
            } while(cursor.moveToNext());
        }

        // The cursor is closed whether or not it had any rows.
        if(cursor != null) {
            cursor.close();
        }

        // The field is swapped only after the new list is fully built.
        mSubscriptionUniqueIdList = tmpSubscriptionUniqueIdList;


        // Every position is rebound, including header and footer, because the book count also
        // moves the footer.
        this.notifyDataSetChanged();

    }



    private class ItemViewHolder extends RecyclerView.ViewHolder {

        View rootView;
        RelativeLayout main_container;  //整個item的container
        JCropImageView cover;
        TextView title;
        ImageView follow;
        RelativeLayout coverLayout;


        public ItemViewHolder(View view){
            super(view);
            rootView = view;

            main_container = view.findViewById(R.id.main_container);
            cover = view.findViewById(R.id.iv_audio_book_item_cover);
            title = view.findViewById(R.id.tv_audio_book_item_title);
            follow = view.findViewById(R.id.iv_audio_book_item_follow);
            coverLayout = view.findViewById(R.id.audio_book_cover_layout);
            ImageView cover_shadow = view.findViewById(R.id.audio_book_cover_shadow);
        }
    }

    private static class HeaderViewHolder extends RecyclerView.ViewHolder {

        public HeaderViewHolder(View itemView) {
            super(itemView);
        }
    }

    private static class FooterViewHolder extends RecyclerView.ViewHolder {
        public FooterViewHolder(View itemView){
            super(itemView);
        }
    }


    /**
     * Loads the image at half the given size into a custom target. If that load fails, it hands
     * the same URL to ImageLoader with the same half size. The view is made visible as soon as the
     * request starts, without waiting for it to finish. A null or empty URL hides the view
     * instead.
     */
    @Deprecated
    protected void loadImage(final String imgUrl, View view, final ImageView imgView, int picWidth, int picHeight){
        if(!isBusy){
            if(imgUrl!=null&&imgUrl.length()>0){
                try {
                    Glide.with(mContext)
                            .load(imgUrl)
                            .placeholder(R.drawable.cover_white_bg)
                            .error(R.drawable.cover_white_bg)
                            .override(picWidth/2, picHeight/2)
                            .into(new CustomTarget<Drawable>() {
                                @Override
                                public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                                    imgView.setImageDrawable(resource);
                                }

                                @Override
                                public void onLoadCleared(@Nullable Drawable placeholder) {
                                    // When Glide clears the load, the placeholder it passes is
                                    // shown.
                                    imgView.setImageDrawable(placeholder);
                                }

                                //Add on Load Failed Image
                                @Override
                                public void onLoadFailed(@Nullable Drawable errorDrawable) {
                                    ImageLoader.getInstance(mContext).DisplayImage(imgUrl, R.drawable.cover_white_bg, imgView, new float[]{picWidth/2, picHeight/2});
                                }
                            });
                    imgView.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }else{
                imgView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Both callbacks receive the IDs captured when the row was bound.
     */
    public interface AudioBookAdapterListener {
        void onClickBook(String categoryId, String productId);
        void onClickFollow(String productId);
    }
}
