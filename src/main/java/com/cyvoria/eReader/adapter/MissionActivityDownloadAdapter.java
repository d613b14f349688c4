/*
 * Lists mission download items from a cursor, showing each book's name, its cover and whether it
 * has been clicked. bindView reads the columns by name and loads the cover from the mission domain
 * unless the adapter is marked busy. A tap notifies the listener, records the click in the book
 * database and switches the row to its downloaded look. When the activity is expired, a tap only
 * shows a toast.
 */
package com.cyvoria.eReader.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cursoradapter.widget.CursorAdapter;

import com.bumptech.glide.Glide;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.communication.FeedApiURL;
import com.cyvoria.eReader.manager.db.BookDBManager;

public class MissionActivityDownloadAdapter extends CursorAdapter {

    private MissionActivityDownloadListener mListener;
    private boolean mIsExpired;//For expiration date.
    private int imgW;
    private int imgH;
    protected boolean isBusy;
    private boolean mIsOmia;

    public MissionActivityDownloadAdapter(Context context, Cursor cursor, int flags, boolean isExpired,
                                          MissionActivityDownloadListener listener, boolean isOmia) {
        super(context, cursor, flags);
        mListener = listener;
        mIsExpired = isExpired;
        mIsOmia = isOmia;

        // Covers are requested at 60 by 80 dp, converted to pixels once and used for every row.
        imgW = SystemManager.getInstance().convertDpToPixel(60.0F);
        imgH = SystemManager.getInstance().convertDpToPixel(80.0F);
    }

    @Override
    public View newView(final Context context, final Cursor cursor, ViewGroup parent) {

        LayoutInflater layoutInflater=LayoutInflater.from(context);
        View convertView = layoutInflater.inflate(R.layout.item_mission_activity_download_list_adapter, null);
        ViewHolder holder = new ViewHolder();

        holder.downloadItemLayout = (RelativeLayout) convertView.findViewById(R.id.layout_download_item);
        holder.bookImageView = (ImageView) convertView.findViewById(R.id.book_img);
        holder.bookName = (TextView) convertView.findViewById(R.id.book_name);
        holder.downloadStatus = (ImageView) convertView.findViewById(R.id.iv_download_status);
        holder.dlIconContainer = (RelativeLayout) convertView.findViewById(R.id.dl_icon_cotainer);
        convertView.setTag(holder);
        return convertView;
    }

    private class ViewHolder{

        RelativeLayout downloadItemLayout;
        ImageView bookImageView;
        TextView bookName;
        ImageView downloadStatus;
        RelativeLayout dlIconContainer;
    }

    @Override
    public void bindView(View view, final Context context, final Cursor cursor) {

        final ViewHolder holder = (ViewHolder) view.getTag();
        final String bookName = cursor.getString(cursor.getColumnIndex("productName"));
        final String bookPictureName = cursor.getString(cursor.getColumnIndex("coverImage"));
        final String bookId = cursor.getString(cursor.getColumnIndex("productId"));
        final String userId = cursor.getString(cursor.getColumnIndex("userId"));
        final String dataId = cursor.getString(cursor.getColumnIndex("dataId"));
        // The isClicked column holds "0" for items not yet tapped; a null value in that column
        // throws on equals.
        final boolean isNew = cursor.getString(cursor.getColumnIndex("isClicked")).equals("0");
        final boolean isClicked = !isNew;

        holder.bookName.setText(bookName);


        // A new item shows the watching or the download icon, chosen by the omia flag, over a
        // fixed colored background; a clicked item shows the downloaded icon on white.
        if(isNew)
        {
            if (mIsOmia) {
                holder.downloadStatus.setImageResource(R.drawable.icon_watching56);
            } else {
                holder.downloadStatus.setImageResource(R.drawable.icon_undownload56);
            }
            holder.dlIconContainer.setBackgroundColor(Color.parseColor("#36AEEB"));
        }
        else
        {
            holder.downloadStatus.setImageResource(R.drawable.icon_downloaded56);
            holder.dlIconContainer.setBackgroundColor(Color.WHITE);
        }

        // The cover URL is the mission domain with the row's coverImage value appended.
        String imageUrl = FeedApiURL.getMissionDomain() + bookPictureName;
        loadImage(imageUrl, holder.bookImageView, imgW, imgH);


        holder.downloadItemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // An expired activity stops here, so there is no listener call and no database
                // update.
                if(mIsExpired)
                {
                    String toastMessage = "本活動已結束";
                    Toast.makeText(context, toastMessage, Toast.LENGTH_SHORT).show();
                    return;
                }

                // isClicked is the value read at bind time, so the first tap reports false even
                // though the row is updated right after; the listener gets the current user, not
                // the row's userId column.
                mListener.OnDownloadClick(isClicked, SystemManager.getInstance().getCurrentUser(), bookId);
                // The database flag and the row's icon are both updated here, so the row shows as
                // downloaded without waiting for a new cursor.
                BookDBManager.getInst().updateMissionDownloadItemIsClicked(userId, dataId, bookId, true);
                holder.downloadStatus.setImageResource(R.drawable.icon_downloaded56);
                holder.dlIconContainer.setBackgroundColor(Color.WHITE);
            }
        });
    }

    protected void loadImage(final String url, final ImageView imgView, int width, int height) {
        try {
            // While busy, no image request is made and the view keeps its earlier image;
            // exceptions thrown here are printed and ignored.
            if (!isBusy && url != null) {
                Glide.with(imgView).load(url).override(width, height).fitCenter().into(imgView);
                imgView.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clearing busy rebinds every row, so covers skipped while busy get loaded.
     */
    public void setBusy(boolean busy) {
        isBusy = busy;
        if (!busy) {
            notifyDataSetChanged();
        }
    }

    public interface MissionActivityDownloadListener{

        void OnDownloadClick(boolean isClicked, String userId, final String bookId);
    }

}
