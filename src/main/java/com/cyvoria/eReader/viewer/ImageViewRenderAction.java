/*
 * Adapts an ImageView to RenderViewAction: only drawRenderCompletedBitmap acts, setting the
 * finished bitmap as the view's image, while the pre-render, cache and zoom preview callbacks are
 * left empty.
 */
package com.cyvoria.eReader.viewer;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.widget.ImageView;

public class ImageViewRenderAction implements RenderViewAction {
	private ImageView renderView;

	public ImageViewRenderAction(ImageView renderView) {
		this.renderView = renderView;
	}

	@Override
	public void onPreRender() {

	}

	@Override
	public void drawRenderCompletedBitmap(Bitmap bmp) {
		renderView.setImageBitmap(bmp);
	}

	@Override
	public void drawCache(Bitmap bmp, Matrix mx) {

	}

	@Override
	public void drawZoomInPreviewImage(Bitmap zoomBmp, int mOffsetX, int mOffsetY) {

	}

	@Override
	public void drawZoomOutPreviewImage(Bitmap zoomBmp, int mOffsetX, int mOffsetY) {

	}

}
