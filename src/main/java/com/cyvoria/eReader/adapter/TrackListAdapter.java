/*
 * Shows a list of audio tracks in a RecyclerView, with an optional header view before the tracks
 * and an optional footer view after them. When a header is set, adapter positions are one ahead of
 * list indices, so getRealPosition, setStatus and the click handler convert between the two. Track
 * rows show a name, a length as two two-digit fields and a play or pause state. setStatus changes
 * one track's flag and sends a payload change so that only that state is redrawn. Clicks on track
 * rows reach the listener as list indices, and header and footer rows take no clicks.
 */
package com.cyvoria.eReader.adapter;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cyvoria.eReader.R;
import com.cyvoria.eReader.data.AudioInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.ViewHolder> {
    /**
     * The constructor keeps the caller's list itself, so outside changes show up here, while
     * setData stores a copy.
     */
    private List<AudioInfo.TrackInfo> mTrackInfoList;
    private final OnItemClickListener mOnItemClickListener;
    private View mHeaderView;
    private View mFooterView;

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_FOOTER = 1;
    private static final int TYPE_NORMAL = 2;

    /**
     * One text colour for the playing track and one for every other track, applied together with
     * the pause or play icon.
     */
    private static final int COLOR_PLAYING = Color.parseColor("#74AF3A");
    private static final int COLOR_NORMAL = Color.parseColor("#4A4A4A");

    public TrackListAdapter (List<AudioInfo.TrackInfo> items, OnItemClickListener onItemClickListener) {
        this.mTrackInfoList = items == null ? new ArrayList<>() : items;
        this.mOnItemClickListener = onItemClickListener;
    }

    public List<AudioInfo.TrackInfo> getItems () {
        return mTrackInfoList;
    }

    @Override
    public ViewHolder onCreateViewHolder (ViewGroup parent, int viewType) {
        if (mHeaderView != null && viewType == TYPE_HEADER) {
            return new ViewHolder(mHeaderView);
        }
        if (mFooterView != null && viewType == TYPE_FOOTER) {
            return new ViewHolder(mFooterView);
        }
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_track_list, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder (ViewHolder holder, int position, List<Object> payloads) {
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position);
            return;
        }
        if (getItemViewType(position) == TYPE_NORMAL) {
            int realPos = getRealPosition(position);
            if (isValidIndex(realPos)) {
                AudioInfo.TrackInfo item = mTrackInfoList.get(realPos);
                if (item != null) updatePlayingState(holder, item.isPlaying);
            }
        }
    }

    @Override
    public void onBindViewHolder (ViewHolder holder, int position) {
        // Header and footer rows have no child views to fill, so only track rows are bound.
        if (getItemViewType(position) == TYPE_NORMAL) {
            int realPos = getRealPosition(position);
            if (isValidIndex(realPos)) {
                AudioInfo.TrackInfo item = mTrackInfoList.get(realPos);
                holder.mNameTv.setText(item.name);
                holder.mFileLengthTv.setText(timeParse(item.file_length));
                updatePlayingState(holder, item.isPlaying);
            }
        }
    }

    private void updatePlayingState (ViewHolder holder, boolean isActive) {
        if (isActive) {
            holder.mActionIcon.setImageResource(R.drawable.audiolist_pause);
            holder.mNameTv.setTextColor(COLOR_PLAYING);
            holder.mFileLengthTv.setTextColor(COLOR_PLAYING);
        } else {
            holder.mActionIcon.setImageResource(R.drawable.audiolist_play);
            holder.mNameTv.setTextColor(COLOR_NORMAL);
            holder.mFileLengthTv.setTextColor(COLOR_NORMAL);
        }
    }

    private int getRealPosition (int position) {
        // With a header, adapter position 3 maps to list index 2. Without one, the position is the
        // index.
        return position - (mHeaderView != null ? 1 : 0);
    }

    private boolean isValidIndex (int index) {
        return mTrackInfoList != null && index >= 0 && index < mTrackInfoList.size();
    }

    /**
     * Takes a list index, not an adapter position, and adds one for the header before notifying.
     * The payload 1 makes the partial bind path run.
     */
    public void setStatus (int position, boolean isPlaying) {
        if (mTrackInfoList != null && mTrackInfoList.size() > position) {
            mTrackInfoList.get(position).isPlaying = isPlaying;
            int notifyPos = position + (mHeaderView != null ? 1 : 0);
            notifyItemChanged(notifyPos, 1);
        }
    }

    /**
     * No change is reported to RecyclerView here.
     */
    public void setData (List<AudioInfo.TrackInfo> data) {
        if (data != null) {
            mTrackInfoList = new ArrayList<>(data);
        } else {
            mTrackInfoList = new ArrayList<>();
        }
    }

    public View getHeaderView () {
        return mHeaderView;
    }

    /**
     * Position 0 is reported as inserted, removed or changed according to the previous and new
     * header views.
     */
    public void setHeaderView (View view) {
        View oldHeader = mHeaderView;
        mHeaderView = view;
        if (oldHeader == null && view != null) {
            notifyItemInserted(0);
        } else if (oldHeader != null && view == null) {
            notifyItemRemoved(0);
        } else if (oldHeader != null) {
            notifyItemChanged(0);
        }
    }

    public View getFooterView () {
        return mFooterView;
    }

    /**
     * A null view goes through removeFooterView. The footer is stored before getItemCount() - 1 is
     * computed, so on insertion the count already includes it and the index is the new last row.
     */
    public void setFooterView (View view) {
        if (view == null) {
            removeFooterView();
            return;
        }
        if (mFooterView != null) {
            mFooterView = view;
            notifyItemChanged(getItemCount() - 1);
        } else {
            mFooterView = view;
            notifyItemInserted(getItemCount() - 1);
        }
    }

    public void removeFooterView () {
        if (mFooterView != null) {
            // The last position is read before the footer is cleared, because getItemCount() drops
            // by one afterwards.
            int pos = getItemCount() - 1;
            mFooterView = null;
            notifyItemRemoved(pos);
        }
    }

    @Override
    public int getItemViewType (int position) {
        // The header wins at position 0. With a header, two tracks and a footer the count is 4, so
        // position 3 is the footer and positions 1 and 2 are tracks.
        if (mHeaderView != null && position == 0) return TYPE_HEADER;
        if (mFooterView != null && position == getItemCount() - 1) return TYPE_FOOTER;
        return TYPE_NORMAL;
    }

    @Override
    public int getItemCount () {
        int count = (mTrackInfoList != null ? mTrackInfoList.size() : 0);
        if (mHeaderView != null) count++;
        if (mFooterView != null) count++;
        return count;
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView mNameTv;
        private TextView mFileLengthTv;
        private ImageView mActionIcon;

        public ViewHolder (View itemView) {
            super(itemView);
            // Header and footer views skip the lookups and the click listener, which leaves the
            // three view fields null. The check reads the enclosing adapter's current header and
            // footer fields.
            if (itemView == mHeaderView || itemView == mFooterView) return;

            mNameTv = (TextView) itemView.findViewById(R.id.tv_name);
            mFileLengthTv = (TextView) itemView.findViewById(R.id.tv_file_length);
            mActionIcon = (ImageView) itemView.findViewById(R.id.iv_action_icon);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick (View v) {
            // NO_POSITION means the row has no current binding position, so the click is dropped.
            int pos = getBindingAdapterPosition();
            if (pos == RecyclerView.NO_POSITION) return;

            int realPos = pos - (mHeaderView != null ? 1 : 0);
            if (mOnItemClickListener != null && TrackListAdapter.this.getItemViewType(pos) == TYPE_NORMAL) {
                mOnItemClickListener.onItemClick(realPos);
            }
        }
    }

    public interface OnItemClickListener {
        void onItemClick (int position);
    }

    /**
     * Splits the value into whole sixties and a remainder, each padded to two digits, so 125 gives
     * 02:05.
     */
    private static String timeParse (long duration) {
        return String.format(Locale.getDefault(), "%02d:%02d", (duration / 60), Math.round(duration % 60));
    }
}
