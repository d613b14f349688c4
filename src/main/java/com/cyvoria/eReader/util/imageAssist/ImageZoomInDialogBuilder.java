/*
 * Builds an alert dialog that shows one image in a view the user can drag and zoom. The image
 * comes either from a bitmap passed in or from a content string loaded through the shared
 * ImageLoader. Each show call creates a new ImageZoomInView whose ImageView gets a
 * MulitPointTouchListener with minimum scale 1. It then sets that view as the dialog content, adds
 * an OK button with no handler and shows the dialog.
 */
package com.cyvoria.eReader.util.imageAssist;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.cyvoria.eReader.R;
import com.cyvoria.eReader.util.imageloader.ImageLoader;

public class ImageZoomInDialogBuilder extends AlertDialog.Builder {
	Context context;
	class ImageZoomInView extends LinearLayout {
		ImageView view;
		/**
		 * Used by show(Bitmap); the image is set afterwards through setImage.
		 */
		public ImageZoomInView(Context context) {
			super(context);
			init();
		}

		/**
		 * Used by show(String); mContent is handed to the loader, which fills the ImageView.
		 */
		public ImageZoomInView(Context context,ImageLoader imgLoader,String mContent) {
			super(context);
			init(imgLoader,mContent);
		}

		private void init(ImageLoader imgLoader,String mContent) {
			LayoutInflater li = LayoutInflater.from(getContext());
			li.inflate(R.layout.image_zoomin_view, this);
			view = (ImageView) findViewById(R.id.image_zoomin_view_image);
			MulitPointTouchListener listener = new MulitPointTouchListener();
			listener.setMiniScale(1);
			view.setOnTouchListener(listener);
			@SuppressWarnings("deprecation")
			DisplayImageOptions options = new DisplayImageOptions.Builder()
					.showStubImage(R.drawable.stubimage)
					.cacheInMemory()//是否允許記憶快取
					.cacheOnDisc()//是否允許硬碟快取
					.decodingType(DecodingType.MEMORY_SAVING)
					.build();
			imgLoader.DisplayImage(mContent, view);
			
		}

		private void init() {
			LayoutInflater li = LayoutInflater.from(getContext());
			li.inflate(R.layout.image_zoomin_view, this);
			view = (ImageView) findViewById(R.id.image_zoomin_view_image);
			MulitPointTouchListener listener = new MulitPointTouchListener();
			listener.setMiniScale(1);
			view.setOnTouchListener(listener);
		}

		public void setImage(Bitmap bm) {
			// The minimum size is twice the bitmap's pixel size; for example, a 100x80 bitmap asks
			// for at least 200x160.
			view.setMinimumHeight(bm.getHeight() * 2);
			view.setMinimumWidth(bm.getWidth() * 2);
			view.setImageBitmap(bm);
		}

	}

	public ImageZoomInDialogBuilder(Context context) {
		super(context);
		this.context = context;
	}

	public AlertDialog show(Bitmap bm) {
		ImageZoomInView view = new ImageZoomInView(context);
		// A null bitmap is skipped, because setImage reads its width and height.
		if (bm != null)
			view.setImage(bm);
		super.setView(view);
		// A null click listener still closes the dialog, since AlertDialog buttons dismiss it by
		// default.
		super.setPositiveButton(context.getString(R.string.reader_button_ok), null);
		return super.show();
	}
	
	public AlertDialog show(String mContent) {
		// The loader is obtained per call from the ImageLoader singleton for this context.
		ImageLoader imgLoader = ImageLoader.getInstance(context);
		ImageZoomInView view = new ImageZoomInView(context,imgLoader,mContent);
		super.setView(view);
		super.setPositiveButton("OK", null);
		return super.show();
	}
}
