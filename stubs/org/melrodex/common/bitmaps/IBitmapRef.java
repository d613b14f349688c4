// Stand-in for org.melrodex.common.bitmaps.IBitmapRef (MuPDF helper library): a reference to a rendered Bitmap.
package org.melrodex.common.bitmaps;

import android.graphics.Bitmap;

public interface IBitmapRef {
	Bitmap getBitmap();
}
