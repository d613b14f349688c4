package com.cyvoria.eReader.viewer;

import android.graphics.Bitmap;

/** Told before a page render starts and when its bitmap is ready (on the UI thread). */
public interface OnRenderListener {
	void onPreRender();

	void onRenderCompleted(Bitmap bmp);
}
