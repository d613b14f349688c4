package com.cyvoria.eReader;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import androidx.appcompat.app.AppCompatActivity;
import androidx.loader.app.LoaderManager;
import com.cyvoria.eReader.util.PlayerManager;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.Objects;

public class MainActivityV5 extends AppCompatActivity implements OnFragmentAction, LoaderManager.LoaderCallbacks<Cursor> {

    private static PlayerManager playerManager;
    private Bitmap mCoverBitmap;

    /**
     * Downloads a cover image off the UI thread and hands it to the activity, then refreshes the
     * audio notification to match the player state.
     */
    public class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        private final static String LOG_E_TAG = "DownloadImageTask";
        /**
         * Held weakly so a pending download does not keep a destroyed activity alive;
         * onPostExecute drops the result once it is collected.
         */
        private final WeakReference<MainActivityV5> activityWeakRef;

        public DownloadImageTask(MainActivityV5 activity) {
            this.activityWeakRef = new WeakReference<>(activity);
        }

        protected Bitmap doInBackground(String... urls) {
            String urlDisplay = urls[0];
            Bitmap coverImg = null;
            try {
                InputStream in = new URL(urlDisplay).openStream();
                coverImg = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                // requireNonNull throws if the exception has no message, and that throw escapes
                // the catch.
                Log.e(LOG_E_TAG, Objects.requireNonNull(e.getMessage()));
                e.printStackTrace();
            }
            // Null when the URL cannot be opened or the stream does not decode as an image.
            return coverImg;
        }

        protected void onPostExecute(Bitmap result) {
            MainActivityV5 activity = activityWeakRef.get();
            if (activity != null) {
                if (result != null) {
                    // The old bitmap is recycled before being replaced, so nothing else may still
                    // be drawing it.
                    if (activity.mCoverBitmap != null) {
                        activity.mCoverBitmap.recycle();
                        activity.mCoverBitmap = null;
                    }
                    activity.mCoverBitmap = result;
                } else {
                    // A failed download clears the old cover rather than keeping it.
                    if (activity.mCoverBitmap != null) {
                        activity.mCoverBitmap.recycle();
                        activity.mCoverBitmap = null;
                    }
                }
                if (playerManager != null) {
                    String notificationAction = "action_audio_book_play";
                    // A stopped player gets its notification cancelled; a running one shows pause
                    // while playing and play otherwise.
                    if (playerManager.isRunning()) {
                        if (playerManager.isPlaying()) {
                            notificationAction = "action_audio_book_pause";
                        }
                        buildAudioNotification(notificationAction);
                    } else {
                        cancelAudioNotification();
                    }
                }
            }
        }
    }

    private static class BookInfoWrapper {
        private final String categoryId;
        private final String productId;

        public BookInfoWrapper(String catId, String prodId) {
            categoryId = catId;
            productId = prodId;
        }

        public String categoryId() {
            return categoryId;
        }

        public String productId() {
            return productId;
        }
    }

    public interface AudioPlayerUpdateProgressListener {
        void updateProgress(long currentPosition, long duration);
    }
}
