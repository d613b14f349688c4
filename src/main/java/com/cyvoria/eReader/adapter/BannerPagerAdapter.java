/*
 * Shows one banner image for each row of a Cursor, reading the columns pic, url, dataId and title.
 * Binding moves the shared cursor to the row's position before reading it. A tap sends that row's
 * url, dataId and title to the OnBannerClickListener. The adapter reads the cursor but never
 * closes it.
 */
package com.cyvoria.eReader.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.cyvoria.eReader.R;

public class BannerPagerAdapter extends RecyclerView.Adapter<BannerPagerAdapter.ViewHolder> {
	private final Context mContext;
	/**
	 * The cursor's row count decides how many banners there are. A null cursor means none.
	 */
	private Cursor mCursor;
	private OnBannerClickListener mOnBannerClickListener;
	
	public BannerPagerAdapter(Context context, Cursor cursor, OnBannerClickListener listener) {
		mContext = context;
		mCursor = cursor;
		mOnBannerClickListener = listener;
	}
	
	@NonNull
	@Override
	public BannerPagerAdapter.ViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType) {
		final View v = LayoutInflater.from(mContext).inflate(R.layout.item_banner_select, parent, false);
		return new BannerPagerAdapter.ViewHolder(v);
	}
	
	@Override
	public void onBindViewHolder(@NonNull final BannerPagerAdapter.ViewHolder holder, final int position) {
		try {
			// If the cursor is null or closed, the holder is left as it was and nothing is read.
			if(mCursor == null || mCursor.isClosed()) return;
			else mCursor.moveToPosition(position);

			// The tag stores the adapter position this view was last bound to.
			holder.itemView.setTag(position);

			// getColumnIndexOrThrow throws IllegalArgumentException for a missing column. The
			// catch below turns that into a printed stack trace, and the banner stays unbound.
			final String imageUrl = mCursor.getString(mCursor.getColumnIndexOrThrow("pic"));
			final String url = mCursor.getString(mCursor.getColumnIndexOrThrow("url"));
			final String dataId = mCursor.getString(mCursor.getColumnIndexOrThrow("dataId"));
			final String title = mCursor.getString(mCursor.getColumnIndexOrThrow("title"));

			// Loading with the item view links the request to that view, and the image is scaled
			// to fit inside the ImageView.
			Glide.with(holder.itemView).load(imageUrl)
					.placeholder(R.drawable.cover_white_bg)
					.fitCenter()
					.into(holder.mBannerImg);

			// The values are captured at bind time, so a tap does not depend on where the cursor
			// has moved since.
			holder.mBannerImg.setOnClickListener(v -> mOnBannerClickListener.onBannerClick(url, dataId, title));
		}
		catch (final Exception e) {
			// Any failure while reading or binding one row is printed and skipped, so it never
			// interrupts the list.
			e.printStackTrace();
		}
	}
	
	@Override
	public int getItemCount() {
		return (mCursor == null) ? 0 : mCursor.getCount();
	}

	public static class ViewHolder extends RecyclerView.ViewHolder {
		private final ImageView mBannerImg;
		
		public ViewHolder(final View itemView) {
			super(itemView);
			mBannerImg = itemView.findViewById(R.id.img);
		}
	}
	
	public interface OnBannerClickListener {
		void onBannerClick(final String url, final String dataId, final String title);
	}
}
