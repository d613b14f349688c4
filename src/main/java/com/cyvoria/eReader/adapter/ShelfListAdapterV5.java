/*
 * Feeds an AdapterView with bookshelf tabs, showing each tab's name and optional subtitle and
 * shading the row whose type id matches the current shelf id. Neither setter notifies the view, so
 * after setCurrentShelfId or setShelfList the caller needs notifyDataSetChanged before the rows
 * redraw.
 */
package com.cyvoria.eReader.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvoria.eReader.R;
import com.cyvoria.eReader.data.BookShelfTabItem;

import java.util.ArrayList;
import java.util.List;

public class ShelfListAdapterV5 extends BaseAdapter {
    private Context ctx;
    private List<BookShelfTabItem> mShelfList = new ArrayList<BookShelfTabItem>();
    private String mCurrentShelfId = "";

    private class ViewHolder {
        public LinearLayout llmain;
        public TextView tvName;
        public TextView tvContents;
    }

    public ShelfListAdapterV5(Context ctx, String currentId) {
        this.ctx = ctx;
        mCurrentShelfId = currentId;
    }

    public void setCurrentShelfId(String s) {
        mCurrentShelfId = s;
    }

    public void setShelfList(List<BookShelfTabItem> list) {
        mShelfList = list;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder itemHolder;

        // Views are inflated and looked up only when no recycled row is offered; a recycled row
        // carries its ViewHolder in its tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(ctx).inflate(
                    R.layout.shelf_listview_item_v5, null);
            itemHolder = new ViewHolder();
            itemHolder.llmain = (LinearLayout) convertView.findViewById(R.id.main_container);
            itemHolder.tvName = (TextView) convertView.findViewById(R.id.tv_shelf_name);
            itemHolder.tvContents = (TextView) convertView.findViewById(R.id.tv_shelf_contents);
            convertView.setTag(itemHolder);
        } else {
            itemHolder = (ViewHolder) convertView.getTag();
        }
        BookShelfTabItem item = (BookShelfTabItem) getItem(position);
        if (item != null) {
            // The current shelf gets a light grey background and every other row is set back to
            // white, because a recycled row may still carry the grey from an earlier position.
            if (item.getTypeId().equals(mCurrentShelfId)) {
                itemHolder.llmain.setBackgroundColor(Color.parseColor("#F4F4F4"));
            } else {
                itemHolder.llmain.setBackgroundColor(Color.parseColor("#FFFFFF"));
            }
            String typeName = item.getTypeName();
            String typeSubName = item.getTypeSubName();
            itemHolder.tvName.setText(typeName);

            // A null or empty subtitle hides the second line entirely instead of leaving a blank
            // gap.
            if (typeSubName == null || typeSubName.length() <= 0) {
                itemHolder.tvContents.setVisibility(View.GONE);
            } else {
                itemHolder.tvContents.setText(typeSubName);
                itemHolder.tvContents.setVisibility(View.VISIBLE);
            }
        } else {
            // An out-of-range position makes getItem return null, so the row is blanked rather
            // than keeping a recycled row's old text.
            itemHolder.tvName.setText("");
            itemHolder.tvContents.setVisibility(View.GONE);
        }
        return convertView;
    }

    @Override
    public int getCount() {
        return mShelfList.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns null when position is past the end: with three shelves, position 3 needs a size
        // of at least 4, so the test fails.
        if (mShelfList != null && mShelfList.size() >= (position + 1)) {
            return mShelfList.get(position);
        } else return null;
    }

    @Override
    public long getItemId(int position) {
        // The row id is just the position, so an item's id changes when the list order changes.
        return position;
    }
}
