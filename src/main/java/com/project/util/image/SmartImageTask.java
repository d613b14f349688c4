/*
 * Fetches a URL with ten-second connect and read limits, decodes the stream into a bitmap and
 * posts the result to the main looper. Cancel only suppresses that delivery; the download itself
 * still runs to the end.
 */
package com.project.util.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one image on a worker thread and hands the bitmap (null on failure) to the main thread.
 */
public class SmartImageTask implements Runnable {
	private static final int TIMEOUT = 10000;
	private static final Handler MAIN = new Handler(Looper.getMainLooper());

	public interface OnCompleteListener {
		void onComplete();
	}

	interface BitmapReceiver {
		void onBitmap(Bitmap bitmap);
	}

	private final String url;
	private final BitmapReceiver receiver;
	/**
	 * Volatile, so a cancel made on another thread is seen when the posted runnable checks it.
	 */
	private volatile boolean cancelled;

	SmartImageTask(String url, BitmapReceiver receiver) {
		this.url = url;
		this.receiver = receiver;
	}

	void cancel() {
		cancelled = true;
	}

	@Override
	public void run() {
		Bitmap bitmap = null;
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			InputStream in = conn.getInputStream();
			// Returns null when the data is not a decodable image, and that null reaches the
			// receiver just like a failed download.
			bitmap = BitmapFactory.decodeStream(in);
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (conn != null) conn.disconnect();
		}
		final Bitmap result = bitmap;
		MAIN.post(new Runnable() {
			@Override
			public void run() {
				// Checked at delivery time, so a cancel made any time before this runnable runs
				// drops the bitmap.
				if (!cancelled) receiver.onBitmap(result);
			}
		});
	}
}
