/*
 * Binds mission-award rows from a cursor whose column positions are cached by swapCursor, so
 * bindView reads by stored index instead of looking up names each time. Each row shows name, title
 * and unread mark, maps the type column to an award type, and picks a bundled or remote icon from
 * image_type. It also formats an expiry text, or a reply text for gifts. Images load through Glide
 * unless the busy flag is set. A tap, if the network check passes, marks the award read for the
 * current user in BookDBManager and reports the type, id and image data to the
 * MissionAwardsListener.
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

import androidx.cursoradapter.widget.CursorAdapter;

import com.bumptech.glide.Glide;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.fragment.mission.MissionFragment;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.communication.FeedApiURL;
import com.cyvoria.eReader.manager.db.BookDBManager;

import java.util.Formatter;
import java.util.IllegalFormatException;

public class MissionAwardsAdapter extends CursorAdapter {
    private Context mContext;
    /**
     * Side length in pixels, from 80dp, that every icon is decoded to.
     */
    private int imgWH;

    private MissionAwardsListener mListener;
    protected boolean isBusy;
    /**
     * Column positions filled only by swapCursor. Until it runs they are all 0, and getColumnIndex
     * yields -1 for a missing column.
     */
    int indexDataId, indexName, indexTitle,indexImageType,indexImagePointer,indexRead,indexExpiration,indexResources;
    int indexResources_type, indexResources_reply_status,indexResources_limitation,indexResources_points,indexResources_type_name,indexResources_serial_no,indexResources_data_reply;

    private class ViewHolder {
        RelativeLayout missionItemLayout;
        TextView tvTitle;
        TextView tvDescription,tvDate;
        ImageView ivUnRead;
        ImageView ivIcon;
    }
    public MissionAwardsAdapter(Context context, Cursor c, int flags, MissionAwardsListener listener) {
        super(context, c, flags);
        mContext = context;
        mListener = listener;
        imgWH = SystemManager.getInstance().convertDpToPixel(80f);

    }


    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.item_mission_awards_list_adapter, null);
        ViewHolder holder = new ViewHolder();
        holder.missionItemLayout = (RelativeLayout) view.findViewById(R.id.layout_mission_item);
        holder.tvTitle =(TextView) view.findViewById(R.id.mission_title);
        holder.tvDescription=(TextView) view.findViewById(R.id.mission_description);
        holder.tvDate=(TextView) view.findViewById(R.id.mission_date);
        holder.ivUnRead =(ImageView) view.findViewById(R.id.iv_unread);
        holder.ivIcon = (ImageView) view.findViewById(R.id.mission_img);
        view.setTag(holder);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        int position = cursor.getPosition();
        final ViewHolder holder = (ViewHolder)view.getTag();
        if (holder == null) {
            return;
        }
        // POINT is the default and stays when the type column is null or holds a value other than
        // 1 to 7.
        MissionFragment.MissionAwardsType awardsType = MissionFragment.MissionAwardsType.POINT;

        final String dataId = cursor.getString(indexDataId);
        String name = cursor.getString(indexName);
        String title = cursor.getString(indexTitle);
        final String imageType = cursor.getString(indexImageType);
        final String imagePointer = cursor.getString(indexImagePointer);
        String expiration = cursor.getString(indexExpiration);
        String resources = cursor.getString(indexResources);
        int read = cursor.getInt(indexRead);

        String resources_type = cursor.getString(indexResources_type);

        holder.tvTitle.setText(name);
        holder.tvDescription.setText(title);

        // The placeholder is set first so a recycled row never keeps the previous icon. This
        // covers the cases where loadImage skips because the adapter is busy, or where image_type
        // matches no branch.
        holder.ivIcon.setImageResource(R.drawable.mission_item_circle_imgbk);
        if(read == 0) {
            holder.ivUnRead.setVisibility(View.VISIBLE);
        }else{
            holder.ivUnRead.setVisibility(View.GONE);
        }

        // The date line defaults to the mission_awards_date string in dark grey; gift rows replace
        // both below.
        String bindDate=context.getResources().getString(R.string.mission_awards_date);
        String bindDateColor="#555555";

        if(resources_type != null) {
            // type is compared as text; 4 and 6 both map to BOOK_DISCOUNT.
            switch (resources_type) {
                case "1":
                    awardsType = MissionFragment.MissionAwardsType.POINT;
                    break;
                case "2":
                    awardsType = MissionFragment.MissionAwardsType.TRIAL;
                    break;
                case "3":
                    awardsType = MissionFragment.MissionAwardsType.BOOK_ANY;
                    break;
                case "4":
                    awardsType = MissionFragment.MissionAwardsType.BOOK_DISCOUNT;
                    break;
                case "5":
                    awardsType = MissionFragment.MissionAwardsType.GIFT;
                    // For gifts, the data_reply text becomes the format string in red in place of
                    // the date template, or empty text when it is null.
                    bindDate=cursor.isNull(indexResources_data_reply) ? "" : cursor.getString(indexResources_data_reply);
                    bindDateColor="#FF0000";
                    break;
                case "6":
                    awardsType = MissionFragment.MissionAwardsType.BOOK_DISCOUNT;
                    break;
                case "7":
                    awardsType = MissionFragment.MissionAwardsType.BOOK_SPECIFY;
                    break;
                default:
                    break;
            }

        }
        final MissionFragment.MissionAwardsType type = awardsType;
        // image_type must be non-null. 0 uses a bundled picture per award type, 1 and 2 both load
        // domain plus image_pointer, and any other value keeps the placeholder.
        if(imageType.equals("0")) {
            switch (type){
                case POINT:
                    loadImage(context, R.drawable.pic_gotpoint, holder.ivIcon, imgWH, imgWH);
                    break;

                case TRIAL:
                    loadImage(context, R.drawable.pic_experience, holder.ivIcon, imgWH, imgWH);
                    break;

                case GIFT:
                    loadImage(context, R.drawable.pic_gift, holder.ivIcon, imgWH, imgWH);

                    break;
                case BOOK_ANY:
                    loadImage(context, R.drawable.pic_book, holder.ivIcon, imgWH, imgWH);
                    break;
                case BOOK_DISCOUNT:
                case BOOK_SPECIFY:
                    loadImage(context, R.drawable.pic_coupon, holder.ivIcon, imgWH, imgWH);
                    break;
                default:
                    break;
            }
        }else if(imageType.equals("2")) {
            String fullUrl = FeedApiURL.getMissionDomain() + imagePointer;
            loadImage(context, fullUrl, holder.ivIcon, imgWH, imgWH);

        }else if(imageType.equals("1")) {
            String fullUrl = FeedApiURL.getMissionDomain() + imagePointer;
            loadImage(context, fullUrl, holder.ivIcon, imgWH, imgWH);
        }

        // Keeps the text before the first space of expiration, which is passed as the single
        // format argument.
        String times=expiration.split(" ")[0];
        StringBuilder builder = new StringBuilder();
        Formatter ft=new Formatter(builder);
        // Formatter.format throws when the format string has specifiers it cannot fill, for
        // example a data_reply text containing "%d"; such text is then shown as it is.
        try {
            // With one %s in the template the date part is inserted. A gift text without
            // specifiers prints unchanged because Formatter ignores unused arguments.
            ft.format(bindDate, times);
        } catch (IllegalFormatException e) {
            builder.setLength(0);
            builder.append(bindDate);
        }
        ft.close();
        holder.tvDate.setText(builder.toString());
        holder.tvDate.setTextColor(Color.parseColor(bindDateColor));
        holder.missionItemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean netWorkState = SystemManager.checkNetWorkState(mContext);
                if(!netWorkState){
                    return;
                }
                // The read update uses the signed-in user from SystemManager, not a column of this
                // row; points is always passed as empty.
                String currentUser = SystemManager.getInstance().getCurrentUser();
                BookDBManager.getInst().updateMissionAwardsIsRead(currentUser, dataId, true);
                mListener.OnMissionAwardsClick(type, dataId, imageType, imagePointer, "");
            }
        });
    }

    @Override
    public Cursor swapCursor(Cursor cursor) {
        if (cursor != null) {
            indexDataId = cursor.getColumnIndex("dataId");
            indexName = cursor.getColumnIndex("name");
            indexTitle = cursor.getColumnIndex("title");
            indexImageType = cursor.getColumnIndex("image_type");
            indexImagePointer = cursor.getColumnIndex("image_pointer");
            indexExpiration = cursor.getColumnIndex("expiration");
            indexResources = cursor.getColumnIndex("resources");
            indexRead = cursor.getColumnIndex("read");
            indexResources_type = cursor.getColumnIndex("type");
            indexResources_limitation = cursor.getColumnIndex("limitation");
            indexResources_type_name = cursor.getColumnIndex("type_name");
            indexResources_points = cursor.getColumnIndex("points");
            indexResources_serial_no = cursor.getColumnIndex("serial_no");
            indexResources_data_reply = cursor.getColumnIndex("data_reply");
            indexResources_reply_status = cursor.getColumnIndex("reply_status");
        }
        return super.swapCursor(cursor);
    }

    /**
     * Skips loading while busy or for a null path. Fallback and error show the circle placeholder,
     * and exceptions are printed, not rethrown.
     */
    protected void loadImage(Context context, String imgPath, ImageView imageView, final int width, final int height) {
        try {
            if (!isBusy && imgPath != null) {
                Glide.with(context).load(imgPath)
                        .fallback(R.drawable.mission_item_circle_imgbk)
                        .error(R.drawable.mission_item_circle_imgbk)
                        .override(width, height)
                        .centerInside()
                        .into(imageView);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Same as the String overload for a drawable id; ids of 0 or below are skipped.
     */
    protected void loadImage(Context context, int iconResId, ImageView imageView, final int width, final int height) {
        try {
            if (!isBusy && iconResId > 0) {
                Glide.with(context).load(iconResId)
                        .fallback(R.drawable.mission_item_circle_imgbk)
                        .error(R.drawable.mission_item_circle_imgbk)
                        .override(width, height)
                        .centerInside()
                        .into(imageView);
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
     * imgType and pointer are the row's raw image_type and image_pointer values.
     */
    public interface MissionAwardsListener{
        void OnMissionAwardsClick(MissionFragment.MissionAwardsType type, String dataId, String imgType, String pointer, String points);
    }

}
