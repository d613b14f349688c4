/*
 * Sends sync-note images from the server through Picasso into an ImageView and saves each one as a
 * PNG under the personal bookmark, memo or paint directory. One instance, created by getInstance,
 * owns two Picasso clients. Each client is built on an OkHttp client that adds the server's
 * headers to every request. loadAndSaveImage and loadBookTuYaImages build the image URL from the
 * sync ID and pass an ImageTarget to Picasso. The target sets the bitmap, writes the file on a new
 * thread and asks SyncNotesLogic to record the file name. loadUrls is shared by callers and those
 * threads, and every access to it locks on the instance.
 */
package com.cyvoria.eReader.syncNotes;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.business.logic.SyncNotesLogic;
import com.cyvoria.eReader.manager.BookManager;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.communication.PisApiURL;
import com.cyvoria.eReader.manager.communication.RequestRunnable;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.util.FileUtil;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.logging.HttpLoggingInterceptor;

/**
 * About: picasso 圖片加載查找
 */
public class SyncNotesPicasso {

    /**
     * Connect, read and write timeouts are in milliseconds, so each one is 30 seconds;
     * getOkHttpClient applies them to every client it builds.
     */
    protected static final int CONNECTION_TIMEOUT = 30000;
    protected static final int READ_TIMEOUT = 30000;
    protected static final int WRITE_TIMEOUT = 30000;
    /**
     * Created lazily; getInstance is synchronized on the class, so concurrent first calls still
     * build only one instance.
     */
    private static SyncNotesPicasso syncPicasso;
    /**
     * mPicasso serves the remote sync-note images, including the blocking pathImg fetch in
     * ImageTarget, and clearTarget cancels on it; mPicassoLocal is used only by loadFile.
     */
    private final Picasso mPicasso;
    private final Picasso mPicassoLocal;
    /**
     * Both URLs and sync IDs are used as keys here: the duplicate check in loadAndSaveImage looks
     * up the URL, while puts, removals and the preload check use the sync ID, so a URL check only
     * matches an entry whose key is that URL.
     */
    private final HashMap<String, String> loadUrls = new HashMap<>();

    public static synchronized SyncNotesPicasso getInstance() {
        if (syncPicasso == null) {
            syncPicasso = new SyncNotesPicasso();
        }
        return syncPicasso;
    }

    private SyncNotesPicasso() {
        // Each client gets its own OkHttpClient from getOkHttpClient, so both send the same
        // headers and timeouts but share neither a connection pool nor a Picasso memory cache.
        mPicasso = new Picasso.Builder(HBApplication.getAppContext())
                .downloader(new OkHttp3Downloader(getOkHttpClient()))
                .build();
        mPicassoLocal = new Picasso.Builder(HBApplication.getAppContext())
                .downloader(new OkHttp3Downloader(getOkHttpClient()))
                .build();
    }

    // 以本機用的 Picasso 載入圖片
    public void loadFile(String url, ImageView targetImageView, boolean isNoCache) {
        // With isNoCache set, Picasso neither reads nor stores the bitmap in its memory cache, so
        // the image is decoded from its source on every call.
        Picasso picassoLocal = mPicassoLocal;
        if (isNoCache) {
            picassoLocal.load(url)
                    .placeholder(R.drawable.cover_white_bg)
                    .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                    .into(targetImageView);
        } else {
            picassoLocal.load(url)
                    .placeholder(R.drawable.cover_white_bg)
                    .into(targetImageView);
        }
    }

    // 下載同步筆記圖片並存檔
    public void loadAndSaveImage(String syncId, BookDBManager.SyncNoteType syncNoteType, ImageView targetImageView) {
        // The URL is built and loadUrls is checked under the instance lock, which is the same lock
        // the target callbacks and save threads take.
        synchronized (this) {
            String url;
            // Bookmark, memo and draw-line images use the /image endpoint, while doodles use
            // /finalImg; any other note type returns without loading. For example, a BookMemo with
            // sync ID s1 loads the memo base URL followed by s1/image.
            if (syncNoteType == BookDBManager.SyncNoteType.BookMark) {
                url = PisApiURL.GetSyncUserBookMark() + syncId + "/image";
            } else if (syncNoteType == BookDBManager.SyncNoteType.BookMemo) {
                url = PisApiURL.GetSyncUserBookMemo() + syncId + "/image";
            } else if (syncNoteType == BookDBManager.SyncNoteType.BookDrawLine) {
                url = PisApiURL.GetSyncUserBookDrawLine() + syncId + "/image";
            } else if (syncNoteType == BookDBManager.SyncNoteType.BookTuYa) {
                url = PisApiURL.GetSyncUserBookTuYa() + syncId + "/finalImg";
            } else {
                return;
            }
            if (!loadUrls.containsKey(url)) {
                // Skipping the memory cache makes each call download again instead of reusing a
                // bitmap held in memory. The target's constructor tags the view with itself, so it
                // replaces any earlier target on that view.
                mPicasso.load(url)
                        .placeholder(R.drawable.cover_white_bg)
                        .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                        .into(new ImageTarget(SystemManager.getInstance().getCurrentUser(), syncId, syncNoteType, targetImageView));
            }
        }
    }

    // 塗鴉圖片預載
    public synchronized void loadBookTuYaImages(String userId, String syncId) {
        // Preloads a doodle's final image without showing it. The target gets a throwaway
        // ImageView and exists only to save the file.
        String url = PisApiURL.GetSyncUserBookTuYa() + syncId + "/finalImg";
        // A sync ID that is already in loadUrls means a preload for it is still pending. The entry
        // is removed when the load fails or when the save thread ends.
        if (loadUrls.containsKey(syncId)) {
            return;
        }
        mPicasso.load(url)
                .placeholder(R.drawable.cover_white_bg)
                .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                .into(new ImageTarget(userId, syncId, BookDBManager.SyncNoteType.BookTuYa));
        // Stored under syncId, which the containsKey(syncId) check above looks up.
        loadUrls.put(syncId, url);
    }

    /**
     * Every request carries a fixed set of Pis-* headers for the app, its version, the OS, the
     * signed-in account and the device. The account and device values are read per request, so a
     * change of user applies to later downloads.
     */
    private static OkHttpClient getOkHttpClient() {
        return new OkHttpClient.Builder()
                .connectTimeout(CONNECTION_TIMEOUT, TimeUnit.MILLISECONDS)
                .writeTimeout(WRITE_TIMEOUT, TimeUnit.MILLISECONDS)
                .readTimeout(READ_TIMEOUT, TimeUnit.MILLISECONDS)
                .addInterceptor(chain -> {
                    Request original = chain.request();

                    Request request = original.newBuilder()
                            .header("User-Agent", "Your-App-Name") // 告訴服務器關於您自己
                            .header("Accept", "application/vnd.yourapi.v1.full+json") // 告訴服務器您期望的 responses 是哪種格式的內容
                            .header("Accept", "Application/pis.json-v2")
                            .header("Pis-App", RequestRunnable.PIS_APP_VALUE)
                            .header("Pis-Ver", RequestRunnable.PIS_VER_VALUE)
                            .header("Pis-Os", "Android")
                            .header("Pis-Acct", SystemManager.getInstance().getCurrentUser())
                            .header("Pis-Vendor", SystemManager.getInstance().getBrand())
                            .header("Pis-Model", SystemManager.getInstance().getModel())
                            .header("Pis-OsVer", SystemManager.getInstance().getOSVersion())
                            .method(original.method(), original.body())
                            .build();

                    return chain.proceed(request);
                })
                .addInterceptor(new HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BASIC))// level: BASIC 每個請求一行顯示
                .build();
    }

    /**
     * Picasso callback for one sync note. The view's tag points back at this target, which marks
     * which target currently owns the view. It also keeps the target strongly reachable, because
     * Picasso holds Target instances only through a weak reference.
     */
    private class ImageTarget implements Target {

        private final String mUserId;
        private final String mSyncId;
        private final BookDBManager.SyncNoteType mType;
        private final ImageView mView;
        /**
         * Both constructors set this to true, so every loaded bitmap goes through the save step.
         */
        private final boolean isSaveBmp;

        /**
         * Used for preloads; the throwaway view gives the target a place to hang its tag.
         */
        public ImageTarget(String userId, String syncId, BookDBManager.SyncNoteType type) {
            mUserId = userId;
            mSyncId = syncId;
            mType = type;
            mView = new ImageView(HBApplication.getAppContext());// 暫用，不秀出圖片
            isSaveBmp = true;
            mView.setTag(this);
        }

        public ImageTarget(String userId, String syncId, BookDBManager.SyncNoteType type, ImageView view) {
            mUserId = userId;
            mSyncId = syncId;
            mType = type;
            mView = view;
            isSaveBmp = true;
            mView.setTag(this);
        }


        @Override
        public void onPrepareLoad(Drawable drawable) {
            if (mView != null) {
                Object object = mView.getTag();
                ImageTarget target = (object != null) ? (ImageTarget) object : null;

                // The placeholder is shown only if the view's current target is for the same sync
                // ID, so a reused view that shows another note keeps its image.
                if (target != null && Objects.equals(target.mSyncId, mSyncId)) {
                    mView.setImageDrawable(drawable);
                }
            }
        }

        @Override
        public void onBitmapFailed(Exception e, Drawable drawable) {
            // On failure the sync ID is dropped from loadUrls, so a later preload can try it
            // again.
            synchronized (SyncNotesPicasso.this) {
                if (loadUrls != null && loadUrls.containsKey(mSyncId)) {
                    loadUrls.remove(mSyncId);
                }
            }
            clearTarget();
        }

        @Override
        public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
            if (mView != null && mView.getTag() == this) {
                // Sets the bitmap only while this target still owns the view.
                mView.setImageBitmap(bitmap);
            }
            // The save path is the sync ID appended to the bookmark, memo or paint directory. Draw
            // lines and other types get no path, so their thread only clears loadUrls.
            if (isSaveBmp) {
                final String path;
                if (mType == BookDBManager.SyncNoteType.BookMark) {
                    path = BookManager.getInstance().getPersonalBookMarkDir() + mSyncId;
                } else if (mType == BookDBManager.SyncNoteType.BookMemo) {
                    path = BookManager.getInstance().getPersonalBookMemoDir() + mSyncId;
                } else if (mType == BookDBManager.SyncNoteType.BookDrawLine) {
                    path = null;
                } else if (mType == BookDBManager.SyncNoteType.BookTuYa) {
                    path = BookManager.getInstance().getPersonalBookPaintDir() + mSyncId;
                } else {
                    path = null;
                }

                // File I/O, PNG compression and the blocking pathImg download run on a new thread
                // that captures the bitmap. clearTarget below runs right away and does not wait
                // for the thread.
                new Thread(() -> {
                    String finalPath = path;
                    boolean needRename = false;
                    if (finalPath != null) {
                        FileOutputStream ostream = null;
                        try {
                            File file = new File(finalPath);
                            // Any old file is removed first. If the bitmap is null or recycled,
                            // nothing new is written and needRename stays false, so the database
                            // is not updated.
                            if (file.exists()) {
                                file.delete();
                            }
                            if (bitmap != null && !bitmap.isRecycled()) {
                                file.createNewFile();
                                ostream = new FileOutputStream(finalPath);
                                // PNG is lossless and ignores the quality value of 100. Only a
                                // successful compress marks the file for the database update.
                                if (bitmap.compress(Bitmap.CompressFormat.PNG, 100, ostream)) {
                                    needRename = true;
                                }
                            }

                            if (needRename) {
                                if (mType != BookDBManager.SyncNoteType.BookTuYa) {
                                    SyncNotesLogic.getInstance().updateSyncNotesFileName(mUserId, mType, mSyncId);
                                } else {
                                    // 下載塗鴉路徑圖，並將檔名儲存至資料庫
                                    finalPath = BookManager.getInstance().getPersonalBookPaintDir() + mSyncId + "_tuya";
                                    String pathUrl = PisApiURL.GetSyncUserBookTuYa() + mSyncId + "/pathImg";

                                    file = new File(finalPath);
                                    if (file.exists()) {
                                        file.delete();
                                    }
                                    Bitmap pathImg;
                                    // Picasso's get() blocks until the bitmap is downloaded, which
                                    // is why it runs on this worker thread. A failure throws into
                                    // the catch below and skips the database update.
                                    pathImg = mPicasso.load(pathUrl).get();
                                    // Closes the final image's stream before the variable is
                                    // reused, so finally has only the path image stream left to
                                    // close.
                                    FileUtil.safeClose(ostream);
                                    ostream = new FileOutputStream(finalPath);
                                    if (pathImg.compress(Bitmap.CompressFormat.PNG, 100, ostream)) {
                                        SyncNotesLogic.getInstance().updateSyncNotesFileName(mUserId, mType, mSyncId);
                                    }
                                    synchronized (SyncNotesPicasso.this) {
                                        // The entry made here is removed again by the cleanup at
                                        // the end of this thread.
                                        loadUrls.put(mSyncId, pathUrl);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            FileUtil.safeClose(ostream);
                        }
                    }
                    // Runs whether saving succeeded, failed or threw, so the sync ID always leaves
                    // loadUrls once this thread finishes.
                    synchronized (SyncNotesPicasso.this) {
                        if (loadUrls != null && loadUrls.containsKey(mSyncId)) {
                            loadUrls.remove(mSyncId);
                        }
                    }
                }).start();
            }
            // Releases the view and the Picasso request as soon as the bitmap arrives; the save
            // thread already holds the bitmap and the fields it needs.
            clearTarget();
        }

        private void clearTarget() {
            // Clears the tag only if this target still owns the view, so a newer target set on the
            // same view stays in place. cancelRequest then drops Picasso's pending action for this
            // target.
            if (mView != null && mView.getTag() == this) {
                mView.setTag(null);
            }
            if (mPicasso != null) {
                mPicasso.cancelRequest(this);
            }
        }
    }
}
