package com.cyvoria.eReader.util.imageAssist;

import android.widget.ImageView;

/**
 * Callbacks for one image load; each receives the target view, so one listener can serve several
 * views.
 */
public interface ImageLoadingListener {
	/**
	 * Is called when image loading is started.
	 *
	 * @param imageView View in which image will be displayed
	 */
	void onLoadingStarted(ImageView imageView);

	/**
	 * Is called when an error was occurred during image loading.
	 *
	 * @param failReason reason of the failure
	 * @param imageView View in which image will be displayed
	 */
	void onLoadingFailed(FailReason failReason, ImageView imageView);

	/**
	 * Is called when image is loaded successfully.
	 *
	 * @param imageView View in which image will be displayed
	 */

	void onLoadingComplete(ImageView imageView);
}
