package com.cyvoria.eReader.util;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.OpenableColumns;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;

import com.cyvoria.eReader.ImportBookRouterActivity;
import com.cyvoria.eReader.business.logic.BookImportLogic;
import com.cyvoria.eReader.manager.BookManager;
import com.cyvoria.eReader.manager.SystemManager;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

/**
 * File helpers. Methods work on plain paths, except handleFileCopy, which also takes a content
 * uri; failures are logged and reported through the return value, never thrown.
 */
public class FileUtil {
	private static final String TAG = "FileUtil";
	/** Request codes ImportBookRouterActivity.onRequestPermissionsResult answers. */
	private static final int REQUEST_DOWNLOAD = 1;
	private static final int REQUEST_LOCAL_COPY = 2;

	public static boolean isExternalStorageExist() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static void safeClose(Closeable c) {
		if (c == null) return;
		try {
			c.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** Copies with streams; the parent folder of dest is created when missing. */
	public static boolean copyFile(String source, String dest) {
		InputStream in = null;
		OutputStream out = null;
		try {
			File destFile = new File(dest);
			if (destFile.getParentFile() != null) destFile.getParentFile().mkdirs();
			in = new FileInputStream(source);
			out = new FileOutputStream(destFile);
			byte[] buf = new byte[8192];
			int len;
			while ((len = in.read(buf)) != -1) out.write(buf, 0, len);
			return true;
		} catch (IOException e) {
			LogUtil.e(TAG, "copyFile " + source + " -> " + dest + " : " + e);
			return false;
		} finally {
			safeClose(in);
			safeClose(out);
		}
	}

	/** Copies channel to channel; the parent folder of dest is created when missing. */
	public static boolean copyFileFast(String source, String dest) {
		FileInputStream in = null;
		FileOutputStream out = null;
		try {
			File destFile = new File(dest);
			if (destFile.getParentFile() != null) destFile.getParentFile().mkdirs();
			in = new FileInputStream(source);
			out = new FileOutputStream(destFile);
			FileChannel src = in.getChannel();
			FileChannel dst = out.getChannel();
			long size = src.size(), pos = 0;
			while (pos < size) pos += src.transferTo(pos, size - pos, dst);
			return true;
		} catch (IOException e) {
			LogUtil.e(TAG, "copyFileFast " + source + " -> " + dest + " : " + e);
			return false;
		} finally {
			safeClose(in);
			safeClose(out);
		}
	}

	/** Moves file (or folder) into the folder destDir under its own name. */
	public static boolean moveFile(File file, String destDir) {
		if (file == null || !file.exists()) return false;
		File dir = new File(destDir);
		dir.mkdirs();
		return file.renameTo(new File(dir, file.getName()));
	}

	public static boolean deleteTree(String path) {
		return deleteTree(new File(path));
	}

	/** Deletes file, or folder with all it holds; true when nothing is left. */
	public static boolean deleteTree(File file) {
		if (file == null || !file.exists()) return false;
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) deleteTree(child);
		}
		return file.delete();
	}

	public static void clearFolder(String path) {
		clearFolder(new File(path));
	}

	/** Deletes everything inside folder but keeps the folder itself. */
	public static void clearFolder(File folder) {
		File[] children = folder.listFiles();
		if (children == null) return;
		for (File child : children) deleteTree(child);
	}

	public static long getFolderSize(String path) {
		return getSize(new File(path));
	}

	private static long getSize(File file) {
		File[] children = file.listFiles();
		if (children == null) return file.length();
		long size = 0;
		for (File child : children) size += getSize(child);
		return size;
	}

	/** Folders at any depth under path whose own name is folderName. */
	public static List<String> getFoldersByFolderName(String path, String folderName) {
		List<String> result = new ArrayList<String>();
		File[] children = new File(path).listFiles();
		if (children == null) return result;
		for (File child : children) {
			if (!child.isDirectory()) continue;
			if (child.getName().equals(folderName)) result.add(child.getAbsolutePath());
			else result.addAll(getFoldersByFolderName(child.getAbsolutePath(), folderName));
		}
		return result;
	}

	/** Folders at any depth under path that directly hold a file whose name contains contentName. */
	public static List<String> getFoldersByContentName(String path, String contentName) {
		List<String> result = new ArrayList<String>();
		File[] children = new File(path).listFiles();
		if (children == null) return result;
		for (File child : children) {
			if (child.isFile() && child.getName().contains(contentName) && !result.contains(path)) result.add(path);
			else if (child.isDirectory()) result.addAll(getFoldersByContentName(child.getAbsolutePath(), contentName));
		}
		return result;
	}

	/** Adds every file under files, at any depth, as (file name, parent folder path); returns fileList. */
	public static List<Pair<String, String>> getFileFromForder(File[] files, List<Pair<String, String>> fileList) {
		if (files == null) return fileList;
		for (File file : files) {
			if (file.isDirectory()) getFileFromForder(file.listFiles(), fileList);
			else fileList.add(new Pair<String, String>(file.getName(), file.getParent()));
		}
		return fileList;
	}

	/** Deletes the HTTP caches the system WebView keeps in the app cache folder. */
	public static void clearWebViewCachesCustom(Context context) {
		File cacheDir = context.getCacheDir();
		deleteTree(new File(cacheDir, "WebView"));
		deleteTree(new File(cacheDir, "org.chromium.android_webview"));
	}

	/**
	 * Asks for the right to read shared storage (API 33+ has none for plain files); true when a
	 * request was started, and ImportBookRouterActivity then waits for the answer.
	 */
	private static boolean requestStoragePermission(Activity activity, int requestCode) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
				|| ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
			return false;
		ImportBookRouterActivity.isRequestPermissionNow = true;
		ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, requestCode);
		return true;
	}

	/**
	 * Copies now when storage may be written; otherwise asks for the permission and returns false,
	 * and the activity copies in onRequestPermissionsResult (request code 2).
	 */
	public static boolean handleLocalFileCopy(Activity activity, String source, String dest) {
		if (requestStoragePermission(activity, REQUEST_LOCAL_COPY)) return false;
		return copyFileFast(source, dest);
	}

	/**
	 * Same as handleLocalFileCopy for a file given by uri; the activity resumes with request code 1.
	 * A content uri is read through the resolver, which needs no storage permission.
	 */
	public static void handleFileCopy(Activity activity, Uri uri) {
		if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) copyContentUri(activity, uri);
		else if (!requestStoragePermission(activity, REQUEST_DOWNLOAD)) startDownload(activity, uri.getPath());
	}

	/** Copies the document behind a content uri into the user's book import folder and starts the import. */
	private static void copyContentUri(Context context, Uri uri) {
		String name = null;
		Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) name = cursor.getString(0);
			} finally {
				cursor.close();
			}
		}
		if (name == null) name = uri.getLastPathSegment();
		if (name == null) {
			LogUtil.w(TAG, "copyContentUri, no name for " + uri);
			return;
		}
		File destFile = new File(BookManager.getInstance().getDirBookImportForUser() + new File(name).getName());
		InputStream in = null;
		OutputStream out = null;
		boolean copied = false;
		try {
			in = context.getContentResolver().openInputStream(uri);
			if (in == null) throw new IOException("no stream");
			if (destFile.getParentFile() != null) destFile.getParentFile().mkdirs();
			out = new FileOutputStream(destFile);
			byte[] buf = new byte[8192];
			int len;
			while ((len = in.read(buf)) != -1) out.write(buf, 0, len);
			copied = true;
		} catch (IOException e) {
			LogUtil.e(TAG, "copyContentUri " + uri + " -> " + destFile + " : " + e);
		} finally {
			safeClose(in);
			safeClose(out);
		}
		if (copied)
			BookImportLogic.getInstance().startExecuteBookImport(SystemManager.getInstance().getCurrentUser());
	}

	/** Copies the file at filePath into the user's book import folder and starts the import. */
	public static void startDownload(Context context, String filePath) {
		File source = new File(filePath);
		if (!source.exists()) {
			LogUtil.w(TAG, "startDownload, no file at " + filePath);
			return;
		}
		if (copyFileFast(filePath, BookManager.getInstance().getDirBookImportForUser() + source.getName()))
			BookImportLogic.getInstance().startExecuteBookImport(SystemManager.getInstance().getCurrentUser());
	}
}
