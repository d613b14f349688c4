package com.cyvoria.eReader.util;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class UriUtils {

    // 將URI轉為真實路徑
    public static String getRealPathFromURI(Context context, Uri uri , String pageFileName) {

        // 優先檢查特殊的 content URI 格式
        if (uri.getAuthority() != null && uri.getAuthority().contains("com.google.android.apps.photos.content")) {
            String path = copyFileFromGooglePhotos(context, uri, pageFileName);
            return path;

        }

        String realPath = null;

        // 檢查是否是 Document URI
        if (DocumentsContract.isDocumentUri(context, uri)) {
            String docId = DocumentsContract.getDocumentId(uri);

            // 檢查是否是下載或媒體類型
            if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
                // For a media ID like "image:42" the type is "image", and the result is the whole
                // images collection URI as a string, because the ID part is not appended.
                String type = docId.split(":")[0];
                Uri contentUri = null;

                if ("image".equals(type)) {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                }
                realPath = contentUri.toString();
            } else if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
                Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.parseLong(docId));
                realPath = contentUri.toString();
            }
        } else if ("content".equalsIgnoreCase(uri.getScheme())) {
            // Plain content URIs come back unchanged as strings, so callers must open them through
            // a ContentResolver, not as files.
            realPath = uri.toString();
        } else if ("file".equalsIgnoreCase(uri.getScheme())) {
            realPath = uri.getPath();
        }

        // Null means a document URI from another provider or a scheme other than content or file.
        if (realPath != null) {
            return realPath;
        }

        return null;
    }

    /**
     * Builds a path in the app's external Pictures directory from the provider's display name but
     * copies no data, so a file exists at that path only if something else wrote it.
     */
    public static String getImagePathFromUri(Context context, Uri uri) {
        String imagePath = null;

        // 1. 解析 URI, 構建新的檔案路徑
        // 2. 取得應用的專屬圖片存儲目錄
        // 這裡的 `getExternalFilesDir` 會返回應用專屬的外部儲存目錄

        // 3. 使用 `ContentResolver` 抓取圖片資訊
        String[] projection = { MediaStore.Images.Media.DISPLAY_NAME };
        try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
            // Only the first row is read, and a null cursor or no rows leaves the result null.
            if (cursor != null && cursor.moveToFirst()) {
                String fileName = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME));
                File imageFile = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), fileName);
                imagePath = imageFile.getAbsolutePath();
            }
        }

        return imagePath;
    }


    // 將 Google Photos 的圖片複製到應用專屬目錄
    private static String copyFileFromGooglePhotos(Context context, Uri uri , String pageFileName) {
        // 取得應用專屬的外部存儲目錄
        File imageDir = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), pageFileName+".jpg");


        // Deleting first makes the copy replace any earlier file for the same page.
        if (imageDir.exists()) {
            imageDir.delete();
        }

        // 用 ContentResolver 開啟 InputStream，並將圖片數據保存到外部存儲
        try (InputStream inputStream = context.getContentResolver().openInputStream(uri);
             FileOutputStream outputStream = new FileOutputStream(imageDir)) {

            // Copies in 4 KB chunks until read returns -1 at the end of the stream.
            byte[] buffer = new byte[4096];
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }

            // 回傳外部存儲檔案路徑
            return "file://" + imageDir.getAbsolutePath();

        } catch (Exception e) {
            // Any exception while opening or copying is printed, and the method then returns null.
            e.printStackTrace();
        }

        return null;
    }

    // 查詢檔案路徑欄位的方法
    private static String queryFilePath(Context context, Uri uri, String selection, String[] selectionArgs) {
        String path = null;
        // Only the DATA column, the provider's file-system path for a row, is requested, and
        // selection and selectionArgs let callers narrow the query to one row.
        String[] projection = { MediaStore.Images.Media.DATA };

        try (Cursor cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                // A provider without a DATA column gives index -1, and then null is returned
                // without reading the cursor.
                if (columnIndex != -1) {
                    path = cursor.getString(columnIndex);
                }
            }
        }

        return path;
    }


    // 取得URI並索取讀寫權限(重啟後仍然有效)
    public static Uri getPersistentUri(Context context, Uri uri) {
        // Both read and write grants are requested, and takePersistableUriPermission throws
        // SecurityException if they cannot be persisted; in that case the error is printed and the
        // same URI is still returned.
        int takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION |
                Intent.FLAG_GRANT_WRITE_URI_PERMISSION;

        try {
            context.getContentResolver().takePersistableUriPermission(uri, takeFlags);
        } catch (SecurityException e) {
            e.printStackTrace();
        }

        return uri;
    }


    public static String copyUriToFile(Context context, Uri uri , String filePrefix) {
        // The millisecond timestamp keeps file names apart between calls, e.g. prefix "cover"
        // gives cover_<millis>.jpg.
        File targetFile = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), filePrefix+"_"+System.currentTimeMillis() + ".jpg");
        try (InputStream inputStream = context.getContentResolver().openInputStream(uri);
             FileOutputStream outputStream = new FileOutputStream(targetFile)) {

            // openInputStream may return null, and then nothing is copied and null is returned.
            if (inputStream == null) return null;

            byte[] buffer = new byte[4096];
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }

            return targetFile.getAbsolutePath();

        } catch (Exception e) {
            android.util.Log.e("UriUtils", "複製檔案失敗: " + e.getMessage());
            return null;
        }
    }
    public static Bitmap getBitmapFromUri(Context context, Uri uri) {
        if (uri == null) return null;

        // Opens the URI read-only, and the descriptor is closed after decoding has finished;
        // decodeFileDescriptor gives null for data it cannot decode.
        try (ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(uri, "r")) {
            if (pfd != null) {
                FileDescriptor fd = pfd.getFileDescriptor();
                return BitmapFactory.decodeFileDescriptor(fd);
            }
        } catch (IOException e) {
            Log.e("UriUtils", "getBitmapFromUri failed: " + e.getMessage());
        }
        return null;
    }
}
