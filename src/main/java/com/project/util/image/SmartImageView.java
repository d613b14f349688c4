package com.project.util.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * ImageView that loads its picture from a URL in the background. A newer setImageUrl call
 * replaces a load still running; the listener is called on the main thread once the image is set.
 */
public class SmartImageView extends ImageView {
	private static final ExecutorService POOL = Executors.newFixedThreadPool(4);
	private SmartImageTask currentTask;

	public SmartImageView(Context context) {
		super(context);
	}

	public void setImageUrl(String url) {
		setImageUrl(url, null);
	}

	public void setImageUrl(String url, final SmartImageTask.OnCompleteListener listener) {
		if (currentTask != null) currentTask.cancel();
		currentTask = new SmartImageTask(url, new SmartImageTask.BitmapReceiver() {
			@Override
			public void onBitmap(Bitmap bitmap) {
				if (bitmap == null) return;
				setImageBitmap(bitmap);
				if (listener != null) listener.onComplete();
			}
		});
		POOL.execute(currentTask);
	}
}
