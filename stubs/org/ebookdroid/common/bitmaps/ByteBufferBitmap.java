// Stand-in for org.ebookdroid.common.bitmaps.ByteBufferBitmap (EBookDroid): a rendered page; this stand-in keeps it as a Bitmap.
package org.ebookdroid.common.bitmaps;

import android.graphics.Bitmap;

public class ByteBufferBitmap {
	private final Bitmap bitmap;

	public ByteBufferBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public IBitmapRef toBitmap() {
		return () -> bitmap;
	}
}
