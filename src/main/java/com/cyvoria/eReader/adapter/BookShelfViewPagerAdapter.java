/*
 * Shows a horizontal list of bookshelf images from a list of drawable resource ids, and reports
 * taps through OnShelfClickListener with the tapped item's position.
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

public class BookShelfViewPagerAdapter extends RecyclerView.Adapter<BookShelfViewPagerAdapter.ViewHolder> {

    private Context mContext;

    private List<Integer> mImageList;

    private OnShelfClickListener mOnShelfClickListener;

    public BookShelfViewPagerAdapter(Context ctx, List<Integer> imageList,
            OnShelfClickListener mOnShelfClickListener) {
        this.mContext = ctx;
        this.mImageList = imageList;
        this.mOnShelfClickListener = mOnShelfClickListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(mContext)
                .inflate(R.layout.item_ar_bookshelf_select, parent, false);

        ViewHolder holder = new ViewHolder(v);

        return holder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {

        // Stores the position on the item view as a tag; the click path below uses
        // getLayoutPosition instead.
        holder.itemView.setTag(position);
        holder.mShelf.setImageResource(mImageList.get(position));

    }

    @Override
    public int getItemCount() {
        return mImageList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        private ImageView mShelf;

        public ViewHolder(View itemView) {
            super(itemView);
            mShelf = itemView.findViewById(R.id.img_shelf);
            // The listener is read when clicked, so a null listener passed to the constructor
            // fails only on the first tap.
            mShelf.setOnClickListener(view -> mOnShelfClickListener.onShelfClick(getLayoutPosition()));
        }
    }

    public interface OnShelfClickListener {

        void onShelfClick(int position);
    }

}
