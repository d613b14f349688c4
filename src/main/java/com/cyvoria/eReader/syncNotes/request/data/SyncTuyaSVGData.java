/*
 * One stroke of a drawing, with its sequence id, path, color and width all held as strings.
 */
package com.cyvoria.eReader.syncNotes.request.data;

public class SyncTuyaSVGData {
	public String seqId;
	public String strokePath;
	public String strokeColor;
	public String strokeWidth;
}
