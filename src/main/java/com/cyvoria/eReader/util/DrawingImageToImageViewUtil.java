/*
 * Builds a 3×3 collage from up to nine image URLs, shows it in an ImageView and keeps finished
 * collages in an in-memory LRU cache keyed by a hash of the URLs. drawToImageView works out the
 * key and shows a cached bitmap at once; on a miss it starts a background task. That task fills a
 * map through the shared static ImageLoader, draws scaled thumbnails into a grid sized from the
 * view's layout params, then on the UI thread caches the collage only if complete, sets it and
 * refreshes the adapter. The singleton holds one cache for all callers, and clearCache drops the
 * loader so the next task fetches a fresh instance.
 */
package com.cyvoria.eReader.util;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.collection.LruCache;
import androidx.cursoradapter.widget.CursorAdapter;

import com.cyvoria.eReader.util.imageloader.ImageLoader;

import java.util.Arrays;
import java.util.LinkedHashMap;

public class DrawingImageToImageViewUtil {
    private static String LOGTAG = "DrawingImageToImageViewUtil";
    private Context mContext;
    private static DrawingImageToImageViewUtil thumbutil = null;
    private static ImageLoader imageLoader = null;
    private LruCache<Integer, Bitmap> thumbCache;

    private DrawingImageToImageViewUtil(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        int memClass = activityManager.getMemoryClass();
        // The budget is a sixteenth of the app's memory class, in bytes; for example, memClass 192
        // gives 1024*1024*192/16 = 12,582,912 bytes.
        final int cacheSize = 1024 * 1024 * memClass / 16;

        thumbCache = new LruCache<Integer, Bitmap>(cacheSize){
            @Override
            protected int sizeOf(Integer key, Bitmap bitmap) {
                // Measuring entries in bytes makes the cache limit a byte budget rather than an
                // entry count.
                return bitmap.getRowBytes() * bitmap.getHeight();
            }
        };

        mContext = context;
    }

    /**
     * Not synchronized; the first context passed is the one kept, and contexts in later calls are
     * ignored here.
     */
    public static DrawingImageToImageViewUtil getInst(Context context) {
        if (thumbutil == null) {
            thumbutil = new DrawingImageToImageViewUtil(context);
        }
        return thumbutil;
    }

    public void drawToImageView(Context context, ImageView imageView, String[] imageURL, String imageURLString,
                                CursorAdapter cursorAdapter) {
        // An absent list, or one whose first entry is empty, clears the view and starts no task.
        if (imageURL == null || imageURL.length == 0 || imageURL[0].equals(""))
        {
            imageView.setImageBitmap(null);
            return;
        }

        int hashkey;
        // Only the first nine URLs feed the key, matching the nine grid cells, so lists that share
        // their first nine entries share one cached collage.
        if (imageURL.length > 9){
            StringBuilder temp = new StringBuilder();
            for (int i=0; i< 9; i++)
                temp.append(imageURL[i]).append(", ");
            hashkey = temp.toString().hashCode();
        }
        else{
            hashkey = Arrays.toString(imageURL).hashCode();
        }
        Bitmap bitmap = thumbCache.get(hashkey);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            Log.d(LOGTAG, "Cache hit!!");
        } else {
            Log.d(LOGTAG, "Cache NOT hit!!");
            // Each miss starts a new task; the result is set on whatever view was passed, even if
            // that view has since been rebound.
            DrawImageThumbsTask task = new DrawImageThumbsTask(context, imageView, imageURL, hashkey, cursorAdapter);
            task.execute();
        }
    }

    // clear the ImageLoader cache and release the loader
    public static void clearCache(){
        if (imageLoader != null){
            imageLoader.clearCache();
            imageLoader = null;
        }
    }

    private class DrawImageThumbsTask extends AsyncTask<Void, Void, Bitmap> {
        private Context context;
        private ImageView imageView;
        private String[] imageURL;
        private int hashkey;
        private CursorAdapter cursorAdapter;
        /**
         * Set only when every requested image was in the map; onPostExecute reads it to decide on
         * caching and the adapter refresh.
         */
        private boolean complete = false;

        public DrawImageThumbsTask(Context context, ImageView imageView, String[] imageURL, int hashkey, CursorAdapter cursorAdapter) {
            this.context = context;
            this.imageView = imageView;
            this.imageURL = imageURL;
            this.hashkey = hashkey;
            this.cursorAdapter = cursorAdapter;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            // total 3*3 image group
            int retina_offset = 6;

            // setup offsets
            int[] xImageOffsets = {retina_offset, 0, 0};
            int[] yImageOffsets = {retina_offset, 0, 0};

            // create a empty image with transparent background
            android.view.ViewGroup.LayoutParams param = imageView.getLayoutParams();
            // The view needs explicit positive layout sizes, because createBitmap rejects values
            // such as MATCH_PARENT (-1) or WRAP_CONTENT (-2).
            int width = param.width;
            int height = param.height;

            // size of each thumbnail cell
            int thumbWidth = (width - 3*retina_offset)/3;
            // Three 6-pixel margins are removed before splitting into three cells; for example,
            // width 300 gives (300-18)/3 = 94.
            int thumbHeight = (height - 3*retina_offset)/3;

            // calculate to-be-thumbnail image offset
            xImageOffsets[1] = thumbWidth + 9;
            xImageOffsets[2] = thumbWidth*2 + 12;

            yImageOffsets[1] = thumbHeight + 9;
            yImageOffsets[2] = thumbHeight*2 + 12;

            Bitmap source = Bitmap.createBitmap(width, height,
                    Bitmap.Config.ARGB_4444);
            Canvas canvas = new Canvas(source);

            imageLoader = ImageLoader.getInstance(context);
            LinkedHashMap<String, Bitmap> bmap_map = new LinkedHashMap<String, Bitmap>();
            int image_count = 9;
            int imageArrayLength = imageURL.length;

            if (imageArrayLength < image_count) {
                image_count = imageArrayLength;
            }

            for (int i = 0; i < image_count; i++) {
                // The index is appended to each key so that repeated URLs get separate map
                // entries; the size check below counts the entries present once this loop has
                // ended.
                imageLoader.DisplayImage(imageURL[i]+String.valueOf(i), bmap_map);
            }

            Bitmap bmp;
            int x = 0;
            // The collage is drawn only if every requested image was loaded; otherwise the blank
            // transparent bitmap is returned but not cached.
            if (bmap_map.size() == image_count) {
                complete = true;
                // Cell i goes to column i%3 and row i/3; for example, i = 4 with the 300-pixel
                // case is drawn at (103, 103).
                for (int i = 0; i < bmap_map.size(); i++) {
                    bmp = bmap_map.get(imageURL[i]+ String.valueOf(i));
                    if (bmp != null){
                        // extract to-be-thumbnail image from this image
                        bmp = ThumbnailUtils.extractThumbnail(bmp, thumbWidth, thumbHeight);
                        
                        // draw in the source image based on input x, y
                        x = i%3;
                        canvas.drawBitmap(bmp, xImageOffsets[x], yImageOffsets[i/3], null);
                        canvas.save();
                        // The scaled thumbnail has already been drawn onto the canvas, so it is
                        // recycled at once to free its pixels.
                        bmp.recycle();
                        System.gc();
                    }
                }
            }

            return source;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // An incomplete collage is still shown but is not cached, so the next bind for the
            // same URLs misses and tries again.
            if (complete)
                thumbCache.put(hashkey, result);

            imageView.setImageBitmap(result);
            imageView.invalidate();
            // The refresh makes the adapter rebind its rows, which then find the completed collage
            // in the cache.
            if (complete && cursorAdapter != null)
                cursorAdapter.notifyDataSetChanged();

            super.onPostExecute(result);
        }
    }
}
