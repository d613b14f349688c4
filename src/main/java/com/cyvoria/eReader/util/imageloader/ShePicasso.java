package com.cyvoria.eReader.util.imageloader;

import com.cyvoria.eReader.BuildFlag;
import com.cyvoria.eReader.HBApplication;
import com.squareup.picasso.LruCache;
import com.squareup.picasso.Picasso;

/**
 * The app's one Picasso, on the application context, with a memory cache ImageLoader can clear.
 */
public class ShePicasso {
	private static Picasso sPicasso;
	private static LruCache sCache;

	public static synchronized Picasso getInstance() {
		if (sPicasso == null) {
			sCache = new LruCache(HBApplication.getAppContext());
			sPicasso = new Picasso.Builder(HBApplication.getAppContext()).memoryCache(sCache).build();
			sPicasso.setLoggingEnabled(BuildFlag.PICASSO_DEBUG);
		}
		return sPicasso;
	}

	static synchronized void clearCache() {
		if (sCache != null) sCache.clear();
	}
}
