// Stand-in for org.ebookdroid.common.bitmaps.ByteBufferManager (EBookDroid): its native buffer pool. This stand-in has
// no native buffers, so there is nothing to release or clear.
package org.ebookdroid.common.bitmaps;

public class ByteBufferManager {

	public static void release(ByteBufferBitmap buffer) {
	}

	public static void release() {
	}

	public static void clear(String msg) {
	}
}
