/*
 * Shows in-app purchase products in a list, one row per product with name, subtitle, price,
 * currency code and a buy button. Rows come from the adapter's own copy of the list given to the
 * constructor or to resetData. A tap on buy passes the product's identifiers to the listener.
 */
package com.cyvoria.eReader.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.cyvoria.eReader.R;
import com.cyvoria.eReader.data.IapProductItem;

import java.util.ArrayList;
import java.util.List;

public class IapProductListAdapter extends BaseAdapter {
    private Context mContext;
    /**
     * The adapter's own list; callers' lists are copied in, so later changes to them only show
     * after resetData.
     */
    private List<IapProductItem> mData = new ArrayList<>();

    /**
     * The data list must not be null, because addAll on null throws; the listener may be null, and
     * then a buy tap only disables the button for a moment.
     */
    public IapProductListAdapter(Context context, List<IapProductItem> data, IapProductListAdapterListener listener) {
        super();
        mContext = context;
        mData.addAll(data);
        mListener = listener;
    }

    /**
     * Swaps in the new list's items and asks the list view to redraw every row.
     */
    public void resetData(List<IapProductItem> data) {
        mData.clear();
        mData.addAll(data);
        notifyDataSetChanged();
    }

    private class ViewHolder {
        TextView tvName;
        TextView tvSubTitle;
        TextView tvPrice;
        TextView tvCurrencyCode;
        Button btnBuy;
    }

    @Override
    public int getCount() {
        if (mData != null)
            return mData.size();
        return 0;
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        View view = convertView;
        ViewHolder holder;

        // A new row stores its child views in a holder set as the view's tag, so recycled rows
        // skip the findViewById lookups.
        if (convertView == null) {
            holder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(mContext);
            view = inflater.inflate(R.layout.item_iap_product, viewGroup,false);
            holder.tvName = (TextView) view.findViewById(R.id.iapTextName);
            holder.tvSubTitle = (TextView) view.findViewById(R.id.iapTextSubTitle);
            holder.tvPrice = (TextView) view.findViewById(R.id.iapTextPrice);
            holder.tvCurrencyCode = (TextView) view.findViewById(R.id.iapTextCurrenyCode);
            holder.btnBuy = (Button) view.findViewById(R.id.iapBtnBuy);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        final IapProductItem data = mData.get(i);
        holder.tvName.setText(data.name);
        holder.tvSubTitle.setText(data.subtitle);
        holder.tvPrice.setText(data.price);
        holder.tvCurrencyCode.setText(data.currency_code);
        // A fresh click listener is set on each bind, because a recycled row would otherwise still
        // act on the product it showed before.
        holder.btnBuy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (mListener != null) {
                    mListener.onItemClick(data.id, data.iap_item_id, data.type);
                }
                // The button stays disabled for 500 ms after a tap, so repeated taps in that
                // window are ignored; the listener has already been called once.
                v.setEnabled(false);
                v.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        v.setEnabled(true);
                    }
                }, 500);
            }
        });
        return view;
    }

    public interface IapProductListAdapterListener {
        public void onItemClick(String iap_id, String iap_item_id, String type);
    }

    private IapProductListAdapterListener mListener;
}
