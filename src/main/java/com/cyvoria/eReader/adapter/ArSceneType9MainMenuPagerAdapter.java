/*
 * Shows a row of menu images, one per drawable resource ID in the given list, and reports a tapped
 * image's position to the listener. Taps are throttled: one lastClickTime is shared by every view
 * holder, so after an accepted tap no other menu item can fire until 1500 ms have passed.
 */
package com.cyvoria.eReader.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.cyvoria.eReader.R;

import java.util.List;

public class ArSceneType9MainMenuPagerAdapter extends RecyclerView.Adapter<ArSceneType9MainMenuPagerAdapter.ViewHolder> {
    private Context mContext;
    private List<Integer> mImageList;
    private OnMainMenuClickListener mOnMainMenuClickListener;
    /**
     * Time of the last accepted tap in milliseconds. It lives on the adapter rather than the
     * holder, so the throttle covers all items together.
     */
    private long lastClickTime = 0;

    public ArSceneType9MainMenuPagerAdapter(Context context, List<Integer> imageList, OnMainMenuClickListener onMainMenuClickListener) {
        this.mContext = context;
        this.mImageList = imageList;
        this.mOnMainMenuClickListener = onMainMenuClickListener;

        // Starting the clock at creation means taps in the first 1500 ms after the adapter is
        // built are ignored too.
        lastClickTime = System.currentTimeMillis();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(mContext).inflate(R.layout.item_ar_scene_type9_main_menu, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The tag stores the adapter position the view was last bound to.
        holder.itemView.setTag(position);
        int resImg = mImageList.get(position);
        holder.mMenu.setImageResource(resImg);
    }

    @Override
    public int getItemCount() {
        return mImageList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        private ImageView mMenu;

        public ViewHolder(View itemView) {
            super(itemView);
            mMenu = itemView.findViewById(R.id.img_menu);

            // 點擊
            mMenu.setOnClickListener(view -> {
                long curTime = System.currentTimeMillis();
                // A tap is accepted only when more than 1500 ms have passed since the last
                // accepted one. For example, with a last tap at 10000 a tap at 11400 is dropped,
                // and one at 11600 fires and becomes the new reference.
                if (curTime - lastClickTime > 1500L) {
                    lastClickTime = curTime;
                    // getLayoutPosition gives the item's place as currently laid out, so the
                    // listener gets the row the user saw.
                    mOnMainMenuClickListener.onMainMenuClick(getLayoutPosition());
                }
            });
        }
    }

    public interface OnMainMenuClickListener {
        void onMainMenuClick(int position);
    }
}
