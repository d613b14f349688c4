/*
 * Cursor adapter whose rows inflate a search item layout and keep its views in a ViewHolder tag.
 * bindView reads no cursor columns and sets none of those views; it only wires the whole row so
 * any tap calls the listener's OnSearchClick.
 */
package com.cyvoria.eReader.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import com.cyvoria.eReader.R;

public class MissionActivitySearchAdapter extends CursorAdapter {
    private MissionActivitySearchListener mListener;

    public MissionActivitySearchAdapter(Context context, Cursor c, int flags, MissionActivitySearchListener listener) {
        super(context, c, flags);
        mListener = listener;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.item_mission_activity_search_list_adapter, null);

        ViewHolder holder = new ViewHolder();
        holder.searchItemLayout = (RelativeLayout) view.findViewById(R.id.layout_search_item);
        holder.bookImageView = (ImageView) view.findViewById(R.id.book_img);
        holder.bookName = (TextView) view.findViewById(R.id.book_name);
        holder.search = (ImageView) view.findViewById(R.id.iv_search);
        view.setTag(holder);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        final ViewHolder holder = (ViewHolder) view.getTag();
        // A new listener is attached on each bind. Every row triggers the same parameterless
        // callback, so the listener cannot tell rows apart.
        holder.searchItemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.OnSearchClick();
            }
        });
    }

    /**
     * Views found once per inflated row; only searchItemLayout is used in bindView.
     */
    private class ViewHolder {
        RelativeLayout searchItemLayout;
        ImageView bookImageView;
        TextView bookName;
        ImageView search;
    }

    public interface MissionActivitySearchListener{
        void OnSearchClick();
    }
}
