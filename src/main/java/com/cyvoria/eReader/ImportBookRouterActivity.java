/*
 * Takes a VIEW intent that carries a book file, copies the file into the current user's import
 * directory, starts the book import and then hands off to SplashActivity. The URI scheme and host
 * pick the route: content URIs are streamed through the content resolver, paths under shared
 * storage are copied through FileUtil into a temporary file named by the file name's hash and then
 * renamed into place, and http/https links are queued as system downloads. A background thread
 * polls the static isRequestPermissionNow flag every 100 ms for about ten seconds at most, then
 * posts a redirect message to MyHandler and finishes the activity. When permission results arrive,
 * onRequestPermissionsResult retries the copy from the saved filePath or
 * sourceFilePath/destinationFilePath fields and clears the flag.
 */
package com.cyvoria.eReader;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.OpenableColumns;
import android.widget.Toast;

import com.cyvoria.eReader.business.logic.BookImportLogic;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.manager.BookManager;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.util.FileUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.Objects;

public class ImportBookRouterActivity extends Activity {

    private final String TAG = ImportBookRouterActivity.class.getSimpleName();

    /**
     * Extra key set to true on the intent sent to SplashActivity, both directly and inside a
     * Bundle, to mark that routing is done.
     */
    public static final String IMPORT_BOOK_ROUTER_EVENT_DONE = "importBookRouterEventDone";
    private Intent mIntent;
    /**
     * Set only by the content-scheme fallback, to the URI path; request code 1 in
     * onRequestPermissionsResult passes it to FileUtil.startDownload.
     */
    private String filePath = "";
    /**
     * Static state shared by the waiting thread, MyHandler and the permission callback: while it
     * is true the thread keeps waiting and the handler skips the redirect.
     */
    public static boolean isRequestPermissionNow = false;
    public static int MSG_REDIRECT_ACTIVITY = 1234;
    private Handler mHandler;

    /**
     * Saved by the two shared-storage content branches before they copy, so that permission
     * request code 2 can repeat the same copy.
     */
    private String sourceFilePath = "";
    private String destinationFilePath = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created on the UI thread, so redirect messages are handled on the main looper.
        mHandler = new MyHandler(this);

        //收到要匯入的文件
        if (Intent.ACTION_VIEW.equals(getIntent().getAction())) {
            Intent intent = getIntent();
            mIntent = intent;
            // The copy runs synchronously on the UI thread before the wait thread starts.
            getAttachmentFile(intent);
            updateBookShelf();
            // 等待權限請求結束（最多約 10 秒）後再轉頁
            new Thread(() -> {
                int count = 0;
                // A do-while always sleeps once: with the flag false it waits 100 ms, count
                // becomes 1 and the loop ends; with the flag held true it stops after 101 sleeps,
                // about 10.1 s.
                do {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                    count++;

                } while (isRequestPermissionNow && count <= 100);
                // Cleared even on timeout, so MyHandler will redirect.
                isRequestPermissionNow = false;

                runOnUiThread(() -> mHandler.sendEmptyMessage(MSG_REDIRECT_ACTIVITY));
                // Called from the worker thread right after posting the message; the redirect
                // itself runs later on the UI thread.
                finish();

            }).start();
        }
    }

    /**
     * Picks a route from the scheme: content, then file, then http/https. Any other scheme, or a
     * null data URI, imports nothing.
     */
    private void getAttachmentFile(Intent intent) {

        if (ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(intent.getScheme())) {
            //  從 Gmail、雲端硬碟、dropbox等

            Uri dataUri = intent.getData();
            if (dataUri != null) {
                // 處理 dataUri
                if (dataUri.getHost() != null && (
                        dataUri.getHost().equalsIgnoreCase("gmail-ls")
                        || dataUri.getHost().equalsIgnoreCase("com.google.android.gm.sapi")
                        || dataUri.getHost().equalsIgnoreCase("com.dropbox.android.FileCache")
                )) {
                    // For this fixed set of provider hosts the name comes from the DISPLAY_NAME
                    // column, and an empty or null name skips the import.
                    String fileName = getAttachmentFileName(dataUri);
                    if (fileName != null && !fileName.isEmpty()) {
                        handleAttachmentFile(dataUri, fileName);
                    }
                } else if (dataUri.toString().contains("/storage/emulated")) {
                    // 本機儲存空間的檔案
                    String sdCardDir = dataUri.toString().substring(dataUri.toString().indexOf("/storage/emulated"));
                    String sdCardPath = null;
                    try {
                        sdCardPath = URLDecoder.decode(sdCardDir, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        throw new RuntimeException(e);
                    }
                    File sourceFile = new File(sdCardPath);
                    String fileName = sourceFile.getName();
                    // The temporary name is the prefix plus the hash of the file name, which can
                    // be negative (for example "...-1234567"); the final name is the prefix plus
                    // the file name itself.
                    String cacheFileAbsolutePath = BookManager.getInstance().getDirBookImportForUser() + fileName.hashCode();
                    File cacheFile = new File(cacheFileAbsolutePath);
                    String fileAbsolutePath = BookManager.getInstance().getDirBookImportForUser() + fileName;
                    // Copies only when the source exists, no temporary file with this hash name is
                    // already present, and the canonical path is under shared storage.
                    if (sourceFile.exists() && !cacheFile.exists() && isUnderSharedStorage(sourceFile)) {
                        try {
                            // Kept for the request code 2 callback, which repeats exactly this
                            // copy and rename.
                            sourceFilePath = sdCardPath;
                            destinationFilePath = cacheFileAbsolutePath;
                            if (FileUtil.handleLocalFileCopy(this, sdCardPath, cacheFileAbsolutePath)) {
                                // The file gets its real name only after a complete copy, and the
                                // import starts only if both the copy and the rename succeed.
                                if (cacheFile.renameTo(new File(fileAbsolutePath))) {

                                    BookImportLogic.getInstance().startExecuteBookImport(SystemManager.getInstance().getCurrentUser());

                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Runs in every outcome; after a successful rename the temporary file no
                        // longer exists, so this returns false.
                        cacheFile.delete();
                    }

                } else if (Uri.decode(dataUri.toString()).contains("/storage/emulated")) {
                    // The steps match the branch above, but the match is made on the Uri.decode
                    // form, for URIs whose raw string holds the path encoded, such as
                    // "%2Fstorage%2Femulated"; the cut string is then decoded again with
                    // URLDecoder.
                    String sdCardDir = Uri.decode(dataUri.toString());
                    sdCardDir = sdCardDir.substring(sdCardDir.indexOf("/storage/emulated"));
                    String sdCardPath = null;
                    try {
                        sdCardPath = URLDecoder.decode(sdCardDir, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        throw new RuntimeException(e);
                    }
                    File sourceFile = new File(sdCardPath);
                    String fileName = sourceFile.getName();
                    String cacheFileAbsolutePath = BookManager.getInstance().getDirBookImportForUser() + fileName.hashCode();
                    File cacheFile = new File(cacheFileAbsolutePath);
                    String fileAbsolutePath = BookManager.getInstance().getDirBookImportForUser() + fileName;
                    if (sourceFile.exists() && !cacheFile.exists() && isUnderSharedStorage(sourceFile)) {
                        try {
                            sourceFilePath = sdCardPath;
                            destinationFilePath = cacheFileAbsolutePath;
                            if (FileUtil.handleLocalFileCopy(this, sdCardPath, cacheFileAbsolutePath)) {
                                if (cacheFile.renameTo(new File(fileAbsolutePath))) {

                                    BookImportLogic.getInstance().startExecuteBookImport(SystemManager.getInstance().getCurrentUser());

                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        cacheFile.delete();
                    }

                } else {
                    // Only PDF and EPUB MIME types go on; any other type imports nothing.
                    if (intent.getType() != null &&
                            (Objects.equals(intent.getType(), "application/pdf")
                                    || Objects.equals(intent.getType(), "application/epub+zip"))) {

                        // Writes the file straight into the import directory under its provider
                        // name; when that file exists the import starts and the method returns
                        // before the fallback.
                        if (isGoogleDrive(dataUri)) {
                            try {
                                // save file into import dir
                                File googleDriveFile = saveFileIntoExternalStorageByUri(this, dataUri);
                                if (googleDriveFile != null) {
                                    if (googleDriveFile.exists()) {
                                        BookImportLogic.getInstance().startExecuteBookImport(SystemManager.getInstance().getCurrentUser());
                                        return;
                                    }
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            // Any other content URI with a path uses the same stream copy as the
                            // attachment hosts and returns, so the fallback below runs only after
                            // a failed Drive save or when there is no path.
                            Uri dataUri2 = intent.getData();
                            if (dataUri2 != null && dataUri2.getPath() != null) {

                                String fileName = getAttachmentFileName(dataUri);
                                if (fileName != null && !fileName.isEmpty()) {
                                    handleAttachmentFile(dataUri, fileName);
                                }
                                return;
                            }
                        }

                        // 如果上面無法解析檔案
                        Uri dataUri3 = intent.getData();
                        if (dataUri3 != null) {
                            // Kept for the request code 1 callback.
                            filePath = dataUri3.getPath();
                            FileUtil.handleFileCopy(this, dataUri3);
                        }

                    }
                }

            }

        } else if (ContentResolver.SCHEME_FILE.equalsIgnoreCase(intent.getScheme())) {
            // 本機檔案路徑

            Uri dataUri = intent.getData();
            if (dataUri != null) {
                // The file scheme uses copyFileFast from the raw path under the same guards as the
                // content branches, but it does not set sourceFilePath or destinationFilePath.
                String sdCardPath = dataUri.getPath();
                if (sdCardPath != null && sdCardPath.length() > 0) {
                    File sourceFile = new File(sdCardPath);
                    String fileName = sourceFile.getName();
                    String cacheFileAbsolutePath = BookManager.getInstance().getDirBookImportForUser() + fileName.hashCode();
                    File cacheFile = new File(cacheFileAbsolutePath);
                    String fileAbsolutePath = BookManager.getInstance().getDirBookImportForUser() + fileName;
                    if (sourceFile.exists() && !cacheFile.exists() && isUnderSharedStorage(sourceFile)) {
                        try {
                            if (FileUtil.copyFileFast(dataUri.getPath(), cacheFileAbsolutePath)) {
                                if (cacheFile.renameTo(new File(fileAbsolutePath))) {

                                    BookImportLogic.getInstance().startExecuteBookImport(SystemManager.getInstance().getCurrentUser());

                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        cacheFile.delete();
                    }
                }
            }

        } else if ("http".equalsIgnoreCase(intent.getScheme()) || "https".equalsIgnoreCase(intent.getScheme())) {

            // 從網址連結下載
            Uri dataUri = intent.getData();
            if (dataUri != null) {
                // Hands the link to the system DownloadManager, shown both in the downloads list
                // and as a notification.
                DownloadManager.Request request = new DownloadManager.Request(dataUri);
                // 在系統下載清單中顯示
                request.setVisibleInDownloadsUi(true);

                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);

                String arg = dataUri.getPath();
                if (arg != null && arg.length() > 0) {

                    // The last path segment becomes the file name: "/books/a.epub" gives "a.epub",
                    // and a path ending in '/' gives "".
                    String fileName = arg.substring(arg.lastIndexOf('/') + 1, arg.length());

                    // The download goes to the public external directory named by
                    // getBookImportDirName, not the per-user import directory used elsewhere.
                    request.setDestinationInExternalPublicDir(BookManager.getInstance().getBookImportDirName(), fileName);

                    DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                    long receiver = downloadManager.enqueue(request);

                    // Only the request id is passed on; no import is started here.
                    BookImportLogic.getInstance().setDownloadManagerReuestId(receiver);

                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 and 2 are handled; any other code only clears the flag at the end.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        //已獲取存儲權限，開始自動下載
        if (requestCode == 1) {  // 下載檔案要申請
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                if (this.filePath != null && !this.filePath.isEmpty()) {

                    FileUtil.startDownload(this, this.filePath);

                }

            } else {
                Toast.makeText(this, "無法下載文件，未授予存儲權限", Toast.LENGTH_SHORT).show();

            }
        } else if (requestCode == 2){

            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Repeats the shared-storage copy from the saved fields, renames the copy to the
                // import directory plus the source file name, and starts the import; the temporary
                // file is deleted whatever the result.
                if (FileUtil.copyFileFast(sourceFilePath, destinationFilePath)) {
                    File cacheFile = new File(destinationFilePath);
                    String fileName = new File(sourceFilePath).getName();
                    String fileAbsolutePath = BookManager.getInstance().getDirBookImportForUser() + fileName;
                    if (cacheFile.renameTo(new File(fileAbsolutePath))) {

                        BookImportLogic.getInstance().startExecuteBookImport(SystemManager.getInstance().getCurrentUser());
                    }
                }
                new File(destinationFilePath).delete();
            } else {
                Toast.makeText(this, "無法下載文件，未授予存儲權限", Toast.LENGTH_SHORT).show();
            }

        }



        // Cleared on every result so that the waiting thread and MyHandler can go on.
        isRequestPermissionNow = false;

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void updateBookShelf() {
        // Called after the copy attempt, whatever its outcome.
        BookShelfLogic.getInstance().saveLastMenuPref("-14");
    }

    /**
     * Returns "" when the query yields no cursor or no rows, has no DISPLAY_NAME column, or
     * throws; returns null when the column value is null. Callers check for both.
     */
    private String getAttachmentFileName(Uri uri) {
        String displayName = "";
        try {
            Cursor cursor = getContentResolver().query(uri, null, null, null, null);

            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                        if (nameIndex >= 0) {
                            // Keeps only the last path component, so a provider name such as
                            // "dir/x.pdf" becomes "x.pdf" inside the import directory.
                            displayName = fileNameOnly(cursor.getString(nameIndex));
                        }
                    }
                } finally {
                    cursor.close();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();

        }

        return displayName;
    }

    /**
     * Streams the URI into the hash-named temporary file, renames it to the real name, starts the
     * import and shows a toast; it does nothing if that temporary file already exists.
     */
    private void handleAttachmentFile(Uri uri, String fileName) {

        String fileAbsolutePath = BookManager.getInstance().getDirBookImportForUser() + fileName;
        String tmpFileAbsolutePath = BookManager.getInstance().getDirBookImportForUser() + fileName.hashCode();

        File tmpFile = new File(tmpFileAbsolutePath);

        if (tmpFile.exists() == false) {
            InputStream inputStream = null;
            OutputStream outputStream = null;

            try {
                inputStream = this.getContentResolver().openInputStream(uri);
                outputStream = Files.newOutputStream(tmpFile.toPath());

                // Copies in 8 KB chunks until read returns -1 at end of stream.
                byte[] buffer = new byte[8192]; // 8KB buffer size

                int bytesRead;
                while (inputStream != null && (bytesRead = inputStream.read(buffer, 0, buffer.length)) != -1) {
                    outputStream.write(buffer, 0, bytesRead);
                }

                if (tmpFile.renameTo(new File(fileAbsolutePath))) {

                    BookImportLogic.getInstance().startExecuteBookImport(SystemManager.getInstance().getCurrentUser());

                    // Toasts must run on the UI thread; here the caller is already on it, so
                    // runOnUiThread runs the block at once.
                    runOnUiThread(() -> {

                        Toast.makeText(this, "檔案已下載至「書櫃」>「匯入的書」", Toast.LENGTH_LONG).show();

                    });

                }

            } catch (Exception e) {

                // Only IllegalStateException and IOException produce a toast; any other exception
                // is just logged.
                if (e instanceof IllegalStateException) {
                    runOnUiThread(() -> {

                        Toast.makeText(this, "匯入無法完成，請確認檔案是否被鎖定或毀損。", Toast.LENGTH_LONG).show();

                    });
                } else if (e instanceof IOException) {

                    runOnUiThread(() -> {

                        Toast.makeText(this, "匯入無法完成，請確認檔案是否毀損或者空間不足。", Toast.LENGTH_LONG).show();

                    });
                }

                e.printStackTrace();

            } finally {
                FileUtil.safeClose(outputStream);
                FileUtil.safeClose(inputStream);
                // Removes a partial copy after a failure; after a successful rename the file is
                // already gone.
                if (tmpFile.exists()) {
                    tmpFile.delete();
                }
            }

        }

    }


    public static boolean isGoogleDrive(Uri uri) {
        // Matches one exact provider authority, so other Drive authorities fall to the generic
        // content path.
        return "com.google.android.apps.docs.storage.legacy".equals(uri.getAuthority());
    }


    /**
     * Returns null when the resolver gives no stream; otherwise it overwrites any file of the same
     * name in the import directory and returns it.
     */
    static public File saveFileIntoExternalStorageByUri(Context context, Uri uri) throws Exception {
        final InputStream input = context.getContentResolver().openInputStream(uri);

        if (input != null) {
            BufferedOutputStream bos = null;
            try {
                // Used only to size the buffer: 0 gives an 8192-byte buffer, and 100000 gives a
                // 100000-byte buffer.
                int size = input.available(); // 该方法返回可以不受阻塞地从此输入流读取的字节数

                final File file = makeEmptyFileIntoExternalStorageWithTitle(getFileName(context, uri));
                if (file.exists()) {
                    file.delete();
                }

                BufferedInputStream bis = new BufferedInputStream(input);
                bos = new BufferedOutputStream(new FileOutputStream(file, false));

                byte[] buf = new byte[size > 0 ? size : 8192];
                int len = bis.read(buf);
                while (len != -1) {
                    bos.write(buf, 0, len);
                    len = bis.read(buf);
                }

                // Closes the streams before returning; the finally block's safeClose calls then
                // act on streams that are already closed.
                bos.flush();
                bos.close();
                bis.close();

                return file;
            } finally {
                FileUtil.safeClose(bos);
                FileUtil.safeClose(input);
            }
        } else {
            return null;
        }
    }

    @SuppressLint("Range")
    static public String getFileName(Context context, Uri uri) {
        String res = null;
        if (uri.getScheme().equals("content")) {
            Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        // If the column is missing, getColumnIndex returns -1 and getString
                        // throws; the exception is caught, res stays null, and the path fallback
                        // is used.
                        res = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    cursor.close();
                }
            }
        }
        if (res == null) {
            res = uri.getPath();
            int cut = res.lastIndexOf('/');
            if (cut != -1) {
                res = res.substring(cut + 1);
            }
        }
        return fileNameOnly(res);
    }

    private static boolean isUnderSharedStorage(File file) {
        try {
            // The canonical form resolves ".." and symbolic links before the prefix test, so
            // "/storage/emulated/0/../../data/x" fails.
            return file.getCanonicalPath().startsWith("/storage/emulated/");
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * null gives null, "." or ".." gives "", and anything else gives its last component, so
     * "a/b/c.epub" gives "c.epub".
     */
    private static String fileNameOnly(String name) {
        if (name == null) {
            return null;
        }
        String base = new File(name).getName();
        if (base.equals(".") || base.equals("..")) {
            return "";
        }
        return base;
    }

    static public File makeEmptyFileIntoExternalStorageWithTitle(String filename) {

        String absolutePath = BookManager.getInstance().getDirBookImportForUser();
        // Only builds the path; nothing is created on disk.
        File tmpFile = new File(absolutePath, filename);
        return tmpFile;
    }


    public static class MyHandler extends Handler {
        /**
         * A weak reference, so a queued message does not keep a finished activity from being
         * collected.
         */
        private final WeakReference<ImportBookRouterActivity> mActivity;

        public MyHandler(ImportBookRouterActivity activity) {
            mActivity = new WeakReference<>(activity);

        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (msg.what == MSG_REDIRECT_ACTIVITY) {

                // The waiting thread clears the flag before it sends, so this check passes unless
                // the flag is set again in between.
                if (isRequestPermissionNow == false) {
                    Intent intent = new Intent();

                    intent.setClass(mActivity.get(), SplashActivity.class);

                    intent.putExtra(IMPORT_BOOK_ROUTER_EVENT_DONE, true);

                    Bundle bundle = new Bundle();
                    bundle.putBoolean(IMPORT_BOOK_ROUTER_EVENT_DONE, true);
                    intent.putExtras(bundle);

                    mActivity.get().startActivity(intent);
                }
            }
        }
    }
}
