/*
 * Backs a small list used either to filter saved documents by kind or to choose their sort order,
 * fixed once by the isFilterList flag. getView draws each label and marks the row at selectedId. A
 * tap turns the row position into a MyDocType or MyDocOrder, stores it as the new selection and
 * reports both to the listener. The labels come from setFilterListData, which has to be called
 * before the list asks for its count.
 */
package com.cyvoria.eReader.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvoria.eReader.R;
import com.cyvoria.eReader.business.logic.PersonalLogic.MyDocOrder;
import com.cyvoria.eReader.business.logic.PersonalLogic.MyDocType;

import java.util.ArrayList;
import java.util.List;

public class MyDocFilterAdapter extends android.widget.BaseAdapter {

    private Context ctx;
    private List<String> mFilterList;
    private boolean mIsFilterList;
    /**
     * Row position of the highlighted entry; starts at the first row and is updated by taps or by
     * setSelected.
     */
    private int selectedId = 0;
    private MyDocFilterListener listener;

    public interface MyDocFilterListener {
        void onMyDocFilterClick(int filterId, MyDocType myDocType);

        void onMyDocSortClick(int orderId, MyDocOrder myDocOrder);
    }

    public MyDocFilterAdapter(Context ctx, boolean isFilterList, MyDocFilterListener listener) {
        this.ctx = ctx;
        mIsFilterList = isFilterList;
        this.listener = listener;
    }

    public void setFilterListData(ArrayList<String> filterList) {
        mFilterList = filterList;
    }

    public void setSelected(int id) {
        // Only stores the position; the highlight changes when the rows are next drawn.
        selectedId = id;
    }

    @Override
    public int getCount() {
        return mFilterList.size();
    }

    @Override
    public String getItem(int position) {
        return mFilterList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;


        if (convertView == null) {
            convertView = LayoutInflater.from(ctx).inflate(R.layout.mydoc_filter_child_item, null);
            holder = new ViewHolder();
            holder.chk_ImgV = (ImageView) convertView.findViewById(R.id.action_iv);
            holder.filterName_TxV = (TextView) convertView.findViewById(R.id.action_tv);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        String filterName = mFilterList.get(position);

        holder.filterName_TxV.setText(filterName);

        // The unselected branch resets both the text colour and the check background, so a
        // recycled row that was once selected loses its mark.
        if (selectedId == position) {
            holder.filterName_TxV.setTextColor(Color.parseColor("#ffffff"));
            holder.chk_ImgV.setBackgroundResource(R.drawable.sorting_check_02_phone);
        } else {
            holder.filterName_TxV.setTextColor(Color.parseColor("#afaeae"));
            holder.chk_ImgV.setBackgroundColor(Color.parseColor("#00000000"));
        }

        // A new listener per bind keeps the captured position in step with the row this recycled
        // view now shows.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mIsFilterList) {
                    onFilterClick(position);
                } else {
                    onSortClick(position);
                }
            }
        });

        return convertView;
    }

    /**
     * Maps row positions 0 to 4 onto document kinds, so the label list is expected in that order;
     * any other position falls back to ALL, e.g. 7 gives ALL.
     */
    public MyDocType getFilterType(int id) {
        switch (id) {
            case 0:
                return MyDocType.ALL;
            case 1:
                return MyDocType.NOTE;
            case 2:
                return MyDocType.CUT;
            case 3:
                return MyDocType.TUYA;
            case 4:
                return MyDocType.MARK;
            default:
                return MyDocType.ALL;
        }
    }

    private void onFilterClick(int filterId) {

        MyDocType type = getFilterType(filterId);
        // The selection is stored before the callback, but no refresh is requested here.
        this.selectedId = filterId;

        listener.onMyDocFilterClick(filterId, type);
    }

    /**
     * Position 0 sorts by time and 1 by book id; anything else falls back to time.
     */
    public MyDocOrder getSortOrder(int orderId) {
        switch (orderId) {
            case 0:
                return MyDocOrder.BY_TIME;
            case 1:
                return MyDocOrder.BY_BOOKID;
            default:
                return MyDocOrder.BY_TIME;
        }
    }

    private void onSortClick(int orderId) {

        MyDocOrder order = getSortOrder(orderId);
        this.selectedId = orderId;

        listener.onMyDocSortClick(orderId, order);
    }

    private class ViewHolder {
        TextView filterName_TxV;
        ImageView chk_ImgV;
    }

}
