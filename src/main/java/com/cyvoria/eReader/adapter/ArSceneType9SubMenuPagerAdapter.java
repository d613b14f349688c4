/*
 * Shows one image per menu slot, where each slot holds a list of drawable resource IDs that a tap
 * steps through. mCurrentMenuPosition remembers, for each slot, which image in its list is
 * showing, and it survives view recycling. The image's resource ID is also kept as a string in the
 * ImageView tag, and the click and focus listeners read it from there. Both listeners report the
 * slot position and the resource now shown to one OnMenuClickListener.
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

public class ArSceneType9SubMenuPagerAdapter extends RecyclerView.Adapter<ArSceneType9SubMenuPagerAdapter.ViewHolder> {
    private Context mContext;
    private List<List<Integer>> mMenuItemList;
    /**
     * One entry per slot, holding the index within that slot's image list that is currently shown.
     * It is sized from the list given to the constructor.
     */
    private Integer[] mCurrentMenuPosition;
    private OnMenuClickListener mOnMenuClickListener;

    public ArSceneType9SubMenuPagerAdapter(Context context, List<List<Integer>> imageList, OnMenuClickListener onMenuClickListener) {
        this.mContext = context;
        this.mMenuItemList = imageList;
        this.mOnMenuClickListener = onMenuClickListener;

        // Every slot starts on its first image.
        int listSize = mMenuItemList.size();
        mCurrentMenuPosition = new Integer[listSize];
        for(int i=0; i<listSize; i++) {
            mCurrentMenuPosition[i] = 0;
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(mContext).inflate(R.layout.item_ar_scene_type9_menu, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.itemView.setTag(position);
        List<Integer> listImages = mMenuItemList.get(position);
        // Slots past the end of the array fall back to the first image.
        int index = position < mCurrentMenuPosition.length ? mCurrentMenuPosition[position] : 0;
        int resImg = listImages.get(index);
        holder.mMenu.setImageResource(resImg);
        // The resource ID is stored as a decimal string. The listeners below parse it back with
        // Integer.parseInt.
        holder.mMenu.setTag("" + resImg);
    }

    @Override
    public int getItemCount() {
        return mMenuItemList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        private ImageView mMenu;

        public ViewHolder(View itemView) {
            super(itemView);
            mMenu = itemView.findViewById(R.id.img_menu);
            // Each new holder asks for focus. When that focus arrives, the focus listener reports
            // the slot's current image.
            mMenu.setFocusableInTouchMode(true);
            mMenu.requestFocus();

            mMenu.setOnClickListener(view -> {
                int position = getLayoutPosition();
                int listSize = mMenuItemList.get(position).size();
                // This is the current image's ID. It is what gets reported when the slot has only
                // one image.
                int resImg = Integer.parseInt((String) mMenu.getTag());
                if(listSize > 1) {
                    int currentPosition = mCurrentMenuPosition[position];
                    // Moves on by one and wraps to the start. With three images, index 2 goes to 0
                    // and index 0 goes to 1.
                    int nextPosition = (currentPosition == (listSize - 1)) ? 0 : (currentPosition + 1);
                    resImg = mMenuItemList.get(position).get(nextPosition);
                    mMenu.setImageResource(resImg);
                    mMenu.setTag("" + resImg);

                    // The new index is saved so that the next bind of this slot shows the same
                    // image.
                    mCurrentMenuPosition[position] = nextPosition;
                }

                // The listener is called on every tap, including tapping a slot that has only one
                // image.
                mOnMenuClickListener.onSubMenuClick(position, resImg);
            });

            // Gaining focus reports the same data as a tap but does not change the image.
            mMenu.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus) {
                    int position = getLayoutPosition();
                    String resImg = (String) mMenu.getTag();
                    mOnMenuClickListener.onSubMenuClick(position, Integer.parseInt(resImg));
                }
            });

        }
    }

    public interface OnMenuClickListener {
        void onSubMenuClick(int position, int imgResId);
    }

}
