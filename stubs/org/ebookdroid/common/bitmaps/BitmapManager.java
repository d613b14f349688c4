// Stand-in for org.ebookdroid.common.bitmaps.BitmapManager (EBookDroid): its Bitmap pool. This stand-in pools nothing,
// so releasing leaves the Bitmap usable by its holder and the garbage collector frees it.
package org.ebookdroid.common.bitmaps;

public class BitmapManager {

	public static void release(IBitmapRef ref) {
	}

	public static void release() {
	}

	public static void clear(String msg) {
	}
}
