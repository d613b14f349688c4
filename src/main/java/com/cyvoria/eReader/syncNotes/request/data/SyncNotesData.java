/*
 * Groups the four kinds of synced notes into separate lists.
 */
package com.cyvoria.eReader.syncNotes.request.data;

import java.util.List;

public class SyncNotesData
{
	public List<SyncMarkData> bookmark;
	public List<SyncMemoData> cropping;
	public List<SyncDrawlineData> annotation;
	public List<SyncTuyaData> draw;

	/**
	 * Returns true only when all four lists are non-null and at least one has entries, so one
	 * drawing with three empty lists gives true, but any null list gives false.
	 */
	public boolean isListNotNull() {
		if (bookmark != null &&
				cropping != null &&
				annotation != null &&
				draw != null) {
			if (bookmark.size() > 0 ||
					cropping.size() > 0 ||
					annotation.size() > 0 ||
					draw.size() > 0) {
				return true;
			}
		}
		return false;
	}
}
