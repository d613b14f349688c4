/*
 * Lists chapter summaries, rendering each one's content as Markdown and offering copy and share
 * actions for it. setData replaces the list, turning null into an empty list, and rebinds.
 * onCreateViewHolder captures the parent's context, which onBindViewHolder then uses for Markdown
 * rendering, the clipboard and the toast. Sharing goes to the listener given to the constructor.
 */
package com.cyvoria.eReader.adapter;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.cyvoria.eReader.R;
import com.cyvoria.eReader.data.SummaryData;

import io.noties.markwon.Markwon;

import java.util.ArrayList;
import java.util.List;

public class GuideRecyclerViewAdapter extends RecyclerView.Adapter<GuideRecyclerViewAdapter.ViewHolder> {
    private final List<SummaryData> mSummaryDataList = new ArrayList<>();

    private Context mContext;
    private final OnGuideShareClickListener mOnGuideShareClickListener;

    public GuideRecyclerViewAdapter(OnGuideShareClickListener onGuideShareClickListener) {
        mOnGuideShareClickListener = onGuideShareClickListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The context is stored here for later binds; RecyclerView creates a holder before binding
        // it, so the context is set before the first bind.
        mContext = parent.getContext();

        return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.summary_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        SummaryData summaryData = mSummaryDataList.get(position);
        String title = summaryData.getTitle();
        String content = summaryData.getContent();

        // A new Markwon instance is created on every bind and renders the Markdown content into
        // the content view.
        Markwon markwon = Markwon.create(mContext);
        markwon.setMarkdown(holder.tvContent, content);

        holder.ivCopy.setOnClickListener(v -> {
            ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
            // The clip text is the title, a blank line, then the raw Markdown content.
            ClipData clip = ClipData.newPlainText("Chapter Summary", title + "\n\n" + content);

            clipboard.setPrimaryClip(clip);

            Toast.makeText(mContext, "摘要已經複製到剪貼簿", Toast.LENGTH_SHORT).show();
        });

        // Only the content, without the title, is passed to the share listener.
        holder.ivShare.setOnClickListener(v -> mOnGuideShareClickListener.onShareClick(content));
    }

    @Override
    public int getItemCount() {
        return mSummaryDataList.size();
    }

    public void setData(List<SummaryData> guideDataList) {
        // A null list is treated as empty, which clears the adapter.
        if (null == guideDataList)
            guideDataList = new ArrayList<>();

        mSummaryDataList.clear();
        mSummaryDataList.addAll(guideDataList);

        notifyDataSetChanged();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout RlFrontView;

        TextView tvTitle;
        ImageView ivExpend;

        TextView tvContent;
        RelativeLayout RlContent;
        ImageView ivCopy;
        ImageView ivShare;

        public ViewHolder(View itemView) {
            super(itemView);

            RlFrontView = (RelativeLayout) itemView.findViewById(R.id.rl_summary_frontView);

            tvTitle = (TextView) itemView.findViewById(R.id.tv_title);
            ivExpend = (ImageView) itemView.findViewById(R.id.iv_expend);

            tvContent = (TextView) itemView.findViewById(R.id.tv_content);
            RlContent = (RelativeLayout) itemView.findViewById(R.id.rl_content);
            ivCopy = (ImageView) itemView.findViewById(R.id.iv_copy);
            ivShare = (ImageView) itemView.findViewById(R.id.iv_share);

            // Each row hides the front view and the expand icon and always shows copy and share,
            // so no row has a collapsed title bar or expand control.
            RlFrontView.setVisibility(View.GONE);
            ivExpend.setVisibility(View.GONE);
            ivCopy.setVisibility(View.VISIBLE);
            ivShare.setVisibility(View.VISIBLE);
        }
    }

    public interface OnGuideShareClickListener {
        void onShareClick(String content);
    }
}
