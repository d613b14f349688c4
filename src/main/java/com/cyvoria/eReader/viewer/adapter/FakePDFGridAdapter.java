package com.cyvoria.eReader.viewer.adapter;

import android.content.Context;

import com.cyvoria.eReader.viewer.activity.BookQuickPageActivity;

import java.util.List;

/**
 * Page grid of an image-page book: the same two-pages-a-row grid as PDFGridAdapter, for page
 * files named by their three-digit number alone.
 */
public class FakePDFGridAdapter extends PDFGridAdapter {

	public FakePDFGridAdapter(Context context, List<String> paths,
			BookQuickPageActivity.PDFMenuListener listener, boolean reverse) {
		super(context, paths, listener, reverse);
	}

	/** The page number is the last three characters of the path. */
	@Override
	public int convertPathToInt(String path) {
		return Integer.parseInt(path.substring(path.length() - 3));
	}
}
