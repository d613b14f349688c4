package com.cyvoria.eReader.util.imageAssist;

import java.io.File;

/**
 * Disc cache keyed by image URI, mapping each URI to a local file.
 */
public interface DiscCacheAware {

	/** Returns cached file of image or <b>null</b> if there is none. */
	File get(String imageUri);

	/** Saves image file to disc cache */
	void put(String imageUri, File imageFile);

	/** Clears disc cache */
	void clear();
}
