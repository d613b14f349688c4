/*
 * Binds rows of a mission-activity cursor to list items. newView inflates each row once and caches
 * its child views in a ViewHolder tag, and bindView reads the current cursor row by column name
 * and redraws the item. Each row shows its name and title, an unread mark, and a grey style for
 * ended activities. When the awards text holds a Points entry, the row also shows the point count.
 * A tap, if the network check passes, marks the row read through BookDBManager and hands the
 * mapped activity type and row data to the MissionActivityListener given to the constructor.
 */
package com.cyvoria.eReader.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import com.bumptech.glide.Glide;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.fragment.mission.MissionFragment;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.communication.FeedApiURL;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.util.TimeUtil;

import java.util.ArrayList;
import java.util.List;

public class MissionActivityListAdapter extends CursorAdapter{
    private Context mContext;
    /**
     * Set only through the deprecated setBusy; the deprecated loadImage skips loading while it is
     * true.
     */
    protected boolean isBusy;
    private MissionActivityListener mListener;
    /**
     * Side length in pixels, from 80dp via SystemManager, that every mission image is decoded to.
     */
    private int imgWH;

    /**
     * Child views found once in newView and reused on each bind, so bindView avoids repeated
     * findViewById calls.
     */
    private class ViewHolder {
        RelativeLayout missionItemLayout;
        ImageView missionImageView;
        TextView missionTitle;
        TextView missionDescription;
        LinearLayout missionAwardsLayout;
        ImageView unreadMark;
        TextView missionAwardPoints;
        TextView endDivider;
    }

    public MissionActivityListAdapter(Context context, Cursor c, int flags, MissionActivityListener listener) {
        super(context, c, flags);
        mContext = context;
        mListener = listener;
        imgWH = SystemManager.getInstance().convertDpToPixel(80f);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.item_mission_activity_list_adapter, null);

        ViewHolder holder = new ViewHolder();
        holder.missionItemLayout = (RelativeLayout) view.findViewById(R.id.layout_mission_item);
        holder.missionImageView = (ImageView) view.findViewById(R.id.mission_img);
        holder.missionTitle = (TextView) view.findViewById(R.id.mission_title);
        holder.missionDescription = (TextView) view.findViewById(R.id.mission_description);
        holder.missionAwardsLayout = (LinearLayout) view.findViewById(R.id.layout_mission_awards);
        holder.unreadMark = (ImageView) view.findViewById(R.id.iv_unread);
        holder.missionAwardPoints = (TextView) view.findViewById(R.id.awards_points);
        holder.endDivider = (TextView) view.findViewById(R.id.tv_end_divider);
        // bindView reads this tag back; a view without it is left as it is.
        view.setTag(holder);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        final ViewHolder holder = (ViewHolder) view.getTag();
        if (holder == null) {
            return;
        }

        // Each lookup throws IllegalArgumentException if the cursor lacks the column, so the query
        // must supply all eleven columns read below.
        int columnIndex = cursor.getColumnIndexOrThrow("start_time");
        final String startTime = cursor.getString(columnIndex);

        columnIndex = cursor.getColumnIndexOrThrow("type");
        final int type = cursor.getInt(columnIndex);

        columnIndex = cursor.getColumnIndexOrThrow("name");
        String name = cursor.getString(columnIndex);

        columnIndex = cursor.getColumnIndexOrThrow("title");
        String title = cursor.getString(columnIndex);

        columnIndex = cursor.getColumnIndexOrThrow("image_pointer");
        final String imagePointer = cursor.getString(columnIndex);

        columnIndex = cursor.getColumnIndexOrThrow("awards");
        String responseAwards = cursor.getString(columnIndex);

        columnIndex = cursor.getColumnIndexOrThrow("dataId");
        final String dataId = cursor.getString(columnIndex);

        columnIndex = cursor.getColumnIndexOrThrow("userId");
        final String userId = cursor.getString(columnIndex);

        columnIndex = cursor.getColumnIndexOrThrow("end_time");
        final String endTime = cursor.getString(columnIndex);

        columnIndex = cursor.getColumnIndexOrThrow("read");
        int read = cursor.getInt(columnIndex);

        columnIndex = cursor.getColumnIndexOrThrow("end");
        int end = cursor.getInt(columnIndex);

        // end 2 shows the divider view and other values hide it, which also clears a divider left
        // on a recycled row.
        if(end == 2){
            holder.endDivider.setVisibility(View.VISIBLE);
        }else{
            holder.endDivider.setVisibility(View.GONE);
        }

        // end 1 and 2 both count as ended and get a grey background and grey title. Any other
        // value restores white and a dark title, so every bind resets colours a recycled view may
        // carry.
        if(end == 1 || end == 2) {
            holder.missionItemLayout.setBackgroundColor(Color.parseColor("#f8f8f8"));
            holder.missionTitle.setTextColor(Color.parseColor("#999999"));
            holder.missionDescription.setTextColor(Color.parseColor("#999999"));
        }else{
            holder.missionItemLayout.setBackgroundColor(Color.parseColor("#ffffff"));
            holder.missionTitle.setTextColor(Color.parseColor("#363B41"));
            holder.missionDescription.setTextColor(Color.parseColor("#999999"));
        }

        String awardsPoints = "";
        boolean isAwardsPoints = false;
        // awards holds entries joined by &, each with fields joined by #. Only the first entry
        // whose third field is Points is used, and its fourth field becomes the shown count; with
        // no such entry awardsPoints stays empty.
        if(responseAwards != null && responseAwards.length() > 0){
            List<String> awards = new ArrayList<>();
            String[] arrayAwards = responseAwards.split("&");
            for(int i = 0 ; i < arrayAwards.length ; i++){
                if(arrayAwards[i] != null){
                    awards.add(arrayAwards[i]);
                }else{
                    break;
                }
                // For the sample in the comment below, the leading # gives an empty first field,
                // so item[2] is Points and item[3] is 100.
                String[] item = arrayAwards[i].split("#");
                String itemType = item[2];
                if(itemType.equals("Points")){
                    isAwardsPoints = true;
                    awardsPoints = item[3];//#語音點數#Points#100#0
                    break;
                }
            }
        }

        // Both branches set the awards row visibility and the description line count, since rows
        // are recycled.
        if(isAwardsPoints){
            showAwardLayout(holder);
            holder.missionAwardPoints.setText(awardsPoints);
        }else{
            hideAwardLayout(holder);
        }

        holder.missionTitle.setText(name);
        holder.missionDescription.setText(title);

        // read 0 means unread; any other value hides the mark.
        if(read == 0) {
            holder.unreadMark.setVisibility(View.VISIBLE);
        }else{
            holder.unreadMark.setVisibility(View.GONE);
        }

        final MissionFragment.MissionActivityType activityType;
        // Types 0, 1, 3, 5 and 8 have their own activity type; 4, 6, 7 and any unknown value fall
        // back to RENT.
        switch(type){
            case 0:
                activityType = MissionFragment.MissionActivityType.CHECKIN_3;
                break;

            case 3:
                activityType = MissionFragment.MissionActivityType.FILL_IN;
                break;

            case 1:
                activityType = MissionFragment.MissionActivityType.CHECKIN_7;
                break;

            case 5:
                activityType = MissionFragment.MissionActivityType.DOWNLOAD;
                break;

            case 8:
                activityType = MissionFragment.MissionActivityType.OMIA;
                break;

            case 6:
            case 7:
            case 4:
            default:
                activityType = MissionFragment.MissionActivityType.RENT;
                break;
        }

        // awardsPoints is reassigned above, so the anonymous listener needs this final copy.
        // isExpired repeats the end check used for the grey style.
        final String finalAwardsPoints = awardsPoints;
        final boolean isExpired = (end == 1 || end == 2);
        holder.missionItemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without network the tap does nothing: the row is not marked read and the
                // listener is not called.
                boolean netWorkState = SystemManager.checkNetWorkState(mContext);
                if(!netWorkState){
                    return;
                }

                // The read flag is written to the database before the listener runs. The unread
                // mark on screen is not touched here and changes only when the row is bound again
                // from data reflecting the update.
                BookDBManager.getInst().updateMissionActivityIsRead(userId, dataId, true);
                mListener.OnMissionActivityClick(activityType, dataId, imagePointer, finalAwardsPoints, isExpired);
            }
        });

        // Fallback and error both show transparent, and override with centerInside fits the image
        // into an imgWH square.
        String fullUrl = FeedApiURL.getMissionDomain() + imagePointer;
        if(fullUrl.length() > 0) {
            Glide.with(context).load(fullUrl)
                    .fallback(android.R.color.transparent)
                    .error(android.R.color.transparent)
                    .override(imgWH, imgWH)
                    .centerInside()
                    .into(holder.missionImageView);
        }else {
            Glide.with(context).load(android.R.color.transparent)
                    .override(imgWH, imgWH)
                    .centerInside()
                    .into(holder.missionImageView);
        }
    }

    /**
     * With the awards row visible the description gets one line; hideAwardLayout gives it two.
     */
    private void showAwardLayout(ViewHolder holder){
        holder.missionAwardsLayout.setVisibility(View.VISIBLE);
        holder.missionDescription.setMaxLines(1);
    }

    private void hideAwardLayout(ViewHolder holder){
        holder.missionAwardsLayout.setVisibility(View.GONE);
        holder.missionDescription.setMaxLines(2);
    }

    /**
     * True once the parsed start time is at or before the current time from TimeUtil; an equal
     * timestamp counts as started.
     */
    private boolean isActivityStart(String startTime){
        long convertStart = TimeUtil.convertTimeToTimestamp(startTime);
        long currentTime = TimeUtil.getLongTime();

        if(convertStart <= currentTime){
            return true;
        }

        return false;
    }

    /**
     * Same comparison as isActivityStart, applied to the end time.
     */
    private boolean isActivityEnd(String endTime){
        long convertEnd = TimeUtil.convertTimeToTimestamp(endTime);
        long currentTime = TimeUtil.getLongTime();

        if(convertEnd <= currentTime){
            return true;
        }

        return false;
    }

    @Deprecated
    protected void loadImage(String imgPath, ImageView imageView, final int width, final int height) {
        try {
            if (!isBusy && imgPath != null) {
                Glide.with(imageView).load(imgPath).override(width, height).fitCenter().into(imageView);
                imageView.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Deprecated
    public void setBusy(boolean isBusy) {
        this.isBusy = isBusy;
        if (!isBusy) {
            notifyDataSetChanged();
        }
    }

    /**
     * points is the empty string when the row has no Points award; isExpired is true for end 1 or
     * 2.
     */
    public interface MissionActivityListener{
        void OnMissionActivityClick(MissionFragment.MissionActivityType type, String dataId, String pointer, String points, boolean isExpired);
    }
}
