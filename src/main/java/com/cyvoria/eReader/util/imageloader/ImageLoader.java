package com.cyvoria.eReader.util.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.squareup.picasso.RequestCreator;

import java.util.Map;

/**
 * Loads images by URL into views through ShePicasso, shrunk to fit a {width, height} box.
 */
public class ImageLoader {
	private static ImageLoader sInstance;

	public static synchronized ImageLoader getInstance(Context context) {
		if (sInstance == null) sInstance = new ImageLoader();
		return sInstance;
	}

	public void DisplayImage(String url, ImageView imageView) {
		DisplayImage(url, 0, imageView, null);
	}

	public void DisplayImage(String url, ImageView imageView, float[] size) {
		DisplayImage(url, 0, imageView, size);
	}

	/** stubId (0 for none) shows while loading and when the load fails. */
	public void DisplayImage(String url, int stubId, ImageView imageView, float[] size) {
		RequestCreator request = ShePicasso.getInstance().load(url == null || url.isEmpty() ? null : url);
		if (stubId != 0) request.placeholder(stubId).error(stubId);
		if (size != null && (int) size[0] > 0 && (int) size[1] > 0)
			request.resize((int) size[0], (int) size[1]).centerInside().onlyScaleDown();
		request.into(imageView);
	}

	/**
	 * Blocking load for worker threads. key is the URL with a one-digit index appended (so a URL
	 * may appear more than once); the bitmap is put into bitmaps under key, or left out on failure.
	 */
	public void DisplayImage(String key, Map<String, Bitmap> bitmaps) {
		try {
			Bitmap bitmap = ShePicasso.getInstance().load(key.substring(0, key.length() - 1)).get();
			if (bitmap != null) bitmaps.put(key, bitmap);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void clearCache() {
		ShePicasso.clearCache();
	}
}
