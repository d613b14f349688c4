/*
 * Shows a list of chapter summaries whose bodies, rendered from Markdown, expand and collapse with
 * a height animation when the header is tapped. Each item can copy its title and body to the
 * clipboard or pass the body to the share listener. Expanded state lives in a map keyed by chapter
 * number, so it survives view recycling. The map is flipped only when an animation ends, and
 * onBindViewHolder restores each item's state from it. setData replaces the list and the book id
 * used in the expand log.
 */
package com.cyvoria.eReader.adapter;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.cyvoria.eReader.R;
import com.cyvoria.eReader.data.SummaryData;
import com.cyvoria.eReader.manager.BookLogManager;

import io.noties.markwon.Markwon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SummaryRecyclerViewAdapter extends RecyclerView.Adapter<SummaryRecyclerViewAdapter.ViewHolder>{

    private final OnSummaryShareClickListener mOnSummaryShareClickListener;
    /**
     * Chapter number to expanded flag; an absent key counts as collapsed. Items that share a
     * chapter number share one flag.
     */
    private final HashMap<String, Boolean> isExpand_list = new HashMap<>();
    private final List<SummaryData> mSummaryDataList = new ArrayList<>();
    private String bookId = "";
    /**
     * Set in onCreateViewHolder and used later by onBindViewHolder for Markdown, the clipboard and
     * the toast.
     */
    private Context mContext;

    public SummaryRecyclerViewAdapter(OnSummaryShareClickListener mOnSummaryShareClickListener) {
        this.mOnSummaryShareClickListener = mOnSummaryShareClickListener;
    }

    public interface OnSummaryShareClickListener {
        void onShareClick(String content);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder{
        RelativeLayout RlFrontView;
        ImageView ivExpend,ivCopy,ivShare;
        TextView tvTitle,tvContent;
        RelativeLayout RlContent;

        public ViewHolder(View itemView) {
            super(itemView);
            RlFrontView = (RelativeLayout) itemView.findViewById(R.id.rl_summary_frontView);
            tvTitle = (TextView) itemView.findViewById(R.id.tv_title);
            ivExpend = (ImageView) itemView.findViewById(R.id.iv_expend);
            tvContent =(TextView) itemView.findViewById(R.id.tv_content);
            RlContent = (RelativeLayout) itemView.findViewById(R.id.rl_content);
            ivCopy = (ImageView) itemView.findViewById(R.id.iv_copy);
            ivShare = (ImageView) itemView.findViewById(R.id.iv_share);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        mContext = parent.getContext();
        View view = LayoutInflater.from(mContext).inflate(R.layout.summary_list_item, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        SummaryData data = mSummaryDataList.get(position);
        String chapter_no = data.getChapter_no();
        // Chapter "-1" stands for the whole book and gets a fixed title in place of its own; a
        // null chapter number would throw here.
        String title = chapter_no.equals("-1") ? "全文重點" : data.getTitle();
        holder.tvTitle.setText(title);
        String content = data.getContent();
        // A new Markwon instance renders the Markdown into the TextView on each bind.
        Markwon.create(mContext).setMarkdown(holder.tvContent, content);

        holder.ivCopy.setOnClickListener(v -> {
            ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("Chapter Summary", title + "\n\n" + content);
            clipboard.setPrimaryClip(clip);
            Toast.makeText(mContext, "摘要已經複製到剪貼簿", Toast.LENGTH_SHORT).show();
        });

        holder.ivShare.setOnClickListener(v -> {
            mOnSummaryShareClickListener.onShareClick(content);
        });

        holder.RlFrontView.setOnClickListener(v -> {
            // The animation picks its direction from the body's current visibility: GONE expands,
            // VISIBLE collapses.
            ExpandAnimation exa = new ExpandAnimation(holder.RlContent, holder.ivExpend, 600, true);

            exa.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The flip happens only at animation end, and the click log is written only
                    // when going from collapsed to expanded.
                    if(isExpand_list.containsKey(chapter_no) && Boolean.TRUE.equals(isExpand_list.get(chapter_no))){
                        isExpand_list.put(chapter_no, false);
                    } else {
                        isExpand_list.put(chapter_no, true);
                        BookLogManager.getInstance().saveSummaryClickLog("book_summary", "book_info", bookId, chapter_no);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            holder.RlContent.startAnimation(exa);
        });

        // Restores this item's state on a recycled view: expanded gets WRAP_CONTENT so any height
        // left by an earlier animation is reset, collapsed is hidden with the down arrow.
        if(isExpand_list.containsKey(chapter_no) && Boolean.TRUE.equals(isExpand_list.get(chapter_no))){
            holder.RlContent.setVisibility(View.VISIBLE);
            holder.RlContent.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            holder.RlContent.requestLayout();
            holder.ivExpend.setBackgroundResource(R.drawable.icon_arrowup2);
        } else {
            holder.RlContent.setVisibility(View.GONE);
            holder.ivExpend.setBackgroundResource(R.drawable.icon_arrowdw2);
        }
    }

    @Override
    public int getItemCount() {
        return mSummaryDataList.size();
    }

    /**
     * A null list counts as empty. Items are copied into the adapter's own list, so later changes
     * to the caller's list do not reach it. Expand flags are kept across calls.
     */
    public void setData(List<SummaryData> summaryDataList, String bookId) {
        if(null == summaryDataList) {
            summaryDataList = new ArrayList<>();
        }
        this.bookId = bookId;
        mSummaryDataList.clear();
        mSummaryDataList.addAll(summaryDataList);
        notifyDataSetChanged();
    }

    /**
     * Animates a view's height between 0 and its measured height. The constructor fixes the
     * direction and target, and applyTransformation sets the height on each frame.
     */
    private static class ExpandAnimation extends Animation {
        private final int targetHeight;
        private final View mAnimatedView;
        private final View mAnimatedView2;
        private final boolean isExpend;

        public ExpandAnimation(View RlContent, View ivExpend, int duration, boolean expanded) {
            mAnimatedView = RlContent;

            mAnimatedView2 = ivExpend;
            if(RlContent.getVisibility() == View.VISIBLE){
                // Collapsing starts from the height the view last measured at.
                targetHeight = RlContent.getMeasuredHeight();
                isExpend = false;
            } else {
                // Measured at the parent's inner width with an unbounded height.
                View parent = (View) RlContent.getParent();
                // Measures at the parent's inner width so wrapped text gets its true height; the
                // view then starts at height 0 and is made visible so the first frame grows from
                // nothing.
                RlContent.measure(View.MeasureSpec.makeMeasureSpec(parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight(), View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                targetHeight = RlContent.getMeasuredHeight();
                RlContent.getLayoutParams().height = 0;
                RlContent.setVisibility(View.VISIBLE);
                isExpend = true;
            }
            setDuration(duration);
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            super.applyTransformation(interpolatedTime, t);
            if(isExpend) {
                // Height grows in proportion to time, e.g. a 400 px target is 100 px at 0.25. The
                // last frame switches to WRAP_CONTENT so later content changes still fit.
                mAnimatedView.getLayoutParams().height = interpolatedTime == 1 ? ViewGroup.LayoutParams.WRAP_CONTENT : (int) (targetHeight * interpolatedTime);
                mAnimatedView.requestLayout();
                if(interpolatedTime == 1) {
                    mAnimatedView2.setBackgroundResource(R.drawable.icon_arrowup2);
                }
            } else {
                // The last collapse frame hides the view in place of setting height 0, and swaps
                // the arrow to point down.
                if(interpolatedTime == 1) {
                    mAnimatedView2.setBackgroundResource(R.drawable.icon_arrowdw2);
                    mAnimatedView.setVisibility(View.GONE);
                } else {
                    // Height shrinks in proportion to time, e.g. 400 − 100 = 300 px at 0.25.
                    mAnimatedView.getLayoutParams().height = targetHeight - (int) (targetHeight * interpolatedTime);
                    mAnimatedView.requestLayout();
                }
            }
        }

        /**
         * Returns true because every frame changes the view's height, and so its bounds.
         */
        @Override
        public boolean willChangeBounds() {
            return true;
        }
    }
}
