/*
 * Lists recommended blog posts in a RecyclerView with an optional header view and footer view,
 * each counted as one extra row only while it is set. A row position maps to a data index by
 * subtracting one when a header exists. onBindViewHolder stores that index in the row's tag, and
 * the ViewHolder's click handler reads it back to report the post's id, book id and guid. Header
 * and footer rows wrap the given views directly and get no click handling. Item images load with
 * Glide at a size read from resources whenever an item row is created.
 */
package com.cyvoria.eReader.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.server.data.ServerRecommendData;

import java.util.ArrayList;
import java.util.List;

public class BlogRecommendListAdapter extends RecyclerView.Adapter<BlogRecommendListAdapter.ViewHolder> {
    /**
     * Not null after the constructor; setData stores the given list as it is.
     */
    private List<ServerRecommendData.RecommendData> mRecommendDataList;
    private OnItemClickListener mOnItemClickListener;
    private Context mContext;

    private static final int TYPE_HEADER = 0;  //说明是带有Header的
    private static final int TYPE_FOOTER = 1;  //说明是带有Footer的
    private static final int TYPE_NORMAL = 2;  //说明是不带有header和footer的

    private View mHeaderView;
    private View mFooterView;
    /**
     * Set by setFooterView and cleared by removeFooterView, so a removal notifies only once per
     * footer that was added.
     */
    private boolean isFooterExist = false;
    /**
     * Recomputed from the list item dimension each time an item row is created, and passed to
     * Glide as the override size.
     */
    private int mItemWidth;
    private int mItemHeight;

    public BlogRecommendListAdapter(List<ServerRecommendData.RecommendData> dataList, OnItemClickListener listener) {
        mRecommendDataList = dataList;
        if (mRecommendDataList == null) {
            mRecommendDataList = new ArrayList<>();
        }
        mOnItemClickListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        /**
         * 如果我们定义了mHeaderView,mFooterView不为空,则headerView或者footerView回传到
         * 自定义的获取的Holder
         */
        if (mHeaderView != null && viewType == TYPE_HEADER) return new ViewHolder(mHeaderView);
        if (mFooterView != null && viewType == TYPE_FOOTER) return new ViewHolder(mFooterView);
        // mContext is set when an item row is created, which happens before any item binds.
        mContext = parent.getContext();

        mItemWidth = SystemManager.getInstance().convertDpToPixel(mContext.getResources().getDimension(R.dimen.blog_recommend_list_item_height));
        mItemHeight = SystemManager.getInstance().convertDpToPixel(mContext.getResources().getDimension(R.dimen.blog_recommend_list_item_height));

        View view = LayoutInflater.from(mContext).inflate(R.layout.item_blog_recommend_list, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position, List<Object> payloads) {
        // No payload: full bind
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position);
            return;
        }

        ServerRecommendData.RecommendData recommendData = mRecommendDataList.get(position);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        int viewType = getItemViewType(position);

        if (viewType == TYPE_NORMAL) {
            if (mHeaderView != null) {
                // Header offset: with a header, position 1 maps to data index 0.
                position--;
            }

            holder.mNameTv.setText(mRecommendDataList.get(position).getPost_title());
            holder.mDescTv.setText(mRecommendDataList.get(position).getPost_excerpt());
            String url = mRecommendDataList.get(position).getPic();

            // getPic must not return null. An empty string loads the blank cover, which also
            // replaces an image left on a recycled row.
            if (url.length() > 0) {
                Glide.with(mContext)
                        .load(url)
                        .fallback(R.drawable.cover_white_bg)
                        .error(R.drawable.cover_white_bg)
                        .override(mItemWidth, mItemHeight)
                        .centerInside()
                        .into(holder.mArticleIv);
            } else {
                Glide.with(mContext)
                        .load(R.drawable.cover_white_bg)
                        .override(mItemWidth, mItemHeight)
                        .centerInside()
                        .into(holder.mArticleIv);
            }

            // The click handler reads its data index from this tag, which is the data index with
            // the header offset removed.
            holder.itemView.setTag(position);
        }
    }

    public void setStatus(int position, boolean status) {
        // Payload 1 goes through the three-argument onBindViewHolder, which skips the full rebind.
        notifyItemChanged(position, 1);
    }

    public void setData(List<ServerRecommendData.RecommendData> data) {
        // The caller's list is kept by reference, not copied.
        mRecommendDataList = data;
        notifyDataSetChanged();
    }

    public View getHeaderView() {
        return mHeaderView;
    }

    public void setHeaderView(View headerView) {
        mHeaderView = headerView;
        // The header takes position 0 and shifts every item down by one.
        notifyItemInserted(0);
    }

    public View getFooterView() {
        return mFooterView;
    }

    public void setFooterView(View footerView) {
        mFooterView = footerView;
        // getItemCount already counts the new footer, so count minus one is its position; for
        // example 5 posts with a header give a count of 7, and the footer is inserted at 6.
        notifyItemInserted(getItemCount() - 1);
        isFooterExist = true;
    }

    /**
     * Clears mFooterView so getItemCount no longer counts the footer, then notifies.
     */
    public void removeFooterView() {
        if (isFooterExist) {
            // The position is taken before mFooterView is cleared, while the count still includes
            // the footer.
            int footerPosition = getItemCount() -1;
            mFooterView = null;
            notifyItemRemoved(footerPosition);
            isFooterExist = false;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // With neither extra view, every row is an item.
        if (mHeaderView == null && mFooterView == null) {
            return TYPE_NORMAL;
        }
        if (mHeaderView != null && position == 0) {
            //第一个item应该加载Header
            return TYPE_HEADER;
        }
        if (mFooterView != null && position == getItemCount() - 1) {
            //最后一个,应该加载Footer
            return TYPE_FOOTER;
        }
        return TYPE_NORMAL;
    }

    @Override
    public int getItemCount() {
        // Each extra view that is set adds one row; for example 3 posts with a header and a footer
        // give 5.
        if (mHeaderView == null && mFooterView == null) {
            return mRecommendDataList.size();
        } else if (mHeaderView == null && mFooterView != null) {
            return mRecommendDataList.size() + 1;
        } else if (mHeaderView != null && mFooterView == null) {
            return mRecommendDataList.size() + 1;
        } else {
            return mRecommendDataList.size() + 2;
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView mNameTv;
        private TextView mDescTv;
        private ImageView mArticleIv;

        public ViewHolder(View itemView) {
            super(itemView);

            // 如果是headerView或者是footerView,则直接返回
            if (itemView == mHeaderView || itemView == mFooterView) {
                return;
            }

            mNameTv = itemView.findViewById(R.id.tv_name);
            mDescTv = itemView.findViewById(R.id.tv_desc);
            mArticleIv = itemView.findViewById(R.id.iv_article_icon);

            // Only item rows listen for clicks, so the tags of header and footer rows are never
            // read.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The tag is set in onBindViewHolder and already holds the data index.
            int position = (int) itemView.getTag();
            // With no listener, the tap is ignored.
            if (mOnItemClickListener != null) {
                ServerRecommendData.RecommendData data = mRecommendDataList.get(position);
                mOnItemClickListener.onItemClick(data.getId(), data.getBook_id(), data.getGuid());
            }
        }
    }

    /**
     * Receives the post id, book id and guid of the tapped item.
     */
    public interface OnItemClickListener {

        void onItemClick(int id, String bookId, String guid);
    }
}
