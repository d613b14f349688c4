// Stand-in for org.ebookdroid.common.bitmaps.IBitmapRef (EBookDroid): a reference to a rendered Bitmap.
package org.ebookdroid.common.bitmaps;

import android.graphics.Bitmap;

public interface IBitmapRef {
	Bitmap getBitmap();
}
