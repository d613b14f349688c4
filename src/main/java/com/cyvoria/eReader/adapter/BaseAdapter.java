/*
 * Base for bookshelf cursor adapters. It holds the shared state (edit mode, a busy flag, checked
 * ids and their types) and attaches touch, click, long-click and check listeners to row views,
 * which forward actions to an OnAdapterAction. Cover sizes are computed once per process in a
 * static block from the device class. Covers load through ImageLoader, with a default bitmap shown
 * first. While busy, network loads are skipped; clearing busy calls notifyDataSetChanged so rows
 * rebind and load. setEditable does not notify, so a rebind must follow it before the listeners
 * installed by setCheck and the open methods change.
 */
package com.cyvoria.eReader.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.adapter.data.AdapterExtraData;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.fragment.bookshelf.OnAdapterAction;
import com.cyvoria.eReader.fragment.bookshelf.OnBookAction;
import com.cyvoria.eReader.util.bitmap.BitmapUtil;
import com.cyvoria.eReader.util.imageAssist.ImageLoadingListener;
import com.cyvoria.eReader.util.imageloader.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public abstract class BaseAdapter extends CursorAdapter {
    protected Context context;
    protected OnAdapterAction onAdapterAction;

    protected boolean isOttoRegistered = false;
    /**
     * When true, the two-argument loadImage only shows the default cover; setBusy(false) triggers
     * the rebind that loads the real covers.
     */
    protected boolean isBusy = false;
    protected boolean editable = false;

    protected static int defaultImageViewWidth = 0;    //default cover view width
    protected static int maxCoverHeight = 0;           //default cover view height

    /**
     * Maps a checked id to the Integer tag of the tapped row view; it is filled and cleared in
     * setCheck together with chkids.
     */
    protected Map<String, Integer> chkTypes;
    /**
     * Set only by the three-argument constructor, so setCheck in edit mode and the mode 1 path of
     * setLongClick need that constructor.
     */
    protected ArrayList<String> chkids;

    static {
        // Runs once when the class loads, so HBApplication's context and BookShelfLogic must be
        // ready by then. Example: a phone at density 2.0 gets 90dp→180px wide and 120dp→240px
        // tall.
        if (BookShelfLogic.getInstance().isPad()) {
            if(BookShelfLogic.getInstance().isPad768()){
                defaultImageViewWidth = dip2px(HBApplication.getAppContext(), 150);
                maxCoverHeight = dip2px(HBApplication.getAppContext(), 200);
            }
            else{
                defaultImageViewWidth = dip2px(HBApplication.getAppContext(), 104);
                maxCoverHeight = dip2px(HBApplication.getAppContext(), 180);
            }
        } else {
            defaultImageViewWidth = dip2px(HBApplication.getAppContext(), 90);
            maxCoverHeight = dip2px(HBApplication.getAppContext(), 120);
        }
    }

    public BaseAdapter(Context context, Cursor c) {
        super(context, c, 0);
        this.context = context;
        chkTypes = new HashMap<String, Integer>();
        // Decoded once per adapter; loadImage shows it at once on views that have no tag.
        defaultBg = BitmapUtil.readBitmap(context, R.drawable.nobook_ipad);
    }

    public BaseAdapter(Context context, Cursor c, ArrayList<String> chkids) {
        this(context, c);
        this.chkids = chkids;
    }

    public abstract void registerOtto();

    public abstract void unRegisterOtto();

    public void setOnAdapterAction(OnAdapterAction onAdapterAction) {
        this.onAdapterAction = onAdapterAction;
    }

    protected void loadImage(String url, ImageView img) {
        // A null tag marks a view with no cover yet, so the placeholder appears before any load
        // starts.
        if (img.getTag() == null)
            img.setImageBitmap(defaultBg);

        if (!isBusy)
            loadImage(url, img, null);
    }

    /**
     * With a null tag ImageLoader gets the placeholder resource; otherwise 0 is passed in its
     * place. Both calls use the static cover width and height as the target size.
     */
    protected void loadImage(String url, ImageView img, ImageLoadingListener imageLoadingListener) {
        if (img.getTag() == null) {
            ImageLoader.getInstance(context).DisplayImage(url, R.drawable.nobook_ipad, img, new float[]{defaultImageViewWidth, maxCoverHeight});
            return;
        }
        ImageLoader.getInstance(context).DisplayImage(url, 0, img, new float[]{defaultImageViewWidth, maxCoverHeight});
    }

    public void setEditable(boolean b) {
        this.editable = b;
    }

    public void setBusy(boolean b) {
        isBusy = b;
        // Only the change to not-busy rebinds; setting busy leaves rows as they are.
        if (!b) {
            notifyDataSetChanged();
        }
    }

    protected void setClickEffect(View root, ImageView img) {
        final ImageView img2 = img;
        root.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The filter is cleared on every event, so UP and CANCEL leave the cover undimmed.
                img2.clearColorFilter();

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_MOVE:
                        // Alpha 0x4C is about 30% black, and DARKEN dims the cover while it is
                        // pressed.
                        img2.setColorFilter(new PorterDuffColorFilter(0x4C000000, PorterDuff.Mode.DARKEN));
                        break;
                }
                img2.invalidate();
                // Returning false leaves the event unconsumed, so the click and long-click
                // listeners on root still fire.
                return false;
            }
        });
    }

    protected void setOpenBookOrInfo(View root, boolean isNA, int isDownload, int downloadType, final String bookId, final AdapterExtraData extraData) {
        // In edit mode no open listener is set here; setCheck installs the click listener instead.
        if (editable) return;

        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((downloadType & 1) == 1 && isDownload == 0) {
                    onAdapterAction.openBookOrInfo(v, bookId, extraData);
                } else {
                    onAdapterAction.openBookOrInfo(v, bookId, extraData);
                }
            }
        });
    }

    protected void setOpenArticle(View root, final String articleId, final int bookType, final AdapterExtraData extraData) {
        if (editable) return;

        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAdapterAction.openArticleOrInfo(v, articleId, bookType, extraData);
            }
        });
    }

    protected void setSeriesClick(View root, final View convertView, final View parent, final View imgView, final View titleView, final String bookId, final OnBookAction.COVER_TYPE coverType, final int bookType, final int position, final AdapterExtraData extraData) {
        final PopupWindow.OnDismissListener odl = new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
            }
        };

        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onAdapterAction != null) {
                    // editable is read at click time, not when the listener is attached.
                    onAdapterAction.showSeriesBook(convertView, parent, imgView, bookId, coverType, odl, editable, bookType, position, extraData);
                }
            }
        });
    }

    /** In edit mode a tap toggles the check box and the id in chkids; a view tag of type Integer is kept as the id's type. */
    protected void setCheck(View root, final CheckBox chk, final String id) {
        // Outside edit mode, the check box visibility is left untouched.
        if (!editable) return;
        chk.setVisibility(View.VISIBLE);
        // Checked state is restored from chkids, so recycled rows show the right state.
        chk.setChecked(chkids.contains(id));
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chk.setChecked(!chk.isChecked());
                if (chk.isChecked()) {
                    chkids.add(id);
                    if (v.getTag() instanceof Integer) chkTypes.put(id, (Integer) v.getTag());
                } else {
                    // remove(Object) drops the first matching id string.
                    chkids.remove(id);
                    chkTypes.remove(id);
                }
            }
        });
    }

    /** A long press asks for edit mode; a single book (mode 1) is checked at once. */
    protected void setLongClick(View root, final int mode, final String id) {
        root.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // enableEditMode is only asked when not already editable, and its answer gates the
                // add. Modes other than 1 can still enter edit mode, but they check nothing.
                if (onAdapterAction != null && !editable && onAdapterAction.enableEditMode() && mode == 1) {
                    chkids.add(id);
                    notifyDataSetChanged();
                }
                // The long press is always consumed, so no click follows it.
                return true;
            }
        });
    }

    protected static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel: 90dp at density 1.33 gives 119.7 + 0.5, which truncates to
        // 120.
        return (int) (dpValue * scale + 0.5f);
    }

    protected static int px2dip(Context context, float pxValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Inverse of dip2px with the same rounding: 180px at density 2.0 gives 90.
        return (int) (pxValue / scale + 0.5);
    }

    /**
     * Empty hooks that subclasses may override.
     */
    public void loadBitmapComplete(View v, int width, int height) {}

    public void loadBitmapSize(View v, int width, int height) {}

    /**
     * Plain holder that pairs a row position with its title view and loading image view.
     */
    public class coverViewObj {
        public int position;
        public TextView bookNameTextView;
        public ImageView bookLoadingImgView;

        public coverViewObj(int position, TextView bookNameTextView, ImageView bookLoadingImgView) {
            this.position = position;
            this.bookNameTextView = bookNameTextView;
            this.bookLoadingImgView = bookLoadingImgView;
        }
    }

    /**
     * Declared last, but assigned in the constructor before any load can run.
     */
    private Bitmap defaultBg;
}
