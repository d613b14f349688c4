/*
 * Shows a growing list of download records in a RecyclerView, one row per record with title, CP
 * text, download date as month/day and a cover image. The host adds pages with updateData, which
 * appends to the backing list and rebinds everything. Binding the last position calls
 * onLastItemVisible so the host can fetch the next page, and a row tap reports the record's book
 * id. While setBusy(true) is in effect, cover loads are skipped, and setBusy(false) rebinds so
 * those covers get loaded.
 */
package com.cyvoria.eReader.adapter;

import android.content.Context;
import androidx.recyclerview.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvoria.eReader.R;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.server.data.ServerUserDownloadRecord;
import com.cyvoria.eReader.util.imageloader.ShePicasso;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class DownloadRecordAdapterV5 extends RecyclerView.Adapter<DownloadRecordAdapterV5.CustomViewHolder>{

    private Context mContext;
    /**
     * Starts empty and is only ever appended to here, so getItemCount grows with each updateData
     * call.
     */
    private List<ServerUserDownloadRecord> books;
    private OnDownloadRecordEventListener onDownloadRecordEventListener;
    /**
     * Cover size in pixels, computed once in the constructor from the screen width and passed to
     * every cover load.
     */
    private int mItemWidth;
    private int mItemHeight;

    /**
     * While true, loadImage leaves the cover view untouched.
     */
    protected boolean isBusy;

    public DownloadRecordAdapterV5(Context context, OnDownloadRecordEventListener listener) {
        this.mContext = context;
        this.onDownloadRecordEventListener = listener;
        this.books = new ArrayList<ServerUserDownloadRecord>();

        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE));
        windowManager.getDefaultDisplay().getMetrics(metrics);
        // A pad fits smaller covers (width/8) than a phone (width/5). For example, a 1080 px phone
        // gives 216 px wide and (int)(216*1.33) = 287 px high.
        if(SystemManager.getInstance().isPad()){
            this.mItemWidth = metrics.widthPixels / 8;
        }else{
            this.mItemWidth = metrics.widthPixels / 5;
        }
        this.mItemHeight = (int) (mItemWidth * 1.33);
    }

    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_download_record_list_v5, null);
        
        CustomViewHolder viewHolder = new CustomViewHolder(view);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final CustomViewHolder holder, final int position) {
        ServerUserDownloadRecord item = books.get(position);

        final String strBookId = item.getBook_id();
        final String strBookName = item.getBook_name();
        final String strCP = item.getBook_cp();
        // Falls back to the huge cover URL when the large one is null or empty.
        String coverUrl = item.getBook_cover_larage();
        if(coverUrl == null || coverUrl.length() == 0){
            coverUrl = item.getBook_cover_huge();
        }
        String downloadDate = item.getDownloadtime();
        if(downloadDate != null && downloadDate.length() > 0) {
            // downloadtime is parsed as epoch seconds and scaled to milliseconds; a non-numeric
            // string throws NumberFormatException. INVISIBLE in the else branch keeps the date's
            // space in the layout.
            holder.downloadDate.setText(getDate(Long.parseLong(downloadDate) * 1000L));
            holder.downloadDate.setVisibility(View.VISIBLE);
        }else{
            holder.downloadDate.setVisibility(View.INVISIBLE);
        }

        holder.bookName.setText(strBookName);
        holder.bookAuthorOrCP.setText(strCP);

        loadImage(coverUrl, holder.bookCover, mItemWidth, mItemHeight);

        // Runs on every bind of the last position, including rebinds after notifyDataSetChanged,
        // so the listener can get more than one call for the same end of the list.
        if(position == books.size()-1){
            onDownloadRecordEventListener.onLastItemVisible();
        }

        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDownloadRecordEventListener.onRecordClicked(strBookId);
            }
        });

    }

    @Override
    public int getItemCount() {
        return books.size();
    }

    /**
     * Adds the new items after the existing ones, so earlier pages stay in place.
     */
    public void updateData(List<ServerUserDownloadRecord> items){
        books.addAll(books.size(),items);
        notifyDataSetChanged();
    }

    /**
     * When busy, the view keeps whatever image it already had. If the load call throws, the
     * placeholder drawable is shown instead.
     */
    protected void loadImage(String url, ImageView view, int width, int height) {
        try{
            if (!this.isBusy) {

                ShePicasso.getInstance().load(url)
                        .placeholder(R.drawable.cover_white_bg)
                        .resize(width, height)
                        .into(view);
                view.setVisibility(View.VISIBLE);
            }
        } catch(Exception e) {
            e.printStackTrace();
            view.setImageResource(R.drawable.cover_white_bg);
        }
    }

    public static class CustomViewHolder extends RecyclerView.ViewHolder{
        private ImageView bookCover;
        private TextView bookName;
        private TextView bookAuthorOrCP;
        private TextView downloadDate;
        private RelativeLayout rootView;

        public CustomViewHolder(View view){
            super(view);
            this.rootView = (RelativeLayout) view.findViewById(R.id.item_list_base);
            this.bookCover = (ImageView) view.findViewById(R.id.item_book_img);
            this.bookName = (TextView) view.findViewById(R.id.item_list_name);
            this.bookAuthorOrCP = (TextView) view.findViewById(R.id.item_list_author);
            this.downloadDate = (TextView) view.findViewById(R.id.tx_item_download_date);
        }
    }

    public interface OnDownloadRecordEventListener{
        public void onLastItemVisible();
        public void onRecordClicked(String strBookId);
    }

    public void setBusy(boolean busy){

        isBusy = busy;

        // Leaving busy mode rebinds all rows so that covers skipped while busy are requested now.
        if(!busy){
            notifyDataSetChanged();
        }
    }

    /**
     * Calendar.MONTH is zero-based, so 1 is added; the int addition happens before the string
     * concatenation. A March 5 timestamp gives 2 + 1 = 3, so "3/5", in the device's default time
     * zone.
     */
    private String getDate(long time) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        return cal.get(Calendar.MONTH) + 1 + "/" + cal.get(Calendar.DAY_OF_MONTH);
    }
}
