/*
 * Shows blog articles in a RecyclerView with one header row at position 0 and one footer row at
 * the end, so article i sits at adapter position i+1. setData copies the list, reloads the
 * subscribed unique ids from the local book database and rebinds every row. Each article row loads
 * its image with Glide and, for OMIA articles, shows a favour icon according to whether
 * bookId+articleId is among those ids. Taps are reported to a BlogArticleListener. setData and
 * setBlogArticleListener must run before rows bind or are tapped, because binding reads the
 * subscription list and clicks call the listener directly.
 */
package com.cyvoria.eReader.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.fragment.blog.BlogArticleFragment;
import com.cyvoria.eReader.fragment.blog.BlogArticleFragment.Article;
import com.cyvoria.eReader.fragment.blog.BlogArticleFragment.ArticleIntent;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.util.imageloader.ImageLoader;

import java.util.ArrayList;

public class BlogArticleRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The adapter owns this copy; setData replaces its contents but never the reference.
     */
    private ArrayList<Article> mBlogArticleList = new ArrayList<>();
    /**
     * Unique ids (book id followed by article id) of subscribed items; null until setData runs.
     */
    private ArrayList<String> mSubscriptionUniqueIdList;
    /**
     * Read only by the deprecated loadImage, where true skips loading.
     */
    protected boolean isBusy;
    private BlogArticleListener mListener;
    private Context mContext;
    
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_FOOTER = 1;
    private static final int TYPE_ITEM = 2;

    public void setBlogArticleListener(BlogArticleListener listener) {
        this.mListener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        if (viewType == TYPE_HEADER){
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.blog_article_header_item, parent, false);
            return new HeaderViewHolder(v);
        } else if (viewType == TYPE_ITEM){
            // Context is captured when an item row is created; binding uses it for Glide, and a
            // row is always created before it is bound.
            mContext = parent.getContext();
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_blog_article_v5, parent, false);
            return new ItemViewHolder(view);
        } else if (viewType == TYPE_FOOTER) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.blog_article_footer_item, parent, false);
            return new FooterViewHolder(v);
        }
        
        // Not reached for the three types that getItemViewType returns.
        throw new RuntimeException("there is no type that matches the type " + viewType + " + make sure your using types correctly");
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        // Header and footer rows have nothing to bind.
        if (viewHolder instanceof ItemViewHolder) {
            // Minus one skips the header, so position 1 shows article 0.
            final Article article = mBlogArticleList.get(i - 1);
            ItemViewHolder holder = (ItemViewHolder) viewHolder;
            
            holder.summary.setText(article.getArticleTitle());
            holder.name.setText(article.getArticleExcerpt());
            
            // Load item image
            String url = article.getArticleImageUrl();
            // A null or empty URL shows the blank cover. The else branch also replaces any image
            // left on a recycled view.
            if (url != null && url.length() > 0) {
                
                Glide.with(mContext)
                     .load(url)
                     .fallback(R.drawable.cover_white_bg)
                     .error(R.drawable.cover_white_bg)
                     .centerCrop()
                     .into(holder.cover);
            } else {
                Glide.with(mContext)
                     .load(R.drawable.cover_white_bg)
                     .centerCrop()
                     .into(holder.cover);
            }

            // open article
            final ArticleIntent articleIntent = article.getArticleIntent();
            final String bookId = article.getBookId();
            final String id = article.getArticleId();
            final String articleUrl = article.getArticleUrl();
            if (articleIntent == ArticleIntent.OMIA) {
                holder.follow.setVisibility(View.VISIBLE);
                if (UserPreferencesManager.getInstance().getPrefEPaperMode()) {
                    // Subscribed state looks up bookId+id in the list built by setData; for
                    // example book "12" and article "34" match "1234". E-paper mode uses its own
                    // pair of icons.
                    holder.follow.setImageResource(mSubscriptionUniqueIdList.contains(bookId + id) ? R.drawable.icon_favor_e : R.drawable.icon_unfavor_e);
                } else {
                    holder.follow.setImageResource(mSubscriptionUniqueIdList.contains(bookId + id) ? R.drawable.icon_favor : R.drawable.icon_unfavor);
                }
                holder.follow.setOnClickListener(v -> {
                    String currentUsername = SystemManager.getInstance().getCurrentUser();
                    String isPaidUser = Boolean.toString(PersonalLogic.getInstance().isPaidUser(currentUsername));
                    String sessionId = UserPreferencesManager.getInstance().getSessionId();
                    // Appends the session key with ? or &, depending on whether the URL already
                    // has a query, then order=true or false from the paid-user check. For example
                    // "a?x=1" becomes "a?x=1&sessionKey=S&order=false".
                    String url1 = articleUrl + (articleUrl.contains("?") ? "&sessionKey=" : "?sessionKey=") + sessionId + "&order=" + isPaidUser;
                    // For an empty article URL nothing is reported, even though url1 was already
                    // built.
                    if (!articleUrl.isEmpty()) {
                        mListener.onFollowArticle(id, url1, bookId, articleIntent);
                    }
                });
            } else {
                // GONE also hides the icon on recycled rows that earlier held an OMIA article.
                holder.follow.setVisibility(View.GONE);
            }
            // Opening passes the raw article URL, without the session parameters that follow adds.
            holder.rootView.setOnClickListener(v -> mListener.onOpenArticle(id, articleUrl, bookId, articleIntent));
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0)
            return TYPE_HEADER;
        // The last position is the footer; with an empty list the count is 2, so positions 0 and 1
        // are the header and the footer.
        if (position == (getItemCount() -1))
            return TYPE_FOOTER;

        return TYPE_ITEM;
    }

    @Override
    public int getItemCount() {
        if (mBlogArticleList == null) return 0;
        // Two extra rows, for the header and the footer.
        return mBlogArticleList.size() + 2;
    }

    public void setData(final ArrayList<Article> mBlogArticleList) {
        this.mBlogArticleList.clear();
        this.mBlogArticleList.addAll(mBlogArticleList);

        // update favor
        String currentUsername = SystemManager.getInstance().getCurrentUser();
        // Reads the current user's ordered entries of type "2"; only the uniqueId column is used.
        Cursor cursor = BookDBManager.getInst().getOrderBookByType(currentUsername, "2");
        ArrayList<String> dataList = new ArrayList<>();
        // When moveToFirst returns false the result is empty, and the list stays empty.
        if (cursor != null && cursor.moveToFirst()) {
            int uniqueId_idx = cursor.getColumnIndex("uniqueId");

            do {
                String uniqueId = cursor.getString(uniqueId_idx);
                dataList.add(uniqueId);
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            // Closed whether or not any rows were read.
            cursor.close();
        }
        // A new list is assigned rather than the old one changed.
        this.mSubscriptionUniqueIdList = dataList;

        // Full rebind, so the follow icons match the new subscriptions.
        notifyDataSetChanged();
    }

    /**
     * @param url       - cover url
     * @param coverView - cover view - showed cover or not
     * @param viewRoot  - outside view of cover view
     * @Description - if page scroll - stop showing cover
     */
    @Deprecated
    protected void loadImage(final String url, View viewRoot, final ImageView coverView, final int coverImgWidth, final int coverImgHeight) {

        try {

            // While busy, nothing loads and the cover's visibility is left untouched.
            if (isBusy) {
                return;
            }
            if (url != null && url.length() > 0) {
                Glide.with(mContext)
                        .load(url)
                        .placeholder(R.drawable.cover_white_bg)
                        .listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(GlideException glideException, Object o, Target<Drawable> target, boolean b) {
                                ImageLoader.getInstance(mContext).DisplayImage(url, R.drawable.cover_white_bg, coverView, new float[]{coverImgWidth / 2, coverImgHeight / 2});
                                return true;
                            }

                            @Override
                            public boolean onResourceReady(Drawable drawable, Object o, Target<Drawable> target, DataSource dataSource, boolean b) {
                                // Returning false lets Glide put the drawable into coverView.
                                return false;
                            }
                        })
                        .into(coverView);

                coverView.setVisibility(View.VISIBLE);
            } else {
                // With no URL the cover is hidden entirely, not replaced by a placeholder.
                coverView.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            // Any exception here is only logged.
            e.printStackTrace();
        }
    }

    private static class HeaderViewHolder extends RecyclerView.ViewHolder {

        public HeaderViewHolder(View itemView) {
            super(itemView);
        }
    }

    private static class FooterViewHolder extends RecyclerView.ViewHolder {

        public FooterViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Caches the item's child views, looked up once when each row is created.
     */
    private static class ItemViewHolder extends RecyclerView.ViewHolder {

        View rootView;
        ImageView cover;
        TextView summary;
        TextView name;
        ImageView follow;

        public ItemViewHolder(View itemView) {
            super(itemView);
            
            rootView = itemView;
            cover = (ImageView) itemView.findViewById(R.id.item_cover);
            summary = (TextView) itemView.findViewById(R.id.item_summary);
            name = (TextView) itemView.findViewById(R.id.item_name);
            follow = (ImageView) itemView.findViewById(R.id.item_follow);
        }
    }
    
    /**
     * Follow taps receive the URL with the session parameters; open taps receive the raw article
     * URL.
     */
    public interface BlogArticleListener {
        void onOpenArticle(String articleId, String url, String bookId, BlogArticleFragment.ArticleIntent articleIntent);
        void onFollowArticle(String articleId, String url, String bookId, BlogArticleFragment.ArticleIntent articleIntent);
    }

}
