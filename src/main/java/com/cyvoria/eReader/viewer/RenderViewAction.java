package com.cyvoria.eReader.viewer;

import android.graphics.Bitmap;
import android.graphics.Matrix;

/** The view side of a page render: shows finished pages, cached frames and zoom previews. */
public interface RenderViewAction {
	void onPreRender();

	void drawRenderCompletedBitmap(Bitmap bmp);

	void drawCache(Bitmap bmp, Matrix mx);

	void drawZoomInPreviewImage(Bitmap zoomBmp, int mOffsetX, int mOffsetY);

	void drawZoomOutPreviewImage(Bitmap zoomBmp, int mOffsetX, int mOffsetY);
}
