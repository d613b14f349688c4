/*
 * Draws the tab strip for a ViewPager whose adapter must be a TabPagerAdapter, which supplies the
 * tab count and each tab's name, id and badge count. Binding styles the current indicator tab in
 * bold and colours it by category. A click moves the indicator, rebinds every tab, notifies the
 * listener and jumps the pager to that page. An optional fixed tab width overrides the default
 * wrap-content width.
 */
package com.cyvoria.eReader.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.cyvoria.eReader.R;
import com.cyvoria.eReader.data.BookShelfTabItem;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.recyclertablayout.RecyclerTabLayout;

public class CloudTabAdapter extends RecyclerTabLayout.Adapter<CloudTabAdapter.ViewHolder> {

    private Context ctx;
    /**
     * -2 is ViewGroup.LayoutParams.WRAP_CONTENT; it is replaced only by a positive width passed to
     * the second constructor.
     */
    private int mCustomWidth = -2;
    private adapterListener mListener;

    private TabPagerAdapter mAdapter;

    public CloudTabAdapter(Context ctx, ViewPager viewPager) {
        super(viewPager);
        this.ctx = ctx;

        if (mViewPager != null) {
            // The cast fails if the pager holds any other adapter type. Without a pager mAdapter
            // stays null, and getItemCount and binding rely on it.
            mAdapter = (TabPagerAdapter) mViewPager.getAdapter();
        }
    }

    public CloudTabAdapter(Context ctx, ViewPager viewPager, int tabWidth) {
        super(viewPager);
        this.ctx = ctx;

        if (mViewPager != null) {
            mAdapter = (TabPagerAdapter) mViewPager.getAdapter();
        }

        if (tabWidth > 0) {
            mCustomWidth = tabWidth;
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.recommand_article_tab, parent, false);
        RelativeLayout tabBg = v.findViewById(R.id.recommand_article_tab_layout);
        if (tabBg != null) {
            ViewGroup.LayoutParams param = tabBg.getLayoutParams();
            if (param != null) {
                // Applied to every new tab, so all tabs share one width: the custom width, or
                // wrap-content.
                param.width = mCustomWidth;
                tabBg.setLayoutParams(param);
            }
        }
        ViewHolder holder = new ViewHolder(v);
        return holder;
    }

    @Override
    public void onBindViewHolder(CloudTabAdapter.ViewHolder holder, int position) {

        BookShelfTabItem item = mAdapter.getTypeItem(position);

        holder.title.setText(item.typeName);

        SpannableString word = new SpannableString(item.typeName);
        // The buy-recommendation category keeps its own colour whether selected or not, and only
        // gains bold when current. Other tabs switch between the selected and unselected colours.
        if (item.typeId.equals(BookDBManager.CATEGORY_RECOMMEND_USER_TO_BUY)) {
            if (position == getCurrentIndicatorPosition()) {
                word.setSpan(new StyleSpan(Typeface.BOLD), 0, word.length(), 0);
                holder.title.setTextColor(ctx.getResources().getColor(R.color.list_text_color_buyrecommend));
            } else {
                holder.title.setTextColor(ctx.getResources().getColor(R.color.list_text_color_buyrecommend));
            }
        } else {

            if (position == getCurrentIndicatorPosition()) {
                word.setSpan(new StyleSpan(Typeface.BOLD), 0, word.length(), 0);
                holder.title.setTextColor(ctx.getResources().getColor(R.color.list_text_color_select));
            } else {
                holder.title.setTextColor(ctx.getResources().getColor(R.color.list_text_color_unselect));
            }
        }
        // Replaces the plain title set above with the version that may carry the bold span.
        holder.title.setText(word);

        if (item.tipsCount > 0) {
            // Counts above 99 show "N" to keep the badge short: 150 shows "N", 7 shows "7". Zero
            // or less hides the badge.
            String tipsCount = (item.tipsCount > 99) ? "N" : String.valueOf(item.tipsCount);
            holder.tipsCount.setText(tipsCount);
            holder.tipsCount.setVisibility(View.VISIBLE);
        } else {
            holder.tipsCount.setText("0");
            holder.tipsCount.setVisibility(View.GONE);
        }

    }

    @Override
    public int getItemCount() {
        return mAdapter.getCount();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        public TextView title, tipsCount;

        public ViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.title);
            tipsCount = view.findViewById(R.id.tab_tips_count);
            // notifyDataSetChanged rebinds every tab, so the bold and colour move from the old tab
            // to the new one. The pager then switches without animation. NO_POSITION is skipped
            // for a holder no longer bound to a position.
            view.setOnClickListener(v -> {
                int item = getAdapterPosition();
                if (item != RecyclerView.NO_POSITION) {
                    setCurrentIndicatorPosition(item);
                    notifyDataSetChanged();

                    if (mListener != null) {
                        mListener.tabClick(item);
                    }

                    if (getViewPager() != null) {
                        getViewPager().setCurrentItem(item, false);
                    }
                }
            });
        }
    }

    public void setListener(adapterListener listener) {
        this.mListener = listener;
    }

    public interface adapterListener {
        void tabClick(int position);
    }

}
