// Stand-in for org.melrodex.common.bitmaps.BitmapManager (MuPDF helper library): its Bitmap pool. This stand-in pools nothing,
// so releasing leaves the Bitmap usable by its holder and the garbage collector frees it.
package org.melrodex.common.bitmaps;

public class BitmapManager {

	public static void release(IBitmapRef ref) {
	}

	public static void release() {
	}

	public static void clear(String msg) {
	}
}
