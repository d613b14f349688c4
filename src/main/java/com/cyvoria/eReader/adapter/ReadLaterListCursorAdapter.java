/*
 * Shows a read-later list of articles in a swipeable list, one row per cursor record. swapCursor
 * caches the column positions that bindView later reads, so a cursor has to come in through
 * swapCursor before any row is bound. newView builds a ViewHolder per row, and bindView fills it
 * with title, source and cover, then wires the row's open action and its swipe delete button. The
 * delete button closes the swiped row and passes the article id and type to onAdapterAction. Otto
 * bus registration is switched on and off with registerOtto and unRegisterOtto.
 */
package com.cyvoria.eReader.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvoria.eReader.R;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.util.LogUtil;
import com.cyvoria.eReader.util.bitmap.BitmapUtil;
import com.cyvoria.eReader.util.events.BusProvider;
import com.cyvoria.eReader.util.imageloader.ImageLoader;
import com.fortysevendeg.swipelistview.SwipeListView;

import java.text.DecimalFormat;

public class ReadLaterListCursorAdapter extends com.cyvoria.eReader.adapter.BaseAdapter {
    private static final DecimalFormat READ_FOMAT = new DecimalFormat("###%");

    private final String TAG = "ReadLaterListCursorAdapter";

    private SwipeListView swipeListView;

    private int itemLayout;
    private BookLogic.BookSelfType type;
    /**
     * Fallback cover decoded once in the constructor from article_def and reused for every row
     * that has no picture URL.
     */
    private Bitmap defaulteBmp;

    /**
     * Column positions filled by swapCursor; getColumnIndex gives -1 for any column the cursor
     * lacks.
     */
    int indexTitle, indexPic, indexType, indexSourceName, indexIsReaded, indexArticleId;

    public ReadLaterListCursorAdapter(Context context, Cursor c, int layout, BookLogic.BookSelfType type, SwipeListView swipeListView) {
        super(context, c);
        this.itemLayout = layout;
        this.type = type;
        this.swipeListView = swipeListView;
        defaulteBmp = BitmapUtil.readBitmap(context, R.drawable.article_def);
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
    public void loadBitmapComplete(View view, int idx, int size) {
    }


    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Inflated with a null parent, so the root's layout parameters are not resolved against
        // the list.
        View view = LayoutInflater.from(parent.getContext()).inflate(itemLayout, null);
        ViewHolder holder = new ViewHolder();
        holder.cover = (ImageView) view.findViewById(R.id.item_book_img);
        holder.name = (TextView) view.findViewById(R.id.item_list_name);
        holder.author = (TextView) view.findViewById(R.id.item_list_author);
        holder.chk = (CheckBox) view.findViewById(R.id.item_chk);
        holder.llSpace = (LinearLayout) view.findViewById(R.id.llSpace);
        holder.llDelete = (LinearLayout) view.findViewById(R.id.llDelete);

        holder.item_list_cover = (RelativeLayout) view.findViewById(R.id.item_list_cover);
        holder.item_list_base_front = (RelativeLayout) view.findViewById(R.id.item_list_base_front);
        holder.item_list_front = (LinearLayout) view.findViewById(R.id.item_list_front);
        holder.item_list_base_back = (RelativeLayout) view.findViewById(R.id.item_list_base_back);

        // The checkbox takes no clicks and starts hidden; bindView later sets it to INVISIBLE,
        // which keeps its space in the row.
        holder.chk.setClickable(false);
        holder.chk.setVisibility(View.GONE);

        view.setTag(holder);
        return view;
    }

    @Override
    public int getCount() {
        // Having no cursor yet counts as an empty list instead of a null dereference.
        if(getCursor() == null) {
            return 0;
        }
        return getCursor().getCount();
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // The cursor row being bound, captured by the delete listener so the matching swipe row
        // can be closed later.
        int position = cursor.getPosition();
        ViewHolder holder = (ViewHolder) view.getTag();

        String sourceName = cursor.getString(indexSourceName);
        String title = cursor.getString(indexTitle);
        String pic = cursor.getString(indexPic);
        String articleId = cursor.getString(indexArticleId);
        int articleType = cursor.getInt(indexType);

        holder.chk.setVisibility(View.INVISIBLE);
        setOpenArticle(holder.item_list_front, articleId, articleType, null);


        holder.name.setText(title);

        holder.author.setText(view.getResources().getString(R.string.book_from) + sourceName);

        // Clearing first stops a reused row from showing the previous article's cover while the
        // new one loads.
        holder.cover.setImageBitmap(null);
        // A null or empty URL uses the preloaded default; otherwise loadImage fetches the URL with
        // nobook_ipad as the placeholder.
        if(pic != null && pic.compareTo("") != 0) {
            loadImage(pic, holder.cover);
        } else {
            holder.cover.setImageBitmap(defaulteBmp);
        }

        setSwipeDeleteLayoutClick(holder.llDelete, position, articleId, articleType);
    }

    @Override
    protected void loadImage(String url, ImageView imageView) {
        // Asks for the image bounded by defaultImageViewWidth and maxCoverHeight, both inherited
        // from the base adapter.
        ImageLoader.getInstance(context)
                .DisplayImage(url, R.drawable.nobook_ipad, imageView, new float[]{defaultImageViewWidth, maxCoverHeight});
    }

    protected class ViewHolder {
        TextView name;
        TextView author;
        ImageView cover;
        CheckBox chk;

        LinearLayout llSpace;
        LinearLayout llDelete;
        RelativeLayout item_list_cover;
        RelativeLayout item_list_base_front;
        LinearLayout item_list_front;
        RelativeLayout item_list_base_back;

    }

    @Override
    public Cursor swapCursor(Cursor c) {
        // Column positions are looked up once per new cursor instead of once per row; a null
        // cursor keeps the previous positions.
        if(c != null) {
            indexTitle = c.getColumnIndex("title");
            indexPic = c.getColumnIndex("pic");
            indexType = c.getColumnIndex("type");
            indexSourceName = c.getColumnIndex("sourceName");
            indexIsReaded = c.getColumnIndex("isRead");
            indexArticleId = c.getColumnIndex("articleId");
        }

        return super.swapCursor(c);
    }

    private void setSwipeDeleteLayoutClick(LinearLayout llDelete, final int position, final String articleId, final int type) {
        // A new listener replaces the old one on every bind, so a reused row always deletes the
        // article it currently shows.
        llDelete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                closeClickedItem(position);
                LogUtil.i("SwipeDeleteLayoutClick, position :" + position);
                if (onAdapterAction != null) {
                    onAdapterAction.swipeViewDeleteArticle(articleId, type);
                }
            }
        });
    }

    private void closeClickedItem(int position) {
        if (swipeListView != null) {
            // SwipeListView counts header views in its positions, so the adapter position is
            // shifted: with row 2 and one header, list position 3 is closed.
            swipeListView.closeAnimate(position + swipeListView.getHeaderViewsCount());
        }
    }

    public void setSwipeListView(SwipeListView swipeListView) {
        this.swipeListView = swipeListView;
    }

    @Override
    public void registerOtto() {
        LogUtil.d(TAG, "registerOtto");
        BusProvider.getInstance().register(this);
        isOttoRegistered = true;
    }

    @Override
    public void unRegisterOtto() {
        LogUtil.d(TAG, "unRegisterOtto");
        // The flag stops an unregister call from reaching the bus when this adapter is not
        // registered.
        if (isOttoRegistered) {
            BusProvider.getInstance().unregister(this);
            isOttoRegistered = false;
        }
    }

}
