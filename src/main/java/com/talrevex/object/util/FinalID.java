/*
 * Holds one shared integer constant, GalleryBaseId, set to 1000.
 */
package com.talrevex.object.util;

public class FinalID {
	
	public static final int GalleryBaseId = 1000;
}
