/*
 * Shows one EPUB image on a black full-screen layout, either from a Bitmap the caller hands over
 * or from a URL loaded by Glide with an ImageLoader fallback, and closes through its back button.
 * The handed-over bitmap is kept in zooIn_bmp so that onClick, clearBitmap and destory can detach
 * it from the ImageView and recycle it. Only onClick and clearBitmap then tell the listener
 * through onFinish.
 */
package com.cyvoria.eReader.viewer.epub;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.util.imageloader.ImageLoader;

public class EpubZoomInView extends LinearLayout implements View.OnClickListener {
    private ImageView zoominV;
    private Button backBtn;
    /**
     * Set only by setBitmap; URL loads leave it null, so the recycling below only ever touches a
     * caller-supplied bitmap.
     */
    private Bitmap zooIn_bmp;

    public interface EpubZoomInListener {
        void onFinish();
    }

    private EpubZoomInListener mListener;

    public void setListener(EpubZoomInListener listener) {
        this.mListener = listener;
    }

    public EpubZoomInView(Context context) {
        super(context);
        init(context);
    }

    public EpubZoomInView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.epub_image_zoomin_view, this, true);
        zoominV = (ImageView) findViewById(R.id.zoomin_image);
        backBtn = (Button) findViewById(R.id.btGoBack);
        this.setBackgroundColor(0xFF000000);
        // Touch events on the image go to the gesture filter, which is given the same ImageView it
        // acts on.
        EpubZoomInGestureFilter EpubZoomInGestureFilter = new EpubZoomInGestureFilter(zoominV);
        zoominV.setOnTouchListener(EpubZoomInGestureFilter);
        backBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The ImageView is emptied before recycling so it never draws a recycled bitmap.
        zoominV.setImageBitmap(null);
        if (zooIn_bmp != null) {
            if (!zooIn_bmp.isRecycled()) {
                zooIn_bmp.recycle();
                zooIn_bmp = null;
            }
        }
        System.gc();
        if (mListener != null)
            mListener.onFinish();
    }

    /**
     * Takes over the bitmap: onClick, clearBitmap and destory recycle it later, so the caller must
     * not draw it after those calls.
     */
    public void setBitmap(Bitmap bitmap) {
        this.zooIn_bmp = bitmap;
        zoominV.setScaleType(ImageView.ScaleType.FIT_CENTER);
        zoominV.setImageBitmap(zooIn_bmp);
    }

    public void setBitmapByUrl(final String url) {
        // Releases any bitmap from setBitmap first, so the field cannot point at an image the view
        // no longer shows.
        destory();
        final DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
        final int screenWidth = dm.widthPixels;
        final int screenHeight = dm.heightPixels;

        // Glide scales with fitCenter and shows the cover placeholder until the load ends.
        Glide.with(zoominV)
                .load(url)
                .fitCenter()
                .placeholder(R.drawable.cover_back_bg)
                .listener(new RequestListener<android.graphics.drawable.Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, com.bumptech.glide.request.target.Target<android.graphics.drawable.Drawable> target, boolean isFirstResource) {
                        SystemManager.dbgLog("View", "Glide onError fallback to ImageLoader");

                        // On failure the URL is retried with ImageLoader, which is passed the
                        // screen height and then the width, in that order.
                        ImageLoader.getInstance(getContext()).DisplayImage(url, R.drawable.cover_back_bg,
                                zoominV, new float[]{screenHeight, screenWidth});
                        // Returning true tells Glide the failure is handled, so Glide does not
                        // apply its own failure handling to the target.
                        return true;
                    }
                    @Override
                    public boolean onResourceReady(android.graphics.drawable.Drawable resource, Object model, com.bumptech.glide.request.target.Target<android.graphics.drawable.Drawable> target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                        // Returning false lets Glide put the loaded drawable into zoominV itself.
                        return false;
                    }
                })
                .into(zoominV);
    }

    public void clearBitmap() {
        Drawable mDrawable = zoominV.getDrawable();
        if (mDrawable != null) {
            // Detaching the callback stops the old drawable from invalidating this view after it
            // is removed.
            mDrawable.setCallback(null);
        }
        zoominV.setImageBitmap(null);

        if (zooIn_bmp != null) {
            // The field is not nulled here, so the isRecycled check keeps a second clear from
            // recycling the same bitmap twice.
            if (!zooIn_bmp.isRecycled()) {
                zooIn_bmp.recycle();
            }
        }
        if (mListener != null)
            mListener.onFinish();
    }

    /**
     * Releases the image like clearBitmap but also nulls the field and does not call onFinish, so
     * it can run before a new load without closing the view.
     */
    public void destory() {
        Drawable mDrawable = zoominV.getDrawable();
        if (mDrawable != null) {
            mDrawable.setCallback(null);
        }
        zoominV.setImageBitmap(null);
        if (zooIn_bmp != null) {
            if (!zooIn_bmp.isRecycled()) {
                zooIn_bmp.recycle();
            }
        }
        zooIn_bmp = null;
    }
}
