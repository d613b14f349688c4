// Stand-in for org.melrodex.common.bitmaps.ByteBufferBitmap (MuPDF helper library): a rendered page; this stand-in keeps it as a Bitmap.
package org.melrodex.common.bitmaps;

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
