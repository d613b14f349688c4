package com.cyvoria.eReader.activity.pdf;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.util.bitmap.BitmapUtil;
import com.cyvoria.eReader.viewer.BookViewer;
import com.cyvoria.eReader.viewer.HamiBook;

/**
 * Thumbnails of the viewer's book for the bottom gallery, one per reading position. In
 * right-to-left books the gallery runs backwards: position p shows count-1-p, so getItemId maps
 * a gallery position to a page and a page back to its position alike.
 */
class PDFPreviewAdapter extends BaseAdapter {
	private final Context mContext;
	private final BookViewer mViewer;

	PDFPreviewAdapter(Context context, BookViewer viewer) {
		mContext = context;
		mViewer = viewer;
	}

	@Override
	public int getCount() {
		HamiBook book = mViewer.getHamiBook();
		return book == null ? 0 : book.getThumbList().size();
	}

	@Override
	public Object getItem(int position) {
		return mViewer.getHamiBook().getThumbList().get((int) getItemId(position));
	}

	@Override
	public long getItemId(int position) {
		return mViewer.getHamiBook().isPageRightDirection() ? position : getCount() - 1 - position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView view = (ImageView) convertView;
		int w = SystemManager.getInstance().convertDpToPixel(60);
		int h = SystemManager.getInstance().convertDpToPixel(80);
		if (view == null) {
			view = new ImageView(mContext);
			view.setScaleType(ImageView.ScaleType.FIT_CENTER);
			view.setLayoutParams(new Gallery.LayoutParams(w, h));
		}
		view.setImageBitmap(BitmapUtil.decodeFile(w, h, (String) getItem(position)));
		return view;
	}
}
