/*
 * Shows mission answer download rows from a cursor, inflating each row once and reporting row taps
 * to a listener. bindView reads nothing from the cursor and only attaches the click handler, so
 * the name, image and status views keep the values set in the layout.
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

public class MissionActivityAnswerDownloadAdapter  extends CursorAdapter{
    private MissionActivityAnswerDownloadListener mListener;

    public MissionActivityAnswerDownloadAdapter(Context context, Cursor c, int flags,MissionActivityAnswerDownloadListener listener){
        super(context, c, flags);
        mListener = listener;
    }

    @Override
    public View newView(final Context context, final Cursor cursor, ViewGroup parent) {

        LayoutInflater layoutInflater=LayoutInflater.from(context);
        // With a null parent, the inflater does not apply the layout parameters declared on the
        // root in XML; the holder is stored as the tag so bindView can read it.
        View convertView = layoutInflater.inflate(R.layout.item_mission_activity_download_list_adapter, null);
        ViewHolder holder = new ViewHolder();

        holder.downloadItemLayout = (RelativeLayout) convertView.findViewById(R.id.layout_download_item);
        holder.bookImageView = (ImageView) convertView.findViewById(R.id.book_img);
        holder.bookName = (TextView) convertView.findViewById(R.id.book_name);
        holder.downloadStatus = (ImageView) convertView.findViewById(R.id.iv_download_status);
        convertView.setTag(holder);
        return convertView;
    }

    private class ViewHolder{

        RelativeLayout downloadItemLayout;
        ImageView bookImageView;
        TextView bookName;
        ImageView downloadStatus;
    }

    @Override
    public void bindView(View view, final Context context, final Cursor cursor) {

        final ViewHolder holder = (ViewHolder) view.getTag();

        // The listener is called with no null check, so a non-null listener must be given to the
        // constructor before any row is tapped.
        holder.downloadItemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.OnAnswerDownloadClick();
            }
        });

    }

    public interface MissionActivityAnswerDownloadListener{
        public void OnAnswerDownloadClick();
    }
}
