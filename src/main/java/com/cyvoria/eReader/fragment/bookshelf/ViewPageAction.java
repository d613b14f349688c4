/*
 * Declares one callback that turns paging on or off by a flag.
 */
package com.cyvoria.eReader.fragment.bookshelf;

public interface ViewPageAction {
	public void pagingEnable(boolean isEnable);
}
