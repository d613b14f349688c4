/*
 * Callbacks for scroll start and stop and for upward or downward scrolling.
 */
package com.cyvoria.eReader.fragment.recommend;

public interface OnScrollActionListener {
	public void onScrollStart();
	public void onScrollStop();
	public void onScrollUp();
	public void onScrollDown();
}
